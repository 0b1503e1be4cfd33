// Stand-in for Xaero's Minimap's HudMod: the minimap mod's instance, whether the server asks for fair play, its
// configs and its link to the world map.
package xaero.common;

public class HudMod {
    public static HudMod INSTANCE = new HudMod();
    /** Host side: fair play as the server set it. */
    public boolean fairPlay;

    public boolean isFairPlay() { return fairPlay; }

    private final xaero.common.config.HudConfigs hudConfigs = new xaero.common.config.HudConfigs();
    private final xaero.common.mods.SupportMods supportMods = new xaero.common.mods.SupportMods();

    public xaero.common.config.HudConfigs getHudConfigs() { return hudConfigs; }

    public xaero.common.mods.SupportMods getSupportMods() { return supportMods; }
}
