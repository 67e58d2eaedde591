/*
 * Bridges a vehicle bus adapter and the head unit. Raw serial chunks arrive in onReceive and are
 * assembled into 0x2E-led frames in rxBuffer. Each frame is checked against a one-byte checksum,
 * acknowledged with a single 0xFF byte and handed to parseFrame, which switches on the type byte
 * to update numbered CanbusUtil slots, radar distances, key presses, radio, DVD and Bluetooth
 * actions. Requests going the other way pass through cmd and onSwitchCommand, and through the
 * Runnable fields that onInit attaches to main, radio and GPS events, so tuner, track, ID3 text,
 * heading, clock and source changes are written to the MCU. onInit also fills the layout settings
 * by CanBusState.lockState, and onRelease removes every subscription onInit makes.
 */
package app.canbus;
import module.sound.DataSound;
import module.radio.DataRadio;
import module.bt.DataBt;

import android.content.Intent;
import android.os.SystemProperties;
import android.text.format.Time;

import app.App;
import app.bluetooth.BtState;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.ToolkitApp;
import app.ObjApp;
import module.dvd.DataDvd;
import module.canbus.analysis.Type1Xp1Data;
import module.canbus.DataCanbus;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.radio.HandlerRadio;
import module.radio.EventRadio;
import dev.ToolkitDev;
import dev.DataDev;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import util.NotifyEvent;
import app.sound.EqState;
import util.JumpPage;
import util.IReceiver;
import util.Print;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import util.EventUtil;

import java.lang.reflect.Array;
import java.nio.charset.Charset;

import util.log.LogType;

public class CanbusProtocolHandler extends BaseModule implements IReceiver {
    /**
     * Mirror level stored by setMirrorMode after it clamps the request to 0 or 1. It is static, so
     * every instance shares it, and countdownTask compares nothing with it directly but re-applies
     * the stored copy in mSph slot 1.
     */
    public static int mirrorLevel;
    /**
     * Rear seat value stored by setRearSeat. No clamping is applied, unlike mirrorLevel; it is
     * static like mirrorLevel.
     */
    public static int rearLevel;
    /**
     * State byte at offset + 3 of the last type-32 frame, sign-extended from a byte, so 0xFF is
     * held as -1. The repeat loops mask it with 255 to get a step count from 0 to 255, while the
     * press checks compare it with 1 directly.
     */
    public int switchState;
    /**
     * Index into idMapping of the key whose down event the default type-32 branch last sent; 255
     * means no key is held. A release sends that entry's up event and then puts 255 back.
     */
    public int lastKeyIndex = 255;
    /**
     * Reassembly buffer for serial chunks. Bytes 0 to rxLength - 1 are valid; when a new chunk
     * would push the total past 1024, everything held is dropped before the chunk is copied in.
     */
    public final byte[] rxBuffer = new byte[1024];
    /**
     * Count of valid bytes in rxBuffer. It shrinks when onReceive moves the unparsed rest down to
     * index 0.
     */
    public int rxLength = 0;
    /**
     * Scan position in rxBuffer for the next 0x2E start byte; it returns to 0 after each
     * compaction because the kept bytes then begin at index 0.
     */
    public int rxStart = 0;
    /**
     * Checksum index of a frame whose tail has not arrived, counted from index 0 where that frame
     * was moved; 0 means nothing is pending. A real value is the payload length plus 3, so never
     * 0, which makes 0 a usable marker.
     */
    public int frameEnd = 0;
    public int lastCommand = -1;
    public String[][] pageTitles = (String[][]) Array.newInstance(String.class, 5, 3);
    public String[][] labelNames = (String[][]) Array.newInstance(String.class, 4, 3);
    /**
     * Unsigned key id of the last type-32 frame that reached the idMapping lookup in the default
     * branch of parseFrame.
     */
    public int lastCanId = 0;
    // CAN key id -> key code sent to the key dispatcher
    public int[][] idMapping = {{1, 7}, {2, 8}, {3, 4}, {4, 3}, {5, 13}, {6, 13}, {7, 2}, {11, 18}, {12, 26}, {14, 34},
            {15, 35}, {16, 32}, {17, 33}, {18, 16}, {19, 1}, {20, 5}, {21, 58}, {22, 62}, {23, 65}, {72, 16}, {20, 2},
            {49, 6}, {50, 1}, {52, 21}, {51, 1}, {55, 5}, {56, 38}, {63, 0}, {80, 25}, {84, 16}, {87, 1}, {90, 12},
            {91, 25}, {86, 39}, {89, 6}, {102, 16}, {103, -1}, {104, 55}, {240, 7}, {241, 8}};
    public int pendingCount = 0;
    /**
     * Countdown shared by pollTaskA and pollTaskB. While positive, each run of either task takes
     * one off it, and a run sends only once the count has reached 0; a value of 2 makes the first
     * run skip and the second send, and at 0 every run sends.
     */
    public int delayCount = 0;
    /**
     * Mode byte of the last type-101 frame. Values 1 and 2, while DataMain.sAppId is 11, make
     * several steering keys in type-32 handling send 169 sub-codes on the 198 command instead of
     * key events.
     */
    public int climateMode = 0;
    /**
     * Byte at offset + 3 of the last type-103 frame. For key ids 18, 72 and 102 in climate mode 2
     * under app 11 it selects 169 code 35 when it is 1 and 36 otherwise.
     */
    public int seatLevel = 0;
    /**
     * Set by a type-125 sub 8 frame; once true, type-41 and type-53 frames no longer forward
     * steering data. Nothing in this class sets it back to false.
     */
    public boolean suppressed = false;
    /**
     * Writes tuner state through sendDeviceStatus. onInit attaches it to the frequency, band and
     * app-id events and also queues it with CanbusUtil.addToQueueJ; the delayCount gate applies to
     * every run.
     */
    public Runnable pollTaskA = new Runnable() {
        @Override
        public void run() {
            int cnt = delayCount;
            if (cnt > 0) {
                cnt--;
                delayCount = cnt;
            }
            if (delayCount == 0) {
                CanbusProtocolHandler.sendDeviceStatus();
            }
        }
    };
    /**
     * Writes track and play time through sendTimeFrame on track, play-time and app-id events. It
     * shares delayCount with pollTaskA, so a positive count is used up by runs of either task.
     */
    public Runnable pollTaskB = new Runnable() {
        @Override
        public void run() {
            int cnt = delayCount;
            if (cnt > 0) {
                cnt--;
                delayCount = cnt;
            }
            if (delayCount == 0) {
                CanbusProtocolHandler.sendTimeFrame();
            }
        }
    };
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            onRefresh();
        }
    };
    /**
     * Sends the current ID3 title as device-name id 1 whenever the title event fires;
     * sendDeviceName replaces a null title with its placeholder text.
     */
    public Runnable sendLeftTask = new Runnable() {
        @Override
        public void run() {
            sendDeviceName((byte) 1, DataMain.sId3Title);
        }
    };
    /**
     * Same as sendLeftTask for the artist, under device-name id 2.
     */
    public Runnable sendRightTask = new Runnable() {
        @Override
        public void run() {
            sendDeviceName((byte) 2, DataMain.sId3Artist);
        }
    };
    /**
     * Writes one 145-command frame whose two payload bytes depend on the current source and
     * CanBusState.lockState. onInit queues it once with CanbusUtil.addToQueueJ, and onRelease
     * removes it.
     */
    public Runnable sourceSwitchTask = new Runnable() {
        @Override
        public void run() {
            // lastSource 330 wins over any lockState and sends 8, 0; onInit also forces
            // selectedPackage 0 for the same source.
            if (CanBusState.lastSource == 330) {
                ToolkitDev.writeMcu(227, 145, 2, 8, 0);
                return;
            }
            // Each group of lockStates shares one byte pair, written as writeMcu(227, 145, 2,
            // first, second). For example lockState 63 sends 1, 2, and lockState 40, which no case
            // lists, falls to the default pair 3, 0. The group that runs from 9 to 103 returns
            // without writing anything.
            switch (CanBusState.lockState) {
                case 0:
                case 15:
                case 20:
                case 32:
                case 59:
                case 104:
                    ToolkitDev.writeMcu(227, 145, 2, 1, 0);
                    return;
                case 2:
                    ToolkitDev.writeMcu(227, 145, 2, 2, 0);
                    return;
                case 5:
                case 56:
                case 88:
                case 91:
                case 94:
                    ToolkitDev.writeMcu(227, 145, 2, 4, 0);
                    return;
                case 6:
                    ToolkitDev.writeMcu(227, 145, 2, 5, 0);
                    return;
                case 7:
                    ToolkitDev.writeMcu(227, 145, 2, 6, 0);
                    return;
                case 11:
                case 60:
                    ToolkitDev.writeMcu(227, 145, 2, 2, 2);
                    return;
                case 9:
                case 35:
                case 46:
                case 47:
                case 48:
                case 55:
                case 100:
                case 101:
                case 102:
                case 103:
                    return;
                case 10:
                    ToolkitDev.writeMcu(227, 145, 2, 2, 1);
                    return;
                case 16:
                case 36:
                case 51:
                case 53:
                    ToolkitDev.writeMcu(227, 145, 2, 13, 0);
                    return;
                case 17:
                case 97:
                    ToolkitDev.writeMcu(227, 145, 2, 9, 0);
                    return;
                case 18:
                    ToolkitDev.writeMcu(227, 145, 2, 6, 1);
                    return;
                case 19:
                    ToolkitDev.writeMcu(227, 145, 2, 6, 2);
                    return;
                case 34:
                    ToolkitDev.writeMcu(227, 145, 2, 7, 0);
                    return;
                case 37:
                case 41:
                    ToolkitDev.writeMcu(227, 145, 2, 10, 0);
                    return;
                case 38:
                case 42:
                    ToolkitDev.writeMcu(227, 145, 2, 11, 0);
                    return;
                case 43:
                case 50:
                    ToolkitDev.writeMcu(227, 145, 2, 12, 0);
                    return;
                case 44:
                    ToolkitDev.writeMcu(227, 145, 2, 12, 2);
                    return;
                case 49:
                case 52:
                case 54:
                    ToolkitDev.writeMcu(227, 145, 2, 14, 0);
                    return;
                case 62:
                case 64:
                case 66:
                case 68:
                    ToolkitDev.writeMcu(227, 145, 2, 1, 1);
                    return;
                case 63:
                case 65:
                case 67:
                case 69:
                    ToolkitDev.writeMcu(227, 145, 2, 1, 2);
                    return;
                case 70:
                case 86:
                case 89:
                case 92:
                case 95:
                    ToolkitDev.writeMcu(227, 145, 2, 4, 1);
                    return;
                case 71:
                case 87:
                case 90:
                case 93:
                case 96:
                    ToolkitDev.writeMcu(227, 145, 2, 4, 2);
                    return;
                case 72:
                    ToolkitDev.writeMcu(227, 145, 2, 5, 1);
                    return;
                case 73:
                    ToolkitDev.writeMcu(227, 145, 2, 5, 2);
                    return;
                case 74:
                    ToolkitDev.writeMcu(227, 145, 2, 7, 1);
                    return;
                case 75:
                    ToolkitDev.writeMcu(227, 145, 2, 7, 2);
                    return;
                case 76:
                    ToolkitDev.writeMcu(227, 145, 2, 8, 1);
                    return;
                case 77:
                    ToolkitDev.writeMcu(227, 145, 2, 8, 2);
                    return;
                case 78:
                case 98:
                    ToolkitDev.writeMcu(227, 145, 2, 9, 1);
                    return;
                case 79:
                case 99:
                    ToolkitDev.writeMcu(227, 145, 2, 9, 2);
                    return;
                case 80:
                    ToolkitDev.writeMcu(227, 145, 2, 14, 1);
                    return;
                case 81:
                    ToolkitDev.writeMcu(227, 145, 2, 14, 2);
                    return;
                case 82:
                case 84:
                    ToolkitDev.writeMcu(227, 145, 2, 13, 1);
                    return;
                case 83:
                case 85:
                    ToolkitDev.writeMcu(227, 145, 2, 13, 2);
                    return;
                default:
                    ToolkitDev.writeMcu(227, 145, 2, 3, 0);
                    return;
            }
        }
    };
    /**
     * Heat and vent fields (bits 5-6 and 3-4 of offset + 2) from the last type-100 frame. A change
     * in either one is what opens the seat info screen or sends key 6 to leave it; lastSeatVent
     * below holds the vent half.
     */
    public int lastSeatHeat = 0;
    public int lastSeatVent = 0;
    /**
     * Persistent store created from the simple class name. This class uses slot 1 for the mirror
     * level and slot 3 for the rear seat value; onInit calls addTick on it and onRelease
     * removeTick.
     */
    public SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    public final int stepOne = 1;
    public final int stepTwo = 2;
    public final int stepThree = 3;
    /**
     * Runs left for countdownTask. flushTask sets it to 3, and countdownTask sets it back to 3
     * when it cancels itself.
     */
    public int countdown = 0;
    /**
     * Runs on each ACC-on event: posts countdownTask through CanbusKeys and arms the count at 3.
     */
    public Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            CanbusKeys.post(countdownTask);
            countdown = 3;
        }
    };
    /**
     * Each run pre-decrements countdown. Starting from 3, the runs that see 2 and 1 send the ACC
     * state frame (command 129 with DataMain.sAccOn) and do the ACC-on work below; the run that
     * sees 0 cancels the task and re-arms the count at 3.
     */
    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            if (--countdown > 0) {
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                // With acc on, the mirror and rear seat levels cached in mSph slots 1 and 3 are
                // sent again. The four lockStates that use sourceOnTask also get their source
                // frame.
                if (DataMain.sAccOn == 1) {
                    setMirrorMode(mSph.get(1, 0));
                    setRearSeat(mSph.get(3, 0));
                    int state = CanBusState.lockState;
                    if (state == 16 || state == 48 || state == 82 || state == 83) {
                        if (DataMain.sAppId == 11) {
                            ToolkitDev.writeMcu(227, 131, 1, 0);
                        } else {
                            ToolkitDev.writeMcu(227, 131, 1, 1);
                        }
                    }
                }
            } else {
                CanbusKeys.cancel(countdownTask);
                countdown = 3;
            }
        }
    };
    /**
     * Last GPS angle read by headingTask, in degrees.
     */
    public float heading = 0.0F;
    /**
     * Last direction byte sent. It starts at 255, which no computed byte (0x80 to 0x87) equals, so
     * the first run always sends.
     */
    public int lastDirection = 255;
    public int direction = 255;
    /**
     * Maps DataMain.sGpsAngle to one of eight 45-degree sectors, sector 0 centred on 0 degrees and
     * the number rising with the angle up to 7, sets bit 7, and writes the 196-command frame only
     * when the byte changed. For example 100 degrees falls in 67.5 to 112.5, so sector 2 goes out
     * as 0x82, which is 130.
     */
    public Runnable headingTask = new Runnable() {
        @Override
        public void run() {
            heading = DataMain.sGpsAngle;
            // Sector 0 covers both ends of the circle. Boundary angles such as 22.5, 67.5 and
            // 337.5 belong to the even sectors. Negative angles, angles above 360 and NaN match no
            // range and fall to 0 in the last branch.
            if (heading <= 22.5 && heading >= 0.0F || heading >= 337.5 && heading <= 360.0F) {
                direction = 0;
            } else if (heading > 22.5 && heading < 67.5) {
                direction = 1;
            } else if (heading >= 67.5 && heading <= 112.5) {
                direction = 2;
            } else if (heading > 112.5 && heading < 157.5) {
                direction = 3;
            } else if (heading >= 157.5 && heading <= 202.5) {
                direction = 4;
            } else if (heading > 202.5 && heading < 247.5) {
                direction = 5;
            } else if (heading >= 247.5 && heading <= 292.5) {
                direction = 6;
            } else if (heading > 292.5 && heading < 337.5) {
                direction = 7;
            } else {
                direction = 0;
            }
            direction = direction | 0x80;
            if (direction != lastDirection) {
                ToolkitDev.writeMcu(227, 196, 1, direction);
                lastDirection = direction;
            }
        }
    };
    /**
     * Writes the local clock as six bytes on command 130: year minus 2000, month plus 1 because
     * android.text.format.Time counts months from 0, then day, hour, minute and second. onInit
     * queues it once and onRelease removes it.
     */
    public Runnable timeSyncTask = new Runnable() {
        @Override
        public void run() {
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();
            ToolkitDev.writeMcu(227, 130, 6, (byte) (t.year - 2000), (byte) (t.month + 1), (byte) t.monthDay,
                    (byte) t.hour, (byte) t.minute, (byte) t.second);
        }
    };
    /**
     * Registered on app-id changes for only some lockStates in onInit. When the new app is neither
     * 12 nor 13 it sends 161/130 on the 198 command and sets slot 110 to 0, the slot that type-121
     * frames fill.
     */
    public Runnable climateOnTask = new Runnable() {
        @Override
        public void run() {
            int app = DataMain.sAppId;
            if (app != 12 && app != 13) {
                sendFrame(198, 161, 130);
                CanbusUtil.updateValue(110, 0);
            }
        }
    };
    /**
     * Registered on app-id changes for lockStates 16, 48, 82 and 83 only. It sends 0 under app 11
     * and 1 otherwise on command 131, the same choice countdownTask makes for these lockStates
     * after ACC on.
     */
    public Runnable sourceOnTask = new Runnable() {
        @Override
        public void run() {
            if (DataMain.sAppId == 11) {
                ToolkitDev.writeMcu(227, 131, 1, 0);
            } else {
                ToolkitDev.writeMcu(227, 131, 1, 1);
            }
        }
    };
    /**
     * Last seen value of each bit, 16 groups by 8 positions, from type-42 frames. All start at 0,
     * so on the first frame only bits that arrive as 1 raise a callback.
     */
    public int[][] bitState = (int[][]) Array.newInstance(int.class, 16, 8);
    /**
     * Bytes used by cmd group 12, alternated per call: ventIndex (0 or 1) picks 34 on one call and
     * 204 on the next.
     */
    public int[] ventCodes = new int[]{34, 204};
    public int ventIndex = 0;

    public CanbusProtocolHandler() {
    }

    /**
     * Only apps 8 and 10 produce this frame: sub 2, track and track count as little-endian 16-bit
     * pairs, then the play time split into hours, minutes and seconds. For example sTrack 258
     * sends 2, 1, and sPlayTime 3725 sends 1, 2, 5.
     */
    public static void sendTimeFrame() {
        if (DataMain.sAppId == 8 || DataMain.sAppId == 10) {
            ToolkitDev.writeMcu(227, 192, 8, 2, (DataMain.sTrack >> 0) & 255,
                    (DataMain.sTrack >> 8) & 255, (DataMain.sTrackCnt >> 0) & 255,
                    (DataMain.sTrackCnt >> 8) & 255, DataMain.sPlayTime / 3600,
                    (DataMain.sPlayTime % 3600) / 60, DataMain.sPlayTime % 60);
        }
    }

    /**
     * Only app 1 produces this frame: sub 1, a tuner code, the frequency low byte then high byte,
     * and a preset number. Bands 65536, 65537 and 65538 map to tuner 0, 1 and 2, bands 0 and 1
     * both map to 16, and any other band leaves tuner at 0.
     */
    public static void sendDeviceStatus() {
        if (DataMain.sAppId == 1) {
            int tuner = 0;
            int param = DataRadio.sChannel & 255;
            int freqVal = DataRadio.sFreq;
            int tunerType = DataRadio.sBand;
            if (tunerType == 65536) {
                tuner = 0;
            } else if (tunerType == 65537) {
                tuner = 1;
            } else if (tunerType == 65538) {
                tuner = 2;
            } else if (tunerType == 0) {
                tuner = 16;
            } else if (tunerType == 1) {
                tuner = 16;
            }
            // The preset is the channel mod 6, except that a nonzero multiple of 6 reports 6:
            // channel 7 gives 1, channel 12 gives 6 and channel 0 gives 0. A frequency of 10170
            // (0x27BA) goes out as 0xBA then 0x27.
            int prog = param % 6;
            ToolkitDev.writeMcu(227, 192, 5, 1, tuner, freqVal & 255, (freqVal >> 8) & 255,
                    (param == 0 || prog != 0) ? prog : 6);
        }
    }

    /**
     * Puts a checksum in the last byte and writes the frame straight to the bus device, then logs
     * it. The sum runs from index 1 through the last index, so the last byte must be 0 on entry,
     * as every caller here passes it; null and arrays of 2 bytes or fewer are ignored. For {46,
     * 51, 5, 1, 34, 37, 20, -86, 0} the sum is 62 and the checksum 62 ^ 255 = 193, stored as -63.
     * onReceive checks incoming frames with the same sum-then-XOR rule.
     */
    public static void sendObdFrame(byte[] payload) {
        if (payload != null && payload.length > 2) {
            int end = payload.length - 1;
            int sum = 0;
            for (int i = 1; i <= end; i++) {
                sum += payload[i];
            }
            payload[end] = (byte) (sum ^ 255);
            ToolkitDev.writeCanbusDirect(payload);
            ObjApp.getMsgView().log(LogType.CANBUS,
                    "WR OBD---->: " + Print.hex(payload, 0, payload.length));
        }
    }

    /**
     * Turns a switch request (params[0] the id, params[1] the wanted state) into a press of a 172
     * sub-code on the 198 command, written as the code and then, after a 50 ms sleep on the
     * calling thread, 0. The -58 in these calls is 198 as a signed byte. Arrays shorter than 2 and
     * unlisted ids are ignored; the handled ids match settings.matchedIds from onInit.
     */
    @Override
    public void onSwitchCommand(int[] params) {
        if (params == null || params.length < 2) {
            return;
        }
        // Ids 33 to 38 are toggles that compare the wanted state with a slot and press only when
        // the slot shows the opposite: 33 uses slot 10 and code 1, 34 slot 11 and code 2, 35 slot
        // 13 and code 23, 36 slot 15 and code 5, 37 slot 16 and code 6, 38 slot 12 and code 3.
        // Slots 10 to 16 come from the first status byte of type-33 frames or from type-85 flags.
        switch (params[0]) {
            case 33:
                // Example: params {33, 1} with slot 10 at 0 writes code 1 then 0; with slot 10
                // already 1 nothing is written. A slot value other than 0 or 1 blocks both
                // directions.
                if (params[1] != 0) {
                    if (CanBusState.slotValues[10] == 0) {
                        ToolkitDev.writeMcu(227, -58, 3, 172, 1, 0);
                        ToolkitApp.threadSleep(50L);
                        ToolkitDev.writeMcu(227, -58, 3, 172, 0, 0);
                    }
                    break;
                }
                if (CanBusState.slotValues[10] == 1) {
                    ToolkitDev.writeMcu(227, -58, 3, 172, 1, 0);
                    ToolkitApp.threadSleep(50L);
                    ToolkitDev.writeMcu(227, -58, 3, 172, 0, 0);
                }
                break;
            case 34:
                if (params[1] != 0) {
                    if (CanBusState.slotValues[11] == 0) {
                        ToolkitDev.writeMcu(227, -58, 3, 172, 2, 0);
                        ToolkitApp.threadSleep(50L);
                        ToolkitDev.writeMcu(227, -58, 3, 172, 0, 0);
                    }
                    break;
                }
                if (CanBusState.slotValues[11] == 1) {
                    ToolkitDev.writeMcu(227, -58, 3, 172, 2, 0);
                    ToolkitApp.threadSleep(50L);
                    ToolkitDev.writeMcu(227, -58, 3, 172, 0, 0);
                }
                break;
            case 35:
                if (params[1] != 0) {
                    if (CanBusState.slotValues[13] == 0) {
                        ToolkitDev.writeMcu(227, -58, 3, 172, 23, 0);
                        ToolkitApp.threadSleep(50L);
                        ToolkitDev.writeMcu(227, -58, 3, 172, 0, 0);
                    }
                    break;
                }
                if (CanBusState.slotValues[13] == 1) {
                    ToolkitDev.writeMcu(227, -58, 3, 172, 23, 0);
                    ToolkitApp.threadSleep(50L);
                    ToolkitDev.writeMcu(227, -58, 3, 172, 0, 0);
                }
                break;
            case 36:
                if (params[1] != 0) {
                    if (CanBusState.slotValues[15] == 0) {
                        ToolkitDev.writeMcu(227, -58, 3, 172, 5, 0);
                        ToolkitApp.threadSleep(50L);
                        ToolkitDev.writeMcu(227, -58, 3, 172, 0, 0);
                    }
                    break;
                }
                if (CanBusState.slotValues[15] == 1) {
                    ToolkitDev.writeMcu(227, -58, 3, 172, 5, 0);
                    ToolkitApp.threadSleep(50L);
                    ToolkitDev.writeMcu(227, -58, 3, 172, 0, 0);
                }
                break;
            case 37:
                if (params[1] != 0) {
                    if (CanBusState.slotValues[16] == 0) {
                        ToolkitDev.writeMcu(227, -58, 3, 172, 6, 0);
                        ToolkitApp.threadSleep(50L);
                        ToolkitDev.writeMcu(227, -58, 3, 172, 0, 0);
                    }
                    break;
                }
                if (CanBusState.slotValues[16] == 1) {
                    ToolkitDev.writeMcu(227, -58, 3, 172, 6, 0);
                    ToolkitApp.threadSleep(50L);
                    ToolkitDev.writeMcu(227, -58, 3, 172, 0, 0);
                }
                break;
            case 38:
                if (params[1] != 0) {
                    if (CanBusState.slotValues[12] == 0) {
                        ToolkitDev.writeMcu(227, -58, 3, 172, 3, 0);
                        ToolkitApp.threadSleep(50L);
                        ToolkitDev.writeMcu(227, -58, 3, 172, 0, 0);
                    }
                    break;
                }
                if (CanBusState.slotValues[12] == 1) {
                    ToolkitDev.writeMcu(227, -58, 3, 172, 3, 0);
                    ToolkitApp.threadSleep(50L);
                    ToolkitDev.writeMcu(227, -58, 3, 172, 0, 0);
                }
                break;
            // Id 39 acts only for -2, which sends code 31, and -1, which sends code 30; any other
            // value is ignored.
            case 39:
                if (params[1] == -2) {
                    ToolkitDev.writeMcu(227, -58, 3, 172, 31, 0);
                    ToolkitApp.threadSleep(50L);
                    ToolkitDev.writeMcu(227, -58, 3, 172, 0, 0);
                } else if (params[1] == -1) {
                    ToolkitDev.writeMcu(227, -58, 3, 172, 30, 0);
                    ToolkitApp.threadSleep(50L);
                    ToolkitDev.writeMcu(227, -58, 3, 172, 0, 0);
                }
                break;
            // Ids 41 and 42 press unconditionally: on gives 26 or 28, off gives 27 or 29.
            case 41:
                if (params[1] != 0) {
                    ToolkitDev.writeMcu(227, -58, 3, 172, 26, 0);
                    ToolkitApp.threadSleep(50L);
                    ToolkitDev.writeMcu(227, -58, 3, 172, 0, 0);
                } else {
                    ToolkitDev.writeMcu(227, -58, 3, 172, 27, 0);
                    ToolkitApp.threadSleep(50L);
                    ToolkitDev.writeMcu(227, -58, 3, 172, 0, 0);
                }
                break;
            case 42:
                if (params[1] != 0) {
                    ToolkitDev.writeMcu(227, -58, 3, 172, 28, 0);
                    ToolkitApp.threadSleep(50L);
                    ToolkitDev.writeMcu(227, -58, 3, 172, 0, 0);
                } else {
                    ToolkitDev.writeMcu(227, -58, 3, 172, 29, 0);
                    ToolkitApp.threadSleep(50L);
                    ToolkitDev.writeMcu(227, -58, 3, 172, 0, 0);
                }
                break;
            // Id 68 uses sub-code 177 with a fixed 4 followed by 1 for on or 2 for off, and sends
            // no release frame.
            case 68:
                if (params[1] != 0) {
                    ToolkitDev.writeMcu(227, -58, 3, 177, 4, 1);
                } else {
                    ToolkitDev.writeMcu(227, -58, 3, 177, 4, 2);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets this module's settings and subscriptions. Every slot field starts at 1 and the cluster
     * group and top-bar flag at 0; the top bar is hidden for lockStates 11, 65 and 75, and
     * notHalfScreen is set for 4 here and for 4 and 12 in the switch below.
     */
    @Override
    public void onInit() {
        this.settings.selectedSlot = 1;
        this.settings.originalSlot = 1;
        this.settings.lastSlot = 1;
        this.settings.clusterGroup = 0;
        this.settings.hideTopBar = 0;
        // Paired with removeTick in onRelease.
        this.mSph.addTick();
        // Each subscription and queue entry made from here on has a matching removal in onRelease.
        // pollTaskA is attached to three events and queued once as well, together with
        // sourceSwitchTask and timeSyncTask.
        EventMain.NE_ACC_ON.addNotify(this.flushTask, 1);
        EventRadio.NE_RADIO_FREQ.addNotify(this.pollTaskA, 1);
        EventRadio.NE_RADIO_BAND.addNotify(this.pollTaskA, 1);
        EventMain.NE_PLAY_TRACK.addNotify(this.pollTaskB, 1);
        EventMain.NE_PLAY_TIME.addNotify(this.pollTaskB, 1);
        EventMain.NE_APP_ID.addNotify(this.pollTaskB, 1);
        EventMain.NE_APP_ID.addNotify(this.pollTaskA, 1);
        EventMain.NE_ID3_TITLE.addNotify(this.sendLeftTask, 1);
        EventMain.NE_ID3_ARTIST.addNotify(this.sendRightTask, 1);
        CanbusUtil.addToQueueJ(this.sourceSwitchTask);
        CanbusUtil.addToQueueJ(this.timeSyncTask);
        CanbusUtil.addToQueueJ(this.pollTaskA);
        EventUtil.NE_GPS_ANGLE.addNotify(this.headingTask, 1);
        EqChannels.modeChannel.addNotify(this.refreshTask, 1);
        EqChannels.stateChannel.addNotify(this.refreshTask, 1);
        // Ids accepted by onSwitchCommand; the two lists have to change together.
        this.settings.matchedIds = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42, 68};
        int i = CanBusState.lockState;
        if (i == 4) {
            this.settings.notHalfScreen = 1;
        }
        if (i == 11 || i == 65 || i == 75) {
            this.settings.hideTopBar = 1;
        }
        // Chooses the layout by lockState. openDays gets a one-package array and selectedPackage
        // becomes 0 or 1, in several branches 0 in portrait (orientation 1 is
        // Configuration.ORIENTATION_PORTRAIT) and 1 otherwise. The branches that attach
        // climateOnTask, and sourceOnTask for 16, 48, 82 and 83, are the only place those tasks
        // are registered, so other lockStates never send their frames.
        switch (i) {
            case 0:
            case 5:
            case 9:
            case 35:
            case 36:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 46:
            case 47:
            case 55:
            case 57:
            case 58:
            case 59:
            case 62:
            case 63:
            case 70:
            case 71:
            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
            case 91:
            case 92:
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
                this.settings.openDays = new String[]{"com.valdetra.canbus"};
                if (App.getInstance().getResources().getConfiguration().orientation == 1) {
                    this.settings.selectedPackage = 0;
                    break;
                }
                this.settings.selectedPackage = 1;
                break;
            case 2:
            case 10:
            case 11:
            case 60:
                EventMain.NE_APP_ID.addNotify(this.climateOnTask, 1);
                this.settings.openDays = new String[]{"com.valdetra.canbus"};
                this.settings.selectedPackage = 0;
                break;
            case 3:
            case 13:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
                EventMain.NE_APP_ID.addNotify(this.climateOnTask, 1);
                this.settings.openDays = new String[]{"com.valdetra.canbus"};
                if (App.getInstance().getResources().getConfiguration().orientation == 1) {
                    this.settings.selectedPackage = 0;
                    break;
                }
                this.settings.selectedPackage = 1;
                break;
            case 4:
            case 12:
                this.settings.selectedPackage = 0;
                // For lockStates 4 and 12 the package is 0 unless the screen is portrait and
                // exactly 1080 pixels wide; in landscape openDays is set to null.
                if (App.getInstance().getResources().getConfiguration().orientation == 1) {
                    this.settings.openDays = new String[]{"com.valdetra.canbus"};
                    if (ObjApp.getWidth() == 1080) {
                        this.settings.selectedPackage = 1;
                    }
                } else {
                    this.settings.openDays = null;
                }
                this.settings.notHalfScreen = 1;
                break;
            case 6:
            case 14:
            case 72:
            case 73:
                EventMain.NE_APP_ID.addNotify(this.climateOnTask, 1);
                this.settings.openDays = new String[]{"com.valdetra.canbus"};
                this.settings.selectedPackage = 1;
                break;
            case 7:
            case 18:
            case 19:
                this.settings.openDays = new String[]{"com.valdetra.canbus"};
                this.settings.selectedPackage = 1;
                break;
            case 8:
                this.settings.openDays = new String[]{"com.valdetra.canbus"};
                this.settings.selectedPackage = 0;
                break;
            case 16:
            case 48:
            case 82:
            case 83:
                EventMain.NE_APP_ID.addNotify(this.climateOnTask, 1);
                EventMain.NE_APP_ID.addNotify(this.sourceOnTask, 1);
                this.settings.openDays = new String[]{"com.valdetra.canbus"};
                this.settings.selectedPackage = 1;
                break;
            case 29:
                this.settings.openDays = new String[]{"com.valdetra.canbus"};
                if (App.getInstance().getResources().getConfiguration().orientation == 1) {
                    this.settings.selectedPackage = 0;
                    break;
                }
                this.settings.selectedPackage = 1;
                break;
            case 31:
                this.settings.openDays = new String[]{"com.valdetra.canbus"};
                this.settings.selectedPackage = 0;
                break;
            // Any lockState not listed, for example 1, registers climateOnTask and uses package 0.
            default:
                EventMain.NE_APP_ID.addNotify(this.climateOnTask, 1);
                this.settings.openDays = new String[]{"com.valdetra.canbus"};
                this.settings.selectedPackage = 0;
                break;
        }
        // Runs after the switch, so lastSource 330 forces package 0 whatever the lockState branch
        // chose.
        if (CanBusState.lastSource == 330) {
            this.settings.selectedPackage = 0;
        }
    }

    /**
     * Entry for UI commands: group picks the frame shape and intArray supplies its bytes;
     * floatArray and strArray are not read. Groups 0 to 5 check the array length first and do
     * nothing when it is short, while groups 6 to 12 expect the caller to supply enough elements.
     */
    @Override
    public void cmd(int group, int[] intArray, float[] floatArray, String[] strArray) {
        switch (group) {
            case 0:
                // Group 0 is the 144-command frame; dispatchCommand also lands here.
                if (hasLength(intArray, 2)) {
                    sendFrame(144, intArray[0], intArray[1]);
                }
                return;
            case 1:
                // Group 1 is the 198-command frame with local handling for a few first bytes;
                // every other pair passes through unchanged.
                if (hasLength(intArray, 2)) {
                    if (intArray[0] != 172) {
                        // 163/23 and 163/24 go through setMirrorMode, which writes 24 minus the
                        // level, so 23 still goes out as 23 and 24 as 24 while mirrorLevel, slot
                        // 199 and stored slot 1 follow.
                        if (intArray[0] == 163 && intArray[1] == 23) {
                            setMirrorMode(1);
                        } else if (intArray[0] == 163 && intArray[1] == 24) {
                            setMirrorMode(0);
                        } else if (intArray[0] == 255) {
                            setCameraPower(intArray[1]);
                        } else if (intArray[0] == 254) {
                            setRearSeat(intArray[1]);
                        } else {
                            sendFrame(198, intArray[0], intArray[1]);
                        }
                        return;
                    }
                    // Left/right temperature commands are swapped when the property is set
                    boolean reversed;
                    // With the reverse-temperature property set, 26 and 28 trade places, as do 27
                    // and 29; for example 26 goes out as 28. Type-33 frames swap slots 27 and 28
                    // under the same property, so both directions are swapped together.
                    switch (intArray[1]) {
                        case 26:
                            reversed = SystemProperties.getBoolean("persist.fyt.reversetemp", false);
                            sendFrame(198, 172, reversed ? 28 : 26);
                            break;
                        case 27:
                            reversed = SystemProperties.getBoolean("persist.fyt.reversetemp", false);
                            sendFrame(198, 172, reversed ? 29 : 27);
                            break;
                        case 28:
                            reversed = SystemProperties.getBoolean("persist.fyt.reversetemp", false);
                            sendFrame(198, 172, reversed ? 26 : 28);
                            break;
                        case 29:
                            reversed = SystemProperties.getBoolean("persist.fyt.reversetemp", false);
                            sendFrame(198, 172, reversed ? 27 : 29);
                            break;
                        default:
                            sendFrame(198, intArray[0], intArray[1]);
                            break;
                    }
                }
                return;
            case 2:
                // Groups 2 and 3 share one 169 byte built from two fields: slot 30 in the bits
                // above bit 1 and slot 29 in the low two bits. Group 2 replaces the low field and
                // group 3 the upper one; for example slot 30 at 2 and value 1 in group 2 give (2
                // << 2) | 1 = 9.
                if (intArray != null && intArray.length > 0) {
                    sendFrame(198, 169, CanBusState.slotValues[30] << 2 | intArray[0]);
                }
                return;
            case 3:
                if (intArray != null && intArray.length > 0) {
                    sendFrame(198, 169, intArray[0] << 2 | CanBusState.slotValues[29]);
                }
                return;
            case 4:
                // Group 4 is the 197-command frame.
                if (intArray != null && intArray.length > 1) {
                    sendFrame(197, intArray[0], intArray[1]);
                }
                return;
            case 5:
                // Group 5 is sub-code 176 (-80 as a byte) on the 198 command.
                if (intArray != null && intArray.length > 1) {
                    ToolkitDev.writeMcu(227, -58, 3, -80, (byte) intArray[0], (byte) intArray[1]);
                }
                return;
            case 6:
                // Groups 6 to 11 write intArray elements as bytes to fixed commands: 131, 194,
                // 195, 198, 201 and a three-byte 198 frame.
                ToolkitDev.writeMcu(227, 131, 1, (byte) intArray[0]);
                return;
            case 7:
                ToolkitDev.writeMcu(227, 194, 1, (byte) intArray[0]);
                return;
            case 8:
                ToolkitDev.writeMcu(227, 195, 2, (byte) intArray[0], (byte) intArray[1]);
                return;
            case 9:
                ToolkitDev.writeMcu(227, 198, 2, (byte) intArray[0], (byte) intArray[1]);
                return;
            case 10:
                ToolkitDev.writeMcu(227, 201, 2, (byte) intArray[0], (byte) intArray[1]);
                return;
            case 11:
                ToolkitDev.writeMcu(227, 198, 3, (byte) intArray[0], (byte) intArray[1], (byte) intArray[2]);
                return;
            case 12:
                // Group 12 sends the same frame three times in a row. lockStates 41 to 44 use
                // sendObdFrame with 20, 19, 18 and 17 in the same position, while 51 to 54 and
                // every other state use the 51-command MCU frame with 1, 2 or 17; each form
                // carries intArray[0] and the current vent code.
                switch (CanBusState.lockState) {
                    case 41:
                        sendObdFrame(new byte[]{46, 51, 5, (byte) intArray[0], (byte) this.ventCodes[this.ventIndex % 2], 37, 20, -86, 0});
                        sendObdFrame(new byte[]{46, 51, 5, (byte) intArray[0], (byte) this.ventCodes[this.ventIndex % 2], 37, 20, -86, 0});
                        sendObdFrame(new byte[]{46, 51, 5, (byte) intArray[0], (byte) this.ventCodes[this.ventIndex % 2], 37, 20, -86, 0});
                        break;
                    case 42:
                        sendObdFrame(new byte[]{46, 51, 5, (byte) intArray[0], (byte) this.ventCodes[this.ventIndex % 2], 37, 19, -86, 0});
                        sendObdFrame(new byte[]{46, 51, 5, (byte) intArray[0], (byte) this.ventCodes[this.ventIndex % 2], 37, 19, -86, 0});
                        sendObdFrame(new byte[]{46, 51, 5, (byte) intArray[0], (byte) this.ventCodes[this.ventIndex % 2], 37, 19, -86, 0});
                        break;
                    case 43:
                        sendObdFrame(new byte[]{46, 51, 5, (byte) intArray[0], (byte) this.ventCodes[this.ventIndex % 2], 37, 18, -86, 0});
                        sendObdFrame(new byte[]{46, 51, 5, (byte) intArray[0], (byte) this.ventCodes[this.ventIndex % 2], 37, 18, -86, 0});
                        sendObdFrame(new byte[]{46, 51, 5, (byte) intArray[0], (byte) this.ventCodes[this.ventIndex % 2], 37, 18, -86, 0});
                        break;
                    case 44:
                        sendObdFrame(new byte[]{46, 51, 5, (byte) intArray[0], (byte) this.ventCodes[this.ventIndex % 2], 37, 17, -86, 0});
                        sendObdFrame(new byte[]{46, 51, 5, (byte) intArray[0], (byte) this.ventCodes[this.ventIndex % 2], 37, 17, -86, 0});
                        sendObdFrame(new byte[]{46, 51, 5, (byte) intArray[0], (byte) this.ventCodes[this.ventIndex % 2], 37, 17, -86, 0});
                        break;
                    case 51:
                    case 52:
                        ToolkitDev.writeMcu(227, 51, 5, intArray[0], this.ventCodes[this.ventIndex % 2], 37, 1, 170);
                        ToolkitDev.writeMcu(227, 51, 5, intArray[0], this.ventCodes[this.ventIndex % 2], 37, 1, 170);
                        ToolkitDev.writeMcu(227, 51, 5, intArray[0], this.ventCodes[this.ventIndex % 2], 37, 1, 170);
                        break;
                    case 53:
                    case 54:
                        ToolkitDev.writeMcu(227, 51, 5, intArray[0], this.ventCodes[this.ventIndex % 2], 37, 2, 170);
                        ToolkitDev.writeMcu(227, 51, 5, intArray[0], this.ventCodes[this.ventIndex % 2], 37, 2, 170);
                        ToolkitDev.writeMcu(227, 51, 5, intArray[0], this.ventCodes[this.ventIndex % 2], 37, 2, 170);
                        break;
                    default:
                        ToolkitDev.writeMcu(227, 51, 5, intArray[0], this.ventCodes[this.ventIndex % 2], 37, 17, 170);
                        ToolkitDev.writeMcu(227, 51, 5, intArray[0], this.ventCodes[this.ventIndex % 2], 37, 17, 170);
                        ToolkitDev.writeMcu(227, 51, 5, intArray[0], this.ventCodes[this.ventIndex % 2], 37, 17, 170);
                        break;
                }
                // Moves to the other vent code for the next call: 0 becomes 1 and 1 becomes 0.
                this.ventIndex++;
                this.ventIndex %= 2;
                return;
            case 1005:
                // Group 1005 handles camera modes 12 and 13 (the low byte of intArray[0]) as
                // toggles that send the opposite of a slot's current value; other modes do
                // nothing.
                ObjApp.getMsgView().log(LogType.CANBUS, "C_CAMERA_MODE  ==== " + intArray[0]);
                if (intArray.length >= 1) {
                    switch (intArray[0] & 255) {
                        case 12:
                            // Mode 12 reads slot 129, bit 5 of the second status byte of type-36
                            // frames: 1 sends 171/18, anything else 171/19.
                            if (CanBusState.slotValues[129] == 1) {
                                ToolkitDev.writeMcu(227, 198, 3, 171, 18, 0);
                            } else {
                                ToolkitDev.writeMcu(227, 198, 3, 171, 19, 0);
                            }
                            return;
                        case 13:
                            int state = CanBusState.lockState;
                            // Mode 13 acts only for lockStates 5, 70 and 71 and reads slot 248,
                            // bit 3 of the flag byte of type-36 frames: 1 sends 175/0, anything
                            // else 175/1.
                            if (state == 5 || state == 70 || state == 71) {
                                if (CanBusState.slotValues[248] == 1) {
                                    ToolkitDev.writeMcu(227, 198, 3, 175, 0, 0);
                                } else {
                                    ToolkitDev.writeMcu(227, 198, 3, 175, 1, 0);
                                }
                            }
                            return;
                        default:
                            return;
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * Handles one frame whose type byte is at offset, length byte at offset + 1 and payload from
     * offset + 2; length counts type, length byte and payload but not the start byte or checksum.
     * The guard drops null data, bad bounds and frames shorter than minFrameLength gives for the
     * type, so each branch can read its fixed offsets. Most branches write CanbusUtil slots, the
     * rest act on keys, pages or players.
     */
    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        if (data == null || offset < 0 || length < 1 || length > data.length - offset
                || length < minFrameLength(data, offset, length)) {
            return;
        }
        // msgType is a signed byte, so type 0x80 is matched as -128.
        byte msgType = data[offset];
        switch (msgType) {
            case -128:
                // Sub-codes of type 0x80 are media actions; most emit a key pair, sendKey(code, 0)
                // then sendKey(code, 1).
                switch (data[offset + 2]) {
                    // A band request can take three frames: from another app it only opens the
                    // radio page; in the radio app with a different band it only sends
                    // HandlerRadio.update with that band's code; with the expected band a preset
                    // byte of 1 to 6 selects that preset. Band bytes 0, 1, 2 or 3, 16, and 17 or
                    // 19 expect DataRadio.sBand 65536, 65537, 65538, 0 and 1 and use codes 27 to
                    // 31.
                    case 1: {
                        byte band = data[offset + 3];
                        int presetPos = offset + 4;
                        if (band == 0) {
                            if (DataMain.sAppId != 1) {
                                JumpPage.radio();
                                break;
                            }
                            if (DataRadio.sBand != 65536) {
                                HandlerRadio.update(28, 27);
                                break;
                            }
                            if (data[presetPos] >= 1 && data[presetPos] <= 6) {
                                HandlerRadio.update(28, 7, data[presetPos]);
                            }
                        } else if (band == 1) {
                            if (DataMain.sAppId != 1) {
                                JumpPage.radio();
                                break;
                            }
                            if (DataRadio.sBand != 65537) {
                                HandlerRadio.update(28, 28);
                                break;
                            }
                            if (data[presetPos] >= 1 && data[presetPos] <= 6) {
                                HandlerRadio.update(28, 7, data[presetPos]);
                            }
                        } else if (band == 2 || band == 3) {
                            if (DataMain.sAppId != 1) {
                                JumpPage.radio();
                                break;
                            }
                            if (DataRadio.sBand != 65538) {
                                HandlerRadio.update(28, 29);
                                break;
                            }
                            if (data[presetPos] >= 1 && data[presetPos] <= 6) {
                                HandlerRadio.update(28, 7, data[presetPos]);
                            }
                        } else if (band == 16) {
                            if (DataMain.sAppId != 1) {
                                JumpPage.radio();
                                break;
                            }
                            if (DataRadio.sBand != 0) {
                                HandlerRadio.update(28, 30);
                                break;
                            }
                            if (data[presetPos] >= 1 && data[presetPos] <= 6) {
                                HandlerRadio.update(28, 7, data[presetPos]);
                            }
                        } else if (band == 17 || band == 19) {
                            if (DataMain.sAppId != 1) {
                                JumpPage.radio();
                                break;
                            }
                            if (DataRadio.sBand != 1) {
                                HandlerRadio.update(28, 31);
                                break;
                            }
                            if (data[presetPos] >= 1 && data[presetPos] <= 6) {
                                HandlerRadio.update(28, 7, data[presetPos]);
                            }
                        }
                        break;
                    }
                    case 2:
                    // Outside app 8 this is key 54. In app 8 the 16-bit little-endian track at
                    // offset + 3 is passed on unless it is 0; bytes 0x05, 0x01 give track 261.
                    case 5: {
                        int app = DataMain.sAppId;
                        if (app != 8) {
                            CanbusKeys.sendKey(54, 0);
                            CanbusKeys.sendKey(54, 1);
                            break;
                        }
                        int track = data[offset + 3] & 0xff | data[offset + 4] << 8 & 0xff00;
                        if (track != 0) {
                            HandlerMain.update(37, app, 8, track);
                        }
                        break;
                    }
                    case 3: {
                        // Key bytes 0 and 1 send keys 26 and 18 with no condition; bytes other
                        // than 0, 1, 3 and 4 are ignored.
                        byte key = data[offset + 3];
                        // Key 3 acts only while DataSound.sMuteSrc is 0, and key 4 only while it is
                        // 1.
                        if (key == 0) {
                            CanbusKeys.sendKey(26, 0);
                            CanbusKeys.sendKey(26, 1);
                        } else if (key == 1) {
                            CanbusKeys.sendKey(18, 0);
                            CanbusKeys.sendKey(18, 1);
                        } else if (key == 3) {
                            if (DataSound.sMuteSrc == 0) {
                                CanbusKeys.sendKey(12, 0);
                                CanbusKeys.sendKey(12, 1);
                            }
                        } else if (key == 4 && DataSound.sMuteSrc == 1) {
                            CanbusKeys.sendKey(12, 0);
                            CanbusKeys.sendKey(12, 1);
                        }
                        break;
                    }
                    case 4:
                        // Key 76 is sent unless app 3 is current.
                        if (DataMain.sAppId != 3) {
                            CanbusKeys.sendKey(76, 0);
                            CanbusKeys.sendKey(76, 1);
                        }
                        break;
                    case 7:
                        CanbusKeys.sendKey(53, 0);
                        CanbusKeys.sendKey(53, 1);
                        break;
                    case 8:
                        CanbusKeys.sendKey(1, 0);
                        CanbusKeys.sendKey(1, 1);
                        break;
                    default:
                        break;
                }
                return;
            // Type 32 carries a key code at offset + 2 and a state at offset + 3, with 1 treated
            // as pressed. Codes with their own case are handled before idMapping is consulted.
            // Codes 82, 83, 14/75, 15/76, 16/73, 17/74 and the table path require
            // CanBusState.isEnabled(); the other listed codes act without it.
            case 32: {
                int statePos = offset + 3;
                byte state = data[statePos];
                this.switchState = state;
                int codePos = offset + 2;
                int code = data[codePos] & 255;
                switch (code) {
                    // Page shortcuts fire on press only; release frames do nothing here.
                    case 54:
                        if (state == 1) {
                            JumpPage.navi();
                        }
                        return;
                    case 57:
                        if (state == 1) {
                            JumpPage.btPageDialByKey();
                        }
                        return;
                    case 61:
                        if (state == 1) {
                            JumpPage.audioPlayer();
                        }
                        return;
                    case 103:
                        if (state == 1) {
                            JumpPage.settings();
                        }
                        return;
                    // Code 82 when enabled and pressed: under app 11, climate modes 1 and 2 send
                    // 169 codes 7 and 33, each followed by 0; app 12 sends 161/9; otherwise phone
                    // state 4 picks key 18 and any other state key 3.
                    case 82:
                        if (CanBusState.isEnabled()) {
                            int pressed = this.switchState;
                            if (pressed == 1) {
                                int mode = this.climateMode;
                                if (mode == 1 && DataMain.sAppId == 11) {
                                    ToolkitDev.writeMcu(227, 198, 2, 169, 7);
                                    ToolkitDev.writeMcu(227, 198, 2, 169, 0);
                                    return;
                                }
                                if (mode == 2 && DataMain.sAppId == 11) {
                                    ToolkitDev.writeMcu(227, 198, 2, 169, 33);
                                    ToolkitDev.writeMcu(227, 198, 2, 169, 0);
                                    return;
                                }
                                if (DataMain.sAppId == 12) {
                                    ToolkitDev.writeMcu(227, 198, 2, 161, 9);
                                    return;
                                }
                                if (pressed == 1) {
                                    if (DataBt.sPhoneState != 4) {
                                        CanbusKeys.sendKey(3, 0);
                                        CanbusKeys.sendKey(3, 1);
                                        return;
                                    }
                                    CanbusKeys.sendKey(18, 0);
                                    CanbusKeys.sendKey(18, 1);
                                }
                            }
                        }
                        return;
                    // Code 83 follows the pattern of 82 with 169 codes 6 and 34. Under app 12 it
                    // writes nothing; otherwise phone states 3, 4 and 5 pick key 26 and the rest
                    // key 4.
                    case 83:
                        if (CanBusState.isEnabled()) {
                            int pressed = this.switchState;
                            if (pressed == 1) {
                                int mode = this.climateMode;
                                if (mode == 1 && DataMain.sAppId == 11) {
                                    ToolkitDev.writeMcu(227, 198, 2, 169, 6);
                                    ToolkitDev.writeMcu(227, 198, 2, 169, 0);
                                    return;
                                }
                                if (mode == 2 && DataMain.sAppId == 11) {
                                    ToolkitDev.writeMcu(227, 198, 2, 169, 34);
                                    ToolkitDev.writeMcu(227, 198, 2, 169, 0);
                                    return;
                                }
                                if (DataMain.sAppId == 12) {
                                    if (pressed == 0) {
                                        ToolkitDev.writeMcu(227, 198, 2, 161, 9);
                                    }
                                    return;
                                }
                                if (pressed == 1) {
                                    int phone = DataBt.sPhoneState;
                                    if (phone != 3 && phone != 4 && phone != 5) {
                                        CanbusKeys.sendKey(4, 0);
                                        CanbusKeys.sendKey(4, 1);
                                        return;
                                    }
                                    CanbusKeys.sendKey(26, 0);
                                    CanbusKeys.sendKey(26, 1);
                                }
                            }
                        }
                        return;
                    // The state byte is a step count here: with state 3 in app 1, key 4 gets three
                    // down events and one up event. App 11 instead sends 169 code 6 with its 0
                    // once per step, and other apps use key 31. A state of 0 sends only the up
                    // event, or nothing in app 11.
                    case 46:
                    case 112: {
                        int app = DataMain.sAppId;
                        if (app == 1) {
                            for (int i = 0; i < (this.switchState & 255); i++) {
                                CanbusKeys.sendKey(4, 0);
                            }
                            CanbusKeys.sendKey(4, 1);
                            return;
                        }
                        if (app == 11) {
                            for (int i = 0; i < (this.switchState & 255); i++) {
                                ToolkitDev.writeMcu(227, 198, 2, 169, 6);
                                ToolkitDev.writeMcu(227, 198, 2, 169, 0);
                            }
                            return;
                        }
                        for (int i = 0; i < (this.switchState & 255); i++) {
                            CanbusKeys.sendKey(31, 0);
                        }
                        CanbusKeys.sendKey(31, 1);
                        return;
                    }
                    // Same as 46/112 in the other direction: key 3 in app 1, 169 code 7 in app 11,
                    // key 30 elsewhere.
                    case 47:
                    case 113: {
                        int app = DataMain.sAppId;
                        if (app == 1) {
                            for (int i = 0; i < (this.switchState & 255); i++) {
                                CanbusKeys.sendKey(3, 0);
                            }
                            CanbusKeys.sendKey(3, 1);
                            return;
                        }
                        if (app == 11) {
                            for (int i = 0; i < (this.switchState & 255); i++) {
                                ToolkitDev.writeMcu(227, 198, 2, 169, 7);
                                ToolkitDev.writeMcu(227, 198, 2, 169, 0);
                            }
                            return;
                        }
                        for (int i = 0; i < (this.switchState & 255); i++) {
                            CanbusKeys.sendKey(30, 0);
                        }
                        CanbusKeys.sendKey(30, 1);
                        return;
                    }
                    // Codes 240 and 241 repeat keys 7 and 8 by the step count. idMapping also
                    // lists these two ids with the same keys, but this case is reached first.
                    case 240:
                        for (int i = 0; i < (this.switchState & 255); i++) {
                            CanbusKeys.sendKey(7, 0);
                        }
                        CanbusKeys.sendKey(7, 1);
                        return;
                    case 241:
                        for (int i = 0; i < (this.switchState & 255); i++) {
                            CanbusKeys.sendKey(8, 0);
                        }
                        CanbusKeys.sendKey(8, 1);
                        return;
                    // Codes 14/75, 15/76, 16/73 and 17/74 act on press. Under app 11 the climate
                    // modes take over; then app 12 uses dispatchCommand, app 1 the radio command
                    // and any other app the HandlerMain arrow call. For 14/75, app 12 sends 161/10
                    // through cmd group 0 and app 1 tunes up.
                    case 14:
                    case 75:
                        if (CanBusState.isEnabled() && (data[statePos] & 255) == 1) {
                            int mode = this.climateMode;
                            if (mode == 1 && DataMain.sAppId == 11) {
                                ToolkitDev.writeMcu(227, 198, 2, 169, 7);
                                ToolkitDev.writeMcu(227, 198, 2, 169, 0);
                                return;
                            }
                            if (mode == 2 && DataMain.sAppId == 11) {
                                ToolkitDev.writeMcu(227, 198, 2, 169, 33);
                                ToolkitDev.writeMcu(227, 198, 2, 169, 0);
                                return;
                            }
                            int app = DataMain.sAppId;
                            if (app == 12) {
                                dispatchCommand(161, 10);
                                return;
                            }
                            if (app == 1) {
                                DataRadio.sCmd.freqUp();
                                return;
                            }
                            HandlerMain.mcuKeyUp();
                        }
                        return;
                    // For 15/76, app 12 writes nothing, app 1 tunes down and other apps call
                    // mcuKeyDown.
                    case 15:
                    case 76:
                        if (CanBusState.isEnabled()) {
                            int pressed = this.switchState;
                            if (pressed == 1) {
                                int mode = this.climateMode;
                                if (mode == 1 && DataMain.sAppId == 11) {
                                    ToolkitDev.writeMcu(227, 198, 2, 169, 6);
                                    ToolkitDev.writeMcu(227, 198, 2, 169, 0);
                                    return;
                                }
                                if (mode == 2 && DataMain.sAppId == 11) {
                                    ToolkitDev.writeMcu(227, 198, 2, 169, 34);
                                    ToolkitDev.writeMcu(227, 198, 2, 169, 0);
                                    return;
                                }
                                int app = DataMain.sAppId;
                                if (app == 12) {
                                    if (pressed == 0) {
                                        ToolkitDev.writeMcu(227, 198, 2, 161, 9);
                                    }
                                    return;
                                }
                                if (app == 12) {
                                    dispatchCommand(161, 11);
                                    return;
                                }
                                if (app == 1) {
                                    DataRadio.sCmd.freqDown();
                                    return;
                                }
                                HandlerMain.mcuKeyDown();
                            }
                        }
                        return;
                    // For 16/73, app 12 sends 161/25 through cmd group 0, app 1 steps to the
                    // previous channel and other apps call mcuKeyLeft.
                    case 16:
                    case 73:
                        if (CanBusState.isEnabled() && this.switchState == 1) {
                            int mode = this.climateMode;
                            if (mode == 1 && DataMain.sAppId == 11) {
                                ToolkitDev.writeMcu(227, 198, 2, 169, 7);
                                ToolkitDev.writeMcu(227, 198, 2, 169, 0);
                                return;
                            }
                            if (mode == 2 && DataMain.sAppId == 11) {
                                ToolkitDev.writeMcu(227, 198, 2, 169, 33);
                                ToolkitDev.writeMcu(227, 198, 2, 169, 0);
                                return;
                            }
                            int app = DataMain.sAppId;
                            if (app == 12) {
                                dispatchCommand(161, 25);
                                return;
                            }
                            if (app == 1) {
                                DataRadio.sCmd.prevChannel();
                                return;
                            }
                            HandlerMain.mcuKeyLeft();
                        }
                        return;
                    // For 17/74, app 12 sends 161/26, app 1 steps to the next channel and other
                    // apps call mcuKeyRight.
                    case 17:
                    case 74:
                        if (CanBusState.isEnabled() && this.switchState == 1) {
                            int mode = this.climateMode;
                            if (mode == 1 && DataMain.sAppId == 11) {
                                ToolkitDev.writeMcu(227, 198, 2, 169, 6);
                                ToolkitDev.writeMcu(227, 198, 2, 169, 0);
                                return;
                            }
                            if (mode == 2 && DataMain.sAppId == 11) {
                                ToolkitDev.writeMcu(227, 198, 2, 169, 34);
                                ToolkitDev.writeMcu(227, 198, 2, 169, 0);
                                return;
                            }
                            int app = DataMain.sAppId;
                            if (app == 12) {
                                dispatchCommand(161, 26);
                                return;
                            }
                            if (app == 1) {
                                DataRadio.sCmd.nextChannel();
                                return;
                            }
                            HandlerMain.mcuKeyRight();
                        }
                        return;
                    // Codes 32 to 41 become digits 0 to 9 for handleSeatLevel on press; code 35
                    // gives 3.
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                    case 36:
                    case 37:
                    case 38:
                    case 39:
                    case 40:
                    case 41:
                        if (state == 1) {
                            handleSeatLevel((data[codePos] & 255) - 32);
                        }
                        return;
                    // Codes 42 and 43 press Bluetooth keys 13 and 14 in app 2, or send 161/23 and
                    // 161/24 in apps 12 and 13, on press only.
                    case 42: {
                        int app = DataMain.sAppId;
                        if (app == 2) {
                            if (state == 1) {
                                DataBt.sCmd.key(13);
                            }
                            return;
                        }
                        if ((app == 12 || app == 13) && state == 1) {
                            sendFrame(198, 161, 23);
                        }
                        return;
                    }
                    case 43: {
                        int app = DataMain.sAppId;
                        if (app == 2) {
                            if (state == 1) {
                                DataBt.sCmd.key(14);
                            }
                            return;
                        }
                        if ((app == 12 || app == 13) && state == 1) {
                            sendFrame(198, 161, 24);
                        }
                        return;
                    }
                    // Code 48 opens the home app on press.
                    case 48:
                        if (state == 1) {
                            JumpPage.launchHomeApp();
                        }
                        return;
                    // Codes 92 to 95 send 161 codes 28 to 31 on press, only while the top app is
                    // the package that onInit puts in settings.openDays.
                    case 92:
                        if (state == 1 && JumpPage.topApp().equals("com.valdetra.canbus")) {
                            sendFrame(198, 161, 28);
                        }
                        return;
                    case 93:
                        if (state == 1 && JumpPage.topApp().equals("com.valdetra.canbus")) {
                            sendFrame(198, 161, 29);
                        }
                        return;
                    case 94:
                        if (state == 1 && JumpPage.topApp().equals("com.valdetra.canbus")) {
                            sendFrame(198, 161, 30);
                        }
                        return;
                    case 95:
                        if (state == 1 && JumpPage.topApp().equals("com.valdetra.canbus")) {
                            sendFrame(198, 161, 31);
                        }
                        return;
                    // Any other code goes through idMapping when enabled. The scan stops at the
                    // first entry whose id matches, so id 19 finds index 14 and key 1. On a match
                    // lastKeyIndex takes that index, which is what both the press and the release
                    // paths use.
                    default:
                        if (CanBusState.isEnabled()) {
                            byte keyCode = data[codePos];
                            byte keyState = data[statePos];
                            this.lastCanId = keyCode & 255;
                            // Find the entry for this CAN key id
                            int index = 0;
                            int[][] mapping = this.idMapping;
                            while (index < mapping.length) {
                                if (this.lastCanId == mapping[index][0]) {
                                    if (this.lastCanId != 0) {
                                        this.lastKeyIndex = index;
                                    }
                                    break;
                                }
                                index++;
                            }
                            // Ids 3, 4, 18, 72, 102, 53 and 84 have fixed behaviour and never send
                            // their table key, although the scan above still records the index of
                            // those that are listed.
                            switch (this.lastCanId) {
                                case 3:
                                    if ((keyState & 255) == 1) {
                                        int mode = this.climateMode;
                                        if (mode == 1 && DataMain.sAppId == 11) {
                                            ToolkitDev.writeMcu(227, 198, 2, 169, 6);
                                            ToolkitDev.writeMcu(227, 198, 2, 169, 0);
                                        } else if (mode == 2 && DataMain.sAppId == 11) {
                                            ToolkitDev.writeMcu(227, 198, 2, 169, 34);
                                            ToolkitDev.writeMcu(227, 198, 2, 169, 0);
                                        } else {
                                            int phone = DataBt.sPhoneState;
                                            if (phone != 3 && phone != 4 && phone != 5) {
                                                CanbusKeys.sendKey(4, 0);
                                                CanbusKeys.sendKey(4, 1);
                                            } else {
                                                CanbusKeys.sendKey(26, 0);
                                                CanbusKeys.sendKey(26, 1);
                                            }
                                        }
                                    }
                                    break;
                                case 4:
                                    if ((keyState & 255) == 1) {
                                        int mode = this.climateMode;
                                        if (mode == 1 && DataMain.sAppId == 11) {
                                            ToolkitDev.writeMcu(227, 198, 2, 169, 7);
                                            ToolkitDev.writeMcu(227, 198, 2, 169, 0);
                                        } else if (mode == 2 && DataMain.sAppId == 11) {
                                            ToolkitDev.writeMcu(227, 198, 2, 169, 33);
                                            ToolkitDev.writeMcu(227, 198, 2, 169, 0);
                                        } else if (DataBt.sPhoneState != 4) {
                                            CanbusKeys.sendKey(3, 0);
                                            CanbusKeys.sendKey(3, 1);
                                        } else {
                                            CanbusKeys.sendKey(18, 0);
                                            CanbusKeys.sendKey(18, 1);
                                        }
                                    }
                                    break;
                                case 18:
                                case 72:
                                case 102:
                                    if ((keyState & 255) == 1) {
                                        // For 18, 72 and 102 only climate mode 2 under app 11
                                        // changes the output: seatLevel 1 gives 169 code 35, any
                                        // other level 36; otherwise key 16 is pressed.
                                        if (this.climateMode == 2 && DataMain.sAppId == 11) {
                                            if (this.seatLevel == 1) {
                                                ToolkitDev.writeMcu(227, 198, 2, 169, 35);
                                                ToolkitDev.writeMcu(227, 198, 2, 169, 0);
                                            } else {
                                                ToolkitDev.writeMcu(227, 198, 2, 169, 36);
                                                ToolkitDev.writeMcu(227, 198, 2, 169, 0);
                                            }
                                        } else {
                                            CanbusKeys.sendKey(16, 0);
                                            CanbusKeys.sendKey(16, 1);
                                        }
                                    }
                                    break;
                                // Id 53 sends 169 code 32 and then 0 on press, whatever app is
                                // current.
                                case 53:
                                    if ((keyState & 255) == 1) {
                                        ToolkitDev.writeMcu(227, 198, 2, 169, 32);
                                        ToolkitDev.writeMcu(227, 198, 2, 169, 0);
                                    }
                                    break;
                                // Id 84 sends 169 code 44 under app 11 and key 16 elsewhere.
                                case 84:
                                    if ((keyState & 255) == 1) {
                                        if (DataMain.sAppId == 11) {
                                            ToolkitDev.writeMcu(227, 198, 2, 169, 44);
                                            ToolkitDev.writeMcu(227, 198, 2, 169, 0);
                                        } else {
                                            CanbusKeys.sendKey(16, 0);
                                            CanbusKeys.sendKey(16, 1);
                                        }
                                    }
                                    break;
                                // A press sends the down event for the matched entry; an id not in
                                // the table sends nothing. A release sends the up event for
                                // lastKeyIndex, which is the released id's own entry when it is
                                // listed and otherwise the entry kept from the press, then sets
                                // 255, so a later release of an unlisted id sends nothing. States
                                // other than 0 and 1 are ignored.
                                default: {
                                    int pressed = keyState & 255;
                                    if (pressed == 1) {
                                        // Key press
                                        if (index < mapping.length) {
                                            CanbusKeys.sendKey(mapping[this.lastKeyIndex][1], 0);
                                        }
                                    } else if (pressed == 0) {
                                        // Key release
                                        int last = this.lastKeyIndex;
                                        if (last < mapping.length && last != 255) {
                                            CanbusKeys.sendKey(mapping[last][1], 1);
                                        }
                                        this.lastKeyIndex = 255;
                                    }
                                    break;
                                }
                            }
                        }
                        return;
                }
            }
            // Type 33 is the climate status for every lockState except 41 to 44 and 51 to 54,
            // which use type 85. Bytes at offset + 2 and + 3 are flag bits spread over slots 10 to
            // 16 and 18 to 21, offset + 4 and + 5 are the two temperatures, + 6 more flags, + 7
            // the outside temperature and + 8 to + 10 further values.
            case 33: {
                int state = CanBusState.lockState;
                if (state != 51 && state != 52 && state != 53 && state != 54 && state != 41 && state != 42
                        && state != 43 && state != 44) {
                    // All five bytes are masked to 0..255, so the bit tests and temperature ranges
                    // see unsigned values.
                    int lr = data[offset + 2] & 255;
                    int wl = data[offset + 3] & 255;
                    int dt = data[offset + 4] & 255;
                    int pt = data[offset + 5] & 255;
                    int mo = data[offset + 6] & 255;
                    CanbusUtil.updateValue(10, (lr & 128) == 0 ? 0 : 1);
                    CanbusUtil.updateValue(11, (lr & 64) == 0 ? 0 : 1);
                    CanbusUtil.updateValue(12, (lr & 32) == 0 ? 0 : 1);
                    CanbusUtil.updateValue(13, (lr & 8) == 0 ? 0 : 1);
                    CanbusUtil.updateValue(14, (lr & 4) == 0 ? 0 : 1);
                    CanbusUtil.updateValue(15, (lr & 2) == 0 ? 0 : 1);
                    CanbusUtil.updateValue(16, (lr & 1) == 0 ? 0 : 1);
                    CanbusUtil.updateValue(18, (wl & 128) == 0 ? 0 : 1);
                    CanbusUtil.updateValue(19, (wl & 64) == 0 ? 0 : 1);
                    CanbusUtil.updateValue(20, (wl & 32) == 0 ? 0 : 1);
                    // Slot 21 gets the low nibble capped at 7: 0x0C gives 7 and 0x05 gives 5.
                    int mode = wl & 15;
                    CanbusUtil.updateValue(21, mode > 7 ? 7 : mode);
                    // Scaling range for the temperature bytes; the test below is inclusive, so 31
                    // and 59 are scaled while 30 and 60 leave the slot as it was.
                    int minTemp = 31;
                    int maxTemp = 59;
                    int lockState = CanBusState.lockState;
                    if (lockState == 41 || lockState == 42 || lockState == 43 || lockState == 44) {
                        minTemp = 30;
                        maxTemp = 79;
                    }
                    // Bytes 0, 127 and 255 map to the fixed markers 1048576, 1048577 and 1048578;
                    // bytes from minTemp to maxTemp are scaled, by 9 plus 320 when slot 37 is
                    // nonzero and by 5 otherwise; any other byte writes nothing. Byte 44 gives
                    // 220, or 716 with slot 37 set. With the property set, offset + 4 goes to slot
                    // 28 and offset + 5 to slot 27.
                    if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                        if (dt == 0) {
                            CanbusUtil.updateValue(28, 1048576);
                        } else if (dt == 127) {
                            CanbusUtil.updateValue(28, 1048577);
                        } else if (dt == 255) {
                            CanbusUtil.updateValue(28, 1048578);
                        } else if (dt >= minTemp && dt <= maxTemp) {
                            if (CanBusState.slotValues[37] != 0) {
                                CanbusUtil.updateValue(28, dt * 9 + 320);
                            } else {
                                CanbusUtil.updateValue(28, dt * 5);
                            }
                        }
                        if (pt == 0) {
                            CanbusUtil.updateValue(27, 1048576);
                        } else if (pt == 127) {
                            CanbusUtil.updateValue(27, 1048577);
                        } else if (pt == 255) {
                            CanbusUtil.updateValue(27, 1048578);
                        } else if (pt >= minTemp && pt <= maxTemp) {
                            if (CanBusState.slotValues[37] != 0) {
                                CanbusUtil.updateValue(27, pt * 9 + 320);
                            } else {
                                CanbusUtil.updateValue(27, pt * 5);
                            }
                        }
                    } else {
                        if (dt == 0) {
                            CanbusUtil.updateValue(27, 1048576);
                        } else if (dt == 127) {
                            CanbusUtil.updateValue(27, 1048577);
                        } else if (dt == 255) {
                            CanbusUtil.updateValue(27, 1048578);
                        } else if (dt >= minTemp && dt <= maxTemp) {
                            if (CanBusState.slotValues[37] != 0) {
                                CanbusUtil.updateValue(27, dt * 9 + 320);
                            } else {
                                CanbusUtil.updateValue(27, dt * 5);
                            }
                        }
                        if (pt == 0) {
                            CanbusUtil.updateValue(28, 1048576);
                        } else if (pt == 127) {
                            CanbusUtil.updateValue(28, 1048577);
                        } else if (pt == 255) {
                            CanbusUtil.updateValue(28, 1048578);
                        } else if (pt >= minTemp && pt <= maxTemp) {
                            if (CanBusState.slotValues[37] != 0) {
                                CanbusUtil.updateValue(28, pt * 9 + 320);
                            } else {
                                CanbusUtil.updateValue(28, pt * 5);
                            }
                        }
                    }
                    // Slot 37 is written in this class only here, after both temperatures were
                    // scaled, so the scaling above follows the slot 37 value from the previous
                    // frame.
                    CanbusUtil.updateValue(53, (mo & 4) == 0 ? 0 : 1);
                    CanbusUtil.updateValue(66, (mo & 8) == 0 ? 0 : 1);
                    CanbusUtil.updateValue(37, (mo & 64) == 0 ? 0 : 1);
                    CanbusUtil.updateValue(65, (mo & 32) == 0 ? 0 : 1);
                    CanbusUtil.updateValue(67, (mo & 16) == 0 ? 0 : 1);
                    CanbusUtil.updateValue(42, (mo & 128) == 0 ? 0 : 1);
                    // offset + 10 holds two nibbles, low to slot 29 and high to slot 30, the two
                    // fields that cmd groups 2 and 3 combine again.
                    int fanPos = offset + 10;
                    CanbusUtil.updateValues(29, new int[]{data[fanPos] >> 0 & 15});
                    CanbusUtil.updateValue(30, data[fanPos] >> 4 & 15);
                    CanbusUtil.updateValue(40, data[offset + 9] & 255);
                    CanbusUtil.updateValue(44, data[offset + 8] & 255);
                    // An outside byte of 0 is reported as 0 and skips the formulas; otherwise bit
                    // 7 marks a negative two's-complement value. When slot 37 is not 1 and the
                    // persisted temperature property is not 1, the result is 1000 plus ten times
                    // the signed value: 25 gives 1250 and 0xF6 (-10) gives 900. Otherwise it is
                    // 1320 plus 18 times the signed value with bit 28 (0x10000000) set: 25 gives
                    // 1770 | 0x10000000.
                    if (CanBusState.isEnabled()) {
                        int outside = data[offset + 7] & 255;
                        if (outside == 0) {
                            HandlerMain.tempOut(0);
                            return;
                        }
                        int isNeg;
                        if ((outside & 128) != 0) {
                            isNeg = 1;
                        } else {
                            isNeg = 0;
                        }
                        HandlerMain.tempOut(CanBusState.slotValues[37] != 1
                                && SystemProperties.getInt("persist.fyt.temperature", 0) != 1
                                ? isNeg != 0 ? 1000 - (256 - outside) * 10
                                : (outside & 255) * 10 + 1000
                                : ((isNeg != 0 ? 1320 - (256 - outside) * 18
                                : (outside & 255) * 18 + 1320) | 0x10000000) & ~0);
                    }
                }
                return;
            }
            // Type 34 sends bytes offset + 2 to + 9 through CarGetRadarDistance to radarRl,
            // radarRml, radarRmr, radarRr, radarLSB, radarRSB, radarLSMB and radarRSMB, in that
            // order.
            case 34:
                if (CanBusState.isEnabled()) {
                    HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(data[offset + 2] & 255));
                    HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(data[offset + 3] & 255));
                    HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(data[offset + 4] & 255));
                    HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(data[offset + 5] & 255));
                    HandlerMain.radarLSB(Type1Xp1Data.CarGetRadarDistance(data[offset + 6] & 255));
                    HandlerMain.radarRSB(Type1Xp1Data.CarGetRadarDistance(data[offset + 7] & 255));
                    HandlerMain.radarLSMB(Type1Xp1Data.CarGetRadarDistance(data[offset + 8] & 255));
                    HandlerMain.radarRSMB(Type1Xp1Data.CarGetRadarDistance(data[offset + 9] & 255));
                }
                return;
            // Type 35 does the same for the front but first compares the four main raw bytes with
            // the copies in Type1Xp1Data. A change while sHostBackcar is 0 shows the radar when
            // any byte is nonzero, or, when all four are 0 and radarAutoHide is 1, sets radarnum
            // to 2 and posts CONTROL_CAR_RADAR. The copies are then updated, so repeated values
            // cause no action.
            case 35:
                if (CanBusState.isEnabled()) {
                    int pos1 = offset + 2;
                    int key1 = data[pos1] & 255;
                    int pos2 = offset + 3;
                    int key2 = data[pos2] & 255;
                    int pos3 = offset + 4;
                    int key3 = data[pos3] & 255;
                    int pos4 = offset + 5;
                    int key4 = data[pos4] & 255;
                    if ((Type1Xp1Data.RadarFl != key1 || Type1Xp1Data.RadarFml != key2
                            || Type1Xp1Data.RadarFmr != key3 || Type1Xp1Data.RadarFr != key4)
                            && DataMain.sHostBackcar == 0) {
                        if (key1 == 0 && key2 == 0 && key3 == 0 && key4 == 0) {
                            if (DataMain.radarAutoHide == 1) {
                                Type1Xp1Data.radarnum = 2;
                                CanbusKeys.post(Type1Xp1Data.CONTROL_CAR_RADAR);
                            }
                        } else {
                            HandlerMain.radar(1);
                        }
                    }
                    Type1Xp1Data.RadarFl = key1;
                    Type1Xp1Data.RadarFml = key2;
                    Type1Xp1Data.RadarFmr = key3;
                    Type1Xp1Data.RadarFr = key4;
                    HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance(data[pos1] & 255));
                    HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(data[pos2] & 255));
                    HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(data[pos3] & 255));
                    HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(data[pos4] & 255));
                    HandlerMain.radarLSF(Type1Xp1Data.CarGetRadarDistance(data[offset + 6] & 255));
                    HandlerMain.radarRSF(Type1Xp1Data.CarGetRadarDistance(data[offset + 7] & 255));
                    // In this frame offset + 9 feeds radarLSMF and offset + 8 feeds radarRSMF, the
                    // reverse of the byte order used for the rear side values in type 34.
                    HandlerMain.radarLSMF(Type1Xp1Data.CarGetRadarDistance(data[offset + 9] & 255));
                    HandlerMain.radarRSMF(Type1Xp1Data.CarGetRadarDistance(data[offset + 8] & 255));
                }
                return;
            // Type 36 spreads single bits and 2-bit fields of the bytes at offset + 2 and + 4 to +
            // 8 over many slots; offset + 3 is not read. Bits 7 and 6 of the first byte trade
            // slots 1 and 2 when DataCanbus.sDriverOnRight is 1.
            case 36: {
                byte a = data[offset + 2];
                byte b = data[offset + 4];
                byte c = data[offset + 5];
                byte d = data[offset + 6];
                byte f = data[offset + 7];
                if (DataCanbus.sDriverOnRight == 1) {
                    CanbusUtil.updateValue(1, a >> 7 & 1);
                    CanbusUtil.updateValue(2, a >> 6 & 1);
                } else {
                    CanbusUtil.updateValue(1, a >> 6 & 1);
                    CanbusUtil.updateValue(2, a >> 7 & 1);
                }
                CanbusUtil.updateValue(4, a >> 5 & 1);
                CanbusUtil.updateValue(3, a >> 4 & 1);
                CanbusUtil.updateValue(5, a >> 3 & 1);
                CanbusUtil.updateValue(0, a >> 2 & 1);
                CanbusUtil.updateValue(119, b >> 7 & 1);
                CanbusUtil.updateValue(128, b >> 6 & 1);
                CanbusUtil.updateValue(129, b >> 5 & 1);
                CanbusUtil.updateValue(120, b >> 4 & 1);
                CanbusUtil.updateValue(117, b >> 3 & 1);
                CanbusUtil.updateValue(116, b >> 2 & 1);
                CanbusUtil.updateValue(121, b >> 1 & 1);
                CanbusUtil.updateValue(115, b >> 0 & 1);
                // The low four bits of the byte at offset + 7 are written twice: to slots 130,
                // 131, 124 and 122, and again to 248 to 251. Slot 248 is the one cmd group 1005
                // mode 13 reads, and slot 129 above is the one mode 12 reads.
                int flag3 = f >> 3 & 1;
                CanbusUtil.updateValues(130, new int[]{flag3});
                int flag1 = f >> 1 & 1;
                CanbusUtil.updateValues(131, new int[]{flag1});
                int flag0 = f >> 0 & 1;
                CanbusUtil.updateValues(124, new int[]{flag0});
                int flag2 = f >> 2 & 1;
                CanbusUtil.updateValues(122, new int[]{flag2});
                // Two-bit fields such as c >> 6 & 3: c is a signed byte, so the shift copies the
                // sign bit, but the mask drops the copies, and 0xC0 still gives 3.
                CanbusUtil.updateValue(132, c >> 6 & 3);
                CanbusUtil.updateValue(133, c >> 5 & 1);
                CanbusUtil.updateValue(134, c >> 3 & 3);
                CanbusUtil.updateValue(135, c >> 2 & 1);
                CanbusUtil.updateValue(136, c >> 1 & 1);
                CanbusUtil.updateValue(137, c >> 0 & 1);
                CanbusUtil.updateValue(138, d >> 6 & 3);
                CanbusUtil.updateValue(139, d >> 5 & 1);
                CanbusUtil.updateValue(140, d >> 4 & 1);
                CanbusUtil.updateValue(141, d >> 2 & 3);
                CanbusUtil.updateValue(158, f >> 4 & 1);
                CanbusUtil.updateValue(248, flag3);
                CanbusUtil.updateValue(249, flag2);
                CanbusUtil.updateValue(250, flag1);
                CanbusUtil.updateValue(251, flag0);
                int lastPos = offset + 8;
                CanbusUtil.updateValues(252, new int[]{data[lastPos] >> 7 & 1});
                CanbusUtil.updateValue(253, data[lastPos] >> 6 & 1);
                CanbusUtil.updateValue(254, data[lastPos] >> 5 & 1);
                return;
            }
            // Type 40 is a keyed value: the sub byte at offset + 2 selects one slot from 200 to
            // 242, assigned in ascending order of the listed sub codes, and offset + 3 is the
            // value. For example sub 16 writes slot 208; unlisted sub codes are ignored.
            case 40: {
                int value = data[offset + 3] & 255;
                switch (data[offset + 2] & 255) {
                    case 0:
                        CanbusUtil.updateValue(200, value);
                        return;
                    case 1:
                        CanbusUtil.updateValue(201, value);
                        return;
                    case 2:
                        CanbusUtil.updateValue(202, value);
                        return;
                    case 3:
                        CanbusUtil.updateValue(203, value);
                        return;
                    case 4:
                        CanbusUtil.updateValue(204, value);
                        return;
                    case 5:
                        CanbusUtil.updateValue(205, value);
                        return;
                    case 6:
                        CanbusUtil.updateValue(206, value);
                        return;
                    case 7:
                        CanbusUtil.updateValue(207, value);
                        return;
                    case 16:
                        CanbusUtil.updateValue(208, value);
                        return;
                    case 17:
                        CanbusUtil.updateValue(209, value);
                        return;
                    case 18:
                        CanbusUtil.updateValue(210, value);
                        return;
                    case 19:
                        CanbusUtil.updateValue(211, value);
                        return;
                    case 20:
                        CanbusUtil.updateValue(212, value);
                        return;
                    case 32:
                        CanbusUtil.updateValue(213, value);
                        return;
                    case 33:
                        CanbusUtil.updateValue(214, value);
                        return;
                    case 34:
                        CanbusUtil.updateValue(215, value);
                        return;
                    case 35:
                        CanbusUtil.updateValue(216, value);
                        return;
                    case 36:
                        CanbusUtil.updateValue(217, value);
                        return;
                    case 37:
                        CanbusUtil.updateValue(218, value);
                        return;
                    case 48:
                        CanbusUtil.updateValue(219, value);
                        return;
                    case 64:
                        CanbusUtil.updateValue(220, value);
                        return;
                    case 80:
                        CanbusUtil.updateValue(221, value);
                        return;
                    case 81:
                        CanbusUtil.updateValue(222, value);
                        return;
                    case 82:
                        CanbusUtil.updateValue(223, value);
                        return;
                    case 83:
                        CanbusUtil.updateValue(224, value);
                        return;
                    case 84:
                        CanbusUtil.updateValue(225, value);
                        return;
                    case 85:
                        CanbusUtil.updateValue(226, value);
                        return;
                    case 86:
                        CanbusUtil.updateValue(227, value);
                        return;
                    case 87:
                        CanbusUtil.updateValue(228, value);
                        return;
                    case 88:
                        CanbusUtil.updateValue(229, value);
                        return;
                    case 89:
                        CanbusUtil.updateValue(230, value);
                        return;
                    case 90:
                        CanbusUtil.updateValue(231, value);
                        return;
                    case 91:
                        CanbusUtil.updateValue(232, value);
                        return;
                    case 92:
                        CanbusUtil.updateValue(233, value);
                        return;
                    case 96:
                        CanbusUtil.updateValue(234, value);
                        return;
                    case 97:
                        CanbusUtil.updateValue(235, value);
                        return;
                    case 98:
                        CanbusUtil.updateValue(236, value);
                        return;
                    case 99:
                        CanbusUtil.updateValue(237, value);
                        return;
                    case 100:
                        CanbusUtil.updateValue(238, value);
                        return;
                    case 112:
                        CanbusUtil.updateValue(239, value);
                        return;
                    case 113:
                        CanbusUtil.updateValue(240, value);
                        return;
                    case 114:
                        CanbusUtil.updateValue(241, value);
                        return;
                    case 128:
                        CanbusUtil.updateValue(242, value);
                        return;
                    default:
                        return;
                }
            }
            // Type 41 passes two bytes to sendWheelKey unless suppressed is set. For lockStates
            // 59, 60 and 61 the bytes go in frame order with 19918; for all others they are
            // swapped, offset + 3 first, with 540.
            case 41: {
                int steerMode = CanBusState.lockState;
                if (steerMode != 59 && steerMode != 60 && steerMode != 61) {
                    byte lo = data[offset + 2];
                    byte hi = data[offset + 3];
                    if (!this.suppressed) {
                        CanbusUtil.sendWheelKey(hi, lo, true, 540);
                    }
                    return;
                }
                byte lo2 = data[offset + 2];
                byte hi2 = data[offset + 3];
                if (!this.suppressed) {
                    CanbusUtil.sendWheelKey(lo2, hi2, true, 19918);
                }
                return;
            }
            // Type 42 carries a bit map over the bytes at offset + 2 to + 17. Each read bit is
            // compared with bitState[group][bit]; a change is stored and reported to the widget
            // callbacks under 111 as {group, bit} when set or {group, -1} when cleared. Only the
            // listed bits are read: group 0 skips bit 0, for example, and group 13 reads bits 3, 6
            // and 7.
            case 42: {
                byte g1 = data[offset + 2];
                // Example: 0x06 at offset + 2 after a frame with 0 there reports {0, 1} and {0,
                // 2}; a later 0x04 reports only {0, -1} because bit 2 did not change.
                int bit0 = (g1 >> 1) & 1;
                if (this.bitState[0][1] != bit0) {
                    this.bitState[0][1] = bit0;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{0, bit0 == 0 ? -1 : 1});
                }
                int bit1 = (g1 >> 2) & 1;
                if (this.bitState[0][2] != bit1) {
                    this.bitState[0][2] = bit1;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{0, bit1 == 0 ? -1 : 2});
                }
                int bit2 = (g1 >> 3) & 1;
                if (this.bitState[0][3] != bit2) {
                    this.bitState[0][3] = bit2;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{0, bit2 == 0 ? -1 : 3});
                }
                int bit3 = (g1 >> 4) & 1;
                if (this.bitState[0][4] != bit3) {
                    this.bitState[0][4] = bit3;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{0, bit3 == 0 ? -1 : 4});
                }
                int bit4 = (g1 >> 5) & 1;
                if (this.bitState[0][5] != bit4) {
                    this.bitState[0][5] = bit4;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{0, bit4 == 0 ? -1 : 5});
                }
                int bit6 = (g1 >> 6) & 1;
                if (this.bitState[0][6] != bit6) {
                    this.bitState[0][6] = bit6;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{0, bit6 == 0 ? -1 : 6});
                }
                int bit7 = (g1 >> 7) & 1;
                if (this.bitState[0][7] != bit7) {
                    this.bitState[0][7] = bit7;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{0, bit7 == 0 ? -1 : 7});
                }
                byte g2 = data[offset + 3];
                int bit10 = g2 & 1;
                if (this.bitState[1][0] != bit10) {
                    this.bitState[1][0] = bit10;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{1, bit10 == 0 ? -1 : 0});
                }
                int bit11 = (g2 >> 1) & 1;
                if (this.bitState[1][1] != bit11) {
                    this.bitState[1][1] = bit11;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{1, bit11 == 0 ? -1 : 1});
                }
                int bit12 = (g2 >> 2) & 1;
                if (this.bitState[1][2] != bit12) {
                    this.bitState[1][2] = bit12;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{1, bit12 == 0 ? -1 : 2});
                }
                int bit13 = (g2 >> 3) & 1;
                if (this.bitState[1][3] != bit13) {
                    this.bitState[1][3] = bit13;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{1, bit13 == 0 ? -1 : 3});
                }
                int bit14 = (g2 >> 4) & 1;
                if (this.bitState[1][4] != bit14) {
                    this.bitState[1][4] = bit14;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{1, bit14 == 0 ? -1 : 4});
                }
                int bit15 = (g2 >> 5) & 1;
                if (this.bitState[1][5] != bit15) {
                    this.bitState[1][5] = bit15;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{1, bit15 == 0 ? -1 : 5});
                }
                int bit16 = (g2 >> 6) & 1;
                if (this.bitState[1][6] != bit16) {
                    this.bitState[1][6] = bit16;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{1, bit16 == 0 ? -1 : 6});
                }
                byte g3 = data[offset + 4];
                int bit20 = g3 & 1;
                if (this.bitState[2][0] != bit20) {
                    this.bitState[2][0] = bit20;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{2, bit20 == 0 ? -1 : 0});
                }
                int bit21 = (g3 >> 1) & 1;
                if (this.bitState[2][1] != bit21) {
                    this.bitState[2][1] = bit21;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{2, bit21 == 0 ? -1 : 1});
                }
                int bit22 = (g3 >> 2) & 1;
                if (this.bitState[2][2] != bit22) {
                    this.bitState[2][2] = bit22;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{2, bit22 == 0 ? -1 : 2});
                }
                int bit23 = (g3 >> 3) & 1;
                if (this.bitState[2][3] != bit23) {
                    this.bitState[2][3] = bit23;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{2, bit23 == 0 ? -1 : 3});
                }
                int bit24 = (g3 >> 4) & 1;
                if (this.bitState[2][4] != bit24) {
                    this.bitState[2][4] = bit24;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{2, bit24 == 0 ? -1 : 4});
                }
                int bit25 = (g3 >> 5) & 1;
                if (this.bitState[2][5] != bit25) {
                    this.bitState[2][5] = bit25;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{2, bit25 == 0 ? -1 : 5});
                }
                int bit26 = (g3 >> 7) & 1;
                if (this.bitState[2][7] != bit26) {
                    this.bitState[2][7] = bit26;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{2, bit26 == 0 ? -1 : 7});
                }
                byte g4 = data[offset + 5];
                int bit30 = g4 & 1;
                if (this.bitState[3][0] != bit30) {
                    this.bitState[3][0] = bit30;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{3, bit30 == 0 ? -1 : 0});
                }
                int bit31 = (g4 >> 1) & 1;
                if (this.bitState[3][1] != bit31) {
                    this.bitState[3][1] = bit31;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{3, bit31 == 0 ? -1 : 1});
                }
                int bit32 = (g4 >> 2) & 1;
                if (this.bitState[3][2] != bit32) {
                    this.bitState[3][2] = bit32;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{3, bit32 == 0 ? -1 : 2});
                }
                int bit33 = (g4 >> 3) & 1;
                if (this.bitState[3][3] != bit33) {
                    this.bitState[3][3] = bit33;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{3, bit33 == 0 ? -1 : 3});
                }
                int bit34 = (g4 >> 4) & 1;
                if (this.bitState[3][4] != bit34) {
                    this.bitState[3][4] = bit34;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{3, bit34 == 0 ? -1 : 4});
                }
                int bit35 = (g4 >> 5) & 1;
                if (this.bitState[3][5] != bit35) {
                    this.bitState[3][5] = bit35;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{3, bit35 == 0 ? -1 : 5});
                }
                int bit36 = (g4 >> 6) & 1;
                if (this.bitState[3][6] != bit36) {
                    this.bitState[3][6] = bit36;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{3, bit36 == 0 ? -1 : 6});
                }
                int bit37 = (g4 >> 7) & 1;
                if (this.bitState[3][7] != bit37) {
                    this.bitState[3][7] = bit37;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{3, bit37 == 0 ? -1 : 7});
                }
                byte g5 = data[offset + 6];
                int bit40 = g5 & 1;
                if (this.bitState[4][0] != bit40) {
                    this.bitState[4][0] = bit40;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{4, bit40 == 0 ? -1 : 0});
                }
                int bit41 = (g5 >> 1) & 1;
                if (this.bitState[4][1] != bit41) {
                    this.bitState[4][1] = bit41;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{4, bit41 == 0 ? -1 : 1});
                }
                int bit42 = (g5 >> 2) & 1;
                if (this.bitState[4][2] != bit42) {
                    this.bitState[4][2] = bit42;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{4, bit42 == 0 ? -1 : 2});
                }
                int bit43 = (g5 >> 3) & 1;
                if (this.bitState[4][3] != bit43) {
                    this.bitState[4][3] = bit43;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{4, bit43 == 0 ? -1 : 3});
                }
                int bit44 = (g5 >> 4) & 1;
                if (this.bitState[4][4] != bit44) {
                    this.bitState[4][4] = bit44;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{4, bit44 == 0 ? -1 : 4});
                }
                int bit45 = (g5 >> 5) & 1;
                if (this.bitState[4][5] != bit45) {
                    this.bitState[4][5] = bit45;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{4, bit45 == 0 ? -1 : 5});
                }
                int bit46 = (g5 >> 6) & 1;
                if (this.bitState[4][6] != bit46) {
                    this.bitState[4][6] = bit46;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{4, bit46 == 0 ? -1 : 6});
                }
                int bit47 = (g5 >> 7) & 1;
                if (this.bitState[4][7] != bit47) {
                    this.bitState[4][7] = bit47;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{4, bit47 == 0 ? -1 : 7});
                }
                byte g6 = data[offset + 7];
                int bit50 = g6 & 1;
                if (this.bitState[5][0] != bit50) {
                    this.bitState[5][0] = bit50;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{5, bit50 == 0 ? -1 : 0});
                }
                int bit51 = (g6 >> 1) & 1;
                if (this.bitState[5][1] != bit51) {
                    this.bitState[5][1] = bit51;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{5, bit51 == 0 ? -1 : 1});
                }
                int bit52 = (g6 >> 2) & 1;
                if (this.bitState[5][2] != bit52) {
                    this.bitState[5][2] = bit52;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{5, bit52 == 0 ? -1 : 2});
                }
                int bit53 = (g6 >> 3) & 1;
                if (this.bitState[5][3] != bit53) {
                    this.bitState[5][3] = bit53;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{5, bit53 == 0 ? -1 : 3});
                }
                int bit54 = (g6 >> 4) & 1;
                if (this.bitState[5][4] != bit54) {
                    this.bitState[5][4] = bit54;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{5, bit54 == 0 ? -1 : 4});
                }
                int bit55 = (g6 >> 5) & 1;
                if (this.bitState[5][5] != bit55) {
                    this.bitState[5][5] = bit55;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{5, bit55 == 0 ? -1 : 5});
                }
                int bit56 = (g6 >> 6) & 1;
                if (this.bitState[5][6] != bit56) {
                    this.bitState[5][6] = bit56;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{5, bit56 == 0 ? -1 : 6});
                }
                int bit57 = (g6 >> 7) & 1;
                if (this.bitState[5][7] != bit57) {
                    this.bitState[5][7] = bit57;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{5, bit57 == 0 ? -1 : 7});
                }
                byte g7 = data[offset + 8];
                int bit60 = g7 & 1;
                if (this.bitState[6][0] != bit60) {
                    this.bitState[6][0] = bit60;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{6, bit60 == 0 ? -1 : 0});
                }
                int bit61 = (g7 >> 1) & 1;
                if (this.bitState[6][1] != bit61) {
                    this.bitState[6][1] = bit61;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{6, bit61 == 0 ? -1 : 1});
                }
                int bit62 = (g7 >> 2) & 1;
                if (this.bitState[6][2] != bit62) {
                    this.bitState[6][2] = bit62;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{6, bit62 == 0 ? -1 : 2});
                }
                int bit63 = (g7 >> 3) & 1;
                if (this.bitState[6][3] != bit63) {
                    this.bitState[6][3] = bit63;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{6, bit63 == 0 ? -1 : 3});
                }
                int bit64 = (g7 >> 4) & 1;
                if (this.bitState[6][4] != bit64) {
                    this.bitState[6][4] = bit64;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{6, bit64 == 0 ? -1 : 4});
                }
                int bit65 = (g7 >> 5) & 1;
                if (this.bitState[6][5] != bit65) {
                    this.bitState[6][5] = bit65;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{6, bit65 == 0 ? -1 : 5});
                }
                int bit66 = (g7 >> 6) & 1;
                if (this.bitState[6][6] != bit66) {
                    this.bitState[6][6] = bit66;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{6, bit66 == 0 ? -1 : 6});
                }
                int bit67 = (g7 >> 7) & 1;
                if (this.bitState[6][7] != bit67) {
                    this.bitState[6][7] = bit67;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{6, bit67 == 0 ? -1 : 7});
                }
                byte g8 = data[offset + 9];
                int bit70 = g8 & 1;
                if (this.bitState[7][0] != bit70) {
                    this.bitState[7][0] = bit70;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{7, bit70 == 0 ? -1 : 0});
                }
                int bit71 = (g8 >> 1) & 1;
                if (this.bitState[7][1] != bit71) {
                    this.bitState[7][1] = bit71;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{7, bit71 == 0 ? -1 : 1});
                }
                int bit72 = (g8 >> 2) & 1;
                if (this.bitState[7][2] != bit72) {
                    this.bitState[7][2] = bit72;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{7, bit72 == 0 ? -1 : 2});
                }
                int bit73 = (g8 >> 3) & 1;
                if (this.bitState[7][3] != bit73) {
                    this.bitState[7][3] = bit73;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{7, bit73 == 0 ? -1 : 3});
                }
                int bit74 = (g8 >> 4) & 1;
                if (this.bitState[7][4] != bit74) {
                    this.bitState[7][4] = bit74;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{7, bit74 == 0 ? -1 : 4});
                }
                int bit75 = (g8 >> 5) & 1;
                if (this.bitState[7][5] != bit75) {
                    this.bitState[7][5] = bit75;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{7, bit75 == 0 ? -1 : 5});
                }
                int bit76 = (g8 >> 6) & 1;
                if (this.bitState[7][6] != bit76) {
                    this.bitState[7][6] = bit76;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{7, bit76 == 0 ? -1 : 6});
                }
                int bit77 = (g8 >> 7) & 1;
                if (this.bitState[7][7] != bit77) {
                    this.bitState[7][7] = bit77;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{7, bit77 == 0 ? -1 : 7});
                }
                byte g9 = data[offset + 10];
                int bit80 = g9 & 1;
                if (this.bitState[8][0] != bit80) {
                    this.bitState[8][0] = bit80;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{8, bit80 == 0 ? -1 : 0});
                }
                int bit81 = (g9 >> 1) & 1;
                if (this.bitState[8][1] != bit81) {
                    this.bitState[8][1] = bit81;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{8, bit81 == 0 ? -1 : 1});
                }
                int bit82 = (g9 >> 2) & 1;
                if (this.bitState[8][2] != bit82) {
                    this.bitState[8][2] = bit82;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{8, bit82 == 0 ? -1 : 2});
                }
                int bit83 = (g9 >> 3) & 1;
                if (this.bitState[8][3] != bit83) {
                    this.bitState[8][3] = bit83;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{8, bit83 == 0 ? -1 : 3});
                }
                int bit84 = (g9 >> 4) & 1;
                if (this.bitState[8][4] != bit84) {
                    this.bitState[8][4] = bit84;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{8, bit84 == 0 ? -1 : 4});
                }
                int bit85 = (g9 >> 5) & 1;
                if (this.bitState[8][5] != bit85) {
                    this.bitState[8][5] = bit85;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{8, bit85 == 0 ? -1 : 5});
                }
                int bit86 = (g9 >> 6) & 1;
                if (this.bitState[8][6] != bit86) {
                    this.bitState[8][6] = bit86;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{8, bit86 == 0 ? -1 : 6});
                }
                int bit87 = (g9 >> 7) & 1;
                if (this.bitState[8][7] != bit87) {
                    this.bitState[8][7] = bit87;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{8, bit87 == 0 ? -1 : 7});
                }
                byte g10 = data[offset + 11];
                int bit90 = g10 & 1;
                if (this.bitState[9][0] != bit90) {
                    this.bitState[9][0] = bit90;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{9, bit90 == 0 ? -1 : 0});
                }
                int bit91 = (g10 >> 1) & 1;
                if (this.bitState[9][1] != bit91) {
                    this.bitState[9][1] = bit91;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{9, bit91 == 0 ? -1 : 1});
                }
                int bit92 = (g10 >> 2) & 1;
                if (this.bitState[9][2] != bit92) {
                    this.bitState[9][2] = bit92;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{9, bit92 == 0 ? -1 : 2});
                }
                int bit93 = (g10 >> 3) & 1;
                if (this.bitState[9][3] != bit93) {
                    this.bitState[9][3] = bit93;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{9, bit93 == 0 ? -1 : 3});
                }
                // Groups 10 and 14 use only bit 0 of their byte.
                int bit94 = data[offset + 12] & 1;
                if (this.bitState[10][0] != bit94) {
                    this.bitState[10][0] = bit94;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{10, bit94 == 0 ? -1 : 0});
                }
                byte g11 = data[offset + 13];
                int bit95 = g11 & 1;
                if (this.bitState[11][0] != bit95) {
                    this.bitState[11][0] = bit95;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{11, bit95 == 0 ? -1 : 0});
                }
                int bit96 = (g11 >> 1) & 1;
                if (this.bitState[11][1] != bit96) {
                    this.bitState[11][1] = bit96;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{11, bit96 == 0 ? -1 : 1});
                }
                byte g12 = data[offset + 14];
                int bit97 = g12 & 1;
                if (this.bitState[12][0] != bit97) {
                    this.bitState[12][0] = bit97;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{12, bit97 == 0 ? -1 : 0});
                }
                int bit98 = (g12 >> 1) & 1;
                if (this.bitState[12][1] != bit98) {
                    this.bitState[12][1] = bit98;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{12, bit98 == 0 ? -1 : 1});
                }
                byte g13 = data[offset + 15];
                int bit99 = (g13 >> 3) & 1;
                if (this.bitState[13][3] != bit99) {
                    this.bitState[13][3] = bit99;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{13, bit99 == 0 ? -1 : 3});
                }
                int bit100 = (g13 >> 6) & 1;
                if (this.bitState[13][6] != bit100) {
                    this.bitState[13][6] = bit100;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{13, bit100 == 0 ? -1 : 6});
                }
                int bit101 = (g13 >> 7) & 1;
                if (this.bitState[13][7] != bit101) {
                    this.bitState[13][7] = bit101;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{13, bit101 == 0 ? -1 : 7});
                }
                int bit102 = data[offset + 16] & 1;
                if (this.bitState[14][0] != bit102) {
                    this.bitState[14][0] = bit102;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{14, bit102 == 0 ? -1 : 0});
                }
                byte g14 = data[offset + 17];
                int bit103 = (g14 >> 5) & 1;
                if (this.bitState[15][5] != bit103) {
                    this.bitState[15][5] = bit103;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{15, bit103 == 0 ? -1 : 5});
                }
                int bit104 = (g14 >> 7) & 1;
                if (this.bitState[15][7] != bit104) {
                    this.bitState[15][7] = bit104;
                    ModuleCallbackList.update(CanBusState.widgetSlots, 111, new int[]{15, bit104 == 0 ? -1 : 7});
                }
                return;
            }
            // Types 48 and 64 show the payload as text, decoded with the platform default charset
            // since none is given; length - 2 leaves out the type and length bytes.
            case 48:
                CanbusUtil.showText(new String(data, offset + 2, length - 2));
                return;
            // Type 53 sends the signed 16-bit steering value with 12600, low byte first as read,
            // when enabled and not suppressed.
            case 53:
                if (CanBusState.isEnabled()) {
                    byte keyLo = data[offset + 2];
                    byte keyHi = data[offset + 3];
                    if (!this.suppressed) {
                        CanbusUtil.sendSteerAngleSigned16(keyLo, keyHi, true, 12600);
                    }
                }
                return;
            case 64:
                CanbusUtil.showText(new String(data, offset + 2, length - 2));
                return;
            // Type 80 forwards six payload bytes under 105 without masking, so bytes above 127
            // arrive as negative numbers.
            case 80: {
                int[] ch = new int[6];
                for (int ci = 0; ci < 6; ci++) {
                    ch[ci] = data[offset + 2 + ci];
                }
                ModuleCallbackList.update(CanBusState.widgetSlots, 105, ch);
                return;
            }
            // Type 81 reports bytes offset + 2, + 4 and + 5 under 99, then decodes the rest from
            // offset + 6 as big-endian 16-bit characters up to the last frame byte and sends that
            // text under 100 with bytes offset + 2, + 3 and + 4. Bytes 0x00, 0x41 decode to 'A';
            // an odd count of text bytes leaves the last one unread.
            case 81: {
                int[] iArr = new int[3];
                int firstPos = offset + 2;
                iArr[0] = data[firstPos] & 255;
                int thirdPos = offset + 4;
                iArr[1] = data[thirdPos] & 255;
                iArr[2] = data[offset + 5] & 255;
                ModuleCallbackList.update(CanBusState.widgetSlots, 99, iArr);
                // An exception while building or sending the text is printed and dropped; the 99
                // update has already gone out.
                try {
                    StringBuilder sb = new StringBuilder();
                    int end = offset + length - 1;
                    for (int di = offset + 6; di < end; di += 2) {
                        // The high byte is signed, so 0x80 or more sign-extends, but the char cast
                        // keeps only the low 16 bits and the character still comes out right.
                        sb.append((char) (data[di + 1] & 255 | data[di] << 8));
                    }
                    CanbusUtil.sendIntArrayString(100,
                            new int[]{data[firstPos] & 255, data[offset + 3] & 255, data[thirdPos] & 255},
                            sb.toString());
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                return;
            }
            // Type 82 folds hours, minutes and seconds into seconds: 1, 2, 3 gives 3723.
            case 82:
                CanbusUtil.updateValue(101, ((data[offset + 2] & 255) * 60 + data[offset + 3]) * 60 + data[offset + 4]);
                return;
            // Type 83 uses minutes and seconds from offset + 3 and + 4; offset + 2 is not read. 2,
            // 30 gives 150.
            case 83:
                CanbusUtil.updateValue(106, data[offset + 3] * 60 + data[offset + 4]);
                return;
            // Type 85 is the climate status for lockStates 41 to 44 and 51 to 54. The two
            // temperature bytes go to slots 27 and 28, the fan byte's low nibble is the level and
            // its high nibble sets three airflow flags, then seat, flag and outside temperature
            // bytes follow.
            case 85: {
                int state = CanBusState.lockState;
                if (state == 51 || state == 52 || state == 53 || state == 54 || state == 41 || state == 42
                        || state == 43 || state == 44) {
                    byte leftTemp = data[offset + 2];
                    byte rightTemp = data[offset + 3];
                    byte fan = data[offset + 4];
                    byte flags = data[offset + 6];
                    byte extra = data[offset + 7];
                    int left = leftTemp & 255;
                    // 16 and 80 are checked before the raw store, so only those two bytes become
                    // the markers -2 and -3; byte 44 is stored as 44.
                    if (left != 16) {
                        if (left != 80) {
                            CanbusUtil.updateValue(27, left);
                        } else {
                            CanbusUtil.updateValue(27, -3);
                        }
                    } else {
                        CanbusUtil.updateValue(27, -2);
                    }
                    int right = rightTemp & 255;
                    if (right != 16) {
                        if (right != 80) {
                            CanbusUtil.updateValue(28, right);
                        } else {
                            CanbusUtil.updateValue(28, -3);
                        }
                    } else {
                        CanbusUtil.updateValue(28, -2);
                    }
                    int fanLevel = fan & 15;
                    CanbusUtil.updateValue(21, fanLevel & 255);
                    int body;
                    int head;
                    int feet;
                    // Slots 19, 20 and 18 (body, head, feet) per nibble: 1 gives 1, 0, 0; 2 gives
                    // 1, 1, 0; 3 gives 0, 1, 0; 4 gives 0, 1, 1; 5 gives 1, 0, 1; 6 gives 0, 0, 1;
                    // 7 gives 1, 1, 1; 0 and 8 to 15 give all zeros.
                    switch (fan >> 4 & 15) {
                        case 1:
                            head = 0;
                            feet = 0;
                            body = 1;
                            break;
                        case 2:
                            feet = 0;
                            body = 1;
                            head = 1;
                            break;
                        case 3:
                            body = 0;
                            feet = 0;
                            head = 1;
                            break;
                        case 4:
                            body = 0;
                            head = 1;
                            feet = head;
                            break;
                        case 5:
                            head = 0;
                            body = 1;
                            feet = 1;
                            break;
                        case 6:
                            body = 0;
                            head = 0;
                            feet = 1;
                            break;
                        case 7:
                            body = 1;
                            head = body;
                            feet = head;
                            break;
                        default:
                            body = 0;
                            head = body;
                            feet = head;
                            break;
                    }
                    CanbusUtil.updateValue(19, body);
                    CanbusUtil.updateValue(20, head);
                    CanbusUtil.updateValue(18, feet);
                    // The byte at offset + 5 holds four 2-bit fields: bits 0-1 to slot 29, 4-5 to
                    // 30, 2-3 to 31 and 6-7 to 32.
                    int seatPos = offset + 5;
                    CanbusUtil.updateValues(29, new int[]{data[seatPos] >> 0 & 3});
                    CanbusUtil.updateValue(30, data[seatPos] >> 4 & 3);
                    CanbusUtil.updateValue(31, data[seatPos] >> 2 & 3);
                    CanbusUtil.updateValue(32, data[seatPos] >> 6 & 3);
                    CanbusUtil.updateValue(13, flags >> 0 & 1);
                    CanbusUtil.updateValue(11, flags >> 1 & 1);
                    CanbusUtil.updateValue(14, flags >> 2 & 1);
                    CanbusUtil.updateValue(53, flags >> 4 & 1);
                    CanbusUtil.updateValue(15, flags >> 7 & 1);
                    CanbusUtil.updateValue(16, flags >> 6 & 1);
                    CanbusUtil.updateValue(65, flags >> 5 & 1);
                    CanbusUtil.updateValue(12, extra >> 0 & 3);
                    // Outside temperature is byte offset + 9 times 10 plus 600, so 40 gives 1000;
                    // unlike type 33 there is no sign handling and no second formula.
                    HandlerMain.tempOut((data[offset + 9] & 255) * 10 + 600);
                }
                return;
            }
            // Type 96 writes slot 104 only when the sub byte is 1.
            case 96:
                if (data[offset + 2] == 1) {
                    CanbusUtil.updateValue(104, data[offset + 3] & 255);
                }
                return;
            // Type 97 writes the low seven bits to slot 125 and the top bit to 127; 0x85 gives 5
            // and 1.
            case 97: {
                int pos = offset + 2;
                CanbusUtil.updateValues(125, new int[]{data[pos] & 127});
                CanbusUtil.updateValue(127, (data[pos] >> 7) & 1);
                CanbusUtil.updateValue(126, data[offset + 3] & 255);
                return;
            }
            // Type 98 splits bytes into nibbles, high nibble first: 0x3A at offset + 2 writes 3 to
            // slot 159 and 10 to 160. Bits 7 and 6 of offset + 5 and two whole bytes follow.
            case 98: {
                int pos2 = offset + 2;
                CanbusUtil.updateValues(159, new int[]{(data[pos2] >> 4) & 15});
                CanbusUtil.updateValue(160, (data[pos2] >> 0) & 15);
                int pos3 = offset + 3;
                CanbusUtil.updateValues(161, new int[]{(data[pos3] >> 4) & 15});
                CanbusUtil.updateValue(162, (data[pos3] >> 0) & 15);
                int pos4 = offset + 4;
                CanbusUtil.updateValues(163, new int[]{(data[pos4] >> 4) & 15});
                CanbusUtil.updateValue(164, (data[pos4] >> 0) & 15);
                int pos5 = offset + 5;
                CanbusUtil.updateValues(165, new int[]{(data[pos5] >> 7) & 1});
                CanbusUtil.updateValue(197, (data[pos5] >> 6) & 1);
                CanbusUtil.updateValue(166, (data[offset + 6] >> 0) & 255);
                CanbusUtil.updateValue(255, (data[offset + 7] >> 0) & 255);
                return;
            }
            // Type 99 packs big-endian numbers: offset + 2 to + 4 form a 24-bit value, so 0x01,
            // 0x86, 0xA0 gives 100000, and + 5, + 6 a 16-bit one; single bytes and two nibble
            // pairs follow.
            case 99: {
                CanbusUtil.updateValue(142, ((data[offset + 2] << 16) & 0xff0000) | ((data[offset + 3] << 8) & 0xff00)
                        | (data[offset + 4] & 255));
                CanbusUtil.updateValue(143, ((data[offset + 5] << 8) & 0xff00) | (data[offset + 6] & 255));
                CanbusUtil.updateValue(144, data[offset + 7] & 255);
                CanbusUtil.updateValue(145, data[offset + 8] & 255);
                CanbusUtil.updateValue(146, data[offset + 9] & 255);
                CanbusUtil.updateValue(147, data[offset + 10] & 255);
                CanbusUtil.updateValue(148, data[offset + 11] & 255);
                CanbusUtil.updateValue(149, data[offset + 12] & 255);
                CanbusUtil.updateValue(154, data[offset + 13] & 255);
                CanbusUtil.updateValue(155, data[offset + 14] & 255);
                CanbusUtil.updateValue(156, data[offset + 15] & 255);
                CanbusUtil.updateValue(157, data[offset + 16] & 255);
                int pos17 = offset + 17;
                CanbusUtil.updateValues(150, new int[]{(data[pos17] >> 4) & 15});
                CanbusUtil.updateValue(151, (data[pos17] >> 0) & 15);
                int pos18 = offset + 18;
                CanbusUtil.updateValues(152, new int[]{(data[pos18] >> 4) & 15});
                CanbusUtil.updateValue(153, (data[pos18] >> 0) & 15);
                return;
            }
            // Type 100 carries the seat byte at offset + 2, then nibble and 2-bit fields for slots
            // 170 to 179.
            case 100: {
                int seatPos = offset + 2;
                CanbusUtil.updateValues(167, new int[]{(data[seatPos] >> 7) & 1});
                CanbusUtil.updateValue(168, (data[seatPos] >> 5) & 3);
                CanbusUtil.updateValue(169, (data[seatPos] >> 3) & 3);
                // When heat or vent changed since the last frame, both at zero sends key 6 if the
                // seat info activity is on top, and any nonzero value opens it. Unchanged values
                // do nothing, so the screen is not reopened on every frame.
                if (this.lastSeatHeat != ((data[seatPos] >> 5) & 3) || this.lastSeatVent != ((data[seatPos] >> 3) & 3)) {
                    int heat = this.lastSeatHeat = (data[seatPos] >> 5) & 3;
                    int vent = this.lastSeatVent = (data[seatPos] >> 3) & 3;
                    if (heat == 0 && vent == 0) {
                        if (CanbusUtil.getTopActivity().equals("com.valdetra.carinfo.ford.FordCarSeatInfo")) {
                            CanbusKeys.sendKey(6, 0);
                            CanbusKeys.sendKey(6, 1);
                        }
                    } else {
                        openSeatInfoActivity();
                    }
                }
                int pos3 = offset + 3;
                CanbusUtil.updateValues(170, new int[]{(data[pos3] >> 4) & 15});
                CanbusUtil.updateValue(171, (data[pos3] >> 0) & 15);
                int pos4 = offset + 4;
                CanbusUtil.updateValues(172, new int[]{(data[pos4] >> 4) & 15});
                CanbusUtil.updateValue(173, (data[pos4] >> 2) & 3);
                CanbusUtil.updateValue(174, (data[pos4] >> 0) & 3);
                int pos5 = offset + 5;
                CanbusUtil.updateValues(175, new int[]{(data[pos5] >> 4) & 15});
                CanbusUtil.updateValue(176, (data[pos5] >> 0) & 15);
                int pos6 = offset + 6;
                CanbusUtil.updateValues(177, new int[]{(data[pos6] >> 4) & 15});
                CanbusUtil.updateValue(178, (data[pos6] >> 2) & 3);
                CanbusUtil.updateValue(179, (data[pos6] >> 0) & 3);
                return;
            }
            // Type 101 stores the mode byte in slot 180 and climateMode. Mode 1 writes slots 181,
            // 198 and 182 and then also 189 and 190 from the same bytes; mode 2 writes only 189
            // and 190; any other mode stops after slot 180.
            case 101: {
                int modePos = offset + 2;
                CanbusUtil.updateValues(180, new int[]{data[modePos] & 255});
                this.climateMode = data[modePos] & 255;
                int mode = data[modePos] & 255;
                if (mode != 1) {
                    if (mode != 2) {
                        return;
                    }
                } else {
                    CanbusUtil.updateValue(181, data[offset + 3] & 255);
                    CanbusUtil.updateValue(198, data[offset + 6] & 255);
                    CanbusUtil.updateValue(182, ((data[offset + 4] << 8) & 0xff00) | (data[offset + 5] & 255));
                }
                // Slot 189 is big-endian offset + 3, + 4 and slot 190 big-endian + 5, + 6: 0x01,
                // 0x2C gives 300.
                CanbusUtil.updateValue(189, ((data[offset + 3] << 8) & 0xff00) | (data[offset + 4] & 255));
                CanbusUtil.updateValues(190, new int[]{(data[offset + 6] & 255) | ((data[offset + 5] << 8) & 0xff00)});
                return;
            }
            // Type 102 holds two 24-bit big-endian values, offset + 2 to + 4 into slot 191 and + 5
            // to + 7 into slot 192.
            case 102:
                CanbusUtil.updateValue(191, ((data[offset + 2] << 16) & 0xff0000) | ((data[offset + 3] << 8) & 0xff00)
                        | (data[offset + 4] & 255));
                CanbusUtil.updateValues(192, new int[]{(data[offset + 7] & 255)
                        | ((data[offset + 5] << 16) & 0xff0000) | ((data[offset + 6] << 8) & 0xff00)});
                return;
            // Type 103 puts offset + 3 into slot 194 and seatLevel, which type-32 keys read, and
            // bits 7 and 6 of offset + 4 into slots 195 and 196.
            case 103: {
                CanbusUtil.updateValue(193, data[offset + 2] & 255);
                int levelPos = offset + 3;
                CanbusUtil.updateValues(194, new int[]{data[levelPos] & 255});
                this.seatLevel = data[levelPos] & 255;
                int flagPos = offset + 4;
                CanbusUtil.updateValues(195, new int[]{(data[flagPos] >> 7) & 1});
                CanbusUtil.updateValue(196, (data[flagPos] >> 6) & 1);
                return;
            }
            // Type 104 is a text record: the length byte must be at least 3 and fit in the frame,
            // and bytes offset + 2 and + 3 must both be 1. offset + 4 picks text slots 183 to 188
            // for values 1 to 6, and the text is the next length - 3 bytes as ASCII; a length byte
            // of 8 gives 5 characters.
            case 104: {
                byte textLength = data[offset + 1];
                if (textLength < 3 || textLength + 2 > length) {
                    return;
                }
                if ((data[offset + 2] & 255) != 1 || data[offset + 3] != 1) {
                    return;
                }
                String text = new String(data, offset + 5, textLength - 3, Charset.forName("ascii"));
                switch (data[offset + 4] & 255) {
                    case 1:
                        CanbusUtil.updateText(183, text);
                        return;
                    case 2:
                        CanbusUtil.updateText(184, text);
                        return;
                    case 3:
                        CanbusUtil.updateText(185, text);
                        return;
                    case 4:
                        CanbusUtil.updateText(186, text);
                        return;
                    case 5:
                        CanbusUtil.updateText(187, text);
                        return;
                    case 6:
                        CanbusUtil.updateText(188, text);
                        return;
                    default:
                        return;
                }
            }
            // Type 105 writes bytes to slots 243, 245 and 246 and a 16-bit big-endian value to
            // 244.
            case 105:
                CanbusUtil.updateValue(243, data[offset + 2] & 255);
                CanbusUtil.updateValue(244, ((data[offset + 3] << 8) & 0xff00) | (data[offset + 4] & 255));
                CanbusUtil.updateValue(245, data[offset + 5] & 255);
                CanbusUtil.updateValue(246, data[offset + 6] & 255);
                return;
            // Type 106 is a 16-bit little-endian value: 0x10, 0x27 gives 10000.
            case 106:
                CanbusUtil.updateValue(113, (data[offset + 2] & 255) + ((data[offset + 3] << 8) & 0xff00));
                return;
            // Type 120 writes three signed bytes to slots 107 to 109.
            case 120:
                CanbusUtil.updateValue(107, data[offset + 2]);
                CanbusUtil.updateValue(108, data[offset + 3]);
                CanbusUtil.updateValue(109, data[offset + 4]);
                return;
            // Type 121 acts only when DataCanbus.sExistSync is nonzero. The raw byte goes to slot
            // 110, and for lockStates 68 and 69 openSyncActivity may bring the sync screen
            // forward.
            case 121:
                if (DataCanbus.sExistSync != 0) {
                    int syncPos = offset + 2;
                    CanbusUtil.updateValues(110, new int[]{data[syncPos]});
                    int steer = CanBusState.lockState;
                    if (steer == 68 || steer == 69) {
                        openSyncActivity(data[syncPos]);
                    }
                }
                return;
            // Type 125 sub-codes: 1 passes bits 3 and 4 of offset + 3 to a light handler, 3
            // reports a distance value and 8 forwards a wheel key; other sub-codes are ignored.
            case 125:
                switch (data[offset + 2] & 255) {
                    case 1: {
                        int lightPos = offset + 3;
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                            // The same two bits and a 0 go to CommandPackets.updateLightTimers
                            // when the persisted light property is 0, its default, and to
                            // applyLightStates for any other value.
                            CommandPackets.updateLightTimers((data[lightPos] >> 3) & 1, (data[lightPos] >> 4) & 1, 0);
                            return;
                        }
                        CommandPackets.applyLightStates((data[lightPos] >> 3) & 1, (data[lightPos] >> 4) & 1, 0);
                        return;
                    }
                    case 3: {
                        // Sub 3 divides a 16-bit little-endian value by 100 with integer division:
                        // 0x10, 0x27 (10000) gives 100, and 99 gives 0.
                        int high = (data[offset + 4] << 8) & 0xff00;
                        int mileage = ((data[offset + 3] & 255) | high) / 100;
                        CanbusUtil.updateValue(1031, mileage);
                        // The same value also goes straight to the widget callbacks under 1049 as
                        // {1, value}.
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{1, mileage}, null, null);
                        return;
                    }
                    // Sub 8 forwards without checking suppressed, then sets it, which blocks types
                    // 41 and 53 from then on.
                    case 8:
                        CanbusUtil.sendWheelKey(data[offset + 3], data[offset + 4], true, 540);
                        this.suppressed = true;
                        return;
                    default:
                        return;
                }
            // Type 126 action 1 opens the radio page and maps band bytes 1, 2, 17 and 18 to bands
            // 0, 1, 65536 and 65537, other band bytes changing nothing; action 2 opens the audio
            // player; 0 and other actions are ignored.
            case 126: {
                byte action = data[offset + 2];
                byte band = data[offset + 3];
                if (action == 0) {
                    return;
                }
                if (action == 1) {
                    JumpPage.radio();
                    if (band == 1) {
                        DataRadio.sCmd.band(0);
                    } else if (band == 2) {
                        DataRadio.sCmd.band(1);
                    } else if (band == 17) {
                        DataRadio.sCmd.band(65536);
                    } else if (band == 18) {
                        DataRadio.sCmd.band(65537);
                    }
                    return;
                }
                if (action == 2) {
                    JumpPage.audioPlayer();
                }
                return;
            }
            // Type 127 action 1 tunes to the little-endian frequency at offset + 3, + 4; 2 selects
            // a channel; 17 runs play, pause, stop or eject for values 0 to 3; 18 selects DVD
            // track value - 1, so value 1 is track 0.
            case 127: {
                byte action = data[offset + 2];
                int valuePos = offset + 3;
                byte value = data[valuePos];
                byte high = data[offset + 4];
                if (action == 1) {
                    DataRadio.sCmd.freq(1, (high & 255) << 8 | value & 255);
                } else if (action == 2) {
                    // The channel byte is masked, so values above 127 stay positive.
                    HandlerRadio.selectChannel(data[valuePos] & 255);
                } else if (action == 17) {
                    if (value == 0) {
                        DataDvd.sCmd.play();
                    } else if (value == 1) {
                        DataDvd.sCmd.pause();
                    } else if (value == 2) {
                        DataDvd.sCmd.stop();
                    } else if (value == 3) {
                        DataDvd.sCmd.eject();
                    }
                } else if (action == 18) {
                    DataDvd.sCmd.track(value - 1);
                }
                return;
            }
            default:
                return;
        }
    }

    /**
     * Undoes onInit: drops the mSph tick, cancels countdownTask in case an ACC-on event started
     * it, and removes every event and queue entry. climateOnTask and sourceOnTask are removed even
     * for lockStates that never registered them.
     */
    @Override
    public void onRelease() {
        this.mSph.removeTick();
        EventMain.NE_ACC_ON.removeNotify(this.flushTask);
        CanbusKeys.cancel(this.countdownTask);
        EqChannels.modeChannel.removeNotify(this.refreshTask);
        EqChannels.stateChannel.removeNotify(this.refreshTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(this.pollTaskA);
        EventRadio.NE_RADIO_BAND.removeNotify(this.pollTaskA);
        EventMain.NE_PLAY_TRACK.removeNotify(this.pollTaskB);
        EventMain.NE_PLAY_TIME.removeNotify(this.pollTaskB);
        EventMain.NE_APP_ID.removeNotify(this.pollTaskB);
        EventMain.NE_APP_ID.removeNotify(this.pollTaskA);
        EventMain.NE_ID3_TITLE.removeNotify(this.sendLeftTask);
        EventMain.NE_ID3_ARTIST.removeNotify(this.sendRightTask);
        CanbusUtil.removeFromQueueJ(this.sourceSwitchTask);
        CanbusUtil.removeFromQueueJ(this.pollTaskA);
        EventMain.NE_APP_ID.removeNotify(this.climateOnTask);
        EventMain.NE_APP_ID.removeNotify(this.sourceOnTask);
        CanbusUtil.removeFromQueueJ(this.timeSyncTask);
        EventUtil.NE_GPS_ANGLE.removeNotify(this.headingTask);
    }

    /**
     * Appends a serial chunk to rxBuffer and parses every complete frame. A frame is 0x2E, type,
     * length N, N payload bytes and a checksum equal to the byte sum of type, length and payload
     * XOR 255; each good frame goes to parseFrame without its start byte and is acknowledged with
     * one 0xFF byte. An incomplete frame is moved to index 0 and finished by a later call.
     */
    @Override
    public void onReceive(byte[] data) {
        // Every non-null chunk is logged as hex, empty ones included.
        if (data != null) {
            ObjApp.getMsgView().log(LogType.CANBUS,
                    "OBD Rcv--> " + Print.hex(data, 0, data.length));
        }
        if (data != null && data.length > 0) {
            // A chunk that would overflow the 1024-byte buffer discards everything held, including
            // a pending frame, before it is appended.
            if (this.rxLength + data.length > 1024) {
                this.rxLength = 0;
                this.rxStart = 0;
                this.frameEnd = 0;
            }
            // The chunk lands after the bytes still held from earlier calls.
            System.arraycopy(data, 0, this.rxBuffer, this.rxLength, data.length);
            this.rxLength += data.length;
            // Finish a frame left incomplete by the previous chunk
            if (this.frameEnd != 0) {
                // The pending frame starts at index 0, so frameEnd is also its checksum index;
                // while that is still past the data, return and wait for more.
                if (this.frameEnd >= this.rxLength) {
                    return;
                }
                // Sum from the type byte at index 1 up to the byte before the checksum; byte
                // arithmetic wraps modulo 256, which matches the low byte of sendObdFrame's int
                // sum.
                byte sum = this.rxBuffer[1];
                for (int i = 2; i < this.frameEnd; i++) {
                    sum += this.rxBuffer[i];
                }
                if ((byte) (sum ^ 255) == this.rxBuffer[this.frameEnd]) {
                    parseFrame(this.rxBuffer, 1, this.frameEnd - 1);
                    DataDev.SERIAL_OBD.write(new byte[]{-1});
                    this.rxStart = this.frameEnd + 1;
                } else {
                    // A bad checksum resumes the scan at index 1, just past the rejected start
                    // byte.
                    this.rxStart = 1;
                }
                this.frameEnd = 0;
            }
            // Scan for frames starting with 0x2E
            int limit = this.rxLength - 2;
            int start;
            // limit is rxLength - 2, so the length byte at start + 2 is always within the data;
            // when fewer bytes remain, they are kept for the next chunk.
            while (true) {
                start = this.rxStart;
                if (start >= limit) {
                    break;
                }
                if (this.rxBuffer[start] == 46) {
                    // Example: 2E 20 02 01 01 DB at start 0 gives frameEnd 0 + 2 + 3 = 5; the sum
                    // 0x20 + 0x02 + 0x01 + 0x01 = 0x24 XOR 0xFF is 0xDB, so parseFrame gets offset
                    // 1 and length 4: type 32, key code 1, state 1.
                    this.frameEnd = (this.rxBuffer[start + 2] & 255) + start + 3;
                    if (this.frameEnd >= this.rxLength) {
                        // The frame is cut off: keep frameEnd relative to its start and stop, with
                        // start still on the 0x2E so the compaction below moves it to index 0.
                        // With the start at 10, length byte 5 and 14 bytes held, frameEnd becomes
                        // 8 and the four held bytes move down; five more bytes complete it.
                        this.frameEnd = this.frameEnd - start;
                        break;
                    }
                    byte sum2 = this.rxBuffer[start + 1];
                    for (int i = start + 2; i < this.frameEnd; i++) {
                        sum2 += this.rxBuffer[i];
                    }
                    if ((byte) (sum2 ^ 255) == this.rxBuffer[this.frameEnd]) {
                        parseFrame(this.rxBuffer, this.rxStart + 1, this.frameEnd - this.rxStart - 1);
                        DataDev.SERIAL_OBD.write(new byte[]{-1});
                        // With the increment below, scanning resumes at frameEnd + 1, the byte
                        // after the checksum.
                        this.rxStart = this.frameEnd;
                    } else {
                        this.rxStart++;
                    }
                    this.frameEnd = 0;
                }
                this.rxStart++;
            }
            // Move the unprocessed rest to the start of the buffer
            if (start != 0) {
                // Only bytes from start on are kept; when none are left no copy is needed, and
                // rxStart returns to 0 because the kept data now begins there.
                this.rxLength = this.rxLength - start;
                if (this.rxLength != 0) {
                    System.arraycopy(this.rxBuffer, start, this.rxBuffer, 0, this.rxLength);
                }
                this.rxStart = 0;
            }
            return;
        }
        // A null or empty read sleeps 100 ms on the calling thread before returning.
        ToolkitApp.threadSleep(100L);
    }

    /**
     * Gives the smallest length parseFrame accepts for a type, one more than the highest offset
     * that type's branch reads. Types -128 and 125 depend on the sub byte, read only when length
     * exceeds 2; type 125 sub 3 reads offset + 4 and needs 5, while an unknown type needs only 1
     * and reaches parseFrame's empty default. A frame below the minimum is dropped whole; the text
     * of types 48, 64, 81 and 104 is bounded by the length itself.
     */
    private static int minFrameLength(byte[] data, int offset, int length) {
        int sub = length > 2 ? data[offset + 2] & 255 : -1;
        switch (data[offset]) {
            case -128:
                return (sub == 1 || sub == 2 || sub == 5) ? 5 : (sub == 3 ? 4 : 3);
            case 125:
                return sub == 1 ? 4 : ((sub == 3 || sub == 8) ? 5 : 3);
            case 48:
            case 64:
                return 2;
            case 121:
                return 3;
            case 32:
            case 40:
            case 41:
            case 53:
            case 96:
            case 97:
            case 106:
            case 126:
                return 4;
            case 82:
            case 83:
            case 103:
            case 104:
            case 120:
            case 127:
                return 5;
            case 81:
                return 6;
            case 100:
            case 101:
            case 105:
                return 7;
            case 80:
            case 98:
            case 102:
                return 8;
            case 36:
                return 9;
            case 34:
            case 35:
            case 85:
                return 10;
            case 33:
                return 11;
            case 42:
                return 18;
            case 99:
                return 19;
            default:
                return 1;
        }
    }

    /**
     * Routes the digit 0 to 9 from type-32 codes 32 to 41 by current app: apps 8 and 9 pass it to
     * HandlerMain.update, app 4 selects DVD track digit - 1 for digits above 0, app 1 selects
     * presets 1 to 6, app 2 presses Bluetooth key digit + 2, and apps 12 and 13 send 161 codes 13
     * to 22. Digit 3 gives Bluetooth key 5 or 161/16; other apps and out-of-range digits do
     * nothing.
     */
    public void handleSeatLevel(int ventLevel) {
        int app = DataMain.sAppId;
        if (app != 8 && app != 9) {
            if (app == 4 && ventLevel > 0) {
                DataDvd.sCmd.track(ventLevel - 1);
            } else if (app == 1 && ventLevel > 0 && ventLevel < 7) {
                HandlerRadio.selectChannel(ventLevel);
            } else if (app == 2) {
                switch (ventLevel) {
                    case 0:
                        DataBt.sCmd.key(2);
                        break;
                    case 1:
                        DataBt.sCmd.key(3);
                        break;
                    case 2:
                        DataBt.sCmd.key(4);
                        break;
                    case 3:
                        DataBt.sCmd.key(5);
                        break;
                    case 4:
                        DataBt.sCmd.key(6);
                        break;
                    case 5:
                        DataBt.sCmd.key(7);
                        break;
                    case 6:
                        DataBt.sCmd.key(8);
                        break;
                    case 7:
                        DataBt.sCmd.key(9);
                        break;
                    case 8:
                        DataBt.sCmd.key(10);
                        break;
                    case 9:
                        DataBt.sCmd.key(11);
                        break;
                    default:
                        break;
                }
            } else if (app == 12 || app == 13) {
                switch (ventLevel) {
                    case 0:
                        sendFrame(198, 161, 13);
                        break;
                    case 1:
                        sendFrame(198, 161, 14);
                        break;
                    case 2:
                        sendFrame(198, 161, 15);
                        break;
                    case 3:
                        sendFrame(198, 161, 16);
                        break;
                    case 4:
                        sendFrame(198, 161, 17);
                        break;
                    case 5:
                        sendFrame(198, 161, 18);
                        break;
                    case 6:
                        sendFrame(198, 161, 19);
                        break;
                    case 7:
                        sendFrame(198, 161, 20);
                        break;
                    case 8:
                        sendFrame(198, 161, 21);
                        break;
                    case 9:
                        sendFrame(198, 161, 22);
                        break;
                    default:
                        break;
                }
            }
        } else {
            HandlerMain.update(37, app, 8, ventLevel);
        }
    }

    /**
     * Sends a new callback the current value of one slot; indexes outside 0 to 255 are ignored.
     */
    @Override
    public void register(IModuleCallback request, int index, int flags) {
        if (index >= 0 && index < 256) {
            ModuleCallbackList.update(request, index, CanBusState.slotValues[index]);
        }
    }

    /**
     * Builds the 193-command frame for ID3 text: length byte 2 × chars + 5, the id, four zero
     * bytes, then each char as high byte and low byte. "Hi" with id 1 gives 227, 193, 9, 1, 0, 0,
     * 0, 0, 0, 72, 0, 105. A null string is sent as the placeholder text.
     */
    public final void sendDeviceName(byte id, String s) {
        if (s == null) {
            s = "Unknown";
        }
        int len = s.length();
        int[] data = new int[(len * 2) + 8];
        data[0] = 227;
        data[1] = 193;
        data[2] = (len * 2) + 5;
        data[3] = id;
        data[4] = 0;
        data[5] = 0;
        data[6] = 0;
        data[7] = 0;
        for (int index = 0; index < len; index++) {
            // Each char index yields two bytes, high byte first, matching the two bytes per char
            // counted in data[2].
            int codePoint = s.codePointAt(index);
            data[(index * 2) + 8] = (codePoint >> 8) & 255;
            data[(index * 2) + 9] = codePoint & 255;
        }
        ToolkitDev.writeMcu(data);
    }

    /**
     * Starts the seat info activity named in the intent as a new task (268435456 is
     * Intent.FLAG_ACTIVITY_NEW_TASK) unless it is already on top. Any exception, such as the
     * activity not being found, is printed and ignored.
     */
    public final void openSeatInfoActivity() {
        try {
            if (!CanbusUtil.getTopActivity().equals("com.valdetra.carinfo.ford.FordCarSeatInfo")) {
                Intent intent = new Intent();
                intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.ford.FordCarSeatInfo");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.setFlags(268435456);
                App.getInstance().startActivity(intent);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * For sync states 1, 3 and 4 it makes app 12 current, opens the sync screen by intent name
     * unless its activity is already on top, and sends 121/131 through cmd group 0; other states
     * do nothing.
     */
    public final void openSyncActivity(byte state) {
        if (state == 1 || state == 3 || state == 4) {
            if (DataMain.sAppId != 12) {
                DataMain.sCmd.appId(12);
            }
            if (!CanbusUtil.getTopActivity().equals("com.valdetra.carinfo.focus.FocusSyncBtActi")) {
                JumpPage.activityByIntentName("com.valdetra.canbus.sync");
            }
            dispatchCommand(121, 131);
        }
    }

    /**
     * Writes a two-byte payload to a command. After the fixed first byte 227, the third writeMcu
     * argument is the count of payload bytes, here and in the other writeMcu calls of this class.
     * Arguments are cut to their low 8 bits, so 198 and -58 select the same command.
     */
    public final void sendFrame(int arg1, int arg2, int arg3) {
        ToolkitDev.writeMcu(227, (byte) arg1, 2, (byte) arg2, (byte) arg3);
    }

    /**
     * Routes through cmd group 0, so cmd and val go out as the two payload bytes of a 144-command
     * frame.
     */
    public final void dispatchCommand(int cmd, int val) {
        cmd(0, new int[]{cmd, val}, null, null);
    }

    /**
     * Clamps to 0 or 1 and sends 163 with 24 - level, so 23 for 1 and 24 for 0; a request of 5
     * becomes 1 and goes out as 23. It then records mirrorLevel and slot 199, and countdownTask
     * calls it with the stored value after ACC on.
     */
    public final void setMirrorMode(int level) {
        if (level < 0) {
            level = 0;
        } else if (level > 1) {
            level = 1;
        }
        ToolkitDev.writeMcu(227, 198, 3, 163, (byte) (24 - level), 0);
        mirrorLevel = level;
        CanbusUtil.updateValue(199, level);
        int cached = this.mSph.get(1, 0);
        // Writes the store only on change, so repeating the same level causes no write.
        if (cached != mirrorLevel) {
            this.mSph.putDelay(1, mirrorLevel);
        }
    }

    /**
     * Clamps to 0 or 1 and sends sub-code 160 with that value and a 0; -3 becomes 0.
     */
    public final void setCameraPower(int val) {
        if (val < 0) {
            val = 0;
        } else if (val > 1) {
            val = 1;
        }
        ToolkitDev.writeMcu(227, 198, 3, 160, (byte) val, 0);
    }

    /**
     * Records the value without clamping or writing a frame: rearLevel, slot 247, and stored slot
     * 3 only when it differs.
     */
    public final void setRearSeat(int val) {
        rearLevel = val;
        CanbusUtil.updateValue(247, val);
        int cached = this.mSph.get(3, 0);
        if (cached != rearLevel) {
            this.mSph.putDelay(3, rearLevel);
        }
    }

    /**
     * Always returns null; this module answers no queries through get.
     */
    @Override
    public ModuleObject get(int index, int[] params, float[] floats, String[] strings) {
        return null;
    }

    public void onRefresh() {
    }

    // No file of the tree holds this; written from its callers (refreshTask runs the empty onRefresh;
    // which events these stand for is not shown).
    private static final class EqChannels {
        static final NotifyEvent modeChannel = new NotifyEvent();
        static final NotifyEvent stateChannel = new NotifyEvent();
    }
}
