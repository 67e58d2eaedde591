/*
 * Bridges a car CAN bus and the head unit in both directions. parseFrame picks a branch from the
 * byte at offset+1 and turns each inbound frame into numbered parameters
 * (CanbusFactory.sendParam), key events (ControlHub.CanbusKeys.sendKey) or trim and level values
 * on AppContext2.MainControl. Outbound frames are int arrays that start with 227 and go out
 * through CanSender.SerialDeviceSetup.sendMcuData. A navigation BroadcastReceiver updates the
 * guidance fields, and sendGuidanceInfo packs them into one frame. onInit registers Runnables on
 * event buses and queues, and onRelease unregisters them along with the receiver. Key-lookup
 * indices, wheel levels, turn bits and guidance fields are instance state that these callbacks
 * share.
 */
package app.canbus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.canbus2.ControlHub;
import app.dvd.AlarmState;
import app.ipc.CanbusMessages;
import app.radio2.AudioSettings;
import app.settings.AppContext2;
import app.settings.SystemState;
import app.sound.CarSettingsBus;
import app.tuner.PowerState;
import app.util.HandlerTask;
import app.util.ModuleCallbackList;
import app.util.PrefIntStringCache;
import app.util.RemovableHandler;
import app.util.SyncLocks;
import protocol.CanSender;

/**
 * Extends BaseModule and overrides the hooks it calls: sendValues for outbound requests,
 * parseFrame for inbound frames, onInit and onRelease for setup and teardown, and the two callback
 * queries.
 */
public class NaviDisplay extends BaseModule {
    /**
     * Created and registered in onInit and null before that, which is why onRelease checks it
     * before unregistering.
     */
    public AutoNaviReceiver receiver;
    /**
     * Index into fTable or eTable of the key last seen in a frame-114 press. 255 means no press is
     * pending, but the field starts at 0 by default.
     */
    public int fIndex;
    /**
     * Raw key byte from offset+4 of the latest frame 114; zero marks a release.
     */
    public int lastIndexB;

    /**
     * Translates the navigation ICON extra (kept in baseIcon) into the code sent at frame index
     * 19. Callers check that baseIcon lies within 0..20 before indexing.
     */
    public static int[] iconCodes = new int[]{0, 0, 7, 3, 8, 2, 6, 4, 6, 1, 9, 10, 12, 9, 9, 14, 9, 11, 13, 5, 1};

    // Maps a heading in degrees to one of eight compass codes, 15 when none fits.
    public final int directionCode(int i) {
        int i2 = 15;
        // Values above 360 are reduced modulo 360, but exactly 360 is kept and falls in the first
        // bucket. For example, 450 becomes 90, which gives code 1.
        int i3 = i > 360 ? i % 360 : i;
        if (i3 < 0) {
            // Negative headings are folded into 1..360. For -90, -90 % 360 is -90, its absolute
            // value is 90, and 360 - 90 = 270, which gives code 5. For -360 the remainder is 0, so
            // the result is 360 and the code is 7.
            i3 = 360 - Math.abs(i3 % 360);
        }
        // The north sector wraps around zero, so both 0..22.5 and 337.5..360 give 7. Odd codes
        // cover the closed ranges centred on the four axes, and even codes cover the open ranges
        // between them (45 gives 8, 135 gives 2).
        if (i3 <= 22.5d && i3 >= 0 || i3 >= 337.5d && i3 <= 360) {
            i2 = 7;
        } else if (i3 > 22.5d && i3 < 67.5d) {
            i2 = 8;
        } else if (i3 >= 67.5d && i3 <= 112.5d) {
            i2 = 1;
        } else if (i3 > 112.5d && i3 < 157.5d) {
            i2 = 2;
        } else if (i3 >= 157.5d && i3 <= 202.5d) {
            i2 = 3;
        } else if (i3 > 202.5d && i3 < 247.5d) {
            i2 = 4;
        } else if (i3 >= 247.5d && i3 <= 292.5d) {
            i2 = 5;
        } else if (i3 > 292.5d && i3 < 337.5d) {
            i2 = 6;
        }
        return i2;
    }

    /**
     * Builds a 23-int frame: 227, 20, the caller's selector (229 from the receiver), then at most
     * 19 text bytes at indices 3..21. The final index and any slots the text does not fill stay 0.
     * A null name is sent as an empty text field.
     */
    public final void sendRoadName(int i, String str) {
        if (str == null) {
            str = "";
        }
        int[] iArr = new int[23];
        // getBytes uses the platform default charset, which is UTF-8 on Android. Bytes are signed,
        // so non-ASCII bytes become negative ints in the frame.
        byte[] bytes = str.getBytes();
        iArr[0] = 227;
        iArr[1] = 20;
        iArr[2] = i;
        // The 19-byte cap counts bytes, not characters, so a multi-byte character at the limit can
        // be cut in half.
        for (int i2 = 0; i2 < (bytes.length >= 19 ? 19 : bytes.length); i2++) {
            iArr[i2 + 3] = bytes[i2];
        }
        CanSender.SerialDeviceSetup.sendMcuData(iArr);
    }

    /**
     * Sends the full guidance frame built from the fields the receiver keeps current. It sends
     * nothing when baseIcon cannot index iconCodes, or when guidanceState and baseCarDirection are
     * both 0. With the initial field values, the call from onInit therefore sends nothing.
     */
    public final void sendGuidanceInfo() {
        if (this.baseIcon < 0 || this.baseIcon >= iconCodes.length) {
            return;
        }
        if (this.guidanceState == 0 && this.baseCarDirection == 0) {
            return;
        }
        // Both distances are multiplied by 10 and written big-endian over four slots. For example,
        // a segment distance of 1234 becomes 12340 = 0x3034, written as 0, 0, 48, 52.
        int i = this.baseRoadName * 10;
        int i2 = this.routeRemainDis * 10;
        int[] iArr = new int[22];
        iArr[0] = 227;
        iArr[1] = 19;
        iArr[2] = 228;
        // Each flag is moved to bit 7 and cast to byte, so a value of 1 becomes -128 in the int
        // array and 0 stays 0.
        iArr[3] = (byte) (this.guidanceActive << 7);
        iArr[4] = (byte) (this.guidanceState << 7);
        iArr[5] = (i >> 24) & 255;
        iArr[6] = (i >> 16) & 255;
        iArr[7] = (i >> 8) & 255;
        iArr[8] = i & 255;
        iArr[9] = 0;
        iArr[10] = (i2 >> 24) & 255;
        iArr[11] = (i2 >> 16) & 255;
        iArr[12] = (i2 >> 8) & 255;
        iArr[13] = i2 & 255;
        iArr[14] = directionCode(this.baseCarDirection);
        // Remaining seconds are split into hours and minutes, and the pair is written twice, at
        // 15/16 and again at 17/18. For example, 5400 s gives 1 and 30.
        iArr[15] = this.baseRounteTime / 3600;
        iArr[16] = (this.baseRounteTime % 3600) / 60;
        iArr[17] = this.baseRounteTime / 3600;
        iArr[18] = (this.baseRounteTime % 3600) / 60;
        iArr[19] = iconCodes[this.baseIcon];
        iArr[20] = 0;
        iArr[21] = 0;
        CanSender.SerialDeviceSetup.sendMcuData(iArr);
    }

    @Override
    public void sendValues(int code, int[] ints, float[] floats, String[] strs) {
        // Codes 0 to 2 each send a five-value frame with selector 9, 10 or 11 and only the low bit
        // of ints[0]. If ints does not have at least one entry, nothing is sent. Code 3 sends the
        // clock, and code 4 needs at least three ints for red, green and blue.
        switch (code) {
            case 0:
                if (hasLength(ints, 1)) {
                    CanSender.SerialDeviceSetup.sendMcuData(227, 2, 76, 9, ints[0] & 1);
                    return;
                }
                break;
            case 1:
                if (hasLength(ints, 1)) {
                    CanSender.SerialDeviceSetup.sendMcuData(227, 2, 76, 10, ints[0] & 1);
                    return;
                }
                break;
            case 2:
                if (hasLength(ints, 1)) {
                    CanSender.SerialDeviceSetup.sendMcuData(227, 2, 76, 11, ints[0] & 1);
                    return;
                }
                break;
            case 3:
                sendClockTime();
                return;
            case 4:
                applyColor(ints[0], ints[1], ints[2]);
                return;
            default:
                return;
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // The selector byte is signed. So case -16 matches the raw byte 0xF0, and any payload
        // values read without & 0xff come through sign-extended.
        byte b = data[offset + 1];
        switch (b) {
            case -16:
                // Everything after the first two bytes is decoded with the default charset and
                // passed on as the display name.
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                return;
            case 24: {
                byte b2 = data[offset + 2];
                byte b3 = data[offset + 3];
                // Case 24 sends bits 2 and 1 of the first payload byte as parameters 114 and 115.
                CanbusFactory.sendParam(114, (b2 >> 2) & 1);
                CanbusFactory.sendParam(115, (b2 >> 1) & 1);
                int bit6 = (b3 >> 6) & 1;
                int bit3 = (b3 >> 3) & 1;
                // Parameter 116 is 1 when bit 7 or bit 3 of b3 is set, and 117 is 1 when bit 6 or
                // bit 3 is set. For example, b3 = 0x08 sets both, and 0x40 sets only 117. The & 1
                // after each shift makes the sign of the byte irrelevant.
                if (((b3 >> 7) & 1) == 0 && bit3 == 0) {
                    CanbusFactory.sendParam(116, 0);
                } else {
                    CanbusFactory.sendParam(116, 1);
                }
                if (bit6 == 0 && bit3 == 0) {
                    CanbusFactory.sendParam(117, 0);
                } else {
                    CanbusFactory.sendParam(117, 1);
                }
                return;
            }
            case 18: {
                CanbusFactory.sendParam(110, data[offset + 4] & 0xff);
                // Bytes 5 and 6 form a big-endian 16-bit value. For example, 0x01 and 0x2C give
                // 300.
                CanbusFactory.sendParam(98, ((data[offset + 5] << 8) & 0xff00) | (data[offset + 6] & 0xff));
                // Bits 7 down to 3 of byte 8 become five separate 0/1 parameters.
                int flags = data[offset + 8] & 0xff;
                CanbusFactory.sendParam(99, (flags >> 7) & 1);
                CanbusFactory.sendParam(100, (flags >> 6) & 1);
                CanbusFactory.sendParam(101, (flags >> 5) & 1);
                CanbusFactory.sendParam(102, (flags >> 4) & 1);
                CanbusFactory.sendParam(111, (flags >> 3) & 1);
                CanbusFactory.sendParam(103, data[offset + 9] & 0xff);
                // Parameter 104 is sent as a one-element array holding the big-endian 16-bit value
                // of bytes 10 and 11.
                CanbusFactory.sendParam(104, new int[]{(data[offset + 11] & 0xff) | ((data[offset + 10] << 8) & 0xff00)});
                return;
            }
            case 19:
                // Bytes 2 to 4 form a 24-bit big-endian value, so 0x01, 0x00, 0x00 gives 65536.
                // Bytes 10 and 11 give one 16-bit value that is sent under both 113 and 1032.
                CanbusFactory.sendParam(105, ((data[offset + 2] << 16) & 0xff0000) | ((data[offset + 3] << 8) & 0xff00) | (data[offset + 4] & 0xff));
                CanbusFactory.sendParam(113, new int[]{((data[offset + 10] << 8) & 0xff00) | (data[offset + 11] & 0xff)});
                CanbusFactory.sendParam(1032, new int[]{(data[offset + 11] & 0xff) | ((data[offset + 10] << 8) & 0xff00)});
                return;
            case 33: {
                byte b2 = data[offset + 2];
                byte b3 = data[offset + 3];
                // Steering-key frame. b2 is the bus key code and b3 is the press state. The linear
                // search leaves i11 equal to kTable.length when the code is not listed, and in
                // that case no press is sent.
                this.lastKey = b2 & 0xff;
                int i11 = 0;
                for (; i11 < this.kTable.length; i11++) {
                    if (this.lastKey == this.kTable[i11][0]) {
                        // A zero code never overwrites kIndex, so a press remembered earlier
                        // survives a frame carrying code 0.
                        if (this.lastKey != 0) {
                            this.kIndex = i11;
                        }
                        break;
                    }
                }
                // For b3 == 1, the mapped key is sent with second argument 0.
                if (b3 == 1) {
                    if (i11 < this.kTable.length) {
                        ControlHub.CanbusKeys.sendKey(this.kTable[i11][1], 0);
                    }
                    return;
                }
                // For b3 == 0, the key remembered in kIndex is sent with second argument 1,
                // whatever this frame's code is. Resetting kIndex to 255 makes the length check
                // fail, so a repeated release sends nothing.
                if (b3 == 0) {
                    int i14 = this.kIndex;
                    if (i14 < this.kTable.length) {
                        ControlHub.CanbusKeys.sendKey(this.kTable[i14][1], 1);
                    }
                    this.kIndex = 255;
                }
                return;
            }
            case 34: {
                // Case 34 turns absolute wheel positions into relative key steps. b4 selects the
                // reset (0), the left wheel (1) or the right wheel (2), and b5 is the new
                // position.
                byte b4 = data[offset + 2];
                byte b5 = data[offset + 3];
                if (b4 == 0) {
                    this.leftLevel = 0;
                    this.rightLevel = 0;
                } else if (b4 == 1) {
                    if (b5 != this.leftLevel) {
                        if (b5 > this.leftLevel) {
                            // Each step of difference sends one event with argument 0, followed by
                            // a single event with argument 1. For example, moving left from 3 to 5
                            // sends key 7 twice with 0 and then once with 1. Decreases use key 8,
                            // and the right wheel uses 31 and 30.
                            for (int i17 = 0; i17 < b5 - this.leftLevel; i17++) {
                                ControlHub.CanbusKeys.sendKey(7, 0);
                            }
                            ControlHub.CanbusKeys.sendKey(7, 1);
                        } else if (b5 < this.leftLevel) {
                            for (int i18 = 0; i18 < this.leftLevel - b5; i18++) {
                                ControlHub.CanbusKeys.sendKey(8, 0);
                            }
                            ControlHub.CanbusKeys.sendKey(8, 1);
                        }
                        // Stores the new position so the next frame's difference is measured from
                        // here. b5 is a signed byte, so positions above 127 arrive as negative
                        // numbers.
                        this.leftLevel = b5;
                    }
                } else if (b4 == 2) {
                    if (b5 != this.rightLevel) {
                        if (b5 > this.rightLevel) {
                            for (int i15 = 0; i15 < b5 - this.rightLevel; i15++) {
                                ControlHub.CanbusKeys.sendKey(31, 0);
                            }
                            ControlHub.CanbusKeys.sendKey(31, 1);
                        } else if (b5 < this.rightLevel) {
                            for (int i16 = 0; i16 < this.rightLevel - b5; i16++) {
                                ControlHub.CanbusKeys.sendKey(30, 0);
                            }
                            ControlHub.CanbusKeys.sendKey(30, 1);
                        }
                        this.rightLevel = b5;
                    }
                }
                return;
            }
            case 66:
                // When CarConfig.isEnabled, the upper nibble (0..15) of each of bytes 2 to 9 goes
                // to one trim setter. The order is permuted; for example, byte 9 feeds A and byte
                // 2 feeds F.
                if (CarConfig.isEnabled()) {
                    AppContext2.MainControl.setTrimA((data[offset + 9] >> 4) & 15);
                    AppContext2.MainControl.setTrimB((data[offset + 6] >> 4) & 15);
                    AppContext2.MainControl.setTrimC((data[offset + 8] >> 4) & 15);
                    AppContext2.MainControl.setTrimD((data[offset + 7] >> 4) & 15);
                    AppContext2.MainControl.setTrimE((data[offset + 5] >> 4) & 15);
                    AppContext2.MainControl.setTrimF((data[offset + 2] >> 4) & 15);
                    AppContext2.MainControl.setTrimG((data[offset + 4] >> 4) & 15);
                    AppContext2.MainControl.setTrimH((data[offset + 3] >> 4) & 15);
                }
                return;
            case 71: {
                // Bits 7, 6 and 5 of byte 15 become parameters 106, 107 and 108.
                int i19 = data[offset + 15] & 0xff;
                CanbusFactory.sendParam(106, (i19 >> 7) & 1);
                CanbusFactory.sendParam(107, (i19 >> 6) & 1);
                CanbusFactory.sendParam(108, (i19 >> 5) & 1);
                return;
            }
            case 114: {
                CanbusFactory.sendParam(109, data[offset + 3] & 0xff);
                int flagsIndex = offset + 2;
                // Bits 1 and 3 of byte 2 are sent as 121 and 122. Bit 5 of the same byte later
                // gates the level block.
                CanbusFactory.sendParam(121, new int[]{(data[flagsIndex] >> 1) & 1});
                CanbusFactory.sendParam(122, (data[flagsIndex] >> 3) & 1);
                if (CarConfig.isEnabled()) {
                    CanbusFactory.sendSteerAnglePair(data[offset + 6] & 0xff, data[offset + 7] & 0xff, 140);
                    // When carType is 2, keys follow a hold pattern: one press is sent per hold,
                    // and release is handled through fIndex, sendCounter and repeatTask. Other car
                    // types send a press and release pair for each nonzero frame.
                    if (CarConfig.carType == 2) {
                        lastIndexB = data[offset + 4] & 0xff;
                        int i20 = 0;
                        for (; i20 < this.fTable.length; i20++) {
                            if (lastIndexB == this.fTable[i20][0]) {
                                if (lastIndexB != 0) {
                                    this.fIndex = i20;
                                }
                                break;
                            }
                        }
                        // A nonzero code means a key is down, and a zero code means it was let go.
                        if (lastIndexB != 0) {
                            // Press once, then let repeatTask release the hold.
                            if (i20 < this.fTable.length && this.sendCounter == 0) {
                                // Raising sendCounter from 0 stops later frames of the same hold
                                // from sending another press until a release, or repeatTask,
                                // clears the counter.
                                this.sendCounter = (byte) (this.sendCounter + 1);
                                ControlHub.CanbusKeys.sendKey(this.fTable[i20][1], 0);
                                ControlHub.CanbusKeys.postTask(this.repeatTask);
                            }
                        } else {
                            // Releases the key stored at press time. 255 means no press is
                            // pending, in which case nothing is sent.
                            int released = this.fIndex;
                            if (released < this.fTable.length && released != 255) {
                                ControlHub.CanbusKeys.sendKey(this.fTable[released][1], 1);
                                ControlHub.CanbusKeys.postTaskLater(this.repeatTask);
                                this.sendCounter = 0;
                            }
                            this.fIndex = 255;
                        }
                    } else {
                        lastIndexB = data[offset + 4] & 0xff;
                        for (int i22 = 0; i22 < this.eTable.length; i22++) {
                            if (lastIndexB == this.eTable[i22][0]) {
                                if (lastIndexB != 0) {
                                    this.fIndex = i22;
                                }
                                break;
                            }
                        }
                        // Sends the press (argument 0) and the release (argument 1) back to back,
                        // because this path tracks no hold state.
                        if (lastIndexB != 0 && this.fIndex < this.eTable.length) {
                            ControlHub.CanbusKeys.sendKey(this.eTable[this.fIndex][1], 0);
                            ControlHub.CanbusKeys.sendKey(this.eTable[this.fIndex][1], 1);
                        }
                    }
                    if (((data[flagsIndex] >> 5) & 1) == 1) {
                        // The upper nibbles of bytes 8 to 11 set levels A to D.
                        AppContext2.MainControl.setLevelA((data[offset + 8] >> 4) & 15);
                        AppContext2.MainControl.setLevelB((data[offset + 9] >> 4) & 15);
                        AppContext2.MainControl.setLevelC((data[offset + 10] >> 4) & 15);
                        AppContext2.MainControl.setLevelD((data[offset + 11] >> 4) & 15);
                        int i23 = data[offset + 12] & 0xff;
                        int i24 = data[offset + 13] & 0xff;
                        int i25 = data[offset + 14] & 0xff;
                        int i26 = data[offset + 15] & 0xff;
                        // Each of bytes 12 to 15 is divided by 9, so a raw 200 becomes 22. The
                        // quotients are compared with the values stored from the previous frame.
                        int i27 = i23 / 9;
                        int i28 = i24 / 9;
                        int i29 = i25 / 9;
                        int i30 = i26 / 9;
                        // If any raw byte is 127 or less, and any quotient changed while muteFlag
                        // is 0, the code sets the level flag, puts 4 into countdownK and cancels
                        // the pending countdown task. If all four bytes are above 127, the flag is
                        // cleared.
                        if (i23 <= 127 || i24 <= 127 || i25 <= 127 || i26 <= 127) {
                            if ((ControlHub.CommandPackets.defaultLevelG != i27 || ControlHub.CommandPackets.defaultLevelH != i28 || ControlHub.CommandPackets.defaultLevelI != i29 || ControlHub.CommandPackets.defaultLevelJ != i30) && SystemState.muteFlag == 0) {
                                AppContext2.MainControl.setLevelFlag(1);
                                ControlHub.CommandPackets.countdownK = 4;
                                ControlHub.CanbusKeys.cancelTask(ControlHub.CommandPackets.countdownTask);
                            }
                        } else {
                            AppContext2.MainControl.setLevelFlag(0);
                        }
                        // The quotients are stored on every frame, so each change is detected
                        // against the frame just before.
                        ControlHub.CommandPackets.defaultLevelG = i27;
                        ControlHub.CommandPackets.defaultLevelH = i28;
                        ControlHub.CommandPackets.defaultLevelI = i29;
                        ControlHub.CommandPackets.defaultLevelJ = i30;
                        // The upper nibbles of the same four bytes go to levels E to H.
                        AppContext2.MainControl.setLevelE((data[offset + 12] >> 4) & 15);
                        AppContext2.MainControl.setLevelF((data[offset + 13] >> 4) & 15);
                        AppContext2.MainControl.setLevelG((data[offset + 14] >> 4) & 15);
                        AppContext2.MainControl.setLevelH((data[offset + 15] >> 4) & 15);
                    }
                }
                return;
            }
            case 115: {
                // Byte 2 is split into single bits plus one 2-bit field at bits 4 and 5 (parameter
                // 12). Byte 3 carries two 2-bit fields in its low nibble (29 and 30) and single
                // bits in its high nibble.
                int i31 = data[offset + 2] & 0xff;
                CanbusFactory.sendParam(49, (i31 >> 0) & 1);
                CanbusFactory.sendParam(53, (i31 >> 1) & 1);
                CanbusFactory.sendParam(14, (i31 >> 2) & 1);
                CanbusFactory.sendParam(13, (i31 >> 3) & 1);
                CanbusFactory.sendParam(12, (i31 >> 4) & 3);
                CanbusFactory.sendParam(10, (i31 >> 6) & 1);
                int i32 = data[offset + 3] & 0xff;
                CanbusFactory.sendParam(65, (i32 >> 4) & 1);
                CanbusFactory.sendParam(16, (i32 >> 5) & 1);
                CanbusFactory.sendParam(11, (i32 >> 6) & 1);
                CanbusFactory.sendParam(67, (i32 >> 7) & 1);
                CanbusFactory.sendParam(29, (i32 >> 0) & 3);
                CanbusFactory.sendParam(30, (i32 >> 2) & 3);
                int i33 = data[offset + 4] & 0xff;
                int i34 = data[offset + 5] & 0xff;
                // The persist.fyt.reversetemp property swaps which of bytes 4 and 5 feed
                // parameters 27 and 28. The +5 bit for 27 is still read from byte 6, and the one
                // for 28 from byte 7.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    i33 = data[offset + 5] & 0xff;
                    i34 = data[offset + 4] & 0xff;
                }
                // The raw byte is translated as follows: 0 becomes -1, 1 becomes -2 and 255
                // becomes -3. Any other value becomes value × 10, plus 5 if bit 7 of its half-step
                // byte is set. For example, 22 with the bit set gives 225.
                if (i33 != 0) {
                    if (i33 == 1) {
                        CanbusFactory.sendParam(27, -2);
                    } else if (i33 != 255) {
                        CanbusFactory.sendParam(27, (i33 * 10) + (((data[offset + 6] >> 7) & 1) * 5));
                    } else {
                        CanbusFactory.sendParam(27, -3);
                    }
                } else {
                    CanbusFactory.sendParam(27, -1);
                }
                if (i34 != 0) {
                    if (i34 == 1) {
                        CanbusFactory.sendParam(28, -2);
                    } else if (i34 != 255) {
                        CanbusFactory.sendParam(28, (i34 * 10) + (((data[offset + 7] >> 7) & 1) * 5));
                    } else {
                        CanbusFactory.sendParam(28, -3);
                    }
                } else {
                    CanbusFactory.sendParam(28, -1);
                }
                // Bits 4 to 6 of byte 6 become flags, and its low nibble (0..15) becomes parameter
                // 21. Byte 7 repeats the same layout for 22 to 25.
                int i35 = data[offset + 6] & 0xff;
                CanbusFactory.sendParam(18, (i35 >> 4) & 1);
                CanbusFactory.sendParam(19, (i35 >> 5) & 1);
                CanbusFactory.sendParam(20, (i35 >> 6) & 1);
                CanbusFactory.sendParam(21, (i35 >> 0) & 15);
                int i36 = data[offset + 7] & 0xff;
                CanbusFactory.sendParam(22, (i36 >> 4) & 1);
                CanbusFactory.sendParam(23, (i36 >> 5) & 1);
                CanbusFactory.sendParam(24, (i36 >> 6) & 1);
                CanbusFactory.sendParam(25, (i36 >> 0) & 15);
                if (CarConfig.isEnabled()) {
                    // The value is scaled to byte × 5 + 600, so a raw 80 gives 1000.
                    AppContext2.MainControl.setScaledValue((data[offset + 8] & 0xff) * 5 + 600);
                }
                CanbusFactory.sendParam(118, new int[]{data[offset + 8] & 0xff});
                // The bits in byte 9 are decoded only when the first byte of the frame is 8.
                if (data[offset] != 6 && data[offset] == 8) {
                    int i37 = data[offset + 9] & 0xff;
                    int param1;
                    int param2;
                    // reverseMode swaps bits 6 and 7 between parameters 1 and 2, and the other
                    // bits keep fixed positions.
                    if (CarConfig.reverseMode == 0) {
                        param1 = (i37 >> 6) & 1;
                        CanbusFactory.sendParam(1, new int[]{param1});
                        param2 = (i37 >> 7) & 1;
                        CanbusFactory.sendParam(2, new int[]{param2});
                    } else {
                        param1 = (i37 >> 7) & 1;
                        CanbusFactory.sendParam(1, new int[]{param1});
                        param2 = (i37 >> 6) & 1;
                        CanbusFactory.sendParam(2, new int[]{param2});
                    }
                    int param3 = (i37 >> 5) & 1;
                    CanbusFactory.sendParam(3, new int[]{param3});
                    int param4 = (i37 >> 4) & 1;
                    CanbusFactory.sendParam(4, new int[]{param4});
                    int param5 = (i37 >> 3) & 1;
                    CanbusFactory.sendParam(5, new int[]{param5});
                    int param0 = (i37 >> 2) & 1;
                    CanbusFactory.sendParam(0, new int[]{param0});
                    if (CarConfig.carType == 2 || CarConfig.carType == 3) {
                        // Notify on any bit that newly turned on, or when all are off.
                        if (this.prevTurnA != param4 && param4 == 1 || this.prevTurnB != param3 && param3 == 1
                                || this.prevTurnC != param1 && param1 == 1 || this.prevTurnD != param2 && param2 == 1
                                || this.prevTurnE != param5 && param5 == 1 || this.prevTurnF != param0 && param0 == 1) {
                            ModuleCallbackList.dispatchAll(CarConfig.callbacks, 120, new int[]{1}, null, null);
                        } else if (param4 == 0 && param3 == 0 && param1 == 0 && param2 == 0 && param5 == 0
                                && param0 == 0) {
                            ModuleCallbackList.dispatchAll(CarConfig.callbacks, 120, new int[]{0}, null, null);
                        }
                        // The previous bits are saved after every frame, so only rising edges
                        // between two consecutive frames notify. For example, if param4 was
                        // already 1 and stays 1 while the others stay 0, nothing is dispatched.
                        this.prevTurnA = param4;
                        this.prevTurnB = param3;
                        this.prevTurnC = param1;
                        this.prevTurnD = param2;
                        this.prevTurnE = param5;
                        this.prevTurnF = param0;
                    }
                }
                return;
            }
            default:
                return;
        }
    }

    /**
     * A non-static inner class, so it writes the module's guidance fields directly and calls its
     * send methods.
     */
    public class AutoNaviReceiver extends BroadcastReceiver {

        public AutoNaviReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle extras = intent.getExtras();
            // Only broadcasts with this action and with extras are handled. Bundle.getInt returns
            // 0 for a missing key, so an absent KEY_TYPE matches neither branch.
            if ("AUTONAVI_STANDARD_BROADCAST_SEND".equals(action) && extras != null) {
                try {
                    boolean z2 = false;
                    if (extras.getInt("KEY_TYPE") == 10019) {
                        // States 8 and 10 set both flags. States 2, 39, 9, 11 and 12 keep guidance
                        // active but clear guidanceState, which is the state in which turnTask
                        // reports the heading.
                        switch (extras.getInt("EXTRA_STATE")) {
                            case 8:
                            case 10:
                                guidanceActive = 1;
                                guidanceState = 1;
                                z2 = true;
                                break;
                            case 2:
                            case 39:
                            case 9:
                            case 11:
                            case 12:
                                guidanceActive = 1;
                                guidanceState = 0;
                                if ((CarConfig.carType == 2 || CarConfig.carType == 3) && SystemState.accOn == 1) {
                                    // Setting turnCode to 255 guarantees that the turnTask posted
                                    // one second later sends a frame. No heading code from 1 to 8
                                    // can equal 255.
                                    turnCode = 255;
                                    HandlerTask.post(RemovableHandler.getInstance(), turnTask, 1000L);
                                }
                                z2 = true;
                                break;
                            default:
                                break;
                        }
                    }
                    if (extras.getInt("KEY_TYPE") == 10001) {
                        // If NEXT_ROAD_NAME is missing, equals(null) is false but the null test
                        // fails, so the stored name is kept. The name is sent only when it
                        // changes.
                        if (!nextRoadName.equals(extras.getString("NEXT_ROAD_NAME"))
                                && extras.getString("NEXT_ROAD_NAME") != null) {
                            nextRoadName = extras.getString("NEXT_ROAD_NAME");
                            sendRoadName(229, nextRoadName);
                        }
                        // The remaining segment distance is stored in baseRoadName. Each field
                        // below sets z2 only when its value differs, so unchanged broadcasts send
                        // nothing.
                        if (baseRoadName != extras.getInt("SEG_REMAIN_DIS")) {
                            baseRoadName = extras.getInt("SEG_REMAIN_DIS");
                            z2 = true;
                        }
                        if (routeRemainDis != extras.getInt("ROUTE_REMAIN_DIS")) {
                            routeRemainDis = extras.getInt("ROUTE_REMAIN_DIS");
                            // Guidance is switched on automatically when more than 100 remains,
                            // ACC is on, and guidance was off.
                            if (guidanceActive == 0 && routeRemainDis > 100 && SystemState.accOn == 1) {
                                guidanceActive = 1;
                                guidanceState = 1;
                            }
                            // Progress is a whole percentage. For example, a total of 5000 and a
                            // remainder of 1250 give 75. If ROUTE_ALL_DIS is 0, this throws
                            // ArithmeticException, the handler below catches it, and the later
                            // fields and the send are skipped.
                            routeProgress = ((extras.getInt("ROUTE_ALL_DIS") - extras.getInt("ROUTE_REMAIN_DIS")) * 100) / extras.getInt("ROUTE_ALL_DIS");
                            z2 = true;
                        }
                        if (baseCarDirection != extras.getInt("CAR_DIRECTION")) {
                            baseCarDirection = extras.getInt("CAR_DIRECTION");
                            z2 = true;
                        }
                        if (baseRounteTime != extras.getInt("ROUTE_REMAIN_TIME")) {
                            baseRounteTime = extras.getInt("ROUTE_REMAIN_TIME");
                            z2 = true;
                        }
                        if (baseIcon != extras.getInt("ICON")) {
                            baseIcon = extras.getInt("ICON");
                            // Any icon of 2 or higher forces both guidance flags on.
                            if (baseIcon >= 2) {
                                guidanceActive = 1;
                                guidanceState = 1;
                            }
                            z2 = true;
                        }
                    }
                    if (z2) {
                        sendGuidanceInfo();
                        // For car types other than 2 and 3, every update posts hideTask with a 20
                        // 000 ms delay. hideTask then clears both flags and resends the frame.
                        if (CarConfig.carType != 2 && CarConfig.carType != 3) {
                            HandlerTask.obtain(RemovableHandler.getInstance(), hideTask);
                            HandlerTask.post(RemovableHandler.getInstance(), hideTask, 20000L);
                        }
                    }
                } catch (Exception e) {
                    // An exception while reading extras or computing progress is printed and the
                    // rest of the broadcast is dropped. Any fields already updated keep their new
                    // values.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Previous turn bits from frame 115, used for edge detection. A pairs with param4, B with
     * param3, C with param1, D with param2, E with param5 and F with param0.
     */
    public int prevTurnA = 0;
    public int prevTurnB = 0;
    public int prevTurnC = 0;
    public int prevTurnD = 0;
    public int prevTurnE = 0;
    public int prevTurnF = 0;

    public NaviDisplay() {
    }

    /**
     * Counts countdownTask runs after a volume or mute overlay. When it reaches 0, the normal text
     * is sent. Once at 0 it stays there, so every later run sends the text again.
     */
    public int countdown = 0;
    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // For example, after routeTask sets 4, the fourth run brings the value from 1 to 0 and
            // sends the text.
            if (countdown > 0) {
                countdown--;
            }
            if (countdown == 0) {
                sendDisplayText();
            }
        }
    };
    /**
     * Runs on timerD and timerE events. It shows the volume or mute text and starts the four-run
     * countdown back to the normal display.
     */
    public Runnable routeTask = new Runnable() {
        @Override
        public void run() {
            countdown = 4;
            sendMuteText();
        }
    };

    /**
     * Builds 15 text slots filled with spaces. Slots 0 and 1 are fixed, slot 2 holds iconCode(),
     * and the rest depends on SystemState.currentApp. The text is then framed as 227 followed by
     * the 15 slots, each cast to byte.
     */
    public static void sendDisplayText() {
        int[] text = new int[15];
        for (int i = 0; i < 15; i++) {
            text[i] = ' ';
        }
        text[0] = 13;
        text[1] = 210;
        text[2] = iconCode();
        switch (SystemState.currentApp) {
            case 1: {
                int timeFlag = AudioSettings.TimeState.timeFlag;
                int value = AudioSettings.TimeState.timeValue;
                // A timeFlag of 65536, 65537 or 65538 selects the decimal MHz layout. Any other
                // value selects the five-digit kHz layout.
                if (timeFlag - 65536 != 0 && 1 != timeFlag - 65536 && 2 != timeFlag - 65536) {
                    // A zero leading digit becomes 0 + 32, a space, so leading zeros are blanked.
                    // For example, a value of 1530 gives " 1530Khz".
                    text[3] = value / 10000 == 0 ? value / 10000 + 32 : value / 10000 + 48;
                    text[4] = value % 10000 / 1000 == 0 ? value % 10000 / 1000 + 32 : value % 10000 / 1000 + 48;
                    text[5] = value % 1000 / 100 + 48;
                    text[6] = value % 100 / 10 + 48;
                    text[7] = value % 10 + 48;
                    text[8] = 'K';
                    text[9] = 'h';
                    text[10] = 'z';
                } else {
                    // For example, 10150 is written as "101.50Mhz": the digits 1, 0 and 1, a
                    // point, then the last two digits.
                    text[3] = value / 10000 == 0 ? value / 10000 + 32 : value / 10000 + 48;
                    text[4] = value % 10000 / 1000 + 48;
                    text[5] = value % 1000 / 100 + 48;
                    text[6] = '.';
                    text[7] = value % 100 / 10 + 48;
                    text[8] = value % 10 + 48;
                    text[9] = 'M';
                    text[10] = 'h';
                    text[11] = 'z';
                }
                break;
            }
            case 4:
                // Writes 'T', the last four digits of timeValue, and then mm:ss built from
                // timeSeconds. Minutes wrap at 60, so 3725 s shows as 02:05.
                if (AlarmState.TimeState.timeActive != 0) {
                    text[3] = 'T';
                    int number = AlarmState.TimeState.timeValue % 10000;
                    text[4] = number / 1000 + 48;
                    text[5] = number % 1000 / 100 + 48;
                    text[6] = number % 100 / 10 + 48;
                    text[7] = number % 10 + 48;
                    int seconds = AlarmState.TimeState.timeSeconds;
                    int minutes = seconds / 60 % 60;
                    text[8] = ' ';
                    text[9] = minutes / 10 + 48;
                    text[10] = minutes % 10 + 48;
                    text[11] = ':';
                    int rest = seconds % 60;
                    text[12] = rest / 10 + 48;
                    text[13] = rest % 10 + 48;
                }
                break;
            case 6:
                // Writes one or two digits of tempHigh and a dash, then tempLow / 100 in the
                // layout NNN.NN. The leading digit is dropped when it is zero. For example, a low
                // of 10150 after the division shows as 101.50.
                if (PowerState.TempState.tempMode == 1) {
                    int high = PowerState.TempState.tempHigh;
                    if (high / 10 > 0) {
                        text[3] = high / 10 + 48;
                    }
                    text[4] = high % 10 + 48;
                    text[5] = '-';
                    int low = PowerState.TempState.tempLow / 100;
                    int top = low / 10000;
                    if (top > 0) {
                        text[6] = top + 48;
                    }
                    text[7] = low % 10000 / 1000 + 48;
                    text[8] = low % 1000 / 100 + 48;
                    text[9] = '.';
                    text[10] = low % 100 / 10 + 48;
                    text[11] = low % 10 / 1 + 48;
                    text[12] = 'M';
                    text[13] = 'h';
                    text[14] = 'z';
                }
                break;
            case 8:
            case 9:
                // Uses the same number and mm:ss layout as case 4, but without the leading 'T', so
                // slot 3 stays a space.
                if (SystemState.displayNumberFlag != 0) {
                    int number = SystemState.displayNumber % 10000;
                    text[4] = number / 1000 + 48;
                    text[5] = number % 1000 / 100 + 48;
                    text[6] = number % 100 / 10 + 48;
                    text[7] = number % 10 + 48;
                    int seconds = SystemState.displaySeconds;
                    int minutes = seconds / 60 % 60;
                    text[8] = ' ';
                    text[9] = minutes / 10 + 48;
                    text[10] = minutes % 10 + 48;
                    text[11] = ':';
                    int rest = seconds % 60;
                    text[12] = rest / 10 + 48;
                    text[13] = rest % 10 + 48;
                }
                break;
            default:
                break;
        }
        int[] frame = new int[16];
        frame[0] = 227;
        for (int i = 0; i < 15; i++) {
            // The byte cast turns values above 127, such as 210, into negative ints.
            frame[i + 1] = (byte) text[i];
        }
        CanSender.SerialDeviceSetup.sendMcuData(frame);
    }

    /**
     * Shows one fixed four-character code when loopIndex is 1 or filteredValue is 0. Otherwise it
     * shows a three-character code followed by the value in slots 7 and 8.
     */
    public void sendMuteText() {
        int[] text = new int[15];
        // Restarts the countdown, so countdownTask restores the normal text four runs after this
        // overlay.
        this.countdown = 4;
        for (int i3 = 0; i3 < 15; i3++) {
            text[i3] = ' ';
        }
        text[0] = 13;
        text[1] = 210;
        text[2] = iconCode();
        if (CarSettingsBus.EqState.loopIndex == 1 || CarSettingsBus.EqState.filteredValue == 0) {
            text[3] = 77;
            text[4] = 85;
            text[5] = 84;
            text[6] = 69;
        } else {
            int volume = CarSettingsBus.EqState.filteredValue;
            text[3] = 86;
            text[4] = 79;
            text[5] = 76;
            // Only one digit is written for values below 10. For example, 7 leaves slot 7 blank
            // and puts '7' in slot 8, while 25 writes '2' and '5'.
            if (volume >= 10) {
                text[7] = volume / 10 + 48;
            }
            text[8] = volume % 10 + 48;
        }
        int[] frame = new int[16];
        frame[0] = 227;
        for (int i = 0; i < 15; i++) {
            frame[i + 1] = (byte) text[i];
        }
        CanSender.SerialDeviceSetup.sendMcuData(frame);
    }

    /**
     * Returns the source icon code for the current app. For radio, timeFlag 65536 to 65538 maps to
     * 1 to 3, 0 maps to 4, 1 maps to 5, and anything else maps to 0. Whatever the app, muteFlag 1
     * overrides the result with 16.
     */
    public static byte iconCode() {
        byte b;
        switch (SystemState.currentApp) {
            case 0:
                b = 9;
                break;
            case 1: {
                int timeFlag = AudioSettings.TimeState.timeFlag;
                if (timeFlag - 65536 == 0) {
                    b = 1;
                } else if (1 == timeFlag - 65536) {
                    b = 2;
                } else if (2 == timeFlag - 65536) {
                    b = 3;
                } else if (timeFlag + 0 == 0) {
                    b = 4;
                } else if (1 == timeFlag - 0) {
                    b = 5;
                } else {
                    b = 0;
                }
                break;
            }
            case 2:
            case 3:
                b = 10;
                break;
            case 4:
                // Alarm modes 1, 2 and 3 map to 7, 14 and 13. Any other mode gives 0.
                if (AlarmState.TimeState.alarmMode == 1) {
                    b = 7;
                } else if (AlarmState.TimeState.alarmMode == 2) {
                    b = 14;
                } else if (AlarmState.TimeState.alarmMode == 3) {
                    b = 13;
                } else {
                    b = 0;
                }
                break;
            case 5:
                b = 12;
                break;
            case 6:
                b = 8;
                break;
            case 7:
                b = 11;
                break;
            case 8:
            case 10:
                b = 13;
                break;
            default:
                b = 0;
                break;
        }
        if (SystemState.muteFlag == 1) {
            return (byte) 16;
        }
        return b;
    }


    @Override
    public void onInit() {
        // Registers the settings cache first, so tickTask and applyColor can read and write the
        // stored colour channels.
        settings6.register();
        // startTask is queued only when the Android configuration reports orientation 1, which is
        // portrait.
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            CanbusFactory.addToQueueI(this.startTask);
        }
        this.settings.modeA = 1;
        this.settings.modeB = 1;
        this.settings.modeC = 1;
        this.settings.modeD = 1;
        // carType selects the package list and extra ids. Types 0 and 1 share the default branch,
        // types 2 and 3 both add id 66, and type 4 also clears modeC.
        switch (CarConfig.carType) {
            case 0:
            case 1:
            default:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                break;
            case 2:
                this.settings.packageNames = null;
                ModuleConfig moduleConfig = this.settings;
                int[] iArr = new int[1];
                iArr[0] = 66;
                moduleConfig.extraIds = iArr;
                break;
            case 3:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                ModuleConfig moduleConfig2 = this.settings;
                int[] iArr2 = new int[1];
                iArr2[0] = 66;
                moduleConfig2.extraIds = iArr2;
                break;
            case 4:
                this.settings.packageNames = null;
                this.settings.modeC = 0;
                break;
        }
        this.receiver = new AutoNaviReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("AUTONAVI_STANDARD_BROADCAST_SEND");
        App.getInstance().registerReceiver(this.receiver, intentFilter);
        // With default fields, guidanceState and baseCarDirection are both 0, so this call sends
        // nothing until the receiver has data.
        sendGuidanceInfo();
        SyncLocks.readLock.register(this.turnTask, 1);
        AppContext2.ChannelTable.channelEvents.register(this.directionTask, 1);
        AppContext2.ChannelTable.eventBus.register(this.resetStepTask, 1);
        CanbusFactory.addToQueueJ(this.countdownTask);
        CarSettingsBus.EqChannels.timerD.register(this.routeTask, 0);
        CarSettingsBus.EqChannels.timerE.register(this.routeTask, 0);
        AudioSettings.EventBus.volumeEvents.register(this.countdownTask, 1);
        AudioSettings.EventBus.balanceEvents.register(this.countdownTask, 1);
        SyncLocks.writeLock.register(this.clockTask, 0);
    }

    @Override
    public void onRelease() {
        // Undoes each registration made in onInit and also removes tickTask. The null check covers
        // a release that happens before onInit created the receiver.
        CanbusFactory.removeFromQueueI(this.startTask);
        CanbusFactory.removeFromQueueJ(this.countdownTask);
        CarSettingsBus.EqChannels.timerD.unregister(this.routeTask);
        CarSettingsBus.EqChannels.timerE.unregister(this.routeTask);
        AudioSettings.EventBus.volumeEvents.unregister(this.countdownTask);
        AudioSettings.EventBus.balanceEvents.unregister(this.countdownTask);
        SyncLocks.readLock.unregister(this.turnTask);
        AppContext2.ChannelTable.channelEvents.unregister(this.directionTask);
        SyncLocks.writeLock.unregister(this.clockTask);
        AppContext2.ChannelTable.eventBus.unregister(this.resetStepTask);
        ControlHub.CanbusKeys.removeTask(this.tickTask);
        if (this.receiver != null) {
            App.getInstance().unregisterReceiver(this.receiver);
        }
    }

    public final int stepOne = 1;
    public final int stepTwo = 2;
    public final int stepThree = 3;
    /**
     * Remaining tickTask runs before it removes itself. It is reset to 5 both by resetStepTask and
     * when the count runs out.
     */
    public int countdownLeft = 0;

    /**
     * Runs on eventBus events. It cancels tickTask, rearms the count at 5, and zeroes both wheel
     * levels so the next frame 34 measures from 0.
     */
    public Runnable resetStepTask = new Runnable() {
        @Override
        public void run() {
            ControlHub.CanbusKeys.cancelTask(NaviDisplay.this.tickTask);
            countdownLeft = 5;
            leftLevel = 0;
            rightLevel = 0;
        }
    };

    /**
     * Each run decrements the count. While the count stays above 0 and ACC is on, it re-sends the
     * stored colours, with 128 as the default per channel. Starting from 5, that gives four sends
     * before the task removes itself.
     */
    public Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            countdownLeft --;
            if(countdownLeft > 0) {
                if (SystemState.accOn == 1) {
                    applyColor(settings6.loadInt(1, 128), settings6.loadInt(2, 128), settings6.loadInt(3, 128));
                }
            } else {
                ControlHub.CanbusKeys.removeTask(NaviDisplay.this.tickTask);
                countdownLeft = 5;
            }
        }
    };

    /**
     * On writeLock events, publishes SystemState.sourceCode as parameter 112.
     */
    public Runnable clockTask = new Runnable() {
        @Override
        public void run() {
            CanbusFactory.sendParam(112, SystemState.sourceCode);
        }
    };


    @Override
    public void registerCallbackWithMask(CanbusMessages.Request request, int i, int i2) {
        // Answers with CarConfig.intTable[i] only for indices 0 to 125. Any other index gets no
        // reply.
        if (i >= 0 && i < 126) {
            ModuleCallbackList.sendInts(request, i, CarConfig.intTable[i]);
        }
    }

    @Override
    public CanbusMessages.ModuleData queryState(int i, int[] iArr, float[] fArr, String[] strArr) {
        // Always returns null, so this module reports no queried state.
        return null;
    }

    /**
     * Zero means no press is outstanding on the carType-2 key path. The field is raised on a press
     * and cleared on a release or by repeatTask.
     */
    public byte sendCounter = 0;
    public int turnCode = 255;
    public int displayTurnCode = 255;
    /**
     * Each run increments sendCounter. After more than five runs, it posts itself through
     * postTaskLater and resets the counter to 0, which allows a new press to be sent.
     */
    public Runnable repeatTask = new Runnable() {
        @Override
        public void run() {
            sendCounter ++;
            if(sendCounter > 5) {
                ControlHub.CanbusKeys.postTaskLater(repeatTask);
                sendCounter = 0;
            }
        }
    };

    /**
     * Sends the local time and date in one frame. It includes a 24-hour flag from the system
     * setting, the year minus 2000, and month + 1, because Time months start at 0.
     */
    public final void sendClockTime() {
        boolean is24;
        Time t = new Time(Time.getCurrentTimezone());
        t.setToNow();
        if (DateFormat.is24HourFormat(App.getInstance())) {
            is24 = true;
        } else {
            is24 = false;
        }
        CanSender.SerialDeviceSetup.sendMcuData(227, 10, -53, 0, (byte) t.hour, (byte) t.minute, 0, 0, is24 ? (byte) 1 : (byte) 0, (byte) (t.year - 2000), (byte) (t.month + 1), (byte) t.monthDay, 2);
    }


    /**
     * Key map for car types other than 2, as pairs of bus code and key code. It matches fTable
     * except for code 3.
     */
    public int[][] eTable = new int[][]{
            new int[]{1, 7},
            new int[]{2, 8},
            new int[]{3, 12},
            new int[]{4, 3},
            new int[]{5, 18},
            new int[]{6, 26},
            new int[]{7, 4},
            new int[]{8, 3},
            new int[]{9, 4},
            new int[]{10, 2},
            new int[]{15, 13},
            new int[]{17, 3},
            new int[]{18, 3}};

    public int[][] fTable = new int[][]{
            new int[]{1, 7},
            new int[]{2, 8},
            new int[]{3, 13},
            new int[]{4, 3},
            new int[]{5, 18},
            new int[]{6, 26},
            new int[]{7, 4},
            new int[]{8, 3},
            new int[]{9, 4},
            new int[]{10, 2},
            new int[]{15, 13},
            new int[]{17, 3},
            new int[]{18, 3}};

    /**
     * Last absolute wheel positions from frame 34, zeroed by a reset frame or by resetStepTask.
     */
    public int leftLevel = 0;
    public int rightLevel = 0;
    public int lastKey = 0;

    /**
     * Row of kTable for the key currently held. 255 means none, but the field starts at 0, so a
     * release with no earlier press sends row 0's key.
     */
    public int kIndex;
    /**
     * Bus key code to key code for frame 33. The search is linear and the first match wins. Codes
     * 58, 59 and 68 are not listed, so they send no press, and -1 entries are passed to sendKey
     * unchanged.
     */
    public int[][] kTable = new int[][]{
            new int[]{1, 0},
            new int[]{2, 3},
            new int[]{3, 4},
            new int[]{4, 29},
            new int[]{5, 38},
            new int[]{6, 6},
            new int[]{7, 21},
            new int[]{8, 53},
            new int[]{9, 12},
            new int[]{10, 40},
            new int[]{11, 41},
            new int[]{12, 42},
            new int[]{13, 43},
            new int[]{14, 44},
            new int[]{15, 45},
            new int[]{16, 16},
            new int[]{17, 11},
            new int[]{18, 58},
            new int[]{19, 56},
            new int[]{20, 2},
            new int[]{21, 39},
            new int[]{22, 29},
            new int[]{23, 34},
            new int[]{24, 35},
            new int[]{25, 32},
            new int[]{26, 33},
            new int[]{27, 34},
            new int[]{28, 33},
            new int[]{29, 35},
            new int[]{30, 32},
            new int[]{31, 53},
            new int[]{32, 1},
            new int[]{33, -1},
            new int[]{34, -1},
            new int[]{35, -1},
            new int[]{36, 54},
            new int[]{37, 65},
            new int[]{38, 54},
            new int[]{39, 1},
            new int[]{40, 18},
            new int[]{41, -1},
            new int[]{42, 29},
            new int[]{43, 5},
            new int[]{44, 2},
            new int[]{45, 54},
            new int[]{46, 10},
            new int[]{47, 5},
            new int[]{48, 18},
            new int[]{49, 71},
            new int[]{50, -1},
            new int[]{51, 24},
            new int[]{52, 18},
            new int[]{53, 26},
            new int[]{54, -1},
            new int[]{55, 55},
            new int[]{56, 1},
            new int[]{57, 25},
            new int[]{60, 66},
            new int[]{61, -1},
            new int[]{62, -1},
            new int[]{63, 13},
            new int[]{64, 25},
            new int[]{65, -1},
            new int[]{66, 38},
            new int[]{67, 64},
            new int[]{69, 7},
            new int[]{70, 8},
            new int[]{71, 74},
            new int[]{72, 75},
            new int[]{73, -1},
            new int[]{74, -1},
            new int[]{75, 21},
            new int[]{76, 18},
            new int[]{77, 27},
            new int[]{78, 28},
            new int[]{79, 56},
            new int[]{80, 56},
            new int[]{81, 63},
            new int[]{82, -1},
            new int[]{83, 12},
            new int[]{84, -1},
            new int[]{85, -1},
            new int[]{86, 22},
            new int[]{87, 4},
            new int[]{88, 3},
            new int[]{89, 4},
            new int[]{90, 3},
            new int[]{91, 4},
            new int[]{92, 3},
            new int[]{93, -1},
            new int[]{94, -1},
            new int[]{95, -1},
            new int[]{96, -1},
            new int[]{97, 62},
            new int[]{98, 15},
            new int[]{99, 10}};

    public String prevRoadName = "";
    /**
     * Starts empty, so an empty NEXT_ROAD_NAME as the first value is not sent.
     */
    public String nextRoadName = "";
    public int routeRemainDis = 0;
    /**
     * Holds the remaining segment distance from the receiver; sendGuidanceInfo sends it × 10.
     */
    public int baseRoadName = 0;
    public int baseCarDirection = 0;
    public int baseRounteTime = 0;
    public int routeProgress = 0;
    public int baseIcon = 0;
    public int guidanceState = 0;
    /**
     * Starts at 1, so the first frame reports guidance as active until hideTask clears it.
     */
    public int guidanceActive = 1;
    public int idleValue = 255;

    public final Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            guidanceActive = 0;
            guidanceState = 0;
            sendGuidanceInfo();
        }
    };

    /**
     * Sends one fixed configuration frame, queued only in portrait orientation.
     */
    public Runnable startTask = new Runnable() {
        @Override
        public void run() {
            CanSender.SerialDeviceSetup.sendMcuData(227, 2, 10, 1, 50);
        }
    };

    public Runnable directionTask = new Runnable() {
        @Override
        public void run() {
            // Re-sends SystemState.navText with selector -30 on each channel event.
            sendNavText((byte) -30, SystemState.navText);
        }
    };

    /**
     * Builds a 16-int frame of 227, 13 and the selector, leaves index 3 at 0, and puts up to 12
     * text bytes at indices 4 to 15. Null text becomes empty.
     */
    public final void sendNavText(byte b, String str) {
        if (str == null) {
            str = "";
        }
        int[] iArr = new int[16];
        byte[] bytes = str.getBytes();
        iArr[0] = 227;
        iArr[1] = 13;
        iArr[2] = b;
        for (int i4 = 0; i4 < (bytes.length > 12 ? 12 : bytes.length); i4++) {
            iArr[i4 + 4] = bytes[i4];
        }
        CanSender.SerialDeviceSetup.sendMcuData(iArr);
    }


    public float angle = 0.0f;
    public int displayIcon = 255;
    /**
     * Persists the colour channels under keys 1, 2 and 3 for applyColor and tickTask.
     */
    public PrefIntStringCache settings6 = new PrefIntStringCache(getClass().getSimpleName(), 32);

    /**
     * Active only while guidanceState is 0. It maps SystemState.defaultAngle to the same eight
     * compass codes as directionCode, without folding. It resends the guidance frame with that
     * code only when the code changed since the last send.
     */
    public Runnable turnTask = new Runnable() {
        @Override
        public void run() {
            if (NaviDisplay.this.guidanceState == 0) {
                angle = SystemState.defaultAngle;
                if ((angle <= 22.5d && angle >= 0.0f) || (angle >= 337.5d && angle <= 360.0f)) {
                    displayIcon = 7;
                } else if (angle > 22.5d && angle < 67.5d) {
                    displayIcon = 8;
                } else if (angle >= 67.5d && angle <= 112.5d) {
                    displayIcon = 1;
                } else if (angle > 112.5d && angle < 157.5d) {
                    displayIcon = 2;
                } else if (angle >= 157.5d && angle <= 202.5d) {
                    displayIcon = 3;
                } else if (angle > 202.5d && angle < 247.5d) {
                    displayIcon = 4;
                } else if (angle >= 247.5d && angle <= 292.5d) {
                    displayIcon = 5;
                } else if (angle > 292.5d && angle < 337.5d) {
                    displayIcon = 6;
                } else {
                    // Angles below 0, above 360, or NaN match no range and fall back to 3.
                    displayIcon = 3;
                }
                // The frame is the same as sendGuidanceInfo's, with this heading code at index 14.
                // The baseIcon range check protects the iconCodes lookup.
                if (displayIcon != turnCode && baseIcon >= 0 && baseIcon < NaviDisplay.iconCodes.length) {
                    int i = baseRoadName * 10;
                    int i2 = routeRemainDis * 10;
                    int[] iArr = new int[22];
                    iArr[0] = 227;
                    iArr[1] = 19;
                    iArr[2] = 228;
                    iArr[3] = (byte) (guidanceActive << 7);
                    iArr[4] = (byte) (guidanceState << 7);
                    iArr[5] = (i >> 24) & 255;
                    iArr[6] = (i >> 16) & 255;
                    iArr[7] = (i >> 8) & 255;
                    iArr[8] = i & 255;
                    iArr[9] = 0;
                    iArr[10] = (i2 >> 24) & 255;
                    iArr[11] = (i2 >> 16) & 255;
                    iArr[12] = (i2 >> 8) & 255;
                    iArr[13] = i2 & 255;
                    iArr[14] = displayIcon;
                    iArr[15] = baseRounteTime / 3600;
                    iArr[16] = (baseRounteTime % 3600) / 60;
                    iArr[17] = baseRounteTime / 3600;
                    iArr[18] = (baseRounteTime % 3600) / 60;
                    iArr[19] = NaviDisplay.iconCodes[baseIcon];
                    iArr[20] = 0;
                    iArr[21] = 0;
                    CanSender.SerialDeviceSetup.sendMcuData(iArr);
                    // Remembering the sent code stops repeated runs from resending an unchanged
                    // heading; the receiver resets it to 255 to force a send.
                    turnCode = displayIcon;
                }
            }
        }
    };

    /**
     * Publishes the three channels as parameters 123 to 125, sends a colour frame, and updates the
     * static copies. It writes to the cache only for channels whose stored value differs.
     */
    public final void applyColor(int red, int green, int blue) {
        CanbusFactory.sendParam(123, red);
        CanbusFactory.sendParam(124, green);
        CanbusFactory.sendParam(125, blue);
        CanSender.SerialDeviceSetup.sendMcuData(227, 4, 111, 1, red, green, blue);
        // Persist each channel only when it differs from the stored value.
        colorRed = red;
        if (settings6.loadInt(1, 0) != colorRed) {
            settings6.setCachedInt(1, colorRed);
        }
        colorGreen = green;
        if (settings6.loadInt(2, 0) != colorGreen) {
            settings6.setCachedInt(2, colorGreen);
        }
        colorBlue = blue;
        if (settings6.loadInt(3, 0) != colorBlue) {
            settings6.setCachedInt(3, colorBlue);
        }
    }

    /**
     * The last applied colour, shared by all instances, starting at mid-level 128 per channel.
     */
    public static int colorRed = 128;
    public static int colorGreen = 128;
    public static int colorBlue = 128;
}
