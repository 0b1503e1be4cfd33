/*
 * Turns a screen position into a point on the map terrain and answers height queries for single
 * positions. pick walks a camera ray one block column at a time, clipped to the bridge's pick
 * height band. Detail columns are tested against the bridge's block height, other columns against
 * a two-triangle interpolation of the scene's coarse surface grid. surfaceY uses the same two
 * height models, so a picked point and a height lookup at the same x/z agree. Grid cells whose
 * alpha byte is zero count as unknown ground.
 */
package io.github.lanlara.xaeroearth.client.chunkmap;

import io.github.lanlara.xaeroearth.client.bridge.XaeroMapBridge;

import net.minecraft.class_243;

import org.joml.Vector3f;

public final class MapTerrainHit {
    /// Casts a ray through the screen position and returns the first terrain hit, or null. Detail cells are tested
    /// against the block top, other cells against the coarse surface mesh.
    public static class_243 pick(MapCamera camera, XaeroMapBridge bridge, NativeTerrainScene scene, double mouseX, double mouseY) {
        Vector3f[] ray = camera.ray(mouseX, mouseY);
        class_243 origin = new class_243(camera.x() + ray[0].x, camera.y() + ray[0].y, camera.z() + ray[0].z);
        class_243 direction = new class_243(ray[1].x, ray[1].y, ray[1].z);
        double near = 0;
        // Street mode caps the ray at 2000 camera units; other modes cap it at twice the eye
        // offset length.
        double far = camera.mode().equals("street") ? 2_000.0 * camera.unit() : camera.eyeOffset().length() * 2;
        // Clips the ray to the slab between the minimum and maximum pick heights. Example: origin
        // y 100, direction y -1, band 0 to 64 gives a = 100 and b = 36, so near becomes 36 and far
        // at most 100. A horizontal ray skips the clip.
        if (Math.abs(direction.field_1351) > 1e-8) {
            double a = (bridge.minPickHeight() - origin.field_1351) / direction.field_1351;
            double b = (bridge.maxPickHeight() - origin.field_1351) / direction.field_1351;
            near = Math.max(near, Math.min(a, b));
            far = Math.min(far, Math.max(a, b));
        }
        NativeTerrainScene.Surface surface = scene.visibleSurface();
        // Each pass covers one column from enter to leave, the nearer x or z wall crossing. The
        // probe sits 1e-6 past enter so floor lands inside the current column.
        for (double enter = near; enter <= far; ) {
            class_243 probe = origin.method_1019(direction.method_1021(enter + 1e-6));
            int x = (int) Math.floor(probe.field_1352);
            int z = (int) Math.floor(probe.field_1350);
            double leave = Math.min(far, Math.min(exit(origin.field_1352, direction.field_1352, x), exit(origin.field_1350, direction.field_1350, z)));
            if (scene.hasDetailAt(x, z)) {
                int top = bridge.heightAt(x, z, Integer.MIN_VALUE);
                // Only a downward ray can land on a block top, whose face is at top + 1.
                if (top != Integer.MIN_VALUE && direction.field_1351 < -1e-8) {
                    double cross = (top + 1.0 - origin.field_1351) / direction.field_1351;
                    if (cross <= leave + 1e-6) {
                        // Clamping to enter means a ray already below the top inside this column
                        // hits at its entry point.
                        class_243 point = origin.method_1019(direction.method_1021(Math.max(cross, enter + 1e-6)));
                        return new class_243(point.field_1352, top + 1.0, point.field_1350);
                    }
                }
            } else if (surface != null) {
                class_243 coarse = coarse(surface, origin, direction, probe, enter, leave);
                if (coarse != null) {
                    return coarse;
                }
            }
            if (!Double.isFinite(leave) || leave >= far) {
                break;
            }
            // Stepping just past leave moves the walk into the next column instead of retesting
            // this one.
            enter = leave + 1e-6;
        }
        return null;
    }

    private static double exit(double origin, double axis, int cell) {
        if (Math.abs(axis) < 1e-8) {
            return Double.POSITIVE_INFINITY;
        }
        // Example: origin 2.5, axis -0.5, cell 2 gives (2 - 2.5) / -0.5 = 1.
        return ((axis > 0 ? cell + 1.0 : cell) - origin) / axis;
    }

    private static class_243 coarse(NativeTerrainScene.Surface surface, class_243 origin, class_243 direction,
                                    class_243 probe, double enter, double leave) {
        int step = surface.step();
        int cx = (int) Math.floor((probe.field_1352 - surface.x()) / step);
        int cz = (int) Math.floor((probe.field_1350 - surface.z()) / step);
        // A null result lets the column walk continue past grid edges and transparent cells.
        if (cx < 0 || cz < 0 || cx >= surface.width() || cz >= surface.depth()
                || surface.rgba()[(cz * surface.width() + cx) * 4 + 3] == 0) {
            return null;
        }
        double x0 = surface.x() + (long) cx * step;
        double z0 = surface.z() + (long) cz * step;
        double h00 = corner(surface, cx, cz);
        double h01 = corner(surface, cx, cz + 1);
        double h11 = corner(surface, cx + 1, cz + 1);
        double h10 = corner(surface, cx + 1, cz);
        // u and v are the origin's offset from the cell corner in cell units, so each triangle's
        // plane height is h00 + u * su + v * sv.
        double u = (origin.field_1352 - x0) / step;
        double v = (origin.field_1350 - z0) / step;
        // Triangle 0 covers corners 00, 01 and 11; triangle 1 covers 00, 10 and 11. This matches
        // the diagonal split in surfaceY.
        for (int triangle = 0; triangle < 2; triangle++) {
            double su = triangle == 0 ? h11 - h01 : h10 - h00;
            double sv = triangle == 0 ? h01 - h00 : h11 - h10;
            double denominator = direction.field_1351 - (su * direction.field_1352 + sv * direction.field_1350) / step;
            // A non-negative denominator means the ray is not descending onto the plane, so there
            // is no hit from above.
            if (denominator >= -1e-8) {
                continue;
            }
            double hit = (h00 + u * su + v * sv - origin.field_1351) / denominator;
            if (hit < enter - 1e-6 || hit > leave + 1e-6) {
                continue;
            }
            // localU is u - v at the hit point; its sign tells which side of the diagonal the hit
            // lies on.
            double localU = u - v + (direction.field_1352 - direction.field_1350) * hit / step;
            if (!(triangle == 0 ? localU <= 1e-6 : localU >= -1e-6)) {
                continue;
            }
            return origin.method_1019(direction.method_1021(hit));
        }
        return null;
    }

    /**
     * Averages the heights of the up to four cells sharing vertex (x, z) that have non-zero alpha,
     * clamping indices to the grid. Every corner of the opaque cell the callers have checked
     * includes that cell, so count is at least one there.
     */
    static double corner(NativeTerrainScene.Surface surface, int x, int z) {
        double total = 0;
        int count = 0;
        for (int dz = -1; dz <= 0; dz++) {
            for (int dx = -1; dx <= 0; dx++) {
                int sx = Math.max(0, Math.min(surface.width() - 1, x + dx));
                int sz = Math.max(0, Math.min(surface.depth() - 1, z + dz));
                int index = sz * surface.width() + sx;
                if (surface.rgba()[index * 4 + 3] != 0) {
                    total += surface.topHeight(index);
                    count++;
                }
            }
        }
        return total / count;
    }

    /// Surface height at a map position. Detail cells use the top of Xaero's block; coarse ground uses the same
    /// triangulated height model as the ray picker. Unknown areas return NaN.
    public static double surfaceY(XaeroMapBridge bridge, NativeTerrainScene scene, double x, double z) {
        int blockX = (int) Math.floor(x);
        int blockZ = (int) Math.floor(z);
        if (scene.hasDetailAt(blockX, blockZ)) {
            int top = bridge.heightAt(blockX, blockZ, Integer.MIN_VALUE);
            return top == Integer.MIN_VALUE ? Double.NaN : top + 1.0;
        }
        NativeTerrainScene.Surface surface = scene.visibleSurface();
        if (surface == null) {
            return Double.NaN;
        }
        // Positions in cell units; once the floor is subtracted they are the 0 to 1 fraction
        // within the cell.
        double sampleX = (x - surface.x()) / surface.step();
        double sampleZ = (z - surface.z()) / surface.step();
        int cellX = (int) Math.floor(sampleX);
        int cellZ = (int) Math.floor(sampleZ);
        if (cellX < 0 || cellZ < 0 || cellX >= surface.width() || cellZ >= surface.depth()
                || surface.rgba()[(cellZ * surface.width() + cellX) * 4 + 3] == 0) {
            return Double.NaN;
        }
        sampleX -= cellX;
        sampleZ -= cellZ;
        double h00 = corner(surface, cellX, cellZ);
        double h01 = corner(surface, cellX, cellZ + 1);
        double h11 = corner(surface, cellX + 1, cellZ + 1);
        double h10 = corner(surface, cellX + 1, cellZ);
        // Example: sampleX 0.25 and sampleZ 0.5 fall in the first triangle, the same half pick
        // tests as triangle 0.
        if (sampleX <= sampleZ) {
            return h00 + sampleX * (h11 - h01) + sampleZ * (h01 - h00);
        }
        return h00 + sampleX * (h10 - h00) + sampleZ * (h11 - h10);
    }

    private MapTerrainHit() {
    }
}
