// Stand-in for FTB Teams' Team: its id and its display name, coloured when the team has a colour.
package dev.ftb.mods.ftbteams.api;

import java.util.UUID;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_5251;

public final class Team {
    private final UUID id;
    private final String name;
    private final Integer color;

    /** Host side: a team, with an RGB name colour or null for none. */
    public Team(UUID id, String name, Integer color) {
        this.id = id;
        this.name = name;
        this.color = color;
    }

    public UUID getId() { return id; }

    public class_2561 getColoredName() {
        class_2561 text = class_2561.method_43470(name);
        return color == null ? text : text.method_10862(class_2583.field_24360.method_27703(class_5251.method_27717(color)));
    }
}
