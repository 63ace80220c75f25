package beldavex.rebase.terminal;

import com.jediterm.core.util.TermSize;
import com.jediterm.terminal.TtyConnector;
import org.apache.sshd.client.channel.ChannelShell;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.client.session.ClientSession;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.EnumSet;

/** A shell on an SSH host, on a remote pty, as the terminal widget's connector. */
public final class SshTerminal {
    private SshTerminal() {}

    public static TtyConnector open(ClientSession session, String name, int columns, int rows) throws IOException {
        ChannelShell channel = session.createShellChannel();
        channel.setPtyType("xterm-256color");
        channel.setPtyColumns(columns);
        channel.setPtyLines(rows);
        channel.setRedirectErrorStream(true);
        channel.open().verify(Duration.ofSeconds(15));
        Reader reader = new InputStreamReader(channel.getInvertedOut(), StandardCharsets.UTF_8);
        OutputStream out = channel.getInvertedIn();
        return new TtyConnector() {
            @Override public int read(char[] buf, int offset, int length) throws IOException { return reader.read(buf, offset, length); }
            @Override public void write(byte[] bytes) throws IOException {
                out.write(bytes);
                out.flush();
            }
            @Override public void write(String string) throws IOException { write(string.getBytes(StandardCharsets.UTF_8)); }
            @Override public boolean isConnected() { return channel.isOpen(); }
            @Override public void resize(TermSize size) {
                try {
                    channel.sendWindowChange(size.getColumns(), size.getRows());
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            @Override public int waitFor() {
                channel.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), 0);
                return channel.getExitStatus() != null ? channel.getExitStatus() : -1;
            }
            @Override public boolean ready() throws IOException { return reader.ready(); }
            @Override public String getName() { return name; }
            @Override public void close() { channel.close(false); }
        };
    }
}
