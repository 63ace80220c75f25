// Stand-in for BeldaVex's ReScreen framework (not published): opens a web page in the system browser.
package beldavex.rescreen.util;

import java.awt.Desktop;
import java.net.URI;

public class BrowserUtils {
    public static void openBrowser(String url) {
        System.out.println("[Browser] " + url); // so a run without a browser shows the address
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI.create(url));
            } else {
                new ProcessBuilder("xdg-open", url).start();
            }
        } catch (Exception e) {
            new Notification("Cannot open browser", url, Notification.Type.ERROR);
        }
    }
}
