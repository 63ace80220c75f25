// Stand-in for BeldaVex's ReScreen framework (not published): shows an image scaled into its bounds.
package beldavex.rescreen.ui.widgets;

import java.awt.image.BufferedImage;

import beldavex.rescreen.platform.IDrawContext;

public class ImageWidget extends AnimatedWidget {
    private BufferedImage image;

    public ImageWidget(int x, int y, int width, int height) {
        super(x, y, width, height, "");
    }

    public void setImage(BufferedImage image) {
        this.image = image;
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        if (image != null) ctx.drawBufferedImage(image, x + 1, y + 1, width - 2, height - 2);
    }
}
