package beldavex.rebase.ui.screens.resources;

import beldavex.rebase.Rebase;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.ui.screens.BeldaVexUiBase;
import beldavex.rebase.ui.screens.HomeScreen;
import beldavex.rebase.ui.widgets.resources.OnlineResourceWidget;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.Widget;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.widgets.DropDownWidget;
import beldavex.rescreen.ui.widgets.MountableButtonWidget;
import beldavex.rescreen.ui.widgets.SquareButtonWidget;
import beldavex.rescreen.ui.widgets.TabSwitchWidget;
import beldavex.rescreen.util.Notification;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static beldavex.rebase.UiDriver.*;
import static org.lwjgl.glfw.GLFW.*;

/** The resource tests' set-up: Rebase pointed at the stub's Modrinth and CurseForge; what the browser was handed is read from the output. */
abstract class ResourcesUiBase extends BeldaVexUiBase {
    /**
     * instance.json of a Fabric client on 1.20.1, passed to app as the second of a name and
     * content pair.
     */
    static final String FABRIC = "{\"name\": \"Fabric Client\", \"versionId\": \"1.20.1\", \"modLoader\": \"FABRIC\"}";
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream console;

    @BeforeEach
    void captureOutput() {
        console = System.out;
        // Each byte goes to both the buffer and the real console, so output stays visible while
        // browsed() reads it; write is synchronized because several threads may print.
        System.setOut(new PrintStream(new java.io.OutputStream() {
            @Override
            public synchronized void write(int b) {
                out.write(b);
                console.write(b);
            }
        }, true));
    }

    @AfterEach
    void restoreOutput() { System.setOut(console); }

    /** Restarts Rebase on the stub with these instance folders (name, instance.json, ...) and shows Home. */
    protected void app(String... instances) throws Exception {
        // The service addresses are set before the app is constructed, so it starts against the
        // test server.
        Map.of("modrinthApiUrl", "/modrinth/v2", "modrinthSiteUrl", "/modrinth/www", "curseForgeApiUrl", "/curseforge/v1")
                .forEach((key, path) -> Rebase.get().getConfigManager().setString(key, stub.url() + path));
        // Arguments come in name and JSON pairs; the i + 1 bound ignores an odd last one. For
        // example, app("fabric", FABRIC) writes instances/fabric/instance.json.
        for (int i = 0; i + 1 < instances.length; i += 2) {
            Files.writeString(Files.createDirectories(dir.resolve("instances/" + instances[i])).resolve(Instance.FILE_NAME), instances[i + 1]);
        }
        // Each call constructs a new app on dir.
        new Rebase(dir);
        show(new HomeScreen());
    }

    /** Draws frames until the condition holds, for up to 20 s (installs on BeldaVex wait 5 s for a backup or a new server). */
    protected static void until(java.util.function.BooleanSupplier condition) throws InterruptedException { beldavex.rebase.UiDriver.until(condition); }

    /** The addresses handed to the browser so far. */
    protected List<String> browsed() {
        // substring(10) drops the ten-character "[Browser] " prefix.
        return out.toString().lines().filter(l -> l.startsWith("[Browser] ")).map(l -> l.substring(10)).toList();
    }

    protected static boolean toastWith(String text) {
        // The message is read by reflection; String.valueOf keeps a null message from throwing.
        return Notification.getActive().stream().anyMatch(n -> String.valueOf(field(n, "message")).contains(text));
    }

    protected static List<String> titles() { return findAll(OnlineResourceWidget.class, c -> true).stream().map(c -> c.getResource().title).toList(); }

    protected static OnlineResourceWidget card(String title) { return find(OnlineResourceWidget.class, c -> title.equals(c.getResource().title)); }

    protected static DropDownWidget<?> dropDown(String entry) { return find(DropDownWidget.class, d -> entries(d).contains(entry)); }

    /** Clicks a tab of the browser's type switch (Mods, Plugins, Modpacks, ...). */
    protected static void type(int index, int of) { clickAt(find(TabSwitchWidget.class, t -> true), (index + 0.5) / of); }

    /** Searches from the header's search box, as typing the words and Enter would. */
    protected static void search(String words) {
        Widget box = ((ReScreen) screen()).header().searchBox;
        click(box);
        // Ctrl+A selects what the box held, so the typed words replace it.
        key(GLFW_KEY_A, GLFW_MOD_CONTROL);
        beldavex.rebase.UiDriver.type(words);
        key(GLFW_KEY_ENTER, 0);
    }

    /** Opens the card's details and their Versions tab. */
    protected static void versionsOf(String title) throws InterruptedException {
        // Cards load asynchronously, so this waits for the wanted title to appear.
        until(() -> !titles().isEmpty() && titles().contains(title));
        click(card(title));
        until(() -> screen() instanceof ResourceOverviewScreen);
        tab("Versions");
        // Version rows load only after the tab opens.
        until(() -> !versionRows().isEmpty());
    }

    protected static List<String> versionRows() {
        // A version row is a button whose text starts with a digit or has a digit after a space,
        // with a square button inside its band, so other text buttons are skipped.
        return findAll(MountableButtonWidget.class, r -> text(r).matches("\\d.*|.* \\d.*") && !findAll(SquareButtonWidget.class, b -> inside(b, r)).isEmpty())
                .stream().map(r -> text(r)).toList();
    }

    /**
     * Only the vertical band counts: the button's top must lie in [row top, row top + height), so
     * neighbouring rows never share a button.
     */
    private static boolean inside(Widget button, Widget row) { return button.getY() >= row.getY() && button.getY() < row.getY() + row.getHeight(); }

    /** The button with this hint on the version's row (Install, Delete, Show Changelog). */
    protected static Widget rowButton(String version, String hint) {
        // The row is found by its version text, then the button by its hint within that row's
        // band.
        Widget row = labelled(version);
        return find(SquareButtonWidget.class, b -> hint.equals(b.hint) && inside(b, row));
    }

    protected static boolean on(Class<? extends Screen> type) { return type.isInstance(screen()); }

    protected Path mods(String instance) { return dir.resolve("instances/" + instance + "/mods"); }
}
