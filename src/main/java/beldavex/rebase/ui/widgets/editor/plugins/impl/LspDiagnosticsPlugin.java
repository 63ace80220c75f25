/*
 * Diagnostics arrive through the static publish, which scans a shared set of bound plugins. Each
 * plugin matching the session by identity and the file by normalised path gets its list replaced.
 * bind adds or removes the plugin from that set. The list is replaced whole and never changed in
 * place, so drawing and counting read one consistent snapshot. During drawing, beforeDraw empties
 * the click boxes, draw adds one per underline, and mouseClicked tests them.
 */
package beldavex.rebase.ui.widgets.editor.plugins.impl;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import beldavex.rebase.ui.screens.editor.lsp.LspDiagnosticEntry;
import beldavex.rebase.ui.screens.editor.lsp.LspSession;
import beldavex.rebase.ui.widgets.editor.TextAreaWidget;
import beldavex.rebase.ui.widgets.editor.TextLineDecoration;
import beldavex.rebase.ui.widgets.editor.plugins.EditorPlugin;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.TextRenderer;

/**
 * The language server's diagnostics for the file shown in a code editor: underlines them (clicking an underline
 * calls the click handler), counts them by severity and moves the caret to the next one. A session delivers
 * diagnostics with {@link #publish}; every plugin bound to that session and file takes them.
 */
public class LspDiagnosticsPlugin implements EditorPlugin, TextLineDecoration {
    /**
     * Shared by every instance and safe for concurrent use, since publish may run on any thread
     * while bind and onRemoved change the set.
     */
    private static final Set<LspDiagnosticsPlugin> BOUND = ConcurrentHashMap.newKeySet();
    private TextAreaWidget widget;
    private LspSession session;
    private Path file;
    /**
     * Volatile and only ever replaced by an immutable list, so a publish from another thread is
     * seen whole.
     */
    private volatile List<LspDiagnosticEntry> diagnostics = List.of();
    private Consumer<LspDiagnosticEntry> clickHandler;
    /**
     * Rebuilt on each draw pass and read by mouseClicked.
     */
    private final List<Hit> hits = new ArrayList<>();

    private record Hit(int x1, int y1, int x2, int y2, LspDiagnosticEntry entry) {
    }

    /** Called by a session (any thread) when the server publishes the diagnostics of a file. */
    public static void publish(LspSession session, Path file, List<LspDiagnosticEntry> entries) {
        // Sessions match by reference and files by normalised absolute path, so "src/../A.java"
        // and the absolute path of "A.java" match.
        for (LspDiagnosticsPlugin p : BOUND)
            if (p.session == session && Objects.equals(norm(p.file), norm(file)))
                p.diagnostics = List.copyOf(entries);
    }

    private static Path norm(Path p) {
        // Turns a relative path into an absolute one and strips "." and ".." so equal files
        // compare equal.
        return p == null ? null : p.toAbsolutePath().normalize();
    }

    /** Follows the diagnostics of this file in this session; bind(null, null) stops and clears them. */
    public void bind(LspSession session, Path file) {
        // The old diagnostics are cleared only when the binding changes, so binding the same pair
        // again keeps them.
        if (session != this.session || !Objects.equals(file, this.file))
            diagnostics = List.of();
        this.session = session;
        this.file = file;
        // Only a plugin with both a session and a file stays in the set; otherwise publish can no
        // longer reach it.
        if (session != null && file != null)
            BOUND.add(this);
        else
            BOUND.remove(this);
    }

    public List<LspDiagnosticEntry> getDiagnostics() {
        return diagnostics;
    }

    public void setClickHandler(Consumer<LspDiagnosticEntry> clickHandler) {
        this.clickHandler = clickHandler;
    }

    /**
     * Severities use the language server protocol numbers: 1 error, 2 warning, 3 information.
     */
    public int getErrorCount() {
        return count(1);
    }

    public int getWarningCount() {
        return count(2);
    }

    public int getInfoCount() {
        return count(3);
    }

    private int count(int severity) {
        return (int) diagnostics.stream().filter(d -> d.severity() == severity).count();
    }

    /** Selects the first diagnostic after the caret (wrapping to the first one); null if there are none. */
    public LspDiagnosticEntry focusNextDiagnostic() {
        // Copied because the stored list is immutable and cannot be sorted in place.
        List<LspDiagnosticEntry> sorted = new ArrayList<>(diagnostics);
        if (sorted.isEmpty() || widget == null)
            return null;
        sorted.sort(Comparator.comparingInt(LspDiagnosticEntry::startLine).thenComparingInt(LspDiagnosticEntry::startCol));
        int line = widget.getCursorLine(), col = widget.getCursorCol();
        // Ties on the line need a strictly greater column, so a diagnostic at the caret is skipped
        // and repeated calls advance. Past the last one, the search wraps to the first.
        LspDiagnosticEntry next = sorted.stream()
                .filter(d -> d.startLine() > line || d.startLine() == line && d.startCol() > col)
                .findFirst().orElse(sorted.getFirst());
        widget.setCursor(next.startLine(), next.startCol());
        return next;
    }

    @Override
    public void onAttach(TextAreaWidget widget) {
        this.widget = widget;
    }

    @Override
    public void onRemoved() {
        BOUND.remove(this);
    }

    @Override
    public void beforeDraw(IDrawContext ctx, int mouseX, int mouseY, float delta) {
        hits.clear();
    }

    @Override
    public void draw(TextLineDecorationContext c) {
        String text = c.text();
        for (LspDiagnosticEntry d : diagnostics) {
            int line = c.lineIndex();
            // Skips diagnostics that do not cover this line, using safeEndLine as the last line.
            if (line < d.startLine() || line > d.safeEndLine())
                continue;
            // Columns are clamped to the line length so the later substring cannot fail: a column
            // of 15 on a 10-character line becomes 10.
            int from = Math.min(text.length(), line == d.startLine() ? d.startCol() : 0);
            int to = Math.min(text.length(), line == d.safeEndLine() ? d.safeEndCol() : text.length());
            int x1 = c.drawX() + width(c, text, from);
            // At least 4 pixels wide, so an empty range still shows.
            int x2 = Math.max(x1 + 4, c.drawX() + width(c, text, to));
            // The underline sits 2 pixels above the bottom of the line.
            int y = c.drawY() + c.lineHeight() - 2;
            // Any other severity, such as 4, is drawn grey.
            int color = switch (d.severity()) {
                case 1 -> 0xFFF14C4C;
                case 2 -> 0xFFCCA700;
                case 3 -> 0xFF3794FF;
                default -> 0xFF8A8A8A;
            };
            // A zigzag of 2-pixel steps: x / 2 % 2 lowers every other step by one pixel, so x = 0,
            // 2, 4 gives offsets 0, 1, 0.
            for (int x = x1; x < x2; x += 2)
                c.ctx().fill(x, y + (x / 2 % 2), x + 2, y + 1 + (x / 2 % 2), color);
            // The click box reaches from 2 pixels above the underline to 3 below, which is easier
            // to hit than the line itself.
            hits.add(new Hit(x1, y - 2, x2, y + 3, d));
        }
    }

    private static int width(TextLineDecorationContext c, String text, int cols) {
        // Monospace text uses columns times the character width; otherwise the prefix is measured,
        // as monoCharWidth is -1.
        return c.monoCharWidth() > 0 ? cols * c.monoCharWidth() : TextRenderer.tr.getWidth(text.substring(0, cols));
    }

    @Override
    public boolean mouseClicked(TextLineDecorationClickContext c) {
        // Only a left click with a handler set can be taken; anything else falls through.
        if (clickHandler == null || c.button() != 0)
            return false;
        // The first box containing the point wins, in the order the underlines were drawn.
        for (Hit h : hits)
            if (c.mouseX() >= h.x1 && c.mouseX() < h.x2 && c.mouseY() >= h.y1 && c.mouseY() < h.y2) {
                clickHandler.accept(h.entry);
                return true;
            }
        return false;
    }
}
