// Stand-in for Waystones' WaystonesAPI: every placed waystone, and which of them each player has activated.
package net.blay09.mods.waystones.api;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import net.minecraft.class_1657;

public final class WaystonesAPI {
    private static final List<Waystone> WAYSTONES = new ArrayList<>();
    private static final Map<class_1657, Set<Waystone>> ACTIVATED = new WeakHashMap<>();

    private WaystonesAPI() {}

    /** The waystones the player has activated, in placing order, in every dimension. */
    public static List<Waystone> getActivatedWaystones(class_1657 player) {
        Set<Waystone> activated = ACTIVATED.getOrDefault(player, Set.of());
        return WAYSTONES.stream().filter(activated::contains).toList();
    }

    /** Host side: places a waystone. */
    public static Waystone place(Waystone waystone) {
        WAYSTONES.add(waystone);
        return waystone;
    }

    /** Host side: the player activates a waystone. */
    public static void activate(class_1657 player, Waystone waystone) {
        ACTIVATED.computeIfAbsent(player, ignored -> new HashSet<>()).add(waystone);
    }
}
