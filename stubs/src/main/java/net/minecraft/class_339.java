// Stand-in for Minecraft's ClickableWidget: a widget's box, visibility and its message.
package net.minecraft;

public abstract class class_339 {
    /** x, y (through getX/getY in the game), width, height. */
    protected int x;
    protected int y;
    protected int field_22758;
    protected int field_22759;
    /** visible. */
    public boolean field_22764 = true;
    private class_2561 message;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.field_22758 = width;
        this.field_22759 = height;
        this.message = message;
    }

    /** getMessage. */
    public class_2561 method_25369() { return message; }

    /** isMouseOver(x, y). */
    public boolean method_25405(double mouseX, double mouseY) {
        return field_22764 && mouseX >= x && mouseY >= y && mouseX < x + field_22758 && mouseY < y + field_22759;
    }

    /** Host side: a click on the widget. */
    public void click() {}
}
