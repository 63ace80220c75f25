// Stand-in for BeldaVex's ReScreen framework (not published): a tab bar where each tab shows one container.
// Click selects, the x (or a middle click) closes, a double click renames (Enter keeps, Esc drops), dragging reorders.
package beldavex.rescreen.ui.rescreen;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Widget;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import static org.lwjgl.glfw.GLFW.*;

public class TabsManager extends Widget {
    private final ReScreen screen;
    private final List<Tab> tabs = new ArrayList<>();
    private int activeIndex = -1, rightMargin = 5;
    private boolean built, allowAdd, allowClose, allowReorder, allowRename;
    private Consumer<Tab> onSelected, onClosed, onRenamed;
    private Consumer<List<Tab>> onReordered;
    private Tab renaming, pressed;
    private String renameText;
    private long lastClick;
    private Tab lastClicked;

    TabsManager(ReScreen screen) { super(5, 36, Math.max(0, screen.width - 10), 18); this.screen = screen; }

    public class Tab {
        private String name;
        private final Container container;
        private boolean unsaved;
        private boolean visible = true;
        private int tx, tw;

        Tab(String name, Container container) { this.name = name; this.container = container; }

        public Container getContainer() { return container; }

        public String getName() { return name; }

        public void setName(String name) { this.name = name; }

        public void setUnsaved(boolean unsaved) { this.unsaved = unsaved; }

        public void setVisible(boolean visible) { this.visible = visible; }

        public boolean isVisible() { return visible; }
    }

    public class Builder {
        public Builder position(int x, int y) { setPosition(x, y); return this; }

        public Builder size(int w, int h) {
            setSize(w, h);
            rightMargin = Math.max(0, screen.width - x - w);
            return this;
        }

        public Builder allowAdd(boolean allow) { allowAdd = allow; return this; }

        public Builder allowClose(boolean allow) { allowClose = allow; return this; }

        public Builder allowReorder(boolean allow) { allowReorder = allow; return this; }

        public Builder allowRename(boolean allow) { allowRename = allow; return this; }

        public Builder onTabSelected(Consumer<Tab> action) { onSelected = action; return this; }

        public Builder onTabClosed(Consumer<Tab> action) { onClosed = action; return this; }

        public Builder onTabRenamed(Consumer<Tab> action) { onRenamed = action; return this; }

        public Builder onTabsReordered(Consumer<List<Tab>> action) { onReordered = action; return this; }

        public TabsManager build() { built = true; return TabsManager.this; }
    }

    public Builder builder() { return new Builder(); }

    public Tab addTab(String name, Container container) {
        Tab tab = new Tab(name, container);
        tabs.add(tab);
        screen.adopt(container);
        return tab;
    }

    public List<Tab> getTabs() { return tabs; }

    public Tab getActiveTab() { return activeIndex >= 0 && activeIndex < tabs.size() ? tabs.get(activeIndex) : null; }

    public int getActiveTabIndex() { return activeIndex; }

    /** Makes the tab active, shows its container and reports it to onTabSelected. */
    public void setActiveTab(int index) {
        if (index < 0 || index >= tabs.size()) return;
        activeIndex = index;
        Tab tab = tabs.get(index);
        screen.setActiveContainer(tab.container);
        if (onSelected != null) onSelected.accept(tab);
    }

    public void setActiveTab(Container container) {
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).container == container) {
                setActiveTab(i);
                return;
            }
        }
    }

    /** Removes the tab; a neighbour becomes active before onTabClosed runs and is announced after it. */
    public void removeTab(int index) {
        if (index < 0 || index >= tabs.size()) return;
        Tab tab = tabs.remove(index);
        boolean wasActive = index == activeIndex;
        if (index < activeIndex || (wasActive && activeIndex >= tabs.size())) activeIndex--;
        if (renaming == tab) renaming = null;
        if (onClosed != null) onClosed.accept(tab);
        if (wasActive && getActiveTab() != null) setActiveTab(activeIndex);
    }

    public void rebuildAllTabWidgets() {
        int cx = x;
        for (Tab t : tabs) {
            if (!t.visible) continue;
            String label = t == renaming ? renameText + "_" : t.name + (t.unsaved ? " *" : "");
            t.tx = cx;
            t.tw = TextRenderer.tr.getWidth(label) + 16 + (allowClose ? 12 : 0);
            cx += t.tw + 2;
        }
    }

    void fitWidth() { width = Math.max(0, screen.width - x - rightMargin); }

    @Override
    public boolean isVisible() { return built && visible; }

    @Override
    public void render(IDrawContext ctx, int mouseX, int mouseY, float delta) {
        rebuildAllTabWidgets();
        ctx.enableScissor(x, y, x + width, y + height);
        Tab active = getActiveTab();
        for (Tab t : tabs) {
            if (!t.visible) continue;
            boolean hot = t == active || (mouseX >= t.tx && mouseX < t.tx + t.tw && mouseY >= y && mouseY < y + height);
            ctx.fill(t.tx, y, t.tx + t.tw, y + height, ThemeManager.getColor(t == active
                    ? ThemeColor.elementHoverBackground : ThemeColor.elementBackground));
            if (t == active) ctx.fill(t.tx, y + height - 2, t.tx + t.tw, y + height, ThemeManager.getDefaultAccent().getAccentColor());
            String label = t == renaming ? renameText + "_" : t.name + (t.unsaved ? " *" : "");
            ctx.drawText(label, t.tx + 8, y + (height - 9) / 2 + 1,
                    ThemeManager.getColor(hot ? ThemeColor.textHover : ThemeColor.textDark), Config.shadow);
            if (allowClose) ctx.drawText("x", t.tx + t.tw - 12, y + (height - 9) / 2, ThemeManager.getColor(ThemeColor.textDark), false);
        }
        ctx.disableScissor();
    }

    private Tab tabAt(double mx, double my) {
        if (my < y || my >= y + height || mx >= x + width) return null;
        for (Tab t : tabs) if (t.visible && mx >= t.tx && mx < t.tx + t.tw) return t;
        return null;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        rebuildAllTabWidgets();
        Tab t = tabAt(mouseX, mouseY);
        if (renaming != null && t != renaming) finishRename(true);
        if (t == null) return isMouseOver(mouseX, mouseY);
        int index = tabs.indexOf(t);
        if (allowClose && (button == 2 || (button == 0 && mouseX >= t.tx + t.tw - 14))) {
            removeTab(index);
            return true;
        }
        if (button != 0) return true;
        long now = System.currentTimeMillis();
        if (allowRename && t == lastClicked && now - lastClick < 400) {
            renaming = t;
            renameText = t.name;
        }
        lastClicked = t;
        lastClick = now;
        pressed = t;
        if (index != activeIndex) setActiveTab(index);
        return true;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (pressed == null || !allowReorder) return false;
        Tab over = tabAt(mouseX, y + 1);
        if (over != null && over != pressed) {
            int from = tabs.indexOf(pressed), to = tabs.indexOf(over);
            Tab active = getActiveTab();
            tabs.remove(from);
            tabs.add(to, pressed);
            activeIndex = tabs.indexOf(active);
            rebuildAllTabWidgets();
            if (onReordered != null) onReordered.accept(new ArrayList<>(tabs));
        }
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) { pressed = null; return false; }

    private void finishRename(boolean keep) {
        Tab t = renaming;
        renaming = null;
        if (keep && !renameText.isBlank() && !renameText.equals(t.name)) {
            t.name = renameText;
            if (onRenamed != null) onRenamed.accept(t);
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (renaming == null) return false;
        if (keyCode == GLFW_KEY_ENTER || keyCode == GLFW_KEY_KP_ENTER) finishRename(true);
        else if (keyCode == GLFW_KEY_ESCAPE) finishRename(false);
        else if (keyCode == GLFW_KEY_BACKSPACE && !renameText.isEmpty()) renameText = renameText.substring(0, renameText.length() - 1);
        return true;
    }

    @Override
    public boolean charTyped(char chr, int modifiers) {
        if (renaming == null) return false;
        renameText += chr;
        return true;
    }
}
