/*
 * Polls a view on the main thread until it is shown with a non-zero size, then sends the
 * impression pixels.
 */
package tech.jalvalor.cracklertbsdk

import android.os.Handler
import android.os.Looper
import android.view.View
import tech.jalvalor.cracklertbsdk.vast.ClickTracker

/**
 * Fires the image-pixel impression URLs of the OpenRTB event trackers (event 1, method 1) once
 * [view] is on screen; checks again every half second until then.
 *
 * @param eventTrackers event type -> method -> URLs
 */
class ImpressionTracker(private val view: View, private val eventTrackers: Map<Int, Map<Int, List<String>>>) {
    val handler = Handler(Looper.getMainLooper())

    /**
     * Not posted here, so a caller must run or post it. Once it fires it stops rescheduling, so
     * the pixels go out at most once per run.
     */
    val checkRunnable: Runnable = object : Runnable {
        override fun run() {
            if (view.isShown && view.width > 0 && view.height > 0) {
                // Reads only the URL list under event 1, method 1; it may be null.
                ClickTracker.track(eventTrackers[1]?.get(1))
            } else {
                handler.postDelayed(this, 500L)
            }
        }
    }
}
