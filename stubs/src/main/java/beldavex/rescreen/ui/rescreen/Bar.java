// Stand-in for BeldaVex's ReScreen framework (not published): a horizontal bar of widgets, some packed from the
// left and some from the right (base of the header and the status bar).
package beldavex.rescreen.ui.rescreen;

import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Widget;

import java.util.ArrayList;
import java.util.List;

abstract class Bar extends Widget {
    protected final List<Widget> left = new ArrayList<>();
    protected final List<Widget> right = new ArrayList<>();

    Bar() { super(0, 0, 0, 0); }

    protected List<Widget> all() {
        List<Widget> list = new ArrayList<>(left);
        list.addAll(right);
        return list;
    }

    /** Packs the widgets into the bar (x, y, width, height), centred vertically; returns the free span's right end. */
    protected int pack() {
        int lx = x + 5, rx = x + width - 5;
        for (Widget w : left) {
            if (!w.isVisible()) continue;
            w.setPosition(lx, y + (height - w.getHeight()) / 2);
            lx += w.getWidth() + 4;
        }
        for (Widget w : right) {
            if (!w.isVisible()) continue;
            rx -= w.getWidth();
            w.setPosition(rx, y + (height - w.getHeight()) / 2);
            rx -= 4;
        }
        return rx;
    }

    @Override
    public void tick() {
        for (Widget w : all()) if (w.isVisible()) w.tick();
    }

    @Override
    public void render(IDrawContext ctx, int mouseX, int mouseY, float delta) {
        pack();
        ctx.fill(x, y, x + width, y + height, ThemeManager.getColor(ThemeColor.innerBackground));
        ctx.fill(x, y + height - 1, x + width, y + height, ThemeManager.getColor(ThemeColor.innerBorder));
        for (Widget w : all()) if (w.isVisible()) w.render(ctx, mouseX, mouseY, delta);
    }

    @Override
    public void renderHintOverlay(IDrawContext ctx) {
        for (Widget w : all()) if (w.isVisible()) w.renderHintOverlay(ctx);
    }

    @Override
    public boolean isFocused() {
        for (Widget w : all()) if (w.isFocused()) return true;
        return false;
    }

    @Override
    public void setFocused(boolean focused) {
        if (!focused) for (Widget w : all()) if (w.isFocused()) w.setFocused(false);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        Widget consumer = null;
        for (Widget w : all()) {
            if (w.isVisible() && w.mouseClicked(mouseX, mouseY, button)) {
                consumer = w;
                break;
            }
        }
        for (Widget w : all()) if (w != consumer && w.isFocused()) w.setFocused(false);
        return consumer != null || isMouseOver(mouseX, mouseY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        boolean any = false;
        for (Widget w : all()) if (w.isVisible()) any |= w.mouseReleased(mouseX, mouseY, button);
        return any;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        for (Widget w : all()) if (w.isVisible() && w.mouseDragged(mouseX, mouseY, button, deltaX, deltaY)) return true;
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        for (Widget w : all()) if (w.isVisible() && w.keyPressed(keyCode, scanCode, modifiers)) return true;
        return false;
    }

    @Override
    public boolean charTyped(char chr, int modifiers) {
        for (Widget w : all()) if (w.isVisible() && w.charTyped(chr, modifiers)) return true;
        return false;
    }
}
