package io.github.lanlara.xaeroearth.client.chunkmap.biome;

import io.github.lanlara.kltytonui.chunkmap.ChunkMapSnapshot;

import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_6539;
import net.minecraft.class_6880;

/**
 * Blends biome tints over a square of columns while a tile is meshed on this thread, the way the
 * game blends them by its biome blend option. Scopes nest; close restores the outer one.
 */
public final class BiomeTintScope implements AutoCloseable {
    private static final ThreadLocal<BiomeTintScope> CURRENT = new ThreadLocal<>();
    private final ChunkMapSnapshot snapshot;
    private final int radius;
    private final BiomeTintScope previous;

    private BiomeTintScope(ChunkMapSnapshot snapshot, int radius) {
        this.snapshot = snapshot;
        this.radius = radius;
        this.previous = CURRENT.get();
    }

    /** radius 0 takes each column's own tint; 2 averages 5 x 5 columns. */
    public static BiomeTintScope open(ChunkMapSnapshot snapshot, int radius) {
        BiomeTintScope scope = new BiomeTintScope(snapshot, Math.max(0, radius));
        CURRENT.set(scope);
        return scope;
    }

    public static BiomeTintScope current() {
        return CURRENT.get();
    }

    /** The average tint of the columns around pos; columns past the snapshot's edge repeat the edge. */
    public int color(class_2338 pos, class_6539 resolver) {
        int centreX = pos.method_10263() - snapshot.originX();
        int centreZ = pos.method_10260() - snapshot.originZ();
        int red = 0;
        int green = 0;
        int blue = 0;
        int count = 0;
        for (int x = centreX - radius; x <= centreX + radius; x++) {
            for (int z = centreZ - radius; z <= centreZ + radius; z++) {
                class_6880<class_1959> biome = snapshot.biome(x, z);
                if (biome == null) continue;
                int tint = resolver.method_23751(biome.comp_349(), snapshot.biomePosition(x, z, 0),
                        snapshot.biomePosition(x, z, 1));
                red += tint >> 16 & 0xFF;
                green += tint >> 8 & 0xFF;
                blue += tint & 0xFF;
                count++;
            }
        }
        if (count == 0) return 0xFFFFFF;
        return (red / count) << 16 | (green / count) << 8 | blue / count;
    }

    @Override
    public void close() {
        if (previous == null) CURRENT.remove();
        else CURRENT.set(previous);
    }
}
