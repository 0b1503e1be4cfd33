// Stand-in for XaeroPlus's Ellipse: a drawn ellipse by its centre and radii, in blocks.
package xaeroplus.feature.render.ellipse;

public record Ellipse(int centerX, int centerZ, int radiusX, int radiusZ) {}
