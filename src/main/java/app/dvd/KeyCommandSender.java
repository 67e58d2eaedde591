package app.dvd;

import dev.ToolkitDev;

/**
 * Sends each key as MCU data through ToolkitDev. Play, pause, volume, start, stop and raw
 * packets do nothing.
 */
public class KeyCommandSender extends DiscCommands {
    @Override
    public void sendPlayKey() {
    }

    @Override
    public void sendPauseKey() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void sendVolume(int i) {
    }

    @Override
    public void sendSelectKey() {
        ToolkitDev.writeMcu(1, 1, 11);
    }

    @Override
    public void handleRawPacket(byte[] buf, int offset, int length) {
    }

    @Override
    public void sendFastForwardKey() {
        ToolkitDev.writeMcu(1, 1, 8);
    }

    @Override
    public void sendSeekPosition(int x, int y) {
        // Each value is split into two big-endian bytes, and only the low 16 bits survive. For
        // example, x = 300 is sent as 1, 44.
        ToolkitDev.writeMcu(230, (x >> 8) & 255, x & 255, (y >> 8) & 255, y & 255);
    }

    @Override
    public void sendDigitKey(int digit) {
        // Only 0 through 10 are accepted and sent as digit + 48, so 0 becomes 48 and 10 becomes
        // 58. Other values are dropped.
        if (digit > -1 && digit < 11) {
            ToolkitDev.writeMcu(1, 1, digit + 48);
        }
    }

    @Override
    public void sendPowerKey() {
        ToolkitDev.writeMcu(1, 1, 4);
    }

    @Override
    public void sendAudioChannel(int data) {
        // The channel value is ignored; every call sends the same key.
        ToolkitDev.writeMcu(1, 1, 14);
    }

    @Override
    public void sendRepeatToggle() {
        ToolkitDev.writeMcu(1, 1, 9);
    }

    @Override
    public void sendRewindKey() {
        ToolkitDev.writeMcu(1, 1, 7);
    }

    @Override
    public void sendPrevKey() {
        ToolkitDev.writeMcu(1, 1, 6);
    }

    @Override
    public void sendSetupKey() {
        ToolkitDev.writeMcu(1, 1, 16);
    }

    @Override
    public void sendSubtitleKey() {
        ToolkitDev.writeMcu(1, 1, 10);
    }

    @Override
    public void sendEjectKey() {
        ToolkitDev.writeMcu(1, 1, 32);
    }

    @Override
    public void sendRepeatMode(int data) {
        // The mode value is ignored; every call sends the same key.
        ToolkitDev.writeMcu(1, 1, 12);
    }

    @Override
    public void sendSlowKey() {
        ToolkitDev.writeMcu(1, 1, 13);
    }

    @Override
    public void sendTitleKey() {
        ToolkitDev.writeMcu(1, 1, 2);
    }

    @Override
    public void sendMenuKey() {
        ToolkitDev.writeMcu(1, 1, 3);
    }

    @Override
    public void sendNextKey() {
        ToolkitDev.writeMcu(1, 1, 5);
    }

    @Override
    public void sendStep() {
        ToolkitDev.writeMcu(1, 1, 42);
    }

    @Override
    public void sendStopKey() {
        ToolkitDev.writeMcu(1, 1, 21);
    }

    @Override
    public void sendAngleKey() {
        // Sends the menu code 3 while playingFlag is nonzero, and the title code 2 otherwise.
        if (DeviceCommands.playingFlag != 0) {
            ToolkitDev.writeMcu(1, 1, 3);
        } else {
            ToolkitDev.writeMcu(1, 1, 2);
        }
    }

    @Override
    public void sendSpeed(int mode) {
        // speedMode changes only for modes 1 to 3. Any other value sends nothing and leaves
        // speedMode unchanged.
        switch (mode) {
            case 1:
                DeviceCommands.speedMode = mode;
                ToolkitDev.writeMcu(1, 1, 17);
                return;
            case 2:
                DeviceCommands.speedMode = mode;
                ToolkitDev.writeMcu(1, 1, 18);
                return;
            case 3:
                DeviceCommands.speedMode = mode;
                ToolkitDev.writeMcu(1, 1, 19);
                return;
            default:
                return;
        }
    }
}
