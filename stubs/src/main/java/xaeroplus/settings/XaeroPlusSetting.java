// Stand-in for XaeroPlus's XaeroPlusSetting: a named setting with its lang keys, key binding and visibility.
package xaeroplus.settings;

import java.util.function.BooleanSupplier;
import net.minecraft.class_304;

public abstract class XaeroPlusSetting {
    protected final String name;
    protected final String translationKey;
    protected final String tooltipKey;
    protected final class_304 keyBinding;
    protected final BooleanSupplier visibility;

    protected XaeroPlusSetting(String name, String translationKey, String tooltipKey, class_304 keyBinding,
            BooleanSupplier visibility) {
        this.name = name;
        this.translationKey = translationKey;
        this.tooltipKey = tooltipKey;
        this.keyBinding = keyBinding;
        this.visibility = visibility;
    }
}
