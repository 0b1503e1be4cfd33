// Stand-in for Minecraft's World: block states by position (air where nothing was set), biomes by column, a
// height map, light, the height limits, the world border and which chunks are loaded.
package net.minecraft;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class class_1937 implements class_1922 {
    private static final class_5321<?> DIMENSIONS = class_5321.method_29179(null, new class_2960("minecraft", "dimension"));
    /** OVERWORLD, NETHER, END. */
    public static final class_5321<class_1937> field_25179 = class_5321.method_29179(DIMENSIONS, new class_2960("minecraft", "overworld"));
    public static final class_5321<class_1937> field_25180 = class_5321.method_29179(DIMENSIONS, new class_2960("minecraft", "the_nether"));
    public static final class_5321<class_1937> field_25181 = class_5321.method_29179(DIMENSIONS, new class_2960("minecraft", "the_end"));
    public static final int BOTTOM_Y = -64;
    public static final int TOP_Y = 320;

    private final class_5321<class_1937> key;
    private final class_2874 dimensionType;
    private final class_2784 border = new class_2784();
    private final Map<Long, class_2680> blocks = new HashMap<>();
    private final Map<Long, Integer> heights = new HashMap<>();
    private final Map<Long, class_6880<class_1959>> biomes = new HashMap<>();
    private final Set<Long> chunks = new HashSet<>();
    private class_6880<class_1959> defaultBiome = class_6880.method_40223(new class_1959("plains", 0x91BD59, 0x77AB2F, 0x3F76E4));

    public class_1937(class_5321<class_1937> key, class_2874 dimensionType) {
        this.key = key;
        this.dimensionType = dimensionType;
    }

    /** getRegistryKey. */
    public class_5321<class_1937> method_27983() { return key; }
    /** getDimension. */
    public class_2874 method_8597() { return dimensionType; }
    /** getWorldBorder. */
    public class_2784 method_8621() { return border; }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        class_2680 state = blocks.get(pack(pos.method_10263(), pos.method_10264(), pos.method_10260()));
        return state == null ? class_2246.field_10124.method_9564() : state;
    }

    @Override
    public class_3610 method_8316(class_2338 pos) { return method_8320(pos).method_26227(); }

    /** isOutOfHeightLimit. */
    public boolean method_31606(class_2338 pos) { return pos.method_10264() < BOTTOM_Y || pos.method_10264() >= TOP_Y; }

    /** getBiome. */
    public class_6880<class_1959> method_23753(class_2338 pos) {
        return biomes.getOrDefault(column(pos.method_10263(), pos.method_10260()), defaultBiome);
    }

    /** getLightLevel: sky light above the height map, block light from the block itself or a neighbour. */
    public int method_8314(class_1944 type, class_2338 pos) {
        if (type == class_1944.field_9284) {
            return dimensionType.comp_642() && pos.method_10264() > topY(pos.method_10263(), pos.method_10260()) ? 15 : 0;
        }
        int light = method_8320(pos).method_26213();
        for (class_2338 next : new class_2338[] {pos.method_10084(), pos.method_10074(), pos.method_10069(1, 0, 0),
                pos.method_10069(-1, 0, 0), pos.method_10069(0, 0, 1), pos.method_10069(0, 0, -1)}) {
            light = Math.max(light, method_8320(next).method_26213() - 1);
        }
        return light;
    }

    /** Host side: places a block (air clears it) and loads its chunk. */
    public void set(int x, int y, int z, class_2680 state) {
        long column = column(x, z);
        if (state.method_26215()) {
            blocks.remove(pack(x, y, z));
            if (heights.getOrDefault(column, BOTTOM_Y - 1) == y) {
                int top = y - 1;
                while (top >= BOTTOM_Y && !blocks.containsKey(pack(x, top, z))) top--;
                heights.put(column, top);
            }
        } else {
            blocks.put(pack(x, y, z), state);
            heights.merge(column, y, Math::max);
        }
        chunks.add(column(x >> 4, z >> 4));
    }

    /** Host side: the biome of one column, or of every column not set. */
    public void setBiome(int x, int z, class_6880<class_1959> biome) { biomes.put(column(x, z), biome); }
    public void setDefaultBiome(class_6880<class_1959> biome) { defaultBiome = biome; }

    /** Host side: the highest non-air block of a column, BOTTOM_Y - 1 for an empty column. */
    public int topY(int x, int z) { return heights.getOrDefault(column(x, z), BOTTOM_Y - 1); }

    boolean chunkLoaded(int chunkX, int chunkZ) { return chunks.contains(column(chunkX, chunkZ)); }

    private static long column(int x, int z) { return ((long)x << 32) ^ (z & 0xFFFFFFFFL); }

    private static long pack(int x, int y, int z) {
        return ((long)(x & 0x3FFFFFF) << 38) | ((long)(z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }
}
