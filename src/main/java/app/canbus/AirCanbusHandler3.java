/*
 * Decodes incoming vehicle-bus frames for one car profile and turns them into parameter updates,
 * key events, radar levels and widget updates. In the other direction, it turns UI commands and
 * switch requests into MCU writes. parseFrame dispatches on the frame-type byte and updates shared
 * state: the held-key indices for the two key tables, the front and rear level counters, and the
 * stored front radar readings. onInit registers the runnables with events and queues, and
 * onRelease removes them, so the two must be called as a pair. Every air-control path ends in
 * sendAirCommand, whose canSend flag lets only one press-and-release cycle run at a time.
 */
package app.canbus;

import app.canbus2.CommandPackets;

import android.content.Intent;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import bsp.EventBsp;
import app.canbus2.BusSender;
import module.canbus.analysis.Type1Xp1Data;
import app.ObjApp;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import app.canbus2.ControlHub;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import util.ModuleCallbackList;
import util.HandlerRemove;
import dev.EventReceiver;
import dev.ToolkitDev;
import util.log.LogType;

public class AirCanbusHandler3 extends BaseModule {

    /**
     * Gate shared by every caller of sendAirCommand. False means a press has been written and its
     * release is still pending, and further commands are dropped until the release clears the
     * flag.
     */
    public boolean canSend = true;

    /**
     * Row index in KeyCanKeyTable of the key currently held, or 255 when none is held. A release
     * frame uses it to send the matching release.
     */
    public int TemCanKey = 255;

    /**
     * Each row is {incoming code, key sent}. Lookup returns the first row whose column 0 matches.
     * Several codes may map to the same key, for example 10 and 11 both send 2.
     */
    public int[][] KeyCanKeyTable = {
        {1, 7},
        {2, 8},
        {3, 12},
        {4, 13},
        {5, 18},
        {6, 26},
        {8, 3},
        {9, 4},
        {10, 2},
        {11, 2},
        {13, 3},
        {14, 4},
        {23, 1},
        {24, 55},
        {64, 13},
    };

    /**
     * Same layout as KeyCanKeyTable, but used by frame type 33, whose code sits at offset + 2
     * rather than offset + 4.
     */
    public int[][] KeyCanKeyTable2 = {
        {1, 0},
        {2, 3},
        {3, 4},
        {6, 6},
        {9, 12},
        {31, 53},
        {32, 1},
        {43, 5},
        {44, 2},
        {45, 54},
        {47, 5},
        {55, 55},
        {69, 7},
        {70, 8},
        {97, 62},
    };

    /**
     * Held-key row index for KeyCanKeyTable2, with 255 meaning none, and the same press/release
     * handling as TemCanKey.
     */
    public int TemCanKey2 = 255;
    /**
     * Last code seen in a type 33 frame. Only the lookup in that same frame reads it.
     */
    public int CanKey2;
    /**
     * Last code seen in a type 17 frame. Only the lookup in that same frame reads it.
     */
    public int CanKey;

    /**
     * Fired by NE_AIR_HJ_EVENT and maps the raw key value in DataMain.sBspAirKey to an air
     * command. Values outside 0xF4 to 0xF9 are logged and ignored.
     */
    public Runnable handleAirKey = () -> {
        ObjApp.getMsgView().log(LogType.CANBUS,
                "DataMain.sBspAirKey ---> " + DataMain.sBspAirKey);
        switch (DataMain.sBspAirKey) {
        case 0xF4 :
            setAirState(this, 11);
            return;
        case 0xF5 :
            setAirState(this, 12);
            return;
        case 0xF6 :
            setAirState(this, 14);
            return;
        case 0xF7 :
            setAirState(this, 13);
            return;
        case 0xF8 :
            setAirState(this, 14);
            return;
        case 0xF9 :
            setAirState(this, 13);
            return;
        default:
            return;
        }
    };

    /**
     * Last front level reported by a type 34 frame with subtype 1. Each new frame emits one step
     * per unit of difference from this value.
     */
    public int frontLevel = 0;
    /**
     * Rear counterpart of frontLevel, updated by type 34 frames with subtype 2.
     */
    public int rearLevel = 0;

    /**
     * Countdown for sendPeriodicQuery. Each run decrements it first, and the task removes itself
     * once it reaches 0.
     */
    public int retryCount = 0;
    /**
     * Runs on ACC on. It zeroes both level counters so the next type 34 frames step from 0, then
     * starts the query task.
     */
    public Runnable resetLevels = new Runnable() {
        @Override
        public void run() {
            frontLevel = 0;
            rearLevel = 0;
            BusSender.addTask(sendPeriodicQuery);
            // Counter for sendPeriodicQuery. Starting from 5, runs see 4, 3, 2 and 1 and send a
            // query; the run that sees 0 removes the task and restores 5.
            retryCount = 5;
        }
    };

    /**
     * Registered on NE_BACKCAR only when lockState is 0x1b, so in other lock states it never runs.
     */
    public Runnable applyDisplayMode = new Runnable() {
        @Override
        public void run() {
            // 1009 is set to 0 while sHostBackcar is 1, and to 2 otherwise. 192 follows sHostBackcar.
            if (DataMain.sHostBackcar == 1) {
                CanbusFactory.sendParam(192, 1);
                CanbusFactory.sendParam(1009, 0);
                return;
            }
            CanbusFactory.sendParam(192, 0);
            CanbusFactory.sendParam(1009, 2);
        }
    };

    // Maps a raw level byte to a display step; 255 maps to 15.
    public static int convertLevel(int x) {
        // Integer division truncates toward zero. For example, 1 gives 0, 4 gives (3 * 2) / 3 = 2,
        // and 0 gives -2 / 3 = 0.
        return x == 255 ? 15 : (x - 1) * 2 / 3;
    }

    // The frame type is the byte at offset + 1.
    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // Shared loop index for the key-table searches and the widget loops in several cases
        // below.
        int i;
        switch (data[offset + 1]) {
        // Byte 5 equal to 1 arms the back-car state, and any other value disarms it. Byte 3 is
        // forwarded unsigned as parameter 193.
        case -24:
            if (data[offset + 5] == 1) {
                CanbusFactory.setArmBackCar(1);
            } else {
                CanbusFactory.setArmBackCar(0);
            }
            CanbusFactory.sendParam(193, data[offset + 3] & 0xFF);
            return;
        case -16:
            // The text runs from offset + 2 to the end of the frame, as set by length. It is
            // decoded with the platform default charset.
            CanbusFactory.setInfoText(new String(data, offset + 2, length - 2));
            return;
        case 17:
            // The code is masked to 0 to 255 before lookup. A code matching no row leaves
            // TemCanKey unchanged, so a held key is still released correctly.
            int sel = data[offset + 4] & 0xFF;
            int state = data[offset + 5] & 0xFF;
            this.CanKey = sel;
            i = 0;
            // Linear search for the first row whose incoming code equals CanKey. A code of 0
            // never updates TemCanKey.
            while (true) {
                if (i >= this.KeyCanKeyTable.length) {
                    break;
                } else if (this.CanKey != this.KeyCanKeyTable[i][0]) {
                    i++;
                } else {
                    if (this.CanKey != 0) {
                        this.TemCanKey = i;
                    }
                    break;
                }
            }
            // A nonzero state is a press and sends the mapped key with 0. A code missing from
            // KeyCanKeyTable leaves i at KeyCanKeyTable.length, so nothing is sent.
            if ((state & 0xFF) != 0) {
                // Example: code 3 with a nonzero state matches row 2, sets TemCanKey to 2 and
                // sends key 12 with 0. A later frame with state 0 sends key 12 with 1 and resets
                // TemCanKey to 255.
                if (i < this.KeyCanKeyTable.length) {
                    BusSender.sendKey(this.KeyCanKeyTable[i][1], 0);
                }
            } else {
                if (this.TemCanKey < this.KeyCanKeyTable.length
                    && this.TemCanKey != 255) {
                    BusSender.sendKey(this.KeyCanKeyTable[this.TemCanKey][1], 1);
                }
                this.TemCanKey = 255;
            }
            // Steering is carried in bytes 8 and 9 of the same frame. It is forwarded on every
            // type 17 frame, whether or not a key changed.
            int steerRaw = data[offset + 8] & 0xFF;
            int steerSign = data[offset + 9] & 0xFF;
            CanbusFactory.sendSteerAngleSigned16(steerSign, steerRaw, false, 540);
            return;
        case 18:
            // Bits 7 to 2 of byte 4 each become one 0/1 parameter. When reverseFlag is nonzero,
            // bits 7 and 6 swap between parameters 1 and 2.
            int doorBits = data[offset + 4] & 0xFF;
            if (CanBusState.reverseFlag == 0) {
                CanbusFactory.sendParam(1, doorBits >> 7 & 1);
                CanbusFactory.sendParam(2, doorBits >> 6 & 1);
            } else {
                CanbusFactory.sendParam(2, doorBits >> 7 & 1);
                CanbusFactory.sendParam(1, doorBits >> 6 & 1);
            }
            CanbusFactory.sendParam(3, doorBits >> 5 & 1);
            CanbusFactory.sendParam(4, doorBits >> 4 & 1);
            CanbusFactory.sendParam(5, doorBits >> 3 & 1);
            CanbusFactory.sendParam(0, doorBits >> 2 & 1);
            return;
        case 20:
            // Sends 50 index/value pairs taken from bytes offset + 3 through offset + 52. A frame
            // shorter than that throws ArrayIndexOutOfBoundsException partway through the updates.
            for (i = 0; i < 50; i++) {
                ModuleCallbackList.update(CanBusState.widgetSlots,
                    0xa8, new int[]{i, data[offset + i + 3] & 0xFF}, null, null);
            }
            return;
        case 21:
            // Same layout as type 20, but reported under code 0xa9.
            for (i = 0; i < 50; i++) {
                ModuleCallbackList.update(CanBusState.widgetSlots,
                    0xa9, new int[]{i, data[offset + i + 3] & 0xFF}, null, null);
            }
            return;
        case 26:
            // Big-endian 16-bit value from bytes 5 and 6. The masks stop sign extension of the
            // signed bytes. Example: 0x01, 0xF4 gives 500, so speedVal is 50.
            int mcuValue = ((data[offset + 5] << 8) & 0xFF00) | (data[offset + 6] & 0xFF);
            int speedVal = mcuValue / 10;
            ModuleCallbackList.update(CanBusState.widgetSlots,
                0x407, new int[]{speedVal}, null, null);
            ModuleCallbackList.update(CanBusState.widgetSlots,
                0x419, new int[]{1, speedVal}, null, null);
            // Left unmasked, the byte is sign-extended, but only bits 0 to 2 are read, and those
            // match the raw byte.
            int buttonBits = data[offset + 4];
            CommandPackets.handleButtons(buttonBits >> 0 & 1, buttonBits >> 1 & 1, buttonBits >> 2 & 1);
            return;
        case 33:
            // Code 97 bypasses the table press/release path. Only state 1 acts on it, and other
            // states do nothing.
            int code = data[offset + 2] & 0xFF;
            int keyState = data[offset + 3] & 0xFF;
            this.CanKey2 = code;
            i = 0;
            while (true) {
                if (i >= this.KeyCanKeyTable2.length) {
                    break;
                } else if (this.CanKey2 != this.KeyCanKeyTable2[i][0]) {
                    i++;
                } else {
                    if (this.CanKey2 != 0) {
                        this.TemCanKey2 = i;
                    }
                    break;
                }
            }
            if (this.CanKey2 != 97) {
                if ((keyState & 0xFF) != 0) {
                    if (i < this.KeyCanKeyTable2.length) {
                        BusSender.sendKey(this.KeyCanKeyTable2[i][1], 0);
                    }
                } else {
                    if (this.TemCanKey2 < this.KeyCanKeyTable2.length
                        && this.TemCanKey2 != 255) {
                        BusSender.sendKey(this.KeyCanKeyTable2[this.TemCanKey2][1], 1);
                    }
                    this.TemCanKey2 = 255;
                }
            } else if ((keyState & 0xFF) == 1) {
                // In orientation 1 it opens the activity named in the intent unless it is already
                // on top. In any other orientation it sends a full press and release of key 62.
                if (App.getInstance().getResources().getConfiguration().orientation == 1) {
                    if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.air.ActivityNewAir")) {
                        Intent intent = new Intent();
                        intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.air.ActivityNewAir");
                        intent.addCategory("android.intent.category.DEFAULT");
                        intent.setFlags(268435456);
                        App.getInstance().startActivity(intent);
                    }
                } else {
                    BusSender.sendKey(62, 0);
                    BusSender.sendKey(62, 1);
                }
            }
            return;
        case 34:
            // Byte 2 picks the channel: 1 is front (keys 7 and 8), 2 is rear (keys 31 and 30), and
            // any other value is ignored. Levels are compared as signed bytes.
            int subtype = data[offset + 2];
            if (subtype != 1) {
                if (subtype == 2) {
                    if (data[offset + 3] != this.rearLevel) {
                        if (data[offset + 3] > this.rearLevel) {
                            // One press per unit of increase, then a single release. Example:
                            // rearLevel 2 and a new level 5 give three presses of 31 and one
                            // release.
                            for (int i2 = 0; i2 < data[offset + 3] - this.rearLevel; i2++) {
                                BusSender.sendKey(31, 0);
                            }
                            BusSender.sendKey(31, 1);
                        } else if (data[offset + 3] < this.rearLevel) {
                            for (int i3 = 0; i3 < this.rearLevel - data[offset + 3]; i3++) {
                                BusSender.sendKey(30, 0);
                            }
                            BusSender.sendKey(30, 1);
                        }
                        this.rearLevel = data[offset + 3];
                        return;
                    }
                    return;
                }
                return;
            } else if (data[offset + 3] != this.frontLevel) {
                if (data[offset + 3] > this.frontLevel) {
                    for (int i4 = 0; i4 < data[offset + 3] - this.frontLevel; i4++) {
                        BusSender.sendKey(7, 0);
                    }
                    BusSender.sendKey(7, 1);
                } else if (data[offset + 3] < this.frontLevel) {
                    for (int i5 = 0; i5 < this.frontLevel - data[offset + 3]; i5++) {
                        BusSender.sendKey(8, 0);
                    }
                    BusSender.sendKey(8, 1);
                }
                this.frontLevel = data[offset + 3];
                return;
            } else {
                return;
            }
        case 49:
            // Unpacks the climate frame. Each bit or bit field becomes one parameter, with masks
            // of 1 for flags and 3 for 2-bit fields.
            int acBits = data[offset + 2] & 0xFF;
            int acBits2 = data[offset + 3] & 0xFF;
            int seatBits = data[offset + 4] & 0xFF;
            int windBits = data[offset + 6] & 0xFF;
            int fanLevel = data[offset + 7] & 0xFF;
            int leftTemp = data[offset + 8] & 0xFF;
            int rightTemp = data[offset + 9] & 0xFF;
            CanbusFactory.sendParam(10, acBits >> 6 & 1);
            CanbusFactory.sendParam(13, acBits >> 3 & 1);
            CanbusFactory.sendParam(14, acBits >> 2 & 1);
            CanbusFactory.sendParam(42, acBits2 >> 7 & 1);
            CanbusFactory.sendParam(11, acBits2 >> 6 & 1);
            CanbusFactory.sendParam(12, acBits2 >> 4 & 3);
            CanbusFactory.sendParam(52, acBits2 >> 1 & 1);
            CanbusFactory.sendParam(80, acBits2 >> 0 & 1);
            CanbusFactory.sendParam(67, seatBits >> 7 & 1);
            CanbusFactory.sendParam(43, seatBits >> 6 & 1);
            CanbusFactory.sendParam(16, seatBits >> 5 & 1);
            CanbusFactory.sendParam(65, seatBits >> 4 & 1);
            CanbusFactory.sendParam(30, seatBits >> 2 & 3);
            CanbusFactory.sendParam(29, seatBits >> 0 & 3);
            // Byte 5 is read signed. Only its low 4 bits are used, so sign extension does not
            // change the results.
            CanbusFactory.sendParam(89, new int[]{data[offset + 5] >> 2 & 3});
            CanbusFactory.sendParam(88, data[offset + 5] >> 0 & 3);
            int windAuto = 0;
            int windUp = 0;
            int windBody = 0;
            int windFoot = 0;
            // Only the low nibble of byte 6 selects the airflow flags. Nibble values not listed
            // leave all four flags at 0.
            switch (windBits & 0x0F) {
            case 1:
                windAuto = 1;
                break;
            case 2:
                windUp = 1;
                break;
            case 3:
                windFoot = 1;
                break;
            case 5:
                windBody = 1;
                windFoot = 1;
                break;
            case 6:
                windBody = 1;
                break;
            case 12:
                windUp = 1;
                windFoot = 1;
                break;
            case 13:
                windUp = 1;
                windBody = 1;
                break;
            case 14:
                windUp = 1;
                windBody = 1;
                windFoot = 1;
                break;
            default:
                break;
            }
            CanbusFactory.sendParam(49, windAuto);
            CanbusFactory.sendParam(18, windUp);
            CanbusFactory.sendParam(19, windBody);
            CanbusFactory.sendParam(20, windFoot);
            CanbusFactory.sendParam(21, fanLevel & 0xFF);
            // When this system property is true, the two temperature bytes are swapped before they
            // are reported.
            if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                leftTemp = data[offset + 9] & 0xFF;
                rightTemp = data[offset + 8] & 0xFF;
            }
            // Raw 254 and 255 are reported as -2 and -3, and every other value passes through
            // unchanged. The same rule applies to the right side and to the outside temperature.
            if (leftTemp == 254) {
                CanbusFactory.sendParam(27, -2);
            } else if (leftTemp == 255) {
                CanbusFactory.sendParam(27, -3);
            } else {
                CanbusFactory.sendParam(27, leftTemp);
            }
            if (rightTemp == 254) {
                CanbusFactory.sendParam(28, -2);
            } else if (rightTemp == 255) {
                CanbusFactory.sendParam(28, -3);
            } else {
                CanbusFactory.sendParam(28, rightTemp);
            }
            // Byte 10 is read signed. Only 1, 2 and 3 set the two bits, and 3 sets both.
            // Parameters 48 and 46 both receive highBit.
            int modeRaw = data[offset + 10];
            int highBit = 0;
            int lowBit = 0;
            switch (modeRaw) {
            case 1:
                lowBit = 1;
                break;
            case 2:
                highBit = 1;
                break;
            case 3:
                highBit = 1;
                lowBit = 1;
                break;
            default:
                break;
            }
            CanbusFactory.sendParam(48, highBit);
            CanbusFactory.sendParam(46, highBit);
            CanbusFactory.sendParam(47, lowBit);
            CanbusFactory.sendParam(44, data[offset + 11] & 0xFF);
            int outTemp = data[offset + 12] & 0xFF;
            if (outTemp == 254) {
                CanbusFactory.sendParam(40, -2);
            } else if (outTemp == 255) {
                CanbusFactory.sendParam(40, -3);
            } else {
                CanbusFactory.sendParam(40, outTemp);
            }
            // 0 passes 0 through. Any other value is scaled as delayRaw * 5 + 600, so 8 gives 640
            // and 255 gives 1875.
            int delayRaw = data[offset + 13] & 0xFF;
            if (delayRaw == 0) {
                HandlerMain.tempOut2(0);
            } else {
                HandlerMain.tempOut2(delayRaw * 5 + 600);
            }
            return;
        case 50:
            // Parameter 1032 is a big-endian 16-bit value from bytes 4 and 5. Byte 8 is passed
            // signed.
            CanbusFactory.sendParam(1032, data[offset + 4] << 8 & 0xFF00 | 0xFF & data[offset + 5]);
            CanbusFactory.sendParam(98, data[offset + 8]);
            return;
        case 52:
            // Parameter 162 is a 24-bit big-endian value from bytes 6 to 8. The masks remove sign
            // extension, so bytes 0x01, 0x02, 0x03 give 66051 and bytes 0xFF, 0xFF, 0xFF give
            // 16777215.
            CanbusFactory.sendParam(162, data[offset + 6] << 16 & 0xFF0000 | data[offset + 7] << 8 & 0xFF00
                    | data[offset + 8] & 0xFF);
            CanbusFactory.sendParam(163, data[offset + 9] << 8 & 0xFF00 | data[offset + 10] & 0xFF);
            CanbusFactory.sendParam(164, data[offset + 12] << 8 & 0xFF00 | data[offset + 13] & 0xFF);
            CanbusFactory.sendParam(165, data[offset + 14] << 8 & 0xFF00 | data[offset + 15] & 0xFF);
            CanbusFactory.sendParam(166, data[offset + 17] << 8 & 0xFF00 | data[offset + 18] & 0xFF);
            // The same big-endian 16-bit form as the lines above, from bytes 22 and 23, but
            // written low byte first and passed as an int array.
            CanbusFactory.sendParam(167, new int[]{data[offset + 23] & 0xFF | data[offset + 22] << 8 & 0xFF00});
            return;
        case 53:
            // The bytes are read signed. Every field is masked to 1 or 2 bits, so the sign does
            // not leak into the values.
            CanbusFactory.sendParam(99, new int[]{data[offset + 4] >> 6 & 3});
            CanbusFactory.sendParam(100, data[offset + 4] >> 0 & 3);
            CanbusFactory.sendParam(101, data[offset + 5] >> 1 & 1);
            CanbusFactory.sendParam(102, new int[]{data[offset + 6] >> 3 & 1});
            CanbusFactory.sendParam(174, data[offset + 6] >> 2 & 1);
            return;
        case 63:
            // Parameters 170, 172 and 173 are big-endian 16-bit values. Parameter 171 is a single
            // unsigned byte.
            CanbusFactory.sendParam(170, data[offset + 3] << 8 & 0xFF00 | data[offset + 4] & 0xFF);
            CanbusFactory.sendParam(171, data[offset + 5] & 0xFF);
            CanbusFactory.sendParam(172, data[offset + 8] << 8 & 0xFF00 | data[offset + 9] & 0xFF);
            CanbusFactory.sendParam(173, new int[]{data[offset + 11] & 0xFF | data[offset + 10] << 8 & 0xFF00});
            return;
        case 65:
            // The rear sensors go straight through convertLevel. The front sensors below also
            // drive the radar view.
            HandlerMain.radarRl(convertLevel(data[offset + 2] & 0xFF));
            HandlerMain.radarRml(convertLevel(data[offset + 3] & 0xFF));
            HandlerMain.radarRmr(convertLevel(data[offset + 4] & 0xFF));
            HandlerMain.radarRr(convertLevel(data[offset + 5] & 0xFF));
            int frontLeft = data[offset + 6] & 0xFF;
            int frontMidLeft = data[offset + 7] & 0xFF;
            int frontMidRight = data[offset + 8] & 0xFF;
            int frontRight = data[offset + 9] & 0xFF;
            // All four front bytes at 255 turn the radar view off. The per-sensor levels are still
            // sent below, and each becomes 15.
            if (frontLeft == 255 && frontMidLeft == 255 && frontMidRight == 255 && frontRight == 255) {
                HandlerMain.radar(0);
            } else if (Type1Xp1Data.RadarFl != frontLeft || Type1Xp1Data.RadarFml != frontMidLeft
                    || Type1Xp1Data.RadarFmr != frontMidRight || Type1Xp1Data.RadarFr != frontRight) {
                Type1Xp1Data.RadarFl = frontLeft;
                Type1Xp1Data.RadarFml = frontMidLeft;
                Type1Xp1Data.RadarFmr = frontMidRight;
                Type1Xp1Data.RadarFr = frontRight;
                // A changed front reading shows the radar view for a while
                if (DataMain.sHostBackcar == 0) {
                    // The view is raised only when sHostBackcar is 0. The stored readings still
                    // update otherwise, so the same values later do not raise it.
                    HandlerMain.radar(1);
                    Type1Xp1Data.radarnum = 4;
                    BusSender.addTask(Type1Xp1Data.CONTROL_CAR_RADAR);
                }
            }
            HandlerMain.radarFl(convertLevel(data[offset + 6] & 0xFF));
            HandlerMain.radarFml(convertLevel(data[offset + 7] & 0xFF));
            HandlerMain.radarFmr(convertLevel(data[offset + 8] & 0xFF));
            HandlerMain.radarFr(convertLevel(data[offset + 9] & 0xFF));
            return;
        case 72:
            // Eight unsigned bytes become parameters 175 to 182, and byte 8 is skipped.
            CanbusFactory.sendParam(175, data[offset + 4] & 0xFF);
            CanbusFactory.sendParam(176, data[offset + 5] & 0xFF);
            CanbusFactory.sendParam(177, data[offset + 6] & 0xFF);
            CanbusFactory.sendParam(178, data[offset + 7] & 0xFF);
            CanbusFactory.sendParam(179, data[offset + 9] & 0xFF);
            CanbusFactory.sendParam(180, data[offset + 10] & 0xFF);
            CanbusFactory.sendParam(181, data[offset + 11] & 0xFF);
            CanbusFactory.sendParam(182, data[offset + 12] & 0xFF);
            return;
        case 102:
            // Bytes 2 to 17 are read signed, but every value is masked to 1, 2 or 4 bits or to
            // 0xFF, so the results are never negative. Bytes 13 to 16 pass through whole.
            CanbusFactory.sendParam(103, new int[]{data[offset + 2] >> 7 & 1});
            CanbusFactory.sendParam(183, data[offset + 2] >> 6 & 1);
            CanbusFactory.sendParam(104, data[offset + 2] >> 5 & 1);
            CanbusFactory.sendParam(105, data[offset + 2] >> 4 & 1);
            CanbusFactory.sendParam(106, data[offset + 2] >> 3 & 1);
            CanbusFactory.sendParam(107, data[offset + 2] >> 2 & 1);
            CanbusFactory.sendParam(108, data[offset + 2] >> 1 & 1);
            CanbusFactory.sendParam(109, data[offset + 2] >> 0 & 1);
            CanbusFactory.sendParam(184, new int[]{data[offset + 3] >> 5 & 1});
            CanbusFactory.sendParam(185, data[offset + 3] >> 7 & 1);
            CanbusFactory.sendParam(110, new int[]{data[offset + 4] >> 7 & 1});
            CanbusFactory.sendParam(111, data[offset + 4] >> 6 & 1);
            CanbusFactory.sendParam(112, data[offset + 4] >> 5 & 1);
            CanbusFactory.sendParam(113, data[offset + 4] >> 4 & 1);
            CanbusFactory.sendParam(114, data[offset + 4] >> 3 & 1);
            CanbusFactory.sendParam(115, data[offset + 4] >> 2 & 1);
            CanbusFactory.sendParam(116, data[offset + 4] >> 1 & 1);
            CanbusFactory.sendParam(186, data[offset + 4] >> 0 & 1);
            CanbusFactory.sendParam(191, new int[]{data[offset + 5] >> 7 & 1});
            CanbusFactory.sendParam(187, data[offset + 5] >> 6 & 1);
            CanbusFactory.sendParam(117, data[offset + 5] >> 5 & 1);
            CanbusFactory.sendParam(118, data[offset + 5] >> 4 & 1);
            CanbusFactory.sendParam(119, data[offset + 5] >> 2 & 3);
            CanbusFactory.sendParam(120, data[offset + 5] >> 0 & 3);
            CanbusFactory.sendParam(121, new int[]{data[offset + 6] >> 7 & 1});
            CanbusFactory.sendParam(122, data[offset + 6] >> 6 & 1);
            CanbusFactory.sendParam(123, data[offset + 6] >> 5 & 1);
            CanbusFactory.sendParam(124, data[offset + 6] >> 4 & 1);
            CanbusFactory.sendParam(125, data[offset + 6] >> 3 & 1);
            CanbusFactory.sendParam(126, data[offset + 6] >> 2 & 1);
            CanbusFactory.sendParam(127, data[offset + 6] >> 1 & 1);
            CanbusFactory.sendParam(128, data[offset + 6] >> 0 & 1);
            CanbusFactory.sendParam(129, new int[]{data[offset + 7] >> 4 & 0xF});
            CanbusFactory.sendParam(130, data[offset + 7] >> 0 & 0xF);
            CanbusFactory.sendParam(131, new int[]{data[offset + 8] >> 5 & 1});
            CanbusFactory.sendParam(132, data[offset + 8] >> 4 & 1);
            CanbusFactory.sendParam(133, data[offset + 8] >> 2 & 3);
            CanbusFactory.sendParam(134, data[offset + 8] >> 0 & 3);
            CanbusFactory.sendParam(135, new int[]{data[offset + 9] >> 6 & 3});
            CanbusFactory.sendParam(136, data[offset + 9] >> 4 & 3);
            CanbusFactory.sendParam(137, data[offset + 9] >> 2 & 3);
            CanbusFactory.sendParam(138, data[offset + 9] >> 0 & 3);
            CanbusFactory.sendParam(139, new int[]{data[offset + 10] >> 7 & 1});
            CanbusFactory.sendParam(140, data[offset + 10] >> 6 & 1);
            CanbusFactory.sendParam(141, data[offset + 10] >> 4 & 3);
            CanbusFactory.sendParam(142, data[offset + 10] >> 3 & 1);
            CanbusFactory.sendParam(143, data[offset + 10] >> 2 & 1);
            CanbusFactory.sendParam(144, data[offset + 10] >> 0 & 3);
            CanbusFactory.sendParam(145, new int[]{data[offset + 11] >> 7 & 1});
            CanbusFactory.sendParam(146, data[offset + 11] >> 6 & 1);
            CanbusFactory.sendParam(147, data[offset + 11] >> 4 & 3);
            CanbusFactory.sendParam(148, data[offset + 11] >> 2 & 3);
            CanbusFactory.sendParam(149, data[offset + 11] >> 0 & 3);
            CanbusFactory.sendParam(150, new int[]{data[offset + 12] >> 7 & 1});
            CanbusFactory.sendParam(151, data[offset + 12] >> 6 & 1);
            CanbusFactory.sendParam(152, data[offset + 12] >> 5 & 1);
            CanbusFactory.sendParam(153, data[offset + 12] >> 4 & 1);
            CanbusFactory.sendParam(154, data[offset + 12] >> 3 & 1);
            CanbusFactory.sendParam(155, data[offset + 12] >> 2 & 1);
            CanbusFactory.sendParam(156, data[offset + 12] >> 1 & 1);
            CanbusFactory.sendParam(157, data[offset + 12] >> 0 & 1);
            CanbusFactory.sendParam(158, data[offset + 13] & 0xFF);
            CanbusFactory.sendParam(159, data[offset + 14] & 0xFF);
            CanbusFactory.sendParam(160, data[offset + 15] & 0xFF);
            CanbusFactory.sendParam(161, data[offset + 16] & 0xFF);
            CanbusFactory.sendParam(188, new int[]{data[offset + 17] >> 4 & 3});
            CanbusFactory.sendParam(189, data[offset + 17] >> 2 & 3);
            CanbusFactory.sendParam(190, data[offset + 17] >> 0 & 3);
            return;
        default:
            return;
        }
    }

    /**
     * Turns a UI command into an MCU write. Commands 0 to 5 pass ints values through and need the
     * minimum length checked by hasMinLength, else they do nothing. Commands 1003 and 1005 only
     * need a non-empty array. Unknown commands are ignored.
     */
    @Override
    public void cmd(int cmd, int[] ints, float[] floats, String[] strings) {
        switch (cmd) {
        case 0:
            if (CanbusFactory.hasMinLength(ints, 2)) {
                ToolkitDev.writeMcu(227, 2, 61, ints[0], ints[1]);
                return;
            }
            return;
        case 1:
            if (CanbusFactory.hasMinLength(ints, 2)) {
                ToolkitDev.writeMcu(227, 4, 111, ints[0], ints[1], 255, 255);
                return;
            }
            return;
        case 2:
            if (CanbusFactory.hasMinLength(ints, 1)) {
                ToolkitDev.writeMcu(227, 3, 106, 5, 1, ints[0]);
                return;
            }
            return;
        case 3:
            if (CanbusFactory.hasMinLength(ints, 2)) {
                ToolkitDev.writeMcu(227, 2, 58, ints[0], ints[1]);
                return;
            }
            return;
        case 4:
            if (CanbusFactory.hasMinLength(ints, 2)) {
                ToolkitDev.writeMcu(227, 2, 154, ints[0], ints[1]);
                return;
            }
            return;
        case 5:
            if (CanbusFactory.hasMinLength(ints, 2)) {
                // The pair 15, 0 also disarms the back-car state locally before the write goes
                // out. Other pairs are only written.
                if (ints[0] == 15 && ints[1] == 0) {
                    CanbusFactory.setArmBackCar(0);
                }
                ToolkitDev.writeMcu(227, 2, 242, ints[0], ints[1]);
                return;
            }
            return;
        case 1003:
            // Only a non-empty ints matters here, not its values. The state sent and applied
            // locally is chosen by sHostBackcar: 1 when it is 0, and 0 otherwise.
            if (ints != null && ints.length > 0) {
                if (DataMain.sHostBackcar == 0) {
                    ToolkitDev.writeMcu(227, 2, -14, 15, 1);
                    CanbusFactory.setArmBackCar(1);
                    return;
                }
                ToolkitDev.writeMcu(227, 2, -14, 15, 0);
                CanbusFactory.setArmBackCar(0);
                return;
            }
            return;
        case 1005:
            if (ints != null && ints.length > 0) {
                // Maps ints[0] from 1 to 14 to a fixed second byte. Some inputs share an output,
                // for example 1 and 5 both send 7. Values outside 1 to 14 write nothing.
                switch (ints[0]) {
                case 1:
                    ToolkitDev.writeMcu(227, 2, -14, 16, 7);
                    return;
                case 2:
                    ToolkitDev.writeMcu(227, 2, -14, 16, 8);
                    return;
                case 3:
                    ToolkitDev.writeMcu(227, 2, -14, 16, 6);
                    return;
                case 4:
                    ToolkitDev.writeMcu(227, 2, -14, 16, 5);
                    return;
                case 5:
                    ToolkitDev.writeMcu(227, 2, -14, 16, 7);
                    return;
                case 6:
                    ToolkitDev.writeMcu(227, 2, -14, 16, 8);
                    return;
                case 7:
                    ToolkitDev.writeMcu(227, 2, -14, 16, 6);
                    return;
                case 8:
                    ToolkitDev.writeMcu(227, 2, -14, 16, 5);
                    return;
                case 9:
                    ToolkitDev.writeMcu(227, 2, -14, 16, 12);
                    return;
                case 10:
                    ToolkitDev.writeMcu(227, 2, -14, 16, 11);
                    return;
                case 11:
                    ToolkitDev.writeMcu(227, 2, -14, 16, 10);
                    return;
                case 12:
                    ToolkitDev.writeMcu(227, 2, -14, 16, 13);
                    return;
                case 13:
                    ToolkitDev.writeMcu(227, 2, -14, 17, 0);
                    return;
                case 14:
                    ToolkitDev.writeMcu(227, 2, -14, 17, 1);
                    return;
                default:
                    return;
                }
            }
            return;
        default:
            return;
        }
    }

    /**
     * Drives a switch to a requested state. args[0] selects the switch and args[1] the target, and
     * an array shorter than 2 is ignored.
     */
    @Override
    public void onSwitchCommand(int[] args) {
        if (args != null && args.length >= 2) {
            switch (args[0]) {
            // The toggle command is sent only when the target differs from the stored slot value.
            // Example: args[1] = 1 with slotValues[10] = 0 sends command 1, while args[1] = 1 with
            // slotValues[10] = 1 sends nothing.
            case 0x21:
                if (args[1] != 0) {
                    if (CanBusState.slotValues[10] == 0) {
                        sendAirCommand(1);
                        return;
                    }
                    return;
                } else if (CanBusState.slotValues[10] == 1) {
                    sendAirCommand(1);
                    return;
                } else {
                    return;
                }
            case 0x22:
                if (args[1] != 0) {
                    if (CanBusState.slotValues[11] == 0) {
                        sendAirCommand(2);
                        return;
                    }
                    return;
                } else if (CanBusState.slotValues[11] == 1) {
                    sendAirCommand(2);
                    return;
                } else {
                    return;
                }
            case 0x24:
                if (args[1] != 0) {
                    if (CanBusState.slotValues[65] == 0) {
                        sendAirCommand(5);
                        return;
                    }
                    return;
                } else if (CanBusState.slotValues[65] == 1) {
                    sendAirCommand(5);
                    return;
                } else {
                    return;
                }
            case 0x25:
                if (args[1] != 0) {
                    if (CanBusState.slotValues[16] == 0) {
                        sendAirCommand(6);
                        return;
                    }
                    return;
                } else if (CanBusState.slotValues[16] == 1) {
                    sendAirCommand(6);
                    return;
                } else {
                    return;
                }
            case 0x26:
                // Unlike the cases above, only targets of exactly 1 or 0 act here. Any other value
                // sends nothing.
                if (args[1] == 1) {
                    if (CanBusState.slotValues[12] == 0) {
                        sendAirCommand(7);
                        return;
                    }
                    return;
                } else if (args[1] == 0 && CanBusState.slotValues[12] == 1) {
                    sendAirCommand(7);
                    return;
                } else {
                    return;
                }
            case 0x27:
                // -1 sends command 11. Every other value, including 0, sends 12.
                if (args[1] == -1) {
                    sendAirCommand(11);
                    return;
                } else {
                    sendAirCommand(12);
                    return;
                }
            case 0x29:
                // Any nonzero value sends 13, and 0 sends 14.
                if (args[1] != 0) {
                    sendAirCommand(13);
                    return;
                } else {
                    sendAirCommand(14);
                    return;
                }
            default:
                return;
            }
        }
    }

    /**
     * Fills the settings and registers the runnables. Each registration here has a matching
     * removal in onRelease, which must run before the handler is discarded.
     */
    @Override
    public void onInit() {
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.hasAirCond = 1;
        this.settings.hasRadio = 1;
        this.settings.hasCamera = 1;
        this.settings.hasPanel = 1;
        // The settings orientation is the opposite of the current configuration: 0 when it is 1,
        // and 1 otherwise. The lock-state check below can then force it to 0.
        if (App.getInstance().getResources().getConfiguration().orientation != 1) {
            this.settings.orientation = 1;
        } else {
            this.settings.orientation = 0;
        }
        // Lock states 0x0d and 0x05 force orientation 0. Only 0x1b sets layout mode 2 and adds the
        // back-car listener.
        if (CanBusState.lockState == 0x0d || CanBusState.lockState == 0x05) {
            this.settings.orientation = 0;
        } else if (CanBusState.lockState == 0x1b) {
            this.settings.layoutMode = 2;
            EventMain.NE_BACKCAR.addNotify(this.applyDisplayMode, 1);
        }
        CanbusFactory.addToQueueJ(this.sendTimeSync);
        EventMain.NE_ACC_ON.addNotify(this.resetLevels, 1);
        EventBsp.NE_AIR_HJ_EVENT.addNotify(this.handleAirKey, 0);
        EventReceiver.NE_MCUAIR.addNotify(this.applyAirCondMode, 0);
        // Switch identifiers accepted by onSwitchCommand, matching its cases 0x21 to 0x29.
        this.settings.keyCodes = new int[]{33, 34, 36, 37, 38, 39, 41};
    }

    /**
     * Removes all the listeners and queue entries added by onInit. It also removes the query task,
     * which resetLevels may have started.
     */
    @Override
    public void onRelease() {
        CanbusFactory.removeFromQueueJ(this.sendTimeSync);
        EventMain.NE_ACC_ON.removeNotify(this.resetLevels);
        BusSender.removeTask(this.sendPeriodicQuery);
        EventBsp.NE_AIR_HJ_EVENT.removeNotify(this.handleAirKey);
        EventReceiver.NE_MCUAIR.removeNotify(this.applyAirCondMode);
        EventMain.NE_BACKCAR.removeNotify(this.applyDisplayMode);
    }

    /**
     * Answers a registration with the current stored value for updateCode, taken from
     * CanBusState.slotValues.
     */
    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Only codes 0 to 193 are answered. Any other updateCode is ignored.
        if (updateCode >= 0 && updateCode < 194) {
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }

    /**
     * Returns no object for any type or arguments.
     */
    @Override
    public ModuleObject get(int type, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    /**
     * Sends one status query per run while retryCount stays above 0. The second byte depends on
     * CanBusState.lockState, and lock states not listed send nothing but still use up a count.
     */
    public Runnable sendPeriodicQuery = new Runnable() {
        @Override
        public void run() {
            retryCount--;
            if (retryCount > 0) {
                switch (CanBusState.lockState) {
                case 0:
                case 1:
                case 0x0F:
                case 0x18:
                    ToolkitDev.writeMcu(227, 2, 36, 27, 13);
                    return;
                case 2:
                case 7:
                    ToolkitDev.writeMcu(227, 2, 36, 16, 13);
                    return;
                case 3:
                case 4:
                    ToolkitDev.writeMcu(227, 2, 36, 19, 13);
                    return;
                case 5:
                    ToolkitDev.writeMcu(227, 2, 36, 20, 13);
                    return;
                case 6:
                    ToolkitDev.writeMcu(227, 2, 36, 22, 13);
                    return;
                case 8:
                    ToolkitDev.writeMcu(227, 2, 36, 23, 13);
                    return;
                case 9:
                    ToolkitDev.writeMcu(227, 2, 36, 21, 13);
                    return;
                case 10:
                    ToolkitDev.writeMcu(227, 2, 36, 24, 13);
                    return;
                case 0x0B:
                case 0x13:
                    ToolkitDev.writeMcu(227, 2, 36, 31, 13);
                    return;
                case 0x0C:
                    ToolkitDev.writeMcu(227, 2, 36, 17, 13);
                    return;
                case 0x0D:
                    ToolkitDev.writeMcu(227, 2, 36, 26, 13);
                    return;
                case 0x0E:
                case 0x17:
                case 0x19:
                    ToolkitDev.writeMcu(227, 2, 36, 18, 13);
                    return;
                case 0x10:
                    ToolkitDev.writeMcu(227, 2, 36, 28, 13);
                    return;
                case 0x11:
                    ToolkitDev.writeMcu(227, 2, 36, 29, 13);
                    return;
                case 0x12:
                    ToolkitDev.writeMcu(227, 2, 36, 30, 13);
                    return;
                case 0x14:
                    ToolkitDev.writeMcu(227, 2, 36, 32, 13);
                    return;
                case 0x15:
                    ToolkitDev.writeMcu(227, 2, 36, 33, 13);
                    return;
                case 0x16:
                    ToolkitDev.writeMcu(227, 2, 36, 34, 13);
                    return;
                case 0x1A:
                case 0x1B:
                    ToolkitDev.writeMcu(227, 2, 36, 35, 13);
                    return;
                default:
                    return;
                }
            } else {
                BusSender.removeTask(sendPeriodicQuery);
                retryCount = 5;
            }
        }
    };

    /**
     * Sends the current local time and the 24-hour preference in one MCU write. Queued through
     * addToQueueJ in onInit.
     */
    public Runnable sendTimeSync = new Runnable() {
        @Override
        public void run() {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            int is24 = DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;
            // Values are cast to bytes. The year is sent as year minus 2000, and the month as
            // month + 1 because Time.month counts from 0.
            ToolkitDev.writeMcu(227, 10, -53, 0, (byte) time.hour,
                (byte) time.minute, 0, 0, is24,
                (byte) (time.year - 2000), (byte) (time.month + 1),
                (byte) time.monthDay, 0);
        }
    };

    /**
     * Static entry point used by the runnables. It forwards to the instance's sendAirCommand, so
     * the canSend gate still applies.
     */
    public static void setAirState(AirCanbusHandler3 handler, int state) {
        handler.sendAirCommand(state);
    }

    /**
     * Fired by NE_MCUAIR and chooses an action by DataMain.sourceMode. Only 0, 1 and 9 do
     * anything.
     */
    public Runnable applyAirCondMode = new Runnable() {
        @Override
        public void run() {
            switch (DataMain.sourceMode) {
            case 0:
                setAirState(AirCanbusHandler3.this, 12);
                return;
            case 1:
                setAirState(AirCanbusHandler3.this, 11);
                return;
            case 9:
                // Key 62 is tapped only when slotValues[10] does not match what the top activity
                // calls for: 0 away from the named activity, 1 on it. Command 1 is then sent in
                // either case.
                if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.xp.ziyouguang.WCYuncheUINissanAirControlAct")) {
                    if (CanBusState.slotValues[10] == 0) {
                        BusSender.sendKey(62, 0);
                        BusSender.sendKey(62, 1);
                    }
                } else if (CanBusState.slotValues[10] == 1) {
                    BusSender.sendKey(62, 0);
                    BusSender.sendKey(62, 1);
                }
                setAirState(AirCanbusHandler3.this, 1);
                return;
            default:
                return;
            }
        }
    };

    // Sends a key press and its release 100 ms later; further calls are ignored until then.
    public final void sendAirCommand(final int code) {
        // Calls arriving while a release is pending are dropped, not queued. Two commands within
        // 100 ms send only the first, for example a handleAirKey event right after
        // onSwitchCommand.
        if (canSend) {
            canSend = false;
            ToolkitDev.writeMcu(227, 2, 61, code, 1);
            // The release runs on the HandlerRemove handler after 100 ms, writes the same code
            // with 0 and then reopens the gate.
            HandlerRemove.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ToolkitDev.writeMcu(227, 2, 61, code, 0);
                    canSend = true;
                }
            }, 100L);
        }
    }
}
