/*
 * Bridges a banner's VAST video to its publisher listener and trackers, and sets up Open
 * Measurement for MREC videos. MrecEventHandler forwards each video event to bannerView.listener.
 * It uses the banner's atomic flags to ping the first impression and first click only once, and
 * sends viewability and quartile events to the bid response's tracker URLs. onMrecPageReady builds
 * and starts the OM session after the player page loads, storing each step's object on the video,
 * and onEndCardClick reports end-card clicks to that session.
 */
package tech.jalvalor.cracklertbsdk.ads

import com.iab.omid.library.crackletech.Omid
import com.iab.omid.library.crackletech.adsession.AdEvents
import com.iab.omid.library.crackletech.adsession.AdSession
import com.iab.omid.library.crackletech.adsession.AdSessionConfiguration
import com.iab.omid.library.crackletech.adsession.AdSessionContext
import com.iab.omid.library.crackletech.adsession.CreativeType
import com.iab.omid.library.crackletech.adsession.ImpressionType
import com.iab.omid.library.crackletech.adsession.Owner
import com.iab.omid.library.crackletech.adsession.Partner
import com.iab.omid.library.crackletech.adsession.VerificationScriptResource
import com.iab.omid.library.crackletech.adsession.media.InteractionType
import com.iab.omid.library.crackletech.adsession.media.MediaEvents
import java.net.URL
import tech.jalvalor.cracklertbsdk.core.data.network.model.response.BidResponse
import tech.jalvalor.cracklertbsdk.core.domain.manager.BidRequestManager
import tech.jalvalor.cracklertbsdk.core.domain.utils.AdErrors
import tech.jalvalor.cracklertbsdk.core.domain.utils.MiscUtils
import tech.jalvalor.cracklertbsdk.data.AdData
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbMrecListener

/**
 * Relays the MREC video of a banner view (VAST markup) to the banner's listener and pings the bid
 * response's trackers, as CrackleRtbBannerEventHandler does for HTML banners.
 */
internal class MrecEventHandler(
    private val bannerView: CrackleRtbBannerView,
    private val bidResponse: BidResponse
) : CrackleRtbMrecListener {

    /**
     * Success carries the bid's price, creative size, expiry and demand partner.
     */
    override fun onAdLoadSucceeded() {
        bannerView.listener?.onAdLoadSucceeded(
            AdData(bidResponse.price, bidResponse.creativeWidth, bidResponse.creativeHeight, bidResponse.expiryTime, bidResponse.demandPartner)
        )
    }

    /**
     * The video gives no reason, so a failure is always reported as INTERNAL_ERROR.
     */
    override fun onAdLoadFailed() {
        bannerView.listener?.onAdLoadFailed(AdErrors.INTERNAL_ERROR)
    }

    override fun onAdDisplayed() {
        bannerView.listener?.onAdDisplayed()
    }

    override fun onAdImpression() {
        bannerView.listener?.onAdImpression()
        // Only the first impression pings the tracker and is counted
        if (!bannerView.loadCompleted.getAndSet(true)) {
            BidRequestManager.pingUrl(bidResponse.impressionTracker)
            MiscUtils.successCount.incrementAndGet()
        }
    }

    override fun onAdClicked() {
        bannerView.listener?.onAdClicked()
        // Only the first click, the one that flips loadInProgress, pings clickTracker and
        // increments clickCount; later clicks only reach the listener.
        if (!bannerView.loadInProgress.getAndSet(true)) {
            BidRequestManager.pingUrl(bidResponse.clickTracker)
            MiscUtils.clickCount.incrementAndGet()
        }
    }

    /**
     * The failure message is not passed on.
     */
    override fun onAdFailedToDisplay(message: String) {
        bannerView.listener?.onAdFailedToDisplay()
    }

    /**
     * Each of these pings one tracker URL from the bid response; the quartiles map to the first
     * through fourth trackers.
     */
    override fun onAdViewabilityGenerated() = BidRequestManager.pingUrl(bidResponse.viewabilityUrl)
    override fun onAdFirstQuartileGenerated() = BidRequestManager.pingUrl(bidResponse.firstQuarterTracker)
    override fun onAdSecondQuartileGenerated() = BidRequestManager.pingUrl(bidResponse.secondQuarterTracker)
    override fun onAdThirdQuartileGenerated() = BidRequestManager.pingUrl(bidResponse.thirdQuarterTracker)
    override fun onAdFourthQuartileGenerated() = BidRequestManager.pingUrl(bidResponse.fourthQuarterTracker)
}

/** Starts the OM session of an MREC video once its player page has loaded. */
internal fun onMrecPageReady(video: CrackleRtbMrecVideo) {
    // Any failure ends setup quietly, leaving the session fields set up to that step. The return
    // leaves onMrecPageReady itself, because runCatching is inline.
    runCatching {
        if (!Omid.isActive()) return
        video.partner = Partner.createPartner("crackletech", "1.5.2")
        // A verification tracker whose URL fails to parse is dropped; with no VAST ad or no
        // trackers the list is empty.
        val resources = video.vastAd?.trackers?.mapNotNull {
            runCatching { VerificationScriptResource.createVerificationScriptResourceWithParameters(it.vendor, URL(it.jsResource), it.params) }.getOrNull()
        } ?: emptyList()
        // The OM script is read from the app's assets.
        val omidJs = video.context.assets.open("omsdk-v1_5_2.js").bufferedReader().use { it.readText() }
        video.sessionContext = AdSessionContext.createNativeAdSessionContext(video.partner, omidJs, resources, null, null)
        // Configures a video creative with impressions counted from begin-to-render and both
        // impression and media events owned natively. The last argument passes false for isolating
        // verification scripts.
        video.sessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(
            CreativeType.VIDEO, ImpressionType.BEGIN_TO_RENDER, Owner.NATIVE, Owner.NATIVE, false
        )
        // The order matters: the view is registered and AdEvents and MediaEvents are created
        // before start, as the OM SDK requires.
        video.adSession = AdSession.createAdSession(video.sessionConfiguration, video.sessionContext)
        video.adSession?.registerAdView(video.webView)
        video.adEvents = AdEvents.createAdEvents(video.adSession)
        video.mediaEvents = MediaEvents.createMediaEvents(video.adSession)
        video.adSession?.start()
    }
}

/** A click on the MREC's end card, for OM. */
internal fun onEndCardClick(video: CrackleRtbMrecVideo) {
    // Without a started session mediaEvents is null, and nothing is sent.
    runCatching { video.mediaEvents?.adUserInteraction(InteractionType.CLICK) }
}
