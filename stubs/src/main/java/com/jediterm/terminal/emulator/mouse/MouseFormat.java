// Stand-in for JetBrains' JediTerm (not on Maven Central): how mouse reports are encoded (CSI ? 1006 h selects SGR).
package com.jediterm.terminal.emulator.mouse;

public enum MouseFormat {
    MOUSE_FORMAT_XTERM, MOUSE_FORMAT_SGR
}
