/*
 * Turns frames from the car bus into params, key events, radar levels, steering angles and camera
 * switches, and sends commands back to the MCU through ToolkitDev.writeMcu. parseFrame switches on
 * the command byte at start, checks with hasBytes that the bytes it needs exist, and then decodes
 * them. Some state lasts between calls: the static mode, kept in slot 1 of mSph; activeIndex,
 * which pairs a key press with its release; and cameraOn, which frame 125 subframe 8 sets and
 * which frame 41 and cameraPoll read. onInit restores the light mode and registers modeCommand,
 * the ACC-on start task and cameraPoll. onRelease undoes these registrations.
 */
package module.canbus;
import module.canbus.analysis.Type1Xp1Data;
import module.bt.DataBt;
import app.canbus.BaseModule;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;

import dev.ToolkitDev;
import android.os.SystemProperties;
import app.bluetooth.BtState;
import module.main.HandlerMain;
import module.main.EventMain;
import module.main.DataMain;
import app.DataApp;
import app.ObjApp;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import com.valdetra.ipc.IModuleCallback;
import util.JumpPage;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;

/**
 * Routes each incoming frame by its first byte to key, parameter, air and camera outputs.
 */
public class CAR_0439_RZC_ChangAn_All extends BaseModule {
    /**
     * Static, so all instances share it. It holds 0 or 1 once applyLightMode has run.
     */
    public static int mode;
    /**
     * Unsigned button code of the latest frame 32. It is set before the table search and then
     * picks the special-case branch.
     */
    public int currentCode;
    /**
     * Table row of the last pressed key, or 255 when no press is outstanding.
     */
    public int activeIndex = 255;
    public int pending = 0;
    /**
     * Preference store keyed by the class's simple name. Slot 1 holds the light mode, which
     * applyLightMode writes and onInit reads back. Its tick runs from onInit until onRelease.
     */
    public SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    // Steering wheel code -> key code
    public int[][] codeTable = {
        {0, -1}, {1, 7}, {2, 8}, {3, 3}, {4, 4},
        {5, 12}, {6, 2}, {7, 18}, {8, 26}, {9, 21},
        {10, 25}, {17, 7}, {18, 8}, {19, 5}, {20, 54},
        {33, 7}, {34, 8}, {35, 29}, {36, 33}, {37, 32},
        {38, 3}, {39, 4}, {40, 55}, {41, 1}, {42, 25},
        {43, 64}, {44, 9}, {45, 18}, {46, 58}, {47, 38},
        {48, 9}, {49, 29}, {136, 13}
    };
    public final int category = 1;
    /**
     * Belongs to this instance and starts false, so frame 41 steering angles are passed on until
     * subframe 8 of frame 125 arrives.
     */
    public boolean cameraOn = false;

    public CAR_0439_RZC_ChangAn_All() {
        super();
    }

    @Override
    public void onInit() {
        // Started before applyLightMode, which reads slot 1 of mSph and may write it with
        // putDelay.
        this.mSph.addTick();
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.enabled = 1;
        this.settings.visible = 1;
        this.settings.layout = 0;
        this.settings.priority = 1;
        // Re-applies the light mode stored in slot 1, defaulting to 0.
        applyLightMode(this.mSph.get(1, 0));
        CanbusFactory.addToQueueJ(this.modeCommand);
        // repeatStartTask is registered for ACC-on with argument 1. onRelease removes it and also
        // cancels CommandPackets.repeatTask, which is a separate task.
        EventMain.NE_ACC_ON.addNotify(CommandPackets.repeatStartTask, 1);
        // cameraPoll runs on every CanbusKeys tick from here until onRelease removes it.
        CanbusKeys.addTicker(this.cameraPoll);
    }

    @Override
    public void onRelease() {
        // Each registration made in onInit is undone here, so keep the two methods in step.
        this.mSph.removeTick();
        EventMain.NE_ACC_ON.removeNotify(CommandPackets.repeatStartTask);
        CanbusFactory.removeFromQueueJ(this.modeCommand);
        CanbusKeys.cancelTask(CommandPackets.repeatTask);
        CanbusKeys.removeTicker(this.cameraPoll);
    }

    @Override
    public void cmd(int cmd, int[] values, float[] fValues, String[] sValues) {
        int w;
        int h;
        // Command codes not listed, and arrays that are null or too short, send nothing.
        switch (cmd) {
            case 0:
                if (values != null && values.length > 0) {
                    applyLightMode(values[0]);
                    return;
                }
                return;
            case 1:
                if (values != null && values.length > 1) {
                    // Forwards the first two values as the payload of MCU command 131 with length
                    // 2. Any further values are ignored.
                    ToolkitDev.writeMcu(227, 131, 2, values[0], values[1]);
                    return;
                }
                return;
            case 1029:
                // values[0] is not read. values[1] and values[2] are the touch x and y in screen
                // pixels.
                if (hasLength(values, 3)) {
                    // Scale touch coordinates to 800x480
                    w = (values[1] * 800) / ObjApp.getWidth();
                    // Both axes truncate. For example, x 640 on a screen 1280 pixels wide gives
                    // 640 * 800 / 1280 = 400, and y is scaled the same way against 480.
                    h = (values[2] * 480) / ObjApp.getHeight();
                    // Each coordinate goes out as two bytes, high then low, so w 400 is sent as 1
                    // and 144.
                    ToolkitDev.writeMcu(227, 227, 5, (w >> 8) & 255, w & 255, (h >> 8) & 255, h & 255);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * 2 maps to 5 and 3 maps to 0. 0, 1 and any other value map to 15.
     */
    public final int mapLevel(int raw) {
        switch (raw) {
            case 0:
                return 15;
            case 1:
                return 15;
            case 2:
                return 5;
            case 3:
                return 0;
            default:
                return 15;
        }
    }

    @Override
    public void parseFrame(byte[] f, int start, int len) {
        // Every frame needs its command byte. The byte at start + 1 is never read, and payloads
        // begin at start + 2.
        if (!hasBytes(f, start, len, 1)) {
            return;
        }
        // The command byte is compared as a signed byte, so case -1 matches 0xFF.
        switch (f[start]) {
            case -1:
                // All len bytes must lie inside the array. The name starts at byte 2 and is
                // decoded with the platform default charset, and len 2 gives an empty name.
                if (len < 2 || !hasBytes(f, start, len, len)) {
                    return;
                }
                // For example, len 6 yields a four-byte name from start + 2 to start + 5.
                CanbusFactory.setDisplayName(new String(f, start + 2, len - 2));
                return;
            case 41:
                if (cameraOn) {
                    return;
                }
                if (!hasBytes(f, start, len, 4)) {
                    return;
                }
                // The bytes are passed in the order 3, 2, while subframe 8 of frame 125 passes 3,
                // 4. Keep each order as it is.
                CanbusFactory.sendSteerAngleSigned16(f[start + 3], f[start + 2], false, 5500);
                return;
            case 82: {
                if (!hasBytes(f, start, len, 4)) {
                    return;
                }
                byte item = f[start + 2];
                byte value = f[start + 3];
                // flag is 1 only for a value of exactly 1. Any other value, including 2, gives 0.
                // Items that pass value directly send the signed byte, so 0x80 and above arrive
                // negative.
                int flag = value != 1 ? 0 : 1;
                // Items outside 0 to 25 fall to default and send nothing, and this includes raw
                // 128 and above, which read negative. Items 2 to 25 go to param 111 plus the item,
                // while item 0 goes to 112 and item 1 to 98.
                switch (item) {
                    case 0:
                        CanbusFactory.sendParam(112, flag);
                        break;
                    case 1:
                        CanbusFactory.sendParam(98, flag);
                        break;
                    case 2:
                        CanbusFactory.sendParam(113, flag);
                        break;
                    case 3:
                        CanbusFactory.sendParam(114, flag);
                        break;
                    case 4:
                        CanbusFactory.sendParam(115, flag);
                        break;
                    case 5:
                        CanbusFactory.sendParam(116, flag);
                        break;
                    case 6:
                        CanbusFactory.sendParam(117, flag);
                        break;
                    case 7:
                        CanbusFactory.sendParam(118, flag);
                        break;
                    case 8:
                        CanbusFactory.sendParam(119, flag);
                        break;
                    case 9:
                        CanbusFactory.sendParam(120, flag);
                        break;
                    case 10:
                        CanbusFactory.sendParam(121, value);
                        break;
                    case 11:
                        CanbusFactory.sendParam(122, value);
                        break;
                    case 12:
                        CanbusFactory.sendParam(123, value);
                        break;
                    case 13:
                        CanbusFactory.sendParam(124, value);
                        break;
                    case 14:
                        CanbusFactory.sendParam(125, value);
                        break;
                    case 15:
                        CanbusFactory.sendParam(126, value);
                        break;
                    case 16:
                        CanbusFactory.sendParam(127, flag);
                        break;
                    case 17:
                        CanbusFactory.sendParam(128, flag);
                        break;
                    case 18:
                        CanbusFactory.sendParam(129, value);
                        break;
                    case 19:
                        CanbusFactory.sendParam(130, flag);
                        break;
                    case 20:
                        CanbusFactory.sendParam(131, flag);
                        break;
                    case 21:
                        CanbusFactory.sendParam(132, value);
                        break;
                    case 22:
                        CanbusFactory.sendParam(133, value);
                        break;
                    case 23:
                        CanbusFactory.sendParam(134, flag);
                        break;
                    case 24:
                        CanbusFactory.sendParam(135, flag);
                        break;
                    case 25:
                        CanbusFactory.sendParam(136, flag);
                        break;
                    default:
                        break;
                }
                return;
            }
            case 125:
                if (!hasBytes(f, start, len, 3)) {
                    return;
                }
                // The subframe byte is masked, so it is compared as 0 to 255. Subframes other than
                // 1, 3, 8 and 10 send nothing.
                switch (f[start + 2] & 255) {
                    case 1:
                        if (!hasBytes(f, start, len, 4)) {
                            return;
                        }
                        // The property chooses between the two turn-signal senders. Both receive
                        // bits 3 and 4 of byte 3.
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                            // Bit 3 of byte 3 is the first argument and bit 4 the second. The
                            // third is always 0.
                            Type1Xp1Data.CanbusRightAndLeft360View((f[start + 3] >> 3) & 1, (f[start + 3] >> 4) & 1, 0);
                        } else {
                            Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View((f[start + 3] >> 3) & 1, (f[start + 3] >> 4) & 1, 0);
                        }
                        return;
                    case 3: {
                        if (!hasBytes(f, start, len, 5)) {
                            return;
                        }
                        // Little-endian 16-bit value from byte 3 (low) and byte 4 (high), divided
                        // by 100 with truncation. For example, 0x10, 0x27 gives 10000, which is
                        // sent as 100. The 65280 mask drops the sign extension of the shifted
                        // byte.
                        int reading = (((f[start + 4] << 8) & 65280) | (f[start + 3] & 255)) / 100;
                        CanbusFactory.sendParam(1031, reading);
                        // The same reading is also pushed as the pair {1, reading} under code 1049
                        // to the callbacks in DataCanbus.MCLS.
                        ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{1, reading}, null, null);
                        return;
                    }
                    case 8:
                        if (!hasBytes(f, start, len, 5)) {
                            return;
                        }
                        // Passes byte 3 and then byte 4 with true and 540, while frame 41 passes
                        // false and 5500.
                        CanbusFactory.sendSteerAngleSigned16(f[start + 3], f[start + 4], true, 540);
                        // Once set, cameraOn makes frame 41 be ignored and changes which request
                        // cameraPoll sends. Nothing in this class clears it.
                        this.cameraOn = true;
                        return;
                    case 10:
                        if (!hasBytes(f, start, len, 5)) {
                            return;
                        }
                        // Same little-endian layout as subframe 3, but sent unscaled.
                        CanbusFactory.sendParam(1032, new int[]{((f[start + 4] << 8) & 65280) | (f[start + 3] & 255)});
                        return;
                    default:
                        return;
                }
            case 48:
                if (!hasBytes(f, start, len, 3)) {
                    return;
                }
                // Acts only when the light mode is 1 and source 0 is active. Checking the top
                // package first means repeated frames with the same bit neither re-enable nor
                // re-refresh the camera.
                if (mode != 0) {
                    // The shift is masked afterwards, so a negative byte still gives 1 and not -1.
                    int bit = (f[start + 2] >> 7) & 1;
                    // While sHostBackcar is non-zero this frame changes nothing.
                    if (DataMain.sHostBackcar == 0) {
                        if (bit != 0) {
                            if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                CanbusFactory.enableRightCamera();
                            }
                        } else if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                            CanbusFactory.refreshRightCamera();
                        }
                    }
                }
                return;
            case 49:
                // While the last source is one of these four values, the frame is dropped before
                // any length check.
                switch (CanBusState.lastSource) {
                    case 2818487:
                    case 2884023:
                    case 2949559:
                    case 3015095:
                        return;
                    default: {
                        if (!hasBytes(f, start, len, 3)) {
                            return;
                        }
                        // Bit 7 of byte 2 is 0 or 1 and goes straight to setArmBackCar. Bytes 3
                        // onward are not read.
                        int bit = ((f[start + 2] & 255) >> 7) & 1;
                        if (bit == 1) {
                            CanbusFactory.setArmBackCar(1);
                            return;
                        } else if (bit == 0) {
                            CanbusFactory.setArmBackCar(0);
                            return;
                        } else {
                            return;
                        }
                    }
                }
            // Steering-wheel key frame: byte 2 is the button code and byte 3 a count. After the
            // search, index equals codeTable.length when the code is not in the table, and the
            // bounds checks below rely on that.
            case 32: {
                if (!hasBytes(f, start, len, 4)) {
                    return;
                }
                byte code = f[start + 2];
                byte count = f[start + 3];
                // Stored unsigned, so a raw 0x88 matches the row for code 136.
                this.currentCode = code & 255;
                int index = 0;
                while (index < this.codeTable.length) {
                    if (this.currentCode != this.codeTable[index][0]) {
                        index++;
                        continue;
                    }
                    // Code 0 has no key of its own, so activeIndex keeps the previously pressed
                    // row for the release that follows.
                    if (this.currentCode != 0) {
                        this.activeIndex = index;
                    }
                    break;
                }
                // Holds the count byte despite its name. For table keys, 1 means press and 0 means
                // release.
                int length = count & 255;
                // Codes 3, 4, 33, 34, 36 and 37 are handled below without the press and release
                // pairing. activeIndex, which the search may have set, is not cleared on those
                // paths.
                switch (this.currentCode) {
                    case 3:
                        // Only a count of 1 does anything, and press and release go out together.
                        // The Bluetooth phone state picks the key.
                        if (length == 1) {
                            // Read once, so both comparisons test the same value. States 3, 4 and
                            // 5 send key 26, and every other state sends key 3.
                            int phoneState = DataBt.sPhoneState;
                            if (phoneState != 3 && phoneState != 4 && phoneState != 5) {
                                CanbusKeys.sendKey(3, 0);
                                CanbusKeys.sendKey(3, 1);
                            } else {
                                CanbusKeys.sendKey(26, 0);
                                CanbusKeys.sendKey(26, 1);
                            }
                        }
                        return;
                    case 4:
                        if (length == 1) {
                            // Only phone state 4 swaps key 4 for key 18.
                            if (DataBt.sPhoneState != 4) {
                                CanbusKeys.sendKey(4, 0);
                                CanbusKeys.sendKey(4, 1);
                            } else {
                                CanbusKeys.sendKey(18, 0);
                                CanbusKeys.sendKey(18, 1);
                            }
                        }
                        return;
                    case 33:
                        // Here the count is a repeat count. The key goes down count times and up
                        // once, so count 3 gives three 0 calls and one 1 call. Codes 36 and 37
                        // send keys 30 and 31, not their table entries.
                        for (int i = 0; i < length; i++) {
                            CanbusKeys.sendKey(7, 0);
                        }
                        CanbusKeys.sendKey(7, 1);
                        return;
                    case 34:
                        for (int i = 0; i < length; i++) {
                            CanbusKeys.sendKey(8, 0);
                        }
                        CanbusKeys.sendKey(8, 1);
                        return;
                    case 36:
                        for (int i = 0; i < length; i++) {
                            CanbusKeys.sendKey(30, 0);
                        }
                        CanbusKeys.sendKey(30, 1);
                        return;
                    case 37:
                        for (int i = 0; i < length; i++) {
                            CanbusKeys.sendKey(31, 0);
                        }
                        CanbusKeys.sendKey(31, 1);
                        return;
                    default:
                        // 1 = press, 0 = release of the last pressed key
                        if (length == 1) {
                            // For example, code 17 with count 1 finds row 11 and presses key 7. A
                            // later frame with code 0 and count 0 leaves activeIndex at 11 and
                            // releases key 7. Counts other than 0 and 1 are ignored.
                            if (index < this.codeTable.length) {
                                CanbusKeys.sendKey(this.codeTable[index][1], 0);
                            }
                        } else if (length == 0) {
                            if (this.activeIndex < this.codeTable.length && this.activeIndex != 255) {
                                CanbusKeys.sendKey(this.codeTable[this.activeIndex][1], 1);
                            }
                            // 255 means no press is outstanding, so a second release frame sends
                            // nothing.
                            this.activeIndex = 255;
                        }
                        return;
                }
            }
            case 33: {
                if (!hasBytes(f, start, len, 6)) {
                    return;
                }
                // Byte 3 goes to param 21 as an unsigned value.
                CanbusFactory.sendParam(21, f[start + 3] & 255);
                int bits = f[start + 2] & 255;
                // Bits 5 to 0 of byte 2 each feed one param, and bits 7 and 6 are not read. For
                // example, 0x24 sets params 53 and 12 to 1 and the other four to 0.
                CanbusFactory.sendParam(53, (bits >> 5) & 1);
                CanbusFactory.sendParam(13, (bits >> 4) & 1);
                CanbusFactory.sendParam(11, (bits >> 3) & 1);
                CanbusFactory.sendParam(12, (bits >> 2) & 1);
                CanbusFactory.sendParam(65, (bits >> 1) & 1);
                CanbusFactory.sendParam(16, bits & 1);
                int first;
                int second;
                int third;
                // Byte 4 selects one of five flag patterns for params 18, 19 and 20, e.g. 1 gives
                // 0, 1, 1. Any other value clears all three.
                switch (f[start + 4] & 255) {
                    case 0:
                        first = 0;
                        second = 1;
                        third = 0;
                        break;
                    case 1:
                        first = 0;
                        second = 1;
                        third = 1;
                        break;
                    case 2:
                        first = 0;
                        second = 0;
                        third = 1;
                        break;
                    case 3:
                        first = 1;
                        second = 0;
                        third = 0;
                        break;
                    case 4:
                        first = 1;
                        second = 0;
                        third = 1;
                        break;
                    default:
                        first = 0;
                        second = 0;
                        third = 0;
                        break;
                }
                CanbusFactory.sendParam(18, first);
                CanbusFactory.sendParam(19, second);
                CanbusFactory.sendParam(20, third);
                // Byte 5 is sent unsigned after the three flags, which is why this frame needs six
                // bytes from start.
                CanbusFactory.sendParam(27, f[start + 5] & 255);
                return;
            }
            case 34:
                if (!hasBytes(f, start, len, 6)) {
                    return;
                }
                // Bytes 2 to 5 go to radarRl, radarRml, radarRmr and radarRr in that order, each
                // through mapLevel, so a raw 2 arrives as 5 and a raw 3 as 0.
                HandlerMain.radarRl(mapLevel(f[start + 2] & 255));
                HandlerMain.radarRml(mapLevel(f[start + 3] & 255));
                HandlerMain.radarRmr(mapLevel(f[start + 4] & 255));
                HandlerMain.radarRr(mapLevel(f[start + 5] & 255));
                return;
            case 35:
                if (!hasBytes(f, start, len, 6)) {
                    return;
                }
                // Same layout as frame 34, feeding radarFl, radarFml, radarFmr and radarFr.
                HandlerMain.radarFl(mapLevel(f[start + 2] & 255));
                HandlerMain.radarFml(mapLevel(f[start + 3] & 255));
                HandlerMain.radarFmr(mapLevel(f[start + 4] & 255));
                HandlerMain.radarFr(mapLevel(f[start + 5] & 255));
                return;
            case 56:
                if (!hasBytes(f, start, len, 10)) {
                    return;
                }
                // Bytes 2 to 5 go to params 104 to 107 and bytes 6 to 9 go to params 100 to 103,
                // all unsigned.
                CanbusFactory.sendParam(104, f[start + 2] & 255);
                CanbusFactory.sendParam(105, f[start + 3] & 255);
                CanbusFactory.sendParam(106, f[start + 4] & 255);
                CanbusFactory.sendParam(107, f[start + 5] & 255);
                CanbusFactory.sendParam(100, f[start + 6] & 255);
                CanbusFactory.sendParam(101, f[start + 7] & 255);
                CanbusFactory.sendParam(102, f[start + 8] & 255);
                CanbusFactory.sendParam(103, f[start + 9] & 255);
                return;
            case 57:
                if (!hasBytes(f, start, len, 6)) {
                    return;
                }
                // Only the low four bits of each byte are kept.
                CanbusFactory.sendParam(108, f[start + 2] & 15);
                CanbusFactory.sendParam(109, f[start + 3] & 15);
                CanbusFactory.sendParam(110, f[start + 4] & 15);
                CanbusFactory.sendParam(111, f[start + 5] & 15);
                return;
            case 58: {
                if (!hasBytes(f, start, len, 5)) {
                    return;
                }
                int bits = f[start + 2];
                // The reverse flag swaps which of bits 5 and 4 feeds params 1 and 2. Bits 3 to 0
                // always map the same way. The byte is not masked, but sign extension only touches
                // bits above 7, and those are never read.
                if (CanBusState.reverseFlag == 0) {
                    // For example, bits 0x21 with reverseFlag 0 send 1 to param 1, 0 to param 2
                    // and 1 to param 0.
                    CanbusFactory.sendParam(1, (bits >> 5) & 1);
                    CanbusFactory.sendParam(2, (bits >> 4) & 1);
                } else {
                    CanbusFactory.sendParam(1, (bits >> 4) & 1);
                    CanbusFactory.sendParam(2, (bits >> 5) & 1);
                }
                CanbusFactory.sendParam(3, (bits >> 3) & 1);
                CanbusFactory.sendParam(4, (bits >> 2) & 1);
                CanbusFactory.sendParam(5, (bits >> 1) & 1);
                CanbusFactory.sendParam(0, bits & 1);
                // Big-endian here, unlike the 125 subframes: byte 3 is high and byte 4 low, so
                // 0x01, 0x2C gives 300.
                CanbusFactory.sendParam(139, (((f[start + 3] & 255) << 8) & 65280) | (f[start + 4] & 255));
                return;
            }
            default:
                return;
        }
    }

    /**
     * True only when f is non-null, start is non-negative, len covers n bytes, and bytes start to
     * start+n-1 lie inside the array.
     */
    private static boolean hasBytes(byte[] f, int start, int len, int n) {
        // The test compares start with f.length - n instead of adding start and n, so a start near
        // Integer.MAX_VALUE cannot wrap the sum.
        return f != null && start >= 0 && len >= n && start <= f.length - n;
    }

    /**
     * Clamps to 0 or 1, so 5 becomes 1 and -3 becomes 0. mode is static, so every instance shares
     * the result. Param 99 is sent on every call, but slot 1 of the cache is written only when its
     * stored value differs.
     */
    public final void applyLightMode(int v) {
        if (v < 0) {
            v = 0;
        } else if (v > 1) {
            v = 1;
        }
        mode = v;
        CanbusFactory.sendParam(99, mode);
        // v is reused for the stored value, so the comparison is between slot 1 and the clamped
        // mode. When nothing is stored, the default 0 means a mode of 1 triggers a write.
        v = this.mSph.get(1, 0);
        if (v != mode) {
            // onInit reads this slot back with get(1, 0) on the next start.
            this.mSph.putDelay(1, mode);
        }
    }

    /**
     * Queued in onInit through addToQueueJ. It reads lockState on every run, so the value it sends
     * follows the state at that moment.
     */
    public Runnable modeCommand = new Runnable() {
        @Override
        public void run() {
            // Lock states 43 to 46 send sub-values 1 to 4. Any other state sends nothing.
            switch (CanBusState.lockState) {
                case 43:
                    ToolkitDev.writeMcu(227, -18, 2, 3, 1);
                    return;
                case 44:
                    ToolkitDev.writeMcu(227, -18, 2, 3, 2);
                    return;
                case 45:
                    ToolkitDev.writeMcu(227, -18, 2, 3, 3);
                    return;
                case 46:
                    ToolkitDev.writeMcu(227, -18, 2, 3, 4);
                    return;
                default:
                    return;
            }
        }
    };

    @Override
    public void register(IModuleCallback callback, int slot, int data) {
        // Slots outside 0 to 139 are ignored, and slotValues must hold at least 140 entries.
        if (slot >= 0 && slot < 140) {
            // Pushes the slot's current value to the given callback. data is not used.
            ModuleCallbackList.update(callback, slot, CanBusState.slotValues[slot]);
        }
    }

    /**
     * Counts every cameraPoll run, including runs where neither camera condition holds, so which
     * tick first sends a request depends on earlier runs.
     */
    public int tickCount = 0;
    public Runnable cameraPoll = new Runnable() {
        @Override
        public void run() {
            // While the four-camera app is on top or its property is set, one request goes out
            // every second tick, and cameraOn decides which one. If tickCount wraps negative, % 2
            // gives 0 or -1, so a request still goes out every second tick.
            tickCount++;
            // Either condition is enough: the four-camera app being on top, or the property being
            // true.
            if (JumpPage.isAppTop("com.valdetra.fourcamera2") || SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false)) {
                if (tickCount % 2 == 0) {
                    if (cameraOn) {
                        // The two requests name frame 125 with subframe 8 and frame 41, the two
                        // frames that parseFrame takes steering angles from.
                        ToolkitDev.writeMcu(227, 144, 2, 125, 8);
                    } else {
                        ToolkitDev.writeMcu(227, 144, 2, 41, 0);
                    }
                }
            }
        }
    };
}
