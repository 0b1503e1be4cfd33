package io.github.lanlara.xaeroearth.client.chunkmap;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.logging.LogUtils;

import io.github.lanlara.kltytonui.chunkmap.KuiChunkMeshBaker;
import io.github.lanlara.kltytonui.chunkmap.KuiMapDepthTarget;
import io.github.lanlara.kltytonui.chunkmap.KuiMapRenderState;
import io.github.lanlara.kltytonui.chunkmap.KuiNativeMesh;
import io.github.lanlara.kltytonui.chunkmap.KuiNativeTerrainRenderer;
import io.github.lanlara.xaeroearth.client.bridge.XaeroMapBridge;
import io.github.lanlara.xaeroearth.client.chunkmap.geometry.DetailedGeometry;
import io.github.lanlara.xaeroearth.client.integration.create.CreateStructures;
import io.github.lanlara.xaeroearth.client.mapmark.MapMark;
import io.github.lanlara.xaeroearth.client.mapmark.MapMarkMesh;
import io.github.lanlara.xaeroearth.client.mapmark.MapScope;
import io.github.lanlara.xaeroearth.client.render.navigation.NavigationRenderer;
import io.github.lanlara.xaeroearth.client.render.shaderpack.GlMapShaderPackRenderer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.class_276;
import net.minecraft.class_310;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.system.MemoryUtil;

/**
 * One map view's terrain on the GPU: the sampled surface as a smooth height mesh, and the meshed
 * full-block tiles near the camera, which replace the surface where they are drawn. Uploaded
 * tiles stay cached within a byte budget.
 */
public final class NativeTerrainScene implements AutoCloseable {
    /** At most this many tile bytes go up in one frame. */
    private static final long UPLOAD_BYTES = 8L << 20;
    private final long byteBudget;
    private final KuiNativeTerrainRenderer renderer = new KuiNativeTerrainRenderer();
    private final MapMarkMesh markMesh = new MapMarkMesh();
    private final LinkedHashMap<ChunkTiles.Tile, Uploaded> uploaded = new LinkedHashMap<>(16, .75F, true);
    private final HashMap<ChunkTiles.Tile, Integer> coverage = new HashMap<>();
    private final ArrayList<KuiNativeTerrainRenderer.Draw> translucent = new ArrayList<>();
    private long uploadedBytes;
    private long coverageRevision;
    private Surface surface;
    private KuiNativeTerrainRenderer.GpuMesh surfaceMesh;
    private long surfaceMeshRevision = Long.MIN_VALUE;
    private long surfaceMeshCoverage = Long.MIN_VALUE;
    private Object cacheOwner;
    private MapScope frameScope;
    private MapCamera frameCamera;
    private class_276 frameTarget;
    private List<MapMark> markSource;
    private List<MapMark> claimSource;
    private List<MapMark> addonSource;
    private List<MapMark> combinedMarks = List.of();
    private GlMapShaderPackRenderer shaderPack;
    private ShaderPackPass shaderPackPass;

    /**
     * The sampled ground: width x depth cells of step blocks from x, z. rgba holds 4 bytes per
     * cell, alpha 0 where the map knows nothing; heights the top of each cell.
     */
    public record Surface(long revision, int x, int z, int step, int width, int depth, byte[] rgba, float[] heights) {
        public float topHeight(int index) {
            return heights[index];
        }
    }

    /** An opaque pass through the shader pack: the draws handed to it (the surface first) and what it left. */
    public record ShaderPackPass(List<KuiNativeTerrainRenderer.Draw> draws, GlMapShaderPackRenderer.Result result) {
    }

    private record Uploaded(ChunkTiles.NativeTile source, KuiNativeTerrainRenderer.GpuMesh mesh,
                            DetailedGeometry.Bounds bounds, int mask) {
    }

    public NativeTerrainScene(long byteBudget) {
        this.byteBudget = byteBudget;
    }

    /**
     * The world map's shader-pack pass, or null: the opaque draws go through it first (the surface as
     * the complete tile, the block tiles as canonical terrain) and the scene draws what it leaves.
     */
    public void shaderPack(GlMapShaderPackRenderer pack) {
        shaderPack = pack;
    }

    /** The last frame's pass through the shader pack, null when it had none. */
    public ShaderPackPass shaderPackPass() {
        return shaderPackPass;
    }

    /** Drops the surface so a new map's ground never shows the old one's. */
    public void resetSurface() {
        surface = null;
        if (surfaceMesh != null) surfaceMesh.close();
        surfaceMesh = null;
        surfaceMeshRevision = Long.MIN_VALUE;
    }

    /**
     * Fills the background through clearBackground, then draws the surface and, unless fast, the
     * full-block tiles. False, with nothing drawn, when there is no ground to draw or the
     * background could not be filled.
     */
    public boolean drawOpaque(MapCamera camera, Surface surface, NativeTileSession models,
                              List<NativeTileSession.Model> visible, class_276 target, float brightness,
                              boolean cave, boolean fast, BooleanSupplier clearBackground, MapScope scope) {
        // Tiles belong to one map and scope; another map starts the cache over.
        Object owner = List.of(models, scope == null ? "" : scope);
        if (!owner.equals(cacheOwner)) {
            dropTiles();
            cacheOwner = owner;
        }
        this.surface = surface;
        updateCoverage(fast ? List.of() : visible);
        if (surface == null && coverage.isEmpty()) return false;
        if (!clearBackground.getAsBoolean()) return false;
        frameCamera = camera;
        frameTarget = target;
        frameScope = scope;
        float light = cave ? brightness * .6F : brightness;
        Matrix4f view = camera.viewMatrix();
        FrustumIntersection frustum = new FrustumIntersection(camera.viewportProjectionMatrix().mul(view));
        ArrayList<KuiNativeTerrainRenderer.Draw> draws = new ArrayList<>();
        KuiNativeTerrainRenderer.Draw surfaceDraw = null;
        translucent.clear();
        if (surface != null) {
            if (surfaceMesh == null || surfaceMeshRevision != surface.revision()
                    || surfaceMeshCoverage != coverageRevision) {
                buildSurfaceMesh(surface);
            }
            if (surfaceMesh != null) {
                surfaceDraw = new KuiNativeTerrainRenderer.Draw(surfaceMesh, new Matrix4f(view).translate(
                        (float) (surface.x() - camera.x()), (float) -camera.y(), (float) (surface.z() - camera.z())),
                        15, light);
                draws.add(surfaceDraw);
            }
        }
        for (Map.Entry<ChunkTiles.Tile, Integer> drawn : coverage.entrySet()) {
            Uploaded tile = uploaded.get(drawn.getKey());
            float x = (float) (drawn.getKey().x() * ChunkTiles.SIZE - camera.x());
            float z = (float) (drawn.getKey().z() * ChunkTiles.SIZE - camera.z());
            DetailedGeometry.Bounds bounds = tile.bounds();
            if (!frustum.testAab(x + bounds.minX(), (float) (bounds.minY() - camera.y()), z + bounds.minZ(),
                    x + bounds.maxX(), (float) (bounds.maxY() - camera.y()), z + bounds.maxZ())) continue;
            var draw = new KuiNativeTerrainRenderer.Draw(tile.mesh(),
                    new Matrix4f(view).translate(x, (float) -camera.y(), z), tile.mask(), light);
            draws.add(draw);
            translucent.add(draw);
        }
        // Create's moving contraptions of this scope are drawn with the tiles.
        List<KuiNativeTerrainRenderer.Draw> contraptions = CreateStructures.frame(scope, camera, renderer, light).terrain();
        draws.addAll(contraptions);
        translucent.addAll(contraptions);
        try (KuiMapRenderState guard = new KuiMapRenderState(target, renderer.depthTarget())) {
            // The whole depth is cleared before clipping, so no old depth stays outside the viewport.
            GlStateManager._clearDepth(1.0);
            GL11.glDepthMask(true);
            GlStateManager._clear(GL11.GL_DEPTH_BUFFER_BIT, class_310.field_1703);
            List<KuiNativeTerrainRenderer.Draw> opaque = draws;
            shaderPackPass = null;
            if (shaderPack != null) {
                GlMapShaderPackRenderer.Result packed = shaderPack.render(target, renderer.depthTarget(), camera,
                        draws, draws, surfaceDraw == null ? Set.of() : Set.of(surfaceDraw), Set.copyOf(translucent),
                        List.of(), List.of(), null, scope, null);
                shaderPackPass = new ShaderPackPass(List.copyOf(draws), packed);
                // With no layer drawn through the pack, everything is drawn here; with all of them, the
                // translucent faces of what it drew are done too.
                if (packed.layers() != GlMapShaderPackRenderer.Layers.NONE) opaque = packed.remaining();
                if (packed.layers() == GlMapShaderPackRenderer.Layers.ALL) translucent.retainAll(packed.remaining());
            }
            clip(camera);
            renderer.drawOpaque(target, camera.projectionMatrix(), false, opaque);
        }
        return true;
    }

    /**
     * Blends the translucent tile faces over the last opaque pass, then the marks, claims and
     * add-on surfaces, and on the world map the navigation route. Marks of another scope than the
     * opaque pass's are not drawn.
     */
    public void drawTransparent(boolean minimap, List<MapMark> marks, List<MapMark> claims,
                                List<MapMark> addonSurfaces, XaeroMapBridge bridge, MapScope scope) {
        if (frameCamera == null) return;
        try (KuiMapRenderState guard = new KuiMapRenderState(null)) {
            clip(frameCamera);
            renderer.drawTranslucent(frameTarget, frameCamera.projectionMatrix(), translucent);
            if (scope != null && scope.equals(frameScope)) {
                markMesh.update(combine(marks, claims, addonSurfaces), frameCamera, bridge, this);
                NavigationRenderer.drawMarks(frameTarget, frameCamera, depthTarget(), markMesh);
            }
            if (!minimap) NavigationRenderer.drawMap(frameTarget, frameCamera, depthTarget());
        }
    }

    /** One list for the mark mesh, the same list while its three sources stay the same lists. */
    private List<MapMark> combine(List<MapMark> marks, List<MapMark> claims, List<MapMark> addonSurfaces) {
        if (marks != markSource || claims != claimSource || addonSurfaces != addonSource) {
            ArrayList<MapMark> all = new ArrayList<>(marks.size() + claims.size() + addonSurfaces.size());
            all.addAll(marks);
            all.addAll(claims);
            all.addAll(addonSurfaces);
            combinedMarks = all;
            markSource = marks;
            claimSource = claims;
            addonSource = addonSurfaces;
        }
        return combinedMarks;
    }

    private void clip(MapCamera camera) {
        if (!camera.clip()) return;
        GlStateManager._enableScissorTest();
        int x = (int) Math.floor(camera.viewportX());
        int y = (int) Math.floor(camera.targetHeight() - camera.viewportY() - camera.viewportHeight());
        GL11.glScissor(x, y, camera.viewportWidth(), camera.viewportHeight());
    }

    /** Uploads the visible tiles that changed, within the frame's byte allowance, and records what is drawn. */
    private void updateCoverage(List<NativeTileSession.Model> visible) {
        HashMap<ChunkTiles.Tile, Integer> drawn = new HashMap<>();
        long allowance = UPLOAD_BYTES;
        for (NativeTileSession.Model model : visible) {
            Uploaded tile = uploaded.get(model.tile());
            if (tile == null || tile.source() != model.data()) {
                if (allowance <= 0) {
                    if (tile != null) drawn.put(model.tile(), tile.mask());
                    continue;
                }
                try (DetailedGeometry geometry = DetailedGeometry.decode(model.data().model())) {
                    KuiNativeMesh mesh = geometry.mesh();
                    allowance -= mesh.vertices().remaining();
                    Uploaded replacement = new Uploaded(model.data(), renderer.upload(mesh), geometry.bounds(),
                            NativeTileSession.availableMask(model.data().heights()));
                    if (tile != null) release(model.tile());
                    uploaded.put(model.tile(), replacement);
                    uploadedBytes += replacement.mesh().bytes();
                    tile = replacement;
                } catch (IOException broken) {
                    LogUtils.getLogger().warn("Cannot decode the map tile {}", model.tile(), broken);
                    continue;
                }
            }
            if (tile.mask() != 0) drawn.put(model.tile(), tile.mask());
            // Touching the entry keeps recently drawn tiles last in eviction order.
            uploaded.get(model.tile());
        }
        // Least recently drawn tiles go first once the budget is passed; drawn ones stay.
        for (ChunkTiles.Tile tile : new ArrayList<>(uploaded.keySet())) {
            if (uploadedBytes <= byteBudget) break;
            if (!drawn.containsKey(tile)) release(tile);
        }
        if (!drawn.equals(coverage)) {
            coverage.clear();
            coverage.putAll(drawn);
            coverageRevision++;
        }
    }

    private void release(ChunkTiles.Tile tile) {
        Uploaded old = uploaded.remove(tile);
        if (old == null) return;
        uploadedBytes -= old.mesh().bytes();
        old.mesh().close();
    }

    private void dropTiles() {
        for (Uploaded tile : uploaded.values()) tile.mesh().close();
        uploaded.clear();
        uploadedBytes = 0;
        if (!coverage.isEmpty()) coverageRevision++;
        coverage.clear();
    }

    /**
     * Two triangles per known cell, split on the u == v diagonal, with corners at the average top
     * of the known cells around them. Cells under drawn tiles are left out.
     */
    private void buildSurfaceMesh(Surface surface) {
        if (surfaceMesh != null) surfaceMesh.close();
        surfaceMesh = null;
        surfaceMeshRevision = surface.revision();
        surfaceMeshCoverage = coverageRevision;
        int step = surface.step();
        ArrayList<Integer> cells = new ArrayList<>();
        for (int cz = 0; cz < surface.depth(); cz++) {
            for (int cx = 0; cx < surface.width(); cx++) {
                int index = cz * surface.width() + cx;
                if (surface.rgba()[index * 4 + 3] == 0) continue;
                if (hasDetailAt(surface.x() + cx * step + step / 2, surface.z() + cz * step + step / 2)) continue;
                cells.add(index);
            }
        }
        if (cells.isEmpty()) return;
        ByteBuffer vertices = MemoryUtil.memAlloc(cells.size() * 6 * KuiChunkMeshBaker.VERTEX_BYTES);
        Vector3f normal = new Vector3f();
        for (int index : cells) {
            int cx = index % surface.width();
            int cz = index / surface.width();
            float h00 = (float) MapTerrainHit.corner(surface, cx, cz);
            float h01 = (float) MapTerrainHit.corner(surface, cx, cz + 1);
            float h11 = (float) MapTerrainHit.corner(surface, cx + 1, cz + 1);
            float h10 = (float) MapTerrainHit.corner(surface, cx + 1, cz);
            float x0 = cx * step;
            float z0 = cz * step;
            float x1 = x0 + step;
            float z1 = z0 + step;
            int rgba = index * 4;
            float[][] triangles = {
                    {x0, h00, z0, x0, h01, z1, x1, h11, z1},
                    {x0, h00, z0, x1, h11, z1, x1, h10, z0}};
            for (float[] triangle : triangles) {
                normal.set(triangle[3] - triangle[0], triangle[4] - triangle[1], triangle[5] - triangle[2])
                        .cross(triangle[6] - triangle[0], triangle[7] - triangle[1], triangle[8] - triangle[2])
                        .normalize();
                for (int corner = 0; corner < 3; corner++) {
                    vertices.putFloat(triangle[corner * 3]).putFloat(triangle[corner * 3 + 1])
                            .putFloat(triangle[corner * 3 + 2]);
                    vertices.put(surface.rgba()[rgba]).put(surface.rgba()[rgba + 1]).put(surface.rgba()[rgba + 2])
                            .put((byte) 255);
                    // Face coordinates in the middle leave the cell without a block rim.
                    vertices.putFloat(.5F).putFloat(.5F);
                    vertices.putShort((short) 0).putShort((short) 240);
                    vertices.put((byte) (normal.x * 127)).put((byte) (normal.y * 127)).put((byte) (normal.z * 127))
                            .put((byte) 0);
                }
            }
        }
        try (KuiNativeMesh mesh = new KuiNativeMesh(vertices.flip(), cells.size() * 6, 0)) {
            surfaceMesh = renderer.upload(mesh);
        }
    }

    public KuiMapDepthTarget depthTarget() {
        return renderer.depthTarget();
    }

    /** The surface of the last opaque pass, or null. */
    public Surface visibleSurface() {
        return surface;
    }

    /** Changes whenever the set of drawn full-block tiles changes. */
    public long coverageRevision() {
        return coverageRevision;
    }

    /** Whether a full-block tile with this column's quadrant known was drawn in the last opaque pass. */
    public boolean hasDetailAt(int x, int z) {
        Integer mask = coverage.get(new ChunkTiles.Tile(Math.floorDiv(x, ChunkTiles.SIZE), Math.floorDiv(z, ChunkTiles.SIZE)));
        if (mask == null) return false;
        int localX = Math.floorMod(x, ChunkTiles.SIZE);
        int localZ = Math.floorMod(z, ChunkTiles.SIZE);
        return (mask & 1 << (localX / 16 + 2 * (localZ / 16))) != 0;
    }

    @Override
    public void close() {
        dropTiles();
        resetSurface();
        markMesh.clear();
        renderer.close();
        frameCamera = null;
        frameTarget = null;
    }
}
