// Stand-in for BeldaVex's ReScreen framework (not published): one titled group of a settings tab - labelled rows of
// widgets, drop-downs and options (toggles bound to a getter and setter, disabled while an option they depend on is off).
package beldavex.rescreen.ui.settings;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Widget;
import beldavex.rescreen.ui.settings.options.ConfigOption;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.DropDownWidget;
import beldavex.rescreen.ui.widgets.IconButton;
import beldavex.rescreen.ui.widgets.ToggleWidget;
import beldavex.rescreen.ui.widgets.WidgetRows;

public class Setting extends AnimatedWidget {
    private static final int TITLE = 18;
    private final List<WidgetRows.Row> rows;
    private final List<Bound> options;

    private record Bound(ToggleWidget toggle, ConfigOption<?> option) {
    }

    private Setting(String title, List<WidgetRows.Row> rows, List<Bound> options) {
        super(0, 0, 300, 0, title);
        this.rows = rows;
        this.options = options;
        fit();
    }

    private void fit() {
        setHeight(TITLE + WidgetRows.layout(rows, x + 8, y + TITLE, width - 16) + 4);
    }

    /** The row widgets, laid out at the group's current place (so input finds them even before a frame is drawn). */
    private List<Widget> children() {
        fit();
        return WidgetRows.widgets(rows);
    }

    @Override
    public void tick() {
        super.tick();
        for (Bound b : options) {
            b.toggle.active = b.option.isEnabled();
            b.toggle.setToggled(Boolean.TRUE.equals(b.option.getValue()));
        }
        WidgetRows.tick(children());
    }

    @Override
    protected void drawBackground(IDrawContext ctx) {
        ctx.fill(x, y, x + width, y + height, ThemeManager.getColor(ThemeColor.background));
    }

    @Override
    protected void drawBorder(IDrawContext ctx) {
        frame(ctx, x, y, x + width, y + height, ThemeManager.getColor(ThemeColor.innerBorder));
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        ctx.drawText(message, x + 8, y + 5, ThemeManager.getColor(ThemeColor.textHover), Config.shadow);
        fit();
        WidgetRows.render(rows, ctx, x + 8, mouseX, mouseY, 0);
    }

    @Override
    public void renderHintOverlay(IDrawContext ctx) {
        WidgetRows.renderHints(children(), ctx);
    }

    @Override
    public void setFocused(boolean focused) {
        super.setFocused(focused);
        if (!focused) WidgetRows.blur(children());
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!visible) return false;
        boolean hit = WidgetRows.mouseClicked(children(), mouseX, mouseY, button);
        focused = hit;
        return hit;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return WidgetRows.mouseReleased(children(), mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        return WidgetRows.mouseDragged(children(), mouseX, mouseY, button, dx, dy);
    }

    @Override
    public boolean mouseScrolled(int mouseX, int mouseY, double amount) {
        return WidgetRows.mouseScrolled(children(), mouseX, mouseY, amount);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return WidgetRows.keyPressed(children(), keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char chr, int modifiers) {
        return WidgetRows.charTyped(children(), chr, modifiers);
    }

    public static class Builder {
        private final String title;
        private final List<WidgetRows.Row> rows = new ArrayList<>();
        private final List<Bound> options = new ArrayList<>();

        public Builder(String title) {
            this.title = title;
        }

        /** A row; with fill the widgets share the row's width, otherwise they keep their own. */
        public Builder addRow(String label, boolean fill, int height, Widget... widgets) {
            return addRow(null, label, fill, height, widgets);
        }

        /** The second flag is false at every call site and has no effect here. */
        public Builder addRow(String label, boolean fill, boolean flag, int height, Widget... widgets) {
            return addRow(null, label, fill, height, widgets);
        }

        public Builder addRow(String rowId, String label, boolean fill, int height, Widget... widgets) {
            rows.add(new WidgetRows.Row(rowId, label, fill, height, List.of(widgets)));
            return this;
        }

        public Builder addWidget(String label, Widget widget, int height) {
            return addRow(null, label, false, height, widget);
        }

        public <T> Builder addDropdown(String label, List<T> items, T selected, Function<T, String> display, Consumer<T> onChange) {
            return addRow(label, false, 18, new DropDownWidget.Builder<>(items).selectedItem(selected)
                    .displayFunction(display).onSelectionChanged(onChange).size(150, 18).build());
        }

        /** A toggle bound to the option (its description beside it); options of other types show their value. */
        @SuppressWarnings("unchecked")
        public Builder addOption(ConfigOption<?> option) {
            IconButton description = new IconButton.Builder().label(option.getDescription()).transparent(true)
                    .active(false).build();
            if (!(option.getValue() instanceof Boolean)) {
                description.setMessage(String.valueOf(option.getValue()));
                return addRow(option.getName(), true, 18, description);
            }
            ConfigOption<Boolean> bool = (ConfigOption<Boolean>) option;
            ToggleWidget toggle = new ToggleWidget.Builder().toggled(bool.getValue()).onChange(bool::setValue).build();
            options.add(new Bound(toggle, option));
            return addRow(option.getName(), true, 18, toggle, description);
        }

        public Setting build() {
            return new Setting(title, new ArrayList<>(rows), new ArrayList<>(options));
        }
    }
}
