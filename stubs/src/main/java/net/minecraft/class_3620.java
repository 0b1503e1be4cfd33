// Stand-in for Minecraft's MapColor: the colour a block shows on maps.
package net.minecraft;

public final class class_3620 {
    /** color: 0xRRGGBB. */
    public final int field_16011;

    class_3620(int color) { this.field_16011 = color; }
}
