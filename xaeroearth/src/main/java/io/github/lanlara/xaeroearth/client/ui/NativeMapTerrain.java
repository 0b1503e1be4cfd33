package io.github.lanlara.xaeroearth.client.ui;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import io.github.lanlara.kltytonui.chunkmap.KuiMapRenderState;
import io.github.lanlara.xaeroearth.client.EarthClient;
import io.github.lanlara.xaeroearth.client.EarthPreferences;
import io.github.lanlara.xaeroearth.client.bridge.XaeroMapBridge;
import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;
import io.github.lanlara.xaeroearth.client.chunkmap.MapTerrainHit;
import io.github.lanlara.xaeroearth.client.chunkmap.NativeTerrainScene;
import io.github.lanlara.xaeroearth.client.chunkmap.NativeTileSession;
import io.github.lanlara.xaeroearth.client.chunkmap.TerrainDetail;
import io.github.lanlara.xaeroearth.client.chunkmap.picking.MapDepthPicker;
import io.github.lanlara.xaeroearth.client.integration.xaero.highlight.PublishedHighlights;
import io.github.lanlara.xaeroearth.client.integration.xaeroplus.DrapedDrawings;
import io.github.lanlara.xaeroearth.client.integration.xaeroplus.WorldMapAppearance;
import io.github.lanlara.xaeroearth.client.mapmark.MapAnnotations;
import io.github.lanlara.xaeroearth.client.mapmark.MapMark;
import io.github.lanlara.xaeroearth.client.mapmark.MapScope;
import io.github.lanlara.xaeroearth.client.mixin.GuiMapAccess;
import io.github.lanlara.xaeroearth.client.render.map.MapBoundaryRenderer;
import io.github.lanlara.xaeroearth.client.render.map.MapFogRenderer;
import io.github.lanlara.xaeroearth.client.render.map.MapHighlightRenderer;
import io.github.lanlara.xaeroearth.client.render.shaderpack.GlMapShaderPackRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_243;
import net.minecraft.class_276;
import net.minecraft.class_310;

import org.lwjgl.opengl.GL11;

import xaero.map.MapProcessor;
import xaero.map.gui.GuiMap;

/**
 * The Earth view of Xaero's World Map: the 3D terrain drawn into the game's frame where the map
 * screen draws, around the map's camera at the map's zoom, in the view mode and tilt the user
 * chose. It also answers which world point lies under the pointer.
 */
public final class NativeMapTerrain extends TerrainAccess {
    /** Where the map knows no height under its camera. */
    private static final int SEA_LEVEL = 63;
    private static final XaeroMapBridge bridge = new XaeroMapBridge();
    private static final MapDepthPicker picker = new MapDepthPicker();
    private static final MapFogRenderer fog = new MapFogRenderer();
    private static final MapBoundaryRenderer boundary = new MapBoundaryRenderer();
    private static final MapHighlightRenderer highlights = new MapHighlightRenderer();
    private static final MapHighlightRenderer drawingHighlights = new MapHighlightRenderer();
    private static final DrapedDrawings drawings = new DrapedDrawings();
    /** Which surface cells the map knows, for the boundary pass; rebuilt with each new surface. */
    private static class_1043 knownCells;
    private static long knownRevision = Long.MIN_VALUE;
    private static GuiMap frameMap;
    private static MapCamera frameCamera;
    private static MapDepthPicker.View frameView;
    private static double detailRadius;
    private static GlMapShaderPackRenderer shaderPack;

    /**
     * Draws one frame of the Earth view for an open map screen, and reads the depth under the
     * pointer for the next pick. Nothing is drawn when the view is off for this map or the map
     * knows no ground in view.
     */
    public static void render(GuiMap map, double mouseX, double mouseY) {
        frameMap = null;
        class_310 client = class_310.method_1551();
        if (!EarthClient.themed(map) || !client.method_18854()) return;
        MapProcessor processor = map.getMapProcessor();
        NativeTileSession models = EarthClient.modelsFor(processor);
        if (!bridge.prepareFrame(processor, models)) return;
        NativeMapInput.flushOrientation();
        class_276 target = mainTarget(client);
        GuiMapAccess view = (GuiMapAccess) map;
        double guiScale = target.field_1482 / (double) map.field_22789;
        double x = view.earth$cameraX();
        double z = view.earth$cameraZ();
        MapCamera camera = new MapCamera(x, bridge.heightAt(x, z, SEA_LEVEL) + 1.0, z,
                view.earth$scale() * guiScale, NativeMapInput.hudYaw(), NativeMapInput.hudAngle(),
                NativeMapInput.hudView().name().toLowerCase(Locale.ROOT), target.field_1482, target.field_1481,
                guiScale, 75.0, target.field_1482, target.field_1481, 0, 0, 0, false, false);
        // Full blocks reach as far as the view's half diagonal on the ground, stretched by the tilt.
        detailRadius = TerrainDetail.radius(camera.zoom(), Math.hypot(target.field_1482, target.field_1481)
                / (2.0 * camera.zoom()) / Math.max(0.25, Math.cos(camera.angle())));
        if (!bridge.capture(processor, models, camera) && bridge.surface() == null) return;
        if (renderer == null) renderer = new NativeTerrainScene(256L << 20);
        // Through the shader pack when the option is on and a pack is in use; the pass lets go of its
        // target by itself when either stops.
        if (shaderPack == null && GlMapShaderPackRenderer.available()) shaderPack = new GlMapShaderPackRenderer();
        renderer.shaderPack(shaderPack);
        MapScope scope = MapScope.selected(processor);
        boolean transparent = WorldMapAppearance.transparentBackground();
        if (!renderer.drawOpaque(camera, bridge.surface(), models, bridge.visibleModelsView(), target, 1.0F,
                processor.getCurrentCaveLayer() != Integer.MAX_VALUE, EarthPreferences.FAST_TERRAIN.get(),
                () -> background(target, transparent), scope)) return;
        // Fog where nothing was drawn, then Xaero's chunk highlights and the explored edge on the ground.
        boolean cave = processor.getCurrentCaveLayer() != Integer.MAX_VALUE;
        fog.draw(target, camera, cave, renderer.depthTarget());
        highlights.draw(target, renderer.depthTarget(), camera, PublishedHighlights.field());
        // XaeroPlus's drawings lie on the ground with the marks; its highlighted chunks are a second field.
        List<MapMark> drawn = drawings.project(scope, camera, bridge, renderer);
        drawingHighlights.draw(target, renderer.depthTarget(), camera, drawings.highlights());
        if (bridge.surface() != null) {
            boundary.draw(target, renderer.depthTarget(), camera, bridge.surface(), knownCells(bridge.surface()));
        }
        List<MapMark> marks = MapAnnotations.surfaceMarks(scope);
        List<MapMark> preview = MapAnnotations.preview(map, scope);
        if (!preview.isEmpty()) {
            ArrayList<MapMark> drafted = new ArrayList<>(marks);
            drafted.addAll(preview);
            marks = drafted;
        }
        renderer.drawTransparent(false, marks, bridge.claims(scope), drawn, bridge, scope);
        frameView = new MapDepthPicker.View(camera, scope == null ? 0 : scope.hashCode(),
                bridge.surface() == null ? -1 : bridge.surface().revision(), renderer.coverageRevision());
        captureMapDepth(target, picker, frameView, mouseX, mouseY);
        frameMap = map;
        frameCamera = camera;
    }

    /** A texture with one texel per surface cell, red where the map knows the cell. */
    private static int knownCells(NativeTerrainScene.Surface surface) {
        if (knownCells == null || knownRevision != surface.revision()) {
            if (knownCells != null) knownCells.close();
            knownCells = new class_1043(surface.width(), surface.depth(), false);
            class_1011 image = knownCells.method_4525();
            for (int i = 0; i < surface.width() * surface.depth(); i++) {
                image.method_4305(i % surface.width(), i / surface.width(),
                        surface.rgba()[i * 4 + 3] != 0 ? 0xFF0000FF : 0xFF000000);
            }
            knownCells.method_4524();
            knownRevision = surface.revision();
        }
        return knownCells.method_4624();
    }

    /** Over the game kept from the first frame when the map is transparent, otherwise over black. */
    private static boolean background(class_276 target, boolean transparent) {
        if (transparent) {
            if (restoreWorldBackground(target)) return true;
            saveWorldBackground(target);
            return true;
        }
        releaseWorldBackground();
        try (KuiMapRenderState state = new KuiMapRenderState(target)) {
            RenderSystem.colorMask(true, true, true, true);
            GlStateManager._clearColor(0F, 0F, 0F, 1F);
            GlStateManager._clear(GL11.GL_COLOR_BUFFER_BIT, class_310.field_1703);
        }
        return true;
    }

    /** Whether the last frame drew the Earth view for the open map screen. */
    public static boolean active() {
        return frameMap != null && frameMap == class_310.method_1551().field_1755;
    }

    /** Whether the Earth view's last frame is this map's. */
    public static boolean showing(GuiMap map) {
        return map != null && frameMap == map;
    }

    /** How far around the camera the last frame wanted full blocks. */
    public static double detailRadius() {
        return detailRadius;
    }

    /** The camera of the last frame drawn, or null. */
    public static MapCamera camera() {
        return frameCamera;
    }

    /**
     * The terrain point under the pointer: from the depth read at the last frames when it is
     * there for this view, otherwise by casting a ray over the map's heights. Null off the
     * terrain.
     */
    public static class_243 pickKnown(double mouseX, double mouseY) {
        if (frameCamera == null || renderer == null) return null;
        MapDepthPicker.Sample sample = picker.pick(frameView, mouseX, mouseY);
        if (sample != null) return sample.hit();
        return MapTerrainHit.pick(frameCamera, bridge, renderer, mouseX, mouseY);
    }

    /** Frees the view's GPU resources; the next frame starts over. */
    public static void close() {
        if (renderer != null) renderer.close();
        renderer = null;
        if (shaderPack != null) shaderPack.close();
        shaderPack = null;
        releaseWorldBackground();
        picker.close();
        fog.close();
        boundary.close();
        highlights.close();
        drawingHighlights.close();
        drawings.clear();
        if (knownCells != null) knownCells.close();
        knownCells = null;
        knownRevision = Long.MIN_VALUE;
        bridge.close();
        frameMap = null;
        frameCamera = null;
        frameView = null;
    }

    private NativeMapTerrain() {
    }
}
