/*
 * Tests the Presets tab for resource collections and options presets: creating, editing, deleting
 * and importing from an instance. Resource collections are made by picking resources in the
 * browser or read from an instance's resources.json; options presets are typed in or read from
 * options.txt. open points the Modrinth and CurseForge settings at the StubServer, writes the
 * Survival instance and calls restart, which builds a new Rebase on the same folder and reopens
 * the tab. Each test restarts again after a change, which shows the change was saved to disk and
 * not only shown on screen.
 */
package beldavex.rebase.settings.controllers;

import beldavex.rebase.Rebase;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.preset.OptionsPreset;
import beldavex.rebase.preset.ResourceList;
import beldavex.rebase.ui.screens.BeldaVexUiBase;
import beldavex.rebase.ui.screens.HomeScreen;
import beldavex.rebase.ui.screens.resources.ResourceBrowserScreen;
import beldavex.rebase.ui.widgets.editor.TextAreaWidget;
import beldavex.rebase.ui.widgets.resources.OnlineResourceWidget;
import beldavex.rescreen.ui.core.Widget;
import beldavex.rescreen.ui.settings.SettingsScreen;
import beldavex.rescreen.ui.widgets.DropDownWidget;
import beldavex.rescreen.ui.widgets.MountableButtonWidget;
import beldavex.rescreen.ui.widgets.SquareButtonWidget;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static beldavex.rebase.UiDriver.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.glfw.GLFW.*;

class PresetSettingsControllerTest extends BeldaVexUiBase {
    /** Points Rebase at the stub's Modrinth and CurseForge, makes the "Survival" instance, then starts and opens Presets. */
    private void open() throws Exception {
        Map.of("modrinthApiUrl", "/modrinth/v2", "modrinthSiteUrl", "/modrinth/www", "curseForgeApiUrl", "/curseforge/v1")
                .forEach((key, path) -> Rebase.get().getConfigManager().setString(key, stub.url() + path));
        // The instance is named Survival, is not a server, and runs 1.21.1.
        Files.writeString(Files.createDirectories(survival()).resolve(Instance.FILE_NAME), "{\"name\":\"Survival\",\"versionId\":\"1.21.1\",\"server\":false}");
        restart();
    }

    /** Starts Rebase again on the same folder, then Home → Settings → Presets. */
    private void restart() {
        new Rebase(dir);
        show(new HomeScreen());
        click(first("Settings"));
        tab("Presets");
    }

    private Path survival() { return dir.resolve("instances/survival"); }

    /**
     * True when any row carries this text.
     */
    private static boolean listed(String name) { return !findAll(MountableButtonWidget.class, r -> name.equals(text(r))).isEmpty(); }

    /**
     * The description field is read by reflection; it lists the collection's resources or a
     * preset's content.
     */
    private static String description(String name) { return (String) field(find(MountableButtonWidget.class, r -> name.equals(text(r))), "description"); }

    /** The button with this icon: on the named row, or (row null) in the popup. */
    private static Widget button(String row, String icon) {
        Widget r = row == null ? null : find(MountableButtonWidget.class, w -> row.equals(text(w)));
        // With no row, any button with this icon matches. With a row, the button's top edge must
        // lie inside the row's height, e.g. for a row at y 100 with height 30, y from 100 to 129
        // qualifies.
        return find(SquareButtonWidget.class, b -> icon.equals(field(b, "iconName")) && (r == null || b.getY() >= r.getY() && b.getY() < r.getY() + r.getHeight()));
    }

    /** "Create New" and "Import from Instance" are there twice: 0 for resource presets, 1 for options presets. */
    private static Widget section(String label, int group) { return findAll(Widget.class, w -> label.equals(text(w))).get(group); }

    /**
     * Clicking a resource card toggles whether it belongs to the collection.
     */
    private static void pick(String title) { click(find(OnlineResourceWidget.class, c -> title.equals(c.getResource().title))); }

    /** Done in the browser, back in Settings on the Presets tab. */
    private static void done() throws InterruptedException {
        click(headerButton("close.png"));
        // The Presets tab is selected again once the settings screen is back.
        until(() -> screen() instanceof SettingsScreen);
        tab("Presets");
    }

    private static void browse() throws InterruptedException {
        // Waits until all three resources are listed before anything is picked.
        until(() -> screen() instanceof ResourceBrowserScreen && findAll(OnlineResourceWidget.class, c -> true).size() == 3);
    }

    @Test
    void resourceCollectionIsCreatedFromPickedResources() throws Exception {
        open();
        click(section("Create New", 0));
        fill(input("Collection Name"), "Tech");
        click(hinted("Browse Resources"));
        browse();
        pick("Core Lib");
        pick("Faster Chunks");
        done();
        // The collection's description joins the picked titles with ", " in the order they were
        // picked.
        assertEquals("Core Lib, Faster Chunks", description("Tech"));
        restart();
        assertEquals("Core Lib, Faster Chunks", description("Tech"));
    }

    @Test
    void resourceCollectionIsEditedInTheBrowser() throws Exception {
        open();
        // Added through the manager and then restarted, so the row exists when the tab opens.
        Rebase.get().getResourceListManager().addResourceList(new ResourceList("Tech", List.of("mr-corelib")));
        restart();
        click(button("Tech", "edit.png"));
        browse();
        // Core Lib opens already selected, because the collection holds mr-corelib.
        assertTrue((boolean) field(find(OnlineResourceWidget.class, c -> c.getResource().title.equals("Core Lib")), "selected"));
        pick("Core Lib"); // out again
        pick("Shiny Ores");
        done();
        // Core Lib was deselected and Shiny Ores added, leaving only Shiny Ores.
        assertEquals("Shiny Ores", description("Tech"));
        restart();
        assertEquals("Shiny Ores", description("Tech"));
    }

    @Test
    void resourceCollectionIsDeleted() throws Exception {
        open();
        Rebase.get().getResourceListManager().addResourceList(new ResourceList("Tech", List.of("mr-corelib")));
        restart();
        click(button("Tech", "delete.png"));
        assertFalse(listed("Tech"));
        restart();
        assertFalse(listed("Tech"));
    }

    @Test
    void resourceCollectionIsImportedFromAnInstance() throws Exception {
        open();
        Files.write(Files.createDirectories(survival().resolve("mods")).resolve("core-lib.jar"), new byte[4]);
        Files.write(survival().resolve("mods/faster-chunks.jar"), new byte[4]);
        // Only the first two listed files exist; the Shiny Ores entry points at mods/gone.jar,
        // which is never written.
        Files.writeString(Files.createDirectories(survival().resolve(".rebase")).resolve("resources.json"), """
                [{"projectId": "mr-corelib", "versionId": "cl110", "name": "Core Lib", "provider": "Modrinth", "type": "MOD", "file": "mods/core-lib.jar"},
                 {"projectId": "mr-faster", "versionId": "fc121", "name": "Faster Chunks", "provider": "Modrinth", "type": "MOD", "file": "mods/faster-chunks.jar"},
                 {"projectId": "mr-shiny", "versionId": "so1", "name": "Shiny Ores", "provider": "Modrinth", "type": "MOD", "file": "mods/gone.jar"}]""");
        click(section("Import from Instance", 0));
        fill(input("New Preset Name"), "From Survival");
        choose(find(DropDownWidget.class, d -> true), "Survival");
        click(button(null, "download.png"));
        until(() -> listed("From Survival"));
        // Collections imported from an instance are described by project id, unlike the titles
        // shown for picked ones.
        assertEquals("mr-corelib, mr-faster", description("From Survival")); // the installed ones only
        restart();
        assertEquals("mr-corelib, mr-faster", description("From Survival"));
    }

    @Test
    void optionsPresetIsCreatedAndEdited() throws Exception {
        open();
        click(section("Create New", 1));
        fill(input("Preset Name"), "Fast");
        click(find(TextAreaWidget.class, t -> true));
        type("renderDistance:6");
        // Enter with no modifier starts a second line, giving two lines of options.
        key(GLFW_KEY_ENTER, 0);
        type("fov:0.5");
        click(button(null, "create.png"));
        // hiddenText counts the lines: two lines give "2 options".
        assertEquals("2 options", field(find(MountableButtonWidget.class, r -> "Fast".equals(text(r))), "hiddenText"));

        click(button("Fast", "edit.png"));
        assertEquals("renderDistance:6\nfov:0.5", find(TextAreaWidget.class, t -> true).getText());
        click(find(TextAreaWidget.class, t -> true));
        // Ctrl+A selects all the text, so the typed line replaces both earlier lines.
        key(GLFW_KEY_A, GLFW_MOD_CONTROL);
        type("renderDistance:12");
        click(button(null, "save.png"));
        assertEquals("renderDistance:12", description("Fast"));
        restart();
        // After the restart, the first stored preset holds the saved name and content.
        OptionsPreset fast = Rebase.get().getOptionsPresetManager().getPresets().getFirst();
        assertEquals(List.of("Fast", "renderDistance:12"), List.of(fast.name, fast.content));
    }

    @Test
    void optionsPresetIsDeleted() throws Exception {
        open();
        Rebase.get().getOptionsPresetManager().addPreset(new OptionsPreset("Fast", "renderDistance:6"));
        restart();
        click(button("Fast", "delete.png"));
        assertFalse(listed("Fast"));
        restart();
        assertFalse(listed("Fast"));
    }

    @Test
    void optionsPresetIsImportedFromAnInstance() throws Exception {
        open();
        Files.writeString(survival().resolve("options.txt"), "version:3955\nrenderDistance:10\nlang:en_us\n");
        click(section("Import from Instance", 1));
        fill(input("Preset Name"), "Survival Options");
        choose(find(DropDownWidget.class, d -> true), "Survival");
        click(button(null, "download.png"));
        until(() -> listed("Survival Options"));
        restart();
        // The description shows the three lines of options.txt with each newline turned into a
        // space, including the trailing one.
        assertEquals("version:3955 renderDistance:10 lang:en_us ", description("Survival Options"));
    }
}
