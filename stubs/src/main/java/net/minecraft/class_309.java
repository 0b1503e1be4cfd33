// Stand-in for Minecraft's Keyboard: it remembers the keys held; a key event closes the open screen on Escape, otherwise sets the matching
// key bindings held (press and repeat) or released.
package net.minecraft;

import org.lwjgl.glfw.GLFW;

public class class_309 {
    private final class_310 client;
    private final java.util.Set<Integer> held = new java.util.HashSet<>();

    public class_309(class_310 client) {
        this.client = client;
    }

    /** Host side: whether a key is held (what GLFW reports for the window). */
    public boolean held(int key) { return held.contains(key); }

    /** onKey(window, key, scancode, action, modifiers). */
    public void method_1466(long window, int key, int scancode, int action, int modifiers) {
        if (action == GLFW.GLFW_RELEASE) held.remove(key);
        else held.add(key);
        if (client.field_1755 != null) {
            if (key == GLFW.GLFW_KEY_ESCAPE && action == GLFW.GLFW_PRESS) client.method_1507(null);
            return;
        }
        for (class_304 binding : client.field_1690.field_1839) {
            if (binding.method_1417(key, scancode)) binding.method_23481(action != GLFW.GLFW_RELEASE);
        }
    }
}
