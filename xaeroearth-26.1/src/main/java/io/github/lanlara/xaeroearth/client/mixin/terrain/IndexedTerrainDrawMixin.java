/*
 * Adapts the terrain mesh draws in KuiNativeTerrainRenderer.drawMeshes. The vertex buffer passes
 * through NativeMapShaderPackRenderer.terrainVertexBuffer together with the mesh's indexed flag,
 * and whatever buffer that returns is bound. Before each draw, the chunk mask for that draw is
 * bound. Indexed meshes are then drawn through the shared sequential quad index buffer instead of
 * a plain ranged draw.
 */
package io.github.lanlara.xaeroearth.client.mixin.terrain;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;

import io.github.lanlara.kltytonui.chunkmap.KuiNativeTerrainRenderer;
import io.github.lanlara.xaeroearth.client.chunkmap.geometry.IndexedDetailedMesh;
import io.github.lanlara.xaeroearth.client.render.shaderpack.NativeMapShaderPackRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = KuiNativeTerrainRenderer.class, remap = false)
abstract class IndexedTerrainDrawMixin {

    @WrapOperation(method = "drawMeshes", at = @At(
            value = "INVOKE",
            target = "Lcom/mojang/blaze3d/systems/RenderPass;setVertexBuffer(ILcom/mojang/blaze3d/buffers/GpuBuffer;)V"))
    private void earth$terrainLighting(RenderPass pass, int slot, GpuBuffer buffer, Operation<Void> original,
                                       @Local KuiNativeTerrainRenderer.GpuMesh mesh) {
        original.call(
                pass,
                slot,
                NativeMapShaderPackRenderer.terrainVertexBuffer(buffer, ((IndexedDetailedMesh) (Object) mesh).earth$indexed())
        );
    }

    @WrapOperation(method = "drawMeshes", at = @At(
            value = "INVOKE",
            target = "Lcom/mojang/blaze3d/systems/RenderPass;draw(II)V"))
    private void earth$draw(RenderPass pass, int first, int count, Operation<Void> original,
                            @Local KuiNativeTerrainRenderer.GpuMesh mesh,
                            @Local KuiNativeTerrainRenderer.Draw source) {
        // Bound before the indexed check, so non-indexed meshes get the mask too.
        NativeMapShaderPackRenderer.bindChunkMask(pass, source);
        if (!((IndexedDetailedMesh) (Object) mesh).earth$indexed()) {
            original.call(pass, first, count);
            return;
        }
        RenderSystem.AutoStorageIndexBuffer sharedIndices = RenderSystem.getSequentialBuffer(VertexFormat.Mode.QUADS);
        // Sized to first + count indices so the range read by drawIndexed fits; for first 0 and
        // count 12 it must hold 12 indices, which cover two quads at six indices each.
        GpuBuffer indices = sharedIndices.getBuffer(first + count);
        pass.setIndexBuffer(indices, sharedIndices.type());
        // Uses base vertex 0 and one instance, with first and count read as offsets into the
        // shared index buffer rather than vertex offsets.
        pass.drawIndexed(0, first, count, 1);
    }
}
