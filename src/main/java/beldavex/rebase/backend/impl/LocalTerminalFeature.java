package beldavex.rebase.backend.impl;

import beldavex.rebase.backend.feature.TerminalFeature;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.terminal.TerminalProcessManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.Consumer;

/** This computer's shell for the terminal widget, in the instance's folder (or the home folder without one). */
public class LocalTerminalFeature implements TerminalFeature {
    private final Instance instance;

    public LocalTerminalFeature(Instance instance) {
        this.instance = instance;
    }

    /** A shell on a pty: cmd.exe on Windows, else $SHELL (or /bin/bash). */
    @Override
    public Object createTtyConnector(int columns, int rows, Consumer<String> statusCallback) {
        String shell = System.getProperty("os.name").toLowerCase().contains("win") ? "cmd.exe" : System.getenv().getOrDefault("SHELL", "/bin/bash");
        try {
            return TerminalProcessManager.launch("Local", instance != null ? instance.getPath() : System.getProperty("user.home"), columns, rows, shell);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
