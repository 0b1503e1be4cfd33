package io.github.lanlara.xaeroearth.client.mapmark;

import net.minecraft.class_1937;
import net.minecraft.class_5321;

import xaero.map.MapProcessor;

/**
 * Which map a mark belongs to: the map's world, the dimension it shows and its cave layer
 * (Integer.MAX_VALUE for the surface).
 */
public record MapScope(String world, class_5321<class_1937> dimension, int layer) {
    /** Null without a usable map. */
    public static MapScope selected(MapProcessor processor) {
        if (processor == null || !processor.isMapWorldUsable() || processor.getMapWorld() == null) return null;
        return new MapScope(processor.getCurrentWorldId(), processor.getMapWorld().getCurrentDimensionId(),
                processor.getCurrentCaveLayer());
    }
}
