// Stand-in for Minecraft's PlayerAbilities: flying, creative mode and the flying speed.
package net.minecraft;

public class class_1656 {
    /** flying, creativeMode. */
    public boolean field_7479;
    public boolean field_7478;
    private float flySpeed = 0.05F;

    /** getFlySpeed. */
    public float method_7252() { return flySpeed; }
}
