/*
 * Makes the client's method_1522 return MapPackTarget.current() whenever that is non-null. Code
 * asking for the main render target then draws into the map target instead.
 */
package io.github.lanlara.xaeroearth.client.mixin.shaderpack;

import io.github.lanlara.xaeroearth.client.render.shaderpack.MapPackTarget;

import net.minecraft.class_276;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_310.class)
abstract class MapPackMainTargetMixin {
    @Inject(method = "method_1522", at = @At("HEAD"), cancellable = true)
    private void earth$mapTarget(CallbackInfoReturnable<class_276> result) {
        class_276 target = MapPackTarget.current();
        // When no map target is current, the method is not cancelled and the original main target
        // is returned.
        if (target != null) result.setReturnValue(target);
    }
}
