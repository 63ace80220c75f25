/*
 * Tests the resource details screen: the Versions tab with game-version and release-type filters
 * and a changelog popup, the issue and project links, the gallery and the creator page, Escape
 * stepping back one screen at a time, and installing, updating and deleting a mod in a Fabric
 * instance. Version rows and their buttons are matched through ResourcesUiBase's helpers by text
 * and by vertical position.
 */
package beldavex.rebase.ui.screens.resources;

import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.PopupWidget;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.util.List;

import static beldavex.rebase.UiDriver.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.glfw.GLFW.*;

class ResourceOverviewScreenTest extends ResourcesUiBase {
    private void openMods() throws Exception {
        app();
        click("Resources");
        // Switches the browser's type tab to Mods, the first of five tabs.
        type(0, 5);
    }

    @Test
    void versionsWithFiltersAndTheirChangelog() throws Exception {
        openMods();
        versionsOf("Faster Chunks");
        // Four versions, newest first, before any filter is applied.
        assertEquals(List.of("1.2.1", "1.2.0-beta", "1.1.0", "1.0.0"), versionRows());
        choose(dropDown("1.21.1"), "1.21.1");
        until(() -> versionRows().equals(List.of("1.2.1", "1.2.0-beta")));
        // The filters stack: game version 1.21.1 leaves two rows, and Beta then leaves one.
        choose(dropDown("Beta"), "Beta");
        until(() -> versionRows().equals(List.of("1.2.0-beta")));
        click(rowButton("1.2.0-beta", "Show Changelog"));
        PopupWidget popup = find(PopupWidget.class, p -> p.getTitle().equals("Faster Chunks 1.2.0-beta's Changelog (1.2.0-beta)"));
        assertTrue(popup.isVisible());
    }

    @Test
    void galleryLinksCreatorsAndClose() throws Exception {
        openMods();
        until(() -> titles().contains("Faster Chunks"));
        click(card("Faster Chunks"));
        until(() -> labelled("Report Issue") != null);
        click("Report Issue");
        click(headerButton("external.png"));
        // The browser is handed the issues link and then the project page from the header's
        // external button, both under the stub's site URL.
        assertEquals(List.of(stub.url() + "/modrinth/www/faster-chunks/issues", stub.url() + "/modrinth/www/mod/faster-chunks"), browsed());
        tab("Gallery");
        // Gallery tiles are counted by their class's simple name Tile; the stub project has two
        // images.
        until(() -> findAll(AnimatedWidget.class, w -> w.getClass().getSimpleName().equals("Tile")).size() == 2);
        tab("Overview");
        until(() -> {
            // The click is repeated on every poll until the author screen is shown.
            click(labelled("kiri")); // clickable once the creator's profile is loaded
            return on(AuthorScreen.class);
        });
        // The author page lists that creator's projects of every type, the modpack included.
        until(() -> titles().equals(List.of("Core Lib", "Faster Chunks", "Sky Voyage")));
        key(GLFW_KEY_ESCAPE, 0);
        assertTrue(on(ResourceOverviewScreen.class));
        // Two Escapes retrace the path: author page, details, then the browser.
        key(GLFW_KEY_ESCAPE, 0);
        assertTrue(on(ResourceBrowserScreen.class));
        assertEquals(List.of("Core Lib", "Faster Chunks", "Shiny Ores"), titles(), "back on the same results");
    }

    @Test
    void installAVersionWithItsDependencyThenTheLatestThenDeleteIt() throws Exception {
        app("fabric", FABRIC);
        click(labelled("Fabric Client", "Resources"));
        versionsOf("Faster Chunks");
        // Installs the oldest version, not the latest, from its own row.
        click(rowButton("1.0.0", "Install"));
        until(() -> rowButton("1.0.0", "Delete") != null // the installed state comes back by itself
                && Files.exists(mods("fabric").resolve("core-lib-1.1.0.jar"))); // with the library it requires
        assertTrue(Files.exists(mods("fabric").resolve("faster-chunks-1.0.0.jar")));
        // The header's download button moves this 1.20.1 instance to 1.1.0, not to the 1.2.x rows
        // that matched the 1.21.1 filter.
        click(headerButton("download.png"));
        until(() -> rowButton("1.1.0", "Delete") != null);
        assertFalse(Files.exists(mods("fabric").resolve("faster-chunks-1.0.0.jar")), "the older version is replaced");
        click(rowButton("1.1.0", "Delete"));
        // Deleting turns the row back to Install and removes the jar.
        until(() -> rowButton("1.1.0", "Install") != null);
        assertFalse(Files.exists(mods("fabric").resolve("faster-chunks-1.1.0.jar")));
    }
}
