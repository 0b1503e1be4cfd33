/*
 * Reads the drawings of an installed XaeroPlus through method handles and turns them into plain
 * Line, Ellipse and Area records. current links the handles on first use and reuses them for every
 * later read. A failure in linking or reading is logged and leaves reading switched off, so later
 * calls return empty lists. Each read checks the active dimension and HUD state, lists the
 * registered draw features, and converts the known ones by id. Lines and ellipses are fetched only
 * for the current map window.
 */
package io.github.lanlara.xaeroearth.client.integration.xaeroplus;

import com.mojang.logging.LogUtils;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.class_1937;
import net.minecraft.class_5321;

final class DrawingSnapshot {
    /**
     * Package prefix for the XaeroPlus classes looked up through type.
     */
    private static final String XP = "xaeroplus.";
    /**
     * lookedUp stays true after the first attempt, so linking is never retried, even when it
     * returned null.
     */
    private static boolean lookedUp;
    private static DrawingSnapshot source;

    /**
     * The only shape kinds produced; Line and Ellipse hold block coordinates, and Area holds the
     * block corner of a chunk.
     */
    sealed interface Shape permits Line, Ellipse, Area {}
    record Line(int x1, int z1, int x2, int z2, int argb, float width) implements Shape {}
    record Ellipse(int x, int z, int rx, int rz, int argb, float width) implements Shape {}
    record Area(int x, int z, int argb) implements Shape {}

    private record Feature(MethodHandle data, MethodHandle width) {}
    /**
     * Four int accessors of a XaeroPlus shape object, read in the order the Line and Ellipse
     * records store them.
     */
    private record Coordinates(MethodHandle first, MethodHandle second, MethodHandle third, MethodHandle fourth) {
        int first(Object value) throws Throwable { return (int) first.invoke(value); }
        int second(Object value) throws Throwable { return (int) second.invoke(value); }
        int third(Object value) throws Throwable { return (int) third.invoke(value); }
        int fourth(Object value) throws Throwable { return (int) fourth.invoke(value); }
    }

    /**
     * activeDimension, drawManager, hud, window and module are invoked with no arguments; the
     * other handles take their target object first.
     */
    private final MethodHandle drawManager, registry, forEach, id, hud, fair, module, color, argb, areas, activeDimension;
    private final MethodHandle window, regionX, regionZ, regionSize;
    private final Feature lines, ellipses;
    private final Coordinates line, ellipse;

    static List<Shape> current(class_5321<class_1937> expected) {
        // Without an expected dimension nothing is linked or read.
        if (expected == null) return List.of();
        if (!lookedUp) {
            lookedUp = true;
            source = link();
        }
        if (source == null) return List.of();
        try {
            return source.read(expected);
        } catch (Throwable failure) {
            // Errors other than LinkageError are rethrown; any other failure switches reading off
            // by clearing source.
            if (failure instanceof Error error && !(error instanceof LinkageError)) throw error;
            LogUtils.getLogger().warn("Cannot read the installed XaeroPlus drawing registry", failure);
            source = null;
            return List.of();
        }
    }

    private List<Shape> read(class_5321<class_1937> expected) throws Throwable {
        // Shapes are read only while the expected dimension is the one XaeroPlus reports as
        // current.
        if (!expected.equals(activeDimension.invoke())) return List.of();
        Object instance = hud.invoke();
        // Returns nothing while the HUD instance is absent or isFairPlay is true.
        if (instance == null || (boolean) fair.invoke(instance)) return List.of();
        Object manager = drawManager.invoke();
        if (manager == null) return List.of();

        Object view = window.invoke();
        // The current map window limits which lines and ellipses the providers return.
        int x = (int) regionX.invoke(view), z = (int) regionZ.invoke(view), size = (int) regionSize.invoke(view);
        ArrayList<Object> features = new ArrayList<>();
        // Features are copied out first because the handle calls in the switch throw Throwable,
        // which a Consumer body could not pass on.
        forEach.invoke(registry.invoke(manager), (Consumer<Object>) features::add);
        ArrayList<Shape> shapes = new ArrayList<>();
        for (Object feature : features) {
            // Unknown ids fall to the default branch and are ignored.
            switch ((String) id.invoke(feature)) {
                // Saved entries map each line object to its own int color.
                case "Drawing-lines-saved" -> {
                    float width = (float) lines.width.invoke(feature);
                    for (Map.Entry<?, ?> item : ((Map<?, ?>) lines.data.invoke(feature, x, z, size, expected)).entrySet())
                        shapes.add(line(item.getKey(), (int) item.getValue(), width));
                }
                case "Drawing-lines-in-progress" -> {
                    // In-progress lines take the Drawing module color with the alpha byte forced
                    // to 0x50: 0xFFFF0000 becomes 0x50FF0000.
                    int tint = (int) argb.invoke(color.invoke(module.invoke()));
                    float width = (float) lines.width.invoke(feature);
                    for (Object value : (List<?>) lines.data.invoke(feature, x, z, size, expected))
                        shapes.add(line(value, (tint & 0x00FF_FFFF) | 0x5000_0000, width));
                }
                case "Drawing-ellipses-saved" -> {
                    float width = (float) ellipses.width.invoke(feature);
                    for (Map.Entry<?, ?> item : ((Map<?, ?>) ellipses.data.invoke(feature, x, z, size, expected)).entrySet())
                        shapes.add(ellipse(item.getKey(), (int) item.getValue(), width));
                }
                // In-progress ellipses keep the module color as is, alpha included.
                case "Drawing-ellipses-in-progress" -> {
                    int tint = (int) argb.invoke(color.invoke(module.invoke()));
                    float width = (float) ellipses.width.invoke(feature);
                    for (Object value : (List<?>) ellipses.data.invoke(feature, x, z, size, expected))
                        shapes.add(ellipse(value, tint, width));
                }
                case "Drawing-highlights" -> {
                    // Keys hold the chunk x in the low and z in the high 32 bits; both are
                    // multiplied by 16 to get block coordinates, so a low half of -2 gives x -32.
                    // The long value is cut to its low 32 bits for the color.
                    for (Map.Entry<?, ?> item : ((Map<?, ?>) areas.invoke(feature)).entrySet()) {
                        long key = (long) item.getKey();
                        shapes.add(new Area((int) key * 16, (int) (key >>> 32) * 16, (int) (long) item.getValue()));
                    }
                }
                default -> {}
            }
        }
        // Returns an unmodifiable list, which DrapedDrawings compares with equals against its
        // cached one.
        return List.copyOf(shapes);
    }

    private Line line(Object value, int color, float width) throws Throwable {
        return new Line(line.first(value), line.second(value), line.third(value), line.fourth(value), color, width);
    }

    private Ellipse ellipse(Object value, int color, float width) throws Throwable {
        return new Ellipse(ellipse.first(value), ellipse.second(value), ellipse.third(value), ellipse.fourth(value), color, width);
    }

    private static DrawingSnapshot link() {
        // Class.forName with initialize false checks for XaeroPlus without running its static
        // initializers; if it is absent, null is returned without logging.
        ClassLoader loader = DrawingSnapshot.class.getClassLoader();
        try {
            Class.forName(XP + "Globals", false, loader);
        } catch (ClassNotFoundException missing) {
            return null;
        } catch (LinkageError failure) {
            LogUtils.getLogger().warn("Cannot link XaeroPlus classes for the drawing overlay", failure);
            return null;
        }
        try {
            // Any class, method or field the constructor cannot find also yields null, with a
            // warning.
            return new DrawingSnapshot(loader);
        } catch (ReflectiveOperationException | LinkageError failure) {
            LogUtils.getLogger().warn("The installed XaeroPlus version has a different drawing registry", failure);
            return null;
        }
    }

    private DrawingSnapshot(ClassLoader loader) throws ReflectiveOperationException {
        // publicLookup reaches only public members, matching the getMethod and getField lookups
        // below.
        MethodHandles.Lookup lookup = MethodHandles.publicLookup();
        Class<?> globals = type(loader, "Globals");
        activeDimension = lookup.unreflect(globals.getMethod("getCurrentDimensionId"));
        drawManager = lookup.unreflectGetter(globals.getField("drawManager"));
        // The registry and forEach handles are found on the declared return types of the handles
        // before them.
        registry = lookup.unreflect(drawManager.type().returnType().getMethod("registry"));
        forEach = lookup.unreflect(registry.type().returnType().getMethod("forEach", Consumer.class));
        id = lookup.unreflect(type(loader, "feature.render.DrawFeature").getMethod("id"));
        Class<?> windowType = type(loader, "feature.render.MapRenderWindow");
        window = lookup.unreflect(windowType.getMethod("resolveCurrent"));
        regionX = lookup.unreflect(windowType.getMethod("windowX"));
        regionZ = lookup.unreflect(windowType.getMethod("windowZ"));
        regionSize = lookup.unreflect(windowType.getMethod("windowSize"));
        Class<?> hudType = Class.forName("xaero.common.HudMod", false, loader);
        hud = lookup.unreflectGetter(hudType.getField("INSTANCE"));
        fair = lookup.unreflect(hudType.getMethod("isFairPlay"));
        Class<?> drawing = type(loader, "module.impl.Drawing");
        // getModule is pre-bound to the Drawing class, so module takes no arguments.
        module = MethodHandles.insertArguments(lookup.unreflect(type(loader, "module.ModuleManager")
                .getMethod("getModule", Class.class)), 0, drawing);
        color = lookup.unreflect(drawing.getMethod("getDrawingColor"));
        // argb looks up getInt on whatever type getDrawingColor declares as its return type.
        argb = lookup.unreflect(color.type().returnType().getMethod("getInt"));
        areas = lookup.unreflect(type(loader, "feature.render.highlight.DirectChunkHighlightDrawFeature")
                .getMethod("chunkHighlights"));
        lines = feature(lookup, type(loader, "feature.render.line.AbstractLineDrawFeature"),
                "provideLinesInWindow", "lineWidth");
        ellipses = feature(lookup, type(loader, "feature.render.ellipse.AbstractEllipseDrawFeature"),
                "provideEllipsesInWindow", "thickness");
        line = coordinates(lookup, type(loader, "feature.render.line.Line"), "x1", "z1", "x2", "z2");
        ellipse = coordinates(lookup, type(loader, "feature.render.ellipse.Ellipse"),
                "centerX", "centerZ", "radiusX", "radiusZ");
    }

    private static Class<?> type(ClassLoader loader, String name) throws ClassNotFoundException {
        return Class.forName(XP + name, false, loader);
    }

    private static Feature feature(MethodHandles.Lookup lookup, Class<?> owner, String data, String width)
            throws ReflectiveOperationException {
        // Provider methods take window x, window z, window size and the dimension key, matching
        // the call in read.
        return new Feature(lookup.unreflect(owner.getMethod(data, int.class, int.class, int.class, class_5321.class)),
                lookup.unreflect(owner.getMethod(width)));
    }

    private static Coordinates coordinates(MethodHandles.Lookup lookup, Class<?> owner,
                                           String first, String second, String third, String fourth)
            throws ReflectiveOperationException {
        // Each accessor must be a public method with no parameters on the given class.
        return new Coordinates(lookup.unreflect(owner.getMethod(first)), lookup.unreflect(owner.getMethod(second)),
                lookup.unreflect(owner.getMethod(third)), lookup.unreflect(owner.getMethod(fourth)));
    }
}
