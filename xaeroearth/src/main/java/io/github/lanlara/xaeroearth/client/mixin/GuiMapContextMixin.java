/*
 * Appends the mod's entries to the list GuiMap builds for its right-click menu.
 */
package io.github.lanlara.xaeroearth.client.mixin;

import io.github.lanlara.xaeroearth.client.ui.MapContextActions;

import java.util.ArrayList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import xaero.map.gui.GuiMap;
import xaero.map.gui.dropdown.rightclick.RightClickOption;

/** Adds the mod's entries after Xaero's own in the world map's right-click menu. */
@Mixin(value = GuiMap.class, remap = false)
abstract class GuiMapContextMixin {
    /**
     * At RETURN the list already holds Xaero's options, and MapContextActions.add changes that
     * same list instance, so the caller gets the added entries after them.
     */
    @Inject(method = "getRightClickOptions", at = @At("RETURN"))
    private void earth$options(CallbackInfoReturnable<ArrayList<RightClickOption>> callback) {
        MapContextActions.add((GuiMap) (Object) this, callback.getReturnValue());
    }
}
