package io.github.lanlara.xaeroearth.client.mixin.overlay;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.ModifyArg;

import xaeroplus.feature.extensions.XaeroPlusCustomSettingEntry;

class XaeroPlusMinimapFramingMixinTest {
    @Test
    void everySwapNamesTheEntryConstructorAndAnArgumentOfItsType() throws Exception {
        Field target = XaeroPlusMinimapFramingMixin.class.getDeclaredField("earth$entryConstructor");
        target.setAccessible(true);
        Constructor<?> entry = XaeroPlusCustomSettingEntry.class.getConstructors()[0];
        assertEquals("Lxaeroplus/feature/extensions/XaeroPlusCustomSettingEntry;<init>"
                + MethodType.methodType(void.class, entry.getParameterTypes()).toMethodDescriptorString(),
                target.get(null));
        int swaps = 0;
        for (Method handler : XaeroPlusMinimapFramingMixin.class.getDeclaredMethods()) {
            ModifyArg swap = handler.getAnnotation(ModifyArg.class);
            if (swap == null || swap.index() < 0) continue;
            assertEquals(entry.getParameterTypes()[swap.index()], handler.getParameterTypes()[0], handler.getName());
            swaps++;
        }
        assertEquals(5, swaps);
    }
}
