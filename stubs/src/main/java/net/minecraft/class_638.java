// Stand-in for Minecraft's ClientWorld: the world the client sees, with its chunk manager and its entities by number.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_638 extends class_1937 {
    private final class_631 chunkManager = new class_631(this);
    private final Map<Integer, class_1297> entities = new LinkedHashMap<>();

    public class_638(class_5321<class_1937> key, class_2874 dimensionType) {
        super(key, dimensionType);
    }

    /** getChunkManager. */
    public class_631 method_2935() { return chunkManager; }

    /** getEntityById: null when no entity has the number. */
    public class_1297 method_8469(int id) { return entities.get(id); }
    /** getEntities. */
    public Iterable<class_1297> method_18112() { return entities.values(); }

    /** Host side: an entity appears at its position (it has not moved yet this tick). */
    public <T extends class_1297> T spawn(T entity) {
        entity.field_6014 = entity.method_23317();
        entity.field_6036 = entity.method_23318();
        entity.field_5969 = entity.method_23321();
        entities.put(entity.method_5628(), entity);
        return entity;
    }
}
