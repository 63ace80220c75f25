/*
 * Checks the Java tab. The JDK running the test shows among the scanned runtimes. Installing a JDK
 * through the popup fetches it from the StubServer's Adoptium path into java-runtimes, lists it
 * once as managed, and makes it the best runtime for 1.21.4. listed splits the tab's rows by where
 * they sit relative to the "Scanned Java Runtimes" label and keys them by resolved bin/java, so
 * one JDK reached through two paths counts once.
 */
package beldavex.rebase.settings.controllers;

import beldavex.rebase.Rebase;
import beldavex.rebase.beldavex.StubFixture;
import beldavex.rebase.ui.screens.HomeScreen;
import beldavex.rescreen.ui.core.Widget;
import beldavex.rescreen.ui.widgets.MountableButtonWidget;
import beldavex.rescreen.ui.widgets.PopupWidget;
import beldavex.rescreen.ui.widgets.SquareButtonWidget;
import org.junit.jupiter.api.Test;
import stubs.server.StubServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static beldavex.rebase.UiDriver.*;
import static org.junit.jupiter.api.Assertions.*;

class JavaManagerControllerTest {
    /** The runtimes the Java tab lists in the group of managed (or of scanned) ones, by their real bin/java; fails on one listed twice. */
    static Map<Path, String> listed(boolean managed) {
        List<Widget> all = widgets();
        // Rows before this label are managed runtimes; rows after it are scanned ones.
        int scanned = all.indexOf(labelled("Scanned Java Runtimes"));
        Map<Path, String> listed = new HashMap<>(), seen = new HashMap<>();
        for (Widget w : all) {
            // Skips widgets that are not rows, and the install button, which is a row with no
            // runtime folder.
            if (!(w instanceof MountableButtonWidget) || text(w).equals("Install New Java")) continue;
            try {
                // toRealPath resolves links, so one JDK found through two folders maps to one key.
                // A missing path throws, and the error is rethrown unchecked.
                Path java = Path.of((String) field(w, "description"), "bin/java").toRealPath();
                // seen spans both groups, so a runtime listed as both managed and scanned also
                // fails.
                assertNull(seen.put(java, text(w)), text(w) + " is listed twice");
                // Example: for a row after the label with managed false, true != false is true, so
                // the row is kept as scanned.
                if (all.indexOf(w) > scanned != managed) listed.put(java, text(w));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return listed;
    }

    @Test
    void javaTabListsEachRuntimeOnceAndAnInstalledOneAsManaged() throws Exception {
        StubServer stub = StubServer.start(0);
        String home = System.getProperty("user.home");
        try {
            Path dir = StubFixture.newApp(stub);
            // The install popup then downloads from the StubServer instead of the public Adoptium
            // API.
            Rebase.get().getConfigManager().setString("adoptiumUrl", stub.url() + "/adoptium");
            System.setProperty("user.home", dir.toString()); // the scan of the home folder then also meets the installed JDK
            Rebase.get().getJavaManager().refreshRuntimes().join(); // as at the start
            show(new HomeScreen());
            click(first("Settings"));
            tab("Java");
            assertTrue(listed(false).containsKey(Path.of(System.getProperty("java.home"), "bin/java").toRealPath()), "the running JDK is detected");

            click("Install New Java");
            find(PopupWidget.class, p -> p.getTitle().equals("Install Java Runtime"));
            click(find(SquareButtonWidget.class, b -> true)); // Java 21 is preselected
            Path installed = dir.resolve("java-runtimes/jdk-21.0.5+11");
            until(() -> listed(true).containsValue("jdk-21.0.5+11 - 21.0.5")); // only if the tab is refreshed after the rescan
            // The installed folder is chosen as the best runtime for 1.21.4.
            assertEquals(installed.toString(), Rebase.get().getJavaManager().getBestRuntimeForVersion("1.21.4").orElseThrow().getPath());
            assertTrue(Files.isExecutable(installed.resolve("lib/jspawnhelper")), "unpacking keeps the tools executable");
        } finally {
            // Restores user.home and stops the server even when an assertion fails.
            System.setProperty("user.home", home);
            stub.stop();
        }
    }
}
