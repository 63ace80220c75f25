/*
 * Lists feedback posts for a chosen channel and category through a chain of loads: init fetches
 * the channels, a channel fetches its categories, and a category fetches its posts. Each answer is
 * applied on the UI thread through the screen manager. channelId and categoryId hold the current
 * choice, outlive a re-init, and let late answers for an earlier choice be dropped. A failure
 * anywhere in the chain shows an error notification.
 */
package beldavex.rebase.ui.screens.feedback;

import java.util.List;

import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rebase.beldavex.api.models.FeedbackModels;
import beldavex.rebase.ui.widgets.feedback.FeedbackCommentWidget;
import beldavex.rescreen.config.Config;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.rescreen.Container;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.rescreen.layout.ManagedLayout;
import beldavex.rescreen.ui.widgets.AnimatedButton;
import beldavex.rescreen.ui.widgets.DropDownWidget;
import beldavex.rescreen.ui.widgets.IconButton;
import beldavex.rescreen.ui.widgets.IconMessage;
import beldavex.rescreen.ui.widgets.MountableButtonWidget;
import beldavex.rescreen.util.Notification;

/**
 * The feedback board: pick a channel and a category, see its posts (newest first), open one or write a new one.
 * <p></p>The chosen channel and category are kept when coming back from a post.
 */
public class FeedbackBoardScreen extends ReScreen {
    private final Screen parent;
    private Container posts;
    private DropDownWidget<FeedbackModels.Channel> channelDrop;
    private DropDownWidget<FeedbackModels.Category> categoryDrop;
    /**
     * Made once with the screen and added again on each init; updatePositions centres it, and it
     * is shown only when a loaded category has no posts.
     */
    private final IconMessage emptyMessage = new IconMessage(0, 0, 120, 64, "No Posts Yet", "report.png");
    /**
     * These outlive init, so a screen returned to from a post picks the same channel and category
     * again; they are also compared against late answers.
     */
    private String channelId, categoryId;

    public FeedbackBoardScreen(Screen parent) {
        this.parent = parent;
    }

    @Override
    public void init() {
        super.init();
        channelDrop = new DropDownWidget.Builder<FeedbackModels.Channel>(List.of()).displayFunction(c -> c.name)
                .onSelectionChanged(c -> { channelId = c.id; loadCategories(); }).size(140, 20).build();
        categoryDrop = new DropDownWidget.Builder<FeedbackModels.Category>(List.of()).displayFunction(c -> c.name)
                .onSelectionChanged(c -> { categoryId = c.id; loadPosts(); }).size(140, 20).build();
        header().addLeft(new IconButton.Builder().label("Feedback").transparent(true).active(false).build())
                .addLeft(channelDrop).addLeft(categoryDrop)
                .addLeft(new AnimatedButton.Builder().label("New post").accentType(ThemeManager.getAccent("nice")).onClick(this::newPost).build());
        // Desktop mode gets no Back button.
        if (!Config.desktopMode) header().addRight("close.png", this::close, "Back");
        header().build();
        // The post list starts below the 36 px header strip and fills the rest with a 5 px margin.
        posts = createContainer("posts", 5, 36, width - 10, height - 41);
        posts.layout(new ManagedLayout()).padding(10).columns(1).scrolling(true);
        setActiveContainer(posts);
        emptyMessage.setVisible(false);
        addDrawableChild(emptyMessage);

        BeldaVex.getInstance().getApi().getChannels().thenAccept(list -> ScreenManager.getInstance().execute(() -> {
            // The previous channel is chosen again when it is listed, otherwise the first one; an
            // empty list leaves the dropdown empty and loads nothing further.
            FeedbackModels.Channel ch = list.stream().filter(c -> c.id.equals(channelId)).findFirst().orElse(list.isEmpty() ? null : list.getFirst());
            channelDrop.setItems(list, ch);
            if (ch == null) return;
            channelId = ch.id;
            loadCategories();
        })).exceptionally(FeedbackBoardScreen::failed);
    }

    private void loadCategories() {
        // The channel is captured so that an answer arriving after the user switched channel is
        // dropped.
        String forChannel = channelId;
        BeldaVex.getInstance().getApi().getCategories(forChannel).thenAccept(list -> ScreenManager.getInstance().execute(() -> {
            if (!forChannel.equals(channelId)) return;
            FeedbackModels.Category cat = list.stream().filter(c -> c.id.equals(categoryId)).findFirst().orElse(list.isEmpty() ? null : list.getFirst());
            categoryDrop.setItems(list, cat);
            // With no categories the id becomes null, and loadPosts then only clears the list.
            categoryId = cat != null ? cat.id : null;
            loadPosts();
        })).exceptionally(FeedbackBoardScreen::failed);
    }

    private void loadPosts() {
        // The old posts are cleared at once so they do not stay visible while the new ones load;
        // with no selected category nothing is requested.
        FeedbackModels.Category cat = categoryDrop.getSelectedItem();
        posts.clearWidgets();
        emptyMessage.setVisible(false);
        if (cat == null) return;
        BeldaVex.getInstance().getApi().getPosts(cat.id).thenAccept(list -> ScreenManager.getInstance().execute(() -> {
            // An answer for a category no longer chosen is dropped. The list is cleared again
            // because a second load of the same category, such as the one after a new post, could
            // otherwise add its cards twice.
            if (!cat.id.equals(categoryId)) return;
            posts.clearWidgets();
            for (FeedbackModels.Post p : list) {
                // For example, status "open", rating "12" and no user read "open · 12 · by
                // Unknown"; a null or empty rating leaves out its part. Closed posts, matched
                // without regard to case, get the check icon, and a click opens the details with
                // this screen as parent.
                String by = p.user != null ? p.user.getDisplayName() : "Unknown";
                MountableButtonWidget w = new MountableButtonWidget.Builder(p.title)
                        .description(p.status + (p.rating != null && !p.rating.isEmpty() ? " · " + p.rating : "") + " · by " + by)
                        .hiddenText(FeedbackCommentWidget.ago(p.createdAt))
                        .iconPath("closed".equalsIgnoreCase(p.status) ? "check.png" : "report.png")
                        .onClick(() -> ScreenManager.getInstance().setScreen(new FeedbackDetailsScreen(this, p, cat)))
                        .build();
                w.setHeight(32);
                posts.addWidget(w);
            }
            emptyMessage.setVisible(list.isEmpty());
            // Positions are recomputed so the new cards and the empty message are placed.
            updatePositions();
        })).exceptionally(FeedbackBoardScreen::failed);
    }

    private void newPost() {
        FeedbackModels.Category cat = categoryDrop.getSelectedItem();
        // Nothing opens while no category is selected; the popup is given loadPosts as its
        // callback.
        if (cat != null) addDrawableChild(new CreateFeedbackPopup(cat, this::loadPosts));
    }

    /**
     * Errors reach exceptionally wrapped by the future chain, so the cause holds the readable
     * message. The notification is raised on the UI thread, and null fills the Void result.
     */
    private static Void failed(Throwable e) {
        Throwable cause = e.getCause() != null ? e.getCause() : e;
        ScreenManager.getInstance().execute(() -> new Notification("Error", "Could not load feedback: " + cause.getMessage(), Notification.Type.ERROR));
        return null;
    }

    @Override
    public void updatePositions() {
        super.updatePositions();
        // Centres the empty message in the whole screen; for example, a 400×300 screen puts the
        // 120×64 message at (140, 118).
        emptyMessage.setPosition((width - emptyMessage.getWidth()) / 2, (height - emptyMessage.getHeight()) / 2);
    }

    @Override
    public void close() {
        ScreenManager.getInstance().setScreen(parent);
    }
}
