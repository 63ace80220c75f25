// Stand-in for JetBrains' JediTerm (not on Maven Central): the threads a terminal session uses.
package com.jediterm.terminal;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

public interface TerminalExecutorServiceManager {
    // Writes, resizes, closing and debouncing, in order.
    ScheduledExecutorService getSingleThreadScheduledExecutor();

    // Long-running tasks such as a session's read loop.
    ExecutorService getUnboundedExecutorService();

    void shutdownWhenAllExecuted();
}
