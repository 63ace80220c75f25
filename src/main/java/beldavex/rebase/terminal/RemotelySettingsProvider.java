package beldavex.rebase.terminal;

import com.jediterm.terminal.TextStyle;
import com.jediterm.terminal.emulator.ColorPalette;
import com.jediterm.terminal.ui.settings.SettingsProvider;

/** Rebase's terminal settings: theme colours where a program sets none, xterm colours where it does. */
public class RemotelySettingsProvider implements SettingsProvider {
    private static final ColorPalette PALETTE = new ColorPalette();

    @Override
    public TextStyle getDefaultStyle() { return TextStyle.EMPTY; }

    @Override
    public boolean copyOnSelect() { return false; }

    @Override
    public boolean scrollToBottomOnTyping() { return true; }

    @Override
    public boolean altSendsEscape() { return true; }

    @Override
    public ColorPalette getTerminalColorPalette() { return PALETTE; }
}
