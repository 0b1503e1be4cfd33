// Stand-in for Minecraft's ColorResolver: picks a tint colour (grass, foliage, water) from a biome at a position.
package net.minecraft;

@FunctionalInterface
public interface class_6539 {
    /** getColor(biome, x, z): 0xRRGGBB. */
    int method_23751(class_1959 biome, double x, double z);
}
