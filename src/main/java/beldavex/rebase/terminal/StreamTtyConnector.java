/*
 * Adapts a pair of streams to TtyConnector: reads decode the other side's output as UTF-8
 * characters, and writes send bytes to its input. Subclasses supply connection state, resizing,
 * waiting and closing.
 */
package beldavex.rebase.terminal;

import com.jediterm.terminal.TtyConnector;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/** A connector over a process's or channel's output and input streams (UTF-8); the subclass gives its life cycle. */
abstract class StreamTtyConnector implements TtyConnector {
    private final Reader reader;
    private final OutputStream out;
    private final String name;

    /**
     * output is the process's output, which is read here; input is the stream that typed bytes are
     * written to.
     */
    StreamTtyConnector(InputStream output, OutputStream input, String name) {
        this.reader = new InputStreamReader(output, StandardCharsets.UTF_8);
        this.out = input;
        this.name = name;
    }

    @Override public int read(char[] buf, int offset, int length) throws IOException { return reader.read(buf, offset, length); }
    @Override public void write(byte[] bytes) throws IOException {
        out.write(bytes);
        // Flushed on every write so keystrokes reach the process at once instead of waiting in a
        // buffer.
        out.flush();
    }
    /**
     * Strings are encoded as UTF-8, the same charset the reader decodes with.
     */
    @Override public void write(String string) throws IOException { write(string.getBytes(StandardCharsets.UTF_8)); }
    @Override public boolean ready() throws IOException { return reader.ready(); }
    @Override public String getName() { return name; }
}
