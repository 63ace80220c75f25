// Stand-in for BeldaVex's ReScreen framework (not published): a named setting bound to a getter and a setter.
package beldavex.rescreen.ui.settings.options;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class ConfigOption<T> {
    private final String name;
    private final String description;
    private final Supplier<T> getter;
    private final Consumer<T> setter;
    private final T defaultValue;
    private final ConfigOption<?> dependsOn;

    private ConfigOption(Builder<T> b) {
        name = b.name;
        description = b.description;
        getter = b.getter;
        setter = b.setter;
        defaultValue = b.defaultValue;
        dependsOn = b.dependsOn;
    }

    public static Builder<Object> builder(String name) {
        return new Builder<>(name);
    }

    public String getName() { return name; }

    public String getDescription() { return description; }

    public T getValue() {
        T v = getter != null ? getter.get() : null;
        return v != null ? v : defaultValue;
    }

    public void setValue(T value) {
        if (setter != null) setter.accept(value);
    }

    /** False while an option this one depends on is switched off (or itself disabled). */
    public boolean isEnabled() {
        return dependsOn == null || (dependsOn.isEnabled() && !Boolean.FALSE.equals(dependsOn.getValue()));
    }

    public static class Builder<T> {
        private final String name;
        private String description = "";
        private Supplier<T> getter;
        private Consumer<T> setter;
        private T defaultValue;
        private ConfigOption<?> dependsOn;

        private Builder(String name) { this.name = name; }

        public Builder<T> description(String description) { this.description = description; return this; }

        /** Binds the option to a getter and setter; the builder takes on their value type. */
        public <V> Builder<V> bind(Supplier<V> getter, Consumer<V> setter) {
            Builder<V> b = new Builder<>(name);
            b.description = description;
            b.dependsOn = dependsOn;
            b.getter = getter;
            b.setter = setter;
            return b;
        }

        public Builder<T> defaultValue(T value) { this.defaultValue = value; return this; }

        public Builder<T> dependsOn(ConfigOption<?> option) { this.dependsOn = option; return this; }

        public ConfigOption<T> build() { return new ConfigOption<>(this); }
    }
}
