/*
 * Renders a 3D terrain view into the minimap framebuffer each frame and then exposes what that
 * frame produced to later HUD code. draw checks that the world map session matches the player's
 * world, dimension and cave state. It then prepares the bridge, builds a MapCamera from the
 * minimap's zoom, rotation and shape, and renders the opaque and transparent passes. Only a fully
 * successful frame publishes the marker projection and last camera. projectMarker and paintLabels
 * then read that published state, and finishMarkers or the start of the next draw clears it. All
 * state is static and shared, and close releases it.
 */
package io.github.lanlara.xaeroearth.client.ui;

import io.github.lanlara.xaeroearth.client.ClientScreen;
import io.github.lanlara.xaeroearth.client.EarthClient;
import io.github.lanlara.xaeroearth.client.EarthPreferences;
import io.github.lanlara.xaeroearth.client.bridge.XaeroMapBridge;
import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;
import io.github.lanlara.xaeroearth.client.chunkmap.NativeTerrainScene;
import io.github.lanlara.xaeroearth.client.chunkmap.NativeTileSession;
import io.github.lanlara.xaeroearth.client.chunkmap.TerrainDetail;
import io.github.lanlara.xaeroearth.client.integration.xaeroplus.WorldMapAppearance;
import io.github.lanlara.xaeroearth.client.mapmark.MapAnnotations;
import io.github.lanlara.xaeroearth.client.mapmark.MapMark;
import io.github.lanlara.xaeroearth.client.mapmark.MapScope;
import io.github.lanlara.xaeroearth.client.navigation.NavigationTrace;
import io.github.lanlara.xaeroearth.client.ui.minimap.MinimapFraming;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_1074;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_3532;
import net.minecraft.class_5321;

import org.joml.Vector3f;

import xaero.common.HudMod;
import xaero.hud.minimap.common.config.option.MinimapProfiledConfigOptions;
import xaero.lib.client.config.ClientConfigManager;
import xaero.map.MapProcessor;
import xaero.map.WorldMapSession;
import xaero.map.gui.GuiMap;

public final class NativeMinimapTerrain {
    /**
     * Lazily created GPU resources (bridge, renderer) persist across frames, while
     * markerProjection and detailRadius are reset at the start of every draw.
     */
    private static final MinimapAlpha ALPHA = new MinimapAlpha();
    private static XaeroMapBridge bridge;
    private static NativeTerrainScene renderer;
    /**
     * Starts at -1 so the first sceneKey reported by the bridge counts as a change; a change
     * discards the renderer's surface and the smoothed camera height.
     */
    private static long sceneKey = -1;
    private static MarkerProjection markerProjection;
    private static MapCamera lastCamera;
    private static double detailRadius;
    /**
     * NaN forces the next frame to snap straight to the player's height instead of easing toward
     * it.
     */
    private static double cameraHeight = Double.NaN;
    private static long lastFrame;

    public static void draw(class_276 target, class_243 position, double zoom, int distance,
                            class_5321<class_1937> dimensionId, boolean usingCave,
                            boolean northLocked, int shape, double sin, double cos) {
        NativeMapInput.flushOrientation();
        // Cleared before any early return, so a frame that bails out leaves painted() false and
        // detailRadius() 0.
        markerProjection = null;
        detailRadius = 0;
        class_310 client = class_310.method_1551();
        if (ClientScreen.screen(client) instanceof GuiMap && !WorldMapAppearance.transparentBackground()) return;
        if (!EarthPreferences.ENABLED.get() || !EarthPreferences.MINIMAP_3D.get()
                || !client.method_18854() || client.field_1687 == null || client.field_1724 == null
                || !client.field_1687.method_27983().equals(dimensionId) || !(zoom > 0) || distance <= 0) return;
        WorldMapSession session = WorldMapSession.getCurrentSession();
        MapProcessor processor = session == null ? null : session.getMapProcessor();
        // A current cave layer of Integer.MAX_VALUE means the map has no cave layer, so this
        // requires the caller's usingCave flag to agree with the map's cave mode.
        if (processor == null || processor.getWorld() != client.field_1687 || processor.isConsideringNetherFairPlay()
                || !processor.isMapWorldUsable() || !processor.isCurrentMultiworldWritable()
                || usingCave != (processor.getCurrentCaveLayer() != Integer.MAX_VALUE)
                || !dimensionId.equals(processor.getMapWorld().getCurrentDimensionId())) return;
        if (bridge == null) bridge = new XaeroMapBridge();
        NativeTileSession models = EarthClient.modelsFor(processor);
        if (!bridge.prepareFrame(processor, models)) return;
        if (sceneKey != bridge.sceneKey()) {
            if (renderer != null) renderer.resetSurface();
            sceneKey = bridge.sceneKey();
            cameraHeight = Double.NaN;
        }
        var view = NativeMapInput.hudView();
        long now = System.nanoTime();
        var dt = (now - lastFrame) * 1.0E-9;
        lastFrame = now;
        // Frame-rate independent easing factor 1 - e^(-15·dt); at 60 fps dt≈0.0167 gives about
        // 0.22 of the remaining gap per frame.
        var smoothing = -Math.expm1(-dt * 15.0);
        // Snap instead of easing on the first frame, on a jump of more than 16 blocks, or after a
        // pause longer than half a second; after close() lastFrame is 0, so dt is huge and the
        // height snaps.
        if (!Double.isFinite(cameraHeight) || Math.abs(cameraHeight - position.field_1351) > 16.0 || dt > .5) {
            cameraHeight = position.field_1351;
        } else {
            cameraHeight += (position.field_1351 - cameraHeight) * smoothing;
        }
        // The origin is the framebuffer centre shifted by the player's sub-block position scaled
        // by zoom, which keeps the terrain aligned with the block grid.
        double originX = target.field_1482 / 2.0 + centerOffset(position.field_1352, zoom);
        double originY = target.field_1481 / 2.0 + centerOffset(position.field_1350, zoom);
        // A rotating non-shape-1 minimap needs the diagonal to cover its corners, so distance is
        // scaled by √2 and padded by 4; e.g. distance 100 gives ceil(141.42)+4 = 146 pixels, then
        // clamped to the target size.
        int span = (int) Math.ceil(distance * (northLocked || shape == 1 ? 1.0 : Math.sqrt(2.0))) + 4;
        int width = Math.min(target.field_1482, span);
        int height = Math.min(target.field_1481, span);
        // When rotating, the incoming sin and cos fill the opposite roles, and heading is taken
        // from them as atan2(cos, sin).
        double screenCos = northLocked ? 1.0 : sin;
        double screenSin = northLocked ? 0.0 : cos;
        double heading = view == EarthPreferences.View.TOP || northLocked ? 0.0 : Math.atan2(screenSin, screenCos);
        double yaw = northLocked ? NativeMapInput.hudYaw() : -heading;
        double angle = NativeMapInput.hudAngle();
        MapCamera camera = new MapCamera(position.field_1352, cameraHeight, position.field_1350, zoom,
                yaw, angle, view.name().toLowerCase(Locale.ROOT), target.field_1482, target.field_1481,
                1.0, 75.0, width, height, originX - width / 2.0, originY - height / 2.0,
                heading, false, true);
        // Half the viewport diagonal converted to world blocks; e.g. 146×146 at zoom 2 gives
        // 206.5/4 ≈ 51.6 blocks.
        double farWorldRadius = Math.hypot(width, height) / (2.0 * zoom);
        // Tilting stretches how far the view reaches; the cosine is floored at 0.25, so the reach
        // grows by at most 4×.
        double horizontal = farWorldRadius / Math.max(0.25, Math.cos(camera.angle()));
        detailRadius = TerrainDetail.radius(zoom, horizontal);
        // A failed capture is tolerated when a surface from an earlier frame is still available.
        if (!bridge.capture(processor, models, camera) && bridge.surface() == null) return;
        if (bridge.surface() == null && bridge.visibleModelsView().isEmpty()) return;
        // Allocated once with 96L << 20 (100,663,296) as its argument and reused until close().
        if (renderer == null) renderer = new NativeTerrainScene(96L << 20);
        var scope = MapScope.selected(processor);
        HudMod hudMod = HudMod.INSTANCE;
        ClientConfigManager configs = hudMod.getHudConfigs().getClientConfigManager();
        int opacity = configs.getEffective(MinimapProfiledConfigOptions.UNDISCOVERED_OPACITY);
        float brightness = hudMod.getSupportMods().worldmapSupport.getMinimapBrightness();
        // The callback paints the undiscovered-area background at the configured opacity; marks,
        // the marker projection and lastCamera are only updated when the opaque pass returns true.
        if (renderer.drawOpaque(camera, bridge.surface(), models, bridge.visibleModelsView(), target,
                brightness, usingCave, false, () -> {
                    ALPHA.background(target, opacity);
                    return true;
                }, scope)) {
            ALPHA.resolve(target, renderer);
            var marks = MapAnnotations.surfaceMarks(scope);
            renderer.drawTransparent(
                    true, marks, bridge.claims(scope), List.of(), bridge, scope);
            markerProjection = new MarkerProjection(camera, originX, originY,
                    screenCos, screenSin, shape == 1, marks);
            lastCamera = camera;
        }
    }

    /**
     * Applies the framing multiplier only when framing is enabled; otherwise the native zoom
     * passes through unchanged.
     */
    public static double zoom(double nativeZoom) {
        return MinimapFraming.enabled() ? nativeZoom * MinimapFraming.value() : nativeZoom;
    }

    static XaeroMapBridge cachedMappedTerrain() {
        return bridge;
    }

    /**
     * Returns the fractional block offset in pixels; at zoom 0.5 the block is snapped down to an
     * even number, so 13.4 snaps to 12 and gives (13.4-12)·0.5 = 0.7.
     */
    private static double centerOffset(double position, double zoom) {
        var snapped = class_3532.method_15357(position);
        if (zoom == .5) snapped &= ~1;
        return (position - snapped) * zoom;
    }

    /**
     * Returns null when no frame has been painted, and a NaN vector when the point is off the
     * projection or outside the -1..1 depth range. Otherwise x and y are rotated about the minimap
     * origin by the stored cosine and sine. bridge is non-null here because markerProjection is
     * only set after the bridge exists.
     */
    public static Vector3f projectMarker(double worldX, double height, double worldZ) {
        MarkerProjection marker = markerProjection;
        if (marker == null) return null;
        var camera = marker.camera();
        // Placeholder heights mean "unknown", so the marker is put on the terrain surface.
        if (!Double.isFinite(height) || height == Short.MAX_VALUE
                || height == Integer.MAX_VALUE || height == Integer.MIN_VALUE)
            height = bridge.heightAt(worldX, worldZ, (int) camera.y()) + 1;
        Vector3f projection = camera.project(worldX, height, worldZ);
        if (!Float.isFinite(projection.x) || Math.abs(projection.z) > 1) return new Vector3f(Float.NaN);
        double x = projection.x - marker.originX();
        double y = projection.y - marker.originY();
        projection.x = (float) (marker.cosine() * x - marker.sine() * y);
        projection.y = (float) (marker.sine() * x + marker.cosine() * y);
        return projection;
    }

    @FunctionalInterface
    public interface LabelPainter {
        void draw(class_327 font, String text, int x, int y);
    }

    private record Label(String text, int x, int y, int width, double distance) {
    }

    /**
     * Draws at most 4 labels in total, counting the route label, inside a radius shrunk by 3
     * pixels; minimaps smaller than radius 14 get none. Mark labels closest to the centre are
     * preferred.
     */
    public static void paintLabels(float radius, LabelPainter painter) {
        MarkerProjection marker = markerProjection;
        if (marker == null || radius < 14) return;
        class_310 client = class_310.method_1551();
        var routeLabel = NavigationTrace.distanceLabel(client.field_1687);
        if (routeLabel == null && marker.marks().isEmpty()) return;
        var font = client.field_1772;
        ArrayList<Label> candidates = new ArrayList<>();
        // Labels are truncated to the smaller of 72 pixels and the radius, so a small minimap also
        // gets shorter labels.
        int maximumWidth = Math.min(72, (int) radius);
        double safe = radius - 3;
        ArrayList<Label> accepted = new ArrayList<>(4);
        if (routeLabel != null) {
            int width = font.method_1727(routeLabel);
            // On a circular minimap the route label sits lower, at 70% of the safe radius, and
            // must fit the circle's chord there. For radius 50 the safe radius is 47, y is 23, and
            // the visible half-width is √(47²−32²) ≈ 34.4.
            double allowed = marker.circular() ? safe * .70 : safe;
            int y = (int) allowed - 9;
            double visibleWidth = marker.circular()
                    ? Math.sqrt(safe * safe - Math.pow(y + 9, 2.0))
                    : safe;
            if (width / 2.0 < visibleWidth) {
                Label label = new Label(routeLabel, -width / 2, y, width, 0);
                accepted.add(label);
                painter.draw(font, label.text, label.x, label.y);
            }
        }
        for (var mark : marker.marks()) {
            boolean measurement = mark.kind() == MapMark.Kind.MEASURE;
            if (mark.text().isBlank() && !measurement) continue;
            var anchorPoint = mark.points().get(0);
            // A measurement is labelled at the midpoint of its first two points, and its text is
            // their distance rounded to whole blocks.
            if (measurement) anchorPoint = anchorPoint.method_35590(mark.points().get(1), .5);
            var projection = projectMarker(anchorPoint.field_1352,
                    anchorPoint.field_1351 + .65, anchorPoint.field_1350);
            // The first test rejects the NaN vector that projectMarker returns for off-screen
            // points.
            if (!Float.isFinite(projection.x) || Math.abs(projection.x) >= safe
                    || Math.abs(projection.y) >= safe) continue;
            String text = measurement ? class_1074.method_4662("xaeroearth.marks.hud_distance",
                    Math.round(mark.points().get(0).method_1022(mark.points().get(1)))) : mark.text();
            if (font.method_1727(text) > maximumWidth)
                text = font.method_27523(text, maximumWidth - font.method_1727("…")) + "…";
            int width = font.method_1727(text);
            int x = Math.round(projection.x) - width / 2;
            // The label box starts 12 pixels above the projected point and is treated as 9 pixels
            // tall in the bounds and collision checks.
            int y = Math.round(projection.y) - 12;
            double extent = Math.max(Math.abs(x), Math.abs(x + width));
            double height = Math.max(Math.abs(y), Math.abs(y + 9));
            // Uses the farthest box corner: a circular map tests its distance from the centre, a
            // square map tests each axis.
            if (marker.circular() ? Math.hypot(extent, height) >= safe : extent >= safe || height >= safe)
                continue;
            // The stored distance is the squared distance of the anchor from the centre, used only
            // for sorting.
            candidates.add(new Label(text, x, y, width, projection.x * projection.x + projection.y * projection.y));
        }
        candidates.sort(Comparator.comparingDouble(Label::distance));
        for (var label : candidates) {
            if (accepted.size() >= 4) break;
            // Two labels collide when their tops are within 11 pixels and their spans overlap
            // after 2 pixels of horizontal padding.
            boolean collides = accepted.stream().anyMatch(other ->
                    Math.abs(label.y - other.y) < 9 + 2
                            && label.x < other.x + other.width + 2 && other.x < label.x + label.width + 2);
            if (collides) continue;
            accepted.add(label);
            painter.draw(font, label.text, label.x, label.y);
        }
    }

    /**
     * True only between a successful draw and the next draw, finishMarkers() or close().
     */
    public static boolean painted() {
        return markerProjection != null;
    }

    public static MapCamera camera() {
        return lastCamera;
    }

    public static void finishMarkers() {
        markerProjection = null;
    }

    public static double detailRadius() {
        return detailRadius;
    }

    /**
     * Resets every static field; the next draw recreates the bridge and renderer, and its camera
     * height snaps instead of easing.
     */
    public static void close() {
        ALPHA.close();
        if (renderer != null) renderer.close();
        if (bridge != null) bridge.close();
        renderer = null;
        bridge = null;
        sceneKey = -1;
        markerProjection = null;
        lastCamera = null;
        cameraHeight = Double.NaN;
        lastFrame = 0;
        detailRadius = 0;
    }

    private NativeMinimapTerrain() {
    }

    /**
     * Snapshot of one painted frame: its camera, its screen origin, the rotation applied to
     * projected points, whether the minimap is round (shape 1), and the marks drawn with it.
     */
    private record MarkerProjection(MapCamera camera, double originX, double originY, double cosine, double sine,
                                    boolean circular, List<MapMark> marks) {
    }
}
