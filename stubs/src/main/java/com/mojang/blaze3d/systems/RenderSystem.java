// Stand-in for Minecraft's RenderSystem (GL era): the state calls the mod makes, straight into OpenGL, and the
// shader texture slots Minecraft keeps for its own shaders.
package com.mojang.blaze3d.systems;

import org.lwjgl.opengl.GL11;

public final class RenderSystem {
    private static final int[] SHADER_TEXTURES = new int[12];

    private RenderSystem() {}

    public static void colorMask(boolean red, boolean green, boolean blue, boolean alpha) {
        GL11.glColorMask(red, green, blue, alpha);
    }

    public static void enableDepthTest() { GL11.glEnable(GL11.GL_DEPTH_TEST); }

    public static void disableDepthTest() { GL11.glDisable(GL11.GL_DEPTH_TEST); }

    public static void depthFunc(int function) { GL11.glDepthFunc(function); }

    public static void depthMask(boolean write) { GL11.glDepthMask(write); }

    public static void enableBlend() { GL11.glEnable(GL11.GL_BLEND); }

    public static void disableBlend() { GL11.glDisable(GL11.GL_BLEND); }

    /** Straight alpha over what is there. */
    public static void defaultBlendFunc() {
        org.lwjgl.opengl.GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA,
                GL11.GL_ONE, GL11.GL_ZERO);
    }

    public static void enableCull() { GL11.glEnable(GL11.GL_CULL_FACE); }

    public static void disableCull() { GL11.glDisable(GL11.GL_CULL_FACE); }

    public static void setShaderTexture(int slot, int texture) { SHADER_TEXTURES[slot] = texture; }

    public static int getShaderTexture(int slot) { return SHADER_TEXTURES[slot]; }
}
