/*
 * Connects ShowFullScreenVideo to the OM SDK. SetupTask runs first: it fills the video's partner,
 * session context and configuration, then starts the page load. Every later task reaches the
 * video's adEvents or mediaEvents through safe calls, so each does nothing while those are null.
 * TeardownTask finishes the session and clears the references, after which the tasks are no-ops
 * again.
 */
package tech.jalvalor.cracklertbsdk.vast

import com.iab.omid.library.crackletech.Omid
import com.iab.omid.library.crackletech.adsession.AdSessionConfiguration
import com.iab.omid.library.crackletech.adsession.AdSessionContext
import com.iab.omid.library.crackletech.adsession.CreativeType
import com.iab.omid.library.crackletech.adsession.ImpressionType
import com.iab.omid.library.crackletech.adsession.Owner
import com.iab.omid.library.crackletech.adsession.Partner
import com.iab.omid.library.crackletech.adsession.VerificationScriptResource
import com.iab.omid.library.crackletech.adsession.media.InteractionType
import java.net.URL

// The player's steps: the OM session set-up, its media events, and the start of the video page.

/** Prepares the OM session from the VAST verifications, then loads the player page. */
internal fun SetupTask(
    video: ShowFullScreenVideo,
    jsResources: List<String>,
    vendors: List<String>,
    params: List<String>,
    videoUrl: String,
    videoType: String
) {
    // Any failure during OM setup is swallowed and leaves whatever was already assigned. The video
    // still loads below.
    runCatching {
        if (Omid.isActive()) {
            video.partner = Partner.createPartner("crackletech", "1.5.2")
            // Builds one resource per jsResources entry, paired with vendors and params by index.
            // A missing vendor or params entry becomes "", and an entry whose URL or resource
            // creation throws is dropped on its own.
            val resources = jsResources.indices.mapNotNull { i ->
                runCatching {
                    VerificationScriptResource.createVerificationScriptResourceWithParameters(
                        vendors.getOrElse(i) { "" }, URL(jsResources[i]), params.getOrElse(i) { "" }
                    )
                }.getOrNull()
            }
            // The OM script is read from the app's assets, and use closes the reader.
            val omidJs = video.assets.open("omsdk-v1_5_2.js").bufferedReader().use { it.readText() }
            video.adSessionContext = AdSessionContext.createNativeAdSessionContext(video.partner, omidJs, resources, null, null)
            // Native code owns both impression and media events, the impression counts at
            // begin-to-render, and false leaves verification scripts unisolated.
            video.adSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(
                CreativeType.VIDEO, ImpressionType.BEGIN_TO_RENDER, Owner.NATIVE, Owner.NATIVE, false
            )
        }
    }
    ShowFullScreenVideo.loadVideo(video, videoUrl, videoType)
}

internal fun StartTask(video: ShowFullScreenVideo, dur: Double) {
    // Passes the duration as a float with volume 1. The listener gets onAdReady even when there is
    // no OM session.
    video.mediaEvents?.start(dur.toFloat(), 1f)
    ShowFullScreenVideo.listener?.onAdReady()
}

internal fun FirstQuartileTask(video: ShowFullScreenVideo) = video.mediaEvents?.firstQuartile()
internal fun MidpointTask(video: ShowFullScreenVideo) = video.mediaEvents?.midpoint()
internal fun ThirdQuartileTask(video: ShowFullScreenVideo) = video.mediaEvents?.thirdQuartile()
internal fun CompleteTask(video: ShowFullScreenVideo) = video.mediaEvents?.complete()
internal fun VideoClickTask(video: ShowFullScreenVideo) = video.mediaEvents?.adUserInteraction(InteractionType.CLICK)
/**
 * Volume 0 reports mute; UnmuteTask reports volume 1.
 */
internal fun MuteTask(video: ShowFullScreenVideo) = video.mediaEvents?.volumeChange(0f)
internal fun UnmuteTask(video: ShowFullScreenVideo) = video.mediaEvents?.volumeChange(1f)
internal fun ImpressionTask(video: ShowFullScreenVideo) = video.adEvents?.impressionOccurred()
internal fun SkipTask(video: ShowFullScreenVideo) = video.mediaEvents?.skipped()
internal fun PauseTask(video: ShowFullScreenVideo) = video.mediaEvents?.pause()
internal fun ResumeTask(video: ShowFullScreenVideo) = video.mediaEvents?.resume()

/** A click on the end card, for OM. */
internal fun EndCardClickTask(video: ShowFullScreenVideo) = video.mediaEvents?.adUserInteraction(InteractionType.CLICK)

internal fun TeardownTask(video: ShowFullScreenVideo) {
    // Finishes the session before dropping it. With all three references null, later tasks do
    // nothing.
    video.adSession?.finish()
    video.adSession = null
    video.adEvents = null
    video.mediaEvents = null
}
