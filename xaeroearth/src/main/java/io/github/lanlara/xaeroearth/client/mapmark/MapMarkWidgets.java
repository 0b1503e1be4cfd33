/*
 * Builds a game button at the given position and width with a fixed height of 20; pressing it runs
 * onPress and ignores the button argument.
 */
package io.github.lanlara.xaeroearth.client.mapmark;

import net.minecraft.class_2561;
import net.minecraft.class_4185;

/** Widgets of the mark screens. */
final class MapMarkWidgets {
    static class_4185 button(class_2561 label, int x, int y, int width, Runnable onPress) {
        return class_4185.method_46430(label, button -> onPress.run()).method_46434(x, y, width, 20).method_46431();
    }

    private MapMarkWidgets() {
    }
}
