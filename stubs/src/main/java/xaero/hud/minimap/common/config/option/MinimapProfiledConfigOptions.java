// Stand-in for Xaero's Minimap MinimapProfiledConfigOptions: the minimap options the mod reads.
package xaero.hud.minimap.common.config.option;

import xaero.lib.common.config.option.RangeConfigOption;

public final class MinimapProfiledConfigOptions {
    /** Opacity, in percent, of the minimap where nothing is known. */
    public static final RangeConfigOption UNDISCOVERED_OPACITY = new RangeConfigOption("undiscovered_opacity", 0, 100, 40);
    /** Chunk grid lines: 0 off, then line styles. */
    public static final RangeConfigOption CHUNK_GRID = new RangeConfigOption("chunk_grid", 0, 2, 0);

    private MinimapProfiledConfigOptions() {}
}
