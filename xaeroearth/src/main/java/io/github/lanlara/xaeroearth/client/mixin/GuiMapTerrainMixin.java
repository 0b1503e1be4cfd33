package io.github.lanlara.xaeroearth.client.mixin;

import io.github.lanlara.xaeroearth.client.integration.companion.CompanionPortraits;
import io.github.lanlara.xaeroearth.client.ui.NativeMapTerrain;

import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xaero.map.gui.GuiMap;

/** Draws the Earth view and the companion portraits as the world map screen renders, before the screen's own widgets. */
@Mixin(value = GuiMap.class, remap = false)
abstract class GuiMapTerrainMixin {
    @Inject(method = "method_25394", at = @At("HEAD"))
    private void earth$terrain(class_332 context, int mouseX, int mouseY, float delta, CallbackInfo callback) {
        NativeMapTerrain.render((GuiMap) (Object) this, mouseX, mouseY);
        CompanionPortraits.draw((GuiMap) (Object) this, context, mouseX, mouseY, delta);
    }
}
