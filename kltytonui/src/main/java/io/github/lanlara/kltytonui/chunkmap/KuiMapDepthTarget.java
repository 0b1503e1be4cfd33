package io.github.lanlara.kltytonui.chunkmap;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;

/**
 * A depth texture shared by the map passes. It follows the size of the target it is attached to,
 * so the passes of one frame test against the same depth.
 */
public final class KuiMapDepthTarget implements AutoCloseable {
    private int texture;
    private int width;
    private int height;

    /** The depth texture, (re)allocated to the given size. Call with the GL state saved. */
    int texture(int width, int height) {
        if (texture != 0 && this.width == width && this.height == height) return texture;
        if (texture == 0) texture = GL11.glGenTextures();
        this.width = width;
        this.height = height;
        int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_DEPTH_COMPONENT32F, width, height, 0,
                GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, (ByteBuffer) null);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
        return texture;
    }

    @Override
    public void close() {
        if (texture != 0) GL11.glDeleteTextures(texture);
        texture = 0;
    }
}
