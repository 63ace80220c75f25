// Stand-in for BeldaVex's ReScreen framework (not published): the base of all screens (size, drawable children,
// lifecycle hooks, input dispatch, global mouse and modifier state).
package beldavex.rescreen.ui.core;

import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static org.lwjgl.glfw.GLFW.*;

public class Screen {
    private static volatile int mouseX, mouseY, modifiers;
    public int width;
    public int height;
    protected final List<Widget> children = new ArrayList<>();

    /** Set by the window for every input event: mouse position and GLFW modifier bits (1 shift, 2 ctrl, 4 alt). */
    public static void setInputState(int mouseX, int mouseY, int modifiers) {
        Screen.mouseX = mouseX;
        Screen.mouseY = mouseY;
        Screen.modifiers = modifiers;
    }

    public static boolean hasShiftDown() { return (modifiers & GLFW_MOD_SHIFT) != 0; }

    public static boolean hasControlDown() { return (modifiers & GLFW_MOD_CONTROL) != 0; }

    public static boolean hasAltDown() { return (modifiers & GLFW_MOD_ALT) != 0; }

    public int getMouseX() { return mouseX; }

    public int getMouseY() { return mouseY; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public <T extends Widget> T addDrawableChild(T widget) {
        if (!children.contains(widget)) children.add(widget);
        return widget;
    }

    public void removeDrawableChild(Widget widget) { children.remove(widget); }

    public boolean hasDrawableChild(Widget widget) { return children.contains(widget); }

    public void init() {
    }

    public void updatePositions() {
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        updatePositions();
    }

    public void removed() {
    }

    public void close() {
    }

    /** Children sorted by priority, highest first (input order); drawing uses the reverse. */
    protected List<Widget> sortedChildren() {
        List<Widget> list = new ArrayList<>(children);
        list.sort(Comparator.comparingInt(Widget::getPriority).reversed());
        return list;
    }

    /** Everything that takes input, in the order it is offered. */
    protected List<Widget> inputTargets() { return sortedChildren(); }

    /** Everything that is drawn, back to front. */
    protected List<Widget> renderTargets() { return sortedChildren().reversed(); }

    public void tick() {
        for (Widget w : renderTargets()) if (w.isVisible()) w.tick();
    }

    public void render(IDrawContext ctx, int mouseX, int mouseY, float delta) {
        ctx.fill(0, 0, width, height, ThemeManager.getColor(ThemeColor.background));
        List<Widget> targets = renderTargets();
        for (Widget w : targets) if (w.isVisible()) w.render(ctx, mouseX, mouseY, delta);
        for (Widget w : targets) if (w.isVisible()) w.renderHintOverlay(ctx);
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        Widget consumer = null;
        List<Widget> targets = inputTargets();
        for (Widget w : targets) {
            if (w.isVisible() && w.mouseClicked(mouseX, mouseY, button)) {
                consumer = w;
                break;
            }
        }
        for (Widget w : targets) if (w != consumer && w.isFocused()) w.setFocused(false);
        if (consumer != null && !consumer.isFocused()) consumer.setFocused(true); // the clicked widget takes focus
        return consumer != null;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        boolean any = false;
        for (Widget w : inputTargets()) if (w.isVisible()) any |= w.mouseReleased(mouseX, mouseY, button);
        return any;
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        for (Widget w : inputTargets()) {
            if (w.isVisible() && w.mouseDragged(mouseX, mouseY, button, deltaX, deltaY)) return true;
        }
        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double amount) {
        for (Widget w : inputTargets()) {
            if (w.isVisible() && w.mouseScrolled((int) mouseX, (int) mouseY, amount)) return true;
        }
        return false;
    }

    /** Offers the key to every widget (widgets ignore keys unless focused); an unused Esc closes the screen. */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        for (Widget w : inputTargets()) {
            if (w.isVisible() && w.keyPressed(keyCode, scanCode, modifiers)) return true;
        }
        if (keyCode == GLFW_KEY_ESCAPE) {
            close();
            return true;
        }
        return false;
    }

    public boolean charTyped(char chr, int modifiers) {
        for (Widget w : inputTargets()) {
            if (w.isVisible() && w.charTyped(chr, modifiers)) return true;
        }
        return false;
    }

    public boolean isDesktopWindow() { return false; }

    public String getDesktopAppId() { return getClass().getSimpleName(); }

    public String getDesktopAppTitle() { return getClass().getSimpleName(); }

    public String getDesktopAppIconPath() { return null; }

    public boolean shouldForceSuperScreen() { return false; }
}
