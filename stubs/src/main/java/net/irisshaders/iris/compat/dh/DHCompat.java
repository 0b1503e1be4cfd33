// Stand-in for Iris's Distant Horizons bridge. Distant Horizons is absent, so the render distance is the game's.
package net.irisshaders.iris.compat.dh;

public final class DHCompat {
    /** Host side: the game's render distance in chunks. */
    public static int renderDistance = 12;

    private DHCompat() {}

    public static int getRenderDistance() { return renderDistance; }
}
