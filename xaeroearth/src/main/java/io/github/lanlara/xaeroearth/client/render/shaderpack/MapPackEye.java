/*
 * Records the conditions at the map camera's eye: block and sky light, a medium code, and where to
 * read the biome from. at() works out the eye block from the camera position plus its eye offset
 * and reads light and fluid there. When the level cannot read that block, it returns fixed light
 * values and medium 0. The biome is taken from the level when that is readable, otherwise from the
 * tile source's cache, and otherwise is left null.
 */
package io.github.lanlara.xaeroearth.client.render.shaderpack;

import io.github.lanlara.xaeroearth.client.chunkmap.ChunkTileSource;
import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;

import net.minecraft.class_1944;
import net.minecraft.class_1959;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_3486;
import net.minecraft.class_3532;
import net.minecraft.class_3610;
import net.minecraft.class_638;
import net.minecraft.class_6880;

import org.joml.Vector3f;

public record MapPackEye(int blockLight, int skyLight, int medium,
                         class_2338 biomePosition, class_6880<class_1959> cachedBiome) {
    static MapPackEye at(MapCamera camera, class_638 level,
                         ChunkTileSource source) {
        Vector3f offset = camera.eyeOffset();
        double y = camera.y() + offset.y;
        class_2338 position = new class_2338(class_3532.method_15357(
                camera.x() + offset.x), class_3532.method_15357(y),
                class_3532.method_15357(camera.z() + offset.z));
        // In "street" mode the biome is read at the eye block; in other modes it is read at the
        // camera position without the offset.
        class_2338 biomeSource = camera.mode().equals("street") ? position
                : new class_2338(class_3532.method_15357(camera.x()),
                class_3532.method_15357(camera.y()),
                class_3532.method_15357(camera.z()));
        boolean loadedBiome = readable(level, biomeSource);
        // The cache is consulted only when the level cannot read the position and a source exists;
        // samplePosition stays null when neither path gives a biome.
        class_6880<class_1959> cachedBiome = loadedBiome || source == null
                ? null : source.cachedBiome(biomeSource);
        class_2338 samplePosition = loadedBiome || cachedBiome != null
                ? biomeSource : null;
        if (!readable(level, position)) return new MapPackEye(
                0, level.method_8597().comp_642() ? 240 : 0, 0,
                samplePosition, cachedBiome);
        class_3610 fluid = level.method_8316(position);
        // 0: air, 1: water, 2: lava, 3: powder snow
        int medium = 0;
        // A fluid counts only when the eye y lies below the block y plus method_15763's value:
        // with block y 64 and a value of 0.5, an eye at 64.3 counts and one at 64.7 does not.
        if (!fluid.method_15769() && y < position.method_10264()
                + fluid.method_15763(level, position)) {
            if (fluid.method_15767(class_3486.field_15517)) medium = 1;
            else if (fluid.method_15767(class_3486.field_15518)) medium = 2;
        } else if (level.method_8320(position).method_27852(class_2246.field_27879)) {
            medium = 3;
        }
        // Both light readings are multiplied by 16.
        return new MapPackEye(16 * level.method_8314(
                class_1944.field_9282, position), 16 * level.method_8314(
                class_1944.field_9284, position), medium,
                samplePosition, cachedBiome);
    }

    /**
     * The chunk coordinates come from an arithmetic shift, so x = -1 maps to chunk -1 rather than
     * 0.
     */
    private static boolean readable(class_638 level, class_2338 position) {
        return !level.method_31606(position) && level.method_2935()
                .method_12123(position.method_10263() >> 4,
                        position.method_10260() >> 4);
    }
}
