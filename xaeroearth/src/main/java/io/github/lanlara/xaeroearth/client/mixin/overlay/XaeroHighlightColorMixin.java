/*
 * Observes chunk highlight colours in Xaero's world map: each call to a highlighter's
 * getChunkHighlitColor inside applyChunkHighlightColors still runs, and its result is passed to
 * PublishedHighlights with the chunk coordinates before being returned unchanged. The map's own
 * colouring therefore stays as it was, while PublishedHighlights sees every colour the map asks
 * for.
 */
package io.github.lanlara.xaeroearth.client.mixin.overlay;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.github.lanlara.xaeroearth.client.integration.xaero.highlight.PublishedHighlights;

import net.minecraft.class_1937;
import net.minecraft.class_5321;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import xaero.map.highlight.AbstractHighlighter;
import xaero.map.highlight.DimensionHighlighterHandler;

@Mixin(value = DimensionHighlighterHandler.class, remap = false)
abstract class XaeroHighlightColorMixin {
    @WrapOperation(method = "applyChunkHighlightColors", at = @At(value = "INVOKE",
            target = "Lxaero/map/highlight/AbstractHighlighter;getChunkHighlitColor"))
    private int[] earth$copyHighlight(
            AbstractHighlighter provider,
            class_5321<class_1937> dimension,
            int chunkX,
            int chunkZ,
            Operation<int[]> original) {
        // Calling the wrapped operation keeps the highlighter, and any other wrappers of this
        // call, running as normal.
        int[] colors = original.call(provider, dimension, chunkX, chunkZ);
        PublishedHighlights.accept(chunkX, chunkZ, colors);
        return colors;
    }
}
