// Stand-in for BeldaVex's ReScreen framework (not published): a desktop-mode window hosting one screen. The stand-in
// has no desktop mode, so none is ever opened; it only names the hosted screen.
package beldavex.rescreen.ui.widgets;

import beldavex.rescreen.ui.core.Screen;

public class ScreenWindowWidget extends AnimatedWidget {
    private final Screen screen;

    public ScreenWindowWidget(Screen screen) {
        super(0, 0, 0, 0, "");
        this.screen = screen;
    }

    public Screen getScreen() {
        return screen;
    }
}
