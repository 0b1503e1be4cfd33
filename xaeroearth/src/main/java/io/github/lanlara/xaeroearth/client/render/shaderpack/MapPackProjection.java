package io.github.lanlara.xaeroearth.client.render.shaderpack;

import io.github.lanlara.xaeroearth.client.chunkmap.ChunkTileSource;
import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The camera matrices handed to the pack as its gbuffer matrices. Packs measure fog, shadows and their far
 * distance from the eye in view space at a player's scale, so the view of a map camera more than FOCUS blocks
 * from its focus is scaled by viewScale (the focus then lies FOCUS blocks from the eye) and the projection by
 * its inverse: together they give the map's own image.
 */
record MapPackProjection(Matrix4f view, Matrix4f projection, float viewScale) {
    static final float FOCUS = 64F;

    static MapPackProjection of(MapCamera camera, Matrix4f view, Matrix4f projection) {
        float scale = viewScale(camera);
        return new MapPackProjection(new Matrix4f().scaling(scale).mul(view), new Matrix4f(projection).scale(1F / scale),
                scale);
    }

    private static float viewScale(MapCamera camera) {
        return Math.min(1F, FOCUS / camera.eyeOffset().length());
    }

    /**
     * The pack's render distance in chunks, 2 to 32: how far from the eye, in the pack's view space, the farthest
     * terrain the map can show lies. That is along the rays through the corners of the target, up to the far
     * plane or, sooner, the bottom of the world.
     */
    static int renderDistance(MapCamera camera, ChunkTileSource source) {
        Matrix4f inverse = camera.viewProjectionMatrix().invert();
        Vector3f eye = camera.eyeOffset();
        float floor = source == null ? Float.NEGATIVE_INFINITY : (float) (source.minY() - camera.y());
        float nearDepth = camera.reverseDepth() ? 1F : -1F;
        float reach = 0F;
        for (int corner = 0; corner < 4; corner++) {
            float x = corner % 2 == 0 ? -1F : 1F;
            float y = corner < 2 ? -1F : 1F;
            Vector3f near = inverse.transformProject(x, y, nearDepth, new Vector3f());
            Vector3f far = inverse.transformProject(x, y, -nearDepth, new Vector3f());
            if (far.y < floor && near.y > floor) near.lerp(far, (floor - near.y) / (far.y - near.y), far);
            reach = Math.max(reach, far.distance(eye));
        }
        return Math.max(2, Math.min(32, (int) Math.ceil(reach * viewScale(camera) / 16F)));
    }
}
