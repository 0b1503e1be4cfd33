package io.github.lanlara.xaeroearth.client.mixin.shaderpack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.lanlara.xaeroearth.client.EarthPreferences;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_4185;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

class MapPackChoiceMixinTest {
    @Test
    void theToggleFlipsTheOptionSavesItAndRelabels(@TempDir Path game) throws Exception {
        class_310.start(game);
        FabricLoader.getInstance().startClient();
        EarthPreferences.SHADER_PACK.set(false);
        MapPackChoiceMixin screen = new MapPackChoiceMixin(class_2561.method_43470("Shader Packs")) {};
        screen.field_22789 = 300;
        Method init = MapPackChoiceMixin.class.getDeclaredMethod("earth$mapShaderOption", CallbackInfo.class);
        init.setAccessible(true);
        init.invoke(screen, new CallbackInfo("init", false));

        class_4185 toggle = (class_4185) screen.method_25396().get(0);
        assertEquals(100, toggle.width);
        assertEquals("Earth map with shaders: off", toggle.method_25369().toString());
        toggle.method_25306();
        assertTrue(EarthPreferences.SHADER_PACK.get());
        assertTrue(Files.readString(EarthPreferences.file()).contains("shader_pack=true\n"));
        assertEquals("Earth map with shaders: on", toggle.method_25369().toString());
        EarthPreferences.SHADER_PACK.set(false);
    }
}
