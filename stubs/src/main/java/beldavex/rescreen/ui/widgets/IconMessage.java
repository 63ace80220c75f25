// Stand-in for BeldaVex's ReScreen framework (not published): an icon above a centred message, for empty and
// status states.
package beldavex.rescreen.ui.widgets;

import java.awt.image.BufferedImage;

import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.util.ImageUtils;

public class IconMessage extends AnimatedWidget {
    private final String iconPath;
    private final BufferedImage icon;

    public IconMessage(int x, int y, int width, int height, String message, String iconPath) {
        super(x, y, width, height, message);
        this.iconPath = iconPath;
        this.icon = ImageUtils.loadIcon(iconPath);
        this.active = false;
    }

    @Override
    protected void drawBackground(IDrawContext ctx) {
    }

    @Override
    protected void drawBorder(IDrawContext ctx) {
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        int color = ThemeManager.getColor(ThemeColor.textDark);
        int top = y + Math.max(0, (height - 40) / 2);
        SquareButtonWidget.drawIcon(ctx, icon, iconPath, x + (width - 24) / 2, top, 24, color);
        AnimatedButton.drawLabel(ctx, message, x, top + 28, width, 12, ThemeManager.getColor(ThemeColor.text), true);
    }
}
