package io.github.lanlara.xaeroearth.client.chunkmap;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/** What one map session meshes with: its tile mesher, until the session closes. */
public final class ActiveMapResources implements AutoCloseable {
    private final CompletableFuture<ChunkTiles> renderer;
    private volatile boolean closed;

    ActiveMapResources(Executor worker) {
        this.renderer = CompletableFuture.completedFuture(new ChunkTiles(worker));
    }

    public boolean isClosed() {
        return closed;
    }

    public CompletableFuture<ChunkTiles> renderer() {
        return renderer;
    }

    @Override
    public void close() {
        closed = true;
    }
}
