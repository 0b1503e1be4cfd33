// Stand-in for Minecraft's ResourceManager: resources of every namespace read from assets/ on the class path.
package net.minecraft;

import java.io.FileNotFoundException;
import java.net.URL;

public class class_3300 {
    /** getResourceOrThrow(id). */
    public class_3298 getResourceOrThrow(class_2960 id) throws FileNotFoundException {
        URL url = class_3300.class.getClassLoader().getResource("assets/" + id.method_12836() + "/" + id.method_12832());
        if (url == null) throw new FileNotFoundException(id.toString());
        return new class_3298(url);
    }
}
