// Stand-in for Minecraft's Camera: where the world is rendered from.
package net.minecraft;

public class class_4184 {
    private class_243 pos = class_243.field_1353;

    /** getPos. */
    public class_243 method_19326() { return pos; }

    /** Host side: moves the camera. */
    public void setPos(class_243 pos) { this.pos = pos; }
}
