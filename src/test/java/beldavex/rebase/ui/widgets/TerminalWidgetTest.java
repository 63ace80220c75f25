/*
 * Runs the terminal widget headless against real processes: a shell on a pty, a server jar
 * compiled at run time, and when configured a shell over SSH, driven by synthetic key, mouse and
 * scroll events. Each test builds a fresh Rebase in a temporary folder, opens Home at a fixed size
 * and reaches the terminal through a button. What is on screen is read back by rendering the
 * widget into a proxy draw context and collecting its text runs (drawn, lines, colours), and
 * waitFor polls that view while drawing frames, so each check waits on visible output rather than
 * on the process.
 */
package beldavex.rebase.ui.widgets;

import beldavex.rebase.Rebase;
import beldavex.rebase.UiDriver;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.instance.InstanceState;
import beldavex.rebase.ui.screens.HomeScreen;
import beldavex.rebase.ui.screens.TerminalScreen;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.text.StyledText;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.core.Widget;
import beldavex.rescreen.ui.widgets.SquareButtonWidget;
import beldavex.rescreen.ui.widgets.TextInputWidget;
import beldavex.rescreen.util.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import javax.tools.ToolProvider;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static org.lwjgl.glfw.GLFW.*;

/** The terminal's features from the home screen, headless, each with a real process on a pty. */
class TerminalWidgetTest {
    /**
     * Short names for the GLFW keys and modifiers the tests send.
     */
    static final int CTRL = GLFW_MOD_CONTROL, SHIFT = GLFW_MOD_SHIFT, ENTER = GLFW_KEY_ENTER, UP = GLFW_KEY_UP, KEY_C = GLFW_KEY_C, KEY_V = GLFW_KEY_V;
    /**
     * The one screen manager all tests share; leave resets its screen after each test.
     */
    static final ScreenManager SM = ScreenManager.getInstance();
    /**
     * A fresh temporary app folder per test, on which Rebase is created.
     */
    Path app;
    /**
     * The widget under test, set by openShell or by the console tests once their screen is open.
     */
    TerminalWidget terminal;

    @BeforeEach
    void app() throws Exception {
        // Asks AWT for headless mode, so the tests run without a display.
        System.setProperty("java.awt.headless", "true");
        app = Files.createTempDirectory("rebase-test");
    }

    @AfterEach
    void leave() {
        SM.setScreen(null); // leaving the terminal ends its process
        // Drops any modifier a failed test may have left held, such as Shift set by type.
        Screen.setInputState(0, 0, 0);
    }

    /** Home → "Terminal" in a 960x420 window; waits for the shell's first prompt. */
    void openShell() {
        // Builds Rebase on the test's own folder, so instances and saved logs land there.
        new Rebase(app);
        home();
        UiDriver.click("Terminal");
        terminal = UiDriver.find(TerminalWidget.class, w -> true);
        // The prompt counts as shown once any drawn row holds a non-blank character.
        waitFor("a prompt", () -> !String.join("", lines()).isBlank());
    }

    void home() {
        UiDriver.show(new HomeScreen());
        // A fixed 960x420 size keeps the column and row counts the same on every machine; one
        // frame applies it before any click.
        SM.resize(960, 420);
        UiDriver.frame();
    }

    // ---- the features ----

    @Test
    void shellRunsCommandsAndShowsTheirColours() {
        openShell();
        // The shell computes 6*7 itself, so RED42 proves the command ran rather than an echo of
        // the typed line; \e[31m starts the red and \e[0m resets it before plain.
        enter("printf '\\e[31m%s\\e[0m plain\\n' RED$((6*7))");
        waitFor("the output", () -> lines().contains("RED42 plain"));
        // Exactly one run reads RED42, and it is drawn in 0xFFCD0000.
        assertEquals(List.of(0xFFCD0000), colours("RED42"), "drawn in xterm's red");
        assertFalse(colours(" plain").contains(0xFFCD0000));
    }

    @Test
    void ctrlCInterruptsTheRunningCommand() {
        openShell();
        // "started" comes from the job once it holds the terminal, so Ctrl+C reaches it. The job is bash: dash (sh)
        // under -c catches a Ctrl+C that comes just before it starts sleep, and loses it
        enter("bash -c 'echo started; sleep 30'");
        waitFor("sleep to run", () -> lines().contains("started"));
        // Ctrl+C goes through the widget to the pty, which sends the interrupt to the job in the
        // foreground.
        UiDriver.key(KEY_C, CTRL);
        // after2 can only come from the shell once sleep is gone, and waitFor's 15 s limit is
        // shorter than the 30 s sleep, so seeing it proves the interrupt worked.
        enter("echo after$((1+1))");
        waitFor("the next command, long before sleep ends", () -> lines().contains("after2"));
        // The interrupt shows as ^C at the start of a line.
        assertTrue(lines().stream().anyMatch(l -> l.startsWith("^C")), lines().toString());
    }

    @Test
    void upArrowBringsBackTheLastCommand() {
        openShell();
        // hist5 appears only as output, never in the typed line, so each counted line below is one
        // run.
        enter("echo hist$((2+3))");
        waitFor("the output", () -> lines().contains("hist5"));
        UiDriver.key(UP, 0);
        UiDriver.key(ENTER, 0);
        // Two hist5 lines mean Up recalled the command and Enter ran it again.
        waitFor("the command run again", () -> lines().stream().filter("hist5"::equals).count() == 2);
    }

    @Test
    void resizingTheWindowResizesThePty() {
        openShell();
        SM.resize(700, 300);
        UiDriver.frame();
        // Expected grid as derived from the widget: width minus 4 over charWidth, height minus 2
        // over 11-pixel rows; for a widget 696 wide with charWidth 7 that is 692 / 7 = 98 columns.
        int columns = (terminal.getWidth() - 4) / (int) UiDriver.field(terminal, "charWidth"), rows = (terminal.getHeight() - 2) / 11;
        enter("stty size");
        // stty size prints rows, then columns, so this matches only if the pty took the new window
        // size.
        waitFor("stty's answer", () -> lines().contains(rows + " " + columns));
    }

    @Test
    void serverConsoleStartsTheServerTakesCommandsAndStops() throws Exception {
        Path folder = Files.createDirectories(app.resolve("instances/survival"));
        Files.writeString(folder.resolve(Instance.FILE_NAME), """
                {"name": "Survival", "server": true, "versionId": "1.20.4", "settings": {"memory": "64M"}}""");
        // The instance folder gets a server instance.json and a server.jar built by serverJar
        // below.
        serverJar(folder.resolve("server.jar"));
        new Rebase(app);
        // Kept to check its state after Stop.
        Instance survival = Rebase.get().getInstanceManager().getLocalInstances().getFirst();
        home();
        UiDriver.click("Console");
        assertTrue(UiDriver.screen() instanceof TerminalScreen);
        terminal = UiDriver.find(TerminalWidget.class, w -> true);

        UiDriver.click("Stop"); // nothing runs yet: Stop starts nothing
        // hasStarted is private and read by reflection; it is still false because Stop launched
        // nothing.
        assertFalse(((AtomicBoolean) UiDriver.field(terminal, "hasStarted")).get());
        UiDriver.click("Start");
        // The jar prints a Done ( line once started, which marks the server as up.
        waitFor("the start banner", () -> lines().stream().anyMatch(l -> l.startsWith("Done (")));
        enter("say hello");
        waitFor("the server's answer", () -> lines().contains("[Server] hello"));
        UiDriver.click("Stop");
        // Both the stop line and the terminal no longer being ready are awaited before the
        // instance state is read.
        waitFor("the server to stop", () -> lines().contains("Stopping the server") && !terminal.isTerminalReady());
        assertEquals(InstanceState.STOPPED, survival.getState());

        UiDriver.click("Start"); // and it starts again
        waitFor("a second banner", () -> lines().stream().filter(l -> l.startsWith("Done (")).count() == 2);
        // The header's close icon is found by its class's simple name HeaderIcon.
        UiDriver.click(UiDriver.find(Widget.class, w -> w.getClass().getSimpleName().equals("HeaderIcon"))); // close
        assertTrue(UiDriver.screen() instanceof HomeScreen);
        // Closing the screen must also end the java process run from server.jar, checked through
        // this JVM's child processes by command line.
        waitFor("the server process to end", () -> ProcessHandle.current().children().noneMatch(p -> p.info().commandLine().orElse("").contains("server.jar")));
    }

    @Test
    void sshInstanceConsoleRunsOnThatHost() throws Exception {
        // Without this port the test is skipped, except when CI is true, where it fails instead.
        String port = System.getenv("REBASE_TEST_SSH_PORT"); // the sshd of .ci/run
        if (port == null) {
            assertNotEquals("true", System.getenv("CI"), "CI needs the test sshd (see .ci/run)");
            assumeTrue(false, "no test sshd (REBASE_TEST_SSH_PORT is not set)");
        }
        Path folder = Files.createDirectories(app.resolve("instances/remote")); // the same folder on the host: it is this machine
        // Port, user and key path come from the environment and are filled into the SSH backend's
        // credentials.
        Files.writeString(folder.resolve(Instance.FILE_NAME), """
                {"name": "Remote", "server": true, "versionId": "1.20.4", "backendConfig": {"type": "SSH", "credentials":
                {"host": "127.0.0.1", "port": "%s", "user": "%s", "authMode": "key", "keyPath": "%s"}}}"""
                .formatted(port, System.getenv("REBASE_TEST_SSH_USER"), System.getenv("REBASE_TEST_SSH_KEY")));
        serverJar(folder.resolve("server.jar"));
        new Rebase(app);
        home();
        UiDriver.click("Console");
        terminal = UiDriver.find(TerminalWidget.class, w -> true);

        UiDriver.click("Start");
        waitFor("the start banner", () -> lines().stream().anyMatch(l -> l.startsWith("Done (")));
        // Focuses the terminal before typing into it.
        UiDriver.click(terminal);
        enter("say hi");
        waitFor("the server's answer", () -> lines().contains("[Server] hi"));
        UiDriver.click("Stop");
        waitFor("the server to stop", () -> lines().contains("Stopping the server"));
        UiDriver.click(terminal);
        enter("echo over-$SSH_CONNECTION");
        waitFor("the shell's answer", () -> lines().stream().anyMatch(l -> l.startsWith("over-127.0.0.1 ")));
    }

    @Test
    void selectCopyAndPaste() {
        openShell();
        // The empty quotes split the typed word, so copyme-123 appears only as output and the row
        // found below is the output line.
        enter("echo copy''me-123");
        waitFor("the output", () -> lines().contains("copyme-123"));
        int row = lines().indexOf("copyme-123");
        // Columns 0 to 10 on that row span exactly the ten characters of copyme-123.
        drag(0, row, 10, row); // the 10 characters
        UiDriver.key(KEY_C, CTRL);
        assertEquals("copyme-123", FileUtils.getClipboard());
        UiDriver.click(terminal); // a click clears the selection
        type("echo pasted-");
        UiDriver.key(KEY_V, CTRL);
        UiDriver.key(ENTER, 0);
        waitFor("the pasted text run", () -> lines().contains("pasted-copyme-123"));
    }

    @Test
    void searchFindsCountsAndStepsThroughMatches() {
        openShell();
        // Prints needle, sixty numbered lines, then needle two and needle three, so the first
        // match scrolls out of view; the word is built from pieces so the typed command line is
        // not a match.
        enter("printf 'ne%sle\\n' ed; seq 1 60; printf 'ne%sle %s\\n' ed two ed three");
        waitFor("the output", () -> lines().contains("needle three"));
        UiDriver.click(UiDriver.find(TextInputWidget.class, w -> true));
        type("NEEDLE");
        assertEquals(3, terminal.getMatchCount(), "case does not matter");
        UiDriver.key(ENTER, 0); // Enter in the search box: the first match, scrolled back into view
        assertEquals(0, terminal.getCurrentMatchIndex());
        waitFor("the scroll to it", () -> lines().contains("needle"));
        // Navigation buttons are the square buttons to the right of the terminal's left edge; the
        // rightmost is next and the leftmost previous.
        List<SquareButtonWidget> nav = UiDriver.findAll(SquareButtonWidget.class, b -> b.getX() > terminal.getX());
        UiDriver.click(nav.stream().max((a, b) -> a.getX() - b.getX()).orElseThrow()); // next
        UiDriver.click(nav.stream().max((a, b) -> a.getX() - b.getX()).orElseThrow());
        // Two nexts from match 0 land on index 2.
        assertEquals(2, terminal.getCurrentMatchIndex());
        UiDriver.click(nav.stream().min((a, b) -> a.getX() - b.getX()).orElseThrow()); // previous
        assertEquals(1, terminal.getCurrentMatchIndex());
        // Index 1 is drawn as 2 / 3, so the counter counts from one.
        assertTrue(drawn().stream().anyMatch(t -> t.text().equals("2 / 3")), "the counter");
    }

    @Test
    void theWheelScrollsBackThroughTheHistory() {
        openShell();
        // 300 lines overflow the visible rows, so the older ones go into the history.
        enter("seq 1 300");
        waitFor("the prompt after the output", () -> promptAfter("300"));
        // 150 starts out above the visible rows.
        assertFalse(lines().contains("150"));
        Screen screen = UiDriver.screen();
        // 140 upward wheel steps reach back past 150 and hide 300; the same count downward returns
        // to the bottom.
        for (int i = 0; i < 140; i++) screen.mouseScrolled(terminal.getX() + 50, terminal.getY() + 50, 1);
        waitFor("the view to show older lines", () -> lines().contains("150") && !lines().contains("300"));
        for (int i = 0; i < 140; i++) screen.mouseScrolled(terminal.getX() + 50, terminal.getY() + 50, -1);
        waitFor("the view back at the bottom", () -> lines().contains("300"));
    }

    @Test
    void clearEmptiesScreenAndHistory() {
        openShell();
        enter("seq 1 100");
        // Waits for the prompt and for some lines to have gone into history, so Clear has both to
        // empty.
        waitFor("the prompt after the output", () -> promptAfter("100") && terminal.getHistoryLinesCount() > 0);
        UiDriver.click("Clear");
        // Checked with no frame or wait, so Clear must take effect within the click.
        assertEquals(0, terminal.getHistoryLinesCount());
        assertTrue(String.join("", lines()).isBlank(), lines().toString());
        UiDriver.click(terminal);
        enter("echo again");
        waitFor("new output at the top", () -> lines().contains("again"));
    }

    @Test
    void saveWritesTheScreenToAFile() throws Exception {
        openShell();
        enter("echo saved$((3*3))");
        waitFor("the output", () -> lines().contains("saved9"));
        UiDriver.click("Save");
        // Save writes a file named starting with terminal- into the app folder's logs directory.
        try (Stream<Path> files = Files.list(app.resolve("logs"))) {
            Path file = files.filter(f -> f.getFileName().toString().startsWith("terminal-")).findFirst().orElseThrow();
            // Lines are compared after strip, so padding around the saved text does not matter.
            assertTrue(Files.readAllLines(file).stream().anyMatch(l -> l.strip().equals("saved9")));
        }
    }

    // ---- the rules they rest on ----

    @Test
    void keysThatAlsoTypeACharacterSendItOnce() {
        openShell(); // the window sends key and character for each key: quotes must not become arrow keys, etc.
        // Quotes, backquotes, brackets, braces and punctuation: a character also sent as an extra
        // key code would change the shell's output from the expected line.
        enter("echo 'a-b' \"c;d\" `echo e=f` [g] {h} x/y,z.");
        waitFor("the output", () -> lines().contains("a-b c;d e=f [g] {h} x/y,z."));
    }

    // ---- helpers ----

    /** Types like the window does: a key press, then the character, for each key. */
    void type(String text) {
        // plain and shifted line up by position: a character's index in either string picks its
        // key from keys, so 1 and ! both map to GLFW_KEY_1; space is only in plain.
        String plain = "`1234567890-=[]\\;',./ ", shifted = "~!@#$%^&*()_+{}|:\"<>?";
        int[] keys = {GLFW_KEY_GRAVE_ACCENT, GLFW_KEY_1, GLFW_KEY_2, GLFW_KEY_3, GLFW_KEY_4, GLFW_KEY_5, GLFW_KEY_6, GLFW_KEY_7, GLFW_KEY_8, GLFW_KEY_9,
                GLFW_KEY_0, GLFW_KEY_MINUS, GLFW_KEY_EQUAL, GLFW_KEY_LEFT_BRACKET, GLFW_KEY_RIGHT_BRACKET, GLFW_KEY_BACKSLASH, GLFW_KEY_SEMICOLON,
                GLFW_KEY_APOSTROPHE, GLFW_KEY_COMMA, GLFW_KEY_PERIOD, GLFW_KEY_SLASH, GLFW_KEY_SPACE};
        Screen screen = UiDriver.screen();
        for (char c : text.toCharArray()) {
            // A letter's upper-case code equals its GLFW key code; a character found in neither
            // string gets key 0 and is only typed, never pressed.
            int key = Character.isLetter(c) ? Character.toUpperCase(c) : plain.indexOf(c) >= 0 ? keys[plain.indexOf(c)]
                    : shifted.indexOf(c) >= 0 ? keys[shifted.indexOf(c)] : 0;
            // Shift is held for capitals and shifted symbols, set both in the input state and in
            // each event's mods.
            int mods = Character.isUpperCase(c) || shifted.indexOf(c) >= 0 ? SHIFT : 0;
            Screen.setInputState(0, 0, mods);
            if (key != 0) screen.keyPressed(key, 0, mods);
            screen.charTyped(c, mods);
        }
        // Clears the modifiers after the last character and draws one frame.
        Screen.setInputState(0, 0, 0);
        UiDriver.frame();
    }

    void enter(String command) {
        type(command);
        UiDriver.key(ENTER, 0);
    }

    /** Presses at one cell (column, row on screen) and drags to another. */
    void drag(int col1, int row1, int col2, int row2) {
        // Cell geometry matches lines(): a 2-pixel inset, charWidth columns and 11-pixel rows,
        // with +1 and +5 aiming inside the cell; for cell (10, 3) with charWidth 7 the point is
        // x+71, y+38.
        int cw = (int) UiDriver.field(terminal, "charWidth"), x = terminal.getX() + 2, y = terminal.getY() + 2;
        Screen screen = UiDriver.screen();
        screen.mouseClicked(x + col1 * cw + 1, y + row1 * 11 + 5, 0);
        // Press, drag and release, then a frame, so the selection is complete before Ctrl+C.
        screen.mouseDragged(x + col2 * cw + 1, y + row2 * 11 + 5, 0, 0, 0);
        screen.mouseReleased(x + col2 * cw + 1, y + row2 * 11 + 5, 0);
        UiDriver.frame();
    }

    void waitFor(String what, BooleanSupplier done) {
        // Gives up after 15 s with the visible rows in the message, polling every 10 ms and
        // drawing a frame each time so new output reaches the screen.
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "Timed out waiting for " + what + "; on screen: " + lines());
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure.
                throw new AssertionError(e);
            }
            UiDriver.frame();
        }
    }

    /** A text drawn by the terminal: a run of cells (styled) or a label such as the search counter. */
    record Text(String text, int colour, int x, int y, boolean styled) {}

    /** The texts the terminal draws in a frame. */
    List<Text> drawn() {
        List<Text> out = new ArrayList<>();
        // Any call whose first argument is StyledText is kept as a styled run placed by arguments
        // 1 and 2; drawText calls are kept as labels coloured by argument 3; every call returns
        // null.
        IDrawContext ctx = (IDrawContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IDrawContext.class}, (p, m, a) -> {
            if (a != null && a[0] instanceof StyledText t) out.add(new Text(t.text, t.color, (int) a[1], (int) a[2], true));
            if (m.getName().equals("drawText")) out.add(new Text((String) a[0], (int) a[3], (int) a[1], (int) a[2], false));
            return null;
        });
        // Renders the widget alone into the proxy, one frame's worth of draw calls.
        terminal.render(ctx, 0, 0, 0);
        return out;
    }

    /** Whether something (the prompt) is drawn on a line after the output's last line: the shell is idle again. */
    boolean promptAfter(String lastLine) {
        // (?s) lets . cross newlines: the joined rows must hold the last output line on its own,
        // followed by a row with something visible; for seq 1 300, a row 300 and then the prompt
        // row match.
        return String.join("\n", lines()).matches("(?s).*\n" + lastLine + "\n.*\\S.*");
    }

    /** The visible rows as drawn (runs joined by row), without trailing blanks. */
    List<String> lines() {
        Map<Integer, TreeMap<Integer, String>> rows = new TreeMap<>();
        // Only styled runs are used, grouped by y and ordered by x within a row; NUL cells become
        // spaces.
        for (Text t : drawn()) if (t.styled) rows.computeIfAbsent(t.y, k -> new TreeMap<>()).put(t.x, t.text.replace('\0', ' '));
        List<String> out = new ArrayList<>();
        rows.forEach((y, runs) -> {
            while (out.size() < (y - terminal.getY() - 2) / 11) out.add("");
            out.add(String.join("", runs.values()).stripTrailing());
        });
        return out;
    }

    /** The colours the runs with this text are drawn in. */
    List<Integer> colours(String text) {
        return drawn().stream().filter(t -> t.styled && t.text.equals(text)).map(t -> t.colour).toList();
    }

    /** A stand-in server jar: a start banner, an answer to "say", and "stop" ends it. */
    static void serverJar(Path jar) throws Exception {
        // Compiles the source with the running JDK's compiler into a temp folder, targeting
        // release 8, then packs the class into a jar whose manifest names Server as main class, so
        // it runs with java -jar.
        Path src = Files.createTempDirectory("server-src");
        Files.writeString(src.resolve("Server.java"), """
                public class Server {
                    public static void main(String[] args) throws Exception {
                        System.out.println("Starting minecraft server version 1.20.4");
                        System.out.println("Done (0.1s)! For help, type \\"help\\"");
                        java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));
                        for (String line; (line = in.readLine()) != null; ) {
                            if (line.startsWith("say ")) System.out.println("[Server] " + line.substring(4));
                            else if (line.equals("stop")) { System.out.println("Stopping the server"); return; }
                            else if (!line.isEmpty()) System.out.println("Unknown command: " + line);
                        }
                    }
                }""");
        // getSystemJavaCompiler returns null on a runtime without a compiler, so these tests need
        // a JDK.
        ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-nowarn", "-d", src.toString(), src.resolve("Server.java").toString());
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "Server");
        // The manifest is written with the jar's header; Server.class is the only entry added.
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest)) {
            out.putNextEntry(new JarEntry("Server.class"));
            out.write(Files.readAllBytes(src.resolve("Server.class")));
        }
    }
}
