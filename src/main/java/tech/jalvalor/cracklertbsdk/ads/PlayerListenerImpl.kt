/*
 * Handles every player event of a rewarded VAST ad. It calls the ad's listener and pings the bid
 * response's trackers along with the VAST tracking events of the same name. It grants the reward
 * once on completion, and on close or error releases the ad's cached files and references. Atomic
 * flags on the ad make the first impression, first click and reward fire only once.
 */
package tech.jalvalor.cracklertbsdk.ads

import tech.jalvalor.cracklertbsdk.core.domain.manager.BidRequestManager
import tech.jalvalor.cracklertbsdk.core.domain.utils.MiscUtils
import tech.jalvalor.cracklertbsdk.data.CrackleReward
import tech.jalvalor.cracklertbsdk.vast.AdEventListener
import tech.jalvalor.cracklertbsdk.vast.ClickTracker
import tech.jalvalor.cracklertbsdk.vast.ShowFullScreenVideo

/**
 * Events of a rewarded VAST ad in ShowFullScreenVideo: publisher callbacks, bid and VAST trackers,
 * and the reward (with the rwd_url ping) once the video completes.
 */
internal class PlayerListenerImpl(private val ad: CrackleRtbRewardedAd) : AdEventListener {

    /**
     * Looks up the creative's VAST tracking URLs for one event name; a missing creative or event
     * passes null.
     */
    private fun fire(event: String) {
        ClickTracker.track(ad.vastData?.creative?.trackingEvents?.get(event))
    }

    override fun onAdDisplayed() {
        runCatching {
            ad.listener?.onAdDisplayed()
            fire("start")
        }
    }

    override fun onAdReady() {
        // Fires the first icon's view trackers when the player is ready.
        runCatching { ClickTracker.track(ad.iconFiles?.getOrNull(0)?.viewTrackers) }
    }

    override fun onAdImpression() {
        runCatching {
            ad.listener?.onAdImpression()
            ClickTracker.track(ad.vastData?.impressionUrls)
            // Only the first impression, which flips isLoading, increments errorCount and pings
            // the bid impression tracker; the VAST impression URLs go out every time.
            if (!ad.isLoading.getAndSet(true)) {
                MiscUtils.errorCount.incrementAndGet()
                BidRequestManager.pingUrl(ad.bidResponse?.impressionTracker)
            }
        }
    }

    /**
     * Each quartile pings the bid tracker and the matching VAST event.
     */
    override fun onFirstQuartile() {
        BidRequestManager.pingUrl(ad.bidResponse?.firstQuarterTracker)
        fire("firstQuartile")
    }

    override fun onMidpoint() {
        BidRequestManager.pingUrl(ad.bidResponse?.secondQuarterTracker)
        fire("midpoint")
    }

    override fun onThirdQuartile() {
        BidRequestManager.pingUrl(ad.bidResponse?.thirdQuarterTracker)
        fire("thirdQuartile")
    }

    override fun onVideoCompleted() {
        runCatching {
            BidRequestManager.pingUrl(ad.bidResponse?.fourthQuarterTracker)
            fire("complete")
            // The reward is granted once, when the video has been watched to the end
            if (!ad.isClosed.getAndSet(true)) {
                // The reward amount is fixed at 1, and the rwd_url ping follows it.
                ad.listener?.onUserRewarded(CrackleReward(1, "crackle-reward"))
                BidRequestManager.pingUrl(ad.bidResponse?.rewardedUrl)
            }
        }
    }

    override fun onAdClicked(fromVideo: Boolean) {
        runCatching {
            ad.listener?.onAdClicked()
            // Video clicks use the VAST click URLs; end-card clicks use the first end card's URLs.
            if (fromVideo) ClickTracker.track(ad.vastData?.clickUrls)
            else ClickTracker.track(ad.endCardFiles?.getOrNull(0)?.clickUrls)
            // Only the first click, which flips isRendering, increments eventCount and pings
            // clickTracker.
            if (!ad.isRendering.getAndSet(true)) {
                MiscUtils.eventCount.incrementAndGet()
                BidRequestManager.pingUrl(ad.bidResponse?.clickTracker)
            }
        }
    }

    override fun onMute() = fire("mute")
    override fun onUnmute() = fire("unMute")
    override fun onVideoSkipped() = fire("skip")

    override fun onEndCardShown() {
        fire("creativeView")
        ClickTracker.track(ad.endCardFiles?.getOrNull(0)?.trackingEvents?.get("creativeView"))
    }

    override fun onAdViewabilityGenerated() = BidRequestManager.pingUrl(ad.bidResponse?.viewabilityUrl)

    override fun onAdClosed(events: MutableList<Pair<Long, String>>) {
        runCatching {
            ad.listener?.onAdDismissed()
            fire("closeLinear")
            // Close ends the ad, so its files and references are released.
            release()
        }
    }

    override fun onAdError(errorCode: Int, errMsg: String) {
        runCatching {
            ad.listener?.onAdFailedToDisplay(errMsg)
            // The error code is passed along with the VAST error URLs.
            ClickTracker.track(ad.vastData?.errorUrls, errorCode)
            BidRequestManager.logError(ad.logTag, "Sdk Ver: 2.2.20 ErrMsg: is $errMsg  and err Code is $errorCode", ad.logContext)
            release()
        }
    }

    /**
     * Deletes the cached video, end card and icon, and marks the ad as not loaded. It also clears
     * the activity reference and the player's static listener so neither outlives the ad.
     */
    private fun release() {
        ad.deleteCachedFile("video")
        ad.deleteCachedFile("endCard")
        ad.deleteCachedFile("icon")
        ad.loaded.set(false)
        ad.activityRef?.clear()
        ad.activityRef = null
        ShowFullScreenVideo.listener = null
    }
}
