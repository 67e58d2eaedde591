/*
 * Turns incoming CAN frames for one vehicle into numbered parameter updates, steering-wheel key
 * events, a steering value and a display name, and sends a few MCU commands the other way.
 * parseFrame reads the command byte at inBuf[dlc], and the payload for that command starts at
 * inBuf[dlc + 2]. Key frames share the pairTable, lastValue and lastIndex fields, so a release
 * sends the same key id that the last press matched. onInit schedules the repeat-start task and
 * queues timeSyncTask, and onRelease undoes both. registerCallbackWithMask replays a stored
 * parameter value to a newly registered callback.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import canbuslib.BusBuffer;
import canbuslib.CanResult;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import protocol.SerialDeviceSetup;
import settings.AirControl;
import app.settings.ChannelTable;
import app.util.ModuleCallbackList;

import java.nio.charset.Charset;

public class CanMessageParserA extends BaseModule {
    /**
     * Most recent key code from a key frame (0–255). It is overwritten on every key frame, even
     * when the code is not in pairTable.
     */
    public int lastValue = 0;
    // Index into pairTable of the key being held, 255 when none
    public int lastIndex;

    // Each entry pairs a CAN key code with the key id to send
    public int[][] pairTable = new int[][]{{1, 7}, {2, 8}, {3, 4}, {4, 3}, {5, 2}, {6, 18}, {7, 13}, {8, 26}, {9, 12}};

    @Override
    public void onInit() {
        // Every registration made here has a matching removal in onRelease. Adding one here
        // without removing it there would leave it active after the module is released.
        ChannelTable.scheduler.schedule(CommandPackets.repeatStartTask, 1);
        CanbusUtil.addToQueueJ(this.timeSyncTask);
        // Only the door and air features are switched on for this module.
        ModuleConfig config = this.settings;
        config.packageNames = new String[]{"com.valdetra.canbus"};
        config.doorEnabled = 1;
        config.airEnabled = 1;
        config.radarEnabled = 0;
        config.tireEnabled = 0;
        config.infoEnabled = 0;
        config.cameraEnabled = 0;
    }

    @Override
    public void sendValues(int var, int[] ints, float[] floats, String[] strs) {
        switch (var) {
            case 0:
                SerialDeviceSetup.sendMcuData(227, 198, 2, ints[0], ints[1]);
                return;
            case 1:
                SerialDeviceSetup.sendMcuData(227, 144, 2, ints[0], ints[1]);
                return;
            default:
        }
    }


    @Override
    public void parseFrame(byte[] inBuf, int dlc, int frameId) {
        // The command byte is a signed Java byte, so commands above 127 would read as negative
        // numbers here.
        int cmd = inBuf[dlc];
        if (cmd != 32) {
            int bits;
            if (cmd == 36) {
                // Bits 6 and 7 go to params 1 and 2, and they are swapped when CarConfig.doorOrder
                // is nonzero. Bits 4, 5, 3 and 2 go to params 3, 4, 5 and 0.
                bits = inBuf[dlc + 2];
                if (CarConfig.doorOrder == 0) {
                    CanbusUtil.sendParam(1, bits >> 6 & 1);
                    CanbusUtil.sendParam(2, bits >> 7 & 1);
                } else {
                    CanbusUtil.sendParam(1, bits >> 7 & 1);
                    CanbusUtil.sendParam(2, bits >> 6 & 1);
                }

                CanbusUtil.sendParam(3, bits >> 4 & 1);
                CanbusUtil.sendParam(4, bits >> 5 & 1);
                CanbusUtil.sendParam(5, bits >> 3 & 1);
                CanbusUtil.sendParam(0, bits >> 2 & 1);
            } else if (cmd == 39) {
                // Each shift is masked after the signed byte is shifted, so a negative byte still
                // yields clean 0/1 flags. The fan level below takes the low five bits of byte
                // dlc+3 (0–31).
                bits = inBuf[dlc + 2];
                CanbusUtil.sendParam(10, new int[]{bits >> 7 & 1});
                CanbusUtil.sendParam(11, bits >> 6 & 1);
                CanbusUtil.sendParam(12, bits >> 5 & 1);
                CanbusUtil.sendParam(13, bits >> 4 & 1);
                CanbusUtil.sendParam(65, bits >> 1 & 1);
                CanbusUtil.sendParam(16, bits >> 0 & 1);
                bits = inBuf[dlc + 3];
                CanbusUtil.sendParam(18, new int[]{bits >> 7 & 1});
                CanbusUtil.sendParam(19, bits >> 6 & 1);
                CanbusUtil.sendParam(20, bits >> 5 & 1);
                CanbusUtil.sendParam(21, bits >> 0 & 31);
                CanbusUtil.sendParam(49, inBuf[dlc + 6] >> 3 & 1);
                int leftTemp = inBuf[dlc + 4] & 255;
                int rightTemp = inBuf[dlc + 5] & 255;
                // When this system property is true, bytes dlc+4 and dlc+5 trade places before
                // they are decoded.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    leftTemp = inBuf[dlc + 5] & 255;
                    rightTemp = inBuf[dlc + 4] & 255;
                }

                // Temperature coding: raw 0 gives -2, raw 255 gives -3, raw 30–64 is forwarded
                // unchanged, and anything else gives -1. For example, raw 45 sends 45 and raw 70
                // sends -1.
                if (leftTemp != 0 && leftTemp != 255) {
                    if (leftTemp >= 30 && leftTemp <= 64) {
                        CanbusUtil.sendParam(27, leftTemp);
                    } else {
                        CanbusUtil.sendParam(27, -1);
                    }
                } else if (leftTemp == 255) {
                    CanbusUtil.sendParam(27, -3);
                } else {
                    CanbusUtil.sendParam(27, -2);
                }

                // The right side uses the same coding, sent on param 28.
                if (rightTemp != 0 && rightTemp != 255) {
                    if (rightTemp >= 30 && rightTemp <= 64) {
                        CanbusUtil.sendParam(28, rightTemp);
                    } else {
                        CanbusUtil.sendParam(28, -1);
                    }
                } else if (rightTemp == 255) {
                    CanbusUtil.sendParam(28, -3);
                } else {
                    CanbusUtil.sendParam(28, -2);
                }
            } else if (cmd != 41) {
                if (cmd != 48) {
                    if (cmd != 56) {
                        if (cmd != 53) {
                            if (cmd == 54) {
                                // Reads exactly 17 bytes from dlc+2 as ASCII, so the buffer must
                                // extend to at least dlc+19.
                                CanbusUtil.sendStringParam(110, new String(inBuf, dlc + 2, 17, Charset.forName("ascii")));
                            }
                        } else {
                            // Mode 0 uses the unsigned byte: 600 + b*5, so b=20 gives 700. Mode 1
                            // uses the signed byte: b*9 + 600 with bit 28 set, so b=10 gives 690 |
                            // 0x10000000, and a negative byte gives less than 600.
                            bits = inBuf[dlc + 8] & 255;
                            int tempMode = SystemProperties.getInt("persist.fyt.temperature", 0);
                            if (tempMode == 1) {
                                int tempValue = inBuf[dlc + 8] * 9 + 600 | 268435456;
                                AirControl.setOutsideTemp(tempValue & -1);
                            } else {
                                AirControl.setOutsideTemp(600 + bits * 5);
                            }

                            // Packs bytes dlc+9, dlc+10 and dlc+11 big-endian into one 24-bit
                            // value. For example, 0x01, 0x02, 0x03 gives 66051.
                            CanbusUtil.sendParam(109, new int[]{(inBuf[9 + dlc] << 16 & 16711680) | (inBuf[10 + dlc] << 8 & '\uff00') | (inBuf[11 + dlc] & 255)});
                        }
                    } else {
                        // The bits of byte dlc+2 map most significant first onto params 98–105.
                        // Byte dlc+3 gives bit 7 to param 106 and two-bit fields (0–3) from bits
                        // 5–6 and 3–4 to params 107 and 108.
                        CanbusUtil.sendParam(98, new int[]{inBuf[2 + dlc] >> 7 & 1});
                        CanbusUtil.sendParam(99, inBuf[2 + dlc] >> 6 & 1);
                        CanbusUtil.sendParam(100, inBuf[2 + dlc] >> 5 & 1);
                        CanbusUtil.sendParam(101, inBuf[2 + dlc] >> 4 & 1);
                        CanbusUtil.sendParam(102, inBuf[2 + dlc] >> 3 & 1);
                        CanbusUtil.sendParam(103, inBuf[2 + dlc] >> 2 & 1);
                        CanbusUtil.sendParam(104, inBuf[2 + dlc] >> 1 & 1);
                        CanbusUtil.sendParam(105, inBuf[2 + dlc] >> 0 & 1);
                        CanbusUtil.sendParam(106, new int[]{inBuf[3 + dlc] >> 7 & 1});
                        CanbusUtil.sendParam(107, inBuf[3 + dlc] >> 5 & 3);
                        CanbusUtil.sendParam(108, inBuf[3 + dlc] >> 3 & 3);
                    }
                } else {
                    // frameId is used as the frame length here. It decodes frameId - 2 bytes from
                    // dlc+2 with the platform default charset.
                    CanbusUtil.setDisplayName(new String(inBuf, dlc + 2, frameId - 2));
                }
            } else {
                // Passes the unsigned bytes at dlc+2 and dlc+3, in that order, together with false
                // and 10752.
                CanbusUtil.sendSteerAngleSigned16(inBuf[dlc + 2] & 255, inBuf[dlc + 3] & 255, false, 10752);
            }
        } else {
            int keyCode = inBuf[dlc + 2] & 255;
            int keyState = inBuf[dlc + 3] & 255;
            this.lastValue = keyCode & 255;

            int index;
            // The empty loop leaves index at the first matching row, or at pairTable.length when
            // the code is not listed.
            for(index = 0; index < this.pairTable.length && this.lastValue != this.pairTable[index][0]; ++index) {

            }

            int value = this.lastValue;
            // Only a nonzero listed code updates lastIndex. A release frame that carries code 0
            // therefore still finds the key that was pressed.
            if (value != 0 && index < this.pairTable.length) {
                this.lastIndex = index;
            }

            int state = keyState & 255;
            // State 1 (press) sends the mapped key with 0. State 0 (release) sends the key at
            // lastIndex with 1 and then clears it to 255. Any other state is ignored. For example,
            // code 3 pressed sends sendKey(4, 0), and a later release sends sendKey(4, 1).
            if (state == 1) {
                if (index < this.pairTable.length) {
                    CanbusKeys.sendKey(this.pairTable[index][1], 0);
                }
            } else if (state == 0) {
                int previous = this.lastIndex;
                if (previous < this.pairTable.length && previous != 255) {
                    CanbusKeys.sendKey(this.pairTable[previous][1], 1);
                }

                this.lastIndex = 255;
            }
        }

    }

    @Override
    public void onRelease() {
        // Reverses the onInit registrations and also removes CommandPackets.repeatTask from
        // CanbusKeys.
        ChannelTable.scheduler.cancel(CommandPackets.repeatStartTask);
        CanbusKeys.removeTask(CommandPackets.repeatTask);
        CanbusUtil.removeFromQueueJ(this.timeSyncTask);
    }

    /**
     * Sends the current local time to the MCU each time the queue runs it.
     */
    public Runnable timeSyncTask = new Runnable() {

        @Override
        public void run() {
            Time now = new Time(Time.getCurrentTimezone());
            now.setToNow();
            // Time.month is zero-based, hence the +1. The year goes as an offset from 2000 in one
            // byte. The last byte is 0 for 24-hour format and 1 for 12-hour format.
            SerialDeviceSetup.sendMcuData(227, 198, 6, (byte)(now.year - 2000), (byte)(now.month + 1), (byte)now.monthDay, (byte)now.hour, (byte)now.minute, (byte)(DateFormat.is24HourFormat(App.getInstance()) ? 0 : 1));
        }
    };

    @Override
    public void registerCallbackWithMask(BusBuffer callback, int id, int mask) {
        // Ids 0 to 110 get their current value pushed straight to the new callback. Any other id
        // is ignored.
        if (id >= 0 && id < 111) {
            ModuleCallbackList.sendInts(callback, id, CarConfig.paramValues[id]);
            return;
        }
    }

    @Override
    public CanResult queryState(int id, int[] ints, float[] floats, String[] strs) {
        // No state queries are answered; the result is always null.
        return null;
    }

}
