package io.github.lanlara.xaeroearth.client.chunkmap;

import io.github.lanlara.kltytonui.chunkmap.ChunkMapSnapshot;
import io.github.lanlara.kltytonui.chunkmap.KuiChunkMeshBaker;
import io.github.lanlara.kltytonui.chunkmap.KuiNativeMesh;
import io.github.lanlara.xaeroearth.client.chunkmap.biome.BiomeTintScope;
import io.github.lanlara.xaeroearth.client.chunkmap.geometry.QuadCapture;

import java.nio.ByteBuffer;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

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
        return CompletableFuture.supplyAsync(() -> {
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
        }, worker);
    }
}
