/*
 * Redirects XaeroPlus's minimap scaling setting to MinimapFraming while framing is enabled. Each
 * DoubleSetting records at construction whether it is that setting. When toXaeroSettingEntry later
 * builds its XaeroPlusCustomSettingEntry, the ModifyArg hooks swap in MinimapFraming's value
 * supplier, last step index, step-to-value mapping, label formatter, setter and tooltip text.
 * Other settings keep XaeroPlus's arguments, and so does this one while framing is disabled. Every
 * hook uses require = 0, so a target that cannot be found is skipped instead of failing the game
 * load.
 */
package io.github.lanlara.xaeroearth.client.mixin.overlay;

import io.github.lanlara.xaeroearth.client.ui.minimap.MinimapFraming;

import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleConsumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import net.minecraft.class_2561;
import net.minecraft.class_304;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "xaeroplus.settings.DoubleSetting", remap = false)
abstract class XaeroPlusMinimapFramingMixin {
    /**
     * Shared target for the five entry-constructor hooks. Argument indices count from zero in this
     * parameter list: 4 is the Supplier, 6 the second int, 7 the IntFunction, 8 the Function and 9
     * the BiConsumer. Indices 5 and 10 are left as XaeroPlus passes them.
     */
    @Unique private static final String earth$entryConstructor =
            "Lxaeroplus/feature/extensions/XaeroPlusCustomSettingEntry;<init>(Lxaeroplus/settings/XaeroPlusSetting;Lnet/minecraft/class_2561;Lxaero/lib/common/gui/widget/TooltipInfo;ZLjava/util/function/Supplier;IILjava/util/function/IntFunction;Ljava/util/function/Function;Ljava/util/function/BiConsumer;Ljava/util/function/BooleanSupplier;)V";

    /**
     * Fixed at constructor return and false for every setting that does not match, so the hooks
     * below pass their arguments through.
     */
    @Unique private boolean earth$minimapScale;

    @Inject(method = "<init>", at = @At("RETURN"), require = 0)
    private void earth$identifyScale(String name, String translationKey, String tooltip, class_304 key, double minimum,
            double maximum, double step, double initial, DoubleConsumer change, BooleanSupplier visibility,
            CallbackInfo callback) {
        // All three conditions must hold; for example, the same key with a step of 0.5 is not
        // taken over.
        earth$minimapScale = "xaeroplus.setting.minimap_scaling".equals(translationKey) && minimum == 1 && step == 1;
    }

    @Unique
    private boolean earth$usesEarthZoom() {
        // Checked again on each hook, so an entry built while framing is disabled gets XaeroPlus's
        // own slider.
        return earth$minimapScale && MinimapFraming.enabled();
    }

    @ModifyArg(method = "toXaeroSettingEntry", index = 4, require = 0,
            at = @At(value = "INVOKE", target = earth$entryConstructor))
    private Supplier<Double> earth$zoomValue(Supplier<Double> original) {
        return earth$usesEarthZoom() ? MinimapFraming::sliderCurrent : original;
    }

    @ModifyArg(method = "toXaeroSettingEntry", index = 6, require = 0,
            at = @At(value = "INVOKE", target = earth$entryConstructor))
    private int earth$addCloseupSteps(int last) {
        // Lets the slider run up to MinimapFraming's step count instead of the last step XaeroPlus
        // computed from its own range.
        return earth$usesEarthZoom() ? MinimapFraming.SLIDER_STEPS : last;
    }

    @ModifyArg(method = "toXaeroSettingEntry", index = 7, require = 0,
            at = @At(value = "INVOKE", target = earth$entryConstructor))
    private IntFunction<Double> earth$mapCloseupStep(IntFunction<Double> original) {
        if (!earth$usesEarthZoom()) return original;
        return MinimapFraming::sliderValue;
    }

    @ModifyArg(method = "toXaeroSettingEntry", index = 8, require = 0,
            at = @At(value = "INVOKE", target = earth$entryConstructor))
    private Function<Double, class_2561> earth$formatZoom(Function<Double, class_2561> original) {
        return earth$usesEarthZoom() ? MinimapFraming::label : original;
    }

    @ModifyArg(method = "toXaeroSettingEntry", index = 9, require = 0,
            at = @At(value = "INVOKE", target = earth$entryConstructor))
    private BiConsumer<Double, Double> earth$setZoom(BiConsumer<Double, Double> original) {
        // The previous value is ignored; only the new slider value reaches MinimapFraming.set.
        return earth$usesEarthZoom() ? (previous, value) -> MinimapFraming.set(value) : original;
    }

    /**
     * With no index or ordinal, this replaces the string of every TooltipInfo(String) built inside
     * toXaeroSettingEntry for the matched setting.
     */
    @ModifyArg(method = "toXaeroSettingEntry", require = 0,
            at = @At(value = "INVOKE", target = "Lxaero/lib/common/gui/widget/TooltipInfo;<init>(Ljava/lang/String;)V"))
    private String earth$rangeTooltip(String original) {
        return earth$usesEarthZoom() ? MinimapFraming.TOOLTIP : original;
    }
}
