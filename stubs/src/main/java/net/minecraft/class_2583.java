// Stand-in for Minecraft's Style: only the text colour.
package net.minecraft;

public final class class_2583 {
    /** EMPTY. */
    public static final class_2583 field_24360 = new class_2583(null);
    private final class_5251 color;

    private class_2583(class_5251 color) { this.color = color; }

    /** getColor: null when the text has no colour. */
    public class_5251 method_10973() { return color; }
    /** withColor. */
    public class_2583 method_27703(class_5251 color) { return new class_2583(color); }
}
