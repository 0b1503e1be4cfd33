package io.github.lanlara.xaeroearth.example;

import io.github.lanlara.kltytonui.chunkmap.KuiNativeTerrainRenderer;
import io.github.lanlara.xaeroearth.client.EarthPreferences;
import io.github.lanlara.xaeroearth.client.render.shaderpack.GlMapShaderPackRenderer;
import io.github.lanlara.xaeroearth.client.render.shaderpack.MapPackTarget;
import io.github.lanlara.xaeroearth.client.render.shaderpack.MapShadowStages;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.irisshaders.iris.gui.screen.ShaderPackScreen;
import net.irisshaders.iris.shadows.ShadowMatrices;
import net.irisshaders.iris.shadows.ShadowRenderer;
import net.minecraft.class_2561;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import com.mojang.blaze3d.systems.RenderSystem;

import org.joml.Matrix4f;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

/** The host's part for the shader-pack mixins, which the stand-in host does not apply. */
final class ShaderPackHost {
    private static final Map<ShadowRenderer, MapShadowStages> STAGES = new WeakHashMap<>();
    /** The shadow renderer whose pass the map's casters last replaced. */
    static ShadowRenderer mapShadowRenderer;

    private ShaderPackHost() {
    }

    /** The client with MapPackMainTargetMixin's part: during a map pass the main render target is the map's. */
    static final class Client extends class_310 {
        Client(Path gameDir) {
            super(gameDir);
        }

        @Override
        public class_276 method_1522() {
            class_276 target = MapPackTarget.current();
            return target != null ? target : super.method_1522();
        }
    }

    /**
     * MapPackTerrainMeshMixin gives KuiNativeTerrainRenderer.GpuMesh an interface, which only the class itself can
     * have: before the class first loads, the host defines it with the mixin merged in (its interfaces and its own
     * methods; members marked @Shadow are the class's).
     */
    static void meshDuck() throws IOException, IllegalAccessException {
        String mixin = "io/github/lanlara/xaeroearth/client/mixin/shaderpack/MapPackTerrainMeshMixin";
        String target = "io/github/lanlara/kltytonui/chunkmap/KuiNativeTerrainRenderer$GpuMesh";
        ClassNode merged = new ClassNode();
        new ClassReader(bytes(target)).accept(merged, 0);
        ClassNode duck = new ClassNode();
        new ClassReader(bytes(mixin)).accept(new ClassRemapper(duck, new SimpleRemapper(mixin, target)), 0);
        merged.interfaces.addAll(duck.interfaces);
        for (FieldNode field : duck.fields) if (!shadow(field.visibleAnnotations, field.invisibleAnnotations)) merged.fields.add(field);
        for (MethodNode method : duck.methods) {
            if (!method.name.equals("<init>") && !shadow(method.visibleAnnotations, method.invisibleAnnotations)) {
                merged.methods.add(method);
            }
        }
        ClassWriter writer = new ClassWriter(0);
        merged.accept(writer);
        MethodHandles.privateLookupIn(KuiNativeTerrainRenderer.class, MethodHandles.lookup())
                .defineClass(writer.toByteArray());
    }

    @SafeVarargs
    private static boolean shadow(List<AnnotationNode>... annotations) {
        return Arrays.stream(annotations).anyMatch(list -> list != null && list.stream()
                .anyMatch(annotation -> annotation.desc.equals("Lorg/spongepowered/asm/mixin/Shadow;")));
    }

    private static byte[] bytes(String type) throws IOException {
        try (InputStream in = ShaderPackHost.class.getClassLoader().getResourceAsStream(type + ".class")) {
            return in.readAllBytes();
        }
    }

    /** MapPackChoiceMixin.earth$mapShaderOption, at the end of the screen's init. */
    static void choice(ShaderPackScreen screen) throws ReflectiveOperationException {
        if (!GlMapShaderPackRenderer.available()) return;
        class_4185 toggle = class_4185.method_46430(label(), button -> {
            EarthPreferences.SHADER_PACK.set(!EarthPreferences.SHADER_PACK.get());
            EarthPreferences.save();
            button.method_25355(label());
        }).method_46434(6, 6, Math.min(150, Math.max(80, screen.field_22789 / 3)), 20).method_46431();
        Method add = class_437.class.getDeclaredMethod("method_37063", Object.class);
        add.setAccessible(true);
        add.invoke(screen, toggle);
    }

    private static class_2561 label() {
        return class_2561.method_43471(EarthPreferences.SHADER_PACK.get()
                ? "xaeroearth.shader_pack.enabled" : "xaeroearth.shader_pack.disabled");
    }

    /**
     * Iris121MapShadowMixin: a shadow renderer built inside a map pass gets its stages, and while the map has a
     * shadow pass, that pass replaces Iris's own.
     */
    static void shadows() {
        ShadowRenderer.constructed = renderer -> {
            if (MapPackTarget.current() != null) {
                STAGES.put(renderer, new MapShadowStages(renderer.targets(), renderer.composite()));
            }
        };
        ShadowRenderer.renderingShadows = (renderer, camera) -> {
            try {
                return mapShadows(renderer);
            } catch (RuntimeException | Error failure) {
                throw failure;
            } catch (Throwable failure) {
                throw new IllegalStateException(failure);
            }
        };
    }

    /** Iris121MapShadowMixin.earth$mapShadows; true cancels Iris's pass. */
    private static boolean mapShadows(ShadowRenderer renderer) throws Throwable {
        MapPackTarget.ShadowPass shadowPass = MapPackTarget.shadows();
        if (shadowPass == null) return false;
        MapShadowStages stages = STAGES.get(renderer);
        if (stages == null) throw new IllegalStateException("Missing Iris map shadow stages");
        if (!stages.enabled()) return true;
        mapShadowRenderer = renderer;
        Matrix4f previousModelView = ShadowRenderer.MODELVIEW;
        Matrix4f previousProjection = ShadowRenderer.PROJECTION;
        class_276 previous = MapPackTarget.current();
        boolean previousActive = ShadowRenderer.ACTIVE;
        int radius = MapPackTarget.shadowDistance() * 16;
        ShadowRenderer.ACTIVE = true;
        try {
            float nearPlane = value(renderer, "nearPlane");
            float farPlane = value(renderer, "farPlane");
            float near = class_3532.method_15347(nearPlane, -1.0F) ? -radius : nearPlane;
            float far = class_3532.method_15347(farPlane, -1.0F) ? radius : farPlane;
            ShadowRenderer.MODELVIEW = new Matrix4f(ShadowRenderer.createShadowModelView(value(renderer, "sunPathRotation"),
                    value(renderer, "intervalSize"), near, far).method_23760().method_23761());
            Float fov = value(renderer, "fov");
            ShadowRenderer.PROJECTION = fov == null
                    ? ShadowMatrices.createOrthoMatrix(value(renderer, "halfPlaneLength"), near, far)
                    : ShadowMatrices.createPerspectiveMatrix(fov);
            MapPackTarget.shadowMatrices(ShadowRenderer.MODELVIEW, ShadowRenderer.PROJECTION);
            renderer.setupShadowViewport();
            if (value(renderer, "shouldRenderTerrain")) shadowPass.draw(ShadowRenderer.MODELVIEW, ShadowRenderer.PROJECTION, false);
            stages.copyOpaqueDepth();
            if (value(renderer, "shouldRenderTranslucent")) {
                shadowPass.draw(ShadowRenderer.MODELVIEW, ShadowRenderer.PROJECTION, true);
            }
            Method mipmaps = ShadowRenderer.class.getDeclaredMethod("generateMipmaps");
            mipmaps.setAccessible(true);
            mipmaps.invoke(renderer);
            previous.method_1235(true);
            RenderSystem.enableCull();
            stages.composite();
        } finally {
            ShadowRenderer.ACTIVE = previousActive;
            ShadowRenderer.MODELVIEW = previousModelView;
            ShadowRenderer.PROJECTION = previousProjection;
            previous.method_1235(true);
            RenderSystem.enableCull();
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private static <T> T value(ShadowRenderer renderer, String name) throws ReflectiveOperationException {
        Field field = ShadowRenderer.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(renderer);
    }
}
