// Stand-in for JetBrains' JediTerm (not on Maven Central): a mouse button (0 left, 1 middle, 2 right) with AWT modifiers.
package com.jediterm.core.input;

public class MouseEvent {
    private final int buttonCode;
    private final int modifierKeys;

    public MouseEvent(int buttonCode, int modifierKeys) {
        this.buttonCode = buttonCode;
        this.modifierKeys = modifierKeys;
    }

    public int getButtonCode() {
        return buttonCode;
    }

    public int getModifierKeys() {
        return modifierKeys;
    }
}
