// Stand-in for Xaero's World Map MapWorld: the map's world and the dimension it currently shows.
package xaero.map.world;

import net.minecraft.class_1937;
import net.minecraft.class_5321;

public class MapWorld {
    private final class_5321<class_1937> currentDimensionId;

    public MapWorld(class_5321<class_1937> dimension) {
        this.currentDimensionId = dimension;
    }

    public class_5321<class_1937> getCurrentDimensionId() { return currentDimensionId; }
}
