/*
 * Renders map terrain draws through the active Iris/Oculus shader pack into a private offscreen
 * target, then composites that target into the destination. render checks the preference, the
 * world and the pack selection. It rebuilds the target when the selection, level or map scope
 * changes, resizes it when the region size changes, and calls renderScene. renderScene builds the
 * pack pipeline once per target, then runs the shadow, solid, cutout and translucent passes and
 * reports the layers it drew and the draws left for the regular renderer. Any failure records the
 * selection as rejected and releases everything. Pipeline, storage, material profile, selection,
 * level and scope share the target's lifetime and are cleared together in releaseTarget.
 */
package io.github.lanlara.xaeroearth.client.render.shaderpack;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import io.github.lanlara.kltytonui.chunkmap.KuiMapDepthTarget;
import io.github.lanlara.kltytonui.chunkmap.KuiMapRenderState;
import io.github.lanlara.kltytonui.chunkmap.KuiNativeTerrainRenderer;
import io.github.lanlara.xaeroearth.client.EarthPreferences;
import io.github.lanlara.xaeroearth.client.chunkmap.ChunkTileSource;
import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;
import io.github.lanlara.xaeroearth.client.chunkmap.projection.ProjectedTileIndex;
import io.github.lanlara.xaeroearth.client.mapmark.MapScope;

import java.util.List;
import java.util.Set;

import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_5944;
import net.minecraft.class_6367;
import net.minecraft.class_638;

import org.joml.Matrix4f;
import org.joml.Vector3d;

/** Draws the map through the active Iris/Oculus shader pack. */
public final class GlMapShaderPackRenderer implements AutoCloseable {
    /**
     * NONE means the pack drew nothing; OPAQUE means solid and cutout only because the pack has no
     * translucent program; ALL means the translucent layer was drawn too.
     */
    public enum Layers {NONE, OPAQUE, ALL}

    /** The layers drawn through the pack and the draws it left for the regular renderer. */
    public record Result(Layers layers, List<KuiNativeTerrainRenderer.Draw> remaining) {
        private static final Result NONE = new Result(Layers.NONE, List.of());
    }

    private final MapPackGeometry geometry = new MapPackGeometry();
    private final GlMapPackComposite composite = new GlMapPackComposite();
    /**
     * Offscreen target sized to the map region; null whenever pack resources are released.
     */
    private class_6367 target;
    /**
     * Depth mapping captured from the last rendered frame and handed to the composite; it starts
     * at FULL_SIZE.
     */
    private MapPackDepthMapping raster = MapPackDepthMapping.FULL_SIZE;
    private final MapPackTemporalState temporal = new MapPackTemporalState();
    /**
     * Opaque Iris pipeline object, created on the first renderScene after the target is built and
     * destroyed in releaseTarget.
     */
    private Object pipeline;
    /**
     * Null when material capture is off or could not be compiled.
     */
    private String materialProfile;
    private MapPackStorageBindings storage;
    private class_638 level;
    private MapScope mapScope;
    /**
     * Selection the current target and pipeline were built for; a different active selection
     * forces a rebuild.
     */
    private IrisPackAccess.Selection selection;
    /**
     * Selection whose rendering threw. render returns NONE while it is still active, and the field
     * is cleared when the preference is off, there is no world or no pack is selected.
     */
    private IrisPackAccess.Selection rejected;
    /**
     * Static, so the warning is logged once per run of failures and is re-armed by the next
     * successful check.
     */
    private static boolean selectionFailureReported;

    /** Reports whether the Iris/Oculus facade is available. */
    public static boolean available() {
        return IrisPackAccess.get() != null;
    }

    /** Reports whether a shader pack is selected; assumes one is when the check fails. */
    public static boolean packSelected() {
        IrisPackAccess iris = IrisPackAccess.get();
        if (iris == null) return false;
        try {
            boolean selected = iris.selection() != null;
            selectionFailureReported = false;
            return selected;
        } catch (Throwable failure) {
            if (failure instanceof VirtualMachineError error) throw error;
            if (failure instanceof ThreadDeath thread) throw thread;
            if (!selectionFailureReported) {
                LogUtils.getLogger().warn("Cannot check the active map shader pack", failure);
            }
            selectionFailureReported = true;
            return true;
        }
    }

    /** Returns Iris's shadow projection without exposing internal pack classes. */
    public static Matrix4f shadowMatrix(float radius, float near, float far, Float fov) {
        // Unchecked failures pass through unchanged, including the NullPointerException raised
        // when the facade is absent; checked ones are wrapped.
        try {
            return IrisPackAccess.get().shadowMatrix(radius, near, far, fov);
        } catch (RuntimeException | Error runtime) {
            throw runtime;
        } catch (Throwable failure) {
            throw new IllegalStateException("Iris shadow projection is unavailable", failure);
        }
    }

    /** Draws the map through the pack and composites the result into the destination. */
    public Result render(
            class_276 destination,
            KuiMapDepthTarget depth,
            MapCamera camera,
            List<KuiNativeTerrainRenderer.Draw> draws,
            List<KuiNativeTerrainRenderer.Draw> casters,
            Set<KuiNativeTerrainRenderer.Draw> completeTiles,
            Set<KuiNativeTerrainRenderer.Draw> canonicalTerrain,
            List<KuiNativeTerrainRenderer.Draw> projectionDraws,
            List<ProjectedTileIndex.Mesh> projectionMeshes,
            ChunkTileSource tileSource,
            MapScope scope,
            MapPackLodTransition<Integer> distantTransition
    ) {
        class_310 client = class_310.method_1551();
        // With the preference off or no world loaded, pack resources are freed and the rejection
        // is forgotten, so turning it back on retries the pack.
        if (!EarthPreferences.SHADER_PACK.get() || client.field_1687 == null) {
            if (target != null) {
                release();
            }
            rejected = null;
            return Result.NONE;
        }
        IrisPackAccess iris = IrisPackAccess.get();
        if (iris == null) return Result.NONE;
        try {
            IrisPackAccess.Selection active = iris.selection();
            // Deselecting the pack frees its resources and clears the rejection, so reselecting a
            // failed pack tries it again.
            if (active == null) {
                if (target != null) release();
                rejected = null;
                return Result.NONE;
            }
            // Checked only after the release paths above, so an empty draw list keeps the target
            // alive.
            if (draws.isEmpty()) return Result.NONE;
            if (active.equals(rejected)) return Result.NONE;

            // The region is derived from the destination size, and its camera is the one the pack
            // renders with.
            MapPackRegion region = MapPackRegion.of(camera, destination.field_1482, destination.field_1481);
            MapCamera pack = region.camera();
            Result result;
            try (KuiMapRenderState depthState = new KuiMapRenderState(null);
                 PackGlState context = new PackGlState()) {
                boolean resized = false;
                // A null scope never counts as a change, and mapScope keeps the last non-null
                // scope.
                boolean mapChanged = mapScope != null && scope != null && !scope.equals(mapScope);
                // A full rebuild releases the old target, which nulls the pipeline so renderScene
                // compiles it again, and fetches fresh storage bindings for the new selection.
                if (!active.equals(selection) || target == null || level != client.field_1687 || mapChanged) {
                    releaseTarget();
                    selection = active;
                    level = client.field_1687;
                    target = new class_6367(region.width(), region.height(), true, class_310.field_1703);
                    storage = iris.storage(active);
                } else if (target.field_1482 != region.width() || target.field_1481 != region.height()) {
                    target.method_1234(region.width(), region.height(), class_310.field_1703);
                    temporal.reset();
                    resized = true;
                }
                if (scope != null) mapScope = scope;

                // try-with-resources skips a null resource, so frames without storage bindings
                // need no separate path.
                try (MapPackStorageBindings buffers = storage == null ? null : storage.enter()) {
                    result = renderScene(
                            iris, active, pack, draws, casters, completeTiles, canonicalTerrain, projectionDraws,
                            projectionMeshes, client, resized, tileSource);
                }
            }
            // The composite runs only after something was drawn and uses the raster this frame
            // just stored.
            if (result.layers() != Layers.NONE) {
                composite.render(target, destination, depth, raster, region, distantTransition);
            }
            return result;
        } catch (Throwable failure) {
            if (failure instanceof VirtualMachineError error) throw error;
            if (failure instanceof ThreadDeath thread) throw thread;
            rejected = selection;
            LogUtils.getLogger().warn("Earth could not draw the current Iris/Oculus pack", failure);
            release();
            return Result.NONE;
        }
    }

    private Result renderScene(
            IrisPackAccess iris,
            IrisPackAccess.Selection active,
            MapCamera pack,
            List<KuiNativeTerrainRenderer.Draw> draws,
            List<KuiNativeTerrainRenderer.Draw> casters,
            Set<KuiNativeTerrainRenderer.Draw> completeTiles,
            Set<KuiNativeTerrainRenderer.Draw> canonicalTerrain,
            List<KuiNativeTerrainRenderer.Draw> projectionDraws,
            List<ProjectedTileIndex.Mesh> projectionMeshes,
            class_310 client,
            boolean sizeChanged,
            ChunkTileSource tileSource
    ) throws Throwable {
        // The pack camera's view matrix serves as the world-from-map transform for every geometry
        // and shadow draw.
        Matrix4f worldFromMap = pack.viewMatrix();
        MapPackProjection projection = MapPackProjection.of(pack, worldFromMap, pack.projectionMatrix());
        Vector3d origin = new Vector3d(pack.x(), pack.y(), pack.z());
        try (MapPackTarget frame = new MapPackTarget(target, origin)) {
            // History is set up before the frame samples the eye, with Iris supplying the
            // previous-frame matrix.
            temporal.begin(frame, pack, projection, iris::historyMatrix);
            frame.sampleEye(pack, client.field_1687, tileSource);
            frame.renderDistance(MapPackProjection.renderDistance(pack, tileSource));
            frame.shadowDistance(iris.shadowDistance());
            // Iris camera state is captured here and restored in the finally block, including on
            // early return or failure.
            IrisPackAccess.CameraState cameraState = iris.cameraState();
            try {
                RenderSystem.enableDepthTest();
                RenderSystem.depthMask(true);
                // Clears the target's color to transparent black and clears its buffers before any
                // pass draws.
                target.method_1236(0, 0, 0, 0);
                target.method_1230(class_310.field_1703);
                iris.setCamera(projection.view(), projection.projection());
                // Compiled once per target lifetime. The first try enables material capture when
                // material tiles are available. If creation fails after a material profile was
                // set, creation is retried once without capture. The legacy compilation window is
                // closed in every case.
                if (pipeline == null) {
                    frame.materialTiles(MapPackMaterialTileTextures.available());
                    frame.beginLegacyShaderCompilation();
                    try {
                        pipeline = iris.create(active);
                        materialProfile = frame.materialProfile();
                    } catch (RuntimeException materialFailure) {
                        // With no material profile, capture was not involved, so the failure is
                        // rethrown.
                        if (frame.materialProfile() == null) throw materialFailure;
                        // Retry without material capture.
                        frame.materialTiles(false);
                        LogUtils.getLogger().warn(
                                "Cannot compile Iris/Oculus material capture for this shader pack",
                                materialFailure);
                        frame.beginLegacyShaderCompilation();
                        pipeline = iris.create(active);
                    } finally {
                        frame.endLegacyShaderCompilation();
                    }
                    if (storage != null) storage.remember();
                    // Waving data is passed only when material capture produced a profile.
                    geometry.uploadMaterials(iris, materialProfile == null ? null : frame.materialWaving());
                }
                geometry.beginFrame();
                frame.pipeline(pipeline);
                // The flags are, in order, translucent, shadow and solid, matching how drawShadow
                // requests its shaders.
                class_5944 solid = iris.shader(pipeline, false, false, true);
                class_5944 cutout = iris.shader(pipeline, false, false, false);
                class_5944 translucent = iris.shader(pipeline, true, false, false);
                class_5944 shadow = iris.shader(pipeline, false, true, false);
                // Only solid and cutout are required. A null translucent program yields OPAQUE.
                if (solid == null || cutout == null) {
                    throw new IllegalStateException("Shader pack did not provide a terrain program");
                }
                // Masking is enabled only when all four programs support it.
                boolean geometryMask = geometry.supportsMask(solid)
                        && geometry.supportsMask(cutout)
                        && geometry.supportsMask(translucent)
                        && geometry.supportsMask(shadow);

                MapPackDraws selected = MapPackDraws.select(
                        draws, completeTiles, canonicalTerrain, geometryMask);
                // With no terrain selected the frame ends with NONE and nothing is composited; the
                // finally block still restores the camera.
                if (selected.terrain().isEmpty()) return Result.NONE;
                MapPackDraws shadowCasters = selected.withShadowCasters(
                        casters, completeTiles, canonicalTerrain, geometryMask);
                List<KuiNativeTerrainRenderer.Draw> solidDraws = selected.solid();
                List<KuiNativeTerrainRenderer.Draw> cutoutDraws = selected.cutout();

                // Registers the shadow callback. The translucent pass draws every caster's
                // terrain, while the opaque pass draws solid casters and then cutout casters, each
                // with its own shadow program.
                frame.shadows((shadowView, shadowProjection, translucentPass) -> {
                    if (translucentPass) {
                        drawShadow(iris, worldFromMap, shadowView, shadowProjection, shadowCasters.terrain(), true, false,
                                geometryMask);
                    } else {
                        drawShadow(iris, worldFromMap, shadowView, shadowProjection, shadowCasters.solid(), false, true,
                                geometryMask);
                        drawShadow(iris, worldFromMap, shadowView, shadowProjection, shadowCasters.cutout(), false, false,
                                geometryMask);
                    }
                });

                iris.begin(pipeline);
                // Storage is recorded again after a resize, since the pipeline was kept but the
                // target changed size.
                if (storage != null && sizeChanged) {
                    storage.remember();
                }
                iris.prepare(pipeline, client.field_1773.method_19418());

                if (!solidDraws.isEmpty()) {
                    iris.phase(pipeline, false, true);
                    geometry.materialScope(tileSource, mapScope, materialProfile);
                    // Material capture is skipped in street mode or when there are no projection
                    // meshes; a null scene leaves material capture out of the solid draw.
                    MapPackGeometry.MaterialScene materials = pack.mode().equals("street")
                            || projectionMeshes.isEmpty()
                            ? null
                            : new MapPackGeometry.MaterialScene(
                            pack, target.field_1482, target.field_1481, projection.viewScale(),
                            projectionDraws, projectionMeshes, frame);
                    geometry.draw(solid, worldFromMap, projection.view(), projection.projection(), solidDraws,
                            false, false, geometryMask, materials);
                }
                if (!cutoutDraws.isEmpty()) {
                    iris.phase(pipeline, false, false);
                    geometry.draw(cutout, worldFromMap, projection.view(), projection.projection(), cutoutDraws,
                            false, false, geometryMask);
                }

                // The translucent phase always runs over all selected terrain, even when the solid
                // or cutout lists were empty.
                iris.translucent(pipeline);
                iris.phase(pipeline, true, false);
                geometry.draw(translucent, worldFromMap, projection.view(), projection.projection(), selected.terrain(),
                        true, false, geometryMask);
                iris.finish(pipeline);

                // Stored for the composite that render runs after this method returns.
                raster = frame.raster();
                temporal.finish(pack, projection);
                // OPAQUE when the pack lacks a translucent program, otherwise ALL; the remaining
                // draws go to the regular renderer.
                return new Result(translucent != null ? Layers.ALL : Layers.OPAQUE, selected.remaining());
            } finally {
                iris.restore(cameraState);
            }
        }
    }

    private void drawShadow(
            IrisPackAccess iris,
            Matrix4f worldFromMap,
            Matrix4f mapView,
            Matrix4f mapProjection,
            List<KuiNativeTerrainRenderer.Draw> draws,
            boolean translucent,
            boolean solid,
            boolean geometryMask
    ) {
        // Empty lists are skipped so no phase switch happens for them.
        if (draws.isEmpty()) return;
        try {
            // The pipeline's current phase is saved and restored even if the draw throws, so the
            // shadow pass does not disturb the main passes.
            Object original = iris.currentPhase(pipeline);
            try {
                iris.phase(pipeline, translucent, solid);
                geometry.draw(
                        iris.shader(pipeline, translucent, true, solid), worldFromMap, mapView, mapProjection,
                        draws, translucent, true, geometryMask);
            } finally {
                iris.restorePhase(pipeline, original);
            }
        } catch (RuntimeException | Error failure) {
            throw failure;
        } catch (Throwable failure) {
            throw new IllegalStateException("Cannot draw shader pack map shadows", failure);
        }
    }

    /**
     * Opens the same state scopes render uses, so release leaves GL state as it found it.
     */
    private void release() {
        try (KuiMapRenderState depthState = new KuiMapRenderState(null);
             PackGlState context = new PackGlState()) {
            releaseTarget();
        }
    }

    private void releaseTarget() {
        // Temporal history is reset even when no target exists.
        temporal.reset();
        if (target == null) return;
        try {
            // The pipeline is destroyed inside a frame on the target and with storage preserved.
            // Errors propagate, while other failures are only logged.
            try (MapPackTarget frame = new MapPackTarget(target, new Vector3d());
                 MapPackStorageBindings buffers = storage == null ? null : storage.preserve()) {
                if (pipeline != null) {
                    IrisPackAccess.get().destroy(pipeline);
                }
            }
        } catch (Throwable failure) {
            if (failure instanceof Error error) {
                throw error;
            }
            LogUtils.getLogger().warn("Cannot release Earth shader pack pipeline", failure);
        } finally {
            pipeline = null;
            materialProfile = null;
            storage = null;
            selection = null;
            level = null;
            mapScope = null;
            geometry.resetPrograms();
            target.method_1238();
            target = null;
        }
    }

    @Override
    public void close() {
        // Releases pack resources first, then the geometry and composite programs; composite.close
        // tolerates repeated calls.
        if (target != null) release();
        geometry.close();
        composite.close();
    }
}
