package io.github.lanlara.xaeroearth.client.render.shaderpack;

import org.joml.Matrix4f;

/**
 * The coarse map the shaded near map fades into: its colour, height and detail-coverage textures (as T, GL
 * names here) and where they lie. The composite blends towards the coarse colour where the detail coverage
 * ends.
 */
public record MapPackLodTransition<T>(T color, T height, T coverage, View view) {
    /**
     * inverse takes the pack's clip space to camera-relative world space. The coarse textures start at (originX,
     * originZ) from the camera, step blocks a texel and width texels a side (0: no coarse map); brightness scales
     * their colour. The coverage texture spans coverageX x coverageZ texels of the same grid, 1 where the detailed
     * map is; the coarse heights are 0..1 of packedHeight blocks, and cameraY is the camera's height. The coarse
     * colour replaces the pack's by (1 - coverage) * depthScale + depthBias, and wholly outside the detailed area
     * where the pack's terrain lies more than a block under the coarse surface.
     */
    public record View(Matrix4f inverse, float originX, float originZ, float step, float brightness,
                       float coverageX, float coverageZ, float width, float cameraY,
                       float depthScale, float depthBias, float packedHeight) {
        /** No coarse map: zero width, so the composite never fades. */
        public static final View DISABLED = new View(new Matrix4f(), 0F, 0F, 1F, 1F, 0F, 0F, 0F, 0F, 1F, 0F, 0F);
    }
}
