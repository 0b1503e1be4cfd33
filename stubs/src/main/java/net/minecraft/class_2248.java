// Stand-in for Minecraft's Block: a name, its map colour, whether it is solid, its light, tags and fluid.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class class_2248 {
    private static final List<class_2680> STATES = new ArrayList<>();
    /** STATE_IDS: every block state by raw id. */
    public static final class_2361<class_2680> field_10651 = new class_2361<>(STATES);
    private final String name;
    final int color;
    final boolean solid;
    final int luminance;
    final Set<class_6862<class_2248>> tags;
    final class_3611 fluid;
    /** Whether the block carries a block entity (set by class_2246). */
    boolean blockEntity;
    private final class_2680 defaultState;

    public class_2248(String name, int color, boolean solid, int luminance, class_3611 fluid, Set<class_6862<class_2248>> tags) {
        this.name = name;
        this.color = color;
        this.solid = solid;
        this.luminance = luminance;
        this.fluid = fluid;
        this.tags = tags;
        this.defaultState = new class_2680(this);
        synchronized (STATES) {
            STATES.add(defaultState);
        }
    }

    /** getDefaultState. */
    public class_2680 method_9564() { return defaultState; }

    /** getRawIdFromState. */
    public static int method_9507(class_2680 state) {
        synchronized (STATES) {
            return STATES.indexOf(state);
        }
    }

    /** Host side: the block's id path, as "stone". */
    public String name() { return name; }

    /** Host side: the map colour, 0xRRGGBB. */
    public int mapColor() { return color; }

    @Override
    public String toString() { return "Block{minecraft:" + name + "}"; }
}
