package io.github.lanlara.xaeroearth.client.mixin;

import io.github.lanlara.xaeroearth.api.client.EarthMapProjection;
import io.github.lanlara.xaeroearth.client.mapmark.MapAnnotations;
import io.github.lanlara.xaeroearth.client.ui.measurement.MapRuler;

import net.minecraft.class_243;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import xaero.map.gui.GuiMap;

/**
 * Hands the world map's left button to the mark being drawn, and the terrain point under the pointer to the mark
 * and ruler previews. The right button stays the map's, so its menu still opens while a mark is drawn.
 */
@Mixin(value = GuiMap.class, remap = false)
abstract class GuiMapMouseMixin {
    @Inject(method = "method_25402", at = @At("HEAD"), cancellable = true)
    private void earth$click(double mouseX, double mouseY, int button, CallbackInfoReturnable<Boolean> callback) {
        if (button == 0 && MapAnnotations.click((GuiMap) (Object) this, mouseX, mouseY)) callback.setReturnValue(true);
    }

    @Inject(method = "method_25403", at = @At("HEAD"))
    private void earth$drag(double mouseX, double mouseY, int button, double deltaX, double deltaY,
            CallbackInfoReturnable<Boolean> callback) {
        if (button == 0) MapAnnotations.drag((GuiMap) (Object) this, mouseX, mouseY);
    }

    @Inject(method = "method_25406", at = @At("HEAD"), cancellable = true)
    private void earth$release(double mouseX, double mouseY, int button, CallbackInfoReturnable<Boolean> callback) {
        if (button == 0 && MapAnnotations.release((GuiMap) (Object) this, mouseX, mouseY)) callback.setReturnValue(true);
    }

    @Inject(method = "method_16014", at = @At("HEAD"))
    private void earth$move(double mouseX, double mouseY, CallbackInfo callback) {
        GuiMap map = (GuiMap) (Object) this;
        class_243 point = EarthMapProjection.pick(map, mouseX, mouseY);
        MapAnnotations.cursor(map, point);
        MapRuler.preview(map, point);
    }
}
