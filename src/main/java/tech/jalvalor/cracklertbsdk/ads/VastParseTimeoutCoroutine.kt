/*
 * Runs VAST parsing for an interstitial ad under a 5000 ms cap and decides whether the result is
 * usable. The parse runs as an async job in the caller's scope, and a timely result is stored in
 * the ad's vastAd. Each rejection path reports a load failure to the listener, fires the VAST
 * error trackers for code 401 and logs the markup. Only a result that has a creative and no empty
 * media file list reaches applyVastData. Any throwable ends in a generic failure with code 100.
 */
package tech.jalvalor.cracklertbsdk.ads

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull
import tech.jalvalor.cracklertbsdk.AdError
import tech.jalvalor.cracklertbsdk.core.domain.manager.BidRequestManager
import tech.jalvalor.cracklertbsdk.vast.ClickTracker

internal suspend fun CrackleRtbInterstitialAd.awaitVastParse(scope: CoroutineScope) {
    try {
        val vastInitTime = System.currentTimeMillis()
        // The parse starts as a separate deferred job so that the timeout below bounds only the
        // wait on it.
        val job = scope.async { InterstitialVastLoader(this@awaitVastParse).load() }
        // Null means either the 5000 ms wait ran out or the parse returned null; the elapsed-time
        // check below tells the two apart.
        val vastResult = withTimeoutOrNull(5000L) { job.await() }
        if (vastResult == null) {
            val currentTime = System.currentTimeMillis()
            // A null result before the timeout elapsed means the VAST had no usable media file
            if (currentTime - vastInitTime >= 5000L) {
                listener?.onAdLoadFailed(AdError(1000, "Vast Parsing Timeout Error"))
                BidRequestManager.logError(logTag, "Sdk Ver: 2.2.20 Vast Parsing Timeout Error Time is : " + currentTime + "\nAdm is \n " + adm, logId)
            } else {
                listener?.onAdLoadFailed(AdError(401, "Media File Absent Error"))
                // No result was assigned yet, so these trackers come from whatever vastAd held
                // before this call.
                ClickTracker.track(vastAd?.errorTrackers, 401)
                BidRequestManager.logError(logTag, "Sdk Ver: 2.2.20 Media File Absent Error Time is : " + currentTime + "\nAdm is \n " + adm, logId)
            }
            // Clears any earlier parse so that a stale vastAd is not left on the ad after a
            // failure.
            vastAd = null
            return
        }

        this.vastAd = vastResult

        // A parse that returned in time but has no creative goes through the same 401 failure
        // path.
        if (this.vastAd?.creative == null) {
            listener?.onAdLoadFailed(AdError(401, "Media File Absent Error"))
            ClickTracker.track(vastAd?.errorTrackers, 401)
            BidRequestManager.logError(logTag, "Sdk Ver: 2.2.20 Media File Absent Error Time is : " + System.currentTimeMillis() + "\nAdm is \n " + adm, logId)
            return
        }

        // Only an empty media file list fails; a missing list is accepted
        if (this.vastAd?.creative?.mediaFiles?.isEmpty() == true) {
            listener?.onAdLoadFailed(AdError(401, "Media File Absent Error"))
            ClickTracker.track(vastAd?.errorTrackers, 401)
            BidRequestManager.logError(logTag, "Sdk Ver: 2.2.20 Media File Absent Error Time is : " + System.currentTimeMillis() + "\nAdm is \n " + adm, logId)
            return
        }

        // Runs only after vastAd has been set and has passed both checks above.
        applyVastData(this)
    } catch (t: Throwable) {
        // Throwables from applyVastData or from listener calls also land here. A timeout does not,
        // because withTimeoutOrNull returns null instead of throwing.
        listener?.onAdLoadFailed(AdError(100, "Vast parsing failed."))
        BidRequestManager.logError(logTag, "Sdk Ver: 2.2.20 Vast Parsing Failed Error Time is : " + System.currentTimeMillis() + "\nAdm is \n " + adm + "\nError Is: ${t.message}", logId)
    }
}
