// Stand-in for BeldaVex's ReScreen framework (not published): a container showing images as a grid of tiles
// (loaded over HTTP); clicking a tile opens it full size over the container until closed.
package beldavex.rescreen.ui.rescreen;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.util.HttpUtils;

import java.awt.image.BufferedImage;
import java.util.List;

public class GalleryContainer extends Container {
    private GalleryMode mode = GalleryMode.RESOURCE_OVERVIEW;
    private Tile open;

    public enum GalleryMode { RESOURCE_OVERVIEW }

    public record GalleryItem(String url, String rawUrl, BufferedImage image, String title, String description,
                              long createdEpochMs, Object payload) {
    }

    public GalleryContainer(String id, int x, int y, int w, int h) {
        super(id, x, y, w, h);
        columns(3).padding(5).scrolling(true);
    }

    public GalleryContainer mode(GalleryMode mode) { this.mode = mode; return this; }

    public void setItems(List<GalleryItem> items) {
        clearWidgets();
        open = null;
        for (GalleryItem item : items) addWidget(new Tile(item));
    }

    public boolean isOverlayOpen() { return open != null; }

    public void closeOverlayView() { open = null; }

    @Override
    public void render(IDrawContext ctx, int mouseX, int mouseY, float delta) {
        super.render(ctx, mouseX, mouseY, delta);
        if (open == null) return;
        int vw = getEffectiveWidth(), vh = height;
        ctx.fill(x, y, x + vw, y + vh, 0xE0000000);
        BufferedImage img = open.image;
        if (img != null) {
            float s = Math.min((vw - 20f) / img.getWidth(), (vh - 40f) / img.getHeight());
            float w = img.getWidth() * s, h = img.getHeight() * s;
            ctx.drawBufferedImage(img, x + (vw - w) / 2, y + 10 + (vh - 40 - h) / 2, w, h);
        }
        String title = open.item.title() == null ? "" : open.item.title();
        ctx.drawText(title, x + 10, y + vh - 20, ThemeManager.getColor(ThemeColor.text), Config.shadow);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (open != null && isMouseOver(mouseX, mouseY)) {
            open = null;
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private class Tile extends AnimatedWidget {
        private final GalleryItem item;
        private BufferedImage image;

        Tile(GalleryItem item) {
            super(0, 0, 100, 140, item.title());
            this.item = item;
            this.image = item.image();
            String url = item.url() != null ? item.url() : item.rawUrl();
            if (image == null && url != null) {
                HttpUtils.loadImage(url).thenAccept(img -> ScreenManager.getInstance().execute(() -> image = img));
            }
        }

        @Override
        public void onClick(double mouseX, double mouseY, int button) {
            open = this;
        }

        @Override
        protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
            if (image != null) {
                float s = Math.min((width - 8f) / image.getWidth(), (height - 26f) / image.getHeight());
                ctx.drawBufferedImage(image, x + (width - image.getWidth() * s) / 2, y + 4, image.getWidth() * s, image.getHeight() * s);
            }
            ctx.enableScissor(x + 4, y + height - 18, x + width - 4, y + height - 4);
            ctx.drawText(message, x + 6, y + height - 15, textColor, Config.shadow);
            ctx.disableScissor();
        }
    }
}
