/*
 * Turns raw frames from the car's bus into UI parameters, radar and temperature updates and system
 * key events, and turns UI commands back into MCU writes. parseFrame switches on the first byte of
 * each frame and reads fields from pos+2 onward, forwarding each one through
 * CanbusFactory.sendParam under a numeric id or through HandlerMain. onInit must run first: it
 * reads the car type, hooks the ACC-on event, queues the clock sync and restores four persisted
 * settings through their setters. onRelease undoes the hook and the queued task. The four settings
 * live in static fields, so every instance shares them, and each setter both publishes its value
 * and persists it when it changes.
 */
package app.canbus;

import android.content.Intent;
import android.os.SystemProperties;
import android.text.format.Time;

import app.App;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import module.canbus.analysis.Type1Xp1Data;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import dev.ToolkitDev;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import util.SharedPreferencesHelper;
import module.canbus.DataCanbus;
import util.ModuleCallbackList;

/**
 * Fills in BaseModule's hooks (onInit, cmd, get, parseFrame, onRelease, register) and its settings
 * object.
 */
public class CarStatusHandler extends BaseModule {
    /**
     * Holds the upper 16 bits of DataCanbus.sCanbusId and is set in onInit.
     */
    public int carType;
    // Pairs of (key code from the car, key id sent to the system)
    public int[][] mapping;
    /**
     * Preference keys 1 to 4 for the persisted mode, level, option and value; the setters and
     * onInit use the same numbers as literals.
     */
    public final int keyMode;
    public final int keyLevel;
    public final int keyOption;
    public final int keyValue;
    /**
     * Last source byte seen in frame 98; it starts at 0, so the first nonzero source counts as a
     * change.
     */
    public int lastType = 0;
    /**
     * Row in mapping of the key currently held down, or 255 when none is held; the release branch
     * of frame 32 relies on this sentinel.
     */
    public int selectedIndex = 255;
    /**
     * Raw key code from the latest frame 32.
     */
    public int statusCode = 0;
    public SharedPreferencesHelper prefs;
    /**
     * Sends the current local hour and minute to the MCU; onInit queues it and onRelease removes
     * it.
     */
    public Runnable timeSyncTask;

    /**
     * These are static, so all instances share them; the setters update them and onInit reloads
     * them from prefs.
     */
    public static int mode = 0;
    public static int level = 0;
    public static int option = 0;
    public static int value = 0;

    public CarStatusHandler() {
        // Codes 21 and 22 both map to key 1; a lookup stops at the first matching row, so each
        // code resolves to exactly one row.
        this.mapping = new int[][]{new int[]{1, 7}, new int[]{2, 8}, new int[]{7, 2}, new int[]{8, 13}, new int[]{9, 18}, new int[]{10, 26}, new int[]{19, 3}, new int[]{20, 4}, new int[]{21, 1}, new int[]{22, 1}, new int[]{23, 54}, new int[]{24, 5}, new int[]{135, 12}};
        this.keyMode = 1;
        this.keyLevel = 2;
        this.keyOption = 3;
        this.keyValue = 4;
        this.prefs = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
        this.timeSyncTask = new Runnable() {
            @Override
            public void run() {
                // Uses the device's current time zone; only hour and minute are sent, each cast to
                // a byte (0 to 23 and 0 to 59 both fit).
                Time time = new Time(Time.getCurrentTimezone());
                time.setToNow();
                ToolkitDev.writeMcu(227, -58, 6, 0, 0, 0, (byte) time.hour, (byte) time.minute, 0);
            }
        };
    }

    @Override
    public void onInit() {
        // The shift and mask keep the high 16 bits, e.g. an id of 0x00050012 gives 5.
        this.carType = (DataCanbus.sCanbusId >> 16) & 65535;
        // Registers repeatStartTask to run on ACC on; onRelease removes it again.
        EventMain.NE_ACC_ON.addNotify(CommandPackets.repeatStartTask, 1);
        // Display flags turn the radar, air and door views on and the tire, track and car info
        // views off.
        this.settings.packages = new String[]{"com.valdetra.canbus"};
        this.settings.showRadar = 1;
        this.settings.showAir = 1;
        this.settings.showDoor = 1;
        this.settings.showTire = 0;
        this.settings.showTrack = 0;
        this.settings.showCarInfo = 0;
        // Queues the clock sync; onRelease removes it using the same reference.
        CanbusFactory.addToQueueJ(this.timeSyncTask);
        this.prefs.addTick();
        // Restores each setting with a default of 0; the setters also publish it, and no write
        // back happens unless clamping changed the stored value.
        setMode(this.prefs.get(1, 0));
        setLevel(this.prefs.get(2, 0));
        setOption(this.prefs.get(3, 0));
        setValue(this.prefs.get(4, 0));
    }

    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] values) {
        // Commands 0 to 2 pass ints[0] and ints[1] straight to the MCU under different command
        // bytes. Command 3 picks a setter by ints[0] (1 mode, 2 level, 3 option, 4 value) and
        // passes it ints[1]. ints must hold at least two entries for any of these commands.
        switch (what) {
            case 0:
                ToolkitDev.writeMcu(227, 132, 2, ints[0], ints[1]);
                return;
            case 1:
                ToolkitDev.writeMcu(227, 198, 2, ints[0], ints[1]);
                return;
            case 2:
                ToolkitDev.writeMcu(227, 144, 2, ints[0], ints[1]);
                return;
            case 3:
                switch (ints[0]) {
                    case 1:
                        setMode(ints[1]);
                        return;
                    case 2:
                        setLevel(ints[1]);
                        return;
                    case 3:
                        setOption(ints[1]);
                        return;
                    case 4:
                        setValue(ints[1]);
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] values) {
        // Always returns null, so this module answers no queries.
        return null;
    }

    @Override
    public void parseFrame(byte[] datas, int pos, int len) {
        // Switches on the command byte at pos; field data start at pos+2, and bytes are masked
        // with 255 where they must be read unsigned.
        switch (datas[pos]) {
            case 29:
                // When all four front readings are 0, the radar view is hidden.
                if ((datas[pos + 2] & 255) == 0 && (datas[pos + 3] & 255) == 0 && (datas[pos + 4] & 255) == 0 && (datas[pos + 5] & 255) == 0) {
                    HandlerMain.radar(0);
                } else if ((CommandPackets.RadarFl != (datas[pos + 2] & 255) || CommandPackets.RadarFml != (datas[pos + 3] & 255) || CommandPackets.RadarFmr != (datas[pos + 4] & 255) || CommandPackets.RadarFr != (datas[pos + 5] & 255)) && DataMain.sHostBackcar == 0) {
                    HandlerMain.radar(1);
                    CommandPackets.radarnum = 4;
                    CanbusKeys.post(CommandPackets.countdownTask);
                }
                // The readings are stored after the comparison, so the next frame is compared
                // against these values.
                CommandPackets.RadarFl = datas[pos + 2] & 255;
                CommandPackets.RadarFml = datas[pos + 3] & 255;
                CommandPackets.RadarFmr = datas[pos + 4] & 255;
                CommandPackets.RadarFr = datas[pos + 5] & 255;
                // The raw signed bytes, not the masked values, go to CarGetRadarDistance.
                HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance(datas[pos + 2]));
                HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(datas[pos + 3]));
                HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(datas[pos + 4]));
                HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(datas[pos + 5]));
                return;
            case 30:
                // Rear readings only update distances; they never show or hide the radar view.
                HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(datas[pos + 2]));
                HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(datas[pos + 3]));
                HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(datas[pos + 4]));
                HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(datas[pos + 5]));
                return;
            case 32:
                int code = datas[pos + 2] & 255;
                int state = datas[pos + 3] & 255;
                this.statusCode = code;
                // Linear search for the code; if the code is absent, index ends at mapping.length.
                // No row has code 0, so a code of 0 leaves selectedIndex untouched.
                int index = 0;
                while (index < this.mapping.length) {
                    if (this.statusCode == this.mapping[index][0]) {
                        if (this.statusCode != 0) {
                            this.selectedIndex = index;
                        }
                        break;
                    }
                    index++;
                }
                // State 1 is a press and sends the mapped key with 0, e.g. code 9 sends key 18.
                // Unmapped codes send nothing.
                if (state == 1) {
                    if (index < this.mapping.length) {
                        CanbusKeys.sendKey(this.mapping[index][1], 0);
                        return;
                    }
                    return;
                } else if (state == 0) {
                    if (this.selectedIndex < this.mapping.length && this.selectedIndex != 255) {
                        CanbusKeys.sendKey(this.mapping[this.selectedIndex][1], 1);
                    }
                    this.selectedIndex = 255;
                    return;
                } else {
                    return;
                }
            case 36:
                byte doors = datas[pos + 2];
                // Bits 6 and 7 go to params 1 and 2, swapped when the driver sits on the right.
                // For example, doors 0x40 sets param 1 to 1 with the driver on the left and param
                // 2 to 1 with the driver on the right.
                if (DataCanbus.sDriverOnRight == 0) {
                    CanbusFactory.sendParam(1, (doors >> 6) & 1);
                    CanbusFactory.sendParam(2, (doors >> 7) & 1);
                } else {
                    CanbusFactory.sendParam(1, (doors >> 7) & 1);
                    CanbusFactory.sendParam(2, (doors >> 6) & 1);
                }
                // Bits 4, 5 and 3 go to params 3, 4 and 5 whichever side the driver is on.
                CanbusFactory.sendParam(3, (doors >> 4) & 1);
                CanbusFactory.sendParam(4, (doors >> 5) & 1);
                CanbusFactory.sendParam(5, (doors >> 3) & 1);
                return;
            case 40:
                // Single flag bits of byte 2; params 10 and 77 are sent as one-element arrays.
                CanbusFactory.sendParam(10, new int[]{(datas[pos + 2] >> 7) & 1});
                CanbusFactory.sendParam(11, (datas[pos + 2] >> 6) & 1);
                CanbusFactory.sendParam(12, (datas[pos + 2] >> 5) & 1);
                CanbusFactory.sendParam(13, (datas[pos + 2] >> 3) & 1);
                CanbusFactory.sendParam(65, (datas[pos + 2] >> 1) & 1);
                CanbusFactory.sendParam(16, (datas[pos + 2] >> 0) & 1);
                // Param 77 takes the top three bits of byte 3 (0 to 7), and param 21 takes its low
                // four bits (0 to 15).
                CanbusFactory.sendParam(77, new int[]{(datas[pos + 3] >> 5) & 7});
                CanbusFactory.sendParam(18, (datas[pos + 3] >> 7) & 1);
                CanbusFactory.sendParam(19, (datas[pos + 3] >> 6) & 1);
                CanbusFactory.sendParam(20, (datas[pos + 3] >> 5) & 1);
                CanbusFactory.sendParam(21, (datas[pos + 3] >> 0) & 15);
                // The system property swaps which of params 27 and 28 gets byte 4 and which gets
                // byte 5. Each byte maps the same way either way: 0 becomes -2, 255 becomes -3,
                // 127 becomes -1, and any other value is sent as it is.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    if ((datas[pos + 4] & 255) == 0) {
                        CanbusFactory.sendParam(28, -2);
                    } else if ((datas[pos + 4] & 255) == 255) {
                        CanbusFactory.sendParam(28, -3);
                    } else if ((datas[pos + 4] & 255) == 127) {
                        CanbusFactory.sendParam(28, -1);
                    } else {
                        CanbusFactory.sendParam(28, datas[pos + 4] & 255);
                    }
                    if ((datas[pos + 5] & 255) == 0) {
                        CanbusFactory.sendParam(27, -2);
                        return;
                    } else if ((datas[pos + 5] & 255) == 255) {
                        CanbusFactory.sendParam(27, -3);
                        return;
                    } else if ((datas[pos + 5] & 255) == 127) {
                        CanbusFactory.sendParam(27, -1);
                        return;
                    } else {
                        CanbusFactory.sendParam(27, datas[pos + 5] & 255);
                        return;
                    }
                } else {
                    if ((datas[pos + 4] & 255) == 0) {
                        CanbusFactory.sendParam(27, -2);
                    } else if ((datas[pos + 4] & 255) == 255) {
                        CanbusFactory.sendParam(27, -3);
                    } else if ((datas[pos + 4] & 255) == 127) {
                        CanbusFactory.sendParam(27, -1);
                    } else {
                        CanbusFactory.sendParam(27, datas[pos + 4] & 255);
                    }
                    if ((datas[pos + 5] & 255) == 0) {
                        CanbusFactory.sendParam(28, -2);
                        return;
                    } else if ((datas[pos + 5] & 255) == 255) {
                        CanbusFactory.sendParam(28, -3);
                        return;
                    } else if ((datas[pos + 5] & 255) == 127) {
                        CanbusFactory.sendParam(28, -1);
                        return;
                    } else {
                        CanbusFactory.sendParam(28, datas[pos + 5] & 255);
                        return;
                    }
                }
            case 41:
                // Passes the two raw bytes at pos+2 and pos+3, with false and 480, to
                // CanbusFactory's signed 16-bit steering conversion.
                CanbusFactory.sendSteerAngleSigned16(datas[pos + 2], datas[pos + 3], false, 480);
                return;
            case 48:
                // Decodes len-2 bytes from pos+2 with the platform default charset, so len counts
                // two bytes before the text.
                CanbusFactory.setDisplayName(new String(datas, pos + 2, len - 2));
                return;
            case 49:
                // Seven unsigned bytes; the seventh goes to param 136 rather than continuing the
                // run of ids.
                CanbusFactory.sendParam(98, datas[pos + 2] & 255);
                CanbusFactory.sendParam(99, datas[pos + 3] & 255);
                CanbusFactory.sendParam(100, datas[pos + 4] & 255);
                CanbusFactory.sendParam(101, datas[pos + 5] & 255);
                CanbusFactory.sendParam(102, datas[pos + 6] & 255);
                CanbusFactory.sendParam(103, datas[pos + 7] & 255);
                CanbusFactory.sendParam(136, datas[pos + 8] & 255);
                return;
            case 53:
                // Six big-endian 16-bit words with the high byte first, e.g. 0x01 then 0x2C gives
                // 300. The 65280 mask strips the sign bits that shifting a negative byte would
                // add.
                CanbusFactory.sendParam(104, (((datas[pos + 2] << 8) & 65280) | (datas[pos + 3] & 255)));
                CanbusFactory.sendParam(105, (((datas[pos + 4] << 8) & 65280) | (datas[pos + 5] & 255)));
                CanbusFactory.sendParam(106, (((datas[pos + 6] << 8) & 65280) | (datas[pos + 7] & 255)));
                CanbusFactory.sendParam(107, (((datas[pos + 8] << 8) & 65280) | (datas[pos + 9] & 255)));
                CanbusFactory.sendParam(108, (((datas[pos + 10] << 8) & 65280) | (datas[pos + 11] & 255)));
                CanbusFactory.sendParam(109, (((datas[pos + 12] << 8) & 65280) | (datas[pos + 13] & 255)));
                // Param 110 takes byte 15; the temperature comes from byte 14 below.
                CanbusFactory.sendParam(110, (datas[pos + 15] & 255));
                // Bit 7 marks a negative value; the result is scaled by 10 around an offset of 1000
                int temp = datas[pos + 14] & 255;
                // For example, 0x85 gives 1000 - 50 = 950 and 0x05 gives 1050, while 0x80 and 0x00
                // both give 1000.
                if ((temp & 128) != 0) {
                    temp = 1000 - ((temp & 127) * 10);
                } else {
                    temp = 1000 + (temp * 10);
                }
                HandlerMain.tempOut(temp);
                return;
            case 56:
                // Bit fields of bytes 2 and 3: param 112 is three bits wide (0 to 7) and param 115
                // is two bits wide (0 to 3).
                CanbusFactory.sendParam(111, new int[]{(datas[pos + 2] >> 7) & 1});
                CanbusFactory.sendParam(112, (datas[pos + 2] >> 4) & 7);
                CanbusFactory.sendParam(113, (datas[pos + 2] >> 3) & 1);
                CanbusFactory.sendParam(114, (datas[pos + 2] >> 2) & 1);
                CanbusFactory.sendParam(115, (datas[pos + 2] >> 0) & 3);
                CanbusFactory.sendParam(116, new int[]{(datas[pos + 3] >> 7) & 1});
                CanbusFactory.sendParam(117, (datas[pos + 3] >> 6) & 1);
                return;
            case 98:
                // Every frame sends the source byte to param 118 as a one-element array.
                int[] source = new int[1];
                source[0] = datas[pos + 2] & 255;
                CanbusFactory.sendParam(118, source);
                // These actions run only when the source byte changes, so repeated frames do not
                // relaunch activities. Source 3 while app id 13 is active sends key 5 pressed and
                // released and resets the app id to 0. Source 1 opens the radio screen and source
                // 2 opens the CD screen.
                if (this.lastType != (datas[pos + 2] & 255)) {
                    this.lastType = datas[pos + 2] & 255;
                    if (this.lastType == 3 && DataMain.sAppId == 13) {
                        CanbusKeys.sendKey(5, 0);
                        CanbusKeys.sendKey(5, 1);
                        DataMain.sCmd.appId(0);
                    } else if (this.lastType == 1) {
                        startRadioActivity();
                    } else if (this.lastType == 2) {
                        startCdActivity();
                    }
                }
                switch (datas[pos + 2] & 255) {
                    case 1:
                        // Sub-byte 0 carries param 119, three bit fields of byte 5, and a
                        // little-endian word in bytes 6 and 7 with the low byte first, e.g. 0x2C
                        // then 0x01 gives 300.
                        if ((datas[pos + 3] & 255) == 0) {
                            CanbusFactory.sendParam(119, datas[pos + 4] & 255);
                            CanbusFactory.sendParam(128, new int[]{(datas[pos + 5] >> 7) & 1});
                            CanbusFactory.sendParam(129, (datas[pos + 5] >> 5) & 1);
                            CanbusFactory.sendParam(127, (datas[pos + 5] >> 0) & 15);
                            CanbusFactory.sendParam(120, new int[]{(datas[pos + 6] & 255) | ((datas[pos + 7] << 8) & 65280)});
                        } else if ((datas[pos + 3] & 255) == 1) {
                            CanbusFactory.sendParam(121, (((datas[pos + 6] << 8) & 65280) | (datas[pos + 5] & 255)));
                            CanbusFactory.sendParam(122, (((datas[pos + 8] << 8) & 65280) | (datas[pos + 7] & 255)));
                            CanbusFactory.sendParam(123, (((datas[pos + 10] << 8) & 65280) | (datas[pos + 9] & 255)));
                            CanbusFactory.sendParam(124, (((datas[pos + 12] << 8) & 65280) | (datas[pos + 11] & 255)));
                            CanbusFactory.sendParam(125, (((datas[pos + 14] << 8) & 65280) | (datas[pos + 13] & 255)));
                            CanbusFactory.sendParam(126, new int[]{(datas[pos + 15] & 255) | ((datas[pos + 16] << 8) & 65280)});
                        }
                        return;
                    case 2:
                        // Source 2 sends the low nibble of byte 4, the high and low nibbles of
                        // byte 5, a little-endian word from bytes 6 and 7, and two plain bytes.
                        CanbusFactory.sendParam(130, (datas[pos + 4] >> 0) & 15);
                        CanbusFactory.sendParam(131, new int[]{(datas[pos + 5] >> 4) & 15});
                        CanbusFactory.sendParam(132, (datas[pos + 5] >> 0) & 15);
                        CanbusFactory.sendParam(133, (((datas[pos + 7] << 8) & 65280) | (datas[pos + 6] & 255)));
                        CanbusFactory.sendParam(134, datas[pos + 8] & 255);
                        CanbusFactory.sendParam(135, datas[pos + 9] & 255);
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    @Override
    public void onRelease() {
        // Removes onInit's ACC-on hook and the queued clock sync, and also removes repeatTask from
        // CanbusKeys.
        EventMain.NE_ACC_ON.removeNotify(CommandPackets.repeatStartTask);
        CanbusKeys.remove(CommandPackets.repeatTask);
        CanbusFactory.removeFromQueueJ(this.timeSyncTask);
    }

    public final void startCdActivity() {
        // Launch failures are printed and swallowed, so a missing activity does not interrupt
        // frame parsing.
        try {
            Intent intent = new Intent();
            intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.ford.LZSubaruCarCd");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.setFlags(268435456);
            App.getInstance().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void startRadioActivity() {
        // Same launch pattern as startCdActivity, with a different target activity.
        try {
            Intent intent = new Intent();
            intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.ford.LZSubaruCarRadioAct");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.setFlags(268435456);
            App.getInstance().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike mode and level, option is not clamped; it is published as param 139 and written to
     * key 3 only when it differs from the stored value.
     */
    public final void setOption(int option) {
        CarStatusHandler.option = option;
        CanbusFactory.sendParam(139, CarStatusHandler.option);
        if (this.prefs.get(3, 0) != CarStatusHandler.option) {
            this.prefs.putDelay(3, CarStatusHandler.option);
        }
    }

    public final void setMode(int mode) {
        // Clamps to 0 or 1, so 5 becomes 1 and -2 becomes 0, before publishing as param 137 and
        // persisting under key 1.
        if (mode < 0) {
            mode = 0;
        } else if (mode > 1) {
            mode = 1;
        }
        CarStatusHandler.mode = mode;
        CanbusFactory.sendParam(137, CarStatusHandler.mode);
        if (this.prefs.get(1, 0) != CarStatusHandler.mode) {
            this.prefs.putDelay(1, CarStatusHandler.mode);
        }
    }

    public final void setLevel(int level) {
        // Clamps to 0 through 2, so 7 becomes 2, then publishes as param 138 and persists under
        // key 2.
        if (level < 0) {
            level = 0;
        } else if (level > 2) {
            level = 2;
        }
        CarStatusHandler.level = level;
        CanbusFactory.sendParam(138, CarStatusHandler.level);
        if (this.prefs.get(2, 0) != CarStatusHandler.level) {
            this.prefs.putDelay(2, CarStatusHandler.level);
        }
    }

    public final void setValue(int value) {
        // Not clamped; it is published as param 140 and persisted under key 4 only when it
        // changed.
        CarStatusHandler.value = value;
        CanbusFactory.sendParam(140, CarStatusHandler.value);
        if (this.prefs.get(4, 0) != CarStatusHandler.value) {
            this.prefs.putDelay(4, CarStatusHandler.value);
        }
    }

    @Override
    public void register(IModuleCallback callback, int what, int mask) {
        // For ids 0 to 140, the new callback receives the current DATA entry at once; this method
        // does nothing for any other id.
        if (what >= 0 && what < 141) {
            ModuleCallbackList.update(callback, what, DataCanbus.DATA[what]);
        }
    }
}
