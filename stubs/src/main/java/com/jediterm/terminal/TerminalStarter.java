// Stand-in for JetBrains' JediTerm (not on Maven Central): runs a session. start() feeds the process's output to the
// emulator until it ends; keys, replies, resizes and closing go to the connector on the single-thread executor.
package com.jediterm.terminal;

import com.jediterm.core.typeahead.TerminalTypeAheadManager;
import com.jediterm.core.util.TermSize;
import com.jediterm.terminal.model.JediTerminal;

import java.io.IOException;

public class TerminalStarter implements TerminalOutputStream {
    private final JediTerminal terminal;
    private final TtyConnector connector;
    private final TtyBasedArrayDataStream dataStream;
    private final TerminalExecutorServiceManager executors;
    private volatile boolean closed;

    public TerminalStarter(JediTerminal terminal, TtyConnector connector, TtyBasedArrayDataStream dataStream,
                           TerminalTypeAheadManager typeAheadManager, TerminalExecutorServiceManager executors) {
        this.terminal = terminal;
        this.connector = connector;
        this.dataStream = dataStream;
        this.executors = executors;
        terminal.setTerminalOutput(this);
    }

    // Blocks until the process's output ends, the connection fails or close() is called.
    public void start() {
        char[] buf = new char[8192];
        try {
            int n;
            while (!closed && (n = dataStream.read(buf)) > 0) terminal.process(buf, n);
        } catch (IOException ignored) {
            // the connector reports a lost connection itself
        }
    }

    @Override
    public void sendBytes(byte[] bytes, boolean userInput) {
        executors.getSingleThreadScheduledExecutor().execute(() -> {
            try {
                connector.write(bytes);
            } catch (IOException ignored) {
                // the process is gone; its read loop ends the session
            }
        });
    }

    @Override
    public void sendString(String string, boolean userInput) {
        executors.getSingleThreadScheduledExecutor().execute(() -> {
            try {
                connector.write(string);
            } catch (IOException ignored) {
                // the process is gone; its read loop ends the session
            }
        });
    }

    public void postResize(TermSize size, RequestOrigin origin) {
        executors.getSingleThreadScheduledExecutor().execute(() -> {
            terminal.resize(size, origin);
            connector.resize(size);
        });
    }

    public void close() {
        closed = true;
        executors.getSingleThreadScheduledExecutor().execute(connector::close);
    }
}
