// Stand-in for Minecraft's World: block states by position (air where nothing was set), biomes by column, a
// height map, light, the height limits, the world border and which chunks are loaded.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class class_1937 implements class_1922 {
    private static final class_5321<?> DIMENSIONS = class_5321.method_29179(null, new class_2960("minecraft", "dimension"));
    /** OVERWORLD, NETHER. */
    public static final class_5321<class_1937> field_25179 = class_5321.method_29179(DIMENSIONS, new class_2960("minecraft", "overworld"));
    public static final class_5321<class_1937> field_25180 = class_5321.method_29179(DIMENSIONS, new class_2960("minecraft", "the_nether"));
    public static final int BOTTOM_Y = -64;
    public static final int TOP_Y = 320;

    private final class_5321<class_1937> key;
    private final class_2874 dimensionType;
    private final class_2784 border = new class_2784();
    private final Map<Long, class_2680> blocks = new HashMap<>();
    private final Map<Long, Integer> heights = new HashMap<>();
    private final Map<Long, class_6880<class_1959>> biomes = new HashMap<>();
    private final Set<Long> chunks = new HashSet<>();
    private final class_6880<class_1959> defaultBiome = class_6880.method_40223(new class_1959("plains", 0x91BD59, 0x77AB2F, 0x3F76E4));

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
        // Biomes are kept per column here and fall back to plains, unlike Minecraft, which samples
        // biomes in 4×4×4 cells that can change with height.
        return biomes.getOrDefault(column(pos.method_10263(), pos.method_10260()), defaultBiome);
    }

    /** getLightLevel: sky light above the height map, block light from the block itself or a neighbour. */
    public int method_8314(class_1944 type, class_2338 pos) {
        if (type == class_1944.field_9284) {
            // Sky light is 15 above the column's highest block and 0 anywhere else in this stub,
            // unlike Minecraft, which spreads sky light sideways and down with falloff under
            // overhangs.
            return dimensionType.comp_642() && pos.method_10264() > topY(pos.method_10263(), pos.method_10260()) ? 15 : 0;
        }
        int light = method_8320(pos).method_26213();
        for (class_2338 next : new class_2338[] {pos.method_10084(), pos.method_10074(), pos.method_10069(1, 0, 0),
                pos.method_10069(-1, 0, 0), pos.method_10069(0, 0, 1), pos.method_10069(0, 0, -1)}) {
            // Block light reaches only one block from its source here, unlike Minecraft, where it
            // spreads up to fifteen blocks and drops by one per step.
            light = Math.max(light, method_8320(next).method_26213() - 1);
        }
        return light;
    }

    /** getBlockCollisions(entity, box): a full cube for each solid block the box overlaps. */
    public Iterable<class_265> method_20812(class_1297 entity, class_238 box) {
        List<class_265> shapes = new ArrayList<>();
        for (int x = (int)Math.floor(box.field_1323); x <= (int)Math.floor(box.field_1320); x++) {
            for (int y = (int)Math.floor(box.field_1322); y <= (int)Math.floor(box.field_1325); y++) {
                for (int z = (int)Math.floor(box.field_1321); z <= (int)Math.floor(box.field_1324); z++) {
                    class_238 cube = new class_238(new class_2338(x, y, z));
                    // Every solid block collides as a full cube in this stub, unlike Minecraft,
                    // which uses each block's own collision shape.
                    if (method_8320(new class_2338(x, y, z)).solid() && cube.method_994(box)) shapes.add(new class_265(List.of(cube)));
                }
            }
        }
        return shapes;
    }

    /** raycast(context): the first solid block face the segment enters, walking the blocks it crosses in order. */
    public class_3965 method_17742(class_3959 context) {
        class_243 from = context.start, to = context.end, direction = to.method_1020(from);
        double[] start = {from.field_1352, from.field_1351, from.field_1350};
        double[] delta = {direction.field_1352, direction.field_1351, direction.field_1350};
        int[] cell = new int[3], step = new int[3];
        double[] next = new double[3], span = new double[3];
        for (int a = 0; a < 3; a++) {
            cell[a] = (int)Math.floor(start[a]);
            step[a] = delta[a] > 0 ? 1 : -1;
            span[a] = delta[a] == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / delta[a]);
            next[a] = delta[a] == 0 ? Double.POSITIVE_INFINITY
                    : (delta[a] > 0 ? cell[a] + 1 - start[a] : start[a] - cell[a]) * span[a];
        }
        for (double t = 0; t <= 1; ) {
            class_2338 pos = new class_2338(cell[0], cell[1], cell[2]);
            // The context's shape and fluid settings are ignored here. Only solid blocks stop the
            // ray, and they count as full cubes, unlike Minecraft, which tests each block's own
            // shape and can stop at fluids.
            if (method_8320(pos).solid()) {
                class_238 cube = new class_238(pos);
                class_243 hit = cube.method_992(from, to).orElse(from);
                return new class_3965(hit, face(cube, hit, direction), false);
            }
            int axis = next[0] < next[1] ? (next[0] < next[2] ? 0 : 2) : (next[1] < next[2] ? 1 : 2);
            t = next[axis];
            next[axis] += span[axis];
            cell[axis] += step[axis];
        }
        class_2338 end = class_2338.method_49637(to.field_1352, to.field_1351, to.field_1350);
        return new class_3965(to, face(new class_238(end), to, direction), true);
    }

    /** The face of the cube a ray in the given direction enters at the hit point. */
    private static class_2350 face(class_238 cube, class_243 hit, class_243 direction) {
        double[] gaps = {direction.field_1352 > 0 ? Math.abs(hit.field_1352 - cube.field_1323) : Math.abs(hit.field_1352 - cube.field_1320),
                direction.field_1351 > 0 ? Math.abs(hit.field_1351 - cube.field_1322) : Math.abs(hit.field_1351 - cube.field_1325),
                direction.field_1350 > 0 ? Math.abs(hit.field_1350 - cube.field_1321) : Math.abs(hit.field_1350 - cube.field_1324)};
        double[] weight = {Math.abs(direction.field_1352), Math.abs(direction.field_1351), Math.abs(direction.field_1350)};
        int axis = 1;
        for (int a = 0; a < 3; a++) {
            if (weight[a] > 1.0E-9 && (weight[axis] <= 1.0E-9 || gaps[a] < gaps[axis] - 1.0E-9)) axis = a;
        }
        return switch (axis) {
            case 0 -> direction.field_1352 > 0 ? class_2350.field_11039 : class_2350.field_11034;
            case 2 -> direction.field_1350 > 0 ? class_2350.field_11043 : class_2350.field_11035;
            default -> direction.field_1351 > 0 ? class_2350.field_11033 : class_2350.field_11036;
        };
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

    /** Host side: the highest non-air block of a column, BOTTOM_Y - 1 for an empty column. */
    public int topY(int x, int z) { return heights.getOrDefault(column(x, z), BOTTOM_Y - 1); }

    boolean chunkLoaded(int chunkX, int chunkZ) { return chunks.contains(column(chunkX, chunkZ)); }

    private static long column(int x, int z) { return ((long)x << 32) ^ (z & 0xFFFFFFFFL); }

    private static long pack(int x, int y, int z) {
        return ((long)(x & 0x3FFFFFF) << 38) | ((long)(z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }
}
