// Stand-in for BeldaVex's ReScreen framework (not published): loads the bundled UI icons. Art that is not
// bundled (the stand-in ships none) becomes a blank placeholder.
package beldavex.rescreen.util;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImageUtils {
    private static final Map<String, BufferedImage> icons = new ConcurrentHashMap<>();

    public static BufferedImage loadIcon(String fileName) {
        if (fileName == null) fileName = "";
        return icons.computeIfAbsent(fileName, name -> {
            try (InputStream in = ImageUtils.class.getResourceAsStream("/assets/rescreen/icons/" + name)) {
                BufferedImage img = in == null ? null : ImageIO.read(in);
                if (img != null) return img;
            } catch (Exception e) {
                System.err.println("Cannot read icon " + name + ": " + e.getMessage());
            }
            return new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        });
    }
}
