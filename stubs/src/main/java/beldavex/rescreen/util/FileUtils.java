// Stand-in for BeldaVex's ReScreen framework (not published): clipboard access and an image file picker.
package beldavex.rescreen.util;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.nio.file.Path;
import java.util.function.Consumer;

public class FileUtils {
    private static String fallbackClipboard; // used when there is no system clipboard (headless)

    public static void setClipboard(String text) {
        fallbackClipboard = text;
        try {
            if (!GraphicsEnvironment.isHeadless()) {
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
            }
        } catch (Exception e) {
            System.err.println("Clipboard unavailable: " + e.getMessage());
        }
    }

    public static String getClipboard() {
        try {
            if (!GraphicsEnvironment.isHeadless()) {
                return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
            }
        } catch (Exception e) {
            return fallbackClipboard;
        }
        return fallbackClipboard;
    }

    /** Opens a Swing file chooser for images on the event thread; calls back with the file, or null on cancel. */
    public static void pickImageFileAsync(String dialogTitle, Consumer<Path> onPicked) {
        if (GraphicsEnvironment.isHeadless()) {
            onPicked.accept(null);
            return;
        }
        SwingUtilities.invokeLater(() -> {
            JFileChooser chooser = new JFileChooser();
            chooser.setDialogTitle(dialogTitle);
            chooser.setFileFilter(new FileNameExtensionFilter("Images", "png", "jpg", "jpeg", "gif", "webp", "bmp"));
            Path picked = chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION
                    ? chooser.getSelectedFile().toPath() : null;
            onPicked.accept(picked);
        });
    }
}
