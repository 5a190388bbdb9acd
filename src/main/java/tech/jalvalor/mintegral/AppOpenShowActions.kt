/*
 * Show actions for app-open splash ads that were loaded under another full-screen format. Each
 * class is a function of the hosting activity and differs only in which MBSplashShowListener it
 * builds. All three delegate to showSplash, which passes the new container to the listener factory
 * so the listener can empty it later. Dismissal and show failures reported by the SDK are handled
 * by those listeners, not here.
 */
package tech.jalvalor.mintegral

import android.app.Activity
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.out.MBSplashShowListener
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.core_sdk.core.ErrorReporter
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.s5.MintegralSsp

/**
 * Shows an app-open ad loaded as an interstitial add-on, called by CrackleFullScreenActivity with
 * itself. [bidToken] is the bid the splash was loaded with (ZZS5), or null (ZZS12).
 */
class AppOpenInterstitialShowAction(
    private val handler: MBSplashHandler,
    private val bidToken: String?,
    private val onAdShown: () -> Unit,
    private val adListener: CrackleAdListener,
    private val sspAdapter: MintegralSsp
) : (Activity) -> Unit {
    /**
     * it is the container that showSplash has just added to the activity.
     */
    override fun invoke(activity: Activity) = showSplash(activity, handler, bidToken, adListener, sspAdapter) {
        InterstitialSplashShowListener(onAdShown, adListener, it, sspAdapter, handler, activity)
    }
}

/** As AppOpenInterstitialShowAction, for an app-open ad loaded as a rewarded add-on. */
class AppOpenRewardedShowAction(
    private val handler: MBSplashHandler,
    private val bidToken: String?,
    private val onAdShown: () -> Unit,
    private val adListener: CrackleAdListener,
    private val sspAdapter: MintegralSsp,
    private val rewardedAdListener: CrackleUserRewardListener
) : (Activity) -> Unit {
    override fun invoke(activity: Activity) = showSplash(activity, handler, bidToken, adListener, sspAdapter) {
        RewardedSplashShowListener(onAdShown, adListener, it, sspAdapter, handler, activity, rewardedAdListener)
    }
}

/** As AppOpenInterstitialShowAction, for an app-open ad loaded as a rewarded interstitial add-on. */
class AppOpenRewardedInterstitialShowAction(
    private val handler: MBSplashHandler,
    private val bidToken: String?,
    private val onAdShown: () -> Unit,
    private val adListener: CrackleAdListener,
    private val sspAdapter: MintegralSsp,
    private val rewardedAdListener: CrackleUserRewardListener
) : (Activity) -> Unit {
    /**
     * Same flow, but the listener built here is SplashShowCallback, given the reward listener.
     */
    override fun invoke(activity: Activity) = showSplash(activity, handler, bidToken, adListener, sspAdapter) {
        SplashShowCallback(onAdShown, adListener, it, sspAdapter, handler, activity, rewardedAdListener)
    }
}

/**
 * Puts a container over the activity's content, sets the show listener made for it and shows the
 * splash there. If that throws, frees the app-open flag, reports and finishes the activity.
 */
private fun showSplash(
    activity: Activity,
    handler: MBSplashHandler,
    bidToken: String?,
    adListener: CrackleAdListener,
    sspAdapter: MintegralSsp,
    showListener: (RelativeLayout) -> MBSplashShowListener
) {
    try {
        val layout = RelativeLayout(activity)
        // The container goes into android.R.id.content before show, so the splash draws above the
        // activity's own views. If the lookup yields null, the call throws and ends in the catch
        // below.
        activity.findViewById<ViewGroup>(android.R.id.content).addView(layout)
        // The listener is set before show, so it is already in place when show runs.
        handler.setSplashShowListener(showListener(layout))
        // With a token the splash is shown for that bid; otherwise the plain show is used.
        if (bidToken != null) handler.show(layout, bidToken) else handler.show(layout)
    } catch (th: Throwable) {
        // Anything thrown, errors included, ends here. The caller gets the internal error message,
        // the stack trace is reported with the adapter name and SDK version, and the activity
        // finishes.
        sspAdapter.updateAdFormatCalled(AdFormat.AO)
        adListener.onAdFailedToShow(sspAdapter.getInternalErrorMsg())
        ErrorReporter.report(
            th.stackTraceToString(),
            "ssp=s" + sspAdapter.name + "&core=1.2.4&sv=" + sspAdapter.sdkVersion + "&av=1.2.4.1"
        )
        activity.finish()
    }
}
