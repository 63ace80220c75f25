// Stand-in for BeldaVex's ReScreen framework (not published): every visible widget fills the container's area
// inside the padding (used for a single editor per container).
package beldavex.rescreen.ui.rescreen.layout;

import beldavex.rescreen.ui.core.Widget;
import beldavex.rescreen.ui.rescreen.Container;

public class FillLayout implements Layout {
    @Override
    public int apply(Container c) {
        int pad = c.getPadding();
        int w = Math.max(1, c.getEffectiveWidth() - 2 * pad), h = Math.max(1, c.getHeight() - 2 * pad);
        for (Widget widget : c.getWidgets()) {
            if (!widget.isVisible()) continue;
            if (widget.getWidth() != w || widget.getHeight() != h) widget.setSize(w, h);
            widget.setPosition(c.getX() + pad, c.getY() + pad);
        }
        return c.getHeight();
    }
}
