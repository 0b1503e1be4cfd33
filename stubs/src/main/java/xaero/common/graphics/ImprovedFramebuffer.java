// Stand-in for Xaero's Minimap ImprovedFramebuffer: a fixed-size framebuffer whose texture filter can be set.
package xaero.common.graphics;

import net.minecraft.class_6367;

public class ImprovedFramebuffer extends class_6367 {
    public ImprovedFramebuffer(int width, int height, boolean useDepth) {
        super(width, height, useDepth, false);
    }

    public void setFilterMode(int filter) { method_1232(filter); }
}
