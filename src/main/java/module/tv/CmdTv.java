/*
 * Turns TV control requests into MCU writes through ToolkitDev.writeMcu. Most channel and key
 * actions go out as three bytes, 0x01 0x02 or 0x01 0x04 followed by an action code. area and
 * channel use commands 0x43 and 0x42, and touch sends coordinate frames under 0xE3 and 0xE6. The
 * methods keep no state of their own and can be called in any order. cmdIn stores the only state,
 * a device handle in DataTv.sFdTvSignal, and only on one chip and platform pair.
 */
package module.tv;

import android.source.Util;

import app.canbus.CanBusState;
import chip.DataChip;
import dev.ToolkitDev;

/**
 * Sends everything as MCU data and is the only backend here that acts on setState and setRegion.
 */
public class CmdTv implements ICmdTv {
    /**
     * Command 67 is 0x43, and only the values 1 and 0 ever go out with it.
     */
    @Override
    public void area(int state) {
        // Any state other than 1 sends 0.
        if (state == 1) {
            ToolkitDev.writeMcu(67, 1);
        } else {
            ToolkitDev.writeMcu(67, 0);
        }

    }

    // TX: 0x01 0x02 0x0a
    @Override
    public void nextChannel() {
        ToolkitDev.writeMcu(1, 2, 10);
    }

    // TX: 0x01 0x02 0x09
    @Override
    public void prevChannel() {
        ToolkitDev.writeMcu(1, 2, 9);
    }

    // TX: 0x01 0x02 0x02
    @Override
    public void search() {
        ToolkitDev.writeMcu(1, 2, 2);
    }

    // TX: 0x01 0x02 0x0b
    @Override
    public void format() {
        ToolkitDev.writeMcu(1, 2, 11);
    }

    // TX: 0x01 0x02 0x10
    @Override
    public void freqDown() {
        ToolkitDev.writeMcu(1, 2, 16);
    }

    // TX: 0x01 0x02 0x11
    @Override
    public void freqUp() {
        ToolkitDev.writeMcu(1, 2, 17);
    }

    @Override
    public void key(int mode) {
        // Modes 0-6 use sub-command 2. Modes 11-19 use sub-command 4 with bytes 49-57, and mode 20
        // sends 48. Modes 7-10 and values outside the cases send nothing.
        switch (mode) {
            case 0:
                ToolkitDev.writeMcu(1, 2, 37);
                break;
            case 1:
                ToolkitDev.writeMcu(1, 2, 38);
                break;
            case 2:
                ToolkitDev.writeMcu(1, 2, 39);
                break;
            case 3:
                ToolkitDev.writeMcu(1, 2, 40);
                break;
            case 4:
                ToolkitDev.writeMcu(1, 2, 41);
                break;
            case 5:
                // Modes 5 and 6 send 48 and 49, the same code bytes as modes 20 and 11 but under
                // sub-command 2 instead of 4.
                ToolkitDev.writeMcu(1, 2, 48);
                break;
            case 6:
                ToolkitDev.writeMcu(1, 2, 49);
                break;
            case 11:
                ToolkitDev.writeMcu(1, 4, 49);
                break;
            case 12:
                ToolkitDev.writeMcu(1, 4, 50);
                break;
            case 13:
                ToolkitDev.writeMcu(1, 4, 51);
                break;
            case 14:
                ToolkitDev.writeMcu(1, 4, 52);
                break;
            case 15:
                ToolkitDev.writeMcu(1, 4, 53);
                break;
            case 16:
                ToolkitDev.writeMcu(1, 4, 54);
                break;
            case 17:
                ToolkitDev.writeMcu(1, 4, 55);
                break;
            case 18:
                ToolkitDev.writeMcu(1, 4, 56);
                break;
            case 19:
                ToolkitDev.writeMcu(1, 4, 57);
                break;
            case 20:
                ToolkitDev.writeMcu(1, 4, 48);
                break;
            case 21:
                // Cases 21-26 reuse sub-command 2; 25 and 26 send the same bytes as sendCode128
                // and sendCode129.
                ToolkitDev.writeMcu(1, 2, 2);         // 0x01, 0x02, 0x02
                break;
            case 22:
                ToolkitDev.writeMcu(1, 2, 0);         // 0x01, 0x02, 0x00
                break;
            case 23:
                ToolkitDev.writeMcu(1, 2, 19);        // 0x01, 0x02, 0x13
                break;
            case 24:
                ToolkitDev.writeMcu(1, 2, 18);        // 0x01, 0x02, 0x12
                break;
            case 25:
                this.nextChannel();                             // 0x01, 0x02, 0x0a
                break;
            case 26:
                this.prevChannel();                             // 0x01, 0x02, 0x09
        }

    }

    @Override
    public void tvType(int type) {
        // Values outside 0-3 send nothing.
        switch (type) {
            case 0:
                // Types 0 to 3 map to codes 0xA0 to 0xA3.
                ToolkitDev.writeMcu(1, 2, 160);
                break;
            case 1:
                ToolkitDev.writeMcu(1, 2, 161);
                break;
            case 2:
                ToolkitDev.writeMcu(1, 2, 162);
                break;
            case 3:
                ToolkitDev.writeMcu(1, 2, 163);
        }
    }

    @Override
    public void touch(int mode, int x, int y) {
        // Only the low 16 bits of the last source are compared.
        int source = CanBusState.lastSource;
        // lastSource is read once into source, so both comparisons see the same value.
        if ((source & '\uffff') == 309 || (source & '\uffff') == 61) {
            // scale from 800x480 to 1280x720
            x = x * 1280 / 800;
            y = y * 720 / 480;
            if (mode == 0) {
                // Coordinates go low byte first, then high byte. The final byte is 1 for mode 0
                // and 0 for mode 1, and mode 2 sends no such frame.
                ToolkitDev.writeMcu(227, 160, 5, x & 255, x >> 8 & 255, y & 255,
                        y >> 8 & 255, 1);
            } else if (mode == 1) {
                ToolkitDev.writeMcu(227, 160, 5, x & 255, x >> 8 & 255, y & 255,
                        y >> 8 & 255, 0);
            }
        }

        // Modes 0 and 2 send the coordinates high byte first, mode 1 sends a fixed frame, and
        // other modes send nothing here.
        if (mode != 0 && mode != 2) {
            if (mode == 1) {
                ToolkitDev.writeMcu(230, 170, 170, 170, 170);
            }
        } else {
            // x and y are the scaled values when the source matched and the raw ones otherwise.
            // For x = 640 the bytes are 0x02 0x80, the reverse of the 227 frame's 0x80 0x02.
            ToolkitDev.writeMcu(230, x >> 8 & 255, x & 255,
                    y >> 8 & 255, y & 255);
        }

    }

    @Override
    public void channel(int value) {
        // value is passed on as given, with no range check here.
        ToolkitDev.writeMcu(66, value);
    }

    @Override
    public void cmdIn() {
        // The device is opened only for chip code 1 with model 3, and the handle is kept in
        // DataTv.sFdTvSignal.
        if (DataChip.getChipId() == 1 && DataChip.getPlatformId() == 3) {
            DataTv.sFdTvSignal = Util.openDev(3);
        }

    }

    /**
     * Does nothing, so a handle opened by cmdIn stays in DataTv.sFdTvSignal.
     */
    @Override
    public void cmdOut() {
    }
}
