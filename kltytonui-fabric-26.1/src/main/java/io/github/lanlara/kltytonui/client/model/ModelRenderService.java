/*
 * Builds a vertex mesh for a UI model preview from either a player model with a fetched skin or an
 * entity's own renderer, and redraws it from that mesh until something changes. create checks the
 * spec and returns a Session, or null after logging why. Each render first calls tick, which drops
 * the mesh when the shared generation, the skin revision, the client level or (for gecko) the game
 * time has moved. It then captures a new mesh if needed and has draw replay its faces into the
 * main render target. Skins are shared per UUID, and warnings are logged once per type, source and
 * message until invalidate clears them.
 */
package io.github.lanlara.kltytonui.client.model;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.lanlara.kltytonui.LanlaraUI;
import io.github.lanlara.kltytonui.model.ModelMesh;
import io.github.lanlara.kltytonui.model.ModelSpec;
import io.github.lanlara.kltytonui.render.Base;
import io.github.lanlara.kltytonui.render.OutputTargets;
import io.github.lanlara.kltytonui.render.PoseMatrices;
import io.github.lanlara.kltytonui.spi.KuiModelRenderRequest;
import io.github.lanlara.kltytonui.spi.KuiModelRenderService;
import io.github.lanlara.kltytonui.spi.KuiRenderService;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

import org.joml.Matrix4f;

public final class ModelRenderService implements KuiModelRenderService {
    public static final ModelRenderService INSTANCE = new ModelRenderService();
    /**
     * One Skin per UUID is shared by all sessions showing that player, so one profile fetch serves
     * them all; entries are dropped beyond 256 or after 15 minutes without access.
     */
    private static final Cache<UUID, Skin> SKINS = CacheBuilder.newBuilder().maximumSize(256).expireAfterAccess(15, TimeUnit.MINUTES).build();
    /**
     * Used only as a set of warning keys that have already been logged.
     */
    private static final Cache<String, Boolean> WARNINGS = CacheBuilder.newBuilder().maximumSize(256).build();
    /**
     * Starts at 0 while sessions start with seenGeneration -1, so a session's first tick always
     * reports a change.
     */
    private static int generation;

    private ModelRenderService() {
    }

    /**
     * Makes every open session rebuild its mesh on its next tick, and lets warnings that were
     * already logged be logged again.
     */
    public static void invalidate() {
        generation++;
        WARNINGS.invalidateAll();
    }

    @Override
    public KuiModelRenderService.Preview create(ModelSpec spec) {
        // An empty source gives no preview and logs nothing.
        if (spec.source().isEmpty()) return null;
        try {
            return switch (spec.type()) {
                // A malformed UUID makes fromString throw IllegalArgumentException, which the
                // catch below turns into a logged warning and a null result.
                case "player" -> new Session(spec, UUID.fromString(spec.source()), null);
                // Both types treat the source as an entity type id; gecko also requires the
                // geckolib mod to be loaded.
                case "bakedmodel", "gecko" -> {
                    if (spec.type().equals("gecko") && !FabricLoader.getInstance().isModLoaded("geckolib")) {
                        throw new IllegalArgumentException("GeckoLib is not loaded");
                    }
                    Identifier id = Identifier.tryParse(spec.source());
                    if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
                        throw new IllegalArgumentException("Unknown entity type: " + spec.source());
                    }
                    yield new Session(spec, null, BuiltInRegistries.ENTITY_TYPE.getValue(id));
                }
                default -> throw new IllegalArgumentException("Unknown model type: " + spec.type());
            };
        } catch (IllegalArgumentException failure) {
            warn(spec, failure);
            return null;
        }
    }

    private static void warn(ModelSpec spec, Exception failure) {
        String key = spec.type() + ":" + spec.source() + ":" + failure.getMessage();
        // putIfAbsent returns null only on first insertion, so each key logs once until it is
        // evicted or invalidate clears the set.
        if (WARNINGS.asMap().putIfAbsent(key, true) == null) {
            LanlaraUI.LOGGER.warn("Cannot render <model type='{}'>{}: {}", spec.type(), spec.source(), failure.toString());
        }
    }

    /**
     * Starts with the default skin for the UUID so a preview can draw at once. The profile is
     * fetched on the background executor and passed to the skin manager, falling back to a bare
     * profile with an empty name. The result is applied on the client thread, and revision is
     * bumped so sessions notice. Any failure is swallowed, which keeps the default skin.
     */
    private static final class Skin {
        volatile Identifier texture;
        volatile boolean slim;
        volatile int revision;

        Skin(UUID uuid) {
            PlayerSkin fallback = DefaultPlayerSkin.get(uuid);
            texture = fallback.body().texturePath();
            slim = fallback.model() == PlayerModelType.SLIM;
            Minecraft client = Minecraft.getInstance();
            CompletableFuture.supplyAsync(() -> client.services().profileResolver().fetchById(uuid), Util.backgroundExecutor())
                    .thenCompose(profile -> client.getSkinManager().get(profile.orElseGet(() -> new GameProfile(uuid, ""))))
                    .thenAcceptAsync(result -> {
                        PlayerSkin loaded = result.orElse(fallback);
                        texture = loaded.body().texturePath();
                        slim = loaded.model() == PlayerModelType.SLIM;
                        revision++;
                    }, client)
                    .exceptionally(failure -> null);
        }
    }

    private static final class Session implements KuiModelRenderService.Preview {
        private final ModelSpec source;
        private final EntityType<?> entityType;
        private final Skin skin;
        private ClientLevel level;
        private Entity entity;
        private ModelMesh<RenderType> mesh;
        /**
         * The -1 and Long.MIN_VALUE starting values never match real state, so the first tick
         * always reports a change.
         */
        private int seenGeneration = -1;
        private int skinRevision = -1;
        private long seenAnimationTime = Long.MIN_VALUE;
        private boolean closed;
        private boolean failed;

        Session(ModelSpec source, UUID uuid, EntityType<?> entityType) {
            this.source = source;
            this.entityType = entityType;
            this.skin = uuid == null ? null : SKINS.asMap().computeIfAbsent(uuid, Skin::new);
        }

        @Override
        public boolean tick() {
            if (closed) return false;
            ClientLevel current = Minecraft.getInstance().level;
            // && binds tighter than ||, so the revision is compared only for player sessions.
            boolean changed = seenGeneration != generation || skin != null && skinRevision != skin.revision;
            // An entity belongs to the level it was created in, so a level switch discards it and
            // forces a recapture.
            if (level != current) {
                level = current;
                entity = null;
                changed = true;
            }
            long gameTime = current == null ? Long.MIN_VALUE : current.getGameTime();
            // For gecko, each new game tick advances the entity's tickCount, which captureNative
            // uses as ageInTicks, and discards the mesh. For example, game time going from 100 to
            // 101 adds one tick of animation and rebuilds the mesh.
            if (source.type().equals("gecko") && gameTime != Long.MIN_VALUE && gameTime != seenAnimationTime) {
                if (entity != null) entity.tickCount++;
                seenAnimationTime = gameTime;
                mesh = null;
                failed = false;
                changed = true;
            }
            // Clearing failed here means a session that failed is retried after any later change.
            if (changed) {
                seenGeneration = generation;
                skinRevision = skin == null ? 0 : skin.revision;
                mesh = null;
                failed = false;
            }
            return changed;
        }

        @Override
        public void render(KuiModelRenderRequest request) {
            if (closed) return;
            // Ticking first ensures a stale mesh is discarded before it could be drawn.
            tick();
            // Player previews need no level; entity previews need one to create the entity.
            if (failed || skin == null && level == null) return;
            try {
                if (mesh == null) {
                    mesh = capture();
                }
                if (mesh == null || mesh.isEmpty()) return;
                draw(mesh, request);
            } catch (Exception failure) {
                failed = true;
                mesh = null;
                warn(source, failure);
            }
        }

        private ModelMesh<RenderType> capture() {
            Minecraft client = Minecraft.getInstance();
            ModelVertexCapture output = new ModelVertexCapture();
            PoseStack pose = new PoseStack();
            if (skin != null) {
                // The layer is baked to match the skin's slim flag, and every part is made
                // visible.
                PlayerModel model = new PlayerModel(client.getEntityModels().bakeLayer(skin.slim ? ModelLayers.PLAYER_SLIM : ModelLayers.PLAYER), skin.slim);
                model.root().getAllParts().forEach(part -> part.visible = true);
                // This mirrors the Y and Z axes before the model is written into the capture.
                pose.scale(1.0F, -1.0F, -1.0F);
                // 0xF000F0 is full block and sky light, and -1 is opaque white, so the skin shows
                // unshaded by world light.
                model.renderToBuffer(pose, output.getBuffer(RenderTypes.entityTranslucent(skin.texture)), 0xF000F0,
                        OverlayTexture.NO_OVERLAY, -1);
            } else {
                if (entity == null) {
                    // The entity is created once per level and reused across captures, so gecko
                    // tickCount keeps accumulating.
                    Entity created = entityType.create(level, EntitySpawnReason.COMMAND);
                    // Non-living entities are rejected except for gecko previews.
                    if (!(created instanceof LivingEntity) && !source.type().equals("gecko")) {
                        throw new IllegalArgumentException("Not a living entity: " + source.source());
                    }
                    entity = created;
                    // Name, sound and gravity are turned off so the preview entity shows only its
                    // model.
                    entity.setCustomName(null);
                    entity.setCustomNameVisible(false);
                    entity.setSilent(true);
                    entity.setNoGravity(true);
                }
                EntityRenderer<? super Entity, ?> nativeRenderer = client.getEntityRenderDispatcher().getRenderer(entity);
                captureNative(nativeRenderer, entity, pose, output, source.type().equals("gecko"));
            }
            // The capture must be finished before its mesh is read.
            output.finish();
            return output.mesh;
        }

        @Override
        public void close() {
            // After close, tick and render return at once, and the cleared references are not
            // rebuilt.
            closed = true;
            entity = null;
            level = null;
            mesh = null;
        }

    }

    private static <S extends EntityRenderState> void captureNative(EntityRenderer<? super Entity, S> renderer, Entity entity, PoseStack pose, ModelVertexCapture output, boolean gecko) {
        // The partial tick is 0. Non-gecko previews get ageInTicks 0 for a still pose, full-bright
        // light and no name tag or fire.
        S state = renderer.createRenderState(entity, 0.0F);
        state.ageInTicks = gecko ? entity.tickCount : 0.0F;
        state.lightCoords = 0xF000F0;
        state.nameTag = null;
        state.displayFireAnimation = false;

        // The renderer's submissions are collected into output and flushed by finish.
        NativeModelCapture submissions = new NativeModelCapture(output);
        renderer.submit(state, pose, submissions, new CameraRenderState());
        submissions.finish();
    }

    private static void draw(ModelMesh<RenderType> mesh, KuiModelRenderRequest request) {
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        // Vertices already batched by other UI drawing are flushed before lighting and the target
        // change.
        buffers.endBatch();

        // The request's pose is copied into a new matrix and pushed in Z to the GUI item model
        // depth.
        Matrix4f transform = new Matrix4f(PoseMatrices.of(request.poseStack())).translate(0.0F, 0.0F, Base.getGuiItemModelZ());
        // layout fits the mesh into the request rectangle and returns the faces to draw in order.
        List<ModelMesh.Face<RenderType>> faces = mesh.layout(request.spec(), request.x(), request.y(), request.width(), request.height(), transform, PoseMatrices.normal(request.poseStack()));

        RenderType previous = null;
        Minecraft.getInstance().gameRenderer.getLighting().setupFor(Lighting.Entry.ENTITY_IN_UI);
        KuiRenderService.RenderStateScope target = OutputTargets.pushBufferTarget(Minecraft.getInstance().getMainRenderTarget());
        try {
            for (ModelMesh.Face<RenderType> face : faces) {
                // The batch is flushed whenever the material changes, and after every face when
                // the spec is flat.
                if (previous != null && (request.spec().flat() || previous != face.material())) {
                    buffers.endBatch();
                }
                previous = face.material();
                VertexConsumer vertices = buffers.getBuffer(face.material());
                for (ModelMesh.Vertex v : face.vertices()) {
                    vertices.addVertex(v.x(), v.y(), v.z()).setColor(v.color()).setUv(v.u(), v.v())
                            .setOverlay(v.overlay()).setLight(v.light()).setNormal(v.nx(), v.ny(), v.nz());
                }
            }
        } finally {
            // The nested finally restores the target even if the final flush throws, and lighting
            // goes back to ITEMS_3D in every case.
            try {
                buffers.endBatch();
            } finally {
                target.close();
            }
            Minecraft.getInstance().gameRenderer.getLighting().setupFor(Lighting.Entry.ITEMS_3D);
        }
    }
}
