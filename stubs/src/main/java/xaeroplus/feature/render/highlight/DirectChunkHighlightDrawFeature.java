// Stand-in for XaeroPlus's direct chunk highlight feature: highlighted chunks (x in the low 32 bits of the key, z
// in the high 32) with their ARGB colours.
package xaeroplus.feature.render.highlight;

import java.util.LinkedHashMap;
import java.util.Map;
import xaeroplus.feature.render.DrawFeature;

public class DirectChunkHighlightDrawFeature implements DrawFeature {
    private final String id;
    private final Map<Long, Long> highlights = new LinkedHashMap<>();

    public DirectChunkHighlightDrawFeature(String id) { this.id = id; }

    @Override
    public String id() { return id; }

    public Map<Long, Long> chunkHighlights() { return highlights; }

    /** Host side: highlights one chunk. */
    public void highlight(int chunkX, int chunkZ, int argb) {
        highlights.put((long) chunkZ << 32 | chunkX & 0xFFFFFFFFL, argb & 0xFFFFFFFFL);
    }
}
