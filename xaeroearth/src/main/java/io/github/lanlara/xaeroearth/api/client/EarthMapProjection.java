package io.github.lanlara.xaeroearth.api.client;

import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;
import io.github.lanlara.xaeroearth.client.ui.NativeMapTerrain;

import net.minecraft.class_243;

import org.joml.Vector3f;

import xaero.map.gui.GuiMap;

/** Between the world and a world map screen that shows the Earth view, in the screen's GUI pixels. */
public final class EarthMapProjection {
    /** A screen position in GUI pixels. */
    public record Point(double x, double y) {
    }

    /** The terrain point under the pointer, or null off the terrain or when the map does not show the Earth view. */
    public static class_243 pick(GuiMap map, double mouseX, double mouseY) {
        return NativeMapTerrain.showing(map) ? NativeMapTerrain.pickKnown(mouseX, mouseY) : null;
    }

    /** Where a world point shows on the map, or null when it is behind the view or the map has no Earth view. */
    public static Point worldMap(GuiMap map, double x, double y, double z) {
        if (!NativeMapTerrain.showing(map)) return null;
        MapCamera camera = NativeMapTerrain.camera();
        Vector3f point = camera.project(x, y, z);
        if (!Float.isFinite(point.x) || Math.abs(point.z) > 1) return null;
        return new Point(point.x, point.y);
    }

    private EarthMapProjection() {
    }
}
