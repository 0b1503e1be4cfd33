// Stand-in for XaeroPlus's ModuleManager: one instance of each module, looked up by its class.
package xaeroplus.module;

import java.util.Map;
import xaeroplus.module.impl.Drawing;

public final class ModuleManager {
    private static final Map<Class<?>, Object> MODULES = Map.of(Drawing.class, new Drawing());

    private ModuleManager() {}

    public static <T> T getModule(Class<T> type) { return type.cast(MODULES.get(type)); }
}
