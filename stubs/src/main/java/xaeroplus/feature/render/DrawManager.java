// Stand-in for XaeroPlus's DrawManager: the registry of map draw features, in registration order.
package xaeroplus.feature.render;

import java.util.ArrayList;
import java.util.List;

public final class DrawManager {
    private final List<DrawFeature> features = new ArrayList<>();

    public List<DrawFeature> registry() { return features; }
}
