// Stand-in for Xaero's World Map MapProcessor: the map of one world. It knows the columns of the chunks the player
// has explored, read from the stand-in world (the top block, or with a cave layer the first floor below that
// layer's ceiling), and the state the mod checks before drawing over it.
package xaero.map;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_638;
import xaero.map.region.MapBlock;
import xaero.map.world.MapWorld;

public class MapProcessor {
    private final class_638 world;
    private final String worldId;
    private final MapWorld mapWorld;
    private final Set<Long> explored = new HashSet<>();
    private int caveLayer = Integer.MAX_VALUE;
    private boolean netherFairPlay;
    private boolean writable = true;
    private boolean locked;

    public MapProcessor(class_638 world, String worldId) {
        this.world = world;
        this.worldId = worldId;
        this.mapWorld = new MapWorld(world.method_27983());
    }

    public class_638 getWorld() { return world; }

    public MapWorld getMapWorld() { return mapWorld; }

    public String getCurrentWorldId() { return worldId; }

    public boolean isMapWorldUsable() { return world != null; }

    public boolean isConsideringNetherFairPlay() { return netherFairPlay; }

    public boolean isCurrentMultiworldWritable() { return writable; }

    public boolean isCurrentMapLocked() { return locked; }

    /** The cave layer shown, Integer.MAX_VALUE for the surface. */
    public int getCurrentCaveLayer() { return caveLayer; }

    /** The map's column at a block, null where the chunk is unexplored or the column is empty. */
    public MapBlock getMapBlock(int x, int z) {
        if (!explored.contains(chunk(x >> 4, z >> 4))) return null;
        int y = caveLayer == Integer.MAX_VALUE ? world.topY(x, z) : floor(x, z, caveLayer * 16 + 15);
        if (y < class_1937.BOTTOM_Y) return null;
        class_2338 pos = new class_2338(x, y, z);
        return new MapBlock(world.method_8320(pos), y, world.method_23753(pos));
    }

    /** Below a cave layer's top: past the ceiling and the air under it, to the first block. */
    private int floor(int x, int z, int y) {
        while (y >= class_1937.BOTTOM_Y && !air(x, y, z)) y--;
        while (y >= class_1937.BOTTOM_Y && air(x, y, z)) y--;
        return y;
    }

    private boolean air(int x, int y, int z) {
        class_2680 state = world.method_8320(new class_2338(x, y, z));
        return state.method_26215();
    }

    /** Whether the chunk holding this block is explored. */
    public boolean isExplored(int x, int z) { return explored.contains(chunk(x >> 4, z >> 4)); }

    /** Host side: the player has seen these chunks, a square of the given radius around a block. */
    public void explore(int x, int z, int chunkRadius) {
        for (int dx = -chunkRadius; dx <= chunkRadius; dx++) {
            for (int dz = -chunkRadius; dz <= chunkRadius; dz++) explored.add(chunk((x >> 4) + dx, (z >> 4) + dz));
        }
    }

    /** Host side: the map state the mod checks. */
    public void setCaveLayer(int layer) { caveLayer = layer; }
    public void setNetherFairPlay(boolean value) { netherFairPlay = value; }
    public void setWritable(boolean value) { writable = value; }
    public void setLocked(boolean value) { locked = value; }

    private static long chunk(int x, int z) { return ((long) x << 32) ^ (z & 0xFFFFFFFFL); }
}
