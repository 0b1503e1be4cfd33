// Stand-in for Minecraft's LightmapTextureManager: a real 16 x 16 GL texture of brightness by block light (u) and
// sky light (v), daylight, no flicker; enabling it puts it in shader texture slot 2 as Minecraft does.
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;
import java.nio.ByteBuffer;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.system.MemoryUtil;

public class class_765 {
    private int texture;

    /** enable. */
    public void method_3316() {
        if (texture == 0) texture = build();
        RenderSystem.setShaderTexture(2, texture);
    }

    /** disable. */
    public void method_3315() { RenderSystem.setShaderTexture(2, 0); }

    private static int build() {
        ByteBuffer pixels = MemoryUtil.memAlloc(16 * 16 * 4);
        for (int sky = 0; sky < 16; sky++) {
            for (int block = 0; block < 16; block++) {
                // Minecraft's curve: level l gives l / (4 - 3 l / 15) of full brightness, with a floor of 5%.
                float value = Math.max(curve(block), curve(sky));
                int grey = Math.round(255 * (0.05F + 0.95F * value));
                pixels.put((byte) grey).put((byte) grey).put((byte) grey).put((byte) 255);
            }
        }
        pixels.flip();
        int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int id = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, 16, 16, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
        MemoryUtil.memFree(pixels);
        return id;
    }

    private static float curve(int level) {
        float light = level / 15F;
        return light / (4F - 3F * light);
    }
}
