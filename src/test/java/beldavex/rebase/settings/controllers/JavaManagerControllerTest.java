package beldavex.rebase.settings.controllers;

import beldavex.rebase.Rebase;
import beldavex.rebase.java.JavaManager;
import beldavex.rebase.java.JavaRuntime;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.settings.SettingsScreen;
import beldavex.rescreen.ui.widgets.MountableButtonWidget;
import beldavex.rescreen.ui.widgets.PopupWidget;
import beldavex.rescreen.ui.widgets.SquareButtonWidget;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.server.StubServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;

class JavaManagerControllerTest {
    static StubServer stub;

    @BeforeAll
    static void start() throws Exception { stub = StubServer.start(0); }

    @AfterAll
    static void stop() { stub.stop(); }

    @Test
    void javaTabListsEachDetectedRuntimeOnceAndAnInstalledOneAsManaged() throws Exception {
        Path dir = Ui.app(stub);
        String home = System.getProperty("user.home");
        System.setProperty("user.home", dir.toString()); // the scan of the home folder then also meets the installed JDK
        try {
            JavaManager java = Rebase.get().getJavaManager();
            java.refreshRuntimes().join();
            List<List<JavaRuntime>> shown = new CopyOnWriteArrayList<>();
            JavaManagerController controller = new JavaManagerController();
            ScreenManager.getInstance().setScreen(new SettingsScreen(null).addTab("Java", () -> {
                shown.add(List.copyOf(java.getRuntimes()));
                return controller.getSettings();
            }));
            assertTrue(shown.getLast().stream().anyMatch(r -> !r.isManaged() && r.getMajorVersion() >= 21), "the running JDK is detected");
            Set<Path> executables = new HashSet<>();
            for (JavaRuntime r : shown.getLast()) assertTrue(executables.add(Path.of(r.getPath(), "bin/java").toRealPath()), r.getName() + " is listed twice");

            Ui.click(Ui.find(MountableButtonWidget.class, b -> Ui.text(b).equals("Install New Java")), 0.5);
            PopupWidget popup = Ui.find(PopupWidget.class, p -> p.getTitle().equals("Install Java Runtime"));
            Ui.click(Ui.find(popup, SquareButtonWidget.class, b -> true), 0.5); // Java 21 is preselected
            Ui.until(() -> shown.size() == 2);

            JavaRuntime installed = shown.getLast().stream().filter(JavaRuntime::isManaged).findFirst().orElseThrow();
            assertEquals("jdk-21.0.5+11 - 21.0.5", installed.getName());
            assertEquals(21, installed.getMajorVersion());
            assertEquals(dir.resolve("java-runtimes/jdk-21.0.5+11").toString(), installed.getPath());
            assertTrue(Files.isExecutable(Path.of(installed.getPath(), "lib/jspawnhelper")), "unpacking keeps the tools executable");
        } finally {
            System.setProperty("user.home", home);
        }
    }
}
