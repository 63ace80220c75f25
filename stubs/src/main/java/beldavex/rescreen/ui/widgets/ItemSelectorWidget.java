// Stand-in for BeldaVex's ReScreen framework (not published): a floating, scrollable list of items (label and a
// tag) shown next to a button; clicking an item runs its action and closes the list, a click elsewhere closes it.
package beldavex.rescreen.ui.widgets;

import java.util.ArrayList;
import java.util.List;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Screen;

import static org.lwjgl.glfw.GLFW.*;

public class ItemSelectorWidget extends AnimatedWidget {
    private static final int ROW = 14;
    private final Screen screen;
    private final List<Item> items = new ArrayList<>();
    private String emptyMessage = "", selected;
    private int scroll;

    private record Item(String label, String value, String tag, Runnable onSelect) {
    }

    public ItemSelectorWidget(Screen screen) {
        super(0, 0, 200, 120, "");
        this.screen = screen;
        setPriority(1500);
    }

    public void clearItems() {
        items.clear();
        scroll = 0;
    }

    public void addItem(String label, String value, String tag, Runnable onSelect) {
        items.add(new Item(label, value, tag, onSelect));
    }

    public void setSelectedItem(String label) {
        selected = label;
    }

    public void hide() {
        setVisible(false);
    }

    /** Shows the list at (x, y), scrolled to the selected item. */
    public void show(int x, int y) {
        setPosition(x, y);
        if (screen != null) screen.addDrawableChild(this);
        scroll = 0;
        for (int i = 0; i < items.size(); i++) if (items.get(i).label.equals(selected)) scroll = clamp(i * ROW - height / 2);
        setVisible(true);
    }

    private int clamp(int s) {
        return Math.max(0, Math.min(s, items.size() * ROW + 4 - height));
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        ctx.fill(x + 1, y + 1, x + width - 1, y + height - 1, ThemeManager.getColor(ThemeColor.innerBackground));
        int dark = ThemeManager.getColor(ThemeColor.textDark);
        if (items.isEmpty()) ctx.drawText(emptyMessage, x + 5, y + 5, dark, Config.shadow);
        ctx.enableScissor(x + 1, y + 1, x + width - 1, y + height - 1);
        for (int i = 0; i < items.size(); i++) {
            Item it = items.get(i);
            int ry = y + 2 + i * ROW - scroll;
            if (ry + ROW < y || ry > y + height) continue;
            boolean hot = hovered && mouseY >= ry && mouseY < ry + ROW;
            if (it.label.equals(selected)) ctx.fill(x + 1, ry, x + width - 1, ry + ROW, ThemeManager.getColor(ThemeColor.innerBackgroundSelected));
            if (hot) ctx.fill(x + 1, ry, x + width - 1, ry + ROW, ThemeManager.getColor(ThemeColor.elementHoverBackground));
            ctx.drawText(it.label, x + 5, ry + 3, ThemeManager.getColor(hot ? ThemeColor.textHover : ThemeColor.text), Config.shadow);
            if (it.tag != null && !it.tag.equals(it.label)) {
                ctx.drawText(it.tag, x + width - 6 - TextRenderer.tr.getWidth(it.tag), ry + 3, dark, Config.shadow);
            }
        }
        ctx.disableScissor();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!visible) return false;
        if (!isMouseOver(mouseX, mouseY)) {
            hide();
            return false;
        }
        int i = (int) (mouseY - y - 2 + scroll) / ROW;
        if (active && button == 0 && i >= 0 && i < items.size()) {
            hide();
            selected = items.get(i).label;
            if (items.get(i).onSelect != null) items.get(i).onSelect.run();
        }
        return true;
    }

    @Override
    public boolean mouseScrolled(int mouseX, int mouseY, double amount) {
        if (!visible || !isMouseOver(mouseX, mouseY)) return false;
        scroll = clamp(scroll - (int) (amount * ROW));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!visible || keyCode != GLFW_KEY_ESCAPE) return false;
        hide();
        return true;
    }

    public static class Builder extends AnimatedWidget.Builder<ItemSelectorWidget, Builder> {
        public Builder(Screen screen) {
            super(new ItemSelectorWidget(screen));
        }

        @Override
        protected Builder self() {
            return this;
        }

        public Builder emptyMessage(String message) {
            widget.emptyMessage = message;
            return this;
        }
    }
}
