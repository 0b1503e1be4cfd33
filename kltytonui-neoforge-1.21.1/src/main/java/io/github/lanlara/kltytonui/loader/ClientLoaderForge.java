/*
 * Client-only mod-bus hooks. On client setup they start the debug server if enabled and reload
 * resources on the main work queue. They also register a reload listener that gathers theme
 * resource paths into a snapshot in prepare and uses it in apply. The first apply only publishes
 * the snapshot; later ones schedule preview invalidation and a full resource reload on the client
 * thread.
 */
package io.github.lanlara.kltytonui.loader;

import io.github.lanlara.kltytonui.client.model.ModelRenderService;
import io.github.lanlara.kltytonui.dev.debug.ExternalDebugServer;
import io.github.lanlara.kltytonui.neoforge.ResourceService;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "kltytonui", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ClientLoaderForge {
    /**
     * Stays true until the first apply, which separates the startup reload from later ones.
     */
    private static boolean initialResourceReload = true;

    private ClientLoaderForge() {
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // enqueueWork runs this on the main thread after parallel mod setup.
        event.enqueueWork(() -> {
            ExternalDebugServer.startIfEnabled();
            ClientLoader.reloadResources();
        });
    }

    @SubscribeEvent
    public static void registerResourceReloadListener(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener(new SimplePreparableReloadListener<ClientLoader.ThemeResourceSnapshot>() {
            @Override
            protected ClientLoader.ThemeResourceSnapshot prepare(
                    ResourceManager manager,
                    ProfilerFiller profiler) {
                // prepare runs off the main thread, and its snapshot is then passed to apply.
                return ClientLoader.prepareThemeSnapshot(ResourceService.listThemeResourcePaths(manager));
            }

            @Override
            protected void apply(
                    ClientLoader.ThemeResourceSnapshot snapshot,
                    ResourceManager manager,
                    ProfilerFiller profiler) {
                // The first reload only publishes the snapshot; setup already runs a full
                // reloadResources.
                if (initialResourceReload) {
                    initialResourceReload = false;
                    ClientLoader.publishThemeSnapshot(snapshot);
                    return;
                }
                // Runs on the client thread, with invalidate called before the reload, so previews
                // recapture once new resources are in.
                Minecraft.getInstance().execute(() -> {
                    ModelRenderService.invalidate();
                    ClientLoader.reloadResources(snapshot);
                });
            }
        });
    }
}
