/*
 * Wraps each call to the game renderer's render method so frame timing brackets both the window's
 * animation frame callback and the original render.
 */
package io.github.lanlara.kltytonui.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import io.github.lanlara.kltytonui.init.Window;
import io.github.lanlara.kltytonui.render.FrameTimingHud;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(GameRenderer.class)
public abstract class GameRendererFrameTimingMixin {

    @WrapMethod(method = "render(Lnet/minecraft/client/DeltaTracker;Z)V")
    private void kltytonui$measureFrame(DeltaTracker deltaTracker, boolean advanceGameTime, Operation<Void> original) {
        // Timing starts before the animation callback, so its cost counts toward the frame.
        FrameTimingHud.beginFrame();
        try {
            // Fire the window's animation frame before the game renders this frame.
            Window.window.fireAnimationFrame();
            original.call(deltaTracker, advanceGameTime);
        } finally {
            // Sits in finally so every beginFrame is matched even when the callback or render
            // throws.
            FrameTimingHud.endFrame();
        }
    }
}
