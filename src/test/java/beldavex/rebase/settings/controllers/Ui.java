package beldavex.rebase.settings.controllers;

import beldavex.rebase.Rebase;
import beldavex.rebase.beldavex.StubFixture;
import beldavex.rescreen.ui.core.ScreenManager;
import beldavex.rescreen.ui.core.Widget;
import beldavex.rescreen.ui.widgets.DropDownWidget;
import stubs.server.StubServer;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;

/** Test helper: an app pointed at the stub, and a headless "user" who finds widgets on the screen and clicks them. */
final class Ui {
    static Path app(StubServer stub) throws Exception {
        Path dir = StubFixture.newApp(stub);
        var config = Rebase.get().getConfigManager();
        config.setString("mojangManifestUrl", stub.url() + "/mojang/mc/game/version_manifest_v2.json");
        config.setString("fabricMetaUrl", stub.url() + "/loaders/fabric");
        config.setString("mcJarsUrl", stub.url() + "/mcjars");
        config.setString("adoptiumUrl", stub.url() + "/adoptium");
        ScreenManager.getInstance().resize(900, 600);
        return dir;
    }

    /** Draws frames (running the UI tasks) until the condition holds; fails after 20 s. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        BufferedImage image = new BufferedImage(900, 600, BufferedImage.TYPE_INT_ARGB);
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ScreenManager.getInstance().renderFrame(image.createGraphics());
            if (condition.getAsBoolean()) return;
        }
        throw new AssertionError("Timed out");
    }

    /** The visible widget of this type on the current screen that matches. */
    static <T extends Widget> T find(Class<T> type, Predicate<T> match) {
        return find(ScreenManager.getInstance().getCurrentScreen(), type, match);
    }

    /** The visible widget of this type inside root that matches. */
    static <T extends Widget> T find(Object root, Class<T> type, Predicate<T> match) {
        List<Object> found = new ArrayList<>();
        walk(root, found, new IdentityHashMap<>());
        return found.stream().filter(type::isInstance).map(type::cast).filter(w -> w.isVisible() && match.test(w)).findFirst()
                .orElseThrow(() -> new AssertionError("No such " + type.getSimpleName() + " among "
                        + found.stream().filter(type::isInstance).map(w -> text((Widget) w)).toList()));
    }

    /** A left click at this fraction of the widget's width, through the screen. */
    static void click(Widget w, double fx) throws InterruptedException {
        until(() -> true);
        var screen = ScreenManager.getInstance().getCurrentScreen();
        screen.mouseClicked(w.getX() + w.getWidth() * fx, w.getY() + w.getHeight() / 2.0, 0);
        screen.mouseReleased(w.getX() + w.getWidth() * fx, w.getY() + w.getHeight() / 2.0, 0);
    }

    /** Opens a drop-down (or takes an open item list), scrolls to the entry with this label and clicks it. */
    static void choose(Widget list, String label) throws Exception {
        boolean dropDown = list instanceof DropDownWidget;
        if (dropDown) click(list, 0.5);
        List<String> labels = entries(list);
        int index = labels.indexOf(label);
        if (index < 0) throw new AssertionError("No entry " + label + " in " + labels);
        Widget target = dropDown ? (Widget) field(list, "overlay") : list;
        until(() -> true);
        for (int n = 0; n < labels.size(); n++) {
            int top = dropDown ? target.getY() + 1 + (index - (int) field(target, "scroll")) * 14 : target.getY() + 2 + index * 14 - (int) field(target, "scroll");
            if (top >= target.getY() && top + 14 <= target.getY() + target.getHeight()) {
                ScreenManager.getInstance().getCurrentScreen().mouseClicked(target.getX() + 5, top + 7, 0);
                return;
            }
            target.mouseScrolled(target.getX() + 2, target.getY() + 2, top < target.getY() ? 1 : -1);
        }
        throw new AssertionError("Could not scroll to " + label);
    }

    /** The labels of a drop-down's or item list's entries. */
    @SuppressWarnings("unchecked")
    static List<String> entries(Widget list) throws Exception {
        List<String> labels = new ArrayList<>();
        for (Object item : (List<Object>) field(list, "items")) {
            labels.add(list instanceof DropDownWidget ? ((Function<Object, String>) field(list, "display")).apply(item) : (String) field(item, "label"));
        }
        return labels;
    }

    /** A widget's text (its message). */
    static String text(Widget w) {
        try {
            return (String) field(w, "message");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static void walk(Object o, List<Object> found, Map<Object, Boolean> seen) {
        if (o == null || seen.put(o, true) != null) return;
        if (o instanceof Collection<?> c) {
            new ArrayList<>(c).forEach(e -> walk(e, found, seen));
            return;
        }
        if (o instanceof Map<?, ?> m) {
            new ArrayList<>(m.values()).forEach(e -> walk(e, found, seen));
            return;
        }
        if (!o.getClass().getName().startsWith("beldavex.rescreen.")) return;
        if (o instanceof Widget) found.add(o);
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) continue;
                try {
                    f.setAccessible(true);
                    walk(f.get(o), found, seen);
                } catch (Exception ignored) {
                }
            }
        }
    }
}
