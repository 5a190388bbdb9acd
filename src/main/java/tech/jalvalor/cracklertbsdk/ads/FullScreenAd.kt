/*
 * Launches the full-screen HTML activity for the stored markup, handing it the callback through
 * the activity's static listener.
 */
package tech.jalvalor.cracklertbsdk.ads

import android.app.Activity
import android.content.Context
import android.content.Intent
import tech.jalvalor.cracklertbsdk.ShowFullScreenStatic
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbAdListener

/**
 * An HTML (non-VAST) interstitial or rewarded ad, shown full screen by [ShowFullScreenStatic].
 * The callback receives the activity's events; onAdLoaded is sent when the ad is closed.
 */
class FullScreenAd(private val context: Context, private val adm: String) {
    var callback: CrackleRtbAdListener? = null

    fun show(activity: Activity) {
        // Assigned before the activity starts, because onCreate and its web view client read it. A
        // second show replaces the first ad's listener.
        ShowFullScreenStatic.listener = callback
        activity.runOnUiThread {
            // startActivity runs on the UI thread whatever thread show is called from.
            activity.startActivity(Intent(activity, ShowFullScreenStatic::class.java).putExtra(ShowFullScreenStatic.EXTRA_ADM, adm))
        }
    }
}
