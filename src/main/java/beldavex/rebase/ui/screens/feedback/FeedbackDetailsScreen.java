package beldavex.rebase.ui.screens.feedback;

import java.util.HashMap;
import java.util.Map;

import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rebase.beldavex.api.models.FeedbackModels;
import beldavex.rebase.ui.widgets.editor.TextAreaWidget;
import beldavex.rebase.ui.widgets.feedback.FeedbackCommentWidget;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.core.Widget;
import beldavex.rescreen.ui.rescreen.Container;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.rescreen.SidePanel;
import beldavex.rescreen.ui.rescreen.layout.ManagedLayout;
import beldavex.rescreen.ui.widgets.AnimatedButton;
import beldavex.rescreen.ui.widgets.DropDownWidget;
import beldavex.rescreen.ui.widgets.MarkdownWidget;
import beldavex.rescreen.ui.widgets.MountableButtonWidget;
import beldavex.rescreen.ui.widgets.PopupWidget;
import beldavex.rescreen.util.ImageUtils;
import beldavex.rescreen.util.Notification;

/**
 * Screen for viewing the details of a feedback post.
 * <p></p>Displays the post content, comments, and metadata in a sidebar.
 * <p></p>Allows replying and administrative actions.
 */
public class FeedbackDetailsScreen extends ReScreen {
    /** The parent screen to return to. */
    private final Screen parent;
    /** The post being viewed. */
    private final FeedbackModels.Post post;
    /** The category the post belongs to. */
    private final FeedbackModels.Category category;

    private Container mainContent;
    private SidePanel metaPanel;
    private TextAreaWidget replyInput;
    private AnimatedButton commentBtn;

    /** Flag to prevent double submission. */
    private boolean isCommenting = false;

    /** Map of comment IDs to their widgets for easy removal/updates. */
    private final Map<String, FeedbackCommentWidget> commentWidgets = new HashMap<>();

    private MountableButtonWidget statusBadge;

    /**
     * Creates a new FeedbackDetailsScreen.
     * @param parent The parent screen.
     * @param post The post to view.
     * @param category The category the post belongs to.
     */
    public FeedbackDetailsScreen(Screen parent, FeedbackModels.Post post, FeedbackModels.Category category) {
        this.parent = parent;
        this.post = post;
        this.category = category;
    }

    public String getDesktopAppId() { return "feedback"; }
    public String getDesktopAppTitle() { return "Feedback"; }
    public String getDesktopAppIconPath() { return "report.png"; }

    @Override
    public void init() {
        super.init();
        
        // Header
        header().addRight("close.png", this::closeScreen, "Back");
        header().addLeft(new MarkdownWidget("## " + post.title, 0, 0, width - 60, 36));
        header().build();

        int topOffset = 36;
        // The header strip and a 5 px bottom margin are subtracted. For example, a height of 300
        // gives 300 - 36 - 5 = 259 for both the discussion and the sidebar.
        int contentHeight = height - topOffset - 5;

        // Main Content Area
        mainContent = createContainer("discussion", 5, topOffset, width - 10, contentHeight);
        mainContent.layout(new ManagedLayout()).padding(10).columns(1).scrolling(true);
        setActiveContainer(mainContent);

        // Meta Sidebar
        metaPanel = createSidePanel("meta_sidebar");
        metaPanel.width(180).y(topOffset).height(contentHeight).show();
        metaPanel.container().layout(new ManagedLayout()).padding(8).columns(1).scrolling(true);

        // Order matters here. The status badge becomes the first widget in mainContent, and
        // loadComments then adds the post body second. postComment's insert index relies on
        // everything after these ending with the reply box.
        populateHeader();
        populateMeta();
        loadComments();
    }

    /**
     * Populates the main content area with the post status badge.
     * <p></p>The post content itself is shown as the first comment.
     */
    private void populateHeader() {
        // Status Badge Only - Content is rendered as FeedbackCommentWidget below
        this.statusBadge = new MountableButtonWidget.Builder(post.status.toUpperCase())
                .iconPath("closed".equalsIgnoreCase(post.status) ? "check.png" : "report.png")
                .description("Opened by " + post.user.getDisplayName())
                .build();
        this.statusBadge.setHeight(26);
        this.statusBadge.setActive(false);
        mainContent.addWidget(statusBadge);
    }

    /**
     * Populates the metadata sidebar.
     * <p></p>Shows category, rating, and admin actions if applicable.
     */
    private void populateMeta() {
        Container c = metaPanel.container();
        // Cleared first, so repopulating the sidebar does not duplicate its sections.
        c.clearWidgets();
        
        // Collapsible Info Section
        PopupWidget.Builder infoBuilder = new PopupWidget.Builder("Details")
                .enableCollapseOnClose(true) // Allow collapse
                .setExpandWithDropdowns(true);

        // 1. Category (Read Only)
        MountableButtonWidget catWidget = new MountableButtonWidget.Builder("Category")
                .description(category.name)
                .iconPath("folder.png")
                .build();
        catWidget.setActive(false);
        catWidget.setHeight(26);
        infoBuilder.addRow("", true, 26, new Widget[]{catWidget});

        // 2. Rating (Read Only)
        if (post.rating != null && !post.rating.isEmpty()) {
            // Falls back to "Rating" when the category has no label of its own. The row is shown
            // only when the post has a non-empty rating.
            MountableButtonWidget rateWidget = new MountableButtonWidget.Builder(category.ratingLabel != null ? category.ratingLabel : "Rating")
                    .description(post.rating)
                    .iconPath("create.png")
                    .build();
            rateWidget.setActive(false);
            rateWidget.setHeight(26);
            infoBuilder.addRow("", true, 26, new Widget[]{rateWidget});
        }

        PopupWidget infoPopup = infoBuilder.build();
        // The details section starts expanded, while the admin section below starts collapsed.
        infoPopup.collapse(false); // Start Expanded
        c.addWidget(infoPopup);

        // 3. Admin Actions
        if (BeldaVex.getInstance().isAdmin()) {
            PopupWidget.Builder actionsBuilder = new PopupWidget.Builder("Admin Actions")
                    .enableCollapseOnClose(true)
                    .setExpandWithDropdowns(true);

            // Admin Status Change
            if (category.getStatusOptions() != null && !category.getStatusOptions().isEmpty()) {
                // The dropdown opens on the post's current status. Any selection change calls
                // updateStatus straight away, with no confirmation.
                DropDownWidget<String> statusDrop = new DropDownWidget.Builder<>(category.getStatusOptions())
                        .selectedItem(post.status)
                        .onSelectionChanged(this::updateStatus)
                        .size(180, 20)
                        .build();
                actionsBuilder.addWidget("Change Status", statusDrop, 20);
            }
            
            actionsBuilder.addRow("", true, 20, 
                new Widget[]{new AnimatedButton.Builder().label("Delete Post").accentType(ThemeManager.getAccent("danger")).onClick(this::deletePost).build()});
            actionsBuilder.addRow("", true, 20, 
                new Widget[]{new AnimatedButton.Builder().label("Ban User").accentType(ThemeManager.getAccent("danger")).onClick(this::banUser).build()});
            
            PopupWidget actionsPopup = actionsBuilder.build();
            actionsPopup.collapse(true); // Start Collapsed
            
            c.addWidget(actionsPopup);
        }
    }

    /**
     * Updates the post status via API.
     * <p></p>Updates the local widget state and shows a notification.
     * @param newStatus The new status to set.
     */
    private void updateStatus(String newStatus) {
        BeldaVex.getInstance().getApi().updatePostStatus(post.id, newStatus)
                .thenRun(() -> {
                    // The local post is updated once the server accepts the change, before the
                    // badge refresh that is queued below.
                    post.status = newStatus; // Update local state
                    ScreenManager.getInstance().execute(() -> {
                        new Notification("Status Updated", "Post marked as " + newStatus, Notification.Type.SUCCESS);
                        if (statusBadge != null) {
                            statusBadge.setName(newStatus.toUpperCase());
                            // Uses the same rule as populateHeader: "closed" in any letter case
                            // shows check.png, and anything else shows report.png.
                            statusBadge.icon = ImageUtils.loadIcon("closed".equalsIgnoreCase(newStatus) ? "check.png" : "report.png");
                        }
                    });
                })
                .exceptionally(e -> {
                    ScreenManager.getInstance().execute(() -> new Notification("Error", "Failed to update status. Are you admin?", Notification.Type.ERROR));
                    return null;
                });
    }

    /**
     * Deletes the post.
     * <p></p>Closes the current screen upon success.
     */
    private void deletePost() {
        BeldaVex.getInstance().getApi().deletePost(post.id)
            .thenRun(() -> ScreenManager.getInstance().execute(() -> {
                new Notification("Deleted", "Post deleted.", Notification.Type.SUCCESS);
                closeScreen();
            }));
    }
    
    /**
     * Bans the post author.
     */
    private void banUser() {
        BeldaVex.getInstance().getApi().banUser(post.user.id, "Violation of rules")
            .thenRun(() -> ScreenManager.getInstance().execute(() -> new Notification("Banned", "User banned.", Notification.Type.SUCCESS)));
    }

    /**
     * Deletes a comment.
     * <p></p>Removes the comment widget from the UI upon success.
     * @param commentId The ID of the comment to delete.
     */
    private void deleteComment(String commentId) {
        BeldaVex.getInstance().getApi().deleteComment(commentId)
            .thenRun(() -> ScreenManager.getInstance().execute(() -> {
                new Notification("Deleted", "Comment deleted.", Notification.Type.SUCCESS);
                // Remove the specific widget
                FeedbackCommentWidget widget = commentWidgets.remove(commentId);
                if (widget != null) {
                    mainContent.removeWidget(widget);
                }
            }));
    }

    /**
     * Loads comments from the API and populates the discussion view.
     * <p></p>Also adds the reply input box at the end.
     */
    private void loadComments() {
        // First comment is the post itself
        FeedbackCommentWidget opWidget = new FeedbackCommentWidget(this, mainContent.getEffectiveWidth(), post.user, post.content, post.createdAt, true, null);
        // The post body is added at once, before comments arrive. It gets no delete action and is
        // not put in commentWidgets, so deleteComment can never remove it.
        mainContent.addWidget(opWidget);

        BeldaVex.getInstance().getApi().getComments(post.id).thenAccept(comments -> {
            ScreenManager.getInstance().execute(() -> {
                for (FeedbackModels.Comment c : comments) {
                    // A comment is marked as from the original poster by comparing user ids, not
                    // display names.
                    boolean isOp = c.user.id.equals(post.user.id);
                    
                    // Delete callback for this comment
                    Runnable deleteAction = () -> deleteComment(c.id);
                    
                    FeedbackCommentWidget cw = new FeedbackCommentWidget(this, mainContent.getEffectiveWidth(),  c.user, c.content, c.createdAt, isOp, deleteAction);
                    // commentWidgets does two jobs. It finds a widget to remove on delete, and it
                    // tells postComment which fetched comments are already shown.
                    commentWidgets.put(c.id, cw);
                    mainContent.addWidget(cw);
                }
                // The reply box is added only after the comments have arrived, so it always sits
                // below them.
                addReplyBox();
            });
        });
    }

    /**
     * Adds the reply input box and submit button to the view.
     */
    private void addReplyBox() {
        // Spacer
        mainContent.addWidget(new MarkdownWidget("---", 0, 0, 0, 20));
        
        replyInput = new TextAreaWidget.Builder()
                .placeholder("Leave a comment...")
                .wordWrap(true)
                .maxLength(10000)
                .animateElevation(false)
                .enableHoverColors(false)
                .build();
        
        replyInput.setSize(mainContent.getEffectiveWidth(), 100);
        mainContent.addWidget(replyInput);
        
        commentBtn = new AnimatedButton.Builder()
                .label("Comment")
                .accentType(ThemeManager.getAccent("nice"))
                .onClick(this::postComment)
                .build();
        mainContent.addWidget(commentBtn);
    }

    /**
     * Posts a new comment to the API.
     * <p></p>Fetches the comments again and inserts the first one not yet shown.
     */
    private void postComment() {
        if (isCommenting) return;
        String txt = replyInput.getText();
        // Only a fully empty reply is ignored. Whitespace-only text is still sent.
        if (txt.isEmpty()) return;

        isCommenting = true;
        // The button is disabled and relabelled while posting. Both the success and the failure
        // path restore it and clear isCommenting.
        commentBtn.active = false;
        commentBtn.setMessage("Posting...");

        BeldaVex.getInstance().getApi().createComment(post.id, txt).thenRun(() -> {
            // Fetch comments again
            BeldaVex.getInstance().getApi().getComments(post.id).thenAccept(comments -> {
                ScreenManager.getInstance().execute(() -> {
                    new Notification("Success", "Comment posted.", Notification.Type.SUCCESS);
                    
                    // Find the new comment, i.e the one not existing in commentWidgets map
                    for (FeedbackModels.Comment c : comments) {
                        // After re-fetching, the first comment whose id has no widget is treated
                        // as the one just posted. The break stops after adding only one.
                        if (!commentWidgets.containsKey(c.id)) {
                            boolean isOp = c.user.id.equals(post.user.id);
                            FeedbackCommentWidget cw = new FeedbackCommentWidget(this, mainContent.getEffectiveWidth(),  c.user, c.content, c.createdAt, isOp, () -> deleteComment(c.id));
                            
                            // Insert before the spacer, reply input and comment button
                            int insertIndex = mainContent.getWidgets().size() - 3;
                            // The last three widgets are the spacer, the reply input and the
                            // comment button, so the new comment lands just above them. For
                            // example, badge + post + 2 comments + 3 gives size 7 and index 4,
                            // which is right after the second comment.
                            mainContent.insertWidget(cw, insertIndex);
                            commentWidgets.put(c.id, cw);
                            break; // Added the new one, stop
                        }
                    }

                    replyInput.setText("");
                    isCommenting = false;
                    commentBtn.active = true;
                    commentBtn.setMessage("Comment");
                });
            });
        }).exceptionally(e -> {
            ScreenManager.getInstance().execute(() -> {
                new Notification("Error", "Failed to post. " + e.getMessage(), Notification.Type.ERROR);
                isCommenting = false;
                commentBtn.active = true;
                commentBtn.setMessage("Comment");
            });
            return null;
        });
    }

    /**
     * Closes the screen and returns to the parent screen.
     */
    private void closeScreen() {
        ScreenManager.getInstance().setScreen(parent);
    }
}
