/*
 * Draws one file row, set up only through its Builder, which fills in display flags and callbacks
 * around a fixed entry. Drawing places an optional arrow at a depth-based x, then the name
 * (folders get a trailing slash), then the size and date aligned right. A click goes to one of
 * three callbacks, chosen by the button and by whether it hit the arrow.
 */
package beldavex.rebase.ui.widgets;

import java.util.List;
import java.util.function.Consumer;

import beldavex.rebase.backend.FileSystemProvider;
import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.widgets.AnimatedWidget;

/**
 * One file or folder row of a file list or tree: indented by depth, with an expand arrow for folders, the name and
 * (unless minimal) size and date. A click on the arrow toggles, elsewhere a click opens; a right click asks for a menu.
 */
public class FileEntryWidget extends AnimatedWidget {
    /**
     * Pixels of indent per depth level, and the width kept free for the arrow before the name.
     */
    private static final int INDENT = 10, ARROW = 10;
    private final FileSystemProvider.FileEntry entry;
    private boolean minimal, toggleVisible, expanded;
    private int indent;
    private Consumer<FileEntryWidget> onToggle, onClick, onRightClick;

    /**
     * Starts at 200x18 at the origin, and the entry's name becomes the message drawn as the label.
     */
    private FileEntryWidget(FileSystemProvider.FileEntry entry) {
        super(0, 0, 200, 18, entry.name);
        this.entry = entry;
    }

    public FileSystemProvider.FileEntry getFileEntry() { return entry; }

    /**
     * Used for both drawing and the click test, so the arrow and its hit area stay lined up; depth
     * 2 at x = 0 gives 23.
     */
    private int arrowX() { return x + 3 + indent * INDENT; }

    @Override
    protected void drawBackground(IDrawContext ctx) {
        // Filled only when hovered or selected; otherwise whatever is behind the row shows
        // through.
        if (hovered || selected) ctx.fill(x, y, x + width, y + height, bgColor);
    }

    /**
     * Left empty so rows draw no border.
     */
    @Override
    protected void drawBorder(IDrawContext ctx) {
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        // Centres 9-pixel-high text vertically, nudged one pixel down.
        int ty = y + (height - 9) / 2 + 1, ax = arrowX();
        int dark = ThemeManager.getColor(ThemeColor.textDark);
        if (toggleVisible) ctx.drawText(expanded ? "v" : ">", ax, ty, dark, Config.shadow);
        // The slash is added only when missing, so a name already ending in "/" is not doubled.
        String name = entry.isDirectory && !message.endsWith("/") ? message + "/" : message;
        ctx.drawText(name, ax + ARROW, ty, textColor, Config.shadow);
        if (!minimal) {
            // Folders show only the date, and files show the size, two spaces, then the date.
            String meta = (entry.isDirectory ? "" : entry.size + "  ") + entry.created;
            // Right-aligned 4 pixels from the edge by measuring the text's width.
            ctx.drawText(meta, x + width - 4 - TextRenderer.tr.getWidth(meta), ty, dark, Config.shadow);
        }
    }

    @Override
    public void onClick(double mouseX, double mouseY, int button) {
        // Button 1 is the right click and button 0 the left; any other button does nothing.
        if (button == 1) {
            if (onRightClick != null) onRightClick.accept(this);
        } else if (button == 0) {
            // Only horizontal position counts: from 2 pixels left of the arrow to the end of its
            // reserved width, and only while the arrow is shown.
            boolean onArrow = toggleVisible && mouseX >= arrowX() - 2 && mouseX < arrowX() + ARROW;
            Consumer<FileEntryWidget> action = onArrow ? onToggle : onClick;
            if (action != null) action.accept(this);
        }
    }

    public static class Builder extends AnimatedWidget.Builder<FileEntryWidget, Builder> {
        /** The entry and its file system; the selection list and owner are not needed by the row itself. */
        public Builder(FileSystemProvider.FileEntry entry, FileSystemProvider provider, List<?> selection, Object owner) {
            // Only the entry is used; provider, selection and owner are accepted but not kept.
            super(new FileEntryWidget(entry));
        }

        @Override
        protected Builder self() { return this; }

        public Builder minimal(boolean minimal) { widget.minimal = minimal; return this; }

        public Builder indent(int depth) { widget.indent = depth; return this; }

        public Builder toggleVisible(boolean visible) { widget.toggleVisible = visible; return this; }

        /**
         * Only picks the drawn arrow ("v" or ">"); clicks on the row do not flip it.
         */
        public Builder toggleExpanded(boolean expanded) { widget.expanded = expanded; return this; }

        public Builder onToggle(Consumer<FileEntryWidget> action) { widget.onToggle = action; return this; }

        public Builder onClick(Consumer<FileEntryWidget> action) { widget.onClick = action; return this; }

        public Builder onRightClick(Consumer<FileEntryWidget> action) { widget.onRightClick = action; return this; }
    }
}
