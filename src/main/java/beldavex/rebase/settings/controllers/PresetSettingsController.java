/*
 * Builds the two sections of a "Presets" settings tab: resource presets (ResourceList) and options
 * presets (OptionsPreset), each headed by create and import buttons and followed by one row per
 * stored preset. Row buttons and header buttons either add a popup to the current screen or switch
 * to a ResourceBrowserScreen. Their callbacks validate input, change the managers reached through
 * Rebase.get(), then hide the popup and call refreshPresets so the tab is rebuilt from the
 * managers' current state. Imports from an instance run asynchronously and return to the UI
 * through ScreenManager.execute before touching widgets or notifications. Resource entries move
 * between objects and a comma-separated text form through parseResourceEntries and formatEntries.
 */
package beldavex.rebase.settings.controllers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import beldavex.rebase.Rebase;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.preset.OptionsPreset;
import beldavex.rebase.preset.ResourceCollectionEntry;
import beldavex.rebase.preset.ResourceList;
import beldavex.rebase.resource.InstanceResource;
import beldavex.rebase.resource.ResourceType;
import beldavex.rebase.ui.screens.resources.ResourceBrowserScreen;
import beldavex.rebase.ui.widgets.editor.TextAreaWidget;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.core.Widget;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.settings.Setting;
import beldavex.rescreen.ui.settings.SettingsScreen;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.DropDownWidget;
import beldavex.rescreen.ui.widgets.IconButton;
import beldavex.rescreen.ui.widgets.MountableButtonWidget;
import beldavex.rescreen.ui.widgets.PopupWidget;
import beldavex.rescreen.ui.widgets.SquareButtonWidget;
import beldavex.rescreen.ui.widgets.TextInputWidget;
import beldavex.rescreen.util.Notification;

/**
 * Keeps no preset data of its own; every list it shows is read from the managers at build time,
 * which is what makes rebuilding the tab enough to reflect a change.
 */
public class PresetSettingsController {

    private final ReScreen parentScreen;

    public PresetSettingsController(ReScreen parentScreen) {
        this.parentScreen = parentScreen;
    }

    /**
     * Builds both sections anew on every call, resource presets first, so a refreshed tab that
     * calls this again picks up added or removed presets; the returned list is immutable.
     */
    public List<Setting> getSettings() {
        return List.of(createResourcePresetSetting(), createOptionsPresetSetting());
    }

    private Setting createResourcePresetSetting() {
        Setting.Builder resourceBuilder = new Setting.Builder("Resource Presets");

        // Width is 24 plus the rendered label width, leaving room for the icon beside the text; a
        // label measuring 60 gives an 84-by-20 button.
        IconButton createResourcePresetButton = new IconButton.Builder().label("Create New").imagePath("create.png").onClick(this::showCreateResourceCollectionPopup).size(24 + TextRenderer.tr.getWidth("Create New"), 20).accentType(ThemeManager.getAccent("nice")).build();
        IconButton importResourcePresetButton = new IconButton.Builder().label("Import from Instance").imagePath("download.png").onClick(this::showImportResourcePresetPopup).size(24 + TextRenderer.tr.getWidth("Import from Instance"), 20).accentType(ThemeManager.getAccent("calm")).build();

        // The header row holds only the two action buttons; the rows added in the loop below
        // follow it in manager order.
        resourceBuilder.addRow("", false, false, 20, createResourcePresetButton, importResourcePresetButton);

        // Each iteration's lambdas capture their own rl, so every row's edit and delete buttons
        // act on that row's list.
        for (ResourceList rl : Rebase.get().getResourceListManager().getResourceLists()) {
            SquareButtonWidget editButton = new SquareButtonWidget.Builder().imagePath("edit.png").onClick(() -> {
                openResourceCollectionBrowser(rl);
            }).build();
            SquareButtonWidget deleteButton = new SquareButtonWidget.Builder().imagePath("delete.png").onClick(() -> {
                // Deletes immediately with no confirmation, then rebuilds the tab so the row
                // disappears.
                Rebase.get().getResourceListManager().removeResourceList(rl);
                refreshPresets();
            }).accentType(ThemeManager.getAccent("danger")).build();

            List<ResourceCollectionEntry> entries = rl.getEntries();
            // Shows at most four entries, preferring a non-blank display name and falling back to
            // the project id; six entries a to f give "a, b, c, d...", while exactly four get no
            // ellipsis.
            String description = entries.stream().limit(4)
                    .map(entry -> entry.displayName != null && !entry.displayName.isBlank() ? entry.displayName : entry.projectId)
                    .collect(Collectors.joining(", "));
            if (entries.size() > 4) {
                description += "...";
            }

            // The hidden text counts every entry, not just the four shown in the description.
            MountableButtonWidget widget = new MountableButtonWidget.Builder(rl.name)
                    .description(description)
                    .hiddenText(entries.size() + " resources")
                    .addButton(editButton).addButton(deleteButton)
                    .build();

            resourceBuilder.addRow("", true, false, 30, widget);
        }

        return resourceBuilder.build();
    }

    private Setting createOptionsPresetSetting() {
        Setting.Builder optionsBuilder = new Setting.Builder("Options Presets");

        IconButton createOptionsPresetButton = new IconButton.Builder().label("Create New").imagePath("create.png").onClick(() -> showOptionsPresetPopup(null)).size(24 + TextRenderer.tr.getWidth("Create New"), 20).accentType(ThemeManager.getAccent("nice")).build();
        IconButton importOptionsPresetButton = new IconButton.Builder().label("Import from Instance").imagePath("download.png").onClick(this::showImportOptionsPresetPopup).size(24 + TextRenderer.tr.getWidth("Import from Instance"), 20).accentType(ThemeManager.getAccent("calm")).build();

        optionsBuilder.addRow("", false, false, 20, createOptionsPresetButton, importOptionsPresetButton);

        for (OptionsPreset op : Rebase.get().getOptionsPresetManager().getPresets()) {
            // Passing the preset switches the shared popup into editing mode, so edits change this
            // object in place.
            SquareButtonWidget editButton = new SquareButtonWidget.Builder().imagePath("edit.png").onClick(() -> showOptionsPresetPopup(op)).build();
            SquareButtonWidget deleteButton = new SquareButtonWidget.Builder().imagePath("delete.png").onClick(() -> {
                Rebase.get().getOptionsPresetManager().removePreset(op);
                refreshPresets();
            }).accentType(ThemeManager.getAccent("danger")).build();

            // Flattens the options text to one line by turning newlines into spaces and collapsing
            // space runs, so "a:1\nb:2" becomes "a:1 b:2"; anything longer than 60 characters
            // keeps its first 60 plus "...".
            String description = op.content.replace('\n', ' ').replaceAll(" +", " ");
            if (description.length() > 60) {
                description = description.substring(0, 60) + "...";
            }

            // The count comes from the raw content's lines, blank ones included, so "a:1\n\nb:2"
            // reports 3 options and empty content reports 0.
            MountableButtonWidget widget = new MountableButtonWidget.Builder(op.name).description(description).hiddenText(op.content.lines().count() + " options").addButton(editButton).addButton(deleteButton).build();
            optionsBuilder.addRow("", true, false, 30, widget);
        }

        return optionsBuilder.build();
    }

    /**
     * Does nothing unless a SettingsScreen is showing, for example while a resource browser is
     * open; the tab name must match the settings tab's title for the rebuild to happen.
     */
    private void refreshPresets() {
        Screen currentScreen = ScreenManager.getInstance().getCurrentScreen();
        if (currentScreen instanceof SettingsScreen ss) {
            ss.refreshTab("Presets");
        }
    }

    /**
     * A null argument creates a new resource preset; a non-null one edits that preset in place.
     */
    private void showResourcePresetPopup(ResourceList presetToEdit) {
        boolean isEditing = presetToEdit != null;
        String title = isEditing ? "Edit Resource Preset" : "Create Resource Preset";

        PopupWidget.Builder builder = new PopupWidget.Builder(title)
                .size(300, 86)
                .setResizable(false);

        TextInputWidget nameField = new TextInputWidget.Builder()
                .text(isEditing ? presetToEdit.name : "")
                .placeholder("Preset Name")
                .size(204, 18).build();
        TextInputWidget idsField = new TextInputWidget.Builder()
                .text(isEditing ? formatEntries(presetToEdit.getEntries()) : "")
                .placeholder("provider:type:project, project")
                .size(300, 18).build();

        String buttonImage = isEditing ? "save.png" : "create.png";
        // The popup is built after this button, so the callback reaches it through
        // builder.getWidget(), which is only called once the popup exists.
        SquareButtonWidget actionButton = new SquareButtonWidget.Builder().imagePath(buttonImage).onClick(() -> {
            String name = nameField.getText().trim();
            if (name.isEmpty()) {
                new Notification("Error", "Preset name cannot be empty.", Notification.Type.ERROR);
                return;
            }
            // Entries and the plain project id list are both stored and must stay in step, so both
            // are derived from the same parse.
            List<ResourceCollectionEntry> entries = parseResourceEntries(idsField.getText());
            List<String> projectIds = entries.stream().map(entry -> entry.projectId).collect(Collectors.toList());
            if (isEditing) {
                presetToEdit.name = name;
                presetToEdit.projectIds = projectIds;
                presetToEdit.entries = entries;
                // Editing mutates the object the manager already holds, so only a save is needed;
                // new presets go through addResourceList instead.
                Rebase.get().getResourceListManager().save();
                new Notification("Success", "Resource preset '" + name + "' updated.", Notification.Type.SUCCESS);
            } else {
                ResourceList newPreset = new ResourceList(name, "", null, entries);
                Rebase.get().getResourceListManager().addResourceList(newPreset);
                new Notification("Success", "Resource preset '" + name + "' created.", Notification.Type.SUCCESS);
            }
            closePopupWidget(builder.getWidget());
            refreshPresets();
        }).accentType(ThemeManager.getAccent("nice")).build();

        SquareButtonWidget browseButton = new SquareButtonWidget.Builder()
                .imagePath("browser.png")
                .onClick(() -> {
                    Screen current = ScreenManager.getInstance().getCurrentScreen();
                    // Hides the popup before leaving the screen, and keeps the current screen so
                    // the browser can return to it.
                    closePopupWidget(builder.getWidget());
                    ScreenManager.getInstance().setScreen(new ResourceBrowserScreen(current, null, ResourceType.MOD, false, null, false, entries -> {
                        // Selections are appended to whatever is typed at that moment; because
                        // formatEntries drops duplicate lines, picking an entry already present
                        // does not repeat it in the field.
                        List<ResourceCollectionEntry> currentEntries = parseResourceEntries(idsField.getText());
                        currentEntries.addAll(entries);
                        idsField.setText(formatEntries(currentEntries));
                    }));
                }).accentType(ThemeManager.getAccent("calm")).hint("Browse Resources").build();

        builder.addRow("", false, 18, nameField, browseButton, actionButton);
        builder.addRow("Project IDs", true, 18, idsField);
        PopupWidget popup = builder.build();
        ScreenManager.getInstance().getCurrentScreen().addDrawableChild(popup);
        popup.show();
    }

    /**
     * Unlike the other create popup, this one asks only for a name and then hands the new empty
     * collection to the resource browser for filling.
     */
    private void showCreateResourceCollectionPopup() {
        PopupWidget.Builder builder = new PopupWidget.Builder("Create Resource Collection")
                .size(220, 44)
                .setResizable(false);

        TextInputWidget nameField = new TextInputWidget.Builder()
                .placeholder("Collection Name")
                .size(180, 18).build();

        // Lets the button callback hide the popup, which is built after the button.
        PopupWidget[] popupRef = new PopupWidget[1];

        SquareButtonWidget browseButton = new SquareButtonWidget.Builder()
                .imagePath("browser.png")
                .onClick(() -> {
                    String name = nameField.getText().trim();
                    if (name.isEmpty()) {
                        new Notification("Error", "Collection name cannot be empty.", Notification.Type.ERROR);
                        return;
                    }

                    // The collection is registered with the manager before the browser opens, so
                    // it exists, empty, even if nothing is chosen there.
                    ResourceList collection = new ResourceList(name, "", null, new ArrayList<>());
                    Rebase.get().getResourceListManager().addResourceList(collection);
                    // The null check covers a click before popupRef is assigned; it is set right
                    // after build and before show.
                    if (popupRef[0] != null) popupRef[0].hide();
                    openResourceCollectionBrowser(collection);
                })
                .accentType(ThemeManager.getAccent("nice")).hint("Browse Resources").build();

        builder.addRow("", false, 18, nameField, browseButton);
        PopupWidget popup = builder.build();
        popupRef[0] = popup;
        ScreenManager.getInstance().getCurrentScreen().addDrawableChild(popup);
        popup.show();
    }

    private void openResourceCollectionBrowser(ResourceList collection) {
        Screen current = ScreenManager.getInstance().getCurrentScreen();
        // refreshPresets is passed as the browser's callback so the list rows show the
        // collection's updated entries.
        ScreenManager.getInstance().setScreen(new ResourceBrowserScreen(current, collection, false, this::refreshPresets));
    }

    /**
     * Popups use their own hide; any other widget is made invisible and inactive by hand; null is
     * ignored.
     */
    private void closePopupWidget(AnimatedWidget widget) {
        if (widget instanceof PopupWidget popup) {
            popup.hide();
        } else if (widget != null) {
            widget.setVisible(false);
            widget.setActive(false);
        }
    }

    private void showImportResourcePresetPopup() {
        PopupWidget.Builder builder = new PopupWidget.Builder("Import Resources Into Preset").size(240, 120).setResizable(false);

        TextInputWidget nameField = new TextInputWidget.Builder().placeholder("New Preset Name").size(100, 18).build();
        // The instance list is taken once when the popup opens, so instances created later do not
        // appear until it is reopened.
        List<Instance> instances = Rebase.get().getInstanceManager().getLocalInstances();
        DropDownWidget<Instance> instanceDropdown = new DropDownWidget.Builder<>(instances).displayFunction(Instance::getName).size(100, 18).build();

        SquareButtonWidget importButton = new SquareButtonWidget.Builder().imagePath("download.png").onClick(() -> {
            String name = nameField.getText().trim();
            Instance selectedInstance = instanceDropdown.getSelectedItem();

            if (name.isEmpty()) {
                new Notification("Error", "Preset name cannot be empty.", Notification.Type.ERROR);
                return;
            }
            if (selectedInstance == null) {
                new Notification("Error", "Please select an instance.", Notification.Type.ERROR);
                return;
            }

            // Null project ids are dropped and duplicates removed in first-seen order; resources
            // with ids a, null, a, b give [a, b].
            Rebase.get().getResourceManager().getResources(selectedInstance).thenAccept(resources -> {
                List<String> projectIds = resources.stream().map(InstanceResource::getProjectId)
                        .filter(Objects::nonNull)
                        .distinct()
                        .collect(Collectors.toList());

                // This runs on whichever thread completes the future, so the manager is changed
                // here but all widget and notification work is deferred to execute.
                ResourceList newPreset = new ResourceList(name, projectIds);
                Rebase.get().getResourceListManager().addResourceList(newPreset);

                ScreenManager.getInstance().execute(() -> {
                    closePopupWidget(builder.getWidget());
                    refreshPresets();
                    new Notification("Success", "Imported " + projectIds.size() + " resources into preset '" + name + "'.", Notification.Type.SUCCESS);
                });
            }).exceptionally(e -> {
                ScreenManager.getInstance().execute(() -> {
                    new Notification("Error", "Failed to get resources from instance.", Notification.Type.ERROR);
                });
                return null;
            });
        }).accentType(ThemeManager.getAccent("nice")).build();

        builder.addRow("", false, 18, nameField, instanceDropdown, importButton);
        PopupWidget popup = builder.build();
        ScreenManager.getInstance().getCurrentScreen().addDrawableChild(popup);
        popup.show();
    }

    /**
     * Returns a mutable ArrayList because the browse callback calls addAll on the result; null or
     * blank text gives an empty list, and "a, ,b" gives two entries.
     */
    private List<ResourceCollectionEntry> parseResourceEntries(String text) {
        if (text == null || text.isBlank()) return new ArrayList<>();
        return new ArrayList<>(Arrays.stream(text.split(","))
                .map(String::trim)
                .filter(value -> !value.isEmpty())
                .map(this::parseResourceEntry)
                .filter(Objects::nonNull)
                .collect(Collectors.toList()));
    }

    /**
     * Three or more parts read as provider:type:project, ignoring extras and defaulting an unknown
     * type to MOD. Two parts read as type:project with provider "Modrinth" when the first part
     * names a type, otherwise as provider:project with MOD. One part becomes a Modrinth MOD
     * project id. This method never returns null.
     */
    private ResourceCollectionEntry parseResourceEntry(String value) {
        String[] parts = value.split(":");
        if (parts.length >= 3) {
            ResourceType type = ResourceType.getTypeFromString(parts[1]);
            return new ResourceCollectionEntry(parts[0], parts[2], type != null ? type : ResourceType.MOD);
        }
        if (parts.length == 2) {
            ResourceType type = ResourceType.getTypeFromString(parts[0]);
            if (type != null) {
                return new ResourceCollectionEntry("Modrinth", parts[1], type);
            }
            return new ResourceCollectionEntry(parts[0], parts[1], ResourceType.MOD);
        }
        return new ResourceCollectionEntry("Modrinth", value, ResourceType.MOD);
    }

    /**
     * Writes each entry as provider:TYPE:project, using the enum name and defaulting to "Modrinth"
     * and MOD, so {null provider, "sodium", null type} becomes "Modrinth:MOD:sodium". Entries with
     * a null or blank id are skipped, and distinct runs on the formatted strings.
     */
    private String formatEntries(List<ResourceCollectionEntry> entries) {
        return entries.stream()
                .filter(entry -> entry != null && entry.projectId != null && !entry.projectId.isBlank())
                .map(entry -> {
                    String provider = entry.providerName != null && !entry.providerName.isBlank() ? entry.providerName : "Modrinth";
                    ResourceType type = entry.resourceType != null ? entry.resourceType : ResourceType.MOD;
                    return provider + ":" + type.name() + ":" + entry.projectId;
                })
                .distinct()
                .collect(Collectors.joining(", "));
    }

    /**
     * Same create-or-edit pattern as the resource popup: null creates a new options preset,
     * non-null edits it in place.
     */
    private void showOptionsPresetPopup(OptionsPreset presetToEdit) {
        boolean isEditing = presetToEdit != null;
        String title = isEditing ? "Edit Options Preset" : "Create Options Preset";

        PopupWidget.Builder builder = new PopupWidget.Builder(title).size(240, 250).setResizable(false);

        TextInputWidget nameField = new TextInputWidget.Builder().text(isEditing ? presetToEdit.name : "").placeholder("Preset Name").size(204, 18).build();
        TextAreaWidget contentField = new TextAreaWidget.Builder().text(isEditing ? presetToEdit.content : "").placeholder("Enter options file content here (key:value format).").size(240, 120).build();

        String buttonImage = isEditing ? "save.png" : "create.png";
        SquareButtonWidget actionButton = new SquareButtonWidget.Builder().imagePath(buttonImage).onClick(() -> {
            String name = nameField.getText().trim();
            // Content is stored exactly as typed, untrimmed and possibly empty; only the name is
            // required.
            String content = contentField.getText();

            if (name.isEmpty()) {
                new Notification("Error", "Preset name cannot be empty.", Notification.Type.ERROR);
                return;
            }

            // The existing preset is changed directly and then saved; a new one is handed to
            // addPreset.
            if (isEditing) {
                presetToEdit.name = name;
                presetToEdit.content = content;
                Rebase.get().getOptionsPresetManager().save();
                new Notification("Success", "Options preset '" + name + "' updated.", Notification.Type.SUCCESS);
            } else {
                OptionsPreset newPreset = new OptionsPreset(name, content);
                Rebase.get().getOptionsPresetManager().addPreset(newPreset);
                new Notification("Success", "Options preset '" + name + "' created.", Notification.Type.SUCCESS);
            }
            closePopupWidget(builder.getWidget());
            refreshPresets();
        }).accentType(ThemeManager.getAccent("nice")).build();

        builder.addRow("", false, 18, nameField, actionButton);
        builder.addRow("Options Content", true, 120, contentField);
        PopupWidget popup = builder.build();
        ScreenManager.getInstance().getCurrentScreen().addDrawableChild(popup);
        popup.show();
    }

    private void showImportOptionsPresetPopup() {
        PopupWidget.Builder builder = new PopupWidget.Builder("Create Preset By Importing").size(240, 120).setResizable(false);

        TextInputWidget nameField = new TextInputWidget.Builder().placeholder("Preset Name").size(100, 18).build();
        List<Instance> instances = Rebase.get().getInstanceManager().getLocalInstances();
        DropDownWidget<Instance> instanceDropdown = new DropDownWidget.Builder<>(instances).displayFunction(Instance::getName).size(100, 18).build();

        SquareButtonWidget importButton = new SquareButtonWidget.Builder().imagePath("download.png").onClick(() -> {
            String name = nameField.getText().trim();
            Instance selectedInstance = instanceDropdown.getSelectedItem();
            if (name.isEmpty()) {
                new Notification("Error", "Preset name cannot be empty.", Notification.Type.ERROR);
                return;
            }
            if (selectedInstance == null) {
                new Notification("Error", "Please select an instance.", Notification.Type.ERROR);
                return;
            }

            // The file read runs on the common pool, keeping disk access off the UI thread. Every
            // outcome is reported back through execute.
            CompletableFuture.runAsync(() -> {
                Path optionsFile = Path.of(selectedInstance.getPath()).resolve("options.txt");
                // A missing options.txt only reports an error; the popup stays open and no preset
                // is created.
                if (!Files.exists(optionsFile)) {
                    ScreenManager.getInstance().execute(() -> new Notification("Error", "options.txt not found in selected instance.", Notification.Type.ERROR));
                    return;
                }
                try {
                    String content = Files.readString(optionsFile);
                    OptionsPreset newPreset = new OptionsPreset(name, content);
                    // The preset is added from the background thread, and only the closing,
                    // refreshing and notification happen on the UI thread.
                    Rebase.get().getOptionsPresetManager().addPreset(newPreset);
                    ScreenManager.getInstance().execute(() -> {
                        closePopupWidget(builder.getWidget());
                        refreshPresets();
                        new Notification("Success", "Imported options from '" + selectedInstance.getName() + "' into preset '" + name + "'.", Notification.Type.SUCCESS);
                    });
                } catch (IOException e) {
                    ScreenManager.getInstance().execute(() -> new Notification("Error", "Failed to read options.txt file.", Notification.Type.ERROR));
                }
            }).exceptionally(e -> {
                ScreenManager.getInstance().execute(() -> new Notification("Error", "An unexpected error occurred during import.", Notification.Type.ERROR));
                return null;
            });
        }).accentType(ThemeManager.getAccent("nice")).build();

        builder.addRow("", false, 18, nameField, instanceDropdown, importButton);
        PopupWidget popup = builder.build();
        ScreenManager.getInstance().getCurrentScreen().addDrawableChild(popup);
        popup.show();
    }
}
