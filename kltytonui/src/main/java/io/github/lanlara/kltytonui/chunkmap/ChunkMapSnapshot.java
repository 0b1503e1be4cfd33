package io.github.lanlara.kltytonui.chunkmap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1959;
import net.minecraft.class_2246;
import net.minecraft.class_2680;
import net.minecraft.class_6880;

/**
 * An immutable copy of a rectangle of columns for meshing off the client thread: block runs per
 * column, bottom-up, and one biome per column. The outer halo columns are only read as
 * neighbours.
 */
public final class ChunkMapSnapshot {
    private static final class_2680 AIR = class_2246.field_10124.method_9564();
    private final int originX;
    private final int originZ;
    private final int width;
    private final int depth;
    private final int halo;
    private final int minY;
    private final int maxY;
    private final Run[][] runs;
    private final class_6880<class_1959>[] biomes;
    private final int[] biomePositions;

    private record Run(int from, int to, class_2680 state) {}

    private ChunkMapSnapshot(Builder builder) {
        originX = builder.originX;
        originZ = builder.originZ;
        width = builder.width;
        depth = builder.depth;
        halo = builder.halo;
        minY = builder.minY;
        maxY = builder.maxY;
        runs = new Run[width * depth][];
        for (int i = 0; i < runs.length; i++) runs[i] = builder.runs.get(i).toArray(Run[]::new);
        biomes = builder.biomes.clone();
        biomePositions = builder.biomePositions.clone();
    }

    public static Builder builder(int originX, int originZ, int width, int depth, int halo, int minY,
                                  int maxYExclusive) {
        return new Builder(originX, originZ, width, depth, halo, minY, maxYExclusive);
    }

    public int originX() { return originX; }
    public int originZ() { return originZ; }
    public int width() { return width; }
    public int depth() { return depth; }
    public int halo() { return halo; }
    public int minY() { return minY; }
    public int maxY() { return maxY; }

    /** The state at a local column and world height; air outside the snapshot. */
    public class_2680 state(int localX, int y, int localZ) {
        if (localX < 0 || localZ < 0 || localX >= width || localZ >= depth) return AIR;
        for (Run run : runs[localZ * width + localX]) {
            if (y >= run.from && y < run.to) return run.state;
        }
        return AIR;
    }

    /** The biome of a local column, clamped into the snapshot; null where none was set. */
    public class_6880<class_1959> biome(int localX, int localZ) {
        return biomes[column(localX, localZ)];
    }

    /** The world x (0) or z (1) the column's biome was sampled at, for position-dependent tints. */
    public int biomePosition(int localX, int localZ, int axis) {
        return biomePositions[column(localX, localZ) * 2 + axis];
    }

    private int column(int localX, int localZ) {
        return Math.max(0, Math.min(depth - 1, localZ)) * width + Math.max(0, Math.min(width - 1, localX));
    }

    public static final class Builder {
        private final int originX;
        private final int originZ;
        private final int width;
        private final int depth;
        private final int halo;
        private final int minY;
        private final int maxY;
        private final List<List<Run>> runs = new ArrayList<>();
        private final class_6880<class_1959>[] biomes;
        private final int[] biomePositions;

        @SuppressWarnings("unchecked")
        private Builder(int originX, int originZ, int width, int depth, int halo, int minY, int maxY) {
            this.originX = originX;
            this.originZ = originZ;
            this.width = width;
            this.depth = depth;
            this.halo = halo;
            this.minY = minY;
            this.maxY = maxY;
            for (int i = 0; i < width * depth; i++) runs.add(new ArrayList<>());
            biomes = new class_6880[width * depth];
            biomePositions = new int[width * depth * 2];
        }

        /** The biome holds for the whole column; worldX, worldZ is where it was sampled. */
        public Builder setBiome(int localX, int localZ, class_6880<class_1959> biome, int worldX, int worldZ) {
            biomes[localZ * width + localX] = biome;
            biomePositions[(localZ * width + localX) * 2] = worldX;
            biomePositions[(localZ * width + localX) * 2 + 1] = worldZ;
            return this;
        }

        /** Adds blocks fromY..toYExclusive of one state, clipped to the snapshot's heights. Runs go bottom-up. */
        public Builder addRun(int localX, int localZ, int fromY, int toYExclusive, class_2680 state) {
            int from = Math.max(minY, fromY);
            int to = Math.min(maxY, toYExclusive);
            if (from < to && !state.method_26215()) runs.get(localZ * width + localX).add(new Run(from, to, state));
            return this;
        }

        public ChunkMapSnapshot build() {
            return new ChunkMapSnapshot(this);
        }
    }
}
