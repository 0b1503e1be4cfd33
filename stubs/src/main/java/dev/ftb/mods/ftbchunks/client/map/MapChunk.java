// Stand-in for FTB Chunks' client MapChunk: the team that claims the chunk, if any.
package dev.ftb.mods.ftbchunks.client.map;

import dev.ftb.mods.ftbteams.api.Team;
import java.util.Optional;

public final class MapChunk {
    private final Team team;

    MapChunk(Team team) { this.team = team; }

    public Optional<Team> getTeam() { return Optional.ofNullable(team); }
}
