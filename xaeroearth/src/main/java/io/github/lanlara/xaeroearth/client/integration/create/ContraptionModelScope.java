/*
 * Makes a map of block entities visible to entityAt on the calling thread while a scope is open.
 * Scopes nest, and each close puts back whatever map was current when it opened, so they must
 * close in reverse order of opening.
 */
package io.github.lanlara.xaeroearth.client.integration.create;

import java.util.Map;

import net.minecraft.class_2338;
import net.minecraft.class_2586;

/**
 * Scopes contraption-local block entities to the current thread while a contraption tile is built,
 * restoring the previously scoped map on close.
 */
public final class ContraptionModelScope implements AutoCloseable {
    private static final ThreadLocal<Map<class_2338, class_2586>> CURRENT = new ThreadLocal<>();
    /**
     * Field initializers run before the constructor body, so this captures the outer map before
     * the constructor replaces it.
     */
    private final Map<class_2338, class_2586> previous = CURRENT.get();

    private ContraptionModelScope(Map<class_2338, class_2586> entities) {
        CURRENT.set(entities);
    }

    /**
     * An empty map yields null; try-with-resources accepts a null resource and skips close,
     * leaving the outer scope untouched.
     */
    public static ContraptionModelScope open(Map<class_2338, class_2586> entities) {
        return entities.isEmpty() ? null : new ContraptionModelScope(entities);
    }

    public static class_2586 entityAt(class_2338 position) {
        Map<class_2338, class_2586> entities = CURRENT.get();
        return entities == null ? null : entities.get(position);
    }

    @Override
    public void close() {
        if (this.previous == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(this.previous);
        }
    }
}
