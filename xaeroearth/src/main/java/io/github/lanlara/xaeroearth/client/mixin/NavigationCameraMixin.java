package io.github.lanlara.xaeroearth.client.mixin;

import io.github.lanlara.xaeroearth.client.navigation.PlayerNavigation;

import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The camera reads the entity's view rotation between ticks; while the autopilot turns the player,
 * that rotation follows the autopilot's smoothed yaw and pitch instead.
 */
@Mixin(class_1297.class)
abstract class NavigationCameraMixin {
    @Inject(method = "method_5705", at = @At("RETURN"), cancellable = true)
    private void earth$navigationYaw(float partialTick, CallbackInfoReturnable<Float> result) {
        result.setReturnValue(PlayerNavigation.cameraYaw((class_1297) (Object) this, partialTick, result.getReturnValueF()));
    }

    @Inject(method = "method_5695", at = @At("RETURN"), cancellable = true)
    private void earth$navigationPitch(float partialTick, CallbackInfoReturnable<Float> result) {
        result.setReturnValue(PlayerNavigation.cameraPitch((class_1297) (Object) this, partialTick, result.getReturnValueF()));
    }
}
