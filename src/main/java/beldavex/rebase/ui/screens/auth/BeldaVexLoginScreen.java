/*
 * Runs a browser-based sign-in through the BeldaVex singleton and shows its progress with a status
 * message and two buttons. performLogin sets loggingIn and starts the login future. Its completion
 * is handed to ScreenManager.execute, where the result is dropped if cancel or close has already
 * cleared loggingIn. On success it picks a name to greet, fetches the account, and then runs
 * onSuccess, returns to the parent, or shows the profile setup popup first. updatePositions
 * repeats init's centre offsets so the widgets stay centred after a resize.
 */
package beldavex.rebase.ui.screens.auth;

import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.widgets.AnimatedButton;
import beldavex.rescreen.ui.widgets.IconMessage;
import beldavex.rescreen.util.Notification;

public class BeldaVexLoginScreen extends ReScreen {
    private final Runnable onSuccess;
    private AnimatedButton loginButton;
    private AnimatedButton cancelButton;
    private IconMessage statusMessage;
    /**
     * Blocks repeated clicks and also marks a login as still wanted; closeScreen resets it so late
     * results are ignored.
     */
    private boolean loggingIn = false;
    private final Screen parent;
    /**
     * Passed straight to login(), so setForceLogin only has an effect if it is called before the
     * button is pressed.
     */
    private boolean forceLogin = false;

    public BeldaVexLoginScreen(Screen parent, Runnable onSuccess) {
        this.onSuccess = onSuccess;
        this.parent = parent;
    }

    public String getDesktopAppId() {
        return "beldavex-login";
    }

    public String getDesktopAppTitle() {
        return "BeldaVex Login";
    }

    public boolean shouldForceSuperScreen() {
        return true;
    }

    @Override
    public void init() {
        super.init();
        int centerX = width / 2;
        int centerY = height / 2;

        // The 200-wide box starts at centerX - 100 so it is centred; the 160-wide buttons use
        // centerX - 80 for the same reason.
        statusMessage = new IconMessage(centerX - 100, centerY - 80, 200, 60, "Welcome to BeldaVex", "beldavex.png");
        addDrawableChild(statusMessage);

        loginButton = new AnimatedButton.Builder()
                .label("Log In via Browser")
                .onClick(this::performLogin)
                .pos(centerX - 80, centerY + 20)
                .size(160, 30)
                .build();
        addDrawableChild(loginButton);

        cancelButton = new AnimatedButton.Builder()
                .label("Cancel")
                .onClick(() -> {
                    BeldaVex.getInstance().cancelLogin();
                    closeScreen();
                })
                .pos(centerX - 80, centerY + 55)
                .size(160, 30)
                .visible(false)
                .build();
        addDrawableChild(cancelButton);
    }

    private void performLogin() {
        if (loggingIn) return;
        loggingIn = true;
        cancelButton.setVisible(true);
        loginButton.setActive(false);
        loginButton.setMessage("Waiting...");
        statusMessage.setMessage("Please complete login in your browser...");

        BeldaVex.getInstance().login(forceLogin).whenComplete((v, e) -> {
            // The future may complete off the screen thread, so every widget change is queued
            // through execute.
            ScreenManager.getInstance().execute(() -> {
                // If Cancel or close ran first, loggingIn is already false and this result is
                // dropped.
                if (!loggingIn) return;
                
                loggingIn = false;
                cancelButton.setVisible(false);
                loginButton.setActive(true);

                if (e != null) {
                    loginButton.setMessage("Retry Login");
                    statusMessage.setMessage("Login Failed");
                    new Notification("Login Error", e.getMessage(), Notification.Type.ERROR);
                } else {
                    statusMessage.setMessage("Logged In!");
                    String name = BeldaVex.getInstance().getDisplayName();
                    // The name falls back from display name to username to email, and a blank
                    // value counts as missing.
                    if (name == null || name.isBlank()) {
                        name = BeldaVex.getInstance().getUsername();
                    }
                    if (name == null || name.isBlank()) {
                        name = BeldaVex.getInstance().getEmail();
                    }
                    new Notification("Welcome", "Logged in as " + name, Notification.Type.SUCCESS);

                    BeldaVex.getInstance().getApi().getAccount().thenAccept(account -> {
                        ScreenManager.getInstance().execute(() -> {
                            if (account != null) {
                                BeldaVex.getInstance().applyAccount(account);
                            }
                            // A null account counts as a complete profile, so the setup popup is
                            // skipped.
                            if (account == null || account.profileComplete) {
                                if (onSuccess != null) {
                                    onSuccess.run();
                                } else {
                                    closeScreen();
                                }
                                return;
                            }
                            // Here onSuccess runs and then the screen also closes, whereas the
                            // branch above closes only when onSuccess is null.
                            BeldaVexProfileSetupPopup.show(this, () -> {
                                if (onSuccess != null) {
                                    onSuccess.run();
                                }
                                closeScreen();
                            });
                        });
                    }).exceptionally(ex -> {
                        // A failed account fetch does not undo the login; it continues as if the
                        // profile were complete.
                        ScreenManager.getInstance().execute(() -> {
                            if (onSuccess != null) {
                                onSuccess.run();
                            } else {
                                closeScreen();
                            }
                        });
                        return null;
                    });
                }
            });
        });
    }

    private void closeScreen() {
        // Clearing this first makes any pending login callback return early; with a null parent
        // the screen simply stays open.
        this.loggingIn = false;
        if (parent != null) {
            ScreenManager.getInstance().setScreen(parent);
        }
    }

    @Override
    public void close() {
        // Cancels any pending browser login before leaving, so its later result is dropped by the
        // loggingIn check.
        BeldaVex.getInstance().cancelLogin();
        closeScreen();
    }

    public void setForceLogin(boolean forceLogin) {
        this.forceLogin = forceLogin;
    }

    @Override
    public void updatePositions() {
        super.updatePositions();
        int centerX = width / 2;
        int centerY = height / 2;
        // These offsets must match init, or the widgets will jump after a resize.
        statusMessage.setPosition(centerX - 100, centerY - 80);
        loginButton.setPosition(centerX - 80, centerY + 20);
        cancelButton.setPosition(centerX - 80, centerY + 55);
    }
}
