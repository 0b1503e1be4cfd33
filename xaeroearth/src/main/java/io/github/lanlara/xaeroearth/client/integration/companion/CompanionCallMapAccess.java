/*
 * Binds by reflection to an optional companion API class, if it can be found, and turns its static
 * isSupported, companions and moveTo methods and the nested Companion type's id and entityId
 * accessors into functional-interface proxies. connect returns null when the class is absent or
 * does not match the expected signatures, so callers must null-check the result. After any runtime
 * failure inside the API, report logs once and sets failed, and from then on every method returns
 * false or an empty list. Companion lists are cached per level for up to 100 ms as UUID and
 * entity-id pairs, then resolved back to live entities on each call.
 */
package io.github.lanlara.xaeroearth.client.integration.companion;

import com.mojang.logging.LogUtils;

import java.lang.invoke.MethodHandleProxies;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_638;

final class CompanionCallMapAccess implements CompanionMapAccess {
    /**
     * Holds only a UUID and an int, so the cache keeps no references to the API's own objects or
     * to entities.
     */
    private record Companion(UUID id, int entityId) {}

    private final Predicate<class_638> supported;
    private final Function<class_638, List<?>> registered;
    private final MoveRequest navigate;
    private final Function<Object, UUID> uuid;
    private final ToIntFunction<Object> entityId;
    /**
     * Set by report on the first runtime failure and never cleared here, so one broken call
     * disables every later call on this instance.
     */
    private boolean failed;
    /**
     * A null cachedLevel forces the next visibleCompanions call to re-read, whatever cachedAt
     * holds.
     */
    private class_638 cachedLevel;
    private long cachedAt;
    private List<Companion> cached = List.of();

    private CompanionCallMapAccess(Class<?> api) throws ReflectiveOperationException {
        MethodHandles.Lookup lookup = MethodHandles.publicLookup();
        // Loaded without initialization from the API's own loader; if the nested type is missing,
        // the ClassNotFoundException reaches connect as a contract mismatch.
        Class<?> companion = Class.forName(
                api.getName() + "$Companion",
                false,
                api.getClassLoader());
        // Each lookup needs the exact name and signature; a mismatch throws NoSuchMethodException
        // or IllegalAccessException, which connect catches and logs.
        supported = MethodHandleProxies.asInterfaceInstance(Predicate.class, lookup.findStatic(
                api,
                "isSupported",
                MethodType.methodType(boolean.class, class_638.class)));
        registered = MethodHandleProxies.asInterfaceInstance(Function.class, lookup.findStatic(
                api,
                "companions",
                MethodType.methodType(List.class, class_638.class)));
        navigate = MethodHandleProxies.asInterfaceInstance(MoveRequest.class, lookup.findStatic(
                api,
                "moveTo",
                MethodType.methodType(
                        boolean.class,
                        class_638.class,
                        Collection.class,
                        class_2338.class)));
        // A virtual handle takes the receiver as its first argument, so uuid.apply(companion)
        // calls id() on that object.
        uuid = MethodHandleProxies.asInterfaceInstance(Function.class, lookup.findVirtual(
                companion,
                "id",
                MethodType.methodType(UUID.class)));
        entityId = MethodHandleProxies.asInterfaceInstance(ToIntFunction.class, lookup.findVirtual(
                companion,
                "entityId",
                MethodType.methodType(int.class)));
    }

    /**
     * Returns null in every failure case, silently when the API is simply not installed and with
     * an error log when it exists but cannot be linked or bound.
     */
    static CompanionMapAccess connect() {
        Class<?> api;
        try {
            api = Class.forName(
                    "com.lanlara.companioncall.api.client.CompanionMapApi",
                    false,
                    CompanionCallMapAccess.class.getClassLoader());
        } catch (ClassNotFoundException absent) {
            return null;
        } catch (LinkageError failure) {
            LogUtils.getLogger().error("Cannot link CompanionCall's map API", failure);
            return null;
        }
        try {
            return new CompanionCallMapAccess(api);
        } catch (
                ReflectiveOperationException
                | IllegalArgumentException
                | LinkageError failure
        ) {
            LogUtils.getLogger().error(
                    "CompanionCall map API does not match the expected contract",
                    failure);
            return null;
        }
    }

    @Override
    public boolean available(class_638 level) {
        if (failed) {
            return false;
        }
        try {
            return supported.test(level);
        } catch (RuntimeException | LinkageError failure) {
            report(failure);
            return false;
        }
    }

    @Override
    public Collection<? extends class_1297> visibleCompanions(class_638 level) {
        if (failed) {
            return List.of();
        }
        try {
            // Example: a read at time t is reused by a call 50 ms later and re-read at 100 ms or
            // later, while switching level re-reads at once; the subtraction form stays correct
            // even if nanoTime wraps.
            long now = System.nanoTime();
            // Re-read the registered companions on level change or at most every 100 ms
            if (cachedLevel != level || now - cachedAt >= 100_000_000L) {
                List<?> companions = registered.apply(level);
                ArrayList<Companion> snapshot = new ArrayList<>(companions.size());
                for (Object companion : companions) {
                    snapshot.add(new Companion(
                            uuid.apply(companion),
                            entityId.applyAsInt(companion)));
                }
                cachedLevel = level;
                cachedAt = now;
                // The snapshot is immutable, so the loop below cannot alter the cache.
                cached = List.copyOf(snapshot);
            }
            ArrayList<class_1297> result = new ArrayList<>(cached.size());
            for (Companion companion : cached) {
                // The UUID check drops entries whose numeric id is not loaded or now belongs to a
                // different entity.
                class_1297 entity = level.method_8469(companion.entityId);
                if (entity != null && companion.id.equals(entity.method_5667())) {
                    result.add(entity);
                }
            }
            return result;
        } catch (RuntimeException | LinkageError failure) {
            report(failure);
            return List.of();
        }
    }

    @Override
    public boolean move(class_638 level, Set<UUID> selection, class_2338 goal) {
        if (failed) {
            return false;
        }
        try {
            return navigate.send(level, selection, goal);
        } catch (RuntimeException | LinkageError failure) {
            report(failure);
            return false;
        }
    }

    /**
     * Logs only the first failure, so a repeating error does not flood the log.
     */
    private void report(Throwable failure) {
        if (!failed) {
            LogUtils.getLogger().error("CompanionCall map API failed", failure);
        }
        failed = true;
    }

    /**
     * Forces a re-read on the next visibleCompanions call regardless of the 100 ms window; it does
     * not reset failed.
     */
    @Override
    public void clearSnapshot() {
        cachedLevel = null;
        cached = List.of();
    }
}
