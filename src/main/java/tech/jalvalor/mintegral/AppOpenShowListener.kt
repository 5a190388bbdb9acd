/*
 * Turns SDK splash callbacks into CrackleAdListener calls. AppOpenShowListener serves an ad shown
 * over the app's own activity and leaves that activity running. InterstitialSplashShowListener,
 * and RewardedSplashShowListener through it, serve a dedicated activity and finish it. On dismiss
 * or show failure, all of them empty the container, free the adapter flag and destroy the handler.
 * Tick and zoom-out callbacks have no effect.
 */
package tech.jalvalor.mintegral

import android.app.Activity
import android.widget.RelativeLayout
import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.out.MBSplashShowListener
import com.mbridge.msdk.out.MBridgeIds
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.ErrorReporter
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.s5.MintegralSsp

/**
 * Show callbacks of an app-open ad shown over the app's own activity. Dismiss and show failure
 * empty the container, free the adapter's app-open flag and destroy the splash handler.
 */
class AppOpenShowListener(
    private val onAdShown: () -> Unit,
    private val adListener: CrackleAdListener,
    private val container: RelativeLayout,
    private val handler: MBSplashHandler,
    private val sspAdapter: MintegralSsp
) : MBSplashShowListener {
    /**
     * All cleanup runs before onAdDismissed, so the listener is told only after the handler is
     * destroyed.
     */
    override fun onDismiss(ids: MBridgeIds?, type: Int) {
        container.removeAllViews()
        sspAdapter.updateAdFormatCalled(AdFormat.AO)
        handler.onDestroy()
        adListener.onAdDismissed()
    }

    /**
     * Unlike onDismiss, the handler is destroyed before the flag is freed. No activity is finished
     * here, because the activity belongs to the app.
     */
    override fun onShowFailed(ids: MBridgeIds?, errorMsg: String?) {
        container.removeAllViews()
        handler.onDestroy()
        sspAdapter.updateAdFormatCalled(AdFormat.AO)
        // Code 0 is used, and a null message becomes an empty string. The report tag, however,
        // gets the text "null" appended, giving "onShowFailAOInAO?null".
        adListener.onAdFailedToShow(AdsError(0, errorMsg ?: ""))
        report(
            sspAdapter,
            appendCoreParams(sspAdapter, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
            "&av=1.2.4.1",
            ErrorReporter,
            "onShowFailAOInAO?" + errorMsg
        )
    }

    /**
     * onAdShown is called before the listener hears onAdDisplayed.
     */
    override fun onShowSuccessed(ids: MBridgeIds?) {
        onAdShown()
        adListener.onAdDisplayed()
    }

    override fun onAdClicked(ids: MBridgeIds?) {
        adListener.onAdClicked()
    }

    /**
     * The zoom-out and tick callbacks have no effect in this listener.
     */
    override fun onZoomOutPlayFinish(ids: MBridgeIds?) {
    }

    override fun onZoomOutPlayStart(ids: MBridgeIds?) {
    }

    override fun onAdTick(ids: MBridgeIds?, millisUntilFinished: Long) {
    }
}

/**
 * Show callbacks of an app-open ad shown as an interstitial (or, with [rewardListener], as a
 * rewarded ad) in CrackleFullScreenActivity. On dismiss or show failure it empties the container,
 * frees the app-open flag, destroys the splash handler and finishes the activity; a dismiss
 * grants the reward when there is a reward listener. [failTag] names the ad kind in the report.
 */
open class InterstitialSplashShowListener(
    private val onShown: () -> Unit,
    private val listener: CrackleAdListener,
    private val adContainer: RelativeLayout,
    private val adapter: MintegralSsp,
    private val handler: MBSplashHandler,
    private val activity: Activity,
    private val rewardListener: CrackleUserRewardListener? = null,
    private val failTag: String = "onShowFailAOInInt?"
) : MBSplashShowListener {
    override fun onAdClicked(ids: MBridgeIds?) {
        listener.onAdClicked()
    }

    /**
     * Unlike AppOpenShowListener, the listener is told before the handler is destroyed. The
     * reward, a default CrackleReward, follows onAdDismissed and is granted only when
     * rewardListener is set.
     */
    override fun onDismiss(ids: MBridgeIds?, type: Int) {
        adContainer.removeAllViews()
        adapter.updateAdFormatCalled(AdFormat.AO)
        listener.onAdDismissed()
        rewardListener?.onUserRewarded(CrackleReward())
        handler.onDestroy()
        // Finishing comes last, after the listener is notified and the handler is destroyed.
        activity.finish()
    }

    /**
     * A show failure grants no reward. failTag and the message are joined into the report tag,
     * e.g. "onShowFailAOInInt?" + "timeout".
     */
    override fun onShowFailed(ids: MBridgeIds?, errorMsg: String?) {
        adContainer.removeAllViews()
        adapter.updateAdFormatCalled(AdFormat.AO)
        listener.onAdFailedToShow(AdsError(0, errorMsg ?: ""))
        report(
            adapter,
            appendCoreParams(adapter, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
            "&av=1.2.4.1",
            ErrorReporter,
            failTag + errorMsg
        )
        handler.onDestroy()
        activity.finish()
    }

    override fun onShowSuccessed(ids: MBridgeIds?) {
        onShown()
        listener.onAdDisplayed()
    }

    override fun onAdTick(ids: MBridgeIds?, millisUntilFinished: Long) {
    }

    override fun onZoomOutPlayFinish(ids: MBridgeIds?) {
    }

    override fun onZoomOutPlayStart(ids: MBridgeIds?) {
    }
}

/** The rewarded form of InterstitialSplashShowListener: grants the reward only on dismiss. */
class RewardedSplashShowListener(
    onShown: () -> Unit,
    listener: CrackleAdListener,
    adContainer: RelativeLayout,
    adapter: MintegralSsp,
    handler: MBSplashHandler,
    activity: Activity,
    rewardListener: CrackleUserRewardListener
) : InterstitialSplashShowListener(
    onShown, listener, adContainer, adapter, handler, activity, rewardListener, "onShowFailAOInRwd?"
)
