// Stand-in for BeldaVex's ReScreen framework (not published): imports and exports one theme as a .properties file.
package beldavex.rescreen.ui.settings;

import java.nio.file.Path;

import beldavex.rescreen.theme.Theme;

public class ThemePersistence {
    /** The theme in the file (name, colours, accents, default accent), or null when it cannot be read. */
    public static Theme importTheme(Path file) {
        try {
            return Theme.load(file);
        } catch (Exception e) {
            System.err.println("Theme import failed: " + e);
            return null;
        }
    }

    public static void exportTheme(Theme theme, Path file) {
        try {
            theme.store(file);
        } catch (Exception e) {
            System.err.println("Theme export failed: " + e);
        }
    }
}
