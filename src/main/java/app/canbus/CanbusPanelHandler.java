/*
 * Decodes incoming byte frames, dispatched on their type byte, into numbered parameters through
 * CanbusFactory.sendParam, key events through CanbusKeys, and radar, temperature and knob calls on
 * HandlerMain. In the other direction, cmd, sendState, sendModeCode, updateDisplay and the
 * Runnables build packets that all start with 227 and go out through ToolkitDev.writeMcu. Key
 * decoding keeps state between frames: a press frame records a table index in selectedIndexA,
 * selectedIndexB or selectedIndexD, and the later release frame sends the release for that stored
 * index and then clears it to 255. lastLevelA, lastLevelB and lastKnobValue hold the previous
 * level and knob readings, so each new frame becomes relative up or down steps. onInit registers
 * the ACC-on task and the clock task, and onRelease removes both; the ACC-on task zeroes the level
 * baselines and starts a countdown task that sends a command chosen by lock state.
 */
package app.canbus;
import module.canbus.HandlerCanbus;
import module.canbus.DataCanbus;
import module.dvd.DataDvd;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.DataApp;
import app.ObjApp;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import app.canbus2.CanbusKeys;
import dev.ToolkitDev;
import module.radio.DataRadio;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import util.JumpPage;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;

public class CanbusPanelHandler extends BaseModule {
    /**
     * State byte of the last key-57 frame of type 17, updated only for that key.
     */
    public int lastStatus;
    /**
     * Knob position from the previous type-116 frame. It starts at 0, so the first frame with any
     * nonzero position already produces one roll step.
     */
    public int lastKnobValue;
    /**
     * Key code of the latest type-116 frame with bit 7 forced on, so raw 0 becomes 128, the
     * release marker, and raw 9 becomes 137.
     */
    public int currentCodeB;
    /**
     * Unsigned key code of the latest type-17 frame, looked up in value.
     */
    public int lastKeyCode;
    /**
     * Unsigned key code of the latest type-33 frame, looked up in valueD.
     */
    public int curCode;
    /**
     * Index into value of the key held through a type-17 frame, with 255 meaning none is held. The
     * release frame uses this stored index rather than its own code, then puts 255 back.
     */
    public int selectedIndexA = 255;
    /**
     * Same role as selectedIndexA for type-33 frames, indexing valueD.
     */
    public int selectedIndexB = 255;
    public int selectedIndexC = 255;
    public int extra_type = 0;
    /**
     * Same role as selectedIndexA for type-116 frames, indexing value.
     */
    public int selectedIndexD = 255;
    /**
     * Pairs of {incoming key code, key code passed to CanbusKeys.sendKeyCode}. Lookups scan from
     * the start and stop at the first match, so a code listed twice always resolves to its first
     * entry. Entries 129 and up are reached by type-116 frames, whose code gets bit 7 set; raw
     * 0x0A becomes 138, which maps to 6.
     */
    public int[][] value = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 12}, new int[]{4, 13}, new int[]{5, 18}, new int[]{6, 26}, new int[]{8, 3}, new int[]{9, 4}, new int[]{10, 2}, new int[]{11, 2}, new int[]{12, 2}, new int[]{15, 29}, new int[]{23, 1}, new int[]{80, -1}, new int[]{129, 7}, new int[]{130, 8}, new int[]{131, 3}, new int[]{132, 4}, new int[]{137, 29}, new int[]{138, 6}, new int[]{139, 55}, new int[]{140, 21}, new int[]{141, 1}, new int[]{13, 3}, new int[]{14, 4}, new int[]{23, 1}, new int[]{193, 25}, new int[]{194, 3}, new int[]{195, 4}, new int[]{196, 29}, new int[]{197, 73}, new int[]{198, 6}, new int[]{199, 21}, new int[]{200, 54}, new int[]{201, 12}, new int[]{202, 40}, new int[]{203, 41}, new int[]{204, 42}, new int[]{205, 43}, new int[]{206, 44}, new int[]{207, 45}, new int[]{208, 36}, new int[]{209, 1}, new int[]{210, 1}, new int[]{211, 56}, new int[]{212, 38}, new int[]{213, 6}, new int[]{214, 38}, new int[]{215, 7}, new int[]{216, 8}, new int[]{217, 3}, new int[]{218, 4}, new int[]{219, 32}, new int[]{220, 33}, new int[]{221, 32}, new int[]{222, 33}, new int[]{223, 53}, new int[]{224, 1}, new int[]{225, 29}, new int[]{226, 77}, new int[]{227, 21}, new int[]{228, 54}, new int[]{229, 1}, new int[]{230, 73}, new int[]{231, 55}, new int[]{232, 18}, new int[]{233, 78}, new int[]{234, 29}, new int[]{235, 5}, new int[]{236, 2}, new int[]{237, 54}, new int[]{238, 1}, new int[]{239, 5}, new int[]{240, 76}, new int[]{241, 25}, new int[]{242, 78}, new int[]{243, 21}, new int[]{244, 26}, new int[]{245, 18}, new int[]{246, 64}, new int[]{247, 55}, new int[]{248, 18}, new int[]{249, 2}, new int[]{250, 73}, new int[]{251, 1}, new int[]{252, 5}, new int[]{253, 54}, new int[]{254, 1}, new int[]{255, 13}, new int[]{256, 33}, new int[]{257, 32}, new int[]{259, 2}, new int[]{261, 7}, new int[]{262, 8}};
    /**
     * Table for type-33 frames, with the same {incoming, outgoing} layout and first-match lookup
     * as value.
     */
    public int[][] valueD = {new int[]{1, 25}, new int[]{2, 3}, new int[]{3, 4}, new int[]{4, 29}, new int[]{5, 73}, new int[]{6, 6}, new int[]{7, 21}, new int[]{8, 54}, new int[]{9, 12}, new int[]{10, 40}, new int[]{11, 41}, new int[]{12, 42}, new int[]{13, 43}, new int[]{14, 44}, new int[]{15, 45}, new int[]{16, 36}, new int[]{17, 1}, new int[]{18, 1}, new int[]{19, 56}, new int[]{20, 38}, new int[]{21, 6}, new int[]{22, 38}, new int[]{23, 7}, new int[]{24, 8}, new int[]{25, 3}, new int[]{26, 4}, new int[]{27, 32}, new int[]{28, 33}, new int[]{29, 32}, new int[]{30, 33}, new int[]{31, 53}, new int[]{32, 1}, new int[]{33, 29}, new int[]{34, 77}, new int[]{35, 21}, new int[]{36, 54}, new int[]{37, 1}, new int[]{38, 73}, new int[]{39, 55}, new int[]{40, 18}, new int[]{41, 78}, new int[]{42, 29}, new int[]{43, 5}, new int[]{44, 2}, new int[]{45, 54}, new int[]{46, 1}, new int[]{47, 5}, new int[]{48, 76}, new int[]{49, 25}, new int[]{50, 78}, new int[]{51, 21}, new int[]{52, 26}, new int[]{53, 18}, new int[]{54, 64}, new int[]{55, 55}, new int[]{56, 18}, new int[]{57, 2}, new int[]{58, 73}, new int[]{59, 1}, new int[]{60, 5}, new int[]{61, 54}, new int[]{62, 1}, new int[]{63, 13}, new int[]{64, 33}, new int[]{65, 32}, new int[]{67, 2}, new int[]{69, 7}, new int[]{70, 8}, new int[]{93, 25}, new int[]{94, 64}};
    /**
     * Last level seen for channel 1 of a type-34 frame. Each new level is compared with it to
     * decide how many steps of key 7 or 8 to send.
     */
    public int lastLevelA = 0;
    /**
     * Last level for channels 2 to 5 of a type-34 frame, which all share this one baseline and
     * step with keys 31 and 30. runnable zeroes both baselines on ACC on.
     */
    public int lastLevelB = 0;
    public int default_type = 15;
    public SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 30);
    /**
     * Runs updateDisplay when executed.
     */
    public Runnable liveRun = new Runnable() {
        @Override
        public void run() {
            CanbusPanelHandler.this.updateDisplay();
        }
    };
    /**
     * Countdown for runnable2. runnable sets it to 5, and runnable2 restores 5 when it stops
     * itself.
     */
    public int tick = 0;
    /**
     * Registered on the ACC-on event in onInit. It zeroes both level baselines, so the next
     * type-34 frame is measured from 0, then schedules runnable2 and arms its counter.
     */
    public Runnable runnable = new Runnable() {
        @Override
        public void run() {
            CanbusPanelHandler canbusPanelHandler = CanbusPanelHandler.this;
            canbusPanelHandler.lastLevelA = 0;
            canbusPanelHandler.lastLevelB = 0;
            CanbusKeys.scheduleTask(canbusPanelHandler.runnable2);
            CanbusPanelHandler.this.tick = 5;
        }
    };
    /**
     * Each run decrements tick. Starting from 5, the runs that leave 4, 3, 2 and 1 may send a
     * command, and the run that leaves 0 cancels the task. A command goes out only with
     * DataMain.sAccOn at 1: lock states 2, 4 and 22 send sub-values 1, 2 and 3 with trailing 31,
     * state 26 sends mode code 6, and any other state sends nothing.
     */
    public Runnable runnable2 = new Runnable() {
        @Override
        public void run() {
            CanbusPanelHandler canbusPanelHandler = CanbusPanelHandler.this;
            canbusPanelHandler.tick--;
            if (CanbusPanelHandler.this.tick > 0) {
                // While ACC is off, the run still uses up a tick but sends nothing.
                if (DataMain.sAccOn == 1) {
                    int state = CanBusState.lockState;
                    if (state == 2) {
                        ToolkitDev.writeMcu(227, 2, 36, 1, 31);
                        return;
                    }
                    if (state == 4) {
                        ToolkitDev.writeMcu(227, 2, 36, 2, 31);
                        return;
                    }
                    if (state == 22) {
                        ToolkitDev.writeMcu(227, 2, 36, 3, 31);
                        return;
                    } else {
                        if (state == 26) {
                            CanbusPanelHandler.this.sendModeCode(6);
                            return;
                        }
                        return;
                    }
                }
                return;
            }
            // Reached once tick falls to 0: the task cancels itself, and tick goes back to 5 for
            // the next countdown.
            CanbusKeys.cancelTask(canbusPanelHandler.runnable2);
            CanbusPanelHandler.this.tick = 5;
        }
    };
    /**
     * Sends DataMain.sId3Title under state code -110 when DataMain.sAppId is 8; with any other app
     * it sends a single space in its place.
     */
    public Runnable mRunnable3 = new Runnable() {
        @Override
        public void run() {
            if (DataMain.sAppId == 8) {
                CanbusPanelHandler.this.sendState((byte) -110, DataMain.sId3Title);
                return;
            }
            CanbusPanelHandler.this.sendState((byte) -110, " ");
        }
    };
    /**
     * Same as mRunnable3 for DataMain.sId3Artist, under state code -109.
     */
    public Runnable mRunnable4 = new Runnable() {
        @Override
        public void run() {
            if (DataMain.sAppId == 8) {
                CanbusPanelHandler.this.sendState((byte) -109, DataMain.sId3Artist);
                return;
            }
            CanbusPanelHandler.this.sendState((byte) -109, " ");
        }
    };
    /**
     * Clock packet, queued through CanbusFactory.addToQueueJ in onInit. It sends hour, minute, two
     * zeros, 1 for 24-hour format or 0, the year minus 2000, the month and the day of month.
     * Time.month counts from 0, hence the +1.
     */
    public Runnable runnable5 = new Runnable() {
        @Override
        public void run() {
            Time now = new Time(Time.getCurrentTimezone());
            now.setToNow();
            boolean is24HourFormat = DateFormat.is24HourFormat(App.getInstance());
            ToolkitDev.writeMcu(227, 10, -53, 0, now.hour, now.minute, 0, 0, is24HourFormat ? 1 : 0, now.year - 2000, now.month + 1, now.monthDay, 0);
        }
    };
    /**
     * GPS packet, latitude then longitude. Each value is sent as whole degrees, whole minutes, and
     * two further two-digit groups of the minute fraction: 31.5 gives 31, 1890 % 60 = 30, then 0
     * and 0. A cast truncates toward zero and % keeps the sign, so negative coordinates give
     * negative fields.
     */
    public Runnable runnable6 = new Runnable() {
        @Override
        public void run() {
            double d2 = DataMain.sGpsLatitude;
            double d3 = DataMain.sGpsLongitude;
            ToolkitDev.writeMcu(227, 13, -111, 0, (int) DataMain.sGpsLatitude, (int) (d2 * 60.0d % 60.0d), (int) (d2 * 6000.0d % 100.0d), (int) (d2 * 600000.0d % 100.0d), 0, (int) DataMain.sGpsLongitude, (int) (d3 * 60.0d % 60.0d), (int) (6000.0d * d3 % 100.0d), (int) (d3 * 600000.0d % 100.0d), 0, 0);
        }
    };

    public static void callSendModeCode(CanbusPanelHandler handler, int mode) {
        handler.sendModeCode(mode);
    }

    public static void callSendState(CanbusPanelHandler handler, byte code, String data) {
        handler.sendState(code, data);
    }

    /**
     * Builds a fixed 35-slot packet: 227, 32, the state code, then the text bytes. Null text is
     * sent as empty. The text is encoded with the platform default charset and cut at 32 bytes, so
     * a multi-byte character can be split; unused slots stay 0. Bytes 0x80 and above are stored as
     * negative ints, as is a negative code such as -110.
     */
    public final void sendState(byte code, String data) {
        if (data == null) {
            data = "";
        }
        byte[] text = data.getBytes();
        int[] result = new int[35];
        result[0] = 227;
        result[1] = 32;
        result[2] = code;
        for (int i = 0; i < (text.length <= 32 ? text.length : 32); i++) {
            result[i + 3] = text[i];
        }
        ToolkitDev.writeMcu(result);
    }

    /**
     * Five-value packet 227, 2, 36, modeCode, 53. runnable2 uses it with mode 6 for lock state 26.
     */
    public final void sendModeCode(int modeCode) {
        ToolkitDev.writeMcu(227, 2, 36, modeCode, 53);
    }

    /**
     * onRelease removes both registrations made here.
     */
    @Override
    public void onInit() {
        EventMain.NE_ACC_ON.addNotify(this.runnable, 1);
        CanbusFactory.addToQueueJ(this.runnable5);
        this.settings.packages = new String[]{"com.valdetra.canbus"};
        this.settings.enabledFlag = 1;
        this.settings.supportFlag = 1;
        this.settings.autoStart = 1;
        this.settings.canbusFlag = 1;
    }

    /**
     * Forwards commands from other modules to the MCU. Codes 0 to 4 need at least two ints and
     * ignore null or shorter arrays without sending. The default branch sits mid-switch, which
     * Java allows, so 1003, 1005 and 1029 still match their own cases.
     */
    @Override
    public void cmd(int code, int[] ints, float[] floats, String[] strings) {
        switch (code) {
            case 0:
                if (CanbusFactory.hasMinLength(ints, 2)) {
                    ToolkitDev.writeMcu(227, 2, 61, ints[0], ints[1]);
                    return;
                }
                return;
            case 1:
                if (CanbusFactory.hasMinLength(ints, 2)) {
                    ToolkitDev.writeMcu(227, 2, 62, ints[0], ints[1]);
                    return;
                }
                return;
            case 2:
                if (ints == null || ints.length < 2) {
                    return;
                }
                // The pair 170, 254 is replaced by the fixed command -3, 4, 8; every other pair
                // goes out under command -116.
                if (ints[0] == 170 && ints[1] == 254) {
                    ToolkitDev.writeMcu(227, 2, -3, 4, 8);
                    return;
                } else {
                    ToolkitDev.writeMcu(227, 2, -116, ints[0], ints[1]);
                    return;
                }

            case 3:
                if (ints != null && ints.length >= 2) {
                    // Command 111 carries the two given values followed by two zeros.
                    ToolkitDev.writeMcu(227, 4, 111, ints[0], ints[1], 0, 0);
                    return;
                }
                return;
            case 4:
                if (ints != null && ints.length >= 2) {
                    ToolkitDev.writeMcu(227, 2, -102, ints[0], ints[1]);
                    return;
                }
                return;
            default:
                return;
            case 1003:
                // When lockState is 6, the fixed three-value command goes out and ints is not
                // read. Otherwise ints[0] picks sub-value 3 (when it is 1) or 1, so ints must then
                // hold at least one value.
                int i = CanBusState.lockState;
                if (i == 6) {
                    ToolkitDev.writeMcu(227, 3, -3, 2, 3, 1);
                    return;
                } else if (ints[0] == 1) {
                    ToolkitDev.writeMcu(227, 2, -3, 1, 3);
                    return;
                } else {
                    ToolkitDev.writeMcu(227, 2, -3, 1, 1);
                    return;
                }
            case 1005:
                ToolkitDev.writeMcu(227, 2, -3, 1, 2);
                return;
            case 1029:
                if (!hasLength(ints, 3)) {
                    return;
                }
                // Rescales a position from screen pixels to a 1024 by 600 grid, multiplying before
                // dividing to keep precision; ints[0] is not used. On a 1280 by 720 screen, (640,
                // 360) becomes 512 and 300, sent high byte then low byte as 2, 0, 1, 44.
                int width = (ints[1] * 1024) / ObjApp.getWidth();
                int height = (ints[2] * 600) / ObjApp.getHeight();
                ToolkitDev.writeMcu(227, 6, 44, 1, (width >> 8) & 255, width & 255, (height >> 8) & 255, height & 255, 0);
                return;
        }
    }

    @Override
    public void parseFrame(byte[] bytes, int offset, int length) {
        // The frame type sits at offset+1 and the payload starts at offset+2. Cases compare the
        // signed byte, so -121 is type 0x87 and -24 is 0xE8. No case checks length, so each
        // assumes its frame carries every byte it reads.
        switch (bytes[offset + 1]) {
            case -121: {
                byte val0 = bytes[offset + 2];
                byte val1 = bytes[offset + 3];
                byte val2 = bytes[offset + 4];
                byte val3 = bytes[offset + 5];
                byte val4 = bytes[offset + 6];
                byte val5 = bytes[offset + 7];
                int val6 = bytes[offset + 8] & 255;
                int val7 = bytes[offset + 9] & 255;
                // Most params here combine two sources: bit 8 holds one flag from val0, val1 or
                // val7, and the low bits hold a field from val2 to val6. For val0 0x40 and val2
                // 0x10, param 133 gets (1 << 8) | 1 = 257. Shifting the signed bytes sign-extends
                // them, but each mask keeps only the wanted bits.
                CanbusFactory.sendParam(129, (val0 >> 7) & 1);
                CanbusFactory.sendParam(130, (val2 >> 7) & 1);
                CanbusFactory.sendParam(131, (val2 >> 5) & 3);
                CanbusFactory.sendParam(133, (((val0 >> 6) & 1) << 8) | ((val2 >> 4) & 1));
                CanbusFactory.sendParam(134, (((val0 >> 5) & 1) << 8) | ((val2 >> 3) & 1));
                CanbusFactory.sendParam(135, (((val0 >> 4) & 1) << 8) | ((val2 >> 2) & 1));
                CanbusFactory.sendParam(136, (((val0 >> 3) & 1) << 8) | ((val2 >> 1) & 1));
                CanbusFactory.sendParam(137, (((val0 >> 2) & 1) << 8) | ((val2 >> 0) & 1));
                CanbusFactory.sendParam(138, (((val0 >> 1) & 1) << 8) | ((val3 >> 6) & 3));
                CanbusFactory.sendParam(139, (((val0 >> 0) & 1) << 8) | (0x1f & val3));
                CanbusFactory.sendParam(140, (((val1 >> 7) & 1) << 8) | ((val4 >> 4) & 0xf));
                CanbusFactory.sendParam(146, (((val1 >> 6) & 1) << 8) | ((val4 >> 3) & 1));
                CanbusFactory.sendParam(147, (((val1 >> 5) & 1) << 8) | ((val4 >> 2) & 1));
                CanbusFactory.sendParam(148, (((val1 >> 4) & 1) << 8) | ((val4 >> 1) & 1));
                CanbusFactory.sendParam(165, (((val1 >> 3) & 1) << 8) | ((val4 >> 0) & 1));
                CanbusFactory.sendParam(166, (((val1 >> 2) & 1) << 8) | ((val5 >> 7) & 1));
                CanbusFactory.sendParam(167, (((val1 >> 1) & 1) << 8) | ((val5 >> 5) & 3));
                CanbusFactory.sendParam(172, (val5 >> 4) & 1);
                CanbusFactory.sendParam(173, (val5 >> 3) & 1);
                CanbusFactory.sendParam(168, (((val7 >> 7) & 1) << 8) | ((val6 >> 6) & 3));
                CanbusFactory.sendParam(169, (((val7 >> 6) & 1) << 8) | ((val6 >> 4) & 3));
                CanbusFactory.sendParam(170, (((val7 >> 5) & 1) << 8) | ((val6 >> 3) & 1));
                CanbusFactory.sendParam(171, (((val7 >> 4) & 1) << 8) | ((val6 >> 2) & 1));
                return;
            }
            case -24:
                // Acts only while the bus state is enabled and CanbusFactory.isCamera360Enabled()
                // is false. A nonzero byte at offset+5 sets reverse to 1, and zero sets it to 0.
                if (CanBusState.isEnabled() && !CanbusFactory.isCamera360Enabled()) {
                    if (bytes[offset + 5] != 0) {
                        CanbusFactory.setArmBackCar(1);
                        return;
                    } else {
                        CanbusFactory.setArmBackCar(0);
                        return;
                    }
                }
                return;
            case -16:
                // The payload from offset+2 to the end of the frame is decoded as a string in the
                // platform default charset.
                HandlerCanbus.canbusVer(new String(bytes, offset + 2, length - 2));
                return;
            case 17: {
                // Key frame: the key code is at offset+4 and the state at offset+5, where 0 means
                // release. Key mapping needs CanBusState.isEnabled(), but the key-57 toggle and
                // the wheel angle update run either way.
                int keyOffset = offset + 4;
                // release of key 57 toggles the panel app
                if (bytes[keyOffset] == 57) {
                    // Acts only on a change from 1 to 0, so a release with no recorded press, or a
                    // repeated release, does nothing. If the car settings app is on top, it goes
                    // to the back; otherwise the panel page opens.
                    if (this.lastStatus == 1 && bytes[offset + 5] == 0) {
                        if (!JumpPage.isAppTop(DataApp.sAppCarSettingsPrefix)) {
                            JumpPage.canbus();
                        } else {
                            JumpPage.bringFrontToBack();
                        }
                    }
                    this.lastStatus = bytes[offset + 5];
                }
                if (CanBusState.isEnabled()) {
                    byte keyCode = bytes[keyOffset];
                    byte keyState = bytes[offset + 5];
                    this.lastKeyCode = keyCode & 255;
                    int i = 0;
                    // After the loop, i is the matching index, or value.length when the code is
                    // unknown. selectedIndexA changes only on a match, so an unknown code on a
                    // release frame still releases the remembered key.
                    while (i < this.value.length) {
                        if (this.lastKeyCode == this.value[i][0]) {
                            if (this.lastKeyCode != 0) {
                                this.selectedIndexA = i;
                            }
                            break;
                        }
                        i++;
                    }
                    // Keys 5 and 80 act on press only. Key 5 becomes a complete tap of key 18, and
                    // key 80 flips the reverse camera against DataMain.sHostBackcar. Neither sends a
                    // release.
                    if (this.lastKeyCode == 5) {
                        if ((keyState & 255) == 1) {
                            CanbusKeys.sendKeyCode(18, 0);
                            CanbusKeys.sendKeyCode(18, 1);
                        }
                    } else if (this.lastKeyCode == 80) {
                        if ((keyState & 255) == 1) {
                            if (DataMain.sHostBackcar == 1) {
                                CanbusFactory.setArmBackCar(0);
                            } else {
                                CanbusFactory.setArmBackCar(1);
                            }
                        }
                    } else if ((keyState & 255) != 0) {
                        if (i < this.value.length) {
                            CanbusKeys.sendKeyCode(this.value[i][1], 0);
                        }
                    } else {
                        // Release: uses the index stored at press time, so a release frame
                        // carrying code 0, which has no entry in value, still releases the key
                        // that was pressed.
                        int index = this.selectedIndexA;
                        if (index < this.value.length && index != 255) {
                            CanbusKeys.sendKeyCode(this.value[index][1], 1);
                        }
                        this.selectedIndexA = 255;
                    }
                }
                // Runs for every type-17 frame, passing the bytes at offset+9 and offset+8 in that
                // order with the constant 540.
                CanbusFactory.updateWheelAngle(bytes[offset + 9], bytes[offset + 8], true, 540);
                return;
            }
            case 18: {
                // Door flags from bits 7 to 3 of offset+4. A nonzero DataCanbus.sDriverOnRight
                // swaps the targets of bits 7 and 6: for 0x80, a zero setting sends param 1 = 1
                // and param 2 = 0, while a nonzero one sends param 1 = 0 and param 2 = 1.
                byte doors = bytes[offset + 4];
                if (DataCanbus.sDriverOnRight == 0) {
                    CanbusFactory.sendParam(1, (doors >> 7) & 1);
                    CanbusFactory.sendParam(2, (doors >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(1, (doors >> 6) & 1);
                    CanbusFactory.sendParam(2, (doors >> 7) & 1);
                }
                CanbusFactory.sendParam(3, (doors >> 5) & 1);
                CanbusFactory.sendParam(4, (doors >> 4) & 1);
                CanbusFactory.sendParam(5, (doors >> 3) & 1);
                return;
            }
            case 33:
                // Second key source: the code is at offset+2 and the state at offset+3. It uses
                // valueD and selectedIndexB with the same press and release handling as type 17.
                if (CanBusState.isEnabled()) {
                    this.curCode = bytes[offset + 2] & 0xff;
                    byte keyStatus = bytes[offset + 3];
                    int i = 0;
                    while (i < this.valueD.length) {
                        if (this.curCode == this.valueD[i][0]) {
                            if (this.curCode != 0) {
                                this.selectedIndexB = i;
                            }
                            break;
                        }
                        i++;
                    }
                    // Code 32 bypasses the table and acts on press only. It sends a tap of key 1,
                    // or a tap of key 5 when lockState is 22 and DataMain.sourceMode is not 1.
                    if (this.curCode != 32) {
                        // A press sends the mapped key down. A release sends the stored index up
                        // and clears it to 255, even when the release frame's own code matches
                        // nothing.
                        if ((keyStatus & 255) != 0) {
                            if (i < this.valueD.length) {
                                CanbusKeys.sendKeyCode(this.valueD[i][1], 0);
                            }
                            return;
                        }
                        int index = this.selectedIndexB;
                        if (index < this.valueD.length && index != 255) {
                            CanbusKeys.sendKeyCode(this.valueD[index][1], 1);
                        }
                        this.selectedIndexB = 255;
                        return;
                    }
                    if (CanBusState.lockState == 22) {
                        if ((keyStatus & 255) == 1) {
                            if (DataMain.sourceMode != 1) {
                                CanbusKeys.sendKeyCode(5, 0);
                                CanbusKeys.sendKeyCode(5, 1);
                                return;
                            }
                            CanbusKeys.sendKeyCode(1, 0);
                            CanbusKeys.sendKeyCode(1, 1);
                        }
                        return;
                    }
                    if ((keyStatus & 255) == 1) {
                        CanbusKeys.sendKeyCode(1, 0);
                        CanbusKeys.sendKeyCode(1, 1);
                    }
                    return;
                }
                return;
            case 34:
                // Level frame: the channel is at offset+2 and the level at offset+3. The
                // difference from the stored level is sent as that many presses followed by one
                // release. Channel 1 uses lastLevelA with key 7 up and 8 down; channels 2 to 5 use
                // lastLevelB with 31 up and 30 down.
                if (CanBusState.isEnabled()) {
                    byte val0 = bytes[offset + 2];
                    byte val1 = bytes[offset + 3];
                    // The nested checks fall through to the lastLevelB branch for 2 to 5 and
                    // return for any channel outside 1 to 5.
                    if (val0 != 1) {
                        if (val0 != 2) {
                            if (val0 != 3) {
                                if (val0 != 4) {
                                    if (val0 != 5) {
                                        return;
                                    }
                                }
                            }
                        }
                        int v3 = this.lastLevelB;
                        if (val1 != v3) {
                            if (val1 <= v3) {
                                if (val1 < v3) {
                                    for (int i7 = 0; i7 < this.lastLevelB - val1; i7++) {
                                        CanbusKeys.sendKeyCode(30, 0);
                                    }
                                    CanbusKeys.sendKeyCode(30, 1);
                                }
                            } else {
                                for (int i8 = 0; i8 < val1 - this.lastLevelB; i8++) {
                                    CanbusKeys.sendKeyCode(31, 0);
                                }
                                CanbusKeys.sendKeyCode(31, 1);
                            }
                            this.lastLevelB = val1;
                            return;
                        }
                        return;
                    }
                    // For lastLevelA 3 and a new level of 6, this sends three presses of key 7 and
                    // one release of key 7, and lastLevelA becomes 6. Levels of 128 and above
                    // arrive as negative bytes and count as decreases.
                    int v2 = this.lastLevelA;
                    if (val1 != v2) {
                        if (val1 <= v2) {
                            if (val1 < v2) {
                                for (int i9 = 0; i9 < this.lastLevelA - val1; i9++) {
                                    CanbusKeys.sendKeyCode(8, 0);
                                }
                                CanbusKeys.sendKeyCode(8, 1);
                            }
                        } else {
                            for (int i10 = 0; i10 < val1 - this.lastLevelA; i10++) {
                                CanbusKeys.sendKeyCode(7, 0);
                            }
                            CanbusKeys.sendKeyCode(7, 1);
                        }
                        this.lastLevelA = val1;
                        return;
                    }
                    return;
                }
                return;
            case 49: {
                // Reads offsets 2, 3, 4 and 6 to 13; offset+5 is not read. Param 12 carries bit 4
                // of val1 inverted.
                byte val0 = bytes[offset + 2];
                byte val1 = bytes[offset + 3];
                byte val2 = bytes[offset + 4];
                byte val3 = bytes[offset + 6];
                byte val4 = bytes[offset + 7];
                CanbusFactory.sendParam(10, (val0 >> 6) & 1);
                CanbusFactory.sendParam(14, (val0 >> 2) & 1);
                CanbusFactory.sendParam(11, val0 & 1);
                CanbusFactory.sendParam(13, (val1 >> 3) & 1);
                CanbusFactory.sendParam(12, ((val1 >> 4) & 1) == 1 ? 0 : 1);
                CanbusFactory.sendParam(30, (val2 >> 2) & 3);
                CanbusFactory.sendParam(29, (val2 >> 0) & 3);
                CanbusFactory.sendParam(16, (val2 >> 5) & 1);
                CanbusFactory.sendParam(65, (val2 >> 4) & 1);
                int modeFl, modeFr, modeRl, modeRr;
                // val3 maps to four flags. For example, 13 sets modeFr and modeRl, and any
                // unlisted value clears all four. The raw value also goes out unsigned as param
                // 77.
                if (val3 == 1) {
                    modeFl = 1; modeFr = 0; modeRl = 0; modeRr = 0;
                } else if (val3 == 3) {
                    modeFl = 0; modeFr = 0; modeRl = 0; modeRr = 1;
                } else if (val3 == 5) {
                    modeFl = 0; modeFr = 1; modeRl = 0; modeRr = 1;
                } else if (val3 == 6) {
                    modeFl = 0; modeFr = 1; modeRl = 0; modeRr = 0;
                } else if (val3 == 11) {
                    modeFl = 0; modeFr = 0; modeRl = 1; modeRr = 0;
                } else if (val3 == 12) {
                    modeFl = 0; modeFr = 0; modeRl = 1; modeRr = 1;
                } else if (val3 == 13) {
                    modeFl = 0; modeFr = 1; modeRl = 1; modeRr = 0;
                } else if (val3 == 14) {
                    modeFl = 0; modeFr = 1; modeRl = 1; modeRr = 1;
                } else {
                    modeFl = 0; modeFr = 0; modeRl = 0; modeRr = 0;
                }
                CanbusFactory.sendParam(77, val3 & 255);
                CanbusFactory.sendParam(49, modeFl);
                CanbusFactory.sendParam(19, modeFr);
                CanbusFactory.sendParam(20, modeRr);
                CanbusFactory.sendParam(18, modeRl);
                // val4 is passed as a signed byte, so values from 0x80 up arrive negative.
                CanbusFactory.sendParam(21, val4);
                int tempFl = bytes[offset + 8] & 255;
                int tempFr = bytes[offset + 9] & 255;
                // When the system property is true, the two readings swap before decoding.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    tempFl = bytes[offset + 9] & 255;
                    tempFr = bytes[offset + 8] & 255;
                }
                // 254 and 255 become -2 and -3; any other raw value is multiplied by 5, so 44
                // becomes 220.
                if (tempFl == 254) {
                    CanbusFactory.sendParam(27, -2);
                } else if (tempFl == 255) {
                    CanbusFactory.sendParam(27, -3);
                } else {
                    CanbusFactory.sendParam(27, tempFl * 5);
                }
                if (tempFr == 254) {
                    CanbusFactory.sendParam(28, -2);
                } else if (tempFr == 255) {
                    CanbusFactory.sendParam(28, -3);
                } else {
                    CanbusFactory.sendParam(28, tempFr * 5);
                }
                byte valSpeed = bytes[offset + 13];
                // Raw 0 sends 0 to HandlerMain.tempOut. Any other raw value r sends r * 5 + 600,
                // so 20 gives 700.
                int speed = (valSpeed & 0xFF) * 5 + 600;
                if ((valSpeed & 0xFF) == 0) {
                    HandlerMain.tempOut(0);
                    return;
                } else {
                    HandlerMain.tempOut(speed);
                    return;
                }
            }
            case 50: {
                int[] vals = new int[1];
                // Big-endian 16-bit values. Offsets 4 and 5 go out twice, as a one-element array
                // under 120 and as a plain int under 1032; offsets 6 and 7 go out under 1031.
                // Bytes 0x01, 0x2C give 300, and masking the shifted high byte clears its
                // sign-extension bits.
                int pos = offset + 4;
                int next = offset + 5;
                vals[0] = ((bytes[pos] << 8) & 0xffff) | (bytes[next] & 0xff);
                CanbusFactory.sendParam(120, vals);
                CanbusFactory.sendParam(1032, ((bytes[pos] << 8) & 0xff00) | (bytes[next] & 0xff));
                CanbusFactory.sendParam(1031, ((bytes[offset + 6] << 8) & 0xff00) | (bytes[offset + 7] & 0xff));
                byte level = bytes[offset + 9];
                // Only 0 to 100 pass through. Bytes from 0x80 up read as negative and, like 101 to
                // 127, become -1.
                CanbusFactory.sendParam(121, level < 0 || level > 100 ? -1 : (int) level);
                return;
            }
            case 54: {
                byte val0 = bytes[offset + 2];
                byte val1 = bytes[offset + 3];
                CanbusFactory.sendParam(122, (val0 >> 7) & 1);
                CanbusFactory.sendParam(123, (val0 >> 6) & 1);
                CanbusFactory.sendParam(124, (val0 >> 5) & 1);
                CanbusFactory.sendParam(125, (val0 >> 4) & 1);
                CanbusFactory.sendParam(126, (val1 >> 7) & 1);
                CanbusFactory.sendParam(127, (val1 >> 6) & 1);
                CanbusFactory.sendParam(128, (val1 >> 3) & 1);
                return;
            }
            case 55: {
                byte val0 = bytes[offset + 2];
                byte val1 = bytes[offset + 3];
                byte val2 = bytes[offset + 4];
                byte val3 = bytes[offset + 5];
                // val1 selects a bank and val0 (0 to 3) a slot. Bank 0 writes params 103 to 106
                // and bank 1 writes params 99 to 102, both as a 16-bit value with val2 high and
                // val3 low; bank 2 writes params 141 to 144 from val3 alone. Bank 0, slot 2, val2
                // 0x01 and val3 0x02 set param 105 to 258. Slots 4 and up, and other banks, are
                // ignored.
                int type = val1 & 255;
                if (type == 0) {
                    int v4 = val0 & 255;
                    if (v4 < 4) {
                        CanbusFactory.sendParam(103 + v4, ((val3 & 255) | (val2 << 8)) & 65535);
                    }
                    return;
                } else if (type == 1) {
                    int v5 = val0 & 255;
                    if (v5 < 4) {
                        CanbusFactory.sendParam(99 + v5, ((val3 & 255) | (val2 << 8)) & 65535);
                    }
                    return;
                } else if (type == 2) {
                    int v5 = val0 & 255;
                    if (v5 < 4) {
                        CanbusFactory.sendParam(141 + v5, val3 & 255);
                        return;
                    }
                    return;
                } else {
                    return;
                }
            }
            case 56:
            case 72:
                // Eight unsigned bytes fill params 99 to 106 at once, the same params that banks 1
                // and 0 of type 55 set one slot at a time.
                CanbusFactory.sendParam(99, bytes[offset + 2] & 255);
                CanbusFactory.sendParam(100, bytes[offset + 3] & 255);
                CanbusFactory.sendParam(101, bytes[offset + 4] & 255);
                CanbusFactory.sendParam(102, bytes[offset + 5] & 255);
                CanbusFactory.sendParam(103, bytes[offset + 6] & 255);
                CanbusFactory.sendParam(104, bytes[offset + 7] & 255);
                CanbusFactory.sendParam(105, bytes[offset + 8] & 255);
                CanbusFactory.sendParam(106, bytes[offset + 9] & 255);
                return;
            case 57: {
                byte val0 = bytes[offset + 2];
                byte val1 = bytes[offset + 3];
                // Single-bit flags for params 107 to 119. Type 73 writes raw bytes into five of
                // these same params.
                CanbusFactory.sendParam(107, (val0 >> 7) & 1);
                CanbusFactory.sendParam(108, (val0 >> 6) & 1);
                CanbusFactory.sendParam(109, (val0 >> 5) & 1);
                CanbusFactory.sendParam(110, (val0 >> 4) & 1);
                CanbusFactory.sendParam(112, (val0 >> 3) & 1);
                CanbusFactory.sendParam(111, (val0 >> 2) & 1);
                CanbusFactory.sendParam(116, (val1 >> 7) & 1);
                CanbusFactory.sendParam(117, (val1 >> 6) & 1);
                CanbusFactory.sendParam(118, (val1 >> 5) & 1);
                CanbusFactory.sendParam(113, (val1 >> 4) & 1);
                CanbusFactory.sendParam(114, (val1 >> 3) & 1);
                CanbusFactory.sendParam(115, (val1 >> 2) & 1);
                CanbusFactory.sendParam(119, val1 & 1);
                return;
            }
            case 65:
                // Bit 0 of offset+12 switches radar on or off. Sensor bytes at offsets 2, 5, 6 and
                // 9 go through decodeFanSpeed, and those at 3, 4, 7 and 8 go through decodeLevel,
                // before reaching HandlerMain.
                if ((bytes[offset + 12] & 255 & 1) == 1) {
                    HandlerMain.radar(1);
                } else {
                    HandlerMain.radar(0);
                }
                HandlerMain.radarRl(decodeFanSpeed(bytes[offset + 2] & 255));
                HandlerMain.radarRml(decodeLevel(bytes[offset + 3] & 255));
                HandlerMain.radarRmr(decodeLevel(bytes[offset + 4] & 255));
                HandlerMain.radarRr(decodeFanSpeed(bytes[offset + 5] & 255));
                HandlerMain.radarFl(decodeFanSpeed(bytes[offset + 6] & 255));
                HandlerMain.radarFml(decodeLevel(bytes[offset + 7] & 255));
                HandlerMain.radarFmr(decodeLevel(bytes[offset + 8] & 255));
                HandlerMain.radarFr(decodeFanSpeed(bytes[offset + 9] & 255));
                return;
            case 73: {
                byte val0 = bytes[offset + 2];
                byte val1 = bytes[offset + 3];
                byte val2 = bytes[offset + 5];
                byte val3 = bytes[offset + 7];
                byte val4 = bytes[offset + 9];
                CanbusFactory.sendParam(119, val0);
                CanbusFactory.sendParam(107, val1);
                CanbusFactory.sendParam(110, val2);
                CanbusFactory.sendParam(113, val3);
                CanbusFactory.sendParam(116, val4);
                return;
            }
            case 97: {
                int[] vals = new int[1];
                // Pairs a bit from offsets 2 to 5, placed in bit 8, with a field from offsets 7 to
                // 10 in the low bits. Params 149, 152, 154, 158, 162 and 164 go out as one-element
                // arrays, the rest as plain ints.
                vals[0] = (((bytes[offset + 2] >> 7) & 1) << 8) | ((bytes[offset + 7] >> 6) & 3);
                CanbusFactory.sendParam(149, vals);
                CanbusFactory.sendParam(150, (((bytes[offset + 2] >> 6) & 1) << 8) | ((bytes[offset + 7] >> 5) & 1));
                CanbusFactory.sendParam(151, (((bytes[offset + 2] >> 5) & 1) << 8) | ((bytes[offset + 7] >> 3) & 3));
                int[] vals2 = new int[1];
                vals2[0] = (((bytes[offset + 2] >> 4) & 1) << 8) | ((bytes[offset + 7] >> 2) & 1);
                CanbusFactory.sendParam(152, vals2);
                CanbusFactory.sendParam(153, (((bytes[offset + 2] >> 3) & 1) << 8) | ((bytes[offset + 7] >> 1) & 1));
                int[] vals3 = new int[1];
                vals3[0] = (((bytes[offset + 3] >> 7) & 1) << 8) | ((bytes[offset + 8] >> 7) & 1);
                CanbusFactory.sendParam(154, vals3);
                CanbusFactory.sendParam(155, (((bytes[offset + 3] >> 6) & 1) << 8) | ((bytes[offset + 8] >> 6) & 1));
                CanbusFactory.sendParam(156, (((bytes[offset + 3] >> 5) & 1) << 8) | ((bytes[offset + 8] >> 5) & 1));
                CanbusFactory.sendParam(157, (((bytes[offset + 3] >> 4) & 1) << 8) | ((bytes[offset + 8] >> 4) & 1));
                int[] vals4 = new int[1];
                vals4[0] = (((bytes[offset + 4] >> 7) & 1) << 8) | ((bytes[offset + 9] >> 7) & 1);
                CanbusFactory.sendParam(158, vals4);
                CanbusFactory.sendParam(159, (((bytes[offset + 4] >> 6) & 1) << 8) | ((bytes[offset + 9] >> 6) & 1));
                CanbusFactory.sendParam(160, (((bytes[offset + 4] >> 5) & 1) << 8) | ((bytes[offset + 9] >> 5) & 1));
                CanbusFactory.sendParam(161, (((bytes[offset + 4] >> 4) & 1) << 8) | ((bytes[offset + 9] >> 4) & 1));
                CanbusFactory.sendParam(161, (((bytes[offset + 4] >> 4) & 1) << 8) | ((bytes[offset + 9] >> 4) & 1));
                int[] vals5 = new int[1];
                vals5[0] = (((bytes[offset + 5] >> 7) & 1) << 8) | ((bytes[offset + 10] >> 7) & 1);
                CanbusFactory.sendParam(162, vals5);
                CanbusFactory.sendParam(163, (((bytes[offset + 5] >> 6) & 1) << 8) | ((bytes[offset + 10] >> 6) & 1));
                int[] vals6 = new int[1];
                vals6[0] = (((bytes[offset + 5] >> 5) & 1) << 8) | ((bytes[offset + 10] >> 5) & 1);
                CanbusFactory.sendParam(164, vals6);
                return;
            }
            case 114:
                // A zero byte is skipped, so param 145 keeps the last nonzero value sent.
                if ((bytes[offset + 4] & 255) == 0) {
                    return;
                }
                CanbusFactory.sendParam(145, bytes[offset + 4] & 255);
                return;
            case 116:
                // Third key source: the code at offset+2 gets bit 7 forced on and is matched
                // against value. 128 (raw 0) is the release and sends the index stored in
                // selectedIndexD; raw 9 becomes 137 and presses key 29.
                if (CanBusState.isEnabled()) {
                    this.currentCodeB = (bytes[offset + 2] & 0xff) | 0x80;
                    int i = 0;
                    while (i < this.value.length) {
                        if (this.currentCodeB == this.value[i][0]) {
                            if (this.currentCodeB != 0) {
                                this.selectedIndexD = i;
                            }
                            break;
                        }
                        i++;
                    }
                    if (this.currentCodeB != 128) {
                        if (i < this.value.length) {
                            CanbusKeys.sendKeyCode(this.value[i][1], 0);
                        }
                    } else {
                        int index = this.selectedIndexD;
                        if (index < this.value.length && index != 255) {
                            CanbusKeys.sendKeyCode(this.value[index][1], 1);
                        }
                        this.selectedIndexD = 255;
                    }
                    // knob position; 0 and 255 wrap around
                    int knob = bytes[offset + 3] & 0xff;
                    int last = this.lastKnobValue;
                    // One step per changed frame, whatever the distance, so 10 to 14 is a single
                    // roll-right step. Any move onto 0 counts as up, and 0 to 255 counts as down.
                    if (knob != last) {
                        if (last == 0 && knob == 255) {
                            HandlerMain.mcuKeyRollLeft();
                        } else if (knob == 0) {
                            HandlerMain.mcuKeyRollRight();
                        } else if (knob > last) {
                            HandlerMain.mcuKeyRollRight();
                        } else {
                            HandlerMain.mcuKeyRollLeft();
                        }
                    }
                    this.lastKnobValue = knob;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Maps 1 to 10 onto 0 to 9; any other input, including 0, gives 15.
     */
    public static int decodeLevel(int level) {
        switch (level) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
                return 3;
            case 5:
                return 4;
            case 6:
                return 5;
            case 7:
                return 6;
            case 8:
                return 7;
            case 9:
                return 8;
            case 10:
                return 9;
            default:
                return 15;
        }
    }

    /**
     * Maps 1, 2, 3 and 4 to 0, 2, 5 and 8; anything else gives 15.
     */
    public static int decodeFanSpeed(int speed) {
        switch (speed) {
            case 1:
                return 0;
            case 2:
                return 2;
            case 3:
                return 5;
            case 4:
                return 8;
            default:
                return 15;
        }
    }

    @Override
    public void onRelease() {
        CanbusFactory.removeFromQueueJ(this.runnable5);
        EventMain.NE_ACC_ON.removeNotify(this.runnable);
    }

    /**
     * Mode byte for the display packet. DataMain.sHostBackcar 1 overrides everything with 16, and
     * with DataMain.sMcuOn 0 the result is 0. Unlisted app ids, and unlisted radio or music modes,
     * give 0.
     */
    public static int getDisplayMode() {
        int mode = 0;
        switch (DataMain.sAppId) {

            case 0:
            case 2:
            case 5:
            case 6:
                mode = 12;
                break;

            case 1:
                // Band values 65536 to 65538 give modes 1 to 3, and band values 0 and 1 give 4 and
                // 5; for example, 65537 gives 2. Any other band leaves mode at 0.
                int soundMode = DataRadio.sBand;
                if ((soundMode - 65536) == 0) {
                    mode = 1;
                } else if (1 == (soundMode - 65536)) {
                    mode = 2;
                } else if (2 == (soundMode - 65536)) {
                    mode = 3;
                } else if ((soundMode - 0) == 0) {
                    mode = 4;
                } else if (1 == (soundMode - 0)) {
                    mode = 5;
                }
                break;

            case 3:
                mode = 133;
                break;

            case 4:
                // Device types 1 and 3 give 13, type 2 gives 25, and others leave 0.
                int musicMode = DataDvd.sDeviceType;
                if (musicMode == 1) {
                    mode = 13;
                } else if (musicMode == 2) {
                    mode = 25;
                } else if (musicMode == 3) {
                    mode = 13;
                }
                break;

            case 7:
                mode = 22;
                break;

            case 8:
            case 10:
                mode = 13;
                break;

            default:
                break;
        }

        if (DataMain.sHostBackcar == 1) {
            return 16;
        }
        if (DataMain.sMcuOn != 0) {
            return mode;
        }
        return 0;
    }

    /**
     * Builds a 15-value text packet and sends it prefixed with 227. Every slot starts as a space,
     * and the first three are set before any digits. Digits are written only with DataMain.sMcuOn
     * at 1 and app id 1, 4 or 8; any other case sends the first three slots followed by spaces.
     */
    public void updateDisplay() {
        int[] packetOutter = new int[15];

        for (int i = 0; i < 15; i++) {
            packetOutter[i] = ' ';
        }

        packetOutter[0] = 13; // const
        packetOutter[1] = 0x91; // const
        packetOutter[2] = getDisplayMode(); // mode

        if (DataMain.sMcuOn == 1) {
            switch (DataMain.sAppId) {

                case 1:
                    // Slot 3 is '0' and slot 4 is a digit from 1 to 6: channel 7 gives 7 % 6 + 1 =
                    // 2, shown as '2'.
                    packetOutter[3] = 48;
                    packetOutter[4] = 48 + (DataRadio.sChannel & 255) % 6 + 1;

                    int soundMode = DataRadio.sBand;
                    int frequency = DataRadio.sFreq;
                    // Bands 65536 to 65538 show the frequency as three digits, a point and one
                    // more digit, with a leading 0 shown as a space: 10150 gives '101.5' and 8750
                    // gives ' 87.5'.
                    if (soundMode - 65536 == 0 || 1 == soundMode - 65536 || 2 == soundMode - 65536) {
                        packetOutter[6] = (frequency / 10000 == 0) ?
                                frequency / 10000 + 32 : frequency / 10000 + 48;
                        packetOutter[7] = frequency % 10000 / 1000 + 48;
                        packetOutter[8] = frequency % 1000 / 100 + 48;
                        packetOutter[9] = 46;
                        packetOutter[10] = frequency % 100 / 10 + 48;

                    } else if (frequency % 10000 / 1000 == 1) {
                        packetOutter[6] = frequency % 10000 / 1000 + 48;
                        packetOutter[7] = frequency % 1000 / 100 + 48;
                        packetOutter[8] = frequency % 100 / 10 + 48;
                        packetOutter[9] = frequency % 10 + 48;
                    } else {
                        packetOutter[6] = 48;
                        packetOutter[7] = frequency % 1000 / 100 + 48;
                        packetOutter[8] = frequency % 100 / 10 + 48;
                        packetOutter[9] = frequency % 10 + 48;
                    }
                    break;

                case 4:
                    // The track number is shown as three digits, capped at '999', so 42 gives
                    // '042'. The play time in seconds becomes MM:SS in slots 8 to 12, so 125 gives
                    // '02:05'.
                    int numberValue2 = DataDvd.sPlayTrack;
                    if (numberValue2 <= 999) {
                        packetOutter[4] = (numberValue2 / 100) + 48;
                        packetOutter[5] = (numberValue2 % 100 / 10) + 48;
                        packetOutter[6] = (numberValue2 % 10) + 48;
                    } else {
                        packetOutter[4] = 57;
                        packetOutter[5] = 57;
                        packetOutter[6] = 57;
                    }
                    packetOutter[7] = 32;
                    int v1 = DataDvd.sPlayTime;
                    packetOutter[8] = (v1 / 60 / 10) + 48;
                    packetOutter[9] = (v1 / 60 % 10) + 48;
                    packetOutter[10] = 58;
                    packetOutter[11] = (v1 % 60 / 10) + 48;
                    packetOutter[12] = (v1 % 60 % 10) + 48;
                    break;

                case 8:
                    int distance = DataMain.sTrack;
                    // Same layout as case 4: three digits capped at 999, then MM:SS from
                    // DataMain.sPlayTime.
                    if (distance <= 999) {
                        packetOutter[4] = (distance / 100) + 48;
                        packetOutter[5] = (distance % 100 / 10) + 48;
                        packetOutter[6] = (distance % 10) + 48;
                    } else {
                        packetOutter[4] = 57;
                        packetOutter[5] = 57;
                        packetOutter[6] = 57;
                    }
                    packetOutter[7] = 32;
                    int v2 = DataMain.sPlayTime;
                    packetOutter[8] = (v2 / 60 / 10) + 48;
                    packetOutter[9] = (v2 / 60 % 10) + 48;
                    packetOutter[10] = 58;
                    packetOutter[11] = (v2 % 60 / 10) + 48;
                    packetOutter[12] = (v2 % 60 % 10) + 48;
                    break;
            }
        }

        int[] curPacket = new int[packetOutter.length + 1];
        curPacket[0] = 227;
        for (int i2 = 0; i2 < packetOutter.length; i2++) {
            // Each value is cast to byte, so 0x91 goes out as -111 and mode 133 as -123; spaces
            // and digit characters are unchanged.
            curPacket[i2 + 1] = (byte) packetOutter[i2];
        }
        ToolkitDev.writeMcu(curPacket);
    }

    /**
     * Returns null for every code.
     */
    @Override
    public ModuleObject get(int code, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    /**
     * Pushes the current value of slots 0 to 173 from CanBusState.slotValues to the callback at
     * once; codes outside that range are ignored.
     */
    @Override
    public void register(IModuleCallback request, int code, int flags) {
        if (code >= 0 && code < 174) {
            ModuleCallbackList.update(request, code, CanBusState.slotValues[code]);
        }
    }
}
