/*
 * Decodes incoming byte frames into published params, key events, radar updates and display text,
 * and turns UI commands into MCU writes. parseFrame switches on the type byte at offset + 1 and
 * forwards decoded fields through CanbusFactory, CanCommands.BusSender and HandlerMain. cmd
 * handles requests by id, many of them chosen by CanBusState.lockState. onInit hooks resetTask to
 * ACC-on, which starts pollTask; for some lock states pollTask restores seven settings and three
 * baselines from settingsStore. The settings are static fields that setters publish as params 163
 * to 169 and persist, and frame type 50 tests a 24-bit reading against the baselines. onRelease
 * undoes what onInit and applyStateChange register.
 */
package module.canbus;

import module.radio.EventRadio;
import module.sound.EventSound;
import module.sound.DataSound;
import app.DataApp;
import app.canbus2.ControlHub.DisplayCommands;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import app.canbus.*;

import util.ModuleCallbackList;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import dev.ToolkitDev;
import android.os.SystemProperties;
import android.text.format.Time;

import java.io.UnsupportedEncodingException;
import util.JumpPage;
import util.SharedPreferencesHelper;

public class CAR_0443_WC2_MAZD_ALL extends BaseModule {
    /**
     * These settings are static, so all instances share them, while each instance has its own
     * settingsStore. The initial values match the defaults passed to getInt when restoring.
     */
    public static int displayMode = 1;
    /**
     * Each alarm pairs an enabled flag, where only the value 1 counts as on, with a margin that
     * frame type 50 adds to that alarm's baseline.
     */
    public static int alarm1Enabled;
    public static int alarm1Margin = 1000;
    public static int alarm2Enabled;
    public static int alarm2Margin = 1000;
    public static int alarm3Enabled;
    public static int alarm3Margin = 1000;
    /**
     * storedValue1 to storedValue3 are the baselines for alarms 1 to 3. The maintenance reset in
     * cmd records them, and pollTask restores them from store keys 8, 10 and 11.
     */
    public static int storedValue1;
    /**
     * The date stamped by maintenance reset 1, in the layout isAlarmDue unpacks. pollTask restores
     * it from store key 9.
     */
    public static int packedDate;
    public static int storedValue2;
    public static int storedValue3;
    /**
     * Within this class it is read only by applyModeSetting, where it decides what a mode key
     * sends.
     */
    public static int modeState;
    /**
     * Last raw code read from byte 4 of a type-17 frame. It stays 255 until the first such frame
     * arrives.
     */
    public int currentCode = 255;
    /**
     * Row of codeTable for the key currently held. 255 means none, and the release branch of type
     * 17 tests for it.
     */
    public int matchedIndex1 = 255;
    /**
     * Row of stateTable for the last type-33 press. A release resets it to 255.
     */
    public int matchedIndex2;
    /**
     * Lookup table for type-17 frames. Codes with no row, 7 among them, produce no key press.
     */
    public int[][] codeTable;
    /**
     * Last byte-2 value read from a type-33 frame.
     */
    public int currentState = 255;
    public int[][] stateTable;
    /**
     * Persists the seven settings under keys 1 to 7, the three baselines under keys 8, 10 and 11,
     * and packedDate under key 9.
     */
    public SharedPreferencesHelper settingsStore;
    public final int typeOne;
    public final int typeTwo;
    public final int typeThree;
    public final int typeFour;
    public final int typeFive;
    public final int typeSix;
    public final int typeSeven;
    public final int typeEight;
    public final int typeNine;
    public final int typeTen;
    public final int typeEleven;
    /**
     * Last counts seen for knob 1 and knob 2 in type-34 frames. resetTask zeroes both on each
     * ACC-on.
     */
    public int lastCount1;
    public int lastCount2;
    /**
     * Sends the current DataSound.sVolSrc through DisplayCommands.CarDis91VolumeValue. onInit
     * attaches it to the volume and mute source events only for lock state 10, and onRelease
     * detaches it.
     */
    public Runnable refreshTask;

    /**
     * Builds the lookup tables, refreshTask and settingsStore. Nothing is registered or sent until
     * onInit runs.
     */
    public CAR_0443_WC2_MAZD_ALL() {
        // Rows are {received code, key sent}. parseFrame searches the first column and sends the
        // second.
        this.codeTable = new int[][]{{1, 7}, {2, 8}, {3, 12}, {4, 13}, {5, 18}, {6, 26}, {8, 3}, {9, 4}, {10, 2}};
        // Same layout as codeTable, but keyed by byte 2 of type-33 frames. For example, 32 maps to
        // key 1 and 45 maps to key 54.
        this.stateTable = new int[][]{{2, 3}, {3, 4}, {6, 6}, {9, 12}, {22, 29}, {23, 34}, {24, 35}, {25, 32}, {26, 33}, {32, 1}, {43, 5}, {45, 54}, {84, 2}};
        this.lastCount1 = 0;
        this.lastCount2 = 0;
        this.refreshTask = new Runnable() {
            @Override
            public void run() {
                DisplayCommands.CarDis91VolumeValue(DataSound.sVolSrc);
            }
        };
        // The store name comes from getClass().getSimpleName(), so it names the runtime class
        // rather than a fixed string.
        this.settingsStore = new SharedPreferencesHelper(this.getClass().getSimpleName(), 32);
        this.typeOne = 1;
        this.typeTwo = 2;
        this.typeThree = 3;
        this.typeFour = 4;
        this.typeFive = 5;
        this.typeSix = 6;
        this.typeSeven = 7;
        this.typeEight = 8;
        this.typeNine = 9;
        this.typeTen = 10;
        this.typeEleven = 11;
    }

    /**
     * Keys 3, 4, 27, 28, 32 and 33 act only while modeState is 1. Keys 29 and 36 always send,
     * using command 1 when modeState is 5 and command 2 otherwise. From parseFrame only 3, 4, 32
     * and 33 arrive here.
     */
    public static void applyModeSetting(final int key) {
        // Any key not listed sends nothing, and so does a listed key in a modeState its case does
        // not accept.
        switch (key) {
            // In mode 1, key 3 writes command 7 with 1 and key 4 writes it with 0. Keys 28 and 32
            // write command 8 with 1, and keys 27 and 33 write it with 0.
            case 3: {
                if (CAR_0443_WC2_MAZD_ALL.modeState == 1) {
                    sendCommand(7, 1);
                    break;
                }
                break;
            }
            case 4: {
                if (CAR_0443_WC2_MAZD_ALL.modeState == 1) {
                    sendCommand(7, 0);
                    break;
                }
                break;
            }
            case 29:
            case 36: {
                if (CAR_0443_WC2_MAZD_ALL.modeState == 5) {
                    sendCommand(1, 0);
                    break;
                }
                sendCommand(2, 0);
                break;
            }
            case 28:
            case 32: {
                if (CAR_0443_WC2_MAZD_ALL.modeState == 1) {
                    sendCommand(8, 1);
                    break;
                }
                break;
            }
            case 33:
            case 27: {
                if (CAR_0443_WC2_MAZD_ALL.modeState == 1) {
                    sendCommand(8, 0);
                    break;
                }
                break;
            }
        }
    }

    /**
     * applyModeSetting sends commands 1, 2, 7 and 8 through here, always with a value of 0 or 1.
     */
    public static void sendCommand(final int command, final int value) {
        // Uses the same prefix as sendValues id 5, with command and value as the last two bytes.
        ToolkitDev.writeMcu(227, 2, 242, command, value);
    }

    /**
     * These static helpers forward to instance members or return static fields. pollTask's restore
     * and date check go through them instead of touching the fields.
     */
    public static SharedPreferencesHelper getSettingsStore(CAR_0443_WC2_MAZD_ALL inst) {
        return inst.settingsStore;
    }

    public static void applyAlarm1(CAR_0443_WC2_MAZD_ALL inst, int val) {
        inst.setAlarm1Enabled(val);
    }

    public static int getDisplayMode() {
        return CAR_0443_WC2_MAZD_ALL.displayMode;
    }

    public static boolean checkAlarmDue(CAR_0443_WC2_MAZD_ALL inst, int stored, int current, int margin) {
        return inst.isAlarmDue(stored, current, margin);
    }

    public static void applyDisplayMode(CAR_0443_WC2_MAZD_ALL inst, int val) {
        inst.setDisplayMode(val);
    }

    public static void applyAlarm1Margin(CAR_0443_WC2_MAZD_ALL inst, int val) {
        inst.setAlarm1Margin(val);
    }

    public static void applyAlarm2(CAR_0443_WC2_MAZD_ALL inst, int val) {
        inst.setAlarm2Enabled(val);
    }

    public static void applyAlarm2Margin(CAR_0443_WC2_MAZD_ALL inst, int val) {
        inst.setAlarm2Margin(val);
    }

    public static void applyAlarm3(CAR_0443_WC2_MAZD_ALL inst, int val) {
        inst.setAlarm3Enabled(val);
    }

    public static void applyAlarm3Margin(CAR_0443_WC2_MAZD_ALL inst, int val) {
        inst.setAlarm3Margin(val);
    }

    public static int getAlarm1Enabled() {
        return CAR_0443_WC2_MAZD_ALL.alarm1Enabled;
    }

    public static int getPackedDate() {
        return CAR_0443_WC2_MAZD_ALL.packedDate;
    }

    /**
     * Hooked to NE_ACC_ON in onInit, so every ACC-on starts a new poll cycle with fresh knob
     * counts.
     */
    public Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            // Both knob counters are zeroed so the next knob frame is measured from 0.
            CAR_0443_WC2_MAZD_ALL.this.lastCount1 = 0;
            CAR_0443_WC2_MAZD_ALL.this.lastCount2 = 0;
            CanCommands.BusSender.postTask(CAR_0443_WC2_MAZD_ALL.this.pollTask);
            CAR_0443_WC2_MAZD_ALL.this.tickCounter = 5;
        }
    };
    /**
     * Posted by resetTask. Each run sends a request chosen by lock state and, for the restore
     * states while ACC is on, re-applies the stored settings and refreshes param 171.
     */
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // The counter is decremented before the test. After resetTask sets it to 5, the poll
            // sends on four runs, and on the fifth it removes itself and re-arms the counter to 5.
            CAR_0443_WC2_MAZD_ALL.this.tickCounter = CAR_0443_WC2_MAZD_ALL.this.tickCounter - 1;
            if (CAR_0443_WC2_MAZD_ALL.this.tickCounter > 0) {
                // Each listed lock state picks one value for the fourth byte of the same request.
                // Any other lock state sends nothing on this run, but the counter still counts
                // down.
                switch (CanBusState.lockState) {
                    case 6: {
                        ToolkitDev.writeMcu(227, 2, 36, 16, 10);
                        break;
                    }
                    case 7: {
                        ToolkitDev.writeMcu(227, 2, 36, 4, 10);
                        break;
                    }
                    case 8: {
                        ToolkitDev.writeMcu(227, 2, 36, 5, 10);
                        break;
                    }
                    case 9: {
                        ToolkitDev.writeMcu(227, 2, 36, 6, 10);
                        break;
                    }
                    case 10: {
                        ToolkitDev.writeMcu(227, 2, 36, 7, 10);
                        break;
                    }
                    case 11: {
                        ToolkitDev.writeMcu(227, 2, 36, 8, 10);
                        break;
                    }
                    case 12: {
                        ToolkitDev.writeMcu(227, 2, 36, 9, 10);
                        break;
                    }
                    case 13: {
                        ToolkitDev.writeMcu(227, 2, 36, 10, 10);
                        break;
                    }
                    case 14: {
                        ToolkitDev.writeMcu(227, 2, 36, 11, 10);
                        break;
                    }
                    case 15: {
                        ToolkitDev.writeMcu(227, 2, 36, 12, 10);
                        break;
                    }
                    case 16: {
                        ToolkitDev.writeMcu(227, 2, 36, 13, 10);
                        break;
                    }
                    case 233: {
                        ToolkitDev.writeMcu(227, 2, 36, 14, 10);
                        break;
                    }
                    case 234: {
                        ToolkitDev.writeMcu(227, 2, 36, 15, 10);
                        break;
                    }
                    case 239: {
                        ToolkitDev.writeMcu(227, 2, 36, 3, 10);
                        break;
                    }
                }
                // This block runs on every qualifying poll, so it can run up to four times per
                // ACC-on cycle, not just once.
                if (DataMain.sAccOn == 1) {
                    final int lockState = CanBusState.lockState;
                    // Stored settings are restored, and param 171 refreshed, only for these lock
                    // states and only while accOn is 1. Other lock states just get the periodic
                    // request above.
                    if (lockState == 233 || lockState == 234 || lockState == 11 || lockState == 12 || lockState == 14 || lockState == 15) {
                        // Restoring goes through the setters, so each value is republished on
                        // params 163 to 169 even when it has not changed.
                        applyAlarm1(CAR_0443_WC2_MAZD_ALL.this, getSettingsStore(CAR_0443_WC2_MAZD_ALL.this).get(1, 0));
                        applyDisplayMode(CAR_0443_WC2_MAZD_ALL.this, getSettingsStore(CAR_0443_WC2_MAZD_ALL.this).get(2, 1));
                        applyAlarm1Margin(CAR_0443_WC2_MAZD_ALL.this, getSettingsStore(CAR_0443_WC2_MAZD_ALL.this).get(3, 1000));
                        applyAlarm2(CAR_0443_WC2_MAZD_ALL.this, getSettingsStore(CAR_0443_WC2_MAZD_ALL.this).get(4, 0));
                        applyAlarm2Margin(CAR_0443_WC2_MAZD_ALL.this, getSettingsStore(CAR_0443_WC2_MAZD_ALL.this).get(5, 1000));
                        applyAlarm3(CAR_0443_WC2_MAZD_ALL.this, getSettingsStore(CAR_0443_WC2_MAZD_ALL.this).get(6, 0));
                        applyAlarm3Margin(CAR_0443_WC2_MAZD_ALL.this, getSettingsStore(CAR_0443_WC2_MAZD_ALL.this).get(7, 1000));
                        // The baselines and packedDate are assigned directly rather than through
                        // setters, so unlike the seven settings they are not republished here.
                        // Params 174 to 177 go out only from the maintenance reset in cmd.
                        storedValue1 = getSettingsStore(CAR_0443_WC2_MAZD_ALL.this).get(8, 0);
                        packedDate = getSettingsStore(CAR_0443_WC2_MAZD_ALL.this).get(9, 0);
                        storedValue2 = getSettingsStore(CAR_0443_WC2_MAZD_ALL.this).get(10, 0);
                        storedValue3 = getSettingsStore(CAR_0443_WC2_MAZD_ALL.this).get(11, 0);
                        // While alarm 1 is off, param 171 is forced to 0 without reading the
                        // clock.
                        if (getAlarm1Enabled() == 1) {
                            final Time time = new Time(Time.getCurrentTimezone());
                            time.setToNow();
                            // Time.month counts from 0, hence the +1. Each field is cast to byte
                            // and masked back to 8 bits, so day 9 with Time.month 4 gives low bits
                            // 0x0509. The maintenance reset builds packedDate with the same
                            // layout, so both sides of the comparison below agree.
                            final int packed = ((byte) time.monthDay & 0xFF) | (((byte) (time.year - 2000) << 16) & 0xFF0000) | (((byte) (time.month + 1) << 8) & 0xFF00);
                            // The margin passed is the displayMode value, which the maintenance
                            // reset sets to 6.
                            if (checkAlarmDue(CAR_0443_WC2_MAZD_ALL.this, getPackedDate(), packed, getDisplayMode())) {
                                CanbusFactory.sendParam(171, 1);
                            } else {
                                CanbusFactory.sendParam(171, 0);
                            }
                        } else {
                            CanbusFactory.sendParam(171, 0);
                        }
                    }
                }
            } else {
                CanCommands.BusSender.remove(CAR_0443_WC2_MAZD_ALL.this.pollTask);
                CAR_0443_WC2_MAZD_ALL.this.tickCounter = 5;
            }
        }
    };

    public int tickCounter;

    /**
     * Sets up what onRelease later undoes: settingsStore.addTick, the ACC-on hook that starts
     * polling, the level flag, and the display registrations and settings flags chosen by lock
     * state.
     */
    @Override
    public void onInit() {
        this.settingsStore.addTick();
        // Registering resetTask here is the only place polling starts. Without an ACC-on event,
        // pollTask never runs.
        EventMain.NE_ACC_ON.addNotify(this.resetTask, 1);
        // level is 1 only for lock state 15.
        if (CanBusState.lockState == 15) {
            this.settings.level = 1;
        } else {
            this.settings.level = 0;
        }

        // The three groups differ only in which display tasks they register, and all write the
        // same packageNames and flag values. A lock state not listed registers nothing and leaves
        // those settings as they were.
        switch (CanBusState.lockState) {
            case 233:
            case 234:
            case 239:
            case 6:
            case 7:
            case 8:
            case 9:
            case 13:
            case 16: {
                CanbusFactory.addToQueueJ(DisplayCommands.clockTask);
                EventSound.NE_VOL_SRC.addNotify(DisplayCommands.menuTask, 0);
                EventSound.NE_MUTE_SRC.addNotify(DisplayCommands.menuTask, 0);
                EventRadio.NE_RADIO_FREQ.addNotify(DisplayCommands.clockTask, 1);
                EventRadio.NE_RADIO_BAND.addNotify(DisplayCommands.clockTask, 1);
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.enabledFlag = 1;
                this.settings.visibleFlag = 1;
                this.settings.overlayFlag = 0;
                this.settings.modeFlag = 0;
                this.settings.styleFlag = 0;
                this.settings.themeFlag = 0;
                this.settings.extraFlag = 0;
                break;
            }
            case 10: {
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.enabledFlag = 1;
                this.settings.visibleFlag = 1;
                this.settings.overlayFlag = 0;
                this.settings.modeFlag = 0;
                this.settings.styleFlag = 0;
                this.settings.themeFlag = 0;
                this.settings.extraFlag = 0;
                CanbusFactory.addToQueueJ(DisplayCommands.clockTask);
                // Lock state 10 registers refreshTask with the speed listeners in place of
                // menuTask.
                EventSound.NE_VOL_SRC.addNotify(this.refreshTask, 0);
                EventSound.NE_MUTE_SRC.addNotify(this.refreshTask, 0);
                EventRadio.NE_RADIO_FREQ.addNotify(DisplayCommands.clockTask, 1);
                EventRadio.NE_RADIO_BAND.addNotify(DisplayCommands.clockTask, 1);
                break;
            }
            // These lock states set the flags but register no display tasks; pollTask restores
            // their stored settings instead.
            case 11:
            case 12:
            case 14:
            case 15: {
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.enabledFlag = 1;
                this.settings.visibleFlag = 1;
                this.settings.overlayFlag = 0;
                this.settings.modeFlag = 0;
                this.settings.styleFlag = 0;
                this.settings.themeFlag = 0;
                this.settings.extraFlag = 0;
                break;
            }
        }
    }

    /**
     * Ids 0 to 2 become status request codes chosen by lock state, ids 5, 6, 9 and 10 forward two
     * ints to the MCU, and id 8 edits settings. Ids that need an array ignore a null or short one
     * instead of throwing, and unknown ids do nothing.
     */
    @Override
    public void cmd(final int id, final int[] ints, final float[] floats, final String[] strings) {
        switch (id) {
            // For lock states 6 and 239, ids 0, 1 and 2 send 129, 131 and 132. For 10 and 16 they
            // send 131, 132 and 133. States 7, 8, 9 and 13 send 129 and 130 for ids 0 and 1, and
            // nothing for id 2.
            case 2: {
                switch (CanBusState.lockState) {
                    case 10:
                    case 16: {
                        this.sendStatusRequest(133);
                        break;
                    }
                    case 6:
                    case 239: {
                        this.sendStatusRequest(132);
                        break;
                    }
                }
                break;
            }
            case 1: {
                switch (CanBusState.lockState) {
                    case 6:
                    case 239: {
                        this.sendStatusRequest(131);
                        break;
                    }
                    case 10:
                    case 16: {
                        this.sendStatusRequest(132);
                        break;
                    }
                    case 7:
                    case 8:
                    case 9:
                    case 13: {
                        this.sendStatusRequest(130);
                        break;
                    }
                }
                break;
            }
            case 0: {
                switch (CanBusState.lockState) {
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 13:
                    case 239: {
                        this.sendStatusRequest(129);
                        break;
                    }
                    case 10:
                    case 16: {
                        this.sendStatusRequest(131);
                        break;
                    }
                }
                break;
            }
            case 4: {
                if (ints != null) {
                    if (ints.length > 0) {
                        // Lock states 233, 234 and 16 register display tasks in onInit but are not
                        // listed here, so this id leaves their registrations as they are.
                        switch (CanBusState.lockState) {
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 13:
                            case 239: {
                                // val is 0 only when ints[0] is 0 and 1 otherwise.
                                // applyStateChange(0) registers the display tasks, and any
                                // non-zero value removes them.
                                int val = 1;
                                if (ints[0] == 0) {
                                    val = ints[0];
                                }
                                this.applyStateChange(val);
                                break;
                            }
                        }
                    }
                }
                break;
            }
            // Writes the same bytes as sendCommand, with ints[0] as the command and ints[1] as the
            // value. Any entries past the second are ignored.
            case 5: {
                if (ints != null) {
                    if (ints.length >= 2) {
                        ToolkitDev.writeMcu(227, 2, 242, ints[0], ints[1]);
                    }
                }
                break;
            }
            // Only the first two ints are sent, placed after three fixed bytes.
            case 6: {
                if (ints != null) {
                    if (ints.length >= 2) {
                        ToolkitDev.writeMcu(227, 4, 126, 10, 0, ints[0], ints[1]);
                        break;
                    }
                }
                break;
            }
            case 7: {
                // Launches only when targetPackage is not on top, so a repeated request does not
                // relaunch it.
                if (!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                    JumpPage.carUI();
                    break;
                }
                break;
            }
            // The setters receive ints[1] unchecked, so any int, negative ones included, is
            // published and persisted. Sub-ids outside 1 to 7 and 255 are ignored.
            case 8: {
                if (ints == null || ints.length < 2) {
                    break;
                }
                // Sub-ids 1 to 7 use the same numbers as the store keys the setters write and
                // pollTask restores, so a value set here is persisted under its own sub-id.
                switch (ints[0]) {
                    case 1: {
                        setAlarm1Enabled(ints[1]);
                        break;
                    }
                    case 2: {
                        setDisplayMode(ints[1]);
                        break;
                    }
                    case 3: {
                        setAlarm1Margin(ints[1]);
                        break;
                    }
                    case 4: {
                        setAlarm2Enabled(ints[1]);
                        break;
                    }
                    case 5: {
                        setAlarm2Margin(ints[1]);
                        break;
                    }
                    case 6: {
                        setAlarm3Enabled(ints[1]);
                        break;
                    }
                    case 7: {
                        setAlarm3Margin(ints[1]);
                        break;
                    }
                    case 255: {
                        // Each reset takes the current slot 162 reading as that alarm's new
                        // baseline and sets its margin to 10000. Only reset 1 also sets
                        // displayMode to 6 and stamps the current packed date (store key 9, param
                        // 175). Baselines go to store keys 8, 10 and 11 and are published as
                        // params 174, 176 and 177.
                        switch (ints[1]) {
                            case 1: {
                                setDisplayMode(6);
                                setAlarm1Margin(10000);
                                // Slot 162 is the number under which frame type 50 publishes its
                                // 24-bit reading, so the baseline is the reading held in that slot
                                // when the reset arrives.
                                storedValue1 = CanBusState.slotValues[162];
                                // A baseline is written only when it differs from the stored one,
                                // the same rule the setters follow.
                                if (getSettingsStore(this).get(8, 0) != storedValue1) {
                                    getSettingsStore(this).putDelay(8, storedValue1);
                                }
                                CanbusFactory.sendParam(174, storedValue1);
                                final Time time = new Time(Time.getCurrentTimezone());
                                time.setToNow();
                                packedDate = ((byte) time.monthDay & 0xFF) | (((byte) (time.year - 2000) << 16) & 0xFF0000) | (((byte) (time.month + 1) << 8) & 0xFF00);
                                if (getSettingsStore(this).get(9, 0) != getPackedDate()) {
                                    getSettingsStore(this).putDelay(9, getPackedDate());
                                }
                                CanbusFactory.sendParam(175, getPackedDate());
                                break;
                            }
                            case 2: {
                                setAlarm2Margin(10000);
                                storedValue2 = CanBusState.slotValues[162];
                                if (getSettingsStore(this).get(10, 0) != storedValue2) {
                                    getSettingsStore(this).putDelay(10, storedValue2);
                                }
                                CanbusFactory.sendParam(176, storedValue2);
                                break;
                            }
                            case 3: {
                                setAlarm3Margin(10000);
                                storedValue3 = CanBusState.slotValues[162];
                                if (getSettingsStore(this).get(11, 0) != storedValue3) {
                                    getSettingsStore(this).putDelay(11, storedValue3);
                                }
                                CanbusFactory.sendParam(177, storedValue3);
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            // Ids 9 and 10 differ from id 5 only in the third byte, and each forwards ints[0] and
            // ints[1] unchanged.
            case 9: {
                if (ints != null) {
                    if (ints.length >= 2) {
                        ToolkitDev.writeMcu(227, 2, 154, ints[0], ints[1]);
                    }
                }
                break;
            }
            case 10: {
                if (ints != null) {
                    if (ints.length >= 2) {
                        ToolkitDev.writeMcu(227, 2, 173, ints[0], ints[1]);
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Each case checks that its highest byte index exists before reading and drops the frame
     * otherwise. Unknown type bytes fall through and send nothing.
     */
    @Override
    public void parseFrame(final byte[] data, final int offset, final int length) {
        // Bounds are checked against the array only; the length argument is read only by the two
        // text frames.
        if (data == null || offset < 0 || !hasIndex(data, offset, 1)) {
            return;
        }
        // Java bytes are signed, so the negative cases match type bytes 0xF0, 0xA5, 0xAE and 0xA6.
        switch (data[offset + 1]) {
            // Type 17 reads a button code from bytes 4 and 5. On every frame, press or release, it
            // also passes bytes 9 and 8 to sendSteerAngleSigned16.
            case 17: {
                if (!hasIndex(data, offset, 9)) {
                    break;
                }
            	// Example: byte 4 = 5 matches row {5, 18}, so a press with a non-zero byte 5 sends
            	// key 18 with 0. A later frame where byte 4 or byte 5 is zero sends key 18 with 1.
            	currentCode = data[offset + 4] & 0xFF;
                int j;
                // Linear search of the first column. On a match, matchedIndex1 keeps the row so
                // the later release can send the same key. When nothing matches, j ends equal to
                // codeTable.length.
                for (j = 0; j < this.codeTable.length; ++j) {
                    if (currentCode == this.codeTable[j][0]) {
                        if (currentCode != 0) {
                            this.matchedIndex1 = j;
                            break;
                        }
                        break;
                    }
                }
                // A press needs both byte 4 and byte 5 non-zero and a code found in the table; an
                // unmatched code sends nothing.
                if ((data[offset + 4] & 0xFF) != 0 && (data[offset + 5] & 0xFF) != 0) {
                    if (j < this.codeTable.length) {
                        CanCommands.BusSender.sendKey(this.codeTable[j][1], 0);
                    }
                } else {
                    // 255 marks "nothing held". The release sends the remembered key with 1 and
                    // then clears it, so the release always names the key of the last matched
                    // press.
                    if (this.matchedIndex1 != 255) {
                        CanCommands.BusSender.sendKey(this.codeTable[this.matchedIndex1][1], 1);
                    }
                    this.matchedIndex1 = 255;
                }
                CanbusFactory.sendSteerAngleSigned16(data[offset + 9], data[offset + 8], true, 540);
                return;
            }
            case 18: {
                if (!hasIndex(data, offset, 4)) {
                    break;
                }
                // keyBits is signed, so 0x80 reads as -128 and -128 >> 7 is -1, but & 0x1 still
                // yields 1. With reverseFlag 0 that sets param 1 to 1. Bits 1 and 0 are not
                // published.
                final byte keyBits = data[offset + 4];
                // When reverseFlag is non-zero, bits 7 and 6 trade places between params 1 and 2.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, keyBits >> 7 & 0x1);
                    CanbusFactory.sendParam(2, keyBits >> 6 & 0x1);
                }
                else {
                    CanbusFactory.sendParam(1, keyBits >> 6 & 0x1);
                    CanbusFactory.sendParam(2, keyBits >> 7 & 0x1);
                }
                CanbusFactory.sendParam(3, keyBits >> 5 & 0x1);
                CanbusFactory.sendParam(4, keyBits >> 4 & 0x1);
                CanbusFactory.sendParam(5, keyBits >> 3 & 0x1);
                CanbusFactory.sendParam(0, keyBits >> 2 & 0x1);
                break;
            }
            case 33: {
                if (!hasIndex(data, offset, 3)) {
                    break;
                }
                // Example: byte 2 = 32 finds row {32, 1}, so a press sends key 1 with 0. A release
                // frame with the same byte 2 then sends key 1 with 1.
                this.currentState = (data[offset + 2] & 0xFF);
                final byte pressed = data[offset + 3];
                int j;
                for (j = 0; j < this.stateTable.length; ++j) {
                    if (this.currentState == this.stateTable[j][0]) {
                        if (this.currentState != 0) {
                            this.matchedIndex2 = j;
                            break;
                        }
                        break;
                    }
                }
                // A non-zero byte 3 is a press. A release uses matchedIndex2, and the 255 sentinel
                // fails the bound check, so a repeated release sends nothing.
                if ((pressed & 0xFF) != 0) {
                    if (j < this.stateTable.length) {
                        // While currentSource is 13, mapped keys 3, 4, 32 and 33 go to
                        // applyModeSetting instead of being sent as presses. The release path
                        // below still sends through BusSender.
                        if ((this.stateTable[j][1] == 3 || this.stateTable[j][1] == 4 || this.stateTable[j][1] == 32 || this.stateTable[j][1] == 33) && DataMain.sAppId == 13) {
                            applyModeSetting(this.stateTable[j][1]);
                            return;
                        }
                        CanCommands.BusSender.sendKey(this.stateTable[j][1], 0);
                        return;
                    }
                    break;
                } else {
                    if (this.matchedIndex2 < this.stateTable.length) {
                        CanCommands.BusSender.sendKey(this.stateTable[this.matchedIndex2][1], 1);
                    }
                    this.matchedIndex2 = 255;
                    return;
                }
            }
            // The frame is rejected when length is below two or runs past the array. A length of
            // exactly two gives an empty name.
            case -16: {
                if (length < 2 || offset + length > data.length) {
                    break;
                }
                // The text is everything after the two header bytes and is decoded with the
                // platform default charset.
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                break;
            }
            // Acts only while CanBusState.lastSource holds one of the three listed values. For any
            // other source the frame is dropped.
            case -91: {
                switch (CanBusState.lastSource) {
                    case 917947:
                    case 721339:
                    case 983483: {
                        if (length < 5 || offset + length > data.length || !hasIndex(data, offset, 2)) {
                            break;
                        }
                        try {
                            // Text starts at byte 5 and is decoded as GB2312, so a length of
                            // exactly 5 yields an empty string. The byte at offset 2 is passed
                            // unmasked, so values 0x80 and above arrive negative.
                            final String text = new String(data, offset + 5, length - 5, "GB2312");
                            CanbusFactory.sendIntArrayString(105, new int[] { data[offset + 2] }, text);
                        }
                        catch (UnsupportedEncodingException ex) {
                            ex.printStackTrace();
                        }
                        break;
                    }
                }
                break;
            }
            // Gated on the same three lastSource values as type 0xA5.
            case -82: {
                switch (CanBusState.lastSource) {
                    case 983483:
                    case 917947:
                    case 721339: {
                        if (!hasIndex(data, offset, 16)) {
                            break;
                        }
                        // Big-endian 16-bit words. Params 102 and 104 pack two words into 32 bits,
                        // so 0x0001 and 0x0002 give 0x00010002.
                        final int word7 = (data[offset + 7] << 8 & 0xFF00) | (data[offset + 8] & 0xFF);
                        final int word9 = (data[offset + 9] << 8 & 0xFF00) | (data[offset + 10] & 0xFF);
                        final int word11 = (data[offset + 11] << 8 & 0xFF00) | (data[offset + 12] & 0xFF);
                        final int word13 = (data[offset + 13] << 8 & 0xFF00) | (data[offset + 14] & 0xFF);
                        final int word15 = (data[offset + 15] << 8 & 0xFF00) | (data[offset + 16] & 0xFF);
                        // Param 99 gets the raw signed byte, unlike the masked fields around it.
                        CanbusFactory.sendParam(99, data[offset + 5]);
                        // Params 100 and 101 take bits 7 to 5 and bits 4 to 2 of byte 6. The & 0x7
                        // mask removes the sign bits a negative byte carries into the shift. A
                        // first word of 0x8000 or more makes the packed values for params 102 and
                        // 104 negative as ints.
                        CanbusFactory.sendParam(100, data[offset + 6] >> 5 & 0x7);
                        CanbusFactory.sendParam(101, data[offset + 6] >> 2 & 0x7);
                        CanbusFactory.sendParam(102, word7 << 16 | word9);
                        CanbusFactory.sendParam(104, word11 << 16 | word13);
                        CanbusFactory.sendParam(103, word15);
                        break;
                    }
                }
                break;
            }
            // Forwards bytes 2 to 5, 7 and 9 unchanged as params 179 to 184. Bytes 6 and 8 are not
            // read.
            case -90: {
                if (!hasIndex(data, offset, 9)) {
                    break;
                }
                CanbusFactory.sendParam(179, data[offset + 2] & 0xFF);
                CanbusFactory.sendParam(180, data[offset + 3] & 0xFF);
                CanbusFactory.sendParam(181, data[offset + 4] & 0xFF);
                CanbusFactory.sendParam(182, data[offset + 5] & 0xFF);
                CanbusFactory.sendParam(183, data[offset + 7] & 0xFF);
                CanbusFactory.sendParam(184, data[offset + 9] & 0xFF);
                break;
            }
            case 49: {
                if (!hasIndex(data, offset, 9)) {
                    break;
                }
                // The bytes are masked to 0 to 255 first, so the shifts below never see sign bits.
                // Byte 5 is not read.
                final int byte2 = data[offset + 2] & 0xFF;
                final int byte3 = data[offset + 3] & 0xFF;
                final int byte4 = data[offset + 4] & 0xFF;
                final int byte6 = data[offset + 6] & 0xFF;
                final int byte7 = data[offset + 7] & 0xFF;
                CanbusFactory.sendParam(10, byte2 >> 6 & 0x1);
                CanbusFactory.sendParam(13, byte2 >> 3 & 0x1);
                CanbusFactory.sendParam(12, byte3 >> 4 & 0x1);
                CanbusFactory.sendParam(36, byte3 >> 3 & 0x1);
                CanbusFactory.sendParam(11, byte3 >> 6 & 0x1);
                CanbusFactory.sendParam(14, byte3 >> 2 & 0x1);
                CanbusFactory.sendParam(16, byte4 >> 5 & 0x1);
                CanbusFactory.sendParam(65, byte4 >> 4 & 0x1);
                // Example: byte4 = 0x1B gives param 30 = (0x1B >> 2) & 0x3 = 2 and param 29 = 0x1B
                // & 0x3 = 3. Params 21 and 25 take the low nibbles of bytes 6 and 7.
                CanbusFactory.sendParam(30, byte4 >> 2 & 0x3);
                CanbusFactory.sendParam(29, byte4 >> 0 & 0x3);
                CanbusFactory.sendParam(18, byte6 >> 4 & 0x1);
                CanbusFactory.sendParam(19, byte6 >> 5 & 0x1);
                CanbusFactory.sendParam(20, byte6 >> 6 & 0x1);
                CanbusFactory.sendParam(21, byte6 >> 0 & 0xF);
                CanbusFactory.sendParam(22, byte7 >> 4 & 0x1);
                CanbusFactory.sendParam(23, byte7 >> 5 & 0x1);
                CanbusFactory.sendParam(24, byte7 >> 6 & 0x1);
                CanbusFactory.sendParam(25, byte7 >> 0 & 0xF);
                // The reversetemp system property swaps which of bytes 8 and 9 feeds params 27 and
                // 28.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    CanbusFactory.sendParam(27, data[offset + 9] & 0xFF);
                    CanbusFactory.sendParam(28, data[offset + 8] & 0xFF);
                    break;
                }
                CanbusFactory.sendParam(27, data[offset + 8] & 0xFF);
                CanbusFactory.sendParam(28, data[offset + 9] & 0xFF);
                break;
            }
            case 65: {
                if (!hasIndex(data, offset, 9)) {
                    break;
                }
                // The rear sensors are mapped and shown without change tracking. For example, a
                // raw 2 becomes 3 and a raw 0 becomes 15.
                HandlerMain.radarRl(mapBrightnessCode(data[offset + 2] & 0xFF));
                HandlerMain.radarRml(mapBrightnessCode(data[offset + 3] & 0xFF));
                HandlerMain.radarRmr(mapBrightnessCode(data[offset + 4] & 0xFF));
                HandlerMain.radarRr(mapBrightnessCode(data[offset + 5] & 0xFF));
                final int valueA = data[offset + 6] & 0xFF;
                final int valueB = data[offset + 7] & 0xFF;
                final int valueC = data[offset + 8] & 0xFF;
                final int valueD = data[offset + 9] & 0xFF;
                // All four front values at 0 switches the radar off. Otherwise the radar is raised
                // only when some value differs from the last frame and DataMain.sHostBackcar is 0;
                // that sets radarnum to 4 and posts countdownTask. An identical repeat frame
                // triggers nothing.
                if (valueA == 0 && valueB == 0 && valueC == 0 && valueD == 0) {
                    HandlerMain.radar(0);
                }
                else if ((CanCommands.CanbusState.RadarFl != valueA || CanCommands.CanbusState.RadarFml != valueB || CanCommands.CanbusState.RadarFmr != valueC || CanCommands.CanbusState.RadarFr != valueD) && DataMain.sHostBackcar == 0) {
                    HandlerMain.radar(1);
                    CanCommands.CanbusState.radarnum = 4;
                    CanCommands.BusSender.post(CanCommands.CanbusState.countdownTask);
                }
                // The values are stored after the comparison, so the next frame is compared with
                // this one. What is stored is raw, while HandlerMain receives the mapped codes.
                CanCommands.CanbusState.RadarFl = valueA;
                CanCommands.CanbusState.RadarFml = valueB;
                CanCommands.CanbusState.RadarFmr = valueC;
                CanCommands.CanbusState.RadarFr = valueD;
                HandlerMain.radarFl(mapBrightnessCode(data[offset + 6] & 0xFF));
                HandlerMain.radarFml(mapBrightnessCode(data[offset + 7] & 0xFF));
                HandlerMain.radarFmr(mapBrightnessCode(data[offset + 8] & 0xFF));
                HandlerMain.radarFr(mapBrightnessCode(data[offset + 9] & 0xFF));
                break;
            }
            case 120: {
                if (!hasIndex(data, offset, 18)) {
                    break;
                }
                // Example for param 107: byte4 = 0x80 and byte9 = 0xA0 give (1 << 8) | (0xA0 >> 5
                // & 0x7) = 256 | 5 = 261.
                final int byte4 = data[offset + 4] & 0xFF;
                final int byte5 = data[offset + 5] & 0xFF;
                final int byte6 = data[offset + 6] & 0xFF;
                final int byte7 = data[offset + 7] & 0xFF;
                final int byte8 = data[offset + 8] & 0xFF;
                final int byte9 = data[offset + 9] & 0xFF;
                final int byte10 = data[offset + 10] & 0xFF;
                final int byte11 = data[offset + 11] & 0xFF;
                final int byte12 = data[offset + 12] & 0xFF;
                final int byte13 = data[offset + 13] & 0xFF;
                final int byte14 = data[offset + 14] & 0xFF;
                final int byte15 = data[offset + 15] & 0xFF;
                final int byte16 = data[offset + 16] & 0xFF;
                final int byte17 = data[offset + 17] & 0xFF;
                final int byte18 = data[offset + 18] & 0xFF;
                // Bit 8 of each value flags whether the setting is available
                CanbusFactory.sendParam(107, ((byte4 >> 7 & 0x1) << 8) | (byte9 >> 5 & 0x7));
                CanbusFactory.sendParam(108, ((byte4 >> 6 & 0x1) << 8) | (byte9 >> 3 & 0x3));
                CanbusFactory.sendParam(109, ((byte4 >> 5 & 0x1) << 8) | (byte9 >> 2 & 0x1));
                CanbusFactory.sendParam(110, ((byte4 >> 4 & 0x1) << 8) | (byte9 >> 0 & 0x3));
                CanbusFactory.sendParam(111, ((byte4 >> 3 & 0x1) << 8) | (byte10 >> 6 & 0x3));
                CanbusFactory.sendParam(112, ((byte4 >> 2 & 0x1) << 8) | (byte10 >> 5 & 0x1));
                CanbusFactory.sendParam(113, ((byte4 >> 1 & 0x1) << 8) | (byte10 >> 4 & 0x1));
                CanbusFactory.sendParam(114, ((byte4 >> 0 & 0x1) << 8) | (byte10 >> 3 & 0x1));
                CanbusFactory.sendParam(115, ((byte5 >> 7 & 0x1) << 8) | (byte10 >> 2 & 0x1));
                CanbusFactory.sendParam(116, ((byte5 >> 6 & 0x1) << 8) | (byte10 >> 0 & 0x3));
                CanbusFactory.sendParam(117, ((byte5 >> 5 & 0x1) << 8) | (byte11 >> 5 & 0x7));
                CanbusFactory.sendParam(118, ((byte5 >> 4 & 0x1) << 8) | (byte11 >> 2 & 0x7));
                CanbusFactory.sendParam(119, ((byte5 >> 3 & 0x1) << 8) | (byte11 >> 1 & 0x1));
                CanbusFactory.sendParam(125, ((byte7 >> 3 & 0x1) << 8) | (byte11 >> 0 & 0x1));
                CanbusFactory.sendParam(126, ((byte6 >> 0 & 0x1) << 8) | (byte12 >> 7 & 0x1));
                CanbusFactory.sendParam(127, ((byte5 >> 2 & 0x1) << 8) | (byte12 >> 6 & 0x1));
                CanbusFactory.sendParam(128, ((byte5 >> 2 & 0x1) << 8) | (byte12 >> 5 & 0x1));
                CanbusFactory.sendParam(129, ((byte5 >> 2 & 0x1) << 8) | (byte12 >> 4 & 0x1));
                CanbusFactory.sendParam(130, ((byte5 >> 1 & 0x1) << 8) | (byte12 >> 3 & 0x1));
                CanbusFactory.sendParam(131, ((byte5 >> 0 & 0x1) << 8) | (byte12 >> 2 & 0x1));
                CanbusFactory.sendParam(132, ((byte6 >> 7 & 0x1) << 8) | (byte12 >> 0 & 0x3));
                CanbusFactory.sendParam(133, ((byte6 >> 6 & 0x1) << 8) | (byte13 >> 5 & 0x7));
                CanbusFactory.sendParam(134, ((byte6 >> 5 & 0x1) << 8) | (byte13 >> 4 & 0x1));
                CanbusFactory.sendParam(135, ((byte6 >> 4 & 0x1) << 8) | (byte13 >> 3 & 0x1));
                CanbusFactory.sendParam(136, ((byte6 >> 3 & 0x1) << 8) | (byte13 >> 1 & 0x3));
                CanbusFactory.sendParam(137, ((byte7 >> 2 & 0x1) << 8) | (byte13 >> 0 & 0x1));
                CanbusFactory.sendParam(138, ((byte6 >> 2 & 0x1) << 8) | (byte14 >> 7 & 0x1));
                CanbusFactory.sendParam(139, ((byte6 >> 1 & 0x1) << 8) | (byte14 >> 5 & 0x3));
                // Params 140 to 151 always have bit 8 set, so a zero field still arrives as 256.
                CanbusFactory.sendParam(140, 0x100 | (byte14 >> 3 & 0x3));
                CanbusFactory.sendParam(141, 0x100 | (byte14 >> 1 & 0x3));
                CanbusFactory.sendParam(142, 0x100 | (byte14 >> 0 & 0x1));
                CanbusFactory.sendParam(143, 0x100 | (byte15 >> 6 & 0x3));
                CanbusFactory.sendParam(144, 0x100 | (byte15 >> 4 & 0x3));
                CanbusFactory.sendParam(145, 0x100 | (byte15 >> 3 & 0x1));
                CanbusFactory.sendParam(146, 0x100 | (byte15 >> 2 & 0x1));
                CanbusFactory.sendParam(147, 0x100 | (byte15 >> 0 & 0x3));
                CanbusFactory.sendParam(148, 0x100 | (byte16 >> 7 & 0x1));
                CanbusFactory.sendParam(149, 0x100 | (byte16 >> 6 & 0x1));
                CanbusFactory.sendParam(150, 0x100 | (byte16 >> 5 & 0x1));
                CanbusFactory.sendParam(151, 0x100 | (byte16 >> 4 & 0x1));
                CanbusFactory.sendParam(152, ((byte7 >> 1 & 0x1) << 8) | (byte16 >> 3 & 0x1));
                CanbusFactory.sendParam(153, ((byte7 >> 0 & 0x1) << 8) | (byte16 >> 2 & 0x1));
                CanbusFactory.sendParam(154, ((byte8 >> 6 & 0x1) << 8) | (byte16 >> 0 & 0x3));
                CanbusFactory.sendParam(155, ((byte6 >> 1 & 0x1) << 8) | (byte17 >> 6 & 0x3));
                CanbusFactory.sendParam(156, ((byte7 >> 7 & 0x1) << 8) | (byte17 >> 5 & 0x1));
                CanbusFactory.sendParam(157, ((byte7 >> 6 & 0x1) << 8) | (byte17 >> 3 & 0x3));
                CanbusFactory.sendParam(158, ((byte7 >> 5 & 0x1) << 8) | (byte17 >> 2 & 0x1));
                CanbusFactory.sendParam(159, ((byte7 >> 4 & 0x1) << 8) | (byte17 >> 0 & 0x3));
                CanbusFactory.sendParam(160, ((byte8 >> 7 & 0x1) << 8) | (byte18 >> 5 & 0x7));
                CanbusFactory.sendParam(161, ((byte8 >> 5 & 0x1) << 8) | (byte18 >> 3 & 0x3));
                break;
            }
            case 121: {
                if (!hasIndex(data, offset, 5)) {
                    break;
                }
                // The signed byte is not masked to 0xFF first. Each mask keeps at most five bits
                // after the shift, though, so sign bits never reach the result. Param 121 is bits
                // 6 to 2 of byte 2; byte 4 is not read.
                CanbusFactory.sendParam(120, data[offset + 2] >> 7 & 0x1);
                CanbusFactory.sendParam(121, data[offset + 2] >> 2 & 0x1F);
                CanbusFactory.sendParam(122, data[offset + 2] >> 1 & 0x1);
                CanbusFactory.sendParam(123, data[offset + 3] >> 4 & 0xF);
                CanbusFactory.sendParam(124, data[offset + 3] >> 0 & 0xF);
                CanbusFactory.sendParam(178, data[offset + 5] >> 0 & 0x1);
                break;
            }
            case 34: {
                // Rotary knob counters: one key event per step of change
                if (!hasIndex(data, offset, 3)) {
                    break;
                }
                // count is a signed byte, so a count above 127 arrives negative. A step from 127
                // to 128 therefore reads as a drop of 255 and sends key 8 255 times.
                final byte knob = data[offset + 2];
                final byte count = data[offset + 3];
                if (knob == 1) {
                    if (count != this.lastCount1) {
                        if (count > this.lastCount1) {
                            // A last count of 3 and a new count of 5 send two presses of key 7 and
                            // then one release. A lower count sends key 8 the same way. The count
                            // is then kept as received for the next frame.
                            for (int step = 0; step < count - this.lastCount1; step++) {
                                CanCommands.BusSender.sendKey(7, 0);
                            }
                            CanCommands.BusSender.sendKey(7, 1);
                        } else if (count < this.lastCount1) {
                            for (int step = 0; step < this.lastCount1 - count; step++) {
                                CanCommands.BusSender.sendKey(8, 0);
                            }
                            CanCommands.BusSender.sendKey(8, 1);
                        }
                        this.lastCount1 = count;
                    }
                } else if (knob == 2) {
                    if (count != this.lastCount2) {
                        if (count > this.lastCount2) {
                            for (int step = 0; step < count - this.lastCount2; step++) {
                                CanCommands.BusSender.sendKey(31, 0);
                            }
                            CanCommands.BusSender.sendKey(31, 1);
                        } else if (count < this.lastCount2) {
                            for (int step = 0; step < this.lastCount2 - count; step++) {
                                CanCommands.BusSender.sendKey(30, 0);
                            }
                            CanCommands.BusSender.sendKey(30, 1);
                        }
                        this.lastCount2 = count;
                    }
                }
                break;
            }
            case 50: {
                if (!hasIndex(data, offset, 10)) {
                    break;
                }
                // Bytes 8, 9 and 10 form a 24-bit big-endian value, so 0x01, 0x86, 0xA0 give
                // 100000.
                int highBytes = (data[offset + 8] << 16 & 0xFF0000) | (data[offset + 9] << 8 & 0xFF00);
                CanbusFactory.sendParam(162, (data[offset + 10] & 0xFF) | highBytes);
                if (getAlarm1Enabled() == 1) {
                    // An alarm fires only when a baseline was recorded (stored value non-zero) and
                    // the reading exceeds it by more than the margin. A baseline of 50000 with
                    // margin 10000 turns on above 60000, not at exactly 60000.
                    if (CanBusState.slotValues[162] > alarm1Margin + storedValue1 && storedValue1 != 0) {
                        CanbusFactory.sendParam(170, 1);
                    }
                    else {
                        CanbusFactory.sendParam(170, 0);
                    }
                }
                else {
                    CanbusFactory.sendParam(170, 0);
                }
                // Alarms 2 and 3 use the same test as alarm 1, with their own baselines and
                // margins, and publish params 172 and 173. Only an enabled value of exactly 1
                // counts as on.
                if (alarm2Enabled == 1) {
                    if (CanBusState.slotValues[162] > alarm2Margin + storedValue2 && storedValue2 != 0) {
                        CanbusFactory.sendParam(172, 1);
                    }
                    else {
                        CanbusFactory.sendParam(172, 0);
                    }
                }
                else {
                    CanbusFactory.sendParam(172, 0);
                }
                if (alarm3Enabled == 1) {
                    if (CanBusState.slotValues[162] > alarm3Margin + storedValue3 && storedValue3 != 0) {
                        CanbusFactory.sendParam(173, 1);
                    }
                    else {
                        CanbusFactory.sendParam(173, 0);
                    }
                }
                else {
                    CanbusFactory.sendParam(173, 0);
                }
                break;
            }
        }
    }

    /**
     * Removes both menuTask and refreshTask whatever the lock state, which covers every
     * registration onInit or applyStateChange may have made. It also stops pollTask, so no restore
     * runs after release.
     */
    @Override
    public void onRelease() {
        this.settingsStore.removeTick();
        EventMain.NE_ACC_ON.removeNotify(this.resetTask);
        CanCommands.BusSender.remove(this.pollTask);
        CanbusFactory.removeFromQueueJ(DisplayCommands.clockTask);
        EventSound.NE_VOL_SRC.removeNotify(DisplayCommands.menuTask);
        EventSound.NE_MUTE_SRC.removeNotify(DisplayCommands.menuTask);
        EventSound.NE_VOL_SRC.removeNotify(this.refreshTask);
        EventSound.NE_MUTE_SRC.removeNotify(this.refreshTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(DisplayCommands.clockTask);
        EventRadio.NE_RADIO_BAND.removeNotify(DisplayCommands.clockTask);
    }

    /**
     * Returns null for every id, so queries to this handler never yield a ModuleObject.
     */
    @Override
    public ModuleObject get(int id, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    /**
     * Each setter updates the shared static field and publishes it. It then writes the store only
     * when the stored value differs, so restoring values from the store causes no write back.
     */
    public final void setAlarm3Margin(final int value) {
        // Publishes param 166 and persists under store key 7, the same key and default of 1000
        // that pollTask restores with.
        alarm3Margin = value;
        CanbusFactory.sendParam(166, value);
        if (this.settingsStore.get(7, 1000) != alarm3Margin) {
            this.settingsStore.putDelay(7, alarm3Margin);
        }
    }

    /**
     * Publishes param 169 and persists under store key 6 with a default of 0. Frame type 50 treats
     * only the value 1 as on.
     */
    public final void setAlarm3Enabled(final int value) {
        alarm3Enabled = value;
        CanbusFactory.sendParam(169, value);
        if (this.settingsStore.get(6, 0) != alarm3Enabled) {
            this.settingsStore.putDelay(6, alarm3Enabled);
        }
    }

    /**
     * Publishes param 164 and persists under store key 2 with a default of 1. displayMode is also
     * the month margin pollTask passes to isAlarmDue, so changing it here moves the date alarm
     * too.
     */
    public final void setDisplayMode(final int value) {
        displayMode = value;
        CanbusFactory.sendParam(164, value);
        if (this.settingsStore.get(2, 1) != getDisplayMode()) {
            this.settingsStore.putDelay(2, getDisplayMode());
        }
    }

    /**
     * Publishes param 163 and persists under store key 3. Maintenance reset 1 sets it to 10000.
     */
    public final void setAlarm1Margin(final int value) {
        alarm1Margin = value;
        CanbusFactory.sendParam(163, value);
        if (this.settingsStore.get(3, 1000) != alarm1Margin) {
            this.settingsStore.putDelay(3, alarm1Margin);
        }
    }

    /**
     * Publishes param 167 and persists under store key 1. Only a value of exactly 1 turns on both
     * alarm 1's reading test in frame type 50 and the date test in pollTask.
     */
    public final void setAlarm1Enabled(final int value) {
        alarm1Enabled = value;
        CanbusFactory.sendParam(167, value);
        if (this.settingsStore.get(1, 0) != getAlarm1Enabled()) {
            this.settingsStore.putDelay(1, getAlarm1Enabled());
        }
    }

    /**
     * Publishes param 165 and persists under store key 5. Maintenance reset 2 sets it to 10000.
     */
    public final void setAlarm2Margin(final int value) {
        alarm2Margin = value;
        CanbusFactory.sendParam(165, value);
        if (this.settingsStore.get(5, 1000) != alarm2Margin) {
            this.settingsStore.putDelay(5, alarm2Margin);
        }
    }

    /**
     * Publishes param 168 and persists under store key 4. Frame type 50 treats only the value 1 as
     * on.
     */
    public final void setAlarm2Enabled(final int value) {
        alarm2Enabled = value;
        CanbusFactory.sendParam(168, value);
        if (this.settingsStore.get(4, 0) != alarm2Enabled) {
            this.settingsStore.putDelay(4, alarm2Enabled);
        }
    }

    // Dates are packed as (year - 2000) << 16 | month << 8 | day; margin is in months
    public final boolean isAlarmDue(int stored, int current, int margin) {
        // Each field is read with an 8-bit mask, matching the packing where the date is built, so
        // a year offset above 255 would not survive.
        final int storedYear = stored >> 16 & 0xFF;
        final int storedMonth = stored >> 8 & 0xFF;
        final int storedDay = stored & 0xFF;

        final int currentYear = current >> 16 & 0xFF;
        final int currentMonth = current >> 8 & 0xFF;
        final int currentDay = current & 0xFF;

        // Months are counted from the start of the stored year, so each later year adds 12. For
        // example, stored month 11 with margin 3 and current month 2 of the next year gives 2 + 12
        // = 14 and 11 + 3 = 14. That is due only once the current day passes the stored day. A
        // current year earlier than the stored year is never due.
        if (currentYear > storedYear) {
            if (currentMonth + (currentYear - storedYear) * 12 > storedMonth + margin) {
                return true;
            }
            if (currentMonth + (currentYear - storedYear) * 12 == storedMonth + margin && currentDay > storedDay) {
                return true;
            }
        } else if (currentYear == storedYear) {
            // Same-year example: stored month 3, day 10, with margin 6 is due from month 9 day 11,
            // and on any day of month 10 or later. Month 9 day 10 is not due.
            if (currentMonth > storedMonth + margin) {
                return true;
            }
            if (currentMonth == storedMonth + margin && currentDay > storedDay) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the code byte varies. The other twelve payload bytes are always zero.
     */
    public final void sendStatusRequest(final int code) {
        // Thirteen payload bytes follow the -111 header. The code is cast to byte, so codes 129 to
        // 133 go out as negative byte values.
        ToolkitDev.writeMcu(227, 13, -111, (byte) code, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    /**
     * Zero adds the same display task registrations that onInit makes for the display lock states;
     * non-zero removes them.
     */
    public void applyStateChange(final int val) {
        // Both branches touch only menuTask and clockTask, never refreshTask.
        if (val != 0) {
            CanbusFactory.removeFromQueueJ(DisplayCommands.clockTask);
            EventSound.NE_VOL_SRC.removeNotify(DisplayCommands.menuTask);
            EventSound.NE_MUTE_SRC.removeNotify(DisplayCommands.menuTask);
            EventRadio.NE_RADIO_FREQ.removeNotify(DisplayCommands.clockTask);
            EventRadio.NE_RADIO_BAND.removeNotify(DisplayCommands.clockTask);
        } else {
            CanbusFactory.addToQueueJ(DisplayCommands.clockTask);
            EventSound.NE_VOL_SRC.addNotify(DisplayCommands.menuTask, 0);
            EventSound.NE_MUTE_SRC.addNotify(DisplayCommands.menuTask, 0);
            EventRadio.NE_RADIO_FREQ.addNotify(DisplayCommands.clockTask, 1);
            EventRadio.NE_RADIO_BAND.addNotify(DisplayCommands.clockTask, 1);
        }
    }

    /**
     * True when data[offset + index] exists. It does not test offset itself, which the caller
     * checks first.
     */
    private static boolean hasIndex(final byte[] data, final int offset, final int index) {
        return offset + index < data.length;
    }

    /**
     * Raw values 1 to 4 map to 0, 3, 6 and 9 (three per step); 0 and any other value map to 15.
     */
    public static int mapBrightnessCode(final int brightness) {
        switch (brightness) {
            case 0: return 15;
            case 1: return 0;
            case 2: return 3;
            case 3: return 6;
            case 4: return 9;
            default: return 15;
        }
    }

    @Override
    public void register(final IModuleCallback buffer, final int param, final int defaultVal) {
        // Only slots 0 to 184 are forwarded, which covers every param this class publishes (the
        // highest is 184).
        if (param >= 0 && param < 185) {
            ModuleCallbackList.update(buffer, param, CanBusState.slotValues[param]);
        }
    }
}
