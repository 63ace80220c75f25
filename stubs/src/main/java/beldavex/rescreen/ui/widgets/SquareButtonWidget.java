// Stand-in for BeldaVex's ReScreen framework (not published): a square icon button; left click runs action,
// right click runs rightClickAction.
package beldavex.rescreen.ui.widgets;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.util.Identifier;
import beldavex.rescreen.util.ImageUtils;

public class SquareButtonWidget extends AnimatedWidget {
    private static final Map<String, Boolean> NO_ART = new ConcurrentHashMap<>();
    public Runnable action;
    public Runnable rightClickAction;
    private BufferedImage icon;
    private String iconName = "";
    private int rotate;

    public SquareButtonWidget() {
        super(0, 0, 20, 20, "");
    }

    public void setIcon(String path) {
        iconName = path == null ? "" : path;
        icon = rotated(ImageUtils.loadIcon(iconName), rotate);
    }

    public void setIcon(BufferedImage image) {
        iconName = "";
        icon = image;
    }

    @Override
    public void onClick(double mouseX, double mouseY, int button) {
        Runnable r = button == 0 ? action : button == 1 ? rightClickAction : null;
        if (r != null) r.run();
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        int s = Math.max(4, Math.min(width, height) - 6);
        drawIcon(ctx, icon, iconName, x + (width - s) / 2, y + (height - s) / 2, s, textColor);
    }

    /** Draws an icon; icons without bundled art show the first letter of their file name instead. */
    static void drawIcon(IDrawContext ctx, BufferedImage img, String name, int x, int y, int size, int color) {
        if (name != null && !name.isEmpty() && NO_ART.computeIfAbsent(name, n -> ImageUtils.class.getResource("/assets/rescreen/icons/" + n) == null)) {
            String letter = name.startsWith("close") ? "x" : name.substring(0, 1).toUpperCase();
            ctx.drawText(letter, x + (size - 6) / 2, y + (size - 9) / 2 + 1, color, Config.shadow);
        } else if (img != null) {
            ctx.drawPixelArt(img, x, y, size, size);
        }
    }

    private static BufferedImage rotated(BufferedImage img, int degrees) {
        if (img == null || degrees % 360 == 0) return img;
        AffineTransform t = AffineTransform.getRotateInstance(Math.toRadians(degrees), img.getWidth() / 2.0, img.getHeight() / 2.0);
        return new AffineTransformOp(t, AffineTransformOp.TYPE_NEAREST_NEIGHBOR).filter(img, null);
    }

    public static class Builder extends AnimatedWidget.Builder<SquareButtonWidget, Builder> {
        public Builder() {
            super(new SquareButtonWidget());
        }

        @Override
        protected Builder self() {
            return this;
        }

        public Builder identifier(Identifier id) {
            return imagePath(id.path());
        }

        public Builder imagePath(String path) {
            widget.setIcon(path);
            return this;
        }

        public Builder rotate(int degrees) {
            widget.rotate = degrees;
            if (!widget.iconName.isEmpty()) widget.setIcon(widget.iconName);
            return this;
        }

        @Override
        public SquareButtonWidget build() {
            if (widget.action == null) widget.action = widget.onClickAction;
            return super.build();
        }
    }
}
