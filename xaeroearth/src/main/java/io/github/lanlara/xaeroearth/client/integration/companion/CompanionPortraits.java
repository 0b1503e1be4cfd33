/*
 * Draws the companion portraits and the drag-selection box over the world map each frame. It first
 * passes the cursor to drag, then asks frame for the sorted portraits and draws each one as a
 * square, green when selected, holding either a clipped entity model or an item icon. The box is
 * drawn last as a translucent fill with one-pixel edges.
 */
package io.github.lanlara.xaeroearth.client.integration.companion;

import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_332;

import xaero.map.gui.GuiMap;

public final class CompanionPortraits {
    public static void draw(
            GuiMap map,
            class_332 graphics,
            int mouseX,
            int mouseY,
            float partialTicks
    ) {
        // Called before frame so the box drawn below matches the current cursor.
        CompanionMapSelection.drag(mouseX, mouseY);
        for (CompanionMapSelection.Portrait portrait :
                CompanionMapSelection.frame(map, partialTicks)) {
            int px = portrait.x() - CompanionMapSelection.PORTRAIT_RADIUS;
            int py = portrait.y();
            // ARGB colors: opaque green when selected, a nearly opaque dark fill otherwise.
            int color = portrait.selected() ? 0xff75db64 : 0xe8242220;
            // With radius 10, the square spans 22 pixels, from x - 11 to x + 11.
            graphics.method_25294(px - 1,
                    py - CompanionMapSelection.PORTRAIT_RADIUS - 1,
                    px + 2 * CompanionMapSelection.PORTRAIT_RADIUS + 1,
                    py + CompanionMapSelection.PORTRAIT_RADIUS + 1, color);
            if (portrait.entity()
                    instanceof class_1309 living) {
                // Example: height 1.95 gives 18 / 1.95, or 9; height 0.5 is clamped to 0.75 and
                // gives 24. The minimum is 2.
                int modelSize = Math.max(2, (int) (18 / Math.max(0.75, living.method_17682())));
                // Clips the model to the portrait square; the finally block pops the clip even if
                // drawing throws.
                graphics.method_44379(
                        px,
                        py - CompanionMapSelection.PORTRAIT_RADIUS,
                        px + CompanionMapSelection.PORTRAIT_RADIUS * 2,
                        py + CompanionMapSelection.PORTRAIT_RADIUS);
                try {
                    CompanionPortraitPlatform.draw(
                            graphics,
                            living,
                            portrait.x(),
                            py,
                            CompanionMapSelection.PORTRAIT_RADIUS,
                            modelSize);
                } finally {
                    graphics.method_44380();
                }
                continue;
            }
            // Entities that are not living get an item icon, with a fixed fallback when
            // method_31480 is null or empty.
            class_1799 icon = portrait.entity().method_31480();
            if (icon == null || icon.method_7960()) {
                icon = new class_1799(class_1802.field_8175);
            }
            // Offsets by 8 to centre a 16-pixel item on the portrait point.
            graphics.method_51427(icon, portrait.x() - 8, py - 8);
        }
        CompanionMapSelection.Box box = CompanionMapSelection.box();
        if (box != null) {
            graphics.method_25294(box.left(), box.top(), box.right(), box.bottom(), 0x4075db64);
            graphics.method_25294(box.left(), box.top(), box.right(), box.top() + 1, 0xff75db64);
            graphics.method_25294(box.left(), box.bottom() - 1, box.right(), box.bottom(), 0xff75db64);
            graphics.method_25294(box.left(), box.top(), box.left() + 1, box.bottom(), 0xff75db64);
            graphics.method_25294(box.right() - 1, box.top(), box.right(), box.bottom(), 0xff75db64);
        }
    }

    private CompanionPortraits() {
    }
}
