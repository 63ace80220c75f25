// Stand-in for JetBrains' JediTerm (not on Maven Central): type-ahead prediction, switched off, so it predicts nothing and has nothing to clear.
package com.jediterm.core.typeahead;

import java.util.concurrent.TimeUnit;

public class TerminalTypeAheadManager {
    public static final long MAX_TERMINAL_DELAY = TimeUnit.MILLISECONDS.toNanos(1500);

    public TerminalTypeAheadManager(TypeAheadTerminalModel model) {
    }

    public void debounce() {
    }

    public void onTerminalStateChanged() {
    }

    public void setClearPredictionsDebouncer(Debouncer debouncer) {
    }
}
