/*
 * Links XaeroPlus's transparent-background setting once, on first use, into a single method
 * handle, then reads it on every call. lookedUp guards that one link attempt. A null setting makes
 * the answer false for the rest of the session, whether linking failed or a later read did.
 */
package io.github.lanlara.xaeroearth.client.integration.xaeroplus;

import com.mojang.logging.LogUtils;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * Whether XaeroPlus shows the world map over the game rather than over a solid background, read
 * from its settings by name. Off without XaeroPlus, and for the session after a failed read.
 */
public final class WorldMapAppearance {
    private static boolean lookedUp;
    private static MethodHandle setting;

    public static boolean transparentBackground() {
        if (!lookedUp) {
            lookedUp = true;
            setting = link();
        }
        if (setting == null) return false;
        try {
            return (boolean) setting.invoke();
        } catch (Throwable failure) {
            // Errors other than LinkageError are rethrown. Any other failure is logged and drops
            // the handle, so this warning appears at most once.
            if (failure instanceof Error error && !(error instanceof LinkageError)) throw error;
            LogUtils.getLogger().warn("Cannot read XaeroPlus's world map background setting", failure);
            setting = null;
            return false;
        }
    }

    private static MethodHandle link() {
        try {
            Class<?> settings = Class.forName("xaeroplus.settings.Settings");
            Class<?> booleanSetting = Class.forName("xaeroplus.settings.BooleanSetting");
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            MethodHandle registry = lookup.findStaticGetter(settings, "REGISTRY", settings);
            MethodHandle field = lookup.findGetter(settings, "transparentWorldMapBackground", booleanSetting);
            MethodHandle value = lookup.findVirtual(booleanSetting, "get", MethodType.methodType(boolean.class));
            // Chains the three lookups (Settings.REGISTRY, then its transparentWorldMapBackground
            // field, then that setting's get()) into one no-argument handle that returns a
            // boolean.
            return MethodHandles.filterReturnValue(MethodHandles.filterReturnValue(registry, field), value);
        } catch (ReflectiveOperationException | LinkageError absent) {
            return null;
        }
    }

    private WorldMapAppearance() {
    }
}
