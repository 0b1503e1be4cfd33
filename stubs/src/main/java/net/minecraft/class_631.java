// Stand-in for Minecraft's ClientChunkManager: which chunks of the client world are loaded.
package net.minecraft;

public class class_631 {
    private final class_1937 world;

    class_631(class_1937 world) { this.world = world; }

    /** isChunkLoaded(chunkX, chunkZ). */
    public boolean method_12123(int chunkX, int chunkZ) { return world.chunkLoaded(chunkX, chunkZ); }
}
