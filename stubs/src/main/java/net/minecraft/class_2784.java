// Stand-in for Minecraft's WorldBorder: a square centred on the origin.
package net.minecraft;

public class class_2784 {
    private final double size = 5.9999968E7;

    /** contains(box). */
    public boolean method_11966(class_238 box) {
        double half = size / 2;
        return box.field_1320 > -half && box.field_1323 < half && box.field_1324 > -half && box.field_1321 < half;
    }
}
