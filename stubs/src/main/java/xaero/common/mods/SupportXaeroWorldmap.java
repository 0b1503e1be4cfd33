// Stand-in for Xaero's Minimap SupportXaeroWorldmap: the brightness the minimap shows the world map's terrain at.
package xaero.common.mods;

public class SupportXaeroWorldmap {
    /** Host side: the world map's minimap brightness setting. */
    public float minimapBrightness = 1.0F;

    public float getMinimapBrightness() { return minimapBrightness; }
}
