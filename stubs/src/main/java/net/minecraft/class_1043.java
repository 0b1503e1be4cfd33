// Stand-in for Minecraft's NativeImageBackedTexture: a NativeImage and the GL texture it is uploaded to.
package net.minecraft;

import java.nio.IntBuffer;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.system.MemoryUtil;

public class class_1043 implements AutoCloseable {
    private final class_1011 image;
    private int texture;

    public class_1043(int width, int height, boolean useStb) {
        this.image = new class_1011(width, height, useStb);
        int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        texture = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE,
                (IntBuffer) null);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
    }

    /** getImage. */
    public class_1011 method_4525() { return image; }

    /** upload: the whole image into the texture. */
    public void method_4524() {
        int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        IntBuffer pixels = MemoryUtil.memAllocInt(image.pixels().length);
        try {
            // ABGR ints in little-endian memory are the RGBA byte order GL reads.
            pixels.put(image.pixels()).flip();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
            GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, image.method_4307(), image.method_4323(),
                    GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        } finally {
            MemoryUtil.memFree(pixels);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
        }
    }

    /** getGlId. */
    public int method_4624() { return texture; }

    /**
     * Minecraft's close also closes the image, while this one only deletes the texture and sets
     * its id to zero.
     */
    @Override
    public void close() {
        if (texture != 0) GL11.glDeleteTextures(texture);
        texture = 0;
    }
}
