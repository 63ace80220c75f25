/*
 * Opens an interactive shell channel on an existing SSH session, with an xterm-256color pty of the
 * given size. It returns that channel wrapped as a StreamTtyConnector over the channel's streams,
 * and connection state, resizing, waiting and closing all act on that one channel.
 */
package beldavex.rebase.terminal;

import com.jediterm.core.util.TermSize;
import com.jediterm.terminal.TtyConnector;
import org.apache.sshd.client.channel.ChannelShell;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.client.session.ClientSession;

import java.io.IOException;
import java.io.UncheckedIOException;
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
        // Stderr is merged into the single output stream the connector reads, so error text shows
        // inline in the terminal.
        channel.setRedirectErrorStream(true);
        // verify throws if the channel has not opened within 15 seconds, so no connector is
        // returned for an unopened channel.
        channel.open().verify(Duration.ofSeconds(15));
        return new StreamTtyConnector(channel.getInvertedOut(), channel.getInvertedIn(), name) {
            @Override public boolean isConnected() { return channel.isOpen(); }
            @Override public void resize(TermSize size) {
                try {
                    channel.sendWindowChange(size.getColumns(), size.getRows());
                } catch (IOException e) {
                    // resize declares no checked exceptions, so a failed window-change message is
                    // rethrown unchecked.
                    throw new UncheckedIOException(e);
                }
            }
            @Override public int waitFor() {
                channel.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), 0);
                // Gives -1 when the channel closed without reporting an exit status.
                return channel.getExitStatus() != null ? channel.getExitStatus() : -1;
            }
            // close(false) asks for a graceful close rather than an immediate one.
            @Override public void close() { channel.close(false); }
        };
    }
}
