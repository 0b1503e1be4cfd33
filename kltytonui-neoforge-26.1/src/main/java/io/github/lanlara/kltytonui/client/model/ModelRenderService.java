/*
 * Builds GUI previews of player skins and entity models: create turns a ModelSpec into a Session,
 * or logs a deduplicated warning and returns null. Each Session captures its model's vertices into
 * a ModelMesh through ModelVertexCapture when needed, and draw lays that mesh out in the request's
 * rectangle and replays it into the main buffer source. A cached mesh is dropped when the static
 * generation counter moves, when the client level changes, when the player's skin finishes
 * loading, or on each game tick for gecko models. Skins are shared per UUID through a bounded
 * cache, so sessions for one player reuse a single fetch.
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
import net.neoforged.fml.ModList;

import org.joml.Matrix4f;

public final class ModelRenderService implements KuiModelRenderService {
    public static final ModelRenderService INSTANCE = new ModelRenderService();
    /**
     * Holds up to 256 skins, each evicted 15 minutes after its last access; a later session for an
     * evicted UUID starts a new fetch.
     */
    private static final Cache<UUID, Skin> SKINS = CacheBuilder.newBuilder().maximumSize(256).expireAfterAccess(15, TimeUnit.MINUTES).build();
    /**
     * Used as a set: the map value is never read, only whether warn has already seen a key since
     * the last invalidate.
     */
    private static final Cache<String, Boolean> WARNINGS = CacheBuilder.newBuilder().maximumSize(256).build();
    /**
     * Each Session compares this with its seenGeneration in tick to tell that its mesh is stale.
     */
    private static int generation;

    private ModelRenderService() {}

    /**
     * Makes every open session recapture on its next tick and lets earlier warnings be logged
     * again.
     */
    public static void invalidate() {
        generation++;
        WARNINGS.invalidateAll();
    }

    @Override
    public Preview create(ModelSpec spec) {
        // An empty source yields no preview and logs no warning.
        if (spec.source().isEmpty()) return null;
        try {
            return switch (spec.type()) {
                // UUID.fromString throws IllegalArgumentException on a malformed id, which the
                // catch below turns into a warning.
                case "player" -> new Session(spec, UUID.fromString(spec.source()), null);
                case "bakedmodel", "gecko" -> {
                    if (spec.type().equals("gecko") && !ModList.get().isLoaded("geckolib")) {
                        throw new IllegalArgumentException("GeckoLib is not loaded");
                    }
                    Identifier id = Identifier.tryParse(spec.source());
                    // tryParse returns null for text that is not a valid identifier; that and an
                    // unregistered id both produce the same warning.
                    if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
                        throw new IllegalArgumentException("Unknown entity type: " + spec.source());
                    }
                    yield new Session(spec, null, BuiltInRegistries.ENTITY_TYPE.getValue(id));
                }
                default -> throw new IllegalArgumentException("Unknown model type: " + spec.type());
            };
        } catch (IllegalArgumentException failure) {
            // Only IllegalArgumentException is caught here; any other exception from building a
            // session reaches the caller.
            warn(spec, failure);
            return null;
        }
    }

    private static void warn(ModelSpec spec, Exception failure) {
        // The message is part of the key, so the same spec failing for a different reason is
        // logged again.
        String key = spec.type() + ":" + spec.source() + ":" + failure.getMessage();
        // putIfAbsent returns null only for the first caller with this key, so repeated failures
        // of one spec log a single line.
        if (WARNINGS.asMap().putIfAbsent(key, true) == null) {
            LanlaraUI.LOGGER.warn("Cannot render <model type='{}'>{}: {}", spec.type(), spec.source(), failure.toString());
        }
    }

    /**
     * Starts from the default skin for the UUID and is replaced once the profile and skin resolve;
     * revision counts replacements so sessions can see the change. The fields are volatile because
     * they are written by the async chain started in the constructor.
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
            // The profile lookup runs on the background executor, a missing profile falls back to
            // a GameProfile with the UUID and an empty name, the result is applied on the client
            // thread, and any failure is swallowed, leaving the default skin in place.
            CompletableFuture.supplyAsync(() -> client.services().profileResolver().fetchById(uuid), Util.backgroundExecutor())
                    .thenCompose(profile -> client.getSkinManager().get(profile.orElseGet(() -> new GameProfile(uuid, ""))))
                    .thenAcceptAsync(result -> {
                        // An empty skin result keeps the fallback values but still bumps revision,
                        // which makes sessions recapture once.
                        PlayerSkin loaded = result.orElse(fallback);
                        texture = loaded.body().texturePath();
                        slim = loaded.model() == PlayerModelType.SLIM;
                        revision++;
                    }, client)
                    .exceptionally(failure -> null);
        }
    }

    /**
     * One preview: either a player skin (skin set) or an entity type (entityType set); the mesh is
     * kept between frames until tick reports a change.
     */
    private static final class Session implements Preview {
        private final ModelSpec source;
        private final EntityType<?> entityType;
        private final Skin skin;
        private ClientLevel level;
        private Entity entity;
        private ModelMesh<RenderType> mesh;
        /**
         * The sentinels -1 and Long.MIN_VALUE differ from the first real values, so the first tick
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
            skin = uuid == null ? null : SKINS.asMap().computeIfAbsent(uuid, Skin::new);
        }

        @Override
        public boolean tick() {
            if (closed) return false;
            ClientLevel current = Minecraft.getInstance().level;
            // && binds tighter than ||, so a skin revision change counts only for player sessions.
            boolean changed = seenGeneration != generation || skin != null && skinRevision != skin.revision;
            // The entity was created in the old level, so switching worlds drops it and forces a
            // new one.
            if (level != current) {
                level = current;
                entity = null;
                changed = true;
            }
            // With no level loaded, time stays Long.MIN_VALUE and gecko animation does not
            // advance.
            long time = current == null ? Long.MIN_VALUE : current.getGameTime();
            // Animated models are recaptured once per game tick
            if (source.type().equals("gecko") && time != Long.MIN_VALUE && time != seenAnimationTime) {
                // tickCount becomes ageInTicks in captureNative, so each new game tick advances
                // the animation by one step.
                if (entity != null) entity.tickCount++;
                seenAnimationTime = time;
                mesh = null;
                failed = false;
                changed = true;
            }
            // Any change discards the mesh and clears an earlier failure, so a failed preview is
            // retried after invalidate, a level change or a skin update.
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
            // Calling tick here keeps the mesh current even when the caller never ticks the
            // preview.
            tick();
            // Entity previews need a level to create the entity; player previews render without
            // one.
            if (failed || skin == null && level == null) return;
            try {
                if (mesh == null) mesh = capture();
                if (mesh == null || mesh.isEmpty()) return;
                draw(mesh, request);
            } catch (Exception failure) {
                failed = true;
                mesh = null;
                ModelRenderService.warn(source, failure);
            }
        }

        private ModelMesh<RenderType> capture() {
            Minecraft client = Minecraft.getInstance();
            ModelVertexCapture output = new ModelVertexCapture();
            PoseStack pose = new PoseStack();
            if (skin != null) {
                // The slim flag picks both the baked layer and the model's arm shape; all parts
                // are forced visible before rendering.
                PlayerModel model = new PlayerModel(client.getEntityModels().bakeLayer(skin.slim ? ModelLayers.PLAYER_SLIM : ModelLayers.PLAYER), skin.slim);
                model.root().getAllParts().forEach(part -> part.visible = true);
                pose.scale(1, -1, -1);
                model.renderToBuffer(pose, output.getBuffer(RenderTypes.entityTranslucent(skin.texture)), 15728880, OverlayTexture.NO_OVERLAY, -1);
            } else {
                if (entity == null) {
                    // The entity is created once per level and reused on later captures;
                    // non-living entities are rejected unless the spec is gecko.
                    Entity created = entityType.create(level, EntitySpawnReason.COMMAND);
                    if (!(created instanceof LivingEntity) && !source.type().equals("gecko")) throw new IllegalArgumentException("Not a living entity: " + source.source());
                    entity = created;
                    entity.setCustomName(null);
                    entity.setCustomNameVisible(false);
                    entity.setSilent(true);
                    entity.setNoGravity(true);
                }
                EntityRenderer<? super Entity, ?> renderer = client.getEntityRenderDispatcher().getRenderer(entity);
                captureNative(renderer, entity, pose, output, source.type().equals("gecko"));
            }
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
     * The generic S ties the render state to the renderer that made it. The state is built at
     * partial tick 0, with the name tag and fire animation turned off and age held at 0 except for
     * gecko; the renderer's submissions are queued in NativeModelCapture and only written to
     * output when finish runs.
     */
    private static <S extends EntityRenderState> void captureNative(
            EntityRenderer<? super Entity, S> renderer,
            Entity entity,
            PoseStack pose,
            ModelVertexCapture output,
            boolean gecko) {
        S state = renderer.createRenderState(entity, 0.0F);
        state.ageInTicks = gecko ? entity.tickCount : 0.0F;
        state.lightCoords = 15728880;
        state.nameTag = null;
        state.displayFireAnimation = false;
        NativeModelCapture submissions = new NativeModelCapture(output);
        renderer.submit(state, pose, submissions, new CameraRenderState());
        submissions.finish();
    }

    /**
     * Flushes pending GUI batches first so the preview's quads are not mixed into them, then
     * offsets by the GUI item model depth and lets the mesh lay out its faces in the request
     * rectangle.
     */
    private static void draw(ModelMesh<RenderType> mesh, KuiModelRenderRequest request) {
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        buffers.endBatch();
        Matrix4f transform = new Matrix4f(PoseMatrices.of(request.poseStack())).translate(0, 0, Base.getGuiItemModelZ());
        List<ModelMesh.Face<RenderType>> faces = mesh.layout(request.spec(), request.x(), request.y(), request.width(), request.height(), transform, PoseMatrices.normal(request.poseStack()));
        RenderType previous = null;
        // Entity UI lighting holds only while the faces are drawn; the finally below restores the
        // item lighting.
        Minecraft.getInstance().gameRenderer.getLighting().setupFor(Lighting.Entry.ENTITY_IN_UI);
        KuiRenderService.RenderStateScope target = OutputTargets.pushBufferTarget(Minecraft.getInstance().getMainRenderTarget());
        try {
            for (ModelMesh.Face<RenderType> face : faces) {
                // Consecutive faces with the same material share one batch; a flat spec flushes
                // after every face, so faces are drawn strictly in layout order.
                if (previous != null && (request.spec().flat() || previous != face.material())) buffers.endBatch();
                previous = face.material();
                VertexConsumer vertices = buffers.getBuffer(face.material());
                for (ModelMesh.Vertex v : face.vertices()) {
                    vertices.addVertex(v.x(), v.y(), v.z()).setColor(v.color()).setUv(v.u(), v.v()).setOverlay(v.overlay()).setLight(v.light()).setNormal(v.nx(), v.ny(), v.nz());
                }
            }
        } finally {
            // Nested finally closes the target even if the final flush throws; the GUI's item
            // lighting is restored last either way.
            try {
                buffers.endBatch();
            } finally {
                target.close();
            }
            Minecraft.getInstance().gameRenderer.getLighting().setupFor(Lighting.Entry.ITEMS_3D);
        }
    }
}
