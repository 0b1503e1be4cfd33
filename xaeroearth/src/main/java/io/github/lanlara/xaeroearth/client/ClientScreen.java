package io.github.lanlara.xaeroearth.client;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;

/** The client's screen and text helpers, in one place for every caller. */
public final class ClientScreen {
    private ClientScreen() {}

    public static class_437 screen(class_310 client) {
        return client == null ? null : client.field_1755;
    }

    public static void open(class_310 client, class_437 screen) {
        client.method_1507(screen);
    }

    public static class_2561 viewLabel(String key) {
        return class_2561.method_43471(key);
    }

    public static class_2561 literal(String text) {
        return class_2561.method_43470(text);
    }
}
