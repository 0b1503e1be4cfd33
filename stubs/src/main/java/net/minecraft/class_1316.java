// Stand-in for Minecraft's JumpingMount: a mount whose jump the rider charges.
package net.minecraft;

public interface class_1316 {
    /** canJump. */
    boolean method_6153();
    /** setJumpStrength: the charged jump in hundredths, handed over when the rider lets go of jump. */
    void method_6154(int strength);
}
