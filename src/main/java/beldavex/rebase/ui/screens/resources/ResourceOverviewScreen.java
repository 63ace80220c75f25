/*
 * Shows one provider resource in three tabs: an Overview with the markdown body beside a details
 * side panel, a Gallery shown only when media exists, and a filterable, searchable Versions list.
 * init builds the widgets. loadData then shows cached details, fetches fresh ones, and only after
 * that loads versions, which repopulate the filter dropdowns and rebuild the list. With an
 * instance, version buttons download into it with required dependencies or delete the installed
 * copy; without one, modpacks install as a new instance or onto a hosted server. Background
 * results are mostly handed back through ScreenManager.getInstance().execute before widgets are
 * touched.
 */
package beldavex.rebase.ui.screens.resources;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.awt.Desktop;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

import beldavex.rebase.Rebase;
import beldavex.rebase.api.unified.InstanceApi;
import beldavex.rebase.backend.BackendConfig;
import beldavex.rebase.backend.FileSystemProvider;
import beldavex.rebase.backend.ServerBackend;
import beldavex.rebase.hosting.RemoteHost;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.minecraft.GameVersion;
import beldavex.rebase.resource.InstanceResource;
import beldavex.rebase.resource.ResourceEvent;
import beldavex.rebase.resource.ResourceStateManager;
import beldavex.rebase.resource.ResourceType;
import beldavex.rebase.resource.provider.CurseForgeProvider;
import beldavex.rebase.resource.provider.GalleryImage;
import beldavex.rebase.resource.provider.IResourceProvider;
import beldavex.rebase.resource.provider.ModrinthProvider;
import beldavex.rebase.resource.provider.OnlineResource;
import beldavex.rebase.resource.provider.OnlineResourceVersion;
import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rebase.beldavex.api.models.ServerModels;
import beldavex.rebase.service.ResourceInstallationService;
import beldavex.rebase.ui.widgets.DownloadProgressWidget;
import beldavex.rebase.ui.widgets.ExternalDownloadCenter;
import beldavex.rebase.util.FileUtils;
import beldavex.rebase.util.BeldaVexJavaRuntimeResolver;
import beldavex.rescreen.Main;
import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.IDrawContext;
import beldavex.rescreen.render.TextRenderer;
import beldavex.rescreen.theme.Accent;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.rescreen.Container;
import beldavex.rescreen.ui.rescreen.GalleryContainer;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.rescreen.SidePanel;
import beldavex.rescreen.ui.rescreen.TabsManager;
import beldavex.rescreen.ui.rescreen.layout.ManagedLayout;
import beldavex.rescreen.ui.widgets.AnimatedButton;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.DropDownWidget;
import beldavex.rescreen.ui.widgets.IconButton;
import beldavex.rescreen.ui.widgets.ImageWidget;
import beldavex.rescreen.ui.widgets.MarkdownWidget;
import beldavex.rescreen.ui.widgets.MountableButtonWidget;
import beldavex.rescreen.ui.widgets.PopupWidget;
import beldavex.rescreen.ui.widgets.SquareButtonWidget;
import beldavex.rescreen.ui.widgets.TabSwitchWidget;
import beldavex.rescreen.ui.widgets.TextInputWidget;
import beldavex.rescreen.ui.widgets.ToggleWidget;
import beldavex.rescreen.util.BrowserUtils;
import beldavex.rescreen.util.HttpUtils;
import beldavex.rescreen.util.Notification;
import beldavex.rescreen.util.TimeUtils;

import static org.lwjgl.glfw.GLFW.*;

public class ResourceOverviewScreen extends ReScreen {
    /**
     * Shared by every screen instance. It writes the resolutions manifest uploaded to the server
     * and reads and writes the local pending-installs file.
     */
    private static final Gson GSON = new Gson();
    /**
     * Number of manually downloaded files sent per upload call in uploadBeldaVexResolutions; 26
     * files give (26 + 24) / 25 = 2 batches, one of 25 and one of 1.
     */
    private static final int BELDAVEX_RESOLUTION_UPLOAD_BATCH_SIZE = 25;
    /**
     * Seconds waitForBackupCompletion sleeps between backup-list polls; with the 600 second
     * timeout below this allows roughly 120 polls before giving up.
     */
    private static final int BELDAVEX_BACKUP_POLL_SECONDS = 5;
    /**
     * Upper bound in seconds on waiting for a pre-install backup to finish; past it the install
     * fails with Backup Timed Out and nothing is installed.
     */
    private static final int BELDAVEX_BACKUP_TIMEOUT_SECONDS = 600;
    /**
     * Ids of pending hosted installs that a poller in this process is already handling. It is
     * static so that a newly opened screen for the same modpack skips them instead of starting a
     * second poller. It is synchronized because it is changed from both the UI thread and
     * background threads.
     */
    private static final Set<String> ACTIVE_PENDING_MODPACK_INSTALLS = Collections.synchronizedSet(new HashSet<>());
    // Waits that sleep get threads of their own: in the common pool they would stall every HttpClient answer.
    private static final java.util.concurrent.Executor WAITING = r -> { Thread t = new Thread(r, "beldavex-wait"); t.setDaemon(true); t.start(); };

    // Navigation & Context
    private final OnlineResource resource;
    /**
     * Supplies details, versions, authors and download URLs; its name also selects
     * provider-specific behaviour such as the changelog button and the CurseForge browser
     * fallback.
     */
    private final IResourceProvider provider;
    /**
     * Null in modpack mode; every path that installs into or deletes from an existing instance
     * checks it first.
     */
    private final @Nullable Instance instance;
    /**
     * True exactly when no instance was given; it switches version buttons to modpack installation
     * and turns off installed-state tracking.
     */
    private final boolean modpackInstallMode;
    private final ResourceType resourceType; // Can be null if we determine it later

    // Data State
    private OnlineResource details;
    /**
     * Versions last returned by the provider for the current server-side filters; null until the
     * first load finishes, and applyVersionFilters does nothing while it is null.
     */
    private List<OnlineResourceVersion> versions;
    /**
     * The instance's installed copy of this project, matched by project id, or null; its version
     * id decides which version row gets the Delete button.
     */
    private InstanceResource installedResource;

    // Containers
    private SidePanel detailsSidePanel;
    private Container overviewContainer;
    private Container versionsContainer;
    private GalleryContainer galleryContainer;
    private TabsManager.Tab galleryTab;

    // Controls
    private DropDownWidget<String> versionGameVersionDropdown, versionLoaderDropdown, versionTypeDropdown;
    private SearchMode versionsSearchMode;
    /**
     * Mirrors whether the Versions tab is active; updatePositions only lays out the filter
     * dropdowns while it is true.
     */
    private boolean versionsTabActive = false;
    /**
     * The first non-Any pick of each dropdown, as taken by getPrimarySelection. loadVersions sends
     * the loader and game version to the provider, and refreshVersionFiltersFromLoadedVersions
     * keeps a pick only if it still appears among the new items.
     */
    private String selectedGameVersion = "Any";
    private String selectedLoader = "Any";
    private String selectedVersionType = "Any";
    /**
     * Lower-cased search text matched as a substring of version number or name; empty means no
     * text filter.
     */
    private String versionsSearchQuery = "";
    // Suppress onSelectionChanged handlers while items are being (re)populated
    private boolean updatingVersionFilters = false;
    /**
     * Whether each dropdown has more than the Any entry. A dropdown without real options stays
     * hidden on the Versions tab. updateVersionsFilterOptions sets all three to false until
     * versions have loaded.
     */
    private boolean hasVersionTypeFilter = true;
    private boolean hasVersionGameVersionFilter = true;
    private boolean hasVersionLoaderFilter = true;

    // Components
    private ImageWidget iconWidget;
    private MarkdownWidget descriptionTextWidget;
    private ImageWidget expandedImageWidget;
    private DownloadProgressWidget downloadProgressWidget;

    private final ReScreen parent;
    /**
     * Accent colours: nice marks install buttons and the first listed version, danger the delete
     * button, calm the installed version and server-pack files.
     */
    private final Accent ACCENT_NICE = ThemeManager.getAccent("nice");
    private final Accent ACCENT_DANGER = ThemeManager.getAccent("danger");
    private final Accent ACCENT_CALM = ThemeManager.getAccent("calm");
    /**
     * Kept in a field so that removed can unregister the same listener object that init
     * registered.
     */
    private ResourceStateManager.ResourceChangeListener resourceChangeListener;

    /**
     * Passed on to created instances and templates as their server flag, and gates the extra-files
     * rows of modpack versions.
     */
    private final boolean isServerContext;
    /**
     * When set, a modpack installed outside the hosted context goes to this remote host through an
     * SSH backend config instead of a plain local template.
     */
    private final @Nullable RemoteHost remoteHostForNewInstall;
    /**
     * Turns modpack installation into the hosted-server popup and enables resuming unfinished
     * hosted installs of this resource when the screen opens.
     */
    private final boolean isBeldaVexContext;

    /**
     * Convenience constructor for the non-hosted case; isBeldaVexContext defaults to false.
     */
    public ResourceOverviewScreen(ReScreen parent, IResourceProvider provider, OnlineResource resource,
                                  @Nullable Instance instance, ResourceType resourceType, boolean isServerContext,
                                  @Nullable RemoteHost remoteHostForNewInstall) {
        this(parent, provider, resource, instance, resourceType, isServerContext, remoteHostForNewInstall, false);
    }

    public ResourceOverviewScreen(ReScreen parent, IResourceProvider provider, OnlineResource resource,
                                  @Nullable Instance instance, ResourceType resourceType, boolean isServerContext,
                                  @Nullable RemoteHost remoteHostForNewInstall, boolean isBeldaVexContext) {
        super();
        this.provider = provider;
        this.resource = resource;
        this.instance = instance;
        // A null instance is the only thing that puts the screen into modpack install mode; there
        // is no separate flag to pass.
        this.modpackInstallMode = (instance == null);
        this.parent = parent;
        this.resourceType = resourceType;
        this.isServerContext = isServerContext;
        this.remoteHostForNewInstall = remoteHostForNewInstall;
        this.isBeldaVexContext = isBeldaVexContext;
        // Bound once here so that registration in init and removal in removed use an identical
        // reference.
        this.resourceChangeListener = this::onResourceChanged;
    }

    /**
     * Fixed app id, title and icon path reported for this screen.
     */
    public String getDesktopAppId() {
        return "resource-browser";
    }

    public String getDesktopAppTitle() {
        return "Resource Browser";
    }

    public String getDesktopAppIconPath() {
        return "download.png";
    }

    @Override
    public void init() {
        super.init();
        // The title uses the listing's title, which is known before details load.
        Main.setTitle("Rebase | Resource Details - " + resource.title);

        // The close button is only added outside desktop mode; Escape closes the screen either
        // way.
        if (!Config.desktopMode) header().addRight("close.png", this::closeScreen, "");

        // Buttons
        headerBuilder.addRight("external.png", this::openExternally, "Open on " + provider.getName());
        // Runs before any data loads. It only acts in the hosted context, restarting pollers for
        // this resource's unfinished hosted installs found in the pending file.
        resumePendingModpackInstallsForResource();
        // Download Latest needs an instance to match against, so it is absent in modpack mode.
        if (!modpackInstallMode && instance != null) {
            headerBuilder.addRight("download.png", this::downloadLatestCompatible, "Download Latest");
        }
        headerBuilder.build();

        // Download Progress (absolutely positioned in header)
        downloadProgressWidget = new DownloadProgressWidget(0, 0, 250, 20);
        // Centred horizontally on the screen and vertically in the header; resize repeats this
        // arithmetic. With width 800 and the 250 wide widget it sits at x 275.
        downloadProgressWidget.setX((width - downloadProgressWidget.getWidth()) / 2);
        downloadProgressWidget.setY((headerBuilder.headerSize - downloadProgressWidget.getHeight()) / 2);
        addDrawableChild(downloadProgressWidget);

        // Search mode (used only on Versions tab)
        versionsSearchMode = new SearchMode(false);
        // The header search is shared between tabs. This mode is attached only while the Versions
        // tab is active, and its Enter handler stores the query and refilters.
        versionsSearchMode.setOnSearchEnter(this::onVersionsSearch);
        versionsSearchMode.setPlaceholder("Search versions...");

        // Dropdowns
        List<String> versionTypes = List.of("Any", "Release", "Beta", "Alpha");
        // Every dropdown allows several positive and negative picks. Each handler returns early
        // while items are being replaced. Otherwise it drops Any from mixed picks, copies the
        // primary picks into the selected fields, and rebuilds the list from already loaded
        // versions without a new provider request.
        versionTypeDropdown = new DropDownWidget.Builder(versionTypes)
                .size(90, 18)
                .onSelectionChanged(s -> {
                    if (updatingVersionFilters) return;
                    normalizeAnySelection(versionTypeDropdown);
                    syncSelectedVersionFilters();
                    applyVersionFilters();
                })
                .multiSelect(true)
                .animateElevation(false)
                .build();
        // The type list is fixed here, but updateVersionsFilterOptions below replaces it with Any
        // alone until loaded versions show which types exist.
        versionTypeDropdown.setSelectedItem("Any");
        versionTypeDropdown.setPriority(100);
        addDrawableChild(versionTypeDropdown);
        versionTypeDropdown.setVisible(false);

        // Placeholder items; real items are set after versions are loaded.
        versionGameVersionDropdown = new DropDownWidget.Builder(List.of("Any"))
                .size(90, 18)
                .onSelectionChanged(s -> {
                    if (updatingVersionFilters) return;
                    normalizeAnySelection(versionGameVersionDropdown);
                    syncSelectedVersionFilters();
                    applyVersionFilters();
                })
                .multiSelect(true)
                .animateElevation(false)
                .build();
        versionGameVersionDropdown.setSelectedItem("Any");
        versionGameVersionDropdown.setPriority(100);
        addDrawableChild(versionGameVersionDropdown);
        versionGameVersionDropdown.setVisible(false);

        versionLoaderDropdown = new DropDownWidget.Builder(List.of("Any"))
                .size(90, 18)
                .onSelectionChanged(s -> {
                    if (updatingVersionFilters) return;
                    normalizeAnySelection(versionLoaderDropdown);
                    syncSelectedVersionFilters();
                    applyVersionFilters();
                })
                .multiSelect(true)
                .animateElevation(false)
                .build();
        versionLoaderDropdown.setSelectedItem("Any");
        versionLoaderDropdown.setPriority(100);
        addDrawableChild(versionLoaderDropdown);
        versionLoaderDropdown.setVisible(false);
        // Resets all three dropdowns to Any and marks them as having no filter, so none shows
        // before versions arrive.
        updateVersionsFilterOptions();

        // Tabs
        tabs().builder()
                .position(5, 36)
                .size(width - 10, 18)
                .onTabSelected(this::onTabSwitch)
                .allowAdd(false).allowClose(false).allowReorder(false).allowRename(false)
                .build();

        // Init Containers
        int containerY = 60;
        // Containers start 60 pixels down, below the header and the tab strip at y 36, and leave a
        // 5 pixel bottom margin; height 480 gives 480 - 5 - 60 = 415. updatePositions recomputes
        // the same sizes on resize.
        int containerHeight = height - 5 - containerY;

        overviewContainer = createContainer(
                "overviewContainer",
                5, containerY,
                width - 10,
                containerHeight
        );
        overviewContainer.scrolling(true).layout(new ManagedLayout()).padding(5);

        // The gallery is built directly rather than through createContainer, then handed to the
        // tab set like the others.
        galleryContainer = new GalleryContainer("galleryContainer", 5, containerY, width - 10, containerHeight)
                .mode(GalleryContainer.GalleryMode.RESOURCE_OVERVIEW);

        versionsContainer = createContainer(
                "versionsContainer",
                5, containerY,
                width - 10,
                containerHeight
        );
        versionsContainer.scrolling(true).layout(new ManagedLayout()).columns(1).padding(5);

        // Tab order matters: setActiveTab(0) and updateGalleryTabVisibility use index 0 to mean
        // Overview.
        tabs().addTab("Overview", overviewContainer);
        galleryTab = tabs().addTab("Gallery", galleryContainer);
        tabs().addTab("Versions", versionsContainer);
        // Gallery tab is visible only when resource provides media
        galleryTab.setVisible(false);

        // Rebuilt after the visibility change, as updateGalleryTabVisibility also does.
        tabs().rebuildAllTabWidgets();

        // Side Panel for info (Initially Visible)
        detailsSidePanel = createSidePanel("resourceDetailsPanel")
                .width(220)
                .y(containerY)
                .height(containerHeight)
                .show();
        // The side panel is 220 wide; applyDetailsToUI clears and refills its container each time
        // details arrive.
        detailsSidePanel.container().layout(new ManagedLayout()).columns(1).padding(8).scrolling(true);

        // Main Content
        descriptionTextWidget = new MarkdownWidget(
                "",
                0, 0,
                overviewContainer.getEffectiveWidth() - 2 * overviewContainer.getPadding() - 240, 0
        );
        // The description starts empty and narrower than the container by twice the padding plus
        // 240; applyDetailsToUI later resizes it against the side panel's animated width.
        overviewContainer.addWidget(descriptionTextWidget);

        // Ensure initial tab is active so the details side panel appears immediately
        tabs().setActiveTab(0);
        // Called explicitly after setActiveTab. onTabSwitch uses detailsSidePanel and the three
        // dropdowns, so this call must follow their creation.
        onTabSwitch(tabs().getActiveTab());

        // Load Data
        if (instance != null && !modpackInstallMode) {
            // The installed copy is looked up first, so the version list built later already knows
            // which row gets Delete; the lookup result is handled on the UI thread before
            // loadData.
            Rebase.get().getResourceManager().getResources(instance).thenAcceptAsync(resources -> {
                // Find if this project is installed
                installedResource = resources.stream()
                        .filter(r -> r.getProjectId() != null && r.getProjectId().equals(resource.id))
                        .findFirst()
                        .orElse(null);
                loadData();
            }, ScreenManager.getInstance()::execute);
        } else {
            // Without an instance nothing can be installed into, so details load at once.
            installedResource = null;
            loadData();
        }

        // Registered only when there is an instance; removed unregisters it for the same instance.
        if (instance != null)
            Rebase.get().getResourceStateManager().addListener(instance, resourceChangeListener);
    }

    @Override
    public void removed() {
        // Tear-down drops references the screen no longer needs: markdown caches, the image
        // futures held on the resource objects, which may be shared with the caller and the cache
        // manager, and the gallery items.
        MarkdownWidget.clearCaches();

        if (resource != null) {
            resource.iconFuture = null;
            resource.bannerFuture = null;
        }
        if (details != null) {
            details.iconFuture = null;
            details.bannerFuture = null;
        }
        if (galleryContainer != null)
            galleryContainer.setItems(Collections.emptyList());

        super.removed();

        // Pairs with the registration in init; instance is final, so the same key is used.
        if (instance != null)
            Rebase.get().getResourceStateManager().removeListener(instance, resourceChangeListener);
    }

    /**
     * Any other event for the instance, such as an install or delete, triggers a fresh resource
     * list. Only the installed-copy lookup and the version rows are redone, not the details or the
     * versions request.
     */
    private void onResourceChanged(ResourceEvent event) {
        // Ignore load-related events to prevent recursion (installedResource fetch -> event -> fetch...)
        if (event.type() == ResourceEvent.EventType.LOAD_STARTED
                || event.type() == ResourceEvent.EventType.LOAD_COMPLETED
                || event.type() == ResourceEvent.EventType.LOAD_FAILED) return;

        // Refresh installed resource status which updates version button states (Install vs Delete)
        ScreenManager.getInstance().execute(() -> {
            // In modpack mode there is no instance, so there is nothing to refresh.
            if (!modpackInstallMode && instance != null) {
                Rebase.get().getResourceManager().getResources(instance).thenAcceptAsync(resources -> {
                    installedResource = resources.stream()
                            .filter(r -> r.getProjectId() != null && r.getProjectId().equals(resource.id))
                            .findFirst()
                            .orElse(null);
                    applyVersionFilters();
                }, ScreenManager.getInstance()::execute);
            }
        });
    }

    /**
     * Offers two targets for a hosted modpack install: an existing server, optionally backed up
     * first, or a new server created through checkout. Servers and plans load in parallel, and
     * each failure degrades to an empty list, so one failing request only removes its option. With
     * neither option available a warning shows and no popup opens.
     */
    private void showBeldaVexInstallPopup(OnlineResourceVersion version,
                                          @Nullable OnlineResourceVersion.VersionFile specificFile) {
        CompletableFuture<List<ServerModels.ClientServerView>> serversFuture = BeldaVex.getInstance().getApi()
                .getServers()
                .exceptionally(ex -> List.of());
        CompletableFuture<List<ServerModels.Plan>> plansFuture = BeldaVex.getInstance().getApi()
                .getPlans()
                .exceptionally(ex -> List.of());

        // allOf waits for both, so the joins below do not block; the popup is then built on the UI
        // thread.
        CompletableFuture.allOf(serversFuture, plansFuture).thenRunAsync(() -> ScreenManager.getInstance().execute(() -> {
            List<ServerModels.ClientServerView> servers = serversFuture.join();
            List<ServerModels.Plan> plans = plansFuture.join();

            // Entries without a usable name are dropped, because names are what the dropdown shows
            // and how the chosen server is found again; the custom plan is never offered.
            List<ServerModels.ClientServerView> safeServers = servers == null
                    ? List.of()
                    : servers.stream().filter(server -> server != null && server.name != null && !server.name.isBlank()).toList();
            List<ServerModels.Plan> safePlans = plans == null
                    ? List.of()
                    : plans.stream().filter(plan -> plan != null && plan.name != null && !plan.name.isBlank()
                    && !"custom".equalsIgnoreCase(plan.name)).toList();

            boolean canInstallOnExisting = !safeServers.isEmpty();
            boolean canCreateNew = !safePlans.isEmpty();
            if (!canInstallOnExisting && !canCreateNew) {
                new Notification("No Install Targets", "No Existing Servers Or Plans Found.", Notification.Type.WARN);
                return;
            }

            // modeIndex keeps the tab index in a one-element array so lambdas can change it. Index
            // 0 means Install Existing only when that option exists. With no servers the single
            // tab, Create New, sits at index 0, and the canInstallOnExisting check keeps it
            // meaning create.
            final int initialModeIndex = canInstallOnExisting ? 0 : 1;
            final int[] modeIndex = new int[]{initialModeIndex};

            PopupWidget.Builder builder = new PopupWidget.Builder("Install Modpack")
                    .size(360, 220);

            List<String> modeOptions = new ArrayList<>();
            if (canInstallOnExisting) modeOptions.add("Install Existing");
            if (canCreateNew) modeOptions.add("Create New");
            // The switch always starts on its first option; the empty onChange set here is
            // replaced once the popup exists.
            TabSwitchWidget modeSwitch = new TabSwitchWidget.Builder()
                    .options(modeOptions)
                    .currentIndex(0)
                    .onChange(() -> {
                    })
                    .build();
            builder.addRow("Action", true, 20, modeSwitch);

            List<String> serverNames = safeServers.stream().map(server -> server.name).toList();
            // Defaults to the first server so Continue works without touching the dropdown;
            // getFirst is only reached when the list is non-empty.
            final String[] selectedServerName = new String[]{canInstallOnExisting ? serverNames.getFirst() : null};
            DropDownWidget<String> serverDropdown = new DropDownWidget.Builder<>(serverNames)
                    .onSelectionChanged(selection -> selectedServerName[0] = selection)
                    .size(220, 20)
                    .animateElevation(false)
                    .build();
            if (selectedServerName[0] != null) serverDropdown.setSelectedItem(selectedServerName[0]);
            builder.addRow("existingServerRow", "Target Server", true, 20, serverDropdown);

            // Backup defaults to on and only applies to the existing-server path.
            final boolean[] backupServer = new boolean[]{true};
            ToggleWidget backupToggle = new ToggleWidget.Builder()
                    .toggled(true)
                    .onChange(value -> backupServer[0] = value)
                    .build();
            builder.addRow("backupServerRow", "Backup Server", true, 20, backupToggle);

            // The suggested name is the resource title followed by Server; on Continue it is
            // trimmed and must not be blank.
            TextInputWidget serverNameInput = new TextInputWidget.Builder()
                    .text(resource.title + " Server")
                    .build();
            builder.addRow("newServerNameRow", "Server Name", true, 20, serverNameInput);

            // The plan is tracked by name only; formatPlanOption renders the label shown.
            final String[] selectedPlanName = new String[]{canCreateNew ? safePlans.getFirst().name : null};
            DropDownWidget<ServerModels.Plan> planDropdown = new DropDownWidget.Builder<>(safePlans)
                    .displayFunction(this::formatPlanOption)
                    .onSelectionChanged(plan -> selectedPlanName[0] = plan != null ? plan.name : null)
                    .size(220, 20)
                    .animateElevation(false)
                    .build();
            if (canCreateNew) planDropdown.setSelectedItem(safePlans.getFirst());
            builder.addRow("newPlanRow", "Plan", true, 20, planDropdown);

            // A blank subdomain becomes null on Continue, so the checkout is created without one.
            TextInputWidget subdomainInput = new TextInputWidget.Builder()
                    .text("")
                    .build();
            builder.addRow("newSubdomainRow", "Subdomain", true, 20, subdomainInput);

            // The mode rows are toggled on the built popup, which does not exist while the builder
            // is filled. updateModeRows reads it through this reference and does nothing until it
            // is set.
            final AtomicReference<PopupWidget> popupRef = new AtomicReference<>();
            Runnable updateModeRows = () -> {
                PopupWidget popup = popupRef.get();
                if (popup == null) return;
                boolean installExisting = modeIndex[0] == 0 && canInstallOnExisting;
                popup.setRowVisibility("existingServerRow", installExisting);
                popup.setRowVisibility("backupServerRow", installExisting);
                popup.setRowVisibility("newServerNameRow", !installExisting);
                popup.setRowVisibility("newPlanRow", !installExisting);
                popup.setRowVisibility("newSubdomainRow", !installExisting);
            };
            // Replaces the placeholder handler; it reads the new index and shows only the rows of
            // the chosen mode.
            modeSwitch.setOnChange(() -> {
                modeIndex[0] = modeSwitch.getCurrentIndex();
                updateModeRows.run();
            });

            AnimatedButton confirm = new AnimatedButton.Builder()
                    .label("Continue")
                    .size(120, 20)
                    .accentType(ACCENT_NICE)
                    .onClick(() -> {
                        // The popup closes before validation, so a missing server, name or plan
                        // only shows a warning and the user must reopen the popup.
                        boolean installExisting = modeIndex[0] == 0 && canInstallOnExisting;
                        PopupWidget popup = popupRef.get();
                        if (popup != null) popup.hide();
                        if (installExisting) {
                            ServerModels.ClientServerView server = safeServers.stream()
                                    .filter(item -> Objects.equals(item.name, selectedServerName[0]))
                                    .findFirst()
                                    .orElse(null);
                            if (server == null) {
                                new Notification("No Server Selected", "Select A Target Server.", Notification.Type.WARN);
                                return;
                            }
                            // The returned future is not used here; installModpackOnBeldaVexServer
                            // reports success and failure itself.
                            installModpackOnBeldaVexServer(server, version, specificFile, backupServer[0]);
                            return;
                        }

                        // Whitespace-only names count as missing.
                        String targetServerName = serverNameInput.getText() == null ? "" : serverNameInput.getText().trim();
                        if (targetServerName.isBlank()) {
                            new Notification("Missing Server Name", "Enter A Server Name.", Notification.Type.WARN);
                            return;
                        }
                        String planName = selectedPlanName[0];
                        if (planName == null || planName.isBlank()) {
                            new Notification("Missing Plan", "Select A Plan.", Notification.Type.WARN);
                            return;
                        }
                        String rawSubdomain = subdomainInput.getText();
                        String subdomain = rawSubdomain == null ? null : rawSubdomain.trim();
                        if (subdomain != null && subdomain.isBlank()) subdomain = null;
                        // Only starts checkout; the install itself happens later, once the new
                        // server appears.
                        createBeldaVexServerWithModpack(targetServerName, planName, subdomain, version, specificFile);
                    })
                    .build();
            builder.addRow("", true, false, 20, confirm);

            PopupWidget popup = builder.build();
            popupRef.set(popup);
            // Applied once after build so only the initial mode's rows are visible.
            updateModeRows.run();

            addDrawableChild(popup);
            popup.show();
        }));
    }

    /**
     * The price comes in cents and is shown with two decimals in root locale; a plan named Basic
     * at 1299 cents shows as Basic - $12.99/Mo.
     */
    private String formatPlanOption(ServerModels.Plan plan) {
        if (plan == null) return "Unknown";
        double price = plan.priceCents / 100.0;
        return plan.name + " - $" + String.format(Locale.ROOT, "%.2f", price) + "/Mo";
    }

    /**
     * Form without a backup, used when a pending install proceeds on a freshly provisioned server.
     */
    private CompletableFuture<Void> installModpackOnBeldaVexServer(ServerModels.ClientServerView server,
                                                                    OnlineResourceVersion version,
                                                                    @Nullable OnlineResourceVersion.VersionFile specificFile) {
        return installModpackOnBeldaVexServer(server, version, specificFile, false);
    }

    /**
     * Installs a modpack version onto an existing hosted server. A throwaway Instance carries a
     * BELDAVEX backend config keyed by the server identifier. The optional backup, the download
     * preparation and the install run strictly in sequence, so a failed backup or preparation
     * stops before anything is installed.
     */
    private CompletableFuture<Void> installModpackOnBeldaVexServer(ServerModels.ClientServerView server,
                                                                    OnlineResourceVersion version,
                                                                    @Nullable OnlineResourceVersion.VersionFile specificFile,
                                                                    boolean backupFirst) {
        // Missing input is treated as nothing to do and completes at once without showing the
        // progress widget.
        if (server == null || version == null) return CompletableFuture.completedFuture(null);
        downloadProgressWidget.setVisible(true);
        // Fresh details are preferred over the listing entry for the id and title.
        OnlineResource resourceToInstall = details != null ? details : resource;
        // The template takes the server's name and an unknown version; what the later steps use
        // from it is its backend config and server flag.
        Instance template = new Instance(server.name, "unknown", "");
        template.setServer(isServerContext);
        Map<String, String> creds = new HashMap<>();
        creds.put("identifier", server.identifier);
        BackendConfig config = new BackendConfig("BELDAVEX", creds);
        template.setBackendConfig(config);
        CompletableFuture<Void> backupFuture = backupFirst
                ? createBackupBeforeModpackInstall(server, resourceToInstall)
                : CompletableFuture.completedFuture(null);
        // Progress percent is current * 100 / total, so 3 of 12 shows 25; updates with a total of
        // zero are skipped.
        CompletableFuture<Void> installFuture = backupFuture
                .thenCompose(ignored -> prepareBeldaVexModpackInstall(template, version, specificFile))
                .thenCompose(preparedVersion -> ResourceInstallationService.getInstance().installModpack(
                    template,
                    provider.getName(),
                    resourceToInstall.id,
                    version.id,
                    preparedVersion,
                    (current, total) -> ScreenManager.getInstance().execute(() -> {
                        if (total > 0) {
                            downloadProgressWidget.updateProgress("Installing...", (int) ((current * 100) / total));
                        }
                    })
            ));

        // Notifications hang off a side branch. The method returns the bare installFuture, so a
        // caller such as the pending-install poller still sees a failure and can mark the install
        // failed.
        installFuture.thenRun(() -> ScreenManager.getInstance().execute(() -> {
            new Notification("Modpack Installed", "Server " + server.name + " Is Being Reinstalled With The Modpack.", Notification.Type.SUCCESS);
            downloadProgressWidget.setVisible(false);
        })).exceptionally(e -> {
            ScreenManager.getInstance().execute(() -> {
                new Notification("Installation Failed", e.getMessage(), Notification.Type.ERROR);
                downloadProgressWidget.setVisible(false);
            });
            return null;
        });
        return installFuture;
    }

    /**
     * Creates a named backup and blocks until it completes. It runs on the WAITING executor
     * because both the API join and the polling sleep block the thread; progress shows as
     * indeterminate with -1.
     */
    private CompletableFuture<Void> createBackupBeforeModpackInstall(ServerModels.ClientServerView server,
                                                                    OnlineResource resourceToInstall) {
        return CompletableFuture.supplyAsync(() -> {
            ScreenManager.getInstance().execute(() -> downloadProgressWidget.updateProgress("Backing Up...", -1));
            String backupName = "Before Modpack Install - " + safeBackupName(resourceToInstall != null ? resourceToInstall.title : "Modpack");
            ServerModels.Backup backup;
            try {
                backup = BeldaVex.getInstance().getApi()
                        .createBackup(server.identifier, backupName, null, false)
                        .join();
            } catch (java.util.concurrent.CompletionException e) {
                // A CompletionException from join is rethrown as is, so the caller does not get a
                // doubly wrapped error; anything else is wrapped once.
                throw e;
            } catch (Exception e) {
                throw new java.util.concurrent.CompletionException(e);
            }
            // A null result means there is no backup to wait for, which fails the install before
            // the server is touched.
            if (backup == null) throw new IllegalStateException("Backup Failed");
            waitForBackupCompletion(server.identifier, backup, backupName);
            return null;
        }, WAITING);
    }

    /**
     * Polls the backup list until the backup reports a non-blank completedAt, then succeeds or
     * fails on isSuccessful. Each pass checks first and sleeps after, so a backup already complete
     * returns without sleeping. Interruption restores the flag and ends with a
     * CompletionException; reaching the deadline throws Backup Timed Out.
     */
    private void waitForBackupCompletion(String serverId, ServerModels.Backup createdBackup, String backupName) {
        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(BELDAVEX_BACKUP_TIMEOUT_SECONDS);
        while (System.currentTimeMillis() < deadline) {
            // The status text is re-posted on every pass.
            ScreenManager.getInstance().execute(() -> downloadProgressWidget.updateProgress("Waiting For Backup...", -1));
            ServerModels.Backup backup = findBackup(serverId, createdBackup, backupName);
            if (backup != null && backup.completedAt != null && !backup.completedAt.isBlank()) {
                if (backup.isSuccessful) return;
                throw new IllegalStateException("Backup Failed");
            }
            try {
                TimeUnit.SECONDS.sleep(BELDAVEX_BACKUP_POLL_SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new java.util.concurrent.CompletionException(e);
            }
        }
        throw new IllegalStateException("Backup Timed Out");
    }

    /**
     * Finds the backup being waited on. It matches by uuid when the created backup has one and
     * that uuid is listed. Otherwise it takes the entry with the same name and the greatest
     * createdAt text, where a missing createdAt sorts as empty. An empty or null list means not
     * found yet, not failure.
     */
    private @Nullable ServerModels.Backup findBackup(String serverId, ServerModels.Backup createdBackup, String backupName) {
        List<ServerModels.Backup> backups = BeldaVex.getInstance().getApi().getBackups(serverId).join();
        if (backups == null || backups.isEmpty()) return null;
        if (createdBackup.uuid != null && !createdBackup.uuid.isBlank()) {
            Optional<ServerModels.Backup> byUuid = backups.stream()
                    .filter(backup -> Objects.equals(backup.uuid, createdBackup.uuid))
                    .findFirst();
            if (byUuid.isPresent()) return byUuid.get();
        }
        return backups.stream()
                .filter(backup -> Objects.equals(backup.name, backupName))
                .max(Comparator.comparing(backup -> backup.createdAt == null ? "" : backup.createdAt))
                .orElse(null);
    }

    /**
     * Prepares the title used in the backup name. Null or blank becomes Modpack. Anything longer
     * than 80 characters is cut to 80 and trimmed again, so a space at the cut point is dropped.
     */
    private String safeBackupName(String name) {
        String value = name == null ? "Modpack" : name.trim();
        if (value.isBlank()) value = "Modpack";
        if (value.length() > 80) value = value.substring(0, 80).trim();
        return value;
    }

    /**
     * Builds a copy of the version whose only file is a primary copy of the chosen file, with its
     * url replaced by the resolved one. Other files are dropped. List fields such as loaders are
     * shared with the source rather than copied, and the source object's own fields are not
     * reassigned.
     */
    private OnlineResourceVersion withResolvedDownloadUrl(OnlineResourceVersion source,
                                                          OnlineResourceVersion.VersionFile originalFile,
                                                          String downloadUrl) {
        OnlineResourceVersion.VersionFile resolvedPrimary = new OnlineResourceVersion.VersionFile();
        resolvedPrimary.id = originalFile.id;
        resolvedPrimary.projectId = originalFile.projectId;
        resolvedPrimary.url = downloadUrl;
        resolvedPrimary.primary = true;
        resolvedPrimary.filename = originalFile.filename;
        resolvedPrimary.hashes = originalFile.hashes;
        resolvedPrimary.size = originalFile.size;
        resolvedPrimary.isServerPack = originalFile.isServerPack;

        OnlineResourceVersion copy = new OnlineResourceVersion();
        copy.id = source.id;
        copy.projectId = source.projectId;
        copy.projectType = source.projectType;
        copy.versionType = source.versionType;
        copy.versionNumber = source.versionNumber;
        copy.name = source.name;
        copy.loaders = source.loaders;
        copy.gameVersions = source.gameVersions;
        copy.files = List.of(resolvedPrimary);
        copy.dependencies = source.dependencies;
        copy.datePublished = source.datePublished;
        copy.modpackResolutionId = source.modpackResolutionId;
        return copy;
    }

    /**
     * Resolves the download url, picks the file by the same rule, and attaches the url. Only
     * CurseForge and Modrinth versions then go through the hosted preflight; other providers
     * install the prepared version as it is.
     */
    private CompletableFuture<OnlineResourceVersion> prepareBeldaVexModpackInstall(Instance template,
                                                                                   OnlineResourceVersion version,
                                                                                   @Nullable OnlineResourceVersion.VersionFile specificFile) {
        return resolveModpackDownloadUrl(version, specificFile)
                .thenCompose(downloadUrl -> {
                    OnlineResourceVersion.VersionFile selectedFile = specificFile != null
                            ? specificFile
                            : selectModpackFile(version);
                    if (selectedFile == null) {
                        return CompletableFuture.failedFuture(new IllegalStateException("No modpack file found"));
                    }
                    OnlineResourceVersion prepared = withResolvedDownloadUrl(version, selectedFile, downloadUrl);
                    // This check uses the provider's class, whereas downloadVersion's fallback
                    // compares the provider name.
                    if (!(provider instanceof CurseForgeProvider) && !(provider instanceof ModrinthProvider)) {
                        return CompletableFuture.completedFuture(prepared);
                    }
                    return prepareBeldaVexModpackPreflight(template, prepared, selectedFile, downloadUrl);
                });
    }

    /**
     * Returns the primary file if there is one, else the first file, and null when the version has
     * no files. resolveModpackDownloadUrl repeats the same choice inline.
     */
    private OnlineResourceVersion.VersionFile selectModpackFile(OnlineResourceVersion version) {
        if (version == null || version.files == null || version.files.isEmpty()) return null;
        return version.files.stream()
                .filter(file -> file.primary)
                .findFirst()
                .orElse(version.files.getFirst());
    }

    /**
     * Asks the hosting API which files of the pack must be supplied by hand. If there are none,
     * the resolution pointer is set to an empty id and the version is returned. Otherwise each
     * file is downloaded into a temporary mods folder, checked by SHA-1, and uploaded with a
     * manifest, and the pointer is set. Any failure becomes Failed To Resolve Downloads. The
     * temporary folder is deleted whenever it was created, and delete errors are ignored.
     */
    private CompletableFuture<OnlineResourceVersion> prepareBeldaVexModpackPreflight(Instance template,
                                                                                    OnlineResourceVersion version,
                                                                                    OnlineResourceVersion.VersionFile selectedFile,
                                                                                    String downloadUrl) {
        return CompletableFuture.supplyAsync(() -> {
            Path tempDir = null;
            try {
                ScreenManager.getInstance().execute(() -> downloadProgressWidget.updateProgress("Resolving Downloads...", -1));
                // The screen's resource id is preferred over the one on the version.
                String projectId = resource != null && resource.id != null ? resource.id : version.projectId;
                ServerModels.ModpackPreflightResponse preflight = BeldaVex.getInstance().getApi()
                        .preflightModpackInstall(
                                provider.getName().toLowerCase(Locale.ROOT),
                                projectId,
                                version.id,
                                selectedFile.id,
                                downloadUrl,
                                resolveModpackMinecraftVersion(version),
                                resolveModpackSoftware(version)
                        )
                        .join();
                List<ServerModels.ModpackManualFile> manualFiles = preflight != null && preflight.manualFiles != null
                        ? preflight.manualFiles
                        : List.of();
                if (manualFiles.isEmpty()) {
                    // Writing an empty id replaces whatever resolution the pointer named before.
                    setBeldaVexResolutionPointer(template, "").join();
                    return version;
                }

                // Created only when something must be resolved, so otherwise the finally block has
                // nothing to delete.
                tempDir = Files.createTempDirectory("beldavex-modpack-resolutions-");
                Path downloadDir = tempDir.resolve("mods");
                Files.createDirectories(downloadDir);
                List<Path> localFiles = new ArrayList<>();
                JsonObject resolutions = new JsonObject();
                List<CompletableFuture<Void>> downloads = new ArrayList<>();
                // localFiles and manualFiles stay index-aligned, which verifyLocalResolutions
                // relies on. Each manifest entry is keyed projectId:fileId, so project 123 with
                // file 456 is stored under 123:456 with the reduced filename and, when known, the
                // SHA-1.
                for (ServerModels.ModpackManualFile file : manualFiles) {
                    String filename = safeResolutionFilename(file);
                    Path destination = downloadDir.resolve(filename);
                    localFiles.add(destination);
                    JsonObject resolution = new JsonObject();
                    resolution.addProperty("projectId", file.projectId);
                    resolution.addProperty("fileId", file.fileId);
                    resolution.addProperty("filename", filename);
                    if (file.sha1 != null && !file.sha1.isBlank()) resolution.addProperty("sha1", file.sha1);
                    resolutions.add(file.projectId + ":" + file.fileId, resolution);
                    // All downloads are queued at once and run side by side, labelled with the
                    // project id. The expected filename passed is the raw one, while the
                    // destination uses the reduced name.
                    downloads.add(enqueueExternalDownload("Manual Download " + file.projectId, file.manualUrl, file.filename, destination));
                }
                // Blocks until every download has finished; one failed download fails the whole
                // preparation.
                java.util.concurrent.CompletableFuture.allOf(downloads.toArray(CompletableFuture[]::new)).join();
                verifyLocalResolutions(localFiles, manualFiles);
                uploadBeldaVexResolutions(template, localFiles, resolutions, version).join();
                return version;
            } catch (Exception e) {
                throw new java.util.concurrent.CompletionException(new IllegalStateException("Failed To Resolve Downloads", e));
            } finally {
                if (tempDir != null) {
                    try {
                        FileUtils.deleteDirectory(tempDir);
                    } catch (Exception ignored) {
                    }
                }
            }
        });
    }

    /**
     * Each expected file must exist as a regular file. When the API supplied a SHA-1, the local
     * hash must match it ignoring case; a file without a hash passes on existence alone. The first
     * mismatch throws and names the file.
     */
    private void verifyLocalResolutions(List<Path> localFiles, List<ServerModels.ModpackManualFile> expectedFiles) {
        for (int i = 0; i < localFiles.size(); i++) {
            Path localFile = localFiles.get(i);
            ServerModels.ModpackManualFile expected = expectedFiles.get(i);
            if (!Files.isRegularFile(localFile)) throw new IllegalStateException("Missing Downloaded File " + safeResolutionFilename(expected));
            if (expected.sha1 != null && !expected.sha1.isBlank()) {
                String actual = FileUtils.calculateSHA1(localFile);
                if (actual == null || !actual.equalsIgnoreCase(expected.sha1)) {
                    throw new IllegalStateException("Wrong File For " + safeResolutionFilename(expected));
                }
            }
        }
    }

    /**
     * Queues a download with ExternalDownloadCenter on the UI thread and returns the download's
     * own future. The outer future carries the inner one across the thread hop, and thenCompose
     * flattens them; a failure to enqueue fails the result.
     */
    private CompletableFuture<Void> enqueueExternalDownload(String label,
                                                            String url,
                                                            String expectedFilename,
                                                            Path destination) {
        CompletableFuture<CompletableFuture<Void>> created = new CompletableFuture<>();
        ScreenManager.getInstance().execute(() -> {
            try {
                created.complete(ExternalDownloadCenter.getInstance().enqueue(
                        this,
                        label,
                        url,
                        expectedFilename,
                        destination,
                        null
                ));
            } catch (Exception e) {
                created.completeExceptionally(e);
            }
        });
        return created.thenCompose(future -> future);
    }

    /**
     * Produces a bare file name for the local and remote mods folder. Backslashes become slashes
     * and only the text after the last slash is kept, so a path ending in a.jar yields a.jar. A
     * missing name, an empty last part, or one starting with a dot falls back to
     * cf-projectId-fileId.jar, for example cf-123-456.jar.
     */
    private String safeResolutionFilename(ServerModels.ModpackManualFile file) {
        String filename = file.filename != null && !file.filename.isBlank()
                ? file.filename
                : "cf-" + file.projectId + "-" + file.fileId + ".jar";
        filename = filename.replace('\\', '/');
        int slash = filename.lastIndexOf('/');
        if (slash >= 0) filename = filename.substring(slash + 1);
        if (filename.isBlank() || filename.startsWith(".")) filename = "cf-" + file.projectId + "-" + file.fileId + ".jar";
        return filename;
    }

    /**
     * Uploads the resolved files under a fresh random resolution id, batch by batch, then writes
     * resolutions.json next to the mods folder. The current pointer is written only after both are
     * done. The id is also stored on the version object, which here is the prepared copy returned
     * for installation.
     */
    private CompletableFuture<Void> uploadBeldaVexResolutions(Instance template,
                                                              List<Path> localFiles,
                                                              JsonObject resolutions,
                                                              OnlineResourceVersion version) {
        return CompletableFuture.runAsync(() -> {
            try {
                String resolutionId = UUID.randomUUID().toString();
                version.modpackResolutionId = resolutionId;
                ServerBackend backend = template.getBackend();
                backend.connect();
                FileSystemProvider fs = backend.getFileSystem();
                Path remoteRoot = Path.of(".beldavex", "modpack-resolutions", resolutionId);
                Path remoteMods = remoteRoot.resolve("mods");

                // The batch index is 1-based. With 60 files the batches cover 0 to 24, 25 to 49
                // and 50 to 59, shown as 1/3, 2/3 and 3/3. Each batch upload is awaited before the
                // next starts.
                for (int i = 0; i < localFiles.size(); i += BELDAVEX_RESOLUTION_UPLOAD_BATCH_SIZE) {
                    List<Path> batch = localFiles.subList(i, Math.min(i + BELDAVEX_RESOLUTION_UPLOAD_BATCH_SIZE, localFiles.size()));
                    int batchIndex = (i / BELDAVEX_RESOLUTION_UPLOAD_BATCH_SIZE) + 1;
                    int batchCount = (localFiles.size() + BELDAVEX_RESOLUTION_UPLOAD_BATCH_SIZE - 1) / BELDAVEX_RESOLUTION_UPLOAD_BATCH_SIZE;
                    ScreenManager.getInstance().execute(() -> downloadProgressWidget.updateProgress(
                            "Uploading Batch " + batchIndex + "/" + batchCount,
                            -1
                    ));
                    fs.upload(batch, remoteMods).join();
                }

                fs.write(remoteRoot.resolve("resolutions.json"), GSON.toJson(resolutions)).join();
                setBeldaVexResolutionPointer(template, resolutionId).join();
            } catch (Exception e) {
                throw new java.util.concurrent.CompletionException(e);
            }
        });
    }

    /**
     * Writes the resolution id into the current file under the remote modpack-resolutions folder,
     * creating the folder first; null is written as empty.
     */
    private CompletableFuture<Void> setBeldaVexResolutionPointer(Instance template, String resolutionId) {
        return CompletableFuture.runAsync(() -> {
            try {
                ServerBackend backend = template.getBackend();
                backend.connect();
                FileSystemProvider fs = backend.getFileSystem();
                Path root = Path.of(".beldavex", "modpack-resolutions");
                fs.createDirectory(root).join();
                fs.write(root.resolve("current"), resolutionId == null ? "" : resolutionId).join();
            } catch (Exception e) {
                throw new java.util.concurrent.CompletionException(e);
            }
        });
    }

    /**
     * Uses the chosen file's own url when it has one. Otherwise only CurseForge can supply one,
     * asked with the version's project id or, failing that, the screen's resource id; missing ids
     * or a blank answer fail. Other providers without a file url fail with No modpack download URL
     * found.
     */
    private CompletableFuture<String> resolveModpackDownloadUrl(OnlineResourceVersion version,
                                                               @Nullable OnlineResourceVersion.VersionFile specificFile) {
        OnlineResourceVersion.VersionFile selectedFile = specificFile != null
                ? specificFile
                : version.files != null
                ? version.files.stream().filter(file -> file.primary).findFirst().orElse(version.files.isEmpty() ? null : version.files.getFirst())
                : null;

        if (selectedFile != null && selectedFile.url != null && !selectedFile.url.isBlank()) {
            return CompletableFuture.completedFuture(selectedFile.url);
        }

        if (provider instanceof CurseForgeProvider curseForgeProvider) {
            String projectId = version.projectId;
            if ((projectId == null || projectId.isBlank()) && resource != null) {
                projectId = resource.id;
            }
            if (projectId == null || projectId.isBlank() || version.id == null || version.id.isBlank()) {
                return CompletableFuture.failedFuture(new IllegalStateException("Missing modpack identifiers"));
            }
            return curseForgeProvider.getFileDownloadUrl(projectId, version.id)
                    .thenCompose(url -> {
                        if (url == null || url.isBlank()) {
                            return CompletableFuture.failedFuture(new IllegalStateException("No modpack download URL found"));
                        }
                        return CompletableFuture.completedFuture(url);
                    });
        }

        return CompletableFuture.failedFuture(new IllegalStateException("No modpack download URL found"));
    }

    /**
     * Starts checkout for a new hosted server that will receive the modpack. Current server ids
     * are fetched first, so the later poll can tell the new server from existing ones with the
     * same name. The url, Minecraft version and software are resolved up front and sent with the
     * pending payload and a Java image. Once the checkout exists, its url opens in the browser.
     */
    private void createBeldaVexServerWithModpack(String serverName,
                                                String planName,
                                                @Nullable String subdomain,
                                                OnlineResourceVersion version,
                                                @Nullable OnlineResourceVersion.VersionFile specificFile) {
        BeldaVex.getInstance().getApi().getServers()
                .thenCompose(existingServers -> resolveModpackDownloadUrl(version, specificFile)
                        .thenCompose(downloadUrl -> {
                            String minecraftVersion = resolveModpackMinecraftVersion(version);
                            String software = resolveModpackSoftware(version);
                            Map<String, String> environment = new HashMap<>();
                            // Null values are left out of the environment map rather than sent
                            // empty.
                            if (minecraftVersion != null) environment.put("VERSION", minecraftVersion);
                            if (software != null) environment.put("SOFTWARE", software);
                            PendingModpackInstall pending = createPendingModpackInstall(
                                    serverName,
                                    subdomain,
                                    version,
                                    specificFile,
                                    downloadUrl,
                                    minecraftVersion,
                                    software
                            );
                            Map<String, Object> pendingPayload = pending.toPayload();
                            // Snapshot of server ids taken before checkout; a null list means no
                            // existing server is excluded.
                            Set<String> existingIds = existingServers == null
                                    ? Set.of()
                                    : existingServers.stream()
                                    .map(server -> server.identifier)
                                    .filter(Objects::nonNull)
                                    .collect(Collectors.toSet());

                            // The Java image is chosen from the resolved Minecraft version alone,
                            // which may be null.
                            String javaDockerImage = BeldaVexJavaRuntimeResolver.resolveJavaDockerImage(minecraftVersion);

                            return BeldaVex.getInstance().getApi().createCheckoutSessionDetails(
                                    serverName,
                                    planName,
                                    null,
                                    environment,
                                    Map.of(),
                                    pendingPayload,
                                    subdomain,
                                    javaDockerImage
                            ).thenApply(checkout -> {
                                // The intent id is saved with the pending record, and polling
                                // starts as soon as the checkout session exists, before the user
                                // has finished checkout in the browser.
                                pending.intentId = checkout.intentId;
                                savePendingModpackInstall(pending);
                                waitForProvisionedServerAndInstall(pending, version, specificFile, existingIds);
                                return checkout.url;
                            });
                        }))
                .thenAccept(checkoutUrl -> ScreenManager.getInstance().execute(() -> {
                    BrowserUtils.openBrowser(checkoutUrl);
                    new Notification("Checkout Started", "Complete Checkout Then Rebase Will Install.", Notification.Type.SUCCESS);
                }))
                .exceptionally(ex -> {
                    ScreenManager.getInstance().execute(() -> {
                        // Stages that join wrap the real error in CompletionException; the cause's
                        // message is shown, or a fixed text when it has none.
                        Throwable cause = ex instanceof java.util.concurrent.CompletionException && ex.getCause() != null
                                ? ex.getCause()
                                : ex;
                        String message = cause.getMessage() == null || cause.getMessage().isBlank()
                                ? "Failed to start checkout"
                                : cause.getMessage();
                        new Notification("Checkout Failed", message, Notification.Type.ERROR);
                    });
                    return null;
                });
    }

    /**
     * A null version gives null, which createBeldaVexServerWithModpack then leaves out of the
     * environment.
     */
    private String resolveModpackMinecraftVersion(OnlineResourceVersion version) {
        if (version == null) return null;
        return BeldaVexJavaRuntimeResolver.resolveMinecraftVersion(version.gameVersions);
    }

    /**
     * Maps the first listed loader to a software name, ignoring case and surrounding spaces:
     * Neo-Forge, neo_forge and neoforge all give NEOFORGE. No loaders, a null first loader, or an
     * unlisted loader give PAPER. Later loaders are not looked at.
     */
    private String resolveModpackSoftware(OnlineResourceVersion version) {
        if (version == null || version.loaders == null || version.loaders.isEmpty()) return "PAPER";
        String loader = version.loaders.getFirst();
        if (loader == null) return "PAPER";
        return switch (loader.trim().toLowerCase(Locale.ROOT)) {
            case "paper" -> "PAPER";
            case "purpur" -> "PURPUR";
            case "spigot" -> "SPIGOT";
            case "bukkit" -> "BUKKIT";
            case "fabric" -> "FABRIC";
            case "forge" -> "FORGE";
            case "neoforge", "neo-forge", "neo_forge" -> "NEOFORGE";
            case "quilt" -> "QUILT";
            default -> "PAPER";
        };
    }

    /**
     * Builds the record that is persisted and sent with checkout, starting in waitingForServer. It
     * later moves to installing and finally to installed or failed; only the first two states are
     * resumed when a screen reopens. With no file picked, the file id follows selectModpackFile.
     */
    private PendingModpackInstall createPendingModpackInstall(String serverName,
                                                              @Nullable String subdomain,
                                                              OnlineResourceVersion version,
                                                              @Nullable OnlineResourceVersion.VersionFile specificFile,
                                                              String downloadUrl,
                                                              @Nullable String minecraftVersion,
                                                              @Nullable String software) {
        OnlineResourceVersion.VersionFile selectedFile = specificFile != null
                ? specificFile
                : selectModpackFile(version);
        PendingModpackInstall pending = new PendingModpackInstall();
        pending.id = UUID.randomUUID().toString();
        pending.status = "waitingForServer";
        pending.provider = provider.getName().toLowerCase(Locale.ROOT);
        pending.serverName = serverName;
        pending.subdomain = subdomain;
        pending.projectId = resource != null ? resource.id : version.projectId;
        pending.versionId = version.id;
        pending.fileId = selectedFile != null ? selectedFile.id : null;
        pending.downloadUrl = downloadUrl;
        pending.minecraftVersion = minecraftVersion;
        pending.software = software;
        pending.createdAt = java.time.Instant.now().toString();
        return pending;
    }

    /**
     * Polls the server list on its own thread for up to 90 attempts, sleeping before each: 5
     * seconds first, then 20, about 5 + 89 × 20 = 1785 seconds in all. The first new server with
     * the pending name triggers the install on the UI thread, and status is saved at each step.
     * Any exception during a poll ends the wait as failed; running out of attempts fails with a
     * warning.
     */
    private void waitForProvisionedServerAndInstall(PendingModpackInstall pending,
                                                    OnlineResourceVersion version,
                                                    @Nullable OnlineResourceVersion.VersionFile specificFile,
                                                    Set<String> existingServerIds) {
        // Claims the id so that a screen opened meanwhile does not resume the same install; the
        // success, failure and timeout paths remove it again.
        ACTIVE_PENDING_MODPACK_INSTALLS.add(pending.id);
        CompletableFuture.runAsync(() -> {
            for (int attempt = 0; attempt < 90; attempt++) {
                try {
                    java.util.concurrent.TimeUnit.SECONDS.sleep(attempt == 0 ? 5 : 20);
                    List<ServerModels.ClientServerView> servers = BeldaVex.getInstance().getApi().getServers().join();
                    ServerModels.ClientServerView server = findProvisionedServer(pending, servers, existingServerIds);
                    if (server == null) continue;

                    // The found server id and the installing status are saved before the install
                    // starts.
                    pending.serverId = server.identifier;
                    pending.status = "installing";
                    savePendingModpackInstall(pending);
                    ScreenManager.getInstance().execute(() -> {
                        new Notification("Installing Modpack", "Server Ready. Installing Modpack.", Notification.Type.INFO);
                        // The install future's own callbacks finish the record as installed or
                        // failed and release the claimed id.
                        installModpackOnBeldaVexServer(server, version, specificFile).thenRun(() -> {
                            pending.status = "installed";
                            savePendingModpackInstall(pending);
                            ACTIVE_PENDING_MODPACK_INSTALLS.remove(pending.id);
                        }).exceptionally(e -> {
                            pending.status = "failed";
                            savePendingModpackInstall(pending);
                            ACTIVE_PENDING_MODPACK_INSTALLS.remove(pending.id);
                            return null;
                        });
                    });
                    return;
                } catch (Exception e) {
                    pending.status = "failed";
                    savePendingModpackInstall(pending);
                    ACTIVE_PENDING_MODPACK_INSTALLS.remove(pending.id);
                    ScreenManager.getInstance().execute(() -> new Notification("Pending Install Failed", e.getMessage(), Notification.Type.ERROR));
                    return;
                }
            }
            pending.status = "failed";
            savePendingModpackInstall(pending);
            ACTIVE_PENDING_MODPACK_INSTALLS.remove(pending.id);
            ScreenManager.getInstance().execute(() -> new Notification("Server Not Ready", "Open Servers Later To Finish Install.", Notification.Type.WARN));
        }, WAITING);
    }

    /**
     * A server counts as provisioned when it has an identifier not seen before checkout and
     * exactly the requested name. Resumed installs pass an empty set, so then any server with that
     * name qualifies.
     */
    private @Nullable ServerModels.ClientServerView findProvisionedServer(PendingModpackInstall pending,
                                                                          List<ServerModels.ClientServerView> servers,
                                                                          Set<String> existingServerIds) {
        if (servers == null || servers.isEmpty()) return null;
        return servers.stream()
                .filter(server -> server != null && server.identifier != null)
                .filter(server -> !existingServerIds.contains(server.identifier))
                .filter(server -> Objects.equals(server.name, pending.serverName))
                .findFirst()
                .orElse(null); // a server that was there before the checkout is never the new one, even with its name
    }

    /**
     * The pending file sits in a data folder beside the instances folder; with instances under
     * root/instances it is root/data/beldavex-pending-modpack-installs.json.
     */
    private Path pendingModpackInstallsFile() {
        return Rebase.get().getInstancesDir().getParent()
                .resolve("data")
                .resolve("beldavex-pending-modpack-installs.json");
    }

    /**
     * Read-modify-write of the whole file: an entry with the same id is replaced by this one and
     * the full list is rewritten. Errors are swallowed, so a failed write only loses the saved
     * record, not the running install.
     */
    private void savePendingModpackInstall(PendingModpackInstall pending) {
        try {
            Path file = pendingModpackInstallsFile();
            Files.createDirectories(file.getParent());
            List<PendingModpackInstall> pendingInstalls = loadPendingModpackInstalls();
            pendingInstalls.removeIf(existing -> Objects.equals(existing.id, pending.id));
            pendingInstalls.add(pending);
            Files.writeString(file, GSON.toJson(pendingInstalls), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (Exception ignored) {
        }
    }

    /**
     * A missing, unreadable or empty file gives an empty list. Each return builds a fresh mutable
     * ArrayList, because savePendingModpackInstall edits the result.
     */
    private List<PendingModpackInstall> loadPendingModpackInstalls() {
        try {
            Path file = pendingModpackInstallsFile();
            if (!Files.isRegularFile(file)) return new ArrayList<>();
            PendingModpackInstall[] pending = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), PendingModpackInstall[].class);
            if (pending == null) return new ArrayList<>();
            return new ArrayList<>(Arrays.asList(pending));
        } catch (Exception ignored) {
            return new ArrayList<>();
        }
    }

    /**
     * Restarts pollers for unfinished hosted installs of this resource from this provider. The
     * last filter both checks and claims: add returns false for ids already active, so one install
     * is never resumed twice at the same time. The version is fetched again by id and the file
     * matched by id; if the version is missing, the install is marked failed.
     */
    private void resumePendingModpackInstallsForResource() {
        if (!isBeldaVexContext || resource == null || provider == null) return;
        List<PendingModpackInstall> pendingInstalls = loadPendingModpackInstalls().stream()
                .filter(pending -> pending != null && pending.id != null)
                .filter(pending -> "waitingForServer".equals(pending.status) || "installing".equals(pending.status))
                .filter(pending -> Objects.equals(pending.provider, provider.getName().toLowerCase(Locale.ROOT)))
                .filter(pending -> Objects.equals(pending.projectId, resource.id))
                .filter(pending -> ACTIVE_PENDING_MODPACK_INSTALLS.add(pending.id))
                .toList();
        for (PendingModpackInstall pending : pendingInstalls) {
            CompletableFuture.supplyAsync(() -> {
                // Fetches the version again by its saved id. When a file id was saved, the
                // matching file is picked; a file no longer listed leaves it null, so the install
                // falls back to the version's own file choice.
                OnlineResourceVersion pendingVersion = provider.getResourceVersion(pending.versionId).join();
                OnlineResourceVersion.VersionFile pendingFile = null;
                if (pendingVersion != null && pendingVersion.files != null && pending.fileId != null) {
                    pendingFile = pendingVersion.files.stream()
                            .filter(file -> Objects.equals(file.id, pending.fileId))
                            .findFirst()
                            .orElse(null);
                }
                return new PendingInstallResume(pendingVersion, pendingFile);
            }).thenAccept(resume -> {
                if (resume.version == null) {
                    pending.status = "failed";
                    savePendingModpackInstall(pending);
                    ACTIVE_PENDING_MODPACK_INSTALLS.remove(pending.id);
                    return;
                }
                // Resumed installs have no pre-checkout snapshot, hence the empty set.
                waitForProvisionedServerAndInstall(pending, resume.version, resume.file, Set.of());
            }).exceptionally(e -> {
                pending.status = "failed";
                savePendingModpackInstall(pending);
                ACTIVE_PENDING_MODPACK_INSTALLS.remove(pending.id);
                return null;
            });
        }
    }

    /**
     * Written by Gson field by field into the pending file; status moves from waitingForServer
     * through installing to installed or failed.
     */
    private static class PendingModpackInstall {
        String id;
        String intentId;
        String status;
        String provider;
        String serverName;
        String subdomain;
        String serverId;
        String projectId;
        String versionId;
        String fileId;
        String downloadUrl;
        String minecraftVersion;
        String software;
        String createdAt;

        /**
         * Payload sent with checkout: every field except intentId and serverId, which are still
         * unset at that point, in a fixed insertion order.
         */
        Map<String, Object> toPayload() {
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("id", id);
            payload.put("status", status);
            payload.put("provider", provider);
            payload.put("serverName", serverName);
            payload.put("subdomain", subdomain);
            payload.put("projectId", projectId);
            payload.put("versionId", versionId);
            payload.put("fileId", fileId);
            payload.put("downloadUrl", downloadUrl);
            payload.put("minecraftVersion", minecraftVersion);
            payload.put("software", software);
            payload.put("createdAt", createdAt);
            return payload;
        }
    }

    /**
     * Carries the refetched version and the matched file, which may be null, from the lookup stage
     * to the resume stage.
     */
    private record PendingInstallResume(OnlineResourceVersion version, @Nullable OnlineResourceVersion.VersionFile file) {
    }

    /**
     * With no specific file, the install chooses from the version itself.
     */
    private void installModpackVersion(OnlineResourceVersion version) {
        installModpackVersion(version, null);
    }

    /**
     * In the hosted modpack context this only opens the target popup. Otherwise the instance
     * manager installs a new instance, from a template with SSH credentials when a remote host was
     * given and with a null template otherwise. The key path and passphrase are added only when
     * non-blank.
     */
    private void installModpackVersion(OnlineResourceVersion version, @Nullable OnlineResourceVersion.VersionFile specificFile) {
        if (version == null) return;
        if (isBeldaVexContext && modpackInstallMode) {
            showBeldaVexInstallPopup(version, specificFile);
            return;
        }
        downloadProgressWidget.setVisible(true);
        // Fresh details are preferred, and they also name the template.
        OnlineResource resourceToInstall = details != null ? details : resource;

        Instance template = null;
        if (remoteHostForNewInstall != null) {
            template = new Instance(resourceToInstall.title, "unknown", "");
            template.setServer(isServerContext);
            Map<String, String> creds = new HashMap<>();
            creds.put("host", remoteHostForNewInstall.getIp());
            creds.put("port", String.valueOf(remoteHostForNewInstall.getPort()));
            creds.put("user", remoteHostForNewInstall.getUser());
            creds.put("password", remoteHostForNewInstall.getPassword());
            creds.put("authMode", remoteHostForNewInstall.getAuthMode());
            if (remoteHostForNewInstall.getKeyPath() != null && !remoteHostForNewInstall.getKeyPath().isBlank()) {
                creds.put("keyPath", remoteHostForNewInstall.getKeyPath());
            }
            String passphrase = remoteHostForNewInstall.getKeyPassphrase();
            if (passphrase != null && !passphrase.isBlank()) {
                creds.put("keyPassphrase", passphrase);
            }
            creds.put("hostId", remoteHostForNewInstall.hostId);
            template.setBackendConfig(new BackendConfig("SSH", creds));
        }

        CompletableFuture<Instance> installFuture = Rebase.get().getInstanceManager().installModpackVersion(
                provider,
                resourceToInstall,
                version,
                specificFile,
                template,
                (status, percentage) -> ScreenManager.getInstance().execute(() -> {
                    // Negative percentages are shown as full, so stages without a percentage still
                    // display their status text.
                    if (percentage >= 0) {
                        downloadProgressWidget.updateProgress(status, percentage);
                    } else {
                        downloadProgressWidget.updateProgress(status, 100);
                    }
                }),
                isServerContext
        );

        installFuture.thenAccept(newInstance -> ScreenManager.getInstance().execute(() -> {
            new Notification("Modpack Installed", newInstance.getName() + " has been installed.", Notification.Type.SUCCESS);
            downloadProgressWidget.setVisible(false);
        })).exceptionally(e -> {
            // The full stack trace of the unwrapped cause goes to the log. The notification shows
            // its message, or the class name when there is none, and the bar hides after 3
            // seconds.
            Throwable cause = e;
            if (e instanceof java.util.concurrent.CompletionException && e.getCause() != null) {
                cause = e.getCause();
            }
            java.io.StringWriter sw = new java.io.StringWriter();
            cause.printStackTrace(new java.io.PrintWriter(sw));
            Rebase.get().log("Failed to install modpack:\n" + sw.toString());

            final String errorMessage = cause.getMessage() != null ? cause.getMessage() : cause.getClass().getName();
            ScreenManager.getInstance().execute(() -> {
                new Notification("Installation Failed", "Check logs for details: " + errorMessage, Notification.Type.ERROR);
                downloadProgressWidget.updateProgress("Installation Failed!", 0);
                CompletableFuture.runAsync(() -> downloadProgressWidget.setVisible(false), CompletableFuture.delayedExecutor(3, TimeUnit.SECONDS));
            });
            return null;
        });
    }

    /**
     * Downloads one version into the instance, then its required dependencies. Asking for the
     * version that is already installed only shows a notification. The type comes from the
     * constructor or the project type, and a mod becomes a plugin on server instances set to
     * install mods as plugins. Types without a directory are refused.
     */
    private void downloadVersion(OnlineResourceVersion versionToDownload) {
        if (versionToDownload == null || instance == null) return;
        if (installedResource != null && installedResource.getVersionId() != null && installedResource.getVersionId().equals(versionToDownload.id)) {
            new Notification("Already Installed", "This version is already installed.", Notification.Type.INFO);
            return;
        }
        downloadProgressWidget.setVisible(true);

        InstanceApi.of(instance);

        // Resolve resource type
        ResourceType type = resourceType;
        if (type == null) {
            type = ResourceType.getTypeFromString(resource.projectType);
        }
        if (instance.isServer() && type == ResourceType.MOD && instance.shouldInstallModsAsPlugins()) {
            type = ResourceType.PLUGIN;
        }

        if (type == null || type.getDirectoryName() == null) {
            new Notification("Error", "Unknown or unsupported resource type: " + resource.projectType, Notification.Type.ERROR);
            downloadProgressWidget.setVisible(false);
            return;
        }

        // The primary file, or else the first; its name labels progress and is used by the browser
        // fallback.
        OnlineResourceVersion.VersionFile fileToDownload = versionToDownload.files.stream()
                .filter(f -> f.primary)
                .findFirst()
                .orElse(versionToDownload.files.getFirst());

        // Resolved up front because the browser fallback needs the destination folder.
        Path destinationDir = ResourceInstallationService.getInstance().resolveDestinationPath(instance, type);

        ResourceInstallationService.getInstance().installResource(
                instance,
                provider,
                versionToDownload,
                (downloaded, total) -> {
                    // Bytes are scaled to percent, so 512 of 2048 shows 25; updates with an
                    // unknown total are skipped.
                    if (total > 0) {
                        int percentage = (int) ((downloaded * 100) / total);
                        downloadProgressWidget.updateProgress("Downloading " + fileToDownload.filename, percentage);
                    }
                },
                type,
                resource.title
        ).thenCompose(v -> installRequiredDependencies(versionToDownload))
                .thenRun(() -> ScreenManager.getInstance().execute(() -> {
                    // The cache is invalidated only after the dependencies finish, and the bar
                    // stays at 100 for 2 seconds before hiding.
                    Rebase.get().getResourceManager().invalidateCache(instance);
                    downloadProgressWidget.updateProgress("Download Complete!", 100);
                    CompletableFuture.runAsync(() -> downloadProgressWidget.setVisible(false), CompletableFuture.delayedExecutor(2, TimeUnit.SECONDS));
                }))
                .exceptionally(ex -> {
                    // Check for CurseForge restriction
                    if ("CurseForge".equalsIgnoreCase(provider.getName())) {
                        // Any failure from a provider named CurseForge, whatever its cause, goes
                        // to the browser download instead of an error notification.
                        handleCurseForgeBrowserFallback(versionToDownload, fileToDownload, destinationDir);
                    } else {
                        ScreenManager.getInstance().execute(() -> {
                            new Notification("Download Failed", ex.getMessage(), Notification.Type.ERROR);
                            downloadProgressWidget.updateProgress("Download Failed!", 0);
                            CompletableFuture.runAsync(() -> downloadProgressWidget.setVisible(false), CompletableFuture.delayedExecutor(2, TimeUnit.SECONDS));
                        });
                    }
                    return null;
                });
    }

    /**
     * Falls back to a browser download page built from the project url, /download/ and the version
     * id. The file is saved into the type folder under its own name, and when that finishes the
     * required dependencies are installed and the cache refreshed. Without a project url or
     * version id only an error shows.
     */
    private void handleCurseForgeBrowserFallback(OnlineResourceVersion versionToDownload, OnlineResourceVersion.VersionFile fileToDownload, Path destinationDir) {
        String baseUrl = details != null && details.projectUrl != null ? details.projectUrl : resource.projectUrl;
        if (baseUrl == null || versionToDownload.id == null) {
            new Notification("Download Failed", "Could not construct browser download URL.", Notification.Type.ERROR);
            return;
        }
        String url = baseUrl + "/download/" + versionToDownload.id;
        downloadProgressWidget.setVisible(false);
        ResourceInstallationService.getInstance()
                .downloadWithFallback(
                        this,
                        fileToDownload.filename,
                        url,
                        fileToDownload.filename,
                        destinationDir.resolve(fileToDownload.filename),
                        () -> installRequiredDependencies(versionToDownload)
                                .thenRun(() -> ScreenManager.getInstance().execute(() -> {
                                    Rebase.get().getResourceManager().invalidateCache(instance);
                                    new Notification("Download Complete", fileToDownload.filename + " and required dependencies were installed.", Notification.Type.SUCCESS);
                                }))
                                .exceptionally(ex -> {
                                    ScreenManager.getInstance().execute(() -> new Notification("Dependency Install Failed", ex.getMessage(), Notification.Type.ERROR));
                                    return null;
                                })
                );
    }

    /**
     * Installs each required dependency not already present. The installed project ids and the
     * version's own project id seed the set, and each dependency id is added as it is queued. So a
     * project listed twice installs once, and the resource never installs itself. The installs run
     * side by side and the result completes when all do.
     */
    private CompletableFuture<Void> installRequiredDependencies(OnlineResourceVersion version) {
        if (instance == null) return CompletableFuture.completedFuture(null);
        return Rebase.get().getResourceManager().getResources(instance).thenCompose(installed -> {
            Set<String> installedIds = new HashSet<>();
            for (InstanceResource installedResourceEntry : installed) {
                if (installedResourceEntry.getProjectId() != null) installedIds.add(installedResourceEntry.getProjectId());
            }
            if (version.projectId != null) installedIds.add(version.projectId);

            return ResourceInstallationService.getInstance().resolveDependencies(provider, version, instance).thenCompose(dependencies -> {
                List<CompletableFuture<Void>> futures = new ArrayList<>();
                for (OnlineResourceVersion dependencyVersion : dependencies) {
                    if (dependencyVersion == null || dependencyVersion.projectId == null || installedIds.contains(dependencyVersion.projectId)) continue;
                    installedIds.add(dependencyVersion.projectId);
                    futures.add(ResourceInstallationService.getInstance().installResource(instance, provider, dependencyVersion, null));
                }
                return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
            });
        });
    }

    // === Filter & Filters Logic ===

    private void updateVersionsFilterOptions() {
        // Puts every filter back to Any with no filter available, so the dropdowns stay hidden
        // until versions load.
        updatingVersionFilters = true;
        versionTypeDropdown.setItems(List.of("Any"), "Any");
        versionGameVersionDropdown.setItems(List.of("Any"), "Any");
        versionLoaderDropdown.setItems(List.of("Any"), "Any");
        selectedVersionType = "Any";
        selectedGameVersion = "Any";
        selectedLoader = "Any";
        hasVersionTypeFilter = false;
        hasVersionGameVersionFilter = false;
        hasVersionLoaderFilter = false;
        updatingVersionFilters = false;
    }

    /**
     * Hides the side panel first and shows it again only for Overview; header search is attached
     * only for Versions. Dropdowns show on Versions only when they have real options. The header
     * is then rebuilt so the search widget appears or disappears, positions are updated, and the
     * tab's container is made active.
     */
    private void onTabSwitch(TabsManager.Tab tab) {
        detailsSidePanel.hide();
        versionsTabActive = tab.getContainer().equals(versionsContainer);
        // Keep header search UI and versions-tab dropdowns in sync
        if (tab.getContainer() == overviewContainer) {
            detailsSidePanel.show();
            headerBuilder.setSearchMode(null, false);
        } else if (tab.getContainer() == versionsContainer) {
            headerBuilder.setSearchMode(versionsSearchMode, true);
        } else {
            headerBuilder.setSearchMode(null, false);
        }

        // Show/hide versions-specific dropdowns
        versionTypeDropdown.setVisible(versionsTabActive);
        versionGameVersionDropdown.setVisible(versionsTabActive && hasVersionGameVersionFilter);
        versionLoaderDropdown.setVisible(versionsTabActive && hasVersionLoaderFilter);
        versionTypeDropdown.setVisible(versionsTabActive && hasVersionTypeFilter);
        headerBuilder.build(); // Rebuild list for search widget
        updatePositions();
        setActiveContainer(tab.getContainer()); // Update ReScreen active container logic
    }

    // === Actions ===

    private void closeScreen() {
        // Flags a browser parent as returning before switching back to it; other parent types are
        // just shown again.
        if (parent instanceof ResourceBrowserScreen) {
            ((ResourceBrowserScreen) parent).setReturning(true);
        }
        ScreenManager.getInstance().setScreen(parent);
    }

    /**
     * Prefers the fresh details' project url. Without one nothing opens, and a browser failure is
     * only logged.
     */
    private void openExternally() {
        OnlineResource res = details != null ? details : resource;
        if (res == null || res.projectUrl == null) return;
        try {
            BrowserUtils.openBrowser(res.projectUrl);
        } catch (Exception e) {
            Rebase.get().log("Failed to open URL: " + res.projectUrl + ": " + e.getMessage());
        }
    }

    /**
     * Asks the provider for the newest version compatible with the instance and downloads it. An
     * instance pinned to latest is searched as a copy set to the newest local release. That
     * release is picked by comparing release-time strings, with missing times first; with no local
     * releases the copy uses any.
     */
    private void downloadLatestCompatible() {
        if (instance == null) return;
        ResourceType type = resourceType;
        if (type == null) {
            type = ResourceType.getTypeFromString(resource.projectType);
        }
        Instance searchInstance = instance;
        if ("latest".equalsIgnoreCase(instance.getVersionId())) {
            String latestVersion = Rebase.get().getLocalBaseVersions().stream()
                    .filter(v -> "release".equalsIgnoreCase(v.getType()))
                    .max(Comparator.comparing(GameVersion::getReleaseTime, Comparator.nullsFirst(String::compareTo)))
                    .map(GameVersion::getId)
                    .orElse("any");
            searchInstance = new Instance(instance, instance.getName());
            searchInstance.setVersionId(latestVersion);
        }

        provider.getLatestCompatibleVersion(resource.id, searchInstance, type).thenAcceptAsync(opt -> {
            if (opt.isPresent()) {
                ScreenManager.getInstance().execute(() -> downloadVersion(opt.get()));
            } else {
                ScreenManager.getInstance().execute(() -> new Notification("No Version Found", "No compatible version found.", Notification.Type.WARN));
            }
        }, ScreenManager.getInstance()::execute);
    }

    /**
     * The field is copied first, so the callback reports the resource that was deleted even if a
     * change event replaces the field meanwhile. Success clears the field and reloads details and
     * versions.
     */
    private void deleteInstalledResource() {
        if (installedResource == null) return;

        InstanceResource resourceToDelete = installedResource;
        Rebase.get().getResourceManager().delete(instance, resourceToDelete).thenRun(() -> ScreenManager.getInstance().execute(() -> {
            new Notification("Deleted " + resourceToDelete.getName(), "", Notification.Type.SUCCESS);
            installedResource = null;
            loadData(); // Refresh state
        })).exceptionally(ex -> {
            ScreenManager.getInstance().execute(() -> new Notification("Delete Failed", ex.getMessage(), Notification.Type.ERROR));
            return null;
        });
    }

    /**
     * A blank or missing changelog gets a fixed text. The popup is added to whatever screen is
     * current, not necessarily this one.
     */
    private void showChangelogPopup(OnlineResourceVersion version) {
        PopupWidget.Builder builder = new PopupWidget.Builder(version.name + "'s Changelog (" + version.versionNumber + ")")
                .size(450, 350)
                .setResizable(true);

        String changelog = version.changelog;
        if (changelog == null || changelog.trim().isEmpty()) {
            changelog = "No Changelog Provided For This Version.";
        }

        builder.addMarkdown("", changelog, 300)
                .setAntiOutOfBound(true);

        PopupWidget popup = builder.build();
        ScreenManager.getInstance().getCurrentScreen().addDrawableChild(popup);
        popup.show();
    }

    // === Data Loading & UI Updates ===

    private void loadData() {
        // Load Details
        OnlineResource cached = Rebase.get().getCacheManager().get(provider.getName(), resource.id);
        // A cached copy fills the panel at once, but only the fresh fetch triggers loadVersions,
        // so a cache hit alone never loads versions. A failed fetch writes the error into the
        // description and leaves versions unloaded.
        if (cached != null) {
            this.details = cached;
            applyDetailsToUI(cached);
        }

        provider.getResourceDetails(resource.id).thenAcceptAsync(details -> {
            this.details = details;
            applyDetailsToUI(details);
            ScreenManager.getInstance().execute(this::loadVersions);
        }, ScreenManager.getInstance()::execute).exceptionally(ex -> {
            ScreenManager.getInstance().execute(() -> descriptionTextWidget.setText("Failed to load details: " + ex.getMessage()));
            return null;
        });

        // Load Icon
        HttpUtils.loadImage(resource.iconUrl).thenAcceptAsync(image -> {
            // When iconWidget is null the loaded image is dropped.
            if (iconWidget != null) iconWidget.setImage(image);
        }, ScreenManager.getInstance()::execute);
    }

    /**
     * Rebuilds the side panel from scratch, so the second call after the cached copy does not
     * duplicate sections. The description width follows the side panel's animated width. Gallery
     * items take their timestamp from the created text, or 0 when it is missing or does not parse.
     */
    private void applyDetailsToUI(OnlineResource d) {
        if (d == null) return;

        detailsSidePanel.container().clearWidgets();

        // The title comes first, then the four sections in a fixed order.
        MarkdownWidget titleWidget = new MarkdownWidget("## " + d.title, 0, 0, 160, 24);
        detailsSidePanel.addWidget(titleWidget);

        createCompatibilitySection(d);
        createLinksSection(d);
        createCreatorsSection(d);
        createDetailsSection(d);

        descriptionTextWidget.setText(Objects.requireNonNullElse(d.body, "No description provided."));
        descriptionTextWidget.setWidth((int) (overviewContainer.getEffectiveWidth() - 2 * overviewContainer.getPadding() - detailsSidePanel.getAnimatedWidth()));

        if (d.gallery != null && !d.gallery.isEmpty()) {
            List<GalleryContainer.GalleryItem> items = new ArrayList<>();
            for (GalleryImage gi : d.gallery) {
                long ts = 0L;
                try { ts = gi.created != null ? Instant.parse(gi.created).toEpochMilli() : 0L; } catch (Exception ignored) {}
                items.add(new GalleryContainer.GalleryItem(gi.url, gi.raw_url, null, gi.title, gi.description, ts, gi));
            }
            galleryContainer.setItems(items);
            updateGalleryTabVisibility(true);
        } else {
            galleryContainer.setItems(Collections.emptyList());
            updateGalleryTabVisibility(false);
        }
    }

    /**
     * Does nothing when the visibility is unchanged. When hiding the tab that is on screen,
     * Overview is activated first so a hidden tab does not stay selected.
     */
    private void updateGalleryTabVisibility(boolean visible) {
        if (galleryTab == null) return;
        if (galleryTab.isVisible() == visible) return;
        // If hiding and currently on gallery tab, switch back to overview
        if (!visible && tabs().getActiveTab() != null && tabs().getActiveTab().getContainer() == galleryContainer) {
            tabs().setActiveTab(0);
        }
        galleryTab.setVisible(visible);
        tabs().rebuildAllTabWidgets();
    }

    /**
     * Rows are added only for data that is present, and client or server sides reading unknown are
     * skipped; the section is added even when it has no rows.
     */
    private void createCompatibilitySection(OnlineResource d) {
        PopupWidget.Builder builder = new PopupWidget.Builder("Compatibility")
                .enableCollapseOnClose(true)
                .setExpandWithDropdowns(true);

        if (d.supportedMcVersions != null && !d.supportedMcVersions.isEmpty())
            builder.addRow("Minecraft", true, 20, new FlowButtonsWidget(d.supportedMcVersions));

        if (d.loaders != null && !d.loaders.isEmpty())
            builder.addRow("Loaders", true, 20, new FlowButtonsWidget(capitalize(d.loaders)));

        List<String> envs = new ArrayList<>();
        if (d.clientSide != null && !d.clientSide.equals("unknown")) envs.add("Client: " + capitalize(d.clientSide));
        if (d.serverSide != null && !d.serverSide.equals("unknown")) envs.add("Server: " + capitalize(d.serverSide));
        if (!envs.isEmpty())
            builder.addRow("Environments", true, 20, new FlowButtonsWidget(envs));

        PopupWidget widget = builder.build();
        widget.collapse(false);
        detailsSidePanel.addWidget(widget);
    }

    /**
     * Links are deduplicated on the trimmed URL and the first label wins, so a website equal to
     * the project page shows only Project Page. Donation labels name the platform when known, and
     * unnamed extra links are labelled External Link. The section appears only if at least one
     * link was added.
     */
    private void createLinksSection(OnlineResource d) {
        PopupWidget.Builder builder = new PopupWidget.Builder("Links")
                .enableCollapseOnClose(true)
                .setExpandWithDropdowns(true);

        Set<String> addedUrls = new LinkedHashSet<>();
        boolean hasLinks = false;
        hasLinks |= addLink(builder, addedUrls, "Project Page", "external.png", d.projectUrl);
        hasLinks |= addLink(builder, addedUrls, "Website", "external.png", d.websiteUrl);
        hasLinks |= addLink(builder, addedUrls, "Documentation", "info.png", d.documentationUrl);
        hasLinks |= addLink(builder, addedUrls, "Report Issue", "report.png", d.issuesUrl);
        hasLinks |= addLink(builder, addedUrls, "View Source", "snippets.png", d.sourceUrl);
        hasLinks |= addLink(builder, addedUrls, "Visit Wiki", "info.png", d.wikiUrl);
        hasLinks |= addLink(builder, addedUrls, "Discord", "discord.png", d.discordUrl);
        if (d.license != null) hasLinks |= addLink(builder, addedUrls, "License", "info.png", d.license.url);

        if (d.donationUrls != null) {
            for (OnlineResource.DonationUrl donationUrl : d.donationUrls) {
                if (donationUrl == null || donationUrl.url == null || donationUrl.url.isBlank()) continue;
                String label = donationUrl.platform != null && !donationUrl.platform.isBlank() ? "Donate " + donationUrl.platform : "Donate";
                hasLinks |= addLink(builder, addedUrls, label, "external.png", donationUrl.url);
            }
        }

        if (d.additionalLinks != null) {
            for (Map.Entry<String, String> entry : d.additionalLinks.entrySet()) {
                String label = entry.getKey() != null && !entry.getKey().isBlank() ? entry.getKey() : "External Link";
                hasLinks |= addLink(builder, addedUrls, label, "external.png", entry.getValue());
            }
        }

        if (hasLinks) {
            PopupWidget widget = builder.build();
            widget.collapse(false);
            detailsSidePanel.addWidget(widget);
        }
    }

    /**
     * Each author gets a plain button at once. The author lookup uses the mapped id when authorIds
     * has the name, and the name otherwise. Its result fills in downloads, role and avatar and
     * makes the button open the author screen; a null author leaves the button plain.
     */
    private void createCreatorsSection(OnlineResource d) {
        if (d.authors == null || d.authors.isEmpty()) return;

        PopupWidget.Builder builder = new PopupWidget.Builder("Creators")
                .enableCollapseOnClose(true)
                .setExpandWithDropdowns(true);

        for (String authorName : d.authors) {
            MountableButtonWidget.Builder btnBuilder = new MountableButtonWidget.Builder(authorName)
                    .iconPath("user.png");

            MountableButtonWidget widget = btnBuilder.build();
            widget.setHeight(30);
            builder.addRow("", true, 30, widget);

            String authorIdentifier = (d.authorIds != null && d.authorIds.containsKey(authorName))
                    ? d.authorIds.get(authorName)
                    : authorName;

            provider.getAuthor(authorIdentifier).thenAcceptAsync(author -> {
                if (author == null) return;
                // The lookup result arrives off the UI thread, so widget changes are posted to it.
                ScreenManager.getInstance().execute(() -> {
                    widget.setHiddenText(formatCount(author.totalDownloads) + " downloads");
                    widget.setDescription(author.role);
                    if (author.id != null && author.avatarUrl != null) {
                        BeldaVex.loadAvatar(author.id, author.avatarUrl).thenAccept(img -> {
                            if (img != null) widget.setIcon(img);
                        });
                    }
                    widget.setOnClick(() -> {
                        ScreenManager.getInstance().setScreen(new AuthorScreen(this, author, provider, instance, isServerContext));
                    });
                });
            });
        }

        PopupWidget widget = builder.build();
        widget.collapse(false);
        detailsSidePanel.addWidget(widget);
    }

    /**
     * The license shows its name or, failing that, its id; dates show relative to now, and
     * unparseable ones are taken as 0. Downloads and followers always show. The rating shows only
     * when above zero, with its count when that is positive.
     */
    private void createDetailsSection(OnlineResource d) {
        PopupWidget.Builder builder = new PopupWidget.Builder("Details")
                .enableCollapseOnClose(true)
                .setExpandWithDropdowns(true);

        if (d.license != null) {
            String licenseName = d.license.name != null && !d.license.name.isBlank() ? d.license.name : d.license.id;
            if (licenseName != null && !licenseName.isBlank()) {
                addDetailRow(builder, "License: " + licenseName);
            }
        }
        if (d.dateCreated != null) addDetailRow(builder, "Published at " + TimeUtils.timeSense(parseDate(d.dateCreated)));
        if (d.dateUpdated != null) addDetailRow(builder, "Updated at " + TimeUtils.timeSense(parseDate(d.dateUpdated)));
        addDetailRow(builder, formatCount(d.downloads) + " Downloads");
        addDetailRow(builder, formatCount(d.followers) + " Followers");
        if (d.averageRating > 0.0) {
            if (d.ratingCount > 0) {
                addDetailRow(builder, String.format(Locale.ROOT, "%.2f Rating (%s)", d.averageRating, formatCount(d.ratingCount)));
            } else {
                addDetailRow(builder, String.format(Locale.ROOT, "%.2f Rating", d.averageRating));
            }
        }
        if (d.categories != null && !d.categories.isEmpty()) {
            addDetailRow(builder, "Categories: " + String.join(", ", d.categories));
        }

        PopupWidget widget = builder.build();
        widget.collapse(false);
        detailsSidePanel.addWidget(widget);
    }

    /**
     * An inactive button serves as a plain text row.
     */
    private void addDetailRow(PopupWidget.Builder builder, String label) {
        MountableButtonWidget widget = new MountableButtonWidget.Builder(label).build();
        widget.active = false;
        widget.setHeight(20);
        builder.addRow("", true, 20, widget);
    }

    /**
     * Rebuilds the version list from the loaded versions without a new request. A version passes
     * only when its type, game versions, loaders and search text all match: negative picks exclude
     * first, then at least one positive pick must match when any exist. The installed row gets
     * calm and a delete button, and modpack mode makes every row install the pack.
     */
    private void applyVersionFilters() {
        if (versions == null) return;
        versionsContainer.clearWidgets();
        syncSelectedVersionFilters();

        // Actual Filtering Logic
        Set<String> positiveTypes = getSelectionSet(versionTypeDropdown, true);
        Set<String> negativeTypes = getSelectionSet(versionTypeDropdown, false);
        Set<String> positiveGameVersions = getSelectionSet(versionGameVersionDropdown, true);
        Set<String> negativeGameVersions = getSelectionSet(versionGameVersionDropdown, false);
        Set<String> positiveLoaders = getSelectionSet(versionLoaderDropdown, true);
        Set<String> negativeLoaders = getSelectionSet(versionLoaderDropdown, false);

        List<OnlineResourceVersion> filteredVersions = versions.stream()
                .filter(v -> {
                    boolean matchesType = matchesScalarSelection(v.versionType, positiveTypes, negativeTypes);
                    boolean matchesGameVersion = matchesListSelection(v.gameVersions, positiveGameVersions, negativeGameVersions);
                    boolean matchesLoader = matchesListSelection(v.loaders, positiveLoaders, negativeLoaders);

                    // The query is already lower-cased in onVersionsSearch; the fields are
                    // lower-cased here in the default locale.
                    boolean matchesSearch = versionsSearchQuery.isEmpty() ||
                            (v.versionNumber != null && v.versionNumber.toLowerCase().contains(versionsSearchQuery)) ||
                            (v.name != null && v.name.toLowerCase().contains(versionsSearchQuery));

                    return matchesType && matchesGameVersion && matchesLoader && matchesSearch;
                }).toList();

        if (!filteredVersions.isEmpty()) {
            for (OnlineResourceVersion ver : filteredVersions) {
                // Installed state is never shown in modpack mode.
                boolean isInstalled = !modpackInstallMode
                        && installedResource != null
                        && installedResource.getVersionId() != null
                        && installedResource.getVersionId().equals(ver.id);

                // Latest means first after filtering, in the order the provider returned, so it
                // moves with the filters.
                boolean isLatest = filteredVersions.indexOf(ver) == 0;

                SquareButtonWidget actionButton;
                if (modpackInstallMode) {
                    actionButton = new SquareButtonWidget.Builder()
                            .imagePath("download.png")
                            .onClick(() -> installModpackVersion(ver))
                            .accentType(ACCENT_NICE)
                            .hint("Install")
                            .build();
                } else if (isInstalled) {
                    // Delete Button
                    actionButton = new SquareButtonWidget.Builder()
                            .imagePath("delete.png")
                            .onClick(this::deleteInstalledResource)
                            .accentType(ACCENT_DANGER)
                            .hint("Delete")
                            .build();
                } else {
                    // Install Button
                    actionButton = new SquareButtonWidget.Builder()
                            .imagePath("download.png")
                            .onClick(() -> downloadVersion(ver))
                            .accentType(ACCENT_NICE)
                            .hint("Install")
                            .build();
                }

                SquareButtonWidget changelogButton = new SquareButtonWidget.Builder()
                        .imagePath("info.png")
                        .onClick(() -> showChangelogPopup(ver))
                        .hint("Show Changelog")
                        .build();

                List<String> infoParts = new ArrayList<>();
                if (ver.gameVersions != null && !ver.gameVersions.isEmpty()) {
                    infoParts.add(String.join(", ", ver.gameVersions));
                }
                if (ver.loaders != null && !ver.loaders.isEmpty()) {
                    infoParts.add(String.join(", ", capitalize(ver.loaders)));
                }
                String hiddenText = String.join(" | ", infoParts);

                MountableButtonWidget.Builder widgetBuilder = new MountableButtonWidget.Builder(ver.versionNumber)
                        .description(ver.name)
                        .hiddenText(hiddenText)
                        .addButton(actionButton);

                // Only Modrinth rows get the changelog button.
                if (provider.getName().equalsIgnoreCase("Modrinth")) {
                    widgetBuilder.addButton(changelogButton);
                }

                MountableButtonWidget widget = widgetBuilder.build();

                widget.setHeight(30);
                if (isInstalled) widget.setAccent(ACCENT_CALM);
                else if (isLatest) widget.setAccent(ACCENT_NICE);

                versionsContainer.addWidget(widget);

                // Additional Files (Server Packs etc)
                if (isServerContext && resourceType == ResourceType.MODPACK && ver.files != null && !ver.files.isEmpty()) {
                    // Server-context modpack rows also list the non-primary files. Their side text
                    // joins client support, server support, a server-pack tag and the size through
                    // formatCount, so 2500000 bytes shows 2.5M.
                    OnlineResource resInfo = details != null ? details : resource;
                    String clientSide = resInfo != null ? resInfo.clientSide : null;
                    String serverSide = resInfo != null ? resInfo.serverSide : null;

                    for (OnlineResourceVersion.VersionFile file : ver.files.stream().filter(f -> !f.primary).toList()) {
                        // Client support shows its value only for required or optional; other
                        // known values leave just the Client label.
                        String clientText = (clientSide != null && !clientSide.equals("unknown")) ?
                                (clientSide.equalsIgnoreCase("required") || clientSide.equalsIgnoreCase("optional") ? "Client: " + capitalize(clientSide) : "Client: ") : "";
                        String serverText = (serverSide != null && !serverSide.equals("unknown")) ?
                                " | Server: " + capitalize(serverSide) : "";
                        String envText = clientText + serverText;

                        String fileName = file.filename != null ? file.filename : "Unknown file";
                        long fileSize = file.size;
                        String sizeText = fileSize > 0 ? formatCount(fileSize) : "";
                        String typeLabel = file.isServerPack ? "[Server Pack]" : "";
                        String fileDesc = envText + typeLabel + (sizeText.isEmpty() ? "" : " | " + sizeText);

                        SquareButtonWidget fileAction;
                        if (modpackInstallMode) {
                            fileAction = new SquareButtonWidget.Builder()
                                    .imagePath("download.png")
                                    .onClick(() -> installModpackVersion(ver, file))
                                    .accentType(ACCENT_NICE)
                                    .hint("Install")
                                    .build();
                        } else {
                            // Normal Download
                            fileAction = new SquareButtonWidget.Builder()
                                    .imagePath("download.png")
                                    .onClick(() -> downloadVersion(ver)) // Passes the version; the file is chosen inside downloadVersion
                                    .accentType(ACCENT_NICE)
                                    .hint("Install")
                                    .build();
                        }

                        MountableButtonWidget fileWidget = new MountableButtonWidget.Builder(fileName)
                                .description(fileDesc)
                                .addButton(fileAction)
                                .build();

                        fileWidget.setHeight(30);
                        if (file.isServerPack) fileWidget.setAccent(ACCENT_CALM);

                        versionsContainer.addWidget(fileWidget);
                    }
                }
            }
        }
    }

    /**
     * A browser failure becomes an error notification.
     */
    private void openLink(String url) {
        if (url == null) return;
        try {
            BrowserUtils.openBrowser(url);
        } catch (Exception e) {
            new Notification("Error", "Could not open link", Notification.Type.ERROR);
        }
    }

    /**
     * Parses ISO instants to epoch milliseconds; null or unparseable text gives 0.
     */
    private long parseDate(String dateStr) {
        if (dateStr == null) return 0;
        try {
            return java.time.Instant.parse(dateStr).toEpochMilli();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Upper-cases only the first character, in the default locale: fabric becomes Fabric, and
     * NEOFORGE stays NEOFORGE.
     */
    private String capitalize(String s) {
        if (s == null || s.isEmpty()) return s;
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    /**
     * A null list gives an empty list; elements are capitalized one by one.
     */
    private List<String> capitalize(List<String> list) {
        if (list == null) return List.of();
        return list.stream().map(this::capitalize).collect(Collectors.toList());
    }

    /**
     * Asks the provider for versions narrowed by the primary loader and game version picks,
     * sending an empty list for Any. Without a known type nothing loads. The list is cleared
     * before the request, and when results arrive on the UI thread the filters are refreshed
     * before the list is rebuilt.
     */
    private void loadVersions() {
        ResourceType type = resourceType;
        if (type == null) {
            type = ResourceType.getTypeFromString(resource.projectType);
        }
        if (type == null) return;

        List<String> loaders = "Any".equalsIgnoreCase(selectedLoader) ? Collections.emptyList() : List.of(selectedLoader);
        List<String> gameVersions = "Any".equalsIgnoreCase(selectedGameVersion) ? Collections.emptyList() : List.of(selectedGameVersion);
        CompletableFuture<List<OnlineResourceVersion>> versionsFuture = provider.getResourceVersions(
                resource.id,
                loaders,
                gameVersions,
                type
        );

        versionsContainer.clearWidgets();

        versionsFuture.thenAcceptAsync(versions -> {
            this.versions = versions;
            refreshVersionFiltersFromLoadedVersions();
            applyVersionFilters(); // Apply after refresh
        }, ScreenManager.getInstance()::execute);
    }

    /**
     * Derives dropdown items from the loaded versions in first-seen order, with Any first; loaders
     * and types are capitalized, and game versions are kept as given. A previous pick survives
     * only if it still appears. A dropdown counts as usable only with an item beyond Any. The
     * active tab is run through onTabSwitch again so visibility and positions follow.
     */
    private void refreshVersionFiltersFromLoadedVersions() {
        LinkedHashSet<String> gameVersions = new LinkedHashSet<>();
        LinkedHashSet<String> loaders = new LinkedHashSet<>();
        LinkedHashSet<String> versionTypes = new LinkedHashSet<>();

        if (versions != null) {
            for (OnlineResourceVersion version : versions) {
                if (version == null) continue;
                if (version.gameVersions != null) {
                    for (String gameVersion : version.gameVersions) {
                        if (gameVersion != null && !gameVersion.isBlank()) gameVersions.add(gameVersion);
                    }
                }
                if (version.loaders != null) {
                    for (String loader : version.loaders) {
                        if (loader != null && !loader.isBlank()) loaders.add(capitalize(loader));
                    }
                }
                if (version.versionType != null && !version.versionType.isBlank()) {
                    versionTypes.add(capitalize(version.versionType));
                }
            }
        }

        List<String> typeItems = new ArrayList<>();
        typeItems.add("Any");
        typeItems.addAll(versionTypes);

        List<String> gameVersionItems = new ArrayList<>();
        gameVersionItems.add("Any");
        gameVersionItems.addAll(gameVersions);

        List<String> loaderItems = new ArrayList<>();
        loaderItems.add("Any");
        loaderItems.addAll(loaders);

        updatingVersionFilters = true;
        if (!typeItems.contains(selectedVersionType)) selectedVersionType = "Any";
        if (!gameVersionItems.contains(selectedGameVersion)) selectedGameVersion = "Any";
        if (!loaderItems.contains(selectedLoader)) selectedLoader = "Any";

        versionTypeDropdown.setItems(typeItems, selectedVersionType);
        versionGameVersionDropdown.setItems(gameVersionItems, selectedGameVersion);
        versionLoaderDropdown.setItems(loaderItems, selectedLoader);

        hasVersionTypeFilter = typeItems.size() > 1;
        hasVersionGameVersionFilter = gameVersionItems.size() > 1;
        hasVersionLoaderFilter = loaderItems.size() > 1;
        updatingVersionFilters = false;

        TabsManager.Tab activeTab = tabs().getActiveTab();
        if (activeTab != null) {
            onTabSwitch(activeTab);
        }
    }

    /**
     * Skips blank URLs and ones already added after trimming, and returns whether a row was added,
     * which createLinksSection ORs into hasLinks.
     */
    private boolean addLink(PopupWidget.Builder builder, Set<String> addedUrls, String label, String iconPath, String url) {
        if (url == null || url.isBlank()) return false;
        String normalized = url.trim();
        if (!addedUrls.add(normalized)) return false;
        builder.addWidget("", new IconButton.Builder()
                .label(label)
                .imagePath(iconPath)
                .onClick(() -> openLink(normalized))
                .build(), 20);
        return true;
    }

    /**
     * Only the first non-Any positive pick of each dropdown is kept; further picks still filter
     * locally but are not sent to the provider.
     */
    private void syncSelectedVersionFilters() {
        selectedVersionType = getPrimarySelection(versionTypeDropdown);
        selectedGameVersion = getPrimarySelection(versionGameVersionDropdown);
        selectedLoader = getPrimarySelection(versionLoaderDropdown);
    }

    private String getPrimarySelection(DropDownWidget<String> dropdown) {
        if (dropdown == null) return "Any";
        for (String value : dropdown.getSelectedItems()) {
            if (value != null && !value.equalsIgnoreCase("Any")) {
                return value;
            }
        }
        return "Any";
    }

    /**
     * Collects positive or negative picks lower-cased in root locale, leaving out Any and nulls,
     * so Release and release count as the same.
     */
    private Set<String> getSelectionSet(DropDownWidget<String> dropdown, boolean positive) {
        if (dropdown == null) return Collections.emptySet();
        List<String> source = positive ? dropdown.getSelectedItems() : dropdown.getNegativeSelectedItems();
        Set<String> result = new HashSet<>();
        for (String value : source) {
            if (value == null || value.equalsIgnoreCase("Any")) continue;
            result.add(value.toLowerCase(Locale.ROOT));
        }
        return result;
    }

    /**
     * A null value compares as empty. A type release with positives release and beta passes; with
     * release also picked as a negative it fails, because negatives are checked first.
     */
    private boolean matchesScalarSelection(String value, Set<String> positive, Set<String> negative) {
        String normalized = value == null ? "" : value.toLowerCase(Locale.ROOT);
        if (!negative.isEmpty() && negative.contains(normalized)) return false;
        if (positive.isEmpty()) return true;
        return positive.contains(normalized);
    }

    /**
     * A version passes when none of its values is excluded and, if positives exist, at least one
     * is included. Game versions 1.20.1 and 1.20.2 with positive 1.20.1 pass, but adding negative
     * 1.20.2 rejects them. Blank and null entries are ignored.
     */
    private boolean matchesListSelection(List<String> values, Set<String> positive, Set<String> negative) {
        Set<String> normalizedValues = new HashSet<>();
        if (values != null) {
            for (String value : values) {
                if (value != null && !value.isBlank()) normalizedValues.add(value.toLowerCase(Locale.ROOT));
            }
        }

        if (!negative.isEmpty()) {
            for (String value : negative) {
                if (normalizedValues.contains(value)) return false;
            }
        }

        if (positive.isEmpty()) return true;
        for (String value : positive) {
            if (normalizedValues.contains(value)) return true;
        }
        return false;
    }

    /**
     * Keeps Any from mixing with real picks. Any plus Release leaves Release, Any alone clears to
     * no positive picks, and Any is never kept as a negative. The dropdown is only written back
     * when something changed.
     */
    private void normalizeAnySelection(DropDownWidget<String> dropdown) {
        if (dropdown == null) return;
        List<String> positive = new ArrayList<>(dropdown.getSelectedItems());
        List<String> negative = new ArrayList<>(dropdown.getNegativeSelectedItems());
        boolean hasAnyPositive = positive.stream().anyMatch(value -> value != null && value.equalsIgnoreCase("Any"));
        boolean hasNonAnyPositive = positive.stream().anyMatch(value -> value != null && !value.equalsIgnoreCase("Any"));

        boolean changed = false;
        if (hasAnyPositive && hasNonAnyPositive) {
            positive.removeIf(value -> value != null && value.equalsIgnoreCase("Any"));
            changed = true;
        } else if (hasAnyPositive) {
            positive.clear();
            changed = true;
        }
        if (negative.removeIf(value -> value != null && value.equalsIgnoreCase("Any"))) {
            changed = true;
        }

        if (changed) {
            dropdown.setSelectedItems(positive, negative);
        }
    }

    // Search logic
    private void onVersionsSearch(String query) {
        // Stored lower-cased so applyVersionFilters can match with contains.
        versionsSearchQuery = query.toLowerCase();
        applyVersionFilters();
    }

    // === Inner Components ===

    private static class FlowButtonsWidget extends MarkdownWidget {
        /**
         * Chips laid out left to right and wrapped to the widget width. They are inactive buttons
         * that this widget ticks and draws itself.
         */
        private final List<AnimatedWidget> buttons = new ArrayList<>();
        /**
         * Width the layout was last computed for; -1 makes the first tick lay out.
         */
        private int lastCalculatedWidth = -1;

        public FlowButtonsWidget(List<String> labels) {
            super("", 0, 0, 100, 20);
            this.animateElevation = false;
            for (String label : labels) {
                AnimatedButton btn = new AnimatedButton.Builder()
                        .label(label).flat(true).active(false).animateElevation(false).centered(true).build();
                // A chip is its label's text width plus 10 wide and 18 high.
                int w = TextRenderer.tr.getWidth(label) + 10;
                btn.setSize(w, 18);
                buttons.add(btn);
            }
        }

        @Override
        public void tick() {
            super.tick();
            // Lays out again whenever the width differs from the last layout.
            if (getWidth() != lastCalculatedWidth) {
                recalculateLayout();
            }
            for (AnimatedWidget btn : buttons) btn.tick();
        }

        @Override
        public void setWidth(int width) {
            super.setWidth(width);
            recalculateLayout();
        }

        /**
         * Places chips with 2 pixel gaps and wraps when the next chip would overflow a non-empty
         * row, so a chip wider than the widget still gets a row of its own. With width 100 and
         * three 40 wide chips, two sit at x 0 and 42 and the third wraps to y 20, giving height 20
         * + 18 = 38. A width of zero or less is treated as 100.
         */
        private void recalculateLayout() {
            int curX = 0;
            int curY = 0;
            int maxW = getWidth();
            if (maxW <= 0) maxW = 100; // Fallback

            for (AnimatedWidget btn : buttons) {
                int gap = 2;
                if (curX + btn.getWidth() > maxW && curX > 0) {
                    curX = 0;
                    curY += btn.getHeight() + gap;
                }
                btn.setPosition(getX() + curX, getY() + curY);
                curX += btn.getWidth() + gap;
            }
            int neededHeight = curY + 18;
            if (this.height != neededHeight) setHeight(neededHeight);
            lastCalculatedWidth = getWidth();
        }

        protected void drawContent(IDrawContext ctx, int mouseX, int mouseY) {
            for (AnimatedWidget btn : buttons) btn.render(ctx, mouseX, mouseY, 0);
        }

        @Override
        public void renderHintOverlay(IDrawContext context) {
            super.renderHintOverlay(context);
            for (AnimatedWidget btn : buttons) {
                if (btn.isVisible()) btn.renderHintOverlay(context);
            }
        }

        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            for (AnimatedWidget btn : buttons) {
                if (btn.mouseClicked(mouseX, mouseY, button)) return true;
            }
            return super.mouseClicked(mouseX, mouseY, button);
        }

        public void drawBorder(IDrawContext ctx) {
        } // No border for chips container

        public void drawBackground(IDrawContext ctx) {
        } // No bg for chips container
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Escape first closes an open gallery overlay and otherwise closes the screen; either way
     * Escape is consumed.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW_KEY_ESCAPE) {
            if (galleryContainer != null && tabs().getActiveTab() != null
                    && tabs().getActiveTab().getContainer() == galleryContainer
                    && galleryContainer.isOverlayOpen()) {
                galleryContainer.closeOverlayView();
                return true;
            }
            closeScreen();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Keeps the progress bar centred as in init, then lays out the rest.
     */
    @Override
    public void resize(int width, int height) {
        super.resize(width, height);
        if (downloadProgressWidget != null) {
            downloadProgressWidget.setX((width - downloadProgressWidget.getWidth()) / 2);
            downloadProgressWidget.setY((headerBuilder.headerSize - downloadProgressWidget.getHeight()) / 2);
        }
        updatePositions();
    }

    /**
     * Places the visible filter dropdowns right to left at y 36, starting 5 pixels before the
     * right edge, loader nearest the edge, with 1 pixel gaps. At width 400 with 90 wide dropdowns
     * they land at 305, 214 and 123, and hidden ones leave no gap. The containers are then resized
     * to width - 10 by height - 65, matching init.
     */
    @Override
    public void updatePositions() {
        super.updatePositions();

        // Update filter dropdown positions
        if (versionsTabActive && versionTypeDropdown != null && versionGameVersionDropdown != null && versionLoaderDropdown != null) {
            int y = 36;
            int x = width - 5;
            if (versionLoaderDropdown.isVisible()) {
                x -= versionLoaderDropdown.getWidth();
                versionLoaderDropdown.setPosition(x, y);
                x -= 1;
            }
            if (versionGameVersionDropdown.isVisible()) {
                x -= versionGameVersionDropdown.getWidth();
                versionGameVersionDropdown.setPosition(x, y);
                x -= 1;
            }
            if (versionTypeDropdown.isVisible()) {
                x -= versionTypeDropdown.getWidth();
                versionTypeDropdown.setPosition(x, y);
            }
        }

        // Update containers size
        int newW = width - 10;
        int newH = height - 5 - 60;

        if (overviewContainer != null) {
            overviewContainer.setSize(newW, newH);
            overviewContainer.updateWidgetPositions();
        }
        if (galleryContainer != null) {
            galleryContainer.setSize(newW, newH);
            galleryContainer.updateWidgetPositions();
        }
        if (versionsContainer != null) {
            versionsContainer.setSize(newW, newH);
            versionsContainer.updateWidgetPositions();
        }
    }

    // Helper for simple metric formatting
    private String formatCount(long count) {
        // Counts below 1000 print as they are. Otherwise the power of 1000 is found with
        // logarithms and the value is shown with one decimal and its suffix: 1500 gives 1.5k and
        // 2500000 gives 2.5M. Formatting uses the default locale.
        if (count < 1000) return String.valueOf(count);
        int exp = (int) (Math.log(count) / Math.log(1000));
        return String.format("%.1f%c", count / Math.pow(1000, exp), "kMGTPE".charAt(exp - 1));
    }
}
