/*
 * Draws map terrain meshes through a shader pack program. It binds the block atlas, the matrices
 * and per-program vertex attribute layouts. draw sets up shared GL state, then takes one of two
 * paths. It either draws every mesh directly through drawBound, or, when a material tile program
 * is supported and a MaterialScene is given, it records per-cell material pictures, replays them
 * under a scissor, and draws uncovered cells and unmapped meshes as plain geometry. Attribute
 * locations, mask uniform locations and material tile programs are cached by program id until
 * resetPrograms clears them, and close deletes the vertex arrays.
 */
package io.github.lanlara.xaeroearth.client.render.shaderpack;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import io.github.lanlara.kltytonui.chunkmap.KuiNativeTerrainRenderer;
import io.github.lanlara.xaeroearth.client.chunkmap.ChunkTileSource;
import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;
import io.github.lanlara.xaeroearth.client.chunkmap.projection.ProjectedGrid;
import io.github.lanlara.xaeroearth.client.chunkmap.projection.ProjectedTileIndex;
import io.github.lanlara.xaeroearth.client.mapmark.MapScope;
import io.github.lanlara.xaeroearth.client.mixin.shaderpack.MapPackTerrainMesh;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntPredicate;

import net.minecraft.class_1059;
import net.minecraft.class_2248;
import net.minecraft.class_284;
import net.minecraft.class_310;
import net.minecraft.class_5944;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

final class MapPackGeometry implements AutoCloseable {
    /**
     * Vertex array used for plain geometry, generated lazily on the first non-empty draw;
     * drawMaterials always rebinds it after replaying.
     */
    private int array;
    private final float[] matrix = new float[16];
    /**
     * Program id to the attribute locations in the order built by locations(), with -1 for any
     * attribute the program lacks.
     */
    private final Map<Integer, int[]> attributes = new HashMap<>();
    /**
     * Program id to the five mask uniform locations in the order built by maskLocations(), with -1
     * for any the program lacks.
     */
    private final Map<Integer, int[]> masks = new HashMap<>();
    private final MapPackDepthMapping.Reader raster = new MapPackDepthMapping.Reader();
    private final GlPackVertexAttributes vertexAttributes = new GlPackVertexAttributes();
    private final Map<Integer, MapPackMaterialTileProgram> materialPrograms = new HashMap<>();
    private final MapPackMaterialTiles materialTiles = new MapPackMaterialTiles();
    private int replayArray;
    /**
     * Set when recording material tiles throws, which makes draw use plain geometry until
     * resetPrograms clears it.
     */
    private boolean captureFailed;

    /**
     * Extra inputs needed only by the material tile path; draw falls back to plain geometry when
     * this is null.
     */
    record MaterialScene(
            MapCamera camera, int width, int height, float viewScale,
            List<KuiNativeTerrainRenderer.Draw> sources, List<ProjectedTileIndex.Mesh> bounds, MapPackTarget target
    ) {
    }

    /**
     * Allocates an off-heap int buffer twice the size of the count from method_10204 and fills it
     * through iris.materialIds. It then passes it to the material tiles (with 2 as the second
     * argument) and to the vertex attributes; the finally block frees the buffer even if either
     * consumer throws.
     */
    void uploadMaterials(IrisPackAccess iris, IntPredicate waving) throws Throwable {
        var ids = MemoryUtil.memAllocInt(class_2248.field_10651.method_10204() * 2);
        try {
            iris.materialIds(ids);
            materialTiles.materials(ids, 2, waving);
            vertexAttributes.materials(ids);
        } finally {
            MemoryUtil.memFree(ids);
        }
    }

    void beginFrame() { vertexAttributes.beginFrame(); }

    void materialScope(
            ChunkTileSource source, MapScope scope, String profileFingerprint
    ) {
        materialTiles.scope(source, scope, profileFingerprint);
    }

    /**
     * A null shader counts as supported. Otherwise EarthMaskBits must exist together with either
     * EarthMaskOrigin or all three of the inverse, viewport and depth range uniforms, which are
     * exactly the combinations applyMask can fill.
     */
    boolean supportsMask(class_5944 shader) {
        if (shader == null) return true;
        int[] mask = this.masks.computeIfAbsent(shader.method_1270(), MapPackGeometry::maskLocations);
        return mask[3] >= 0 && (mask[4] >= 0 || mask[0] >= 0 && mask[1] >= 0 && mask[2] >= 0);
    }

    void draw(class_5944 shader, Matrix4f inverseView, Matrix4f view, Matrix4f projection, List<KuiNativeTerrainRenderer.Draw> draws, boolean translucent, boolean shadow, boolean reconstruction) {
        draw(shader, inverseView, view, projection, draws, translucent, shadow, reconstruction, null);
    }

    /**
     * Returns before touching any GL state when there is no shader or nothing to draw. Otherwise
     * it binds the atlas, sets the matrices and depth state, and applies the shader, and the
     * finally block clears it again.
     */
    void draw(class_5944 shader, Matrix4f inverseView, Matrix4f view, Matrix4f projection, List<KuiNativeTerrainRenderer.Draw> draws, boolean translucent, boolean shadow, boolean reconstruction, MaterialScene material) {
        if (shader == null || draws.isEmpty()) return;
        var locations = this.attributes.computeIfAbsent(shader.method_1270(), MapPackGeometry::locations);
        if (this.array == 0) this.array = GL30.glGenVertexArrays();
        var client = class_310.method_1551();
        int atlas = client.method_1531().method_4619(class_1059.field_5275).method_4624();
        RenderSystem.setShaderTexture(0, atlas);
        // Paired with method_3315 in the finally block, so the two calls bracket the whole draw
        // even if drawing throws.
        client.field_1773.method_22974().method_3316();
        shader.method_34583("Sampler0", atlas);
        shader.method_34583("Sampler2", RenderSystem.getShaderTexture(2));
        set(shader.field_29471, projection);
        set(shader.field_29470, view);
        // Sets the uniform to 1,1,1,1 so the shader's multiply leaves vertex colours unchanged.
        if (shader.field_29474 != null) shader.field_29474.method_1254(1F, 1F, 1F, 1F);
        // The world matrix is the inverse of inverseView; drawBound multiplies each tile's own
        // model-view onto it.
        var worldMatrix = new Matrix4f(inverseView).invert();
        GlStateManager._glBindVertexArray(this.array);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(true);
        // Face culling is disabled for shadow passes and enabled for every other pass.
        if (shadow) RenderSystem.disableCull();
        else RenderSystem.enableCull();
        try {
            shader.method_34586();
            // Depth raster mapping is read only outside shadow passes, and MapPackTarget keeps
            // only the first mapping captured in a pass.
            if (!shadow) MapPackTarget.captureRaster(this.raster, shader.method_1270());
            MapPackMaterialTileProgram materialProgram = this.materialPrograms.computeIfAbsent(
                    shader.method_1270(), MapPackMaterialTileProgram::new);
            materialProgram.bind(shader.method_1270());
            // The material path needs three things: a program that supports it, a scene, and no
            // earlier capture failure. If any of them is missing, the draws are drawn as plain
            // opaque or translucent geometry.
            if (materialProgram.supported() && material != null && !this.captureFailed) {
                drawMaterials(shader, materialProgram, worldMatrix, view, projection, draws, locations, reconstruction, material);
            } else drawBound(shader, worldMatrix, view, projection, draws, locations, translucent, reconstruction);
        } finally {
            shader.method_34585();
            client.field_1773.method_22974().method_3315();
        }
    }

    /**
     * Skips meshes that have no vertices in the chosen layer. It also skips partially masked
     * meshes (chunkMask not 15) unless reconstruction is on. For each remaining mesh it uploads
     * view·world·modelView, sets the mask uniforms and vertex pointers, and draws the layer's
     * triangle range.
     */
    private void drawBound(class_5944 shader, Matrix4f worldMatrix, Matrix4f view, Matrix4f projection, List<KuiNativeTerrainRenderer.Draw> draws, int[] locations, boolean translucent, boolean reconstruction) {
        var tileView = new Matrix4f();
        var tileWorld = new Matrix4f();
        var rasterMapping = new MapPackViewport();
        for (KuiNativeTerrainRenderer.Draw draw : draws) {
            var mesh = draw.mesh();
            int count = translucent ? mesh.translucentCount() : mesh.opaqueCount();
            if (count == 0 || draw.chunkMask() != 15 && !reconstruction) continue;
            MapPackTerrainMesh owner = (MapPackTerrainMesh) (Object) mesh;
            int attributeBuffer = this.vertexAttributes.get(mesh, owner.earth$vertices());
            tileWorld.set(worldMatrix).mul(draw.modelView());
            upload(shader.field_29470, tileView.set(view).mul(tileWorld));
            applyMask(shader, projection, tileView, tileWorld, draw.chunkMask(), rasterMapping);
            bindVertices(locations, owner.earth$vertices(), attributeBuffer);
            // Translucent triangles start at the mesh's translucent offset; opaque ones start at
            // vertex 0.
            GL11.glDrawArrays(GL11.GL_TRIANGLES, translucent ? owner.earth$translucentStart() : 0, count);
        }
    }

    /**
     * Records one picture per grid cell with that cell's projection, then replays the pictures
     * under per-cell scissors. Draws that the frame lists with uncovered cells are drawn plainly
     * once per such cell. Draws missing from that map are drawn last without a scissor.
     */
    private void drawMaterials(
            class_5944 shader, MapPackMaterialTileProgram materialProgram, Matrix4f worldMatrix,
            Matrix4f view, Matrix4f projection, List<KuiNativeTerrainRenderer.Draw> draws,
            int[] locations, boolean reconstruction, MaterialScene material
    ) {
        MapPackMaterialTiles.Frame frame;
        try {
            frame = this.materialTiles.prepare(
                    material.camera(), material.width(), material.height(), draws, material.sources(),
                    material.bounds(), false,
                    (target, grid, cell, tileDraws) -> {
                        // The cell projection is scaled by 1/viewScale; for example, a
                        // viewScale of 2 halves it.
                        var tileProjection = grid.tileProjection(cell)
                                .scale(1f / material.viewScale());
                        try {
                            upload(shader.field_29471, tileProjection);
                            materialProgram.capture(shader.method_1270(), () -> drawBound(
                                    shader, worldMatrix, view, tileProjection, tileDraws,
                                    locations, false, reconstruction
                            ));
                        } finally {
                            // Restores the full frame projection after every cell, even if capture
                            // throws, so later plain draws do not keep a cell projection.
                            upload(shader.field_29471, projection);
                        }
                    }
            );
        } catch (RuntimeException exception) {
            // Fall back to plain geometry for the rest of this program's lifetime.
            this.captureFailed = true;
            this.materialTiles.clear();
            LogUtils.getLogger().warn(
                    "Cannot record the current Iris/Oculus material tiles", exception);
            // Redraws everything as plain geometry so terrain still appears in the frame where
            // recording failed.
            drawBound(shader, worldMatrix, view, projection, draws, locations, false, reconstruction);
            return;
        }
        // With no recorded pictures, the whole set is drawn as plain geometry.
        if (frame.pictures().isEmpty()) {
            drawBound(shader, worldMatrix, view, projection, draws, locations, false, reconstruction);
            return;
        }
        var mapping = material.target().raster();
        // Inverse of projection·view, handed to replay to map the screen back to world space.
        var inverseProjection = new Matrix4f(projection).mul(view).invert();
        var deferred = new ArrayList<KuiNativeTerrainRenderer.Draw>();
        var deferredByTile = new LinkedHashMap<ProjectedGrid.Cell, List<KuiNativeTerrainRenderer.Draw>>();
        // A draw absent from the uncovered map is deferred and drawn in full afterwards. A draw
        // listed with cells is queued once under each of those cells. The LinkedHashMap keeps
        // cells in the order they are first seen.
        for (KuiNativeTerrainRenderer.Draw draw : draws) {
            List<ProjectedGrid.Cell> uncovered = frame.uncovered().get(draw);
            if (uncovered == null) {
                deferred.add(draw);
                continue;
            }
            for (ProjectedGrid.Cell cell : uncovered) {
                deferredByTile.computeIfAbsent(cell, ignored -> new ArrayList<>()).add(draw);
            }
        }

        // The scissor enable flag and box are saved here and restored in the finally block so that
        // callers' scissor state survives.
        boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            var oldScissor = stack.mallocInt(4);
            GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, oldScissor);
            if (this.replayArray == 0) this.replayArray = GL30.glGenVertexArrays();
            GL11.glEnable(GL11.GL_SCISSOR_TEST);
            GlStateManager._glBindVertexArray(this.replayArray);
            // Mode 2 is set only for replay and reset to 0 both before plain cell drawing and in
            // the finally block.
            materialProgram.mode(2);
            try {
                for (MapPackMaterialTiles.Picture replay : frame.pictures()) {
                    // A cell whose scissor setup returns false is skipped for replay.
                    if (!MapPackMaterialTiles.scissor(frame.grid(), replay.cell(), mapping)) continue;
                    materialProgram.replay(
                            replay.image(), replay.cell(), frame.grid(), mapping,
                            inverseProjection, material.width(), material.height(),
                            false, false, () -> GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3)
                    );
                }
                materialProgram.mode(0);
                GlStateManager._glBindVertexArray(this.array);
                // Each uncovered cell redraws only its own queued draws, clipped by that cell's
                // scissor.
                for (var tile : deferredByTile.entrySet()) {
                    if (!MapPackMaterialTiles.scissor(frame.grid(), tile.getKey(), mapping)) continue;
                    drawBound(shader, worldMatrix, view, projection, tile.getValue(),
                            locations, false, reconstruction);
                }
            } finally {
                materialProgram.mode(0);
                GL11.glScissor(oldScissor.get(0), oldScissor.get(1),
                        oldScissor.get(2), oldScissor.get(3));
                if (!scissor) GL11.glDisable(GL11.GL_SCISSOR_TEST);
                GlStateManager._glBindVertexArray(this.array);
            }
        }
        // Runs after the scissor is restored, so deferred draws are not clipped to the last cell.
        drawBound(shader, worldMatrix, view, projection, deferred,
                locations, false, reconstruction);
    }

    /**
     * Writes into the shared matrix scratch array; a null location (uniform absent) is ignored.
     */
    private void set(class_284 location, Matrix4f value) {
        if (location != null) location.method_1253(value.get(this.matrix));
    }

    /**
     * Unlike set, it also calls method_1300. It is used for values changed after the shader was
     * applied.
     */
    private void upload(class_284 location, Matrix4f value) {
        if (location == null) return;
        set(location, value);
        location.method_1300();
    }

    /**
     * Always sets EarthMaskBits when present, then stops for a full mask of 15. Otherwise it
     * prefers EarthMaskOrigin, which gets the world model's x and z translation (m30, m32).
     * Failing that, it uses the inverse of projection·viewModel plus the viewport and depth range
     * read by rasterMapping.capture.
     */
    private void applyMask(class_5944 shader, Matrix4f projection, Matrix4f viewModel, Matrix4f worldModel, int mask, MapPackViewport rasterMapping) {
        int[] locations = this.masks.computeIfAbsent(shader.method_1270(), MapPackGeometry::maskLocations);
        if (locations[3] < 0) return;
        GL20.glUniform1i(locations[3], mask);
        if (mask == 15) return;
        if (locations[4] >= 0) {
            GL20.glUniform2f(locations[4], worldModel.m30(), worldModel.m32());
        } else if (locations[0] >= 0 && locations[1] >= 0 && locations[2] >= 0) {
            rasterMapping.capture();
            GL20.glUniformMatrix4fv(locations[0], false,
                new Matrix4f(projection).mul(viewModel).invert().get(this.matrix));
            GL20.glUniform4f(locations[1], rasterMapping.viewport[0], rasterMapping.viewport[1],
                rasterMapping.viewport[2], rasterMapping.viewport[3]);
            GL20.glUniform2f(locations[2], (float) rasterMapping.depth[0], (float) rasterMapping.depth[1]);
        }
    }

    /**
     * The array index order is 0 inverse, 1 viewport, 2 depth range, 3 bits and 4 origin;
     * supportsMask and applyMask rely on it.
     */
    private static int[] maskLocations(int program) {
        return new int[]{
            GL20.glGetUniformLocation(program, "EarthMaskInverse"),
            GL20.glGetUniformLocation(program, "EarthMaskViewport"),
            GL20.glGetUniformLocation(program, "EarthMaskDepthRange"),
            GL20.glGetUniformLocation(program, "EarthMaskBits"),
            GL20.glGetUniformLocation(program, "EarthMaskOrigin")};
    }

    /**
     * Both buffers use a 32-byte stride. The vertex buffer holds Position (3 floats at 0), UV0 (2
     * floats at 16) and Normal (3 normalized signed bytes at 28). The attribute buffer holds UV2
     * (2 integer shorts at 0), Color (4 normalized unsigned bytes at 4), mc_midTexCoord (8),
     * at_tangent (16), at_midBlock (4 raw bytes at 20) and mc_Entity (2 floats at 24).
     */
    private static void bindVertices(int[] locations, int vertexBuffer, int attributeBuffer) {
        GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, vertexBuffer);
        attribute(locations[0], 3, GL11.GL_FLOAT, false, false, 32, 0);
        attribute(locations[2], 2, GL11.GL_FLOAT, false, false, 32, 16);
        attribute(locations[4], 3, GL11.GL_BYTE, true, false, 32, 28);
        GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, attributeBuffer);
        int stride = 32;
        attribute(locations[3], 2, GL11.GL_SHORT, false, true, stride, 0);
        attribute(locations[1], 4, GL11.GL_UNSIGNED_BYTE, true, false, stride, 4);
        attribute(locations[6], 2, GL11.GL_FLOAT, false, false, stride, 8);
        attribute(locations[7], 4, GL11.GL_BYTE, true, false, stride, 16);
        attribute(locations[8], 4, GL11.GL_BYTE, false, false, stride, 20);
        attribute(locations[5], 2, GL11.GL_FLOAT, false, false, stride, 24);
    }

    /**
     * The index order here is the one bindVertices uses, for example index 4 is Normal and index 8
     * is at_midBlock.
     */
    private static int[] locations(int program) {
        return new int[]{
            location(program, "Position"), location(program, "Color"), location(program, "UV0"),
            location(program, "UV2"), location(program, "Normal"), location(program, "mc_Entity"),
            location(program, "mc_midTexCoord"), location(program, "at_tangent"), location(program, "at_midBlock")
        };
    }

    private static int location(int program, String name) {
        int value = GL20.glGetAttribLocation(program, name);
        // Falls back to the iris_ prefixed name, so "Position" may resolve to "iris_Position"; it
        // returns -1 when neither exists.
        return value >= 0 ? value : GL20.glGetAttribLocation(program, "iris_" + name);
    }

    private static void attribute(int location, int size, int type, boolean normalized, boolean integer, int stride, long offset) {
        // Attributes the program does not declare are skipped.
        if (location < 0) return;
        GL20.glEnableVertexAttribArray(location);
        // Integer attributes go through the I-pointer call so their shorts reach the shader as
        // integers without float conversion.
        if (integer) GL30.glVertexAttribIPointer(location, size, type, stride, offset);
        else GL20.glVertexAttribPointer(location, size, type, normalized, stride, offset);
    }

    /**
     * Drops every per-program cache and the cached material tiles and clears captureFailed, so the
     * next draw rebuilds locations and may try the material path again.
     */
    void resetPrograms() {
        this.captureFailed = false;
        this.vertexAttributes.clearMeshes();
        this.attributes.clear();
        this.masks.clear();
        this.raster.clear();
        this.materialPrograms.clear();
        this.materialTiles.clear();
    }

    /**
     * Deletes both vertex arrays and zeroes their ids; a later draw would generate new ones.
     */
    @Override
    public void close() {
        this.vertexAttributes.close();
        this.materialTiles.close();
        if (this.array != 0) GL30.glDeleteVertexArrays(this.array);
        if (this.replayArray != 0) GL30.glDeleteVertexArrays(this.replayArray);
        this.array = 0;
        this.replayArray = 0;
    }
}
