/*
 * Finds Create's contraption entity class and the members this adapter needs, once, through
 * reflection, and wraps them in method handles that the instance methods invoke. open returns null
 * when the class is missing or any required member cannot be found or accessed, so callers must
 * test for null. The block entity render list is optional: when neither form of it exists,
 * renderBlocks returns an empty list instead of failing. Each accessor rethrows whatever the
 * underlying Create method throws.
 */
package io.github.lanlara.xaeroearth.client.integration.create;

import com.mojang.logging.LogUtils;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1297;
import net.minecraft.class_243;

/** Reflective access to Create's contraption entities; unavailable when Create is absent or incompatible. */
final class ContraptionSource {
    private static final String CREATE = "com.simibubi.create.content.contraptions.";

    private final Class<?> entityType;
    private final MethodHandle contraption;
    private final MethodHandle blocks;
    private final MethodHandle transform;
    private final MethodHandle clientContraption;
    private final MethodHandle renderBlocks;

    private ContraptionSource(
            Class<?> entityType,
            MethodHandle contraption,
            MethodHandle blocks,
            MethodHandle transform,
            MethodHandle clientContraption,
            MethodHandle renderBlocks
    ) {
        this.entityType = entityType;
        this.contraption = contraption;
        this.blocks = blocks;
        this.transform = transform;
        this.clientContraption = clientContraption;
        this.renderBlocks = renderBlocks;
    }

    static ContraptionSource open() {
        ClassLoader loader = ContraptionSource.class.getClassLoader();
        Class<?> entity;
        try {
            // Loading without initialization avoids running Create's static initializers just to
            // test whether the class exists.
            entity = Class.forName(CREATE + "AbstractContraptionEntity", false, loader);
        } catch (ClassNotFoundException absent) {
            return null;
        } catch (LinkageError failed) {
            LogUtils.getLogger().warn("Cannot load Create's contraption type", failed);
            return null;
        }

        try {
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            Method getter = entity.getMethod("getContraption");
            Method renderTransform = entity.getMethod(
                    "toGlobalVector", class_243.class, float.class);
            // The getter's declared return type is the contraption class on which getBlocks and
            // the render-list members are looked up.
            Class<?> snapshot = getter.getReturnType();
            MethodHandle clientView = null;
            MethodHandle renderedEntities = null;
            // The first form exposes the list as a public field on a lazily created client
            // contraption; the fallback reads it straight from the contraption through
            // getSpecialRenderedBEs.
            try {
                Method clientGetter = snapshot.getMethod("getOrCreateClientContraptionLazy");
                renderedEntities = lookup.unreflectGetter(
                        clientGetter.getReturnType().getField("renderedBlockEntityView"));
                // Assigned only after the field lookup succeeds, so a missing field never leaves a
                // client getter without its list.
                clientView = lookup.unreflect(clientGetter);
            } catch (NoSuchMethodException | NoSuchFieldException absent) {
                try {
                    renderedEntities = lookup.unreflect(snapshot.getMethod("getSpecialRenderedBEs"));
                } catch (NoSuchMethodException unavailable) {
                    LogUtils.getLogger().debug(
                            "Create supplies block snapshots without a public block entity render list");
                }
            }
            return new ContraptionSource(
                    entity,
                    lookup.unreflect(getter),
                    lookup.unreflect(snapshot.getMethod("getBlocks")),
                    lookup.unreflect(renderTransform),
                    clientView,
                    renderedEntities);
        } catch (ReflectiveOperationException | LinkageError failure) {
            LogUtils.getLogger().warn(
                    "The installed Create build does not match Earth's contraption adapter",
                    failure);
            return null;
        }
    }

    boolean accepts(class_1297 entity) {
        return this.entityType.isInstance(entity);
    }

    /**
     * The returned contraption object is the argument that blocks and renderBlocks expect.
     */
    Object snapshot(class_1297 entity) throws Throwable {
        return this.contraption.invoke(entity);
    }

    Map<?, ?> blocks(Object snapshot) throws Throwable {
        return (Map<?, ?>)this.blocks.invoke(snapshot);
    }

    Collection<?> renderBlocks(Object snapshot) throws Throwable {
        if (this.renderBlocks == null) {
            return List.of();
        }

        // Without a client getter, the list method is called on the contraption itself, matching
        // the fallback chosen in open.
        Object owner = this.clientContraption == null ? snapshot : this.clientContraption.invoke(snapshot);
        return (Collection<?>)this.renderBlocks.invoke(owner);
    }

    class_243 transform(class_1297 entity, class_243 point, float partialTick) throws Throwable {
        return (class_243)this.transform.invoke(entity, point, partialTick);
    }
}
