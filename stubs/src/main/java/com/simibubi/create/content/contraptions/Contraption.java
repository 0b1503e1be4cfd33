// Stand-in for Create's Contraption: the blocks a moving structure carries, by position relative to its anchor, and
// the block entities among them that are drawn animated.
package com.simibubi.create.content.contraptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_3499;

public class Contraption {
    private final Map<class_2338, class_3499.class_3501> blocks = new LinkedHashMap<>();
    private final List<class_2586> rendered = new ArrayList<>();

    public Map<class_2338, class_3499.class_3501> getBlocks() { return blocks; }

    public Collection<class_2586> getSpecialRenderedBEs() { return rendered; }

    /** Host side: adds a block (with its block entity's data, or null). */
    public void add(class_2338 pos, class_2680 state, class_2487 nbt) {
        blocks.put(pos, new class_3499.class_3501(pos, state, nbt));
        class_2586 entity = nbt == null ? null : class_2586.method_11005(pos, state, nbt);
        if (entity != null) rendered.add(entity);
    }
}
