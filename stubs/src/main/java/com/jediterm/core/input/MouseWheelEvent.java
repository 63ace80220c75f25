// Stand-in for JetBrains' JediTerm (not on Maven Central): a wheel "button" event.
package com.jediterm.core.input;

public class MouseWheelEvent extends MouseEvent {
    public MouseWheelEvent(int buttonCode, int modifierKeys) {
        super(buttonCode, modifierKeys);
    }
}
