// Stand-in for Minecraft's TagKey: a named tag of blocks or fluids.
package net.minecraft;

public record class_6862<T>(String name) {
}
