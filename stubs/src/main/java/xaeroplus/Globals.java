// Stand-in for XaeroPlus's Globals: the draw manager every map feature is registered with, and the dimension the
// map shows (the client world's).
package xaeroplus;

import net.minecraft.class_1937;
import net.minecraft.class_310;
import net.minecraft.class_5321;
import xaeroplus.feature.render.DrawManager;

public final class Globals {
    public static DrawManager drawManager = new DrawManager();

    private Globals() {}

    public static class_5321<class_1937> getCurrentDimensionId() {
        class_310 client = class_310.method_1551();
        return client == null || client.field_1687 == null ? null : client.field_1687.method_27983();
    }
}
