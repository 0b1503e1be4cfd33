package io.github.lanlara.xaeroearth.client.integration.xaero.highlight;

import io.github.lanlara.xaeroearth.client.render.map.MapHighlightField;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The chunk highlights Xaero's World Map applies as it draws its chunks (claims and other
 * highlighters), kept per chunk for the Earth view.
 */
public final class PublishedHighlights {
    private static final Map<Long, MapHighlightField.Area> AREAS = new LinkedHashMap<>();
    private static MapHighlightField field;

    /** The chunk's colours as Xaero found them: the first is its highlight, none or a clear one removes it. */
    public static void accept(int chunkX, int chunkZ, int[] colors) {
        long key = (long) chunkX << 32 ^ chunkZ & 0xFFFFFFFFL;
        MapHighlightField.Area area = colors == null || colors.length == 0 || colors[0] >>> 24 == 0
                ? null : new MapHighlightField.Area(chunkX, chunkZ, colors[0]);
        MapHighlightField.Area previous = area == null ? AREAS.remove(key) : AREAS.put(key, area);
        if (area == null ? previous != null : !area.equals(previous)) field = null;
    }

    /** The highlights as a field, the same instance until a highlight changes; null without any. */
    public static MapHighlightField field() {
        if (AREAS.isEmpty()) return null;
        if (field == null) field = MapHighlightField.build(new ArrayList<>(AREAS.values()));
        return field;
    }

    /** Forgets every highlight, as when the world changes. */
    public static void clear() {
        AREAS.clear();
        field = null;
    }

    private PublishedHighlights() {
    }
}
