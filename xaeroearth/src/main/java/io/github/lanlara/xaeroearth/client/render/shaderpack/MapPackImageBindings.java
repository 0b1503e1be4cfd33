/*
 * Keeps, for each image unit the map pipeline binds, the binding state read back before its first
 * bind, and rebinds those values in restore. Call remember before every bind; restore empties the
 * record, so a later frame reads fresh state.
 */
package io.github.lanlara.xaeroearth.client.render.shaderpack;

import java.util.LinkedHashMap;
import java.util.Map;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL42;

/** Image units the map pipeline is about to bind, as they were before its first bind; restore puts them back. */
final class MapPackImageBindings {
    /**
     * Per unit: name, level, layered, layer, access and format, in the order glBindImageTexture
     * takes them.
     */
    private final Map<Integer, int[]> saved = new LinkedHashMap<>();

    void remember(int index) {
        // Only the first remember of a unit counts, so a unit bound twice returns to its state
        // before the first bind. Below GL 4.2 nothing is recorded and restore does nothing.
        if (saved.containsKey(index) || !GL.getCapabilities().OpenGL42) return;
        saved.put(index, new int[] {
                GL30.glGetIntegeri(GL42.GL_IMAGE_BINDING_NAME, index),
                GL30.glGetIntegeri(GL42.GL_IMAGE_BINDING_LEVEL, index),
                GL30.glGetIntegeri(GL42.GL_IMAGE_BINDING_LAYERED, index),
                GL30.glGetIntegeri(GL42.GL_IMAGE_BINDING_LAYER, index),
                GL30.glGetIntegeri(GL42.GL_IMAGE_BINDING_ACCESS, index),
                GL30.glGetIntegeri(GL42.GL_IMAGE_BINDING_FORMAT, index)});
    }

    void restore() {
        saved.forEach((index, image) -> GL42.glBindImageTexture(
                index, image[0], image[1], image[2] != 0, image[3], image[4], image[5]));
        saved.clear();
    }
}
