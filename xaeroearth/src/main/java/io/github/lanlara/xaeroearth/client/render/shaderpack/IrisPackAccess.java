/*
 * Reaches Iris internals by reflection and turns them into method handles, so map rendering can
 * drive a shader-pack pipeline without compiling against Iris. get() builds a single instance on
 * its first call, trying the newer package root and then the legacy one, and caches the result or
 * null. Callers get a Selection from selection(), build a pipeline with create(), and then pass
 * that pipeline object to the phase, shader, shadow and finish wrappers. The camera methods all
 * act on one captured-state singleton: cameraState() takes a snapshot, setCamera() overwrites it,
 * and restore() puts the snapshot back.
 */
package io.github.lanlara.xaeroearth.client.render.shaderpack;

import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.nio.IntBuffer;
import java.util.Optional;

import net.minecraft.class_2248;
import net.minecraft.class_2680;
import net.minecraft.class_4184;
import net.minecraft.class_5944;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

final class IrisPackAccess {
    /**
     * Every handle is resolved once, in the constructor; only the three shadow handles can be
     * null, and only for the legacy layout.
     */
    private final MethodHandle active, pack, dimension, programs, create, shaderMap, shader;
    private final MethodHandle begin, phase, currentPhase, shadow, hand, translucent, finish, destroy;
    private final MethodHandle currentView, currentProjection, setView, setProjection, getAlpha, setAlpha;
    private final MethodHandle convertView, convertProjection, blockIds, shadowDistance, shadowOrtho;
    private final MethodHandle shadowPerspective;
    /**
     * Enum constants read once from static fields and later passed as arguments to the phase and
     * shader handles.
     */
    private final Object state, solidPhase, cutoutPhase, translucentPhase, solidShader, cutoutShader;
    private final Object waterShader, shadowShader;
    /**
     * Either both stay null, or bufferObjects is set; bufferDirectives is set only when the buffer
     * getter lives on the pack directives rather than on the pack.
     */
    private final MethodHandle bufferDirectives, bufferObjects;
    private static IrisPackAccess found;
    /**
     * Set before the first attempt, so a failed lookup is never retried and found stays null.
     */
    private static boolean linked;

    record Selection(Object pack, Object dimension) {
    }

    static IrisPackAccess get() {
        if (linked) return found;
        linked = true;
        // Newer Iris package first, then the legacy package layout
        for (String root : new String[] { "net.irisshaders.iris.", "net.coderbot.iris." }) {
            try {
                // A missing class skips that root silently; any other reflective or linkage
                // failure is logged at debug level and the next root is tried.
                return found = new IrisPackAccess(root);
            } catch (ClassNotFoundException ignored) {
            } catch (ReflectiveOperationException | LinkageError ex) {
                LogUtils.getLogger().debug("Iris implementation has no compatible map shader entry", ex);
            }
        }
        return null;
    }

    /**
     * Throws on the first required member it can't find, so a partly linked instance is never
     * returned.
     */
    private IrisPackAccess(String root) throws ReflectiveOperationException {
        Class<?> iris = type(root + "Iris");
        boolean legacy = root.startsWith("net.coderbot");
        Class<?> pipeline = type(root + (legacy
                ? "pipeline.newshader.NewWorldRenderingPipeline"
                : "pipeline.IrisRenderingPipeline"));
        // The API type is looked up under the newer package name for both roots.
        Class<?> api = type("net.irisshaders.iris.api.v0.IrisApi");
        Class<?> packType = type(root + "shaderpack.ShaderPack");
        Class<?> captured = type(root + "uniforms.CapturedRenderingState");
        var lookup = MethodHandles.publicLookup();
        if (legacy) {
            shadowDistance = shadowOrtho = shadowPerspective = null;
        } else {
            shadowDistance = lookup.unreflect(type(root + "compat.dh.DHCompat")
                    .getMethod("getRenderDistance"));
            var matrices = type(root + "shadows.ShadowMatrices");
            shadowOrtho = lookup.unreflect(matrices.getMethod("createOrthoMatrix",
                    float.class, float.class, float.class));
            shadowPerspective = lookup.unreflect(
                    matrices.getMethod("createPerspectiveMatrix", float.class));
        }
        // Bound to the API singleton, so invoke() takes no arguments.
        active = lookup.unreflect(api.getMethod("isShaderPackInUse"))
                .bindTo(api.getMethod("getInstance").invoke(null));
        pack = lookup.unreflect(iris.getMethod("getCurrentPack"));
        var dim = iris.getMethod("getCurrentDimension");
        dimension = lookup.unreflect(dim);
        // The parameter type comes from the dimension getter's return type, so it matches
        // whichever layout is loaded.
        var programSet = packType.getMethod("getProgramSet", dim.getReturnType());
        programs = lookup.unreflect(programSet);
        // The pack-level getter wins; the directives type is searched only when the pack has none.
        Method packBuffers = optionalGetter(packType, "getBufferObjects");
        Method directives = programSet.getReturnType().getMethod("getPackDirectives");
        Method directiveBuffers = packBuffers == null
                ? optionalGetter(directives.getReturnType(), "getBufferObjects") : null;
        bufferDirectives = directiveBuffers == null ? null : lookup.unreflect(directives);
        bufferObjects = packBuffers != null ? lookup.unreflect(packBuffers)
                : directiveBuffers == null ? null : lookup.unreflect(directiveBuffers);
        create = lookup.unreflectConstructor(
                pipeline.getConstructor(programSet.getReturnType()));
        var shaderGetter = pipeline.getMethod("getShaderMap");
        shaderMap = lookup.unreflect(shaderGetter);
        var shaderKey = type(root + (legacy
                ? "pipeline.newshader.ShaderKey"
                : "pipeline.programs.ShaderKey"));
        shader = lookup.unreflect(shaderGetter.getReturnType().getMethod(
                "getShader", shaderKey));
        solidShader = shaderKey.getField("TERRAIN_SOLID").get(null);
        cutoutShader = shaderKey.getField("TERRAIN_CUTOUT").get(null);
        waterShader = shaderKey.getField("TERRAIN_TRANSLUCENT").get(null);
        shadowShader = shaderKey.getField("SHADOW_TERRAIN_CUTOUT").get(null);

        var phaseType = type(root + "pipeline.WorldRenderingPhase");
        solidPhase = phaseType.getField("TERRAIN_SOLID").get(null);
        cutoutPhase = phaseType.getField("TERRAIN_CUTOUT").get(null);
        translucentPhase = phaseType.getField("TERRAIN_TRANSLUCENT").get(null);
        phase = lookup.unreflect(pipeline.getMethod("setPhase", phaseType));
        currentPhase = lookup.unreflect(pipeline.getMethod("getPhase"));
        begin = lookup.unreflect(pipeline.getMethod("beginLevelRendering"));
        // prepare() passes null for the accessor argument and the caller's class_4184.
        shadow = lookup.unreflect(pipeline.getMethod("renderShadows",
                type(root + "mixin.LevelRendererAccessor"), class_4184.class));
        hand = lookup.unreflect(pipeline.getMethod("beginHand"));
        translucent = lookup.unreflect(pipeline.getMethod("beginTranslucents"));
        finish = lookup.unreflect(pipeline.getMethod("finalizeLevelRendering"));
        destroy = lookup.unreflect(pipeline.getMethod("destroy"));

        // Receiver object for every camera and alpha handle below.
        state = captured.getField("INSTANCE").get(null);
        currentView = lookup.unreflect(captured.getMethod("getGbufferModelView"));
        currentProjection = lookup.unreflect(captured.getMethod("getGbufferProjection"));
        var view = matrixSetter(captured, "setGbufferModelView");
        var projection = matrixSetter(captured, "setGbufferProjection");
        setView = lookup.unreflect(view);
        setProjection = lookup.unreflect(projection);
        // Null when the setter accepts a Matrix4f; otherwise the parameter type's float[]
        // constructor is used to convert values.
        convertView = matrixConverter(view.getParameterTypes()[0], lookup);
        convertProjection = matrixConverter(projection.getParameterTypes()[0], lookup);
        getAlpha = lookup.unreflect(captured.getMethod("getCurrentAlphaTest"));
        setAlpha = lookup.unreflect(captured.getMethod("setCurrentAlphaTest", float.class));

        Class<?> settings = type(root + (legacy
                ? "block_rendering.BlockRenderingSettings"
                : "shaderpack.materialmap.WorldRenderingSettings"));
        blockIds = lookup.unreflect(settings.getMethod("getBlockStateIds"))
                .bindTo(settings.getField("INSTANCE").get(null));
    }

    /**
     * Passes false for initialization, so probing a class does not run its static initializers.
     */
    private static Class<?> type(String type) throws ClassNotFoundException {
        return Class.forName(type, false, IrisPackAccess.class.getClassLoader());
    }

    private static Method optionalGetter(Class<?> type, String name) {
        try {
            return type.getMethod(name);
        } catch (NoSuchMethodException absent) {
            return null;
        }
    }

    /**
     * Matches on name and a single parameter of any type, because the matrix parameter type
     * differs between layouts; the first match from getMethods() is returned.
     */
    private static Method matrixSetter(Class<?> type, String name)
            throws NoSuchMethodException {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == 1) {
                return method;
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static MethodHandle matrixConverter(
            Class<?> type, MethodHandles.Lookup lookup) throws NoSuchMethodException,
            IllegalAccessException {
        return type.isAssignableFrom(Matrix4f.class)
                ? null : lookup.unreflectConstructor(type.getConstructor(float[].class));
    }

    /**
     * Returns null when no pack is in use or when the pack Optional is empty.
     */
    Selection selection() throws Throwable {
        if (!(boolean) active.invoke()) return null;
        Object selected = ((Optional<?>) pack.invoke()).orElse(null);
        return selected == null ? null : new Selection(selected, dimension.invoke());
    }

    /**
     * Each call builds a new pipeline from the program set for the selected pack and dimension.
     */
    Object create(Selection selection) throws Throwable {
        return create.invoke(programs.invoke(selection.pack(), selection.dimension()));
    }

    /**
     * Returns null when no buffer getter was found or nothing is declared; declared indices {0,
     * 3}, for example, become an int array of those keys.
     */
    MapPackStorageBindings storage(Selection selected) throws Throwable {
        if (bufferObjects == null) return null;
        // When the getter sits on the directives, the program set is fetched again to reach them.
        Object owner = bufferDirectives == null ? selected.pack()
                : bufferDirectives.invoke(programs.invoke(
                selected.pack(), selected.dimension()));
        Int2ObjectMap<?> declared = (Int2ObjectMap<?>) bufferObjects.invoke(owner);
        return declared.isEmpty() ? null
                : new MapPackStorageBindings(declared.keySet().toIntArray());
    }

    void destroy(Object pipeline) throws Throwable {
        destroy.invoke(pipeline);
    }

    void begin(Object pipeline) throws Throwable {
        begin.invoke(pipeline);
    }

    void prepare(Object pipeline, class_4184 camera) throws Throwable {
        // Null fills the accessor parameter of renderShadows.
        shadow.invoke(pipeline, (Void) null, camera);
    }

    void translucent(Object pipeline) throws Throwable {
        // beginHand runs before beginTranslucents.
        hand.invoke(pipeline);
        translucent.invoke(pipeline);
    }

    void phase(Object pipeline, boolean transparent, boolean solid) throws Throwable {
        // transparent takes priority: transparent=true with solid=true still selects the
        // translucent phase.
        phase.invoke(pipeline, transparent ? translucentPhase
                : solid ? solidPhase : cutoutPhase);
    }

    Object currentPhase(Object pipeline) throws Throwable {
        return currentPhase.invoke(pipeline);
    }

    void restorePhase(Object pipeline, Object previous) throws Throwable {
        // Expects the object returned earlier by currentPhase().
        phase.invoke(pipeline, previous);
    }

    void finish(Object pipeline) throws Throwable {
        finish.invoke(pipeline);
    }

    int shadowDistance() throws Throwable {
        // Returns 0 when the legacy layout has no distance handle.
        return shadowDistance == null ? 0 : (int) shadowDistance.invoke();
    }

    Matrix4f shadowMatrix(float radius, float near, float far, Float fov)
            throws Throwable {
        // A null fov selects the orthographic matrix from radius, near and far; otherwise only fov
        // is used and the other three are ignored.
        return (Matrix4f) (fov == null ? shadowOrtho.invoke(radius, near, far)
                : shadowPerspective.invoke((float) fov));
    }

    /**
     * Writes two ints per block state at index 2×id, with absolute puts that leave the buffer
     * position unchanged; id 5 fills slots 10 and 11. The buffer must hold 2×(largest id+1) ints.
     */
    void materialIds(IntBuffer destination) throws Throwable {
        Object2IntMap<class_2680> ids = (Object2IntMap<class_2680>) blockIds.invoke();
        for (class_2680 state : class_2248.field_10651) {
            int offset = class_2248.method_9507(state) * 2;
            // -1 when the id map is null or has no entry for the state.
            destination.put(offset, ids == null ? -1 : ids.getOrDefault(state, -1));
            destination.put(offset + 1, state.method_26213());
        }
    }

    class_5944 shader(
            Object pipeline, boolean transparent, boolean shadowPass,
            boolean solid) throws Throwable {
        return (class_5944) shader.invoke(shaderMap.invoke(pipeline),
                shadowPass ? shadowShader : transparent ? waterShader : solid
                        ? solidShader : cutoutShader);
    }

    CameraState cameraState() throws Throwable {
        return new CameraState(currentView.invoke(state),
                currentProjection.invoke(state), (float) getAlpha.invoke(state));
    }

    void setCamera(Matrix4f view, Matrix4f projection) throws Throwable {
        // When the types differ, the matrix is copied into a float[16] and rebuilt through the
        // converter.
        setView.invoke(state, convertView == null ? view
                : convertView.invoke(view.get(new float[16])));
        setProjection.invoke(state, convertProjection == null ? projection
                : convertProjection.invoke(projection.get(new float[16])));
    }

    Object historyMatrix(Matrix4f matrix) {
        // Uses the view converter; unchecked failures are rethrown unchanged and checked ones are
        // wrapped in IllegalStateException.
        if (convertView == null) return matrix;
        try {
            return convertView.invoke(matrix.get(new float[16]));
        } catch (RuntimeException | Error failure) {
            throw failure;
        } catch (Throwable failure) {
            throw new IllegalStateException(
                    "Cannot supply map temporal matrices to Oculus", failure);
        }
    }

    void restore(CameraState old) throws Throwable {
        // The matrices are restored only when both snapshots are non-null; alpha is always
        // restored.
        if (old.view() != null && old.projection() != null) {
            setView.invoke(state, old.view());
            // Without a converter, a JOML projection is copied into a new Matrix4f, so the stored
            // object is not the snapshot instance.
            setProjection.invoke(state, convertProjection == null
                    && old.projection() instanceof Matrix4fc matrix
                    ? new Matrix4f(matrix) : old.projection());
        }
        setAlpha.invoke(state, old.alphaTest());
    }

    record CameraState(Object view, Object projection, float alphaTest) {
    }
}
