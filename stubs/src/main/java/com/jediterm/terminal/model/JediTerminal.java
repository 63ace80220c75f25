// Stand-in for JetBrains' JediTerm (not on Maven Central): the emulator. It parses a process's output (text, C0
// controls, ESC, CSI, OSC; unknown sequences are swallowed) into the TerminalTextBuffer, keeps the cursor, modes
// and colours, tells the TerminalDisplay, and encodes special keys and mouse reports for the process.
package com.jediterm.terminal.model;

import com.jediterm.core.input.MouseEvent;
import com.jediterm.core.util.TermSize;
import com.jediterm.terminal.CursorShape;
import com.jediterm.terminal.RequestOrigin;
import com.jediterm.terminal.TerminalColor;
import com.jediterm.terminal.TerminalDisplay;
import com.jediterm.terminal.TerminalMode;
import com.jediterm.terminal.TerminalOutputStream;
import com.jediterm.terminal.TextStyle;
import com.jediterm.terminal.emulator.mouse.MouseFormat;
import com.jediterm.terminal.emulator.mouse.MouseMode;

import java.nio.charset.StandardCharsets;
import java.util.EnumSet;

import static java.awt.event.KeyEvent.*;

public class JediTerminal {
    // DEC special graphics (ESC ( 0) for '`'..'~': line drawing used by curses programs.
    private static final String GRAPHICS = "◆▒␉␌␍␊°±␤␋┘┐┌└┼⎺⎻─⎼⎽├┤┴┬│≤≥π≠£·";
    // Modifier bits in the old AWT masks (Shift 1, Ctrl 2, Alt 8) or the *_DOWN_MASK ones (64, 128, 512).
    private static final int SHIFT = 1 | 64, CTRL = 2 | 128, ALT = 8 | 512;
    private static final int GROUND = 0, ESC = 1, CSI = 2, OSC = 3, STRING = 4, SKIP = 5, CHARSET = 6;
    private final TerminalDisplay display;
    private final TerminalTextBuffer buffer;
    private final StyleState styleState;
    private TerminalOutputStream output;
    private final EnumSet<TerminalMode> modes = EnumSet.of(TerminalMode.AutoWrap, TerminalMode.CursorVisible);
    private MouseMode mouseMode = MouseMode.MOUSE_REPORTING_NONE;
    private boolean sgrMouse;
    private boolean graphics;
    // Cursor (0-based; x == width means a wrap is pending) and scroll region rows.
    private int x, y, top, bottom;
    private int savedX, savedY;
    // SGR state and the styles made from it: for text, and for erased cells.
    private TerminalColor fg, bg, savedFg, savedBg;
    private boolean bold, inverse, savedBold, savedInverse;
    private TextStyle style, blank;
    private char lastChar = ' ';
    // Parser state.
    private int state = GROUND;
    private final int[] params = new int[16];
    private int paramCount;
    private char prefix, intermediate;
    private final StringBuilder osc = new StringBuilder();

    public JediTerminal(TerminalDisplay display, TerminalTextBuffer buffer, StyleState styleState) {
        this.display = display;
        this.buffer = buffer;
        this.styleState = styleState;
        bottom = buffer.height - 1;
        updateStyle();
    }

    public void setTerminalOutput(TerminalOutputStream output) {
        this.output = output;
    }

    // Emulates a chunk of the process's output (called by TerminalStarter's read loop).
    public void process(char[] chars, int length) {
        buffer.lock();
        try {
            for (int i = 0; i < length; i++) feed(chars[i]);
        } finally {
            buffer.unlock();
        }
        changed();
    }

    // Writes plain text at the cursor (no escape sequences). The parser never calls it.
    public void writeString(String string) {
        buffer.lock();
        try {
            for (int i = 0; i < string.length(); i++) put(string.charAt(i));
        } finally {
            buffer.unlock();
        }
        changed();
    }

    public boolean isModelEnabled(TerminalMode mode) {
        return modes.contains(mode);
    }

    public void setMouseMode(MouseMode mode) {
        mouseMode = mode;
        display.terminalMouseModeSet(mode);
    }

    // 0: cursor to end, 1: start to cursor, 2: all (the screen goes to the history), 3: screen and history.
    public void eraseInDisplay(int arg) {
        buffer.lock();
        try {
            int cx = Math.min(x, width() - 1);
            if (arg == 0) {
                line(y).fill(cx, width(), blank);
                for (int i = y + 1; i < height(); i++) line(i).fill(0, width(), blank);
            } else if (arg == 1) {
                for (int i = 0; i < y; i++) line(i).fill(0, width(), blank);
                line(y).fill(0, cx + 1, blank);
            } else if (arg == 2 || arg == 3) {
                buffer.clearScreen(arg == 2, blank);
                if (arg == 3) buffer.clearHistory();
            }
        } finally {
            buffer.unlock();
        }
        changed();
    }

    // 1-based column and row.
    public void cursorPosition(int x, int y) {
        buffer.lock();
        try {
            this.x = Math.max(0, Math.min(x, width()) - 1);
            this.y = Math.max(0, Math.min(y, height()) - 1);
        } finally {
            buffer.unlock();
        }
        changed();
    }

    public void resize(TermSize size, RequestOrigin origin) {
        buffer.lock();
        try {
            y = Math.max(0, Math.min(y - buffer.resize(size.getColumns(), size.getRows(), y), size.getRows() - 1));
            x = Math.min(x, size.getColumns());
            top = 0;
            bottom = size.getRows() - 1;
        } finally {
            buffer.unlock();
        }
        display.onResize(size, origin);
        changed();
    }

    // Bytes for a special key (AWT key code; modifiers in either AWT mask style), or null for keys that are typed
    // as characters (letters, digits, Ctrl+letters...).
    public byte[] getCodeForKey(int key, int modifiers) {
        boolean shift = (modifiers & SHIFT) != 0;
        boolean alt = (modifiers & ALT) != 0;
        boolean ctrl = (modifiers & CTRL) != 0;
        int m = 1 + (shift ? 1 : 0) + (alt ? 2 : 0) + (ctrl ? 4 : 0);
        boolean app = modes.contains(TerminalMode.CursorKey);
        String s = switch (key) {
            case VK_ENTER -> alt ? "\033\r" : "\r";
            case VK_BACK_SPACE -> alt ? "\033\177" : "\177";
            case VK_TAB -> shift ? "\033[Z" : "\t";
            case VK_ESCAPE -> "\033";
            case VK_UP -> cursorKey('A', m, app);
            case VK_DOWN -> cursorKey('B', m, app);
            case VK_RIGHT -> cursorKey('C', m, app);
            case VK_LEFT -> cursorKey('D', m, app);
            case VK_HOME -> cursorKey('H', m, app);
            case VK_END -> cursorKey('F', m, app);
            case VK_F1 -> cursorKey('P', m, true);
            case VK_F2 -> cursorKey('Q', m, true);
            case VK_F3 -> cursorKey('R', m, true);
            case VK_F4 -> cursorKey('S', m, true);
            case VK_INSERT -> tildeKey(2, m);
            case VK_DELETE -> tildeKey(3, m);
            case VK_PAGE_UP -> tildeKey(5, m);
            case VK_PAGE_DOWN -> tildeKey(6, m);
            case VK_F5 -> tildeKey(15, m);
            case VK_F6 -> tildeKey(17, m);
            case VK_F7 -> tildeKey(18, m);
            case VK_F8 -> tildeKey(19, m);
            case VK_F9 -> tildeKey(20, m);
            case VK_F10 -> tildeKey(21, m);
            case VK_F11 -> tildeKey(23, m);
            case VK_F12 -> tildeKey(24, m);
            default -> null;
        };
        return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
    }

    private static String cursorKey(char c, int m, boolean app) {
        return m > 1 ? "\033[1;" + m + c : (app ? "\033O" : "\033[") + c;
    }

    private static String tildeKey(int n, int m) {
        return "\033[" + n + (m > 1 ? ";" + m : "") + "~";
    }

    // Mouse reports (0-based column and row) go out only while a program asked for them.
    public void mousePressed(int x, int y, MouseEvent event) {
        mouseReport(x, y, event.getButtonCode(), event.getModifierKeys(), true);
    }

    public void mouseReleased(int x, int y, MouseEvent event) {
        mouseReport(x, y, event.getButtonCode(), event.getModifierKeys(), false);
    }

    public void mouseDragged(int x, int y, MouseEvent event) {
        if (mouseMode == MouseMode.MOUSE_REPORTING_BUTTON_MOTION || mouseMode == MouseMode.MOUSE_REPORTING_ALL_MOTION) {
            mouseReport(x, y, event.getButtonCode() + 32, event.getModifierKeys(), true);
        }
    }

    private void mouseReport(int x, int y, int button, int modifiers, boolean press) {
        if (mouseMode == MouseMode.MOUSE_REPORTING_NONE || output == null) return;
        int mods = ((modifiers & SHIFT) != 0 ? 4 : 0)
                | ((modifiers & ALT) != 0 ? 8 : 0) | ((modifiers & CTRL) != 0 ? 16 : 0);
        output.sendString(sgrMouse ? "\033[<" + (button | mods) + ";" + (x + 1) + ";" + (y + 1) + (press ? "M" : "m")
                : "\033[M" + (char) (32 + ((press ? button : 3) | mods)) + (char) (33 + x) + (char) (33 + y), true);
    }

    private int width() {
        return buffer.width;
    }

    private int height() {
        return buffer.height;
    }

    private TerminalLine line(int row) {
        return buffer.screen.get(row);
    }

    private void changed() {
        display.setCursor(Math.min(x, width() - 1), y + 1);
        buffer.fireModelChanged();
    }

    private void reply(String s) {
        if (output != null) output.sendString(s, false);
    }

    private void feed(char c) {
        switch (state) {
            case ESC -> escape(c);
            case CSI -> csi(c);
            case OSC -> {
                if (c == 7 || c == 27) {
                    String s = osc.toString();
                    if (s.startsWith("0;") || s.startsWith("2;")) display.setWindowTitle(s.substring(2));
                    state = c == 7 ? GROUND : ESC;
                } else if (osc.length() < 4096) {
                    osc.append(c);
                }
            }
            case STRING -> state = c == 7 ? GROUND : c == 27 ? ESC : STRING;
            case SKIP -> state = GROUND;
            case CHARSET -> {
                // Only G0 is designated here: ESC ) and the other set designators go to SKIP, and
                // SO/SI (14, 15) fall to ground()'s empty default, so this stub has one switchable
                // set, unlike JediTerm, which keeps G0 to G3 and shifts between them with SO and
                // SI.
                graphics = c == '0';
                state = GROUND;
            }
            default -> ground(c);
        }
    }

    private void ground(char c) {
        if (c >= ' ' && c != 127) {
            put(c);
            return;
        }
        switch (c) {
            case 7 -> display.beep();
            case 8 -> x = Math.max(0, Math.min(x, width() - 1) - 1);
            // Tab stops are fixed every 8 columns in this stub, whereas JediTerm keeps a settable
            // tab list; ESC H (set a stop) and CSI g (clear stops) reach empty defaults here and
            // do nothing.
            case 9 -> x = Math.min(width() - 1, (x / 8 + 1) * 8);
            case 10, 11, 12 -> index();
            case 13 -> x = 0;
            case 27 -> state = ESC;
            default -> { }
        }
    }

    private void put(char c) {
        if (Character.isLowSurrogate(c)) return;
        if (Character.isHighSurrogate(c)) c = '\uFFFD';
        if (graphics && c >= '`' && c <= '~') c = GRAPHICS.charAt(c - '`');
        if (x >= width()) {
            if (modes.contains(TerminalMode.AutoWrap)) {
                line(y).wrapped = true;
                x = 0;
                index();
            } else {
                x = width() - 1;
            }
        }
        line(y).set(x++, c, style);
        lastChar = c;
    }

    private void index() {
        if (y == bottom) scroll(-1);
        else if (y < height() - 1) y++;
    }

    private void reverseIndex() {
        if (y == top) scroll(1);
        else if (y > 0) y--;
    }

    // Scrolls the region by dy lines (dy < 0: up; lines leaving a full-screen region go to the history).
    private void scroll(int dy) {
        if (dy < 0) buffer.scrollUp(top, bottom, -dy, blank, top == 0 && bottom == height() - 1);
        else buffer.scrollDown(top, bottom, dy, blank);
        display.scrollArea(top + 1, bottom - top + 1, dy);
    }

    private void escape(char c) {
        state = GROUND;
        switch (c) {
            case '[' -> {
                state = CSI;
                paramCount = 0;
                params[0] = 0;
                prefix = 0;
                intermediate = 0;
            }
            case ']' -> {
                state = OSC;
                osc.setLength(0);
            }
            case 'P', 'X', '^', '_' -> state = STRING;
            case '(' -> state = CHARSET;
            case ')', '*', '+', '-', '.', '/', '#', '%', ' ' -> state = SKIP;
            case '7' -> saveCursor();
            case '8' -> restoreCursor();
            case 'D' -> index();
            case 'E' -> {
                x = 0;
                index();
            }
            case 'M' -> reverseIndex();
            case 'c' -> reset();
            default -> { }
        }
    }

    private void csi(char c) {
        if (c >= '0' && c <= '9') {
            if (paramCount == 0) paramCount = 1;
            params[paramCount - 1] = Math.min(params[paramCount - 1] * 10 + c - '0', 65535);
        } else if (c == ';' || c == ':') {
            if (paramCount == 0) paramCount = 1;
            if (paramCount < params.length) params[paramCount++] = 0;
        } else if (c >= '<' && c <= '?') {
            prefix = c;
        } else if (c >= ' ' && c <= '/') {
            intermediate = c;
        } else if (c >= '@' && c <= '~') {
            state = GROUND;
            dispatch(c);
        } else if (c == 27) {
            state = ESC;
        } else if (c < ' ') {
            ground(c);
        }
    }

    private int arg(int i, int def) {
        return i < paramCount && params[i] > 0 ? params[i] : def;
    }

    private void dispatch(char c) {
        int n = arg(0, 1), w = width(), h = height(), cx = Math.min(x, w - 1);
        if (prefix == '?') {
            if (c == 'h' || c == 'l') for (int i = 0; i < paramCount; i++) privateMode(params[i], c == 'h');
            return;
        }
        if (prefix != 0) return;
        if (intermediate == ' ' && c == 'q') display.setCursorShape(CursorShape.values()[Math.max(0, Math.min(5, arg(0, 1) - 1))]);
        if (intermediate != 0) return;
        switch (c) {
            case '@' -> line(y).insert(cx, n, blank);
            case 'A' -> y = Math.max(y >= top ? top : 0, y - n);
            case 'B', 'e' -> y = Math.min(y <= bottom ? bottom : h - 1, y + n);
            case 'C', 'a' -> x = Math.min(w - 1, x + n);
            case 'D' -> x = Math.max(0, cx - n);
            case 'E' -> {
                x = 0;
                y = Math.min(y <= bottom ? bottom : h - 1, y + n);
            }
            case 'F' -> {
                x = 0;
                y = Math.max(y >= top ? top : 0, y - n);
            }
            case 'G', '`' -> x = Math.min(w, n) - 1;
            case 'H', 'f' -> cursorPosition(arg(1, 1), n);
            case 'I' -> x = Math.min(w - 1, (cx / 8 + n) * 8);
            case 'Z' -> x = Math.max(0, ((cx + 7) / 8 - n) * 8);
            case 'J' -> eraseInDisplay(arg(0, 0));
            case 'K' -> {
                int mode = arg(0, 0);
                line(y).fill(mode == 0 ? cx : 0, mode == 1 ? cx + 1 : w, blank);
            }
            case 'L' -> {
                if (y >= top && y <= bottom) buffer.scrollDown(y, bottom, n, blank);
                x = 0;
            }
            case 'M' -> {
                if (y >= top && y <= bottom) buffer.scrollUp(y, bottom, n, blank, false);
                x = 0;
            }
            case 'P' -> line(y).delete(cx, n, blank);
            case 'S' -> scroll(-n);
            case 'T' -> scroll(n);
            case 'X' -> line(y).fill(cx, cx + n, blank);
            case 'b' -> {
                for (int i = 0; i < Math.min(n, w * h); i++) put(lastChar);
            }
            case 'd' -> y = Math.min(h, n) - 1;
            case 'm' -> sgr();
            case 'n' -> {
                if (arg(0, 0) == 6) reply("\033[" + (y + 1) + ";" + (cx + 1) + "R");
                else if (arg(0, 0) == 5) reply("\033[0n");
            }
            case 'r' -> {
                int t = arg(0, 1) - 1, b = Math.min(arg(1, h), h) - 1;
                if (t < b) {
                    top = t;
                    bottom = b;
                    x = 0;
                    y = 0;
                }
            }
            case 's' -> saveCursor();
            case 'u' -> restoreCursor();
            // CSI c (device attributes) and CSI 4 h/l (insert mode) land here and are ignored in
            // this stub, whereas JediTerm answers the first and switches insert mode for the
            // second.
            default -> { }
        }
    }

    private void privateMode(int mode, boolean on) {
        switch (mode) {
            case 1 -> setMode(TerminalMode.CursorKey, on);
            case 7 -> setMode(TerminalMode.AutoWrap, on);
            case 25 -> {
                setMode(TerminalMode.CursorVisible, on);
                display.setCursorVisible(on);
            }
            case 47, 1047, 1049 -> {
                if (on == buffer.isUsingAlternateBuffer()) return;
                if (on && mode == 1049) saveCursor();
                buffer.useAlternateBuffer(on, blank);
                if (!on && mode == 1049) restoreCursor();
                display.useAlternateScreenBuffer(on);
            }
            case 1000 -> setMouseMode(on ? MouseMode.MOUSE_REPORTING_NORMAL : MouseMode.MOUSE_REPORTING_NONE);
            case 1002 -> setMouseMode(on ? MouseMode.MOUSE_REPORTING_BUTTON_MOTION : MouseMode.MOUSE_REPORTING_NONE);
            case 1003 -> setMouseMode(on ? MouseMode.MOUSE_REPORTING_ALL_MOTION : MouseMode.MOUSE_REPORTING_NONE);
            case 1006 -> {
                sgrMouse = on;
                display.setMouseFormat(on ? MouseFormat.MOUSE_FORMAT_SGR : MouseFormat.MOUSE_FORMAT_XTERM);
            }
            case 2004 -> setMode(TerminalMode.BracketedPasteMode, on);
            // Origin mode (?6) and the 1005 and 1015 mouse encodings are ignored in this stub,
            // whereas JediTerm handles them. Cursor moves and reports here are therefore never
            // relative to the scroll region, and mouse reports use only the xterm or SGR form.
            default -> { }
        }
    }

    private void setMode(TerminalMode mode, boolean on) {
        if (on) modes.add(mode);
        else modes.remove(mode);
    }

    // SGR: 0 reset, 1/22 bold, 7/27 inverse, 30-37/90-97/39 and 40-47/100-107/49, 38/48 with ;5;n or ;2;r;g;b.
    private void sgr() {
        // Unlike JediTerm, whose TextStyle also carries bold, italic, dim, underline, blink,
        // inverse and hidden options for the renderer, this stub keeps only two colours per cell.
        // SGR 2, 3, 4, 5 and 8 and their resets are dropped, and bold and inverse survive only as
        // the colour changes updateStyle() makes.
        for (int i = 0; i < Math.max(1, paramCount); i++) {
            int p = params[i];
            if (p == 0) {
                fg = bg = null;
                bold = inverse = false;
            } else if (p == 1 || p == 22) {
                bold = p == 1;
            } else if (p == 7 || p == 27) {
                inverse = p == 7;
            } else if (p >= 30 && p <= 37 || p >= 90 && p <= 97) {
                fg = TerminalColor.index(p < 90 ? p - 30 : p - 82);
            } else if (p >= 40 && p <= 47 || p >= 100 && p <= 107) {
                bg = TerminalColor.index(p < 100 ? p - 40 : p - 92);
            } else if (p == 39 || p == 49) {
                if (p == 39) fg = null;
                else bg = null;
            } else if (p == 38 || p == 48) {
                TerminalColor color = null;
                if (i + 2 < paramCount && params[i + 1] == 5) {
                    color = TerminalColor.index(params[i + 2] & 255);
                    i += 2;
                } else if (i + 4 < paramCount && params[i + 1] == 2) {
                    color = TerminalColor.rgb(params[i + 2], params[i + 3], params[i + 4]);
                    i += 4;
                }
                if (p == 38) fg = color;
                else bg = color;
            }
        }
        updateStyle();
    }

    // Bold brightens the 8 basic colours (as xterm does); inverse swaps the colours, with black on white for defaults.
    private void updateStyle() {
        TextStyle def = styleState.getDefaultStyle();
        TerminalColor f = fg == null ? def.getForeground()
                : bold && fg.isIndexed() && fg.getColorIndex() < 8 ? TerminalColor.index(fg.getColorIndex() + 8) : fg;
        TerminalColor b = bg == null ? def.getBackground() : bg;
        blank = new TextStyle(null, b);
        style = inverse ? new TextStyle(b != null ? b : TerminalColor.index(0), f != null ? f : TerminalColor.index(7)) : new TextStyle(f, b);
    }

    private void saveCursor() {
        savedX = x;
        savedY = y;
        savedFg = fg;
        savedBg = bg;
        savedBold = bold;
        savedInverse = inverse;
    }

    private void restoreCursor() {
        x = Math.min(savedX, width() - 1);
        y = Math.min(savedY, height() - 1);
        fg = savedFg;
        bg = savedBg;
        bold = savedBold;
        inverse = savedInverse;
        updateStyle();
    }

    private void reset() {
        modes.clear();
        modes.add(TerminalMode.AutoWrap);
        modes.add(TerminalMode.CursorVisible);
        if (mouseMode != MouseMode.MOUSE_REPORTING_NONE) setMouseMode(MouseMode.MOUSE_REPORTING_NONE);
        sgrMouse = graphics = bold = inverse = false;
        fg = bg = null;
        updateStyle();
        if (buffer.isUsingAlternateBuffer()) privateMode(47, false);
        top = 0;
        bottom = height() - 1;
        eraseInDisplay(2);
        x = y = 0;
        display.setCursorVisible(true);
    }
}
