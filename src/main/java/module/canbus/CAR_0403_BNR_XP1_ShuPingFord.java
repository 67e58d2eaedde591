/*
 * Translates between one car's CAN adapter and the head unit. in() records the car id, sets the
 * capability flags, writes start-up frames to the MCU and hooks runnables onto event notifiers and
 * timer ticks; out() removes those hooks again. onHandle() switches on the frame type byte
 * data[off] and either routes key presses to the active app or decodes payload bytes into
 * integers, which it publishes through HandlerCanbus.update under numeric update codes. Outgoing
 * requests from cmd() and from the runnables become two-byte MCU writes built by sendCmd.
 * register() replays the stored DataCanbus.DATA value for one code to a new callback. Mutable
 * state held across frames includes TemCanKey, syncstate, Recvflag and the last front-radar bytes
 * kept in Type1Xp1Data.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import app.ToolkitApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.EventReceiver;
import dev.ToolkitDev;

import module.bt.DataBt;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.dvd.DataDvd;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.DataRadio;
import module.radio.HandlerRadio;

import util.JumpPage;
import util.ModuleCallbackList;

public class CAR_0403_BNR_XP1_ShuPingFord extends CanbusBase
{
    /**
     * Index into KeyCanKeyTable of the last pressed table key. Key-up is sent for this stored
     * index, not for the code in the release frame. 0xff means no press is pending. The field
     * starts at 0xff.
     */
    private int TemCanKey = 0xff;

    // {CAN key code, key event}
    private int[][] KeyCanKeyTable =
    {
        {
            1, 7
        },
        {
            2, 8
        },
        {
            3, 4
        },
        {
            4, 3
        },
        {
            5, 18
        },
        {
            7, 2
        },
        {
            14, 34
        },
        {
            15, 35
        },
        {
            63, 25
        },
        {
            90, 12
        },
        {
            24, 13
        }
    };

    /**
     * Update codes for HandlerCanbus.update and indexes into DataCanbus.DATA in register; onHandle
     * passes the literal numbers rather than these names, so 0x72 there is U_CAR_ENGINE_SPEED and
     * 0x85 is U_CAR_TIRE_VALUE_FL.
     */
    public static final int U_SCREEN_ID = 0x62;
    public static final int U_SCREEN_ICON = 0x63;
    public static final int U_LINE_GROUP = 0x64;
    public static final int U_PLAY_TIME = 0x65;
    public static final int U_DISPLAY_MODE = 0x66;
    public static final int U_BT_STATE = 0x67;
    public static final int U_PARM_WARM = 0x68;
    public static final int U_LIST_INFO = 0x69;
    public static final int U_PHONE_TIME = 0x6A;
    public static final int U_CUR_WORK_MODE = 0x6B;
    public static final int U_MODE_STATE = 0x6C;
    public static final int U_PHONE_STATE = 0x6D;
    public static final int U_AUTO_REQUEST = 0x6E;
    public static final int U_CAR_WARN = 0x6F;
    public static final int U_CAR_ENGINE_SPEED = 0x72;
    public static final int U_CAR_SPEED = 0x71;
    /**
     * The range markers reuse real code values: U_CARINFO_BEGIN equals U_SCREEN_ID (0x62), and
     * U_CAR_TIRE_BEGIN below equals U_SEAT_ADJUST_RIGHT (0x84), so a marker can't be told apart
     * from that code by value.
     */
    public static final int U_CARINFO_BEGIN = 0x62;
    public static final int U_CARINFO_END = 0x70;
    public static final int U_CARSET_TOWSYSTEM = 0x73;
    public static final int U_CARSET_INFORMATION = 0x74;
    public static final int U_CARSET_WARNING = 0x75;
    public static final int U_CARSET_BRIGHTNESS = 0x76;
    public static final int U_CARSET_UNIT = 0x77;
    public static final int U_CARSET_VOICEMODE = 0x78;
    public static final int U_CARSET_TURNLIGHT = 0x79;
    public static final int U_CARSET_INTERIORLIGHTING = 0x7A;
    public static final int U_CARSET_TYREMONITOR = 0x7B;
    public static final int U_CARSET_RAINSENSOR = 0x7C;
    private static final int U_CARSET_ECOMODE_DRIVE_PLAN = 0x7D;
    private static final int U_CARSET_ECOMODE_CARSPEED = 0x7E;
    private static final int U_CARSET_ENGINE_NOT_HOT = 0x7F;
    private static final int U_CARSET_ENGINE_NOT_HOT_OPTION = 0x80;
    private static final int U_CARSET_AMBIENT_LIGHT = 0x81;
    private static final int U_CARSET_AMBIENT_LIGHT_COLOR = 0x82;

    private static final int U_SEAT_ADJUST_LEFT = 0x83;
    private static final int U_SEAT_ADJUST_RIGHT = 0x84;

    public static final int U_CAR_TIRE_BEGIN = 0x84;
    public static final int U_CAR_TIRE_VALUE_FL = 0x85;
    public static final int U_CAR_TIRE_VALUE_FR = 0x86;
    public static final int U_CAR_TIRE_VALUE_RL = 0x87;
    public static final int U_CAR_TIRE_VALUE_RR = 0x88;
    public static final int U_CAR_TIRE_END = 0x89;

    public static final int U_CAR_EQ_BEGIN = 0x8A;
    public static final int U_CAR_EQ_FAD = 0x8B;
    public static final int U_CAR_EQ_BAL = 0x8C;
    public static final int U_CAR_EQ_ASL = 0x8D;
    public static final int U_CAR_EQ_BASS = 0x8E;
    public static final int U_CAR_EQ_MIDDLE = 0x8F;
    public static final int U_CAR_EQ_TREB = 0x90;
    public static final int U_CAR_EQ_VOL = 0x91;
    public static final int U_CAR_EQ_SUROUND = 0x92;
    /**
     * One past the highest named code (U_CAR_EQ_SUROUND, 0x92); register rejects any code at or
     * above it, so the codes 101 to 110 pass the check but the 1031 and 1032 updates sent from
     * onHandle can't be replayed through register.
     */
    public static final int U_CNT_MAX = 0x93;
    int[][] mWarnStatus = new int[16][8];
    /**
     * Last byte seen in frame 0x79; key 0x0D fires only when that byte changes to 4. Starts at 0,
     * and neither in() nor out() resets it.
     */
    int syncstate = 0;
    /**
     * Upper 16 bits of DataCanbus.sCanbusId, set in in() and used there to pick the 0x8B start-up
     * frame.
     */
    int carId = 0;

    /**
     * Maps the DataMain.sLanguage index to the code that CarSetting sends. Indices 0, 8, 9 and
     * every unlisted value (14 to 17, above 18, negatives) fall back to 2, and 1 and 2 share 27.
     * For example, index 3 writes 10.
     */
    private void Language_cmd(int Language)
    {
        switch (Language)
        {
        case 0:
            CarSetting(2);
            break;
        case 1:
        case 2:
            CarSetting(27);
            break;
        case 3:
            CarSetting(10);
            break;
        case 4:
            CarSetting(5);
            break;
        case 5:
            CarSetting(6);
            break;
        case 6:
            CarSetting(4);
            break;
        case 7:
            CarSetting(8);
            break;
        case 8:
            CarSetting(2);
            break;
        case 9:
            CarSetting(2);
            break;
        case 10:
            CarSetting(14);
            break;
        case 11:
            CarSetting(11);
            break;
        case 12:
            CarSetting(18);
            break;
        case 13:
            CarSetting(22);
            break;
        case 18:
            CarSetting(12);
            break;
        default:
            CarSetting(2);
            break;
        }
    }

    /**
     * Writes one two-byte frame to the MCU under command 198 (0xC6, the same command byte that
     * sendCmd uses for its 0xC6 frames). The first byte is 0xa4 and the second is the code, cut to
     * a byte.
     */
    private void CarSetting(int cmd)
    {
        ToolkitDev.writeMcu(
            227,
            198,
            2,
            0xa4,// LanguageCommunications
            (byte)cmd);
    }

    /**
     * Hooked onto NE_LANGUAGE in in(), so the language frame is sent again each time that event
     * fires, using the current DataMain.sLanguage.
     */
    private Runnable mLanguage = new Runnable()
    {
        @Override
        public void run()
        {
            Language_cmd(DataMain.sLanguage);// ChoseLanguages
        }
    };

    /**
     * Requests 1, 3 and 4 switch to app 12, open the sync page unless the focus activity is
     * already on top, and then answer with key 0x79 and parameter 0x83. Every other request is
     * ignored.
     */
    private void respondAutoRequest(byte request_params)
    {
        switch (request_params)
        {
        case 0x01:
        case 0x03:
        case 0x04:
            if (DataMain.sAppId != 12)
                DataMain.sCmd.appId(12);
            if (!"com.valdetra.carinfo.focus.FocusSyncBtActi".equals(HandlerCanbus.getTopActivityName()))
                JumpPage.activityByIntentName("com.valdetra.canbus.sync");
            // Goes through cmd with what 0, so the MCU receives sendCmd(0x90, 0x79, 0x83).
            sendRequestAuto(0x79, 0x83);
            break;
        default:
            break;
        }
    }

    /**
     * Wraps cmd(0, ...), which declares RemoteException. A failure is only printed, and the
     * request is not retried.
     */
    private void sendRequestAuto(int key, int request_params)
    {
        try {
            cmd(0, new int[] {
                key, request_params
            }, null, null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the 500 ms tick added in in(). While DataMain.sHostBackcar is 1, it writes the 0x90
     * frame (0x66, 0x00) twice a second; otherwise it does nothing.
     */
    private Runnable mCarBack = new Runnable() {
        @Override
        public void run() {
            if (DataMain.sHostBackcar == 1)
                ToolkitDev.writeMcu(227, 0x90, 2, 0x66,
                        0x00);

        }
    };

    /**
     * Countdown for CONTROL_CAR_ACCON. Starting from 5, the tick decrements before testing, so it
     * writes on the passes that leave 4, 3, 2 and 1 (four times). On the fifth pass it removes
     * itself and resets the counter to 5.
     */
    byte Recvflag = 5;

    /**
     * Runs on each ACC-on event. It starts the 1-second CONTROL_CAR_ACCON tick and resets the
     * countdown, so an ACC-on that arrives mid-count restarts the four writes.
     */
    Runnable mAccOn2 = new Runnable()
    {
        @Override
        public void run()
        {
            HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);


            Recvflag = 5;
        }
    };

    private Runnable CONTROL_CAR_ACCON = new Runnable() {
        @Override
        public void run() {
            Recvflag--;
            if (Recvflag > 0)
            {
                // Each pass sends the current DataMain.sAccOn value under 0x81, followed by the
                // 0x90 frame (0x21, 0x00).
                ToolkitDev.writeMcu(227, 0x81, 1,
                        DataMain.sAccOn);


                ToolkitDev.writeMcu(227, 0x90, 2, 0x21,
                        0x00);
            }
            else
            {
                HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);


                Recvflag = 5;
            }
        }
    };

    private Runnable mSwitchUsbRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Acts only when the MCU has set the car-USB flag to 1. It then switches to app 12 and
            // opens the sync page unless the focus activity is already on top.
            if (DataMain.sMcuCarUsb == 1)
            {
                if (DataMain.sAppId != 12)
                    DataMain.sCmd.appId(12);
                if (!"com.valdetra.carinfo.focus.FocusSyncBtActi".equals(HandlerCanbus.getTopActivityName()))
                    JumpPage.activityByIntentName("com.valdetra.canbus.sync");

            }
            // Cleared on every run, so a later NE_MCUCARUSB event does nothing unless the flag has
            // been set to 1 again.
            DataMain.sMcuCarUsb = 0;
        }
    };

    /**
     * Runs on each app-id change. When the new app is anything but 12 or 13, it sends the 0xC6
     * frame (0xA1, 0x82) and publishes 0 under update code 110.
     */
    private Runnable mE6Runnable = new Runnable()
    {
        @Override
        public void run()
        {
            int appID = DataMain.sAppId;
            if (appID == 12
                || appID == 13)
                return;
            sendCmd(
                0xC6,
                0xA1,
                0x82);
            HandlerCanbus.update(110, new int[] {
                0
            });
        }
    };

    @Override
    public void in()
    {
        // Takes the upper half of the id. For example, 0x00020403 shifted right 16 gives carId 2,
        // which leads to the 0x8B frame with value 0 below.
        carId=(DataCanbus.sCanbusId >> 16) & 0x0000FFFF;
        CANBUS_INFO.mAppShow = new String[] {
            "com.valdetra.canbus"
        };
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistTempOut = 1;
        CANBUS_INFO.mExistRotating = 1;


        // Start-up frames are written before any listener is hooked, so they go out once per in()
        // call whatever the car id.
        ToolkitDev.writeMcu(227, (byte) 0x89, 1, 5);
        ToolkitDev.writeMcu(227, (byte) 0x8A, 1, 5);
        ToolkitDev.writeMcu(227, 0x90, 2, 0x30,
                0x00);
        // Each addNotify and tick added here has a matching remove in out(); a listener added here
        // without one would keep firing after this module is left.
        EventMain.NE_APP_ID.addNotify(mE6Runnable, 1);
        HandlerCanbus.add500msTick(mCarBack);
        EventMain.NE_ACC_ON.addNotify(mAccOn2, 1);
        EventReceiver.NE_MCUCARUSB.addNotify(mSwitchUsbRunnable, 1);
        EventMain.NE_LANGUAGE.addNotify(mLanguage, 1);

        // Only car ids 1 and 2 send the 0x8B frame (1 and 0 respectively); any other id sends
        // none.
        switch (carId)
        {
        case 0x0001:
            ToolkitDev.writeMcu(227, (byte) 0x8B, 1, 1);
            break;
        case 0x0002:
            ToolkitDev.writeMcu(227, (byte) 0x8B, 1, 0);
            break;

        }
    }

    @Override
    public void out()
    {
        EventMain.NE_ACC_ON.removeNotify(mAccOn2);
        // The ACC countdown tick may still be running when out() is called, so it is removed here
        // explicitly as well as the ACC-on listener that starts it.
        HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
        EventMain.NE_APP_ID.removeNotify(mE6Runnable);
        EventReceiver.NE_MCUCARUSB.removeNotify(mSwitchUsbRunnable);
        HandlerCanbus.remove500msTick(mCarBack);
        EventMain.NE_LANGUAGE.removeNotify(mLanguage);


    }
    
    /**
     * Converts a raw radar byte with integer division by 30 after multiplying by 10, so 30 gives
     * 10, 15 gives 5 and 1 gives 0. A raw 0 is mapped to 15 instead.
     */
    private int CarGetRadarDistance(int val)
    {
        return val == 0 ? 15 : (val * 10) / 0x1E;

    }

    

    /**
     * data[off] is the frame type and payload bytes start at off + 2; data[off + 1] is never read.
     * len counts from off, as the version case shows, and only cases 0x30 and 0x51 use it.
     */
    @Override
    public void onHandle(byte[] data, int off, int len)
    {
        switch (data[off])
        {
        /* Steering wheel and panel keys */
        case 0x20:
        {
            // The press byte of a key frame. Where both states are handled, a nonzero value sends
            // keyEvent action 0 and 0 sends action 1, matching the down and up marks in the table
            // path. Most cases act only when it is 0, so once per release.
            int state = data[off + 3];
            switch (data[off + 2])
            {
            // Cases 0x0E to 0x12 route by active app: app 12 gets a 0xC6 0xA1 sub-command, app 1
            // gets a radio call, and any other app gets the generic MCU navigation key.
            case 0x0E:
                if (state == 0)
                {
                    if (DataMain.sAppId == 12)
                        sendCmd(0xC6, 0xA1, 0x0A);
                    else if (DataMain.sAppId == 1)
                        DataRadio.sCmd.freqUp();
                    else
                        HandlerMain.mcuKeyUp();
                }
                break;
            case 0x0F:
                if (state == 0)
                {
                    if (DataMain.sAppId == 12)
                        sendCmd(0xC6, 0xA1, 0x0B);
                    else if (DataMain.sAppId == 1)
                        DataRadio.sCmd.freqDown();
                    else
                        HandlerMain.mcuKeyDown();
                }
                break;
            case 0x10:
                if (state == 0)
                {
                    if (DataMain.sAppId == 12)
                        sendCmd(0xC6, 0xA1, 0x19);
                    else if (DataMain.sAppId == 1)
                        DataRadio.sCmd.prevChannel();
                    else
                        HandlerMain.mcuKeyLeft();
                }
                break;
            case 0x11:
                if (state == 0)
                {
                    if (DataMain.sAppId == 12)
                        sendCmd(0xC6, 0xA1, 0x1A);
                    else if (DataMain.sAppId == 1)
                        DataRadio.sCmd.nextChannel();
                    else
                        HandlerMain.mcuKeyRight();
                }
                break;
            case 0x12:
                if (state == 0)
                {
                    if (DataMain.sAppId == 12)
                        sendCmd(0xC6, 0xA1, 0x0C);
                    else if (DataMain.sAppId == 1)
                        DataRadio.sCmd.seekUp();
                    else
                        HandlerMain.mcuKeyEnter();
                }
                break;
            // Digit keys are consecutive from 0x20, so subtracting 0x20 gives the digit: 0x27
            // becomes 7 and is passed to handleNum.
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
                // number keys 0-9
                if (state == 0)
                    handleNum((data[off + 2] & 0xFF) - 0x20);
                break;
            // In app 2 this goes to the phone keypad; in apps 12 and 13 it becomes a 0xC6 0xA1
            // sub-command. Other apps ignore it.
            case 0x2A:
                if (DataMain.sAppId == 2)
                {
                    if (state == 0)
                        DataBt.sCmd.key(13);
                }
                else if ((DataMain.sAppId == 12 || DataMain.sAppId == 13) && state == 0)
                    sendCmd(0xC6, 0xA1, 0x17);
                break;
            case 0x2B:
                if (DataMain.sAppId == 2)
                {
                    if (state == 0)
                        DataBt.sCmd.key(14);
                }
                else if ((DataMain.sAppId == 12 || DataMain.sAppId == 13) && state == 0)
                    sendCmd(0xC6, 0xA1, 0x18);
                break;
            case 0x34:
                if (DataCanbus.isAnalysisByServer())
                {
                    if (state != 0)
                        HandlerAnalysis.keyEvent(21, 0);
                    else
                        HandlerAnalysis.keyEvent(21, 1);
                }
                break;
            // Cases 0x35 to 0x3D have no state check, so both the press and the release frame
            // trigger the page jump or home key.
            case 0x35:
                JumpPage.dvd();
                break;
            case 0x36:
                JumpPage.aux();
                break;
            case 0x37:
                ToolkitApp.keyHome();
                break;
            case 0x38:
                JumpPage.audioPlayer();
                break;
            case 0x39:
                JumpPage.btPageDialByKey();
                break;
            case 0x3D:
                JumpPage.timeSetting();
                break;
            case 0x48:
                if (DataCanbus.isAnalysisByServer())
                {
                    if (state != 0)
                        HandlerAnalysis.keyEvent(29, 0);
                    else
                        HandlerAnalysis.keyEvent(29, 1);
                }
                break;
            case 0x49:
                // writeMcu(227, 198, 2, 161, n) is the same frame as sendCmd(0xC6, 0xA1, n),
                // because 198 is 0xC6 and 161 is 0xA1. Cases 0x49 to 0x4C therefore send the sync
                // app the same sub-commands 0x19, 0x1A, 0x0A and 0x0B as cases 0x10, 0x11, 0x0E
                // and 0x0F.
                if (DataCanbus.isAnalysisByServer() && state == 0)
                {
                    if (DataMain.sAppId != 12 && DataMain.sAppId != 13)
                        HandlerMain.mcuKeyLeft();
                    else
                        ToolkitDev.writeMcu(227, 198, 2, 161, 25);
                }
                break;
            case 0x4A:
                if (DataCanbus.isAnalysisByServer() && state == 0)
                {
                    if (DataMain.sAppId != 12 && DataMain.sAppId != 13)
                        HandlerMain.mcuKeyRight();
                    else
                        ToolkitDev.writeMcu(227, 198, 2, 161, 26);
                }
                break;
            case 0x4B:
                if (DataCanbus.isAnalysisByServer() && state == 0)
                {
                    if (DataMain.sAppId != 12 && DataMain.sAppId != 13)
                        HandlerMain.mcuKeyUp();
                    else
                        ToolkitDev.writeMcu(227, 198, 2, 161, 10);
                }
                break;
            case 0x4C:
                if (DataCanbus.isAnalysisByServer() && state == 0)
                {
                    if (DataMain.sAppId != 12 && DataMain.sAppId != 13)
                        HandlerMain.mcuKeyDown();
                    else
                        ToolkitDev.writeMcu(227, 198, 2, 161, 11);
                }
                break;
            case 0x52:
                if (DataCanbus.isAnalysisByServer())
                {
                    // In app 12 this writes sub-command 9 on every frame, press and release alike,
                    // while case 0x53 below writes it only on release.
                    if (DataMain.sAppId == 12)
                        ToolkitDev.writeMcu(227, 198, 2, 161, 9);
                    else if (state != 0)
                        HandlerAnalysis.keyEvent(3, 0);
                    else
                        HandlerAnalysis.keyEvent(3, 1);
                }
                break;
            case 0x53:
                if (DataCanbus.isAnalysisByServer())
                {
                    if (DataMain.sAppId == 12)
                    {
                        if (state == 0)
                            ToolkitDev.writeMcu(227, 198, 2, 161, 9);
                    }
                    else if (state != 0)
                        HandlerAnalysis.keyEvent(4, 0);
                    else
                        HandlerAnalysis.keyEvent(4, 1);
                }
                break;
            case 0x56:
                if (state == 0 && DataMain.sAppId == 1)
                    DataRadio.sCmd.rdsTaEnable(2);
                break;
            // Acts only while com.valdetra.canbus is the top app, so these keys do nothing over other
            // screens.
            case 0x5C:
                // topApp() is compared against a non-null literal by calling equals on its result,
                // so a null result from topApp would throw here.
                if (state == 0 && JumpPage.topApp().equals("com.valdetra.canbus"))
                    sendCmd(0xC6, 0xA1, 0x1C);
                break;
            case 0x5D:
                if (state == 0 && JumpPage.topApp().equals("com.valdetra.canbus"))
                    sendCmd(0xC6, 0xA1, 0x1D);
                break;
            case 0x5E:
                if (state == 0 && JumpPage.topApp().equals("com.valdetra.canbus"))
                    sendCmd(0xC6, 0xA1, 0x1E);
                break;
            case 0x5F:
                if (state == 0 && JumpPage.topApp().equals("com.valdetra.canbus"))
                    sendCmd(0xC6, 0xA1, 0x1F);
                break;
            default:
                if (DataCanbus.isAnalysisByServer())
                {
                    // Any key code without its own case is looked up in KeyCanKeyTable. When the
                    // code is not in the table, the loop leaves i equal to the table length.
                    int CanKey = data[off + 2] & 0xFF;
                    int i;
                    for (i = 0; i < KeyCanKeyTable.length; i++)
                    {
                        if (CanKey == KeyCanKeyTable[i][0])
                        {
                            // The table holds no code 0, so every match is stored as the pending
                            // key whose release is reported later.
                            if (CanKey != 0)
                                TemCanKey = i;

                            break;
                        }
                    }
                    // Codes 3 and 4 are handled apart from the table: a state byte of exactly 1
                    // sends a full down-and-up pair at once, and the event chosen depends on
                    // DataBt.sPhoneState.
                    switch (CanKey)
                    {
                    case 3:
                        if ((data[off + 3] & 0xFF) == 0x01)
                        {
                            switch (DataBt.sPhoneState)
                            {
                            case 0x03:
                            case 0x04:
                            case 0x05:
                                HandlerAnalysis.keyEvent(0x1A, 0);
                                HandlerAnalysis.keyEvent(0x1A, 1);
                                break;

                            default:
                                HandlerAnalysis.keyEvent(0x04, 0);
                                HandlerAnalysis.keyEvent(0x04, 1);
                                break;
                            }
                        }
                        break;
                    case 4:
                        if ((data[off + 3] & 0xFF) == 0x01)
                        {
                            switch (DataBt.sPhoneState)
                            {
                            case 0x04:
                                HandlerAnalysis.keyEvent(0x12, 0);
                                HandlerAnalysis.keyEvent(0x12, 1);
                                break;

                            default:
                                HandlerAnalysis.keyEvent(0x03, 0);
                                HandlerAnalysis.keyEvent(0x03, 1);
                                break;
                            }
                        }
                        break;
                    default:
                        // For a nonzero state, the down event uses the index just found. A release
                        // uses the stored TemCanKey instead, so a release frame carrying code 0
                        // still ends the right key. Example: code 63 pressed gives i 8 and
                        // keyEvent(25, 0); a later release with code 0 finds nothing, sends
                        // keyEvent(25, 1) from TemCanKey 8 and resets it to 0xff.
                        if ((data[off + 3] & 0xFF) != 0)
                        {
                            if (i < KeyCanKeyTable.length)
                                HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);// down
                        }
                        else
                        {
                            if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xff)
                                HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);// up
                            TemCanKey = 0xff;
                        }
                        break;
                    }

                }
                break;
            }
        }
            break;
        /* Air conditioner */
        case 0x21:
        {
            // Each byte is masked to 0 to 255 so that the range tests and the arithmetic below see
            // unsigned values.
            int B0 = data[off + 2] & 0xFF;
            int B1 = data[off + 3] & 0xFF;
            int B2 = data[off + 4] & 0xFF;
            int B3 = data[off + 5] & 0xFF;
            int B4 = data[off + 6] & 0xFF;
            int B5 = data[off + 7] & 0xFF;
            // B0 bits 7 down to 1 go to codes 10, 11, 12, 16, 13, 14 and 15 in that order. B1 bits
            // 7, 6 and 5 go to 18, 19 and 20, and B1's low nibble (0 to 15) goes to 21.
            HandlerCanbus.update(10, new int[] { (B0 >> 7) & 1 });
            HandlerCanbus.update(11, new int[] { (B0 >> 6) & 1 });
            HandlerCanbus.update(12, new int[] { (B0 >> 5) & 1 });
            HandlerCanbus.update(16, new int[] { (B0 >> 4) & 1 });
            HandlerCanbus.update(13, new int[] { (B0 >> 3) & 1 });
            HandlerCanbus.update(14, new int[] { (B0 >> 2) & 1 });
            HandlerCanbus.update(15, new int[] { (B0 >> 1) & 1 });
            HandlerCanbus.update(18, new int[] { (B1 >> 7) & 1 });
            HandlerCanbus.update(19, new int[] { (B1 >> 6) & 1 });
            HandlerCanbus.update(20, new int[] { (B1 >> 5) & 1 });
            HandlerCanbus.update(21, new int[] { B1 & 0x0F });
            // Code 37 receives the same B4 bit 6 that selects which temperature encoding is
            // decoded below.
            HandlerCanbus.update(37, new int[] { (B4 >> 6) & 1 });
            // swap driver and passenger temperature bytes
            if (SystemProperties.getBoolean("persist.fyt.reversetemp", false))
            {
                // When the persisted boolean property is true, B2 is read from off + 5 and B3 from
                // off + 4, so codes 0x1B and 0x1C exchange sides. Its default of false keeps off +
                // 4 for 0x1B.
                B2 = data[off + 5] & 0xFF;
                B3 = data[off + 4] & 0xFF;
            }
            // bit 6 of B4 selects the temperature encoding
            if (((B4 >> 6) & 1) == 1)
            {
                // In this encoding, 0x77 publishes -2 and 0xAB publishes -3. Values strictly
                // between them become (B2 - 0x78) / 2 + 0x3C, so 0x80 gives 4 + 60 = 64 and 0xAA
                // gives 25 + 60 = 85. Anything else publishes -1.
                switch (B2)
                {
                case 0x77:
                    HandlerCanbus.update(0x1B, new int[] { -2 });
                    break;
                case 0xAB:
                    HandlerCanbus.update(0x1B, new int[] { -3 });
                    break;
                default:
                    if (B2 > 0x77 && B2 < 0xAB)
                        HandlerCanbus.update(0x1B, new int[] { (B2 - 0x78) / 2 + 0x3c });
                    else
                        HandlerCanbus.update(0x1B, new int[] { -1 });
                    break;
                }
                switch (B3)
                {
                case 0x77:
                    HandlerCanbus.update(0x1C, new int[] { -2 });
                    break;
                case 0xAB:
                    HandlerCanbus.update(0x1C, new int[] { -3 });
                    break;
                default:
                    // The inclusive bounds here reach 0x77 and 0xAB, but both of those values are
                    // taken by the cases above, so B3 decodes exactly like B2.
                    if (B3 >= 0x77 && B3 <= 0xAB)
                        HandlerCanbus.update(0x1C, new int[] { (B3 - 0x78) / 2 + 0x3c });
                    else
                        HandlerCanbus.update(0x1C, new int[] { -1 });
                    break;
                }
            }
            else
            {
                // In the other encoding, 0x00 publishes -2 and 0x7F publishes -3. Values 0x1F to
                // 0x3B become (B - 0x1F) * 5 + 0x9B, so 0x1F gives 155, 0x20 gives 160 and 0x3B
                // gives 28 * 5 + 155 = 295. Anything else publishes -1.
                switch (B2)
                {
                case 0x00:
                    HandlerCanbus.update(0x1B, new int[] { -2 });
                    break;
                case 0x7f:
                    HandlerCanbus.update(0x1B, new int[] { -3 });
                    break;
                default:
                    if (B2 >= 0x1f && B2 <= 0x3b)
                        HandlerCanbus.update(0x1B, new int[] { (B2 - 0x1f) * 5 + 0x9b });
                    else
                        HandlerCanbus.update(0x1B, new int[] { -1 });
                    break;
                }
                switch (B3)
                {
                case 0x00:
                    HandlerCanbus.update(0x1C, new int[] { -2 });
                    break;
                case 0x7f:
                    HandlerCanbus.update(0x1C, new int[] { -3 });
                    break;
                default:
                    if (B3 >= 0x1f && B3 <= 0x3b)
                        HandlerCanbus.update(0x1C, new int[] { (B3 - 0x1f) * 5 + 0x9b });
                    else
                        HandlerCanbus.update(0x1C, new int[] { -1 });
                    break;
                }
            }
            HandlerCanbus.update(53, new int[] { (B4 >> 2) & 1 });
            // The outside temperature is sent offset by 1000 in tenths: B5 = 25 (0x19) gives 1250.
            // A raw 0 sends 0 and leaves the frame early, before the sign handling.
            int val = B5 * 10 + 1000;
            if (B5 == 0)
            {
                HandlerMain.tempOut(0);
                break;
            }
            if ((0x80 & B5) != 0)
                val = -(~(B5 - 1) & 0xFF) * 10 + 1000;
            HandlerMain.tempOut(val);
            break;
        }

        /* Rear Radar */
        case 0x22:
            // Rear distances are published only when analysis runs by server; each one passes
            // through CarGetRadarDistance.
            if (DataCanbus.isAnalysisByServer())
            {
                HandlerMain.radarRl(CarGetRadarDistance(data[off + 2] & 0xFF));
                HandlerMain.radarRml(CarGetRadarDistance(data[off + 3] & 0xFF));
                HandlerMain.radarRmr(CarGetRadarDistance(data[off + 4] & 0xFF));
                HandlerMain.radarRr(CarGetRadarDistance(data[off + 5] & 0xFF));
            }
            break;
        /* Front Radar */
        case 0x23:
            if (DataCanbus.isAnalysisByServer())
            {
                int radarfl=data[off + 2] & 0xFF;
                int radarfml=data[off + 3] & 0xFF;
                int radarfmr=data[off + 4] & 0xFF;
                int radarfr=data[off + 5] & 0xFF;
                // All four front bytes at zero switch the radar display off. Otherwise, any change
                // from the previous front frame, while DataMain.sHostBackcar is 0, switches it on
                // and starts the Type1Xp1Data radar tick with radarnum set to 4.
                if(radarfl==0x00&&radarfml==0x00&&radarfmr==0x00&&radarfr==0x00)
                    HandlerMain.radar(0);
                else if ((Type1Xp1Data.RadarFl != radarfl)
                        || (Type1Xp1Data.RadarFml != radarfml)
                        || (Type1Xp1Data.RadarFmr != radarfmr)
                        || (Type1Xp1Data.RadarFr != radarfr))
                        
                {
                    if (DataMain.sHostBackcar == 0) 
                    {
                        HandlerMain.radar(1);// Radar
                        Type1Xp1Data.radarnum = 4;
                        HandlerAnalysis
                        .add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);

                    }
                   
                }
                // The new bytes are stored after the comparison, including an all-zero frame. A
                // repeat of the same nonzero frame therefore does not start the radar again, while
                // a nonzero frame after a zero one does.
                Type1Xp1Data.RadarFl=radarfl;
                Type1Xp1Data.RadarFml=radarfml;
                Type1Xp1Data.RadarFmr=radarfmr;
                Type1Xp1Data.RadarFr=radarfr;
                HandlerMain.radarFl(CarGetRadarDistance(data[off + 2] & 0xFF));
                HandlerMain.radarFml(CarGetRadarDistance(data[off + 3] & 0xFF));
                HandlerMain.radarFmr(CarGetRadarDistance(data[off + 4] & 0xFF));
                HandlerMain.radarFr(CarGetRadarDistance(data[off + 5] & 0xFF));

            }
            break;

        case 0x24:
        {
            // Byte off + 3 is not read by this case. The bytes stay signed, but every field below
            // is shifted and then masked, so for a negative b2, (b2 >> 7) & 1 still gives 1.
            byte b0 = data[off + 2];
            byte b2 = data[off + 4];
            byte b3 = data[off + 5];
            byte b4 = data[off + 6];
            // right-hand drive swaps the first two bits
            if (DataCanbus.sDriverOnRight == 1)
            {
                HandlerCanbus.update(0x01, new int[] { (b0 >> 7) & 1 });
                HandlerCanbus.update(0x02, new int[] { (b0 >> 6) & 1 });
            }
            else
            {
                HandlerCanbus.update(0x01, new int[] { (b0 >> 6) & 1 });
                HandlerCanbus.update(0x02, new int[] { (b0 >> 7) & 1 });
            }
            HandlerCanbus.update(0x04, new int[] { (b0 >> 5) & 1 });
            HandlerCanbus.update(0x03, new int[] { (b0 >> 4) & 1 });
            HandlerCanbus.update(0x05, new int[] { (b0 >> 3) & 1 });
            // Settings bits from b2, b3 and b4 fill codes 0x73 to 0x80 (U_CARSET_TOWSYSTEM to
            // U_CARSET_ENGINE_NOT_HOT_OPTION). Codes 0x78, 0x7d and 0x7e are 3-bit fields (0 to
            // 7), and 0x7f takes six bits (0 to 63).
            HandlerCanbus.update(0x77, new int[] { (b2 >> 7) & 1 });
            HandlerCanbus.update(0x78, new int[] { (b2 >> 4) & 7 });
            HandlerCanbus.update(0x75, new int[] { (b2 >> 3) & 1 });
            HandlerCanbus.update(0x74, new int[] { (b2 >> 2) & 1 });
            HandlerCanbus.update(0x79, new int[] { (b2 >> 1) & 1 });
            HandlerCanbus.update(0x73, new int[] { (b2 >> 0) & 1 });
            HandlerCanbus.update(0x76, new int[] { (b3 >> 7) & 1 });
            HandlerCanbus.update(0x7d, new int[] { (b3 >> 0) & 7 });
            HandlerCanbus.update(0x7e, new int[] { (b3 >> 3) & 7 });
            HandlerCanbus.update(0x7f, new int[] { (b4 >> 0) & 0x3f });
            HandlerCanbus.update(0x80, new int[] { (b4 >> 7) & 1 });
            break;
        }

        case 0x28:
        {
            byte value = data[off + 2];
            break;
        }

        /* Tire values */
        case 0x2F:
            // Each tyre value is a big-endian 16-bit pair, and masking the shifted high byte with
            // 0xFF00 drops its sign extension: 0x01 0x2C gives 300. The frame order is FL, RL, FR,
            // RR, which is why the codes run 0x85, 0x87, 0x86, 0x88.
            HandlerCanbus.update(0x85, new int[] {
                (data[off + 2] << 8) & 0xFF00 | data[off + 3] & 0xFF
            });
            HandlerCanbus.update(0x87, new int[] {
                (data[off + 4] << 8) & 0xFF00 | data[off + 5] & 0xFF
            });
            HandlerCanbus.update(0x86, new int[] {
                (data[off + 6] << 8) & 0xFF00 | data[off + 7] & 0xFF
            });
            HandlerCanbus.update(0x88, new int[] {
                (data[off + 8] << 8) & 0xFF00 | data[off + 9] & 0xFF
            });
            break;

        case 0x30:
            // Takes len - 2 bytes from off + 2, so len covers the whole frame from its type byte.
            // The text is decoded with the platform default charset.
            HandlerCanbus.canbusVer(new String(data, off + 2, len - 2));// canbus version
            break;

        /* EQ */
        case 0x31:

            // Byte off + 2 holds FAD in its high nibble and BAL in its low; off + 3 holds BASS and
            // TREB; off + 4 holds MIDDLE and ASL. For example, 0x7A yields 7 and 10. VOL uses the
            // whole byte at off + 5, and surround uses bit 0 of off + 6.
            HandlerCanbus.update(0x8b, new int[] {
                ((data[off + 2]>>4) & 0x0F)
            });
            HandlerCanbus.update(0x8c, new int[] {
                (data[off + 2] >> 0) & 0x0F
            });
            HandlerCanbus.update(0x8e, new int[] {
                (data[off + 3] >> 4) & 0x0F
            });
            HandlerCanbus.update(0x90, new int[] {
                (data[off + 3] >> 0) & 0x0F
            });
            HandlerCanbus.update(0x8f, new int[] {
                (data[off + 4] >> 4) & 0x0F
            });
            HandlerCanbus.update(0x8d, new int[] {
                (data[off + 4] >> 0) & 0x0F
            });
            HandlerCanbus.update(0x91, new int[] {
                data[off + 5] & 0xFF
            });
            
            HandlerCanbus.update(0x92, new int[] {
                (data[off + 6] >> 0) & 0x01
            });

            break;

        case 0x50:
        {
            // The six bytes are copied without masking, so 0xFF arrives as -1. They go straight to
            // the DataCanbus.MCLS callbacks under code 105 instead of through
            // HandlerCanbus.update.
            int[] ints = new int[6];
            for (int i = 0; i < 6; i++)
                ints[i] = data[off + 2 + i];
            ModuleCallbackList.update(DataCanbus.MCLS, 105, ints);
            break;
        }

        case 0x51:

            // Code 0x63 (U_SCREEN_ICON) receives bytes off + 2, off + 4 and off + 5, skipping off
            // + 3. The line text then goes to 0x64 (U_LINE_GROUP) with bytes off + 2 to off + 4 as
            // its header.
            ModuleCallbackList.update(DataCanbus.MCLS, 0x63, new int[] {
                data[off + 2] & 0xff, data[off + 4] & 0xff, data[off + 5] & 0xff
            });
            try
            {
                // UTF-16 big-endian text
                StringBuilder builder = new StringBuilder();
                // Reads two-byte units from off + 6 while the first byte of the unit lies before
                // off + len - 1. The char cast keeps only 16 bits, so the sign-extended high byte
                // is harmless: 0x00 0x41 gives 'A'. If decoding throws, the 0x64 update is
                // skipped, but the 0x63 update above has already been sent.
                for (int i = off + 6, end = off + len - 1; i < end; i += 2)
                    builder.append((char) ((data[i + 1] & 0xFF) | (data[i] << 8)));
                HandlerCanbus
                        .update(
                            0x64,
                            new int[] {
                                data[off + 2] & 0xff, data[off + 3] & 0xff, data[off + 4] & 0xff
                            },
                            builder.toString());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            break;

        case 0x52: {
            int hour = data[off + 2] & 0xff;
            int minute = data[off + 3];
            int second = data[off + 4];
            // Converted to seconds: 1:02:03 gives (60 + 2) * 60 + 3 = 3723, published under 101
            // (0x65, U_PLAY_TIME). Only the hour byte is masked.
            int CanTime = (hour * 60 + minute) * 60 + second;
            HandlerCanbus
                    .update(
                        101,
                        new int[] {
                            CanTime
                        });
            break;
        }
        case 0x53: {
            // Byte off + 2 is skipped. Hours and minutes become total minutes, so 2:30 gives 150,
            // published under 0x6A (U_PHONE_TIME).
            int hour = data[off + 3];
            int minute = data[off + 4];
            int CanTime = (hour * 60) + minute;
            HandlerCanbus
                    .update(
                        0x6A,
                        new int[] {
                            CanTime
                        });

            break;
        }
        case 0x66:
            HandlerCanbus.HandguijNew(data[off + 2], data[off + 3], false, 4600);
            break;
        case 0x68:

            // The speed value is little-endian, with the low byte at off + 2 and the high byte at
            // off + 3: 0x20 0x03 gives 800. The same number is also published under 1032.
            HandlerCanbus
            .update(
                0x72,
                 new int[] {
                            (data[off + 2] & 0xff) + ((data[off + 3] << 8) & 0xFF00) // engine speed
                 });
            HandlerCanbus
            .update(
                        1032,
                        new int[] {
                            (data[off + 2] & 0xff) + ((data[off + 3] << 8) & 0xFF00) // engine speed
                        });
                break;
        case 0x69:
        {
            int b0 = data[off + 2];
            int b1 = data[off + 3];
            // Code 0x81 takes the whole first byte (0 to 255), and 0x82 takes only the low nibble
            // of the second.
            HandlerCanbus.update(0x81, new int[] {b0&0xff});
            HandlerCanbus.update(0x82, new int[] {b1&0x0f});
            break;
        }
        case 0x6A:

            // Same little-endian layout as frame 0x68, published under 0x71 (U_CAR_SPEED) and also
            // under 1031.
            HandlerCanbus
            .update(
                0x71,
                 new int[] {
                            (data[off + 2] & 0xff) + ((data[off + 3] << 8) & 0xFF00) // speed
                 });
            HandlerCanbus
            .update(
                        1031,
                        new int[] {
                            (data[off + 2] & 0xff) + ((data[off + 3] << 8) & 0xFF00) // speed
                        });
                break;

            case 0x6B:
            {
                int b0 = data[off + 2];
                int b1 = data[off + 3];
                int b2 = data[off + 4];
                int b3 = data[off + 5];
                // b0 packs four 2-bit fields, lowest first, into codes 0x1d to 0x20: b0 = 0xE4
                // (binary 11 10 01 00) gives 0, 1, 2 and 3. The masks after each shift keep
                // negative bytes from leaking sign bits.
                HandlerCanbus.update(0x1d, new int[] {b0&3});
                HandlerCanbus.update(0x1e, new int[] {(b0>>2)&3});
                HandlerCanbus.update(0x1f, new int[] {(b0>>4)&3});
                HandlerCanbus.update(0x20, new int[] {(b0>>6)&3});
                HandlerCanbus.update(0x41, new int[] {b1&1});
                
                HandlerCanbus.update(0x43, new int[] {(b2>>7)&1});
                HandlerCanbus.update(0x2a, new int[] {(b2>>6)&1});
                HandlerCanbus.update(0x2c, new int[] {b2&0x0f});
                
                
                // b3's top two bits go to 0x38 and its low six bits to 0x28; bits 5 and 4 of b2
                // are not read.
                HandlerCanbus.update(0x38, new int[] {(b3>>6)&3});
                HandlerCanbus.update(0x28, new int[] {(b3&0x3f)});
                
                
                break;
            }
            case 0x6C:
            {
                int c0 = data[off + 2];
                int c1 = data[off + 3];
                int c2 = data[off + 4];
                int c3 = data[off + 5];
                int c4 = data[off + 6];
                int c5 = data[off + 7];
                int c6 = data[off + 8];
                int c7 = data[off + 9];
                int c8 = data[off + 10];
                int c9 = data[off + 11];
                int c10 = data[off + 12];
                int c11 = data[off + 13];
                // seat adjustment, packed into 4-bit fields
                HandlerCanbus.update(0x83, new int[] {(c1&0x0F)<<4|c0|(c2&0x0F)<<8|(c3&0x0F)<<12|(c4&0x0F)<<16|(c10&0x0F)<<20});
                HandlerCanbus.update(0x84, new int[] {(c6&0x0F)<<4|c5|(c7&0x0F)<<8|(c8&0x0F)<<12|(c9&0x0F)<<16|(c11&0x0F)<<20});
                break;
            }
            case 0x78:
                // Three raw signed bytes go to 107, 108 and 109, which are U_CUR_WORK_MODE,
                // U_MODE_STATE and U_PHONE_STATE.
                HandlerCanbus.update(107, new int[] { data[off + 2] });
                HandlerCanbus.update(108, new int[] { data[off + 3] });
                HandlerCanbus.update(109, new int[] { data[off + 4] });
                break;

            case 0x79:

                int steerValue = data[off + 2];

                // Edge-triggered: a repeated 4 does nothing, but moving to another value and back
                // to 4 fires the key pair again.
                if (syncstate != steerValue)
                {
                    if (steerValue == 4)
                    {
                        HandlerAnalysis.keyEvent(0x0D, 0);
                        HandlerAnalysis.keyEvent(0x0D, 1);
                    }

                    syncstate = steerValue;
                }
                break;
        }
    }

    void handleNum(int keyCode)
    {
        // Routes a digit by active app: apps 8 and 9 receive every digit; app 4 selects track
        // digit - 1 and ignores 0; app 1 selects only channels 1 to 6; apps 2, 12 and 13 map each
        // digit as below. Any other app drops the digit.
        if (DataMain.sAppId == 8 || DataMain.sAppId == 9)
            HandlerMain.update(0x25, new int[] {
                DataMain.sAppId, 0x08, keyCode
            });
        else if (DataMain.sAppId == 4 && keyCode > 0)
            DataDvd.sCmd.track(keyCode - 1);
        else if (DataMain.sAppId == 1 && keyCode > 0 && keyCode < 7)
            HandlerRadio.selectChannel(keyCode);
        else if (DataMain.sAppId == 2)
        {
            // The phone keypad code is the digit plus 2, so 0 sends 2 and 9 sends 11. Values
            // outside 0 to 9 match no case and send nothing.
            switch (keyCode)
            {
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
            }
        }
        else if (DataMain.sAppId == 12 || DataMain.sAppId == 13)
        {

            // Sync sub-commands run consecutively from 0x0D, so the digit n sends 0xC6 0xA1 with
            // 0x0D + n, from 0x0D for 0 up to 0x16 for 9.
            switch (keyCode)
            {
            case 0:
                sendCmd(
                    0xC6,
                    0xA1,
                    0x0D);
                break;
            case 1:
                sendCmd(
                    0xC6,
                    0xA1,
                    0x0E);
                break;
            case 2:
                sendCmd(
                    0xC6,
                    0xA1,
                    0x0F);
                break;
            case 3:
                sendCmd(
                    0xC6,
                    0xA1,
                    0x10);
                break;
            case 4:
                sendCmd(
                    0xC6,
                    0xA1,
                    0x11);
                break;
            case 5:
                sendCmd(
                    0xC6,
                    0xA1,
                    0x12);
                break;
            case 6:
                sendCmd(
                    0xC6,
                    0xA1,
                    0x13);
                break;
            case 7:
                sendCmd(
                    0xC6,
                    0xA1,
                    0x14);
                break;
            case 8:
                sendCmd(
                    0xC6,
                    0xA1,
                    0x15);
                break;
            case 9:
                sendCmd(
                    0xC6,
                    0xA1,
                    0x16);
                break;
            }
        }
    }

    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings) throws RemoteException
    {
        // what picks the command byte: 0 sends 0x90, 1 sends 0xC6 and 2 sends 0x84. Any other what
        // is ignored. ints must hold at least two values, and both are cut to bytes by sendCmd.
        // cmd(1, {0xA1, 0x0A}) sends the same frame as key 0x0E in app 12.
        switch (what)
        {
        case 0:
            sendCmd(
                0x90,
                ints[0],
                ints[1]);
            break;
        case 1:
            sendCmd(
                0xC6,
                ints[0],
                ints[1]);
            break;
        case 2:
            sendCmd(
                0x84,
                ints[0],
                ints[1]);
            break;
        }
    }

    private void sendCmd(int cmd, int param1, int param2)
    {
        // Every argument is cast to byte, so only the low 8 bits reach the MCU: 0x1A3 is sent as
        // 0xA3.
        ToolkitDev.writeMcu(227, (byte) cmd, 2, (byte) param1, (byte) param2);
    }

    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) throws RemoteException
    {
        // Answers every query with null.
        return null;
    }

    @Override
    public void register(IModuleCallback cb, int updateCode, int requestCode) throws RemoteException
    {
        // Codes outside 0 to U_CNT_MAX - 1 are ignored, which also keeps the DATA index below in
        // range. A valid code sends only its current stored value, and only to this callback.
        if (updateCode < 0 || updateCode >= U_CNT_MAX)
            return;

        ModuleCallbackList.update(cb, updateCode,
            new int[] {
                DataCanbus.DATA[updateCode]
        });
    }
}
