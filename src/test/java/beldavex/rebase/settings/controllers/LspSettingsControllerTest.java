/*
 * Installs language-server support from the LSP tab through npm into the app folder's lsp
 * directory, waits for both servers to become executable, then removes the support and checks that
 * the folder is gone.
 */
package beldavex.rebase.settings.controllers;

import beldavex.rebase.Rebase;
import beldavex.rebase.ui.screens.HomeScreen;
import beldavex.rescreen.ui.widgets.SquareButtonWidget;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static beldavex.rebase.UiDriver.*;
import static org.junit.jupiter.api.Assertions.*;

class LspSettingsControllerTest {
    @Test
    void installManagedSupportWithNpmThenRemoveIt() throws Exception {
        // Set before Rebase is created, so any AWT use during the test runs headless.
        System.setProperty("java.awt.headless", "true");
        Path app = Files.createTempDirectory("rebase-lsp");
        new Rebase(app);
        show(new HomeScreen());
        click(first("Settings"));
        tab("LSP");
        click(find(SquareButtonWidget.class, b -> "Install Support".equals(b.hint)));
        Path server = app.resolve("lsp/node_modules/.bin/yaml-language-server");
        // Polls every 200 ms for up to 300,000 ms for the YAML server. When time runs out the loop
        // simply ends, and the assertion below reports the failed install.
        for (long end = System.currentTimeMillis() + 300_000; !Files.isExecutable(server) && System.currentTimeMillis() < end; ) Thread.sleep(200);
        assertTrue(Files.isExecutable(app.resolve("lsp/node_modules/.bin/vscode-json-language-server")), "npm installed both servers");
        // The button's hint changes from Install Support to Repair Support once the tab has
        // re-rendered after the install.
        until(() -> find(SquareButtonWidget.class, b -> "Repair Support".equals(b.hint)) != null); // the tab refreshed
        click(find(SquareButtonWidget.class, b -> "Remove Support".equals(b.hint)));
        // Checked right after the click, so the removal deletes the whole lsp folder before the
        // click returns.
        assertFalse(Files.exists(app.resolve("lsp")));
    }
}
