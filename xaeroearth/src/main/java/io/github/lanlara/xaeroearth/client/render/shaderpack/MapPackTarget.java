/*
 * Holds the state of one map shader pack pass on the current thread. Constructing an instance
 * registers it in a thread-local, and close restores any remembered image bindings and removes it.
 * Static accessors let other code read the active pass's camera, matrices, distances, terrain
 * layer and material settings. Most of them return null, 0, -1, false or FULL_SIZE when no pass is
 * active; shadowDistance and shadowMatrices throw instead. Matrix getters hand out copies, so
 * callers cannot change the stored matrices.
 */
package io.github.lanlara.xaeroearth.client.render.shaderpack;

import io.github.lanlara.xaeroearth.client.chunkmap.ChunkTileSource;
import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;

import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.IntPredicate;

import net.minecraft.class_276;
import net.minecraft.class_638;

import org.joml.Matrix4f;
import org.joml.Vector3d;

/// Per-thread state of one map shader pack pass. Nested passes are rejected.
public final class MapPackTarget implements AutoCloseable {
    /**
     * Pass currently open on this thread; set by the constructor and removed by close.
     */
    private static final ThreadLocal<MapPackTarget> CURRENT = new ThreadLocal<>();
    /**
     * Shared across all threads, so each legacy compilation suffix is unique process-wide.
     */
    private static final AtomicLong SHADER_GENERATIONS = new AtomicLong();
    private final class_276 target;
    private final Vector3d camera;
    private MapPackImageBindings images;
    private MapPackEye eye;
    private Object pipeline;
    private ShadowPass shadows;
    private Matrix4f shadowView;
    private Matrix4f shadowProjection;
    /**
     * Starts as the FULL_SIZE sentinel; captureRaster replaces it only while it still holds that
     * sentinel, so the first read in a pass wins.
     */
    private MapPackDepthMapping raster = MapPackDepthMapping.FULL_SIZE;
    private boolean materialTiles;
    private IntPredicate materialWaving;
    /**
     * Sorted and unique, so the joined profile string does not depend on registration order or
     * repeats.
     */
    private final TreeSet<String> materialProfiles = new TreeSet<>();
    private int renderDistance;
    private int shadowDistance;
    private boolean nativeTerrain;
    private boolean transparent;
    private boolean shadowTerrain;
    private boolean solidTerrain;
    private String shaderSuffix;
    private Matrix4f previousView;
    private Matrix4f previousProjection;
    private Function<Matrix4f, ?> previousMatrixAdapter;
    private boolean clearTemporalTargets;

    public MapPackTarget(class_276 target, Vector3d camera) {
        // Throws before touching the thread-local, so the pass already open stays current.
        if (CURRENT.get() != null) throw new IllegalStateException("Nested map shader pack pass");
        this.target = target;
        this.camera = camera;
        CURRENT.set(this);
    }

    public static class_276 current() {
        var target = CURRENT.get();
        return target == null ? null : target.target;
    }

    public static Vector3d camera() {
        var target = CURRENT.get();
        return target == null ? null : new Vector3d(target.camera);
    }

    void previousMatrices(
            MapPackProjection previous, Function<Matrix4f, ?> adapter, boolean clearHistory) {
        this.previousView = previous.view();
        this.previousProjection = previous.projection();
        this.previousMatrixAdapter = adapter;
        this.clearTemporalTargets = clearHistory;
    }

    public static boolean clearTemporalTargets() {
        var target = CURRENT.get();
        return target != null && target.clearTemporalTargets;
    }

    /**
     * Returns null when no pass is active or no adapter has been given; otherwise it returns the
     * adapter's result for a copy of the previous projection or view.
     */
    public static Object previousMatrix(boolean projection) {
        var target = CURRENT.get();
        if (target == null || target.previousMatrixAdapter == null) return null;
        var matrix = projection ? target.previousProjection : target.previousView;
        return target.previousMatrixAdapter.apply(new Matrix4f(matrix));
    }

    public static void beforeImageBinding(int index) {
        var target = CURRENT.get();
        if (target == null) return;
        if (target.images == null) target.images = new MapPackImageBindings();
        target.images.remember(index);
    }

    public void sampleEye(MapCamera view, class_638 level, ChunkTileSource source) {
        this.eye = MapPackEye.at(view, level, source);
    }

    public static MapPackEye eye() {
        var target = CURRENT.get();
        return target == null ? null : target.eye;
    }

    public void pipeline(Object pipeline) { this.pipeline = pipeline; }

    /// Gives shader names compiled during this pass a unique suffix.
    public void beginLegacyShaderCompilation() {
        // Successive calls produce "_xaeroearth_1", "_xaeroearth_2" and so on.
        this.shaderSuffix = "_xaeroearth_" + SHADER_GENERATIONS.incrementAndGet();
    }

    /**
     * Appends the suffix only while a compilation is open on the active pass; otherwise the name
     * is returned unchanged.
     */
    public static String legacyShaderName(String requested) {
        var target = CURRENT.get();
        return target == null || target.shaderSuffix == null
                ? requested : requested + target.shaderSuffix;
    }

    public void endLegacyShaderCompilation() { this.shaderSuffix = null; }

    public void shadows(ShadowPass pass) { this.shadows = pass; }

    public void renderDistance(int distance) { this.renderDistance = distance; }

    public void shadowDistance(int distance) { this.shadowDistance = distance; }

    public static int shadowDistance() {
        var target = CURRENT.get();
        if (target == null) throw new IllegalStateException("No active map shader pass");
        return target.shadowDistance;
    }

    public static int renderDistance() {
        var target = CURRENT.get();
        return target == null ? 0 : target.renderDistance;
    }

    public void terrain(boolean translucent, boolean shadowStage, boolean solid) {
        this.nativeTerrain = true;
        this.transparent = translucent;
        this.shadowTerrain = shadowStage;
        this.solidTerrain = solid;
    }

    public void endTerrain() { this.nativeTerrain = false; }

    /**
     * Returns -1 outside native terrain. Solid non-shadow terrain is 4. Otherwise the shadow stage
     * adds 2 and translucency adds 1, giving 0 to 3; for example a translucent shadow stage gives
     * 3, even when solid is set.
     */
    public static int terrainLayer() {
        var target = CURRENT.get();
        if (target == null || !target.nativeTerrain) return -1;
        if (target.solidTerrain && !target.shadowTerrain) return 4;
        return (target.shadowTerrain ? 2 : 0) + (target.transparent ? 1 : 0);
    }

    public static Object pipeline() {
        var target = CURRENT.get();
        return target == null ? null : target.pipeline;
    }

    public static ShadowPass shadows() {
        var target = CURRENT.get();
        return target == null ? null : target.shadows;
    }

    public static void shadowMatrices(Matrix4f view, Matrix4f projection) {
        var target = CURRENT.get();
        if (target == null) throw new IllegalStateException("No active map shader pass");
        target.shadowView = new Matrix4f(view);
        target.shadowProjection = new Matrix4f(projection);
    }

    public static Matrix4f shadowView() {
        var target = CURRENT.get();
        return target == null || target.shadowView == null ? null : new Matrix4f(target.shadowView);
    }

    public static Matrix4f shadowProjection() {
        var target = CURRENT.get();
        return target == null || target.shadowProjection == null ? null
                : new Matrix4f(target.shadowProjection);
    }

    public static void captureRaster(MapPackDepthMapping.Reader reader, int program) {
        var target = CURRENT.get();
        if (target != null && target.raster == MapPackDepthMapping.FULL_SIZE) {
            // Reads the mapping for the given program using two dimension fields of this pass's
            // framebuffer.
            target.raster = reader.read(program, target.target.field_1482, target.target.field_1481);
        }
    }

    public MapPackDepthMapping raster() { return this.raster; }

    static MapPackDepthMapping activeRaster() {
        var target = CURRENT.get();
        return target == null ? MapPackDepthMapping.FULL_SIZE : target.raster;
    }

    public void materialTiles(boolean enabled) { this.materialTiles = enabled; }

    public static boolean buildsMaterialTiles() {
        var target = CURRENT.get();
        return target != null && target.materialTiles;
    }

    /**
     * A fingerprint already registered in this pass is ignored together with its predicate. New
     * predicates are combined with or, so a block waves if any profile says it does.
     */
    static void materialProfile(String fingerprint, IntPredicate waving) {
        var target = CURRENT.get();
        if (target == null || !target.materialProfiles.add(fingerprint)) return;
        if (waving != null) {
            target.materialWaving = target.materialWaving == null
                    ? waving : target.materialWaving.or(waving);
        }
    }

    /**
     * For fingerprints "b" and "a" this returns "a,b"; it returns null when none were registered.
     */
    String materialProfile() {
        return this.materialProfiles.isEmpty()
                ? null : String.join(",", this.materialProfiles);
    }

    IntPredicate materialWaving() { return this.materialWaving; }

    @Override
    public void close() {
        // The finally block clears the thread-local even if restoring the image bindings throws,
        // so a new pass can open afterwards.
        try {
            if (this.images != null) this.images.restore();
        } finally {
            CURRENT.remove();
        }
    }

    @FunctionalInterface
    public interface ShadowPass {
        void draw(Matrix4f view, Matrix4f projection, boolean translucent);
    }
}
