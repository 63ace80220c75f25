// Stand-in for BeldaVex's ReScreen framework (not published): the status bar along the bottom of a ReScreen,
// filled by the active tab's TabStatusContext.
package beldavex.rescreen.ui.rescreen;

import beldavex.rescreen.ui.core.Widget;

public class StatusBarBuilder extends Bar {
    private final ReScreen screen;
    private boolean built;

    StatusBarBuilder(ReScreen screen) { this.screen = screen; this.height = 14; }

    public StatusBarBuilder size(int height) { this.height = height; return this; }

    public StatusBarBuilder addLeft(Widget widget) {
        if (!left.contains(widget)) left.add(widget);
        return this;
    }

    public StatusBarBuilder addRight(Widget widget) {
        if (!right.contains(widget)) right.add(widget);
        return this;
    }

    void clear() { left.clear(); right.clear(); }

    public void build() { built = true; place(); }

    void place() {
        setPosition(0, screen.height - height);
        width = screen.width;
        pack();
    }

    @Override
    public boolean isVisible() { return built && visible; }
}
