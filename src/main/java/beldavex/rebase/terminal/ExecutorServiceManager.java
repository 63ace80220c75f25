package beldavex.rebase.terminal;

import com.jediterm.terminal.TerminalExecutorServiceManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/** A terminal session's threads; daemons, so an open session never keeps the program alive. */
public class ExecutorServiceManager implements TerminalExecutorServiceManager {
    private final ScheduledExecutorService single = Executors.newSingleThreadScheduledExecutor(daemon("Terminal-Writer"));
    private final ExecutorService unbounded = Executors.newCachedThreadPool(daemon("Terminal-Session"));

    @Override
    public ScheduledExecutorService getSingleThreadScheduledExecutor() { return single; }

    @Override
    public ExecutorService getUnboundedExecutorService() { return unbounded; }

    /** Runs what is queued (e.g. closing the connection), then lets the threads end. */
    @Override
    public void shutdownWhenAllExecuted() {
        single.shutdown();
        unbounded.shutdown();
    }

    private static ThreadFactory daemon(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }
}
