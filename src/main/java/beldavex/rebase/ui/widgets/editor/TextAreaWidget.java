/*
 * Keeps an editable multi-line text buffer as one StringBuilder per line and lays it out into a
 * per-line height cache. Without word wrap each line is one 11-pixel row; with word wrap it gets
 * one row per wrapped segment. Drawing adds syntax colors, selection, caret, search highlight, a
 * line-number gutter and scrollbars. Edit paths change the lines list directly, usually record an
 * undo action, reset cachedWidthForWrap to -1, recompute longestLineLength, move the caret through
 * setCursor or setSelection, mark bracket data dirty, and then pass the full text to onChange and
 * to each plugin. Plugins are kept sorted by their order and get the first chance at scroll,
 * click, key and character input, and the inner search plugin finds case-insensitive matches and
 * selects the current one. Scrolling keeps target offsets that tick() eases the displayed offsets
 * toward, and clampScroll keeps both within the content bounds.
 */
package beldavex.rebase.ui.widgets.editor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import beldavex.rebase.ui.widgets.editor.plugins.BracketService;
import beldavex.rebase.ui.widgets.editor.plugins.ColorTransformer;
import beldavex.rebase.ui.widgets.editor.plugins.EditorPlugin;
import beldavex.rebase.ui.widgets.editor.plugins.EditorUndoManager;
import beldavex.rebase.ui.widgets.editor.plugins.SyntaxHighlighter;
import beldavex.rebase.ui.widgets.editor.plugins.impl.RainbowBracketsPlugin;
import beldavex.rebase.ui.widgets.editor.plugins.impl.StandardSyntaxHighlighter;
import beldavex.rebase.ui.widgets.editor.plugins.impl.StandardUndoRedoPlugin;
import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.Render;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.text.FontRegistry;
import beldavex.rescreen.text.StyledText;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.SquareButtonWidget;
import beldavex.rescreen.util.FileUtils;
import beldavex.rescreen.util.MathHelper;

import static org.lwjgl.glfw.GLFW.*;

/**
 * A multi-line text area widget with plugin-based syntax highlighting, bracket
 * coloring, undo/redo, selection mechanics and horizontal scrolling.
 */
public class TextAreaWidget extends AnimatedWidget {

    public boolean isShowLineNumbers() {
        return showLineNumbers;
    }

    /**
     * Text buffer with one mutable builder per logical line and no line separators stored. The
     * constructor, setRawLines and the edit paths keep at least one entry, so index 0 and a
     * clamped cursorLine can be read without a size check.
     */
    protected final List<StringBuilder> lines = new ArrayList<>();
    /**
     * Layout rows parallel to lines: entry i holds the pixel height and, under word wrap, the
     * segments of line i. updateLayoutCache rebuilds it when its size differs from lines or when
     * cachedWidthForWrap no longer equals the content width.
     */
    private final List<LineInfo> lineCache = new ArrayList<>();
    /**
     * Sum of all heights in lineCache, used as the total content height for vertical scrolling; it
     * is reset and re-summed on each full cache rebuild and increased per row on incremental
     * appends.
     */
    private int totalWrappedHeight = 0;
    /**
     * Content width the cache was built for; -1 forces the next updateLayoutCache to rebuild.
     * Edits set it to -1 after changing text, because a changed line with the same line count
     * would otherwise count as a cache hit.
     */
    private int cachedWidthForWrap = -1;

    private String placeholder = "Type...";
    /**
     * Caret position as a line index and a column within that line; setCursor and setSelection
     * clamp both to the buffer before storing them.
     */
    private int cursorLine = 0;
    private int cursorCol = 0;
    /**
     * Selection anchor (start) and moving end; the end follows the caret, and equal start and end
     * mean there is no selection. Start may come after end, so readers go through
     * getOrderedSelectionStart and getOrderedSelectionEnd.
     */
    private int selectionStartLine = 0;
    private int selectionStartCol = 0;
    private int selectionEndLine = 0;
    private int selectionEndCol = 0;
    /**
     * Displayed scroll offsets in pixels; tick() moves them a fraction of the way toward the
     * target offsets each frame, so setting only a target animates the scroll.
     */
    private float scrollOffsetX = 0;
    private float scrollOffsetY = 0;
    /**
     * Scroll targets that input, caret tracking and search write to; clampScroll bounds them to
     * the valid range after most changes.
     */
    private float targetScrollOffsetX = 0;
    private float targetScrollOffsetY = 0;
    /**
     * Easing factor that tick() multiplies by Config.deltaTime to get the share of the remaining
     * distance covered per tick.
     */
    private float scrollSpeed = Config.globalScrollSpeed;
    public java.util.function.Consumer<String> onChange;
    /**
     * Upper limit on the total text length, checked in insertText against getText(), so the
     * newline separators between lines count toward it.
     */
    private int maxLength = Integer.MAX_VALUE;

    /**
     * Extra vertical pixels added to the Y of each drawn text row and of getLineScreenY.
     */
    private static final int LINE_SPACING = 2;
    /**
     * Inset on each side of the widget; the usable width and height are the widget size minus
     * twice this value, e.g. 200 wide gives 190.
     */
    private static final int PADDING = 5;
    /**
     * Set while a scrollbar is being pressed or dragged; it routes mouse drags to the scrollbars
     * and stops tick() from easing an out-of-range target back.
     */
    private boolean isInteractingWithScrollbar = false;
    private boolean monospace = false;
    private String language = "plain";
    /**
     * Width of "W" in the monospace font, measured on first use and cached; -1 means not measured
     * yet.
     */
    private int monoCharWidth = -1;
    private boolean rainbowBracketsEnabled = true;
    private boolean readOnly = false;
    private boolean wordWrap = false;
    private boolean showLineNumbers = false;
    private boolean showCursorLineHighlight = false;
    private boolean showSearchMatchHighlight = true;
    private boolean dimNonMatchingLines = false;
    /**
     * Records that a search switched the cursor-line highlight on, so clearing the search switches
     * it off again.
     */
    private boolean searchForcesCursorHighlight = false;
    private boolean showSearchNav = false;
    private SquareButtonWidget searchPrevButton;
    private SquareButtonWidget searchNextButton;
    private boolean autoScrollEnabled = true;

    /**
     * In monospace mode lines longer than this many characters are drawn as a single slice of the
     * visible columns, without syntax colors or decorations.
     */
    private static final int LARGE_LINE_LIMIT = 2000;
    /**
     * Character count of the longest line. Monospace mode multiplies it by the char width for the
     * horizontal extent, and non-wrapped drawing cuts lines to this length; word-wrap paths set it
     * to 0.
     */
    private int longestLineLength = 0;

    /**
     * Time and position of the previous left click, compared against the next click in onClick to
     * count double and triple clicks.
     */
    private long lastClickTime = 0;
    private int clickCount = 0;
    private double lastClickX = 0;
    private double lastClickY = 0;
    // Multi-click timing and distance thresholds
    private static final int DOUBLE_CLICK_TIME_MS = 400; // overall double-click window
    /**
     * Compared as a squared distance, so 6 pixels means dx*dx + dy*dy must be at most 36.
     */
    private static final int CLICK_MAX_DIST_PX = 6;      // max distance between subsequent clicks to be considered same click

    // Double-click selection state (supports word drag)
    private boolean doubleClickSelectingWords = false;
    private boolean tripleClickSelectingLine = false; // line selection after triple click
    private boolean doubleClickDrag = false;
    /**
     * Line and column of the double click, plus the bounds of the word it selected; dragging keeps
     * that word selected while extending by whole words.
     */
    private int doubleClickAnchorCol = 0;
    private int doubleClickAnchorLine = 0;
    private int doubleClickInitialWordStart = 0;
    private int doubleClickInitialWordEnd = 0;

    /**
     * One indent level of four spaces, used by Tab, Shift+Tab, Enter auto-indent, smart Backspace
     * and the dedent applied when a closing bracket is typed.
     */
    private static final String INDENT = "    ";
    /**
     * Plugins in ascending getOrder order; input and draw hooks visit them in this order, and the
     * first plugin that returns true consumes an input event.
     */
    private final List<EditorPlugin> plugins = new ArrayList<>();
    /**
     * Plugins that may rewrite the per-character color array after syntax highlighting, applied in
     * registration order.
     */
    private final List<ColorTransformer> transformers = new ArrayList<>();
    /**
     * Active highlighter, bracket and undo services; registering a plugin of one of these types
     * replaces the current one.
     */
    private SyntaxHighlighter syntaxHighlighter;
    private BracketService bracketService;
    private EditorUndoManager undo;
    private final SearchManager searchManager;
    /**
     * Optional per-line overlay; it is drawn with every text row and is offered mouse clicks
     * before anything else.
     */
    private TextLineDecoration lineDecoration;

    public void setLineDecoration(TextLineDecoration lineDecoration) {
        this.lineDecoration = lineDecoration;
    }

    /**
     * Starts with one empty line and a matching 11-pixel cache row, then installs the default
     * undo, highlighter, bracket and search plugins. Each goes through registerPlugin, so it is
     * attached, assigned to its role and sorted into the dispatch list like any later plugin.
     */
    public TextAreaWidget(int x, int y, int width, int height) {
        super(x, y, width, height, "");
        lines.add(new StringBuilder());
        lineCache.add(new LineInfo(11, 1));
        undo = new StandardUndoRedoPlugin();
        syntaxHighlighter = new StandardSyntaxHighlighter();
        bracketService = new RainbowBracketsPlugin();
        searchManager = new SearchManager();
        registerPlugin(undo);
        registerPlugin(syntaxHighlighter);
        registerPlugin(bracketService);
        registerPlugin(searchManager);
    }

    /**
     * Attaches the plugin first, then lets it take the roles its type matches. A
     * SyntaxHighlighter, BracketService or EditorUndoManager becomes the single active one, while
     * ColorTransformers accumulate without duplicates. The plugin is then added to the dispatch
     * list and the list is re-sorted, so dispatch follows getOrder rather than registration order.
     */
    public void registerPlugin(EditorPlugin plugin) {
        if (plugin == null)
            return;
        plugin.onAttach(this);
        if (plugin instanceof SyntaxHighlighter sh)
            syntaxHighlighter = sh;
        if (plugin instanceof ColorTransformer ct) {
            if (!transformers.contains(ct))
                transformers.add(ct);
        }
        if (plugin instanceof BracketService bs) {
            bracketService = bs;
            // A newly installed bracket service gets the current rainbow setting, so it matches
            // what setRainbowBracketsEnabled last set.
            bracketService.setEnabled(rainbowBracketsEnabled);
        }
        if (plugin instanceof EditorUndoManager um) {
            undo = um;
        }
        plugins.add(plugin);
        // List.sort is stable, so plugins with equal order keep their registration order.
        plugins.sort(java.util.Comparator.comparingInt(EditorPlugin::getOrder));
    }

    /**
     * Takes the plugin out of the dispatch list and the transformer list before calling onRemoved,
     * so it gets no input or draw callbacks after removal.
     */
    public void unregisterPlugin(EditorPlugin plugin) {
        if (plugin == null)
            return;
        plugins.remove(plugin);
        if (plugin instanceof ColorTransformer ct)
            transformers.remove(ct);
        plugin.onRemoved();
    }

    /**
     * Converts CRLF first and then lone CR to LF, so a CRLF pair becomes one break rather than
     * two. The -1 limit keeps trailing empty strings, so "a\n" becomes the two lines "a" and "".
     */
    public void setText(String text) {
        String[] arr = text.replace("\r\n", "\n").replace("\r", "\n").split("\n", -1);
        setRawLines(Arrays.asList(arr));
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    /**
     * Replaces the whole buffer, resets caret and selection to the origin, rebuilds the layout,
     * clears undo history, refreshes the search and notifies listeners. Vertical scroll follows
     * the new bottom when it was already at the bottom and auto-scroll is on; otherwise the old
     * offsets are restored and clamped.
     */
    protected void setRawLines(List<String> newLines) {
        float oldMaxOffset = getMaxScrollOffsetY();
        // Being within one pixel of the old maximum counts as being at the bottom, e.g. max 200
        // and target 199.5 is at the bottom.
        boolean implicitlyAtBottom = Math.abs(oldMaxOffset - targetScrollOffsetY) <= 1.0f;
        float prevScroll = scrollOffsetY;
        float prevTarget = targetScrollOffsetY;
        lines.clear();
        longestLineLength = 0;

        for (String s : newLines) {
            lines.add(new StringBuilder(s));
        }

        for (StringBuilder s : lines) {
            if (s.length() > longestLineLength)
                longestLineLength = s.length();
        }

        // Keeps the one-line minimum when the list passed in is empty.
        if (lines.isEmpty())
            lines.add(new StringBuilder());
        cursorLine = 0;
        cursorCol = 0;
        selectionStartLine = 0;
        selectionStartCol = 0;
        selectionEndLine = 0;
        selectionEndCol = 0;
        // Forces a rebuild even when the new text has the same line count as the old.
        cachedWidthForWrap = -1;
        // Wrapped text never scrolls horizontally, so the longest-line value is zeroed.
        if (wordWrap)
            longestLineLength = 0;
        updateLayoutCache();
        // Both offsets jump to the new bottom, so appended log-style text shows without an easing
        // animation.
        if (implicitlyAtBottom && autoScrollEnabled) {
            float newMaxOffset = getMaxScrollOffsetY();
            targetScrollOffsetY = newMaxOffset;
            scrollOffsetY = newMaxOffset;
        } else {
            scrollOffsetY = prevScroll;
            targetScrollOffsetY = prevTarget;
        }
        // The restored offsets can exceed the new maximum when the new text is shorter.
        clampScroll();
        // Recorded actions hold positions in the old text, so the history is dropped.
        if (undo != null)
            undo.clear();
        if (bracketService != null)
            bracketService.markDirty();
        if (searchManager != null)
            searchManager.refresh();
        if (onChange != null)
            onChange.accept(getText());
        for (EditorPlugin p : plugins)
            p.onTextChanged(getText());
    }

    /**
     * Joins lines with "\n" and adds no trailing separator, so the lines "a" and "" give "a\n",
     * which setText splits back into the same two lines.
     */
    public String getText() {
        return String.join("\n", lines.stream().map(StringBuilder::toString).toList());
    }

    /**
     * On enable, recomputes longestLineLength, because in monospace mode the horizontal extent is
     * that count times the char width.
     */
    public void setMonospace(boolean enable) {
        this.monospace = enable;
        if (enable) {
            int maxLen = 0;
            for (StringBuilder sb : lines)
                if (sb.length() > maxLen)
                    maxLen = sb.length();
            longestLineLength = maxLen;
        }
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Any change of mode invalidates the layout cache. When wrapping is turned off, the longest
     * length is rescanned, because wrap paths keep it at 0.
     */
    public void setWordWrap(boolean wordWrap) {
        if (this.wordWrap != wordWrap) {
            this.wordWrap = wordWrap;
            this.cachedWidthForWrap = -1;
            if (!wordWrap) {
                int maxLen = 0;
                for (StringBuilder sb : lines)
                    if (sb.length() > maxLen)
                        maxLen = sb.length();
                this.longestLineLength = maxLen;
            }
        }
    }

    public boolean isWordWrap() {
        return wordWrap;
    }

    public void setShowLineNumbers(boolean show) {
        this.showLineNumbers = show;
    }

    public boolean isShowCursorLineHighlight() {
        return showCursorLineHighlight;
    }

    public void setShowCursorLineHighlight(boolean show) {
        this.showCursorLineHighlight = show;
    }

    public void setShowSearchMatchHighlight(boolean show) {
        this.showSearchMatchHighlight = show;
    }

    public void setDimNonMatchingLines(boolean dim) {
        this.dimNonMatchingLines = dim;
    }

    /**
     * Builds the navigation buttons on first enable; drawContent positions and draws them only
     * while there are matches.
     */
    public void setShowSearchNavigation(boolean show) {
        this.showSearchNav = show;
        if (showSearchNav)
            ensureSearchNavButtons();
    }

    /**
     * Creates each button at most once, both from the same image rotated -90 and 90 degrees and
     * wired to previousMatch and nextMatch.
     */
    private void ensureSearchNavButtons() {
        if (searchPrevButton == null) {
            searchPrevButton = new SquareButtonWidget.Builder()
                    .animateElevation(false)
                    .imagePath("goforward.png")
                    .rotate(-90)
                    .onClick(this::previousMatch)
                    .build();
        }
        if (searchNextButton == null) {
            searchNextButton = new SquareButtonWidget.Builder()
                    .animateElevation(false)
                    .imagePath("goforward.png")
                    .rotate(90)
                    .onClick(this::nextMatch)
                    .build();
        }
    }

    public void setScrollSpeed(float speed) {
        this.scrollSpeed = speed;
    }

    /**
     * Appends, notifies listeners and keeps the current scroll position unless the view is pinned
     * to the bottom.
     */
    public void appendRawLines(List<String> newLines) {
        appendRawLines(newLines, true, true);
    }

    /**
     * Adds lines at the end without touching caret, selection or undo history. A buffer holding
     * only the initial empty line is replaced instead, so the first append leaves no blank leading
     * line. When the cache matches the current width and line count, each new line gets its own
     * cache row; otherwise the whole cache is rebuilt after the loop.
     */
    public void appendRawLines(List<String> newLines, boolean notify, boolean keepScrollPosition) {
        if (newLines == null || newLines.isEmpty())
            return;
        float oldMaxOffset = getMaxScrollOffsetY();
        boolean implicitlyAtBottom = Math.abs(oldMaxOffset - targetScrollOffsetY) <= 1.0f;
        float prevScroll = scrollOffsetY;
        float prevTarget = targetScrollOffsetY;
        if (lines.size() == 1 && lines.getFirst().isEmpty()) {
            lines.clear();
            lineCache.clear();
            totalWrappedHeight = 0;
            cachedWidthForWrap = -1;
        }

        // Same width formula as updateLayoutCache, so incremental rows match a full rebuild.
        int contentWidth = Math.max(10, getWidth() - (PADDING * 2));
        // Evaluated before lines are added; after the empty-buffer reset, cachedWidthForWrap is
        // -1, so that case always takes the full rebuild.
        boolean canIncremental = (cachedWidthForWrap == contentWidth && lineCache.size() == lines.size());
        int lineH = 11;
        boolean hadWrap = wordWrap;

        for (String line : newLines) {
            lines.add(new StringBuilder(line));
            if (line.length() > longestLineLength)
                longestLineLength = line.length();
            if (canIncremental) {
                LineInfo info;
                if (wordWrap) {
                    List<String> segments = wrapText(line, contentWidth);
                    // A line always takes at least one row, e.g. 3 segments give height 33 and 3
                    // rows.
                    info = new LineInfo(Math.max(1, segments.size()) * lineH, Math.max(1, segments.size()));
                    info.segments = segments;
                } else {
                    info = new LineInfo(lineH, 1);
                }
                lineCache.add(info);
                totalWrappedHeight += info.height;
            }
        }

        // Without incremental rows, lineCache no longer matches lines, so the width is reset and
        // the cache rebuilt from scratch.
        if (!canIncremental) {
            cachedWidthForWrap = -1;
            updateLayoutCache();
        }

        // Under word wrap the longest length stays 0; otherwise every line is rescanned.
        if (hadWrap) {
            longestLineLength = 0;
        } else {
            longestLineLength = 0;
            for (StringBuilder sb : lines)
                if (sb.length() > longestLineLength)
                    longestLineLength = sb.length();
        }

        float newMaxOffset = getMaxScrollOffsetY();
        // Pins to the new bottom as setRawLines does. With keepScrollPosition false and the view
        // not at the bottom, the offsets are left as they are and only clamped.
        if (implicitlyAtBottom && autoScrollEnabled) {
            targetScrollOffsetY = newMaxOffset;
            scrollOffsetY = newMaxOffset;
        } else if (keepScrollPosition) {
            scrollOffsetY = prevScroll;
            targetScrollOffsetY = prevTarget;
        }
        clampScroll();

        // With notify false, listeners and plugins hear nothing, so a caller can batch appends and
        // call notifyTextChanged once.
        if (notify) {
            String text = getText();
            if (onChange != null)
                onChange.accept(text);
            for (EditorPlugin p : plugins)
                p.onTextChanged(text);
        }
    }

    public void setAutoScrollEnabled(boolean enabled) {
        this.autoScrollEnabled = enabled;
    }

    /**
     * With applyNow true both offsets jump straight to the bottom whatever the flag value, e.g.
     * height 100 and content 300 give 300 - 90 = 210.
     */
    public void setAutoScrollEnabled(boolean enabled, boolean applyNow) {
        this.autoScrollEnabled = enabled;
        if (applyNow) {
            int contentHeight = getHeight() - (PADDING * 2);
            float maxScrollY = Math.max(0, getTotalContentHeight() - contentHeight);
            targetScrollOffsetY = maxScrollY;
            scrollOffsetY = maxScrollY;
        }
    }

    public float getTargetScrollOffsetY() {
        return targetScrollOffsetY;
    }

    /**
     * Gutter width is the digit count of the line count times one digit width, plus padding on
     * both sides. For example, 120 lines give 3 digits, and if "8" is 6 pixels wide the gutter is
     * 18 + 10 = 28.
     */
    private int calculateGutterWidth() {
        if (lines.isEmpty())
            return 0;
        int lineCount = lines.size();
        int digits = String.valueOf(lineCount).length();
        return (digits * (this.monospace && FontRegistry.MONO_FONT != null ? getMonoCharWidth() : TextRenderer.tr.getWidth("8")))
                + (PADDING * 2);
    }

    /**
     * Number of columns worth drawing, plus two spare so partly visible characters at both edges
     * are included. Proportional fonts use the width of "W" as the estimate; e.g. 300 pixels at 6
     * per char gives 52.
     */
    private int getVisibleColLimit(int contentWidth) {
        if (this.monospace && FontRegistry.MONO_FONT != null) {
            int charW = getMonoCharWidth();
            if (charW <= 0)
                return 0;
            return Math.max(1, (contentWidth / charW) + 2);
        } else {
            return Math.max(1,
                    (contentWidth / Math.max(1, TextRenderer.tr.getWidth("W"))) + 2);
        }
    }

    public void setLanguage(String lang) {
        // Null or blank becomes "plain", which drawHighlightedLine treats as no highlighting.
        // Lowercasing uses Locale.ROOT, so the tag does not depend on the default locale.
        this.language = (lang == null || lang.isBlank()) ? "plain" : lang.toLowerCase(Locale.ROOT);
    }

    public void setLongestLineLength(int length) {
        // Negative lengths are stored as 0.
        this.longestLineLength = Math.max(0, length);
    }

    public void setRainbowBracketsEnabled(boolean enabled) {
        this.rainbowBracketsEnabled = enabled;
        if (bracketService != null)
            bracketService.setEnabled(enabled);
    }

    /**
     * Measured once from "W" in the monospace font and reused until the widget is discarded.
     */
    private int getMonoCharWidth() {
        if (monoCharWidth == -1)
            monoCharWidth = TextRenderer.tr.getWidth("W", FontRegistry.MONO_FONT);
        return monoCharWidth;
    }

    /**
     * Monospace mode multiplies the character count by the fixed width instead of asking the
     * renderer.
     */
    private int getTextWidth(String text) {
        if (monospace && FontRegistry.MONO_FONT != null)
            return text.length() * getMonoCharWidth();
        return TextRenderer.tr.getWidth(text);
    }

    /**
     * Clamps start to at least 0, end to at least start and at most the text length, then measures
     * that range. For "hello" with start 1 and end 10, end becomes 5 and the width of "ello" is
     * returned; the full range uses the plain overload.
     */
    private int getTextWidth(String text, int start, int end) {
        if (start < 0)
            start = 0;
        if (end < start)
            end = start;
        if (end > text.length())
            end = text.length();
        if (start == 0 && end == text.length())
            return getTextWidth(text);
        if (monospace && FontRegistry.MONO_FONT != null)
            return (end - start) * getMonoCharWidth();
        return TextRenderer.tr.getWidth(text.substring(start, end));
    }

    public void search(String query) {
        searchManager.performSearch(query);
    }

    public void nextMatch() {
        searchManager.next();
    }

    public void previousMatch() {
        searchManager.previous();
    }

    public int getMatchCount() {
        // Match count from the last search; 0 before any search or when the query is empty.
        return searchManager.matches.size();
    }

    public int getCurrentMatchIndex() {
        // Zero-based index of the selected match, -1 when there is none.
        return searchManager.currentIndex;
    }

    /**
     * Layout of one logical line: height is rows times 11 pixels, wrappedLines is the row count,
     * and segments, set only under word wrap, joined together give the line text back.
     */
    private static class LineInfo {
        int height;
        int wrappedLines;
        List<String> segments;

        LineInfo(int height, int wrappedLines) {
            this.height = height;
            this.wrappedLines = wrappedLines;
        }
    }
    /**
     * Rebuilds every row when the width changed or the cache and line counts differ, otherwise
     * returns at once. The width here is the widget width minus padding, without the gutter, e.g.
     * 200 gives 190.
     */
    private void updateLayoutCache() {
        int contentWidth = Math.max(10, getWidth() - (PADDING * 2));
        if (contentWidth == cachedWidthForWrap && !lineCache.isEmpty() && lineCache.size() == lines.size())
            return; // Cache hit

        this.cachedWidthForWrap = contentWidth;
        this.totalWrappedHeight = 0;
        lineCache.clear();
        // Same 11-pixel row height that getLineHeight reports.
        int lineH = 11;

        for (StringBuilder line : lines) {
            LineInfo info;
            if (wordWrap) {
                List<String> segments = wrapText(line.toString(), contentWidth);
                info = new LineInfo(Math.max(1, segments.size()) * lineH,
                        Math.max(1, segments.size()));
                info.segments = segments;
            } else {
                info = new LineInfo(lineH, 1);
            }
            lineCache.add(info);
            totalWrappedHeight += info.height;
        }
    }

    /**
     * Cuts text into consecutive pieces as long as fitText allows. It is character-based, not
     * word-based, and each piece keeps at least one character, so a glyph wider than the width
     * still advances. For example, at 6 pixels per char and width 20, "abcdefg" becomes "abc",
     * "def", "g"; empty text gives one empty segment, so an empty line keeps a row.
     */
    private List<String> wrapText(String text, int width) {
        if (text.isEmpty())
            return Collections.singletonList("");
        List<String> list = new ArrayList<>();
        int offset = 0;
        while (offset < text.length()) {
            int len = fitText(text.substring(offset), width);
            if (len <= 0)
                len = 1;
            list.add(text.substring(offset, Math.min(offset + len, text.length())));
            offset += len;
        }
        return list;
    }

    /**
     * Returns how many leading characters fit in maxWidth. Monospace mode divides, e.g. 20 / 6 = 3
     * capped at the text length; proportional text shrinks from the full length one character at a
     * time until the measured width fits.
     */
    private int fitText(String text, int maxWidth) {
        if (text.isEmpty())
            return 0;
        if (this.monospace && FontRegistry.MONO_FONT != null) {
            int charW = getMonoCharWidth();
            if (charW <= 0)
                return 1;
            return Math.min(maxWidth / charW, text.length());
        }
        int len = text.length();
        while (len > 0 && TextRenderer.tr.getWidth(text.substring(0, len)) > maxWidth)
            len--;
        return len;
    }

    /**
     * Widest line in pixels, used for the horizontal scroll range; 0 under word wrap. Monospace
     * mode uses longestLineLength times the char width, while proportional text measures every
     * line on each call.
     */
    private int getMaxLinePixelWidth() {
        if (wordWrap)
            return 0;
        if (monospace && FontRegistry.MONO_FONT != null)
            return longestLineLength * getMonoCharWidth();
        int max = 0;
        for (StringBuilder line : lines) {
            int w = TextRenderer.tr.getWidth(line.toString());
            if (w > max)
                max = w;
        }
        return max;
    }

    /**
     * Refreshes the layout cache first, so callers get a height that matches the current text and
     * width.
     */
    public int getTotalContentHeight() {
        updateLayoutCache();
        return totalWrappedHeight;
    }

    /**
     * Draws right-aligned 1-based line numbers inside a scissor limited to the gutter, skipping
     * rows above the view and stopping at the first row below it. The cursor line uses the
     * brighter text color, and a one-pixel separator is drawn at the gutter's right edge.
     */
    private void drawLineNumbers(IDrawContext ctx, int mouseY, int contentHeight, int lineH) {
        int gutterWidth = calculateGutterWidth();

        int lineNumberColor = ThemeManager.getColor(ThemeColor.textDark);
        int lineNumberActiveColor = ThemeManager.getColor(ThemeColor.text);
        int separatorColor = ThemeManager.getColor(ThemeColor.elementBorder);

        ctx.enableScissor(getX() + PADDING, getY() + PADDING, getX() + PADDING + gutterWidth, getY() + getHeight() - PADDING);

        int visibleYStart = (int) scrollOffsetY;
        int visibleYEnd = visibleYStart + contentHeight;

        // Starting the row offset at LINE_SPACING puts each number on the same Y as its text row,
        // which drawContent shifts by the same amount.
        int currentY = LINE_SPACING;
        int startY = getY() + PADDING - (int) scrollOffsetY;

        int gutterStartX = getX() + PADDING;

        for (int i = 0; i < lines.size(); i++) {
            LineInfo info = lineCache.get(i);

            if (currentY + info.height < visibleYStart) {
                currentY += info.height;
                continue;
            }

            if (currentY > visibleYEnd)
                break;

            int drawY = startY + currentY;

            String lineNumber = String.valueOf(i + 1);
            // Right edge of the gutter minus padding minus the number's width, so numbers of
            // different lengths line up on the right.
            int textX = gutterStartX + gutterWidth - PADDING
                    - (this.monospace && FontRegistry.MONO_FONT != null ? getMonoCharWidth() * lineNumber.length()
                    : TextRenderer.tr.getWidth(lineNumber));

            if (i == cursorLine) {
                drawMaybeMono(ctx, lineNumber, textX, drawY, lineNumberActiveColor);
            } else {
                drawMaybeMono(ctx, lineNumber, textX, drawY, lineNumberColor);
            }

            currentY += info.height;
        }

        ctx.fill(gutterStartX + gutterWidth - 1, getY() + PADDING, gutterStartX + gutterWidth, getY() + getHeight() - PADDING, separatorColor);

        ctx.disableScissor();
    }

    /**
     * Draws one frame: updates the layout, runs plugin beforeDraw, and inside a scissor covering
     * the text area draws either the placeholder or the rows that overlap the scrolled window.
     * After that come line numbers, the vertical scrollbar, the horizontal bar, plugin afterDraw
     * and the search navigation. Rows are found by summing cached heights from the top, the same
     * walk the gutter uses.
     */
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        updateLayoutCache();
        for (EditorPlugin p : plugins)
            p.beforeDraw(ctx, mouseX, mouseY, Config.deltaTime);
        int contentHeight = getHeight() - (PADDING * 2);
        int gutterWidth = showLineNumbers ? calculateGutterWidth() : 0;
        // Unlike the layout cache, the drawing width subtracts the gutter.
        int contentWidth = Math.max(10, getWidth() - (PADDING * 2) - gutterWidth);
        int lineH = 11;
        int globalDarkTextColor = ThemeManager.getColor(ThemeColor.textDark);
        int globalCursorAnimatedColor = ThemeManager.getColor(ThemeColor.cursorAnimated);
        ctx.enableScissor(getX() + PADDING + gutterWidth, getY() + PADDING,
                getX() + getWidth() - PADDING, getY() + getHeight() - PADDING);

        // The placeholder shows only for a single empty line while the widget is unfocused.
        if (lines.size() == 1 && lines.getFirst().isEmpty() && !isFocused()) {
            drawMaybeMono(ctx, placeholder, getX() + PADDING + gutterWidth, getY() + PADDING,
                    globalDarkTextColor);
        } else {
            // Bracket data is rebuilt from a snapshot and given the caret before any row is drawn;
            // an exception thrown by the bracket service is ignored and drawing continues.
            if (bracketService != null) {
                try {
                    bracketService.ensureBuilt(getLinesSnapshot());
                    bracketService.setCursor(cursorLine, cursorCol);
                } catch (Exception ignored) {
                }
            }
            int visibleYStart = (int) scrollOffsetY;
            int visibleYEnd = visibleYStart + contentHeight;
            int currentY = 0;
            int startX = getX() + PADDING + gutterWidth;
            int startY = getY() + PADDING - (int) scrollOffsetY + LINE_SPACING;
            // Passes the visible width plus the horizontal scroll, which the large-line path uses
            // to size its column slice.
            int visibleColLimit = getVisibleColLimit(contentWidth + (int) scrollOffsetX);

            for (int i = 0; i < lines.size(); i++) {
                LineInfo info = lineCache.get(i);
                // Rows that end above the view are skipped while still adding to the running Y,
                // and the loop stops at the first row that starts below it.
                if (currentY + info.height < visibleYStart) {
                    currentY += info.height;
                    continue;
                }
                if (currentY > visibleYEnd)
                    break;

                String lineText = lines.get(i).toString();
                // Without word wrap a line is drawn only up to longestLineLength characters.
                if (!wordWrap && lineText.length() > longestLineLength) {
                    lineText = lineText.substring(0, longestLineLength);
                }
                int drawY = startY + currentY;
                // The cursor-line band starts 2 pixels above the text Y to cover the LINE_SPACING
                // shift and spans the full inner width.
                if (i == cursorLine && showCursorLineHighlight) {
                    ctx.fill(getX() + PADDING, drawY - 2,
                            getX() + getWidth() - PADDING, drawY + info.height - 2,
                            0x40FFFFFF);
                }
                boolean hasMatches = searchManager.hasMatches();
                SearchManager.Match currentMatch = searchManager.getCurrentMatch();
                boolean hasLineMatch = hasMatches && searchManager.hasMatchInLine(i);
                boolean isCurrentMatchLine = currentMatch != null && currentMatch.line == i;
                // While a search has results, lines with no match are dimmed, except the current
                // match's line and the cursor line.
                boolean dimLine = dimNonMatchingLines && hasMatches && !hasLineMatch && !isCurrentMatchLine && i != cursorLine;
                if (dimLine) {
                    ctx.fill(getX() + PADDING, drawY - 2,
                            getX() + getWidth() - PADDING, drawY + info.height - 2,
                            0x99000000);
                }

                if (wordWrap && info.segments != null) {
                    drawWrappedLine(ctx, i, info.segments, startX, drawY, lineH, contentWidth, mouseX, mouseY);
                } else {
                    // Draws only the columns that can be visible, in the plain text color. For
                    // example, scrollOffsetX 125 at 6 pixels per char gives startCol 20, and with
                    // a limit of 52 columns the slice is columns 20 to 72, drawn from the left
                    // content edge.
                    if (monospace && FontRegistry.MONO_FONT != null
                            && lineText.length() > LARGE_LINE_LIMIT) {
                        int charW = getMonoCharWidth();
                        int startCol = Math.min(lineText.length(), Math.max(0, (int) (scrollOffsetX / Math.max(1, charW))));
                        int endCol = Math.min(lineText.length(), startCol + visibleColLimit);
                        String slice = lineText.substring(startCol, endCol);
                        drawMaybeMono(ctx, slice, startX, drawY, this.textColor);
                         if (showSearchMatchHighlight && currentMatch != null && currentMatch.line == i) {
                            int matchStart = Math.max(startCol, currentMatch.start);
                            int matchEnd = Math.min(endCol, currentMatch.end);
                            if (matchStart < matchEnd) {
                                // Match columns are made relative to the slice by subtracting
                                // startCol before measuring.
                                int mx1 = startX + getTextWidth(slice, 0, matchStart - startCol);
                                int mx2 = startX + getTextWidth(slice, 0, matchEnd - startCol);
                                ctx.drawInvertedRect(mx1, drawY, mx2, drawY + lineH);
                            }
                        }
                    } else {
                        // Ordinary rows shift left by the horizontal scroll; the scissor hides
                        // what falls outside.
                        int drawX = startX - (int) scrollOffsetX;
                        drawHighlightedLine(ctx, lineText, drawX, drawY, i);
                        drawLineDecoration(ctx, lineText, i, drawX, drawY, lineH, mouseX, mouseY);
                        if (showSearchMatchHighlight && currentMatch != null && currentMatch.line == i) {
                            int mx1 = drawX + getTextWidth(lineText, 0, currentMatch.start);
                            int mx2 = drawX + getTextWidth(lineText, 0, currentMatch.end);
                            ctx.drawInvertedRect(mx1, drawY, mx2, drawY + lineH);
                        }
                    }
                }
                // Selection and caret appear only while focused. The caret blinks by wall clock
                // and shows during the later half of each second, when the millisecond remainder
                // is above 500.
                if (isFocused()) {
                    if (hasSelection())
                        drawSelectionForLine(ctx, i, drawY, lineText, info, lineH);
                    if (i == cursorLine && (System.currentTimeMillis() % 1000) > 500) {
                        drawCursorForLine(ctx, i, drawY, lineText, info, lineH,
                                globalCursorAnimatedColor);
                    }
                }
                currentY += info.height;
            }
        }

        ctx.disableScissor();

        if (showLineNumbers)
            drawLineNumbers(ctx, mouseY, contentHeight, lineH);

        int totalH = getTotalContentHeight();
        if (totalH > contentHeight) {
            // Scrollbar state in Render.ScrollBar is keyed by this widget's hash code, so the same
            // key is used here and in the mouse handlers; the bar sits just right of the widget.
            Render.ScrollBar.render(String.valueOf(this.hashCode()), ctx,
                    ScreenManager.currentScreen, mouseX, mouseY, totalH, scrollOffsetY, getX() + getWidth() + 2,
                    getY(), 2, getHeight());
        }

        if (!wordWrap) {
            int totalW = getMaxLinePixelWidth();
            if (totalW > contentWidth) {
                int barX = getX() + PADDING + gutterWidth;
                int barY = getY() + getHeight() - 2;
                int barW = contentWidth;
                int barH = 2;
                // The thumb length is the visible share of the bar, at least 10 pixels, and its
                // position follows the scroll ratio. For example, barW 300 and totalW 900 give a
                // 100-pixel thumb, and scroll 300 of a 600 range gives ratio 0.5 and a thumb at
                // barX + 100.
                int lineW = Math.max(10, (int) ((float) barW * barW / totalW));
                float ratio = scrollOffsetX / Math.max(1, totalW - barW);
                int lineX = barX + (int) ((barW - lineW) * Math.max(0, Math.min(1, ratio)));
                int trackColor = ThemeManager.getColor(ThemeColor.elementBackground);
                int lineColor = ThemeManager.getColor(ThemeColor.elementBorder);
                ctx.fill(barX, barY, barX + barW, barY + barH, trackColor);
                ctx.fill(lineX, barY, lineX + lineW, barY + barH, lineColor);
            }
        }

        for (EditorPlugin p : plugins)
            p.afterDraw(ctx, mouseX, mouseY, Config.deltaTime);
        // The navigation sits at the top right: next button at the edge, previous to its left, and
        // a 1-based "i / n" counter to the left of that.
        if (showSearchNav && getMatchCount() > 0) {
            ensureSearchNavButtons();
            String indicator = (getCurrentMatchIndex() + 1) + " / " + getMatchCount();
            int indicatorW = TextRenderer.tr.getWidth(indicator);
            int nextX = getX() + getWidth() - searchNextButton.getWidth() - 2;
            int prevX = nextX - searchPrevButton.getWidth() - 1;
            int indicatorX = prevX - indicatorW - 4;
            int btnY = getY() + 2;
            searchNextButton.setPosition(nextX, btnY);
            searchPrevButton.setPosition(prevX, btnY);
            ctx.drawText(indicator, indicatorX, btnY + 2, ThemeManager.getColor(ThemeColor.text), true);
            searchPrevButton.render(ctx, mouseX, mouseY, 0);
            searchNextButton.render(ctx, mouseX, mouseY, 0);
        }
    }

    public float getScrollOffsetX() {
        return scrollOffsetX;
    }

    public float getScrollOffsetY() {
        return scrollOffsetY;
    }

    /**
     * Only the target changes, so tick() animates toward the clamped value.
     */
    public void setTargetScrollOffsetY(float target) {
        this.targetScrollOffsetY = target;
        clampScroll();
    }

    public float getMaxScrollOffsetY() {
        return Math.max(0, getTotalContentHeight() - (getHeight() - (PADDING * 2)));
    }

    /**
     * Sets displayed and target offsets together, so the view jumps without easing.
     */
    public void setScrollOffsetY(float scrollY) {
        this.scrollOffsetY = scrollY;
        this.targetScrollOffsetY = scrollY;
        clampScroll();
    }

    public void setScrollOffsetX(float scrollX) {
        this.scrollOffsetX = scrollX;
        this.targetScrollOffsetX = scrollX;
        clampScroll();
    }

    /**
     * Widest line minus the visible width after the gutter, never below 0; under word wrap the
     * widest line counts as 0.
     */
    public float getMaxScrollOffsetX() {
        int gutterWidth = showLineNumbers ? calculateGutterWidth() : 0;
        int contentWidth = Math.max(10, getWidth() - (PADDING * 2) - gutterWidth);
        return Math.max(0, getMaxLinePixelWidth() - contentWidth);
    }

    /**
     * Each tick moves the displayed offsets a fraction scrollSpeed * deltaTime of the remaining
     * distance and snaps once within half a pixel. For example, with target 100, current 0 and a
     * factor of 0.2, the steps go 20, 36, 48.8. While no scrollbar drag is active, a target
     * outside [0, max] is pulled toward the nearer bound by the same factor, and clampScroll then
     * bounds both offsets.
     */
    @Override
    public void tick() {
        super.tick();
        scrollOffsetX += (targetScrollOffsetX - scrollOffsetX) * scrollSpeed * Config.deltaTime;
        scrollOffsetY += (targetScrollOffsetY - scrollOffsetY) * scrollSpeed * Config.deltaTime;
        if (Math.abs(targetScrollOffsetX - scrollOffsetX) < 0.5f)
            scrollOffsetX = targetScrollOffsetX;
        if (Math.abs(targetScrollOffsetY - scrollOffsetY) < 0.5f)
            scrollOffsetY = targetScrollOffsetY;
        if (!isInteractingWithScrollbar) {
            int contentHeight = getHeight() - (PADDING * 2);
            float maxOffset = Math.max(0, getTotalContentHeight() - contentHeight);
            if (targetScrollOffsetY < 0) {
                targetScrollOffsetY += (-targetScrollOffsetY) * scrollSpeed * Config.deltaTime;
                if (Math.abs(targetScrollOffsetY) < 0.5f)
                    targetScrollOffsetY = 0;
            } else if (targetScrollOffsetY > maxOffset) {
                targetScrollOffsetY += (maxOffset - targetScrollOffsetY) * scrollSpeed * Config.deltaTime;
                if (Math.abs(targetScrollOffsetY - maxOffset) < 0.5f)
                    targetScrollOffsetY = maxOffset;
            }
        }
        clampScroll();
    }

    /**
     * Draws each wrapped segment on its own 11-pixel row at the content's left edge, ignoring
     * horizontal scroll. The current match is cut to each segment by tracking the segment's
     * starting column. For example, with segments "abc" and "def" and a match on columns 2 to 5,
     * the first row highlights local 2 to 3 and the second local 0 to 2.
     */
    private void drawWrappedLine(IDrawContext ctx, int lineIndex, List<String> segments, int x, int y, int lineH,
                                 int width, int mouseX, int mouseY) {
        int gutterWidth = showLineNumbers ? calculateGutterWidth() : 0;
        int currentDrawY = y;
        int segStart = 0;
        int fixedX = getX() + PADDING + gutterWidth;
        for (String segment : segments) {
            drawHighlightedLine(ctx, segment, fixedX, currentDrawY, lineIndex);
            drawLineDecoration(ctx, segment, lineIndex, fixedX, currentDrawY, lineH, mouseX, mouseY);
            if (showSearchMatchHighlight) {
                SearchManager.Match currentMatch = searchManager.getCurrentMatch();
                if (currentMatch != null && currentMatch.line == lineIndex) {
                    int segEnd = segStart + segment.length();
                    int overlapStart = Math.max(segStart, currentMatch.start);
                    int overlapEnd = Math.min(segEnd, currentMatch.end);
                    if (overlapStart < overlapEnd) {
                        int hx1 = fixedX + getTextWidth(segment, 0, overlapStart - segStart);
                        int hx2 = fixedX + getTextWidth(segment, 0, overlapEnd - segStart);
                        ctx.drawInvertedRect(hx1, currentDrawY, hx2, currentDrawY + lineH);
                    }
                }
            }
            currentDrawY += lineH;
            segStart += segment.length();
        }
    }

    /**
     * For each row of a line inside the ordered selection, intersects the selected columns with
     * the row's column range and inverts that span. Lines strictly between start and end are
     * selected up to their full length. Rectangles start 2 pixels above the row, matching the
     * cursor-line band.
     */
    private void drawSelectionForLine(IDrawContext ctx, int i, int y, String lineText, LineInfo info, int lineH) {
        int gutterWidth = showLineNumbers ? calculateGutterWidth() : 0;

        SelectionPoint start = getOrderedSelectionStart();
        SelectionPoint end = getOrderedSelectionEnd();

        if (i < start.line || i > end.line)
            return;

        int currentY = y;
        int offset = 0;
        int segmentsCount = wordWrap ? (info.segments != null ? info.segments.size() : 1) : 1;

        for (int s = 0; s < segmentsCount; s++) {
            String segment = wordWrap && info.segments != null ? info.segments.get(s) : lineText;
            int segLen = segment.length();

            int selS = (i == start.line) ? start.col : 0;
            int selE = (i == end.line) ? end.col : lineText.length();
            int overlapStart = Math.max(offset, selS);
            int overlapEnd = Math.min(offset + segLen, selE);

            if (overlapStart < overlapEnd || (i == cursorLine && lineText.isEmpty())) {
                int startX = getTextWidth(segment, 0, Math.max(0, overlapStart - offset));
                int endX = getTextWidth(segment, 0, Math.max(0, overlapEnd - offset));
                int drawX = getX() + PADDING + gutterWidth + (wordWrap ? 0 : (-(int) scrollOffsetX));
                ctx.drawInvertedRect(drawX + startX, currentY - 2, drawX + endX, currentY + lineH - 2);
            }
            offset += segLen;
            currentY += lineH;
        }
    }

    /**
     * Finds the row holding the caret column and draws a 1-pixel-wide bar there. A column equal to
     * a row's end moves to the next row unless it is the last row, so after the last character of
     * a wrapped row the caret appears at the start of the next row.
     */
    private void drawCursorForLine(IDrawContext ctx, int i, int y, String lineText, LineInfo info, int lineH, int color) {
        int gutterWidth = showLineNumbers ? calculateGutterWidth() : 0;
        int currentY = y;
        int offset = 0;
        int segmentsCount = wordWrap ? (info.segments != null ? info.segments.size() : 1) : 1;

        for (int s = 0; s < segmentsCount; s++) {
            String segment = wordWrap && info.segments != null ? info.segments.get(s) : lineText;
            int segLen = segment.length();
            if (cursorCol >= offset && cursorCol <= offset + segLen) {
                boolean atSegEnd = cursorCol == offset + segLen;
                boolean isLastSeg = (s == segmentsCount - 1);
                if (!atSegEnd || isLastSeg) {
                    int cx = getTextWidth(segment, 0, cursorCol - offset);
                    int drawX = getX() + PADDING + gutterWidth + (wordWrap ? 0 : (-(int) scrollOffsetX)) + cx;
                    ctx.fill(drawX, currentY - 1, drawX + 1, currentY + 9, color);
                    return;
                }
            }
            offset += segLen;
            currentY += lineH;
        }
    }

    private SelectionPoint getPosFromCoords(double mouseX, double mouseY) {
        updateLayoutCache(); // Ensure layout is current
        int lineH = 11;
        int gutterWidth = showLineNumbers ? calculateGutterWidth() : 0;
        int relY = (int) (mouseY - (getY() + PADDING) + scrollOffsetY);
        int relX = (int) (mouseX - (getX() + PADDING + gutterWidth));
        if (!wordWrap)
            relX += (int) scrollOffsetX; // Apply horizontal scroll

        int currentY = 0;
        int foundLine = -1;
        for (int i = 0; i < lines.size() && i < lineCache.size(); i++) {
            int h = lineCache.get(i).height;
            if (relY >= currentY && relY < currentY + h) {
                foundLine = i;
                relY -= currentY;
                break;
            }
            currentY += h;
        }

        if (foundLine == -1) {
            if (relY < 0)
                foundLine = 0;
            else
                foundLine = lines.size() - 1;
        }
        if (foundLine < 0)
            foundLine = 0;

        String lineText = lines.get(foundLine).toString();
        LineInfo info = lineCache.get(foundLine);

        if (wordWrap && info.segments != null) {
            int segIdx = relY / lineH;
            if (segIdx >= info.segments.size())
                segIdx = info.segments.size() - 1; // Safety check
            if (segIdx < 0)
                segIdx = 0; // Safety check

            int offset = 0;
            for (int i = 0; i < segIdx; i++)
                offset += info.segments.get(i).length();
            String segment = info.segments.get(segIdx);
            int colInSeg = getColInLine(segment, relX);
            return new SelectionPoint(foundLine, offset + colInSeg);
        }

        return new SelectionPoint(foundLine, getColInLine(lineText, relX));
    }

    /**
     * Builds one color per character, starting from textColor. Highlighter spans overwrite their
     * clipped ranges, so later spans win where they overlap, and transformers then adjust the
     * array in order. Highlighting is skipped for "plain" or empty lines, but transformers still
     * run.
     */
    private void drawHighlightedLine(IDrawContext ctx, String line, int x, int y, int lineIndex) {
        int[] colors = new int[line.length()];
        Arrays.fill(colors, this.textColor);

        if (!"plain".equals(language) && !line.isEmpty() && syntaxHighlighter != null) {
            List<SyntaxHighlighter.ColorSpan> spans = syntaxHighlighter.highlight(line, lineIndex, language);
            for (var s : spans) {
                for (int i = Math.max(0, s.start()); i < Math.min(line.length(), s.end()); i++)
                    colors[i] = s.color();
            }
        }

        for (ColorTransformer t : transformers)
            t.transformColors(line, lineIndex, colors);

        drawColoredSegments(ctx, line, x, y, colors);
    }

    /**
     * Groups consecutive characters of the same color into runs and draws each run once. For
     * example, colors A A B B A give three draw calls. Monospace runs are placed at column times
     * char width, while proportional runs advance by each run's measured width.
     */
    private void drawColoredSegments(IDrawContext ctx, String line, int x, int y, int[] colors) {
        if (monospace && FontRegistry.MONO_FONT != null) {
            int charWidth = getMonoCharWidth();
            if (line.isEmpty())
                return;

            int currentRunStart = 0;
            for (int i = 1; i <= line.length(); i++) {
                if (i == line.length() || colors[i] != colors[currentRunStart]) {
                    String segment = line.substring(currentRunStart, i);
                    drawMaybeMono(ctx, segment, x + (currentRunStart * charWidth), y, colors[currentRunStart]);
                    currentRunStart = i;
                }
            }
        } else {
            int currentX = x;
            if (line.isEmpty())
                return;

            int currentRunStart = 0;
            for (int i = 1; i <= line.length(); i++) {
                if (i == line.length() || colors[i] != colors[currentRunStart]) {
                    String segment = line.substring(currentRunStart, i);
                    drawMaybeMono(ctx, segment, currentX, y, colors[currentRunStart]);
                    currentX += getTextWidth(segment);
                    currentRunStart = i;
                }
            }
        }
    }

    /**
     * Uses the monospace font only when enabled and registered, otherwise the default renderer;
     * the shadow flag comes from Config.
     */
    private void drawMaybeMono(IDrawContext ctx, String text, int x, int y, int color) {
        if (monospace && FontRegistry.MONO_FONT != null) {
            ctx.drawStyledText(new StyledText(text, color, FontRegistry.MONO_FONT), x, y, 0, Config.shadow);
        } else {
            ctx.drawText(text, x, y, color, Config.shadow);
        }
    }

    /**
     * Plugins get the wheel first. Shift+wheel scrolls horizontally when not wrapping, with no
     * pointer-position check. Over the widget, the wheel scrolls horizontally on the bottom
     * 2-pixel bar strip and vertically elsewhere. One step is 11 * 3 = 33 pixels, and a positive
     * amount moves up or left.
     */
    public boolean mouseScrolled(int mouseX, int mouseY, double verticalAmount) {
        for (EditorPlugin p : plugins)
            if (p.mouseScrolled(mouseX, mouseY, verticalAmount))
                return true;
        if (ScreenManager.currentScreen.hasShiftDown() && !wordWrap) {
            float scrollDelta = (float) (verticalAmount * 11 * 3);
            targetScrollOffsetX -= scrollDelta;
            clampScroll();
            return true;
        }
        if (isMouseOver(mouseX, mouseY)) {
            if (!wordWrap) {
                int gutterWidth = showLineNumbers ? calculateGutterWidth() : 0;
                int contentWidth = Math.max(10, getWidth() - (PADDING * 2) - gutterWidth);
                int barY = getY() + getHeight() - 2;
                if (mouseY >= barY && mouseY <= barY + 2) {
                    float scrollDelta = (float) (verticalAmount * 11 * 3);
                    targetScrollOffsetX -= scrollDelta;
                    clampScroll();
                    return true;
                }
            }
            float scrollDelta = (float) (verticalAmount * 11 * 3);
            targetScrollOffsetY -= scrollDelta;
            // The new target is handed to the scrollbar as its pending offset, so its state agrees
            // with this widget's scroll.
            Render.ScrollBar.setPendingOffset(String.valueOf(this.hashCode()), targetScrollOffsetY);
            return true;
        }
        return false;
    }

    /**
     * Counts a left click as a follow-on when it comes within 400 ms and 6 pixels of the previous
     * one. One click places the caret, two select the word under the pointer and store the drag
     * anchor, and three or more select the whole line. A triple click always follows a double
     * click in the same sequence, so the line drag uses the anchor line that double click stored.
     */
    @Override
    public void onClick(double mouseX, double mouseY, int button) {
        if (button == 0) {
            long now = System.currentTimeMillis();
            double dx = mouseX - lastClickX;
            double dy = mouseY - lastClickY;
            double distSq = dx * dx + dy * dy;
            // If we clicked near the same location quickly enough, treat this as a continuation (double -> triple)
            if ((now - lastClickTime) <= DOUBLE_CLICK_TIME_MS && distSq <= (CLICK_MAX_DIST_PX * CLICK_MAX_DIST_PX)) {
                clickCount++;
            } else {
                clickCount = 1;
            }
            lastClickTime = now;
            lastClickX = mouseX;
            lastClickY = mouseY;

            SelectionPoint p = getPosFromCoords(mouseX, mouseY);
            if (clickCount == 1) {
                setCursor(p.line, p.col);
                doubleClickSelectingWords = false;
                tripleClickSelectingLine = false;
            } else if (clickCount == 2) {
                String lineText = lines.get(p.line).toString();
                int[] bounds = getWordBoundaries(lineText, p.col);
                setSelection(p.line, bounds[0], p.line, bounds[1]);
                doubleClickSelectingWords = true;
                tripleClickSelectingLine = false;
                doubleClickDrag = false;
                doubleClickAnchorCol = p.col; // anchor position of the initial double-click
                doubleClickAnchorLine = p.line;
                doubleClickInitialWordStart = bounds[0];
                doubleClickInitialWordEnd = bounds[1];
            } else { // triple click or more -> select entire line
                setSelection(p.line, 0, p.line, lines.get(p.line).length());
                tripleClickSelectingLine = true;
                doubleClickSelectingWords = false;
                doubleClickDrag = false;
            }
        }
    }

    /**
     * Tries, in order: the line decoration, the search navigation buttons, plugins, the vertical
     * scrollbar strip just right of the widget (checked before the bounds test because it lies
     * outside them), the horizontal bar, and finally text placement. Any click inside the widget
     * is consumed, whatever the button.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (lineDecoration != null && lineDecoration
                .mouseClicked(new TextLineDecoration.TextLineDecorationClickContext(mouseX, mouseY, button))) {
            return true;
        }
        if (showSearchNav && getMatchCount() > 0) {
            if (searchPrevButton != null && searchPrevButton.mouseClicked(mouseX, mouseY, button))
                return true;
            if (searchNextButton != null && searchNextButton.mouseClicked(mouseX, mouseY, button))
                return true;
        }
        for (EditorPlugin p : plugins)
            if (p.mouseClicked(mouseX, mouseY, button))
                return true;
        // --- Check Vertical ScrollBar Next ---
        int scrollbarX = getX() + getWidth() + 1;
        // The strip covers x from width + 1 up to width + 5, around the bar drawn at width + 2.
        if (mouseX >= scrollbarX && mouseX < scrollbarX + 4) {
            if (Render.ScrollBar.handleMousePressed(String.valueOf(this.hashCode()),
                    ScreenManager.currentScreen, (int) mouseX, (int) mouseY, getTotalContentHeight(),
                    scrollOffsetY, getX() + getWidth() + 2, getY(), 2, getHeight())) {
                // The press may jump the bar, so the target takes the offset the scrollbar
                // computed.
                targetScrollOffsetY = Render.ScrollBar.getPendingOffset(String.valueOf(this.hashCode()));
                isInteractingWithScrollbar = true;
                return true;
            }
        }

        if (!isMouseOver(mouseX, mouseY))
            return false;

        // --- Check Horizontal ScrollBar First ---
        if (!wordWrap) {
            int gutterWidth = showLineNumbers ? calculateGutterWidth() : 0;
            int contentWidth = Math.max(10, getWidth() - (PADDING * 2) - gutterWidth); // Visible width of content area
            int totalW = getMaxLinePixelWidth(); // Total width of all lines
            int barY = getY() + getHeight() - 2; // Y position of the bar
            int barHeight = 2; // Height of the bar

            // A click on the bar jumps proportionally; e.g. 150 pixels into a 300-pixel bar with a
            // 900-pixel widest line gives 0.5 * 600 = 300.
            if (totalW > contentWidth && mouseY >= barY && mouseY <= barY + barHeight) {
                // Calculate jump position based on click X relative to bar width
                float ratio = (float) MathHelper.clamp(
                        (mouseX - (getX() + PADDING + gutterWidth)) / Math.max(1, contentWidth),
                        0, 1);
                targetScrollOffsetX = ratio * Math.max(0, totalW - contentWidth);
                isInteractingWithScrollbar = true; // Indicate dragging interaction
                return true; // Click consumed
            }
        }

        // --- Handle Text Area Clicks ---
        onClick(mouseX, mouseY, button);
        return true;
    }

    /**
     * A horizontal-bar drag applies only while the pointer stays on the bar strip during a
     * scrollbar interaction. An ongoing vertical drag keeps reading the scrollbar's pending
     * offset. Otherwise a focused left drag inside the widget extends the selection by whole words
     * after a double click, by whole lines after a triple click, or to the pointer.
     */
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // --- Check Horizontal ScrollBar Drag ---
        if (!wordWrap) { // No horizontal scroll if wrapping
            int gutterWidth = showLineNumbers ? calculateGutterWidth() : 0;
            int contentWidth = Math.max(10, getWidth() - (PADDING * 2) - gutterWidth);
            int totalW = getMaxLinePixelWidth();
            int barY = getY() + getHeight() - 2; // Consistent with mouseClicked
            int barHeight = 2;

            if (totalW > contentWidth && mouseY >= barY && mouseY <= barY + barHeight && isInteractingWithScrollbar) {
                // Calculate drag position based on mouse X relative to bar width
                float ratio = (float) MathHelper.clamp(
                        (mouseX - (getX() + PADDING + gutterWidth)) / Math.max(1, contentWidth),
                        0, 1);
                targetScrollOffsetX = ratio * Math.max(0, totalW - contentWidth);
                return true; // Drag consumed
            }
        }

        // --- Check Vertical ScrollBar Drag ---
        if (isInteractingWithScrollbar) { // Scrollbar interaction already in progress
            targetScrollOffsetY = Render.ScrollBar.getPendingOffset(String.valueOf(this.hashCode()));
            isInteractingWithScrollbar = true; // Keep flag true
            return true; // Drag consumed
        }
        // Gives the vertical scrollbar a chance to start a drag even when no press was recorded
        // here.
        if (Render.ScrollBar.handleMouseDragged(String.valueOf(this.hashCode()),
                ScreenManager.currentScreen, (int) mouseY, getTotalContentHeight(), getHeight())) {
            targetScrollOffsetY = Render.ScrollBar.getPendingOffset(String.valueOf(this.hashCode()));
            isInteractingWithScrollbar = true; // Mark as dragging
            return true; // Drag consumed
        }

        // --- Handle Text Area Drag Selection ---
        if (isFocused() && button == 0 && isMouseOver(mouseX, mouseY)) {
            SelectionPoint p = getPosFromCoords(mouseX, mouseY);
            // Word drag keeps the first word whole and grows to the word under the pointer. For
            // example, with the anchor word at columns 4 to 7, dragging to column 12 inside a word
            // spanning 10 to 16 selects 4 to 16; dragging left selects from that word's start to
            // column 7.
            if (doubleClickSelectingWords) {
                String currLineText = lines.get(p.line).toString();
                int[] curBounds = getWordBoundaries(currLineText, p.col);
                if (p.line == doubleClickAnchorLine) {
                    if (p.col >= doubleClickAnchorCol) {
                        // Extend forward
                        setSelection(doubleClickAnchorLine, doubleClickInitialWordStart, p.line, curBounds[1]);
                    } else {
                        // Extend backward
                        setSelection(p.line, curBounds[0], doubleClickAnchorLine, doubleClickInitialWordEnd);
                    }
                } else if (p.line > doubleClickAnchorLine) {
                    // Below original line: always extend forward
                    setSelection(doubleClickAnchorLine, doubleClickInitialWordStart, p.line, curBounds[1]);
                } else {
                    // Above original line: always extend backward
                    setSelection(p.line, curBounds[0], doubleClickAnchorLine, doubleClickInitialWordEnd);
                }
                doubleClickDrag = true; // enable word-drag selection
                return true;
            } else if (tripleClickSelectingLine) {
                // Line drag spans from the anchor line to the pointer line in either direction,
                // ending at the full length of the later line.
                int startLine = Math.min(doubleClickAnchorLine, p.line);
                int endLine = Math.max(doubleClickAnchorLine, p.line);
                setSelection(startLine, 0, endLine, lines.get(endLine).length());
                return true;
            } else {
                setCursorWithSelection(p.line, p.col);
                return true; // Drag consumed
            }
        }

        return false; // Drag not consumed
    }

    /**
     * Ends scrollbar dragging and every multi-click drag mode before the base widget handles the
     * release.
     */
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // --- Reset Scrollbar Interaction Flag ---
        isInteractingWithScrollbar = false;
        Render.ScrollBar.handleMouseReleased(); // Tell the vertical scrollbar to stop dragging
        doubleClickSelectingWords = false;
        tripleClickSelectingLine = false;
        doubleClickDrag = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * Plugins see keys first, even when unfocused, and then focus is required. Ctrl+Z undoes and
     * Ctrl+Shift+Z redoes, and Tab indents a selection, removes indent before the caret with
     * Shift, or inserts four spaces. Navigation keys come next and also work read-only; read-only
     * mode then allows only Ctrl+C, and everything else goes to the editing keys.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        for (var p : plugins)
            if (p.keyPressed(keyCode, scanCode, modifiers))
                return true;
        if (!isFocused())
            return false;
        boolean ctrl = (modifiers & GLFW_MOD_CONTROL) != 0;
        boolean shift = (modifiers & GLFW_MOD_SHIFT) != 0;

        if (ctrl && keyCode == GLFW_KEY_Z && !readOnly) {
            if (shift)
                undo.redo();
            else
                undo.undo();
            return true;
        }
        if (keyCode == GLFW_KEY_TAB && !readOnly) {
            if (hasSelection())
                handleIndentSelection(shift);
            else if (shift)
                handleSmartBackspace();
            else
                insertText(INDENT, true);
            // The Tab helpers do not notify, so listeners are told here.
            if (onChange != null)
                onChange.accept(getText());
            for (EditorPlugin p : plugins)
                p.onTextChanged(getText());
            return true;
        }
        if (handleSelectionKeys(keyCode, ctrl, shift))
            return true;
        if (readOnly) {
            if (ctrl && keyCode == GLFW_KEY_C) {
                copySelection();
                return true;
            }
            if (ctrl && keyCode == GLFW_KEY_A) {
                setSelection(0, 0, lines.size() - 1, lines.getLast().length());
                return true;
            }
            return false;
        }
        if (handleEditingKeys(keyCode, ctrl))
            return true;
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Read-only mode rejects characters before plugins see them, and control characters are
     * ignored. A typed character replaces any selection. A closing bracket typed with only
     * whitespace before it, at least four characters of it, removes one indent level to its left:
     * "        }" with the caret at 9 becomes "    }" with the caret at 5.
     */
    @Override
    public boolean charTyped(char chr, int modifiers) {
        if (readOnly)
            return false;
        for (var p : plugins)
            if (p.charTyped(chr, modifiers))
                return true;
        if (isFocused() && !Character.isISOControl(chr)) {
            try {
                deleteSelection(true);
                insertText(String.valueOf(chr), true);
                if (chr == '}' || chr == ']' || chr == ')' || chr == '>') {
                    String lineText = lines.get(cursorLine).toString();
                    // Text before the caret without the character just typed.
                    String beforeCursor = lineText.substring(0, Math.max(0, cursorCol - 1));
                    if (beforeCursor.trim().isEmpty() && beforeCursor.length() >= INDENT.length()) {
                        int toRemove = INDENT.length();
                        // The dedent is recorded as its own delete action after the insert, so
                        // undo reverses them one at a time.
                        undo.addDeleteAction(cursorLine, cursorCol - toRemove - 1, cursorLine, cursorCol - 1,
                                lineText.substring(cursorCol - toRemove - 1, cursorCol - 1));
                        lines.get(cursorLine).delete(cursorCol - toRemove - 1, cursorCol - 1);
                        cachedWidthForWrap = -1;
                        if (lines.get(cursorLine).length() < longestLineLength) {
                            longestLineLength = 0;
                            for (StringBuilder sb : lines)
                                if (sb.length() > longestLineLength)
                                    longestLineLength = sb.length();
                        }
                        setCursor(cursorLine, cursorCol - toRemove);
                        if (bracketService != null)
                            bracketService.markDirty();
                    }
                }
                if (onChange != null)
                    onChange.accept(getText());
                for (EditorPlugin p : plugins)
                    p.onTextChanged(getText());
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Indents or unindents every line the selection touches and records one replace action with
     * the old and new text of that block. The selection columns on the first and last lines are
     * then shifted by how much each of those lines changed.
     */
    private void handleIndentSelection(boolean unindent) {
        SelectionPoint start = getOrderedSelectionStart();
        SelectionPoint end = getOrderedSelectionEnd();
        int startLine = start.line;
        int endLine = end.line;
        if (end.col == 0 && endLine > startLine)
            endLine--;
        StringBuilder compoundText = new StringBuilder();
        for (int i = startLine; i <= endLine; i++) {
            compoundText.append(lines.get(i));
            if (i < endLine)
                compoundText.append("\n");
        }
        String originalText = compoundText.toString();
        for (int i = startLine; i <= endLine; i++) {
            if (unindent) {
                String line = lines.get(i).toString();
                if (line.startsWith(INDENT))
                    lines.get(i).delete(0, INDENT.length());
                else if (line.startsWith(" ")) {
                    // Counts leading spaces as the length lost by stripping them, capped at four,
                    // e.g. "  x" loses 2.
                    int spacesToRemove = Math.min(INDENT.length(), line.length() - line.replaceAll("^ +", "").length());
                    lines.get(i).delete(0, spacesToRemove);
                }
            } else {
                lines.get(i).insert(0, INDENT);
            }
        }
        StringBuilder newText = new StringBuilder();
        for (int i = startLine; i <= endLine; i++) {
            newText.append(lines.get(i));
            if (i < endLine)
                newText.append("\n");
        }
        if (undo != null)
            undo.addReplaceAction(startLine, 0, endLine, lines.get(endLine).length(), originalText, newText.toString());
        if (bracketService != null)
            bracketService.markDirty();
        cachedWidthForWrap = -1;
        longestLineLength = 0;
        for (StringBuilder sb : lines)
            if (sb.length() > longestLineLength)
                longestLineLength = sb.length();
        int newStartCol = start.col;
        int newEndCol = end.col;
        if (unindent) {
            // Recomputes from the unmodified first line how many characters were removed before
            // it.
            String origLine = originalText.split("\n", -1)[0];
            int removed = origLine.startsWith(INDENT) ? INDENT.length()
                    : Math.min(INDENT.length(), origLine.length() - origLine.replaceAll("^ +", "").length());
            newStartCol = Math.max(0, start.col - removed);
        } else {
            newStartCol = start.col + INDENT.length();
        }
        // The end column moves only when the last selected line was edited, not when it was left
        // out for ending at column 0.
        if (end.line == endLine) {
            if (unindent) {
                String[] origLines = originalText.split("\n", -1);
                String origEndLine = origLines[endLine - startLine];
                int removed = origEndLine.startsWith(INDENT) ? INDENT.length()
                        : Math.min(INDENT.length(), origEndLine.length() - origEndLine.replaceAll("^ +", "").length());
                newEndCol = Math.max(0, end.col - removed);
            } else {
                newEndCol = end.col + INDENT.length();
            }
        }
        // The selection is stored in forward order, so the caret ends at the end point.
        setSelection(start.line, newStartCol, end.line, newEndCol);
    }

    /**
     * Shift+Tab without a selection does nothing at column 0. With only whitespace before the
     * caret it removes up to four characters, e.g. 6 leading spaces with the caret at 6 leave the
     * caret at 2; otherwise it deletes the single character before the caret.
     */
    private void handleSmartBackspace() {
        if (cursorCol == 0)
            return;
        String line = lines.get(cursorLine).toString();
        String beforeCursor = line.substring(0, cursorCol);
        if (beforeCursor.trim().isEmpty()) {
            int spaces = beforeCursor.length();
            int toRemove = Math.min(INDENT.length(), spaces);
            if (undo != null)
                undo.addDeleteAction(cursorLine, cursorCol - toRemove, cursorLine, cursorCol,
                        beforeCursor.substring(cursorCol - toRemove));
            lines.get(cursorLine).delete(cursorCol - toRemove, cursorCol);
            cachedWidthForWrap = -1;
            if (lines.get(cursorLine).length() < longestLineLength) {
                longestLineLength = 0;
                for (StringBuilder sb : lines)
                    if (sb.length() > longestLineLength)
                        longestLineLength = sb.length();
            }
            setCursor(cursorLine, cursorCol - toRemove);
            if (bracketService != null)
                bracketService.markDirty();
        } else {
            if (undo != null)
                undo.addDeleteAction(cursorLine, cursorCol - 1, cursorLine, cursorCol,
                        beforeCursor.substring(cursorCol - 1));
            lines.get(cursorLine).deleteCharAt(cursorCol - 1);
            cachedWidthForWrap = -1;
            if (lines.get(cursorLine).length() < longestLineLength) {
                longestLineLength = 0;
                for (StringBuilder sb : lines)
                    if (sb.length() > longestLineLength)
                        longestLineLength = sb.length();
            }
            setCursor(cursorLine, cursorCol - 1);
            if (bracketService != null)
                bracketService.markDirty();
        }
    }

    /**
     * Handles caret movement, extending the selection end when Shift is held and collapsing the
     * selection otherwise. Returns false for keys it does not handle, so editing keys can take
     * them.
     */
    private boolean handleSelectionKeys(int keyCode, boolean ctrl, boolean shift) {
        if (ctrl) {
            if (keyCode == GLFW_KEY_A) {
                // Select-all puts the anchor at the document start and the caret at the end of the
                // last line.
                selectionStartLine = 0;
                selectionStartCol = 0;
                cursorLine = selectionEndLine = lines.size() - 1;
                cursorCol = selectionEndCol = lines.get(cursorLine).length();
                ensureCursorVisible();
            } else if (keyCode == GLFW_KEY_LEFT) {
                if (cursorCol > 0) {
                    String lineText = lines.get(cursorLine).toString();
                    int newCol = cursorCol;
                    // Skips whitespace and then non-whitespace leftward, e.g. in "foo  bar" the
                    // caret moves from 8 to 5 and then from 5 to 0.
                    while (newCol > 0 && Character.isWhitespace(lineText.charAt(newCol - 1)))
                        newCol--;
                    while (newCol > 0 && !Character.isWhitespace(lineText.charAt(newCol - 1)))
                        newCol--;
                    if (shift)
                        setCursorWithSelection(cursorLine, newCol);
                    else
                        setCursor(cursorLine, newCol);
                } else if (cursorLine > 0) {
                    if (shift)
                        setCursorWithSelection(cursorLine - 1, lines.get(cursorLine - 1).length());
                    else
                        setCursor(cursorLine - 1, lines.get(cursorLine - 1).length());
                }
            } else if (keyCode == GLFW_KEY_RIGHT) {
                if (cursorCol < lines.get(cursorLine).length()) {
                    String lineText = lines.get(cursorLine).toString();
                    int newCol = cursorCol;
                    // Skips the rest of the current word and then the whitespace after it, ending
                    // at the start of the next word.
                    while (newCol < lineText.length() && !Character.isWhitespace(lineText.charAt(newCol)))
                        newCol++;
                    while (newCol < lineText.length() && Character.isWhitespace(lineText.charAt(newCol)))
                        newCol++;
                    if (shift)
                        setCursorWithSelection(cursorLine, newCol);
                    else
                        setCursor(cursorLine, newCol);
                } else if (cursorLine < lines.size() - 1) {
                    if (shift)
                        setCursorWithSelection(cursorLine + 1, 0);
                    else
                        setCursor(cursorLine + 1, 0);
                }
            } else if (keyCode == GLFW_KEY_HOME) {
                if (shift)
                    setCursorWithSelection(0, 0);
                else
                    setCursor(0, 0);
            } else if (keyCode == GLFW_KEY_END) {
                int lastLine = lines.size() - 1;
                int lastCol = lines.get(lastLine).length();
                if (shift)
                    setCursorWithSelection(lastLine, lastCol);
                else
                    setCursor(lastLine, lastCol);
            } else
                return false;
            return true;
        }
        if (keyCode == GLFW_KEY_LEFT) {
            if (cursorCol > 0) {
                if (shift)
                    setCursorWithSelection(cursorLine, cursorCol - 1);
                else
                    setCursor(cursorLine, cursorCol - 1);
            } else if (cursorLine > 0) {
                if (shift)
                    setCursorWithSelection(cursorLine - 1, lines.get(cursorLine - 1).length());
                else
                    setCursor(cursorLine - 1, lines.get(cursorLine - 1).length());
            }
        } else if (keyCode == GLFW_KEY_RIGHT) {
            if (cursorCol < lines.get(cursorLine).length()) {
                if (shift)
                    setCursorWithSelection(cursorLine, cursorCol + 1);
                else
                    setCursor(cursorLine, cursorCol + 1);
            } else if (cursorLine < lines.size() - 1) {
                if (shift)
                    setCursorWithSelection(cursorLine + 1, 0);
                else
                    setCursor(cursorLine + 1, 0);
            }
        } else if (keyCode == GLFW_KEY_UP) {
            if (cursorLine > 0) {
                if (shift)
                    setCursorWithSelection(cursorLine - 1, Math.min(cursorCol, lines.get(cursorLine - 1).length()));
                else
                    setCursor(cursorLine - 1, Math.min(cursorCol, lines.get(cursorLine - 1).length()));
            }
        } else if (keyCode == GLFW_KEY_DOWN) {
            if (cursorLine < lines.size() - 1) {
                if (shift)
                    setCursorWithSelection(cursorLine + 1, Math.min(cursorCol, lines.get(cursorLine + 1).length()));
                else
                    setCursor(cursorLine + 1, Math.min(cursorCol, lines.get(cursorLine + 1).length()));
            }
        } else if (keyCode == GLFW_KEY_HOME) {
            String lineText = lines.get(cursorLine).toString();
            // Smart Home: the first press goes to the first non-whitespace column and a second
            // press goes to column 0; e.g. "    x" with the caret at 2 goes to 4, then to 0.
            int firstNonWhitespace = lineText.length() - lineText.replaceAll("^\\s+", "").length();
            int targetCol = (cursorCol == firstNonWhitespace) ? 0 : firstNonWhitespace;
            if (shift)
                setCursorWithSelection(cursorLine, targetCol);
            else
                setCursor(cursorLine, targetCol);
        } else if (keyCode == GLFW_KEY_END) {
            if (shift)
                setCursorWithSelection(cursorLine, lines.get(cursorLine).length());
            else
                setCursor(cursorLine, lines.get(cursorLine).length());
        } else if (keyCode == GLFW_KEY_PAGE_UP) {
            int lineH = 11;
            int contentHeight = getHeight() - (PADDING * 2);
            // One page is as many 11-pixel lines as fit, e.g. a height of 100 gives 90 / 11 = 8
            // lines; setCursor clamps the kept column.
            int pageAmount = Math.max(1, contentHeight / lineH);
            int newLine = Math.max(0, cursorLine - pageAmount);
            if (shift)
                setCursorWithSelection(newLine, cursorCol);
            else
                setCursor(newLine, cursorCol);
        } else if (keyCode == GLFW_KEY_PAGE_DOWN) {
            int lineH = 11;
            int contentHeight = getHeight() - (PADDING * 2);
            int pageAmount = Math.max(1, contentHeight / lineH);
            int newLine = Math.min(lines.size() - 1, cursorLine + pageAmount);
            if (shift)
                setCursorWithSelection(newLine, cursorCol);
            else
                setCursor(newLine, cursorCol);
        } else
            return false;
        return true;
    }

    /**
     * With a selection, Backspace or Delete removes it, Ctrl+C copies it and Ctrl+X cuts it.
     * Without one, Enter, Backspace, Delete and Ctrl+V edit at the caret, and branches that fall
     * through share one notification at the end. Returns false for other keys.
     */
    private boolean handleEditingKeys(int keyCode, boolean ctrl) {
        if (hasSelection()) {
            if (keyCode == GLFW_KEY_BACKSPACE || keyCode == GLFW_KEY_DELETE) {
                deleteSelection(true);
                if (onChange != null)
                    onChange.accept(getText());
                for (EditorPlugin p : plugins)
                    p.onTextChanged(getText());
                return true;
            }
            if (ctrl && keyCode == GLFW_KEY_C) {
                copySelection();
                return true;
            }
            if (ctrl && keyCode == GLFW_KEY_X) {
                copySelection();
                deleteSelection(true);
                if (onChange != null)
                    onChange.accept(getText());
                for (EditorPlugin p : plugins)
                    p.onTextChanged(getText());
                return true;
            }
        }
        // Splits the line, repeats its leading whitespace and adds one more level when the trimmed
        // line ends with an opening bracket. The check reads the whole line as it was before the
        // split, and each of the three inserts is a separate undo action.
        if (keyCode == GLFW_KEY_ENTER) {
            String prevLineIndent = getLineIndent(cursorLine);
            String lineText = lines.get(cursorLine).toString();
            boolean endsWithOpenBrace = lineText.trim().endsWith("{") || lineText.trim().endsWith("[")
                    || lineText.trim().endsWith("(")
                    || lineText.trim().endsWith("<");
            insertText("\n", true);
            if (!prevLineIndent.isEmpty())
                insertText(prevLineIndent, true);
            if (endsWithOpenBrace)
                insertText(INDENT, true);
        } else if (keyCode == GLFW_KEY_BACKSPACE) {
            // Ctrl+Backspace deletes back to the previous word start with the same scan as
            // Ctrl+Left; at column 0 it joins this line onto the previous one.
            if (ctrl) {
                if (cursorCol > 0) {
                    String lineText = lines.get(cursorLine).toString();
                    int newCol = cursorCol;
                    while (newCol > 0 && Character.isWhitespace(lineText.charAt(newCol - 1)))
                        newCol--;
                    while (newCol > 0 && !Character.isWhitespace(lineText.charAt(newCol - 1)))
                        newCol--;
                    if (newCol < cursorCol) {
                        String deleted = lineText.substring(newCol, cursorCol);
                        if (undo != null)
                            undo.addDeleteAction(cursorLine, newCol, cursorLine, cursorCol, deleted);
                        lines.get(cursorLine).delete(newCol, cursorCol);
                        cachedWidthForWrap = -1;
                        if (lines.get(cursorLine).length() < longestLineLength) {
                            longestLineLength = 0;
                            for (StringBuilder sb : lines)
                                if (sb.length() > longestLineLength)
                                    longestLineLength = sb.length();
                        }
                        setCursor(cursorLine, newCol);
                        if (bracketService != null)
                            bracketService.markDirty();
                    }
                } else if (cursorLine > 0) {
                    if (undo != null)
                        undo.addDeleteAction(cursorLine - 1, lines.get(cursorLine - 1).length(), cursorLine, 0, "\n");
                    int prevLineLen = lines.get(cursorLine - 1).length();
                    lines.get(cursorLine - 1).append(lines.get(cursorLine));
                    lines.remove(cursorLine);
                    cachedWidthForWrap = -1;
                    int mergedLen = lines.get(cursorLine - 1).length();
                    if (mergedLen > longestLineLength)
                        longestLineLength = mergedLen;
                    setCursor(cursorLine - 1, prevLineLen);
                    if (bracketService != null)
                        bracketService.markDirty();
                }
            } else {
                String lineText = lines.get(cursorLine).toString();
                int expectedCols = getExpectedIndentColumnsForLine(cursorLine);
                // On a whitespace-only line with the caret at or before the bracket-based indent,
                // Backspace removes the line break; the whitespace is appended to the previous
                // line and the caret moves to that line's old end. For example, with an expected
                // indent of 4, "    " with the caret at 4 is joined.
                if (lineText.trim().isEmpty() && cursorCol <= expectedCols && cursorLine > 0) {
                    if (undo != null)
                        undo.addDeleteAction(cursorLine - 1, lines.get(cursorLine - 1).length(), cursorLine, 0, "\n");
                    int prevLen = lines.get(cursorLine - 1).length();
                    lines.get(cursorLine - 1).append(lines.get(cursorLine));
                    lines.remove(cursorLine);
                    cachedWidthForWrap = -1;
                    int mergedLen = lines.get(cursorLine - 1).length();
                    if (mergedLen > longestLineLength)
                        longestLineLength = mergedLen;
                    setCursor(cursorLine - 1, prevLen);
                    if (bracketService != null)
                        bracketService.markDirty();
                    if (onChange != null)
                        onChange.accept(getText());
                    for (EditorPlugin p : plugins)
                        p.onTextChanged(getText());
                    return true;
                }
                String beforeCursor = cursorCol > 0 ? lineText.substring(0, cursorCol) : "";
                // Four or more whitespace characters before the caret are removed as one indent
                // level.
                if (cursorCol > 0 && beforeCursor.trim().isEmpty() && beforeCursor.length() >= INDENT.length()) {
                    int toRemove = INDENT.length();
                    if (undo != null)
                        undo.addDeleteAction(cursorLine, cursorCol - toRemove, cursorLine, cursorCol,
                                beforeCursor.substring(cursorCol - toRemove));
                    lines.get(cursorLine).delete(cursorCol - toRemove, cursorCol);
                    cachedWidthForWrap = -1;
                    if (lines.get(cursorLine).length() < longestLineLength) {
                        longestLineLength = 0;
                        for (StringBuilder sb : lines)
                            if (sb.length() > longestLineLength)
                                longestLineLength = sb.length();
                    }
                    setCursor(cursorLine, cursorCol - toRemove);
                    if (bracketService != null)
                        bracketService.markDirty();
                } else if (cursorCol > 0) {
                    String deleted = lines.get(cursorLine).substring(cursorCol - 1, cursorCol);
                    if (undo != null)
                        undo.addDeleteAction(cursorLine, cursorCol - 1, cursorLine, cursorCol, deleted);
                    lines.get(cursorLine).deleteCharAt(cursorCol - 1);
                    cachedWidthForWrap = -1;
                    if (lines.get(cursorLine).length() < longestLineLength) {
                        longestLineLength = 0;
                        for (StringBuilder sb : lines)
                            if (sb.length() > longestLineLength)
                                longestLineLength = sb.length();
                    }
                    setCursor(cursorLine, cursorCol - 1);
                    if (bracketService != null)
                        bracketService.markDirty();
                } else if (cursorLine < lines.size() - 1) {
                    if (undo != null)
                        undo.addDeleteAction(cursorLine, cursorCol, cursorLine + 1, 0, "\n");
                    lines.get(cursorLine).append(lines.get(cursorLine + 1));
                    lines.remove(cursorLine + 1);
                    cachedWidthForWrap = -1;
                    int mergedLen = lines.get(cursorLine).length();
                    if (mergedLen > longestLineLength)
                        longestLineLength = mergedLen;
                    setCursor(cursorLine, cursorCol);
                    if (bracketService != null)
                        bracketService.markDirty();
                } else if (cursorLine > 0) {
                    if (undo != null)
                        undo.addDeleteAction(cursorLine - 1, lines.get(cursorLine - 1).length(), cursorLine, 0, "\n");
                    int prevLineLen = lines.get(cursorLine - 1).length();
                    lines.get(cursorLine - 1).append(lines.get(cursorLine));
                    lines.remove(cursorLine);
                    cachedWidthForWrap = -1;
                    int mergedLen = lines.get(cursorLine - 1).length();
                    if (mergedLen > longestLineLength)
                        longestLineLength = mergedLen;
                    setCursor(cursorLine - 1, prevLineLen);
                    if (bracketService != null)
                        bracketService.markDirty();
                }
            }
        } else if (keyCode == GLFW_KEY_DELETE) {
            // Ctrl+Delete removes up to the start of the next word with the same scan as
            // Ctrl+Right; at the end of a line it pulls the next line up.
            if (ctrl) {
                if (cursorCol < lines.get(cursorLine).length()) {
                    String lineText = lines.get(cursorLine).toString();
                    int newCol = cursorCol;
                    while (newCol < lineText.length() && !Character.isWhitespace(lineText.charAt(newCol)))
                        newCol++;
                    while (newCol < lineText.length() && Character.isWhitespace(lineText.charAt(newCol)))
                        newCol++;
                    if (newCol > cursorCol) {
                        String deleted = lineText.substring(cursorCol, newCol);
                        if (undo != null)
                            undo.addDeleteAction(cursorLine, cursorCol, cursorLine, newCol, deleted);
                        lines.get(cursorLine).delete(cursorCol, newCol);
                        cachedWidthForWrap = -1;
                        if (lines.get(cursorLine).length() < longestLineLength) {
                            longestLineLength = 0;
                            for (StringBuilder sb : lines)
                                if (sb.length() > longestLineLength)
                                    longestLineLength = sb.length();
                        }
                        setCursor(cursorLine, cursorCol);
                        if (bracketService != null)
                            bracketService.markDirty();
                    }
                } else if (cursorLine < lines.size() - 1) {
                    if (undo != null)
                        undo.addDeleteAction(cursorLine, cursorCol, cursorLine + 1, 0, "\n");
                    lines.get(cursorLine).append(lines.get(cursorLine + 1));
                    lines.remove(cursorLine + 1);
                    cachedWidthForWrap = -1;
                    int mergedLen = lines.get(cursorLine).length();
                    if (mergedLen > longestLineLength)
                        longestLineLength = mergedLen;
                    setCursor(cursorLine, cursorCol);
                    if (bracketService != null)
                        bracketService.markDirty();
                }
            } else {
                // Plain Delete removes the character after the caret, or at the line end joins the
                // next line; the caret stays put.
                if (cursorCol < lines.get(cursorLine).length()) {
                    String deleted = lines.get(cursorLine).substring(cursorCol, cursorCol + 1);
                    if (undo != null)
                        undo.addDeleteAction(cursorLine, cursorCol, cursorLine, cursorCol + 1, deleted);
                    lines.get(cursorLine).deleteCharAt(cursorCol);
                    cachedWidthForWrap = -1;
                    if (lines.get(cursorLine).length() < longestLineLength) {
                        longestLineLength = 0;
                        for (StringBuilder sb : lines)
                            if (sb.length() > longestLineLength)
                                longestLineLength = sb.length();
                    }
                    setCursor(cursorLine, cursorCol);
                    if (bracketService != null)
                        bracketService.markDirty();
                } else if (cursorLine < lines.size() - 1) {
                    if (undo != null)
                        undo.addDeleteAction(cursorLine, cursorCol, cursorLine + 1, 0, "\n");
                    lines.get(cursorLine).append(lines.get(cursorLine + 1));
                    lines.remove(cursorLine + 1);
                    cachedWidthForWrap = -1;
                    int mergedLen = lines.get(cursorLine).length();
                    if (mergedLen > longestLineLength)
                        longestLineLength = mergedLen;
                    setCursor(cursorLine, cursorCol);
                    if (bracketService != null)
                        bracketService.markDirty();
                }
            }
        } else if (ctrl && keyCode == GLFW_KEY_V) {
            paste();
        } else {
            return false;
        }
        if (onChange != null)
            onChange.accept(getText());
        for (EditorPlugin p : plugins)
            p.onTextChanged(getText());
        return true;
    }

    /**
     * Leading whitespace copied as is, tabs included; lines outside the buffer give an empty
     * string.
     */
    private String getLineIndent(int line) {
        if (line < 0 || line >= lines.size())
            return "";
        String lineText = lines.get(line).toString();
        int i = 0;
        while (i < lineText.length() && Character.isWhitespace(lineText.charAt(i)))
            i++;
        return lineText.substring(0, i);
    }

    /**
     * Indent in columns the bracket structure expects at the start of a line: the bracket depth
     * there, one less when the first non-whitespace character is a closer, times four. For
     * example, depth 2 with "  }" gives 1 * 4 = 4.
     */
    private int getExpectedIndentColumnsForLine(int line) {
        if (line < 0 || line >= lines.size())
            return 0;
        if (bracketService != null)
            bracketService.ensureBuilt(getLinesSnapshot());
        int base = (bracketService != null) ? bracketService.baseDepthForLine(line) : 0;
        String text = lines.get(line).toString();
        int i = 0;
        while (i < text.length() && Character.isWhitespace(text.charAt(i)))
            i++;
        if (i < text.length()) {
            char ch = text.charAt(i);
            if (ch == ')' || ch == ']' || ch == '}' || ch == '>')
                base = Math.max(0, base - 1);
        }
        return base * INDENT.length();
    }

    /**
     * Does nothing when auto-scroll is off. It finds the caret row's Y from the preceding row
     * heights plus wrapped rows before the caret's segment, then moves the target just enough to
     * show that 11-pixel row. For example, with a 90-pixel view, a caret at Y 200 and target 50,
     * the target becomes 200 + 11 - 90 = 121. Without wrap it does the same horizontally with the
     * caret's X.
     */
    private void ensureCursorVisible() {
        if (!autoScrollEnabled)
            return;
        updateLayoutCache();
        int lineH = 11;
        int contentHeight = getHeight() - (PADDING * 2);
        int gutterWidth = showLineNumbers ? calculateGutterWidth() : 0;
        int contentWidth = getWidth() - (PADDING * 2) - gutterWidth;

        int cursorY = 0;
        for (int i = 0; i < cursorLine; i++)
            cursorY += lineCache.get(i).height;
        if (wordWrap && lineCache.size() > cursorLine) {
            List<String> segs = lineCache.get(cursorLine).segments;
            if (segs != null) {
                int offset = 0;
                for (String seg : segs) {
                    // A column equal to a row's end counts as on that row here.
                    if (cursorCol <= offset + seg.length())
                        break;
                    cursorY += lineH;
                    offset += seg.length();
                }
            }
        }

        if (cursorY < targetScrollOffsetY)
            targetScrollOffsetY = cursorY;
        if (cursorY + lineH > targetScrollOffsetY + contentHeight)
            targetScrollOffsetY = cursorY + lineH - contentHeight;

        float maxScrollY = Math.max(0, totalWrappedHeight - contentHeight);
        targetScrollOffsetY = (float) MathHelper.clamp(targetScrollOffsetY, 0, maxScrollY);

        if (!wordWrap) {
            int cx = getTextWidth(lines.get(cursorLine).toString(), 0, cursorCol);
            if (cx < targetScrollOffsetX)
                targetScrollOffsetX = cx;
            if (cx > targetScrollOffsetX + contentWidth)
                targetScrollOffsetX = cx - contentWidth;
        }
    }

    /**
     * Monospace mode rounds to the nearest boundary, e.g. relX 16 at 6 pixels per char gives 2.67,
     * so 3. Proportional text binary-searches prefix widths, which grow with the column, keeping
     * the closest boundary seen and returning at once on an exact hit.
     */
    private int getColInLine(String text, int relX) {
        if (monospace) {
            int charW = getMonoCharWidth();
            if (charW <= 0) return 0;
            return Math.max(0, Math.min(text.length(), Math.round(relX / (float) charW)));
        }

        int low = 0, high = text.length(), bestCol = 0, minDiff = Integer.MAX_VALUE;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            int w = getTextWidth(text, 0, mid);
            int diff = Math.abs(w - relX);
            if (diff < minDiff) {
                minDiff = diff;
                bestCol = mid;
            }
            if (w < relX)
                low = mid + 1;
            else if (w > relX)
                high = mid - 1;
            else
                return mid;
        }
        return bestCol;
    }

    /**
     * Clamps line and column into the buffer, e.g. column 99 on a 5-character line becomes 5. It
     * collapses the selection onto the caret, scrolls it into view and reports the move to every
     * plugin.
     */
    public void setCursor(int line, int col) {
        cursorLine = Math.max(0, Math.min(lines.size() - 1, line));
        cursorCol = Math.max(0, Math.min(lines.get(cursorLine).length(), col));
        selectionStartLine = selectionEndLine = cursorLine;
        selectionStartCol = selectionEndCol = cursorCol;
        ensureCursorVisible();
        for (EditorPlugin p : plugins)
            p.onCursorMoved(cursorLine, cursorCol);
    }

    /**
     * Moves only the selection end with the caret; the anchor stays, so repeated calls grow or
     * shrink the selection.
     */
    private void setCursorWithSelection(int line, int col) {
        cursorLine = Math.max(0, Math.min(lines.size() - 1, line));
        cursorCol = Math.max(0, Math.min(lines.get(cursorLine).length(), col));
        selectionEndLine = cursorLine;
        selectionEndCol = cursorCol;
        ensureCursorVisible();
        for (EditorPlugin p : plugins)
            p.onCursorMoved(cursorLine, cursorCol);
    }

    // Current screen X of the caret
    public int getCursorScreenX() {
        // Under word wrap the caret's segment is found, with a column at a row's end counting as
        // that row, and horizontal scroll is ignored; otherwise the line prefix is measured from
        // the scrolled start.
        updateLayoutCache();
        int gutterWidth = showLineNumbers ? calculateGutterWidth() : 0;
        int startX = getX() + PADDING + gutterWidth - (int) scrollOffsetX;
        if (wordWrap) startX = getX() + PADDING + gutterWidth;

        String lineText = getCurrentLineText();
        LineInfo info = lineCache.get(cursorLine);
        int currentX = startX;
        if (wordWrap && info.segments != null) {
            int offset = 0;
            for (String seg : info.segments) {
                if (cursorCol <= offset + seg.length()) {
                    int segRelCol = cursorCol - offset;
                    return currentX + getTextWidth(seg, 0, segRelCol);
                }
                offset += seg.length();
            }
            return currentX;
        } else {
            return currentX + getTextWidth(lineText, 0, cursorCol);
        }
    }

    /**
     * Hands the decoration everything it needs to line up with the text; the char width is -1
     * unless the monospace font is in use.
     */
    private void drawLineDecoration(IDrawContext ctx, String text, int lineIndex, int drawX, int drawY, int lineHeight,
            int mouseX, int mouseY) {
        if (lineDecoration == null) {
            return;
        }
        lineDecoration.draw(new TextLineDecoration.TextLineDecorationContext(ctx, text, lineIndex, drawX, drawY,
                lineHeight, scrollOffsetX, scrollOffsetY, monospace,
                (monospace && FontRegistry.MONO_FONT != null) ? getMonoCharWidth() : -1, mouseX, mouseY));
    }

    public int getLineCount() {
        return lines.size();
    }

    public int getLineHeight() {
        // Fixed row height, the same 11 pixels used in every layout and hit-test calculation.
        return 11;
    }

    public int getGutterWidthValue() {
        return showLineNumbers ? calculateGutterWidth() : 0;
    }

    public int getContentStartX() {
        return getX() + PADDING + getGutterWidthValue();
    }

    public int getContentEndX() {
        return getX() + getWidth() - PADDING;
    }

    public int getVisibleContentTop() {
        return getY() + PADDING;
    }

    public int getVisibleContentBottom() {
        return getY() + getHeight() - PADDING;
    }

    /**
     * Clamps the line, then sums earlier row heights onto the scrolled content top plus
     * LINE_SPACING, giving the same Y that drawContent uses for that line's first row.
     */
    public int getLineScreenY(int line) {
        updateLayoutCache();
        int safeLine = Math.max(0, Math.min(lines.size() - 1, line));
        int y = getY() + PADDING - (int) scrollOffsetY + LINE_SPACING;
        for (int i = 0; i < safeLine; i++) {
            y += lineCache.get(i).height;
        }
        return y;
    }

    /**
     * Same placement as the caret X, for any clamped line and column.
     */
    public int getColumnScreenX(int line, int col) {
        updateLayoutCache();
        int safeLine = Math.max(0, Math.min(lines.size() - 1, line));
        int safeCol = Math.max(0, Math.min(lines.get(safeLine).length(), col));
        int gutterWidth = showLineNumbers ? calculateGutterWidth() : 0;
        int startX = getX() + PADDING + gutterWidth - (int) scrollOffsetX;
        if (wordWrap) {
            startX = getX() + PADDING + gutterWidth;
        }
        if (wordWrap && lineCache.get(safeLine).segments != null) {
            int offset = 0;
            for (String seg : lineCache.get(safeLine).segments) {
                if (safeCol <= offset + seg.length()) {
                    return startX + getTextWidth(seg, 0, safeCol - offset);
                }
                offset += seg.length();
            }
            return startX;
        }
        return startX + getTextWidth(lines.get(safeLine).toString(), 0, safeCol);
    }

    /**
     * Bounds vertical target and displayed offsets to [0, content height - visible height].
     * Horizontal offsets are forced to 0 under word wrap and bounded to [0, getMaxScrollOffsetX()]
     * otherwise.
     */
    private void clampScroll() {
        int contentHeight = getHeight() - (PADDING * 2);
        int maxH = Math.max(0, getTotalContentHeight() - contentHeight);
        targetScrollOffsetY = (float) MathHelper.clamp(targetScrollOffsetY, 0, maxH);
        scrollOffsetY = (float) MathHelper.clamp(scrollOffsetY, 0, maxH);
        if (wordWrap) {
            targetScrollOffsetX = 0;
            scrollOffsetX = 0;
        } else {
            float maxX = getMaxScrollOffsetX();
            targetScrollOffsetX = (float) MathHelper.clamp(targetScrollOffsetX, 0, maxX);
            scrollOffsetX = (float) MathHelper.clamp(scrollOffsetX, 0, maxX);
        }
    }

    private void copySelection() {
        // An empty selection leaves the clipboard untouched.
        String t = getSelectionText();
        if (!t.isEmpty())
            FileUtils.setClipboard(t);
    }

    /**
     * Clipboard text replaces any selection, and embedded "\n" characters become new lines in
     * insertText.
     */
    private void paste() {
        String clipboard = FileUtils.getClipboard();
        if (hasSelection())
            deleteSelection(true);
        insertText(clipboard, true);
    }

    /**
     * Inserts at the caret without notifying listeners; callers can follow up with
     * notifyTextChanged.
     */
    public void performInsert(String text, boolean undoable) {
        insertText(text, undoable);
    }

    /**
     * The range is clamped and ordered through setSelection, then deleted; listeners are not
     * notified.
     */
    public void performDelete(int startLine, int startCol, int endLine, int endCol, boolean undoable) {
        setSelection(startLine, startCol, endLine, endCol);
        deleteSelection(undoable);
    }

    public int getLineLength(int line) {
        if (line >= 0 && line < lines.size())
            return lines.get(line).length();
        return 0;
    }

    public int getCursorLine() {
        return cursorLine;
    }

    public int getCursorCol() {
        return cursorCol;
    }

    // Provide the current line text and word before caret for plugins
    public String getCurrentLineText() {
        if (cursorLine >= 0 && cursorLine < lines.size())
            return lines.get(cursorLine).toString();
        return "";
    }

    /**
     * Run of letters, digits and underscores ending at the caret, e.g. "foo.bar_1" with the caret
     * at 9 gives "bar_1".
     */
    public String getWordBeforeCursor() {
        String lineText = getCurrentLineText();
        int idx = Math.min(cursorCol, lineText.length());
        int start = idx;
        while (start > 0) {
            char c = lineText.charAt(start - 1);
            if (Character.isLetterOrDigit(c) || c == '_')
                start--;
            else
                break;
        }
        return lineText.substring(start, idx);
    }

    /**
     * Builds a 200 by 100 widget at the origin; placeholder and maxLength write the fields
     * directly, while the other options go through the setters.
     */
    public static class Builder extends AnimatedWidget.Builder<TextAreaWidget, Builder> {
        public Builder() {
            super(new TextAreaWidget(0, 0, 200, 100));
        }

        public Builder text(String t) {
            widget.setText(t);
            return this;
        }

        public Builder placeholder(String p) {
            widget.placeholder = p;
            return this;
        }

        public Builder maxLength(int len) {
            widget.maxLength = len;
            return this;
        }

        public Builder onChange(java.util.function.Consumer<String> r) {
            widget.onChange = r;
            return this;
        }

        public Builder readOnly(boolean ro) {
            widget.setReadOnly(ro);
            return this;
        }

        public Builder wordWrap(boolean ww) {
            widget.setWordWrap(ww);
            return this;
        }

        public Builder showLineNumbers(boolean show) {
            widget.setShowLineNumbers(show);
            return this;
        }

        @Override
        protected Builder self() {
            return this;
        }
    }

    /**
     * Top of the caret's row on screen, measured from the content top without the LINE_SPACING
     * offset that getLineScreenY adds; under wrap, earlier segments each add 11 pixels.
     */
    public int getCursorScreenY() {
        updateLayoutCache();
        int currentY = getY() + PADDING - (int) scrollOffsetY;
        int lineH = 11;
        for (int i = 0; i < cursorLine; i++)
            currentY += lineCache.get(i).height;
        if (wordWrap && lineCache.get(cursorLine).segments != null) {
            int offset = 0;
            for (String seg : lineCache.get(cursorLine).segments) {
                if (cursorCol <= offset + seg.length())
                    return currentY;
                currentY += lineH;
                offset += seg.length();
            }
            return currentY;
        }
        return currentY;
    }

    /**
     * Records a single replace action, then deletes and inserts without recording, so undo treats
     * the replacement as one step; listeners are notified once at the end.
     */
    public void replaceRange(int startLine, int startCol, int endLine, int endCol, String text) {
        setSelection(startLine, startCol, endLine, endCol);
        String oldText = getSelectionText();
        String replacement = text != null ? text : "";
        if (undo != null)
            undo.addReplaceAction(startLine, startCol, endLine, endCol, oldText, replacement);
        deleteSelection(false);
        insertText(replacement, false);
        notifyTextChanged();
    }

    /**
     * Builds the text once and passes the same string to onChange and every plugin.
     */
    public void notifyTextChanged() {
        String text = getText();
        if (onChange != null)
            onChange.accept(text);
        for (EditorPlugin p : plugins)
            p.onTextChanged(text);
    }

    /**
     * Cuts the text to the room left under maxLength, e.g. limit 10 with 8 used turns "abcd" into
     * "ab". It splits the line at the caret, appends the first part, inserts the remaining parts
     * as new lines and reattaches the old suffix to the last one. For example, "abXY" with the
     * caret at 2 and "1\n23" gives "ab1" and "23XY", with the caret at line + 1, column 2.
     */
    private void insertText(String text, boolean undoable) {
        if (text == null || text.isEmpty())
            return;
        text = text.substring(0, Math.max(0, Math.min(text.length(), maxLength - getText().length())));
        if (text.isEmpty())
            return;
        // The action is recorded before the buffer changes, with the caret where the insert
        // starts.
        if (undoable && undo != null)
            undo.addInsertAction(cursorLine, cursorCol, text);
        StringBuilder line = lines.get(cursorLine);
        String suffix = line.substring(cursorCol);
        line.delete(cursorCol, line.length());
        String[] parts = text.split("\n", -1);
        line.append(parts[0]);
        for (int i = 1; i < parts.length; i++)
            lines.add(cursorLine + i, new StringBuilder(parts[i]));
        int endLine = cursorLine + parts.length - 1;
        lines.get(endLine).append(suffix);
        cachedWidthForWrap = -1;
        // A multi-line insert can change lines other than the caret line's, so every line is
        // rescanned; a single-line insert can only lengthen the caret line.
        if (text.indexOf('\n') >= 0) {
            longestLineLength = 0;
            for (StringBuilder sb : lines)
                if (sb.length() > longestLineLength)
                    longestLineLength = sb.length();
        } else {
            int updatedLen = lines.get(endLine).length();
            if (updatedLen > longestLineLength)
                longestLineLength = updatedLen;
        }
        setCursor(endLine, parts.length == 1 ? cursorCol + parts[0].length() : parts[parts.length - 1].length());
    }

    /**
     * Removes the ordered selection and leaves the caret at its start. On one line it deletes the
     * columns; across lines it keeps the first line's head, appends the last line's tail and drops
     * the lines in between and the last line. For example, "abc", "def", "ghi" from (0,1) to (2,1)
     * becomes "ahi".
     */
    private void deleteSelection(boolean undoable) {
        if (!hasSelection())
            return;
        SelectionPoint start = getOrderedSelectionStart();
        SelectionPoint end = getOrderedSelectionEnd();
        if (undoable && undo != null)
            undo.addDeleteAction(start.line, start.col, end.line, end.col, getSelectionText());
        if (start.line == end.line) {
            lines.get(start.line).delete(start.col, end.col);
        } else {
            lines.get(start.line).delete(start.col, lines.get(start.line).length());
            lines.get(start.line).append(lines.get(end.line).substring(end.col));
            // Clears indexes start + 1 through end inclusive, since subList excludes its upper
            // bound.
            lines.subList(start.line + 1, end.line + 1).clear();
        }
        cachedWidthForWrap = -1;
        int mergedLen = lines.get(start.line).length();
        if (mergedLen > longestLineLength)
            longestLineLength = mergedLen;
        else {
            longestLineLength = 0;
            for (StringBuilder sb : lines)
                if (sb.length() > longestLineLength)
                    longestLineLength = sb.length();
        }
        setCursor(start.line, start.col);
    }

    /**
     * Joins the selected pieces with "\n"; lines strictly between start and end are taken whole.
     */
    private String getSelectionText() {
        if (!hasSelection())
            return "";
        SelectionPoint start = getOrderedSelectionStart();
        SelectionPoint end = getOrderedSelectionEnd();
        StringBuilder sb = new StringBuilder();
        for (int i = start.line; i <= end.line; i++) {
            String l = lines.get(i).toString();
            int s = (i == start.line) ? start.col : 0;
            int e = (i == end.line) ? end.col : l.length();
            if (s < e)
                sb.append(l, s, e);
            if (i < end.line)
                sb.append("\n");
        }
        return sb.toString();
    }

    private boolean hasSelection() {
        return selectionStartLine != selectionEndLine || selectionStartCol != selectionEndCol;
    }

    /**
     * Orders by line first and by column only when both points are on the same line.
     */
    private SelectionPoint getOrderedSelectionStart() {
        if (selectionStartLine < selectionEndLine)
            return new SelectionPoint(selectionStartLine, selectionStartCol);
        if (selectionStartLine > selectionEndLine)
            return new SelectionPoint(selectionEndLine, selectionEndCol);
        return new SelectionPoint(selectionStartLine, Math.min(selectionStartCol, selectionEndCol));
    }

    private SelectionPoint getOrderedSelectionEnd() {
        if (selectionStartLine < selectionEndLine)
            return new SelectionPoint(selectionEndLine, selectionEndCol);
        if (selectionStartLine > selectionEndLine)
            return new SelectionPoint(selectionStartLine, selectionStartCol);
        return new SelectionPoint(selectionStartLine, Math.max(selectionStartCol, selectionEndCol));
    }

    private boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    /**
     * Picks the character next to the column (the one before it when the column is inside the
     * line, else the clamped index) and spreads while neighbors share its class. Word characters
     * and all other characters form the two classes, so punctuation or spaces select their own
     * run. For example, in "foo bar" column 5 gives 4 to 7 and column 3 gives 0 to 3; an empty
     * line gives 0 to 0.
     */
    private int[] getWordBoundaries(String lineText, int col) {
        int len = lineText.length();
        if (len == 0)
            return new int[] { 0, 0 };
        int idx = col;
        if (idx >= len)
            idx = len - 1;
        if (idx < 0)
            idx = 0;
        if (col > 0 && col < len)
            idx = col - 1;
        boolean wordClass = isWordChar(lineText.charAt(idx));
        int start = idx;
        while (start > 0 && isWordChar(lineText.charAt(start - 1)) == wordClass)
            start--;
        int end = idx + 1;
        while (end < len && isWordChar(lineText.charAt(end)) == wordClass)
            end++;
        return new int[] { start, end };
    }

    /**
     * Immutable list of the current line strings, copied from the builders.
     */
    public List<String> getLinesSnapshot() {
        return lines.stream().map(StringBuilder::toString).toList();
    }

    /**
     * Clamps both points into the buffer and puts the caret on the end point, then scrolls it into
     * view; unlike setCursor it does not call onCursorMoved.
     */
    public void setSelection(int sl, int sc, int el, int ec) {
        selectionStartLine = Math.max(0, Math.min(lines.size() - 1, sl));
        selectionStartCol = Math.max(0, Math.min(lines.get(selectionStartLine).length(), sc));
        selectionEndLine = Math.max(0, Math.min(lines.size() - 1, el));
        selectionEndCol = Math.max(0, Math.min(lines.get(selectionEndLine).length(), ec));
        cursorLine = selectionEndLine;
        cursorCol = selectionEndCol;
        ensureCursorVisible();
    }

    private record SelectionPoint(int line, int col) {
    }

    public boolean hasActiveSelection() {
        return hasSelection();
    }

    /**
     * Null when nothing is selected, otherwise the selection with start before end.
     */
    public SelectionRange getSelectionRange() {
        if (!hasSelection())
            return null;
        SelectionPoint start = getOrderedSelectionStart();
        SelectionPoint end = getOrderedSelectionEnd();
        return new SelectionRange(start.line, start.col, end.line, end.col);
    }

    /**
     * Counts selected lines inclusively, characters with one for each line break, and words as
     * runs of non-whitespace that restart on each line. For example, "hello", "world" selected
     * from (0,2) to (1,3) gives 2 lines, 3 + 1 + 3 = 7 characters and 2 words.
     */
    public SelectionStats getSelectionStats() {
        SelectionRange range = getSelectionRange();
        if (range == null) return null;
        int sl = Math.max(0, Math.min(lines.size() - 1, range.startLine));
        int el = Math.max(0, Math.min(lines.size() - 1, range.endLine));
        int startCol = Math.max(0, range.startCol);
        int endCol = Math.max(0, range.endCol);
        if (sl > el) return null;
        int selectedLines = el - sl + 1;
        int chars = 0;
        if (sl == el) {
            int len = lines.get(sl).length();
            int s = Math.min(startCol, len);
            int e = Math.min(endCol, len);
            chars = Math.max(0, e - s);
        } else {
            // First line from startCol to end
            int firstLen = lines.get(sl).length();
            int s0 = Math.min(startCol, firstLen);
            chars += Math.max(0, firstLen - s0);
            // Include newline characters between lines
            chars += 1; // (sl -> sl+1)
            for (int i = sl + 1; i < el; i++) {
                chars += lines.get(i).length();
                chars += 1; // newline
            }
            // Last line from 0 to endCol
            int lastLen = lines.get(el).length();
            int eL = Math.min(endCol, lastLen);
            chars += Math.max(0, eL);
        }
        // Word count across selected region
        int words = 0;
        boolean inWord = false;
        for (int lineIndex = sl; lineIndex <= el; lineIndex++) {
            StringBuilder line = lines.get(lineIndex);
            int len = line.length();
            int from = 0;
            int to = len;
            if (lineIndex == sl) from = Math.min(startCol, len);
            if (lineIndex == el) to = Math.min(endCol, len);
            for (int i = from; i < to; i++) {
                char c = line.charAt(i);
                boolean ws = Character.isWhitespace(c);
                if (ws) {
                    inWord = false;
                } else {
                    if (!inWord) {
                        inWord = true;
                        words++;
                    }
                }
            }
            inWord = false; // reset across lines to avoid merging words across newlines
        }
        return new SelectionStats(selectedLines, chars, words);
    }

    public record SelectionRange(int startLine, int startCol, int endLine, int endCol) {
    }

    public record SelectionStats(int lines, int chars, int words) {
    }

    /**
     * Case-insensitive substring search over all lines from the top down, collecting matches
     * without overlap. Next and previous wrap around the list and select the chosen match. The
     * cursor-line highlight stays on while a non-empty query is active.
     */
    private class SearchManager implements EditorPlugin {
        private String query = "";
        private final List<Match> matches = new ArrayList<>();
        private int currentIndex = -1;

        /**
         * Match position as a line index with a start column inclusive and an end column
         * exclusive.
         */
        record Match(int line, int start, int end) {
        }

        public void performSearch(String q) {
            this.query = q;
            matches.clear();
            currentIndex = -1;
            boolean wasForced = searchForcesCursorHighlight;
            // Keep cursor highlight while search is active.
            searchForcesCursorHighlight = q != null && !q.isEmpty();
            if (searchForcesCursorHighlight && !showCursorLineHighlight) {
                showCursorLineHighlight = true;
            } else if (!searchForcesCursorHighlight && wasForced) {
                // Search cleared; if we forced it on, restore previous state (assume off)
                showCursorLineHighlight = false;
            }
            if (q == null || q.isEmpty())
                return;
            // Both sides are lowercased, and the scan resumes after each hit, so "aaa" searched
            // for "aa" yields one match at 0 to 2.
            String lowerQ = q.toLowerCase();
            for (int i = 0; i < lines.size(); i++) {
                String l = lines.get(i).toString().toLowerCase();
                int idx = 0;
                while ((idx = l.indexOf(lowerQ, idx)) != -1) {
                    matches.add(new Match(i, idx, idx + q.length()));
                    idx += q.length();
                }
            }
            if (!matches.isEmpty()) {
                currentIndex = 0;
                scrollToMatch();
            }
        }

        public void next() {
            if (matches.isEmpty())
                return;
            // Wraps forward, e.g. with 3 matches index 2 goes to 0; previous wraps backward from 0
            // to 2.
            currentIndex = (currentIndex + 1) % matches.size();
            scrollToMatch();
        }

        public void previous() {
            if (matches.isEmpty())
                return;
            currentIndex = (currentIndex - 1 + matches.size()) % matches.size();
            scrollToMatch();
        }

        /**
         * Repeats the stored query on the current lines, which resets the selection to the first
         * match when there is one.
         */
        public void refresh() {
            performSearch(query);
        }

        public boolean hasMatches() {
            return !matches.isEmpty();
        }

        /**
         * Linear scan over all matches, called once per drawn row while matches exist.
         */
        public boolean hasMatchInLine(int line) {
            for (Match m : matches)
                if (m.line == line)
                    return true;
            return false;
        }

        /**
         * Selects the match, which puts the caret at its end, and scrolls it into view.
         */
        private void scrollToMatch() {
            if (currentIndex >= 0 && currentIndex < matches.size()) {
                Match m = matches.get(currentIndex);
                setSelection(m.line, m.start, m.line, m.end);
                ensureCursorVisible();
            }
        }

        public Match getCurrentMatch() {
            if (currentIndex >= 0 && currentIndex < matches.size())
                return matches.get(currentIndex);
            return null;
        }
    }
}
