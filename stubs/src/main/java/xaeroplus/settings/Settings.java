// Stand-in for XaeroPlus's Settings registry: the settings the mod reads, on one registry instance.
package xaeroplus.settings;

public final class Settings {
    public static final Settings REGISTRY = new Settings();
    /** The world map is drawn over the game, which stays visible behind it. */
    public final BooleanSetting transparentWorldMapBackground = new BooleanSetting(false);

    private Settings() {}
}
