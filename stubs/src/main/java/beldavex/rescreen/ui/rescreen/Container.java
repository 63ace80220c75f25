// Stand-in for BeldaVex's ReScreen framework (not published): a clipped, optionally scrolling area of widgets
// placed by a layout; routes input to its widgets (the focused one first) and can keep a selection.
package beldavex.rescreen.ui.rescreen;

import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.IScrollable;
import beldavex.rescreen.ui.core.Widget;
import beldavex.rescreen.ui.rescreen.layout.Layout;
import beldavex.rescreen.ui.rescreen.layout.ManagedLayout;
import beldavex.rescreen.ui.widgets.AnimatedWidget;

import java.util.ArrayList;
import java.util.List;

public class Container extends Widget implements IScrollable {
    private static final int SCROLLBAR = 6;
    protected final String id;
    private final List<Widget> widgets = new ArrayList<>();
    private final List<AnimatedWidget> selectedWidgets = new ArrayList<>();
    private Layout layout = new ManagedLayout();
    private int padding, columns = 1, contentHeight, reservedRight;
    private boolean scrolling, selecting, draggingBar;
    private float scrollOffset;
    private ReScreen.SearchMode searchMode;
    int[] margins; // right and bottom gap to the screen edges, kept on resize

    public Container(String id, int x, int y, int width, int height) { super(x, y, width, height); this.id = id; }

    public Container layout(Layout layout) { this.layout = layout; return this; }

    public Container padding(int padding) { this.padding = padding; return this; }

    public Container columns(int columns) { this.columns = columns; return this; }

    public Container scrolling(boolean scrolling) { this.scrolling = scrolling; return this; }

    public Container enableSelecting(boolean selecting) { this.selecting = selecting; return this; }

    public void setSearchMode(ReScreen.SearchMode searchMode) { this.searchMode = searchMode; }

    public int getPadding() { return padding; }

    public int getColumns() { return columns; }

    /** Space on the right taken by docked side panels (set by the screen). */
    void setReservedRight(int reservedRight) { this.reservedRight = reservedRight; }

    /** The width widgets can use: the container minus docked side panels and the scroll bar (padding included). */
    public int getEffectiveWidth() { return Math.max(0, width - reservedRight - (scrolling ? SCROLLBAR : 0)); }

    private int viewRight() { return x + width - reservedRight; }

    public List<Widget> getWidgets() { return widgets; }

    public void addWidget(Widget widget) { widgets.add(widget); updateWidgetPositions(); }

    public void insertWidget(Widget widget, int index) {
        widgets.add(Math.max(0, Math.min(index, widgets.size())), widget);
        updateWidgetPositions();
    }

    public void removeWidget(Widget widget) {
        widgets.remove(widget);
        selectedWidgets.remove(widget);
        updateWidgetPositions();
    }

    public void clearWidgets() {
        widgets.clear();
        selectedWidgets.clear();
        contentHeight = 0;
    }

    public void updateWidgetPositions() {
        contentHeight = layout.apply(this);
        float max = maxScroll();
        if (scrollOffset > max) {
            scrollOffset = max;
            contentHeight = layout.apply(this);
        }
    }

    private float maxScroll() { return scrolling ? Math.max(0, contentHeight - height) : 0; }

    @Override
    public float getScrollOffset() { return scrollOffset; }

    @Override
    public void setScrollOffset(float offset) { scrollOffset = Math.max(0, Math.min(offset, maxScroll())); }

    public List<AnimatedWidget> getSelectedWidgets() { return selectedWidgets; }

    public void clearSelection() {
        for (AnimatedWidget w : selectedWidgets) w.setSelected(false);
        selectedWidgets.clear();
    }

    public void addSelectedWidget(AnimatedWidget widget) {
        if (!selectedWidgets.contains(widget)) selectedWidgets.add(widget);
        widget.setSelected(true);
    }

    private boolean inView(double mx, double my) {
        return visible && mx >= x && my >= y && mx < viewRight() && my < y + height;
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) { return inView(mouseX, mouseY); }

    private boolean inView(Widget w) { return w.isVisible() && w.getY() < y + height && w.getY() + w.getHeight() > y; }

    /** Input order: the focused widget first, then the others from the top-most (last added) down. */
    private List<Widget> inputOrder() {
        List<Widget> list = new ArrayList<>(widgets.reversed());
        for (Widget w : widgets) {
            if (w.isFocused()) {
                list.remove(w);
                list.addFirst(w);
            }
        }
        return list;
    }

    @Override
    public void tick() {
        for (Widget w : new ArrayList<>(widgets)) if (w.isVisible()) w.tick();
        updateWidgetPositions();
    }

    @Override
    public void render(IDrawContext ctx, int mouseX, int mouseY, float delta) {
        updateWidgetPositions();
        ctx.fill(x, y, viewRight(), y + height, ThemeManager.getColor(ThemeColor.innerBackground));
        ctx.enableScissor(x, y, viewRight(), y + height);
        boolean over = inView(mouseX, mouseY);
        for (Widget w : new ArrayList<>(widgets)) {
            if (inView(w)) w.render(ctx, over ? mouseX : -1, over ? mouseY : -1, delta);
        }
        ctx.disableScissor();
        if (maxScroll() > 0) {
            int barX = viewRight() - SCROLLBAR + 2;
            int thumbH = Math.max(12, height * height / Math.max(1, contentHeight));
            int thumbY = y + (int) ((height - thumbH) * scrollOffset / maxScroll());
            ctx.fill(barX, y, barX + 3, y + height, ThemeManager.getColor(ThemeColor.innerBorder));
            ctx.fill(barX, thumbY, barX + 3, thumbY + thumbH, ThemeManager.getColor(ThemeColor.textDark));
        }
    }

    @Override
    public void renderHintOverlay(IDrawContext ctx) {
        for (Widget w : new ArrayList<>(widgets)) if (inView(w)) w.renderHintOverlay(ctx);
    }

    @Override
    public boolean isFocused() {
        for (Widget w : widgets) if (w.isFocused()) return true;
        return false;
    }

    @Override
    public void setFocused(boolean focused) {
        if (!focused) for (Widget w : widgets) if (w.isFocused()) w.setFocused(false);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!visible) return false;
        boolean over = inView(mouseX, mouseY);
        if (over && maxScroll() > 0 && mouseX >= viewRight() - SCROLLBAR) {
            draggingBar = true;
            dragBar(mouseY);
            return true;
        }
        Widget consumer = null;
        for (Widget w : inputOrder()) {
            if (w.isVisible() && (over || w.isFocused()) && w.mouseClicked(mouseX, mouseY, button)) {
                consumer = w;
                break;
            }
        }
        for (Widget w : widgets) if (w != consumer && w.isFocused()) w.setFocused(false);
        if (consumer != null && !consumer.isFocused()) consumer.setFocused(true); // the clicked widget takes focus
        if (selecting && button == 0 && consumer instanceof AnimatedWidget aw && widgets.contains(aw)) {
            if (hasControlDown()) {
                if (selectedWidgets.remove(aw)) aw.setSelected(false);
                else addSelectedWidget(aw);
            } else {
                clearSelection();
                addSelectedWidget(aw);
            }
        }
        return consumer != null || over;
    }

    private void dragBar(double mouseY) {
        int thumbH = Math.max(12, height * height / Math.max(1, contentHeight));
        float frac = (float) ((mouseY - y - thumbH / 2.0) / Math.max(1, height - thumbH));
        setScrollOffset(Math.max(0, Math.min(1, frac)) * maxScroll());
        updateWidgetPositions();
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        boolean any = draggingBar;
        draggingBar = false;
        for (Widget w : new ArrayList<>(widgets)) if (w.isVisible()) any |= w.mouseReleased(mouseX, mouseY, button);
        return any;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (draggingBar) {
            dragBar(mouseY);
            return true;
        }
        for (Widget w : inputOrder()) {
            if (w.isVisible() && w.mouseDragged(mouseX, mouseY, button, deltaX, deltaY)) return true;
        }
        return false;
    }

    /** Widgets under the mouse may scroll themselves first; otherwise a scrolling container moves 24 px a notch. */
    @Override
    public boolean mouseScrolled(int mouseX, int mouseY, double amount) {
        if (!inView(mouseX, mouseY)) return false;
        for (Widget w : inputOrder()) {
            if (inView(w) && w.isMouseOver(mouseX, mouseY) && w.mouseScrolled(mouseX, mouseY, amount)) return true;
        }
        if (!scrolling) return false;
        setScrollOffset(scrollOffset - (float) amount * 24f);
        updateWidgetPositions();
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        for (Widget w : inputOrder()) {
            if (w.isVisible() && w.keyPressed(keyCode, scanCode, modifiers)) return true;
        }
        return false;
    }

    @Override
    public boolean charTyped(char chr, int modifiers) {
        for (Widget w : inputOrder()) {
            if (w.isVisible() && w.charTyped(chr, modifiers)) return true;
        }
        return false;
    }
}
