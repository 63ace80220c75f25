package beldavex.rebase.backend.feature;

import java.util.function.Consumer;

/** A backend's shell or console for the terminal widget. */
public interface TerminalFeature {
    /** A JediTerm TtyConnector (typed Object to keep the backends free of JediTerm), or null if none could be made. */
    Object createTtyConnector(int columns, int rows, Consumer<String> statusCallback);
}
