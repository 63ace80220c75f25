// Stand-in for BeldaVex's ReScreen framework (not published): holds the current screen, the window size and the
// UI-thread task queue; renderFrame() runs one frame (tasks, tick, draw) into any Graphics2D, with or without a window.
package beldavex.rescreen.ui.core;

import beldavex.rescreen.config.Config;
import beldavex.rescreen.platform.Graphics2DDrawContext;
import beldavex.rescreen.ui.screens.DesktopWindowsOverlay;
import beldavex.rescreen.util.Notification;

import java.awt.Graphics2D;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ScreenManager {
    private static final ScreenManager INSTANCE = new ScreenManager();
    public static Screen currentScreen;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private int width = 1280, height = 720;
    private long lastFrame;

    public static ScreenManager getInstance() { return INSTANCE; }

    public Screen getCurrentScreen() { return currentScreen; }

    /** Calls removed() on the old screen, makes the new one current, gives it the window size and init()s it. */
    public void setScreen(Screen screen) {
        Screen old = currentScreen;
        if (old != null && old != screen) old.removed();
        currentScreen = screen;
        if (screen != null) {
            screen.width = width;
            screen.height = height;
            screen.init();
        }
    }

    /** Queues work for the UI thread; safe from any thread, never blocks. */
    public void execute(Runnable task) { tasks.add(task); }

    /** Runs the queued tasks (the UI loop does this every frame; headless callers may call it themselves). */
    public void runTasks() {
        Runnable r;
        while ((r = tasks.poll()) != null) {
            try {
                r.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        if (currentScreen != null) currentScreen.resize(width, height);
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    /** One frame: run queued tasks, set Config.deltaTime, tick and draw the current screen and the toasts. */
    public void renderFrame(Graphics2D g) {
        runTasks();
        long now = System.nanoTime();
        Config.deltaTime = lastFrame == 0 ? 1f / 60f : Math.min(0.1f, (now - lastFrame) / 1e9f);
        lastFrame = now;
        Screen s = currentScreen;
        Graphics2DDrawContext ctx = new Graphics2DDrawContext(g);
        if (s != null) {
            s.tick();
            s.render(ctx, s.getMouseX(), s.getMouseY(), Config.deltaTime);
        }
        Notification.renderAll(ctx, width);
    }

    /** Desktop mode belongs to the real framework's window manager; there is none here. */
    public DesktopWindowsOverlay getDesktopWindowsOverlay() { return null; }
}
