// Stand-in for Xaero's Minimap MinimapRenderer: the minimap's zoom, in screen pixels per block.
package xaero.common.minimap.render;

public abstract class MinimapRenderer {
    protected double zoom = 1.0;

    public double getZoom() { return zoom; }

    /** Host side: the player zooms the minimap. */
    public void setZoom(double zoom) { this.zoom = zoom; }
}
