package beldavex.rebase.ui.screens.editor.lsp;

/**
 * A running language server for one workspace. Only the type exists so far (the code editor keeps its session);
 * the LSP work fills it in. It hands diagnostics to editors with LspDiagnosticsPlugin.publish(this, file, entries).
 */
public class LspSession {
}
