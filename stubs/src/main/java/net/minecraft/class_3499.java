// Stand-in for Minecraft's StructureTemplate: only its block info record, one block of a captured structure.
package net.minecraft;

public class class_3499 {
    /** StructureBlockInfo(pos, state, nbt). */
    public record class_3501(class_2338 comp_1341, class_2680 comp_1342, class_2487 comp_1343) {}
}
