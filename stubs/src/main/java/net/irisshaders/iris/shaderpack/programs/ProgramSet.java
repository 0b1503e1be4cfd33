// Stand-in for Iris's ProgramSet: a pack's programs and directives for one dimension (a stand-in pack has the same
// programs in every dimension).
package net.irisshaders.iris.shaderpack.programs;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import net.irisshaders.iris.pipeline.programs.ShaderKey;
import net.irisshaders.iris.shaderpack.ShaderPack;
import net.irisshaders.iris.shaderpack.materialmap.NamespacedId;
import net.irisshaders.iris.shaderpack.properties.PackDirectives;
import net.minecraft.class_2248;
import net.minecraft.class_2680;

public class ProgramSet {
    private final ShaderPack pack;

    public ProgramSet(ShaderPack pack, NamespacedId dimension) {
        this.pack = pack;
    }

    public PackDirectives getPackDirectives() { return new PackDirectives(pack.properties()); }

    /** Host side: the program a key draws with, null when the pack has none. */
    public ProgramSource get(ShaderKey key) {
        String vertex = pack.source(key.program, "vsh");
        String fragment = pack.source(key.program, "fsh");
        return vertex == null || fragment == null ? null : new ProgramSource(key.program, vertex, fragment);
    }

    /** Host side: the pack's shader storage buffers. */
    public Int2ObjectMap<Long> bufferObjects() { return pack.getBufferObjects(); }

    /** Host side: the material id of every block state named in block.properties ("grass_block" or "minecraft:..."). */
    public Object2IntMap<class_2680> blockStateIds() {
        Object2IntMap<class_2680> ids = new Object2IntOpenHashMap<>();
        for (String key : pack.blocks().stringPropertyNames()) {
            if (!key.startsWith("block.")) continue;
            int id = Integer.parseInt(key.substring(6));
            for (String name : pack.blocks().getProperty(key).trim().split("\\s+")) {
                for (class_2680 state : class_2248.field_10651) {
                    if (name.equals(state.method_26204().name()) || name.equals("minecraft:" + state.method_26204().name())) {
                        ids.put(state, id);
                    }
                }
            }
        }
        return ids;
    }
}
