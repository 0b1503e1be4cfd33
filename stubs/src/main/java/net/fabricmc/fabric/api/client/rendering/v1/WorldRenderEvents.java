// Stand-in for Fabric API's world render events; the host fires LAST once the world of a frame is drawn.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;

public final class WorldRenderEvents {
    public static final Event<Last> LAST = new Event<>(listeners -> context -> {
        for (Last listener : listeners) listener.onLast(context);
    });

    private WorldRenderEvents() {}

    @FunctionalInterface
    public interface Last {
        void onLast(WorldRenderContext context);
    }
}
