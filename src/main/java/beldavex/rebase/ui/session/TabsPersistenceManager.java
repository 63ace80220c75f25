package beldavex.rebase.ui.session;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import beldavex.rebase.Rebase;
import beldavex.rebase.util.RebaseLogger;

/** Open tabs saved under a key (e.g. "editor:ws:universal"), all in one JSON file in the application's data folder. */
public final class TabsPersistenceManager {
    private static final Gson GSON = new Gson();
    private static final Type MAP = new TypeToken<Map<String, LoadedState>>() {}.getType();

    private TabsPersistenceManager() {
    }

    /** One open tab: its path, the kind of file system it came from ("local", "ssh", ...), that host and more details. */
    public static class TabDescriptor {
        public String path;
        public String apiType;
        public String apiHost;
        public Map<String, String> extras = new HashMap<>();
    }

    public record LoadedState(List<TabDescriptor> tabs, int activeIndex) {
    }

    private static Path file() {
        return Rebase.get().getConfigManager().getApplicationDir().resolve("data").resolve("editor").resolve("tabs.json");
    }

    private static Map<String, LoadedState> read() {
        try {
            Path f = file();
            Map<String, LoadedState> all = Files.isRegularFile(f) ? GSON.fromJson(Files.readString(f, StandardCharsets.UTF_8), MAP) : null;
            if (all != null) return all;
        } catch (Exception e) {
            RebaseLogger.log("Could not read the saved tabs: " + e.getMessage());
        }
        return new HashMap<>();
    }

    public static synchronized void save(String key, List<TabDescriptor> tabs, int activeIndex) {
        Map<String, LoadedState> all = read();
        all.put(key, new LoadedState(new ArrayList<>(tabs), activeIndex));
        try {
            Files.createDirectories(file().getParent());
            Files.writeString(file(), GSON.toJson(all, MAP), StandardCharsets.UTF_8);
        } catch (IOException e) {
            RebaseLogger.log("Could not save the open tabs: " + e.getMessage());
        }
    }

    /** The tabs saved under the key; none (active index -1) when nothing was saved. */
    public static synchronized LoadedState load(String key) {
        LoadedState s = read().get(key);
        if (s == null || s.tabs() == null) return new LoadedState(new ArrayList<>(), -1);
        for (TabDescriptor td : s.tabs()) if (td.extras == null) td.extras = new HashMap<>();
        return s;
    }
}
