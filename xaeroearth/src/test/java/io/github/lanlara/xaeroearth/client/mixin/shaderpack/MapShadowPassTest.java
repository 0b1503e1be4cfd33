package io.github.lanlara.xaeroearth.client.mixin.shaderpack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.lanlara.xaeroearth.client.render.shaderpack.GlMapShaderPackRenderer;
import io.github.lanlara.xaeroearth.client.render.shaderpack.MapPackTarget;
import io.github.lanlara.xaeroearth.client.render.shaderpack.MapShadowStages;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.class_4184;

import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

class MapShadowPassTest {
    @Test
    void shadowProjectionsSpanTheNearAndFarPlanes() {
        Matrix4f ortho = GlMapShaderPackRenderer.shadowMatrix(100F, -128F, 128F, null);
        assertEquals(-1F, ortho.transformProject(new Vector3f(0F, 0F, 128F)).z, 1e-5F);
        assertEquals(1F, ortho.transformProject(new Vector3f(0F, 0F, -128F)).z, 1e-5F);
        assertEquals(1F, ortho.transformProject(new Vector3f(100F, 0F, 0F)).x, 1e-5F);
        Matrix4f perspective = GlMapShaderPackRenderer.shadowMatrix(100F, -128F, 128F, 90F);
        assertEquals(1F, perspective.transformProject(new Vector3f(5F, 0F, -5F)).x, 1e-4F);
    }

    @Test
    void irisShadowPassIsLeftAloneOutsideAMapPassAndNeedsStagesInside() throws Exception {
        Iris121MapShadowMixin renderer = new Iris121MapShadowMixin() {
            @Override public void setupShadowViewport() {}
            @Override public void earth$generateMipmaps() {}
        };
        Method shadows = Iris121MapShadowMixin.class.getDeclaredMethod("earth$mapShadows", Object.class,
                class_4184.class, CallbackInfo.class);
        shadows.setAccessible(true);
        CallbackInfo untouched = new CallbackInfo("renderShadows", true);
        shadows.invoke(renderer, null, null, untouched);
        assertFalse(untouched.isCancelled());

        try (MapPackTarget frame = new MapPackTarget(null, new Vector3d())) {
            frame.shadows((view, projection, translucent) -> {});
            InvocationTargetException missing = assertThrows(InvocationTargetException.class,
                    () -> shadows.invoke(renderer, null, null, new CallbackInfo("renderShadows", true)));
            assertEquals("Missing Iris map shadow stages", missing.getCause().getMessage());
            var stages = Iris121MapShadowMixin.class.getDeclaredField("earth$stages");
            stages.setAccessible(true);
            stages.set(renderer, new MapShadowStages(null, null));
            CallbackInfo disabled = new CallbackInfo("renderShadows", true);
            shadows.invoke(renderer, null, null, disabled);
            assertTrue(disabled.isCancelled());
        }
    }
}
