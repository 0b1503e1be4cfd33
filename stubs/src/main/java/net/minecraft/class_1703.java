// Stand-in for Minecraft's ScreenHandler: an open container's sync id.
package net.minecraft;

public class class_1703 {
    /** syncId. */
    public final int field_7763;

    public class_1703(int syncId) { this.field_7763 = syncId; }
}
