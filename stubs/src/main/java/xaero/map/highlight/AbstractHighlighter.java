// Stand-in for Xaero's World Map AbstractHighlighter: something that colours chunks on the map (claims, for one).
package xaero.map.highlight;

import net.minecraft.class_1937;
import net.minecraft.class_5321;

public abstract class AbstractHighlighter {
    /** The chunk's highlight colours, the first ARGB; null where this highlighter leaves the chunk alone. */
    public abstract int[] getChunkHighlitColor(class_5321<class_1937> dimension, int chunkX, int chunkZ);
}
