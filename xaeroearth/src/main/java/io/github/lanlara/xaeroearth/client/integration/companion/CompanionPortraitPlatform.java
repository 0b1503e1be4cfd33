/*
 * Draws a living entity's model through class_490.method_2486, anchored at x and at y + size +
 * modelSize / 2; for example, y 50, size 10 and modelSize 18 give 69.
 */
package io.github.lanlara.xaeroearth.client.integration.companion;

import net.minecraft.class_1309;
import net.minecraft.class_332;
import net.minecraft.class_490;

final class CompanionPortraitPlatform {
    static void draw(
            class_332 graphics,
            class_1309 entity,
            int x,
            int y,
            int size,
            int modelSize
    ) {
        class_490.method_2486(
                graphics,
                x,
                y + size + modelSize / 2,
                modelSize,
                0,
                0,
                entity);
    }

    private CompanionPortraitPlatform() {
    }
}
