// Stand-in for Waystones' Waystone: one placed waystone, its id, dimension, position and name.
package net.blay09.mods.waystones.api;

import java.util.UUID;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_5321;

public final class Waystone {
    private final UUID id;
    private final class_5321<class_1937> dimension;
    private final class_2338 pos;
    private final class_2561 name;

    /** Host side: a waystone placed in a dimension. */
    public Waystone(UUID id, class_5321<class_1937> dimension, class_2338 pos, class_2561 name) {
        this.id = id;
        this.dimension = dimension;
        this.pos = pos;
        this.name = name;
    }

    public UUID getWaystoneUid() { return id; }
    public class_5321<class_1937> getDimension() { return dimension; }
    public class_2338 getPos() { return pos; }
    public class_2561 getName() { return name; }
}
