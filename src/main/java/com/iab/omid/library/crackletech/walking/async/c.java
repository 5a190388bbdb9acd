package com.iab.omid.library.crackletech.walking.async;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs walking tasks one at a time. The next task starts only when the running one calls back
 * through a(b), not when it is merely handed to the executor.
 */
public class c implements b.a {

    private final ArrayDeque<b> c;

    private b d;

    private final BlockingQueue<Runnable> a;

    private final ThreadPoolExecutor b;

    /**
     * Constructs an empty queue of tasks.
     */
    public c() {
        c = new ArrayDeque<>();
        d = null;
        a = new LinkedBlockingQueue<>();
        // Single worker thread, so queued tasks run one at a time.
        b = new ThreadPoolExecutor(1, 1, 1L, TimeUnit.SECONDS, a);
    }

    private void a() {
        // poll returns null on an empty queue. That leaves d null, so the next b(task) starts
        // immediately.
        d = c.poll();
        if (d != null) {
            d.a(b);
        }
    }

    /**
     * Notifies the queue that the current task has finished and executes the next one.
     *
     * @param task the task that has finished execution.
     */
    @Override
    public void a(b task) {
        d = null;
        a();
    }

    /**
     * Adds a {@link b} to the internal queue and starts it if no task is running.
     *
     * @param task a task to add to queue.
     */
    public void b(final b task) {
        // The listener is set before queueing so that every task's finish advances the queue.
        task.a(c.this);
        c.add(task);
        if (d == null) {
            a();
        }
    }
}
