// Stand-in for JetBrains' JediTerm (not on Maven Central): the terminal modes a program can switch.
package com.jediterm.terminal;

public enum TerminalMode {
    /**
     * Only four modes here; JediTerm's enum has many more.
     */
    CursorKey, AutoWrap, CursorVisible, BracketedPasteMode
}
