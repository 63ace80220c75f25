// Stand-in for JetBrains' JediTerm (not on Maven Central): reads the process's output through the given connector.
package com.jediterm.terminal;

import java.io.IOException;

public class TtyBasedArrayDataStream {
    private final TtyConnector connector;
    private final Runnable onBeforeBlockingWait;

    public TtyBasedArrayDataStream(TtyConnector connector, Runnable onBeforeBlockingWait) {
        this.connector = connector;
        this.onBeforeBlockingWait = onBeforeBlockingWait;
    }

    // Fills buf from the start; the count read, or <= 0 at the end.
    public int read(char[] buf) throws IOException {
        if (!connector.ready()) onBeforeBlockingWait.run();
        return connector.read(buf, 0, buf.length);
    }
}
