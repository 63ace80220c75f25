/*
 * Exercises the resource browser against stub Modrinth and CurseForge data: switching the type
 * tab, searching, switching provider, and cards that show what an instance has installed and
 * install or update on a Shift-click. The second test writes an instance's mods folder and
 * resources.json by hand, so the browser finds version 1.0.0 of one mod already installed and
 * offers its update.
 */
package beldavex.rebase.ui.screens.resources;

import beldavex.rebase.resource.InstanceResource;
import beldavex.rescreen.ui.core.Screen;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.util.List;

import static beldavex.rebase.UiDriver.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.glfw.GLFW.*;

class ResourceBrowserScreenTest extends ResourcesUiBase {
    @Test
    void browseAndSearchModrinthAndCurseForge() throws Exception {
        app();
        click("Resources");
        until(() -> titles().equals(List.of("Sky Voyage"))); // opens on Modpacks
        // Tab 0 of 5 shows the mods, three of them in the stub data.
        type(0, 5);
        until(() -> titles().equals(List.of("Core Lib", "Faster Chunks", "Shiny Ores")));
        search("chunks");
        until(() -> titles().equals(List.of("Faster Chunks")));
        assertEquals(List.of("kiri"), card("Faster Chunks").getResource().authors);
        // After the provider switch the results show Nothing Found until a search is made.
        choose(dropDown("CurseForge"), "CurseForge");
        until(() -> !findAll(beldavex.rescreen.ui.widgets.AnimatedButton.class, b -> "Nothing Found".equals(text(b))).isEmpty());
        search("pipe");
        until(() -> titles().equals(List.of("Pipe Core", "Iron Pipes")));
    }

    /**
     * Reads the card's private installedResource field by reflection; null means the card sees
     * nothing installed.
     */
    private static InstanceResource installed(String title) { return (InstanceResource) field(card(title), "installedResource"); }

    @Test
    void cardsShowWhatIsInstalledAndShiftClickInstallsOrUpdates() throws Exception {
        app("fabric", FABRIC);
        // Writes the jar named in the resources.json record below; this test never reads its
        // content.
        Files.write(Files.createDirectories(dir.resolve("instances/fabric/mods")).resolve("faster-chunks-1.0.0.jar"), new byte[10]);
        Files.writeString(Files.createDirectories(dir.resolve("instances/fabric/.rebase")).resolve("resources.json"), """
                [{"projectId": "mr-faster", "versionId": "fc100", "name": "Faster Chunks", "provider": "Modrinth", "type": "MOD", "file": "mods/faster-chunks-1.0.0.jar"}]""");
        click(labelled("Fabric Client", "Resources"));
        until(() -> titles().equals(List.of("Core Lib", "Faster Chunks")) && installed("Faster Chunks") != null); // the forge-only mod is left out
        // The stub offers 1.1.0 as the newer version of the installed 1.0.0.
        assertEquals("1.1.0", installed("Faster Chunks").availableUpdate.versionNumber);
        assertNull(installed("Core Lib"));

        // Shift stays held for both card clicks below and is released right after them.
        Screen.setInputState(0, 0, GLFW_MOD_SHIFT); // Shift held
        click(card("Core Lib"));
        until(() -> installed("Core Lib") != null);
        // The library is installed at 1.1.0 directly into the instance's mods folder.
        assertTrue(Files.exists(mods("fabric").resolve("core-lib-1.1.0.jar")));
        click(card("Faster Chunks"));
        Screen.setInputState(0, 0, 0);
        // The update is done once the recorded version is fc110 and no further update is offered.
        until(() -> "fc110".equals(installed("Faster Chunks").getVersionId()) && installed("Faster Chunks").availableUpdate == null);
        // Updating replaced the old jar: only the two 1.1.0 jars remain in mods.
        assertEquals(List.of("core-lib-1.1.0.jar", "faster-chunks-1.1.0.jar"), Files.list(mods("fabric")).map(p -> p.getFileName().toString()).sorted().toList());
    }
}
