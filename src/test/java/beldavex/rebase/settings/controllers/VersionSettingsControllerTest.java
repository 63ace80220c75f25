package beldavex.rebase.settings.controllers;

import beldavex.rebase.instance.Instance;
import beldavex.rebase.instance.loaders.ModLoader;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.settings.SettingsScreen;
import beldavex.rescreen.ui.widgets.DropDownWidget;
import beldavex.rescreen.ui.widgets.IconButton;
import beldavex.rescreen.ui.widgets.ItemSelectorWidget;
import beldavex.rescreen.ui.widgets.TabSwitchWidget;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.server.StubServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class VersionSettingsControllerTest {
    static StubServer stub;

    @BeforeAll
    static void start() throws Exception { stub = StubServer.start(0); }

    @AfterAll
    static void stop() { stub.stop(); }

    static void open(VersionSettingsController controller) {
        ScreenManager.getInstance().setScreen(new SettingsScreen(null).addTab("Version", controller::getSettings));
    }

    /** Clicks the button (again, while it is still loading) until its list opens, then the entry. */
    static void pick(String button, String entry) throws Exception {
        ItemSelectorWidget[] list = new ItemSelectorWidget[1];
        Ui.until(() -> {
            try {
                Ui.click(Ui.find(IconButton.class, b -> Ui.text(b).equals(button)), 0.5);
                list[0] = Ui.find(ItemSelectorWidget.class, s -> true);
                return true;
            } catch (AssertionError | InterruptedException notYet) {
                return false;
            }
        });
        Ui.choose(list[0], entry);
    }

    @Test
    void clientChoosesVersionByTypeThenFabricAndItsNewestLoader() throws Exception {
        Instance client = new Instance("Client", "1.21.4", Ui.app(stub).resolve("instances/client").toString());
        open(new VersionSettingsController(client));

        Ui.click(Ui.find(TabSwitchWidget.class, t -> true), 2.5 / 4); // "Beta"
        assertEquals("b1.8.1", client.getVersionId());
        Ui.click(Ui.find(TabSwitchWidget.class, t -> true), 0.5 / 4); // "Release", nearest to the beta
        assertEquals("1.8.9", client.getVersionId());
        pick("1.8.9", "1.21.1");
        assertEquals("1.21.1", client.getVersionId());

        DropDownWidget<?> loaders = Ui.find(DropDownWidget.class, d -> d.getSelectedItem() == ModLoader.VANILLA);
        assertEquals(List.of("Vanilla", "Fabric", "NeoForge", "Forge"), Ui.entries(loaders));
        Ui.choose(loaders, "Fabric");
        Ui.until(() -> "0.16.9".equals(client.getModLoaderVersion()));
        assertEquals(ModLoader.FABRIC, client.getModLoader());
        DropDownWidget<?> loaderVersions = Ui.find(DropDownWidget.class, d -> d != loaders);
        assertEquals(List.of("0.16.9", "0.16.7", "0.15.11", "0.14.25"), Ui.entries(loaderVersions));
        Ui.choose(loaderVersions, "0.15.11");
        assertEquals("0.15.11", client.getModLoaderVersion());
    }

    @Test
    void serverSoftwareVersionAndBuildKeepTheRemoteVariablesInStep() throws Exception {
        Instance server = new Instance("Server", "latest", Ui.app(stub).resolve("instances/server").toString());
        server.setServer(true);
        Map<String, String> variables = new HashMap<>(Map.of("VERSION", "1.20.4", "SOFTWARE", "paper", "BUILD", "latest"));
        VersionSettingsController controller = new VersionSettingsController(server);
        controller.bindToRemoteVariables(variables);
        open(controller);

        Ui.until(() -> variables.equals(Map.of("VERSION", "1.20.4", "SOFTWARE", "PAPER", "BUILD", "89"))); // Paper's newest 1.20.4 build
        pick("#89", "#85");
        assertEquals("85", server.getServerBuildNumber());
        assertEquals("85", variables.get("BUILD"));

        pick("Paper", "Velocity");
        Ui.until(() -> variables.equals(Map.of("VERSION", "3.4.0-SNAPSHOT", "SOFTWARE", "VELOCITY", "BUILD", "34")));
        assertEquals("VELOCITY", server.getServerSoftwareType());
        assertEquals("3.4.0-SNAPSHOT", server.getVersionId());
    }
}
