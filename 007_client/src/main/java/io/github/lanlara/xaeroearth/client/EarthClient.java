package io.github.lanlara.xaeroearth.client;

import com.mojang.logging.LogUtils;

import io.github.lanlara.xaeroearth.client.integration.ftb.FtbClaimsOverlay;
import io.github.lanlara.xaeroearth.client.integration.waystones.WaystonesOverlay;
import io.github.lanlara.xaeroearth.client.navigation.PlayerNavigation;
import io.github.lanlara.xaeroearth.client.ui.minimap.MinimapFraming;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_310;
import net.minecraft.class_638;

import org.slf4j.Logger;

/** The mod's start: reads the options and hooks the client tick. */
public final class EarthClient implements ClientModInitializer {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static class_638 world;

    @Override
    public void onInitializeClient() {
        EarthPreferences.load();
        ClientTickEvents.END_CLIENT_TICK.register(EarthClient::tick);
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
        }
        WaystonesOverlay.tick(client);
        FtbClaimsOverlay.tick(client);
    }
}
