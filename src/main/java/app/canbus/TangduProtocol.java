/*
 * Turns incoming vehicle-bus frames into numbered parameters, tire and climate values, key
 * presses, reverse-camera state and activity launches, and builds outgoing frames from app
 * requests and periodic tasks. parseFrame picks a decoder by the command byte at offset i and
 * reads its payload from i+2 onward. Outgoing frames go through CanBusHelper.send with a leading
 * 227, then a command byte, a count that matches the number of values after it, and those values.
 * onInit registers startTask, sourceChangeTask, statusTask, cdStateTask and timeSyncTask, and
 * onRelease removes them along with tickTask. startTask runs a short countdown in tickTask that
 * ends with phase at 6, and frame 98 opens activities only once phase is 6.
 */
package app.canbus;

import android.content.Intent;
import android.os.SystemProperties;
import android.text.format.Time;

import app.App;
import bus.BusBuffer;
import bus.CanResult;
import control.BusSender;
import control.TireState;
import radio.RadioState;
import app.core.SystemServices;
import state.AirControl;
import state.CameraHelper;
import state.EventBus;
import state.SourceState;
import transport.CanBusHelper;
import util.CallbackUtil;
import volume.SpeedListeners;
import volume.VolumeState;

/**
 * One protocol module plugged in through BaseModule. It keeps per-instance decode state (key table
 * position, cached frames, startup phase, last source and command) plus two static reverse-gear
 * fields shared by every instance.
 */
public class TangduProtocol extends BaseModule {
    /**
     * Last [index, value] pair accepted for each of the five entries carried by frame 35. A slot
     * is replaced only when CanbusFactory.sendCommand returns true for the new pair.
     */
    public int[][] lastFrames = new int[5][];
    /**
     * Row of codeTable for the key currently held down, so the release frame can send the same
     * mapped key. It is set to 255 after each release, which means no key is pending. Its starting
     * value of 0 points at the first row.
     */
    public int lastIndex;
    public int[][] frames = new int[15][];
    /**
     * Raw key code from the most recent frame 32.
     */
    public int currentCode = 0x0;
    // Maps incoming key codes to the key codes that are dispatched
    public int[][] codeTable = {
        new int[]{0x1, 0x7},
        new int[]{0x2, 0x8},
        new int[]{0x3, 0x21},
        new int[]{0x4, 0x20},
        new int[]{0x7, 0x2},
        new int[]{0x8, 0xd},
        new int[]{0x9, 0x12},
        new int[]{0xa, 0x1a},
        new int[]{0x13, 0x3},
        new int[]{0x14, 0x4},
        new int[]{135, 0x0},
        new int[]{177, 0xffffffff},
        new int[]{178, 0x36},
        new int[]{179, 0x4a},
        new int[]{180, 0x4b},
        new int[]{181, 0x10},
        new int[]{182, 0xc},
        new int[]{183, 0xffffffff},
        new int[]{184, 0x40}
    };
    public int extraFlag = 0;

    /**
     * Pushes the stored CanBusState.state entry for index i into the buffer. Indexes outside
     * 0..180 are ignored without any callback.
     */
    @Override
    public void registerCallbackWithMask(BusBuffer busBuffer, int i, int i2) {
        if (i >= 0 && i < 181) {
            CallbackUtil.update(busBuffer, i, CanBusState.state[i]);
        }
    }

    /**
     * bArr[i] selects the frame type, and payload bytes start at i+2. i2 is read only by frame 48,
     * as the frame length. Every branch returns, and unknown types are ignored.
     */
    @Override
    public void parseFrame(byte[] bArr, int i, int i2) {
        int i3;
        int i4;
        int i5;
        int i6;
        int i7;
        int i8;
        switch (bArr[i]) {
            case 29:
                // Frame 29 carries four tire pressures in bytes 2..5. If all four are zero, the
                // alarm is cleared. If any value differs from the last frame while backCarState is
                // 0, the alarm is raised, the counter is set to 4 and alarmTask is posted. For
                // example, 40,40,40,40 followed by 40,40,41,40 raises it.
                int i37 = bArr[i + 2] & 255;
                int i38 = bArr[i + 3] & 255;
                int i39 = bArr[i + 4] & 255;
                int i40 = bArr[i + 5] & 255;
                if (i37 == 0 && i38 == 0 && i39 == 0 && i40 == 0) {
                    AirControl.setTireAlarm(0);
                } else if ((TireState.lastTire1 != i37 || TireState.lastTire2 != i38 || TireState.lastTire3 != i39
                        || TireState.lastTire4 != i40) && SourceState.backCarState == 0) {
                    AirControl.setTireAlarm(1);
                    TireState.alarmCounter = 4;
                    BusSender.post(TireState.alarmTask);
                }
                // The previous values are updated on every frame, so the alarm fires on a change
                // and not on repeats of the same reading.
                TireState.lastTire1 = i37;
                TireState.lastTire2 = i38;
                TireState.lastTire3 = i39;
                TireState.lastTire4 = i40;
                AirControl.setTirePressure1(TireState.convert(bArr[i + 2] & 255));
                AirControl.setTirePressure2(TireState.convert(bArr[i + 3] & 255));
                AirControl.setTirePressure3(TireState.convert(bArr[i + 4] & 255));
                AirControl.setTirePressure4(TireState.convert(bArr[i + 5] & 255));
                return;
            case 30:
                // Frame 30 carries four tire temperatures, converted the same way as the
                // pressures.
                AirControl.setTireTemp1(TireState.convert(bArr[i + 2] & 255));
                AirControl.setTireTemp2(TireState.convert(bArr[i + 3] & 255));
                AirControl.setTireTemp3(TireState.convert(bArr[i + 4] & 255));
                AirControl.setTireTemp4(TireState.convert(bArr[i + 5] & 255));
                return;
            case 32:
                // Frame 32 is a steering-wheel key. After the search, i9 is the matching row, or
                // codeTable.length when the code is not in the table.
                this.currentCode = bArr[i + 2] & 255;
                int i9 = 0;
                while (true) {
                    if (i9 >= this.codeTable.length) {
                        break;
                    }
                    if (this.currentCode == this.codeTable[i9][0]) {
                        if (this.currentCode != 0) {
                            this.lastIndex = i9;
                        }
                        break;
                    } else {
                        i9++;
                    }
                }
                // Byte 3 equal to 1 is a press. It sends the mapped code with action 0, even when
                // the mapped value is 0 or -1. For example, raw 0x13 matches row 8 and sends key
                // 3.
                if ((bArr[i + 3] & 255) == 1) {
                    if (i9 < this.codeTable.length) {
                        BusSender.sendKey(this.codeTable[i9][1], 0);
                    }
                } else if ((bArr[i + 3] & 255) == 0) {
                    if (this.lastIndex < this.codeTable.length && 255 != this.lastIndex) {
                        BusSender.sendKey(this.codeTable[this.lastIndex][1], 1);
                    }
                    this.lastIndex = 255;
                    return;
                }
                return;
            case 33:
                // Byte 8 goes into the top byte, and bytes 2..3 form a big-endian low half. For
                // example, bytes 2=0x01, 3=0x2C, 8=0x01 give 0x0100012C. Parameters 105 and 106
                // reuse this layout with bytes 4..5 and 6..7.
                int i10 = ((bArr[i + 8] & 255) << 24) | (bArr[i + 3] & 255) | ((bArr[i + 2] & 255) << 8);
                CanbusFactory.sendParam(104, i10);
                CanbusFactory.sendParam(105, (bArr[i + 5] & 255) | ((bArr[i + 4] & 255) << 8));
                CanbusFactory.sendParam(106, ((bArr[i + 8] & 255) << 24) | ((bArr[i + 6] & 255) << 8) | (bArr[i + 7] & 255));
                return;
            case 34:
                // Bytes 3..4 form a big-endian 16-bit value in which 0xFFFF is reported as 0. Byte
                // 2 is placed in the top byte for parameter 107 and is also sent alone as
                // parameter 110.
                int i11 = (bArr[i + 4] & 255) | ((bArr[i + 3] & 255) << 8);
                if (i11 == 65535) {
                    i11 = 0;
                }
                CanbusFactory.sendParam(107, i11 | ((bArr[i + 2] & 255) << 24));
                CanbusFactory.sendParam(110, (bArr[i + 2] & 255));
                return;
            case 35:
                // Byte 2, shifted into the top byte, tags parameter 108 and all five following
                // values. Bytes 3..4 give 108, with 0xFFFF mapped to 0.
                int i13 = (bArr[i + 2] & 255) << 24;
                int i12 = (bArr[i + 4] & 255) | ((bArr[i + 3] & 255) << 8);
                if (i12 == 65535) {
                    i12 = 0;
                }
                CanbusFactory.sendParam(108, i12 | i13);
                // The five big-endian pairs start at byte 5. Entry n uses bytes 5+2n and 6+2n, so
                // entry 2 reads bytes 9 and 10. Each pair is sent with the previously accepted
                // array so the receiver can compare the two.
                for (int i14 = 0; i14 < 5; i14++) {
                    int i15 = i + (i14 * 2);
                    int i16 = (bArr[i15 + 6] & 255) | ((bArr[i15 + 5] & 255) << 8) | i13;
                    int[] iArr = new int[2];
                    iArr[0] = i14;
                    iArr[1] = i16;
                    if (CanbusFactory.sendCommand(109, iArr, this.lastFrames[i14])) {
                        this.lastFrames[i14] = iArr;
                    }
                }
                return;
            case 36:
                int i17 = bArr[i + 2] & 255;
                // Bits 7..3 of byte 2 each become a flag. reverseFlag swaps which of bits 7 and 6
                // feeds parameters 1 and 2.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(2, (i17 >> 7) & 1);
                    CanbusFactory.sendParam(1, (i17 >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(2, (i17 >> 6) & 1);
                    CanbusFactory.sendParam(1, (i17 >> 7) & 1);
                }
                CanbusFactory.sendParam(4, (i17 >> 5) & 1);
                CanbusFactory.sendParam(3, (i17 >> 4) & 1);
                CanbusFactory.sendParam(5, (i17 >> 3) & 1);
                return;
            case 37:
                // The byte is left sign-extended. Every later test masks low bits, so the result
                // is the same as for the unsigned byte.
                int i18 = bArr[i + 2];
                CanbusFactory.sendParam(111, ((i18 & 128) == 0 ? 0 : 1) | 0);
                CanbusFactory.sendParam(112, (i18 & 64) == 0 ? 0 : 1);
                CanbusFactory.sendParam(113, (i18 & 32) == 0 ? 0 : 1);
                CanbusFactory.sendParam(114, (i18 & 4) == 0 ? 0 : 1);
                // The low two bits of byte 2 are placed at bits 24..25 of each of the five values
                // from bytes 3..7, and a raw 255 becomes 0xFFFFFF. For example, low bits 2 and
                // byte 3 = 30 give 0x0200001E.
                int i19 = (i18 & 3) << 24;
                int i20 = bArr[i + 3] & 255;
                CanbusFactory.sendParam(115, i19 | (i20 == 255 ? 16777215 : i20));
                int i21 = bArr[i + 4] & 255;
                CanbusFactory.sendParam(116, i19 | (i21 == 255 ? 16777215 : i21));
                int i22 = bArr[i + 5] & 255;
                CanbusFactory.sendParam(117, i19 | (i22 == 255 ? 16777215 : i22));
                int i23 = bArr[i + 6] & 255;
                CanbusFactory.sendParam(118, i19 | (i23 == 255 ? 16777215 : i23));
                int i24 = bArr[i + 7] & 255;
                CanbusFactory.sendParam(119, (i24 == 255 ? 16777215 : i24) | i19);
                return;
            case 40:
                // Frame 40 spreads bytes 2..12 over many flag and level parameters. Byte 7 is kept
                // for the outside temperature at the end.
                int i25 = bArr[i + 2] & 255;
                int i26 = bArr[i + 3] & 255;
                int i27 = bArr[i + 4] & 255;
                int i28 = bArr[i + 5] & 255;
                int i29 = bArr[i + 6] & 255;
                int i30 = bArr[i + 7] & 255;
                CanbusFactory.sendParam(10, (i25 >> 7) & 1);
                CanbusFactory.sendParam(11, (i25 >> 6) & 1);
                CanbusFactory.sendParam(12, (i25 >> 5) & 1);
                CanbusFactory.sendParam(34, (i25 >> 4) & 1);
                CanbusFactory.sendParam(13, (i25 >> 3) & 1);
                CanbusFactory.sendParam(14, (i25 >> 2) & 1);
                CanbusFactory.sendParam(15, (i25 >> 1) & 1);
                CanbusFactory.sendParam(17, (i25 >> 0) & 1);
                // For the four listed source values, byte 11 decodes parameters 18..24. For any
                // other source, only 18..20 are filled, from the top bits of byte 3.
                if (CanBusState.lastSource != 65990 && CanBusState.lastSource != 131526
                        && CanBusState.lastSource != 197062 && CanBusState.lastSource != 262598) {
                    // Two 2-bit fields in byte 11 each select a pair of flags
                    int i31 = (bArr[i + 11] >> 0) & 3;
                    // The 2-bit field maps 1 to (1,0), 2 to (1,1), 3 to (0,1) and 0 to (0,0).
                    if (i31 == 1) {
                        i3 = 1;
                        i4 = 0;
                    } else if (i31 == 2) {
                        i3 = 1;
                        i4 = 1;
                    } else if (i31 == 3) {
                        i3 = 0;
                        i4 = 1;
                    } else {
                        i3 = 0;
                        i4 = 0;
                    }
                    int i33 = (bArr[i + 11] >> 2) & 3;
                    if (i33 == 1) {
                        i5 = 1;
                        i6 = 0;
                    } else if (i33 == 2) {
                        i5 = 1;
                        i6 = 1;
                    } else if (i33 == 3) {
                        i5 = 0;
                        i6 = 1;
                    } else {
                        i5 = 0;
                        i6 = 0;
                    }
                    int i34;
                    int i35;
                    // When bit 4 of byte 11 is set, parameters 18, 20, 22 and 24 are all forced to
                    // 1, overriding the pairs decoded above.
                    if (((bArr[i + 11] >> 4) & 1) == 1) {
                        i34 = 1;
                        i4 = 1;
                        i6 = 1;
                        i35 = 1;
                    } else {
                        i34 = 0;
                        i35 = 0;
                    }
                    CanbusFactory.sendParam(18, i34);
                    CanbusFactory.sendParam(19, i3);
                    CanbusFactory.sendParam(20, i4);
                    CanbusFactory.sendParam(22, i35);
                    CanbusFactory.sendParam(23, i5);
                    CanbusFactory.sendParam(24, i6);
                } else {
                    CanbusFactory.sendParam(18, (i26 >> 7) & 1);
                    CanbusFactory.sendParam(19, (i26 >> 6) & 1);
                    CanbusFactory.sendParam(20, (i26 >> 5) & 1);
                }
                // The low nibble of byte 3 is sent in both source branches.
                CanbusFactory.sendParam(21, i26 & 15);
                // This system property swaps which of parameters 27 and 28 receives byte 4 and
                // which receives byte 5. In both orders a raw 0 is sent as -2, 31 as -3, and any
                // other value unchanged.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    CanbusFactory.sendParam(28, i27 == 0 ? -2 : i27 == 31 ? -3 : i27);
                    if (i28 == 0) {
                        i7 = -2;
                    } else {
                        i7 = i28 == 31 ? -3 : i28;
                    }
                    CanbusFactory.sendParam(27, i7);
                } else {
                    CanbusFactory.sendParam(27, i27 == 0 ? -2 : i27 == 31 ? -3 : i27);
                    if (i28 == 0) {
                        i8 = -2;
                    } else {
                        i8 = i28 == 31 ? -3 : i28;
                    }
                    CanbusFactory.sendParam(28, i8);
                }
                CanbusFactory.sendParam(33, (i29 >> 7) & 1);
                CanbusFactory.sendParam(16, (i29 >> 6) & 1);
                CanbusFactory.sendParam(54, (i29 >> 4) & 1);
                CanbusFactory.sendParam(67, (i29 >> 2) & 1);
                int i36 = (i29 >> 0) & 1;
                CanbusFactory.sendParam(37, i36);
                // Bytes 8 and 10 use the same 0 to -2 and 31 to -3 mapping as bytes 4 and 5.
                CanbusFactory.sendParam(40, (bArr[i + 8] & 255) == 0 ? -2 : (bArr[i + 8] & 255) == 31 ? -3 : bArr[i + 8] & 255);
                CanbusFactory.sendParam(41, (bArr[i + 10] & 255) == 0 ? -2 : (bArr[i + 10] & 255) == 31 ? -3 : bArr[i + 10] & 255);
                CanbusFactory.sendParam(42, (bArr[i + 9] >> 7) & 1);
                CanbusFactory.sendParam(43, (bArr[i + 9] >> 4) & 1);
                CanbusFactory.sendParam(44, (bArr[i + 9] >> 0) & 15);
                CanbusFactory.sendParam(45, (bArr[i + 11] >> 5) & 1);
                CanbusFactory.sendParam(35, (bArr[i + 11] >> 6) & 1);
                CanbusFactory.sendParam(75, (bArr[i + 12] >> 6) & 1);
                CanbusFactory.sendParam(85, (bArr[i + 12] >> 3) & 1);
                CanbusFactory.sendParam(86, (bArr[i + 12] >> 0) & 7);
                // Bit 28 marks the outside temperature as Fahrenheit
                if (i36 == 1 || SystemProperties.getInt("persist.fyt.temperature", 0) == 1) {
                    // Byte 7 is scaled by 9 plus 600, so raw 20 gives 780, with bit 28 set. This
                    // path is used when the frame's own bit 0 of byte 6 is set or the property
                    // forces it.
                    AirControl.setOutsideTemp(0x10000000 | ((i30 * 9) + 600) | 0);
                    return;
                } else {
                    // Otherwise byte 7 is scaled by 5 plus 600, so raw 20 gives 700.
                    AirControl.setOutsideTemp(((i30 * 5) + 600) & (-1));
                    return;
                }
            case 41:
                CanbusFactory.setSteerAngleSigned12(bArr[i + 2], bArr[i + 3], false, 380);
                return;
            case 48:
                // The text runs from byte 2 for i2-2 bytes, so i2 counts the two leading bytes. It
                // is decoded with the platform default charset.
                CanbusFactory.setDisplayName(new String(bArr, i + 2, i2 - 2));
                return;
            case 49:
                // Frame 49 packs six 4-bit values into bytes 2..4 and a full byte in byte 5.
                // Parameters 158..164 are also written by frame 98 modes 4 and 5, so the most
                // recent frame wins.
                CanbusFactory.sendParam(158, (bArr[i + 2] >> 4) & 15);
                CanbusFactory.sendParam(159, (bArr[i + 2] >> 0) & 15);
                CanbusFactory.sendParam(161, (bArr[i + 3] >> 4) & 15);
                CanbusFactory.sendParam(162, (bArr[i + 3] >> 0) & 15);
                CanbusFactory.sendParam(163, (bArr[i + 4] >> 4) & 15);
                CanbusFactory.sendParam(160, (bArr[i + 4] >> 0) & 15);
                CanbusFactory.sendParam(164, (bArr[i + 5] >> 0) & 255);
                return;
            case 50:
                int i32 = bArr[i + 2];
                // Bit 2 of byte 2 is stored as ackFlag. Bit 3 is the reverse state, acted on only
                // when ackFlag is 1 and the state has changed, so repeated frames do not retrigger
                // the camera.
                ackFlag = (i32 >> 2) & 1;
                if (ackFlag == 1 && reverseState != ((i32 >> 3) & 1)) {
                    reverseState = (i32 >> 3) & 1;
                    // With the 360 camera enabled, reverse toggles the camera flag. Otherwise it
                    // switches the back-car view through setArmBackCar.
                    if (CanbusFactory.isCamera360Enabled()) {
                        if (reverseState == 1) {
                            CameraHelper.getInstance().setFlag(131072, true);
                            return;
                        } else {
                            CameraHelper.getInstance().setFlag(131072, false);
                            return;
                        }
                    } else if (reverseState == 1) {
                        CanbusFactory.setArmBackCar(1);
                        return;
                    } else {
                        CanbusFactory.setArmBackCar(0);
                        return;
                    }
                }
                return;
            case 97:
                // Frame 97 sends bits 0..5 of bytes 2 and 5 as single flags, plus a nibble each
                // from bytes 3 and 4.
                CanbusFactory.sendParam(120, (bArr[i + 2] >> 0) & 1);
                CanbusFactory.sendParam(121, (bArr[i + 2] >> 1) & 1);
                CanbusFactory.sendParam(122, (bArr[i + 2] >> 2) & 1);
                CanbusFactory.sendParam(123, (bArr[i + 2] >> 3) & 1);
                CanbusFactory.sendParam(124, (bArr[i + 2] >> 4) & 1);
                CanbusFactory.sendParam(125, (bArr[i + 2] >> 5) & 1);
                CanbusFactory.sendParam(126, (bArr[i + 3] >> 4) & 15);
                CanbusFactory.sendParam(127, (bArr[i + 4] >> 0) & 15);
                CanbusFactory.sendParam(128, (bArr[i + 5] >> 0) & 1);
                CanbusFactory.sendParam(129, (bArr[i + 5] >> 1) & 1);
                CanbusFactory.sendParam(130, (bArr[i + 5] >> 2) & 1);
                CanbusFactory.sendParam(131, (bArr[i + 5] >> 3) & 1);
                CanbusFactory.sendParam(132, (bArr[i + 5] >> 4) & 1);
                CanbusFactory.sendParam(133, (bArr[i + 5] >> 5) & 1);
                return;
            case 98:
                // Byte 2 is the media mode. Activities are opened only after startup reaches phase
                // 6 and only when the mode differs from the previous frame, so a repeated mode
                // does not reopen the screen.
                if (this.phase == 6 && bArr[i + 2] != this.lastCommand) {
                    this.lastCommand = bArr[i + 2];
                    switch (this.lastCommand) {
                        case 1:
                            launchRadioActivity();
                            break;
                        case 2:
                            launchCdActivity();
                            break;
                        case 4:
                        case 5:
                            launchUsbActivity();
                            break;
                    }
                }
                // The mode is always published, even when the switch below decodes nothing more.
                CanbusFactory.sendParam(134, bArr[i + 2] & 255);
                switch (bArr[i + 2] & 255) {
                    case 1:
                        // In mode 1, byte 3 selects the page. On page 0, bytes 6..7 are
                        // little-endian, low byte first: 0x10 and 0x27 give 0x2710 = 10000.
                        if ((bArr[i + 3] & 255) == 0) {
                            CanbusFactory.sendParam(135, bArr[i + 4] & 255);
                            CanbusFactory.sendParam(138, (bArr[i + 5] >> 7) & 1);
                            CanbusFactory.sendParam(137, (bArr[i + 5] >> 5) & 1);
                            CanbusFactory.sendParam(136, (bArr[i + 5] >> 0) & 15);
                            CanbusFactory.sendParam(139, ((bArr[i + 7] << 8) & 65280) | (bArr[i + 6] & 255));
                            return;
                        } else if ((bArr[i + 3] & 255) == 1) {
                            // Page 1 carries six little-endian 16-bit values from bytes 5..16.
                            CanbusFactory.sendParam(135, bArr[i + 4] & 255);
                            CanbusFactory.sendParam(140, ((bArr[i + 6] << 8) & 65280) | (bArr[i + 5] & 255));
                            CanbusFactory.sendParam(141, ((bArr[i + 8] << 8) & 65280) | (bArr[i + 7] & 255));
                            CanbusFactory.sendParam(142, ((bArr[i + 10] << 8) & 65280) | (bArr[i + 9] & 255));
                            CanbusFactory.sendParam(143, ((bArr[i + 12] << 8) & 65280) | (bArr[i + 11] & 255));
                            CanbusFactory.sendParam(144, ((bArr[i + 14] << 8) & 65280) | (bArr[i + 13] & 255));
                            CanbusFactory.sendParam(145, ((bArr[i + 16] << 8) & 65280) | (bArr[i + 15] & 255));
                            return;
                        } else {
                            return;
                        }
                    // Every branch of this inner switch returns, so case 98 never falls through
                    // into case 102.
                    case 2:
                        CanbusFactory.sendParam(127, (bArr[i + 4] >> 0) & 15);
                        CanbusFactory.sendParam(146, (bArr[i + 5] >> 4) & 15);
                        CanbusFactory.sendParam(147, (bArr[i + 5] >> 0) & 15);
                        CanbusFactory.sendParam(148, ((bArr[i + 7] << 8) & 65280) | (bArr[i + 6] & 255));
                        CanbusFactory.sendParam(149, ((bArr[i + 9] << 8) & 65280) | (bArr[i + 8] & 255));
                        CanbusFactory.sendParam(152, bArr[i + 10] & 255);
                        CanbusFactory.sendParam(151, bArr[i + 11] & 255);
                        CanbusFactory.sendParam(150, bArr[i + 12] & 255);
                        CanbusFactory.sendParam(155, bArr[i + 13] & 255);
                        CanbusFactory.sendParam(154, bArr[i + 14] & 255);
                        CanbusFactory.sendParam(153, bArr[i + 15] & 255);
                        return;
                    case 3:
                    default:
                        return;
                    // Modes 4 and 5 share one layout and write parameters 158..165, which overlap
                    // frames 49 and 102.
                    case 4:
                    case 5:
                        CanbusFactory.sendParam(156, (bArr[i + 5] >> 4) & 15);
                        CanbusFactory.sendParam(157, (bArr[i + 5] >> 0) & 15);
                        CanbusFactory.sendParam(159, ((bArr[i + 7] << 8) & 65280) | (bArr[i + 6] & 255));
                        CanbusFactory.sendParam(158, ((bArr[i + 9] << 8) & 65280) | (bArr[i + 8] & 255));
                        CanbusFactory.sendParam(162, bArr[i + 10] & 255);
                        CanbusFactory.sendParam(161, bArr[i + 11] & 255);
                        CanbusFactory.sendParam(160, bArr[i + 12] & 255);
                        CanbusFactory.sendParam(165, bArr[i + 13] & 255);
                        CanbusFactory.sendParam(164, bArr[i + 14] & 255);
                        CanbusFactory.sendParam(163, bArr[i + 15] & 255);
                        return;
                }
            case 102:
                // Frame 102 uses only bits 7 and 6 of byte 4. Parameter 165 is also written by
                // frame 98.
                CanbusFactory.sendParam(165, (bArr[i + 4] >> 7) & 1);
                CanbusFactory.sendParam(166, (bArr[i + 4] >> 6) & 1);
                return;
            case 104:
                CanbusFactory.sendParam(167, (bArr[i + 2] >> 0) & 1);
                CanbusFactory.sendParam(168, (bArr[i + 2] >> 1) & 1);
                CanbusFactory.sendParam(169, (bArr[i + 2] >> 2) & 1);
                CanbusFactory.sendParam(170, (bArr[i + 2] >> 3) & 1);
                CanbusFactory.sendParam(171, (bArr[i + 2] >> 4) & 1);
                CanbusFactory.sendParam(172, (bArr[i + 2] >> 5) & 1);
                return;
            case 112:
                // Frame 112 carries four little-endian 16-bit values from bytes 2..9 and one byte
                // from byte 10.
                CanbusFactory.sendParam(173, (bArr[i + 2] & 255) | ((bArr[i + 3] << 8) & 65280));
                CanbusFactory.sendParam(174, (bArr[i + 4] & 255) | ((bArr[i + 5] << 8) & 65280));
                CanbusFactory.sendParam(175, (bArr[i + 6] & 255) | ((bArr[i + 7] << 8) & 65280));
                CanbusFactory.sendParam(176, (bArr[i + 8] & 255) | ((bArr[i + 9] << 8) & 65280));
                CanbusFactory.sendParam(177, bArr[i + 10] & 255);
                return;
            case 114:
                CanbusFactory.sendParam(179, bArr[i + 2] & 255);
                return;
            default:
                return;
        }
    }

    /**
     * No query is answered, and every call returns null.
     */
    @Override
    public CanResult queryState(int i, int[] iArr, float[] fArr, String[] strArr) {
        return null;
    }

    @Override
    public void sendValues(int i, int[] iArr, float[] fArr, String[] strArr) {
        // Maps an app request id to an outgoing frame. The third send argument always equals the
        // count of values that follow it. Ids not listed do nothing.
        switch (i) {
            case 0:
                CanBusHelper.send(227, 224, 2, iArr[0], iArr[1]);
                break;
            case 1:
                // Only the first value is taken, and a 0 fills the second slot.
                CanBusHelper.send(227, 197, 2, iArr[0], 0);
                break;
            case 2:
                CanBusHelper.send(227, 132, 2, iArr[0], iArr[1]);
                break;
            case 3:
                CanBusHelper.send(227, 144, 2, iArr[0], iArr[1]);
                break;
            case 4:
                CanBusHelper.send(227, 141, 2, iArr[0], iArr[1]);
                break;
            case 5:
                CanBusHelper.send(227, 228, 1, iArr[0]);
                break;
            case 6:
                // The value is recorded locally as parameter 180 before the frame is sent. Command
                // 229 is also sent by cdStateTask.
                CanbusFactory.sendParam(180, iArr[0]);
                CanBusHelper.send(227, 229, 1, iArr[0]);
                break;
            case 34:
                // A value of 1 opens the climate screen unless it is already on top. A value of 0
                // sends key 62 as a press followed by a release. The early returns behave the same
                // as break, because nothing follows the switch.
                if (iArr[0] == 1) {
                    if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.air.Air_Activity_Tangdu_YL_Toyota_UI")) {
                        launchAirActivity();
                        break;
                    } else {
                        return;
                    }
                } else if (iArr[0] == 0) {
                    BusSender.sendKey(62, 0);
                    BusSender.sendKey(62, 1);
                    break;
                } else {
                    return;
                }
            case 35:
                CanbusFactory.sendParam(178, iArr[0]);
                break;
            case 1029:
                if (hasLength(iArr, 2)) {
                    // Scale touch coordinates to the 0..255 range
                    int u_x = (iArr[1] * 255) / SystemServices.getWidth();
                    int u_y = (iArr[2] * 255) / SystemServices.getHeight();
                    // Touch action 0 sends a last byte of 1, and action 1 sends 0. Any other
                    // action sends nothing.
                    if (iArr[0] == 0) {
                        CanBusHelper.send(227, 133, 3, u_x, u_y, 1);
                        return;
                    } else if (iArr[0] == 1) {
                        CanBusHelper.send(227, 133, 3, u_x, u_y, 0);
                        return;
                    } else {
                        return;
                    }
                }
                return;
        }
    }

    @Override
    public void onInit() {
        // Registration order does not matter here. Each task is removed again in onRelease.
        EventBus.initEvents.add(startTask, 1);
        ModuleConfig config = settings;
        config.packageNames = new String[]{
          "com.valdetra.canbus",
        };
        // The fourth through seventh switches are enabled and the first three disabled for this
        // module.
        config.fourthSwitch = 1;
        config.fifthSwitch = 1;
        config.sixthSwitch = 1;
        config.seventhSwitch = 1;
        config.firstSwitch = 0;
        config.secondSwitch = 0;
        config.thirdSwitch = 0;
        EventBus.sourceEvents.add(sourceChangeTask, 1);
        CanbusFactory.addToQueueJ(statusTask);
        SpeedListeners.listeners.add(cdStateTask, 1);
        CanbusFactory.addToQueueJ(timeSyncTask);
    }

    @Override
    public void onRelease() {
        // tickTask is removed as well, in case release happens before its countdown has finished.
        EventBus.initEvents.remove(startTask);
        BusSender.remove(tickTask);
        EventBus.sourceEvents.remove(sourceChangeTask);
        CanbusFactory.removeFromQueueJ(statusTask);
        SpeedListeners.listeners.remove(cdStateTask);
        CanbusFactory.removeFromQueueJ(timeSyncTask);
    }

    /**
     * Runs on speed-listener events and sends 1 when the radio is muted or the volume is 0,
     * otherwise 0.
     */
    public Runnable cdStateTask = new Runnable() {
        @Override
        public void run() {
            if (VolumeState.muted == 1 || VolumeState.volume == 0) {
                CanBusHelper.send(227, 229, 1, 1);
            } else {
                CanBusHelper.send(227, 229, 1, 0);
            }
        }
    };

    /**
     * Builds a 10-value status payload starting with 192 and a count of 8, fills it according to
     * the current source, then prefixes 227 and sends 11 values.
     */
    public final void forwardStatus() {
        int m1;
        int temp = 0;
        int j;
        int[] data = new int[10];
        data[0] = 192;
        data[1] = 8;
        switch (SourceState.source) {
            case 1:
                int id = RadioState.frequency;
                j = RadioState.channel;
                data[2] = 1;
                data[3] = 1;
                // Five band values map to codes 0, 1, 2, 16 and 17. Any other band leaves byte 4
                // at 0.
                if (RadioState.band == 65536) {
                    data[4] = 0;
                } else if (RadioState.band == 65537) {
                    data[4] = 1;
                } else if (RadioState.band == 65538) {
                    data[4] = 2;
                } else if (RadioState.band == 0) {
                    data[4] = 16;
                } else if (RadioState.band == 1) {
                    data[4] = 17;
                }
                // The frequency is sent low byte first.
                data[5] = 255 & id;
                data[6] = (id >> 8) & 255;
                // The channel is reduced by 65536 when at or above it, then folded into 1..6. For
                // example, 7 gives 1, 12 gives 6, 65539 gives 3, and 0 stays 0.
                if (j >= 65536) {
                    m1 = j - 65536;
                } else {
                    m1 = j;
                }
                int mod = m1 % 6;
                if (mod != 0||m1 == 0) {
                    data[7] = mod;
                    break;
                } else {
                    data[7] = 6;
                    break;
                }
            case 8:
            case 10:
                data[2] = 8;
                data[3] = 33;
                data[5] = 255 & SourceState.trackNumber;
                data[6] = 255 & SourceState.trackTotal;
                int time = SourceState.playSeconds;
                // Playback seconds are split into hours, minutes and seconds. For example, 3725
                // gives 1, 2 and 5.
                data[7] = time / 3600;
                data[8] = (time % 3600) / 60;
                data[9] = time % 60;
                break;
            case 9:
                data[2] = 3;
                data[3] = 33;
                data[5] = 255 & SourceState.trackNumber;
                data[6] = 255 & SourceState.trackTotal;
                int time2 = SourceState.playSeconds;
                data[7] = time2 / 3600;
                data[8] = (time2 % 3600) / 60;
                data[9] = time2 % 60;
                break;
            case 2:
            case 3:
                data[2] = 11;
                data[3] = 33;
                data[2] = 7;
                data[3] = 33;
                break;
            default:
                data[2] = 7;
                data[3] = 33;
                break;
        }
        // With power state 0, the source bytes are cleared whatever source was set.
        if (SourceState.powerState == 0) {
            data[2] = 0;
            data[3] = 0;
        }
        int[] dd = new int[11];
        dd[0] = 227;
        while (temp < 10) {
            dd[temp + 1] = data[temp];
            temp++;
        }
        CanBusHelper.send(dd);
    }

    /**
     * Last source seen by sourceChangeTask. It starts at 0, so the first run with any non-zero
     * source sends.
     */
    public int lastSource = 0;
    public Runnable sourceChangeTask = new Runnable() {
        @Override
        public void run() {
            // Sends only on a change of source. Sources 11 and 13 send 1 on command 227. Every
            // other source first resends the 132 frame with 48 and 5, then sends 0.
            if (SourceState.source != lastSource) {
                if (SourceState.source == 11 || SourceState.source == 13) {
                    CanBusHelper.send(227, 227, 1, 1);
                } else {
                    CanBusHelper.send(227, 132, 2, 48, 5);
                    CanBusHelper.send(227, 227, 1, 0);
                }
                lastSource = SourceState.source;
            }
        }
    };

    public Runnable statusTask = new Runnable() {
        @Override
        public void run() {
            forwardStatus();
        }
    };

    /**
     * Startup phase: 0 before start, counting down from 5 while ticking, and 6 once the countdown
     * ends.
     */
    public int phase = 0;
    public Runnable startTask = new Runnable() {
        @Override
        public void run() {
            BusSender.post(tickTask);
            phase = 5;
        }
    };

    /**
     * Each run decrements phase. Starting from 5, runs at phases 4, 3, 2 and 1 send power, lock
     * and source frames, and the next run reaches 0, removes the task and sets phase 6.
     */
    public Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            phase --;
            if (phase > 0) {
                CanBusHelper.send(227, 129, 1, SourceState.powerState);
                if (SourceState.powerState == 1) {
                    // Lock states 1..10 map to codes, with 1 and 5 both giving 1 and 2 and 6 both
                    // giving 2. Any other state sends no 226 frame.
                    switch (CanBusState.lockState) {
                        case 1:
                            CanBusHelper.send(227, 226, 1, 1);
                            break;
                        case 2:
                            CanBusHelper.send(227, 226, 1, 2);
                            break;
                        case 3:
                            CanBusHelper.send(227, 226, 1, 4);
                            break;
                        case 4:
                            CanBusHelper.send(227, 226, 1, 3);
                            break;
                        case 5:
                            CanBusHelper.send(227, 226, 1, 1);
                            break;
                        case 6:
                            CanBusHelper.send(227, 226, 1, 2);
                            break;
                        case 7:
                            CanBusHelper.send(227, 226, 1, 20);
                            break;
                        case 8:
                            CanBusHelper.send(227, 226, 1, 27);
                            break;
                        case 9:
                            CanBusHelper.send(227, 226, 1, 28);
                            break;
                        case 10:
                            CanBusHelper.send(227, 226, 1, 29);
                            break;
                    }
                    // The same source frame that sourceChangeTask sends is skipped for sources 11
                    // and 13.
                    if (SourceState.source != 11 && SourceState.source != 13) {
                        CanBusHelper.send(227, 132, 2, 48, 5);
                    }
                }
            } else {
                BusSender.remove(tickTask);
                phase = 6;
            }
        }
    };

    /**
     * Opens the screen only when it is not already on top. 268435456 is
     * Intent.FLAG_ACTIVITY_NEW_TASK, which is needed to start an activity from the application
     * context. Failures are printed and swallowed.
     */
    public final void launchCdActivity() {
        try {
            if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.lz.lexusis.TangduLexusCd")) {
                Intent i = new Intent();
                i.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.lz.lexusis.TangduLexusCd");
                i.addCategory("android.intent.category.DEFAULT");
                i.setFlags(268435456);
                App.getInstance().startActivity(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void launchRadioActivity() {
        try {
            if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.lz.lexusis.TangduLexusRadio")) {
                Intent i = new Intent();
                i.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.lz.lexusis.TangduLexusRadio");
                i.addCategory("android.intent.category.DEFAULT");
                i.setFlags(268435456);
                App.getInstance().startActivity(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void launchUsbActivity() {
        try {
            if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.lz.lexusis.TangduLexusCarUSB")) {
                Intent i = new Intent();
                i.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.lz.lexusis.TangduLexusCarUSB");
                i.addCategory("android.intent.category.DEFAULT");
                i.setFlags(268435456);
                App.getInstance().startActivity(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Media mode from the last frame 98 that passed the phase check. It holds the signed byte
     * value.
     */
    public int lastCommand = 0;

    public Runnable timeSyncTask = new Runnable() {
        @Override
        public void run() {
            Time now = new Time(Time.getCurrentTimezone());
            now.setToNow();
            // Time.month is zero-based, hence the +1. The year is sent as an offset from 2000, and
            // the trailing 0 fills the seconds slot.
            CanBusHelper.send(227, 130, 6, (byte) (now.year - 2000), (byte) (now.month + 1), (byte) now.monthDay, (byte) now.hour,
                (byte) now.minute, 0);
        }
    };

    /**
     * Static, so the reverse acknowledgment and state are shared by all instances of this module.
     */
    public static int ackFlag;
    public static int reverseState;

    /**
     * Unlike the other launchers, this one has no try block, so an exception from startActivity
     * reaches the sendValues caller.
     */
    public final void launchAirActivity() {
        if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.air.Air_Activity_Tangdu_YL_Toyota_UI")) {
            Intent i = new Intent();
            i.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.air.Air_Activity_Tangdu_YL_Toyota_UI");
            i.addCategory("android.intent.category.DEFAULT");
            i.setFlags(268435456);
            App.getInstance().startActivity(i);
        }
    }
}
