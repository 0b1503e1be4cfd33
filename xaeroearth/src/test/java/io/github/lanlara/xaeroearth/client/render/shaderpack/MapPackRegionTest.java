/*
 * Checks how MapPackRegion turns a map camera's viewport into a window rectangle counted in rows
 * from the bottom, with a camera that renders the same pixels relative to that rectangle. It also
 * checks the bounding box of a turned viewport, clipping to the window, and MapPackDepthMapping's
 * fractions of a destination.
 */
package io.github.lanlara.xaeroearth.client.render.shaderpack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class MapPackRegionTest {
    private static MapCamera camera(double viewportX, double viewportY, double heading) {
        // The viewport is 200 by 100 inside a 400 by 300 window; only its origin and its heading
        // vary.
        return new MapCamera(10, 64, -5, 4, 0.3, 0.6, "perspective", 400, 300, 1, 70, 200, 100, viewportX, viewportY,
                heading, true, true);
    }

    @Test
    void regionIsTheViewportInWindowRowsAndDrawsTheSamePixels() {
        MapCamera map = camera(50, 40, 0);
        MapPackRegion region = MapPackRegion.of(map, 400, 300);
        assertEquals(50, region.x());
        // Rows count from the bottom: 300 - 40 - 100 = 160.
        assertEquals(160, region.bottom());
        assertEquals(200, region.width());
        assertEquals(100, region.height());
        assertFalse(region.camera().reverseDepth());
        Vector3f whole = map.project(14, 66, -3);
        Vector3f part = region.camera().project(14, 66, -3);
        // Projected points shift by exactly the viewport origin, 50 across and 40 down.
        assertEquals(whole.x - 50, part.x, 1e-2);
        assertEquals(whole.y - 40, part.y, 1e-2);
    }

    @Test
    void turnedViewportTakesItsBoundingBoxClippedToTheDestination() {
        MapPackRegion turned = MapPackRegion.of(camera(100, 100, Math.PI / 2), 400, 300);
        // Turned a quarter, the 200 by 100 viewport centred at (200, 150) takes a 100 by 200 box,
        // giving x = 150, top = 50 and bottom = 300 - 50 - 200 = 50.
        assertEquals(150, turned.x());
        assertEquals(50, turned.bottom());
        assertEquals(100, turned.width());
        assertEquals(200, turned.height());
        // A viewport at x 300 and width 200 is cut to 100 at the 400 edge; at y -30 only rows 0 to
        // 70 remain, so bottom = 300 - 70 = 230.
        MapPackRegion clipped = MapPackRegion.of(camera(300, -30, 0), 400, 300);
        assertEquals(300, clipped.x());
        assertEquals(230, clipped.bottom());
        assertEquals(100, clipped.width());
        assertEquals(70, clipped.height());
    }

    @Test
    void depthMappingOfAWholeViewportIsFullSize() {
        assertSame(MapPackDepthMapping.FULL_SIZE, MapPackDepthMapping.of(0, 0, 300, 200, 300, 200));
        // Each value is a fraction of the 300 by 200 destination: 150 / 300 = 0.5, 50 / 200 =
        // 0.25, 30 / 300 = 0.1 and 100 / 200 = 0.5.
        assertEquals(new MapPackDepthMapping(0.5F, 0.25F, 0.1F, 0.5F), MapPackDepthMapping.of(30, 100, 150, 50, 300, 200));
    }
}
