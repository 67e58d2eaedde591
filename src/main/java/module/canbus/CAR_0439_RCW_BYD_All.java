/*
 * Translates the car's CAN frames into app state and turns app commands back into MCU writes.
 * parseFrame branches on the frame type byte: it maps steering-wheel keys through codeTable,
 * publishes climate, radar, outside-temperature and vehicle-setting values as params, and speaks
 * status prompts. onSwitchCommand and sendValues go the other way: they write frames with
 * ToolkitDev.writeMcu, and pulseCommand handles momentary toggles. onInit registers a clock sync,
 * a once-a-second camera check, an ACC-on countdown and two GPS listeners, and onRelease removes
 * them, so the two calls must stay paired. tableIndex links a key-press frame to its release
 * frame, and the static level together with prefs key 1 carries the air level across ACC cycles.
 */
package module.canbus;

import module.canbus.analysis.Type1Xp1Data;

import app.canbus.BaseModule;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;
import app.canbus.ModuleConfig;

import dev.ToolkitDev;
import android.content.Intent;
import android.os.SystemProperties;
import android.text.format.Time;

import app.App;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.DataApp;
import app.ToolkitApp;
import app.ObjApp;
import base.event.KeyEventManager;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.DataMain;
import module.main.HandlerMain;
import module.main.EventMain;
import util.JumpPage;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import util.EventUtil;
import util.log.LogType;

/**
 * The constructor creates every Runnable field, but none is registered until onInit runs. Until
 * then, prefs-backed work such as setLevel is only reached through sendValues.
 */
public class CAR_0439_RCW_BYD_All extends BaseModule {
    /**
     * Final and always 1; nothing else in this class reads it.
     */
    public final int canBusId;
    /**
     * onInit adds this task through CanbusFactory.addTimeTask and onRelease removes it. Each run
     * reads the clock again, so every frame carries the current time.
     */
    public Runnable timeSyncTask = new Runnable() {
        @Override
        public void run() {
            // Using the current timezone makes the frame carry local wall-clock time, not UTC.
            Time nowTime = new Time(Time.getCurrentTimezone());
            nowTime.setToNow();
            // The year is sent as its offset from 2000, and the month is sent plus 1 because Time
            // months start at 0, so month index 2 goes out as 3. Every field is cut to a byte.
            ToolkitDev.writeMcu(227, 133, 7, (byte) (nowTime.year - 2000), (byte) (nowTime.month + 1), (byte) nowTime.monthDay, (byte) nowTime.hour, (byte) nowTime.minute, (byte) nowTime.second, (byte) nowTime.weekDay);
        }
    };
    /**
     * Holds the unsigned key code from byte 2 of the latest frame 32, so its range is 0..255. The
     * switch in that frame branches on it after the table lookup.
     */
    public int statusCode;
    /**
     * Has two columns, the incoming key code and the outgoing CanbusKeys code. It is read only by
     * frame 32, by row index.
     */
    public int[][] codeTable;

    /**
     * Set only by a code-12 flag of 2. The next code-12 flag of 0 or 1 clears it without sending a
     * key.
     */
    public boolean suppressed;
    /**
     * Holds the previous code-12 flag as a signed byte. It starts at 0, so a first code-12 frame
     * whose flag is 0 is treated as no change and ignored.
     */
    public int lastValue;
    /**
     * Set when frame 39 reports sources 2..5 while the camera app is not in front, and checked
     * when source 0 arrives. Nothing in this class resets it to false.
     */
    public boolean cameraPending;
    /**
     * Holds the low nibble of byte 3 of frame 39. It starts at 0, so a first frame with source 0
     * does nothing.
     */
    public int lastSource;
    /**
     * Holds bit 1 of byte 2 of frame 39. It starts at 0, so the first frame with the bit clear is
     * ignored.
     */
    public int lastState;
    /**
     * Starts false and only frame 50 sub-code 8 sets it, which permanently moves steering-angle
     * updates from frame 38 to frame 50.
     */
    public boolean handled;
    /** 空调当前等级 */

    public static int level = 15;
    /** codeTable 中当前按键的索引 */
    public int tableIndex = 255;
    /**
     * Holds the last sGpsHB seen by statusSyncTask. For a negative reading it is then replaced by
     * the magnitude that gets sent.
     */
    public int pendingValue;
    /**
     * Holds the last sGpsAngle seen by statusSyncTask. It is sent as two bytes, high byte first.
     */
    public int appliedValue;

    /**
     * Key 1 holds the air level. setLevel writes it and countdownTask reads it back when ACC comes
     * on.
     */
    public SharedPreferencesHelper prefs;

    /**
     * The Runnables created here read prefs only when they run, so it does not matter that prefs
     * is assigned near the end of the constructor.
     */
    public CAR_0439_RCW_BYD_All() {
       this.statusCode = 0;
       // Each row maps a key code from frame 32 to the code passed to CanbusKeys.sendKey, and rows
       // holding -1 are still matched. The lookup is linear and takes the first match on the left
       // column. Codes 11, 12 and 18 have rows but are handled by their own cases; 23 and 31 have
       // no row.
       this.codeTable = new int[][]{new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 4}, new int[]{4, 3}, new int[]{5, 18}, new int[]{6, 12}, new int[]{7, 2}, new int[]{8, 13}, new int[]{9, 18}, new int[]{10, 26}, new int[]{11, -1}, new int[]{12, 0}, new int[]{13, 30}, new int[]{14, 31}, new int[]{15, 29}, new int[]{16, 1}, new int[]{17, 21}, new int[]{18, -1}, new int[]{19, 62}, new int[]{20, 5}, new int[]{21, 9}, new int[]{22, 18}, new int[]{24, 53}, new int[]{25, 22}, new int[]{26, 55}, new int[]{27, 38}, new int[]{28, 25}, new int[]{29, 6}, new int[]{30, 25}, new int[]{32, -1}, new int[]{33, 16}, new int[]{34, 29}, new int[]{35, 32}, new int[]{36, 33}, new int[]{37, 34}, new int[]{38, 35}};
       this.suppressed = false;
       this.lastValue = 0;
       this.cameraPending = false;
       this.lastSource = 0;
       this.lastState = 0;
       this.handled = false;
       this.pendingValue = 0;
       // Starting at -1 makes the first run send unless subValue itself is -1 and mainValue is 0.
       this.appliedValue = -1;
       // onInit registers this one Runnable for both the GPS angle and altitude events, so either
       // event can cause a send.
       this.statusSyncTask = new Runnable() {
           @Override
           public void run() {
               // This runs on either lock's notification but sends only when mainValue or subValue
               // changed since the last run. The new pair is stored before the stateLevel check,
               // so a change seen while stateLevel is 2 or less is not sent later unless the
               // values change again.
               if (CAR_0439_RCW_BYD_All.this.pendingValue != DataMain.sGpsHB || CAR_0439_RCW_BYD_All.this.appliedValue != DataMain.sGpsAngle) {
                   CAR_0439_RCW_BYD_All.this.pendingValue = DataMain.sGpsHB;
                   CAR_0439_RCW_BYD_All.this.appliedValue = DataMain.sGpsAngle;
                   // The pair is recorded first, so while sGpsStarNo is 2 or less nothing is sent
                   // but the stored values still move.
                   if (DataMain.sGpsStarNo > 2) {
                       int sign;
                       // Bit 15 marks a negative 16-bit value. It is replaced by its magnitude and
                       // sign becomes 0; for example 0xFFF6 becomes 65536 - 65526 = 10 with sign
                       // 0.
                       if ((CAR_0439_RCW_BYD_All.this.pendingValue & 0x8000) != 0) {
                           CAR_0439_RCW_BYD_All.this.pendingValue = (65536 - CAR_0439_RCW_BYD_All.this.pendingValue) & 0xffff;
                           sign = 0;
                       } else {
                           sign = 1;
                       }
                       // The first byte always has bit 0 set, and bit 1 is set only for a
                       // non-negative value. It is followed by the high and low bytes of
                       // appliedValue, then three bytes of pendingValue, most significant first.
                       ToolkitDev.writeMcu(227, -121, 6, sign << 1 & 2 | 1, (CAR_0439_RCW_BYD_All.this.appliedValue >> 8) & 0xff, CAR_0439_RCW_BYD_All.this.appliedValue & 0xff, (CAR_0439_RCW_BYD_All.this.pendingValue >> 16) & 0xff, (CAR_0439_RCW_BYD_All.this.pendingValue >> 8) & 0xff, CAR_0439_RCW_BYD_All.this.pendingValue & 0xff);
                   }
               }
           }
       };
        // HandlerCanbus.addSecondTick runs this once a second, so while the camera is showing the
        // frame is repeated every second.
        this.cameraCheckTask = new Runnable() {
            @Override
            public void run() {
                // This sends only when the camera package is in front or its show property is set.
                if (JumpPage.isAppTop("com.valdetra.fourcamera2") || SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false)) {
                    ToolkitDev.writeMcu(227, 144, 4, 38, 0, 0, 0);
                }
            }
        };
        // If countdownTask ran before any ACC event, the decrement would take 0 to -1, and the
        // task would unschedule itself and set the count to 5.
        this.retryCount = 0;
        this.repeatStarter = new Runnable() {
            @Override
            public void run() {
                CanbusKeys.schedule(CAR_0439_RCW_BYD_All.this.countdownTask);
                // An ACC state change schedules countdownTask and refills its count to 5.
                CAR_0439_RCW_BYD_All.this.retryCount = 5;
            }
        };
        this.countdownTask = new Runnable() {
            @Override
            public void run() {
                // The decrement comes before the test. After repeatStarter sets 5, the ACC state
                // goes out four times (counts 4, 3, 2, 1). The fifth run unschedules the task and
                // leaves the count at 5 for the next start.
                if (--CAR_0439_RCW_BYD_All.this.retryCount > 0) {
                    ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                    // The stored level falls back to 15, the same default as level.
                    if (DataMain.sAccOn == 1) {
                        //当ACC状态为1时 同步空调等级
                        CAR_0439_RCW_BYD_All.this.setLevel(CAR_0439_RCW_BYD_All.this.prefs.get(1, 15));
                    }
                    return;
                }
                CanbusKeys.unschedule(CAR_0439_RCW_BYD_All.this.countdownTask);
                CAR_0439_RCW_BYD_All.this.retryCount = 5;
            }
        };
        // Stores under the class's simple name, so a renamed class would no longer see its saved
        // level.
        this.prefs = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
        this.canBusId = 1;
    }

    /**
     * ints[0] selects the command. Codes 60, 61 and 68 are listed in switchCodes but match no
     * branch here, so they are dropped silently.
     */
    @Override
    public void onSwitchCommand(int[] ints) {
        // Null or one-element arrays are ignored. For the codes below, ints[1] carries the value.
        if (ints != null && ints.length >= 2) {
            int codeCmd = ints[0];
            // The log line reads ints[1] before any branch, which is why the length check above
            // must come first.
            ObjApp.getMsgView().log(LogType.CANBUS, "Air codeCmd = " + ints[0] + "      value = " + ints[1]);
            // For example ints {33, 1} pulses code 1 only when DATA[10] is 0, and ints {33, 0}
            // pulses it only when DATA[10] is 1.
            if (codeCmd == 33) {
                if (ints[1] != 0) {
                    // Commands 33 to 38 pulse only when the state at the checked
                    // DataCanbus.DATA index differs from the requested one, and the same pulse
                    // code serves both directions. Indices 10, 11, 13, 65, 16 and 12 are the ones
                    // frame 33 publishes from flagA.
                    if (DataCanbus.DATA[10] == 0) {
                        pulseCommand(1);
                    }
                } else {
                    if (DataCanbus.DATA[10] == 1) {
                        pulseCommand(1);
                    }
                }
            } else if (codeCmd == 34) {
                if (ints[1] != 0) {
                    if (DataCanbus.DATA[11] == 0) {
                        pulseCommand(13);
                    }
                } else {
                    if (DataCanbus.DATA[11] == 1) {
                        pulseCommand(13);
                    }
                }
            } else if (codeCmd == 35) {
                if (ints[1] != 0) {
                    if (DataCanbus.DATA[13] == 0) {
                        pulseCommand(8);
                    }
                } else {
                    if (DataCanbus.DATA[13] == 1) {
                        pulseCommand(8);
                    }
                }
            } else if (codeCmd == 36) {
                if (ints[1] != 0) {
                    if (DataCanbus.DATA[65] == 0) {
                        pulseCommand(11);
                    }
                } else {
                    if (DataCanbus.DATA[65] == 1) {
                        pulseCommand(11);
                    }
                }
            } else if (codeCmd == 37) {
                if (ints[1] != 0) {
                    if (DataCanbus.DATA[16] == 0) {
                        pulseCommand(12);
                    }
                } else {
                    if (DataCanbus.DATA[16] == 1) {
                        pulseCommand(12);
                    }
                }
            } else if (codeCmd == 38) {
                if (ints[1] != 0) {
                    if (DataCanbus.DATA[12] == 0) {
                        pulseCommand(10);
                    }
                } else {
                    if (DataCanbus.DATA[12] == 1) {
                        pulseCommand(10);
                    }
                }
            } else if (codeCmd == 39) {
                // A -2 becomes pulse 2 and a -1 becomes pulse 3. Any other value is sent unchanged
                // under code 33.
                if (ints[1] != -2) {
                    if (ints[1] != -1) {
                        ToolkitDev.writeMcu(227, -111, 2, 33, ints[1]);
                    } else {
                        pulseCommand(3);
                    }
                } else {
                    pulseCommand(2);
                }
            } else if (codeCmd == 41) {
                if (ints[1] != 0) {
                    pulseCommand(4);
                } else {
                    pulseCommand(5);
                }
            } else if (codeCmd != 42) {
                if (codeCmd == 55) {
                    // Values are clamped: 18 or less sends 0, 32 or more sends 127, and 19..31 are
                    // doubled, so 22 sends 44. Command 56 follows the same rule.
                    if (ints[1] <= 18) {
                        ToolkitDev.writeMcu(227, -111, 2, 36, 0);
                    } else if (ints[1] >= 32) {
                        ToolkitDev.writeMcu(227, -111, 2, 36, 127);
                    } else {
                        int mult = ints[1] * 2;
                        ToolkitDev.writeMcu(227, -111, 2, 36, mult);
                    }
                } else if (codeCmd == 56) {
                    if (ints[1] <= 18) {
                        ToolkitDev.writeMcu(227, -111, 2, 37, 0);
                    } else if (ints[1] >= 32) {
                        ToolkitDev.writeMcu(227, -111, 2, 37, 127);
                    } else {
                        int mult2 = ints[1] * 2;
                        ToolkitDev.writeMcu(227, -111, 2, 37, mult2);
                    }
                } else if (codeCmd == 59 && ints[1] != 0) {
                    pulseCommand(14);
                }
            } else if (ints[1] != 0) {
                pulseCommand(6);
            } else {
                pulseCommand(7);
            }
        }
    }

    /**
     * Runs before any registered task fires, and every later task depends on the registrations
     * made here.
     */
    @Override
    public void onInit() {
        // Paired with prefs.removeTick in onRelease.
        this.prefs.addTick();
        // These two car ids clear packages; every other car id gets the one package.
        if (DataCanbus.sCanbusId != 8520133 && DataCanbus.sCanbusId != 13042117) {
            ModuleConfig moduleConfig = this.settings;
            moduleConfig.packages = new String[]{"com.valdetra.canbus"};
        } else {
            ModuleConfig moduleConfig2 = this.settings;
            moduleConfig2.packages = null;
        }
        // The three options are set to 1 for every car id.
        ModuleConfig moduleConfig3 = this.settings;
        moduleConfig3.primaryOption = 1;
        moduleConfig3.secondaryOption = 1;
        moduleConfig3.tertiaryOption = 1;
        // Orientation 1 is portrait. Only a portrait screen narrower than 1080 uses layout 0.
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            if (ObjApp.getWidth() >= 1080) {
                this.settings.layoutMode = 1;
            } else {
                this.settings.layoutMode = 0;
            }
        } else {
            this.settings.layoutMode = 1;
        }
        // Each registration here has a matching removal in onRelease.
        CanbusFactory.addTimeTask(this.timeSyncTask);
        HandlerCanbus.addSecondTick(this.cameraCheckTask);
        EventMain.NE_ACC_ON.addNotify(this.repeatStarter, 1);
        EventUtil.NE_GPS_ANGLE.addNotify(this.statusSyncTask, 1);
        EventUtil.NE_GPS_ALTITUDE.addNotify(this.statusSyncTask, 1);
        // Lists the command codes this module accepts, including the 42 and 59 cases of
        // onSwitchCommand.
        this.settings.switchCodes = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42, 55, 56, 59, 60, 61, 68};
    }

    /**
     * bits selects the frame. Each case checks the params length with hasLength first and does
     * nothing when it is too short; extra params are ignored. Case 4 and every value with no case
     * return without a write.
     */
    @Override
    public void sendValues(int bits, int[] params, float[] values, String[] strings) {
        switch (bits) {
            case 0:
                if (hasLength(params, 2)) {
                    ToolkitDev.writeMcu(227, 145, 2, params[0], params[1]);
                    return;
                }
                return;
            case 1:
                if (hasLength(params, 2)) {
                    ToolkitDev.writeMcu(227, 146, 2, params[0], params[1]);
                    return;
                }
                return;
            case 2:
                // Case 2 is the only case that needs four params. It writes the same frame that
                // cameraCheckTask sends with fixed values.
                if (hasLength(params, 4)) {
                    ToolkitDev.writeMcu(227, 144, 4, params[0], params[1], params[2], params[3]);
                    return;
                }
                return;
            case 3:
                if (hasLength(params, 2)) {
                    ToolkitDev.writeMcu(227, 147, 2, params[0], params[1]);
                    return;
                }
                return;
            case 5:
                // This sends key 6 with 0 and then 1, the same pair frame 32 sends for a press and
                // its release.
                CanbusKeys.sendKey(6, 0);
                CanbusKeys.sendKey(6, 1);
                return;
            case 6:
                //写入数据到CAN或设置空调的等级
                if (hasLength(params, 2)) {
                    // Level writes go through setLevel, so the stored value and param 145 stay in
                    // step with the frame sent.
                    if (params[0] == 4) {
                        setLevel(params[1]);
                        return;
                    } else {
                        ToolkitDev.writeMcu(227, 148, 2, params[0], params[1]);
                        return;
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * data[start] is the frame type and payload fields begin at start + 2. Only frame 48 uses
     * count; the others read fixed offsets, so the caller must pass a long enough frame.
     */
    @Override
    public void parseFrame(byte[] data, int start, int count) {
        int subCode;
        switch (data[start]) {
            case 32:
                // Masking with 255 makes codes 128..255 positive before the table lookup.
                int codeByte = (data[start + 2] & 255);
                // Kept as a signed byte, so the equality tests below compare against small
                // positive values only.
                byte flagByte = data[start + 3];
                this.statusCode = codeByte;
                int idx = 0;
                // When the code has no row, idx is left equal to codeTable.length, and the default
                // branch checks that before indexing.
                while (true) {
                    // A first-match linear scan over 36 rows. For code 3 it stops at idx 2, and
                    // row {3, 4} yields key 4.
                    if (idx >= this.codeTable.length) {
                        break;
                    } else if (this.statusCode == this.codeTable[idx][0]) {
                        if (this.statusCode != 0) {
                            //当数值不为0时，将索引储存到公共变量中
                            this.tableIndex = idx;
                        }
                        break;
                    } else {
                        idx++;
                    }
                }
                // Every branch of this inner switch returns, so frame 32 never falls through into
                // frame 33.
                switch (this.statusCode) {
                    case 12:
                        // This acts only when the flag differs from the previous frame. A 2 sends
                        // key 25 once and sets suppressed, so the 0 that follows it only clears
                        // the flag. A 0 after anything else sends 25 when sBlackScreen is 1, otherwise
                        // 12.
                        if (this.lastValue != flagByte) {
                            this.lastValue = flagByte;
                            if (flagByte == 1) {
                                this.suppressed = false;
                                return;
                            } else if (flagByte == 2) {
                                this.suppressed = true;
                                CanbusKeys.sendKey(25, 0);
                                CanbusKeys.sendKey(25, 1);
                                return;
                            } else if (flagByte == 0) {
                                if (this.suppressed) {
                                    this.suppressed = false;
                                    return;
                                } else if (DataMain.sBlackScreen == 1) {
                                    CanbusKeys.sendKey(25, 0);
                                    CanbusKeys.sendKey(25, 1);
                                    return;
                                } else {
                                    CanbusKeys.sendKey(12, 0);
                                    CanbusKeys.sendKey(12, 1);
                                    return;
                                }
                            } else {
                                return;
                            }
                        } else {
                            return;
                        }
                    case 11:
                        // Only a press with lockState 0 acts. With sBlackScreen 1, key 25 is sent
                        // before the camera is shown or refreshed.
                        if (flagByte == 1 && DataMain.sHostBackcar == 0) {
                            if (DataMain.sBlackScreen == 1) {
                                CanbusKeys.sendKey(25, 0);
                                CanbusKeys.sendKey(25, 1);
                            }
                            if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                CanbusFactory.enableRightCamera();
                                return;
                            } else if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                CanbusFactory.refreshRightCamera();
                                return;
                            } else {
                                return;
                            }
                        } else {
                            return;
                        }
                    case 18:
                        // This uses the same gating as code 11. It toggles between launching the
                        // canbus app and returning to the previous app.
                        if (flagByte == 1 && DataMain.sHostBackcar == 0) {
                            if (DataMain.sBlackScreen == 1) {
                                CanbusKeys.sendKey(25, 0);
                                CanbusKeys.sendKey(25, 1);
                            }
                            if (!JumpPage.isAppTopByPrefix(DataApp.sAppCarSettingsPrefix)) {
                                JumpPage.canbus();
                                return;
                            } else if (JumpPage.isAppTopByPrefix(DataApp.sAppCarSettingsPrefix)) {
                                JumpPage.bringFrontToBack();
                                return;
                            } else {
                                return;
                            }
                        } else {
                            return;
                        }
                    case 23:
                        // The app is launched only when it is not already in front, so a repeat
                        // press does nothing.
                        if (flagByte == 1 && !JumpPage.isAppTopByPrefix(DataApp.sAppVideoPlayerPrefix)) {
                            JumpPage.videoPlayer();
                            return;
                        }
                        return;
                    // Code 31 follows the code-23 rule for the audio player instead of the video
                    // player.
                    case 31:
                        if (flagByte == 1 && !JumpPage.isAppTopByPrefix(DataApp.sAppAudioPlayerPrefix)) {
                            JumpPage.audioPlayer();
                            return;
                        }
                        return;
                    default:
                        // A non-zero flag sends the mapped key with 0, and its row stays in
                        // tableIndex. A zero flag sends 1 for the remembered row, so the release
                        // goes to the last pressed key whatever code the release frame carries. A
                        // value of 255 means no key is held.
                        if ((flagByte & 255) != 0) {
                            if (idx < this.codeTable.length) {
                                CanbusKeys.sendKey(this.codeTable[idx][1], 0);
                                return;
                            }
                            return;
                        } else if (this.tableIndex < this.codeTable.length && this.tableIndex != 255) {
                            CanbusKeys.sendKey(this.codeTable[this.tableIndex][1], 1);
                        }
                        // This is cleared after every zero-flag frame, so a second release sends
                        // nothing.
                        this.tableIndex = 255;
                        return;
                }
            // Publishes climate state from four payload bytes with no change check, so every frame
            // re-sends all params.
            case 33:
                //空调数据解析
                int flagA = data[start + 2] & 255;
                int flagB = data[start + 3] & 255;
                int leftTempRaw = data[start + 4] & 255;
                int rightTempRaw = data[start + 5] & 255;
                // For example flagA 0xA1 gives params 10=1, 11=0, 12=1, 13=0, 14=0, 65=0 and 16=1.
                // Bit 4 of flagA and bit 4 of flagB are not published.
                CanbusFactory.sendParam(10, (flagA >> 7) & 1);
                CanbusFactory.sendParam(11, (flagA >> 6) & 1);
                CanbusFactory.sendParam(12, (flagA >> 5) & 1);
                CanbusFactory.sendParam(13, (flagA >> 3) & 1);
                CanbusFactory.sendParam(14, (flagA >> 2) & 1);
                CanbusFactory.sendParam(65, (flagA >> 1) & 1);
                CanbusFactory.sendParam(16, flagA & 1);
                CanbusFactory.sendParam(18, (flagB >> 7) & 1);
                CanbusFactory.sendParam(19, (flagB >> 6) & 1);
                CanbusFactory.sendParam(20, (flagB >> 5) & 1);
                // The low four bits form one value from 0 to 15, so 0x2B gives 11.
                CanbusFactory.sendParam(21, flagB & 15);
                // When the property is set, bytes 4 and 5 are swapped before decoding, so param 27
                // takes byte 5 and param 28 takes byte 4.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    leftTempRaw = data[start + 5] & 255;
                    rightTempRaw = data[start + 4] & 255;
                }
                // Both sides decode the same way. 255 gives -1, 0 gives -2, 127 gives -3, 1..126
                // give raw × 5 (44 gives 220), and 128..254 give -1.
                int tempLeft = -1;
                if (leftTempRaw != 255) {
                    if (leftTempRaw != 0) {
                        if (leftTempRaw != 127) {
                            tempLeft = (leftTempRaw < 1 || leftTempRaw > 126) ? -1 : leftTempRaw * 5;
                        } else {
                            tempLeft = -3;
                        }
                    } else {
                        tempLeft = -2;
                    }
                }
                CanbusFactory.sendParam(27, tempLeft);
                int tempRight = -1;
                if (rightTempRaw != 255) {
                    if (rightTempRaw != 0) {
                        if (rightTempRaw != 127) {
                            tempRight = (rightTempRaw < 1 || rightTempRaw > 126) ? -1 : rightTempRaw * 5;
                        } else {
                            tempRight = -3;
                        }
                    } else {
                        tempRight = -2;
                    }
                }
                CanbusFactory.sendParam(28, tempRight);
                return;
            // Rear radar is forwarded on every frame. Each signed byte is masked to 0..255 before
            // CommandPackets.encodeDirection.
            case 34:
                int radarRl = data[start + 2];
                int radarRml = data[start + 3];
                int radarRmr = data[start + 4];
                int radarRr = data[start + 5];
                HandlerMain.radarRl(CommandPackets.encodeDirection(radarRl & 255));
                HandlerMain.radarRml(CommandPackets.encodeDirection(radarRml & 255));
                HandlerMain.radarRmr(CommandPackets.encodeDirection(radarRmr & 255));
                HandlerMain.radarRr(CommandPackets.encodeDirection(radarRr & 255));
                return;
            case 35:
                // Unlike the rear frame, the front values are compared with the previous frame in
                // Type1Xp1Data before the radar view is raised.
                int radarFl = data[start + 2] & 255;
                int radarFml = data[start + 3] & 255;
                int radarFmr = data[start + 4] & 255;
                int radarFr = data[start + 5] & 255;
                // The radar is shown only when some sensor is non-zero, the values differ from the
                // previous frame, and lockState is 0. Each such change resets
                // CommandPackets.countdown to 4.
                if (radarFl != 0 || radarFml != 0 || radarFmr != 0 || radarFr != 0) {
                    if (Type1Xp1Data.RadarFl != radarFl || Type1Xp1Data.RadarFml != radarFml || Type1Xp1Data.RadarFmr != radarFmr || Type1Xp1Data.RadarFr != radarFr) {
                        if (DataMain.sHostBackcar == 0) {
                            HandlerMain.radar(1);
                            CommandPackets.countdown = 4;
                            CanbusKeys.schedule(CommandPackets.countdownTask);
                        }
                    }
                } else {
                    HandlerMain.radar(0);
                }
                // The values are stored whether or not the radar was shown, so a repeated
                // identical non-zero frame does not restart the countdown. An all-zero frame hides
                // the radar at once.
                Type1Xp1Data.RadarFl = radarFl;
                Type1Xp1Data.RadarFml = radarFml;
                Type1Xp1Data.RadarFmr = radarFmr;
                Type1Xp1Data.RadarFr = radarFr;
                HandlerMain.radarFl(CommandPackets.encodeDirection(radarFl & 255));
                HandlerMain.radarFml(CommandPackets.encodeDirection(radarFml & 255));
                HandlerMain.radarFmr(CommandPackets.encodeDirection(radarFmr & 255));
                HandlerMain.radarFr(CommandPackets.encodeDirection(radarFr & 255));
                return;
            // Bits 0 to 2 of byte 2 are not used.
            case 36:
                byte b13 = data[start + 2];
                // lightOrder swaps which of bits 6 and 7 goes to params 1 and 2, while bits 3 to 5
                // are fixed.
                if (DataCanbus.sDriverOnRight == 0) {
                    CanbusFactory.sendParam(1, (b13 >> 6) & 1);
                    CanbusFactory.sendParam(2, (b13 >> 7) & 1);
                } else {
                    CanbusFactory.sendParam(1, (b13 >> 7) & 1);
                    CanbusFactory.sendParam(2, (b13 >> 6) & 1);
                }
                CanbusFactory.sendParam(3, (b13 >> 4) & 1);
                CanbusFactory.sendParam(4, (b13 >> 5) & 1);
                CanbusFactory.sendParam(5, (b13 >> 3) & 1);
                return;
            // This passes the two raw signed bytes together with the fixed arguments true and 540
            // to CanbusFactory.sendSteerAngleSigned16.
            case 38:
                byte b1Engine = data[start + 2];
                byte b2Engine = data[start + 3];
                // Once frame 50 sub-code 8 has set handled, this frame stops driving the steering
                // angle, and nothing in this class clears handled.
                if (!this.handled) {
                    CanbusFactory.sendSteerAngleSigned16(b1Engine, b2Engine, true, 540);
                    return;
                }
                return;
            case 39:
                // subCode is reused here and in frame 50, and it is masked to 0..255 so that bytes
                // above 127 fall past 213.
                subCode = data[start + 2] & 255;
                if (subCode >= 88) {
                    if (subCode <= 213) {
                        // The range 88..213 maps linearly: 88 gives 600, 100 gives 720, 213 gives
                        // 1850. Anything outside the range sends 0.
                        HandlerMain.tempOut((subCode * 10) - 280);
                        return;
                    }
                }
                HandlerMain.tempOut(0);
                return;
            // Bits 4 to 7 of byte 2 each become a separate param, and bit 1 is handled further
            // down as an edge trigger.
            case 41:
                int flag = data[start + 2] & 255;
                CanbusFactory.sendParam(107, (flag >> 4) & 1);
                CanbusFactory.sendParam(108, (flag >> 5) & 1);
                CanbusFactory.sendParam(109, (flag >> 6) & 1);
                CanbusFactory.sendParam(110, (flag >> 7) & 1);
                // Masking after the shift removes the sign extension of the signed byte, e.g.
                // (byte) 0xE0 >> 5 & 7 = 7.
                CanbusFactory.sendParam(135, new int[]{(data[start + 4] >> 5) & 7});
                CanbusFactory.sendParam(136, (data[start + 4] >> 4) & 1);
                CanbusFactory.sendParam(137, (data[start + 4] >> 3) & 1);
                CanbusFactory.sendParam(138, (data[start + 4] >> 2) & 1);
                CanbusFactory.sendParam(139, (data[start + 4] >> 1) & 1);
                CanbusFactory.sendParam(140, (data[start + 4] >> 0) & 1);
                CanbusFactory.sendParam(146, new int[]{(data[start + 5] >> 4) & 1});
                CanbusFactory.sendParam(147, (data[start + 5] >> 3) & 1);
                // Only bits 0 to 2 of byte 5 are used here, so the value is in 0..7.
                CanbusFactory.sendParam(141, (data[start + 5] >> 0) & 7);
                CanbusFactory.sendParam(148, new int[]{(data[start + 6] >> 4) & 7});
                CanbusFactory.sendParam(149, (data[start + 6] >> 0) & 15);
                int i = this.lastState;
                int currentState = (flag >> 1) & 1;
                // This acts only on changes of bit 1. lastState is updated even when lockState is
                // non-zero, so a change seen while locked is not replayed later.
                if (i != currentState) {
                    this.lastState = currentState;
                    if (DataMain.sHostBackcar == 0) {
                        if (currentState != 0) {
                            if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                CanbusFactory.enableRightCamera();
                            }
                        } else if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                            CanbusFactory.refreshRightCamera();
                        }
                    }
                }
                // The & 255 & 15 pair leaves the low nibble, 0..15.
                int source = data[start + 3] & 255 & 15;
                // The low nibble of byte 3 is tracked the same way, so a repeated value does
                // nothing.
                if (this.lastSource != source) {
                    this.lastSource = source;
                    // With HandlerCanbus.has360, sources become key events. Otherwise they drive
                    // setArmBackCar directly.
                    if (HandlerCanbus.has360()) {
                        // In camera-key mode, 2, 3, 4 and 5 dispatch 591, 592, 595 and 596, and
                        // they set cameraPending when the camera app was not yet in front. A 0
                        // dispatches 614 only if the camera app is in front and cameraPending is
                        // set. Values 1 and 6..15 do nothing.
                        if (source == 0) {
                            if (JumpPage.isAppTop("com.valdetra.fourcamera2") && this.cameraPending) {
                                KeyEventManager.getInstance().disphandleEvent(614);
                                return;
                            }
                            return;
                        } else if (source != 2) {
                            if (source != 3) {
                                if (source != 4) {
                                    if (source != 5) {
                                        return;
                                    }
                                    if (!JumpPage.isAppTop("com.valdetra.fourcamera2")) {
                                        this.cameraPending = true;
                                    }
                                    KeyEventManager.getInstance().disphandleEvent(596);
                                    return;
                                }
                                if (!JumpPage.isAppTop("com.valdetra.fourcamera2")) {
                                    this.cameraPending = true;
                                }
                                KeyEventManager.getInstance().disphandleEvent(595);
                                return;
                            }
                            if (!JumpPage.isAppTop("com.valdetra.fourcamera2")) {
                                this.cameraPending = true;
                            }
                            KeyEventManager.getInstance().disphandleEvent(592);
                            return;
                        } else {
                            if (!JumpPage.isAppTop("com.valdetra.fourcamera2")) {
                                this.cameraPending = true;
                            }
                            KeyEventManager.getInstance().disphandleEvent(591);
                            return;
                        }
                    } else if (source > 1 && source <= 5) {
                        CanbusFactory.setArmBackCar(1);
                        return;
                    } else {
                        CanbusFactory.setArmBackCar(0);
                        return;
                    }
                } else {
                    return;
                }
            // Bytes 2 to 8 are read unsigned, so this frame needs payload through start + 8.
            case 42:
                int byte2 = data[start + 2] & 255;
                int byte3 = data[start + 3] & 255;
                int byte4 = data[start + 4] & 255;
                int byte5 = data[start + 5] & 255;
                int byte6 = data[start + 6] & 255;
                int byte7 = data[start + 7] & 255;
                int byte8 = data[start + 8] & 255;
                CanbusFactory.sendParam(105, byte2);
                // This is a 12-bit value: byte 3 is the low byte and the low nibble of byte 4 is
                // the high part, so 0x34 and 0x12 give 0x234 = 564. Param 102 is a 16-bit
                // little-endian value from bytes 5 and 6.
                CanbusFactory.sendParam(101, (byte3 & 255) | ((byte4 & 15) << 8));
                CanbusFactory.sendParam(102, (byte5 & 255) | ((byte6 & 255) << 8));
                // For example byte7 0xC5 gives 103=5, 104=0, 113=3 (bits 6 and 7) and 114=1 (bit 7
                // alone).
                CanbusFactory.sendParam(103, byte7 & 7);
                CanbusFactory.sendParam(104, (byte7 >> 3) & 7);
                CanbusFactory.sendParam(113, (byte7 >> 6) & 15);
                CanbusFactory.sendParam(114, (byte7 >> 7) & 15);
                CanbusFactory.sendParam(115, byte8 & 7);
                return;
            // Byte 3 masked with 255 becomes param 145, the same param setLevel publishes, so a
            // car report replaces the level shown without touching prefs.
            case 43:
                CanbusFactory.sendParam(142, new int[]{(data[start + 2] >> 3) & 1});
                CanbusFactory.sendParam(143, (data[start + 2] >> 2) & 1);
                CanbusFactory.sendParam(144, (data[start + 2] >> 0) & 3);
                CanbusFactory.sendParam(145, (data[start + 3] >> 0) & 255);
                CanbusFactory.sendParam(150, new int[]{(data[start + 4] >> 1) & 1});
                CanbusFactory.sendParam(151, (data[start + 4] >> 0) & 3);
                return;
            case 48:
                //显示名称解析
                CanbusFactory.setDisplayName(new String(data, start + 2, count - 2));
                return;
            // Sub-code 1 carries light bits, 3 carries speed and 8 carries the steering angle.
            // Other sub-codes are ignored.
            case 50:
                subCode = data[start + 2] & 255;
                if (subCode != 1) {
                    if (subCode != 3) {
                        if (subCode == 8) {
                            CanbusFactory.sendSteerAngleSigned16(data[start + 3], data[start + 4], true, 540);
                            this.handled = true;
                            return;
                        }
                        return;
                    }
                    // The 16-bit little-endian value is divided by 100 with truncation. Low byte
                    // 0x10 and high byte 0x27 give 10000 / 100 = 100, and 10099 also gives 100.
                    int speed = (((data[start + 4] << 8) & 0xff00) | (data[start + 3] & 255)) / 100;
                    CanbusFactory.sendParam(1031, speed);
                    // The same speed is also pushed to DataCanbus.MCLS under id 1049 as the pair
                    // {1, speed}.
                    ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{1, speed}, null, null);
                    return;
                } else if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                    CommandPackets.updateLightTimers((data[start + 3] >> 3) & 1, (data[start + 3] >> 4) & 1, 0);
                    return;
                } else {
                    CommandPackets.applyLightStates((data[start + 3] >> 3) & 1, (data[start + 3] >> 4) & 1, 0);
                    return;
                }
            // Each known sub-code 1..22 produces one spoken prompt through speak. Repeated frames
            // speak again, because no previous value is kept.
            case 125:
                //系统消息解析
                int subCode2 = data[start + 2] & 255;
                if (subCode2 == 1) {
                    speak("蓄电池电压低，三分钟后将关闭多媒体系统");
                    return;
                } else if (subCode2 == 2) {
                    speak("请常按启动按钮启动");
                    return;
                } else if (subCode2 == 3) {
                    speak("请将档位切换至 P 档域");
                    return;
                } else if (subCode2 == 4) {
                    speak("请常按启动按钮退电");
                    return;
                } else if (subCode2 == 5) {
                    speak("请停止车辆再按启动按钮");
                    return;
                } else if (subCode2 == 6) {
                    speak("请将钥匙紧贴启动按钮");
                    return;
                } else if (subCode2 == 7) {
                    speak("请确认钥匙是否在车内");
                    return;
                } else if (subCode2 == 8) {
                    speak("为了您的爱车，请解除驻车制动");
                    return;
                } else if (subCode2 != 9) {
                    // Codes 13..22 are matched here, 10..12 reach the inner switch through its
                    // default, and 9 speaks the door prompt. Any other sub-code is silent.
                    switch (subCode2) {
                        case 13:
                            speak("自动灯光已开启");
                            return;
                        case 14:
                            speak("自动灯光已关闭");
                            return;
                        case 15:
                            speak("疲劳预警系统已开启");
                            return;
                        case 16:
                            speak("疲劳预警系统已关闭");
                            return;
                        case 17:
                            speak("疲劳预警系统已进入演示模式");
                            return;
                        case 18:
                            speak("疲劳预警系统已进入工作模式");
                            return;
                        case 19:
                            speak("学习完毕");
                            return;
                        case 20:
                            speak("为了您的安全，请系好安全带");
                            return;
                        case 21:
                            speak("燃油不足，是否导航至加油站");
                            return;
                        case 22:
                            speak("无法启动，请联系服务店维修其");
                            return;
                        default:
                            switch (subCode2) {
                                case 10:
                                    speak("钥匙电池电量低，请及时更换");
                                    return;
                                case 11:
                                    speak("请轻轻转动方向盘，再尝试启动");
                                    return;
                                case 12:
                                    speak("请专心驾驶");
                                    return;
                                default:
                                    return;
                            }
                    }
                } else {
                    speak("请关好车门");
                    return;
                }
            // Frame types with no case, including 37, 40, 44 to 47 and 49, are ignored.
            default:
                return;
        }
    }

    /**
     * Mirrors onInit except for layout settings: the tick, ACC, time, second-tick and both GPS
     * registrations are removed.
     */
    @Override
    public void onRelease() {
        this.prefs.removeTick();
        EventMain.NE_ACC_ON.removeNotify(this.repeatStarter);
        CanbusFactory.removeTimeTask(this.timeSyncTask);
        CanbusKeys.unschedule(CommandPackets.repeatTask);
        HandlerCanbus.removeSecondTick(this.cameraCheckTask);
        EventUtil.NE_GPS_ANGLE.removeNotify(this.statusSyncTask);
        EventUtil.NE_GPS_ALTITUDE.removeNotify(this.statusSyncTask);
    }

    /**
     * This sends 1, waits 200 ms on the calling thread, then sends 0. Every pulse blocks its
     * caller for that long.
     */
    public final void pulseCommand(int code) {
        ToolkitDev.writeMcu(227, -111, 2, code, 1);
        ToolkitApp.threadSleep(200L);
        ToolkitDev.writeMcu(227, -111, 2, code, 0);
    }

    /**
     * Runs asynchronously through startService, so the caller does not wait for the speech to
     * finish.
     */
    public final void speak(String message) {
        // The explicit package limits delivery to that one service, and the text is passed in
        // raw_text.
        Intent intent = new Intent("com.valdetra.execute_tts");
        intent.putExtra("raw_text", message);
        intent.setPackage("com.valdetra.voice");
        App.getInstance().startService(intent);
    }

    /**
     * Counts down from 5 in countdownTask. repeatStarter resets it to 5.
     */
    public int retryCount;
    /**
     * Registered with NE_ACC_ON in onInit and removed in onRelease.
     */
    public Runnable repeatStarter;
    public Runnable countdownTask;
    /**
     * Registered for both GPS events in onInit.
     */
    public Runnable statusSyncTask;
    /**
     * Added as a second tick in onInit and removed in onRelease.
     */
    public Runnable cameraCheckTask;

    /**
     * Called from countdownTask while ACC is on and from sendValues case 6 when params[0] is 4.
     * Either way it writes the same frame that case 6 would otherwise send raw.
     */
    public final void setLevel(int value) {
        level = value;
        // level is static, so the last value set is shared by every instance.
        CanbusFactory.sendParam(145, value);
        ToolkitDev.writeMcu(227, 148, 2, 4, level);
        // The cache is written only when the stored value (0 if none) differs, so repeating the
        // same level does not rewrite it.
        if (this.prefs.get(1, 0) != level) {
            this.prefs.putDelay(1, level);
        }
    }

    /**
     * The callback gets the current DATA value at once. param is not used.
     */
    @Override
    public void register(IModuleCallback callback, int updateCode, int param) {
        // Ids outside 0..151 are ignored and get no reply.
        if (updateCode >= 0 && updateCode < 152) {
            ModuleCallbackList.update(callback, updateCode, DataCanbus.DATA[updateCode]);
        }
    }

    @Override
    public ModuleObject get(int getCode, int[] intArray, float[] floatArray, String[] stringArray) {
        // This always returns null.
        return null;
    }
}
