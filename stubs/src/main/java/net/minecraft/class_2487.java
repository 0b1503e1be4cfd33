// Stand-in for Minecraft's NbtCompound: named string values, compared by content.
package net.minecraft;

import java.util.TreeMap;

public class class_2487 {
    private final TreeMap<String, String> values = new TreeMap<>();

    /** copy. */
    public class_2487 method_10553() {
        class_2487 copy = new class_2487();
        copy.values.putAll(values);
        return copy;
    }

    /** putString. */
    public void method_10582(String key, String value) { values.put(key, value); }
    @Override
    public boolean equals(Object other) { return other instanceof class_2487 nbt && nbt.values.equals(values); }

    @Override
    public int hashCode() { return values.hashCode(); }

    /**
     * Prints {key=value} pairs, not the game's SNBT form.
     */
    @Override
    public String toString() { return values.toString(); }
}
