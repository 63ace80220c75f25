// Stand-in for BeldaVex's ReScreen framework (not published): a panel docked at the right edge of the screen; it is
// its own container, and while shown the screen's containers give up its space.
package beldavex.rescreen.ui.rescreen;

public class SidePanel extends Container {
    private final ReScreen screen;
    private int bottomMargin;

    SidePanel(ReScreen screen, String id) {
        super(id, 0, 36, 200, Math.max(0, screen.height - 41));
        this.screen = screen;
        this.visible = false;
        this.bottomMargin = 5;
    }

    public SidePanel width(int width) {
        this.width = width;
        screen.layoutPanels();
        return this;
    }

    public SidePanel y(int y) {
        this.y = y;
        screen.layoutPanels();
        return this;
    }

    public SidePanel height(int height) {
        this.height = height;
        bottomMargin = Math.max(0, screen.height - y - height);
        screen.layoutPanels();
        return this;
    }

    /** Keeps the gap to the bottom of the screen when the window is resized. */
    void fitHeight() { height = Math.max(0, screen.height - y - bottomMargin); }

    public SidePanel show() {
        visible = true;
        screen.layoutPanels();
        return this;
    }

    public void hide() { visible = false; screen.layoutPanels(); }

    public void toggle() {
        if (visible) hide();
        else show();
    }

    public Container container() { return this; }

    public float getAnimatedWidth() { return visible ? width : 0; }
}
