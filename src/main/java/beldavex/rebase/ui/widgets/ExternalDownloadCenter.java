/*
 * Gathers downloads that must be done through the user's web browser into one popup, with one row
 * per download. enqueue records a Task, makes sure a visible popup exists and adds the task's row,
 * but it does not start anything. A click on a row's button or on Open All runs startTask, which
 * opens the URL through BrowserDownloadHelper. On success the task is marked done, its onDone runs
 * and the row is restyled on the screen thread. The popup hides once every task is done, while
 * Cancel fails each unfinished future and empties the list.
 */
package beldavex.rebase.ui.widgets;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import beldavex.rebase.util.BrowserDownloadHelper;
import beldavex.rescreen.theme.ThemeManager;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.widgets.AnimatedButton;
import beldavex.rescreen.ui.widgets.MarkdownWidget;
import beldavex.rescreen.ui.widgets.PopupWidget;
import beldavex.rescreen.ui.widgets.SquareButtonWidget;

/**
 * One shared instance holds the task list and the current popup, and all widget changes made from
 * download callbacks go through ScreenManager.execute.
 */
public class ExternalDownloadCenter {
    /**
     * Holds one download and its row. started stops the same task being opened twice at once, and
     * done drives allDone and the retry checks.
     */
    public static class Task {
        public final String label;
        public final String url;
        public final String expectedFilename;
        public final Path destination;
        public final Runnable onDone;
        /**
         * This is the future that enqueue returns; it completes after onDone has run, or fails on
         * a download error or on Cancel.
         */
        private final java.util.concurrent.CompletableFuture<Void> future = new java.util.concurrent.CompletableFuture<>();
        /**
         * Set by addTaskRow; before that they are null, which is why the callbacks check
         * actionButton for null.
         */
        private AnimatedButton labelWidget;
        private SquareButtonWidget actionButton;
        private final java.util.concurrent.atomic.AtomicBoolean started = new java.util.concurrent.atomic.AtomicBoolean(false);
        private final java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean(false);
        public Task(String label, String url, String expectedFilename, Path destination, Runnable onDone) {
            this.label = label; this.url = url; this.expectedFilename = expectedFilename;
            this.destination = destination; this.onDone = onDone;
        }
    }

    private static final ExternalDownloadCenter INSTANCE = new ExternalDownloadCenter();
    public static ExternalDownloadCenter getInstance() { return INSTANCE; }

    private final java.util.List<Task> tasks = new java.util.ArrayList<>();
    private PopupWidget popup;

    /**
     * Returns at once with a pending future. For example, two calls made while the popup is
     * visible put two rows into the same popup, and neither download starts until clicked.
     */
    public synchronized CompletableFuture<Void> enqueue(ReScreen parent,
                                                        String label,
                                                        String url,
                                                        String expectedFilename,
                                                        Path destination,
                                                        Runnable onDone) {
        Task t = new Task(label, url, expectedFilename, destination, onDone);
        tasks.add(t);
        ensurePopup(parent);
        addTaskRow(t);
        return t.future;
    }

    private void ensurePopup(ReScreen parent) {
        // A popup is reused only while it is visible; a null or hidden one, after Cancel or after
        // all tasks finish, is replaced by a freshly built popup attached to parent.
        if (popup != null && popup.visible) return;
        PopupWidget.Builder builder = new PopupWidget.Builder("Manual Downloads Required")
            .size(380, 300)
            .setResizable(true)
            .setAntiOutOfBound(true);

        MarkdownWidget info = new MarkdownWidget("Some downloads must be opened in your web browser. "
            + "\nAfter a file finishes, its button turns green. "
            + "\nClick a resource to start", 0, 0, 10, 60);
        builder.addRow("Problems With Your Downloads", true, 60, info);
        popup = builder.build();

        beldavex.rescreen.theme.Accent niceAccent = ThemeManager.getAccent("nice");
        beldavex.rescreen.theme.Accent dangerAccent = ThemeManager.getAccent("danger");

        AnimatedButton openAllBtn = new AnimatedButton.Builder()
            .onClick(this::openAllPending)
            .accentType(niceAccent)
            .animateElevation(false)
            .size(12, 8)
            .hint("Open All")
            .build();

        // The popup is hidden before the pending futures fail, so no row stays clickable during
        // cancelling.
        AnimatedButton cancelBtn = new AnimatedButton.Builder()
            .onClick(() -> { if (popup != null) popup.hide(); cancelPending(); })
            .accentType(dangerAccent)
            .animateElevation(false)
            .size(12, 8)
            .hint("Cancel")
            .build();

        popup.titleButtons.add(openAllBtn);
        popup.titleButtons.add(cancelBtn);

        parent.addDrawableChild(popup);
        popup.show();
    }

    private void addTaskRow(Task t) {
        beldavex.rescreen.theme.Accent calmAccent = ThemeManager.getAccent("calm");
        t.labelWidget = new AnimatedButton.Builder()
            .label(t.label)
            .active(false)
            .size(300, 18)
            .build();
        // Repeated clicks while a download is in flight reach startTask but are dropped by the
        // started check.
        t.actionButton = new SquareButtonWidget.Builder()
            .imagePath("download.png")
            .onClick(() -> startTask(t))
            .hint("Open")
            .accentType(calmAccent)
            .size(18, 18)
            .build();

        // Each row has two slots: [label, action]
        popup.addRow(java.util.UUID.randomUUID().toString(), "", List.of(t.labelWidget, t.actionButton), 18, false, false);
    }

    private void startTask(Task t) {
        beldavex.rescreen.theme.Accent calmAccent = ThemeManager.getAccent("calm");
        beldavex.rescreen.theme.Accent defaultAccent = ThemeManager.getDefaultAccent();
        beldavex.rescreen.theme.Accent niceAccent = ThemeManager.getAccent("nice");
        beldavex.rescreen.theme.Accent dangerAccent = ThemeManager.getAccent("danger");
        // Only the caller that flips started from false to true goes on.
        if (!t.started.compareAndSet(false, true)) return;
        // Set action to calm (waiting)
        ScreenManager.getInstance().execute(() -> { if (t.actionButton != null) t.actionButton.setAccent(calmAccent); });
        // Progress messages are ignored.
        BrowserDownloadHelper.openAndAwaitDownload(t.url, t.expectedFilename, t.destination, s -> {})
            .thenRun(() -> {
                // done is set before the screen-thread block runs, so allDone inside it already
                // counts this task.
                t.done.set(true);
                if (t.onDone != null) t.onDone.run();
                ScreenManager.getInstance().execute(() -> {
                    if (t.actionButton != null) {
                        t.actionButton.setActive(false);
                        t.actionButton.setAccent(defaultAccent);
                        t.actionButton.setIcon("checkmark.png");
                        t.actionButton.hint = "Done!";
                        t.labelWidget.setActive(true);
                        t.labelWidget.setAccent(niceAccent);
                    }
                    // Hide popup if all done
                    if (allDone() && popup != null) popup.hide();
                });
                t.future.complete(null);
            })
            .exceptionally(e -> {
                t.started.set(false); // its button (or Open All) tries again
                ScreenManager.getInstance().execute(() -> { if (t.actionButton != null) t.actionButton.setAccent(dangerAccent); });
                // Once failed, the future stays failed, because a later successful retry's
                // complete(null) no longer changes it.
                t.future.completeExceptionally(e);
                return null;
            });
    }

    /**
     * Starts every task that is neither done nor in flight. For example, with A done, B failed
     * (started reset) and C never clicked, B and C start.
     */
    private void openAllPending() {
        for (Task t : tasks) {
            if (!t.done.get() && !t.started.get()) {
                startTask(t);
            }
        }
    }

    private synchronized void cancelPending() {
        // Futures of finished tasks are left alone, and in-flight browser downloads are not
        // touched here. After clear, allDone is true and openAllPending finds nothing to start.
        for (Task t : tasks) if (!t.done.get()) t.future.completeExceptionally(new java.util.concurrent.CancellationException("Manual downloads cancelled"));
        tasks.clear();
    }

    private boolean allDone() {
        // An empty list counts as all done.
        for (Task t : tasks) if (!t.done.get()) return false;
        return true;
    }
}
