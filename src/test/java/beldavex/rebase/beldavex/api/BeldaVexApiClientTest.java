/*
 * Exercises the API client one area per test against a single stub server shared by the whole
 * class. api is the admin's logged-in client from BeldaVex. alex is a second client that uses a
 * token the stub issues for user alex, so tests can check what another user sees. server is the
 * first server the admin lists. The stub keeps its state between tests, so changes such as a
 * rename, a reinstall or deleted allocations stay in place for the tests that follow.
 */
package beldavex.rebase.beldavex.api;

import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rebase.beldavex.BeldaVexAccount;
import beldavex.rebase.beldavex.api.models.FeedbackModels;
import beldavex.rebase.beldavex.api.models.ServerModels;
import beldavex.rebase.util.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.server.StubServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static beldavex.rebase.beldavex.StubFixture.*;
import static org.junit.jupiter.api.Assertions.*;

/** The API client against the stub server, logged in as the admin "SampleDev". */
class BeldaVexApiClientTest {
    static StubServer stub;
    static BeldaVexApiClient api;
    /**
     * Built without the login flow; start gives it the stub's base URL and token.
     */
    static BeldaVexApiClient alex = new BeldaVexApiClient();
    static String server;

    @BeforeAll
    static void start() throws Exception {
        stub = StubServer.start(0);
        login(newApp(stub));
        api = BeldaVex.getInstance().getApi();
        alex.setBaseUrl(stub.url() + "/api");
        alex.setToken(stub.beldavex().tokenFor("alex"));
        // Most server tests act on this first listed server.
        server = join(api.getServers()).getFirst().identifier;
    }

    @AfterAll
    static void stop() { stub.stop(); }

    @Test
    void accountAndProfile() throws Exception {
        assertEquals("Sample Dev", join(api.getAccount()).displayName);
        assertFalse(join(api.isUsernameAvailable("alex")));
        assertTrue(join(api.isUsernameAvailable("devon")));
        BeldaVexAccount updated = join(api.updateAccount("devon", "Devon"));
        assertEquals("devon", updated.username);
        // After the rename, "devon" must also look taken to another user.
        assertFalse(join(alex.isUsernameAvailable("devon")));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 8 × 6 PNG; its width, read back through avatarUrl, shows the upload stored the
        // image.
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_ARGB), "png", png);
        BeldaVexAccount withAvatar = join(api.uploadAvatar(png.toByteArray(), "image/png", "me.png"));
        assertEquals(8, join(BeldaVex.loadAvatar(withAvatar.id, withAvatar.avatarUrl)).getWidth());
        assertNull(join(api.deleteAvatar()).avatarUrl);
        assertTrue(join(api.getLogoutUrl()).startsWith(stub.url()));
    }

    @Test
    void userData() throws Exception {
        join(api.setUserData("editor.font", "14"));
        assertEquals("14", join(api.getUserData("editor.font")));
        assertEquals("14", join(api.getAllUserData()).get("editor.font"));
    }

    @Test
    void sftpToken() throws Exception {
        // A real server gives a token with the sftp_ prefix; an unknown identifier gives null
        // instead of an error.
        assertTrue(join(api.getSftpToken(server)).startsWith("sftp_"));
        assertNull(join(api.getSftpToken("nosuchsrv")));
    }

    @Test
    void feedbackBoard() throws Exception {
        join(api.createChannel("Launcher", "launcher", "About the launcher"));
        FeedbackModels.Channel channel = join(api.getChannels()).stream().filter(c -> c.name.equals("Launcher")).findFirst().orElseThrow();
        join(api.createCategory(channel.id, "Ideas", "Impact", List.of(), List.of("new", "done")));
        // getFirst assumes the new channel holds only the category just made.
        FeedbackModels.Category ideas = join(api.getCategories(channel.id)).getFirst();
        join(api.createPost(ideas.id, "Dark mode", "Please", null));
        FeedbackModels.Post post = join(api.getPosts(ideas.id)).getFirst();
        // The new post is expected to start at "new", the first of the statuses given to the
        // category.
        assertEquals("new", post.status);
        join(api.createComment(post.id, "Agreed"));
        FeedbackModels.Comment comment = join(api.getComments(post.id)).getFirst();
        assertEquals("Agreed", comment.content);
        join(api.updatePostStatus(post.id, "done"));
        assertEquals("done", join(api.getPosts(ideas.id)).getFirst().status);
        join(api.deleteComment(comment.id));
        assertTrue(join(api.getComments(post.id)).isEmpty());
        join(alex.createPost(ideas.id, "Before ban", "x", null));
        // getFirst is taken to be alex's post, the one created last.
        FeedbackModels.Post alexPost = join(api.getPosts(ideas.id)).getFirst();
        join(api.banUser(alexPost.user.id, "Spam"));
        // Posting after the ban still completes, but the final listing shows the post never
        // appears.
        join(alex.createPost(ideas.id, "After ban", "x", null));
        join(api.deletePost(post.id));
        // After the admin's own post is deleted, only alex's post from before the ban is left.
        assertEquals(List.of("Before ban"), join(api.getPosts(ideas.id)).stream().map(p -> p.title).toList());
    }

    @Test
    void notifications() throws Exception {
        // Relies on the stub's data: the last post in the first category of the first channel is
        // expected to belong to alex, who should get the notification.
        FeedbackModels.Category bugs = join(api.getCategories(join(api.getChannels()).getFirst().id)).getFirst();
        FeedbackModels.Post byAlex = join(api.getPosts(bugs.id)).getLast();
        join(api.createComment(byAlex.id, "Fixed in 1.2"));
        // The notification for the comment just made is expected first, and unread.
        FeedbackModels.Notification n = join(alex.getNotifications()).getFirst();
        assertTrue(n.content.contains("Fixed in 1.2") && !n.read);
        join(alex.markNotificationRead(n.id));
        assertTrue(join(alex.getNotifications()).getFirst().read);
    }

    @Test
    void servers() throws Exception {
        join(api.setServerPower(server, "start"));
        assertEquals("running", join(api.getServerStatus(server)).status);
        assertTrue(join(api.getServerResources(server)).memoryBytes > 0);
        join(api.sendServerCommand(server, "say hello"));
        // The stub logs each console command to latest.log with a "> " prefix.
        assertTrue(join(api.getFileContent(server, "logs/latest.log")).contains("> say hello"));
        assertTrue(join(api.getServerWebsocket(server)).socket.startsWith("ws://127.0.0.1:"));
        join(api.setServerPower(server, "stop"));
        assertEquals("offline", join(api.getServerStatus(server)).status);
    }

    @Test
    @SuppressWarnings("unchecked")
    void startupSettings() throws Exception {
        join(api.updateServerStartupVariable(server, "VERSION", "1.20.4"));
        // The same image string that BeldaVexJavaRuntimeResolver builds for Java 17.
        join(api.updateServerDockerImage(server, "ghcr.io/pterodactyl/yolks:java_17"));
        Map<String, Object> config = join(api.getServerStartupConfig(server));
        assertEquals("1.20.4", ((Map<String, Object>) config.get("variables")).get("VERSION"));
        assertEquals("ghcr.io/pterodactyl/yolks:java_17", config.get("dockerImage"));
        join(api.renameServer(server, "Creative"));
        assertEquals("Creative", join(api.getServers()).getFirst().name);
        // Reinstalling marks the server as installing; awaitInstalled lets it finish before other
        // tests use it.
        join(api.reinstallServer(server));
        assertTrue(join(api.getServerStatus(server)).isInstalling);
        awaitInstalled();
    }

    static void awaitInstalled() throws Exception {
        // Waits up to 100 × 20 ms = 2 s, then returns without failing even if the server is still
        // installing.
        for (int i = 0; i < 100 && join(api.getServerStatus(server)).isInstalling; i++) Thread.sleep(20);
    }

    @Test
    void files() throws Exception {
        join(api.writeFile(server, "/ft/a.txt", "hello"));
        ServerModels.PteroFileRenameItem rename = new ServerModels.PteroFileRenameItem();
        rename.from = "a.txt";
        rename.to = "b.txt";
        join(api.renameFiles(server, "/ft", List.of(rename)));
        // Copying b.txt in place creates "b copy.txt", the file chmod changes next.
        join(api.copyFile(server, "/ft/b.txt"));
        join(api.createFolder(server, "/ft", "sub"));
        ServerModels.PteroFileChmodItem chmod = new ServerModels.PteroFileChmodItem();
        chmod.file = "b copy.txt";
        chmod.mode = "600";
        join(api.chmodFiles(server, "/ft", List.of(chmod)));
        // Compressing b.txt makes archive-1.zip in /ft; after b.txt is deleted, unpacking the
        // archive with a path relative to /ft/sub puts b.txt back, now inside sub.
        join(api.compressFiles(server, "/ft", List.of("b.txt")));
        join(api.deleteFiles(server, "/ft", List.of("b.txt")));
        join(api.decompressFile(server, "/ft/sub", "../archive-1.zip"));
        join(api.pullFile(server, stub.beldavex().host("pulled".getBytes()), "/ft", "p.txt"));
        // Only files with mode "600" get a ":600" mark, so this also checks that chmod reached
        // just the copy.
        assertEquals(List.of("archive-1.zip", "b copy.txt:600", "p.txt", "sub"), join(api.listFiles(server, "/ft")).stream()
                .map(f -> f.name + (f.mode.equals("600") ? ":600" : "")).toList());
        assertEquals("hello", join(api.getFileContent(server, "/ft/sub/b.txt")));
        assertEquals("pulled", get(join(api.getFileDownloadUrl(server, "/ft/p.txt"))));
    }

    @Test
    void backups() throws Exception {
        // A new backup starts without completedAt. The loop checks again up to 100 times, sleeping
        // 50 ms after each check, until the stub finishes it.
        ServerModels.Backup backup = join(api.createBackup(server, "nightly", List.of("logs"), false));
        assertNull(backup.completedAt);
        for (int i = 0; i < 100 && backup.completedAt == null; i++, Thread.sleep(50)) {
            backup = join(api.getBackups(server)).stream().filter(b -> b.name.equals("nightly")).findFirst().orElseThrow();
        }
        assertTrue(backup.isSuccessful && backup.bytes > 0);
        assertTrue(join(api.toggleBackupLock(server, backup.uuid)).isLocked);
        join(api.deleteBackup(server, backup.uuid));
        // Deleting a locked backup leaves it in place, as the count of one shows.
        assertEquals(1, join(api.getBackups(server)).size());
        join(api.writeFile(server, "/late.txt", "after the backup"));
        join(api.restoreBackup(server, backup.uuid, true));
        // The restore removed late.txt, written after the backup, and reading a missing file
        // returns null.
        assertNull(join(api.getFileContent(server, "/late.txt")));
        assertTrue(get(join(api.getBackupDownloadUrl(server, backup.uuid))).contains("server.properties"));
        join(api.toggleBackupLock(server, backup.uuid));
        // Once unlocked, the same delete succeeds and the list is empty.
        join(api.deleteBackup(server, backup.uuid));
        assertTrue(join(api.getBackups(server)).isEmpty());
    }

    @Test
    void subusersAndUserSearch() throws Exception {
        // A partial name, "ale", is enough to find alex.
        ServerModels.BeldaVexUserInfo found = join(api.searchUsers("ale")).getFirst();
        assertEquals("alex", found.username);
        ServerModels.Subuser sub = join(api.createSubuser(server, found.email, List.of("control.console")));
        // Adding alex as a subuser makes the server appear in alex's own list; deleting him
        // removes it again.
        assertEquals(1, join(alex.getServers()).size());
        // The update replaces the permission list rather than adding to it.
        assertEquals(List.of("file.read"), join(api.updateSubuser(server, sub.uuid, List.of("file.read"))).permissions);
        assertTrue(join(api.getSystemPermissions()).permissions.get("file").containsKey("read"));
        join(api.deleteSubuser(server, sub.uuid));
        assertTrue(join(api.getSubusers(server)).isEmpty());
        assertTrue(join(alex.getServers()).isEmpty());
    }

    @Test
    void allocations() throws Exception {
        ServerModels.Allocation primary = join(api.getAllocations(server)).getFirst();
        ServerModels.Allocation added = join(api.createAllocation(server));
        assertNotEquals(primary.port, added.port);
        // The added allocation becomes the default.
        assertTrue(join(api.updateAllocation(server, added.id, "game", true)).isDefault);
        join(api.deleteAllocation(server, added.id));
        join(api.deleteAllocation(server, primary.id));
        // Traced: deleting the new default leaves it in place, while deleting the former primary
        // succeeds, so only the added one remains.
        assertEquals(List.of(added.id), join(api.getAllocations(server)).stream().map(a -> a.id).toList());
    }

    @Test
    void reSync() throws Exception {
        assertFalse(join(api.getReSyncConfig(server)).enabled);
        assertNull(join(api.getReSyncApiKey(server)));
        assertTrue(join(api.provisionReSync(server)).success);
        assertTrue(join(api.getReSyncConfig(server)).enabled);
        // Provisioning turns ReSync on and creates an API key with the rsk_ prefix where before
        // there was none.
        assertTrue(join(api.getReSyncApiKey(server)).startsWith("rsk_"));
    }

    @Test
    void reProxy() throws Exception {
        ServerModels.ReProxyDomain domain = join(api.createReProxyDomain("myserver"));
        assertEquals("myserver", join(api.listReProxyDomains()).getFirst().subdomain);
        ServerModels.ReProxyStartTunnelResponse started = join(api.startReProxyTunnel(domain.id, 25565, "tcp"));
        // One started tunnel gives one active tunnel in the summary.
        assertEquals(1, join(api.getReProxySummary()).activeTunnels);
        assertEquals(started.publicAddress, join(api.listReProxyTunnels()).getFirst().publicAddress);
        join(api.stopReProxyTunnel(started.tunnelId));
        // A stopped tunnel can still be looked up, with the status "stopped".
        assertEquals("stopped", join(api.getReProxyTunnel(started.tunnelId)).status);
        join(api.deleteReProxyDomain(domain.id));
        assertTrue(join(api.listReProxyDomains()).isEmpty());
        // A subdomain with a space is rejected.
        assertThrows(Exception.class, () -> join(api.createReProxyDomain("no spaces")));
    }

    @Test
    void modpackPreflightAndInstall() throws Exception {
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        // A manifest-style pack that lists two project/file pairs, plus one file under overrides/.
        try (ZipOutputStream zip = new ZipOutputStream(pack)) {
            zip.putNextEntry(new ZipEntry("manifest.json"));
            zip.write("{\"files\":[{\"projectID\":11,\"fileID\":22},{\"projectID\":33,\"fileID\":44}]}".getBytes());
            zip.putNextEntry(new ZipEntry("overrides/config/pack.txt"));
            zip.write("from the pack".getBytes());
        }
        String url = stub.beldavex().host(pack.toByteArray());
        // Only the pair 33/44 is registered as a manual download, so it should be the first, and
        // only, entry in manualFiles.
        stub.beldavex().addManualFile("33", "44", "lib.jar", "jar bytes".getBytes());
        ServerModels.ModpackManualFile manual = join(api.preflightModpackInstall("curseforge", "7", "8", "9", url, "1.21.1", "FORGE")).manualFiles.getFirst();
        Path jar = Files.createTempFile("manual", ".jar");
        // The body comes back as text and is re-encoded as UTF-8; that keeps the ASCII bytes "jar
        // bytes" unchanged, so the SHA-1 matches.
        Files.write(jar, get(manual.manualUrl).getBytes(StandardCharsets.UTF_8));
        assertEquals(manual.sha1, FileUtils.calculateSHA1(jar));
        join(api.installModpack(server, "curseforge", "7", "8", url, "1.21.1", "FORGE", null));
        // The file packed as overrides/config/pack.txt lands at config/pack.txt, so the overrides/
        // prefix is dropped on install.
        assertEquals("from the pack", join(api.getFileContent(server, "config/pack.txt")));
        awaitInstalled();
    }

    @Test
    void plansAndCheckout() throws Exception {
        assertTrue(join(api.getPlans()).stream().anyMatch(p -> p.name.equals("starter") && p.priceCents > 0));
        ServerModels.CheckoutResponse checkout = join(api.createCheckoutSessionDetails("Shop", "starter", null, Map.of("VERSION", "1.21.1"),
                Map.of(), Map.of("id", "pm1", "status", "waitingForServer"), null, null));
        // The checkout page reports "unpaid" until the stub is told the payment went through.
        assertTrue(get(checkout.url).contains("unpaid"));
        assertEquals("unpaid", join(api.getPendingModpackInstalls()).getFirst().get("paymentStatus"));
        assertTrue(join(api.getServers()).stream().noneMatch(s -> s.name.equals("Shop")));
        stub.beldavex().markPaid(checkout.intentId);
        // The "Shop" server exists only after markPaid.
        assertTrue(join(api.getServers()).stream().anyMatch(s -> s.name.equals("Shop")));
        // Checkout fails for the plan "gold", which getPlans does not offer.
        assertThrows(Exception.class, () -> join(api.createCheckoutSessionDetails("Shop", "gold", null, Map.of(), null, null, null)));
    }
}
