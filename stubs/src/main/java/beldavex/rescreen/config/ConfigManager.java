// Stand-in for BeldaVex's ReScreen framework (not published): the settings store the framework talks to.
package beldavex.rescreen.config;

public interface ConfigManager {
    void setCurrentTheme(String themeName);

    String getCurrentTheme();
}
