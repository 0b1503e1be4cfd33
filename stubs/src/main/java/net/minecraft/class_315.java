// Stand-in for Minecraft's GameOptions: the movement key bindings with their default keys, and the biome blend radius.
package net.minecraft;

import org.lwjgl.glfw.GLFW;

public class class_315 {
    /**
     * Only the seven movement bindings exist here, so allKeys below holds just them, while the
     * game's lists every key binding.
     */
    public final class_304 field_1894 = new class_304("key.forward", GLFW.GLFW_KEY_W, "key.categories.movement");
    public final class_304 field_1913 = new class_304("key.left", GLFW.GLFW_KEY_A, "key.categories.movement");
    public final class_304 field_1881 = new class_304("key.back", GLFW.GLFW_KEY_S, "key.categories.movement");
    public final class_304 field_1849 = new class_304("key.right", GLFW.GLFW_KEY_D, "key.categories.movement");
    public final class_304 field_1903 = new class_304("key.jump", GLFW.GLFW_KEY_SPACE, "key.categories.movement");
    public final class_304 field_1832 = new class_304("key.sneak", GLFW.GLFW_KEY_LEFT_SHIFT, "key.categories.movement");
    public final class_304 field_1867 = new class_304("key.sprint", GLFW.GLFW_KEY_LEFT_CONTROL, "key.categories.movement");
    /** allKeys. */
    public final class_304[] field_1839 = {field_1894, field_1913, field_1881, field_1849, field_1903, field_1832, field_1867};
    private final class_7172<Integer> biomeBlendRadius = new class_7172<>(2);

    /** getBiomeBlendRadius: 0 to 7 blocks, 2 by default. */
    public class_7172<Integer> method_41805() { return biomeBlendRadius; }
}
