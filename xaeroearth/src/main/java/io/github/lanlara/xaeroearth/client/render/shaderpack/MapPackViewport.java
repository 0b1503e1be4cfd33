package io.github.lanlara.xaeroearth.client.render.shaderpack;

import org.lwjgl.opengl.GL11;

/** The GL viewport (x, y, width, height) and depth range (near, far) in effect. */
final class MapPackViewport {
    final int[] viewport = new int[4];
    final double[] depth = new double[2];

    void capture() {
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        GL11.glGetDoublev(GL11.GL_DEPTH_RANGE, depth);
    }
}
