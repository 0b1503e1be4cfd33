// Stand-in for Minecraft's ClientWorld: the world the client sees, with its chunk manager.
package net.minecraft;

public class class_638 extends class_1937 {
    private final class_631 chunkManager = new class_631(this);

    public class_638(class_5321<class_1937> key, class_2874 dimensionType) {
        super(key, dimensionType);
    }

    /** getChunkManager. */
    public class_631 method_2935() { return chunkManager; }
}
