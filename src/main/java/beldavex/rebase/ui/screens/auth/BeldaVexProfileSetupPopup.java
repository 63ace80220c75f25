/*
 * Shows a fixed-size popup prefilled with the account's current username and display name, or
 * empty fields when they are unset; its Save button passes the trimmed inputs to save. save
 * requires both values, asks the API whether the username is free, then updates the account. It
 * handles the outcome on the UI thread: on success the account is applied locally, the popup is
 * hidden and onDone runs.
 */
package beldavex.rebase.ui.screens.auth;

import java.util.Objects;
import java.util.concurrent.CompletionException;

import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rebase.beldavex.api.BeldaVexApiClient;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.widgets.MarkdownWidget;
import beldavex.rescreen.ui.widgets.PopupWidget;
import beldavex.rescreen.ui.widgets.TextInputWidget;
import beldavex.rescreen.util.Notification;

/** After a first login: asks for the username and display name the account's profile still lacks. */
public class BeldaVexProfileSetupPopup {
    public static void show(ReScreen screen, Runnable onDone) {
        BeldaVex bv = BeldaVex.getInstance();
        TextInputWidget username = new TextInputWidget.Builder().text(Objects.toString(bv.getUsername(), "")).placeholder("Username").build();
        TextInputWidget displayName = new TextInputWidget.Builder().text(Objects.toString(bv.getDisplayName(), "")).placeholder("Display Name").build();
        PopupWidget.Builder builder = new PopupWidget.Builder("Complete Your Profile").size(340, 120).setResizable(false);
        builder.addRow("", true, 24, new MarkdownWidget("Choose how others see you on BeldaVex.", 0, 0, 300, 24));
        builder.addRow("Username", true, 20, username);
        builder.addRow("Display Name", true, 20, displayName);
        // builder.getWidget() is evaluated when Save is clicked, after build() has run, not while
        // the popup is still being built.
        builder.addTitleButton(() -> save(builder.getWidget(), username.getText().trim(), displayName.getText().trim(), onDone), "Save", ThemeManager.getAccent("nice"));
        PopupWidget popup = builder.build();
        screen.addDrawableChild(popup);
        popup.show();
    }

    private static void save(PopupWidget popup, String username, String displayName, Runnable onDone) {
        if (username.isEmpty() || displayName.isEmpty()) {
            new Notification("Error", "Username and Display Name Required", Notification.Type.ERROR);
            return;
        }
        BeldaVexApiClient api = BeldaVex.getInstance().getApi();
        api.isUsernameAvailable(username).thenCompose(available -> {
            // Wrapping the reason in CompletionException fails the chain so updateAccount is
            // skipped, and keeps the reason as the cause that the handler below unwraps.
            if (!available) throw new CompletionException(new IllegalStateException("Username Not Available"));
            return api.updateAccount(username, displayName);
        }).whenComplete((account, e) -> ScreenManager.getInstance().execute(() -> {
            if (account == null) {
                // A null account stands for every failure here: a taken username or an error from
                // either call. The message comes from the unwrapped cause, or a generic one when
                // there is none.
                Throwable cause = e instanceof CompletionException && e.getCause() != null ? e.getCause() : e;
                new Notification("Error", cause != null ? cause.getMessage() : "Profile Update Failed", Notification.Type.ERROR);
                return;
            }
            BeldaVex.getInstance().applyAccount(account);
            popup.hide();
            new Notification("Saved", "Profile Complete", Notification.Type.SUCCESS);
            // onDone is optional, and it runs only after the profile is saved.
            if (onDone != null) onDone.run();
        }));
    }
}
