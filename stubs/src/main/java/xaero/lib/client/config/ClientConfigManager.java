// Stand-in for Xaero Lib's ClientConfigManager: the client's option values; an option never set has its default.
package xaero.lib.client.config;

import java.util.HashMap;
import java.util.Map;
import xaero.lib.common.config.option.ConfigOption;
import xaero.lib.common.config.option.RangeConfigOption;

public class ClientConfigManager {
    private final Map<ConfigOption<?>, Object> values = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T getEffective(ConfigOption<T> option) {
        return values.containsKey(option) ? (T) values.get(option) : option.getDefaultValue();
    }

    /** Host side: sets an option (a range option is kept within its range). */
    public <T> void set(ConfigOption<T> option, T value) {
        values.put(option, option instanceof RangeConfigOption range ? (Object) range.clamp((Integer) value) : value);
    }
}
