// Stand-in for BeldaVex's ReScreen framework (not published): the window. One JFrame whose canvas shows the frames
// a UI thread draws about 60 times a second; AWT input becomes GLFW key codes, modifier bits and mouse buttons and
// is handed to the current screen on the UI thread.
package beldavex.rescreen;

import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.function.Consumer;

import static java.awt.event.KeyEvent.*;
import static org.lwjgl.glfw.GLFW.*;

public class Main {
    private static final Object LOCK = new Object();
    private static JFrame frame;
    private static JPanel canvas;
    private static BufferedImage front, back;
    private static String title = "ReScreen";
    private static int lastX, lastY, pressedButton;

    public static void setTitle(String newTitle) {
        title = newTitle;
        if (frame != null) SwingUtilities.invokeLater(() -> frame.setTitle(newTitle));
    }

    /** Opens the window, shows the first screen and starts the UI thread. */
    public static void start(String windowTitle, Screen first) {
        title = windowTitle;
        ScreenManager.getInstance().execute(() -> ScreenManager.getInstance().setScreen(first));
        try {
            SwingUtilities.invokeAndWait(Main::openWindow);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot open the window", e);
        }
        Thread ui = new Thread(Main::loop, "ReScreen-UI");
        ui.start();
    }

    private static void openWindow() {
        frame = new JFrame(title);
        canvas = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                synchronized (LOCK) { if (front != null) g.drawImage(front, 0, 0, null); }
            }
        };
        canvas.setPreferredSize(new Dimension(1280, 720));
        canvas.setFocusable(true);
        canvas.setFocusTraversalKeysEnabled(false);
        MouseAdapter mouse = new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                canvas.requestFocusInWindow();
                pressedButton = button(e);
                onScreen(e, s -> s.mouseClicked(e.getX(), e.getY(), button(e)));
            }

            public void mouseReleased(MouseEvent e) {
                onScreen(e, s -> s.mouseReleased(e.getX(), e.getY(), button(e)));
            }

            public void mouseDragged(MouseEvent e) {
                int dx = e.getX() - lastX, dy = e.getY() - lastY, b = pressedButton;
                onScreen(e, s -> s.mouseDragged(e.getX(), e.getY(), b, dx, dy));
            }

            public void mouseMoved(MouseEvent e) {
                onScreen(e, s -> { });
            }

            public void mouseWheelMoved(MouseWheelEvent e) {
                onScreen(e, s -> s.mouseScrolled(e.getX(), e.getY(), -e.getPreciseWheelRotation()));
            }
        };
        canvas.addMouseListener(mouse);
        canvas.addMouseMotionListener(mouse);
        canvas.addMouseWheelListener(mouse);
        canvas.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                int key = glfwKey(e), mods = mods(e);
                // The scancode argument here is the AWT key code, unlike GLFW, which passes a
                // platform scancode.
                if (key != GLFW_KEY_UNKNOWN) onScreen(e, s -> s.keyPressed(key, e.getKeyCode(), mods));
            }

            public void keyTyped(KeyEvent e) {
                char c = e.getKeyChar();
                int mods = mods(e);
                boolean ctrlOnly = (mods & GLFW_MOD_CONTROL) != 0 && (mods & GLFW_MOD_ALT) == 0;
                if (c >= 32 && c != 127 && c != KeyEvent.CHAR_UNDEFINED && !ctrlOnly) onScreen(e, s -> s.charTyped(c, mods));
            }
        });
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                ScreenManager.getInstance().execute(() -> {
                    Screen s = ScreenManager.getInstance().getCurrentScreen();
                    if (s != null) s.removed();
                    System.exit(0);
                });
            }
        });
        frame.add(canvas);
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        canvas.requestFocusInWindow();
    }

    /** Records mouse position and modifiers now, and runs the handler on the UI thread with the current screen. */
    private static void onScreen(InputEvent e, Consumer<Screen> handler) {
        int mods = mods(e);
        if (e instanceof MouseEvent m) {
            lastX = m.getX();
            lastY = m.getY();
        }
        int mx = lastX, my = lastY;
        ScreenManager.getInstance().execute(() -> {
            Screen.setInputState(mx, my, mods);
            Screen s = ScreenManager.getInstance().getCurrentScreen();
            if (s != null) handler.accept(s);
        });
    }

    private static void loop() {
        ScreenManager sm = ScreenManager.getInstance();
        while (true) {
            long start = System.nanoTime();
            int w = canvas.getWidth(), h = canvas.getHeight();
            if (w > 0 && h > 0) {
                if (w != sm.getWidth() || h != sm.getHeight()) sm.resize(w, h);
                if (back == null || back.getWidth() != w || back.getHeight() != h) {
                    back = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                }
                Graphics2D g = back.createGraphics();
                try {
                    sm.renderFrame(g);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                } finally {
                    g.dispose();
                }
                synchronized (LOCK) {
                    BufferedImage shown = front;
                    front = back;
                    back = shown;
                }
                canvas.repaint();
            } else {
                sm.runTasks();
            }
            long sleep = 16 - (System.nanoTime() - start) / 1_000_000;
            try {
                Thread.sleep(Math.max(1, sleep));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static int button(MouseEvent e) {
        return switch (e.getButton()) {
            case MouseEvent.BUTTON3 -> 1;
            case MouseEvent.BUTTON2 -> 2;
            default -> 0;
        };
    }

    private static int mods(InputEvent e) {
        // Only Shift, Ctrl and Alt become modifier bits. Unlike GLFW, the Super key never sets
        // GLFW_MOD_SUPER here.
        int m = e.getModifiersEx(), mods = 0;
        if ((m & InputEvent.SHIFT_DOWN_MASK) != 0) mods |= GLFW_MOD_SHIFT;
        if ((m & InputEvent.CTRL_DOWN_MASK) != 0) mods |= GLFW_MOD_CONTROL;
        if ((m & InputEvent.ALT_DOWN_MASK) != 0) mods |= GLFW_MOD_ALT;
        return mods;
    }

    private static final int[] KEYS = {VK_SPACE, GLFW_KEY_SPACE, VK_ESCAPE, GLFW_KEY_ESCAPE, VK_ENTER, GLFW_KEY_ENTER,
            VK_TAB, GLFW_KEY_TAB, VK_BACK_SPACE, GLFW_KEY_BACKSPACE, VK_INSERT, GLFW_KEY_INSERT, VK_DELETE, GLFW_KEY_DELETE,
            VK_RIGHT, GLFW_KEY_RIGHT, VK_LEFT, GLFW_KEY_LEFT, VK_DOWN, GLFW_KEY_DOWN, VK_UP, GLFW_KEY_UP,
            VK_PAGE_UP, GLFW_KEY_PAGE_UP, VK_PAGE_DOWN, GLFW_KEY_PAGE_DOWN, VK_HOME, GLFW_KEY_HOME, VK_END, GLFW_KEY_END,
            VK_SHIFT, GLFW_KEY_LEFT_SHIFT, VK_CONTROL, GLFW_KEY_LEFT_CONTROL, VK_ALT, GLFW_KEY_LEFT_ALT,
            VK_COMMA, GLFW_KEY_COMMA, VK_MINUS, GLFW_KEY_MINUS, VK_PERIOD, GLFW_KEY_PERIOD, VK_SLASH, GLFW_KEY_SLASH,
            VK_SEMICOLON, GLFW_KEY_SEMICOLON, VK_EQUALS, GLFW_KEY_EQUAL, VK_OPEN_BRACKET, GLFW_KEY_LEFT_BRACKET,
            VK_BACK_SLASH, GLFW_KEY_BACKSLASH, VK_CLOSE_BRACKET, GLFW_KEY_RIGHT_BRACKET, VK_QUOTE, GLFW_KEY_APOSTROPHE,
            VK_BACK_QUOTE, GLFW_KEY_GRAVE_ACCENT};

    private static int glfwKey(KeyEvent e) {
        int vk = e.getKeyCode();
        if ((vk >= VK_A && vk <= VK_Z) || (vk >= VK_0 && vk <= VK_9)) return vk;
        if (vk >= VK_F1 && vk <= VK_F12) return GLFW_KEY_F1 + (vk - VK_F1);
        if (vk >= VK_NUMPAD0 && vk <= VK_NUMPAD9) return GLFW_KEY_KP_0 + (vk - VK_NUMPAD0);
        for (int i = 0; i < KEYS.length; i += 2) if (KEYS[i] == vk) return KEYS[i + 1];
        return GLFW_KEY_UNKNOWN;
    }
}
