/*
 * Implements ICmdTv by wrapping each command byte in a six-value frame with a trailing checksum
 * and writing it through ToolkitDev.write8288; only the aspect type still goes out as an MCU
 * write. cmdIn adds a repeating frame task to EqChannels.timerU along with previous and next key
 * hooks, and cmdOut removes all three by instance, so the two calls must be paired. Key modes,
 * channel numbers and channel steps all pass through sendFrame and share its layout.
 */
package module.tv;

import module.main.DataMain;
import app.sound.EqChannels;
import dev.EventReceiver;
import dev.ToolkitDev;

/**
 * Sends commands as I2C frames and, while started, also has a periodic frame task on timerU.
 */
public class CmdTvDTMBy8288 implements ICmdTv {
    /**
     * Assigned in the instance initializer below, which Java runs before any constructor body, so
     * both are set before cmdIn can register them.
     */
    public Runnable offTask;
    public Runnable onTask;
    /**
     * timerU gets this task with argument 1. Each run writes the three values 0, 205 and 5, not a
     * checksummed frame.
     */
    public Runnable sendTask = new Runnable() {
        @Override
        public void run() {
            ToolkitDev.write8288(0, 205, 5);
        }
    };

    {
        // As in CmdTvDTM, the mute key sends 129 and the gain key sends 128, each only while the
        // current app id is 6.
        this.onTask = new Runnable() {
            @Override
            public void run() {
                if (DataMain.sAppId == 6) {
                    CmdTvDTMBy8288.this.prevChannel();
                }

            }
        };
        // Hooked to NE_NEXT by cmdIn, so the next key frames 128 through nextChannel.
        this.offTask = new Runnable() {
            @Override
            public void run() {
                if (DataMain.sAppId == 6) {
                    CmdTvDTMBy8288.this.nextChannel();
                }

            }
        };
    }

    // frame: 0, 0xcc, 0xa5, code, 0x2a, checksum of the last three bytes
    public final void sendFrame(int code) {
        // A new array is built on every call, so frames from different calls never share storage.
        // For channel(9), code 153 gives 165 + 153 + 42 = 360, and the checksum is 104.
        int[] frame = new int[]{0, 204, 165, code, 42, 0};
        // Addition binds tighter than &, so the whole sum is masked. For code 128, 165+128+42 =
        // 335, and 335 & 255 = 79.
        frame[5] = frame[2] + frame[3] + frame[4] & 255;
        ToolkitDev.write8288(frame);
    }

    @Override
    public void nextChannel() {
        this.sendFrame(128);
    }

    @Override
    public void prevChannel() {
        this.sendFrame(129);
    }

    /**
     * Frequency stepping, search, format, area and touch are empty in this backend and write
     * nothing.
     */
    @Override
    public void freqUp() {
    }

    @Override
    public void freqDown() {
    }

    @Override
    public void key(int mode) {
        // Same mode-to-byte table as CmdTvDTM.selectMode, sent framed; values outside 0-20 send
        // nothing.
        switch (mode) {
            // For example, mode 7 frames 155 with checksum (165 + 155 + 42) & 255 = 106.
            case 0:
                this.sendFrame(131);
                break;
            case 1:
                this.sendFrame(128);
                break;
            case 2:
                this.sendFrame(130);
                break;
            case 3:
                this.sendFrame(129);
                break;
            case 4:
                this.sendFrame(159);
                break;
            case 5:
                this.sendFrame(133);
                break;
            case 6:
                this.sendFrame(135);
                break;
            case 7:
                this.sendFrame(155);
                break;
            case 8:
                this.sendFrame(158);
                break;
            case 9:
                this.sendFrame(137);
                break;
            case 10:
                this.sendFrame(196);
                break;
            case 11:
                this.sendFrame(145);
                break;
            case 12:
                this.sendFrame(146);
                break;
            case 13:
                this.sendFrame(147);
                break;
            case 14:
                this.sendFrame(148);
                break;
            case 15:
                this.sendFrame(149);
                break;
            case 16:
                this.sendFrame(150);
                break;
            case 17:
                this.sendFrame(151);
                break;
            case 18:
                this.sendFrame(152);
                break;
            case 19:
                this.sendFrame(153);
                break;
            case 20:
                this.sendFrame(144);
        }

    }

    @Override
    public void search() {
    }

    /**
     * channel(0) writes the frame 0, 204, 165, 144, 42, 95, since 351 & 255 = 95.
     */
    @Override
    public void channel(int value) {
        // Unchecked: value 0 frames 144 and value 9 frames 153.
        this.sendFrame(value + 144);
    }

    @Override
    public void cmdIn() {
        // stop removes all three tasks by these same instances, so they must not be replaced
        // between start and stop.
        EqChannels.timerU.addNotify(this.sendTask, 1);
        EventReceiver.NE_PREV.addNotify(this.onTask, 0);
        EventReceiver.NE_NEXT.addNotify(this.offTask, 0);
    }

    @Override
    public void cmdOut() {
        // Removing the timer task stops the periodic 0, 205, 5 writes once the backend is
        // detached.
        EqChannels.timerU.removeNotify(this.sendTask);
        EventReceiver.NE_PREV.removeNotify(this.onTask);
        EventReceiver.NE_NEXT.removeNotify(this.offTask);
    }

    @Override
    public void format() {
    }

    @Override
    public void area(int state) {
    }

    @Override
    public void touch(int mode, int x, int y) {
    }

    @Override
    public void tvType(int type) {
        // Aspect mode goes out as MCU data, not as an I2C frame, matching the other backends.
        switch (type) {
            // Type n writes 160 + n, the same values that CmdTvDTM.tvType writes.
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
}
