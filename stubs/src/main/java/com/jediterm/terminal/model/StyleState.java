// Stand-in for JetBrains' JediTerm (not on Maven Central): the style that "default colours" (SGR 0/39/49) stand for.
package com.jediterm.terminal.model;

import com.jediterm.terminal.TextStyle;

public class StyleState {
    private TextStyle defaultStyle = TextStyle.EMPTY;

    public void setDefaultStyle(TextStyle style) {
        defaultStyle = style != null ? style : TextStyle.EMPTY;
    }

    public TextStyle getDefaultStyle() {
        return defaultStyle;
    }
}
