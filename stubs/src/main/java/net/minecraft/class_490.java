// Stand-in for Minecraft's InventoryScreen: only its entity model drawing, which the stand-in DrawContext records.
package net.minecraft;

public class class_490 {
    /** drawEntity(context, x, y, size, mouseX, mouseY, entity): the model standing on (x, y), size pixels per block. */
    public static void method_2486(class_332 context, int x, int y, int size, float mouseX, float mouseY, class_1309 entity) {
        context.draw(String.format("model of entity %d at (%d, %d) size %d", entity.method_5628(), x, y, size));
    }
}
