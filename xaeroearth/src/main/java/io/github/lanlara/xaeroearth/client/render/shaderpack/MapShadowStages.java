package io.github.lanlara.xaeroearth.client.render.shaderpack;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;

/**
 * The two stages of a pack's shadow pass that the map runs itself: the copy of the opaque shadow depth
 * (ShadowRenderTargets.copyPreTranslucentDepth) and the shadowcomp passes (ShadowCompositeRenderer.renderAll).
 * They are found by name, so an Iris without either leaves the stages disabled.
 */
public final class MapShadowStages {
    private final MethodHandle copyDepth;
    private final MethodHandle composite;

    public MapShadowStages(Object shadowRenderTargets, Object shadowCompositeRenderer) {
        this.copyDepth = bound(shadowRenderTargets, "copyPreTranslucentDepth");
        this.composite = bound(shadowCompositeRenderer, "renderAll");
    }

    private static MethodHandle bound(Object owner, String name) {
        if (owner == null) return null;
        try {
            return MethodHandles.publicLookup().unreflect(owner.getClass().getMethod(name)).bindTo(owner);
        } catch (ReflectiveOperationException absent) {
            return null;
        }
    }

    public boolean enabled() { return copyDepth != null && composite != null; }

    public void copyOpaqueDepth() { run(copyDepth); }

    public void composite() { run(composite); }

    private static void run(MethodHandle stage) {
        try {
            stage.invoke();
        } catch (RuntimeException | Error failure) {
            throw failure;
        } catch (Throwable failure) {
            throw new IllegalStateException("Iris shadow stage failed", failure);
        }
    }
}
