// Stand-in for BeldaVex's ReScreen framework (not published): global UI settings.
package beldavex.rescreen.config;

public class Config {
    public static boolean desktopMode = false;
    public static boolean shadow = false;
    public static boolean obfuscate = false;
    public static float deltaTime = 1f / 60f;
    public static float globalScrollSpeed = 12f;
    public static float consoleScrollSpeed = 12f;
    /** Replaced by the application's own config manager; until then the theme name is only kept in memory. */
    public static ConfigManager configManager = new ConfigManager() {
        private String theme = "default";

        public void setCurrentTheme(String themeName) { theme = themeName; }

        public String getCurrentTheme() { return theme; }
    };
}
