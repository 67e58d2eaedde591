/*
 * Keeps named audio and bluetooth permission flags in one map under the prefixed keys "audio_" and
 * "bluetooth_", and answers queries through a shared static instance. A query is true when no gate
 * is set or the gate reports open, when no flag was stored for that name, or when the stored flag
 * is true. Only a stored false behind a closed gate gives false.
 */
package base;

import java.util.HashMap;

public class ModuleLicense {
    public static ModuleLicense instance = new ModuleLicense();
    public final HashMap<String, Boolean> flags = new HashMap<>();
    public FlagGate gate;

    public ModuleLicense() {
        initDefaults();
    }

    public static ModuleLicense getLicense() {
        return instance;
    }

    public void setAudioFlag(String name, boolean enabled) {
        flags.put("audio_" + name, enabled);
    }

    public void addBluetoothLicense(String name, boolean enabled) {
        flags.put("bluetooth_" + name, enabled);
    }

    public boolean audioLicense(String name) {
        String key = "audio_" + name;
        // For example, with a closed gate, audioLicense("9") is true while the key audio_9 is
        // absent, and becomes false only after setAudioFlag("9", false).
        return isGated() || !flags.containsKey(key) || flags.get(key).booleanValue();
    }

    public boolean bluetoothLicense(String name) {
        String key = "bluetooth_" + name;
        return isGated() || !flags.containsKey(key) || flags.get(key).booleanValue();
    }

    public void initDefaults() {
        setAudioFlag("2313", true);
        setAudioFlag("3702", true);
        setAudioFlag("7602", true);
        setAudioFlag("32107", true);
        setAudioFlag("8288", true);
        addBluetoothLicense("0", true);
        addBluetoothLicense("1", true);
        addBluetoothLicense("3", true);
        addBluetoothLicense("4", true);
        addBluetoothLicense("5", true);
        addBluetoothLicense("6", true);
    }

    public final boolean isGated() {
        // With no gate set this is true, so every query passes until setGate installs a gate that
        // reports closed.
        return gate == null || gate.isOpen();
    }

    public void setGate(FlagGate gate) {
        this.gate = gate;
    }

    public interface FlagGate {
        boolean isOpen();
    }
}
