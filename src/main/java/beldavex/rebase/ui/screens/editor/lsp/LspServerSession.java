/*
 * Starts a language server as a child process and speaks LSP to it over the process's stdin and
 * stdout, serving both as the editor's session and as the client that receives the server's
 * requests and notifications. The constructor sends initialize at once, and that future gates
 * hover, code action and definition requests. Document open, change and close notifications are
 * chained behind it so they reach the server in call order. Code actions from the latest reply are
 * kept by title for executeCodeAction, and published diagnostics are kept per URI for code action
 * contexts and forwarded to the editor's diagnostics plugin.
 */
package beldavex.rebase.ui.screens.editor.lsp;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.lsp4j.*;
import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.jsonrpc.messages.Either;
import org.eclipse.lsp4j.launch.LSPLauncher;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.LanguageServer;

import beldavex.rebase.ui.widgets.editor.plugins.impl.LspDiagnosticsPlugin;

/** A language server process spoken to over stdio with lsp4j. */
public class LspServerSession extends LspSession implements LanguageClient {
    private final Process process;
    private final LanguageServer server;
    /**
     * Completes once the initialize reply is handled, or normally with null after a failure, so
     * waiting on it never throws; status tells the two apart.
     */
    private final CompletableFuture<Void> initialized;
    private CompletableFuture<Void> notifications; // the document notifications, sent once initialized in the order they were made
    /**
     * Keyed by file URI and present only while the server has the document open, holding the last
     * version sent: open then two edits send versions 1, 2, 3.
     */
    private final Map<String, Integer> versions = new ConcurrentHashMap<>();
    /**
     * Holds only the actions of the most recent codeActions reply, by title; each reply clears it.
     */
    private final Map<String, CodeAction> actions = new ConcurrentHashMap<>();
    /**
     * Volatile because server requests read it on lsp4j's listening thread while the editor sets
     * it from its own.
     */
    private volatile ClientBridge bridge;
    /**
     * status goes from Starting to Ready or Error when initialize finishes; detail holds the
     * server name, the error message, or the latest showMessage text.
     */
    private volatile String status = "Starting", detail = "";
    private volatile List<String> commands = List.of(); // the commands the server runs with workspace/executeCommand

    public LspServerSession(List<String> command, Path root) throws java.io.IOException {
        // The server's stderr is dropped, so only stdout carries protocol messages.
        process = new ProcessBuilder(command).directory(root.toFile()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Passing this as the client routes the server's notifications and requests to the methods
        // below.
        Launcher<LanguageServer> launcher = LSPLauncher.createClientLauncher(this, process.getInputStream(), process.getOutputStream());
        server = launcher.getRemoteProxy();
        // Listening has to start before initialize is sent, or its reply would never be read.
        launcher.startListening();
        InitializeParams init = new InitializeParams();
        // The editor's own pid, as LSP asks, so the server can tell whether its parent is still
        // alive.
        init.setProcessId((int) ProcessHandle.current().pid());
        // A single workspace folder at root; for a filesystem root getFileName is null and valueOf
        // gives the text "null".
        init.setWorkspaceFolders(List.of(new WorkspaceFolder(root.toUri().toString(), String.valueOf(root.getFileName()))));
        ClientCapabilities caps = new ClientCapabilities();
        TextDocumentClientCapabilities text = new TextDocumentClientCapabilities();
        text.setPublishDiagnostics(new PublishDiagnosticsCapabilities(true));
        text.setHover(new HoverCapabilities(List.of(MarkupKind.PLAINTEXT, MarkupKind.MARKDOWN), false));
        CodeActionCapabilities ca = new CodeActionCapabilities();
        ca.setCodeActionLiteralSupport(new CodeActionLiteralSupportCapabilities(new CodeActionKindCapabilities(List.of("", "quickfix", "refactor", "source"))));
        text.setCodeAction(ca);
        // Link support is declared, so replies may be LocationLinks, which definitions handles.
        text.setDefinition(new DefinitionCapabilities(false, true));
        caps.setTextDocument(text);
        WorkspaceClientCapabilities ws = new WorkspaceClientCapabilities();
        ws.setApplyEdit(true);
        ws.setWorkspaceEdit(new WorkspaceEditCapabilities(true));
        caps.setWorkspace(ws);
        caps.setWindow(new WindowClientCapabilities());
        caps.getWindow().setShowDocument(new ShowDocumentCapabilities(true));
        init.setCapabilities(caps);
        // The initialized notification goes out only after the reply, and before this future
        // completes, so queued document notifications always follow it.
        initialized = server.initialize(init).thenAccept(r -> {
            server.initialized(new InitializedParams());
            // Command names are kept so codeActions can drop actions whose only work is a command
            // the server never listed.
            if (r.getCapabilities().getExecuteCommandProvider() != null) commands = r.getCapabilities().getExecuteCommandProvider().getCommands();
            status = "Ready";
            // Without server info the label falls back to the first word of the launch command.
            detail = r.getServerInfo() != null ? r.getServerInfo().getName() : command.getFirst();
        }).exceptionally(e -> {
            // A failed start or rejected initialize becomes Error; returning null completes the
            // future normally, so chained stages still run.
            status = "Error";
            detail = String.valueOf(e.getMessage());
            return null;
        });
        // The notification chain begins at the handshake, so no document notification can precede
        // it.
        notifications = initialized;
    }

    private static String uri(Path file) { return file.toUri().toString(); }

    /**
     * Synchronized so each caller appends to the latest tail; two unsynchronized thenRun calls
     * could chain off the same future and run in either order.
     */
    private synchronized void notifyInOrder(Runnable notification) { notifications = notifications.thenRun(notification); }

    @Override
    public void openDocument(Path file, String text, String languageId) {
        notifyInOrder(() -> {
            if (versions.putIfAbsent(uri(file), 1) != null) return; // already open: edits follow as didChange
            server.getTextDocumentService().didOpen(new DidOpenTextDocumentParams(new TextDocumentItem(uri(file), languageId, 1, text)));
        });
    }

    @Override
    public void scheduleDidChange(Path file, String fullText) {
        notifyInOrder(() -> {
            // merge adds one to the stored version (1 becomes 2), and that number goes out with
            // the full text as a single whole-document change.
            int v = versions.merge(uri(file), 1, Integer::sum);
            server.getTextDocumentService().didChange(new DidChangeTextDocumentParams(
                    new VersionedTextDocumentIdentifier(uri(file), v), List.of(new TextDocumentContentChangeEvent(fullText))));
        });
    }

    @Override
    public void closeDocument(Path file) {
        notifyInOrder(() -> {
            // Only a file still open is closed, so a second close sends nothing.
            if (versions.remove(uri(file)) != null)
                server.getTextDocumentService().didClose(new DidCloseTextDocumentParams(new TextDocumentIdentifier(uri(file))));
        });
    }

    @Override
    public boolean isReady() { return initialized.isDone() && "Ready".equals(status); }

    @Override
    public void setClientBridge(ClientBridge bridge) { this.bridge = bridge; }

    @Override
    public CompletableFuture<HoverInfo> hover(Path file, String text, String language, int line, int col) {
        return initialized.thenCompose(v -> server.getTextDocumentService().hover(
                new HoverParams(new TextDocumentIdentifier(uri(file)), new Position(line, col)))).thenApply(h -> {
            if (h == null || h.getContents() == null) return null;
            // MarkupContent form: its kind says whether the text is markdown.
            if (h.getContents().isRight()) return new HoverInfo(h.getContents().getRight().getValue(), MarkupKind.MARKDOWN.equals(h.getContents().getRight().getKind()));
            StringBuilder sb = new StringBuilder();
            // Legacy form: plain strings and MarkedString values joined by newlines and treated as
            // markdown, so ["a", {lang, "b"}] gives "a\nb".
            for (Either<String, MarkedString> m : h.getContents().getLeft())
                sb.append(sb.isEmpty() ? "" : "\n").append(m.isLeft() ? m.getLeft() : m.getRight().getValue());
            // An empty list gives null, the same as no hover.
            return sb.isEmpty() ? null : new HoverInfo(sb.toString(), true);
        });
    }

    @Override
    public CompletableFuture<List<CodeActionItem>> codeActions(Path file, String text, String language, int startLine, int startCol,
            int endLine, int endCol, boolean quickFixOnly) {
        Range range = new Range(new Position(startLine, startCol), new Position(endLine, endCol));
        List<Diagnostic> diags = new ArrayList<>();
        for (Diagnostic d : lastDiagnostics.getOrDefault(uri(file), List.of()))
            if (d.getRange().getStart().getLine() <= endLine && d.getRange().getEnd().getLine() >= startLine) diags.add(d);
        CodeActionContext ctx = new CodeActionContext(diags);
        if (quickFixOnly) ctx.setOnly(List.of(CodeActionKind.QuickFix));
        return initialized.thenCompose(v -> server.getTextDocumentService().codeAction(
                new CodeActionParams(new TextDocumentIdentifier(uri(file)), range, ctx))).thenApply(list -> {
            actions.clear();
            List<CodeActionItem> out = new ArrayList<>();
            if (list == null) return out;
            for (Either<Command, CodeAction> e : list) {
                String kind = e.isRight() ? e.getRight().getKind() : null;
                // A kind passes if it equals an allowed kind or is a dotted sub-kind of it:
                // quickfix.import passes for quickfix, quickfixes does not; bare Commands have no
                // kind and are dropped when filtering.
                if (ctx.getOnly() != null && (kind == null || ctx.getOnly().stream().noneMatch(k -> kind.equals(k) || kind.startsWith(k + ".")))) continue;
                // A bare Command is wrapped in a CodeAction titled after it, so both forms are
                // stored and run alike.
                CodeAction a = e.isRight() ? e.getRight() : new CodeAction(e.getLeft().getTitle());
                if (e.isLeft()) a.setCommand(e.getLeft());
                if (a.getEdit() == null && (a.getCommand() == null || !commands.contains(a.getCommand().getCommand()))) continue; // nothing this client can carry out
                // A later action with the same title replaces an earlier one here while both stay
                // in the returned list.
                actions.put(a.getTitle(), a);
                out.add(new CodeActionItem(a.getTitle(), a.getKind(), Boolean.TRUE.equals(a.getIsPreferred()),
                        a.getDisabled() != null ? a.getDisabled().getReason() : null));
            }
            return out;
        });
    }

    @Override
    public CompletableFuture<ActionResult> executeCodeAction(Path file, String text, String language, CodeActionItem action) {
        // Only titles from the most recent codeActions reply can be found.
        CodeAction a = actions.get(action.title());
        if (a == null) return CompletableFuture.completedFuture(new ActionResult(false, "Action no longer available"));
        CompletableFuture<CodeAction> resolved = a.getEdit() == null && a.getCommand() == null
                ? server.getTextDocumentService().resolveCodeAction(a) : CompletableFuture.completedFuture(a);
        // The edit is applied through the bridge first; the command runs only when that succeeded
        // or there was no edit, and its result is ignored.
        return resolved.thenCompose(r -> {
            // With no bridge or no edit, this step counts as applied.
            CompletableFuture<Boolean> applied = r.getEdit() == null || bridge == null ? CompletableFuture.completedFuture(true)
                    : bridge.applyWorkspaceEdit(r.getEdit(), r.getTitle()).thenApply(ApplyWorkspaceEditResponse::isApplied);
            return applied.thenCompose(ok -> !ok || r.getCommand() == null ? CompletableFuture.completedFuture(ok)
                    : server.getWorkspaceService().executeCommand(new ExecuteCommandParams(r.getCommand().getCommand(), r.getCommand().getArguments()))
                            .thenApply(x -> true));
        }).thenApply(ok -> new ActionResult(ok, ok ? "Applied " + action.title() : "Edit not applied"));
    }

    @Override
    public CompletableFuture<List<DefinitionTarget>> definitions(Path file, String text, String language, int line, int col) {
        return initialized.thenCompose(v -> server.getTextDocumentService().definition(
                new DefinitionParams(new TextDocumentIdentifier(uri(file)), new Position(line, col)))).thenApply(res -> {
            List<DefinitionTarget> out = new ArrayList<>();
            if (res == null) return out;
            // A Location has one range, used for both; a LocationLink gives the whole target and
            // the part to select.
            if (res.isLeft()) for (Location l : res.getLeft()) out.add(target(l.getUri(), l.getRange(), l.getRange()));
            else for (LocationLink l : res.getRight()) out.add(target(l.getTargetUri(), l.getTargetRange(), l.getTargetSelectionRange()));
            return out;
        });
    }

    private static DefinitionTarget target(String uri, Range range, Range sel) {
        Path p = null;
        // A URI that is invalid or not a file path leaves path null, while the raw uri is still
        // returned.
        try { p = Path.of(java.net.URI.create(uri)); } catch (RuntimeException ignored) { }
        return new DefinitionTarget(p, range, sel, uri);
    }

    @Override
    public String getStatusLabel() { return process.isAlive() ? status : "Stopped"; }

    @Override
    public String getStatusDetail() { return detail; }

    public boolean isAlive() { return process.isAlive(); }

    public void shutdown() {
        try {
            // Shutdown is asked only after the handshake and while the process lives, waiting at
            // most two seconds; a timeout or failure skips exit and goes straight to destroy.
            if (initialized.isDone() && process.isAlive()) server.shutdown().get(2, java.util.concurrent.TimeUnit.SECONDS);
            server.exit();
        } catch (Exception ignored) {
        }
        process.destroy();
    }

    // ---- LanguageClient ----

    private final Map<String, List<Diagnostic>> lastDiagnostics = new ConcurrentHashMap<>();

    @Override
    public void publishDiagnostics(PublishDiagnosticsParams params) {
        List<LspDiagnosticEntry> entries = new ArrayList<>();
        for (Diagnostic d : params.getDiagnostics()) {
            Range r = d.getRange();
            // A missing severity becomes 1, which LSP defines as Error.
            entries.add(new LspDiagnosticEntry(r.getStart().getLine(), r.getStart().getCharacter(), r.getEnd().getLine(),
                    r.getEnd().getCharacter(), d.getSeverity() == null ? 1 : d.getSeverity().getValue(), d.getMessage()));
        }
        // Each publish replaces the file's previous list, which codeActions reads for its context.
        lastDiagnostics.put(params.getUri(), params.getDiagnostics());
        Path file;
        // Diagnostics for a non-file URI are kept for code actions but not shown in any editor.
        try { file = Path.of(java.net.URI.create(params.getUri())); } catch (RuntimeException e) { return; }
        LspDiagnosticsPlugin.publish(this, file, entries);
    }

    @Override
    public CompletableFuture<ApplyWorkspaceEditResponse> applyEdit(ApplyWorkspaceEditParams params) {
        ClientBridge b = bridge;
        // Without a bridge the server is told the edit was not applied.
        return b == null ? CompletableFuture.completedFuture(new ApplyWorkspaceEditResponse(false)) : b.applyWorkspaceEdit(params.getEdit(), params.getLabel());
    }

    @Override
    public CompletableFuture<ShowDocumentResult> showDocument(ShowDocumentParams params) {
        ClientBridge b = bridge;
        return b == null ? CompletableFuture.completedFuture(new ShowDocumentResult(false)) : b.showDocument(params.getUri(), params.getSelection());
    }

    @Override
    public CompletableFuture<List<Object>> configuration(ConfigurationParams params) {
        List<Object> out = new ArrayList<>();
        // One null per requested item, meaning no setting, so the reply has the length the server
        // expects.
        for (int i = 0; i < params.getItems().size(); i++) out.add(null);
        return CompletableFuture.completedFuture(out);
    }

    @Override
    public CompletableFuture<Void> registerCapability(RegistrationParams params) { return CompletableFuture.completedFuture(null); }

    @Override
    public void telemetryEvent(Object object) {
    }

    @Override
    public void showMessage(MessageParams params) {
        // The latest server message replaces the status detail until the next one arrives.
        detail = params.getMessage();
    }

    @Override
    public CompletableFuture<MessageActionItem> showMessageRequest(ShowMessageRequestParams params) {
        // A null result tells the server that no action was picked.
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void logMessage(MessageParams params) {
    }

    /** typescript-language-server asks for a rename of the new name after an extract; the editor has none to start. */
    @org.eclipse.lsp4j.jsonrpc.services.JsonRequest(value = "_typescript.rename", useSegment = false)
    public CompletableFuture<Object> typescriptRename(Object params) { return CompletableFuture.completedFuture(null); }
}
