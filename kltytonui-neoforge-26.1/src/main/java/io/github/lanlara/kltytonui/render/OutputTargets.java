/*
 * Holds the render target that UI output should go to, shared through one static field. KUI_OUTPUT
 * resolves its target lazily through currentTarget(), which falls back to the game's main target.
 * pushBufferTarget() points RenderSystem's output overrides at the current target and returns a
 * scope that restores the previous overrides.
 */
package io.github.lanlara.kltytonui.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;

import io.github.lanlara.kltytonui.spi.KuiRenderService;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.OutputTarget;

public final class OutputTargets {
	private static RenderTarget current;
	public static final OutputTarget KUI_OUTPUT = new OutputTarget(
		"kltytonui_output",
		OutputTargets::currentTarget
	);

	private OutputTargets() {
	}

	public static void setCurrent(RenderTarget target) {
		current = target;
	}

	public static KuiRenderService.RenderStateScope pushBufferTarget(RenderTarget mainTarget) {
		RenderTarget target = current;
		// With no target set, or the main target set, the overrides are left alone.
		if (target == null || target == mainTarget) {
			return KuiRenderService.RenderStateScope.NOOP;
		}
		GpuTextureView color = RenderSystem.outputColorTextureOverride;
		GpuTextureView depth = RenderSystem.outputDepthTextureOverride;
		RenderSystem.outputColorTextureOverride = target.getColorTextureView();
		RenderSystem.outputDepthTextureOverride = target.getDepthTextureView();
		// Closing this scope restores the overrides saved before the swap, so nested pushes unwind
		// in order.
		return () -> {
			RenderSystem.outputColorTextureOverride = color;
			RenderSystem.outputDepthTextureOverride = depth;
		};
	}

	public static RenderTarget rawCurrentTarget() {
		return current;
	}

	public static RenderTarget currentTarget() {
		RenderTarget target = current;
		if (target != null) return target;
		try {
			return Minecraft.getInstance().getMainRenderTarget();
		} catch (RuntimeException | LinkageError ignored) {
			return null;
		}
	}
}
