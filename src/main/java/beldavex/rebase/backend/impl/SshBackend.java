/*
 * Reaches an SSH host through one lazily opened session per backend: target maps file paths onto
 * an SFTP file system over that session, and commands and terminals use the same session. connect
 * is the one place that opens, authenticates and reopens the session, and sftp() and session()
 * call it before every use, so a dropped connection is rebuilt on the next call. Every SshBackend
 * shares one started SshClient.
 */
package beldavex.rebase.backend.impl;

import beldavex.rebase.backend.BackendConfig;
import beldavex.rebase.backend.ExecutionProvider;
import beldavex.rebase.backend.FileSystemProvider;
import beldavex.rebase.backend.ServerBackend;
import beldavex.rebase.backend.feature.TerminalFeature;
import beldavex.rebase.terminal.SshTerminal;
import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;
import org.apache.sshd.client.keyverifier.DefaultKnownHostsServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.NamedResource;
import org.apache.sshd.common.config.keys.FilePasswordProvider;
import org.apache.sshd.common.util.security.SecurityUtils;
import org.apache.sshd.sftp.client.SftpClientFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/** A host reached over SSH: files through SFTP, commands through exec channels; one session, opened when first needed. */
public class SshBackend extends PathFileSystem implements ServerBackend, ExecutionProvider, TerminalFeature {
    private static final Duration TIMEOUT = Duration.ofSeconds(15);
    /**
     * Shared by all SshBackends and started once, on first use, in client(), which is synchronized
     * on the class.
     */
    private static SshClient client;
    private final BackendConfig config;
    /**
     * session and sftp are read and replaced only inside synchronized methods of this backend.
     */
    private ClientSession session;
    private FileSystem sftp;

    public SshBackend(BackendConfig config) {
        this.config = config;
    }

    private static synchronized SshClient client() {
        if (client == null) {
            client = SshClient.setUpDefaultClient();
            client.start();
        }
        return client;
    }

    @Override
    public synchronized void connect() throws IOException {
        // Kept while both the SFTP file system and the session are open; otherwise any old session
        // is closed at once and everything is rebuilt.
        if (sftp != null && sftp.isOpen() && session.isOpen()) return;
        if (session != null) session.close(true);
        // port comes from getMetadata, so a missing or blank one becomes "22"; a non-numeric one
        // fails in parseInt.
        String host = config.get("host"), user = config.get("user"), port = getMetadata("port");
        if (host == null || user == null) throw new IOException("The SSH host needs a host and a user");
        // The host keys in the user's known_hosts: a new host is added to it, a host whose key changed is refused
        client().setServerKeyVerifier(new DefaultKnownHostsServerKeyVerifier(AcceptAllServerKeyVerifier.INSTANCE, true,
                Path.of(System.getProperty("user.home"), ".ssh", "known_hosts")));
        // Connecting and, below, authenticating each wait at most TIMEOUT, 15 seconds.
        session = client().connect(user, host, Integer.parseInt(port)).verify(TIMEOUT).getSession();
        String keyPath = config.get("keyPath"), passphrase = config.get("keyPassphrase");
        // Key mode when authMode is "key" in any letter case, or when authMode is missing but a
        // key file is set; any other case uses the password, which may be null.
        if ("key".equalsIgnoreCase(config.get("authMode")) || config.get("authMode") == null && keyPath != null) {
            if (keyPath == null) throw new IOException("No key file is set for " + user + "@" + host);
            // A leading "~" is replaced by the home folder, so "~/.ssh/id_ed25519" resolves under
            // user.home.
            Path key = Path.of(keyPath.replaceFirst("^~", System.getProperty("user.home")));
            try (InputStream in = Files.newInputStream(key)) {
                // Without a passphrase the empty provider is used; every key pair found in the
                // file is offered to the host.
                FilePasswordProvider pass = passphrase == null ? FilePasswordProvider.EMPTY : FilePasswordProvider.of(passphrase);
                for (KeyPair pair : SecurityUtils.loadKeyPairIdentities(session, NamedResource.ofName(key.toString()), in, pass)) session.addPublicKeyIdentity(pair);
            } catch (GeneralSecurityException e) {
                throw new IOException("Cannot read the key " + key + ": " + e.getMessage(), e);
            }
        } else {
            session.addPasswordIdentity(config.get("password"));
        }
        session.auth().verify(TIMEOUT);
        // Created only after authentication succeeds, so a non-null sftp belongs to a logged-in
        // session.
        sftp = SftpClientFactory.instance().createSftpFileSystem(session);
    }

    @Override
    protected Path target(Path path) throws IOException {
        // Backslashes become slashes so a path built on Windows names the same file on the host;
        // sftp() connects first when needed.
        return sftp().getPath(path.toString().replace('\\', '/'));
    }

    /**
     * Both accessors run connect, which returns at once while the connection is open.
     */
    private synchronized FileSystem sftp() throws IOException {
        connect();
        return sftp;
    }

    private synchronized ClientSession session() throws IOException {
        connect();
        return session;
    }

    @Override
    public FileSystemProvider getFileSystem() { return this; }

    @Override
    public ExecutionProvider getExecution() { return this; }

    @Override
    public String getMetadata(String key) {
        return switch (key) {
            case "type" -> "SSH";
            case "port" -> config.get("port") == null || config.get("port").isBlank() ? "22" : config.get("port");
            case "host", "hostId", "user" -> config.get(key);
            default -> null;
        };
    }

    /** Runs the command in the user's shell; completes with its output, fails when it exits with an error. */
    @Override
    public CompletableFuture<String> sendCommand(String command) {
        return io(() -> session().executeRemoteCommand(command));
    }

    /** A shell on the host (so an SSH instance's console runs there). */
    @Override
    public Object createTtyConnector(int columns, int rows, Consumer<String> statusCallback) {
        try {
            // The terminal shares the backend's session; an IOException from connecting is
            // rethrown unchecked because the interface method declares none.
            return SshTerminal.open(session(), config.get("user") + "@" + config.get("host"), columns, rows);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
