/*
 * Checks the BeldaVex login screen against the fresh stub that BeldaVexUiBase starts for each
 * test. startLogin goes from Home into the browser login and waits for the "Waiting..." label.
 * browserLogin then plays the browser by opening the login address found in the log. The tests
 * check the return to Home and the toast after a login, what happens after a cancel or Escape, and
 * the profile popup for an account without a profile.
 */
package beldavex.rebase.ui.screens.auth;

import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rebase.ui.screens.BeldaVexUiBase;
import beldavex.rebase.ui.screens.HomeScreen;
import beldavex.rescreen.ui.widgets.PopupWidget;
import org.junit.jupiter.api.Test;

import static beldavex.rebase.UiDriver.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.glfw.GLFW.*;

class BeldaVexLoginScreenTest extends BeldaVexUiBase {
    private void startLogin() {
        show(new HomeScreen());
        click("Log in");
        assertInstanceOf(BeldaVexLoginScreen.class, screen());
        click("Log In via Browser");
        // The "Waiting..." label shows that the login was started before the browser step runs.
        assertEquals("Waiting...", text(labelled("Waiting...")));
    }

    @Test
    void logInThroughTheBrowser() throws Exception {
        startLogin();
        browserLogin("SampleDev");
        until(() -> screen() instanceof HomeScreen);
        assertTrue(toast("Logged in as Sample Dev"));
        assertNotNull(labelled("Sample Dev"), "the home entry shows the account's name");
    }

    @Test
    void cancelALogin() throws Exception {
        startLogin();
        click("Cancel");
        assertInstanceOf(HomeScreen.class, screen());
        try {
            browserLogin("SampleDev");
        } catch (java.io.IOException ignored) {
            // the login's callback listener is gone
        }
        // One frame runs any UI task the cancelled login left behind, then the account must still
        // be logged out.
        frame();
        assertFalse(BeldaVex.getInstance().isLoggedIn());
        assertNotNull(labelled("Log in"));
    }

    @Test
    void escLeavesTheLoginScreenOpenedByFeedback() {
        show(new HomeScreen());
        click("Feedback"); // logged out: the login screen comes first
        assertInstanceOf(BeldaVexLoginScreen.class, screen());
        key(GLFW_KEY_ESCAPE, 0);
        assertInstanceOf(HomeScreen.class, screen());
    }

    @Test
    void firstLoginAsksForTheMissingProfile() throws Exception {
        startLogin();
        browserLogin("newbie");
        until(() -> !findAll(PopupWidget.class, p -> p.getTitle().equals("Complete Your Profile")).isEmpty());
        // A username the stub already holds is tried first, so Save must give the "Username Not
        // Available" toast; then a free name is entered.
        fill(input("Username"), "alex");
        fill(input("Display Name"), "New Bie");
        click(hinted("Save"));
        until(() -> toast("Username Not Available"));
        fill(input("Username"), "newbie");
        click(hinted("Save"));
        until(() -> screen() instanceof HomeScreen);
        assertEquals("newbie", BeldaVex.getInstance().getUsername());
        assertTrue(BeldaVex.getInstance().getAccount().profileComplete);
        assertNotNull(labelled("New Bie"));
    }
}
