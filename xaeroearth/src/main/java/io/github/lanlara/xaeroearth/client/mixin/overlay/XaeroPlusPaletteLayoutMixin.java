/*
 * Gives the rest of the mod access to the XaeroPlus colour picker's entry boxes through
 * XaeroPlusColorPickerAccess. When Earth preferences are enabled and Xaero's GuiMap is the current
 * screen, it also narrows the width argument before the picker's constructor runs.
 */
package io.github.lanlara.xaeroearth.client.mixin.overlay;

import io.github.lanlara.xaeroearth.client.ClientScreen;
import io.github.lanlara.xaeroearth.client.EarthPreferences;
import io.github.lanlara.xaeroearth.client.integration.xaeroplus.XaeroPlusColorPickerAccess;

import net.minecraft.class_310;
import net.minecraft.class_342;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

import xaero.map.gui.GuiMap;

@Pseudo
@Mixin(targets = "xaeroplus.feature.drawing.ColorPickerWidget", remap = false)
abstract class XaeroPlusPaletteLayoutMixin implements XaeroPlusColorPickerAccess {

    @Shadow @Final private class_342[] colorEntryBoxes;

    @Override public class_342[] earth$colorEntryBoxes() { return colorEntryBoxes; }

    /**
     * ordinal = 2 picks the third int parameter, the width, and HEAD rewrites it before any
     * constructor code reads it.
     */
    @ModifyVariable(method = "<init>(IIILxaeroplus/util/Color;Ljava/util/function/Consumer;)V",
            at = @At("HEAD"), argsOnly = true, ordinal = 2, require = 0)
    private static int earth$fitPalette(int width) {
        if (!EarthPreferences.ENABLED.get()) return width;
        class_310 client = class_310.method_1551();
        if (!(ClientScreen.screen(client) instanceof GuiMap map)) return width;
        // Shrink the picker to what the map screen leaves free, but never below four "255" entry boxes.
        int minimum = 4 * (client.field_1772.method_1727("255") + 4) + 4;
        int fixedRows = 54;
        // The 12 and fixedRows pixels are taken off the screen height, with clamping at zero so
        // small screens do not go negative.
        int usableHeight = Math.max(0, map.field_22790 - 12 - fixedRows);
        int usableWidth = Math.max(0, map.field_22789 - 52);
        // Width is limited to 9/8 of the usable height, using long math so the product cannot
        // overflow. For example, on a 480x270 screen, height gives 204 * 9 / 8 = 229 and width
        // gives 428, so available is 229.
        int available = Math.min(usableWidth, (int) ((long) usableHeight * 9 / 8));
        // The result never exceeds the width that was asked for, so a requested width below the
        // minimum is kept as is. With a minimum of 88, a request of 300 on the screen above
        // becomes 229.
        return Math.min(width, Math.max(minimum, available));
    }
}
