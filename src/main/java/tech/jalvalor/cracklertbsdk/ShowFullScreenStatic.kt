/*
 * Shows HTML ad markup, passed in the intent, in a full-screen web view with a close button. The
 * listener arrives through a static field that FullScreenAd.show sets before launch. The first
 * page finish reports display and starts viewability tracking, and link taps report clicks and
 * open an outside viewer. The close button reports onAdLoaded, clears the listener and finishes.
 */
package tech.jalvalor.cracklertbsdk

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbAdListener
import tech.jalvalor.cracklertbsdk.viewability.ViewabilityTracker

/**
 * Full-screen activity of the HTML interstitial and rewarded ads: shows the markup with a close
 * button and reports to the static [listener] (onAdLoaded means closed).
 */
@SuppressLint("SetJavaScriptEnabled")
class ShowFullScreenStatic : Activity() {
    companion object {
        const val EXTRA_ADM = "adm"

        /**
         * Static because an intent cannot carry a callback. close clears it so the next ad does
         * not reuse it.
         */
        @JvmField
        var listener: CrackleRtbAdListener? = null
    }

    private var webView: WebView? = null
    /**
     * Ensures display is reported only once, and that load errors after display no longer close
     * the ad.
     */
    private var displayed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            setContentView(R.layout.activity_ad)
            val adm = intent.getStringExtra(EXTRA_ADM) ?: ""
            webView = findViewById<WebView>(R.id.webView).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                webViewClient = StaticWebViewClient()
                // The markup loads against the assets folder, and each mraid.js reference is
                // rewritten to the bundled copy's asset path.
                loadDataWithBaseURL(
                    "file:///android_asset/", adm.replace("mraid.js", "file:///android_asset/mraid.js"),
                    "text/html", "UTF-8", null
                )
            }
            findViewById<ImageView>(R.id.btnClose).apply {
                visibility = View.VISIBLE
                setOnClickListener { close() }
            }
        } catch (t: Throwable) {
            // Any setup failure reports code 900 with the exception's message (empty if there is
            // none) and closes the activity.
            listener?.onAdFailed(900, t.message ?: "")
            finish()
        }
    }

    private fun close() {
        listener?.onAdLoaded()
        listener = null
        finish()
    }

    /**
     * Back does nothing, so the close button is the only way out.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
    }

    override fun onDestroy() {
        // Destroys the web view before the activity goes away.
        webView?.destroy()
        webView = null
        super.onDestroy()
    }

    private inner class StaticWebViewClient : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String?) {
            super.onPageFinished(view, url)
            if (displayed) return
            displayed = true
            listener?.onAdDisplayed()
            // Viewability tracking starts from the first page finish, with 1000L passed to the
            // tracker.
            ViewabilityTracker(view, ShowFullScreenViewabilityAdapter(), 1000L).start()
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            listener?.onAdClicked()
            // Every navigation counts as a click and is handed to an outside viewer; returning
            // true keeps the web view on the ad. A failure to launch the viewer is ignored.
            runCatching { startActivity(Intent(Intent.ACTION_VIEW, request.url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            return true
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Only a main-frame error before display fails and closes the ad; sub-resource errors
            // are ignored.
            if (request.isForMainFrame && !displayed) {
                listener?.onAdFailed(error.errorCode, error.description.toString())
                finish()
            }
        }
    }
}
