package io.github.lanlara.xaeroearth.client.chunkmap;

/** How far from the camera the map shows full blocks instead of the smooth surface. */
public final class TerrainDetail {
    /** Blocks are only worth drawing once each one spans at least a pixel. */
    private static final double MIN_ZOOM = 1.0;
    /** The farthest detail reaches, in blocks. */
    private static final double MAX_RADIUS = 160.0;

    /** The detail radius in blocks for a zoom (pixels per block) and the view's horizontal reach. */
    public static double radius(double zoom, double horizontalRadius) {
        if (!(zoom >= MIN_ZOOM) || !(horizontalRadius > 0)) return 0;
        return Math.min(horizontalRadius, MAX_RADIUS);
    }

    private TerrainDetail() {
    }
}
