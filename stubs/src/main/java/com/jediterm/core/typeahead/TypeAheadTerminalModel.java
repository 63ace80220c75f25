// Stand-in for JetBrains' JediTerm (not on Maven Central): the terminal as seen by type-ahead prediction (none is made here).
package com.jediterm.core.typeahead;

public interface TypeAheadTerminalModel {
}
