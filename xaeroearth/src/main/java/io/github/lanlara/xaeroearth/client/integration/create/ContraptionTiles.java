/*
 * Splits a contraption's blocks into 32 by 32 map tiles and bakes one mesh per tile off the
 * calling thread. Each block is filed under every tile whose 34-wide area, the tile plus a
 * one-block border, contains it, so neighbouring tiles see the blocks just across their edge. Each
 * tile that owns a block in its own 32 columns gets a snapshot with the given biome everywhere and
 * one single-height run per block. The renderer bakes that snapshot, the worker decodes the model,
 * and results are gathered once every tile job finishes.
 */
package io.github.lanlara.xaeroearth.client.integration.create;

import io.github.lanlara.kltytonui.chunkmap.ChunkMapSnapshot;
import io.github.lanlara.kltytonui.chunkmap.KuiNativeMesh;
import io.github.lanlara.xaeroearth.client.chunkmap.ActiveMapResources;
import io.github.lanlara.xaeroearth.client.chunkmap.ChunkTiles;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_6880;

/** Bakes contraption blocks into 32-block map tiles with a one-block halo. */
final class ContraptionTiles {
    private static final int TILE = 32;
    private static final int HALO = 1;
    private static final int SPAN = TILE + HALO * 2;

    record Baked(ChunkTiles.Tile tile, KuiNativeMesh mesh) {}

    static CompletableFuture<List<Baked>> bake(
            ActiveMapResources resources,
            Map<class_2338, class_2680> states,
            Map<class_2338, class_2586> modelEntities,
            class_6880<class_1959> biome,
            Executor worker,
            BooleanSupplier cancelled
    ) {
        return resources.renderer().thenComposeAsync(renderer -> {
            HashMap<ChunkTiles.Tile, List<Map.Entry<class_2338, class_2680>>> groups = new HashMap<>();
            for (var block : states.entrySet()) {
                class_2338 p = block.getKey();
                // A block at x = 31 gives floorDiv(30, 32) = 0 up to floorDiv(32, 32) = 1, so it
                // lands in tiles 0 and 1; x = 15 stays in tile 0 only.
                for (int z = Math.floorDiv(p.method_10260() - 1, TILE), maxZ = Math.floorDiv(p.method_10260() + 1, TILE);
                        z <= maxZ;
                        z++) {
                    for (int x = Math.floorDiv(p.method_10263() - 1, TILE), maxX = Math.floorDiv(p.method_10263() + 1, TILE);
                            x <= maxX;
                            x++) {
                        groups.computeIfAbsent(new ChunkTiles.Tile(x, z), ignored -> new ArrayList<>())
                                .add(block);
                    }
                }
            }

            ArrayList<CompletableFuture<Baked>> jobs = new ArrayList<>();
            groups.forEach((tile, group) -> {
                // Cancellation skips the remaining tiles, but jobs already started are still
                // collected below.
                if (cancelled.getAsBoolean()) {
                    return;
                }
                // x0 is the first border column. The test below keeps x0 < x <= x0 + 32, so tile 1
                // (x0 = 31) owns columns 32 to 63, and a group holding only border blocks makes no
                // mesh.
                int x0 = tile.x() * TILE - HALO, z0 = tile.z() * TILE - HALO;
                if (group.stream().noneMatch(b -> b.getKey().method_10263() > x0
                        && b.getKey().method_10263() <= x0 + TILE
                        && b.getKey().method_10260() > z0
                        && b.getKey().method_10260() <= z0 + TILE)) {
                    return;
                }
                int low = group.stream().mapToInt(b -> b.getKey().method_10264()).min().orElseThrow();
                // Groups are never empty, so these never throw; high is one past the topmost
                // block.
                int high = group.stream().mapToInt(b -> b.getKey().method_10264()).max().orElseThrow() + 1;
                ChunkMapSnapshot.Builder snapshot = ChunkMapSnapshot.builder(
                        x0, z0, SPAN, SPAN, HALO, low, high);
                for (int z = 0; z < SPAN; z++) {
                    for (int x = 0; x < SPAN; x++) {
                        snapshot.setBiome(x, z, biome, x0 + x, z0 + z);
                    }
                }

                // Sorting by height hands each column's runs to the builder from bottom to top.
                group.sort(Comparator.comparingInt(b -> b.getKey().method_10264()));
                for (var block : group) {
                    class_2338 p = block.getKey();
                    snapshot.addRun(
                            p.method_10263() - x0,
                            p.method_10260() - z0,
                            p.method_10264(),
                            p.method_10264() + 1,
                            block.getValue());
                }

                // Every column of the span is marked known.
                boolean[] known = new boolean[SPAN * SPAN];
                Arrays.fill(known, true);
                jobs.add(renderer.renderContraptionTile(
                        snapshot.build(), tile, known, modelEntities, cancelled).thenApplyAsync(result -> {
                            try {
                                return new Baked(tile, KuiNativeMesh.decode(result.model()));
                            } catch (IOException failure) {
                                throw new UncheckedIOException(failure);
                            }
                        }, worker));
            });

            // With no jobs, allOf completes at once and an empty list comes back. join does not
            // block here because allOf has finished.
            return CompletableFuture.allOf(jobs.toArray(CompletableFuture[]::new)).handle((ignored, failure) -> {
                ArrayList<Baked> completed = new ArrayList<>();
                for (CompletableFuture<Baked> job : jobs) {
                    if (!job.isCompletedExceptionally()) {
                        completed.add(job.join());
                    }
                }
                // On a failure or cancellation the caller receives none of the meshes, so each
                // decoded one is closed here.
                if (failure != null || cancelled.getAsBoolean()) {
                    for (Baked mesh : completed) {
                        mesh.mesh().close();
                    }
                    if (failure != null) {
                        throw new CompletionException(failure);
                    }
                    return List.of();
                }
                return List.copyOf(completed);
            });
        }, worker);
    }

    private ContraptionTiles() {}
}
