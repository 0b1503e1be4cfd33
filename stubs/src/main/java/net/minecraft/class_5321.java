// Stand-in for Minecraft's RegistryKey: a registry name plus an id, compared by value.
package net.minecraft;

public final class class_5321<T> {
    private final class_2960 registry;
    private final class_2960 value;

    private class_5321(class_2960 registry, class_2960 value) {
        this.registry = registry;
        this.value = value;
    }

    /** of(registry, id). */
    public static <T> class_5321<T> method_29179(class_5321<?> registry, class_2960 id) {
        // A null registry gives the root name here, whereas Minecraft's of throws on null.
        return new class_5321<>(registry == null ? new class_2960("minecraft", "root") : registry.value, id);
    }

    /** getValue. */
    public class_2960 method_29177() { return value; }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_5321<?> key && key.registry.equals(registry) && key.value.equals(value);
    }

    @Override
    public int hashCode() { return registry.hashCode() * 31 + value.hashCode(); }

    @Override
    public String toString() { return "ResourceKey[" + registry + " / " + value + "]"; }
}
