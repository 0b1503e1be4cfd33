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
    private final List<double[]> elements = new ArrayList<>();
    private final List<double[]> placed = new ArrayList<>();

    /** Host side: a waypoint at a world position (y 32767 when its height is unknown). */
    public void add(double x, double y, double z) { elements.add(new double[] {x, y, z}); }

    /** One frame's element pass: every element placed in the view (half width in pixels, centre, zoom, turn). */
    public void render(float halfWView, double centerX, double centerZ, double zoom, double ps, double pc,
                       class_332 graphics) {
        this.halfWView = halfWView;
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.zoom = zoom;
        this.ps = ps;
        this.pc = pc;
        placed.clear();
        MinimapElementRenderInfo info = new MinimapElementRenderInfo();
        class_4597.class_4598 buffers = new class_4597.class_4598();
        for (double[] element : elements) {
            transformAndRenderForRenderer(element, element[0], element[1], element[2], null, null, 0, 0, info, graphics, buffers);
        }
        afterRender(graphics, info, buffers);
    }

    public void afterRender(class_332 graphics, MinimapElementRenderInfo info, class_4597.class_4598 buffers) {
        buffers.method_22993();
    }

    /** Places one element; false when it falls outside the view. */
    public boolean transformAndRenderForRenderer(Object element, double x, double y, double z,
                                                 MinimapElementRenderer<?, ?> renderer, Object context,
                                                 int elementIndex, double optionalDepth, MinimapElementRenderInfo info,
                                                 class_332 graphics, class_4597.class_4598 buffers) {
        // Locals from slot 16 on; the offsets are stored at slots 26 and 28.
        double offX = x - centerX;
        double offZ = z - centerZ;
        double scale = zoom;
        double dx = offX * scale;
        double dz = offZ * scale;
        double offsetX = ps * dx - pc * dz;
        double offsetY = pc * dx + ps * dz;
        placed.add(new double[] {offsetX, offsetY});
        return Math.abs(offsetX) <= halfWView && Math.abs(offsetY) <= halfWView;
    }

    /** Host side: the offsets of the elements placed in the last pass. */
    public List<double[]> placed() { return placed; }
}
