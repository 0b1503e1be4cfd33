// Stand-in for XaeroPlus's ellipse draw feature: the saved ellipses of each dimension with their colours, handed
// out when they meet the render window.
package xaeroplus.feature.render.ellipse;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.class_1937;
import net.minecraft.class_5321;
import xaeroplus.feature.render.DrawFeature;
import xaeroplus.feature.render.MapRenderWindow;

public class AbstractEllipseDrawFeature implements DrawFeature {
    private final String id;
    private final float thickness;
    /** Host side: the ellipses of each dimension and their ARGB colours. */
    public final Map<class_5321<class_1937>, Map<Ellipse, Integer>> ellipses = new HashMap<>();

    public AbstractEllipseDrawFeature(String id, float thickness) {
        this.id = id;
        this.thickness = thickness;
    }

    @Override
    public String id() { return id; }

    public float thickness() { return thickness; }

    public Map<Ellipse, Integer> provideEllipsesInWindow(int windowX, int windowZ, int windowSize, class_5321<class_1937> dimension) {
        MapRenderWindow window = new MapRenderWindow(windowX, windowZ, windowSize);
        Map<Ellipse, Integer> visible = new LinkedHashMap<>();
        ellipses.getOrDefault(dimension, Map.of()).forEach((ellipse, color) -> {
            if (window.overlaps(ellipse.centerX() - ellipse.radiusX(), ellipse.centerZ() - ellipse.radiusZ(),
                    ellipse.centerX() + ellipse.radiusX(), ellipse.centerZ() + ellipse.radiusZ())) visible.put(ellipse, color);
        });
        return visible;
    }
}
