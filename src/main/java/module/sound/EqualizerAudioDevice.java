/*
 * Adds nothing to AudioDevice; a subclass must pass its band and parameter counts straight through
 * to the AudioDevice constructor.
 */
package module.sound;

/**
 * The audio-device type app.control2.VideoBoardDevice.configAudioDevice gives balance offsets to
 * (its only caller). No class of the tree extends it.
 */
public abstract class EqualizerAudioDevice extends AudioDevice {
    public EqualizerAudioDevice(int bandCount, int paramCount) {
        super(bandCount, paramCount);
    }
}
