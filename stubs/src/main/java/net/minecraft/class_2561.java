// Stand-in for Minecraft's Text: a literal or a translation key with arguments, resolved through class_1074.
package net.minecraft;

import java.util.Arrays;

public class class_2561 {
    private final String literal;
    private final String key;
    private final Object[] args;
    private class_2583 style = class_2583.field_24360;

    private class_2561(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    /** literal. */
    public static class_2561 method_43470(String text) { return new class_2561(text, null, new Object[0]); }
    /** translatable. */
    public static class_2561 method_43471(String key) { return new class_2561(null, key, new Object[0]); }
    /** translatable with arguments. */
    public static class_2561 method_43469(String key, Object... args) { return new class_2561(null, key, args); }
    /** empty. */
    public static class_2561 method_43473() { return method_43470(""); }

    /** getContent: a translation (class_2588) or a literal. */
    public class_7417 method_10851() { return key != null ? new class_2588(key) : new class_7417() {}; }

    /** getStyle. */
    public class_2583 method_10866() { return style; }
    /** setStyle (MutableText). */
    public class_2561 method_10862(class_2583 style) {
        this.style = style;
        return this;
    }

    /** The text as shown (brigadier's Message). */
    public String getString() { return toString(); }

    @Override
    public String toString() {
        return literal != null ? literal : class_1074.method_4662(key, Arrays.stream(args)
                .map(arg -> arg instanceof class_2561 ? arg.toString() : arg).toArray());
    }
}
