// Stand-in for XaeroPlus's Line: a drawn segment between two block positions.
package xaeroplus.feature.render.line;

public record Line(int x1, int z1, int x2, int z2) {}
