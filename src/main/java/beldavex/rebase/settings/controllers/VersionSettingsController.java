/*
 * Builds the "Game Version" settings section for one instance and keeps the instance, its widgets
 * and an optional remote-variable map in step. getSettings creates every widget. Each row is a
 * version picker filtered by release type, followed by a mod loader and loader-version dropdown
 * for clients or by server software and server build pickers for servers. Choices are written to
 * the Instance and mirrored into the map under VERSION, SOFTWARE and BUILD. Server data flows as
 * software selection, then refreshServerVersions, then updateVersionDropdown, then
 * refreshServerBuilds. Async lookups finish on ScreenManager's executor and drop results whose
 * software or version no longer matches the instance.
 */
package beldavex.rebase.settings.controllers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import beldavex.rebase.Rebase;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.instance.InstanceFactory;
import beldavex.rebase.instance.loaders.ModLoader;
import beldavex.rebase.instance.loaders.ModLoaderVersion;
import beldavex.rebase.minecraft.GameVersion;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.core.Widget;
import beldavex.rescreen.ui.settings.Setting;
import beldavex.rescreen.ui.widgets.DropDownWidget;
import beldavex.rescreen.ui.widgets.IconButton;
import beldavex.rescreen.ui.widgets.ItemSelectorWidget;
import beldavex.rescreen.ui.widgets.MountableButtonWidget;
import beldavex.rescreen.ui.widgets.TabSwitchWidget;

/**
 * Holds the widgets created by getSettings. Most update methods return early while their widget is
 * still null, so calls made before getSettings only touch the instance or the map.
 */
public class VersionSettingsController {
    /**
     * Compared against the normalized software type. A Velocity server takes its version list from
     * the server version descriptors instead of the local base versions.
     */
    private static final String VELOCITY_TYPE = "VELOCITY";
    /**
     * The three heights are the preferred popup heights that getPreferredSelectorHeight returns.
     * showSelector may shrink a popup to fit the screen.
     */
    private static final int VERSION_SELECTOR_HEIGHT = 120;
    private static final int SERVER_SOFTWARE_SELECTOR_HEIGHT = 100;
    private static final int SERVER_BUILD_SELECTOR_HEIGHT = 110;

    /**
     * The order must match the tab labels "Release", "Snapshot", "Beta", "Alpha", because the tab
     * callback indexes values() by tab position. The constant name is compared case-insensitively
     * with GameVersion.getType().
     */
    private enum VersionFilterType {
        RELEASE, SNAPSHOT, BETA, ALPHA
    }

    private final Instance instance;
    /**
     * Source of server types, server versions and builds. Each is returned as a future that is
     * turned into an empty result on failure.
     */
    private final InstanceFactory instanceFactory = new InstanceFactory();
    /**
     * Keyed by software type and refilled in case-insensitive type order. The LinkedHashMap keeps
     * that order for the software selector, and an empty fetch leaves the previous entries in
     * place.
     */
    private final Map<String, ServerSoftwareInfo> serverSoftwareInfos = new LinkedHashMap<>();
    /**
     * Maps a version id to its descriptor for the currently selected software. The whole map is
     * replaced on each refresh. While it is empty, non-Velocity server versions are not narrowed
     * by support.
     */
    private final Map<String, InstanceFactory.ServerVersionDescriptor> serverVersionInfos = new LinkedHashMap<>();
    /**
     * Maps a build number to a display label for the last build fetch. formatServerBuildName falls
     * back to the raw number when a build is missing here.
     */
    private final Map<String, String> serverBuildDisplayNames = new LinkedHashMap<>();
    private ItemSelectorWidget versionSelector;
    private ItemSelectorWidget serverSoftwareSelector;
    private ItemSelectorWidget serverBuildSelector;
    private IconButton versionButton;
    private IconButton serverSoftwareButton;
    private IconButton serverBuildButton;
    private DropDownWidget<ModLoaderVersion> modLoaderVersionDropdown;
    private MountableButtonWidget softwareWidget;
    private MountableButtonWidget versionWidget;
    private MountableButtonWidget loaderVersionWidget;
    /**
     * Starts at RELEASE and is changed only by the filter tab. Velocity lists also use it as the
     * type of their synthetic versions.
     */
    private VersionFilterType currentFilter = VersionFilterType.RELEASE;
    /**
     * Stored as given, not copied, so every put or remove here lands in the caller's map. It may
     * be null, and each write checks for that.
     */
    private Map<String, String> remoteVariables;

    /**
     * Copies VERSION, SOFTWARE and BUILD into the instance without refreshing any widget. The map
     * is kept even when it or the instance is null, so later selections still write back to it.
     */
    public void bindToRemoteVariables(Map<String, String> variables) {
        this.remoteVariables = variables;
        if (variables == null || instance == null) {
            return;
        }

        String version = normalizeRemoteValue(variables.get("VERSION"));
        // A blank, missing or "latest" VERSION leaves the instance's own version id untouched.
        if (version != null && !"latest".equalsIgnoreCase(version)) {
            instance.setVersionId(version);
        }

        String software = normalizeServerSoftwareType(variables.get("SOFTWARE"));
        if (instance.isServer()) {
            if (software != null) {
                instance.setServerSoftwareType(software);
            }
            // Unlike version and software, BUILD is applied even when absent. A missing, blank or
            // "latest" value clears the build number to null.
            instance.setServerBuildNumber(normalizeServerBuildNumber(variables.get("BUILD")));
        } else if (software != null) {
            try {
                // SOFTWARE is already uppercased with '-' and ' ' turned into '_', so
                // "legacy-fabric" becomes LEGACY_FABRIC. A name with no matching constant throws
                // and is ignored, and the loader stays unchanged.
                instance.setModLoader(ModLoader.valueOf(software));
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    public VersionSettingsController(Instance instance) {
        this.instance = instance;
    }

    /**
     * Each call creates fresh widgets, replaces the fields and adds the popup selectors to the
     * current screen. Rows are added in a fixed order: filter, version, software or loader, build
     * or loader version. The lists are then filled, and the result is a single Setting.
     */
    public List<Setting> getSettings() {
        Setting.Builder builder = new Setting.Builder("Game Version");

        TabSwitchWidget versionFilter = new TabSwitchWidget.Builder()
                .options(Arrays.asList("Release", "Snapshot", "Beta", "Alpha"))
                .onChange(index -> {
                    // The tab index becomes the filter directly. Changing it rebuilds the version
                    // list and everything below it.
                    currentFilter = VersionFilterType.values()[index];
                    updateVersionDropdown();
                })
                .size(200, 20)
                .build();

        MountableButtonWidget filterWidget = new MountableButtonWidget.Builder("Version Type")
                .description("Filter Minecraft versions by release type.")
                .addWidget(versionFilter)
                .build();
        builder.addRow("", true, 30, filterWidget);

        // The popup is created hidden against the current screen. It is only shown by
        // showSelector, positioned relative to its button.
        versionSelector = new ItemSelectorWidget.Builder(ScreenManager.getInstance().getCurrentScreen())
                .size(200, VERSION_SELECTOR_HEIGHT)
                .emptyMessage("No versions")
                .build();
        versionSelector.hide();
        addSelectorToCurrentScreen(versionSelector);
        
        versionButton = new IconButton.Builder()
                .label(formatVersionButtonLabel())
                .centered(true)
                .size(200, 20)
                .onClick(() -> showSelector(versionSelector, versionButton))
                .build();

        versionWidget = new MountableButtonWidget.Builder("Minecraft Version")
                .description("Select the Minecraft version.")
                .addWidget(versionButton)
                .build();
        builder.addRow("", true, 30, versionWidget);

        if (isServerInstance()) {
            // Seeds the selector with the instance's current software so it is shown and
            // selectable before the server type list arrives.
            String selectedType = normalizeServerSoftwareType(instance.getServerSoftwareType());
            serverSoftwareSelector = new ItemSelectorWidget.Builder(ScreenManager.getInstance().getCurrentScreen())
                    .size(200, SERVER_SOFTWARE_SELECTOR_HEIGHT)
                    .emptyMessage("No software")
                    .build();
            serverSoftwareSelector.hide();
            addSelectorToCurrentScreen(serverSoftwareSelector);
            if (selectedType != null) {
                serverSoftwareSelector.addItem(formatServerSoftwareName(selectedType), selectedType, selectedType, () -> applyServerSoftwareSelection(selectedType));
                serverSoftwareSelector.setSelectedItem(formatServerSoftwareName(selectedType));
            }
            serverSoftwareButton = new IconButton.Builder()
                    .label(formatServerSoftwareButtonLabel(selectedType))
                    .centered(true)
                    .size(200, 20)
                    .onClick(() -> showSelector(serverSoftwareSelector, serverSoftwareButton))
                    .build();
            softwareWidget = new MountableButtonWidget.Builder("Server Software")
                    .description("Select server software.")
                    .addWidget(serverSoftwareButton)
                    .build();
        } else {
            // Only loaders whose isClient returns true are offered for client instances.
            List<ModLoader> modLoaders = Arrays.stream(ModLoader.values()).filter(ModLoader::isClient).toList();
            DropDownWidget<ModLoader> loaderDropdown = new DropDownWidget.Builder<>(modLoaders)
                    .displayFunction(Enum::toString)
                    .selectedItem(instance.getModLoader())
                    .size(200, 20)
                    .build();
            // Writes the loader's enum name as SOFTWARE, then reloads loader versions for the new
            // loader against the current game version.
            loaderDropdown.setOnSelectionChanged(loader -> {
                instance.setModLoader(loader);
                if (remoteVariables != null) {
                    remoteVariables.put("SOFTWARE", loader.name().toUpperCase(Locale.ROOT));
                }
                updateModLoaderVersions();
            });
            softwareWidget = new MountableButtonWidget.Builder("Mod Loader")
                    .description("Select the mod loader.")
                    .addWidget(loaderDropdown)
                    .build();
        }
        builder.addRow("", true, 30, softwareWidget);

        if (isServerInstance()) {
            serverBuildSelector = new ItemSelectorWidget.Builder(ScreenManager.getInstance().getCurrentScreen())
                    .size(200, SERVER_BUILD_SELECTOR_HEIGHT)
                    .emptyMessage("No builds")
                    .build();
            serverBuildSelector.hide();
            addSelectorToCurrentScreen(serverBuildSelector);
            // The build selector stays inactive until builds load. The click handler checks
            // active, so the button does nothing until then.
            serverBuildSelector.active = false;
            serverBuildButton = new IconButton.Builder()
                    .label(formatServerBuildButtonLabel(instance.getServerBuildNumber()))
                    .centered(true)
                    .size(200, 20)
                    .onClick(() -> {
                        if (serverBuildSelector.active) {
                            showSelector(serverBuildSelector, serverBuildButton);
                        }
                    })
                    .build();
            loaderVersionWidget = new MountableButtonWidget.Builder("Build")
                    .description("Select the server build.")
                    .addWidget(serverBuildButton)
                    .build();
        } else {
            // Starts empty and inactive. updateModLoaderVersions fills and enables it once a game
            // version and a non-vanilla loader are known.
            modLoaderVersionDropdown = new DropDownWidget.Builder<ModLoaderVersion>(new ArrayList<>())
                    .displayFunction(ModLoaderVersion::getDisplayName)
                    .size(200, 20)
                    .build();
            modLoaderVersionDropdown.active = false;
            modLoaderVersionDropdown.setOnSelectionChanged(v -> {
                // The "Loading..." and "No versions available" placeholders carry an empty version
                // string, so selecting them never changes the instance.
                if (v != null && v.getVersion() != null && !v.getVersion().isEmpty()) {
                    instance.setModLoaderVersion(v.getVersion());
                    if (remoteVariables != null) {
                        remoteVariables.put("BUILD", "latest");
                    }
                }
            });
            loaderVersionWidget = new MountableButtonWidget.Builder("Loader Version")
                    .description("Select the specific mod loader version.")
                    .addWidget(modLoaderVersionDropdown)
                    .build();
        }
        builder.addRow("", true, 30, loaderVersionWidget);

        // For servers, the version list is first built from unfiltered local versions because no
        // server data exists yet. The type and version fetches then rerun updateVersionDropdown
        // when they complete. Once types arrive, applyServerSoftwareSelection also starts
        // refreshServerVersions again.
        updateVersionDropdown();
        if (isServerInstance()) {
            updateServerSoftwareDropdown();
            refreshServerSoftwareTypes();
            refreshServerVersions();
        }

        return List.of(builder.build());
    }

    /**
     * Sorts local versions newest first, keeps those of the filter's type and, for servers with
     * version data, only those the software supports. It then picks one, writes it to the instance
     * and VERSION, and refreshes builds for servers or loader versions for clients.
     */
    @SuppressWarnings("unchecked")
    private void updateVersionDropdown() {
        if (versionSelector == null || instance == null) {
            return;
        }
        // The Velocity list ignores the local versions, and the release-type tab does not narrow
        // it.
        if (isVelocityServer()) {
            updateVelocityVersionDropdown();
            return;
        }
        List<GameVersion> allVersions = Rebase.get().getLocalBaseVersions().stream()
                .sorted(Comparator.comparing(GameVersion::getReleaseTime, Comparator.nullsLast(Comparator.reverseOrder())))
                .collect(Collectors.toList());

        List<GameVersion> filtered = allVersions.stream()
                .filter(v -> v.getType().equalsIgnoreCase(currentFilter.name()))
                .collect(Collectors.toList());

        // An empty map means nothing has arrived for the software yet, or the fetch failed and
        // yielded an empty map. In both cases the list is left unfiltered.
        if (isServerInstance() && !serverVersionInfos.isEmpty()) {
            filtered = filtered.stream()
                    .filter(this::isVersionSupportedForSelectedSoftware)
                    .collect(Collectors.toList());
        }

        GameVersion preferredVersion = resolvePreferredVersion(filtered, allVersions);
        setVersionSelectorItems(filtered, preferredVersion);
        // When nothing is preferred, the instance keeps its previous version id and VERSION is
        // left as it was.
        if (preferredVersion != null) {
            instance.setVersionId(preferredVersion.getId());
            if (remoteVariables != null) {
                remoteVariables.put("VERSION", preferredVersion.getId());
            }
        }

        if (isServerInstance()) {
            // With no supported version, VERSION is removed, BUILD falls back to "latest" and the
            // build picker is emptied and disabled. This prevents a build from an unsupported
            // version from staying selected.
            if (filtered.isEmpty()) {
                setVersionSelectorItems(List.of(), null);
                instance.setServerBuildNumber(null);
                if (remoteVariables != null) {
                    remoteVariables.remove("VERSION");
                    remoteVariables.put("BUILD", "latest");
                }
                if (versionWidget != null) {
                    versionWidget.setHiddenText("No supported versions");
                }
                if (serverBuildSelector != null) {
                    setServerBuildSelectorItems(List.of(), null);
                    serverBuildSelector.active = false;
                }
                if (loaderVersionWidget != null) {
                    loaderVersionWidget.setHiddenText("No builds");
                }
                return;
            }
            if (versionWidget != null) {
                versionWidget.setHiddenText("");
            }
            refreshServerBuilds();
        } else {
            updateModLoaderVersions();
        }
    }

    /**
     * Loads loader versions for the selected loader and game version on the common pool, then
     * applies them on ScreenManager's executor. A disabled placeholder is shown meanwhile. It only
     * runs for client instances after getSettings has created the dropdown.
     */
    @SuppressWarnings("unchecked")
    private void updateModLoaderVersions() {
        if (versionSelector == null || instance == null) return;
        if (isServerInstance()) return;
        if (modLoaderVersionDropdown == null) return;

        ModLoader selectedLoader = instance.getModLoader();
        String mcVersion = instance.getVersionId();

        // Vanilla has no loader versions, and without a game version there is nothing to query.
        // The dropdown is emptied, disabled and labelled "Not applicable".
        if (selectedLoader == ModLoader.VANILLA || mcVersion == null || mcVersion.isEmpty()) {
            modLoaderVersionDropdown.setItems(List.of(), null);
            modLoaderVersionDropdown.active = false;
            if (loaderVersionWidget != null) {
                loaderVersionWidget.setHiddenText("Not applicable");
            }
            return;
        }

        ModLoaderVersion loadingPlaceholder = new ModLoaderVersion(selectedLoader, "Loading...", "");
        modLoaderVersionDropdown.setItems(List.of(loadingPlaceholder), loadingPlaceholder);
        modLoaderVersionDropdown.active = false;
        if (loaderVersionWidget != null) {
            loaderVersionWidget.setHiddenText("");
        }

        CompletableFuture.supplyAsync(() ->
                        beldavex.rebase.Rebase.get().getModLoaderVersions(selectedLoader, mcVersion))
                .thenAcceptAsync(versions -> {
                    // Drop results for a loader or game version that is no longer selected
                    if (instance.getModLoader() != selectedLoader) return;
                    if (!instance.getVersionId().equals(mcVersion)) return;

                    if (versions != null && !versions.isEmpty()) {
                        String currentVersion = instance.getModLoaderVersion();
                        // Keeps the instance's current loader version if the list contains it,
                        // otherwise falls back to the first entry. For example, a stored version
                        // missing from a new game version's list resolves to versions.getFirst().
                        ModLoaderVersion selected = versions.stream()
                                .filter(v -> v.getVersion().equals(currentVersion))
                                .findFirst()
                                .orElse(versions.isEmpty() ? null : versions.getFirst());

                        modLoaderVersionDropdown.setItems(versions, selected);
                        modLoaderVersionDropdown.active = true;
                        if (selected != null) {
                            // Writes the choice back so the instance holds the version the
                            // dropdown shows, including the first-entry fallback.
                            instance.setModLoaderVersion(selected.getVersion());
                        }
                    } else {
                        ModLoaderVersion emptyPlaceholder = new ModLoaderVersion(
                                selectedLoader,
                                "No versions available",
                                ""
                        );
                        modLoaderVersionDropdown.setItems(List.of(emptyPlaceholder), emptyPlaceholder);
                        modLoaderVersionDropdown.active = false;
                    }
                }, ScreenManager.getInstance()::execute);
    }

    private boolean isServerInstance() {
        return instance != null && instance.isServer();
    }

    /**
     * Lists the fetched software types in map order. A current type missing from that map is put
     * first so it stays visible and selected, for example "purpur" from the instance showing as
     * PURPUR before the fetched types.
     */
    private void updateServerSoftwareDropdown() {
        if (!isServerInstance() || serverSoftwareSelector == null) {
            return;
        }
        String selectedType = normalizeServerSoftwareType(instance.getServerSoftwareType());
        List<String> options = new ArrayList<>(serverSoftwareInfos.keySet());
        if (selectedType != null && !options.contains(selectedType)) {
            options.addFirst(selectedType);
        }
        setServerSoftwareSelectorItems(options, selectedType);
    }

    /**
     * Fetches the available server types. A failure becomes an empty map, and an empty result
     * keeps the earlier entries instead of clearing them.
     */
    private void refreshServerSoftwareTypes() {
        if (!isServerInstance() || serverSoftwareSelector == null) {
            return;
        }

        if (softwareWidget != null) {
            softwareWidget.setHiddenText("Refreshing");
        }

        instanceFactory.getServerTypes()
                .exceptionally(ignored -> Map.of())
                .thenAcceptAsync(infos -> {
                    if (!infos.isEmpty()) {
                        serverSoftwareInfos.clear();
                        infos.values().stream()
                                .sorted(Comparator.comparing(InstanceFactory.ServerTypeDescriptor::type, String.CASE_INSENSITIVE_ORDER))
                                .forEach(info -> serverSoftwareInfos.put(info.type(), new ServerSoftwareInfo(info.type(), info.categories(), info.compatibility())));
                    }
                    if (softwareWidget != null) {
                        softwareWidget.setHiddenText("");
                    }
                    updateServerSoftwareDropdown();
                    // Reapplies the current type so the instance gets categories and compatibility
                    // from the fetched info. This also triggers a server version refresh.
                    applyServerSoftwareSelection(normalizeServerSoftwareType(instance.getServerSoftwareType()));
                }, ScreenManager.getInstance()::execute);
    }

    /**
     * Normalizes the type and ignores null. With fetched info, the categories and compatibility go
     * to the instance as well. The type is then mirrored to SOFTWARE and the button, and versions
     * are refetched for it.
     */
    private void applyServerSoftwareSelection(String type) {
        type = normalizeServerSoftwareType(type);
        if (type == null) {
            return;
        }
        ServerSoftwareInfo info = serverSoftwareInfos.get(type);
        if (info != null) {
            instance.applyServerSoftware(type, info.categories(), info.compatibility());
        } else {
            instance.setServerSoftwareType(type);
        }
        if (remoteVariables != null) {
            remoteVariables.put("SOFTWARE", type);
        }
        if (serverSoftwareButton != null) {
            serverSoftwareButton.setMessage(formatServerSoftwareName(type));
        }
        refreshServerVersions();
    }

    /**
     * Fetches version support for the current software type and stores it in serverVersionInfos.
     * It does nothing for a missing or blank type. A failed fetch stores an empty map, which
     * leaves non-Velocity lists unfiltered and Velocity lists empty.
     */
    private void refreshServerVersions() {
        if (!isServerInstance()) {
            return;
        }
        String serverType = normalizeServerSoftwareType(instance.getServerSoftwareType());
        if (serverType == null || serverType.isBlank()) {
            return;
        }
        if (versionWidget != null) {
            versionWidget.setHiddenText("Refreshing");
        }
        instanceFactory.getServerVersions(serverType)
                .exceptionally(ignored -> Map.of())
                .thenAcceptAsync(versions -> {
                    // Drop results for a software type that is no longer selected
                    if (!Objects.equals(normalizeServerSoftwareType(instance.getServerSoftwareType()), serverType)) {
                        return;
                    }
                    // The map is replaced, not merged, so versions known only to a previously
                    // selected software do not survive.
                    serverVersionInfos.clear();
                    serverVersionInfos.putAll(versions);
                    if (versionWidget != null) {
                        versionWidget.setHiddenText("");
                    }
                    updateVersionDropdown();
                }, ScreenManager.getInstance()::execute);
    }

    /**
     * Fetches builds for the current software and game version. Without both, it clears the build
     * and sets BUILD to "latest". While loading, the button reads "Loading" and the selector is
     * inactive so it cannot be opened.
     */
    private void refreshServerBuilds() {
        if (!isServerInstance() || serverBuildSelector == null) {
            return;
        }
        String serverType = normalizeServerSoftwareType(instance.getServerSoftwareType());
        String mcVersion = normalizeRemoteValue(instance.getVersionId());
        if (serverType == null || mcVersion == null) {
            setServerBuildSelectorItems(List.of(), null);
            serverBuildSelector.active = false;
            instance.setServerBuildNumber(null);
            if (loaderVersionWidget != null) {
                loaderVersionWidget.setHiddenText("No builds");
            }
            if (remoteVariables != null) {
                remoteVariables.put("BUILD", "latest");
            }
            return;
        }

        serverBuildSelector.active = false;
        setServerBuildSelectorItems(List.of("Loading"), "Loading");
        if (loaderVersionWidget != null) {
            loaderVersionWidget.setHiddenText("");
        }

        instanceFactory.getServerBuilds(serverType, mcVersion)
                .exceptionally(ignored -> List.of())
                .thenAcceptAsync(builds -> {
                    // Drop results for a software type or game version that is no longer selected
                    if (!Objects.equals(normalizeServerSoftwareType(instance.getServerSoftwareType()), serverType)) {
                        return;
                    }
                    if (!Objects.equals(instance.getVersionId(), mcVersion)) {
                        return;
                    }

                    if (builds.isEmpty()) {
                        serverBuildDisplayNames.clear();
                        setServerBuildSelectorItems(List.of(), null);
                        serverBuildSelector.active = false;
                        if (loaderVersionWidget != null) {
                            loaderVersionWidget.setHiddenText("No builds");
                        }
                        instance.setServerBuildNumber(null);
                        if (remoteVariables != null) {
                            remoteVariables.put("BUILD", "latest");
                        }
                        return;
                    }

                    serverBuildDisplayNames.clear();
                    // Display names are filled before the items are set, because
                    // setServerBuildSelectorItems formats each label through this map.
                    builds.forEach(build -> serverBuildDisplayNames.put(build.buildNumber(), build.displayName()));
                    List<String> items = builds.stream()
                            .map(InstanceFactory.ServerBuildDescriptor::buildNumber)
                            .toList();
                    String selectedBuild = resolvePreferredBuild(mcVersion, items);
                    setServerBuildSelectorItems(items, selectedBuild);
                    serverBuildSelector.active = true;
                    // A chosen build is stored trimmed. The button falls back to "Latest build"
                    // text only when no build was picked.
                    instance.setServerBuildNumber(normalizeServerBuildNumber(selectedBuild));
                    if (remoteVariables != null) {
                        remoteVariables.put("BUILD", selectedBuild != null ? selectedBuild : "latest");
                    }
                    if (loaderVersionWidget != null) {
                        loaderVersionWidget.setHiddenText(selectedBuild == null ? "Latest build" : "");
                    }
                }, ScreenManager.getInstance()::execute);
    }

    /**
     * Ids with no descriptor count as unsupported, so only versions the fetched data explicitly
     * marks as supported pass.
     */
    private boolean isVersionSupportedForSelectedSoftware(GameVersion version) {
        if (version == null) {
            return false;
        }
        InstanceFactory.ServerVersionDescriptor descriptor = serverVersionInfos.get(version.getId());
        return descriptor != null && descriptor.supported();
    }

    /**
     * Returns the current version if it survived filtering. Otherwise it returns the filtered
     * version nearest to it by position in the newest-first list, and as a last resort the newest
     * filtered version. For example, with all versions [r3, s2, s1, r2, r1], current s1 at index 2
     * and the Release filter, the distances are r3=2, r2=1 and r1=2, so r2 is chosen.
     */
    private GameVersion resolvePreferredVersion(List<GameVersion> filtered, List<GameVersion> allVersions) {
        if (filtered.isEmpty()) {
            return null;
        }

        GameVersion current = allVersions.stream()
                .filter(v -> v.getId().equals(instance.getVersionId()))
                .findFirst()
                .orElse(null);

        if (current != null && filtered.stream().anyMatch(v -> v.getId().equals(current.getId()))) {
            return current;
        }

        // Otherwise pick the filtered version closest to the current one in release order
        if (current != null) {
            int currentIndex = allVersions.indexOf(current);
            if (currentIndex >= 0) {
                GameVersion closest = filtered.stream()
                        .min(Comparator.comparingInt(version -> Math.abs(allVersions.indexOf(version) - currentIndex)))
                        .orElse(null);
                if (closest != null) {
                    return closest;
                }
            }
        }

        return filtered.getFirst();
    }

    /**
     * Prefers the instance's current build, then the descriptor's latestBuild, then the first
     * offered build. Each candidate must appear in items.
     */
    private String resolvePreferredBuild(String mcVersion, List<String> items) {
        if (items.isEmpty()) {
            return null;
        }
        String currentBuild = normalizeServerBuildNumber(instance.getServerBuildNumber());
        if (currentBuild != null && items.contains(currentBuild)) {
            return currentBuild;
        }
        InstanceFactory.ServerVersionDescriptor versionDescriptor = serverVersionInfos.get(mcVersion);
        String latestBuild = versionDescriptor != null ? normalizeServerBuildNumber(versionDescriptor.latestBuild()) : null;
        if (latestBuild != null && items.contains(latestBuild)) {
            return latestBuild;
        }
        return items.getFirst();
    }

    /**
     * Blank, "latest" and the "Loading" placeholder all mean that no build is pinned, so they
     * become null. Other values are trimmed, for example " 412 " becomes "412".
     */
    private String normalizeServerBuildNumber(String build) {
        if (build == null || build.isBlank() || "latest".equalsIgnoreCase(build) || "Loading".equalsIgnoreCase(build)) {
            return null;
        }
        return build.trim();
    }

    /**
     * Null-like builds read "Latest". Otherwise the label comes from the last fetch, or the number
     * itself if it is not there.
     */
    private String formatServerBuildName(String build) {
        String normalized = normalizeServerBuildNumber(build);
        if (normalized == null) {
            return "Latest";
        }
        return serverBuildDisplayNames.getOrDefault(normalized, normalized);
    }

    /**
     * Types that need mixed casing are spelled out. Any other type is title-cased per underscore
     * part, for example "VANILLA_SERVER" becomes "Vanilla Server".
     */
    private String formatServerSoftwareName(String type) {
        String normalized = normalizeServerSoftwareType(type);
        if (normalized == null) {
            return "Unknown";
        }
        return switch (normalized) {
            case "NEOFORGE" -> "NeoForge";
            case "BUNGEECORD" -> "BungeeCord";
            case "CRAFTBUKKIT" -> "CraftBukkit";
            case "LEGACY_FABRIC" -> "Legacy Fabric";
            case "DIVINEMC" -> "DivineMC";
            case "ASPAPER" -> "AsPaper";
            case "LOOHP_LIMBO" -> "Loohp Limbo";
            case "NANOLIMBO" -> "NanoLimbo";
            default -> Arrays.stream(normalized.split("_"))
                    .filter(part -> !part.isBlank())
                    .map(part -> part.substring(0, 1).toUpperCase(Locale.ROOT) + part.substring(1).toLowerCase(Locale.ROOT))
                    .collect(Collectors.joining(" "));
        };
    }

    /**
     * All software comparisons go through this method. It trims the value, turns '-' and ' ' into
     * '_' and uppercases it, so "legacy fabric" and "Legacy-Fabric" both become LEGACY_FABRIC.
     */
    private String normalizeServerSoftwareType(String value) {
        value = normalizeRemoteValue(value);
        if (value == null) {
            return null;
        }
        return value.replace('-', '_').replace(' ', '_').toUpperCase(Locale.ROOT);
    }

    private boolean isVelocityServer() {
        return VELOCITY_TYPE.equals(normalizeServerSoftwareType(instance.getServerSoftwareType()));
    }

    /**
     * Builds the version list from supported server descriptors, newest first. The empty case and
     * follow-up mirror updateVersionDropdown, and the empty branch additionally clears the build
     * display names.
     */
    private void updateVelocityVersionDropdown() {
        List<GameVersion> filtered = serverVersionInfos.values().stream()
                .filter(version -> version != null && version.supported())
                .map(this::toSyntheticGameVersion)
                .sorted(Comparator.comparing(GameVersion::getReleaseTime, Comparator.nullsLast(Comparator.reverseOrder())))
                .toList();

        GameVersion preferredVersion = resolvePreferredVelocityVersion(filtered);
        setVersionSelectorItems(filtered, preferredVersion);
        if (preferredVersion != null) {
            instance.setVersionId(preferredVersion.getId());
            if (remoteVariables != null) {
                remoteVariables.put("VERSION", preferredVersion.getId());
            }
        }

        if (filtered.isEmpty()) {
            setVersionSelectorItems(List.of(), null);
            instance.setServerBuildNumber(null);
            serverBuildDisplayNames.clear();
            if (remoteVariables != null) {
                remoteVariables.remove("VERSION");
                remoteVariables.put("BUILD", "latest");
            }
            if (versionWidget != null) {
                versionWidget.setHiddenText("No supported versions");
            }
            if (serverBuildSelector != null) {
                setServerBuildSelectorItems(List.of(), null);
                serverBuildSelector.active = false;
            }
            if (loaderVersionWidget != null) {
                loaderVersionWidget.setHiddenText("No builds");
            }
            return;
        }

        if (versionWidget != null) {
            versionWidget.setHiddenText("");
        }
        refreshServerBuilds();
    }

    /**
     * Wraps a descriptor as a GameVersion using its version string as the id and its creation time
     * for sorting. The type is the current filter's name, so the entry fits whichever tab is
     * active.
     */
    private GameVersion toSyntheticGameVersion(InstanceFactory.ServerVersionDescriptor descriptor) {
        GameVersion version = new GameVersion(
                descriptor.version(),
                currentFilter.name(),
                descriptor.version(),
                instance.getModLoader(),
                "",
                null
        );
        version.setReleaseTime(descriptor.created());
        return version;
    }

    /**
     * Unlike resolvePreferredVersion, there is no nearest match. An exact id is kept, otherwise
     * the newest supported version is chosen.
     */
    private GameVersion resolvePreferredVelocityVersion(List<GameVersion> filtered) {
        if (filtered.isEmpty()) {
            return null;
        }
        String currentVersion = normalizeRemoteValue(instance.getVersionId());
        if (currentVersion != null) {
            GameVersion exact = filtered.stream()
                    .filter(version -> currentVersion.equals(version.getId()))
                    .findFirst()
                    .orElse(null);
            if (exact != null) {
                return exact;
            }
        }
        return filtered.getFirst();
    }

    /**
     * Each item is labelled with the version id, tagged with its type, and applies that version
     * when clicked. The selection is matched by id label, and the button falls back to "Select
     * Version".
     */
    private void setVersionSelectorItems(List<GameVersion> versions, GameVersion selectedVersion) {
        versionSelector.clearItems();
        for (GameVersion version : versions) {
                String label = version.getId();
                versionSelector.addItem(label, null, version.getType(), () -> applyVersionSelection(version));
        }
        versionSelector.setSelectedItem(selectedVersion != null ? selectedVersion.getId() : null);
        if (versionButton != null) {
            versionButton.setMessage(selectedVersion != null ? selectedVersion.getId() : "Select Version");
        }
    }

    /**
     * User-pick path. It sets the version and refreshes only what depends on it, without rerunning
     * the filter or preferred-version logic.
     */
    private void applyVersionSelection(GameVersion version) {
        if (version == null) {
            return;
        }
        instance.setVersionId(version.getId());
        if (remoteVariables != null) {
            remoteVariables.put("VERSION", version.getId());
        }
        if (versionButton != null) {
            versionButton.setMessage(version.getId());
        }
        if (isServerInstance()) {
            refreshServerBuilds();
        } else {
            updateModLoaderVersions();
        }
    }

    /**
     * Items are labelled and selected by their formatted name, while each click applies the raw
     * type string.
     */
    private void setServerSoftwareSelectorItems(List<String> options, String selectedType) {
        serverSoftwareSelector.clearItems();
        for (String option : options) {
            String label = formatServerSoftwareName(option);
            serverSoftwareSelector.addItem(label, option, option, () -> applyServerSoftwareSelection(option));
        }
        serverSoftwareSelector.setSelectedItem(selectedType != null ? formatServerSoftwareName(selectedType) : null);
        if (serverSoftwareButton != null) {
            serverSoftwareButton.setMessage(formatServerSoftwareButtonLabel(selectedType));
        }
    }

    /**
     * The selection is matched by formatted label, so serverBuildDisplayNames must already hold
     * the new builds when this runs.
     */
    private void setServerBuildSelectorItems(List<String> builds, String selectedBuild) {
        serverBuildSelector.clearItems();
        for (String build : builds) {
            String label = formatServerBuildName(build);
            serverBuildSelector.addItem(label, build, build, () -> applyServerBuildSelection(build));
        }
        serverBuildSelector.setSelectedItem(selectedBuild != null ? formatServerBuildName(selectedBuild) : null);
        if (serverBuildButton != null) {
            serverBuildButton.setMessage(formatServerBuildButtonLabel(selectedBuild));
        }
    }

    /**
     * BUILD receives the raw build string, while the instance gets the normalized value, which is
     * null for "latest".
     */
    private void applyServerBuildSelection(String build) {
        instance.setServerBuildNumber(normalizeServerBuildNumber(build));
        if (remoteVariables != null) {
            remoteVariables.put("BUILD", build != null ? build : "latest");
        }
        if (serverBuildButton != null) {
            serverBuildButton.setMessage(formatServerBuildButtonLabel(build));
        }
    }

    /**
     * Opens the popup under the button, or above it when the popup does not fit below and there is
     * more room above. Otherwise it shrinks the popup, but never below 42. For example, with
     * screen height 240, button y 180 and height 20, preferred height 120: belowY is 202 and only
     * 38 fits below against 178 above, so the popup opens above at y 58 with height 120. Without a
     * screen, the height is treated as unlimited and the popup always opens below.
     */
    private void showSelector(ItemSelectorWidget selector, IconButton button) {
        if (selector == null || button == null) {
            return;
        }

        int preferredHeight = getPreferredSelectorHeight(selector);
        int minHeight = 42;
        int gap = 2;
        int screenHeight = ScreenManager.getInstance().getCurrentScreen() != null
                ? ScreenManager.getInstance().getCurrentScreen().getHeight()
                : Integer.MAX_VALUE;

        int belowY = button.getY() + button.getHeight() + gap;
        int availableBelow = screenHeight - belowY;
        int availableAbove = button.getY() - gap;

        int targetHeight = preferredHeight;
        int targetY = belowY;

        // Open above the button when it does not fit below and there is more room above
        if (availableBelow < preferredHeight && availableAbove > availableBelow) {
            targetHeight = availableAbove < preferredHeight ? Math.max(minHeight, availableAbove) : preferredHeight;
            targetY = Math.max(0, button.getY() - targetHeight - gap);
        } else if (availableBelow < preferredHeight) {
            targetHeight = Math.max(minHeight, availableBelow);
        }

        selector.setHeight(targetHeight);
        selector.show(button.getX(), targetY);
    }

    /**
     * Compared by identity with the three fields. Any other selector keeps its current height.
     */
    private int getPreferredSelectorHeight(ItemSelectorWidget selector) {
        if (selector == versionSelector) {
            return VERSION_SELECTOR_HEIGHT;
        }
        if (selector == serverSoftwareSelector) {
            return SERVER_SOFTWARE_SELECTOR_HEIGHT;
        }
        if (selector == serverBuildSelector) {
            return SERVER_BUILD_SELECTOR_HEIGHT;
        }
        return selector.getHeight();
    }

    /**
     * Without a current screen the selector is never added, and showing it later draws nothing
     * through this screen.
     */
    private void addSelectorToCurrentScreen(ItemSelectorWidget selector) {
        if (selector != null && ScreenManager.getInstance().getCurrentScreen() != null) {
            ScreenManager.getInstance().getCurrentScreen().addDrawableChild(selector);
        }
    }

    private String formatVersionButtonLabel() {
        String version = normalizeRemoteValue(instance.getVersionId());
        return version != null ? version : "Select Version";
    }

    private String formatServerSoftwareButtonLabel(String type) {
        return normalizeServerSoftwareType(type) != null ? formatServerSoftwareName(type) : "Select Software";
    }

    /**
     * The "Loading" placeholder keeps its own label. String.valueOf makes a null build "null", so
     * null falls through to "Latest".
     */
    private String formatServerBuildButtonLabel(String build) {
        if ("Loading".equalsIgnoreCase(String.valueOf(build))) {
            return "Loading";
        }
        return build != null ? formatServerBuildName(build) : "Latest";
    }

    /**
     * Base of the other normalizers: null or blank becomes null, and anything else is trimmed.
     */
    private String normalizeRemoteValue(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        return value.trim();
    }

    /**
     * Caches the fields of a fetched server type descriptor so applyServerSoftwareSelection can
     * pass categories and compatibility to the instance.
     */
    private record ServerSoftwareInfo(String type, List<String> categories, List<String> compatibility) {
    }
}
