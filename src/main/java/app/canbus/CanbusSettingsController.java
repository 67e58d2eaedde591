/*
 * Translates between the application and MCU-side CAN data. cmd turns numbered commands into MCU
 * writes, parseFrame decodes incoming frames into parameter updates, key events, radar distances
 * and temperature, and register replies with stored slot values. onInit queues modeTask for every
 * source, queues clockTask only for source 65632, and hooks refreshTask to volume and mute
 * notifications; onRelease removes all of these. State kept between frames decides what is sent
 * next: the last key table index, the rear radar scale bytes, the last mode, and the last clock
 * minute and format.
 */
package app.canbus;

import util.ModuleCallbackList;

import dev.ToolkitDev;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.ToolkitApp;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import module.canbus.HandlerCanbus;
import module.canbus.analysis.TypeRzcData;
import module.sound.EventSound;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import module.main.HandlerMain;
import module.main.DataMain;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.TypeTemperture;

public class CanbusSettingsController extends BaseModule {
    /**
     * Index into codeTable of the last matched nonzero key code; it is kept when a later code is 0
     * or not in the table.
     */
    public int tableIndex;
    /**
     * Holds every key code byte from subfunction 18, including 0 and codes missing from codeTable.
     */
    public int lastCode = 0;
    /**
     * Pairs of an incoming key code and the value handed to HandlerAnalysis.keyEvent. Lookup is
     * linear and the first match wins; codes 19 and 23 both yield 3, and codes 18 and 24 both
     * yield 4.
     */
    public int[][] codeTable = {new int[]{1, 1}, new int[]{2, 21}, new int[]{3, 9}, new int[]{4, 64}, new int[]{5, 38}, new int[]{6, 11}, new int[]{7, 0}, new int[]{8, 13}, new int[]{17, 2}, new int[]{18, 4}, new int[]{19, 3}, new int[]{20, 7}, new int[]{21, 8}, new int[]{22, 12}, new int[]{23, 3}, new int[]{24, 4}, new int[]{48, 18}, new int[]{49, 26}};
    /**
     * Scale and limit bytes from the last rear radar frame, used to convert each rear sensor byte.
     */
    public int rawA = 0;
    public int rawB = 0;
    /**
     * Calls CarDisNormal2, then writes command 226 with 0 for source 720975 or with 1 for source
     * 786511; any other source gets no write.
     */
    public Runnable modeTask = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            TypeRzcData.CarDisNormal2();
            switch (CanBusState.lastSource) {
                case 720975:
                    ToolkitDev.writeMcu(227, 4, 226, 0);
                    break;
                case 786511:
                    ToolkitDev.writeMcu(227, 4, 226, 1);
                    break;
            }
        }
    };
    /**
     * Runs on each volume or mute source notification registered in onInit.
     */
    public Runnable refreshTask = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            TypeRzcData.CarDisVolume2();
        }
    };
    /**
     * Starting at 255 means the first setMode call with any mode other than 255 sends param 1015.
     */
    public int mode = 255;
    public int lastMode = 255;
    /**
     * Both start at -1, so the first clockTask run always sends the time.
     */
    public long lastMinute = -1;
    public int lastFormatC = -1;
    public Runnable clockTask = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            // Whole minutes since the epoch; the value changes once a minute, which the comparison
            // below detects.
            long minute = time.toMillis(false) / 60000;
            // Despite its name, hour holds the format flag: 0 for 24-hour and 1 for 12-hour.
            byte hour = (byte) (DateFormat.is24HourFormat(App.getInstance()) ? 0 : 1);
            // Runs within the same minute and format write nothing.
            if (CanbusSettingsController.this.lastMinute != minute || CanbusSettingsController.this.lastFormatC != hour) {
                CanbusSettingsController.this.lastMinute = minute;
                CanbusSettingsController.this.lastFormatC = hour;
                // Example: 12-hour format at 15:07 sends 3 | 128 = 131, then 7. Hours 0 to 12 pass
                // through unchanged, so midnight is sent as 0.
                int hr = time.hour;
                // Bit 7 flags the 12-hour format; the hour is then sent in 12-hour form.
                ToolkitDev.writeMcu(227, 5, 133, ((hour == 1 && hr > 12 ? hr - 12 : hr) & 127) | ((hour << 7) & 128), time.minute);
            }
        }
    };

    @Override // app.canbus.BaseModule
    public void onInit() {
        // ready stays 0 and packages stays null for every source but 65632.
        this.settings.ready = 0;
        if (CanBusState.lastSource == 65632) {
            this.settings.packages = new String[]{"com.valdetra.canbus"};
            this.settings.ready = 1;
            CanbusFactory.addToQueueJ(this.clockTask);
        } else {
            this.settings.packages = null;
        }
        this.settings.listenMode = 0;
        this.settings.useSettings = 1;
        this.settings.useLight = 1;
        this.settings.disabled = 0;
        // Volume and mute changes both run the same refresh task.
        EventSound.NE_VOL_SRC.addNotify(this.refreshTask, 1);
        EventSound.NE_MUTE_SRC.addNotify(this.refreshTask, 1);
        // modeTask is queued for every source, unlike the clock task.
        CanbusFactory.addToQueueJ(this.modeTask);
    }

    /**
     * Maps command codes to MCU writes; codes 0 to 5 need ints[0], and unknown codes send nothing.
     */
    @Override // app.canbus.BaseModule
    public void cmd(int code, int[] ints, float[] floats, String[] strings) {
        switch (code) {
            case 0:
                // Codes 0, 1 and 2 each set one bit (32, 64, 128) of command 6, with the other two
                // bits cleared. An ints value other than 0 or 1 sends nothing.
                if (ints[0] == 1) {
                    ToolkitDev.writeMcu(227, 4, 6, 32);
                    return;
                } else {
                    if (ints[0] == 0) {
                        ToolkitDev.writeMcu(227, 4, 6, 0);
                        return;
                    }
                    return;
                }
            case 1:
                if (ints[0] == 1) {
                    ToolkitDev.writeMcu(227, 4, 6, 64);
                    return;
                } else {
                    if (ints[0] == 0) {
                        ToolkitDev.writeMcu(227, 4, 6, 0);
                        return;
                    }
                    return;
                }
            case 2:
                if (ints[0] == 1) {
                    ToolkitDev.writeMcu(227, 4, 6, 128);
                    return;
                } else {
                    if (ints[0] == 0) {
                        ToolkitDev.writeMcu(227, 4, 6, 0);
                        return;
                    }
                    return;
                }
            case 3:
                // Codes 3 to 5 read two entries, so ints must hold at least two values.
                ToolkitDev.writeMcu(227, 5, 224, ints[0], ints[1]);
                return;
            case 4:
                ToolkitDev.writeMcu(227, 5, 6, ints[0], ints[1]);
                return;
            // Same write as code 4.
            case 5:
                ToolkitDev.writeMcu(227, 5, 6, ints[0], ints[1]);
                return;
            case 1003:
                // Sends a pulse on command 5: bit 7 is set, then cleared after a 200 ms sleep that
                // blocks the calling thread.
                ToolkitDev.writeMcu(227, 4, 5, 128);
                ToolkitApp.threadSleep(200);
                ToolkitDev.writeMcu(227, 4, 5, 0);
                return;
            default:
                return;
        }
    }

    /**
     * The type byte at head+1 selects the branch: -4 carries a subfunction at head+2 with data
     * from head+3, -3 is decoded unless lastSource is 655439, and other types are ignored. The
     * array must hold every index a branch reads, up to head+10 for subfunction 64.
     */
    @Override // app.canbus.BaseModule
    public void parseFrame(byte[] canData, int head, int used) {
        switch (canData[head + 1]) {
            case -4:
                switch (canData[head + 2]) {
                    // Mode frames apply only when enabled and when the source is 18, 65615 or
                    // 131151; the byte is passed unsigned.
                    case 17:
                        if (CanBusState.isEnabled() && (CanBusState.lastSource == 18 || CanBusState.lastSource == 65615 || CanBusState.lastSource == 131151)) {
                            setMode(canData[head + 3] & 255);
                            break;
                        }
                        break;
                    case 18:
                        if (!CanBusState.isEnabled()) {
                            return;
                        }
                        // Example: code 20 matches row 11, so keyEvent(7, 0) and then keyEvent(7,
                        // 1) are sent. Code 0, or a code absent from the table, leaves i at the
                        // table length and sends nothing.
                        int code = canData[head + 3] & 255;
                        this.lastCode = code;
                        int i = 0;
                        while (i < this.codeTable.length) {
                            if (code != this.codeTable[i][0]) {
                                i++;
                            } else {
                                if (code != 0) {
                                    this.tableIndex = i;
                                }
                                break;
                            }
                        }
                        if (code != 0 && i < this.codeTable.length) {
                            // Both calls go out in this order for every matched code.
                            HandlerAnalysis.keyEvent(this.codeTable[this.tableIndex][1], 0);
                            HandlerAnalysis.keyEvent(this.codeTable[this.tableIndex][1], 1);
                            break;
                        }
                        break;
                    case 33:
                        int pan2 = canData[head + 3];
                        // Bits 7 down to 0 of head+3 go to params 10, 11, 12, 53, 13, 14, 16 and
                        // 65.
                        CanbusFactory.sendParam(10, (pan2 >> 7) & 1);
                        CanbusFactory.sendParam(11, (pan2 >> 6) & 1);
                        CanbusFactory.sendParam(12, (pan2 >> 5) & 1);
                        CanbusFactory.sendParam(53, (pan2 >> 4) & 1);
                        CanbusFactory.sendParam(13, (pan2 >> 3) & 1);
                        CanbusFactory.sendParam(14, (pan2 >> 2) & 1);
                        CanbusFactory.sendParam(16, (pan2 >> 1) & 1);
                        CanbusFactory.sendParam(65, (pan2 >> 0) & 1);
                        boolean normal = false;
                        boolean eco = false;
                        boolean power = false;
                        // head+4 picks the flag set: 1 is eco, 2 is normal and eco, 3 is normal, 4
                        // is normal and power, 5 is power, 6 is eco and power, and 7 is all three;
                        // any other value clears all three. Normal, eco and power go to params 20,
                        // 19 and 18.
                        switch (canData[head + 4]) {
                            case 1:
                                eco = true;
                                break;
                            case 2:
                                normal = true;
                                eco = true;
                                break;
                            case 3:
                                normal = true;
                                break;
                            case 4:
                                normal = true;
                                power = true;
                                break;
                            case 5:
                                power = true;
                                break;
                            case 6:
                                eco = true;
                                power = true;
                                break;
                            case 7:
                                normal = true;
                                eco = true;
                                power = true;
                                break;
                        }
                        CanbusFactory.sendParam(20, normal ? 1 : 0);
                        CanbusFactory.sendParam(19, eco ? 1 : 0);
                        CanbusFactory.sendParam(18, power ? 1 : 0);
                        CanbusFactory.sendParam(21, canData[head + 5] & 255);
                        int temp1 = canData[head + 6] & 255;
                        int temp2 = canData[head + 7] & 255;
                        // When this persisted system property is true, the left and right bytes
                        // swap before decoding; it defaults to false.
                        if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                            temp1 = canData[head + 7] & 255;
                            temp2 = canData[head + 6] & 255;
                        }
                        // Bit 7 of head+8 selects the encoding. When set, 0 gives -2, 30 gives -3,
                        // 255 gives -1, and any other value becomes value*10+600, so 20 becomes
                        // 800. When clear, the markers are the same except 34 gives -3, and any
                        // other value becomes value*5+150, so 20 becomes 250.
                        if (((canData[head + 8] >> 7) & 1) == 1) {
                            switch (temp1) {
                                case 0:
                                    CanbusFactory.sendParam(27, -2);
                                    break;
                                case 30:
                                    CanbusFactory.sendParam(27, -3);
                                    break;
                                case 255:
                                    CanbusFactory.sendParam(27, -1);
                                    break;
                                default:
                                    CanbusFactory.sendParam(27, (temp1 * 10) + 600);
                                    break;
                            }
                            switch (temp2) {
                                case 0:
                                    CanbusFactory.sendParam(28, -2);
                                    break;
                                case 30:
                                    CanbusFactory.sendParam(28, -3);
                                    break;
                                case 255:
                                    CanbusFactory.sendParam(28, -1);
                                    break;
                                default:
                                    CanbusFactory.sendParam(28, (temp2 * 10) + 600);
                                    break;
                            }
                        } else {
                            switch (temp1) {
                                case 0:
                                    CanbusFactory.sendParam(27, -2);
                                    break;
                                case 34:
                                    CanbusFactory.sendParam(27, -3);
                                    break;
                                case 255:
                                    CanbusFactory.sendParam(27, -1);
                                    break;
                                default:
                                    CanbusFactory.sendParam(27, (temp1 * 5) + 150);
                                    break;
                            }
                            switch (temp2) {
                                case 0:
                                    CanbusFactory.sendParam(28, -2);
                                    break;
                                case 34:
                                    CanbusFactory.sendParam(28, -3);
                                    break;
                                case 255:
                                    CanbusFactory.sendParam(28, -1);
                                    break;
                                default:
                                    CanbusFactory.sendParam(28, (temp2 * 5) + 150);
                                    break;
                            }
                        }
                        break;
                    case 41:
                        // Passes the two unsigned bytes to HandguijNew5 together with fixed
                        // arguments.
                        HandlerCanbus.HandguijNew5(canData[head + 3] & 255, canData[head + 4] & 255, 7744, false, 5680);
                        break;
                    case 49:
                        // Bytes head+3 to head+7 go unsigned to params 103 to 107.
                        CanbusFactory.sendParam(103, canData[head + 3] & 255);
                        CanbusFactory.sendParam(104, canData[head + 4] & 255);
                        CanbusFactory.sendParam(105, canData[head + 5] & 255);
                        CanbusFactory.sendParam(106, canData[head + 6] & 255);
                        CanbusFactory.sendParam(107, canData[head + 7] & 255);
                        // Bit 7 of head+8 goes to param 108 as a one-element array, and bit 6 goes
                        // to param 109 as a plain value.
                        CanbusFactory.sendParamArray(108, new int[]{(canData[head + 8] >> 7) & 1});
                        CanbusFactory.sendParam(109, (canData[head + 8] >> 6) & 1);
                        break;
                    case 50:
                        // Rear radar updates only when enabled. The scale and limit bytes are
                        // stored in rawA and rawB before the four sensor bytes at head+5 to head+8
                        // are converted.
                        if (CanBusState.isEnabled()) {
                            this.rawA = canData[head + 3] & 255;
                            this.rawB = canData[head + 4] & 255;
                            HandlerMain.radarRl(TypeRzcData.CarGetRadarDistance(canData[head + 5], this.rawA, this.rawB));
                            HandlerMain.radarRml(TypeRzcData.CarGetRadarDistance(canData[head + 6], this.rawA, this.rawB));
                            HandlerMain.radarRmr(TypeRzcData.CarGetRadarDistance(canData[head + 7], this.rawA, this.rawB));
                            HandlerMain.radarRr(TypeRzcData.CarGetRadarDistance(canData[head + 8], this.rawA, this.rawB));
                        }
                        break;
                    case 51: {
                        // The bytes at head+5 to head+8 feed the Fl, Fml, Fmr and Fr slots in that
                        // order, whatever the local names say.
                        int scale = canData[head + 3] & 255;
                        int limit = canData[head + 4] & 255;
                        int frontLeft = canData[head + 5] & 255;
                        int frontRight = canData[head + 6] & 255;
                        int rearLeft = canData[head + 7] & 255;
                        int rearRight = canData[head + 8] & 255;
                        // Check the limits only when a value changed.
                        if ((CommandPackets.RadarFl != frontLeft || CommandPackets.RadarFml != frontRight || CommandPackets.RadarFmr != rearLeft
                                || CommandPackets.RadarFr != rearRight) && DataMain.sHostBackcar == 0) {
                            // With scale 0, all four values must be at least limit; otherwise all
                            // four must be 255. Example: scale 0, limit 10 and values 12, 15, 10,
                            // 11 pass, while a 9 in any slot calls radar(1) instead. The check
                            // runs only while sHostBackcar is 0.
                            boolean inRange = scale == 0
                                    ? frontLeft >= limit && frontRight >= limit && rearLeft >= limit && rearRight >= limit
                                    : frontLeft >= 255 && frontRight >= 255 && rearLeft >= 255 && rearRight >= 255;
                            if (inRange) {
                                // The countdown is scheduled only when sRadar is 1; otherwise an
                                // in-range change does nothing here.
                                if (DataMain.sRadar == 1) {
                                    CommandPackets.radarnum = 1;
                                    CanbusKeys.schedule(CommandPackets.countdownTask);
                                }
                            } else {
                                HandlerMain.radar(1);
                            }
                        }
                        // Stored after the check so the next frame compares against this one,
                        // which makes the check fire once per change.
                        CommandPackets.RadarFl = frontLeft;
                        CommandPackets.RadarFml = frontRight;
                        CommandPackets.RadarFmr = rearLeft;
                        CommandPackets.RadarFr = rearRight;
                        // Distances are converted and published on every frame, changed or not.
                        HandlerMain.radarFl(TypeRzcData.CarGetRadarDistance(canData[head + 5], scale, limit));
                        HandlerMain.radarFml(TypeRzcData.CarGetRadarDistance(canData[head + 6], scale, limit));
                        HandlerMain.radarFmr(TypeRzcData.CarGetRadarDistance(canData[head + 7], scale, limit));
                        HandlerMain.radarFr(TypeRzcData.CarGetRadarDistance(canData[head + 8], scale, limit));
                        break;
                    }
                    case 64:
                        int pan1 = canData[head + 3] & 255;
                        // Bits 7 and 6 go to params 1 and 2, swapped when reverseFlag is nonzero.
                        if (CanBusState.reverseFlag == 0) {
                            CanbusFactory.sendParam(1, (pan1 >> 7) & 1);
                            CanbusFactory.sendParam(2, (pan1 >> 6) & 1);
                        } else {
                            CanbusFactory.sendParam(2, (pan1 >> 7) & 1);
                            CanbusFactory.sendParam(1, (pan1 >> 6) & 1);
                        }
                        // Bits 5, 4, 3 and 2 go to params 3, 4, 5 and 0, and bit 0 goes to param
                        // 102.
                        CanbusFactory.sendParam(3, (pan1 >> 5) & 1);
                        CanbusFactory.sendParam(4, (pan1 >> 4) & 1);
                        CanbusFactory.sendParam(5, (pan1 >> 3) & 1);
                        CanbusFactory.sendParam(0, (pan1 >> 2) & 1);
                        CanbusFactory.sendParam(102, canData[head + 3] & 1);
                        CanbusFactory.sendParam(98, canData[head + 4] & 255);
                        // Three big-endian 16-bit values come from the byte pairs at head+5,
                        // head+7 and head+9. The 65280 mask drops sign extension of the high byte,
                        // so 0x01 and 0x2C give 300.
                        CanbusFactory.sendParam(99, ((canData[head + 5] << 8) & 65280) | (canData[head + 6] & 255));
                        CanbusFactory.sendParam(100, ((canData[head + 7] << 8) & 65280) | (canData[head + 8] & 255));
                        CanbusFactory.sendParam(101, ((canData[head + 9] << 8) & 65280) | (canData[head + 10] & 255));
                        break;
                    default:
                        break;
                }
                break;
            case -3:
                // The whole frame is skipped for source 655439.
                if (CanBusState.lastSource != 655439) {
                    byte low = canData[head + 2];
                    int highTemp = canData[head + 4];
                    // lowTemp is the low nibble of head+5 and is added as the ones digit below.
                    byte lowTemp = (byte) (canData[head + 5] & 15);
                    // Param 27 is sent only when bit 7 of head+4 is clear. A low of -2 gives -1,
                    // -1 gives -3 and 0 gives -2; otherwise the result is unsigned low*10+lowTemp,
                    // so 23 and 5 give 235. These markers differ from the -4 frame's.
                    if ((highTemp & 128) == 0) {
                        switch (low) {
                            case -2:
                                CanbusFactory.sendParam(27, -1);
                                break;
                            case -1:
                                CanbusFactory.sendParam(27, -3);
                                break;
                            case 0:
                                CanbusFactory.sendParam(27, -2);
                                break;
                            default:
                                CanbusFactory.sendParam(27, (low & 255) * 10 + lowTemp);
                                break;
                        }
                    }
                    int time = canData[head + 3];
                    // Bits 7 down to 0 of head+3 go to params 12, 65, 16, 20, 19, 13, 52 and 11.
                    CanbusFactory.sendParam(12, (time >> 7) & 1);
                    CanbusFactory.sendParam(65, (time >> 6) & 1);
                    CanbusFactory.sendParam(16, (time >> 5) & 1);
                    CanbusFactory.sendParam(20, (time >> 4) & 1);
                    CanbusFactory.sendParam(19, (time >> 3) & 1);
                    CanbusFactory.sendParam(13, (time >> 2) & 1);
                    CanbusFactory.sendParam(52, (time >> 1) & 1);
                    CanbusFactory.sendParam(11, (time >> 0) & 1);
                    // The low nibble of head+4 goes to param 21 whether or not bit 7 of that byte
                    // is set.
                    CanbusFactory.sendParam(21, highTemp & 15);
                    if (CanBusState.isEnabled()) {
                        // Passes the raw signed bytes, and only when enabled.
                        TypeTemperture.temperture(low, (byte) highTemp, lowTemp);
                    }
                    break;
                }
                break;
        }
    }

    @Override // app.canbus.BaseModule
    public void onRelease() {
        // Removes everything onInit added; clockTask is removed for every source.
        CanbusFactory.removeFromQueueJ(this.clockTask);
        EventSound.NE_VOL_SRC.removeNotify(this.refreshTask);
        EventSound.NE_MUTE_SRC.removeNotify(this.refreshTask);
        CanbusFactory.removeFromQueueJ(this.modeTask);
    }

    @Override // app.canbus.BaseModule
    public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) {
        // Always returns null.
        return null;
    }

    /**
     * Sends param 1015 only when the mode differs from the previous call: 1 for mode 1, and 0 for
     * anything else. Example: modes 1, 1, 3 send 1, then nothing, then 0.
     */
    public void setMode(int mode) {
        boolean needSend;
        this.mode = mode;
        if (this.mode == 1) {
            needSend = true;
        } else {
            needSend = false;
        }
        if (this.lastMode != mode) {
            if (needSend) {
                CanbusFactory.sendParam(1015, 1);
            } else {
                CanbusFactory.sendParam(1015, 0);
            }
        }
        this.lastMode = this.mode;
    }

    @Override // app.canbus.BaseModule
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Codes outside 0 to 109 are ignored without a reply. slotValues is read only within that
        // range.
        if (updateCode >= 0 && updateCode < 110) {
            // Replies through ModuleCallbackList.update with the current slot value for the code.
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }
}
