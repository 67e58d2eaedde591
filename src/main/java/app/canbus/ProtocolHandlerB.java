/*
 * Decodes inbound frames by their first byte into CanbusFactory parameters, AirControl values and
 * device flags, and builds outbound MCU frames through sendFrame. Two values of
 * CanBusState.lastSource move climate decoding from frame 0x02 to frame 0x28. In onInit, the same
 * two values register three tasks (time sync, steering-angle feedback and a source-mode report),
 * and each task ends in sendFrame. The angle task keeps prevZone so it sends only on a zone
 * change. Frame 0x20 keeps matchIndex between frames to pair a nonzero report with the following
 * zero report.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.Time;

import appcontext.AirControl;
import appcontext.EventBus;
import appcontext.SourceState;
import canbuslib.BusBuffer;
import canbuslib.CanResult;
import cancommands.BusSender;
import cancommands.CanbusState;
import messagesender.CommandSender;
import servicehub.CanProtocol;
import servicehub.LockSet;

public class ProtocolHandlerB extends BaseModule {

    // ---------- 取值 ----------
    @Override
    public CanResult queryState(int code, int[] outParams, float[] floatParams, String[] stringParams) {
        // No state is returned from here; stored values are read out through
        // registerCallbackWithMask.
        return null;
    }

    // [0]=CAN 码, [1]=setDeviceFlag 索引
    public int[][] pairTable = new int[][] {
            { 0x01, 0x07 }, { 0x04, 0x08 },
            { 0x07, 0x14 }, { 0x08, 0x44 },
            { 0x0A, 0x13 }, { 0x0B, 0x43 },
            { 0x0C, 0x12 }, { 0x0D, 0x12 },
            { 0x0E, 0x26 }, { 0x0F, 0x26 },
            { 0x10, 0x02 }, { 0x11, 0x02 },
            { 0x13, 0x0D }, { 0x14, 0x0D },
    };
    /**
     * Row of pairTable remembered from the last nonzero code in frame 0x20, or 255 once a zero
     * report has consumed it. It holds 0 until the first such frame.
     */
    public int matchIndex;

    // ---------- 解帧 ----------
    @Override
    public void parseFrame(byte[] frame, int base, int len) {
        switch (frame[base + 0]) {
            case 0x07: {
                // Frame 0x07 carries four flags in byte 2 and two in byte 3, and also sends the
                // whole of byte 2 as parameter 117.
                final int v9 = frame[base + 2] & 0xFF;
                final int v10 = frame[base + 3] & 0xFF;
                CanbusFactory.sendParam(99, (v9 >> 7) & 1);
                CanbusFactory.sendParam(100, (v9 >> 6) & 1);
                CanbusFactory.sendParam(101, (v9 >> 3) & 1);
                CanbusFactory.sendParam(102, (v9 >> 2) & 1);
                CanbusFactory.sendParam(117, frame[base + 2] & 0xFF);
                CanbusFactory.sendParam(103, (v10 >> 7) & 1);
                CanbusFactory.sendParam(104, (v10 >> 6) & 1);
                return;
            }
            case 0x02: {
                // These two sources take their climate data from frame 0x28, which writes many of
                // the same parameter numbers, so frame 0x02 is ignored for them.
                if ((CanBusState.lastSource == 196786) || (CanBusState.lastSource == 262322)) {
                    return;
                }
                final int v2 = frame[base + 2] & 0xFF;
                final int v3 = frame[base + 3] & 0xFF;
                final int v4 = frame[base + 4] & 0xFF;
                CanbusFactory.sendParam(10, (v2 >> 7) & 1);
                CanbusFactory.sendParam(11, (v2 >> 6) & 1);
                CanbusFactory.sendParam(13, (v2 >> 4) & 1);
                CanbusFactory.sendParam(12, (v2 >> 2) & 1);
                CanbusFactory.sendParam(16, (v2 >> 1) & 1);
                CanbusFactory.sendParam(14, v2 & 1);
                CanbusFactory.sendParam(79, (v3 >> 7) & 1);
                CanbusFactory.sendParam(65, (v3 >> 5) & 1);
                CanbusFactory.sendParam(21, (v3) & 0x1F);
                CanbusFactory.sendParam(49, (v4 >> 7) & 1);
                CanbusFactory.sendParam(18, (v4 >> 6) & 1);
                CanbusFactory.sendParam(20, (v4 >> 5) & 1);
                CanbusFactory.sendParam(19, (v4 >> 4) & 1);
                // Bit 3 of byte 4 goes out as parameter 37. It also decides, for both temperatures
                // below, whether only 0x12..0x20 is accepted.
                CanbusFactory.sendParam(37, new int[]{(v4 >> 3) & 1});
                // 温度：0 -> -2，0xFF -> -3；属性 persist.fyt.reversetemp 为真时两侧互换
                final int v5RawInt = frame[base + 5] & 0xFF;
                final int v6RawInt = frame[base + 6] & 0xFF;
                final int v5_2DriverTemp;
                final int v6_2PsngTemp;
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    v5_2DriverTemp = v6RawInt;
                    v6_2PsngTemp = v5RawInt;
                } else {
                    v5_2DriverTemp = v5RawInt;
                    v6_2PsngTemp = v6RawInt;
                }
                switch (v5_2DriverTemp) {
                    case 0x00:
                        CanbusFactory.sendParam(27, -2);
                        break;
                    case 0xFF:
                        CanbusFactory.sendParam(27, -3);
                        break;
                    default:
                        // With bit 3 clear, a driver value of 0x10 is below 0x12 and goes out as
                        // -1. With it set, the same value goes out as 16.
                        if (((v4 >> 3) & 1) == 0) {
                            if (v5_2DriverTemp >= 0x12 && v5_2DriverTemp <= 0x20) {
                                CanbusFactory.sendParam(27, v5_2DriverTemp);
                            } else {
                                CanbusFactory.sendParam(27, -1);
                            }
                        } else {
                            CanbusFactory.sendParam(27, v5_2DriverTemp);
                        }
                        break;
                }
                switch (v6_2PsngTemp) {
                    case 0x00:
                        CanbusFactory.sendParam(28, -2);
                        break;
                    case 0xFF:
                        CanbusFactory.sendParam(28, -3);
                        break;
                    default:
                        if (((v4 >> 3) & 1) == 0) {
                            if (v6_2PsngTemp >= 0x12 && v6_2PsngTemp <= 0x20) {
                                CanbusFactory.sendParam(28, v6_2PsngTemp);
                            } else {
                                CanbusFactory.sendParam(28, new int[]{-1});
                            }
                        } else {
                            CanbusFactory.sendParam(28, v6_2PsngTemp);
                        }
                        break;
                }
                // Bytes 7 and 8 are not masked, so values above 0x7F arrive negative; for example,
                // 0x85 reaches parameter 121 as -123.
                CanbusFactory.sendParam(120, frame[base + 7]);
                final int obdRaw = frame[base + 8];
                CanbusFactory.sendParam(121, new int[]{obdRaw});
                // 最高位为负号
                if (((obdRaw & 0xFF) != 0xFF) && ((obdRaw & 0xFF) != 0xD0) && ((obdRaw & 0xFF) != 0xD8)) {
                    AirControl.setValue((obdRaw & 0x7F) * (((obdRaw >> 7) & 1) != 1 ? 1 : -1));
                }
                // Byte 9 supplies bits 8 and up, and only the low nibble of byte 10 is kept, so
                // 0x12 and 0x34 give 0x1204 = 4612. This value and engTemp are each sent under two
                // parameter numbers.
                final int engSpeed = ((frame[base + 9] << 8) | (frame[base + 10] & 0x0F));
                CanbusFactory.sendParam(118, engSpeed);
                CanbusFactory.sendParam(1027, engSpeed);
                // The high nibble of byte 11 becomes bits 8 to 11 and byte 12 fills the rest, so
                // 0x3A and 0x20 give 0x320 = 800.
                final int engTemp = ((frame[base + 11] & 0xF0) << 4) | frame[base + 12];
                CanbusFactory.sendParam(119, engTemp);
                CanbusFactory.sendParam(1028, engTemp);
                CanbusFactory.sendParam(122, (frame[base + 12] & 8));
                CanbusFactory.sendParam(123, (frame[base + 12] >> 3) & 8);
                return;
            }
            case 0x29: {
                // Bytes 2 and 3 go unconverted to sendSteerAngleSigned12 with false and 780.
                CanbusFactory.sendSteerAngleSigned12(frame[base + 2], frame[base + 3], false, 780);
                return;
            }
            case 0x1D: {
                final int v2_1D = frame[base + 2];
                final int v3_1D = frame[base + 3];
                final int v4_1D = frame[base + 4];
                final int v5_1D = frame[base + 5];
                // Frame 0x1D fills levels 1 to 4 and frame 0x1E levels 5 to 8, each byte converted
                // through mapLevel.
                AirControl.setLevel1(mapLevel(v2_1D & 0xFF));
                AirControl.setLevel2(mapLevel(v3_1D & 0xFF));
                AirControl.setLevel3(mapLevel(v4_1D & 0xFF));
                AirControl.setLevel4(mapLevel(v5_1D & 0xFF));
                return;
            }
            case 0x1E: {
                final int v2_1E = frame[base + 2];
                final int v3_1E = frame[base + 3];
                final int v4_1E = frame[base + 4];
                final int v5_1E = frame[base + 5];
                AirControl.setLevel5(mapLevel(v2_1E & 0xFF));
                AirControl.setLevel6(mapLevel(v3_1E & 0xFF));
                AirControl.setLevel7(mapLevel(v4_1E & 0xFF));
                AirControl.setLevel8(mapLevel(v5_1E & 0xFF));
                return;
            }
            case 0x14: {
                final int b2 = frame[base + 2];
                final int b3 = frame[base + 3];
                final int b4 = frame[base + 4];
                final int b5 = frame[base + 5];
                final int b6 = frame[base + 6];
                final int b7 = frame[base + 7];
                CanbusFactory.sendParam(113, b2);
                // Two 12-bit values are packed across bytes 3 to 5. With 0x34, 0x52, 0x16,
                // parameter 118 is 0x234 = 564 (byte 3, plus the low nibble of byte 4 above it).
                // Parameter 119 is 0x165 = 357 (the high nibble of byte 4, with byte 5 above it).
                CanbusFactory.sendParam(118, (b3 & 0xFF) | ((b4 & 0xF) << 8));
                CanbusFactory.sendParam(119, ((b4 >> 4) & 0xF) | ((b5 & 0xFF) << 4));
                CanbusFactory.sendParam(122, (b6 & 0xF));
                CanbusFactory.sendParam(123, (b6 >> 4) & 0xF);
                CanbusFactory.sendParam(114, (b6 >> 6) & 0xF);
                CanbusFactory.sendParam(115, (b6 >> 7) & 0xF);
                CanbusFactory.sendParam(116, (b7 & 7));
                return;
            }
            case 0x15: {
                CanbusFactory.sendParam(1013, frame[base + 2] & 0xF);
                return;
            }
            case 0x28: {
                // Byte 2 is laid out differently here than in frame 0x02, even though the
                // parameter numbers overlap.
                if ((CanBusState.lastSource == 196786) || (CanBusState.lastSource == 262322)) {
                    final int v2 = frame[base + 2] & 0xFF;
                    final int v3 = frame[base + 3] & 0xFF;
                    final int v6 = frame[base + 6] & 0xFF;
                    final int v5RawInt = frame[base + 7] & 0xFF;
                    CanbusFactory.sendParam(10, (v2 >> 7) & 1);
                    CanbusFactory.sendParam(11, (v2 >> 6) & 1);
                    CanbusFactory.sendParam(12, (v2 >> 5) & 1);
                    CanbusFactory.sendParam(13, (v2 >> 3) & 1);
                    CanbusFactory.sendParam(14, (v2 >> 2) & 1);
                    CanbusFactory.sendParam(65, (v2 >> 1) & 1);
                    CanbusFactory.sendParam(16, (v2) & 1);
                    CanbusFactory.sendParam(18, (v3 >> 7) & 1);
                    CanbusFactory.sendParam(19, (v3 >> 6) & 1);
                    CanbusFactory.sendParam(20, (v3 >> 5) & 1);
                    CanbusFactory.sendParam(21, v3 & 0xF);
                    // 0 -> -2，31 -> -3，1~29 -> 180 起每档 5，其余 -> -1
                    CanbusFactory.sendParam(27,
                            (frame[base + 4] == 0) ? -2 :
                                    (frame[base + 4] == 31) ? -3 :
                                            ((frame[base + 4] >= 1) && (frame[base + 4] <= 29) ? (frame[base + 4] - 1) * 5 + 180 : -1));
                    // Same mapping for byte 5: 5 gives (5 - 1) * 5 + 180 = 200 and 29 gives 320.
                    // Both 30 and a byte above 0x7F, which reads as negative, give -1.
                    CanbusFactory.sendParam(28,
                            (frame[base + 5] == 0) ? -2 :
                                    (frame[base + 5] == 31) ? -3 :
                                            ((frame[base + 5] >= 1) && (frame[base + 5] <= 29) ? (frame[base + 5] - 1) * 5 + 180 : -1));
                    CanbusFactory.sendParam(49, (v6 >> 7) & 1);
                    CanbusFactory.sendParam(67, (v6 >> 2) & 1);
                    CanbusFactory.sendParam(38, (v6 >> 1) & 1);
                    CanbusFactory.sendParam(37, (v6 >> 0) & 1);
                    // Byte 7 is unsigned, times 5, minus 400, plus 1000. So 100 gives 1100 and 0
                    // gives 600.
                    AirControl.setValue((v5RawInt) * 5 - 400 + 1000);
                    // Parameter 40 uses byte 8 on the same 1..29 scale as the two temperatures.
                    CanbusFactory.sendParam(40,
                            (frame[base + 8] == 0) ? -2 :
                                    (frame[base + 8] == 31) ? -3 :
                                            ((frame[base + 8] >= 1) && (frame[base + 8] <= 29) ? (frame[base + 8] - 1) * 5 + 180 : -1));
                    // Byte 9 holds four flags in its high bits and a four-bit value in its low
                    // nibble.
                    final int v8_ac = frame[base + 9] & 0xFF;
                    CanbusFactory.sendParam(42, (v8_ac >> 7) & 1);
                    CanbusFactory.sendParam(46, (v8_ac >> 6) & 1);
                    CanbusFactory.sendParam(47, (v8_ac >> 5) & 1);
                    CanbusFactory.sendParam(43, (v8_ac >> 4) & 1);
                    CanbusFactory.sendParam(44, (v8_ac) & 0xF);
                }
                return;
            }
            case 0x20: {
                if (CanBusState.isEnabled()) {
                    // The search stops at the first row whose code matches. No row has code 0, so
                    // a zero code leaves index at pairTable.length and matchIndex unchanged.
                    lastCode = frame[base + 2] & 0xFF;
                    int index;
                    for (index = 0; index < pairTable.length; index++) {
                        // 根据 lastCode，找到 pairTable[index]
                        if (lastCode != pairTable[index][0]) {continue;}
                        if (lastCode != 0) {matchIndex = index;}
                        break;
                    }

                    int v3New = frame[base + 3] & 0xFF;
                    // A nonzero byte 3 clears the flag of a matching row and keeps matchIndex. A
                    // zero byte 3 sets the remembered row's flag to 1 and resets matchIndex to
                    // 255, so a later zero report with code 0 does nothing. For example, code 0x0C
                    // with byte 3 = 1 clears flag 0x12, and a following byte 3 = 0 sets it.
                    if (v3New != 0) {
                        if (index < pairTable.length) {
                            BusSender.setDeviceFlag(pairTable[index][1], 0);
                        }
                        return;
                    }

                    if (matchIndex < pairTable.length && matchIndex != 255) {
                        BusSender.setDeviceFlag(pairTable[matchIndex][1], 1);
                    }
                    matchIndex = 255;
                }
                return;
            }
            case 0x24: {
                final byte b2 = frame[base + 2];
                // reverseFlag swaps which of bits 6 and 7 feeds parameters 1 and 2. Bits 3 to 5
                // map the same either way.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (b2 >> 6) & 1);
                    CanbusFactory.sendParam(2, (b2 >> 7) & 1);
                } else {
                    CanbusFactory.sendParam(1, (b2 >> 7) & 1);
                    CanbusFactory.sendParam(2, (b2 >> 6) & 1);
                }
                CanbusFactory.sendParam(3, (b2 >> 4) & 1);
                CanbusFactory.sendParam(4, (b2 >> 5) & 1);
                CanbusFactory.sendParam(5, (b2 >> 3) & 1);
                return;
            }
            case 0x06: {
                CanbusFactory.sendParam(98, frame[base + 2] & 0xFF);
                return;
            }
        }
    }

    // ---------- 启停 ----------
    @Override
    public void onInit() {
        // Defaults come first; the two special sources then replace them with a package list, mode
        // 1 and the extra tasks.
        this.settings.packages = null;
        this.settings.mode = 0;
        this.settings.enabled = 1;
        this.settings.active = 1;
        this.settings.state = 0;

        // Only the other sources get parameter 1029; among those, source 131250 is left inactive.
        if ((CanBusState.lastSource != 196786) && (CanBusState.lastSource != 262322)) {
            CanbusFactory.sendParam(1029, 1);
        }

        if ((CanBusState.lastSource != 196786) && (CanBusState.lastSource != 262322)) {
            if (CanBusState.lastSource == 131250) {
                this.settings.active = 0;
            }
        } else {
            this.settings.packages = new String[]{"com.valdetra.canbus"};
            this.settings.mode = 1;
            this.settings.enabled = 1;
            this.settings.active = 1;
            LockSet.readLock.register(angleTask, 1);
            EventBus.sourceEvents.register(seatTask, 1);
            CanbusFactory.addToQueueJ(timeTask);
        }
        // The source listener is registered for every source.
        EventBus.sourceBus.register(CanbusState.sourceListener, 1);
    }

    @Override
    public void onRelease() {
        // Unregisters all three tasks and the listener without checking which branch onInit took,
        // and also removes holdTask.
        EventBus.sourceBus.unregister(CanbusState.sourceListener);
        LockSet.readLock.unregister(angleTask);
        EventBus.sourceEvents.unregister(seatTask);
        CanbusFactory.removeFromQueueJ(timeTask);
        BusSender.removeTask(CanbusState.holdTask);
    }

    // 组帧：0xE3, 46, 命令, 长度, 数据..., 校验
    public final void sendFrame(int head, int length, int... params) {
        // The buffer is sized from params, not from length. Its checksum is the low byte of head +
        // length + every param, XORed with 0xFF. For example, head 0x79, length 1 and param 2 sum
        // to 0x7C, which gives 0x83.
        int[] buffer = new int[params.length + 5];
        buffer[0] = 0xE3;
        buffer[1] = 46;
        buffer[2] = head;
        buffer[3] = length;
        byte sum = (byte)(head + length);
        for (int i = 0; i < params.length; i++) {
            sum += params[i];
            buffer[i + 4] = params[i];
        }
        buffer[params.length + 4] = sum ^ 0xFF;

        CommandSender.sendMcuData(buffer);
    }

    // ---------- 上行发射 ----------
    @Override
    public void sendValues(int commandId, int[] intValues, float[] floatValues, String[] stringValues) {
        switch (commandId) {
            case 0:
                // Every element of intValues is copied into the frame, while the length byte stays
                // 2.
                if (hasLength(intValues, 2)) {
                    sendFrame(0xE0, 2, intValues);
                }
                break;
            case 1: {
                if (hasLength(intValues, 1)) {
                    sendFrame(0x79, 1, intValues);
                }
                break;
            }
            case 3:
                if (hasLength(intValues, 1)) {
                    sendFrame(0x78, 1, intValues);
                }
                break;
            case 1016: {
                if (hasLength(intValues, 1)) {
                    // A 1 becomes 0x80 and any other value 0x00. These go under head 0x09, the
                    // same head seatTask uses.
                    sendFrame(0x09, 1, intValues[0] == 1 ? 0x80 : 0x00);
                }
                break;
            }
        }
    }

    @Override
    public void registerCallbackWithMask(BusBuffer buffer, int commandId, int settingIndex) {
        // Only ids 0 to 123 are answered, with that id's stored slot values.
        if (commandId < 0 || commandId >= 124) { return; }
        CanProtocol.sendInts(buffer, commandId, CanBusState.slotValues[commandId]);
    }

    /**
     * Code byte of the latest frame 0x20 seen while the bus was enabled.
     */
    public int lastCode = 0;

    //time sync
    public Runnable timeTask = new Runnable() {
        @Override
        public void run() {
            // Sends seven bytes: year minus 2000, month made 1-based, day, hour, minute and
            // second. The last byte holds the weekday (0 = Sunday) in its low nibble, ORed with
            // 0xE0, so Wednesday gives 0xE3.
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();
            sendFrame(0x76, 7,
                    (byte) (t.year - 2000),
                    (byte) (t.month + 1),
                    (byte) (t.monthDay),
                    (byte) (t.hour),
                    (byte) (t.minute),
                    (byte) (t.second),
                    (byte) (t.weekDay) & 15 | 0xE0
            );
        }
    };

    public float angle = 0.0F;

    //angle feedback
    public Runnable angleTask = new Runnable() {
        @Override
        public void run() {
            // Folds the angle into 0..360: 400 becomes 40, and -30 stays -30 after % 360, then
            // becomes 360 - 30 = 330. Exactly 360 is kept.
            angle = SourceState.wheelAngle;
            if(angle > 360) {
                angle %= 360;
            }
            if(angle < 0) {
                angle %= 360;
                angle = 360 - Math.abs(angle);
            }
            // Eight 45-degree zones are centred on multiples of 45, with zone 0 spanning 0/360. A
            // value that fits no range, such as NaN, gives 15.
            if ((angle <= 22.5 && angle >= 0) || (angle >= 337.5 && angle <= 360)) {
                zone = 0;
            } else if (angle > 22.5 && angle < 67.5) {
                zone = 1;
            } else if (angle >= 67.5 && angle <= 112.5) {
                zone = 2;
            } else if (angle > 112.5 && angle < 157.5) {
                zone = 3;
            } else if (angle >= 157.5 && angle <= 202.5) {
                zone = 4;
            } else if (angle > 202.5 && angle < 247.5) {
                zone = 5;
            } else if (angle >= 247.5 && angle <= 292.5) {
                zone = 6;
            } else if (angle > 292.5 && angle < 337.5) {
                zone = 7;
            } else {
                zone = 15;
            }
            // Sends the whole degrees and the first decimal digit, so 100.37 sends 100 and 3
            // (1003.7 % 10 = 3.7, truncated).
            if (zone != prevZone) {
                int angleInt = (int) angle;
                int angleFloat = (int) ((angle * 10) % 10);
                sendFrame(0xCA, 4, angleInt, angleFloat, 0x00, 0x80);
                prevZone = zone;
            }
        }
    };
    /**
     * 0xff matches no computed zone, so the first run always sends.
     */
    public int prevZone = 0xff;
    public int zone = 0xff;

    public Runnable seatTask = new Runnable() {
        @Override
        public void run() {
            // Reports 0x60 when sourceMode is 1 and 0x00 otherwise.
            sendFrame(0x09, 1, SourceState.sourceMode == 0x01 ? 0x60 : 0x00);
        }
    };

    public final int mapLevel(int level) {
        // Serves frames 0x1D and 0x1E; the mapping itself is in CanbusState.toAirLevel.
        return CanbusState.toAirLevel(level);
    }
}
