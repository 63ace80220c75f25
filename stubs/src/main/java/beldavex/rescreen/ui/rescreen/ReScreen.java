// Stand-in for BeldaVex's ReScreen framework (not published): the standard screen - a header bar (icon buttons,
// widgets, search box), optional tabs, containers of which only the active one shows, side panels docked on the
// right, a status bar, and input routed: overlays (children with priority > 0) first, then header, tabs, side
// panels, the active container, the status bar and the other children.
package beldavex.rescreen.ui.rescreen;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.Widget;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.ContextMenuWidget;
import beldavex.rescreen.ui.widgets.TextInputWidget;
import beldavex.rescreen.util.ImageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import static org.lwjgl.glfw.GLFW.*;

public class ReScreen extends Screen {
    protected HeaderBuilder headerBuilder = new HeaderBuilder();
    protected TabsManager tabsManager;
    protected Map<TabsManager.Tab, TabStatusContext> statusContexts = new HashMap<>();
    private final List<Container> containers = new ArrayList<>();
    private final List<SidePanel> sidePanels = new ArrayList<>();
    private StatusBarBuilder statusBarBuilder = new StatusBarBuilder(this);
    private Container activeContainer;
    private boolean initialized, loading;

    public ReScreen() {
    }

    /** Starts from a clean screen: header, containers, tabs, side panels and status bar are made again by init. */
    @Override
    public void init() {
        if (initialized) children.clear();
        initialized = true;
        headerBuilder = new HeaderBuilder();
        tabsManager = null;
        statusContexts.clear();
        containers.clear();
        sidePanels.clear();
        statusBarBuilder = new StatusBarBuilder(this);
        activeContainer = null;
        headerBuilder.place();
    }

    public HeaderBuilder header() { return headerBuilder; }

    public TabsManager tabs() {
        if (tabsManager == null) tabsManager = new TabsManager(this);
        return tabsManager;
    }

    public StatusBarBuilder statusBar() { return statusBarBuilder; }

    protected Container createContainer(String id, int x, int y, int w, int h) {
        Container c = new Container(id, x, y, w, h);
        adopt(c);
        return c;
    }

    protected Container createContainer(int x, int y, int w, int h) {
        return createContainer("container" + containers.size(), x, y, w, h);
    }

    /** Makes the screen manage a container it did not create (e.g. one added as a tab). */
    void adopt(Container c) {
        if (!containers.contains(c)) containers.add(c);
        if (c.margins == null) c.margins = new int[]{width - c.getX() - c.getWidth(), height - c.getY() - c.getHeight()};
        layoutPanels();
    }

    public void setActiveContainer(Container container) {
        if (activeContainer != null && activeContainer != container) activeContainer.setFocused(false);
        if (container != null) adopt(container);
        activeContainer = container;
    }

    public SidePanel createSidePanel(String id) {
        SidePanel panel = new SidePanel(this, id);
        sidePanels.add(panel);
        return panel;
    }

    /** Stacks the shown side panels from the right edge and makes the containers leave their space free. */
    void layoutPanels() {
        int right = width - 5;
        for (SidePanel p : sidePanels) {
            if (!p.isVisible()) continue;
            p.setPosition(right - p.getWidth(), p.getY());
            right -= p.getWidth() + 5;
        }
        for (Container c : containers) c.setReservedRight(Math.max(0, c.getX() + c.getWidth() - right));
    }

    protected void registerStatusContext(TabsManager.Tab tab, TabStatusContext ctx) { statusContexts.put(tab, ctx); }

    /** Refills the status bar from the active tab's status context (empty when there is none). */
    public void updateActiveStatusBar() {
        statusBarBuilder.clear();
        TabsManager.Tab tab = tabsManager != null ? tabsManager.getActiveTab() : null;
        TabStatusContext ctx = tab != null ? statusContexts.get(tab) : null;
        if (ctx != null) ctx.setupStatusBar(statusBarBuilder);
        statusBarBuilder.place();
    }

    public void showContextMenu(int x, int y, ContextMenuWidget.Builder builder) {
        children.removeIf(c -> c instanceof ContextMenuWidget && !c.isVisible());
        ContextMenuWidget menu = builder.build();
        addDrawableChild(menu);
        menu.show(x, y);
    }

    public void setLoading(boolean loading) { this.loading = loading; }

    @Override
    public void updatePositions() {
        headerBuilder.place();
        if (tabsManager != null) tabsManager.fitWidth();
        for (SidePanel p : sidePanels) p.fitHeight();
        for (Container c : containers) {
            c.setSize(Math.max(0, width - c.getX() - c.margins[0]), Math.max(0, height - c.getY() - c.margins[1]));
        }
        layoutPanels();
        statusBarBuilder.place();
    }

    @Override
    protected List<Widget> inputTargets() {
        List<Widget> list = new ArrayList<>();
        List<Widget> sorted = sortedChildren();
        for (Widget w : sorted) if (w.getPriority() > 0) list.add(w);
        list.add(headerBuilder);
        if (tabsManager != null) list.add(tabsManager);
        list.addAll(sidePanels);
        if (activeContainer != null) list.add(activeContainer);
        list.add(statusBarBuilder);
        for (Widget w : sorted) if (w.getPriority() <= 0) list.add(w);
        return list;
    }

    @Override
    protected List<Widget> renderTargets() {
        List<Widget> list = new ArrayList<>();
        if (activeContainer != null) list.add(activeContainer);
        list.addAll(sidePanels);
        list.add(headerBuilder);
        if (tabsManager != null) list.add(tabsManager);
        list.add(statusBarBuilder);
        list.addAll(sortedChildren().reversed());
        return list;
    }

    @Override
    public void render(IDrawContext ctx, int mouseX, int mouseY, float delta) {
        layoutPanels();
        super.render(ctx, mouseX, mouseY, delta);
        if (loading) {
            String text = "Loading...";
            int tx = (width - TextRenderer.tr.getWidth(text)) / 2;
            ctx.drawText(text, tx, (headerBuilder.headerSize - 9) / 2, ThemeManager.getColor(ThemeColor.textHover), Config.shadow);
        }
    }

    public static class SearchMode {
        private final boolean focusOnShow;
        private String placeholder = "Search...";
        private Consumer<String> onTextChange, onSearchEnter;

        public SearchMode(boolean focusOnShow) { this.focusOnShow = focusOnShow; }

        public void setPlaceholder(String placeholder) { this.placeholder = placeholder; }

        public void setOnTextChange(Consumer<String> onTextChange) { this.onTextChange = onTextChange; }

        public void setOnSearchEnter(Consumer<String> onSearchEnter) { this.onSearchEnter = onSearchEnter; }
    }

    /** The header bar at the top of the screen. Entries are kept until reset(); build() (re)places them. */
    public class HeaderBuilder extends Bar {
        public int headerSize = 36;
        public boolean liveUpdate;
        public TextInputWidget searchBox;
        private SearchMode searchMode, builtMode;
        private String lastSearch = "";

        public void reset() {
            left.clear();
            right.clear();
            searchMode = null;
        }

        public HeaderBuilder addLeft(Widget widget) { left.add(widget); return this; }

        public HeaderBuilder addLeft(String iconPath, Runnable action, String hint) {
            left.add(new HeaderIcon(iconPath, action, hint));
            return this;
        }

        public HeaderBuilder addRight(String iconPath, Runnable action, String hint) {
            right.add(new HeaderIcon(iconPath, action, hint));
            return this;
        }

        /** Shows a search box for the mode (null removes it); liveUpdate asks for searching while typing. */
        public void setSearchMode(SearchMode mode, boolean liveUpdate) {
            this.searchMode = mode;
            this.liveUpdate = liveUpdate;
        }

        public void build() {
            if (searchMode == null) {
                searchBox = null;
            } else if (searchBox == null || builtMode != searchMode) {
                searchBox = new TextInputWidget.Builder().placeholder(searchMode.placeholder).size(180, 20).build();
                searchBox.setFocused(searchMode.focusOnShow);
                lastSearch = "";
            }
            builtMode = searchMode;
            place();
        }

        void place() {
            setPosition(0, 0);
            setSize(ReScreen.this.width, headerSize);
            pack();
        }

        @Override
        protected int pack() {
            int free = super.pack();
            if (searchBox != null) searchBox.setPosition(free - searchBox.getWidth(), (headerSize - searchBox.getHeight()) / 2);
            return free;
        }

        @Override
        protected List<Widget> all() {
            List<Widget> list = super.all();
            if (searchBox != null) list.add(searchBox);
            return list;
        }

        @Override
        public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
            if (searchBox != null && searchBox.isFocused() && (keyCode == GLFW_KEY_ENTER || keyCode == GLFW_KEY_KP_ENTER)) {
                if (builtMode.onSearchEnter != null) builtMode.onSearchEnter.accept(searchBox.getText());
                return true;
            }
            boolean used = super.keyPressed(keyCode, scanCode, modifiers);
            searchChanged();
            return used;
        }

        @Override
        public boolean charTyped(char chr, int modifiers) {
            boolean used = super.charTyped(chr, modifiers);
            searchChanged();
            return used;
        }

        private void searchChanged() {
            if (searchBox == null || searchBox.getText().equals(lastSearch)) return;
            lastSearch = searchBox.getText();
            if (builtMode.onTextChange != null) builtMode.onTextChange.accept(lastSearch);
        }
    }

    /** A square header button showing an icon (blank when the art is missing) with its hint as tooltip. */
    private static class HeaderIcon extends AnimatedWidget {
        private final String iconPath;

        HeaderIcon(String iconPath, Runnable action, String hint) {
            super(0, 0, 22, 22, "");
            this.iconPath = iconPath;
            this.onClickAction = action;
            this.hint = hint;
        }

        @Override
        protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
            ctx.drawPixelArt(ImageUtils.loadIcon(iconPath), x + 3, y + 3, 16, 16);
        }
    }
}
