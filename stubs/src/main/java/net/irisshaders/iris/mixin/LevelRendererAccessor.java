// Stand-in for Iris's accessor on Minecraft's world renderer (only passed along).
package net.irisshaders.iris.mixin;

public interface LevelRendererAccessor {
}
