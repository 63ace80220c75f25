// Stand-in for JetBrains' JediTerm (not on Maven Central): cursor shapes, in DECSCUSR order (1..6).
package com.jediterm.terminal;

public enum CursorShape {
    BLINK_BLOCK, STEADY_BLOCK, BLINK_UNDERLINE, STEADY_UNDERLINE, BLINK_VERTICAL_BAR, STEADY_VERTICAL_BAR
}
