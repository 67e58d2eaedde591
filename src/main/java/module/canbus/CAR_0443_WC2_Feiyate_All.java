/*
 * Translates between the car's CAN frames and the head unit for many car types chosen by
 * DataCanbus.sCanbusId_H. onInit queues a clock sync and hooks an ACC-on reset that starts a short
 * burst of configuration frames. For most car types it also registers display, volume and ID3
 * listeners, which onRelease removes again. parseFrame dispatches on the command byte at position
 * + 1. It turns bit fields into numbered sendParam values, strings, radar levels, outside
 * temperature and key events, and keeps press, knob and long-press state in fields between frames.
 * cmd and sendTextPacket build outgoing MCU writes, and register pushes the stored DATA value for
 * ids 0 to 176 to a new callback.
 */
package module.canbus;

import module.canbus.analysis.TypeWC2_Data;

import module.canbus.analysis.Type1Xp1Data;

import module.radio.EventRadio;

import module.sound.EventSound;

import module.bt.DataBt;

import app.canbus.BaseModule;
import app.canbus.CanbusUtil;

import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import dev.ToolkitDev;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import util.ModuleCallbackList;
import app.canbus2.ControlHub;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.ModuleMain;

/**
 * CAN bus module for one family of car types. onInit picks settings and registrations from
 * DataCanbus.sCanbusId_H, parseFrame turns incoming frames into sendParam ids, key events and climate
 * values, and sendValues builds outgoing commands.
 */
public class CAR_0443_WC2_Feiyate_All extends BaseModule {

    // Mode code -> key code
    public int CanKey = 0xFF;
    /**
     * Rows are {mode code, key code}. The row index is saved in TemCanKey so the release sends the
     * same key as the press. Modes 5 and 12 are handled by their own branches in case 17 and never
     * use this table's key.
     */
    public int[][] KeyCanKeyTable = new int[][]{
            {0x01, 0x07}, {0x02, 0x08}, {0x03, 0x0C},
            {0x04, 0x0D}, {0x05, 0x12}, {0x06, 0x1A},
            {0x07, -1},   {0x08, 0x04}, {0x09, 0x03},
            {0x0B, 0x02}
    };
    /**
     * Row index into KeyCanKeyTable of the key last pressed, or 0xFF when no key is pending. Any
     * value outside 0..length-1 makes a release send nothing. Each release sets it back to 0xFF,
     * so a second release frame cannot send a second key-up.
     */
    public int TemCanKey = 0xFF;

    // Button code -> key code for "g_value" events
    public int CanKey2 = 0xFF;
    /**
     * Rows are {button code, key code}. The row index is saved in TemCanKey2 for the release. Codes
     * 0x2F and 0x32 both map to key 0x09.
     */
    public int[][] KeyCanKeyTable2 = new int[][]{
            {0x01, 0x00}, {0x02, 0x03}, {0x03, 0x04}, {0x06, 0x06},
            {0x09, 0x0C}, {0x16, 0x1D}, {0x17, 0x22}, {0x18, 0x23},
            {0x19, 0x20}, {0x1A, 0x21}, {0x20, 0x01}, {0x2E, 0x02},
            {0x2F, 0x09}, {0x31, 0x19}, {0x32, 0x09}, {0x45, 0x07},
            {0x46, 0x08}
    };
    /**
     * Row index into KeyCanKeyTable2 of the pending button, or 0xFF when none. It is set by any
     * case-33 frame whose non-zero code matches a row, and cleared by every release frame of that
     * case.
     */
    public int TemCanKey2 = 0xFF;

    /**
     * When 1, a mode-0 frame taps key 12 unless the long-press timeout has already fired.
     */
    public int state = 0xFF;
    /**
     * The last press state seen for mode 12 in case 17.
     */
    public int lightState = 0;
    /**
     * Runs of timeoutTask since the last mode-12 press. It is reset to 0 by that press, by every
     * mode-0 frame and by the task itself when it reaches 20.
     */
    public byte tickCount = 0;
    /**
     * Set once a hold has lasted the full 20 runs. A mode-0 frame reads it to skip the short-press
     * tap of key 12, then clears it.
     */
    public boolean timeoutFired = false;
    /**
     * Long-press detector for mode 12. It counts runs, and on the 20th it sets timeoutFired, taps
     * key 25 only if the latest mode frame carried mode 1, cancels itself and zeroes the count. A
     * byte is enough for the counter because it never passes 20.
     */
    public Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // The threshold counts runs of this task, not elapsed time, so the hold needed is 20
            // runs after postTask.
            ++tickCount;
            if (tickCount == 20) {
                timeoutFired = true;
                if (CanKey == 1) {
                    ControlHub.CanbusKeys.sendKey(25, 0);
                    ControlHub.CanbusKeys.sendKey(25, 1);
                }
                // The task cancels itself and zeroes tickCount, so it fires at most once per
                // press. A new mode-12 press must come through case 17 to post it again.
                ControlHub.CanbusKeys.cancelTask(timeoutTask);
                tickCount = 0;
            }
        }
    };

    /**
     * Sends the local clock to the MCU only when the minute value or the 24-hour setting has
     * changed since the last send. Time.month is 0-based, hence the + 1, and the year goes out as
     * years past 2000 in one byte.
     */
    public Runnable timeSyncTask = new Runnable() {
        @Override
    public void run() {
            // A fresh Time in the current zone is read on every run. The comparison below decides
            // whether anything is written.
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            long minute = time.toMillis(false) / 6000L;
            // The 24-hour flag comes from the system setting and is part of the change check, so
            // toggling it resends the time even when the minute value is unchanged.
            boolean is24Hour = DateFormat.is24HourFormat(App.getInstance());
            int hourFlag = is24Hour ? 1 : 0;
            if (lastMinute != minute || last24Hour != hourFlag) {
                lastMinute = minute;
                last24Hour = hourFlag;
                // The values after the three leading ones are year - 2000, month 1..12, day of
                // month, hour 0..23, minute, the 24-hour flag and four zero slots. The hour is
                // always Time.hour in 24-hour form, and the display format travels separately in
                // hourFlag.
                ToolkitDev.writeMcu(227, 10, -53,
                        (byte) (time.year - 2000),
                        (byte) (time.month + 1),
                        (byte) time.monthDay,
                        (byte) time.hour,
                        (byte) time.minute,
                        hourFlag, 0, 0, 0, 0);
            }
        }
    };
    /**
     * Starting at -1 never equals a real value, so the first run of timeSyncTask always sends.
     */
    public long lastMinute = -1;
    public int last24Hour = -1;

    /**
     * The last absolute counter value for each knob channel in case 34. The difference from the
     * new value gives the number of steps. resetTask sets both back to 0.
     */
    public int prevA = 0;
    public int prevB = 0;

    /**
     * Sends package name A with header 0xE4 when channelQ fires.
     */
    public Runnable sendTaskA = new Runnable() {
        @Override
    public void run() {
            // Sends DataMain.sId3Album, and onInit runs this task on the album-change event.
            // sendTextPacket treats null as empty text and cuts the text to 15 characters.
            sendTextPacket((byte) 0xE4, DataMain.sId3Album);
        }
    };
    /**
     * Sends package name B with header 0xE4 when channelO fires.
     */
    public Runnable sendTaskB = new Runnable() {
        @Override
    public void run() {
            // Sends DataMain.sId3Title on the title-change event, with the same 0xE4 header that
            // the album task uses.
            sendTextPacket((byte) 0xE4, DataMain.sId3Title);
        }
    };

    /**
     * The count is decremented before the test, so starting from 5 gives four sends (at 4, 3, 2
     * and 1), and the task removes itself at 0.
     */
    public byte retryCount = 5;
    /**
     * On an EventBus event, clears the knob baselines and starts a burst of retryTask sends, with
     * the count set back to 5.
     */
    public Runnable resetTask = new Runnable() {
        @Override
    public void run() {
            // Zeroing the knob baselines means the first case-34 counter after ACC on is measured
            // from 0. A first counter of 3 therefore gives three steps.
            prevA = 0;
            prevB = 0;
            ControlHub.CanbusKeys.scheduleTask(retryTask);
            // Because retryCount is reset after the schedule call, a burst that is already
            // counting down also starts again from 5.
            retryCount = 5;
        }
    };

    /**
     * Sends one configuration frame per run, with the fourth data byte chosen by carType. Car
     * types not listed send nothing but still count down.
     */
    public Runnable retryTask = new Runnable() {
        @Override
    public void run() {
            --retryCount;
            if (retryCount > 0) {
                // Only the fourth value differs between car-type groups. The leading 227, 2, 36
                // and the trailing 27 are the same for every listed type.
                switch (DataCanbus.sCanbusId_H) {
                    case 3604923:
                        ToolkitDev.writeMcu(227, 2, 36, 32, 27);
                        break;
                    case 3670459:
                    case 4653500:
                    case 4850108:
                    case 5046716:
                    case 5243324:
                    case 6554043:
                    case 6619579:
                    case 7930299:
                    case 7995835:
                    case 8061371:
                    case 10224060:
                    case 10617276:
                    case 10813884:
                    case 11010492:
                    case 11207100:
                    case 12452283:
                    case 12517819:
                        ToolkitDev.writeMcu(227, 2, 36, 40, 27);
                        break;
                    case 3735995:
                    case 7864763:
                    case 10420668:
                    case 11403708:
                    case 12255675:
                        ToolkitDev.writeMcu(227, 2, 36, 36, 27);
                        break;
                    case 3932603:
                    case 10486204:
                    case 11469244:
                    case 12124603:
                    case 12321211:
                        ToolkitDev.writeMcu(227, 2, 36, 34, 27);
                        break;
                    case 3998139:
                    case 10551740:
                    case 11534780:
                    case 12190139:
                    case 12386747:
                        ToolkitDev.writeMcu(227, 2, 36, 35, 27);
                        break;
                    case 4719036:
                    case 4915644:
                    case 5112252:
                    case 5308860:
                    case 10289596:
                    case 10682812:
                    case 10879420:
                    case 11076028:
                    case 11272636:
                    case 12583355:
                    case 12648891:
                    case 12714427:
                    case 12779963:
                    case 12845499:
                    case 12911035:
                    case 12976571:
                    case 13042107:
                        ToolkitDev.writeMcu(227, 2, 36, 41, 27);
                        break;
                    case 4784571:
                        ToolkitDev.writeMcu(227, 2, 36, 37, 27);
                        break;
                    case 4784572:
                    case 4981180:
                    case 5177788:
                    case 5374396:
                    case 10355132:
                    case 10748348:
                    case 10944956:
                    case 11141564:
                    case 11338172:
                    case 13107643:
                    case 13173179:
                    case 13238715:
                    case 13304251:
                    case 13369787:
                    case 13435323:
                    case 13500859:
                    case 13566395:
                        ToolkitDev.writeMcu(227, 2, 36, 33, 27);
                        break;
                    case 4850107:
                        ToolkitDev.writeMcu(227, 2, 36, 38, 27);
                        break;
                    case 5505467:
                        ToolkitDev.writeMcu(227, 2, 36, 39, 27);
                        break;
                    case 6685116:
                    case 6750652:
                    case 6816188:
                    case 6881724:
                    case 8192443:
                    case 8257979:
                    case 8323515:
                    case 8389051:
                    case 11600316:
                    case 11665852:
                    case 11731388:
                    case 11796924:
                    case 11862460:
                    case 11927996:
                    case 14090683:
                        ToolkitDev.writeMcu(227, 2, 36, 48, 27);
                        break;
                    case 6816187:
                        ToolkitDev.writeMcu(227, 2, 36, 42, 27);
                        break;
                    case 8126907:
                        ToolkitDev.writeMcu(227, 2, 36, 43, 27);
                        break;
                    case 8454587:
                        ToolkitDev.writeMcu(227, 2, 36, 46, 27);
                        break;
                    case 8520123:
                        ToolkitDev.writeMcu(227, 2, 36, 47, 27);
                        break;
                    default:
                        break;
                }
            } else {
                // Removing the task and restoring 5 leaves the counter ready for the next
                // resetTask. A byte is enough because the count never leaves 0..5.
                ControlHub.CanbusKeys.removeTask(retryTask);
                retryCount = 5;
            }
        }
    };

    @Override
    public void onInit() {

        // The clock sync is queued for every car type. The display listeners are registered only
        // by the default branch below.
        CanbusUtil.addToQueueJ(this.timeSyncTask);
        // resetTask runs on each ACC-on event, and it is the only place that starts the retry
        // burst of configuration frames.
        EventMain.NE_ACC_ON.addNotify(this.resetTask, 1);

        // The default branch, which covers every car type not listed, also registers the display
        // and volume listeners. The listed types get only the settings. In Java, a default label
        // written first still matches only when no case does.
        switch (DataCanbus.sCanbusId_H) {
            default: {
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.optionE = 1;
                this.settings.optionF = 1;
                this.settings.optionG = 1;
                this.settings.optionO = 0;

                // mCarDisNormal is both queued and registered on radio frequency, band, app, track
                // and play-time events. Display updates therefore come from the queue as well as
                // from each of these changes.
                CanbusUtil.addToQueueJ(TypeWC2_Data.mCarDisNormal);
                // Volume changes and mute changes share one handler, mCarDisVolume.
                EventSound.NE_VOL_SRC.addNotify(TypeWC2_Data.mCarDisVolume, 0);
                EventSound.NE_MUTE_SRC.addNotify(TypeWC2_Data.mCarDisVolume, 0);
                EventRadio.NE_RADIO_FREQ.addNotify(TypeWC2_Data.mCarDisNormal, 1);
                EventRadio.NE_RADIO_BAND.addNotify(TypeWC2_Data.mCarDisNormal, 1);

                EventMain.NE_APP_ID.addNotify(TypeWC2_Data.mCarDisNormal, 1);
                EventMain.NE_PLAY_TRACK.addNotify(TypeWC2_Data.mCarDisNormal, 1);
                EventMain.NE_PLAY_TIME.addNotify(TypeWC2_Data.mCarDisNormal, 1);

                // Title changes run sendTaskB and album changes run sendTaskA. Both send through
                // sendTextPacket with header 0xE4.
                EventMain.NE_ID3_TITLE.addNotify(this.sendTaskB, 1);
                EventMain.NE_ID3_ALBUM.addNotify(this.sendTaskA, 1);

                break;
            }
            case 3604923:
            case 3670459:
            case 6554043:
            case 6619579:
            case 6816187:
            case 7930299:
            case 7995835:
            case 8061371:
            case 12452283:
            case 12517819:
            case 12583355:
            case 12648891:
            case 12714427:
            case 12779963:
            case 12845499:
            case 12911035:
            case 12976571:
            case 13042107:
            case 13107643:
            case 13173179:
            case 13238715:
            case 13304251:
            case 13369787:
            case 13435323:
            case 13500859:
            case 13566395:
                // These car types get the same five settings as the default branch but none of the
                // listeners. This class therefore sends them no display, volume or ID3 text
                // frames.
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.optionE = 1;
                this.settings.optionF = 1;
                this.settings.optionG = 1;
                this.settings.optionO = 0;
                break;
        }

        // bootFlag is 1 only for the car types listed here.
        switch (DataCanbus.sCanbusId_H) {
            case 6685116:
            case 6750652:
            case 6816188:
            case 6881724:
            case 8192443:
            case 8257979:
            case 8323515:
            case 8389051:
            case 8454587:
            case 8520123:
            case 11600316:
            case 11665852:
            case 11731388:
            case 11796924:
            case 11862460:
            case 11927996:
            case 14090683:
                // This switch is independent of the first one. A type can fall into the default
                // branch above and still get bootFlag 1 here, as 6685116 does.
                this.settings.bootFlag = 1;
                break;
            default:
                this.settings.bootFlag = 0;
                break;
        }
    }

    @Override
    public ModuleObject get(int queryCode, int[] ints, float[] floats, String[] strings) {
        // Returns null for every query code, and no ModuleObject is ever built.
        return null;
    }

    @Override
    public void cmd(int key, int[] ints, float[] floats, String[] strings) {
        // Each command writes one MCU frame from the ints argument. Cases 0, 1 and 3 to 6 read
        // ints[0] and ints[1], so ints must hold at least two values for them. Case 2 reads only
        // ints[0]. Unknown keys do nothing, and floats and strings are never read.
        switch (key) {
            default:
                break;
            case 0:
                ToolkitDev.writeMcu(227, 2, 202, ints[0], ints[1]);
                break;
            case 1:
                ToolkitDev.writeMcu(227, 2, 123, ints[0], ints[1]);
                break;
            case 2:
                // Case 2 differs in shape from the others: its second value is 4 rather than 2,
                // and it sends ints[0] twice followed by 1 and 255.
                ToolkitDev.writeMcu(227, 4, 27, ints[0], ints[0], 1, 255);
                break;
            case 3:
                ToolkitDev.writeMcu(227, 2, 154, ints[0], ints[1]);
                break;
            case 4:
                ToolkitDev.writeMcu(227, 2, 125, ints[0], ints[1]);
                break;
            case 5:
                ToolkitDev.writeMcu(227, 2, 61, ints[0], ints[1]);
                break;
            case 6:
                ToolkitDev.writeMcu(227, 2, 173, ints[0], ints[1]);
                break;
        }
    }

    @Override
    public void parseFrame(byte[] data, int position, int length) {
        // The command byte is at position + 1, and fields are read at fixed offsets from position.
        // The frame must reach the highest offset its case reads, for example position + 13 in
        // case 49, or an ArrayIndexOutOfBoundsException is thrown. cmdByte is signed, so command
        // bytes 0x80 and above match the negative labels: -63 is 0xC1 and -16 is 0xF0.
        byte cmdByte = data[position + 1];
        switch (cmdByte) {
            case 72: {
                // Bytes 4 to 7 are sent whole, masked to 0..255, as params 131 to 134 in order.
                CanbusUtil.sendParam(131, data[position + 4] & 0xFF);
                CanbusUtil.sendParam(132, data[position + 5] & 0xFF);
                CanbusUtil.sendParam(133, data[position + 6] & 0xFF);
                CanbusUtil.sendParam(134, data[position + 7] & 0xFF);
                break;
            }
            case 121: {
                // The byte is sign-extended before the shift. The mask after each shift is what
                // keeps only the wanted bits: data >> 7 & 1 is still bit 7 when the byte is
                // negative. Do not drop the masks.
                CanbusUtil.sendParam(162, data[position + 4] >> 7 & 1);
                CanbusUtil.sendParam(163, data[position + 4] >> 6 & 1);
                CanbusUtil.sendParam(164, data[position + 4] >> 4 & 3);
                CanbusUtil.sendParam(165, data[position + 4] >> 2 & 3);
                CanbusUtil.sendParam(166, data[position + 4] >> 0 & 3);
                CanbusUtil.sendParam(135, data[position + 5] >> 6 & 3);
                CanbusUtil.sendParam(136, data[position + 5] >> 4 & 3);
                CanbusUtil.sendParam(137, data[position + 5] >> 2 & 3);
                CanbusUtil.sendParam(138, data[position + 5] >> 0 & 3);
                CanbusUtil.sendParam(139, data[position + 6] >> 6 & 3);
                CanbusUtil.sendParam(140, data[position + 6] >> 4 & 3);
                CanbusUtil.sendParam(141, data[position + 6] >> 2 & 3);
                CanbusUtil.sendParam(142, data[position + 6] >> 1 & 1);
                CanbusUtil.sendParam(143, data[position + 6] >> 0 & 1);
                CanbusUtil.sendParam(167, data[position + 7] >> 5 & 1);
                CanbusUtil.sendParam(168, data[position + 7] >> 4 & 1);
                CanbusUtil.sendParam(144, data[position + 7] >> 2 & 3);
                CanbusUtil.sendParam(145, data[position + 7] >> 1 & 1);
                CanbusUtil.sendParam(146, data[position + 7] >> 0 & 1);
                // Byte 8 splits into bits 4-7, bits 1-3 and bit 0. For 0xA5 this sends 10 to param
                // 147, 2 to param 148 and 1 to param 149.
                CanbusUtil.sendParam(147, data[position + 8] >> 4 & 15);
                CanbusUtil.sendParam(148, data[position + 8] >> 1 & 7);
                CanbusUtil.sendParam(149, data[position + 8] >> 0 & 1);
                // Byte 9 is sent whole as 0..255.
                CanbusUtil.sendParam(150, data[position + 9] & 0xFF);
                break;
            }
            case 118: {
                // Byte 2 packs five fields. For 0xE5 the calls send 1 to param 152, 3 to 154, 0 to
                // 155, 0 to 156 and 5 to 153. Params are sent in bit order, not in id order.
                CanbusUtil.sendParam(152, data[position + 2] >> 7 & 1);
                CanbusUtil.sendParam(154, data[position + 2] >> 5 & 3);
                CanbusUtil.sendParam(155, data[position + 2] >> 4 & 1);
                CanbusUtil.sendParam(156, data[position + 2] >> 3 & 1);
                CanbusUtil.sendParam(153, data[position + 2] >> 0 & 7);
                CanbusUtil.sendParam(157, data[position + 3] >> 7 & 1);
                CanbusUtil.sendParam(158, data[position + 3] >> 6 & 1);
                CanbusUtil.sendParam(115, data[position + 3] >> 5 & 1);
                CanbusUtil.sendParam(159, data[position + 3] >> 4 & 1);
                CanbusUtil.sendParam(160, data[position + 3] >> 3 & 1);
                CanbusUtil.sendParam(116, data[position + 3] >> 2 & 1);
                CanbusUtil.sendParam(161, data[position + 3] >> 0 & 3);
                // Byte 4 holds single-bit flags, except bits 5-6, which give 0..3 to param 120.
                CanbusUtil.sendParam(119, data[position + 4] >> 7 & 1);
                CanbusUtil.sendParam(120, data[position + 4] >> 5 & 3);
                CanbusUtil.sendParam(121, data[position + 4] >> 4 & 1);
                CanbusUtil.sendParam(122, data[position + 4] >> 3 & 1);
                CanbusUtil.sendParam(123, data[position + 4] >> 2 & 1);
                CanbusUtil.sendParam(124, data[position + 4] >> 1 & 1);
                CanbusUtil.sendParam(117, data[position + 4] >> 0 & 1);
                // In byte 5, bits 0-1 go to 126, bit 2 to 125, bits 3-4 to 127, bit 5 to 130 and
                // bits 6-7 to 129. Together they cover all eight bits with no overlap.
                CanbusUtil.sendParam(126, data[position + 5] >> 0 & 3);
                CanbusUtil.sendParam(125, data[position + 5] >> 2 & 1);
                CanbusUtil.sendParam(127, data[position + 5] >> 3 & 3);
                CanbusUtil.sendParam(129, data[position + 5] >> 6 & 3);
                CanbusUtil.sendParam(130, data[position + 5] >> 5 & 1);
                break;
            }
            case -63: {
                // Each value here puts a flag from byte 2 into bit 8 and a value from byte 3 or 4
                // into the low bits. With byte 2 = 0x80 and byte 3 = 0x80, this gives 0x100 | 1 =
                // 257.
                CanbusUtil.sendParam(112, (data[position + 2] & 0x80) << 1 | (data[position + 3] & 0x80) >> 7);
                // Bit 5 follows the same scheme: bit 5 of byte 2 becomes 0x100 and bit 5 of byte 3
                // becomes 1. With both set, param 114 gets 257.
                CanbusUtil.sendParam(114, (data[position + 2] & 0x20) << 3 | (data[position + 3] & 0x20) >> 5);

                // Bit 5 of byte 3 is also sent on its own as param 37. Case 49 reads the same
                // index from DataCanbus.DATA to choose the temperature form.
                CanbusUtil.sendParam(37, data[position + 3] >> 5 & 1);

                // Bit 3 of byte 2 becomes bit 8, and bits 1-2 of byte 3 become 0..3. With byte 2 =
                // 0x08 and byte 3 = 0x06, this gives 0x100 | 3 = 259.
                CanbusUtil.sendParam(113, (data[position + 2] & 8) << 5 | (data[position + 3] & 6) >> 1);
                // Bit 2 of byte 2 becomes bit 8, and the top two bits of byte 4 give 0..3. With
                // byte 2 = 0x04 and byte 4 = 0xC0, param 151 gets 259. Shift binds tighter than
                // AND, and AND tighter than OR, so no extra parentheses are needed.
                CanbusUtil.sendParam(151, (data[position + 2] & 4) << 6 | data[position + 4] >> 6 & 3);
                // Bit 0 of byte 2 becomes bit 8, and the low two bits of byte 4 give 0..3. Bytes
                // 0x01 and 0x02 therefore give 258.
                CanbusUtil.sendParam(118, (data[position + 2] & 1) << 8 | (data[position + 4] & 3) >> 0);
                break;
            }
            case -16: {
                // The text runs from byte 2 to the end of the frame (length - 2 bytes) and is
                // decoded with the platform default charset. length must be at least 2.
                CanbusUtil.sendString(new String(data, position + 2, length - 2));
                break;
            }
            case 17: {
                // Mode frame. By how it is used, keyState = 1 is a press and 0 is a release. The
                // second argument of sendKey is 0 for key down and 1 for key up.
                int modeCode = data[position + 4] & 0xFF;
                int keyState = data[position + 5] & 0xFF;
                // The mode is kept in a field so that timeoutTask, which runs later, sees the
                // newest one.
                this.CanKey = modeCode;

                // Match current mode to existing slot (if any)
                int i = 0;
                // If no row matches, i ends equal to KeyCanKeyTable.length, and later code treats that
                // as "no key". Mode 0 never matches, so TemCanKey keeps the pending slot from the last
                // press.
                while (i < this.KeyCanKeyTable.length) {
                    // Mode 0x09 matches row 8 and stores 8 in TemCanKey. Mode 0x0A is not in the
                    // table, so i ends at 10 and nothing is stored.
                    if (this.CanKey == this.KeyCanKeyTable[i][0]) {
                        if (this.CanKey != 0) {
                            this.TemCanKey = i;
                        }
                        break;
                    }
                    ++i;
                }

                int modeValue = this.CanKey;
                if (modeValue != 0) {
                    // Mode 5 press taps key 18. For the listed car types it taps key 26 instead
                    // while phoneState is 3 or 5.
                    if (modeValue == 5) {
                        // Only the press is acted on, so a mode-5 release frame sends nothing
                        // here.
                        if (keyState == 1) {
                            switch (DataCanbus.sCanbusId_H) {
                                default: {
                                    ControlHub.CanbusKeys.sendKey(18, 0);
                                    ControlHub.CanbusKeys.sendKey(18, 1);
                                    break;
                                }
                                case 8126907:
                                case 12255675:
                                case 12321211:
                                case 12386747:
                                    // For these types, phoneState 3 or 5 taps key 26. The
                                    // extra-calling test and the final lines both tap key 18, so
                                    // any other state gives the same result as the default branch.
                                    int phoneState = DataBt.sPhoneState;
                                    if (phoneState == 3 || phoneState == 5) {
                                        ControlHub.CanbusKeys.sendKey(26, 0);
                                        ControlHub.CanbusKeys.sendKey(26, 1);
                                        break;
                                    }

                                    if (ModuleMain.getInstance().isExtraCalling()) {
                                        ControlHub.CanbusKeys.sendKey(18, 0);
                                        ControlHub.CanbusKeys.sendKey(18, 1);
                                        break;
                                    }

                                    ControlHub.CanbusKeys.sendKey(18, 0);
                                    ControlHub.CanbusKeys.sendKey(18, 1);
                                    break;
                            }
                        }
                    } else if (modeValue == 12) {
                        // The long-press timer starts only when lightState changes to 1, so
                        // repeated press frames do not restart the count.
                        if (this.lightState != keyState) {
                            this.lightState = keyState;
                            // A mode-12 release only records lightState 0. The short-press key is
                            // sent later by the mode-0 frame, not here.
                            if (keyState == 1) {
                                this.tickCount = 0;
                                this.timeoutFired = false;
                                this.state = 1;
                                // Zeroing tickCount and timeoutFired before posting gives each
                                // press a full 20-run count. Setting state to 1 tells the next
                                // mode-0 frame that a mode-12 hold is open.
                                ControlHub.CanbusKeys.postTask(timeoutTask);
                            }
                        }
                    } else {
                        // Press sends key down for the matched row. Release sends key up for the
                        // row saved in TemCanKey, not for the code in this frame, and then clears
                        // TemCanKey to 0xFF so a duplicate release sends nothing. The -1 key for mode
                        // 0x07 is passed through unchanged.
                        if (keyState == 1) {
                            // When i is below the table length, this frame's mode matched a row.
                            // For example, a mode 0x02 press sends key 0x08 down.
                            if (i < this.KeyCanKeyTable.length) {
                                ControlHub.CanbusKeys.sendKey(this.KeyCanKeyTable[i][1], 0);
                            }
                        } else if (keyState == 0) {
                            // The release key comes from the saved row, so a release frame
                            // carrying a different mode still ends the key that was pressed.
                            if (this.TemCanKey < this.KeyCanKeyTable.length && this.TemCanKey != 0xFF) {
                                ControlHub.CanbusKeys.sendKey(this.KeyCanKeyTable[this.TemCanKey][1], 1);
                            }
                            this.TemCanKey = 0xFF;
                        }
                    }
                } else {
                    // Mode 0 ends any mode-12 hold. When state is 1, key 12 is tapped only if the
                    // 20-tick timeout has not already fired. The timer, counter, lightState and
                    // state are always reset here.
                    if (this.state == 1) {
                        if (!this.timeoutFired) {
                            ControlHub.CanbusKeys.sendKey(12, 0);
                            ControlHub.CanbusKeys.sendKey(12, 1);
                        }
                    } else if (keyState == 0) {
                        if (this.TemCanKey < this.KeyCanKeyTable.length && this.TemCanKey != 0xFF) {
                            ControlHub.CanbusKeys.sendKey(this.KeyCanKeyTable[this.TemCanKey][1], 1);
                        }
                        this.TemCanKey = 0xFF;
                    }

                    // Cancelling here stops a hold shorter than 20 runs from ever reaching key 25.
                    // Every mode-0 frame cancels, even when no timer is running.
                    ControlHub.CanbusKeys.cancelTask(timeoutTask);
                    this.timeoutFired = false;
                    this.tickCount = 0;
                    this.lightState = 0;
                    this.state = 0;
                }

                // Steering angle
                CanbusUtil.sendSteerAngleSigned16(data[position + 9] & 0xFF, data[position + 8] & 0xFF, true, 540);
                break;
            }
            case 18: {
                // reverseFlag swaps which of bits 7 and 6 goes to param 1 and which to param 2.
                if (DataCanbus.sDriverOnRight == 0) {
                    CanbusUtil.sendParam(1, data[position + 4] >> 7 & 1);
                    CanbusUtil.sendParam(2, data[position + 4] >> 6 & 1);
                } else {
                    CanbusUtil.sendParam(1, data[position + 4] >> 6 & 1);
                    CanbusUtil.sendParam(2, data[position + 4] >> 7 & 1);
                }
                // Bits 5, 4 and 3 go to params 3, 4 and 5 in the same way for both sides.
                CanbusUtil.sendParam(3, data[position + 4] >> 5 & 1);
                CanbusUtil.sendParam(4, data[position + 4] >> 4 & 1);
                CanbusUtil.sendParam(5, data[position + 4] >> 3 & 1);
                break;
            }
            case -90: {
                // These bytes are sent unmasked, so raw values of 0x80 and above arrive as
                // negative numbers.
                CanbusUtil.sendParam(169, data[position + 2]);
                CanbusUtil.sendParam(170, data[position + 3]);
                CanbusUtil.sendParam(171, data[position + 4]);
                CanbusUtil.sendParam(172, data[position + 5]);
                CanbusUtil.sendParam(173, data[position + 6]);
                CanbusUtil.sendParam(174, data[position + 7]);
                // Only byte 8 is masked here: bits 1-2 give 0..3 and bit 0 gives 0 or 1.
                CanbusUtil.sendParam(175, data[position + 8] >> 1 & 3);
                CanbusUtil.sendParam(176, data[position + 8] >> 0 & 1);
                break;
            }
            case -108: {
                // A single unsigned byte, 0..255, is sent as param 128.
                CanbusUtil.sendParam(128, data[position + 2] & 0xFF);
                break;
            }
            case 33: {
                // Button frame. Code 0 and unknown codes never change TemCanKey2. An unknown code's
                // press sends nothing, while a release always uses the key of the saved TemCanKey2 and
                // then clears it to 0xFF.
                this.CanKey2 = data[position + 2] & 0xFF;
                int keyState = data[position + 3] & 0xFF;
                int gIndex = 0;
                // The loop stops at the first row whose code matches, or at the table length when
                // none does.
                while (gIndex < this.KeyCanKeyTable2.length && this.CanKey2 != this.KeyCanKeyTable2[gIndex][0]) {
                    ++gIndex;
                }
                if (this.CanKey2 != 0 && gIndex < this.KeyCanKeyTable2.length) {
                    // A press with code 0x2F stores row 12 and sends key 0x09 down. A release
                    // frame with code 0 then leaves row 12 in place, sends key 0x09 up and clears
                    // the slot.
                    this.TemCanKey2 = gIndex;
                }
                if (keyState == 1) {
                    if (gIndex < this.KeyCanKeyTable2.length) {
                        ControlHub.CanbusKeys.sendKey(this.KeyCanKeyTable2[gIndex][1], 0);
                    }
                    // A press leaves the switch here. Only a press state of exactly 0 counts as a
                    // release, and any other value does nothing after TemCanKey2 is updated.
                    break;
                }
                if (keyState == 0) {
                    if (this.TemCanKey2 < this.KeyCanKeyTable2.length && this.TemCanKey2 != 0xFF) {
                        ControlHub.CanbusKeys.sendKey(this.KeyCanKeyTable2[this.TemCanKey2][1], 1);
                    }
                    this.TemCanKey2 = 0xFF;
                }
                break;
            }
            case 34: {
                // Knob counters, read as signed bytes. Channel 1 sends key 7 when rising and key 8
                // when falling, and channel 2 sends key 31 and key 30. There is one key-down per
                // step, then one key-up. Example: prevA 3 and a new value of 5 give two key-7
                // downs and one key-7 up.
                int channel = data[position + 2];
                int counter = data[position + 3];
                // Channel values other than 1 and 2 are ignored.
                if (channel == 1) {
                    if (counter != this.prevA) {
                        if (counter > this.prevA) {
                            int step = 0;
                            while (step < counter - this.prevA) {
                                ControlHub.CanbusKeys.sendKey(7, 0);
                                ++step;
                            }
                            ControlHub.CanbusKeys.sendKey(7, 1);
                        } else if (counter < this.prevA) {
                            int step = 0;
                            while (step < this.prevA - counter) {
                                ControlHub.CanbusKeys.sendKey(8, 0);
                                ++step;
                            }
                            ControlHub.CanbusKeys.sendKey(8, 1);
                        }
                        // The baseline moves only when the value changed, so a repeated frame
                        // sends nothing.
                        this.prevA = counter;
                    }
                } else if (channel == 2 && counter != this.prevB) {
                    if (counter > this.prevB) {
                        int step = 0;
                        while (step < counter - this.prevB) {
                            ControlHub.CanbusKeys.sendKey(31, 0);
                            ++step;
                        }
                        ControlHub.CanbusKeys.sendKey(31, 1);
                    } else if (counter < this.prevB) {
                        int step = 0;
                        while (step < this.prevB - counter) {
                            ControlHub.CanbusKeys.sendKey(30, 0);
                            ++step;
                        }
                        ControlHub.CanbusKeys.sendKey(30, 1);
                    }
                    this.prevB = counter;
                }
                break;
            }
            case 65: {
                // The first four bytes go through mapLevel. Flag 0 is set when all four raw values
                // are 7 or more. Otherwise, any change from the previous frame while pendingCount
                // is 0 sets flag 1 and restarts countdownTask from 4. The stored values are
                // updated on every frame.
                HandlerMain.radarRl(mapLevel(data[position + 2] & 0xFF));
                HandlerMain.radarRml(mapLevel(data[position + 3] & 0xFF));
                HandlerMain.radarRmr(mapLevel(data[position + 4] & 0xFF));
                HandlerMain.radarRr(mapLevel(data[position + 5] & 0xFF));
                // The front raw values are kept unmapped for the threshold test and for the
                // comparison with the previous frame.
                int radarFl = data[position + 6] & 0xFF;
                int radarFml = data[position + 7] & 0xFF;
                int radarFmr = data[position + 8] & 0xFF;
                int radarFr = data[position + 9] & 0xFF;
                // mapLevel turns every raw value of 7 or more into 15, so this test is true
                // exactly when all four front sensors would show 15.
                if (radarFl >= 7 && radarFml >= 7 && radarFmr >= 7 && radarFr >= 7) {
                    HandlerMain.radar(0);
                } else if ((Type1Xp1Data.RadarFl != radarFl
                        || Type1Xp1Data.RadarFml != radarFml
                        || Type1Xp1Data.RadarFmr != radarFmr
                        || Type1Xp1Data.RadarFr != radarFr) && DataMain.sHostBackcar == 0) {
                    HandlerMain.radar(1);
                    // radarnum is set to 4 before countdownTask is scheduled, so each qualifying
                    // change starts the count again from 4.
                    ControlHub.CommandPackets.radarnum = 4;
                    ControlHub.CanbusKeys.scheduleTask(ControlHub.CommandPackets.countdownTask);
                }
                // The stored values are updated after the comparison. Moving these lines above it
                // would make the change test always false.
                Type1Xp1Data.RadarFl = radarFl;
                Type1Xp1Data.RadarFml = radarFml;
                Type1Xp1Data.RadarFmr = radarFmr;
                Type1Xp1Data.RadarFr = radarFr;
                // The front sensors are mapped again from the raw bytes and sent after the flag
                // has been decided.
                HandlerMain.radarFl(mapLevel(data[position + 6] & 0xFF));
                HandlerMain.radarFml(mapLevel(data[position + 7] & 0xFF));
                HandlerMain.radarFmr(mapLevel(data[position + 8] & 0xFF));
                HandlerMain.radarFr(mapLevel(data[position + 9] & 0xFF));
                break;
            }
            case 49: {
                // In byte 2, bit 6 goes to param 10, bit 5 to 53, bit 4 to 26, bit 3 to 13, bit 2
                // to 62 and bits 0-1 to 11.
                CanbusUtil.sendParam(10, data[position + 2] >> 6 & 1);
                CanbusUtil.sendParam(53, data[position + 2] >> 5 & 1);
                CanbusUtil.sendParam(13, data[position + 2] >> 3 & 1);
                CanbusUtil.sendParam(26, data[position + 2] >> 4 & 1);
                CanbusUtil.sendParam(62, data[position + 2] >> 2 & 1);
                CanbusUtil.sendParam(11, data[position + 2] >> 0 & 3);
                CanbusUtil.sendParam(42, data[position + 3] >> 7 & 1);
                CanbusUtil.sendParam(67, data[position + 3] >> 6 & 1);
                CanbusUtil.sendParam(66, data[position + 3] >> 5 & 1);
                CanbusUtil.sendParam(12, data[position + 3] >> 4 & 1);
                CanbusUtil.sendParam(54, data[position + 3] >> 3 & 1);
                // Byte 4 gives two single bits and two 2-bit fields: bits 2-3 go to param 30 and
                // bits 0-1 to param 29.
                CanbusUtil.sendParam(16, data[position + 4] >> 5 & 1);
                CanbusUtil.sendParam(65, data[position + 4] >> 4 & 1);
                CanbusUtil.sendParam(30, data[position + 4] >> 2 & 3);
                CanbusUtil.sendParam(29, data[position + 4] >> 0 & 3);
                int autoFlag = 0;
                int loopFlag = 0;
                int rcFlag = 0;
                // The low nibble of byte 6 decodes into three flags. Nibble values not listed
                // leave all three at 0.
                switch (data[position + 6] >> 0 & 15) {
                    case 3:
                        autoFlag = 1;
                        loopFlag = 0;
                        rcFlag = 0;
                        break;
                    case 5:
                        autoFlag = 1;
                        loopFlag = 1;
                        rcFlag = 0;
                        break;
                    case 6:
                        autoFlag = 0;
                        loopFlag = 1;
                        rcFlag = 0;
                        break;
                    case 11:
                        autoFlag = 0;
                        loopFlag = 0;
                        rcFlag = 1;
                        break;
                    case 12:
                        autoFlag = 1;
                        loopFlag = 0;
                        rcFlag = 1;
                        break;
                    case 13:
                        autoFlag = 0;
                        loopFlag = 1;
                        rcFlag = 1;
                        break;
                    case 14:
                        autoFlag = 1;
                        loopFlag = 1;
                        rcFlag = 1;
                }
                CanbusUtil.sendParam(20, autoFlag);
                CanbusUtil.sendParam(19, loopFlag);
                CanbusUtil.sendParam(18, rcFlag);
                // Reset before the high-nibble decode, because the flags would otherwise carry
                // over from the first decode.
                autoFlag = 0;
                loopFlag = 0;
                rcFlag = 0;
                switch (data[position + 6] >> 4 & 15) {
                    case 3:
                        autoFlag = 1;
                        loopFlag = 0;
                        rcFlag = 0;
                        break;
                    case 5:
                        autoFlag = 1;
                        loopFlag = 1;
                        rcFlag = 0;
                        break;
                    case 6:
                        autoFlag = 0;
                        loopFlag = 1;
                        rcFlag = 0;
                        break;
                    case 11:
                        autoFlag = 0;
                        loopFlag = 0;
                        rcFlag = 1;
                        break;
                    case 12:
                        autoFlag = 1;
                        loopFlag = 0;
                        rcFlag = 1;
                        break;
                    case 13:
                        autoFlag = 0;
                        loopFlag = 1;
                        rcFlag = 1;
                        break;
                    case 14:
                        autoFlag = 1;
                        loopFlag = 1;
                        rcFlag = 1;
                }
                CanbusUtil.sendParam(24, autoFlag);
                CanbusUtil.sendParam(23, loopFlag);
                CanbusUtil.sendParam(22, rcFlag);
                // Bytes 7 and 11 are sent whole as 0..255.
                CanbusUtil.sendParam(21, data[position + 7] & 0xFF);
                CanbusUtil.sendParam(44, data[position + 11] & 0xFF);

                // persist.fyt.reversetemp swaps which of bytes 8 and 9 feeds param 27 and which
                // feeds param 28. Raw values 254 and 255 are passed on as -2 and -3.
                int tempValue = SystemProperties.getBoolean("persist.fyt.reversetemp", false)
                        ? data[position + 9]
                        : data[position + 8];
                // The ternary yields a signed byte. Without this mask a raw 254 would be -2 and
                // would never match the 254 test.
                tempValue &= 0xFF;
                if (tempValue == 254) {
                    CanbusUtil.sendParam(27, -2);
                } else if (tempValue == 255) {
                    CanbusUtil.sendParam(27, -3);
                } else {
                    CanbusUtil.sendParam(27, tempValue);
                }

                int tempValue2 = SystemProperties.getBoolean("persist.fyt.reversetemp", false)
                        ? data[position + 8]
                        : data[position + 9];
                tempValue2 &= 0xFF;
                // Param 28 uses the same mapping as param 27: 254 becomes -2, 255 becomes -3, and
                // every other value is passed unchanged.
                if (tempValue2 == 254) {
                    CanbusUtil.sendParam(28, -2);
                } else if (tempValue2 == 255) {
                    CanbusUtil.sendParam(28, -3);
                } else {
                    CanbusUtil.sendParam(28, tempValue2);
                }

                // A raw value of 0 marks the temperature invalid. Otherwise the value is packed as
                // temp * 5 + 600, or as temp * 9 + 600 with bit 28 set. Raw 40 gives 800, or 960 |
                // 0x10000000.
                int temp = data[position + 13] & 0xFF;
                int unit = DataCanbus.DATA[37];
                if (temp == 0) {
                    HandlerMain.tempOut(0);
                } else {
                    int tempPacked;
                    // The ×5 form is used only when DATA[37] is non-zero and the temperature
                    // system property is not 1. If either condition fails, the ×9 form with bit 28
                    // set is used.
                    if (unit != 0 && SystemProperties.getInt("persist.fyt.temperature", 0) != 1) {
                        tempPacked = temp * 5 + 600;
                    } else {
                        // Addition binds tighter than OR, so the flag is ORed onto the finished
                        // sum.
                        tempPacked = temp * 9 + 600 | 0x10000000;
                    }
                    HandlerMain.tempOut(tempPacked);
                }
                break;
            }

            case 19: {
                // Big-endian fields. Bytes 0x01 and 0x2C give 300.
                CanbusUtil.sendParam(99, (data[position + 2] & 0xFF) << 8 | data[position + 3] & 0xFF);
                CanbusUtil.sendParam(100, (data[position + 4] & 0xFF) << 8 | data[position + 5] & 0xFF);
                // This is a three-byte field, so bytes 0x01, 0x00, 0x00 give 65536.
                CanbusUtil.sendParam(101, (data[position + 6] & 0xFF) << 16 | (data[position + 7] & 0xFF) << 8 | data[position + 8] & 0xFF);
                break;
            }
            case 20: {
                CanbusUtil.sendParam(102, (data[position + 2] & 0xFF) << 8 | data[position + 3] & 0xFF);
                // Byte 4 is a single unsigned byte.
                CanbusUtil.sendParam(103, data[position + 4] & 0xFF);
                CanbusUtil.sendParam(104, (data[position + 5] & 0xFF) << 16 | (data[position + 6] & 0xFF) << 8 | data[position + 7] & 0xFF);
                // Here the low byte comes from byte 9 and follows bytes 10 and 11. With byte 10 =
                // 0x00, byte 11 = 0x01 and byte 9 = 0x02, the value is 0x000102 = 258.
                CanbusUtil.sendParam(105, (data[position + 10] & 0xFF) << 16 | (data[position + 11] & 0xFF) << 8 | data[position + 9] & 0xFF);
                break;
            }
            case 21: {
                // Case 21 uses the same layout as case 20 but sends params 106 to 109, including
                // the byte 10, 11, 9 order of the last field.
                CanbusUtil.sendParam(106, (data[position + 2] & 0xFF) << 8 | data[position + 3] & 0xFF);
                CanbusUtil.sendParam(107, data[position + 4] & 0xFF);
                CanbusUtil.sendParam(108, (data[position + 5] & 0xFF) << 16 | (data[position + 6] & 0xFF) << 8 | data[position + 7] & 0xFF);
                CanbusUtil.sendParam(109, (data[position + 10] & 0xFF) << 16 | (data[position + 11] & 0xFF) << 8 | data[position + 9] & 0xFF);
                break;
            }
        }
    }

    @Override
    public void onRelease() {
        // Stops the clock sync, the ACC-on reset and any retry burst still running. It then
        // removes the display, volume and ID3 listeners that the default branch of onInit added.
        CanbusUtil.removeFromQueueJ(this.timeSyncTask);
        EventMain.NE_ACC_ON.removeNotify(this.resetTask);
        ControlHub.CanbusKeys.removeTask(this.retryTask);
        CanbusUtil.removeFromQueueJ(TypeWC2_Data.mCarDisNormal);

        EventSound.NE_VOL_SRC.removeNotify(TypeWC2_Data.mCarDisVolume);
        EventSound.NE_MUTE_SRC.removeNotify(TypeWC2_Data.mCarDisVolume);
        EventRadio.NE_RADIO_FREQ.removeNotify(TypeWC2_Data.mCarDisNormal);
        EventRadio.NE_RADIO_BAND.removeNotify(TypeWC2_Data.mCarDisNormal);

        EventMain.NE_ID3_TITLE.removeNotify(this.sendTaskB);
        EventMain.NE_ID3_ALBUM.removeNotify(this.sendTaskA);
    }

    /**
     * Builds a 35-slot frame: 227, 32 and the header, then up to 15 characters as big-endian
     * 16-bit values in slots 3..32. Unused slots stay 0, and null is sent as empty text. 'A'
     * becomes 0x00, 0x41.
     */
    public final void sendTextPacket(byte header, String text) {
        // Null becomes empty text, which sends the three header values followed by 32 zero slots.
        if (text == null) {
            text = "";
        }

        // The 35 slots are three header values, 30 slots for 15 characters, and two more that are
        // never written and stay 0.
        int[] payload = new int[35];
        payload[0] = 227;
        payload[1] = 32;
        // The byte is widened with sign extension, so header 0xE4 is stored in the int slot as
        // -28.
        payload[2] = header;

        // At most 15 characters, two bytes each
        int maxChars = text.length() > 15 ? 15 : text.length();
        int index = 0;
        while (index < maxChars) {
            // index counts chars, and only the low 16 bits of each code point are sent, high byte
            // first. A code point of 0x1234 gives 0x12, 0x34.
            int code = text.codePointAt(index);
            payload[index * 2 + 3] = code >> 8 & 0xFF;
            payload[index * 2 + 4] = code & 0xFF;
            ++index;
        }

        ToolkitDev.writeMcu(payload);
    }

    @Override
    public void register(IModuleCallback callback, int id, int mask) {
        // Ids outside 0..176 are ignored. 176 is the highest param id parseFrame sends, so every
        // id it can produce is covered.
        if (id >= 0 && id < 177) {
            // Only the stored DataCanbus.DATA value for the id is passed, and mask is never read.
            ModuleCallbackList.update(callback, id, DataCanbus.DATA[id]);
        }
    }

    /**
     * Raw levels 0..6 map to 0, 2, 4, 6, 7, 8, 9. Any other value, including 7 and above, maps to
     * 15.
     */
    public static int mapLevel(int value) {
        switch (value) {
            case 0:
                return 0;
            case 1:
                return 2;
            case 2:
                return 4;
            case 3:
                return 6;
            case 4:
                return 7;
            case 5:
                return 8;
            case 6:
                return 9;
            default:
                // Negative input also lands here. parseFrame always passes a masked value in
                // 0..255, so in practice 7..255 are the values that return 15.
                return 15;
        }
    }
}
