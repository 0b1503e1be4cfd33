// Stand-in for Minecraft's DimensionType: whether the dimension has a sky.
package net.minecraft;

public record class_2874(boolean comp_642) {
}
