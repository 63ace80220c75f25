/*
 * Checks the Version settings of instances against a StubServer that serves the game version
 * manifest, loader lists, MCJars and the BeldaVex API. app writes one instance.json into a new
 * Rebase folder and points the config's service URLs at the stub, so the lists come from fixed
 * stub data. pick opens an ItemSelectorWidget, reads its private items and scroll fields, and
 * clicks an entry by pixel position. The tests then check the instance's version and loader
 * fields, what is saved when Escape leaves the settings, and, for a BeldaVex server, the startup
 * variables sent through the API.
 */
package beldavex.rebase.settings.controllers;

import beldavex.rebase.Rebase;
import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rebase.beldavex.StubFixture;
import beldavex.rebase.beldavex.api.BeldaVexApiClient;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.instance.InstanceManager;
import beldavex.rebase.instance.loaders.ModLoader;
import beldavex.rebase.ui.screens.HomeScreen;
import beldavex.rescreen.ui.core.Widget;
import beldavex.rescreen.ui.settings.SettingsScreen;
import beldavex.rescreen.ui.widgets.DropDownWidget;
import beldavex.rescreen.ui.widgets.ItemSelectorWidget;
import beldavex.rescreen.ui.widgets.TabSwitchWidget;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.server.StubServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

import static beldavex.rebase.UiDriver.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.glfw.GLFW.*;

class VersionSettingsControllerTest {
    /**
     * One stub on a free port (0) is shared by every test in the class; it is started once before
     * them all and stopped once after.
     */
    static StubServer stub;

    @BeforeAll
    static void start() throws Exception { stub = StubServer.start(0); }

    @AfterAll
    static void stop() { stub.stop(); }

    /** A Rebase folder pointed at the stub's game services, started with one instance folder; returns that instance. */
    static Instance app(String json) throws Exception {
        Path dir = StubFixture.newApp(stub);
        // The four service URLs are stub.url() plus a fixed path, set before Rebase is built on
        // dir, so the start that loads the instance already uses the stub.
        Map.of("mojangManifestUrl", "/mojang/mc/game/version_manifest_v2.json", "fabricMetaUrl", "/loaders/fabric", "mcJarsUrl", "/mcjars",
                "neoForgeVersionsUrl", "/loaders/neoforge/api/maven/versions/releases/net/neoforged/neoforge")
                .forEach((key, path) -> Rebase.get().getConfigManager().setString(key, stub.url() + path));
        // createDirectories returns the folder it made, so instance.json lands in instances/it; as
        // this is the only instance, getFirst returns it.
        Files.writeString(Files.createDirectories(dir.resolve("instances/it")).resolve(Instance.FILE_NAME), json);
        new Rebase(dir);
        return InstanceManager.getInstance().getLocalInstances().getFirst();
    }

    static int row(String entry) {
        // Reads the open selector's private item list and returns the index of the entry's label,
        // or -1 while the list is not loaded yet. Any ItemSelectorWidget matches, so this assumes
        // only one list is open.
        return ((List<?>) field(find(ItemSelectorWidget.class, s -> true), "items")).stream().map(item -> field(item, "label")).toList().indexOf(entry);
    }

    /**
     * Clicks the button (again, while it is not there yet) until its list is open and holds the entry (a second refresh
     * of the lists may still be on its way), then scrolls the entry to the top and clicks it.
     */
    static void pick(String button, String entry) throws Exception {
        // The button is clicked only while no list is open, so a retry never closes a list that is
        // already open.
        until(() -> {
            if (findAll(ItemSelectorWidget.class, s -> true).isEmpty()) click(labelled(button));
            return row(entry) >= 0;
        });
        ItemSelectorWidget list = find(ItemSelectorWidget.class, s -> true);
        int row = row(entry);
        // Rows are 14 pixels high, and the scroll step brings the entry to the top. For example,
        // with scroll 0 and row 5 the amount is (0 - 70) / 14 = -5.0.
        screen().mouseScrolled(list.getX() + 2, list.getY() + 2, ((int) field(list, "scroll") - row * 14) / 14.0);
        // scroll is read again after scrolling. If it settled at 70 for row 5, the click lands at
        // top + 9 + 70 - 70 = top + 9, the middle of the first visible row.
        screen().mouseClicked(list.getX() + 5, list.getY() + 9 + row * 14 - (int) field(list, "scroll"), 0);
        frame();
    }

    @Test
    void clientVersionAndLoaderChosenInItsSettingsAreSavedOnLeaving() throws Exception {
        Instance client = app("{\"name\": \"Client\", \"versionId\": \"1.21.4\"}");
        show(new HomeScreen());
        click(labelled("Client", "Settings"));
        // The filter's tabs are taken as four equal parts of its width, and a fraction such as
        // 2.5/4 clicks the middle of the third part. Each switch selects a version from the new
        // category, and the expected ids come from the stub's manifest.
        Widget filter = find(TabSwitchWidget.class, t -> true);
        clickAt(filter, 2.5 / 4); // "Beta"
        assertEquals("b1.8.1", client.getVersionId());
        clickAt(filter, 3.5 / 4); // "Alpha", nearest to the beta
        assertEquals("a1.2.6", client.getVersionId());
        clickAt(filter, 0.5 / 4); // "Release"
        assertEquals("1.8.9", client.getVersionId());
        // The list is opened through the button labelled with the current version, here 1.8.9.
        pick("1.8.9", "1.21.1");
        assertEquals("1.21.1", client.getVersionId());

        // The loader dropdown is the one whose selected item is the VANILLA constant itself
        // (compared with ==).
        Widget loaders = find(DropDownWidget.class, d -> d.getSelectedItem() == ModLoader.VANILLA);
        assertEquals(List.of("Vanilla", "Fabric", "NeoForge", "Forge"), entries(loaders)); // client loaders only
        choose(loaders, "Fabric");
        // Choosing Fabric fills in a loader version without a further click, so the test polls
        // until the newest one is set.
        until(() -> "0.16.9".equals(client.getModLoaderVersion())); // the newest
        Widget loaderVersions = find(DropDownWidget.class, d -> d != loaders);
        assertEquals(List.of("0.16.9", "0.16.7", "0.15.11", "0.14.25"), entries(loaderVersions));
        choose(loaderVersions, "0.15.11");
        assertEquals("0.15.11", client.getModLoaderVersion());
        choose(loaders, "NeoForge");
        // Switching to NeoForge refills the same version dropdown in place; the test waits until
        // it holds the two builds the stub has for 1.21.1.
        until(() -> entries(loaderVersions).equals(List.of("21.1.90", "21.1.77"))); // NeoForge's builds for 1.21.1
        choose(loaderVersions, "21.1.77");

        key(GLFW_KEY_ESCAPE, 0); // leaving the settings saves the instance
        assertInstanceOf(HomeScreen.class, screen());
        // The instance path is the folder's instances/it, so two getParent calls give the app
        // folder, and a fresh Rebase reads back the saved file.
        new Rebase(Path.of(client.getPath()).getParent().getParent()); // the next start reads instance.json
        Instance saved = InstanceManager.getInstance().getLocalInstances().getFirst();
        assertEquals("1.21.1 NEOFORGE 21.1.77", saved.getVersionId() + " " + saved.getModLoader().name() + " " + saved.getModLoaderVersion());
    }

    @Test
    void aLateVersionListOfTheSoftwareChosenBeforeIsDropped() throws Exception {
        Instance server = app("{\"name\": \"Server\", \"versionId\": \"1.20.4\", \"server\": true, \"serverSoftwareType\": \"PAPER\"}");
        AtomicBoolean purpurAnswered = new AtomicBoolean();
        // A relay on a free port passes each MCJars request on to the stub and holds Purpur's
        // requests for 2 seconds. The cached thread pool lets other requests go through while one
        // is parked.
        HttpServer relay = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0); // MCJars, with Purpur's lists 2 s late
        relay.setExecutor(Executors.newCachedThreadPool());
        relay.createContext("/", ex -> {
            boolean purpur = ex.getRequestURI().getPath().contains("/PURPUR");
            if (purpur) LockSupport.parkNanos(2_000_000_000L);
            // getRequestURI keeps both path and query, so the forwarded request asks the stub for
            // the same list.
            try (InputStream in = URI.create(stub.url() + "/mcjars" + ex.getRequestURI()).toURL().openStream()) {
                byte[] body = in.readAllBytes();
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
            }
            ex.close();
            // The flag is set only after Purpur's delayed reply has been sent, so the test knows
            // that the late list has reached the program.
            if (purpur) purpurAnswered.set(true);
        });
        relay.start();
        try {
            // Only mcJarsUrl is pointed at the relay; the other service URLs still go to the stub
            // directly.
            Rebase.get().getConfigManager().setString("mcJarsUrl", "http://127.0.0.1:" + relay.getAddress().getPort());
            show(new HomeScreen());
            click(labelled("Server", "Settings"));
            // Purpur is chosen and then left for Velocity before Purpur's delayed lists can
            // arrive.
            pick("Paper", "Purpur");
            pick("Purpur", "Velocity");
            until(() -> "3.4.0-SNAPSHOT".equals(server.getVersionId()));
            until(purpurAnswered::get);
            // About a second of frames after Purpur's late reply gives it the chance to be
            // applied; the version must still be Velocity's.
            for (int i = 0; i < 50; i++, Thread.sleep(20)) frame();
            assertEquals("3.4.0-SNAPSHOT", server.getVersionId(), "Velocity's version, not one from Purpur's list");
        } finally {
            relay.stop(0);
        }
    }

    @Test
    void beldaVexServerVersionSoftwareAndBuildAreItsStartupVariables() throws Exception {
        // The app folder is found from the instance path in the same way as above, and the login
        // is made as the stub's sample user.
        StubFixture.login(Path.of(app("{\"name\": \"Client\"}").getPath()).getParent().getParent()); // as SampleDev
        BeldaVexApiClient api = BeldaVex.getInstance().getApi();
        String server = StubFixture.join(api.getServers()).getFirst().identifier;
        // The server's VERSION is set to 1.20.4 first, so the tab opens on that version and the
        // build list waited for next belongs to it.
        StubFixture.join(api.updateServerStartupVariable(server, "VERSION", "1.20.4"));
        show(new HomeScreen());
        openVersionTab();
        until(() -> !findAll(Widget.class, w -> "#89".equals(text(w))).isEmpty()); // the stub's version, Paper's newest 1.20.4 build
        // Build #85 is chosen, and then the software is switched to Velocity, whose build #34 the
        // stub offers.
        pick("#89", "#85");
        pick("Paper", "Velocity");
        until(() -> !findAll(Widget.class, w -> "#34".equals(text(w))).isEmpty());

        key(GLFW_KEY_ESCAPE, 0); // leaving the settings sends the changed variables
        Map<String, String> expected = Map.of("VERSION", "3.4.0-SNAPSHOT", "SOFTWARE", "VELOCITY", "BUILD", "34");
        // Leaving sends the variables without waiting for them, so the test polls the API until
        // all three hold the expected values.
        until(() -> expected.entrySet().stream().allMatch(e -> e.getValue().equals(variables(api, server).get(e.getKey()))));
        openVersionTab();
        // The Version tab opened again must show the Velocity build that was saved.
        until(() -> !findAll(Widget.class, w -> "#34".equals(text(w))).isEmpty() && !findAll(Widget.class, w -> "Velocity".equals(text(w))).isEmpty());
    }

    /** Home → "Survival (BeldaVex)" → Settings (opened once the startup variables are in) → Version. */
    static void openVersionTab() throws Exception {
        // The server's entry shows on Home only once the server list has loaded, so the test waits
        // for it before clicking.
        until(() -> !findAll(Widget.class, w -> "Survival (BeldaVex)".equals(text(w))).isEmpty());
        click(labelled("Survival (BeldaVex)", "Settings"));
        until(() -> screen() instanceof SettingsScreen);
        tab("Version");
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> variables(BeldaVexApiClient api, String server) {
        // join blocks until the API answers; the unchecked cast assumes "variables" maps each
        // variable name to its value.
        return (Map<String, Object>) api.getServerStartupConfig(server).join().get("variables");
    }
}
