/*
 * Shows the user's notifications as a scrollable single-column list fetched asynchronously from
 * the API. init builds the header and container and then calls loadNotifications. The fetch result
 * is handed to ScreenManager.execute, which clears the container and then either centres an
 * empty-state message or adds one button widget per notification. Dismissing an unread
 * notification marks it read through the API and then reloads the whole list. Escape or the close
 * icon returns to the parent screen.
 */
package beldavex.rebase.ui.screens.notification;

import java.time.Instant;

import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rebase.beldavex.api.models.FeedbackModels;
import beldavex.rescreen.config.Config;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.rescreen.Container;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.rescreen.layout.ManagedLayout;
import beldavex.rescreen.ui.widgets.IconMessage;
import beldavex.rescreen.ui.widgets.MountableButtonWidget;
import beldavex.rescreen.ui.widgets.SquareButtonWidget;
import beldavex.rescreen.util.Identifier;
import beldavex.rescreen.util.TimeUtils;

import static org.lwjgl.glfw.GLFW.*;

public class InboxScreen extends ReScreen {
    private final Screen parent;
    private Container mainContainer;
    /**
     * Starts hidden in init and is shown only when a load returns no notifications;
     * updatePositions keeps it centred while visible.
     */
    private IconMessage emptyMessage = new IconMessage(0, 0, 64, 64, "No Notifications", "zz.png");

    public InboxScreen(Screen parent) {
        this.parent = parent;
    }

    public String getDesktopAppId() {
        return "inbox";
    }

    public String getDesktopAppTitle() {
        return "Inbox";
    }

    public String getDesktopAppIconPath() {
        return "chat.png";
    }

    @Override
    public void init() {
        super.init();
        this.emptyMessage.setVisible(false);
        this.addDrawableChild(emptyMessage).setPriority(4);
        if (!Config.desktopMode) {
            header().addRight("close.png", this::close, "");
        }
        header().build();

        // The container sits below the 36-pixel header with a 5-pixel margin on the sides and
        // bottom; for example, a 400x300 screen gives a 390x259 area at (5, 36).
        this.mainContainer = this.createContainer("inbox", 5, 36, width - 10, height - 36 - 5);
        this.mainContainer.layout(new ManagedLayout()).padding(10).columns(1).scrolling(true);
        this.setActiveContainer(mainContainer);

        loadNotifications();
    }

    private void loadNotifications() {
        BeldaVex.getInstance().getApi().getNotifications().thenAccept(list -> {
            // Widget changes are passed through ScreenManager.execute rather than made directly in
            // the future's callback.
            ScreenManager.getInstance().execute(() -> {
                // Clearing first stops a reload after markRead from duplicating entries.
                this.mainContainer.clearWidgets();
                if (list.isEmpty()) {
                    // For a 400-wide screen and the 64-wide message, x = (400 - 64) / 2 = 168.
                    emptyMessage.setX((width - emptyMessage.getWidth()) / 2);
                    emptyMessage.setY((height - emptyMessage.getHeight()) / 2);
                    emptyMessage.setVisible(true);
                } else {
                    for (FeedbackModels.Notification n : list) {
                        addNotificationWidget(n);
                    }
                }
            });
        });
    }

    private void addNotificationWidget(FeedbackModels.Notification n) {
        String timeStr = "";
        try {
            // A null or unparsable createdAt throws, and the catch leaves timeStr empty instead of
            // dropping the row.
            timeStr = TimeUtils.timeSense(Instant.parse(n.createdAt).toEpochMilli());
        } catch (Exception ignored) {}

        // A bullet prefix marks the notification as unread.
        String title = (n.read ? "" : "• ") + n.title;
        String content = n.content.replace("\n", " ");
        // Newlines are flattened and text over 60 characters is cut to 57 plus "...", so a
        // 75-character body shows as 60 characters.
        if (content.length() > 60) content = content.substring(0, 57) + "...";

        SquareButtonWidget dismissBtn = new SquareButtonWidget.Builder()
                .identifier(Identifier.icon("check.png"))
                .hint("Dismiss")
                .onClick(() -> markRead(n.id)).build();
        // Read notifications keep the button but hide it, leaving nothing to dismiss.
        if (n.read) dismissBtn.visible = false;

        MountableButtonWidget widget = new MountableButtonWidget.Builder(title)
                .hiddenText(timeStr)
                .description(content)
                .iconPath("message.png")
                .addButton(dismissBtn)
                .build();

        if (!n.read) {
            widget.setAccent(ThemeManager.getAccent("nice"));
        }

        this.mainContainer.addWidget(widget);
    }

    private void markRead(String id) {
        // The reload runs only after the API future completes normally, so the bullet, accent and
        // button reflect the new read state; if the future fails, thenRun skips the reload.
        BeldaVex.getInstance().getApi().markNotificationRead(id).thenRun(() -> {
            ScreenManager.getInstance().execute(this::loadNotifications);
        });
    }

    @Override
    public void updatePositions() {
        super.updatePositions();
        // Re-centres the message after a resize, using the same arithmetic as loadNotifications.
        if (emptyMessage.isVisible()) {
            emptyMessage.setX((width - emptyMessage.getWidth()) / 2);
            emptyMessage.setY((height - emptyMessage.getHeight()) / 2);
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape is consumed here, so it never reaches the base class key handling.
        if (keyCode == GLFW_KEY_ESCAPE) {
            this.close();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void close() {
        // Closing replaces this screen with the one passed to the constructor.
        ScreenManager.getInstance().setScreen(parent);
    }
}
