// Stand-in for Minecraft's Screen: its size, the client it belongs to, the widgets it holds, init and removal.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_437 {
    private final List<Object> children = new ArrayList<>();
    protected final class_2561 field_22785;
    /** width and height. */
    public int field_22789;
    public int field_22790;
    protected class_310 field_22787;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    /** init(client, width, height). */
    public void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22789 = width;
        this.field_22790 = height;
        children.clear();
        method_25426();
    }

    /** addDrawableChild. */
    protected <T> T method_37063(T widget) {
        children.add(widget);
        return widget;
    }

    /** children. */
    public List<Object> method_25396() { return List.copyOf(children); }

    /** init(). */
    protected void method_25426() {}

    /** removed(). */
    public void method_25432() {}

    /** getTitle(). */
    public class_2561 method_25440() { return field_22785; }
}
