package beldavex.rebase.ui.widgets.editor;

import java.util.function.Consumer;

import beldavex.rebase.ui.screens.editor.lsp.LspDiagnosticEntry;
import beldavex.rebase.ui.screens.editor.lsp.LspSession;
import beldavex.rebase.ui.widgets.editor.plugins.impl.LspDiagnosticsPlugin;

/**
 * The file editor's text area: line numbers, syntax colours for its language (setLanguage), rainbow brackets,
 * and the language server's diagnostics drawn as underlines.
 */
public class CodeEditorWidget extends TextAreaWidget {
    private final LspDiagnosticsPlugin diagnostics = new LspDiagnosticsPlugin();
    private LspSession lspSession;

    public CodeEditorWidget(int x, int y, int width, int height) {
        super(x, y, width, height);
        setPlaceholder("");
        setShowLineNumbers(true);
        registerPlugin(diagnostics);
        setLineDecoration(diagnostics);
    }

    /** Keeps the view where it was (a text box follows new text to the bottom, like a log; a file opens at its top). */
    @Override
    public void setText(String text) {
        float scrollY = getTargetScrollOffsetY();
        super.setText(text);
        setScrollOffsetY(scrollY);
    }

    public void setDiagnosticClickHandler(Consumer<LspDiagnosticEntry> handler) {
        diagnostics.setClickHandler(handler);
    }

    public LspDiagnosticsPlugin getDiagnosticsPlugin() {
        return diagnostics;
    }

    public LspSession getLspSession() {
        return lspSession;
    }

    public void setLspSession(LspSession lspSession) {
        this.lspSession = lspSession;
    }
}
