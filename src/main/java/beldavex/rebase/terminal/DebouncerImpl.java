/*
 * Delays a task until calls stop: each call cancels any pending run and schedules the task again,
 * delayNanos later, on the terminal's single scheduled thread. Both methods lock the instance, so
 * pending is never replaced while it is being cancelled.
 */
package beldavex.rebase.terminal;

import com.jediterm.core.typeahead.Debouncer;
import com.jediterm.terminal.TerminalExecutorServiceManager;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Runs the task once the delay has passed since the last call. */
public class DebouncerImpl implements Debouncer {
    private final Runnable task;
    private final long delayNanos;
    private final TerminalExecutorServiceManager executors;
    private ScheduledFuture<?> pending;

    public DebouncerImpl(Runnable task, long delayNanos, TerminalExecutorServiceManager executors) {
        this.task = task;
        this.delayNanos = delayNanos;
        this.executors = executors;
    }

    @Override
    public synchronized void call() {
        terminateCall();
        pending = executors.getSingleThreadScheduledExecutor().schedule(task, delayNanos, TimeUnit.NANOSECONDS);
    }

    @Override
    public synchronized void terminateCall() {
        // cancel(false) does not interrupt a run that has already started, so that run finishes;
        // only a run still waiting is dropped.
        if (pending != null) pending.cancel(false);
        pending = null;
    }
}
