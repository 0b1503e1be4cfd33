// Stand-in for Iris's ShadowRenderTargets: a real framebuffer with the shadow depth (shadowtex0) and the copy of
// it taken before translucent casters are drawn (shadowtex1), both square textures of the pack's resolution.
package net.irisshaders.iris.shadows;

import java.nio.ByteBuffer;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public class ShadowRenderTargets {
    private final int resolution;
    private final int framebuffer;
    private final int depth;
    private final int depthNoTranslucents;

    public ShadowRenderTargets(int resolution) {
        this.resolution = resolution;
        depth = texture();
        depthNoTranslucents = texture();
        int previous = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        framebuffer = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, depth, 0);
        // This framebuffer has only the depth attachment, so no colour buffer is drawn or read
        // here; Iris's own shadow targets also hold shadowcolor textures that the shadow programs
        // write into.
        GL11.glDrawBuffer(GL11.GL_NONE);
        GL11.glReadBuffer(GL11.GL_NONE);
        int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, previous);
        if (status != GL30.GL_FRAMEBUFFER_COMPLETE) throw new IllegalStateException("shadow framebuffer incomplete: " + status);
    }

    private int texture() {
        int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int texture = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_DEPTH_COMPONENT32F, resolution, resolution, 0,
                GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, (ByteBuffer) null);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
        return texture;
    }

    public int getResolution() { return resolution; }
    public int getDepthTexture() { return depth; }

    /** Host side: binds the shadow framebuffer for drawing. */
    public void bind() { GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer); }

    /** Copies the depth drawn so far (the opaque casters) into shadowtex1. */
    public void copyPreTranslucentDepth() {
        int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, framebuffer);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, depthNoTranslucents);
        GL11.glCopyTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 0, 0, resolution, resolution);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
    }

    public void destroy() {
        GL30.glDeleteFramebuffers(framebuffer);
        GL11.glDeleteTextures(depth);
        GL11.glDeleteTextures(depthNoTranslucents);
    }
}
