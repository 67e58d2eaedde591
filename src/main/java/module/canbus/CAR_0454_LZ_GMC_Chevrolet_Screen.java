/*
 * Connects one car's CAN frames to the head unit. onHandle decodes MCU frames into key events,
 * radar distances, door and climate values, an outside temperature and car-UI jumps, while cmd
 * turns UI requests into MCU writes and saved settings. in() hooks runnables onto ACC, app-id,
 * phone, navigation-sound, voice and lamp events and onto a 100 ms tick, and out() removes the
 * same objects. Reverse gear and the frame-57 state can bring the car UI forward and later send
 * key event 6, and SoundChangeFlag tracks an output switched through ToolsJni by platform.
 * Settings live in static fields and a SharedPreferencesHelper, and each NE_ACC_ON notification
 * re-sends them to the MCU while ACC is on.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import app.App;
import app.DataApp;
import app.ObjApp;
import app.ToolkitApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.jni.ToolsJni;

import dev.ToolkitDev;

import java.util.Locale;

import module.bt.DataBt;
import module.bt.EventBt;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.sound.DataSound;
import module.sound.EventSound;
import module.sound.HandlerSound;
import module.video2.Chip8918;
import module.video2.DeviceManager;
import module.video2.ImageDevice2;

import util.INotify;
import util.JumpPage;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import util.log.LogType;

/**
 * Extends CanbusBase. The constructor only builds the runnables, and none of them runs until in()
 * registers it.
 */
public class CAR_0454_LZ_GMC_Chevrolet_Screen extends CanbusBase {
    /**
     * Ids 98 to 112 are this car's own settings and frame-53 fields, each published through
     * HandlerCanbus.update. U_CNT_MAX is one past the last id and equals the literal 113 that
     * register() uses as its bound.
     */
    public static final int U_CAR_UI_VOL = 98;
    public static final int U_CAR_ANDROID_UI_VOL = 99;
    public static final int U_CAR_VOICE_ANDROID = 100;
    public static final int U_CAR_LVDS_MODE = 101;
    public static final int U_CAR_SCREEN_W = 102;
    public static final int U_CAR_SCREEN_H = 103;
    public static final int U_CARINF_D35_D2_D3 = 104;
    public static final int U_CARINF_D35_D7_D9 = 105;
    public static final int U_CARINF_D35_D10_B70 = 106;
    public static final int U_CARINF_D35_D11_B7 = 107;
    public static final int U_CARINF_D35_D11_B6 = 108;
    public static final int U_CARSET_SCREE_TYPE = 109;
    public static final int U_CAR_AUDI_TYPE = 110;
    public static final int U_CAR_AIR_TYPE = 111;
    public static final int U_CAR_LIGHT_FAR = 112;
    public static final int U_CNT_MAX = 113;

    /**
     * Current settings are static, so every instance shares them. The starting values 20 and 22
     * match the defaults of the preference reads in CONTROL_CAR_ACCON and the setters, so the two
     * agree before anything is saved.
     */
    private static int mLvdsMode = 0;
    private static int mCarScreenW = 0;
    private static int mCarScreenH = 0;
    private static int mCarUIVol = 20;
    private static int mAndroidVol = 22;
    private static int mCarAudiType = 0;
    private static int mCarAirType = 0;
    private static int mCarVoiceAndroid = 0;
    private static int mCarScreenType = 0;
    /**
     * mOnstarState holds the last state byte of frame 57 and mbackCar the last reverse bit of
     * frame 36; onHandle acts only when a new value differs.
     */
    int mOnstarState = 0;
    int mbackCar = 0;
    /**
     * Countdown in 100 ms ticks, set to 5 on every reverse-bit change. mCarBack decrements it
     * while it is zero or more, so from 5 it reaches -1 after six ticks and reverse handling runs
     * on the seventh tick. From its initial 0 it runs on the second tick.
     */
    int mbackCarCntCheck = 0;
    /**
     * Holds the source volume from before the first reverse jump; both reverse-exit paths restore
     * it.
     */
    int SrcVolPre = 0;
    /**
     * True only while this class itself brought the car UI forward for reverse, so the exit key
     * and volume restore happen only for jumps it made. iJumpOnstarpage plays the same role for
     * frame 57.
     */
    private boolean iJumppage = false;
    private boolean iJumpOnstarpage = false;

    /**
     * CanKey is the last key code from frame 32. TemCanKey is the KeyCanKeyTable index of the last
     * code found there, or 255 for none, and the default branch of onHandle uses it to send the
     * release.
     */
    int CanKey = 0;
    int TemCanKey = 255;
    /**
     * Pairs of CAN key code and key event, searched linearly on the first column. Codes with their
     * own case in onHandle still set TemCanKey but use their own events. Codes 5, 33, 35, 40 and
     * 46 to 49 send the second column. Example: code 40 is at index 14, so a press sends
     * keyEvent(18, 0) and its release sends keyEvent(18, 1).
     */
    int[][] KeyCanKeyTable = new int[][]{{1, 7}, {2, 8}, {3, 4}, {4, 3}, {5, 2}, {6, 18}, {7, 12}, {33, 1}, {34, 54}, {35, 1}, {36, 0}, {37, 7}, {38, 8}, {39, 54}, {40, 18}, {41, 6}, {42, 5}, {43, 31}, {44, 30}, {45, 29}, {46, 34}, {47, 35}, {48, 32}, {49, 33}};
    /**
     * Last app id seen by mCarDisNormal, shared by all instances. The value 255 means unknown, and
     * mAccOnOff restores it so that the next app-id event re-sends the Android volume.
     */
    static int appId_prev = 255;

    private Runnable D1Changed;
    /**
     * Counts mCarBack ticks between its periodic MCU requests.
     */
    int CarRadarRequestTime;
    private Runnable mCarBack;
    private Runnable BtPhoneState;
    /**
     * Ticks left before mCarBack re-sends the Android volume. cmd(2) sets it to 15 for any nonzero
     * value, which is about 1.5 s.
     */
    int delayflag;
    private Runnable mCarDisNormal;
    int Soundstate;
    private Runnable mCarSendNaviSound;
    /**
     * Last DataSound.sVoiceOn handled by mVoiceAudioNotify; a notify carrying the same value does
     * nothing.
     */
    int VaSoundstate;
    boolean Audiojumpcarui;
    /**
     * Last value given to SoundChangeTo while ACC was on; the output is switched only when a
     * request differs from it.
     */
    boolean SoundChangeFlag;
    boolean SoundFlag;
    /**
     * Preference slot numbers for each setting. The setters and CONTROL_CAR_ACCON use the same
     * numbers as literals, so any slot change has to be made in both places.
     */
    private final int CAR_LVDS_MODE_SET;
    private final int CAR_SCREEN_W_SET;
    private final int CAR_SCREEN_H_SET;
    private final int CAR_UI_VOL_SET;
    private final int ANDROID_UI_VOL_SET;
    private final int CAR_AUDI_TYPE_SET;
    private final int CAR_AIR_TYPE_SET;
    private final int CAR_VOICE_ANDROID_SET;
    private final int CAR_SCREEN_TYPE_SET;
    /**
     * Last value of key code 36 outside lzgmtype 4. An event is sent only when the value changes,
     * so repeated frames do not repeat a press or release.
     */
    int buttonstate;
    /**
     * Preference store named after the class. in() and out() add and remove its tick; the setters
     * write it with putDelay and CONTROL_CAR_ACCON reads it back.
     */
    private SharedPreferencesHelper mSph;
    /**
     * Pass budget for CONTROL_CAR_ACCON. Starting from 5, it allows four sending passes, and the
     * fifth pass removes the runnable and re-arms the count to 5.
     */
    int Recvflag;
    Runnable mAccOnOff;
    Runnable CONTROL_CAR_ACCON;

    // Kept as one instance so that out() removes the same listener that in() added.
    private final INotify mVoiceAudioNotify = new INotify() {
        // Runs only when the voice state changed. During phone states 3 to 5 nothing is switched,
        // but VaSoundstate has already been updated. With app id 13, voice on switches the sound
        // on, and voice off switches it off only if DataSound.sNaviSoundOn is 0. With any other
        // app, an active switch is turned off.
        public void onNotify(Object obj) {
            if (CAR_0454_LZ_GMC_Chevrolet_Screen.this.VaSoundstate != DataSound.sVoiceOn) {
                CAR_0454_LZ_GMC_Chevrolet_Screen.this.VaSoundstate = DataSound.sVoiceOn;
                switch (DataBt.sPhoneState) {
                    case 3:
                    case 4:
                    case 5:
                        return;
                    default:
                        if (DataMain.sAppId == 13) {
                            switch (DataSound.sVoiceOn) {
                                case 0:
                                    if (DataSound.sNaviSoundOn == 0) {
                                        CAR_0454_LZ_GMC_Chevrolet_Screen.this.SoundChangeTo(false);
                                        return;
                                    }
                                    return;
                                case 1:
                                    CAR_0454_LZ_GMC_Chevrolet_Screen.this.SoundChangeTo(true);
                                    return;
                                default:
                                    return;
                            }
                        } else if (CAR_0454_LZ_GMC_Chevrolet_Screen.this.SoundChangeFlag) {
                            CAR_0454_LZ_GMC_Chevrolet_Screen.this.SoundChangeTo(false);
                            return;
                        } else {
                            return;
                        }
                }
            }
        }
    };

    /**
     * Builds every runnable and sets the field defaults. The runnables read DataMain, DataSound
     * and DataBt at run time rather than capturing values.
     */
    public CAR_0454_LZ_GMC_Chevrolet_Screen() {
        // Lamp listener: publishes DataMain.sLamplet as id 112 only when it is 0 or 1; other
        // values are dropped.
        this.D1Changed = new Runnable() {
            public void run() {
                switch (DataMain.sLamplet) {
                    case 0:
                        HandlerCanbus.update(112, new int[]{0});
                        return;
                    case 1:
                        HandlerCanbus.update(112, new int[]{1});
                        return;
                    default:
                        return;
                }
            }
        };
        this.CarRadarRequestTime = 0;
        // The 100 ms tick handles three things: reverse gear (only when
        // DataMain.sHostbackcarEnable is 0, and only after mbackCarCntCheck has gone below zero),
        // the delayed Android-volume restore, and a periodic MCU request.
        this.mCarBack = new Runnable() {
            public void run() {
                if (DataMain.sHostbackcarEnable == 0) {
                    if (mbackCarCntCheck >= 0) {
                        mbackCarCntCheck--;
                    } else if (mbackCar == 1) {
                        // Before jumping, the video-ignore property is set to true; cmd(2, 0)
                        // reads it to skip its car-UI volume change while reverse holds the
                        // screen.
                        if (!JumpPage.isCarUiTop()) {
                            SystemProperties.set("persist.lesc.video.ignore", "true");
                            ToolkitApp.threadSleep(200);
                            // On the first jump the current source volume is used and saved. On a
                            // later jump during the same reverse, vol reuses SrcVolPre, so the
                            // saved value stays the one from before the first jump.
                            boolean firstTry = !iJumppage;
                            iJumppage = true;
                            JumpPage.carUI();
                            int vol = firstTry ? DataSound.sVolSrc : SrcVolPre;
                            float temp = 0;
                            // The reduced volume is vol * sBackcarPercent / sBackcarPercentMax in
                            // integer division. For example, 15 * 3 / 10 = 4, then 4.5 truncates
                            // to 4. When sBackcarMute is nonzero, temp stays 0 and volume 0 is
                            // sent.
                            if (DataSound.sBackcarMute == 0) {
                                float oldtemp = (float) ((vol * DataSound.sBackcarPercent) / DataSound.sBackcarPercentMax);
                                temp = (float) (((double) oldtemp) + 0.5d);
                            }
                            SrcVolPre = vol;
                            HandlerSound.volSrc((int) temp);
                        }
                    } else if (mbackCar == 0 && iJumppage && JumpPage.isCarUiTop()) {
                        HandlerSound.volSrc(SrcVolPre);
                        ToolkitApp.threadSleep(100);
                        HandlerAnalysis.keyEvent(6, 0);
                        HandlerAnalysis.keyEvent(6, 1);
                        ToolkitApp.threadSleep(350);
                        SystemProperties.set("persist.lesc.video.ignore", "false");
                        iJumppage = false;
                    }
                }
                // Counts down the delay armed by cmd(2, nonzero). When the count reaches 0 and app
                // id is not 13, the Android volume is re-sent and an active sound switch is turned
                // off.
                if (delayflag > 0) {
                    delayflag--;
                    if (delayflag == 0 && DataMain.sAppId != 13) {
                        HandlerSound.volSrcCmd(mAndroidVol);
                        if (SoundChangeFlag) {
                            SoundChangeTo(false);
                        }
                    }
                }
                // While com.valdetra.fourcamera2 is on top, a request goes to the MCU on every second
                // tick, about every 200 ms.
                if (JumpPage.isAppTop("com.valdetra.fourcamera2")) {
                    CarRadarRequestTime++;
                    if (CarRadarRequestTime >= 2) {
                        ToolkitDev.writeMcu(227, 144, 1, 41);
                        CarRadarRequestTime = 0;
                    }
                }
            }
        };
        // Phone-state listener that acts only with app id 13 or a car-video app on top. States 3
        // to 5 switch the sound on, and any other state switches it off.
        this.BtPhoneState = new Runnable() {
            public void run() {
                if (DataMain.sAppId == 13 || JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                    switch (DataBt.sPhoneState) {
                        case 3:
                        case 4:
                        case 5:
                            SoundChangeTo(true);
                            return;
                        default:
                            SoundChangeTo(false);
                            return;
                    }
                }
            }
        };
        this.delayflag = 0;
        // App-id listener that acts only on a change. Leaving id 13, or the first event after a
        // reset to 255, re-sends the Android volume and an MCU command. Any id other than 13 turns
        // an active sound switch off. appId_prev is updated on every change, including a move to
        // 13.
        this.mCarDisNormal = new Runnable() {
            public void run() {
                if (CAR_0454_LZ_GMC_Chevrolet_Screen.appId_prev != DataMain.sAppId) {
                    if (DataMain.sAppId != 13) {
                        if (CAR_0454_LZ_GMC_Chevrolet_Screen.appId_prev == 13 || CAR_0454_LZ_GMC_Chevrolet_Screen.appId_prev == 255) {
                            HandlerSound.volSrcCmd(mAndroidVol);
                            ToolkitDev.writeMcu(227, 198, 2, 176, 3);
                        }
                        if (SoundChangeFlag) {
                            SoundChangeTo(false);
                        }
                    }
                    CAR_0454_LZ_GMC_Chevrolet_Screen.appId_prev = DataMain.sAppId;
                }
            }
        };
        this.Soundstate = 0;
        // Navigation-sound listener. With app id 13, sound on switches the output on, and sound
        // off switches it off only while DataMain.sVaAudioOccupeid is 0. With another app, an
        // active switch is turned off.
        this.mCarSendNaviSound = new Runnable() {
            public void run() {
                Soundstate = DataSound.sNaviSoundOn;
                if (DataMain.sAppId == 13) {
                    switch (DataSound.sNaviSoundOn) {
                        case 0:
                            if (DataMain.sVaAudioOccupeid == 0) {
                                SoundChangeTo(false);
                                return;
                            }
                            return;
                        case 1:
                            SoundChangeTo(true);
                            return;
                        default:
                            return;
                    }
                } else {
                    if (SoundChangeFlag) {
                        SoundChangeTo(false);
                    }
                }
            }
        };
        this.VaSoundstate = 0;
        this.Audiojumpcarui = false;
        this.SoundChangeFlag = false;
        this.SoundFlag = false;
        this.CAR_LVDS_MODE_SET = 7;
        this.CAR_SCREEN_W_SET = 8;
        this.CAR_SCREEN_H_SET = 9;
        this.CAR_UI_VOL_SET = 10;
        this.ANDROID_UI_VOL_SET = 11;
        this.CAR_AUDI_TYPE_SET = 13;
        this.CAR_AIR_TYPE_SET = 12;
        this.CAR_VOICE_ANDROID_SET = 25;
        this.CAR_SCREEN_TYPE_SET = 1;
        this.buttonstate = 0;
        this.mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
        this.Recvflag = 0;
        // ACC listener. It drives low the same ToolsJni output, chosen by ro.fyt.platform, that
        // SoundChangeTo(false) drives, but it leaves SoundChangeFlag unchanged. It then resets
        // appId_prev to 255 and starts CONTROL_CAR_ACCON on the 1 s tick with a fresh count of 5.
        this.mAccOnOff = new Runnable() {
            public void run() {
                String mCpuVersion = SystemProperties.get("ro.fyt.platform", "");
                if ("6521".equals(mCpuVersion)) {
                    ToolsJni.cmd_31_fan_en(0);
                } else if ("6316".equals(mCpuVersion) || "6312".equals(mCpuVersion)) {
                    ToolsJni.cmd_251_Normal_Io_Set(13, 0);
                } else if ("6315".equals(mCpuVersion) || "6318".equals(mCpuVersion)) {
                    ToolsJni.cmd_251_Normal_Io_Set(13 + 1, 0);
                } else {
                    ToolsJni.cmd_251_Normal_Io_Set(5, 0);
                }
                CAR_0454_LZ_GMC_Chevrolet_Screen.appId_prev = 255;
                HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
                Recvflag = 5;
            }
        };
        // Runs on the 1 s tick after mAccOnOff. Recvflag is decremented first, so from 5 it sends
        // on counts 4, 3, 2 and 1, then at 0 it removes itself and resets the count. Each sending
        // pass writes DataMain.sAccOn to the MCU. With ACC on, it also replays each saved setting
        // through its setter, which re-publishes the setting and repeats that setter's MCU write.
        this.CONTROL_CAR_ACCON = new Runnable() {
            public void run() {
                Recvflag--;
                if (Recvflag > 0) {
                    ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                    if (DataMain.sAccOn == 1) {
                        setLvdsMode(mSph.get(7, 0));
                        setCarUIVol(mSph.get(10, 20));
                        setAndroidUIVol(mSph.get(11, 22));
                        setCarVoiceAndroid(mSph.get(25, 0));
                        setCarScreenType(mSph.get(1, 0));
                        setCarAudiType(mSph.get(13, 0));
                        setCarAirType(mSph.get(12, 0));
                        // The Android volume and two MCU writes are sent only when neither a
                        // car-video app is on top nor app id 13 is current.
                        if (!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix) && DataMain.sAppId != 13) {
                            HandlerSound.volSrcCmd(mAndroidVol);
                            ToolkitDev.writeMcu(227, 198, 2, 181, 0);
                            ToolkitDev.writeMcu(227, 198, 2, 176, 3);
                        }
                        // For these four canbus ids, a fixed value is written with the same
                        // leading values as setCarAirType. It is written after the saved air type,
                        // so it is the last value the MCU receives on each pass.
                        switch (DataCanbus.sCanbusId) {
                            case 15729095:
                            case 15860167:
                                ToolkitDev.writeMcu(227, 198, 2, 3, 0);
                                return;
                            case 15794631:
                            case 15925703:
                                ToolkitDev.writeMcu(227, 198, 2, 3, 1);
                                return;
                            default:
                                return;
                        }
                    }
                    return;
                }
                HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
                Recvflag = 5;
            }
        };
    }

    /**
     * Dispatches on data[offset] as the frame type, with payload bytes from offset + 2. Whole
     * bytes are masked with 0xff to read them unsigned. Bit fields are shifted from the signed
     * byte and then masked, so the sign never reaches the result.
     */
    @Override
    public void onHandle(byte[] data, int offset, int size) {
        switch (data[offset]) {
            // Key frame: the code is at offset + 2 and the value at offset + 3. A value of 1 is a
            // press and 0 a release, but codes 37, 38, 43 and 44 use the value as a repeat count.
            case 32:
                int keyCode = data[offset + 2] & 0xff;
                int keyValue = data[offset + 3] & 0xff;
                this.CanKey = keyCode;
                int KeyState = 0;
                int index = 0;
                // When no row matches, index ends equal to the table length (24) and TemCanKey
                // keeps its previous value.
                while (true) {
                    if (index >= this.KeyCanKeyTable.length) {
                        break;
                    } else if (this.CanKey == this.KeyCanKeyTable[index][0]) {
                        KeyState = index;
                        if (this.CanKey != 0) {
                            this.TemCanKey = KeyState;
                        }
                        break;
                    } else {
                        index++;
                    }
                }
                switch (this.CanKey) {
                    case 1:
                        // With persist.fyt.lzgmtype 4, many codes go to the MCU as a command value
                        // on press and 0 on release. On other types they become key events, and
                        // codes 1 and 2 produce them only when mCarVoiceAndroid is 1.
                        if (SystemProperties.getInt("persist.fyt.lzgmtype", 0) != 4) {
                            if (mCarVoiceAndroid != 1) {
                                return;
                            }
                            if (keyValue == 1) {
                                HandlerAnalysis.keyEvent(7, 0);
                                HandlerAnalysis.keyEvent(7, 1);
                                return;
                            }
                            return;
                        } else if (keyValue == 1) {
                            ToolkitDev.writeMcu(227, 198, 2, 2, 3);
                            return;
                        } else if (keyValue == 0) {
                            ToolkitDev.writeMcu(227, 198, 2, 2, 0);
                            return;
                        } else {
                            return;
                        }
                    case 2:
                        if (SystemProperties.getInt("persist.fyt.lzgmtype", 0) != 4) {
                            if (mCarVoiceAndroid != 1) {
                                return;
                            }
                            if (keyValue == 1) {
                                HandlerAnalysis.keyEvent(8, 0);
                                HandlerAnalysis.keyEvent(8, 1);
                                return;
                            }
                            return;
                        } else if (keyValue == 1) {
                            ToolkitDev.writeMcu(227, 198, 2, 2, 4);
                            return;
                        } else if (keyValue == 0) {
                            ToolkitDev.writeMcu(227, 198, 2, 2, 0);
                            return;
                        } else {
                            return;
                        }
                    case 3:
                        // In type 4, codes 3, 4, 41, 42 and 45 go to the MCU only while the car UI
                        // is on top. Otherwise they send the same key event as on other types.
                        if (SystemProperties.getInt("persist.fyt.lzgmtype", 0) == 4) {
                            if (JumpPage.isCarUiTop()) {
                                if (keyValue == 1) {
                                    ToolkitDev.writeMcu(227, 198, 2, 2, 9);
                                    return;
                                } else if (keyValue == 0) {
                                    ToolkitDev.writeMcu(227, 198, 2, 2, 0);
                                    return;
                                } else {
                                    return;
                                }
                            } else if (keyValue == 1) {
                                HandlerAnalysis.keyEvent(4, 0);
                                HandlerAnalysis.keyEvent(4, 1);
                                return;
                            } else {
                                return;
                            }
                        } else if (keyValue == 1) {
                            HandlerAnalysis.keyEvent(4, 0);
                            HandlerAnalysis.keyEvent(4, 1);
                            return;
                        } else {
                            return;
                        }
                    case 4:
                        if (SystemProperties.getInt("persist.fyt.lzgmtype", 0) == 4) {
                            if (JumpPage.isCarUiTop()) {
                                if (keyValue == 1) {
                                    ToolkitDev.writeMcu(227, 198, 2, 2, 8);
                                    return;
                                } else if (keyValue == 0) {
                                    ToolkitDev.writeMcu(227, 198, 2, 2, 0);
                                    return;
                                } else {
                                    return;
                                }
                            } else if (keyValue == 1) {
                                HandlerAnalysis.keyEvent(3, 0);
                                HandlerAnalysis.keyEvent(3, 1);
                                return;
                            } else {
                                return;
                            }
                        } else if (keyValue == 1) {
                            HandlerAnalysis.keyEvent(3, 0);
                            HandlerAnalysis.keyEvent(3, 1);
                            return;
                        } else {
                            return;
                        }
                    // Canbus id 5439943 always gets key event 18. Other ids get 18 in phone state
                    // 4 and 13 in any other state.
                    case 6:
                        if (keyValue == 1) {
                            if (DataCanbus.sCanbusId == 5439943) {
                                HandlerAnalysis.keyEvent(18, 0);
                                HandlerAnalysis.keyEvent(18, 1);
                                return;
                            }
                            switch (DataBt.sPhoneState) {
                                case 4:
                                    HandlerAnalysis.keyEvent(18, 0);
                                    HandlerAnalysis.keyEvent(18, 1);
                                    return;
                                default:
                                    HandlerAnalysis.keyEvent(13, 0);
                                    HandlerAnalysis.keyEvent(13, 1);
                                    return;
                            }
                        } else {
                            return;
                        }
                    // Canbus id 5439943 always gets key event 26. Other ids get 26 in phone states
                    // 3 to 5 and 12 in any other state.
                    case 7:
                        if (keyValue == 1) {
                            if (DataCanbus.sCanbusId == 5439943) {
                                HandlerAnalysis.keyEvent(26, 0);
                                HandlerAnalysis.keyEvent(26, 1);
                                return;
                            }
                            switch (DataBt.sPhoneState) {
                                case 3:
                                case 4:
                                case 5:
                                    HandlerAnalysis.keyEvent(26, 0);
                                    HandlerAnalysis.keyEvent(26, 1);
                                    return;
                                default:
                                    HandlerAnalysis.keyEvent(12, 0);
                                    HandlerAnalysis.keyEvent(12, 1);
                                    return;
                            }
                        } else {
                            return;
                        }
                    // Reached by codes 5, 33, 35, 40, 46 to 49 and any unknown code. A press sends
                    // the table event with 0 only when the code was found. A release of any code
                    // reaching here sends event 1 for the entry TemCanKey holds, then resets
                    // TemCanKey to 255.
                    case 33:
                    case 35:
                    default:
                        if (keyValue == 1) {
                            if (index < this.KeyCanKeyTable.length) {
                                HandlerAnalysis.keyEvent(this.KeyCanKeyTable[index][1], 0);
                                return;
                            }
                            return;
                        } else if (keyValue == 0) {
                            if (this.TemCanKey < this.KeyCanKeyTable.length && this.TemCanKey != 255) {
                                HandlerAnalysis.keyEvent(this.KeyCanKeyTable[this.TemCanKey][1], 1);
                            }
                            this.TemCanKey = 255;
                            return;
                        } else {
                            return;
                        }
                    case 34:
                        if (keyValue == 1) {
                            JumpPage.audioPlayer();
                            return;
                        }
                        return;
                    // Outside type 4, only a change of value sends event 0, using buttonstate; in
                    // type 4 the MCU gets 2 on press and 0 on release.
                    case 36:
                        if (SystemProperties.getInt("persist.fyt.lzgmtype", 0) != 4) {
                            if (this.buttonstate != keyValue) {
                                this.buttonstate = keyValue;
                                if (this.buttonstate == 1) {
                                    HandlerAnalysis.keyEvent(0, 0);
                                    return;
                                } else if (this.buttonstate == 0) {
                                    HandlerAnalysis.keyEvent(0, 1);
                                    return;
                                } else {
                                    return;
                                }
                            } else {
                                return;
                            }
                        } else if (keyValue == 1) {
                            ToolkitDev.writeMcu(227, 198, 2, 2, 2);
                            return;
                        } else if (keyValue == 0) {
                            ToolkitDev.writeMcu(227, 198, 2, 2, 0);
                            return;
                        } else {
                            return;
                        }
                    // Codes 37 and 38 use the value as a count. Outside type 4, and only with
                    // mCarVoiceAndroid 1, they send that many presses of event 7 or 8 followed by
                    // one release. In type 4, each count becomes an MCU press, a 100 ms sleep and
                    // a release, so a value of 3 blocks this thread for about 300 ms.
                    case 37:
                        if (SystemProperties.getInt("persist.fyt.lzgmtype", 0) != 4) {
                            if (mCarVoiceAndroid == 1) {
                                for (int n = 0; n < keyValue; n++) {
                                    HandlerAnalysis.keyEvent(7, 0);
                                }
                                HandlerAnalysis.keyEvent(7, 1);
                                return;
                            }
                            return;
                        }
                        for (int n = 0; n < keyValue; n++) {
                            ToolkitDev.writeMcu(227, 198, 2, 2, 3);
                            ToolkitApp.threadSleep(100);
                            ToolkitDev.writeMcu(227, 198, 2, 2, 0);
                        }
                        return;
                    case 38:
                        if (SystemProperties.getInt("persist.fyt.lzgmtype", 0) != 4) {
                            if (mCarVoiceAndroid == 1) {
                                for (int n = 0; n < keyValue; n++) {
                                    HandlerAnalysis.keyEvent(8, 0);
                                }
                                HandlerAnalysis.keyEvent(8, 1);
                                return;
                            }
                            return;
                        }
                        for (int n = 0; n < keyValue; n++) {
                            ToolkitDev.writeMcu(227, 198, 2, 2, 4);
                            ToolkitApp.threadSleep(100);
                            ToolkitDev.writeMcu(227, 198, 2, 2, 0);
                        }
                        return;
                    // Canbus id 5439943 opens the audio player; every other id opens the video
                    // player.
                    case 39:
                        if (keyValue == 1) {
                            if (DataCanbus.sCanbusId == 5439943) {
                                JumpPage.audioPlayer();
                                return;
                            } else {
                                JumpPage.videoPlayer();
                                return;
                            }
                        } else {
                            return;
                        }
                    case 42:
                        if (SystemProperties.getInt("persist.fyt.lzgmtype", 0) != 4) {
                            if (keyValue == 1) {
                                HandlerAnalysis.keyEvent(5, 0);
                                HandlerAnalysis.keyEvent(5, 1);
                                return;
                            }
                            return;
                        } else if (JumpPage.isCarUiTop()) {
                            if (keyValue == 1) {
                                ToolkitDev.writeMcu(227, 198, 2, 2, 1);
                                return;
                            } else if (keyValue == 0) {
                                ToolkitDev.writeMcu(227, 198, 2, 2, 0);
                                return;
                            } else {
                                return;
                            }
                        } else if (keyValue == 1) {
                            HandlerAnalysis.keyEvent(5, 0);
                            HandlerAnalysis.keyEvent(5, 1);
                            return;
                        } else {
                            return;
                        }
                    case 41:
                        if (SystemProperties.getInt("persist.fyt.lzgmtype", 0) != 4) {
                            if (keyValue == 1) {
                                HandlerAnalysis.keyEvent(6, 0);
                                HandlerAnalysis.keyEvent(6, 1);
                                return;
                            }
                            return;
                        } else if (JumpPage.isCarUiTop()) {
                            if (keyValue == 1) {
                                ToolkitDev.writeMcu(227, 198, 2, 2, 10);
                                return;
                            } else if (keyValue == 0) {
                                ToolkitDev.writeMcu(227, 198, 2, 2, 0);
                                return;
                            } else {
                                return;
                            }
                        } else if (keyValue == 1) {
                            HandlerAnalysis.keyEvent(6, 0);
                            HandlerAnalysis.keyEvent(6, 1);
                            return;
                        } else {
                            return;
                        }
                    case 45:
                        if (SystemProperties.getInt("persist.fyt.lzgmtype", 0) == 4) {
                            if (JumpPage.isCarUiTop()) {
                                if (keyValue == 1) {
                                    ToolkitDev.writeMcu(227, 198, 2, 2, 7);
                                    return;
                                } else if (keyValue == 0) {
                                    ToolkitDev.writeMcu(227, 198, 2, 2, 0);
                                    return;
                                } else {
                                    return;
                                }
                            } else if (keyValue == 1) {
                                HandlerAnalysis.keyEvent(29, 0);
                                HandlerAnalysis.keyEvent(29, 1);
                                return;
                            } else {
                                return;
                            }
                        } else if (keyValue == 1) {
                            HandlerAnalysis.keyEvent(29, 0);
                            HandlerAnalysis.keyEvent(29, 1);
                            return;
                        } else {
                            return;
                        }
                    // Codes 44 and 43 repeat like 37 and 38 in type 4 with the car UI on top. In
                    // every other case they send value-count presses of event 30 or 31 and one
                    // release, with no mCarVoiceAndroid check.
                    case 44:
                        if (SystemProperties.getInt("persist.fyt.lzgmtype", 0) == 4) {
                            if (JumpPage.isCarUiTop()) {
                                for (int n = 0; n < keyValue; n++) {
                                    ToolkitDev.writeMcu(227, 198, 2, 2, 5);
                                    ToolkitApp.threadSleep(100);
                                    ToolkitDev.writeMcu(227, 198, 2, 2, 0);
                                }
                                return;
                            }
                            for (int n = 0; n < keyValue; n++) {
                                HandlerAnalysis.keyEvent(30, 0);
                            }
                            HandlerAnalysis.keyEvent(30, 1);
                            return;
                        }
                        for (int n = 0; n < keyValue; n++) {
                            HandlerAnalysis.keyEvent(30, 0);
                        }
                        HandlerAnalysis.keyEvent(30, 1);
                        return;
                    case 43:
                        if (SystemProperties.getInt("persist.fyt.lzgmtype", 0) == 4) {
                            if (JumpPage.isCarUiTop()) {
                                for (int n = 0; n < keyValue; n++) {
                                    ToolkitDev.writeMcu(227, 198, 2, 2, 6);
                                    ToolkitApp.threadSleep(100);
                                    ToolkitDev.writeMcu(227, 198, 2, 2, 0);
                                }
                                return;
                            }
                            for (int n = 0; n < keyValue; n++) {
                                HandlerAnalysis.keyEvent(31, 0);
                            }
                            HandlerAnalysis.keyEvent(31, 1);
                            return;
                        }
                        for (int n = 0; n < keyValue; n++) {
                            HandlerAnalysis.keyEvent(31, 0);
                        }
                        HandlerAnalysis.keyEvent(31, 1);
                        return;
                }
            // Rear radar: each raw byte is converted by Type1Xp1Data.CarGetRadarDistance and sent
            // in the order rl, rml, rmr, rr.
            case 34:
                HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(data[offset + 2] & 0xff));
                HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(data[offset + 3] & 0xff));
                HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(data[offset + 4] & 0xff));
                HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(data[offset + 5] & 0xff));
                return;
            // Front radar. If all four bytes are zero, radar(0) is sent. A change from the stored
            // values while not reversing sends radar(1), sets radarnum to 5 and adds
            // CONTROL_CAR_RADAR to the 1 s tick. The stored values are updated in every case, so a
            // repeated identical frame does not restart this.
            case 35:
                int radarFl = data[offset + 2] & 0xff;
                int radarFml = data[offset + 3] & 0xff;
                int radarFmr = data[offset + 4] & 0xff;
                int radarFr = data[offset + 5] & 0xff;
                if (radarFl == 0 && radarFml == 0 && radarFmr == 0 && radarFr == 0) {
                    HandlerMain.radar(0);
                } else if (!(Type1Xp1Data.RadarFl == radarFl && Type1Xp1Data.RadarFml == radarFml && Type1Xp1Data.RadarFmr == radarFmr && Type1Xp1Data.RadarFr == radarFr) && this.mbackCar == 0) {
                    HandlerMain.radar(1);
                    Type1Xp1Data.radarnum = 5;
                    HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
                }
                Type1Xp1Data.RadarFl = radarFl;
                Type1Xp1Data.RadarFml = radarFml;
                Type1Xp1Data.RadarFmr = radarFmr;
                Type1Xp1Data.RadarFr = radarFr;
                HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance(data[offset + 2] & 0xff));
                HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(data[offset + 3] & 0xff));
                HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(data[offset + 4] & 0xff));
                HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(data[offset + 5] & 0xff));
                return;
            // Doors: bits 7 and 6 go to ids 2 and 1, swapped when DataCanbus.sDriverOnRight is
            // nonzero. Bits 5 to 2 go to ids 4, 3, 5 and 0. Bit 0 of the next byte is the reverse
            // state.
            case 36:
                int doorBits = data[offset + 2];
                if (DataCanbus.sDriverOnRight == 0) {
                    HandlerCanbus.update(2, new int[]{(doorBits >> 7) & 1});
                    HandlerCanbus.update(1, new int[]{(doorBits >> 6) & 1});
                } else {
                    HandlerCanbus.update(2, new int[]{(doorBits >> 6) & 1});
                    HandlerCanbus.update(1, new int[]{(doorBits >> 7) & 1});
                }
                HandlerCanbus.update(4, new int[]{(doorBits >> 5) & 1});
                HandlerCanbus.update(3, new int[]{(doorBits >> 4) & 1});
                HandlerCanbus.update(5, new int[]{(doorBits >> 3) & 1});
                HandlerCanbus.update(0, new int[]{(doorBits >> 2) & 1});
                // On either reverse edge, the mCarBack countdown restarts at 5. The falling edge
                // also undoes a jump at once while the car UI is on top, and it always clears
                // iJumppage. With sHostbackcarEnable nonzero, only mbackCar changes.
                if (this.mbackCar != ((data[offset + 3] >> 0) & 1)) {
                    this.mbackCar = (data[offset + 3] >> 0) & 1;
                    if (DataMain.sHostbackcarEnable == 0) {
                        if (this.mbackCar == 1) {
                            this.mbackCarCntCheck = 5;
                            return;
                        } else if (this.mbackCar == 0) {
                            this.mbackCarCntCheck = 5;
                            if (this.iJumppage && JumpPage.isCarUiTop()) {
                                HandlerSound.volSrc(this.SrcVolPre);
                                ToolkitApp.threadSleep(100);
                                HandlerAnalysis.keyEvent(6, 0);
                                HandlerAnalysis.keyEvent(6, 1);
                                ToolkitApp.threadSleep(350);
                                SystemProperties.set("persist.lesc.video.ignore", "false");
                            }
                            this.iJumppage = false;
                            return;
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            // Climate frame: bits and nibbles of the bytes at offset + 2 to + 10 go to fixed ids.
            // Temperature bytes 0 and 255 become -2 and -3, and other values pass raw.
            // persist.fyt.reversetemp swaps which byte feeds id 27 and which feeds id 28.
            case 39:
                HandlerCanbus.update(10, new int[]{(data[offset + 2] >> 7) & 1});
                HandlerCanbus.update(11, new int[]{(data[offset + 2] >> 6) & 1});
                HandlerCanbus.update(12, new int[]{(data[offset + 2] >> 5) & 1});
                HandlerCanbus.update(13, new int[]{(data[offset + 2] >> 4) & 1});
                HandlerCanbus.update(62, new int[]{(data[offset + 2] >> 2) & 1});
                HandlerCanbus.update(65, new int[]{(data[offset + 2] >> 1) & 1});
                HandlerCanbus.update(16, new int[]{(data[offset + 2] >> 0) & 1});
                HandlerCanbus.update(18, new int[]{(data[offset + 3] >> 7) & 1});
                HandlerCanbus.update(19, new int[]{(data[offset + 3] >> 6) & 1});
                HandlerCanbus.update(20, new int[]{(data[offset + 3] >> 5) & 1});
                HandlerCanbus.update(49, new int[]{(data[offset + 3] >> 4) & 1});
                HandlerCanbus.update(21, new int[]{(data[offset + 3] >> 0) & 15});
                int B2R = data[offset + 4] & 0xff;
                int B3R = data[offset + 5] & 0xff;
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    B2R = data[offset + 5] & 0xff;
                    B3R = data[offset + 4] & 0xff;
                }
                switch (B2R) {
                    case 0:
                        HandlerCanbus.update(27, new int[]{-2});
                        break;
                    case 255:
                        HandlerCanbus.update(27, new int[]{-3});
                        break;
                    default:
                        HandlerCanbus.update(27, new int[]{B2R});
                        break;
                }
                switch (B3R) {
                    case 0:
                        HandlerCanbus.update(28, new int[]{-2});
                        break;
                    case 255:
                        HandlerCanbus.update(28, new int[]{-3});
                        break;
                    default:
                        HandlerCanbus.update(28, new int[]{B3R});
                        break;
                }
                HandlerCanbus.update(54, new int[]{(data[offset + 6] >> 7) & 1});
                HandlerCanbus.update(52, new int[]{(data[offset + 6] >> 6) & 1});
                HandlerCanbus.update(33, new int[]{(data[offset + 6] >> 5) & 1});
                HandlerCanbus.update(55, new int[]{(data[offset + 6] >> 4) & 1});
                HandlerCanbus.update(37, new int[]{(data[offset + 6] >> 3) & 1});
                HandlerCanbus.update(76, new int[]{(data[offset + 6] >> 1) & 3});
                HandlerCanbus.update(29, new int[]{(data[offset + 7] >> 4) & 15});
                HandlerCanbus.update(30, new int[]{(data[offset + 7] >> 0) & 15});
                HandlerCanbus.update(46, new int[]{(data[offset + 8] >> 6) & 1});
                HandlerCanbus.update(47, new int[]{(data[offset + 8] >> 5) & 1});
                HandlerCanbus.update(69, new int[]{(data[offset + 8] >> 4) & 1});
                HandlerCanbus.update(44, new int[]{(data[offset + 8] >> 0) & 15});
                switch (data[offset + 9] & 0xff) {
                    case 0:
                        HandlerCanbus.update(40, new int[]{-2});
                        break;
                    case 255:
                        HandlerCanbus.update(40, new int[]{-3});
                        break;
                    default:
                        HandlerCanbus.update(40, new int[]{data[offset + 9] & 0xff});
                        break;
                }
                HandlerCanbus.update(42, new int[]{(data[offset + 10] >> 7) & 1});
                HandlerCanbus.update(86, new int[]{(data[offset + 10] >> 6) & 1});
                HandlerCanbus.update(67, new int[]{(data[offset + 10] >> 5) & 1});
                HandlerCanbus.update(43, new int[]{(data[offset + 10] >> 4) & 1});
                HandlerCanbus.update(81, new int[]{(data[offset + 10] >> 3) & 1});
                // The byte at offset + 11 is read only when data[offset + 1] is at least 10.
                if (data[offset + 1] >= 10) {
                    HandlerCanbus.update(93, new int[]{(data[offset + 11] >> 6) & 3});
                    HandlerCanbus.update(94, new int[]{(data[offset + 11] >> 4) & 3});
                    return;
                }
                return;
            case 41:
                HandlerCanbus.HandguijNew(data[offset + 2] & 0xff, data[offset + 3] & 0xff, false, 7800);
                return;
            // The text is built from the size - 2 bytes after the two header bytes, using the
            // platform default charset.
            case 48:
                HandlerCanbus.canbusVer(new String(data, offset + 2, size - 2));
                return;
            // Bits 5 and 4 go to one of two 360-view handlers chosen by
            // persist.fyt.leftrightlighttype. Bytes at offset + 4 and + 5 form a 16-bit value
            // (0x12 and 0x34 give 0x1234), and offset + 9 to + 11 form a 24-bit value. The masks
            // drop sign extension.
            case 53:
                if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                    Type1Xp1Data.CanbusRightAndLeft360View((data[offset + 2] >> 5) & 1, (data[offset + 2] >> 4) & 1, 0);
                } else {
                    Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View((data[offset + 2] >> 5) & 1, (data[offset + 2] >> 4) & 1, 0);
                }
                HandlerCanbus.update(U_CARINF_D35_D2_D3, new int[]{((data[offset + 4] << 8) & 65280) | (data[offset + 5] & 0xff)});
                HandlerCanbus.update(U_CARINF_D35_D7_D9, new int[]{((data[offset + 9] << 16) & 16711680) | ((data[offset + 10] << 8) & 65280) | (data[offset + 11] & 0xff)});
                HandlerCanbus.update(U_CARINF_D35_D10_B70, new int[]{data[offset + 12] & 0xff});
                HandlerCanbus.update(U_CARINF_D35_D11_B7, new int[]{(data[offset + 13] >> 7) & 1});
                HandlerCanbus.update(U_CARINF_D35_D11_B6, new int[]{(data[offset + 13] >> 6) & 1});
                // A raw value of 0 or 255 sends tempOut(0). Otherwise, DATA[37] (the id frame 39
                // sets from bit 3 at offset + 6) or persist.fyt.temperature 1 selects raw * 9 +
                // 600 with bit 28 set; the other case uses raw * 5 + 600. For example, raw 40
                // gives 960 | 0x10000000 or 800.
                int Temperature = data[offset + 8] & 0xff;
                if (Temperature == 255 || Temperature == 0) {
                    HandlerMain.tempOut(0);
                    return;
                }
                if (DataCanbus.DATA[37] == 1 || SystemProperties.getInt("persist.fyt.temperature", 0) == 1) {
                    Temperature = ((Temperature * 9) + 600) | 0x10000000;
                } else {
                    Temperature = (Temperature * 5) + 600;
                }
                HandlerMain.tempOut2(Temperature);
                return;
            // A change to 1 brings the car UI forward when it is not on top and records this in
            // iJumpOnstarpage. A change to 0 sends key event 6 only after such a jump, with the
            // car UI still on top. The byte is compared signed, so values above 127 are stored as
            // negative.
            case 57:
                if (this.mOnstarState != data[offset + 2]) {
                    this.mOnstarState = data[offset + 2];
                    if (this.mOnstarState == 1) {
                        if (!JumpPage.isCarUiTop()) {
                            this.iJumpOnstarpage = true;
                            JumpPage.carUI();
                            return;
                        }
                        return;
                    } else if (this.mOnstarState == 0) {
                        if (this.iJumpOnstarpage && JumpPage.isCarUiTop()) {
                            HandlerAnalysis.keyEvent(6, 0);
                            HandlerAnalysis.keyEvent(6, 1);
                        }
                        this.iJumpOnstarpage = false;
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Every addNotify and tick added here has a matching remove in out(). CONTROL_CAR_ACCON is not
     * added here; out() removes it because mAccOnOff may have started it.
     */
    public void in() {
        this.mSph.addTick();
        EventMain.NE_ACC_ON.addNotify(this.mAccOnOff, 1);
        CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistTempOut = 1;
        CANBUS_INFO.mExistAirControl = 1;
        CANBUS_INFO.mExistCarUI = 1;
        CANBUS_INFO.mExistCarVol = 0;
        CANBUS_INFO.mExistCarField = 0;
        CANBUS_INFO.mExistCarEq = 0;
        CANBUS_INFO.mExistRotating = 0;
        CANBUS_INFO.mExistParonama = 0;
        CANBUS_INFO.mHideRadio = 0;
        // Orientation 1 is Configuration.ORIENTATION_PORTRAIT, so air control is not offered in
        // portrait.
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            CANBUS_INFO.mExistAirControl = 0;
        }
        EventSound.NE_NAVI_SOUND_ON.addNotify(this.mCarSendNaviSound, 1);
        EventSound.NE_VOICE_AUDIO.addNotify(this.mVoiceAudioNotify);
        EventBt.NE_PHONE_STATE.addNotify(this.BtPhoneState, 1);
        EventMain.NE_APP_ID.addNotify(this.mCarDisNormal, 1);
        HandlerAnalysis.add100msTick(this.mCarBack);
        EventMain.NE_LAMPLET_ON.addNotify(this.D1Changed, 1);
    }

    public void out() {
        this.mSph.removeTick();
        EventMain.NE_ACC_ON.removeNotify(this.mAccOnOff);
        HandlerAnalysis.remove1STick(this.CONTROL_CAR_ACCON);
        EventSound.NE_NAVI_SOUND_ON.removeNotify(this.mCarSendNaviSound);
        EventBt.NE_PHONE_STATE.removeNotify(this.BtPhoneState);
        EventMain.NE_APP_ID.removeNotify(this.mCarDisNormal);
        HandlerAnalysis.remove100msTick(this.mCarBack);
        EventMain.NE_LAMPLET_ON.removeNotify(this.D1Changed);
        EventSound.NE_VOICE_AUDIO.removeNotify(this.mVoiceAudioNotify);
    }

    /**
     * Handles UI commands by what. ints must hold as many values as the chosen case reads, up to
     * five for what 1.
     */
    public void cmd(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
        switch (what) {
            // ints[0] & 0xff picks a setting: 254 LVDS, 253 car UI volume, 252 Android volume, 250
            // audio type, 247 voice, 246 air type, 0 screen type. Each goes through its setter.
            // Any other code is sent to the MCU with ints[1]. Code 0 also reaches the MCU, through
            // the (0, val) write in setCarScreenType.
            case 0:
                if ((ints[0] & 0xff) == 254) {
                    setLvdsMode(ints[1]);
                    return;
                } else if ((ints[0] & 0xff) == 253) {
                    setCarUIVol(ints[1]);
                    return;
                } else if ((ints[0] & 0xff) == 252) {
                    setAndroidUIVol(ints[1]);
                    return;
                } else if ((ints[0] & 0xff) == 250) {
                    setCarAudiType(ints[1]);
                    return;
                } else if ((ints[0] & 0xff) == 247) {
                    setCarVoiceAndroid(ints[1]);
                    return;
                } else if ((ints[0] & 0xff) == 246) {
                    setCarAirType(ints[1]);
                    return;
                } else if ((ints[0] & 0xff) == 0) {
                    setCarScreenType(ints[1]);
                    return;
                } else {
                    ToolkitDev.writeMcu(227, 198, 2, ints[0], ints[1]);
                    return;
                }
            case 1:
                ToolkitDev.writeMcu(227, 200, 5, ints[0], ints[1], ints[2], ints[3], ints[4]);
                return;
            // With ints[0] 0, the car UI volume is applied unless the reverse jump set
            // persist.lesc.video.ignore, and in phone states 3 to 5 the sound is switched on. Any
            // other value arms delayflag for the Android-volume restore 15 ticks later. The value
            // goes to the MCU in both cases.
            case 2:
                if (ints[0] == 0) {
                    if (!SystemProperties.getBoolean("persist.lesc.video.ignore", false)) {
                        HandlerSound.volSrcCmd(mCarUIVol);
                    }
                    switch (DataBt.sPhoneState) {
                        case 3:
                        case 4:
                        case 5:
                            if (!this.SoundChangeFlag) {
                                SoundChangeTo(true);
                                break;
                            }
                            break;
                    }
                } else {
                    this.delayflag = 15;
                }
                ToolkitDev.writeMcu(227, 192, 1, ints[0]);
                return;
            case 3:
                ToolkitDev.writeMcu(227, 193, 1, ints[0]);
                return;
            // Passes one value to the MCU unchanged.
            case 4:
                ToolkitDev.writeMcu(227, 194, 1, ints[0]);
                return;
            // Width, then height. Each is published masked to 16 bits and written to its system
            // property only when it differs from the saved preference.
            case 5:
                setCarScreenW(ints[0]);
                setCarScreenH(ints[1]);
                return;
            // Forwarded to DataCanbus.MCLS as id 1001 only while DataCanbus.sAirWindowEnable is 1.
            case 6:
                if (DataCanbus.sAirWindowEnable == 1) {
                    ModuleCallbackList.update(DataCanbus.MCLS, 1001, ints[0]);
                    return;
                }
                return;
            // Sends two values with the same leading pair that mCarBack uses for its periodic
            // request.
            case 7:
                ToolkitDev.writeMcu(227, 144, 2, ints[0], ints[1]);
                return;
            default:
                return;
        }
    }

    /**
     * Publishes the value, sends it to the MCU with leading value 0, keeps the static copy, and
     * stores the preference only when it differs. The other setters follow this order, so replays
     * from CONTROL_CAR_ACCON do not rewrite unchanged preferences.
     */
    private void setCarScreenType(int val) {
        HandlerCanbus.update(U_CARSET_SCREE_TYPE, new int[]{val});
        ToolkitDev.writeMcu(227, 198, 2, 0, val);
        mCarScreenType = val;
        if (this.mSph.get(1, 0) != mCarScreenType) {
            this.mSph.putDelay(1, mCarScreenType);
        }
    }

    /**
     * mCarVoiceAndroid gates key codes 1, 2, 37 and 38 in onHandle outside lzgmtype 4. There is no
     * MCU write.
     */
    private void setCarVoiceAndroid(int val) {
        HandlerCanbus.update(U_CAR_VOICE_ANDROID, new int[]{val});
        mCarVoiceAndroid = val;
        if (this.mSph.get(25, 0) != mCarVoiceAndroid) {
            this.mSph.putDelay(25, mCarVoiceAndroid);
        }
    }

    /**
     * Published and saved only, with no MCU write.
     */
    private void setCarAudiType(int val) {
        HandlerCanbus.update(U_CAR_AUDI_TYPE, new int[]{val});
        mCarAudiType = val;
        if (this.mSph.get(13, 0) != mCarAudiType) {
            this.mSph.putDelay(13, mCarAudiType);
        }
    }

    /**
     * The MCU write uses leading value 3, the same one CONTROL_CAR_ACCON writes last for four
     * canbus ids.
     */
    private void setCarAirType(int val) {
        HandlerCanbus.update(U_CAR_AIR_TYPE, new int[]{val});
        ToolkitDev.writeMcu(227, 198, 2, 3, val);
        mCarAirType = val;
        if (this.mSph.get(12, 0) != mCarAirType) {
            this.mSph.putDelay(12, mCarAirType);
        }
    }

    /**
     * Looks up image device type 15. Only a Chip8918 gets check926, with -1, 222, 218 or 219 for
     * modes 0 to 3. For any other mode, or when the device is missing or of another class, only
     * the published and saved value changes.
     */
    private void setLvdsMode(int val) {
        HandlerCanbus.update(U_CAR_LVDS_MODE, new int[]{val});
        mLvdsMode = val;
        ImageDevice2 dev = DeviceManager.getManager().findImageDevice2ByType(15);
        if (dev != null && (dev instanceof Chip8918)) {
            switch (mLvdsMode) {
                case 0:
                    ((Chip8918) dev).check926(-1);
                    break;
                case 1:
                    ((Chip8918) dev).check926(222);
                    break;
                case 2:
                    ((Chip8918) dev).check926(218);
                    break;
                case 3:
                    ((Chip8918) dev).check926(219);
                    break;
            }
        }
        if (this.mSph.get(7, 0) != mLvdsMode) {
            this.mSph.putDelay(7, mLvdsMode);
        }
    }

    /**
     * Example: 70000 is published as 70000 & 65535 = 4464, but it is kept, saved and written to
     * persist.sys.width in full.
     */
    private void setCarScreenW(int val) {
        HandlerCanbus.update(U_CAR_SCREEN_W, new int[]{65535 & val});
        mCarScreenW = val;
        if (this.mSph.get(8, 0) != mCarScreenW) {
            SystemProperties.set("persist.sys.width", String.format(Locale.US, "%d", Integer.valueOf(mCarScreenW)));
            this.mSph.putDelay(8, mCarScreenW);
        }
    }

    private void setCarScreenH(int val) {
        HandlerCanbus.update(U_CAR_SCREEN_H, new int[]{65535 & val});
        mCarScreenH = val;
        if (this.mSph.get(9, 0) != mCarScreenH) {
            SystemProperties.set("persist.sys.height", String.format(Locale.US, "%d", Integer.valueOf(mCarScreenH)));
            this.mSph.putDelay(9, mCarScreenH);
        }
    }

    /**
     * mCarUIVol is the volume cmd(2, 0) applies when the car UI is shown.
     */
    private void setCarUIVol(int val) {
        HandlerCanbus.update(U_CAR_UI_VOL, new int[]{val});
        mCarUIVol = val;
        if (this.mSph.get(10, 20) != mCarUIVol) {
            this.mSph.putDelay(10, mCarUIVol);
        }
    }

    /**
     * mAndroidVol is re-sent on app-id changes, by the delayed restore in mCarBack and by the ACC
     * replay.
     */
    private void setAndroidUIVol(int val) {
        HandlerCanbus.update(U_CAR_ANDROID_UI_VOL, new int[]{val});
        mAndroidVol = val;
        if (this.mSph.get(11, 22) != mAndroidVol) {
            this.mSph.putDelay(11, mAndroidVol);
        }
    }

    /**
     * Returns null for every request.
     */
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) throws RemoteException {
        return null;
    }

    /**
     * Sends a new callback the current DataCanbus.DATA value for ids 0 to 112; any other id gets
     * no reply.
     */
    public void register(IModuleCallback callback, int what, int update) throws RemoteException {
        if (what >= 0 && what < 113) {
            ModuleCallbackList.update(callback, what, new int[]{DataCanbus.DATA[what]});
        }
    }

    /**
     * Switches the ToolsJni output for the running platform: 6521 uses cmd_31_fan_en, 6316 and
     * 6312 use IO 13, 6315 and 6318 use IO 14, and every other platform uses IO 5. With ACC off
     * nothing happens and SoundChangeFlag stays unchanged. A request equal to SoundChangeFlag is
     * logged and dropped.
     */
    private void SoundChangeTo(boolean flag) {
        if (DataMain.sAccOn != 0) {
            ObjApp.getMsgView().msg(LogType.CANBUS, "SoundChangeTo 1111111=== " + this.SoundChangeFlag);
            if (this.SoundChangeFlag != flag) {
                this.SoundChangeFlag = flag;
                ObjApp.getMsgView().msg(LogType.CANBUS, "SoundChangeTo 222222=== " + this.SoundChangeFlag);
                String mCpuVersion = SystemProperties.get("ro.fyt.platform", "");
                if ("6521".equals(mCpuVersion)) {
                    if (flag) {
                        ToolsJni.cmd_31_fan_en(1);
                    } else {
                        ToolsJni.cmd_31_fan_en(0);
                    }
                } else if ("6316".equals(mCpuVersion) || "6312".equals(mCpuVersion)) {
                    if (flag) {
                        ToolsJni.cmd_251_Normal_Io_Set(13, 1);
                    } else {
                        ToolsJni.cmd_251_Normal_Io_Set(13, 0);
                    }
                } else if ("6315".equals(mCpuVersion) || "6318".equals(mCpuVersion)) {
                    if (flag) {
                        ToolsJni.cmd_251_Normal_Io_Set(13 + 1, 1);
                    } else {
                        ToolsJni.cmd_251_Normal_Io_Set(13 + 1, 0);
                    }
                } else if (flag) {
                    ToolsJni.cmd_251_Normal_Io_Set(5, 1);
                } else {
                    ToolsJni.cmd_251_Normal_Io_Set(5, 0);
                }
            }
        }
    }
}
