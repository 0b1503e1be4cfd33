/*
 * Injects at the head of three GuiMap handlers. Left-button press and release go to
 * CompanionMapSelection before the map's own code, and method_25432 clears the selection.
 */
package io.github.lanlara.xaeroearth.client.mixin;

import io.github.lanlara.xaeroearth.client.integration.companion.CompanionMapSelection;

import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import xaero.map.gui.GuiMap;

/**
 * Hands the world map's left clicks to the companion selection first; a click it takes is not
 * seen by the map. Closing the map drops the selection.
 */
@Mixin(value = GuiMap.class, remap = false)
abstract class GuiMapCompanionMixin {
    /**
     * Only button 0 is offered. When press takes it, setReturnValue cancels the rest of the
     * handler and reports the click as handled, so the map's own code does not run for it.
     */
    @Inject(method = "method_25402", at = @At("HEAD"), cancellable = true)
    private void earth$pressCompanions(double mouseX, double mouseY, int button, CallbackInfoReturnable<Boolean> callback) {
        if (button == 0 && CompanionMapSelection.press((GuiMap) (Object) this, mouseX, mouseY, class_437.method_25442())) {
            callback.setReturnValue(true);
        }
    }

    @Inject(method = "method_25406", at = @At("HEAD"), cancellable = true)
    private void earth$releaseCompanions(double mouseX, double mouseY, int button, CallbackInfoReturnable<Boolean> callback) {
        if (button == 0 && CompanionMapSelection.release((GuiMap) (Object) this, mouseX, mouseY)) {
            callback.setReturnValue(true);
        }
    }

    /**
     * Runs on every call, with no check of the button or of the screen's state.
     */
    @Inject(method = "method_25432", at = @At("HEAD"))
    private void earth$clearCompanions(CallbackInfo callback) {
        CompanionMapSelection.clear();
    }
}
