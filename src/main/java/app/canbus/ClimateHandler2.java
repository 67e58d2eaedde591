/*
 * Another CAN module: parseFrame turns key frames into key events, and climate, status and
 * settings bits into numbered params; a 0x7F frame sets the display name. It also feeds the MCU:
 * clockSyncTask sends the clock, angleTask sends GPS heading on change, and sendSettings builds a
 * 10-value source and radio status frame that is written only when it differs from the last one.
 * onInit queues and hooks these tasks, and onRelease removes them. resetTask and tickTask repeat a
 * burst of MCU writes while countdown runs down.
 */
package app.canbus;

import module.main.DataMain;

import dev.ToolkitDev;
import android.os.SystemProperties;
import android.text.format.Time;

import util.ModuleCallbackList;
import util.EventUtil;
import app.canbus2.ControlHub;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import module.radio.EventRadio;
import module.canbus.analysis.HandlerAnalysis;
import module.radio.DataRadio;
import module.dvd.DataDvd;

public class ClimateHandler2 extends BaseModule {

    @Override
    public void onInit() {
        settings.packageNames = new String[]{"com.valdetra.canbus"};
        settings.priority = 1;
        settings.mode = 1;
        settings.group = 0;
        settings.option = 0;

        // Heading changes run angleTask, and radio frequency or band changes resend the status
        // frame.
        EventUtil.NE_GPS_ANGLE.addNotify(angleTask, 1);
        CanbusFactory.addToQueueJ(clockSyncTask);
        CanbusFactory.addToQueueJ(sendStatusTask);

        EventRadio.NE_RADIO_FREQ.addNotify(sendStatusTask, 1);
        EventRadio.NE_RADIO_BAND.addNotify(sendStatusTask, 1);
    }

    @Override
    public void cmd(int slotId, int[] ints, float[] floats, String[] strings) {
        switch (slotId) {
            case 1:

                if (ints != null && ints.length > 1) {
                    ToolkitDev.writeMcu(0xe3, -125, 2, ints[0], 0);
                }

                break;

            case 2:
                if (ints != null && ints.length > 1) {
                    ToolkitDev.writeMcu(0xe3, -124, 2, ints[0], ints[1]);
                }
                break;

            case 3:
                ToolkitDev.writeMcu(0xe3, -1, 1, ints[0]);
                break;

            case 4:
                if (ints != null && ints.length > 7) {
                    ToolkitDev.writeMcu(0xe3, -119, 8,
                            ints[0], ints[1],
                            ints[2], ints[3],
                            ints[4], ints[5],
                            ints[6], ints[7]
                    );
                }
                break;
        }
    }

    @Override
    public void parseFrame(byte[] frame, int offset, int length) {
        byte cmd = frame[offset];

        switch (cmd) {
            case 0x02:

                if (!CanBusState.isEnabled())
                    break;

                byte status = frame[offset + 2];
                byte isActive = frame[offset + 3];

                lastValue = status & 0xff;

                // Finds the levelMap row for the status; i ends at levelMap.length when none
                // matches.
                int i = 0;
                while (i < levelMap.length) {
                    if (lastValue == levelMap[i][0]) {
                        if (lastValue != 0x0)
                            index = i;
                        break;
                    }

                    i++;
                }

                // Unlike CanBusSettings, no counter is kept here, so every frame with a nonzero
                // second byte sends the key down again.
                if ((isActive & 0xff) != 0) {

                    if (i < levelMap.length) {
                        HandlerAnalysis.keyEvent(levelMap[i][1], 0);
                    }

                } else {

                    // A release with no remembered row only resets the marker and leaves the
                    // switch.
                    if (index >= levelMap.length || index == 0xff) {
                        index = 0xff;
                        break;
                    }

                    // Releases the key from the row remembered at press time, not from the current
                    // status.
                    HandlerAnalysis.keyEvent(levelMap[index][1], 1);
                    index = 0xff;
                }


                break;

            case 0x03:
                // Reads bytes + 2 to + 5 and + 7; byte + 6 is not used.
                byte flagsA = frame[offset + 2];
                byte flagsB = frame[offset + 3];
                byte tempA = frame[offset + 4];

                byte tempB = frame[offset + 5];
                byte flagsC = frame[offset + 7];

                CanbusFactory.sendParam(10, flagsA >> 7 & 1);
                CanbusFactory.sendParam(11, flagsA >> 5 & 3);
                CanbusFactory.sendParam(13, flagsA >> 4 & 1);
                CanbusFactory.sendParam(65, flagsA >> 3 & 1);
                CanbusFactory.sendParam(16, flagsA >> 2 & 1);
                CanbusFactory.sendParam(14, flagsA >> 1 & 1);
                CanbusFactory.sendParam(12, flagsA >> 0 & 1);

                CanbusFactory.sendParam(18, flagsB >> 7 & 1);
                CanbusFactory.sendParam(19, flagsB >> 6 & 1);
                CanbusFactory.sendParam(20, flagsB >> 5 & 1);
                CanbusFactory.sendParam(53, flagsB >> 4 & 1);
                // The low nibble gives param 21 a range of 0..15.
                CanbusFactory.sendParam(21, flagsB >> 0 & 0xf);

                // The property swaps which temperature byte goes to params 27 and 28.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    CanbusFactory.sendParam(27, tempB & 0xFF);
                    CanbusFactory.sendParam(28, tempA & 0xFF);
                } else {
                    CanbusFactory.sendParam(27, tempA & 0xFF);
                    CanbusFactory.sendParam(28, tempB & 0xFF);
                }

                CanbusFactory.sendParam(58, flagsC >> 4 & 1);
                CanbusFactory.sendParam(30, flagsC >> 2 & 3);
                CanbusFactory.sendParam(29, flagsC >> 0 & 3);

                break;

            case 0x06:
                // Same bit layout as the 0x24 frame in CanBusSettings, including the reverseFlag
                // swap of bits 6 and 7.
                int data = frame[offset + 2] & 0xFF;

                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, data >> 6 & 1);
                    CanbusFactory.sendParam(2, data >> 7 & 1);
                } else {
                    CanbusFactory.sendParam(1, data >> 7 & 1);
                    CanbusFactory.sendParam(2, data >> 6 & 1);
                }


                CanbusFactory.sendParam(3, data >> 4 & 1);
                CanbusFactory.sendParam(4, data >> 5 & 1);
                CanbusFactory.sendParam(5, data >> 3 & 1);
                CanbusFactory.sendParam(0, data >> 2 & 1);

                break;

            case 0x08:
                byte fogByte = frame[offset + 2];
                byte defrostWiper = frame[offset + 3];

                CanbusFactory.sendParam(98, fogByte >> 0 & 1);
                CanbusFactory.sendParam(99, fogByte >> 1 & 1);
                CanbusFactory.sendParam(100, fogByte >> 2 & 3);

                CanbusFactory.sendParam(101, defrostWiper >> 0 & 1);

                byte rearDefog = frame[offset + 4];

                CanbusFactory.sendParam(102, rearDefog >> 3 & 1);
                CanbusFactory.sendParam(103, rearDefog >> 7 & 1);
                CanbusFactory.sendParam(105, rearDefog >> 1 & 1);
                CanbusFactory.sendParam(104, rearDefog >> 0 & 1);
                break;

            case 0x09:
                byte setting0 = frame[offset + 2];
                byte setting1 = frame[offset + 3];
                byte setting2 = frame[offset + 4];

                // A 5-bit field scaled by ten, so a low value of 3 is sent as 30.
                CanbusFactory.sendParam(106, (setting0 & 0x1f) * 10);
                CanbusFactory.sendParam(107, setting0 >> 5 & 3);
                CanbusFactory.sendParam(108, setting1 & 0x1f);
                CanbusFactory.sendParam(109, setting2 & 0x1f);
                CanbusFactory.sendParam(110, setting1 >> 5 & 3);
                break;

            case (byte)0x0A:
                byte statusMask = frame[offset + 2];
                byte temps = frame[offset + 3];
                byte modes30 = frame[offset + 4];

                // Bits of the three status bytes map to params 111 to 124 out of bit order.
                CanbusFactory.sendParam(111, statusMask >> 2 & 1);
                CanbusFactory.sendParam(112, statusMask >> 3 & 1);
                CanbusFactory.sendParam(113, statusMask >> 4 & 1);
                CanbusFactory.sendParam(114, statusMask >> 0 & 1);
                CanbusFactory.sendParam(115, temps >> 3 & 1);
                CanbusFactory.sendParam(116, temps >> 4 & 1);
                CanbusFactory.sendParam(123, temps >> 7 & 1);
                CanbusFactory.sendParam(124, temps >> 6 & 1);
                CanbusFactory.sendParam(117, modes30 >> 7 & 1);
                CanbusFactory.sendParam(118, modes30 >> 6 & 1);
                CanbusFactory.sendParam(119, statusMask >> 6 & 3);
                CanbusFactory.sendParam(120, statusMask >> 1 & 1);
                CanbusFactory.sendParam(121, temps >> 5 & 1);
                CanbusFactory.sendParam(122, temps >> 0 & 3);
                break;

            case 0x0C:
                byte panelStatus = frame[offset + 2];
                byte aqsStatus = frame[offset + 3];

                // Params 125 and 127 are sent as one-element int arrays; the rest are plain ints.
                CanbusFactory.sendParam(125, new int[]{3 & panelStatus >> 6});
                CanbusFactory.sendParam(126, panelStatus >> 0 & 0xf);

                CanbusFactory.sendParam(127, new int[]{aqsStatus >> 4 & 0xf});
                CanbusFactory.sendParam(128, aqsStatus >> 0 & 1);

                // Four bytes assembled big-endian; the top byte needs no mask because the shift by
                // 24 discards its sign bits, so 0x00, 0x01, 0x00, 0x00 gives 65536, and a top byte
                // of 0x80 gives a negative int.
                CanbusFactory.sendParam(129, frame[offset + 4] << 0x18 | (frame[offset + 5] & 0xff) << 0x10 | (frame[offset + 6] & 0xff) << 0x8 | frame[offset + 7] & 0xff);

                CanbusFactory.sendParam(130, frame[offset + 8] & 0xff);

                CanbusFactory.sendParam(131, frame[offset + 9] & 0xff);

                break;

            case (byte)0x7F:
                // The name is every byte after the first two, decoded with the platform default
                // charset.
                CanbusFactory.setDisplayName(new String(frame, offset + 2, length - 2));
                break;
        }
    }

    @Override
    public void onRelease() {
        EventUtil.NE_GPS_ANGLE.removeNotify(angleTask);
        CanbusFactory.removeFromQueueJ(clockSyncTask);
        CanbusFactory.removeFromQueueJ(sendStatusTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(sendStatusTask);
        EventRadio.NE_RADIO_BAND.removeNotify(sendStatusTask);
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Only codes below 0x84 (132) are answered.
        if (updateCode >= 0 && updateCode < 0x84) {
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }

    /**
     * @return always null; this module reports no state.
     */
    @Override
    public ModuleObject get(int slotId, int[] ints, float[] floats, String[] strings) {
        return null;
    }


    public Runnable resetTask = new Runnable() {

        @Override
        public void run() {
            ControlHub.CanbusKeys.startRepeating(tickTask);
            countdown = 5;
        }

    };

    public Runnable tickTask = new Runnable() {

        @Override
        public void run() {
            // The pre-decrement from 5 gives four bursts at 4, 3, 2 and 1; the fifth run stops
            // repeating and resets countdown to 5.
            if (--countdown > 0) {
                ToolkitDev.writeMcu(0xe3, 0x81, 1, DataMain.sAccOn);
                // After the ACC state, writes command bytes 0x7F, 0x08, 0x09, 0x0A and 0x0C, the
                // same codes that parseFrame handles.
                ToolkitDev.writeMcu(0xe3, -1, 1, 0x7F);
                ToolkitDev.writeMcu(0xe3, -1, 1, 0x08);
                ToolkitDev.writeMcu(0xe3, -1, 1, 0x09);
                ToolkitDev.writeMcu(0xe3, -1, 1, 0x0A);
                ToolkitDev.writeMcu(0xe3, -1, 1, 0x0C);
            } else {
                ControlHub.CanbusKeys.stopRepeating(tickTask);
                countdown = 5;
            }
        }

    };

    public Runnable clockSyncTask = new Runnable() {
        @Override
        public void run() {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();

            // Same date layout as timeSyncTask in CanBusSettings, but with a different command
            // byte and a final byte always 0.
            ToolkitDev.writeMcu(0xe3, -120, 7,
                    (byte)(time.year - 2000), (byte) (time.month + 1), (byte) time.monthDay,
                    (byte) time.hour, (byte) time.minute, (byte) time.second, 0
            );
        }
    };

    public Runnable sendStatusTask = new Runnable() {
        @Override
        public void run() {
            sendSettings();
        }
    };

    /**
     * temp holds 0x87 and 8, followed by eight values: source code, app flag, band mode, frequency
     * low and high bytes, and three zeros.
     */
    public static void sendSettings() {

        int[] temp = new int[10];

        temp[0] = 0x87;
        temp[1] = 8;

        temp[2] = getSourceCode();

        // App id 1 gives 1; ids 4, 5, 6, 8 and 9 give 0x10; any other id gives 0.
        if (DataMain.sAppId == 1) {
            temp[3] = 1;
        } else if (DataMain.sAppId == 8
                || DataMain.sAppId == 9
                || DataMain.sAppId == 4
                || DataMain.sAppId == 5
                || DataMain.sAppId == 6
        ) {
            temp[3] = 0x10;
        } else {
            temp[3] = 0;
        }

        if (DataMain.sAppId == 1) {
            temp[4] = readTempMode();
        } else {
            temp[4] = 0;
        }


        if (DataMain.sAppId == 1) {
            // Splits the frequency into a low byte at [5] and the rest at [6]; for example, 10150
            // (0x27A6) gives 0xA6 and 0x27.
            int measureState = DataRadio.sFreq;

            temp[6] = measureState >> 8;
            temp[5] = measureState & 0xff;

        } else {
            temp[5] = 0;
            temp[6] = 0;
        }

        temp[7] = 0;
        temp[8] = 0;
        temp[9] = 0;

        boolean send = false;

        // Only send when the frame differs from the last one sent.
        sendBuffer[0] = 0xE3;
        for (int j = 0; j < temp.length; j++) {
            if (sendBuffer[j + 1] != temp[j]) {
                sendBuffer[j + 1] = temp[j];
                send = true;
            }
        }

        if (send) {
            ToolkitDev.writeMcu(sendBuffer);
        }

    }

    /**
     * Static, so every instance shares the last frame sent, including its leading 0xE3.
     */
    public static int[] sendBuffer = new int[11];

    public static byte getSourceCode() {
        // App id 4 depends on the DVD device type (1, 2, 3 give 2, 9, 8, else 0); unlisted ids
        // give 12.
        switch (DataMain.sAppId) {
            case 1:
                return 1;
            case 2:
                return 5;
            case 4:
                if (DataDvd.sDeviceType == 1) {
                    return 2;
                } else if (DataDvd.sDeviceType == 2) {
                    return 9;
                } else if (DataDvd.sDeviceType == 3) {
                    return 8;
                } else {
                    return 0;
                }
            case 5:
                return 7;
            case 3:
                return 5;
            case 8:
                return 8;
            case 9:
                return 8;
            default:
                return 12;
        }
    }

    public static byte readTempMode() {

        byte result = 0;
        // Returns 0x10 only when sBand is 0 or 1; any other band, including 65536 to 65538, gives
        // 0.
        if (DataRadio.sBand - 65536 == 0 || 1 == DataRadio.sBand - 65536 || 2 == DataRadio.sBand - 65536 || DataRadio.sBand + 0 != 0 && 1 != DataRadio.sBand - 0) {
            result |= 0x0;
        } else {
            result |= 0x10;
        }
        return result;
    }

    public float angle = 0;
    /**
     * lastSent starts at 0xFF, and a heading is written only when it differs from it.
     */
    public int lastSent = 0xFF;
    public int lastRaw = 0xFF;

    public Runnable angleTask = new Runnable() {
        @Override
        public void run() {
            angle = DataMain.sGpsAngle;

            // Wrap the angle into the 0..360 range.
            if (angle > 360f) {
                angle %= 360f;
            }

            if (angle < 0f) {
                angle %= 360f;
                angle = 360f - Math.abs(angle);
            }

            // The cast truncates, so 123.9 becomes 123.
            lastRaw = (int) angle;

            if (lastRaw != lastSent) {
                // The heading goes little-endian in the third and fourth data bytes, after 0x01,
                // 0x00.
                ToolkitDev.writeMcu(0xe3, -122, 8, 0x01, 0x00,
                        lastRaw & 0xff, lastRaw >> 8 & 0xff, 0x00, 0x00, 0x00, 0x00
                );
                lastSent = lastRaw;
            }
        }
    };

    /**
     * Counts down the tickTask bursts and is reset to 5 by resetTask and when bursts end.
     */
    public int countdown = 0;
    public int lastValue = 0x0;
    /**
     * Row in levelMap of the key awaiting release; 0xFF means none.
     */
    public int index;

    /**
     * Each row maps a status code from a 0x02 frame to a key code; for example, 4 gives 0xC.
     */
    public int[][] levelMap = new int[][]{
            {0x1, 0x7},
            {0x2, 0x8},
            {0x3, 0x2},
            {0x4, 0xC},
            {0x5, 0x4},
            {0x6, 0x3}
    };
}
