package io.github.lanlara.xaeroearth.client.render.map;

import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;
import io.github.lanlara.xaeroearth.client.chunkmap.NativeTerrainScene;

import org.joml.Matrix4f;

/**
 * What the boundary pass needs of a frame: clip space back to camera-relative world space, the
 * surface grid's corner relative to the camera with its cell size and cells per row, the target
 * size with the line's feather in pixels, and the ground plane unknown pixels are read on (height
 * relative to the camera, slopes per block).
 */
public record MapBoundaryView(Matrix4f inverse, float x, float z, float step, float fieldRow, float width,
                              float height, float feather, float aspect, float cameraY, float slopeX, float slopeZ) {
    /** The line fades out over this many pixels. */
    private static final float FEATHER = 2.5F;

    /** Unknown ground is read on the level plane through the camera's focus. */
    public static MapBoundaryView of(MapCamera camera, NativeTerrainScene.Surface surface, Matrix4f projection) {
        return new MapBoundaryView(projection.mul(camera.viewMatrix()).invert(),
                (float) (surface.x() - camera.x()), (float) (surface.z() - camera.z()), surface.step(),
                surface.width(), camera.targetWidth(), camera.targetHeight(), FEATHER,
                camera.targetWidth() / (float) camera.targetHeight(), 0F, 0F, 0F);
    }
}
