// Stand-in for BeldaVex's ReScreen framework (not published): stacks widgets row by row in the container's columns,
// each widget stretched to its column's width, rows separated by the padding.
package beldavex.rescreen.ui.rescreen.layout;

import beldavex.rescreen.ui.core.Widget;
import beldavex.rescreen.ui.rescreen.Container;

public class ManagedLayout implements Layout {
    @Override
    public int apply(Container c) {
        int pad = c.getPadding();
        int cols = Math.max(1, c.getColumns());
        int colW = Math.max(1, (c.getEffectiveWidth() - 2 * pad - (cols - 1) * pad) / cols);
        int top = c.getY() + pad - (int) c.getScrollOffset();
        int rowY = 0, rowH = 0, col = 0;
        for (Widget w : c.getWidgets()) {
            if (!w.isVisible()) continue;
            if (w.getWidth() != colW) w.setWidth(colW);
            w.setPosition(c.getX() + pad + col * (colW + pad), top + rowY);
            rowH = Math.max(rowH, w.getHeight());
            if (++col == cols) {
                rowY += rowH + pad;
                rowH = 0;
                col = 0;
            }
        }
        return (col > 0 ? rowY + rowH + pad : rowY) + pad;
    }
}
