// Host side (part of the stand-in host, not Xaero's map): a highlighter with a fixed colour per chunk, as a claims
// mod would register with Xaero's World Map.
package host;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.class_1937;
import net.minecraft.class_5321;
import xaero.map.highlight.AbstractHighlighter;

public final class ChunkHighlighter extends AbstractHighlighter {
    private final Map<Long, Integer> colors = new HashMap<>();

    public void set(int chunkX, int chunkZ, int argb) { colors.put((long) chunkX << 32 ^ chunkZ & 0xFFFFFFFFL, argb); }

    @Override
    public int[] getChunkHighlitColor(class_5321<class_1937> dimension, int chunkX, int chunkZ) {
        Integer color = colors.get((long) chunkX << 32 ^ chunkZ & 0xFFFFFFFFL);
        return color == null ? null : new int[] {color};
    }
}
