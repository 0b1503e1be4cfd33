/*
 * Builds and caches the render pipelines for drawing a background texture and for background
 * shaders. texture() builds its pipeline once, on first call, and keeps it in a static field.
 * adapt() gives each distinct source pipeline one derived copy that uses the background shaders
 * and a BackgroundParams uniform buffer. shader() applies adapt() to the registry's filter-copy
 * pipeline.
 */
package io.github.lanlara.kltytonui.neoforge;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DestFactor;
import com.mojang.blaze3d.platform.SourceFactor;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

final class BackgroundPipelines {
	/**
	 * Keyed by object identity, not equals, so two equal but separate source pipelines each get
	 * their own derived copy.
	 */
	private static final Map<RenderPipeline, RenderPipeline> PIPELINES = new IdentityHashMap<>();
	private static RenderPipeline texturePipeline;

	static RenderPipeline texture() {
		RenderPipeline result = texturePipeline;
		// Built lazily and reused on every later call.
		if (result == null) {
			Identifier shader = Identifier.fromNamespaceAndPath("kltytonui", "core/filter_copy");
			result = RenderPipeline
				.builder(RenderPipelines.MATRICES_PROJECTION_SNIPPET)
				.withLocation(Identifier.fromNamespaceAndPath("kltytonui", "pipeline/screen_texture"))
				.withVertexShader(shader)
				.withFragmentShader(shader)
				.withSampler("Sampler0")
				.withVertexFormat(DefaultVertexFormat.POSITION_TEX, VertexFormat.Mode.QUADS)
				.withDepthStencilState(Optional.empty())
				.withColorTargetState(new ColorTargetState(Optional.of(new BlendFunction(
					SourceFactor.ONE,
					DestFactor.ONE_MINUS_SRC_ALPHA
				)), 15))
				.withCull(false)
				.build();
			texturePipeline = result;
		}
		return result;
	}

	static RenderPipeline shader() {
		return adapt(PipelineRegistry.getFilterCopy());
	}

	static RenderPipeline adapt(RenderPipeline source) {
		// The location suffix is the map size before insertion, so the first adapted pipeline is
		// background_0 and the second background_1.
		return PIPELINES.computeIfAbsent(source, key -> key.toBuilder()
			.withLocation(Identifier.fromNamespaceAndPath("kltytonui", "pipeline/background_" + PIPELINES.size()))
			.withVertexShader(Identifier.fromNamespaceAndPath("kltytonui", "core/background"))
			.withFragmentShader(Identifier.fromNamespaceAndPath("kltytonui", "core/background"))
			.withUniform("BackgroundParams", UniformType.UNIFORM_BUFFER)
			.build());
	}
}
