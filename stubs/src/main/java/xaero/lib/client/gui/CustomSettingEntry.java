// Stand-in for Xaero Lib's CustomSettingEntry: a slider (or button) over the indices minIndex..maxIndex; the
// index of the current value is found by equality, and moving to an index passes its value to onChange. The
// class is not generic; its constructor is, over the type of the values.
package xaero.lib.client.gui;

import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Supplier;
import net.minecraft.class_2561;
import xaero.lib.common.gui.widget.TooltipInfo;

public class CustomSettingEntry implements ISettingEntry {
    private final BooleanSupplier locked;
    private final class_2561 name;
    private final TooltipInfo tooltip;
    private final boolean slider;
    private final Supplier<?> current;
    private final int minIndex;
    private final int maxIndex;
    private final IntFunction<?> indexReader;
    private final Function<Object, class_2561> namer;
    private final BiConsumer<Object, Object> onChange;
    private final BooleanSupplier active;

    @SuppressWarnings("unchecked")
    public <T> CustomSettingEntry(BooleanSupplier locked, class_2561 name, TooltipInfo tooltip, boolean slider,
            Supplier<T> current, int minIndex, int maxIndex, IntFunction<T> indexReader,
            Function<T, class_2561> namer, BiConsumer<T, T> onChange, BooleanSupplier active) {
        this.locked = locked;
        this.name = name;
        this.tooltip = tooltip;
        this.slider = slider;
        this.current = current;
        this.minIndex = minIndex;
        this.maxIndex = maxIndex;
        this.indexReader = indexReader;
        this.namer = (Function<Object, class_2561>) namer;
        this.onChange = (BiConsumer<Object, Object>) onChange;
        this.active = active;
    }

    @Override
    public class_2561 getMessage() {
        return class_2561.method_43470(name + ": " + namer.apply(current.get()));
    }

    public TooltipInfo getTooltip() { return tooltip; }
    public boolean isSlider() { return slider; }
    public int getMaxIndex() { return maxIndex; }
    public boolean isActive() { return !locked.getAsBoolean() && active.getAsBoolean(); }

    /** The index whose value equals the current one; minIndex when none does. */
    public int getIndex() {
        Object value = current.get();
        for (int i = minIndex; i <= maxIndex; i++) if (Objects.equals(indexReader.apply(i), value)) return i;
        return minIndex;
    }

    /** Host side: the player moves the slider (or clicks the button) to an index. */
    public void select(int index) {
        if (!isActive()) return;
        Object previous = current.get();
        onChange.accept(previous, indexReader.apply(Math.max(minIndex, Math.min(maxIndex, index))));
    }
}
