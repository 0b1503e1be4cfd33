/*
 * Generated getter that exposes GlBuffer's private handle field, the buffer's OpenGL name, as an
 * int.
 */
package io.github.lanlara.xaeroearth.client.mixin.shaderpack;

import com.mojang.blaze3d.opengl.GlBuffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(GlBuffer.class)
public interface NativePackGlBufferAccess {
    @Accessor("handle")
    int earth$glHandle();
}
