// Stand-in for BeldaVex's ReScreen framework (not published): something with a vertical scroll offset.
package beldavex.rescreen.ui.core;

public interface IScrollable {
    float getScrollOffset();

    void setScrollOffset(float offset);
}
