// Stand-in for Minecraft's LightType.
package net.minecraft;

public enum class_1944 {
    /** SKY, BLOCK. */
    field_9284,
    field_9282
}
