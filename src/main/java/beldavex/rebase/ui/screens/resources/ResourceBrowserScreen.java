/*
 * Runs paged searches against the selected provider for the selected resource type, adds a card
 * per result, and offers Load More while pages come back full. A search counter drops answers to
 * searches that have been replaced, and offset counts the results already shown. For an instance,
 * the cards know the installed copy, kept current by a resource-state listener. When picking for a
 * callback or a collection, clicks toggle entries instead. In plain browsing, modpacks can target
 * a new instance, a server, an SSH host or BeldaVex. When a details page sets returning, the next
 * init reuses the kept cards and scroll position instead of searching again.
 */
package beldavex.rebase.ui.screens.resources;

import beldavex.rebase.Rebase;
import beldavex.rebase.hosting.RemoteHost;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.instance.InstanceManager;
import beldavex.rebase.preset.ResourceCollectionEntry;
import beldavex.rebase.preset.ResourceList;
import beldavex.rebase.resource.InstanceResource;
import beldavex.rebase.resource.ResourceEvent;
import beldavex.rebase.resource.ResourceStateManager;
import beldavex.rebase.resource.ResourceType;
import beldavex.rebase.resource.provider.IResourceProvider;
import beldavex.rebase.resource.provider.OnlineResource;
import beldavex.rebase.service.ResourceInstallationService;
import beldavex.rebase.ui.widgets.resources.OnlineResourceWidget;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.rescreen.Container;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.rescreen.layout.ManagedLayout;
import beldavex.rescreen.ui.widgets.AnimatedButton;
import beldavex.rescreen.ui.widgets.DropDownWidget;
import beldavex.rescreen.ui.widgets.IconButton;
import beldavex.rescreen.ui.widgets.TabSwitchWidget;
import beldavex.rescreen.util.Notification;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Searches a provider's catalogue and shows the projects as cards that open their details. For an instance the cards
 * show what is installed or has an update (Shift+click installs or updates); modpacks are installed as a new instance,
 * a server, on an SSH host or on BeldaVex. When picking for a collection, a click adds or removes a card instead.
 */
public class ResourceBrowserScreen extends ReScreen {
    /**
     * Page size: a page shorter than this means the results are used up.
     */
    private static final int PAGE = 20;
    private static final List<ResourceType> TYPES = List.of(ResourceType.MOD, ResourceType.PLUGIN, ResourceType.MODPACK, ResourceType.RESOURCEPACK, ResourceType.SHADER);
    /**
     * Matched to TYPES by index, so both lists must keep the same order.
     */
    private static final List<String> TYPE_NAMES = List.of("Mods", "Plugins", "Modpacks", "Resource Packs", "Shaders");

    /** Where a modpack goes. */
    private record Target(String label, boolean server, RemoteHost host, boolean beldaVex) {}

    private final Screen parent;
    private final @Nullable Instance instance;
    private final @Nullable Consumer<List<ResourceCollectionEntry>> onPicked;
    private final @Nullable ResourceList collection;
    private final @Nullable Runnable onDone;
    private final List<ResourceCollectionEntry> picked = new ArrayList<>();
    private final List<OnlineResourceWidget> cards = new ArrayList<>();
    /**
     * Kept in a field so the same listener object that is added can later be removed.
     */
    private final ResourceStateManager.ResourceChangeListener listener = this::onResourceChanged;
    private ResourceType type;
    /**
     * The context flags and remoteHost change when a modpack target is chosen; returning is set by
     * a details page.
     */
    private boolean serverContext, beldaVexContext, returning;
    private RemoteHost remoteHost;
    /**
     * Starts on the first provider and keeps the user's choice across re-inits.
     */
    private IResourceProvider provider = Rebase.get().getResourceManager().getProviders().getFirst();
    private String query = "";
    /**
     * offset is the number of results loaded for the current search; searchId grows with each
     * request and marks the newest one.
     */
    private int offset, searchId;
    /**
     * Saved in removed and restored when returning.
     */
    private float scroll;
    /**
     * The instance's installed resources by project id; it stays empty without an instance.
     */
    private Map<String, InstanceResource> installed = Map.of();
    private Container results;
    private AnimatedButton more, nothing;
    private TabSwitchWidget typeSwitch;
    private DropDownWidget<IResourceProvider> providers;
    private DropDownWidget<Target> targets;

    public ResourceBrowserScreen(Screen parent, @Nullable Instance instance, ResourceType type, boolean isServerContext, @Nullable RemoteHost remoteHost,
                                 boolean isBeldaVexContext, @Nullable Consumer<List<ResourceCollectionEntry>> onPicked) {
        this(parent, instance, type, isServerContext, remoteHost, isBeldaVexContext, onPicked, null, null);
    }

    /** Edits a collection: a click adds or removes a resource; onDone runs when the browser closes. */
    public ResourceBrowserScreen(Screen parent, ResourceList collection, boolean isServerContext, Runnable onDone) {
        this(parent, null, ResourceType.MOD, isServerContext, null, false, null, collection, onDone);
    }

    private ResourceBrowserScreen(Screen parent, Instance instance, ResourceType type, boolean isServerContext, RemoteHost remoteHost, boolean isBeldaVexContext,
                                  Consumer<List<ResourceCollectionEntry>> onPicked, ResourceList collection, Runnable onDone) {
        this.parent = parent;
        this.instance = instance;
        // A null type falls back to mods.
        this.type = type == null ? ResourceType.MOD : type;
        this.serverContext = isServerContext;
        this.remoteHost = remoteHost;
        this.beldaVexContext = isBeldaVexContext;
        this.onPicked = onPicked;
        this.collection = collection;
        this.onDone = onDone;
    }

    /** Set by the details page it opened: the next init keeps the search, its cards and where they were scrolled. */
    public void setReturning(boolean returning) { this.returning = returning; }

    /**
     * Picking means clicks toggle entries for a callback or a collection instead of opening
     * details.
     */
    private boolean picking() { return onPicked != null || collection != null; }

    @Override
    public void init() {
        super.init();
        String title = instance != null ? "Resources for " + instance.getName() : collection != null ? "Resources for " + collection.name : "Resources";
        header().addLeft(new IconButton.Builder().label(title).transparent(true).active(false).build());
        header().addRight("close.png", this::close, picking() ? "Done" : "Close");
        SearchMode search = new SearchMode(false);
        search.setPlaceholder("Search...");
        search.setOnSearchEnter(q -> {
            query = q.trim();
            search(true);
        });
        header().setSearchMode(search, false);
        header().build();
        // The box is refilled with the kept query, so a re-init shows the search the cards belong
        // to.
        header().searchBox.setText(query);

        // The Modpacks tab is left out when an instance is given or when picking.
        List<ResourceType> types = TYPES.stream().filter(t -> t != ResourceType.MODPACK || instance == null && !picking()).toList();
        // A type that is not offered gives indexOf -1, so Math.max shows the first tab.
        typeSwitch = new TabSwitchWidget.Builder().options(types.stream().map(t -> TYPE_NAMES.get(TYPES.indexOf(t))).toList())
                .currentIndex(Math.max(0, types.indexOf(type))).build();
        typeSwitch.setOnChange(() -> {
            type = types.get(typeSwitch.getCurrentIndex());
            // The target dropdown is shown only for modpacks in plain browsing.
            targets.setVisible(type == ResourceType.MODPACK && instance == null && !picking());
            search(true);
        });
        addDrawableChild(typeSwitch);
        providers = new DropDownWidget.Builder<>(Rebase.get().getResourceManager().getProviders()).displayFunction(IResourceProvider::getName)
                .onSelectionChanged(p -> {
                    provider = p;
                    search(true);
                }).size(100, 18).animateElevation(false).build();
        providers.setSelectedItem(provider);
        providers.setPriority(100);
        addDrawableChild(providers);

        // Targets are New Instance, New Server, one entry per SSH host, then BeldaVex Server; the
        // flags each one sets are passed on to the overview screen.
        List<Target> where = new ArrayList<>(List.of(new Target("New Instance", false, null, false), new Target("New Server", true, null, false)));
        for (RemoteHost h : InstanceManager.getInstance().getRemoteHosts()) where.add(new Target("SSH: " + h.getUser() + "@" + h.getIp(), true, h, false));
        where.add(new Target("BeldaVex Server", true, null, true));
        targets = new DropDownWidget.Builder<>(where).displayFunction(Target::label).onSelectionChanged(t -> {
            serverContext = t.server();
            remoteHost = t.host();
            beldaVexContext = t.beldaVex();
        }).size(150, 18).animateElevation(false).build();
        // The target matching the current flags and host id is preselected: a server context with
        // no host and no BeldaVex picks New Server. With no match, the first entry, New Instance,
        // is used.
        targets.setSelectedItem(where.stream().filter(t -> t.server() == serverContext && t.beldaVex() == beldaVexContext
                && Objects.equals(t.host() == null ? null : t.host().hostId, remoteHost == null ? null : remoteHost.hostId)).findFirst().orElse(where.getFirst()));
        targets.setPriority(100);
        targets.setVisible(type == ResourceType.MODPACK && instance == null && !picking());
        addDrawableChild(targets);

        results = createContainer("results", 5, 62, width - 10, height - 67).layout(new ManagedLayout()).padding(5).scrolling(true);
        setActiveContainer(results);
        more = new AnimatedButton.Builder().label("Load More").size(200, 20).onClick(() -> search(false)).build();
        nothing = new AnimatedButton.Builder().label("Nothing Found").size(200, 20).active(false).build();
        // Called once results exists, because updatePositions skips its work while results is
        // null.
        updatePositions();
        if (instance != null) {
            Rebase.get().getResourceStateManager().addListener(instance, listener);
            // The installed map is loaded before any search, so cards made later can be matched
            // against it.
            refreshInstalled();
        }
        // Returning from details reuses the kept cards; if there are none, a new search runs
        // instead.
        if (returning && !cards.isEmpty()) {
            cards.forEach(results::addWidget);
            // An offset that is a whole number of pages means the last page was full and more may
            // exist: 40 results after two pages of 20 adds Load More again, while 35 does not.
            if (offset % PAGE == 0) results.addWidget(more);
            results.setScrollOffset(scroll);
        } else {
            search(true);
        }
        // Reset so that only the init right after a details page reuses the cards; any other init
        // searches again.
        returning = false;
    }

    @Override
    public void updatePositions() {
        super.updatePositions();
        if (results == null) return;
        // Same column rule as the author screen: one column per 230 px, at least one.
        results.columns(Math.max(1, (width - 10) / 230));
        results.updateWidgetPositions();
        providers.setPosition(width - 105, 40);
        targets.setPosition(width - 260, 40);
        typeSwitch.setPosition(5, 40);
        typeSwitch.setSize(Math.max(100, Math.min(480, width - 280)), 18);
    }

    @Override
    public void removed() {
        super.removed();
        // The listener is removed whenever the screen leaves, and init adds it again on return.
        if (instance != null) Rebase.get().getResourceStateManager().removeListener(instance, listener);
        // The scroll position is kept for a return from details.
        if (results != null) scroll = results.getScrollOffset();
    }

    /** Back to the screen it was opened from (also Esc); an edited collection is saved. */
    @Override
    public void close() {
        cards.forEach(OnlineResourceWidget::cleanup);
        if (collection != null) Rebase.get().getResourceListManager().save();
        ScreenManager.getInstance().setScreen(parent); // first: the callbacks refresh the screen they are back on
        // The callback gets a copy, so later changes to picked do not reach it.
        if (onPicked != null) onPicked.accept(List.copyOf(picked));
        if (onDone != null) onDone.run();
    }

    /** A new search (reset) or the next page of the current one; answers of older searches are dropped. */
    private void search(boolean reset) {
        // Each request takes a new id, and its answer is applied only if the id is still the
        // newest.
        int id = ++searchId;
        if (reset) {
            offset = 0;
            // A reset drops the old cards, the offset and the scroll position before the first
            // page is requested.
            cards.forEach(OnlineResourceWidget::cleanup);
            cards.clear();
            results.clearWidgets();
            results.setScrollOffset(0);
        }
        // Load More is taken off during every request and added again only when the new page is
        // full.
        results.removeWidget(more);
        setLoading(true);
        // The instance supplies game-version and loader filters; offset and PAGE select the page
        // to fetch.
        provider.search(query, type, IResourceProvider.gameVersionsFor(instance), IResourceProvider.loadersFor(instance, type), offset, PAGE)
                .whenComplete((list, e) -> ScreenManager.getInstance().execute(() -> {
                    // A stale answer is dropped before the loading indicator is touched, so the
                    // newest search keeps it on.
                    if (id != searchId) return;
                    setLoading(false);
                    if (e != null) {
                        new Notification("Search Failed", (e.getCause() != null ? e.getCause() : e).getMessage(), Notification.Type.ERROR);
                        return;
                    }
                    list.forEach(this::addCard);
                    // A reset search that returns 20 sets offset to 20 and shows Load More, and
                    // the next page is asked for from 20.
                    offset += list.size();
                    if (list.size() == PAGE) results.addWidget(more);
                    // Nothing Found appears only when not a single card exists for the search.
                    if (cards.isEmpty()) results.addWidget(nothing);
                }));
    }

    private void addCard(OnlineResource r) {
        // Both trailing callbacks run quickInstall, which installs or updates alike.
        OnlineResourceWidget card = new OnlineResourceWidget(r, this::open, instance, provider, installed.get(r.id), null,
                () -> quickInstall(r), () -> quickInstall(r));
        // When picking, a card starts selected if its project id and provider name, compared
        // without regard to case, are already in the entries.
        card.setSelected(picking() && entries().stream().anyMatch(e -> r.id.equals(e.projectId) && provider.getName().equalsIgnoreCase(e.providerName)));
        cards.add(card);
        results.addWidget(card);
    }

    private void open(OnlineResource r) {
        if (picking()) {
            toggle(r);
            return;
        }
        // Details open with this screen as parent and receive the modpack target flags.
        ScreenManager.getInstance().setScreen(new ResourceOverviewScreen(this, provider, r, instance, type, serverContext, remoteHost, beldaVexContext));
    }

    /**
     * A collection's own entries are edited in place; otherwise the local picked list is used.
     */
    private List<ResourceCollectionEntry> entries() { return collection != null ? collection.getEntries() : picked; }

    /** Adds the resource to what is picked, or takes it out again. */
    private void toggle(OnlineResource r) {
        List<ResourceCollectionEntry> entries = entries();
        // A resource that was already picked is removed; only when nothing was removed is a new
        // entry added with the current provider and type.
        boolean removed = entries.removeIf(e -> r.id.equals(e.projectId) && provider.getName().equalsIgnoreCase(e.providerName));
        if (!removed) {
            ResourceCollectionEntry entry = new ResourceCollectionEntry(provider.getName(), r.id, type);
            entry.displayName = r.title;
            entries.add(entry);
        }
        // The collection's project id list is rebuilt from the entries after each toggle, so the
        // two stay in step.
        if (collection != null) collection.projectIds = new ArrayList<>(entries.stream().map(e -> e.projectId).toList());
        // Cards are matched by object identity with the result, and only those cards change their
        // selection.
        cards.stream().filter(c -> c.getResource() == r).forEach(c -> c.setSelected(!removed));
    }

    /** Shift+click: installs (or updates to) the newest version that fits the instance, with its required dependencies. */
    private void quickInstall(OnlineResource r) {
        // Mods are installed as plugins on a server instance that takes mods as plugins.
        ResourceType installType = type == ResourceType.MOD && instance.isServer() && instance.shouldInstallModsAsPlugins() ? ResourceType.PLUGIN : type;
        new Notification("Downloading", r.title, Notification.Type.INFO);
        // An empty version lookup becomes a failed future, so both "no fitting version" and
        // install errors reach the failure notification.
        provider.getLatestCompatibleVersion(r.id, instance, type).thenCompose(found -> found
                        .map(v -> ResourceInstallationService.getInstance().installWithDependencies(instance, provider, v, installType, r.title))
                        .orElseGet(() -> CompletableFuture.failedFuture(new IllegalStateException("No version of " + r.title + " fits " + instance.getName()))))
                .whenComplete((v, e) -> ScreenManager.getInstance().execute(() -> {
                    if (e == null) new Notification("Installed", r.title + " is installed in " + instance.getName() + ".", Notification.Type.SUCCESS);
                    else new Notification("Download Failed", (e.getCause() != null ? e.getCause() : e).getMessage(), Notification.Type.ERROR);
                }));
    }

    private void onResourceChanged(ResourceEvent event) {
        // Only installs and removals change the installed map, and the refresh is moved onto the
        // UI thread.
        if (event.type() == ResourceEvent.EventType.INSTALLED || event.type() == ResourceEvent.EventType.REMOVED) ScreenManager.getInstance().execute(this::refreshInstalled);
    }

    /** Gives each card the instance's installed copy of its project (with its update, if any). */
    private void refreshInstalled() {
        // Resources without a project id are skipped, and for a duplicate id the first resource
        // wins. The map and the cards are updated on the UI thread, because the screen manager's
        // execute serves as the executor.
        Rebase.get().getResourceManager().getResources(instance).thenAcceptAsync(list -> {
            installed = list.stream().filter(r -> r.getProjectId() != null).collect(Collectors.toMap(InstanceResource::getProjectId, r -> r, (a, b) -> a));
            for (OnlineResourceWidget card : cards) card.setInstalledResource(installed.get(card.getResource().id));
        }, ScreenManager.getInstance()::execute);
    }
}
