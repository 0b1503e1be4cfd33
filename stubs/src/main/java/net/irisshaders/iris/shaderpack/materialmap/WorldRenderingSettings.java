// Stand-in for Iris's WorldRenderingSettings: the material ids of the pack in use, by block state.
package net.irisshaders.iris.shaderpack.materialmap;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import net.minecraft.class_2680;

public class WorldRenderingSettings {
    public static final WorldRenderingSettings INSTANCE = new WorldRenderingSettings();
    private Object2IntMap<class_2680> blockStateIds;

    /** Null before a pack's pipeline set them. */
    public Object2IntMap<class_2680> getBlockStateIds() { return blockStateIds; }

    public void setBlockStateIds(Object2IntMap<class_2680> ids) { this.blockStateIds = ids; }
}
