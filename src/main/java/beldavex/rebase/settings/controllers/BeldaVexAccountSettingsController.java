/*
 * Builds the Account settings pane: a profile header, an Edit Profile button, avatar upload and
 * remove buttons, and a Developer toggle shown only for certain accounts. The edit popup passes
 * its text inputs to saveProfile. saveProfile validates them, checks the username's availability
 * only when it differs from the current one, then calls updateAccount. Every account API call is
 * asynchronous. Each result or error is handed to ScreenManager.execute before notifications or
 * widgets are touched. Successful responses are applied to the shared BeldaVex instance through
 * applyAccount.
 */
package beldavex.rebase.settings.controllers;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import beldavex.rebase.Rebase;
import beldavex.rebase.config.RebaseConfigManager;
import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rebase.ui.widgets.account.BeldaVexAccountHeaderWidget;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.core.Widget;
import beldavex.rescreen.ui.settings.Setting;
import beldavex.rescreen.ui.settings.options.ConfigOption;
import beldavex.rescreen.ui.widgets.AnimatedButton;
import beldavex.rescreen.ui.widgets.MountableButtonWidget;
import beldavex.rescreen.ui.widgets.PopupWidget;
import beldavex.rescreen.ui.widgets.SquareButtonWidget;
import beldavex.rescreen.ui.widgets.TextInputWidget;
import beldavex.rescreen.util.FileUtils;
import beldavex.rescreen.util.Notification;

/**
 * Controller for the BeldaVex Account settings pane.
 */
public class BeldaVexAccountSettingsController {
    /**
     * Returns the Account and Avatar groups in that order, plus a Developer group when its
     * conditions hold; the list is rebuilt on each call, so the account check uses the username
     * current at that moment.
     */
    public List<Setting> getSettings() {
        List<Setting> settings = new ArrayList<>();

        Setting.Builder accountSetting = new Setting.Builder("Account");
        BeldaVex account = BeldaVex.getInstance();

        // The header is created with zero size and given a height of 96 to match the 96 passed as
        // the row height below.
        BeldaVexAccountHeaderWidget header = new BeldaVexAccountHeaderWidget(0, 0, 0, 0);
        header.setHeight(96);
        accountSetting.addRow("", true, 96, header);

        AnimatedButton editProfileButton = new AnimatedButton.Builder()
                .label("Edit Profile")
                .accentType(ThemeManager.getAccent("nice"))
                .onClick(this::showEditPopup)
                .build();
        accountSetting.addRow("", true, 20, editProfileButton);

        Setting.Builder avatarSetting = new Setting.Builder("Avatar");
        SquareButtonWidget uploadButton = new SquareButtonWidget.Builder()
                .imagePath("plus.png")
                .hint("Upload Avatar")
                .onClick(this::openAvatarPicker)
                .build();

        SquareButtonWidget removeButton = new SquareButtonWidget.Builder()
                .imagePath("delete.png")
                .hint("Remove Avatar")
                .accentType(ThemeManager.getAccent("danger"))
                .onClick(this::removeAvatar)
                .build();

        MountableButtonWidget avatarControls = new MountableButtonWidget.Builder("Avatar")
                .description("Change your avatar")
                .addButton(uploadButton)
                .addButton(removeButton)
                .build();
        // Height 26 is set on the widget and repeated as the row height, as with the header above.
        avatarControls.setHeight(26);
        avatarSetting.addRow("", true, 26, avatarControls);

        settings.add(accountSetting.build());
        settings.add(avatarSetting.build());

        // Developer options are only offered to specific accounts
        String username = account.getUsername();
        // The username is compared case-insensitively against two fixed names; a null username
        // skips the whole block.
        if (username != null && (username.equalsIgnoreCase("SampleDev") || username.equalsIgnoreCase("sampled"))) {
            // The toggle binds to RebaseConfigManager's getter and setter, so with any other
            // config manager type no Developer group is added, even for a matching account.
            if (Rebase.get().getConfigManager() instanceof RebaseConfigManager rebaseConfigManager) {
                Setting.Builder developerSetting = new Setting.Builder("Developer");
                developerSetting.addOption(
                        ConfigOption.builder("Use Staging API")
                                .description("Switch to dev.staging.example")
                                .bind(rebaseConfigManager::isUseStagingApi, rebaseConfigManager::setUseStagingApi)
                                .defaultValue(false)
                                .build()
                );
                settings.add(developerSetting.build());
            }
        }

        return settings;
    }

    /**
     * Does nothing without a current screen, because the popup is attached to that screen and
     * placed at one fifth of its height (a 1080-high screen puts it at y = 216).
     */
    private void showEditPopup() {
        Screen currentScreen = ScreenManager.getInstance().getCurrentScreen();
        if (currentScreen == null) {
            return;
        }

        PopupWidget.Builder popup = new PopupWidget.Builder("Edit Profile")
                .pos(50, currentScreen.height / 5)
                .size(320, 220)
                .setResizable(false);

        // A null display name is prefilled as an empty string, which saveProfile then rejects
        // unless the user types one.
        TextInputWidget displayNameInput = new TextInputWidget.Builder()
                .text(BeldaVex.getInstance().getDisplayName() != null ? BeldaVex.getInstance().getDisplayName() : "")
                .placeholder("Display Name")
                .size(180, 20)
                .build();

        TextInputWidget usernameInput = new TextInputWidget.Builder()
                .text(BeldaVex.getInstance().getUsername() != null ? BeldaVex.getInstance().getUsername() : "")
                .placeholder("Username")
                .size(180, 20)
                .build();

        popup.addRow("Display Name", true, 20, displayNameInput);
        popup.addRow("Username", true, 20, usernameInput);
        // The Save action captures the builder, not the built popup, so updateAccount can later
        // reach the widget through getWidget and hide it.
        popup.addTitleButton(() -> saveProfile(displayNameInput, usernameInput, popup), "Save", ThemeManager.getAccent("nice"));

        PopupWidget builtPopup = popup.build();
        // The popup is added to the screen's children before show is called.
        currentScreen.addDrawableChild(builtPopup);
        builtPopup.show();
    }

    /**
     * Both inputs are trimmed first, so whitespace-only text counts as empty; on a validation
     * error only a notification appears and the popup stays open.
     */
    private void saveProfile(TextInputWidget displayNameInput, TextInputWidget usernameInput, PopupWidget.Builder popupBuilder) {
        String displayName = displayNameInput.getText().trim();
        String username = usernameInput.getText().trim();

        if (displayName.isEmpty()) {
            new Notification("Error", "Display Name Required", Notification.Type.ERROR);
            return;
        }
        if (username.isEmpty()) {
            new Notification("Error", "Username Required", Notification.Type.ERROR);
            return;
        }

        String currentUsername = BeldaVex.getInstance().getUsername();
        // Case-insensitive: current "Player" and typed "player" count as unchanged and skip the
        // availability check; a null current username always counts as changed.
        boolean usernameChanged = currentUsername == null || !currentUsername.equalsIgnoreCase(username);
        if (!usernameChanged) {
            updateAccount(displayNameInput, usernameInput, username, displayName, popupBuilder);
            return;
        }

        // The availability result arrives asynchronously and is run through execute before any
        // notification or update happens.
        BeldaVex.getInstance().getApi().isUsernameAvailable(username)
                .thenAccept(available -> ScreenManager.getInstance().execute(() -> {
                    if (!available) {
                        new Notification("Error", "Username Not Available", Notification.Type.ERROR);
                        return;
                    }
                    updateAccount(displayNameInput, usernameInput, username, displayName, popupBuilder);
                }))
                .exceptionally(ex -> {
                    ScreenManager.getInstance().execute(() -> new Notification("Error", ex.getMessage(), Notification.Type.ERROR));
                    return null;
                });
    }

    /**
     * Sends both values in one request; a null account means failure and leaves the popup open,
     * while a non-null one is applied and the popup is hidden.
     */
    private void updateAccount(TextInputWidget displayNameInput, TextInputWidget usernameInput, String username, String displayName, PopupWidget.Builder popupBuilder) {
        BeldaVex.getInstance().getApi().updateAccount(username, displayName)
                .thenAccept(account -> ScreenManager.getInstance().execute(() -> {
                    if (account != null) {
                        BeldaVex.getInstance().applyAccount(account);
                        new Notification("Saved", "Account Updated", Notification.Type.SUCCESS);
                        // The inputs are refreshed with the values the server returned, keeping
                        // the typed text for any field the response leaves null.
                        displayNameInput.setText(account.displayName != null ? account.displayName : displayNameInput.getText());
                        usernameInput.setText(account.username != null ? account.username : usernameInput.getText());
                        // Guards against the builder not exposing a widget, in which case the
                        // popup simply stays visible.
                        if (popupBuilder.getWidget() != null) {
                            popupBuilder.getWidget().setVisible(false);
                        }
                    } else {
                        new Notification("Error", "Account Update Failed", Notification.Type.ERROR);
                    }
                }))
                .exceptionally(ex -> {
                    ScreenManager.getInstance().execute(() -> new Notification("Error", ex.getMessage(), Notification.Type.ERROR));
                    return null;
                });
    }

    /**
     * A null path from the picker ends the call with no request and no notification.
     */
    private void openAvatarPicker() {
        FileUtils.pickImageFileAsync("Select Avatar", path -> {
            if (path == null) {
                return;
            }
            try {
                // The whole image is read into memory; probeContentType can return null when the
                // type cannot be determined, and that null is passed on to uploadAvatar unchanged.
                byte[] bytes = Files.readAllBytes(path);
                String contentType = Files.probeContentType(path);
                String fileName = path.getFileName().toString();
                BeldaVex.getInstance().getApi().uploadAvatar(bytes, contentType, fileName)
                        .thenAccept(account -> ScreenManager.getInstance().execute(() -> {
                            if (account != null) {
                                BeldaVex.getInstance().applyAccount(account);
                                new Notification("Updated", "Avatar Updated", Notification.Type.SUCCESS);
                            } else {
                                new Notification("Error", "Avatar Upload Failed", Notification.Type.ERROR);
                            }
                        }))
                        .exceptionally(ex -> {
                            ScreenManager.getInstance().execute(() -> new Notification("Error", ex.getMessage(), Notification.Type.ERROR));
                            return null;
                        });
            } catch (Exception e) {
                ScreenManager.getInstance().execute(() -> new Notification("Error", e.getMessage(), Notification.Type.ERROR));
            }
        });
    }

    /**
     * Sends the delete request right away, with no confirmation step, and handles the response in
     * the same way as the upload.
     */
    private void removeAvatar() {
        BeldaVex.getInstance().getApi().deleteAvatar()
                .thenAccept(account -> ScreenManager.getInstance().execute(() -> {
                    if (account != null) {
                        BeldaVex.getInstance().applyAccount(account);
                        new Notification("Removed", "Avatar Removed", Notification.Type.SUCCESS);
                    } else {
                        new Notification("Error", "Avatar Remove Failed", Notification.Type.ERROR);
                    }
                }))
                .exceptionally(ex -> {
                    ScreenManager.getInstance().execute(() -> new Notification("Error", ex.getMessage(), Notification.Type.ERROR));
                    return null;
                });
    }
}
