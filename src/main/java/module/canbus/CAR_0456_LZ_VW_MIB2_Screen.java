/*
 * Decodes frames from a CAN-bus decoder for one car model and turns them into key events, radar,
 * door, climate, lamp and screen updates, MCU writes and volume changes. onHandle dispatches on
 * each frame's first byte; most handlers read their payload from start + 2 onward. in() attaches
 * ACC and app-id listeners plus a 200 ms tick, and out() detaches them. Each ACC notification
 * starts CONTROL_CAR_ACCON, which resends the ACC state and reloads four persisted settings
 * through the same setters that cmd() uses. Recvflag is shared state: it is set by the ACC
 * sequence and checked by frame 0x37 before the car video is opened.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;
import android.view.KeyEvent;

import app.DataApp;
import app.ObjApp;
import app.ToolkitApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.sound.DataSound;
import module.sound.HandlerSound;

import util.JumpPage;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import util.log.LogType;

public class CAR_0456_LZ_VW_MIB2_Screen extends CanbusBase {

    /**
     * These update codes sit just below U_CNT_MAX, so register() replays them. The four setters
     * publish under codes 99 to 102.
     */
    public static final int U_CAR_BACKCAR_UI = 98;
    public static final int U_CAR_SCREEN_TYPE = 99;
    public static final int U_CAR_VOICE_ANDROID = 100;
    public static final int U_CAR_UI_VOL = 101;
    public static final int U_CAR_ANDROID_UI_VOL = 102;

    /**
     * register() accepts only update codes 0 to 102, and it uses the code directly as an index
     * into DataCanbus.DATA.
     */
    public static final int U_CNT_MAX = 103;

    /**
     * Static, so it is shared by every instance. It starts at 0xff, so the first app-id
     * notification counts as a change unless sAppId is 0xff.
     */
    static int appId_prev = 0xff;
    private SharedPreferencesHelper mSph = new SharedPreferencesHelper(
            this.getClass().getSimpleName(), 32);
    /**
     * Each key pairs with a static cached value. The defaults 0, 0, 20 and 36 also appear in
     * CONTROL_CAR_ACCON and in the setters' comparisons, so a new default must be changed in all
     * three places.
     */
    private final int CAR_AUXCAR_TYPE = 0x02;
    private static int mAuxCarType = 0;
    private final int CAR_VOICE_ANDROID_SET = 0x0f;
    private static int mCarVoiceAndroid = 0;
    private final int CAR_UI_VOL_SET = 0x0a;
    private static int mCarUIVol = 20;
    private final int ANDROID_UI_VOL_SET = 0x0b;
    private static int mAndroidVol = 36;

    /**
     * The lookup in onHandle is linear and stops at the first match. First-column codes are unique
     * here, but mapped codes repeat. Codes 0x15, 0x16, 0x1A and 0x24 are caught by their own
     * switch cases, so their mapped values are never sent. Codes missing from the table, such as
     * 0x0D or 0x26 to 0x30, produce no key event.
     */
    int[][] KeyCanKeyTable = {
            // CAN key code, mapped key code
            {0x01,34  },
            {0x02,35  },
            {0x03,32  },
            {0x04,33  },
            {0x05,29  },
            {0x06,31   },
            {0x07, 30   },
            {0x08,9},
            {0x09,54},
            {0x0A,24},
            {0x0B,18   },
            {0x0C,6},
            {0x0E,1     },
            {0x0F,38},
            {0x10,2     },
            {0x11,18 },
            {0x12,26  },
            {0x13,50},
            {0x14,13  },
            {0x15,7 },
            {0x16,8},
            {0x17,3},
            {0x18,4},
            {0x19,16     },
            {0x1A,12},
            {0x1B,11},
            {0x1C,34},
            {0x1D,35},
            {0x1E,33},
            {0x1F,35},
            {0x20,32},
            {0x21,34},
            {0x22,0},
            {0x23,58},
            {0x24,-1},
            {0x25,77},
            {0x31,40},
            {0x32,41},
            {0x33,42},
            {0x34,43},
            {0x35,44},
            {0x36,45},
            {0x37,46},
            {0x38,47},
            {0x39,48},
    };


    /**
     * Last screen-type byte from frame 0x37. It is -1 until the first such frame arrives.
     */
    int caruitype = -1;
    /**
     * Starts at 0. mAccOnOff sets it to 5, CONTROL_CAR_ACCON counts it down, and the value 6 marks
     * the ACC sequence as finished.
     */
    int Recvflag;
    /**
     * Last reverse bit (bit 2) and 360-view bit (bit 6) seen in byte start + 3 of frame 0x24.
     */
    int mbackCar = 0;
    int m360viewCar = 0;
    /**
     * True only when frame 0x24 itself opened the car UI, so the UI is pushed back on exit only in
     * that case.
     */
    private boolean iJumppage = false;
    /**
     * Source volume saved when reverse or 360 view begins, and restored when both end.
     */
    int SrcVolPre = 0;
    int CanKey = 0;
    /**
     * Table index of the last pressed listed key, or 0xff for none. Release frames act on this
     * index, not on their own key byte.
     */
    int TemCanKey = 0xff;

    /**
     * Runs on each app-id notification. When the app id moves away from 13 and car voice is off,
     * it reapplies the stored Android volume.
     */
    private Runnable mCarDisNormal = new Runnable() {
        @Override
        public void run() {
            if (appId_prev != DataMain.sAppId) {
                if (DataMain.sAppId != 13 &&
                        appId_prev == 13) {
                    if (mCarVoiceAndroid == 0) {
                        HandlerSound.volSrcCmd(mAndroidVol);
                    }
                }
                appId_prev = DataMain.sAppId;
            }
        }
    };

    /**
     * Polled every 200 ms. While the host reports reverse, the four-camera app is on top, or a
     * system property is nonzero, it repeats the same MCU write on each tick; otherwise it does
     * nothing.
     */
    private Runnable mCarBack = new Runnable() {

        @Override
        public void run() {
            if (DataMain.sHostBackcar == 1 ||
                    JumpPage.isAppTop("com.valdetra.fourcamera2") ||
                    SystemProperties.getInt("persist.lsec.fourcamera2.show", 0) != 0) {
                ToolkitDev.writeMcu(227, 0x90,
                        0x01, 0x29);
            }
        }
    };

    /**
     * Each ACC notification, on or off, arms the 1 s tick and resets the countdown to 5, so a new
     * notification restarts the four sends.
     */
    Runnable mAccOnOff = new Runnable() {
        @Override
        public void run() {
            HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
            Recvflag = 5;
        }
    };

    /**
     * Runs on the 1 s tick. Recvflag counts down from 5, so the ACC state is sent to the MCU four
     * times, a second apart; then the task removes itself and parks the count at 6, which marks
     * the sequence as finished (frame 0x37 opens the car video only then).
     */
    Runnable CONTROL_CAR_ACCON = new Runnable() {
        public void run() {

            Recvflag--;
            if (Recvflag > 0) {
                ToolkitDev.writeMcu(227, 0x81,
                        0x01, DataMain.sAccOn);

                // On each of the four passes while ACC is on, the four settings are reloaded and
                // reapplied. setAuxCarType therefore also repeats its MCU write four times.
                if (DataMain.sAccOn == 1) {
                    setAuxCarType(mSph.get(CAR_AUXCAR_TYPE, 0));
                    setCarVoiceAndroid(mSph.get(CAR_VOICE_ANDROID_SET, 0));
                    setCarUIVol(mSph.get(CAR_UI_VOL_SET, 20));
                    setAndroidUIVol(mSph.get(ANDROID_UI_VOL_SET, 36));

                    // The Android volume is restored only if the car-video app is not on top, the
                    // app id is not 13, and car voice is off.
                    if (!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix) &&
                            DataMain.sAppId != 13) {
                        ObjApp.getMsgView().msg(LogType.CANBUS,"HandlerSound.volSrcCmd 3333333  = " +  mAndroidVol + "----" + "DataMain.sAppId = " + DataMain.sAppId);
                            if (mCarVoiceAndroid == 0) {
                                HandlerSound.volSrcCmd(mAndroidVol);
                         }
                    }
                }
            } else {
                HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
                Recvflag = 6;
            }
        }
    };

    /**
     * data[start] is the frame type. Most cases read payload byte n at start + 1 + n, so start + 1
     * + 0x01 is data[start + 2]. Cases 0x29, 0x35 and 0x37 index from start directly, which
     * reaches the same bytes. Only case 0x30 uses length.
     */
    @Override
    public void onHandle(final byte[] data, final int start, final int length) {
        // stays out of the table's range when the key isn't listed
        int KeyCode = KeyCanKeyTable.length;
        switch (data[start]) {
            // Byte start + 2 is the key code and byte start + 3 is the state. Example: key 0x05
            // with state 1 finds index 4 and sends keyEvent(29, 0). A later frame with state 0,
            // even with key byte 0, releases index 4 with keyEvent(29, 1) and resets TemCanKey to
            // 0xff.
            case 0x20: {
                int MKIHi = data[start + 1 + 0x01] & 0xff;
                int keyState = data[start + 1 + 0x02] & 0xff;

                CanKey = MKIHi;
                for (int i = 0; i < KeyCanKeyTable.length; i++) {
                    if (CanKey == KeyCanKeyTable[i][0]) {
                        KeyCode = i;

                        // Only a key found in the table reaches this line. The pressed index is
                        // kept for the matching release.
                        if (CanKey != 0x00)
                            TemCanKey = i;

                        break;
                    }
                }
                // Keys 0x15, 0x16 and 0x1A send a complete digit press and release on press, but
                // only when car voice is on. When it is off they send nothing, not even their
                // table mapping.
                switch (CanKey) {
                    case 0x15:
                        if (keyState == 1 && mCarVoiceAndroid == 1) {
                            HandlerAnalysis.keyEvent(KeyEvent.KEYCODE_0, 0);
                            HandlerAnalysis.keyEvent(KeyEvent.KEYCODE_0, 1);
                        }
                        break;
                    case 0x16:
                        if (keyState == 1 && mCarVoiceAndroid == 1) {
                            HandlerAnalysis.keyEvent(KeyEvent.KEYCODE_1, 0);
                            HandlerAnalysis.keyEvent(KeyEvent.KEYCODE_1, 1);
                        }
                        break;
                    case 0x1A:
                        if (keyState == 1 && mCarVoiceAndroid == 1) {
                            HandlerAnalysis.keyEvent(KeyEvent.KEYCODE_5, 0);
                            HandlerAnalysis.keyEvent(KeyEvent.KEYCODE_5, 1);
                        }
                        break;
                    // Key 0x24 toggles the car UI on press: it opens the UI if it is not on top,
                    // otherwise it sends it to the back.
                    case 0x24:
                        if (keyState == 1) {
                            if (!JumpPage.isCarUiTop()) {
                                JumpPage.carUI();
                            }else if(JumpPage.isCarUiTop()){
                                JumpPage.bringFrontToBack();
                            }
                        }
                        break;
                    default:
                        if (keyState == 1) {
                            if (KeyCode < KeyCanKeyTable.length) {
                                HandlerAnalysis.keyEvent(KeyCanKeyTable[KeyCode][1],
                                        0);
                            }
                        } else if (keyState == 0) {
                            // TemCanKey is 0xff when no press is pending, so a stray release sends
                            // nothing.
                            if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xff) {
                                HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1],
                                        1);
                            }
                            TemCanKey = 0xff;
                        }
                         break;
                }
            }
            break;
            // Rear radar. Four raw bytes are converted by CarGetRadarDistance9 and sent left to
            // right: rear left, mid-left, mid-right, right.
            case 0x22: {
                int BackLFCarNoPrsDst = data[start + 1 + 0x01] & 0xff;
                int BackFLCarNoPrsDst = data[start + 1 + 0x02] & 0xff;
                int BackFRCarNoPrsDst = data[start + 1 + 0x03] & 0xff;
                int BackRRCarNoPrsDst = data[start + 1 + 0x04] & 0xff;
                HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance9(BackLFCarNoPrsDst));
                HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance9(BackFLCarNoPrsDst));
                HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance9(BackFRCarNoPrsDst));
                HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance9(BackRRCarNoPrsDst));
            }
            break;
            case 0x23: {
                int FrntLFCarNoPrsDst = data[start + 1 + 0x01] & 0xff;
                int FrntFLCarNoPrsDst = data[start + 1 + 0x02] & 0xff;
                int FrntFRCarNoPrsDst = data[start + 1 + 0x03] & 0xff;
                int FrntRRCarNoPrsDst = data[start + 1 + 0x04] & 0xff;
                // Outside host reverse, a change in any front reading either shows the radar
                // (nonzero readings) or, when all four readings are zero and radar is enabled,
                // arms the radar-off tick with radarnum 2.
                if(DataMain.sHostBackcar == 0) {
                    if (Type1Xp1Data.RadarFl != FrntLFCarNoPrsDst ||
                            Type1Xp1Data.RadarFml != FrntFLCarNoPrsDst ||
                            Type1Xp1Data.RadarFmr != FrntFRCarNoPrsDst ||
                            Type1Xp1Data.RadarFr != FrntRRCarNoPrsDst) {
                        if (FrntLFCarNoPrsDst == 0x00 && FrntFLCarNoPrsDst == 0x00 && FrntFRCarNoPrsDst == 0x00 && FrntRRCarNoPrsDst == 0x00) {
                            if (DataMain.sRadar == 1) {
                                Type1Xp1Data.radarnum = 0x02;
                                HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
                            }
                        } else {
                            HandlerMain.radar(1);
                        }
                    }
                    Type1Xp1Data.RadarFl = FrntLFCarNoPrsDst;
                    Type1Xp1Data.RadarFml = FrntFLCarNoPrsDst;
                    Type1Xp1Data.RadarFmr = FrntFRCarNoPrsDst;
                    Type1Xp1Data.RadarFr = FrntRRCarNoPrsDst;
                }
                // The baseline is stored again outside the if, so it stays current during host
                // reverse too. The next frame then compares against the latest readings.
                Type1Xp1Data.RadarFl = FrntLFCarNoPrsDst;
                Type1Xp1Data.RadarFml = FrntFLCarNoPrsDst;
                Type1Xp1Data.RadarFmr = FrntFRCarNoPrsDst;
                Type1Xp1Data.RadarFr = FrntRRCarNoPrsDst;
                HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance9(FrntLFCarNoPrsDst));
                HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance9(FrntFLCarNoPrsDst));
                HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance9(FrntFRCarNoPrsDst));
                HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance9(FrntRRCarNoPrsDst));
            }
            break;

            // The version text runs from start + 2 to start + length - 1. It is decoded with the
            // platform's default charset.
            case 0x30: {
                String Version;
                Version = new String(data, start + 2, length - 2);
                HandlerCanbus.canbusVer(Version);
            }
            break;
            case 0x29: {
                // Passes byte start + 3, then 0, then 1 when byte start + 2 is not 1 (else 0),
                // then 50.
                HandlerCanbus.HandguijNew2(data[start + 0x03],
                        0,
                        data[start + 0x02] != 1 ? 0x01 : 0x00, 50);
            }
            break;
            case (byte) 0x24: {
                byte bFrontDoor = data[start + 1 + 0x01];
                // Bits 7 and 6 of byte start + 2 feed door slots 2 and 1. The mapping is swapped
                // when the system property is true. Bits 5 to 2 feed slots 4, 3, 5 and 0.
                if(!SystemProperties.getBoolean("persist.syu.reversefrontdoor", false)){
                    HandlerCanbus.update(2, new int[]{(bFrontDoor >> 7) & 1});
                    HandlerCanbus.update(1, new int[]{(bFrontDoor >> 6) & 1});
                }else{
                    HandlerCanbus.update(2, new int[]{(bFrontDoor >> 6) & 1});
                    HandlerCanbus.update(1, new int[]{(bFrontDoor >> 7) & 1});
                }
                HandlerCanbus.update(4, new int[]{(bFrontDoor >> 5) & 0x01});
                HandlerCanbus.update(3, new int[]{(bFrontDoor >> 4) & 0x01});
                HandlerCanbus.update(5, new int[]{(bFrontDoor >> 3) & 0x01});
                HandlerCanbus.update(0, new int[]{(bFrontDoor >> 2) & 0x01});

                // The door slots above update on every frame. The reverse and volume handling
                // below runs only when bit 2 or bit 6 of byte start + 3 changes.
                if (mbackCar == ((data[start + 1 + 0x02] >> 2) & 0x01) && m360viewCar == ((data[start + 1 + 0x02] >> 6) & 0x01)) {
                     return;
                }
                // Remembers whether a view was already active. Switching straight from reverse to
                // 360 view then does not overwrite SrcVolPre with the already lowered volume.
                boolean wasBackOr360 = mbackCar == 1 || m360viewCar == 1;
                mbackCar = ((data[start + 1 + 0x02] >> 2) & 0x01);
                m360viewCar = ((data[start + 1 + 0x02] >> 6) & 0x01);
                // Handled only when host reverse detection is disabled.
                if (DataMain.sHostbackcarEnable == 0) {
                    if (mbackCar == 1 || m360viewCar == 1) {
                        if (!JumpPage.isCarUiTop()) {

                            HandlerCanbus.update(U_CAR_BACKCAR_UI, new int[]{1});
                            // The ignore property is set before opening the UI; cmd code 6 checks
                            // it. The 200 ms sleep blocks the calling thread.
                            SystemProperties.set("persist.lesc.video.ignore", "true");
                            ToolkitApp.threadSleep(200);
                            iJumppage = true;
                            JumpPage.carUI();
                        }
                        HandlerMain.radar(0);
                        // Example: sVolSrc 30, sBackcarPercent 50 and sBackcarPercentMax 100 give
                        // 1500 / 100 + 0.5, truncated to 15. When sBackcarMute is set, the volume
                        // is 0.
                        int vol = (int) (DataSound.sBackcarMute == 0
                                ? (DataSound.sVolSrc * DataSound.sBackcarPercent
                                / DataSound.sBackcarPercentMax + 0.5f)
                                : 0);
                        if (!wasBackOr360) {
                            SrcVolPre = DataSound.sVolSrc;
                            HandlerSound.volSrc(vol);
                        }
                    } else if (mbackCar == 0 && m360viewCar == 0) {
                        HandlerSound.volSrc(SrcVolPre);
                        
                        // The car UI is pushed back only if this handler opened it. The 350 ms
                        // wait comes before the ignore property is cleared.
                        if (iJumppage) {
                            if (JumpPage.isCarUiTop()) {
                                JumpPage.bringFrontToBack();
                                ToolkitApp.threadSleep(350);
                                SystemProperties.set("persist.lesc.video.ignore", "false");
                            }
                        }
                        iJumppage = false;
                    }
                }
            }
            break;
            case (byte) 0x27: {
                // Climate frame. It reads payload bytes 1 to 6 here and also byte start + 9
                // further down, so the frame must reach that far.
                int Byte1 = data[start + 1 + 0x01] & 0xff,
                        Byte2 = data[start + 1 + 0x02] & 0xff,
                        Byte3 = data[start + 1 + 0x03] & 0xff,
                        Byte4 = data[start + 1 + 0x04] & 0xff,
                        Byte5 = data[start + 1 + 0x05] & 0xff,
                        Byte6 = data[start + 1 + 0x06] & 0xff;
                HandlerCanbus.update(10, new int[]{(Byte1 >> 7) & 0x01});
                HandlerCanbus.update(11, new int[]{(Byte1 >> 6) & 0x01});
                HandlerCanbus.update(12, new int[]{(Byte1 >> 5) & 0x01});
                HandlerCanbus.update(13, new int[]{(Byte1 >> 4) & 0x01});
                HandlerCanbus.update(65, new int[]{(Byte1 >> 3) & 0x01});
                HandlerCanbus.update(53, new int[]{(Byte1 >> 2) & 0x01});
                HandlerCanbus.update(16, new int[]{(Byte1 >> 1) & 0x01});
                HandlerCanbus.update(62, new int[]{(Byte1 >> 0) & 0x01});

                HandlerCanbus.update(18, new int[]{(Byte2 >> 7) & 0x01});
                HandlerCanbus.update(19, new int[]{(Byte2 >> 6) & 0x01});
                HandlerCanbus.update(20, new int[]{(Byte2 >> 5) & 0x01});
                HandlerCanbus.update(49, new int[]{(Byte2 >> 4) & 0x01});

                HandlerCanbus.update(22, new int[]{(Byte2 >> 3) & 0x01});
                HandlerCanbus.update(23, new int[]{(Byte2 >> 2) & 0x01});
                HandlerCanbus.update(24, new int[]{(Byte2 >> 1) & 0x01});
                HandlerCanbus.update(50, new int[]{(Byte2 >> 0) & 0x01});

                HandlerCanbus.update(37, new int[]{(Byte6 >> 0) & 0x01});
                // Bit 0 of Byte6 is both published in slot 37 and used as the flag that picks the
                // temperature formula.
                int unit = (Byte6 >> 0) & 0x01;

                // A system property swaps the two temperature bytes.
                if(SystemProperties.getBoolean("persist.fyt.reversetemp", false)){
                    Byte3 = data[start + 1 + 0x04] & 0xff;
                    Byte4 = data[start + 1 + 0x03] & 0xff;
                }
                // 0 maps to -2, 0xff to -3, 30 to 64 are scaled, and anything else maps to -1.
                // Example: 44 gives 44 * 10 + 270 = 710 when the unit flag or the property is 1,
                // and 44 * 5 = 220 otherwise.
                switch (Byte3) {
                    case 0x00:
                        HandlerCanbus.update(27, new int[]{-2});
                        break;
                    case 0xff:
                        HandlerCanbus.update(27, new int[]{-3});
                        break;
                    default:
                        if (Byte3 >= 30 && Byte3 <= 64) {
                            if (unit == 1 || SystemProperties.getInt("persist.fyt.temperature", 0) == 1){
                                HandlerCanbus.update(27, new int[]{Byte3 * 10 + 270});
                            }else{
                                HandlerCanbus.update(27, new int[]{Byte3 * 5});
                            }
                        } else {
                            HandlerCanbus.update(27, new int[]{-1});
                        }
                        break;
                }

                switch (Byte4) {
                    case 0x00:
                        HandlerCanbus.update(28, new int[]{-2});
                        break;
                    // The second byte uses 0x7f as its -3 marker, so 0xff here falls through to
                    // -1.
                    case 0x7f:
                        HandlerCanbus.update(28, new int[]{-3});
                        break;
                    default:
                        if (Byte4 >= 30 && Byte4 <= 64) {
                            if (unit == 1 || SystemProperties.getInt("persist.fyt.temperature", 0) == 1){
                                HandlerCanbus.update(28, new int[]{Byte4 * 10 + 270});
                            }else{
                                HandlerCanbus.update(28, new int[]{Byte4 * 5});
                            }
                        } else {
                            HandlerCanbus.update(28, new int[]{-1});
                        }
                        break;
                }

                HandlerCanbus.update(26, new int[]{(Byte5 >> 6) & 0x01});
                HandlerCanbus.update(80, new int[]{(Byte5 >> 5) & 0x01});
                HandlerCanbus.update(33, new int[]{(Byte5 >> 4) & 0x01});

                // The low nibble of Byte5 goes to slot 21, and the low nibble of byte start + 9
                // goes to slot 25.
                HandlerCanbus.update(21, new int[]{Byte5 & 0x0f});
                HandlerCanbus.update(25, new int[]{data[start + 1 + 0x08] & 0x0f});

                // Byte6 is taken as a signed byte, but the & 0x07 mask strips the sign extension.
                // Bits 7 to 5 go to slot 29 and bits 4 to 2 go to slot 30.
                HandlerCanbus.update(29, new int[]{(data[start + 1 + 0x06] >> 5) & 0x07});
                HandlerCanbus.update(30, new int[]{(data[start + 1 + 0x06] >> 2) & 0x07});
            }
            break;
            case (byte) 0x35: {
                // Turn signals come from bits 5 (right) and 4 (left) of byte start + 2. A system
                // property picks which of the two 360-view handlers receives them.
                int turnrightSign_4Cmd = (data[start + 1 + 0x01] >> 5) & 1;
                int turnleftSign_4Cmd = (data[start + 1 + 0x01] >> 4) & 1;
                if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                    Type1Xp1Data.CanbusRightAndLeft360View(turnrightSign_4Cmd, turnleftSign_4Cmd, 0);
                } else {
                    Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(turnrightSign_4Cmd, turnleftSign_4Cmd, 0);
                }
                int C = 0;
                // Packs right into bit 3, left into bit 4 and sLamplet's bit 0 into bit 6.
                // Example: right 1, left 0, lamplet 1 gives 8 | 64 = 72.
                C = (turnrightSign_4Cmd << 3) & 8;
                C |= (turnleftSign_4Cmd << 4) & 16;
                C |= (DataMain.sLamplet << 6) & 0x40;

                ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{11, C}, null, null);
                HandlerCanbus.update(1031, new int[]{data[start + 0x03] & 0xff});
                ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{1, (data[start + 0x03] & 0xff)}, null, null);
                // Big-endian value from bytes start + 6 and start + 7. Example: 0x01, 0x2C gives
                // 300.
                HandlerCanbus.update(1032, new int[]{(((data[start + 0x06] << 8) & 0xff00) | (data[start + 0x07] & 0xff))});

            }
            break;

            case (byte) 0x37: {
                // Only a change in byte start + 2 is handled. A value of 1 opens car video only
                // after the ACC sequence has finished and if the video is not already on top. A 1
                // that arrives earlier is still recorded, so repeating it later does not open the
                // video.
                if (caruitype != data[start + 0x02]) {
                    caruitype = (int) data[start + 0x02];
                    if (caruitype == 1 && Recvflag == 6 && !JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                        JumpPage.activityByIntentName(DataApp.sActionCarVideo);
                    }
                }
            }
            break;
        }
    }


    @Override
    public void in() {
        // Registers listeners first, then sets the capability flags, then the 200 ms reverse tick.
        // out() undoes each registration.
        mSph.addTick();
        EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
        EventMain.NE_APP_ID.addNotify(mCarDisNormal, 1);
        CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistTempOut = 0;
        CANBUS_INFO.mExistCarUI = 1;
        CANBUS_INFO.mExistAirControl = 0;
        CANBUS_INFO.mExistCarVol = 0;
        CANBUS_INFO.mExistCarField = 0;
        CANBUS_INFO.mExistCarEq = 0;
        CANBUS_INFO.mExistRotating = 0;
        CANBUS_INFO.mExistParonama = 0;
        CANBUS_INFO.mHideRadio = 0;

        HandlerCanbus.add200msTick(mCarBack);
        CANBUS_INFO.mExistAirControl = 0;

    }

    @Override
    public void out() {
        mSph.removeTick();
        EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
        // Also stops the ACC countdown in case it is still running when the module is left.
        HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
        EventMain.NE_APP_ID.removeNotify(mCarDisNormal);
        HandlerCanbus.remove200msTick(mCarBack);
    }

    /**
     * Each setter publishes the value under its update code and updates the static cache. It
     * queues a delayed preference write only when the value differs from the stored one, so the
     * repeated ACC reloads do not rewrite unchanged settings.
     */
    private void setCarVoiceAndroid(int value) {
        HandlerCanbus.update(U_CAR_VOICE_ANDROID,
                new int[]{value});
        mCarVoiceAndroid = value;
        if (mSph.get(CAR_VOICE_ANDROID_SET, 0) != mCarVoiceAndroid) {
            mSph.putDelay(CAR_VOICE_ANDROID_SET, mCarVoiceAndroid);
        }
    }

    private void setAndroidUIVol(int value) {
        HandlerCanbus.update(U_CAR_ANDROID_UI_VOL,
                new int[]{value});
        mAndroidVol = value;
        if (mSph.get(ANDROID_UI_VOL_SET, 36) != mAndroidVol) {
            mSph.putDelay(ANDROID_UI_VOL_SET, mAndroidVol);
        }
    }

    private void setCarUIVol(int value) {
        HandlerCanbus.update(U_CAR_UI_VOL,
                new int[]{value});
        mCarUIVol = value;
        if (mSph.get(CAR_UI_VOL_SET, 20) != mCarUIVol) {
            mSph.putDelay(CAR_UI_VOL_SET, mCarUIVol);
        }
    }

    /**
     * Unlike the other setters, this one also sends the value to the MCU on every call.
     */
    private void setAuxCarType(int value) {
        HandlerCanbus.update(U_CAR_SCREEN_TYPE,
                new int[]{value});
        mAuxCarType = value;
        ToolkitDev.writeMcu(227, 0xc6,
                0x02, 0x05, value);
        if (mSph.get(CAR_AUXCAR_TYPE, 0) != mAuxCarType) {
            mSph.putDelay(CAR_AUXCAR_TYPE, mAuxCarType);
        }
    }

    @Override
    public void cmd(int cmdCode, int[] ints, float[] floats, String[] strings)
            throws RemoteException {
        // Code 0 expects two ints. The low byte of ints[0] selects one of four setters, and any
        // other sub-code is forwarded to the MCU as is. Code 1 expects five ints, and codes 2 and
        // 3 expect two. Any other code except 6 is ignored.
        switch (cmdCode) {
            case 0:
                switch (ints[0] & 0xff) {
                    case 0xf7:
                        setCarVoiceAndroid(ints[1]);
                        break;
                    case 0xfc:
                        setAndroidUIVol(ints[1]);
                        break;
                    case 0xfd:
                        setCarUIVol(ints[1]);
                        break;
                    case 0xff:
                        setAuxCarType(ints[1]);
                        break;
                    default:
                        ToolkitDev.writeMcu(227, 0xc6,
                                0x02, ints[0], ints[1]);
                        break;
                }
                break;
            case 1:
                ToolkitDev.writeMcu(227, 0xc8,
                        0x05, ints[0], ints[1], ints[2], ints[3], ints[4]);
                break;
            case 2:
                ToolkitDev.writeMcu(227, 0xc0,
                        0x02, ints[0], ints[1]);
                break;
            case 3:
                ToolkitDev.writeMcu(227, 0xcb,
                        0x02, ints[0], ints[1]);
                break;
            case 6:
                // Applies the car UI volume only while the ignore property is unset, which frame
                // 0x24 keeps true while it shows reverse or 360 view. The value is forwarded to
                // callbacks only when the air window is enabled.
                if (ints[0] == 0 && !SystemProperties.getBoolean("persist.lesc.video.ignore", false)) {
                    HandlerSound.volSrcCmd(mCarUIVol);
                }
                if (DataCanbus.sAirWindowEnable == 1) {
                    ModuleCallbackList.update(DataCanbus.MCLS, 1001, ints[0]);
                }
                break;
        }
    }

    @Override
    public ModuleObject get(int getCode, int[] ints, float[] floats,
                            String[] strings) throws RemoteException {
        // Returns null for every get code.
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update)
            throws RemoteException {
        // Sends the new callback the current value for codes 0 to 102 only. Out-of-range codes and
        // the update argument are ignored.
        if (updateCode >= 0 && updateCode < U_CNT_MAX) {
            ModuleCallbackList.update(callback, updateCode, new int[]{DataCanbus.DATA[updateCode]});
        }
    }
}
