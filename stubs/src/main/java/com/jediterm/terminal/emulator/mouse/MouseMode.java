// Stand-in for JetBrains' JediTerm (not on Maven Central): which mouse events a program asked for (CSI ? 1000/1002/1003 h).
package com.jediterm.terminal.emulator.mouse;

public enum MouseMode {
    MOUSE_REPORTING_NONE, MOUSE_REPORTING_NORMAL, MOUSE_REPORTING_BUTTON_MOTION, MOUSE_REPORTING_ALL_MOTION
}
