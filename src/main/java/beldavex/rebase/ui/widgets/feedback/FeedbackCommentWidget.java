/*
 * Draws one comment card: a header with the author's name, an optional OP badge and a relative
 * time, a separator line, then a markdown body and an optional delete button. setWidth derives the
 * card's height from the body's height. Child positions are recomputed from the card's x and y
 * before each draw and each click, so moving the card needs no further call. The delete button
 * exists only when a callback is given and the viewer wrote the comment or is an admin.
 */
package beldavex.rebase.ui.widgets.feedback;

import java.time.Instant;

import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rebase.beldavex.BeldaVexAccount;
import beldavex.rebase.beldavex.api.models.FeedbackModels;
import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.theme.ThemeColor;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.MarkdownWidget;
import beldavex.rescreen.ui.widgets.SquareButtonWidget;
import beldavex.rescreen.util.TimeUtils;

/** One entry of a feedback discussion: author (marked OP), time, the text, and a delete button for own comments or admins. */
public class FeedbackCommentWidget extends AnimatedWidget {
    /**
     * Height of the header row; the body starts this far below the top, and the separator is drawn
     * 3 pixels above it.
     */
    private static final int HEAD = 20;
    private final boolean isOp;
    private final String time;
    private final MarkdownWidget body;
    private final SquareButtonWidget deleteButton;

    public FeedbackCommentWidget(ReScreen screen, int width, FeedbackModels.User user, String content, String createdAt, boolean isOp, Runnable onDelete) {
        // The author's display name becomes the widget's message, or "Unknown" when there is none.
        super(0, 0, width, 0, user != null && user.getDisplayName() != null ? user.getDisplayName() : "Unknown");
        this.isOp = isOp;
        this.time = ago(createdAt);
        // The body is 16 pixels narrower than the card (8 on each side) and never narrower than
        // 40.
        this.body = new MarkdownWidget(content == null ? "" : content, 0, 0, Math.max(40, width - 16), 0);
        BeldaVexAccount me = BeldaVex.getInstance().getAccount();
        // Comparing ids with equals means a missing id on either side never counts as the viewer's
        // own comment.
        boolean mine = me != null && user != null && me.id != null && me.id.equals(user.id);
        // A null button means "no delete", so every later use checks for null.
        this.deleteButton = onDelete == null || !(mine || BeldaVex.getInstance().isAdmin()) ? null
                : new SquareButtonWidget.Builder().imagePath("delete.png").hint("Delete").size(16, 16)
                        .accentType(ThemeManager.getAccent("danger")).onClick(onDelete).build();
        // The superclass was given height 0; this call sets the real height from the laid-out
        // body.
        setWidth(width);
    }

    /** "5 minutes ago" for an ISO-8601 instant; empty when there is none. */
    public static String ago(String isoInstant) {
        // A null or malformed timestamp makes Instant.parse throw, and the catch turns that into
        // an empty time.
        try {
            return TimeUtils.timeSense(Instant.parse(isoInstant).toEpochMilli());
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public void setWidth(int width) {
        super.setWidth(width);
        body.setWidth(Math.max(40, width - 16));
        // Header, body and 6 pixels of bottom padding: a 30-pixel body gives a 56-pixel card.
        setHeight(HEAD + body.getHeight() + 6);
    }

    private void place() {
        body.setPosition(x + 8, y + HEAD);
        // The 16-pixel button sits 20 pixels from the right edge, which leaves a 4-pixel margin.
        if (deleteButton != null) deleteButton.setPosition(x + width - 20, y + 3);
    }

    @Override
    public void tick() {
        super.tick();
        if (deleteButton != null) deleteButton.tick();
    }

    @Override
    protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
        place();
        ctx.drawText(message, x + 8, y + 6, ThemeManager.getColor(ThemeColor.textHover), Config.shadow);
        // The text after the name starts 6 pixels past its end (the name is drawn at x + 8).
        int after = x + 14 + TextRenderer.tr.getWidth(message);
        if (isOp) {
            // The badge spans from after - 2 to after + 18, and after then moves on 24 so the time
            // clears it.
            ctx.fill(after - 2, y + 4, after + 18, y + 16, ThemeManager.getAccent("nice").getAccentDarkColor());
            ctx.drawText("OP", after + 2, y + 6, ThemeManager.getColor(ThemeColor.text), Config.shadow);
            after += 24;
        }
        ctx.drawText(time, after, y + 6, ThemeManager.getColor(ThemeColor.textDark), Config.shadow);
        ctx.fill(x + 6, y + HEAD - 3, x + width - 6, y + HEAD - 2, ThemeManager.getColor(ThemeColor.innerBorder));
        body.render(ctx, mouseX, mouseY, 0);
        if (deleteButton != null) deleteButton.render(ctx, mouseX, mouseY, 0);
    }

    @Override
    public void renderHintOverlay(IDrawContext ctx) {
        if (deleteButton != null) deleteButton.renderHintOverlay(ctx);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Positions are refreshed before the hit test, so a click matches where the button was
        // last placed.
        place();
        return deleteButton != null && deleteButton.mouseClicked(mouseX, mouseY, button);
    }
}
