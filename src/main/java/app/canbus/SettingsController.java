/*
 * Decodes vehicle bus frames into parameter updates, radar and temperature levels, key events and
 * cached audio tables, and turns user commands and media state into outgoing MCU writes.
 * parseFrame switches on the frame type in frame[o] and often on a sub-code in frame[o+2], reads
 * payload bytes from o+2 or o+3 onward, and forwards the results through CanbusFactory,
 * HandlerMain or BusSender. The three level tables and the device name are kept in fields so that
 * register can replay them to a new callback, and the mode lookup keeps its matched row between
 * frames. cmd clamps or normalises the first parameter and sends it through sendCommand.
 * clockTask, volumeTask and timeTask are wired in onInit and removed in onRelease, and they push
 * source, volume and clock frames.
 */
package app.canbus;

import module.sound.DataSound;
import module.radio.DataRadio;
import module.bt.DataBt;
import module.canbus.DataCanbus;
import module.main.DataMain;
import module.main.HandlerMain;

import dev.ToolkitDev;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import module.dvd.DataDvd;
import module.radio.EventRadio;
import module.sound.EventSound;
import module.tv.DataTv;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import app.canbus2.BusSender;
import util.ModuleCallbackList;
import module.customer.DataCustomer;

public class SettingsController extends BaseModule {
    /**
     * Each row is {row index, level}. Frame type 98 fills the rows and register replays them for
     * code 173. Every row stays null until that frame first arrives.
     */
    public int[][] bandLevels = new int[3][];
    /**
     * Six {row index, level} rows, set by frame type 96 and replayed for code 172. Rows at or
     * above the frame's count keep whatever they held before.
     */
    public int[][] zoneLevels = new int[6][];
    /**
     * Seven {row index, level} rows, set by frame type 97 and replayed for code 171. Rows past the
     * frame's count are reset to {i, 0}.
     */
    public int[][] fadeLevels = new int[7][];
    /**
     * Built from the bytes of a type 99, sub-code 0 frame. register answers code 179 with this
     * value.
     */
    public String deviceName;
    public int currentMode = 0;
    /**
     * Pairs of {mode byte, key code}. Frame type 32 finds the row whose first value equals
     * frame[o+2] and sends its second value through BusSender.sendKey. For example, mode 5 matches
     * row 4 and sends key 18.
     */
    public int[][] modeTable = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 4}, new int[]{4, 3}, new int[]{5, 18}, new int[]{6, 12}, new int[]{7, 2}, new int[]{8, 13}};
    /**
     * Index of the row matched by the last nonzero mode, or 255 when no row is held. A flag-0
     * frame sends that row with 1 and then resets this field to 255.
     */
    public int selectedGroup = 255;
    public int currentSetting = 0;
    /**
     * Pairs of {setting byte, key code} used by frame type 47. For example, setting 3 matches row
     * 2 and sends key 28.
     */
    public int[][] settingTable = {new int[]{1, 3}, new int[]{2, 4}, new int[]{3, 28}, new int[]{4, 27}, new int[]{5, 16}, new int[]{17, 18}, new int[]{18, 26}, new int[]{21, 16}};
    /**
     * Index of the settingTable row matched by the last nonzero setting byte in frame type 47.
     */
    public int selectedPair;
    /**
     * Holds the name in use before the latest name frame. It is passed to sendStringParamTrue
     * together with the new name.
     */
    public String previousName;
    /**
     * The same instance is queued and registered on radio frequency and band notifications, so
     * each of those triggers a fresh sendClockInfo frame.
     */
    public Runnable clockTask = new Runnable() {
        @Override
        public void run() {
            SettingsController.this.sendClockInfo();
        }
    };
    /**
     * Registered on both the volume and the mute notifications, so every change to either resends
     * the volume frame.
     */
    public Runnable volumeTask = new Runnable() {
        @Override
        public void run() {
            SettingsController.this.sendVolumeLimit();
        }
    };
    public Runnable timeTask = new Runnable() {
        @Override
        public void run() {
            // The local time in the current zone is read on each run, so a zone change is picked
            // up by the next run.
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();
            boolean is24Hour = DateFormat.is24HourFormat(App.getInstance());
            // Time.hour runs 0..23. For example, 14:05 with a 12-hour display gives 14 | 128 =
            // 142.
            int hourByte = t.hour;
            // bit 7 of the hour byte marks 12-hour format
            if (!is24Hour) {
                hourByte |= 128;
            }
            // The year is sent as an offset from 2000, and the month as 1..12 because Time.month
            // counts from 0. Each field is narrowed to one byte.
            ToolkitDev.writeMcu(0xE3, 0xA6, 7, (byte) (t.year - 2000), (byte) (t.month + 1), (byte) t.monthDay, (byte) (hourByte & 255), (byte) t.minute, (byte) t.second, 1);
        }
    };

    @Override
    public void onInit() {
        // The bus-driven task and its notifications are wired only when the bus is enabled.
        // timeTask is queued in either case.
        if (CanBusState.isEnabled()) {
            CanbusFactory.addToQueueJ(this.clockTask);
            EventSound.NE_VOL_SRC.addNotify(this.volumeTask, 1);
            EventSound.NE_MUTE_SRC.addNotify(this.volumeTask, 1);
            EventRadio.NE_RADIO_FREQ.addNotify(this.clockTask, 1);
            EventRadio.NE_RADIO_BAND.addNotify(this.clockTask, 1);
        }
        CanbusFactory.addToQueueJ(this.timeTask);
    }

    @Override
    public void onRelease() {
        // Removal is unconditional and covers everything either branch of onInit may have added.
        CanbusFactory.removeFromQueueJ(this.clockTask);
        EventSound.NE_VOL_SRC.removeNotify(this.volumeTask);
        EventSound.NE_MUTE_SRC.removeNotify(this.volumeTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(this.clockTask);
        EventRadio.NE_RADIO_BAND.removeNotify(this.clockTask);
        CanbusFactory.removeFromQueueJ(this.timeTask);
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Codes outside 0..460 are ignored, which keeps the slotValues index in range. Code 179
        // answers with the device name, which stays null until a name frame arrives.
        if (updateCode >= 0 && updateCode < 461) {
            if (updateCode == 179) {
                ModuleCallbackList.update(callback, updateCode, this.deviceName);
                return;
            }
            // Each table code sends one update per row, so a callback receives 7, 6 or 3 updates
            // in row order. Rows that no frame has filled yet are still null when they are sent.
            switch (updateCode) {
                case 171:
                    for (int i = 0; i < 7; i++) {
                        ModuleCallbackList.update(callback, updateCode, this.fadeLevels[i]);
                    }
                    return;
                case 172:
                    for (int i = 0; i < 6; i++) {
                        ModuleCallbackList.update(callback, updateCode, this.zoneLevels[i]);
                    }
                    return;
                case 173:
                    for (int i = 0; i < 3; i++) {
                        ModuleCallbackList.update(callback, updateCode, this.bandLevels[i]);
                    }
                    return;
                default:
                    ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
                    return;
            }
        }
    }

    /**
     * frame[o] selects the frame type and frame[o+1] is not read. The payload starts at
     * frame[o+2], which several types use as a sub-code. Bytes are signed, so they are masked with
     * 255 wherever a 0..255 number is needed, and length is read only by the name frame.
     */
    @Override
    public void parseFrame(byte[] frame, int o, int length) {
        switch (frame[o]) {
            case 32: {
                if (CanBusState.isEnabled()) {
                    // The mode byte is at o+2 and the flag byte at o+3.
                    byte mode = frame[o + 2];
                    byte flag = frame[o + 3];
                    this.currentMode = mode & 255;
                    // When no row matches, index ends equal to modeTable.length, and the bounds
                    // checks below rely on that.
                    int index = 0;
                    while (index < this.modeTable.length) {
                        if (this.currentMode == this.modeTable[index][0]) {
                            if (this.currentMode != 0) {
                                this.selectedGroup = index;
                            }
                            break;
                        }
                        index++;
                    }
                    int index2 = flag & 255;
                    // Flag 1 sends the matched row's key with 0. Flag 0 sends the remembered row's
                    // key with 1 and then clears the memory, so a flag-0 frame with no earlier
                    // match sends nothing. Any other flag value only updates currentMode and
                    // possibly selectedGroup.
                    if (index2 == 1) {
                        if (index < this.modeTable.length) {
                            BusSender.sendKey(this.modeTable[index][1], 0);
                        }
                    } else if (index2 == 0) {
                        if (this.selectedGroup < this.modeTable.length && this.selectedGroup != 255) {
                            BusSender.sendKey(this.modeTable[this.selectedGroup][1], 1);
                        }
                        this.selectedGroup = 255;
                    }
                }
                break;
            }
            case 33: {
                // The single-bit fields are forwarded as masked values rather than shifted down.
                // For example, bit 7 set sends 128, not 1. Param 21 receives the low nibble as
                // 0..15.
                int[] iArr = new int[1];
                iArr[0] = frame[o + 2] & 128;
                CanbusFactory.sendParam(10, iArr);
                CanbusFactory.sendParam(53, frame[o + 2] & 64);
                CanbusFactory.sendParam(13, frame[o + 2] & 8);
                CanbusFactory.sendParam(14, frame[o + 2] & 4);
                CanbusFactory.sendParam(15, frame[o + 2] & 2);
                int[] iArr2 = new int[1];
                iArr2[0] = frame[o + 3] & 128;
                CanbusFactory.sendParam(18, iArr2);
                CanbusFactory.sendParam(19, frame[o + 3] & 64);
                CanbusFactory.sendParam(20, frame[o + 3] & 32);
                CanbusFactory.sendParam(21, frame[o + 3] & 15);
                // This system property swaps which of bytes 4 and 5 feeds params 27 and 28. It
                // defaults to false when unset.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    CanbusFactory.sendParam(27, frame[o + 5] & 255);
                    CanbusFactory.sendParam(28, frame[o + 4] & 255);
                } else {
                    CanbusFactory.sendParam(27, frame[o + 4] & 255);
                    CanbusFactory.sendParam(28, frame[o + 5] & 255);
                }
                int[] iArr3 = new int[1];
                iArr3[0] = frame[o + 6] & 64;
                CanbusFactory.sendParam(66, iArr3);
                CanbusFactory.sendParam(54, frame[o + 6] & 32);
                CanbusFactory.sendParam(37, frame[o + 6] & 1);
                int[] iArr4 = new int[1];
                // Bits 4-5 of byte 7 become 0..3 for param 29, and bits 0-1 go to param 30. Bit 2
                // of byte 8 is shifted down to 0 or 1 for param 80, and its low two bits go to
                // param 73.
                iArr4[0] = (frame[o + 7] >> 4) & 3;
                CanbusFactory.sendParam(29, iArr4);
                CanbusFactory.sendParam(30, frame[o + 7] & 3);
                int[] iArr5 = new int[1];
                iArr5[0] = (frame[o + 8] & 4) >> 2;
                CanbusFactory.sendParam(80, iArr5);
                CanbusFactory.sendParam(73, frame[o + 8] & 3);
                break;
            }
            case 34:
                if (CanBusState.isEnabled()) {
                    int rawRl = frame[o + 2] & 255;
                    int rawRml = frame[o + 3] & 255;
                    int rawRmr = frame[o + 4] & 255;
                    int rawRr = frame[o + 5] & 255;
                    // Raw distances are scaled to 0..10 by integer division and capped at 10. The
                    // outer channels divide by 60, so raw 30 gives 5 and any raw of 66 or more
                    // gives 10. The middle channels divide by 165, so raw 99 gives 6.
                    int rl = (rawRl * 10) / 60;
                    if (rl > 10) {
                        rl = 10;
                    }
                    HandlerMain.radarRl(rl);
                    int rml = (rawRml * 10) / 165;
                    if (rml > 10) {
                        rml = 10;
                    }
                    HandlerMain.radarRml(rml);
                    int rmr = (rawRmr * 10) / 165;
                    if (rmr > 10) {
                        rmr = 10;
                    }
                    HandlerMain.radarRmr(rmr);
                    int rr = (rawRr * 10) / 60;
                    if (rr > 10) {
                        rr = 10;
                    }
                    HandlerMain.radarRr(rr);
                    break;
                }
                break;
            case 35:
                if (CanBusState.isEnabled()) {
                    int rawFl = frame[o + 2] & 255;
                    int rawFml = frame[o + 3] & 255;
                    int rawFmr = frame[o + 4] & 255;
                    int rawFr = frame[o + 5] & 255;
                    // Same scaling as the rear levels, except that the middle channels divide by
                    // 120. For example, 60 gives 5.
                    int fl = (rawFl * 10) / 60;
                    if (fl > 10) {
                        fl = 10;
                    }
                    HandlerMain.radarFl(fl);
                    int fml = (rawFml * 10) / 120;
                    if (fml > 10) {
                        fml = 10;
                    }
                    HandlerMain.radarFml(fml);
                    int fmr = (rawFmr * 10) / 120;
                    if (fmr > 10) {
                        fmr = 10;
                    }
                    HandlerMain.radarFmr(fmr);
                    int fr = (rawFr * 10) / 60;
                    if (fr > 10) {
                        fr = 10;
                    }
                    HandlerMain.radarFr(fr);
                    break;
                }
                break;
            case 36: {
                byte doors = frame[o + 2];
                // Bits 6 and 7 swap between params 1 and 2 depending on DataCanbus.sDriverOnRight;
                // with it at 0, bit 6 feeds param 1. Every result here is 0 or 1.
                if (DataCanbus.sDriverOnRight == 0) {
                    CanbusFactory.sendParam(1, (doors >> 6) & 1);
                    CanbusFactory.sendParam(2, (doors >> 7) & 1);
                } else {
                    CanbusFactory.sendParam(1, (doors >> 7) & 1);
                    CanbusFactory.sendParam(2, (doors >> 6) & 1);
                }
                CanbusFactory.sendParam(3, (doors >> 4) & 1);
                CanbusFactory.sendParam(4, (doors >> 5) & 1);
                CanbusFactory.sendParam(5, (doors >> 3) & 1);
                CanbusFactory.sendParam(0, (doors >> 2) & 1);
                break;
            }
            case 37: {
                int[] iArr6 = new int[1];
                // Bit 1 goes to param 121 as 0 or 2 and to the radar display as 0 or 1. Bit 0 goes
                // to param 122. Both params are sent whether or not the bus is enabled.
                iArr6[0] = frame[o + 2] & 2;
                CanbusFactory.sendParam(121, iArr6);
                CanbusFactory.sendParam(122, frame[o + 2] & 1);
                if (CanBusState.isEnabled()) {
                    HandlerMain.radar((frame[o + 2] >> 1) & 1);
                    break;
                }
                break;
            }
            case 39: {
                int[] iArr7 = new int[1];
                // Param 174 is 1 only when the whole flags byte is zero, and it is sent whether or
                // not the bus is enabled.
                iArr7[0] = (frame[o + 2] & 255) == 0 ? 1 : 0;
                CanbusFactory.sendParam(174, iArr7);
                if (CanBusState.isEnabled()) {
                    byte flags = frame[o + 2];
                    // Builds a 16-bit little-endian value from byte 3 (low) and byte 4 (high). The
                    // high part is masked after the shift so the byte's sign bit does not spread.
                    int raw = (frame[o + 3] & 255) | ((frame[o + 4] << 8) & 65280);
                    int num;
                    // bit 15 marks a value below the 1000 base
                    if ((32768 & raw) != 0) {
                        if ((flags & 1) == 1) {
                            // When bit 15 is set, two's complement negation gives the magnitude.
                            // For example, raw 0xFFF6 gives 10 and num 990.
                            num = 1000 - (((~raw) + 1) & 65535);
                        } else {
                            // Splitting the magnitude into tens and remainder and then subtracting
                            // both gives 1000 minus the magnitude. For example, magnitude 25 gives
                            // 975.
                            int negated = ((~raw) + 1) & 65535;
                            int remainder = negated % 10;
                            num = 1000 - negated / 10 * 10 - remainder;
                        }
                    } else if ((flags & 1) == 1) {
                        // A non-negative raw value is added to 1000. For example, raw 25 gives
                        // 1025.
                        num = 1000 + raw;
                    } else {
                        // raw / 10 * 10 plus raw % 10 equals raw, so raw 123 gives 1123.
                        int remainder = raw % 10;
                        num = raw / 10 * 10 + 1000 + remainder;
                    }
                    HandlerMain.tempOut(num);
                    break;
                }
                break;
            }
            case 41:
                // The two angle bytes are passed to sendAngle unmasked, so they remain signed,
                // together with a fixed flag and a constant.
                CanbusFactory.sendAngle(frame[o + 2], frame[o + 3], true, 19918);
                break;
            case 47: {
                if (CanBusState.isEnabled()) {
                    byte sType = frame[o + 2];
                    // A match sends the key with 0 and then 1 within the same frame. Apart from
                    // currentSetting and selectedPair, nothing carries over to later frames.
                    this.currentSetting = sType & 255;
                    int index3 = 0;
                    while (index3 < this.settingTable.length) {
                        if (this.currentSetting == this.settingTable[index3][0]) {
                            if (this.currentSetting != 0) {
                                this.selectedPair = index3;
                            }
                            break;
                        }
                        index3++;
                    }
                    if (index3 < this.settingTable.length) {
                        BusSender.sendKey(this.settingTable[index3][1], 0);
                        BusSender.sendKey(this.settingTable[index3][1], 1);
                    }
                    break;
                }
                break;
            }
            case 64:
                // Type 64 carries its sub-code in frame[o+2]. Sub-codes 0x80 and 0x90 appear as
                // -128 and -112 because the byte is signed.
                switch (frame[o + 2]) {
                    case -128: {
                        int[] iArr20 = new int[1];
                        // Each bit of byte 3 feeds one of params 153 to 160 as its masked value,
                        // from 1 up to 128. Bits 0 and 1 of byte 4 go to params 161 and 182.
                        iArr20[0] = frame[o + 3] & 1;
                        CanbusFactory.sendParam(153, iArr20);
                        CanbusFactory.sendParam(154, frame[o + 3] & 2);
                        CanbusFactory.sendParam(155, frame[o + 3] & 4);
                        CanbusFactory.sendParam(156, frame[o + 3] & 8);
                        CanbusFactory.sendParam(157, frame[o + 3] & 16);
                        CanbusFactory.sendParam(158, frame[o + 3] & 32);
                        CanbusFactory.sendParam(159, frame[o + 3] & 64);
                        CanbusFactory.sendParam(160, frame[o + 3] & 128);
                        int[] iArr21 = new int[1];
                        iArr21[0] = frame[o + 4] & 1;
                        CanbusFactory.sendParam(161, iArr21);
                        CanbusFactory.sendParam(182, frame[o + 4] & 2);
                        break;
                    }
                    case -112: {
                        int[] iArr9 = new int[1];
                        iArr9[0] = frame[o + 3] & 1;
                        CanbusFactory.sendParam(180, iArr9);
                        CanbusFactory.sendParam(181, (frame[o + 3] & 2) >> 1);
                        // These bits are shifted down, so params 180, 181 and 163 receive 0 or 1.
                        // Each nibble of bytes 3 and 4 becomes a value of 0..15.
                        CanbusFactory.sendParam(163, (frame[o + 3] & 4) >> 2 == 0 ? 0 : 1);
                        CanbusFactory.sendParam(164, ((frame[o + 3] & 240) >> 4) & 255);
                        int[] iArr10 = new int[1];
                        iArr10[0] = (frame[o + 4] & 15) & 255;
                        CanbusFactory.sendParam(165, iArr10);
                        CanbusFactory.sendParam(166, ((frame[o + 4] & 240) >> 4) & 255);
                        break;
                    }
                    case 16:
                        CanbusFactory.sendParam(162, frame[o + 3] & 1);
                        break;
                    case 32: {
                        int[] iArr8 = new int[1];
                        // Bit 1 of byte 3 is shifted up to bit 8, above byte 4, giving a 9-bit
                        // value of 0..511. For example, byte 3 = 2 and byte 4 = 10 give 266.
                        iArr8[0] = ((2 & frame[o + 3]) << 7) | (frame[o + 4] & 255);
                        CanbusFactory.sendParam(125, iArr8);
                        CanbusFactory.sendParam(124, frame[o + 3] & 1);
                        break;
                    }
                    case 64: {
                        CanbusFactory.sendParam(116, frame[o + 3] & 1);
                        int[] iArr13 = new int[1];
                        // Each nibble is clamped to 1..9 and lowered by one, so params 117 to 120
                        // range over 0..8. Nibbles 0 and 1 both give 0, and nibble 15 gives 8. cmd
                        // codes 40 to 43 add the one back.
                        iArr13[0] = clampLevel(frame[o + 4] & 15) - 1;
                        CanbusFactory.sendParam(117, iArr13);
                        CanbusFactory.sendParam(118, clampLevel((frame[o + 4] & 240) >> 4) - 1);
                        int[] iArr14 = new int[1];
                        iArr14[0] = clampLevel(frame[o + 5] & 15) - 1;
                        CanbusFactory.sendParam(119, iArr14);
                        CanbusFactory.sendParam(120, clampLevel((frame[o + 5] & 240) >> 4) - 1);
                        break;
                    }
                    case 96: {
                        int[] iArr11 = new int[1];
                        iArr11[0] = frame[o + 3] & 1;
                        CanbusFactory.sendParam(148, iArr11);
                        CanbusFactory.sendParam(149, frame[o + 3] & 2);
                        CanbusFactory.sendParam(151, frame[o + 3] & 4);
                        CanbusFactory.sendParam(152, frame[o + 3] & 8);
                        CanbusFactory.sendParam(150, frame[o + 4] & 1);
                        break;
                    }
                    case 112: {
                        int[] iArr22 = new int[1];
                        // The low nibble of byte 3 goes to param 136 and the high nibble to param
                        // 137, each as 0..15. Bit 0 of byte 4 goes to param 138.
                        iArr22[0] = (frame[o + 3] & 15) & 255;
                        CanbusFactory.sendParam(136, iArr22);
                        CanbusFactory.sendParam(137, ((frame[o + 3] & 240) >> 4) & 255);
                        CanbusFactory.sendParam(138, frame[o + 4] & 1);
                        break;
                    }
                    case 48: {
                        int[] iArr12 = new int[1];
                        iArr12[0] = frame[o + 3] & 1;
                        CanbusFactory.sendParam(132, iArr12);
                        CanbusFactory.sendParam(134, frame[o + 3] & 2);
                        break;
                    }
                    case 49: {
                        int[] iArr15 = new int[1];
                        iArr15[0] = frame[o + 3] & 1;
                        CanbusFactory.sendParam(127, iArr15);
                        CanbusFactory.sendParam(129, frame[o + 3] & 2);
                        CanbusFactory.sendParam(130, frame[o + 3] & 4);
                        CanbusFactory.sendParam(131, frame[o + 3] & 8);
                        int[] iArr16 = new int[1];
                        iArr16[0] = frame[o + 4] & 15;
                        CanbusFactory.sendParam(126, iArr16);
                        CanbusFactory.sendParam(128, ((frame[o + 4] & 240) >> 4) & 255);
                        break;
                    }
                    case 80: {
                        int[] iArr17 = new int[1];
                        // The low nibble of byte 3 goes to param 139 as 0..15, and bits 4-6 are
                        // sent as masked values. Bytes 4 to 6 are sent as 0..255.
                        iArr17[0] = (frame[o + 3] & 15) & 255;
                        CanbusFactory.sendParam(139, iArr17);
                        CanbusFactory.sendParam(140, frame[o + 3] & 16);
                        CanbusFactory.sendParam(141, frame[o + 3] & 32);
                        CanbusFactory.sendParam(175, frame[o + 3] & 64);
                        CanbusFactory.sendParam(143, frame[o + 4] & 255);
                        CanbusFactory.sendParam(146, frame[o + 5] & 255);
                        CanbusFactory.sendParam(147, frame[o + 6] & 255);
                        break;
                    }
                    case 81:
                        CanbusFactory.sendParam(142, frame[o + 3] & 1);
                        CanbusFactory.sendParam(144, frame[o + 4] & 255);
                        CanbusFactory.sendParam(145, frame[o + 5] & 255);
                        break;
                    default:
                        break;
                }
                break;
            case 80:
                // Type 80 sub-codes pack a 16-bit little-endian value from bytes 4 and 5 together
                // with flag bits taken from byte 3 and placed from bit 29 upward.
                switch (frame[o + 2]) {
                    case 16: {
                        // Bit 0 of byte 3 lands at bit 29 (536870912). The same packed value is
                        // sent to params 98, 103 and 108.
                        int value = ((((frame[o + 4] & 255) | ((frame[o + 5] << 8) & 65280)) & 65535)) | (536870912 & (frame[o + 3] << 29));
                        CanbusFactory.sendParam(98, value);
                        CanbusFactory.sendParam(103, value);
                        CanbusFactory.sendParam(108, value);
                        break;
                    }
                    case 32:
                        // This value is divided by 10 before bit 29 is added. For example, bytes
                        // 0xE8, 0x03 (1000) give 100.
                        CanbusFactory.sendParam(99, ((((frame[o + 4] & 255) | ((frame[o + 5] << 8) & 65280)) / 10) & 536870911) | (536870912 & (frame[o + 3] << 29)));
                        break;
                    case 33:
                        CanbusFactory.sendParam(109, ((((frame[o + 4] & 255) | ((frame[o + 5] << 8) & 65280)) / 10) & 536870911) | (536870912 & (frame[o + 3] << 29)));
                        break;
                    case 34:
                        CanbusFactory.sendParam(104, ((((frame[o + 4] & 255) | ((frame[o + 5] << 8) & 65280)) / 10) & 536870911) | (536870912 & (frame[o + 3] << 29)));
                        break;
                    case 48:
                        // Here bits 0-2 of byte 3 fill bits 29-31 (mask 0xe0000000), so the result
                        // can be negative as an int.
                        CanbusFactory.sendParam(97, ((((frame[o + 4] & 255) | ((frame[o + 5] << 8) & 65280)) / 10) & 65535) | ((frame[o + 3] << 29) & 0xe0000000));
                        break;
                    case 49:
                        CanbusFactory.sendParam(107, ((((frame[o + 4] & 255) | ((frame[o + 5] << 8) & 65280)) / 10) & 65535) | ((frame[o + 3] << 29) & 0xe0000000));
                        break;
                    case 50:
                        CanbusFactory.sendParam(102, ((((frame[o + 4] & 255) | ((frame[o + 5] << 8) & 65280)) / 10) & 65535) | ((frame[o + 3] << 29) & 0xe0000000));
                        break;
                    case 64:
                        // Uses the same /10 scaling, but takes only bit 29 from byte 3.
                        CanbusFactory.sendParam(101, ((((frame[o + 4] & 255) | ((frame[o + 5] << 8) & 65280)) / 10) & 65535) | (536870912 & (frame[o + 3] << 29)));
                        break;
                    case 65:
                        CanbusFactory.sendParam(111, ((((frame[o + 4] & 255) | ((frame[o + 5] << 8) & 65280)) / 10) & 65535) | (536870912 & (frame[o + 3] << 29)));
                        break;
                    case 66:
                        CanbusFactory.sendParam(106, ((((frame[o + 4] & 255) | ((frame[o + 5] << 8) & 65280)) / 10) & 65535) | (536870912 & (frame[o + 3] << 29)));
                        break;
                    case 80:
                        // Builds a 24-bit little-endian value from bytes 3 to 5, with no flag
                        // bits.
                        CanbusFactory.sendParam(100, ((frame[o + 3] & 255) | ((frame[o + 4] << 8) & 65280) | ((frame[o + 5] << 16) & 16711680)) & 16777215);
                        break;
                    case 81:
                        CanbusFactory.sendParam(110, ((frame[o + 3] & 255) | ((frame[o + 4] << 8) & 65280) | ((frame[o + 5] << 16) & 16711680)) & 16777215);
                        break;
                    case 82:
                        CanbusFactory.sendParam(105, ((frame[o + 3] & 255) | ((frame[o + 4] << 8) & 65280) | ((frame[o + 5] << 16) & 16711680)) & 16777215);
                        break;
                    case 96: {
                        int zSide;
                        // Bit 0 of byte 3 selects the scale. With 0, the thresholds step by 41 up
                        // to a full scale of 250. With 1, they step by 166 up to a full scale of
                        // 1000.
                        if ((frame[o + 3] & 1) == 0) {
                            zSide = 0;
                        } else {
                            zSide = 1;
                        }
                        CanbusFactory.sendParam(115, frame[o + 3] & 1);
                        // v is always 0..65535, so each first test reduces to v >= 41, or v >= 166
                        // on the other scale.
                        int v = (((frame[o + 4] & 255) | ((frame[o + 5] << 8) & 65280)) & 65535);
                        // level keeps this starting value of 4 only for v in 164..204, or 664..829
                        // on the other scale, because no branch assigns it there. On the first
                        // scale, v 40 gives 0, 100 gives 2, 180 gives 4 and 220 gives 5.
                        int level = 4;
                        if (zSide == 0) {
                            if (v <= -1 || v >= 41) {
                                if (v >= 41 && v < 82) {
                                    level = 1;
                                } else if (v >= 82 && v < 123) {
                                    level = 2;
                                } else if (v >= 123 && v < 164) {
                                    level = 3;
                                } else if (v < 164 || v >= 205) {
                                    level = v >= 205 ? 5 : 0;
                                }
                            } else {
                                level = 0;
                            }
                            CanbusFactory.sendParam(113, level);
                            // Sends the percentage of full scale after capping v at 250. For
                            // example, v 125 sends 50, and any v above 250 sends 100.
                            CanbusFactory.sendParam(114, ((v > 250 ? 250 : v) * 100) / 250);
                            break;
                        }
                        if (v <= -1 || v >= 166) {
                            if (v >= 166 && v < 332) {
                                level = 1;
                            } else if (v >= 332 && v < 498) {
                                level = 2;
                            } else if (v >= 498 && v < 664) {
                                level = 3;
                            } else if (v < 664 || v >= 830) {
                                level = v >= 830 ? 5 : 0;
                            }
                        } else {
                            level = 0;
                        }
                        // For example, v 500 gives level 3 and percent 50, and any v above 1000
                        // sends 100.
                        CanbusFactory.sendParam(113, level);
                        CanbusFactory.sendParam(114, ((v > 1000 ? 1000 : v) * 100) / 1000);
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 96: {
                // count is capped at 6. Row 0 comes from byte 9 rather than from the loop, and
                // rows 1..count-1 come from bytes 3 onward, each plus one.
                int count = frame[o + 2] & 255;
                if (count > 6) {
                    count = 6;
                }
                // Row 0 gets 50 when byte 9 is zero and 49 otherwise.
                int[] firstRow = {0, (frame[o + 9] & 255) == 0 ? 50 : 49};
                // CanbusFactory.sendCommand receives both the new row and the cached row. The
                // cache is replaced only when the call returns true.
                if (CanbusFactory.sendCommand(172, firstRow, this.zoneLevels[0])) {
                    this.zoneLevels[0] = firstRow;
                }
                for (int i = 1; i < count; i++) {
                    // One is added before masking, so byte 0xFF gives (-1 + 1) & 255 = 0 and byte
                    // 0x7F gives 128.
                    int[] row = {i, (frame[o + 2 + i] + 1) & 255};
                    if (CanbusFactory.sendCommand(172, row, this.zoneLevels[i])) {
                        this.zoneLevels[i] = row;
                    }
                }
                break;
            }
            case 97: {
                // Unlike types 96 and 98, this count is 16 bits wide, taken from bytes 2 (low) and
                // 3 (high), and capped at 7.
                int count = ((frame[o + 3] & 255) << 8) | (frame[o + 2] & 255);
                if (count > 7) {
                    count = 7;
                }
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        // The values sit at every second byte starting at o+4 (o+4, o+6, up to
                        // o+16 for count 7) and are sent plus one. For example, a byte of 9 gives
                        // 10.
                        int[] row = {i, (frame[o + 2 + ((i + 1) * 2)] & 255) + 1};
                        if (CanbusFactory.sendCommand(171, row, this.fadeLevels[i])) {
                            this.fadeLevels[i] = row;
                        }
                    }
                    // Rows past count are zeroed, so no level from an earlier, longer frame
                    // survives.
                    for (int i = count; i < 7; i++) {
                        int[] row = {i, 0};
                        if (CanbusFactory.sendCommand(171, row, this.fadeLevels[i])) {
                            this.fadeLevels[i] = row;
                        }
                    }
                    break;
                } else {
                    // A count of 0 zeroes all seven rows.
                    for (int i = 0; i < 7; i++) {
                        int[] row = {i, 0};
                        if (CanbusFactory.sendCommand(171, row, this.fadeLevels[i])) {
                            this.fadeLevels[i] = row;
                        }
                    }
                    break;
                }
            }
            case 98: {
                // A count of 0 leaves the rows unchanged. Larger counts are capped at 3, and the
                // rows beyond the count are zeroed.
                int count = frame[o + 2] & 255;
                if (count > 0) {
                    if (count > 3) {
                        count = 3;
                    }
                    if (count == 1) {
                        int[] firstRow = {0, frame[o + 3] & 255};
                        if (CanbusFactory.sendCommand(173, firstRow, this.bandLevels[0])) {
                            // The cache receives a new array with the same contents as firstRow.
                            this.bandLevels[0] = new int[]{0, frame[o + 3] & 255};
                        }
                        for (int i = 1; i < 3; i++) {
                            int[] row = {i, 0};
                            if (CanbusFactory.sendCommand(173, row, this.bandLevels[i])) {
                                this.bandLevels[i] = row;
                            }
                        }
                        break;
                    } else if (count == 2) {
                        // With count 2, rows 0 and 1 come from bytes 3 and 4, and row 2 is set to
                        // {2, 0}.
                        for (int i = 0; i < 2; i++) {
                            int[] row = {i, frame[o + 3 + i] & 255};
                            if (CanbusFactory.sendCommand(173, row, this.bandLevels[i])) {
                                this.bandLevels[i] = row;
                            }
                            if (CanbusFactory.sendCommand(173, new int[]{2, 0}, this.bandLevels[2])) {
                                this.bandLevels[2] = new int[]{2, 0};
                            }
                        }
                        break;
                    } else if (count == 3) {
                        // With count 3, all three rows come from bytes 3 to 5 as 0..255.
                        for (int i = 0; i < 3; i++) {
                            int[] row = {i, frame[o + 3 + i] & 255};
                            if (CanbusFactory.sendCommand(173, row, this.bandLevels[i])) {
                                this.bandLevels[i] = row;
                            }
                        }
                        break;
                    } else {
                        for (int i = 0; i < 3; i++) {
                            int[] row = {i, 0};
                            if (CanbusFactory.sendCommand(173, row, this.bandLevels[i])) {
                                this.bandLevels[i] = row;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 99:
                switch (frame[o + 2]) {
                    case 0: {
                        // The name runs from o+3 for length - 3 bytes. Each signed byte is cast
                        // straight to char, so only bytes 0..127 keep their own code point.
                        StringBuilder strBuilder = new StringBuilder();
                        for (int i = 0; i < length - 3; i++) {
                            strBuilder.append((char) frame[o + 3 + i]);
                        }
                        // This must run before setDeviceName, which overwrites deviceName.
                        this.previousName = this.deviceName;
                        setDeviceName(strBuilder.toString());
                        CanbusFactory.sendStringParamTrue(179, this.deviceName, this.previousName);
                        break;
                    }
                    case 16:
                        // The low nibble of byte 3 goes into bits 24-27, above a 16-bit
                        // little-endian value from bytes 4 and 5. For example, byte 3 = 1 with
                        // bytes 0x10, 0x00 gives 0x1000010.
                        CanbusFactory.sendParam(167, ((15 & frame[o + 3]) << 24) | ((frame[o + 4] & 255) | ((frame[o + 5] & 255) << 8)));
                        break;
                    case 17:
                        // Sub-code 17 also copies the high nibble of byte 3 into bits 16-19.
                        CanbusFactory.sendParam(168, ((240 & frame[o + 3]) << 12) | ((15 & frame[o + 3]) << 24) | ((frame[o + 4] & 255) | ((frame[o + 5] & 255) << 8)));
                        break;
                    case 32:
                        CanbusFactory.sendParam(169, ((15 & frame[o + 3]) << 24) | ((frame[o + 4] & 255) | ((frame[o + 5] & 255) << 8)));
                        break;
                    case 33:
                        // Here the whole signed byte 3 is shifted to bits 24-31. Its high nibble
                        // therefore appears both there and at bits 16-19, and a byte of 0x80 or
                        // more makes the result negative.
                        CanbusFactory.sendParam(170, ((240 & frame[o + 3]) << 12) | (frame[o + 3] << 24) | ((frame[o + 4] & 255) | ((frame[o + 5] & 255) << 8)));
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clamps to 1..9. Type 64, sub-code 64 frames lower the result by one before sending it.
     */
    public final int clampLevel(int x) {
        if (x < 1) {
            return 1;
        }
        if (x > 9) {
            return 9;
        }
        return x;
    }

    /**
     * Returns null for every code; no query is answered here.
     */
    @Override
    public ModuleObject get(int code, int[] params, float[] floats, String[] strings) {
        return null;
    }

    /**
     * Each UI code maps to one sendCommand id and value. Most cases need a non-empty params array
     * and write the normalised value back into params[0], so the caller sees what was sent. Toggle
     * codes turn any nonzero value into 1; for example, code 0 with 5 sends id 137 with value 1.
     */
    @Override
    public void cmd(int code, int[] params, float[] scores, String[] texts) {
        switch (code) {
            case 0:
                if (params != null && params.length > 0) {
                    if (params[0] != 0) {
                        params[0] = 1;
                    }
                    sendCommand(137, params[0]);
                    return;
                }
                return;
            case 1:
                if (params != null && params.length > 0) {
                    if (params[0] != 0) {
                        params[0] = 1;
                    }
                    sendCommand(144, params[0]);
                    return;
                }
                return;
            case 2:
                if (params != null && params.length > 0) {
                    if (params[0] != 0) {
                        params[0] = 1;
                    }
                    sendCommand(145, params[0]);
                    return;
                }
                return;
            case 13:
                if (params != null && params.length > 0) {
                    if (params[0] != 0) {
                        params[0] = 1;
                    }
                    sendCommand(200, params[0]);
                    return;
                }
                return;
            case 30:
            case 44:
                if (params != null && params.length > 0) {
                    if (params[0] != 0) {
                        params[0] = 1;
                    }
                    sendCommand(171, params[0]);
                    return;
                }
                return;
            case 31:
                // Codes 31 to 37 always send value 1, whatever params holds, but they still do
                // nothing when the array is null or empty.
                if (params != null && params.length > 0) {
                    sendCommand(199, 1);
                }
                return;
            case 32:
                if (params != null && params.length > 0) {
                    sendCommand(193, 1);
                }
                return;
            case 33:
                if (params != null && params.length > 0) {
                    sendCommand(194, 1);
                }
                return;
            case 34:
                if (params != null && params.length > 0) {
                    sendCommand(195, 1);
                }
                return;
            case 35:
                if (params != null && params.length > 0) {
                    sendCommand(196, 1);
                }
                return;
            case 36:
                if (params != null && params.length > 0) {
                    sendCommand(197, 1);
                }
                return;
            case 37:
                if (params != null && params.length > 0) {
                    sendCommand(198, 1);
                }
                return;
            case 38:
                if (params != null && params.length > 0) {
                    if (params[0] != 0) {
                        params[0] = 1;
                    }
                    int value = params[0];
                    sendCommand(178, value);
                    return;
                }
                return;
            case 39:
                if (params != null && params.length > 0) {
                    if (params[0] != 0) {
                        params[0] = 1;
                    }
                    sendCommand(64, params[0]);
                    return;
                }
                return;
            case 40:
                if (params != null && params.length > 0) {
                    // Adds one and then clamps to 1..9, which undoes the minus one applied in
                    // parseFrame for type 64, sub-code 64. For example, 0 sends 1, 8 sends 9 and
                    // 12 also sends 9.
                    params[0] = params[0] + 1;
                    if (params[0] < 1) {
                        params[0] = 1;
                    } else if (params[0] > 9) {
                        params[0] = 9;
                    }
                    sendCommand(65, params[0]);
                    return;
                }
                return;
            case 41:
                if (params != null && params.length > 0) {
                    params[0] = params[0] + 1;
                    if (params[0] < 1) {
                        params[0] = 1;
                    } else if (params[0] > 9) {
                        params[0] = 9;
                    }
                    sendCommand(66, params[0]);
                    return;
                }
                return;
            case 42:
                if (params != null && params.length > 0) {
                    params[0] = params[0] + 1;
                    if (params[0] < 1) {
                        params[0] = 1;
                    } else if (params[0] > 9) {
                        params[0] = 9;
                    }
                    sendCommand(67, params[0]);
                    return;
                }
                return;
            case 43:
                if (params != null && params.length > 0) {
                    params[0] = params[0] + 1;
                    if (params[0] < 1) {
                        params[0] = 1;
                    } else if (params[0] > 9) {
                        params[0] = 9;
                    }
                    sendCommand(68, params[0]);
                    return;
                }
                return;
            case 45:
                // Code 45 reads no params and is sent even when the array is null.
                sendCommand(34, 1);
                return;
            case 46:
                if (params != null && params.length > 0) {
                    if (params[0] != 0) {
                        params[0] = 1;
                    }
                    sendCommand(32, params[0]);
                    return;
                }
                return;
            case 47:
                if (params != null && params.length > 0) {
                    // params[0] is passed unchanged, and sendCommand narrows it to a byte.
                    sendCommand(33, params[0]);
                    return;
                }
                return;
            case 48:
                if (params != null && params.length > 0) {
                    if (params[0] != 0) {
                        params[0] = 1;
                    }
                    sendCommand(51, params[0]);
                    return;
                }
                return;
            case 49:
                if (params != null && params.length > 0) {
                    if (params[0] != 0) {
                        params[0] = 1;
                    }
                    sendCommand(52, params[0]);
                    return;
                }
                return;
            case 50:
                if (params != null && params.length > 0) {
                    if (params[0] != 0) {
                        params[0] = 1;
                    }
                    sendCommand(53, params[0]);
                    return;
                }
                return;
            case 51:
                if (params != null && params.length > 0) {
                    if (params[0] != 0) {
                        params[0] = 1;
                    }
                    sendCommand(48, params[0]);
                    return;
                }
                return;
            case 53:
                if (params != null && params.length > 0) {
                    if (params[0] != 0) {
                        params[0] = 1;
                    }
                    sendCommand(49, params[0]);
                    return;
                }
                return;
            case 55:
                if (params != null && params.length > 0) {
                    // Clamped to 0..4 before sending.
                    if (params[0] < 0) {
                        params[0] = 0;
                    } else if (params[0] > 4) {
                        params[0] = 4;
                    }
                    sendCommand(56, params[0]);
                    return;
                }
                return;
            case 56:
                if (params != null && params.length > 0) {
                    // Clamped to 1..3; for example, 0 sends 1.
                    if (params[0] < 1) {
                        params[0] = 1;
                    } else if (params[0] > 3) {
                        params[0] = 3;
                    }
                    sendCommand(55, params[0]);
                    return;
                }
                return;
            case 57:
                if (params != null && params.length > 0) {
                    if (params[0] != 0) {
                        params[0] = 1;
                    }
                    sendCommand(50, params[0]);
                    return;
                }
                return;
            case 58:
                if (params != null && params.length > 0) {
                    sendCommand(80, params[0]);
                    return;
                }
                return;
            case 59:
                if (params != null && params.length > 0) {
                    if (params[0] != 0) {
                        params[0] = 1;
                    }
                    sendCommand(81, params[0]);
                    return;
                }
                return;
            case 60:
                if (params != null && params.length > 0) {
                    if (params[0] != 0) {
                        params[0] = 1;
                    }
                    sendCommand(82, params[0]);
                    return;
                }
                return;
            case 61:
                if (params != null && params.length > 0) {
                    if (params[0] != 0) {
                        params[0] = 1;
                    }
                    sendCommand(86, params[0]);
                    return;
                }
                return;
            case 62:
                if (params != null && params.length > 0) {
                    sendCommand(83, params[0]);
                    return;
                }
                return;
            case 63:
                if (params != null && params.length > 0) {
                    sendCommand(87, params[0]);
                    return;
                }
                return;
            case 64:
                if (params != null && params.length > 0) {
                    sendCommand(88, params[0]);
                    return;
                }
                return;
            case 65:
                if (params != null && params.length > 0) {
                    sendCommand(84, params[0]);
                    return;
                }
                return;
            case 66:
                if (params != null && params.length > 0) {
                    sendCommand(85, params[0]);
                    return;
                }
                return;
            case 67:
                if (params != null && params.length > 0) {
                    if (params[0] != 0) {
                        params[0] = 1;
                    }
                    sendCommand(96, params[0]);
                    return;
                }
                return;
            case 68:
                if (params != null && params.length > 0) {
                    if (params[0] != 0) {
                        params[0] = 1;
                    }
                    sendCommand(97, params[0]);
                    return;
                }
                return;
            case 69:
                if (params != null && params.length > 0) {
                    if (params[0] != 0) {
                        params[0] = 1;
                    }
                    sendCommand(100, params[0]);
                    return;
                }
                return;
            case 70:
                if (params != null && params.length > 0) {
                    if (params[0] != 0) {
                        params[0] = 1;
                    }
                    sendCommand(98, params[0]);
                    return;
                }
                return;
            case 71:
                if (params != null && params.length > 0) {
                    if (params[0] != 0) {
                        params[0] = 1;
                    }
                    sendCommand(99, params[0]);
                    return;
                }
                return;
            case 72:
                if (params != null && params.length > 0) {
                    sendCommand(112, params[0]);
                    return;
                }
                return;
            case 73:
                if (params != null && params.length > 0) {
                    sendCommand(113, params[0]);
                    return;
                }
                return;
            case 74:
                if (params != null && params.length > 0) {
                    if (params[0] != 0) {
                        params[0] = 1;
                    }
                    sendCommand(114, params[0]);
                    return;
                }
                return;
            case 75:
                if (params != null && params.length > 0) {
                    if (params[0] != 0) {
                        params[0] = 1;
                    }
                    sendCommand(128, params[0]);
                    return;
                }
                return;
            case 76:
                if (params != null && params.length > 0) {
                    if (params[0] != 0) {
                        params[0] = 1;
                    }
                    sendCommand(129, params[0]);
                    return;
                }
                return;
            case 77:
                if (params != null && params.length > 0) {
                    if (params[0] != 0) {
                        params[0] = 1;
                    }
                    sendCommand(130, params[0]);
                    return;
                }
                return;
            case 78:
                if (params != null && params.length > 0) {
                    if (params[0] != 0) {
                        params[0] = 1;
                    }
                    sendCommand(131, params[0]);
                    return;
                }
                return;
            case 79:
                if (params != null && params.length > 0) {
                    if (params[0] != 0) {
                        params[0] = 1;
                    }
                    sendCommand(132, params[0]);
                    return;
                }
                return;
            case 80:
                if (params != null && params.length > 0) {
                    if (params[0] != 0) {
                        params[0] = 1;
                    }
                    sendCommand(133, params[0]);
                    return;
                }
                return;
            case 81:
                if (params != null && params.length > 0) {
                    if (params[0] != 0) {
                        params[0] = 1;
                    }
                    sendCommand(134, params[0]);
                    return;
                }
                return;
            case 82:
                if (params != null && params.length > 0) {
                    if (params[0] != 0) {
                        params[0] = 1;
                    }
                    sendCommand(135, params[0]);
                    return;
                }
                return;
            case 83:
                if (params != null && params.length > 0) {
                    if (params[0] != 0) {
                        params[0] = 1;
                    }
                    sendCommand(136, params[0]);
                    return;
                }
                return;
            case 84:
                if (params != null && params.length > 0) {
                    sendCommand(138, params[0]);
                    return;
                }
                return;
            case 85:
                if (params != null && params.length > 0) {
                    sendCommand(139, params[0]);
                    return;
                }
                return;
            case 86:
                if (params != null && params.length > 0) {
                    if (params[0] != 0) {
                        params[0] = 1;
                    }
                    sendCommand(16, params[0]);
                    return;
                }
                return;
            case 87:
                if (params != null && params.length > 0) {
                    if (params[0] != 0) {
                        params[0] = 1;
                    }
                    sendCommand(146, params[0]);
                    return;
                }
                return;
            case 88:
                if (params != null && params.length > 0) {
                    // Codes 88 and 90 clamp to 0..2, and code 89 clamps to 0..3.
                    if (params[0] < 0) {
                        params[0] = 0;
                    } else if (params[0] > 2) {
                        params[0] = 2;
                    }
                    int value2 = params[0];
                    sendCommand(147, value2);
                    return;
                }
                return;
            case 89:
                if (params != null && params.length > 0) {
                    if (params[0] < 0) {
                        params[0] = 0;
                    } else if (params[0] > 3) {
                        params[0] = 3;
                    }
                    sendCommand(148, params[0]);
                    return;
                }
                return;
            case 90:
                if (params != null && params.length > 0) {
                    if (params[0] < 0) {
                        params[0] = 0;
                    } else if (params[0] > 2) {
                        params[0] = 2;
                    }
                    int value3 = params[0];
                    sendCommand(149, value3);
                    return;
                }
                return;
            case 98:
                if (params != null && params.length > 0) {
                    // Each value of params[0] sends a burst of two-byte writes under 0x90 (written
                    // as -112), each made of a group byte and a sub-byte. For groups 64, 80 and
                    // 99, most pairs match a frame type and sub-code that parseFrame decodes, such
                    // as 80 with 16. Values other than 0, 1, 2, 3 and 255 send nothing.
                    if (params[0] == 0) {
                        ToolkitDev.writeMcu(227, -112, 2, 64, 0);
                        ToolkitDev.writeMcu(227, -112, 2, 64, 16);
                        ToolkitDev.writeMcu(227, -112, 2, 64, 32);
                        ToolkitDev.writeMcu(227, -112, 2, 64, 48);
                        ToolkitDev.writeMcu(227, -112, 2, 64, 49);
                        ToolkitDev.writeMcu(227, -112, 2, 64, 64);
                        ToolkitDev.writeMcu(227, -112, 2, 64, 80);
                        ToolkitDev.writeMcu(227, -112, 2, 64, 81);
                        ToolkitDev.writeMcu(227, -112, 2, 64, 96);
                        ToolkitDev.writeMcu(227, -112, 2, 64, 112);
                        ToolkitDev.writeMcu(227, -112, 2, 64, -128);
                        ToolkitDev.writeMcu(227, -112, 2, 64, -112);
                        ToolkitDev.writeMcu(227, -112, 2, 64, -96);
                        ToolkitDev.writeMcu(227, -112, 2, 64, -80);
                    } else if (params[0] == 1) {
                        ToolkitDev.writeMcu(227, -112, 2, 65, 0);
                        ToolkitDev.writeMcu(227, -112, 2, 65, 16);
                        ToolkitDev.writeMcu(227, -112, 2, 65, 32);
                        ToolkitDev.writeMcu(227, -112, 2, 65, 48);
                        ToolkitDev.writeMcu(227, -112, 2, 65, 49);
                        ToolkitDev.writeMcu(227, -112, 2, 65, 64);
                        ToolkitDev.writeMcu(227, -112, 2, 65, 80);
                        ToolkitDev.writeMcu(227, -112, 2, 65, 81);
                        ToolkitDev.writeMcu(227, -112, 2, 65, 96);
                        ToolkitDev.writeMcu(227, -112, 2, 65, 112);
                        ToolkitDev.writeMcu(227, -112, 2, 65, -128);
                        ToolkitDev.writeMcu(227, -112, 2, 65, -112);
                        ToolkitDev.writeMcu(227, -112, 2, 65, -80);
                    } else if (params[0] == 2) {
                        ToolkitDev.writeMcu(227, -112, 2, 80, 16);
                        ToolkitDev.writeMcu(227, -112, 2, 80, 32);
                        ToolkitDev.writeMcu(227, -112, 2, 80, 33);
                        ToolkitDev.writeMcu(227, -112, 2, 80, 34);
                        ToolkitDev.writeMcu(227, -112, 2, 80, 48);
                        ToolkitDev.writeMcu(227, -112, 2, 80, 49);
                        ToolkitDev.writeMcu(227, -112, 2, 80, 50);
                        ToolkitDev.writeMcu(227, -112, 2, 80, 64);
                        ToolkitDev.writeMcu(227, -112, 2, 80, 65);
                        ToolkitDev.writeMcu(227, -112, 2, 80, 66);
                        ToolkitDev.writeMcu(227, -112, 2, 80, 80);
                        ToolkitDev.writeMcu(227, -112, 2, 80, 81);
                        ToolkitDev.writeMcu(227, -112, 2, 80, 82);
                        ToolkitDev.writeMcu(227, -112, 2, 80, 96);
                        ToolkitDev.writeMcu(227, -112, 2, 80, 97);
                    } else if (params[0] == 3) {
                        ToolkitDev.writeMcu(227, -112, 2, 99, 0);
                        ToolkitDev.writeMcu(227, -112, 2, 99, 16);
                        ToolkitDev.writeMcu(227, -112, 2, 99, 17);
                        ToolkitDev.writeMcu(227, -112, 2, 99, 32);
                        ToolkitDev.writeMcu(227, -112, 2, 99, 33);
                    } else if (params[0] == 255) {
                        ToolkitDev.writeMcu(227, -112, 2, -1, 0);
                    }
                }
                return;
            case 101:
                if (params != null && params.length > 0) {
                    if (params[0] < 0) {
                        params[0] = 0;
                    } else if (params[0] > 2) {
                        params[0] = 2;
                    }
                    // Clamped to 0..2 before sending.
                    sendCommand(177, params[0]);
                    return;
                }
                return;
            default:
                return;
        }
    }

    public final void sendClockInfo() {
        // values[0..1] are fixed and values[2..3] come from fillSourceCode. values[4..9] depend on
        // the active app, and any entry a case does not set stays 0.
        int[] values = new int[10];
        values[0] = 192;
        values[1] = 8;
        fillSourceCode(values);
        switch (DataMain.sAppId) {
            case 1: {
                int h = DataRadio.sFreq;
                int n = DataRadio.sBand;
                // Band codes 65536 to 65538 map to 1 to 3, and bands 0 and 1 map to 17 and 18. Any
                // other band leaves values[4] at 0.
                if (n == 65536) {
                    values[4] = 1;
                } else if (n == 65537) {
                    values[4] = 2;
                } else if (n == 65538) {
                    values[4] = 3;
                } else if (n == 0) {
                    values[4] = 17;
                } else if (n == 1) {
                    values[4] = 18;
                }
                // The frequency is split little-endian; for example, 10110 gives 126 and 39.
                values[5] = h & 255;
                values[6] = (h >> 8) & 255;
                values[7] = DataRadio.sChannel & 255;
                values[8] = 0;
                values[9] = 0;
                break;
            }
            case 2: {
                int v = DataBt.sPhoneState;
                // State 0 gives 0, states up to 3 (including any negative value) give 1, and
                // higher states give 2.
                if (v == 0) {
                    values[4] = 0;
                } else if (v <= 3) {
                    values[4] = 1;
                } else {
                    values[4] = 2;
                }
                break;
            }
            case 4: {
                int h2 = DataDvd.sPlayTrack;
                values[4] = h2 & 255;
                values[5] = (h2 >> 8) & 255;
                values[6] = 0;
                int s = DataDvd.sPlayTime;
                // The play time in seconds becomes hours, minutes and seconds; for example, 3725
                // gives 1, 2 and 5.
                values[7] = s / 3600;
                values[8] = (s % 3600) / 60;
                values[9] = s % 60;
                break;
            }
            case 8:
            case 9:
                // Customer 11 gets the track big-endian in values[4..5] with full h:m:s. Other
                // customers get it in values[6..7] with minutes and seconds only, so 3725 sends 2
                // and 5.
                if (DataCustomer.sCustomerId == 11) {
                    int v5 = DataMain.sTrack;
                    values[4] = (v5 >> 8) & 255;
                    values[5] = v5 & 255;
                    values[6] = 0;
                    int s7 = DataMain.sPlayTime;
                    values[7] = s7 / 3600;
                    values[8] = (s7 % 3600) / 60;
                    values[9] = s7 % 60;
                    break;
                }
                values[4] = 0;
                values[5] = 0;
                int v4 = DataMain.sTrack;
                values[6] = (v4 >> 8) & 255;
                values[7] = v4 & 255;
                int s6 = DataMain.sPlayTime;
                values[8] = (s6 % 3600) / 60;
                values[9] = s6 % 60;
                break;
            default:
                break;
        }
        // Every path sends the ten values after 227, including the zeros of apps with no case
        // here.
        ToolkitDev.writeMcu(227, values[0], values[1], values[2], values[3], values[4], values[5], values[6], values[7], values[8], values[9]);
    }

    public final void fillSourceCode(int[] values) {
        // Starts from 7, 48. Those values are kept for app ids 5 and 11 to 14, for id 4 with an
        // unlisted device type, and in values[3] for id 6. Callers must pass at least four
        // entries, because values[3] is written.
        if (values != null && values.length >= 3) {
            values[2] = 7;
            values[3] = 48;
            switch (DataMain.sAppId) {
                case 0:
                    values[2] = 0;
                    values[3] = 0;
                    return;
                case 1:
                    values[2] = 1;
                    values[3] = 1;
                    return;
                case 2:
                    values[2] = 5;
                    values[3] = 64;
                    return;
                case 3:
                    values[2] = 11;
                    values[3] = 0;
                    return;
                case 4:
                    int mediaType = DataDvd.sDeviceType;
                    if (mediaType != 1) {
                        if (mediaType != 2) {
                            if (mediaType == 3) {
                                values[2] = 8;
                                values[3] = 17;
                            }
                        } else {
                            values[2] = 9;
                            values[3] = 19;
                        }
                    } else {
                        values[2] = 2;
                        values[3] = 19;
                    }
                    return;
                case 5:
                case 11:
                case 12:
                case 13:
                case 14:
                    return;
                case 6:
                    // TV type 1 gives 3 and any other type gives 10.
                    if (DataTv.sTvType == 1) {
                        values[2] = 3;
                    } else {
                        values[2] = 10;
                    }
                    return;
                case 7:
                    values[2] = 6;
                    values[3] = 18;
                    return;
                case 8:
                case 10:
                    // Ids 8 and 10 both start with 9; customer 11 changes the second value to 19.
                    if (DataCustomer.sCustomerId == 11) {
                        values[2] = 9;
                        values[3] = 19;
                        return;
                    } else {
                        values[2] = 9;
                        values[3] = 17;
                        return;
                    }
                default:
                    // Unlisted ids, including 9, send 0, 0.
                    values[2] = 0;
                    values[3] = 0;
                    return;
            }
        }
    }

    public final void sendVolumeLimit() {
        // The frame is 227, 196, 1 and a flag byte. The flag is 128 when the source is muted or
        // the target volume is 0, and 0 otherwise.
        int[] tmp = new int[3];
        tmp[0] = 196;
        tmp[1] = 1;
        if (DataSound.sMuteSrc == 1 || DataSound.sVolDst == 0) {
            tmp[2] = 128;
        }
        // Caps the shared DataSound.sVolDst at 30 as a side effect. The flag above is decided
        // before this cap is applied.
        if (DataSound.sVolDst > 30) {
            DataSound.sVolDst = 30;
        }
        int[] arr = new int[4];
        arr[0] = 227;
        for (int i = 0; i < 3; i++) {
            arr[i + 1] = tmp[i];
        }
        ToolkitDev.writeMcu(arr);
    }

    /**
     * Wraps one id and one value in a two-byte 0xC6 frame. Both are narrowed to bytes, so 200
     * travels as the bit pattern 0xC8.
     */
    public final void sendCommand(int w, int a0) {
        ToolkitDev.writeMcu(0xE3, 0xC6, 2, (byte) w, (byte) a0);
    }

    /**
     * Assigns only when the name changes. A null name clears it, and register code 179 then
     * reports null.
     */
    public final void setDeviceName(String param) {
        if (param == null) {
            if (this.deviceName != param) {
                this.deviceName = param;
            }
        } else if (!param.equals(this.deviceName)) {
            this.deviceName = param;
        }
    }
}
