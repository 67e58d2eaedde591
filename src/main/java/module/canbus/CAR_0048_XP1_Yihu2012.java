/*
 * Translates between a car's CAN frames and the head unit's media, radio, Bluetooth and key
 * handling. Incoming frames reach onHandle, which switches on the frame type byte at off and reads
 * fields from off+2 onward. It turns them into key actions, radar distances, door, climate and
 * setting codes through HandlerCanbus.update and ModuleCallbackList.update. Outgoing frames are
 * int arrays that start with 0xe3 and go out through ToolkitDev.writeMcu: source and media
 * display, volume, clock, ACC state and command replies. in() registers the notify and tick
 * Runnables that drive the outgoing side, and out() removes them. Key-hold state (TemCanKey,
 * Longtime), warning bits (mWarnStatus) and the ACC retry counter (Recvflag) are fields that live
 * across frames and ticks.
 */
package module.canbus;

import android.app.ActivityManager;
import android.content.res.Configuration;
import android.os.RemoteException;
import android.os.SystemProperties;

import app.App;
import app.ObjApp;
import app.ToolkitApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import java.util.Calendar;
import java.util.List;

import module.bt.DataBt;
import module.canbus.analysis.HandlerAnalysis;
import module.dvd.DataDvd;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.DataRadio;
import module.radio.EventRadio;
import module.radio.HandlerRadio;
import module.sound.DataSound;
import module.sound.EventSound;

import util.JumpPage;
import util.ModuleCallbackList;

public class CAR_0048_XP1_Yihu2012 extends CanbusBase {
    int group;
    int line;
    boolean isSameScreen;
    /**
     * Update codes for values this class publishes. register() replays only codes below
     * U_CARINFO_END, so this range is covered but U_CAR_SPEED and the settings codes from 113 up
     * are not.
     */
    public static final int U_SCREEN_ID = 98;
    public static final int U_SCREEN_ICON = 99;
    public static final int U_LINE_GROUP = 100;
    public static final int U_PLAY_TIME = 101;
    public static final int U_DISPLAY_MODE = 102;
    public static final int U_BT_STATE = 103;
    public static final int U_PARM_WARM = 104;
    public static final int U_LIST_INFO = 105;
    public static final int U_PHONE_TIME = 106;
    public static final int U_CUR_WORK_MODE = 107;
    public static final int U_MODE_STATE = 108;
    public static final int U_PHONE_STATE = 109;
    public static final int U_AUTO_REQUEST = 110;

    public static final int U_CAR_WARN = 111;

    /**
     * register checks UpdateCode < U_CARINFO_END (112), so U_CAR_WARN (111) is the highest code a
     * newly registered callback receives at once.
     */
    public static final int U_CARINFO_BEGIN = 98;
    public static final int U_CARINFO_END = 112;

    public static final int U_CAR_SPEED = 113;
    public static final int U_CAR_ENGINE_SPEED = 114;

    public static final int U_CARSET_TOWSYSTEM = 115;
    public static final int U_CARSET_INFORMATION = 116;
    public static final int U_CARSET_WARNING = 117;
    public static final int U_CARSET_BRIGHTNESS = 118;
    public static final int U_CARSET_UNIT = 119;
    public static final int U_CARSET_VOICEMODE = 120;
    public static final int U_CARSET_TURNLIGHT = 121;
    public static final int U_CARSET_INTERIORLIGHTING = 122;
    public static final int U_CARSET_TYREMONITOR = 123;
    public static final int U_CARSET_RAINSENSOR = 124;
    public static final int U_CNT_MAX = 125;

    public int sDisplayMode = -1;


    /**
     * 显示当前音源
     */
    private void CarDisSourceId() {
        // Payload is {0xC0, 2, source, mode}, picked from DataMain.sAppId. Case 4 depends on
        // DataDvd.sDeviceType, and a device type other than 1, 2 or 3 leaves both bytes at 0.
        int[] CarBuffer1 = new int[4];
        CarBuffer1[0] = 0xC0;
        CarBuffer1[1] = 2;
        switch (DataMain.sAppId) {
            case 1:
                CarBuffer1[2] = 1;
                CarBuffer1[3] = 1;
                break;
            case 2:
                CarBuffer1[2] = 5;
                CarBuffer1[3] = 64;
                break;
            case 6:
                CarBuffer1[2] = 3;
                CarBuffer1[3] = 48;
                break;
            case 4:
                if (DataDvd.sDeviceType == 1) {
                    CarBuffer1[2] = 2;
                    CarBuffer1[3] = 16;
                } else if (DataDvd.sDeviceType == 2) {
                    CarBuffer1[2] = 8;
                    CarBuffer1[3] = 16;
                } else if (DataDvd.sDeviceType == 3) {
                    CarBuffer1[2] = 9;
                    CarBuffer1[3] = 16;
                }
                break;
            case 5:
                CarBuffer1[2] = 7;
                CarBuffer1[3] = 48;
                break;
            case 7:
                // The char literal '\006' is the int 6.
                CarBuffer1[2] = '\006';
                CarBuffer1[3] = 18;
                break;
            default:
                // The char literal '\f' is form feed, the int 12. Any app id not listed, including
                // 12 and 13, takes this branch.
                CarBuffer1[2] = '\f';
                CarBuffer1[3] = 48;
                break;
        }

        // Frame is the 0xe3 prefix followed by the payload. The array is one longer than the
        // payload for that prefix.
        int[] data = new int[CarBuffer1.length + 1];
        data[0] = 0xe3;
        for (int t = 0; t < CarBuffer1.length; t++) {
            // The (byte) cast sign-extends bytes of 0x80 and above, so 0xC0 is stored as -64. The
            // other builders copy their payload unchanged.
            data[t + 1] = (byte) (CarBuffer1[t]);
        }
        ToolkitDev.writeMcu(data);
    }

    /**
     * 正常模式
     */
    private void CarDisNormal() {
        // Sends the source frame first, then the detail frame for that source. Runs from
        // mCarDisNormal when the radio frequency or band changes.
        CarDisSourceId();
        switch (DataMain.sAppId) {
            case 1:
                // Radio payload: {0xC2, 4, band code, freq low byte, freq high byte, channel}.
                // CarBuffer1 and data are declared in this case. Case 4 assigns them again because
                // they share the switch block's scope.
                int[] CarBuffer1 = new int[6];
                CarBuffer1[0] = 0xC2;
                CarBuffer1[1] = 0x04;
                // Band 0 gives 0x11, 1 gives 0x12, and 65536 to 65538 give 1 to 3. Any other band
                // leaves byte 2 at 0.
                switch (DataRadio.sBand) {
                    case 0:
                        CarBuffer1[2] = 0x11;
                        break;
                    case 1:
                        CarBuffer1[2] = 0x12;
                        break;
                    case 65536:
                        CarBuffer1[2] = 0x01;
                        break;
                    case 65537:
                        CarBuffer1[2] = 0x02;
                        break;
                    case 65538:
                        CarBuffer1[2] = 0x03;
                        break;
                }
                // Frequency is split little-endian. For example, sFreq 8750 (0x222E) becomes 0x2E
                // then 0x22. Bits above 16 are dropped.
                CarBuffer1[3] = DataRadio.sFreq & 0xff;
                CarBuffer1[4] = (DataRadio.sFreq >> 8) & 0xff;
                CarBuffer1[5] = DataRadio.sChannel & 0xff;
                // A channel of 0 is sent as 6.
                if (CarBuffer1[5] == 0) {
                    CarBuffer1[5] = 6;
                }
                int[] data = new int[CarBuffer1.length + 1];
                data[0] = 0xe3;
                for (int i = 0; i < CarBuffer1.length; i++) {
                    data[i + 1] = CarBuffer1[i];
                }
                ToolkitDev.writeMcu(data);
                break;
            case 4:
                // Disc payload: {0xC3, 6, total tracks, current track, 0, 0, minutes, seconds}.
                // Bytes 4 and 5 stay 0, and track values are not masked to a byte.
                CarBuffer1 = new int[8];
                CarBuffer1[0] = 0xC3;
                CarBuffer1[1] = 0x06;
                CarBuffer1[2] = DataDvd.sTotalTrack;
                CarBuffer1[3] = DataDvd.sPlayTrack;
                // sPlayTime is split into minutes and seconds. For example, 125 gives 2 and 5.
                CarBuffer1[6] = DataDvd.sPlayTime / 60;
                CarBuffer1[7] = DataDvd.sPlayTime % 60;
                data = new int[CarBuffer1.length + 1];
                data[0] = 0xe3;
                for (int i = 0; i < CarBuffer1.length; i++) {
                    data[i + 1] = CarBuffer1[i];
                }
                ToolkitDev.writeMcu(data);
                break;
            default:
                // For any other source, both detail frames go out with zeroed fields.
                ToolkitDev.writeMcu(0xe3, 0xC2, 0x04, 0x0, 0x0, 0x0, 0x0);
                ToolkitDev.writeMcu(0xe3, 0xC3, 0x06, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0);
                break;
        }
    }


    /**
     * 音量模式
     */
    private void CarDisVolume() {
        // Payload is {0xC4, 1, level}. Runs from mCarDisVolume on source volume or mute changes.
        int[] CarBuffer1 = new int[3];
        CarBuffer1[0] = 0xC4;
        CarBuffer1[1] = 0x01;

        CarBuffer1[2] = DataSound.sVolDst;
        // Caps the level at 30.
        if (DataSound.sVolDst > 30) {
            CarBuffer1[2] = 30;
        }
        // Bit 0x80 flags muted or zero volume. For example, sDstVol 40 with sMuteSrc 1 gives 30 |
        // 0x80 = 158.
        if (DataSound.sMuteSrc == 1 || DataSound.sVolDst == 0) {
            CarBuffer1[2] = CarBuffer1[2] | 0x80;
        }
        int[] data = new int[CarBuffer1.length + 1];
        data[0] = 0xe3;
        for (int i = 0; i < CarBuffer1.length; i++) {
            data[i + 1] = CarBuffer1[i];
        }
        ToolkitDev.writeMcu(data);
    }

    /**
     * 超声波计算
     */
    private int CarGetRadarDistance(int data) {
        // Maps a raw radar byte to a distance by integer division by 3. Raw 0 gives 15.
        int t1;
        if (data == 0) {
            t1 = 15;
        } else {
            // For example, raw 45 gives 15 and raw 30 gives 10. Raw 1 and 2 give 0, and the
            // callers then change 0 to 15 as well.
            t1 = ((data * 10) / 30);
        }
        return t1;
    }

    /**
     * 同步时间到车机
     */
    private void CarSetClock() {
        // Calendar months are zero-based, hence the +1. The year is passed as its last two digits
        // and the seconds byte is always 0.
        Calendar c = Calendar.getInstance();
        // Payload is {0x82, 6, year, month, day, hour, minute, 0}. Runs every second through
        // mCarSetClock, which in() registers only when DataCanbus.isAnalysisByServer() is true.
        int[] CarBuffer1 = new int[8];
        CarBuffer1[0] = 0x82;
        CarBuffer1[1] = 0x06;
        CarBuffer1[2] = c.get(Calendar.YEAR) % 100;
        CarBuffer1[3] = c.get(Calendar.MONTH) + 1;
        CarBuffer1[4] = c.get(Calendar.DAY_OF_MONTH);
        CarBuffer1[5] = c.get(Calendar.HOUR_OF_DAY);
        CarBuffer1[6] = c.get(Calendar.MINUTE);
        CarBuffer1[7] = 0x0;
        int[] data = new int[CarBuffer1.length + 1];
        data[0] = 0xe3;
        for (int i = 0; i < CarBuffer1.length; i++) {
            data[i + 1] = CarBuffer1[i];
        }
        ToolkitDev.writeMcu(data);
    }

    @Override
    public void onHandle(byte[] buffer, int off, int len) {
        int temperature;

        // buffer[off] selects the frame type. Byte off+1 is not read in any branch, and the fields
        // start at off+2.
        switch (buffer[off]) {
            case 0x20:
                // Stored in the state field before the key code is examined. The branches below
                // read it as the key-state byte, where the default branch treats 1 as press and 0
                // as release.
                state = buffer[off + 3];
                // Key code at off+2. A code with its own case never reaches the KeyCanKeyTable
                // lookup in the default branch.
                switch (buffer[off + 2]) {
                    case 0x03:
                        // These navigation keys act once, on state 0, and only when analysis is
                        // done by the server. App id 12 forwards them as a 0x90 request through
                        // sendRequestAuto, and app 1 and app 2 map them to radio or Bluetooth
                        // commands.
                        if (DataCanbus.isAnalysisByServer() && state == 0) {
                            if (DataMain.sAppId == 12) {
                                sendRequestAuto(0xA1, 9);
                            } else if (DataMain.sAppId == 2) {
                                DataBt.sCmd.key(1);
                            } else if (DataMain.sAppId == 1) {
                                DataRadio.sCmd.nextChannel();
                            } else {
                                HandlerMain.mcuKeyDown();
                            }
                        }
                        break;
                    case 0x04:
                        if (DataCanbus.isAnalysisByServer() && state == 0) {
                            if (DataMain.sAppId == 12) {
                                sendRequestAuto(0xA1, 8);
                            } else if (DataMain.sAppId == 1) {
                                DataRadio.sCmd.prevChannel();
                            } else if (DataMain.sAppId == 2) {
                                DataBt.sCmd.key(0);
                            } else {
                                HandlerMain.mcuKeyUp();
                            }
                        }
                        break;
                    case 0x0e:
                        if (DataCanbus.isAnalysisByServer() && state == 0) {
                            if (DataMain.sAppId == 12) {
                                sendRequestAuto(0xA1, 10);
                            } else if (DataMain.sAppId == 1) {
                                DataRadio.sCmd.freqUp();
                            } else {
                                HandlerMain.mcuKeyUp();
                            }
                        }
                        break;
                    case 0x0f:
                        if (DataCanbus.isAnalysisByServer() && state == 0) {
                            if (DataMain.sAppId == 12) {
                                sendRequestAuto(0xA1, 11);
                            } else if (DataMain.sAppId == 1) {
                                DataRadio.sCmd.freqDown();
                            } else {
                                HandlerMain.mcuKeyDown();
                            }
                        }
                        break;
                    case 0x10:
                        if (DataCanbus.isAnalysisByServer() && state == 0) {
                            if (DataMain.sAppId == 12) {
                                sendRequestAuto(0xA1, 25);
                            } else if (DataMain.sAppId == 1) {
                                DataRadio.sCmd.prevChannel();
                            } else {
                                HandlerMain.mcuKeyLeft();
                            }
                        }
                        break;
                    case 0x11:
                        if (DataCanbus.isAnalysisByServer() && state == 0) {
                            if (DataMain.sAppId == 12) {
                                sendRequestAuto(0xA1, 26);
                            } else if (DataMain.sAppId == 1) {
                                DataRadio.sCmd.nextChannel();
                            } else {
                                HandlerMain.mcuKeyRight();
                            }
                        }
                        break;
                    case 0x20:
                    case 0x21:
                    case 0x22:
                    case 0x23:
                    case 0x24:
                    case 0x25:
                    case 0x26:
                    case 0x27:
                    case 0x28:
                    case 0x29:
                        // Digit keys 0x20 to 0x29 become 0 to 9. For example, 0x23 calls
                        // handleNum(3).
                        if (state == 0) {
                            this.handleNum((buffer[off + 2] & 0xff) - 0x20);
                        }
                        break;

                    // On state 0, Bluetooth gets key 13, or apps 12 and 13 get command 0x17. Other
                    // apps ignore the key.
                    case 0x2a:
                        if (DataMain.sAppId == 2) {
                            if (state == 0) {
                                DataBt.sCmd.key(13);
                            }
                        } else if (DataMain.sAppId == 12 || DataMain.sAppId == 13) {
                            if (state == 0) {
                                sendCmd(0xc6, 0xa1, 0x17);
                            }
                        }
                        break;
                    case 0x2b:
                        if (DataMain.sAppId == 2) {
                            if (state == 0) {
                                DataBt.sCmd.key(14);
                            }
                        } else if (DataMain.sAppId == 12 || DataMain.sAppId == 13) {
                            if (state == 0) {
                                sendCmd(0xc6, 0xa1, 0x18);
                            }
                        }
                        break;
                    // These four keys do not check state, so each frame with the code, press or
                    // release, sends the command or moves the focus.
                    case 0x49:
                        if (DataCanbus.isAnalysisByServer()) {
                            if (DataMain.sAppId == 12 || DataMain.sAppId == 13) {
                                ToolkitDev.writeMcu(0xe3, 0xc6, 0x02, 0xa1, 0x19);
                            } else {
                                HandlerMain.mcuKeyLeft();
                            }
                        }
                        break;
                    case 0x4a:
                        if (DataCanbus.isAnalysisByServer()) {
                            if (DataMain.sAppId == 12 || DataMain.sAppId == 13) {
                                ToolkitDev.writeMcu(0xe3, 0xc6, 0x02, 0xa1, 0x1a);
                            } else {
                                HandlerMain.mcuKeyRight();
                            }
                        }
                        break;
                    case 0x4b:
                        if (DataCanbus.isAnalysisByServer()) {
                            if (DataMain.sAppId == 12 || DataMain.sAppId == 13) {
                                ToolkitDev.writeMcu(0xe3, 0xc6, 0x02, 0xa1, 0x0a);
                            } else {
                                HandlerMain.mcuKeyUp();
                            }
                        }
                        break;
                    case 0x4c:
                        if (DataCanbus.isAnalysisByServer()) {
                            if (DataMain.sAppId == 12 || DataMain.sAppId == 13) {
                                ToolkitDev.writeMcu(0xe3, 0xc6, 0x02, 0xa1, 0x0b);
                            } else {
                                HandlerMain.mcuKeyDown();
                            }
                        }
                        break;
                    // On app 12, 0x52 sends on every frame regardless of state, while 0x53 sends
                    // only on state 0. Other apps get key event 3 or 4: second argument 0 when
                    // state is non-zero and 1 when it is 0.
                    case 0x52:
                        if (DataCanbus.isAnalysisByServer()) {
                            if (DataMain.sAppId == 12) {
                                ToolkitDev.writeMcu(0xe3, 0xc6, 0x02, 0xa1, 0x09);
                            } else {
                                if (state != 0) {
                                    HandlerAnalysis.keyEvent(3, 0);
                                } else {
                                    HandlerAnalysis.keyEvent(3, 1);

                                }
                            }

                        }
                        break;
                    case 0x53:
                        if (DataCanbus.isAnalysisByServer()) {
                            if (DataMain.sAppId == 12) {
                                if (state == 0) {
                                    ToolkitDev.writeMcu(0xe3, 0xc6, 0x02, 0xa1, 0x09);
                                }
                            } else {
                                if (state != 0) {
                                    HandlerAnalysis.keyEvent(4, 0);
                                } else {
                                    HandlerAnalysis.keyEvent(4, 1);
                                }
                            }
                        }
                        break;
                    // Sends key event 29 as press or release, then falls through into the 0x12
                    // handling. On state 0 this also runs the app-specific confirm action.
                    case 0x48:
                        if (DataCanbus.isAnalysisByServer()) {
                            if (state != 0) {
                                HandlerAnalysis.keyEvent(29, 0);
                            } else {
                                HandlerAnalysis.keyEvent(29, 1);
                            }
                        }
                        // 继续执行下面的确认键处理
                    case 0x12:
                        // For app 1, the confirm key runs seekUp rather than entering.
                        if (DataCanbus.isAnalysisByServer() && state == 0) {
                            if (DataMain.sAppId == 12) {
                                sendRequestAuto(0xa1, 0xa);
                            } else if (DataMain.sAppId == 1) {
                                DataRadio.sCmd.seekUp();
                            } else {
                                HandlerMain.mcuKeyEnter();
                            }
                        }
                        break;
                    // Only on the radio source (app 1) and on state 0. It calls rdsTaEnable(2).
                    case 0x56:
                        if (state == 0 && DataMain.sAppId == 1) {
                            DataRadio.sCmd.rdsTaEnable(2);
                        }
                        break;
                    // This and the page keys below check neither state nor server analysis, so a
                    // press frame and a release frame each trigger the jump.
                    case 0x3D:
                        //time
                        JumpPage.timeSetting();
                        break;
                    // When analysis is by the server, sends key event 21 as press or release.
                    // Otherwise it opens the radio page on every frame.
                    case 0x34:
                        if (DataCanbus.isAnalysisByServer()) {
                            if (state != 0) {
                                HandlerAnalysis.keyEvent(21, 0);
                            } else {
                                HandlerAnalysis.keyEvent(21, 1);
                            }
                        } else {
                            JumpPage.radio();
                        }
                        break;
                    case 0x35:
                        //CD
                        JumpPage.dvd();
                        break;
                    case 0x37:
                        ToolkitApp.keyHome();
                        break;
                    case 0x39:
                        //电话
                        JumpPage.btPageDialByKey();
                        break;
                    case 0x38:
                        JumpPage.audioPlayer();
                        break;
                    case 0x36:
                        JumpPage.aux();
                        break;
                    case 0x5c:
                        // These keys act only while com.valdetra.canbus is the top app, and only when
                        // state is 0.
                        if (state == 0 && JumpPage.topApp().equals("com.valdetra.canbus")) {
                            sendCmd(0xc6, 0xa1, 0x1c);
                        }
                        break;
                    case 0x5d:
                        if (state == 0 && JumpPage.topApp().equals("com.valdetra.canbus")) {
                            sendCmd(0xc6, 0xa1, 0x1d);
                        }
                        break;
                    case 0x5e:
                        if (state == 0 && JumpPage.topApp().equals("com.valdetra.canbus")) {
                            sendCmd(0xc6, 0xa1, 0x1e);
                        }
                        break;
                    case 0x5f:
                        if (state == 0 && JumpPage.topApp().equals("com.valdetra.canbus")) {
                            sendCmd(0xc6, 0xa1, 0x1f);
                        }
                        break;
                    // Codes without their own case are looked up in KeyCanKeyTable and turned into
                    // a press and release pair of HandlerAnalysis key events. Only when analysis
                    // is done by the server.
                    default:
                        if (DataCanbus.isAnalysisByServer()) {
                            byte B0 = buffer[off + 2];//键码
                            byte B1 = buffer[off + 3];

                            // CanKey keeps the unsigned code, so a signed byte such as -16 matches
                            // the table row 240.
                            CanKey = B0 & 0xff;
                            int i;
                            // The first matching row wins. i ends at KeyCanKeyTable.length when
                            // there is no match, and TemCanKey keeps its previous value.
                            for (i = 0; i < KeyCanKeyTable.length; i++) {
                                if (CanKey == KeyCanKeyTable[i][0]) {
                                    if (CanKey != 0) {
                                        TemCanKey = i;
                                    }
                                    break;
                                }
                            }
                            // State 1 is a press. Only the first press frame sends an event while
                            // Longtime is non-zero. Longtime goes back to 0 after the long-press
                            // tick has run six more times, and then the next press frame sends
                            // another press event.
                            if ((B1 & 0xff) == 1) {
                                if (i < KeyCanKeyTable.length) {
                                    if (Longtime == 0) {
                                        Longtime++;
                                        //单击
                                        HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                                        HandlerAnalysis.add100msTick(CONTROL_BUTTOM_LONG);
                                    }
                                }
                            } else if ((B1 & 0xff) == 0) {
                                // The release uses the row remembered in TemCanKey, not a fresh
                                // lookup. With TemCanKey at 255 (no key held), nothing is sent.
                                if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 255) {
                                    //抬起
                                    HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                                    HandlerAnalysis.remove100msTick(CONTROL_BUTTOM_LONG);
                                    Longtime = 0;
                                }
                                // Cleared after any release frame, so a second release without a
                                // press sends nothing.
                                TemCanKey = 255;
                            }
                        }
                        break;
                }
                break;
            // Rear radar: four bytes for left, middle-left, middle-right and right. A result of 0,
            // from raw 0 to 2, is shown as 15.
            case 0x22:
                if (DataCanbus.isAnalysisByServer()) {
                    byte B0 = buffer[off + 2];
                    byte B1 = buffer[off + 3];
                    byte B2 = buffer[off + 4];
                    byte B3 = buffer[off + 5];
                    // For example, raw 0x1E (30) gives 10 for radarRl.
                    temperature = CarGetRadarDistance(B0 & 0xFF);
                    if (temperature == 0) {
                        temperature = 15;
                    }
                    HandlerMain.radarRl(temperature);
                    temperature = CarGetRadarDistance(B1 & 0xFF);
                    if (temperature == 0) {
                        temperature = 15;
                    }
                    HandlerMain.radarRml(temperature);
                    temperature = CarGetRadarDistance(B2 & 0xFF);
                    if (temperature == 0) {
                        temperature = 15;
                    }
                    HandlerMain.radarRmr(temperature);
                    temperature = CarGetRadarDistance(B3 & 0xFF);
                    if (temperature == 0) {
                        temperature = 15;
                    }
                    HandlerMain.radarRr(temperature);
                }
                break;
            // Status and climate frame: bit flags in B0 and B1, two set temperatures at off+4 and
            // off+5, mode flags in B4, and the outside temperature at off+7.
            case 0x21: {
                byte B0 = buffer[off + 2];
                byte B1 = buffer[off + 3];
                byte B4 = buffer[off + 6];
                int temp;
                // B0 bits 7, 6, 5, 3, 2 and 1 map to codes 10 to 15. Bits 4 and 0 are not read.
                HandlerCanbus.update(10, new int[]{(B0 & 0x80) == 0 ? 0 : 1});
                HandlerCanbus.update(11, new int[]{(B0 & 0x40) == 0 ? 0 : 1});
                HandlerCanbus.update(12, new int[]{(B0 & 0x20) == 0 ? 0 : 1});
                HandlerCanbus.update(13, new int[]{(B0 & 0x08) == 0 ? 0 : 1});
                HandlerCanbus.update(14, new int[]{(B0 & 0x04) == 0 ? 0 : 1});
                HandlerCanbus.update(15, new int[]{(B0 & 0x02) == 0 ? 0 : 1});
                HandlerCanbus.update(18, new int[]{(B1 & 0x80) == 0 ? 0 : 1});
                HandlerCanbus.update(19, new int[]{(B1 & 0x40) == 0 ? 0 : 1});
                HandlerCanbus.update(20, new int[]{(B1 & 0x20) == 0 ? 0 : 1});
                // Low nibble of B1, capped at 7. For example, 0x0C gives 7.
                temp = B1 & 0x0f;
                if (temp > 7) {
                    temp = 7;
                }
                HandlerCanbus.update(21, new int[]{temp});
                // B0 and B1 are reused for the left and right temperatures. The system property
                // swaps which byte feeds code 27 and which feeds code 28.
                B0 = buffer[off + 4];
                B1 = buffer[off + 5];
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    B0 = buffer[off + 5];
                    B1 = buffer[off + 4];
                }
                // Raw 0 and 127 are sent as the marker values 1048576 and 1048577. Raw 31 to 59 is
                // scaled, and any other raw value sends no update for this side.
                if (B0 == 0) {
                    HandlerCanbus.update(27, new int[]{1048576});
                } else if (B0 == 127) {
                    HandlerCanbus.update(27, new int[]{1048577});
                } else if (B0 >= 31 && B0 <= 59) {
                    if (((B4) & 0x40) != 0) {
                        HandlerCanbus.update(27, new int[]{((B0) * 9 / 10) + 32});
                    } else {
                        HandlerCanbus.update(27, new int[]{(B0) * 5});
                    }
                }
                if (B1 == 0) {
                    HandlerCanbus.update(28, new int[]{1048576});
                } else if (B1 == 127) {
                    HandlerCanbus.update(28, new int[]{1048577});
                } else if (B1 >= 31 && B1 <= 59) {
                    if (((B4) & 0x40) != 0) {
                        HandlerCanbus.update(28, new int[]{((B1) * 9 / 10) + 32});
                    } else {
                        HandlerCanbus.update(28, new int[]{(B1) * 5});
                    }
                }

                // B4 bit 2 goes to code 53 and bit 6 to code 37.
                HandlerCanbus.update(53, new int[]{(B4 & 0x04) == 0 ? 0 : 1});
                HandlerCanbus.update(37, new int[]{(B4 & 0x40) == 0 ? 0 : 1});
                //温度
                if (DataCanbus.isAnalysisByServer()) {
                    // Outside temperature, read only when analysis is done by the server.
                    byte B5 = buffer[off + 7];
                    // True when the byte is negative as a signed value.
                    boolean isZheng = (B5 & 0x80) != 0 ? true : false;
                    int carCarTemp1;
                    if (isZheng) {
                        // ~B5+1 is -B5, so both branches give 1000 + 10 × the signed byte. For
                        // example, 0xF6 (-10) gives 900, and 25 gives 1250.
                        carCarTemp1 = (1000 - ((~B5 + 1) * 10));
                    } else {
                        carCarTemp1 = ((B5 & 0xFF) * 10) + 1000;
                    }
                    HandlerMain.tempOut(carCarTemp1);
                }
                break;
            }
            // Front radar uses the same mapping as the rear frame 0x22, sent to the front left,
            // middle-left, middle-right and right values.
            case 0x23:
                if (DataCanbus.isAnalysisByServer()) {
                    byte B0 = buffer[off + 2];
                    byte B1 = buffer[off + 3];
                    byte B2 = buffer[off + 4];
                    byte B3 = buffer[off + 5];

                    temperature = CarGetRadarDistance(B0 & 0xFF);
                    if (temperature == 0) {
                        temperature = 15;
                    }
                    HandlerMain.radarFl(temperature);
                    temperature = CarGetRadarDistance(B1 & 0xFF);
                    if (temperature == 0) {
                        temperature = 15;
                    }
                    HandlerMain.radarFml(temperature);
                    temperature = CarGetRadarDistance(B2 & 0xFF);
                    if (temperature == 0) {
                        temperature = 15;
                    }
                    HandlerMain.radarFmr(temperature);
                    temperature = CarGetRadarDistance(B3 & 0xFF);
                    if (temperature == 0) {
                        temperature = 15;
                    }
                    HandlerMain.radarFr(temperature);
                }
                break;
            // Doors and car settings. B1 (off+3) and B4 (off+6) are not read.
            case 0x24: {
                byte B0 = buffer[off + 2];
                byte B2 = buffer[off + 4];
                byte B3 = buffer[off + 5];
                byte B5 = buffer[off + 7];
                // When DataCanbus.sDriverOnRight is 1, bits 7 and 6 of B0 swap between codes 1 and
                // 2.
                if (DataCanbus.sDriverOnRight == 1) {
                    HandlerCanbus.update(1, new int[]{(B0 >> 7) & 1});
                    HandlerCanbus.update(2, new int[]{(B0 >> 6) & 1});
                } else {
                    HandlerCanbus.update(1, new int[]{(B0 >> 6) & 1});
                    HandlerCanbus.update(2, new int[]{(B0 >> 7) & 1});
                }
                HandlerCanbus.update(4, new int[]{(B0 >> 5) & 1});
                HandlerCanbus.update(3, new int[]{(B0 >> 4) & 1});
                HandlerCanbus.update(5, new int[]{(B0 >> 3) & 1});
                // B2 packs one bit each for unit, warning, information, turn light and tow system.
                // Voice mode takes the three bits 4 to 6, so raw 0x50 gives voice mode 5.
                HandlerCanbus.update(U_CARSET_UNIT, new int[]{(B2 >> 7) & 1});
                HandlerCanbus.update(U_CARSET_VOICEMODE, new int[]{(B2 >> 4) & 7});
                HandlerCanbus.update(U_CARSET_WARNING, new int[]{(B2 >> 3) & 1});
                HandlerCanbus.update(U_CARSET_INFORMATION, new int[]{(B2 >> 2) & 1});
                HandlerCanbus.update(U_CARSET_TURNLIGHT, new int[]{(B2 >> 1) & 1});
                HandlerCanbus.update(U_CARSET_TOWSYSTEM, new int[]{B2 & 1});
                HandlerCanbus.update(U_CARSET_BRIGHTNESS, new int[]{(B3 >> 7) & 1});
                // Tyre monitor goes through ModuleCallbackList.update directly, not
                // HandlerCanbus.update like its neighbours.
                ModuleCallbackList.update(DataCanbus.MCLS, U_CARSET_TYREMONITOR, new int[]{(B3 >> 6) & 1});
                HandlerCanbus.update(U_CARSET_RAINSENSOR, new int[]{B5 & 1});
                HandlerCanbus.update(U_CARSET_INTERIORLIGHTING, new int[]{(B5 >> 1) & 1});
                break;
            }
            // Only sub-type 1 is read. Its unsigned byte at off+3 becomes U_PARM_WARM.
            case 0x28:
                if (buffer[off + 2] == 1) {
                    HandlerCanbus.update(U_PARM_WARM, new int[]{buffer[off + 3] & 0xFF});
                }
                break;
            // Engine speed is 16-bit little-endian. For example, 0x10, 0x27 gives 0x2710 = 10000.
            case 0x68:
                HandlerCanbus.update(U_CAR_ENGINE_SPEED, new int[]{(buffer[off + 2] & 0xFF) + ((buffer[off + 3] << 8) & 0xFF00)});
                break;
            //车速
            case 0x6a:
                HandlerCanbus.update(U_CAR_SPEED, new int[]{(buffer[off + 2] & 0xFF) + ((buffer[off + 3] << 8) & 0xFF00)});
                break;
            // Only sub-type 2 is read. Code 1032 gets the 16-bit value with its low byte at off+6
            // and high byte at off+7. mCarReqData's request carries the same 0x29 and 2.
            case 0x29:
                switch (buffer[off + 2]) {
                    case 2:
                        HandlerCanbus.update(1032, new int[]{((buffer[off + 7] << 8) & 0xFF00) | (buffer[off + 6] & 0xff)});
                        break;
                }
                break;
            // Warning bits from off+2 to off+17 form rows 0 to 15 of mWarnStatus, so the frame
            // must hold at least 18 bytes past off.
            case 0x2a: {
                //各种报警
                byte B0, B1, B2, B3, B4, B5, B6, B7, B8, B9, B10, B15;
                int set;
                B0 = buffer[off + 2];
                // Each checked bit is compared with mWarnStatus. Only a change is published: {row,
                // bit} when set, {row, -1} when cleared. For example, row 1 bit 3 going 0→1 sends
                // {1, 3}, and 1→0 sends {1, -1}.
                set = ((B0) >> 1) & 1;

                // mWarnStatus starts at all zeros, so a first frame publishes only bits that are
                // set. Bit 0 of row 0 is not checked.
                if (mWarnStatus[0][1] != set) {
                    mWarnStatus[0][1] = set;
                    int[] warnData = {0, (set == 0) ? -1 : 1};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B0) >> 2) & 1;
                if (mWarnStatus[0][2] != set) {
                    mWarnStatus[0][2] = set;
                    int[] warnData = {0, (set == 0) ? -1 : 2};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B0) >> 3) & 1;
                if (mWarnStatus[0][3] != set) {
                    mWarnStatus[0][3] = set;
                    int[] warnData = {0, (set == 0) ? -1 : 3};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B0) >> 4) & 1;
                if (mWarnStatus[0][4] != set) {
                    mWarnStatus[0][4] = set;
                    int[] warnData = {0, (set == 0) ? -1 : 4};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B0) >> 5) & 1;
                if (mWarnStatus[0][5] != set) {
                    mWarnStatus[0][5] = set;
                    int[] warnData = {0, (set == 0) ? -1 : 5};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B0) >> 6) & 1;
                if (mWarnStatus[0][6] != set) {
                    mWarnStatus[0][6] = set;
                    int[] warnData = {0, (set == 0) ? -1 : 6};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B0) >> 7) & 1;
                if (mWarnStatus[0][7] != set) {
                    mWarnStatus[0][7] = set;
                    int[] warnData = {0, (set == 0) ? -1 : 7};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }

                // Row 1 checks bits 0 to 6. Bit 7 is not read.
                B1 = buffer[off + 3];
                set = (B1) & 1;
                if (mWarnStatus[1][0] != set) {
                    mWarnStatus[1][0] = set;
                    int[] warnData = {1, (set == 0) ? -1 : 0};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B1) >> 1) & 1;
                if (mWarnStatus[1][1] != set) {
                    mWarnStatus[1][1] = set;
                    int[] warnData = {1, (set == 0) ? -1 : 1};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B1) >> 2) & 1;
                if (mWarnStatus[1][2] != set) {
                    mWarnStatus[1][2] = set;
                    int[] warnData = {1, (set == 0) ? -1 : 2};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B1) >> 3) & 1;
                if (mWarnStatus[1][3] != set) {
                    mWarnStatus[1][3] = set;
                    int[] warnData = {1, (set == 0) ? -1 : 3};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B1) >> 4) & 1;
                if (mWarnStatus[1][4] != set) {
                    mWarnStatus[1][4] = set;
                    int[] warnData = {1, (set == 0) ? -1 : 4};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B1) >> 5) & 1;
                if (mWarnStatus[1][5] != set) {
                    mWarnStatus[1][5] = set;
                    int[] warnData = {1, (set == 0) ? -1 : 5};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B1) >> 6) & 1;
                if (mWarnStatus[1][6] != set) {
                    mWarnStatus[1][6] = set;
                    int[] warnData = {1, (set == 0) ? -1 : 6};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }

                // Row 2 skips bit 6 and bit 7 is read. Rows 3 to 8 check all eight bits.
                B2 = buffer[off + 4];
                set = (B2) & 1;
                if (mWarnStatus[2][0] != set) {
                    mWarnStatus[2][0] = set;
                    int[] warnData = {2, (set == 0) ? -1 : 0};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B2) >> 1) & 1;
                if (mWarnStatus[2][1] != set) {
                    mWarnStatus[2][1] = set;
                    int[] warnData = {2, (set == 0) ? -1 : 1};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B2) >> 2) & 1;
                if (mWarnStatus[2][2] != set) {
                    mWarnStatus[2][2] = set;
                    int[] warnData = {2, (set == 0) ? -1 : 2};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B2) >> 3) & 1;
                if (mWarnStatus[2][3] != set) {
                    mWarnStatus[2][3] = set;
                    int[] warnData = {2, (set == 0) ? -1 : 3};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B2) >> 4) & 1;
                if (mWarnStatus[2][4] != set) {
                    mWarnStatus[2][4] = set;
                    int[] warnData = {2, (set == 0) ? -1 : 4};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B2) >> 5) & 1;
                if (mWarnStatus[2][5] != set) {
                    mWarnStatus[2][5] = set;
                    int[] warnData = {2, (set == 0) ? -1 : 5};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B2) >> 7) & 1;
                if (mWarnStatus[2][7] != set) {
                    mWarnStatus[2][7] = set;
                    int[] warnData = {2, (set == 0) ? -1 : 7};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }

                B3 = buffer[off + 5];
                set = (B3) & 1;
                if (mWarnStatus[3][0] != set) {
                    mWarnStatus[3][0] = set;
                    int[] warnData = {3, (set == 0) ? -1 : 0};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B3) >> 1) & 1;
                if (mWarnStatus[3][1] != set) {
                    mWarnStatus[3][1] = set;
                    int[] warnData = {3, (set == 0) ? -1 : 1};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B3) >> 2) & 1;
                if (mWarnStatus[3][2] != set) {
                    mWarnStatus[3][2] = set;
                    int[] warnData = {3, (set == 0) ? -1 : 2};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B3) >> 3) & 1;
                if (mWarnStatus[3][3] != set) {
                    mWarnStatus[3][3] = set;
                    int[] warnData = {3, (set == 0) ? -1 : 3};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B3) >> 4) & 1;
                if (mWarnStatus[3][4] != set) {
                    mWarnStatus[3][4] = set;
                    int[] warnData = {3, (set == 0) ? -1 : 4};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B3) >> 5) & 1;
                if (mWarnStatus[3][5] != set) {
                    mWarnStatus[3][5] = set;
                    int[] warnData = {3, (set == 0) ? -1 : 5};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B3) >> 6) & 1;
                if (mWarnStatus[3][6] != set) {
                    mWarnStatus[3][6] = set;
                    int[] warnData = {3, (set == 0) ? -1 : 6};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B3) >> 7) & 1;
                if (mWarnStatus[3][7] != set) {
                    mWarnStatus[3][7] = set;
                    int[] warnData = {3, (set == 0) ? -1 : 7};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }

                B4 = buffer[off + 6];
                set = (B4) & 1;
                if (mWarnStatus[4][0] != set) {
                    mWarnStatus[4][0] = set;
                    int[] warnData = {4, (set == 0) ? -1 : 0};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B4) >> 1) & 1;
                if (mWarnStatus[4][1] != set) {
                    mWarnStatus[4][1] = set;
                    int[] warnData = {4, (set == 0) ? -1 : 1};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B4) >> 2) & 1;
                if (mWarnStatus[4][2] != set) {
                    mWarnStatus[4][2] = set;
                    int[] warnData = {4, (set == 0) ? -1 : 2};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B4) >> 3) & 1;
                if (mWarnStatus[4][3] != set) {
                    mWarnStatus[4][3] = set;
                    int[] warnData = {4, (set == 0) ? -1 : 3};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B4) >> 4) & 1;
                if (mWarnStatus[4][4] != set) {
                    mWarnStatus[4][4] = set;
                    int[] warnData = {4, (set == 0) ? -1 : 4};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B4) >> 5) & 1;
                if (mWarnStatus[4][5] != set) {
                    mWarnStatus[4][5] = set;
                    int[] warnData = {4, (set == 0) ? -1 : 5};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B4) >> 6) & 1;
                if (mWarnStatus[4][6] != set) {
                    mWarnStatus[4][6] = set;
                    int[] warnData = {4, (set == 0) ? -1 : 6};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B4) >> 7) & 1;
                if (mWarnStatus[4][7] != set) {
                    mWarnStatus[4][7] = set;
                    int[] warnData = {4, (set == 0) ? -1 : 7};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }

                B5 = buffer[off + 7];
                set = (B5) & 1;
                if (mWarnStatus[5][0] != set) {
                    mWarnStatus[5][0] = set;
                    int[] warnData = {5, (set == 0) ? -1 : 0};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B5) >> 1) & 1;
                if (mWarnStatus[5][1] != set) {
                    mWarnStatus[5][1] = set;
                    int[] warnData = {5, (set == 0) ? -1 : 1};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B5) >> 2) & 1;
                if (mWarnStatus[5][2] != set) {
                    mWarnStatus[5][2] = set;
                    int[] warnData = {5, (set == 0) ? -1 : 2};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B5) >> 3) & 1;
                if (mWarnStatus[5][3] != set) {
                    mWarnStatus[5][3] = set;
                    int[] warnData = {5, (set == 0) ? -1 : 3};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B5) >> 4) & 1;
                if (mWarnStatus[5][4] != set) {
                    mWarnStatus[5][4] = set;
                    int[] warnData = {5, (set == 0) ? -1 : 4};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B5) >> 5) & 1;
                if (mWarnStatus[5][5] != set) {
                    mWarnStatus[5][5] = set;
                    int[] warnData = {5, (set == 0) ? -1 : 5};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B5) >> 6) & 1;
                if (mWarnStatus[5][6] != set) {
                    mWarnStatus[5][6] = set;
                    int[] warnData = {5, (set == 0) ? -1 : 6};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B5) >> 7) & 1;
                if (mWarnStatus[5][7] != set) {
                    mWarnStatus[5][7] = set;
                    int[] warnData = {5, (set == 0) ? -1 : 7};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }

                B6 = buffer[off + 8];
                set = (B6) & 1;
                if (mWarnStatus[6][0] != set) {
                    mWarnStatus[6][0] = set;
                    int[] warnData = {6, (set == 0) ? -1 : 0};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B6) >> 1) & 1;
                if (mWarnStatus[6][1] != set) {
                    mWarnStatus[6][1] = set;
                    int[] warnData = {6, (set == 0) ? -1 : 1};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B6) >> 2) & 1;
                if (mWarnStatus[6][2] != set) {
                    mWarnStatus[6][2] = set;
                    int[] warnData = {6, (set == 0) ? -1 : 2};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B6) >> 3) & 1;
                if (mWarnStatus[6][3] != set) {
                    mWarnStatus[6][3] = set;
                    int[] warnData = {6, (set == 0) ? -1 : 3};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B6) >> 4) & 1;
                if (mWarnStatus[6][4] != set) {
                    mWarnStatus[6][4] = set;
                    int[] warnData = {6, (set == 0) ? -1 : 4};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B6) >> 5) & 1;
                if (mWarnStatus[6][5] != set) {
                    mWarnStatus[6][5] = set;
                    int[] warnData = {6, (set == 0) ? -1 : 5};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B6) >> 6) & 1;
                if (mWarnStatus[6][6] != set) {
                    mWarnStatus[6][6] = set;
                    int[] warnData = {6, (set == 0) ? -1 : 6};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B6) >> 7) & 1;
                if (mWarnStatus[6][7] != set) {
                    mWarnStatus[6][7] = set;
                    int[] warnData = {6, (set == 0) ? -1 : 7};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }

                B7 = buffer[off + 9];
                set = (B7) & 1;
                if (mWarnStatus[7][0] != set) {
                    mWarnStatus[7][0] = set;
                    int[] warnData = {7, (set == 0) ? -1 : 0};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B7) >> 1) & 1;
                if (mWarnStatus[7][1] != set) {
                    mWarnStatus[7][1] = set;
                    int[] warnData = {7, (set == 0) ? -1 : 1};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B7) >> 2) & 1;
                if (mWarnStatus[7][2] != set) {
                    mWarnStatus[7][2] = set;
                    int[] warnData = {7, (set == 0) ? -1 : 2};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B7) >> 3) & 1;
                if (mWarnStatus[7][3] != set) {
                    mWarnStatus[7][3] = set;
                    int[] warnData = {7, (set == 0) ? -1 : 3};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B7) >> 4) & 1;
                if (mWarnStatus[7][4] != set) {
                    mWarnStatus[7][4] = set;
                    int[] warnData = {7, (set == 0) ? -1 : 4};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B7) >> 5) & 1;
                if (mWarnStatus[7][5] != set) {
                    mWarnStatus[7][5] = set;
                    int[] warnData = {7, (set == 0) ? -1 : 5};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B7) >> 6) & 1;
                if (mWarnStatus[7][6] != set) {
                    mWarnStatus[7][6] = set;
                    int[] warnData = {7, (set == 0) ? -1 : 6};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B7) >> 7) & 1;
                if (mWarnStatus[7][7] != set) {
                    mWarnStatus[7][7] = set;
                    int[] warnData = {7, (set == 0) ? -1 : 7};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }

                B8 = buffer[off + 10];
                set = (B8) & 1;
                if (mWarnStatus[8][0] != set) {
                    mWarnStatus[8][0] = set;
                    int[] warnData = {8, (set == 0) ? -1 : 0};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B8) >> 1) & 1;
                if (mWarnStatus[8][1] != set) {
                    mWarnStatus[8][1] = set;
                    int[] warnData = {8, (set == 0) ? -1 : 1};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B8) >> 2) & 1;
                if (mWarnStatus[8][2] != set) {
                    mWarnStatus[8][2] = set;
                    int[] warnData = {8, (set == 0) ? -1 : 2};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B8) >> 3) & 1;
                if (mWarnStatus[8][3] != set) {
                    mWarnStatus[8][3] = set;
                    int[] warnData = {8, (set == 0) ? -1 : 3};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B8) >> 4) & 1;
                if (mWarnStatus[8][4] != set) {
                    mWarnStatus[8][4] = set;
                    int[] warnData = {8, (set == 0) ? -1 : 4};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B8) >> 5) & 1;
                if (mWarnStatus[8][5] != set) {
                    mWarnStatus[8][5] = set;
                    int[] warnData = {8, (set == 0) ? -1 : 5};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B8) >> 6) & 1;
                if (mWarnStatus[8][6] != set) {
                    mWarnStatus[8][6] = set;
                    int[] warnData = {8, (set == 0) ? -1 : 6};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B8) >> 7) & 1;
                if (mWarnStatus[8][7] != set) {
                    mWarnStatus[8][7] = set;
                    int[] warnData = {8, (set == 0) ? -1 : 7};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }

                // Row 9 checks only bits 0 to 3.
                B9 = buffer[off + 11];
                set = (B9) & 1;
                if (mWarnStatus[9][0] != set) {
                    mWarnStatus[9][0] = set;
                    int[] warnData = {9, (set == 0) ? -1 : 0};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B9) >> 1) & 1;
                if (mWarnStatus[9][1] != set) {
                    mWarnStatus[9][1] = set;
                    int[] warnData = {9, (set == 0) ? -1 : 1};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B9) >> 2) & 1;
                if (mWarnStatus[9][2] != set) {
                    mWarnStatus[9][2] = set;
                    int[] warnData = {9, (set == 0) ? -1 : 2};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B9) >> 3) & 1;
                if (mWarnStatus[9][3] != set) {
                    mWarnStatus[9][3] = set;
                    int[] warnData = {9, (set == 0) ? -1 : 3};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }

                // B10 is reused as the byte for rows 10 to 14. Row 10 checks bit 0, and rows 11
                // and 12 check bits 0 and 1.
                B10 = buffer[off + 12];
                set = (B10) & 1;
                if (mWarnStatus[10][0] != set) {
                    mWarnStatus[10][0] = set;
                    int[] warnData = {10, (set == 0) ? -1 : 0};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }

                B10 = buffer[off + 13];
                set = (B10) & 1;
                if (mWarnStatus[11][0] != set) {
                    mWarnStatus[11][0] = set;
                    int[] warnData = {11, (set == 0) ? -1 : 0};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B10) >> 1) & 1;
                if (mWarnStatus[11][1] != set) {
                    mWarnStatus[11][1] = set;
                    int[] warnData = {11, (set == 0) ? -1 : 1};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }

                B10 = buffer[off + 14];
                set = (B10) & 1;
                if (mWarnStatus[12][0] != set) {
                    mWarnStatus[12][0] = set;
                    int[] warnData = {12, (set == 0) ? -1 : 0};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B10) >> 1) & 1;
                if (mWarnStatus[12][1] != set) {
                    mWarnStatus[12][1] = set;
                    int[] warnData = {12, (set == 0) ? -1 : 1};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                // Row 13 checks only bits 3, 6 and 7.
                B10 = buffer[off + 15];
                set = ((B10) >> 3) & 1;
                if (mWarnStatus[13][3] != set) {
                    mWarnStatus[13][3] = set;
                    int[] warnData = {13, (set == 0) ? -1 : 3};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B10) >> 6) & 1;
                if (mWarnStatus[13][6] != set) {
                    mWarnStatus[13][6] = set;
                    int[] warnData = {13, (set == 0) ? -1 : 6};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B10) >> 7) & 1;
                if (mWarnStatus[13][7] != set) {
                    mWarnStatus[13][7] = set;
                    int[] warnData = {13, (set == 0) ? -1 : 7};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }

                B10 = buffer[off + 16];
                set = (B10) & 1;
                if (mWarnStatus[14][0] != set) {
                    mWarnStatus[14][0] = set;
                    int[] warnData = {14, (set == 0) ? -1 : 0};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                // Row 15 checks only bits 5 and 7.
                B15 = buffer[off + 17];
                set = ((B15) >> 5) & 1;
                if (mWarnStatus[15][5] != set) {
                    mWarnStatus[15][5] = set;
                    int[] warnData = {15, (set == 0) ? -1 : 5};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                set = ((B15) >> 7) & 1;
                if (mWarnStatus[15][7] != set) {
                    mWarnStatus[15][7] = set;
                    int[] warnData = {15, (set == 0) ? -1 : 7};
                    ModuleCallbackList.update(DataCanbus.MCLS, U_CAR_WARN, warnData);
                }
                break;
            }
            case 0x30:
                // The version text is every byte after off+2 up to len, decoded with the platform
                // default charset.
                HandlerCanbus.canbusVer(new String(buffer, off + 2, len - 2));
                break;
            // Passes the two bytes after the type with flag true and 12600. Frame 0x66 uses the
            // same call with false and 4760.
            case 0x35:
                HandlerCanbus.HandguijNew(buffer[off + 2], buffer[off + 3], true, 12600);
                break;
            // Six bytes are copied without & 0xff, so values above 127 arrive as negative ints.
            case 0x50:
                int[] ints = new int[6];
                for (int i = 0; i < ints.length; i++) {
                    ints[i] = buffer[off + 2 + i];
                }
                ModuleCallbackList.update(DataCanbus.MCLS, U_LIST_INFO, ints);
                break;
            case 0x51:
                // Icon update uses the bytes at off+2, off+4 and off+5, while the line-group
                // update below uses off+2, off+3 and off+4.
                ModuleCallbackList.update(DataCanbus.MCLS, U_SCREEN_ICON, new int[]{buffer[off + 2] & 0xff, buffer[off + 4] & 0xff, buffer[off + 5] & 0xff});
                try {
                    StringBuilder sb = new StringBuilder();
                    // Text from off+6 is read as big-endian 16-bit characters. For example, 0x00,
                    // 0x41 gives 'A'. The cast to char drops the sign extension of the high byte.
                    for (int i = off + 6, i1 = off + len - 1; i < i1; i += 2) {
                        sb.append((char) (((buffer[i] << 8) | (0x00ff & (buffer[i + 1])))));
                    }

                    // An exception while building the text, such as an index past the array end,
                    // is printed. In that case U_LINE_GROUP is not updated, while U_SCREEN_ICON
                    // has already been sent.
                    HandlerCanbus.update(U_LINE_GROUP, new int[]{buffer[off + 2] & 0xff, buffer[off + 3] & 0xff, buffer[off + 4] & 0xff}, sb.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 0x52:
                // Seconds from hours, minutes and seconds bytes. Only the hours byte is masked
                // unsigned. For example, 1, 2, 3 gives (1*60+2)*60+3 = 3723.
                int playTime = ((buffer[off + 2] & 0xFF) * 60 + buffer[off + 3]) * 60 + buffer[off + 4];
                HandlerCanbus.update(U_PLAY_TIME, new int[]{playTime});
                break;
            case 0x53:
                // Minutes at off+3 and seconds at off+4 become a count in seconds, and off+2 is
                // not read. For example, 2, 30 gives 150.
                int cnt = buffer[off + 3] * 60 + buffer[off + 4];
                HandlerCanbus.update(U_PHONE_TIME, new int[]{cnt});
                break;
            case 0x78:
                //模式切换
                HandlerCanbus.update(U_CUR_WORK_MODE, new int[]{buffer[off + 2]});
                HandlerCanbus.update(U_MODE_STATE, new int[]{buffer[off + 3]});
                HandlerCanbus.update(U_PHONE_STATE, new int[]{buffer[off + 4]});
                break;
            // Only handled for the two DataCanbus.sCanbusId values listed, and ignored for any
            // other id.
            case 0x66:
                switch (DataCanbus.sCanbusId) {
                    case 0x20030:
                    case 0x30030:
                        HandlerCanbus.HandguijNew(buffer[off + 2], buffer[off + 3], false, 4760);
                        break;
                }
                break;
            // Published only when DataCanbus.sExistSync is non-zero. mE6Runnable resets this code
            // to 0 when the app changes to anything but 12 or 13.
            case 0x79:
                if (DataCanbus.sExistSync != 0) {
                    HandlerCanbus.update(U_AUTO_REQUEST, new int[]{buffer[off + 2]});
                }
                break;
        }
    }

    /**
     * Key-state byte of the latest 0x20 frame, read by the branches of the same onHandle call.
     */
    int state;
    /**
     * Rows of {CAN key code, HandlerAnalysis key code}. Only codes that reach the default branch
     * use it: 0x01, 0x02, 0x07, 0x14, 240, 241, 0x33, 0x3F, 0x54, 0x57, 0x5A and 0x5B. Rows for
     * codes with their own case are not reached.
     */
    int[][] KeyCanKeyTable = {{0x01, 7},

            {0x02, 8},

            {0x03, 3},

            {0x04, 4},

            {0x07, 2},

            {0x0E, 34},//频率+

            {0x0F, 35},//频率-

            {0x10, 32},//上一频道

            {0x11, 33},//下一频道

            {0x12, 29},

            {0x14, 2},

            {240, 7},

            {241, 8},

            {0x34, 21},

            {0x33, 1},

            {0x3F, 0},
            {0x54, 11},
            {0x57, 1},
            {0x5A, 12},
            {0x5B, 25},
            {0x56, 39},
    };

    /**
     * Row index in KeyCanKeyTable of the key awaiting release. 255 means none.
     */
    int TemCanKey = 255;
    /**
     * Code of the latest key looked up in the default branch.
     */
    int CanKey = 0;
    String[][] sLine = new String[5][3];
    String[][] sFun = new String[4][3];

    /**
     * Runs every 100 ms tick while a table key is held.
     */
    private Runnable CONTROL_BUTTOM_LONG = new Runnable() {
        @Override
        public void run() {
            //长按
            Longtime++;
            // After Longtime passes 6, the tick removes itself and clears the counter. The next
            // press frame for the held key then sends another press event.
            if (Longtime > 6) {
                HandlerAnalysis.remove100msTick(CONTROL_BUTTOM_LONG);
                Longtime = 0;
            }
        }
    };

    /**
     * 0 when no table key press is active. Otherwise it counts the press frame plus the elapsed
     * ticks.
     */
    byte Longtime = 0;
    /**
     * Registered in in() on radio frequency and band changes, and only when analysis is done by
     * the server.
     */
    private Runnable mCarDisNormal = new Runnable() {
        @Override
        public void run() {
            CarDisNormal();
        }
    };
    /**
     * Registered on source volume and mute changes under the same condition.
     */
    private Runnable mCarDisVolume = new Runnable() {

        @Override
        public void run() {
            CarDisVolume();
        }
    };
    /**
     * Second tick that syncs the clock, added only when analysis is done by the server.
     */
    private Runnable mCarSetClock = new Runnable() {

        @Override
        public void run() {
            CarSetClock();
        }
    };
    /**
     * Sends the 0x29, 2 request every 500 ms. in() adds it only when sCanbusId_H is 0 and the
     * screen is in portrait orientation.
     */
    private Runnable mCarReqData = new Runnable() {

        @Override
        public void run() {
            ToolkitDev.writeMcu(0xe3, 0x90, 2, 0x29, 2);
        }
    };
    /**
     * Sends 0xa2 with 0 or 2 depending on DataMain.sLamplet. Any other value sends nothing.
     */
    private Runnable D1Changed = new Runnable() {

        @Override
        public void run() {
            switch (DataMain.sLamplet) {
                case 0:
                    ToolkitDev.writeMcu(0xe3, 0xc6, 2, 0xa2, 0);
                    break;
                case 1:
                    ToolkitDev.writeMcu(0xe3, 0xc6, 2, 0xa2, 2);
                    break;
            }
        }
    };

    /**
     * Sets up the notifies and ticks that drive outgoing frames. out() removes them, and in() must
     * run before any of them fire.
     */
    @Override
    public void in() {
        EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
        EventMain.NE_APP_ID.addNotify(mE6Runnable, 1);
        // One app package and the flags for door, air and outside-temperature support. Rotating
        // and air-control support are off.
        CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistTempOut = 1;
        CANBUS_INFO.mExistRotating = 0;
        CANBUS_INFO.mExistAirControl = 0;

        // The car-type frame goes out every second whatever the analysis mode.
        HandlerCanbus.addSecondTick(mSendCartype);
        // Display, volume and clock frames are sent only when analysis is done by the server.
        if (DataCanbus.isAnalysisByServer()) {
            HandlerCanbus.addSecondTick(mCarSetClock);
            EventSound.NE_VOL_SRC.addNotify(mCarDisVolume, 1);
            EventSound.NE_MUTE_SRC.addNotify(mCarDisVolume, 1);
            EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormal, 1);
            EventRadio.NE_RADIO_BAND.addNotify(mCarDisNormal, 1);
        }
        // Orientation is read once here, so rotating later does not add or remove the 0x29 request
        // tick.
        int isH = DataCanbus.sCanbusId_H;
        if (isH == 0 && App.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            HandlerCanbus.add500msTick(mCarReqData);
        }
    }

    /**
     * Removes each notify and tick without checking whether in() added it, including the ACC retry
     * tick and the conditional ones.
     */
    @Override
    public void out() {
        EventMain.NE_APP_ID.removeNotify(mE6Runnable);
        EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
        // Stops ACC retries that mAccOnOff may have started.
        HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
        HandlerCanbus.removeSecondTick(mSendCartype);
        HandlerCanbus.removeSecondTick(mCarSetClock);
        EventSound.NE_VOL_SRC.removeNotify(mCarDisVolume);
        EventSound.NE_MUTE_SRC.removeNotify(mCarDisVolume);
        EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormal);
        EventRadio.NE_RADIO_BAND.removeNotify(mCarDisNormal);
        HandlerCanbus.remove500msTick(mCarReqData);
    }

    /**
     * Both branches send the same {0x91, 2, 1, 0} frame, so sCanbusId_H does not change what goes
     * out.
     */
    private Runnable mSendCartype = new Runnable() {

        @Override
        public void run() {
            switch (DataCanbus.sCanbusId_H) {
                case 0:
                    ToolkitDev.writeMcu(0xe3, 0x91, 2, 1, 0);
                    break;
                default:
                    ToolkitDev.writeMcu(0xe3, 0x91, 2, 1, 0);
                    break;

            }
        }
    };

    /**
     * ACC frame retry counter. It is reset to 5 on each ACC change and when the retries end.
     */
    byte Recvflag = 5;

    /**
     * On each ACC notify, restarts the 1 s retry tick and the counter.
     */
    Runnable mAccOnOff = new Runnable() {

        @Override
        public void run() {
            HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
            Recvflag = 5;
        }
    };

    /**
     * The decrement comes before the check, so a count of 5 gives four sends. The fifth tick
     * removes itself.
     */
    private Runnable CONTROL_CAR_ACCON = new Runnable() {

        @Override
        public void run() {
            Recvflag--;
            if (Recvflag > 0) {
                ToolkitDev.writeMcu(0xe3, 0x81, 1, DataMain.sAccOn);//ACC
                // ACC on also sends 0xa3 with 2, then 0x8b with 1 or 0 only when sCanbusId_H is 2
                // or 3. ACC off sends 0xa3 with 0.
                if (DataMain.sAccOn == 1) {
                    ToolkitDev.writeMcu(0xe3, 0xc6, 2, 0xa3, 2);
                    int isH = DataCanbus.sCanbusId_H;
                    switch (isH) {
                        case 2:
                            ToolkitDev.writeMcu(0xe3, 0x8b, 1, 1);
                            break;
                        case 3:
                            ToolkitDev.writeMcu(0xe3, 0x8b, 1, 0);
                            break;
                    }
                } else {
                    ToolkitDev.writeMcu(0xe3, 0xc6, 2, 0xa3, 0);
                }
            } else {
                HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
                Recvflag = 5;
            }
        }
    };

    /**
     * Returns the class name of the top activity of the first running task. It returns null when
     * the list is null or empty, or after a printed exception.
     */
    public String getTopActivityName() {
        ActivityManager activityManager = ObjApp.getActivityManager();
        // On recent Android versions getRunningTasks is restricted and may list only the caller's
        // own tasks.
        List<ActivityManager.RunningTaskInfo> appTask = activityManager.getRunningTasks(2);
        if (appTask != null && appTask.size() > 0) {
            try {
                String activityName = appTask.get(0).topActivity.getClassName();
                return activityName;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    /**
     * Runs on app id changes. For any app other than 12 or 13 it sends command 0x82 and resets
     * U_AUTO_REQUEST to 0.
     */
    private Runnable mE6Runnable = new Runnable() {

        @Override
        public void run() {
            switch (DataMain.sAppId) {
                case 12:
                case 13:
                    break;
                default:
                    sendCmd(0xC6, 0xA1, 0x82);
                    HandlerCanbus.update(U_AUTO_REQUEST, new int[]{0});
                    break;
            }
        }
    };

    /**
     * Last seen value of each warning bit in frame 0x2a: 16 rows of 8 bits, indexed [byte][bit].
     */
    int[][] mWarnStatus = new int[16][8];

    /**
     * Sends through cmd with what 0, so it goes out as a 0x90 frame. For example, (0xA1, 9) sends
     * 0xe3, 0x90, 2, 0xA1, 9. A RemoteException is printed.
     */
    private void sendRequestAuto(int v1, int v2) {
        try {
            cmd(0, new int[]{v1, v2}, null, null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends two values as a command. what 0 uses 0x90 and what 1 uses 0xC6. Other values of what,
     * and arrays that intsOk rejects with 2, send nothing.
     */
    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
        if (intsOk(ints, 2)) {
            switch (what) {
                case 0:
                    sendCmd(0x90, ints[0], ints[1]);
                    break;
                case 1:
                    sendCmd(0xC6, ints[0], ints[1]);
                    break;
            }
        }
    }

    /**
     * Answers no query: the result is null for every argument.
     */
    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
        return null;
    }

    /**
     * Sends the new callback the current DataCanbus.DATA value for codes 0 to 111. Other codes
     * send nothing, and RequestCode is not read.
     */
    @Override
    public void register(IModuleCallback cb, int UpdateCode, int RequestCode) throws RemoteException {
        if (UpdateCode >= 0 && UpdateCode < U_CARINFO_END) {
            ModuleCallbackList.update(cb, UpdateCode, new int[]{DataCanbus.DATA[UpdateCode]});
        }
    }

    /**
     * The (byte) casts sign-extend values of 0x80 and above. For example, 0xC6 reaches writeMcu as
     * -58 and 0xA1 as -95.
     */
    private void sendCmd(final int action, final int data1, final int data2) {
        ToolkitDev.writeMcu(0xe3, (byte) action, 2, (byte) data1, (byte) data2);
    }

    /**
     * Handles digit keys 0 to 9 from frame 0x20 for the current app. Apps not listed ignore them.
     */
    void handleNum(final int keyNum) {
        switch (DataMain.sAppId) {
            case 1:
                // Radio presets take only 1 to 6. Digits 0, 7, 8 and 9 are ignored.
                if (keyNum > 0 && keyNum < 7) {
                    HandlerRadio.channel(keyNum);
                }
                break;
            case 8:
            case 9:
                // Apps 8 and 9 get main update 37 with the app id, 8 and the digit.
                HandlerMain.update(37, new int[]{DataMain.sAppId, 8, keyNum});
                break;
            case 4:
                // Disc tracks are zero-based, so digit 3 selects track index 2. Digit 0 is
                // ignored.
                if (keyNum > 0) {
                    DataDvd.sCmd.track((keyNum - 1));
                }
                break;
            case 2:
                // Bluetooth key code is the digit plus 2. For example, 0 gives 2 and 9 gives 11.
                if (keyNum == 0) {
                    DataBt.sCmd.key(2);
                } else if (keyNum == 1) {
                    DataBt.sCmd.key(3);
                } else if (keyNum == 2) {
                    DataBt.sCmd.key(4);
                } else if (keyNum == 3) {
                    DataBt.sCmd.key(5);
                } else if (keyNum == 4) {
                    DataBt.sCmd.key(6);
                } else if (keyNum == 5) {
                    DataBt.sCmd.key(7);
                } else if (keyNum == 6) {
                    DataBt.sCmd.key(8);
                } else if (keyNum == 7) {
                    DataBt.sCmd.key(9);
                } else if (keyNum == 8) {
                    DataBt.sCmd.key(10);
                } else if (keyNum == 9) {
                    DataBt.sCmd.key(11);
                }
                break;
            case 12:
            case 13:
                // Command byte is 0x0D plus the digit. For example, 3 sends 0x10 and 9 sends 0x16.
                switch (keyNum) {
                    case 0:
                        sendCmd(0xC6, 0xA1, 0x0D);
                        break;
                    case 1:
                        sendCmd(0xC6, 0xA1, 0x0E);
                        break;
                    case 2:
                        sendCmd(0xC6, 0xA1, 0x0F);
                        break;
                    case 3:
                        sendCmd(0xC6, 0xA1, 0x10);
                        break;
                    case 4:
                        sendCmd(0xC6, 0xA1, 0x11);
                        break;
                    case 5:
                        sendCmd(0xC6, 0xA1, 0x12);
                        break;
                    case 6:
                        sendCmd(0xC6, 0xA1, 0x13);
                        break;
                    case 7:
                        sendCmd(0xC6, 0xA1, 0x14);
                        break;
                    case 8:
                        sendCmd(0xC6, 0xA1, 0x15);
                        break;
                    case 9:
                        sendCmd(0xC6, 0xA1, 0x16);
                        break;
                }
                break;
        }
    }

}
