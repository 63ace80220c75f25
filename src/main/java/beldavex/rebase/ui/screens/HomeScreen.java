package beldavex.rebase.ui.screens;

import beldavex.rebase.Rebase;
import beldavex.rebase.settings.controllers.ThemeController;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.rescreen.Container;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.rescreen.layout.ManagedLayout;
import beldavex.rescreen.ui.settings.SettingsScreen;
import beldavex.rescreen.ui.widgets.AnimatedButton;
import beldavex.rescreen.ui.widgets.IconButton;

/** The screen Rebase opens with: one entry for each thing the launcher does. */
public class HomeScreen extends ReScreen {
    private Container entries;

    @Override
    public void init() {
        super.init();
        header().addLeft(new IconButton.Builder().label(Rebase.get().getName()).transparent(true).active(false).build());
        header().build();
        entries = createContainer("home", 5, 40, width - 10, height - 45)
                .layout(new ManagedLayout()).columns(1).padding(6).scrolling(true);
        setActiveContainer(entries);
        addEntry("Settings", this::openSettings);
    }

    private void addEntry(String label, Runnable action) {
        entries.addWidget(new AnimatedButton.Builder().label(label).size(200, 20).onClick(action).build());
    }

    private void openSettings() {
        ThemeController themes = new ThemeController();
        ScreenManager.getInstance().setScreen(new SettingsScreen(this)
                .addTab("Themes", themes::getThemeSettings)
                .addTab("Accents", themes::getAccentSettings));
    }

    @Override
    public void updatePositions() {
        super.updatePositions();
        if (entries != null) entries.setSize(width - 10, height - 45);
    }
}
