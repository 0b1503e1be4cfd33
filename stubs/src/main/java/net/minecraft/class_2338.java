// Stand-in for Minecraft's BlockPos.
package net.minecraft;

/**
 * Block position; the offset methods such as up and down return new positions.
 */
public class class_2338 extends class_2382 {
    /** ORIGIN. */
    public static final class_2338 field_10980 = new class_2338(0, 0, 0);

    public class_2338(int x, int y, int z) { super(x, y, z); }

    /** ofFloored(x, y, z). */
    public static class_2338 method_49637(double x, double y, double z) {
        return new class_2338(class_3532.method_15357(x), class_3532.method_15357(y), class_3532.method_15357(z));
    }

    /** toImmutable. */
    public class_2338 method_10062() { return this; }
    /** down. */
    public class_2338 method_10074() { return method_10069(0, -1, 0); }
    /** up. */
    public class_2338 method_10084() { return method_10069(0, 1, 0); }
    /** add(dx, dy, dz). */
    public class_2338 method_10069(int dx, int dy, int dz) {
        return new class_2338(method_10263() + dx, method_10264() + dy, method_10260() + dz);
    }
}
