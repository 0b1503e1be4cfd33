/*
 * Caches a material picture per screen cell for the map's draws, and each frame decides which
 * pictures to reuse, re-record or free. prepare splits the screen into CELL-pixel cells and finds
 * the cells each bounded draw's box covers. It groups the non-waving source draws by cell and
 * records a picture through the caller's Recorder wherever a cell's draws or the view-projection
 * changed. It returns the pictures together with the cells each draw must still be drawn in
 * directly. materials must run before prepare for waving draws to be left out, and every picture's
 * GL objects are owned here.
 */
package io.github.lanlara.xaeroearth.client.render.shaderpack;

import io.github.lanlara.kltytonui.chunkmap.KuiNativeTerrainRenderer;
import io.github.lanlara.xaeroearth.client.chunkmap.ChunkTileSource;
import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;
import io.github.lanlara.xaeroearth.client.chunkmap.geometry.DetailedGeometry;
import io.github.lanlara.xaeroearth.client.chunkmap.projection.ProjectedGrid;
import io.github.lanlara.xaeroearth.client.chunkmap.projection.ProjectedTileIndex;
import io.github.lanlara.xaeroearth.client.mapmark.MapScope;
import io.github.lanlara.xaeroearth.client.mixin.shaderpack.MapPackTerrainMesh;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.IntPredicate;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Material pictures of the map's screen cells, recorded through the pack and lit again each frame instead of
 * drawing their geometry. A cell's picture holds the source draws that cover it, except those with a waving
 * material (they move every frame); it is kept while the camera, its draws and the scope stay the same.
 */
final class MapPackMaterialTiles implements AutoCloseable {
    /**
     * The grid's cell edge in pixels, and the width and height of every picture.
     */
    static final int CELL = 256;
    /**
     * Cell to picture, with the view-projection and draw list it was recorded with; prepare
     * compares both to decide reuse.
     */
    private final Map<ProjectedGrid.Cell, Entry> cache = new HashMap<>();
    /**
     * Weak keys, so meshes dropped elsewhere are not kept alive here. Each value caches one GL
     * readback: whether any quad of the mesh uses a waving state.
     */
    private final Map<KuiNativeTerrainRenderer.GpuMesh, Boolean> wavingMeshes = new WeakHashMap<>();
    /**
     * One bit per raw block state id, set where the waving predicate holds for its material id.
     */
    private final BitSet wavingStates = new BitSet();
    /**
     * The last source, scope and fingerprint; null until the first scope call.
     */
    private List<Object> scope;

    record Picture(MapPackMaterialTileTextures image, ProjectedGrid.Cell cell) {
    }

    /** The pictures to light, and for each draw with known bounds the cells it must still be drawn in. */
    record Frame(List<Picture> pictures, Map<KuiNativeTerrainRenderer.Draw, List<ProjectedGrid.Cell>> uncovered,
                 ProjectedGrid grid) {
    }

    @FunctionalInterface
    interface Recorder {
        /** Draws the cell's draws through the pack, into target (bound, cleared, its viewport set). */
        void record(MapPackMaterialTileTextures target, ProjectedGrid grid, ProjectedGrid.Cell cell,
                    List<KuiNativeTerrainRenderer.Draw> draws);
    }

    private record Entry(Picture picture, Matrix4f viewProjection, List<KuiNativeTerrainRenderer.Draw> draws) {
    }

    /** Takes which block states wave from the material ids (stride ints per raw state id, the id first). */
    void materials(IntBuffer ids, int stride, IntPredicate waving) {
        // Mesh verdicts were computed against the old states, so both are dropped together.
        wavingStates.clear();
        wavingMeshes.clear();
        // A null predicate means nothing waves, and waving() then returns false at once.
        if (waving == null) return;
        // The id of state s sits at s * stride; with stride 2 and limit 10, states 0 to 4 are
        // tested.
        for (int state = 0; state * stride < ids.limit(); state++) {
            if (waving.test(ids.get(state * stride))) wavingStates.set(state);
        }
    }

    /** A new tile source, map scope or pack profile drops every picture. */
    void scope(ChunkTileSource source, MapScope scope, String fingerprint) {
        List<Object> next = Arrays.asList(source, scope, fingerprint);
        // List equality compares element by element, so any changed part closes every picture.
        if (!next.equals(this.scope)) clear();
        this.scope = next;
    }

    Frame prepare(
            MapCamera camera, int width, int height, List<KuiNativeTerrainRenderer.Draw> draws,
            List<KuiNativeTerrainRenderer.Draw> sources, List<ProjectedTileIndex.Mesh> bounds, boolean rebuild,
            Recorder recorder) {
        if (rebuild) clear();
        ProjectedGrid grid = new ProjectedGrid(camera.projectionMatrix(), width, height, CELL);
        Map<KuiNativeTerrainRenderer.Draw, List<ProjectedGrid.Cell>> covering = new HashMap<>();
        // Only draws with bounds get an entry; the rest are neither pictured nor in uncovered.
        for (ProjectedTileIndex.Mesh mesh : bounds) covering.put(mesh.draw(), cells(grid, mesh));
        Map<ProjectedGrid.Cell, List<KuiNativeTerrainRenderer.Draw>> pictured = new LinkedHashMap<>();
        for (KuiNativeTerrainRenderer.Draw draw : draws) {
            List<ProjectedGrid.Cell> cells = covering.get(draw);
            // Draws without bounds, outside sources, or waving stay out of every picture. Each
            // cell's list keeps the input order, and the reuse check depends on that order.
            if (cells == null || !sources.contains(draw) || waving(draw)) continue;
            for (ProjectedGrid.Cell cell : cells) pictured.computeIfAbsent(cell, key -> new ArrayList<>()).add(draw);
        }
        // Cells that no longer hold any pictured draw free their picture at once.
        cache.entrySet().removeIf(entry -> {
            boolean gone = !pictured.containsKey(entry.getKey());
            if (gone) entry.getValue().picture().image().close();
            return gone;
        });
        Matrix4f viewProjection = camera.viewProjectionMatrix();
        List<Picture> pictures = new ArrayList<>();
        for (Map.Entry<ProjectedGrid.Cell, List<KuiNativeTerrainRenderer.Draw>> cell : pictured.entrySet()) {
            Entry entry = cache.get(cell.getKey());
            // Reuse needs an exactly equal matrix and an equal, same-order draw list, so any
            // camera move re-records every cell.
            if (entry == null || !entry.viewProjection().equals(viewProjection) || !entry.draws().equals(cell.getValue())) {
                // Re-recording draws into the existing image rather than allocating new GL
                // textures.
                MapPackMaterialTileTextures image = entry == null ? new MapPackMaterialTileTextures(CELL) : entry.picture().image();
                // Dropped first, so a recording that throws leaves no half-drawn picture behind.
                cache.remove(cell.getKey());
                try {
                    // On failure the image is closed and the error rethrown; because the entry was
                    // already removed, no closed image stays cached.
                    record(image, grid, cell.getKey(), cell.getValue(), recorder);
                } catch (RuntimeException | Error failure) {
                    image.close();
                    throw failure;
                }
                // Copied, so later changes to the caller's list cannot change the next comparison.
                entry = new Entry(new Picture(image, cell.getKey()), viewProjection, List.copyOf(cell.getValue()));
                cache.put(cell.getKey(), entry);
            }
            pictures.add(entry.picture());
        }
        Map<KuiNativeTerrainRenderer.Draw, List<ProjectedGrid.Cell>> uncovered = new HashMap<>();
        // For each bounded draw, the cells whose picture lacks it. A waving draw over cells A and
        // B gets both back; a fully pictured draw gets an empty list.
        covering.forEach((draw, cells) -> uncovered.put(draw, cells.stream()
                .filter(cell -> !pictured.getOrDefault(cell, List.of()).contains(draw)).toList()));
        return new Frame(pictures, uncovered, grid);
    }

    private boolean waving(KuiNativeTerrainRenderer.Draw draw) {
        // Skips the GL readback of meshes when no state waves.
        if (wavingStates.isEmpty()) return false;
        return wavingMeshes.computeIfAbsent(draw.mesh(), mesh -> Arrays.stream(GlPackVertexAttributes.states(mesh,
                ((MapPackTerrainMesh) (Object) mesh).earth$vertices())).anyMatch(state -> state >= 0 && wavingStates.get(state)));
    }

    /** The cells the mesh's box covers on screen; all of them when part of it lies behind the eye. */
    private static List<ProjectedGrid.Cell> cells(ProjectedGrid grid, ProjectedTileIndex.Mesh mesh) {
        // Each draw has its own model-view, so the box goes to clip space per draw.
        Matrix4f clip = new Matrix4f(grid.projection()).mul(mesh.draw().modelView());
        float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;
        for (int corner = 0; corner < 8; corner++) {
            DetailedGeometry.Bounds box = mesh.bounds();
            Vector4f point = clip.transform(new Vector4f((corner & 1) == 0 ? box.minX() : box.maxX(),
                    (corner & 2) == 0 ? box.minY() : box.maxY(), (corner & 4) == 0 ? box.minZ() : box.maxZ(), 1F));
            // A corner at or behind the eye cannot be divided by w, so the box takes the whole
            // screen, -1 to 1.
            if (point.w <= 1.0E-6F) {
                minX = minY = -1F;
                maxX = maxY = 1F;
                break;
            }
            minX = Math.min(minX, point.x / point.w);
            maxX = Math.max(maxX, point.x / point.w);
            minY = Math.min(minY, point.y / point.w);
            maxY = Math.max(maxY, point.y / point.w);
        }
        List<ProjectedGrid.Cell> cells = new ArrayList<>();
        // NDC to column is (x + 1) / 2 * width / cellSize, clamped to the grid. For example, width
        // 1000, cell 256 and x 0 give 500 / 256, which is column 1. A box wholly to one side
        // clamps to an empty range and yields no cells.
        int firstColumn = Math.max(0, (int) Math.floor((minX + 1F) / 2F * grid.width() / grid.cellSize()));
        int lastColumn = Math.min(grid.columns() - 1, (int) Math.floor((maxX + 1F) / 2F * grid.width() / grid.cellSize()));
        int firstRow = Math.max(0, (int) Math.floor((minY + 1F) / 2F * grid.height() / grid.cellSize()));
        int lastRow = Math.min(grid.rows() - 1, (int) Math.floor((maxY + 1F) / 2F * grid.height() / grid.cellSize()));
        for (int row = firstRow; row <= lastRow; row++) {
            for (int column = firstColumn; column <= lastColumn; column++) cells.add(new ProjectedGrid.Cell(column, row));
        }
        return cells;
    }

    private static void record(MapPackMaterialTileTextures image, ProjectedGrid grid, ProjectedGrid.Cell cell,
                               List<KuiNativeTerrainRenderer.Draw> draws, Recorder recorder) {
        // Framebuffer, viewport, scissor and depth write are saved so the caller's draw state
        // returns after recording.
        int framebuffer = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        int[] viewport = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        boolean depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, image.framebuffer);
        GL11.glViewport(0, 0, image.size, image.size);
        // Clears obey the scissor and the depth write mask, so the scissor is turned off and depth
        // writes are turned on for the clears to cover the whole picture.
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        GL11.glDepthMask(true);
        // Transparent colour and far depth 1, so texels nothing drew into read as empty.
        GL30.glClearBufferfv(GL11.GL_COLOR, 0, new float[] {0F, 0F, 0F, 0F});
        GL30.glClearBufferfv(GL11.GL_DEPTH, 0, new float[] {1F});
        try {
            recorder.record(image, grid, cell, draws);
        } finally {
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
            GL11.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
            if (scissor) GL11.glEnable(GL11.GL_SCISSOR_TEST);
            GL11.glDepthMask(depthMask);
        }
    }

    /**
     * Scissors to the cell as the pack rasterised it (the mapping of its viewport in the target); false when
     * nothing of the cell is left.
     */
    static boolean scissor(ProjectedGrid grid, ProjectedGrid.Cell cell, MapPackDepthMapping mapping) {
        int[] pixels = grid.pixels(cell);
        // A pixel p maps to p * scale + offset * size, and floor and ceil round outward. For
        // example, a cell at 256 wide 256 with xScale 0.5 and offset 0 spans 128 to 256.
        int left = (int) Math.floor(pixels[0] * mapping.xScale() + mapping.xOffset() * grid.width());
        int right = (int) Math.ceil((pixels[0] + pixels[2]) * mapping.xScale() + mapping.xOffset() * grid.width());
        int bottom = (int) Math.floor(pixels[1] * mapping.yScale() + mapping.yOffset() * grid.height());
        int top = (int) Math.ceil((pixels[1] + pixels[3]) * mapping.yScale() + mapping.yOffset() * grid.height());
        // An empty rectangle means nothing of the cell was rasterised, and the scissor is left
        // unchanged.
        if (right <= left || top <= bottom) return false;
        GL11.glScissor(left, bottom, right - left, top - bottom);
        return true;
    }

    void clear() {
        // Each picture's framebuffer and textures are deleted before the entries are dropped.
        cache.values().forEach(entry -> entry.picture().image().close());
        cache.clear();
    }

    @Override
    public void close() { clear(); }
}
