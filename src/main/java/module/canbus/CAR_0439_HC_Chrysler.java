/*
 * Handles this car's CAN key codes, its 0x1f frame and its version frame, and sends the head
 * unit's source, radio frequency and track or time to the MCU whenever those events fire. It keeps
 * six car EQ values: setCarEQ writes them to DATA slots 0 to 5, sends them in a single 0x93 frame,
 * keeps static copies and saves any value that changed. in() subscribes to the events, and for
 * canbus id high byte 0x36 it restores the saved EQ. out() unsubscribes. When ACC turns on, a
 * one-second tick resends 0x81 a few times and then stops itself.
 */
package module.canbus;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.dvd.DataDvd;
import module.main.DataMain;
import module.main.EventMain;
import module.radio.DataRadio;
import module.radio.EventRadio;

import util.ModuleCallbackList;
import util.SharedPreferencesHelper;

public class CAR_0439_HC_Chrysler extends CanbusBase {

    /**
     * register() replays only slots 0 to 5, which are the six EQ slots below.
     */
    public static final int U_CNT_MAX = 6;

    /**
     * DATA slot indexes that setCarEQ updates and register() replays.
     */
    public static final int U_CAR_CD_BASS = 0;
    public static final int U_CAR_CD_MID = 1;
    public static final int U_CAR_CD_TREB = 2;
    public static final int U_CAR_CD_FAD = 3;
    public static final int U_CAR_CD_BAN = 4;
    public static final int U_CAR_CD_VOL = 5;

    int TemCanKey;
    int CanKey = 0;
    /**
     * Raw key code from frame 0x01 mapped to the value passed to HandlerAnalysis.keyEvent.
     * Unlisted codes are ignored.
     */
    int[][] KeyCanKeyTable = {
            {0x01, 7},
            {0x02, 8},
            {0x03, 3},
            {0x04, 4},
            {0x05, 2},
            {0x06, 21},
            {0x07, 76},
            {0x08, 18}
    };

    /**
     * Keys under which each EQ value is stored in mSph. Every read uses 10 as the default when
     * nothing is stored.
     */
    private final int MCAREQ_VOL = 1;
    private final int MCAREQ_BALANCE = 2;
    private final int MCAREQ_FADER = 3;
    private final int MCAREQ_BASS = 4;
    private final int MCAREQ_MIDDLE = 5;
    private final int MCAREQ_TREBLE = 6;

    private static int mCarEqVol = 10;
    private static int mCarEqBalance = 10;
    private static int mCarEqFader = 10;
    private static int mCarEqBass = 10;
    private static int mCarEqMiddle = 10;
    private static int mCarEqTreble = 10;

    private SharedPreferencesHelper mSph = new SharedPreferencesHelper(
            getClass().getSimpleName(), 32);

    /**
     * The parameters shadow the static fields, which is why the static copies are written through
     * the class name. A value is saved with putDelay only when it differs from the stored one, so
     * restoring in in() writes nothing.
     */
    private void setCarEQ(int mCarEqVol, int mCarEqBalance,
                          int mCarEqFader, int mCarEqBass,
                          int mCarEqMiddle, int mCarEqTreble) {
        HandlerCanbus.update(U_CAR_CD_VOL, new int[]{mCarEqVol});
        HandlerCanbus.update(U_CAR_CD_BAN, new int[]{mCarEqBalance});
        HandlerCanbus.update(U_CAR_CD_FAD, new int[]{mCarEqFader});
        HandlerCanbus.update(U_CAR_CD_BASS, new int[]{mCarEqBass});
        HandlerCanbus.update(U_CAR_CD_MID, new int[]{mCarEqMiddle});
        HandlerCanbus.update(U_CAR_CD_TREB, new int[]{mCarEqTreble});

        // All six values go to the MCU in one frame, in the order volume, balance, fader, bass,
        // middle, treble. This order differs from the slot order above.
        ToolkitDev.writeMcu(0xe3, 0x93,
                6, mCarEqVol,
                mCarEqBalance, mCarEqFader,
                mCarEqBass, mCarEqMiddle, mCarEqTreble);
        CAR_0439_HC_Chrysler.mCarEqVol = mCarEqVol;
        if (mSph.get(MCAREQ_VOL, 10) != CAR_0439_HC_Chrysler.mCarEqVol) {
            mSph.putDelay(MCAREQ_VOL, CAR_0439_HC_Chrysler.mCarEqVol);
        }
        CAR_0439_HC_Chrysler.mCarEqBalance = mCarEqBalance;
        if (mSph.get(MCAREQ_BALANCE, 10) != CAR_0439_HC_Chrysler.mCarEqBalance) {
            mSph.putDelay(MCAREQ_BALANCE, CAR_0439_HC_Chrysler.mCarEqBalance);
        }
        CAR_0439_HC_Chrysler.mCarEqFader = mCarEqFader;
        if (mSph.get(MCAREQ_FADER, 10) != CAR_0439_HC_Chrysler.mCarEqFader) {
            mSph.putDelay(MCAREQ_FADER, CAR_0439_HC_Chrysler.mCarEqFader);
        }
        CAR_0439_HC_Chrysler.mCarEqBass = mCarEqBass;
        if (mSph.get(MCAREQ_BASS, 10) != CAR_0439_HC_Chrysler.mCarEqBass) {
            mSph.putDelay(MCAREQ_BASS, CAR_0439_HC_Chrysler.mCarEqBass);
        }
        CAR_0439_HC_Chrysler.mCarEqMiddle = mCarEqMiddle;
        if (mSph.get(MCAREQ_MIDDLE, 10) != CAR_0439_HC_Chrysler.mCarEqMiddle) {
            mSph.putDelay(MCAREQ_MIDDLE, CAR_0439_HC_Chrysler.mCarEqMiddle);
        }
        CAR_0439_HC_Chrysler.mCarEqTreble = mCarEqTreble;
        if (mSph.get(MCAREQ_TREBLE, 10) != CAR_0439_HC_Chrysler.mCarEqTreble) {
            mSph.putDelay(MCAREQ_TREBLE, CAR_0439_HC_Chrysler.mCarEqTreble);
        }
    }

    @Override
    public void onHandle(byte[] data, int offset, int size) {
        int B0;
        switch (data[offset]) {
            case 0x01:
                B0 = data[offset + 2];
                CanKey = B0 & 0xff;
                int i = 0;
                for (i = 0; i < KeyCanKeyTable.length; i++) {
                    if (CanKey == KeyCanKeyTable[i][0]) {
                        break;
                    }
                }
                // i equals the table length when no row matched. Code 0 is also rejected.
                if (i < KeyCanKeyTable.length && CanKey != 0) {
                    HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                    HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 1);
                }
                break;
            case 0x1f:
                // The arguments are payload byte 2, payload byte 1, then 0 if bit 0 of payload
                // byte 0 is set and 1 otherwise, then 500.
                HandlerCanbus.HandguijNew2(data[offset + 4], data[offset + 3],
                        (data[offset + 2] & 1) == 1 ? 0 : 1, 500);
                break;
            case 0x7f:
                HandlerCanbus.canbusVer(new String(data, offset + 2, size - 2));
                break;
        }

    }

    @Override
    public void in() {

        EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
        EventMain.NE_APP_ID.addNotify(mCarDisNormalAppId, 1);
        EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormalRadio, 1);
        // The same runnable handles both track and play time changes, so either event resends the
        // track frame.
        EventMain.NE_PLAY_TRACK.addNotify(mCarDisNormaTrack, 1);
        EventMain.NE_PLAY_TIME.addNotify(mCarDisNormaTrack, 1);
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 0;
        CANBUS_INFO.mExistTempOut = 1;
        CANBUS_INFO.mExistCarRadio = 0;
        CANBUS_INFO.mExistRotating = 1;


        // Only ids 0x35 and 0x36 set mAppShow. Any other id leaves it as it was.
        switch (DataCanbus.sCanbusId_H) {
            case 0x35:
                CANBUS_INFO.mAppShow = null;
                break;
            case 0x36:
                mSph.addTick();

                // Restores the saved EQ, or 10 for any key never stored, and sends it to the MCU
                // at startup.
                setCarEQ(mSph.get(MCAREQ_VOL, 10),
                        mSph.get(MCAREQ_BALANCE, 10),
                        mSph.get(MCAREQ_FADER, 10),
                        mSph.get(MCAREQ_BASS, 10),
                        mSph.get(MCAREQ_MIDDLE, 10),
                        mSph.get(MCAREQ_TREBLE, 10));

                CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};

                break;
        }
    }

    @Override
    public void out() {
        EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
        HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
        EventMain.NE_APP_ID.removeNotify(mCarDisNormalAppId);
        EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormalRadio);
        EventMain.NE_PLAY_TRACK.removeNotify(mCarDisNormaTrack);
        EventMain.NE_PLAY_TIME.removeNotify(mCarDisNormaTrack);
    }

    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings)
            throws RemoteException {
        // what 0 needs at least six ints, in the order volume, balance, fader, bass, middle,
        // treble. Any other what is ignored.
        switch (what) {
            case 0:
                setCarEQ(ints[0], ints[1], ints[2], ints[3], ints[4], ints[5]);
                break;
        }
    }

    @Override
    public ModuleObject get(int what, int[] ints, float[] floats,
                            String[] strings) throws RemoteException {
        return null;
    }

    @Override
    public void register(IModuleCallback cb, int what, int value)
            throws RemoteException {
        if (what >= 0 && what < U_CNT_MAX) {
            ModuleCallbackList.update(cb, what,
                    new int[]{DataCanbus.DATA[what]});
        }
    }

    private Runnable mCarDisNormaTrack = new Runnable() {
        @Override
        public void run() {
            CarDisNormalTrack();
        }
    };

    /**
     * Sends the track number as a single value, then minutes and seconds. A play time of 125 sends
     * 2 and 5. App ids other than 4, 7, 8 and 10 send nothing.
     */
    public static void CarDisNormalTrack() {
        switch (DataMain.sAppId) {
            case 4:
                ToolkitDev.writeMcu(0xe3, 0x92, 3, DataDvd.sPlayTrack,
                        DataDvd.sPlayTime / 60, DataDvd.sPlayTime % 60);
                break;
            case 7:
            case 8:
            case 10:
                ToolkitDev.writeMcu(0xe3, 0x92, 3, DataMain.sTrack,
                        DataMain.sPlayTime / 60, DataMain.sPlayTime % 60);
                break;
        }
    }

    private Runnable mCarDisNormalRadio = new Runnable() {
        @Override
        public void run() {
            CarDisNormalFreq();
        }
    };

    /**
     * Only app id 1 sends anything, and only for bands 65536 to 65538 or 0 to 1.
     */
    public static void CarDisNormalFreq() {
        switch (DataMain.sAppId) {
            case 1:
                int fValue = 0;
                int sValue = 0;
                switch (DataRadio.sBand) {
                    case 65536:
                    case 65537:
                    case 65538:
                        // The step index counts from 8750 in tens, plus one, so 10270 gives (1520
                        // / 10) + 1 = 153, sent as 0x00, 0x99. The channel is sent as (channel %
                        // 6) + 1, so channel 7 gives 2.
                        fValue = (DataRadio.sFreq - 8750);
                        fValue = (fValue / 10) + 1;
                        sValue = DataRadio.sChannel & 0xff;
                        ToolkitDev.writeMcu(0xe3, 0x91, 4, 0,
                                (fValue >> 8) & 0xff, (fValue >> 0) & 0xff,
                                (sValue % 6) + 1);
                        break;
                    case 0:
                    case 1:
                        // Here the index counts from 522 in nines, so 1000 gives 478 / 9 = 53,
                        // plus one = 54.
                        fValue = (DataRadio.sFreq - 522);
                        fValue = (fValue / 9) + 1;
                        sValue = DataRadio.sChannel;
                        ToolkitDev.writeMcu(0xe3, 0x91, 4, 1,
                                (fValue >> 8) & 0xff, (fValue >> 0) & 0xff,
                                (sValue % 6) + 1);
                        break;
                }
                break;
        }
    }

    private Runnable mCarDisNormalAppId = new Runnable() {
        @Override
        public void run() {
            CarDisNormalAppID();
        }
    };

    /**
     * App id 1 sends mode 1, ids 4, 7, 8 and 10 send mode 2, and id 5 sends mode 3. Other ids send
     * nothing.
     */
    public static void CarDisNormalAppID() {
        switch (DataMain.sAppId) {
            case 1:
                ToolkitDev.writeMcu(0xe3, 0x90, 1, 1);
                break;
            case 4:
            case 7:
            case 8:
            case 10:
                ToolkitDev.writeMcu(0xe3, 0x90, 1, 2);
                break;
            case 5:
                ToolkitDev.writeMcu(0xe3, 0x90, 1, 3);
                break;
        }
    }

    /**
     * Countdown for the ACC tick, which is reset to 5 each time ACC turns on.
     */
    byte Recvflag = 5;

    Runnable mAccOnOff = new Runnable() {

        @Override
        public void run() {
            // ACC on starts the tick. ACC off sends the 0x90 frame with mode 0.
            if (DataMain.sAccOn != 0) {
                HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
                Recvflag = 5;

            } else {
                ToolkitDev.writeMcu(0xe3, 0x90, 1, 0);
            }
        }

    };

    private Runnable CONTROL_CAR_ACCON = new Runnable() {

        @Override
        public void run() {
            // The counter is decremented before the test, so from 5 the frame goes out at 4, 3, 2
            // and 1, four sends in all. At 0 the tick removes itself and resets the counter for
            // the next ACC on.
            Recvflag--;
            if (Recvflag > 0) {
                ToolkitDev.writeMcu(0xe3, 0x81, 1, 1);
            } else {
                HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
                Recvflag = 5;
            }
        }
    };
}
