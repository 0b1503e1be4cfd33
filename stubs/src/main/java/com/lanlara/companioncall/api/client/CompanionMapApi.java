// Stand-in for the companion mod's client map API: the player's companions in each world (id and entity number)
// and the move orders sent to them.
package com.lanlara.companioncall.api.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import net.minecraft.class_2338;
import net.minecraft.class_638;

public final class CompanionMapApi {
    public record Companion(UUID id, int entityId) {}

    private static final Map<class_638, List<Companion>> COMPANIONS = new WeakHashMap<>();
    /** Host side: whether the server runs the companion mod. */
    public static boolean serverSupport = true;
    /** Host side: the last goal ordered for each companion. */
    public static final Map<UUID, class_2338> ORDERS = new LinkedHashMap<>();

    private CompanionMapApi() {}

    public static boolean isSupported(class_638 level) { return serverSupport && level != null; }

    public static List<Companion> companions(class_638 level) {
        return List.copyOf(COMPANIONS.getOrDefault(level, List.of()));
    }

    /** Orders the given companions of this world to walk to goal; false when none of them is known. */
    public static boolean moveTo(class_638 level, Collection<UUID> companions, class_2338 goal) {
        boolean sent = false;
        for (Companion companion : COMPANIONS.getOrDefault(level, List.of())) {
            if (companions.contains(companion.id())) {
                ORDERS.put(companion.id(), goal);
                sent = true;
            }
        }
        return sent;
    }

    /** Host side: the player gains a companion in this world. */
    public static void add(class_638 level, UUID id, int entityId) {
        COMPANIONS.computeIfAbsent(level, ignored -> new ArrayList<>()).add(new Companion(id, entityId));
    }
}
