// Stand-in for BeldaVex's ReScreen framework (not published): a list card - icon, title, description, a right-aligned
// badge text and mounted buttons or one embedded control; clicking the card runs its action.
package beldavex.rescreen.ui.widgets;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Widget;
import beldavex.rescreen.util.ImageUtils;

public class MountableButtonWidget extends AnimatedWidget {
    public BufferedImage icon;
    private String iconName = "";
    private String description = "", hiddenText = "";
    private final List<Widget> mounted = new ArrayList<>();

    public MountableButtonWidget(String name) {
        super(0, 0, 200, 30, name);
    }

    public void setName(String name) {
        setMessage(name);
    }

    public void setDescription(String description) {
        this.description = description == null ? "" : description;
    }

    public void setHiddenText(String text) {
        this.hiddenText = text == null ? "" : text;
    }

    public void setIcon(BufferedImage image) {
        this.icon = image;
    }

    public void setOnClick(Runnable action) {
        this.onClickAction = action;
    }

    @Override
    public void setFocused(boolean focused) {
        super.setFocused(focused);
        if (!focused) WidgetRows.blur(mounted);
    }

    private void layoutMounted() {
        int right = x + width - 5;
        for (int i = mounted.size() - 1; i >= 0; i--) {
            Widget w = mounted.get(i);
            int h = Math.min(w.getHeight(), height - 6);
            w.setSize(w.getWidth(), h);
            right -= w.getWidth();
            w.setPosition(right, y + (height - h) / 2);
            right -= WidgetRows.GAP;
        }
    }

    @Override
    public void tick() {
        super.tick();
        WidgetRows.tick(mounted);
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        layoutMounted();
        int tx = x + 6;
        if (icon != null) {
            int s = height - 12;
            if (!iconName.isEmpty() && icon != ImageUtils.loadIcon(iconName)) iconName = "";
            SquareButtonWidget.drawIcon(ctx, icon, iconName, tx, y + 6, s, textColor);
            tx += s + 6;
        }
        int right = mounted.isEmpty() ? x + width - 6 : mounted.getFirst().getX() - 6;
        if (!hiddenText.isEmpty()) {
            right -= TextRenderer.tr.getWidth(hiddenText);
            ctx.drawText(hiddenText, right, y + (height - 9) / 2 + 1, ThemeManager.getColor(ThemeColor.textDark), Config.shadow);
            right -= 8;
        }
        ctx.enableScissor(tx, y, Math.max(tx, right), y + height);
        if (description.isEmpty() || height < 24) {
            ctx.drawText(message, tx, y + (height - 9) / 2 + 1, textColor, Config.shadow);
        } else {
            ctx.drawText(message, tx, y + height / 2 - 10, textColor, Config.shadow);
            ctx.drawText(description, tx, y + height / 2 + 1, ThemeManager.getColor(ThemeColor.textDark), Config.shadow);
        }
        ctx.disableScissor();
        for (Widget w : mounted) if (w.isVisible()) w.render(ctx, mouseX, mouseY, 0);
    }

    @Override
    public void renderHintOverlay(IDrawContext ctx) {
        super.renderHintOverlay(ctx);
        WidgetRows.renderHints(mounted, ctx);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!visible) return false;
        layoutMounted();
        if (WidgetRows.mouseClicked(mounted, mouseX, mouseY, button)) {
            focused = true;
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return WidgetRows.mouseReleased(mounted, mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        return WidgetRows.mouseDragged(mounted, mouseX, mouseY, button, dx, dy);
    }

    @Override
    public boolean mouseScrolled(int mouseX, int mouseY, double amount) {
        return WidgetRows.mouseScrolled(mounted, mouseX, mouseY, amount);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return WidgetRows.keyPressed(mounted, keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char chr, int modifiers) {
        return WidgetRows.charTyped(mounted, chr, modifiers);
    }

    public static class Builder extends AnimatedWidget.Builder<MountableButtonWidget, Builder> {
        public Builder(String name) {
            super(new MountableButtonWidget(name));
        }

        @Override
        protected Builder self() {
            return this;
        }

        public Builder hiddenText(String text) {
            widget.setHiddenText(text);
            return this;
        }

        public Builder description(String description) {
            widget.setDescription(description);
            return this;
        }

        public Builder iconPath(String path) {
            widget.iconName = path == null ? "" : path;
            widget.icon = ImageUtils.loadIcon(path);
            return this;
        }

        public Builder addButton(SquareButtonWidget button) {
            widget.mounted.add(button);
            return this;
        }

        public Builder addWidget(Widget w) {
            widget.mounted.add(w);
            return this;
        }
    }
}
