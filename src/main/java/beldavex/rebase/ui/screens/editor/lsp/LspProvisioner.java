package beldavex.rebase.ui.screens.editor.lsp;

/** Sets up the managed language-server support; so far only its states exist (the LSP work adds the rest). */
public class LspProvisioner {
    public enum ProvisionState { WAITING_CONSENT, INSTALLING, READY, FAILED, DECLINED }
}
