package beldavex.rebase.ui.screens;

import beldavex.rebase.beldavex.BeldaVex;
import beldavex.rebase.beldavex.StubFixture;
import beldavex.rebase.beldavex.api.BeldaVexApiClient;
import beldavex.rebase.beldavex.api.models.FeedbackModels;
import beldavex.rescreen.ui.core.Widget;
import beldavex.rescreen.ui.widgets.AnimatedWidget;
import beldavex.rescreen.ui.widgets.TextInputWidget;
import beldavex.rescreen.util.Notification;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import stubs.server.StubServer;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import static beldavex.rebase.UiDriver.*;
import static beldavex.rebase.beldavex.StubFixture.*;
import static org.lwjgl.glfw.GLFW.*;

/** Each test: a fresh stub server and a Rebase folder pointed at it; helpers for logging in and waiting on the UI. */
public abstract class BeldaVexUiBase {
    /**
     * Unlike a class-wide stub, each test here gets a fresh server and folder.
     */
    protected StubServer stub;
    protected Path dir;

    @BeforeEach
    void startStub() throws Exception {
        stub = StubServer.start(0);
        dir = StubFixture.newApp(stub);
        // Notifications are static, so old toasts would otherwise match toast().
        Notification.getActive().clear();
    }

    @AfterEach
    void stopStub() { stub.stop(); }

    protected static BeldaVexApiClient api() { return BeldaVex.getInstance().getApi(); }

    /** Draws frames (running the UI tasks) until the condition holds; fails after 10 s (a condition that cannot find its widget yet counts as false). */
    protected static void until(BooleanSupplier condition) throws InterruptedException {
        // 500 tries 20 ms apart: about 10 s.
        for (int i = 0; i < 500; i++, Thread.sleep(20)) {
            frame();
            try {
                // Only AssertionError counts as not yet; any other exception fails the test at
                // once.
                if (condition.getAsBoolean()) return;
            } catch (AssertionError notYet) {
                // the widget looked for is not there yet
            }
        }
        throw new AssertionError("Timed out");
    }

    /** The "browser" opens the login address the program logged, as this stub user. */
    protected void browserLogin(String user) throws Exception {
        Path log = dir.resolve("logs/rebase.log");
        String url = null;
        // Polls the log for up to 200 × 25 ms = 5 s.
        for (int i = 0; i < 200 && url == null; i++, Thread.sleep(25)) {
            // Takes the address from the last login line, so an earlier login's address is not
            // reused.
            url = Files.exists(log) ? Files.readAllLines(log).stream().filter(l -> l.contains("/auth/login?"))
                    .map(l -> l.substring(l.indexOf("http"))).reduce((a, b) -> b).orElse(null) : null;
        }
        // The user parameter tells the stub which account this browser logs in as.
        BROWSER.send(HttpRequest.newBuilder(URI.create(url + "&user=" + user)).build(), HttpResponse.BodyHandlers.discarding());
    }

    /** Set-up for the other tests: logged in as this user without the login screen. */
    protected void loginAs(String user) throws Exception {
        // The login starts first, so its address is in the log before the browser looks for it.
        CompletableFuture<?> login = BeldaVex.getInstance().login(false);
        browserLogin(user);
        join(login);
    }

    /** A call straight to the stub as another user; returns the HTTP status. */
    protected int as(String user, String method, String path, String json) throws Exception {
        // The token is the stub's token for that user, not the program's own session.
        HttpRequest r = HttpRequest.newBuilder(URI.create(stub.url() + "/api" + path)).method(method, HttpRequest.BodyPublishers.ofString(json))
                .header("Authorization", "Bearer " + stub.beldavex().tokenFor(user)).header("Content-Type", "application/json").build();
        return BROWSER.send(r, HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    /** The stub's one post at the start: alex's bug report. */
    protected static FeedbackModels.Post seedPost() throws Exception {
        FeedbackModels.Channel ch = join(api().getChannels()).getFirst();
        return join(api().getPosts(join(api().getCategories(ch.id)).getFirst().id)).getFirst();
    }

    protected static boolean toast(String messageStart) {
        return Notification.getActive().stream().anyMatch(n -> String.valueOf(field(n, "message")).startsWith(messageStart));
    }

    protected static AnimatedWidget hinted(String hint) { return find(AnimatedWidget.class, w -> hint.equals(w.hint)); }

    protected static TextInputWidget input(String placeholder) { return find(TextInputWidget.class, w -> placeholder.equals(field(w, "placeholder"))); }

    /** Replaces the text of an input as a user would: click, Ctrl+A, type. */
    protected static void fill(Widget input, String text) {
        click(input);
        // Ctrl+A selects the whole text, so the typed text replaces it.
        key(GLFW_KEY_A, GLFW_MOD_CONTROL);
        type(text);
    }

    protected static Widget headerButton(String icon) {
        return find(Widget.class, w -> w.getClass().getSimpleName().equals("HeaderIcon") && icon.equals(field(w, "iconPath")));
    }
}
