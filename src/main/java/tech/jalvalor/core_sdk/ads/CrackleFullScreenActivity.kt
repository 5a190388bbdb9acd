package tech.jalvalor.core_sdk.ads

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import java.lang.ref.WeakReference
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.R
import tech.jalvalor.core_sdk.ads.nativeads.CrackleNativeAd
import tech.jalvalor.core_sdk.core.AdErrors
import tech.jalvalor.core_sdk.core.ErrorReporter
import tech.jalvalor.core_sdk.core.AdRequest
import tech.jalvalor.core_sdk.core.MainThreadRunner
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import tech.jalvalor.core_sdk.ssp.SSP

/**
 * Full-screen host for an ad. It either shows a prepared ad view under a countdown circle that
 * turns into a close button, or, when no view exists, passes itself to a callback that renders the
 * ad.
 */
internal class CrackleFullScreenActivity : Activity() {

    companion object {
        // Ad state handed to the activity through static references
        @JvmField
        var adViewGroupRef: WeakReference<ViewGroup>? = null
        @JvmField
        var adShowCallbackRef: WeakReference<(Activity) -> Unit>? = null
        @JvmField
        var adCleanupRef: WeakReference<Any>? = null
        @JvmField
        var crackleAdListener: CrackleAdListener? = null
        @JvmField
        var crackleUserRewardListener: CrackleUserRewardListener? = null
        @JvmField
        var adDurationInSec: Int = 0
        @JvmField
        var sspName: String? = null
    }

    private var timerView: TextView? = null

    private var countDownTimer: CountDownTimer? = null
    /**
     * Updated on every tick and zeroed on finish, so onResume knows whether to restart. For
     * example, pausing at 3400 ms makes the next resume run a fresh 3400 ms timer.
     */
    private var remainingTimeMillis: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {

            val container = FrameLayout(this)
            val adView = adViewGroupRef?.get()
            val showCallback = adShowCallbackRef?.get()

            // With neither source of the ad, the show is reported as failed and the activity
            // closes before any content is set.
            if (adView == null && showCallback == null) {
                ErrorReporter.report("?sspName=$sspName&adTime=$adDurationInSec", "FSN_AD_VIEW_NULL_EXCEPTION")
                crackleAdListener?.onAdFailedToShow(AdErrors.internalError)
                finish()
                return
            }
            if (adView != null) {
                remainingTimeMillis = adDurationInSec * 1000L
                (adView.parent as? ViewGroup)?.removeView(adView)
                container.addView(adView)

                val closeSize = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 30f, resources.displayMetrics
                ).toInt()
                val margin = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics
                ).toInt()
                val topMarginPx = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, AdRequest.sdkConfig.timerTopMargin.toFloat(), resources.displayMetrics
                ).toInt()

                // A timerPosition of 0 places the circle at top-start and any other value at
                // top-end. Both side margins are set so whichever side applies gets 8 dp.
                val timerGravity = if (AdRequest.sdkConfig.timerPosition == 0)
                    android.view.Gravity.START or android.view.Gravity.TOP
                else
                    android.view.Gravity.END or android.view.Gravity.TOP

                val params = FrameLayout.LayoutParams(closeSize, closeSize, timerGravity).apply {
                    marginStart = margin
                    topMargin = topMarginPx
                    marginEnd = margin
                }
                timerView = TextView(this).apply {
                    layoutParams = params
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(Color.WHITE)
                    }
                    gravity = Gravity.CENTER
                    setTextColor(Color.BLACK)
                    setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
                    elevation = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 24f, resources.displayMetrics
                    )
                    setShadowLayer(6f, 0f, 4f, Color.WHITE)
                }

                container.addView(timerView)
                // onAdDisplayed fires only on the view path. The callback path does not call it
                // here.
                crackleAdListener?.onAdDisplayed()
                startTimer()
                setContentView(container)
            } else if (showCallback != null) {
                setContentView(container)
                // This path starts no timer and adds no close button, so closing depends on the
                // callback.
                showCallback(this)
            }
        } catch (e: Throwable) {
            // Any throw while building the screen counts as a failure to show.
            ErrorReporter.report(e.stackTraceToString(), "FULL_SCREEN_ON_CREATE_EXCEPTION")
            crackleAdListener?.onAdFailedToShow(AdErrors.internalError)
            finish()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
    }

    private fun startTimer() {
        try {
            // onCreate starts the timer and the first onResume starts it again, so cancelling here
            // keeps two timers from running at once.
            countDownTimer?.cancel()
            countDownTimer = object : CountDownTimer(remainingTimeMillis, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    remainingTimeMillis = millisUntilFinished

                    if (timerView != null) {
                        // Rounds up, so 4300 ms left shows 5 and 999 ms left shows 1.
                        val secondsLeft = (millisUntilFinished / 1000 + 1).toInt()
                        timerView?.text = this@CrackleFullScreenActivity.getString(R.string.countdown_seconds, secondsLeft)
                    } else {
                        ErrorReporter.report("onTick NOT INITIALIZED", "onTick_EXCEPTION")
                    }
                }
                override fun onFinish() {
                    remainingTimeMillis = 0
                    if (timerView != null) {
                        val activity = this@CrackleFullScreenActivity
                        timerView?.text = "✕"
                        timerView?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
                        timerView?.typeface = Typeface.DEFAULT_BOLD
                        // Closing reports dismissal and a reward together, once; the listeners
                        // run on the main thread.
                        timerView?.setOnClickListener {
                            // Once finish has begun, further taps are ignored, so dismissal and
                            // reward are not reported twice.
                            if (activity.isFinishing) return@setOnClickListener
                            MainThreadRunner.runOnMainThread {
                                crackleAdListener?.onAdDismissed()
                                crackleUserRewardListener?.onUserRewarded(
                                    CrackleReward()
                                )
                            }
                            // The listeners are posted through MainThreadRunner, so they may run
                            // after finish has been called.
                            activity.finish()
                        }
                    } else {
                        ErrorReporter.report("onFinish NOT INITIALIZED", "onFinish_EXCEPTION")
                    }
                }
            }.start()

        } catch (e: Throwable) {
            // If the timer cannot start, the ad is treated as completed: dismissal and reward are
            // reported and the activity closes.
            ErrorReporter.report(e.stackTraceToString(), "FULL_SCREEN_START_TIMER_EXCEPTION")
            MainThreadRunner.runOnMainThread {
                crackleAdListener?.onAdDismissed()
                crackleUserRewardListener?.onUserRewarded(
                    CrackleReward()
                )
            }
            finish()
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops the countdown while remainingTimeMillis keeps the last tick's value.
        countDownTimer?.cancel()
    }

    override fun onResume() {
        super.onResume()
        // After onFinish the value is 0, so the close button stays and no new countdown starts.
        if (remainingTimeMillis > 0) {
            startTimer()
        }
    }

    override fun onDestroy() {
        try {
            countDownTimer?.cancel()
            val cleanup = adCleanupRef?.get()
            // The cleanup object is matched by type, and only the two handled types get any
            // teardown.
            when (cleanup) {
                is CrackleNativeAd -> {
                    val ssp: SSP? = AdRequest.sspMap[sspName]
                    ssp?.destroyNativeAd(cleanup)
                }
                is WebView -> {
                    try {
                        cleanup.stopLoading()
                        // Loading a blank page before destroy drops the ad page's content.
                        cleanup.loadUrl("about:blank")
                        cleanup.clearHistory()
                        cleanup.removeAllViews()
                        cleanup.destroy()
                    } catch (e: Throwable) { }
                }
            }
        } catch (e: Throwable) {
            // A failure during cleanup is reported, but the static state below is still reset.
            ErrorReporter.report(e.stackTraceToString(), "FULL_SCREEN_ON_DESTROY_EXCEPTION")
        }
        // The show is over: the launcher's references and the listeners go.
        ErrorReporter.pendingShow = emptyList()
        crackleAdListener = null
        crackleUserRewardListener = null
        super.onDestroy()
    }
}
