// Stand-in for JetBrains' JediTerm (not on Maven Central): the connection to the process behind the terminal.
package com.jediterm.terminal;

import com.jediterm.core.util.TermSize;

import java.io.IOException;

public interface TtyConnector {
    // Reads output; -1 at the end.
    int read(char[] buf, int offset, int length) throws IOException;

    void write(byte[] bytes) throws IOException;

    void write(String string) throws IOException;

    boolean isConnected();

    default void resize(TermSize termSize) {
    }

    int waitFor() throws InterruptedException;

    boolean ready() throws IOException;

    String getName();

    void close();
}
