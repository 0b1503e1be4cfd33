// Stand-in for XaeroPlus's XaeroPlusCustomSettingEntry: a Xaero settings entry made from a XaeroPlus setting.
package xaeroplus.feature.extensions;

import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Supplier;
import net.minecraft.class_2561;
import xaero.lib.client.gui.CustomSettingEntry;
import xaero.lib.common.gui.widget.TooltipInfo;
import xaeroplus.settings.XaeroPlusSetting;

public class XaeroPlusCustomSettingEntry extends CustomSettingEntry {
    private final XaeroPlusSetting setting;

    public <T> XaeroPlusCustomSettingEntry(XaeroPlusSetting setting, class_2561 name, TooltipInfo tooltip, boolean slider,
            Supplier<T> current, int minIndex, int maxIndex, IntFunction<T> indexReader,
            Function<T, class_2561> namer, BiConsumer<T, T> onChange, BooleanSupplier active) {
        super(() -> false, name, tooltip, slider, current, minIndex, maxIndex, indexReader, namer, onChange, active);
        this.setting = setting;
    }
}
