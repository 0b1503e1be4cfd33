/*
 * Supplies 3D model previews for the UI. create checks a spec and returns a Session, or returns
 * null after logging each distinct failure once. On each tick, a Session drops its cached mesh if
 * the shared generation counter, its skin's revision, the client level or (for gecko) the game
 * time has changed. render then recaptures the mesh by drawing the model into a
 * ModelVertexCapture, and replays the laid-out faces through the client's buffer source. Player
 * skins are shared between sessions through a bounded cache keyed by UUID, and they update
 * asynchronously.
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
import io.github.lanlara.kltytonui.render.PoseMatrices;
import io.github.lanlara.kltytonui.spi.KuiModelRenderRequest;
import io.github.lanlara.kltytonui.spi.KuiModelRenderService;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.fml.ModList;

import org.joml.Matrix4f;

public final class ModelRenderService implements KuiModelRenderService {
    public static final ModelRenderService INSTANCE = new ModelRenderService();
    /**
     * Every Session for the same UUID shares one Skin; the cache holds at most 256 and drops any
     * left unaccessed for 15 minutes.
     */
    private static final Cache<UUID, Skin> SKINS =
            CacheBuilder.newBuilder().maximumSize(256).expireAfterAccess(15, TimeUnit.MINUTES).build();
    /**
     * Holds the keys of warnings already logged, so a repeating failure is logged once until
     * invalidate clears this.
     */
    private static final Cache<String, Boolean> WARNINGS = CacheBuilder.newBuilder().maximumSize(256).build();
    /**
     * Compared with each Session's seenGeneration in tick; a mismatch marks that session's mesh
     * stale.
     */
    private static int generation;

    private ModelRenderService() {
    }

    /**
     * Makes every open session recapture on its next tick, and lets failures already logged be
     * logged again.
     */
    public static void invalidate() {
        generation++;
        WARNINGS.invalidateAll();
    }

    @Override
    public KuiModelRenderService.Preview create(ModelSpec spec) {
        // An empty source yields no preview and logs no warning.
        if (spec.source().isEmpty()) {
            return null;
        }
        try {
            return switch (spec.type()) {
                // UUID.fromString throws IllegalArgumentException on a malformed source, which the
                // catch below turns into one warning and a null result.
                case "player" -> new Session(spec, UUID.fromString(spec.source()), null);
                // Both types resolve the source as an entity type id; gecko also needs the
                // geckolib mod loaded.
                case "bakedmodel", "gecko" -> {
                    if (spec.type().equals("gecko") && !ModList.get().isLoaded("geckolib")) {
                        throw new IllegalArgumentException("GeckoLib is not loaded");
                    }
                    ResourceLocation id = ResourceLocation.tryParse(spec.source());
                    // tryParse gives null for a malformed id, and the containsKey check lets only
                    // a registered type through to get.
                    if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
                        throw new IllegalArgumentException("Unknown entity type: " + spec.source());
                    }
                    yield new Session(spec, null, BuiltInRegistries.ENTITY_TYPE.get(id));
                }
                default -> throw new IllegalArgumentException("Unknown model type: " + spec.type());
            };
        } catch (IllegalArgumentException failure) {
            warn(spec, failure);
            return null;
        }
    }

    private static void warn(ModelSpec spec, Exception failure) {
        // Type, source and message together form the key, so the same spec failing with a
        // different message is logged again.
        String key = spec.type() + ":" + spec.source() + ":" + failure.getMessage();
        // putIfAbsent returns null only for the first caller with this key, so only that caller
        // logs.
        if (WARNINGS.asMap().putIfAbsent(key, true) == null) {
            LanlaraUI.LOGGER.warn("Cannot render <model type='{}'>{}: {}", spec.type(), spec.source(), failure.toString());
        }
    }

    /**
     * Starts with the UUID's default skin and is replaced once the profile's real skin loads;
     * revision counts the replacements so sessions can notice them.
     */
    private static final class Skin {
        volatile ResourceLocation texture;
        volatile boolean slim;
        volatile int revision;

        Skin(UUID uuid) {
            PlayerSkin fallback = DefaultPlayerSkin.get(uuid);
            this.texture = fallback.texture();
            this.slim = fallback.model() == PlayerSkin.Model.SLIM;
            Minecraft client = Minecraft.getInstance();
            // The profile fetch runs on the background executor and the skin load is chained after
            // it. The fields are written on the client executor, and any failure is swallowed,
            // leaving the default skin in place.
            CompletableFuture.supplyAsync(
                            () -> client.getMinecraftSessionService().fetchProfile(uuid, true),
                            Util.backgroundExecutor())
                    .thenCompose(profile -> client.getSkinManager()
                            .getOrLoad(profile == null ? new GameProfile(uuid, "") : profile.profile()))
                    .thenAcceptAsync(loaded -> {
                        this.texture = loaded.texture();
                        this.slim = loaded.model() == PlayerSkin.Model.SLIM;
                        // This is bumped after texture and slim are set, so a session that sees
                        // the new revision recaptures with both.
                        this.revision++;
                    }, client)
                    .exceptionally(failure -> null);
        }
    }

    /**
     * Bound to a player skin when skin is non-null, or otherwise to an entity type; keeps the
     * created entity and its captured mesh until tick finds a change.
     */
    private static final class Session implements KuiModelRenderService.Preview {
        private final ModelSpec source;
        private final EntityType<?> entityType;
        private final Skin skin;
        private ClientLevel level;
        private Entity entity;
        private ModelMesh<RenderType> mesh;
        /**
         * These start values differ from any real generation, revision or game time, so the first
         * tick always reports a change.
         */
        private int seenGeneration = -1;
        private int skinRevision = -1;
        private long seenAnimationTime = Long.MIN_VALUE;
        private boolean closed;
        private boolean failed;

        Session(ModelSpec source, UUID uuid, EntityType<?> entityType) {
            this.source = source;
            this.entityType = entityType;
            // With computeIfAbsent, only the first session for a UUID starts a skin download;
            // later sessions reuse it.
            this.skin = uuid == null ? null : SKINS.asMap().computeIfAbsent(uuid, Skin::new);
        }

        /**
         * Returns true when the mesh was discarded and must be recaptured; render calls it first
         * on every frame.
         */
        @Override
        public boolean tick() {
            if (closed) {
                return false;
            }
            ClientLevel current = Minecraft.getInstance().level;
            boolean changed = seenGeneration != generation
                    || (skin != null && skinRevision != skin.revision);
            // Changing or leaving the world drops the entity that was created in the old level.
            if (level != current) {
                level = current;
                entity = null;
                changed = true;
            }
            long gameTime = current == null ? Long.MIN_VALUE : current.getGameTime();
            // Gecko models are recaptured once per game tick so their animations advance.
            if (source.type().equals("gecko") && gameTime != Long.MIN_VALUE && gameTime != seenAnimationTime) {
                // Raising tickCount on the kept entity moves its animation forward; if game time
                // goes from 100 to 101, it is bumped once and recaptured once.
                if (entity != null) {
                    entity.tickCount++;
                }
                seenAnimationTime = gameTime;
                mesh = null;
                failed = false;
                changed = true;
            }
            // Clearing failed gives a capture that failed another try after any change.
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
            if (closed) {
                return;
            }
            tick();
            // An entity preview needs a level to create its entity in; a player preview can draw
            // without one.
            if (failed || (skin == null && level == null)) {
                return;
            }
            try {
                if (mesh == null) {
                    mesh = capture();
                }
                if (mesh == null || mesh.isEmpty()) {
                    return;
                }
                draw(mesh, request);
            } catch (Exception failure) {
                failed = true;
                mesh = null;
                warn(source, failure);
            }
        }

        /**
         * Renders the model once into a vertex-capturing buffer source instead of the screen,
         * giving a mesh that is reused until tick clears it.
         */
        private ModelMesh<RenderType> capture() {
            Minecraft client = Minecraft.getInstance();
            ModelVertexCapture output = new ModelVertexCapture();
            PoseStack pose = new PoseStack();
            if (skin != null) {
                PlayerModel<LivingEntity> model = new PlayerModel<>(
                        client.getEntityModels().bakeLayer(skin.slim
                                ? ModelLayers.PLAYER_SLIM
                                : ModelLayers.PLAYER), skin.slim);
                model.setAllVisible(true);
                // Negating Y and Z turns the model, whose parts are built with Y pointing down,
                // upright.
                pose.scale(1.0F, -1.0F, -1.0F);
                // 0xF000F0 is full block and sky light, and -1 is opaque white, so the skin is
                // drawn unshaded and untinted.
                model.renderToBuffer(pose,
                        output.getBuffer(RenderType.entityTranslucent(skin.texture)),
                        0xF000F0,
                        OverlayTexture.NO_OVERLAY,
                        -1);
            } else {
                if (entity == null) {
                    Entity created = entityType.create(level);
                    // Only gecko previews may use a non-living entity type.
                    if (!(created instanceof LivingEntity) && !source.type().equals("gecko")) {
                        throw new IllegalArgumentException("Not a living entity: " + source.source());
                    }
                    // Keeping the entity across captures keeps its tickCount, so gecko animations
                    // carry on.
                    entity = created;
                    entity.setCustomName(null);
                    entity.setCustomNameVisible(false);
                    entity.setSilent(true);
                    entity.setNoGravity(true);
                }
                EntityRenderer<? super Entity> nativeRenderer = client.getEntityRenderDispatcher().getRenderer(entity);
                nativeRenderer.render(entity, 0.0F, 0.0F, pose, output, 0xF000F0);
            }
            // The captured mesh is read only after finish.
            output.finish();
            return output.mesh;
        }

        @Override
        public void close() {
            closed = true;
            entity = null;
            level = null;
            mesh = null;
        }
    }

    /**
     * Lays the mesh into the request rectangle under the GUI pose, moved by the item model Z.
     * Faces are written one by one, with a flush before any face whose render type changes, or
     * before every face after the first when the spec is flat.
     */
    private static void draw(ModelMesh<RenderType> mesh, KuiModelRenderRequest request) {
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        // Flushes earlier UI draws so they are not batched together with the model's faces.
        buffers.endBatch();
        Matrix4f transform = new Matrix4f(PoseMatrices.of(request.poseStack()))
                .translate(0.0F, 0.0F, Base.getGuiItemModelZ());
        List<ModelMesh.Face<RenderType>> faces = mesh.layout(
                request.spec(),
                request.x(),
                request.y(),
                request.width(),
                request.height(),
                transform,
                PoseMatrices.normal(request.poseStack()));
        RenderType previous = null;
        Lighting.setupFor3DItems();
        try {
            for (ModelMesh.Face<RenderType> face : faces) {
                // With faces A, A, B, a flat spec flushes before the second and third faces;
                // otherwise it flushes only before B.
                if (previous != null && (request.spec().flat() || previous != face.material())) {
                    buffers.endBatch();
                }
                previous = face.material();
                VertexConsumer vertices = buffers.getBuffer(face.material());
                for (ModelMesh.Vertex v : face.vertices()) {
                    vertices.addVertex(v.x(), v.y(), v.z())
                            .setColor(v.color())
                            .setUv(v.u(), v.v())
                            .setOverlay(v.overlay())
                            .setLight(v.light())
                            .setNormal(v.nx(), v.ny(), v.nz());
                }
            }
        } finally {
            // The finally block flushes the last faces and resets item lighting even if a vertex
            // write throws.
            buffers.endBatch();
            Lighting.setupFor3DItems();
        }
    }
}
