// Stand-in for JetBrains' JediTerm (not on Maven Central): the terminal settings the widget reads.
package com.jediterm.terminal.ui.settings;

import com.jediterm.terminal.TextStyle;
import com.jediterm.terminal.emulator.ColorPalette;

/**
 * JediTerm's real interface declares many more settings than these five.
 */
public interface SettingsProvider {
    TextStyle getDefaultStyle();

    boolean copyOnSelect();

    boolean scrollToBottomOnTyping();

    boolean altSendsEscape();

    ColorPalette getTerminalColorPalette();
}
