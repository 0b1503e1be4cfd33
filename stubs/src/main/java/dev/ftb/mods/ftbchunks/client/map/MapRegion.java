// Stand-in for FTB Chunks' client MapRegion: 32 x 32 chunks at region position pos, by chunk position inside it.
package dev.ftb.mods.ftbchunks.client.map;

import dev.ftb.mods.ftblibrary.math.XZ;
import java.util.HashMap;
import java.util.Map;

public final class MapRegion {
    public final XZ pos;
    final Map<XZ, MapChunk> chunks = new HashMap<>();
    /** Host side: whether the region's data has been read. */
    public boolean loaded = true;

    MapRegion(XZ pos) { this.pos = pos; }

    public boolean isDataLoaded() { return loaded; }

    /** The chunk at a position inside the region (0..31 each way), null where nothing is known. */
    public MapChunk getMapChunk(XZ pos) { return chunks.get(pos); }
}
