package io.github.lanlara.xaeroearth.client.chunkmap;

import net.minecraft.class_310;

/// Reads the biome blend radius from the client's current video options.
final class BiomeBlendOptions {
    /**
     * Read on every call, so a changed option applies at once.
     */
    static int radius() {
        return class_310.method_1551().field_1690.method_41805().method_41753();
    }

    private BiomeBlendOptions() {
    }
}
