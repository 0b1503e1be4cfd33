// Stand-in for Minecraft's Framebuffer (RenderTarget): a real GL framebuffer object with a colour texture and,
// when asked for, a depth texture.
package net.minecraft;

import java.nio.ByteBuffer;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public abstract class class_276 {
    /** textureWidth, textureHeight. */
    public int field_1482;
    public int field_1481;
    /** fbo, the GL framebuffer name. */
    public int field_1476 = -1;
    /** useDepthAttachment. */
    public final boolean field_1478;
    private int colorTexture = -1;
    private int depthTexture = -1;
    private int filter = GL11.GL_NEAREST;
    private float[] clearColor = {1F, 1F, 1F, 0F};

    protected class_276(boolean useDepth) {
        this.field_1478 = useDepth;
    }

    /** resize(width, height, getError). */
    public void method_1234(int width, int height, boolean getError) {
        method_1238();
        field_1482 = width;
        field_1481 = height;
        field_1476 = GL30.glGenFramebuffers();
        colorTexture = texture(GL11.GL_RGBA8, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE);
        if (field_1478) depthTexture = texture(GL11.GL_DEPTH_COMPONENT, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT);
        int previous = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, field_1476);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, colorTexture, 0);
        if (field_1478) {
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, depthTexture, 0);
        }
        int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, previous);
        if (status != GL30.GL_FRAMEBUFFER_COMPLETE) throw new IllegalStateException("framebuffer incomplete: " + status);
        // Unlike the game's framebuffer, whose resize also clears the new buffer, this one leaves
        // the new textures' contents undefined until method_1230 runs.
        method_1232(filter);
    }

    private int texture(int internalFormat, int format, int type) {
        int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int texture = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL30.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL30.GL_CLAMP_TO_EDGE);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, internalFormat, field_1482, field_1481, 0, format, type, (ByteBuffer) null);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
        return texture;
    }

    /** setTexFilter(filter): the colour texture's min and mag filter. */
    public void method_1232(int filter) {
        this.filter = filter;
        if (colorTexture < 0) return;
        int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, colorTexture);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, filter);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, filter);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
    }

    /** Host side: the colour texture's filter. */
    public int filter() { return filter; }

    /** beginWrite(setViewport): binds this framebuffer for drawing. */
    public void method_1235(boolean setViewport) {
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, field_1476);
        if (setViewport) GL11.glViewport(0, 0, field_1482, field_1481);
    }

    /** setClearColor. */
    public void method_1236(float red, float green, float blue, float alpha) {
        clearColor = new float[] {red, green, blue, alpha};
    }

    /** clear(getError): colour to the clear colour and depth to far, then unbinds (binds the window's framebuffer). */
    public void method_1230(boolean getError) {
        method_1235(true);
        GL11.glClearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
        GL11.glClearDepth(1.0);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | (field_1478 ? GL11.GL_DEPTH_BUFFER_BIT : 0));
        if (getError) GL11.glGetError();
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    /** getColorAttachment. */
    public int method_30277() { return colorTexture; }

    /** getDepthAttachment. */
    public int method_30278() { return depthTexture; }

    /** delete. */
    public void method_1238() {
        if (field_1476 >= 0) GL30.glDeleteFramebuffers(field_1476);
        if (colorTexture >= 0) GL11.glDeleteTextures(colorTexture);
        if (depthTexture >= 0) GL11.glDeleteTextures(depthTexture);
        field_1476 = colorTexture = depthTexture = -1;
    }

    /** Host side: reads the colour texture back into an image, row 0 at the top as on screen. */
    public class_1011 readColor() {
        class_1011 image = new class_1011(field_1482, field_1481, false);
        ByteBuffer pixels = org.lwjgl.system.MemoryUtil.memAlloc(field_1482 * field_1481 * 4);
        try {
            int previous = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, field_1476);
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
            GL11.glReadPixels(0, 0, field_1482, field_1481, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previous);
            for (int y = 0; y < field_1481; y++) {
                for (int x = 0; x < field_1482; x++) {
                    // RGBA bytes read as a little-endian int are ABGR, NativeImage's own order.
                    image.method_4305(x, field_1481 - 1 - y, pixels.getInt((y * field_1482 + x) * 4));
                }
            }
        } finally {
            org.lwjgl.system.MemoryUtil.memFree(pixels);
        }
        return image;
    }
}
