package io.github.lanlara.xaeroearth.client.mixin;

import io.github.lanlara.xaeroearth.client.ClientScreen;
import io.github.lanlara.xaeroearth.client.navigation.PlayerNavigation;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyboardHandler.class)
public abstract class NavigationKeyboardMixin {
    @Inject(
            method = "keyPress",
            at = @At("HEAD"),
            cancellable = true
    )
    private void earth$navigationInput(long window, int key, int scanCode, int action, int modifiers,
            CallbackInfo callback) {
        Minecraft minecraft = Minecraft.getInstance();
        // Escape is consumed when it cancels navigation.
        if (key == GLFW.GLFW_KEY_ESCAPE && action == GLFW.GLFW_PRESS
                && PlayerNavigation.cancelWithEscape()) {
            callback.cancel();
            return;
        }
        // All other keys pass through unless no screen is open and navigation is running.
        if (ClientScreen.screen(minecraft) != null || !PlayerNavigation.active()) {
            return;
        }
        Options keys = minecraft.options;
        // Only a press counts. The key is consumed only when the sprint request is accepted.
        if (action == GLFW.GLFW_PRESS && keys.keySprint.matches(key, scanCode)
                && PlayerNavigation.requestSprint()) {
            callback.cancel();
            return;
        }
        // Indices are 0 up, 1 left, 2 down, 3 right. Press, release and repeat are all forwarded.
        int movement = keys.keyUp.matches(key, scanCode) ? 0
                : keys.keyLeft.matches(key, scanCode) ? 1
                : keys.keyDown.matches(key, scanCode) ? 2
                : keys.keyRight.matches(key, scanCode) ? 3
                : -1;
        if (movement >= 0 && PlayerNavigation.manualMovement(movement, action)) {
            callback.cancel();
        }
    }
}
