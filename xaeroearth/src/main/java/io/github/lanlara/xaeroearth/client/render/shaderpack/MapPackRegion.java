package io.github.lanlara.xaeroearth.client.render.shaderpack;

import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;

/**
 * The rectangle of the destination the pack renders: the bounding box of the map's viewport (turned by its
 * heading), clipped to the destination and at least one pixel. x and bottom are GL window coordinates (rows
 * upwards). camera is the map camera moved onto the rectangle, with ordinary depth, since packs test and clear
 * depth that way.
 */
record MapPackRegion(MapCamera camera, int x, int bottom, int width, int height) {
    static MapPackRegion of(MapCamera camera, int destinationWidth, int destinationHeight) {
        double halfWidth = camera.viewportWidth() / 2.0;
        double halfHeight = camera.viewportHeight() / 2.0;
        double cos = Math.abs(Math.cos(camera.heading()));
        double sin = Math.abs(Math.sin(camera.heading()));
        double reachX = cos * halfWidth + sin * halfHeight;
        double reachY = sin * halfWidth + cos * halfHeight;
        double centreX = camera.viewportX() + halfWidth;
        double centreY = camera.viewportY() + halfHeight;
        // Rows count downwards from the top here, as in the camera's viewport.
        int left = clamp((int) Math.floor(centreX - reachX + 1.0E-6), 0, destinationWidth - 1);
        int top = clamp((int) Math.floor(centreY - reachY + 1.0E-6), 0, destinationHeight - 1);
        int right = clamp((int) Math.ceil(centreX + reachX - 1.0E-6), left + 1, destinationWidth);
        int lower = clamp((int) Math.ceil(centreY + reachY - 1.0E-6), top + 1, destinationHeight);
        MapCamera moved = new MapCamera(camera.x(), camera.y(), camera.z(), camera.zoom(), camera.yaw(), camera.angle(),
                camera.mode(), right - left, lower - top, camera.scale(), camera.fov(), camera.viewportWidth(),
                camera.viewportHeight(), camera.viewportX() - left, camera.viewportY() - top, camera.heading(), false,
                camera.clip());
        return new MapPackRegion(moved, left, destinationHeight - lower, right - left, lower - top);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
