// Stand-in for Minecraft's JumpingMount: a mount whose jump the rider charges.
package net.minecraft;

public interface class_1316 {
    /** canJump. */
    boolean method_6153();
}
