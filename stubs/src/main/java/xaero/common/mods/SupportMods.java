// Stand-in for Xaero's Minimap SupportMods: its link to Xaero's World Map.
package xaero.common.mods;

public class SupportMods {
    public final SupportXaeroWorldmap worldmapSupport = new SupportXaeroWorldmap();
}
