package beldavex.rebase.preset;

import java.nio.file.Path;
import java.util.List;

/** The options presets, kept in {@code presets/options-presets.json} in the application folder. */
public class OptionsPresetManager extends PresetStore<OptionsPreset> {
    public OptionsPresetManager(Path applicationDir) { super(applicationDir.resolve("presets/options-presets.json"), OptionsPreset[].class); }

    public List<OptionsPreset> getPresets() { return items; }

    public void addPreset(OptionsPreset preset) { add(preset); }

    public void removePreset(OptionsPreset preset) { remove(preset); }
}
