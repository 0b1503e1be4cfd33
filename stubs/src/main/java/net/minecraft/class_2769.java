// Stand-in for Minecraft's Property: a named block state property with the value a block's one state holds.
package net.minecraft;

public abstract class class_2769<T extends Comparable<T>> {
    final T value;

    protected class_2769(T value) { this.value = value; }
}
