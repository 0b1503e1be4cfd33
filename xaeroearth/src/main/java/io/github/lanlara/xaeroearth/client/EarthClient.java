package io.github.lanlara.xaeroearth.client;

import com.mojang.logging.LogUtils;

import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;
import io.github.lanlara.xaeroearth.client.chunkmap.NativeTileSession;
import io.github.lanlara.xaeroearth.client.integration.create.CreateStructures;
import io.github.lanlara.xaeroearth.client.integration.ftb.FtbClaimsOverlay;
import io.github.lanlara.xaeroearth.client.integration.waystones.WaystonesOverlay;
import io.github.lanlara.xaeroearth.client.mapmark.MapAnnotations;
import io.github.lanlara.xaeroearth.client.navigation.PlayerNavigation;
import io.github.lanlara.xaeroearth.client.render.navigation.NavigationRenderer;
import io.github.lanlara.xaeroearth.client.ui.NativeMapTerrain;
import io.github.lanlara.xaeroearth.client.ui.NativeMinimapTerrain;
import io.github.lanlara.xaeroearth.client.ui.measurement.MapRuler;
import io.github.lanlara.xaeroearth.client.ui.minimap.MinimapFraming;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_310;
import net.minecraft.class_638;

import org.joml.Matrix4f;
import org.slf4j.Logger;

import xaero.map.MapProcessor;
import xaero.map.gui.GuiMap;

/** The mod's start: reads the options and hooks the client tick. */
public final class EarthClient implements ClientModInitializer {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static NativeTileSession models;
    private static class_638 world;

    @Override
    public void onInitializeClient() {
        EarthPreferences.load();
        ClientTickEvents.END_CLIENT_TICK.register(EarthClient::tick);
        // The route trace and the scan pulse are drawn into the world once it is drawn.
        WorldRenderEvents.LAST.register(context -> NavigationRenderer.draw(
                new Matrix4f(context.matrixStack().method_23760().method_23761()), context.projectionMatrix(),
                context.camera().method_19326()));
        // Leaving the world or stopping drops the mark being drawn and the ruler, and closes the marks file;
        // stopping also frees the trace's GL objects.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> stopMarks());
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            NavigationRenderer.close();
            stopMarks();
        });
        LOGGER.info("Earth map started");
    }

    private static void tick(class_310 client) {
        MinimapFraming.flush();
        PlayerNavigation.tick(ClientScreen.screen(client) != null);
        // A new world drops what the integrations read from the last one.
        if (client.field_1687 != world) {
            world = client.field_1687;
            WaystonesOverlay.reset();
            FtbClaimsOverlay.reset();
            CreateStructures.reset();
        }
        WaystonesOverlay.tick(client);
        FtbClaimsOverlay.tick(client);
        CreateStructures.tick(client, models == null ? null : models.resources());
        // Full blocks are meshed around the world map's camera while it shows, else the minimap's,
        // as far as its detail reaches.
        boolean map = NativeMapTerrain.active();
        MapCamera camera = map ? NativeMapTerrain.camera() : NativeMinimapTerrain.camera();
        if (models != null) {
            models.request(camera == null ? 0 : camera.x(), camera == null ? 0 : camera.z(), camera == null ? 0
                    : map ? NativeMapTerrain.detailRadius() : NativeMinimapTerrain.detailRadius());
        }
    }

    private static void stopMarks() {
        MapAnnotations.stop();
        MapRuler.clear();
    }

    /** The full-block tiles of a map; another map's tiles are dropped. */
    public static NativeTileSession modelsFor(MapProcessor processor) {
        if (models != null && models.processor() != processor) {
            models.close();
            models = null;
        }
        if (models == null && processor != null) models = new NativeTileSession(processor);
        return models;
    }

    /** Whether the Earth view is on for this map screen: the mod is on and the map can be read. */
    public static boolean themed(GuiMap map) {
        return EarthPreferences.ENABLED.get() && map != null && map.getMapProcessor() != null
                && map.getMapProcessor().isMapWorldUsable();
    }
}
