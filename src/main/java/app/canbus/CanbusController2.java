/*
 * Decodes frames from a car bus interface and sends commands and display text back to the MCU, for
 * a family of vehicles chosen by DataCanbus.sCanbusId. onInit chooses the module settings for that
 * id and subscribes tasks to ACC, radio, media and phone events, and onRelease removes those
 * subscriptions and the queued clock task. parseFrame switches on the command byte at data[offset
 * + 1]. It turns each frame into parameter updates, key presses and releases, radar distances,
 * outside temperature or an SOS page launch. cmd turns numbered requests into fixed MCU writes.
 * Several fields carry state from one frame or event to the next: the held-key rows, the knob
 * levels, the last SOS bit, the retry counter and the cached phone number and state.
 */
package app.canbus;

import module.canbus.analysis.TypeWC2_Data;

import module.sound.DataSound;

import module.bt.EventBt;

import module.bt.DataBt;

import com.valdetra.ipc.ModuleObject;

import com.valdetra.ipc.IModuleCallback;

import module.canbus.DataCanbus;

import util.ModuleCallbackList;

import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import dev.ToolkitDev;
import android.content.Intent;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import module.radio.EventRadio;
import app.canbus2.ControlHub;
import module.canbus.analysis.Type1Xp1Data;

public class CanbusController2 extends BaseModule {
    /**
     * Last steering-wheel key code read from byte offset+4 of frame 17. It starts at 0xff, which
     * is not a code in keyMapD.
     */
    public int valueD = 0xff;
    // steering wheel key code -> key id
    public int[][] keyMapD = new int[][]{
            {1, 7},
            {2, 8},
            {3, 12},
            {4, 1},
            {5, 18},
            {6, 26},
            {7, 13},
            {8, 4},
            {9, 3},
            {13, 3},
            {14, 4},
            {15, 29},
            {16, 18},
            {17, 2},
            {18, 12},
            {24, 13},
    };
    /**
     * Row in keyMapD of the wheel key currently held, with 255 meaning none. It starts at 255.
     */
    public int dIndex = 255;
    /**
     * Last panel key code read from byte offset+2 of frame 33. It starts at 0xff, which is not a
     * code in keyMapG.
     */
    public int valueG = 0xff;
    // panel key code -> key id
    public int[][] keyMapG = new int[][]{
            {1, 25},
            {4, 5},
            {6, 6},
            {9, 12},
            {18, 58},
            {22, 29},
            {23, 34},
            {24, 35},
            {25, 32},
            {26, 33},
            {32, 1},
            {33, 1},
            {37, 65},
            {43, 5},
            {49, 71},
            {55, 55},
            {57, 72},
            {69, 7},
            {70, 8},
            {84, 1},
            {91, 63},
            {92, 2},
            {98, 15},
            {99, 9},
    };
    /**
     * Row in keyMapG of the panel key currently held, with 255 meaning none. It starts at 255.
     */
    public int gIndex = 255;
    /**
     * Previous value of the top bit of byte offset+2 in frame 17, so the SOS logic acts only when
     * that bit changes. It starts at 0, so a first frame with the bit clear does nothing.
     */
    public int lastFlag = 0;
    /**
     * Last position of knob 1 from frame 34. The difference between a new position and this value
     * becomes that many key presses. resetTask sets it back to 0 on ACC on.
     */
    public int levelA = 0;
    /**
     * Last position of knob 2 from frame 34. It works the same way as levelA but with keys 31 and
     * 30.
     */
    public int levelB = 0;
    /**
     * Sends the current local clock to the MCU. onInit queues it only for car ids 18 and 19.
     */
    public Runnable timeSyncTask = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            // Time.month runs from 0 to 11 and year is the full year. The write below therefore
            // adds 1 to the month and subtracts 2000 from the year so it fits in one byte.
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();
            // Payload order after the header: hour, minute, two zero bytes, a 24-hour flag (1 if
            // the system uses 24-hour format, else 0), year minus 2000, month 1 to 12, day of
            // month and a trailing 1.
            ToolkitDev.writeMcu(
                    0xE3,
                    10, -53, 0,
                    (byte) t.hour,
                    (byte) t.minute,
                    0,
                    0,
                    (byte) (DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0),
                    (byte) (t.year - 2000),
                    (byte) (t.month + 1),
                    (byte) t.monthDay,
                    1);
        }
    };
    /**
     * Runs on each ACC-on event. It zeroes both knob levels so the next knob frame is measured
     * from 0, and starts the repeating retryTask.
     */
    public Runnable resetTask = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            levelA = 0;
            levelB = 0;
            ControlHub.CanbusKeys.startRepeat(retryTask);
            // With a count of 5, retryTask decrements before it checks. Runs that reach 4, 3, 2
            // and 1 each send the frame, and the fifth run reaches 0, stops the repeat and
            // restores 5. The result is four sends per ACC on.
            retryCount = 5;
        }
    };
    /**
     * Remaining runs for retryTask. It is restored to 5 both when the repeat stops and when
     * resetTask starts it.
     */
    public int retryCount = 0;
    /**
     * Repeated write that reports a per-vehicle value to the MCU. Only the fourth argument
     * changes, chosen from DataCanbus.sCanbusId.
     */
    public Runnable retryTask = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            retryCount--;
            // Stopping here restores the count, so a later ACC on starts again from a full count
            // even if resetTask were to run first.
            if (retryCount <= 0) {
                ControlHub.CanbusKeys.stopRepeat(retryTask);
                retryCount = 5;
                return;
            }
            // Several ids share one value, for example 58, 65, 75 and 81 all send 20. The long
            // list of ids that sends 0 gives the same result as the default, so any id not listed
            // also sends 0.
            switch (DataCanbus.sCanbusId) {
                case 7:
                    ToolkitDev.writeMcu(0xE3, 2, 0x24, 17, 49);
                    return;
                case 15:
                    ToolkitDev.writeMcu(0xE3, 2, 0x24, 18, 49);
                    return;
                case 16:
                case 19:
                case 35:
                case 39:
                case 49:
                case 50:
                case 51:
                case 52:
                case 56:
                case 57:
                case 64:
                case 68:
                case 69:
                case 70:
                case 71:
                case 72:
                case 73:
                case 74:
                case 78:
                case 79:
                case 80:
                case 84:
                case 85:
                case 86:
                case 87:
                case 88:
                case 89:
                    ToolkitDev.writeMcu(0xE3, 2, 0x24, 0, 49);
                    return;
                case 17:
                    ToolkitDev.writeMcu(0xE3, 2, 0x24, 20, 49);
                    return;
                case 18:
                    ToolkitDev.writeMcu(0xE3, 2, 0x24, 29, 49);
                    return;
                case 20:
                    ToolkitDev.writeMcu(0xE3, 2, 0x24, 21, 49);
                    return;
                case 21:
                    ToolkitDev.writeMcu(0xE3, 2, 0x24, 22, 49);
                    return;
                case 22:
                case 31:
                    ToolkitDev.writeMcu(0xE3, 2, 0x24, 19, 49);
                    return;
                case 23:
                case 32:
                    ToolkitDev.writeMcu(0xE3, 2, 0x24, 26, 49);
                    return;
                case 24:
                case 33:
                    ToolkitDev.writeMcu(0xE3, 2, 0x24, 27, 49);
                    return;
                case 25:
                case 34:
                    ToolkitDev.writeMcu(0xE3, 2, 0x24, 28, 49);
                    return;
                case 26:
                    ToolkitDev.writeMcu(0xE3, 2, 0x24, 14, 49);
                    return;
                case 27:
                    ToolkitDev.writeMcu(0xE3, 2, 0x24, 15, 49);
                    return;
                case 28:
                    ToolkitDev.writeMcu(0xE3, 2, 0x24, 16, 49);
                    return;
                case 29:
                    ToolkitDev.writeMcu(0xE3, 2, 0x24, 17, 49);
                    return;
                case 30:
                    ToolkitDev.writeMcu(0xE3, 2, 0x24, 18, 49);
                    return;
                case 40:
                    ToolkitDev.writeMcu(0xE3, 2, 0x24, 23, 49);
                    return;
                case 41:
                    ToolkitDev.writeMcu(0xE3, 2, 0x24, 24, 49);
                    return;
                case 42:
                    ToolkitDev.writeMcu(0xE3, 2, 0x24, 25, 49);
                    return;
                case 43:
                    ToolkitDev.writeMcu(0xE3, 2, 0x24, 30, 49);
                    return;
                case 44:
                    ToolkitDev.writeMcu(0xE3, 2, 0x24, 34, 49);
                    return;
                case 45:
                case 93:
                    ToolkitDev.writeMcu(0xE3, 2, 0x24, 11, 49);
                    return;
                case 46:
                case 94:
                    ToolkitDev.writeMcu(0xE3, 2, 0x24, 12, 49);
                    return;
                case 47:
                case 95:
                    ToolkitDev.writeMcu(0xE3, 2, 0x24, 13, 49);
                    return;
                case 48:
                    ToolkitDev.writeMcu(0xE3, 2, 0x24, 31, 49);
                    return;
                case 53:
                    ToolkitDev.writeMcu(0xE3, 2, 0x24, 5, 49);
                    return;
                case 54:
                    ToolkitDev.writeMcu(0xE3, 2, 0x24, 6, 49);
                    return;
                case 55:
                    ToolkitDev.writeMcu(0xE3, 2, 0x24, 7, 49);
                    return;
                case 58:
                case 65:
                case 75:
                case 81:
                    ToolkitDev.writeMcu(0xE3, 2, 0x24, 20, 49);
                    return;
                case 59:
                case 66:
                case 76:
                case 82:
                    ToolkitDev.writeMcu(0xE3, 2, 0x24, 21, 49);
                    return;
                case 60:
                case 67:
                case 77:
                case 83:
                    ToolkitDev.writeMcu(0xE3, 2, 0x24, 22, 49);
                    return;
                case 61:
                    ToolkitDev.writeMcu(0xE3, 2, 0x24, 17, 49);
                    return;
                case 62:
                    ToolkitDev.writeMcu(0xE3, 2, 0x24, 18, 49);
                    return;
                case 63:
                    ToolkitDev.writeMcu(0xE3, 2, 0x24, 19, 49);
                    return;
                case 90:
                case 96:
                    ToolkitDev.writeMcu(0xE3, 2, 0x24, 8, 49);
                    return;
                case 91:
                case 97:
                    ToolkitDev.writeMcu(0xE3, 2, 0x24, 9, 49);
                    return;
                case 92:
                case 98:
                    ToolkitDev.writeMcu(0xE3, 2, 0x24, 10, 49);
                    return;
                case 99:
                    ToolkitDev.writeMcu(0xE3, 2, 0x24, 32, 49);
                    return;
                case 100:
                    ToolkitDev.writeMcu(0xE3, 2, 0x24, 33, 49);
                    return;
                default:
                    ToolkitDev.writeMcu(0xE3, 2, 0x24, 0, 49);
                    return;
            }
        }
    };
    /**
     * Phone number last sent by stateTask. It is kept non-null: a null number is replaced by "".
     * Because it starts as "", the first non-empty number causes a send.
     */
    public String pendingText = "";
    /**
     * Phone state last seen by stateTask. Starting at -1 makes the first run send, unless
     * DataBt.sPhoneState is itself -1.
     */
    public int lastMode = -1;
    /**
     * Runs on phone-state and phone-number events. It compares both values with the cached copies
     * and sends the title at most once per run, even when both have changed.
     */
    public Runnable stateTask = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            boolean turn = false;
            // pendingText is never null here, so equals() is safe. If the number becomes null,
            // pendingText is stored as null and then reset to "" without setting turn, so a null
            // number on its own does not trigger a send.
            if (!CanbusController2.this.pendingText.equals(DataBt.sPhoneNumber)) {
                CanbusController2.this.pendingText = DataBt.sPhoneNumber;
                if (CanbusController2.this.pendingText != null)
                    turn = true;
                else {
                    CanbusController2.this.pendingText = "";
                }
            }
            // A change of call state triggers a send even when the number is unchanged.
            // sendTitleText then picks the display mode from the new state.
            if (DataBt.sPhoneState != CanbusController2.this.lastMode) {
                CanbusController2.this.lastMode = DataBt.sPhoneState;
                turn = true;
            }
            if (turn) {
                CanbusController2.this.sendTitleText(CanbusController2.this.pendingText);
            }
        }
    };
    /**
     * Runs when the media title changes. It sends the title to the MCU only when DataMain.sAppId
     * is 8, 9 or 10, and does nothing for other apps.
     */
    public Runnable refreshTask = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            switch (DataMain.sAppId) {
                case 8:
                case 9:
                case 10:
                    // Car id 18 takes the title as GB2312 bytes. Every other id takes it as 16-bit
                    // character units, and both use command 0xE4.
                    if (DataCanbus.sCanbusId == 18) {
                        CanbusController2.this.sendGb2312Text((byte) 0xE4, DataMain.sId3Title);
                        return;
                    } else {
                        CanbusController2.this.sendUnicodeText((byte) 0xE4, DataMain.sId3Title);
                        return;
                    }
                default:
                    return;
            }
        }
    };

    @Override // app.canbus.BaseModule
    public void onInit() {
        // The ACC-on subscription is added for every car id, before the switch. onRelease removes
        // it regardless of which branch ran.
        EventMain.NE_ACC_ON.addNotify(resetTask, 1);
        // Each branch sets the same five settings fields. Branches differ in which flags are 0 or
        // 1 and which event subscriptions they add, so a new id needs to be placed in the branch
        // whose subscriptions it needs.
        switch (DataCanbus.sCanbusId) {
            case 4:
            case 32:
            case 33:
            case 34:
            case 36:
            case 37:
            case 38:
                this.settings.packages = new String[]{"com.valdetra.canbus"};
                this.settings.keyEnabled = 1;
                this.settings.infoEnabled = 1;
                this.settings.timeSyncEnabled = 0;
                this.settings.statusEnabled = 1;
                break;
            case 7:
            case 15:
            case 16:
            case 17:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 40:
            case 41:
            case 42:
            case 45:
            case 46:
            case 47:
            case 53:
            case 54:
            case 55:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 65:
            case 66:
            case 67:
            case 75:
            case 76:
            case 77:
            case 81:
            case 82:
            case 83:
            case 90:
            case 91:
            case 92:
            case 93:
            case 94:
            case 95:
            case 96:
            case 97:
            case 98:
                this.settings.packages = new String[]{"com.valdetra.canbus"};
                this.settings.keyEnabled = 1;
                this.settings.infoEnabled = 1;
                this.settings.timeSyncEnabled = 0;
                this.settings.statusEnabled = 1;
                // This group and the 18/19 group route radio frequency and band, app id, track and
                // play-time changes to TypeWC2_Data.mCarDisNormal. Title and phone updates go to
                // refreshTask and stateTask.
                EventRadio.NE_RADIO_FREQ.addNotify(TypeWC2_Data.mCarDisNormal, 1);
                EventRadio.NE_RADIO_BAND.addNotify(TypeWC2_Data.mCarDisNormal, 1);
                EventMain.NE_APP_ID.addNotify(TypeWC2_Data.mCarDisNormal, 1);
                EventMain.NE_PLAY_TRACK.addNotify(TypeWC2_Data.mCarDisNormal, 1);
                EventMain.NE_PLAY_TIME.addNotify(TypeWC2_Data.mCarDisNormal, 1);
                EventMain.NE_ID3_TITLE.addNotify(refreshTask, 1);
                EventBt.NE_PHONE_STATE.addNotify(stateTask, 1);
                EventBt.NE_PHONE_NUMBER.addNotify(stateTask, 1);
                break;
            // Ids 18 and 19 are the only ones with time sync enabled. They also queue
            // timeSyncTask, which onRelease later removes.
            case 18:
            case 19:
                this.settings.packages = new String[]{"com.valdetra.canbus"};
                this.settings.keyEnabled = 1;
                this.settings.infoEnabled = 1;
                this.settings.timeSyncEnabled = 1;
                this.settings.statusEnabled = 1;
                CanbusFactory.addToQueue(timeSyncTask);
                EventRadio.NE_RADIO_FREQ.addNotify(TypeWC2_Data.mCarDisNormal, 1);
                EventRadio.NE_RADIO_BAND.addNotify(TypeWC2_Data.mCarDisNormal, 1);
                EventMain.NE_APP_ID.addNotify(TypeWC2_Data.mCarDisNormal, 1);
                EventMain.NE_PLAY_TRACK.addNotify(TypeWC2_Data.mCarDisNormal, 1);
                EventMain.NE_PLAY_TIME.addNotify(TypeWC2_Data.mCarDisNormal, 1);
                EventMain.NE_ID3_TITLE.addNotify(refreshTask, 1);
                EventBt.NE_PHONE_STATE.addNotify(stateTask, 1);
                EventBt.NE_PHONE_NUMBER.addNotify(stateTask, 1);
                break;
            // Id 44 turns off every feature and sets packages to null, and adds no subscriptions
            // beyond ACC on.
            case 44:
                this.settings.packages = null;
                this.settings.keyEnabled = 0;
                this.settings.infoEnabled = 0;
                this.settings.timeSyncEnabled = 0;
                this.settings.statusEnabled = 0;
                break;
            // Ids not listed get the same settings as the first group but no event subscriptions,
            // so they receive no title, phone or media display updates.
            default:
                this.settings.packages = new String[]{"com.valdetra.canbus"};
                this.settings.keyEnabled = 1;
                this.settings.infoEnabled = 1;
                this.settings.timeSyncEnabled = 0;
                this.settings.statusEnabled = 1;
                break;
        }
    }

    @Override // app.canbus.BaseModule
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Codes outside 0 to 211 are ignored, and nothing is sent for them.
        if (updateCode >= 0 && updateCode < 212) {
            ModuleCallbackList.update(callback, updateCode, DataCanbus.DATA[updateCode]);
        }
    }

    /**
     * data0 selects a fixed MCU frame. Cases 1 to 6 copy ints straight into it without checking
     * length, so callers must pass at least two entries, or four for case 2. Unknown codes,
     * including 5, send nothing.
     */
    @Override // app.canbus.BaseModule
    public void cmd(int data0, int[] ints, float[] floats, String[] strings) {
        switch (data0) {
            case 0:
                ToolkitDev.writeMcu(0xE3, 4, 27, 2, 2, 1, 0xFF);
                return;
            case 1:
                ToolkitDev.writeMcu(0xE3, 2, 61, ints[0], ints[1]);
                return;
            case 2:
                ToolkitDev.writeMcu(0xE3, 4, 111, ints[0], ints[1], ints[2], ints[3]);
                return;
            case 3:
                ToolkitDev.writeMcu(0xE3, 2, 154, ints[0], ints[1]);
                return;
            case 4:
                ToolkitDev.writeMcu(0xE3, 2, 42, ints[0], ints[1]);
                return;
            case 6:
                ToolkitDev.writeMcu(0xE3, 2, 173, ints[0], ints[1]);
                return;
            // Maps ints[0] of 1, 2 and 3 to 8, 6 and 5, and any other value to 7. A null or empty
            // ints sends nothing.
            case 1005:
                if (ints != null && ints.length > 0) {
                    switch (ints[0]) {
                        case 1:
                            ToolkitDev.writeMcu(0xE3, 2, 0xF2, 16, 8);
                            return;
                        case 2:
                            ToolkitDev.writeMcu(0xE3, 2, 0xF2, 16, 6);
                            return;
                        case 3:
                            ToolkitDev.writeMcu(0xE3, 2, 0xF2, 16, 5);
                            return;
                        default:
                            ToolkitDev.writeMcu(0xE3, 2, 0xF2, 16, 7);
                            return;
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * Answers every query with null.
     */
    @Override // app.canbus.BaseModule
    public ModuleObject get(int type, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    /**
     * The command byte is a signed Java byte, so values above 127 appear as negative cases: -16 is
     * 0xF0, -24 is 0xE8 and -90 is 0xA6. Each case reads fixed positions relative to offset and
     * does not check length, so a frame shorter than its case expects throws
     * ArrayIndexOutOfBoundsException.
     */
    @Override // app.canbus.BaseModule
    public void parseFrame(byte[] data, int offset, int length) {
        switch (data[offset + 1]) {
            case 17: {
                // Shifting a negative byte right sign-extends it, so the mask with 1 keeps only
                // bit 7. For example, 0x80 gives -1 after the shift and 1 after the mask.
                int flag = (data[offset + 2] >> 7) & 1;
                int carId = DataCanbus.sCanbusId;
                // The SOS handling applies only to car ids 43, 44, 48, 99 and 100, and only when
                // the bit differs from lastFlag.
                if ((carId == 43 || carId == 44 || carId == 48 || carId == 99 || carId == 100) && lastFlag != flag) {
                    if (flag == 1) {
                        // On a rising bit, the page is opened only if it is not already on top.
                        // Key 12 is pressed and released only when DataSound.sMuteSrc is not 1.
                        if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.xp.xiandai.XiandaiSosPage")) {
                            launchSosPage();
                            if (DataSound.sMuteSrc != 1) {
                                ControlHub.CanbusKeys.sendKey(12, 0);
                                ControlHub.CanbusKeys.sendKey(12, 1);
                            }
                        }
                    } else if (flag == 0 && CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.xp.xiandai.XiandaiSosPage")) {
                        ControlHub.CanbusKeys.sendKey(6, 0);
                        ControlHub.CanbusKeys.sendKey(6, 1);
                        if (DataSound.sMuteSrc == 1) {
                            ControlHub.CanbusKeys.sendKey(12, 0);
                            ControlHub.CanbusKeys.sendKey(12, 1);
                        }
                    }
                    // lastFlag is updated only inside this guarded block, so ids outside the list
                    // never change it.
                    lastFlag = flag;
                }
                // Wheel keys and steering angle are decoded here only when the server does the
                // analysis. Otherwise the rest of this frame is ignored.
                if (DataCanbus.isAnalysisByServer()) {
                    int keyState = data[offset + 5] & 255;
                    valueD = data[offset + 4] & 255;
                    // After the loop, i is the matching row, or keyMapD.length when the code is
                    // not in the table. No row has code 0, so a code-0 frame never changes dIndex.
                    int i = 0;
                    for (; i < keyMapD.length; i++) {
                        if (valueD == keyMapD[i][0]) {
                            if (valueD != 0) {
                                dIndex = i;
                            }
                            break;
                        }
                    }
                    // Code 3 bypasses the table on press and picks its key from the phone state. A
                    // code-3 frame still sets dIndex to row 2 in the loop above, and a code-3
                    // frame with state 0 leaves dIndex unchanged.
                    if (valueD != 3) {
                        // A press sends action 0 for the matched row, and unknown codes press
                        // nothing. A release sends action 1 for the remembered row, so the release
                        // frame may carry any code. Example: code 4 with state 1 finds row 3, sets
                        // dIndex to 3 and presses key 1. A following frame with code 0 and state 0
                        // releases key 1 and resets dIndex to 255.
                        if (keyState != 0) {
                            if (i < keyMapD.length) {
                                ControlHub.CanbusKeys.sendKey(keyMapD[i][1], 0);
                            }
                        } else {
                            if (dIndex < keyMapD.length && dIndex != 255) {
                                ControlHub.CanbusKeys.sendKey(keyMapD[dIndex][1], 1);
                            }
                            dIndex = 255;
                        }
                    } else if (keyState == 1) {
                        int key;
                        switch (DataBt.sPhoneState) {
                            case 3:
                            case 5:
                                key = 26;
                                break;
                            case 4:
                                key = 18;
                                break;
                            default:
                                key = 12;
                                break;
                        }
                        ControlHub.CanbusKeys.sendKey(key, 0);
                        ControlHub.CanbusKeys.sendKey(key, 1);
                    }
                    // The steering angle is built from bytes 9 and 8, in that order, each taken as
                    // unsigned.
                    CanbusFactory.sendSteerAngleMagnitude15(data[offset + 9] & 255, data[offset + 8] & 255, false, 5400);
                }
                break;
            }
            // Door bits 7 and 6 are swapped when DataCanbus.sDriverOnRight is not 0, so parameters
            // 1 and 2 follow the driver's side. Example: a byte of 0x80 gives parameter 1 = 1 and
            // parameter 2 = 0 with the driver on the left, and the reverse with the driver on the
            // right.
            case 18: {
                byte doors = data[offset + 4];
                if (DataCanbus.sDriverOnRight == 0) {
                    CanbusFactory.sendParam(1, (doors >> 7) & 1);
                    CanbusFactory.sendParam(2, (doors >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(1, (doors >> 6) & 1);
                    CanbusFactory.sendParam(2, (doors >> 7) & 1);
                }

                // Bits 5, 4 and 3 go to parameters 3, 4 and 5, and bit 2 goes to parameter 0. Bits
                // 1 and 0 are not read.
                CanbusFactory.sendParam(3, (doors >> 5) & 1);
                CanbusFactory.sendParam(4, (doors >> 4) & 1);
                CanbusFactory.sendParam(5, (doors >> 3) & 1);
                CanbusFactory.sendParam(0, (doors >> 2) & 1);
                break;
            }
            case 19:
                // Bytes 10 and 11 are passed as unsigned values from 0 to 255.
                CanbusFactory.sendParam(99, (data[offset + 10] & 255));
                CanbusFactory.sendParam(100, (data[offset + 11] & 255));
                break;
            case 20:
                // Each value is big-endian. Masking after the shift drops the sign extension of
                // the high byte: bytes 0x01 and 0x2C give 0x012C = 300. Parameter 103 is a 24-bit
                // value from bytes 6 to 8, and parameter 104 is a single unsigned byte.
                CanbusFactory.sendParam(101, data[offset + 2] << 8 & 0xff00 | data[offset + 3] & 255);
                CanbusFactory.sendParam(102, data[offset + 4] << 8 & 0xff00 | data[offset + 5] & 255);
                CanbusFactory.sendParam(103, data[offset + 6] << 16 & 0xff0000 | data[offset + 7] << 8 & 0xff00 | data[offset + 8] & 255);
                CanbusFactory.sendParam(104, data[offset + 9] & 255);
                CanbusFactory.sendParam(105, data[offset + 10] << 8 & 0xff00 | data[offset + 11] & 255);
                CanbusFactory.sendParam(106, data[offset + 12] << 8 & 0xff00 | data[offset + 13] & 255);
                CanbusFactory.sendParam(107, data[offset + 14] << 8 & 0xff00 | data[offset + 15] & 255);
                break;
            case 26: {
                // Track byte values 1 to 4 and 17 to 22 each send a different second element with
                // update code 1049. Any other value sends no 1049 update, but the rest of the
                // frame is still processed.
                byte track = data[offset + 7];
                if (track == 1) {
                    ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{4, 4}, null, null);
                } else if (track == 2) {
                    ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{4, 2}, null, null);
                } else if (track == 3) {
                    ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{4, 3}, null, null);
                } else if (track == 4) {
                    ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{4, 1}, null, null);
                } else if (track == 17) {
                    ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{4, 5}, null, null);
                } else if (track == 18) {
                    ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{4, 6}, null, null);
                } else if (track == 19) {
                    ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{4, 7}, null, null);
                } else if (track == 20) {
                    ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{4, 8}, null, null);
                } else if (track == 21) {
                    ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{4, 9}, null, null);
                } else if (track == 22) {
                    ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{4, 10}, null, null);
                }

                // Bits 0, 1 and 2 of byte 4 are passed in that order to Type1Xp1Data. Parameter
                // 1032 is the big-endian 16-bit value of bytes 11 and 12.
                byte bits = data[offset + 4];
                Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(bits >> 0 & 1, bits >> 1 & 1, bits >> 2 & 1);
                CanbusFactory.sendParam(1032, data[offset + 11] << 8 & 0xff00 | data[offset + 12] & 255);
                break;
            }
            // Panel keys use the same press/release scheme as the wheel keys. They have no special
            // code and are decoded whether or not the server does the analysis. Codes 32, 33 and
            // 84 all map to key 1.
            case 33: {
                int keyState = data[offset + 3] & 255;
                valueG = data[offset + 2] & 255;
                int i = 0;
                for (; i < keyMapG.length; i++) {
                    if (valueG == keyMapG[i][0]) {
                        if (valueG != 0) {
                            gIndex = i;
                        }
                        break;
                    }
                }
                // A press sends action 0 for the matched row and returns without touching gIndex.
                // A release, with any code, sends action 1 for the row remembered from the last
                // matched press.
                if (keyState != 0) {
                    if (i < keyMapG.length) {
                        ControlHub.CanbusKeys.sendKey(keyMapG[i][1], 0);
                    }
                    break;
                }
                if (gIndex < keyMapG.length && gIndex != 255) {
                    ControlHub.CanbusKeys.sendKey(keyMapG[gIndex][1], 1);
                }
                gIndex = 255;
                break;
            }
            // Knob positions are signed bytes. A change of n steps sends n presses (action 0)
            // followed by one release (action 1). Example: levelA 2 and a new level 5 give three
            // presses of key 7, one release, and levelA becomes 5. A lower level uses key 8 in the
            // same way.
            case 34: {
                byte knob = data[offset + 2];
                byte level = data[offset + 3];
                switch (knob) {
                    case 1:
                        if (level != levelA) {
                            if (level > levelA) {
                                for (int count = 0; count < level - levelA; ++count) {
                                    ControlHub.CanbusKeys.sendKey(7, 0);
                                }

                                ControlHub.CanbusKeys.sendKey(7, 1);
                            } else if (level < levelA) {
                                for (int count = 0; count < levelA - level; ++count) {
                                    ControlHub.CanbusKeys.sendKey(8, 0);
                                }

                                ControlHub.CanbusKeys.sendKey(8, 1);
                            }

                            levelA = level;
                        }
                        break;
                    // Knob 2 uses key 31 for an increase and key 30 for a decrease. Knob ids other
                    // than 1 and 2 are ignored, and their levels are not stored.
                    case 2:
                        if (level != this.levelB) {
                            if (level > this.levelB) {
                                for (int count = 0; count < level - this.levelB; ++count) {
                                    ControlHub.CanbusKeys.sendKey(31, 0);
                                }

                                ControlHub.CanbusKeys.sendKey(31, 1);
                            } else if (level < this.levelB) {
                                for (int count = 0; count < this.levelB - level; ++count) {
                                    ControlHub.CanbusKeys.sendKey(30, 0);
                                }

                                ControlHub.CanbusKeys.sendKey(30, 1);
                            }

                            this.levelB = level;
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 35:
                // Byte 2 is passed unsigned as parameter 192.
                CanbusFactory.sendParam(192, data[offset + 2] & 255);
                break;
            // Unpacks bit fields from bytes 2 to 5, turns byte 6 into four on/off flags, sends
            // byte 7 as a signed value, and then decodes two temperatures and the outside
            // temperature.
            case 49: {
                byte byte2 = data[offset + 2];
                byte byte3 = data[offset + 3];
                byte byte4 = data[offset + 4];
                byte byte5 = data[offset + 5];
                byte mode = data[offset + 6];
                byte byte7 = data[offset + 7];

                CanbusFactory.sendParam(10, (byte2 >> 6) & 1);
                CanbusFactory.sendParam(42, (byte2 >> 4) & 1);
                CanbusFactory.sendParam(13, (byte2 >> 3) & 1);
                CanbusFactory.sendParam(62, (byte2 >> 2) & 1);
                // Two-bit fields are masked with 3, so they range from 0 to 3. One-bit fields are
                // masked with 1.
                CanbusFactory.sendParam(11, (byte2 >> 0) & 3);

                CanbusFactory.sendParam(12, (byte3 >> 4) & 1);
                CanbusFactory.sendParam(36, (byte3 >> 3) & 1);

                CanbusFactory.sendParam(16, (byte4 >> 5) & 1);
                CanbusFactory.sendParam(65, (byte4 >> 4) & 1);
                CanbusFactory.sendParam(29, (byte4 >> 0) & 3);
                CanbusFactory.sendParam(30, (byte4 >> 2) & 3);

                CanbusFactory.sendParam(31, (byte5 >> 4) & 3);
                CanbusFactory.sendParam(32, (byte5 >> 6) & 3);
                CanbusFactory.sendParam(1008, (byte5 >> 2) & 1);
                CanbusFactory.sendParam(70, (byte5 >> 1) & 1);
                CanbusFactory.sendParam(71, (byte5 >> 0) & 1);
                CanbusFactory.sendParam(52, (byte5 >> 3) & 1);

                int flag18 = 0;
                int flag20 = 0;
                int flag19 = 0;
                int flag49 = 0;
                // Each listed byte-6 value sets a fixed combination of the four flags. For
                // example, 12 sets flag18 and flag20 and clears the others, and 14 sets flag18,
                // flag20 and flag19. Any unlisted value sends all four as 0, which clears them.
                switch (mode) {
                    case 1:
                        flag49 = 1;
                        break;
                    case 3:
                        flag20 = 1;
                        break;
                    case 5:
                        flag20 = 1;
                        flag19 = 1;
                        break;
                    case 6:
                        flag19 = 1;
                        break;
                    case 11:
                        flag18 = 1;
                        break;
                    case 12:
                        flag18 = 1;
                        flag20 = 1;
                        break;
                    case 13:
                        flag18 = 1;
                        flag19 = 1;
                        break;
                    case 14:
                        flag18 = 1;
                        flag20 = 1;
                        flag19 = 1;
                        break;
                    default:
                        break;
                }

                CanbusFactory.sendParam(18, flag18);
                CanbusFactory.sendParam(20, flag20);
                CanbusFactory.sendParam(19, flag19);
                CanbusFactory.sendParam(49, flag49);
                // Byte 7 is not masked, so values above 127 arrive as negative numbers.
                CanbusFactory.sendParam(21, byte7);

                // 254 and 255 are reported as -2 and -3, other values are scaled by 5
                int temp;
                // When this persisted system property is true, bytes 8 and 9 are swapped between
                // parameters 27 and 28. Example: without the property, byte 8 = 44 gives parameter
                // 27 = 220.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    temp = data[offset + 9] & 255;
                    switch (temp) {
                        case 254:
                            CanbusFactory.sendParam(27, -2);
                            break;
                        case 255:
                            CanbusFactory.sendParam(27, -3);
                            break;
                        default:
                            CanbusFactory.sendParam(27, temp * 5);
                    }

                    temp = data[offset + 8] & 255;
                    switch (temp) {
                        case 254:
                            CanbusFactory.sendParam(28, -2);
                            break;
                        case 255:
                            CanbusFactory.sendParam(28, -3);
                            break;
                        default:
                            CanbusFactory.sendParam(28, temp * 5);
                    }
                } else {
                    temp = data[offset + 8] & 255;
                    switch (temp) {
                        case 254:
                            CanbusFactory.sendParam(27, -2);
                            break;
                        case 255:
                            CanbusFactory.sendParam(27, -3);
                            break;
                        default:
                            CanbusFactory.sendParam(27, temp * 5);
                    }

                    temp = data[offset + 9] & 255;
                    switch (temp) {
                        case 254:
                            CanbusFactory.sendParam(28, -2);
                            break;
                        case 255:
                            CanbusFactory.sendParam(28, -3);
                            break;
                        default:
                            CanbusFactory.sendParam(28, temp * 5);
                    }
                }

                // A raw 0 reports 0. Any other value is multiplied by 5 and 600 is added, so a raw
                // 20 gives 700.
                int meter = data[offset + 13] & 255;
                if (meter == 0) {
                    HandlerMain.tempOut(0);
                } else {
                    HandlerMain.tempOut(meter * 5 + 600);
                }
                break;
            }
            case 65:
                // Bytes 2 to 5 feed the four rear sensors and bytes 6 to 9 the four front sensors,
                // each converted from an unsigned byte by TypeWC2_Data.CarGetRadarDistance.
                HandlerMain.radarRl(TypeWC2_Data.CarGetRadarDistance(data[offset + 2] & 255));
                HandlerMain.radarRml(TypeWC2_Data.CarGetRadarDistance(data[offset + 3] & 255));
                HandlerMain.radarRmr(TypeWC2_Data.CarGetRadarDistance(data[offset + 4] & 255));
                HandlerMain.radarRr(TypeWC2_Data.CarGetRadarDistance(data[offset + 5] & 255));
                HandlerMain.radarFl(TypeWC2_Data.CarGetRadarDistance(data[offset + 6] & 255));
                HandlerMain.radarFml(TypeWC2_Data.CarGetRadarDistance(data[offset + 7] & 255));
                HandlerMain.radarFmr(TypeWC2_Data.CarGetRadarDistance(data[offset + 8] & 255));
                HandlerMain.radarFr(TypeWC2_Data.CarGetRadarDistance(data[offset + 9] & 255));
                // Radar display turns on only when byte 10 is exactly 1. Any other value turns it
                // off.
                if (data[offset + 10] == 1) {
                    HandlerMain.radar(1);
                } else {
                    HandlerMain.radar(0);
                }
                break;
            case 72:
                // Four big-endian 16-bit values from byte pairs 4–5, 6–7, 8–9 and 10–11 go to
                // parameters 185 to 188.
                CanbusFactory.sendParam(185, data[offset + 4] << 8 & 0xff00 | data[offset + 5] & 255);
                CanbusFactory.sendParam(186, data[offset + 6] << 8 & 0xff00 | data[offset + 7] & 255);
                CanbusFactory.sendParam(187, data[offset + 8] << 8 & 0xff00 | data[offset + 9] & 255);
                CanbusFactory.sendParam(188, data[offset + 10] << 8 & 0xff00 | data[offset + 11] & 255);
                break;
            // Every field is a right shift followed by a mask, so sign extension of the byte
            // cannot leak into the result. Example: a byte of 0xE0 (-32) shifted by 5 gives -1,
            // and masking with 7 gives 7. Bit 5 of byte 4 is not read, and bit 6 of byte 9 is not
            // read.
            case 97: {
                byte value = data[offset + 2];
                CanbusFactory.sendParam(109, value >> 5 & 7);
                CanbusFactory.sendParam(110, value >> 0 & 31);
                value = data[offset + 3];
                CanbusFactory.sendParam(111, value >> 7 & 1);
                CanbusFactory.sendParam(112, value >> 6 & 1);
                CanbusFactory.sendParam(113, value >> 5 & 1);
                CanbusFactory.sendParam(114, value >> 4 & 1);
                CanbusFactory.sendParam(166, value >> 0 & 7);
                value = data[offset + 4];
                CanbusFactory.sendParam(115, value >> 5 & 7);
                CanbusFactory.sendParam(116, value >> 3 & 3);
                CanbusFactory.sendParam(117, value >> 0 & 7);
                value = data[offset + 5];
                CanbusFactory.sendParam(118, value >> 5 & 7);
                CanbusFactory.sendParam(119, value >> 2 & 7);
                CanbusFactory.sendParam(167, value >> 0 & 3);
                value = data[offset + 6];
                CanbusFactory.sendParam(120, value >> 6 & 3);
                CanbusFactory.sendParam(121, value >> 3 & 7);
                CanbusFactory.sendParam(122, value >> 0 & 7);
                value = data[offset + 7];
                CanbusFactory.sendParam(123, value >> 7 & 1);
                CanbusFactory.sendParam(208, value >> 6 & 1);
                CanbusFactory.sendParam(209, value >> 3 & 7);
                CanbusFactory.sendParam(210, value >> 0 & 7);
                value = data[offset + 8];
                CanbusFactory.sendParam(124, value >> 7 & 1);
                CanbusFactory.sendParam(125, value >> 6 & 1);
                CanbusFactory.sendParam(126, value >> 5 & 1);
                CanbusFactory.sendParam(127, value >> 4 & 1);
                CanbusFactory.sendParam(128, value >> 2 & 3);
                CanbusFactory.sendParam(129, value >> 1 & 1);
                CanbusFactory.sendParam(130, value >> 0 & 1);
                value = data[offset + 9];
                CanbusFactory.sendParam(131, value >> 7 & 1);
                CanbusFactory.sendParam(211, value >> 5 & 3);
                CanbusFactory.sendParam(132, value >> 0 & 31);
                value = data[offset + 10];
                CanbusFactory.sendParam(133, value >> 7 & 1);
                CanbusFactory.sendParam(134, value >> 5 & 3);
                CanbusFactory.sendParam(135, value >> 0 & 31);
                value = data[offset + 11];
                CanbusFactory.sendParam(136, value >> 7 & 1);
                CanbusFactory.sendParam(137, value >> 6 & 1);
                CanbusFactory.sendParam(138, value >> 4 & 3);
                CanbusFactory.sendParam(139, value >> 2 & 3);
                CanbusFactory.sendParam(140, value >> 1 & 1);
                CanbusFactory.sendParam(141, value >> 0 & 1);
                value = data[offset + 12];
                CanbusFactory.sendParam(142, value >> 6 & 3);
                CanbusFactory.sendParam(143, value >> 5 & 1);
                CanbusFactory.sendParam(144, value >> 4 & 1);
                CanbusFactory.sendParam(145, value >> 3 & 1);
                CanbusFactory.sendParam(146, value >> 2 & 1);
                CanbusFactory.sendParam(147, value >> 1 & 1);
                CanbusFactory.sendParam(148, value >> 0 & 1);
                value = data[offset + 13];
                CanbusFactory.sendParam(149, value >> 7 & 1);
                CanbusFactory.sendParam(150, value >> 6 & 1);
                CanbusFactory.sendParam(151, value >> 5 & 1);
                CanbusFactory.sendParam(152, value >> 4 & 1);
                CanbusFactory.sendParam(189, value >> 3 & 1);
                CanbusFactory.sendParam(190, value >> 2 & 1);
                CanbusFactory.sendParam(191, value >> 0 & 3);
                break;
            }
            // Single-bit and multi-bit fields are unpacked in the same shift-and-mask way as frame
            // 97. Bytes 3, 4, 5 and 9 are passed whole as unsigned values, and byte 8 passes only
            // its low 5 bits.
            case 98: {
                byte value = data[offset + 2];
                CanbusFactory.sendParam(153, value >> 7 & 1);
                CanbusFactory.sendParam(154, value >> 6 & 1);
                CanbusFactory.sendParam(155, value >> 5 & 1);
                CanbusFactory.sendParam(156, value >> 4 & 1);
                CanbusFactory.sendParam(157, value >> 3 & 1);
                CanbusFactory.sendParam(158, value >> 2 & 1);
                CanbusFactory.sendParam(159, value >> 1 & 1);
                CanbusFactory.sendParam(160, value >> 0 & 1);
                CanbusFactory.sendParam(161, data[offset + 3] & 255);
                CanbusFactory.sendParam(162, data[offset + 4] & 255);
                CanbusFactory.sendParam(163, data[offset + 5] & 255);
                value = data[offset + 6];
                CanbusFactory.sendParam(164, value >> 7 & 1);
                CanbusFactory.sendParam(165, value >> 4 & 7);
                value = data[offset + 7];
                CanbusFactory.sendParam(168, value >> 7 & 1);
                CanbusFactory.sendParam(169, value >> 6 & 1);
                CanbusFactory.sendParam(170, value >> 0 & 31);
                CanbusFactory.sendParam(171, data[offset + 8] & 31);
                CanbusFactory.sendParam(172, data[offset + 9] & 255);
                value = data[offset + 10];
                CanbusFactory.sendParam(173, value >> 6 & 3);
                CanbusFactory.sendParam(174, value >> 5 & 1);
                CanbusFactory.sendParam(175, value >> 3 & 3);
                CanbusFactory.sendParam(176, value >> 0 & 7);
                value = data[offset + 11];
                CanbusFactory.sendParam(177, value >> 7 & 1);
                CanbusFactory.sendParam(178, value >> 6 & 1);
                CanbusFactory.sendParam(179, value >> 5 & 1);
                CanbusFactory.sendParam(180, value >> 4 & 1);
                CanbusFactory.sendParam(181, value >> 3 & 1);
                CanbusFactory.sendParam(182, value >> 2 & 1);
                CanbusFactory.sendParam(183, value >> 0 & 3);
                value = data[offset + 12];
                CanbusFactory.sendParam(184, value >> 6 & 3);
                CanbusFactory.sendParam(200, value >> 3 & 1);
                CanbusFactory.sendParam(201, value >> 2 & 1);
                CanbusFactory.sendParam(202, value >> 1 & 1);
                CanbusFactory.sendParam(203, value >> 0 & 1);
                value = data[offset + 13];
                CanbusFactory.sendParam(204, value >> 6 & 3);
                CanbusFactory.sendParam(205, value >> 5 & 1);
                CanbusFactory.sendParam(206, value >> 4 & 1);
                CanbusFactory.sendParam(207, value >> 3 & 1);
                break;
            }
            case -16:
                // The version text is every byte from offset+2 to the frame end, decoded with the
                // platform's default charset. This assumes length counts from offset.
                CanbusFactory.setVersionText(new String(data, offset + 2, length - 2));
                break;
            case -24: {
                // Byte 5 equal to 1 sets the back-car flag, and any other value clears it. Byte 3
                // values 5, 6 and 8 become 3, 2 and 1 for parameter 1013, and any other value
                // becomes 0.
                if (data[offset + 5] == 1) {
                    CanbusFactory.setArmBackCar(1);
                } else {
                    CanbusFactory.setArmBackCar(0);
                }
                byte state = data[offset + 3];
                if (state == 5) {
                    CanbusFactory.sendParam(1013, 3);
                } else if (state == 6) {
                    CanbusFactory.sendParam(1013, 2);
                } else if (state == 8) {
                    CanbusFactory.sendParam(1013, 1);
                } else {
                    CanbusFactory.sendParam(1013, 0);
                }
                break;
            }
            case -90:
                // Bytes 2 to 7 are passed without masking, so values above 127 arrive as negative
                // numbers. Byte 8 passes only its low 3 bits.
                CanbusFactory.sendParam(193, data[offset + 2]);
                CanbusFactory.sendParam(194, data[offset + 3]);
                CanbusFactory.sendParam(195, data[offset + 4]);
                CanbusFactory.sendParam(196, data[offset + 5]);
                CanbusFactory.sendParam(197, data[offset + 6]);
                CanbusFactory.sendParam(198, data[offset + 7]);
                CanbusFactory.sendParam(199, data[offset + 8] >> 0 & 7);
                break;
            default:
                break;
        }
    }

    /**
     * Removes each subscription onInit can add, and takes timeSyncTask out of the queue, whatever
     * car id was used, including ones that never added them.
     */
    @Override // app.canbus.BaseModule
    public void onRelease() {
        EventMain.NE_APP_ID.removeNotify(TypeWC2_Data.mCarDisNormal);
        EventMain.NE_PLAY_TRACK.removeNotify(TypeWC2_Data.mCarDisNormal);
        EventMain.NE_PLAY_TIME.removeNotify(TypeWC2_Data.mCarDisNormal);
        EventRadio.NE_RADIO_FREQ.removeNotify(TypeWC2_Data.mCarDisNormal);
        EventRadio.NE_RADIO_BAND.removeNotify(TypeWC2_Data.mCarDisNormal);
        EventMain.NE_ID3_TITLE.removeNotify(refreshTask);
        EventBt.NE_PHONE_STATE.removeNotify(stateTask);
        EventBt.NE_PHONE_NUMBER.removeNotify(stateTask);
        EventMain.NE_ACC_ON.removeNotify(resetTask);
        CanbusFactory.removeFromQueue(timeSyncTask);
    }

    /**
     * Builds a 35-entry frame: header 227 and 32, the command byte, then up to 15 characters as
     * big-endian 16-bit pairs starting at slot 3. Unused slots stay 0. Example: "Hi" fills slots 3
     * to 6 with 0x00, 0x48, 0x00, 0x69. The last character can reach slots 31 and 32, so slots 33
     * and 34 are always 0.
     */
    public final void sendUnicodeText(byte cmd, String str) {
        if (str == null) {
            str = "";
        }
        int count = str.length() > 15 ? 15 : str.length();
        int[] packet = new int[35];
        packet[0] = 227;
        packet[1] = 32;
        packet[2] = cmd;

        for (int i = 0; i < count; ++i) {
            // codePointAt is called with the character index i, and only the low 16 bits of the
            // result are written.
            int codePoint = str.codePointAt(i);
            packet[(i << 1) + 3] = codePoint >> 8 & 255;
            packet[(i << 1) + 3 + 1] = codePoint & 255;
        }

        ToolkitDev.writeMcu(packet);
    }

    /**
     * Builds the same 35-entry frame as sendUnicodeText but fills up to 32 GB2312 bytes from slot
     * 3, which reaches slot 34. The bytes are signed, so values above 127 are stored as negative
     * ints. Any exception, such as an unsupported charset, is printed and nothing is sent.
     */
    public final void sendGb2312Text(byte cmd, String str) {
        try {
            if (str == null) {
                str = "";
            }
            int[] packet = new int[35];
            byte[] bytes = str.getBytes("GB2312");
            packet[0] = 227;
            packet[1] = 32;
            packet[2] = cmd;
            int i = 0;
            int count = bytes.length > 32 ? 32 : bytes.length;

            while (i < count) {
                packet[i + 3] = bytes[i];
                ++i;
            }

            ToolkitDev.writeMcu(packet);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the SOS page only if it is not already the top activity, which also guards callers
     * that have already checked. Flag 0x10000000 is Intent.FLAG_ACTIVITY_NEW_TASK, which Android
     * requires when an activity is started from the application context. Failures are printed and
     * not rethrown.
     */
    public final void launchSosPage() {
        try {
            if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.xp.xiandai.XiandaiSosPage")) {
                Intent intent = new Intent();
                intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.xp.xiandai.XiandaiSosPage");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.setFlags(0x10000000);
                App.getInstance().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only for phone states 3, 4 and 5. sendTitleText uses it to detect leaving one
     * of those states.
     */
    public boolean isSpecialMode(int mode) {
        return (mode == 3 || mode == 4 || mode == 5);
    }

    /**
     * Sends the phone number with a display mode for the call state. A null string returns without
     * sending anything, while an empty string still sends a frame with mode and header only.
     */
    public final void sendTitleText(String str) {
        if (str == null) {
            return;
        }
        int count = str.length() > 12 ? 12 : str.length();
        byte[] buffer = new byte[12];
        byte[] bytes = str.getBytes();
        for (int i = 0; i < count; ++i) {
            buffer[i] = bytes[i];
        }
        int mode;
        // Phone states 2, 3, 4 and 5 map to modes 0, 2, 1 and 4, and any other state maps to 6.
        switch (DataBt.sPhoneState) {
            case 2:
                mode = 0;
                break;
            case 3:
                mode = 2;
                break;
            case 4:
                mode = 1;
                break;
            case 5:
                mode = 4;
                break;
            default:
                mode = 6;
                break;
        }

        // Leaving states 3 to 5 overrides the mode with 5. Example: previous state 4 and current
        // state 2 first give mode 0, which is then replaced by 5.
        if (isSpecialMode(DataBt.sPhoneStatePre) && !isSpecialMode(DataBt.sPhoneState)) {
            mode = 5;
        }

        int[] packet = new int[30];

        for (int i = 0; i < packet.length; ++i) {
            packet[i] = 0;
        }

        // As bytes, -29 and -51 are 0xE3 and 0xCD, so the header starts with the same first byte
        // as the other MCU frames here. Slots 4 and 5 stay 0.
        packet[0] = -29;
        packet[1] = 27;
        packet[2] = -51;
        packet[3] = mode;

        // Up to 12 characters go in as big-endian 16-bit pairs from slot 6. The twelfth character
        // fills slots 28 and 29, the last two of the 30-entry frame.
        for (int i = 0; i < count; ++i) {
            int codePoint = str.codePointAt(i);
            packet[(i << 1) + 6] = codePoint >> 8 & 255;
            packet[(i << 1) + 6 + 1] = codePoint & 255;
        }

        ToolkitDev.writeMcu(packet);
    }
}
