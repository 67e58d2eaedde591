package module.sound;

/**
 * A sound chip that holds the chip's serial port: C_051_HYI sets up no TPMS device on that port
 * while the audio device is one. No file of the tree holds this class or a device of this kind, so
 * it is written from its caller and nothing implements it yet.
 */
public interface ChipSoundDevice {
}
