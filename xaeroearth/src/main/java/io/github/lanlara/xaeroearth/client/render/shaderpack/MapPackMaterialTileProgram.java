package io.github.lanlara.xaeroearth.client.render.shaderpack;

import io.github.lanlara.xaeroearth.client.chunkmap.projection.ProjectedGrid;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;

/**
 * The material-picture uniforms of one pack program. EarthMaterialMode is 0 to draw geometry, 1 to write the
 * material picture of a cell and 2 to light a recorded picture (EarthMaterialColor and EarthMaterialDepth, the
 * cell's projection EarthMaterialCell, the clip-to-world inverse EarthMaterialInverse, the target size and the
 * raster mapping). A program without them cannot take material pictures.
 */
final class MapPackMaterialTileProgram {
    private static final int COLOR_UNIT = 8;
    private static final int DEPTH_UNIT = 9;
    private final int mode;
    private final int color;
    private final int depth;
    private final int cell;
    private final int inverse;
    private final int target;
    private final int raster;
    private final float[] matrix = new float[16];

    MapPackMaterialTileProgram(int program) {
        mode = GL20.glGetUniformLocation(program, "EarthMaterialMode");
        color = GL20.glGetUniformLocation(program, "EarthMaterialColor");
        depth = GL20.glGetUniformLocation(program, "EarthMaterialDepth");
        cell = GL20.glGetUniformLocation(program, "EarthMaterialCell");
        inverse = GL20.glGetUniformLocation(program, "EarthMaterialInverse");
        target = GL20.glGetUniformLocation(program, "EarthMaterialTarget");
        raster = GL20.glGetUniformLocation(program, "EarthMaterialRaster");
    }

    boolean supported() {
        return mode >= 0 && color >= 0 && depth >= 0 && cell >= 0 && inverse >= 0;
    }

    /** Called with the program just bound: it starts drawing geometry. */
    void bind(int program) {
        mode(0);
    }

    void mode(int value) {
        if (mode >= 0) GL20.glUniform1i(mode, value);
    }

    /** Runs draw with the program writing material pictures, then back to geometry. */
    void capture(int program, Runnable draw) {
        mode(1);
        try {
            draw.run();
        } finally {
            mode(0);
        }
    }

    /**
     * Lights one recorded picture over its cell; draw runs the covering triangle. A translucent picture blends
     * over what is there; a shadow one writes depth only.
     */
    void replay(MapPackMaterialTileTextures picture, ProjectedGrid.Cell at, ProjectedGrid grid,
                MapPackDepthMapping mapping, Matrix4f inverseViewProjection, int width, int height,
                boolean translucent, boolean shadow, Runnable draw) {
        int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + COLOR_UNIT);
        int previousColor = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, picture.color);
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + DEPTH_UNIT);
        int previousDepth = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, picture.depth);
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        if (translucent) GL11.glEnable(GL11.GL_BLEND);
        if (shadow) GL11.glColorMask(false, false, false, false);
        try {
            GL20.glUniform1i(color, COLOR_UNIT);
            GL20.glUniform1i(depth, DEPTH_UNIT);
            GL20.glUniformMatrix4fv(cell, false, grid.tileProjection(at).get(matrix));
            GL20.glUniformMatrix4fv(inverse, false, inverseViewProjection.get(matrix));
            if (target >= 0) GL20.glUniform2f(target, width, height);
            if (raster >= 0) {
                GL20.glUniform4f(raster, mapping.xScale(), mapping.yScale(), mapping.xOffset(), mapping.yOffset());
            }
            draw.run();
        } finally {
            if (shadow) GL11.glColorMask(true, true, true, true);
            if (!blend) GL11.glDisable(GL11.GL_BLEND);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousDepth);
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + COLOR_UNIT);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousColor);
            GL13.glActiveTexture(active);
        }
    }
}
