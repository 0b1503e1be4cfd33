/*
 * Holds a mutable static render target that the KUI_OUTPUT output target resolves on demand
 * through currentTarget.
 */
package io.github.lanlara.kltytonui.render;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.OutputTarget;

public final class OutputTargets {
    private static RenderTarget current;
    /**
     * The method reference defers the lookup, so each use sees the target set at that moment.
     */
    public static final OutputTarget KUI_OUTPUT = new OutputTarget("kltytonui_output", OutputTargets::currentTarget);

    private OutputTargets() {
    }

    public static void setCurrent(RenderTarget target) {
        current = target;
    }

    public static RenderTarget rawCurrentTarget() {
        return current;
    }

    public static RenderTarget currentTarget() {
        RenderTarget target = current;
        if (target != null) {
            return target;
        }
        // The main render target is only the fallback when nothing was set; a missing client
        // yields null rather than an exception.
        try {
            return Minecraft.getInstance().getMainRenderTarget();
        } catch (RuntimeException | LinkageError ignored) {
            // The Minecraft client may be unavailable; no target then.
            return null;
        }
    }
}
