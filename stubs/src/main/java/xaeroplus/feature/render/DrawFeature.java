// Stand-in for XaeroPlus's DrawFeature: a map draw feature named by its id.
package xaeroplus.feature.render;

public interface DrawFeature {
    String id();
}
