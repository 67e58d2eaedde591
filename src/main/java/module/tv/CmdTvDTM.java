/*
 * Implements ICmdTv by sending one-byte commands through ToolkitDev.sendSimpleCommand, while the
 * aspect type goes out as an MCU write instead. cmdIn hooks two tasks onto the previous and next
 * key notifiers, and cmdOut removes those same instances, so each cmdIn needs a matching cmdOut.
 * Both tasks act only while DataMain.sAppId is 6 and call prevChannel and nextChannel, so a key
 * press sends the same byte as a direct channel step. Area, touch, frequency, search and format
 * calls are empty and send nothing.
 */
package module.tv;

import module.main.DataMain;
import dev.EventReceiver;
import dev.ToolkitDev;

/**
 * Sends single-byte commands. setState, setRegion and the 16, 17, 2 and 11 codes do nothing.
 */
public class CmdTvDTM implements ICmdTv {
    /**
     * Registered on the gain key by start and sends 128 only while the current app id is 6.
     */
    public Runnable tvEnterTask = new Runnable() {
        @Override
        public void run() {
            // The app id is tested on each press rather than at registration, so the task stays
            // hooked while another app is in front and just sends nothing.
            if (DataMain.sAppId == 6) {
                CmdTvDTM.this.nextChannel();
            }
        }
    };
    /**
     * Registered on the mute key by start and sends 129 only while the current app id is 6.
     */
    public Runnable tvStartTask = new Runnable() {
        @Override
        public void run() {
            if (DataMain.sAppId == 6) {
                // Goes through prevChannel, so this key sends the same 129 as key mode 3.
                CmdTvDTM.this.prevChannel();
            }
        }
    };

    // --------------------------------------------------------------------------
    // 128(0x80), 0x80
    // 129(0x81), 0x81
    // 130(0x82), 0x82
    // 131(0x83), 0x83
    // 133(0x85), 0x85
    // 135(0x87), 0x87
    // 137(0x89), 0x89
    // --------------------------------------------------------------------------
    // 144(0x90), 0x90
    // 145(0x91), 0x91
    // 146(0x92), 0x92
    // 147(0x93), 0x93
    // 148(0x94), 0x94
    // 149(0x95), 0x95
    // --------------------------------------------------------------------------
    // 155(0x9B), 0x9B
    // 158(0x9E), 0x9E
    // 159(0x9F), 0x9F
    // --------------------------------------------------------------------------
    // 196(0xC4), 0xC4
    // 153(0x99), 0x99
    @Override
    public void key(int mode) {
        // Modes map to command bytes out of numeric order, so mode 0 sends 131 and mode 1 sends
        // 128. Values outside 0-20 send nothing. CmdTvDTMBy8288.selectMode uses the same table, so keep
        // the two aligned.
        switch (mode) {
            // For example, mode 4 sends 159 and mode 10 sends 196; each case sends exactly one
            // byte and then leaves the switch.
            case 0:
                ToolkitDev.sendSimpleCommand(131);
                break;
            case 1:
                ToolkitDev.sendSimpleCommand(128);
                break;
            case 2:
                ToolkitDev.sendSimpleCommand(130);
                break;
            case 3:
                ToolkitDev.sendSimpleCommand(129);
                break;
            case 4:
                ToolkitDev.sendSimpleCommand(159);
                break;
            case 5:
                ToolkitDev.sendSimpleCommand(133);
                break;
            case 6:
                ToolkitDev.sendSimpleCommand(135);
                break;
            case 7:
                ToolkitDev.sendSimpleCommand(155);
                break;
            case 8:
                ToolkitDev.sendSimpleCommand(158);
                break;
            case 9:
                ToolkitDev.sendSimpleCommand(137);
                break;
            case 10:
                ToolkitDev.sendSimpleCommand(196);
                break;
            // Modes 11 through 19 send 145 through 153, and mode 20 sends 144, which are the same
            // bytes that channel(1) through channel(9) and channel(0) produce.
            case 11:
                ToolkitDev.sendSimpleCommand(145);
                break;
            case 12:
                ToolkitDev.sendSimpleCommand(146);
                break;
            case 13:
                ToolkitDev.sendSimpleCommand(147);
                break;
            case 14:
                ToolkitDev.sendSimpleCommand(148);
                break;
            case 15:
                ToolkitDev.sendSimpleCommand(149);
                break;
            case 16:
                ToolkitDev.sendSimpleCommand(150);
                break;
            case 17:
                ToolkitDev.sendSimpleCommand(151);
                break;
            case 18:
                ToolkitDev.sendSimpleCommand(152);
                break;
            case 19:
                ToolkitDev.sendSimpleCommand(153);
                break;
            case 20:
                ToolkitDev.sendSimpleCommand(144);
        }

    }

    @Override
    public void tvType(int type) {
        // Same aspect frames as the other backends; values outside 0-3 send nothing.
        switch (type) {
            // Type n writes 160 + n as the value, so type 2 writes 162; the first two arguments
            // are the same for every type.
            case 0:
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

    /**
     * This method and the other empty ones below make this backend ignore area, touch, frequency,
     * search and format requests without error.
     */
    @Override
    public void area(int state) {
    }

    @Override
    public void touch(int mode, int x, int y) {
    }

    /**
     * There is no range check: value 12 sends 156, which no key mode uses, and a negative value
     * sends a number below 144.
     */
    @Override
    public void channel(int value) {
        // The sum is passed on unchecked: value 0 sends 144 and value 9 sends 153.
        ToolkitDev.sendSimpleCommand(value + 144);
    }

    /**
     * NE_PREV gets tvStartTask, which sends 129, and NE_NEXT gets tvEnterTask, which sends 128;
     * both are added with argument 0.
     */
    @Override
    public void cmdIn() {
        // stop removes the tasks by these same instances, so the fields must not be reassigned
        // while started. setModule stops the old backend before starting a new one.
        EventReceiver.NE_PREV.addNotify(this.tvStartTask, 0);
        EventReceiver.NE_NEXT.addNotify(this.tvEnterTask, 0);
    }

    @Override
    public void cmdOut() {
        // Each removal names the same field instance that cmdIn added.
        EventReceiver.NE_PREV.removeNotify(this.tvStartTask);
        EventReceiver.NE_NEXT.removeNotify(this.tvEnterTask);
    }

    @Override
    public void nextChannel() {
        // The same byte as key mode 1 and the next-key task.
        ToolkitDev.sendSimpleCommand(128);
    }

    @Override
    public void prevChannel() {
        // The same byte as key mode 3 and the previous-key task.
        ToolkitDev.sendSimpleCommand(129);

    }

    @Override
    public void freqDown() {
    }

    @Override
    public void freqUp() {
    }

    @Override
    public void search() {
    }

    @Override
    public void format() {
    }
}
