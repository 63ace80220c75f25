// Stand-in for BeldaVex's ReScreen framework (not published): a one-line text field (click to focus, typing,
// cursor keys, selection, clipboard); inactive with dynamic width it serves as a label.
package beldavex.rescreen.ui.widgets;

import java.util.function.Consumer;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.util.FileUtils;

import static org.lwjgl.glfw.GLFW.*;

public class TextInputWidget extends AnimatedWidget {
    private String text = "", placeholder = "";
    private int cursor, anchor = -1, scroll;
    private boolean dynamicWidth;
    Consumer<String> onChange;

    public TextInputWidget() {
        super(0, 0, 150, 20, "");
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        cursor = this.text.length();
        anchor = -1;
        if (dynamicWidth) setWidth(TextRenderer.tr.getWidth(this.text) + 10);
    }

    @Override
    public void setFocused(boolean focused) {
        super.setFocused(focused);
        if (!focused) anchor = -1;
    }

    private void edit(String newText, int newCursor) {
        text = newText;
        cursor = newCursor;
        anchor = -1;
        if (onChange != null) onChange.accept(text);
    }

    private void insert(String s) {
        int a = anchor < 0 ? cursor : Math.min(anchor, cursor), b = anchor < 0 ? cursor : Math.max(anchor, cursor);
        s = s.replaceAll("[\\r\\n\\t]", " ");
        edit(text.substring(0, a) + s + text.substring(b), a + s.length());
    }

    private String selected() {
        return anchor < 0 ? "" : text.substring(Math.min(anchor, cursor), Math.max(anchor, cursor));
    }

    private void move(int to, boolean select) {
        if (select && anchor < 0) anchor = cursor;
        if (!select) anchor = -1;
        cursor = Math.max(0, Math.min(text.length(), to));
    }

    @Override
    public void onClick(double mouseX, double mouseY, int button) {
        int i = 0;
        while (i < text.length() && TextRenderer.tr.getWidth(text.substring(0, i + 1)) < mouseX - x - 4 + scroll) i++;
        move(i, hasShiftDown());
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!focused || !active) return false;
        boolean ctrl = (modifiers & GLFW_MOD_CONTROL) != 0, shift = (modifiers & GLFW_MOD_SHIFT) != 0;
        switch (keyCode) {
            case GLFW_KEY_BACKSPACE -> {
                if (anchor >= 0 && anchor != cursor) insert("");
                else if (cursor > 0) edit(text.substring(0, cursor - 1) + text.substring(cursor), cursor - 1);
            }
            case GLFW_KEY_DELETE -> {
                if (anchor >= 0 && anchor != cursor) insert("");
                else if (cursor < text.length()) edit(text.substring(0, cursor) + text.substring(cursor + 1), cursor);
            }
            case GLFW_KEY_LEFT -> move(cursor - 1, shift);
            case GLFW_KEY_RIGHT -> move(cursor + 1, shift);
            case GLFW_KEY_HOME -> move(0, shift);
            case GLFW_KEY_END -> move(text.length(), shift);
            case GLFW_KEY_ESCAPE -> setFocused(false);
            case GLFW_KEY_A -> {
                if (!ctrl) return false;
                anchor = 0;
                cursor = text.length();
            }
            case GLFW_KEY_C, GLFW_KEY_X -> {
                if (!ctrl) return false;
                if (!selected().isEmpty()) FileUtils.setClipboard(selected());
                if (keyCode == GLFW_KEY_X) insert("");
            }
            case GLFW_KEY_V -> {
                if (!ctrl) return false;
                String clip = FileUtils.getClipboard();
                if (clip != null) insert(clip);
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean charTyped(char chr, int modifiers) {
        if (!focused || !active || chr < 32 || chr == 127) return false;
        insert(String.valueOf(chr));
        return true;
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        int tx = x + 4, ty = y + (height - 9) / 2 + 1, inner = width - 8;
        int cursorPx = TextRenderer.tr.getWidth(text.substring(0, cursor));
        if (cursorPx - scroll > inner) scroll = cursorPx - inner;
        if (cursorPx < scroll) scroll = cursorPx;
        ctx.enableScissor(x + 2, y, x + width - 2, y + height);
        if (text.isEmpty() && !placeholder.isEmpty()) {
            ctx.drawText(placeholder, tx, ty, ThemeManager.getColor(ThemeColor.textDark), Config.shadow);
        }
        if (anchor >= 0 && anchor != cursor) {
            int a = TextRenderer.tr.getWidth(text.substring(0, Math.min(anchor, cursor))) - scroll;
            int b = TextRenderer.tr.getWidth(text.substring(0, Math.max(anchor, cursor))) - scroll;
            ctx.fill(tx + a, ty - 1, tx + b, ty + 10, ThemeManager.getColor(ThemeColor.selection));
        }
        ctx.drawText(text, tx - scroll, ty, textColor, Config.shadow);
        if (focused && active && System.currentTimeMillis() / 500 % 2 == 0) {
            ctx.fill(tx + cursorPx - scroll, ty - 1, tx + cursorPx - scroll + 1, ty + 10, ThemeManager.getColor(ThemeColor.cursor));
        }
        ctx.disableScissor();
    }

    public static class Builder extends AnimatedWidget.Builder<TextInputWidget, Builder> {
        public Builder() {
            super(new TextInputWidget());
        }

        @Override
        protected Builder self() {
            return this;
        }

        public Builder placeholder(String placeholder) {
            widget.placeholder = placeholder == null ? "" : placeholder;
            return this;
        }

        public Builder text(String text) {
            widget.setText(text);
            return this;
        }

        public Builder dynamicWidth(boolean dynamic) {
            widget.dynamicWidth = dynamic;
            widget.setText(widget.text);
            return this;
        }
    }
}
