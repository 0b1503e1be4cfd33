// Stand-in for XaeroPlus's BooleanSetting: an on/off setting.
package xaeroplus.settings;

public class BooleanSetting {
    private boolean value;

    public BooleanSetting(boolean defaultValue) { this.value = defaultValue; }

    public boolean get() { return value; }

    public void setValue(boolean value) { this.value = value; }
}
