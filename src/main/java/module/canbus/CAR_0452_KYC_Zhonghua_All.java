/*
 * Translates between the head unit and a vehicle's canbus box. onHandle decodes incoming frames
 * (command byte at start, payload from start+2) for body info, front and rear radar, steering
 * keys, doors, steering angle, air conditioning, outside temperature and the box version, and
 * pushes them into HandlerCanbus and HandlerMain. Going the other way, the Runnables and helpers
 * build frames that all begin with 0xE3 and carry source, radio, ID3 text, phone state, talk time,
 * clock and air commands to the MCU. in() registers those Runnables as notify callbacks and on the
 * second tick, and out() removes the same set, so the two must be called as a pair. Text frames
 * depend on sCanbusId_H: 162 and 163 use Windows-936 bytes, and other ids use two bytes per
 * character.
 */
package module.canbus;

import android.content.res.Configuration;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.format.Time;

import app.App;
import app.ObjApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import java.io.UnsupportedEncodingException;

import module.bt.DataBt;
import module.bt.EventBt;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.DataRadio;
import module.radio.EventRadio;

import util.ModuleCallbackList;
import util.log.LogType;

/**
 * The key fields below are shared state between consecutive 0x20 key frames, and count alternates
 * between ControlAir calls.
 */
public class CAR_0452_KYC_Zhonghua_All extends CanbusBase {
    /**
     * Update codes 99 to 115 carry the fields of frame 0x53. D0 to D8 are the whole bytes at
     * start+2 to start+10, and the D9 and D10 codes are bit fields of the bytes at start+11 and
     * start+12.
     */
    public static final int U_CARINF_BEGIN = 98;// 车身信息
    public static final int U_CARINF_D53_D0_B70 = 99;
    public static final int U_CARINF_D53_D1_B70 = 100;
    public static final int U_CARINF_D53_D2_B70 = 101;
    public static final int U_CARINF_D53_D3_B70 = 102;
    public static final int U_CARINF_D53_D4_B70 = 103;
    public static final int U_CARINF_D53_D5_B70 = 104;
    public static final int U_CARINF_D53_D6_B70 = 105;
    public static final int U_CARINF_D53_D7_B70 = 106;
    public static final int U_CARINF_D53_D8_B70 = 107;
    public static final int U_CARINF_D53_D9_B30 = 108;
    public static final int U_CARINF_D53_D9_B4 = 109;
    public static final int U_CARINF_D53_D9_B5 = 110;
    public static final int U_CARINF_D53_D9_B76 = 111;
    public static final int U_CARINF_D53_D10_B20 = 112;
    public static final int U_CARINF_D53_D10_B3 = 113;
    public static final int U_CARINF_D53_D10_B4 = 114;
    public static final int U_CARINF_D53_D10_B65 = 115;
    /**
     * register() treats this as the exclusive upper bound of the codes it reports.
     */
    public static final int U_CNT_MAX = 116;

    /**
     * Holds the raw key code from the most recent 0x20 frame.
     */
    int CanKey = 0;
    /**
     * Holds the table index of the key currently held down, with 0xff meaning none. A press sets
     * it and a release consumes it and resets it, so the release event reports the same key even
     * when the release frame carries a different code.
     */
    int TemCanKey = 0xff;
    /**
     * Each pair is {canbus key code, key code passed to HandlerAnalysis.keyEvent}. For example, a
     * canbus code of 0x17 is reported as key 12.
     */
    int[][] KeyCanKeyTable = {{1, 7}, {2, 8}, {3, 4}, {4, 3}, {7, 2}, {8, 13}, {9, 18}, {10, 26}, {0x17, 12}};

    /**
     * Sets the capability flags before registering callbacks, so the UI sees them as soon as
     * updates begin to arrive.
     */
    @Override
    public void in() {
        CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 1;
        // A portrait screen reports no air-control page, while landscape reports one.
        if (App.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            CANBUS_INFO.mExistAirControl = 0;
        } else {
            CANBUS_INFO.mExistAirControl = 1;
        }
        // Only canbus ids 163 and 165 report a panorama camera.
        switch (DataCanbus.sCanbusId_H) {
            case 163:
            case 165:
                CANBUS_INFO.mExistParonama = 1;
                break;

            default:
                CANBUS_INFO.mExistParonama = 0;
                break;
        }
        CANBUS_INFO.mExistCarUI = 0;
        CANBUS_INFO.mExistTempOut = 0;
        CANBUS_INFO.mExistRotating = 0;

        EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
        // mSendTime runs every second, but it only writes a frame when the minute has changed.
        HandlerCanbus.addSecondTick(mSendTime);

        // The source frame is resent whenever the app, the radio frequency or the radio band
        // changes.
        EventMain.NE_APP_ID.addNotify(mCarDisNormal, 1);
        EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormal, 1);
        EventRadio.NE_RADIO_BAND.addNotify(mCarDisNormal, 1);
        // Any of the three tag events resends all three ID3 fields.
        EventMain.NE_ID3_TITLE.addNotify(mId3Info, 1);
        EventMain.NE_ID3_ARTIST.addNotify(mId3Info, 1);
        EventMain.NE_ID3_ALBUM.addNotify(mId3Info, 1);

        EventBt.NE_PHONE_STATE.addNotify(mBtPhoneState, 1);
        EventBt.NE_PHONE_NUMBER.addNotify(mBtPhoneState, 1);
        EventBt.NE_PHONE_TALK_TIME.addNotify(mBtPhoneTalkTime, 1);

        // These are the air codes the UI may send to cmdAirToCanbus.
        CANBUS_INFO.mAirControlSupport = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42, 67};
    }

    /**
     * Removes exactly the registrations made in in(), plus the ACC-on one-second tick that
     * HandlerAnalysis may have been running.
     */
    @Override
    public void out() {
        EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
        HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
        HandlerCanbus.removeSecondTick(mSendTime);

        EventMain.NE_APP_ID.removeNotify(mCarDisNormal);
        EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormal);
        EventRadio.NE_RADIO_BAND.removeNotify(mCarDisNormal);
        EventMain.NE_ID3_TITLE.removeNotify(mId3Info);
        EventMain.NE_ID3_ARTIST.removeNotify(mId3Info);
        EventMain.NE_ID3_ALBUM.removeNotify(mId3Info);

        EventBt.NE_PHONE_STATE.removeNotify(mBtPhoneState);
        EventBt.NE_PHONE_NUMBER.removeNotify(mBtPhoneState);
        EventBt.NE_PHONE_TALK_TIME.removeNotify(mBtPhoneTalkTime);
    }

    /**
     * Divides the talk time by 1000 and then by 60, so 185000 gives 3. It sends the result as a
     * two-byte frame 0x72, high part first.
     */
    private Runnable mBtPhoneTalkTime = new Runnable() {
        @Override
        public void run() {
            int nTmp = DataBt.sTalkTime / 1000 / 60;

            ToolkitDev.writeMcu((byte) 0xE3, 0x72, 2, (nTmp >> 8) & 4, nTmp & 0xFF);
        }
    };

    /**
     * Maps the phone state to a status byte: states 1, 2 and 6 give 0x80, 3 gives 0xA0, 4 gives
     * 0xC0, 5 gives 0xE0, and 0 or anything else gives 0. The byte is then sent together with the
     * caller name and number.
     */
    private Runnable mBtPhoneState = new Runnable() {
        @Override
        public void run() {
            int nTmp = 0;
            switch (DataBt.sPhoneState) {
                case 1:
                case 2:
                case 6:
                    nTmp = 0x80;
                    break;
                case 3:
                    nTmp = 0xA0;
                    break;
                case 4:
                    nTmp = 0xC0;
                    break;
                case 5:
                    nTmp = 0xE0;
                    break;
                case 0:
                default:
                    nTmp = 0;
                    break;
            }

            // If the encoding fails, no phone frame is sent for this event and the stack trace is
            // printed.
            try {
                PhoneCmd(nTmp, DataBt.sPhoneNumberName, DataBt.sPhoneNumber);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Real tags are sent only when sAppId is 8. Any other app sends a fixed placeholder for all
     * three fields, so stale tags from a previous source get overwritten.
     */
    private Runnable mId3Info = new Runnable() {
        @Override
        public void run() {
            try {
                if (DataMain.sAppId == 8) {
                    id3Cmd((byte) 0, DataMain.sId3Title);
                    id3Cmd((byte) 1, DataMain.sId3Album);
                    id3Cmd((byte) 2, DataMain.sId3Artist);
                } else {
                    id3Cmd((byte) 0, "Unknow");
                    id3Cmd((byte) 1, "Unknow");
                    id3Cmd((byte) 2, "Unknow");
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Builds frame 0x70 with length byte = 1 + payload bytes, followed by the sub-command and the
     * text. A null string becomes the placeholder text.
     */
    private void id3Cmd(byte nCmd, String strId3) throws UnsupportedEncodingException {

        int nLen;
        // For ids 162 and 163, the text is cut to 28 characters and encoded as Windows-936. The
        // byte count then replaces the character count, because one character may take more than
        // one byte.
        if (DataCanbus.sCanbusId_H == 163 || DataCanbus.sCanbusId_H == 162) {
            if (strId3 == null) {
                strId3 = "Unknow";
            }
            nLen = strId3.length();
            if (nLen > 28)
                nLen = 28;
            byte[] datastr = strId3.substring(0, nLen).getBytes("Windows-936");
            nLen = datastr.length;
            // Example: "Hello" gives 5 bytes, an array of 9 entries and a length byte of 6.
            int[] CarBuffer = new int[4 + nLen];
            CarBuffer[0] = 0xe3;
            CarBuffer[1] = 0x70;
            CarBuffer[2] = 1 + nLen;
            CarBuffer[3] = nCmd;// 0-title;1 album; 2 artist
            for (int i = 0; i < nLen; i++) {
                CarBuffer[4 + i] = datastr[i];
            }
            ToolkitDev.writeMcu(CarBuffer);
        } else {
            if (strId3 == null) {
                strId3 = "Unknow";
            }
            nLen = strId3.length();
            // For other ids, the text is cut to 14 characters, each written as two bytes with the
            // low byte first. For example, "AB" gives payload 0x41, 0x00, 0x42, 0x00 and a length
            // byte of 5.
            if (nLen > 14)
                nLen = 14;
            int[] CarBuffer = new int[4 + nLen * 2];
            CarBuffer[0] = 0xe3;
            CarBuffer[1] = 0x70;
            CarBuffer[2] = 1 + nLen * 2;
            CarBuffer[3] = nCmd;// 0-title;1 album; 2 artist
            for (int i = 0; i < nLen; i++) {
                int unicode = strId3.codePointAt(i);
                CarBuffer[5 + i * 2] = (unicode >> 8) & 0xFF;
                CarBuffer[4 + i * 2] = unicode & 0xFF;
            }
            ToolkitDev.writeMcu(CarBuffer);
        }
    }

    /**
     * Wraps the static CarDisNormal so that it can be registered for notify events.
     */
    private Runnable mCarDisNormal = new Runnable() {

        @Override
        public void run() {
            CarDisNormal();
        }
    };

    /**
     * Builds source frame 0x85 with three data bytes: a source code and, for radio, the frequency
     * as two bytes. The method is public and static, so it can be called without an instance.
     */
    public static void CarDisNormal() {
        int[] CarBuffer1 = new int[6];
        CarBuffer1[0] = 0xE3;
        CarBuffer1[1] = 0x85;
        CarBuffer1[2] = 3;// len
        switch (DataMain.sAppId) {
            case 1:
                // Bands 65536 to 65538 send source 2 with the frequency divided by 10. For
                // example, 10150 becomes 1015 = 0x03F7, sent as 0x03 then 0xF7.
                if (DataRadio.sBand == 65536 || DataRadio.sBand == 65537
                        || DataRadio.sBand == 65538) {
                    CarBuffer1[3] = 2;
                    CarBuffer1[4] = (DataRadio.sFreq / 10 >> 8) & 0xff;//频率的高8位
                    CarBuffer1[5] = (DataRadio.sFreq / 10) & 0xff;//频率的1~8位
                } else if (DataRadio.sBand == 0 || DataRadio.sBand == 1) {
                    CarBuffer1[3] = 1;
                    CarBuffer1[4] = (DataRadio.sFreq >> 8) & 0xff;
                    CarBuffer1[5] = DataRadio.sFreq & 0xff;
                }
                break;
            case 3:
                CarBuffer1[3] = 4;
                break;
            default:
                CarBuffer1[3] = 3;
                break;
        }
        // This check comes last so that ACC off overrides whatever source was chosen above.
        if (DataMain.sAccOn == 0) {
            CarBuffer1[3] = 0;
        }
        ToolkitDev.writeMcu(CarBuffer1);
    }

    /**
     * Builds phone frame 0x71 with the layout state, name length, name, number length, number; the
     * length byte is 3 plus the text bytes. Null strings become empty strings, which send
     * zero-length fields.
     */
    private void PhoneCmd(int state, String strname, String strnum) throws UnsupportedEncodingException {
        int nnamelen, nnumlen;
        // In the Windows-936 branch, both names are cut to 28 characters, and the length fields
        // hold the encoded byte counts.
        if (DataCanbus.sCanbusId_H == 163 || DataCanbus.sCanbusId_H == 162) {
            if (strname == null) {
                strname = "";
            }
            if (strnum == null) {
                strnum = "";
            }
            nnamelen = strname.length();
            if (nnamelen > 28)
                nnamelen = 28;
            byte[] numsname = strname.substring(0, nnamelen).getBytes("Windows-936");
            nnamelen = numsname.length;

            nnumlen = strnum.length();
            if (nnumlen > 28)
                nnumlen = 28;
            byte[] numsnum = strnum.substring(0, nnumlen).getBytes("Windows-936");
            nnumlen = numsnum.length;
            int[] CarBuffer = new int[6 + nnamelen + nnumlen];
            CarBuffer[0] = 0xe3;
            CarBuffer[1] = 0x71;
            CarBuffer[2] = 3 + nnamelen + nnumlen;
            CarBuffer[3] = state;
            CarBuffer[4] = nnamelen;
            for (int i = 0; i < nnamelen; i++) {
                CarBuffer[5 + i] = numsname[i];
            }
            CarBuffer[5 + nnamelen] = nnumlen;
            for (int j = 0; j < nnumlen; j++) {
                CarBuffer[6 + nnamelen + j] = numsnum[j];
            }
            ToolkitDev.writeMcu(CarBuffer);
        } else {
            if (strname == null) {
                strname = "";
            }
            if (strnum == null) {
                strnum = "";
            }
            // In the two-byte branch, both names are cut to 14 characters, and the length fields
            // hold character counts. For example, name "Li" and number "12" give 14 entries, a
            // length byte of 11, a 2 at index 4 and a 2 at index 9.
            nnamelen = strname.length();
            if (nnamelen > 14)
                nnamelen = 14;
            nnumlen = strnum.length();
            if (nnumlen > 14)
                nnumlen = 14;
            int[] CarBuffer = new int[6 + nnamelen * 2 + nnumlen * 2];
            CarBuffer[0] = 0xe3;
            CarBuffer[1] = 0x71;
            CarBuffer[2] = 3 + nnamelen * 2 + nnumlen * 2;
            CarBuffer[3] = state;
            CarBuffer[4] = nnamelen;
            for (int i = 0; i < nnamelen; i++) {
                int unicode = strname.codePointAt(i);
                CarBuffer[5 + i * 2] = unicode & 0xFF;
                CarBuffer[6 + i * 2] = (unicode >> 8) & 0xFF;
            }
            CarBuffer[5 + nnamelen * 2] = nnumlen;
            for (int j = 0; j < nnumlen; j++) {
                int unicode = strnum.codePointAt(j);
                CarBuffer[7 + j * 2 + nnamelen * 2] = (unicode >> 8) & 0xFF;
                CarBuffer[6 + j * 2 + nnamelen * 2] = unicode & 0xFF;
            }
            ToolkitDev.writeMcu(CarBuffer);
        }
    }

    /**
     * Holds the minute, counted from the epoch, of the last clock frame sent. Starting at -1
     * forces a send on the first tick.
     */
    private long mLastMillis = -1L;

    /**
     * Runs on every second tick and sends clock frame 0x84 only when the current minute differs
     * from mLastMillis.
     */
    private Runnable mSendTime = new Runnable() {

        @Override
        public void run() {
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();
            long currMillis = t.toMillis(false) / (1000 * 60);
            if (mLastMillis != currMillis) {
                mLastMillis = currMillis;
                // The year is sent as an offset from 2000. The month is incremented because Time
                // numbers months from 0.
                byte year = (byte) (t.year - 2000);
                byte month = (byte) (t.month + 1);
                byte day = (byte) t.monthDay;
                byte hour = (byte) t.hour;
                byte minute = (byte) t.minute;
                ToolkitDev.writeMcu(0xe3, 0x84, 5, year, month, day, hour, minute);
            }
        }
    };

    /**
     * Reads data[start] as the command byte. Each case first checks with hasBytes that every index
     * it reads exists, and it skips the frame if not, so short frames update nothing.
     */
    @Override
    public void onHandle(byte[] data, int start, int length) {
        if (!hasBytes(data, start, 1)) {
            return;
        }
        switch (data[start]) {
            case 0x53:
                // Needs indices up to start+12. Bytes 2 to 10 are forwarded whole, and bytes 11
                // and 12 are split into the bit fields named by the codes.
                if (!hasBytes(data, start, 13)) {
                    break;
                }
                HandlerCanbus.update(U_CARINF_D53_D0_B70, new int[]{(data[start + 2] & 0xff)});
                HandlerCanbus.update(U_CARINF_D53_D1_B70, new int[]{(data[start + 3] & 0xff)});
                HandlerCanbus.update(U_CARINF_D53_D2_B70, new int[]{(data[start + 4] & 0xff)});
                HandlerCanbus.update(U_CARINF_D53_D3_B70, new int[]{(data[start + 5] & 0xff)});
                HandlerCanbus.update(U_CARINF_D53_D4_B70, new int[]{(data[start + 6] & 0xff)});
                HandlerCanbus.update(U_CARINF_D53_D5_B70, new int[]{(data[start + 7] & 0xff)});
                HandlerCanbus.update(U_CARINF_D53_D6_B70, new int[]{(data[start + 8] & 0xff)});
                HandlerCanbus.update(U_CARINF_D53_D7_B70, new int[]{(data[start + 9] & 0xff)});
                HandlerCanbus.update(U_CARINF_D53_D8_B70, new int[]{(data[start + 10] & 0xff)});
                HandlerCanbus.update(U_CARINF_D53_D9_B30, new int[]{(data[start + 11] >> 0 & 0xf)});
                HandlerCanbus.update(U_CARINF_D53_D9_B4, new int[]{(data[start + 11] >> 4 & 0x1)});
                HandlerCanbus.update(U_CARINF_D53_D9_B5, new int[]{(data[start + 11] >> 5 & 0x1)});
                HandlerCanbus.update(U_CARINF_D53_D9_B76, new int[]{(data[start + 11] >> 6 & 0x3)});
                HandlerCanbus.update(U_CARINF_D53_D10_B20, new int[]{(data[start + 12] >> 0 & 0x7)});
                HandlerCanbus.update(U_CARINF_D53_D10_B3, new int[]{(data[start + 12] >> 3 & 0x1)});
                HandlerCanbus.update(U_CARINF_D53_D10_B4, new int[]{(data[start + 12] >> 4 & 0x1)});
                HandlerCanbus.update(U_CARINF_D53_D10_B65, new int[]{(data[start + 12] >> 5 & 0x3)});
                break;
            case 0x1d://前雷达
                if (!hasBytes(data, start, 6)) {
                    break;
                }
                int pp = data[start + 2] & 0xff;
                int qq = data[start + 3] & 0xff;
                int rr = data[start + 4] & 0xff;
                int ss = data[start + 5] & 0xff;
                // All four sensors at 0 hides the radar view. Otherwise the view is shown only
                // when some value differs from the last frame and the reverse flag is 0, and the
                // one-second radar tick is started.
                if (pp == 0 && qq == 0 && rr == 0 && ss == 0) {
                    HandlerMain.radar(0);
                } else {
                    if ((Type1Xp1Data.RadarFl != pp || Type1Xp1Data.RadarFml != qq || Type1Xp1Data.RadarFmr != rr || Type1Xp1Data.RadarFr != ss) && DataMain.sHostBackcar == 0) {
                        HandlerMain.radar(1);
                        Type1Xp1Data.radarnum = 4;
                        HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
                    }
                }
                // The values are stored after the comparison, so the next frame is compared with
                // this one.
                Type1Xp1Data.RadarFl = pp;
                Type1Xp1Data.RadarFml = qq;
                Type1Xp1Data.RadarFmr = rr;
                Type1Xp1Data.RadarFr = ss;
                //左
                HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance34(data[start + 2] & 0xff));
                //中（左）
                HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance34(data[start + 3] & 0xff));
                //中（右）
                HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance34(data[start + 4] & 0xff));
                //右
                HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance34(data[start + 5] & 0xff));
                break;
            // Rear values only update the distances. Showing and hiding the view is driven by the
            // front frame alone.
            case 0x1e://后雷达
                if (!hasBytes(data, start, 6)) {
                    break;
                }
                //左
                HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance34(data[start + 2] & 0xff));
                //中
                HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance34(data[start + 3] & 0xff));
                //中右
                HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance34(data[start + 4] & 0xff));
                //右
                HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance34(data[start + 5] & 0xff));
                break;
            case 0x20://按键
                if (!hasBytes(data, start, 4)) {
                    break;
                }
                // m1 is the key code, and m2 is 1 for a press or 0 for a release. Other values of
                // m2 are ignored.
                byte m1 = data[start + 2];
                byte m2 = data[start + 3];
                int i;
                CanKey = m1 & 0xff;
                // The loop leaves i at the table length when the code is not found, which the
                // press branch checks. For example, code 0x17 stops at i = 8 and sends
                // keyEvent(12, 0), and the next release sends keyEvent(12, 1).
                for (i = 0; i < KeyCanKeyTable.length; i++) {
                    if (CanKey == KeyCanKeyTable[i][0]) {
                        if (CanKey != 0) {
                            TemCanKey = i;
                        }
                        break;
                    }
                }
                if ((m2 & 0xff) == 0x01) {
                    if (i < KeyCanKeyTable.length) {
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                    }
                } else if ((m2 & 0xff) == 0x00) {
                    if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xff) {
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                    }
                    TemCanKey = 0xff;
                }
                break;
            case 0x24:
                if (!hasBytes(data, start, 3)) {
                    break;
                }
                // Door bits 6 and 7 map to codes 1 and 2, swapped when the driver sits on the
                // right. Bits 4, 5, 3 and 0 go to codes 3, 4, 5 and 0.
                if (DataCanbus.sDriverOnRight == 0) {
                    HandlerCanbus.update(1, new int[]{data[start + 2] >> 6 & 0x01});
                    HandlerCanbus.update(2, new int[]{data[start + 2] >> 7 & 0x01});
                } else {
                    HandlerCanbus.update(1, new int[]{data[start + 2] >> 7 & 0x01});
                    HandlerCanbus.update(2, new int[]{data[start + 2] >> 6 & 0x01});
                }
                HandlerCanbus.update(3, new int[]{data[start + 2] >> 4 & 0x01});
                HandlerCanbus.update(4, new int[]{data[start + 2] >> 5 & 0x01});
                HandlerCanbus.update(5, new int[]{data[start + 2] >> 3 & 0x01});
                HandlerCanbus.update(0, new int[]{data[start + 2] >> 0 & 0x01});
                break;
            case 0x29:
                if (!hasBytes(data, start, 4)) {
                    break;
                }
                // When bit 7 of byte 3 is set, byte 2 and the low nibble of byte 3 go straight to
                // HandguijNew2.
                if ((data[start + 3] & 0x80) != 0) {
                    HandlerCanbus.HandguijNew2(data[start + 2], data[start + 3] & 0x0f, 0, 360);
                } else {
                    // Otherwise a 12-bit value is formed and subtracted from 4096. For example,
                    // bytes 0x10 and 0x00 give m = 16, then 4080 = 0xFF0, passed as low byte 0xF0
                    // and high nibble 0x0F.
                    int m = (data[start + 3] << 8) & 0x0f00 | data[start + 2] & 0xff;
                    m = 4096 - m;
                    HandlerCanbus.HandguijNew(m & 0XFF, (m >> 8) & 0x0f, true, 360);
                }
                break;
            case 0x55:
                if (!hasBytes(data, start, 8)) {
                    break;
                }
                int lefttemp = data[start + 2] & 0XFF;
                int righttemp = data[start + 3] & 0XFF;
                // When the system property is true, the left and right temperature bytes are
                // swapped.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    lefttemp = data[start + 3] & 0xff;
                    righttemp = data[start + 2] & 0xff;
                }
                // Raw 0x10 is reported as -2 and 0x50 as -3. Any other value is passed through
                // unchanged.
                switch (lefttemp) {
                    case 0x10:
                        HandlerCanbus.update(27, new int[]{-2});
                        break;
                    case 0x50:
                        HandlerCanbus.update(27, new int[]{-3});
                        break;
                    default:
                        HandlerCanbus.update(27, new int[]{lefttemp});
                        break;
                }

                switch (righttemp) {
                    case 0x10:
                        HandlerCanbus.update(28, new int[]{-2});
                        break;
                    case 0x50:
                        HandlerCanbus.update(28, new int[]{-3});
                        break;
                    default:
                        HandlerCanbus.update(28, new int[]{righttemp});
                        break;
                }

                HandlerCanbus.update(21, new int[]{(data[start + 4] >> 0 & 0x0f)});
                // The high nibble of byte 4 selects a combination of window, body and foot flags.
                // Values 0 and 8 to 15 clear all three.
                int facemode = (data[start + 4] >> 4) & 0xF;
                int win = 0;
                int body = 0;
                int foot = 0;
                switch (facemode) {
                    case 1:
                        body = 1;
                        break;
                    case 2:
                        body = 1;
                        foot = 1;
                        break;
                    case 3:
                        foot = 1;
                        break;
                    case 4:
                        win = 1;
                        foot = 1;
                        break;
                    case 5:
                        body = 1;
                        win = 1;
                        break;
                    case 6:
                        win = 1;
                        break;
                    case 7:
                        win = 1;
                        body = 1;
                        foot = 1;
                        break;
                    default:
                        break;
                }

                HandlerCanbus.update(18, new int[]{win});
                HandlerCanbus.update(19, new int[]{body});
                HandlerCanbus.update(20, new int[]{foot});
                HandlerCanbus.update(29, new int[]{data[start + 5] >> 0 & 0x03});
                HandlerCanbus.update(30, new int[]{data[start + 5] >> 4 & 0x03});

                // Bits 0 to 4 and 6 to 7 of byte 6 go to separate codes. cmdAirToCanbus reads
                // codes 11, 12, 16 and 65 back from DATA.
                HandlerCanbus.update(13, new int[]{data[start + 6] >> 0 & 0x01});
                HandlerCanbus.update(11, new int[]{data[start + 6] >> 1 & 0x01});
                HandlerCanbus.update(62, new int[]{data[start + 6] >> 2 & 0x01});
                HandlerCanbus.update(12, new int[]{data[start + 6] >> 3 & 0x01});
                HandlerCanbus.update(53, new int[]{data[start + 6] >> 4 & 0x01});
                HandlerCanbus.update(16, new int[]{data[start + 6] >> 6 & 0x01});
                HandlerCanbus.update(65, new int[]{data[start + 6] >> 7 & 0x01});

                int outTmp = data[start + 7] & 0xff;

                // 0xff sends 0. Any other value is multiplied by 10 and offset by 600, so 0x20 =
                // 32 gives 920.
                if (outTmp == 0xff) {
                    HandlerMain.tempOut(0);
                } else {
                    HandlerMain.tempOut(outTmp * 10 + (60 * 10));
                }
                break;
            case 0x30://canbus version
                if (!hasBytes(data, start, 2)) {
                    break;
                }
                // Byte 1 gives the version length, capped to the bytes actually present. hasBytes
                // ensured start+2 fits, so the cap is never negative.
                int verLen = data[start + 1] & 0xff;
                if (verLen > data.length - (start + 2)) {
                    verLen = data.length - (start + 2);
                }
                String bb = new String(data, start + 2, verLen);
                HandlerCanbus.canbusVer(bb);
                break;
        }
    }

    /**
     * Returns true when indices start to start+count-1 all exist. For example, a length of 6 with
     * start 0 and count 6 passes, and count 7 fails.
     */
    private static boolean hasBytes(byte[] data, int start, int count) {
        return data != null && start >= 0 && start <= data.length - count;
    }

    /**
     * values[0] selects the control and values[1] the wanted state. Most on/off cases compare the
     * wanted state with the last state reported in DATA, and send a command only when the two
     * differ. Codes without a case do nothing.
     */
    @Override
    public void cmdAirToCanbus(int[] values) {
        if (values == null) {
            return;
        }
        if (values.length < 2) {
            return;
        }
        int code_cmd = values[0];
        switch (code_cmd) {
            case 33:
                if (values[1] != 0) {
                    // DATA[21] comes from the low nibble of byte 4 of frame 0x55. Turning on sends
                    // 0x14 only when it is 0, and turning off sends 0x01 only when it is nonzero.
                    if (DataCanbus.DATA[21] == 0) {
                        ControlAir(0x14);
                    }
                } else {
                    if (DataCanbus.DATA[21] != 0) {
                        ControlAir(0x1);
                    }
                }
                break;
            case 34:
                if (values[1] != 0) {
                    // The same command is sent for both on and off, so it acts as a toggle. It is
                    // sent only when DATA[11] shows the opposite of the wanted state.
                    if (DataCanbus.DATA[11] == 0) {
                        ControlAir(0x10);
                    }
                } else {
                    if (DataCanbus.DATA[11] == 1) {
                        ControlAir(0x10);
                    }
                }
                break;
            case 36:
                if (values[1] != 0) {
                    if (DataCanbus.DATA[65] == 0) {
                        ControlAir(0x26);
                    }
                } else {
                    if (DataCanbus.DATA[65] == 1) {
                        ControlAir(0x26);
                    }
                }
                break;
            case 37:
                if (values[1] != 0) {
                    if (DataCanbus.DATA[16] == 0) {
                        ControlAir(4);
                    }
                } else {
                    if (DataCanbus.DATA[16] == 1) {
                        ControlAir(4);
                    }
                }
                break;
            case 38:
                if (values[1] != 0) {
                    if (DataCanbus.DATA[12] == 0) {
                        ControlAir(0x23);
                    }
                } else {
                    if (DataCanbus.DATA[12] == 1) {
                        ControlAir(0x23);
                    }
                }
                break;
            case 39:
                // Only -2 (sends 0x15) and -1 (sends 0x14) are handled. Other values send nothing.
                switch (values[1]) {
                    case -2:
                        ControlAir(0x15);
                        break;
                    case -1:
                        ControlAir(0x14);
                        break;
                }
                break;
            case 41:
                // These two codes send a different command for each direction, without checking
                // the current state.
                if (values[1] != 0) {
                    ControlAir(0x09);
                } else {
                    ControlAir(0x0A);
                }
                break;
            case 42:
                if (values[1] != 0) {
                    ControlAir(0x0b);
                } else {
                    ControlAir(0x0c);
                }
                break;
            case 67:
                // Values 2 to 5 are sent as 0 to 3 in frame 0x86. Other values send nothing.
                switch (values[1]) {
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        ToolkitDev.writeMcu(0xe3, 0x86, 1, values[1] - 2);
                        break;
                }
                break;
        }
    }

    /**
     * Always returns null, so callers get no object from this module.
     */
    @Override
    public ModuleObject get(int updateCode, int[] ints, float[] values, String[] strings)
            throws RemoteException {
        return null;
    }

    /**
     * Alternates between 0 and 1. Starting at -1 makes the first ControlAir call use 0.
     */
    int count = -1;

    /**
     * Sends air frame 0x33 with the command, a marker byte and two zero bytes. The marker
     * alternates, with 0x22 on the first call, 0xcc on the second and 0x22 on the third.
     */
    private void ControlAir(int cmd) {
        count = (count + 1) % 2;
        byte v = (byte) cmd;

        ToolkitDev.writeMcu(new int[]{0xE3, 0x33, 4, v, (count == 0 ? 0x22 : 0xcc), 0, 0});
    }

    @Override
    public void cmd(int what, int[] ints, float[] values, String[] strings)
            throws RemoteException {
        // what 0 and what 1 need at least two entries in ints, and what 2 needs one. Only 1005
        // checks the array before indexing it.
        if (what == 0) {
            ToolkitDev.writeMcu(0xe3, 0x83, 0x2, ints[0], ints[1]);
        } else if (what == 1) {
            ToolkitDev.writeMcu(0xe3, 0x90, 0x2, ints[0], ints[1]);
        } else if (what == 2) {
            ControlAir(ints[0]);
        } else if (what == 1003) {
            ObjApp.getMsgView().msg(LogType.CANBUS, "C_CHANGE_PANORAMA  ==== " + ints[0]);
            // The panorama request always sends sub-command 4 on frame 0x86, whatever ints[0]
            // holds.
            ToolkitDev.writeMcu(0xe3, 0x86, 0x01, 0x04);
        } else if (what == 1005) {
            ObjApp.getMsgView().msg(LogType.CANBUS, "C_CAMERA_MODE  ==== " + ints[0]);
            if (ints != null && ints.length >= 1) {
                // The camera mode is stored under code 1013 before it is sent on frame 0x86.
                HandlerCanbus.update(1013, new int[]{ints[0]});

                ToolkitDev.writeMcu(0xe3, 0x86, 0x01, ints[0]);
            }
        }
    }

    /**
     * Pushes the current DATA value to the new callback at once, so it does not wait for the next
     * frame. Codes outside 0 to U_CNT_MAX-1 get no initial value.
     */
    @Override
    public void register(IModuleCallback cb, int updateCode, int updateType) throws RemoteException {
        if (updateCode >= 0 && updateCode < U_CNT_MAX) {
            ModuleCallbackList.update(cb, updateCode, new int[]{DataCanbus.DATA[updateCode]});
        }
    }
}
