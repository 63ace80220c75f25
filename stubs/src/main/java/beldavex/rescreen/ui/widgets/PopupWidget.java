// Stand-in for BeldaVex's ReScreen framework (not published): a titled panel of labelled rows. Shown on a screen it
// floats (move by the title bar, resize by the corner, scroll, Esc or x closes); inside a container or side panel it
// sizes itself to its rows and can collapse to its title bar.
package beldavex.rescreen.ui.widgets;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.theme.Accent;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.core.Widget;

import static org.lwjgl.glfw.GLFW.*;

public class PopupWidget extends AnimatedWidget {
    private static final int TITLE = 16;
    private static int shown;
    public final List<WidgetRows.Row> rows = new ArrayList<>();
    public final List<AnimatedWidget> titleButtons = new ArrayList<>();
    private final String title;
    private boolean collapsed, collapseOnClose, resizable, autoHeight, layered;
    private int minW = 120, minH = 60, scroll, contentH, drag, grabX, grabY;

    public PopupWidget(int x, int y, int width, int height, String title) {
        super(x, y, width, height, title);
        this.title = title == null ? "" : title;
        setPriority(100);
    }

    public String getTitle() {
        return title;
    }

    public void setLayer(int layer) {
        layered = true;
        setPriority(layer);
    }

    /** Makes the popup visible and puts it on the current screen (once), centred unless it has a position. */
    public void show() {
        setVisible(true);
        Screen s = ScreenManager.getInstance().getCurrentScreen();
        if (s == null) return;
        if (!layered) setPriority(100 + ++shown % 800);
        if (x == 0 && y == 0) setPosition((s.width - width) / 2, (s.height - height) / 2);
        s.addDrawableChild(this);
    }

    public void hide() {
        setVisible(false);
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (!visible) setFocused(false);
    }

    public void collapse(boolean collapsed) {
        this.collapsed = collapsed;
        fit();
    }

    public void setRowVisibility(String rowId, boolean visible) {
        for (WidgetRows.Row r : rows) if (rowId.equals(r.id)) r.visible = visible;
        fit();
    }

    public void addRow(String rowId, String label, List<? extends Widget> widgets, int height, boolean fill, boolean flag) {
        rows.add(new WidgetRows.Row(rowId, label, fill, height, widgets));
        fit();
    }

    /** The widgets of the shown rows, laid out at the popup's current place. */
    private List<Widget> children() {
        if (collapsed) return List.of();
        layoutRows();
        return WidgetRows.widgets(rows);
    }

    private int layoutRows() {
        contentH = WidgetRows.layout(rows, x + 6, y + TITLE + 4 - scroll, width - 12);
        return contentH;
    }

    /** Panels without a set height follow their rows. */
    private void fit() {
        if (autoHeight) setHeight(collapsed ? TITLE : TITLE + 4 + layoutRows() + 2);
    }

    @Override
    public void setFocused(boolean focused) {
        super.setFocused(focused);
        if (!focused) WidgetRows.blur(children());
    }

    @Override
    public void tick() {
        super.tick();
        WidgetRows.tick(new ArrayList<>(titleButtons));
        WidgetRows.tick(children());
        fit();
    }

    @Override
    public void render(IDrawContext ctx, int mouseX, int mouseY, float delta) {
        if (!visible) return;
        Screen s = ScreenManager.getInstance().getCurrentScreen();
        if (!autoHeight && s != null) {
            setPosition(Math.max(0, Math.min(x, s.width - width)), Math.max(0, Math.min(y, s.height - TITLE)));
        }
        hovered = isMouseOver(mouseX, mouseY);
        int outer = ThemeManager.getColor(ThemeColor.globalOuterBorder);
        frame(ctx, x - 1, y - 1, x + width + 1, y + height + 1, outer);
        ctx.fill(x, y, x + width, y + height, ThemeManager.getColor(ThemeColor.innerBackground));
        ctx.fill(x, y, x + width, y + TITLE, ThemeManager.getColor(ThemeColor.elementBackground));
        ctx.fill(x, y + TITLE, x + width, y + TITLE + 1, ThemeManager.getColor(ThemeColor.innerBorder));
        int bx = x + width - 14;
        ctx.drawText(collapseOnClose ? (collapsed ? "+" : "-") : "x", bx + 3, y + 4, textColor, Config.shadow);
        for (AnimatedWidget b : titleButtons) {
            bx -= b.getWidth() + 4;
            b.setPosition(bx, y + (TITLE - b.getHeight()) / 2);
            b.render(ctx, mouseX, mouseY, delta);
        }
        AnimatedButton.drawLabel(ctx, title, x + 2, y, bx - x - 4, TITLE, textColor, false);
        if (collapsed) return;
        layoutRows();
        ctx.enableScissor(x, y + TITLE + 1, x + width, y + height - 1);
        WidgetRows.render(rows, ctx, x + 6, mouseX, mouseY, delta);
        ctx.disableScissor();
        if (resizable) ctx.fill(x + width - 5, y + height - 5, x + width - 1, y + height - 1, borderColor);
    }

    @Override
    public void renderHintOverlay(IDrawContext ctx) {
        if (!visible) return;
        WidgetRows.renderHints(new ArrayList<>(titleButtons), ctx);
        WidgetRows.renderHints(children(), ctx);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!visible) return false;
        if (!isMouseOver(mouseX, mouseY)) {
            setFocused(false);
            return false;
        }
        focused = true;
        if (WidgetRows.mouseClicked(new ArrayList<>(titleButtons), mouseX, mouseY, button)) return true;
        if (mouseY < y + TITLE) {
            if (mouseX >= x + width - 14 || (autoHeight && collapseOnClose)) {
                if (collapseOnClose) collapse(!collapsed);
                else hide();
            } else if (!autoHeight) {
                drag = 1;
            }
        } else if (resizable && mouseX >= x + width - 8 && mouseY >= y + height - 8) {
            drag = 2;
        } else if (!collapsed) {
            WidgetRows.mouseClicked(children(), mouseX, mouseY, button);
        }
        grabX = (int) mouseX - (drag == 2 ? width : x);
        grabY = (int) mouseY - (drag == 2 ? height : y);
        return true;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        if (!visible) return false;
        if (drag == 1) setPosition((int) mouseX - grabX, (int) mouseY - grabY);
        else if (drag == 2) setSize(Math.max(minW, (int) mouseX - grabX), Math.max(minH, (int) mouseY - grabY));
        else return WidgetRows.mouseDragged(children(), mouseX, mouseY, button, dx, dy);
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        drag = 0;
        return visible && WidgetRows.mouseReleased(children(), mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(int mouseX, int mouseY, double amount) {
        if (!visible || !isMouseOver(mouseX, mouseY)) return false;
        if (WidgetRows.mouseScrolled(children(), mouseX, mouseY, amount)) return true;
        if (autoHeight) return false;
        int room = height - TITLE - 6;
        scroll = Math.max(0, Math.min(Math.max(0, contentH - room), scroll - (int) (amount * 12)));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!visible) return false;
        if (WidgetRows.keyPressed(children(), keyCode, scanCode, modifiers)) return true;
        if (keyCode != GLFW_KEY_ESCAPE || autoHeight) return false;
        hide();
        return true;
    }

    @Override
    public boolean charTyped(char chr, int modifiers) {
        return visible && WidgetRows.charTyped(children(), chr, modifiers);
    }

    public static class Builder extends AnimatedWidget.Builder<PopupWidget, Builder> {
        public Builder(String title) {
            super(new PopupWidget(0, 0, 0, 0, title));
        }

        @Override
        protected Builder self() {
            return this;
        }

        public PopupWidget getWidget() {
            return widget;
        }

        public Builder setResizable(boolean resizable) {
            widget.resizable = resizable;
            return this;
        }

        /** Floating popups are always kept on the screen here. */
        public Builder setAntiOutOfBound(boolean keepOnScreen) {
            return this;
        }

        public Builder enableCollapseOnClose(boolean collapse) {
            widget.collapseOnClose = collapse;
            return this;
        }

        /** Open drop-down lists are overlays here, so a panel never has to grow for them. */
        public Builder setExpandWithDropdowns(boolean expand) {
            return this;
        }

        public Builder setMinSize(int width, int height) {
            widget.minW = width;
            widget.minH = height;
            return this;
        }

        public Builder addRow(String label, boolean fill, int height, Widget... widgets) {
            return addRow(null, label, fill, height, widgets);
        }

        public Builder addRow(String rowId, String label, boolean fill, int height, Widget... widgets) {
            widget.rows.add(new WidgetRows.Row(rowId, label, fill, height, List.of(widgets)));
            return this;
        }

        /** The second flag is false at every call site and has no effect here. */
        public Builder addRow(String label, boolean fill, boolean flag, int height, Widget... widgets) {
            return addRow(null, label, fill, height, widgets);
        }

        public Builder addWidget(String label, Widget w, int height) {
            return addRow(null, label, false, height, w);
        }

        public Builder addTitleButton(Runnable action, String hint, Accent accent) {
            widget.titleButtons.add(new AnimatedButton.Builder().onClick(action).hint(hint).accentType(accent)
                    .size(12, 8).animateElevation(false).build());
            return this;
        }

        public Builder addTextField(String label, String initial, Consumer<String> onChange) {
            TextInputWidget input = new TextInputWidget.Builder().text(initial).build();
            input.onChange = onChange;
            return addRow(label, true, 18, input);
        }

        public Builder addIconButton(String label, String iconPath, Runnable action) {
            return addRow("", false, 18, new IconButton.Builder().label(label).imagePath(iconPath).onClick(action).build());
        }

        public <T> Builder addDropdown(String label, List<T> items, T selected, Function<T, String> display, Consumer<T> onChange) {
            return addRow(label, true, 18, new DropDownWidget.Builder<>(items).selectedItem(selected)
                    .displayFunction(display).onSelectionChanged(onChange).build());
        }

        public Builder addToggle(String label, boolean initial, Consumer<Boolean> onChange) {
            return addRow(label, false, 18, new ToggleWidget.Builder().toggled(initial).onChange(onChange).build());
        }

        public Builder addMarkdown(String label, String markdown, int height) {
            return addRow(label, true, height, new MarkdownWidget(markdown, 0, 0, 100, height));
        }

        /** Shows the text as a read-only, scrollable plain-text block (callers pass no change handler). */
        public Builder addTextArea(String label, String text, int height, Consumer<String> onChange) {
            MarkdownWidget area = new MarkdownWidget(text, 0, 0, 100, height);
            area.plain = true;
            return addRow(label, true, height, area);
        }

        @Override
        public PopupWidget build() {
            widget.autoHeight = widget.getHeight() <= 0;
            if (widget.getWidth() <= 0) widget.setWidth(200);
            widget.fit();
            return super.build();
        }
    }
}
