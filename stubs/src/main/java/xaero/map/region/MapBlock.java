// Stand-in for Xaero's World Map MapBlock: what the map knows of one explored column: its top block, the
// height of that top, and the biome.
package xaero.map.region;

import net.minecraft.class_1959;
import net.minecraft.class_2680;
import net.minecraft.class_6880;

public class MapBlock {
    private final class_2680 state;
    private final int height;
    private final class_6880<class_1959> biome;

    public MapBlock(class_2680 state, int height, class_6880<class_1959> biome) {
        this.state = state;
        this.height = height;
        this.biome = biome;
    }

    public class_2680 getState() { return state; }

    public int getHeight() { return height; }

    public class_6880<class_1959> getBiome() { return biome; }
}
