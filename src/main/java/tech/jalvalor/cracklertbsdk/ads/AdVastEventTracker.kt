package tech.jalvalor.cracklertbsdk.ads

import tech.jalvalor.cracklertbsdk.core.domain.manager.BidRequestManager
import tech.jalvalor.cracklertbsdk.core.domain.utils.MiscUtils
import tech.jalvalor.cracklertbsdk.vast.AdEventListener
import tech.jalvalor.cracklertbsdk.vast.ClickTracker
import tech.jalvalor.cracklertbsdk.vast.ShowFullScreenVideo

/**
 *  Tracks events for the given interstitial ad.
 */
class AdVastEventTracker(@JvmField val ad: CrackleRtbInterstitialAd) : AdEventListener {

    /**
     * Tracks ad clicks.
     */
    override fun onAdClicked(fromVideo: Boolean) {
        // Each callback runs inside runCatching, so a throwing listener or pixel call never
        // reaches the caller. Steps after the one that threw in the same block are skipped.
        runCatching {
            // Notify publisher about ad click
            ad.listener?.onAdClicked()

            // Depending on whether the click is from the video or not, trigger corresponding pixels.
            if (fromVideo) {
                ad.vastAd?.let {
                    ClickTracker.fireUrls(it.clickUrls)
                }
            } else {
                // Non-video clicks fire only the first companion's click URLs. With a null or
                // empty companion list nothing fires here.
                ad.companions?.getOrNull(0)?.let {
                    ClickTracker.fireUrls(it.clickUrls)
                }
            }

            if (!ad.displayed.get()) { // Check if the click has not been tracked before so that click tracker isn't fired twice
                ad.displayed.set(true)
                MiscUtils.loadCount.set(MiscUtils.loadCount.get() + 1)
                BidRequestManager.pingUrl(ad.bidResponse?.clickTracker)
            }
        }
    }

    /**
     * Triggered when the ad reaches the mid point/fires a mid point.
     */
    override fun onMidpoint() {
        // The bid response quarter tracker is pinged before the VAST midpoint URLs, and is pinged
        // even when no VAST ad is present.
        runCatching {
            // Fire second quarter tracker
            BidRequestManager.pingUrl(ad.bidResponse?.secondQuarterTracker)

            // Fire midpoint event
            ad.vastAd?.creative?.trackingEvents?.filter {
                // Keys are compared exactly and case-sensitively. If the VAST ad, creative or
                // tracking events are null, no URLs fire.
                it.key == "midpoint"
            }?.flatMap {
                it.value
            }?.let { urls ->
                ClickTracker.fireUrls(urls)
            }
        }
    }

    /**
     * Triggered when the creative is viewed.
     */
    override fun onEndCardShown() {
        // Creative view URLs come from both the linear creative and the first companion. Either
        // source may be missing without stopping the other.
        runCatching {
            // Fire creative view from vast
            ad.vastAd?.creative?.trackingEvents?.filter {
                it.key == "creativeView"
            }?.flatMap {
                it.value
            }?.let { urls ->
                ClickTracker.fireUrls(urls)
            }

            // Fire creative view from companion
            ad.companions?.getOrNull(0)?.trackingEvents?.filter {
                it.key == "creativeView"
            }?.flatMap {
                it.value
            }?.let { urls ->
                ClickTracker.fireUrls(urls)
            }
        }
    }

    /**
     * Triggers when the ad completes.
     */
    override fun onVideoCompleted() {
        runCatching {
            // Fire fourth quarter tracker
            BidRequestManager.pingUrl(ad.bidResponse?.fourthQuarterTracker)

            // Fire completion tracker
            ad.vastAd?.creative?.trackingEvents?.filter {
                it.key == "complete"
            }?.flatMap {
                it.value
            }?.let { urls ->
                ClickTracker.fireUrls(urls)
            }
        }
    }

    /**
     * Triggers when the ad gets muted.
     */
    override fun onMute() {
        runCatching {
            ad.vastAd?.creative?.trackingEvents?.filter {
                it.key == "mute"
            }?.flatMap {
                it.value
            }?.let { urls ->
                ClickTracker.fireUrls(urls)
            }
        }
    }

    /**
     * Triggers when the ad goes ahead from 25% mark.
     */
    override fun onFirstQuartile() {
        runCatching {
            // Fire first quarter tracker
            BidRequestManager.pingUrl(ad.bidResponse?.firstQuarterTracker)

            // Fire firstQuartile event
            ad.vastAd?.creative?.trackingEvents?.filter {
                it.key == "firstQuartile"
            }?.flatMap {
                it.value
            }?.let { urls ->
                ClickTracker.fireUrls(urls)
            }
        }
    }

    /**
     * Triggers when the ad goes ahead from 75% mark.
     */
    override fun onThirdQuartile() {
        runCatching {
            // Fire third quarter tracker
            BidRequestManager.pingUrl(ad.bidResponse?.thirdQuarterTracker)

            // Fire thirdQuartile event
            ad.vastAd?.creative?.trackingEvents?.filter {
                it.key == "thirdQuartile"
            }?.flatMap {
                it.value
            }?.let { urls ->
                ClickTracker.fireUrls(urls)
            }
        }
    }

    /**
     * Triggers when the ad gets skipped.
     */
    override fun onVideoSkipped() {
        runCatching {
            // Fire skip tracker
            ad.vastAd?.creative?.trackingEvents?.filter {
                (it.key == "skip")
            }?.flatMap {
                it.value
            }?.let { urls ->
                ClickTracker.fireUrls(urls)
            }
        }
    }

    /**
     * Triggers when the ad gets un-muted.
     */
    override fun onUnmute() {
        runCatching {
            // Only entries under the key spelled exactly "unMute" match.
            ad.vastAd?.creative?.trackingEvents?.filter {
                (it.key == "unMute")
            }?.flatMap {
                it.value
            }?.let { urls ->
                ClickTracker.fireUrls(urls)
            }
        }
    }

    /**
     * Triggers when the ad is shown.
     */
    override fun onAdDisplayed() {
        runCatching {
            // Trigger callback for publisher
            ad.listener?.onAdDisplayed()

            // Fire start pixel
            ad.vastAd?.creative?.trackingEvents?.filter {
                (it.key == "start")
            }?.flatMap {
                it.value
            }?.let { urls ->
                ClickTracker.fireUrls(urls)
            }
        }
    }

    /**
     * Fires the view trackers of the first icon.
     */
    override fun onAdReady() {
        runCatching {
            // Only the first icon's view trackers fire. A null or empty icon list fires nothing.
            ad.icons?.getOrNull(0)?.let {
                ClickTracker.fireUrls(it.viewTrackers)
            }
        }
    }

    /**
     * Triggers when the ad is displayed.
     */
    override fun onAdImpression() {
        runCatching {
            // Triggers the publishers impression function.
            ad.listener?.onAdImpression()
            // The VAST impression URLs are outside the flag check below, so they fire on every
            // call.
            ad.vastAd?.let {
                // Fires the impression trackers.
                ClickTracker.track(it.impressionUrls)
            }

            if (!ad.loading.get()) { // Check if the impression has not been tracked before so that impression tracker isn't fired twice.
                ad.loading.set(true)


                MiscUtils.failureCount.set(MiscUtils.failureCount.get() + 1)
                BidRequestManager.pingUrl(ad.bidResponse?.impressionTracker) // Fire impression tracker
            }
        }
    }

    /**
     * Triggers when the ad is displayed sufficiently on the screen.
     */
    override fun onAdViewabilityGenerated() {
        runCatching {
            BidRequestManager.pingUrl(ad.bidResponse?.viewabilityUrl)
        }
    }

    /**
     * Triggers when the ad is closed.
     */
    override fun onAdClosed(events: MutableList<Pair<Long, String>>) {
        runCatching {
            // Triggers callback for publisher
            ad.listener?.onAdDismissed()

            // Fire close tracker
            ad.vastAd?.creative?.trackingEvents?.filter {
                (it.key == "closeLinear")
            }?.flatMap {
                it.value
            }?.let { urls ->
                ClickTracker.fireUrls(urls)
            }

            // On close, cached assets are released, loaded is reset, the activity reference is
            // dropped and the shared ShowFullScreenVideo listener is cleared. After that this ad
            // holds no activity reference.
            ad.clearCachedAsset("video")
            ad.clearCachedAsset("endCard")
            ad.clearCachedAsset("icon")
            ad.loaded.set(false)
            ad.activityRef?.clear()
            ad.activityRef = null
            ShowFullScreenVideo.listener = null
        }
    }

    /**
     * Idle events fire no trackers and no publisher callback.
     */
    override fun onAdIdle() {

    }

    /**
     * Triggers when the ad fails to display.
     */
    override fun onAdError(errorCode: Int, errMsg: String) {
        // This runs the same teardown as onClose, but the publisher gets onAdFailedToDisplay
        // instead of onAdDismissed. The error is logged before loaded is reset.
        runCatching {
            // Triggers callback for publisher
            ad.listener?.onAdFailedToDisplay(errMsg)

            // Fire error pixel
            ad.vastAd?.errorUrls?.let {
                // The error URLs get the code the player reported.
                ClickTracker.track(it, errorCode)
            }

            ad.clearCachedAsset("video")
            ad.clearCachedAsset("endCard")
            ad.clearCachedAsset("icon")

            // Log the display error
            BidRequestManager.logError(
                ad.logTag,
                "Sdk Ver: 2.2.20 Device Info: ${ad.deviceInfo} Time is : ${System.currentTimeMillis()}ErrMsg: is $errMsg  and err Code is $errorCode\nAdm is \n ${ad.adm}",
                ad.logId
            )

            ad.loaded.set(false)
            ad.activityRef?.clear()
            ad.activityRef = null
            ShowFullScreenVideo.listener = null
        }
    }

}
