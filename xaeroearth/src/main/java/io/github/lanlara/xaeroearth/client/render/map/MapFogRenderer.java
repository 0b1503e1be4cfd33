/*
 * Draws one full-screen triangle with the map_fog program, passing the camera's aspect, cave flag
 * and far value; the program and an attribute-less vertex array are created on first draw and
 * freed by close.
 */
package io.github.lanlara.xaeroearth.client.render.map;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import io.github.lanlara.kltytonui.chunkmap.KuiMapDepthTarget;
import io.github.lanlara.kltytonui.chunkmap.KuiMapGlProgram;
import io.github.lanlara.kltytonui.chunkmap.KuiMapRenderState;
import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;

import net.minecraft.class_276;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public final class MapFogRenderer implements AutoCloseable {
	private KuiMapGlProgram program;
	private int vao;

	public void draw(class_276 target, MapCamera camera, boolean cave, KuiMapDepthTarget depth) {
		try (KuiMapRenderState ignored = new KuiMapRenderState(target, depth)) {
			if (this.program == null) {
				this.program = new KuiMapGlProgram("xaeroearth", "map_fog");
				this.vao = GL30.glGenVertexArrays();
			}
			MapFogView view = MapFogView.of(camera, cave, 1f);
			RenderSystem.enableDepthTest();
			// An EQUAL depth test with writes off lets the triangle land only where its depth
			// matches what is already stored, and leaves the depth buffer unchanged.
			RenderSystem.depthFunc(GL11.GL_EQUAL);
			RenderSystem.depthMask(false);
			RenderSystem.disableBlend();
			RenderSystem.disableCull();
			this.program.bind();
			this.program.vector("FogView", view.aspect(), view.cave(), view.far(), 0f);
			GlStateManager._glBindVertexArray(this.vao);
			GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
		}
	}

	@Override
	public void close() {
		// Guards both a close before any draw and a repeated close.
		if (this.program == null) {
			return;
		}
		this.program.close();
		GL30.glDeleteVertexArrays(this.vao);
		this.program = null;
	}
}
