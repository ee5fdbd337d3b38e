/*
 * Runs a TimeoutExecutableTask either on the calling thread or on a new thread, while a daemon
 * Timer waits for the timeout. Each call builds a fresh InnerTimeoutExecutor, so the task, thread,
 * timer and finished flag of one run are never shared with another. When the timer fires before
 * the task has finished, the task's timeout() decides what happens: true ends the wait, and false
 * starts another full period.
 */
package com.elredor.core.util;

import java.util.Timer;
import java.util.TimerTask;

public class TimeoutExecutor
{
    /**
     * Used by the one-argument overloads; the setter keeps it at or above the minimum.
     */
    private long defaultTimeoutInMillis = 3000;
    public static final long MINIMUM_TIMEOUT_IN_MILLIS = 1000;

    public void executeSync(TimeoutExecutableTask task) {
        executeSync(task, this.defaultTimeoutInMillis);
    }

    public void executeSync(TimeoutExecutableTask task, long timeoutInMillis) {
        // Blocks until task.run() returns; the timeout only calls task.timeout() on the timer
        // thread and does not stop the run.
        new InnerTimeoutExecutor().execute(true, task, timeoutInMillis);
    }

    public void executeAsync(TimeoutExecutableTask task) {
        executeAsync(task, this.defaultTimeoutInMillis);
    }

    public void executeAsync(TimeoutExecutableTask task, long timeoutInMillis) {
        new InnerTimeoutExecutor().execute(false, task, timeoutInMillis);
    }

    public void setDefaultTimeoutInMillis(long timeoutInMillis) {
        // For example, 999 is rejected and 1000 is accepted.
        if (timeoutInMillis < MINIMUM_TIMEOUT_IN_MILLIS) {
            throw new IllegalArgumentException(String.format("The minimum timeout in milliseconds must be %d.", MINIMUM_TIMEOUT_IN_MILLIS));
        }
        this.defaultTimeoutInMillis = timeoutInMillis;
    }

    public long getDefaultTimeoutInMillis() {
        return this.defaultTimeoutInMillis;
    }

    private class InnerTimeoutExecutor
    {
        private TimeoutExecutableTask task;
        private Executor executor = new Executor();
        private Thread thread = new Thread(this.executor);
        private long timeoutInMillis = 0;
        /**
         * Volatile because the executor thread (or the caller) writes it and the timer thread
         * reads it.
         */
        private volatile boolean executed = false;
        /**
         * A daemon timer, so a pending timeout does not keep the JVM alive.
         */
        private Timer timer = new Timer(true);
        private TimeoutTask timeoutTask = new TimeoutTask();

        public void execute(boolean sync, TimeoutExecutableTask task, long timeoutInMillis) {
            if (task == null) {
                throw new NullPointerException("The given task cannot be null.");
            } else if (timeoutInMillis < MINIMUM_TIMEOUT_IN_MILLIS) {
                throw new IllegalArgumentException(String.format("The minimum timeout in milliseconds must be %d.", MINIMUM_TIMEOUT_IN_MILLIS));
            }

            this.task = task;
            this.timeoutInMillis = timeoutInMillis;
            this.executed = false;
            // The timer is scheduled before the task starts, so the period covers the whole run.
            this.timer.schedule(this.timeoutTask, timeoutInMillis);

            if (sync) {
                this.executor.run();
            } else {
                this.thread.start();
            }
        }

        private class Executor implements Runnable
        {
            public void run() {
                InnerTimeoutExecutor.this.task.run();
                // Set only when run() returns normally; if it throws, the timer still consults
                // timeout().
                InnerTimeoutExecutor.this.executed = true;
            }
        }

        private class TimeoutTask extends TimerTask
        {
            public void run() {
                if (!InnerTimeoutExecutor.this.executed) {
                    // The task may decline the timeout, in which case another period is waited.
                    boolean isTimeout = InnerTimeoutExecutor.this.task.timeout();
                    if (!isTimeout) {
                        // A fresh TimerTask is needed because a TimerTask cannot be scheduled
                        // twice. For example, with 3000 ms and timeout() returning false twice, it
                        // is called at about 3000, 6000 and 9000 ms while the task is unfinished.
                        InnerTimeoutExecutor.this.timer.schedule(new TimeoutTask(), InnerTimeoutExecutor.this.timeoutInMillis);
                        return;
                    }
                }
                // Nothing more is scheduled, so the timer thread ends.
                InnerTimeoutExecutor.this.timer.cancel();
            }
        }
    }
}
