// Stand-in for BeldaVex's ReScreen framework (not published): a screen of named tabs, each a scrolling list of
// Setting groups made by the tab's supplier each time the tab is shown; refreshTab runs the supplier again.
package beldavex.rescreen.ui.settings;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.rescreen.Container;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.rescreen.layout.ManagedLayout;
import beldavex.rescreen.ui.widgets.IconButton;

public class SettingsScreen extends ReScreen {
    private final Screen parent;
    private final Map<String, Supplier<List<Setting>>> suppliers = new LinkedHashMap<>();
    private final Map<String, Container> containers = new HashMap<>();

    /** A settings screen that goes back to the parent screen when closed. */
    public SettingsScreen(Screen parent) {
        this.parent = parent;
    }

    /** Adds a tab whose settings the supplier makes when the tab is shown (on the UI thread, while this screen is current). */
    public SettingsScreen addTab(String name, Supplier<List<Setting>> settings) {
        suppliers.put(name, settings);
        return this;
    }

    @Override
    public void init() {
        int shown = tabsManager != null ? Math.max(0, tabsManager.getActiveTabIndex()) : 0; // back from a sub-screen: same tab
        super.init();
        containers.clear();
        header().addLeft(new IconButton.Builder().label("Settings").transparent(true).active(false).build());
        if (!Config.desktopMode) header().addRight("close.png", this::close, "Back");
        header().build();
        tabs().builder().position(5, 36).size(width - 10, 18).onTabSelected(tab -> refreshTab(tab.getName())).build();
        for (String name : suppliers.keySet()) {
            Container c = createContainer(name, 5, 60, width - 10, height - 65)
                    .layout(new ManagedLayout()).columns(1).padding(6).scrolling(true);
            containers.put(name, c);
            tabs().addTab(name, c);
        }
        tabs().setActiveTab(Math.min(shown, Math.max(0, suppliers.size() - 1)));
    }

    /** Makes the tab's settings again from its supplier, keeping the scroll position. */
    public void refreshTab(String tabName) {
        Container c = containers.get(tabName);
        Supplier<List<Setting>> supplier = suppliers.get(tabName);
        if (c == null || supplier == null) return;
        float offset = c.getScrollOffset();
        c.clearWidgets();
        for (Setting s : supplier.get()) c.addWidget(s);
        c.updateWidgetPositions();
        c.setScrollOffset(offset);
    }

    @Override
    public void updatePositions() {
        super.updatePositions();
        for (Container c : containers.values()) c.setSize(width - 10, height - 65);
    }

    @Override
    public void close() {
        if (parent != null) ScreenManager.getInstance().setScreen(parent);
    }
}
