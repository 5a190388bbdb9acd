/*
 * Forwards splash show events from the mbridge SDK to the core SDK's ad listener. A successful
 * show runs onShown before the listener hears of the display. Failure and dismissal both clear the
 * layout, call updateAdFormatCalled for AdFormat.AO, tell the listener, then destroy the handler
 * and finish the activity. Only dismissal grants a reward, and only failure sends a report. Tick
 * and zoom-out events are ignored.
 */
package tech.jalvalor.mintegral

import android.app.Activity
import android.widget.RelativeLayout

import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.out.MBSplashShowListener
import com.mbridge.msdk.out.MBridgeIds

import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.core.ErrorReporter
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.core_sdk.core.AdFormat
import tech.jalvalor.s5.MintegralSsp

class SplashShowCallback(
    private val onShown: () -> Unit,
    private val listener: CrackleAdListener,
    private val layout: RelativeLayout,
    private val adapter: MintegralSsp,
    private val handler: MBSplashHandler,
    private val activity: Activity,
    private val rewardListener: CrackleUserRewardListener
) : MBSplashShowListener {

    override fun onShowSuccessed(ids: MBridgeIds?) {
        onShown()
        this.listener.onAdDisplayed()
    }

    override fun onShowFailed(ids: MBridgeIds?, msg: String?) {
        layout.removeAllViews()
        adapter.updateAdFormatCalled(AdFormat.AO)
        this.listener.onAdFailedToShow(AdsError(0, msg ?: ""))
        // A null msg shows as the text null in this report, while the listener above got an empty
        // string.
        report(
            adapter,
            appendCoreParams(adapter, StringBuilder("ssp=s"), "&core=1.2.4&sv="),
            "&av=1.2.4.1",
            ErrorReporter,
            "onShowFailAOInRwdInt?${msg}"
        )
        // Both closing paths end the same way: the handler is destroyed first, then the activity
        // is finished.
        handler.onDestroy()
        activity.finish()
    }

    override fun onAdClicked(ids: MBridgeIds?) {
        this.listener.onAdClicked()
    }

    override fun onAdTick(ids: MBridgeIds?, remainingTime: Long) {
    }

    override fun onDismiss(ids: MBridgeIds?, reason: Int) {
        layout.removeAllViews()
        adapter.updateAdFormatCalled(AdFormat.AO)
        this.listener.onAdDismissed()
        // Every dismissal grants a default CrackleReward, whatever the reason code; reason is not
        // read.
        rewardListener.onUserRewarded(CrackleReward())
        handler.onDestroy()
        activity.finish()
    }

    override fun onZoomOutPlayStart(ids: MBridgeIds?) {
    }

    override fun onZoomOutPlayFinish(ids: MBridgeIds?) {
    }
}
