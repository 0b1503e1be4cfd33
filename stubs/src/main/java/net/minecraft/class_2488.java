// Stand-in for Minecraft's SnowBlock: its LAYERS property (the stand-in's one snow state is a single layer).
package net.minecraft;

public final class class_2488 {
    /** LAYERS. */
    public static final class_2758 field_11518 = new class_2758(1);

    private class_2488() {}
}
