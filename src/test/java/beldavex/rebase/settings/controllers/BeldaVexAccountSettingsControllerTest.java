/*
 * Drives the Account tab, reached from the home screen through Settings, while signed in through
 * loginAs from BeldaVexUiBase. After each change made in the UI, api() reads the account back to
 * confirm the change took effect on the server. Covers the staging toggle that only a developer
 * account sees, profile editing including a refused taken username, and uploading and removing an
 * avatar.
 */
package beldavex.rebase.settings.controllers;

import beldavex.rebase.Rebase;
import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rebase.ui.screens.BeldaVexUiBase;
import beldavex.rebase.ui.screens.HomeScreen;
import beldavex.rebase.ui.widgets.account.BeldaVexAccountHeaderWidget;
import beldavex.rescreen.ui.settings.Setting;
import beldavex.rescreen.ui.widgets.PopupWidget;
import beldavex.rescreen.ui.widgets.ToggleWidget;
import org.junit.jupiter.api.Test;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import static beldavex.rebase.UiDriver.*;
import static beldavex.rebase.beldavex.StubFixture.join;
import static org.junit.jupiter.api.Assertions.*;

class BeldaVexAccountSettingsControllerTest extends BeldaVexUiBase {
    /**
     * Every test first signs in, then comes here, so the header shows the signed-in account.
     */
    private void openAccountTab() {
        show(new HomeScreen());
        click(first("Settings"));
        tab("Account");
    }

    @Test
    void accountPanelWithTheStagingOptionForDevelopers() throws Exception {
        loginAs("SampleDev");
        openAccountTab();
        assertEquals("Sample Dev", text(find(BeldaVexAccountHeaderWidget.class, h -> true)));
        // For this account the tab's only toggle is the staging switch; one click turns the
        // staging API flag on in the config.
        click(find(ToggleWidget.class, t -> true));
        assertTrue(Rebase.get().getConfigManager().isUseStagingApi());
    }

    @Test
    void noStagingOptionForOtherAccounts() throws Exception {
        loginAs("alex");
        openAccountTab();
        assertEquals("Alex", text(find(BeldaVexAccountHeaderWidget.class, h -> true)));
        // For an account that is not a developer, no setting is labelled "Developer".
        assertTrue(findAll(Setting.class, s -> "Developer".equals(text(s))).isEmpty());
    }

    @Test
    void editDisplayNameAndUsernameButNotToATakenOne() throws Exception {
        loginAs("SampleDev");
        openAccountTab();
        click("Edit Profile");
        // "alex" is the other test account's username, so saving must fail and the username on the
        // server must stay SampleDev.
        fill(input("Username"), "alex");
        click(hinted("Save"));
        until(() -> toast("Username Not Available"));
        assertEquals("SampleDev", join(api().getAccount()).username);
        fill(input("Username"), "sam");
        fill(input("Display Name"), "Sam");
        click(hinted("Save"));
        // Waits on the shared display name, which changes only once the save has gone through.
        until(() -> "Sam".equals(BeldaVex.getInstance().getDisplayName()));
        assertEquals("sam", join(api().getAccount()).username);
        assertTrue(findAll(PopupWidget.class, p -> p.getTitle().equals("Edit Profile")).isEmpty(), "the popup closes");
        assertEquals("Sam", text(find(BeldaVexAccountHeaderWidget.class, h -> true)));
    }

    @Test
    void theUploadedAvatarShowsAndCanBeRemoved() throws Exception {
        loginAs("SampleDev");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        // Uploads an 8×8 PNG through the API and applies the returned account before opening the
        // tab, so the header has an avatar to show.
        BeldaVex.getInstance().applyAccount(join(api().uploadAvatar(png.toByteArray(), "image/png", "me.png")));
        openAccountTab();
        BeldaVexAccountHeaderWidget header = find(BeldaVexAccountHeaderWidget.class, h -> true);
        // The header's avatar field is read by reflection. It turns non-null once the image is
        // shown and back to null after removal.
        until(() -> field(header, "avatar") != null);
        click(hinted("Remove Avatar"));
        until(() -> field(header, "avatar") == null);
        assertNull(join(api().getAccount()).avatarUrl);
    }
}
