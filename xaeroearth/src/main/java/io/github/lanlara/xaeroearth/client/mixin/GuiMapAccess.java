/*
 * Mixin accessor interface that exposes GuiMap's right-click and camera fields as getters. remap =
 * false makes Mixin use the field names exactly as written, and the earth$ prefix keeps the added
 * methods apart from GuiMap's own members.
 */
package io.github.lanlara.xaeroearth.client.mixin;

import net.minecraft.class_1937;
import net.minecraft.class_5321;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

import xaero.map.gui.GuiMap;
import xaero.map.gui.dropdown.rightclick.GuiRightClickMenu;

/** Reads the world map's camera and its last right-click. */
@Mixin(value = GuiMap.class, remap = false)
public interface GuiMapAccess {
    @Accessor("rightClickX")
    int earth$rightClickX();

    @Accessor("rightClickY")
    int earth$rightClickY();

    @Accessor("rightClickZ")
    int earth$rightClickZ();

    @Accessor("rightClickDim")
    class_5321<class_1937> earth$rightClickDimension();

    @Accessor("rightClickMenu")
    GuiRightClickMenu earth$rightClickMenu();

    @Accessor("cameraX")
    double earth$cameraX();

    @Accessor("cameraZ")
    double earth$cameraZ();

    @Accessor("scale")
    double earth$scale();
}
