/*
 * Decodes incoming frames, each selected by its first byte, into numbered values pushed through
 * CanbusUpdater and HandlerMain, and sends short command packets to the MCU through ToolkitDev.
 * parseFrame first checks that the frame window holds every byte the chosen case will read, using
 * lastIndexRead, and only then indexes into it. Key press and release frames share matchIndex, so
 * a release sends the key code stored at the press. onInit hooks resetTask to the ACC-on event and
 * timeSyncTask to the per-second tick, and onRelease removes both and stops pollTask. resetTask
 * starts pollTask, which counts retryCount down while resending a handshake. reverseFlag, read
 * from frame 3, later chooses how frame 53 encodes the outside temperature.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import util.ModuleCallbackList;
import dev.ToolkitDev;
import module.canbus.HandlerCanbus;
import module.canbus.DataCanbus;

public class CarStatus extends BaseModule {
    // Pairs of {source code from the car, key code to send}
    public int[][] codeTable = new int[][]{new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 13}, new int[]{4, 3}, new int[]{5, 4}, new int[]{6, 2}, new int[]{7, 12}, new int[]{16, 1}, new int[]{17, 18}, new int[]{18, 5}, new int[]{19, 21}, new int[]{20, 6}, new int[]{32, 3}, new int[]{33, 4}, new int[]{34, 7}, new int[]{35, 8}, new int[]{36, 0}, new int[]{37, 2}, new int[]{38, 53}, new int[]{39, 11}, new int[]{40, 12}, new int[]{41, 54}};
    /**
     * 255 means no key is held; set when a press frame's source is found in codeTable, read and
     * reset by the next release frame.
     */
    public int matchIndex = 255;
    /**
     * Bit 0 of byte +6 in frame 3, the same bit published as code 37.
     */
    public int reverseFlag = 0;
    /**
     * Runs left for pollTask; resetTask and pollTask itself both restore it to 5.
     */
    public int retryCount = 0;
    public int sourceCode = 0;

    @Override
    public void cmd(int event, int[] values, float[] floats, String[] strings) {
        switch (event) {
            case 0:
                ToolkitDev.writeMcu(227, 134, 2, values[0], values[1]);
                return;
            case 1:
                ToolkitDev.writeMcu(227, 198, 3, values[0], values[1], values[2]);
                return;
            case 2:
                ToolkitDev.writeMcu(227, 135, 2, values[0], values[1]);
                return;
            default:
                return;
        }
    }

    @Override
    public void parseFrame(byte[] frame, int offset, int length) {
        // Comparing offset with frame.length - length, rather than offset + length with
        // frame.length, cannot overflow; with frame.length 10 and length 4 the offset may run from
        // 0 to 6.
        if (frame == null || offset < 0 || length < 1 || offset > frame.length - length) {
            return;
        }
        // lastIndexRead gives the highest relative index the case reads, so length must exceed it;
        // frame 3 reads offset+8 and needs length 9 or more.
        if (length <= lastIndexRead(frame[offset])) {
            return;
        }
        switch (frame[offset]) {
            case 2:
                // Byte +2 carries the source code and byte +3 the key state; byte +1 is not read
                // by this case.
                int value05 = frame[offset + 2];
                int value6 = frame[offset + 3];
                int sourceCodeRaw = value05 & 255;
                this.sourceCode = sourceCodeRaw;
                int j = 0;
                // When nothing matches, j ends at codeTable.length; source 35 stops at j 15 and
                // maps to key 8.
                while (j < this.codeTable.length) {
                    int[] item = this.codeTable[j];
                    if (this.sourceCode != item[0]) {
                        j++;
                    } else {
                        if (this.sourceCode != 0) {
                            this.matchIndex = j;
                        }
                        break;
                    }
                }
                int keyState = value6 & 255;
                // State 1 sends the key for this frame's own source with second argument 0;
                // unknown sources send nothing.
                if (keyState == 1) {
                    if (j < this.codeTable.length) {
                        CanbusKeys.sendKey(this.codeTable[j][1], 0);
                    }
                    return;
                }
                // State 0 sends the key saved at the press with second argument 1, even if this
                // frame names another source, then clears matchIndex so a repeated release sends
                // nothing; other states do nothing.
                if (keyState == 0) {
                    int released = this.matchIndex;
                    if (released < this.codeTable.length && released != 255) {
                        CanbusKeys.sendKey(this.codeTable[released][1], 1);
                    }
                    this.matchIndex = 255;
                }
                return;
            case 3:
                // Single bits of bytes +2, +3 and +6 and two-bit fields of byte +7 become separate
                // codes; some codes are published through updateValues with a one-element array.
                CanbusUpdater.updateValues(10, new int[]{(frame[offset + 2] >> 7) & 1});
                CanbusUpdater.updateValue(11, (frame[offset + 2] >> 6) & 1);
                CanbusUpdater.updateValue(12, (frame[offset + 2] >> 5) & 1);
                CanbusUpdater.updateValue(13, (frame[offset + 2] >> 3) & 1);
                CanbusUpdater.updateValue(14, (frame[offset + 2] >> 2) & 1);
                CanbusUpdater.updateValues(65, new int[]{(frame[offset + 3] >> 4) & 1});
                CanbusUpdater.updateValue(19, (frame[offset + 3] >> 6) & 1);
                CanbusUpdater.updateValue(20, (frame[offset + 3] >> 5) & 1);
                CanbusUpdater.updateValues(18, new int[]{(frame[offset + 6] >> 7) & 1});
                CanbusUpdater.updateValue(16, (frame[offset + 6] >> 6) & 1);
                // The property swaps which of bytes +4 and +5 feeds codes 27 and 28; in both
                // branches raw 0 becomes -2, raw 31 becomes -3, and any other value passes
                // unsigned, so 0x10 gives 16.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    if ((frame[offset + 4] & 255) == 0) {
                        CanbusUpdater.updateValue(28, -2);
                    } else if ((frame[offset + 4] & 255) == 31) {
                        CanbusUpdater.updateValue(28, -3);
                    } else {
                        CanbusUpdater.updateValue(28, frame[offset + 4] & 255);
                    }
                    if ((frame[offset + 5] & 255) == 0) {
                        CanbusUpdater.updateValue(27, -2);
                    } else if ((frame[offset + 5] & 255) == 31) {
                        CanbusUpdater.updateValue(27, -3);
                    } else {
                        CanbusUpdater.updateValue(27, frame[offset + 5] & 255);
                    }
                } else {
                    if ((frame[offset + 4] & 255) == 0) {
                        CanbusUpdater.updateValue(27, -2);
                    } else if ((frame[offset + 4] & 255) == 31) {
                        CanbusUpdater.updateValue(27, -3);
                    } else {
                        CanbusUpdater.updateValue(27, frame[offset + 4] & 255);
                    }
                    if ((frame[offset + 5] & 255) == 0) {
                        CanbusUpdater.updateValue(28, -2);
                    } else if ((frame[offset + 5] & 255) == 31) {
                        CanbusUpdater.updateValue(28, -3);
                    } else {
                        CanbusUpdater.updateValue(28, frame[offset + 5] & 255);
                    }
                }

                CanbusUpdater.updateValue(17, (frame[offset + 6] >> 5) & 1);
                CanbusUpdater.updateValue(66, (frame[offset + 6] >> 4) & 1);
                CanbusUpdater.updateValue(37, (frame[offset + 6] >> 0) & 1);
                this.reverseFlag = (frame[offset + 6] >> 0) & 1;
                // Byte 0xB4 gives 2 for code 31 (bits 7-6), 3 for code 32 (bits 5-4), 1 for code
                // 29 (bits 3-2) and 0 for code 30 (bits 1-0).
                CanbusUpdater.updateValues(29, new int[]{(frame[offset + 7] >> 2) & 3});
                CanbusUpdater.updateValue(30, (frame[offset + 7] >> 0) & 3);
                CanbusUpdater.updateValue(32, (frame[offset + 7] >> 4) & 3);
                CanbusUpdater.updateValue(31, (frame[offset + 7] >> 6) & 3);
                CanbusUpdater.updateValue(21, frame[offset + 8] & 255);
                return;
            case 4:
                // Each of the four rear bytes passes through encodeFilter as an unsigned value.
                HandlerMain.radarRl(CommandPackets.encodeFilter(frame[offset + 2] & 255));
                HandlerMain.radarRml(CommandPackets.encodeFilter(frame[offset + 3] & 255));
                HandlerMain.radarRmr(CommandPackets.encodeFilter(frame[offset + 4] & 255));
                HandlerMain.radarRr(CommandPackets.encodeFilter(frame[offset + 5] & 255));
                return;
            case 5:
                int w = frame[offset + 2] & 255;
                int m1 = frame[offset + 3] & 255;
                int t1 = frame[offset + 4] & 255;
                int t2 = frame[offset + 5] & 255;
                // All four front bytes zero calls radar(0); otherwise any change from the stored
                // front values while sHostBackcar is 0 calls radar(1), sets radarnum to 4 and
                // schedules countdownTask.
                if (w == 0 && m1 == 0 && t1 == 0 && t2 == 0) {
                    HandlerMain.radar(0);
                } else if ((CommandPackets.RadarFl != w || CommandPackets.RadarFml != m1 || CommandPackets.RadarFmr != t1 || CommandPackets.RadarFr != t2)
                        && DataMain.sHostBackcar == 0) {
                    HandlerMain.radar(1);
                    CommandPackets.radarnum = 4;
                    CanbusKeys.schedule(CommandPackets.countdownTask);
                }
                // The stored values are written only after the comparison, so the next frame is
                // compared against this one.
                CommandPackets.RadarFl = w;
                CommandPackets.RadarFml = m1;
                CommandPackets.RadarFmr = t1;
                CommandPackets.RadarFr = t2;
                HandlerMain.radarFl(CommandPackets.encodeFilter(frame[offset + 2] & 255));
                HandlerMain.radarFml(CommandPackets.encodeFilter(frame[offset + 3] & 255));
                HandlerMain.radarFmr(CommandPackets.encodeFilter(frame[offset + 4] & 255));
                HandlerMain.radarFr(CommandPackets.encodeFilter(frame[offset + 5] & 255));
                return;
            case 6:
                byte data = frame[offset + 2];

                // With sDriverOnRight 0, bit 6 goes to code 1 and bit 7 to code 2; otherwise the
                // two are swapped.
                if (DataCanbus.sDriverOnRight == 0) {
                    CanbusUpdater.updateValue(1, data >> 6 & 1);
                    CanbusUpdater.updateValue(2, data >> 7 & 1);
                } else {
                    CanbusUpdater.updateValue(1, data >> 7 & 1);
                    CanbusUpdater.updateValue(2, data >> 6 & 1);
                }
                CanbusUpdater.updateValue(3, data >> 4 & 1);
                CanbusUpdater.updateValue(4, data >> 5 & 1);
                CanbusUpdater.updateValue(5, data >> 3 & 1);
                CanbusUpdater.updateValue(0, data >> 2 & 1);
                return;
            case 10:
                // Bytes +3 and +4 are passed as signed bytes without masking; the third argument
                // is 0 when byte +2 is 1 and 1 for any other value.
                HandlerCanbus.HandguijNew2(frame[offset + 3], frame[offset + 4], (frame[offset + 2] & 255) == 1 ? 0 : 1, 4224);
                return;
            case 53:
                CanbusUpdater.updateValue(99, frame[offset + 3] & 255);
                // Big-endian 16-bit values; masking with 65280 drops the sign extension of the
                // shifted byte, so bytes 0x01, 0x2C give 300.
                CanbusUpdater.updateValue(100, (frame[offset + 4] << 8 & 65280) | (frame[offset + 5] & 255));
                CanbusUpdater.updateValue(101, (frame[offset + 6] << 8 & 65280) | (frame[offset + 7] & 255));
                // Big-endian 32-bit value from bytes +9 to +12; -16777216 is the mask 0xFF000000,
                // and the result is negative when byte +9 has its top bit set.
                CanbusUpdater.updateValues(102, new int[]{(frame[offset + 9] << 24 & -16777216) | (frame[offset + 10] << 16 & 16711680) | (frame[offset + 11] << 8 & 65280) | (frame[offset + 12] & 255)});
                int temp = frame[offset + 8] & 255;
                // Raw 40 gives 40*9+600 = 960 with bit 28 set when reverseFlag is 1, and 40*5+600
                // = 800 otherwise.
                if (this.reverseFlag == 1) {
                    HandlerMain.tempOut(((temp * 9) + 600) | 0x10000000);
                    return;
                } else {
                    HandlerMain.tempOut((temp * 5) + 600);
                    return;
                }
            case 54:
                // Bit 7 of byte +2, then a 24-bit big-endian value from bytes +4 to +6 and two
                // 16-bit values from +7/+8 and +9/+10.
                CanbusUpdater.updateValue(113, (frame[offset + 2] >> 7) & 1);
                CanbusUpdater.updateValue(114, frame[offset + 3] & 255);
                CanbusUpdater.updateValue(115, (frame[offset + 4] << 16 & 16711680) | (frame[offset + 5] << 8 & 65280) | (frame[offset + 6] & 255));
                CanbusUpdater.updateValue(116, (frame[offset + 7] << 8 & 65280) | (frame[offset + 8] & 255));
                CanbusUpdater.updateValue(117, (frame[offset + 9] << 8 & 65280) | (frame[offset + 10] & 255));
                CanbusUpdater.updateValue(118, frame[offset + 11] & 255);
                return;
            case 56:
                // Twenty-one bytes from +2 to +22 map one to one, unsigned, to codes 103-112 and
                // then 119-129, so length must be at least 23.
                CanbusUpdater.updateValue(103, frame[offset + 2] & 255);
                CanbusUpdater.updateValue(104, frame[offset + 3] & 255);
                CanbusUpdater.updateValue(105, frame[offset + 4] & 255);
                CanbusUpdater.updateValue(106, frame[offset + 5] & 255);
                CanbusUpdater.updateValue(107, frame[offset + 6] & 255);
                CanbusUpdater.updateValue(108, frame[offset + 7] & 255);
                CanbusUpdater.updateValue(109, frame[offset + 8] & 255);
                CanbusUpdater.updateValue(110, frame[offset + 9] & 255);
                CanbusUpdater.updateValue(111, frame[offset + 10] & 255);
                CanbusUpdater.updateValue(112, frame[offset + 11] & 255);
                CanbusUpdater.updateValue(119, frame[offset + 12] & 255);
                CanbusUpdater.updateValue(120, frame[offset + 13] & 255);
                CanbusUpdater.updateValue(121, frame[offset + 14] & 255);
                CanbusUpdater.updateValue(122, frame[offset + 15] & 255);
                CanbusUpdater.updateValue(123, frame[offset + 16] & 255);
                CanbusUpdater.updateValue(124, frame[offset + 17] & 255);
                CanbusUpdater.updateValue(125, frame[offset + 18] & 255);
                CanbusUpdater.updateValue(126, frame[offset + 19] & 255);
                CanbusUpdater.updateValue(127, frame[offset + 20] & 255);
                CanbusUpdater.updateValue(128, frame[offset + 21] & 255);
                CanbusUpdater.updateValue(129, frame[offset + 22] & 255);
                return;
            case 127:
                // Bytes after offset+1 are decoded with the platform default charset; a length of
                // 2 yields an empty string.
                String str = new String(frame, offset + 2, length - 2);
                CanbusUpdater.updateText(str);
                return;
        }
    }

    /**
     * A new case in parseFrame needs its highest read index here too, or the guard will not cover
     * it; the default of 0 only requires the command byte.
     */
    private static int lastIndexRead(byte command) {
        switch (command) {
            case 2: return 3;
            case 3: return 8;
            case 4: return 5;
            case 5: return 5;
            case 6: return 2;
            case 10: return 4;
            case 53: return 12;
            case 54: return 11;
            case 56: return 22;
            case 127: return 1;
            default: return 0;
        }
    }

    @Override
    public void onRelease() {
        // Undoes both registrations made in onInit and stops pollTask if it is still scheduled.
        EventMain.NE_ACC_ON.removeNotify(this.resetTask);
        CanbusKeys.unschedule(this.pollTask);
        HandlerCanbus.removeSecondTick(this.timeSyncTask);
    }

    @Override
    public void onInit() {
        EventMain.NE_ACC_ON.addNotify(this.resetTask, 1);

        this.settings.packages = new String[]{"com.valdetra.canbus"};
        this.settings.enabled = 1;
        this.settings.active = 1;
        this.settings.visible = 1;
        this.settings.mode = 0;
        // Orientation 1 is portrait and gives landscape 0; every other value, including undefined,
        // gives 1.
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            this.settings.landscape = 0;
        } else {
            this.settings.landscape = 1;
        }
        HandlerCanbus.addSecondTick(this.timeSyncTask);
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int mask) {
        // Codes 0 to 129 cover every code parseFrame publishes; the callback gets the current DATA
        // entry at once, and out-of-range codes are ignored.
        if (updateCode >= 0 && updateCode < 130) {
            ModuleCallbackList.update(callback, updateCode, DataCanbus.DATA[updateCode]);
        }
    }

    @Override
    public ModuleObject get(int event, int[] values, float[] floats, String[] strings) {
        // No event returns an object.
        return null;
    }

    public Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            // Arms pollTask and gives it a fresh count of 5.
            CanbusKeys.schedule(CarStatus.this.pollTask);
            CarStatus.this.retryCount = 5;
        }
    };
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // Decrementing before the check means a count of 5 gives four sends, at 4, 3, 2 and 1;
            // at 0 the task unschedules itself and restores 5.
            CarStatus.this.retryCount--;
            if (CarStatus.this.retryCount > 0) {
                // Sends the ACC state with command 129; command 132 follows with 18 for id 75 or
                // 17 for id 92, and any other id sends only the first.
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                if (DataCanbus.sCanbusId_H == 75) {
                    ToolkitDev.writeMcu(227, 132, 1, 18);
                } else if (DataCanbus.sCanbusId_H == 92) {
                    ToolkitDev.writeMcu(227, 132, 1, 17);
                }
            } else {
                CanbusKeys.unschedule(CarStatus.this.pollTask);
                CarStatus.this.retryCount = 5;
            }
        }
    };

    public Runnable timeSyncTask = new Runnable() {
        @Override
        public void run() {
            // Sends the current local time each tick: year as an offset from 2000, month shifted
            // from Time's 0-based month to 1-based, day, hour and minute, then a flag of 1 for
            // 12-hour and 0 for 24-hour display; -57 is command byte 199 as an unsigned byte.
            Time now = new Time(Time.getCurrentTimezone());
            now.setToNow();
            boolean is24 = DateFormat.is24HourFormat(App.getInstance());
            byte format = (byte) (((is24 == false) ? 1 : 0));
            ToolkitDev.writeMcu(227, -57, 6,
                    (byte) (now.year - 2000), (byte) (now.month + 1),
                    (byte) now.monthDay, (byte) now.hour,
                    (byte) now.minute, format);
        }
    };
}
