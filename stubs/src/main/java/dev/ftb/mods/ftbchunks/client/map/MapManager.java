// Stand-in for FTB Chunks' client MapManager: the client's claim map of every dimension, and the lock held while
// it changes.
package dev.ftb.mods.ftbchunks.client.map;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.class_1937;
import net.minecraft.class_5321;

public final class MapManager {
    /** Host side: the manager of the world the client is in, null outside one. */
    public static MapManager instance;
    public final Object lock = new Object();
    private final Map<class_5321<class_1937>, MapDimension> dimensions = new HashMap<>();

    /** Host side: the map of one dimension. */
    public MapDimension dimension(class_5321<class_1937> key) {
        synchronized (lock) {
            return dimensions.computeIfAbsent(key, ignored -> new MapDimension(this));
        }
    }
}
