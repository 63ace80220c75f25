package beldavex.rebase.preset;

/** A named options.txt text (key:value lines) to give instances. */
public class OptionsPreset {
    public String name;
    public String content;

    public OptionsPreset(String name, String content) {
        this.name = name;
        this.content = content;
    }
}
