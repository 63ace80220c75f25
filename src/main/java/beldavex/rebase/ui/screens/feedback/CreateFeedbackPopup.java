/*
 * Builds a popup for writing a new feedback post in one category and sends it through the API. The
 * constructor lays out rows on a temporary PopupWidget.Builder, copies that result's rows, title
 * buttons, size and position into this instance, then adds a submit button to the title bar and
 * shows itself. submit rejects a blank title and blocks repeat clicks with isSubmitting and the
 * disabled button while the async request runs. Its completion handlers go through
 * ScreenManager.execute: success notifies, runs the callback and hides; failure notifies and
 * re-enables submitting.
 */
package beldavex.rebase.ui.screens.feedback;

import java.util.List;

import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rebase.beldavex.api.models.FeedbackModels;
import beldavex.rebase.ui.widgets.editor.TextAreaWidget;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.core.Widget;
import beldavex.rescreen.ui.widgets.AnimatedButton;
import beldavex.rescreen.ui.widgets.DropDownWidget;
import beldavex.rescreen.ui.widgets.PopupWidget;
import beldavex.rescreen.ui.widgets.TextInputWidget;
import beldavex.rescreen.util.Notification;

/**
 * A popup for creating a new feedback post.
 * <p></p>It contains a title input, a body input, and a dynamic rating dropdown.
 */
public class CreateFeedbackPopup extends PopupWidget {
    private final FeedbackModels.Category category;
    private final Runnable onSuccess;
    
    private TextInputWidget titleInput;
    private TextAreaWidget bodyInput;
    private DropDownWidget<String> ratingDropdown;
    
    /**
     * Stays null when the category offers no rating options, and that null is what createPost then
     * receives.
     */
    private String selectedRating;
    /**
     * Set from the start of a submit until the request fails; after success it stays set because
     * the popup hides.
     */
    private boolean isSubmitting = false;
    private AnimatedButton submitButton;

    public CreateFeedbackPopup(FeedbackModels.Category category, Runnable onSuccess) {
        super(0, 0, 420, 460, "Create New " + category.name);
        this.category = category;
        this.onSuccess = onSuccess;
        this.setLayer(500);

        PopupWidget.Builder builder = new PopupWidget.Builder(getTitle())
                .size(420, 460)
                .setResizable(false)
                .enableCollapseOnClose(false);

        // 1. Title Input
        titleInput = new TextInputWidget.Builder()
                .placeholder("Title...")
                .build();
        builder.addRow("", true, 20, new Widget[]{titleInput});

        // 2. Body Input
        bodyInput = new TextAreaWidget.Builder()
                .placeholder("Description...")
                .wordWrap(true)
                .build();
        builder.addRow("", true, 100, new Widget[]{bodyInput}); // Height 100

        // 3. Dynamic Rating Dropdown
        if (category.ratingLabel != null && category.getRatingOptions() != null && !category.getRatingOptions().isEmpty()) {
            List<String> opts = category.getRatingOptions();
            // Preselects the first option so a rating is sent even if the user never opens the
            // dropdown.
            selectedRating = opts.getFirst();
            ratingDropdown = new DropDownWidget.Builder<>(opts)
                    .selectedItem(selectedRating)
                    .onSelectionChanged((s) -> selectedRating = s)
                    .size(200, 18)
                    .build();
            builder.addRow(category.ratingLabel, true, 18, new Widget[]{ratingDropdown});
        }

        // The builder yields a separate popup; only its rows, title buttons, size and position are
        // copied below, and that popup itself is never shown.
        PopupWidget built = builder.build();
        this.rows.addAll(built.rows);
        this.titleButtons.addAll(built.titleButtons);
        this.setSize(built.getWidth(), built.getHeight());
        this.setPosition(built.getX(), built.getY());

        // Submit Button
        submitButton = new AnimatedButton.Builder()
                .accentType(ThemeManager.getAccent("nice"))
                .onClick(this::submit)
                .size(12, 8)
                .animateElevation(false)
                .hint("Submit")
                .build();
        // Added after the copy so it sits with the builder's title buttons in the same list.
        this.titleButtons.add(submitButton);
        
        show();
    }

    /**
     * Validates input and sends the create request to the API.
     * <p></p>Closes the popup and triggers refresh on success.
     */
    private void submit() {
        if (isSubmitting) return;
        String t = titleInput.getText();
        String b = bodyInput.getText();
        
        // Trimming rejects a title of only spaces, such as "   "; the body may still be empty.
        if (t.trim().isEmpty()) {
            new Notification("Error", "Title cannot be empty.", Notification.Type.ERROR);
            return;
        }

        // Set before the request so a second click during the call returns at the guard above.
        isSubmitting = true;
        submitButton.active = false;

        BeldaVex.getInstance().getApi().createPost(category.id, t, b, this.selectedRating)
                .thenRun(() -> ScreenManager.getInstance().execute(() -> {
                    new Notification("Success", "Issue created!", Notification.Type.SUCCESS);
                    if (onSuccess != null) onSuccess.run();
                    hide();
                }))
                .exceptionally(e -> {
                    // Routed through execute so the notification and button changes happen via the
                    // screen manager, not directly on the future's completing thread.
                    ScreenManager.getInstance().execute(() -> {
                        new Notification("Error", "Failed to create issue.", Notification.Type.ERROR);
                        isSubmitting = false;
                        submitButton.active = true;
                    });
                    // The exceptionally handler must return a value of the future's result type,
                    // and null completes it normally.
                    return null;
                });
    }
}
