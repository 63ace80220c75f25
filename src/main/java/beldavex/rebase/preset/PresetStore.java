package beldavex.rebase.preset;

import beldavex.rebase.util.RebaseLogger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A list of presets kept as JSON in a file of the application folder; every change is written at once. */
abstract class PresetStore<T> {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final Path file;
    protected final List<T> items = new CopyOnWriteArrayList<>();

    PresetStore(Path file, Class<T[]> type) {
        this.file = file;
        try {
            if (Files.isRegularFile(file)) items.addAll(Arrays.asList(GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), type)));
        } catch (Exception e) {
            RebaseLogger.log("Could not read " + file + ": " + e.getMessage());
        }
    }

    /** Writes the list (also after its presets were changed in place). */
    public synchronized void save() {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(items), StandardCharsets.UTF_8);
        } catch (Exception e) {
            RebaseLogger.log("Could not save " + file + ": " + e.getMessage());
        }
    }

    void add(T item) {
        items.add(item);
        save();
    }

    void remove(T item) {
        items.remove(item);
        save();
    }
}
