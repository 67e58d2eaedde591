/*
 * Adds nothing to AudioDevice; the constructor forwards the band and parameter counts unchanged to
 * the AudioDevice constructor.
 */
package module.sound;

/**
 * The audio-device type chip.Chip's externalFmCheck routes input 15 to (its only caller). No class
 * of the tree extends it.
 */
public abstract class StandardDevice extends AudioDevice {
    public StandardDevice(int bandCount, int paramCount) {
        super(bandCount, paramCount);
    }
}
