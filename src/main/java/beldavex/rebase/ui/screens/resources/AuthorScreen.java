/*
 * Shows one author from a resource provider: an avatar loaded in the background, a markdown block
 * with name, role, download count and bio, and a grid of the author's projects fetched from the
 * provider. Each project card opens that project's overview with this screen as parent and passes
 * on the instance and server context this screen was given. Loaded results and errors are applied
 * on the UI thread.
 */
package beldavex.rebase.ui.screens.resources;

import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.resource.ResourceType;
import beldavex.rebase.resource.provider.IResourceProvider;
import beldavex.rebase.ui.widgets.resources.OnlineResourceWidget;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.rescreen.Container;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.rescreen.layout.ManagedLayout;
import beldavex.rescreen.ui.widgets.IconButton;
import beldavex.rescreen.ui.widgets.ImageWidget;
import beldavex.rescreen.ui.widgets.MarkdownWidget;
import beldavex.rescreen.util.Notification;

/** A creator: avatar, role, downloads and bio, and their projects as cards that open the projects' details. */
public class AuthorScreen extends ReScreen {
    private final ReScreen parent;
    private final IResourceProvider.Author author;
    private final IResourceProvider provider;
    private final Instance instance;
    private final boolean isServerContext;

    public AuthorScreen(ReScreen parent, IResourceProvider.Author author, IResourceProvider provider, Instance instance, boolean isServerContext) {
        this.parent = parent;
        this.author = author;
        this.provider = provider;
        this.instance = instance;
        this.isServerContext = isServerContext;
    }

    @Override
    public void init() {
        super.init();
        header().addLeft(new IconButton.Builder().label(author.name + " on " + provider.getName()).transparent(true).active(false).build());
        header().addRight("close.png", this::close, "Close");
        header().build();
        ImageWidget avatar = addDrawableChild(new ImageWidget(10, 44, 64, 64));
        // The avatar is fetched only when a URL is known, and the image is set on the UI thread.
        if (author.avatarUrl != null) BeldaVex.loadAvatar(author.id, author.avatarUrl).thenAccept(img -> ScreenManager.getInstance().execute(() -> avatar.setImage(img)));
        // Downloads get grouping separators for the default locale, for example 1234567 as
        // "1,234,567"; a missing role or bio is left out, and the block is at least 100 px wide.
        addDrawableChild(new MarkdownWidget("## " + author.name + "\n" + (author.role != null ? author.role + " · " : "") + String.format("%,d", author.totalDownloads)
                + " downloads\n\n" + (author.bio != null ? author.bio : ""), 84, 40, Math.max(100, width - 94), 70));
        // One column per 230 px, at least one: a width of 700 gives 690 / 230 = 3 columns.
        Container projects = createContainer("projects", 5, 116, width - 10, height - 121).layout(new ManagedLayout()).padding(5).scrolling(true)
                .columns(Math.max(1, (width - 10) / 230));
        setActiveContainer(projects);
        setLoading(true);
        // whenComplete reports both outcomes, so the loading indicator is cleared on failure too.
        provider.getAuthorProjects(author.id).whenComplete((list, e) -> ScreenManager.getInstance().execute(() -> {
            setLoading(false);
            if (e != null) {
                // valueOf turns a null message into the text "null" rather than failing.
                new Notification("Could Not Load Projects", String.valueOf(e.getMessage()), Notification.Type.ERROR);
                return;
            }
            // Projects listed without authors are given this author, so their cards show a name.
            list.stream().filter(r -> r.authors == null).forEach(r -> r.authors = java.util.List.of(author.name));
            // The project's type string picks the resource type the overview opens with.
            list.forEach(r -> projects.addWidget(new OnlineResourceWidget(r, res -> ScreenManager.getInstance().setScreen(new ResourceOverviewScreen(this, provider, res,
                    instance, ResourceType.getTypeFromString(res.projectType), isServerContext, null)), null, null, null, null, null, null)));
        }));
    }

    /** Back to the screen it was opened from (also Esc). */
    @Override
    public void close() { ScreenManager.getInstance().setScreen(parent); }
}
