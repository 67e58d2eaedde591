/*
 * Turns incoming frames, keyed by their first byte, into numbered parameter slots, key events and
 * values for MainControl, and sends one outgoing command to the serial device. parseFrame handles
 * climate, key, bit-flag, name, distance-code and steering frames. It keeps only the held-key
 * state between calls. onInit sets the module's config and attaches the two runnables to audio and
 * channel callbacks, which onRelease removes. registerCallbackWithMask answers a subscriber with
 * the current value of one slot.
 */
package app.canbus;

import android.os.SystemProperties;

import app.canbus2.CanbusKeys;
import app.canbus2.DisplayController;
import app.canbus2.StatusFrameSender;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.radio2.AudioChannels;
import app.settings.ChannelTable;
import app.settings.MainControl;
import app.sound.EqChannels;
import app.util.ModuleCallbackList;
import protocol.SerialDeviceSetup;

public class ClimateHandler9 extends BaseModule {

    public int lastCode = 0;
    /**
     * Pairs of {incoming key code, key sent to CanbusKeys}; the row index is what nButton stores,
     * for example code 4 is row 3 and sends key 12.
     */
    public int[][] codeMap = new int[][]{new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 2}, new int[]{4, 12}, new int[]{5, 4}, new int[]{6, 3}, new int[]{7, 13}, new int[]{8, 18}};
    /**
     * Static, so every instance shares one runnable; it only asks StatusFrameSender to send the
     * version and is hooked to EqChannels.timerD.
     */
    public static Runnable onStartRunnable = new Runnable() {

        @Override
        public void run() {
            StatusFrameSender.sendVersion();
        }
    };
    // 255 means no key is currently held
    public int nButton = 255;
    /**
     * Sends the status frame again; the same instance is added to seven channels in onInit, so
     * removing it in onRelease needs this exact reference.
     */
    public Runnable onStopRunnable = new Runnable() {

        @Override
        public void run() {
            StatusFrameSender.sendStatus();
        }
    };

    /**
     * Each callback added here has a matching removeCallback in onRelease; adding one here without
     * removing it there would leave the runnable attached after release.
     */
    @Override
    public void onInit() {
        ModuleConfig moduleConfig = this.settings;
        moduleConfig.packageNames = new String[]{"com.valdetra.canbus"};
        moduleConfig.mode = 1;
        moduleConfig.priority = 1;
        moduleConfig.delay = 0;
        moduleConfig.autoStart = 1;
        EqChannels.timerD.addCallback(onStartRunnable, 1);
        ChannelTable.channelA.addCallback(onStopRunnable, 1);
        AudioChannels.channelA.addCallback(onStopRunnable, 1);
        AudioChannels.channelE.addCallback(onStopRunnable, 1);
        AudioChannels.channelF.addCallback(onStopRunnable, 1);
        ChannelTable.channelR.addCallback(onStopRunnable, 1);
        ChannelTable.channelS.addCallback(onStopRunnable, 1);
        ChannelTable.channelT.addCallback(onStopRunnable, 1);
    }

    @Override
    public void onRelease() {
        // Also takes DisplayController.tickG out of queue J, so no tick for this module keeps
        // running after release.
        CanbusFactory.removeFromQueueJ(DisplayController.tickG);
        EqChannels.timerD.removeCallback(onStartRunnable);
        ChannelTable.channelA.removeCallback(onStopRunnable);
        AudioChannels.channelA.removeCallback(onStopRunnable);
        AudioChannels.channelE.removeCallback(onStopRunnable);
        AudioChannels.channelF.removeCallback(onStopRunnable);
        ChannelTable.channelR.removeCallback(onStopRunnable);
        ChannelTable.channelS.removeCallback(onStopRunnable);
        ChannelTable.channelT.removeCallback(onStopRunnable);
    }

    @Override
    public void sendValues(int id, int[] ints, float[] floats, String[] strings) {
        // Only id 1 with at least two ints reaches the device: the first int is cut to a byte, the
        // second passes as is. Other ids and short or null arrays do nothing outward.
        if (id != 0) {
            if (id == 1 && ints != null && ints.length >= 2) {
                SerialDeviceSetup.sendMcuData(227, 131, 2, (byte) ints[0], ints[1]);
            }
        } else if (ints != null && ints.length >= 2) {
            int v = ints[1];
        }
    }

    @Override
    public void parseFrame(byte[] frame, int p, int len) {
        // Every branch reads frame[p] first, so an empty frame is dropped before the switch.
        if (len < 1) {
            return;
        }
        byte b = frame[p];
        switch (b) {
            case 3: {
                // The highest byte read is p + 12, so thirteen bytes are needed; each case below
                // checks its own highest index the same way.
                if (len < 13) {
                    return;
                }
                int[] firstValue = new int[1];
                // Bytes p+2 and p+3 form a big-endian 16-bit value, for example 0x01 and 0x2C give
                // 300; slot 99 gets it in an array and slot 1032 gets the same value as an int.
                firstValue[0] = ((frame[p + 2] & 255) << 8) | (frame[p + 3] & 255);
                CanbusFactory.sendParam(99, firstValue);
                CanbusFactory.sendParam(1032, ((frame[p + 2] & 255) << 8) | (frame[p + 3] & 255));
                CanbusFactory.sendParam(98, ((frame[p + 6] & 255) << 8) | (frame[p + 7] & 255));
                // Masking each shifted byte clears the sign bits that Java adds when it widens a
                // byte, so the 24-bit value from p+8..p+10 always stays between 0 and 16777215.
                CanbusFactory.sendParam(100, (16711680 & (frame[p + 8] << 16)) | (65280 & (frame[p + 9] << 8)) | (frame[p + 10] & 255));
                int[] firstBit = new int[1];
                // Bits 7 down to 1 of byte p+12 go to slots 101 to 107 in that order; bit 0 goes
                // to no slot.
                firstBit[0] = (frame[p + 12] >> 7) & 1;
                CanbusFactory.sendParam(101, firstBit);
                CanbusFactory.sendParam(102, (frame[p + 12] >> 6) & 1);
                CanbusFactory.sendParam(103, (frame[p + 12] >> 5) & 1);
                CanbusFactory.sendParam(104, (frame[p + 12] >> 4) & 1);
                CanbusFactory.sendParam(105, (frame[p + 12] >> 3) & 1);
                CanbusFactory.sendParam(106, (frame[p + 12] >> 2) & 1);
                CanbusFactory.sendParam(107, (frame[p + 12] >> 1) & 1);
                return;
            }
            case 6: {
                if (len < 4) {
                    return;
                }
                // Byte p+2 is the key code and p+3 the state. nButton is kept across frames so
                // that a release frame can send the key of the earlier press.
                byte code = frame[p + 2];
                byte state = frame[p + 3];
                this.lastCode = code & 255;
                int index = 0;
                // If no row matches, index ends equal to codeMap.length and nButton keeps its old
                // value, so the press branch sends nothing.
                while (index < this.codeMap.length) {
                    if (this.lastCode == this.codeMap[index][0]) {
                        if (this.lastCode != 0) {
                            this.nButton = index;
                        }
                        break;
                    }
                    index++;
                }
                int[][] keyMap = this.codeMap;
                // Any non-zero state is a press, zero releases the held key
                if ((state & 255) != 0) {
                    // A press sends the mapped key with 0; a second press before a release just
                    // moves nButton to the new row.
                    if (index < keyMap.length) {
                        CanbusKeys.sendKey(keyMap[index][1], 0);
                    }
                    return;
                }
                int held = this.nButton;
                // The release sends the held key with 1 and then clears nButton to 255, so a
                // second release frame sends nothing.
                if (held < keyMap.length && held != 255) {
                    CanbusKeys.sendKey(keyMap[held][1], 1);
                }
                this.nButton = 255;
                return;
            }
            case 8: {
                if (len < 3) {
                    return;
                }
                byte flags = frame[p + 2];
                // CanBusState.reverseFlag swaps which of bits 7 and 6 feeds slot 1 and which feeds
                // slot 2; bits 5 to 3 always go to slots 3 to 5.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (flags >> 7) & 1);
                    CanbusFactory.sendParam(2, (flags >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(1, (flags >> 6) & 1);
                    CanbusFactory.sendParam(2, (flags >> 7) & 1);
                }
                CanbusFactory.sendParam(3, (flags >> 5) & 1);
                CanbusFactory.sendParam(4, (flags >> 4) & 1);
                CanbusFactory.sendParam(5, (flags >> 3) & 1);
                return;
            }
            case 113:
                if (len < 2) {
                    return;
                }
                // The name is the bytes after the two-byte header, decoded with the platform
                // default charset; a two-byte frame gives an empty name.
                CanbusFactory.setDisplayName(new String(frame, p + 2, len - 2));
                return;
            case 98: {
                // The outside value needs bytes p+8 and p+9 and the last byte read is p+10, so
                // eleven bytes are required.
                if (len < 11) {
                    return;
                }
                byte flags = frame[p + 2];
                byte flags2 = frame[p + 3];
                byte fanValue = frame[p + 4];
                int leftIndex = p + 5;
                byte tempLeft = frame[leftIndex];
                int rightIndex = p + 6;
                byte tempRight = frame[rightIndex];
                byte outsideHigh = frame[p + 8];
                byte outsideLow = frame[p + 9];
                byte extra = frame[p + 10];
                // Bit 4 of flags is skipped; slot 65 takes bit 3, slot 16 bit 2 and slot 12 bit 0,
                // while bit 1 goes to no slot.
                CanbusFactory.sendParam(10, (flags >> 7) & 1);
                CanbusFactory.sendParam(11, (flags >> 6) & 1);
                CanbusFactory.sendParam(13, (flags >> 5) & 1);
                CanbusFactory.sendParam(65, (flags >> 3) & 1);
                CanbusFactory.sendParam(16, (flags >> 2) & 1);
                CanbusFactory.sendParam(12, flags & 1);
                CanbusFactory.sendParam(18, (flags2 >> 7) & 1);
                CanbusFactory.sendParam(19, (flags2 >> 6) & 1);
                CanbusFactory.sendParam(20, (flags2 >> 5) & 1);
                CanbusFactory.sendParam(21, fanValue & 255);
                // Swap left and right temperature when the system property asks for it
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    tempLeft = frame[rightIndex];
                    tempRight = frame[leftIndex];
                }
                // The raw byte value 0 is sent as -2 and 127 as -3; any other value passes as 1 to
                // 255.
                int leftValue = tempLeft & 255;
                if (leftValue == 0) {
                    CanbusFactory.sendParam(27, -2);
                } else if (leftValue == 127) {
                    CanbusFactory.sendParam(27, -3);
                } else {
                    CanbusFactory.sendParam(27, leftValue);
                }
                int rightValue = tempRight & 255;
                if (rightValue == 0) {
                    CanbusFactory.sendParam(28, -2);
                } else if (rightValue == 127) {
                    CanbusFactory.sendParam(28, -3);
                } else {
                    CanbusFactory.sendParam(28, rightValue);
                }
                // Signed value in half steps, passed on in tenths with an offset of 1000
                int outsideTemp;
                // Outside temperature, worked example: high byte 0 and low byte 45 give raw 45, so
                // 22*10 + 1000 + 5 = 1225. When the top bit of the high byte is set, the
                // sign-extended bytes make raw negative: raw -9 gives half -4 and remainder -1, so
                // ~(-4)+2 = 5 and 1000 - 50 + 5 = 955.
                if ((outsideHigh & 128) == 128) {
                    int raw = outsideHigh << 8 | outsideLow;
                    int half = raw / 2;
                    int odd = raw % 2;
                    outsideTemp = 1000 - ((odd != 0 ? ~half + 2 : ~half + 1) & 65535) * 10 - odd * 5;
                } else {
                    int raw = (outsideHigh & 127) << 8 | outsideLow;
                    outsideTemp = raw / 2 * 10 + 1000 + raw % 2 * 5;
                }
                MainControl.setOutsideTemp(outsideTemp);
                CanbusFactory.sendParam(37, 255 & extra);
                return;
            }
            case 99:
                if (len < 11) {
                    return;
                }
                // Bytes p+3 to p+10 give eight values, each turned into 0, 3, 6, 9 or 15 by
                // mapTempCode before it reaches the MainControl setter.
                MainControl.setRadarFrontLeft(mapTempCode(frame[p + 3] & 255));
                MainControl.setRadarFrontLeftMid(mapTempCode(frame[p + 4] & 255));
                MainControl.setRadarFrontRightMid(mapTempCode(frame[p + 5] & 255));
                MainControl.setRadarFrontRight(mapTempCode(frame[p + 6] & 255));
                MainControl.setRadarRearLeft(mapTempCode(frame[p + 7] & 255));
                MainControl.setRadarRearLeftMid(mapTempCode(frame[p + 8] & 255));
                MainControl.setRadarRearRightMid(mapTempCode(frame[p + 9] & 255));
                MainControl.setRadarRearRight(mapTempCode(frame[p + 10] & 255));
                return;
            case 100:
                if (len < 4) {
                    return;
                }
                // The byte at p+3 is passed first and p+2 second, the opposite of the byte order
                // used in SettingsHandler's steering call.
                CanbusFactory.sendSteerAngleSigned16(frame[p + 3], frame[p + 2], true, 4600);
                return;
            default:
                return;
        }
    }

    /**
     * Maps 1, 2, 3 and 4 to 0, 3, 6 and 9; every other input, 0 included, gives 15.
     */
    public static int mapTempCode(int v) {
        if (v != 1) {
            return v != 2 ? v != 3 ? v != 4 ? 15 : 9 : 6 : 3;
        }
        return 0;
    }

    @Override
    public void registerCallbackWithMask(Request request, int mask, int flags) {
        // Masks outside 0 to 107 are ignored without a reply; slot 1032 written in case 3 cannot
        // be read this way.
        if (mask >= 0 && mask < 108) {
            ModuleCallbackList.sendInts(request, mask, CanBusState.slotValues[mask]);
        }
    }

    /**
     * Always returns null, so a state query gets no data from this module.
     */
    @Override
    public ModuleData queryState(int type, int[] outInt, float[] outFloat, String[] outStr) {
        return null;
    }
}
