// Stand-in for Xaero's World Map MapProcessor: the map of one world. It knows the columns of the chunks the player
// has explored, read from the stand-in world (the top block: the surface map of a single-player world), and the
// state the mod checks before drawing over it.
package xaero.map;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_638;
import xaero.map.region.MapBlock;
import xaero.map.world.MapWorld;

public class MapProcessor {
    private final class_638 world;
    private final String worldId;
    private final MapWorld mapWorld;
    private final Set<Long> explored = new HashSet<>();

    public MapProcessor(class_638 world, String worldId) {
        this.world = world;
        this.worldId = worldId;
        this.mapWorld = new MapWorld(world.method_27983());
    }

    public class_638 getWorld() { return world; }

    public MapWorld getMapWorld() { return mapWorld; }

    public String getCurrentWorldId() { return worldId; }

    public boolean isMapWorldUsable() { return world != null; }

    public boolean isConsideringNetherFairPlay() { return false; }

    public boolean isCurrentMultiworldWritable() { return true; }

    public boolean isCurrentMapLocked() { return false; }

    /** The cave layer shown: this map shows the surface, Integer.MAX_VALUE. */
    public int getCurrentCaveLayer() { return Integer.MAX_VALUE; }

    /** The map's column at a block, null where the chunk is unexplored or the column is empty. */
    public MapBlock getMapBlock(int x, int z) {
        if (!explored.contains(chunk(x >> 4, z >> 4))) return null;
        int y = world.topY(x, z);
        if (y < class_1937.BOTTOM_Y) return null;
        class_2338 pos = new class_2338(x, y, z);
        return new MapBlock(world.method_8320(pos), y, world.method_23753(pos));
    }

    /** Whether the chunk holding this block is explored. */
    public boolean isExplored(int x, int z) { return explored.contains(chunk(x >> 4, z >> 4)); }

    /** Host side: the player has seen these chunks, a square of the given radius around a block. */
    public void explore(int x, int z, int chunkRadius) {
        for (int dx = -chunkRadius; dx <= chunkRadius; dx++) {
            for (int dz = -chunkRadius; dz <= chunkRadius; dz++) explored.add(chunk((x >> 4) + dx, (z >> 4) + dz));
        }
    }

    private static long chunk(int x, int z) { return ((long) x << 32) ^ (z & 0xFFFFFFFFL); }
}
