/*
 * Every 20 client ticks, reads the waystones the player has activated through method handles that
 * link binds once, and turns those in the map's current dimension into map marks. The work runs
 * directly on the calling tick thread. The result is kept in scope and visible, which forMap
 * returns only for a matching MapScope. reset clears both. A failed read logs the error and sets
 * access to null, which stops the overlay for the rest of the session.
 */
package io.github.lanlara.xaeroearth.client.integration.waystones;

import com.mojang.logging.LogUtils;

import io.github.lanlara.xaeroearth.client.mapmark.MapMark;
import io.github.lanlara.xaeroearth.client.mapmark.MapScope;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_5321;

import xaero.map.MapProcessor;
import xaero.map.WorldMapSession;

/** Publishes the waystones the player has activated in the map's current dimension. */
public final class WaystonesOverlay {
    private static final String ROOT = "net.blay09.mods.waystones.";

    /**
     * Handles bound by link; activated takes the player entity and returns a collection of
     * waystone objects.
     */
    private record Access(
            MethodHandle activated,
            MethodHandle id,
            MethodHandle dimension,
            MethodHandle pos,
            MethodHandle name) {}

    /**
     * Null when the mod is absent or does not match, or after a read failure; resolved keeps link
     * from running again.
     */
    private static Access access;
    private static boolean resolved;
    private static int ticks;
    /**
     * Scope the visible list was built for; null until a read succeeds.
     */
    private static MapScope scope;
    private static List<MapMark> visible = List.of();

    private WaystonesOverlay() {}

    public static void tick(class_310 minecraft) {
        if (minecraft.field_1724 == null || minecraft.field_1687 == null) {
            reset();
            return;
        }
        if (!resolved) {
            resolved = true;
            access = link();
        }
        // Reads on ticks 1, 21, 41 and so on; a reset zeroes ticks, so the next tick reads at
        // once.
        if (access == null || ++ticks % 20 != 1) return;

        WorldMapSession session = WorldMapSession.getCurrentSession();
        MapProcessor processor = session == null ? null : session.getMapProcessor();
        MapScope mapped = MapScope.selected(processor);
        // A mismatch between the selected map and the live world clears the marks.
        if (mapped == null
                || mapped.layer() != Integer.MAX_VALUE
                || processor.getWorld() != minecraft.field_1687
                || !processor.isCurrentMultiworldWritable()
                || processor.isConsideringNetherFairPlay()
                || processor.getMapWorld() == null) {
            reset();
            return;
        }
        class_5321<class_1937> dimension = processor.getMapWorld().getCurrentDimensionId();
        if (dimension == null) {
            reset();
            return;
        }

        try {
            @SuppressWarnings("unchecked")
            Collection<Object> active = (Collection<Object>) access.activated.invoke(
                    minecraft.field_1724);
            ArrayList<MapMark> result = new ArrayList<>();
            for (Object stone : active) {
                // Waystones in other dimensions are skipped.
                if (!dimension.equals(access.dimension.invoke(stone))) continue;
                class_2338 pos = (class_2338) access.pos.invoke(stone);
                UUID id = (UUID) access.id.invoke(stone);
                // Entries without a position or id are dropped.
                if (pos == null || id == null) continue;
                Object rawName = access.name.invoke(stone);
                // A text component gives its string and a plain String is used as is; anything
                // else becomes an empty name.
                String name = rawName instanceof class_2561 component
                        ? component.getString()
                        : rawName instanceof String plain ? plain : "";
                name = name.strip();
                // Names are capped at 96 characters: a 120-character name keeps its first 96.
                if (name.length() > 96) name = name.substring(0, 96);
                // Casting to long before abs matters: as an int, abs of Integer.MIN_VALUE stays
                // negative and would pass the check.
                if (Math.abs((long) pos.method_10263()) > 30_000_001L
                        || Math.abs((long) pos.method_10260()) > 30_000_001L
                        || Math.abs((long) pos.method_10264()) > 65_534L) continue;
                // The mark sits at the block's horizontal centre, one block up: (10, 64, -3) gives
                // (10.5, 65.0, -2.5).
                result.add(new MapMark(id, MapMark.Kind.WAYSTONE,
                        List.of(new class_243(
                                pos.method_10263() + .5,
                                pos.method_10264() + 1d,
                                pos.method_10260() + .5)),
                        name));
            }
            // Set only after the whole list is built; a failure part way through clears both
            // fields through reset.
            scope = mapped;
            // An unchanged result keeps the same list instance.
            if (!visible.equals(result)) visible = List.copyOf(result);
        } catch (Throwable failure) {
            // Errors other than LinkageError are rethrown; the rest disable the overlay.
            if (failure instanceof Error error && !(failure instanceof LinkageError)) throw error;
            LogUtils.getLogger().warn(
                    "Cannot read the synchronized Waystones list; Earth Waystones overlay was stopped",
                    failure);
            access = null;
            reset();
        }
    }

    /**
     * Returns null without logging when the API class is absent, and logs and returns null when
     * the expected members are missing.
     */
    private static Access link() {
        ClassLoader loader = WaystonesOverlay.class.getClassLoader();
        Class<?> api;
        try {
            api = Class.forName(ROOT + "api.WaystonesAPI", false, loader);
        } catch (ClassNotFoundException ignored) {
            return null;
        } catch (LinkageError failure) {
            LogUtils.getLogger().warn("Cannot load the Waystones API", failure);
            return null;
        }
        try {
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            MethodHandle activated = tryActivated(api, loader, lookup);
            Class<?> waystoneType;
            // Tries the newer waystone type name first, then the legacy one.
            try {
                waystoneType = Class.forName(ROOT + "api.Waystone", false, loader);
            } catch (ClassNotFoundException legacy) {
                waystoneType = Class.forName(ROOT + "api.IWaystone", false, loader);
            }
            return new Access(
                    activated,
                    lookup.unreflect(waystoneType.getMethod("getWaystoneUid")),
                    lookup.unreflect(waystoneType.getMethod("getDimension")),
                    lookup.unreflect(waystoneType.getMethod("getPos")),
                    lookup.unreflect(waystoneType.getMethod("getName")));
        } catch (ReflectiveOperationException | LinkageError failure) {
            LogUtils.getLogger().warn(
                    "The installed Waystones API does not match Earth's activated-list adapter",
                    failure);
            return null;
        }
    }

    /**
     * Prefers the API's activated-waystones method and otherwise falls back to the core manager's
     * getWaystones, both taking the player.
     */
    private static MethodHandle tryActivated(Class<?> api, ClassLoader loader,
            MethodHandles.Lookup lookup) throws ReflectiveOperationException {
        try {
            return lookup.unreflect(api.getMethod("getActivatedWaystones", class_1657.class));
        } catch (NoSuchMethodException legacy) {
            Class<?> manager = Class.forName(
                    ROOT + "core.PlayerWaystoneManager", false, loader);
            return lookup.unreflect(manager.getMethod("getWaystones", class_1657.class));
        }
    }

    public static List<MapMark> forMap(MapScope selected) {
        return selected != null && selected.equals(scope) ? visible : List.of();
    }

    /**
     * Leaves access and resolved as they are, so a reset never re-runs link.
     */
    public static void reset() {
        scope = null;
        visible = List.of();
        ticks = 0;
    }
}
