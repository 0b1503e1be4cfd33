/*
 * Records GL state when constructed and writes it back in close, for use around a pack pipeline's
 * draws, for example in a try-with-resources block. Field initializers read the active unit, blend
 * equations, polygon offset and uniform buffer; the constructor then walks the texture units,
 * reading each unit's 2D texture and sampler.
 */
package io.github.lanlara.xaeroearth.client.render.shaderpack;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL33;

/**
 * Saves the GL state a pack pipeline changes beyond what KuiMapRenderState keeps (the textures and samplers of
 * the first texture units, the blend equation, polygon offset and the uniform buffer) and puts
 * it back on close.
 */
final class PackGlState implements AutoCloseable {
    private static final int UNITS = 16;
    /**
     * Field initializers run before the constructor body, so this holds the caller's active unit
     * before the loop switches units.
     */
    private final int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
    private final int[] textures = new int[UNITS];
    private final int[] samplers = new int[UNITS];
    private final int blendEquation = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB);
    private final int blendEquationAlpha = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA);
    private final boolean polygonOffset = GL11.glIsEnabled(GL11.GL_POLYGON_OFFSET_FILL);
    private final float offsetFactor = GL11.glGetFloat(GL11.GL_POLYGON_OFFSET_FACTOR);
    private final float offsetUnits = GL11.glGetFloat(GL11.GL_POLYGON_OFFSET_UNITS);
    private final int uniformBuffer = GL11.glGetInteger(GL31.GL_UNIFORM_BUFFER_BINDING);

    PackGlState() {
        for (int unit = 0; unit < UNITS; unit++) {
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
            textures[unit] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            samplers[unit] = GL11.glGetInteger(GL33.GL_SAMPLER_BINDING);
        }
        // The loop leaves the last unit active, so the caller's unit is made active again.
        GL13.glActiveTexture(activeTexture);
    }

    @Override
    public void close() {
        for (int unit = 0; unit < UNITS; unit++) {
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, textures[unit]);
            // glBindSampler takes the unit number itself, not GL_TEXTURE0 plus the unit.
            GL33.glBindSampler(unit, samplers[unit]);
        }
        GL13.glActiveTexture(activeTexture);
        GL20.glBlendEquationSeparate(blendEquation, blendEquationAlpha);
        if (polygonOffset) GL11.glEnable(GL11.GL_POLYGON_OFFSET_FILL);
        else GL11.glDisable(GL11.GL_POLYGON_OFFSET_FILL);
        GL11.glPolygonOffset(offsetFactor, offsetUnits);
        GL31.glBindBuffer(GL31.GL_UNIFORM_BUFFER, uniformBuffer);
    }
}
