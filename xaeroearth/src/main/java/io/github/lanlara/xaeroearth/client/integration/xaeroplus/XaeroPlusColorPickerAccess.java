package io.github.lanlara.xaeroearth.client.integration.xaeroplus;

import net.minecraft.class_342;

/** Exposes the color entry boxes of the XaeroPlus color picker. */
public interface XaeroPlusColorPickerAccess {
    /**
     * Returns the color entry boxes of the picker.
     */
    class_342[] earth$colorEntryBoxes();
}
