// Stand-in for Minecraft's IdList: the values in raw-id order.
package net.minecraft;

import java.util.Iterator;
import java.util.List;

public class class_2361<T> implements Iterable<T> {
    private final List<T> values;

    class_2361(List<T> values) { this.values = values; }

    /** size. */
    public int method_10204() {
        synchronized (values) {
            return values.size();
        }
    }

    @Override
    public Iterator<T> iterator() {
        synchronized (values) {
            // Iterates a copy; Minecraft iterates the list itself.
            return List.copyOf(values).iterator();
        }
    }
}
