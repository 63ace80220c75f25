// Stand-in for BeldaVex's ReScreen framework (not published): an on/off switch; a click flips it and reports the value.
package beldavex.rescreen.ui.widgets;

import java.util.function.Consumer;

import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;

public class ToggleWidget extends AnimatedWidget {
    private boolean toggled;
    private Consumer<Boolean> onChange;

    public ToggleWidget() {
        super(0, 0, 28, 14, "");
    }

    public void setToggled(boolean toggled) {
        this.toggled = toggled;
    }

    @Override
    public void onClick(double mouseX, double mouseY, int button) {
        if (button != 0) return;
        toggled = !toggled;
        if (onChange != null) onChange.accept(toggled);
    }

    @Override
    protected void drawBackground(IDrawContext ctx) {
        int on = (accentType != null ? accentType : ThemeManager.getDefaultAccent()).getAccentHoverColor();
        ctx.fill(x + 1, y + 1, x + width - 1, y + height - 1, toggled && active ? on : bgColor);
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        int k = height - 4, kx = toggled ? x + width - 2 - k : x + 2;
        ctx.fill(kx, y + 2, kx + k, y + 2 + k, ThemeManager.getColor(active ? ThemeColor.text : ThemeColor.textDark));
    }

    public static class Builder extends AnimatedWidget.Builder<ToggleWidget, Builder> {
        public Builder() {
            super(new ToggleWidget());
        }

        @Override
        protected Builder self() {
            return this;
        }

        public Builder toggled(boolean toggled) {
            widget.toggled = toggled;
            return this;
        }

        public Builder onChange(Consumer<Boolean> onChange) {
            widget.onChange = onChange;
            return this;
        }
    }
}
