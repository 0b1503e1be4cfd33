package io.github.lanlara.xaeroearth.client.chunkmap;

import io.github.lanlara.kltytonui.chunkmap.ChunkMapSnapshot;
import io.github.lanlara.kltytonui.chunkmap.KuiChunkMeshBaker;
import io.github.lanlara.kltytonui.chunkmap.KuiNativeMesh;
import io.github.lanlara.xaeroearth.client.chunkmap.biome.BiomeTintScope;
import io.github.lanlara.xaeroearth.client.chunkmap.geometry.QuadCapture;
import io.github.lanlara.xaeroearth.client.integration.create.ContraptionModelScope;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import net.minecraft.class_2338;
import net.minecraft.class_2586;

/** Meshes 32-block map tiles off the client thread. */
public final class ChunkTiles {
    public static final int SIZE = 32;
    private final Executor worker;

    /** Tile coordinates: the tile covers blocks x * 32 .. x * 32 + 31, and the same in z. */
    public record Tile(int x, int z) {
    }

    /**
     * A meshed tile: its model, positions tile-local in x and z and world height in y, and the
     * top height of each of its 32 x 32 columns, Integer.MIN_VALUE where the map has none.
     */
    public record NativeTile(byte[] model, int[] heights) {
    }

    ChunkTiles(Executor worker) {
        this.worker = worker;
    }

    /**
     * Meshes a snapshot whose halo is at least the biome blend radius. The faces are tagged
     * through an open {@link QuadCapture}, so every face is stored as a compact quad.
     */
    public CompletableFuture<NativeTile> render(ChunkMapSnapshot snapshot, int[] heights, BooleanSupplier cancelled) {
        int blend = Math.min(BiomeBlendOptions.radius(), snapshot.halo());
        return CompletableFuture.supplyAsync(() -> bake(snapshot, heights, blend, cancelled), worker);
    }

    /**
     * Meshes a tile of a moving contraption the same way, with the contraption's block entities
     * answering the baker's block entity lookups. The heights are the tops of its known columns.
     */
    public CompletableFuture<NativeTile> renderContraptionTile(ChunkMapSnapshot snapshot, Tile tile, boolean[] known,
            Map<class_2338, class_2586> entities, BooleanSupplier cancelled) {
        int blend = Math.min(BiomeBlendOptions.radius(), snapshot.halo());
        int[] heights = new int[SIZE * SIZE];
        for (int z = 0; z < SIZE; z++) {
            for (int x = 0; x < SIZE; x++) {
                int local = (z + snapshot.halo()) * snapshot.width() + x + snapshot.halo();
                int y = snapshot.maxY() - 1;
                while (y >= snapshot.minY() && snapshot.state(x + snapshot.halo(), y, z + snapshot.halo()).method_26215()) y--;
                heights[z * SIZE + x] = known[local] && y >= snapshot.minY() ? y : Integer.MIN_VALUE;
            }
        }
        return CompletableFuture.supplyAsync(() -> {
            try (ContraptionModelScope scope = ContraptionModelScope.open(entities)) {
                return bake(snapshot, heights, blend, cancelled);
            }
        }, worker);
    }

    private static NativeTile bake(ChunkMapSnapshot snapshot, int[] heights, int blend, BooleanSupplier cancelled) {
        if (cancelled.getAsBoolean()) throw new CancellationException();
        KuiNativeMesh.Writer writer = new KuiNativeMesh.Writer();
        try (QuadCapture capture = QuadCapture.open(); BiomeTintScope tint = BiomeTintScope.open(snapshot, blend)) {
            new KuiChunkMeshBaker().bake(snapshot, new KuiChunkMeshBaker.QuadConsumer() {
                @Override
                public void offset(float x, float y, float z) {
                    // The halo shifts local columns; tile-local positions start at the tile's edge.
                    writer.offset(x - snapshot.halo(), y, z - snapshot.halo());
                }

                @Override
                public void quad(ByteBuffer vertices, int[] triangles, boolean translucent) {
                    QuadCapture.writeMaterial(vertices);
                    writer.quad(vertices, QuadCapture.vertices(triangles), translucent);
                }
            });
        }
        return new NativeTile(writer.model(), heights);
    }
}
