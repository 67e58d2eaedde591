/*
 * Translates between a car's CAN controller and the head unit in both directions. Frames arrive in
 * parseFrame, which hands command 161 to parseStatusFrame, while onReceive reassembles a raw OBD
 * byte stream for parseTemperatureFrame; both publish results as CanbusFactory params and
 * ModuleCallbackList messages. UI requests enter through sendValues and onSwitchCommand and leave
 * as ToolkitDev packets or direct CAN frames. onInit registers the Runnable and INotify fields on
 * ACC, app, audio, touch and phone events, and onRelease removes the same objects. Static air
 * values, the preferences cache and flags such as soundChanged, jumpPending and pendingSwitch
 * carry state between these paths.
 */
package module.canbus;

import app.canbus.BaseModule;
import app.canbus.CanbusFactory;

import android.content.Intent;
import android.os.SystemProperties;

import app.App;

import app.ObjApp;
import app.DataApp;
import app.ToolkitApp;

import module.bt.EventBt;
import module.bt.DataBt;

import com.valdetra.jni.ToolsJni;

import util.IReceiver;
import util.Print;
import module.main.ModuleMain;
import util.ModuleCallbackList;
import util.INotify;
import util.SharedPreferencesHelper;
import util.NotifyEvent;
import util.Utils;
import util.IEventHandler;

import bsp.EventBsp;
import bsp.DataBspKey;
import bsp.HandlerBspKey;

import module.video2.Chip8918;
import module.video2.DeviceManager;
import module.video2.ImageDevice2;

import base.event.KeyEvent;
import base.event.KeyEventManager;

import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;

import java.io.UnsupportedEncodingException;

import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;

import plugins.ZLink;

import dev.ToolkitDev;

import module.main.DataMain;
import module.main.EventMain;
import module.canbus.analysis.Type1Xp1Data;
import util.JumpPage;
import module.main.HandlerMain;

import module.sound.DataSound;
import module.sound.EventSound;
import module.sound.HandlerSound;

import util.log.LogType;

/**
 * Module for one family of CAN-bus head units. Every ToolkitDev.send here has one layout:
 * 227, then a command byte, then a count of the values that follow. For example, 106, 2 is
 * followed by two values and 107, 6 by six. When adding or removing payload values, keep that
 * count in step.
 */
public class CAR_0448_ZX_MZD_CarUi extends BaseModule implements IReceiver {
    public final int slotA;
    public final int slotB;
    public final int slotC;
    public final int slotD;
    public final int slotE;
    public final int slotF;
    /**
     * Created in the constructor and ticked between onInit and onRelease. Slots 3 to 8 hold the
     * values last passed to setTempLevel, setZoneLevel, setCycleMode, setAcPower, setFanSpeed and
     * pushAirFlowMode, each written only when it differs from what is stored. After ACC on,
     * countdownTask reads slots 3 to 7 back and replays them to the car.
     */
    public SharedPreferencesHelper cache;
    public final int slotG;
    public final int slotH;
    /**
     * Only sendValues case 24 reads these: it puts toggleBytes[toggleIndex % 2] into the fourth
     * byte of each OBD frame. toggleIndex is reduced modulo 2 after every increment, so it only
     * ever holds 0 or 1 and the index into the two-element array cannot run out of range.
     */
    public int[] toggleBytes;
    public int toggleIndex;
    /**
     * Static, so the value survives onRelease and outlives this instance. After a re-init,
     * appIdWatcher stays silent and sends no packet 145 until DataMain.sAppId differs from the id
     * last reported by any instance.
     */
    public static int lastAppId = 255;
    /**
     * Static, and overwritten by airStateListener on every non-null NE_VIEW_TOUCH event, even when
     * nothing is forwarded. It starts as a zero event, and this class only ever assigns it
     * non-null values.
     */
    public static EventBsp.TouchEvent touchEvent = new EventBsp.TouchEvent(0, 0, 0);
    public static int spareState = 0;
    public static int spareMode = 0;
    /**
     * These statics are shared by all instances. The setters write them along with cache slots
     * 3-8.
     */
    public static int tempLevel = 8;
    public static int zoneLevel = 1;
    public static int cycleMode = 1;
    /**
     * acPower gates three paths: reverseWatcher acts only while it is 0, parseStatusFrame case 16
     * follows bit 6 only while it is 1, and key code 17 sends key 18 only while it is 0. Only
     * setAcPower changes it, so it stays 0 until countdownTask replays cache slot 6.
     */
    public static int acPower = 0;
    public static int fanSpeed = 0;
    public static int airFlowMode = 0;
    /**
     * Registered on EventMain.NE_ACC_ON in onInit, right after initTask. It sends nothing itself.
     * It posts keepAliveTask to the CanbusKeys queue, so the re-send of lastAirValue runs there
     * rather than inside the notification.
     */
    public Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            CanbusKeys.post(CAR_0448_ZX_MZD_CarUi.this.keepAliveTask);
        }
    };
    public int pollIndex = 0;
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // The index is incremented before sending, so the sequence is 1-7, then 0, then 1
            // again.
            CAR_0448_ZX_MZD_CarUi.this.pollIndex++;
            if (CAR_0448_ZX_MZD_CarUi.this.pollIndex > 7) {
                CAR_0448_ZX_MZD_CarUi.this.pollIndex = 0;
            }
            CanbusFactory.sendParam(21, CAR_0448_ZX_MZD_CarUi.this.pollIndex);
        }
    };
    /**
     * Only resetTask posts it, and it never posts itself again. Each ACC-on notification therefore
     * leads to at most one 1038 update, carrying the byte that the last command-19 frame held at
     * offset+4.
     */
    public Runnable keepAliveTask = new Runnable() {
        @Override
        public void run() {
            // Does nothing until a command-19 frame has set hasRecvData. After that it re-sends
            // the last air value.
            if (CAR_0448_ZX_MZD_CarUi.this.hasRecvData) {
                ModuleCallbackList.update(DataCanbus.MCLS, 1038, CAR_0448_ZX_MZD_CarUi.this.lastAirValue);
            }
        }
    };
    /**
     * Queued with CanbusFactory.addToQueueJ in onInit for car types 5, 6, 7, 8, 11 and 16, and
     * removed in onRelease. The type is read again when the task runs, so the value sent follows
     * DataCanbus.sCanbusId_H at that moment, not at queue time.
     */
    public Runnable modeSetter = new Runnable() {
        @Override
        public void run() {
            // Type 5 sends 0, types 6 and 11 send 1, 7 sends 2 and 8 sends 3. Other types send
            // nothing.
            int type = DataCanbus.sCanbusId_H;
            if (type != 5) {
                if (type != 6) {
                    if (type == 7) {
                        ToolkitDev.writeMcu(227, 0, 169, 1, 2);
                        return;
                    }
                    if (type == 8) {
                        ToolkitDev.writeMcu(227, 0, 169, 1, 3);
                        return;
                    }
                    if (type != 11) {
                        return;
                    }
                }
                ToolkitDev.writeMcu(227, 0, 169, 1, 1);
            } else {
                ToolkitDev.writeMcu(227, 0, 169, 1, 0);
            }
        }
    };
    /**
     * Used only for key code 35 on car type 2. It starts at 0 and is incremented before the wrap
     * test, so successive presses send 1, 0, 1 and so on. Nothing else resets it, so the
     * alternation carries on across frames.
     */
    public int cycleCounter = 0;
    public byte countdown = 5;
    /**
     * Set in parseStatusFrame case 23 whenever the key code is found in keyTable. The release
     * branch takes the key number from this row, while the press branch uses the local index from
     * the same search.
     */
    public int lastKeyIndex;
    /**
     * Registered on NE_ACC_ON in onInit. Clearing soundChanged together with the line keeps the
     * flag in step with the hardware. Otherwise the early return in setSoundChanged for an
     * unchanged value would block a later setSoundChanged(true) from driving the line again.
     */
    public Runnable initTask = new Runnable() {
        @Override
        public void run() {
            // For the car types that setSoundChanged drives through ToolsJni, the same line is
            // forced to 0 with the same platform mapping, and soundChanged is cleared to match.
            // Keep both mappings in step.
            int type = DataCanbus.sCanbusId_H;
            if (type == 5 || type == 6 || type == 11 || type == 7 || type == 8 || type == 9 || type == 10 || type == 12 || type == 16) {
                CAR_0448_ZX_MZD_CarUi.this.soundChanged = false;
                // When the property is unset, none of the platform comparisons match and io 5 is
                // used, the same fallback that setSoundChanged takes.
                String platform = SystemProperties.get("ro.fyt.platform", "");
                if ("6521".equals(platform)) {
                    ToolsJni.cmd_31_fan_en(0);
                } else {
                    if (!"6316".equals(platform) && !"6312".equals(platform)) {
                        if ("6315".equals(platform) || "6318".equals(platform)) {
                            ToolsJni.cmd_251_Normal_Io_Set(14, 0);
                        } else {
                            ToolsJni.cmd_251_Normal_Io_Set(5, 0);
                        }
                    } else {
                        ToolsJni.cmd_251_Normal_Io_Set(13, 0);
                    }
                }
            }
            // countdown is set to 7 after the post. countdownTask decrements before checking, so
            // its first run sees 6.
            CanbusKeys.post(CAR_0448_ZX_MZD_CarUi.this.countdownTask);
            CAR_0448_ZX_MZD_CarUi.this.countdown = (byte) 7;
        }
    };
    /**
     * Posted by initTask. Apart from the decrement, everything below runs only while
     * DataMain.sAccOn is 1 at run time. A post that runs after ACC has gone off again therefore
     * changes nothing else.
     */
    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            CAR_0448_ZX_MZD_CarUi canbusAirPage = CAR_0448_ZX_MZD_CarUi.this;
            // Each run decrements once. At 0 or below it removes its pending posts and sets the
            // count back to 7 for the next initTask.
            canbusAirPage.countdown = (byte) (canbusAirPage.countdown - 1);
            if (CAR_0448_ZX_MZD_CarUi.this.countdown <= 0) {
                CanbusKeys.removeCallbacks(CAR_0448_ZX_MZD_CarUi.this.countdownTask);
                CAR_0448_ZX_MZD_CarUi.this.countdown = (byte) 7;
                return;
            }
            if (DataMain.sAccOn == 1) {
                // getBoolean returns its false default both when the property is unset and when it
                // holds "false". So this writes "false" explicitly in either case.
                if (!SystemProperties.getBoolean("persist.lesc.video.ignore", false)) {
                    SystemProperties.set("persist.lesc.video.ignore", "false");
                }
                int type = DataCanbus.sCanbusId_H;
                // These types stop here. Types 13 and 14 differ only in the last value of packet
                // 151 (1 or 2).
                if (type == 5 || type == 6 || type == 7 || type == 8 || type == 11 || type == 16) {
                    return;
                }
                if (type != 13) {
                    if (type != 14) {
                        ToolkitDev.writeMcu(227, 0, 97, 1, 1);
                        CAR_0448_ZX_MZD_CarUi canbusAirPage2 = CAR_0448_ZX_MZD_CarUi.this;
                        // Other types restore the cached air state through the setters: cycle
                        // (slot 5), temperature (3), zone (4), AC power (6) and fan (7). The
                        // setters skip the cache write for an unchanged value. setCycleMode and
                        // setAcPower also send packet 112.
                        setCycleMode(canbusAirPage2.cache.get(5, 0));
                        // With an empty cache each get here returns its default 0. The first
                        // restore therefore sends 0 for every value, not the static defaults such
                        // as tempLevel 8, zoneLevel 1 or cycleMode 1. Each setter also sends its
                        // own param, so listeners see the restored values.
                        CAR_0448_ZX_MZD_CarUi canbusAirPage3 = CAR_0448_ZX_MZD_CarUi.this;
                        setTempLevel(canbusAirPage3.cache.get(3, 0));
                        CAR_0448_ZX_MZD_CarUi canbusAirPage4 = CAR_0448_ZX_MZD_CarUi.this;
                        setZoneLevel(canbusAirPage4.cache.get(4, 0));
                        CAR_0448_ZX_MZD_CarUi canbusAirPage5 = CAR_0448_ZX_MZD_CarUi.this;
                        setAcPower(canbusAirPage5.cache.get(6, 0));
                        CAR_0448_ZX_MZD_CarUi canbusAirPage6 = CAR_0448_ZX_MZD_CarUi.this;
                        setFanSpeed(canbusAirPage6.cache.get(7, 0));
                        return;
                    }
                    ToolkitDev.writeMcu(227, 0, 97, 1, 1);
                    ToolkitDev.writeMcu(227, 0, 151, 1, 2);
                    return;
                }
                ToolkitDev.writeMcu(227, 0, 97, 1, 1);
                ToolkitDev.writeMcu(227, 0, 151, 1, 1);
            }
        }
    };
    /**
     * Registered for keys 87 and 88 in onInit, with addKeyEvent for most car types and setKeyEvent
     * for types 5, 7 and 8. When car UI is not on top, key 87 calls HandlerMain.mcuKeyUp and key
     * 88 calls mcuKeyDown.
     */
    public final KeyEvent keyListener = new KeyEvent() {
        @Override
        public boolean onClick(int keyCode) {
            // For keys 87 and 88 with car UI on top, a press then a release goes out in packet 168
            // (5 for 87, 4 for 88). Otherwise the keys mean next and previous. The listener always
            // returns false.
            if (keyCode != 87) {
                if (keyCode == 88) {
                    if (JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                        ToolkitDev.writeMcu(227, 0, 168, 2, 1, 4);
                        ToolkitDev.writeMcu(227, 0, 168, 2, 0, 4);
                    } else {
                        HandlerMain.mcuKeyDown();
                    }
                }
            } else if (JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                ToolkitDev.writeMcu(227, 0, 168, 2, 1, 5);
                ToolkitDev.writeMcu(227, 0, 168, 2, 0, 5);
            } else {
                HandlerMain.mcuKeyUp();
            }
            return false;
        }

        // Long presses of keys 87 and 88 trigger nothing in this module.
        @Override
        public boolean onLongClick(int keyCode, int action) {
            return false;
        }
    };
    /**
     * State for onReceive. rxBuffer[0..rxLength) holds the bytes not yet consumed, and parseStart
     * is the next index to scan. pendingFrameEnd is either 0 or 10, the trailer index of a header
     * left at the front of the buffer. The compaction at the end of each call keeps unconsumed
     * bytes starting at index 0.
     */
    public final byte[] rxBuffer = new byte[1024];
    public int rxLength = 0;
    public int parseStart = 0;
    public int pendingFrameEnd = 0;
    /**
     * savedValue holds DataSound.sVolSrc from just before key code 37 changed the volume, and
     * videoSuspended records that code 37 ran. Code 38 restores that volume and closes car UI only
     * while the flag is set.
     */
    public int savedValue = 0;
    public boolean videoSuspended = false;
    /**
     * The unsigned key code of the latest key frame. After the table search, the press, hold and
     * release branches all switch on it.
     */
    public int lastCode = 0;
    /**
     * Last bit-2 state posted as message 104 by parseStatusFrame case 16. Only changes are posted,
     * and the value is not updated while cfgFlag is not 1. A change that happens meanwhile is
     * therefore posted once cfgFlag is 1 again.
     */
    public int lastMode = 0;
    public int cfgFlag = 0;
    public boolean keyRepeatLatch = false;
    public int lastAirValue = 0;
    public boolean hasRecvData = false;
    /**
     * Set only when parseStatusFrame case 16 opened car UI itself, so the falling edge of bit 6
     * closes car UI only in that case. It stays set until a frame with bit 6 clear arrives while
     * acPower is 1.
     */
    public boolean pendingSwitch = false;
    /**
     * Last DataMain.sVaAudioOccupeid seen by soundWatcher. It starts at 0, so a first event
     * reporting 0 is ignored.
     */
    public int lastSoundState = 0;
    /**
     * Last DataSound.sVoiceOn seen by voiceAudioNotify. It starts at 0, so a first event reporting
     * 0 is ignored.
     */
    public int lastVoiceState = 0;
    /**
     * Kept in a field because onRelease must pass removeNotify the same INotify object that onInit
     * created.
     */
    public INotify voiceAudioNotify;
    /**
     * Maps a controller key code to the key code passed to CanbusKeys.sendKey. Entries with -1
     * belong to codes that have their own case. Codes 1-4 and 30-33 map to the same keys.
     */
    public int[][] keyTable = {new int[]{1, 34}, new int[]{2, 35}, new int[]{3, 32}, new int[]{4, 33}, new int[]{5, 82}, new int[]{6, 81}, new int[]{7, 80}, new int[]{8, 5}, new int[]{9, -1}, new int[]{10, -1}, new int[]{11, -1}, new int[]{12, 6}, new int[]{13, 55}, new int[]{14, 1}, new int[]{15, 38}, new int[]{16, 54}, new int[]{17, 18}, new int[]{18, 26}, new int[]{19, 50}, new int[]{20, 13}, new int[]{21, 7}, new int[]{22, 8}, new int[]{23, 3}, new int[]{24, 4}, new int[]{25, 16}, new int[]{26, 12}, new int[]{27, 11}, new int[]{28, 28}, new int[]{29, 27}, new int[]{30, 34}, new int[]{31, 35}, new int[]{32, 32}, new int[]{33, 33}, new int[]{34, 0}, new int[]{35, 58}, new int[]{36, -1}, new int[]{37, -1}, new int[]{38, -1}, new int[]{49, 40}, new int[]{50, 41}, new int[]{51, 42}, new int[]{52, 43}, new int[]{53, 44}, new int[]{54, 45}, new int[]{55, 46}, new int[]{56, 47}};

    /**
     * Starts at 1 and is replaced by byte offset+3 of every command-21 frame. While it is not 1
     * and car UI is on top, generic keys are swallowed. airStateListener sends its jump packet on
     * a touch only while it is 0.
     */
    public int sourceState = 1;
    public int lastSourceState = 1;

    public int lastTouchState = -1;
    public int lastRouteValue = 0;
    /**
     * Last panel bit acted on by parseStatusFrame case 25. It starts at 0, so an initial clear bit
     * does nothing, and it is reassigned only when the bit changes.
     */
    public int lastPanelState = 0;
    /**
     * Registered on NE_LAMPLET_ON, and reads DataMain.sLamplet when it runs. parseStatusFrame case
     * 31 compares its byte with the same value.
     */
    public Runnable jumpWatcher = new Runnable() {
        @Override
        public void run() {
            int mode = DataMain.sLamplet;
            // jumpMode 1 sends a last byte of 0 and jumpMode 0 sends 128. Other modes send
            // nothing.
            if (mode == 1) {
                ToolkitDev.writeMcu(227, 0, 103, 3, 1, 0, 0);
            } else if (mode == 0) {
                ObjApp.getMsgView().log(LogType.CANBUS, "JumpPage.caryui ---- 22222222222 ");
                ToolkitDev.writeMcu(227, 0, 103, 3, 1, 0, 128);
            }
        }
    };
    /**
     * Registered on NE_VIEW_TOUCH without the second argument that most other registrations pass.
     * Every non-null notification is cast to EventBsp.TouchEvent.
     */
    public INotify airStateListener = new INotify() {
        @Override
        public void onNotify(Object obj) {
            // A null event is ignored. The last event is kept in the static touchEvent.
            if (obj == null) {
                return;
            }
            touchEvent = (EventBsp.TouchEvent) obj;
            // When remote touch and remote display are both 1, the touch is forwarded with x and y
            // split into high and low bytes. Action 0 ends in 1 and action 1 ends in 0; other
            // actions are dropped.
            if (DataMain.sHostbackcarEnable == 1 && DataMain.sHostBackcar == 1) {
                // Example: a touch-down at x 300, y 200 sends 1, 44, 0, 200 and then 1, since 300
                // >> 8 is 1 and 300 & 255 is 44.
                if (touchEvent.action == 0) {
                    ToolkitDev.writeMcu(227, 0, 107, 6, 1, (touchEvent.x >> 8) & 255, touchEvent.x & 255, (touchEvent.y >> 8) & 255, touchEvent.y & 255, 1);
                    return;
                } else {
                    if (touchEvent.action == 1) {
                        ToolkitDev.writeMcu(227, 0, 107, 6, 1, (touchEvent.x >> 8) & 255, touchEvent.x & 255, (touchEvent.y >> 8) & 255, touchEvent.y & 255, 0);
                        return;
                    }
                    return;
                }
            }
            // Otherwise only a touch-down while sourceState is 0 and car UI is not on top sends
            // the jump packet, and not for the listed car ids.
            if (CAR_0448_ZX_MZD_CarUi.this.sourceState != 0 || JumpPage.isAppTop(DataApp.sAppCarVideoPrefix) || touchEvent.action != 0) {
                return;
            }
            // These nine ids include the four that sendValues case 24 writes OBD frames for and
            // that parseStatusFrame case 28 skips.
            switch (DataCanbus.sCanbusId) {
                case 786880:
                case 852416:
                case 917952:
                case 983488:
                case 1114560:
                case 1180096:
                case 1245632:
                case 1311168:
                case 1376704:
                    return;
                default:
                    ObjApp.getMsgView().log(LogType.CANBUS, "JumpPage.caryui ---- 3333333333333 ");
                    ToolkitDev.writeMcu(227, 0, 103, 3, 1, 0, 128);
                    return;
            }
        }
    };
    public boolean soundChanged = false;

    public boolean displayOn = false;

    public boolean pendingAirRestore = false;
    /**
     * Registered on EventBt.NE_PHONE_STATE. pendingAirRestore is set only if car UI was on top
     * when a phone state of 3 to 5 arrived, so car UI is relaunched after the call only in that
     * case. A state change while acPower is 1 is ignored and leaves pendingAirRestore as it was.
     */
    public Runnable reverseWatcher = new Runnable() {
        @Override
        public void run() {
            // Runs only while acPower is 0. During phone states 3-5 with car UI on top, it sends
            // the jump packet, sets soundChanged and marks pendingAirRestore. Once the call leaves
            // those states, it relaunches car UI if car UI is not on top, and only then clears
            // soundChanged. pendingAirRestore is cleared either way.
            if (acPower == 0) {
                int phoneState = DataBt.sPhoneState;
                if (phoneState == 3 || phoneState == 4 || phoneState == 5) {
                    if (JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                        ObjApp.getMsgView().log(LogType.CANBUS, "JumpPage.caryui ---- 444444444444 ");
                        ToolkitDev.writeMcu(227, 0, 103, 3, 1, 0, 128);
                        setSoundChanged(true);
                        CAR_0448_ZX_MZD_CarUi.this.pendingAirRestore = true;
                        return;
                    }
                    return;
                }
                if (CAR_0448_ZX_MZD_CarUi.this.pendingAirRestore) {
                    if (!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                        JumpPage.activityByIntentName(DataApp.sActionCarVideo);
                        setSoundChanged(false);
                    }
                    CAR_0448_ZX_MZD_CarUi.this.pendingAirRestore = false;
                }
            }
        }
    };
    /**
     * Registered on EventMain.airLevelQueue. It forwards DataMain.airLevel as it stands when the
     * task runs.
     */
    public Runnable stateWatcher = new Runnable() {
        @Override
        public void run() {
            CAR_0448_ZX_MZD_CarUi.this.pushAirLevel(DataMain.airLevel);
        }
    };
    /**
     * Registered on NE_NAVI_SOUND_ON. Example: type 13 with app 5 always calls
     * setSoundChanged(true), type 13 with app 13 follows DataSound.sNaviSoundOn, and type 5 with
     * app 5 clears a set flag. setSoundChanged itself ignores an unchanged value.
     */
    public Runnable routeWatcher = new Runnable() {
        @Override
        public void run() {
            CAR_0448_ZX_MZD_CarUi.this.lastRouteValue = DataSound.sNaviSoundOn;
            int type = DataCanbus.sCanbusId_H;
            // For these types, apps 13 and 0 follow queueLength: 1 sets the flag, 0 clears it when
            // soundFlag is 0, and other lengths do nothing. Any other app sets the flag. For the
            // remaining types, apps other than 13 clear it and app 13 follows the same queueLength
            // rule.
            if (type == 13 || type == 14 || type == 15 || type == 18 || type == 19 || type == 20 || type == 21) {
                int appId = DataMain.sAppId;
                if (appId == 13 || appId == 0) {
                    if (DataSound.sNaviSoundOn != 0) {
                        if (DataSound.sNaviSoundOn == 1) {
                            setSoundChanged(true);
                            return;
                        }
                        return;
                    } else {
                        if (DataMain.sVaAudioOccupeid == 0) {
                            setSoundChanged(false);
                            return;
                        }
                        return;
                    }
                }
                setSoundChanged(true);
                return;
            }
            if (DataMain.sAppId != 13) {
                if (CAR_0448_ZX_MZD_CarUi.this.soundChanged) {
                    setSoundChanged(false);
                    return;
                }
                return;
            }
            if (DataSound.sNaviSoundOn != 0) {
                if (DataSound.sNaviSoundOn == 1) {
                    setSoundChanged(true);
                    return;
                }
                return;
            }
            if (DataMain.sVaAudioOccupeid == 0) {
                setSoundChanged(false);
            }
        }
    };
    /**
     * Registered on NE_AUDIO_OCCUPEID. The value-0 jump packet goes out only while jumpPending is
     * true. Key code 20 and a held code 14 also set jumpPending, so a return to 0 after one of
     * those keys sends it too.
     */
    public Runnable soundWatcher = new Runnable() {
        @Override
        public void run() {
            // Acts only when soundFlag changes. A value of 1 with car UI on top sends the jump
            // packet with first value 1 and sets jumpPending. A return to 0 sends the same packet
            // once with first value 0. The aux listener in onInit keeps its own value in
            // lastVoiceState.
            if (CAR_0448_ZX_MZD_CarUi.this.lastSoundState != DataMain.sVaAudioOccupeid) {
                // Stored before any test, so a 1 that arrives while car UI is not on top is used
                // up. If car UI comes to the front later, nothing is sent until the value changes
                // again.
                CAR_0448_ZX_MZD_CarUi.this.lastSoundState = DataMain.sVaAudioOccupeid;
                if (DataMain.sVaAudioOccupeid != 0) {
                    if (DataMain.sVaAudioOccupeid == 1 && JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                        ObjApp.getMsgView().log(LogType.CANBUS, "JumpPage.caryui ---- 111111111 ");
                        ToolkitDev.writeMcu(227, 0, 103, 3, 1, 0, 128);
                        CAR_0448_ZX_MZD_CarUi.this.jumpPending = true;
                        return;
                    }
                    return;
                }
                // jumpPending is cleared only here. It stays set across app and screen changes
                // until DataMain.sVaAudioOccupeid changes to 0.
                if (CAR_0448_ZX_MZD_CarUi.this.jumpPending) {
                    ToolkitDev.writeMcu(227, 0, 103, 3, 0, 0, 128);
                    CAR_0448_ZX_MZD_CarUi.this.jumpPending = false;
                }
            }
        }
    };
    public boolean jumpPending = false;
    /**
     * Registered on NE_APP_ID. Example: type 13 switching to app 5 sends the jump packet and then
     * 145 with 5, 0. Type 5 switching to app 5 with soundChanged set clears the flag first, then
     * sends 145.
     */
    public Runnable appIdWatcher = new Runnable() {
        @Override
        public void run() {
            ObjApp.getMsgView().log(LogType.CANBUS, "DataMain.sAppId ---- " + DataMain.sAppId);
            // lastAppId is static and starts at 255, so the first run always reports. Packet 145
            // carries the app id after the type-specific handling.
            if (CAR_0448_ZX_MZD_CarUi.lastAppId != DataMain.sAppId) {
                int type = DataCanbus.sCanbusId_H;
                if (type != 5 && type != 6 && type != 11 && type != 7 && type != 8 && type != 9 && type != 10 && type != 12 && type != 16) {
                    if (type == 13 || type == 14 || type == 15 || type == 18 || type == 19 || type == 20 || type == 21) {
                        if (DataMain.sAppId != 13 && DataMain.sAppId != 0) {
                            ToolkitDev.writeMcu(227, 0, 103, 3, 1, 0, 128);
                        }
                    }
                } else if (DataMain.sAppId != 13 && CAR_0448_ZX_MZD_CarUi.this.soundChanged) {
                    setSoundChanged(false);
                }
                // Packet 145 goes out for every type once the id changes, including types in
                // neither list, and then the new id is remembered.
                ToolkitDev.writeMcu(227, 0, 145, 2, DataMain.sAppId, 0);
                CAR_0448_ZX_MZD_CarUi.lastAppId = DataMain.sAppId;
            }
        }
    };

    /**
     * Field initializers, including all the Runnable fields, run before this body. Every object
     * that onInit registers therefore exists once construction ends.
     */
    public CAR_0448_ZX_MZD_CarUi() {
        slotA = 1;
        slotB = 2;
        slotC = 3;
        slotD = 4;
        slotE = 5;
        slotF = 6;
        // Preferences named after this class with 32 slots. The setters use slots 3-8.
        cache = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
        slotG = 7;
        slotH = 8;
        toggleBytes = new int[]{34, 204};
        toggleIndex = 0;
    }

    /**
     * Acts only on a real change. For car types 5-12 and 16 it drives a line through ToolsJni,
     * picked by ro.fyt.platform: 6521 uses the fan enable, 6316/6312 use io 13, 6315/6318 use io
     * 14 and all others io 5. Other types send packet 146 with 1 for on and 2 for off.
     */
    public final void setSoundChanged(boolean enabled) {
        // The old value is logged before the new one.
        ObjApp.getMsgView().log(LogType.CANBUS, "SoundChangeFlag " + this.soundChanged);
        // Both lines are logged even when the value is unchanged and nothing is sent.
        ObjApp.getMsgView().log(LogType.CANBUS, "SoundChangeTo " + enabled);
        if (this.soundChanged == enabled) {
            return;
        }
        this.soundChanged = enabled;
        int type = DataCanbus.sCanbusId_H;
        // initTask resets the flag only for this list of types. For any other type, soundChanged
        // is not cleared at ACC on and carries over from before.
        if (type == 5 || type == 6 || type == 11 || type == 7 || type == 8 || type == 9 || type == 10 || type == 12 || type == 16) {
            String platform = SystemProperties.get("ro.fyt.platform", "");
            if ("6521".equals(platform)) {
                if (enabled) {
                    ToolsJni.cmd_31_fan_en(1);
                    return;
                } else {
                    ToolsJni.cmd_31_fan_en(0);
                    return;
                }
            }
            if ("6316".equals(platform) || "6312".equals(platform)) {
                if (enabled) {
                    ToolsJni.cmd_251_Normal_Io_Set(13, 1);
                    return;
                } else {
                    ToolsJni.cmd_251_Normal_Io_Set(13, 0);
                    return;
                }
            }
            if ("6315".equals(platform) || "6318".equals(platform)) {
                if (enabled) {
                    ToolsJni.cmd_251_Normal_Io_Set(14, 1);
                    return;
                } else {
                    ToolsJni.cmd_251_Normal_Io_Set(14, 0);
                    return;
                }
            }
            if (enabled) {
                ToolsJni.cmd_251_Normal_Io_Set(5, 1);
                return;
            } else {
                ToolsJni.cmd_251_Normal_Io_Set(5, 0);
                return;
            }
        }
        // For the remaining types, true sends 1 and false sends 2 in packet 146; a 0 payload is
        // never sent.
        if (enabled) {
            ToolkitDev.writeMcu(227, 0, 146, 1, 1);
        } else {
            ToolkitDev.writeMcu(227, 0, 146, 1, 2);
        }
    }

    /**
     * Called from stateWatcher with DataMain.airLevel. Every level goes out in packet 106 with
     * selector 8, the same packet that sendValues case 0 builds from its two ints.
     */
    public final void pushAirLevel(int level) {
        // A level of 1 sends 1 and 2 sends 2. Any other level sends 0.
        if (level != 1) {
            if (level != 2) {
                ToolkitDev.writeMcu(227, 0, 106, 2, 8, 0);
                return;
            } else {
                ToolkitDev.writeMcu(227, 0, 106, 2, 8, 2);
                return;
            }
        }
        ToolkitDev.writeMcu(227, 0, 106, 2, 8, 1);
    }

    /**
     * Replies at once with the stored DataCanbus.DATA entry, so a new callback gets the current
     * value without waiting for the next frame. The mask is not read.
     */
    @Override
    public void register(IModuleCallback callback, int index, int mask) {
        // Only indexes 0-137 are answered; any other index is ignored.
        if (index < 0 || index >= 138) {
            return;
        }
        ModuleCallbackList.update(callback, index, DataCanbus.DATA[index]);
    }

    // Collects OBD bytes and extracts 11-byte frames that start with 0x55 0x09 and end with 0xAA.
    @Override
    public void onReceive(byte[] data) {
        // The chunk is logged before the length check, so an empty array is logged and then
        // dropped.
        if (data != null) {
            ObjApp.getMsgView().log(LogType.CANBUS, "OBD Rcv--> " + Print.hex(data, 0, data.length));
        }
        if (data == null || data.length <= 0) {
            return;
        }
        // If the new chunk would overflow the 1024-byte buffer, everything buffered is dropped,
        // including a half-received frame. Scanning then starts again with the new chunk at index
        // 0.
        if (this.rxLength + data.length > this.rxBuffer.length) {
            this.rxLength = 0;
            this.parseStart = 0;
            this.pendingFrameEnd = 0;
        }
        // After this copy the new chunk follows the bytes kept by the last call, so a frame split
        // across chunks is seen whole.
        System.arraycopy(data, 0, this.rxBuffer, this.rxLength, data.length);
        this.rxLength += data.length;
        // A nonzero pendingFrameEnd means the last call stopped on a header whose trailer had not
        // arrived yet. That header was moved to index 0, so its trailer is expected at index 10.
        // Zero can mean "nothing pending" because a pending trailer index is always 10.
        int frameEnd = this.pendingFrameEnd;
        if (frameEnd != 0) {
            // Fewer than 11 bytes have arrived since the header, so keep everything and wait for
            // the next chunk.
            if (frameEnd >= this.rxLength) {
                return;
            }
            // If the trailer 0xAA is there, parse the 11-byte frame at 0 and resume after it. If
            // not, resume at 1 so the false header is skipped and every byte after it is scanned
            // again.
            if (this.rxBuffer[frameEnd] == -86) {
                // Example: a header held at 0 with 4 bytes, followed by a 9-byte chunk, gives
                // rxLength 13, so index 10 is checked. If it is 0xAA, the frame 0..10 is parsed
                // and scanning resumes at 11.
                parseTemperatureFrame(this.rxBuffer, 0, 11);
                this.parseStart = this.pendingFrameEnd + 1;
            } else {
                this.parseStart = 1;
            }
            this.pendingFrameEnd = 0;
        }
        // Scanning stops two bytes before the end. Example: rxLength 13 gives limit 11, so a
        // header at index 11 is not checked now, but the compaction below keeps it for the next
        // chunk.
        int limit = this.rxLength - 2;
        int start;
        while (true) {
            start = this.parseStart;
            // Continuing the example, parseStart 11 meets limit 11, so the loop ends at once and
            // the compaction keeps bytes 11 and 12 for the next chunk.
            if (start >= limit) {
                break;
            }
            byte[] buffer = this.rxBuffer;
            // A frame is 11 bytes: the header 0x55 0x09, the payload, and 0xAA at start+10.
            if (buffer[start] == 85 && buffer[start + 1] == 9) {
                if (this.pendingFrameEnd > 512) {
                    this.pendingFrameEnd = 0;
                } else {
                    int end = start + 10;
                    this.pendingFrameEnd = end;
                    // The trailer is not in yet. Store its position relative to the header, which
                    // is always 10, and stop. The header becomes index 0 once the buffer is
                    // compacted.
                    if (end >= this.rxLength) {
                        this.pendingFrameEnd = end - start;
                        break;
                    }
                    // On a match, parseStart moves to the trailer and the increment below steps
                    // past it. On a mismatch, start+1 is skipped too. Nothing is lost, because
                    // that byte is 0x09 and cannot begin a header.
                    if (buffer[end] == -86) {
                        // The frame start is passed as the offset, so parseTemperatureFrame
                        // indexes its bytes relative to the 0x55 header.
                        parseTemperatureFrame(buffer, start, 11);
                        this.parseStart = this.pendingFrameEnd;
                    } else {
                        start++;
                        this.parseStart = start;
                    }
                    this.pendingFrameEnd = 0;
                }
            }
            // Example: an 11-byte frame alone at index 0 ends with parseStart 11 against limit 9.
            // The loop stops, and the compaction below leaves rxLength 0.
            this.parseStart++;
        }
        // start is where scanning stopped: either the unscanned tail or the header of an
        // incomplete frame. Bytes before it are discarded and the rest move to the front. Example:
        // rxLength 20 and start 12 leave 8 bytes at 0..7. When start is 0 nothing was consumed and
        // the buffer is left as it is.
        if (start != 0) {
            int remaining = this.rxLength - start;
            this.rxLength = remaining;
            if (remaining > 0) {
                byte[] buffer = this.rxBuffer;
                System.arraycopy(buffer, start, buffer, 0, remaining);
            }
            // When start is 0, parseStart is already 0, so either way the next call scans from the
            // front of the buffer.
            this.parseStart = 0;
        }
    }

    @Override
    public void sendValues(int cmd, int[] ints, float[] floats, String[] strings) {
        // Cases 0 to 8 and 1029 check the length of ints before reading. Case 24 for its four car
        // ids and the cases from 34 up read ints without a check, so callers must pass enough
        // values for the case they use.
        switch (cmd) {
            // Example: ints {8, 2} produces the same packet that pushAirLevel sends for level 2.
            case 0:
                if (ints != null && ints.length > 1) {
                    ToolkitDev.writeMcu(227, 0, 106, 2, ints[0], ints[1]);
                }
                break;
            // Only the presence of a value is checked; its content is ignored. The packet is the
            // value-0 form that soundWatcher uses to end a jump.
            case 1:
                if (ints != null && ints.length > 0) {
                    ToolkitDev.writeMcu(227, 0, 103, 3, 0, 0, 128);
                }
                break;
            // Any other ints[4] goes out in the touch packet with first value 2, the form that
            // case 1029 also uses. ints[0] to ints[3] are sent as given, so the caller supplies
            // coordinates already split into bytes.
            case 2:
                if (ints != null && ints.length > 4) {
                    // When ints[4] is 4, the jump packet is sent instead of a touch packet.
                    if (ints[4] == 4) {
                        ObjApp.getMsgView().log(LogType.CANBUS, "JumpPage.caryui ---- 5555555555555 ");
                        ToolkitDev.writeMcu(227, 0, 103, 3, 1, 0, 128);
                        break;
                    }
                    ToolkitDev.writeMcu(227, 0, 107, 6, 2, ints[0], ints[1], ints[2], ints[3], ints[4]);
                }
                break;
            // The same packet 112 that setCycleMode and setAcPower send with selectors 9 and 5.
            // This path updates neither the statics nor the cache.
            case 3:
                if (ints != null && ints.length > 1) {
                    ToolkitDev.writeMcu(227, 0, 112, 2, ints[0], ints[1]);
                }
                break;
            case 4:
                break;
            case 5:
                if (ints != null && ints.length > 4) {
                    ToolkitDev.writeMcu(227, 0, 167, 5, ints[0], ints[1], ints[2], ints[3], ints[4]);
                }
                break;
            // The same packet 168 that keyListener and the DataBspKey callbacks send. There the
            // first value is 1 and then 0 around a fixed second value.
            case 6:
                if (ints != null && ints.length > 1) {
                    ToolkitDev.writeMcu(227, 0, 168, 2, ints[0], ints[1]);
                }
                break;
            case 7:
                if (ints != null && ints.length > 1) {
                    ToolkitDev.writeMcu(227, 0, 108, 2, ints[0], ints[1]);
                }
                break;
            // Unlike case 2, all six values, including the first, are taken from the caller.
            case 8:
                if (ints != null && ints.length > 5) {
                    ToolkitDev.writeMcu(227, 0, 107, 6, ints[0], ints[1], ints[2], ints[3], ints[4], ints[5]);
                }
                break;
            case 24:
                switch (DataCanbus.sCanbusId) {
                    // The (byte) cast keeps only the low eight bits of ints[0]; for example, 300
                    // is sent as 44.
                    case 1180096:
                        // For each of these four car ids, the same 7-byte OBD frame (0x33 first,
                        // 0xAA last) is written three times. Only the sixth byte differs between
                        // ids. The fourth byte alternates between 34 and 204 from one command to
                        // the next.
                        sendFrame(new byte[]{51, 5, (byte) ints[0], (byte) toggleBytes[toggleIndex % 2], 37, 17, -86});
                        sendFrame(new byte[]{51, 5, (byte) ints[0], (byte) toggleBytes[toggleIndex % 2], 37, 17, -86});
                        sendFrame(new byte[]{51, 5, (byte) ints[0], (byte) toggleBytes[toggleIndex % 2], 37, 17, -86});
                        break;
                    case 1245632:
                        sendFrame(new byte[]{51, 5, (byte) ints[0], (byte) toggleBytes[toggleIndex % 2], 37, 18, -86});
                        sendFrame(new byte[]{51, 5, (byte) ints[0], (byte) toggleBytes[toggleIndex % 2], 37, 18, -86});
                        sendFrame(new byte[]{51, 5, (byte) ints[0], (byte) toggleBytes[toggleIndex % 2], 37, 18, -86});
                        break;
                    case 1311168:
                        sendFrame(new byte[]{51, 5, (byte) ints[0], (byte) toggleBytes[toggleIndex % 2], 37, 19, -86});
                        sendFrame(new byte[]{51, 5, (byte) ints[0], (byte) toggleBytes[toggleIndex % 2], 37, 19, -86});
                        sendFrame(new byte[]{51, 5, (byte) ints[0], (byte) toggleBytes[toggleIndex % 2], 37, 19, -86});
                        break;
                    case 1376704:
                        sendFrame(new byte[]{51, 5, (byte) ints[0], (byte) toggleBytes[toggleIndex % 2], 37, 20, -86});
                        sendFrame(new byte[]{51, 5, (byte) ints[0], (byte) toggleBytes[toggleIndex % 2], 37, 20, -86});
                        sendFrame(new byte[]{51, 5, (byte) ints[0], (byte) toggleBytes[toggleIndex % 2], 37, 20, -86});
                        break;
                    default:
                        break;
                }
                // This advances on every case-24 command, whatever the car id, giving 34, 204, 34
                // and so on.
                toggleIndex = ++toggleIndex % 2;
                break;
            case 34:
                // ints[0] = 1 opens car UI unless it is already on top. ints[0] = 0 closes it with
                // key 6 when it is on top.
                if (ints[0] == 1) {
                    if (!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                        JumpPage.carUI();
                    }
                    break;
                }
                if (ints[0] == 0 && JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                    CanbusKeys.sendKey(6, 0);
                    CanbusKeys.sendKey(6, 1);
                }
                break;
            case 35:
                // Param 134 is mirrored for any value. The packet goes out only for 1 (payload 1)
                // and 0 (payload 2).
                CanbusFactory.sendParam(134, ints[0]);
                if (ints[0] == 1) {
                    ToolkitDev.writeMcu(227, 0, 153, 1, 1);
                    break;
                }
                if (ints[0] == 0) {
                    ToolkitDev.writeMcu(227, 0, 153, 1, 2);
                }
                break;
            // Cases 36, 37, 38, 40 and 41 pass two caller values straight into packets 149, 148,
            // 147, 152 and 155.
            case 36:
                ToolkitDev.writeMcu(227, 0, 149, 2, ints[0], ints[1]);
                break;
            case 37:
                ToolkitDev.writeMcu(227, 0, 148, 2, ints[0], ints[1]);
                break;
            case 38:
                ToolkitDev.writeMcu(227, 0, 147, 2, ints[0], ints[1]);
                break;
            case 39:
                ObjApp.getMsgView().log(LogType.CANBUS,
                        "FinalCanbus.360 39 --- " + Print.hex(ints, 0, ints.length)
                        + "FinalCanbus.360 top --- "
                        + SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false));
                if (ints[0] == 1) {
                    KeyEventManager.getInstance().disphandleEvent(601);
                    break;
                }
                // Any ints[0] other than 1, including 0, dispatches 614.
                KeyEventManager.getInstance().disphandleEvent(614);
                break;
            case 40:
                ToolkitDev.writeMcu(227, 0, 152, 2, ints[0], ints[1]);
                break;
            case 41:
                ToolkitDev.writeMcu(227, 0, 155, 2, ints[0], ints[1]);
                break;
            // Other ints[0] values do nothing. openAirControl also gives up when
            // persist.fyt.showduduair is true, so a press with the activity not on top may still
            // open nothing.
            case 42:
                if (ints[0] == 1) {
                    // The same command toggles: it opens the air control activity, or closes it
                    // with key 6 when it is already on top.
                    if (!CanbusFactory.getTopActivity().equals("com.valdetra.carinfo.xp.ziyouguang.ZXVinfastLuxAirControlAct")) {
                        openAirControl();
                    } else {
                        CanbusKeys.sendKey(6, 0);
                        CanbusKeys.sendKey(6, 1);
                    }
                }
                break;
            // Both go through the setters, so the value is also stored in the static and in cache
            // slot 7 or 8. Case 52 may also switch the video device.
            case 51:
                setFanSpeed(ints[0]);
                break;
            case 52:
                pushAirFlowMode(ints[0]);
                break;
            case 1029: {
                // Screen coordinates are scaled into a 1024x600 space. Example: on a 1280x720
                // screen, x 640 becomes 512 and y 360 becomes 300. Each is then split into a high
                // and a low byte.
                if (hasParams(ints, 3)) {
                    int touchX = ints[1] * 1024 / ObjApp.getWidth();
                    int touchY = ints[2] * 600 / ObjApp.getHeight();
                    // ints[0] = 0 sends a last byte of 1 and ints[0] = 1 sends 0. airStateListener
                    // uses the same inversion.
                    if (ints[0] == 0) {
                        ToolkitDev.writeMcu(227, 0, 107, 6, 2, touchX >> 8, touchX & 0xff, touchY >> 8, touchY & 0xff, 1);
                    } else if (ints[0] == 1) {
                        ToolkitDev.writeMcu(227, 0, 107, 6, 2, touchX >> 8, touchX & 0xff, touchY >> 8, touchY & 0xff, 0);
                    }
                }
                break;
            }
            // Actions other than 1 to 3 and 25 are only logged.
            case 1040: {
                ObjApp.getMsgView().log(LogType.CANBUS, "FinalCanbus.C_CMD_6606 --- " + Print.hex(ints, 0, ints.length));
                int action = ints[0];
                // Actions 1-3 share handling. ints[1] = 1 sends {1, 1}. Any other value opens car
                // UI, resets param 134 to 0 and sends {1, 0}.
                if (action == 1 || action == 2 || action == 3) {
                    if (ints[1] == 1) {
                        ToolkitDev.writeMcu(227, 0, 150, 2, 1, 1);
                    } else {
                        JumpPage.carUI();
                        CanbusFactory.sendParam(134, 0);
                        ToolkitDev.writeMcu(227, 0, 150, 2, 1, 0);
                    }
                } else if (action == 25) {
                    ToolkitDev.writeMcu(227, 0, 154, 2, ints[1], ints[2]);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Positions are fixed relative to offset, so each command needs a frame long enough for it.
     * Command 19 reads up to offset+11, parseStatusFrame case 25 up to offset+18 and case 34 up to
     * offset+31.
     */
    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // Only frames whose first byte is 0 are handled. The command is at offset+1 and the
        // payload starts at offset+3.
        if (data[offset] != 0) {
            return;
        }
        int command = data[offset + 1] & 255;
        if (command == 18) {
            // The payload after the 3-byte head is decoded with the platform default charset, as
            // this String constructor does.
            CanbusFactory.sendText(new String(data, offset + 3, length - 3));
        } else if (command == 19) {
            // Bytes map in frame order: offset+4 to 122, +5 to 118, +6 to 119, +7 to 98, +8 to
            // 120, +9 to 121 and +11 to 131. Byte offset+10 is sent three ways: bit 6 alone, bit 7
            // alone and the whole byte.
            CanbusFactory.sendParam(99, data[offset + 3] & 255);
            // cfgFlag gates message 104 in parseStatusFrame case 16. lastAirValue and hasRecvData
            // feed keepAliveTask, which does nothing until this frame has arrived once.
            CanbusFactory.sendParam(98, new int[]{data[offset + 7] & 255});
            this.cfgFlag = data[offset + 7] & 255;
            CanbusFactory.sendParam(122, new int[]{data[offset + 4] & 255});
            this.lastAirValue = data[offset + 4] & 255;
            this.hasRecvData = true;
            CanbusFactory.sendParam(118, data[offset + 5] & 255);
            CanbusFactory.sendParam(119, data[offset + 6] & 255);
            CanbusFactory.sendParam(120, data[offset + 8] & 255);
            CanbusFactory.sendParam(121, data[offset + 9] & 255);
            // Shifting a byte sign-extends it, but masking with 1 still gives exactly bit 6 or bit
            // 7.
            CanbusFactory.sendParam(127, new int[]{(data[offset + 10] >> 6) & 1});
            CanbusFactory.sendParam(128, (data[offset + 10] >> 7) & 1);
            CanbusFactory.sendParam(130, data[offset + 10] & 255);
            CanbusFactory.sendParam(131, data[offset + 11] & 255);
        } else if (command == 21) {
            // sourceState is stored before the test; airStateListener and the key handling read
            // it. A value of 1 while car UI is on top closes car UI with a key 6 press and
            // release.
            if ((this.sourceState = data[offset + 3] & 255) == 1 && JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                CanbusKeys.sendKey(6, 0);
                CanbusKeys.sendKey(6, 1);
            }
            this.lastSourceState = this.sourceState;
        } else if (command == 161) {
            parseStatusFrame(data, offset);
        } else if (command == 242) {
            // Sub-type 3 always posts {9, 3}, because the byte tested is the byte sent. Sub-types
            // 18 and 19 post byte offset+4 without masking, so values above 127 arrive negative;
            // for example, 0xC8 becomes -56.
            int typeIndex = offset + 3;
            if (data[typeIndex] == 3) {
                ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{9, data[typeIndex] & 255}, null, null);
            } else if (data[typeIndex] == 17) {
                byte level = data[offset + 4];
                // Levels 1-4 are posted in reverse order, as 4-1. Any other level posts nothing.
                if (level == 1) {
                    ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{4, 4}, null, null);
                } else if (level == 2) {
                    ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{4, 3}, null, null);
                } else if (level == 3) {
                    ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{4, 2}, null, null);
                } else if (level == 4) {
                    ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{4, 1}, null, null);
                }
            } else if (data[typeIndex] == 18) {
                ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{3, data[offset + 4]}, null, null);
            } else if (data[typeIndex] == 19) {
                ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{12, data[offset + 4]}, null, null);
            }
        }
    }

    /**
     * Called only from parseFrame for command 161, with data and offset passed through unchanged.
     */
    private void parseStatusFrame(byte[] data, int offset) {
        // The sub-command is at offset+3 and its data starts at offset+4.
        switch (data[offset + 3] & 255) {
            case 16:
                // Bit 2 of byte 4 is posted as message 104 only after command 19 has set cfgFlag
                // to 1, and only when it changes. lastMode starts at 0, so an initial 0 is not
                // posted.
                if (this.cfgFlag == 1) {
                    int state = (data[offset + 4] >> 2) & 1;
                    if (this.lastMode != state) {
                        this.lastMode = state;
                        if (state == 1) {
                            ModuleCallbackList.update(DataCanbus.MCLS, 104, new int[]{1}, null, null);
                        } else {
                            ModuleCallbackList.update(DataCanbus.MCLS, 104, new int[]{0}, null, null);
                        }
                    }
                }
                // With acPower 1, bit 6 opens car UI and marks pendingSwitch. When the bit drops,
                // car UI is closed only if this code opened it.
                if (acPower == 1) {
                    int state = (data[offset + 4] >> 6) & 1;
                    if (state == 1) {
                        if (!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                            this.pendingSwitch = true;
                            JumpPage.activityByIntentName(DataApp.sActionCarVideo);
                        }
                    } else if (state == 0 && this.pendingSwitch) {
                        if (JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                            ToolkitDev.writeMcu(227, 0, 103, 3, 1, 0, 128);
                            CanbusKeys.sendKey(6, 0);
                            CanbusKeys.sendKey(6, 1);
                        }
                        this.pendingSwitch = false;
                    }
                }
                // These two bits are sent on every sub-command 16 frame, whatever cfgFlag and
                // acPower are.
                CanbusFactory.sendParam(103, (data[offset + 4] >> 3) & 1);
                CanbusFactory.sendParam(116, (data[offset + 5] >> 0) & 1);
                break;
            case 18: {
                // Example: doors 0x24 with DataCanbus.sDriverOnRight 0 sends param 2 = 1 from bit
                // 5, param 1 = 0, and param 5 = 1 from bit 2. With sDriverOnRight nonzero, params
                // 1 and 2 trade bits. Bits 0 and 1 are not sent.
                int doors = data[offset + 4] & 255;
                // sideSwap exchanges bits 4 and 5 between params 1 and 2. The other door bits keep
                // fixed params.
                if (DataCanbus.sDriverOnRight == 0) {
                    CanbusFactory.sendParam(2, (doors >> 5) & 1);
                    CanbusFactory.sendParam(1, (doors >> 4) & 1);
                } else {
                    CanbusFactory.sendParam(2, (doors >> 4) & 1);
                    CanbusFactory.sendParam(1, (doors >> 5) & 1);
                }
                CanbusFactory.sendParam(4, (doors >> 7) & 1);
                CanbusFactory.sendParam(3, (doors >> 6) & 1);
                CanbusFactory.sendParam(5, (doors >> 2) & 1);
                CanbusFactory.sendParam(0, (doors >> 3) & 1);
                break;
            }
            case 19:
                // Byte offset+5 is passed first and offset+4 second, both as signed bytes.
                CanbusFactory.sendAngle(data[offset + 5], data[offset + 4], false, 540);
                break;
            case 20: {
                byte left = data[offset + 4];
                byte midLeft = data[offset + 5];
                byte midRight = data[offset + 6];
                byte right = data[offset + 7];
                // All four sensors at 0 hide the radar. Any change while remoteDisplay is 0 shows
                // it and re-arms hideTask with hideDelay 4. The last values are stored on every
                // frame, so repeating the same nonzero readings does not show the radar again or
                // re-arm the delay.
                if (left == 0 && midLeft == 0 && midRight == 0 && right == 0) {
                    // radar(0) is called for every all-zero frame, not only when the readings
                    // change to zero.
                    HandlerMain.radar(0);
                } else if ((Type1Xp1Data.RadarFl != left || Type1Xp1Data.RadarFml != midLeft || Type1Xp1Data.RadarFmr != midRight
                        || Type1Xp1Data.RadarFr != right) && DataMain.sHostBackcar == 0) {
                    HandlerMain.radar(1);
                    Type1Xp1Data.radarnum = 4;
                    CanbusKeys.post(Type1Xp1Data.CONTROL_CAR_RADAR);
                }
                // The statics hold signed raw bytes and are the comparison base for the next
                // frame, so the change test compares raw readings, not converted distances.
                Type1Xp1Data.RadarFl = left;
                Type1Xp1Data.RadarFml = midLeft;
                Type1Xp1Data.RadarFmr = midRight;
                Type1Xp1Data.RadarFr = right;
                // Distances come from the unsigned readings. All four are sent on every frame,
                // including the all-zero one that hides the radar.
                HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance(left & 255));
                HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(midLeft & 255));
                HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(midRight & 255));
                HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(right & 255));
                break;
            }
            case 21: {
                // Rear readings are only forwarded; showing and hiding the radar is driven by the
                // front frame.
                byte left = data[offset + 4];
                byte midLeft = data[offset + 5];
                byte midRight = data[offset + 6];
                byte right = data[offset + 7];
                HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(left & 255));
                HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(midLeft & 255));
                HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(midRight & 255));
                HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(right & 255));
                break;
            }
            case 23: {
                // Key frame: byte 4 is the controller key code and byte 5 its state, where 1 is
                // press, 2 is held and 0 is release.
                byte keyCode = data[offset + 4];
                byte keyState = data[offset + 5];
                int code = keyCode & 255;
                this.lastCode = code;
                // When the code is not in keyTable, index ends at keyTable.length. Every branch
                // below checks for that, so an unknown code only clears keyRepeatLatch.
                int index = 0;
                while (true) {
                    int[][] table = this.keyTable;
                    if (index >= table.length) {
                        break;
                    }
                    // lastKeyIndex is set whenever the code is found, since keyTable has no code
                    // 0. The release branch takes the key to release from it.
                    if (code == table[index][0]) {
                        if (code != 0) {
                            this.lastKeyIndex = index;
                        }
                        break;
                    }
                    index++;
                }
                // The three states share one search result. Press runs the action, hold acts once
                // through keyRepeatLatch, and release completes the generic key that press began
                // with action 0.
                int state = keyState & 255;
                if (state == 1) {
                    if (index < this.keyTable.length) {
                        int current = this.lastCode;
                        // Code 14 sends key 1 on press only while car UI is not on top. Holding it
                        // with car UI on top is handled at state 2.
                        if (current == 14) {
                            if (!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                                CanbusKeys.sendKey(1, 0);
                                CanbusKeys.sendKey(1, 1);
                            }
                        } else if (current == 20) {
                            // Key 13 is sent either way. Only with car UI on top does the jump
                            // packet follow and jumpPending get set, so the next change of
                            // DataMain.sVaAudioOccupeid to 0 makes soundWatcher send the value-0
                            // packet.
                            if (JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                                CanbusKeys.sendKey(13, 0);
                                CanbusKeys.sendKey(13, 1);
                                ToolkitDev.writeMcu(227, 0, 103, 3, 1, 0, 128);
                                this.jumpPending = true;
                            } else {
                                CanbusKeys.sendKey(13, 0);
                                CanbusKeys.sendKey(13, 1);
                            }
                        } else if (current == 17) {
                            // Code 17 sends key 18 while acPower is 0. Otherwise it only brings
                            // car UI to the front.
                            if (acPower == 0) {
                                CanbusKeys.sendKey(18, 0);
                                CanbusKeys.sendKey(18, 1);
                            } else if (!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                                // Reached only with acPower nonzero. If car UI is already on top,
                                // the press does nothing.
                                JumpPage.activityByIntentName(DataApp.sActionCarVideo);
                            }
                        } else if (current == 18) {
                            if (!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                                // When no phone link is active, key 26 is used during phone states
                                // 3 to 5 and key 6 otherwise. With a link active, key 6 goes
                                // through KeyEventManager instead.
                                if (!ZLink.getInstance().isUsing() && Utils.getPropForInt("sys.carlink.type", 0) <= 0) {
                                    int phoneState = DataBt.sPhoneState;
                                    if (phoneState != 3 && phoneState != 4 && phoneState != 5) {
                                        CanbusKeys.sendKey(6, 0);
                                        CanbusKeys.sendKey(6, 1);
                                    } else {
                                        CanbusKeys.sendKey(26, 0);
                                        CanbusKeys.sendKey(26, 1);
                                    }
                                } else {
                                    KeyEventManager.getInstance().disphandleEvent(6);
                                }
                            }
                        } else {
                            switch (current) {
                                // Example: a short press and release of code 8 with car UI not on
                                // top sends key 5 on release. A press, hold and release opens car
                                // UI on the hold, so the release finds it on top and sends
                                // nothing.
                                case 8:
                                    break;
                                // Codes 9 to 11 and 36 only bring car UI forward; their release
                                // frames send nothing.
                                case 9:
                                case 10:
                                case 11:
                                    if (!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                                        JumpPage.activityByIntentName(DataApp.sActionCarVideo);
                                    }
                                    break;
                                case 12:
                                    // The same call that the mode callback makes when car UI is
                                    // not on top.
                                    HandlerMain.mcuKeyMode();
                                    break;
                                case 35:
                                    // On car type 2, code 35 alternates param 129 between 1 and 0,
                                    // starting at 1.
                                    if (DataCanbus.sCanbusId_H == 2) {
                                        this.cycleCounter++;
                                        if (this.cycleCounter > 1) {
                                            this.cycleCounter = 0;
                                        }
                                        CanbusFactory.sendParam(129, this.cycleCounter);
                                    }
                                    break;
                                case 36:
                                    if (!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                                        JumpPage.activityByIntentName(DataApp.sActionCarVideo);
                                    }
                                    break;
                                case 37:
                                    // Code 37 runs in this order: param 137, the video-ignore
                                    // property, a 200 ms pause, the launch, then the volume. It
                                    // stores the old volume in savedValue first, so code 38 can
                                    // put it back.
                                    if (DataMain.sHostbackcarEnable == 0 && !JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                                        CanbusFactory.sendParam(137, 1);
                                        SystemProperties.set("persist.lesc.video.ignore", "true");
                                        ToolkitApp.threadSleep(200L);
                                        JumpPage.activityByIntentName(DataApp.sActionCarVideo);
                                        // videoSuspended is set only here, after the launch. A
                                        // code 37 press that fails the guard therefore leaves code
                                        // 38 nothing to undo.
                                        this.videoSuspended = true;
                                        // With muteFlag 0 the volume is scaled by
                                        // scaleNumerator/scaleDenominator. Adding 0.5 before the
                                        // int cast rounds a non-negative fraction to the nearest
                                        // whole number. With muteFlag set the target is 0.
                                        int targetVolume = (int) (DataSound.sBackcarMute == 0
                                                ? DataSound.sVolSrc * DataSound.sBackcarPercent / DataSound.sBackcarPercentMax + 0.5F
                                                : 0.0F);
                                        this.savedValue = DataSound.sVolSrc;
                                        HandlerSound.volSrc(targetVolume);
                                    }
                                    break;
                                case 38:
                                    if (DataMain.sHostbackcarEnable == 0) {
                                        // This undoes code 37 only when videoSuspended shows that
                                        // code 37 ran. The flag is cleared even when car UI is not
                                        // on top, so a repeated 38 does nothing.
                                        if (JumpPage.isAppTop(DataApp.sAppCarVideoPrefix) && this.videoSuspended) {
                                            ToolkitApp.threadSleep(100L);
                                            CanbusKeys.sendKey(6, 0);
                                            CanbusKeys.sendKey(6, 1);
                                            ToolkitApp.threadSleep(350L);
                                            SystemProperties.set("persist.lesc.video.ignore", "false");
                                            CanbusFactory.sendParam(137, 0);
                                            HandlerSound.volSrc(this.savedValue);
                                        }
                                        this.videoSuspended = false;
                                    }
                                    break;
                                default:
                                    // While car UI is on top and sourceState is not 1, generic
                                    // keys are swallowed on press and on release alike.
                                    if (JumpPage.isAppTop(DataApp.sAppCarVideoPrefix) && this.sourceState != 1) {
                                        break;
                                    }
                                    // A press sends only action 0 for the mapped key. The matching
                                    // action 1 goes out when the state-0 frame arrives. Every code
                                    // mapped to -1 in keyTable has its own case in both switches,
                                    // so -1 is never sent.
                                    CanbusKeys.sendKey(this.keyTable[index][1], 0);
                                    break;
                            }
                        }
                    }
                    // Cleared on every press frame, whether the code was found or not, so the next
                    // hold can act again.
                    this.keyRepeatLatch = false;
                    break;
                }
                if (state == 2) {
                    // keyRepeatLatch makes a held key act once. The next press or release frame
                    // clears it.
                    if (index < this.keyTable.length && !this.keyRepeatLatch) {
                        int current = this.lastCode;
                        // Holding code 8 toggles car UI. It opens car UI when it is not on top.
                        // Otherwise it sends the jump packet and key 6 to close it.
                        if (current != 8) {
                            // With car UI not on top a held code 14 does nothing, since the press
                            // already sent key 1.
                            if (current == 14 && JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                                CanbusKeys.sendKey(6, 0);
                                CanbusKeys.sendKey(6, 1);
                                CanbusKeys.sendKey(1, 0);
                                CanbusKeys.sendKey(1, 1);
                                this.jumpPending = true;
                            }
                        } else if (!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                            JumpPage.activityByIntentName(DataApp.sActionCarVideo);
                        } else if (JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                            ToolkitDev.writeMcu(227, 0, 103, 3, 1, 0, 128);
                            CanbusKeys.sendKey(6, 0);
                            CanbusKeys.sendKey(6, 1);
                        }
                        // Set even when no action was taken, so only the first hold frame of a key
                        // can act until a press or release frame arrives.
                        this.keyRepeatLatch = true;
                    }
                    break;
                }
                if (state == 0) {
                    if (index < this.keyTable.length) {
                        int current = this.lastCode;
                        // Codes 14, 20, 17 and 18 act on press, so their release sends nothing.
                        // Code 8 acts on release, sending key 5 when car UI is not on top.
                        if (current != 14 && current != 20 && current != 17 && current != 18) {
                            switch (current) {
                                case 8:
                                    if (!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                                        CanbusKeys.sendKey(5, 0);
                                        CanbusKeys.sendKey(5, 1);
                                    }
                                    break;
                                case 9:
                                case 10:
                                case 11:
                                case 12:
                                case 35:
                                case 36:
                                case 37:
                                case 38:
                                    break;
                                default:
                                    // The same swallowing rule as on press. If car UI comes to the
                                    // front between a press and its release, the release is
                                    // swallowed even though the press was not.
                                    if (JumpPage.isAppTop(DataApp.sAppCarVideoPrefix) && this.sourceState != 1) {
                                        break;
                                    }
                                    CanbusKeys.sendKey(this.keyTable[this.lastKeyIndex][1], 1);
                                    break;
                            }
                        }
                    }
                    // Cleared on every release frame, whether the code was found or not.
                    this.keyRepeatLatch = false;
                }
                break;
            }
            case 25: {
                // When values[118] is 1, a panel bit drives the overlay: bit 5, or bit 4 when
                // sideSwap is set. A rising edge opens the overlay and a falling edge closes it.
                // Nothing happens while the bit stays the same as lastPanelState.
                if (DataCanbus.DATA[118] == 1) {
                    // Example with DataCanbus.sDriverOnRight 0: byte offset+4 of 0x20 after a
                    // clear bit opens the right camera unless it is already on top. A later 0x00
                    // closes it only if it is on top.
                    if (DataCanbus.sDriverOnRight == 0) {
                        if (this.lastPanelState != ((data[offset + 4] >> 5) & 1)) {
                            if ((this.lastPanelState = (data[offset + 4] >> 5) & 1) == 1) {
                                if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                    HandlerCanbus.OpenRightCamera();
                                }
                            } else if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                HandlerCanbus.CloseRightCamera();
                            }
                        }
                    } else if (this.lastPanelState != ((data[offset + 4] >> 4) & 1)) {
                        if ((this.lastPanelState = (data[offset + 4] >> 4) & 1) == 1) {
                            if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                HandlerCanbus.OpenRightCamera();
                            }
                        } else if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                            HandlerCanbus.CloseRightCamera();
                        }
                    }
                }
                int flagsIndex = offset + 4;
                int bit6 = (data[flagsIndex] >> 6) & 1;
                int bit5 = (data[flagsIndex] >> 5) & 1;
                int bit4 = (data[flagsIndex] >> 4) & 1;
                int bit3 = (data[flagsIndex] >> 3) & 1;
                int bit2 = (data[flagsIndex] >> 2) & 1;
                // Bits of byte 4 are reordered for message 11: bit 1 stays, bit 0 goes to 2, bit 5
                // to 3, bit 4 stays, bit 3 to 5, bit 2 to 6 and bit 6 to 7. Input bit 7 is dropped
                // and output bit 0 is always 0. Example: 0x01 gives 0x04 and 0x40 gives 0x80.
                int flags = ((data[flagsIndex] >> 1) & 1) << 1 & 2 | ((data[flagsIndex] >> 0) & 1) << 2 & 4 | bit5 << 3 & 8
                        | bit4 << 4 & 0x10 | bit3 << 5 & 0x20 | bit2 << 6 & 0x40 | bit6 << 7 & 0x80;
                ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{11, flags}, null, null);
                // Pairs from byte 5 on are big-endian 16-bit values, high byte first; for example
                // 0x01 0x2C gives 300. Bytes 7-8 are sent three ways: param 106, param 1031 and
                // message 1.
                CanbusFactory.sendParam(105, ((data[offset + 5] << 8) & 65280 | (data[offset + 6] & 255)) & 65535);
                CanbusFactory.sendParam(106, new int[]{((data[offset + 7] << 8) & 65280 | (data[offset + 8] & 255)) & 65535});
                CanbusFactory.sendParam(1031, ((data[offset + 7] << 8) & 65280 | (data[offset + 8] & 255)) & 65535);
                ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{1, (data[offset + 7] << 8) & 65280 | (data[offset + 8] & 255)}, null, null);
                CanbusFactory.sendParam(107, ((data[offset + 9] << 8) & 65280 | (data[offset + 10] & 255)) & 65535);
                CanbusFactory.sendParam(108, ((data[offset + 11] << 8) & 65280 | (data[offset + 12] & 255)) & 65535);
                CanbusFactory.sendParam(117, ((data[offset + 13] << 8) & 65280 | (data[offset + 14] & 255)) & 65535);
                // Only bits 0 and 1 of byte offset+15 are sent.
                CanbusFactory.sendParam(109, new int[]{(data[offset + 15] >> 0) & 1});
                CanbusFactory.sendParam(110, (data[offset + 15] >> 1) & 1);
                // Bytes 16-18 form a 24-bit big-endian value; for example 0x01 0x00 0x00 gives
                // 65536. This case reads up to offset+18.
                CanbusFactory.sendParam(111, new int[]{(((data[offset + 16] << 16) & 16711680) | ((data[offset + 17] << 8) & 65280) | (data[offset + 18] & 255)) & 16777215});
                break;
            }
            // Only the top four bits of byte offset+4 are sent; bits 0 to 3 are ignored.
            case 26:
                CanbusFactory.sendParam(112, new int[]{(data[offset + 4] >> 7) & 1});
                CanbusFactory.sendParam(113, (data[offset + 4] >> 6) & 1);
                CanbusFactory.sendParam(114, (data[offset + 4] >> 5) & 1);
                CanbusFactory.sendParam(115, (data[offset + 4] >> 4) & 1);
                break;
            case 28:
                // Skipped for the four car ids that onCommand case 24 writes OBD frames for.
                // airStateListener exempts the same ids.
                switch (DataCanbus.sCanbusId) {
                    case 1180096:
                    case 1245632:
                    case 1311168:
                    case 1376704:
                        break;
                    default:
                        // Byte offset+4 is read from bit 7 down: bit 7 goes to param 10 and so on
                        // to bit 0 in param 14. Byte offset+5 likewise runs from param 18 to param
                        // 50.
                        CanbusFactory.sendParam(10, new int[]{(data[offset + 4] >> 7) & 1});
                        CanbusFactory.sendParam(11, (data[offset + 4] >> 6) & 1);
                        CanbusFactory.sendParam(12, (data[offset + 4] >> 5) & 1);
                        CanbusFactory.sendParam(53, (data[offset + 4] >> 4) & 1);
                        CanbusFactory.sendParam(65, (data[offset + 4] >> 3) & 1);
                        CanbusFactory.sendParam(58, (data[offset + 4] >> 2) & 1);
                        CanbusFactory.sendParam(16, (data[offset + 4] >> 1) & 1);
                        CanbusFactory.sendParam(14, (data[offset + 4] >> 0) & 1);
                        CanbusFactory.sendParam(18, new int[]{(data[offset + 5] >> 7) & 1});
                        CanbusFactory.sendParam(19, (data[offset + 5] >> 6) & 1);
                        CanbusFactory.sendParam(20, (data[offset + 5] >> 5) & 1);
                        CanbusFactory.sendParam(49, (data[offset + 5] >> 4) & 1);
                        CanbusFactory.sendParam(22, (data[offset + 5] >> 3) & 1);
                        CanbusFactory.sendParam(23, (data[offset + 5] >> 2) & 1);
                        CanbusFactory.sendParam(24, (data[offset + 5] >> 1) & 1);
                        CanbusFactory.sendParam(50, (data[offset + 5] >> 0) & 1);
                        // Raw 0 and 255 are sent as the markers -2 and -3 instead of a value.
                        // persist.fyt.reversetemp swaps params 27 and 28, as in
                        // parseTemperatureFrame.
                        if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                            if ((data[offset + 6] & 255) == 0) {
                                CanbusFactory.sendParam(28, -2);
                            } else if ((data[offset + 6] & 255) == 255) {
                                CanbusFactory.sendParam(28, -3);
                            } else {
                                CanbusFactory.sendParam(28, data[offset + 6] & 255);
                            }
                            if ((data[offset + 7] & 255) == 0) {
                                CanbusFactory.sendParam(27, -2);
                            } else if ((data[offset + 7] & 255) == 255) {
                                CanbusFactory.sendParam(27, -3);
                            } else {
                                CanbusFactory.sendParam(27, data[offset + 7] & 255);
                            }
                        } else {
                            if ((data[offset + 6] & 255) == 0) {
                                CanbusFactory.sendParam(27, -2);
                            } else if ((data[offset + 6] & 255) == 255) {
                                CanbusFactory.sendParam(27, -3);
                            } else {
                                CanbusFactory.sendParam(27, data[offset + 6] & 255);
                            }
                            if ((data[offset + 7] & 255) == 0) {
                                CanbusFactory.sendParam(28, -2);
                            } else if ((data[offset + 7] & 255) == 255) {
                                CanbusFactory.sendParam(28, -3);
                            } else {
                                CanbusFactory.sendParam(28, data[offset + 7] & 255);
                            }
                        }
                        // Example: byte offset+8 of 0x35 sends 5 to param 21 and 3 to param 25.
                        CanbusFactory.sendParam(21, new int[]{(data[offset + 8] >> 0) & 15});
                        CanbusFactory.sendParam(25, (data[offset + 8] >> 4) & 15);
                        // Byte 9 holds four 2-bit fields, lowest bits first, sent as params 29,
                        // 30, 31 and 32.
                        CanbusFactory.sendParam(29, new int[]{(data[offset + 9] >> 0) & 3});
                        CanbusFactory.sendParam(30, (data[offset + 9] >> 2) & 3);
                        CanbusFactory.sendParam(31, (data[offset + 9] >> 4) & 3);
                        CanbusFactory.sendParam(32, (data[offset + 9] >> 6) & 3);
                        // Byte offset+10 uses the same 0 and 255 markers as the two temperatures
                        // above.
                        if ((data[offset + 10] & 255) == 0) {
                            CanbusFactory.sendParam(40, -2);
                        } else if ((data[offset + 10] & 255) == 255) {
                            CanbusFactory.sendParam(40, -3);
                        } else {
                            CanbusFactory.sendParam(40, data[offset + 10] & 255);
                        }
                        // Bit 4 of byte offset+11 is the only one not sent. Its low nibble, bits 0
                        // to 3, goes to param 44 as one value.
                        CanbusFactory.sendParam(48, new int[]{(data[offset + 11] >> 7) & 1});
                        CanbusFactory.sendParam(46, (data[offset + 11] >> 6) & 1);
                        CanbusFactory.sendParam(47, (data[offset + 11] >> 5) & 1);
                        CanbusFactory.sendParam(44, (data[offset + 11] >> 0) & 15);
                        break;
                }
                break;
            case 29:
                // Acts only while the 360 camera is enabled and Type1Xp1Data.rec_rightAndLeft_MCU is
                // clear. Views 1, 2 and 3 set exactly one of left (flag 4096), right (flag 8192)
                // or front (value 139). Any other view clears all three. The CommandPackets fields
                // mirror these flags.
                if (CanbusFactory.isCamera360Enabled() && !Type1Xp1Data.rec_rightAndLeft_MCU) {
                    byte view = data[offset + 4];
                    boolean leftView;
                    if (view == 1) {
                        leftView = true;
                    } else {
                        leftView = false;
                    }
                    boolean rightView;
                    if (view == 2) {
                        rightView = true;
                    } else {
                        rightView = false;
                    }
                    int frontView;
                    if (view == 3) {
                        frontView = 1;
                    } else {
                        frontView = 0;
                    }
                    // turnOptions and the Type1Xp1Data time fields are set for every view, so a
                    // view of 0 clears a side view left on by an earlier frame.
                    ModuleMain.getInstance().turnOptions(4096, leftView);
                    if (leftView) {
                        Type1Xp1Data.Lefttime = 1;
                    } else {
                        Type1Xp1Data.Lefttime = 0;
                    }
                    ModuleMain.getInstance().turnOptions(8192, rightView);
                    if (rightView) {
                        Type1Xp1Data.Righttime = 1;
                    } else {
                        Type1Xp1Data.Righttime = 0;
                    }
                    HandlerMain.update(139, frontView);
                    if (frontView != 0) {
                        Type1Xp1Data.LeftRighttime = 1;
                        break;
                    }
                    Type1Xp1Data.LeftRighttime = 0;
                }
                break;
            case 30:
                if (CanbusFactory.isCamera360Enabled()) {
                    byte view = data[offset + 4];
                    // Views 1-5 dispatch 597-601 and view 0 dispatches 614. Other views dispatch
                    // nothing. onCommand case 39 uses the same 601/614 pair.
                    if (view != 0) {
                        if (view == 1) {
                            KeyEventManager.getInstance().disphandleEvent(597);
                            break;
                        }
                        if (view == 2) {
                            KeyEventManager.getInstance().disphandleEvent(598);
                            break;
                        }
                        if (view == 3) {
                            KeyEventManager.getInstance().disphandleEvent(599);
                            break;
                        }
                        if (view == 4) {
                            KeyEventManager.getInstance().disphandleEvent(600);
                            break;
                        }
                        if (view == 5) {
                            KeyEventManager.getInstance().disphandleEvent(601);
                        }
                        break;
                    }
                    KeyEventManager.getInstance().disphandleEvent(614);
                }
                break;
            case 31:
                // Key 25 fires only when the reported byte (0 or 1) equals DataMain.sLamplet.
                if (data[offset + 4] == 0) {
                    if (DataMain.sLamplet == 0) {
                        CanbusKeys.sendKey(25, 0);
                        CanbusKeys.sendKey(25, 1);
                    }
                    break;
                }
                if (data[offset + 4] == 1 && DataMain.sLamplet == 1) {
                    CanbusKeys.sendKey(25, 0);
                    CanbusKeys.sendKey(25, 1);
                }
                break;
            case 32: {
                // Byte offset+4 goes out both as param 1031 and as message 1, the same pair that
                // parseStatusFrame case 25 fills from bytes 7 and 8.
                CanbusFactory.sendParam(1031, new int[]{data[offset + 4] & 255});
                ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{1, data[offset + 4] & 255}, null, null);
                // Byte 12 is the high byte and byte 5 the low byte. When byte 2 is 9, only byte 5
                // is used. Example: byte 12 = 0x01 and byte 5 = 0x2C give 300.
                int longValue = ((data[offset + 12] << 8) & 65280) | (data[offset + 5] & 255);
                ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{5, data[offset + 2] == 9 ? data[offset + 5] & 255 : longValue}, null, null);
                // Bytes offset+6 to offset+9 are posted unsigned as messages 24, 3, 4 and 28.
                ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{24, data[offset + 6] & 255}, null, null);
                ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{3, data[offset + 7] & 255}, null, null);
                ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{4, data[offset + 8] & 255}, null, null);
                ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{28, data[offset + 9] & 255}, null, null);
                // Byte 10 maps 0→2, 1→1 and 2→3 for message 26. Byte 11 is inverted for message
                // 10: 0→1 and 1→0. Other values post nothing.
                if (data[offset + 10] == 0) {
                    ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{26, 2}, null, null);
                } else if (data[offset + 10] == 1) {
                    ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{26, 1}, null, null);
                } else if (data[offset + 10] == 2) {
                    ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{26, 3}, null, null);
                }
                if (data[offset + 11] == 0) {
                    ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{10, 1}, null, null);
                    break;
                }
                if (data[offset + 11] == 1) {
                    ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{10, 0}, null, null);
                }
                break;
            }
            case 33:
                // Edge-triggered on byte 4. lastTouchState starts at -1, so the first frame always
                // acts. A value of 1 launches car UI; 0 closes it with a key 6 press and release.
                if (this.lastTouchState != (data[offset + 4] & 255)) {
                    this.lastTouchState = data[offset + 4] & 255;
                    if (this.lastTouchState == 1) {
                        if (!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                            JumpPage.activityByIntentName(DataApp.sAppCarVideoPrefix);
                        }
                        break;
                    }
                    if (this.lastTouchState == 0 && JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                        CanbusKeys.sendKey(6, 0);
                        CanbusKeys.sendKey(6, 1);
                    }
                }
                break;
            case 34: {
                CanbusFactory.sendParam(135, data[offset + 4] & 255);
                String text;
                try {
                    // A fixed 27-byte field starting at offset+5, so the frame must reach
                    // offset+31. Every Java platform must support UTF-8, so the empty-string
                    // fallback is not expected to run.
                    text = new String(data, offset + 5, 27, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    text = "";
                }
                CanbusFactory.sendStringParam(136, text);
                break;
            }
            case 35:
                // Posted signed, as in parseFrame command 242 sub-types 18 and 19.
                ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{25, data[offset + 4]}, null, null);
                break;
            case 36: {
                // The raw byte minus 40; for example, raw 65 gives 25. The result ranges from -40
                // to 215.
                int temperature = (data[offset + 4] & 255) - 40;
                ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{2, temperature}, null, null);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Decodes one 11-byte frame collected by onBytes. Byte 0 is the 0x55 header, bytes 2 and 3 are
     * the two temperatures, byte 4 is wind mode and speed, byte 5 holds four 2-bit fields, bytes
     * 6-7 are flags and byte 9 is the outside temperature.
     */
    public void parseTemperatureFrame(byte[] data, int offset, int length) {
        // Frames without the 0x55 first byte are ignored. onReceive only passes frames that start
        // 0x55 0x09, and length is not read.
        if (data[offset] == 85) {
            // persist.fyt.reversetemp decides which of params 27 and 28 gets byte 2 and which gets
            // byte 3. Raw 16 and 80 become the same -2 and -3 markers that parseStatusFrame case
            // 28 uses for 0 and 255.
            if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                // Example: bytes 2 and 3 of 16 and 40, with the property false, send param 27 = -2
                // and param 28 = 40.
                if ((data[offset + 2] & 255) == 16) {
                    CanbusFactory.sendParam(28, -2);
                } else if ((data[offset + 2] & 255) == 80) {
                    CanbusFactory.sendParam(28, -3);
                } else {
                    CanbusFactory.sendParam(28, data[offset + 2] & 255);
                }
                if ((data[offset + 3] & 255) == 16) {
                    CanbusFactory.sendParam(27, -2);
                } else if ((data[offset + 3] & 255) == 80) {
                    CanbusFactory.sendParam(27, -3);
                } else {
                    CanbusFactory.sendParam(27, data[offset + 3] & 255);
                }
            } else {
                if ((data[offset + 2] & 255) == 16) {
                    CanbusFactory.sendParam(27, -2);
                } else if ((data[offset + 2] & 255) == 80) {
                    CanbusFactory.sendParam(27, -3);
                } else {
                    CanbusFactory.sendParam(27, data[offset + 2] & 255);
                }
                if ((data[offset + 3] & 255) == 16) {
                    CanbusFactory.sendParam(28, -2);
                } else if ((data[offset + 3] & 255) == 80) {
                    CanbusFactory.sendParam(28, -3);
                } else {
                    CanbusFactory.sendParam(28, data[offset + 3] & 255);
                }
            }
            int windIndex = offset + 4;
            int windUp;
            int windBody;
            int windFoot;
            // The high nibble of byte 4 picks one of seven combinations of params 18, 19 and 20. A
            // nibble of 0 or 8-15 clears all three. The low nibble goes to param 21 unchanged.
            switch ((data[windIndex] >> 4) & 15) {
                // Example: byte 4 of 0x23 has high nibble 2, so params 19 and 20 get 1, param 18
                // gets 0 and param 21 gets 3.
                case 1:
                    windUp = 0;
                    windFoot = 0;
                    windBody = 1;
                    break;
                case 2:
                    windUp = 0;
                    windBody = 1;
                    windFoot = 1;
                    break;
                case 3:
                    windUp = 0;
                    windBody = 0;
                    windFoot = 1;
                    break;
                case 4:
                    windBody = 0;
                    windUp = 1;
                    windFoot = 1;
                    break;
                case 5:
                    windFoot = 0;
                    windUp = 1;
                    windBody = 1;
                    break;
                case 6:
                    windBody = 0;
                    windFoot = 0;
                    windUp = 1;
                    break;
                case 7:
                    windUp = 1;
                    windBody = 1;
                    windFoot = 1;
                    break;
                default:
                    windUp = 0;
                    windBody = 0;
                    windFoot = 0;
                    break;
            }
            CanbusFactory.sendParam(18, windUp);
            CanbusFactory.sendParam(19, windBody);
            CanbusFactory.sendParam(20, windFoot);
            CanbusFactory.sendParam(21, (data[windIndex] >> 0) & 15);
            // Unlike parseStatusFrame case 28, bits 2-3 go to param 31 and bits 4-5 to param 30
            // here.
            CanbusFactory.sendParam(29, new int[]{(data[offset + 5] >> 0) & 3});
            CanbusFactory.sendParam(31, (data[offset + 5] >> 2) & 3);
            CanbusFactory.sendParam(30, (data[offset + 5] >> 4) & 3);
            CanbusFactory.sendParam(32, (data[offset + 5] >> 6) & 3);
            // Bit 3 is the only bit of byte 6 that is not sent.
            CanbusFactory.sendParam(13, new int[]{(data[offset + 6] >> 0) & 1});
            CanbusFactory.sendParam(11, (data[offset + 6] >> 1) & 1);
            CanbusFactory.sendParam(62, (data[offset + 6] >> 2) & 1);
            CanbusFactory.sendParam(53, (data[offset + 6] >> 4) & 1);
            CanbusFactory.sendParam(65, (data[offset + 6] >> 5) & 1);
            CanbusFactory.sendParam(16, (data[offset + 6] >> 6) & 1);
            CanbusFactory.sendParam(15, (data[offset + 6] >> 7) & 1);
            // Bits 0 and 1 of byte 7 form one 2-bit value for param 12. Bits 2 and 5 to 7 are not
            // sent, and byte 8 is not read.
            CanbusFactory.sendParam(12, new int[]{(data[offset + 7] >> 0) & 3});
            CanbusFactory.sendParam(67, (data[offset + 7] >> 3) & 1);
            CanbusFactory.sendParam(66, (data[offset + 7] >> 4) & 1);
            int outsideTemp = data[offset + 9] & 255;
            // Raw 0 and 255 mean there is no reading, and the outside temperature is reset. With
            // persist.fyt.temperature 0 the value is raw*10+600, so raw 25 gives 850. Any other
            // setting gives raw*18+600 with bit 28 (0x10000000) set, so raw 25 gives 1050 |
            // 0x10000000. The trailing "& -1" keeps every bit.
            if (outsideTemp != 0 && outsideTemp != 255) {
                HandlerMain.tempOut(SystemProperties.getInt("persist.fyt.temperature", 0) == 0 ? outsideTemp * 10 + 600
                        : ((outsideTemp * 18) + 600 | 0x10000000) & (-1));
            } else {
                HandlerMain.tempOut(0);
            }
        }
    }

    @Override
    public int[] getTypes() {
        return new int[]{8, 8};
    }

    /**
     * Dispatches on values[0]. Codes 33 to 42 and 68 send packets that begin 227, -17, while code
     * 67 sends 227, 135 and code 56 sends 227, -121.
     */
    @Override
    public void onSwitchCommand(int[] values) {
        // values[0] is the code and values[1] the requested value. With fewer than two values
        // nothing is sent.
        if (values != null && values.length >= 2) {
            int code = values[0];
            ObjApp.getMsgView().log(LogType.CANBUS, "Air codeCmd = " + values[0] + "      value = " + values[1]);
            if (code == 33) {
                // Codes 33, 34, 36 and 37 send only when DataCanbus.DATA at index 10, 11, 65 or
                // 16 differs from the request. Asking for the current state sends nothing.
                if (values[1] != 0) {
                    if (DataCanbus.DATA[10] == 0) {
                        ToolkitDev.writeMcu(227, -17, 3, 125, 64, 1);
                        return;
                    }
                    return;
                } else {
                    if (DataCanbus.DATA[10] == 1) {
                        ToolkitDev.writeMcu(227, -17, 3, 125, 64, 0);
                        return;
                    }
                    return;
                }
            }
            if (code == 34) {
                if (values[1] != 0) {
                    if (DataCanbus.DATA[11] == 0) {
                        ToolkitDev.writeMcu(227, -17, 3, 125, 65, 1);
                        return;
                    }
                    return;
                } else {
                    if (DataCanbus.DATA[11] == 1) {
                        ToolkitDev.writeMcu(227, -17, 3, 125, 65, 0);
                        return;
                    }
                    return;
                }
            }
            // Code 39 does not consult DataCanbus.DATA, so it sends on every request.
            if (code == 39) {
                // Code 39 sends 128 for -1 and 129 for any other value.
                if (values[1] == -1) {
                    ToolkitDev.writeMcu(227, -17, 3, 125, 68, 128);
                    return;
                } else {
                    ToolkitDev.writeMcu(227, -17, 3, 125, 68, 129);
                    return;
                }
            }
            if (code == 41) {
                // Codes 41 and 42 differ only in the byte after 69 (0 or 1). A nonzero request
                // sends 128 and zero sends 129.
                if (values[1] != 0) {
                    ToolkitDev.writeMcu(227, -17, 4, 125, 69, 0, 128);
                    return;
                } else {
                    ToolkitDev.writeMcu(227, -17, 4, 125, 69, 0, 129);
                    return;
                }
            }
            if (code == 42) {
                if (values[1] != 0) {
                    ToolkitDev.writeMcu(227, -17, 4, 125, 69, 1, 128);
                    return;
                } else {
                    ToolkitDev.writeMcu(227, -17, 4, 125, 69, 1, 129);
                    return;
                }
            }
            if (code == 67) {
                // Mode 0 sends 1, mode 1 sends 0 and modes 2-5 send 5-8. Other modes send nothing.
                int mode = values[1];
                if (mode == 0) {
                    ToolkitDev.writeMcu(227, 135, 1, 1);
                    return;
                }
                if (mode == 1) {
                    ToolkitDev.writeMcu(227, 135, 1, 0);
                    return;
                }
                if (mode == 2) {
                    ToolkitDev.writeMcu(227, 135, 1, 5);
                    return;
                }
                if (mode == 3) {
                    ToolkitDev.writeMcu(227, 135, 1, 6);
                    return;
                } else if (mode == 4) {
                    ToolkitDev.writeMcu(227, 135, 1, 7);
                    return;
                } else {
                    if (mode == 5) {
                        ToolkitDev.writeMcu(227, 135, 1, 8);
                        return;
                    }
                    return;
                }
            }
            if (code == 68) {
                int mode = values[1];
                // Odd modes end in 1 and even modes in 11, in pairs per selector byte. Modes 9 and
                // 10 use a three-value packet instead. Other modes send nothing.
                if (mode == 1) {
                    ToolkitDev.writeMcu(227, -17, 4, 125, 2, 2, 1);
                } else if (mode == 2) {
                    ToolkitDev.writeMcu(227, -17, 4, 125, 2, 2, 11);
                } else if (mode == 3) {
                    ToolkitDev.writeMcu(227, -17, 4, 125, 2, 0, 1);
                } else if (mode == 4) {
                    ToolkitDev.writeMcu(227, -17, 4, 125, 2, 0, 11);
                } else if (mode == 5) {
                    ToolkitDev.writeMcu(227, -17, 4, 125, 2, 3, 1);
                } else if (mode == 6) {
                    ToolkitDev.writeMcu(227, -17, 4, 125, 2, 3, 11);
                } else if (mode == 7) {
                    ToolkitDev.writeMcu(227, -17, 4, 125, 2, 1, 1);
                } else if (mode == 8) {
                    ToolkitDev.writeMcu(227, -17, 4, 125, 2, 1, 11);
                } else if (mode == 9) {
                    ToolkitDev.writeMcu(227, -17, 3, 125, 1, 0);
                } else if (mode == 10) {
                    ToolkitDev.writeMcu(227, -17, 3, 125, 1, 1);
                } else if (mode == 11) {
                    ToolkitDev.writeMcu(227, -17, 4, 125, 2, 16, 1);
                } else if (mode == 12) {
                    ToolkitDev.writeMcu(227, -17, 4, 125, 2, 16, 11);
                }
                return;
            }
            if (code == 36) {
                if (values[1] != 0) {
                    if (DataCanbus.DATA[65] == 0) {
                        ToolkitDev.writeMcu(227, -17, 3, 125, 71, 1);
                        return;
                    }
                    return;
                } else {
                    if (DataCanbus.DATA[65] == 1) {
                        ToolkitDev.writeMcu(227, -17, 3, 125, 71, 0);
                        return;
                    }
                    return;
                }
            }
            if (code == 37) {
                if (values[1] != 0) {
                    if (DataCanbus.DATA[16] == 0) {
                        ToolkitDev.writeMcu(227, -17, 3, 125, 72, 1);
                        return;
                    }
                    return;
                } else {
                    if (DataCanbus.DATA[16] == 1) {
                        ToolkitDev.writeMcu(227, -17, 3, 125, 72, 0);
                        return;
                    }
                    return;
                }
            }
            if (code == 38) {
                // Code 38 sends the inverse: a request of 1 sends 0 while values[12] is 0, and a
                // request of 0 sends 1 while it is 1.
                if (values[1] == 1) {
                    if (DataCanbus.DATA[12] == 0) {
                        ToolkitDev.writeMcu(227, -17, 3, 125, 66, 0);
                        return;
                    }
                    return;
                } else {
                    if (values[1] != 0 || DataCanbus.DATA[12] != 1) {
                        return;
                    }
                    ToolkitDev.writeMcu(227, -17, 3, 125, 66, 1);
                    return;
                }
            }
            // Every code not matched above returns here without sending anything.
            if (code != 56) {
                return;
            }
            // Below 17 sends 0, 17-31 sends (value - 16) * 2 and above 31 sends 255. For example,
            // 17 gives 2 and 31 gives 30.
            if (values[1] < 17) {
                ToolkitDev.writeMcu(227, -121, 2, 13, 0);
            } else if (values[1] >= 17 && values[1] <= 31) {
                ToolkitDev.writeMcu(227, -121, 2, 13, (values[1] - 16) * 2);
            } else if (values[1] > 31) {
                ToolkitDev.writeMcu(227, -121, 2, 13, 255);
            }
        }
    }

    @Override
    public void onInit() {
        // These settings are assigned on every init; only rearAirMode depends on the car type
        // below.
        this.settings.packages = new String[]{"com.valdetra.canbus"};
        this.settings.enabled = 1;
        this.settings.airStyle = 0;
        this.settings.radarStyle = 0;
        this.settings.doorStyle = 0;
        this.settings.tireStyle = 0;
        this.settings.keyMode = 1;
        this.settings.rearAirMode = 0;
        int type = DataCanbus.sCanbusId_H;
        // modeSetter is queued for types 5, 6, 7, 8, 11 and 16. rearAirMode is 1 for types 16 and
        // 18-21.
        if (type == 5 || type == 6 || type == 7 || type == 8 || type == 11) {
            CanbusFactory.addToQueueJ(this.modeSetter);
        } else if (type == 16) {
            this.settings.rearAirMode = 1;
            CanbusFactory.addToQueueJ(this.modeSetter);
        } else if (type == 18 || type == 19 || type == 20 || type == 21) {
            this.settings.rearAirMode = 1;
        }
        NotifyEvent runnableQueue = EventMain.NE_ACC_ON;
        runnableQueue.addNotify(this.initTask, 1);
        runnableQueue.addNotify(this.resetTask, 1);

        EventSound.NE_NAVI_SOUND_ON.addNotify(this.routeWatcher, 1);

        // Unlike most registrations, this listener is added without the second argument. It is
        // stored in voiceAudioNotify so onRelease can remove it.
        EventSound.NE_VOICE_AUDIO.addNotify(this.voiceAudioNotify = new INotify() {
            @Override
            public void onNotify(Object obj) {
                // Acts only when auxLength changes, and not during phone states 3-5. It follows
                // the same app and type rules as routeWatcher, with auxLength and queueLength in
                // swapped roles.
                if (CAR_0448_ZX_MZD_CarUi.this.lastVoiceState != DataSound.sVoiceOn) {
                    CAR_0448_ZX_MZD_CarUi.this.lastVoiceState = DataSound.sVoiceOn;
                    // The new value is already stored in lastVoiceState. A change that arrives
                    // during a call is therefore not acted on afterwards either, until the value
                    // changes again.
                    if (DataBt.sPhoneState == 3 || DataBt.sPhoneState == 4 || DataBt.sPhoneState == 5) {
                        return;
                    }
                    if (DataCanbus.sCanbusId_H == 13 || DataCanbus.sCanbusId_H == 14 || DataCanbus.sCanbusId_H == 15 || DataCanbus.sCanbusId_H == 18 || DataCanbus.sCanbusId_H == 19 || DataCanbus.sCanbusId_H == 20 || DataCanbus.sCanbusId_H == 21) {
                        if (DataMain.sAppId != 13 && DataMain.sAppId != 0) {
                            setSoundChanged(true);
                            return;
                        }
                        if (DataSound.sVoiceOn != 0) {
                            if (DataSound.sVoiceOn == 1) {
                                setSoundChanged(true);
                                return;
                            }
                            return;
                        } else {
                            if (DataSound.sNaviSoundOn == 0) {
                                setSoundChanged(false);
                                return;
                            }
                            return;
                        }
                    }
                    if (DataMain.sAppId != 13) {
                        if (soundChanged) {
                            setSoundChanged(false);
                            return;
                        }
                        return;
                    }
                    if (DataSound.sVoiceOn != 0) {
                        if (DataSound.sVoiceOn == 1) {
                            setSoundChanged(true);
                            return;
                        }
                        return;
                    } else {
                        if (DataSound.sNaviSoundOn == 0) {
                            setSoundChanged(false);
                            return;
                        }
                        return;
                    }
                }
            }
        });

        EventMain.NE_AUDIO_OCCUPEID.addNotify(this.soundWatcher, 1);
        EventMain.NE_APP_ID.addNotify(this.appIdWatcher, 1);
        EventMain.NE_LAMPLET_ON.addNotify(this.jumpWatcher, 1);
        EventMain.airLevelQueue.addNotify(this.stateWatcher, 1);
        EventMain.NE_VIEW_TOUCH.addNotify(this.airStateListener);
        EventBt.NE_PHONE_STATE.addNotify(this.reverseWatcher, 1);

        // Started here and stopped with removeTick in onRelease.
        this.cache.addTick();
        this.settings.airCodes = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42, 68, 67, 55, 56};

        int carType = DataCanbus.sCanbusId_H;
        // Types other than 5, 7 and 8 clear the three callbacks and add key listeners. Types 5, 7
        // and 8 install the callbacks and use setKeyListener instead.
        if (carType != 5 && carType != 7 && carType != 8) {
            // These are static fields of DataBspKey, so assigning null also clears callbacks that
            // an earlier instance installed for types 5, 7 or 8.
            DataBspKey.interactionCallback = null;
            DataBspKey.auxCallback = null;
            DataBspKey.modeCallback = null;
            KeyEventManager.getInstance().addKeyEvent(87, this.keyListener);
            KeyEventManager.getInstance().addKeyEvent(88, this.keyListener);
        } else {
            DataBspKey.interactionCallback = new IEventHandler() {
                @Override
                public boolean onHandle(int action, int[] ints, float[] floats, String[] strings, Object obj) {
                    // With car UI on top, action 0 sends 1 and action 1 sends 0 in packet 168,
                    // with 3 for interaction, 7 for aux and 6 for mode. Otherwise only action 0
                    // acts locally. Every callback returns true.
                    if (JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                        if (action == 0) {
                            ToolkitDev.writeMcu(227, 0, 168, 2, 1, 3);
                        } else if (action == 1) {
                            ToolkitDev.writeMcu(227, 0, 168, 2, 0, 3);
                        }
                    } else if (action == 0) {
                        // Only action 0 reaches this call, so the value passed is always 0.
                        HandlerBspKey.bspKeyPower(action);
                    }
                    return true;
                }
            };
            DataBspKey.auxCallback = new IEventHandler() {
                @Override
                public boolean onHandle(int action, int[] ints, float[] floats, String[] strings, Object obj) {
                    if (JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                        if (action == 0) {
                            ToolkitDev.writeMcu(227, 0, 168, 2, 1, 7);
                        } else if (action == 1) {
                            ToolkitDev.writeMcu(227, 0, 168, 2, 0, 7);
                        }
                    } else if (action == 0) {
                        JumpPage.aux();
                    }
                    return true;
                }
            };
            DataBspKey.modeCallback = new IEventHandler() {
                @Override
                public boolean onHandle(int action, int[] ints, float[] floats, String[] strings, Object obj) {
                    if (JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                        if (action == 0) {
                            ToolkitDev.writeMcu(227, 0, 168, 2, 1, 6);
                        } else if (action == 1) {
                            ToolkitDev.writeMcu(227, 0, 168, 2, 0, 6);
                        }
                    } else if (action == 0) {
                        HandlerMain.mcuKeyMode();
                    }
                    return true;
                }
            };
            KeyEventManager.getInstance().setKeyEvent(87, this.keyListener);
            KeyEventManager.getInstance().setKeyEvent(88, this.keyListener);
        }
    }

    @Override
    public void onRelease() {
        // Undoes the registrations from onInit and stops any pending countdown.
        NotifyEvent queue = EventMain.NE_ACC_ON;
        // initTask and countdownTask are removed together, so a countdown that is already posted
        // does not run after release.
        queue.removeNotify(this.initTask);
        CanbusKeys.removeCallbacks(this.countdownTask);
        queue.removeNotify(this.resetTask);
        EventSound.NE_NAVI_SOUND_ON.removeNotify(this.routeWatcher);
        EventSound.NE_VOICE_AUDIO.removeNotify(this.voiceAudioNotify);
        EventMain.NE_AUDIO_OCCUPEID.removeNotify(this.soundWatcher);
        EventMain.NE_APP_ID.removeNotify(this.appIdWatcher);
        EventMain.NE_LAMPLET_ON.removeNotify(this.jumpWatcher);
        EventMain.NE_VIEW_TOUCH.removeNotify(this.airStateListener);
        EventBt.NE_PHONE_STATE.removeNotify(this.reverseWatcher);
        EventMain.airLevelQueue.removeNotify(this.stateWatcher);
        // Removed for every type, including types that onInit never queued it for.
        CanbusFactory.removeFromQueueJ(this.modeSetter);
        this.cache.removeTick();
    }

    /**
     * Used only by sendValues case 24. The frame goes out as given through writeCanbusDirect,
     * unlike the writeMcu packets used elsewhere.
     */
    public static void sendFrame(byte[] frame) {
        // A null frame, or a frame of 2 bytes or fewer, is not written. Logging happens after the
        // write.
        if (frame == null) {
            return;
        }
        if (frame.length > 2) {
            ToolkitDev.writeCanbusDirect(frame);
            ObjApp.getMsgView().log(LogType.CANBUS, "OBD Wr   " + Print.hex(frame, 0, frame.length));
        }
    }

    /**
     * Called only from sendValues case 42, which already tests the top activity. Because of the
     * test here, the method on its own also does nothing while the activity is on top.
     */
    public final void openAirControl() {
        // Skipped when persist.fyt.showduduair is true or the activity is already on top.
        if (!SystemProperties.getBoolean("persist.fyt.showduduair", false)
                && !CanbusFactory.getTopActivity().equals("com.valdetra.carinfo.xp.ziyouguang.ZXVinfastLuxAirControlAct")) {
            Intent intent = new Intent();
            intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.xp.ziyouguang.ZXVinfastLuxAirControlAct");
            intent.addCategory("android.intent.category.DEFAULT");
            // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK, which Android requires when the starting
            // context is not an Activity.
            intent.setFlags(268435456);
            App.getInstance().startActivity(intent);
        }
    }

    /**
     * Called only from countdownTask, as are setZoneLevel, setCycleMode and setAcPower;
     * setFanSpeed is also reached from sendValues case 51.
     */
    public final void setTempLevel(int level) {
        // Each setter sends the param first, then updates the static, and writes the cache only
        // when the value changed.
        CanbusFactory.sendParam(123, level);
        tempLevel = level;
        // The comparison uses the static just assigned, so put is skipped when the cache already
        // holds the value. That happens when countdownTask writes back a number it just read from
        // slot 3.
        if (this.cache.get(3, 0) != tempLevel) {
            this.cache.put(3, tempLevel);
        }
    }

    public final void setZoneLevel(int level) {
        CanbusFactory.sendParam(124, level);
        zoneLevel = level;
        if (this.cache.get(4, 0) != zoneLevel) {
            this.cache.put(4, zoneLevel);
        }
    }

    public final void setCycleMode(int mode) {
        CanbusFactory.sendParam(125, mode);
        cycleMode = mode;
        // Also sends packet 112 with selector 9, the same packet that onCommand case 3 builds from
        // its arguments.
        ToolkitDev.writeMcu(227, 0, 112, 2, 9, mode);
        if (this.cache.get(5, 0) != cycleMode) {
            this.cache.put(5, cycleMode);
        }
    }

    public final void setAcPower(int power) {
        CanbusFactory.sendParam(126, power);
        acPower = power;
        // Selector 5 in the same packet 112.
        ToolkitDev.writeMcu(227, 0, 112, 2, 5, power);
        if (this.cache.get(6, 0) != acPower) {
            this.cache.put(6, acPower);
        }
    }

    public final void setFanSpeed(int speed) {
        CanbusFactory.sendParam(133, speed);
        fanSpeed = speed;
        if (this.cache.get(7, 0) != fanSpeed) {
            this.cache.put(7, fanSpeed);
        }
    }

    /**
     * Called only from sendValues case 52. findImageDevice2ByType(15) is queried on every call. A
     * missing device only skips the video switch; the param and cache are still updated.
     */
    public final void pushAirFlowMode(int mode) {
        CanbusFactory.sendParam(132, mode);
        airFlowMode = mode;
        // Device 15 is switched only when it is a Chip8918Driver. Modes 0-3 map to -1, 222, 218
        // and 219. Other modes leave the video mode unchanged but are still cached in slot 8.
        ImageDevice2 deviceByIndex = DeviceManager.getManager().findImageDevice2ByType(15);
        if (deviceByIndex != null && (deviceByIndex instanceof Chip8918)) {
            int current = airFlowMode;
            if (current == 0) {
                ((Chip8918) deviceByIndex).check926(-1);
            } else if (current == 1) {
                ((Chip8918) deviceByIndex).check926(222);
            } else if (current == 2) {
                ((Chip8918) deviceByIndex).check926(218);
            } else if (current == 3) {
                ((Chip8918) deviceByIndex).check926(219);
            }
        }
        if (this.cache.get(8, 0) != airFlowMode) {
            this.cache.put(8, airFlowMode);
        }
    }

    /**
     * Always returns null, so this module answers no get requests.
     */
    @Override
    public ModuleObject get(int type, int[] params, float[] constraintParams, String[] extra) {
        return null;
    }
}
