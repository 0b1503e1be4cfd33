// Stand-in for Xaero's Minimap's HudMod: the minimap mod's instance and whether the server asks for fair play.
package xaero.common;

public class HudMod {
    public static HudMod INSTANCE = new HudMod();
    /** Host side: fair play as the server set it. */
    public boolean fairPlay;

    public boolean isFairPlay() { return fairPlay; }
}
