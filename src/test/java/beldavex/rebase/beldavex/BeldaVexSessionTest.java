/*
 * Checks the life of a BeldaVex session against one stub server shared by all tests. A session
 * must survive a new Rebase over the same folder. Calls without a login must fail. After a
 * server-side logout, the next call must report an expired session and clear the stored token.
 * Each test starts from a fresh application folder made by newApp.
 */
package beldavex.rebase.beldavex;

import beldavex.rebase.Rebase;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.server.StubServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;

import static beldavex.rebase.beldavex.StubFixture.*;
import static org.junit.jupiter.api.Assertions.*;

class BeldaVexSessionTest {
    /**
     * Started once before all tests and stopped after them, so every test talks to the same stub
     * state.
     */
    static StubServer stub;

    @BeforeAll
    static void start() throws Exception { stub = StubServer.start(0); }

    @AfterAll
    static void stop() { stub.stop(); }

    @Test
    void loginKeepsTheSessionAcrossARestart() throws Exception {
        Path dir = newApp(stub);
        login(dir);
        assertEquals("SampleDev", BeldaVex.getInstance().getUsername());
        assertTrue(BeldaVex.getInstance().isAdmin());
        // A second Rebase over the same folder stands in for a restart. The saved session is
        // restored asynchronously, so the loop waits up to 200 × 25 ms = 5 s for the username.
        new Rebase(dir);
        for (int i = 0; i < 200 && BeldaVex.getInstance().getUsername() == null; i++) Thread.sleep(25);
        assertEquals("dev@beldavex.example", BeldaVex.getInstance().getEmail());
        assertEquals("SampleDev", join(BeldaVex.getInstance().getApi().getAccount()).username);
    }

    @Test
    void callsFailWhenNotLoggedIn() throws Exception {
        newApp(stub);
        ExecutionException e = assertThrows(ExecutionException.class, () -> join(BeldaVex.getInstance().getApi().getNotifications()));
        assertEquals("Not authenticated", e.getCause().getMessage());
    }

    @Test
    void unauthorizedAnswerEndsTheSession() throws Exception {
        Path dir = newApp(stub);
        login(dir);
        get(join(BeldaVex.getInstance().getApi().getLogoutUrl()));
        ExecutionException e = assertThrows(ExecutionException.class, () -> join(BeldaVex.getInstance().getApi().getNotifications()));
        assertTrue(e.getCause().getMessage().contains("Session Expired"));
        assertFalse(BeldaVex.getInstance().isLoggedIn());
        assertNull(BeldaVex.getInstance().getUsername());
        // An expired session must also remove the token file, or the next start would try to
        // restore it.
        assertFalse(Files.exists(dir.resolve("beldavex-session.token")));
    }
}
