// Stand-in for Xaero's World Map DimensionHighlighterHandler: the highlighters of one dimension, asked in turn for
// a chunk's colour as the map draws the chunk.
package xaero.map.highlight;

import java.util.List;
import net.minecraft.class_1937;
import net.minecraft.class_5321;

public class DimensionHighlighterHandler {
    private final class_5321<class_1937> dimension;
    private final List<AbstractHighlighter> highlighters;

    public DimensionHighlighterHandler(class_5321<class_1937> dimension, List<AbstractHighlighter> highlighters) {
        this.dimension = dimension;
        this.highlighters = highlighters;
    }

    /** The chunk's highlight: the first highlighter's colour for it, 0 for none. */
    public int applyChunkHighlightColors(int chunkX, int chunkZ) {
        for (AbstractHighlighter highlighter : highlighters) {
            int[] colors = highlighter.getChunkHighlitColor(dimension, chunkX, chunkZ);
            if (colors != null && colors.length > 0) return colors[0];
        }
        return 0;
    }
}
