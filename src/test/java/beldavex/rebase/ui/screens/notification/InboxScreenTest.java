/*
 * Checks the notification inbox: comments from another account on the user's post show as items,
 * unread ones marked with a leading bullet; Dismiss marks one read without removing it, and Escape
 * or the header's close button go back to Home. Item texts are read from the list buttons and
 * compared with the notifications the API returns.
 */
package beldavex.rebase.ui.screens.notification;

import beldavex.rebase.ui.screens.BeldaVexUiBase;
import beldavex.rebase.ui.screens.HomeScreen;
import beldavex.rescreen.ui.widgets.IconMessage;
import beldavex.rescreen.ui.widgets.MountableButtonWidget;
import beldavex.rescreen.ui.widgets.SquareButtonWidget;
import org.junit.jupiter.api.Test;

import java.util.List;

import static beldavex.rebase.UiDriver.*;
import static beldavex.rebase.beldavex.StubFixture.join;
import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.glfw.GLFW.*;

class InboxScreenTest extends BeldaVexUiBase {
    private static List<String> items() {
        // Items are the list buttons whose text contains New comment on; any other button on the
        // screen is skipped.
        return findAll(MountableButtonWidget.class, w -> text(w).contains("New comment on")).stream().map(w -> text(w)).toList();
    }

    @Test
    void seeNotificationsDismissOneAndLeaveWithEsc() throws Exception {
        loginAs("alex");
        String post = seedPost().id;
        // Two comments from the admin account yield two notifications for the post's author.
        as("SampleDev", "POST", "/feedback/posts/" + post + "/comments", "{\"content\":\"Which files?\"}");
        as("SampleDev", "POST", "/feedback/posts/" + post + "/comments", "{\"content\":\"Fixed now\"}");
        show(new HomeScreen());
        click("Inbox");
        until(() -> items().size() == 2);
        assertTrue(items().stream().allMatch(t -> t.startsWith("• ")), "unread items are marked");
        // Clicks the first Dismiss button found, so exactly one item should lose its bullet.
        click(find(SquareButtonWidget.class, b -> "Dismiss".equals(b.hint)));
        until(() -> items().stream().filter(t -> t.startsWith("• ")).count() == 1);
        assertEquals(2, items().size(), "a dismissed notification stays, read");
        // The server agrees: exactly one notification is now read.
        assertEquals(1, join(api().getNotifications()).stream().filter(n -> n.read).count());
        key(GLFW_KEY_ESCAPE, 0);
        assertInstanceOf(HomeScreen.class, screen());
    }

    @Test
    void emptyInboxAndCloseButton() throws Exception {
        loginAs("SampleDev");
        show(new HomeScreen());
        click("Inbox");
        assertInstanceOf(InboxScreen.class, screen());
        // The admin account has no notifications, so the empty-state message appears once loading
        // ends.
        until(() -> !findAll(IconMessage.class, m -> "No Notifications".equals(text(m))).isEmpty());
        click(headerButton("close.png"));
        assertInstanceOf(HomeScreen.class, screen());
    }
}
