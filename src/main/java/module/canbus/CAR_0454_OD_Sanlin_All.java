/*
 * Bridges the head unit and a vehicle CAN adapter reached through the MCU: frames from the adapter
 * become shared data slots, key events and callbacks, and the unit's own state goes back out as
 * frames led by 0xE3. in() hooks the outbound senders to data-change notifications and one-second
 * ticks, and out() removes every one of those hooks, so the two must be called as a pair. The
 * senders read the static Data* fields directly and keep their last-sent values in instance
 * fields, so unchanged values are not sent again. Inbound frames arrive through onHandle and are
 * dispatched on their first byte, while cmd() and register() serve requests from other modules.
 */
package module.canbus;

import android.os.RemoteException;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.bt.DataBt;
import module.bt.EventBt;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.dvd.DataDvd;
import module.main.DataMain;
import module.main.EventMain;
import module.radio.DataRadio;
import module.radio.EventRadio;
import module.sound.DataSound;
import module.sound.EventSound;

import util.ModuleCallbackList;

public class CAR_0454_OD_Sanlin_All extends CanbusBase {

    /**
     * Slot numbers for the fourteen payload bytes of inbound type 0x17, D0 through D13, filling
     * slots 7 through 20 in order. D1 to D9 are derived from D0, so D9 is 16 and D10 continues at
     * 17.
     */
    public static final int U_CAREQ_D17_D0_B70 = 7;
    public static final int U_CAREQ_D17_D10_B70 = 17;
    public static final int U_CAREQ_D17_D11_B70 = 18;
    public static final int U_CAREQ_D17_D12_B70 = 19;
    public static final int U_CAREQ_D17_D13_B70 = 20;
    public static final int U_CAREQ_D17_D1_B70 = U_CAREQ_D17_D0_B70 + 1;
    public static final int U_CAREQ_D17_D2_B70 = U_CAREQ_D17_D0_B70 + 2;
    public static final int U_CAREQ_D17_D3_B70 = U_CAREQ_D17_D0_B70 + 3;
    public static final int U_CAREQ_D17_D4_B70 = U_CAREQ_D17_D0_B70 + 4;
    public static final int U_CAREQ_D17_D5_B70 = U_CAREQ_D17_D0_B70 + 5;
    public static final int U_CAREQ_D17_D6_B70 = U_CAREQ_D17_D0_B70 + 6;
    public static final int U_CAREQ_D17_D7_B70 = U_CAREQ_D17_D0_B70 + 7;
    public static final int U_CAREQ_D17_D8_B70 = U_CAREQ_D17_D0_B70 + 8;
    public static final int U_CAREQ_D17_D9_B70 = U_CAREQ_D17_D0_B70 + 9;
    /**
     * One past the highest slot number (D13 is 20); register() accepts only codes below it.
     */
    public static final int U_CNT_MAX = 21;

    /**
     * Row index into KeyCanKeyTable of the key currently held down, or 0xff when none is held; a
     * release event reads it to know which key to let go.
     */
    int TemCanKey = 0xff;
    int TemCanKey2 = 0xff;

    int CanKey = 0;

    /**
     * Each row is {code from the adapter, key code passed to HandlerAnalysis.keyEvent}. Codes that
     * are not in the first column are ignored on press.
     */
    int[][] KeyCanKeyTable = {
            {0x01,7}, {0x02,8}, {0x03,4}, {0x04,3}, {0x07,2},
            {0x08,13}, {0x09,18}, {0x0A,26}, {0x0B,6}, {0x0C,29},
    };

    int CanKey2 = 0;

    /**
     * Second key table, used by inbound type 0x50 with its own held-key state in TemCanKey2, so a
     * key held on one source does not disturb the other.
     */
    int[][] KeyCanKeyTable2 = {
            {0x01,0}, {0x03,9}, {0x04,2}, {0x05,21}, {0x06,3},
            {0x07,4}, {0x08,55}, {0x09,12}, {0x0a,1}, {0x0b,38},
            {0x0c,6}, {0x0d,18}, {0x0e,13}, {0x10,7}, {0x11,8},
            {0x12,31}, {0x13,30}, {0x2C,16},
    };

    /**
     * Last phone category sent: 2 for states 1, 2 and 6, 1 for states 3 to 5, and 0 otherwise. The
     * starting value of -1 matches no category, so the first run always sends.
     */
    private int mBtPhoneState = -1;
    private boolean mBtLastTalking = false;
    private String mBtPhoneNumber = "";
    private Runnable mBtPhoneStateAndNumber = new Runnable() {
        @Override
        public void run() {
            boolean change = false;
            switch (DataBt.sPhoneState) {
                case 1:
                case 2:
                case 6:
                    if (mBtPhoneState != 2) {
                        change = true;
                        mBtPhoneState = 2;
                    }
                    break;
                case 3:
                case 4:
                case 5:
                    if (mBtPhoneState != 1) {
                        change = true;
                        mBtPhoneState = 1;
                    }
                    break;
                case 0:
                default:
                    if (mBtPhoneState != 0) {
                        change = true;
                        mBtPhoneState = 0;
                    }
                    break;
            }

            // The number counts as a change only when it differs and is non-null; a null number is
            // stored as "" without forcing a send.
            if (!mBtPhoneNumber.equals(DataBt.sPhoneNumber)) {
                mBtPhoneNumber = DataBt.sPhoneNumber;
                if (mBtPhoneNumber == null) {
                    mBtPhoneNumber = "";
                } else {
                    change = true;
                }
            }

            if (change) {
                writeBtState(mBtPhoneState, mBtPhoneNumber);

                // After each send, a change in whether the phone is in states 3 to 5 resets the
                // cached category to 0. The next run then sees a difference for categories 1 and 2
                // and sends the frame again.
                boolean nowTalking = DataBt.sPhoneState == 5
                        || DataBt.sPhoneState == 3 || DataBt.sPhoneState == 4;
                if (mBtLastTalking != nowTalking) {
                    mBtLastTalking = nowTalking;
                    mBtPhoneState = 0;
                }
            }
        }
    };

    /**
     * Frame: 0xE3, 0xC5, number length + 2, state, 1, then one byte per character. Example: state
     * 1 with "123" gives 0xE3 0xC5 5 1 1 then the three character codes. For any other state the
     * trailing bytes stay 0, because a new int array starts zeroed.
     */
    private void writeBtState(int btState, String phoneNum) {
        if (phoneNum != null) {
            char[] numChar = phoneNum.toCharArray();
            int[] buf = new int[(numChar.length + 5)];
            buf[0] = (byte) 0xE3;
            buf[1] = (byte) 0xC5;
            buf[2] = (byte) (numChar.length + 2);
            buf[3] = (byte) btState;
            buf[4] = 1;
            if (btState == 1) {
                for (int i = 0; i < phoneNum.length(); i++) {
                    buf[i + 5] = (byte) numChar[i];
                }
            }
            ToolkitDev.writeMcu(buf);
        }
    }

    private int mTimeHour = -1;
    private int mTimeMinute = -1;
    private int mTimeformat = -1;
    private Runnable mSendTime = new Runnable() {
        @Override
        public void run() {
            // Runs every second tick; the frame carries minute, hour and a format flag (1 when the
            // system uses 24-hour time), and is written only when one of the three differs from
            // what was last sent.
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();
            int formate = 0;
            if (DateFormat.is24HourFormat(App.getInstance())) {
                formate = 1;
            }
            if (mTimeHour != t.hour || mTimeMinute != t.minute
                    || mTimeformat != formate) {
                ToolkitDev.writeMcu(0xE3, (byte) 0xC8, 0x03, t.minute, t.hour,
                        formate);
                mTimeHour = t.hour;
                mTimeMinute = t.minute;
                mTimeformat = formate;
            }
        }
    };

    /**
     * Fires on every title notification and sends the title with command 0x70 whatever the current
     * app is. It leaves the Title cache untouched, so the ticking sender may send the same title
     * again.
     */
    private Runnable mId3Song = new Runnable() {
        @Override
        public void run() {
            id3Cmd((byte) 0x70, DataMain.sId3Title);
        }
    };

    /**
     * Tick counter: odd values send, and resetting after 3 gives a pattern over ticks 1, 2, 3, 4,
     * 5, 6 of send, skip, send, send, skip, send, so two ticks in every three do the check.
     */
    int cnt = 0;
    String Title = "";
    String Artist = "";
    private Runnable mId3Time = new Runnable() {
        @Override
        public void run() {
            cnt++;

            if ((cnt % 2) == 1) {

                // Track names are sent only for app ids 3, 8 and 9. Title and artist are compared
                // with the last strings sent, so each changed value goes out once.
                if ((DataMain.sAppId == 9) || (DataMain.sAppId == 8)
                        || (DataMain.sAppId == 3)) {

                    if ((DataMain.sId3Title != null)
                            && (!Title.equals(DataMain.sId3Title))) {
                        id3Cmd((byte) 0x70, DataMain.sId3Title);
                        Title = DataMain.sId3Title;
                    }

                    if ((DataMain.sId3Artist != null)
                            && (!Artist.equals(DataMain.sId3Artist))) {
                        id3Cmd((byte) 0x71, DataMain.sId3Artist);
                        Artist = DataMain.sId3Artist;
                    }
                }
            }
            if (cnt > 2)
                cnt = 0;
        }

    };

    /**
     * Each character becomes two bytes, low byte first. Header: 0xE3, command, payload length + 1,
     * then 0x11. Example: "AB" gives payload 0x41 0x00 0x42 0x00 and the frame 0xE3 cmd 5 0x11
     * followed by those four bytes. A null string sends nothing.
     */
    private void id3Cmd(byte cmd, String str) {
        if (str != null) {
            int strLen = str.length();
            byte[] buf = new byte[strLen << 1];
            for (int i = 0; i < strLen; i++) {
                int code = str.codePointAt(i);
                buf[(i << 1) + 1] = (byte) (code >> 8 & 0xff);
                buf[(i << 1)] = (byte) (code & 0xff);
            }
            int[] cmds = new int[4 + buf.length];
            cmds[0] = (byte) 0xE3;
            cmds[1] = cmd;
            cmds[2] = (byte) (buf.length + 1);
            cmds[3] = 0x11;
            for (int j = 0; j < buf.length; j++) {
                cmds[4 + j] = buf[j];
            }
            ToolkitDev.writeMcu(cmds);
        }
    }

    private Runnable mCarDisNormal = new Runnable() {

        @Override
        public void run() {
            CarDisNormal();
        }
    };

    private Runnable mCarDisVolume = new Runnable() {

        @Override
        public void run() {
            CarDisVolume();
        }
    };

    /**
     * Sends 0xE3 0xC4 1 and a volume byte. Mute or zero volume puts 0x80 in that byte. The check
     * for levels above 36 runs after it and sends 36, so a muted level of 40 still goes out as 36.
     */
    private void CarDisVolume() {
        int CarBuffer3[] = new int[3];
        CarBuffer3[0] = 0xC4;
        CarBuffer3[1] = 1;
        CarBuffer3[2] = DataSound.sVolDst;
        if (DataSound.sMuteSrc == 1 || DataSound.sVolDst == 0) {
            CarBuffer3[2] = 0x80;
        }
        if (DataSound.sVolDst > 36) {
            CarBuffer3[2] = 36;
        }
        int[] cmds = new int[CarBuffer3.length + 1];
        cmds[0] = 0xE3;
        for (int j = 0; j < CarBuffer3.length; j++) {
            cmds[1 + j] = CarBuffer3[j];
        }
        ToolkitDev.writeMcu(cmds);
    }

    /**
     * Builds a ten-byte body: 0xC0, 0x08, two source bytes from CarDisSourceId, then six bytes
     * that depend on the app. Apps with no case here, such as 0, 2 and 5, leave the six bytes at
     * 0. The body is sent with 0xE3 in front, eleven values in all.
     */
    private void CarDisNormal() {
        int CarBuffer1[] = new int[10];
        CarBuffer1[0] = 0xC0;
        CarBuffer1[1] = 0x08;
        CarDisSourceId(CarBuffer1);
        switch (DataMain.sAppId) {

            case 3:
            case 9:
            case 8:
                // Track and track count go out as 16-bit values, low byte first, and play time as
                // minutes and seconds. Example: 125 s gives 2 and 5.
                CarBuffer1[4] = DataMain.sTrack & 0xff;
                CarBuffer1[5] = (DataMain.sTrack >> 8) & 0xff;
                CarBuffer1[6] = DataMain.sTrackCnt & 0xff;
                CarBuffer1[7] = DataMain.sTrackCnt >> 8 & 0xff;
                CarBuffer1[8] = DataMain.sPlayTime / 60;
                CarBuffer1[9] = DataMain.sPlayTime % 60;
                break;
            case 4:
                if (DataDvd.sDeviceType == 1) {
                    // For device type 1, byte 4 is 0 and track numbers take one byte each. Time is
                    // split into hours, minutes and seconds, so 3725 s gives 1, 2, 5. Other device
                    // types send total before current track, each as 16 bits, then minutes and
                    // seconds.
                    CarBuffer1[4] = 0;
                    CarBuffer1[5] = DataDvd.sPlayTrack & 0xff;
                    CarBuffer1[6] = DataDvd.sTotalTrack & 0xff;
                    CarBuffer1[7] = DataDvd.sPlayTime / 3600;
                    CarBuffer1[8] = DataDvd.sPlayTime % 3600 / 60;
                    CarBuffer1[9] = DataDvd.sPlayTime % 60;
                } else {
                    CarBuffer1[4] = DataDvd.sTotalTrack & 0xff;
                    CarBuffer1[5] = (DataDvd.sTotalTrack >> 8) & 0xff;
                    CarBuffer1[6] = DataDvd.sPlayTrack & 0xff;
                    CarBuffer1[7] = (DataDvd.sPlayTrack >> 8) & 0xff;
                    CarBuffer1[8] = DataDvd.sPlayTime / 60;
                    CarBuffer1[9] = DataDvd.sPlayTime % 60;
                }
                break;
            case 1:
                int freq = DataRadio.sFreq;
                int channel = DataRadio.sChannel & 0xff;
                // Band values other than the five listed leave byte 4 at 0.
                if ((DataRadio.sBand == 65536)) {
                    CarBuffer1[4] = 1;
                } else if ((DataRadio.sBand == 65537)) {
                    CarBuffer1[4] = 2;
                } else if ((DataRadio.sBand == 65538)) {
                    CarBuffer1[4] = 0;
                } else if ((DataRadio.sBand == 0)) {
                    CarBuffer1[4] = 17;
                } else if ((DataRadio.sBand == 1)) {
                    CarBuffer1[4] = 18;
                }
                // Frequency is sent as 16 bits, low byte first.
                CarBuffer1[5] = freq & 0xff;
                CarBuffer1[6] = (freq >> 8) & 0xff;

                // Folds the preset number into 1 to 6 and keeps 0 as 0. Example: 12 gives 6, 7
                // gives 1, 0 gives 0.
                if (((channel % 6 == 0) && (channel != 0))) {
                    CarBuffer1[7] = 6;
                } else {
                    CarBuffer1[7] = channel % 6;
                }
                CarBuffer1[8] = 0;
                CarBuffer1[9] = 0;

                break;
            case 0:
                break;
        }
        int[] cmds = new int[CarBuffer1.length + 1];
        cmds[0] = 0xE3;
        for (int j = 0; j < CarBuffer1.length; j++) {
            cmds[1 + j] = CarBuffer1[j];
        }
        ToolkitDev.writeMcu(cmds);
    }

    /**
     * Writes bytes 2 and 3 of the CarDisNormal body from the current app id. App ids without a
     * case fall back to the ACC state: ACC off gives 0, 0 and ACC on gives 7, 0x30, the same pair
     * as app 5. A DVD device type outside 1 to 3 leaves both bytes unchanged.
     */
    private void CarDisSourceId(int CarBuffer1[]) {
        if ((CarBuffer1 != null) && (CarBuffer1.length >= 3)) {
            switch (DataMain.sAppId) {
                case 1:
                    CarBuffer1[2] = 1;
                    CarBuffer1[3] = 1;
                    break;
                case 2:
                    CarBuffer1[2] = 0x0B;
                    CarBuffer1[3] = 0;
                    break;
                case 3:
                    CarBuffer1[2] = 0x0B;
                    CarBuffer1[3] = 0x10;
                    break;
                case 4:
                    if ((DataDvd.sDeviceType == 1)) {
                        CarBuffer1[2] = 2;
                        CarBuffer1[3] = 0x10;
                    } else if ((DataDvd.sDeviceType == 2)) {
                        CarBuffer1[2] = 9;
                        CarBuffer1[3] = 0x10;
                    } else if ((DataDvd.sDeviceType == 3)) {
                        CarBuffer1[2] = 9;
                        CarBuffer1[3] = 0x10;
                    }
                    break;
                case 5:
                    CarBuffer1[2] = 7;
                    CarBuffer1[3] = 0x30;
                    break;
                case 6:
                    CarBuffer1[2] = 3;
                    CarBuffer1[3] = 0x30;
                    break;
                case 7:
                    CarBuffer1[2] = 6;
                    CarBuffer1[3] = 0x12;
                    break;
                case 8:
                case 9:
                    CarBuffer1[2] = 8;
                    CarBuffer1[3] = 0xFF;
                    break;

                case 10:
                    CarBuffer1[2] = 8;
                    CarBuffer1[3] = 0xFF;
                    break;

                default:
                    if (DataMain.sAccOn == 0) {
                        CarBuffer1[2] = 0;
                        CarBuffer1[3] = 0;
                    } else if (DataMain.sAccOn == 1) {
                        CarBuffer1[2] = 7;
                        CarBuffer1[3] = 0x30;
                    }
                    break;
            }
        }
    }

    /**
     * Countdown for the repeated ACC frames. Each ACC notification resets it to 5 and starts a
     * one-second tick.
     */
    int Recvflag = 0;
    Runnable mAccOnOff = new Runnable() {

        @Override
        public void run() {
            HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
            Recvflag = 5;
        }
    };

    /**
     * Decrements before testing, so from 5 it sends on four ticks (4, 3, 2, 1). At 0 it removes
     * itself from the tick and restores 5. Each send reports the ACC state; when ACC is on it also
     * writes 0xE3 0x90 0x02 0x17 0x00.
     */
    Runnable CONTROL_CAR_ACCON = new Runnable() {
        @Override
        public void run() {
            Recvflag--;
            if (Recvflag > 0) {
                ToolkitDev.writeMcu(0xE3, 0x81, 0x01, DataMain.sAccOn);
                if (DataMain.sAccOn == 1) {
                    ToolkitDev.writeMcu(0xE3, 0x90, 0x02, 0x17, 0x00);
                }
            } else {
                HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
                Recvflag = 5;
            }
        }
    };

    @Override
    public void in() {

        EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);

        HandlerCanbus.addSecondTick(mCarDisNormal);
        EventSound.NE_VOL_SRC.addNotify(mCarDisVolume, 1);
        EventSound.NE_MUTE_SRC.addNotify(mCarDisVolume, 1);
        EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormal, 1);
        EventRadio.NE_RADIO_BAND.addNotify(mCarDisNormal, 1);
        EventMain.NE_APP_ID.addNotify(mCarDisNormal, 1);
        HandlerCanbus.addSecondTick(mId3Time);
        HandlerCanbus.addSecondTick(mSendTime);
        EventMain.NE_ID3_TITLE.addNotify(mId3Song, 1);
        EventBt.NE_PHONE_NUMBER.addNotify(mBtPhoneStateAndNumber, 1);
        EventBt.NE_PHONE_STATE.addNotify(mBtPhoneStateAndNumber, 1);
        // Fixed capability flags for this vehicle; out() leaves them as set.
        CANBUS_INFO.mAppShow = new String[]{
                "com.valdetra.canbus",
        };
        CANBUS_INFO.mExistDoor=1;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistTempOut = 0;
        CANBUS_INFO.mExistAirControl = 0;

    }

    @Override
    public void out() {

        EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
        // Also stops the ACC repeat in case out() is called while its countdown is still running.
        HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);

        HandlerCanbus.removeSecondTick(mCarDisNormal);
        EventSound.NE_VOL_SRC.removeNotify(mCarDisVolume);
        EventSound.NE_MUTE_SRC.removeNotify(mCarDisVolume);
        EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormal);
        EventRadio.NE_RADIO_BAND.removeNotify(mCarDisNormal);
        EventMain.NE_APP_ID.removeNotify(mCarDisNormal);
        HandlerCanbus.removeSecondTick(mId3Time);
        HandlerCanbus.removeSecondTick(mSendTime);
        EventMain.NE_ID3_TITLE.removeNotify(mId3Song);
        EventBt.NE_PHONE_NUMBER.removeNotify(mBtPhoneStateAndNumber);
        EventBt.NE_PHONE_STATE.removeNotify(mBtPhoneStateAndNumber);

    }

    @Override
    public void onHandle(byte[] cmds, int start, int length) {
        switch (cmds[start]) {

            case 0x17:
                HandlerCanbus.update(U_CAREQ_D17_D0_B70, new int[]{cmds[start + 2] & 0xff});

                HandlerCanbus.update(U_CAREQ_D17_D1_B70, new int[]{cmds[start + 3] & 0xff});

                HandlerCanbus.update(U_CAREQ_D17_D2_B70, new int[]{cmds[start + 4] & 0xff});

                HandlerCanbus.update(U_CAREQ_D17_D3_B70, new int[]{cmds[start + 5] & 0xff});

                HandlerCanbus.update(U_CAREQ_D17_D4_B70, new int[]{cmds[start + 6] & 0xff});

                HandlerCanbus.update(U_CAREQ_D17_D5_B70, new int[]{cmds[start + 7] & 0xff});

                HandlerCanbus.update(U_CAREQ_D17_D6_B70, new int[]{cmds[start + 8] & 0xff});

                HandlerCanbus.update(U_CAREQ_D17_D7_B70, new int[]{cmds[start + 9] & 0xff});

                HandlerCanbus.update(U_CAREQ_D17_D8_B70, new int[]{cmds[start + 10] & 0xff});

                HandlerCanbus.update(U_CAREQ_D17_D9_B70, new int[]{cmds[start + 11] & 0xff});

                HandlerCanbus.update(U_CAREQ_D17_D10_B70, new int[]{cmds[start + 12] & 0xff});

                HandlerCanbus.update(U_CAREQ_D17_D11_B70, new int[]{cmds[start + 13] & 0xff});

                HandlerCanbus.update(U_CAREQ_D17_D12_B70, new int[]{cmds[start + 14] & 0xff});

                HandlerCanbus.update(U_CAREQ_D17_D13_B70, new int[]{cmds[start + 15] & 0xff});

                break;

            case 0x20:
                // CC is the key code and EE the action: 1 is press and 0 is release, and other
                // values are ignored. The lookup loop leaves canKeyPos equal to the table length
                // when the code is not found.
                byte CC = cmds[start + 2];
                byte EE = cmds[start + 3];
                CanKey = CC & 0xff;
                int canKeyPos;
                // The lookup also runs for release frames, so a release naming a known code moves
                // TemCanKey to that code's row before releasing. A release with code 0 or an
                // unknown code releases whatever was pressed last. Example: code 0x03 pressed
                // finds row 2 and sends key 4 with 0; a later release with code 0 sends key 4 with
                // 1.
                for (canKeyPos = 0; canKeyPos < KeyCanKeyTable.length; canKeyPos++) {
                    if (CanKey == KeyCanKeyTable[canKeyPos][0]) {
                        if (CanKey != 0) {
                            TemCanKey = canKeyPos;
                        }
                        break;
                    }
                }
                // 按键按下
                if ((EE & 0xff) == 0x01) {
                    if (canKeyPos < KeyCanKeyTable.length) {
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[canKeyPos][1], 0);
                    }
                }// 按键松开
                else if ((EE & 0xff) == 0x00) {
                    // TemCanKey starts at 0xff, so a release before any match releases
                    // nothing. 0xff marks that no key is held.
                    if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xff) {
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                    }
                    TemCanKey = 0xff;
                }
                break;

            case 0x24:
                // door states; front doors swap for right-hand drive
                byte AA2 = cmds[start + 2];
                if (DataCanbus.sDriverOnRight == 0) {
                    // The & 1 after each shift keeps one bit even though the byte is signed and
                    // shifts with sign extension. Example: AA2 = 0xC0 sets both slot 1 and slot 2
                    // to 1, whichever side the driver is on.
                    HandlerCanbus.update(1, new int[]{AA2 >> 6 & 1});
                    HandlerCanbus.update(2, new int[]{AA2 >> 7 & 1});
                } else {
                    HandlerCanbus.update(1, new int[]{AA2 >> 7 & 1});
                    HandlerCanbus.update(2, new int[]{AA2 >> 6 & 1});
                }
                HandlerCanbus.update(4, new int[]{AA2 >> 5 & 1});
                HandlerCanbus.update(3, new int[]{AA2 >> 4 & 1});
                HandlerCanbus.update(5, new int[]{AA2 >> 3 & 1});
                HandlerCanbus.update(0, new int[]{AA2 >> 2 & 1});
                break;
            case 0x30:
                // The version text is every byte after the first two, decoded with the platform
                // default charset.
                HandlerCanbus.canbusVer(new String(cmds, start + 2, length - 2));
                break;
            case 0x31:

                byte AA = cmds[start + 2];
                byte BB = cmds[start + 3];
                HandlerCanbus.HandguijNew5(BB, AA, 0x1E00, true, 0x1300);
                break;
            case 0x50:
                byte CC2 = cmds[start + 2];
                byte EE2 = cmds[start + 3];
                // Same press and release handling as type 0x20, but against KeyCanKeyTable2 and
                // TemCanKey2.
                CanKey2 = CC2 & 0xff;
                for (canKeyPos = 0; canKeyPos < KeyCanKeyTable2.length; canKeyPos++) {
                    if (CanKey2 == KeyCanKeyTable2[canKeyPos][0]) {
                        if (CanKey2 != 0) {
                            TemCanKey2 = canKeyPos;
                        }
                        break;
                    }
                }
                // 按键按下
                if ((EE2 & 0xff) == 0x01) {
                    if (canKeyPos < KeyCanKeyTable2.length) {
                        HandlerAnalysis.keyEvent(KeyCanKeyTable2[canKeyPos][1], 0);

                    }
                }// 按键松开
                else if ((EE2 & 0xff) == 0x00) {
                    if (TemCanKey2 < KeyCanKeyTable2.length && TemCanKey2 != 0xff) {
                        HandlerAnalysis.keyEvent(KeyCanKeyTable2[TemCanKey2][1], 1);

                    }
                    TemCanKey2 = 0xff;
                }
                break;

            case 0x7D:
                // Only sub-type 0x01 is handled. Bits 3 and 4 of the next byte go to Type1Xp1Data,
                // and the whole byte goes to callbacks under code 0x0419, prefixed by 0xB.
                switch (cmds[start + 2] & 0xff) {
                    case 0x01:
                        Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(cmds[start + 3] >> 3 & 0x1, cmds[start + 3]>>4 &0x1, 0x00);
                        ModuleCallbackList.update(DataCanbus.MCLS, 0x0419, new int[]{0xB, cmds[start + 3] & 0xff}, null, null);
                        break;
                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void cmd(int what, int[] ints, float[] flts, String[] strs) {

        switch (what) {
            case 0:
                ToolkitDev.writeMcu(227, 132, 2, ints[0], ints[1]);
                break;
            case 1:
                ToolkitDev.writeMcu(227, 144, 2, ints[0], ints[1]);
                break;

        }

    }

    @Override
    public ModuleObject get(int what, int[] ints, float[] flts, String[] strs)
            throws RemoteException {
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int code, int value) throws RemoteException {
        if (code >= 0 && code < U_CNT_MAX) {
            ModuleCallbackList.update(callback, code, new int[]{DataCanbus.DATA[code]});
        }

    }

}
