/*
 * Draws a single full-screen triangle with the map_boundary program, blending it over the target's
 * color texture while sampling the scene's depth attachment and a caller-supplied height texture.
 * The program, an attribute-less vertex array and a private framebuffer are created on the first
 * draw and released by close. Each draw attaches the color texture to that private framebuffer, so
 * the depth texture being read is not attached to the framebuffer being written. Afterwards it
 * puts back the texture units, samplers and draw framebuffer it changed.
 */
package io.github.lanlara.xaeroearth.client.render.map;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import io.github.lanlara.kltytonui.chunkmap.KuiMapDepthTarget;
import io.github.lanlara.kltytonui.chunkmap.KuiMapGlProgram;
import io.github.lanlara.kltytonui.chunkmap.KuiMapRenderState;
import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;
import io.github.lanlara.xaeroearth.client.chunkmap.NativeTerrainScene;

import net.minecraft.class_276;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;

public final class MapBoundaryRenderer implements AutoCloseable {
	private KuiMapGlProgram program;
	private int colorTarget;
	private int triangle;

	public void draw(class_276 target, KuiMapDepthTarget depth, MapCamera camera, NativeTerrainScene.Surface surface, int heightTexture) {
		try (KuiMapRenderState ignored = new KuiMapRenderState(target, depth)) {
			// Read before colorTarget is bound, so this names the depth attachment of the draw
			// framebuffer current inside the render state.
			int mapDepth = GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
			if (this.program == null) {
				this.program = new KuiMapGlProgram("xaeroearth", "map_boundary");
				this.triangle = GL30.glGenVertexArrays();
				this.colorTarget = GL30.glGenFramebuffers();
			}
			GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, this.colorTarget);
			// Attached on every draw because the target can differ between calls; the finally
			// block detaches it again.
			GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, target.method_30277(), 0);
			int active = GlStateManager._getActiveTexture();
			GlStateManager._activeTexture(GL13.GL_TEXTURE0);
			int prevTex0 = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
			// Sampler bindings are per unit, so each unit is made active before its texture and
			// sampler are saved.
			int prevSampler0 = GL11.glGetInteger(GL33.GL_SAMPLER_BINDING);
			GlStateManager._activeTexture(GL13.GL_TEXTURE1);
			int prevTex1 = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
			int prevSampler1 = GL11.glGetInteger(GL33.GL_SAMPLER_BINDING);
			try {
				// Depth testing and depth writes are off because depth is read as a texture
				// instead; blending composites the result over the existing colors.
				RenderSystem.disableDepthTest();
				RenderSystem.depthMask(false);
				RenderSystem.disableCull();
				RenderSystem.enableBlend();
				RenderSystem.defaultBlendFunc();
				this.program.bind();
				MapBoundaryView view = MapBoundaryView.of(camera, surface, camera.projectionMatrix());
				this.program.matrix("WorldFromClip", view.inverse());
				this.program.vector("BoundaryOrigin", view.x(), view.z(), view.step(), view.fieldRow());
				this.program.vector("BoundaryView", view.width(), view.height(), view.feather(), view.aspect());
				this.program.vector("BoundaryRay", view.cameraY(), view.slopeX(), view.slopeZ(), 0f);
				GlStateManager._activeTexture(GL13.GL_TEXTURE0);
				// Unbinding the sampler makes the texture's own parameters apply.
				GL33.glBindSampler(0, 0);
				GlStateManager._bindTexture(mapDepth);
				this.program.sampler("TerrainDepth", 0);
				GlStateManager._activeTexture(GL13.GL_TEXTURE1);
				GL33.glBindSampler(1, 0);
				GlStateManager._bindTexture(heightTexture);
				this.program.sampler("BoundaryField", 1);
				GlStateManager._glBindVertexArray(this.triangle);
				GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
			} finally {
				GlStateManager._activeTexture(GL13.GL_TEXTURE1);
				GlStateManager._bindTexture(prevTex1);
				GL33.glBindSampler(1, prevSampler1);
				GlStateManager._activeTexture(GL13.GL_TEXTURE0);
				GlStateManager._bindTexture(prevTex0);
				GL33.glBindSampler(0, prevSampler0);
				// Restored last, since each bind above acts on whichever unit is active.
				GlStateManager._activeTexture(active);
				GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, 0, 0);
				GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, target.field_1476);
			}
		}
	}

	@Override
	public void close() {
		// Nothing was created if draw never ran; clearing program below also makes a second close
		// do nothing.
		if (this.program == null) {
			return;
		}
		this.program.close();
		GL30.glDeleteFramebuffers(this.colorTarget);
		GL30.glDeleteVertexArrays(this.triangle);
		this.program = null;
	}
}
