/*
 * Decodes incoming CAN frames by their type byte at offset + 1 into CanbusFactory parameters,
 * ModuleCallbackList updates, radar levels, steering-wheel key events and right-camera switching,
 * and formats the active source's status as a 15-character text packet for the MCU. Multi-value
 * frames keep their last published values in the per-instance arrays, so only entries that changed
 * raise callbacks. Mode and range are mirrored in static fields, written to the MCU and saved in
 * the cache; onInit replays the cached values, and cmd routes UI requests to setMode, setRange and
 * sendCommand. When the server does the analysis, countdownTask is queued in onInit and removed in
 * onRelease; it drives computeDisplayCode and sendDisplayText.
 */
package app.canbus;
import module.radio.DataRadio;
import module.canbus.DataCanbus;

import com.valdetra.ipc.ModuleObject;

import app.canbus2.BusSender;
import app.DataApp;
import com.valdetra.ipc.IModuleCallback;
import dev.ToolkitDev;
import module.dvd.DataDvd;
import module.bt.DataBt;
import module.main.HandlerMain;
import module.main.DataMain;
import module.tv.DataTv;
import util.JumpPage;
import util.ModuleCallbackList;
import util.ToolkitMisc;
import util.SharedPreferencesHelper;

/**
 * Parses CAN frames into parameters and sends the current source's display text to the MCU.
 */
public class CanbusDisplayPage extends BaseModule {
    /**
     * Lookup for frame type 22: byte 15 is clamped to 0..10 and used as the index, so a byte of 3
     * publishes 200 as param 109, and any byte of 10 or more publishes 1000.
     */
    public final int[] delayTable = {600, 100, 120, 200, 300, 400, 500, 600, 700, 800, 900, 1000};

    /**
     * Last values published per channel for frame -123 sub-types 1 and 2. They start at 0, so a
     * first reading of 0 raises no callback.
     */
    public final int[] channels6 = new int[6];
    public final int[] channels12 = new int[12];
    /**
     * Last-published caches for frames -119 (levels30), -121 (scaledLevels30), -118 (rawLevels30)
     * and -120 (rawLevels12). Each entry is compared before its update, so unchanged values are
     * not sent again.
     */
    public final int[] levels30 = new int[30];
    public final int[] scaledLevels30 = new int[30];
    public final int[] rawLevels30 = new int[30];
    public final int[] rawLevels12 = new int[30];

    public final int minValue = 1;
    public final int maxValue = 1;
    /**
     * 255 means no key. lastButton holds byte 4 of the latest type-17 frame, and lastIndex holds
     * the keyMap row of the last recognised press until a release frame uses it and resets it.
     */
    public int lastButton = 255;
    public int lastIndex = 255;
    /**
     * Read only by computeDisplayCode for source 11: 0 yields code 1, and any other value,
     * including the initial 255, yields 4.
     */
    public static int fallbackMode = 255;
    /**
     * Static mirrors of the last values given to setRange and setMode, so the static display
     * helpers can reach them without an instance.
     */
    public static int range = 0;
    public static int mode = 0;
    /**
     * Counter lowered by countdownTask on each run while it is above 0.
     */
    public static int countdown;
    /**
     * Range is persisted under key 1 and mode under key 2; onInit reads both back with a default
     * of 0.
     */
    public SharedPreferencesHelper cache = new SharedPreferencesHelper(getClass().getSimpleName(), 32);

    // Steering wheel key mapping: {key code, canbus key value}
    public int[][] keyMap = {
            {1, 7}, {2, 8}, {3, -1}, {4, 5}, {5, 18}, {6, 6}, {7, -1}, {8, 3}, {9, 4}, {10, 2}, {11, 13}, {12, -1},
            {57, -1}
    };

    @Override
    public void onInit() {
        settings.packageNames = new String[]{"com.valdetra.canbus"};
        settings.autoStart = 1;
        settings.hasPanel = 0;
        settings.viewMode = 1;
        settings.ready = 1;
        settings.flag = 0;

        cache.addTick();
        // Replays the cached range and mode. Each setter rewrites the MCU, and for mode also param
        // 117, even when the cached value is unchanged.
        setRange(cache.get(1, 0));
        setMode(cache.get(2, 0));

        // The periodic display refresh runs only when the server does the analysis; onRelease
        // removes it under the same test.
        if (DataCanbus.isAnalysisByServer()) {
            CanbusFactory.addToQueueJ(countdownTask);
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // Each case checks its own minimum length with hasBytes and breaks out on a short frame,
        // so a truncated frame publishes nothing for its type.
        if (!hasBytes(data, offset, 2)) {
            return;
        }
        // Byte 1 is the frame type, matched as a signed byte, so -124 is 0x84.
        switch (data[offset + 1]) {
            case -124:
                // 16-bit value scaled by 10 when the first byte is 0
                if (!hasBytes(data, offset, 7)) break;
                int acMode = data[offset + 2] & 255;
                // Little-endian 16-bit value from bytes 3 and 4. With byte 2 = 0 and bytes 0x19,
                // 0x00 the result is 25 × 10 = 250; with byte 2 = 1 it stays 25.
                int acTemp = (data[offset + 3] & 255 | ((data[offset + 4] & 255) << 8)) * (acMode != 0 ? 1 : 10);
                CanbusFactory.sendParam(128, acMode);
                CanbusFactory.sendParam(135, acTemp);
                CanbusFactory.sendParam(140, data[offset + 5] & 255);
                CanbusFactory.sendParam(137, data[offset + 6] & 255);
                break;

            case -123:
                if (!hasBytes(data, offset, 3)) break;
                // Byte 2 selects the sub-type; any value other than 1 or 2 is ignored.
                byte b3 = data[offset + 2];
                if (b3 == 1) {
                    // 6-channel values
                    if (!hasBytes(data, offset, 15)) break;
                    for (int i = 0; i < 6; i++) {
                        // Each channel is two bytes starting at byte 3, and each callback carries
                        // {index, value}.
                        int v = ToolkitMisc.makeInt(data[offset + 4 + i * 2], data[offset + 3 + i * 2]);
                        if (channels6[i] != v) {
                            channels6[i] = v;
                            ModuleCallbackList.update(DataCanbus.MCLS, 129, new int[]{i, v}, null, null);
                        }
                    }
                } else if (b3 == 2) {
                    // 12-channel values (×10)
                    if (!hasBytes(data, offset, 27)) break;
                    for (int i = 0; i < 12; i++) {
                        int v = ToolkitMisc.makeInt(data[offset + 4 + i * 2], data[offset + 3 + i * 2]);
                        if (channels12[i] != v) {
                            channels12[i] = v;
                            // The callback gets the value × 10, while the cache keeps the unscaled
                            // value for the comparison.
                            ModuleCallbackList.update(DataCanbus.MCLS, 130, new int[]{i, v * 10}, null, null);
                        }
                    }
                }
                break;

            case -121:
                // 30 16-bit values, sent ×10
                if (!hasBytes(data, offset, 62)) break;
                for (int i = 0; i < 30; i++) {
                    // Here the pairs start at byte 2 rather than 3, and the 62-byte check covers
                    // bytes 2..61.
                    int v = ToolkitMisc.makeInt(data[offset + 3 + i * 2], data[offset + 2 + i * 2]);
                    if (scaledLevels30[i] != v) {
                        scaledLevels30[i] = v;
                        ModuleCallbackList.update(DataCanbus.MCLS, 131, new int[]{i, v * 10}, null, null);
                    }
                }
                break;

            case -120:
                // 12 raw byte values
                if (!hasBytes(data, offset, 15)) break;
                // Byte 2 goes straight to param 139, and the 12 one-byte values follow from byte
                // 3.
                CanbusFactory.sendParam(139, data[offset + 2] & 255);
                for (int i = 0; i < 12; i++) {
                    int v = data[offset + 3 + i] & 255;
                    if (rawLevels12[i] != v) {
                        rawLevels12[i] = v;
                        ModuleCallbackList.update(DataCanbus.MCLS, 132, new int[]{i, v}, null, null);
                    }
                }
                break;

            case -119:
                // 30 16-bit values
                if (!hasBytes(data, offset, 62)) break;
                for (int i = 0; i < 30; i++) {
                    int v = ToolkitMisc.makeInt(data[offset + 3 + i * 2], data[offset + 2 + i * 2]);
                    if (levels30[i] != v) {
                        levels30[i] = v;
                        ModuleCallbackList.update(DataCanbus.MCLS, 133, new int[]{i, v}, null, null);
                    }
                }
                break;

            case -118:
                // 30 raw byte values
                if (!hasBytes(data, offset, 33)) break;
                // Byte 2 goes to param 138, and the 30 one-byte values follow from byte 3.
                CanbusFactory.sendParam(138, data[offset + 2] & 255);
                for (int i = 0; i < 30; i++) {
                    int v = data[offset + 3 + i] & 255;
                    if (rawLevels30[i] != v) {
                        rawLevels30[i] = v;
                        ModuleCallbackList.update(DataCanbus.MCLS, 134, new int[]{i, v}, null, null);
                    }
                }
                break;

            case -24:
                // Param 1013 and right camera on/off
                if (!hasBytes(data, offset, 4)) break;
                // Byte 3 minus 1, so a byte of 0 publishes -1.
                CanbusFactory.sendParam(1013, (data[offset + 3] & 255) - 1);
                byte flag = data[offset + 2];
                // The right camera is switched only when sHostBackcar is 0. It opens when byte 2 is
                // set and the camera is not already on top, and refreshes when byte 2 is cleared
                // while it is on top.
                if (DataMain.sHostBackcar == 0) {
                    if (flag != 0) {
                        if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                            CanbusFactory.enableRightCamera();
                        }
                    } else if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                        CanbusFactory.refreshRightCamera();
                    }
                }
                break;

            case -16:
                // Display name string
                if (length < 2 || !hasBytes(data, offset, length)) break;
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                break;

            case 17:
                // Steering wheel keys + steer angle
                if (!hasBytes(data, offset, 5)) break;
                // Key code 12 toggles the canbus app: it is moved to the back if it is already on
                // top, and opened otherwise. This runs whether or not the server does the
                // analysis.
                if (data[offset + 4] == 12) {
                    if (JumpPage.topApp().equals("com.valdetra.canbus")) {
                        JumpPage.bringFrontToBack();
                    } else {
                        JumpPage.canbus();
                    }
                }

                if (DataCanbus.isAnalysisByServer()) {
                    // Keys and steer angle need 10 bytes: the key code is in byte 4, the press
                    // state in byte 5 and the angle in bytes 8 and 9.
                    if (!hasBytes(data, offset, 10)) break;
                    byte keyCode = data[offset + 4];
                    byte radioKey = data[offset + 5];
                    this.lastButton = keyCode & 255;

                    int idx;
                    // If no row matches, idx ends at keyMap.length and no press is sent. A match
                    // updates lastIndex, since no row holds key 0.
                    for (idx = 0; idx < keyMap.length; idx++) {
                        if (this.lastButton == keyMap[idx][0]) {
                            if (this.lastButton != 0) {
                                this.lastIndex = idx;
                            }
                            break;
                        }
                    }

                    // A non-zero byte 5 is a press, and the mapped value is sent with 0. While
                    // DataBt.sPhoneState is 3, 4 or 5, key code 6 sends 26 instead of its mapped
                    // 6. Rows mapped to -1 are still sent as -1.
                    if ((radioKey & 255) != 0) {
                        if (idx < this.keyMap.length) {
                            int source = DataBt.sPhoneState;
                            if ((source == 4 || source == 3 || source == 5) && this.keyMap[idx][0] == 6) {
                                BusSender.sendKey(26, 0);
                            } else {
                                BusSender.sendKey(this.keyMap[idx][1], 0);
                            }
                        }
                    } else {
                        // A zero byte 5 is a release. It sends the row saved by the last press
                        // with 1, not the key in this frame, then clears lastIndex so a second
                        // release sends nothing. For example, pressing key 4 sends (5, 0) and the
                        // next release sends (5, 1).
                        if (this.lastIndex < this.keyMap.length && this.lastIndex != 255) {
                            BusSender.sendKey(this.keyMap[this.lastIndex][1], 1);
                        }
                        this.lastIndex = 255;
                    }

                    CanbusFactory.sendSteerAngleMagnitude15(data[offset + 9], data[offset + 8], false, 5000);
                    return;
                }
                break;

            case 18:
                // Flag bits; params 1 and 2 swap when DataCanbus.sDriverOnRight is set
                if (!hasBytes(data, offset, 5)) break;
                byte b4 = data[offset + 4];
                if (DataCanbus.sDriverOnRight == 0) {
                    CanbusFactory.sendParam(1, b4 >> 7 & 1);
                    CanbusFactory.sendParam(2, b4 >> 6 & 1);
                } else {
                    CanbusFactory.sendParam(1, b4 >> 6 & 1);
                    CanbusFactory.sendParam(2, b4 >> 7 & 1);
                }
                // Bits 5, 4 and 3 go to params 3, 4 and 5, and bit 2 to param 0; bits 1 and 0 are
                // not read.
                CanbusFactory.sendParam(3, b4 >> 5 & 1);
                CanbusFactory.sendParam(4, b4 >> 4 & 1);
                CanbusFactory.sendParam(5, b4 >> 3 & 1);
                CanbusFactory.sendParam(0, b4 >> 2 & 1);
                break;

            case 22:
                // Packed values, bit fields and a delay table entry
                if (!hasBytes(data, offset, 16)) break;
                CanbusFactory.sendParam(98, data[offset + 2] & 255);
                // These fields are big-endian, unlike the pairs of the negative frame types: bytes
                // 0x01, 0x2C give 300. Param 102 is 24-bit, from bytes 9..11.
                CanbusFactory.sendParam(99, (data[offset + 3] & 255) << 8 | (data[offset + 4] & 255));
                CanbusFactory.sendParam(100, (data[offset + 5] & 255) << 8 | (data[offset + 6] & 255));
                CanbusFactory.sendParam(101, (data[offset + 7] & 255) << 8 | (data[offset + 8] & 255));
                CanbusFactory.sendParam(102, (data[offset + 9] & 255) << 16 | (data[offset + 10] & 255) << 8 | (data[offset + 11] & 255));
                CanbusFactory.sendParam(103, (data[offset + 12] & 255) << 8 | (data[offset + 13] & 255));

                byte b5 = data[offset + 14];
                // Byte 14 holds packed fields. Bits 0-1, 2-3 and 4-5 give 0..3 for params 104-106,
                // and bits 6 and 7 give 0 or 1 for params 107 and 108. For example, 0xB6 gives 2,
                // 1, 3, 0 and 1.
                CanbusFactory.sendParam(104, b5 & 3 & 255);
                CanbusFactory.sendParam(105, b5 >> 2 & 3 & 255);
                CanbusFactory.sendParam(106, b5 >> 4 & 3 & 255);
                CanbusFactory.sendParam(107, b5 >> 6 & 1 & 255);
                CanbusFactory.sendParam(108, b5 >> 7 & 1 & 255);

                int idx3 = data[offset + 15] & 255;
                if (idx3 < 0) idx3 = 0;
                else if (idx3 > 10) idx3 = 10;
                CanbusFactory.sendParam(109, this.delayTable[idx3]);
                break;

            case 23:
                // Alternating 24-bit and 16-bit values
                if (!hasBytes(data, offset, 17)) break;
                // Three big-endian pairs, each a 24-bit value (bytes 2-4, 7-9, 12-14) followed by
                // a 16-bit value (bytes 5-6, 10-11, 15-16).
                CanbusFactory.sendParam(110, (data[offset + 2] & 255) << 16 | (data[offset + 3] & 255) << 8 | (data[offset + 4] & 255));
                CanbusFactory.sendParam(111, (data[offset + 5] & 255) << 8 | (data[offset + 6] & 255));
                CanbusFactory.sendParam(112, (data[offset + 7] & 255) << 16 | (data[offset + 8] & 255) << 8 | (data[offset + 9] & 255));
                CanbusFactory.sendParam(113, (data[offset + 10] & 255) << 8 | (data[offset + 11] & 255));
                CanbusFactory.sendParam(114, (data[offset + 12] & 255) << 16 | (data[offset + 13] & 255) << 8 | (data[offset + 14] & 255));
                CanbusFactory.sendParam(115, (data[offset + 15] & 255) << 8 | (data[offset + 16] & 255));
                break;

            case 65:
                // Eight mapped levels
                if (!hasBytes(data, offset, 10)) break;
                // Levels are forwarded only when the server does the analysis. Bytes 2..5 feed the
                // four radarR* calls and bytes 6..9 the four radarF* calls, each passed through
                // mapLevel.
                if (DataCanbus.isAnalysisByServer()) {
                    HandlerMain.radarRl(mapLevel(data[offset + 2] & 255));
                    HandlerMain.radarRml(mapLevel(data[offset + 3] & 255));
                    HandlerMain.radarRmr(mapLevel(data[offset + 4] & 255));
                    HandlerMain.radarRr(mapLevel(data[offset + 5] & 255));
                    HandlerMain.radarFl(mapLevel(data[offset + 6] & 255));
                    HandlerMain.radarFml(mapLevel(data[offset + 7] & 255));
                    HandlerMain.radarFmr(mapLevel(data[offset + 8] & 255));
                    HandlerMain.radarFr(mapLevel(data[offset + 9] & 255));
                }
                break;
        }
    }

    /**
     * Returns true when data is non-null and at least count bytes exist from offset; count is
     * measured from offset itself, so it includes the two header bytes.
     */
    private static boolean hasBytes(byte[] data, int offset, int count) {
        return data != null && offset >= 0 && count <= data.length - offset;
    }

    /**
     * Maps raw levels 1..4 to 1, 3, 6 and 9; 0 and every other value give 15.
     */
    public static int mapLevel(int level) {
        switch (level) {
            case 0: return 15;
            case 1: return 1;
            case 2: return 3;
            case 3: return 6;
            case 4: return 9;
            default: return 15;
        }
    }

    @Override
    public void onRelease() {
        // Undoes onInit: it removes the cache tick and, under the same server-analysis test, the
        // countdownTask queue entry.
        cache.removeTick();
        if (DataCanbus.isAnalysisByServer()) {
            CanbusFactory.removeFromQueueJ(countdownTask);
        }
    }

    /**
     * Stores mode statically and always writes it to the MCU and to param 117. It saves the value
     * with putDelay only when it differs from the cached one, so repeating the same mode never
     * rewrites the cache.
     */
    public final void setMode(int val) {
        mode = val;
        ToolkitDev.writeMcu(227, 5, -14, (byte) mode, -1);
        CanbusFactory.sendParam(117, mode);
        if (cache.get(2, 0) != mode) {
            cache.putDelay(2, mode);
        }
    }

    /**
     * Same pattern as setMode for range, with no parameter published.
     */
    public final void setRange(int val) {
        range = val;
        ToolkitDev.writeMcu(227, 2, -14, (byte) range, -1);
        if (cache.get(1, 0) != range) {
            cache.putDelay(1, range);
        }
    }

    @Override
    public void cmd(int paramId, int[] intArgs, float[] values, String[] strs) {
        // Case 0 clamps its argument to 0..1 before setMode. Cases 3-8 need intArgs with at least
        // one entry and pass it to sendCommand with keys 1, 2, 4, 5, 7 and 8.
        switch (paramId) {
            case 0:
                if (intArgs != null && intArgs.length > 0) {
                    if (intArgs[0] < 0) intArgs[0] = 0;
                    else if (intArgs[0] > 1) intArgs[0] = 1;
                    setMode(intArgs[0]);
                }
                break;
            case 3:
                sendCommand(1, intArgs[0]);
                break;
            case 4:
                sendCommand(2, (byte) intArgs[0]);
                break;
            case 5:
                sendCommand(4, (byte) intArgs[0]);
                break;
            case 6:
                sendCommand(5, (byte) intArgs[0]);
                break;
            case 7:
                sendCommand(7, (byte) intArgs[0]);
                break;
            case 8:
                sendCommand(8, (byte) intArgs[0]);
                break;
            case 100:
                // An argument of 3 writes range value 4 directly to the MCU, without changing
                // range or the cache.
                if (intArgs != null && intArgs.length > 0 && intArgs[0] == 3) {
                    ToolkitDev.writeMcu(227, 2, -14, 4, -1);
                }
                break;
            case 1005:
                if (intArgs != null && intArgs.length > 0) {
                    // The argument is incremented and then clamped to 2..3: 0 and negative values
                    // give range 2, and 2 or more gives 3 (e.g. 2 → 3, 5 → 6 → 3).
                    intArgs[0]++;
                    if (intArgs[0] < 2) intArgs[0] = 2;
                    else if (intArgs[0] > 3) intArgs[0] = 3;
                    setRange(intArgs[0]);
                }
                break;
        }
    }

    @Override
    public ModuleObject get(int paramId, int[] intArgs, float[] values, String[] strs) {
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Replays the current DataCanbus.DATA entry to a newly registered callback; codes outside
        // 0..140 get nothing.
        if (updateCode >= 0 && updateCode < 141) {
            ModuleCallbackList.update(callback, updateCode, DataCanbus.DATA[updateCode]);
        }
    }

    /**
     * Picks a source code from DataMain.sAppId and that source's state. Radio bands 65536, 65537
     * and 65538 give 1, 2 and 3, and bands 0 and 1 give 4 and 5. DVD device type 1 gives 6, and
     * types 2 or 3 give 13. Unlisted ids give 0.
     */
    public static byte computeDisplayCode() {
        int code;
        switch (DataMain.sAppId) {
            case 0:
                code = 9;
                break;
            case 1:
                int t = DataRadio.sBand;
                if (t - 65536 == 0) code = 1;
                else if (1 == t - 65536) code = 2;
                else if (2 == t - 65536) code = 3;
                else if (t + 0 == 0) code = 4;
                else if (1 == t - 0) code = 5;
                else code = 0;
                break;
            case 2: code = 10; break;
            case 3: code = 19; break;
            case 4:
                int mt = DataDvd.sDeviceType;
                if (mt == 1) code = 6;
                else if (mt == 2 || mt == 3) code = 13;
                else code = 0;
                break;
            case 5: code = 12; break;
            case 6: code = 8; break;
            case 7: code = 11; break;
            case 8: case 10: code = 13; break;
            case 11: code = fallbackMode == 0 ? 1 : 4; break;
            // The cast to byte keeps -123 unchanged, so slot 2 of the text packet gets a negative
            // value.
            case 12: code = -123; break;
            case 13: code = 21; break;
            default: code = 0; break;
        }
        // sHostBackcar 1 overrides every source-specific code with 16.
        if (DataMain.sHostBackcar == 1) {
            code = 16;
        }
        return (byte) code;
    }

    /**
     * Builds 15 space-filled chars with 13, 225 and the display code in slots 0-2, then writes the
     * source's text from slot 3 or 4 onward. Unlisted or idle sources send only spaces after the
     * header.
     */
    public static void sendDisplayText() {
        int[] chars = new int[15];
        for (int i = 0; i < 15; i++) chars[i] = 32;
        chars[0] = 13;
        chars[1] = 225;
        chars[2] = computeDisplayCode();

        switch (DataMain.sAppId) {
            case 1: // frequency in kHz or MHz
                int rt = DataRadio.sBand;
                // Bands other than 65536-65538 show the frequency as kHz, with a zero leading
                // digit shown as a space: 1530 becomes " 1530Khz" in slots 4-11.
                if (rt - 65536 != 0 && 1 != rt - 65536 && 2 != rt - 65536) {
                    int tv = DataRadio.sFreq;
                    chars[4] = tv / 10000 == 0 ? 32 + tv / 10000 : 48 + tv / 10000;
                    chars[5] = tv % 10000 / 1000 == 0 ? 32 + tv % 10000 / 1000 : 48 + tv % 10000 / 1000;
                    chars[6] = 48 + tv % 1000 / 100;
                    chars[7] = 48 + tv % 100 / 10;
                    chars[8] = 48 + tv % 10;
                    chars[9] = 75;
                    chars[10] = 104;
                    chars[11] = 122;
                } else {
                    // Bands 65536-65538 show two decimals and MHz: 8750 becomes " 87.50Mhz" in
                    // slots 4-12, and 10170 becomes "101.70Mhz".
                    int tv = DataRadio.sFreq;
                    chars[4] = tv / 10000 == 0 ? 32 + tv / 10000 : 48 + tv / 10000;
                    chars[5] = 48 + tv % 10000 / 1000;
                    chars[6] = 48 + tv % 1000 / 100;
                    chars[7] = 46;
                    chars[8] = 48 + tv % 100 / 10;
                    chars[9] = 48 + tv % 10;
                    chars[10] = 77;
                    chars[11] = 104;
                    chars[12] = 122;
                }
                break;
            case 4: // media: number and minutes/seconds
                if (DataDvd.sPlayState != 0) {
                    chars[3] = 84;
                    // Shows "T", the track modulo 10000 as four digits, and the play time as
                    // minutes and seconds: track 42 at 125 s gives "T0042 02 05" in slots 3-13.
                    int mt = DataDvd.sPlayTrack % 10000;
                    chars[4] = 48 + mt / 1000;
                    int mm = mt % 100 / 10;
                    chars[5] = 48 + mt % 1000 / 100;
                    chars[6] = 48 + mm;
                    chars[7] = 48 + mt % 10;
                    int ms = DataDvd.sPlayTime;
                    int sm = ms / 60 % 60;
                    chars[8] = 32;
                    chars[9] = 48 + sm / 10;
                    chars[10] = 48 + sm % 10;
                    chars[11] = 32;
                    int ss = ms % 60;
                    chars[12] = 48 + ss / 10;
                    chars[13] = 48 + ss % 10;
                }
                break;
            case 6: // number and frequency in MHz
                // Only TV type 1 is shown, and tens digits appear only when they are non-zero.
                // Channel 5 with sFreq 552500 gives tr 5525 and " 5- 55.25Mhz" in slots 3-14.
                if (DataTv.sTvType == 1) {
                    int tw = DataTv.sChannel;
                    if (tw / 10 > 0) chars[3] = 48 + tw / 10;
                    chars[4] = 48 + tw % 10;
                    chars[5] = 45;
                    int tr = DataTv.sFreq / 100;
                    if (tr / 10000 > 0) chars[6] = 48 + tr / 10000;
                    chars[7] = 48 + tr % 10000 / 1000;
                    chars[8] = 48 + tr % 1000 / 100;
                    chars[9] = 46;
                    chars[10] = 48 + tr % 100 / 10;
                    chars[11] = 48 + tr % 10;
                    chars[12] = 77;
                    chars[13] = 104;
                    chars[14] = 122;
                }
                break;
            case 8:
            case 9: // number and minutes/seconds
                // Same layout as the media case, shifted one slot right to fill slots 4-14, and
                // shown only when sTrackCnt is non-zero.
                if (DataMain.sTrackCnt != 0) {
                    chars[4] = 84;
                    int dt = DataMain.sTrack % 10000;
                    chars[5] = dt / 1000 + 48;
                    int dtm = dt % 100 / 10;
                    chars[6] = 48 + dt % 1000 / 100;
                    chars[7] = 48 + dtm;
                    chars[8] = 48 + dt % 10;
                    int ds = DataMain.sPlayTime;
                    int dsm = ds / 60 % 60;
                    chars[9] = 32;
                    chars[10] = 48 + dsm / 10;
                    chars[11] = 48 + dsm % 10;
                    chars[12] = 32;
                    int dss = ds % 60;
                    chars[13] = 48 + dss / 10;
                    chars[14] = 48 + dss % 10;
                }
                break;
        }

        // The packet is 227 followed by the 15 chars, each cast to byte, so 225 is stored as -31.
        // Slot 16 keeps its initial 0.
        int[] pkt = new int[17];
        pkt[0] = 227;
        for (int i = 0; i < 15; i++) {
            pkt[i + 1] = (byte) chars[i];
        }
        ToolkitDev.writeMcu(pkt);
    }

    /**
     * Each run counts countdown down toward 0 and sends the display text once it is 0, so while
     * countdown stays at 0 every run sends the text again.
     */
    public static Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            if (countdown > 0) countdown--;
            if (countdown == 0) sendDisplayText();
        }
    };

    /**
     * Key and value are truncated to bytes before the write, so a value of 300 is sent as 44.
     */
    public final void sendCommand(int key, int value) {
        ToolkitDev.writeMcu(-29, 2, -15, (byte) key, (byte) value);
    }
}
