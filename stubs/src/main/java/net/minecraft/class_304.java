// Stand-in for Minecraft's KeyBinding: a named key with a GLFW key code and a held state.
package net.minecraft;

public class class_304 {
    private final int code;
    private boolean pressed;

    public class_304(String translationKey, int code, String category) {
        this.code = code;
    }

    /** matchesKey(keyCode, scanCode). */
    public boolean method_1417(int keyCode, int scanCode) { return keyCode == code; }

    /** setPressed. */
    public void method_23481(boolean pressed) { this.pressed = pressed; }

    /** isPressed. */
    public boolean method_1434() { return pressed; }

}
