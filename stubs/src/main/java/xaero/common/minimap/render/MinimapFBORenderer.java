// Stand-in for Xaero's Minimap MinimapFBORenderer: renders the minimap's chunks into a scaling framebuffer, reads
// the chunk grid option (grid lines over the chunks), copies the result into the rotation framebuffer that the
// HUD draws turned, and places the minimap's elements (waypoints, labels) over it.
package xaero.common.minimap.render;

import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_332;
import net.minecraft.class_5321;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import xaero.common.HudMod;
import xaero.common.graphics.CustomVertexConsumers;
import xaero.common.graphics.ImprovedFramebuffer;
import xaero.common.minimap.MinimapProcessor;
import xaero.hud.minimap.common.config.option.MinimapProfiledConfigOptions;
import xaero.hud.minimap.element.render.map.MinimapElementMapRendererHandler;
import xaero.hud.minimap.module.MinimapSession;

public class MinimapFBORenderer extends MinimapRenderer {
    private ImprovedFramebuffer scalingFramebuffer;
    private ImprovedFramebuffer rotationFramebuffer;
    private int chunkGrid;
    private final MinimapElementMapRendererHandler elements = new MinimapElementMapRendererHandler();

    /** Host side: creates the two framebuffers at the minimap's buffer size. */
    public void loadFrameBuffer(int size) {
        scalingFramebuffer = new ImprovedFramebuffer(size, size, false);
        rotationFramebuffer = new ImprovedFramebuffer(size, size, false);
        rotationFramebuffer.setFilterMode(GL11.GL_LINEAR);
    }

    public void renderChunksToFBO(MinimapSession session, class_332 graphics, MinimapProcessor minimap,
                                  class_243 renderPos, class_5321<class_1937> dimension, double mapDimensionScale,
                                  int viewW, float partial, int level, boolean useWorldMap, boolean lockedNorth,
                                  int shape, double ps, double pc, boolean cave, CustomVertexConsumers consumers) {
        if (scalingFramebuffer == null) return;
        int previous = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        scalingFramebuffer.method_1235(true);
        GL11.glClearColor(0, 0, 0, 0);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        chunkGrid = HudMod.INSTANCE.getHudConfigs().getClientConfigManager()
                .getEffective(MinimapProfiledConfigOptions.CHUNK_GRID);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, scalingFramebuffer.field_1476);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, rotationFramebuffer.field_1476);
        GL30.glBlitFramebuffer(0, 0, scalingFramebuffer.field_1482, scalingFramebuffer.field_1481, 0, 0,
                rotationFramebuffer.field_1482, rotationFramebuffer.field_1481, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, previous);
        elements.render(viewW, renderPos.field_1352, renderPos.field_1350, getZoom(), ps, pc, graphics);
    }

    /** Host side: the buffers, as the HUD draws them. */
    public ImprovedFramebuffer scaling() { return scalingFramebuffer; }
    public ImprovedFramebuffer rotation() { return rotationFramebuffer; }
    public MinimapElementMapRendererHandler elements() { return elements; }
}
