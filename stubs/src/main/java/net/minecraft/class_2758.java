// Stand-in for Minecraft's IntProperty.
package net.minecraft;

public class class_2758 extends class_2769<Integer> {
    public class_2758(int value) { super(value); }
}
