// Stand-in for BeldaVex's ReScreen framework (not published): places a container's widgets.
package beldavex.rescreen.ui.rescreen.layout;

import beldavex.rescreen.ui.rescreen.Container;

public interface Layout {
    /** Positions the container's visible widgets (screen coordinates, scroll applied); returns the content height. */
    int apply(Container container);
}
