// Stand-in for BeldaVex's ReScreen framework (not published): how a screen wants to open in desktop mode (which
// the stand-in does not have; see DesktopWindowsOverlay).
package beldavex.rescreen.ui.desktop;

import beldavex.rescreen.ui.core.Screen;

public interface DesktopWindowBehaviorProvider {
    enum DesktopWindowBehavior { NEW_WINDOW, MERGE_INTO_EXISTING }

    DesktopWindowBehavior getDesktopWindowBehavior();

    boolean mergeIntoExistingDesktopWindow(Screen existingScreen);
}
