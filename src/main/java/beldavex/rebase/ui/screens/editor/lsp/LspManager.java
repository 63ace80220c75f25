/*
 * Keeps one language-server session per language and workspace root, starts a server process on
 * the first request and reuses it while it is alive. The server command comes from the shared
 * provisioner: the managed install comes first when managed support is on in the config, otherwise
 * only PATH is searched. When neither gives a command, managed support is installed in the
 * background or marked as waiting for the user's consent. Provision state and detail live on the
 * provisioner, which every manager using the same lsp folder shares, so an install started by one
 * manager is seen by all of them.
 */
package beldavex.rebase.ui.screens.editor.lsp;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import beldavex.rebase.Rebase;
import beldavex.rebase.backend.FileSystemProvider;
import beldavex.rebase.config.RebaseConfigManager;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.util.Notification;

/** The language servers of one editor: one session per language and workspace root, plus managed support. */
public class LspManager {
    /**
     * Keyed by the absolute lsp folder, and static, so managers made for the same config folder
     * share one install state and one INSTALLING guard.
     */
    private static final Map<Path, LspProvisioner> PROVISIONERS = new ConcurrentHashMap<>();
    private final LspProvisioner provisioner;
    /**
     * Keyed by "language|root", for example "python|/home/u/proj"; a dead session stays here until
     * acquireSession replaces it under the same key.
     */
    private final Map<String, LspServerSession> sessions = new ConcurrentHashMap<>();

    public LspManager(Path configDir) {
        // Without a config folder this falls back to .rebase in the user's home; the path is made
        // absolute so equal folders map to one provisioner key.
        Path dir = (configDir != null ? configDir : Path.of(System.getProperty("user.home"), ".rebase")).resolve("lsp").toAbsolutePath();
        provisioner = PROVISIONERS.computeIfAbsent(dir, LspProvisioner::new);
    }

    private static RebaseConfigManager config() { return Rebase.get().getConfigManager(); }

    /** The session for the file, or null when there is none yet; onStateChanged runs later (never synchronously). */
    public LspSession acquireSession(ReScreen screen, FileSystemProvider provider, Path workspaceRoot, Path file,
            String language, Runnable onStateChanged, boolean userInitiated) {
        // Null here means no LSP for this file at all: LSP is off, the file or language is
        // missing, or the language has no entry in the server table, so nothing is offered or
        // installed.
        if (!isLspEnabled() || language == null || file == null || !supportsProvisioning(language)) return null;
        // A file outside any workspace uses its own folder as the root, so each such folder gets
        // its own server.
        Path root = (workspaceRoot != null ? workspaceRoot : file.toAbsolutePath().getParent()).toAbsolutePath();
        String key = language + "|" + root;
        LspServerSession s = sessions.get(key);
        // A living session is reused; a dead one falls through and is replaced below under the
        // same key.
        if (s != null && s.isAlive()) return s;
        // With managed support on, the managed binary wins and PATH is the fallback; with it off,
        // a managed install is ignored and only PATH is searched.
        List<String> cmd = config().isLspManagedSupportEnabled() ? provisioner.serverCommand(language)
                : LspProvisioner.pathCommand(language);
        if (cmd == null) {
            // With no command the caller gets null; managed support may be installed or offered,
            // and onStateChanged tells the caller when to ask again.
            offerManagedSupport(screen, onStateChanged, userInitiated);
            return null;
        }
        try {
            // Starting the process can throw, and a session is stored only after its constructor
            // returns.
            s = new LspServerSession(cmd, root);
            sessions.put(key, s);
            return s;
        } catch (IOException e) {
            // A start failure is recorded on the shared provisioner, so getProvisionState reports
            // FAILED with this detail until an install or a remove changes the state.
            provisioner.state = LspProvisioner.ProvisionState.FAILED;
            provisioner.detail = "Server failed to start: " + e.getMessage();
            return null;
        }
    }

    /**
     * A user request, or a config that does not ask first, installs at once. Otherwise consent is
     * requested only while no state is recorded, so FAILED or DECLINED is not overwritten and the
     * notification is not repeated for later files.
     */
    private void offerManagedSupport(ReScreen screen, Runnable onStateChanged, boolean userInitiated) {
        RebaseConfigManager c = config();
        // Nothing happens while managed support is off or an install is already running.
        if (!c.isLspManagedSupportEnabled() || provisioner.state == LspProvisioner.ProvisionState.INSTALLING) return;
        if (userInitiated || !c.isLspAskBeforeDownload()) {
            installManagedSupport(screen, onStateChanged, userInitiated);
        } else if (provisioner.state == null) {
            provisioner.state = LspProvisioner.ProvisionState.WAITING_CONSENT;
            provisioner.detail = "Managed support is missing: click the LSP status to download it";
            if (c.isLspShowSetupPrompts())
                new Notification("LSP Setup", "Language support is missing. Click the LSP status to set it up.", Notification.Type.INFO);
            // The callback goes to a pool thread, which keeps the promise that it does not run
            // synchronously inside acquireSession.
            if (onStateChanged != null) CompletableFuture.runAsync(onStateChanged);
        }
    }

    public boolean isLspEnabled() { return config().isLspEnabled(); }

    public boolean supportsProvisioning(String language) { return language != null && LspProvisioner.SERVERS.containsKey(language); }

    public LspProvisioner.ProvisionState getProvisionState(String language) {
        // A recorded state wins; only when there is none is READY or NOT_INSTALLED read from the
        // files on disk. The language is not consulted, because one install covers every server.
        if (provisioner.state != null) return provisioner.state;
        return provisioner.isInstalled() ? LspProvisioner.ProvisionState.READY : LspProvisioner.ProvisionState.NOT_INSTALLED;
    }

    public String getProvisionDetail(String language) { return provisioner.detail; }

    public boolean isManagedSupportInstalled() { return provisioner.isInstalled(); }

    public boolean isManagedRuntimeInstalled() { return LspProvisioner.isRuntimeInstalled(); }

    /** Installs (or repairs) the managed support in the background; onDone runs afterwards on the UI thread. */
    public void installManagedSupport(ReScreen screen, Runnable onDone, boolean userInitiated) {
        // A call made while an install runs returns here, so neither its notification nor its
        // onDone runs.
        if (provisioner.state == LspProvisioner.ProvisionState.INSTALLING) return;
        provisioner.state = LspProvisioner.ProvisionState.INSTALLING;
        new Notification("LSP Setup", "Installing managed language support", Notification.Type.INFO);
        // install blocks for up to ten minutes, so it runs on a pool thread. onDone is queued on
        // the screen manager whether the install succeeded or failed.
        CompletableFuture.runAsync(() -> {
            boolean ok = provisioner.install();
            new Notification("LSP Setup", ok ? "Managed support ready" : provisioner.detail,
                    ok ? Notification.Type.SUCCESS : Notification.Type.ERROR);
            if (onDone != null) ScreenManager.getInstance().execute(onDone);
        });
    }

    public Path getManagedSupportDir() { return provisioner.getDir(); }

    public void removeManagedSupport() {
        // Sessions are shut down before the folder is deleted, because managed servers run from
        // that folder.
        close();
        try {
            provisioner.remove();
        } catch (IOException e) {
            new Notification("LSP Setup", "Remove failed: " + e.getMessage(), Notification.Type.ERROR);
        }
    }

    public void close() {
        sessions.values().forEach(LspServerSession::shutdown);
        sessions.clear();
    }
}
