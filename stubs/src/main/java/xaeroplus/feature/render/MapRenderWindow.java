// Stand-in for XaeroPlus's MapRenderWindow: the square of the map being drawn (block coordinates of its north-west
// corner and its side); features hand out only what lies in it.
package xaeroplus.feature.render;

public record MapRenderWindow(int windowX, int windowZ, int windowSize) {
    /** Host side: the window the map shows now. */
    public static MapRenderWindow current = new MapRenderWindow(-512, -512, 1024);

    public static MapRenderWindow resolveCurrent() { return current; }

    /** Host side: whether the box from (minX, minZ) to (maxX, maxZ) meets the window. */
    public boolean overlaps(int minX, int minZ, int maxX, int maxZ) {
        return maxX >= windowX && minX < windowX + windowSize && maxZ >= windowZ && minZ < windowZ + windowSize;
    }
}
