/*
 * Decodes frames from a vehicle bus and sends head-unit state back to it. onReceive joins raw byte
 * chunks into checksummed frames and hands each to parseFrame, which switches on the command byte
 * and publishes fields through CanbusFactory.sendParam/sendString, the radar and temperature
 * handlers of HandlerMain, or key events. Outgoing traffic runs the other way: cmd and
 * sendSettingValue turn UI requests into ToolkitDev.writeMcu arrays that start with 227, and the
 * Runnable fields push the clock, media text, compass sector, call time and app changes when a
 * timer or notify event runs them. onInit uses CanBusState.lockState and CanBusState.lastSource to
 * pick which Runnables to attach and how to set the settings fields, and onRelease detaches them
 * all. Some fields carry state between these paths, such as reverseFlag, prevStateFlag, lastAppId
 * and the partial-frame bookkeeping.
 */
package module.canbus;

import dev.DataDev;

import module.radio.DataRadio;

import module.sound.DataSound;

import module.canbus.analysis.Type1Xp1Data;

import app.canbus2.CommandPackets;

import app.canbus.CanBusState;

import app.canbus2.CanbusState;

import app.canbus.BaseModule;
import app.canbus.CanbusFactory;

import dev.ToolkitDev;
import android.content.Intent;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.bluetooth.BtNotifiers;
import module.bt.DataBt;
import app.canbus2.BusState;
import module.canbus.analysis.HandlerAnalysis;
import app.ToolkitApp;
import app.ObjApp;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.radio.EventRadio;
import module.radio.HandlerRadio;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import app.sound.EqChannels;
import app.sound.EqState;
import util.JumpPage;
import util.IReceiver;
import util.Print;
import util.ModuleCallbackList;
import util.INotify;
import util.NotifyEvent;
import util.EventUtil;

import java.nio.charset.Charset;

import util.log.LogType;

/**
 * Three callers drive instances. The bus reader calls onReceive, the UI calls cmd, register and
 * get, and timers or notify events run the Runnable fields that onInit attached. Several fields
 * are written on one path and read on another. For example, reverseFlag comes from frame 36 and
 * parkingStateSender reads it, and prevStateFlag comes from frame 79 and cmd 14 reads it.
 */
public class CAR_0374_XP1_ZiYouGuang extends BaseModule implements IReceiver {
    /**
     * Index of the held key in the current key table, kept so the release frame can close the same
     * key even when it carries another code. 255 means no key is held. The lockState 9 path also
     * stores its commandMapK index here, so it shares this field with the commandMapD path.
     */
    public int lastIndexD = 255;
    /**
     * Same press-to-release memory as lastIndexD, but for the commandMapG table. It is reset to
     * 255 after each release frame.
     */
    public int lastIndexG = 255;
    /**
     * Same press-to-release memory for the commandMapJ table, which serves lockStates 19, 20 and
     * 27.
     */
    public int lastIndexJ = 255;
    /**
     * Key code from the latest frame 32 on the commandMapD and commandMapK paths. It is only
     * compared within the same parseKeyFrame call.
     */
    public int commandCode = 0;
    /**
     * Each row maps a key code received in frame 32 (column 0) to the code passed to
     * HandlerAnalysis.keyEvent (column 1). The lookup is a linear scan that stops at the first
     * match. Rows that map to 0 still produce key events, with code 0. Codes 1 and 2 are matched
     * here but handled before the table is used, so their rows only set lastIndexD.
     */
    public int[][] commandMapD = {
            {1, 7}, {2, 8}, {3, 4}, {4, 3}, {6, 12}, {7, 2},
            {8, 13}, {9, 18}, {10, 26}, {18, 16}, {19, 12},
            {20, 25}, {21, 6}, {22, 16}, {27, 0}, {32, 0}
    };
    /**
     * Key code from the latest frame 32 on the commandMapG path.
     */
    public int subCode = 0;
    /**
     * Table for lockStates 0 to 13 (except 9), 34, 62, 63, 64 and 84 to 86, in the same row format
     * as commandMapD. Codes 23 to 26 and 65 to 68 are looked up first but then go through the
     * repeat-count branch of parseKeyFrame, so for them the rows only update lastIndexG.
     */
    public int[][] commandMapG = {
            {1, 7}, {2, 8}, {3, 4}, {4, 3}, {6, 12}, {7, 2},
            {8, 13}, {9, 18}, {10, 26}, {16, 34}, {17, 35},
            {18, 29}, {19, 12}, {20, 25}, {21, 6}, {22, 16},
            {23, 7}, {24, 8}, {25, 31}, {26, 30}, {27, 0},
            {32, 49}, {33, 40}, {34, 41}, {35, 42}, {36, 43},
            {37, 44}, {38, 45}, {39, 46}, {40, 47}, {41, 48},
            {49, 5}, {50, 1}, {51, 5}, {52, 1}, {53, 58},
            {54, 18}, {55, 62}, {56, 6}, {57, 24}, {58, 54},
            {59, 0}, {60, 67}, {61, 68}, {62, 21}, {63, 25},
            {64, 38}, {65, 8}, {66, 7}, {67, 30}, {68, 31},
            {69, 6}, {70, 5}, {71, 2}, {72, 16}
    };
    /**
     * Key code from the latest frame 32 on the commandMapJ path.
     */
    public int subCodeJ = 0;
    /**
     * Table for lockStates 19, 20 and 27. Codes 3, 4, 9 and 10 are special-cased in parseKeyFrame
     * by app id or phone state, so their rows only set lastIndexJ.
     */
    public int[][] commandMapJ = {
            {1, 7}, {2, 8}, {3, 4}, {4, 3}, {6, 12}, {7, 5},
            {8, 13}, {9, 18}, {10, 26}, {11, 13}, {18, 16},
            {19, 12}, {20, 25}, {21, 6}, {22, 2}, {27, 0},
            {32, 0}
    };
    /**
     * Table used only when lockState is 9. Its press index is remembered in lastIndexD, not in a
     * field of its own.
     */
    public int[][] commandMapK = {
            {1, 7}, {2, 8}, {3, 4}, {4, 3}, {6, 12}, {7, 2},
            {8, 13}, {9, 18}, {19, 67}, {20, 68}, {22, 29}
    };

    /**
     * Reassembly buffer for onReceive; only bytes 0 to bufferLength - 1 are valid. A chunk that
     * would push the total past 1024 first discards everything already buffered, including a
     * half-received frame.
     */
    public final byte[] receiveBuffer = new byte[1024];
    public int bufferLength = 0;
    /**
     * Scan position of onReceive inside receiveBuffer. It returns to 0 after each compaction, so a
     * kept partial frame always begins at index 0.
     */
    public int frameStart = 0;
    /**
     * Non-zero only between calls, when a frame's header has arrived but its checksum byte has
     * not. It then holds the checksum's index relative to the frame start; after compaction the
     * frame starts at index 0, so this is also its absolute index.
     */
    public int frameEnd = 0;
    /**
     * Starts at -1, which no app id matches, so the first run of appIdWatcher for a listed source
     * always counts as a change.
     */
    public int lastAppId = -1;
    /**
     * Runs on every tick and on the radio frequency, radio band and app-id events that onInit
     * registers. It tells the bus about app switches for one group of lastSource values.
     */
    public Runnable appIdWatcher = new Runnable() {
        @Override
        public void run() {
            RadarData.update();
            // Only the listed lastSource values take part. Any other source returns at once and
            // never updates lastAppId.
            switch (CanBusState.lastSource) {
                case 3408246:
                case 3998070:
                case 3473782:
                case 3539318:
                case 3604854:
                case 3670390:
                case 3735926:
                case 3801462:
                case 3866998:
                case 4915574:
                    ObjApp.getMsgView().log(LogType.CANBUS, "DataMain.sAppId 1111 = " + DataMain.sAppId + "--------- AppID_pre = " + CAR_0374_XP1_ZiYouGuang.this.lastAppId);
                    // Writes happen only when DataMain.sAppId differs from the last recorded one,
                    // so repeated ticks within the same app send nothing.
                    if (CAR_0374_XP1_ZiYouGuang.this.lastAppId != DataMain.sAppId) {
                        // Any app other than 11 sends 4. Entering app 11 sends a value only when
                        // the previous app was 2 or 15; coming from any other app sends nothing
                        // but still records the change.
                        if (DataMain.sAppId != 11) {
                            ToolkitDev.writeMcu(new int[]{227, 207, 1, 4});
                        } else if (DataMain.sAppId == 11 && (CAR_0374_XP1_ZiYouGuang.this.lastAppId == 2 || CAR_0374_XP1_ZiYouGuang.this.lastAppId == 15)) {
                            // Slot 420 is the index that frame 18 passes to sendParam with its low
                            // three bits for lockStates 52 to 59, 61 and 75. A slot value of 2 or
                            // 3 is sent as is, and anything else sends 1; for example, 5 sends 1.
                            if (CanbusState.slotValues[420] == 2) {
                                ToolkitDev.writeMcu(new int[]{227, 207, 1, 2});
                            } else if (CanbusState.slotValues[420] == 3) {
                                ToolkitDev.writeMcu(new int[]{227, 207, 1, 3});
                            } else {
                                ToolkitDev.writeMcu(new int[]{227, 207, 1, 1});
                            }
                        }
                        CAR_0374_XP1_ZiYouGuang.this.lastAppId = DataMain.sAppId;
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    };
    public Runnable modeCommandSender = new Runnable() {
        @Override
        public void run() {
            // Attached to the tick in onInit, so the pair chosen here is resent every tick. The
            // last two bytes come from a fixed table keyed by lockState. Several states share a
            // pair: 40 and 41 send the same 1, 16 as 21. States not listed send nothing.
            switch (CanBusState.lockState) {
                case 21:
                    ToolkitDev.writeMcu(new int[]{227, 202, 2, 1, 16});
                    return;
                case 22:
                    ToolkitDev.writeMcu(new int[]{227, 202, 2, 0, 16});
                    return;
                case 23:
                    ToolkitDev.writeMcu(new int[]{227, 202, 2, 1, 32});
                    return;
                case 24:
                    ToolkitDev.writeMcu(new int[]{227, 202, 2, 0, 32});
                    return;
                case 25:
                    ToolkitDev.writeMcu(new int[]{227, 202, 2, 1, 48});
                    return;
                case 26:
                    ToolkitDev.writeMcu(new int[]{227, 202, 2, 0, 48});
                    return;
                case 32:
                    ToolkitDev.writeMcu(new int[]{227, 202, 2, 0, 64});
                    return;
                case 33:
                    ToolkitDev.writeMcu(new int[]{227, 202, 2, 1, 64});
                    return;
                case 40:
                case 41:
                    ToolkitDev.writeMcu(new int[]{227, 202, 2, 1, 16});
                    return;
                case 44:
                case 52:
                    ToolkitDev.writeMcu(new int[]{227, 202, 2, 1, 0});
                    return;
                case 45:
                case 53:
                    ToolkitDev.writeMcu(new int[]{227, 202, 2, 2, 0});
                    return;
                case 46:
                case 54:
                    ToolkitDev.writeMcu(new int[]{227, 202, 2, 3, 0});
                    return;
                case 47:
                case 55:
                    ToolkitDev.writeMcu(new int[]{227, 202, 2, 4, 0});
                    return;
                case 48:
                case 56:
                    ToolkitDev.writeMcu(new int[]{227, 202, 2, 5, 0});
                    return;
                case 49:
                case 57:
                    ToolkitDev.writeMcu(new int[]{227, 202, 2, 6, 0});
                    return;
                case 50:
                case 58:
                    ToolkitDev.writeMcu(new int[]{227, 202, 2, 7, 0});
                    return;
                case 51:
                case 59:
                    ToolkitDev.writeMcu(new int[]{227, 202, 2, 4, 0});
                    return;
                case 60:
                case 61:
                    ToolkitDev.writeMcu(new int[]{227, 202, 2, 5, 0});
                    return;
                case 65:
                    ToolkitDev.writeMcu(new int[]{227, 202, 2, 1, 0});
                    return;
                case 66:
                    ToolkitDev.writeMcu(new int[]{227, 202, 2, 2, 0});
                    return;
                case 67:
                    ToolkitDev.writeMcu(new int[]{227, 202, 2, 3, 0});
                    return;
                case 68:
                    ToolkitDev.writeMcu(new int[]{227, 202, 2, 4, 0});
                    return;
                case 69:
                    ToolkitDev.writeMcu(new int[]{227, 202, 2, 5, 0});
                    return;
                case 70:
                    ToolkitDev.writeMcu(new int[]{227, 202, 2, 6, 0});
                    return;
                case 71:
                    ToolkitDev.writeMcu(new int[]{227, 202, 2, 7, 0});
                    return;
                case 72:
                    ToolkitDev.writeMcu(new int[]{227, 202, 2, 4, 0});
                    return;
                case 73:
                    ToolkitDev.writeMcu(new int[]{227, 202, 2, 5, 0});
                    return;
                case 74:
                case 75:
                case 76:
                    ToolkitDev.writeMcu(new int[]{227, 202, 2, 8, 0});
                    return;
                case 79:
                    ToolkitDev.writeMcu(new int[]{227, 202, 2, 1, 32});
                    return;
                case 80:
                    ToolkitDev.writeMcu(new int[]{227, 202, 2, 0, 16});
                    return;
                case 81:
                    ToolkitDev.writeMcu(new int[]{227, 202, 2, 0, 16});
                    return;
                case 82:
                    ToolkitDev.writeMcu(new int[]{227, 202, 2, 1, 48});
                    return;
                case 83:
                    ToolkitDev.writeMcu(new int[]{227, 202, 2, 0, 48});
                    return;
                default:
                    return;
            }
        }
    };
    public Runnable parkingStateSender = new Runnable() {
        @Override
        public void run() {
            // Attached only for lockStates 1, 4, 12, 13, 15, 18 and 64. Only lockState 64 looks at
            // reverseFlag: 0 sends 2, 0, and any other value sends 1, 1, the same pair that every
            // other state sends.
            if (CanBusState.lockState != 64) {
                ToolkitDev.writeMcu(new int[]{227, 132, 2, 1, 1});
            } else if (CAR_0374_XP1_ZiYouGuang.this.reverseFlag == 0) {
                ToolkitDev.writeMcu(new int[]{227, 132, 2, 2, 0});
            } else {
                ToolkitDev.writeMcu(new int[]{227, 132, 2, 1, 1});
            }
        }
    };
    /**
     * Remaining ticks of countdownTask. resetCountdownTask sets it to 15, and countdownTask sets
     * it to 16 when it detaches itself.
     */
    public byte countdown = 15;
    /**
     * Bit 3 of the second data byte of frame 36, written by parseFrame and read by
     * parkingStateSender. It is separate from CanBusState.reverseFlag, which frame 36 only reads
     * to choose its door bit order.
     */
    public int reverseFlag = 0;
    public Runnable resetCountdownTask = new Runnable() {
        @Override
        public void run() {
            // Runs on each ACC-on event. It attaches countdownTask and restarts its count at 15,
            // so an ACC-on during a running countdown starts it over instead of letting it finish
            // early.
            HandlerAnalysis.add1STick(CAR_0374_XP1_ZiYouGuang.this.countdownTask);
            CAR_0374_XP1_ZiYouGuang.this.countdown = 15;
            // For the parking group of lockStates, it also sends the 132 pair 2, 0 once, the same
            // pair countdownTask repeats while ACC is on.
            switch (CanBusState.lockState) {
                case 1:
                case 4:
                case 12:
                case 13:
                case 15:
                case 18:
                case 64:
                    ToolkitDev.writeMcu(new int[]{227, 132, 2, 2, 0});
                    return;
                default:
                    return;
            }
        }
    };
    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // The count drops before it is tested. After a reset to 15, the body runs with 14 down
            // to 1, which is fourteen ticks, and the fifteenth tick reaches 0 and takes the detach
            // path at the end.
            CAR_0374_XP1_ZiYouGuang.this.countdown = (byte) (CAR_0374_XP1_ZiYouGuang.this.countdown - 1);
            if (CAR_0374_XP1_ZiYouGuang.this.countdown > 0) {
                // Every active tick reports DataMain.sAccOn, so the bus sees the ACC state
                // fourteen times per countdown whether it is on or off.
                ToolkitDev.writeMcu(new int[]{227, 129, 1, DataMain.sAccOn});
                if (DataMain.sAccOn == 1) {
                    ToolkitDev.writeMcu(new int[]{227, 144, 4, 48, 0, 0, 0});
                    // While ACC is on, the status requests sent depend on lockState. The extended
                    // groups ask for 23 (plus 79 for some states). The 52 to 76 group also repeats
                    // the 207 value 4 that appIdWatcher sends when the app is not 11.
                    switch (CanBusState.lockState) {
                        case 1:
                        case 4:
                        case 12:
                        case 13:
                        case 15:
                        case 18:
                        case 64:
                            ToolkitDev.writeMcu(new int[]{227, 144, 2, 36, 0});
                            break;
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                        case 26:
                        case 28:
                        case 29:
                        case 40:
                        case 41:
                        case 42:
                        case 43:
                        case 79:
                        case 80:
                        case 81:
                        case 82:
                        case 83:
                            ToolkitDev.writeMcu(new int[]{227, 144, 2, 23, 0});
                            ToolkitDev.writeMcu(new int[]{227, 144, 2, 79, 0});
                            break;
                        case 30:
                        case 31:
                        case 35:
                        case 36:
                        case 37:
                        case 38:
                        case 39:
                        case 77:
                        case 78:
                            ToolkitDev.writeMcu(new int[]{227, 144, 2, 23, 0});
                            break;
                        case 52:
                        case 53:
                        case 54:
                        case 55:
                        case 56:
                        case 57:
                        case 58:
                        case 59:
                        case 61:
                        case 65:
                        case 66:
                        case 67:
                        case 68:
                        case 69:
                        case 70:
                        case 71:
                        case 72:
                        case 73:
                        case 75:
                        case 76:
                            ToolkitDev.writeMcu(new int[]{227, 144, 2, 23, 0});
                            if (DataMain.sAppId != 11) {
                                ToolkitDev.writeMcu(new int[]{227, 207, 1, 4});
                            }
                            break;
                        default:
                            break;
                    }
                    switch (CanBusState.lockState) {
                        case 1:
                        case 4:
                        case 12:
                        case 13:
                        case 15:
                        case 18:
                        case 64:
                            // For the parking group, the pair is 2, 0 until the count falls to 2,
                            // then 2, 30 on the last two ticks, when countdown is 2 and then 1.
                            if (CAR_0374_XP1_ZiYouGuang.this.countdown <= 2) {
                                ToolkitDev.writeMcu(new int[]{227, 132, 2, 2, 30});
                                return;
                            } else {
                                ToolkitDev.writeMcu(new int[]{227, 132, 2, 2, 0});
                                return;
                            }
                        default:
                            return;
                    }
                }
                // Reached only when ACC is off. The parking group still receives 2, 0 on each
                // remaining tick, and all other states send only the ACC report above.
                switch (CanBusState.lockState) {
                    case 1:
                    case 4:
                    case 12:
                    case 13:
                    case 15:
                    case 18:
                    case 64:
                        ToolkitDev.writeMcu(new int[]{227, 132, 2, 2, 0});
                        return;
                    default:
                        return;
                }
            }
            // Runs once countdown reaches 0. The task detaches itself, and the 16 stored here is
            // overwritten with 15 by resetCountdownTask on the next ACC-on.
            HandlerAnalysis.remove1STick(CAR_0374_XP1_ZiYouGuang.this.countdownTask);
            CAR_0374_XP1_ZiYouGuang.this.countdown = 16;
        }
    };
    /**
     * Last EqState.queueLength seen by soundModeSender. It starts at 0, so an initial queue length
     * of 0 counts as no change and sends nothing.
     */
    public int lastSoundMode = 0;
    public Runnable soundModeSender = new Runnable() {
        @Override
        public void run() {
            // lastSoundMode is updated even when the app is not 11, so a change made in another
            // app is not sent after switching to app 11. Bit 0 is set when queueLength is 1 and
            // bit 1 when DataSound.sVoiceOn is 1. The & 0xfd only clears bit 1, which is not set
            // at that point. For example, queueLength 1 with voice on sends 3, and with voice off
            // sends 1.
            if (CAR_0374_XP1_ZiYouGuang.this.lastSoundMode != EqState.queueLength) {
                CAR_0374_XP1_ZiYouGuang.this.lastSoundMode = EqState.queueLength;
                if (DataMain.sAppId == 11) {
                    int soundMode = 0;
                    if (EqState.queueLength == 1) {
                        soundMode = 1;
                    }
                    ToolkitDev.writeMcu(new int[]{227, 208, 1, DataSound.sVoiceOn == 1 ? soundMode | 2 : soundMode & 0xfd});
                }
            }
        }
    };
    /**
     * Last DataSound.sVoiceOn seen by voiceAudioNotify, so that listener sends only when the voice
     * flag changes.
     */
    public int lastTrackValue = 0;
    /**
     * Created in onInit only for the listed lastSource values. It is kept in a field so onRelease
     * can remove the same instance it added.
     */
    public INotify voiceAudioNotify;
    /**
     * Last DataBt.sPhoneNumber seen by titleSender. A null number is stored as "", so later equals
     * calls always have a non-null receiver.
     */
    public String lastTitle = "";
    public Runnable titleSender = new Runnable() {
        @Override
        public void run() {
            // valid is true only when the number changes to a non-empty value, so each new number
            // is sent once. While the stored value is empty, a single space goes out on every
            // notification. The stored value is updated even when DataMain.sAppId is not 2, so a
            // number that changed while another app was active is not sent later.
            boolean valid = false;
            if (!CAR_0374_XP1_ZiYouGuang.this.lastTitle.equals(DataBt.sPhoneNumber)) {
                CAR_0374_XP1_ZiYouGuang.this.lastTitle = DataBt.sPhoneNumber;
                if (CAR_0374_XP1_ZiYouGuang.this.lastTitle == null) {
                    CAR_0374_XP1_ZiYouGuang.this.lastTitle = "";
                } else if (!CAR_0374_XP1_ZiYouGuang.this.lastTitle.isEmpty()) {
                    valid = true;
                }
            }
            if (DataMain.sAppId == 2) {
                if (valid) {
                    CAR_0374_XP1_ZiYouGuang.this.sendTextFrame((byte) 112, CAR_0374_XP1_ZiYouGuang.this.lastTitle);
                } else if (CAR_0374_XP1_ZiYouGuang.this.lastTitle == null || CAR_0374_XP1_ZiYouGuang.this.lastTitle.isEmpty()) {
                    CAR_0374_XP1_ZiYouGuang.this.sendTextFrame((byte) 112, " ");
                }
            }
        }
    };
    public String lastArtist = "";
    public Runnable artistSender = new Runnable() {
        @Override
        public void run() {
            // Same change detection as titleSender, but for DataBt.sPhoneNumberName. It sends as
            // command 113, and when the name is blank it sends an empty string instead of a space.
            boolean valid = false;
            if (!CAR_0374_XP1_ZiYouGuang.this.lastArtist.equals(DataBt.sPhoneNumberName)) {
                CAR_0374_XP1_ZiYouGuang.this.lastArtist = DataBt.sPhoneNumberName;
                if (CAR_0374_XP1_ZiYouGuang.this.lastArtist == null) {
                    CAR_0374_XP1_ZiYouGuang.this.lastArtist = "";
                } else if (!CAR_0374_XP1_ZiYouGuang.this.lastArtist.isEmpty()) {
                    valid = true;
                }
            }
            if (DataMain.sAppId == 2) {
                if (valid) {
                    CAR_0374_XP1_ZiYouGuang.this.sendTextFrame((byte) 113, DataBt.sPhoneNumberName);
                } else if (DataBt.sPhoneNumberName == null || DataBt.sPhoneNumberName.isEmpty()) {
                    CAR_0374_XP1_ZiYouGuang.this.sendTextFrame((byte) 113, "");
                }
            }
        }
    };
    public Runnable playTimeSender = new Runnable() {
        @Override
        public void run() {
            // Maps DataBt.sPhoneState to the status byte: 3 sends 3, 4 sends 1, 5 sends 2, and
            // every other state sends 0.
            int status = 0;
            switch (DataBt.sPhoneState) {
                case 3:
                    status = 3;
                    break;
                case 4:
                    status = 1;
                    break;
                case 5:
                    status = 2;
                    break;
            }
            // sTalkTime is in milliseconds, and hours are dropped. For example, 3725000 ms is 3725
            // s, which is sent as minutes (3725 % 3600) / 60 = 2 and seconds 3725 % 60 = 5.
            int totalSeconds = DataBt.sTalkTime / 1000;
            ToolkitDev.writeMcu(new int[]{227, 197, 3, status, (totalSeconds % 3600) / 60, totalSeconds % 60});
        }
    };
    public Runnable fourCameraSender = new Runnable() {
        @Override
        public void run() {
            // Queued through CanbusFactory.addToQueueH. It sends the 144 request when the camera
            // app is in front, a system property flag is set, or DataMain.sHostBackcar is 1;
            // otherwise each run sends nothing.
            if (JumpPage.isAppTop("com.valdetra.fourcamera2") || SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false) || DataMain.sHostBackcar == 1) {
                ToolkitDev.writeMcu(new int[]{227, 144, 4, 41, 0, 0, 0});
            }
        }
    };
    /**
     * Last GPS angle after normalization to the range 0 to 360, recomputed on every GPS angle
     * event.
     */
    public float yaw = 0.0f;
    /**
     * 255 is never produced by the sector mapping below, so the first angle always counts as a
     * change and is sent.
     */
    public int prevDirection = 255;
    public int direction = 255;
    public Runnable directionSender = new Runnable() {
        @Override
        public void run() {
            // Angles above 360 are reduced modulo 360; for example, 725 becomes 5. A negative
            // angle keeps its sign under Java's %, so -30 stays -30 and then becomes 360 - 30 =
            // 330. Exactly 360 is left unchanged and falls in the first sector.
            CAR_0374_XP1_ZiYouGuang.this.yaw = DataMain.sGpsAngle;
            if (CAR_0374_XP1_ZiYouGuang.this.yaw > 360.0f) {
                CAR_0374_XP1_ZiYouGuang.this.yaw = CAR_0374_XP1_ZiYouGuang.this.yaw % 360.0f;
            }
            if (CAR_0374_XP1_ZiYouGuang.this.yaw < 0.0f) {
                CAR_0374_XP1_ZiYouGuang.this.yaw = CAR_0374_XP1_ZiYouGuang.this.yaw % 360.0f;
                CAR_0374_XP1_ZiYouGuang.this.yaw = 360.0f - Math.abs(CAR_0374_XP1_ZiYouGuang.this.yaw);
            }
            float angle = CAR_0374_XP1_ZiYouGuang.this.yaw;
            // Eight 45-degree sectors centred on multiples of 45, coded as sector index times 8
            // (0, 8, ..., 56). Boundary angles go to the sectors with codes 0, 16, 32 and 48; for
            // example, 67.5 gives 16. 330 lands in (292.5, 337.5) and gives 56. Only a NaN angle
            // fails every test and gives 64.
            if (angle <= 22.5 && angle >= 0.0f || angle >= 337.5 && angle <= 360.0f) {
                CAR_0374_XP1_ZiYouGuang.this.direction = 0;
            } else if (angle > 22.5 && angle < 67.5) {
                CAR_0374_XP1_ZiYouGuang.this.direction = 8;
            } else if (angle >= 67.5 && angle <= 112.5) {
                CAR_0374_XP1_ZiYouGuang.this.direction = 16;
            } else if (angle > 112.5 && angle < 157.5) {
                CAR_0374_XP1_ZiYouGuang.this.direction = 24;
            } else if (angle >= 157.5 && angle <= 202.5) {
                CAR_0374_XP1_ZiYouGuang.this.direction = 32;
            } else if (angle > 202.5 && angle < 247.5) {
                CAR_0374_XP1_ZiYouGuang.this.direction = 40;
            } else if (angle >= 247.5 && angle <= 292.5) {
                CAR_0374_XP1_ZiYouGuang.this.direction = 48;
            } else if (angle > 292.5 && angle < 337.5) {
                CAR_0374_XP1_ZiYouGuang.this.direction = 56;
            } else {
                CAR_0374_XP1_ZiYouGuang.this.direction = 64;
            }
            // The byte is sent only when the sector changes. Param 288 gets the raw
            // DataMain.sGpsAngle, not the normalized yaw.
            if (CAR_0374_XP1_ZiYouGuang.this.direction != CAR_0374_XP1_ZiYouGuang.this.prevDirection) {
                ToolkitDev.writeMcu(new int[]{227, -55, 2, CAR_0374_XP1_ZiYouGuang.this.direction, 0});
                CanbusFactory.sendParam(288, DataMain.sGpsAngle);
                CAR_0374_XP1_ZiYouGuang.this.prevDirection = CAR_0374_XP1_ZiYouGuang.this.direction;
            }
        }
    };
    public Runnable brightnessSender = new Runnable() {
        @Override
        public void run() {
            // Registered on the GPS altitude event. It publishes DataMain.sGpsHB unchanged as
            // param 285.
            CanbusFactory.sendParam(285, DataMain.sGpsHB);
        }
    };
    public Runnable zoomSender = new Runnable() {
        @Override
        public void run() {
            // Longitude times 10000, truncated toward zero by the int cast. For example, 113.98765
            // is sent as 1139876.
            CanbusFactory.sendParam(286, (int) (DataMain.sGpsLongitude * 10000.0d));
        }
    };
    public Runnable scaleSender = new Runnable() {
        @Override
        public void run() {
            // Latitude scaled the same way. A negative value stays negative; for example, -33.86
            // is sent as -338600.
            CanbusFactory.sendParam(287, (int) (DataMain.sGpsLatitude * 10000.0d));
        }
    };
    public Runnable btDeviceNameSender = new Runnable() {
        @Override
        public void run() {
            // Any exception from sendBluetoothName is caught and printed, so the notify dispatch
            // that runs this never sees it. An empty or null title sends nothing.
            try {
                if (!TextUtils.isEmpty(DataMain.sId3Title)) {
                    CAR_0374_XP1_ZiYouGuang.this.sendBluetoothName(2, DataMain.sId3Title);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    public Runnable btPairingNameSender = new Runnable() {
        @Override
        public void run() {
            try {
                // Sends the phone number as name type 1, which sendBluetoothName packs one byte
                // per character, unlike the two-byte packing of type 2 used for the ID3 title.
                if (!TextUtils.isEmpty(DataBt.sPhoneNumber)) {
                    CAR_0374_XP1_ZiYouGuang.this.sendBluetoothName(1, DataBt.sPhoneNumber);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    public Runnable deviceNameSender = new Runnable() {
        @Override
        public void run() {
            // Apps 3, 4, 8, 9 and 10 send the ID3 title as text command 112. Any other app clears
            // DataMain.sId3Title to "", and that cleared value is visible to every other reader of
            // the shared field.
            switch (DataMain.sAppId) {
                case 3:
                case 4:
                case 8:
                case 10:
                case 9:
                    CAR_0374_XP1_ZiYouGuang.this.sendTextFrame((byte) 112, DataMain.sId3Title);
                    return;
                default:
                    DataMain.sId3Title = "";
                    return;
            }
        }
    };
    public Runnable phoneNameSender = new Runnable() {
        @Override
        public void run() {
            // Registered on both the ID3 artist and app-id events, so the artist is resent on an
            // app switch. App 9 sends an empty string, apps 3, 4, 8 and 10 send the artist, and
            // other apps send nothing.
            switch (DataMain.sAppId) {
                case 9:
                    CAR_0374_XP1_ZiYouGuang.this.sendTextFrame((byte) 113, "");
                    return;
                case 3:
                case 4:
                case 8:
                case 10:
                    CAR_0374_XP1_ZiYouGuang.this.sendTextFrame((byte) 113, DataMain.sId3Artist);
                    return;
                default:
                    return;
            }
        }
    };
    public Runnable mediaSender = new Runnable() {
        @Override
        public void run() {
            int sendValue;
            // Bit 6 (64) is set only when DataMain.sPlayStatus is 2. When not muted and
            // EqState.filteredValue is non-zero, & 0x70 keeps that bit; otherwise bit 7 is added.
            // For example, playing while muted sends 64 | 0x80 = 192, and paused while unmuted
            // sends 0.
            if (DataMain.sPlayStatus == 2) {
                sendValue = 64;
            } else {
                sendValue = 0;
            }
            ToolkitDev.writeMcu(new int[]{227, 114, 2, DataSound.sMuteSrc != 1 && EqState.filteredValue != 0 ? sendValue & 0x70 : sendValue | 0x80, 0});
        }
    };
    public Runnable clockSender = new Runnable() {
        @Override
        public void run() {
            // Only the radio app (sAppId 1) sends anything. A null RDS text is sent as "----", and
            // any other value, including an empty one, is sent as is.
            if (DataMain.sAppId == 1) {
                if (DataRadio.sRdsText == null) {
                    CAR_0374_XP1_ZiYouGuang.this.sendTextFrame((byte) 112, "----");
                } else {
                    CAR_0374_XP1_ZiYouGuang.this.sendTextFrame((byte) 112, DataRadio.sRdsText);
                }
            }
        }
    };
    public Runnable dateTimeSender = new Runnable() {
        public Time time;

        @Override
        public void run() {
            (time = new Time(Time.getCurrentTimezone())).setToNow();
            // In 12-hour display mode, bit 7 of the hour byte is set. The hour itself stays in 0
            // to 23, so 15 is sent as 1 << 7 | 15 = 143.
            int twelveHour = !DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;
            Time now = time;
            // Time.month is zero-based, hence + 1. The year is sent as its offset from 2000,
            // truncated to a byte.
            byte year = (byte) (now.year - 2000);
            byte month = (byte) (now.month + 1);
            byte day = (byte) now.monthDay;
            byte hour = (byte) now.hour;
            byte minute = (byte) now.minute;
            byte second = (byte) now.second;
            // The extended lockStates get a seven-byte payload with Time.weekDay appended. All
            // other states get the six-byte form without the weekday.
            switch (CanBusState.lockState) {
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                case 42:
                case 43:
                case 77:
                case 78:
                case 79:
                case 80:
                case 81:
                case 82:
                case 83:
                    ToolkitDev.writeMcu(new int[]{227, -57, 7, year, month, day, twelveHour << 7 | hour, minute, second, (byte) now.weekDay});
                    return;
                default:
                    ToolkitDev.writeMcu(new int[]{227, -57, 6, year, month, day, twelveHour << 7 | hour, minute, second});
                    return;
            }
        }
    };
    /**
     * Counter for cmd 10 with iarg[0] == 2. It is incremented before it is sent and reset after
     * passing 2, so the values sent repeat 1, 2, 3.
     */
    public int cycleIndex = 0;
    /**
     * Bit 7 of the second data byte of frame 79. cmd 14 sub-command 1 acts only while it is 1.
     */
    public int prevStateFlag = 0;
    /**
     * Last bit 4 of the flag byte of frame 66. With rearSpeakerB, it lets frame 66 react only when
     * either bit changes.
     */
    public int rearSpeakerA = 0;
    /**
     * Last bit 3 of the same frame 66 flag byte.
     */
    public int rearSpeakerB = 0;
    /**
     * Last first data byte of frame 17. The sound app id is reassigned only when this byte
     * changes.
     */
    public int lastInputY = 0;
    /**
     * Values placed in byte 4 of the OBD frames that cmd 24 builds, taken in turn.
     */
    public int[] alternateBytes = {34, 204};
    /**
     * Selects which alternateBytes value the next cmd 24 uses. It flips between 0 and 1 after each
     * cmd 24.
     */
    public int alternateIndex = 0;

    /**
     * The checksum is the byte sum of packet[1] through packet[last] XOR 0xff, written into
     * packet[last]. The loop also adds packet[last], so callers pass 0 there, as cmd 24 does. For
     * example, {46, 1, 1, 2, 0} sums to 4, and 4 ^ 0xff is 0xFB, so the last byte becomes -5. Null
     * packets and packets of length 2 or less are ignored.
     */
    public static void sendObdFrame(byte[] packet) {
        if (packet != null && packet.length > 2) {
            int last = packet.length - 1;
            byte checksumValue = 0;
            for (int i = 1; i <= last; i++) {
                checksumValue += packet[i];
            }
            packet[last] = (byte) (checksumValue ^ 0xff);
            ToolkitDev.writeCanbusDirect(packet);
            ObjApp.getMsgView().log(LogType.CANBUS, "WR OBD---->: " + Print.hex(packet, 0, packet.length));
        }
    }

    @Override
    public int[] getTypes() {
        return new int[]{8, 8};
    }

    @Override
    public void initVolume() {
        // Presets EqState.filteredValue by lockState: 32 for 1, 4 and 13, and 26 for the listed
        // group. Other states leave the current value. mediaSender later reads filteredValue to
        // decide whether it sets bit 7.
        switch (CanBusState.lockState) {
            case 1:
            case 4:
            case 13:
                EqState.filteredValue = 32;
                return;
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 61:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
            case 73:
            case 75:
            case 76:
            case 22:
            case 24:
            case 26:
            case 32:
            case 80:
            case 81:
            case 83:
                EqState.filteredValue = 26;
                return;
            default:
                return;
        }
    }

    @Override
    public void onInit() {
        // These defaults are set first, and every branch of the lockState switch below sets its
        // own values afterwards.
        this.settings.packages = new String[]{"com.valdetra.canbus"};
        this.settings.enabled = 1;
        this.settings.loaded = 1;
        this.settings.ready = 1;
        // Listeners are attached only when CanbusState.isEnabled(). onRelease removes them without
        // that check, so release works for either case.
        if (CanbusState.isEnabled()) {
            EventMain.NE_ACC_ON.addNotify(this.resetCountdownTask, 1);
            HandlerAnalysis.add1STick(this.appIdWatcher);
            HandlerAnalysis.add1STick(this.modeCommandSender);
            EventRadio.NE_RADIO_FREQ.addNotify(this.appIdWatcher, 1);
            EventRadio.NE_RADIO_BAND.addNotify(this.appIdWatcher, 1);
            EventMain.NE_APP_ID.addNotify(this.appIdWatcher, 1);
            CanbusFactory.addToQueueH(this.fourCameraSender);
            EventUtil.NE_GPS_ANGLE.addNotify(this.directionSender, 1);
        }
        // Default layout. Only the extended lockState branch below changes it.
        this.settings.layout = 0;
        // Sets the settings flags per group of lockStates. Groups 1/4/15/18 and 13 attach
        // parkingStateSender only when enabled, while 12 and 64 attach it regardless.
        switch (CanBusState.lockState) {
            case 0:
            case 3:
            case 5:
            case 6:
            case 11:
            case 14:
            case 17:
            case 19:
            case 20:
            case 27:
            case 84:
            case 85:
            case 86:
                this.settings.packages = new String[]{"com.valdetra.canbus"};
                this.settings.enabled = 1;
                this.settings.loaded = 1;
                this.settings.ready = 1;
                this.settings.inverted = 1;
                this.settings.keyMode = 0;
                this.settings.touchMode = 0;
                this.settings.panelMode = 0;
                this.settings.visible = 1;
                break;
            case 1:
            case 4:
            case 15:
            case 18:
                this.settings.packages = new String[]{"com.valdetra.canbus"};
                this.settings.enabled = 1;
                this.settings.loaded = 1;
                this.settings.ready = 1;
                this.settings.keyMode = 0;
                this.settings.touchMode = 0;
                this.settings.visible = 1;
                this.settings.inverted = 1;
                if (CanbusState.isEnabled()) {
                    HandlerAnalysis.add1STick(this.parkingStateSender);
                }
                break;
            case 2:
            case 16:
                this.settings.packages = new String[]{"com.valdetra.canbus"};
                this.settings.enabled = 1;
                this.settings.loaded = 0;
                this.settings.ready = 1;
                this.settings.keyMode = 0;
                this.settings.touchMode = 0;
                this.settings.panelMode = 0;
                this.settings.visible = 1;
                break;
            case 9:
                this.settings.enabled = 1;
                this.settings.loaded = 1;
                this.settings.inverted = 0;
                this.settings.ready = 1;
                this.settings.keyMode = 0;
                this.settings.touchMode = 0;
                this.settings.panelMode = 0;
                this.settings.visible = 1;
                break;
            case 12:
            case 64:
                HandlerAnalysis.add1STick(this.parkingStateSender);
                this.settings.enabled = 1;
                this.settings.loaded = 1;
                this.settings.inverted = 1;
                this.settings.ready = 1;
                this.settings.keyMode = 0;
                this.settings.touchMode = 0;
                this.settings.panelMode = 0;
                this.settings.visible = 1;
                break;
            case 13:
                this.settings.enabled = 1;
                this.settings.loaded = 1;
                this.settings.inverted = 1;
                this.settings.ready = 1;
                this.settings.keyMode = 0;
                this.settings.touchMode = 0;
                this.settings.visible = 1;
                if (CanbusState.isEnabled()) {
                    HandlerAnalysis.add1STick(this.parkingStateSender);
                }
                break;
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
                // Only the extended lockStates get the GPS altitude, longitude and latitude
                // senders and the Bluetooth call-state, name and number senders. playTimeSender is
                // attached to both the phone-state and duration notifiers.
                EventUtil.NE_GPS_ALTITUDE.addNotify(this.brightnessSender, 1);
                EventUtil.NE_GPS_LONGITUDE.addNotify(this.zoomSender, 1);
                EventUtil.NE_GPS_LATITUDE.addNotify(this.scaleSender, 1);
                BtNotifiers.phoneStateNotifier.addNotify(this.playTimeSender, 1);
                BtNotifiers.deviceNotifier.addNotify(this.artistSender, 1);
                BtNotifiers.numberNotifier.addNotify(this.titleSender, 1);
                BtNotifiers.durationNotifier.addNotify(this.playTimeSender, 1);
                this.settings.packages = new String[]{"com.valdetra.canbus"};
                this.settings.enabled = 1;
                this.settings.loaded = 1;
                this.settings.ready = 1;
                this.settings.inverted = 1;
                this.settings.keyMode = 0;
                this.settings.touchMode = 0;
                this.settings.panelMode = 0;
                this.settings.visible = 1;
                // Within the extended group, layout is 0 for 30, 31, 35 to 39, 77 and 78, and 1
                // for the rest.
                switch (CanBusState.lockState) {
                    case 30:
                    case 31:
                    case 35:
                    case 36:
                    case 37:
                    case 38:
                    case 39:
                    case 77:
                    case 78:
                        this.settings.layout = 0;
                        break;
                    default:
                        this.settings.layout = 1;
                        break;
                }
                // lockStates 22, 24, 26, 32, 80, 81 and 83 get keyMode 1 and an active volume UI.
                // The rest of the group suppresses it. The lastSource block below can still switch
                // keyMode to 1.
                switch (CanBusState.lockState) {
                    case 22:
                    case 24:
                    case 26:
                    case 32:
                    case 83:
                    case 80:
                    case 81:
                        this.settings.keyMode = 1;
                        if (ObjApp.getUiVol() != null) {
                            ObjApp.getUiVol().setSuppressed(false);
                        }
                        break;
                    default:
                        this.settings.keyMode = 0;
                        if (ObjApp.getUiVol() != null) {
                            ObjApp.getUiVol().setSuppressed(true);
                        }
                        break;
                }
                break;
            default:
                this.settings.packages = new String[]{"com.valdetra.canbus"};
                this.settings.enabled = 1;
                this.settings.loaded = 1;
                this.settings.ready = 1;
                this.settings.keyMode = 0;
                this.settings.touchMode = 0;
                this.settings.panelMode = 0;
                this.settings.visible = 1;
                break;
        }
        // split is 1 only for lockStates 0, 1, 10, 62, 63 and 64; every other state sets it to 0,
        // so a previous value is never kept.
        switch (CanBusState.lockState) {
            case 0:
            case 1:
            case 10:
            case 62:
            case 63:
            case 64:
                this.settings.split = 1;
                break;
            default:
                this.settings.split = 0;
                break;
        }
        // lockStates other than 5, 6, 19, 20 and 27 get ID3 title forwarding and the clock via
        // dateTimeSender. Those five instead forward Bluetooth names and send a one-off -125
        // message carrying 1 for 5 and 19, 0 for 6 and 20, and 2 for 27.
        if (CanBusState.lockState != 6 && CanBusState.lockState != 5 && CanBusState.lockState != 19 && CanBusState.lockState != 20 && CanBusState.lockState != 27) {
            EventMain.NE_ID3_TITLE.addNotify(this.deviceNameSender, 1);
            switch (CanBusState.lockState) {
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                case 42:
                case 43:
                case 77:
                case 78:
                case 79:
                case 80:
                case 81:
                case 82:
                case 83:
                    // Only the extended lockStates also forward the artist, the RDS text and media
                    // status. mediaSender is attached to two EqChannels timers and the play-status
                    // event.
                    EventMain.NE_ID3_ARTIST.addNotify(this.phoneNameSender, 1);
                    EventMain.NE_APP_ID.addNotify(this.phoneNameSender, 1);
                    EventRadio.NE_RADIO_RDS.addNotify(this.clockSender, 1);
                    EqChannels.timerE.addNotify(this.mediaSender, 1);
                    EqChannels.timerD.addNotify(this.mediaSender, 1);
                    EventMain.NE_PLAY_STATUS.addNotify(this.mediaSender, 1);
                    break;
                default:
                    break;
            }
            // Queued through CanbusFactory.addToQueueJ, and removed from that queue by onRelease.
            CanbusFactory.addToQueueJ(this.dateTimeSender);
        } else {
            EventMain.NE_ID3_TITLE.addNotify(this.btDeviceNameSender, 1);
            BtNotifiers.numberNotifier.addNotify(this.btPairingNameSender, 1);
            switch (CanBusState.lockState) {
                case 5:
                    ToolkitDev.writeMcu(new int[]{227, -125, 1, 1});
                    break;
                case 6:
                    ToolkitDev.writeMcu(new int[]{227, -125, 1, 0});
                    break;
                case 19:
                    ToolkitDev.writeMcu(new int[]{227, -125, 1, 1});
                    break;
                case 20:
                    ToolkitDev.writeMcu(new int[]{227, -125, 1, 0});
                    break;
                case 27:
                    ToolkitDev.writeMcu(new int[]{227, -125, 1, 2});
                    break;
            }
        }
        // For this set of lastSource values, keyMode becomes 1 and the volume UI is unsuppressed
        // whatever the lockState branch chose. The app-11 sound mode is also forwarded on
        // EqChannels events.
        switch (CanBusState.lastSource) {
            case 3408246:
            case 3473782:
            case 3998070:
            case 3539318:
            case 3604854:
            case 3670390:
            case 3735926:
            case 3801462:
            case 3866998:
            case 4260214:
            case 4325750:
            case 4391286:
            case 4456822:
            case 4522358:
            case 4587894:
            case 4653430:
            case 4718966:
            case 4784502:
            case 4915574:
            case 4981110:
                this.settings.keyMode = 1;
                if (ObjApp.getUiVol() != null) {
                    ObjApp.getUiVol().setSuppressed(false);
                }
                EqChannels.timerT.addNotify(this.soundModeSender, 1);
                // Mirrors soundModeSender, but triggers on changes of DataSound.sVoiceOn. Both
                // compute the same byte from queueLength and sVoiceOn.
                EqChannels.spanQueue.addNotify(this.voiceAudioNotify = new INotify() {
                    @Override
                    public void onNotify(Object event) {
                        if (CAR_0374_XP1_ZiYouGuang.this.lastTrackValue != DataSound.sVoiceOn) {
                            CAR_0374_XP1_ZiYouGuang.this.lastTrackValue = DataSound.sVoiceOn;
                            if (DataMain.sAppId == 11) {
                                int soundMode = 0;
                                if (EqState.queueLength == 1) {
                                    soundMode = 1;
                                }
                                ToolkitDev.writeMcu(new int[]{227, 208, 1, DataSound.sVoiceOn == 1 ? soundMode | 2 : soundMode & 0xfd});
                            }
                        }
                    }
                });
                break;
            default:
                break;
        }
        // Configuration.ORIENTATION_PORTRAIT is 1. As the last step, this makes portrait always
        // end with inverted 0, whatever the branches above set.
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            this.settings.inverted = 0;
        }
    }

    @Override
    public void cmd(int what, int[] iarg, float[] farg, String[] sarg) {
        switch (what) {
            case 0:
                // Setting writes need a key and a value. Shorter arrays are dropped without a
                // write.
                if (CanbusFactory.hasMinLength(iarg, 2)) {
                    sendSettingValue(iarg);
                }
                return;
            case 1:
                // Sends a press then a release of key iarg[0], with a 100 ms sleep in between that
                // blocks the calling thread.
                ToolkitDev.writeMcu(new int[]{227, -126, 2, iarg[0], 1});
                ToolkitApp.threadSleep(100L);
                ToolkitDev.writeMcu(new int[]{227, -126, 2, iarg[0], 0});
                return;
            case 3:
                hasLength(iarg, 1);
                return;
            case 4:
                if (hasLength(iarg, 1)) {
                    // Sends iarg[0] in a 144 request with a fixed 255 and two zero bytes.
                    ToolkitDev.writeMcu(new int[]{227, -112, 4, iarg[0], 255, 0, 0});
                    return;
                }
                return;
            case 5:
                if (hasLength(iarg, 2)) {
                    ToolkitDev.writeMcu(new int[]{227, -56, 2, iarg[0], iarg[1]});
                    return;
                }
                return;
            case 6:
                if (hasLength(iarg, 2)) {
                    ToolkitDev.writeMcu(new int[]{227, -126, 2, iarg[0], iarg[1]});
                    return;
                }
                return;
            case 7:
                if (hasLength(iarg, 1)) {
                    ToolkitDev.writeMcu(new int[]{227, -54, 1, iarg[0]});
                    return;
                }
                return;
            case 8:
                if (hasLength(iarg, 1)) {
                    ToolkitDev.writeMcu(new int[]{227, -53, 1, iarg[0]});
                    return;
                }
                return;
            case 9:
                if (hasLength(iarg, 2)) {
                    ToolkitDev.writeMcu(new int[]{227, -33, 2, iarg[0], iarg[1]});
                    return;
                }
                return;
            case 10:
                ToolkitDev.writeMcu(new int[]{227, -35, 2, iarg[0], iarg[1]});
                // Every call writes the pair, but only sub-command 2 advances cycleIndex. Trace: 0
                // becomes 1 and is sent, then 2, then 3 is sent and reset to 0, so the sequence is
                // 1, 2, 3, 1, and so on.
                if (iarg[0] == 2) {
                    this.cycleIndex++;
                    CanbusFactory.sendParam(289, this.cycleIndex);
                    if (this.cycleIndex > 2) {
                        this.cycleIndex = 0;
                        return;
                    }
                    return;
                }
                return;
            case 11:
                ToolkitDev.writeMcu(new int[]{227, -42, 2, iarg[0], iarg[1]});
                return;
            case 12:
                ToolkitDev.writeMcu(new int[]{227, -50, 2, iarg[0], iarg[1]});
                return;
            case 13:
                ToolkitDev.writeMcu(new int[]{227, -124, 2, iarg[0], iarg[1]});
                return;
            case 14:
                // Sub-command 1 arms the back-car state only when not already reversing and frame
                // 79 last reported prevStateFlag 1, then sends -49 pair 2, 1. Sub-command 2 needs
                // only the not-reversing check and sends 2, 0. Sub-command 3 only arms the state.
                if (iarg[0] == 1) {
                    if (DataMain.sHostBackcar == 0 && this.prevStateFlag == 1) {
                        CanbusFactory.setArmBackCar(1);
                        ToolkitDev.writeMcu(new int[]{227, -49, 2, 2, 1});
                        return;
                    }
                    return;
                } else if (iarg[0] == 2) {
                    if (DataMain.sHostBackcar == 0) {
                        CanbusFactory.setArmBackCar(1);
                        ToolkitDev.writeMcu(new int[]{227, -49, 2, 2, 0});
                        return;
                    }
                    return;
                } else if (iarg[0] == 3 && DataMain.sHostBackcar == 0) {
                    CanbusFactory.setArmBackCar(1);
                    return;
                } else {
                    return;
                }
            case 15:
                ToolkitDev.writeMcu(new int[]{227, -40, 2, iarg[0], iarg[1]});
                return;
            case 16:
                ToolkitDev.writeMcu(new int[]{227, -41, 2, iarg[0], iarg[1]});
                return;
            case 17:
                ToolkitDev.writeMcu(new int[]{227, -58, 3, iarg[0], iarg[1], 0});
                return;
            case 18:
                ToolkitDev.writeMcu(new int[]{227, 115, 2, iarg[0], iarg[1]});
                return;
            case 19:
                // Opens the car UI only on a press while slot 354 or slot 353 is 1, the indexes
                // that frame 66 publishes from its flag bits 4 and 3.
                if (iarg[0] == 1 && (CanbusState.slotValues[354] == 1 || CanbusState.slotValues[353] == 1)) {
                    JumpPage.carUI();
                    return;
                }
                return;
            case 20:
                ToolkitDev.writeMcu(new int[]{227, -48, 5, iarg[0], iarg[1], iarg[2], iarg[3], iarg[4]});
                return;
            case 21:
                ToolkitDev.writeMcu(new int[]{227, -49, 1, iarg[0]});
                return;
            case 22:
                // Values of 5 and above are only published locally as param 490. Smaller values
                // are sent to the bus with five more bytes from iarg.
                if (iarg[0] >= 5) {
                    CanbusFactory.sendParam(490, iarg[0]);
                    return;
                } else {
                    ToolkitDev.writeMcu(new int[]{227, -52, 6, iarg[0], iarg[1], iarg[2], iarg[3], iarg[4], iarg[5]});
                    return;
                }
            case 23:
                ToolkitDev.writeMcu(new int[]{227, -51, 2, iarg[0], iarg[1]});
                return;
            case 24:
                // Each variant sends the same frame three times through sendObdFrame, which fills
                // in the trailing checksum. lockStates 10, 62 and 63 differ only in byte 6 (1, 2
                // or 3), and other states send nothing.
                switch (CanBusState.lockState) {
                    case 10:
                        sendObdFrame(new byte[]{46, 51, 5, (byte) iarg[0], (byte) this.alternateBytes[this.alternateIndex % 2], 37, 1, -86, 0});
                        sendObdFrame(new byte[]{46, 51, 5, (byte) iarg[0], (byte) this.alternateBytes[this.alternateIndex % 2], 37, 1, -86, 0});
                        sendObdFrame(new byte[]{46, 51, 5, (byte) iarg[0], (byte) this.alternateBytes[this.alternateIndex % 2], 37, 1, -86, 0});
                        break;
                    case 62:
                        sendObdFrame(new byte[]{46, 51, 5, (byte) iarg[0], (byte) this.alternateBytes[this.alternateIndex % 2], 37, 2, -86, 0});
                        sendObdFrame(new byte[]{46, 51, 5, (byte) iarg[0], (byte) this.alternateBytes[this.alternateIndex % 2], 37, 2, -86, 0});
                        sendObdFrame(new byte[]{46, 51, 5, (byte) iarg[0], (byte) this.alternateBytes[this.alternateIndex % 2], 37, 2, -86, 0});
                        break;
                    case 63:
                        sendObdFrame(new byte[]{46, 51, 5, (byte) iarg[0], (byte) this.alternateBytes[this.alternateIndex % 2], 37, 3, -86, 0});
                        sendObdFrame(new byte[]{46, 51, 5, (byte) iarg[0], (byte) this.alternateBytes[this.alternateIndex % 2], 37, 3, -86, 0});
                        sendObdFrame(new byte[]{46, 51, 5, (byte) iarg[0], (byte) this.alternateBytes[this.alternateIndex % 2], 37, 3, -86, 0});
                        break;
                    default:
                        break;
                }
                // Flips for every cmd 24, even when lockState sent nothing, so byte 4 alternates
                // 34, 204, 34 across consecutive commands.
                this.alternateIndex++;
                this.alternateIndex %= 2;
                return;
            case 1005:
                ObjApp.getMsgView().log(LogType.CANBUS, " FinalCanbus.C_CAMERA_MODE == " + iarg[0]);
                // Camera-mode requests. Modes 0 to 6 send 4, n. Modes 7 and 32 send 1, 1, and 8
                // and 33 send 1, 0. Modes 11 to 14 map to the 2 and 3 sub-commands. Modes 9 and 15
                // clear the back-car state only while DataMain.sHostBackcar is 1.
                switch (iarg[0]) {
                    case 0:
                        ToolkitDev.writeMcu(new int[]{227, -49, 2, 4, 0});
                        return;
                    case 1:
                        ToolkitDev.writeMcu(new int[]{227, -49, 2, 4, 1});
                        return;
                    case 2:
                        ToolkitDev.writeMcu(new int[]{227, -49, 2, 4, 2});
                        return;
                    case 3:
                        ToolkitDev.writeMcu(new int[]{227, -49, 2, 4, 3});
                        return;
                    case 4:
                        ToolkitDev.writeMcu(new int[]{227, -49, 2, 4, 4});
                        return;
                    case 5:
                        ToolkitDev.writeMcu(new int[]{227, -49, 2, 4, 5});
                        return;
                    case 6:
                        ToolkitDev.writeMcu(new int[]{227, -49, 2, 4, 6});
                        return;
                    case 7:
                        ToolkitDev.writeMcu(new int[]{227, -49, 2, 1, 1});
                        return;
                    case 8:
                        ToolkitDev.writeMcu(new int[]{227, -49, 2, 1, 0});
                        return;
                    case 9:
                        if (DataMain.sHostBackcar == 1) {
                            CanbusFactory.setArmBackCar(0);
                            return;
                        }
                        return;
                    case 11:
                        ToolkitDev.writeMcu(new int[]{227, -49, 2, 2, 0});
                        return;
                    case 12:
                        ToolkitDev.writeMcu(new int[]{227, -49, 2, 2, 1});
                        return;
                    case 13:
                        ToolkitDev.writeMcu(new int[]{227, -49, 2, 3, 1});
                        return;
                    case 14:
                        ToolkitDev.writeMcu(new int[]{227, -49, 2, 3, 0});
                        return;
                    case 15:
                        if (DataMain.sHostBackcar == 1) {
                            CanbusFactory.setArmBackCar(0);
                            return;
                        }
                        return;
                    case 32:
                        ToolkitDev.writeMcu(new int[]{227, -49, 2, 1, 1});
                        return;
                    case 33:
                        ToolkitDev.writeMcu(new int[]{227, -49, 2, 1, 0});
                        return;
                    default:
                        return;
                }
            case 1029:
                if (hasLength(iarg, 3)) {
                    ObjApp.getMsgView().log(LogType.CANBUS, " FinalCanbus.C_CMD_360_TOUCH  touch_x == " + iarg[1] + "--------touch_y == " + iarg[2]);
                    // Scales the touch point to 0 to 65535. x is divided by the screen width; y is
                    // divided by 520, or by 640 at width 1080 and 890 at width 1200. For example,
                    // x = 512 at width 1024 gives 32767, sent as 0x7F, 0xFF.
                    int width = (iarg[1] * 65535) / ObjApp.getWidth();
                    int height = (iarg[2] * 65535) / 520;
                    if (ObjApp.getWidth() == 1080) {
                        height = (iarg[2] * 65535) / 640;
                    }
                    if (ObjApp.getWidth() == 1200) {
                        height = (iarg[2] * 65535) / 890;
                    }
                    // The first data byte is inverted: iarg[0] 0 sends 1, and any other value
                    // sends 0.
                    if (iarg[0] == 0) {
                        ToolkitDev.writeMcu(new int[]{227, 204, 5, 1, (width >> 8) & 255, width & 255, (height >> 8) & 255, height & 255});
                        return;
                    } else {
                        ToolkitDev.writeMcu(new int[]{227, 204, 5, 0, (width >> 8) & 255, width & 255, (height >> 8) & 255, height & 255});
                        return;
                    }
                }
                return;
            default:
                return;
        }
    }

    // Converts a settings value into the form the car expects and sends it.
    private void sendSettingValue(int[] iarg) {
        // Rewrites iarg[1] in place, so the caller's array holds the converted value afterwards.
        // For items 32, 33 and 64 outside the 44 to 76 lockState group, the levels 1, 2 and 3
        // become 30, 60 and 90, and anything else becomes 0. Page 32 and page 64 of
        // parseSettingsFrame map these back.
        if (iarg[0] == 32 || iarg[0] == 33 || iarg[0] == 64) {
            switch (CanBusState.lockState) {
                case 44:
                case 45:
                case 46:
                case 47:
                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                case 58:
                case 59:
                case 60:
                case 61:
                case 65:
                case 66:
                case 67:
                case 68:
                case 69:
                case 70:
                case 71:
                case 73:
                case 74:
                case 75:
                case 76:
                    break;
                default:
                    switch (iarg[1]) {
                        case 1:
                            iarg[1] = 30;
                            break;
                        case 2:
                            iarg[1] = 60;
                            break;
                        case 3:
                            iarg[1] = 90;
                            break;
                        default:
                            iarg[1] = 0;
                            break;
                    }
            }
        } else if (iarg[0] == 41) {
            // Item 41 is sent one higher outside the 44 to 76 group; for example, a UI value of 0
            // goes out as 1.
            switch (CanBusState.lockState) {
                case 44:
                case 45:
                case 46:
                case 47:
                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                case 58:
                case 59:
                case 60:
                case 61:
                case 65:
                case 66:
                case 67:
                case 68:
                case 69:
                case 70:
                case 71:
                case 73:
                case 74:
                case 75:
                case 76:
                    break;
                default:
                    iarg[1] = iarg[1] + 1;
                    break;
            }
        } else if (iarg[0] == 216) {
            // Item 216 becomes a direction flag: 1 when the new value exceeds slot 402, else 0.
            // Slot 402 is the index that settings page 80 fills from the high nibble of its third
            // byte. For example, 5 against a stored 3 sends 1.
            if (iarg[1] > CanbusState.slotValues[402]) {
                iarg[1] = 1;
            } else {
                iarg[1] = 0;
            }
        } else if (iarg[0] == 217) {
            // Same comparison for item 217 against slot 403, which page 80 fills from the low
            // nibble of its third byte.
            if (iarg[1] > CanbusState.slotValues[403]) {
                iarg[1] = 1;
            } else {
                iarg[1] = 0;
            }
        } else if (iarg[0] == 215) {
            iarg[1] = iarg[1];
        } else if (iarg[0] == 14) {
            // Item 14 sends 0 only when the value is at most slot 417 and below 10; otherwise it
            // sends 1. Slot 417 is the index page 0 fills from its second byte.
            if (iarg[1] <= CanbusState.slotValues[417] && iarg[1] < 10) {
                iarg[1] = 0;
            } else {
                iarg[1] = 1;
            }
        } else if (iarg[0] == 65 || iarg[0] == 68) {
            // Outside the 44 to 76 group, items 65 and 68 map levels 1, 2 and 3 to 3, 20 and 40,
            // and anything else to 0. Pages 64 and 65 of parseSettingsFrame decode the same
            // values.
            switch (CanBusState.lockState) {
                case 44:
                case 45:
                case 46:
                case 47:
                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                case 58:
                case 59:
                case 60:
                case 61:
                case 65:
                case 66:
                case 67:
                case 68:
                case 69:
                case 70:
                case 71:
                case 73:
                case 74:
                case 75:
                case 76:
                    break;
                default:
                    switch (iarg[1]) {
                        case 1:
                            iarg[1] = 3;
                            break;
                        case 2:
                            iarg[1] = 20;
                            break;
                        case 3:
                            iarg[1] = 40;
                            break;
                        default:
                            iarg[1] = 0;
                            break;
                    }
            }
        } else if (iarg[0] == 67) {
            // Item 67 uses the same 3, 20, 40 mapping, but only for the extended lockStates 21 to
            // 43 and 77 to 83; other states send the raw level.
            switch (CanBusState.lockState) {
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                case 42:
                case 43:
                case 77:
                case 78:
                case 79:
                case 80:
                case 81:
                case 82:
                case 83:
                    switch (iarg[1]) {
                        case 1:
                            iarg[1] = 3;
                            break;
                        case 2:
                            iarg[1] = 20;
                            break;
                        case 3:
                            iarg[1] = 40;
                            break;
                        default:
                            iarg[1] = 0;
                            break;
                    }
                    break;
                default:
                    break;
            }
        } else if (iarg[0] == 80) {
            // Item 80 is shifted up by one outside the 44 to 76 group, so levels 1 to 3 become 2
            // to 4 and anything else becomes 1.
            switch (CanBusState.lockState) {
                case 44:
                case 45:
                case 46:
                case 47:
                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                case 58:
                case 59:
                case 60:
                case 61:
                case 65:
                case 66:
                case 67:
                case 68:
                case 69:
                case 70:
                case 71:
                case 73:
                case 74:
                case 75:
                case 76:
                    break;
                default:
                    switch (iarg[1]) {
                        case 1:
                            iarg[1] = 2;
                            break;
                        case 2:
                            iarg[1] = 3;
                            break;
                        case 3:
                            iarg[1] = 4;
                            break;
                        default:
                            iarg[1] = 1;
                            break;
                    }
            }
        } else if (iarg[0] == 0) {
            // Item 0 is always sent one higher than the UI value.
            iarg[1] = iarg[1] + 1;
        }
        // Keys whose low byte is not 231, 232 or 233 are sent with the full iarg[0], high bits
        // included, and stop here.
        if ((iarg[0] & 255) != 231 && (iarg[0] & 255) != 232 && (iarg[0] & 255) != 233) {
            ToolkitDev.writeMcu(new int[]{227, -58, 2, iarg[0], iarg[1]});
            return;
        }
        // For 231 to 233, the high byte n (1 to 6) adds 2 * (n - 1) to the value before it is sent
        // with the low byte as key. For example, key 0x3E7 (high byte 3, low 231) with value 1
        // sends 231, 5. A high byte outside 1 to 6 sends nothing.
        switch ((iarg[0] >> 8) & 255) {
            case 1:
                ToolkitDev.writeMcu(new int[]{227, -58, 2, iarg[0] & 255, iarg[1]});
                return;
            case 2:
                ToolkitDev.writeMcu(new int[]{227, -58, 2, iarg[0] & 255, iarg[1] + 2});
                return;
            case 3:
                ToolkitDev.writeMcu(new int[]{227, -58, 2, iarg[0] & 255, iarg[1] + 4});
                return;
            case 4:
                ToolkitDev.writeMcu(new int[]{227, -58, 2, iarg[0] & 255, iarg[1] + 6});
                return;
            case 5:
                ToolkitDev.writeMcu(new int[]{227, -58, 2, iarg[0] & 255, iarg[1] + 8});
                return;
            case 6:
                ToolkitDev.writeMcu(new int[]{227, -58, 2, 255 & iarg[0], iarg[1] + 10});
                return;
            default:
                return;
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // onReceive passes the frame from its command byte on, so data[offset] is the command and
        // data[offset + 1] is the frame's length byte, and the payload starts at offset + 2.
        // length counts the command byte, the length byte and the payload, but not the start or
        // checksum bytes.
        byte command = data[offset];
        switch (command) {
            case 7: {
                byte type = data[offset + 2];
                byte high = data[offset + 3];
                byte mid = data[offset + 4];
                byte low = data[offset + 5];
                // Types 1 to 4, 7 and 8 publish a 16-bit big-endian value from high and mid and
                // ignore low. Types 5, 6, 9 and 10 publish 24 bits. For example, high 0x01, mid
                // 0x02, low 0x03 gives 0x0203 = 515 for type 1 and 0x010203 = 66051 for type 5.
                switch (type) {
                    case 1:
                        CanbusFactory.sendParam(156, high << 8 & 0xff00 | mid & 0xff);
                        break;
                    case 2:
                        CanbusFactory.sendParam(157, high << 8 & 0xff00 | mid & 0xff);
                        break;
                    case 3:
                        CanbusFactory.sendParam(158, high << 8 & 0xff00 | mid & 0xff);
                        break;
                    case 4:
                        CanbusFactory.sendParam(159, high << 8 & 0xff00 | mid & 0xff);
                        break;
                    case 5:
                        CanbusFactory.sendParam(160, low & 0xff | (high << 16 & 0xff0000 | mid << 8 & 0xff00));
                        break;
                    case 6:
                        CanbusFactory.sendParam(161, low & 0xff | (high << 16 & 0xff0000 | mid << 8 & 0xff00));
                        break;
                    case 7:
                        CanbusFactory.sendParam(162, high << 8 & 0xff00 | mid & 0xff);
                        break;
                    case 8:
                        CanbusFactory.sendParam(163, high << 8 & 0xff00 | mid & 0xff);
                        break;
                    case 9:
                        CanbusFactory.sendParam(164, low & 0xff | (high << 16 & 0xff0000 | mid << 8 & 0xff00));
                        break;
                    case 10:
                        CanbusFactory.sendParam(165, low & 0xff | (high << 16 & 0xff0000 | mid << 8 & 0xff00));
                        break;
                    default:
                        break;
                }
                break;
            }
            case 48:
                // The whole payload is decoded as text with the platform default charset and
                // passed on as the bus version string.
                HandlerCanbus.canbusVer(new String(data, offset + 2, length - 2));
                break;
            case 51:
                // Two 16-bit big-endian values from data bytes 0 to 3, then a 24-bit value from
                // bytes 4 to 6 published in array form. Each & 0xff or mask removes the sign
                // extension of Java's signed bytes.
                CanbusFactory.sendParam(195, data[offset + 2] << 8 & 0xff00 | data[offset + 3] & 0xff);
                CanbusFactory.sendParam(196, data[offset + 4] << 8 & 0xff00 | data[offset + 5] & 0xff);
                CanbusFactory.sendParam(197, new int[]{data[offset + 8] & 0xff | (data[offset + 6] << 16 & 0xff0000 | 0xff00 & data[offset + 7] << 8)});
                break;
            case 93: {
                int index = offset + 2;
                // Bits 0, 1 and 2 of the first data byte become params 217, 357 and 358, and the
                // second byte goes out unsigned as 416.
                CanbusFactory.sendParam(217, new int[]{data[index] >> 0 & 1});
                CanbusFactory.sendParam(357, data[index] >> 1 & 1);
                CanbusFactory.sendParam(358, data[index] >> 2 & 1);
                CanbusFactory.sendParam(416, data[offset + 3] & 0xff);
                break;
            }
            case 99: {
                int index = offset + 2;
                // Bits 7 and 6 are single flags, and bits 4 to 5 form a two-bit field for param
                // 351.
                CanbusFactory.sendParam(349, new int[]{data[index] >> 7 & 1});
                CanbusFactory.sendParam(350, data[index] >> 6 & 1);
                CanbusFactory.sendParam(351, data[index] >> 4 & 3);
                break;
            }
            case 72: {
                int index = offset + 2;
                // Six one-bit flags from the first data byte, then a four-bit value from the low
                // nibble of the second.
                CanbusFactory.sendParam(42, new int[]{data[index] >> 7 & 1});
                CanbusFactory.sendParam(43, data[index] >> 6 & 1);
                CanbusFactory.sendParam(86, data[index] >> 5 & 1);
                CanbusFactory.sendParam(67, data[index] >> 4 & 1);
                CanbusFactory.sendParam(46, data[index] >> 3 & 1);
                CanbusFactory.sendParam(47, data[index] >> 2 & 1);
                CanbusFactory.sendParam(44, data[offset + 3] >> 0 & 0xf);
                int tempIndex = offset + 4;
                // The third data byte uses three reserved values: 0 is published as -2, 254 as -1
                // and 255 as -3. Every other value is published unchanged, with the same scheme as
                // the climate temperatures of command 33.
                switch (data[tempIndex] & 0xff) {
                    case 0:
                        CanbusFactory.sendParam(40, -2);
                        break;
                    case 254:
                        CanbusFactory.sendParam(40, -1);
                        break;
                    case 255:
                        CanbusFactory.sendParam(40, -3);
                        break;
                    default:
                        CanbusFactory.sendParam(40, data[tempIndex] & 0xff);
                        break;
                }
                break;
            }
            case 73: {
                int index = offset + 2;
                // The first data byte holds four two-bit fields from high to low, and the second
                // holds a two-bit field plus four flags. The next six bytes go out unsigned.
                CanbusFactory.sendParam(499, new int[]{data[index] >> 6 & 3});
                CanbusFactory.sendParam(500, data[index] >> 4 & 3);
                CanbusFactory.sendParam(501, data[index] >> 2 & 3);
                CanbusFactory.sendParam(502, data[index] >> 0 & 3);
                int next = offset + 3;
                CanbusFactory.sendParam(503, new int[]{data[next] >> 6 & 3});
                CanbusFactory.sendParam(504, data[next] >> 5 & 1);
                CanbusFactory.sendParam(505, data[next] >> 4 & 1);
                CanbusFactory.sendParam(506, data[next] >> 3 & 1);
                CanbusFactory.sendParam(507, data[next] >> 2 & 1);
                CanbusFactory.sendParam(508, data[offset + 4] >> 0 & 0xff);
                CanbusFactory.sendParam(509, data[offset + 5] >> 0 & 0xff);
                CanbusFactory.sendParam(510, data[offset + 6] >> 0 & 0xff);
                CanbusFactory.sendParam(511, data[offset + 7] >> 0 & 0xff);
                CanbusFactory.sendParam(512, data[offset + 8] >> 0 & 0xff);
                CanbusFactory.sendParam(513, data[offset + 9] >> 0 & 0xff);
                break;
            }
            case 95: {
                int index = offset + 2;
                // Eight flags from the first data byte, published most significant bit first as
                // params 199 to 206, then four raw bytes.
                CanbusFactory.sendParam(199, new int[]{data[index] >> 7 & 1});
                CanbusFactory.sendParam(200, data[index] >> 6 & 1);
                CanbusFactory.sendParam(201, data[index] >> 5 & 1);
                CanbusFactory.sendParam(202, data[index] >> 4 & 1);
                CanbusFactory.sendParam(203, data[index] >> 3 & 1);
                CanbusFactory.sendParam(204, data[index] >> 2 & 1);
                CanbusFactory.sendParam(205, data[index] >> 1 & 1);
                CanbusFactory.sendParam(206, data[index] >> 0 & 1);
                CanbusFactory.sendParam(207, data[offset + 3] & 0xff);
                CanbusFactory.sendParam(208, data[offset + 4] & 0xff);
                CanbusFactory.sendParam(209, data[offset + 5] & 0xff);
                CanbusFactory.sendParam(210, data[offset + 6] & 0xff);
                break;
            }
            case 96:
                // Seven consecutive 16-bit big-endian values from data bytes 0 to 13, then one
                // more from bytes 14 and 15 in array form.
                CanbusFactory.sendParam(363, data[offset + 2] << 8 & 0xff00 | data[offset + 3] & 0xff);
                CanbusFactory.sendParam(364, data[offset + 4] << 8 & 0xff00 | data[offset + 5] & 0xff);
                CanbusFactory.sendParam(365, data[offset + 6] << 8 & 0xff00 | data[offset + 7] & 0xff);
                CanbusFactory.sendParam(366, data[offset + 8] << 8 & 0xff00 | data[offset + 9] & 0xff);
                CanbusFactory.sendParam(367, data[offset + 10] << 8 & 0xff00 | data[offset + 11] & 0xff);
                CanbusFactory.sendParam(368, data[offset + 12] << 8 & 0xff00 | data[offset + 13] & 0xff);
                CanbusFactory.sendParam(375, data[offset + 14] << 8 & 0xff00 | data[offset + 15] & 0xff);
                CanbusFactory.sendParam(376, new int[]{data[offset + 17] & 0xff | data[offset + 16] << 8 & 0xff00});
                break;
            case 16:
                // Button actions. Sub-commands 3, 5, 6 and 7 send a press and an immediate release
                // of a fixed key, 4 switches the MCU key mode, and 8 opens the phone-link app
                // unless it is already in front.
                switch (data[offset + 2]) {
                    case 1:
                        // lockStates 52 to 59, 61 and 75 open the activity of startXmRadioActivity
                        // unless app 11 is active. Other states open the radio page, or step
                        // within the radio app when it is already active.
                        switch (CanBusState.lockState) {
                            case 52:
                            case 53:
                            case 54:
                            case 55:
                            case 56:
                            case 57:
                            case 58:
                            case 59:
                            case 61:
                            case 75:
                                if (DataMain.sAppId != 11) {
                                    startXmRadioActivity();
                                }
                                break;
                            default:
                                if (DataMain.sAppId != 1) {
                                    JumpPage.radio();
                                    break;
                                }
                                int band = DataRadio.sBand;
                                // Inside the radio app, the action depends on the band: band 0
                                // sends 31, and band 1 or 65536 to 65538 sends 30. Other band
                                // values do nothing.
                                if (band == 0) {
                                    HandlerRadio.update(28, 31);
                                } else if (band == 1 || band == 65536 || band == 65537 || band == 65538) {
                                    HandlerRadio.update(28, 30);
                                }
                                break;
                        }
                        break;
                    case 2:
                        switch (CanBusState.lockState) {
                            case 52:
                            case 53:
                            case 54:
                            case 55:
                            case 56:
                            case 57:
                            case 58:
                            case 59:
                            case 61:
                            case 75:
                                if (DataMain.sAppId != 11) {
                                    startXmRadioActivity();
                                }
                                break;
                            default:
                                if (DataMain.sAppId != 1) {
                                    JumpPage.radio();
                                    break;
                                }
                                int band = DataRadio.sBand;
                                // Sub-command 2 maps bands 0, 1 and 65538 to 27, 65536 to 28 and
                                // 65537 to 29, and ignores any other band.
                                if (band == 0 || band == 1) {
                                    HandlerRadio.update(28, 27);
                                } else if (band == 65536) {
                                    HandlerRadio.update(28, 28);
                                } else if (band == 65537) {
                                    HandlerRadio.update(28, 29);
                                } else if (band == 65538) {
                                    HandlerRadio.update(28, 27);
                                }
                                break;
                        }
                        break;
                    case 3:
                        HandlerAnalysis.keyEvent(54, 0);
                        HandlerAnalysis.keyEvent(54, 1);
                        break;
                    case 4:
                        HandlerMain.mcuKeyMode();
                        break;
                    case 5:
                        HandlerAnalysis.keyEvent(76, 0);
                        HandlerAnalysis.keyEvent(76, 1);
                        break;
                    case 6:
                        HandlerAnalysis.keyEvent(53, 0);
                        HandlerAnalysis.keyEvent(53, 1);
                        break;
                    case 7:
                        HandlerAnalysis.keyEvent(1, 0);
                        HandlerAnalysis.keyEvent(1, 1);
                        break;
                    case 8:
                        if (!JumpPage.isAppTop("com.valdetra.carlink")) {
                            JumpPage.activityByPackageName("com.valdetra.carlink");
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 17: {
                int index = offset + 2;
                // Only a change of the first data byte has an effect. 1 switches the sound app id
                // to 5, and any other value restores DataMain.sAppId.
                if (this.lastInputY != data[index]) {
                    this.lastInputY = data[index];
                    if (this.lastInputY == 1) {
                        DataSound.sCmd.appId(5);
                        break;
                    }
                    DataSound.sCmd.appId(DataMain.sAppId);
                }
                break;
            }
            case 18:
                // lockStates 52 to 59, 61 and 75 use a bit-packed layout that fills slots 420 to
                // 424 and 491 to 498. The others read one byte and four 16-bit values into 405 to
                // 409.
                switch (CanBusState.lockState) {
                    case 52:
                    case 53:
                    case 54:
                    case 55:
                    case 56:
                    case 57:
                    case 58:
                    case 59:
                    case 61:
                    case 75: {
                        int index = offset + 2;
                        // The low three bits go to index 420, which appIdWatcher reads from
                        // CanbusState.slotValues when the app changes to 11.
                        CanbusFactory.sendParam(420, new int[]{data[index] & 7});
                        CanbusFactory.sendParam(491, data[index] >> 3 & 1);
                        CanbusFactory.sendParam(492, data[index] >> 4 & 1);
                        CanbusFactory.sendParam(493, data[index] >> 5 & 1);
                        CanbusFactory.sendParam(494, data[index] >> 6 & 1);
                        CanbusFactory.sendParam(495, data[index] >> 7 & 1);
                        int next = offset + 3;
                        CanbusFactory.sendParam(421, new int[]{data[next] >> 0 & 1});
                        CanbusFactory.sendParam(422, data[next] >> 1 & 1);
                        CanbusFactory.sendParam(423, data[next] >> 4 & 0xf);
                        CanbusFactory.sendParam(424, data[offset + 4] << 8 & 0xff00 | data[offset + 5] & 0xff);
                        CanbusFactory.sendParam(497, data[offset + 6] & 0xff);
                        CanbusFactory.sendParam(498, data[offset + 7] & 0xff);
                        break;
                    }
                    default:
                        CanbusFactory.sendParam(405, data[offset + 2] & 0xff);
                        CanbusFactory.sendParam(406, data[offset + 3] << 8 & 0xff00 | data[offset + 4] & 0xff);
                        CanbusFactory.sendParam(407, data[offset + 5] << 8 & 0xff00 | data[offset + 6] & 0xff);
                        CanbusFactory.sendParam(408, data[offset + 7] << 8 & 0xff00 | data[offset + 8] & 0xff);
                        CanbusFactory.sendParam(409, new int[]{data[offset + 10] & 0xff | data[offset + 9] << 8 & 0xff00});
                        break;
                }
                break;
            case 19:
                // The same lockState group receives text here as param 425. Other states read one
                // unsigned byte as param 410.
                switch (CanBusState.lockState) {
                    case 52:
                    case 53:
                    case 54:
                    case 55:
                    case 56:
                    case 57:
                    case 58:
                    case 59:
                    case 61:
                    case 75:
                        CanbusFactory.sendString(425, new String(data, offset + 2, length - 2));
                        break;
                    default:
                        CanbusFactory.sendParam(410, data[offset + 2] & 0xff);
                        break;
                }
                break;
            case 20:
                // Commands 20, 21 and 22 each publish the whole payload as text, as params 426,
                // 427 and 428.
                CanbusFactory.sendString(426, new String(data, offset + 2, length - 2));
                break;
            case 21:
                CanbusFactory.sendString(427, new String(data, offset + 2, length - 2));
                break;
            case 22:
                CanbusFactory.sendString(428, new String(data, offset + 2, length - 2));
                break;
            case 23: {
                int index = offset + 2;
                // Bit 0 and the high nibble of the first data byte, six raw bytes, then a status
                // byte split into the full byte, bit 6, the low nibble, bits 4 to 5 and bit 5.
                CanbusFactory.sendParam(290, new int[]{data[index] >> 0 & 1});
                CanbusFactory.sendParam(418, data[index] >> 4 & 0xf);
                CanbusFactory.sendParam(291, data[offset + 3] & 0xff);
                CanbusFactory.sendParam(292, data[offset + 4] & 0xff);
                CanbusFactory.sendParam(293, data[offset + 5] & 0xff);
                CanbusFactory.sendParam(294, data[offset + 6] & 0xff);
                CanbusFactory.sendParam(295, data[offset + 7] & 0xff);
                CanbusFactory.sendParam(296, data[offset + 8] & 0xff);
                int statusIndex = offset + 9;
                CanbusFactory.sendParam(297, new int[]{0xff & data[statusIndex]});
                CanbusFactory.sendParam(298, data[statusIndex] >> 6 & 1);
                CanbusFactory.sendParam(299, data[statusIndex] >> 0 & 0xf);
                CanbusFactory.sendParam(385, data[statusIndex] >> 4 & 3);
                CanbusFactory.sendParam(419, data[statusIndex] >> 5 & 1);
                switch (CanBusState.lockState) {
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                    case 32:
                    case 33:
                    case 35:
                    case 36:
                    case 37:
                    case 38:
                    case 39:
                    case 40:
                    case 41:
                    case 42:
                    case 43:
                    case 44:
                    case 45:
                    case 46:
                    case 47:
                    case 48:
                    case 49:
                    case 50:
                    case 51:
                    case 52:
                    case 53:
                    case 54:
                    case 55:
                    case 56:
                    case 57:
                    case 58:
                    case 59:
                    case 60:
                    case 61:
                    case 65:
                    case 66:
                    case 67:
                    case 68:
                    case 69:
                    case 70:
                    case 71:
                    case 72:
                    case 73:
                    case 74:
                    case 75:
                    case 76:
                    case 77:
                    case 78:
                    case 79:
                    case 80:
                    case 81:
                    case 82:
                    case 83:
                        // For the extended lockStates, status bit 7 set while bit 0 of the first
                        // byte is clear sends the 132 pair 1, 1, the same pair that
                        // parkingStateSender uses.
                        if ((data[statusIndex] & 0x80) != 0 && (data[index] & 1) == 0) {
                            ToolkitDev.writeMcu(new int[]{227, 132, 2, 1, 1});
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 24:
                CanbusFactory.sendString(429, new String(data, offset + 2, length - 2));
                break;
            case 25:
                // Sub-indexes 1 to 10 select params 430 to 439. The text starts one byte later
                // than in the other string commands because the sub-index takes the first payload
                // byte.
                switch (data[offset + 2]) {
                    case 1:
                        CanbusFactory.sendString(430, new String(data, offset + 3, length - 3));
                        break;
                    case 2:
                        CanbusFactory.sendString(431, new String(data, offset + 3, length - 3));
                        break;
                    case 3:
                        CanbusFactory.sendString(432, new String(data, offset + 3, length - 3));
                        break;
                    case 4:
                        CanbusFactory.sendString(433, new String(data, offset + 3, length - 3));
                        break;
                    case 5:
                        CanbusFactory.sendString(434, new String(data, offset + 3, length - 3));
                        break;
                    case 6:
                        CanbusFactory.sendString(435, new String(data, offset + 3, length - 3));
                        break;
                    case 7:
                        CanbusFactory.sendString(436, new String(data, offset + 3, length - 3));
                        break;
                    case 8:
                        CanbusFactory.sendString(437, new String(data, offset + 3, length - 3));
                        break;
                    case 9:
                        CanbusFactory.sendString(438, new String(data, offset + 3, length - 3));
                        break;
                    case 10:
                        CanbusFactory.sendString(439, new String(data, offset + 3, length - 3));
                        break;
                    default:
                        break;
                }
                break;
            case 26:
                // Publishes the whole payload as text under param 496.
                CanbusFactory.sendString(496, new String(data, offset + 2, length - 2));
                break;
            case 32:
                parseKeyFrame(data, offset);
                break;
            case 33: {
                // Climate state. Each flag is a single bit of the flags, fan or mode byte, and the
                // low nibble of the fan byte is a level published as param 21.
                int flags = data[offset + 2] & 0xff;
                int fanFlags = data[offset + 3] & 0xff;
                int leftIndex = offset + 4;
                int leftTemp = data[leftIndex] & 0xff;
                int rightIndex = offset + 5;
                int rightTemp = data[rightIndex] & 0xff;
                int modeFlags = data[offset + 6] & 0xff;
                int seatFlags = data[offset + 7] & 0xff;
                CanbusFactory.sendParam(10, flags >> 7 & 1);
                CanbusFactory.sendParam(11, flags >> 6 & 1);
                CanbusFactory.sendParam(12, flags >> 5 & 1);
                CanbusFactory.sendParam(13, flags >> 3 & 1);
                CanbusFactory.sendParam(62, flags >> 2 & 1);
                CanbusFactory.sendParam(15, flags >> 1 & 1);
                CanbusFactory.sendParam(18, fanFlags >> 7 & 1);
                CanbusFactory.sendParam(19, fanFlags >> 6 & 1);
                CanbusFactory.sendParam(20, fanFlags >> 5 & 1);
                CanbusFactory.sendParam(21, fanFlags & 0xf);
                // When the reverse-temperature system property is set, the left and right
                // temperature bytes are swapped before decoding. parseClimateFrame does the same
                // for its layout.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    leftTemp = data[rightIndex] & 0xff;
                    rightTemp = data[leftIndex] & 0xff;
                }
                // Reserved temperature values: 0 is published as -2, 254 as -1 and 255 as -3, and
                // anything else is published unchanged.
                switch (leftTemp & 0xff) {
                    case 0:
                        CanbusFactory.sendParam(27, -2);
                        break;
                    case 254:
                        CanbusFactory.sendParam(27, -1);
                        break;
                    case 255:
                        CanbusFactory.sendParam(27, -3);
                        break;
                    default:
                        CanbusFactory.sendParam(27, leftTemp & 0xff);
                        break;
                }
                switch (rightTemp & 0xff) {
                    case 0:
                        CanbusFactory.sendParam(28, -2);
                        break;
                    case 254:
                        CanbusFactory.sendParam(28, -1);
                        break;
                    case 255:
                        CanbusFactory.sendParam(28, -3);
                        break;
                    default:
                        CanbusFactory.sendParam(28, rightTemp & 0xff);
                        break;
                }
                CanbusFactory.sendParam(65, modeFlags >> 7 & 1);
                CanbusFactory.sendParam(16, modeFlags >> 6 & 1);
                CanbusFactory.sendParam(53, modeFlags >> 3 & 1);
                CanbusFactory.sendParam(153, modeFlags >> 2 & 3);
                // Five lastSource values take param 36 from bit 5 of the mode byte; all others
                // take it from bit 1.
                switch (CanBusState.lastSource) {
                    case 917878:
                    case 983414:
                    case 1048950:
                    case 1114486:
                    case 1180022:
                        CanbusFactory.sendParam(36, modeFlags >> 5 & 1);
                        break;
                    default:
                        CanbusFactory.sendParam(36, modeFlags >> 1 & 1);
                        break;
                }
                CanbusFactory.sendParam(37, modeFlags & 1);
                CanbusFactory.sendParam(29, seatFlags >> 4 & 7);
                CanbusFactory.sendParam(30, seatFlags >> 0 & 7);
                CanbusFactory.sendParam(176, seatFlags >> 7 & 1);
                // Only this one lastSource value reads bit 0 of data byte 6 as param 177.
                if (CanBusState.lastSource == 655734) {
                    CanbusFactory.sendParam(177, data[offset + 8] & 1);
                }
                // Three lastSource values read data byte 6 as a flag and two three-bit fields, the
                // same layout as the seat byte above.
                switch (CanBusState.lastSource) {
                    case 2031990:
                    case 2294134:
                    case 2359670: {
                        int extraIndex = offset + 8;
                        CanbusFactory.sendParam(411, new int[]{data[extraIndex] >> 7 & 1});
                        CanbusFactory.sendParam(412, data[extraIndex] >> 4 & 7);
                        CanbusFactory.sendParam(413, data[extraIndex] >> 0 & 7);
                        break;
                    }
                    default:
                        break;
                }
                // Data byte 7 holds two three-bit levels and a flag, the same layout as the seat
                // byte, for params 31, 32 and 66.
                int rearIndex = offset + 9;
                CanbusFactory.sendParam(31, new int[]{data[rearIndex] >> 4 & 7});
                CanbusFactory.sendParam(32, data[rearIndex] >> 0 & 7);
                CanbusFactory.sendParam(66, data[rearIndex] >> 7 & 1);
                break;
            }
            case 34: {
                // Radar frames are dropped unless the bus is enabled or lockState is 9, the same
                // gate that command 39 uses.
                if (!CanbusState.isEnabled() && CanBusState.lockState != 9) {
                    break;
                }
                if (length == 6) {
                    int index = offset + 6;
                    HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance43(data[index] & 0xff));
                    HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance43(data[index] & 0xff));
                    int next = offset + 7;
                    HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance43(data[next] & 0xff));
                    HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance43(data[next] & 0xff));
                }
                // Picks the decoder for the rear radar. The listed sources use encodeTempSetting.
                // Extended mode uses decodeLevel for all four sensors. Five other sources use
                // encodeSensor. Everything else uses CarGetRadarDistance43 for the outer sensors
                // and decodeLevel for the middle ones.
                int source = CanBusState.lastSource;
                if (source != 328054 && source != 393590 && source != 590198 && source != 590198 && source != 1245558
                        && source != 1311094 && source != 1769846) {
                    if (isExtendedMode()) {
                        HandlerMain.radarRl(CommandPackets.decodeLevel(data[offset + 2] & 0xff));
                        HandlerMain.radarRml(CommandPackets.decodeLevel(data[offset + 3] & 0xff));
                        HandlerMain.radarRmr(CommandPackets.decodeLevel(data[offset + 4] & 0xff));
                        HandlerMain.radarRr(CommandPackets.decodeLevel(data[offset + 5] & 0xff));
                        break;
                    }
                    int sensorSource = CanBusState.lastSource;
                    if (sensorSource != 917878 && sensorSource != 983414 && sensorSource != 1048950 && sensorSource != 1114486
                            && sensorSource != 1180022) {
                        HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance43(data[offset + 2] & 0xff));
                        HandlerMain.radarRml(CommandPackets.decodeLevel(data[offset + 3] & 0xff));
                        HandlerMain.radarRmr(CommandPackets.decodeLevel(data[offset + 4] & 0xff));
                        HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance43(data[offset + 5] & 0xff));
                        break;
                    }
                    HandlerMain.radarRl(CommandPackets.encodeSensor(data[offset + 2] & 0xff));
                    HandlerMain.radarRml(CommandPackets.encodeSensor(data[offset + 3] & 0xff));
                    HandlerMain.radarRmr(CommandPackets.encodeSensor(data[offset + 4] & 0xff));
                    HandlerMain.radarRr(CommandPackets.encodeSensor(data[offset + 5] & 0xff));
                    break;
                }
                HandlerMain.radarRl(CommandPackets.encodeTempSetting(data[offset + 2] & 0xff));
                HandlerMain.radarRml(CommandPackets.encodeTempSetting(data[offset + 3] & 0xff));
                HandlerMain.radarRmr(CommandPackets.encodeTempSetting(data[offset + 4] & 0xff));
                HandlerMain.radarRr(CommandPackets.encodeTempSetting(data[offset + 5] & 0xff));
                break;
            }
            case 35:
                // Front radar. All four bytes zero hides the radar view. Any change while not
                // reversing shows it and starts the Type1Xp1Data radar tick.
                if (CanbusState.isEnabled()) {
                    int firstIndex = offset + 2;
                    int first = data[firstIndex] & 0xff;
                    int secondIndex = offset + 3;
                    int second = data[secondIndex] & 0xff;
                    int thirdIndex = offset + 4;
                    int third = data[thirdIndex] & 0xff;
                    int fourthIndex = offset + 5;
                    int fourth = data[fourthIndex] & 0xff;
                    if (first == 0 && second == 0 && third == 0 && fourth == 0) {
                        HandlerMain.radar(0);
                    } else if ((Type1Xp1Data.RadarFl != first || Type1Xp1Data.RadarFml != second
                            || Type1Xp1Data.RadarFmr != third || Type1Xp1Data.RadarFr != fourth)
                            && DataMain.sHostBackcar == 0) {
                        HandlerMain.radar(1);
                        Type1Xp1Data.radarnum = 4;
                        HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
                    }
                    // The last values are stored after the comparison, so the next frame is
                    // compared with this one. A frame identical to the previous one does not start
                    // the radar tick again.
                    Type1Xp1Data.RadarFl = first;
                    Type1Xp1Data.RadarFml = second;
                    Type1Xp1Data.RadarFmr = third;
                    Type1Xp1Data.RadarFr = fourth;
                    // For five lastSource values, this front frame is published to the rear
                    // handlers with encodeSensor, matching the rear branch of command 34 for those
                    // sources.
                    int source = CanBusState.lastSource;
                    if (source != 917878 && source != 983414 && source != 1048950 && source != 1114486 && source != 1180022) {
                        if (isExtendedMode()) {
                            HandlerMain.radarFl(CommandPackets.decodeLevel(data[firstIndex] & 0xff));
                            HandlerMain.radarFml(CommandPackets.decodeLevel(data[secondIndex] & 0xff));
                            HandlerMain.radarFmr(CommandPackets.decodeLevel(data[thirdIndex] & 0xff));
                            HandlerMain.radarFr(CommandPackets.decodeLevel(data[fourthIndex] & 0xff));
                        } else {
                            HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance43(data[firstIndex] & 0xff));
                            HandlerMain.radarFml(CommandPackets.decodeLevel(data[secondIndex] & 0xff));
                            HandlerMain.radarFmr(CommandPackets.decodeLevel(data[thirdIndex] & 0xff));
                            HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance43(data[fourthIndex] & 0xff));
                        }
                    } else {
                        HandlerMain.radarRl(CommandPackets.encodeSensor(data[firstIndex] & 0xff));
                        HandlerMain.radarRml(CommandPackets.encodeSensor(data[secondIndex] & 0xff));
                        HandlerMain.radarRmr(CommandPackets.encodeSensor(data[thirdIndex] & 0xff));
                        HandlerMain.radarRr(CommandPackets.encodeSensor(data[fourthIndex] & 0xff));
                    }
                }
                break;
            case 36: {
                // CanBusState.reverseFlag swaps which of bits 6 and 7 becomes door param 1 and
                // which becomes param 2. Bits 5, 4, 3 and 2 go to 4, 3, 5 and 0 in either case.
                byte doors = data[offset + 2];
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, doors >> 6 & 1);
                    CanbusFactory.sendParam(2, doors >> 7 & 1);
                } else {
                    CanbusFactory.sendParam(1, doors >> 7 & 1);
                    CanbusFactory.sendParam(2, doors >> 6 & 1);
                }
                CanbusFactory.sendParam(4, doors >> 5 & 1);
                CanbusFactory.sendParam(3, doors >> 4 & 1);
                CanbusFactory.sendParam(5, doors >> 3 & 1);
                CanbusFactory.sendParam(0, doors >> 2 & 1);
                // Stores bit 3 of the second data byte for parkingStateSender; other fields of
                // that byte are not read.
                this.reverseFlag = data[offset + 3] >> 3 & 1;
                break;
            }
            case 39: {
                // Dropped unless the bus is enabled or lockState is 9. A zero byte is sent to
                // tempOut as 0 before any conversion.
                if (!CanbusState.isEnabled() && CanBusState.lockState != 9) {
                    break;
                }
                int index = offset + 2;
                byte raw = data[index];
                int value = raw & 0xff;
                if (value == 0) {
                    HandlerMain.tempOut(0);
                    break;
                }
                int temperature;
                if (CanBusState.lockState == 9) {
                    // For lockState 9, bit 7 is a sign and the low seven bits count steps of 5
                    // around 1000. For example, 0x85 gives 1000 - 5 * 5 = 975, and 0x05 gives
                    // 1025.
                    temperature = (raw >> 7 & 1) == 1 ? 1000 - (raw & 0x7f) * 5 : (raw & 0x7f) * 5 + 1000;
                } else if (isExtendedMode()) {
                    int unitIndex = offset + 3;
                    // In extended mode, a unit byte of 1 gives value * 10 + 600 with bit 28 set,
                    // and other units give value * 5 + 605. For example, 40 gives 1000 |
                    // 0x10000000 or 805. The raw value and unit are also packed as value | unit <<
                    // 8.
                    int converted = data[unitIndex] == 1 ? (value * 10 + 600 | 0x10000000) & ~0 : value * 5 + 605;
                    CanbusFactory.sendParam(388, new int[]{data[index] & 0xff | data[unitIndex] << 8 & 0xff00});
                    temperature = converted;
                } else {
                    // Otherwise a unit byte of 1 uses the same tenths form. A system property set
                    // to 1 selects value * 9 + 609 with bit 28, and the default is value * 5 +
                    // 605.
                    if (data[offset + 3] == 1) {
                        temperature = (0x10000000 | value * 10 + 600) & ~0;
                    } else if (SystemProperties.getInt("persist.fyt.temperature", 0) != 1) {
                        temperature = value * 5 + 605;
                    } else {
                        temperature = (0x10000000 | value * 9 + 609) & ~0;
                    }
                }
                HandlerMain.tempOut(temperature);
                break;
            }
            case 40: {
                // Unlike the other commands, this value is little-endian. For example, bytes 0x34,
                // 0x12 give 0x1234 = 4660, which is published both as 1031 and as 369.
                int low = data[offset + 2] & 0xff;
                int high = data[offset + 3] & 0xff;
                int secondLow = data[offset + 4] & 0xff;
                int secondHigh = data[offset + 5] & 0xff;
                int value = low | high << 8;
                CanbusFactory.sendParam(1031, new int[]{value});
                CanbusFactory.sendParam(369, value);
                CanbusFactory.sendParam(1032, secondHigh << 8 | secondLow);
                break;
            }
            case 41:
                // Passes the two raw track bytes to CanbusFactory.updateTrack, with 1000 for
                // lockStates 12, 13 and 64 and 4600 for all others.
                switch (CanBusState.lockState) {
                    case 12:
                    case 13:
                    case 64:
                        CanbusFactory.updateTrack(data[offset + 2], data[offset + 3], true, 1000);
                        break;
                    default:
                        CanbusFactory.updateTrack(data[offset + 2], data[offset + 3], true, 4600);
                        break;
                }
                break;
            case 64:
                parseSettingsFrame(data, offset);
                break;
            case 65: {
                int index = offset + 2;
                // Bit 6 and bit 7 of the first data byte are passed as the two 360-view flags,
                // with 0 as the third argument.
                Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(data[index] >> 6 & 1, data[index] >> 7 & 1, 0);
                break;
            }
            case 66: {
                // Besides publishing the fields, this command opens a screen when rear speaker
                // bits 3 or 4 change.
                CanbusFactory.sendParam(181, data[offset + 2] & 0xff);
                int index = offset + 3;
                CanbusFactory.sendParam(182, new int[]{data[index] >> 0 & 1});
                CanbusFactory.sendParam(183, data[index] >> 1 & 1);
                CanbusFactory.sendParam(352, data[index] >> 2 & 1);
                CanbusFactory.sendParam(356, data[offset + 4] >> 0 & 0xff);
                CanbusFactory.sendParam(353, data[index] >> 3 & 1);
                CanbusFactory.sendParam(354, data[index] >> 4 & 1);
                int speakerA = data[index] >> 4 & 1;
                int speakerB = data[index] >> 3 & 1;
                // Returns here unless bit 4 or bit 3 differs from the values last seen. A repeat
                // of the same frame therefore never reopens a screen.
                if (this.rearSpeakerA == speakerA && this.rearSpeakerB == speakerB) {
                    break;
                }
                this.rearSpeakerA = speakerA;
                this.rearSpeakerB = speakerB;
                // When neither slot 353 nor 354 is 1, the rear-speaker activity is opened, but
                // only while app 13 is active and it is not already in front. Otherwise the car UI
                // is opened.
                if (CanbusState.slotValues[354] != 1 && CanbusState.slotValues[353] != 1) {
                    if (DataMain.sAppId == 13 && !CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.xp.ziyouguang.PAJeepRearSpeakers")) {
                        Intent intent = new Intent();
                        intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.xp.ziyouguang.PAJeepRearSpeakers");
                        intent.addCategory("android.intent.category.DEFAULT");
                        intent.setFlags(268435456);
                        App.getInstance().startActivity(intent);
                    }
                    break;
                }
                JumpPage.carUI();
                break;
            }
            case 67:
                // The byte order does not follow the param numbers. 190 comes from bytes 0 to 1,
                // 187 to 189 from bytes 2 to 4, 184 to 186 from bytes 5 to 7, and 191 from bytes 8
                // to 9.
                CanbusFactory.sendParam(190, (data[offset + 2] << 8 & 0xff00 | data[offset + 3] & 0xff) & 0xffff);
                CanbusFactory.sendParam(184, data[offset + 7] & 0xff);
                CanbusFactory.sendParam(185, data[offset + 8] & 0xff);
                CanbusFactory.sendParam(186, data[offset + 9] & 0xff);
                CanbusFactory.sendParam(187, data[offset + 4] & 0xff);
                CanbusFactory.sendParam(188, data[offset + 5] & 0xff);
                CanbusFactory.sendParam(189, data[offset + 6] & 0xff);
                CanbusFactory.sendParam(191, new int[]{(data[offset + 11] & 0xff | data[offset + 10] << 8 & 0xff00) & 0xffff});
                break;
            case 68: {
                // Text length is the frame's length byte minus 4, starting after the sub-type, a
                // skipped byte and the two position bytes, and decoded with the "unicode" charset.
                // A length byte of 2 or less gives an empty string.
                int lengthIndex = offset + 1;
                String text;
                if (data[lengthIndex] > 2) {
                    text = new String(data, offset + 6, data[lengthIndex] - 4, Charset.forName("unicode"));
                } else {
                    text = "";
                }
                // Sub-type 4 uses this 16-bit position as a one-based index. It passes position -
                // 1 to the callback list and ignores position 0.
                int position = data[offset + 4] << 8 & 0xff00 | data[offset + 5] & 0xff;
                switch (data[offset + 2]) {
                    case 1:
                        CanbusFactory.sendString(192, text);
                        break;
                    case 2:
                        CanbusFactory.sendString(193, text);
                        break;
                    case 3:
                        CanbusFactory.sendString(194, text);
                        break;
                    case 4:
                        if (position >= 1) {
                            ModuleCallbackList.update(DataCanbus.MCLS, 355, position - 1, text);
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 76:
                // Publishes the first data byte unsigned as param 490; cmd 22 writes the same
                // param for values of 5 and above.
                CanbusFactory.sendParam(490, data[offset + 2] & 0xff);
                break;
            case 77:
                // Two 16-bit big-endian values from data bytes 0 to 3.
                CanbusFactory.sendParam(281, data[offset + 2] << 8 & 0xff00 | data[offset + 3] & 0xff);
                CanbusFactory.sendParam(282, new int[]{data[offset + 5] & 0xff | data[offset + 4] << 8 & 0xff00});
                break;
            case 78:
                // Two 16-bit big-endian values and one unsigned byte.
                CanbusFactory.sendParam(283, data[offset + 2] << 8 & 0xff00 | data[offset + 3] & 0xff);
                CanbusFactory.sendParam(284, data[offset + 4] << 8 & 0xff00 | data[offset + 5] & 0xff);
                CanbusFactory.sendParam(300, data[offset + 6] & 0xff);
                break;
            case 79: {
                int secondIndex = offset + 3;
                // Stored before lockState is checked, so cmd 14 sees the latest flag for every
                // lockState.
                this.prevStateFlag = data[secondIndex] >> 7 & 1;
                int firstIndex = offset + 2;
                // Builds a 4-bit state from four separate bits: bit 3 is bit 7 of the first byte,
                // bit 2 is its bit 0, bit 1 is bit 7 of the second byte, and bit 0 is its bit 0.
                // For example, 0x81, 0x80 gives 8 | 4 | 2 | 0 = 14.
                int highBit = (data[firstIndex] >> 7 & 1) << 3 & 0xf;
                int bits = (data[firstIndex] >> 0 & 1) << 2 & 0xf | highBit | (data[secondIndex] >> 7 & 1) << 1 & 0xf;
                int state = (data[secondIndex] >> 0 & 1) << 0 & 0xf | bits;
                // lockState 32 ignores the packed state and publishes the third data byte instead.
                if (CanBusState.lockState == 32) {
                    CanbusFactory.sendParam(1013, data[offset + 4] & 0xff);
                    break;
                }
                CanbusFactory.sendParam(1013, state);
                break;
            }
            case 81: {
                int index = offset + 2;
                // Uses the same params as command 72, with a different bit layout: flags at bits 7
                // and 3 of the first byte and bits 7 to 5 of the second, and the low nibble of the
                // second byte as param 44.
                CanbusFactory.sendParam(42, new int[]{data[index] >> 7 & 1});
                CanbusFactory.sendParam(43, data[index] >> 3 & 1);
                int next = offset + 3;
                CanbusFactory.sendParam(48, new int[]{data[next] >> 7 & 1});
                CanbusFactory.sendParam(46, data[next] >> 6 & 1);
                CanbusFactory.sendParam(47, data[next] >> 5 & 1);
                CanbusFactory.sendParam(44, data[next] >> 0 & 0xf);
                int tempIndex = offset + 4;
                switch (data[tempIndex] & 0xff) {
                    case 0:
                        CanbusFactory.sendParam(40, -2);
                        break;
                    case 254:
                        CanbusFactory.sendParam(40, -1);
                        break;
                    case 255:
                        CanbusFactory.sendParam(40, -3);
                        break;
                    default:
                        CanbusFactory.sendParam(40, data[tempIndex] & 0xff);
                        break;
                }
                CanbusFactory.sendParam(67, data[offset + 5] >> 1 & 1);
                break;
            }
            case 82: {
                // A 16-bit value, then one byte split into 3-, 2-, 2- and 1-bit fields, one byte
                // split into nibbles, then 16-bit big-endian values up to data byte 22.
                CanbusFactory.sendParam(227, data[offset + 2] << 8 & 0xff00 | data[offset + 3] & 0xff);
                int index = offset + 4;
                CanbusFactory.sendParam(228, new int[]{data[index] >> 5 & 7});
                CanbusFactory.sendParam(229, data[index] >> 3 & 3);
                CanbusFactory.sendParam(230, data[index] >> 1 & 3);
                CanbusFactory.sendParam(231, data[index] >> 0 & 1);
                int next = offset + 5;
                CanbusFactory.sendParam(232, new int[]{data[next] >> 4 & 0xf});
                CanbusFactory.sendParam(233, data[next] >> 0 & 0xf);
                CanbusFactory.sendParam(234, data[offset + 6] << 8 & 0xff00 | data[offset + 7] & 0xff);
                CanbusFactory.sendParam(235, data[offset + 8] << 8 & 0xff00 | data[offset + 9] & 0xff);
                CanbusFactory.sendParam(236, data[offset + 10] << 8 & 0xff00 | data[offset + 11] & 0xff);
                CanbusFactory.sendParam(237, data[offset + 12] << 8 & 0xff00 | data[offset + 13] & 0xff);
                CanbusFactory.sendParam(238, data[offset + 14] & 0xff);
                CanbusFactory.sendParam(301, data[offset + 15] << 8 & 0xff00 | data[offset + 16] & 0xff);
                CanbusFactory.sendParam(372, data[offset + 17] << 8 & 0xff00 | data[offset + 18] & 0xff);
                CanbusFactory.sendParam(373, data[offset + 19] << 8 & 0xff00 | data[offset + 20] & 0xff);
                CanbusFactory.sendParam(374, data[offset + 21] << 8 & 0xff00 | data[offset + 22] & 0xff);
                CanbusFactory.sendParam(395, new int[]{data[offset + 24] & 0xff | data[offset + 23] << 8 & 0xff00});
                break;
            }
            case 83: {
                int index = offset + 2;
                // Two flags from bits 1 and 0, then three 16-bit big-endian values.
                CanbusFactory.sendParam(239, new int[]{data[index] >> 1 & 1});
                CanbusFactory.sendParam(240, data[index] >> 0 & 1);
                CanbusFactory.sendParam(241, data[offset + 3] << 8 & 0xff00 | data[offset + 4] & 0xff);
                CanbusFactory.sendParam(242, data[offset + 5] << 8 & 0xff00 | data[offset + 6] & 0xff);
                CanbusFactory.sendParam(243, new int[]{data[offset + 8] & 0xff | data[offset + 7] << 8 & 0xff00});
                break;
            }
            case 84:
                // Fourteen raw data bytes published unsigned as params 244 to 257 in order.
                CanbusFactory.sendParam(244, data[offset + 2] & 0xff);
                CanbusFactory.sendParam(245, data[offset + 3] & 0xff);
                CanbusFactory.sendParam(246, data[offset + 4] & 0xff);
                CanbusFactory.sendParam(247, data[offset + 5] & 0xff);
                CanbusFactory.sendParam(248, data[offset + 6] & 0xff);
                CanbusFactory.sendParam(249, data[offset + 7] & 0xff);
                CanbusFactory.sendParam(250, data[offset + 8] & 0xff);
                CanbusFactory.sendParam(251, data[offset + 9] & 0xff);
                CanbusFactory.sendParam(252, data[offset + 10] & 0xff);
                CanbusFactory.sendParam(253, data[offset + 11] & 0xff);
                CanbusFactory.sendParam(254, data[offset + 12] & 0xff);
                CanbusFactory.sendParam(255, data[offset + 13] & 0xff);
                CanbusFactory.sendParam(256, data[offset + 14] & 0xff);
                CanbusFactory.sendParam(257, data[offset + 15] & 0xff);
                break;
            case 85:
                // Delegated to parseClimateFrame, which chooses its layout by lockState.
                parseClimateFrame(data, offset);
                break;
            case 86:
                // Bit 0 of the first data byte, then fifteen unsigned bytes as 273 to 280 and 304
                // to 309.
                CanbusFactory.sendParam(272, data[offset + 2] >> 0 & 1);
                CanbusFactory.sendParam(273, data[offset + 3] & 0xff);
                CanbusFactory.sendParam(274, data[offset + 4] & 0xff);
                CanbusFactory.sendParam(275, data[offset + 5] & 0xff);
                CanbusFactory.sendParam(276, data[offset + 6] & 0xff);
                CanbusFactory.sendParam(277, data[offset + 7] & 0xff);
                CanbusFactory.sendParam(278, data[offset + 8] & 0xff);
                CanbusFactory.sendParam(279, data[offset + 9] & 0xff);
                CanbusFactory.sendParam(280, data[offset + 10] & 0xff);
                CanbusFactory.sendParam(304, data[offset + 11] & 0xff);
                CanbusFactory.sendParam(305, data[offset + 12] & 0xff);
                CanbusFactory.sendParam(306, data[offset + 13] & 0xff);
                CanbusFactory.sendParam(307, data[offset + 14] & 0xff);
                CanbusFactory.sendParam(308, data[offset + 15] & 0xff);
                CanbusFactory.sendParam(309, data[offset + 16] & 0xff);
                break;
            case 87: {
                int first = offset + 2;
                // Four bytes, each split into high and low nibbles for params 327 to 334, then the
                // low nibble of a fifth byte.
                CanbusFactory.sendParam(327, new int[]{data[first] >> 4 & 0xf});
                CanbusFactory.sendParam(328, data[first] >> 0 & 0xf);
                int second = offset + 3;
                CanbusFactory.sendParam(329, new int[]{data[second] >> 4 & 0xf});
                CanbusFactory.sendParam(330, data[second] >> 0 & 0xf);
                int third = offset + 4;
                CanbusFactory.sendParam(331, new int[]{data[third] >> 4 & 0xf});
                CanbusFactory.sendParam(332, data[third] >> 0 & 0xf);
                int fourth = offset + 5;
                CanbusFactory.sendParam(333, new int[]{data[fourth] >> 4 & 0xf});
                CanbusFactory.sendParam(334, data[fourth] >> 0 & 0xf);
                CanbusFactory.sendParam(383, data[offset + 6] >> 0 & 0xf);
                break;
            }
            case 88:
                // A low nibble, then five unsigned bytes.
                CanbusFactory.sendParam(335, data[offset + 2] >> 0 & 0xf);
                CanbusFactory.sendParam(336, data[offset + 3] >> 0 & 0xff);
                CanbusFactory.sendParam(337, data[offset + 4] >> 0 & 0xff);
                CanbusFactory.sendParam(338, data[offset + 5] >> 0 & 0xff);
                CanbusFactory.sendParam(339, data[offset + 6] >> 0 & 0xff);
                CanbusFactory.sendParam(340, data[offset + 7] >> 0 & 0xff);
                break;
            case 89: {
                // A nibble and a byte, one byte split into two nibbles, then five flags from bits
                // 0 to 4.
                CanbusFactory.sendParam(341, data[offset + 2] >> 0 & 0xf);
                CanbusFactory.sendParam(342, data[offset + 3] >> 0 & 0xff);
                int index = offset + 4;
                CanbusFactory.sendParam(362, new int[]{data[index] >> 0 & 0xf});
                CanbusFactory.sendParam(387, data[index] >> 4 & 0xf);
                int next = offset + 5;
                CanbusFactory.sendParam(396, new int[]{data[next] >> 0 & 1});
                CanbusFactory.sendParam(397, data[next] >> 1 & 1);
                CanbusFactory.sendParam(398, data[next] >> 2 & 1);
                CanbusFactory.sendParam(399, data[next] >> 3 & 1);
                CanbusFactory.sendParam(400, data[next] >> 4 & 1);
                break;
            }
            case 90:
                // One unsigned byte, then four 16-bit big-endian values.
                CanbusFactory.sendParam(343, data[offset + 2] >> 0 & 0xff);
                CanbusFactory.sendParam(344, data[offset + 3] << 8 & 0xff00 | data[offset + 4] & 0xff);
                CanbusFactory.sendParam(345, data[offset + 5] << 8 & 0xff00 | data[offset + 6] & 0xff);
                CanbusFactory.sendParam(346, data[offset + 7] << 8 & 0xff00 | data[offset + 8] & 0xff);
                CanbusFactory.sendParam(347, new int[]{data[offset + 10] & 0xff | data[offset + 9] << 8 & 0xff00});
                break;
            default:
                break;
        }
    }

    // Steering wheel and panel keys.
    private void parseKeyFrame(byte[] data, int offset) {
        // code is the key identifier and state is the press state: 1 means press and 0 means
        // release. For repeat-type keys, state is a repeat count instead.
        byte code = data[offset + 2];
        byte state = data[offset + 3];
        int lockState = CanBusState.lockState;
        // lockState 9 looks up commandMapK and records the match in lastIndexD.
        if (lockState == 9) {
            this.commandCode = code & 0xff;
            int index = 0;
            // When no row matches, index ends equal to the table length, so a press of an unknown
            // code sends nothing and leaves the remembered index unchanged.
            while (index < this.commandMapK.length) {
                if (this.commandCode == this.commandMapK[index][0]) {
                    if (this.commandCode != 0) {
                        this.lastIndexD = index;
                    }
                    break;
                }
                index++;
            }
            // Release sends the key that was remembered at press time, so a release frame may
            // carry any code. For example, a press of 9 maps to key 18, and a later release with
            // code 0 still releases 18.
            int pressed = state & 0xff;
            if (pressed == 1) {
                if (index < this.commandMapK.length) {
                    HandlerAnalysis.keyEvent(this.commandMapK[index][1], 0);
                }
            } else if (pressed == 0) {
                if (this.lastIndexD < this.commandMapK.length && this.lastIndexD != 255) {
                    HandlerAnalysis.keyEvent(this.commandMapK[this.lastIndexD][1], 1);
                }
                this.lastIndexD = 255;
            }
            return;
        }
        // lockStates 19, 20 and 27 skip this block and use commandMapJ at the end of the method.
        if (lockState != 19 && lockState != 20 && lockState != 27) {
            // These lockStates use commandMapG. All other states, apart from 9, 19, 20 and 27,
            // fall through to the commandMapD handling below.
            if (lockState >= 0 && lockState <= 13 || lockState == 34 || lockState == 62 || lockState == 63
                    || lockState == 64 || lockState == 84 || lockState == 85 || lockState == 86) {
                this.subCode = code & 0xff;
                int index = 0;
                while (index < this.commandMapG.length) {
                    if (this.subCode == this.commandMapG[index][0]) {
                        if (this.subCode != 0) {
                            this.lastIndexG = index;
                        }
                        break;
                    }
                    index++;
                }
                // For these codes, state is a repeat count: that many presses, then one release.
                // For example, state 3 on code 23 sends keyEvent(7, 0) three times, then
                // keyEvent(7, 1). State 0 sends only the release.
                switch (this.subCode) {
                    case 23:
                    case 66:
                        for (int i = 0; i < (state & 0xff); i++) {
                            HandlerAnalysis.keyEvent(7, 0);
                        }
                        HandlerAnalysis.keyEvent(7, 1);
                        return;
                    case 24:
                    case 65:
                        for (int i = 0; i < (state & 0xff); i++) {
                            HandlerAnalysis.keyEvent(8, 0);
                        }
                        HandlerAnalysis.keyEvent(8, 1);
                        return;
                    case 25:
                    case 68:
                        for (int i = 0; i < (state & 0xff); i++) {
                            HandlerAnalysis.keyEvent(31, 0);
                        }
                        HandlerAnalysis.keyEvent(31, 1);
                        return;
                    case 26:
                    case 67:
                        for (int i = 0; i < (state & 0xff); i++) {
                            HandlerAnalysis.keyEvent(30, 0);
                        }
                        HandlerAnalysis.keyEvent(30, 1);
                        return;
                    default: {
                        // Ordinary keys: press and release work the same way as on the commandMapK
                        // path, through lastIndexG.
                        int pressed = state & 0xff;
                        if (pressed == 1) {
                            if (index < this.commandMapG.length) {
                                HandlerAnalysis.keyEvent(this.commandMapG[index][1], 0);
                            }
                            return;
                        }
                        if (pressed == 0) {
                            if (this.lastIndexG < this.commandMapG.length && this.lastIndexG != 255) {
                                HandlerAnalysis.keyEvent(this.commandMapG[this.lastIndexG][1], 1);
                            }
                            this.lastIndexG = 255;
                        }
                        return;
                    }
                }
            }
            // Codes 23 and 24 hand the count to volPlus and volMinus directly. Codes 25 and 26 use
            // the same repeat-press scheme as the commandMapG path.
            int value = code & 0xff;
            if (value == 23) {
                HandlerAnalysis.volPlus(state & 0xff);
                return;
            }
            if (value == 24) {
                HandlerAnalysis.volMinus(state & 0xff);
                return;
            }
            if (value == 25) {
                for (int i = 0; i < (state & 0xff); i++) {
                    HandlerAnalysis.keyEvent(31, 0);
                }
                HandlerAnalysis.keyEvent(31, 1);
                return;
            }
            if (value == 26) {
                for (int i = 0; i < (state & 0xff); i++) {
                    HandlerAnalysis.keyEvent(30, 0);
                }
                HandlerAnalysis.keyEvent(30, 1);
                return;
            }
            // Code 64 opens the off-road activity on press. While that activity is in front, both
            // press and release are passed on as param 310 so the screen can follow the key.
            if (value == 64) {
                int pressed = state & 0xff;
                if (pressed == 1) {
                    startOffRoadActivity();
                }
                if (CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.xp.ziyouguang.PAJeepOffRoadIndexAct")) {
                    CanbusFactory.sendParam(310, pressed);
                }
                return;
            }
            // Code 65 opens the race-options activity on press and forwards the state as param 359
            // while it is in front. Code 67 does the same with param 384.
            if (value == 65) {
                int pressed = state & 0xff;
                if (pressed == 1) {
                    startRaceOptionsActivity();
                }
                if (CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.xp.ziyouguang.PAJeepRaceOptionsIndexAct")) {
                    CanbusFactory.sendParam(359, pressed);
                }
                return;
            }
            // Code 66 only opens the drive-mode activity on press; release frames do nothing.
            if (value == 66) {
                if ((state & 0xff) == 1) {
                    startDriveModeActivity();
                }
                return;
            }
            if (value == 67) {
                int pressed = state & 0xff;
                if (pressed == 1) {
                    startRaceOptionsActivity();
                }
                if (CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.xp.ziyouguang.PAJeepRaceOptionsIndexAct")) {
                    CanbusFactory.sendParam(384, pressed);
                }
                return;
            }
            this.commandCode = value;
            int index = 0;
            while (index < this.commandMapD.length) {
                if (this.commandCode == this.commandMapD[index][0]) {
                    if (this.commandCode != 0) {
                        this.lastIndexD = index;
                    }
                    break;
                }
                index++;
            }
            // Code 1 acts on any non-zero state and never sends a release, since it returns before
            // the release branch. Which volume path runs depends on lastSource.
            if (this.commandCode == 1) {
                if ((state & 0xff) != 0) {
                    switch (CanBusState.lastSource) {
                        case 1442166:
                        case 1573238:
                        case 1704310:
                        case 2097526:
                        case 5243254:
                        case 5308790:
                        case 5439862: {
                            // For these sources, it steps the value in slot 291 up by one through
                            // the bus and holds it at 38. For example, 38 is sent as 38, and 10 as
                            // 11.
                            int volume = CanbusState.slotValues[291];
                            ToolkitDev.writeMcu(new int[]{227, -124, 2, 2, volume < 38 ? volume + 1 : volume});
                            break;
                        }
                        case 3408246:
                        case 3473782:
                        case 3539318:
                        case 3604854:
                        case 3670390:
                        case 3735926:
                        case 3801462:
                        case 3866998:
                        case 3998070:
                        case 4260214:
                        case 4325750:
                        case 4391286:
                        case 4456822:
                        case 4522358:
                        case 4587894:
                        case 4653430:
                        case 4718966:
                        case 4784502:
                        case 4915574:
                        case 4981110:
                            // These sources get a press and a release of bus key 1, 50 ms apart.
                            // The sleep blocks the thread that called onReceive.
                            ToolkitDev.writeMcu(new int[]{227, -50, 2, 1, 1});
                            ToolkitApp.threadSleep(50L);
                            ToolkitDev.writeMcu(new int[]{227, -50, 2, 1, 0});
                            break;
                        default:
                            // All other sources turn the button into a local press and release of
                            // key 7.
                            HandlerAnalysis.keyEvent(7, 0);
                            HandlerAnalysis.keyEvent(7, 1);
                            break;
                    }
                }
                return;
            }
            if (this.commandCode == 2) {
                if ((state & 0xff) != 0) {
                    switch (CanBusState.lastSource) {
                        case 1442166:
                        case 1573238:
                        case 1704310:
                        case 2097526:
                        case 5243254:
                        case 5308790:
                        case 5439862: {
                            // Code 2 mirrors code 1. The slot value steps down and stops at 0, the
                            // bus key is 2, and the local key is 8.
                            int volume = CanbusState.slotValues[291];
                            ToolkitDev.writeMcu(new int[]{227, -124, 2, 2, volume > 0 ? volume - 1 : volume});
                            break;
                        }
                        case 3408246:
                        case 3473782:
                        case 3539318:
                        case 3604854:
                        case 3670390:
                        case 3735926:
                        case 3801462:
                        case 3866998:
                        case 3998070:
                        case 4260214:
                        case 4325750:
                        case 4391286:
                        case 4456822:
                        case 4522358:
                        case 4587894:
                        case 4653430:
                        case 4718966:
                        case 4784502:
                        case 4915574:
                        case 4981110:
                            ToolkitDev.writeMcu(new int[]{227, -50, 2, 2, 1});
                            ToolkitApp.threadSleep(50L);
                            ToolkitDev.writeMcu(new int[]{227, -50, 2, 2, 0});
                            break;
                        default:
                            HandlerAnalysis.keyEvent(8, 0);
                            HandlerAnalysis.keyEvent(8, 1);
                            break;
                    }
                }
                return;
            }
            // All other codes use the commandMapD table with the same press and release handling
            // as the other tables.
            int pressed = state & 0xff;
            if (pressed == 1) {
                if (index < this.commandMapD.length) {
                    HandlerAnalysis.keyEvent(this.commandMapD[index][1], 0);
                }
                return;
            }
            if (pressed == 0) {
                if (this.lastIndexD < this.commandMapD.length && this.lastIndexD != 255) {
                    HandlerAnalysis.keyEvent(this.commandMapD[this.lastIndexD][1], 1);
                }
                this.lastIndexD = 255;
            }
            return;
        }
        // Reached only for lockStates 19, 20 and 27.
        this.subCodeJ = code & 0xff;
        int index = 0;
        while (index < this.commandMapJ.length) {
            if (this.subCodeJ == this.commandMapJ[index][0]) {
                if (this.subCodeJ != 0) {
                    this.lastIndexJ = index;
                }
                break;
            }
            index++;
        }
        switch (this.subCodeJ) {
            // Codes 3 and 4 act on press only and map to keys 4 and 3 outside the radio app, or to
            // 67 and 68 when app 1 is active.
            case 3:
                if ((state & 0xff) == 1) {
                    if (DataMain.sAppId != 1) {
                        HandlerAnalysis.keyEvent(4, 0);
                        HandlerAnalysis.keyEvent(4, 1);
                    } else {
                        HandlerAnalysis.keyEvent(67, 0);
                        HandlerAnalysis.keyEvent(67, 1);
                    }
                }
                return;
            case 4:
                if ((state & 0xff) == 1) {
                    if (DataMain.sAppId != 1) {
                        HandlerAnalysis.keyEvent(3, 0);
                        HandlerAnalysis.keyEvent(3, 1);
                    } else {
                        HandlerAnalysis.keyEvent(68, 0);
                        HandlerAnalysis.keyEvent(68, 1);
                    }
                }
                return;
            case 9:
            case 10:
                if ((state & 0xff) == 1) {
                    // Codes 9 and 10 send key 26 when the phone state is 3 or 5, and key 18 in any
                    // other phone state.
                    int phoneState = DataBt.sPhoneState;
                    if (phoneState != 3 && phoneState != 5) {
                        HandlerAnalysis.keyEvent(18, 0);
                        HandlerAnalysis.keyEvent(18, 1);
                    } else {
                        HandlerAnalysis.keyEvent(26, 0);
                        HandlerAnalysis.keyEvent(26, 1);
                    }
                }
                return;
            default: {
                // Other codes use commandMapJ with the same press and release handling as the
                // other tables.
                int pressed = state & 0xff;
                if (pressed == 1) {
                    if (index < this.commandMapJ.length) {
                        HandlerAnalysis.keyEvent(this.commandMapJ[index][1], 0);
                    }
                    return;
                }
                if (pressed == 0) {
                    if (this.lastIndexJ < this.commandMapJ.length && this.lastIndexJ != 255) {
                        HandlerAnalysis.keyEvent(this.commandMapJ[this.lastIndexJ][1], 1);
                    }
                    this.lastIndexJ = 255;
                }
                return;
            }
        }
    }

    // Car settings reported by the vehicle.
    private void parseSettingsFrame(byte[] data, int offset) {
        // page selects the block of settings; first, second and third are the signed data bytes
        // that follow it. Any shift of a negative byte keeps sign bits, which the masks then
        // remove.
        byte page = data[offset + 2];
        byte first = data[offset + 3];
        int secondIndex = offset + 4;
        byte second = data[secondIndex];
        byte third = data[offset + 5];
        int lockState = CanBusState.lockState;
        // lockStates 19, 20 and 27 read only bit 5 of data byte 5 and ignore the page.
        if (lockState == 19 || lockState == 20 || lockState == 27) {
            CanbusFactory.sendParam(348, data[offset + 7] >> 5 & 1);
            return;
        }
        // The 44 to 76 lockState group has its own page layouts. It returns inside this switch and
        // never reaches the general table below.
        switch (lockState) {
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 76:
                switch (page & 0xff) {
                    case 0:
                        // The value is sent one lower, and 0 or a negative byte maps to 1. For
                        // example, first = 3 publishes 2, and first = 0 publishes 1.
                        CanbusFactory.sendParam(154, first > 0 ? first - 1 : 1);
                        return;
                    case 1:
                        CanbusFactory.sendParam(97, first & 1);
                        CanbusFactory.sendParam(98, first >> 1 & 3);
                        CanbusFactory.sendParam(100, first >> 3 & 1);
                        CanbusFactory.sendParam(101, first >> 4 & 3);
                        return;
                    case 16:
                        // Page 16 packs 20 settings as one-bit and two-bit fields across the three
                        // bytes, published in order as params 440 to 459.
                        CanbusFactory.sendParam(440, first >> 0 & 3);
                        CanbusFactory.sendParam(441, first >> 2 & 3);
                        CanbusFactory.sendParam(442, first >> 4 & 1);
                        CanbusFactory.sendParam(443, first >> 5 & 3);
                        CanbusFactory.sendParam(444, first >> 7 & 1);
                        CanbusFactory.sendParam(445, second >> 0 & 1);
                        CanbusFactory.sendParam(446, second >> 1 & 1);
                        CanbusFactory.sendParam(447, second >> 2 & 1);
                        CanbusFactory.sendParam(448, second >> 3 & 1);
                        CanbusFactory.sendParam(449, second >> 4 & 1);
                        CanbusFactory.sendParam(450, second >> 5 & 1);
                        CanbusFactory.sendParam(451, second >> 6 & 1);
                        CanbusFactory.sendParam(452, second >> 7 & 1);
                        CanbusFactory.sendParam(453, third >> 0 & 1);
                        CanbusFactory.sendParam(454, third >> 1 & 1);
                        CanbusFactory.sendParam(455, third >> 2 & 3);
                        CanbusFactory.sendParam(456, third >> 4 & 1);
                        CanbusFactory.sendParam(457, third >> 5 & 1);
                        CanbusFactory.sendParam(458, third >> 6 & 1);
                        CanbusFactory.sendParam(459, third >> 7 & 1);
                        return;
                    case 17:
                        CanbusFactory.sendParam(460, first >> 0 & 1);
                        CanbusFactory.sendParam(461, first >> 1 & 1);
                        CanbusFactory.sendParam(462, first >> 2 & 3);
                        CanbusFactory.sendParam(463, first >> 4 & 1);
                        CanbusFactory.sendParam(464, first >> 5 & 1);
                        CanbusFactory.sendParam(465, first >> 6 & 1);
                        CanbusFactory.sendParam(466, first >> 7 & 1);
                        CanbusFactory.sendParam(467, second >> 0 & 1);
                        CanbusFactory.sendParam(468, second >> 1 & 1);
                        CanbusFactory.sendParam(469, second >> 2 & 1);
                        CanbusFactory.sendParam(470, second >> 3 & 1);
                        CanbusFactory.sendParam(471, second >> 4 & 1);
                        CanbusFactory.sendParam(472, second >> 5 & 1);
                        CanbusFactory.sendParam(473, second >> 6 & 1);
                        return;
                    case 64:
                        // Page 64 here is a whole byte plus a nibble, not the 30/60/90 codes of
                        // the general page 64.
                        CanbusFactory.sendParam(474, first >> 0 & 0xff);
                        CanbusFactory.sendParam(475, second >> 0 & 0xf);
                        return;
                    case 80:
                        // Page 80 sends nibble pairs. Slots 402 and 403, which sendSettingValue
                        // compares against for items 216 and 217, come from the third byte.
                        CanbusFactory.sendParam(476, first >> 0 & 0xf);
                        CanbusFactory.sendParam(477, first >> 4 & 0xf);
                        CanbusFactory.sendParam(479, second >> 0 & 0xf);
                        CanbusFactory.sendParam(478, second >> 4 & 0xf);
                        CanbusFactory.sendParam(403, third >> 0 & 0xf);
                        CanbusFactory.sendParam(402, third >> 4 & 0xf);
                        return;
                    case 81:
                        // Page 81 holds ten two-bit fields over three bytes, published as params
                        // 480 to 489.
                        CanbusFactory.sendParam(480, first >> 0 & 3);
                        CanbusFactory.sendParam(481, first >> 2 & 3);
                        CanbusFactory.sendParam(482, first >> 4 & 3);
                        CanbusFactory.sendParam(483, first >> 6 & 3);
                        CanbusFactory.sendParam(484, second >> 0 & 3);
                        CanbusFactory.sendParam(485, second >> 2 & 3);
                        CanbusFactory.sendParam(486, second >> 4 & 3);
                        CanbusFactory.sendParam(487, second >> 6 & 3);
                        CanbusFactory.sendParam(488, third >> 0 & 3);
                        CanbusFactory.sendParam(489, third >> 2 & 3);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
        // General layout for all other lockStates.
        switch (page & 0xff) {
            case 0:
                // Page 0 also fills slot 417 from its second byte; sendSettingValue compares item
                // 14 against that slot.
                CanbusFactory.sendParam(154, first > 0 ? first - 1 : 1);
                CanbusFactory.sendParam(417, data[secondIndex] & 0xff);
                // page 0 also carries the fields of page 1
            case 1:
                CanbusFactory.sendParam(97, first & 1);
                CanbusFactory.sendParam(98, first >> 1 & 3);
                CanbusFactory.sendParam(99, first >> 3 & 1);
                CanbusFactory.sendParam(100, first >> 4 & 1);
                CanbusFactory.sendParam(101, first >> 5 & 3);
                CanbusFactory.sendParam(221, first >> 7 & 1);
                CanbusFactory.sendParam(360, second >> 0 & 3);
                CanbusFactory.sendParam(361, second >> 2 & 1);
                return;
            case 2:
                CanbusFactory.sendParam(377, first >> 0 & 1);
                return;
            case 3:
                CanbusFactory.sendParam(168, first & 1);
                return;
            case 16:
                CanbusFactory.sendParam(178, first & 1);
                return;
            case 48:
                CanbusFactory.sendParam(112, first & 1);
                CanbusFactory.sendParam(113, first >> 1 & 1);
                CanbusFactory.sendParam(114, first >> 2 & 1);
                CanbusFactory.sendParam(115, first >> 3 & 3);
                CanbusFactory.sendParam(116, first >> 5 & 1);
                CanbusFactory.sendParam(222, first >> 6 & 1);
                CanbusFactory.sendParam(117, first >> 7 & 1);
                CanbusFactory.sendParam(118, second & 1);
                CanbusFactory.sendParam(173, second >> 1 & 1);
                CanbusFactory.sendParam(119, second >> 2 & 1);
                CanbusFactory.sendParam(120, third & 1);
                CanbusFactory.sendParam(121, third >> 1 & 1);
                return;
            case 96:
                CanbusFactory.sendParam(378, first & 3);
                CanbusFactory.sendParam(379, first >> 2 & 3);
                CanbusFactory.sendParam(380, first >> 4 & 1);
                CanbusFactory.sendParam(381, first >> 5 & 1);
                CanbusFactory.sendParam(382, first >> 6 & 1);
                CanbusFactory.sendParam(386, first >> 7 & 1);
                CanbusFactory.sendParam(414, second >> 0 & 3);
                CanbusFactory.sendParam(415, second >> 2 & 3);
                return;
            case 144:
                CanbusFactory.sendParam(125, first & 3);
                return;
            case 176: {
                int level = first & 0xf;
                // The low nibble is capped at 8 before it is published; for example, 12 is
                // published as 8.
                CanbusFactory.sendParam(142, new int[]{level > 8 ? 8 : level});
                CanbusFactory.sendParam(143, first >> 4 & 1);
                CanbusFactory.sendParam(144, second & 0xf);
                return;
            }
            case 192:
                CanbusFactory.sendParam(145, first & 1);
                CanbusFactory.sendParam(146, first >> 1 & 1);
                CanbusFactory.sendParam(371, first >> 2 & 1);
                CanbusFactory.sendParam(147, second & 0xff);
                CanbusFactory.sendParam(218, second & 1);
                CanbusFactory.sendParam(223, second >> 1 & 1);
                CanbusFactory.sendParam(370, third & 0xff);
                return;
            case 208:
                CanbusFactory.sendParam(148, first & 1);
                CanbusFactory.sendParam(149, first >> 1 & 1);
                CanbusFactory.sendParam(150, first >> 2 & 1);
                CanbusFactory.sendParam(151, first >> 3 & 1);
                CanbusFactory.sendParam(152, first >> 4 & 1);
                CanbusFactory.sendParam(224, third >> 0 & 1);
                CanbusFactory.sendParam(225, third >> 1 & 1);
                CanbusFactory.sendParam(226, third >> 2 & 1);
                return;
            case 224:
                CanbusFactory.sendParam(311, first >> 0 & 1);
                CanbusFactory.sendParam(312, first >> 1 & 1);
                CanbusFactory.sendParam(313, first >> 2 & 1);
                CanbusFactory.sendParam(314, first >> 4 & 1);
                CanbusFactory.sendParam(315, first >> 5 & 1);
                CanbusFactory.sendParam(316, first >> 6 & 1);
                CanbusFactory.sendParam(317, second >> 0 & 1);
                CanbusFactory.sendParam(318, second >> 1 & 1);
                CanbusFactory.sendParam(319, second >> 2 & 1);
                CanbusFactory.sendParam(320, second >> 4 & 1);
                CanbusFactory.sendParam(321, second >> 5 & 1);
                CanbusFactory.sendParam(322, second >> 6 & 1);
                CanbusFactory.sendParam(389, third >> 0 & 1);
                CanbusFactory.sendParam(390, third >> 1 & 1);
                CanbusFactory.sendParam(391, third >> 2 & 1);
                CanbusFactory.sendParam(392, third >> 4 & 1);
                CanbusFactory.sendParam(393, third >> 5 & 1);
                CanbusFactory.sendParam(394, third >> 6 & 1);
                return;
            case 32:
                CanbusFactory.sendParam(171, first >> 7 & 1);
                // Bit 7 is a flag. The low seven bits turn 30, 60 and 90 back into levels 1, 2 and
                // 3, the inverse of sendSettingValue for items 32, 33 and 64; any other value
                // becomes 0.
                switch (first & 0x7f) {
                    case 30:
                        CanbusFactory.sendParam(102, 1);
                        break;
                    case 60:
                        CanbusFactory.sendParam(102, 2);
                        break;
                    case 90:
                        CanbusFactory.sendParam(102, 3);
                        break;
                    default:
                        CanbusFactory.sendParam(102, 0);
                        break;
                }
                CanbusFactory.sendParam(103, second >> 7 & 1);
                switch (second & 0x7f) {
                    case 30:
                        CanbusFactory.sendParam(104, 1);
                        break;
                    case 60:
                        CanbusFactory.sendParam(104, 2);
                        break;
                    case 90:
                        CanbusFactory.sendParam(104, 3);
                        break;
                    default:
                        CanbusFactory.sendParam(104, 0);
                        break;
                }
                CanbusFactory.sendParam(105, third & 1);
                CanbusFactory.sendParam(106, third >> 1 & 1);
                CanbusFactory.sendParam(107, third >> 2 & 1);
                CanbusFactory.sendParam(108, third >> 3 & 1);
                CanbusFactory.sendParam(109, third >> 4 & 1);
                CanbusFactory.sendParam(110, third >> 5 & 3);
                CanbusFactory.sendParam(111, third >> 7 & 1);
                return;
            case 33:
                CanbusFactory.sendParam(179, third >> 0 & 0xf);
                return;
            case 64:
                // Decodes 30/60/90 and 3/20/40 back into levels 1 to 3. Unknown values become 0.
                switch (first & 0xff) {
                    case 30:
                        CanbusFactory.sendParam(122, 1);
                        break;
                    case 60:
                        CanbusFactory.sendParam(122, 2);
                        break;
                    case 90:
                        CanbusFactory.sendParam(122, 3);
                        break;
                    default:
                        CanbusFactory.sendParam(122, 0);
                        break;
                }
                switch (second & 0xff) {
                    case 3:
                        CanbusFactory.sendParam(123, 1);
                        break;
                    case 20:
                        CanbusFactory.sendParam(123, 2);
                        break;
                    case 40:
                        CanbusFactory.sendParam(123, 3);
                        break;
                    default:
                        CanbusFactory.sendParam(123, 0);
                        break;
                }
                CanbusFactory.sendParam(124, third & 1);
                CanbusFactory.sendParam(198, third >> 1 & 1);
                return;
            case 65:
                // Same 3/20/40 decoding, but values that are not 0, 3, 20 or 40 send nothing, so
                // the previous param value stands.
                switch (first & 0xff) {
                    case 0:
                        CanbusFactory.sendParam(302, 0);
                        break;
                    case 3:
                        CanbusFactory.sendParam(302, 1);
                        break;
                    case 20:
                        CanbusFactory.sendParam(302, 2);
                        break;
                    case 40:
                        CanbusFactory.sendParam(302, 3);
                        break;
                    default:
                        break;
                }
                switch (second & 0xff) {
                    case 0:
                        CanbusFactory.sendParam(303, 0);
                        break;
                    case 3:
                        CanbusFactory.sendParam(303, 1);
                        break;
                    case 20:
                        CanbusFactory.sendParam(303, 2);
                        break;
                    case 40:
                        CanbusFactory.sendParam(303, 3);
                        break;
                    default:
                        break;
                }
                return;
            case 80:
                // The high nibble 1 to 3 gives 0 to 2, and anything else gives 3. The low nibble 1
                // to 3 is kept, and anything else gives 0.
                switch (first >> 4 & 0xf) {
                    case 1:
                        CanbusFactory.sendParam(174, 0);
                        break;
                    case 2:
                        CanbusFactory.sendParam(174, 1);
                        break;
                    case 3:
                        CanbusFactory.sendParam(174, 2);
                        break;
                    default:
                        CanbusFactory.sendParam(174, 3);
                        break;
                }
                switch (first & 0xf) {
                    case 1:
                        CanbusFactory.sendParam(175, 1);
                        break;
                    case 2:
                        CanbusFactory.sendParam(175, 2);
                        break;
                    case 3:
                        CanbusFactory.sendParam(175, 3);
                        break;
                    default:
                        CanbusFactory.sendParam(175, 0);
                        break;
                }
                CanbusFactory.sendParam(323, second >> 7 & 1);
                CanbusFactory.sendParam(401, second >> 0 & 0x1f);
                // Slots 402 and 403 are the thresholds that sendSettingValue compares against for
                // items 216 and 217.
                CanbusFactory.sendParam(402, third >> 4 & 0xf);
                CanbusFactory.sendParam(403, third >> 0 & 0xf);
                return;
            case 81:
                CanbusFactory.sendParam(404, first >> 0 & 0xff);
                return;
            case 160:
                CanbusFactory.sendParam(126, first & 1);
                CanbusFactory.sendParam(127, first >> 1 & 1);
                CanbusFactory.sendParam(128, first >> 2 & 1);
                CanbusFactory.sendParam(129, first >> 3 & 1);
                CanbusFactory.sendParam(130, first >> 4 & 1);
                CanbusFactory.sendParam(220, first >> 5 & 1);
                CanbusFactory.sendParam(131, first >> 6 & 3);
                CanbusFactory.sendParam(132, second & 3);
                CanbusFactory.sendParam(133, second >> 2 & 3);
                CanbusFactory.sendParam(134, second >> 4 & 1);
                CanbusFactory.sendParam(135, second >> 5 & 3);
                CanbusFactory.sendParam(136, second >> 7 & 1);
                CanbusFactory.sendParam(137, third & 3);
                CanbusFactory.sendParam(138, third >> 2 & 1);
                CanbusFactory.sendParam(139, third >> 3 & 1);
                CanbusFactory.sendParam(140, third >> 4 & 1);
                CanbusFactory.sendParam(219, third >> 5 & 1);
                CanbusFactory.sendParam(141, third >> 6 & 3);
                return;
            case 161:
                CanbusFactory.sendParam(211, first >> 6 & 3);
                CanbusFactory.sendParam(212, first >> 3 & 1);
                CanbusFactory.sendParam(213, first >> 0 & 3);
                CanbusFactory.sendParam(214, second >> 6 & 3);
                CanbusFactory.sendParam(215, second >> 4 & 3);
                CanbusFactory.sendParam(216, second >> 2 & 3);
                CanbusFactory.sendParam(324, third >> 7 & 1);
                CanbusFactory.sendParam(325, third >> 6 & 1);
                CanbusFactory.sendParam(326, third >> 5 & 1);
                return;
            default:
                return;
        }
    }

    // Climate frame of the variants that send it on command 85.
    private void parseClimateFrame(byte[] data, int offset) {
        // lockStates other than 10, 62 and 63 read fourteen raw bytes into params 258 to 271.
        // Those three states instead decode a climate layout into the same params that command 33
        // uses.
        int lockState = CanBusState.lockState;
        if (lockState != 10 && lockState != 62 && lockState != 63) {
            CanbusFactory.sendParam(258, data[offset + 2] & 0xff);
            CanbusFactory.sendParam(259, data[offset + 3] & 0xff);
            CanbusFactory.sendParam(260, data[offset + 4] & 0xff);
            CanbusFactory.sendParam(261, data[offset + 5] & 0xff);
            CanbusFactory.sendParam(262, data[offset + 6] & 0xff);
            CanbusFactory.sendParam(263, data[offset + 7] & 0xff);
            CanbusFactory.sendParam(264, data[offset + 8] & 0xff);
            CanbusFactory.sendParam(265, data[offset + 9] & 0xff);
            CanbusFactory.sendParam(266, data[offset + 10] & 0xff);
            CanbusFactory.sendParam(267, data[offset + 11] & 0xff);
            CanbusFactory.sendParam(268, data[offset + 12] & 0xff);
            CanbusFactory.sendParam(269, data[offset + 13] & 0xff);
            CanbusFactory.sendParam(270, data[offset + 14] & 0xff);
            CanbusFactory.sendParam(271, data[offset + 15] & 0xff);
            return;
        }
        int leftIndex = offset + 2;
        int rightIndex = offset + 3;
        // The reverse-temperature property swaps which side each byte feeds. In both cases, byte
        // 16 is published as -2 and byte 80 as -3, and any other value is published unchanged.
        if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
            if ((data[leftIndex] & 0xff) == 16) {
                CanbusFactory.sendParam(28, -2);
            } else if ((data[leftIndex] & 0xff) == 80) {
                CanbusFactory.sendParam(28, -3);
            } else {
                CanbusFactory.sendParam(28, data[leftIndex] & 0xff);
            }
            if ((data[rightIndex] & 0xff) == 16) {
                CanbusFactory.sendParam(27, -2);
            } else if ((data[rightIndex] & 0xff) == 80) {
                CanbusFactory.sendParam(27, -3);
            } else {
                CanbusFactory.sendParam(27, data[rightIndex] & 0xff);
            }
        } else {
            if ((data[leftIndex] & 0xff) == 16) {
                CanbusFactory.sendParam(27, -2);
            } else if ((data[leftIndex] & 0xff) == 80) {
                CanbusFactory.sendParam(27, -3);
            } else {
                CanbusFactory.sendParam(27, data[leftIndex] & 0xff);
            }
            if ((data[rightIndex] & 0xff) == 16) {
                CanbusFactory.sendParam(28, -2);
            } else if ((data[rightIndex] & 0xff) == 80) {
                CanbusFactory.sendParam(28, -3);
            } else {
                CanbusFactory.sendParam(28, data[rightIndex] & 0xff);
            }
        }
        int modeIndex = offset + 4;
        int windowFlow;
        int faceFlow;
        int footFlow;
        // The high nibble selects the airflow: 1 is face, 2 is face and feet, 3 is feet, 4 is
        // window and feet, 5 is window and face, 6 is window, and 7 is all three. Any other value
        // clears all three.
        switch (data[modeIndex] >> 4 & 0xf) {
            case 1:
                windowFlow = 0;
                footFlow = 0;
                faceFlow = 1;
                break;
            case 2:
                windowFlow = 0;
                faceFlow = 1;
                footFlow = faceFlow;
                break;
            case 3:
                windowFlow = 0;
                faceFlow = 0;
                footFlow = 1;
                break;
            case 4:
                faceFlow = 0;
                windowFlow = 1;
                footFlow = 1;
                break;
            case 5:
                footFlow = 0;
                windowFlow = 1;
                faceFlow = 1;
                break;
            case 6:
                faceFlow = 0;
                footFlow = 0;
                windowFlow = 1;
                break;
            case 7:
                windowFlow = 1;
                faceFlow = windowFlow;
                footFlow = faceFlow;
                break;
            default:
                windowFlow = 0;
                faceFlow = windowFlow;
                footFlow = faceFlow;
                break;
        }
        CanbusFactory.sendParam(18, windowFlow);
        CanbusFactory.sendParam(19, faceFlow);
        CanbusFactory.sendParam(20, footFlow);
        CanbusFactory.sendParam(21, data[modeIndex] >> 0 & 0xf);
        int seatIndex = offset + 5;
        // Four two-bit seat levels, published in the order 29, 31, 30, 32 from the lowest bit pair
        // up.
        CanbusFactory.sendParam(29, new int[]{data[seatIndex] >> 0 & 3});
        CanbusFactory.sendParam(31, data[seatIndex] >> 2 & 3);
        CanbusFactory.sendParam(30, data[seatIndex] >> 4 & 3);
        CanbusFactory.sendParam(32, data[seatIndex] >> 6 & 3);
        int flagIndex = offset + 6;
        // Flags for params 13, 11 and 62 come from bits 0 to 2, and params 65 and 16 from bits 5
        // and 6. The next byte's low two bits become param 12.
        CanbusFactory.sendParam(13, new int[]{data[flagIndex] >> 0 & 1});
        CanbusFactory.sendParam(11, data[flagIndex] >> 1 & 1);
        CanbusFactory.sendParam(62, data[flagIndex] >> 2 & 1);
        CanbusFactory.sendParam(65, data[flagIndex] >> 5 & 1);
        CanbusFactory.sendParam(16, data[flagIndex] >> 6 & 1);
        CanbusFactory.sendParam(12, data[offset + 7] >> 0 & 3);
    }

    @Override
    public void onRelease() {
        // Removes every listener or tick that any branch of onInit may have attached. This runs
        // whatever the lockState or lastSource was, so listeners never attached are also passed to
        // removeNotify.
        HandlerAnalysis.remove1STick(this.appIdWatcher);
        HandlerAnalysis.remove1STick(this.modeCommandSender);
        EventRadio.NE_RADIO_FREQ.removeNotify(this.appIdWatcher);
        EventMain.NE_APP_ID.removeNotify(this.appIdWatcher);
        EventMain.NE_PLAY_TIME.removeNotify(this.appIdWatcher);
        EventMain.NE_PLAY_TRACK.removeNotify(this.appIdWatcher);
        CanbusFactory.removeFromQueueH(this.fourCameraSender);
        HandlerAnalysis.remove1STick(this.countdownTask);
        EventMain.NE_ACC_ON.removeNotify(this.resetCountdownTask);
        // The same NE_ID3_TITLE notifier is used to remove both btDeviceNameSender and
        // deviceNameSender, since onInit attached one or the other depending on lockState.
        NotifyEvent queueO = EventMain.NE_ID3_TITLE;
        queueO.removeNotify(this.btDeviceNameSender);
        NotifyEvent numberQueue = BtNotifiers.numberNotifier;
        numberQueue.removeNotify(this.btPairingNameSender);
        CanbusFactory.removeFromQueueJ(this.dateTimeSender);
        queueO.removeNotify(this.deviceNameSender);
        EventMain.NE_ID3_ARTIST.removeNotify(this.phoneNameSender);
        EventMain.NE_APP_ID.removeNotify(this.phoneNameSender);
        EventUtil.NE_GPS_ANGLE.removeNotify(this.directionSender);
        HandlerAnalysis.remove1STick(this.parkingStateSender);
        BtNotifiers.phoneStateNotifier.removeNotify(this.playTimeSender);
        EventRadio.NE_RADIO_RDS.removeNotify(this.clockSender);
        numberQueue.removeNotify(this.titleSender);
        BtNotifiers.durationNotifier.removeNotify(this.playTimeSender);
        BtNotifiers.deviceNotifier.removeNotify(this.artistSender);
        EqChannels.timerE.removeNotify(this.mediaSender);
        EqChannels.timerD.removeNotify(this.mediaSender);
        EventMain.NE_PLAY_STATUS.removeNotify(this.mediaSender);
        EventUtil.NE_GPS_ALTITUDE.removeNotify(this.brightnessSender);
        EventUtil.NE_GPS_LONGITUDE.removeNotify(this.zoomSender);
        EventUtil.NE_GPS_LATITUDE.removeNotify(this.scaleSender);
        EqChannels.timerT.removeNotify(this.soundModeSender);
        EqChannels.spanQueue.removeNotify(this.voiceAudioNotify);
        // Ends with the volume UI suppressed, the same state that the extended lockStates without
        // keyMode 1 set in onInit.
        if (ObjApp.getUiVol() != null) {
            ObjApp.getUiVol().setSuppressed(true);
        }
    }

    @Override
    public void onReceive(byte[] data) {
        // Logs every non-null chunk, including an empty one, before the empty check below.
        if (data != null) {
            ObjApp.getMsgView().log(LogType.CANBUS, "OBD Rcv--> " + Print.hex(data, 0, data.length));
        }
        // A null or empty chunk sleeps 100 ms on the calling thread, which slows down a reader
        // that keeps returning nothing.
        if (data == null || data.length <= 0) {
            ToolkitApp.threadSleep(100L);
            return;
        }
        // When the chunk does not fit, all buffered bytes, the scan position and any pending
        // partial frame are discarded before the copy.
        if (this.bufferLength + data.length > 1024) {
            this.bufferLength = 0;
            this.frameStart = 0;
            this.frameEnd = 0;
        }
        System.arraycopy(data, 0, this.receiveBuffer, this.bufferLength, data.length);
        this.bufferLength += data.length;
        // Completes a frame whose checksum index was saved by an earlier call; until enough bytes
        // arrive, it returns with the state untouched.
        if (this.frameEnd != 0) {
            // a frame was cut off by the previous chunk and now starts at index 0
            if (this.frameEnd >= this.bufferLength) {
                return;
            }
            // Checksum covers the command byte through the last payload byte: their byte sum XOR
            // 0xff must equal the byte at frameEnd.
            byte checksum = this.receiveBuffer[1];
            for (int k = 2; k < this.frameEnd; k++) {
                checksum += this.receiveBuffer[k];
            }
            if ((byte) (checksum ^ 0xff) == this.receiveBuffer[this.frameEnd]) {
                parseFrame(this.receiveBuffer, 1, this.frameEnd - 1);
                // A single 0xFF byte is written back to the bus after each frame that passes its
                // checksum.
                DataDev.SERIAL_CANBUS.write(new byte[]{-1});
                // Scanning resumes after the checksum byte. On a checksum failure, scanning
                // restarts at index 1, skipping only the start byte at index 0.
                this.frameStart = this.frameEnd + 1;
            } else {
                this.frameStart = 1;
            }
            this.frameEnd = 0;
        }
        // A frame header needs three bytes, the start, command and length, so scanning stops two
        // bytes before the end.
        int limit = this.bufferLength - 2;
        int position;
        while (true) {
            position = this.frameStart;
            if (position >= limit) {
                break;
            }
            // 46 marks a frame start. Any other byte is skipped, and the compaction below drops
            // skipped bytes.
            if (this.receiveBuffer[position] == 46) {
                // The checksum index is the start position + 3 + the length byte. For example, the
                // frame 46, 7, 1, 5, cs at position 0 has its checksum at 0 + 3 + 1 = 4.
                int end = (this.receiveBuffer[position + 2] & 0xff) + (position + 3);
                this.frameEnd = end;
                // The checksum byte has not arrived yet. The index is stored relative to the frame
                // start, and the loop stops so the frame is moved to index 0 below.
                if (end >= this.bufferLength) {
                    this.frameEnd = end - position;
                    break;
                }
                // Sums the command byte through the last payload byte. For example, 7 + 1 + 5 =
                // 13, and 13 ^ 0xff = 242 (-14 as a byte) is the checksum expected at index 4.
                byte checksum = this.receiveBuffer[position + 1];
                for (int k = position + 2; k < this.frameEnd; k++) {
                    checksum += this.receiveBuffer[k];
                }
                // On a match, the frame is parsed from its command byte on, with length equal to
                // the length byte + 2. On a mismatch, the scan moves on by one byte to
                // resynchronize.
                if ((byte) (checksum ^ 0xff) == this.receiveBuffer[this.frameEnd]) {
                    int start = this.frameStart;
                    parseFrame(this.receiveBuffer, start + 1, this.frameEnd - start - 1);
                    DataDev.SERIAL_CANBUS.write(new byte[]{-1});
                    // Set to the checksum index, and the frameStart++ below then moves past it.
                    this.frameStart = this.frameEnd;
                }
                this.frameEnd = 0;
            }
            this.frameStart++;
        }
        // Moves the unscanned tail, including any partial frame, to the front of the buffer, so
        // frameEnd and the next scan are relative to index 0. When nothing was consumed, the
        // buffer is left as it is.
        if (position != 0) {
            int bytesRemaining = this.bufferLength - position;
            this.bufferLength = bytesRemaining;
            if (bytesRemaining != 0) {
                byte[] buffer = this.receiveBuffer;
                System.arraycopy(buffer, position, buffer, 0, bytesRemaining);
            }
            this.frameStart = 0;
        }
    }

    /**
     * True for lockStates 21 to 26, 28 to 33, 35 to 61 and 65 to 83, which leaves out 27, 34 and
     * 62 to 64. It selects the radar decoders, the temperature formula and the setting paths that
     * are used elsewhere.
     */
    public final boolean isExtendedMode() {
        int lockState = CanBusState.lockState;
        return lockState == 21 || lockState == 22 || lockState == 23 || lockState == 24 || lockState == 25 || lockState == 26 || lockState == 28 || lockState == 29 || lockState == 30
                || lockState == 31 || lockState == 32 || lockState == 33 || lockState == 35 || lockState == 36 || lockState == 37 || lockState == 38 || lockState == 39
                || lockState == 77 || lockState == 78 || lockState == 40 || lockState == 41 || lockState == 42 || lockState == 43 || lockState == 44 || lockState == 45
                || lockState == 46 || lockState == 47 || lockState == 48 || lockState == 49 || lockState == 50 || lockState == 51 || lockState == 52 || lockState == 53
                || lockState == 54 || lockState == 55 || lockState == 56 || lockState == 57 || lockState == 58 || lockState == 59 || lockState == 60 || lockState == 61
                || lockState == 65 || lockState == 66 || lockState == 67 || lockState == 68 || lockState == 69 || lockState == 70 || lockState == 71 || lockState == 72
                || lockState == 73 || lockState == 74 || lockState == 75 || lockState == 76 || lockState == 77 || lockState == 78 || lockState == 79 || lockState == 80
                || lockState == 81 || lockState == 82 || lockState == 83;
    }

    /**
     * Builds a fixed 35-entry array with the name starting at index 4; unused entries stay 0. At
     * most 15 characters are used. Type 1 puts one char per entry, and type 2 puts each code point
     * as two big-endian bytes; for example, 'A' becomes 0, 65.
     */
    public void sendBluetoothName(int type, String name) {
        int[] param = new int[35];
        param[0] = 227;
        param[1] = 203;
        param[2] = 32;
        param[3] = type;
        // Limiting the name to 15 characters keeps type 2's two bytes per character within the 35
        // entries, since index 4 + 2 * 14 + 1 = 33.
        int nameLen = name.length() > 15 ? 15 : name.length();
        if (type == 1) {
            char[] ch = name.toCharArray();
            for (int i = 0; i < nameLen; i++)
                param[i + 4] = ch[i];
        } else if (type == 2) {
            for (int i = 0; i < nameLen; i++) {
                int ch = name.codePointAt(i);
                int index = i << 1;
                param[index + 4] = (ch >> 8) & 255;
                param[index + 5] = ch & 255;
            }
        }
        ToolkitDev.writeMcu(param);
    }

    /**
     * Sends up to 30 characters as two little-endian bytes each after a fixed 16 byte, and a null
     * text becomes two spaces. For example, "AB" gives length byte 2 * 2 + 1 = 5 and the array
     * 227, type, 5, 16, 65, 0, 66, 0.
     */
    public final void sendTextFrame(byte type, String text) {
        if (text == null) {
            text = "  ";
        }
        int length = text.length();
        if (length > 30) {
            length = 30;
        }
        int payloadLength = (length * 2) + 1;
        int[] buffer = new int[(payloadLength + 3)];
        buffer[0] = 227;
        buffer[1] = type;
        buffer[2] = payloadLength;
        buffer[3] = 16;
        for (int i = 0; i < length; i++) {
            int cp = text.codePointAt(i);
            int index = i << 1;
            buffer[index + 4] = cp & 255;
            buffer[index + 5] = (cp >> 8) & 255;
        }
        ToolkitDev.writeMcu(buffer);
    }

    /**
     * Starts the drive-mode activity only when it is not already in front. 268435456 is
     * Intent.FLAG_ACTIVITY_NEW_TASK, which Android requires when an activity is started from the
     * application context.
     */
    public final void startDriveModeActivity() {
        if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.xp.ziyouguang.PAJeepDriveMode")) {
            Intent intent = new Intent();
            intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.xp.ziyouguang.PAJeepDriveMode");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.setFlags(268435456);
            App.getInstance().startActivity(intent);
        }
    }

    /**
     * Same launch pattern for the off-road activity, used by key code 64 in parseKeyFrame.
     */
    public final void startOffRoadActivity() {
        if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.xp.ziyouguang.PAJeepOffRoadIndexAct")) {
            Intent intent = new Intent();
            intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.xp.ziyouguang.PAJeepOffRoadIndexAct");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.setFlags(268435456);
            App.getInstance().startActivity(intent);
        }
    }

    /**
     * Same launch pattern for the race-options activity, shared by key codes 65 and 67.
     */
    public final void startRaceOptionsActivity() {
        if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.xp.ziyouguang.PAJeepRaceOptionsIndexAct")) {
            Intent intent = new Intent();
            intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.xp.ziyouguang.PAJeepRaceOptionsIndexAct");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.setFlags(268435456);
            App.getInstance().startActivity(intent);
        }
    }

    @Override
    public void register(IModuleCallback request, int mask, int value) {
        // Replies to a registration at once with the current value of
        // CanbusState.slotValues[mask]. Masks outside 0 to 513 get no reply.
        if (mask >= 0 && mask < 514) {
            ModuleCallbackList.update(request, mask, CanbusState.slotValues[mask]);
        }
    }

    /**
     * Same launch pattern for the radio activity that command 16 opens for lockStates 52 to 59, 61
     * and 75.
     */
    public final void startXmRadioActivity() {
        if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.xp.ziyouguang.PAFordXMRadioAct")) {
            Intent intent = new Intent();
            intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.xp.ziyouguang.PAFordXMRadioAct");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.setFlags(268435456);
            App.getInstance().startActivity(intent);
        }
    }

    @Override
    public ModuleObject get(int messageId, int[] parameters, float[] floatParameters, String[] stringParameters) {
        // Every get request returns null, whatever the message id.
        return null;
    }

    // No file of the tree holds this; written from its callers.
    private static final class RadarData {
        static void update() {
        }
    }
}
