/*
 * Checks three rules the resource features rest on. An update is a newer release that fits the
 * instance's game version, as answered by the configured Modrinth API, and entries whose file is
 * missing are dropped from the list. A new server gets the highest release from a list, plus a
 * Java container image for that version. A browser download is found as a new file in the home
 * Downloads folder. Only the first test starts a StubServer and builds its app folder with
 * StubFixture.
 */
package beldavex.rebase.resource;

import beldavex.rebase.Rebase;
import beldavex.rebase.beldavex.StubFixture;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.instance.InstanceManager;
import beldavex.rebase.util.BeldaVexJavaRuntimeResolver;
import beldavex.rebase.util.BrowserDownloadHelper;
import org.junit.jupiter.api.Test;
import stubs.server.StubServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import static beldavex.rebase.beldavex.StubFixture.join;
import static org.junit.jupiter.api.Assertions.*;

/** The rules the resource features rest on. */
class ResourceRulesTest {
    @Test
    void anUpdateIsANewerReleaseThatFitsAndMissingFilesAreNotListed() throws Exception {
        StubServer stub = StubServer.start(0);
        try {
            Path dir = StubFixture.newApp(stub);
            // Points the Modrinth API setting at the StubServer, so the version lookups made by
            // getResources reach it.
            Rebase.get().getConfigManager().setString("modrinthApiUrl", stub.url() + "/modrinth/v2");
            // Both instances are written before Rebase starts, so both are loaded. Each has fc.jar
            // on disk and a resources.json that lists it along with gone.jar, which is never
            // created. The "new" instance (1.21.1) records fc120b; the "old" instance (1.20.1)
            // records fc110.
            Map.of("new", "1.21.1", "old", "1.20.1").forEach((name, game) -> {
                try {
                    Path folder = Files.createDirectories(dir.resolve("instances/" + name + "/mods"));
                    Files.writeString(folder.resolveSibling(Instance.FILE_NAME), "{\"name\": \"" + name + "\", \"versionId\": \"" + game + "\", \"modLoader\": \"FABRIC\"}");
                    Files.createFile(folder.resolve("fc.jar"));
                    Files.writeString(Files.createDirectories(folder.resolveSibling(".rebase")).resolve("resources.json"), "[" + entry(name.equals("new") ? "fc120b" : "fc110", "fc.jar")
                            + ", " + entry("cl110", "gone.jar") + "]");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            new Rebase(dir);
            List<Instance> instances = InstanceManager.getInstance().getLocalInstances(); // new, old
            List<InstanceResource> onNew = join(Rebase.get().getResourceManager().getResources(instances.get(0)));
            // Only the fc.jar entry comes back, because its file exists and gone.jar does not.
            assertEquals(List.of("fc120b"), onNew.stream().map(InstanceResource::getVersionId).toList(), "gone.jar is not there");
            assertEquals("fc121", onNew.getFirst().availableUpdate.id, "the release after the beta");
            assertNull(join(Rebase.get().getResourceManager().getResources(instances.get(1))).getFirst().availableUpdate, "1.1.0 is the newest for 1.20.1");
        } finally {
            stub.stop();
        }
    }

    /**
     * Builds one resources.json entry. A version starting with "fc" belongs to project mr-faster
     * and any other version to mr-corelib; the file path lies under mods/.
     */
    private static String entry(String version, String file) {
        return "{\"projectId\": \"" + (version.startsWith("fc") ? "mr-faster" : "mr-corelib") + "\", \"versionId\": \"" + version
                + "\", \"provider\": \"Modrinth\", \"type\": \"MOD\", \"file\": \"mods/" + file + "\"}";
    }

    @Test
    void aNewBeldaVexServerGetsTheNewestReleaseAndAJavaImageForIt() throws Exception {
        new Rebase(Files.createTempDirectory("rebase-test"));
        // From 1.19.4, 1.20.4, 1.20.1 and the snapshot 24w14a, the snapshot is passed over and
        // 1.20.4, the highest release, is chosen.
        assertEquals("1.20.4", BeldaVexJavaRuntimeResolver.resolveMinecraftVersion(List.of("1.19.4", "1.20.4", "1.20.1", "24w14a")));
        // The image tag ends in the Java major for that version: 17 for 1.20.4, 21 for 1.21.1, 8
        // for 1.16.5.
        assertEquals("ghcr.io/pterodactyl/yolks:java_17", BeldaVexJavaRuntimeResolver.resolveJavaDockerImage("1.20.4"));
        assertEquals("ghcr.io/pterodactyl/yolks:java_21", BeldaVexJavaRuntimeResolver.resolveJavaDockerImage("1.21.1"));
        assertEquals("ghcr.io/pterodactyl/yolks:java_8", BeldaVexJavaRuntimeResolver.resolveJavaDockerImage("1.16.5"));
    }

    @Test
    void aBrowserDownloadIsTheNewFileInDownloadsEvenWhenTheBrowserRenamedIt() throws Exception {
        // user.home is saved because the Downloads folder is looked up under it. The finally block
        // restores it so later tests see the real home.
        String home = System.getProperty("user.home");
        Path temp = Files.createTempDirectory("home"), downloads = Files.createDirectories(temp.resolve("Downloads"));
        Path old = Files.writeString(downloads.resolve("pack.jar"), "from last week");
        // Backdates the existing pack.jar by one hour (3,600,000 ms), so it is older than the
        // start of the wait.
        Files.setLastModifiedTime(old, FileTime.fromMillis(System.currentTimeMillis() - 3_600_000));
        System.setProperty("user.home", temp.toString());
        try {
            CompletableFuture<Path> download = BrowserDownloadHelper.openAndAwaitDownload("http://127.0.0.1:9/pack", "pack.jar", temp.resolve("pack.jar"), s -> {});
            // After 1.2 s with only the old file present, the future must still be pending.
            Thread.sleep(1200);
            assertFalse(download.isDone(), "last week's file is not the one");
            // The new file gets a different name, the kind a browser gives when pack.jar already
            // exists; it must still be picked up.
            Files.writeString(downloads.resolve("pack (1).jar"), "new");
            // The resolved path holds the new file's content.
            assertEquals("new", Files.readString(join(download)));
            // The older file is left where it was.
            assertTrue(Files.exists(old));
        } finally {
            System.setProperty("user.home", home);
        }
    }
}
