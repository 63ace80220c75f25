// Stand-in for BeldaVex's ReScreen framework (not published): the theme registry. A read-only built-in "default"
// theme plus user themes, each saved as <name>.properties in a folder the application chooses.
package beldavex.rescreen.theme;

import beldavex.rescreen.config.Config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

public class ThemeManager {
    private static final Map<String, Theme> themes = new LinkedHashMap<>();
    private static Path themesDir = Path.of(System.getProperty("user.home"), ".rescreen", "themes");
    private static Theme current;

    static {
        Theme d = new Theme("default");
        int[] c = {0xFF1E1F22, 0xFF16171A, 0xFF3A3D41, 0xFF2B3A55, 0xFF2B2D31, 0xFF45484E, 0xFF35383E, 0xFF5A5E66,
                0xFF232427, 0xFF333539, 0xFFE6E6E6, 0xFF9A9DA3, 0xFFFFFFFF, 0xFF0C0C0E, 0xFF264F78, 0xFFE6E6E6,
                0xFF8AB4F8, 0xFF6A9955, 0xFF9CDCFE, 0xFF4FC1FF, 0xFF569CD6, 0xFFCE9178, 0xFFB5CEA8, 0xFFDCDCAA,
                0xFFC586C0, 0xFF2B2D31, 0xFFD4D4D4, 0xFFFFFFFF, 0xFFE5C07B, 0xFFE06C75, 0xFF61AFEF};
        for (ThemeColor k : ThemeColor.values()) d.setColor(k, c[k.ordinal()]);
        d.addAccent(Accent.fromBaseColor("default", 0xFF5A6270));
        d.addAccent(Accent.fromBaseColor("nice", 0xFF3FAE5A));
        d.addAccent(Accent.fromBaseColor("danger", 0xFFD9534F));
        d.addAccent(Accent.fromBaseColor("calm", 0xFF3D7FD9));
        d.addAccent(Accent.fromBaseColor("warning", 0xFFE0A030));
        d.addAccent(Accent.fromBaseColor("info", 0xFF2FA8C0));
        themes.put("default", d);
        current = d;
        loadThemes();
    }

    /** Sets the folder the user themes live in, loads them and restores the theme named by Config.configManager. */
    public static synchronized void setThemesDir(Path dir) {
        themesDir = dir;
        themes.keySet().removeIf(n -> !n.equals("default"));
        current = themes.get("default");
        loadThemes();
    }

    private static void loadThemes() {
        if (Files.isDirectory(themesDir)) {
            try (Stream<Path> files = Files.list(themesDir)) {
                for (Path f : files.filter(p -> p.toString().endsWith(".properties")).sorted().toList()) {
                    try {
                        Theme t = Theme.load(f);
                        if (!t.getName().equals("default")) themes.put(t.getName(), t);
                    } catch (IOException | RuntimeException e) {
                        System.err.println("Skipping theme file " + f + ": " + e.getMessage());
                    }
                }
            } catch (IOException e) {
                System.err.println("Cannot read themes in " + themesDir + ": " + e.getMessage());
            }
        }
        if (Config.configManager != null && Config.configManager.getCurrentTheme() != null) {
            setCurrentTheme(Config.configManager.getCurrentTheme());
        }
    }

    public static synchronized void saveConfiguration() {
        for (Theme t : themes.values()) {
            if (t.getName().equals("default")) continue;
            try {
                t.store(fileOf(t.getName()));
            } catch (IOException e) {
                System.err.println("Cannot save theme " + t.getName() + ": " + e.getMessage());
            }
        }
    }

    private static Path fileOf(String name) {
        return themesDir.resolve(name.replaceAll("[^A-Za-z0-9._ -]", "_") + ".properties");
    }

    public static synchronized Theme getCurrentTheme() { return current; }

    public static synchronized void setCurrentTheme(String name) {
        Theme t = themes.get(name);
        if (t != null) current = t;
    }

    public static synchronized Theme getTheme(String name) { return themes.get(name); }

    public static synchronized Map<String, Theme> getRegisteredThemes() { return themes; }

    public static synchronized void registerTheme(Theme theme) { themes.put(theme.getName(), theme); }

    public static synchronized void removeTheme(String name) {
        if (name.equals("default") || themes.remove(name) == null) return;
        if (current.getName().equals(name)) current = themes.get("default");
        try {
            Files.deleteIfExists(fileOf(name));
        } catch (IOException e) {
            System.err.println("Cannot delete theme file of " + name + ": " + e.getMessage());
        }
    }

    public static synchronized Map<String, Accent> getRegisteredAccents() { return current.getAccents(); }

    /** The accent of the current theme, else the built-in one of that name, else the default accent. */
    public static synchronized Accent getAccent(String name) {
        Accent a = current.getAccent(name);
        if (a == null) a = themes.get("default").getAccent(name);
        return a != null ? a : getDefaultAccent();
    }

    public static synchronized Accent getDefaultAccent() {
        Accent a = current.getAccent(current.getDefaultAccentName());
        return a != null ? a : themes.get("default").getAccent("default");
    }

    public static synchronized int getColor(ThemeColor key) {
        return current.getColor(key, themes.get("default").getColor(key, 0xFFFF00FF));
    }

    // Animations are not smoothed in the stand-in: the target is reached at once.
    public static float getAnimatedValue(int key, float target, double speed) { return target; }

    public static int getAnimatedValue(int key, int target, double speed) { return target; }

    public static int getAnimatedColor(int key, int targetArgb) { return targetArgb; }
}
