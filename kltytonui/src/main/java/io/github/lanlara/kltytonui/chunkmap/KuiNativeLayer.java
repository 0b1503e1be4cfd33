/*
 * Draws a document into the main render target under an orthographic projection sized to the given
 * GUI dimensions. It snapshots the backend projection, the native projection buffer and type, the
 * scissor rectangle and the raw output target. It then pushes model-view, z-offset and depth-test
 * state before drawing, and undoes all of it in the finally block. Shared static state in Base,
 * Mask and OutputTargets is thus left as it was, even when drawing throws.
 */
package io.github.lanlara.kltytonui.chunkmap;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.systems.ScissorState;
import com.mojang.blaze3d.vertex.PoseStack;

import io.github.lanlara.kltytonui.init.Document;
import io.github.lanlara.kltytonui.render.Base;
import io.github.lanlara.kltytonui.render.Mask;
import io.github.lanlara.kltytonui.render.OutputTargets;
import io.github.lanlara.kltytonui.spi.KuiRenderService;
import io.github.lanlara.kltytonui.spi.KuiServices;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Projection;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

/**
 * Draws a manually rendered document into the Minecraft main render target with a GUI projection,
 * restoring the previous render state afterwards.
 */
public final class KuiNativeLayer {
    public static void draw(Document document, int guiWidth, int guiHeight) {
        // The check runs before any state is captured or pushed, so a rejected document leaves
        // nothing to undo.
        if (!document.isManuallyRendered()) {
            throw new IllegalArgumentException("Map document must be manually rendered");
        }

        KuiRenderService backend = KuiServices.render();
        // The raw value can be null; restoring null later lets currentTarget fall back to the main
        // target again.
        RenderTarget output = OutputTargets.rawCurrentTarget();
        Matrix4f projection = backend.getProjectionMatrix();
        GpuBufferSlice nativeProjection = RenderSystem.getProjectionMatrixBuffer();
        ProjectionType projectionType = RenderSystem.getProjectionType();
        ScissorState currentScissor = RenderSystem.getScissorStateForRenderTypeDraws();
        // The scissor fields are copied into locals so the finally block can re-apply the exact
        // rectangle or disable scissoring.
        boolean scissorEnabled = currentScissor.enabled();
        int scissorX = currentScissor.x();
        int scissorY = currentScissor.y();
        int scissorWidth = currentScissor.width();
        int scissorHeight = currentScissor.height();

        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        // This push comes before the try, and its matching pop is the last step of the finally
        // block.
        modelView.pushMatrix();
        Base.pushDocumentZOffset(0.0f);
        Base.pushDepthTest(false);
        try (KuiRenderService.RenderStateScope ignored = backend.pushFilterRenderState()) {
            modelView.identity();
            OutputTargets.setCurrent(Minecraft.getInstance().getMainRenderTarget());
            Projection guiProjection = new Projection();
            // The depth range of -10000 to 10000 leaves room for layered z-offsets on either side
            // of zero.
            guiProjection.setupOrtho(-10000.0f, 10000.0f, guiWidth, guiHeight, true);
            backend.setProjectionMatrix(guiProjection.getMatrix(new Matrix4f()));
            // Depth is cleared before drawing and again in the finally block, so neither earlier
            // nor later draws see this document's depth.
            Mask.resetDepth();
            Base.drawOverlayDocument(new PoseStack(), document);
        } finally {
            Mask.resetDepth();
            Base.popDocumentZOffset();
            Base.popDepthTest();
            backend.setProjectionMatrix(projection);
            // Both the projection buffer and its type are restored, since the backend setter alone
            // changed only the KUI matrix.
            RenderSystem.setProjectionMatrix(nativeProjection, projectionType);
            if (scissorEnabled) {
                RenderSystem.enableScissorForRenderTypeDraws(scissorX, scissorY, scissorWidth, scissorHeight);
            } else {
                RenderSystem.disableScissorForRenderTypeDraws();
            }
            OutputTargets.setCurrent(output);
            modelView.popMatrix();
        }
    }

    private KuiNativeLayer() {
    }
}
