/*
 * Shows other teams' chunk claims on the map by reading the claim map cache of another installed
 * mod, within 12 chunks of the player and of the open map's camera. tick runs on the client thread
 * every 40 ticks: it checks that the selected map matches the live world and dimension, then hands
 * one scan at a time to a single daemon worker. The worker reads the cache through method handles
 * that link binds once. It publishes an immutable Snapshot tagged with the MapScope it was
 * computed for, and forMap hands that Snapshot out only for the same scope. reset bumps GENERATION
 * so any scan started earlier drops its result, and a read failure turns the overlay off for the
 * rest of the session.
 */
package io.github.lanlara.xaeroearth.client.integration.ftb;

import com.mojang.logging.LogUtils;

import io.github.lanlara.xaeroearth.client.ClientScreen;
import io.github.lanlara.xaeroearth.client.mapmark.MapScope;
import io.github.lanlara.xaeroearth.client.mixin.GuiMapAccess;

import java.awt.Color;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_5251;

import xaero.map.MapProcessor;
import xaero.map.WorldMapSession;
import xaero.map.gui.GuiMap;

/** Reads FTB Chunks team claims from the client's map cache around the player and the map camera. */
public final class FtbClaimsOverlay {
    private static final String MAP = "dev.ftb.mods.ftbchunks.client.map.";
    private static final String XZ = "dev.ftb.mods.ftblibrary.math.XZ";

    /**
     * Chunk coordinates, owning team id and a 24-bit colour whose alpha bits are always cleared.
     */
    public record Claim(int x, int z, UUID owner, int rgb) {}

    /**
     * Handles bound by link, used only on the worker thread; current, team and the dimension
     * lookup may return an Optional, which unwrap flattens.
     */
    private record Access(
            MethodHandle current,
            MethodHandle manager,
            MethodHandle lock,
            MethodHandle regions,
            MethodHandle regionPos,
            MethodHandle x,
            MethodHandle z,
            MethodHandle loaded,
            MethodHandle chunk,
            MethodHandle xz,
            MethodHandle team,
            MethodHandle id,
            MethodHandle coloredName) {}

    /**
     * A null scope means no data, since forMap never matches it.
     */
    private record Snapshot(MapScope scope, List<Claim> claims) {}

    /**
     * One thread runs scans in order; as a daemon it does not keep the JVM alive on exit.
     */
    private static final ExecutorService WORKER =
            Executors.newSingleThreadExecutor(task -> {
                Thread thread = new Thread(task, "Earth FTB claims");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Set by tick before it submits a scan and cleared in the scan's finally, so a slow scan makes
     * later ticks skip rather than pile up.
     */
    private static final AtomicBoolean IN_FLIGHT =
            new AtomicBoolean();
    /**
     * Each scan captures this value; reset increments it, and a scan that sees a different value
     * throws its work away.
     */
    private static final AtomicLong GENERATION =
            new AtomicLong();

    /**
     * Half-width of each square in chunks: 12 gives 25 by 25, or 625 chunks per centre.
     */
    private static final int RADIUS = 12;

    /**
     * Null when the mod is absent, does not match, or has failed once; resolved is never cleared,
     * so link is tried only once.
     */
    private static Access access;
    private static boolean resolved;
    /**
     * Because reset zeroes this, the first tick after a reset (ticks becomes 1) scans at once.
     */
    private static int ticks;
    /**
     * Written by the worker under the class lock and read without a lock by forMap.
     */
    private static volatile Snapshot snapshot = new Snapshot(null, List.of());

    private FtbClaimsOverlay() {}

    public static void tick(class_310 mc) {
        if (mc.field_1724 == null || mc.field_1687 == null) {
            reset();
            return;
        }
        if (!resolved) {
            resolved = true;
            access = link();
        }
        // Passes on ticks 1, 41, 81 and so on after a reset.
        if (access == null || ++ticks % 40 != 1) return;

        WorldMapSession session = WorldMapSession.getCurrentSession();
        MapProcessor processor = session == null ? null : session.getMapProcessor();
        MapScope selected = MapScope.selected(processor);
        // Any mismatch between the selected map and the live world or dimension clears the
        // overlay, so stale claims are never drawn.
        if (selected == null
                || selected.layer() != Integer.MAX_VALUE
                || processor.getWorld() != mc.field_1687
                || !processor.isCurrentMultiworldWritable()
                || processor.isConsideringNetherFairPlay()
                || processor.getMapWorld() == null
                || !mc.field_1687.method_27983()
                        .equals(processor.getMapWorld().getCurrentDimensionId())) {
            reset();
            return;
        }
        // Leaves IN_FLIGHT set; the worker's finally clears it.
        if (!IN_FLIGHT.compareAndSet(false, true)) return;

        // floorDiv rounds toward negative infinity: block -1 is in chunk -1, where plain division
        // would give 0.
        int playerChunkX = Math.floorDiv(mc.field_1724.method_24515().method_10263(), 16);
        int playerChunkZ = Math.floorDiv(mc.field_1724.method_24515().method_10260(), 16);
        int centerX = playerChunkX;
        int centerZ = playerChunkZ;
        // With this processor's map screen open, the second centre follows the camera; otherwise
        // both centres are the player's chunk.
        if (ClientScreen.screen(mc) instanceof GuiMap map && map.getMapProcessor() == processor) {
            GuiMapAccess view = (GuiMapAccess) map;
            centerX = (int) Math.floor(view.earth$cameraX() / 16d);
            centerZ = (int) Math.floor(view.earth$cameraZ() / 16d);
        }

        // Local copies for the lambda: the failure handler can null access on the client thread
        // while a scan runs.
        Access currentAccess = access;
        long ticket = GENERATION.get();
        int finalCenterX = centerX;
        int finalCenterZ = centerZ;
        WORKER.execute(() -> {
            try {
                if (ticket != GENERATION.get()) return;
                Object dimension = unwrap(currentAccess.current.invoke());
                // The empty result is written under the class lock after a generation check, the
                // same way reset writes.
                if (dimension == null) {
                    synchronized (FtbClaimsOverlay.class) {
                        if (ticket == GENERATION.get()) snapshot = new Snapshot(null, List.of());
                    }
                    return;
                }
                ArrayList<Claim> visible = new ArrayList<>();
                // Per-scan cache, so each team's coloured name is read once, not once per chunk.
                HashMap<UUID, Integer> teamColors = new HashMap<>();
                // The scan holds the manager's lock object while it walks the regions and chunks.
                Object lock = currentAccess.lock.invoke(currentAccess.manager.invoke(dimension));
                synchronized (lock) {
                    // Checked again because waiting for the lock may have outlasted a reset.
                    if (ticket != GENERATION.get()) return;
                    for (Object region : (Collection<?>) currentAccess.regions.invoke(dimension)) {
                        if (!(boolean) currentAccess.loaded.invoke(region)) continue;
                        Object pos = currentAccess.regionPos.invoke(region);
                        // Each region covers 32 by 32 chunks: region -1 spans chunks -32 to -1.
                        int minX = ((int) currentAccess.x.invoke(pos)) * 32;
                        int minZ = ((int) currentAccess.z.invoke(pos)) * 32;
                        // Skips regions whose box misses both squares: with the centre at 0 (span
                        // -12 to 12), region 1 begins at 32 and is skipped.
                        if (!intersects(minX, minZ, finalCenterX, finalCenterZ)
                                && !intersects(minX, minZ, playerChunkX, playerChunkZ)) continue;
                        for (int oz = 0; oz < 32; oz++) {
                            for (int ox = 0; ox < 32; ox++) {
                                int chunkX = minX + ox;
                                int chunkZ = minZ + oz;
                                // A chunk inside both squares is still added once, as each chunk
                                // is visited once.
                                if (!near(chunkX, chunkZ, finalCenterX, finalCenterZ)
                                        && !near(chunkX, chunkZ, playerChunkX, playerChunkZ)) continue;
                                // Looks the chunk up by its offset inside the region, not by world
                                // chunk coordinates.
                                Object chunk = currentAccess.chunk.invoke(region,
                                        currentAccess.xz.invoke(ox, oz));
                                if (chunk == null) continue;
                                Object team = unwrap(currentAccess.team.invoke(chunk));
                                if (team == null) continue;
                                UUID id = (UUID) currentAccess.id.invoke(team);
                                if (id == null) continue;
                                Integer rgb = teamColors.get(id);
                                if (rgb == null) {
                                    class_2561 name = (class_2561) currentAccess.coloredName.invoke(team);
                                    // A missing name or name colour falls through to the hue
                                    // below; hashCode & 0xFFFF divided by 65,536 gives a hue in
                                    // [0, 1).
                                    class_5251 color = name == null ? null : name.method_10866().method_10973();
                                    // Teams without a name colour get a stable hue derived from their id
                                    rgb = color == null
                                            ? (Color.HSBtoRGB((id.hashCode() & 0xFFFF) / 65_536f, 0.63f, 0.88f)
                                                    & 0x00_FFFFFF)
                                            : color.method_27716() & 0x00_FFFFFF;
                                    teamColors.put(id, rgb);
                                }
                                visible.add(new Claim(chunkX, chunkZ, id, rgb));
                            }
                        }
                    }
                }
                // reset() holds the same lock, so it cannot fall between the check and the write.
                synchronized (FtbClaimsOverlay.class) {
                    // Checked under the lock that reset holds, so a result from before a reset is
                    // never published.
                    if (ticket != GENERATION.get()) return;
                    // Sorting by z, then x, gives a fixed order, so the equality check below does
                    // not depend on the order of the region iteration.
                    visible.sort(
                            Comparator.comparingInt(Claim::z).thenComparingInt(Claim::x));
                    Snapshot previous = snapshot;
                    // An unchanged result keeps the same list instance for readers.
                    List<Claim> next = previous.claims().equals(visible)
                            ? previous.claims() : List.copyOf(visible);
                    // Tagged with the scope seen when the tick started, not the scope at the time
                    // of publishing.
                    snapshot = new Snapshot(selected, next);
                }
            } catch (Throwable failure) {
                // Errors other than LinkageError are rethrown; everything else turns the overlay
                // off.
                if (failure instanceof Error error && !(failure instanceof LinkageError)) throw error;
                LogUtils.getLogger().warn(
                        "Cannot read FTB Chunks client claims; Earth FTB overlay was stopped",
                        failure);
                // Runs on the client thread, which owns access and calls tick.
                class_310.method_1551().execute(() -> {
                    access = null;
                    reset();
                });
            } finally {
                IN_FLIGHT.set(false);
            }
        });
    }

    /**
     * Returns null without logging when the map class is absent, and logs and returns null when
     * the other classes lack the expected members; forName with false does not run static
     * initializers.
     */
    private static Access link() {
        ClassLoader loader = FtbClaimsOverlay.class.getClassLoader();
        Class<?> dimension;
        try {
            dimension = Class.forName(MAP + "MapDimension", false, loader);
        } catch (ClassNotFoundException ignored) {
            return null;
        } catch (LinkageError failure) {
            LogUtils.getLogger().warn("Cannot load the FTB Chunks client map", failure);
            return null;
        }
        try {
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            MethodHandle manager = getter(lookup, dimension, "getManager", "manager");
            Class<?> regionType = Class.forName(MAP + "MapRegion", false, loader);
            Class<?> chunkType = Class.forName(MAP + "MapChunk", false, loader);
            Class<?> xzType = Class.forName(XZ, false, loader);
            // getTeam may return an Optional; if so, the team type is loaded by name, otherwise
            // its return type is used directly.
            Method teamMethod = chunkType.getMethod("getTeam");
            Class<?> teamType = teamMethod.getReturnType() != Optional.class
                    ? teamMethod.getReturnType()
                    : Class.forName("dev.ftb.mods.ftbteams.api.Team", false, loader);
            return new Access(
                    lookup.unreflect(dimension.getMethod("getCurrent")),
                    manager,
                    lookup.unreflectGetter(manager.type().returnType().getField("lock")),
                    lookup.unreflect(dimension.getMethod("getLoadedRegions")),
                    lookup.unreflectGetter(regionType.getField("pos")),
                    getter(lookup, xzType, "x", "x"),
                    getter(lookup, xzType, "z", "z"),
                    lookup.unreflect(regionType.getMethod("isDataLoaded")),
                    lookup.unreflect(regionType.getMethod("getMapChunk", xzType)),
                    lookup.unreflectConstructor(xzType.getConstructor(int.class, int.class)),
                    lookup.unreflect(teamMethod),
                    lookup.unreflect(teamType.getMethod("getId")),
                    lookup.unreflect(teamType.getMethod("getColoredName")));
        } catch (ReflectiveOperationException | LinkageError failure) {
            LogUtils.getLogger().warn(
                    "The installed FTB Chunks client cache does not match Earth's claim adapter",
                    failure);
            return null;
        }
    }

    /**
     * Prefers a public no-argument method, falling back to a public field when the method does not
     * exist.
     */
    private static MethodHandle getter(MethodHandles.Lookup lookup, Class<?> owner,
            String method, String field) throws ReflectiveOperationException {
        try {
            return lookup.unreflect(owner.getMethod(method));
        } catch (NoSuchMethodException ignored) {
            return lookup.unreflectGetter(owner.getField(field));
        }
    }

    /**
     * True inside the square of side 2 × RADIUS + 1 around (cx, cz), edges included.
     */
    private static boolean near(int x, int z, int cx, int cz) {
        return Math.abs(x - cx) <= RADIUS && Math.abs(z - cz) <= RADIUS;
    }

    /**
     * Overlap test of the region's range minX to minX + 31 against cx - 12 to cx + 12 on each
     * axis.
     */
    private static boolean intersects(int minX, int minZ, int cx, int cz) {
        return minX <= cx + RADIUS && minX + 31 >= cx - RADIUS
                && minZ <= cz + RADIUS && minZ + 31 >= cz - RADIUS;
    }

    private static Object unwrap(Object value) {
        return value instanceof Optional<?> optional ? optional.orElse(null) : value;
    }

    /**
     * Reads the volatile once, so scope and claims come from the same snapshot.
     */
    public static List<Claim> forMap(MapScope selected) {
        Snapshot current = snapshot;
        return selected != null && selected.equals(current.scope())
                ? current.claims() : List.of();
    }

    /**
     * Synchronized on the class, the lock the worker holds while it publishes.
     */
    public static synchronized void reset() {
        GENERATION.incrementAndGet();
        snapshot = new Snapshot(null, List.of());
        ticks = 0;
    }
}
