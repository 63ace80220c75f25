/*
 * Builds the launcher's main menu: a header, then one scrolling column with fixed entries, a group
 * for each local instance and, when signed in, a group for each BeldaVex server fetched
 * asynchronously. Buttons open other screens through ScreenManager and pass this screen as their
 * parent. The settings screens are anonymous SettingsScreen subclasses whose removed() persists
 * the edits: an instance is saved to disk, and a BeldaVex server's changed startup variables are
 * sent one at a time. API callbacks hop back onto the UI with ScreenManager.execute before they
 * touch widgets.
 */
package beldavex.rebase.ui.screens;

import beldavex.rebase.Rebase;
import beldavex.rebase.backend.BackendConfig;
import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rebase.beldavex.api.models.ServerModels;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.instance.InstanceRepairer;
import beldavex.rebase.resource.ResourceType;
import beldavex.rebase.ui.screens.resources.ResourceBrowserScreen;
import beldavex.rebase.backend.FileSystemProvider;
import beldavex.rebase.ui.screens.editor.FileEditorScreen;
import beldavex.rebase.ui.screens.editor.workspace.WorkspaceManager;
import beldavex.rebase.settings.controllers.JavaManagerController;
import beldavex.rebase.settings.controllers.LspSettingsController;
import beldavex.rebase.settings.controllers.PresetSettingsController;
import beldavex.rebase.settings.controllers.VersionSettingsController;
import beldavex.rebase.settings.controllers.BeldaVexAccountSettingsController;
import beldavex.rebase.settings.controllers.BeldaVexBackupSettingsController;
import beldavex.rebase.settings.controllers.ThemeController;
import beldavex.rebase.ui.screens.auth.BeldaVexLoginScreen;
import beldavex.rebase.ui.screens.feedback.FeedbackBoardScreen;
import beldavex.rebase.ui.screens.notification.InboxScreen;
import beldavex.rebase.util.RebaseLogger;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.rescreen.Container;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.rescreen.layout.ManagedLayout;
import beldavex.rescreen.ui.settings.Setting;
import beldavex.rescreen.ui.settings.SettingsScreen;
import beldavex.rescreen.ui.widgets.AnimatedButton;
import beldavex.rescreen.ui.widgets.IconButton;
import beldavex.rescreen.util.Notification;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/** The screen Rebase opens with: one entry for each thing the launcher does. */
public class HomeScreen extends ReScreen {
    private Container entries;
    private AnimatedButton loginEntry;

    @Override
    public void init() {
        super.init();
        header().addLeft(new IconButton.Builder().label(Rebase.get().getName()).transparent(true).active(false).build());
        header().build();
        // The container keeps 5 pixels on each side and starts below the 40-pixel header;
        // updatePositions reapplies the same margins on resize.
        entries = createContainer("home", 5, 40, width - 10, height - 45)
                .layout(new ManagedLayout()).columns(1).padding(6).scrolling(true);
        setActiveContainer(entries);
        // Kept in a field so tick can relabel it when the account changes.
        loginEntry = addEntry(accountLabel(), this::openLogin);
        addEntry("Inbox", () -> openLoggedIn(new InboxScreen(this)));
        addEntry("Feedback", () -> openLoggedIn(new FeedbackBoardScreen(this)));
        addEntry("Settings", this::openSettings);
        addEntry("Editor", this::openEditor);
        addEntry("Terminal", () -> ScreenManager.getInstance().setScreen(new TerminalScreen(this, null)));
        addEntry("Resources", () -> ScreenManager.getInstance().setScreen(new ResourceBrowserScreen(this, null, ResourceType.MODPACK, false, null, false, null)));
        // Local instances are listed at once; the servers' groups arrive later and are appended
        // after them.
        for (Instance instance : Rebase.get().getInstanceManager().getLocalInstances()) addInstance(instance);
        if (BeldaVex.getInstance().isLoggedIn()) addBeldaVexServers();
    }

    /** The account's BeldaVex servers, each an instance with a BELDAVEX backend; their settings hold the backups. */
    private void addBeldaVexServers() {
        // Captures the current container, because init may run again before the API answers and
        // replace entries.
        Container target = entries;
        BeldaVex.getInstance().getApi().getServers().thenAccept(servers -> ScreenManager.getInstance().execute(() -> {
            if (target != entries) return; // the screen was built again meanwhile
            for (ServerModels.ClientServerView server : servers) {
                // The path is empty, so openFiles falls back to "/" for this server.
                Instance instance = new Instance(server.name, "unknown", "");
                instance.setServer(true);
                // openServerSettings and the file workspace read this identifier back to address
                // the server.
                instance.setBackendConfig(new BackendConfig("BELDAVEX", java.util.Map.of("identifier", server.identifier)));
                entries.addWidget(new Setting.Builder(server.name + " (BeldaVex)").addRow("", false, 20,
                        button("Settings", () -> openServerSettings(instance)), button("Files", () -> openFiles(instance))).build());
            }
        })).exceptionally(e -> {
            // A failed listing is only logged, and the screen keeps its local entries.
            RebaseLogger.log("Could not list the BeldaVex servers: " + e.getMessage());
            return null;
        });
    }

    /**
     * A BeldaVex server's settings: its backups (which stop refreshing when the screen is left) and its version, software
     * and build, bound to the server's startup variables; each variable changed there is sent when the screen is left.
     */
    private void openServerSettings(Instance instance) {
        String identifier = instance.getBackendConfig().get("identifier");
        BeldaVex.getInstance().getApi().getServerStartupConfig(identifier).whenComplete((config, error) -> ScreenManager.getInstance().execute(() -> {
            Map<String, String> sent = new HashMap<>();
            // config is read only when there was no error, so a failed request never touches it. A
            // missing or non-map variables entry leaves both maps empty and reports "none".
            if (error == null && config.get("variables") instanceof Map<?, ?> loaded) loaded.forEach((key, value) -> sent.put(String.valueOf(key), String.valueOf(value)));
            else new Notification("Error", "Could not load the startup variables: " + (error != null ? error.getMessage() : "none"), Notification.Type.ERROR);
            // sent holds what the server has, and variables is the working copy the version
            // controller edits. Example: sent is {A=1}, the user sets A=2 and adds B=3; on
            // leaving, both keys differ and both are sent.
            Map<String, String> variables = new HashMap<>(sent);
            VersionSettingsController version = new VersionSettingsController(instance);
            version.bindToRemoteVariables(variables);
            // A one-slot array lets the removed() override reach the controller, which can only be
            // built once the settings screen it takes exists.
            BeldaVexBackupSettingsController[] backups = new BeldaVexBackupSettingsController[1];
            SettingsScreen settings = new SettingsScreen(this) {
                @Override
                public void removed() {
                    super.removed();
                    // Stops the backups' refreshing before the variables are pushed.
                    backups[0].cleanup();
                    variables.forEach((key, value) -> {
                        // put returns the previous value and records the new one, so a key is sent
                        // only when it changed (a new key returns null and is sent), and a later
                        // removed() does not send it again. Each failure is reported on the UI
                        // thread without stopping the other updates.
                        if (value.equals(sent.put(key, value))) return;
                        BeldaVex.getInstance().getApi().updateServerStartupVariable(identifier, key, value).exceptionally(e -> {
                            ScreenManager.getInstance().execute(() -> new Notification("Error", "Could not change " + key + ": " + e.getMessage(), Notification.Type.ERROR));
                            return null;
                        });
                    });
                }
            };
            backups[0] = new BeldaVexBackupSettingsController(settings, instance);
            ScreenManager.getInstance().setScreen(settings.addTab("Backups", backups[0]::getSettings).addTab("Version", version::getSettings));
        }));
    }

    /** One group per instance, with a button for each thing that can be done with it. */
    private void addInstance(Instance instance) {
        // Every instance gets the same five buttons; Resources opens on plugins or mods, depending
        // on how the instance installs them.
        entries.addWidget(new Setting.Builder(instance.getName()).addRow("", false, 20,
                button("Settings", () -> openInstanceSettings(instance)),
                button("Start script", () -> writeStartScript(instance)),
                button("Files", () -> openFiles(instance)),
                button("Console", () -> ScreenManager.getInstance().setScreen(new TerminalScreen(this, instance))),
                button("Resources", () -> ScreenManager.getInstance().setScreen(new ResourceBrowserScreen(this, instance,
                        instance.shouldInstallModsAsPlugins() ? ResourceType.PLUGIN : ResourceType.MOD, instance.isServer(), null, false, null)))).build());
    }

    /** The file editor on the universal workspace. */
    private void openEditor() {
        new WorkspaceManager().setActiveWorkspace("universal");
        ScreenManager.getInstance().setScreen(new FileEditorScreen(this, null, null, Rebase.get().getConfigManager().getApplicationDir()));
    }

    /** The file editor on the instance's folder ("/" on a BeldaVex server) through its backend, as a workspace named after it. */
    private void openFiles(Instance instance) {
        // A null or blank path, as on BeldaVex servers, means the backend's root.
        String folder = instance.getPath() == null || instance.getPath().isBlank() ? "/" : instance.getPath();
        WorkspaceManager workspaces = new WorkspaceManager();
        // A workspace already registered for the folder is reused as it is, so its remote fields
        // are set only when it is first created.
        WorkspaceManager.Workspace ws = workspaces.findByPath(folder);
        if (ws == null) {
            ws = workspaces.addLocalWorkspace(instance.getName(), folder, true);
            FileSystemProvider files = instance.getBackend().getFileSystem();
            // Any filesystem type other than exactly "LOCAL" marks the workspace remote, with the
            // backend's host.
            ws.remote = !"LOCAL".equals(files.getMetadata("type"));
            ws.remoteHost = files.getMetadata("host");
            workspaces.updateWorkspace(ws);
        }
        workspaces.setActiveWorkspace(ws.id);
        ScreenManager.getInstance().setScreen(new FileEditorScreen(this, instance, Path.of(folder), Rebase.get().getConfigManager().getApplicationDir()));
    }

    private static AnimatedButton button(String label, Runnable action) {
        return new AnimatedButton.Builder().label(label).onClick(action).build();
    }

    /** The instance's settings; what is chosen there is saved with the instance when the screen is left. */
    private void openInstanceSettings(Instance instance) {
        ScreenManager.getInstance().setScreen(new SettingsScreen(this) {
            @Override
            public void removed() {
                super.removed();
                try {
                    // Runs whenever the settings screen is replaced, including when the user goes
                    // back.
                    instance.save();
                } catch (java.io.IOException e) {
                    new Notification("Error", "Could not save " + instance.getName() + ": " + e.getMessage(), Notification.Type.ERROR);
                }
            }
        }.addTab("Version", new VersionSettingsController(instance)::getSettings));
    }

    private void writeStartScript(Instance instance) {
        // The script is written asynchronously, and the result notification is posted on the UI
        // thread.
        InstanceRepairer.createStartScript(instance).whenComplete((v, e) -> ScreenManager.getInstance().execute(() -> {
            if (e == null) new Notification("Start Script", "Written in " + instance.getPath(), Notification.Type.SUCCESS);
            else new Notification("Error", "Could not write the start script: " + e.getMessage(), Notification.Type.ERROR);
        }));
    }

    private AnimatedButton addEntry(String label, Runnable action) {
        AnimatedButton entry = new AnimatedButton.Builder().label(label).size(200, 20).onClick(action).build();
        entries.addWidget(entry);
        return entry;
    }

    /** The signed-in account's name, or "Log in". */
    private static String accountLabel() {
        BeldaVex bv = BeldaVex.getInstance();
        // Tries display name, then username, then email, and takes the first that is not null. A
        // blank pick is not skipped, so a display name of "" gives "Log in" even when a username
        // exists.
        String name = bv.getDisplayName() != null ? bv.getDisplayName() : bv.getUsername() != null ? bv.getUsername() : bv.getEmail();
        return name != null && !name.isBlank() ? name : "Log in";
    }

    /** Logging in again (e.g. as another account) goes through the browser even with a live session. */
    private void openLogin() {
        BeldaVexLoginScreen login = new BeldaVexLoginScreen(this, null);
        login.setForceLogin(BeldaVex.getInstance().isLoggedIn());
        ScreenManager.getInstance().setScreen(login);
    }

    private void openLoggedIn(Screen screen) {
        // The target screen is built before the check but shown only when signed in; otherwise the
        // login screen opens in its place.
        ScreenManager.getInstance().setScreen(BeldaVex.getInstance().isLoggedIn() ? screen : new BeldaVexLoginScreen(this, null));
    }

    private void openSettings() {
        ThemeController themes = new ThemeController();
        // Held in a variable because the Presets controller takes the settings screen itself.
        SettingsScreen settingsScreen = new SettingsScreen(this);
        ScreenManager.getInstance().setScreen(settingsScreen
                .addTab("Themes", themes::getThemeSettings)
                .addTab("Accents", themes::getAccentSettings)
                .addTab("Account", new BeldaVexAccountSettingsController()::getSettings)
                .addTab("Java", new JavaManagerController()::getSettings)
                .addTab("LSP", new LspSettingsController(Rebase.get().getConfigManager())::getSettings)
                .addTab("Presets", new PresetSettingsController(settingsScreen)::getSettings));
    }

    @Override
    public void tick() {
        // Relabels on every tick, so logging in or out elsewhere shows here without rebuilding the
        // screen.
        if (loginEntry != null) loginEntry.setMessage(accountLabel());
        super.tick();
    }

    @Override
    public void updatePositions() {
        super.updatePositions();
        // Same margins as in init, so the list follows the window size.
        if (entries != null) entries.setSize(width - 10, height - 45);
    }
}
