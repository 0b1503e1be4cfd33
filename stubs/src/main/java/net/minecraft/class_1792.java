// Stand-in for Minecraft's Item: an item kind, told apart by identity.
package net.minecraft;

public class class_1792 implements class_1935 {
    private final String name;

    public class_1792(String name) { this.name = name; }

    @Override
    public class_1792 method_8389() { return this; }

    @Override
    public String toString() { return name; }
}
