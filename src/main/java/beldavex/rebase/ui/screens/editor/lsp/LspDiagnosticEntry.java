package beldavex.rebase.ui.screens.editor.lsp;

/** One diagnostic a language server published for a file; lines and columns are 0-based as in LSP. */
public record LspDiagnosticEntry(int startLine, int startCol, int endLine, int endCol, int severity, String message) {
    /** The end line, never before the start. */
    public int safeEndLine() {
        return Math.max(startLine, endLine);
    }

    /** The end column, never before the start on a one-line range and never negative. */
    public int safeEndCol() {
        return safeEndLine() > startLine ? Math.max(0, endCol) : Math.max(startCol, endCol);
    }
}
