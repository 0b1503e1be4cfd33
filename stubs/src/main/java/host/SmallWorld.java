// Host side (part of the stand-in host, not Minecraft): builds the small world the example and the tests play on.
// 128 x 128 blocks around the origin: grass at y 64 over dirt and stone, a hill east of the origin (top near
// (20, 76, 0)), a lake west of it (surface y 63, sand floor at y 58, centre (-24, -20)), and two oak trees.
package host;

import net.minecraft.class_1937;
import net.minecraft.class_1959;
import net.minecraft.class_2246;
import net.minecraft.class_2680;
import net.minecraft.class_2874;
import net.minecraft.class_638;
import net.minecraft.class_6880;

public final class SmallWorld {
    public static final int HALF = 64;
    public static final int GROUND = 64;
    public static final int LAKE_X = -24;
    public static final int LAKE_Z = -20;
    public static final int LAKE_RADIUS = 10;
    public static final int LAKE_SURFACE = 63;
    public static final int HILL_X = 20;
    public static final int HILL_Z = 0;

    private SmallWorld() {}

    public static class_638 create() {
        class_638 world = new class_638(class_1937.field_25179, new class_2874(true));
        class_6880<class_1959> lakeBiome = class_6880.method_40223(new class_1959("river", 0x8EB971, 0x71A74D, 0x3F76E4));
        for (int x = -HALF; x < HALF; x++) {
            for (int z = -HALF; z < HALF; z++) {
                double lake = Math.hypot(x - LAKE_X, z - LAKE_Z);
                int top = lake < LAKE_RADIUS ? 58 + (int)(5 * lake / LAKE_RADIUS)
                        : GROUND + (int)Math.round(12 * Math.exp(-(sq(x - HILL_X) + sq(z - HILL_Z)) / 80.0));
                for (int y = top - 6; y <= top; y++) {
                    class_2680 state = y == top ? (lake < LAKE_RADIUS + 2 ? class_2246.field_10102 : class_2246.field_10219).method_9564()
                            : y > top - 3 ? class_2246.field_10566.method_9564() : class_2246.field_10340.method_9564();
                    world.set(x, y, z, state);
                }
                if (lake < LAKE_RADIUS) {
                    for (int y = top + 1; y <= LAKE_SURFACE; y++) world.set(x, y, z, class_2246.field_10382.method_9564());
                    world.setBiome(x, z, lakeBiome);
                }
            }
        }
        tree(world, -8, 24);
        tree(world, 30, -30);
        return world;
    }

    private static void tree(class_638 world, int x, int z) {
        int base = world.topY(x, z) + 1;
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                for (int y = base + 3; y <= base + 5; y++) {
                    if (Math.abs(dx) + Math.abs(dz) + (y - base - 3) <= 3) world.set(x + dx, y, z + dz, class_2246.field_10503.method_9564());
                }
            }
        }
        for (int y = base; y < base + 5; y++) world.set(x, y, z, class_2246.field_10431.method_9564());
    }

    private static double sq(double v) { return v * v; }
}
