// Stand-in for Xaero's Minimap MinimapElementMapRendererHandler: places minimap elements (waypoints, players) at
// their offset from the map centre, turned with the map, and finishes a pass in afterRender.
package xaero.hud.minimap.element.render.map;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_332;
import net.minecraft.class_4597;
import xaero.hud.minimap.element.render.MinimapElementRenderInfo;
import xaero.hud.minimap.element.render.MinimapElementRenderer;

public class MinimapElementMapRendererHandler {
    private float halfWView;
    private double centerX;
    private double centerZ;
    private double zoom = 1.0;
    private double ps = 0.0;
    private double pc = 1.0;
    private final List<double[]> placed = new ArrayList<>();

    /** Host side: the view the next elements are placed in (half width in pixels, centre, zoom, turn). */
    public void prepare(float halfWView, double centerX, double centerZ, double zoom, double ps, double pc) {
        this.halfWView = halfWView;
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.zoom = zoom;
        this.ps = ps;
        this.pc = pc;
        placed.clear();
    }

    public void afterRender(class_332 graphics, MinimapElementRenderInfo info, class_4597.class_4598 buffers) {
        buffers.method_22993();
    }

    /** Places one element; false when it falls outside the view. */
    public boolean transformAndRenderForRenderer(Object element, double x, double y, double z,
                                                 MinimapElementRenderer<?, ?> renderer, Object context,
                                                 int elementIndex, double optionalDepth, MinimapElementRenderInfo info,
                                                 class_332 graphics, class_4597.class_4598 buffers) {
        double dx = (x - centerX) * zoom;
        double dz = (z - centerZ) * zoom;
        double offsetX = ps * dx - pc * dz;
        double offsetY = pc * dx + ps * dz;
        placed.add(new double[] {offsetX, offsetY});
        return Math.abs(offsetX) <= halfWView && Math.abs(offsetY) <= halfWView;
    }

    /** Host side: the offsets of the elements placed since prepare. */
    public List<double[]> placed() { return placed; }
}
