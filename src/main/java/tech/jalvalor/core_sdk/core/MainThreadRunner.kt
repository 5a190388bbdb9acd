/*
 * Offers two targets: a Handler on the main looper and four daemon threads in a scheduled pool.
 * Failures in guarded tasks go to ErrorReporter.report, which itself posts to this pool.
 * runRepeatingTaskUntil chains one-shot schedules instead of a fixed-rate task so it can stop on a
 * condition or a count.
 */
package tech.jalvalor.core_sdk.core

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Runs the core's and the adapters' work on the main thread or on a small background pool.
 * Every task is guarded: a throw is reported, never passed on.
 */
object MainThreadRunner {
    /**
     * Created on first use, so the main looper is fetched only when something needs it.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    private val pool: ScheduledExecutorService = Executors.newScheduledThreadPool(4) { r ->
        Thread(r, "crackle-bg").apply { isDaemon = true }
    }

    fun runOnMainThread(task: Runnable) {
        // On the main thread the task runs at once, before this call returns; elsewhere it is
        // queued to run later.
        if (Looper.myLooper() == Looper.getMainLooper()) guarded(task).run() else mainHandler.post(guarded(task))
    }

    fun runBackgroundTask(task: Runnable) {
        pool.execute(guarded(task))
    }

    fun runBackgroundTaskWithDelay(task: Runnable, delayMs: Long) {
        pool.schedule(guarded(task), delayMs, TimeUnit.MILLISECONDS)
    }

    /**
     * Runs [action] with the attempt number (0, 1, ...) after [initialDelay] and then every
     * [period], until [stop] returns true or [maxTimes] attempts have run. When the attempts run
     * out before [stop] is true, [onExhausted] runs once.
     */
    fun runRepeatingTaskUntil(
        initialDelay: Long,
        period: Long,
        unit: TimeUnit,
        maxTimes: Int,
        stop: () -> Boolean,
        action: (Int) -> Unit,
        onExhausted: (() -> Unit)?
    ) {
        val attempt = AtomicInteger(0)
        lateinit var step: Runnable
        step = Runnable {
            if (stop()) return@Runnable
            val n = attempt.getAndIncrement()
            // With maxTimes 3, action runs for 0, 1 and 2, and the fourth step runs onExhausted.
            if (n >= maxTimes) {
                onExhausted?.invoke()
                return@Runnable
            }
            action(n)
            // The next step is scheduled only after action returns, so a throw from action ends
            // the repetition.
            pool.schedule(guarded(step), period, unit)
        }
        pool.schedule(guarded(step), initialDelay, unit)
    }

    private fun guarded(task: Runnable) = Runnable {
        try {
            task.run()
        } catch (e: Throwable) {
            ErrorReporter.report(e.stackTraceToString(), "MAIN_THREAD_RUNNER_EXCEPTION")
        }
    }
}
