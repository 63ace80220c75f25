/*
 * Renders one card in a list of online resources. The icon is fetched on every draw until
 * requested, and the banner only once the card is hovered. Both are downloaded, then downsampled
 * and scaled on a shared two-thread pool, and stored in fields that each frame reads once into
 * locals. Drawing layers a cover-fitted banner under a hover-driven overlay, then the icon with a
 * status badge, the title, authors, a wrapped description, stats and an action hint. A left click
 * opens the resource through the onClick callback; Shift+click with an instance and provider
 * present runs the quick download or update callback instead, and cleanup sets the disposed flag
 * so late image results are dropped.
 */
package beldavex.rebase.ui.widgets.resources;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import beldavex.rebase.instance.Instance;
import beldavex.rebase.resource.InstanceResource;
import beldavex.rebase.resource.provider.IResourceProvider;
import beldavex.rebase.resource.provider.OnlineResource;
import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.theme.Accent;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.util.HttpUtils;
import beldavex.rescreen.util.ImageUtils;
import beldavex.rescreen.util.Notification;

public class OnlineResourceWidget extends AnimatedWidget {
    private static final int ICON_TARGET_SIZE = 64;
    private static final int BANNER_TARGET_WIDTH = 640;
    private static final int BANNER_TARGET_HEIGHT = 200;
    /**
     * Shared by every widget instance; the two daemon threads keep decoding off the calling thread
     * and do not keep the JVM running on exit.
     */
    private static final ExecutorService IMAGE_DECODE_EXECUTOR = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable);
        thread.setName("OnlineResourceWidget-ImageDecode");
        thread.setDaemon(true);
        return thread;
    });

    private final OnlineResource resource;
    private final Instance instance;
    private final IResourceProvider provider;

    private BufferedImage icon;
    private BufferedImage banner;

    private final BufferedImage downloadIcon = ImageUtils.loadIcon("download.png");
    private final BufferedImage favoriteIcon = ImageUtils.loadIcon("heart.png");
    private final BufferedImage installedIcon = ImageUtils.loadIcon("checkmark.png");
    private final BufferedImage updateIcon = ImageUtils.loadIcon("update.png");
    private final java.util.function.Consumer<OnlineResource> onClick;
    private final Runnable onQuickDownload;
    private final Runnable onQuickUpdate;
    
    /**
     * When non-null the resource counts as installed; a non-null availableUpdate on it selects the
     * update badge, the NICE accent and the update hint and click action.
     */
    private InstanceResource installedResource;
    /**
     * Cleared by setInstalledResource once a non-null installed resource arrives; while true it
     * shows the Installed hint and badge and blocks Shift+click downloads.
     */
    private boolean justInstalled;
    private boolean selected;
    /**
     * Volatile because the flag is read by future callbacks running on other threads; the two
     * request flags make each image load a one-shot request.
     */
    private volatile boolean disposed;
    private volatile boolean iconLoadRequested;
    private volatile boolean bannerLoadRequested;

    /**
     * Accents are looked up once per widget at construction, not per frame.
     */
    private final Accent ACCENT_NICE = ThemeManager.getAccent("nice");
    private final Accent ACCENT_CALM = ThemeManager.getAccent("calm");
    private final Accent ACCENT_DEFAULT = ThemeManager.getDefaultAccent();

    /**
     * Starts at the origin with a 200 by 60 size and the title as label; the quick download and
     * update callbacks are null-checked at click time, while instance and provider together decide
     * whether quick actions are offered.
     */
    public OnlineResourceWidget(OnlineResource resource, java.util.function.Consumer<OnlineResource> onClick, 
                                Instance instance, IResourceProvider provider, InstanceResource installedResource,
                                Runnable refreshCallback, Runnable onQuickDownload, Runnable onQuickUpdate) {
        super(0, 0, 200, 60, resource.title);
        
        this.setCursorHoverReactive(true);
        this.resource = resource;
        this.onClick = onClick;
        this.instance = instance;
        this.provider = provider;
        this.installedResource = installedResource;
        this.onQuickDownload = onQuickDownload;
        this.onQuickUpdate = onQuickUpdate;
        
        this.animateElevation = true;
        this.justInstalled = false;
        this.selected = false;
        this.disposed = false;
        this.iconLoadRequested = false;
        this.bannerLoadRequested = false;
    }

    /**
     * The disposed flag is never reset, so any load that completes after this, including one
     * requested again by a later draw, is discarded by its callback.
     */
    public void cleanup() {
        this.disposed = true;
        this.icon = null;
        this.banner = null;
        this.iconLoadRequested = false;
        this.bannerLoadRequested = false;
    }

    /**
     * Called every frame; once the request flag is set it stays set even if the download or decode
     * yields null, so a failed icon is not retried unless cleanup clears the flag.
     */
    private void ensureIconLoaded() {
        if (iconLoadRequested || icon != null || resource.iconUrl == null || resource.iconUrl.isBlank()) {
            return;
        }

        iconLoadRequested = true;
        // The callback runs on whichever thread completes the future, and checks disposed so a
        // widget cleaned up mid-download does not keep the image.
        loadScaledRemoteImage(resource.iconUrl, ICON_TARGET_SIZE, ICON_TARGET_SIZE).thenAccept(img -> {
            if (disposed || img == null) return;
            icon = img;
        });
    }

    /**
     * Only invoked while hovered, so banners are downloaded on first hover rather than for every
     * card in the list.
     */
    private void ensureBannerLoaded() {
        if (bannerLoadRequested || banner != null || resource.bannerUrl == null || resource.bannerUrl.isBlank()) {
            return;
        }

        bannerLoadRequested = true;
        loadScaledRemoteImage(resource.bannerUrl, BANNER_TARGET_WIDTH, BANNER_TARGET_HEIGHT).thenAccept(img -> {
            if (disposed || img == null) return;
            banner = img;
        });
    }

    /**
     * Download failures and decode exceptions both collapse to a null result through
     * exceptionally, so callers only ever test for null.
     */
    private CompletableFuture<BufferedImage> loadScaledRemoteImage(String url, int maxWidth, int maxHeight) {
        if (url == null || url.isBlank()) {
            return CompletableFuture.completedFuture(null);
        }

        return HttpUtils.downloadToMemory(url)
            .thenApplyAsync(bytes -> decodeScaledImage(bytes, maxWidth, maxHeight), IMAGE_DECODE_EXECUTOR)
            .exceptionally(ignored -> null);
    }

    /**
     * Decodes only image index 0 using the first reader ImageIO reports for the bytes; source
     * subsampling cuts decode memory for large images before the smooth final scale, and any
     * exception yields null.
     */
    private BufferedImage decodeScaledImage(byte[] bytes, int maxWidth, int maxHeight) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }

        try (java.io.ByteArrayInputStream byteStream = new java.io.ByteArrayInputStream(bytes);
             ImageInputStream imageStream = ImageIO.createImageInputStream(byteStream)) {
            if (imageStream == null) {
                return null;
            }

            Iterator<ImageReader> readers = ImageIO.getImageReaders(imageStream);
            if (!readers.hasNext()) {
                return null;
            }

            ImageReader reader = readers.next();
            try {
                // Seek-forward-only and ignore-metadata let the reader discard consumed data and
                // skip metadata parsing.
                reader.setInput(imageStream, true, true);

                int sourceWidth = reader.getWidth(0);
                int sourceHeight = reader.getHeight(0);

                javax.imageio.ImageReadParam readParam = reader.getDefaultReadParam();
                // Example: a 1920x1080 banner against 640x200 gives ratios 3 and 5.4, so
                // subsampling 5 decodes about 384x216, which scaleDown then shrinks to 356x200.
                int subsampling = calculateSubsampling(sourceWidth, sourceHeight, maxWidth, maxHeight);
                if (subsampling > 1) {
                    readParam.setSourceSubsampling(subsampling, subsampling, 0, 0);
                }

                BufferedImage decoded = reader.read(0, readParam);
                return scaleDown(decoded, maxWidth, maxHeight);
            } finally {
                reader.dispose();
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Uses the larger axis ratio and floors it, so the subsampled image is never smaller than the
     * target on that axis; a non-positive target on an axis counts as ratio 1 there.
     */
    private int calculateSubsampling(int sourceWidth, int sourceHeight, int maxWidth, int maxHeight) {
        if (sourceWidth <= 0 || sourceHeight <= 0) {
            return 1;
        }

        float widthRatio = maxWidth > 0 ? (float) sourceWidth / (float) maxWidth : 1f;
        float heightRatio = maxHeight > 0 ? (float) sourceHeight / (float) maxHeight : 1f;
        float ratio = Math.max(widthRatio, heightRatio);
        if (ratio <= 1f) {
            return 1;
        }

        int subsampling = (int) Math.floor(ratio);
        return Math.max(1, subsampling);
    }

    /**
     * Only shrinks, never enlarges, and keeps the aspect ratio by taking the smaller of the two
     * axis ratios; the result is always a new ARGB image, and each side is at least one pixel.
     */
    private BufferedImage scaleDown(BufferedImage source, int maxWidth, int maxHeight) {
        if (source == null) {
            return null;
        }

        int width = source.getWidth();
        int height = source.getHeight();
        if (width <= 0 || height <= 0) {
            return source;
        }

        if (width <= maxWidth && height <= maxHeight) {
            return source;
        }

        // Example: 128x128 into 64x64 gives ratio 0.5 and a 64x64 result.
        float ratio = Math.min((float) maxWidth / (float) width, (float) maxHeight / (float) height);
        int targetWidth = Math.max(1, Math.round(width * ratio));
        int targetHeight = Math.max(1, Math.round(height * ratio));

        BufferedImage scaled = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = scaled.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.drawImage(source, 0, 0, targetWidth, targetHeight, null);
        graphics.dispose();

        return scaled;
    }

    /**
     * Cached wrap of the description, rebuilt only when the text width changes, so it does not
     * follow later changes to the description text.
     */
    private String[] wrappedDescription = null;
    private int lastWrappedWidth = -1;

    /**
     * Order matters: the banner is drawn first so everything else sits on top, then the accent,
     * the icon, the scissored text, the stats and the action hint.
     */
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        ensureIconLoaded();
        if (hovered) {ensureBannerLoaded();}
        int iconSize = 48;
        int textX = getX() + iconSize + 10;
        int textWidth = getWidth() - iconSize - 15;

        // Read once into a local because the loader may assign the field from another thread
        // during this frame.
        BufferedImage currentBanner = banner;

        int expandedGradientWidth = currentBanner == null ? getWidth() / 3 : 1;

        float elevationOffset = elevationOffsets.getOrDefault(this.hashCode(), 0f);

        // Banner/fade reveal should be driven by hover independently from avatar/text hover effects.
        float bannerReveal = ThemeManager.getAnimatedValue(uuid.hashCode() + (resource.description != null ? resource.description.hashCode() : 0), hovered ? 0.0f : 1f, 0.2);
        // Target of this animation is 1 when a banner exists and a third of the width otherwise,
        // but the value is used only inside the banner branch.
        int animatedGradientWidth = ThemeManager.getAnimatedValue(uuid.hashCode() + 143, hovered ? expandedGradientWidth : 0, hovered ? 1 : 1.5);

        int globalTextColor = ThemeManager.getColor(ThemeColor.text);
        int globalDarkTextColor = ThemeManager.getColor(ThemeColor.textDark);

        // Cover-fits the banner under a scissor. Example: a 200x60 widget (aspect 3.33) and a
        // 356x200 banner (aspect 1.78) take the else branch: width 200, height about 112, shifted
        // up about 26 and cropped top and bottom.
        if (currentBanner != null){

            ctx.enableScissor(getX() + 1, getY() + 2 + elevationOffset, getX() + getWidth() - 1, getY() + getHeight() - 1 + elevationOffset);

            float widgetAspect = (float) getWidth() / getHeight();
            float bannerAspect = (float) currentBanner.getWidth() / currentBanner.getHeight();
            
            float drawWidth, drawHeight;
            float drawX, drawY;

            if (bannerAspect > widgetAspect) {
                // Banner is wider than widget - scale to height, crop horizontally
                drawHeight = getHeight();
                drawWidth = drawHeight * bannerAspect;
                drawX = getX() + (getWidth() - drawWidth) / 2;
                drawY = getY();
            } else {
                // Banner is taller than widget - scale to width, crop vertically
                drawWidth = getWidth();
                drawHeight = drawWidth / bannerAspect;
                drawX = getX();
                drawY = getY() + (getHeight() - drawHeight) / 2;
            }

            ctx.drawBufferedImage(currentBanner, drawX, drawY, drawWidth, drawHeight);

            // bannerReveal animates to 1 when not hovered and 0 when hovered, so the overlay fully
            // covers the banner in background color at rest and fades away on hover.
            int overlayAlpha = (int) (bannerReveal * 255f);
            int overlayColor = (overlayAlpha << 24) | (bgColor & 0x00FFFFFF);
            ctx.fill((int) drawX, (int) drawY, (int) (drawX + drawWidth + 1), (int) (drawY + drawHeight), overlayColor);

            // Gradient runs between fully transparent and opaque bgColor, which keeps text over
            // the banner readable.
            int transparentBg = (bgColor & 0x00FFFFFF);
            ctx.fillGradient(
                getX() + animatedGradientWidth, getY() + 1,
                getX() + getWidth(), getY() + getHeight() - 1,
                transparentBg, bgColor,
                true
            );

            ctx.disableScissor();

        }

        // Selected wins with the calm accent; installed cards with quick actions get nice when an
        // update exists and calm otherwise. The action-hint block below may set the calm accent
        // again for selected or just-installed cards.
        if (selected) {
            accentType = ACCENT_CALM;
        } else if (canQuickDownload() && installedResource != null) {
            if (installedResource.availableUpdate != null) {
                accentType = ACCENT_NICE;
            } else {
                accentType = ACCENT_CALM;
            }
        } else {
            accentType = ACCENT_DEFAULT;
        }

        BufferedImage currentIcon = icon;
        // The icon is vertically centred and inset 5 pixels from the left; while it is absent a
        // translucent black square of the same size stands in, with no badge.
        if (currentIcon != null) {
            ctx.drawBufferedImage(currentIcon, getX() + 5, getY() + (getHeight() - iconSize)/2f, iconSize, iconSize);

            // Draw installed/update checkmark
            if (selected || installedResource != null || justInstalled){
                // The badge is 10 pixels, placed 12 in from the icon's bottom-right corner, and
                // shows the update icon only when the installed resource has an update.
                BufferedImage statusIcon = (installedResource != null && installedResource.availableUpdate != null)
                    ? updateIcon : installedIcon;
                ctx.drawPixelArt(statusIcon, 
                        getX() + 5 + iconSize - 12, 
                        getY() + (getHeight() - iconSize)/2f + iconSize - 12, 
                        10, 10);
            }

        } else {
            ctx.fill(getX() + 5, getY() + (getHeight() - iconSize)/2, 
                    getX() + 5 + iconSize, getY() + (getHeight() - iconSize)/2 + iconSize, 
                    0x80000000);
        }

        // Scissor Text rendering to stay within bounds
        ctx.enableScissor(getX() + 1, getY() + 1, getX() + getWidth() - 1, getY() + getHeight() - 1);

        // Title
        String title = resource.title != null ? resource.title : "Unknown";
        ctx.drawText(title, textX, getY() + 6, globalTextColor, Config.shadow);

        // Authors
        String authorsText = "by ";
        // Multiple authors are joined with commas; an absent or empty list shows "by Unknown".
        if (resource.authors != null && !resource.authors.isEmpty()) {
            authorsText += String.join(", ", resource.authors);
        } else {
            authorsText += "Unknown";
        }
        ctx.drawText(authorsText, textX, getY() + 18, globalDarkTextColor, Config.shadow);

        // Description
        if (resource.description != null) {
            if (wrappedDescription == null || lastWrappedWidth != textWidth) {
                wrappedDescription = wrapText(resource.description, textWidth);
                lastWrappedWidth = textWidth;
            }

            // Lines are spaced 11 pixels apart from 30 below the top, and each line's color
            // animation is keyed by its index and text.
            for (int i = 0; i < wrappedDescription.length; i++) {
                int targetColor = hovered ? globalTextColor : globalDarkTextColor;
                ctx.drawText(wrappedDescription[i], textX, getY() + 30 + i * 11, ThemeManager.getAnimatedColor(uuid.hashCode() + i + wrappedDescription[i].hashCode(), hovered ? 0x04888888 : targetColor), Config.shadow);
            }
        }

        ctx.disableScissor();

        String downloads = formatCount(resource.downloads);
        String followers = formatCount(resource.followers);

        // Stats share the first description row; the download and favorite icons are drawn only
        // while hovered, but their space is always reserved.
        int downloadsWidth = TextRenderer.tr.getWidth(downloads);
        int followersWidth = TextRenderer.tr.getWidth(followers);

        int statsIconSize = 8;
        int iconTextGap = 2;
        int statGap = 6;
        int statsY = getY() + 30;

        // Fades to the background RGB with zero alpha when not hovered; stats are skipped only
        // when the animated color is exactly 0.
        int secondTextColor = ThemeManager.getAnimatedColor(uuid.hashCode() + "Click To Open".hashCode(), hovered ? globalTextColor : bgColor & 0x00FFFFFF);

        if (secondTextColor != 0){
            int cursorX = textX;

            int downloadsTotal = statsIconSize + iconTextGap + downloadsWidth;
            // Stats are laid out left to right and dropped when they overflow: downloads first,
            // followers only if both fit. Example: with a 137 pixel text width and a 20 pixel
            // downloads label, the cursor moves 36 pixels, so a 25 pixel followers label needs 71
            // and fits.
            if (downloadsTotal <= textWidth) {
                if (hovered) ctx.drawPixelArt(downloadIcon, cursorX, statsY, statsIconSize, statsIconSize);
                cursorX += statsIconSize + iconTextGap;
                ctx.drawText(downloads, cursorX, statsY, secondTextColor, Config.shadow);
                cursorX += downloadsWidth + statGap;

                int followersTotal = statsIconSize + iconTextGap + followersWidth;
                if (cursorX - textX + followersTotal <= textWidth) {
                    if (hovered) ctx.drawPixelArt(favoriteIcon, cursorX, statsY, statsIconSize, statsIconSize);
                    cursorX += statsIconSize + iconTextGap;
                    ctx.drawText(followers, cursorX, statsY, secondTextColor, Config.shadow);
                }
            }
        }

        String actionText;
        if (selected){
            actionText = "Selected";
            accentType = ACCENT_CALM;
        } else if (justInstalled) {
            actionText = "Installed";
            accentType = ACCENT_CALM;
        } else if (hasShiftDown() && canQuickDownload()) {
            if (installedResource != null) {
                if (installedResource.availableUpdate != null) {
                    actionText = "Shift+Click to Update";
                } else {
                    actionText = "Installed";
                }
            } else {
                actionText = "Shift+Click to Download";
            }
        } else {
            actionText = "Click To View";
        }

        ctx.drawText(actionText, textX, getY() + getHeight() - 12, secondTextColor, hovered);

    }

    /**
     * Only button 0 reacts. Shift+click with quick actions available updates an installed resource
     * when an update and callback exist and otherwise shows an info notification. For a resource
     * not yet installed it downloads unless the card was just installed. Every other left click,
     * including Shift+click without an instance or provider, goes to onClick.
     */
    @Override
    public void onClick(double mouseX, double mouseY, int button) {
        if (button == 0) {
            if (hasShiftDown() && canQuickDownload()) {
                if (installedResource != null) {
                    if (installedResource.availableUpdate != null && onQuickUpdate != null) {
                        onQuickUpdate.run();
                    } else {
                        new Notification("Already Installed", resource.title + " is already up-to-date.", Notification.Type.INFO);
                    }
                } else if (!justInstalled) {
                    if (onQuickDownload != null) {
                        onQuickDownload.run();
                    }
                }
            } else {
                onClick.accept(resource);
            }
        }
    }

    /**
     * Both instance and provider are needed; this gates the installed accents, the Shift hints and
     * the Shift+click actions.
     */
    private boolean canQuickDownload() {
        return instance != null && provider != null;
    }

    public OnlineResource getResource() {
        return resource;
    }

    /**
     * A non-null value clears justInstalled; passing null leaves that flag unchanged.
     */
    public void setInstalledResource(InstanceResource installedResource) {
        this.installedResource = installedResource;
        if (this.installedResource != null) {
            this.justInstalled = false;
        }
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Greedy per-character wrap measured with TextRenderer widths after normalizing CR and CRLF to
     * LF; the result holds at most two lines. The first overflow starts a second line, and the
     * next overflow truncates that line with an ellipsis and returns at once. Empty source lines
     * add nothing.
     */
    private String[] wrapText(String text, int maxWidth) {
        if (text == null) {
            return new String[0];
        }

        String ellipsis = "...";
        java.util.List<String> result = new java.util.ArrayList<>();
        String[] rawLines = text.replace("\r\n", "\n").replace("\r", "\n").split("\n", -1);
        boolean overflow = false;

        for (String rawLine : rawLines) {
            if (result.size() >= 2) {
                overflow = true;
                break;
            }

            StringBuilder current = new StringBuilder();

            for (int i = 0; i < rawLine.length(); i++) {
                char c = rawLine.charAt(i);
                String test = current.toString() + c;

                if (TextRenderer.tr.getWidth(test) > maxWidth) {
                    if (!result.isEmpty()) {
                        // Trims characters until the line plus ellipsis fits; if even the ellipsis
                        // alone is too wide the line becomes just the ellipsis.
                        while (!current.isEmpty() && TextRenderer.tr.getWidth(current + ellipsis) > maxWidth) {
                            current.deleteCharAt(current.length() - 1);
                        }
                        current.append(ellipsis);
                        result.add(current.toString());
                        return result.toArray(new String[0]);
                    } else {
                        result.add(current.toString());
                        current = new StringBuilder(String.valueOf(c));
                    }
                } else {
                    current.append(c);
                }
            }

            if (!current.isEmpty()) {
                result.add(current.toString());
            }
        }

        // Set only when a third source line exists after two lines are filled; the second line
        // then gains an ellipsis unless it already ends with one.
        if (overflow) {
            // Add ellipsis to the last line to indicate it's truncated
            String last = result.getLast();
            if (!last.endsWith(ellipsis)) {
                StringBuilder sb = new StringBuilder(last);
                while (!sb.isEmpty() && TextRenderer.tr.getWidth(sb + ellipsis) > maxWidth) {
                    sb.deleteCharAt(sb.length() - 1);
                }
                sb.append(ellipsis);
                result.set(result.size() - 1, sb.toString());
            }
        }

        return result.toArray(new String[0]);
    }

    /**
     * Picks the exponent as the floor of the base-1000 logarithm and formats one decimal with the
     * k, M, G, T, P or E suffix. Example: 1234 gives 1.2k; values below 1000, negatives included,
     * print unchanged.
     */
    private String formatCount(long count) {
        if (count < 1000) return String.valueOf(count);
        int exp = (int) (Math.log(count) / Math.log(1000));
        // Example: 999950 first gets exponent 1, but 999.95 times 10 rounds to 10000, so the
        // exponent becomes 2 and the output is 1.0M instead of 1000.0k.
        if (Math.round(count / Math.pow(1000, exp) * 10) >= 10000) exp++; // 999.95k and up: 1.0M
        return String.format("%.1f%c", count / Math.pow(1000, exp), "kMGTPE".charAt(exp-1));
    }

}
