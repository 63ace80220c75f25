package beldavex.rebase.ui.screens.editor.lsp;

import java.nio.file.Path;

import beldavex.rebase.Rebase;
import beldavex.rebase.backend.FileSystemProvider;
import beldavex.rescreen.ui.rescreen.ReScreen;

/**
 * The language servers of one editor. For now it finds none: every file opens without a session and no
 * managed support can be installed (the LSP work fills this in).
 */
public class LspManager {
    public LspManager(Path configDir) {
    }

    /** The session for the file, or null when there is none; onStateChanged is never called here. */
    public LspSession acquireSession(ReScreen screen, FileSystemProvider provider, Path workspaceRoot, Path file,
            String language, Runnable onStateChanged, boolean userInitiated) {
        return null;
    }

    public boolean isLspEnabled() { return Rebase.get().getConfigManager().isLspEnabled(); }

    public boolean supportsProvisioning(String language) { return false; }

    public LspProvisioner.ProvisionState getProvisionState(String language) { return LspProvisioner.ProvisionState.DECLINED; }

    public String getProvisionDetail(String language) { return null; }

    public boolean isManagedSupportInstalled() { return false; }

    public void installManagedSupport(ReScreen screen, Runnable onDone, boolean userInitiated) {
    }

    public Path getManagedSupportDir() { return null; }

    public void close() {
    }
}
