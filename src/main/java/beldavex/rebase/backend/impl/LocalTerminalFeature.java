package beldavex.rebase.backend.impl;

import beldavex.rebase.backend.feature.TerminalFeature;
import beldavex.rebase.instance.Instance;

import java.util.function.Consumer;

/** This computer's shell for the terminal widget, in the instance's folder (or the home folder without one). */
public class LocalTerminalFeature implements TerminalFeature {
    private final Instance instance;

    public LocalTerminalFeature(Instance instance) {
        this.instance = instance;
    }

    /** Filled by the terminal: until then there is no local shell to connect to. */
    @Override
    public Object createTtyConnector(int columns, int rows, Consumer<String> statusCallback) {
        return null;
    }
}
