package beldavex.rebase.ui.screens.resources;

import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rebase.instance.InstanceManager;
import beldavex.rebase.ui.screens.HomeScreen;
import beldavex.rebase.util.FileUtils;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.widgets.PopupWidget;
import beldavex.rescreen.ui.widgets.TabSwitchWidget;
import beldavex.rescreen.ui.widgets.TextInputWidget;
import beldavex.rescreen.ui.widgets.ToggleWidget;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static beldavex.rebase.UiDriver.*;
import static beldavex.rebase.beldavex.StubFixture.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static org.lwjgl.glfw.GLFW.*;

class ModpackInstallTest extends ResourcesUiBase {
    /**
     * Read once at class load, before any test swaps user.home, so homeBack can always restore it
     * and the SSH test can use the real home.
     */
    private static final String HOME = System.getProperty("user.home");
    private Path downloads;

    /** The user's Downloads folder (where the browser saves) is a temporary one. */
    @BeforeEach
    void downloadsFolder() throws Exception {
        Path home = Files.createTempDirectory("home");
        downloads = Files.createDirectories(home.resolve("Downloads"));
        // Each test gets its own empty Downloads, where the by-hand download test saves its file
        // and then checks it has gone.
        System.setProperty("user.home", home.toString());
    }

    @AfterEach
    void homeBack() { System.setProperty("user.home", HOME); }

    /** Home, Resources, the target (and provider), then Install on the pack's first version. */
    private void install(String target, String provider, String pack) throws Exception {
        click("Resources");
        choose(dropDown("New Instance"), target);
        // The provider dropdown is found by its current entry and set to that same entry; with
        // null the default provider stays.
        if (provider != null) choose(dropDown(provider), provider);
        versionsOf(pack);
        // Versions are listed newest first, so the last row is the pack's oldest version.
        click(rowButton(versionRows().getLast(), "Install"));
    }

    private void beldaVexInstall(String provider, String pack) throws Exception {
        app();
        loginAs("SampleDev");
        install("BeldaVex Server", provider, pack);
        // The popup opens asynchronously, and every option the tests click afterwards needs it
        // visible.
        until(() -> !findAll(PopupWidget.class, p -> p.getTitle().equals("Install Modpack") && p.isVisible()).isEmpty());
    }

    /**
     * Read again on each call, so it reflects the account's server list at that moment.
     */
    private static String survival() throws Exception { return join(BeldaVex.getInstance().getApi().getServers()).getFirst().identifier; }

    @Test
    void installAsANewInstanceHere() throws Exception {
        app();
        install("New Instance", null, "Sky Voyage");
        until(() -> toast("Sky Voyage has been installed."));
        Path folder = dir.resolve("instances/Sky Voyage");
        assertTrue(Files.exists(folder.resolve("mods/faster-chunks-1.1.0.jar")) && Files.exists(folder.resolve("mods/core-lib-1.1.0.jar")));
        // The exact text of the pack's config file shows the pack's own files were copied, not
        // only its mods.
        assertEquals("pack=Sky Voyage\nversion=1.0.0\n", Files.readString(folder.resolve("config/sky-voyage.properties")));
        String json = Files.readString(folder.resolve("instance.json"));
        // The message prints the whole JSON, so a mismatch shows what was written.
        assertTrue(json.contains("\"versionId\": \"1.20.1\"") && json.contains("\"modLoader\": \"FABRIC\""), json);
        assertEquals("Sky Voyage", InstanceManager.getInstance().getLocalInstances().getFirst().getName());
        show(new HomeScreen());
        assertNotNull(labelled("Sky Voyage", "Resources"));
    }

    @Test
    void installOnAnSshHost() throws Exception {
        String port = System.getenv("REBASE_TEST_SSH_PORT");
        // Skipped, not failed, when no SSH server is configured.
        assumeTrue(port != null, "no test sshd (REBASE_TEST_SSH_PORT is not set; .ci/run starts one)");
        String user = System.getenv("REBASE_TEST_SSH_USER");
        // The host entry is written before app() so the SSH target is offered in the target
        // dropdown.
        Files.writeString(dir.resolve("remote-hosts.json"), "[{\"hostId\": \"h1\", \"ip\": \"127.0.0.1\", \"port\": " + port + ", \"user\": \"" + user
                + "\", \"authMode\": \"key\", \"keyPath\": \"" + System.getenv("REBASE_TEST_SSH_KEY") + "\"}]");
        Path remote = Path.of(HOME, "rebase-instances/Sky Voyage"); // the host is this machine; the SSH user's home is the tests' one
        // Cleared before and after, so files left by an earlier run cannot satisfy the checks.
        FileUtils.deleteDirectory(remote);
        try {
            app();
            install("SSH: " + user + "@127.0.0.1", null, "Sky Voyage");
            until(() -> toast("Sky Voyage has been installed."));
            assertTrue(Files.exists(remote.resolve("mods/faster-chunks-1.1.0.jar")) && Files.exists(remote.resolve("config/sky-voyage.properties")));
            assertTrue(Files.readString(remote.resolve("instance.json")).contains("\"server\": true"));
        } finally {
            FileUtils.deleteDirectory(remote);
            remote.getParent().toFile().delete(); // when empty
        }
    }

    @Test
    void installOnAnExistingBeldaVexServer() throws Exception {
        beldaVexInstall(null, "Sky Voyage");
        click("Continue"); // Install Existing: Survival, with a backup first
        until(() -> toast("Server Survival Is Being Reinstalled With The Modpack."));
        // The pack's config file on the server shows the pack reached it.
        assertEquals("pack=Sky Voyage\nversion=1.0.0\n", join(api().getFileContent(survival(), "/config/sky-voyage.properties")));
        // The backup named after the pack comes first in the list.
        assertEquals("Before Modpack Install - Sky Voyage", join(api().getBackups(survival())).getFirst().name);
    }

    @Test
    void buyANewBeldaVexServerWithTheModpack() throws Exception {
        beldaVexInstall(null, "Sky Voyage");
        // The predicate picks the tab switch while a popup is visible; 0.75 is the middle of the
        // second of two tabs, since (1 + 0.5) / 2 = 0.75.
        clickAt(find(TabSwitchWidget.class, t -> t.getWidth() > 0 && findAll(PopupWidget.class, p -> p.isVisible()).size() > 0), 0.75); // Create New
        click("Continue");
        until(() -> toast("Complete Checkout Then Rebase Will Install."));
        String checkout = browsed().getLast();
        // The checkout address is the last one handed to the browser.
        assertTrue(checkout.startsWith(stub.url() + "/api/billing/checkout/"), checkout);
        String page = get(checkout);
        assertTrue(page.contains("Sky Voyage Server") && page.contains("Status: <b>unpaid</b>"), page);
        // The install is kept on disk as pending until the new server exists.
        assertTrue(Files.readString(dir.resolve("data/beldavex-pending-modpack-installs.json")).contains("\"status\":\"waitingForServer\""));
    }

    @Test
    void aNewServerNamedLikeAnOwnedOneLeavesThatOneAlone() throws Exception {
        beldaVexInstall(null, "Sky Voyage");
        clickAt(find(TabSwitchWidget.class, t -> t.getWidth() > 0 && findAll(PopupWidget.class, p -> p.isVisible()).size() > 0), 0.75); // Create New
        click(find(TextInputWidget.class, w -> w.getText().equals("Sky Voyage Server")));
        // Ctrl is set both in the input state and on the key, so the field selects all; it is
        // cleared again so the letters typed next are not read as shortcuts.
        Screen.setInputState(0, 0, GLFW_MOD_CONTROL);
        key(GLFW_KEY_A, GLFW_MOD_CONTROL);
        Screen.setInputState(0, 0, 0);
        // Replaces the default name with the name of a server the account already owns.
        beldavex.rebase.UiDriver.type("Survival");
        click("Continue");
        until(() -> toast("Complete Checkout Then Rebase Will Install."));
        // the first look for the new server is after 5 s: the checkout is unpaid, so there is none yet
        assertThrows(AssertionError.class, () -> beldavex.rebase.UiDriver.until(() -> toast("Server Survival Is Being Reinstalled With The Modpack."), 8_000));
        // Reinstalling would write this file; its absence shows the owned server was not
        // reinstalled.
        assertNull(join(api().getFileContent(survival(), "/.beldavex/modpack.json")), "Survival was not reinstalled");
    }

    @Test
    void resumeAPendingInstall() throws Exception {
        // Written before app() so the app finds this pending install when it starts.
        Files.writeString(dir.resolve("data/beldavex-pending-modpack-installs.json"), """
                [{"id": "left-by-last-run", "status": "waitingForServer", "provider": "modrinth", "serverName": "Survival", "projectId": "mr-skyvoy", "versionId": "sv100"}]""");
        app();
        loginAs("SampleDev");
        click("Resources");
        choose(dropDown("New Instance"), "BeldaVex Server");
        until(() -> titles().contains("Sky Voyage"));
        click(card("Sky Voyage")); // opening the pack's page picks its pending install up again
        until(() -> toast("Server Survival Is Being Reinstalled With The Modpack."));
        // The pending entry moves from waitingForServer to installed.
        assertTrue(Files.readString(dir.resolve("data/beldavex-pending-modpack-installs.json")).contains("\"status\":\"installed\""));
    }

    private void pipeDreamsWithItsFileToFetchByHand() throws Exception {
        beldaVexInstall("CurseForge", "Pipe Dreams");
        click(find(ToggleWidget.class, t -> true)); // no backup
        click("Continue");
        // This popup appears only because the pack has a file that must be fetched by hand.
        until(() -> !findAll(PopupWidget.class, p -> p.getTitle().equals("Manual Downloads Required") && p.isVisible()).isEmpty());
    }

    @Test
    void aFileToFetchByHandGoesThroughTheBrowser() throws Exception {
        pipeDreamsWithItsFileToFetchByHand();
        click(hinted("Open"));
        String page = browsed().getLast();
        // Fetches the page the browser was sent to and saves its body in this test's Downloads
        // under the name the pack expects.
        Files.write(downloads.resolve("secret-caves-1.4.jar"), BROWSER.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(page)).build(),
                java.net.http.HttpResponse.BodyHandlers.ofByteArray()).body()); // the browser saves it
        until(() -> toast("Server Survival Is Being Reinstalled With The Modpack."));
        // current names the resolution folder in use; its resolutions.json must list the file
        // supplied by hand.
        String resolution = join(api().getFileContent(survival(), "/.beldavex/modpack-resolutions/current"));
        assertTrue(join(api().getFileContent(survival(), "/.beldavex/modpack-resolutions/" + resolution + "/resolutions.json")).contains("secret-caves-1.4.jar"));
        assertFalse(Files.exists(downloads.resolve("secret-caves-1.4.jar")), "taken from Downloads");
    }

    @Test
    void cancellingTheManualDownloadsStopsTheInstall() throws Exception {
        pipeDreamsWithItsFileToFetchByHand();
        click(hinted("Cancel"));
        until(() -> toastWith("Failed To Resolve Downloads"));
        // No isVisible filter: cancelling must remove the popup, not just hide it.
        assertTrue(findAll(PopupWidget.class, p -> p.getTitle().equals("Manual Downloads Required")).isEmpty());
        assertNull(join(api().getFileContent(survival(), "/.beldavex/modpack.json")), "the server was not reinstalled");
    }
}
