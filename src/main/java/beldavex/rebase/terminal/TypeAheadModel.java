package beldavex.rebase.terminal;

import com.jediterm.core.typeahead.TypeAheadTerminalModel;
import com.jediterm.terminal.model.JediTerminal;
import com.jediterm.terminal.model.TerminalTextBuffer;
import com.jediterm.terminal.ui.settings.SettingsProvider;

/** The terminal as type-ahead prediction sees it. Rebase predicts nothing, so there is nothing to keep. */
public class TypeAheadModel implements TypeAheadTerminalModel {
    public TypeAheadModel(JediTerminal terminal, TerminalTextBuffer textBuffer, SettingsProvider settings) {
    }
}
