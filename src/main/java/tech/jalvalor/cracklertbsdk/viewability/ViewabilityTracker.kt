/*
 * Polls the view on the main looper every 100 ms to decide when it has been viewable long enough.
 */
package tech.jalvalor.cracklertbsdk.viewability

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.View

/**
 * Calls [callback] once, when at least half of [view] has been on screen for [durationMs]
 * without a break. Stops when the view leaves its window.
 */
class ViewabilityTracker(
    private val view: View,
    private val callback: ViewabilityCallback,
    private val durationMs: Long
) {
    private val handler = Handler(Looper.getMainLooper())
    private var visibleSince = 0L
    private var wasAttached = false

    private val check = object : Runnable {
        override fun run() {
            // Before the first attach it keeps polling. Once the view has been attached and then
            // detached, polling stops for good.
            if (view.isAttachedToWindow) wasAttached = true else if (wasAttached) return
            val now = System.currentTimeMillis()
            if (isHalfVisible()) {
                // A visibleSince of 0 means no visible run is under way, and dropping below half
                // resets it. With durationMs 1000, the callback fires on the first poll at least
                // 1000 ms after the run began, and no further polls follow.
                if (visibleSince == 0L) visibleSince = now
                if (now - visibleSince >= durationMs) {
                    callback.onViewabilityChanged()
                    return
                }
            } else {
                visibleSince = 0L
            }
            handler.postDelayed(this, 100L)
        }
    }

    fun start() {
        handler.post(check)
    }

    private fun isHalfVisible(): Boolean {
        val rect = Rect()
        if (!view.isShown || !view.getGlobalVisibleRect(rect)) return false
        val area = view.width.toLong() * view.height
        // Uses Long math for the areas. For example, a 320x50 view (16000 px) passes with a 320x25
        // visible rect, since 8000 * 2 >= 16000.
        return area > 0 && rect.width().toLong() * rect.height() * 2 >= area
    }
}
