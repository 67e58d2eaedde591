/*
 * Turns each disc-player command into an MCU write through ToolkitDev.writeMcu. Key commands send
 * the three values 1, 1 and a key code, while touch sends a frame led by 230 that carries both
 * coordinates. Extending ICmdDvd.BaseDvd leaves tick as an empty call. Only playPause reads
 * DataDvd state and only switch2Media writes it; every other method either sends a fixed code or
 * does nothing.
 */
package module.dvd;

import dev.ToolkitDev;

/**
 * Sends each key as MCU data through ToolkitDev. Angle, A-B, play time, cmdIn, cmdOut and the
 * MCU's frames do nothing.
 */
public class CmdDvdToMcu extends ICmdDvd.BaseDvd {
    @Override
    public void angle() {
    }

    @Override
    public void areaAb() {
    }

    @Override
    public void cmdIn() {
    }

    @Override
    public void cmdOut() {
    }

    /**
     * The requested time is dropped, so no seek reaches the MCU.
     */
    @Override
    public void playTime(int i) {
    }

    @Override
    public void subt() {
        ToolkitDev.writeMcu(1, 1, 11);
    }

    /**
     * Frames arriving from the MCU are ignored; buf, offset and length are never read.
     */
    @Override
    public void cmdFromMcu(byte[] buf, int offset, int length) {
    }

    @Override
    public void next() {
        ToolkitDev.writeMcu(1, 1, 8);
    }

    @Override
    public void touch(int x, int y) {
        // Each value is split into two big-endian bytes, and only the low 16 bits survive. For
        // example, x = 300 is sent as 1, 44.
        ToolkitDev.writeMcu(230, (x >> 8) & 255, x & 255, (y >> 8) & 255, y & 255);
    }

    @Override
    public void track(int digit) {
        // Only 0 through 10 are accepted and sent as digit + 48, so 0 becomes 48 and 10 becomes
        // 58. Other values are dropped.
        if (digit > -1 && digit < 11) {
            ToolkitDev.writeMcu(1, 1, digit + 48);
        }
    }

    @Override
    public void stop() {
        ToolkitDev.writeMcu(1, 1, 4);
    }

    @Override
    public void random(int data) {
        // The channel value is ignored; every call sends the same key.
        ToolkitDev.writeMcu(1, 1, 14);
    }

    @Override
    public void title() {
        ToolkitDev.writeMcu(1, 1, 9);
    }

    @Override
    public void prev() {
        ToolkitDev.writeMcu(1, 1, 7);
    }

    @Override
    public void ff() {
        ToolkitDev.writeMcu(1, 1, 6);
    }

    @Override
    public void sound() {
        ToolkitDev.writeMcu(1, 1, 16);
    }

    @Override
    public void menu() {
        ToolkitDev.writeMcu(1, 1, 10);
    }

    @Override
    public void eject() {
        // Sent without checking any DataDvd state.
        ToolkitDev.writeMcu(1, 1, 32);
    }

    @Override
    public void switch2Device(int data) {
        // The mode value is ignored; every call sends the same key.
        ToolkitDev.writeMcu(1, 1, 12);
    }

    @Override
    public void repeat() {
        ToolkitDev.writeMcu(1, 1, 13);
    }

    @Override
    public void play() {
        // play sends 2 and pause sends 3, the same two codes that playPause picks between.
        ToolkitDev.writeMcu(1, 1, 2);
    }

    @Override
    public void pause() {
        ToolkitDev.writeMcu(1, 1, 3);
    }

    @Override
    public void fb() {
        ToolkitDev.writeMcu(1, 1, 5);
    }

    @Override
    public void setup() {
        ToolkitDev.writeMcu(1, 1, 42);
    }

    @Override
    public void zoom() {
        ToolkitDev.writeMcu(1, 1, 21);
    }

    @Override
    public void playPause() {
        // Sends the menu code 3 while playingFlag is nonzero, and the title code 2 otherwise.
        if (DataDvd.sExistDiscOnDvd != 0) {
            // Taken when DataDvd.sExistDiscOnDvd is nonzero, and sends the same code as pause().
            ToolkitDev.writeMcu(1, 1, 3);
        } else {
            // With DataDvd.sExistDiscOnDvd at 0, the code that play() sends goes out instead.
            ToolkitDev.writeMcu(1, 1, 2);
        }
    }

    @Override
    public void switch2Media(int mode) {
        // speedMode changes only for modes 1 to 3. Any other value sends nothing and leaves
        // speedMode unchanged.
        switch (mode) {
            case 1:
                // Each mode is stored in DataDvd.sListMediaType before its key is sent, and the
                // key is mode + 16: 1 sends 17, 2 sends 18 and 3 sends 19.
                DataDvd.sListMediaType = mode;
                ToolkitDev.writeMcu(1, 1, 17);
                return;
            case 2:
                DataDvd.sListMediaType = mode;
                ToolkitDev.writeMcu(1, 1, 18);
                return;
            case 3:
                DataDvd.sListMediaType = mode;
                ToolkitDev.writeMcu(1, 1, 19);
                return;
            default:
                return;
        }
    }
}
