/*
 * Shows a TerminalWidget under a header of actions on it: Start and Stop for an instance, then
 * Clear, Save, Close and a search field that highlights and steps through matches. The widget
 * comes from TerminalWidget.getOrCreate, with the instance and its backend's execution, or nulls
 * for a shell. It is kept across repeated init calls, and removed() shuts it down, so leaving the
 * screen by any route ends the process.
 */
package beldavex.rebase.ui.screens;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import beldavex.rebase.Rebase;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.instance.InstanceState;
import beldavex.rebase.terminal.TerminalProcessManager;
import beldavex.rebase.ui.widgets.TerminalWidget;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.widgets.AnimatedButton;
import beldavex.rescreen.ui.widgets.IconButton;
import beldavex.rescreen.util.Notification;

/** A terminal: a local shell in the home folder, or an instance's server console. Leaving it ends the process. */
public class TerminalScreen extends ReScreen {
    private final Screen parent;
    private final Instance instance;
    private TerminalWidget terminal;

    /** instance null: a local shell. */
    public TerminalScreen(Screen parent, Instance instance) {
        this.parent = parent;
        this.instance = instance;
    }

    @Override
    public void init() {
        super.init();
        header().addLeft(new IconButton.Builder().label(instance == null ? "Terminal" : instance.getName() + " - Console")
                .transparent(true).active(false).build());
        if (instance != null) {
            header().addLeft(button("Start", this::startServer));
            header().addLeft(button("Stop", () -> {
                if (instance.getState() == InstanceState.RUNNING) terminal.executeCommand("stop"); // a stopped server is not started by it
            }));
        }
        header().addLeft(button("Clear", () -> terminal.clearLog()));
        header().addLeft(button("Save", this::saveOutput));
        header().addRight("close.png", this::close, "Close");
        SearchMode search = new SearchMode(false);
        search.setPlaceholder("Search output...");
        search.setOnTextChange(q -> terminal.search(q));
        search.setOnSearchEnter(q -> terminal.nextMatch());
        header().setSearchMode(search, true);
        header().build();

        // init can run more than once; the widget and its lost-connection handler are set up only
        // the first time and are simply re-added after that.
        if (terminal == null) {
            terminal = instance == null ? TerminalWidget.getOrCreate(null, null, 5, 41, width - 10, height - 46)
                    : TerminalWidget.getOrCreate(instance, instance.getBackend().getExecution(), 5, 41, width - 10, height - 46);
            terminal.setShowSearchNavigation(true);
            // when the process ends: a shell's screen closes, a console can be started again
            terminal.setOnConnectionLost(reason -> ScreenManager.getInstance().execute(() -> {
                // Does nothing once this screen is no longer the one shown.
                if (ScreenManager.getInstance().getCurrentScreen() != this) return;
                if (instance == null) close();
                terminal.stopProcess();
                // Marking the console STOPPED lets Start be used again.
                terminal.setServerState(InstanceState.STOPPED);
            }));
        }
        addDrawableChild(terminal);
        terminal.setFocused(true);
    }

    /** A header button; once the click is handled, the typed keys go to the terminal again. */
    private AnimatedButton button(String label, Runnable action) {
        return new AnimatedButton.Builder().label(label).onClick(() -> {
            action.run();
            // Deferred with execute so the focus is set after the click's own handling has
            // finished.
            ScreenManager.getInstance().execute(() -> terminal.setFocused(true));
        }).build();
    }

    /** A local server is started directly; one on an SSH host is started by its shell there, in its folder. */
    private void startServer() {
        terminal.setForceDirectLaunch(true);
        if ("LOCAL".equalsIgnoreCase(instance.getBackend().getFileSystem().getMetadata("type"))) terminal.startServerProcess();
        else terminal.executeCommand("cd '" + instance.getPath() + "' && " + String.join(" ", TerminalProcessManager.serverCommand(instance, "java")));
        // The state is set to RUNNING at once, without waiting for the process to come up.
        terminal.setServerState(InstanceState.RUNNING);
    }

    /** Saves the screen's text under the application's logs folder. */
    private void saveOutput() {
        // The logs folder sits beside the instances folder. The file name carries the local time
        // to the second, so saves made in different seconds get different files.
        Path file = Rebase.get().getInstancesDir().toAbsolutePath().getParent().resolve("logs")
                .resolve("terminal-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")) + ".txt");
        try {
            Files.createDirectories(file.getParent());
            terminal.saveTerminalOutput(file);
            new Notification("Saved", file.toString(), Notification.Type.SUCCESS);
        } catch (IOException e) {
            new Notification("Error", "Could not save the output: " + e.getMessage(), Notification.Type.ERROR);
        }
    }

    @Override
    public void updatePositions() {
        super.updatePositions();
        if (terminal != null) terminal.setSize(width - 10, height - 46);
    }

    @Override
    public void close() {
        ScreenManager.getInstance().setScreen(parent);
    }

    @Override
    public void removed() {
        super.removed();
        // A shell's widget is shut down directly; an instance's console is shut down through
        // TerminalWidget by the instance's id.
        if (instance == null) terminal.shutdown();
        else TerminalWidget.shutdown(instance.getInstanceId());
    }
}
