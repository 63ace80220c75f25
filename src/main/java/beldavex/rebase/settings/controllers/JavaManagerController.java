package beldavex.rebase.settings.controllers;

import java.util.List;

import beldavex.rebase.Rebase;
import beldavex.rebase.java.JavaManager;
import beldavex.rebase.java.JavaRuntime;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.settings.Setting;
import beldavex.rescreen.ui.settings.SettingsScreen;
import beldavex.rescreen.ui.widgets.DropDownWidget;
import beldavex.rescreen.ui.widgets.MountableButtonWidget;
import beldavex.rescreen.ui.widgets.PopupWidget;
import beldavex.rescreen.ui.widgets.SquareButtonWidget;
import beldavex.rescreen.util.Notification;

/**
 * Controller logic for the Java Manager section within the Settings interface.
 *
 * <p>
 * This layer connects Rebase's {@link JavaManager} with the generic ReScreen settings
 * UI. It is responsible for building setting groups representing Java runtimes
 * and the installation controls.
 * </p>
 *
 * <p><strong>Responsibilities:</strong></p>
 * <ul>
 *     <li>Generate dynamic Java runtime listings</li>
 *     <li>Provide installation popup UI for runtime downloads</li>
 *     <li>Interact with background tasks for downloads</li>
 * </ul>
 */
public class JavaManagerController {

    private final JavaManager javaManager;

    /** Creates a new controller using the global JavaManager instance. */
    public JavaManagerController() {
        // The manager is looked up once, so this controller keeps using the instance that existed
        // when it was created.
        this.javaManager = Rebase.get().getJavaManager();
    }

    /**
     * Gets the categories for the Java Manager settings tab.
     *
     * <p>This tab dynamically generates categories for managed and detected
     * runtimes, with an install entry in the managed category.</p>
     *
     * @return A list of settings categories for the Java Manager tab.
     */
    public List<Setting> getSettings() {
        Setting.Builder managedBuilder = new Setting.Builder(Rebase.get().getName() + " Java Runtimes");
        Setting.Builder detectedBuilder = new Setting.Builder("Scanned Java Runtimes");

        // --- Installed Runtimes Category ---
        var managedRuntimes = javaManager.getRuntimes().stream()
                .filter(JavaRuntime::isManaged)
                .toList();

        // The two filters split runtimes on isManaged, so each runtime lands in exactly one of the
        // two categories.
        for (JavaRuntime runtime : managedRuntimes) {
            managedBuilder.addRow(
                    "",
                    true,
                    false,
                    30,
                    createRuntimeWidget(runtime)
            );
        }

        MountableButtonWidget installButton = new MountableButtonWidget.Builder("Install New Java")
                .description("Download New Java Version")
                .hiddenText("Provided By Adoptium")
                .onClick(this::showInstallPopup)
                .build();
        installButton.accentType = ThemeManager.getAccent("nice");
        managedBuilder.addRow(
                "",
                true,
                false,
                30,
                installButton
        );

        // --- System & Detected Runtimes Category ---
        var systemRuntimes = javaManager.getRuntimes().stream()
                .filter(runtime -> !runtime.isManaged())
                .toList();

        // Only the detected category needs a placeholder row, because the managed category always
        // has at least the install row.
        if (systemRuntimes.isEmpty())
            detectedBuilder.addRow("No system runtimes detected.", true, 20);

        for (JavaRuntime runtime : systemRuntimes) {
            detectedBuilder.addRow(
                    "",
                    true,
                    false,
                    30,
                    createRuntimeWidget(runtime)
            );
        }

        return List.of(managedBuilder.build(), detectedBuilder.build());
    }

    /** Creates a widget containing the runtime's name and path. */
    private MountableButtonWidget createRuntimeWidget(JavaRuntime runtime) {
        return new MountableButtonWidget.Builder(runtime.getName())
                .description(runtime.getPath())
                .build();
    }

    /**
     * Shows a popup for installing a new Java runtime.
     */
    private void showInstallPopup() {
        var builder = new PopupWidget.Builder("Install Java Runtime")
                .size(240, 120)
                .setResizable(false);

        // The dropdown's preselected version below is taken from this list, so keep the two in
        // sync when editing it.
        var versions = List.of(8, 11, 16, 17, 21, 22, 25);
        var versionDropdown = new DropDownWidget.Builder<>(versions)
                .displayFunction(v -> "Java " + v)
                .selectedItem(21)
                .size(150, 18)
                .build();

        var installButton = new SquareButtonWidget.Builder()
                .imagePath("download.png")
                .onClick(() -> {
                    var version = versionDropdown.getSelectedItem();
                    // Nothing may be selected; stop with an error instead of starting an install
                    // with a null version.
                    if (version == null) {
                        new Notification("Error", "Please Select Java Version.", Notification.Type.ERROR);
                        return;
                    }

                    // Hide popup before starting the download
                    builder.getWidget().setVisible(false);

                    new Notification("Java Installation", "Download Started For " + version, Notification.Type.INFO);

                    // Both completion callbacks go through ScreenManager.execute, so notifications
                    // and the tab refresh are handed to the screen manager instead of running on
                    // whatever thread finishes the install.
                    javaManager.installJavaRuntime(version)
                            .thenRun(() -> ScreenManager.getInstance().execute(() -> {
                                new Notification("Success!", "Java " + version + " Was Installed.", Notification.Type.SUCCESS);
                                refreshJavaSettings();
                            })).exceptionally(e -> {
                                ScreenManager.getInstance().execute(() -> {
                                    new Notification("Error While Installing Java", "Failed To Install: " + e.getMessage(), Notification.Type.ERROR);
                                });
                                // Returning null ends the failure here; the error is only reported
                                // through the notification, not rethrown.
                                return null;
                            });
                }).accentType(ThemeManager.getAccent("nice"))
                .build();

        builder.addRow("Select Version", true, 20, versionDropdown, installButton);

        var popup = builder.build();
        // The popup is attached to whichever screen is current when the install button is clicked.
        ScreenManager.getInstance().getCurrentScreen().addDrawableChild(popup);
        popup.show();
    }

    /** Refreshes the Java settings tab. */
    private void refreshJavaSettings() {
        var currentScreen = ScreenManager.getInstance().getCurrentScreen();

        // If the user has left the settings screen by the time the install finishes, nothing is
        // refreshed. The "Java" key must match the tab's name.
        if (currentScreen instanceof SettingsScreen settingsScreen) {
            settingsScreen.refreshTab("Java");
        }
    }
}
