// Stand-in for BeldaVex's ReScreen framework (not published): a tab's contribution to the screen's status bar.
package beldavex.rescreen.ui.rescreen;

public interface TabStatusContext {
    String getContextId();

    void setupStatusBar(StatusBarBuilder builder);
}
