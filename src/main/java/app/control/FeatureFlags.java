package app.control;

import java.util.HashMap;

public class FeatureFlags {
    public static FeatureFlags instance = new FeatureFlags();
    public final HashMap<String, Boolean> flags = new HashMap<>();
    public FlagGate gate;

    public FeatureFlags() {
        initDefaults();
    }

    public static FeatureFlags getInstance() {
        return instance;
    }

    public void setAudioFlag(String name, boolean enabled) {
        flags.put("audio_" + name, enabled);
    }

    public void setBluetoothFlag(String name, boolean enabled) {
        flags.put("bluetooth_" + name, enabled);
    }

    public boolean isAudioEnabled(String name) {
        String key = "audio_" + name;
        return isGated() || !flags.containsKey(key) || flags.get(key).booleanValue();
    }

    public boolean isBluetoothEnabled(String name) {
        String key = "bluetooth_" + name;
        return isGated() || !flags.containsKey(key) || flags.get(key).booleanValue();
    }

    public void initDefaults() {
        setAudioFlag("2313", true);
        setAudioFlag("3702", true);
        setAudioFlag("7602", true);
        setAudioFlag("32107", true);
        setAudioFlag("8288", true);
        setBluetoothFlag("0", true);
        setBluetoothFlag("1", true);
        setBluetoothFlag("3", true);
        setBluetoothFlag("4", true);
        setBluetoothFlag("5", true);
        setBluetoothFlag("6", true);
    }

    public final boolean isGated() {
        return gate == null || gate.isOpen();
    }

    public void setGate(FlagGate gate) {
        this.gate = gate;
    }

    public interface FlagGate {
        boolean isOpen();
    }
}
