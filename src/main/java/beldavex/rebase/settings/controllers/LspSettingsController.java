/*
 * Builds the LSP tab of the settings screen as three setting groups: toggles bound to the config
 * manager, one composite widget for managed shared support, and a static list of languages. The
 * support widget's icons, badge, description and click action come from the config flags, the
 * LspManager's install checks and its provision state for "typescript", all read when the widget
 * is built, so they change only when the tab is rebuilt. The install, remove and open actions call
 * into the LspManager; install and remove then ask the current SettingsScreen to refresh its "LSP"
 * tab.
 */
package beldavex.rebase.settings.controllers;

import java.awt.Desktop;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import beldavex.rebase.Rebase;
import beldavex.rebase.config.RebaseConfigManager;
import beldavex.rebase.ui.screens.editor.lsp.LspManager;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.settings.Setting;
import beldavex.rescreen.ui.settings.SettingsScreen;
import beldavex.rescreen.ui.settings.options.ConfigOption;
import beldavex.rescreen.ui.widgets.MountableButtonWidget;
import beldavex.rescreen.ui.widgets.SquareButtonWidget;
import beldavex.rescreen.util.Notification;

public class LspSettingsController {

    private final RebaseConfigManager configManager;
    private final LspManager lspManager;

    public LspSettingsController(RebaseConfigManager configManager) {
        // A null argument falls back to the application-wide config manager, so the LspManager
        // below is always built from a non-null manager.
        this.configManager = configManager != null ? configManager : Rebase.get().getConfigManager();
        // Each controller constructs its own LspManager rooted at the config manager's application
        // directory.
        this.lspManager = new LspManager(this.configManager.getApplicationDir());
    }

    public List<Setting> getSettings() {
        Setting.Builder generalBuilder = new Setting.Builder("LSP");
        // The options form a two-level chain through dependsOn: managed support depends on this
        // toggle, the download and prompt options depend on managed support, and the two status
        // bar options depend directly on this toggle.
        ConfigOption<Boolean> lspEnabled = ConfigOption.builder("Enable LSP")
                .description("Enable language servers for supported editors.")
                .bind(configManager::isLspEnabled, configManager::setLspEnabled)
                .defaultValue(true)
                .build();
        generalBuilder.addOption(lspEnabled);

        ConfigOption<Boolean> managedSupport = ConfigOption.builder("Managed Support")
                .description("Allow Rebase to install and manage shared LSP support.")
                .bind(configManager::isLspManagedSupportEnabled, configManager::setLspManagedSupportEnabled)
                .defaultValue(true)
                .dependsOn(lspEnabled)
                .build();
        generalBuilder.addOption(managedSupport);

        generalBuilder.addOption(ConfigOption.builder("Ask Before Download")
                .description("Prompt before downloading managed LSP support.")
                .bind(configManager::isLspAskBeforeDownload, configManager::setLspAskBeforeDownload)
                .defaultValue(true)
                .dependsOn(managedSupport)
                .build());

        generalBuilder.addOption(ConfigOption.builder("Prompt When Needed")
                .description("Show setup prompts when managed support is needed.")
                .bind(configManager::isLspShowSetupPrompts, configManager::setLspShowSetupPrompts)
                .defaultValue(true)
                .dependsOn(managedSupport)
                .build());

        generalBuilder.addOption(ConfigOption.builder("Show Status Details")
                .description("Show richer LSP status details inside the editor status bar.")
                .bind(configManager::isLspShowStatusDetails, configManager::setLspShowStatusDetails)
                .defaultValue(true)
                .dependsOn(lspEnabled)
                .build());

        generalBuilder.addOption(ConfigOption.builder("Show Problem Summary")
                .description("Show diagnostic counts inside the editor status bar.")
                .bind(configManager::isLspShowProblemSummary, configManager::setLspShowProblemSummary)
                .defaultValue(true)
                .dependsOn(lspEnabled)
                .build());

        // The group holds one full-width row with the composite support widget, whose state is
        // captured at build time.
        Setting.Builder supportBuilder = new Setting.Builder("Managed Support");
        supportBuilder.addRow(
                "",
                true,
                false,
                30,
                createManagedSupportWidget()
        );

        // These rows are fixed text and are not derived from the LspManager.
        Setting.Builder languagesBuilder = new Setting.Builder("Supported Languages");
        languagesBuilder.addRow("Shared Support", true, 20);
        languagesBuilder.addRow("JavaScript, TypeScript, JSON, YAML, Python", true, 20);

        return List.of(
                generalBuilder.build(),
                supportBuilder.build(),
                languagesBuilder.build()
        );
    }

    private MountableButtonWidget createManagedSupportWidget() {
        // Both checks are read once and shared by the badge, the description, the icons and the
        // click action, so all of them describe the same state.
        boolean installed = lspManager.isManagedSupportInstalled();
        boolean runtimeInstalled = lspManager.isManagedRuntimeInstalled();
        String hiddenText = resolveSupportBadge(installed, runtimeInstalled);
        String description = resolveSupportDescription(installed, runtimeInstalled);

        // Once support is installed, the same install action is shown as a repair with a reload
        // icon.
        SquareButtonWidget installButton = new SquareButtonWidget.Builder()
                .imagePath(installed ? "reload.png" : "download.png")
                .hint(installed ? "Repair Support" : "Install Support")
                .onClick(this::installManagedSupport)
                .accentType(ThemeManager.getAccent("nice"))
                .build();

        SquareButtonWidget openButton = new SquareButtonWidget.Builder()
                .imagePath("explorer.png")
                .hint("Open Support Dir")
                .onClick(this::openManagedSupportDir)
                .build();

        SquareButtonWidget removeButton = new SquareButtonWidget.Builder()
                .imagePath("delete.png")
                .hint("Remove Support")
                .onClick(this::removeManagedSupport)
                .accentType(ThemeManager.getAccent("danger"))
                .build();

        // Clicking the widget body opens the directory when support is installed and starts the
        // install otherwise.
        MountableButtonWidget widget = new MountableButtonWidget.Builder("Shared LSP Support")
                .hiddenText(hiddenText)
                .description(description)
                .onClick(installed ? this::openManagedSupportDir : this::installManagedSupport)
                .addButton(installButton)
                .addButton(openButton)
                .addButton(removeButton)
                .build();
        widget.accentType = installed ? ThemeManager.getAccent("nice") : ThemeManager.getDefaultAccent();
        return widget;
    }

    /**
     * The config flags take priority, so a disabled LSP reads "Off" even when support is
     * installed. The provision state for "typescript" is consulted only when support is not
     * installed. For example, enabled, managed, not installed and FAILED gives "Error". Any state
     * not listed falls back to "Runtime" or "Missing" depending on runtimeInstalled.
     */
    private String resolveSupportBadge(boolean installed, boolean runtimeInstalled) {
        if (!configManager.isLspEnabled()) {
            return "Off";
        }
        if (!configManager.isLspManagedSupportEnabled()) {
            return "Disabled";
        }
        if (installed) {
            return "Ready";
        }
        return switch (lspManager.getProvisionState("typescript")) {
            case INSTALLING -> "Installing";
            case WAITING_CONSENT -> "Setup";
            case FAILED -> "Error";
            case DECLINED -> "Later";
            case READY -> "Ready";
            default -> runtimeInstalled ? "Runtime" : "Missing";
        };
    }

    private String resolveSupportDescription(boolean installed, boolean runtimeInstalled) {
        // A non-blank provision detail for "typescript" overrides every other message, including
        // the texts for disabled states.
        String detail = lspManager.getProvisionDetail("typescript");
        if (detail != null && !detail.isBlank()) {
            return detail;
        }
        if (!configManager.isLspEnabled()) {
            return "LSP is disabled globally.";
        }
        if (!configManager.isLspManagedSupportEnabled()) {
            return "Managed support is disabled. Local servers can still be used when available.";
        }
        if (installed) {
            return "Managed shared support is ready for JavaScript, TypeScript, JSON, YAML, and Python.";
        }
        if (runtimeInstalled) {
            return "Managed Node runtime is ready. Shared LSP packages are not installed yet.";
        }
        return "Install managed shared support for JavaScript, TypeScript, JSON, YAML, and Python.";
    }

    /**
     * The current screen is passed only when it is a ReScreen, otherwise null. The refresh is
     * handed over as a callback rather than run here.
     */
    private void installManagedSupport() {
        var current = ScreenManager.getInstance().getCurrentScreen();
        var screen = current instanceof ReScreen reScreen
                ? reScreen
                : null;
        lspManager.installManagedSupport(screen, this::refreshLspSettings, true);
    }

    /**
     * Unlike install, the refresh follows the remove call directly, together with an info
     * notification.
     */
    private void removeManagedSupport() {
        lspManager.removeManagedSupport();
        new Notification("LSP Setup", "Managed support removed", Notification.Type.INFO);
        refreshLspSettings();
    }

    /**
     * The directory is created first, so opening it never targets a missing path. Any IOException,
     * from creating the directory or from launching an opener, lands in the single catch and
     * appears as an error notification.
     */
    private void openManagedSupportDir() {
        Path dir = lspManager.getManagedSupportDir();
        try {
            Files.createDirectories(dir);
            if (Desktop.isDesktopSupported()
                    && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                // Returning here skips the platform fallback when the desktop integration handled
                // the open.
                Desktop.getDesktop().open(dir.toFile());
                return;
            }

            // Fall back to the platform's own file opener
            String os = System.getProperty("os.name", "").toLowerCase();
            // The opener is chosen by substring on the lowercased os.name. "win" is checked first,
            // then "mac", and every other name uses xdg-open. For example, "Mac OS X" becomes "mac
            // os x", which contains "mac" and selects open.
            if (os.contains("win")) {
                Runtime.getRuntime().exec(new String[]{
                        "rundll32",
                        "url.dll,FileProtocolHandler",
                        dir.toString()
                });
            } else if (os.contains("mac")) {
                Runtime.getRuntime().exec(new String[]{"open", dir.toString()});
            } else {
                Runtime.getRuntime().exec(new String[]{"xdg-open", dir.toString()});
            }
        } catch (IOException e) {
            new Notification("Open Failed", e.getMessage(), Notification.Type.ERROR);
        }
    }

    /**
     * Only a SettingsScreen is refreshed. On any other current screen this does nothing.
     */
    private void refreshLspSettings() {
        var current = ScreenManager.getInstance().getCurrentScreen();
        if (current instanceof SettingsScreen settingsScreen) {
            settingsScreen.refreshTab("LSP");
        }
    }
}
