// Stand-in for JetBrains' JediTerm (not on Maven Central): told after the buffer changed.
package com.jediterm.terminal.model;

public interface TerminalModelListener {
    void modelChanged();
}
