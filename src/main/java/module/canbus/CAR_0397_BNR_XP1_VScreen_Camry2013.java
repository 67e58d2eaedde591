/*
 * Drives a CAN adapter over a serial link. onReceive reassembles incoming bytes into frames that
 * start with 0x2E and end in an inverted sum, and hands valid ones to handleFrame. onHandle
 * decodes typed frames into numbered parameters, key presses, radar, climate and trip values,
 * published through CanbusFactory and HandlerMain. Outgoing traffic comes from cmd, cmdAirToCanbus
 * and the Runnables built in the constructor; in() subscribes them according to the model codes in
 * CanBusState, and out() must unsubscribe them. Volume, tone and balance sync compare values
 * reported in frame 49 with targets from DataSound, and send throttled steps through the shared
 * DelayedSender map that init() fills.
 */
package module.canbus;

import module.sound.DataSound;

import app.canbus.BaseModule;

import android.content.Intent;
import android.os.SystemProperties;

import app.App;

import app.bluetooth.BtNotifiers;
import app.bluetooth.BtState;
import module.bt.DataBt;

import module.canbus.CanbusBase;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;

import util.JumpPage;
import util.IReceiver;
import util.Print;
import util.ToolkitMath;
import util.HandlerNotRemove;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import util.ConcurrentSparseArray;
import util.EventUtil;
import util.Utils;

import app.DataApp;
import app.ToolkitApp;
import app.ObjApp;

import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;

import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;

import ui.DebugView;

import dev.DataDev;
import dev.ToolkitDev;

import module.sound.EventSound;
import module.radio.DataRadio;
import module.radio.EventRadio;

import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;


import util.log.LogType;

public class CAR_0397_BNR_XP1_VScreen_Camry2013 extends BaseModule implements IReceiver {
    /**
     * Bit 2 of frame 50's first data byte, kept as 0 or 1. While it is 1, cmd id 1005 translates
     * its mode choice into command 33. It is static, so every instance shares it.
     */
    public static int flagA;
    /**
     * Bit 3 of the same byte. It is published as parameter 1013 and passed to setArmBackCar while
     * the bus is enabled. It must be set before cmd id 1005 with value 4 sends command 32.
     */
    public static int flagB;
    /**
     * Set only through setInputLevel, which also persists it under preference key 1; in() restores
     * it for lock code 39. A nonzero value lets frame 82 switch the right camera for lastSource
     * 2556301.
     */
    public static int inputLevel;
    /**
     * Volume the adapter last reported: frame 49 byte 5, clamped to 0..63. sendCountLocked moves
     * one step from this value toward targetVolume, so progress depends on the adapter reporting
     * the new level back.
     */
    public static int currentVolume;
    /**
     * Goal volume written by vol2Ic and periodicTask from the host volume, clamped to 0..36.
     */
    public static int targetVolume;
    /**
     * currentLevel and currentFront are the high nibbles of frame 49 bytes 3 and 4, and
     * currentRear is the low nibble of byte 3. All are clamped to 2..12, the same range levelsA
     * produces, and periodicTask compares them with targetLevel, frontLevel and rearLevel.
     */
    public static int currentLevel;
    public static int currentFront;
    public static int currentRear;
    /**
     * Tone targets set by eq2Ic. They are sent as commands 4, 6 and 5 by sendToneFlagLocked,
     * sendFrontFlagLocked and sendRightFlagLocked.
     */
    public static int targetLevel;
    public static int frontLevel;
    public static int rearLevel;
    /**
     * currentTreble and currentFade are the high and low nibbles of frame 49 byte 2, clamped to
     * 0..14, the range levelsB produces. They pair with trebleLevel and rearFade.
     */
    public static int currentTreble;
    public static int currentFade;
    /**
     * Balance and fade targets from field2Ic, sent as commands 1 and 2 by sendSourceLevelLocked
     * and sendRearFlagLocked.
     */
    public static int trebleLevel;
    public static int rearFade;
    public static final int[] emptyLevels = {};
    /**
     * Maps an EQ index 0..10 to an adapter level 2..12 by adding 2. eq2Ic halves the gain first,
     * so gain 7 gives index 3 and level 5.
     */
    public static final int[] levelsA = {2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
    /**
     * Seventeen entries for indices 0..16, with both ends repeated so the output stays within
     * 0..14. Balance 8 gives 7; 0 and 1 both give 0; 15 and 16 both give 14.
     */
    public static final int[] levelsB = {0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 14};
    /**
     * Static map from command id (1, 2, 4, 5, 6, 7) to its DelayedSender, filled by init().
     * sendCommand drops any value whose id has no entry, so sync sends do nothing until init() has
     * run.
     */
    public static final ConcurrentSparseArray<DelayedSender> throttleMap = new ConcurrentSparseArray<>();
    /**
     * Row of keyTable, or of panelKeyTable for frame 100, matched by the last press. 255 means no
     * press is pending, so a release without a recorded press sends no key-up.
     */
    public int activeKeyIndex = 255;
    /**
     * Same role for KeyCanKeyTable, which frame 32 uses when lockState is 32.
     */
    public int TemCanKey = 255;
    /**
     * Row of keyTableAlt matched by frame 16; reset to 255 after the default branch sends its key.
     */
    public int keyIndex;
    /**
     * Accumulates serial bytes for onReceive. Unconsumed bytes are moved to the front after every
     * call, so a partial frame always starts at index 0. rxLength counts valid bytes, rxScanPos is
     * the scan cursor, and a nonzero rxFrameEnd is the checksum index of a frame still waiting for
     * its tail.
     */
    public final byte[] rxBuffer = new byte[1024];
    public int rxLength = 0;
    public int rxScanPos = 0;
    public int rxFrameEnd = 0;
    /**
     * Set once a frame 49 arrives through onReceive and handleFrame. From then on onHandle ignores
     * frame 49, and several level commands skip their direct MCU write.
     */
    public boolean hasDisplayInfo = false;
    /**
     * Level remembered when key 135 mutes on models 93..104 without display info. The next short
     * press restores it and clears it.
     */
    public int savedValue = 0;
    /**
     * Last accepted rows for parameters 105 and 134. Each slot keeps the row for which
     * CanbusFactory.sendCommand returned true, and register replays all slots to a new client.
     */
    public int[][] levelTables = new int[5][];
    public int[][] lightTables = new int[15][];
    /**
     * Preferences named after this class's simple name; key 1 stores the input level written by
     * setInputLevel.
     */
    public SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    public final int version;
    public int currentKey;
    /**
     * Set when key 7 or 135 reports state 2 (held). The following state 0 then only clears it, so
     * a hold never also fires the short-press key.
     */
    public boolean suspended;
    /**
     * State byte last seen for key 7 or 135. A repeated identical state is ignored, so only
     * transitions act.
     */
    public int lastFlag;
    /**
     * Rows of {adapter key code, host key code}, searched linearly. keyTable serves frame 32,
     * KeyCanKeyTable serves frame 32 when lockState is 32, panelKeyTable serves frame 100 and
     * keyTableAlt serves frame 16.
     */
    public int[][] keyTable;
    public int CanKey;
    public int[][] KeyCanKeyTable;
    public int[][] panelKeyTable;
    public int lastKey;
    public int[][] keyTableAlt;
    /**
     * Bit 3 of frame 17 byte 2. A change to 1 leaves the CarCDAct page for the car UI, and a
     * change to 0 returns to it. Frame 16 key 10 also uses it to choose between the two.
     */
    public int reverseState;
    public boolean hasBit;
    public Runnable countTask;
    /**
     * Set once frame 125 sub-type 8 has called initTrack; after that, frame 41 no longer calls
     * updateTrack.
     */
    public boolean installed;
    public Runnable sendMode;
    public Runnable sendLatitude;
    public Runnable sendLongitude;
    public Runnable sendSource;
    public Runnable sendTitle;
    public Runnable sendArtist;
    public Runnable sendUnit;
    public Runnable sendPanel;
    public float heading;
    /**
     * lastSector starts at 255, which no sector equals, so the first heading is always sent. Both
     * the 8-sector and the 24-sector modes share it.
     */
    public int lastSector;
    public int sector;
    public Runnable announceHelper;
    public Runnable sendMediaKey;
    public Runnable sendDisplayOff;
    /**
     * Countdown read by retryLauncher. radioRefresh sets it to 5, and the launcher resets it to 5
     * when it expires.
     */
    public byte retryCount;
    public Runnable radioRefresh;
    public Runnable retryLauncher;
    /**
     * Counts cmd id 42 calls whose first value is 2 and publishes 1, 2, 3 as parameter 213,
     * wrapping to 0 after 3.
     */
    public int sendCounter;
    /**
     * At 100 or below, periodicTask does work on every run. Above 100, every (updateDivisor /
     * 100)-th run returns early; for example, 300 gives two working runs, then one skipped.
     */
    public int updateDivisor;
    public Runnable periodicTask;
    public int tickCount;

    /**
     * Builds the Runnables that in() registers with notifiers and queues and out() removes.
     * Because both methods pass the same field objects, these fields must not be reassigned while
     * subscribed.
     */
    public CAR_0397_BNR_XP1_VScreen_Camry2013() {
        version = 1;
        currentKey = 0;
        suspended = false;
        lastFlag = 0;
        keyTable = new int[][]{};
        CanKey = 0;
        KeyCanKeyTable = new int[][]{};
        panelKeyTable = new int[][]{};
        lastKey = 0;
        keyTableAlt = new int[][]{};
        reverseState = 0;
        hasBit = false;
        // Subscribed to host volume changes in in(); each change moves the adapter volume one
        // step.
        countTask = new Runnable() {
            @Override
            public void run() {
                sendCountLocked();
            }
        };
        installed = false;
        // Publishes GPS speed as parameter 207; in() ties it to the altitude notifier.
        sendMode = new Runnable() {
            @Override
            public void run() {
                CanbusFactory.sendParam(207, DataMain.sGpsSpeed);
            }
        };
        sendLatitude = new Runnable() {
            @Override
            public void run() {
                // Latitude in degrees times 10000, truncated toward zero: 31.23456 becomes 312345.
                // sendLongitude uses the same scaling for parameter 209.
                CanbusFactory.sendParam(208, (int) (DataMain.sGpsLatitude * 10000.0));
            }
        };
        sendLongitude = new Runnable() {
            @Override
            public void run() {
                CanbusFactory.sendParam(209, (int) (DataMain.sGpsLongitude * 10000.0));
            }
        };
        sendSource = new Runnable() {
            @Override
            public void run() {
                int state = DataBt.sPhoneState;
                // Phone state 3 maps to 3, 4 to 1, 5 to 2 and anything else to 0. The code goes
                // out with the phone number through sendSourceString2.
                int code = state != 3 ? state != 4 ? state != 5 ? 0 : 2 : 1 : 3;
                sendSourceString2(code, DataBt.sPhoneNumber);
            }
        };
        sendTitle = new Runnable() {
            @Override
            public void run() {
                sendDisplayLine((byte) 112, DataMain.sId3Title);
            }
        };
        sendArtist = new Runnable() {
            @Override
            public void run() {
                sendDisplayLine((byte) 113, DataMain.sId3Artist);
            }
        };
        sendUnit = new Runnable() {
            @Override
            public void run() {
                String text = DataRadio.sRdsText;
                if (text == null) {
                    sendDisplayLine((byte) 112, "----");
                } else {
                    sendDisplayLine((byte) 112, text);
                }
            }
        };
        sendPanel = new Runnable() {
            @Override
            public void run() {
                // Queued at entry and run on every app change, so the adapter learns the current
                // source.
                sendAudioState();
            }
        };
        heading = 0.0F;
        lastSector = 255;
        sector = 255;
        announceHelper = new Runnable() {
            @Override
            public void run() {
                heading = DataMain.sGpsAngle;
                // Models 42..78, 87 and 88 use eight sectors, with 0 at south and 4 at north. All
                // others use 24 sectors with 0 at north. For example, heading 100 gives sector 6
                // in the first mode and 7 in the second.
                int type = CanBusState.lockState;
                if (type >= 42 && type <= 78 || type == 87 || type == 88) {
                    // eight compass sectors of 45 degrees
                    if (heading <= 22.5 && heading >= 0.0F
                            || heading >= 337.5 && heading <= 360.0F) {
                        sector = 4;
                    } else if (heading > 22.5 && heading < 67.5) {
                        sector = 5;
                    } else if (heading >= 67.5 && heading <= 112.5) {
                        sector = 6;
                    } else if (heading > 112.5 && heading < 157.5) {
                        sector = 7;
                    } else if (heading >= 157.5 && heading <= 202.5) {
                        sector = 0;
                    } else if (heading > 202.5 && heading < 247.5) {
                        sector = 1;
                    } else if (heading >= 247.5 && heading <= 292.5) {
                        sector = 2;
                    } else if (heading > 292.5 && heading < 337.5) {
                        sector = 3;
                    } else {
                        sector = 4;
                    }
                    // Only a change of sector is written, so small heading changes inside one
                    // sector cause no traffic.
                    if (sector != lastSector) {
                        ToolkitDev.writeMcu(227, 131, 2, 48, sector);
                        lastSector = sector;
                    }
                } else {
                    // twenty-four compass sectors of 15 degrees
                    if (heading <= 7.5 && heading >= 0.0F
                            || heading >= 352.5 && heading <= 360.0F) {
                        sector = 0;
                    } else if (heading > 7.5 && heading < 22.5) {
                        sector = 1;
                    } else if (heading >= 22.5 && heading <= 37.5) {
                        sector = 2;
                    } else if (heading > 37.5 && heading < 52.5) {
                        sector = 3;
                    } else if (heading >= 52.5 && heading <= 67.5) {
                        sector = 4;
                    } else if (heading > 67.5 && heading < 82.5) {
                        sector = 5;
                    } else if (heading >= 82.5 && heading <= 97.5) {
                        sector = 6;
                    } else if (heading > 97.5 && heading < 112.5) {
                        sector = 7;
                    } else if (heading > 112.5 && heading < 127.5) {
                        sector = 8;
                    } else if (heading > 127.5 && heading < 142.5) {
                        sector = 9;
                    } else if (heading > 142.5 && heading < 157.5) {
                        sector = 10;
                    } else if (heading > 157.5 && heading < 172.5) {
                        sector = 11;
                    } else if (heading > 172.5 && heading < 187.5) {
                        sector = 12;
                    } else if (heading > 187.5 && heading < 202.5) {
                        sector = 13;
                    } else if (heading > 202.5 && heading < 217.5) {
                        sector = 14;
                    } else if (heading > 217.5 && heading < 232.5) {
                        sector = 15;
                    } else if (heading > 232.5 && heading < 247.5) {
                        sector = 16;
                    } else if (heading > 247.5 && heading < 262.5) {
                        sector = 17;
                    } else if (heading > 262.5 && heading < 277.5) {
                        sector = 18;
                    } else if (heading > 277.5 && heading < 292.5) {
                        sector = 19;
                    } else if (heading > 292.5 && heading < 307.5) {
                        sector = 20;
                    } else if (heading > 307.5 && heading < 322.5) {
                        sector = 21;
                    } else if (heading > 322.5 && heading < 337.5) {
                        sector = 22;
                    } else if (heading > 337.5 && heading < 352.5) {
                        sector = 23;
                    } else {
                        sector = 0;
                    }
                    // The 24-sector mode also publishes the raw angle as parameter 210, again only
                    // on a sector change.
                    if (sector != lastSector) {
                        ToolkitDev.writeMcu(227, 145, 1, sector);
                        CanbusFactory.sendParam(210, DataMain.sGpsAngle);
                        lastSector = sector;
                    }
                }
            }
        };
        sendMediaKey = new Runnable() {
            @Override
            public void run() {
                // Starts at 16, so cases 80 and 98, which break without assigning, send 16.
                // Unlisted lock states become -1 and send nothing.
                int model = 16;
                switch (CanBusState.lockState) {
                    case 8:
                    case 21:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 42:
                    case 55:
                    case 60:
                    case 61:
                    case 62:
                    case 63:
                        model = 0;
                        break;
                    case 9:
                    case 22:
                    case 43:
                    case 56:
                        model = 1;
                        break;
                    case 10:
                    case 23:
                    case 44:
                    case 57:
                        model = 2;
                        break;
                    case 11:
                    case 24:
                    case 45:
                    case 58:
                    case 88:
                        model = 3;
                        break;
                    case 12:
                    case 46:
                        model = 5;
                        break;
                    case 13:
                    case 25:
                    case 47:
                    case 59:
                        model = 6;
                        break;
                    case 14:
                    case 48:
                        model = 9;
                        break;
                    case 15:
                    case 49:
                        model = 8;
                        break;
                    case 16:
                    case 50:
                        model = 10;
                        break;
                    case 17:
                    case 51:
                        model = 11;
                        break;
                    case 18:
                    case 52:
                        model = 12;
                        break;
                    case 19:
                    case 53:
                        model = 13;
                        break;
                    case 30:
                    case 64:
                        model = 14;
                        break;
                    case 31:
                    case 65:
                        model = 15;
                        break;
                    case 33:
                    case 85:
                    case 101:
                        model = 36;
                        break;
                    case 34:
                    case 86:
                        model = 37;
                        break;
                    case 35:
                    case 89:
                    case 102:
                        model = 38;
                        break;
                    case 36:
                    case 37:
                    case 70:
                    case 71:
                    case 78:
                        model = 19;
                        break;
                    case 38:
                    case 39:
                    case 72:
                    case 73:
                        model = 18;
                        break;
                    case 40:
                    case 41:
                    case 74:
                    case 75:
                        model = 20;
                        break;
                    case 67:
                    case 68:
                    case 69:
                        model = 23;
                        break;
                    case 76:
                        model = 21;
                        break;
                    case 77:
                        model = 22;
                        break;
                    case 79:
                        model = 17;
                        break;
                    case 80:
                    case 98:
                        break;
                    case 81:
                    case 99:
                        model = 32;
                        break;
                    case 82:
                        model = 33;
                        break;
                    case 83:
                    case 100:
                        model = 34;
                        break;
                    case 84:
                        model = 35;
                        break;
                    case 87:
                        model = 24;
                        break;
                    case 90:
                        model = 41;
                        break;
                    case 91:
                    case 92:
                    case 103:
                    case 104:
                        model = 40;
                        break;
                    case 93:
                        model = 48;
                        break;
                    case 94:
                        model = 49;
                        break;
                    case 95:
                        model = 50;
                        break;
                    case 96:
                        model = 51;
                        break;
                    case 97:
                        model = 52;
                        break;
                    default:
                        model = -1;
                        break;
                }
                if (model != -1) {
                    ToolkitDev.writeMcu(227, -30, 1, model);
                }
            }
        };
        sendDisplayOff = new Runnable() {
            @Override
            public void run() {
                // The three sub-ids 29, 30 and 41 are reset to 0 only while the host reports
                // back-car mode 1; the notifier runs this on each back-car change.
                if (DataMain.sHostBackcar == 1) {
                    ToolkitDev.writeMcu(227, 144, 2, 29, 0);
                    ToolkitDev.writeMcu(227, 144, 2, 30, 0);
                    ToolkitDev.writeMcu(227, 144, 2, 41, 0);
                }
            }
        };
        retryCount = 10;
        // Runs on ACC on. It posts retryLauncher and sets retryCount to 5, so the launcher's
        // pre-decrement gives at most four working runs before a run at zero removes it.
        radioRefresh = new Runnable() {
            @Override
            public void run() {
                CanbusKeys.post(retryLauncher);
                retryCount = 5;
            }
        };
        retryLauncher = new Runnable() {
            @Override
            public void run() {
                // Pre-decrement: after a reset to 5, the check sees 4, 3, 2 and 1 as working
                // values; the constructor's initial 10 allows nine.
                if (--retryCount > 0) {
                    // Resends the ACC state and two follow-up commands on every working run.
                    ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                    ToolkitDev.writeMcu(227, 144, 2, 50, 0);
                    ToolkitDev.writeMcu(227, -112, 2, 48, 0);
                    int appId = DataMain.sAppId;
                    // App id 11 reopens XMRadioAct and app id 13 reopens CarCDAct, unless that
                    // page is already on top. App 13 also requires values[218] to differ from 1;
                    // 218 is the parameter frame 17 publishes from the same bit as reverseState.
                    if (appId == 11) {
                        if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.xp.ziyouguang.PAToyotaXMRadioAct")) {
                            Intent intent = new Intent();
                            intent.setClassName("", "com.valdetra.carinfo.xp.ziyouguang.PAToyotaXMRadioAct");
                            intent.addCategory("android.intent.category.DEFAULT");
                            // 0x10000000 is Intent.FLAG_ACTIVITY_NEW_TASK; the start is issued
                            // from App.getInstance() rather than from an activity.
                            intent.setFlags(268435456);
                            App.getInstance().startActivity(intent);
                        }
                    } else if (appId == 13 && CanBusState.values[218] != 1
                            && !CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.xp.ziyouguang.PAToyotaCarCDAct")) {
                        Intent intent = new Intent();
                        intent.setClassName("", "com.valdetra.carinfo.xp.ziyouguang.PAToyotaCarCDAct");
                        intent.addCategory("android.intent.category.DEFAULT");
                        intent.setFlags(268435456);
                        App.getInstance().startActivity(intent);
                    }
                } else {
                    // Expired: unpost the launcher and rearm the counter for the next ACC on.
                    CanbusKeys.removeCallback(retryLauncher);
                    retryCount = 5;
                }
            }
        };
        sendCounter = 0;
        updateDivisor = 100;
        periodicTask = new Runnable() {
            @Override
            public void run() {
                // Runs only while the bus is enabled. Each run recomputes the volume target and
                // sends one correction per mismatched pair, and each sender method re-checks its
                // own sync flag.
                if (!CanBusState.isEnabled()) {
                    return;
                }
                if (updateDivisor > 100) {
                    tickCount++;
                    if (tickCount == updateDivisor / 100) {
                        tickCount = 0;
                        return;
                    }
                }
                int active = DataMain.sAccOn;
                int mute = DataSound.sMuteSrc;
                if (active != 0 && mute != 1) {
                    targetVolume = emptyLevels[ToolkitMath.clamp(DataSound.sVolSrc, 0, 36)];
                } else {
                    targetVolume = emptyLevels[0];
                }
                // Volume is stepped, not set: sendCountLocked moves one unit per run toward
                // targetVolume.
                if (settings.syncVolume == 1 && currentVolume != targetVolume) {
                    sendCountLocked();
                }
                if (settings.syncTone == 1) {
                    if (currentLevel != targetLevel) {
                        sendToneFlagLocked();
                    }
                    if (currentFront != frontLevel) {
                        sendFrontFlagLocked();
                    }
                    if (currentRear != rearLevel) {
                        sendRightFlagLocked();
                    }
                }
                if (settings.syncBalance == 1) {
                    if (currentTreble != trebleLevel) {
                        sendSourceLevelLocked();
                    }
                    if (currentFade != rearFade) {
                        sendRearFlagLocked();
                    }
                }
            }
        };
        tickCount = 0;
    }

    // Models 79-86 and 89-104
    private static boolean isToyotaModel(int type) {
        // 87 and 88 fall between the two ranges and are excluded here; elsewhere, inline checks
        // group them with 42..77 instead.
        return type >= 79 && type <= 86 || type >= 89 && type <= 104;
    }

    /**
     * Hands the value to the DelayedSender for key, which coalesces bursts. An id missing from
     * throttleMap, including any call before init(), is silently dropped.
     */
    public static void sendCommand(int key, int value) {
        DelayedSender sd = throttleMap.get(key);
        if (sd != null) {
            sd.schedule(value);
        }
    }

    /**
     * Fills in the checksum, writes the frame straight to the CAN link, then logs it in hex. The
     * caller supplies byte 0 (0x2E in cmd id 25) and a placeholder last byte. Null frames and
     * frames of two bytes or fewer are not sent.
     */
    public static void sendCanbusFrame(byte[] frame) {
        if (frame != null && frame.length > 2) {
            int last = frame.length - 1;
            byte sum = 0;
            // Bytes 1..last are summed, excluding the header and including the placeholder, so the
            // placeholder must be 0 for the result to match the inverted sum onReceive checks.
            // Example: {46, -124, 2, 1, 3, 0} sums to -118 (0x8A) and gets checksum 0x75.
            for (int k = 1; k <= last; k++) {
                sum += frame[k];
            }
            frame[last] = (byte) (sum ^ 0xff);
            ToolkitDev.writeCanbusDirect(frame);
            ObjApp.getMsgView().log(LogType.CANBUS, "" + Print.hex(frame, 0, frame.length));
        }
    }

    /**
     * Uses the 132 command with sub-id 8, the same form DelayedSender writes for ids 1..7. Any
     * nonzero flags value is sent as 1.
     */
    public final void setAudioOption(int flags) {
        ToolkitDev.writeMcu(227, 132, 2, 8, flags != 0 ? 1 : 0);
        CAR_0397_BNR_XP1_VScreen_Camry2013.sendCanbusFrame(new byte[]{});
    }

    /**
     * Writes one key state to the 0xE0 command; callers send state 1 then 0 for a full press.
     */
    public final void sendKeyPress(int key, int state) {
        ToolkitDev.writeMcu(227, -32, 2, (byte) key, (byte) state);
    }

    /**
     * Builds [227, code, length, 16, text...], where length counts the 16 byte plus two bytes per
     * character. Example: "AB" gives [227, code, 5, 16, 65, 0, 66, 0]. An empty string sends only
     * the four-byte header, with length 1.
     */
    public final void sendDisplayLine(byte mcuCode, String text) {
        // A null text becomes two spaces for app id 9 and the literal fallback otherwise, so a
        // missing value still produces visible content.
        if (text == null) {
            if (DataMain.sAppId == 9) {
                text = "  ";
            } else {
                text = "Unkown";
            }
        }
        final int prefixLen = 4;
        int len = text.length();
        // At most 30 characters are sent, which caps the payload at 60 bytes and the length byte
        // at 61.
        if (len > 30) {
            len = 30;
        }
        int payloadLen = len * 2;
        int totalLen = payloadLen + prefixLen;

        int[] payload = new int[totalLen];
        payload[0] = 227;
        payload[1] = mcuCode;
        payload[2] = payloadLen + 1;
        payload[3] = 16;

        // two bytes per character, low byte first
        for (int i = 0; i < len; i++) {
            // codePointAt works on char indices. Only bits 0..15 of each code point are sent, low
            // byte first.
            int cp = text.codePointAt(i);
            payload[prefixLen + (i * 2)] = cp & 0xFF;
            payload[prefixLen + (i * 2) + 1] = (cp >> 8) & 0xFF;
        }
        ToolkitDev.writeMcu(payload);
    }

    @Override
    public void calcVolDst() {
        switch (CanBusState.lockState) {
            case 93:
            case 94:
            case 95:
            case 96:
            case 97:
            case 98:
            case 99:
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
                DataSound.sVolDst = 26;
                return;
            default:
                DataSound.sVolDst = 10;
                return;
        }
    }

    /**
     * Recomputes all sync targets from the current sound settings. eq2Ic and field2Ic read
     * DataSound directly, so their null arguments are never used.
     */
    public final void refreshState() {
        vol2Ic(DataSound.sVolSrc);
        eq2Ic(null);
        field2Ic(null);
    }

    @Override
    public void cmdAirToCanbus(int[] params) {
        if (params != null && params.length >= 2) {
            switch (params[0]) {
                case 33:
                    // Toggle controls 33, 34, 35 and 38 press only when the reported state (values
                    // 10, 11, 13 and 12) differs from the request. For example, {33, 1} presses
                    // key 1 when values[10] is 0 and does nothing when it is 1.
                    if (params[1] != 0) {
                        if (CanBusState.values[10] == 0) {
                            sendKeyPress(1, 1);
                            sendKeyPress(1, 0);
                            return;
                        }
                        return;
                    } else if (CanBusState.values[10] == 1) {
                        sendKeyPress(1, 1);
                        sendKeyPress(1, 0);
                        return;
                    } else {
                        return;
                    }
                case 34:
                    if (params[1] != 0) {
                        if (CanBusState.values[11] == 0) {
                            sendKeyPress(23, 1);
                            sendKeyPress(23, 0);
                            return;
                        }
                        return;
                    } else if (CanBusState.values[11] == 1) {
                        sendKeyPress(23, 1);
                        sendKeyPress(23, 0);
                        return;
                    } else {
                        return;
                    }
                case 35:
                    if (params[1] != 0) {
                        if (CanBusState.values[13] == 0) {
                            sendKeyPress(21, 1);
                            sendKeyPress(21, 0);
                            return;
                        }
                        return;
                    } else if (CanBusState.values[13] == 1) {
                        sendKeyPress(21, 1);
                        sendKeyPress(21, 0);
                        return;
                    } else {
                        return;
                    }
                case 38:
                    if (params[1] != 0) {
                        if (CanBusState.values[12] == 0) {
                            sendKeyPress(25, 1);
                            sendKeyPress(25, 0);
                            return;
                        }
                        return;
                    } else if (CanBusState.values[12] == 1) {
                        sendKeyPress(25, 1);
                        sendKeyPress(25, 0);
                        return;
                    } else {
                        return;
                    }
                case 39:
                    // Only -2 (key 9) and -1 (key 10) act; any other value is ignored.
                    switch (params[1]) {
                        case -2:
                            sendKeyPress(9, 1);
                            sendKeyPress(9, 0);
                            return;
                        case -1:
                            sendKeyPress(10, 1);
                            sendKeyPress(10, 0);
                            return;
                        default:
                            return;
                    }
                case 41:
                    // Controls 41 and 42 choose between two keys: a nonzero value sends 3 or 5,
                    // and zero sends 2 or 4.
                    if (params[1] != 0) {
                        sendKeyPress(3, 1);
                        sendKeyPress(3, 0);
                        return;
                    }
                    sendKeyPress(2, 1);
                    sendKeyPress(2, 0);
                    return;
                case 42:
                    if (params[1] != 0) {
                        sendKeyPress(5, 1);
                        sendKeyPress(5, 0);
                        return;
                    }
                    sendKeyPress(4, 1);
                    sendKeyPress(4, 0);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Decodes a frame from onReceive, where offset points at the type byte just after the 0x2E
     * header. So offset+1 is the length byte and data starts at offset+2. Only type 49 is handled,
     * and it needs seven bytes from offset.
     */
    public void handleFrame(byte[] payloadA, int offset, int len) {
        if (payloadA == null || offset < 0 || offset + 7 > payloadA.length) {
            return;
        }
        if (payloadA[offset] == (byte) 49) {
            this.hasDisplayInfo = true;
            // The level byte and nibble fields match onHandle's frame 49, with parameter 169
            // always taken from bit 2 as for extended models. Setting hasDisplayInfo makes
            // onHandle skip its own copy.
            CanbusFactory.sendParam(162, payloadA[offset + 5] & 255);
            byte vA = payloadA[offset + 2];
            byte vB = payloadA[offset + 3];
            byte vC = payloadA[offset + 4];
            byte vD = payloadA[offset + 6];
            CanbusFactory.sendParam(164, (vA >> 4 & 15));
            CanbusFactory.sendParam(165, (vA >> 0 & 15));
            CanbusFactory.sendParam(166, (vB >> 4 & 15));
            CanbusFactory.sendParam(167, (vB >> 0 & 15));
            CanbusFactory.sendParam(173, (vC >> 4 & 15));
            CanbusFactory.sendParam(168, (vC >> 0 & 15));
            CanbusFactory.sendParam(169, vD >> 2 & 1);
        }
    }

    @Override
    public void eq2Ic(int[] values) {
        if (CanBusState.isEnabled() && this.settings.syncTone == 1) {
            int[] array = levelsA;
            int[] levels = DataSound.EQ_GAIN_SRC;
            // Each gain is halved, clamped to 0..10 and looked up. Gain 14 gives index 7 and level
            // 9; gain 25 gives 12, clamped to 10, and level 12. Nothing changes when the bus is
            // off or tone sync is disabled.
            targetLevel = array[ToolkitMath.clamp(levels[0] >> 1, 0, 10)];
            frontLevel = array[ToolkitMath.clamp(levels[1] >> 1, 0, 10)];
            rearLevel = array[ToolkitMath.clamp(levels[2] >> 1, 0, 10)];
        }
    }

    /**
     * Writes settings command 0x83, with id and value each cut to one byte. cmd ids 0..26 route
     * through here, and cmd id 40 writes the same form without the casts.
     */
    public final void sendCanbusCommand(int id, int value) {
        ToolkitDev.writeMcu(227, -125, 2, (byte) id, (byte) value);
    }

    /**
     * Synchronized on this like the other *Locked senders, so sends from periodicTask and
     * countTask do not interleave. The sync check makes it a no-op once in() has turned balance
     * sync off.
     */
    public final synchronized void sendRearFlagLocked() {
        if (this.settings.syncBalance == 0) {
            return;
        }
        sendCommand(2, rearFade);
    }

    @Override
    public void field2Ic(int[] values) {
        if (CanBusState.isEnabled() && this.settings.syncBalance == 1) {
            int[] array = levelsB;
            // Balance and fade are clamped to 0..16 and mapped through levelsB. Skipped when the
            // bus is off or balance sync is disabled.
            trebleLevel = array[ToolkitMath.clamp(DataSound.sBalSrc, 0, 16)];
            rearFade = array[ToolkitMath.clamp(DataSound.sFadeSrc, 0, 16)];
        }
    }

    public final synchronized void sendToneFlagLocked() {
        if (this.settings.syncTone == 0) {
            return;
        }
        sendCommand(4, targetLevel);
    }

    /**
     * Entry point when this handler becomes active. It derives the lock code, sets the settings
     * flags, subscribes the Runnables and starts syncing. Every notifier added here is removed in
     * out(), so a new subscription needs a matching removal there.
     */
    @Override
    public void in() {
        // Bits 16..23 of lastSource. Lock codes 42..75 are folded onto 8..41 by subtracting 34
        // (for example, 57 becomes 23), so later switches on lock see one code for both.
        int lock = CanBusState.lastSource >> 16 & 255;
        CanbusFactory.addToQueue(this.sendMediaKey);
        if (lock > 41 && lock < 76) {
            lock = (lock - (41 - 7));
        }
        // The back-car notifier is added only while the bus is enabled, but out() always removes
        // it.
        if (CanBusState.isEnabled()) {
            EventMain.NE_BACKCAR.addNotify(sendDisplayOff, 1);
        }
        switch (lock) {
            case 50:
            case 51:
            case 52:
                this.settings.settingPages = null;
                break;
            default:
                this.settings.settingPages = new String[]{""};
                break;
        }
        // All features start on; the lock switch below turns sync off for lock codes without
        // support.
        this.settings.showCarInfo = 1;
        this.settings.showAmplifier = 1;
        this.settings.showDoors = 1;
        this.settings.syncVolume = 1;
        this.settings.syncBalance = 1;
        this.settings.syncTone = 1;
        EventMain.NE_ACC_ON.addNotify(radioRefresh, 1);
        boolean flag;
        // After folding, sync stays on only for lock codes 21..24, 27, 29, 34 and 35; 10, 11 and
        // all others turn it off.
        switch (lock) {
            case 10:
            case 11:
                this.settings.showDoors = 1;
                flag = false;
                break;
            case 21:
            case 22:
            case 27:
            case 29:
            case 34:
            case 35:
                flag = true;
                break;
            case 23:
            case 24:
                this.settings.showDoors = 1;
                flag = true;
                break;
            default:
                flag = false;
                break;
        }
        if (!flag) {
            this.settings.syncVolume = 0;
            this.settings.syncBalance = 0;
            this.settings.syncTone = 0;
        }
        // Order matters: init() must fill throttleMap before periodicTask runs, and refreshState
        // sets the targets the task compares against.
        if (CanBusState.isEnabled() && flag) {
            init();
            CanbusKeys.post(this.periodicTask);
            refreshState();
            EventSound.NE_VOL_SRC.addNotify(this.countTask, 1);
        }
        this.settings.showPlayerInfo = 0;
        // Extended lock codes 79..92 (except 87 and 88) and 93..104 show player info and subscribe
        // the title, artist, RDS, phone and GPS senders. Codes 93..104 also re-enable volume sync
        // and suppress the on-screen volume, which out() restores.
        switch (lock) {
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 89:
            case 90:
            case 91:
            case 92:
                this.settings.showAmplifier = 0;
                this.settings.showDoors = 1;
                this.settings.showPlayerInfo = 1;
                EventMain.NE_ID3_TITLE.addNotify(this.sendTitle, 1);
                EventMain.NE_ID3_ARTIST.addNotify(this.sendArtist, 1);
                EventRadio.NE_RADIO_RDS.addNotify(this.sendUnit, 1);
                BtNotifiers.numberNotifier.addNotify(this.sendSource, 1);
                BtNotifiers.phoneStateNotifier.addNotify(this.sendSource, 1);
                EventUtil.NE_GPS_ALTITUDE.addNotify(this.sendMode, 1);
                EventUtil.NE_GPS_LONGITUDE.addNotify(this.sendLatitude, 1);
                EventUtil.NE_GPS_LATITUDE.addNotify(this.sendLongitude, 1);
                break;
            case 93:
            case 94:
            case 95:
            case 96:
            case 97:
            case 98:
            case 99:
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
                this.settings.showAmplifier = 0;
                this.settings.showDoors = 1;
                this.settings.syncVolume = 1;
                this.settings.showPlayerInfo = 1;
                if (ObjApp.getUiVol() != null) {
                    ObjApp.getUiVol().setSuppressed(true);
                }
                EventMain.NE_ID3_TITLE.addNotify(this.sendTitle, 1);
                EventMain.NE_ID3_ARTIST.addNotify(this.sendArtist, 1);
                EventRadio.NE_RADIO_RDS.addNotify(this.sendUnit, 1);
                BtNotifiers.numberNotifier.addNotify(this.sendSource, 1);
                BtNotifiers.phoneStateNotifier.addNotify(this.sendSource, 1);
                EventUtil.NE_GPS_ALTITUDE.addNotify(this.sendMode, 1);
                EventUtil.NE_GPS_LONGITUDE.addNotify(this.sendLatitude, 1);
                EventUtil.NE_GPS_LATITUDE.addNotify(this.sendLongitude, 1);
                break;
            default:
                break;
        }

        EventUtil.NE_GPS_ANGLE.addNotify(announceHelper, 1);
        // Matched on the whole lastSource, not on the folded lock code.
        switch (CanBusState.lastSource) {
            case 524685:
            case 786829:
            case 1376653:
            case 1704333:
            case 1769869:
            case 1835405:
            case 1900941:
            case 2752909:
            case 2818445:
            case 2949517:
            case 3015053:
            case 3080589:
            case 3277197:
            case 3342733:
            case 3408269:
            case 3604877:
            case 3670413:
            case 3801485:
            case 3867021:
            case 4063629:
            case 4129165:
            case 4260237:
            case 4850061:
            case 4915597:
                this.settings.specialModel = 1;
                break;
            default:
                this.settings.specialModel = 0;
                break;
        }
        this.settings.switchCommands = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42};
        // Lock code 39 (also reached from 73) starts the preference tick and restores the saved
        // input level, republishing it as parameter 174.
        if (lock == 39) {
            this.mSph.addTick();
            setInputLevel(this.mSph.get(1, 0));
        }
        int source = CanBusState.lastSource;
        // These two sources turn all sync off whatever the lock code. settingPages depends on
        // orientation, where 1 is Configuration.ORIENTATION_PORTRAIT.
        if (source == 2097549 || source == 4260237) {
            if (App.getInstance().getResources().getConfiguration().orientation == 1) {
                this.settings.settingPages = new String[]{""};
            } else {
                this.settings.settingPages = null;
            }
            this.settings.syncVolume = 0;
            this.settings.syncBalance = 0;
            this.settings.syncTone = 0;
        }
        // In portrait, layoutMode is 1 for a 1080-pixel width and 0 otherwise; landscape leaves it
        // unchanged.
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            this.settings.layoutMode = 0;
            if (ObjApp.getWidth() == 1080) {
                this.settings.layoutMode = 1;
            }
        }
        // sendPanel runs once now through the queue and again on every app id change.
        EventMain.NE_APP_ID.addNotify(this.sendPanel, 1);
        CanbusFactory.addToQueue(this.sendPanel);
    }

    /**
     * Command 1 carries trebleLevel, which field2Ic computes from the balance setting.
     */
    public final synchronized void sendSourceLevelLocked() {
        if (this.settings.syncBalance == 0) {
            return;
        }
        sendCommand(1, trebleLevel);
    }

    /**
     * Publishes the level as parameter 174 and persists it under key 1 with a delayed write. The
     * write is skipped when the stored value already matches.
     */
    public final void setInputLevel(int level) {
        inputLevel = level;
        CanbusFactory.sendParam(174, level);
        if (this.mSph.get(1, 0) != inputLevel) {
            this.mSph.putDelay(1, inputLevel);
        }
    }

    /**
     * Dispatches host commands by id: 1005 and 1029 first, then ids 0..26 as adapter settings and
     * 40..46 as raw MCU writes. Most branches ignore null or short arrays. Several branches
     * normalize intValues[0] in place, which changes the caller's array.
     */
    @Override
    public void cmd(int id, int[] intValues, float[] floatValues, String[] textValues) {
        if (id == 1005) {
            if (intValues != null && intValues.length > 0) {
                // While flagA is set, modes 0, 1, 3 and 2 become 1, 2, 3 and 6 under command 33.
                // Value 4 goes to command 32 only while flagB is set; the two checks are
                // independent.
                if (flagA != 0) {
                    if (intValues[0] == 0) {
                        sendCanbusCommand(33, 1);
                    } else if (intValues[0] == 1) {
                        sendCanbusCommand(33, 2);
                    } else if (intValues[0] == 3) {
                        sendCanbusCommand(33, 3);
                    } else if (intValues[0] == 2) {
                        sendCanbusCommand(33, 6);
                    }
                }
                if (flagB != 0 && (intValues[0] == 4)) {
                    sendCanbusCommand(32, 0);
                }
            }
            return;
        }
        if (id == 1029) {
            if (intsOk(intValues, 3)) {
                // Coordinates are scaled to 0..255 of the screen: x 512 on a 1024-wide screen
                // gives 127. The log lines record the unscaled values.
                int touchX = intValues[1] * 255 / ObjApp.getWidth();
                DebugView logger = ObjApp.getMsgView();
                LogType type = LogType.CANBUS;
                logger.log(type, "touch_x = " + intValues[1]);
                int touchY = intValues[2] * 255 / ObjApp.getHeight();
                ObjApp.getMsgView().log(type, "touch_y = " + intValues[2]);
                // In portrait, y is scaled against a fixed 520, or 900 when the width is 1200,
                // instead of the screen height.
                if (App.getInstance().getResources().getConfiguration().orientation == 1) {
                    touchY = intValues[2] * 255 / 520;
                    if (ObjApp.getWidth() == 1200) {
                        touchY = intValues[2] * 255 / 900;
                    }
                }
                // the extended models expect x before y
                if (!isToyotaModel(CanBusState.lockState)) {
                    // Action 1 sends a last byte of 0 and action 0 sends 1; other action values
                    // send nothing.
                    if (intValues[0] == 1) {
                        ToolkitDev.writeMcu(227, 133, 3, touchY & 0xff, touchX & 0xff, 0);
                    } else if (intValues[0] == 0) {
                        ToolkitDev.writeMcu(227, 133, 3, touchY & 0xff, touchX & 0xff, 1);
                    }
                } else if (intValues[0] == 1) {
                    ToolkitDev.writeMcu(227, 133, 3, touchX & 0xff, touchY & 0xff, 0);
                } else if (intValues[0] == 0) {
                    ToolkitDev.writeMcu(227, 133, 3, touchX & 0xff, touchY & 0xff, 1);
                }
            }
            return;
        }
        switch (id) {
            case 0:
                // Clamped to 0..4, then sent as command 6.
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] < 0) {
                        intValues[0] = 0;
                    } else if (intValues[0] > 4) {
                        intValues[0] = 4;
                    }
                    sendCanbusCommand(6, intValues[0]);
                    return;
                }
                return;
            case 1:
                // Ids 1..5 send booleans as commands 0..4; any nonzero value is sent as 1.
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) {
                        intValues[0] = 1;
                    }
                    sendCanbusCommand(0, intValues[0]);
                    return;
                }
                return;
            case 2:
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) {
                        intValues[0] = 1;
                    }
                    sendCanbusCommand(1, intValues[0]);
                    return;
                }
                return;
            case 3:
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) {
                        intValues[0] = 1;
                    }
                    sendCanbusCommand(2, intValues[0]);
                    return;
                }
                return;
            case 4:
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) {
                        intValues[0] = 1;
                    }
                    sendCanbusCommand(3, intValues[0]);
                    return;
                }
                return;
            case 5:
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) {
                        intValues[0] = 1;
                    }
                    sendCanbusCommand(4, intValues[0]);
                    return;
                }
                return;
            // Passed through unclamped as command 5.
            case 6:
                if (intValues != null && intValues.length > 0) {
                    sendCanbusCommand(5, intValues[0]);
                    return;
                }
                return;
            case 7:
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] < 0) {
                        intValues[0] = 0;
                    } else if (intValues[0] > 3) {
                        intValues[0] = 3;
                    }
                    sendCanbusCommand(7, intValues[0]);
                    return;
                }
                return;
            // Ids 8..10 are triggers: they always send value 0 and ignore intValues.
            case 8:
                sendCanbusCommand(8, 0);
                return;
            case 9:
                sendCanbusCommand(9, 0);
                return;
            case 10:
                sendCanbusCommand(10, 0);
                return;
            // Id 11 maps to command 12 with the value clamped to 0..3; ids 12 and 13 become
            // commands 13 and 14.
            case 11:
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] < 0) {
                        intValues[0] = 0;
                    } else if (intValues[0] > 3) {
                        intValues[0] = 3;
                    }
                    sendCanbusCommand(12, intValues[0]);
                    return;
                }
                return;
            case 12:
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) {
                        intValues[0] = 1;
                    }
                    sendCanbusCommand(13, intValues[0]);
                    return;
                }
                return;
            case 13:
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) {
                        intValues[0] = 1;
                    }
                    sendCanbusCommand(14, intValues[0]);
                    return;
                }
                return;
            // Only 0 and 1 are sent; other values are dropped rather than clamped.
            case 14:
                if (intValues != null && intValues.length > 0) {
                    switch (intValues[0]) {
                        case 0:
                            sendCanbusCommand(15, 0);
                            return;
                        case 1:
                            sendCanbusCommand(15, 1);
                            return;
                        default:
                            return;
                    }
                } else {
                    return;
                }
            // Ids 15..18 send booleans as commands 16..19.
            case 15:
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) {
                        intValues[0] = 1;
                    }
                    sendCanbusCommand(16, intValues[0]);
                    return;
                }
                return;
            case 16:
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) {
                        intValues[0] = 1;
                    }
                    sendCanbusCommand(17, intValues[0]);
                    return;
                }
                return;
            case 17:
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) {
                        intValues[0] = 1;
                    }
                    sendCanbusCommand(18, intValues[0]);
                    return;
                }
                return;
            case 18:
                if (intValues != null && intValues.length > 0) {
                    if (intValues[0] != 0) {
                        intValues[0] = 1;
                    }
                    sendCanbusCommand(19, intValues[0]);
                    return;
                }
                return;
            // Id 19 sends command 35 and id 21 sends command 34, both unclamped.
            case 19:
                if (intValues != null && intValues.length > 0) {
                    sendCanbusCommand(35, intValues[0]);
                    return;
                }
                return;
            // Value 31 requests one item from the 0x90 command. Value 65 requests sub-ids 1, 3, 4,
            // 6, 9, 10 and 13 of item 125 in turn, several of which onHandle decodes as frame 125
            // sub-types.
            case 20:
                if (intValues != null && intValues.length > 0) {
                    switch (intValues[0]) {
                        case 31:
                            ToolkitDev.writeMcu(227, -112, 2, 31, 0);
                            return;
                        case 65:
                            ToolkitDev.writeMcu(227, -112, 2, 125, 1);
                            ToolkitDev.writeMcu(227, -112, 2, 125, 3);
                            ToolkitDev.writeMcu(227, -112, 2, 125, 4);
                            ToolkitDev.writeMcu(227, -112, 2, 125, 6);
                            ToolkitDev.writeMcu(227, -112, 2, 125, 9);
                            ToolkitDev.writeMcu(227, -112, 2, 125, 10);
                            ToolkitDev.writeMcu(227, -112, 2, 125, 13);
                            return;
                        default:
                            return;
                    }
                } else {
                    return;
                }
            case 21:
                if (intValues != null && intValues.length > 0) {
                    sendCanbusCommand(34, intValues[0]);
                    return;
                }
                return;
            case 22:
                if (intValues != null && intValues.length > 1) {
                    // Passes a raw key code and state to sendKeyPress.
                    sendKeyPress(intValues[0], intValues[1]);
                    return;
                }
                return;
            case 23:
                if (intValues != null && intValues.length > 0) {
                    sendCanbusCommand(20, intValues[0]);
                    return;
                }
                return;
            case 24:
                if (intValues != null && intValues.length > 0) {
                    ToolkitDev.writeMcu(227, 51, 1, (byte) intValues[0]);
                    return;
                }
                return;
            case 25:
                if (intValues != null && intValues.length > 1) {
                    // Sends the pair as a checksummed direct frame, where -124 is the byte 0x84
                    // (132). Until display info has arrived, it also sends the pair as MCU command
                    // 132.
                    CAR_0397_BNR_XP1_VScreen_Camry2013.sendCanbusFrame(new byte[]{46, -124, 2, (byte) intValues[0], (byte) intValues[1], 0});
                    if (!this.hasDisplayInfo) {
                        ToolkitDev.writeMcu(227, 132, 2, intValues[0], intValues[1]);
                        return;
                    }
                    return;
                }
                return;
            case 26:
                if (intValues != null && intValues.length > 0) {
                    setInputLevel(intValues[0]);
                    return;
                }
                return;
            default:
                switch (id) {
                    case 40:
                        // Ids 40, 41, 42, 43, 45 and 46 forward two raw values to fixed MCU
                        // commands: 0x83, 0xDF, 0xDD, 148, 147 and 149.
                        if (intsOk(intValues, 2)) {
                            ToolkitDev.writeMcu(227, -125, 2, intValues[0], intValues[1]);
                            return;
                        }
                        return;
                    case 41:
                        if (intsOk(intValues, 2)) {
                            ToolkitDev.writeMcu(227, -33, 2, intValues[0], intValues[1]);
                            return;
                        }
                        return;
                    case 42:
                        if (intsOk(intValues, 2)) {
                            ToolkitDev.writeMcu(227, -35, 2, intValues[0], intValues[1]);
                            if (intValues[0] == 2) {
                                // Only a first value of 2 advances sendCounter, which cycles
                                // through the published values 1, 2 and 3.
                                sendCounter++;
                                CanbusFactory.sendParam(213, sendCounter);
                                if (sendCounter > 2) {
                                    sendCounter = 0;
                                    return;
                                }
                                return;
                            }
                            return;
                        }
                        return;
                    case 43:
                        if (intValues != null && intValues.length > 1) {
                            ToolkitDev.writeMcu(227, 148, 2, intValues[0], intValues[1]);
                            return;
                        }
                        return;
                    case 44:
                        if (intValues != null && intValues.length > 0) {
                            // Any non-empty array opens the car UI; the values themselves are not
                            // read.
                            JumpPage.carUI();
                            return;
                        }
                        return;
                    case 45:
                        if (intValues != null && intValues.length > 1) {
                            ToolkitDev.writeMcu(227, 147, 2, intValues[0], intValues[1]);
                            return;
                        }
                        return;
                    case 46:
                        if (intValues != null && intValues.length > 1) {
                            ToolkitDev.writeMcu(227, 149, 2, intValues[0], intValues[1]);
                            return;
                        }
                        return;
                    default:
                        return;
                }
        }
    }

    // Publishes a raw climate temperature code under the given key
    private void sendTemperature(int key, int raw, int unit, boolean wideScale) {
        // 0 and 31 publish the sentinels -2 and -3, and codes outside the known ranges publish -1.
        // On each scale the extra codes continue the main range downward in the same steps, so the
        // output has no gaps.
        if (raw == 0) {
            CanbusFactory.sendParam(key, -2);
        } else if (raw == 31) {
            CanbusFactory.sendParam(key, -3);
        } else if (wideScale) {
            if (unit == 1) {
                CanbusFactory.sendParam(key, raw * 10);
            } else if (raw >= 1 && raw <= 29) {
                CanbusFactory.sendParam(key, raw * 5 + 175);
            } else if (raw >= 32 && raw <= 35) {
                CanbusFactory.sendParam(key, (raw - 32) * 5 + 160);
            } else if (raw >= 36 && raw <= 37) {
                CanbusFactory.sendParam(key, new int[]{(raw - 36) * 5 + 150});
            } else {
                CanbusFactory.sendParam(key, -1);
            }
        } else if (unit == 1) {
            // Narrow scale, unit 1: 1..29 give 65..93 and 33..38 give 59..64, so raw 38 (64) sits
            // just below raw 1 (65).
            if (raw >= 1 && raw <= 29) {
                CanbusFactory.sendParam(key, new int[]{raw + 64});
            } else if (raw >= 33 && raw <= 38) {
                CanbusFactory.sendParam(key, raw - 33 + 59);
            } else {
                CanbusFactory.sendParam(key, -1);
            }
        } else if (raw >= 1 && raw <= 29) {
            // Narrow scale, unit 0: 1..29 give (raw + 35) * 5 = 180..320 and 33..38 give 150..175;
            // for example, raw 10 gives 225.
            CanbusFactory.sendParam(key, new int[]{(raw + 35) * 5});
        } else if (raw >= 33 && raw <= 38) {
            CanbusFactory.sendParam(key, (raw - 33) * 5 + 150);
        } else {
            CanbusFactory.sendParam(key, -1);
        }
    }

    /**
     * Starts an activity by class name with the default category; 0x10000000 is
     * Intent.FLAG_ACTIVITY_NEW_TASK.
     */
    private void startActivity(String className) {
        Intent intent = new Intent();
        intent.setClassName("", className);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.setFlags(268435456);
        App.getInstance().startActivity(intent);
    }

    // Number of bytes from the start of a frame that its handler reads
    private static int frameSpan(byte[] data, int start) {
        // Each count is one more than the highest offset the matching onHandle branch reads; for
        // example, frame 18 reads up to start + 16 and returns 17. onHandle drops any frame whose
        // span exceeds the bytes left in the array. Types without a case, including 48, which
        // checks length itself, need only the type byte.
        switch (data[start]) {
            case 17:
            case 30:
            case 49:
            case 95:
                return 7;
            case 18:
                return 17;
            case 19:
            case 20:
            case 21:
            case 23:
            case 24:
            case 25:
                return 32;
            case 22:
            case 32:
            case 41:
            case 53:
            case 80:
            case 93:
            case 100:
                return 4;
            case 26:
                // Types 26 and 38 read more bytes on extended models, so their span follows the
                // same check onHandle uses.
                return isToyotaModel(CanBusState.lockState) ? 32 : 4;
            case 27:
            case 39:
                return 33;
            case 29:
            case 77:
            case 88:
                return 6;
            case 31:
            case 34:
                return 5;
            case 33:
                return 9;
            case 35:
                return 15;
            case 37:
                return 8;
            case 38:
                return isToyotaModel(CanBusState.lockState) ? 9 : 6;
            case 40:
                return 12;
            case 82:
                // Frame 82 reads only byte 2 for lastSource 2556301 and up to byte 4 otherwise.
                return CanBusState.lastSource == 2556301 ? 3 : 5;
            // Types 65 and 125 depend on the sub-type byte at start + 2. If even that byte is
            // missing, 3 is returned, which always exceeds the bytes left and so rejects the
            // frame.
            case 65: {
                if (start + 3 > data.length) {
                    return 3;
                }
                byte sub = data[start + 2];
                return sub == 2 ? 18 : sub == 1 || sub == 3 ? 10 : 3;
            }
            case 125: {
                if (start + 3 > data.length) {
                    return 3;
                }
                switch (data[start + 2] & 255) {
                    case 1:
                    case 6:
                    case 13:
                        return 4;
                    case 8:
                    case 10:
                        return 5;
                    case 3:
                        return 7;
                    case 4:
                        return 14;
                    default:
                        return 3;
                }
            }
            case 16:
            case 28:
            case 36:
            case 50:
                return 3;
            default:
                return 1;
        }
    }

    /**
     * Decodes one frame by the type byte at start; data bytes begin at start + 2. Values are
     * published by parameter id through CanbusFactory, radar and outside temperature through
     * HandlerMain, and keys through CanbusKeys. length is used only by type 48.
     */
    @Override
    public void onHandle(byte[] data, int start, int length) {
        // Rejects the frame before the switch when it is shorter than frameSpan says its branch
        // reads, so no branch below re-checks bounds.
        if (data == null || start < 0 || start >= data.length
                || frameSpan(data, start) > data.length - start) {
            return;
        }
        byte cmd = data[start];
        switch (cmd) {
            case 16:
                if (CanBusState.isEnabled()) {
                    // Frame 16: the key code is looked up in keyTableAlt. Codes 3, 4 and 8..11
                    // open pages directly (8..11 only on extended models), and any other nonzero
                    // code is pressed through its table row.
                    this.lastKey = data[start + 2] & 255;
                    int index = 0;
                    while (index < this.keyTableAlt.length) {
                        if (this.lastKey == this.keyTableAlt[index][0]) {
                            if (this.lastKey != 0) {
                                this.keyIndex = index;
                            }
                            break;
                        }
                        index++;
                    }
                    switch (this.lastKey) {
                        case 3:
                            JumpPage.audioPlayer();
                            break;
                        case 4:
                            JumpPage.videoPlayer();
                            break;
                        case 8:
                            if (isToyotaModel(CanBusState.lockState) && !JumpPage.isAppTop("")) {
                                JumpPage.activityByPackageName("");
                            }
                            break;
                        case 9:
                            if (isToyotaModel(CanBusState.lockState)
                                    && !CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.xp.ziyouguang.PAToyotaXMRadioAct")) {
                                startActivity("com.valdetra.carinfo.xp.ziyouguang.PAToyotaXMRadioAct");
                            }
                            break;
                        case 10:
                            // Key 10 goes to the car UI while reverseState is 1 and to CarCDAct
                            // while it is 0.
                            if (isToyotaModel(CanBusState.lockState)) {
                                if (this.reverseState == 1) {
                                    JumpPage.carUI();
                                } else if (this.reverseState == 0
                                        && !CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.xp.ziyouguang.PAToyotaCarCDAct")) {
                                    startActivity("com.valdetra.carinfo.xp.ziyouguang.PAToyotaCarCDAct");
                                }
                            }
                            break;
                        case 11:
                            if (isToyotaModel(CanBusState.lockState)
                                    && !CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.xp.ziyouguang.PAToyotaXMRSEAct")) {
                                startActivity("com.valdetra.carinfo.xp.ziyouguang.PAToyotaXMRSEAct");
                            }
                            break;
                        default:
                            // Sends key-down (0) and key-up (1) back to back, in the same order
                            // frame 32 uses across a press and release; keyIndex is then cleared
                            // to 255.
                            if (this.lastKey != 0) {
                                if (this.keyIndex < this.keyTableAlt.length && this.keyIndex != 255) {
                                    CanbusKeys.pressKey(this.keyTableAlt[this.keyIndex][1], 0);
                                    CanbusKeys.pressKey(this.keyTableAlt[this.keyIndex][1], 1);
                                }
                                this.keyIndex = 255;
                            }
                            break;
                    }
                }
                break;
            // Frame 17: byte 2 bits 7..3 become parameters 214..218 and bits 2..0 become parameter
            // 219. Bytes 3 and 4 are single values, and bytes 5..6 form a big-endian 16-bit value;
            // for example, 0x01 0x2C gives 300.
            case 17: {
                int pos = start + 2;
                CanbusFactory.sendParam(214, new int[]{data[pos] >> 7 & 1});
                CanbusFactory.sendParam(215, data[pos] >> 6 & 1);
                CanbusFactory.sendParam(216, data[pos] >> 5 & 1);
                CanbusFactory.sendParam(217, data[pos] >> 4 & 1);
                CanbusFactory.sendParam(218, data[pos] >> 3 & 1);
                // Only a change of bit 3 moves between pages. A change to 1 leaves CarCDAct for
                // the car UI if CarCDAct was on top; a change to 0 opens CarCDAct if the car UI is
                // on top.
                if (this.reverseState != (data[pos] >> 3 & 1)) {
                    this.reverseState = data[pos] >> 3 & 1;
                    if (this.reverseState == 1) {
                        if (CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.xp.ziyouguang.PAToyotaCarCDAct")) {
                            JumpPage.carUI();
                        }
                    } else if (this.reverseState == 0 && JumpPage.isCarUiTop()
                            && !CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.xp.ziyouguang.PAToyotaCarCDAct")) {
                        startActivity("com.valdetra.carinfo.xp.ziyouguang.PAToyotaCarCDAct");
                    }
                }
                CanbusFactory.sendParam(219, data[pos] >> 0 & 7);
                CanbusFactory.sendParam(220, data[start + 3] & 0xff);
                CanbusFactory.sendParam(221, data[start + 4] & 0xff);
                CanbusFactory.sendParam(222, new int[]{data[start + 6] & 0xff | data[start + 5] << 8 & 0xff00});
                break;
            }
            // Frame 18: bit 7 and the low nibble of byte 2, then seven big-endian 16-bit values
            // from byte pairs 3..4 through 15..16, published as parameters 226..232.
            case 18: {
                int pos = start + 2;
                CanbusFactory.sendParam(224, new int[]{data[pos] >> 7 & 1});
                CanbusFactory.sendParam(225, data[pos] >> 0 & 0xf);
                CanbusFactory.sendParam(226, data[start + 3] << 8 & 0xff00 | data[start + 4] & 0xff);
                CanbusFactory.sendParam(227, data[start + 5] << 8 & 0xff00 | data[start + 6] & 0xff);
                CanbusFactory.sendParam(228, data[start + 7] << 8 & 0xff00 | data[start + 8] & 0xff);
                CanbusFactory.sendParam(229, data[start + 9] << 8 & 0xff00 | data[start + 10] & 0xff);
                CanbusFactory.sendParam(230, data[start + 11] << 8 & 0xff00 | data[start + 12] & 0xff);
                CanbusFactory.sendParam(231, data[start + 13] << 8 & 0xff00 | data[start + 14] & 0xff);
                CanbusFactory.sendParam(232, new int[]{data[start + 16] & 0xff | data[start + 15] << 8 & 0xff00});
                break;
            }
            // Types 19..21 and 23..25 each publish the 30 bytes from offset 2 as a string decoded
            // with the platform default charset; padding bytes are kept.
            case 19:
                CanbusFactory.sendStringParam(233, new String(data, start + 2, 30));
                break;
            case 20:
                CanbusFactory.sendStringParam(234, new String(data, start + 2, 30));
                break;
            case 21:
                CanbusFactory.sendStringParam(235, new String(data, start + 2, 30));
                break;
            case 22: {
                int high = data[start + 3] << 8;
                // Little-endian 16-bit value divided by 16, published under both 156 and 1031. For
                // example, bytes 0x40 0x06 give 1600 / 16 = 100.
                int value = (data[start + 2] & 0xff | high) / 16;
                CanbusFactory.sendParam(156, value);
                CanbusFactory.sendParam(1031, value);
                break;
            }
            case 23:
                CanbusFactory.sendStringParam(236, new String(data, start + 2, 30));
                break;
            case 24:
                CanbusFactory.sendStringParam(223, new String(data, start + 2, 30));
                break;
            case 25:
                CanbusFactory.sendStringParam(243, new String(data, start + 2, 30));
                break;
            // Extended models carry a 30-byte string here; other models carry only bit 6 of byte
            // 3.
            case 26:
                if (isToyotaModel(CanBusState.lockState)) {
                    CanbusFactory.sendStringParam(244, new String(data, start + 2, 30));
                } else {
                    CanbusFactory.sendParam(133, data[start + 3] >> 6 & 1);
                }
                break;
            // Byte 2 selects which of parameters 237..242 receives the string from byte 3;
            // selectors outside 1..6 are ignored.
            case 27: {
                String str = new String(data, start + 3, 30);
                switch (data[start + 2]) {
                    case 1:
                        CanbusFactory.sendStringParam(237, str);
                        break;
                    case 2:
                        CanbusFactory.sendStringParam(238, str);
                        break;
                    case 3:
                        CanbusFactory.sendStringParam(239, str);
                        break;
                    case 4:
                        CanbusFactory.sendStringParam(240, str);
                        break;
                    case 5:
                        CanbusFactory.sendStringParam(241, str);
                        break;
                    case 6:
                        CanbusFactory.sendStringParam(242, str);
                        break;
                    default:
                        break;
                }
                break;
            }
            // Bits 7..1 of byte 2 become parameters 253..259; bit 0 is not used.
            case 28: {
                int pos = start + 2;
                CanbusFactory.sendParam(253, new int[]{data[pos] >> 7 & 1});
                CanbusFactory.sendParam(254, data[pos] >> 6 & 1);
                CanbusFactory.sendParam(255, data[pos] >> 5 & 1);
                CanbusFactory.sendParam(256, data[pos] >> 4 & 1);
                CanbusFactory.sendParam(257, data[pos] >> 3 & 1);
                CanbusFactory.sendParam(258, data[pos] >> 2 & 1);
                CanbusFactory.sendParam(259, data[pos] >> 1 & 1);
                break;
            }
            // Frame 29 carries four front distance codes. All zeros hide the radar. A change while
            // the host is not in back-car mode shows the radar and restarts the CommandPackets
            // countdown at 4.
            case 29:
                if (CanBusState.isEnabled()) {
                    int seatA = data[start + 2] & 255;
                    int seatB = data[start + 3] & 255;
                    int seatC = data[start + 4] & 255;
                    int seatD = data[start + 5] & 255;
                    if (seatA == 0 && seatB == 0 && seatC == 0 && seatD == 0) {
                        HandlerMain.radar(0);
                    } else if ((CommandPackets.RadarFl != seatA || CommandPackets.RadarFml != seatB
                            || CommandPackets.RadarFmr != seatC || CommandPackets.RadarFr != seatD)
                            && DataMain.sHostBackcar == 0) {
                        HandlerMain.radar(1);
                        CommandPackets.countdown = 4;
                        CanbusKeys.post(CommandPackets.countdownTask);
                    }
                    // The codes are stored before publishing, so the next frame compares against
                    // this one.
                    CommandPackets.RadarFl = seatA;
                    CommandPackets.RadarFml = seatB;
                    CommandPackets.RadarFmr = seatC;
                    CommandPackets.RadarFr = seatD;
                    // Raw codes pass through toSeatLevel: 1..4 become 0, 3, 6 and 9, and anything
                    // else, including 0, becomes 15.
                    HandlerMain.radarFl(toSeatLevel(data[start + 2] & 255));
                    HandlerMain.radarFml(toSeatLevel(data[start + 3] & 255));
                    HandlerMain.radarFmr(toSeatLevel(data[start + 4] & 255));
                    HandlerMain.radarFr(toSeatLevel(data[start + 5] & 255));
                }
                break;
            // Frame 30: rear distances are published only while the bus is enabled, but the status
            // bits of byte 6 are always published. Parameter 179 (bit 4) is published only for
            // models outside 42..77, 87 and 88.
            case 30: {
                if (CanBusState.isEnabled()) {
                    HandlerMain.radarRl(toSeatLevel(data[start + 2] & 255));
                    HandlerMain.radarRml(toSeatLevel(data[start + 3] & 255));
                    HandlerMain.radarRmr(toSeatLevel(data[start + 4] & 255));
                    HandlerMain.radarRr(toSeatLevel(data[start + 5] & 255));
                }
                int pos = start + 6;
                CanbusFactory.sendParam(176, new int[]{data[pos] >> 6 & 1});
                CanbusFactory.sendParam(177, data[pos] >> 7 & 1);
                int type = CanBusState.lockState;
                if ((type <= 41 || type > 77) && type != 87 && type != 88) {
                    CanbusFactory.sendParam(179, data[pos] >> 4 & 1);
                }
                CanbusFactory.sendParam(178, data[pos] >> 0 & 7);
                break;
            }
            // Byte 2 gives a low nibble (97) and bit 7 (98). Byte 3 is published whole (99), and
            // bits 0..2 of byte 4 become 158..160.
            case 31: {
                byte a7 = data[start + 2];
                byte b7 = data[start + 3];
                byte c7 = data[start + 4];
                CanbusFactory.sendParam(97, a7 >> 0 & 0xf);
                CanbusFactory.sendParam(98, a7 >> 7 & 1);
                CanbusFactory.sendParam(99, b7 & 0xff);
                CanbusFactory.sendParam(158, c7 & 1);
                CanbusFactory.sendParam(159, c7 >> 1 & 1);
                CanbusFactory.sendParam(160, c7 >> 2 & 1);
                break;
            }
            // Frame 32 takes one of two paths. Lock state 32 uses KeyCanKeyTable; anything else
            // uses keyTable, and only while the bus is enabled.
            case 32:
                if (CanBusState.lockState == 32) {
                    byte keyCode = data[start + 2];
                    byte keyState = data[start + 3];
                    this.CanKey = keyCode & 255;
                    int index = 0;
                    while (index < this.KeyCanKeyTable.length) {
                        if (this.CanKey == this.KeyCanKeyTable[index][0]) {
                            if (this.CanKey != 0) {
                                this.TemCanKey = index;
                            }
                            break;
                        }
                        index++;
                    }
                    if (this.CanKey == 12) {
                        // Key 12 pressed sends host key 26 while the phone state is 3 or 5, and
                        // key 18 otherwise.
                        if ((keyState & 255) == 1) {
                            int state = DataBt.sPhoneState;
                            if (state != 3 && state != 5) {
                                CanbusKeys.pressKey(18, 0);
                                CanbusKeys.pressKey(18, 1);
                            } else {
                                CanbusKeys.pressKey(26, 0);
                                CanbusKeys.pressKey(26, 1);
                            }
                        }
                    } else if (this.CanKey == 30) {
                        // Key 30 pressed writes 201 in portrait and 200 in landscape.
                        if ((keyState & 255) == 1) {
                            if (App.getInstance().getResources().getConfiguration().orientation == 1) {
                                ToolkitDev.writeMcu(1, 0, 201);
                            } else {
                                ToolkitDev.writeMcu(1, 0, 200);
                            }
                        }
                    } else {
                        // A press sends the matched row's key-down. A release sends key-up for the
                        // row remembered in TemCanKey, so a release frame whose key code is 0
                        // still releases the pressed key.
                        int pressed = keyState & 255;
                        if (pressed == 1) {
                            if (index < this.KeyCanKeyTable.length) {
                                CanbusKeys.pressKey(this.KeyCanKeyTable[index][1], 0);
                            }
                        } else if (pressed == 0) {
                            if (this.TemCanKey < this.KeyCanKeyTable.length && this.TemCanKey != 255) {
                                CanbusKeys.pressKey(this.KeyCanKeyTable[this.TemCanKey][1], 1);
                            }
                            this.TemCanKey = 255;
                        }
                    }
                } else if (CanBusState.isEnabled()) {
                    byte keyCode = data[start + 2];
                    byte keyState = data[start + 3];
                    this.currentKey = keyCode & 255;
                    int index = 0;
                    while (index < this.keyTable.length) {
                        if (this.currentKey == this.keyTable[index][0]) {
                            if (this.currentKey != 0) {
                                this.activeKeyIndex = index;
                            }
                            break;
                        }
                        index++;
                    }
                    // Keys 1 and 2 step the level on models 93..104 and press host keys 7 and 8
                    // elsewhere. Keys 7 and 135 tell a short press from a hold.
                    switch (this.currentKey) {
                        case 1:
                            if ((keyState & 255) != 0) {
                                switch (CanBusState.lockState) {
                                    case 93:
                                    case 94:
                                    case 95:
                                    case 96:
                                    case 97:
                                    case 98:
                                    case 99:
                                    case 100:
                                    case 101:
                                    case 102:
                                    case 103:
                                    case 104:
                                        // Reads index 162, the level parameter frame 49 publishes,
                                        // and raises it by one, up to 63. The MCU write is skipped
                                        // once display info has arrived through the serial path.
                                        int level = CanBusState.values[162];
                                        if (level < 63) {
                                            level++;
                                        }
                                        if (!this.hasDisplayInfo) {
                                            ToolkitDev.writeMcu(227, 132, 2, 7, level);
                                        }
                                        CAR_0397_BNR_XP1_VScreen_Camry2013.sendCanbusFrame(new byte[]{});
                                        break;
                                    default:
                                        CanbusKeys.pressKey(7, 0);
                                        CanbusKeys.pressKey(7, 1);
                                        break;
                                }
                            }
                            break;
                        case 2:
                            if ((keyState & 255) != 0) {
                                switch (CanBusState.lockState) {
                                    case 93:
                                    case 94:
                                    case 95:
                                    case 96:
                                    case 97:
                                    case 98:
                                    case 99:
                                    case 100:
                                    case 101:
                                    case 102:
                                    case 103:
                                    case 104:
                                        // Same as key 1 in the other direction, stopping at 0.
                                        int level = CanBusState.values[162];
                                        if (level > 0) {
                                            level--;
                                        }
                                        if (!this.hasDisplayInfo) {
                                            ToolkitDev.writeMcu(227, 132, 2, 7, level);
                                        }
                                        CAR_0397_BNR_XP1_VScreen_Camry2013.sendCanbusFrame(new byte[]{});
                                        break;
                                    default:
                                        CanbusKeys.pressKey(8, 0);
                                        CanbusKeys.pressKey(8, 1);
                                        break;
                                }
                            }
                            break;
                        case 7:
                            // State 1 starts a press, 2 marks a hold and sends key 12 at once, and
                            // 0 ends the press. Sequence 1, 2, 0 sends key 12 only, while 1, 0
                            // sends key 2.
                            if (this.lastFlag != keyState) {
                                this.lastFlag = keyState;
                                if (keyState == 1) {
                                    this.suspended = false;
                                } else if (keyState == 2) {
                                    this.suspended = true;
                                    CanbusKeys.pressKey(12, 0);
                                    CanbusKeys.pressKey(12, 1);
                                } else if (keyState == 0) {
                                    if (!this.suspended) {
                                        CanbusKeys.pressKey(2, 0);
                                        CanbusKeys.pressKey(2, 1);
                                    } else {
                                        this.suspended = false;
                                    }
                                }
                            }
                            break;
                        // Key 25 pressed sends host key 9 on non-extended models; on extended
                        // models it opens the app by package name unless that app is on top.
                        case 25:
                            if ((keyState & 255) == 1) {
                                if (!isToyotaModel(CanBusState.lockState)) {
                                    CanbusKeys.pressKey(9, 0);
                                    CanbusKeys.pressKey(9, 1);
                                } else if (!JumpPage.isAppTop("")) {
                                    JumpPage.activityByPackageName("");
                                }
                            }
                            break;
                        // Same hold logic as key 7, with a hold sending key 25. A short press
                        // sends key 12, except on models 93..104 without display info, where it
                        // toggles a mute.
                        case 135:
                            if (this.lastFlag != keyState) {
                                this.lastFlag = keyState;
                                if (keyState == 1) {
                                    this.suspended = false;
                                } else if (keyState == 2) {
                                    this.suspended = true;
                                    CanbusKeys.pressKey(25, 0);
                                    CanbusKeys.pressKey(25, 1);
                                } else if (keyState == 0) {
                                    if (!this.suspended) {
                                        switch (CanBusState.lockState) {
                                            case 93:
                                            case 94:
                                            case 95:
                                            case 96:
                                            case 97:
                                            case 98:
                                            case 99:
                                            case 100:
                                            case 101:
                                            case 102:
                                            case 103:
                                            case 104:
                                                // Toggle: a nonzero level is saved and set to 0, and
                                                // a zero level with a saved value restores it and
                                                // forgets it. For example, level 20 mutes to 0, and
                                                // the next short press writes 20 back.
                                                if (this.hasDisplayInfo) {
                                                    CanbusKeys.pressKey(12, 0);
                                                    CanbusKeys.pressKey(12, 1);
                                                } else if (CanBusState.values[162] != 0) {
                                                    // remember the level, then mute
                                                    this.savedValue = CanBusState.values[162];
                                                    ToolkitDev.writeMcu(227, 132, 2, 7, 0);
                                                } else if (this.savedValue != 0) {
                                                    ToolkitDev.writeMcu(227, 132, 2, 7, this.savedValue);
                                                    this.savedValue = 0;
                                                }
                                                break;
                                            default:
                                                CanbusKeys.pressKey(12, 0);
                                                CanbusKeys.pressKey(12, 1);
                                                break;
                                        }
                                    } else {
                                        this.suspended = false;
                                    }
                                }
                            }
                            break;
                        // Other keys: a press (1) sends key-down for the matched row, and a
                        // release (0) sends key-up for the row in activeKeyIndex, then clears it.
                        // Other states do nothing.
                        default: {
                            int pressed = keyState & 255;
                            if (pressed == 1) {
                                if (index < this.keyTable.length) {
                                    CanbusKeys.pressKey(this.keyTable[index][1], 0);
                                }
                            } else if (pressed == 0) {
                                if (this.activeKeyIndex < this.keyTable.length && this.activeKeyIndex != 255) {
                                    CanbusKeys.pressKey(this.keyTable[this.activeKeyIndex][1], 1);
                                }
                                this.activeKeyIndex = 255;
                            }
                            break;
                        }
                    }
                }
                break;
            // Frame 33: byte 8 goes into bits 24..31 of parameters 100 and 102, above the
            // big-endian pairs at 2..3 and 6..7. Parameter 101 is pair 4..5, and 150 is pair 6..7
            // without the high byte. Example: byte 8 = 1 and bytes 2..3 = 0x01 0x00 give
            // 0x01000100.
            case 33: {
                int high = (data[start + 8] & 0xff) << 24;
                CanbusFactory.sendParam(100, (data[start + 2] & 0xff) << 8 | data[start + 3] & 0xff | high);
                CanbusFactory.sendParam(101, (data[start + 4] & 0xff) << 8 | data[start + 5] & 0xff);
                CanbusFactory.sendParam(102, new int[]{high | ((data[start + 6] & 0xff) << 8 | data[start + 7] & 0xff)});
                CanbusFactory.sendParam(150, (data[start + 7] & 0xff) << 0 | (data[start + 6] & 0xff) << 8);
                break;
            }
            // Byte 2 goes into bits 24..31 above the pair at 3..4, and a pair of 0xFFFF is
            // published as 0.
            case 34: {
                int high = (data[start + 2] & 0xff) << 24;
                int value = (data[start + 3] & 0xff) << 8 | data[start + 4] & 0xff;
                CanbusFactory.sendParam(103, high | (value == 65535 ? 0 : value));
                int type = CanBusState.lockState;
                // Parameter 186 gets byte 2 only for models outside 42..77, 79, 80, 87 and 88.
                if (type > 41 && type <= 77 || type == 79 || type == 80 || type == 87 || type == 88) {
                    break;
                }
                CanbusFactory.sendParam(186, data[start + 2] & 0xff);
                break;
            }
            // Same high-byte form for 104. Then five rows {i, pair} come from byte pairs 5..6
            // through 13..14, each with byte 2 in bits 24..31.
            case 35: {
                int high = (data[start + 2] & 0xff) << 24;
                int value = (data[start + 3] & 0xff) << 8 | data[start + 4] & 0xff;
                CanbusFactory.sendParam(104, (value == 65535 ? 0 : value) | high);
                for (int i6 = 0; i6 < 5; i6++) {
                    int pos = start + i6 * 2;
                    int[] command = {i6, data[pos + 6] & 0xff | (data[pos + 5] & 0xff) << 8 | high};
                    // A row is stored only when CanbusFactory.sendCommand returns true for it
                    // against the stored row, so register replays what was last accepted.
                    if (CanbusFactory.sendCommand(105, command, this.levelTables[i6])) {
                        this.levelTables[i6] = command;
                    }
                }
                break;
            }
            // Bits 6 and 7 go to parameters 1 and 2, swapped when DataCanbus.sDriverOnRight is
            // nonzero. Frame 65 sub-type 1 applies the same swap to bits 0 and 1.
            case 36: {
                byte a4 = data[start + 2];
                if (DataCanbus.sDriverOnRight == 0) {
                    CanbusFactory.sendParam(1, a4 >> 6 & 1);
                    CanbusFactory.sendParam(2, a4 >> 7 & 1);
                } else {
                    CanbusFactory.sendParam(1, a4 >> 7 & 1);
                    CanbusFactory.sendParam(2, a4 >> 6 & 1);
                }
                CanbusFactory.sendParam(3, a4 >> 4 & 1);
                CanbusFactory.sendParam(4, a4 >> 5 & 1);
                CanbusFactory.sendParam(5, a4 >> 3 & 1);
                break;
            }
            // Four flags from bits 7, 6, 5 and 2, then five single-byte values where 255 is
            // published as 0xFFFFFF. Each value carries the two low bits of byte 2 in bits 24..25;
            // for example, low bits 2 and byte 30 give 0x0200001E.
            case 37: {
                byte b16 = data[start + 2];
                CanbusFactory.sendParam(106, (b16 & 0x80) == 0 ? 0 : 1);
                CanbusFactory.sendParam(107, (b16 & 0x40) == 0 ? 0 : 1);
                CanbusFactory.sendParam(108, (b16 & 0x20) == 0 ? 0 : 1);
                CanbusFactory.sendParam(109, (b16 & 4) == 0 ? 0 : 1);
                int n = (b16 & 3) << 24;
                int f12 = data[start + 3] & 0xff;
                CanbusFactory.sendParam(110, (f12 == 255 ? 16777215 : f12) | n);
                int j3 = data[start + 4] & 0xff;
                CanbusFactory.sendParam(111, (j3 == 255 ? 16777215 : j3) | n);
                int w4 = data[start + 5] & 0xff;
                CanbusFactory.sendParam(112, (w4 == 255 ? 16777215 : w4) | n);
                int s = data[start + 6] & 0xff;
                CanbusFactory.sendParam(113, (s == 255 ? 16777215 : s) | n);
                int g4 = data[start + 7] & 0xff;
                CanbusFactory.sendParam(114, (g4 == 255 ? 16777215 : g4) | n);
                break;
            }
            // Bytes 2..5 are split into flags and small fields for parameters 115..132 and 161;
            // only extended models continue into bytes 6..8.
            case 38: {
                byte a12 = data[start + 2];
                CanbusFactory.sendParam(115, (a12 & 0x80) == 0 ? 0 : 1);
                CanbusFactory.sendParam(116, (a12 & 0x70) >> 4);
                CanbusFactory.sendParam(117, (a12 & 0xc) >> 2);
                CanbusFactory.sendParam(118, a12 & 3);
                byte a2 = data[start + 3];
                CanbusFactory.sendParam(119, (a2 & 0x80) == 0 ? 0 : 1);
                CanbusFactory.sendParam(120, (a2 & 0x40) == 0 ? 0 : 1);
                CanbusFactory.sendParam(121, (a2 & 0x20) == 0 ? 0 : 1);
                CanbusFactory.sendParam(122, (a2 & 0x10) == 0 ? 0 : 1);
                CanbusFactory.sendParam(123, a2 & 7);
                byte a3 = data[start + 4];
                CanbusFactory.sendParam(124, (a3 & 0x80) == 0 ? 0 : 1);
                CanbusFactory.sendParam(125, (a3 & 0x40) == 0 ? 0 : 1);
                CanbusFactory.sendParam(126, (a3 & 0x20) == 0 ? 0 : 1);
                CanbusFactory.sendParam(127, (a3 & 0x10) == 0 ? 0 : 1);
                CanbusFactory.sendParam(128, (a3 & 8) == 0 ? 0 : 1);
                CanbusFactory.sendParam(129, a3 & 7);
                byte a4 = data[start + 5];
                CanbusFactory.sendParam(130, (a4 & 0x80) == 0 ? 0 : 1);
                CanbusFactory.sendParam(131, (a4 & 0x40) == 0 ? 0 : 1);
                CanbusFactory.sendParam(132, a4 >> 2 & 3);
                CanbusFactory.sendParam(161, a4 & 3);
                if (!isToyotaModel(CanBusState.lockState)) {
                    break;
                }
                byte a5 = data[start + 6];
                CanbusFactory.sendParam(182, a5 >> 5 & 7);
                CanbusFactory.sendParam(186, a5 >> 3 & 3);
                CanbusFactory.sendParam(199, a5 >> 2 & 1);
                CanbusFactory.sendParam(201, a5 >> 0 & 3);
                int pos = start + 7;
                CanbusFactory.sendParam(202, new int[]{data[pos] >> 5 & 3});
                CanbusFactory.sendParam(203, data[pos] >> 3 & 3);
                CanbusFactory.sendParam(204, data[pos] >> 0 & 7);
                CanbusFactory.sendParam(245, data[pos] >> 7 & 1);
                int pos2 = start + 8;
                CanbusFactory.sendParam(246, new int[]{data[pos2] >> 7 & 1});
                CanbusFactory.sendParam(247, data[pos2] >> 6 & 1);
                CanbusFactory.sendParam(248, data[pos2] >> 5 & 1);
                CanbusFactory.sendParam(249, data[pos2] >> 4 & 1);
                CanbusFactory.sendParam(250, data[pos2] >> 3 & 1);
                CanbusFactory.sendParam(251, data[pos2] >> 2 & 1);
                CanbusFactory.sendParam(252, data[pos2] >> 1 & 1);
                break;
            }
            // Fifteen rows {u, pair} from byte pairs 3..4 through 31..32, each with byte 2 in bits
            // 24..31, stored like frame 35 for register.
            case 39: {
                int n2 = (data[start + 2] & 0xff) << 24;
                for (int u = 0; u < 15; u++) {
                    int pos = start + u * 2;
                    int[] command2 = {u, data[pos + 4] & 0xff | (data[pos + 3] & 0xff) << 8 | n2};
                    if (CanbusFactory.sendCommand(134, command2, this.lightTables[u])) {
                        this.lightTables[u] = command2;
                    }
                }
                break;
            }
            // Frame 40: byte 2 holds switch bits, byte 3 the fan speed in its low nibble (capped
            // at 7), bytes 4 and 5 the two temperature codes, and bit 0 of byte 6 the unit.
            case 40: {
                byte r = data[start + 2];
                int acOn = r >> 7 & 1;
                CanbusFactory.sendParam(10, new int[]{acOn});
                CanbusFactory.sendParam(11, r >> 6 & 1);
                CanbusFactory.sendParam(12, r >> 5 & 1);
                int type = CanBusState.lockState;
                // Parameter 13 comes from bit 4 on models 42..77, 87 and 88, and from bit 3
                // elsewhere.
                if (type > 41 && type < 78 || type == 87 || type == 88) {
                    CanbusFactory.sendParam(13, r >> 4 & 1);
                } else {
                    CanbusFactory.sendParam(13, r >> 3 & 1);
                }
                CanbusFactory.sendParam(14, r >> 2 & 1);
                CanbusFactory.sendParam(15, r >> 1 & 1);
                byte s2 = data[start + 3];
                CanbusFactory.sendParam(1008, s2 >> 4 & 1);
                int fan = s2 & 0xf;
                CanbusFactory.sendParam(21, fan > 7 ? 7 : fan);
                int left = data[start + 4];
                int right = data[start + 5];
                byte n2r = data[start + 6];
                int unit = n2r & 1;
                // wideScale selects the temperature table in sendTemperature for the same model
                // group, here bounded at 78.
                boolean wideScale = type >= 42 && type <= 78 || type == 87 || type == 88;
                // With bit 7 of byte 2 clear, both temperatures publish -1. Otherwise a persisted
                // system property swaps which byte feeds 27 and which feeds 28.
                if (acOn == 0) {
                    CanbusFactory.sendParam(27, -1);
                    CanbusFactory.sendParam(28, -1);
                } else if (!SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    sendTemperature(27, left, unit, wideScale);
                    sendTemperature(28, right, unit, wideScale);
                } else {
                    sendTemperature(28, left, unit, wideScale);
                    sendTemperature(27, right, unit, wideScale);
                }
                CanbusFactory.sendParam(33, n2r >> 7 & 1);
                CanbusFactory.sendParam(16, n2r >> 6 & 1);
                CanbusFactory.sendParam(54, n2r >> 4 & 1);
                CanbusFactory.sendParam(53, n2r >> 3 & 1);
                CanbusFactory.sendParam(67, n2r >> 2 & 1);
                CanbusFactory.sendParam(37, unit);
                int source = CanBusState.lastSource;
                // Outside temperature from byte 7. For the three listed sources it is always byte
                // * 10 + 600. For other sources only extended models publish it: 255 means 0, unit
                // 1 gives byte * 10 + 600 with bit 28 set, and unit 0 gives byte * 5 + 600 (byte
                // 40 gives 800).
                if (source != 2163085 && source != 2228621 && source != 2294157) {
                    if (isToyotaModel(CanBusState.lockState)) {
                        int outside = data[start + 7] & 0xff;
                        if (outside == 255) {
                            HandlerMain.tempOut(0);
                        } else if (unit == 1) {
                            HandlerMain.tempOut((outside * 10 + 600 | 0x10000000) & ~0);
                        } else {
                            HandlerMain.tempOut(outside * 5 + 600);
                        }
                    }
                } else {
                    HandlerMain.tempOut((data[start + 7] & 0xff) * 10 + 600);
                }
                CanbusFactory.sendParam(155, 0xff & data[start + 7]);
                // Bytes 8 and 10 are two more temperature codes, always on the narrow scale.
                sendTemperature(40, data[start + 8], unit, false);
                sendTemperature(41, data[start + 10], unit, false);
                byte s4 = data[start + 9];
                CanbusFactory.sendParam(42, s4 >> 7 & 1);
                CanbusFactory.sendParam(46, s4 >> 6 & 1);
                CanbusFactory.sendParam(47, s4 >> 5 & 1);
                CanbusFactory.sendParam(43, s4 >> 4 & 1);
                CanbusFactory.sendParam(44, s4 & 0xf);
                int source2 = CanBusState.lastSource;
                // The listed sources read a per-side block from byte 11; all others take bits 7..5
                // of byte 3 for parameters 18..20.
                if (source2 != 6095245 && source2 != 6160781 && source2 != 6226317
                        && source2 != 6291853 && source2 != 6357389 && source2 != 655757
                        && source2 != 1507725 && source2 != 721293 && source2 != 1573261) {
                    CanbusFactory.sendParam(18, s2 >> 7 & 1);
                    CanbusFactory.sendParam(19, s2 >> 6 & 1);
                    CanbusFactory.sendParam(20, s2 >> 5 & 1);
                } else {
                    int pos = start + 11;
                    int seatFlag;
                    // Bit 4 of byte 11 is a shared flag that also seeds both high flags. Each side
                    // has a two-bit mode (bits 0..1 left, 2..3 right): 1 means on, 2 on and high,
                    // 3 off and high, and 0 off. Example: 0x16 gives flag 1, left on and high, and
                    // right on with high from the flag.
                    if ((data[pos] >> 4 & 1) == 1) {
                        seatFlag = 1;
                    } else {
                        seatFlag = 0;
                    }
                    int rightHigh = seatFlag;
                    int leftHigh = rightHigh;
                    int rightFlag = leftHigh;
                    int leftMode = data[pos] & 3;
                    int leftOn;
                    if (leftMode == 1) {
                        leftOn = 1;
                    } else if (leftMode == 2) {
                        leftHigh = 1;
                        leftOn = 1;
                    } else if (leftMode == 3) {
                        leftOn = 0;
                        leftHigh = 1;
                    } else {
                        leftOn = 0;
                    }
                    int rightMode = data[pos] >> 2 & 3;
                    int rightOn;
                    if (rightMode == 1) {
                        rightOn = 1;
                    } else if (rightMode == 2) {
                        rightHigh = 1;
                        rightOn = 1;
                    } else if (rightMode == 3) {
                        rightOn = 0;
                        rightHigh = 1;
                    } else {
                        rightOn = 0;
                    }
                    CanbusFactory.sendParam(18, seatFlag);
                    CanbusFactory.sendParam(19, leftOn);
                    CanbusFactory.sendParam(20, leftHigh);
                    CanbusFactory.sendParam(22, rightFlag);
                    CanbusFactory.sendParam(23, rightOn);
                    CanbusFactory.sendParam(24, rightHigh);
                    CanbusFactory.sendParam(49, data[pos] >> 5 & 1);
                    CanbusFactory.sendParam(50, data[pos] >> 6 & 1);
                }
                // Bit 7 of byte 11 is published as 80 on both paths.
                CanbusFactory.sendParam(80, data[start + 11] >> 7 & 1);
                break;
            }
            // Frame 41 feeds updateTrack until frame 125 sub-type 8 has initialised the track.
            case 41:
                if (!this.installed) {
                    CanbusFactory.updateTrack(data[start + 2], data[start + 3], false, 380);
                }
                break;
            // Text of length - 2 bytes from offset 2, decoded only when length fits within the
            // array from start.
            case 48:
                if (length >= 2 && length <= data.length - start) {
                    CanbusFactory.handleTextMessage(new String(data, start + 2, length - 2));
                }
                break;
            // Frame 49 is ignored once handleFrame has seen it on the serial path.
            case 49: {
                if (this.hasDisplayInfo) {
                    break;
                }
                // While the bus is enabled, the reported levels become the current* values that
                // periodicTask compares with its targets.
                if (CanBusState.isEnabled()) {
                    int pos = start + 2;
                    currentTreble = ToolkitMath.clamp(data[pos] >> 4 & 0xf, 0, 14);
                    currentFade = ToolkitMath.clamp(data[pos] & 0xf, 0, 14);
                    int pos2 = start + 3;
                    currentLevel = ToolkitMath.clamp(data[pos2] >> 4 & 0xf, 2, 12);
                    currentFront = ToolkitMath.clamp(data[start + 4] >> 4 & 0xf, 2, 12);
                    currentRear = ToolkitMath.clamp(data[pos2] & 0xf, 2, 12);
                    currentVolume = ToolkitMath.clamp(data[start + 5] & 0xff, 0, 63);
                }
                CanbusFactory.sendParam(162, 0xff & data[start + 5]);
                byte v2 = data[start + 2];
                byte t2 = data[start + 3];
                byte a7 = data[start + 4];
                byte b7 = data[start + 6];
                CanbusFactory.sendParam(164, (v2 >> 4 & 15));
                CanbusFactory.sendParam(165, (v2 >> 0 & 15));
                CanbusFactory.sendParam(166, (t2 >> 4 & 15));
                CanbusFactory.sendParam(167, (t2 >> 0 & 15));
                CanbusFactory.sendParam(173, (a7 >> 4 & 15));
                CanbusFactory.sendParam(168, (a7 >> 0 & 15));
                // Non-extended models take bits 0 and 4..5 of byte 6; extended models take bit 2,
                // as handleFrame does.
                if (!isToyotaModel(CanBusState.lockState)) {
                    CanbusFactory.sendParam(169, b7 >> 0 & 1);
                    CanbusFactory.sendParam(172, b7 >> 4 & 3);
                    break;
                }
                CanbusFactory.sendParam(169, b7 >> 2 & 1);
                break;
            }
            // Frame 50: bit 0 with bit 6 clear calls setAudioOption(1). Bits 2 and 3 set flagA and
            // flagB, and bits 6 and 7 are published as 170 and 171.
            case 50: {
                byte u4 = data[start + 2];
                int v6 = (u4 & 0x40) >> 6;
                if ((u4 & 1) != 0) {
                    if (v6 == 0) {
                        setAudioOption(1);
                    }
                    this.hasBit = true;
                } else {
                    this.hasBit = false;
                }
                flagA = (u4 & 4) == 0 ? 0 : 1;
                flagB = (u4 & 8) == 0 ? 0 : 1;
                CanbusFactory.sendParam(1013, flagB);
                if (CanBusState.isEnabled()) {
                    if (flagB != 0) {
                        CanbusFactory.setArmBackCar(1);
                    } else {
                        CanbusFactory.setArmBackCar(0);
                    }
                }
                CanbusFactory.sendParam(170, u4 >> 6 & 1);
                CanbusFactory.sendParam(171, u4 >> 7 & 1);
                break;
            }
            // The low and high nibbles of bytes 2 and 3 become parameters 29..32.
            case 53: {
                int pos = start + 2;
                CanbusFactory.sendParam(29, new int[]{data[pos] & 0xf});
                int pos2 = start + 3;
                CanbusFactory.sendParam(30, new int[]{data[pos2] & 0xf});
                CanbusFactory.sendParam(31, data[pos] >> 4 & 0xf);
                CanbusFactory.sendParam(32, data[pos2] >> 4 & 0xf);
                break;
            }
            // Frame 65 has three layouts chosen by byte 2; unknown sub-types publish nothing.
            case 65: {
                byte sub = data[start + 2];
                if (sub == 1) {
                    byte b3 = data[start + 3];
                    CanbusFactory.sendParam(0, b3 >> 5 & 1);
                    CanbusFactory.sendParam(5, b3 >> 4 & 1);
                    CanbusFactory.sendParam(4, b3 >> 3 & 1);
                    CanbusFactory.sendParam(3, b3 >> 2 & 1);
                    if (DataCanbus.sDriverOnRight == 0) {
                        CanbusFactory.sendParam(1, b3 >> 0 & 1);
                        CanbusFactory.sendParam(2, b3 >> 1 & 1);
                    } else {
                        CanbusFactory.sendParam(2, b3 >> 0 & 1);
                        CanbusFactory.sendParam(1, b3 >> 1 & 1);
                    }
                    byte b4 = data[start + 6];
                    byte b5 = data[start + 7];
                    CanbusFactory.sendParam(135, b4 >> 7 & 1);
                    CanbusFactory.sendParam(136, b4 >> 6 & 1);
                    CanbusFactory.sendParam(137, b4 >> 5 & 1);
                    CanbusFactory.sendParam(138, b5 >> 7 & 1);
                    CanbusFactory.sendParam(139, b5 >> 6 & 1);
                    CanbusFactory.sendParam(140, b5 >> 5 & 1);
                    CanbusFactory.sendParam(141, b5 >> 4 & 1);
                    CanbusFactory.sendParam(142, b5 >> 3 & 1);
                    CanbusFactory.sendParam(143, b5 >> 2 & 1);
                    CanbusFactory.sendParam(144, b5 >> 1 & 1);
                    byte b6 = data[start + 8];
                    byte b7 = data[start + 9];
                    CanbusFactory.sendParam(145, b6 >> 2 & 3);
                    CanbusFactory.sendParam(146, b6 >> 1 & 1);
                    CanbusFactory.sendParam(147, b6 & 1);
                    CanbusFactory.sendParam(148, b7 >> 5 & 3);
                } else if (sub == 2) {
                    // Sub-type 2: big-endian 24-bit values from bytes 3..5, 8..10 and 11..13, and
                    // 16-bit values from 6..7, 14..15 and 16..17.
                    CanbusFactory.sendParam(149, (data[start + 3] & 0xff) << 16 | (data[start + 4] & 0xff) << 8 | (data[start + 5] & 0xff) << 0);
                    CanbusFactory.sendParam(150, (data[start + 6] & 0xff) << 8 | (data[start + 7] & 0xff) << 0);
                    CanbusFactory.sendParam(151, (data[start + 8] & 0xff) << 16 | (data[start + 9] & 0xff) << 8 | (data[start + 10] & 0xff) << 0);
                    CanbusFactory.sendParam(152, (data[start + 11] & 0xff) << 16 | (data[start + 12] & 0xff) << 8 | (data[start + 13] & 0xff) << 0);
                    CanbusFactory.sendParam(153, (data[start + 14] & 0xff) << 8 | (data[start + 15] & 0xff) << 0);
                    int high = (data[start + 16] & 0xff) << 8;
                    CanbusFactory.sendParam(97, (data[start + 17] & 0xff) << 0 | high);
                } else if (sub == 3) {
                    // Sub-type 3: a big-endian pair published as 154 and 1032, and byte 9 as an
                    // outside temperature.
                    int value = (data[start + 3] & 0xff) << 8 | (data[start + 4] & 0xff) << 0;
                    CanbusFactory.sendParam(154, value);
                    CanbusFactory.sendParam(1032, value);
                    int pos = start + 9;
                    CanbusFactory.sendParam(155, data[pos] & 0xff);
                    int raw = data[pos] & 0xff;
                    // Byte 9 is signed. With the property set to 1 the result is 1320 + raw * 18
                    // with bit 28 set; otherwise it is 1000 + raw * 10. For example, 0xFB (-5)
                    // gives 1230 or 950, and 20 gives 1680 or 1200.
                    HandlerMain.tempOut(SystemProperties.getInt("persist.fyt.temperature", 0) == 1
                            ? (((raw & 0x80) != 0 ? 1320 - (256 - raw) * 18 : raw * 18 + 1320) | 0x10000000) & ~0
                            : (raw & 0x80) == 0 ? raw * 10 + 1000 : 1000 - (255 - raw + 1) * 10);
                }
                break;
            }
            // Two big-endian pairs, from bytes 2..3 and 4..5.
            case 77:
                CanbusFactory.sendParam(211, data[start + 2] << 8 & 0xff00 | data[start + 3] & 0xff);
                CanbusFactory.sendParam(212, new int[]{data[start + 5] & 0xff | data[start + 4] << 8 & 0xff00});
                break;
            // Little-endian pair published under 154 and 1032, the same ids frame 65 sub-type 3
            // fills from a big-endian pair.
            case 80: {
                int high = (data[start + 3] & 0xff) << 8;
                int value = (data[start + 2] & 0xff) << 0 | high;
                CanbusFactory.sendParam(154, value);
                CanbusFactory.sendParam(1032, value);
                break;
            }
            // For lastSource 2556301 this only drives the right camera. While inputLevel is
            // nonzero and the host is not in back-car mode, bit 7 opens the camera if it is not on
            // top, and its absence closes the camera if it is on top. Other sources publish three
            // fields for models 42..77, 87 and 88.
            case 82:
                if (CanBusState.lastSource == 2556301) {
                    if (inputLevel != 0) {
                        int reverse = data[start + 2] >> 7 & 1;
                        if (DataMain.sHostBackcar == 0) {
                            if (reverse != 0) {
                                if (!JumpPage.isAppTop(DataApp.sAppRightCameraPrefix)) {
                                    CanbusFactory.openRightCamera();
                                }
                            } else if (JumpPage.isAppTop(DataApp.sAppRightCameraPrefix)) {
                                CanbusFactory.closeRightCamera();
                            }
                        }
                    }
                } else {
                    int type = CanBusState.lockState;
                    if (type > 41 && type <= 77 || type == 87 || type == 88) {
                        CanbusFactory.sendParam(176, data[start + 2] >> 7 & 1);
                        CanbusFactory.sendParam(186, data[start + 3] >> 7 & 1);
                        CanbusFactory.sendParam(180, data[start + 4] >> 0 & 7);
                    }
                }
                break;
            case 88:
                CanbusFactory.sendParam(34, data[start + 5] >> 7 & 1);
                break;
            case 93: {
                int pos = start + 2;
                CanbusFactory.sendParam(200, new int[]{data[pos] >> 0 & 1});
                CanbusFactory.sendParam(205, data[pos] >> 1 & 1);
                CanbusFactory.sendParam(206, data[start + 3] >> 0 & 1);
                break;
            }
            // Byte 2's eight bits become 187..194, and bytes 3..6 become 195..198.
            case 95: {
                int pos = start + 2;
                CanbusFactory.sendParam(187, new int[]{data[pos] >> 7 & 1});
                CanbusFactory.sendParam(188, data[pos] >> 6 & 1);
                CanbusFactory.sendParam(189, data[pos] >> 5 & 1);
                CanbusFactory.sendParam(190, data[pos] >> 4 & 1);
                CanbusFactory.sendParam(191, data[pos] >> 3 & 1);
                CanbusFactory.sendParam(192, data[pos] >> 2 & 1);
                CanbusFactory.sendParam(193, data[pos] >> 1 & 1);
                CanbusFactory.sendParam(194, data[pos] >> 0 & 1);
                CanbusFactory.sendParam(195, data[start + 3] & 0xff);
                CanbusFactory.sendParam(196, data[start + 4] & 0xff);
                CanbusFactory.sendParam(197, data[start + 5] & 0xff);
                CanbusFactory.sendParam(198, data[start + 6] & 0xff);
                break;
            }
            // Frame 100 uses panelKeyTable: any nonzero state sends key-down, and zero sends
            // key-up for activeKeyIndex. A press of key 1, 5 or 20 also calls mcuKeyMode.
            case 100: {
                byte key = data[start + 2];
                byte state = data[start + 3];
                this.currentKey = key & 0xff;
                int index = 0;
                while (index < this.panelKeyTable.length) {
                    if (this.currentKey == this.panelKeyTable[index][0]) {
                        if (this.currentKey != 0) {
                            this.activeKeyIndex = index;
                        }
                        break;
                    }
                    index++;
                }
                int pressed = state & 0xff;
                if (pressed != 0) {
                    if (index < this.panelKeyTable.length) {
                        CanbusKeys.pressKey(this.panelKeyTable[index][1], 0);
                    }
                } else if (this.activeKeyIndex < this.panelKeyTable.length) {
                    CanbusKeys.pressKey(this.panelKeyTable[this.activeKeyIndex][1], 1);
                }
                if (pressed != 0 && (key == 1 || key == 5 || key == 20)) {
                    HandlerMain.mcuKeyMode();
                }
                break;
            }
            // Frame 125 has one layout per sub-type in byte 2, matching the lengths frameSpan
            // returns.
            case 125: {
                int u5 = data[start + 2] & 255;
                if (u5 == 1) {
                    int pos = start + 3;
                    CanbusFactory.sendParam(135, new int[]{data[pos] >> 6 & 1});
                    CanbusFactory.sendParam(136, data[pos] >> 5 & 1);
                    CanbusFactory.sendParam(137, data[pos] >> 7 & 1);
                    CanbusFactory.sendParam(140, data[pos] >> 3 & 1);
                    CanbusFactory.sendParam(141, data[pos] >> 4 & 1);
                    CanbusFactory.sendParam(143, data[pos] >> 1 & 1);
                    CanbusFactory.sendParam(144, data[pos] >> 2 & 1);
                    // A persisted system property chooses whether bits 3 and 4 go to
                    // updateLightTimers (0) or to applyLightStates.
                    if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                        CommandPackets.updateLightTimers(data[pos] >> 3 & 1, data[pos] >> 4 & 1, 0);
                    } else {
                        CommandPackets.applyLightStates(data[pos] >> 3 & 1, data[pos] >> 4 & 1, 0);
                    }
                } else if (u5 == 6) {
                    int pos = start + 3;
                    CanbusFactory.sendParam(138, new int[]{data[pos] >> 1 & 1});
                    CanbusFactory.sendParam(139, data[pos] >> 0 & 1);
                } else if (u5 == 8) {
                    // Sub-type 8 initialises the track and sets installed, which stops frame 41
                    // updates.
                    CanbusFactory.initTrack(data[start + 3], data[start + 4], true, 540);
                    this.installed = true;
                } else if (u5 == 10) {
                    CanbusFactory.sendParam(154, new int[]{data[start + 3] & 0xff | data[start + 4] << 8 & 0xff00});
                } else if (u5 == 13) {
                    int v8 = data[start + 3] & 0xff;
                    CanbusFactory.sendParam(146, v8 >> 4 & 1);
                    CanbusFactory.sendParam(147, v8 >> 5 & 1);
                    CanbusFactory.sendParam(145, v8 >> 2 & 3);
                    CanbusFactory.sendParam(148, v8 >> 6 & 3);
                } else if (u5 == 3) {
                    int hiPos = start + 4;
                    int loPos = start + 3;
                    // Little-endian pair divided by 100: 0x10 0x27 gives 10000, then 100. The
                    // result is published as 1031 and sent to callbacks as 1049 {1, value}, while
                    // the undivided pair goes to 153.
                    int value = (data[hiPos] << 8 & 0xff00 | data[loPos] & 0xff) / 100;
                    CanbusFactory.sendParam(1031, value);
                    ModuleCallbackList.update(CanBusState.callbacks, 1049, new int[]{1, value}, null, null);
                    CanbusFactory.sendParam(153, data[hiPos] << 8 & 0xff00 | data[loPos] & 0xff);
                    CanbusFactory.sendParam(97, new int[]{data[start + 5] & 0xff | data[start + 6] << 8 & 0xff00});
                } else if (u5 == 4) {
                    // Sub-type 4: little-endian 24-bit values from bytes 3..5, 8..10 and 11..13.
                    CanbusFactory.sendParam(149,
                            data[start + 5] << 16 & 0xff0000
                                    | data[start + 4] << 8 & 0xff00
                                    | data[start + 3] & 0xff);
                    CanbusFactory.sendParam(151,
                            data[start + 10] << 16 & 0xff0000
                                    | data[start + 9] << 8 & 0xff00
                                    | data[start + 8] & 0xff);
                    CanbusFactory.sendParam(152, new int[]{data[start + 11] & 0xff
                            | (data[start + 13] << 16 & 0xff0000 | data[start + 12] << 8 & 0xff00)});
                }
                break;
            }
            default:
                break;
        }
    }

    public final synchronized void sendFrontFlagLocked() {
        if (this.settings.syncTone == 0) {
            return;
        }
        sendCommand(6, frontLevel);
    }

    /**
     * Command 5 carries rearLevel, the third tone target.
     */
    public final synchronized void sendRightFlagLocked() {
        if (this.settings.syncTone == 0) {
            return;
        }
        sendCommand(5, rearLevel);
    }

    /**
     * Undoes in(): removes every notifier and queue entry and the preference tick, and lifts the
     * volume overlay suppression. throttleMap entries are left in place.
     */
    @Override
    public void out() {
        this.mSph.removeTick();
        EventMain.NE_ACC_ON.removeNotify(radioRefresh);
        CanbusKeys.removeCallback(retryLauncher);
        EventMain.NE_BACKCAR.removeNotify(sendDisplayOff);
        CanbusKeys.removeCallback(periodicTask);
        EventSound.NE_VOL_SRC.removeNotify(countTask);
        CanbusFactory.removeFromQueue(sendMediaKey);
        EventUtil.NE_GPS_ANGLE.removeNotify(announceHelper);
        CanbusFactory.removeFromQueue(sendPanel);
        EventMain.NE_APP_ID.removeNotify(sendPanel);
        EventMain.NE_ID3_TITLE.removeNotify(sendTitle);
        EventMain.NE_ID3_ARTIST.removeNotify(sendArtist);
        EventRadio.NE_RADIO_RDS.removeNotify(sendUnit);
        BtNotifiers.numberNotifier.removeNotify(sendSource);
        BtNotifiers.phoneStateNotifier.removeNotify(sendSource);
        EventUtil.NE_GPS_ALTITUDE.removeNotify(sendMode);
        EventUtil.NE_GPS_LONGITUDE.removeNotify(sendLatitude);
        EventUtil.NE_GPS_LATITUDE.removeNotify(sendLongitude);
        if (ObjApp.getUiVol() != null) {
            ObjApp.getUiVol().setSuppressed(false);
        }
    }

    // Moves the volume one step toward the target
    public final synchronized void sendCountLocked() {
        // A no-op unless volume sync is on.
        if (this.settings.syncVolume == 0) {
            return;
        }
        // One step per call: current 10 and target 12 send 11, and equal values resend the current
        // volume. The next step waits for frame 49 to report the new level.
        int count = currentVolume;
        if (count < targetVolume) {
            count++;
        } else if (count > targetVolume) {
            count--;
        }
        sendCommand(7, count);
    }

    /**
     * Writes [0xE3, 0xC5, length, flag, 1, chars...]. -29 and -59 are the signed forms of 0xE3
     * (the byte other writes pass as 227) and 0xC5. A null number sends just flag and 1, with
     * length 2.
     */
    public final void sendSourceString2(int flag, String text) {
        int i = 0;
        if (text == null) {
            ToolkitDev.writeMcu(-29, -59, 2, (byte) flag, 1);
            return;
        }
        char[] str = text.toCharArray();
        int[] data = new int[str.length + 5];
        data[0] = -29;
        data[1] = -59;
        // Length counts the flag, the 1 and each character; for example, "123" gives [-29, -59, 5,
        // flag, 1, 49, 50, 51].
        data[2] = (byte) (str.length + 2);
        data[3] = (byte) flag;
        data[4] = 1;
        while (i < text.length()) {
            // Each char is cut to its low 8 bits.
            data[i + 5] = (byte) str[i];
            i++;
        }
        ToolkitDev.writeMcu(data);
    }

    /**
     * Updates only the target; periodicTask and countTask do the sending.
     */
    @Override
    public void vol2Ic(int volume) {
        if (CanBusState.isEnabled() && this.settings.syncVolume == 1) {
            targetVolume = emptyLevels[ToolkitMath.clamp(volume, 0, 36)];
        }
    }

    /**
     * Frame format: 0x2E, type, length n, n data bytes, then the bitwise NOT of the sum of type,
     * length and data. Each valid frame goes to handleFrame and is acknowledged with one 0xFF byte
     * on SERIAL_DVD.
     */
    @Override
    public void onReceive(byte[] data) {
        if (data != null) {
            ObjApp.getMsgView().log(LogType.CANBUS, "" + Print.hex(data, 0, data.length));
        }
        // A null or empty read blocks the calling thread for 100 ms and leaves the buffer
        // untouched.
        if (data == null || data.length <= 0) {
            ToolkitApp.threadSleep(100L);
            return;
        }
        // If the new bytes would overflow the 1024-byte buffer, everything buffered is discarded,
        // including a partial frame.
        if (this.rxLength + data.length > 1024) {
            this.rxScanPos = 0;
            this.rxLength = 0;
            this.rxFrameEnd = 0;
        }
        System.arraycopy(data, 0, this.rxBuffer, this.rxLength, data.length);
        this.rxLength += data.length;
        int cap = this.rxLength;
        // finish a frame that was cut off by the previous read
        if (this.rxFrameEnd != 0) {
            // A partial frame left by the previous call starts at index 0 after compaction, so
            // rxFrameEnd is its checksum index. The method waits until that byte has arrived.
            if (this.rxFrameEnd >= this.rxLength) {
                return;
            }
            int sum = this.rxBuffer[1];
            for (int i = 2; i < this.rxFrameEnd; i++) {
                sum += this.rxBuffer[i];
            }
            // On a match, scanning resumes after the checksum; on a mismatch it resumes from index
            // 1, so the next 0x2E inside the bad frame can be found.
            if ((byte) ((sum) ^ -1) == this.rxBuffer[this.rxFrameEnd]) {
                handleFrame(this.rxBuffer, 1, this.rxFrameEnd - 1);
                DataDev.SERIAL_DVD.write(new byte[]{-1});
                this.rxScanPos = this.rxFrameEnd + 1;
            } else {
                this.rxScanPos = 1;
            }
            this.rxFrameEnd = 0;
        }
        // end = cap - 2 ensures that a header found at i2 has its type and length bytes.
        int end = cap - 2;
        while (true) {
            int i2 = this.rxScanPos;
            if (i2 >= end) {
                break;
            }
            // frames start with 0x2E, followed by type and length; last byte is the inverted sum
            if (this.rxBuffer[i2] == (byte) 46) {
                // Checksum index = header position + length + 3; for example, a header at 0 with
                // length 5 has data at 3..7 and its checksum at 8.
                this.rxFrameEnd = (this.rxBuffer[i2 + 2] & 255) + i2 + 3;
                if (this.rxFrameEnd < this.rxLength) {
                    int sum2 = this.rxBuffer[i2 + 1];
                    for (int j = i2 + 2; j < this.rxFrameEnd; j++) {
                        sum2 += this.rxBuffer[j];
                    }
                    // Checksum example: type 0x31, length 2 and data 0x10 0x20 sum to 0x63, so the
                    // frame must end in 0x9C.
                    if ((byte) ((sum2) ^ -1) == this.rxBuffer[this.rxFrameEnd]) {
                        handleFrame(this.rxBuffer, this.rxScanPos + 1, (this.rxFrameEnd - this.rxScanPos) - 1);
                        DataDev.SERIAL_DVD.write(new byte[]{((byte) -1)});
                        // Set to the checksum index; the increment after the if moves past it.
                        this.rxScanPos = this.rxFrameEnd;
                    } else {
                        this.rxScanPos++;
                    }
                    this.rxFrameEnd = 0;
                } else {
                    // Incomplete frame: the header stays where it is and the checksum index is
                    // stored relative to it. The compaction below moves the header to index 0,
                    // which makes that index absolute.
                    this.rxFrameEnd -= i2;
                    break;
                }
            }
            this.rxScanPos++;
        }
        // Drops everything before rxScanPos and moves the rest to the front.
        if (this.rxScanPos != 0) {
            this.rxLength -= this.rxScanPos;
            if (this.rxLength != 0) {
                System.arraycopy(this.rxBuffer, this.rxScanPos, this.rxBuffer, 0, this.rxLength);
            }
            this.rxScanPos = 0;
        }
    }

    /**
     * Sends [227, 146, 4, source, track, hi, lo] describing the current app. The source code
     * depends on the app id, and the last three bytes carry the radio band, preset and frequency,
     * the BT gain, or DataMain.pendingCode.
     */
    public final void sendAudioState() {
        int[] tmpCmd = new int[6];
        tmpCmd[0] = 146;
        tmpCmd[1] = 4;

        switch (DataMain.sAppId) {
            case 1:
                int hour = DataRadio.sFreq;
                int min = DataRadio.sChannel;
                int sub = min & 0xff;
                int mode = DataRadio.sBand;

                // Bands 65536..65538 report 2 and bands 0 and 1 report 1; any other band leaves 0.
                if (mode == 65536) {
                    tmpCmd[2] = 2;
                } else if (mode == 65537) {
                    tmpCmd[2] = 2;
                } else if (mode == 65538) {
                    tmpCmd[2] = 2;
                } else if (mode == 0) {
                    tmpCmd[2] = 1;
                } else if (mode == 1) {
                    tmpCmd[2] = 1;
                }
                // The low byte of the channel is wrapped into 1..6, giving 0 only for channel 0:
                // channel 12 gives 6, and channel 7 gives 1.
                int tempNum = sub % 6;
                if (tempNum == 0 && sub != 0) {
                    tmpCmd[3] = 6;
                } else {
                    tmpCmd[3] = tempNum;
                }
                // Frequency in big-endian order; for example, 8750 gives 0x22 0x2E.
                tmpCmd[4] = (hour >> 8) & 0xFF;
                tmpCmd[5] = hour & 0xFF;
                break;
            case 3:
                tmpCmd[2] = 5;
                int db = BtState.gainSetting;
                tmpCmd[4] = (db >> 8) & 0xFF;
                tmpCmd[5] = db & 0xFF;
                break;
            case 5:
                tmpCmd[2] = 6;
                break;
            case 17:
                tmpCmd[2] = 11;
                break;
            case 10:
            case 8:
                tmpCmd[2] = 3;
                int pendingCode = DataMain.pendingCode;
                tmpCmd[4] = (pendingCode >> 8) & 0xFF;
                tmpCmd[5] = pendingCode & 0xFF;
                break;
            case 9:
                tmpCmd[2] = 4;
                int code = DataMain.pendingCode;
                tmpCmd[4] = (code >> 8) & 0xFF;
                tmpCmd[5] = code & 0xFF;
                break;
            case 11:
                tmpCmd[2] = 10;
                break;
            case 13:
                tmpCmd[2] = 9;
                break;
            default:
                tmpCmd[2] = 0;
                break;
        }

        // On extended models with the carlink type property above 0, source 8 replaces the code.
        // This happens when the app opened by package name is on top, or otherwise when the app id
        // is 10 or 12.
        if (isToyotaModel(CanBusState.lockState) && Utils.getPropForInt("sys.carlink.type", 0) > 0) {
            if (!JumpPage.isAppTop("")) {
                int appId = DataMain.sAppId;
                if (appId == 10 || appId == 12) {
                    tmpCmd[2] = 8;
                }
            } else {
                tmpCmd[2] = 8;
            }
        }

        // 227 is prepended to the six command bytes.
        int[] act = new int[(6 + 1)];
        act[0] = 227;
        for (int log = 0; log < 6; log++) {
            act[log + 1] = tmpCmd[log];
        }
        ToolkitDev.writeMcu(act);
    }

    /**
     * Creates one 100 ms DelayedSender per sync command id (1, 2, 4, 5, 6, 7), replacing any
     * sender from an earlier call. Ids missing here are dropped by sendCommand.
     */
    public final void init() {
        throttleMap.put(1, new DelayedSender(1, 100));
        throttleMap.put(2, new DelayedSender(2, 100));
        throttleMap.put(4, new DelayedSender(4, 100));
        throttleMap.put(5, new DelayedSender(5, 100));
        throttleMap.put(6, new DelayedSender(6, 100));
        throttleMap.put(7, new DelayedSender(7, 100));
    }

    @Override
    public void register(IModuleCallback request, int what, int clientId) {
        // Accepts ids 0..259 only; others are ignored. Ids 105 and 134 replay every stored row,
        // and any other id sends its single value from CanBusState.values.
        if (what >= 0 && what < 260) {
            switch (what) {
                case 105:
                    for (int[] iArr : this.levelTables) {
                        ModuleCallbackList.update(request, what, iArr);
                    }
                    return;
                case 134:
                    for (int[] iArr2 : this.lightTables) {
                        ModuleCallbackList.update(request, what, iArr2);
                    }
                    return;
                default:
                    ModuleCallbackList.update(request, what, CanBusState.values[what]);
                    return;
            }
        }
    }

    /**
     * No values are served through get.
     */
    @Override
    public ModuleObject get(int what, int[] data, float[] pfdata, String[] psdata) {
        return null;
    }

    // Maps a raw seat heating code to its display level
    public final int toSeatLevel(int k) {
        // Frames 29 and 30 pass raw codes here. Codes 1..4 step by 3 from 0 to 9, and every other
        // code, 0 included, maps to 15.
        switch (k) {
            case 1:
                return 0;
            case 2:
                return 3;
            case 3:
                return 6;
            case 4:
                return 9;
            default:
                return 15;
        }
    }

    /**
     * Coalesces values for one adapter setting id and, after delayMs on HandlerNotRemove, writes
     * only the latest through MCU command 132.
     */
    public static class DelayedSender implements Runnable {
        public int pendingValue;
        public boolean pending = false;
        public final int id;
        public final int delayMs;

        public DelayedSender(int id, int delayMs) {
            this.id = id;
            this.delayMs = delayMs;
        }

        // keeps only the latest value and sends it once the delay has passed
        public synchronized void schedule(int value) {
            this.pendingValue = value;
            // Only the first value of a burst posts a run; later calls overwrite pendingValue. So
            // 10, 11 and 12 within 100 ms produce a single write of 12.
            if (!this.pending) {
                this.pending = true;
                HandlerNotRemove.getInstance().postDelayed(this, this.delayMs);
            }
        }

        /**
         * Synchronized with schedule, so a value arriving during the write is either sent now or
         * starts a new delay.
         */
        @Override
        public synchronized void run() {
            ToolkitDev.writeMcu(227, 132, 2, id, pendingValue);
            this.pending = false;
        }
    }
}
