/*
 * Overlays a highlight field on the map by drawing one full-screen triangle with the map_highlight
 * program into the target's color texture. It reads the scene's depth attachment and a texture
 * holding the field's pixels. The field is copied into that texture only when a different field
 * object arrives, and the texture is reallocated only when its size changes. A private framebuffer
 * holds just the color attachment, so the depth being sampled is never also a render target.
 * Texture units 0 and 1, their samplers and the draw framebuffer are put back after the draw.
 */
package io.github.lanlara.xaeroearth.client.render.map;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import io.github.lanlara.kltytonui.chunkmap.KuiMapDepthTarget;
import io.github.lanlara.kltytonui.chunkmap.KuiMapGlProgram;
import io.github.lanlara.kltytonui.chunkmap.KuiMapRenderState;
import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_276;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;

public final class MapHighlightRenderer implements AutoCloseable {
	/**
	 * The field last copied into atlas; it is compared by identity, so a field changed in place is
	 * not uploaded again.
	 */
	private MapHighlightField uploaded;
	private class_1043 atlas;
	private KuiMapGlProgram program;
	private int colorTarget;
	private int triangle;

	public void draw(class_276 target, KuiMapDepthTarget depth, MapCamera camera, MapHighlightField field) {
		// A null field draws nothing and touches no GL state.
		if (field == null) {
			return;
		}
		try (KuiMapRenderState ignored = new KuiMapRenderState(target, depth)) {
			if (field != this.uploaded) {
				this.upload(field);
			}
			// Queried before colorTarget is bound, so it names the depth attachment of the
			// framebuffer current inside the render state.
			int depthTexture = GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
			if (this.program == null) {
				this.program = new KuiMapGlProgram("xaeroearth", "map_highlight");
				this.triangle = GL30.glGenVertexArrays();
				this.colorTarget = GL30.glGenFramebuffers();
			}
			GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, this.colorTarget);
			GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, target.method_30277(), 0);
			int active = GlStateManager._getActiveTexture();
			GlStateManager._activeTexture(GL13.GL_TEXTURE0);
			int prevTex0 = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
			int prevSampler0 = GL11.glGetInteger(GL33.GL_SAMPLER_BINDING);
			GlStateManager._activeTexture(GL13.GL_TEXTURE1);
			int prevTex1 = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
			int prevSampler1 = GL11.glGetInteger(GL33.GL_SAMPLER_BINDING);
			try {
				RenderSystem.disableDepthTest();
				RenderSystem.depthMask(false);
				RenderSystem.disableCull();
				RenderSystem.enableBlend();
				RenderSystem.defaultBlendFunc();
				this.program.bind();
				// The inverted projection-times-view matrix maps clip coordinates back to world
				// space.
				this.program.matrix("HighlightFromClip", camera.projectionMatrix().mul(camera.viewMatrix()).invert());
				this.program.vector("HighlightClip", 1f, 0f, -1f, 0f);
				// The camera position is split into a chunk index and an offset within it: x = -5
				// gives chunkX = floor(-0.3125) = -1 and offset -5 + 16 = 11, so the offset stays
				// in [0, 16).
				double chunkX = Math.floor(camera.x() / 16.0);
				double chunkZ = Math.floor(camera.z() / 16.0);
				this.program.vector("HighlightGrid", (float)chunkX, (float)chunkZ, field.mask(), field.probes());
				this.program.vector("HighlightOffset", (float)(camera.x() - 16.0 * chunkX), (float)(camera.z() - 16.0 * chunkZ), 0f, 0f);
				GlStateManager._activeTexture(GL13.GL_TEXTURE0);
				GL33.glBindSampler(0, 0);
				GlStateManager._bindTexture(depthTexture);
				this.program.sampler("TerrainDepth", 0);
				GlStateManager._activeTexture(GL13.GL_TEXTURE1);
				GL33.glBindSampler(1, 0);
				GlStateManager._bindTexture(this.atlas.method_4624());
				this.program.sampler("HighlightField", 1);
				GlStateManager._glBindVertexArray(this.triangle);
				GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
			} finally {
				GlStateManager._activeTexture(GL13.GL_TEXTURE1);
				GlStateManager._bindTexture(prevTex1);
				GL33.glBindSampler(1, prevSampler1);
				GlStateManager._activeTexture(GL13.GL_TEXTURE0);
				GlStateManager._bindTexture(prevTex0);
				GL33.glBindSampler(0, prevSampler0);
				GlStateManager._activeTexture(active);
				GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, 0, 0);
				GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, target.field_1476);
			}
		}
	}

	private void upload(MapHighlightField field) {
		// When atlas is null the first test short-circuits, so uploaded, which is null at that
		// point, is never read.
		if (this.atlas == null || field.width() != this.uploaded.width() || field.height() != this.uploaded.height()) {
			if (this.atlas != null) {
				this.atlas.close();
			}
			this.atlas = new class_1043(field.width(), field.height(), false);
		}
		class_1011 image = this.atlas.method_4525();
		// Pixels are row-major: with width 4, index 9 goes to column 1, row 2.
		for (int i = 0; i < field.pixels().length; i++) {
			image.method_4305(i % field.width(), i / field.width(), field.pixels()[i]);
		}
		this.atlas.method_4524();
		this.uploaded = field;
	}

	@Override
	public void close() {
		// Atlas and program are checked separately because upload runs before the program is
		// created.
		if (this.atlas != null) {
			this.atlas.close();
		}
		if (this.program != null) {
			this.program.close();
			GL30.glDeleteFramebuffers(this.colorTarget);
			GL30.glDeleteVertexArrays(this.triangle);
		}
		this.atlas = null;
		this.uploaded = null;
		this.program = null;
	}
}
