/*
 * Bridges a car bus to the head unit in both directions. parseFrame receives frames from the bus.
 * It picks a layout from the first byte and forwards the decoded fields as numbered CanbusUtil
 * parameters, radar values, key events or activity launches. cmd turns numbered UI commands into
 * ToolkitDev.writeMcu frames, and register pushes the current DataCanbus value for a code to a new
 * callback. The runnables registered in onInit push radio, media, volume and phone state outward
 * whenever a notifier fires. onRelease must undo exactly what onInit registered. The static
 * setting and zone fields are caches that let one frame carry six values at once.
 */
package app.canbus;

import module.sound.DataSound;
import module.radio.DataRadio;
import module.canbus.DataCanbus;
import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Paint;
import android.os.SystemProperties;

import app.App;
import app.bluetooth.BtNotifiers;
import app.bluetooth.BtState;
import util.HandlerUI;
import util.ModuleCallbackList;
import util.HandlerRemove;
import app.sound.EqChannels;
import module.bt.DataBt;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import dev.ToolkitDev;
import module.radio.EventRadio;
import module.radio.DataRadio;
import app.ObjApp;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;

public class EcoModeController extends BaseModule {
    /**
     * Last zone values received through cmd codes 36 to 46, together with zoneA and zoneB further
     * down. They are static, so every instance shares them, and sendSettingsB always sends all
     * six. Changing one zone therefore resends the other five with their last known values, which
     * start at 0.
     */
    public static int zoneC;
    public static int zoneD;
    public static int zoneE;
    public static int zoneF;
    /**
     * Last entry count for which the frame 58 list requests were sent. -1 means none. Frame 58
     * resets it to -1 both after the request loop and whenever the status byte is 253.
     */
    public static int lastSeqState = -1;
    public int lastEcoState = 0;
    /**
     * Holds the caption from the previous frame 58, not a class name. It is handed to
     * sendStringParamTrue together with the new caption and then replaced.
     */
    public String lastTaskClass;
    /**
     * Row of KeyCanKeyTable for the last matched key code; 255 means no key is held. A press sets
     * it and a release frame reads it and then sets it back to 255. Because of this, a release
     * that carries a code missing from the table still ends the key that was pressed.
     */
    public int selectedIndex = 255;
    /**
     * Key code from the most recent frame 32. It is only updated when the frame is decoded on this
     * side.
     */
    public int CanKey = 0;
    /**
     * Number of runs left for timerTask. resetTask sets it to 5. With the counter at 5, runs one
     * to four send the status frames and the fifth run cancels the task.
     */
    public byte resetCounter = 5;
    /**
     * brightnessLevel and settingV to settingZ are the six values sendSettingsA sends as one
     * frame. Each is static and is set by one of cmd codes 25 to 35, so an update to one value
     * resends the other five as last stored.
     */
    public static int brightnessLevel;
    public static int settingV;
    public static int settingW;
    public static int settingX;
    public static int settingY;
    public static int settingZ;
    public static int zoneA;
    public static int zoneB;
    // Pairs of {car key code, key event code}
    public int[][] KeyCanKeyTable = new int[][]{new int[]{2, 5}, new int[]{3, 3}, new int[]{4, 4}, new int[]{7, 29}, new int[]{8, 6}, new int[]{17, 2}, new int[]{18, 4}, new int[]{19, 3}, new int[]{20, 7}, new int[]{21, 8}, new int[]{22, 12}, new int[]{10, 26}, new int[]{23, 4}, new int[]{24, 3}, new int[]{31, 13}, new int[]{129, 7}, new int[]{130, 8}, new int[]{80, 2}, new int[]{33, 5}, new int[]{34, 11}, new int[]{35, 18}, new int[]{36, 16}, new int[]{8, 6}, new int[]{48, 18}, new int[]{2, 9}, new int[]{145, 40}, new int[]{146, 41}, new int[]{147, 42}, new int[]{148, 43}, new int[]{149, 44}, new int[]{150, 45}, new int[]{151, 3}, new int[]{152, 4}, new int[]{153, 21}, new int[]{154, 14}, new int[]{155, 5}, new int[]{156, 3}, new int[]{157, 4}, new int[]{158, 55}, new int[]{159, 1}, new int[]{160, 2}, new int[]{161, 54}, new int[]{162, 29}, new int[]{163, 6}, new int[]{164, 12}, new int[]{165, 62}, new int[]{166, 9}, new int[]{176, 18}, new int[]{177, 26}, new int[]{178, 6}, new int[]{179, 1}, new int[]{180, 63}, new int[]{181, 24}, new int[]{182, 54}, new int[]{183, 55}, new int[]{184, 1}, new int[]{185, 34}, new int[]{186, 35}, new int[]{187, 32}, new int[]{188, 33}, new int[]{189, 29}, new int[]{190, 31}, new int[]{191, 30}};
    /**
     * Seconds left in the ECO countdown. A value above 0 means counting, 0 means idle or finished,
     * and -1 means the countdown was cancelled. Frame 68 starts the countdown at 6 and
     * ecoCountdownTask counts it down.
     */
    public int ecoFlagE = 0;
    /**
     * Last source byte from frame 81, kept as the signed byte value. When the byte changes, the
     * matching screen opens. It also chooses which field layout the rest of frame 81 uses.
     */
    public int ecoFlagF = 0;
    // Counts down the ECO mode notice; -1 cancels it, 0 switches the mode
    public Runnable ecoCountdownTask = new Runnable() {
        @Override
        public void run() {
            // Worked run: frame 68 sets 6 and posts this task. The runs show 5, 4, 3, 2, 1 and 0
            // seconds, each reposting itself one second later. The seventh run finds 0 and takes
            // the final branch. That makes roughly seven seconds from the frame to the mode
            // change.
            if (EcoModeController.this.ecoFlagE > 0) {
                EcoModeController.this.ecoFlagE--;
                ObjApp.getInfoView().pushInfo(0, "ECO_MODE", "Enter ECO Mode in " + EcoModeController.this.ecoFlagE + "s", Paint.Align.CENTER, 28, -1, 60, -1878982912);
                HandlerUI.getInstance().postDelayed(EcoModeController.this.ecoCountdownTask, 1000L);
            } else if (EcoModeController.this.ecoFlagE == -1) {
                ObjApp.getInfoView().removeInfo("ECO_MODE");
            } else {
                // Only reached with the counter at 0, because -1 is handled above and the value
                // never goes below -1. The notice is removed before the main handler is asked to
                // switch to mode 1.
                ObjApp.getInfoView().removeInfo("ECO_MODE");
                HandlerMain.setMode(1);
            }
        }
    };
    /**
     * Value stored by cmd 57. Frame 32 with key 32 and state 2 maps it to 64, 65 or 34, or to 0
     * for anything else, using the same mapping as cmd 24.
     */
    public int lastTriggerValue = 0;
    /**
     * Registered on ACC-on in onInit. It refills the counter before posting, so each ACC-on starts
     * a fresh set of four status sends, even if an earlier set stopped partway.
     */
    public Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            EcoModeController.this.resetCounter = 5;
            CanbusKeys.postTask(getTimerTask(EcoModeController.this));
        }
    };
    public Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            // The counter is a byte, so the subtraction is cast back. It is checked before
            // anything is sent, so the run that reaches 0 sends nothing and only cancels the task.
            EcoModeController.this.resetCounter = (byte) (EcoModeController.this.resetCounter - 1);
            if (EcoModeController.this.resetCounter > 0) {
                // These two frames are written on every counting run, even with ACC off. The
                // radio, volume and bus-id frames below are only sent when DataMain.sAccOn is 1.
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                ToolkitDev.writeMcu(227, 144, 2, 113, 0);
                if (DataMain.sAccOn == 1) {
                    EcoModeController.this.sendRadioState();
                    EcoModeController.refreshEcoTime(EcoModeController.this);
                    // The third frame carries 1 for bus id 5, 2 for id 6 and 0 for any other id.
                    switch (DataCanbus.sCanbusId_H) {
                        case 5:
                            ToolkitDev.writeMcu(227, 202, 1, 1);
                            break;
                        case 6:
                            ToolkitDev.writeMcu(227, 202, 1, 2);
                            break;
                        default:
                            ToolkitDev.writeMcu(227, 202, 1, 0);
                            break;
                    }
                }
                return;
            }
            CanbusKeys.cancelTask(getTimerTask(EcoModeController.this));
            EcoModeController.this.resetCounter = 5;
        }
    };
    public Runnable sourceStateTask = new Runnable() {
        @Override
        public void run() {
            // Builds the call-state byte. Phone states 2 to 5 set bit 16; state 3 adds 2, state 4
            // adds 1 and state 5 adds 4. Worked case: state 4 gives 16 | 1 = 17. Any other state
            // leaves 0.
            int phoneStateValue = 0;
            switch (DataBt.sPhoneState) {
                case 2:
                case 3:
                case 4:
                case 5:
                    phoneStateValue = 0 | 16;
                    break;
            }
            switch (DataBt.sPhoneState) {
                case 3:
                    phoneStateValue |= 2;
                    break;
                case 4:
                    phoneStateValue |= 1;
                    break;
                case 5:
                    phoneStateValue |= 4;
                    break;
            }
            int numberValue = 0;
            if (BtState.phonebookName != null) {
                try {
                    // The phonebook name is parsed as a decimal integer. Any text that is not a
                    // number, such as a real contact name, falls to 0 through the catch.
                    numberValue = Integer.valueOf(BtState.phonebookName).intValue();
                } catch (Exception e) {
                    numberValue = 0;
                }
            }
            // Packs two nibbles into one byte: the low four bits of the parsed number and
            // callStatus shifted into the high four bits. Example: number 23 and status 2 give (23
            // & 15) | (2 << 4 & 240) = 7 | 32 = 39.
            int numberValue2 = (numberValue & 15) | ((BtState.callStatus << 4) & 240);
            // Talk time arrives in milliseconds and is split into hours, minutes and seconds.
            // Example: 3,725,000 ms gives 3725 s, which is 1 h, 2 min and 5 s. As signed bytes,
            // -29 and -59 have the same bit patterns as 227 and 197.
            int tempValue = DataBt.sTalkTime / 1000;
            ToolkitDev.writeMcu(-29, -59, 5, numberValue2, phoneStateValue, tempValue / 3600, (tempValue % 3600) / 60, tempValue % 60);
        }
    };
    public Runnable ecoTimeTask = new Runnable() {
        @Override
        public void run() {
            // Fired by the two EqChannels notifiers; it resends the volume frame built in
            // sendEcoStatus.
            EcoModeController.refreshEcoTime(EcoModeController.this);
        }
    };
    public Runnable radioStateTask = new Runnable() {
        @Override
        public void run() {
            // Fired on app id, play time and track changes; it rebuilds the whole source frame in
            // sendRadioState.
            EcoModeController.this.sendRadioState();
        }
    };
    public Runnable bandStateTask = new Runnable() {
        @Override
        public void run() {
            // Fired on radio frequency and band changes. It sends the frequency frame, which
            // sendDriveStatus only writes while the radio app is active.
            EcoModeController.sendDriveStatus();
        }
    };
    public Runnable driveModeTask = new Runnable() {
        @Override
        public void run() {
            // Fired by the phone number notifier. It sends DataBt.sPhoneNumber as a text frame,
            // and sends nothing while the number is null.
            EcoModeController.sendSourceName(EcoModeController.this, DataBt.sPhoneNumber);
        }
    };
    public Runnable sourceTask2 = new Runnable() {
        @Override
        public void run() {
            // Sends the ID3 title as text slot 2; sourceTask3 below uses slot 4 for the artist.
            EcoModeController.sendTextPacket(EcoModeController.this, (byte) 2, DataMain.sId3Title);
        }
    };
    public Runnable sourceTask3 = new Runnable() {
        @Override
        public void run() {
            EcoModeController.sendTextPacket(EcoModeController.this, (byte) 4, DataMain.sId3Artist);
        }
    };

    @Override
    public void onInit() {
        // The five options are fixed values, apart from option4, which is cleared when the high
        // bus id is 3. Every notifier registered below has a matching removeNotify in onRelease. A
        // task added here without a removal would keep firing after release.
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.option1 = 1;
        this.settings.option2 = 1;
        this.settings.option3 = 1;
        this.settings.option4 = 1;
        this.settings.option5 = 0;
        if (DataCanbus.sCanbusId_H == 3) {
            this.settings.option4 = 0;
        }
        // Each runnable is registered with every notifier whose change affects the frame it sends.
        // For example, sourceStateTask is registered four times, so a change in phonebook, call
        // status, duration or phone state each resends the full call frame.
        EventMain.NE_ACC_ON.addNotify(this.resetTask, 1);
        EventMain.NE_APP_ID.addNotify(this.radioStateTask, 1);
        EventMain.NE_PLAY_TIME.addNotify(this.radioStateTask, 1);
        EventMain.NE_PLAY_TRACK.addNotify(this.radioStateTask, 1);
        EventMain.NE_ID3_TITLE.addNotify(this.sourceTask2, 1);
        EventMain.NE_ID3_ARTIST.addNotify(this.sourceTask3, 1);
        EventRadio.NE_RADIO_FREQ.addNotify(this.bandStateTask, 1);
        EventRadio.NE_RADIO_BAND.addNotify(this.bandStateTask, 1);
        EqChannels.timerD.addNotify(this.ecoTimeTask, 1);
        EqChannels.timerE.addNotify(this.ecoTimeTask, 1);
        BtNotifiers.numberNotifier.addNotify(this.driveModeTask, 1);
        BtNotifiers.phonebookNotifier.addNotify(this.sourceStateTask, 1);
        BtNotifiers.callStatusNotifier.addNotify(this.sourceStateTask, 1);
        BtNotifiers.durationNotifier.addNotify(this.sourceStateTask, 1);
        BtNotifiers.phoneStateNotifier.addNotify(this.sourceStateTask, 1);
    }

    @Override
    public void parseFrame(byte[] data, int offset, int dataLength) {
        // Rejects a null buffer or an offset outside it before any byte is read. frameBytesNeeded
        // then makes sure every index that the chosen layout reads is inside the array.
        if (data == null || offset < 0 || offset >= data.length) {
            return;
        }
        // The size check compares against the bytes left in the array, not against dataLength.
        // Only frame 58 uses dataLength, and frameBytesNeeded folds that into its result.
        int needed = frameBytesNeeded(data, offset, dataLength);
        if (needed < 0 || data.length - offset < needed) {
            return;
        }
        // The first byte selects the layout. Types without a case are accepted by the length check
        // and ignored here.
        switch (data[offset]) {
            case 23:
                // Byte 2 is split into a low nibble (211) and single bits 4, 5 and 7 (212 to 214).
                // Bit 6 is not forwarded. Bytes 3 to 6 go out whole, masked to 0 to 255.
                CanbusUtil.sendParam(207, data[offset + 5] & 255);
                CanbusUtil.sendParam(208, data[offset + 6] & 255);
                CanbusUtil.sendParam(209, data[offset + 4] & 255);
                CanbusUtil.sendParam(210, data[offset + 3] & 255);
                CanbusUtil.sendParam(211, data[offset + 2] & 15);
                CanbusUtil.sendParam(212, (data[offset + 2] >> 4) & 1);
                CanbusUtil.sendParam(213, (data[offset + 2] >> 5) & 1);
                CanbusUtil.sendParam(214, (data[offset + 2] >> 7) & 1);
                break;
            case 32: {
                int KeyValue = data[offset + 2] & 255;
                int onOrOff = data[offset + 3] & 255;
                // Key 32 with state 2 sends the frame chosen by lastTriggerValue. Any other state
                // of key 32 is forwarded as parameter 154. Both happen before, and independently
                // of, the key-table dispatch below.
                if (KeyValue == 32 && onOrOff == 2) {
                    ToolkitDev.writeMcu(227, -126, 6, 0, 0, 0, (byte) (this.lastTriggerValue == 1 ? 64 : this.lastTriggerValue == 2 ? 65 : this.lastTriggerValue == 3 ? 34 : 0), 0, 0);
                } else if (KeyValue == 32) {
                    CanbusUtil.sendParam(154, onOrOff);
                }
                // Key events are only produced when this side decodes the frame. Otherwise the
                // frame stops after the key-32 handling above.
                if (DataCanbus.isAnalysisByServer()) {
                    int opCode = data[offset + 2] & 255;
                    int opVal = data[offset + 3] & 255;
                    this.CanKey = opCode;
                    // Find the table entry for the key code
                    int row = 0;
                    // The first match wins, so for a key code listed twice only the earlier pair
                    // is used: code 2 maps to 5, not 9. With no match, row ends equal to the table
                    // length.
                    while (row < this.KeyCanKeyTable.length) {
                        if (this.CanKey == this.KeyCanKeyTable[row][0]) {
                            if (this.CanKey != 0) {
                                this.selectedIndex = row;
                            }
                            break;
                        }
                        row++;
                    }
                    // Keys 35, 80, 48, 129 and 130 return early with fixed events, so their table
                    // rows are never used for sending. selectedIndex has already been set for them
                    // by the search above.
                    switch (this.CanKey) {
                        case 35:
                        case 80:
                            // Only a press (state 1) acts. Key 26 is sent during phone states 3
                            // and 5, otherwise key 18; each is sent as a 0 call then a 1 call with
                            // no wait between them.
                            if (opVal == 1) {
                                switch (DataBt.sPhoneState) {
                                    case 3:
                                    case 5:
                                        CanbusKeys.sendKeyEvent(26, 0);
                                        CanbusKeys.sendKeyEvent(26, 1);
                                        break;
                                    default:
                                        CanbusKeys.sendKeyEvent(18, 0);
                                        CanbusKeys.sendKeyEvent(18, 1);
                                        break;
                                }
                            }
                            return;
                        case 48:
                            if (opVal == 1) {
                                switch (DataBt.sPhoneState) {
                                    case 3:
                                    case 5:
                                        CanbusKeys.sendKeyEvent(26, 0);
                                        CanbusKeys.sendKeyEvent(26, 1);
                                        break;
                                    case 4:
                                        CanbusKeys.sendKeyEvent(18, 0);
                                        CanbusKeys.sendKeyEvent(18, 1);
                                        break;
                                    default:
                                        CanbusKeys.sendKeyEvent(2, 0);
                                        CanbusKeys.sendKeyEvent(2, 1);
                                        break;
                                }
                            }
                            return;
                        case 129:
                            // Keys 129 and 130 act on any nonzero state, including 2, unlike the
                            // table keys, which need exactly 1 or 0.
                            if (opVal != 0) {
                                CanbusKeys.sendKeyEvent(7, 0);
                                CanbusKeys.sendKeyEvent(7, 1);
                            }
                            return;
                        case 130:
                            if (opVal != 0) {
                                CanbusKeys.sendKeyEvent(8, 0);
                                CanbusKeys.sendKeyEvent(8, 1);
                            }
                            return;
                        default:
                            // Table keys send the 0 call on state 1 and the 1 call on state 0.
                            // Worked case: code 17 is at row 5, so a press sends key 2 with 0 and
                            // stores row 5. A release frame carrying code 17, or a code missing
                            // from the table, sends key 2 with 1. Any other state value sends
                            // nothing.
                            if (opVal == 1) {
                                if (row < this.KeyCanKeyTable.length) {
                                    CanbusKeys.sendKeyEvent(this.KeyCanKeyTable[row][1], 0);
                                }
                            } else if (opVal == 0) {
                                if (this.selectedIndex < this.KeyCanKeyTable.length && this.selectedIndex != 255) {
                                    CanbusKeys.sendKeyEvent(this.KeyCanKeyTable[this.selectedIndex][1], 1);
                                }
                                this.selectedIndex = 255;
                            }
                            return;
                    }
                }
                break;
            }
            case 33: {
                // Byte 2 bits 7, 6, 5, 3, 2 and 0 map to parameters 10 to 16, skipping 15. Bits 4
                // and 1 are not forwarded.
                CanbusUtil.sendParam(10, (data[offset + 2] >> 7) & 1);
                CanbusUtil.sendParam(11, (data[offset + 2] >> 6) & 1);
                CanbusUtil.sendParam(12, (data[offset + 2] & 32) != 0 ? 1 : 0);
                CanbusUtil.sendParam(13, (data[offset + 2] >> 3) & 1);
                CanbusUtil.sendParam(14, (data[offset + 2] >> 2) & 1);
                CanbusUtil.sendParam(16, (data[offset + 2] >> 0) & 1);
                CanbusUtil.sendParam(18, (data[offset + 3] >> 7) & 1);
                CanbusUtil.sendParam(19, (data[offset + 3] >> 6) & 1);
                CanbusUtil.sendParam(20, (data[offset + 3] >> 5) & 1);
                // Parameter 49 is 1 when any of bits 7 to 5 of byte 3 is set, the same three bits
                // sent one by one just above.
                CanbusUtil.sendParam(49, (data[offset + 3] & 224) != 0 ? 1 : 0);
                // The low nibble is capped at 9. For example, 0x0C gives 12, which is sent as 9.
                int dispvol = data[offset + 3] & 15;
                CanbusUtil.sendParam(21, dispvol > 9 ? 9 : dispvol);
                byte tempIn = data[offset + 4];
                byte tempOut = data[offset + 5];
                // When the persisted system property is true, the inside and outside temperature
                // bytes swap places before decoding.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    tempIn = data[offset + 5];
                    tempOut = data[offset + 4];
                }
                // Bit 1 of byte 6 gates both temperatures. When it is set, neither parameter 27
                // nor 28 is sent and the previous values stay.
                if ((data[offset + 6] & 2) == 0) {
                    switch (tempIn) {
                        case -1:
                            CanbusUtil.sendParam(27, -3);
                            break;
                        case 0:
                            CanbusUtil.sendParam(27, -2);
                            break;
                        default:
                            // Raw byte -1 (0xFF) is sent as -3 and 0 as -2. Values 1 to 127 are
                            // multiplied by 5, so 20 becomes 100. Other negative bytes fall
                            // through without sending anything.
                            if (tempIn > 0 && tempIn < 255) {
                                CanbusUtil.sendParam(27, (tempIn & 255) * 5);
                                break;
                            }
                    }
                }
                if ((data[offset + 6] & 2) == 0) {
                    switch (tempOut) {
                        case -1:
                            CanbusUtil.sendParam(28, -3);
                            break;
                        case 0:
                            CanbusUtil.sendParam(28, -2);
                            break;
                        default:
                            if (tempOut > 0 && tempOut < 255) {
                                CanbusUtil.sendParam(28, (tempOut & 255) * 5);
                                break;
                            }
                    }
                }
                CanbusUtil.sendParam(65, (data[offset + 6] >> 7) & 1);
                CanbusUtil.sendParam(54, (data[offset + 6] >> 5) & 1);
                CanbusUtil.sendParam(53, (data[offset + 6] >> 3) & 1);
                CanbusUtil.sendParam(37, (data[offset + 6] >> 0) & 1);
                // Top two bits of byte 8, with 3 capped at 2. The same value is sent as both 52
                // and 51.
                int oilCon = (data[offset + 8] >> 6) & 3;
                if (oilCon > 2) {
                    oilCon = 2;
                }
                CanbusUtil.sendParam(52, oilCon);
                CanbusUtil.sendParam(51, oilCon);
                break;
            }
            case 40:
                CanbusUtil.sendParam(216, data[offset + 2] & 255);
                CanbusUtil.sendParam(217, data[offset + 3] & 255);
                break;
            case 41:
                // The two raw bytes go to CanbusUtil together with the flag and the number; the
                // decoding happens there.
                CanbusUtil.sendSteerAngleSigned16(data[offset + 2], data[offset + 3], false, 5450);
                break;
            case 50:
                if (DataCanbus.isAnalysisByServer()) {
                    // Each raw distance is doubled by doubleValue, so 7 is reported as 14. Rear
                    // values come from bytes 3 to 5.
                    HandlerMain.radarRl(doubleValue(data[offset + 3] & 255));
                    HandlerMain.radarRml(doubleValue(data[offset + 4] & 255));
                    HandlerMain.radarRmr(doubleValue(data[offset + 4] & 255));
                    HandlerMain.radarRr(doubleValue(data[offset + 5] & 255));
                    int driVol = data[offset + 6] & 255;
                    int passVol = data[offset + 7] & 255;
                    int lrVol = data[offset + 7] & 255;
                    int rrVol = data[offset + 8] & 255;
                    // All four front values at 5 or above turn the radar display off. Otherwise,
                    // any change from the last stored values while DataMain.sHostBackcar is 0
                    // turns it on and starts CommandPackets' countdown with radarnum 4.
                    if (driVol >= 5 && passVol >= 5 && lrVol >= 5 && rrVol >= 5) {
                        HandlerMain.radar(0);
                    } else if ((CommandPackets.RadarFl != driVol || CommandPackets.RadarFml != passVol || CommandPackets.RadarFmr != lrVol || CommandPackets.RadarFr != rrVol) && DataMain.sHostBackcar == 0) {
                        HandlerMain.radar(1);
                        CommandPackets.radarnum = 4;
                        CanbusKeys.postTask(CommandPackets.countdownTask);
                    }
                    CommandPackets.RadarFl = driVol;
                    CommandPackets.RadarFml = passVol;
                    CommandPackets.RadarFmr = lrVol;
                    CommandPackets.RadarFr = rrVol;
                    HandlerMain.radarFl(doubleValue(data[offset + 6] & 255));
                    HandlerMain.radarFml(doubleValue(data[offset + 7] & 255));
                    HandlerMain.radarFmr(doubleValue(data[offset + 7] & 255));
                    HandlerMain.radarFr(doubleValue(data[offset + 8] & 255));
                    break;
                }
                break;
            case 51: {
                // Bytes 8 to 10 form a big-endian 24-bit value. Bytes 2 and 3 and bytes 4 and 5
                // form 16-bit values, for example 0x01 and 0x2C give 300.
                int carTypeValue = ((data[offset + 8] & 255) << 16) | ((data[offset + 9] & 255) << 8) | (data[offset + 10] & 255);
                int totalMilValue = ((data[offset + 2] & 255) << 8) | (data[offset + 3] & 255);
                CanbusUtil.sendParam(102, totalMilValue);
                int tripAValue = ((data[offset + 4] & 255) << 8) | (data[offset + 5] & 255);
                CanbusUtil.sendParam(103, tripAValue);
                CanbusUtil.sendParam(98, carTypeValue);
                break;
            }
            case 52: {
                // Multiplying by 256 and masking with 65280 equals shifting by 8 and masking. The
                // mask removes sign extension: byte -1 gives -256 & 65280 = 65280, the intended
                // high byte 0xFF.
                int lrrdr = ((data[offset + 2] * 256) & 65280) | (data[offset + 3] & 255);
                CanbusUtil.sendParam(104, lrrdr);
                int lrrDoorValue = ((data[offset + 4] << 8) & 65280) | (data[offset + 5] & 255);
                CanbusUtil.sendParam(99, lrrDoorValue);
                int tripBValue = ((data[offset + 6] << 8) & 65280) | (data[offset + 7] & 255);
                CanbusUtil.sendParam(100, tripBValue);
                break;
            }
            case 53: {
                // Same 16-bit big-endian decoding as frame 52, applied to three byte pairs.
                int avgA = ((data[offset + 2] * 256) & 65280) | (data[offset + 3] & 255);
                CanbusUtil.sendParam(101, avgA);
                int avgB = ((data[offset + 4] << 8) & 65280) | (data[offset + 5] & 255);
                CanbusUtil.sendParam(105, avgB);
                int speedv = ((data[offset + 6] << 8) & 65280) | (data[offset + 7] & 255);
                CanbusUtil.sendParam(106, speedv);
                break;
            }
            case 54:
                if (DataCanbus.isAnalysisByServer()) {
                    // Bit 7 is the sign and the low seven bits are the size, scaled by 10 around a
                    // base of 1000. 0x85 gives 1000 - 50 = 950, and 0x05 gives 1050.
                    int self_temp = data[offset + 2] & Byte.MAX_VALUE;
                    HandlerMain.tempOut((data[offset + 2] & 128) != 0 ? 1000 - (self_temp * 10) : (self_temp * 10) + 1000);
                    break;
                }
                break;
            case 56: {
                byte status = data[offset + 2];
                // Bits 7 and 6 go to parameters 1 and 2 in that order when sDriverOnRight is 0,
                // and swapped otherwise. The rest of the byte is the same for both sides.
                if (DataCanbus.sDriverOnRight == 0) {
                    CanbusUtil.sendParam(1, (status >> 7) & 1);
                    CanbusUtil.sendParam(2, (status >> 6) & 1);
                } else {
                    CanbusUtil.sendParam(1, (status >> 6) & 1);
                    CanbusUtil.sendParam(2, (status >> 7) & 1);
                }
                CanbusUtil.sendParam(3, (data[offset + 2] >> 5) & 1);
                CanbusUtil.sendParam(4, (data[offset + 2] >> 4) & 1);
                CanbusUtil.sendParam(5, (data[offset + 2] >> 3) & 1);
                CanbusUtil.sendParam(0, (data[offset + 2] >> 1) & 1);
                CanbusUtil.sendParam(107, (data[offset + 3] >> 7) & 1);
                CanbusUtil.sendParam(168, (data[offset + 3] >> 6) & 1);
                CanbusUtil.sendParam(170, (data[offset + 3] >> 3) & 1);
                CanbusUtil.sendParam(169, (data[offset + 3] >> 2) & 1);
                CanbusUtil.sendParam(176, (data[offset + 3] >> 1) & 1);
                // Bits 7 to 5 of byte 4 give a value from 0 to 7.
                int wd_temp = ((data[offset + 4] & 224) >> 5) & 255;
                if (wd_temp < 0) {
                    wd_temp = 0;
                } else if (wd_temp > 7) {
                    wd_temp = 7;
                }
                CanbusUtil.sendParam(119, wd_temp);
                CanbusUtil.sendParam(108, (data[offset + 4] >> 4) & 1);
                CanbusUtil.sendParam(177, (data[offset + 4] >> 3) & 1);
                // Multi-bit fields: bits 7-6 of byte 5 go to 113, bits 5-4 to 110 and bits 2-1 to
                // 152. The low nibble of byte 6 goes to 215 and bits 5-4 of byte 7 to 118.
                CanbusUtil.sendParam(113, ((data[offset + 5] & 192) >> 6) & 255);
                CanbusUtil.sendParam(110, ((data[offset + 5] & 48) >> 4) & 255);
                CanbusUtil.sendParam(112, (data[offset + 5] >> 3) & 1);
                CanbusUtil.sendParam(152, ((data[offset + 5] & 6) >> 1) & 255);
                CanbusUtil.sendParam(131, (data[offset + 5] >> 0) & 1);
                CanbusUtil.sendParam(153, (data[offset + 6] >> 7) & 1);
                CanbusUtil.sendParam(151, (data[offset + 6] >> 6) & 1);
                CanbusUtil.sendParam(129, (data[offset + 6] >> 5) & 1);
                CanbusUtil.sendParam(111, (data[offset + 6] >> 4) & 1);
                CanbusUtil.sendParam(215, (data[offset + 6] >> 0) & 15);
                CanbusUtil.sendParam(118, (data[offset + 7] >> 4) & 3);
                break;
            }
            case 58: {
                // Byte 3 is a status, always sent as 114; byte 2 is an entry count, sent as 140.
                CanbusUtil.sendParam(114, data[offset + 3] & 255);
                if ((data[offset + 3] & 255) == 253) {
                    lastSeqState = -1;
                }
                int strNextNum = data[offset + 2] & 255;
                CanbusUtil.sendParam(140, data[offset + 2] & 255);
                // With status 252, one request is written per entry, each followed by a 100 ms
                // sleep on the calling thread. A count of 3 sends indexes 0, 1 and 2 and blocks
                // for about 300 ms. The last value is 0 for a Chinese or Taiwanese country locale
                // and 1 otherwise.
                if ((data[offset + 3] & 255) == 252) {
                    if (lastSeqState != strNextNum) {
                        lastSeqState = strNextNum;
                        if (strNextNum > 0) {
                            for (int ix = 0; ix < lastSeqState; ix++) {
                                boolean chinese = isChineseLocale();
                                try {
                                    if (chinese) {
                                        ToolkitDev.writeMcu(227, -121, 2, (byte) ix, 0);
                                        Thread.sleep(100L);
                                    } else {
                                        ToolkitDev.writeMcu(227, -121, 2, (byte) ix, 1);
                                        Thread.sleep(100L);
                                    }
                                } catch (InterruptedException e) {
                                }
                            }
                        }
                    }
                    // Cleared after every 252 frame, whether or not the loop ran.
                    lastSeqState = -1;
                }
                String caption;
                try {
                    // The caption is everything after the four header bytes, decoded with the
                    // Windows-936 charset. frameBytesNeeded requires dataLength bytes to be
                    // present, so the range is inside the array. If the charset is missing, an
                    // empty caption is sent instead.
                    caption = new String(data, offset + 4, dataLength - 4, "Windows-936");
                } catch (UnsupportedEncodingException e2) {
                    e2.printStackTrace();
                    caption = "";
                }
                CanbusUtil.sendStringParamTrue(165, caption, this.lastTaskClass);
                this.lastTaskClass = caption;
                break;
            }
            case 59: {
                // Byte 2 holds three fields: bit 7, a five-bit value in bits 6 to 2 (0 to 31) and
                // bit 1. Bytes 3 to 7 go out whole.
                int measureMode = (data[offset + 2] >> 7) & 1;
                int remeasureAfterDis = (data[offset + 2] >> 2) & 31;
                int remeasureAfterConfirm = (data[offset + 2] >> 1) & 1;
                int intLevelValue = data[offset + 3] & 255;
                int posLongValue = data[offset + 4] & 255;
                int negLongValue = data[offset + 5] & 255;
                int posTravValue = data[offset + 6] & 255;
                int negTravValue = data[offset + 7] & 255;
                CanbusUtil.sendParam(180, measureMode);
                CanbusUtil.sendParam(181, remeasureAfterDis);
                CanbusUtil.sendParam(182, remeasureAfterConfirm);
                CanbusUtil.sendParam(183, intLevelValue);
                CanbusUtil.sendParam(184, posLongValue);
                CanbusUtil.sendParam(185, negLongValue);
                CanbusUtil.sendParam(186, posTravValue);
                CanbusUtil.sendParam(187, negTravValue);
                break;
            }
            case 60: {
                // The bytes sign-extend into ints, but each parameter takes only one bit after the
                // shift, so the result is 0 or 1. Bit 7 of byte 2 and bits 5 to 0 of byte 3 are
                // not forwarded.
                int isWorkingBit = data[offset + 2];
                int isDistRemeasure = data[offset + 3];
                CanbusUtil.sendParam(155, (isWorkingBit >> 6) & 1);
                CanbusUtil.sendParam(156, (isWorkingBit >> 5) & 1);
                CanbusUtil.sendParam(157, (isWorkingBit >> 4) & 1);
                CanbusUtil.sendParam(158, (isWorkingBit >> 3) & 1);
                CanbusUtil.sendParam(159, (isWorkingBit >> 2) & 1);
                CanbusUtil.sendParam(160, (isWorkingBit >> 1) & 1);
                CanbusUtil.sendParam(161, (isWorkingBit >> 0) & 1);
                CanbusUtil.sendParam(162, (isDistRemeasure >> 7) & 1);
                CanbusUtil.sendParam(163, (isDistRemeasure >> 6) & 1);
                break;
            }
            case 68: {
                int BtWorkState = data[offset + 2] & 255;
                int ecoState = BtWorkState & 1;
                CanbusUtil.sendParam(178, ecoState);
                // A set bit starts the six-second countdown only when none is running (0) or it
                // was cancelled (-1), so repeated set frames do not restart it.
                if (ecoState == 1 && this.ecoFlagE <= 0) {
                    this.ecoFlagE = 6;
                    HandlerUI.getInstance().postDelayed(this.ecoCountdownTask, 1000L);
                } else if (ecoState == 0 && this.ecoFlagE != 0) {
                    this.ecoFlagE = -1;
                    HandlerUI.getInstance().postDelayed(this.ecoCountdownTask, 1000L);
                }
                break;
            }
            case 81: {
                CanbusUtil.sendParam(188, data[offset + 2] & 255);
                // Open the matching screen when the source changes
                if (this.ecoFlagF != data[offset + 2]) {
                    this.ecoFlagF = data[offset + 2];
                    if (this.ecoFlagF == 1) {
                        launchPsaRadioActivity();
                    } else if (this.ecoFlagF == 2 || this.ecoFlagF == 3) {
                        launchPsaCdActivity();
                    }
                } else if ((this.ecoFlagF != 2 && this.ecoFlagF != 3) || DataMain.sAppId == 13) {
                    if (this.ecoFlagF == 1 && DataMain.sAppId != 11) {
                        launchPsaRadioActivity();
                    }
                } else {
                    launchPsaCdActivity();
                }
                // Frame 81 layouts by source: 1 reads bytes 3 to 6, 2 reads bytes 4 to 7 and 3
                // reads bytes 3 to 8. These match the 7, 8 and 9 byte sizes in frameBytesNeeded.
                // Other sources only send 188.
                switch (this.ecoFlagF) {
                    case 1:
                        CanbusUtil.sendParam(189, data[offset + 3] & 255);
                        CanbusUtil.sendParam(190, (data[offset + 4] << 8) & 65280 | (data[offset + 5] & 255));
                        CanbusUtil.sendParam(191, (data[offset + 6] >> 2) & 1);
                        CanbusUtil.sendParam(192, (data[offset + 6] >> 1) & 1);
                        CanbusUtil.sendParam(193, (data[offset + 6] >> 0) & 1);
                        break;
                    case 2:
                        CanbusUtil.sendParam(194, data[offset + 4] & 255);
                        CanbusUtil.sendParam(195, data[offset + 5] & 255);
                        CanbusUtil.sendParam(196, data[offset + 6] & 255);
                        CanbusUtil.sendParam(197, data[offset + 7] & 255);
                        break;
                    case 3:
                        CanbusUtil.sendParam(198, data[offset + 3] & 255);
                        CanbusUtil.sendParam(199, data[offset + 4] & 255);
                        CanbusUtil.sendParam(200, data[offset + 5] & 255);
                        CanbusUtil.sendParam(201, data[offset + 6] & 255);
                        CanbusUtil.sendParam(202, data[offset + 7] & 255);
                        CanbusUtil.sendParam(203, (data[offset + 8] >> 2) & 1);
                        CanbusUtil.sendParam(204, (data[offset + 8] >> 1) & 1);
                        CanbusUtil.sendParam(205, (data[offset + 8] >> 0) & 1);
                        break;
                }
                break;
            }
            case 82:
                // Exactly eight bytes from offset 2 are decoded as ASCII; frameBytesNeeded
                // requires ten bytes for this type.
                CanbusUtil.sendStringParam(206, new String(data, offset + 2, 8, Charset.forName("ascii")));
                break;
            case 83: {
                // Sends to the same parameters 207 to 213 as frame 23, but with a different
                // layout: bytes 2 to 6 whole, bit 4 of byte 7, then its low nibble.
                int result24 = data[offset + 2] & 255;
                int result25 = data[offset + 3] & 255;
                int result26 = data[offset + 4] & 255;
                int result27 = data[offset + 5] & 255;
                int result28 = data[offset + 6] & 255;
                int result29 = (data[offset + 7] >> 4) & 1;
                int result30 = data[offset + 7] & 15;
                CanbusUtil.sendParam(207, result24);
                CanbusUtil.sendParam(208, result25);
                CanbusUtil.sendParam(209, result26);
                CanbusUtil.sendParam(210, result27);
                CanbusUtil.sendParam(211, result28);
                CanbusUtil.sendParam(212, result29);
                CanbusUtil.sendParam(213, result30);
                break;
            }
            case 113: {
                // BCD coded date followed by the version digits
                int year = ((data[offset + 4] >> 4) & 15) * 10 + (data[offset + 4] & 15);
                int month = ((data[offset + 5] >> 4) & 15) * 10 + (data[offset + 5] & 15);
                int day = ((data[offset + 6] >> 4) & 15) * 10 + (data[offset + 6] & 15);
                // Each BCD byte gives two digits, so 0x24 gives 24 and 0x05 gives 5, with no zero
                // padding. The three version bytes are added as signed decimal numbers one after
                // another, so 1, 0, 3 gives V103.
                String dateStr = "XP_PSA_20" + year + "_" + month + "_" + day + " V" + (int) data[offset + 8] + (int) data[offset + 9] + (int) data[offset + 10];
                CanbusUtil.setDisplayName(dateStr);
                break;
            }
        }
    }

    @Override
    public ModuleObject get(int code, int[] ints, float[] floats, String[] strings) {
        // No query codes are answered; every call returns null.
        return null;
    }

    @Override
    public void onRelease() {
        // The timer task is cancelled as well as unregistered, so a running set of status sends
        // stops and does not continue after release.
        EventMain.NE_ACC_ON.removeNotify(this.resetTask);
        CanbusKeys.cancelTask(this.timerTask);
        EventMain.NE_ID3_TITLE.removeNotify(this.sourceTask2);
        EventMain.NE_ID3_ARTIST.removeNotify(this.sourceTask3);
        EventMain.NE_APP_ID.removeNotify(this.radioStateTask);
        EventMain.NE_PLAY_TIME.removeNotify(this.radioStateTask);
        EventMain.NE_PLAY_TRACK.removeNotify(this.radioStateTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(this.bandStateTask);
        EventRadio.NE_RADIO_BAND.removeNotify(this.bandStateTask);
        EqChannels.timerD.removeNotify(this.ecoTimeTask);
        EqChannels.timerE.removeNotify(this.ecoTimeTask);
        BtNotifiers.numberNotifier.removeNotify(this.driveModeTask);
        BtNotifiers.phonebookNotifier.removeNotify(this.sourceStateTask);
        BtNotifiers.callStatusNotifier.removeNotify(this.sourceStateTask);
        BtNotifiers.durationNotifier.removeNotify(this.sourceStateTask);
        BtNotifiers.phoneStateNotifier.removeNotify(this.sourceStateTask);
    }

    @Override
    public void cmd(int code, int[] ints, float[] floats, String[] strings) {
        // Codes 256 and above go through sendSettingPair and lower codes through
        // sendSettingPairAlt; the two write frames with different second values. Each case reads
        // only ints[0], and a null or empty array does nothing.
        if (code >= 256) {
            switch (code) {
                case 256:
                    if (ints != null && ints.length > 0) {
                        // Any nonzero input becomes 1. This is written back into the caller's
                        // array, so the caller sees the normalized value after the call.
                        if (ints[0] != 0) {
                            ints[0] = 1;
                        }
                        sendSettingPair(2, ints[0]);
                    }
                    break;
                case 257:
                    if (ints != null && ints.length > 0) {
                        if (ints[0] != 0) {
                            ints[0] = 1;
                        }
                        sendSettingPair(3, ints[0]);
                    }
                    break;
                case 258:
                    if (ints != null && ints.length > 0) {
                        if (ints[0] != 0) {
                            ints[0] = 1;
                        }
                        sendSettingPair(1, ints[0]);
                    }
                    break;
                case 259:
                    if (ints != null && ints.length > 0) {
                        if (ints[0] != 0) {
                            ints[0] = 1;
                        }
                        sendSettingPair(5, ints[0]);
                    }
                    break;
                case 260:
                    if (ints != null && ints.length > 0) {
                        if (ints[0] != 0) {
                            ints[0] = 1;
                        }
                        sendSettingPair(6, ints[0]);
                    }
                    break;
                case 261:
                    if (ints != null && ints.length > 0) {
                        if (ints[0] != 0) {
                            ints[0] = 1;
                        }
                        sendSettingPair(7, ints[0]);
                    }
                    break;
                case 262:
                    if (ints != null && ints.length > 0) {
                        if (ints[0] != 0) {
                            ints[0] = 1;
                        }
                        sendSettingPair(7, ints[0]);
                    }
                    break;
                case 263:
                    if (ints != null && ints.length > 0) {
                        if (ints[0] != 0) {
                            ints[0] = 1;
                        }
                        sendSettingPair(6, ints[0]);
                    }
                    break;
                case 264:
                    if (ints != null && ints.length > 0) {
                        if (ints[0] != 0) {
                            ints[0] = 1;
                        }
                        sendSettingPair(8, ints[0]);
                    }
                    break;
                case 265:
                    if (ints != null && ints.length > 0) {
                        if (ints[0] != 0) {
                            ints[0] = 1;
                        }
                        // Normalize, then add 1: 0 is sent as 1 and any nonzero value as 2.
                        ints[0] = ints[0] + 1;
                        sendSettingPair(10, ints[0]);
                    }
                    break;
                case 266:
                    if (ints != null && ints.length > 0) {
                        if (ints[0] != 0) {
                            ints[0] = 1;
                        }
                        ints[0] = ints[0] + 1;
                        sendSettingPair(4, ints[0]);
                    }
                    break;
                case 267:
                    if (ints != null && ints.length > 0) {
                        if (ints[0] != 0) {
                            ints[0] = 1;
                        }
                        ints[0] = ints[0] + 1;
                        sendSettingPair(5, ints[0]);
                    }
                    break;
                case 268:
                    if (ints != null && ints.length > 0) {
                        // Clamped to 0 to 2, so -1 is sent as 0 and 7 as 2.
                        if (ints[0] < 0) {
                            ints[0] = 0;
                        }
                        if (ints[0] > 2) {
                            ints[0] = 2;
                        }
                        sendSettingPair(9, ints[0]);
                    }
                    break;
                case 269:
                    if (ints != null && ints.length > 0) {
                        if (ints[0] != 0) {
                            ints[0] = 1;
                        }
                        sendSettingPair(11, ints[0]);
                    }
                    break;
            }
        } else {
            switch (code) {
                case 0:
                    if (ints != null && ints.length > 0) {
                        // Same 0 or 1 normalization as above, written back into ints[0] before the
                        // alternate frame is sent.
                        if (ints[0] != 0) {
                            ints[0] = 1;
                        }
                        sendSettingPairAlt(2, ints[0]);
                    }
                    break;
                case 1:
                    if (ints != null && ints.length > 0) {
                        if (ints[0] != 0) {
                            ints[0] = 1;
                        }
                        sendSettingPairAlt(1, ints[0]);
                    }
                    break;
                case 2:
                    if (ints != null && ints.length > 0) {
                        if (ints[0] != 0) {
                            ints[0] = 1;
                        }
                        sendSettingPairAlt(5, ints[0]);
                    }
                    break;
                case 3:
                    if (ints != null && ints.length > 0) {
                        if (ints[0] != 0) {
                            ints[0] = 1;
                        }
                        sendSettingPairAlt(15, ints[0]);
                    }
                    break;
                case 4:
                    if (ints != null && ints.length > 0) {
                        if (ints[0] != 0) {
                            ints[0] = 1;
                        }
                        sendSettingPairAlt(8, ints[0]);
                    }
                    break;
                case 5:
                    if (ints != null && ints.length > 0) {
                        // Codes 5, 7 and 8 send the value unchanged, with no normalization.
                        sendSettingPairAlt(6, ints[0]);
                    }
                    break;
                case 7:
                    if (ints != null && ints.length > 0) {
                        sendSettingPairAlt(7, ints[0]);
                    }
                    break;
                case 8:
                    if (ints != null && ints.length > 0) {
                        sendSettingPairAlt(4, ints[0]);
                    }
                    break;
                case 13:
                    if (ints != null && ints.length > 0) {
                        if (ints[0] != 0) {
                            ints[0] = 1;
                        }
                        sendSettingPairAlt(16, ints[0]);
                    }
                    break;
                case 15:
                    if (ints != null && ints.length > 0) {
                        if (ints[0] != 0) {
                            ints[0] = 1;
                        }
                        sendSettingPairAlt(14, ints[0]);
                    }
                    break;
                case 20:
                    if (ints != null && ints.length > 0) {
                        if (ints[0] != 0) {
                            ints[0] = 1;
                        }
                        sendSettingPairAlt(13, ints[0]);
                    }
                    break;
                case 24:
                    if (ints != null && ints.length > 0) {
                        // Same value mapping that frame 32 applies to lastTriggerValue: 1 gives
                        // 64, 2 gives 65, 3 gives 34 and anything else gives 0.
                        ToolkitDev.writeMcu(227, -126, 6, 0, 0, 0, (byte) (ints[0] == 1 ? 64 : ints[0] == 2 ? 65 : ints[0] == 3 ? 34 : 0), 0, 0);
                    }
                    break;
                case 25:
                    if (ints != null && ints.length > 0) {
                        // Codes 25 to 35 store one value and resend all six A values. Codes 36 to
                        // 46 below do the same for the six zones. The stored value survives for
                        // later sends of the other codes.
                        brightnessLevel = ints[0];
                        sendSettingsA();
                    }
                    break;
                case 27:
                    if (ints != null && ints.length > 0) {
                        settingV = ints[0];
                        sendSettingsA();
                    }
                    break;
                case 29:
                    if (ints != null && ints.length > 0) {
                        settingW = ints[0];
                        sendSettingsA();
                    }
                    break;
                case 31:
                    if (ints != null && ints.length > 0) {
                        settingX = ints[0];
                        sendSettingsA();
                    }
                    break;
                case 33:
                    if (ints != null && ints.length > 0) {
                        settingY = ints[0];
                        sendSettingsA();
                    }
                    break;
                case 35:
                    if (ints != null && ints.length > 0) {
                        settingZ = ints[0];
                        sendSettingsA();
                    }
                    break;
                case 36:
                    if (ints != null && ints.length > 0) {
                        zoneA = ints[0];
                        sendSettingsB();
                    }
                    break;
                case 38:
                    if (ints != null && ints.length > 0) {
                        zoneB = ints[0];
                        sendSettingsB();
                    }
                    break;
                case 40:
                    if (ints != null && ints.length > 0) {
                        zoneC = ints[0];
                        sendSettingsB();
                    }
                    break;
                case 42:
                    if (ints != null && ints.length > 0) {
                        zoneD = ints[0];
                        sendSettingsB();
                    }
                    break;
                case 44:
                    if (ints != null && ints.length > 0) {
                        zoneE = ints[0];
                        sendSettingsB();
                    }
                    break;
                case 46:
                    if (ints != null && ints.length > 0) {
                        zoneF = ints[0];
                        sendSettingsB();
                    }
                    break;
                case 47:
                    if (ints != null && ints.length > 0) {
                        if (ints[0] != 0) {
                            ints[0] = 1;
                        }
                        sendSettingPairAlt(12, ints[0]);
                    }
                    break;
                case 48:
                    if (ints != null && ints.length > 0) {
                        // Requests a single entry by index, with the same locale flag as the frame
                        // 58 loop.
                        if (isChineseLocale()) {
                            ToolkitDev.writeMcu(227, -121, 2, (byte) ints[0], 0);
                        } else {
                            ToolkitDev.writeMcu(227, -121, 2, (byte) ints[0], 1);
                        }
                    }
                    break;
                case 49:
                    if (ints != null && ints.length > 0) {
                        ToolkitDev.writeMcu(227, -126, 6, 0, 0, 0, (byte) ints[0], 0, 0);
                    }
                    break;
                case 50:
                    if (ints != null && ints.length > 0) {
                        // 0 gives 160, 1 gives 96 and any other value gives 0, followed by six
                        // zero values.
                        ToolkitDev.writeMcu(227, -119, 7, (byte) (ints[0] == 0 ? 160 : ints[0] == 1 ? 96 : 0), 0, 0, 0, 0, 0, 0);
                    }
                    break;
                case 51:
                    if (ints != null && ints.length > 0) {
                        if (ints[0] < 0) {
                            ints[0] = 0;
                        } else if (ints[0] > 2) {
                            ints[0] = 2;
                        }
                        sendSettingPairAlt(10, ints[0]);
                    }
                    break;
                case 52:
                    if (ints != null && ints.length > 0) {
                        // Shifted by one and clamped to 1 to 4: 0 becomes 1, 3 becomes 4 and 9
                        // becomes 4.
                        ints[0] = ints[0] + 1;
                        if (ints[0] < 1) {
                            ints[0] = 1;
                        } else if (ints[0] > 4) {
                            ints[0] = 4;
                        }
                        sendSettingPairAlt(9, ints[0]);
                    }
                    break;
                case 53:
                    if (ints != null && ints.length > 0) {
                        ToolkitDev.writeMcu(227, -112, 4, (byte) ints[0], 0, 0, 0);
                    }
                    break;
                case 54:
                    if (ints != null && ints.length > 0) {
                        ToolkitDev.writeMcu(227, -116, 1, (byte) ints[0]);
                        // The value is written at once and a 0 is written 200 ms later from
                        // HandlerRemove. The frame therefore acts as a short pulse, and a second
                        // call within 200 ms will be followed by two zero writes.
                        HandlerRemove.getInstance().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ToolkitDev.writeMcu(227, -116, 1, 0);
                            }
                        }, 200L);
                    }
                    break;
                case 55:
                    // Both setting number and value come from the caller, with no normalization.
                    if (hasLength(ints, 2)) {
                        sendSettingPairAlt(ints[0], ints[1]);
                    }
                    break;
                case 56:
                    // Needs at least six values and sends the first six as they are.
                    if (ints != null && ints.length > 5) {
                        ToolkitDev.writeMcu(227, -120, 6, ints[0], ints[1], ints[2], ints[3], ints[4], ints[5]);
                    }
                    break;
                case 57:
                    if (ints != null && ints.length > 0) {
                        // Only stored here; it takes effect when frame 32 reports key 32 with
                        // state 2.
                        this.lastTriggerValue = ints[0];
                    }
                    break;
                case 64:
                    // Codes 64 to 68 write the array values straight into the frame.
                    ToolkitDev.writeMcu(227, -124, 2, ints[0], ints[1]);
                    break;
                case 65:
                    ToolkitDev.writeMcu(227, -54, 1, ints[0]);
                    break;
                case 66:
                    ToolkitDev.writeMcu(227, -118, 2, ints[0], ints[1]);
                    break;
                case 67:
                    ToolkitDev.writeMcu(227, -128, 2, ints[0], ints[1]);
                    break;
                case 68:
                    ToolkitDev.writeMcu(227, -113, 1, ints[0]);
                    break;
            }
        }
    }

    @Override
    public void register(IModuleCallback request, int code, int mask) {
        if (code >= 0 && code < 218) {
            // Only codes 0 to 217 are answered, each with the current DataCanbus.DATA entry. Other
            // codes register nothing.
            ModuleCallbackList.update(request, code, DataCanbus.DATA[code]);
        }
    }

    public final int doubleValue(int c) {
        // Scales a raw radar byte for HandlerMain; 0 to 255 becomes 0 to 510.
        return c * 2;
    }

    // Number of bytes from offset that a frame of this type reads
    private int frameBytesNeeded(byte[] data, int offset, int dataLength) {
        switch (data[offset]) {
            case 54:
            case 68:
                return 3;
            case 32:
            case 40:
            case 41:
            case 60:
                return 4;
            case 23:
                return 7;
            case 52:
            case 53:
            case 56:
            case 59:
            case 83:
                return 8;
            case 33:
            case 50:
                return 9;
            case 82:
                return 10;
            case 51:
            case 113:
                return 11;
            case 58:
                // Frame 58 reads a variable-length caption, so it needs the whole dataLength. A
                // dataLength under 4 gives -1, which parseFrame rejects.
                return dataLength < 4 ? -1 : Math.max(4, dataLength);
            case 81:
                // Fewer than three bytes cannot hold the source byte. Returning 3 makes
                // parseFrame's size check fail before byte 2 is read.
                if (data.length - offset < 3) {
                    return 3;
                }
                switch (data[offset + 2]) {
                    case 1:
                        return 7;
                    case 2:
                        return 8;
                    case 3:
                        return 9;
                    default:
                        return 3;
                }
            default:
                // Unknown types only need their type byte; parseFrame has no case for them.
                return 1;
        }
    }

    public final void sendSettingsA() {
        // Sends the six A values after the fixed selector -112, each cast to a byte. Values
        // outside the byte range wrap.
        ToolkitDev.writeMcu(227, -119, 7, -112, (byte) brightnessLevel, (byte) settingV, (byte) settingW, (byte) settingX, (byte) settingY, (byte) settingZ);
    }

    public final void sendSettingsB() {
        // Same frame layout as sendSettingsA, with selector 80 and the six zone values.
        ToolkitDev.writeMcu(227, -119, 7, 80, (byte) zoneA, (byte) zoneB, (byte) zoneC, (byte) zoneD, (byte) zoneE, (byte) zoneF);
    }

    public final void sendSettingPair(int c, int c1) {
        // Two-value frame used for cmd codes 256 and above. Both values are cast to bytes.
        ToolkitDev.writeMcu(227, -118, 2, (byte) c, (byte) c1);
    }

    public final void sendSettingPairAlt(int c, int c1) {
        // Same shape as sendSettingPair with a different second value; used by the lower cmd
        // codes.
        ToolkitDev.writeMcu(227, -128, 2, (byte) c, (byte) c1);
    }

    public static void sendSourceName(EcoModeController controller, String textInput) {
        // Static forwarder to sendTextFrame; used by the phone number notifier task.
        controller.sendTextFrame(textInput);
    }

    public String getTopActivityName() {
        // Asks for the two most recent tasks and reads the top activity of the first. An empty or
        // null list, or any exception, returns null.
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = ObjApp.getActivityManager().getRunningTasks(2);
        String cmpNameTemp = null;
        if (runningTaskInfos != null && runningTaskInfos.size() > 0) {
            try {
                cmpNameTemp = runningTaskInfos.get(0).topActivity.getClassName();
                return cmpNameTemp;
            } catch (Exception e) {
                e.printStackTrace();
                return cmpNameTemp;
            }
        }
        return cmpNameTemp;
    }

    // Sends up to 32 text bytes after the four header values
    public final void sendTextBytes(byte index, String text) {
        // Null text is sent as an empty string, so a header frame with all-zero text is still
        // written.
        String text2 = text != null ? text : "";
        // getBytes uses the platform default charset. Bytes above 127 go into the int array as
        // negative values.
        byte[] bytes = text2.getBytes();
        int[] par = new int[36];
        int len = 0;
        par[0] = 227;
        par[1] = 203;
        par[2] = 33;
        par[3] = index;
        // At most 32 bytes are copied, so a 40-byte text keeps its first 32 bytes. A multi-byte
        // character can be cut at the boundary. Unused slots stay 0 because the array is always 36
        // long.
        if (bytes.length <= 32) {
            len = bytes.length;
        } else if (bytes.length > 32) {
            len = 32;
        }
        for (int i = 0; i < len; i++) {
            par[i + 4] = bytes[i];
        }
        ToolkitDev.writeMcu(par);
    }

    public static void sendDriveStatus() {
        // Only writes while app id 1 is active. Other app ids send nothing.
        if (DataMain.sAppId == 1) {
            int val = DataRadio.sFreq;
            int[] params = new int[6];
            params[0] = 194;
            params[1] = 4;
            // Band 0 and 1 both give 16. Bands 65536 to 65538 give 1 to 3, and any other band
            // leaves 0.
            switch (DataRadio.sBand) {
                case 0:
                    params[2] = 16;
                    break;
                case 1:
                    params[2] = 16;
                    break;
                case 65536:
                    params[2] = 1;
                    break;
                case 65537:
                    params[2] = 2;
                    break;
                case 65538:
                    params[2] = 3;
                    break;
            }
            // The frequency is sent little-endian, with the low byte first.
            params[3] = DataRadio.sFreq & 255;
            params[4] = (DataRadio.sFreq >> 8) & 255;
            // Maps the frequency to 1 to 6 by remainder. 9000 divides by 6 and gives 6, 9001 gives
            // 1 and 0 gives 0.
            if (val != 0 && val % 6 == 0) {
                params[5] = 6;
            } else {
                params[5] = val % 6;
            }
            // Prepends 227 to the six values, giving a seven-value frame.
            int[] par = new int[7];
            par[0] = 227;
            for (int i = 0; i < params.length; i++) {
                par[i + 1] = params[i];
            }
            ToolkitDev.writeMcu(par);
        }
    }

    public static void sendTextPacket(EcoModeController p0, byte index, String text) {
        // Static forwarder to sendTextBytes with the given slot index.
        p0.sendTextBytes(index, text);
    }

    public final void sendTextFrame(String text) {
        // Null text writes nothing at all, unlike sendTextBytes, which sends an empty text.
        if (text == null) {
            return;
        }
        // Counts characters, not bytes, and stops at 32.
        int len = text.length() <= 32 ? text.length() : 32;
        int[] par = new int[37];
        par[0] = -29;
        par[1] = -53;
        par[2] = 33;
        par[3] = 1;
        int i = 4;
        while (i < len + 4) {
            // Each char keeps only its low 8 bits and is stored as a signed byte value. A
            // character above 255 therefore loses its high bits.
            par[i] = (byte) (text.charAt(i - 4) & 255);
            i++;
        }
        // A -1 terminator follows the text. "12345" fills slots 4 to 8 and puts -1 in slot 9. 32
        // characters put it in slot 36, the last of the 37.
        par[i] = -1;
        ToolkitDev.writeMcu(par);
    }

    public static void refreshEcoTime(EcoModeController p0) {
        // Static forwarder to sendEcoStatus; used by ecoTimeTask and timerTask.
        p0.sendEcoStatus();
    }

    public final boolean isChineseLocale() {
        Locale locale = App.getInstance().getResources().getConfiguration().locale;
        // Checks the country, not the language. A CN or TW country counts, whatever language is
        // set.
        return locale.getCountry().equals("CN") || locale.getCountry().equals("TW");
    }

    public final void sendEcoStatus() {
        int[] params = new int[3];
        params[0] = 196;
        params[1] = 1;
        // Mute or a zero target volume is sent as 128; otherwise the target volume is sent.
        if (DataSound.sMuteSrc == 1 || DataSound.sVolDst == 0) {
            params[2] = 128;
        } else {
            params[2] = DataSound.sVolDst;
        }
        if (DataSound.sVolDst > 36) {
            DataSound.sVolDst = 36;
        }
        int[] par = new int[4];
        par[0] = 227;
        for (int i = 0; i < params.length; i++) {
            par[i + 1] = params[i];
        }
        ToolkitDev.writeMcu(par);
    }

    public void sendRadioState() {
        int[] params = new int[10];
        params[0] = 192;
        params[1] = 8;
        // Source codes per app id. Only app ids 8 and 10 fill track, track count and play time;
        // for the others those slots stay 0.
        switch (DataMain.sAppId) {
            case 1:
                params[2] = 1;
                params[3] = 1;
                break;
            case 2:
                params[2] = 5;
                params[3] = 64;
                break;
            case 5:
                params[2] = 7;
                params[3] = 48;
                break;
            case 8:
            case 10:
                params[2] = 8;
                params[3] = 19;
                // Track number and count are sent as 16-bit little-endian values, low byte first.
                params[4] = DataMain.sTrack & 255;
                params[5] = (DataMain.sTrack >> 8) & 255;
                params[6] = DataMain.sTrackCnt & 255;
                params[7] = (DataMain.sTrackCnt >> 8) & 255;
                // Play time in seconds is reduced within the hour. 3725 s gives 125, which is 2
                // minutes and 5 seconds, and the hour is dropped.
                params[8] = (DataMain.sPlayTime % 3600) / 60;
                params[9] = (DataMain.sPlayTime % 3600) % 60;
                break;
            default:
                params[2] = 12;
                params[3] = 48;
                break;
        }
        int[] par = new int[11];
        par[0] = 227;
        for (int i = 0; i < params.length; i++) {
            par[i + 1] = params[i];
        }
        ToolkitDev.writeMcu(par);
    }

    public final void launchPsaRadioActivity() {
        try {
            String name = getTopActivityName();
            String PsaRadioActivity = "com.valdetra.carinfo.xp.psa_all.LZPsaAllCarRadio";
            // Launches only when the radio screen is not already on top. A null top name throws on
            // equals, the catch handles it and no launch happens.
            if (!name.equals(PsaRadioActivity)) {
                Intent PsaRadioActivity_intent = new Intent();
                PsaRadioActivity_intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.xp.psa_all.LZPsaAllCarRadio");
                PsaRadioActivity_intent.addCategory("android.intent.category.DEFAULT");
                // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK, which the platform requires when
                // starting an activity from the application context.
                PsaRadioActivity_intent.setFlags(268435456);
                App.getInstance().startActivity(PsaRadioActivity_intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void launchPsaCdActivity() {
        try {
            String name = getTopActivityName();
            String PsaCdActivity = "com.valdetra.carinfo.xp.psa_all.LZPsaAllCarCD";
            // Same rule as launchPsaRadioActivity, for the CD screen. A null top name ends in the
            // catch without a launch.
            if (!name.equals(PsaCdActivity)) {
                Intent PsaCdActivity_intent = new Intent();
                PsaCdActivity_intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.xp.psa_all.LZPsaAllCarCD");
                PsaCdActivity_intent.addCategory("android.intent.category.DEFAULT");
                PsaCdActivity_intent.setFlags(268435456);
                App.getInstance().startActivity(PsaCdActivity_intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Runnable getTimerTask(EcoModeController p0) {
        // Static accessor used so that resetTask and timerTask post and cancel the same runnable
        // instance.
        return p0.timerTask;
    }

}
