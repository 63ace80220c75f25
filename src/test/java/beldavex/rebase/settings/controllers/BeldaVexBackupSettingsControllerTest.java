/*
 * Tests the Backups tab of a server's settings. openBackups signs in, records the first server's
 * identifier, waits for its row on the home screen, runs a set-up step and then opens Settings, so
 * backups made through api() in the set-up are already there when the tab loads. Backup rows are
 * MountableButtonWidgets whose description, hiddenText and mounted buttons are read by reflection
 * through field. Covers listing order and polling, creation with a name, ignored files and a lock,
 * restore, download, lock and unlock, delete, and the refusals for a locked backup and a full
 * backup limit.
 */
package beldavex.rebase.settings.controllers;

import beldavex.rebase.beldavex.api.models.ServerModels;
import beldavex.rebase.ui.screens.BeldaVexUiBase;
import beldavex.rebase.ui.screens.HomeScreen;
import beldavex.rescreen.ui.core.Widget;
import beldavex.rescreen.ui.settings.Setting;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.MountableButtonWidget;
import beldavex.rescreen.ui.widgets.TabSwitchWidget;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.zip.ZipInputStream;

import static beldavex.rebase.UiDriver.*;
import static beldavex.rebase.beldavex.StubFixture.BROWSER;
import static beldavex.rebase.beldavex.StubFixture.join;
import static org.junit.jupiter.api.Assertions.*;

/** The backups of a BeldaVex server, in the "Backups" tab its settings open from the home screen. */
class BeldaVexBackupSettingsControllerTest extends BeldaVexUiBase {
    /**
     * Identifier of the account's first server; openBackups sets it and every API call in the
     * tests uses it.
     */
    private String server;

    /**
     * Set-up callback that may throw checked exceptions, which a Runnable cannot.
     */
    private interface Setup {
        void run() throws Exception;
    }

    /** Logged in, the home lists the account's server; its Settings open on the Backups tab (after the set-up). */
    private void openBackups(Setup beforeOpening) throws Exception {
        loginAs("SampleDev");
        server = join(api().getServers()).getFirst().identifier;
        show(new HomeScreen());
        // Settings is clicked only after the server's row is listed on the home screen.
        until(() -> !findAll(Setting.class, s -> "Survival (BeldaVex)".equals(text(s))).isEmpty());
        // Runs after the server row is present and before the tab opens, so the tab's first load
        // already sees the set-up's backups.
        beforeOpening.run();
        click("Settings");
    }

    private void openBackups() throws Exception { openBackups(() -> {}); }

    /** A backup made outside the tab, finished. */
    private ServerModels.Backup backup(String name, boolean locked) throws Exception {
        ServerModels.Backup b = join(api().createBackup(server, name, null, locked));
        while (join(api().getBackups(server)).stream().anyMatch(x -> x.completedAt == null)) Thread.sleep(50);
        return b;
    }

    /**
     * Gives null when no row has this text, which the until(row(...) != null) waits rely on.
     */
    private static MountableButtonWidget row(String name) { return find(MountableButtonWidget.class, r -> name.equals(text(r))); }

    private static String description(String name) { return (String) field(row(name), "description"); }

    /** Clicks the row's button with this hint. */
    private static void press(String name, String hint) {
        // Among the row's mounted widgets, picks the one whose hint equals the given text;
        // orElseThrow fails at once if the row has no such button.
        click((Widget) ((List<?>) field(row(name), "mounted")).stream().filter(w -> hint.equals(((AnimatedWidget) w).hint)).findFirst().orElseThrow());
    }

    @Test
    void listNewestFirstAndRefreshedUntilTheBackupIsDone() throws Exception {
        openBackups(() -> {
            backup("Weekly", false);
            // This backup is not waited for and ignores "logs", so it is still running when the
            // tab opens.
            join(api().createBackup(server, "Nightly", List.of("logs"), false)); // done 0.3 s later
        });
        until(() -> description("Nightly").contains("Status: Successful")); // no click: the tab polls while it runs
        List<String> names = findAll(MountableButtonWidget.class, r -> true).stream().map(r -> text(r)).toList();
        // Newest first: Nightly was created after Weekly.
        assertEquals(List.of("Nightly", "Weekly"), names);
        // The ignored files appear in the row's hiddenText as "Ignored: logs".
        assertTrue(((String) field(row("Nightly"), "hiddenText")).contains("Ignored: logs"));
    }

    @Test
    void createANamedLockedBackupWithoutSomeFiles() throws Exception {
        openBackups();
        // Waits for the empty-state text, so the list has loaded before a backup is created.
        until(() -> !findAll(AnimatedWidget.class, w -> "No backups found.".equals(text(w))).isEmpty());
        click("Create Backup");
        fill(input("Backup name (optional)"), "Before update");
        // The comma-separated text becomes the list ["logs", "plugins"] on the server.
        fill(input("Ignored files (optional)"), "logs, plugins");
        TabSwitchWidget lock = find(TabSwitchWidget.class, t -> true);
        screen().mouseClicked(lock.getX() + lock.getWidth() * 0.75, lock.getY() + 4, 0); // the right half: "Locked"
        frame();
        // The second "Create Backup" is the popup's button, found by its hint rather than by its
        // label.
        click(hinted("Create Backup"));
        until(() -> description("Before update").contains("Status: Successful"));
        assertTrue(description("Before update").contains("Locked: Yes"));
        ServerModels.Backup made = join(api().getBackups(server)).getFirst();
        assertEquals(List.of("logs", "plugins"), made.ignoredFiles);
        assertTrue(made.isLocked);
    }

    @Test
    void restoreBringsTheFilesBack() throws Exception {
        openBackups(() -> {
            backup("Nightly", false);
            // Overwrites server.properties after the backup, so only a restore brings back content
            // starting with motd=Survival.
            join(api().writeFile(server, "/server.properties", "motd=broken\n"));
        });
        until(() -> row("Nightly") != null);
        press("Nightly", "Restore this backup to the server.");
        // "Restore" confirms the action in the dialog.
        click("Restore");
        until(() -> toast("Nightly has been restored."));
        assertTrue(join(api().getFileContent(server, "/server.properties")).startsWith("motd=Survival"));
    }

    @Test
    void downloadHandsTheArchiveAddressToTheBrowser() throws Exception {
        // A one-element array lets the set-up lambda pass the backup out, because a captured local
        // must be effectively final.
        ServerModels.Backup[] nightly = new ServerModels.Backup[1];
        openBackups(() -> nightly[0] = backup("Nightly", false));
        until(() -> row("Nightly") != null);
        press("Nightly", "Download this backup file.");
        // headless there is no browser to hand the address to; the controller says so
        until(() -> toast("Opening download link for Nightly") || toast("Could not open download link"));
        String url = join(api().getBackupDownloadUrl(server, nightly[0].uuid));
        // Fetches the address the API gives with the shared HTTP client; the body must open as a
        // zip with at least one entry.
        byte[] zip = BROWSER.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            assertNotNull(in.getNextEntry(), "the address serves the backup archive");
        }
    }

    @Test
    void lockAndUnlock() throws Exception {
        openBackups(() -> backup("Nightly", false));
        until(() -> row("Nightly") != null);
        // Which of the lock or unlock buttons a row shows depends on its current state, so each
        // press is followed by a wait.
        press("Nightly", "Lock this backup.");
        until(() -> description("Nightly").contains("Locked: Yes"));
        assertTrue(join(api().getBackups(server)).getFirst().isLocked);
        press("Nightly", "Unlock this backup.");
        until(() -> description("Nightly").contains("Locked: No"));
        assertFalse(join(api().getBackups(server)).getFirst().isLocked);
    }

    @Test
    void deleteAfterConfirming() throws Exception {
        openBackups(() -> backup("Nightly", false));
        until(() -> row("Nightly") != null);
        press("Nightly", "Permanently delete this backup.");
        // "Delete" confirms the deletion in the dialog.
        click("Delete");
        until(() -> findAll(MountableButtonWidget.class, r -> true).isEmpty());
        assertTrue(join(api().getBackups(server)).isEmpty());
    }

    @Test
    void refusalsAreReported() throws Exception {
        openBackups(() -> {
            // One locked backup plus four unlocked ones makes five, which is exactly the limit.
            backup("Locked", true);
            for (int i = 0; i < 4; i++) backup("Old " + i, false); // the stub's limit is 5
        });
        until(() -> row("Locked") != null);
        press("Locked", "Permanently delete this backup.");
        click("Delete");
        // Deleting a locked backup is refused with this toast, and its row stays.
        until(() -> toast("The backup is locked; unlock it first"));
        click("Create Backup");
        // A sixth backup is refused, so the count on the server stays at 5.
        click(hinted("Create Backup"));
        until(() -> toast("Backup failed: Backup limit reached (5)"));
        assertEquals(5, join(api().getBackups(server)).size());
        assertNotNull(row("Locked"));
    }
}
