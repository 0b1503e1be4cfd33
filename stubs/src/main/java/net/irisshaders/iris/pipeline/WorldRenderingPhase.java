// Stand-in for Iris's WorldRenderingPhase: what part of the world is being drawn.
package net.irisshaders.iris.pipeline;

public enum WorldRenderingPhase {
    NONE, TERRAIN_SOLID, TERRAIN_CUTOUT, TERRAIN_TRANSLUCENT, HAND_SOLID
}
