// Stand-in for BeldaVex's ReScreen framework (not published): a segmented control; clicking a segment selects it
// and reports the new index.
package beldavex.rescreen.ui.widgets;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;

public class TabSwitchWidget extends AnimatedWidget {
    private List<String> options = new ArrayList<>();
    private int current;
    private IntConsumer onChange;

    public TabSwitchWidget() {
        super(0, 0, 200, 18, "");
    }

    public int getCurrentIndex() {
        return current;
    }

    public List<Integer> getSelectedIndices() {
        return options.isEmpty() ? List.of() : List.of(current);
    }

    public void setOnChange(Runnable onChange) {
        this.onChange = i -> onChange.run();
    }

    @Override
    public void onClick(double mouseX, double mouseY, int button) {
        if (button != 0 || options.isEmpty()) return;
        int i = Math.max(0, Math.min(options.size() - 1, (int) ((mouseX - x) * options.size() / width)));
        if (i == current) return;
        current = i;
        if (onChange != null) onChange.accept(i);
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        int n = Math.max(1, options.size());
        for (int i = 0; i < options.size(); i++) {
            int sx = x + i * width / n, ex = x + (i + 1) * width / n;
            if (i == current) {
                int c = (accentType != null ? accentType : ThemeManager.getDefaultAccent()).getAccentDarkHoverColor();
                ctx.fill(sx + 1, y + 1, ex - 1, y + height - 1, c);
            } else if (i > 0) {
                ctx.fill(sx, y + 2, sx + 1, y + height - 2, borderColor);
            }
            int color = ThemeManager.getColor(i == current ? ThemeColor.textHover : ThemeColor.textDark);
            AnimatedButton.drawLabel(ctx, options.get(i), sx, y, ex - sx, height, color, true);
        }
    }

    public static class Builder extends AnimatedWidget.Builder<TabSwitchWidget, Builder> {
        public Builder() {
            super(new TabSwitchWidget());
        }

        @Override
        protected Builder self() {
            return this;
        }

        public Builder options(List<String> options) {
            widget.options = new ArrayList<>(options);
            return this;
        }

        public Builder selectedIndices(List<Integer> indices) {
            if (!indices.isEmpty()) widget.current = indices.getFirst();
            return this;
        }

        public Builder currentIndex(int index) {
            widget.current = index;
            return this;
        }

        public Builder onChange(IntConsumer onChange) {
            widget.onChange = onChange;
            return this;
        }

        public Builder onChange(Runnable onChange) {
            widget.setOnChange(onChange);
            return this;
        }
    }
}
