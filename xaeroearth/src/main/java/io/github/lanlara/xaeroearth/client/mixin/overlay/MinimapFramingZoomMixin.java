package io.github.lanlara.xaeroearth.client.mixin.overlay;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import io.github.lanlara.xaeroearth.client.ui.NativeMinimapTerrain;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Frames Xaero's minimap zoom by the saved framing value while the 3D minimap is on. */
@Mixin(targets = "xaero.common.minimap.render.MinimapRenderer", remap = false)
abstract class MinimapFramingZoomMixin {
    @ModifyReturnValue(method = "getZoom", at = @At("RETURN"))
    private double earth$framedZoom(double zoom) {
        return NativeMinimapTerrain.zoom(zoom);
    }
}
