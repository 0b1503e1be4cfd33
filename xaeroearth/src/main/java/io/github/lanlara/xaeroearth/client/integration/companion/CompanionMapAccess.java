/*
 * Defines what the map selection code needs from the companion API: an availability check, listing
 * visible companion entities, sending a move request for a set of UUIDs, and dropping cached
 * state.
 */
package io.github.lanlara.xaeroearth.client.integration.companion;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_638;

public interface CompanionMapAccess {
    boolean available(class_638 level);

    Collection<? extends class_1297> visibleCompanions(class_638 level);

    boolean move(class_638 level, Set<UUID> selection, class_2338 goal);

    void clearSnapshot();

    @FunctionalInterface
    interface MoveRequest {
        boolean send(class_638 level, Collection<UUID> selection, class_2338 goal);
    }
}
