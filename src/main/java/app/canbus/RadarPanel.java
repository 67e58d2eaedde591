/*
 * Decodes CAN frames selected by their first byte into steering-wheel key events, single-bit
 * parameters, two byte values with special markers, a steering angle, multi-byte numeric readings
 * and a display name, forwarding most of them through CanbusFactory. The key frame (32) keeps a
 * remembered table index between frames, so a press sends key-down and a later release sends
 * key-up for the same row. sendValues sends one command built from two caller values. onInit
 * schedules CommandPackets.repeatStartTask, and onRelease removes it and cancels
 * CommandPackets.repeatTask.
 */
package app.canbus;

import android.os.SystemProperties;

import appcontext.AirControl;
import appcontext.EventBus;
import bus.BusBuffer;
import bus.CanResult;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import messagesender.CommandSender;
import servicehub.CanProtocol;

public class RadarPanel extends BaseModule {
    public int lastKey = 0;
    /**
     * Not initialised, so it starts at 0: a release before any match sends key-up for row 0, which
     * is key 7.
     */
    public int dIndex;
    public int[][] dTable = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 4}, new int[]{4, 3}, new int[]{6, 13}, new int[]{7, 2}, new int[]{8, 18}, new int[]{9, 26}, new int[]{10, 1}, new int[]{11, 12}};

    @Override
    public void sendValues(int key, int[] iarr, float[] farr, String[] sarr) {
        // Only key 0 is handled, and iarr must hold at least two values.
        if (key == 0) {
            CommandSender.sendCommand(227, 144, 2, iarr[0], iarr[1]);
        }
    }

    @Override
    public void parseFrame(byte[] b, int off, int len) {
        int key = b[off + 0];
        if (key != 32) {
            if (key == 36) {
                // Bit 0 of byte 2 gates the whole frame; with it clear, nothing is sent.
                if ((b[off + 2] & 1) == 1) {
                    int key2 = b[off + 2];
                    // reverseFlag swaps bits 6 and 7 between parameters 1 and 2; parameters 3, 4,
                    // 5 and 0 take bits 4, 5, 3 and 2 in both cases.
                    if (CanBusState.reverseFlag == 0) {
                        CanbusFactory.sendParam(1, (key2 >> 6) & 1);
                        CanbusFactory.sendParam(2, (key2 >> 7) & 1);
                    } else {
                        CanbusFactory.sendParam(1, (key2 >> 7) & 1);
                        CanbusFactory.sendParam(2, (key2 >> 6) & 1);
                    }
                    CanbusFactory.sendParam(3, (key2 >> 4) & 1);
                    CanbusFactory.sendParam(4, (key2 >> 5) & 1);
                    CanbusFactory.sendParam(5, (key2 >> 3) & 1);
                    CanbusFactory.sendParam(0, (key2 >> 2) & 1);
                    return;
                }
                return;
            }
            if (key == 39) {
                int flags1 = b[off + 2];
                CanbusFactory.sendParam(10, (flags1 >> 7) & 1);
                CanbusFactory.sendParam(11, (flags1 >> 6) & 1);
                CanbusFactory.sendParam(12, (flags1 >> 5) & 1);
                CanbusFactory.sendParam(13, (flags1 >> 3) & 1);
                CanbusFactory.sendParam(14, (flags1 >> 2) & 1);
                CanbusFactory.sendParam(72, (flags1 >> 1) & 1);
                int flags2 = b[off + 3];
                CanbusFactory.sendParam(18, (flags2 >> 7) & 1);
                CanbusFactory.sendParam(20, (flags2 >> 5) & 1);
                CanbusFactory.sendParam(22, (flags2 >> 4) & 1);
                CanbusFactory.sendParam(24, (flags2 >> 3) & 1);
                int firstTemp = b[off + 4] & 255;
                int secondTemp = b[off + 5] & 255;
                // The two values swap places when the device is configured so
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    firstTemp = b[off + 5] & 255;
                    secondTemp = b[off + 4] & 255;
                }
                // For each value, 0 is sent as -2 and 32 as -3; any other value passes through, so
                // 45 goes to parameter 27 as 45.
                if (firstTemp == 0) {
                    CanbusFactory.sendParam(27, -2);
                } else if (firstTemp == 32) {
                    CanbusFactory.sendParam(27, -3);
                } else {
                    CanbusFactory.sendParam(27, firstTemp);
                }
                if (secondTemp == 0) {
                    CanbusFactory.sendParam(28, -2);
                } else if (secondTemp == 32) {
                    CanbusFactory.sendParam(28, -3);
                } else {
                    CanbusFactory.sendParam(28, secondTemp);
                }
                int flags3 = b[off + 6];
                CanbusFactory.sendParam(16, (flags3 >> 6) & 1);
                CanbusFactory.sendParam(65, (flags3 >> 7) & 1);
                CanbusFactory.sendParam(37, (flags3 >> 0) & 1);
                // Byte 7 is not read; byte 8 goes unsigned to parameter 21.
                CanbusFactory.sendParam(21, b[off + 8] & 255);
                return;
            }
            if (key == 41) {
                // Bytes 2 and 3 are passed signed, with byte 2 first.
                CanbusFactory.sendSteerAngleSigned16(b[off + 2], b[off + 3], true, 8600);
                return;
            }
            // Key 48 falls through to the display-name line below; keys other than 48, 53 and 54
            // are ignored.
            if (key != 48) {
                if (key == 53) {
                    CanbusFactory.sendParam(99, b[off + 2] & 255);
                    CanbusFactory.sendParam(100, b[off + 3] & 255);
                    // Big-endian 16-bit values from bytes 4–5 and 6–7, so 0x01, 0x2C gives 300;
                    // masking the shifted high byte drops the sign bits of a negative byte.
                    CanbusFactory.sendParam(101, (b[off + 4] << 8) & 65280 | (b[off + 5] & 255));
                    CanbusFactory.sendParam(102, (b[off + 6] << 8) & 65280 | (b[off + 7] & 255));
                    // A 24-bit big-endian value from bytes 9 to 11; byte 8 is handled separately
                    // below.
                    CanbusFactory.sendParam(103, (b[off + 9] << 16) & 16711680 | (b[off + 10] << 8) & 65280 | (b[off + 11] & 255));
                    CanbusFactory.sendParam(104, (b[off + 12] >> 7) & 1);
                    CanbusFactory.sendParam(105, (b[off + 12] >> 6) & 1);
                    int trip = b[off + 8] & 255;
                    // 255 sets the display to 0; any other value becomes trip * 10 + 600, so 20
                    // gives 800.
                    if (trip == 255) {
                        AirControl.setTemperatureDisplay(0);
                        return;
                    } else {
                        AirControl.setTemperatureDisplay((trip * 10) + 600);
                        return;
                    }
                } else if (key == 54) {
                    CanbusFactory.sendParam(106, b[off + 2] & 255);
                    CanbusFactory.sendParam(107, b[off + 3] & 255);
                    CanbusFactory.sendParam(108, b[off + 4] & 255);
                    CanbusFactory.sendParam(109, b[off + 5] & 255);
                    return;
                } else {
                    return;
                }
            }
            CanbusFactory.setDisplayName(new String(b, off + 2, len - 2));
            return;
        }
        // In a key frame, the key code is in byte 2 and the state in byte 3; the search leaves i1
        // at the table length when nothing matches.
        int key4 = b[off + 2];
        int state = b[off + 3];
        this.lastKey = key4 & 255;
        int i1 = 0;
        int[][] iArr;
        while (true) {
            iArr = this.dTable;
            if (i1 >= iArr.length) {
                break;
            }
            if (this.lastKey != iArr[i1][0]) {
                i1++;
            } else {
                if (this.lastKey != 0) {
                    this.dIndex = i1;
                }
                break;
            }
        }
        int i2 = state & 255;
        // Example: code 6 pressed matches row 4 and sends 13 down; the release sends 13 up for row
        // 4 and parks dIndex at 255.
        if (i2 == 1) {
            if (i1 < iArr.length) {
                CanbusKeys.sendKey(iArr[i1][1], 0);
            }
        } else if (i2 == 0) {
            int i3 = this.dIndex;
            if (i3 < iArr.length && i3 != 255) {
                CanbusKeys.sendKey(iArr[i3][1], 1);
            }
            this.dIndex = 255;
        }
    }

    @Override
    public void onInit() {
        this.settings.packages = new String[]{"com.valdetra.canbus"};
        this.settings.type = 1;
        this.settings.autoStart = 1;
        this.settings.pollEnabled = 0;
        this.settings.hidden = 0;
        this.settings.keepAlive = 1;
        this.settings.resetOnExit = 0;
        EventBus.scheduler.add(CommandPackets.repeatStartTask, 1);
    }

    @Override
    public void onRelease() {
        EventBus.scheduler.remove(CommandPackets.repeatStartTask);
        CanbusKeys.cancel(CommandPackets.repeatTask);
    }

    @Override
    public void registerCallbackWithMask(BusBuffer out, int key, int size) {
        // Slots 0 to 111 only; a key outside that range writes nothing to out.
        if (key >= 0 && key < 112) {
            CanProtocol.sendInts(out, key, CanBusState.slotValues[key]);
        }
    }

    @Override
    public CanResult queryState(int key, int[] a, float[] a2, String[] a3) {
        return null;
    }
}
