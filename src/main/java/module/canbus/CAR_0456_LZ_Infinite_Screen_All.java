/*
 * Decodes frames from the vehicle bus by their first byte and turns them into callback slot
 * updates, key events, radar readings, screen commands and page switches. It also handles settings
 * commands, sending them to the MCU or applying and saving them locally. onHandle parses incoming
 * frames. cmd and register serve clients, and in/out attach the handler to ACC-on and app-id
 * notifications. Saved car UI volume, Android volume and all-screen state are kept in static
 * fields and in a preferences helper. A countdown tick after ACC on resends state to the MCU and
 * reapplies those saved values.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import app.DataApp;
import app.ObjApp;
import app.ToolkitApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import java.util.Locale;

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

public class CAR_0456_LZ_Infinite_Screen_All extends CanbusBase
{
    /**
     * Slot ids 98 to 102 sit above the ones used by the frame decoder; U_CNT_MAX bounds the slot
     * range accepted by register.
     */
    public final static int U_CARSET_D64_D0_B70 = 99;
    public final static int U_CAR_BACKCAR_UI = 98;
    public final static int U_CAR_UI_VOL = 100;
    public final static int U_CAR_ANDROID_UI_VOL = 101;
    public final static int U_CAR_ALLSCREEN_ON = 102;
    public final static int U_CNT_MAX = 103;
    /**
     * 0xFF is a starting value that no app id compared below matches, so the first notification
     * only records the current id.
     */
    static int appId_prev = 0xFF;

    /**
     * Defaults 20 and 30 match the defaults used when reading the preferences, so both agree
     * before anything has been saved.
     */
    private static int mCarUIVol = 20;
    private static int mAndroidVol = 30;

    private static int mCarAllScreenOn = 0;

    public CAR_0456_LZ_Infinite_Screen_All()
    {

    }

    /**
     * CanKey is the last key code read from a 0x20 frame. Each table row pairs a bus key code with
     * the key id passed to HandlerAnalysis.keyEvent; rows with -1 are handled by their own switch
     * cases and never reach the table lookup.
     */
    int CanKey = 0;
    int[][] KeyCanKeyTable = { { 0x01, 7 }, { 0x02, 8 }, { 0x03, 4 }, { 0x04, 3 }, { 0x05, 18 }, { 0x06, 12 },
            { 0x07, 2 }, { 0x08, 13 }, { 0x09, 1 }, { 0x0A, 26 }, { 0x0B, 13 }, { 0x0C, 6 }, { 0x0D, 29 },
            { 0x33, 25 }, { 0x34, 24 }, { 0x35, 38 }, { 0x36, 54 }, { 0x37, 5 }, { 0x38, 67 }, { 0x39, 68 },
            { 0x3D, 62, }, { 0x3F, 0 },
            { 0x44, 34 }, { 0x45, 35 }, { 0x46, 32 }, { 0x47, 33 }, { 0x48, 29 }, { 0x49, 6 }, { 0x4A, 30 },
            { 0x4B, 31 }, { 0x81, -1 }, { 0x82, -1 }, { 0x83, -1 }, { 0x84, -1 } };

    /**
     * Index of the table row of the key currently held, or 0xFF when none. A press stores it so
     * the later release frame, which may carry a different code, still sends the matching key-up.
     */
    int TemCanKey = 0xFF;

    /**
     * Last seen values of the two reverse-view bits; the page jump logic runs only when one of
     * them changes.
     */
    int mbackCar = 0;
    int m360viewCar = 0;
    /**
     * True only while this class has opened the car UI for reverse view, so the exit path restores
     * volume just for a jump it made itself.
     */
    private boolean iJumppage = false;
    int SrcVolPre = 0;
    /**
     * Last state byte of key 0x3F, used to detect its transitions.
     */
    int pressstate = 0;

    @Override
    public void onHandle(byte[] datas, int start, int length)
    {
        switch (datas[start])
        {
        // Byte 2 and byte 3 carry single-bit flags that are published to fixed slots. Bytes 4 and
        // 5 are the left and right temperatures, and bit 6 of byte 6 selects the unit.
        case 0x21:
            int air0 = datas[start + 2] & 0xFF;
            int air1 = datas[start + 3] & 0xFF;
            int tempLeft = datas[start + 4] & 0xFF;
            int tempRight = datas[start + 5] & 0xFF;
            int tempUnit = (datas[start + 6] >> 6) & 0x01;
            HandlerCanbus.update(10, new int[]
            { (air0 >> 7) & 0x01 });
            HandlerCanbus.update(11, new int[]
            { (air0 >> 6) & 0x01 });
            HandlerCanbus.update(12, new int[]
            { (air0 >> 5) & 0x01 });
            HandlerCanbus.update(13, new int[]
            { (air0 >> 3) & 0x01 });
            HandlerCanbus.update(62, new int[]
            { (air0 >> 2) & 0x01 });
            HandlerCanbus.update(16, new int[]
            { (air0 >> 0) & 0x01 });
            HandlerCanbus.update(15, new int[]
            { (air0 >> 1) & 0x01 });
            HandlerCanbus.update(18, new int[]
            { (air1 >> 7) & 0x01 });
            HandlerCanbus.update(19, new int[]
            { (air1 >> 6) & 0x01 });
            HandlerCanbus.update(20, new int[]
            { (air1 >> 5) & 0x01 });
            HandlerCanbus.update(21, new int[]
            { datas[start + 7] & 0xFF });
            HandlerCanbus.update(37, new int[]
            { tempUnit });
            // Left and right temperature bytes swapped on some installations
            if (SystemProperties.getBoolean("persist.fyt.reversetemp", false))
            {
                tempLeft = datas[start + 5] & 0xFF;
                tempRight = datas[start + 4] & 0xFF;
            }
            // 0x00 and 0x7F map to the markers -2 and -3, and codes outside 31..59 map to -1. In
            // range, unit 1 gives code*9+320 and unit 0 gives code*5. For example, 40 becomes 680
            // or 200.
            switch (tempLeft)
            {
            case 0x00:
                HandlerCanbus.update(27, new int[]
                { -2 });
                break;
            case 0x7F:
                HandlerCanbus.update(27, new int[]
                { -3 });
                break;
            default:
                if (tempLeft >= 31 && tempLeft <= 59)
                {
                    if (tempUnit == 1)
                    {
                        HandlerCanbus.update(27, new int[]
                        { tempLeft * 9 + 320 });
                    }
                    else
                    {
                        HandlerCanbus.update(27, new int[]
                        { tempLeft * 5 });
                    }
                }
                else
                {
                    HandlerCanbus.update(27, new int[]
                    { -1 });
                }
                break;
            }
            // Same mapping as the left side, published to slot 28.
            switch (tempRight)
            {
            case 0x00:
                HandlerCanbus.update(28, new int[]
                { -2 });
                break;
            case 0x7F:
                HandlerCanbus.update(28, new int[]
                { -3 });
                break;
            default:
                if (tempRight >= 31 && tempRight <= 59)
                {
                    if (tempUnit == 1)
                    {
                        HandlerCanbus.update(28, new int[]
                        { tempRight * 9 + 320 });
                    }
                    else
                    {
                        HandlerCanbus.update(28, new int[]
                        { tempRight * 5 });
                    }
                }
                else
                {
                    HandlerCanbus.update(28, new int[]
                    { -1 });
                }
                break;
            }
            HandlerCanbus.update(67, new int[]
            { (datas[start + 6] >> 0) & 0x01 });
            HandlerCanbus.update(66, new int[]
            { (datas[start + 6] >> 1) & 0x01 });
            HandlerCanbus.update(53, new int[]
            { (datas[start + 6] >> 2) & 0x01 });
            HandlerCanbus.update(65, new int[]
            { (datas[start + 6] >> 3) & 0x01 });
            break;
        // Byte 2 is the key code and byte 3 is a state or count. If the lookup finds no row,
        // keyindex ends equal to the table length, and that is checked before indexing.
        case 0x20:
            byte canKey = datas[start + 2];
            byte canKey3 = datas[start + 3];
            CanKey = canKey & 0xFF;

            int keyindex = 0;
            for (keyindex = 0; keyindex < KeyCanKeyTable.length; keyindex++)
            {
                if (CanKey == KeyCanKeyTable[keyindex][0])
                {
                    if (CanKey != 0x00)
                    {
                        TemCanKey = keyindex;
                    }
                    break;
                }
            }

            switch (CanKey)
            {

            // Byte 3 is a repeat count: for 3, three key-down events are sent and then a single
            // key-up. A count of 0 sends only the key-up.
            case 0x82:

                for (int n = 0; n < (canKey3 & 0xFF); n++)
                {
                    HandlerAnalysis.keyEvent(30, 0);
                }
                HandlerAnalysis.keyEvent(30, 1);
                break;

            case 0x83:

                for (int i = 0; i < (canKey3 & 0xFF); i++)
                {
                    HandlerAnalysis.keyEvent(7, 0);
                }
                HandlerAnalysis.keyEvent(7, 1);
                break;

            case 0x84:

                for (int m = 0; m < (canKey3 & 0xFF); m++)
                {
                    HandlerAnalysis.keyEvent(8, 0);
                }
                HandlerAnalysis.keyEvent(8, 1);
                break;
            case 0x81:

                for (int k = 0; k < (canKey3 & 0xFF); k++)
                {
                    HandlerAnalysis.keyEvent(31, 0);
                }
                HandlerAnalysis.keyEvent(31, 1);
                break;
            // Only a press (state 1) acts: it opens the car UI when it is not already on top,
            // otherwise it sends a full down/up of key 6. Release frames are ignored.
            case 0x36:
                if ((canKey3 & 0xFF) == 0x01)
                {
                    if (!JumpPage.isCarUiTop())
                    {
                        JumpPage.carUI();
                    }
                    else
                    {
                        HandlerAnalysis.keyEvent(6, 0);
                        HandlerAnalysis.keyEvent(6, 1);
                    }
                }
                break;
            // Acts only on a change of state. Going from 1 to 2 toggles the black screen. Going
            // from 1 to 0 turns it on only if it is currently off. The comparison uses the signed
            // byte, so any state above 0x7F never equals the stored value.
            case 0x3F:
                if (pressstate != canKey3)
                {
                    if (canKey3 == 0x02 && pressstate == 0x01)
                    {
                        if (DataMain.sBlackScreen == 0)
                        {
                            HandlerMain.blackScreenCmd(1);
                        }
                        else
                        {
                            HandlerMain.blackScreenCmd(0);
                        }
                    }
                    else if (canKey3 == 0x00 && pressstate == 0x01)
                        if (DataMain.sBlackScreen == 0)
                        {
                            HandlerMain.blackScreenCmd(1);
                        }
                    pressstate = canKey3;
                }
                break;
            // State 1 sends key-down for the row found now. State 0 sends key-up for the row
            // remembered at press time and clears it. Other states do nothing.
            default:
                if ((canKey3 & 0xFF) == 0x01)
                {
                    if (keyindex < KeyCanKeyTable.length)
                    {
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[keyindex][1], 0);
                    }
                }
                else if ((canKey3 & 0xFF) == 0x00)
                {
                    if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xFF)
                    {
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                    }
                    TemCanKey = 0xFF;
                }
                break;
            }
            break;
        case 0x22:
            // Each rear byte is converted by CarGetRadarDistance15 before it is passed to its
            // setter.
            HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance15(datas[start + 2]));// Lr
            HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance15(datas[start + 3]));// Lm
            HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance15(datas[start + 4]));// Rm
            HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance15(datas[start + 5]));// Rr
            break;
        case 0x23:
            int Fl = datas[start + 2] & 0xFF;
            int Fml = datas[start + 3] & 0xFF;
            int Fmr = datas[start + 4] & 0xFF;
            int Fr = datas[start + 5] & 0xFF;

            // All four front bytes at zero hide the radar view. Otherwise, a change from the
            // previous frame shows it, unless the host reverse state is set, and schedules
            // CONTROL_CAR_RADAR on the one-second tick.
            if (Fl == 0 && Fml == 0 && Fmr == 0 && Fr == 0)
            {
                HandlerMain.radar(0);
            }
            else
            {

                if (Type1Xp1Data.RadarFl != Fl || Type1Xp1Data.RadarFml != Fml || Type1Xp1Data.RadarFmr != Fmr
                        || Type1Xp1Data.RadarFr != Fr)
                {
                    if (DataMain.sHostBackcar == 0)
                    {
                        HandlerMain.radar(1);
                        Type1Xp1Data.radarnum = 4;
                        HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
                    }
                }
            }

            // The values are stored after the comparison, so the next frame is compared against
            // this one.
            Type1Xp1Data.RadarFl = Fl;
            Type1Xp1Data.RadarFml = Fml;
            Type1Xp1Data.RadarFmr = Fmr;
            Type1Xp1Data.RadarFr = Fr;

            HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance15(datas[start + 2]));// Fl
            HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance15(datas[start + 3]));// Fml
            HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance15(datas[start + 4]));// Fmr
            HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance15(datas[start + 5]));// Fr
            break;
        case 0x64:
            int carset = datas[start + 2] & 0xFF;
            HandlerCanbus.update(99, new int[]
            { carset });
            break;
        case 0x24:
            // The property swaps which of bits 6 and 7 feeds slots 1 and 2. Bits 2 to 5 always go
            // to the same slots.
            boolean reverse = SystemProperties.getBoolean("persist.syu.reversefrontdoor", false);
            int car0000000024 = datas[start + 2] & 0xFF;
            if (!reverse)
            {
                HandlerCanbus.update(1, new int[]
                { (car0000000024 >> 6) & 0x01 });
                HandlerCanbus.update(2, new int[]
                { (car0000000024 >> 7) & 0x01 });
            }
            else
            {
                HandlerCanbus.update(1, new int[]
                { (car0000000024 >> 7) & 0x01 });
                HandlerCanbus.update(2, new int[]
                { (car0000000024 >> 6) & 0x01 });
            }
            HandlerCanbus.update(3, new int[]
            { (car0000000024 >> 4) & 0x01 });
            HandlerCanbus.update(4, new int[]
            { (car0000000024 >> 5) & 0x01 });
            HandlerCanbus.update(5, new int[]
            { (car0000000024 >> 3) & 0x01 });
            HandlerCanbus.update(0, new int[]
            { (car0000000024 >> 2) & 0x01 });
            // Bit 0 and bit 4 of byte 3 are checked together, so a change in either one triggers
            // the block. The block does nothing while host reverse handling is enabled.
            if (mbackCar != ((datas[start + 3] >> 0) & 0x01) || m360viewCar != ((datas[start + 3] >> 4) & 0x01))
            {

                mbackCar = (datas[start + 3] >> 0) & 0x01;
                m360viewCar = (datas[start + 3] >> 4) & 0x01;

                if (DataMain.sHostbackcarEnable == 0)
                {

                    if ((mbackCar == 1 || m360viewCar == 1))
                    {
                        if (!JumpPage.isCarUiTop())
                        {
                            HandlerCanbus.update(98, new int[]
                            { 0x01 });
                            iJumppage = true;
                            // The video-ignore property is set before the page opens. cmd case 6
                            // reads it so that it does not apply the car UI volume during this
                            // jump.
                            SystemProperties.set("persist.lesc.video.ignore", "true");
                            ToolkitApp.threadSleep(200);

                            JumpPage.carUI();

                            // When not muted for reverse, the source volume is scaled by
                            // sBackcarPercent/sBackcarPercentMax and rounded with +0.5f, otherwise
                            // it is 0. For example, 20 with 50 of 100 gives 10. The old volume is
                            // kept in SrcVolPre for the exit path.
                            int vol = DataSound.sBackcarMute == 0x00 ? (int) (DataSound.sVolSrc
                                    * DataSound.sBackcarPercent / DataSound.sBackcarPercentMax + 0.5f) : 0;
                            SrcVolPre = DataSound.sVolSrc;
                            HandlerSound.volSrc(vol);
                        }
                        // Runs whenever either bit is set, even if the car UI was already on top
                        // and no jump was made.
                        HandlerMain.radar(0);
                    }
                    else if (mbackCar == 0 && m360viewCar == 0)
                    {
                        ObjApp.getMsgView().msg(LogType.CANBUS,
                                "Jumppage out 111  = " + iJumppage + "----JumpPage.isCarUiTop() = " + JumpPage.isCarUiTop());
                        // Volume and state are restored if this class opened the page; the page
                        // is switched back only if the car UI is still on top. The flag is
                        // cleared either way.
                        if (iJumppage)
                        {
                            HandlerCanbus.update(98, new int[]
                            { 0x00 });
                            HandlerSound.volSrc(SrcVolPre);
                            if (JumpPage.isCarUiTop())
                            {
                                ToolkitApp.threadSleep(100);

                                ObjApp.getMsgView().msg(LogType.CANBUS, "Jumppage out 22222  = " + iJumppage
                                        + "----JumpPage.isCarUiTop() = " + JumpPage.isCarUiTop());
                                JumpPage.bringFrontToBack();
                                ToolkitApp.threadSleep(350);
                            }
                            // When the page is switched, the ignore property is cleared only after
                            // the 350 ms wait that follows the page switch.
                            SystemProperties.set("persist.lesc.video.ignore", "false");
                        }
                        ObjApp.getMsgView().msg(LogType.CANBUS,
                                "Jumppage out 333333  = " + iJumppage + "----JumpPage.isCarUiTop() = " + JumpPage.isCarUiTop());
                        iJumppage = false;
                    }
                }
            }
            // Bits 2 and 3 of byte 6 are passed on with a third argument of 0.
            Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View((datas[start + 6] >> 2) & 0x01, (datas[start + 6] >> 3) & 0x01,
                    0);

            break;
        case 0x30:
            // The version text starts two bytes after start and takes length-2 bytes, decoded with
            // the platform default charset.
            int Version = start + 2;
            HandlerCanbus.canbusVer(new String(datas, Version, length - 2));
            break;

        case 0x35:
            HandlerCanbus.HandguijNew(datas[start + 2], datas[start + 3], true, 0x1200);
            break;
        }
    }

    @Override
    public void in()
    {
        // The tick of the preferences helper is added here and removed in out(), so delayed saves
        // from putDelay are tied to this handler being active.
        mSph.addTick();
        EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
        EventMain.NE_APP_ID.addNotify(mCarDisNormal, 1);
        // These flags declare which features exist for this vehicle. Rotation is the only feature
        // marked as absent.
        CANBUS_INFO.mAppShow = new String[]
        { "com.valdetra.canbus" };
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistTempOut = 1;
        CANBUS_INFO.mExistRotating = 0;
        CANBUS_INFO.mExistAirControl = 1;
        CANBUS_INFO.mExistCarUI = 1;
    }

    @Override
    public void out()
    {
        mSph.removeTick();
        EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
        // Also stops a countdown that may still be running from the last ACC notification.
        HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
        EventMain.NE_APP_ID.removeNotify(mCarDisNormal);
    }

    /**
     * On each app id notification, the saved Android volume is reapplied only when the id changes
     * away from 13. Any other change just updates appId_prev.
     */
    private Runnable mCarDisNormal = new Runnable()
    {
        @Override
        public void run()
        {
            if (appId_prev != DataMain.sAppId)
            {
                if (DataMain.sAppId != 13)
                {
                    if (appId_prev == 13)
                    {
                        HandlerSound.volSrcCmd(mAndroidVol);
                    }
                }
                appId_prev = DataMain.sAppId;
            }
        }
    };

    /**
     * Preference keys 10, 11 and 23 below are slots in this helper. Values are read with the same
     * defaults as the static fields.
     */
    private SharedPreferencesHelper mSph = new SharedPreferencesHelper(this.getClass().getSimpleName(), 32);

    private final int CAR_UI_VOL_SET = 10;
    private final int ANDROID_UI_VOL_SET = 11;
    private final int CAR_ALLSCREEN_ON_SET = 23;

    /**
     * Publishes the value and stores it, then writes the system property as a decimal string and
     * saves it only when it differs from the saved value. Repeated calls with the same value
     * therefore skip both writes.
     */
    private void setCarAllScreenOn(int allscreenon)
    {
        HandlerCanbus.update(U_CAR_ALLSCREEN_ON, new int[]
        { allscreenon });
        mCarAllScreenOn = allscreenon;
        if (mSph.get(CAR_ALLSCREEN_ON_SET, 0) != mCarAllScreenOn)
        {
            String str = String.format(Locale.US, "%d", mCarAllScreenOn);
            SystemProperties.set("persist.sys.allscreenon", str);
            mSph.putDelay(CAR_ALLSCREEN_ON_SET, mCarAllScreenOn);
        }
    }

    /**
     * Same pattern as setCarAllScreenOn without a system property: publish, store, and save only
     * on change.
     */
    private void setAndroidUIVol(int vol)
    {
        HandlerCanbus.update(U_CAR_ANDROID_UI_VOL, new int[]
        { vol });
        mAndroidVol = vol;
        if (mSph.get(ANDROID_UI_VOL_SET, 30) != mAndroidVol)
        {
            mSph.putDelay(ANDROID_UI_VOL_SET, mAndroidVol);
        }
    }

    private void setCarUIVol(int vol)
    {
        HandlerCanbus.update(U_CAR_UI_VOL, new int[]
        { vol });
        mCarUIVol = vol;
        if (mSph.get(CAR_UI_VOL_SET, 20) != mCarUIVol)
        {
            mSph.putDelay(CAR_UI_VOL_SET, mCarUIVol);
        }
    }

    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings) throws RemoteException
    {
        // Each case checks array length before indexing: case 0 needs at least two values, and
        // cases 1 and 3 need five.
        switch (what)
        {
        // 0xFD, 0xFC and 0xF4 are handled locally, other ids go to the MCU
        case 0:
            if ((ints != null) && (ints.length > 1))
            {
                if ((ints[0] & 0xFF) == 0xFD)
                {
                    setCarUIVol(ints[1]);
                }
                else if ((ints[0] & 0xFF) == 0xFC)
                {
                    setAndroidUIVol(ints[1]);
                }
                else if ((ints[0] & 0xFF) == 0xF4)
                {
                    setCarAllScreenOn(ints[1]);
                }
                else
                {
                    // Any other sub-id goes out as a two-value 0xC6 command, with ints[0] as the
                    // sub-id and ints[1] as the value.
                    ToolkitDev.writeMcu(0xE3, 0xC6, 2, ints[0], ints[1]);
                }
            }
            break;

        case 1:
            if ((ints != null) && (ints.length > 4))
            {
                ToolkitDev.writeMcu(0xE3, 0xA8, 5, ints[0], ints[1], ints[2], ints[3], ints[4]);
            }
            break;

        case 3:
            if ((ints != null) && (ints.length > 4))
            {
                ToolkitDev.writeMcu(0xE3, 0xA7, 5, ints[0], ints[1], ints[2], ints[3], ints[4]);
            }
            break;
        case 6:
            // A first value of 0 applies the car UI volume, except while the reverse jump has the
            // video-ignore property set.
            if (ints[0] == 0x00)
            {
                if (!SystemProperties.getBoolean("persist.lesc.video.ignore", false))
                {
                    HandlerSound.volSrcCmd(mCarUIVol);
                }
            }

            // Forwards ints[0] to the MCLS callbacks under id 1001 only when the window feature is
            // enabled.
            if (DataCanbus.sAirWindowEnable == 1)
            {
                ModuleCallbackList.update(DataCanbus.MCLS, 1001, ints[0]);
            }
            break;
        }
    }

    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) throws RemoteException
    {
        // Nothing is served through get; every request returns null.
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int what, int update) throws RemoteException
    {
        // Ids outside 0..U_CNT_MAX-1 are ignored. A valid id gets its current value from
        // DataCanbus.DATA at once, so a new client starts in sync.
        if (what < 0 || what >= U_CNT_MAX)
        {
            return;
        }

        ModuleCallbackList.update(callback, what, new int[]
        { DataCanbus.DATA[what] });
    }

    /**
     * Countdown shared by the two runnables below. mAccOnOff sets it to 5 and each tick run
     * decrements it first.
     */
    int Recvflag = 0;

    /**
     * Starting from 5, runs see 4, 3, 2 and 1, so the ACC state is sent four times. The fifth run
     * sees 0, removes the tick and resets the counter to 5. While ACC is on, each of those runs
     * also reapplies the saved settings and the Android volume, unless the car video app is on top
     * or the app id is 13.
     */
    Runnable CONTROL_CAR_ACCON = new Runnable()
    {
        @Override
        public void run()
        {
            Recvflag--;
            if (Recvflag > 0)
            {
                ToolkitDev.writeMcu(0xE3, 0x81, 1, DataMain.sAccOn);
                if (DataMain.sAccOn == 1)
                {
                    ToolkitDev.writeMcu(0xE3, 0x90, 2, 0x30, 0x00);
                    setCarAllScreenOn(mSph.get(CAR_ALLSCREEN_ON_SET, 0));
                    setCarUIVol(mSph.get(CAR_UI_VOL_SET, 20));
                    setAndroidUIVol(mSph.get(ANDROID_UI_VOL_SET, 30));
                    if (!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix) && DataMain.sAppId != 13)
                    {
                        HandlerSound.volSrcCmd(mAndroidVol);
                    }
                }
            }
            else
            {
                HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
                Recvflag = 5;
            }
        }
    };

    /**
     * Runs on ACC notifications: schedules CONTROL_CAR_ACCON and restarts its countdown at 5. The
     * tick is registered before the counter is set.
     */
    Runnable mAccOnOff = new Runnable()
    {
        @Override
        public void run()
        {
            HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
            Recvflag = 5;
        }
    };
}
