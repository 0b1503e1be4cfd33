package io.github.lanlara.xaeroearth.client;

import com.mojang.logging.LogUtils;

import io.github.lanlara.xaeroearth.client.navigation.PlayerNavigation;
import io.github.lanlara.xaeroearth.client.ui.minimap.MinimapFraming;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_310;

import org.slf4j.Logger;

/** The mod's start: reads the options and hooks the client tick. */
public final class EarthClient implements ClientModInitializer {
    private static final Logger LOGGER = LogUtils.getLogger();

    @Override
    public void onInitializeClient() {
        EarthPreferences.load();
        ClientTickEvents.END_CLIENT_TICK.register(EarthClient::tick);
        LOGGER.info("Earth map started");
    }

    private static void tick(class_310 client) {
        MinimapFraming.flush();
        PlayerNavigation.tick(ClientScreen.screen(client) != null);
    }
}
