/*
 * Intercepts keyboard input for player navigation before vanilla handling. Escape can cancel
 * navigation, and while navigation is active with no screen open, the sprint binding and the four
 * movement bindings are handed to PlayerNavigation. A key is consumed only when the matching
 * PlayerNavigation call returns true; otherwise it reaches vanilla code unchanged.
 */
package io.github.lanlara.xaeroearth.client.mixin;

import io.github.lanlara.xaeroearth.client.ClientScreen;
import io.github.lanlara.xaeroearth.client.navigation.PlayerNavigation;

import net.minecraft.class_309;
import net.minecraft.class_310;
import net.minecraft.class_315;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_309.class)
public abstract class NavigationKeyboardMixin {
    @Inject(
            method = "method_1466",
            at = @At("HEAD"),
            cancellable = true
    )
    private void earth$navigationInput(long window, int key, int scanCode, int action, int modifiers,
            CallbackInfo callback) {
        class_310 minecraft = class_310.method_1551();
        // Escape is consumed when it cancels navigation.
        if (key == GLFW.GLFW_KEY_ESCAPE && action == GLFW.GLFW_PRESS
                && PlayerNavigation.cancelWithEscape()) {
            callback.cancel();
            return;
        }
        if (ClientScreen.screen(minecraft) != null || !PlayerNavigation.active()) {
            return;
        }
        class_315 keys = minecraft.field_1690;
        // The sprint binding reacts to presses only, while movement keys below also pass releases
        // and repeats.
        if (action == GLFW.GLFW_PRESS && keys.field_1867.method_1417(key, scanCode)
                && PlayerNavigation.requestSprint()) {
            callback.cancel();
            return;
        }
        // Press, release and repeat are all forwarded.
        int movement = keys.field_1894.method_1417(key, scanCode) ? PlayerNavigation.FORWARD_KEY
                : keys.field_1913.method_1417(key, scanCode) ? PlayerNavigation.LEFT_KEY
                : keys.field_1881.method_1417(key, scanCode) ? PlayerNavigation.BACK_KEY
                : keys.field_1849.method_1417(key, scanCode) ? PlayerNavigation.RIGHT_KEY
                : -1;
        // The first binding that matches, in forward, left, back, right order, is used; -1 means
        // none matched and the key passes through. Otherwise manualMovement decides whether
        // vanilla sees the key.
        if (movement >= 0 && PlayerNavigation.manualMovement(movement, action)) {
            callback.cancel();
        }
    }
}
