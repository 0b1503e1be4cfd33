// Stand-in for Minecraft's GameRenderer: the camera and the lightmap.
package net.minecraft;

public class class_757 {
    private final class_4184 camera = new class_4184();
    private final class_765 lightmap = new class_765();

    /** getCamera. */
    public class_4184 method_19418() { return camera; }

    /** getLightmapTextureManager. */
    public class_765 method_22974() { return lightmap; }
}
