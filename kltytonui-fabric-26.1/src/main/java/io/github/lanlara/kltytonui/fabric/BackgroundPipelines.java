/*
 * Builds and caches render pipelines for background drawing. texture lazily builds one pipeline
 * that draws a position and texture quad with premultiplied alpha blending and no depth state.
 * adapt derives from a given pipeline a variant that uses the background shaders, keeping its
 * vertex format, depth, color target and culling, and adds a sampler and a BackgroundParams
 * uniform buffer. shader applies adapt to the filter copy pipeline.
 */
package io.github.lanlara.kltytonui.fabric;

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
     * Keys are compared by identity, so each distinct pipeline object gets exactly one adapted
     * variant.
     */
    private static final Map<RenderPipeline, RenderPipeline> PIPELINES = new IdentityHashMap<>();
    private static RenderPipeline texturePipeline;

    static RenderPipeline texture() {
        RenderPipeline pipeline = texturePipeline;
        // Built on first use and reused after that.
        if (pipeline == null) {
            Identifier shader = Identifier.fromNamespaceAndPath("kltytonui", "core/filter_copy");
            pipeline = RenderPipeline.builder(RenderPipelines.MATRICES_PROJECTION_SNIPPET)
                    .withLocation(Identifier.fromNamespaceAndPath("kltytonui", "pipeline/screen_texture"))
                    .withVertexShader(shader).withFragmentShader(shader).withSampler("Sampler0")
                    .withVertexFormat(DefaultVertexFormat.POSITION_TEX, VertexFormat.Mode.QUADS)
                    .withDepthStencilState(Optional.empty())
                    .withColorTargetState(new ColorTargetState(
                            Optional.of(new BlendFunction(SourceFactor.ONE, DestFactor.ONE_MINUS_SRC_ALPHA)), 0xF))
                    .withCull(false).build();
            texturePipeline = pipeline;
        }
        return pipeline;
    }

    static RenderPipeline shader() {
        return adapt(PipelineRegistry.getFilterCopy());
    }

    static RenderPipeline adapt(RenderPipeline source) {
        // The location suffix is the map size before insertion, so the first adapted pipeline is
        // background_0, the next background_1, and so on.
        return PIPELINES.computeIfAbsent(source, pipeline -> RenderPipeline.builder(RenderPipelines.MATRICES_PROJECTION_SNIPPET)
                .withLocation(Identifier.fromNamespaceAndPath("kltytonui", "pipeline/background_" + PIPELINES.size()))
                .withVertexShader(Identifier.fromNamespaceAndPath("kltytonui", "core/background"))
                .withFragmentShader(Identifier.fromNamespaceAndPath("kltytonui", "core/background"))
                .withVertexFormat(pipeline.getVertexFormat(), pipeline.getVertexFormatMode())
                .withDepthStencilState(Optional.ofNullable(pipeline.getDepthStencilState()))
                .withColorTargetState(pipeline.getColorTargetState()).withCull(pipeline.isCull())
                .withSampler("Sampler0")
                .withUniform("BackgroundParams", UniformType.UNIFORM_BUFFER).build());
    }
}
