package beldavex.rebase.ui.screens.editor.lsp;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.ApplyWorkspaceEditResponse;
import org.eclipse.lsp4j.Range;
import org.eclipse.lsp4j.ShowDocumentResult;
import org.eclipse.lsp4j.WorkspaceEdit;

/**
 * A running language server for one workspace, as the file editor uses it (LspServerSession is the lsp4j one).
 * It hands diagnostics to editors with LspDiagnosticsPlugin.publish(this, file, entries).
 */
public abstract class LspSession {
    public abstract void openDocument(Path file, String text, String languageId);

    /** Sends the file's full text after an edit. */
    public abstract void scheduleDidChange(Path file, String fullText);

    public abstract void closeDocument(Path file);

    public abstract boolean isReady();

    public abstract void setClientBridge(ClientBridge bridge);

    public abstract CompletableFuture<HoverInfo> hover(Path file, String text, String language, int line, int col);

    public abstract CompletableFuture<List<CodeActionItem>> codeActions(Path file, String text, String language,
            int startLine, int startCol, int endLine, int endCol, boolean quickFixOnly);

    public abstract CompletableFuture<ActionResult> executeCodeAction(Path file, String text, String language, CodeActionItem action);

    public abstract CompletableFuture<List<DefinitionTarget>> definitions(Path file, String text, String language, int line, int col);

    /** Short state for the status bar ("Starting", "Error", ...); never null. */
    public abstract String getStatusLabel();

    public abstract String getStatusDetail();

    /** What the server may ask of the editor. */
    public interface ClientBridge {
        CompletableFuture<ApplyWorkspaceEditResponse> applyWorkspaceEdit(WorkspaceEdit edit, String label);

        CompletableFuture<ShowDocumentResult> showDocument(String uri, Range selection);
    }

    public record HoverInfo(String content, boolean markdown) {
    }

    public record CodeActionItem(String title, String kind, boolean preferred, String disabledReason) {
        public boolean isDisabled() { return disabledReason != null; }

        public boolean isQuickFix() { return kind != null && kind.startsWith("quickfix"); }
    }

    public record ActionResult(boolean success, String message) {
    }

    public record DefinitionTarget(Path path, Range range, Range selectionRange, String uri) {
    }
}
