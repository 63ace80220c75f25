// Stand-in for BeldaVex's ReScreen framework (not published): the base of every widget (bounds, visibility,
// focus, priority, input hooks). Priority > 0 marks an overlay: it gets input before the screen's header and
// containers and is drawn after them.
package beldavex.rescreen.ui.core;

import beldavex.rescreen.platform.IDrawContext;

public abstract class Widget {
    protected int x, y, width, height;
    public boolean visible = true;
    public boolean active = true;
    protected boolean focused;
    protected int priority;

    protected Widget(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getX() { return x; }

    public int getY() { return y; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public void setX(int x) { this.x = x; }

    public void setY(int y) { this.y = y; }

    public void setWidth(int width) { this.width = width; }

    public void setHeight(int height) { this.height = height; }

    public void setPosition(int x, int y) { setX(x); setY(y); }

    public void setSize(int width, int height) { setWidth(width); setHeight(height); }

    public boolean isVisible() { return visible; }

    public void setVisible(boolean visible) { this.visible = visible; }

    public boolean isActive() { return active; }

    public void setActive(boolean active) { this.active = active; }

    public boolean isFocused() { return focused; }

    public void setFocused(boolean focused) { this.focused = focused; }

    public int getPriority() { return priority; }

    public Widget setPriority(int priority) { this.priority = priority; return this; }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return visible && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    public void render(IDrawContext ctx, int mouseX, int mouseY, float delta) {
    }

    public void tick() {
    }

    /** Called after the whole screen is drawn, for tooltips and open drop-down lists. */
    public void renderHintOverlay(IDrawContext ctx) {
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) { return false; }

    public boolean mouseReleased(double mouseX, double mouseY, int button) { return false; }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return false;
    }

    public boolean mouseScrolled(int mouseX, int mouseY, double amount) { return false; }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) { return false; }

    public boolean charTyped(char chr, int modifiers) { return false; }

    public static boolean hasShiftDown() { return Screen.hasShiftDown(); }

    public static boolean hasControlDown() { return Screen.hasControlDown(); }

    public static boolean hasAltDown() { return Screen.hasAltDown(); }
}
