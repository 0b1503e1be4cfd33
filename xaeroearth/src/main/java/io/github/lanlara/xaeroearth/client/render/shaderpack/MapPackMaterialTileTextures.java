/*
 * Allocates one square colour texture and one depth texture, attaches both to a new framebuffer,
 * and puts the earlier texture and framebuffer bindings back after each step. close deletes all
 * three objects. available builds a 4x4 probe once and caches whether that framebuffer is
 * complete.
 */
package io.github.lanlara.xaeroearth.client.render.shaderpack;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * One material picture: a framebuffer of size x size with half-float colour (the pack's material output) and
 * float depth.
 */
final class MapPackMaterialTileTextures implements AutoCloseable {
    /**
     * Shared by every instance; null means not probed yet.
     */
    private static Boolean available;
    final int size;
    final int framebuffer;
    final int color;
    final int depth;

    MapPackMaterialTileTextures(int size) {
        this.size = size;
        color = texture(GL30.GL_RGBA16F, GL11.GL_RGBA, GL11.GL_FLOAT);
        depth = texture(GL30.GL_DEPTH_COMPONENT32F, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT);
        // Saved so building a picture leaves the caller's framebuffer bound.
        int previous = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        framebuffer = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, color, 0);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, depth, 0);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, previous);
    }

    private int texture(int internalFormat, int format, int type) {
        int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int texture = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        // GL's default min filter is mipmapped, which would leave this single-level texture
        // incomplete; nearest also reads one stored texel unblended.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        // Null data only allocates size x size storage. Contents stay undefined until drawn or
        // cleared.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, internalFormat, size, size, 0, format, type, (ByteBuffer) null);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
        return texture;
    }

    /** Whether this GL can draw into material pictures; asked once, with a small one. */
    static boolean available() {
        if (available == null) {
            // try-with-resources deletes the probe's textures and framebuffer whether the check
            // passes or throws.
            try (MapPackMaterialTileTextures probe = new MapPackMaterialTileTextures(4)) {
                int previous = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
                GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, probe.framebuffer);
                // The verdict covers the RGBA16F colour and DEPTH_COMPONENT32F depth pairing and
                // is reused for every later size.
                available = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER) == GL30.GL_FRAMEBUFFER_COMPLETE;
                GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, previous);
            }
        }
        // If probing threw, available is still null and the next call probes again.
        return available;
    }

    @Override
    public void close() {
        GL30.glDeleteFramebuffers(framebuffer);
        GL11.glDeleteTextures(color);
        GL11.glDeleteTextures(depth);
    }
}
