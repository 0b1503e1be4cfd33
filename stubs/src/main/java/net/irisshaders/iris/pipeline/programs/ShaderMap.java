// Stand-in for Iris's ShaderMap: a pipeline's programs by key.
package net.irisshaders.iris.pipeline.programs;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.class_5944;

public class ShaderMap {
    private final Map<ShaderKey, class_5944> shaders = new EnumMap<>(ShaderKey.class);

    /** Null when the pack has no program for the key. */
    public class_5944 getShader(ShaderKey key) { return shaders.get(key); }

    /** Host side: filled by the pipeline. */
    public void put(ShaderKey key, class_5944 shader) { shaders.put(key, shader); }

    public Iterable<class_5944> all() { return shaders.values(); }
}
