// Stand-in for Minecraft's GlStateManager (GL era): thin calls straight into OpenGL through LWJGL.
package com.mojang.blaze3d.platform;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Every call here goes straight to OpenGL, unlike Minecraft's GlStateManager, which asserts the
 * render thread and caches bound textures and capability flags to skip repeated calls.
 */
public final class GlStateManager {
    private GlStateManager() {}

    public static void _clearColor(float red, float green, float blue, float alpha) {
        GL11.glClearColor(red, green, blue, alpha);
    }

    public static void _clearDepth(double depth) { GL11.glClearDepth(depth); }

    /** checkError is the macOS flag Minecraft passes; it only asks for a glGetError after the clear. */
    public static void _clear(int mask, boolean checkError) {
        GL11.glClear(mask);
        if (checkError) GL11.glGetError();
    }

    public static void _glBindFramebuffer(int target, int framebuffer) { GL30.glBindFramebuffer(target, framebuffer); }

    public static void _glBindVertexArray(int array) { GL30.glBindVertexArray(array); }

    public static void _glBindBuffer(int target, int buffer) { GL15.glBindBuffer(target, buffer); }

    public static void _glUseProgram(int program) { GL20.glUseProgram(program); }

    public static int _getActiveTexture() { return GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE); }

    public static void _activeTexture(int unit) { GL13.glActiveTexture(unit); }

    public static void _bindTexture(int texture) { GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture); }

    public static void _enableScissorTest() { GL11.glEnable(GL11.GL_SCISSOR_TEST); }

    public static void _disableScissorTest() { GL11.glDisable(GL11.GL_SCISSOR_TEST); }
}
