package io.github.lanlara.xaeroearth.client.render.shaderpack;

import org.joml.Matrix4f;

/**
 * The coarse map the shaded near map fades into: its colour, height and detail-coverage textures (as T, GL
 * names here) and where they lie. The composite blends towards the coarse colour where the detail coverage
 * ends.
 */
public record MapPackLodTransition<T>(T color, T height, T coverage, View view) {
    /**
     * inverse takes the pack's clip space back to camera-relative world space. The coarse textures cover
     * width blocks from (originX, originZ), step blocks a texel; coverage is the detail area's size in x and z.
     * Heights are stored as height * depthScale + depthBias, packedHeight the span one texel value holds.
     */
    public record View(Matrix4f inverse, float originX, float originZ, float step, float brightness,
                       float coverageX, float coverageZ, float width, float cameraY,
                       float depthScale, float depthBias, float packedHeight) {
        /** No coarse map: zero width, so the composite never fades. */
        public static final View DISABLED = new View(new Matrix4f(), 0F, 0F, 1F, 1F, 0F, 0F, 0F, 0F, 1F, 0F, 0F);
    }
}
