// Stand-in for Minecraft's ButtonWidget: a labelled button with bounds that runs its action when pressed.
package net.minecraft;

/**
 * Unlike Minecraft's ButtonWidget, which is a ClickableWidget, this stub does not extend
 * class_339, so it has no visibility flag and its bounds are fixed public fields.
 */
public class class_4185 {
    private class_2561 message;
    private final class_4241 action;
    /** x, y, width, height. */
    public final int x;
    public final int y;
    public final int width;
    public final int height;

    private class_4185(class_2561 message, class_4241 action, int x, int y, int width, int height) {
        this.message = message;
        this.action = action;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** builder(message, onPress). */
    public static class_7840 method_46430(class_2561 message, class_4241 action) { return new class_7840(message, action); }

    /** setMessage, getMessage. */
    public void method_25355(class_2561 message) { this.message = message; }
    public class_2561 method_25369() { return message; }

    /** onPress. */
    public void method_25306() { action.onPress(this); }

    /** ButtonWidget.PressAction. */
    @FunctionalInterface
    public interface class_4241 {
        void onPress(class_4185 button);
    }

    /** ButtonWidget.Builder. */
    public static final class class_7840 {
        private final class_2561 message;
        private final class_4241 action;
        private int x, y, width = 150, height = 20;

        private class_7840(class_2561 message, class_4241 action) {
            this.message = message;
            this.action = action;
        }

        /** dimensions(x, y, width, height). */
        public class_7840 method_46434(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        /** build. */
        public class_4185 method_46431() { return new class_4185(message, action, x, y, width, height); }
    }
}
