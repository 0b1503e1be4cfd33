// Stand-in for Minecraft's Screen: its size, the client it belongs to, the widgets it holds, init, close and
// removal.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import org.lwjgl.glfw.GLFW;

public class class_437 {
    private final List<Object> children = new ArrayList<>();
    protected final class_2561 field_22785;
    /** width and height. */
    public int field_22789;
    public int field_22790;
    protected class_310 field_22787;
    /** textRenderer. */
    protected class_327 field_22793;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    /** init(client, width, height). */
    public void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22789 = width;
        this.field_22790 = height;
        this.field_22793 = client.field_1772;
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

    /** hoveredElement(x, y): the widget under the pointer. */
    public Optional<Object> method_19355(double mouseX, double mouseY) {
        return children.stream().filter(widget -> widget instanceof class_339 clickable
                ? clickable.method_25405(mouseX, mouseY)
                : widget instanceof class_4185 button && mouseX >= button.x && mouseY >= button.y
                        && mouseX < button.x + button.width && mouseY < button.y + button.height).findFirst();
    }

    /** close: back to the game. */
    public void method_25419() { field_22787.method_1507(null); }

    /** init(). */
    protected void method_25426() {}

    /** removed(). */
    public void method_25432() {}

    /** hasShiftDown: either shift key is held. */
    public static boolean method_25442() {
        class_309 keyboard = class_310.method_1551().field_1774;
        return keyboard.held(GLFW.GLFW_KEY_LEFT_SHIFT) || keyboard.held(GLFW.GLFW_KEY_RIGHT_SHIFT);
    }

    /** getTitle(). */
    public class_2561 method_25440() { return field_22785; }
}
