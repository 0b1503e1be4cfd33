// Stand-in for Minecraft's ActionResult.
package net.minecraft;

public enum class_1269 {
    field_5812, // SUCCESS
    field_5811; // PASS

    /** isAccepted. */
    public boolean method_23665() { return this == field_5812; }
}
