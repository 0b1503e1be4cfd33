// Stand-in for FTB Chunks' client MapDimension: the regions (32 x 32 chunks) of one dimension's claim map; the
// current one is the client world's.
package dev.ftb.mods.ftbchunks.client.map;

import dev.ftb.mods.ftblibrary.math.XZ;
import dev.ftb.mods.ftbteams.api.Team;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.class_310;

public final class MapDimension {
    public final MapManager manager;
    private final Map<XZ, MapRegion> regions = new LinkedHashMap<>();

    MapDimension(MapManager manager) { this.manager = manager; }

    public static Optional<MapDimension> getCurrent() {
        class_310 client = class_310.method_1551();
        if (MapManager.instance == null || client == null || client.field_1687 == null) return Optional.empty();
        return Optional.of(MapManager.instance.dimension(client.field_1687.method_27983()));
    }

    public Collection<MapRegion> getLoadedRegions() { return regions.values(); }

    /** Host side: the team claims one chunk (null unclaims it). */
    public void claim(Team team, int chunkX, int chunkZ) {
        synchronized (manager.lock) {
            MapRegion region = regions.computeIfAbsent(new XZ(Math.floorDiv(chunkX, 32), Math.floorDiv(chunkZ, 32)), MapRegion::new);
            region.chunks.put(new XZ(Math.floorMod(chunkX, 32), Math.floorMod(chunkZ, 32)), new MapChunk(team));
        }
    }
}
