/*
 * Drives the Settings screen end to end to check how themes and accents are created, edited,
 * chosen and deleted. Each test builds a Rebase on a temporary folder, goes from Home to a
 * Settings tab through the UiDriver helpers, and acts on widgets found by text, hint or position
 * in the widget list. It then checks ThemeManager's state and the theme .properties files.
 * Building Rebase again on the same folder stands in for a restart, so the tests can check what
 * was saved.
 */
package beldavex.rebase.settings.controllers;

import beldavex.rebase.Rebase;
import beldavex.rebase.ui.screens.HomeScreen;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Widget;
import beldavex.rescreen.ui.settings.SettingsScreen;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.DropDownWidget;
import beldavex.rescreen.ui.widgets.PopupWidget;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static beldavex.rebase.UiDriver.*;
import static org.junit.jupiter.api.Assertions.*;

class ThemeControllerTest {
    /**
     * JUnit gives each test its own empty folder, so every test starts with no saved themes, and a
     * second new Rebase(home) in the same test reads back what the first one wrote.
     */
    @TempDir
    Path home;

    /**
     * Settings is reached from Home, so Home is shown first; the assertion stops the test before
     * tab() if the click did not switch screens.
     */
    private void openSettings(String tab) {
        show(new HomeScreen());
        click(first("Settings"));
        assertInstanceOf(SettingsScreen.class, screen());
        tab(tab);
    }

    /**
     * Popup buttons carry no text to search by, so the confirm button is matched by its hint
     * instead.
     */
    private static void confirmPopup() {
        click(find(AnimatedWidget.class, w -> "Confirm".equals(w.hint)));
    }

    /** The colour swatch in front of the label of a theme colour. */
    private static Widget swatch(ThemeColor key) {
        // This relies on the swatch being added right before its label in widget order; if the
        // layout changes, the item before the label may not be the swatch.
        List<Widget> all = widgets();
        return all.get(all.indexOf(labelled(key.name())) - 1);
    }

    private static Widget themeSelection() {
        // Several dropdowns share the tab, so the theme selector is told apart as the one whose
        // selected item is the current theme's name.
        return find(DropDownWidget.class, d -> ThemeManager.getCurrentTheme().getName().equals(d.getSelectedItem()));
    }

    @Test
    void createEditSwitchAndDeleteThemesSurvivingRestart() {
        new Rebase(home);
        openSettings("Themes");
        // The background colour before any edit, kept to prove later that the picker changed it.
        int before = ThemeManager.getCurrentTheme().getColor(ThemeColor.background, 0);

        // While the default theme is current, a swatch click brings up the "Create New Theme"
        // popup rather than a colour picker.
        click(swatch(ThemeColor.background));
        find(PopupWidget.class, p -> p.getTitle().equals("Create New Theme"));
        confirmPopup();
        assertEquals("New Theme 2", ThemeManager.getCurrentTheme().getName());
        assertTrue(Files.exists(home.resolve("themes/New Theme 2.properties")));

        // The new theme is current now, so the same swatch click opens the colour picker.
        click(swatch(ThemeColor.background));
        Widget picker = find(Widget.class, w -> w.getClass().getSimpleName().equals("ColorPickerWidget"));
        // A click at a fixed offset inside the picker (95 right, 10 down from its corner) selects
        // a colour, and Enter then applies it to the theme.
        screen().mouseClicked(picker.getX() + 95, picker.getY() + 10, 0);
        key(GLFW.GLFW_KEY_ENTER, 0);
        int edited = ThemeManager.getCurrentTheme().getColor(ThemeColor.background, 0);
        assertNotEquals(before, edited);

        new Rebase(home);
        assertEquals("New Theme 2", ThemeManager.getCurrentTheme().getName(), "the chosen theme survives a restart");
        assertEquals(edited, ThemeManager.getCurrentTheme().getColor(ThemeColor.background, 0));

        openSettings("Themes");
        // choose takes an index, so the index is taken from the registered themes' key order; this
        // assumes the dropdown lists the themes in that same order.
        choose(themeSelection(), List.copyOf(ThemeManager.getRegisteredThemes().keySet()).indexOf("default"));
        assertEquals("default", ThemeManager.getCurrentTheme().getName());
        click("Delete");
        assertNotNull(ThemeManager.getTheme("default"), "the default theme cannot be deleted");

        // Deleting the current custom theme must make default current again and remove the theme's
        // file.
        choose(themeSelection(), List.copyOf(ThemeManager.getRegisteredThemes().keySet()).indexOf("New Theme 2"));
        click("Delete");
        assertNull(ThemeManager.getTheme("New Theme 2"));
        assertEquals("default", ThemeManager.getCurrentTheme().getName());
        assertFalse(Files.exists(home.resolve("themes/New Theme 2.properties")));
    }

    @Test
    void createSetDefaultAndDeleteAccents() {
        new Rebase(home);
        openSettings("Themes");
        // A new theme is created first, so the accents are added to that theme and not to the
        // default one.
        click("New");
        confirmPopup();
        tab("Accents");
        click("New Accent");
        confirmPopup();
        String name = "New Accent 7";
        assertNotNull(ThemeManager.getCurrentTheme().getAccent(name));

        // The default-accent dropdown is the one showing "default"; the new accent's index follows
        // the theme's accent key order.
        choose(find(DropDownWidget.class, d -> "default".equals(d.getSelectedItem())), List.copyOf(ThemeManager.getCurrentTheme().getAccents().keySet()).indexOf(name));
        assertEquals(name, ThemeManager.getCurrentTheme().getDefaultAccentName());

        new Rebase(home);
        assertEquals(name, ThemeManager.getCurrentTheme().getDefaultAccentName(), "accents are saved with the theme");
        openSettings("Accents");
        List<Widget> all = widgets();
        // The accent's own Delete button is taken as the first "Delete" at or after the accent's
        // label, so rows above it are skipped.
        Widget delete = all.stream().skip(all.indexOf(labelled(name))).filter(w -> "Delete".equals(text(w))).findFirst().orElseThrow();
        click(delete);
        assertNull(ThemeManager.getCurrentTheme().getAccent(name));
        // Removing the accent that was the default makes "default" the default accent again.
        assertEquals("default", ThemeManager.getCurrentTheme().getDefaultAccentName());
    }

    @Test
    void accentsTabFollowsTheThemeChosenInSettings() throws Exception {
        new Rebase(home);
        openSettings("Themes");
        click("New"); // the new theme becomes the current one
        confirmPopup();
        String theme = ThemeManager.getCurrentTheme().getName();
        tab("Accents");
        DropDownWidget<?> defaultAccent = find(DropDownWidget.class, d -> "default".equals(d.getSelectedItem()));
        String other = entries(defaultAccent).stream().filter(a -> !a.equals("default")).findFirst().orElseThrow();
        choose(defaultAccent, other);
        assertEquals(other, ThemeManager.getCurrentTheme().getDefaultAccentName());
        // The accent name must appear in the new theme's file, which shows that the choice was
        // written to the theme chosen in Settings.
        assertTrue(Files.readString(home.resolve("themes/" + theme + ".properties")).contains(other));
    }
}
