// Stand-in for Xaero Lib's RangeConfigOption: a whole-number option between a minimum and a maximum.
package xaero.lib.common.config.option;

public class RangeConfigOption extends ConfigOption<Integer> {
    private final int min;
    private final int max;

    public RangeConfigOption(String id, int min, int max, int defaultValue) {
        super(id, defaultValue);
        this.min = min;
        this.max = max;
    }

    /** The value kept within the range. */
    public int clamp(int value) { return Math.max(min, Math.min(max, value)); }
}
