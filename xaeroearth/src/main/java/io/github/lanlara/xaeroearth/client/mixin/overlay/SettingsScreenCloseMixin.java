package io.github.lanlara.xaeroearth.client.mixin.overlay;

import io.github.lanlara.xaeroearth.client.ui.minimap.MinimapFraming;

import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xaero.lib.client.gui.GuiSettings;

/** Writes a pending framing zoom at once when a Xaero settings screen (where its slider lives) is removed. */
@Mixin(value = class_437.class, remap = false)
abstract class SettingsScreenCloseMixin {
    @Inject(method = "method_25432", at = @At("HEAD"))
    private void earth$saveFraming(CallbackInfo callback) {
        if ((Object) this instanceof GuiSettings) MinimapFraming.flush(true);
    }
}
