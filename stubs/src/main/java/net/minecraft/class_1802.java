// Stand-in for Minecraft's Items: the item kinds the mod and the host's movement step use.
package net.minecraft;

public final class class_1802 {
    public static final class_1792 field_8162 = new class_1792("air");
    public static final class_1792 field_8639 = new class_1792("firework_rocket");
    public static final class_1792 field_8833 = new class_1792("elytra");
    /** SADDLE: the icon of a companion without an item of its own. */
    public static final class_1792 field_8175 = new class_1792("saddle");

    private class_1802() {}
}
