package beldavex.rebase.terminal;

import java.awt.event.InputEvent;

import static java.awt.event.KeyEvent.*;
import static org.lwjgl.glfw.GLFW.*;

/** GLFW keys and modifiers as the AWT ones the terminal's key encoder takes. */
public final class KeyCodeConverter {
    private KeyCodeConverter() {}

    /** The AWT key code, or 0 for keys it has none for. */
    public static int toAwtKeyCode(int glfwKey) {
        if (glfwKey >= GLFW_KEY_A && glfwKey <= GLFW_KEY_Z || glfwKey >= GLFW_KEY_0 && glfwKey <= GLFW_KEY_9) return glfwKey;
        if (glfwKey >= GLFW_KEY_F1 && glfwKey <= GLFW_KEY_F12) return VK_F1 + glfwKey - GLFW_KEY_F1;
        return switch (glfwKey) {
            case GLFW_KEY_ESCAPE -> VK_ESCAPE;
            case GLFW_KEY_ENTER, GLFW_KEY_KP_ENTER -> VK_ENTER;
            case GLFW_KEY_TAB -> VK_TAB;
            case GLFW_KEY_BACKSPACE -> VK_BACK_SPACE;
            case GLFW_KEY_INSERT -> VK_INSERT;
            case GLFW_KEY_DELETE -> VK_DELETE;
            case GLFW_KEY_RIGHT -> VK_RIGHT;
            case GLFW_KEY_LEFT -> VK_LEFT;
            case GLFW_KEY_DOWN -> VK_DOWN;
            case GLFW_KEY_UP -> VK_UP;
            case GLFW_KEY_PAGE_UP -> VK_PAGE_UP;
            case GLFW_KEY_PAGE_DOWN -> VK_PAGE_DOWN;
            case GLFW_KEY_HOME -> VK_HOME;
            case GLFW_KEY_END -> VK_END;
            case GLFW_KEY_APOSTROPHE -> VK_QUOTE; // GLFW's 39 is AWT's right arrow
            case GLFW_KEY_GRAVE_ACCENT -> VK_BACK_QUOTE;
            // the same code in both
            case GLFW_KEY_SPACE, GLFW_KEY_COMMA, GLFW_KEY_MINUS, GLFW_KEY_PERIOD, GLFW_KEY_SLASH, GLFW_KEY_SEMICOLON,
                 GLFW_KEY_EQUAL, GLFW_KEY_LEFT_BRACKET, GLFW_KEY_BACKSLASH, GLFW_KEY_RIGHT_BRACKET -> glfwKey;
            default -> 0;
        };
    }

    /** The old AWT masks (Shift 1, Ctrl 2, Meta 4, Alt 8), with ALT_DOWN_MASK added for Alt. */
    @SuppressWarnings("deprecation")
    public static int toAwtModifiers(int glfwMods) {
        int mods = 0;
        if ((glfwMods & GLFW_MOD_SHIFT) != 0) mods |= InputEvent.SHIFT_MASK;
        if ((glfwMods & GLFW_MOD_CONTROL) != 0) mods |= InputEvent.CTRL_MASK;
        if ((glfwMods & GLFW_MOD_ALT) != 0) mods |= InputEvent.ALT_MASK | InputEvent.ALT_DOWN_MASK;
        if ((glfwMods & GLFW_MOD_SUPER) != 0) mods |= InputEvent.META_MASK;
        return mods;
    }
}
