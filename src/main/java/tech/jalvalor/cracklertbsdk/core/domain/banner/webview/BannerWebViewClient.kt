/*
 * Connects the banner page's lifecycle to the ad logic. Every navigation is reported as a click
 * and, when allowed, opened in an external activity, and the WebView itself never follows the
 * link. When the page finishes, an Open Measurement session starts if the SDK is active, then the
 * viewability and impression trackers start. After that the state becomes DEFAULT, the MRAID ready
 * and state-change events are sent, and the listener is told the ad was displayed. Losing the
 * render process tears the banner down.
 */
package tech.jalvalor.cracklertbsdk.core.domain.banner.webview

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import android.webkit.WebViewClient
import com.iab.omid.library.crackletech.Omid
import com.iab.omid.library.crackletech.adsession.AdEvents
import com.iab.omid.library.crackletech.adsession.AdSession
import com.iab.omid.library.crackletech.adsession.AdSessionConfiguration
import com.iab.omid.library.crackletech.adsession.AdSessionContext
import com.iab.omid.library.crackletech.adsession.CreativeType
import com.iab.omid.library.crackletech.adsession.ImpressionType
import com.iab.omid.library.crackletech.adsession.Owner
import com.iab.omid.library.crackletech.adsession.Partner
import tech.jalvalor.cracklertbsdk.ImpressionTracker
import tech.jalvalor.cracklertbsdk.core.domain.banner.BannerState
import tech.jalvalor.cracklertbsdk.core.domain.manager.BidRequestManager
import tech.jalvalor.cracklertbsdk.viewability.ViewabilityTracker

internal class BannerWebViewClient(
    private val bannerWebView: BannerWebView,
    private val context: Context
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        // onAdClicked fires for every navigation, even when opening is disabled.
        bannerWebView.listener?.onAdClicked()
        try {
            if (bannerWebView.openUrlsEnabled.get()) {
                val uri = Uri.parse(url)
                if (uri != null) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = uri
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                    bannerWebView.mraidBridge.handleCommand("open")
                }
            }
        } catch (e: Throwable) {
            BidRequestManager.logError(bannerWebView.dataLoaded.get().toString(), e.toString(), "CLICK_BANNER_EXCEPTION")
        }
        // Returning true stops the WebView from loading the link itself.
        return true
    }

    /**
     * Returning true tells the system the app has handled the render crash, so the app is not
     * killed. The banner is then torn down.
     */
    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        try {
            bannerWebView.destroyBanner()
        } catch (e: Throwable) {
        }

        return true
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)

        try {
            // A measurement session is created only while the Open Measurement SDK is active, and
            // configuration is null whenever partner is null.
            if (Omid.isActive()) {
                val partner = Partner.createPartner("crackletech", "1.5.2")
                val configuration = partner?.let {
                    AdSessionConfiguration.createAdSessionConfiguration(
                        CreativeType.NATIVE_DISPLAY,
                        ImpressionType.BEGIN_TO_RENDER,
                        Owner.NATIVE,
                        Owner.NONE,
                        false
                    )
                }
                if (partner != null) {
                    val sessionContext = AdSessionContext.createHtmlAdSessionContext(
                        partner,
                        bannerWebView,
                        "",
                        null
                    )
                    // The previous session is finished before it is replaced, so a reload never
                    // leaves two sessions tracking the same view.
                    if (bannerWebView.adSession != null) {
                        bannerWebView.adSession?.finish()
                        bannerWebView.adSession = null
                    }
                    bannerWebView.adSession = configuration?.let { AdSession.createAdSession(it, sessionContext) }
                    bannerWebView.adSession?.registerAdView(bannerWebView)
                    bannerWebView.adSession?.start()
                    bannerWebView.adEvents = AdEvents.createAdEvents(bannerWebView.adSession)
                    // loaded and impressionOccurred fire right after start, in line with the
                    // BEGIN_TO_RENDER impression type chosen above.
                    bannerWebView.adEvents?.loaded()
                    bannerWebView.adEvents?.impressionOccurred()
                }
            }

            // A new tracker starts on every page finish.
            val viewabilityListener = BannerWebViewViewabilityListener(bannerWebView)
            ViewabilityTracker(bannerWebView, viewabilityListener, 1000L).start()

            // A null eventTrackers leaves impressionTracker null. Posting checkRunnable starts its
            // checks, which destroyBanner cancels.
            bannerWebView.impressionTracker = bannerWebView.eventTrackers?.let {
                ImpressionTracker(view!!, it)
            }
            bannerWebView.impressionTracker?.let { it.handler.post(it.checkRunnable) }
        } catch (e: Throwable) {
            BidRequestManager.logError(
                bannerWebView.dataLoaded.get().toString(),
                e.toString(),
                "OMID_BANNER_EXCEPTION"
            )
        }

        // This runs even when the measurement setup above failed, because that catch only logs.
        // The state is set first so that the state-change event carries DEFAULT through its string
        // form.
        bannerWebView.bannerAdState = BannerState.DEFAULT

        bannerWebView.mraidBridge.handleCommand("fireMraidReadyEvent")
        bannerWebView.mraidBridge.handleCommand("fireMraidStateChangeEvent?newAdState=${bannerWebView.bannerAdState}")

        bannerWebView.listener?.onAdDisplayed()
    }

}
