package io.github.lanlara.xaeroearth.client.mixin;

import io.github.lanlara.xaeroearth.client.mapmark.MapAnnotations;
import io.github.lanlara.xaeroearth.client.ui.measurement.MapRuler;

import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xaero.map.gui.GuiMap;

/**
 * Drops the mark being drawn and the ruler when a world map screen is closed. The mark editor opened over the map
 * does not close it, so neither is lost there.
 */
@Mixin(value = class_437.class, remap = false)
abstract class GuiMapCloseMixin {
    @Inject(method = "method_25419", at = @At("HEAD"))
    private void earth$close(CallbackInfo callback) {
        if ((Object) this instanceof GuiMap map) {
            MapAnnotations.cancel(map);
            MapRuler.clear();
        }
    }
}
