/*
 * Captures the GL state a map pass touches when it is constructed and writes every saved value
 * back in close, so it belongs in a try-with-resources around the pass. Most values are read by
 * field initializers, which Java runs before the constructor body, so the state is recorded before
 * the target framebuffer is bound or its depth attachment swapped. close first puts the original
 * depth attachment back on the target, then restores the bindings and the rest. It needs a current
 * GL context on the calling thread.
 */
package io.github.lanlara.kltytonui.chunkmap;

import net.minecraft.class_276;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;

/**
 * Saves the GL state a map pass changes and puts it back on close. With a target, its framebuffer
 * is bound for drawing and reading with a viewport over all of it, and a shared depth target, when
 * given, replaces the target's own depth attachment until close. A null target only saves and
 * restores.
 */
public final class KuiMapRenderState implements AutoCloseable {
    private final class_276 target;
    private final int previousDepth;
    private final boolean depthSwapped;
    /**
     * Draw and read bindings are saved separately because they can differ, while binding
     * GL_FRAMEBUFFER in the constructor sets both.
     */
    private final int drawFramebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
    private final int readFramebuffer = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
    private final int[] viewport = new int[4];
    private final int[] scissorBox = new int[4];
    private final boolean[] colorMask = new boolean[4];
    private final boolean depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
    private final int depthFunc = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
    private final boolean depthTest = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
    private final boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
    private final boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
    private final boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
    private final int[] blendFunc = {
            GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB), GL11.glGetInteger(GL14.GL_BLEND_DST_RGB),
            GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA), GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA)};
    private final int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
    private final int vertexArray = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
    private final int arrayBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
    private final int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
    private final float[] clearColor = new float[4];
    private final float clearDepth = GL11.glGetFloat(GL11.GL_DEPTH_CLEAR_VALUE);

    public KuiMapRenderState(class_276 target) {
        this(target, null);
    }

    public KuiMapRenderState(class_276 target, KuiMapDepthTarget depth) {
        this.target = target;
        // Multi-value queries share one stack buffer per type; the int buffer is cleared before
        // the second query because reading the viewport out moved its position to the end. Each GL
        // boolean arrives as a byte, nonzero meaning true.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            var ints = stack.mallocInt(4);
            GL11.glGetIntegerv(GL11.GL_VIEWPORT, ints);
            ints.get(viewport);
            GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, ints.clear());
            ints.get(scissorBox);
            var bytes = stack.malloc(4);
            GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, bytes);
            for (int i = 0; i < 4; i++) colorMask[i] = bytes.get(i) != 0;
            var floats = stack.mallocFloat(4);
            GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, floats);
            floats.get(clearColor);
        }
        if (target == null) {
            previousDepth = 0;
            depthSwapped = false;
            return;
        }
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, target.field_1476);
        // The viewport spans the whole target, using the two size fields that are also passed as
        // width and height to the depth texture below.
        GL11.glViewport(0, 0, target.field_1482, target.field_1481);
        depthSwapped = depth != null;
        if (depthSwapped) {
            // The name of the target's own depth attachment is read while the target is bound, so
            // close can attach it again.
            previousDepth = GL30.glGetFramebufferAttachmentParameteri(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT,
                    GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
            // The shared texture is reallocated whenever its size differs from the target's, so
            // the attachment always matches the target's dimensions.
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D,
                    depth.texture(target.field_1482, target.field_1481), 0);
        } else {
            previousDepth = 0;
        }
    }

    @Override
    public void close() {
        if (depthSwapped) {
            // Attachment changes apply to the bound framebuffer, and the pass may have bound
            // another one, so the target is bound again first; this has to come before the saved
            // bindings are put back.
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, target.field_1476);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D,
                    previousDepth, 0);
        }
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawFramebuffer);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFramebuffer);
        GL11.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        GL11.glScissor(scissorBox[0], scissorBox[1], scissorBox[2], scissorBox[3]);
        GL11.glColorMask(colorMask[0], colorMask[1], colorMask[2], colorMask[3]);
        GL11.glDepthMask(depthMask);
        GL11.glDepthFunc(depthFunc);
        toggle(GL11.GL_DEPTH_TEST, depthTest);
        toggle(GL11.GL_BLEND, blend);
        toggle(GL11.GL_CULL_FACE, cull);
        toggle(GL11.GL_SCISSOR_TEST, scissor);
        // All four saved factors are restored, covering state set by either glBlendFunc or
        // glBlendFuncSeparate.
        GL14.glBlendFuncSeparate(blendFunc[0], blendFunc[1], blendFunc[2], blendFunc[3]);
        GL20.glUseProgram(program);
        GL30.glBindVertexArray(vertexArray);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, arrayBuffer);
        GL13.glActiveTexture(activeTexture);
        GL11.glClearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
        GL11.glClearDepth(clearDepth);
    }

    private static void toggle(int capability, boolean enabled) {
        if (enabled) GL11.glEnable(capability);
        else GL11.glDisable(capability);
    }
}
