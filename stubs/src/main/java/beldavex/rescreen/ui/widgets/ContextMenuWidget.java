// Stand-in for BeldaVex's ReScreen framework (not published): a right-click menu - a row of icon buttons on top,
// then items and separators; clicking an item runs it and closes the menu, a click elsewhere closes it.
package beldavex.rescreen.ui.widgets;

import java.util.ArrayList;
import java.util.List;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.Widget;
import beldavex.rescreen.util.ImageUtils;

import static org.lwjgl.glfw.GLFW.*;

public class ContextMenuWidget extends AnimatedWidget {
    private static final int ITEM = 16, HEAD = 20;
    private final Screen screen;
    private final List<SquareButtonWidget> headerButtons = new ArrayList<>();
    private final List<Item> items = new ArrayList<>();

    /** An item; a null label is a separator. */
    private record Item(String label, String icon, Runnable action, String hint) {
    }

    private ContextMenuWidget(Screen screen) {
        super(0, 0, 0, 0, "");
        this.screen = screen;
        setPriority(1600);
        setVisible(false);
    }

    /** Opens the menu at (x, y), kept inside the screen. */
    public void show(int x, int y) {
        int w = Math.max(120, headerButtons.size() * 22 + 6);
        for (Item i : items) {
            if (i.label != null) w = Math.max(w, TextRenderer.tr.getWidth(i.label) + TextRenderer.tr.getWidth(i.hint) + 44);
        }
        int h = (headerButtons.isEmpty() ? 0 : HEAD) + 4;
        for (Item i : items) h += i.label == null ? 5 : ITEM;
        setSize(w, h);
        if (screen != null) {
            screen.addDrawableChild(this);
            x = Math.max(0, Math.min(x, screen.width - w));
            y = Math.max(0, Math.min(y, screen.height - h));
        }
        setPosition(x, y);
        setVisible(true);
    }

    private Item itemAt(double mx, double my) {
        int iy = y + 2 + (headerButtons.isEmpty() ? 0 : HEAD);
        for (Item i : items) {
            int h = i.label == null ? 5 : ITEM;
            if (i.label != null && mx >= x && mx < x + width && my >= iy && my < iy + h) return i;
            iy += h;
        }
        return null;
    }

    @Override
    public void render(IDrawContext ctx, int mouseX, int mouseY, float delta) {
        if (!visible) return;
        hovered = isMouseOver(mouseX, mouseY);
        frame(ctx, x - 1, y - 1, x + width + 1, y + height + 1, ThemeManager.getColor(ThemeColor.globalOuterBorder));
        ctx.fill(x, y, x + width, y + height, ThemeManager.getColor(ThemeColor.innerBackground));
        int iy = y + 2;
        for (int i = 0; i < headerButtons.size(); i++) {
            SquareButtonWidget b = headerButtons.get(i);
            b.setPosition(x + 3 + i * 22, iy);
            b.render(ctx, mouseX, mouseY, delta);
        }
        if (!headerButtons.isEmpty()) iy += HEAD;
        Item hot = itemAt(mouseX, mouseY);
        int text = ThemeManager.getColor(ThemeColor.text), dark = ThemeManager.getColor(ThemeColor.textDark);
        for (Item i : items) {
            if (i.label == null) {
                ctx.fill(x + 4, iy + 2, x + width - 4, iy + 3, ThemeManager.getColor(ThemeColor.innerBorder));
                iy += 5;
                continue;
            }
            if (i == hot) ctx.fill(x + 1, iy, x + width - 1, iy + ITEM, ThemeManager.getColor(ThemeColor.elementHoverBackground));
            if (i.icon != null) SquareButtonWidget.drawIcon(ctx, ImageUtils.loadIcon(i.icon), i.icon, x + 4, iy + 2, 12, text);
            ctx.drawText(i.label, x + 20, iy + 4, i == hot ? ThemeManager.getColor(ThemeColor.textHover) : text, Config.shadow);
            if (i.hint != null && !i.hint.isEmpty()) {
                ctx.drawText(i.hint, x + width - 4 - TextRenderer.tr.getWidth(i.hint), iy + 4, dark, Config.shadow);
            }
            iy += ITEM;
        }
    }

    @Override
    public void tick() {
        super.tick();
        WidgetRows.tick(new ArrayList<Widget>(headerButtons));
    }

    @Override
    public void renderHintOverlay(IDrawContext ctx) {
        if (visible) WidgetRows.renderHints(new ArrayList<Widget>(headerButtons), ctx);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!visible) return false;
        if (!isMouseOver(mouseX, mouseY)) {
            setVisible(false);
            return false;
        }
        for (SquareButtonWidget b : headerButtons) {
            if (b.mouseClicked(mouseX, mouseY, button)) {
                setVisible(false);
                return true;
            }
        }
        Item i = itemAt(mouseX, mouseY);
        if (i != null && button == 0) {
            setVisible(false);
            if (i.action != null) i.action.run();
        }
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!visible || keyCode != GLFW_KEY_ESCAPE) return false;
        setVisible(false);
        return true;
    }

    public static class Builder {
        private final ContextMenuWidget menu;

        public Builder(Screen screen) {
            menu = new ContextMenuWidget(screen);
        }

        public Builder addHeaderButton(String iconPath, Runnable action, String hint) {
            menu.headerButtons.add(new SquareButtonWidget.Builder().imagePath(iconPath).onClick(action).hint(hint).build());
            return this;
        }

        public Builder addIconItem(String label, String iconPath, Runnable action, String hint) {
            menu.items.add(new Item(label, iconPath, action, hint));
            return this;
        }

        public Builder addItem(String label, Runnable action, String hint) {
            menu.items.add(new Item(label, null, action, hint));
            return this;
        }

        public Builder addSeparator() {
            menu.items.add(new Item(null, null, null, null));
            return this;
        }

        public ContextMenuWidget build() {
            return menu;
        }
    }
}
