package beldavex.rebase;

import beldavex.rescreen.ui.core.Screen;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.core.Widget;
import beldavex.rescreen.ui.rescreen.ReScreen;
import beldavex.rescreen.ui.rescreen.TabsManager;
import beldavex.rescreen.ui.widgets.AnimatedWidget;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;

/** Drives the UI headless as a user would: finds the widgets on the current screen, clicks them and types. */
public final class UiDriver {
    /**
     * One ScreenManager for the whole test JVM, so the screen and size set by one test stay until
     * another test changes them.
     */
    private static final ScreenManager SM = ScreenManager.getInstance();

    private UiDriver() {}

    public static Screen screen() { return SM.getCurrentScreen(); }

    /** Shows a screen in a tall headless window and draws one frame, so every widget has its place. */
    public static void show(Screen screen) {
        // 4000 px of height lays long pages out in full, so a test reaches lower widgets without
        // scrolling.
        SM.resize(1280, 4000);
        SM.setScreen(screen);
        frame();
    }

    public static void frame() {
        // The image takes the manager's current size, so drawing covers the whole 1280 x 4000
        // window set in show.
        BufferedImage image = new BufferedImage(SM.getWidth(), SM.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        SM.renderFrame(g);
        g.dispose();
    }

    /** Every visible widget reachable from the current screen (children, containers, rows, popups). */
    public static List<Widget> widgets() {
        List<Widget> out = new ArrayList<>();
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        seen.add(screen());
        try {
            // getDeclaredMethod looks only on Screen itself, so inputTargets must stay declared
            // there; a rename or a move shows up as an IllegalStateException.
            Method targets = Screen.class.getDeclaredMethod("inputTargets");
            targets.setAccessible(true);
            collect(targets.invoke(screen()), out, seen);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    private static void collect(Object o, List<Widget> out, Set<Object> seen) {
        // other screens and the tabs (whose containers are not shown unless active) are not looked into
        if (o == null || o instanceof Screen || o instanceof TabsManager.Tab || !seen.add(o)) return;
        if (o instanceof Widget w) {
            // The return comes before the recursion, so nothing under an invisible widget is
            // collected either.
            if (!w.visible) return;
            out.add(w);
        }
        // The walk goes over a copy, so the UI changing the collection meanwhile cannot break the
        // loop; of a map only the values are walked.
        if (o instanceof Collection<?> c) { for (Object e : new ArrayList<>(c)) collect(e, out, seen); return; }
        if (o instanceof Map<?, ?> m) { for (Object e : new ArrayList<>(m.values())) collect(e, out, seen); return; }
        if (o instanceof Object[] a) { for (Object e : a) collect(e, out, seen); return; }
        // Only widgets and the UI library's own classes are looked inside; lambdas and synthetic
        // classes are not.
        boolean part = o instanceof Widget || o.getClass().getName().startsWith("beldavex.rescreen.");
        if (!part || o.getClass().isSynthetic() || o.getClass().getName().contains("$$Lambda")) return;
        // The climb stops at the first superclass outside beldavex., so platform base classes'
        // fields are never read.
        for (Class<?> c = o.getClass(); c != null && c.getName().startsWith("beldavex."); c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) continue;
                try {
                    f.setAccessible(true);
                    Object v = f.get(o);
                    // Only values that can lead to a widget are followed; strings, numbers and
                    // other foreign objects are not.
                    if (v instanceof Widget || v instanceof Collection || v instanceof Map || v instanceof Object[]
                            || (v != null && v.getClass().getName().startsWith("beldavex.rescreen."))) {
                        collect(v, out, seen);
                    }
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                }
            }
        }
    }

    public static <T extends Widget> T find(Class<T> type, Predicate<T> test) {
        List<T> found = findAll(type, test);
        if (found.isEmpty()) throw new AssertionError("No " + type.getSimpleName() + " of that kind on " + screen());
        // Of several matches the last one in walk order wins.
        return found.getLast();
    }

    public static <T extends Widget> List<T> findAll(Class<T> type, Predicate<T> test) {
        // Each call walks the tree again, so the result reflects the latest frame.
        return widgets().stream().filter(type::isInstance).map(type::cast).filter(test).toList();
    }

    /** The last shown widget whose text is the label (newer popups come after older widgets). */
    public static Widget labelled(String label) {
        return find(Widget.class, w -> label.equals(text(w)));
    }

    /** The first widget with that text after the one whose text is the group's title (e.g. an instance's group on Home). */
    public static Widget labelled(String group, String label) {
        List<Widget> all = widgets();
        // The title is found by a second walk, and its index holds here only if the widgets did
        // not change in between. If nothing matches after it, orElseThrow throws
        // NoSuchElementException.
        return all.stream().skip(all.indexOf(labelled(group))).filter(w -> label.equals(text(w))).findFirst().orElseThrow();
    }

    /** Draws frames (running the UI tasks) until the condition holds; a widget not there yet counts as false. Fails after 20 s. */
    public static void until(BooleanSupplier condition) throws InterruptedException { until(condition, 20_000); }

    /** As until, with its own time limit (e.g. a language server that loads a whole compiler first). */
    public static void until(BooleanSupplier condition, long millis) throws InterruptedException {
        // Every pass draws a frame before checking, so UI tasks queued by the last action run
        // first.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            frame();
            try {
                // Only AssertionError counts as "not yet"; any other exception ends the wait at
                // once.
                if (condition.getAsBoolean()) return;
            } catch (AssertionError notYet) {
                // the widget looked for is not there yet
            }
        }
        throw new AssertionError("Timed out");
    }

    /** The first shown widget with that label, e.g. one of Home's own entries before any instance's buttons. */
    public static Widget first(String label) {
        // Throws NoSuchElementException, not AssertionError, when nothing has that label.
        return findAll(Widget.class, w -> label.equals(text(w))).getFirst();
    }

    public static String text(Widget w) {
        // A null message becomes the string "null", so only a non-animated widget gives null here.
        return w instanceof AnimatedWidget a ? String.valueOf(field(a, "message")) : null;
    }

    /** A field's value, wherever it is declared in the object's classes. */
    public static Object field(Object o, String name) {
        // The search starts at the runtime class, so a field declared lower down hides one of the
        // same name higher up.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look further up
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("No field " + name + " in " + o.getClass());
    }

    /** Clicks the tab of that name on the current screen's tab bar. */
    public static void tab(String name) {
        // Works only while the current screen is a ReScreen; otherwise the cast throws.
        TabsManager tabs = ((ReScreen) screen()).tabs();
        TabsManager.Tab t = tabs.getTabs().stream().filter(x -> x.getName().equals(name)).findFirst().orElseThrow();
        // A press only, 4 px in from the tab's "tx" value and the bar's top; no release is sent,
        // unlike click.
        screen().mouseClicked((int) field(t, "tx") + 4, tabs.getY() + 4, 0);
        frame();
    }

    public static void click(Widget w) { click(w, 0); }

    public static void click(Widget w, int button) {
        // The centre, e.g. x 100 and width 50 give 125; the division by 2.0 keeps half pixels.
        double x = w.getX() + w.getWidth() / 2.0, y = w.getY() + w.getHeight() / 2.0;
        // The press and the release go to the same point; the frame afterwards lets the click take
        // effect before the next lookup.
        screen().mouseClicked(x, y, button);
        screen().mouseReleased(x, y, button);
        frame();
    }

    public static void click(String label) { click(labelled(label)); }

    /** A left click at this fraction of the widget's width (e.g. on one segment of a switch). */
    public static void clickAt(Widget w, double fx) {
        // E.g. fx 0.25 on a widget at x 10, 80 wide, clicks at x 30.
        double x = w.getX() + w.getWidth() * fx, y = w.getY() + w.getHeight() / 2.0;
        screen().mouseClicked(x, y, 0);
        screen().mouseReleased(x, y, 0);
        frame();
    }

    /** The labels a drop-down shows for its items. */
    @SuppressWarnings("unchecked")
    public static List<String> entries(Widget dropDown) {
        // "items" must be a List and "display" a Function, or the casts fail with
        // ClassCastException.
        return ((List<Object>) field(dropDown, "items")).stream().map((Function<Object, String>) field(dropDown, "display")).toList();
    }

    /** Opens a drop-down and clicks the item with that label in its own list. */
    public static void choose(Widget dropDown, String label) {
        // With duplicate labels the first row that matches is used.
        int row = entries(dropDown).indexOf(label);
        if (row < 0) throw new AssertionError("No " + label + " in " + entries(dropDown));
        click(dropDown);
        Widget list = (Widget) field(dropDown, "overlay");
        // Rows are 14 px below a 1 px top edge, and +7 hits a row's middle: row 2 is clicked 36 px
        // below the list's top.
        screen().mouseClicked(list.getX() + 4, list.getY() + 1 + row * 14 + 7, 0);
        frame();
    }

    /** Opens a drop-down and clicks the item at that row of its list. */
    public static void choose(Widget dropDown, int row) {
        click(dropDown);
        // Only an overlay wider than zero counts, and of several the last in walk order is used.
        Widget list = find(Widget.class, w -> w.getClass().getSimpleName().equals("ListOverlay") && w.getWidth() > 0);
        screen().mouseClicked(list.getX() + 4, list.getY() + 1 + row * 14 + 7, 0);
        frame();
    }

    public static void type(String text) {
        // Each character goes in separately with no modifiers; one frame is drawn after the whole
        // string.
        for (char c : text.toCharArray()) screen().charTyped(c, 0);
        frame();
    }

    public static void key(int glfwKey, int modifiers) {
        screen().keyPressed(glfwKey, 0, modifiers);
        frame();
    }
}
