// Stand-in for JetBrains' JediTerm (not on Maven Central): what the emulator tells the view.
package com.jediterm.terminal;

import com.jediterm.core.util.TermSize;
import com.jediterm.terminal.emulator.mouse.MouseFormat;
import com.jediterm.terminal.emulator.mouse.MouseMode;
import com.jediterm.terminal.model.TerminalSelection;

public interface TerminalDisplay {
    // x is the 0-based column, y the 1-based row.
    void setCursor(int x, int y);

    void setCursorShape(CursorShape shape);

    void beep();

    void onResize(TermSize newTermSize, RequestOrigin origin);

    // Rows top..top+size-1 (1-based) moved by dy lines; dy < 0 when they scroll up.
    void scrollArea(int scrollRegionTop, int scrollRegionSize, int dy);

    void setCursorVisible(boolean visible);

    void useAlternateScreenBuffer(boolean use);

    String getWindowTitle();

    void setWindowTitle(String title);

    TerminalSelection getSelection();

    void terminalMouseModeSet(MouseMode mode);

    boolean ambiguousCharsAreDoubleWidth();

    void setMouseFormat(MouseFormat format);
}
