// Stand-in for Minecraft's MathHelper.
package net.minecraft;

public final class class_3532 {
    private class_3532() {}

    /** clamp(double). */
    public static double method_15350(double value, double min, double max) { return value < min ? min : Math.min(value, max); }
    /** clamp(float). */
    public static float method_15363(float value, float min, float max) { return value < min ? min : Math.min(value, max); }
    /** wrapDegrees(float): into [-180, 180). */
    public static float method_15393(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) wrapped -= 360.0F;
        if (wrapped < -180.0F) wrapped += 360.0F;
        return wrapped;
    }
    /** approximatelyEquals(float, float). */
    public static boolean method_15347(float a, float b) { return Math.abs(b - a) < 1.0E-5F; }
    /** floor(double). */
    public static int method_15357(double value) { return (int)Math.floor(value); }
    /** lerp(delta, start, end), double. */
    public static double method_16436(double delta, double start, double end) { return start + delta * (end - start); }
    /** lerp(delta, start, end), float. */
    public static float method_16439(float delta, float start, float end) { return start + delta * (end - start); }
}
