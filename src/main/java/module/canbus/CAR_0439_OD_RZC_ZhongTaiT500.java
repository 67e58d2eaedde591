/*
 * Decodes incoming bus frames for one car into key events, params, radar readings and an outside
 * temperature, and forwards two host command types to the MCU. parseFrame switches on the first
 * byte of each frame and reads the fields that follow it. The key frame keeps lastKey and
 * activeIndex between calls, so a later release frame can repeat the key of the last press. onInit
 * registers CanbusState.repeatStartTask on NE_ACC_ON and fills the settings, and onRelease must
 * undo that registration. register answers slot queries from CanBusState.slotValues, and get
 * always returns null.
 */
package module.canbus;

import module.canbus.analysis.Type1Xp1Data;

import app.canbus.BaseModule;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;

import app.canbus2.BusSender;
import app.canbus2.CanbusState;
import util.ModuleCallbackList;
import module.main.HandlerMain;
import module.main.EventMain;
import module.main.DataMain;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import dev.ToolkitDev;

public class CAR_0439_OD_RZC_ZhongTaiT500 extends BaseModule {
    // Pairs of bus key code and the key event sent for it.
    public int[][] codeTable = {
            {1, 7}, {2, 8}, {3, 4}, {4, 3}, {5, 18}, {6, 12}, {7, 2}, {8, 26}, {9, 0}
    };
    /**
     * Unsigned key code from the latest frame 32, 0 to 255. It is stored before the table search
     * and kept even when no row matches.
     */
    public int lastKey = 0;
    /**
     * Row of codeTable from the most recent listed press, or 255 when no release is pending. The
     * release branch checks both the table length and 255 before indexing, so 255 can never reach
     * the array.
     */
    public int activeIndex = 255;

    @Override
    public void onRelease() {
        // Undoes onInit: removes the listener added there and cancels any pending task.
        EventMain.NE_ACC_ON.removeNotify(CanbusState.repeatStartTask);
        BusSender.cancel(CanbusState.repeatTask);
    }

    @Override
    public void onInit() {
        // The same CanbusState.repeatStartTask object must be passed to removeNotify in onRelease,
        // or the listener stays registered after release.
        EventMain.NE_ACC_ON.addNotify(CanbusState.repeatStartTask, 1);
        // These settings are written on every init, before the lockState switch, so each re-init
        // overwrites earlier values.
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.enableFlag = 1;
        this.settings.syncFlag = 1;
        this.settings.overlayFlag = 0;
        this.settings.hideFlag = 0;
        // Exactly one of variantFlag and alternateFlag is set for lockState 11, 12, 14 and 15. For
        // any other value both are 0.
        switch (CanBusState.lockState) {
            case 11:
            case 14:
            case 15:
                this.settings.variantFlag = 1;
                this.settings.alternateFlag = 0;
                return;
            case 12:
                this.settings.alternateFlag = 1;
                this.settings.variantFlag = 0;
                return;
            default:
                this.settings.variantFlag = 0;
                this.settings.alternateFlag = 0;
                return;
        }
    }

    @Override
    public ModuleObject get(int i, int[] iArr, float[] fArr, String[] strArr) {
        // No query is answered here; every caller receives null whatever the arguments.
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int i2) {
        // Only slots 0 to 165 are sent. Any other index is ignored with no reply.
        if (updateCode >= 0 && updateCode < 166) {
            // i2 is not read. The value is read from slotValues at call time, so later changes to
            // the slot are not pushed by this call.
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }

    @Override
    public void cmd(int type, int[] vals, float[] fvals, String[] svals) {
        // Type 0 forwards six values and type 1 forwards two, each behind its own fixed header.
        // Entries beyond those read are dropped, and any other type sends nothing.
        switch (type) {
            case 0:
                if (vals != null && vals.length > 5) {
                    // vals must hold at least six entries. Null and shorter arrays return before
                    // indexing up to vals[5].
                    ToolkitDev.writeMcu(227, -57, 6, vals[0], vals[1], vals[2], vals[3], vals[4], vals[5]);
                    return;
                }
                return;
            case 1:
                if (vals != null && vals.length > 1) {
                    // vals must hold at least two entries.
                    ToolkitDev.writeMcu(227, -58, 2, vals[0], vals[1]);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * data[offset] is matched as a signed byte, so only types 0 to 127 can reach a case and higher
     * bytes fall to default. length is never read, so the caller must guarantee every index a case
     * uses.
     */
    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // data[offset] selects the frame type, and fields are read from offset+2 onward. Each case
        // assumes the array holds every byte it indexes past offset.
        switch (data[offset]) {
            case 32:
                // byte3 carries the key code and byte4 the press state; both are read before the
                // search, so a frame must hold at least four bytes past offset.
                byte byte3 = data[offset + 2];
                byte byte4 = data[offset + 3];
                // Masking with 255 turns the signed byte into 0 to 255, so it can match the
                // positive codes in the table.
                this.lastKey = byte3 & 255;
                // After the loop i is either the matching row or codeTable.length when the code is
                // not listed. The press branch below relies on that upper bound before indexing.
                int i = 0;
                while (true) {
                    if (i >= this.codeTable.length) {
                        break;
                    } else if (this.lastKey == this.codeTable[i][0]) {
                        // activeIndex changes only on a match, so pressing an unlisted key keeps
                        // the previous key as the one to release.
                        if (this.lastKey != 0) {
                            this.activeIndex = i;
                        }
                        break;
                    }
                    i++;
                }
                // A nonzero byte4 is treated as a press and sends event value 0 for the matched
                // row. A zero byte4 sends value 1 for the row remembered in activeIndex, even when
                // the key in this frame differs or is unlisted.
                if ((byte4 & 255) != 0) {
                    // An unlisted code on a press sends nothing and leaves activeIndex pointing at
                    // the previous listed key.
                    if (i < this.codeTable.length) {
                        BusSender.sendKey(this.codeTable[i][1], 0);
                        return;
                    }
                    return;
                } else if (this.activeIndex < this.codeTable.length && this.activeIndex != 255) {
                    // Example: a press of code 5 finds row 4, sends key 18 with value 0 and sets
                    // activeIndex to 4. The following release frame sends key 18 with value 1 and
                    // clears activeIndex to 255.
                    BusSender.sendKey(this.codeTable[this.activeIndex][1], 1);
                }
                // Resetting to 255 after a release makes a second release frame send nothing until
                // a listed key is pressed again.
                this.activeIndex = 255;
                return;
            case 33:
                // Five status bytes are read from offset+2 to offset+6, and offset+7 is read
                // directly further down, so this frame needs eight bytes past offset.
                byte byte5 = data[offset + 2];
                byte byte6 = data[offset + 3];
                byte byte7 = data[offset + 4];
                byte byte8 = data[offset + 5];
                byte byte9 = data[offset + 6];
                // Masking after the shift gives 0 or 1 even though byte values are sign-extended.
                // For example, (byte)0x80 >> 7 is -1, and -1 & 1 is 1.
                CanbusFactory.sendParam(10, (byte5 >> 7) & 1);
                CanbusFactory.sendParam(11, (byte5 >> 6) & 1);
                CanbusFactory.sendParam(12, (byte5 >> 5) & 1);
                CanbusFactory.sendParam(26, (byte5 >> 4) & 1);
                CanbusFactory.sendParam(13, (byte5 >> 3) & 1);
                CanbusFactory.sendParam(14, (byte5 >> 2) & 1);
                // Bit 0 feeds param 38 and bit 1 feeds param 15. The params do not follow bit
                // order.
                CanbusFactory.sendParam(38, (byte5 >> 0) & 1);
                CanbusFactory.sendParam(15, (byte5 >> 1) & 1);
                CanbusFactory.sendParam(18, (byte6 >> 7) & 1);
                CanbusFactory.sendParam(19, (byte6 >> 6) & 1);
                CanbusFactory.sendParam(20, (byte6 >> 5) & 1);
                // Low four bits only, so the value is 0 to 15.
                CanbusFactory.sendParam(21, byte6 & 15);
                // Every value other than 0 and 31 takes the default formula, including 32 to 255,
                // so raw 40 gives 375 and raw 255 gives 1450.
                switch (byte7 & 255) {
                    case 0:
                        CanbusFactory.sendParam(27, -2);
                        break;
                    case 31:
                        CanbusFactory.sendParam(27, -3);
                        break;
                    default:
                        // Raw values 1 to 30 map linearly, so raw 10 gives 10*5 + 175 = 225. Raw 0
                        // and 31 are passed on as -2 and -3 instead of a level.
                        CanbusFactory.sendParam(27, ((byte7 & 255) * 5) + 175);
                        break;
                }
                // Every value other than 0 and 127 takes the formula, so raw 128 gives 815 and raw
                // 1 gives 180.
                switch (byte8 & 255) {
                    case 0:
                        CanbusFactory.sendParam(28, -2);
                        break;
                    case 127:
                        CanbusFactory.sendParam(28, -3);
                        break;
                    default:
                        // Same scaling as param 27 (raw 20 gives 275), but the upper marker here
                        // is 127, not 31.
                        CanbusFactory.sendParam(28, ((byte8 & 255) * 5) + 175);
                        break;
                }
                // Bits 7 down to 3 of byte9 go to params 65, 16, 54, 52 and 53. Bits 2 to 0 are
                // not read.
                CanbusFactory.sendParam(65, (byte9 >> 7) & 1);
                CanbusFactory.sendParam(16, (byte9 >> 6) & 1);
                CanbusFactory.sendParam(54, (byte9 >> 5) & 1);
                CanbusFactory.sendParam(52, (byte9 >> 4) & 1);
                CanbusFactory.sendParam(53, (byte9 >> 3) & 1);
                // High nibble goes to 29 as a one-element array, low nibble to 30 as an int. For
                // example, 0x5A gives 5 and 10.
                CanbusFactory.sendParam(29, new int[]{(data[offset + 7] >> 4) & 15});
                CanbusFactory.sendParam(30, (data[offset + 7] >> 0) & 15);
                return;
            case 34:
                // The four rear readings are each converted by Type1Xp1Data.CarGetRadarDistance
                // from the unsigned byte. Unlike frame 35, this frame never calls
                // HandlerMain.radar and never posts a popup, and it stores no previous values.
                HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(data[offset + 2] & 255));
                HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(data[offset + 3] & 255));
                HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(data[offset + 4] & 255));
                HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(data[offset + 5] & 255));
                return;
            case 35:
                int radarFl = data[offset + 2] & 255;
                int radarFml = data[offset + 3] & 255;
                int radarFmr = data[offset + 4] & 255;
                int radarFr = data[offset + 5] & 255;
                // All four front values at zero hides the panel. Otherwise the popup is posted
                // only when some value differs from the previous frame and DataMain.sHostBackcar is
                // 0.
                if (radarFl == 0 && radarFml == 0 && radarFmr == 0 && radarFr == 0) {
                    HandlerMain.radar(0);
                } else if ((Type1Xp1Data.RadarFl != radarFl || Type1Xp1Data.RadarFml != radarFml || Type1Xp1Data.RadarFmr != radarFmr || Type1Xp1Data.RadarFr != radarFr) && DataMain.sHostBackcar == 0) {
                    // Reached only with DataMain.sHostBackcar at 0. With any other value, a
                    // changed frame still stores its values and sends its distances below, but
                    // shows nothing.
                    HandlerMain.radar(1);
                    Type1Xp1Data.radarnum = 4;
                    BusSender.post(Type1Xp1Data.CONTROL_CAR_RADAR);
                }
                // These are stored only after the comparison above, so the next frame is compared
                // with this one. They are also stored when all values are zero.
                Type1Xp1Data.RadarFl = radarFl;
                Type1Xp1Data.RadarFml = radarFml;
                Type1Xp1Data.RadarFmr = radarFmr;
                Type1Xp1Data.RadarFr = radarFr;
                // The distances are converted again from the raw bytes rather than from the stored
                // ints; both hold the same unsigned values, so the result is the same.
                HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance(data[offset + 2] & 255));
                HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(data[offset + 3] & 255));
                HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(data[offset + 4] & 255));
                HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(data[offset + 5] & 255));
                return;
            case 36:
                // Only bits 7 down to 2 of byte10 are read. Bits 1 and 0 are ignored.
                byte byte10 = data[offset + 2];
                // reverseFlag swaps which of bits 6 and 7 drive params 1 and 2. All other bits
                // keep fixed params.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (byte10 >> 6) & 1);
                    CanbusFactory.sendParam(2, (byte10 >> 7) & 1);
                } else {
                    CanbusFactory.sendParam(1, (byte10 >> 7) & 1);
                    CanbusFactory.sendParam(2, (byte10 >> 6) & 1);
                }
                // Param 4 takes bit 5 and param 3 takes bit 4, then bit 3 feeds param 5 and bit 2
                // feeds param 0, so the param order does not follow the bit order.
                CanbusFactory.sendParam(4, (byte10 >> 5) & 1);
                CanbusFactory.sendParam(3, (byte10 >> 4) & 1);
                CanbusFactory.sendParam(5, (byte10 >> 3) & 1);
                CanbusFactory.sendParam(0, (byte10 >> 2) & 1);
                return;
            case 56:
                // Eight unsigned bytes from offset+2 to offset+9 go one to one to params 98 to
                // 105, so the frame needs ten bytes past offset. Frame 64 writes the same params.
                byte byte11 = data[offset + 2];
                byte byte12 = data[offset + 3];
                byte byte13 = data[offset + 4];
                byte byte14 = data[offset + 5];
                byte byte15 = data[offset + 6];
                CanbusFactory.sendParam(98, byte11 & 255);
                CanbusFactory.sendParam(99, byte12 & 255);
                CanbusFactory.sendParam(100, byte13 & 255);
                CanbusFactory.sendParam(101, byte14 & 255);
                CanbusFactory.sendParam(102, byte15 & 255);
                CanbusFactory.sendParam(103, data[offset + 7] & 255);
                CanbusFactory.sendParam(104, data[offset + 8] & 255);
                CanbusFactory.sendParam(105, data[offset + 9] & 255);
                return;
            case 65:
                // Param 162 gets the high nibble wrapped in a one-element array, while 163 and 164
                // get bits 3 and 2 as plain ints. Bits 1 and 0 are not read.
                CanbusFactory.sendParam(162, new int[]{(data[offset + 2] >> 4) & 15});
                CanbusFactory.sendParam(163, (data[offset + 2] >> 3) & 1);
                CanbusFactory.sendParam(164, (data[offset + 2] >> 2) & 1);
                return;
            case 64:
                // For any other lastSource the frame is dropped before any payload byte is read.
                if (CanBusState.lastSource == 721335 || CanBusState.lastSource == 917943) {
                    byte byte16 = data[offset + 2];
                    byte byte17 = data[offset + 3];
                    byte byte18 = data[offset + 4];
                    byte byte19 = data[offset + 5];
                    byte byte20 = data[offset + 6];
                    // byte16 selects one of four groups, each with its own param range: 0 uses
                    // 98/102 and 118-128, 1 uses 99/103 and 129-139, and so on. Values above 3 are
                    // ignored. Params 98-105 are also written by frame 56, so whichever frame
                    // arrives last wins.
                    switch (byte16) {
                        case 0:
                            CanbusFactory.sendParam(102, byte17 & 255);
                            CanbusFactory.sendParam(98, byte18 & 255);
                            // In every group only the top four bits of byte19 and bits 7 to 1 of
                            // byte20 are read. The rest of each byte is ignored.
                            CanbusFactory.sendParam(118, (byte19 >> 7) & 1);
                            CanbusFactory.sendParam(119, (byte19 >> 6) & 1);
                            CanbusFactory.sendParam(120, (byte19 >> 5) & 1);
                            CanbusFactory.sendParam(121, (byte19 >> 4) & 1);
                            CanbusFactory.sendParam(122, (byte20 >> 7) & 1);
                            CanbusFactory.sendParam(123, (byte20 >> 6) & 1);
                            CanbusFactory.sendParam(124, (byte20 >> 5) & 1);
                            CanbusFactory.sendParam(125, (byte20 >> 4) & 1);
                            CanbusFactory.sendParam(126, (byte20 >> 3) & 1);
                            CanbusFactory.sendParam(127, (byte20 >> 2) & 1);
                            CanbusFactory.sendParam(128, (byte20 >> 1) & 1);
                            return;
                        case 1:
                            CanbusFactory.sendParam(103, byte17 & 255);
                            CanbusFactory.sendParam(99, byte18 & 255);
                            CanbusFactory.sendParam(129, (byte19 >> 7) & 1);
                            CanbusFactory.sendParam(130, (byte19 >> 6) & 1);
                            CanbusFactory.sendParam(131, (byte19 >> 5) & 1);
                            CanbusFactory.sendParam(132, (byte19 >> 4) & 1);
                            CanbusFactory.sendParam(133, (byte20 >> 7) & 1);
                            CanbusFactory.sendParam(134, (byte20 >> 6) & 1);
                            CanbusFactory.sendParam(135, (byte20 >> 5) & 1);
                            CanbusFactory.sendParam(136, (byte20 >> 4) & 1);
                            CanbusFactory.sendParam(137, (byte20 >> 3) & 1);
                            CanbusFactory.sendParam(138, (byte20 >> 2) & 1);
                            CanbusFactory.sendParam(139, (byte20 >> 1) & 1);
                            return;
                        case 2:
                            CanbusFactory.sendParam(104, byte17 & 255);
                            CanbusFactory.sendParam(100, byte18 & 255);
                            CanbusFactory.sendParam(140, (byte19 >> 7) & 1);
                            CanbusFactory.sendParam(141, (byte19 >> 6) & 1);
                            CanbusFactory.sendParam(142, (byte19 >> 5) & 1);
                            CanbusFactory.sendParam(143, (byte19 >> 4) & 1);
                            CanbusFactory.sendParam(144, (byte20 >> 7) & 1);
                            CanbusFactory.sendParam(145, (byte20 >> 6) & 1);
                            CanbusFactory.sendParam(146, (byte20 >> 5) & 1);
                            CanbusFactory.sendParam(147, (byte20 >> 4) & 1);
                            CanbusFactory.sendParam(148, (byte20 >> 3) & 1);
                            CanbusFactory.sendParam(149, (byte20 >> 2) & 1);
                            CanbusFactory.sendParam(150, (byte20 >> 1) & 1);
                            return;
                        case 3:
                            CanbusFactory.sendParam(105, byte17 & 255);
                            CanbusFactory.sendParam(101, byte18 & 255);
                            CanbusFactory.sendParam(151, (byte19 >> 7) & 1);
                            CanbusFactory.sendParam(152, (byte19 >> 6) & 1);
                            CanbusFactory.sendParam(153, (byte19 >> 5) & 1);
                            CanbusFactory.sendParam(154, (byte19 >> 4) & 1);
                            CanbusFactory.sendParam(155, (byte20 >> 7) & 1);
                            CanbusFactory.sendParam(156, (byte20 >> 6) & 1);
                            CanbusFactory.sendParam(157, (byte20 >> 5) & 1);
                            CanbusFactory.sendParam(158, (byte20 >> 4) & 1);
                            CanbusFactory.sendParam(159, (byte20 >> 3) & 1);
                            CanbusFactory.sendParam(160, (byte20 >> 2) & 1);
                            CanbusFactory.sendParam(161, (byte20 >> 1) & 1);
                            return;
                        default:
                            return;
                    }
                }
                return;
            case 57:
                // This frame accepts one more lastSource value than frame 64.
                if (CanBusState.lastSource == 721335 || CanBusState.lastSource == 917943 || CanBusState.lastSource == 786871) {
                    // The payload is read only when the source matches. Bits 7 to 2 of each byte
                    // map in order to params 106 to 117; bits 1 and 0 of both bytes are not read.
                    byte byte21 = data[offset + 2];
                    byte byte22 = data[offset + 3];
                    CanbusFactory.sendParam(106, (byte21 >> 7) & 1);
                    CanbusFactory.sendParam(107, (byte21 >> 6) & 1);
                    CanbusFactory.sendParam(108, (byte21 >> 5) & 1);
                    CanbusFactory.sendParam(109, (byte21 >> 4) & 1);
                    CanbusFactory.sendParam(110, (byte21 >> 3) & 1);
                    CanbusFactory.sendParam(111, (byte21 >> 2) & 1);
                    CanbusFactory.sendParam(112, (byte22 >> 7) & 1);
                    CanbusFactory.sendParam(113, (byte22 >> 6) & 1);
                    CanbusFactory.sendParam(114, (byte22 >> 5) & 1);
                    CanbusFactory.sendParam(115, (byte22 >> 4) & 1);
                    CanbusFactory.sendParam(116, (byte22 >> 3) & 1);
                    CanbusFactory.sendParam(117, (byte22 >> 2) & 1);
                    return;
                }
                return;
            case 125:
                // Only subtype 1 is handled here. It takes bits 3 and 4 of the next byte and also
                // forwards the whole byte, unsigned, with tag 11.
                if ((data[offset + 2] & 255) == 1) {
                    // Bit 3 is passed as the first argument and bit 4 as the second. The third
                    // argument is always 0.
                    CanbusState.updateLightTimers((data[offset + 3] >> 3) & 1, (data[offset + 3] >> 4) & 1, 0);
                    ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{11, data[offset + 3] & 255}, null, null);
                    return;
                }
                return;
            case 39:
                // Raw value 70 is the centre (1000); each step away moves the level by 5.
                int rawTemp = data[offset + 3] & 255;
                // Worked example: raw 73 is 3 steps above 70, giving 1000 + 1*10 + 1*5 = 1015. Raw
                // 67 is 3 below, giving 1000 - 10 - 5 = 985. Both branches give exactly 1000 at
                // 70.
                int outsideTemp = rawTemp >= 70 ? ((rawTemp - 70) / 2 * 10) + 1000 + ((rawTemp - 70) % 2 * 5) : 1000 - ((70 - rawTemp) / 2 * 10) - ((70 - rawTemp) % 2 * 5);
                // Range across all byte values: raw 0 gives 1000 - 350 = 650 and raw 255 gives
                // 1000 + 920 + 5 = 1925. data[offset+2] is not read by this frame.
                HandlerMain.tempOut(outsideTemp);
                return;
            case 41:
                // The two signed bytes go unmasked, together with the fixed arguments 32768, false
                // and 8800. How they combine is left to CanbusFactory.sendSteerAngleDelta.
                CanbusFactory.sendSteerAngleDelta(data[offset + 2], data[offset + 3], 32768, false, 8800);
                return;
            default:
                // Any other frame type returns without reading its payload.
                return;
        }
    }
}
