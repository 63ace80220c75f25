/*
 * Builds the server-backup section of a settings screen and runs backup actions against the
 * instance backend's backup feature. getSettings draws rows from an in-memory cache and starts an
 * asynchronous load when nothing is loaded yet. Every async result is queued through
 * ScreenManager.execute before it touches shared state. Each finished load or action calls
 * refreshBackups, which rebuilds the "Backups" tab on every open settings screen. While any cached
 * backup has no completedAt, silent reloads repeat every 1.5 seconds until none is in progress or
 * cleanup clears the polling flags.
 */
package beldavex.rebase.settings.controllers;

import java.awt.Desktop;
import java.net.URI;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import beldavex.rebase.backend.ServerBackend;
import beldavex.rebase.backend.feature.BackupFeature;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.beldavex.api.models.ServerModels;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.core.Widget;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.settings.Setting;
import beldavex.rescreen.ui.settings.SettingsScreen;
import beldavex.rescreen.ui.widgets.AnimatedButton;
import beldavex.rescreen.ui.widgets.MountableButtonWidget;
import beldavex.rescreen.ui.widgets.PopupWidget;
import beldavex.rescreen.ui.widgets.ScreenWindowWidget;
import beldavex.rescreen.ui.widgets.SquareButtonWidget;
import beldavex.rescreen.ui.widgets.TabSwitchWidget;
import beldavex.rescreen.ui.widgets.TextInputWidget;
import beldavex.rescreen.util.Notification;
import beldavex.rescreen.util.Sound;
import beldavex.rescreen.util.SoundUtils;
import beldavex.rescreen.util.TimeUtils;

public class BeldaVexBackupSettingsController {
    private static final String BACKUPS_TAB = "Backups";
    /**
     * Watchdog limit for one load. It is longer than the 20-second orTimeout on getBackups, so the
     * future's own timeout normally fires first. The watchdog only catches a completion that never
     * arrives.
     */
    private static final long LOAD_TIMEOUT_MS = 30_000L;
    /**
     * Delay before each silent reload while a backup is still in progress.
     */
    private static final long POLL_INTERVAL_MS = 1500L;
    /**
     * Null when the screen given to the constructor is not a ReScreen; setLoading then does
     * nothing.
     */
    private final ReScreen parentScreen;
    private final Instance instance;
    
    /**
     * Resolved once at construction and null when there is no backend or no backup feature.
     * getSettings then shows only a disabled row, and the action entry points return early.
     */
    private final BackupFeature backupFeature;
    /**
     * Last known backup list. It is written only inside ScreenManager.execute callbacks and holds
     * entries sorted by uuid after a replace. getSettings copies it before sorting so that order
     * is not disturbed.
     */
    private final List<ServerModels.Backup> backupCache = new ArrayList<>();
    /**
     * These flags are volatile because delay-executor threads and future callbacks read or write
     * them.
     */
    private volatile boolean backupsLoaded;
    private volatile boolean loadingBackups;
    private volatile boolean loadingAction;
    private volatile String loadError;
    private volatile long loadStartedAt;
    /**
     * Incremented by each load; callbacks compare their captured id against it so results from a
     * superseded load are ignored.
     */
    private volatile long loadRequestId;
    /**
     * Set when a load is asked for while one is running; the running load's completion callback
     * then starts exactly one more.
     */
    private volatile boolean pendingLoadBackups;
    /**
     * Checked both when a poll is scheduled and when its delay ends, so clearing it also drops a
     * poll that is already waiting.
     */
    private volatile boolean pollingBackups;
    
    public BeldaVexBackupSettingsController(Screen parentScreen, Instance instance) {
        // Any other screen type is dropped rather than cast, leaving loading indication disabled.
        this.parentScreen = parentScreen instanceof ReScreen ? (ReScreen) parentScreen : null;
        this.instance = instance;
        // Must run after instance is assigned, since the lookup reads it.
        this.backupFeature = getBackupFeature();
    }

    private void setLoading(boolean loading) {
        if (parentScreen != null) parentScreen.setLoading(loading);
    }
    
    /**
     * Returns null when the instance has no backend or the backend does not offer BackupFeature.
     */
    private BackupFeature getBackupFeature() {
        ServerBackend backend = instance.getBackend();
        if (backend != null) {
            return backend.getFeature(BackupFeature.class).orElse(null);
        }
        return null;
    }
    
    /**
     * Generate the backup settings for the Settings screen.
     */
    public List<Setting> getSettings() {
        // Each return path wraps the list with List.copyOf, so callers always get an unmodifiable
        // list.
        List<Setting> settings = new ArrayList<>();
        
        if (backupFeature == null) {
            Setting.Builder notAvailableBuilder = new Setting.Builder("Server Backups");
            notAvailableBuilder.addRow("", true, 20,
                    new AnimatedButton.Builder()
                            .label("Backup feature not available")
                            .active(false)
                            .build()
            );
            settings.add(notAvailableBuilder.build());
            return List.copyOf(settings);
        }

        // May start an asynchronous load. The rows below reflect the flags as they are right now,
        // and the load's completion refreshes the tab so these rows are rebuilt.
        ensureBackupsLoaded();
        
        // Main backups setting
        Setting.Builder backupsBuilder = new Setting.Builder("Server Backups");
        
        // Create Backup button
        AnimatedButton createBackupButton = new AnimatedButton.Builder()
                .label("Create Backup")
                .accentType(ThemeManager.getAccent("nice"))
                .onClick(this::showCreateBackupPopup)
                .active(backupsLoaded)
                .build();
        // The create button is active only once a load has succeeded.
        backupsBuilder.addRow("", true, 20, createBackupButton);

        // Without loaded data, the row shows one of three states: a load in progress; a recorded
        // error with a retry button; or neither. Once loadError is set, ensureBackupsLoaded stops
        // loading on its own, so Retry Load is the way to try again.
        if (!backupsLoaded) {
            if (loadingBackups) {
                backupsBuilder.addRow("", true, 20,
                        new AnimatedButton.Builder()
                                .label("Loading Backups")
                                .active(false)
                                .build()
                );
            } else if (loadError != null && !loadError.isBlank()) {
                backupsBuilder.addRow("", true, 20,
                        new AnimatedButton.Builder()
                                .label("Load Failed")
                                .active(false)
                                .build()
                );
                AnimatedButton retryButton = new AnimatedButton.Builder()
                        .label("Retry Load")
                        .accentType(ThemeManager.getAccent("warning"))
                        .onClick(this::loadBackups)
                        .build();
                backupsBuilder.addRow("", true, 20, retryButton);
            } else {
                backupsBuilder.addRow("", true, 20,
                        new AnimatedButton.Builder()
                                .label("Backups Unavailable")
                                .active(false)
                                .build()
                );
            }

            settings.add(backupsBuilder.build());
            return List.copyOf(settings);
        }

        // Display backups using cache
        displayBackups(new ArrayList<>(backupCache), backupsBuilder);
        
        settings.add(backupsBuilder.build());
        
        return List.copyOf(settings);
    }

    /**
     * Called on every getSettings. The first block ends a load stuck past LOAD_TIMEOUT_MS even if
     * the watchdog has not yet run. For example, a load started 31,000 ms ago that is still marked
     * loading gives 31000 > 30000, so it is marked as timed out. The second block loads
     * automatically only when nothing is loading and no error is recorded.
     */
    private void ensureBackupsLoaded() {
        if (loadingBackups && hasLoadTimedOut()) {
            loadingBackups = false;
            backupsLoaded = false;
            loadError = "Load timed out";
            updateLoadingState();
            ScreenManager.getInstance().execute(() ->
                    new Notification("Load Failed", loadError, Notification.Type.ERROR)
            );
        }

        if (!backupsLoaded && !loadingBackups && (loadError == null || loadError.isBlank())) {
            loadBackups();
        }
    }

    private void loadBackups() {
        loadBackups(false);
    }

    /**
     * silent suppresses failure notifications; polls and the reload after a finished create use
     * it. A call made while a load runs is not lost: it only sets pendingLoadBackups.
     */
    private void loadBackups(boolean silent) {
        if (loadingBackups) {
            pendingLoadBackups = true;
            return;
        }

        // The id is captured before any async work so both the watchdog and the result callback
        // can tell whether they still belong to the newest load.
        final long requestId = ++loadRequestId;
        loadError = null;
        pendingLoadBackups = false;
        loadingBackups = true;
        loadStartedAt = System.currentTimeMillis();
        updateLoadingState();

        // Watchdog: after 30 seconds, if this same load is still marked running, it is ended as a
        // timeout. backupsLoaded stays true when the cache has entries, so the last known list is
        // still shown.
        CompletableFuture.delayedExecutor(LOAD_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .execute(() -> ScreenManager.getInstance().execute(() -> {
                    if (!loadingBackups || requestId != loadRequestId) return;

                    loadingBackups = false;
                    backupsLoaded = !backupCache.isEmpty();
                    loadError = "Load timed out";
                    loadStartedAt = 0;
                    updateLoadingState();

                    if (!silent) {
                        new Notification("Load Failed", loadError, Notification.Type.ERROR);
                    }
                    refreshBackups();
                }));
        // orTimeout fails the future with a TimeoutException after 20 seconds, which the error
        // branch below turns into a message.
        backupFeature.getBackups()
                .orTimeout(20, TimeUnit.SECONDS)
                .whenComplete((backups, error) -> ScreenManager.getInstance().execute(() ->
                {
                    // A newer load has started since this one, so its result must not overwrite
                    // state.
                    if (requestId != loadRequestId) return; // stale callback

                    if (error == null) {
                        // changed is also true on the first successful load even when the content
                        // matches. For example, an empty server list against an empty cache makes
                        // replaceBackupCache return false, but !backupsLoaded forces the refresh
                        // that replaces the loading row.
                        boolean changed = replaceBackupCache(backups != null ? backups : List.of()) || !backupsLoaded;
                        backupsLoaded = true;
                        loadError = null;

                        if (changed) refreshBackups();

                        // Polling continues exactly as long as a cached backup still lacks
                        // completedAt.
                        if (hasInProgressBackups()) {
                            pollingBackups = true;
                            scheduleNextBackupPoll();
                        } else {
                            pollingBackups = false;
                        }
                    } else {
                        // On failure the old cache stays visible if it has entries; only an empty
                        // cache falls back to the error rows.
                        backupsLoaded = !backupCache.isEmpty();
                        loadError = sanitizeError(error);

                        if (!silent) {
                            new Notification("Load Failed", loadError, Notification.Type.ERROR);
                        }

                        refreshBackups();

                        // An ongoing poll keeps going after a transient error instead of stopping.
                        if (pollingBackups) scheduleNextBackupPoll();
                    }

                    // These flags are cleared after the refresh above. Any getSettings run during
                    // that refresh still sees loadingBackups true, so ensureBackupsLoaded does not
                    // start a second load from inside it.
                    loadingBackups = false;
                    loadStartedAt = 0;
                    updateLoadingState();

                    // Runs the one load that was requested while this one was in flight; it reuses
                    // this call's silent flag.
                    if (pendingLoadBackups) {
                        loadBackups(silent);
                    }
                }));
    }
    
    /**
     * Adds one row per backup, or a single disabled row when the list is null or empty.
     */
    private void displayBackups(List<ServerModels.Backup> backups, Setting.Builder builder) {
        if (backups == null || backups.isEmpty()) {
            builder.addRow("", true, 20,
                    new AnimatedButton.Builder()
                            .label("No backups found.")
                            .active(false)
                            .build()
            );
        } else {
            // Sort backups by creation date (newest first)
            backups.sort((b1, b2) -> {
                // createdAt values are compared as strings. ISO timestamps written in the same
                // format and offset therefore sort chronologically; here the newest comes first
                // and entries without a date come last.
                if (b1.createdAt == null) {
                    return 1; // Nulls go last
                }
                if (b2.createdAt == null) {
                    return -1; // Non-null goes first
                }
                return b2.createdAt.compareTo(b1.createdAt); // Reverse order
            });
            
            for (ServerModels.Backup backup : backups) {
                MountableButtonWidget backupWidget = createBackupWidget(backup);
                // Backup rows use height 30, taller than the 20 used for status rows.
                builder.addRow("", true, false, 30, backupWidget);
            }
        }
    }
    
    /**
     * Each button captures this backup object, so its action uses the uuid and name as of the last
     * render. The lock hint and accent show the state at build time and change only when a refresh
     * rebuilds the row.
     */
    private MountableButtonWidget createBackupWidget(ServerModels.Backup backup) {
        // Restore button
        SquareButtonWidget restoreButton = new SquareButtonWidget.Builder()
                .imagePath("reload.png")
                .onClick(() -> showRestorePopup(backup))
                .hint("Restore this backup to the server.")
                .accentType(ThemeManager.getAccent("nice"))
                .size(18, 18)
                .build();
        
        // Download button
        SquareButtonWidget downloadButton = new SquareButtonWidget.Builder()
                .imagePath("download.png")
                .onClick(() -> downloadBackup(backup))
                .hint("Download this backup file.")
                .size(18, 18)
                .build();
        
        // Lock toggle button
        SquareButtonWidget lockButton = new SquareButtonWidget.Builder()
                .imagePath("pin.png")
                .onClick(() -> toggleBackupLock(backup))
                .hint(backup.isLocked ? "Unlock this backup." : "Lock this backup.")
                .accentType(backup.isLocked ? ThemeManager.getAccent("warning") : ThemeManager.getAccent("info"))
                .size(18, 18)
                .build();
        
        // Delete button
        SquareButtonWidget deleteButton = new SquareButtonWidget.Builder()
                .imagePath("delete.png")
                .onClick(() -> deleteBackup(backup))
                .hint("Permanently delete this backup.")
                .accentType(ThemeManager.getAccent("danger"))
                .size(18, 18)
                .build();
        
        // Build description and hidden text from the backup info
        String created = "Created: " + (backup.createdAt != null ? formatDateTime(backup.createdAt) : "Unknown");
        // A missing completedAt is what marks a backup as in progress here and in
        // hasInProgressBackups.
        String completed = backup.completedAt != null ? "Completed: " + formatDateTime(backup.completedAt) : "In progress...";
        boolean inProgress = backup.completedAt == null;
        String size;
        // Size text: in progress with null or non-positive bytes gives Pending; finished with null
        // gives Unknown. Finished with 0 goes to humanReadableBytes and shows "0 B".
        if (inProgress && (backup.bytes == null || backup.bytes <= 0)) {
            size = "Size: Pending";
        } else {
            size = backup.bytes != null ? "Size: " + humanReadableBytes(backup.bytes) : "Size: Unknown";
        }
        String status;
        if (inProgress) {
            status = "Status: In Progress";
        } else {
            // isSuccessful is only consulted once the backup has completed.
            status = backup.isSuccessful ? "Status: Successful" : "Status: Failed";
        }
        String locked = backup.isLocked ? "Locked: Yes" : "Locked: No";
        String description = size + " | " + status + " | " + locked;
        
        // Hidden text holds the timestamps and ignored files
        String hiddenText = created + "\n" + completed;

        // Ignored paths are appended only when the list is non-null and non-empty, joined with ",
        // ".
        if (backup.ignoredFiles != null && !backup.ignoredFiles.isEmpty()) {
            String ignored = "Ignored: " + String.join(", ", backup.ignoredFiles);
            hiddenText += "\n" + ignored;
        }
        
        // The backup name is the row title; the four buttons are added in restore, download, lock,
        // delete order.
        return new MountableButtonWidget.Builder(backup.name)
                .description(description)
                .hiddenText(hiddenText)
                .addButton(restoreButton)
                .addButton(downloadButton)
                .addButton(lockButton)
                .addButton(deleteButton)
                .build();
    }
    
    /**
     * Public because it is also the create button's click handler. Nothing is shown when there is
     * no current screen, so the later null checks always pass.
     */
    public void showCreateBackupPopup() {
        if (backupFeature == null) return;
        
        Screen currentScreen = ScreenManager.getInstance().getCurrentScreen();
        if (currentScreen == null) {
            return;
        }
        
        PopupWidget.Builder builder = new PopupWidget.Builder("Create Server Backup")
                .pos(50, currentScreen != null ? currentScreen.height / 5 : 150)
                .size(300, 200)
                .setResizable(false);
        
        TextInputWidget nameField = new TextInputWidget.Builder()
                .placeholder("Backup name (optional)")
                .size(160, 20)
                .build();
        
        TextInputWidget ignoredField = new TextInputWidget.Builder()
                .placeholder("Ignored files (optional)")
                .size(160, 20)
                .hint("e.g. logs/, cache/, crash-reports/")
                .build();
        
        TabSwitchWidget lockToggle = new TabSwitchWidget.Builder()
                .options(List.of("Unlocked", "Locked"))
                .selectedIndices(List.of(0))
                .size(160, 18)
                .build();
        
        builder.addRow("Name", true, 20, nameField);
        builder.addRow("Ignored Files", true, 20, ignoredField);
        builder.addRow("Lock Backup", true, 18, lockToggle);
        // The title button reads the fields at click time, then hides this popup. The request
        // itself continues asynchronously.
        builder.addTitleButton(() -> {
            SoundUtils.playSound(Sound.CREATE);
            createBackup(nameField, ignoredField, lockToggle);
            builder.getWidget().setVisible(false);
        }, "Create Backup", ThemeManager.getAccent("nice"));
        
        PopupWidget popup = builder.build();
        if (currentScreen != null) {
            currentScreen.addDrawableChild(popup);
            popup.show();
        }
    }
    
    /**
     * An empty name becomes "Backup - " plus the current time. Ignored files are split on commas,
     * trimmed, and stripped of blanks. For example, "logs/, , cache/" gives [logs/, cache/], while
     * " , " gives an empty list rather than null.
     */
    private void createBackup(TextInputWidget nameField, TextInputWidget ignoredField, TabSwitchWidget lockToggle) {
        String name = nameField.getText().trim();
        String backupName = name.isEmpty() ? "Backup - " + TimeUtils.formatDateTime(System.currentTimeMillis()) : name;
        
        // Parse ignored files
        String ignoredText = ignoredField.getText().trim();
        List<String> ignoredFiles = null;
        if (!ignoredText.isEmpty()) {
            ignoredFiles = Arrays.stream(ignoredText.split(","))
                    .map(String::trim)
                    .filter(s -> !s.isEmpty())
                    .collect(Collectors.toList());
        }
        
        // Get lock status
        boolean isLocked = !lockToggle.getSelectedIndices().isEmpty() && lockToggle.getSelectedIndices().get(0) == 1;

        loadingAction = true;
        updateLoadingState();
        
        new Notification("Creating Backup", backupName, Notification.Type.INFO);
        
        backupFeature.createBackup(backupName, ignoredFiles, isLocked)
                .thenAccept(backup -> ScreenManager.getInstance().execute(() ->
                {
                    // A null backup from the feature counts as a server-side failure.
                    if (backup == null) {
                        new Notification("Backup Failed", "Server returned an error", Notification.Type.ERROR);
                    } else {
                        new Notification("Backup Created", backupName, Notification.Type.SUCCESS);
                        // The returned backup goes into the cache right away so it shows before
                        // the next load.
                        upsertBackupInCache(backup);
                        refreshBackups();
                        
                        // A backup that is still running starts polling. One already finished
                        // triggers a single silent reload to pick up server-side values.
                        if (backup.completedAt == null) {
                            pollingBackups = true;
                            scheduleNextBackupPoll();
                        } else {
                            loadBackups(true);
                        }
                    }
                    loadingAction = false;
                    updateLoadingState();
                }))
                .exceptionally(e -> {
                    ScreenManager.getInstance().execute(() ->
                    {
                        new Notification("Backup Failed", sanitizeError(e), Notification.Type.ERROR);
                        loadingAction = false;
                        updateLoadingState();
                    });
                    return null;
                });
    }
    
    /**
     * Offers a normal restore and a truncating restore; either one hides the popup once the
     * request is sent. Unlike the create popup, it is built even without a current screen but is
     * only shown when one exists.
     */
    private void showRestorePopup(ServerModels.Backup backup) {
        if (backupFeature == null) return;
        
        Screen currentScreen = ScreenManager.getInstance().getCurrentScreen();
        PopupWidget.Builder builder = new PopupWidget.Builder("Restore Backup")
                .size(300, 120)
                .setResizable(false);
        
        AnimatedButton restoreButton = new AnimatedButton.Builder()
                .label("Restore")
                .accentType(ThemeManager.getAccent("nice"))
                .onClick(() -> {
                    SoundUtils.playSound(Sound.CREATE);
                    
                    restoreBackup(backup, false);
                    
                    builder.getWidget().setVisible(false);
                })
                .build();
        
        AnimatedButton restoreTruncateButton = new AnimatedButton.Builder()
                .label("Restore (Truncate)")
                .accentType(ThemeManager.getAccent("danger"))
                .hint("WARNING: This will delete all existing files before restoring!")
                .onClick(() -> {
                    SoundUtils.playSound(Sound.CREATE);
                    
                    restoreBackup(backup, true);
                    
                    builder.getWidget().setVisible(false);
                })
                .build();
        
        AnimatedButton cancelButton = new AnimatedButton.Builder()
                .label("Cancel")
                .onClick(() -> {
                    builder.getWidget().setVisible(false);
                })
                .build();
        
        builder.addRow("Restore " + backup.name + "?", true, 20, restoreButton);
        builder.addRow("", false, 15, restoreTruncateButton);
        builder.addRow("", false, 15, cancelButton);
        
        PopupWidget popup = builder.build();
        if (currentScreen != null) {
            currentScreen.addDrawableChild(popup);
            popup.show();
        }
    }
    
    /**
     * A restore leaves the backup list unchanged, so neither the cache nor the tab is refreshed.
     * Only the loading flag and a notification follow.
     */
    private void restoreBackup(ServerModels.Backup backup, boolean truncate) {
        loadingAction = true;
        updateLoadingState();
        
        backupFeature.restoreBackup(backup.uuid, truncate)
                .thenRun(() -> ScreenManager.getInstance().execute(() -> {
                    new Notification("Backup Restored", backup.name + " has been restored.", Notification.Type.SUCCESS);
                    loadingAction = false;
                    updateLoadingState();
                }))
                .exceptionally(e -> {
                    ScreenManager.getInstance().execute(() -> {
                        new Notification("Restore Failed", sanitizeError(e), Notification.Type.ERROR);
                        loadingAction = false;
                        updateLoadingState();
                    });
                    return null;
                });
    }
    
    /**
     * Asks the feature for a URL and opens it in the system browser via Desktop.browse. A bad URI
     * or a failed browse is caught and reported. loadingAction is cleared on every path, including
     * an empty URL and a failed future.
     */
    private void downloadBackup(ServerModels.Backup backup) {
        if (backupFeature == null) return;
        
        loadingAction = true;
        updateLoadingState();
        
        backupFeature.getDownloadUrl(backup.uuid)
                .thenAccept(url -> ScreenManager.getInstance().execute(() -> {
                    if (url != null && !url.isEmpty()) {
                        try {
                            Desktop.getDesktop().browse(new URI(url));
                            new Notification("Download Started", "Opening download link for " + backup.name, Notification.Type.INFO);
                        } catch (Exception e) {
                            new Notification("Download Failed", "Could not open download link: " + sanitizeError(e), Notification.Type.ERROR);
                        }
                    } else {
                        new Notification("Download Failed", "Could not get download URL", Notification.Type.ERROR);
                    }
                    loadingAction = false;
                    updateLoadingState();
                }))
                .exceptionally(e -> {
                    ScreenManager.getInstance().execute(() -> {
                        new Notification("Download Failed", sanitizeError(e), Notification.Type.ERROR);
                        loadingAction = false;
                        updateLoadingState();
                    });
                    return null;
                });
    }
    
    /**
     * The server returns the backup with its new lock state; upsert replaces the cached entry with
     * the same uuid. The notification reads updatedBackup so it matches the server, not the
     * possibly stale captured backup.
     */
    private void toggleBackupLock(ServerModels.Backup backup) {
        if (backupFeature == null) return;
        
        loadingAction = true;
        updateLoadingState();
        
        backupFeature.toggleBackupLock(backup.uuid)
                .thenAccept(updatedBackup -> ScreenManager.getInstance().execute(() ->
                {
                    if (updatedBackup == null) {
                        new Notification("Toggle Lock Failed", "Server returned an error", Notification.Type.ERROR);
                        loadingAction = false;
                        updateLoadingState();
                        return;
                    }
                    upsertBackupInCache(updatedBackup);
                    new Notification(
                            updatedBackup.isLocked ? "Backup Locked" : "Backup Unlocked",
                            backup.name + " is now " + (updatedBackup.isLocked ? "locked" : "unlocked"),
                            Notification.Type.SUCCESS
                    );
                    refreshBackups();
                    loadingAction = false;
                    updateLoadingState();
                }))
                .exceptionally(e -> {
                    ScreenManager.getInstance().execute(() ->
                    {
                        new Notification("Toggle Lock Failed", sanitizeError(e), Notification.Type.ERROR);
                        loadingAction = false;
                        updateLoadingState();
                    });
                    return null;
                });
    }
    
    /**
     * Nothing is deleted until Delete in the confirmation popup is clicked. The popup hides as
     * soon as the request is sent, not when it completes.
     */
    private void deleteBackup(ServerModels.Backup backup) {
        if (backupFeature == null) return;
        
        Screen currentScreen = ScreenManager.getInstance().getCurrentScreen();
        
        // Create confirmation popup
        PopupWidget.Builder confirmBuilder = new PopupWidget.Builder("Confirm Delete")
                .size(280, 80);
        
        AnimatedButton confirmButton = new AnimatedButton.Builder()
                .label("Delete")
                .accentType(ThemeManager.getAccent("danger"))
                .onClick(() -> {
                    loadingAction = true;
                    updateLoadingState();
                    
                    backupFeature.deleteBackup(backup.uuid)
                            .thenRun(() -> ScreenManager.getInstance().execute(() -> {
                                // The backup is removed from the cache by uuid before the refresh,
                                // so the row disappears without a reload.
                                removeBackupFromCache(backup.uuid);
                                new Notification("Backup Deleted", backup.name + " has been deleted.", Notification.Type.INFO);
                                refreshBackups();
                                loadingAction = false;
                                updateLoadingState();
                            }))
                            .exceptionally(e -> {
                                ScreenManager.getInstance().execute(() -> {
                                    new Notification("Delete Failed", sanitizeError(e), Notification.Type.ERROR);
                                    loadingAction = false;
                                    updateLoadingState();
                                });
                                return null;
                            });
                    
                    confirmBuilder.getWidget().setVisible(false);
                })
                .build();
        
        AnimatedButton cancelButton = new AnimatedButton.Builder()
                .label("Cancel")
                .onClick(() -> confirmBuilder.getWidget().setVisible(false))
                .build();
        
                confirmBuilder.addRow("Delete " + backup.name + "?", false, 20, confirmButton);
                confirmBuilder.addRow("", false, 15, cancelButton);
        
        PopupWidget popup = confirmBuilder.build();
        if (currentScreen != null) {
            currentScreen.addDrawableChild(popup);
            popup.show();
        }
    }

    /**
     * Gathers the current screen and every desktop window whose screen is a SettingsScreen. The
     * contains check skips a screen that is both current and in a window, so no tab is refreshed
     * twice.
     */
    private void refreshBackups() {
        ScreenManager screenManager = ScreenManager.getInstance();
        Screen currentScreen = screenManager.getCurrentScreen();
        List<SettingsScreen> targets = new ArrayList<>();

        if (currentScreen instanceof SettingsScreen) {
            targets.add((SettingsScreen) currentScreen);
        }

        if (screenManager.getDesktopWindowsOverlay() != null) {
            for (ScreenWindowWidget window : screenManager.getDesktopWindowsOverlay().getWindows()) {
                if (window.getScreen() instanceof SettingsScreen) {
                    SettingsScreen windowSettings = (SettingsScreen) window.getScreen();
                    if (!targets.contains(windowSettings)) {
                        targets.add(windowSettings);
                    }
                }
            }
        }

        for (SettingsScreen target : targets) {
            target.refreshTab(BACKUPS_TAB);
        }
    }

    /**
     * The loading indicator stays on while either a load or an action is running; one finishing
     * does not hide it while the other continues.
     */
    private void updateLoadingState() {
        setLoading(loadingBackups || loadingAction);
    }

    /**
     * Replaces the entry with the same uuid in place, keeping its position, or appends it. Backups
     * that are null or lack a uuid are ignored.
     */
    private void upsertBackupInCache(ServerModels.Backup backup) {
        if (backup == null || backup.uuid == null) return;
        for (int i = 0; i < backupCache.size(); i++) {
            ServerModels.Backup existing = backupCache.get(i);
            if (backup.uuid.equals(existing.uuid)) {
                backupCache.set(i, backup);
                return;
            }
        }
        backupCache.add(backup);
    }

    private void removeBackupFromCache(String backupUuid) {
        if (backupUuid == null) return;
        backupCache.removeIf(backup -> backupUuid.equals(backup.uuid));
    }

    /**
     * Walks to the deepest cause, since future failures arrive wrapped. For example, a
     * CompletionException wrapping an IOException with message "Connection refused" yields
     * "Connection refused". A null or blank message becomes "Unknown error".
     */
    private String sanitizeError(Throwable throwable) {
        Throwable root = throwable;
        while (root.getCause() != null) {
            root = root.getCause();
        }
        String message = root.getMessage();
        return (message == null || message.isBlank()) ? "Unknown error" : message;
    }

    /**
     * Parses text that carries a zone or offset and prints it in that same zone as "MMM dd, yyyy
     * HH:mm" in the default locale. Any unparsable text is returned unchanged.
     */
    private String formatDateTime(String isoDateTime) {
        try {
            ZonedDateTime zdt = ZonedDateTime.parse(isoDateTime);
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MMM dd, yyyy HH:mm");
            return zdt.format(formatter);
        } catch (DateTimeParseException e) {
            return isoDateTime;
        }
    }
    
    /**
     * exp is the floor of log base 1024, and it picks the prefix from "KMGTPE". For example, 1536
     * gives exp 1 and 1536/1024 = 1.5, so "1.5 KB"; 1048576 gives exp 2, so "1.0 MB". Values under
     * 1024 print as plain bytes.
     */
    private String humanReadableBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        String pre = ("KMGTPE").charAt(exp - 1) + "";
        return String.format("%.1f %sB", bytes / Math.pow(1024, exp), pre);
    }

    /**
     * A loadStartedAt of 0 means no load is timed, so it never reports a timeout.
     */
    private boolean hasLoadTimedOut() {
        return loadStartedAt > 0 && (System.currentTimeMillis() - loadStartedAt) > LOAD_TIMEOUT_MS;
    }

    private boolean hasInProgressBackups() {
        for (ServerModels.Backup backup : backupCache) {
            if (backup != null && backup.completedAt == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * After the delay, the reload is queued through ScreenManager.execute. If a load is still
     * running then, loadBackups only marks a pending reload.
     */
    private void scheduleNextBackupPoll() {
        if (!pollingBackups) return;
        CompletableFuture.delayedExecutor(POLL_INTERVAL_MS, TimeUnit.MILLISECONDS)
                .execute(() -> {
                    if (!pollingBackups) return;
                    ScreenManager.getInstance().execute(() -> loadBackups(true));
                });
    }

    /**
     * Compares old and new fingerprints as sorted lists, so a different response order alone is
     * not a change. The cache is replaced with the uuid-sorted list only when they differ.
     * ignoredFiles is not part of the fingerprint, so a change in it alone leaves the cache as it
     * is.
     */
    private boolean replaceBackupCache(List<ServerModels.Backup> backups) {
        List<ServerModels.Backup> incoming = new ArrayList<>(backups);
        incoming.sort((b1, b2) -> safe(b1.uuid).compareToIgnoreCase(safe(b2.uuid)));

        List<String> oldFingerprint = new ArrayList<>();
        for (ServerModels.Backup backup : backupCache) {
            oldFingerprint.add(backupFingerprint(backup));
        }
        oldFingerprint.sort(String::compareToIgnoreCase);

        List<String> newFingerprint = new ArrayList<>();
        for (ServerModels.Backup backup : incoming) {
            newFingerprint.add(backupFingerprint(backup));
        }
        newFingerprint.sort(String::compareToIgnoreCase);

        boolean changed = !oldFingerprint.equals(newFingerprint);
        if (changed) {
            backupCache.clear();
            backupCache.addAll(incoming);
        }
        return changed;
    }

    private String backupFingerprint(ServerModels.Backup backup) {
        // A null bytes value appears as "null" in the joined text, so it still differs from 0.
        if (backup == null) return "null";
        return safe(backup.uuid)
                + "|" + safe(backup.name)
                + "|" + backup.bytes
                + "|" + backup.isSuccessful
                + "|" + backup.isLocked
                + "|" + safe(backup.createdAt)
                + "|" + safe(backup.completedAt)
                + "|" + safe(backup.checksum);
    }

    /**
     * Maps null to an empty string so fingerprints and uuid sorting never call methods on null.
     */
    private String safe(String value) {
        return value == null ? "" : value;
    }
    
    /**
     * Stops polling and drops any pending reload. A load already in flight still completes and may
     * refresh the tab, but a waiting poll is discarded when its delay ends.
     */
    public void cleanup() {
        pollingBackups = false;
        pendingLoadBackups = false;
    }
}
