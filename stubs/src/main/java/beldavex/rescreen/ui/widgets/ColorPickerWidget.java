// Stand-in for BeldaVex's ReScreen framework (not published): a floating colour picker (saturation/brightness square,
// hue bar, preview and hex value); OK reports the ARGB colour, x or Esc cancels.
package beldavex.rescreen.ui.widgets;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.function.Consumer;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.core.Widget;

import static org.lwjgl.glfw.GLFW.*;

public class ColorPickerWidget extends AnimatedWidget {
    private static final int S = 100;
    private final Consumer<Integer> onColorConfirm;
    private final int alpha;
    private final float[] hsb;
    private final BufferedImage square = new BufferedImage(S, S, BufferedImage.TYPE_INT_ARGB);
    private final BufferedImage hueBar = new BufferedImage(1, S, BufferedImage.TYPE_INT_ARGB);
    private float shownHue = -1;
    private int drag;
    private final AnimatedButton ok, cancel;

    public ColorPickerWidget(int initialColor, Consumer<Integer> onColorConfirm) {
        super(0, 0, S + 52, S + 34, "");
        this.onColorConfirm = onColorConfirm;
        int a = initialColor >>> 24;
        this.alpha = a == 0 ? 0xFF : a;
        this.hsb = Color.RGBtoHSB((initialColor >> 16) & 0xFF, (initialColor >> 8) & 0xFF, initialColor & 0xFF, null);
        for (int i = 0; i < S; i++) hueBar.setRGB(0, i, Color.HSBtoRGB(i / (float) S, 1, 1));
        ok = new AnimatedButton.Builder().label("OK").size(30, 16).onClick(this::confirm).build();
        cancel = new AnimatedButton.Builder().label("x").size(16, 16).onClick(this::hide).build();
        setPriority(1700);
    }

    private int argb() {
        return (alpha << 24) | (Color.HSBtoRGB(hsb[0], hsb[1], hsb[2]) & 0xFFFFFF);
    }

    private void confirm() {
        hide();
        onColorConfirm.accept(argb());
    }

    public void hide() {
        setVisible(false);
    }

    /** Shows the picker on the current screen, kept inside it. */
    public void show() {
        Screen s = ScreenManager.getInstance().getCurrentScreen();
        if (s != null) {
            s.addDrawableChild(this);
            setPosition(Math.max(0, Math.min(x, s.width - width)), Math.max(0, Math.min(y, s.height - height)));
        }
        setVisible(true);
    }

    private List<Widget> buttons() {
        return List.of(ok, cancel);
    }

    @Override
    public void tick() {
        super.tick();
        WidgetRows.tick(buttons());
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        if (shownHue != hsb[0]) {
            shownHue = hsb[0];
            for (int i = 0; i < S; i++) for (int j = 0; j < S; j++) square.setRGB(i, j, Color.HSBtoRGB(hsb[0], i / (S - 1f), 1 - j / (S - 1f)));
        }
        int sx = x + 5, sy = y + 5, hx = sx + S + 5;
        ctx.drawBufferedImage(square, sx, sy, S, S);
        ctx.drawBufferedImage(hueBar, hx, sy, 12, S);
        int cx = sx + Math.round(hsb[1] * (S - 1)), cy = sy + Math.round((1 - hsb[2]) * (S - 1));
        frame(ctx, cx - 2, cy - 2, cx + 3, cy + 3, 0xFFFFFFFF);
        int hy = sy + Math.round(hsb[0] * (S - 1));
        ctx.fill(hx - 2, hy, hx + 14, hy + 1, 0xFFFFFFFF);
        ctx.fill(hx + 17, sy, x + width - 5, sy + 24, argb());
        ctx.drawText(String.format("#%06X", argb() & 0xFFFFFF), sx, sy + S + 8, ThemeManager.getColor(ThemeColor.text), Config.shadow);
        ok.setPosition(x + width - 55, y + height - 21);
        cancel.setPosition(x + width - 21, y + height - 21);
        for (Widget b : buttons()) b.render(ctx, mouseX, mouseY, 0);
    }

    private void pick(double mx, double my) {
        float fx = (float) (mx - x - 5) / (S - 1), fy = (float) Math.max(0, Math.min(1, (my - y - 5) / (S - 1)));
        if (drag == 1) {
            hsb[1] = Math.max(0, Math.min(1, fx));
            hsb[2] = 1 - fy;
        } else if (drag == 2) {
            hsb[0] = Math.min(fy, 0.999f);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!visible) return false;
        if (!isMouseOver(mouseX, mouseY)) {
            hide();
            return false;
        }
        if (WidgetRows.mouseClicked(buttons(), mouseX, mouseY, button)) return true;
        boolean inY = mouseY >= y + 5 && mouseY < y + 5 + S;
        drag = inY && mouseX >= x + 5 && mouseX < x + 5 + S ? 1 : inY && mouseX >= x + S + 10 && mouseX < x + S + 22 ? 2 : 0;
        pick(mouseX, mouseY);
        return true;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        if (!visible || drag == 0) return false;
        pick(mouseX, mouseY);
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        drag = 0;
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!visible) return false;
        if (keyCode == GLFW_KEY_ENTER || keyCode == GLFW_KEY_KP_ENTER) confirm();
        else if (keyCode == GLFW_KEY_ESCAPE) hide();
        else return false;
        return true;
    }
}
