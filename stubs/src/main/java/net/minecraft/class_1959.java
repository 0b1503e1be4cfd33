// Stand-in for Minecraft's Biome: a name and the grass, foliage and water colours it tints with.
package net.minecraft;

public class class_1959 {
    private final String name;
    private final int grass;
    private final int foliage;
    private final int water;

    public class_1959(String name, int grass, int foliage, int water) {
        this.name = name;
        this.grass = grass;
        this.foliage = foliage;
        this.water = water;
    }

    /** getGrassColorAt(x, z). */
    public int method_8711(double x, double z) { return grass; }
    /** getFoliageColor. */
    public int method_8698() { return foliage; }
    /** getWaterColor. */
    public int method_8687() { return water; }

    @Override
    public String toString() { return "Biome{" + name + "}"; }
}
