/*
 * Drives the feedback board and post-details screens end to end, as an ordinary user and as the
 * admin account, and checks each result both on screen and through the API. Each test logs in,
 * reaches the seeded post through the Feedback button and its list, then clicks, types and polls
 * with until while the screens load and post in the background. discussion reads comment texts out
 * of the widgets by reflection, while commentsOnServer and seedPost read the server's side, so the
 * screen and the backend are checked against each other.
 */
package beldavex.rebase.ui.screens.feedback;

import beldavex.rebase.beldavex.api.models.FeedbackModels;
import beldavex.rebase.ui.screens.BeldaVexUiBase;
import beldavex.rebase.ui.screens.HomeScreen;
import beldavex.rebase.ui.widgets.editor.TextAreaWidget;
import beldavex.rebase.ui.widgets.feedback.FeedbackCommentWidget;
import beldavex.rescreen.ui.widgets.DropDownWidget;
import beldavex.rescreen.ui.widgets.MountableButtonWidget;
import beldavex.rescreen.ui.widgets.PopupWidget;
import beldavex.rescreen.ui.widgets.SquareButtonWidget;
import org.junit.jupiter.api.Test;

import java.util.List;

import static beldavex.rebase.UiDriver.*;
import static beldavex.rebase.beldavex.StubFixture.*;
import static org.junit.jupiter.api.Assertions.*;

class FeedbackScreensTest extends BeldaVexUiBase {
    /**
     * Title of the post every test starts from; listed and openSeedPost look it up by this exact
     * text.
     */
    static final String SEED = "Editor tabs are lost after a restart";

    /**
     * True while some list button's text equals the title exactly, so a longer title that only
     * contains it does not count.
     */
    private static boolean listed(String title) {
        return !findAll(MountableButtonWidget.class, w -> title.equals(text(w))).isEmpty();
    }

    /** The texts of the discussion, the post itself first. */
    private static List<String> discussion() {
        // Reads each comment widget's body field and then that widget's text field by reflection,
        // so renaming either private field breaks every test that calls this.
        return findAll(FeedbackCommentWidget.class, w -> true).stream().map(w -> (String) field(field(w, "body"), "text")).toList();
    }

    /**
     * Opens the seed post from Home; the last wait holds until a text area exists, because the
     * tests click and type into it next.
     */
    private void openSeedPost() throws Exception {
        show(new HomeScreen());
        click("Feedback");
        until(() -> listed(SEED));
        click(SEED);
        // No wait comes before this check, so the click on the title must switch to the details
        // screen at once.
        assertInstanceOf(FeedbackDetailsScreen.class, screen());
        until(() -> !findAll(TextAreaWidget.class, w -> true).isEmpty());
    }

    private void adminAction(String label) {
        // Clicks the Admin Actions popup open before the action label is looked up and clicked.
        click(find(PopupWidget.class, p -> p.getTitle().equals("Admin Actions")));
        click(label);
    }

    private List<String> commentsOnServer(String postId) throws Exception {
        // Fetches the comments straight from the API and keeps only their content, so a test can
        // check what was stored apart from what the screen shows.
        return join(api().getComments(postId)).stream().map(c -> c.content).toList();
    }

    @Test
    void readAPostAndItsComments() throws Exception {
        loginAs("alex");
        // A second account comments through a raw HTTP call before the screen opens, so the
        // discussion holds the post body plus exactly this one comment.
        as("SampleDev", "POST", "/feedback/posts/" + seedPost().id + "/comments", "{\"content\":\"Which files?\"}");
        openSeedPost();
        assertEquals(List.of("Open two files, restart Rebase: only one tab is back.", "Which files?"), discussion());
        assertNotNull(labelled("OPEN"));
        assertTrue(findAll(PopupWidget.class, p -> p.getTitle().equals("Admin Actions")).isEmpty(), "no admin actions for users");
    }

    @Test
    void postACommentButNotAnEmptyOne() throws Exception {
        loginAs("alex");
        openSeedPost();
        click("Comment");
        // Checked right after the click with no wait, so nothing may have been sent by then.
        assertTrue(commentsOnServer(seedPost().id).isEmpty(), "an empty comment is not sent");
        click(find(TextAreaWidget.class, w -> true));
        type("Me too");
        click("Comment");
        // Waits for the new comment and for the button to be active again, so the post has fully
        // finished before the checks below.
        until(() -> discussion().size() == 2 && labelled("Comment").active);
        assertEquals("Me too", discussion().getLast());
        assertEquals(List.of("Me too"), commentsOnServer(seedPost().id));
    }

    @Test
    void postingAfterTheSessionEndedShowsTheError() throws Exception {
        loginAs("alex");
        openSeedPost();
        get(join(api().getLogoutUrl()));
        click(find(TextAreaWidget.class, w -> true));
        type("Lost");
        click("Comment");
        until(() -> toast("Failed to post."));
        assertTrue(labelled("Comment").active, "the button is free again");
    }

    @Test
    void deleteOwnComment() throws Exception {
        loginAs("alex");
        String post = seedPost().id;
        join(api().createComment(post, "Mine"));
        as("SampleDev", "POST", "/feedback/posts/" + post + "/comments", "{\"content\":\"Not yours\"}");
        openSeedPost();
        // Three entries: the post itself, the user's own comment and the other account's comment.
        until(() -> discussion().size() == 3);
        // Delete buttons are found by their hint; the post and the other account's comment must
        // have none.
        List<SquareButtonWidget> deletes = findAll(SquareButtonWidget.class, b -> "Delete".equals(b.hint));
        assertEquals(1, deletes.size(), "only one's own comments can be deleted");
        click(deletes.getFirst());
        until(() -> discussion().size() == 2);
        // After the delete the server holds just the other account's comment.
        assertEquals(List.of("Not yours"), commentsOnServer(post));
    }

    @Test
    void createPostsWithAndWithoutRating() throws Exception {
        loginAs("alex");
        show(new HomeScreen());
        click("Feedback");
        until(() -> listed(SEED));
        click("New post");
        // Submitting with no title only shows a toast, and the form stays open for the fill below.
        click(hinted("Submit"));
        assertTrue(toast("Title cannot be empty."));
        fill(input("Title..."), "Crash on start");
        click(find(TextAreaWidget.class, w -> true));
        type("Stack trace attached");
        // Picks entry 3 of the rating drop-down, found by its default Low; the created post's
        // description must then mention Critical.
        choose(find(DropDownWidget.class, d -> "Low".equals(d.getSelectedItem())), 3);
        click(hinted("Submit"));
        until(() -> listed("Crash on start"));
        assertTrue(String.valueOf(field(labelled("Crash on start"), "description")).contains("Critical"));

        // Switches the category drop-down, found by its selected category, to entry 1; the seed
        // post drops out of the list, and this category's form has no rating drop-down.
        choose(find(DropDownWidget.class, d -> d.getSelectedItem() instanceof FeedbackModels.Category c && c.name.equals("Bug Reports")), 1);
        until(() -> !listed(SEED));
        click("New post");
        assertTrue(findAll(DropDownWidget.class, d -> "Low".equals(d.getSelectedItem())).isEmpty(), "no rating here");
        fill(input("Title..."), "Dark mode");
        click(hinted("Submit"));
        until(() -> listed("Dark mode"));
    }

    @Test
    void adminChangesAPostsStatus() throws Exception {
        loginAs("SampleDev");
        openSeedPost();
        click(find(PopupWidget.class, p -> p.getTitle().equals("Admin Actions")));
        // The status drop-down is found by its current value open; entry 2 is closed, as the
        // toast, the label and the server status below confirm.
        choose(find(DropDownWidget.class, d -> "open".equals(d.getSelectedItem())), 2);
        until(() -> toast("Post marked as closed"));
        assertNotNull(labelled("CLOSED"));
        assertEquals("closed", seedPost().status);
    }

    @Test
    void adminDeletesAPost() throws Exception {
        loginAs("SampleDev");
        openSeedPost();
        adminAction("Delete Post");
        // Deleting returns to the board, which with no other posts shows the empty-list label.
        until(() -> screen() instanceof FeedbackBoardScreen && labelled("No Posts Yet").visible);
        assertFalse(listed(SEED));
    }

    @Test
    void adminBansTheAuthor() throws Exception {
        loginAs("SampleDev");
        String post = seedPost().id;
        openSeedPost();
        adminAction("Ban User");
        until(() -> toast("User banned."));
        // After the ban the author's raw comment request is refused with HTTP 403.
        assertEquals(403, as("alex", "POST", "/feedback/posts/" + post + "/comments", "{\"content\":\"hi\"}"));
    }
}
