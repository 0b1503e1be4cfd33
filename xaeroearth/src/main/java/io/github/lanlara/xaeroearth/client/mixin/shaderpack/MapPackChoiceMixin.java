/*
 * Adds a toggle button to the Iris shader pack screen, under either of its package names, at the
 * end of the screen's init. This happens only when GlMapShaderPackRenderer.available() is true.
 * Each click flips the SHADER_PACK preference, saves preferences, and relabels the button from the
 * new value.
 */
package io.github.lanlara.xaeroearth.client.mixin.shaderpack;

import io.github.lanlara.xaeroearth.client.EarthPreferences;
import io.github.lanlara.xaeroearth.client.render.shaderpack.GlMapShaderPackRenderer;

import net.minecraft.class_2561;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = {"net.irisshaders.iris.gui.screen.ShaderPackScreen",
        "net.coderbot.iris.gui.screen.ShaderPackScreen"}, remap = false)
abstract class MapPackChoiceMixin extends class_437 {
    protected MapPackChoiceMixin(class_2561 title) {
        super(title);
    }

    // Lists init under the names it can have in different mappings. require = 0 lets the screen
    // open unchanged when none of them match.
    @Inject(method = {"init()V", "m_7856_()V", "method_25426()V"}, at = @At("TAIL"), require = 0)
    private void earth$mapShaderOption(CallbackInfo callback) {
        if (!GlMapShaderPackRenderer.available()) return;
        method_37063(class_4185.method_46430(earth$shaderLabel(), button -> {
            EarthPreferences.SHADER_PACK.set(!EarthPreferences.SHADER_PACK.get());
            EarthPreferences.save();
            // Relabelling after the set makes the button show the state just stored, not the old
            // one.
            button.method_25355(earth$shaderLabel());
        }).method_46434(6, 6, Math.min(150, Math.max(80, field_22789 / 3)), 20).method_46431());
    }

    @Unique
    private static class_2561 earth$shaderLabel() {
        return class_2561.method_43471(EarthPreferences.SHADER_PACK.get()
                ? "xaeroearth.shader_pack.enabled" : "xaeroearth.shader_pack.disabled");
    }
}
