// Stand-in for BeldaVex's ReScreen framework (not published): a drop-down list. Clicking it opens the item list as
// an overlay on the current screen; multi-select lists cycle each item through include, exclude and off.
package beldavex.rescreen.ui.widgets;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;

import static org.lwjgl.glfw.GLFW.*;

public class DropDownWidget<T> extends AnimatedWidget {
    private static final int ROW = 14, MAX_ROWS = 10;
    private List<T> items = new ArrayList<>();
    private final List<T> positive = new ArrayList<>(), negative = new ArrayList<>();
    private Function<T, String> display = String::valueOf;
    private Consumer<T> onSelectionChanged;
    private boolean multiSelect, drawn;
    private final ListOverlay overlay = new ListOverlay();
    private Screen openOn;

    public DropDownWidget(List<T> items) {
        super(0, 0, 120, 18, "");
        if (items != null) this.items = new ArrayList<>(items);
    }

    public T getSelectedItem() {
        return positive.isEmpty() ? null : positive.getFirst();
    }

    public void setSelectedItem(T item) {
        positive.clear();
        negative.clear();
        if (item != null) positive.add(item);
    }

    public void setItems(List<T> items, T selected) {
        this.items = new ArrayList<>(items);
        positive.retainAll(this.items);
        negative.retainAll(this.items);
        if (!multiSelect || selected != null) setSelectedItem(selected);
    }

    public void setOnSelectionChanged(Consumer<T> callback) {
        this.onSelectionChanged = callback;
    }

    public List<T> getSelectedItems() {
        return new ArrayList<>(positive);
    }

    public List<T> getNegativeSelectedItems() {
        return new ArrayList<>(negative);
    }

    public void setSelectedItems(List<T> positive, List<T> negative) {
        this.positive.clear();
        this.negative.clear();
        if (positive != null) this.positive.addAll(positive);
        if (negative != null) this.negative.addAll(negative);
    }

    private String label(T item) {
        return item == null ? "" : display.apply(item);
    }

    private String headerText() {
        if (!multiSelect) return label(getSelectedItem());
        List<String> parts = new ArrayList<>();
        for (T t : positive) parts.add(label(t));
        for (T t : negative) parts.add("-" + label(t));
        return parts.isEmpty() ? "None" : String.join(", ", parts);
    }

    private void open(boolean open) {
        if (openOn != null) openOn.removeDrawableChild(overlay);
        openOn = open ? ScreenManager.getInstance().getCurrentScreen() : null;
        if (openOn != null) {
            overlay.scroll = 0;
            overlay.setPriority(1000);
            openOn.addDrawableChild(overlay);
        }
    }

    private void choose(T item) {
        if (multiSelect) {
            if (positive.remove(item)) negative.add(item);
            else if (!negative.remove(item)) positive.add(item);
        } else {
            setSelectedItem(item);
            open(false);
        }
        if (onSelectionChanged != null) onSelectionChanged.accept(item);
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (!visible) open(false);
    }

    @Override
    public void onClick(double mouseX, double mouseY, int button) {
        if (button == 0) open(openOn == null);
    }

    @Override
    public void render(IDrawContext ctx, int mouseX, int mouseY, float delta) {
        drawn = true;
        super.render(ctx, mouseX, mouseY, delta);
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        AnimatedButton.drawLabel(ctx, headerText(), x, y, width - 12, height, textColor, false);
        ctx.drawText(openOn != null ? "^" : "v", x + width - 11, y + (height - 9) / 2 + 1, textColor, Config.shadow);
    }

    /** The open list: drawn over everything and offered input first; a click elsewhere closes it. */
    private class ListOverlay extends AnimatedWidget {
        int scroll;

        ListOverlay() {
            super(0, 0, 0, 0, "");
        }

        private void place() {
            int w = DropDownWidget.this.width;
            for (T t : items) w = Math.max(w, TextRenderer.tr.getWidth(label(t)) + 20);
            int h = Math.max(1, Math.min(items.size(), MAX_ROWS)) * ROW + 2;
            Screen s = openOn;
            int by = DropDownWidget.this.y + DropDownWidget.this.height + 1;
            int ny = s != null && by + h > s.height && DropDownWidget.this.y - h - 1 >= 0 ? DropDownWidget.this.y - h - 1 : by;
            setPosition(DropDownWidget.this.x, ny);
            setSize(w, h);
        }

        @Override
        public void render(IDrawContext ctx, int mouseX, int mouseY, float delta) {
            if (!drawn || !DropDownWidget.this.visible) {
                open(false);
                return;
            }
            drawn = false;
            place();
            hovered = isMouseOver(mouseX, mouseY);
            ctx.fill(x - 1, y - 1, x + width + 1, y + height + 1, ThemeManager.getColor(ThemeColor.globalOuterBorder));
            ctx.fill(x, y, x + width, y + height, ThemeManager.getColor(ThemeColor.innerBackground));
            if (items.isEmpty()) ctx.drawText("Empty", x + 4, y + 3, ThemeManager.getColor(ThemeColor.textDark), Config.shadow);
            for (int i = 0; i < Math.min(items.size() - scroll, MAX_ROWS); i++) {
                T t = items.get(i + scroll);
                int ry = y + 1 + i * ROW;
                boolean hot = mouseX >= x && mouseX < x + width && mouseY >= ry && mouseY < ry + ROW;
                if (hot) ctx.fill(x, ry, x + width, ry + ROW, ThemeManager.getColor(ThemeColor.elementHoverBackground));
                int color = positive.contains(t) ? ThemeManager.getDefaultAccent().getAccentHoverColor()
                        : negative.contains(t) ? ThemeManager.getAccent("danger").getAccentHoverColor()
                        : ThemeManager.getColor(hot ? ThemeColor.textHover : ThemeColor.text);
                String mark = negative.contains(t) ? "- " : positive.contains(t) && multiSelect ? "+ " : "";
                ctx.drawText(mark + label(t), x + 5, ry + 3, color, Config.shadow);
            }
        }

        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            if (!isMouseOver(mouseX, mouseY)) {
                boolean onHeader = DropDownWidget.this.isMouseOver(mouseX, mouseY);
                open(false);
                return onHeader;
            }
            int i = (int) (mouseY - y - 1) / ROW + scroll;
            if (button == 0 && i >= 0 && i < items.size()) choose(items.get(i));
            return true;
        }

        @Override
        public boolean mouseScrolled(int mouseX, int mouseY, double amount) {
            if (!isMouseOver(mouseX, mouseY)) return false;
            scroll = Math.max(0, Math.min(items.size() - MAX_ROWS, scroll - (int) Math.signum(amount)));
            return true;
        }

        @Override
        public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
            if (keyCode != GLFW_KEY_ESCAPE) return false;
            open(false);
            return true;
        }
    }

    public static class Builder<T> extends AnimatedWidget.Builder<DropDownWidget<T>, Builder<T>> {
        public Builder(List<T> items) {
            super(new DropDownWidget<>(items));
        }

        @Override
        protected Builder<T> self() {
            return this;
        }

        public Builder<T> selectedItem(T item) {
            widget.setSelectedItem(item);
            return this;
        }

        public Builder<T> onSelectionChanged(Consumer<T> callback) {
            widget.onSelectionChanged = callback;
            return this;
        }

        public Builder<T> displayFunction(Function<T, String> display) {
            widget.display = display;
            return this;
        }

        public Builder<T> multiSelect(boolean multi) {
            widget.multiSelect = multi;
            return this;
        }

        @Override
        public Builder<T> size(int width, int height) {
            return super.size(width, height);
        }

        @Override
        public Builder<T> animateElevation(boolean animate) {
            return super.animateElevation(animate);
        }

        @Override
        public DropDownWidget<T> build() {
            return super.build();
        }
    }
}
