/*
 * Adds one extra slider to the settings list of Xaero's minimap view settings screen once the
 * screen's constructor returns, but only when the config context is client side and MinimapFraming
 * reports itself enabled. The slider reads its position, maps positions to values, formats its
 * label and stores changes through MinimapFraming, so that class holds the setting's state.
 */
package io.github.lanlara.xaeroearth.client.mixin.overlay;

import io.github.lanlara.xaeroearth.client.ClientScreen;
import io.github.lanlara.xaeroearth.client.ui.minimap.MinimapFraming;

import java.util.Arrays;

import net.minecraft.class_2561;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xaero.lib.client.gui.CustomSettingEntry;
import xaero.lib.client.gui.GuiSettings;
import xaero.lib.client.gui.ISettingEntry;
import xaero.lib.client.gui.config.EditConfigScreen;
import xaero.lib.common.gui.widget.TooltipInfo;

@Pseudo
@Mixin(targets = "xaero.common.gui.GuiMinimapViewSettings", remap = false)
abstract class MinimapViewSettingsMixin extends GuiSettings {
    /**
     * Needed only so this abstract class compiles against the GuiSettings superclass.
     */
    MinimapViewSettingsMixin(class_2561 title, class_437 parent, class_437 exit) {
        super(title, parent, exit);
    }

    /**
     * Runs at RETURN so that entries already holds the screen's own settings and the new slider
     * lands after them.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void earth$zoomOption(CallbackInfo callback) {
        if (!((EditConfigScreen) (Object) this).getContext().isClientSide()) return;
        if (!MinimapFraming.enabled()) return;
        // Copies into an array one slot longer, keeping the original order; for example, 5 entries
        // become 6, and index 5 is filled next.
        ISettingEntry[] combined = Arrays.copyOf(entries, entries.length + 1);
        // The slider spans positions 0 to MinimapFraming.SLIDER_STEPS; the setter ignores the
        // previous value and passes only the new one to MinimapFraming.set.
        combined[entries.length] = new CustomSettingEntry(() -> false,
                ClientScreen.viewLabel("xaeroearth.minimap.framing"),
                new TooltipInfo(MinimapFraming.TOOLTIP),
                true,
                MinimapFraming::sliderCurrent, 0, MinimapFraming.SLIDER_STEPS,
                MinimapFraming::sliderValue, MinimapFraming::label,
                (prev, value) -> MinimapFraming.set(value), MinimapFraming::enabled);
        // Replacing the inherited field is what makes the screen show the extra entry.
        entries = combined;
    }
}
