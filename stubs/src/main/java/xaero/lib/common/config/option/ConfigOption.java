// Stand-in for Xaero Lib's ConfigOption: a named option with its default value.
package xaero.lib.common.config.option;

public class ConfigOption<T> {
    private final String id;
    private final T defaultValue;

    public ConfigOption(String id, T defaultValue) {
        this.id = id;
        this.defaultValue = defaultValue;
    }

    public String getId() { return id; }

    public T getDefaultValue() { return defaultValue; }
}
