/*
 * Decodes CAN bus frames into numbered parameters, key presses and climate values, and turns
 * settings from the system into MCU command frames. parseFrame picks a branch from the byte at
 * sourceId, checks that the branch's bytes are present, and passes the extracted bits and fields
 * to CanbusFactory, AirControl or BusSender. sendValues goes the other way: it maps a slot number
 * to a key, normalises or clamps values[0], and sends it through sendValue, sendSetting, sendAll,
 * sendBlock or a direct SerialDeviceSetup call. The static level and setting fields are shared by
 * both directions, so values decoded from a 0x3D frame are the ones resent when any single setting
 * in that group changes. refreshTask is registered in onInit and unregistered in onRelease.
 */
package app.canbus;

import android.os.SystemProperties;

import app.App;
import app.util.ModuleCallbackList;
import app.bluetooth.BtState;
import commands.BusSender;
import core.AirControl;
import core.EventBus;
import core.SourceState;
import app.ipc.ModuleData;
import app.ipc.Request;
import protocol.SerialDeviceSetup;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * CAN bus module: parses incoming frames and sends settings to the MCU.
 */
public class CanbusControl2 extends BaseModule {
    /**
     * Static, so it is shared by every instance. It holds the last text-message code handled by
     * the 0x3A branch, and -1 means none is pending.
     */
    public static int lastAckId = -1;
    /**
     * Unsigned key code from the latest 0x20 frame. It is used to search levelTable and to choose
     * the special key cases.
     */
    public int rawMode = 0;
    /**
     * Text decoded from the previous 0x3A frame. It is passed to sendStringParamTrue next to the
     * new text.
     */
    public String lastMessage;
    /**
     * Index into levelTable of the key that is currently held. The value 255 marks that no press
     * is pending, so a release sends nothing.
     */
    public int steerMode;
    // pairs of {key code from the bus, key sent to the system}
    public int[][] levelTable = {{7, 29}, {17, 2}, {18, 4}, {19, 3}, {20, 7}, {21, 8}, {22, 12},
            {10, 26}, {23, 3}, {24, 4}, {129, 7}, {130, 8}, {80, 18}, {33, 5}, {34, 11},
            {35, 18}, {8, 6}, {48, 18}, {2, 9}, {145, 40}, {146, 41}, {147, 42}, {148, 43},
            {149, 44}, {150, 45}, {151, 3}, {152, 4}, {153, 21}, {154, 14}, {155, 5},
            {156, 3}, {157, 4}, {158, 55}, {159, 1}, {160, 2}, {161, 54}, {162, 29},
            {163, 6}, {164, 12}};
    /**
     * Runs on each EventBus callback while registered and sends SourceState.current to the MCU as
     * key 11 through sendLevel.
     */
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            CanbusControl2.dispatchRefresh(CanbusControl2.this, SourceState.current);
        }
    };
    /**
     * Shared by parseFrame branch 0x3D, which stores bus values here, and by sendValues, which
     * overwrites one field and then resends the whole group through sendAll or sendBlock.
     */
    public static int tempUnit;
    public static int sceneId;
    public static int fadeLevel;
    public static int volumeStep;
    public static int balanceLevel;
    public static int frontLevel;
    public static int rearLevel;
    public static int leftLevel;
    public static int rightLevel;
    public static int subLevel;
    public static int centerLevel;
    public static int brightness;

    /**
     * Fills in the module settings, then registers refreshTask. onRelease must later unregister
     * it, or the callback keeps firing after release.
     */
    @Override
    public void onInit() {
        ModuleSettings settings = this.settings;
        settings.packageNames = new String[]{"com.valdetra.canbus"};
        settings.enabled = 1;
        settings.visible = 1;
        settings.autoStart = 1;
        settings.keepAlive = 1;
        settings.priority = 0;
        EventBus.callbacks.register(refreshTask, 1);
    }

    /**
     * Every branch first calls hasBytes with the highest offset it reads plus one, so a short
     * frame is ignored rather than causing an index error. Frame bytes are signed, so each field
     * is masked with 0xFF or shifted and masked to a single bit before use.
     */
    @Override
    public void parseFrame(byte[] frame, int sourceId, int count) {
        int m;
        // Guards the first read of frame[sourceId]. Without it, a null frame or an out-of-range
        // sourceId would throw before any branch runs.
        if (frame == null || sourceId < 0 || sourceId >= frame.length) {
            return;
        }
        switch (frame[sourceId]) {
            case 33: // 0x21
                // Reads up to sourceId+8, so 9 bytes are needed from the offset.
                if (!hasBytes(frame, sourceId, 9)) break;
                // Each (b >> k) & 0x01 extracts one bit. The mask also removes the sign bits that
                // the byte-to-int widening copies into the upper bits.
                CanbusFactory.sendParam(10, (frame[sourceId + 2] >> 7) & 0x01);
                CanbusFactory.sendParam(11, (frame[sourceId + 2] >> 6) & 0x01);
                if ((frame[sourceId + 2] & 0x20) != 0) {
                    CanbusFactory.sendParam(12, 1);
                } else {
                    CanbusFactory.sendParam(12, 0);
                }
                CanbusFactory.sendParam(13, (frame[sourceId + 2] >> 3) & 0x01);
                CanbusFactory.sendParam(14, (frame[sourceId + 2] >> 2) & 0x01);
                CanbusFactory.sendParam(16, (frame[sourceId + 2] >> 0) & 0x01);
                CanbusFactory.sendParam(18, (frame[sourceId + 3] >> 7) & 0x01);
                CanbusFactory.sendParam(19, (frame[sourceId + 3] >> 6) & 0x01);
                CanbusFactory.sendParam(20, (frame[sourceId + 3] >> 5) & 0x01);
                // Parameter 49 is 1 if any of the top three bits of byte 3 is set, so it is the OR
                // of the bits already sent as 18, 19 and 20.
                if ((frame[sourceId + 3] & 0xE0) != 0) {
                    CanbusFactory.sendParam(49, 1);
                } else {
                    CanbusFactory.sendParam(49, 0);
                }
                // The low nibble of byte 3 is clamped to at most 9. For example, 0x0C gives 12,
                // which is sent as 9.
                int xx = frame[sourceId + 3] & 0xf;
                if (xx > 9)
                    xx = 9;
                CanbusFactory.sendParam(21, xx);
                // left and right temperature can be swapped by a system property
                int tempLeft = frame[sourceId + 4];
                // Defaults to byte 4 for left and byte 5 for right. The system property read on
                // the next line swaps them when it is true.
                int tempRight = frame[sourceId + 5];
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    tempLeft = frame[sourceId + 5];
                    tempRight = frame[sourceId + 4];
                }
                // When bit 1 of byte 6 is set, neither temperature parameter is sent. Otherwise
                // the raw byte maps as follows: 0xFF gives -3, 0 gives -2, and anything else gives
                // raw*5. For example, 0x2C is 44 and is sent as 220.
                if ((frame[sourceId + 6] & 2) == 0) {
                    if ((tempLeft & 0xFF) == 0xFF)
                        CanbusFactory.sendParam(27, -3);
                    else if ((tempLeft & 0xFF) != 0)
                        CanbusFactory.sendParam(27, (tempLeft & 0xFF) * 5);
                    else
                        CanbusFactory.sendParam(27, -2);
                }
                if ((frame[sourceId + 6] & 2) == 0) {
                    if ((tempRight & 0xFF) == 0xFF)
                        CanbusFactory.sendParam(28, -3);
                    else if ((tempRight & 0xFF) != 0)
                        CanbusFactory.sendParam(28, (tempRight & 0xFF) * 5);
                    else
                        CanbusFactory.sendParam(28, -2);
                }
                CanbusFactory.sendParam(65, (frame[sourceId + 6] >> 7) & 0x01);
                CanbusFactory.sendParam(53, (frame[sourceId + 6] >> 3) & 0x01);
                CanbusFactory.sendParam(37, (frame[sourceId + 6] >> 0) & 0x01);
                // Takes the top two bits of byte 8 (0 to 3) and caps them at 2, so the value 3 is
                // reported as 2.
                m = (frame[sourceId + 8] >> 6) & 0x03;
                if (m > 2) m = 2;
                CanbusFactory.sendParam(52, m);
                break;
            case 41: // 0x29 — Steering angle
                if (!hasBytes(frame, sourceId, 4)) break;
                // The steering angle is built from bytes 2 and 3, with the flag and scale values
                // handed to CanbusFactory as they stand.
                CanbusFactory.sendSteerAngleSigned16(frame[sourceId + 2], frame[sourceId + 3], false, 5450);
                break;
            case 56: // 0x38
                if (!hasBytes(frame, sourceId, 7)) break;
                // When reverseFlag is non-zero, bits 7 and 6 of byte 2 swap places between
                // parameters 1 and 2.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (frame[sourceId + 2] >> 7) & 0x01);
                    CanbusFactory.sendParam(2, (frame[sourceId + 2] >> 6) & 0x01);
                } else {
                    CanbusFactory.sendParam(1, (frame[sourceId + 2] >> 6) & 0x01);
                    CanbusFactory.sendParam(2, (frame[sourceId + 2] >> 7) & 0x01);
                }
                // Masking with 0xE0 before shifting keeps only the top three bits, so gr always
                // lands in 0 to 7.
                int gr = (frame[sourceId + 4] & 0xE0) >> 5;
                if (gr < 0 || gr > 7) gr = 0;
                CanbusFactory.sendParam(3, (frame[sourceId + 2] >> 5) & 0x01);
                CanbusFactory.sendParam(4, (frame[sourceId + 2] >> 4) & 0x01);
                CanbusFactory.sendParam(5, (frame[sourceId + 2] >> 3) & 0x01);
                CanbusFactory.sendParam(0, (frame[sourceId + 2] >> 1) & 0x01);
                CanbusFactory.sendParam(107, (frame[sourceId + 3] >> 7) & 0x01);
                CanbusFactory.sendParam(119, gr & 0xff);
                CanbusFactory.sendParam(108, (frame[sourceId + 4] >> 4) & 0x01);
                CanbusFactory.sendParam(117, (frame[sourceId + 4] >> 3) & 0x01);
                // Multi-bit fields are masked and then shifted. For example, byte 5 equal to 0xC0
                // gives 3 for parameter 113.
                CanbusFactory.sendParam(113, ((frame[sourceId + 5] & 0xC0) >> 6) & 0xff);
                CanbusFactory.sendParam(110, ((frame[sourceId + 5] & 0x30) >> 4) & 0xff);
                CanbusFactory.sendParam(112, (frame[sourceId + 5] >> 3) & 0x01);
                CanbusFactory.sendParam(152, ((frame[sourceId + 5] & 0x6) >> 1) & 0xff);
                CanbusFactory.sendParam(131, (frame[sourceId + 5] >> 0) & 0x01);
                CanbusFactory.sendParam(153, (frame[sourceId + 6] >> 7) & 0x01);
                CanbusFactory.sendParam(151, (frame[sourceId + 6] >> 6) & 0x01);
                CanbusFactory.sendParam(129, (frame[sourceId + 6] >> 5) & 0x01);
                CanbusFactory.sendParam(111, (frame[sourceId + 6] >> 4) & 0x01);
                break;
            case 50: // 0x32 — Air conditioning
                if (!hasBytes(frame, sourceId, 9)) break;
                // Byte 2 is not read here. Each of bytes 3 to 8 is doubled before it reaches
                // AirControl. The fan byte feeds both fan level and air flow, and the sync byte
                // feeds both sync and recirculation. For example, a fan byte of 3 is set as 6.
                if (CanBusState.isEnabled()) {
                    int mode0 = frame[sourceId + 3] & 0xFF;
                    int fanLv = frame[sourceId + 4] & 0xFF;
                    int tempr = frame[sourceId + 5] & 0xFF;
                    int seate = frame[sourceId + 6] & 0xFF;
                    int synv = frame[sourceId + 7] & 0xFF;
                    int exav = frame[sourceId + 8] & 0xFF;

                    AirControl.setAirMode(doubleValue(mode0));
                    AirControl.setFanLevel(doubleValue(fanLv));
                    AirControl.setAirFlow(doubleValue(fanLv));
                    AirControl.setTempLeft(doubleValue(tempr));
                    AirControl.setSeatHeat(doubleValue(seate));
                    AirControl.setSyncValue(doubleValue(synv));
                    AirControl.setRecirc(doubleValue(synv));
                    AirControl.setAutoFlag(doubleValue(exav));
                }
                break;
            case 51: // 0x33
                if (!hasBytes(frame, sourceId, 11)) break;
                // Bytes 8 to 10 are read as a big-endian 24-bit unsigned value. For example, 01 02
                // 03 gives 66051.
                int tyreDia = ((frame[sourceId + 8] & 0xFF) << 16)
                        | ((frame[sourceId + 9] & 0xFF) << 8) |
                        (frame[sourceId + 10] & 0xFF);
                // Parameters 102 and 103 are 16-bit big-endian values from bytes 2-3 and 4-5.
                // Parameter 103 goes through the int-array overload.
                CanbusFactory.sendParam(102, ((frame[sourceId + 2] & 0xFF) << 8) | (frame[sourceId + 3] & 0xFF));
                CanbusFactory.sendParam(103, new int[]{((frame[sourceId + 4] & 0xFF) << 8) | (frame[sourceId + 5] & 0xFF)});
                CanbusFactory.sendParam(98, tyreDia);
                break;
            case 52: // 0x34
                if (!hasBytes(frame, sourceId, 8)) break;
                // The 16-bit big-endian field layout is the same as in 0x33, using bytes 2-3, 4-5
                // and 6-7. The last field is sent as an array.
                CanbusFactory.sendParam(104, ((frame[sourceId + 2] & 0xFF) << 8) | (frame[sourceId + 3] & 0xFF));
                CanbusFactory.sendParam(99, ((frame[sourceId + 4] & 0xFF) << 8) | (frame[sourceId + 5] & 0xFF));
                CanbusFactory.sendParam(100, new int[]{((frame[sourceId + 6] & 0xFF) << 8) | (frame[sourceId + 7] & 0xFF)});
                break;
            case 53: // 0x35
                if (!hasBytes(frame, sourceId, 8)) break;
                // The layout matches 0x34, with different parameter numbers.
                CanbusFactory.sendParam(101, ((frame[sourceId + 2] & 0xFF) << 8) | (frame[sourceId + 3] & 0xFF));
                CanbusFactory.sendParam(105, ((frame[sourceId + 4] & 0xFF) << 8) | (frame[sourceId + 5] & 0xFF));
                CanbusFactory.sendParam(106, new int[]{((frame[sourceId + 6] & 0xFF) << 8) | (frame[sourceId + 7] & 0xFF)});
                break;
            case 58: // 0x3A — Text message
                if (!hasBytes(frame, sourceId, 4)) break;
                // Byte 3 is a control value. 253 clears lastAckId, and 252 triggers the per-index
                // MCU sends below. Byte 2 carries a count or code that is reported as parameter
                // 140.
                int rawbyte = frame[sourceId + 3] & 0xFF;
                String msg = "";
                CanbusFactory.sendParam(114, new int[]{frame[sourceId + 3] & 0xFF});
                int code = frame[sourceId + 2] & 0xFF;
                if (rawbyte == 253) {
                    lastAckId = -1;
                }
                CanbusFactory.sendParam(140, frame[sourceId + 2] & 0xFF);

                // When byte 2 differs from lastAckId, one MCU frame is sent for each index from 0
                // to code-1. Afterwards lastAckId goes back to -1 whether or not the loop ran.
                if (rawbyte == 252) {
                    if (lastAckId != code) {
                        lastAckId = code;

                        if (lastAckId > 0) {
                            // Each send is followed by a 100 ms sleep, so this runs on the parsing
                            // thread for about code*100 ms. For example, code 3 sends indices 0, 1
                            // and 2 and blocks for about 300 ms. An interrupt only skips the rest
                            // of that sleep.
                            for (int i = 0; i < lastAckId; i++) {
                                // The last payload byte is 0 when the locale country is CN or TW
                                // and 1 otherwise. Slot 48 in sendValues uses the same rule.
                                if (this.isChineseLocale()) {
                                    try {
                                        SerialDeviceSetup.sendMcuData(227, -121, 2, (byte) i, 0);
                                        Thread.sleep(100);
                                    } catch (InterruptedException ex) {

                                    }
                                } else {
                                    try {
                                        SerialDeviceSetup.sendMcuData(227, -121, 2, (byte) i, 1);
                                        Thread.sleep(100);
                                    } catch (InterruptedException ex) {


                                    }
                                }
                            }
                        }

                    }
                    lastAckId = -1;
                }
                try {
                    // The text starts at offset 4 and is bounded by both count and the real array
                    // length. For example, count 10, a 20-byte frame and sourceId 0 give min(6,
                    // 16), which is 6 bytes. A non-positive length leaves msg empty.
                    int textLen = Math.min(count - 4, frame.length - sourceId - 4);
                    if (textLen > 0) {
                        // The text is decoded with the Windows-936 charset. If that charset is
                        // unavailable, the stack trace is printed and msg stays empty.
                        msg = new String(frame, sourceId + 4, textLen, "Windows-936");
                    }
                } catch (UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                }
                // The previous text is passed with the new one, and lastMessage is updated only
                // after the call.
                CanbusFactory.sendStringParamTrue(165, msg, lastMessage);
                lastMessage = msg;
                break;
            case 61: // 0x3D — Level settings
                if (!hasBytes(frame, sourceId, 14)) break;
                // Each assignment stores the unsigned byte in a shared static and sends it. Later
                // settings changes in sendValues then resend these values, not stale ones.
                CanbusFactory.sendParam(146, frontLevel = frame[sourceId + 2] & 0xFF);
                CanbusFactory.sendParam(147, rearLevel = frame[sourceId + 3] & 0xFF);
                CanbusFactory.sendParam(148, leftLevel = frame[sourceId + 4] & 0xFF);
                CanbusFactory.sendParam(149, rightLevel = frame[sourceId + 5] & 0xFF);
                CanbusFactory.sendParam(150, subLevel = frame[sourceId + 6] & 0xFF);
                CanbusFactory.sendParam(117, centerLevel = frame[sourceId + 7] & 0xFF);
                CanbusFactory.sendParam(120, brightness = frame[sourceId + 8] & 0xFF);
                CanbusFactory.sendParam(121, tempUnit = frame[sourceId + 9] & 0xFF);
                CanbusFactory.sendParam(122, sceneId = frame[sourceId + 10] & 0xFF);
                CanbusFactory.sendParam(123, fadeLevel = frame[sourceId + 11] & 0xFF);
                CanbusFactory.sendParam(124, volumeStep = frame[sourceId + 12] & 0xFF);
                CanbusFactory.sendParam(125, balanceLevel = frame[sourceId + 13] & 0xFF);
                break;
            case 32: // 0x20 — Steering wheel keys
                if (!hasBytes(frame, sourceId, 4)) break;
                // keyCode and keyState are read unsigned here only for the widget check. They are
                // re-read signed below, and each later use masks them again.
                int keyCode = frame[sourceId + 2] & 0xFF;
                int keyState = frame[sourceId + 3] & 0xFF;
                // Key code 32 pressed (state 1) sets widget slot 115 to 1. This happens whether or
                // not CanBusState is enabled.
                if (keyCode == 32 && keyState == 1) {
                    CanBusState.widgetSlots[115].applyValues(115, new int[]{1}, null, null);
                }
                if (CanBusState.isEnabled()) {
                    keyCode = frame[sourceId + 2];
                    keyState = frame[sourceId + 3];
                    this.rawMode = keyCode & 255;

                    int i;
                    // A linear search leaves i at the first row whose bus code equals rawMode, or
                    // at levelTable.length if there is no match. Duplicate codes therefore resolve
                    // to the earliest row.
                    for (i = 0; i < this.levelTable.length && this.rawMode != this.levelTable[i][0]; ++i) {}

                    // steerMode is updated only for a known, non-zero code. An unknown press
                    // leaves the previous steerMode unchanged.
                    if (i < this.levelTable.length && this.rawMode != 0) {
                        this.steerMode = i;
                    }

                    // The special cases below return from parseFrame directly. Only the default
                    // path reaches the break after this switch.
                    switch (this.rawMode) {
                        case 35:
                        case 48:
                        case 80:
                            // Codes 35, 48 and 80 send a full down-up pair of key 18 on press.
                            // During phone states 3 or 5 they send key 26 instead. A release does
                            // nothing.
                            if ((keyState & 0xFF) == 1) {
                                if (BtState.phoneState != 3 && BtState.phoneState != 5) {
                                    BusSender.sendKey(18, 0);
                                    BusSender.sendKey(18, 1);
                                } else {
                                    BusSender.sendKey(26, 0);
                                    BusSender.sendKey(26, 1);
                                }
                            }
                            return;
                        // Codes 129 and 130 send a down-up pair of key 7 or 8 for any non-zero
                        // state, so repeated or held states each produce a full tap.
                        case 129:
                            if ((keyState & 0xFF) != 0) {
                                BusSender.sendKey(7, 0);
                                BusSender.sendKey(7, 1);
                            }
                            return;
                        case 130:
                            if ((keyState & 0xFF) != 0) {
                                BusSender.sendKey(8, 0);
                                BusSender.sendKey(8, 1);
                            }
                            return;
                        default:
                            // press sends the mapped key down, release sends the last pressed key up
                            if ((keyState & 0xFF) == 1) {
                                // The press and release are split across frames. steerMode
                                // remembers the row between them, so the release uses the row
                                // found at press time. For example, code 17 is row 1, so the press
                                // sends key 2 with 0 and the release sends key 2 with 1.
                                if (i < this.levelTable.length) {
                                    BusSender.sendKey(this.levelTable[i][1], 0);
                                }
                            } else if ((keyState & 0xFF) == 0) {
                                if (this.steerMode < this.levelTable.length && this.steerMode != 255) {
                                    BusSender.sendKey(this.levelTable[this.steerMode][1], 1);
                                }
                                // Resetting to 255 stops a second release from sending another
                                // key-up. States other than 0 and 1 change nothing.
                                this.steerMode = 255;
                            }
                    }
                }
                break;
            case 54: // 0x36 — Outside temp
                if (!hasBytes(frame, sourceId, 3)) break;
                if (CanBusState.isEnabled()) {
                    // Bit 7 is the sign and the low 7 bits are the magnitude. The result is 1000 ±
                    // magnitude*10. For example, 0x85 gives 950 and 0x14 gives 1200.
                    int raw2 = frame[sourceId + 2];
                    boolean negative = (raw2 & 0x80) != 0;
                    int magnitude = raw2 & 0x7F;
                    int tempC = negative ? (1000 - magnitude * 10) : (1000 + magnitude * 10);
                    AirControl.setTemperature(tempC);
                }
                break;
        }
    }

    /**
     * Returns true when indices offset to offset+n-1 exist. parseFrame has already checked that
     * offset is non-negative.
     */
    private static boolean hasBytes(byte[] frame, int offset, int n) {
        return frame.length - offset >= n;
    }

    /**
     * Only the country code of the current configuration locale is checked. The language is not.
     */
    public final boolean isChineseLocale() {
        Locale currentLocale = App.getContext().getResources().getConfiguration().locale;
        return currentLocale.getCountry().equals("CN") || currentLocale.getCountry().equals("TW");
    }

    /**
     * Undoes the registration made in onInit, so refreshTask stops sending source levels to the
     * MCU.
     */
    @Override
    public void onRelease() {
        EventBus.callbacks.unregister(refreshTask);
    }

    /**
     * values[0] is changed in place (normalised, clamped or incremented) before sending, so the
     * caller's array sees the sent value. Each case does nothing when values is null or empty.
     * Unlisted slots are ignored. The int is cast to byte, so 300 would be sent as 44.
     */
    @Override
    public void sendValues(int slot, int[] values, float[] floatValues, String[] strValues) {
        switch (slot) {
            case 0:
                // Any non-zero input becomes 1, so slots that do this always send 0 or 1 for their
                // key.
                if (values != null && values.length > 0) {
                    if (values[0] != 0)
                        values[0] = 1;
                    sendValue(2, values[0]);
                }
                break;
            case 7:
                if (values != null && values.length > 0) {
                    sendValue(7, values[0]);
                }
                break;
            case 8:
                if (values != null && values.length > 0) {
                    sendValue(4, values[0]);
                }
                break;
            case 47:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) values[0] = 1;
                    sendValue(12, values[0]);
                }
                break;
            case 13:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }

                    sendValue(16, values[0]);
                }
                break;
            case 15:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) values[0] = 1;
                    sendValue(14, values[0]);
                }
                break;
            case 20:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) {
                        values[0] = 1;
                    }

                    sendValue(13, values[0]);
                }
                break;
            case 1:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) values[0] = 1;
                    sendValue(1, values[0]);
                }
                break;
            case 2:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) values[0] = 1;
                    sendValue(5, values[0]);
                }
                break;
            case 3:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) values[0] = 1;
                    sendValue(15, values[0]);
                }
                break;
            case 5:
                if (values != null && values.length > 0) {
                    sendValue(6, values[0]);
                }
                break;
            case 4:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) values[0] = 1;
                    sendValue(8, values[0]);
                }
                break;
            // Slots 25 to 35 replace one field of the 0x3D settings group and resend all six
            // fields together through sendAll.
            case 25:
                if (values != null && values.length > 0) {
                    brightness = values[0];
                    sendAll();
                }
                break;
            case 27:
                if (values != null && values.length > 0) {
                    tempUnit = values[0];
                    sendAll();
                }
                break;
            case 29:
                if (values != null && values.length > 0) {
                    sceneId = values[0];
                    sendAll();
                }
                break;
            case 31:
                if (values != null && values.length > 0) {
                    fadeLevel = values[0];
                    sendAll();
                }
                break;
            case 33:
                if (values != null && values.length > 0) {
                    volumeStep = values[0];
                    sendAll();
                }
                break;
            case 35:
                if (values != null && values.length > 0) {
                    balanceLevel = values[0];
                    sendAll();
                }
                break;
            // Slots 36 to 46 replace one level and resend all six levels through sendBlock.
            case 36:
                if (values != null && values.length > 0) {
                    frontLevel = values[0];
                    sendBlock();
                }
                break;
            case 38:
                if (values != null && values.length > 0) {
                    rearLevel = values[0];
                    sendBlock();
                }
                break;
            case 40:
                if (values != null && values.length > 0) {
                    leftLevel = values[0];
                    sendBlock();
                }
                break;
            case 42:
                if (values != null && values.length > 0) {
                    rightLevel = values[0];
                    sendBlock();
                }
                break;
            case 44:
                if (values != null && values.length > 0) {
                    subLevel = values[0];
                    sendBlock();
                }
                break;
            case 46:
                if (values != null && values.length > 0) {
                    centerLevel = values[0];
                    sendBlock();
                }
                break;
            case 24:
                if (values != null && values.length > 0) {
                    // The menu choice is mapped as follows: 1 gives 0, 2 gives 65 and 3 gives 34.
                    // Any other value also sends 0.
                    int mcuValue = 0;
                    if (values[0] == 1) {
                        mcuValue = 0;
                    } else if (values[0] == 2) {
                        mcuValue = 65;
                    } else if (values[0] == 3) {
                        mcuValue = 34;
                    }
                    SerialDeviceSetup.sendMcuData(227, -126, 6, 0, 0, 0, (byte) mcuValue, 0, 0);
                }
                break;
            case 48:
                if (values != null && values.length > 0) {
                    // The locale byte rule is the same as in the text-message branch of
                    // parseFrame.
                    if (isChineseLocale()) {
                        SerialDeviceSetup.sendMcuData(227, -121, 2, (byte) values[0], 0);
                    } else {
                        SerialDeviceSetup.sendMcuData(227, -121, 2, (byte) values[0], 1);
                    }
                }
                break;
            case 49:
                if (values != null && values.length > 0) {
                    SerialDeviceSetup.sendMcuData(227, -126, 6, 0, 0, 0, (byte) values[0], 0, 0);
                }
                break;
            case 50:
                if (values != null && values.length > 0) {
                    // 0 selects 0xA0 and 1 selects 0x60. Any other input sends 0.
                    int param2 = 0;
                    if (values[0] == 0) {
                        param2 = 0xA0;
                    } else if (values[0] == 1) {
                        param2 = 0x60;
                    }
                    SerialDeviceSetup.sendMcuData(227, -119, 7, (byte) param2, 0, 0, 0, 0, 0, 0);
                }
                break;
            case 51:
                if (values != null && values.length > 0) {
                    // The value is clamped to 0 to 2 before sending. For example, -1 becomes 0 and
                    // 5 becomes 2.
                    if (values[0] < 0) {
                        values[0] = 0;
                    } else if (values[0] > 2) values[0] = 2;
                    sendValue(10, values[0]);
                }
                break;
            case 52:
                if (values != null && values.length > 0) {
                    // The value is shifted to 1-based before clamping to 1 to 4. For example, 0
                    // becomes 1, 5 becomes 4, and -3 becomes -2 and then 1.
                    values[0]++;
                    if (values[0] < 1) {
                        values[0] = 1;
                    } else if (values[0] > 4) {
                        values[0] = 4;
                    }
                    sendValue(9, values[0]);
                }
                break;
            case 53:
                if (values != null && values.length > 0) {
                    SerialDeviceSetup.sendMcuData(227, -112, 4, (byte) values[0], 0, 0, 0);
                }
                break;
            // Slots from 256 upward go through sendSetting rather than sendValue. They use the
            // same 0/1 normalisation.
            case 256:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) values[0] = 1;
                    sendSetting(2, values[0]);
                }
                break;
            case 257:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) values[0] = 1;
                    sendSetting(3, values[0]);
                }
                break;
            case 258:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) values[0] = 1;
                    sendSetting(1, values[0]);
                }
                break;
            case 259:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) values[0] = 1;
                    sendSetting(5, values[0]);
                }
                break;
            case 260:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) values[0] = 1;
                    sendSetting(6, values[0]);
                }
                break;
            case 261:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) values[0] = 1;
                    sendSetting(7, values[0]);
                }
                break;
            case 262:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) values[0] = 1;
                    sendSetting(7, values[0]);
                }
                break;
            case 263:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) values[0] = 1;
                    sendSetting(6, values[0]);
                }
                break;
            case 264:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) values[0] = 1;
                    sendSetting(8, values[0]);
                }
                break;
            // The value is normalised to 0/1 and then incremented, so the MCU receives 1 or 2.
            case 265:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) values[0] = 1;
                    values[0]++;
                    sendSetting(10, values[0]);
                }
                break;
            case 266:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) values[0] = 1;
                    values[0]++;
                    sendSetting(4, values[0]);
                }
                break;
            case 267:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) values[0] = 1;
                    values[0]++;
                    sendSetting(5, values[0]);
                }
                break;
            // The value is clamped to 0 to 2, as in slot 51, but sent through sendSetting.
            case 268:
                if (values != null && values.length > 0) {
                    if (values[0] < 0) {
                        values[0] = 0;
                    } else if (values[0] > 2) values[0] = 2;
                    sendSetting(9, values[0]);
                }
                break;
            case 269:
                if (values != null && values.length > 0) {
                    if (values[0] != 0) values[0] = 1;
                    sendSetting(11, values[0]);
                }
                break;
        }
    }

    /**
     * Always returns null, whatever slot is asked for.
     */
    @Override
    public ModuleData queryState(int slot, int[] values, float[] floatValues, String[] strValues) {
        return null;
    }

    /**
     * For slots 0 to 165, sends the stored values of that slot to the requester straight away.
     * Other slots get nothing. The mask is not used.
     */
    @Override
    public void registerCallbackWithMask(Request target,
                                         int slot, int mask) {
        if (slot >= 0 && slot < 166) {
            ModuleCallbackList.sendInts(target, slot,
                    CanBusState.slotValues[slot]);
        }
    }

    /**
     * Sends a two-byte payload made of key and value. sendLevel uses the same header with key 11.
     */
    public final void sendValue(int key, int val) {
        SerialDeviceSetup.sendMcuData(227, -128, 0x02, (byte) key, (byte) val);
    }

    public final void sendSetting(int key, int val) {
        SerialDeviceSetup.sendMcuData(227, -118, 0x2, (byte) key, (byte) val);
    }

    /**
     * The payload is a leading selector byte followed by the six static settings in a fixed order.
     * The 7 matches that byte count.
     */
    public final void sendAll() {
        SerialDeviceSetup.sendMcuData(227, -119, 7, (byte) -112, (byte) brightness, (byte) tempUnit, (byte) sceneId, (byte) fadeLevel, (byte) volumeStep, (byte) balanceLevel);
    }

    /**
     * The layout matches sendAll, but with a different selector byte and the six level fields.
     */
    public final void sendBlock() {
        SerialDeviceSetup.sendMcuData(227, -119, 7, 80, (byte) frontLevel, (byte) rearLevel, (byte) leftLevel, (byte) rightLevel, (byte) subLevel, (byte) centerLevel);
    }

    /**
     * Same frame as sendValue(11, srcIdx). The source index is truncated to a byte.
     */
    public final void sendLevel(int srcIdx) {
        SerialDeviceSetup.sendMcuData(227, -128, 0x02, 11, (byte) srcIdx);
    }

    /**
     * Static bridge that refreshTask calls with the current source value.
     */
    public static void dispatchRefresh(CanbusControl2 ctrl, int param2) {
        ctrl.sendLevel(param2);
    }

    /**
     * Doubles the raw byte. Inputs from the 0x32 branch are 0 to 255, so results range from 0 to
     * 510.
     */
    public final int doubleValue(int arg2) {
        return arg2 * 2;
    }
}
