// Stand-in for XaeroPlus's DoubleSetting: a number from min to max in steps, shown as a Xaero settings slider.
package xaeroplus.settings;

import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleConsumer;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import xaero.lib.common.gui.widget.TooltipInfo;
import xaeroplus.feature.extensions.XaeroPlusCustomSettingEntry;

public class DoubleSetting extends XaeroPlusSetting {
    private final double min;
    private final double max;
    private final double step;
    private final DoubleConsumer change;
    private double value;

    private DoubleSetting(String name, String translationKey, String tooltipKey, class_304 keyBinding, double min,
            double max, double step, double defaultValue, DoubleConsumer change, BooleanSupplier visibility) {
        super(name, translationKey, tooltipKey, keyBinding, visibility);
        this.min = min;
        this.max = max;
        this.step = step;
        this.change = change;
        this.value = defaultValue;
    }

    public double getValue() { return value; }

    public void setValue(double value) {
        this.value = value;
        if (change != null) change.accept(value);
    }

    public XaeroPlusCustomSettingEntry toXaeroSettingEntry() {
        return new XaeroPlusCustomSettingEntry(this, class_2561.method_43471(translationKey),
                new TooltipInfo(tooltipKey), true, this::getValue, 0, (int) Math.round((max - min) / step),
                index -> min + index * step,
                shown -> class_2561.method_43470(String.format(Locale.ROOT, "%.2f", shown)),
                (previous, chosen) -> setValue(chosen), visibility);
    }
}
