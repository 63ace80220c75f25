/*
 * Runs one shared file scenario, useFiles, against the file-system providers of three backend
 * kinds: a local one, an SSH one built from ssh(), and a BeldaVex one. Each test creates a
 * provider and hands it a root path. ssh() reads the test sshd's settings from REBASE_TEST_SSH_*
 * environment variables; without them it fails under CI and skips otherwise. Every asynchronous
 * call is awaited through StubFixture.join, so a failed operation reaches the test as an
 * ExecutionException. The BeldaVex test starts a stub server and logs in first, because its
 * backend is built from a server identifier that the API returns.
 */
package beldavex.rebase.backend;

import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rebase.beldavex.StubFixture;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.instance.InstanceRepairer;
import org.junit.jupiter.api.Test;
import stubs.server.StubServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import static beldavex.rebase.beldavex.StubFixture.join;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** The file operations as the editor and explorer call them, on this computer, an SSH host and a BeldaVex server. */
class BackendsTest {
    /** The run's sshd (.ci/run starts it); CI must have it, a local run without it skips. */
    static BackendConfig ssh() {
        // Only the port decides whether a test sshd exists. The user and key variables are read
        // without a check once the port is set.
        String port = System.getenv("REBASE_TEST_SSH_PORT");
        if (port == null) {
            // With CI=true a missing sshd fails the test instead of skipping it, so the SSH tests
            // cannot pass unnoticed by never running.
            assertNotEquals("true", System.getenv("CI"), "CI needs the test sshd: REBASE_TEST_SSH_PORT, _KEY and _USER (see .ci/run)");
            // assumeTrue(false) always throws, so the return below runs only when a port is set.
            assumeTrue(false, "no test sshd (REBASE_TEST_SSH_PORT is not set)");
        }
        // Map.of throws NullPointerException on a null value, so an unset user or key variable
        // fails here. The hostId "test-host" is what filesOnAnSshHost reads back as metadata.
        return new BackendConfig("SSH", Map.of("host", "127.0.0.1", "port", port, "user", System.getenv("REBASE_TEST_SSH_USER"),
                "authMode", "key", "keyPath", System.getenv("REBASE_TEST_SSH_KEY"), "hostId", "test-host"));
    }

    static List<String> names(CompletableFuture<List<FileSystemProvider.FileEntry>> ls) throws Exception {
        // Directories get a trailing "/" and the names are sorted, so assertions don't depend on
        // listing order; a folder sub and a file b.txt give ["b.txt", "sub/"].
        return join(ls).stream().map(e -> e.name + (e.isDirectory ? "/" : "")).sorted().toList();
    }

    /** Every operation once, checked through the provider and through the files downloaded to this computer. */
    static void useFiles(FileSystemProvider fs, Path root) throws Exception {
        // here is a local temp folder that holds the upload source up/c.txt and later receives the
        // download.
        Path work = root.resolve("work"), here = Files.createTempDirectory("here");
        Files.writeString(Files.createDirectories(here.resolve("up")).resolve("c.txt"), "from here");
        join(fs.createDirectory(work.resolve("sub")));
        join(fs.write(work.resolve("a.txt"), "héllo"));
        assertEquals("héllo", join(fs.read(work.resolve("a.txt"))));
        join(fs.createFile(work.resolve("empty.txt")));
        // The second createFile targets the a.txt just written, so it must fail rather than
        // overwrite it.
        assertThrows(ExecutionException.class, () -> join(fs.createFile(work.resolve("a.txt"))), "the file exists");
        join(fs.rename(work.resolve("a.txt"), work.resolve("b.txt")));
        // Copying b.txt into its own folder must give it a new name, "b copy.txt" (see the listing
        // below). Copying it into sub keeps the name.
        join(fs.copy(List.of(work.resolve("b.txt")), work));
        join(fs.copy(List.of(work.resolve("b.txt")), work.resolve("sub")));
        join(fs.move(List.of(work.resolve("empty.txt")), work.resolve("sub")));
        join(fs.upload(List.of(here.resolve("up")), work));
        // Traced state: a.txt became b.txt, the copy added "b copy.txt", empty.txt moved into sub,
        // and the upload added up/.
        assertEquals(List.of("b copy.txt", "b.txt", "sub/", "up/"), names(fs.ls(work)));
        assertEquals(List.of("b.txt", "empty.txt"), names(fs.ls(work.resolve("sub"))));
        // Downloading the folder work recreates it, with its whole tree, as down/work on this
        // computer.
        join(fs.download(List.of(work), here.resolve("down")));
        assertEquals("from here", Files.readString(here.resolve("down/work/up/c.txt")));
        assertEquals("héllo", Files.readString(here.resolve("down/work/sub/b.txt")));
        // A file created empty arrives as an empty string, which shows createFile wrote a real
        // file.
        assertEquals("", Files.readString(here.resolve("down/work/sub/empty.txt")));
        // Deleting sub takes its contents with it, which leaves only the copy and the uploaded
        // folder.
        join(fs.delete(List.of(work.resolve("sub"), work.resolve("b.txt"))));
        assertEquals(List.of("b copy.txt", "up/"), names(fs.ls(work)));
    }

    @Test
    void filesOnThisComputer() throws Exception {
        // A LOCAL backend needs no settings, so an empty map is enough.
        FileSystemProvider fs = new BackendConfig("LOCAL", Map.of()).createBackend(null).getFileSystem();
        useFiles(fs, Files.createTempDirectory("local"));
        ExecutionException missing = assertThrows(ExecutionException.class, () -> join(fs.ls(Path.of("/no/such/folder"))));
        // The provider's error text must keep "No such file", or the explorer stops recognising
        // missing folders.
        assertTrue(missing.getMessage().contains("No such file"), "the explorer skips missing folders by this text");
    }

    @Test
    void filesOnAnSshHost() throws Exception {
        Instance host = new Instance("SSH Host", "", "/");
        host.setBackendConfig(ssh());
        FileSystemProvider fs = host.getBackend().getFileSystem();
        assertEquals("SSH", fs.getMetadata("type"));
        assertEquals("test-host", fs.getMetadata("hostId"));
        // Both SSH tests rely on the sshd listening on 127.0.0.1.
        useFiles(fs, Files.createTempDirectory("ssh")); // the host is this machine, so the folder is reached both ways
    }

    @Test
    void anSshHostWhoseKeyIsNotTheKnownOneIsRefused() throws Exception {
        BackendConfig config = ssh();
        String home = System.getProperty("user.home");
        // A fresh fake home directory with its own .ssh folder keeps the real known_hosts
        // untouched.
        Path ssh = Files.createDirectories(Files.createTempDirectory("home").resolve(".ssh"));
        // known_hosts names another key for the host (the user's own)
        Files.writeString(ssh.resolve("known_hosts"), "[127.0.0.1]:" + config.get("port") + " " + Files.readString(Path.of(config.get("keyPath") + ".pub")));
        // The backend is expected to find known_hosts under user.home, so pointing the property at
        // the fake home makes the client see the wrong key. The finally block restores it for
        // later tests.
        System.setProperty("user.home", ssh.getParent().toString());
        try {
            Instance host = new Instance("SSH Host", "", "/");
            host.setBackendConfig(config);
            // The backend is created only after user.home changes, so its host-key check uses the
            // fake home and the connection fails.
            assertThrows(ExecutionException.class, () -> join(host.getBackend().getFileSystem().ls(Path.of("/"))));
        } finally {
            System.setProperty("user.home", home);
        }
    }

    @Test
    void filesOnABeldaVexServer() throws Exception {
        // Port 0 lets the stub take any free port; stub.url() reports the one chosen.
        StubServer stub = StubServer.start(0);
        try {
            StubFixture.login(StubFixture.newApp(stub));
            // The first server the logged-in user can see supplies the identifier the backend is
            // built with.
            String id = join(BeldaVex.getInstance().getApi().getServers()).getFirst().identifier;
            FileSystemProvider fs = new BackendConfig("BELDAVEX", Map.of("identifier", id)).createBackend(null).getFileSystem();
            assertEquals(id, fs.getMetadata("serverId"));
            // "/" here is the server's own root, not this computer's.
            useFiles(fs, Path.of("/"));
            // server.properties and its motd line come from the stub's server, so reading the
            // relative path proves it resolves from the server root.
            assertTrue(join(fs.read(Path.of("server.properties"))).contains("motd=Survival"), "relative paths start at the server's root");
        } finally {
            stub.stop();
        }
    }

    @Test
    void startScriptOnAnSshHost() throws Exception {
        Path folder = Files.createTempDirectory("ssh-instance");
        // The folder is local, but the script is written over SSH; since the host is this machine,
        // the file can be read back directly.
        Instance instance = new Instance("Remote", "1.20.4", folder.toString());
        instance.setServer(true);
        // The memory setting "1G" should come out as the -Xmx1G flag the assertion below looks
        // for.
        instance.getSettings().setProperty("memory", "1G");
        instance.setBackendConfig(ssh());
        join(InstanceRepairer.createStartScript(instance));
        Path script = folder.resolve("start.sh");
        assertTrue(Files.readString(script).startsWith("#!/bin/bash\ncd \"$(dirname \"$0\")\"\njava -Xmx1G "), Files.readString(script));
        assertTrue(Files.readString(script).endsWith(" -jar server.jar nogui"));
        // The execute bit can only be there if the script was made executable on the host.
        assertTrue(Files.getPosixFilePermissions(script).contains(PosixFilePermission.OWNER_EXECUTE), "chmod +x ran on the host");
    }
}
