// Stand-in for Minecraft's RegistryEntry: a direct holder of a value.
package net.minecraft;

public final class class_6880<T> {
    private final T value;

    private class_6880(T value) { this.value = value; }

    /** of(value). */
    public static <T> class_6880<T> method_40223(T value) { return new class_6880<>(value); }

    /** value. */
    public T comp_349() { return value; }

    @Override
    public boolean equals(Object other) { return other instanceof class_6880<?> entry && entry.value.equals(value); }

    @Override
    public int hashCode() { return value.hashCode(); }
}
