/*
 * Tracks Create moving contraptions in the client world and turns their blocks into terrain meshes
 * drawn on Xaero's world map. tick runs once per client tick: it checks that the selected map
 * scope matches the current world, captures each contraption's block states and block-entity data
 * through ContraptionSource, and when those or the biome change, cancels the earlier bake and
 * starts a new one on one worker thread. frame runs per render frame: it culls contraptions
 * against the camera frustum, uploads finished bakes within a per-frame byte budget, and returns
 * draws placed by interpolating between the poses taken at the last tick. The static structure map
 * has no locking, so tick, frame and reset must not run concurrently.
 */
package io.github.lanlara.xaeroearth.client.integration.create;

import com.mojang.logging.LogUtils;

import io.github.lanlara.kltytonui.chunkmap.KuiNativeMesh;
import io.github.lanlara.kltytonui.chunkmap.KuiNativeTerrainRenderer;
import io.github.lanlara.xaeroearth.client.chunkmap.ActiveMapResources;
import io.github.lanlara.xaeroearth.client.chunkmap.ChunkTiles;
import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;
import io.github.lanlara.xaeroearth.client.mapmark.MapScope;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.class_1297;
import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_6880;

import org.joml.FrustumIntersection;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

import xaero.map.MapProcessor;
import xaero.map.WorldMapSession;

/** Moving Contraption tracker with asynchronous map geometry baking. */
public final class CreateStructures {
    /** Uploads at most 2 MiB of Moving Contraption terrain per frame. */
    private static final long UPLOAD_BYTES = 2L * 1024L * 1024L;

    /**
     * World-space position of a contraption's local origin and the rotation of its local axes,
     * sampled at one partial tick.
     */
    private record Pose(class_243 origin, Quaternionf rotation) {
    }

    /**
     * A map tile coordinate paired with its uploaded GPU mesh; the owning Structure closes the
     * mesh when it is replaced or discarded.
     */
    private record BakedTile(ChunkTiles.Tile tile, KuiNativeTerrainRenderer.GpuMesh mesh) {
    }

    /** Terrain draws and animated Create block entities for one map frame. */
    public record Frame(List<KuiNativeTerrainRenderer.Draw> terrain, List<ContraptionBlockRender> blocks) {
        /**
         * Shared result returned when the selected scope tracks nothing.
         */
        private static final Frame EMPTY = new Frame(List.of(), List.of());
    }

    /** Single daemon worker for geometry baking. */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Earth Create geometry");
        // A daemon thread does not keep the JVM alive at exit.
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Keyed by entity UUID; tick drops entries whose entity was not seen, and reset clears them
     * all.
     */
    private static final Map<UUID, Structure> structures = new HashMap<>();
    /**
     * Set on the first qualifying tick and never cleared here, so ContraptionSource.open runs at
     * most once; if source is null, from open or after a capture failure, tick returns early from
     * then on.
     */
    private static boolean linked;
    private static ContraptionSource source;
    /**
     * Scope and resources the tracked structures were baked for; a change to either resets
     * everything.
     */
    private static MapScope scope;
    private static ActiveMapResources activeResources;
    /**
     * nanoTime at the start of the last accepted tick, used by frame to derive the partial tick.
     */
    private static long tickTime;
    /**
     * Completed tick passes since the last reset, driving the 40-tick rescan cycle.
     */
    private static int ticks;

    public static void tick(class_310 mc, ActiveMapResources resources) {
        if (mc.field_1687 == null || mc.field_1724 == null || resources == null || resources.isClosed()) {
            reset();
            return;
        }
        if (!linked) {
            linked = true;
            source = ContraptionSource.open();
        }
        if (source == null) {
            return;
        }
        WorldMapSession session = WorldMapSession.getCurrentSession();
        MapProcessor processor = session == null ? null : session.getMapProcessor();
        MapScope selected = MapScope.selected(processor);
        // Only layer Integer.MAX_VALUE is handled, with a processor bound to this world and
        // dimension, a writable multiworld and no nether fair-play restriction; anything else
        // drops all tracked structures.
        if (selected == null || selected.layer() != Integer.MAX_VALUE || processor.getWorld() != mc.field_1687
                || processor.isConsideringNetherFairPlay() || !processor.isCurrentMultiworldWritable()
                || processor.getMapWorld() == null
                || !mc.field_1687.method_27983().equals(processor.getMapWorld().getCurrentDimensionId())) {
            reset();
            return;
        }
        // reset closes meshes baked against the old scope or resources before the new ones are
        // recorded.
        if (!selected.equals(scope) || resources != activeResources) {
            reset();
            scope = selected;
            activeResources = resources;
        }
        tickTime = System.nanoTime();
        HashSet<UUID> active = new HashSet<>();
        // At most one periodic rescan per tick; scanPhase spreads structures across the 40-tick cycle.
        int periodicScans = 0;
        try {
            for (class_1297 entity : mc.field_1687.method_18112()) {
                if (entity.method_31481() || !source.accepts(entity)) {
                    continue;
                }
                Object snapshot = source.snapshot(entity);
                if (snapshot == null) {
                    continue;
                }
                // UUIDs collected here decide which structures survive the cleanup after the loop.
                active.add(entity.method_5667());
                Structure structure = structures.computeIfAbsent(entity.method_5667(),
                        id -> new Structure(Math.floorMod(id.hashCode(), 40)));
                structure.entity = entity;
                // Poses at partial ticks 0 and 1 bracket this tick so frame can interpolate
                // between them.
                structure.previous = pose(entity, 0F);
                structure.next = pose(entity, 1F);
                class_6880<class_1959> biome = mc.field_1687.method_23753(entity.method_24515());
                // Blocks are collected when the snapshot changes and otherwise once every 40 ticks.
                Map<class_2338, class_2680> states = structure.states;
                Map<class_2338, class_2487> entityTags = structure.entityTags;
                // Snapshot identity, not equality, marks a change.
                boolean snapshotChanged = structure.snapshot != snapshot;
                // A structure with phase 7 rescans when ticks is 33, 73, 113 and so on, and only
                // if no other structure already used this tick's periodic slot.
                boolean periodicDue = !snapshotChanged && periodicScans == 0
                        && (ticks + structure.scanPhase) % 40 == 0;
                if (snapshotChanged || periodicDue) {
                    if (periodicDue) {
                        periodicScans++;
                    }
                    Map<?, ?> blocks = source.blocks(snapshot);
                    HashMap<class_2338, class_2680> captured = new HashMap<>();
                    HashMap<class_2338, class_2487> capturedEntities = new HashMap<>();
                    blocks.forEach((key, block) -> {
                        class_2680 state = ContraptionBlockState.state(block);
                        // Air entries are left out of the captured blocks.
                        if (state.method_26215()) {
                            return;
                        }
                        class_2338 position = ((class_2338) key).method_10062();
                        captured.put(position, state);
                        class_2487 data = ContraptionBlockState.data(block);
                        // Block-entity data is kept only where method_31709 holds and data exists;
                        // these entries later become the model block entities.
                        if (state.method_31709() && data != null) {
                            capturedEntities.put(position, data.method_10553());
                        }
                    });
                    structure.snapshot = snapshot;
                    // A new map is adopted only when contents differ, so an unchanged rescan keeps
                    // the same instances and the identity test below sees no geometry change.
                    if (!structure.states.equals(captured)) {
                        states = Map.copyOf(captured);
                    }
                    if (!structure.entityTags.equals(capturedEntities)) {
                        entityTags = Map.copyOf(capturedEntities);
                    }
                }
                boolean geometryChanged = structure.states != states || structure.entityTags != entityTags;
                if (!geometryChanged && biome.equals(structure.biome)) {
                    // While a bake is pending or partly installed, renderSnapshot is left for
                    // install to set from bakingSnapshot.
                    if (structure.pending == null && structure.decoded == null && !structure.uploaded.isEmpty()) {
                        // Geometry and biome are unchanged, so the uploaded mesh stays valid and
                        // block entities follow the latest snapshot.
                        structure.renderSnapshot = snapshot;
                    }
                    continue;
                }
                // Discard worker results that can no longer match the latest complete source observation.
                structure.cancelPending();
                // Model block entities are rebuilt only when blocks or tags changed; a biome-only
                // change rebakes with the existing ones, and entries whose load returns null are
                // left out.
                if (geometryChanged) {
                    HashMap<class_2338, class_2586> modelEntities = new HashMap<>();
                    for (Map.Entry<class_2338, class_2487> entry : entityTags.entrySet()) {
                        class_2338 position = entry.getKey();
                        class_2586 detached = ContraptionBlockEntities.load(mc.field_1687, position,
                                states.get(position), entry.getValue());
                        if (detached != null) {
                            modelEntities.put(position, detached);
                        }
                    }
                    structure.modelEntities = Map.copyOf(modelEntities);
                }
                structure.states = states;
                structure.entityTags = entityTags;
                structure.biome = biome;
                structure.bakingSnapshot = snapshot;
                // Read after cancelPending replaced the flag, so only a later cancelPending
                // cancels this bake.
                AtomicBoolean token = structure.cancelled;
                structure.pending = ContraptionTiles.bake(resources, states, structure.modelEntities, biome,
                        WORKER, token::get);
            }
            // ticks advances once per pass, after every structure tested the old value.
            ticks++;
            // Closing releases the meshes and in-flight bake of contraptions that are gone.
            structures.entrySet().removeIf(entry -> {
                if (active.contains(entry.getKey())) {
                    return false;
                }
                entry.getValue().close();
                return true;
            });
        } catch (Throwable failure) {
            // Errors other than LinkageError propagate; anything else disables capture by nulling
            // source, and since linked stays true, open is not retried.
            if (failure instanceof Error && !(failure instanceof LinkageError)) {
                throw (Error) failure;
            }
            LogUtils.getLogger().warn("Cannot capture the installed Create build for Earth's map", failure);
            source = null;
            reset();
        }
    }

    public static Frame frame(MapScope selected, MapCamera camera, KuiNativeTerrainRenderer renderer, float brightness) {
        // Only the scope that owns the tracked structures renders them.
        if (selected == null || !selected.equals(scope) || structures.isEmpty()) {
            return Frame.EMPTY;
        }
        ArrayList<KuiNativeTerrainRenderer.Draw> draws = new ArrayList<>();
        ArrayList<ContraptionBlockRender> blockEntities = new ArrayList<>();
        // 25 ms after the last tick gives 0.5; beyond 50 ms it clamps to 1, leaving the
        // contraption at the next pose.
        float tick = (float) Math.max(0.0, Math.min(1.0, (System.nanoTime() - tickTime) / 50_000_000.0));
        Matrix4f cameraView = camera.viewMatrix();
        FrustumIntersection frustum = new FrustumIntersection(camera.viewportProjectionMatrix().mul(cameraView));
        long budget = UPLOAD_BYTES;
        for (Structure structure : structures.values()) {
            if (structure.entity.method_31481()) {
                continue;
            }
            class_238 box = structure.entity.method_5829();
            // The entity box, grown by 2 on each side and made camera-relative, must touch the
            // frustum; contraptions off screen neither draw nor upload.
            if (!frustum.testAab((float) (box.field_1323 - camera.x() - 2.0), (float) (box.field_1322 - camera.y() - 2.0),
                    (float) (box.field_1321 - camera.z() - 2.0), (float) (box.field_1320 - camera.x() + 2.0),
                    (float) (box.field_1325 - camera.y() + 2.0), (float) (box.field_1324 - camera.z() + 2.0))) {
                continue;
            }
            // With 2 MiB left, a structure uploading 1.5 MiB leaves 0.5 MiB for the rest; an
            // oversized first tile can drive the budget negative, which stops uploads for the rest
            // of the frame.
            if (budget > 0) {
                // Upload within the remaining budget; a tile larger than the whole budget may go first.
                budget -= structure.install(renderer, budget);
            }
            if (structure.previous == null || structure.next == null) {
                continue;
            }
            // Position is interpolated linearly and rotation by slerp, both with the same partial
            // tick.
            class_243 position = structure.previous.origin.method_35590(structure.next.origin, tick);
            Quaternionf orientation = new Quaternionf(structure.previous.rotation).slerp(structure.next.rotation, tick);
            Matrix4f view = new Matrix4f(cameraView).translate((float) (position.field_1352 - camera.x()),
                    (float) (position.field_1351 - camera.y()), (float) (position.field_1350 - camera.z())).rotate(orientation);
            for (BakedTile tile : structure.uploaded) {
                // Each tile sits 32 units per tile coordinate along X and Z inside the
                // contraption's rotated frame.
                Matrix4f modelView = new Matrix4f(view).translate(tile.tile.x() * 32F, 0F, tile.tile.z() * 32F);
                draws.add(new KuiNativeTerrainRenderer.Draw(tile.mesh, modelView, 15, brightness));
            }
            // Block entities come from renderSnapshot, which matches the uploaded mesh; after a
            // read failure no reads are tried until the next completed install clears the flag.
            if (structure.renderSnapshot != null && !structure.renderBlocksFailed) {
                try {
                    for (Object block : source.renderBlocks(structure.renderSnapshot)) {
                        // Block entities reporting method_11015 are skipped.
                        if (block instanceof class_2586 entity && !entity.method_11015()) {
                            blockEntities.add(new ContraptionBlockRender(entity, position, orientation, tick));
                        }
                    }
                } catch (Throwable failure) {
                    if (failure instanceof Error && !(failure instanceof LinkageError)) {
                        throw (Error) failure;
                    }
                    structure.renderBlocksFailed = true;
                    LogUtils.getLogger().warn("Cannot read the animated Create block entities for Earth", failure);
                }
            }
        }
        return new Frame(draws, blockEntities);
    }

    /**
     * Transforms the local origin and the unit X, Y and Z points, then subtracts the origin to get
     * basis vectors; JOML's Matrix3f constructor fills columns, so each axis becomes one column,
     * and setFromNormalized assumes they are unit length and orthogonal. Failures from
     * source.transform reach tick's catch.
     */
    private static Pose pose(class_1297 entity, float tick) throws Throwable {
        class_243 origin = source.transform(entity, class_243.field_1353, tick);
        class_243 axisX = source.transform(entity, new class_243(1.0, 0.0, 0.0), tick).method_1020(origin);
        class_243 axisY = source.transform(entity, new class_243(0.0, 1.0, 0.0), tick).method_1020(origin);
        class_243 axisZ = source.transform(entity, new class_243(0.0, 0.0, 1.0), tick).method_1020(origin);
        Matrix3f basis = new Matrix3f((float) axisX.field_1352, (float) axisX.field_1351, (float) axisX.field_1350,
                (float) axisY.field_1352, (float) axisY.field_1351, (float) axisY.field_1350,
                (float) axisZ.field_1352, (float) axisZ.field_1351, (float) axisZ.field_1350);
        return new Pose(origin, new Quaternionf().setFromNormalized(basis));
    }

    /**
     * Closes every structure and clears scope, resources and the tick counter; source and linked
     * are left as they are.
     */
    public static void reset() {
        for (Structure structure : structures.values()) {
            structure.close();
        }
        structures.clear();
        scope = null;
        activeResources = null;
        ticks = 0;
    }

    /**
     * Per-contraption state; bake results move from pending to decoded, through staging, into
     * uploaded, which frame draws.
     */
    private static final class Structure {
        final int scanPhase;
        Structure(int scanPhase) {
            this.scanPhase = scanPhase;
        }
        class_1297 entity;
        /**
         * Last snapshot captured by tick; bakingSnapshot is the one the current bake came from,
         * and renderSnapshot the one drawn with the uploaded meshes.
         */
        Object snapshot;
        Object bakingSnapshot;
        Object renderSnapshot;
        boolean renderBlocksFailed;
        Pose previous;
        Pose next;
        class_6880<class_1959> biome;
        Map<class_2338, class_2680> states = Map.of();
        Map<class_2338, class_2487> entityTags = Map.of();
        Map<class_2338, class_2586> modelEntities = Map.of();
        /**
         * Flag handed to the current bake; on cancellation it is set and then replaced, not
         * cleared.
         */
        AtomicBoolean cancelled = new AtomicBoolean();
        CompletableFuture<List<ContraptionTiles.Baked>> pending;
        List<BakedTile> uploaded = List.of();
        /**
         * Result of a finished bake, with nextTile the index of its first tile not yet uploaded.
         */
        List<ContraptionTiles.Baked> decoded;
        final List<BakedTile> staging = new ArrayList<>();
        int nextTile;

        /**
         * Returns the vertex bytes uploaded by this call, which frame subtracts from its budget.
         */
        long install(KuiNativeTerrainRenderer renderer, long budget) {
            // Nothing to install while the bake is still running.
            if (decoded == null && (pending == null || !pending.isDone())) {
                return 0;
            }
            long bytes = 0;
            try {
                if (decoded == null) {
                    // pending is cleared before join so a failed bake is not joined again; join
                    // reports a failure as a RuntimeException, handled below.
                    CompletableFuture<List<ContraptionTiles.Baked>> completed = pending;
                    pending = null;
                    decoded = completed.join();
                }
                while (nextTile < decoded.size()) {
                    ContraptionTiles.Baked tile = decoded.get(nextTile);
                    long size = tile.mesh().vertices().remaining();
                    // With a full 2 MiB budget and nothing yet sent, a 3 MiB tile still uploads;
                    // with 1 MiB left, a 1.5 MiB tile waits for a later frame.
                    if (size > budget - bytes && (bytes != 0 || budget < UPLOAD_BYTES)) {
                        break;
                    }
                    // Advancing first means that if upload throws, this mesh is already closed by
                    // the try block and clearStaging starts at the next tile.
                    nextTile++;
                    // The CPU-side mesh is closed once its GPU copy exists.
                    try (KuiNativeMesh mesh = tile.mesh()) {
                        staging.add(new BakedTile(tile.tile(), renderer.upload(mesh)));
                        bytes += size;
                    }
                }
                // Only when every tile is uploaded are the old meshes closed and replaced, so a
                // partial bake never replaces a complete one on screen.
                if (nextTile == decoded.size()) {
                    uploaded.forEach(tile -> tile.mesh.close());
                    uploaded = List.copyOf(staging);
                    renderSnapshot = bakingSnapshot;
                    renderBlocksFailed = false;
                    staging.clear();
                    decoded = null;
                    nextTile = 0;
                }
            } catch (RuntimeException failure) {
                clearStaging();
                LogUtils.getLogger().warn("Cannot bake a Create moving structure for Earth", failure);
            }
            return bytes;
        }

        /**
         * Closes decoded meshes from nextTile onward and every staged GPU mesh, leaving uploaded
         * untouched.
         */
        void clearStaging() {
            if (decoded != null) {
                while (nextTile < decoded.size()) {
                    decoded.get(nextTile).mesh().close();
                    nextTile++;
                }
            }
            staging.forEach(tile -> tile.mesh.close());
            staging.clear();
            decoded = null;
            nextTile = 0;
        }

        /**
         * Sets the old flag for the worker's check; a bake still running has its meshes closed
         * when it completes, since nothing will install it, and a fresh flag keeps the next bake
         * from seeing this cancellation.
         */
        void cancelPending() {
            cancelled.set(true);
            if (pending != null) {
                pending.whenComplete((decoded, failure) -> {
                    if (decoded != null) {
                        decoded.forEach(tile -> tile.mesh().close());
                    }
                });
            }
            pending = null;
            cancelled = new AtomicBoolean();
            clearStaging();
        }

        /**
         * Releases everything the structure owns, including the meshes currently drawn.
         */
        void close() {
            cancelPending();
            uploaded.forEach(tile -> tile.mesh.close());
            uploaded = List.of();
        }
    }

    /**
     * Not instantiable; all state is static.
     */
    private CreateStructures() {
    }
}
