/*
 * Records an entity renderer's submissions instead of drawing them, grouping them by order index
 * so finish replays them in ascending order into a ModelVertexCapture. Each submit copies the
 * current pose and queues a Runnable, and nothing is written until finish runs the queues, after
 * checking that no group holds moving or breaking block geometry. Baked quads from block and item
 * submissions go through quads, which resolves tint colors and foil buffers, while models, model
 * parts and custom geometry render straight into the capture's buffers.
 */
package io.github.lanlara.kltytonui.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollection;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.feature.ItemFeatureRenderer;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemDisplayContext;

final class NativeModelCapture extends SubmitNodeStorage {
    private final ModelVertexCapture output;
    /**
     * TreeMap keeps order keys sorted, so lower order values are replayed first.
     */
    private final Map<Integer, Geometry> groups = new TreeMap<>();

    NativeModelCapture(ModelVertexCapture output) {
        this.output = output;
    }

    @Override
    public SubmitNodeCollection order(int order) {
        // Repeated calls with the same order return one Geometry, so submissions at that order
        // collect together.
        return groups.computeIfAbsent(order, ignored -> new Geometry());
    }

    void finish() {
        for (Geometry group : groups.values()) {
            // The exception propagates to Session.render, which marks the preview failed and logs
            // the message.
            if (!group.getMovingBlockSubmits().isEmpty() || !group.getBreakingBlockModelSubmits().isEmpty()) {
                throw new IllegalArgumentException("Entity preview contains unsupported moving/breaking block geometry");
            }
            group.draws.forEach(Runnable::run);
        }
    }

    /**
     * Keeps only the top pose and normal matrix, since the caller's stack may change before the
     * queued draw runs.
     */
    private static PoseStack copy(PoseStack original) {
        PoseStack pose = new PoseStack();
        pose.last().pose().set(original.last().pose());
        pose.last().normal().set(original.last().normal());
        return pose;
    }

    private VertexConsumer vertices(RenderType type, TextureAtlasSprite sprite) {
        VertexConsumer consumer = output.getBuffer(type);
        // A sprite wraps the consumer so the model's UVs are mapped into that sprite's atlas
        // region.
        return sprite == null ? consumer : sprite.wrap(consumer);
    }

    private void quads(PoseStack pose, List<BakedQuad> quads, RenderType type, int[] colors, int light, int overlay, boolean foil) {
        QuadInstance instance = new QuadInstance();
        instance.setLightCoords(light);
        instance.setOverlayCoords(overlay);
        for (BakedQuad quad : quads) {
            int tint = quad.materialInfo().tintIndex();
            // A tint index inside colors picks that color; any other index, including a negative
            // one or 1 with a one-entry array, uses -1.
            instance.setColor(tint >= 0 && tint < colors.length ? colors[tint] : -1);
            // Item submissions pass a null type, so each quad uses its own item render type.
            RenderType material = type == null ? quad.materialInfo().itemRenderType() : type;
            ItemFeatureRenderer.getFoilBuffer(output, material, true, foil).putBakedQuad(pose.last(), quad, instance);
        }
    }

    private final class Geometry extends SubmitNodeCollection {
        private final ArrayList<Runnable> draws = new ArrayList<>();

        Geometry() {
            super(NativeModelCapture.this);
        }

        @Override
        public void submitBlockModel(PoseStack pose, RenderType type, List<BlockStateModelPart> parts, int[] colors, int light, int overlay, int outline) {
            PoseStack saved = copy(pose);
            draws.add(() -> {
                for (BlockStateModelPart part : parts) {
                    // Quads not tied to a face (null side) are emitted first, then those for each
                    // of the six directions.
                    quads(saved, part.getQuads(null), type, colors, light, overlay, false);
                    for (Direction side : Direction.values()) {
                        quads(saved, part.getQuads(side), type, colors, light, overlay, false);
                    }
                }
            });
        }

        @Override
        public void submitItem(PoseStack pose, ItemDisplayContext context, int light, int overlay, int outline, int[] colors, List<BakedQuad> quads, ItemStackRenderState.FoilType foil) {
            PoseStack saved = copy(pose);
            draws.add(() -> quads(saved, quads, null, colors, light, overlay, foil != ItemStackRenderState.FoilType.NONE));
        }

        @Override
        public <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType type, int light, int overlay, int color, TextureAtlasSprite sprite, int outline, ModelFeatureRenderer.CrumblingOverlay crumbling) {
            PoseStack saved = copy(pose);
            draws.add(() -> {
                // Animation is set up at replay time from the submitted state, just before the
                // model's vertices are written.
                model.setupAnim(state);
                model.renderToBuffer(saved, vertices(type, sprite), light, overlay, color);
            });
        }

        @Override
        public void submitModelPart(ModelPart part, PoseStack pose, RenderType type, int light, int overlay, TextureAtlasSprite sprite, boolean sheeted, boolean foil, int color, ModelFeatureRenderer.CrumblingOverlay crumbling, int outline) {
            PoseStack saved = copy(pose);
            draws.add(() -> part.render(saved, vertices(type, sprite), light, overlay, color));
        }

        @Override
        public void submitCustomGeometry(PoseStack pose, RenderType type, SubmitNodeCollector.CustomGeometryRenderer renderer) {
            PoseStack saved = copy(pose);
            draws.add(() -> renderer.render(saved.last(), output.getBuffer(type)));
        }
    }
}
