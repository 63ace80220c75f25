/*
 * Draws a half-transparent accent bar inside a one-pixel inset, with the status text drawn over it
 * by the parent's drawContent. A percentage from 0 to 100 fills the bar to that share, and a
 * negative one draws a quarter-width block that sweeps across on the clock. The widget starts
 * hidden, so a caller must make it visible.
 */
package beldavex.rebase.ui.widgets;

import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.widgets.AnimatedWidget;

/** A progress bar with a status line; hidden until shown; a negative percentage shows work of unknown length. */
public class DownloadProgressWidget extends AnimatedWidget {
    private int percent;

    public DownloadProgressWidget(int x, int y, int width, int height) {
        super(x, y, width, height, "");
        visible = false;
    }

    public void updateProgress(String status, int percent) {
        setMessage(status);
        // Only the top is clamped, so 150 becomes 100 while negatives pass through and pick the
        // sweeping mode.
        this.percent = Math.min(100, percent);
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        // The mask keeps the RGB bits and only the top alpha bit, so an opaque accent is drawn at
        // alpha 0x80.
        int inner = width - 2, color = ThemeManager.getDefaultAccent().getAccentColor() & 0x80FFFFFF;
        if (percent >= 0) {
            ctx.fill(x + 1, y + 1, x + 1 + inner * percent / 100, y + height - 1, color);
        } else {
            // The block moves one pixel every 4 ms. With inner = 100 the cycle is 125 and start
            // runs from -25 to 99, so the block slides in from the left.
            int start = (int) (System.currentTimeMillis() / 4 % (inner + inner / 4)) - inner / 4;
            ctx.fill(x + 1 + Math.max(0, start), y + 1, x + 1 + Math.min(inner, start + inner / 4), y + height - 1, color);
        }
        super.drawContent(ctx, mouseX, mouseY);
    }
}
