// Stand-in for XaeroPlus's Color: one ARGB colour.
package xaeroplus.util;

public record Color(int argb) {
    public int getInt() { return argb; }
}
