// Stand-in for Minecraft's AbstractTexture: a GL texture name.
package net.minecraft;

public class class_1044 {
    protected int glId;

    public class_1044(int glId) { this.glId = glId; }

    /** getGlId. */
    public int method_4624() { return glId; }
}
