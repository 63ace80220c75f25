/*
 * Shows the current account: on each tick the label is recomputed from it and, when the avatar URL
 * changes, an asynchronous avatar load starts. The load's result is applied on the screen thread,
 * but only if the URL has not changed in the meantime. Drawing reads the account again and shows
 * the avatar or the label's initial in a square, followed by name, username and e-mail lines or a
 * login hint.
 */
package beldavex.rebase.ui.widgets.account;

import java.awt.image.BufferedImage;
import java.util.Objects;

import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rebase.beldavex.BeldaVexAccount;
import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.widgets.AnimatedWidget;

/** The signed-in BeldaVex account: avatar, display name, username and e-mail; follows every applyAccount. */
public class BeldaVexAccountHeaderWidget extends AnimatedWidget {
    private String avatarUrl;
    private BufferedImage avatar;

    public BeldaVexAccountHeaderWidget(int x, int y, int width, int height) {
        super(x, y, width, height, "");
    }

    @Override
    public void tick() {
        super.tick();
        BeldaVexAccount a = BeldaVex.getInstance().getAccount();
        // Falls back from display name to username to e-mail to an empty string, so an account
        // with only an e-mail shows that e-mail.
        setMessage(a == null ? "Not logged in" : a.displayName != null ? a.displayName : a.username != null ? a.username : Objects.toString(a.email, ""));
        String url = a != null ? a.avatarUrl : null;
        // An unchanged URL, including null both times, returns early, so each URL is loaded only
        // once.
        if (Objects.equals(url, avatarUrl)) return;
        avatarUrl = url;
        // Drops the old image at once, so the previous account's avatar is not shown while the new
        // one loads.
        avatar = null;
        // The result is handed to the screen thread, where drawing reads avatar. The check
        // discards a load that finishes after the URL has changed again. a is non-null here
        // because url is only non-null when a is.
        if (url != null) BeldaVex.loadAvatar(a.id, url).thenAccept(img -> ScreenManager.getInstance().execute(() -> {
            if (url.equals(avatarUrl)) avatar = img;
        }));
    }

    @Override
    protected void drawBackground(IDrawContext ctx) {
        ctx.fill(x, y, x + width, y + height, ThemeManager.getColor(ThemeColor.elementBackground));
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        BeldaVexAccount a = BeldaVex.getInstance().getAccount();
        // The square's side is the height less 8 pixels above and below, and the text begins 12
        // pixels past the square.
        int s = height - 16, tx = x + s + 20;
        ctx.fill(x + 8, y + 8, x + 8 + s, y + 8 + s, ThemeManager.getColor(ThemeColor.innerBackground));
        if (avatar != null) ctx.drawBufferedImage(avatar, x + 8, y + 8, s, s);
        else if (!message.isEmpty()) ctx.drawText(message.substring(0, 1).toUpperCase(), x + 5 + s / 2, y + 4 + s / 2, ThemeManager.getColor(ThemeColor.textDark), Config.shadow);
        ctx.drawText(message, tx, y + height / 2 - 22, ThemeManager.getColor(ThemeColor.textHover), Config.shadow);
        // Signed out, only the label and the hint are drawn.
        if (a == null) {
            ctx.drawText("Log in from the home screen to use your BeldaVex account.", tx, y + height / 2 - 6, ThemeManager.getColor(ThemeColor.textDark), Config.shadow);
            return;
        }
        ctx.drawText(a.username != null ? "@" + a.username : "No username yet", tx, y + height / 2 - 6, ThemeManager.getColor(ThemeColor.text), Config.shadow);
        // Appends "  (admin)" when the instance reports admin rights; a missing e-mail prints as
        // empty.
        ctx.drawText(Objects.toString(a.email, "") + (BeldaVex.getInstance().isAdmin() ? "  (admin)" : ""), tx, y + height / 2 + 10, ThemeManager.getColor(ThemeColor.textDark), Config.shadow);
    }
}
