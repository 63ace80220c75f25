// Stand-in for BeldaVex's ReScreen framework (not published): the desktop-mode window manager. The stand-in has
// no desktop mode (ScreenManager.getDesktopWindowsOverlay() is null), so this overlay never holds windows.
package beldavex.rescreen.ui.screens;

import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.widgets.ScreenWindowWidget;

import java.util.ArrayList;
import java.util.List;

public class DesktopWindowsOverlay extends Screen {
    private final List<ScreenWindowWidget> windows = new ArrayList<>();

    public List<ScreenWindowWidget> getWindows() { return windows; }

    public void requestCloseWindowForScreen(Screen screen) { windows.removeIf(w -> w.getScreen() == screen); }
}
