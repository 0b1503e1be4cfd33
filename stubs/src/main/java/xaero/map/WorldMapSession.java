// Stand-in for Xaero's World Map session: the map session of the world the client is in, and its processor.
package xaero.map;

public class WorldMapSession {
    private static WorldMapSession current;
    private final MapProcessor mapProcessor;

    public WorldMapSession(MapProcessor mapProcessor) {
        this.mapProcessor = mapProcessor;
    }

    public static WorldMapSession getCurrentSession() { return current; }

    public MapProcessor getMapProcessor() { return mapProcessor; }

    /** Host side: makes a session current (null when the client leaves the world). */
    public static void setCurrentSession(WorldMapSession session) { current = session; }
}
