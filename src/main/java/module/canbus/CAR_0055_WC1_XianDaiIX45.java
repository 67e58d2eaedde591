/*
 * Decodes CAN frames for one car model and drives its instrument-cluster text line and its factory
 * amplifier. onHandle stores amplifier settings reported in 0xA6 frames into the mCar fields, and
 * publishes climate state from 0x31 frames to HandlerCanbus slots and the outside temperature to
 * HandlerMain. When analysis is done by the server, in() registers a one-second tick that redraws
 * a 15-byte cluster text frame, and for car id 2 a 100 ms tick that compares the mDst targets with
 * the mCar reported values. Where they differ, the tick hands the target to a per-command
 * CarAmpReg, which coalesces values and writes them to the MCU after a delay. init() must fill
 * REG_ARRAY before any amplifier write; until then controlCarAmp drops every value.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.dvd.DataDvd;
import module.main.DataMain;
import module.main.HandlerMain;
import module.radio.DataRadio;
import module.radio.EventRadio;
import module.sound.DataSound;
import module.sound.EventSound;
import module.tv.DataTv;

import util.ConcurrentSparseArray;
import util.HandlerNotRemove;
import util.ModuleCallbackList;
import util.ToolkitMath;

public class CAR_0055_WC1_XianDaiIX45 extends CanbusBase {

    /**
     * Upper bound for the keys accepted by register; keys from 0 to 97 are answered, anything else
     * is ignored.
     */
    public static final int U_CNT_MAX = 98;

    /**
     * data[id+1] is the frame type and the payload bytes follow it; each case reads fixed offsets
     * from id+2 onward.
     */
    @Override
    public void onHandle(byte[] data, int id, int len) {
        switch(data[id+1]) {
            case (byte) 0xA6:
                if( DataCanbus.isAnalysisByServer()) {
                    // Payload order is volume, balance, fade, bass, mid, treble; note that b_id2
                    // feeds balance and b_id3 feeds fade.
                    byte b_id1 = data[id+1 + 1];
                    byte b_id2 = data[id+1 + 2];
                    byte b_id3 = data[id+1 + 3];
                    byte b_id4 = data[id+1 + 4];
                    byte b_id5 = data[id+1 + 5];
                    byte b_id6 = data[id+1 + 6];

                    // Clamping keeps the reported values inside the ranges of the lookup tables
                    // (0..45 for volume, 6..26 for the others), so CONTROL_CAR_AMP compares them
                    // like for like with the mDst targets.
                    mCarVol   =           ToolkitMath.clamp(b_id1 & 0xff,		0, 45);
                    mCarFad   =           ToolkitMath.clamp(b_id3 & 0xff, 		6, 26);
                    mCarBal   =           ToolkitMath.clamp(b_id2 & 0xff, 		6, 26);
                    mCarBass  =           ToolkitMath.clamp(b_id4 & 0xff, 		6, 26);
                    mCarSenor =           ToolkitMath.clamp(b_id5 & 0xff, 		6, 26);
                    mCarTreble =           ToolkitMath.clamp(b_id6 & 0xff, 		6, 26);
                }
                break;

            case 0x31:{//climate status and outside temperature
                byte b_id1 = data[id + 1 + 1];
                byte b_id5 = data[id + 1 + 5];
                byte b_id6 = data[id + 1 + 6];

                // Single status bits of the first payload byte go to slots 16, 10, 13 and 14, and
                // the two low bits go to slot 11 (0..3); for example 0xC5 gives 1, 1, 0, 1 and 1.
                HandlerCanbus.update(16, new int[] {  (b_id1 >> 7) & 0x01});
                HandlerCanbus.update(10, new int[] {  (b_id1 >> 6) & 0x01});
                HandlerCanbus.update(13, new int[] {  (b_id1 >> 3) & 0x01});
                HandlerCanbus.update(14, new int[] {  (b_id1 >> 2) & 0x01});
                HandlerCanbus.update(11, new int[] {  (b_id1 >> 0) & 0x03});

                // Decodes the airflow code into three on/off flags; for example 0x05 sets foot and
                // body, while any code not listed leaves all three at 0.
                int win = 0, body = 0, foot = 0;
                switch (b_id5) {
                    case (byte) 0x03:
                        foot = 1;
                        break;

                    case (byte) 0x05:
                        foot = 1;
                        body = 1;
                        break;

                    case (byte) 0x06:
                        body = 1;
                        break;

                    case (byte) 0x02:
                        win = 1;
                        break;

                    case (byte) 0x0C:
                        win = 1;
                        foot = 1;
                        break;
                }
                HandlerCanbus.update(18, new int[] {  win});
                HandlerCanbus.update(19, new int[] {  body});
                HandlerCanbus.update(20, new int[] {  foot});
                // b_id6 is passed as a signed byte, so raw values 0x80..0xFF arrive as negative
                // numbers.
                HandlerCanbus.update(21, new int[] {  b_id6});

                // The two temperature bytes sit at id+8 and id+9 and go to slots 27 and 28; a
                // persisted boolean system property swaps which byte feeds which slot.
                byte b_id9 = data[id + 7 + 1];
                byte b_id10 = data[id + 8 + 1];
                if(SystemProperties.getBoolean("persist.fyt.reversetemp", false)){
                    b_id9 = data[id + 8 + 1];
                    b_id10 = data[id + 7 + 1];
                }
                // Raw 0xFE is forwarded as the signed value -2 and raw 0xFF as -3 (the signed form
                // of 0xFD); every other raw value is sent as unsigned 0..253.
                if(b_id9 == (byte)0xFE){
                    HandlerCanbus.update(27,  new int[]{(byte)0xFE});
                }else if(b_id9 == (byte)0xFF){
                    HandlerCanbus.update(27,  new int[]{(byte)0xFD});
                }else {
                    HandlerCanbus.update(27,  new int[]{b_id9&0xFF});
                }

                if(b_id10 == (byte)0xFE){
                    HandlerCanbus.update(28,  new int[]{(byte)0xFE});
                }else if(b_id10 == (byte)0xFF){
                    HandlerCanbus.update(28,  new int[]{(byte)0xFD});
                }else {
                    HandlerCanbus.update(28,  new int[]{b_id10&0xFF});
                }

                if( DataCanbus.isAnalysisByServer()) {
                    // For a raw byte n, (n/2)*10 + (n%2)*5 equals 5n, so both branches give 5n +
                    // 600; for example n = 90 gives 1050.
                    int outtemp = data[id + 12 + 1] & 0xFF;
                    if (outtemp >= 80) {
                        outtemp = (outtemp / 2) * 10 + (outtemp % 2) * 5 - 400+1000;
                    } else {
                        outtemp = 1000 - (400 - ((outtemp / 2) * 10 + (outtemp % 2) * 5));
                    }
                    // Raw 0 yields exactly 600 and is therefore never passed to tempOut; every
                    // other raw value is.
                    if(outtemp > 600) {
                        HandlerMain.tempOut(outtemp);
                    }
                }
            }
            break;
        }
    }


    // maps the current app to the source id shown on the instrument cluster
    static byte CarDisSourceIdGet()
    {
        // Stays 0 for any app id without a case, for example 9.
        byte sourceid = 0;
        switch(DataMain.sAppId)
        {
            case 0:
                sourceid = 0x09;
                break;

            case 1:
            {
                // Bands offset by 0x10000 (0, 1, 2) map to ids 1..3, and plain bands 0 and 1 map
                // to ids 4 and 5; any other band leaves the id at 0.
                if((DataRadio.sBand - 0x10000) == 0)
                    sourceid = (byte) 0x01;
                else if((1 == DataRadio.sBand - 0x10000))
                    sourceid = 0x02;
                else if((2 == DataRadio.sBand - 0x10000))
                    sourceid = 0x03;
                else if((0 == DataRadio.sBand))
                    sourceid = 0x04;
                else if((1 == DataRadio.sBand))
                    sourceid = 0x05;
                break;
            }

            case 2:
                sourceid = 0x0a;
                break;

            case 3:
                sourceid = 0x0a;
                break;

            case 4:
                if(DataDvd.sDeviceType == 1)
                {
                    sourceid = 0x07;
                }
                else if(DataDvd.sDeviceType == 2)
                {
                    sourceid = 0x0e;
                }
                else if(DataDvd.sDeviceType == 3)
                {
                    sourceid = 0x0d;
                }
                break;

            case 5:
                sourceid = 0x0c;
                break;

            case 6:
                sourceid = 0x08;
                break;

            case 7:
                sourceid = 0x0b;
                break;

            case 8:
                sourceid = 0x0d;
                break;

            case 10:
                sourceid = 0x0d;
                break;
        }
        // Checked last so the back-car state overrides whatever id the app selected.
        if(DataMain.sHostBackcar == 1)
        {
            sourceid = 0x10;
        }
        return sourceid;
    }


    /**
     * Builds the cluster text frame for the current source and sends it with the 0xE3 prefix;
     * positions a case does not fill stay 0x20 (ASCII space), which blanks the rest of the line.
     */
    static void CarDisNormal() {
        int[] buff = new int[15];
        int i;
        for (i = 0; i < buff.length; i++) {
            buff[i] = 0x20;
        }

        // Positions 0 and 1 are a fixed header, and position 2 carries the source id.
        buff[0] = 0x0D;

        buff[1] = 0xD2;
        //索引2,Sub ID
        buff[2] = CarDisSourceIdGet();

        switch (DataMain.sAppId) {

            case 1:
            {
                //索引3~10,数据
                if (DataRadio.sBand - 0x10000 == 0
                        || 1 == DataRadio.sBand - 0x10000
                        || 2 == DataRadio.sBand - 0x10000) {
                    // FM-style bands print sFreq as five digits with a point before the last two,
                    // blanking a leading zero: 9810 gives " 98.10Mhz".
                    buff[3] = DataRadio.sFreq / 10000 == 0 ? (DataRadio.sFreq / 10000 + 0x20) : (DataRadio.sFreq / 10000 + 0x30);
                    buff[4] = (DataRadio.sFreq % 10000) / 1000 + 0x30;
                    buff[5] = (DataRadio.sFreq % 1000) / 100 + 0x30;
                    buff[6] = '.';
                    buff[7] = (DataRadio.sFreq % 100) / 10 + 0x30;
                    buff[8] = (DataRadio.sFreq % 10) + 0x30;
                    buff[9] = 'M';
                    buff[10] = 'h';
                    buff[11] = 'z';
                } else {
                    // Other bands print up to five digits with up to two leading zeros blanked:
                    // 531 gives "  531Khz".
                    buff[3] = DataRadio.sFreq / 10000 == 0 ? (DataRadio.sFreq / 10000 + 0x20) : (DataRadio.sFreq / 10000 + 0x30);
                    buff[4] = (DataRadio.sFreq % 10000) / 1000 == 0 ? ((DataRadio.sFreq % 10000) / 1000 + 0x20) : ((DataRadio.sFreq % 10000) / 1000 + 0x30);
                    buff[5] = (DataRadio.sFreq % 1000) / 100 + 0x30;
                    buff[6] = (DataRadio.sFreq % 100) / 10 + 0x30;
                    buff[7] = (DataRadio.sFreq % 10) + 0x30;
                    buff[8] = 'K';
                    buff[9] = 'h';
                    buff[10] = 'z';
                }

            }
            break;

            case 4:
            {
                // Nothing beyond the header is drawn while the total track count is 0.
                if (DataDvd.sTotalTrack != 0) {
                    buff[3] = 'T';
                    int temp16 = (DataDvd.sPlayTrack) % 10000;
                    // Both branches of each conditional add 0x30, so the track always shows four
                    // digits with leading zeros: track 12 at 125 s gives "T0012 02 05".
                    buff[4] = temp16 / 1000 == 0 ? (temp16 / 1000 + 0x30) : (temp16 / 1000 + 0x30);
                    buff[5] = temp16 % 1000 / 100 + 0x30;
                    buff[6] = temp16 % 100 / 10 == 0 ? temp16 % 100 / 10 + 0x30 : temp16 % 100 / 10 + 0x30;
                    buff[7] = temp16 % 10 + 0x30;

                    // Minutes are taken modulo 60, so hours are not shown in this layout.
                    temp16 = (DataDvd.sPlayTime) / 60 % 60;
                    buff[8] = ' ';
                    buff[9] = temp16 / 10 + 0x30;
                    buff[10] = temp16 % 10 + 0x30;

                    buff[11] = ' ';
                    temp16 = (DataDvd.sPlayTime) % 60;
                    buff[12] = temp16 / 10 + 0x30;
                    buff[13] = temp16 % 10 + 0x30;
                }
            }
            break;

            case 9:
            case 8:
            {
                if (DataMain.sTrackCnt != 0) {
                    // Layout is one hour digit, mm, ss, then a four-digit track: 3725 s and track
                    // 7 give "10205" followed by "0007".
                    int temp16 = (DataMain.sPlayTime) / 3600;
                    buff[3] = temp16 + 0x30;
                    buff[4] = (DataMain.sPlayTime) % 3600 / 60 / 10 + 0x30;
                    buff[5] = (DataMain.sPlayTime) % 3600 / 60 % 10 + 0x30;
                    buff[6] = (DataMain.sPlayTime) % 60 / 10 + 0x30;
                    buff[7] = (DataMain.sPlayTime) % 60 % 10 + 0x30;

                    temp16 = (DataMain.sTrack) % 10000;
                    buff[8] = temp16 / 1000 == 0 ? (temp16 / 1000 + 0x30) : (temp16 / 1000 + 0x30);
                    buff[9] = temp16 % 1000 / 100 + 0x30;
                    buff[10] = temp16 % 100 / 10 == 0 ? temp16 % 100 / 10 + 0x30 : temp16 % 100 / 10 + 0x30;
                    buff[11] = temp16 % 10 + 0x30;
                }
                break;
            }

            case 6:
            {
                //索引3~10,数据
                if (DataTv.sTvType == 1) {
                    // A channel below 10 leaves position 3 blank; the frequency divided by 100 is
                    // shown with a point before its last two digits, so channel 5 at 5525000 gives
                    // " 5-552.50Mhz".
                    if (DataTv.sChannel / 10 > 0) buff[3] = DataTv.sChannel / 10 + 0x30;
                    buff[4] = DataTv.sChannel % 10 + 0x30;
                    buff[5] = '-';
                    int charlong = DataTv.sFreq / 100;
                    if (charlong / 10000 > 0) buff[6] = charlong / 10000 + 0x30;

                    buff[7] = (charlong % 10000) / 1000 + 0x30;
                    buff[8] = (charlong % 1000) / 100 + 0x30;
                    buff[9] = '.';
                    buff[10] = (charlong % 100) / 10 + 0x30;
                    buff[11] = (charlong % 10) / 1 + 0x30;
                    buff[12] = 'M';
                    buff[13] = 'h';
                    buff[14] = 'z';
                }
            }
            break;

        }


        int len;

        // The frame is the 0xE3 prefix followed by the 15 text bytes; since data has 16 elements,
        // len is always 15.
        int[] data;
        data = new int[16];
        data[0] = 0xE3;
        if (data.length > 15)
            len = 15;
        else
            len = data.length;
        for (i = 0; i < len; i++) {
            //从索引1开始,赋值
            data[i+1] = (byte) (buff[i]);
        }
        ToolkitDev.writeMcu(data);
    }

    /**
     * Shows the volume or mute text on the cluster and holds it there by setting Vol_dis_cnt,
     * which makes mCarDisNormal skip its next redraws.
     */
    void CarDisVolume()
    {
        int i;
        int len = 15;
        int[] buff = new int[15];

        // With the one-second tick, the counter drops 4, 3, 2, 1, 0, and the normal text is
        // redrawn only on the call that reaches 0.
        Vol_dis_cnt = 4;

        for (i = 0; i < buff.length; i++) {
            buff[i] = 0x20;
        }

        buff[0] = 0x0D;

        buff[1] = 0xD2;
        //索引2,Sub ID
        buff[2] = CarDisSourceIdGet();

        //索引3~10,数据
        if (DataSound.sMuteSrc != 1 && DataSound.sVolDst != 0) {
            buff[3] = 'V';
            buff[4] = 'O';
            buff[5] = 'L';

            if (DataSound.sVolDst >= 10) {
                buff[7] = DataSound.sVolDst / 10 + 0x30;
            }

            buff[8] = DataSound.sVolDst % 10 + 0x30;
        } else {
            buff[3] = 'M';
            buff[4] = 'U';
            buff[5] = 'T';
            buff[6] = 'E';
        }

        int[] data;
        data = new int[16];
        data[0] = 0xE3;
        if (data.length > 15)
            len = 15;
        else
            len = data.length;
        for (i = 0; i < len; i++) {
            //从索引1开始,赋值
            data[i + 1] = (byte) (buff[i]);
        }
        ToolkitDev.writeMcu(data);

    }


    @Override
    public void in() {
        // The car variant is read from the upper 16 bits of the canbus id; only variant 2 has
        // amplifier control.
        int carId = (DataCanbus.sCanbusId >> 16) & 0xFFFF;
        switch(carId) {
            case 2:
                CANBUS_INFO.mExistDoor		 = 0;
                CANBUS_INFO.mExistAir		 = 1;
                CANBUS_INFO.mExistTempOut	 = 1;
                CANBUS_INFO.mExistCarVol	 = 1;
                CANBUS_INFO.mExistCarField	 = 1;
                CANBUS_INFO.mExistCarEq		 = 1;

                // The capability flags above are set first because eq2Ic and field2Ic inside
                // initAmp only update their targets when those flags are 1; init must also precede
                // the tick so that controlCarAmp finds its registers.
                if( DataCanbus.isAnalysisByServer()) {
                    init();
                    HandlerAnalysis.add100msTick(CONTROL_CAR_AMP);
                    initAmp();
                    EventSound.NE_VOL_SRC.addNotify(setVol2Ic, 1);
                }
                break;

            default:
                CANBUS_INFO.mExistDoor		= 0;
                CANBUS_INFO.mExistAir		= 1;
                CANBUS_INFO.mExistTempOut	= 1;
                CANBUS_INFO.mExistCarVol	= 0;
                CANBUS_INFO.mExistCarField	= 0;
                CANBUS_INFO.mExistCarEq		= 0;
                break;
        }

        if( DataCanbus.isAnalysisByServer()) {
            // Radio frequency and band notifications run the same runnable, so each one also
            // decrements Vol_dis_cnt and shortens how long the volume text is held.
            HandlerCanbus.addSecondTick(mCarDisNormal);
            EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormal, 1);
            EventRadio.NE_RADIO_BAND.addNotify(mCarDisNormal, 1);
        }

        // Sent on every entry, whatever the car variant or analysis mode.
        ToolkitDev.writeMcu(0xE3, 0x02, 0x24, 0x21, 0x09);

    }


    @Override
    public void out() {
        // Unregisters the ticks and notifications that in() registers in server-analysis mode.
        HandlerCanbus.removeSecondTick(mCarDisNormal);
        EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormal);
        EventRadio.NE_RADIO_BAND.removeNotify(mCarDisNormal);
        HandlerAnalysis.remove100msTick(CONTROL_CAR_AMP);
        EventSound.NE_VOL_SRC.removeNotify(setVol2Ic);
    }

    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings)
            throws RemoteException {
    }


    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings)
            throws RemoteException {
        // Always returns null for this car.
        return null;
    }

    @Override
    public void register(IModuleCallback callbackFun, int key, int value)
            throws RemoteException {
        // Answers a registration immediately with the current value stored for that key.
        if(key >= 0 && key < U_CNT_MAX) {
            ModuleCallbackList.update(callbackFun, key, new int[] { DataCanbus.DATA[key] });
        }
    }

    // ------------------------------CAR-SPECIAL---------------------------------------
    private final static int[] MAIN_CARVOL_TABLE = {
            0,
            2, 4, 6, 8, 10, 12, 14, 16, 18, 19,
            20, 21, 22, 23, 24, 25, 26, 27, 28, 29,
            30, 31, 32, 33, 34, 35, 36, 37, 38, 39,
            40, 41, 42, 43, 44, 45, };
    /**
     * Eleven steps from 6 to 26, indexed by an EQ gain halved; for example gain 10 gives index 5,
     * which is 16.
     */
    private final static int[] EQ_TABLE = {
            6, 8, 10, 13, 15, 16, 17, 19, 22, 24, 26, };
    /**
     * Seventeen steps from 6 to 26; index 8, the middle entry, is 16.
     */
    private final static int[] BALANCE_FADE_TABLE = {
            6, 7, 8, 9, 10, 12, 14, 15, 16,
            17, 18, 20, 22, 23, 24, 25, 26, };

    // ------------------------------callback---------------------------------------
    @Override
    public void vol2Ic(int vol) {
        if( DataCanbus.isAnalysisByServer() && CANBUS_INFO.mExistCarVol == 1) {
            // The table has 37 entries, so volumes are clamped to 36; steps of 2 up to index 9
            // (18), then steps of 1, so volume 10 maps to 19 and 36 maps to 45.
            mDstVol = MAIN_CARVOL_TABLE[ToolkitMath.clamp(vol, 0, 36)];
        }
    }

    /**
     * Hands the current target to the volume register; the actual write happens when that
     * register's delayed run fires.
     */
    private synchronized void setVol2Ic() {
        if (CANBUS_INFO.mExistCarVol != 0) {
            controlCarAmp(CAR_AMP_VOL, mDstVol);
        }
    }

    @Override
    public void eq2Ic(int[] data) {

        // The data argument is not read; the gains come from EQ_GAIN_SRC, which is why initAmp can
        // pass null.
        if( DataCanbus.isAnalysisByServer() && CANBUS_INFO.mExistCarEq == 1) {
            mDstBass = EQ_TABLE[ToolkitMath.clamp(DataSound.EQ_GAIN_SRC[0]>>1, 0, 10)];
            mDstSenor = EQ_TABLE[ToolkitMath.clamp(DataSound.EQ_GAIN_SRC[1]>>1, 0, 10)];
            mDstTreble = EQ_TABLE[ToolkitMath.clamp(DataSound.EQ_GAIN_SRC[2]>>1, 0, 10)];
        }
    }
    private synchronized void setBass2Car() {
        if(CANBUS_INFO.mExistCarEq != 0) {
            controlCarAmp(CAR_AMP_BASS, mDstBass);
        }
    }
    private synchronized void setSenor2Car() {
        if(CANBUS_INFO.mExistCarEq != 0) {
            controlCarAmp(CAR_AMP_MID, mDstSenor);
        }
    }
    private synchronized void setTre2Car() {
        if(CANBUS_INFO.mExistCarEq != 0) {
            controlCarAmp(CAR_AMP_TRE, mDstTreble);
        }
    }
    @Override
    public void field2Ic(int[] data) {

        if( DataCanbus.isAnalysisByServer() && CANBUS_INFO.mExistCarField == 1) {
            // The source fade and balance values index the table directly, clamped to 0..16.
            mDstFad = BALANCE_FADE_TABLE[ToolkitMath.clamp(DataSound.sFadeSrc, 0, 16)];
            mDstBal = BALANCE_FADE_TABLE[ToolkitMath.clamp(DataSound.sBalSrc, 0, 16)];
        }
    }
    private synchronized void setFad2Car() {
        if(CANBUS_INFO.mExistCarField != 0) {
            controlCarAmp(CAR_AMP_FAD, mDstFad);
        }
    }
    private synchronized void setBal2Car() {
        if(CANBUS_INFO.mExistCarField != 0) {
            controlCarAmp(CAR_AMP_BAL, mDstBal);
        }
    }
    //------------------------------runnable---------------------------------------

    Runnable setVol2Ic = new Runnable() {
        @Override
        public void run() {
            setVol2Ic();
        }
    };

    /**
     * Countdown set by CarDisVolume; while it is above 0, mCarDisNormal only decrements it and
     * does not redraw.
     */
    int Vol_dis_cnt = 0;
    private Runnable mCarDisNormal = new Runnable() {
        @Override
        public void run() {
            if (Vol_dis_cnt > 0) Vol_dis_cnt--;
            if (Vol_dis_cnt == 0) {
                CarDisNormal();
            }
        }
    };
    /**
     * Divided by 100 to give the tick period: with 200, every second 100 ms tick returns early.
     */
    private int DATA_TO_CANBUS_DELAY_TIME = 200;
    private Runnable CONTROL_CAR_AMP = new Runnable() {
        @Override
        public void run() {
            if( DataCanbus.isAnalysisByServer()) {
                if(DATA_TO_CANBUS_DELAY_TIME > 100){
                    // skip one tick out of every DATA_TO_CANBUS_DELAY_TIME / 100
                    if((++checkCnt) == (DATA_TO_CANBUS_DELAY_TIME/100)){
                        checkCnt = 0;
                        return;
                    }
                }

                int accOn = DataMain.sAccOn;
                int mcuOn = DataMain.sMcuOn;
                int muteSrc = DataSound.sMuteSrc;
                // The volume target is forced to the table's 0 entry whenever ACC or the MCU is
                // off or the source is muted, and otherwise follows the current source volume.
                if(accOn == 0 || mcuOn == 0 || muteSrc == 1){
                    mDstVol = MAIN_CARVOL_TABLE[0];
                } else {
                    mDstVol = MAIN_CARVOL_TABLE[ToolkitMath.clamp(DataSound.sVolSrc, 0, 36)];
                }

                // A write is requested on every active tick until a 0xA6 frame reports the target
                // value back into mCarVol; CarAmpReg merges these repeats into one write per
                // delay.
                if (CANBUS_INFO.mExistCarVol == 1 && mCarVol != mDstVol) {
                    setVol2Ic();
                }

                if (CANBUS_INFO.mExistCarEq == 1) {
                    if (mCarBass != mDstBass) {
                        setBass2Car();
                    }
                    if (mCarSenor != mDstSenor) {
                        setSenor2Car();
                    }
                    if (mCarTreble != mDstTreble) {
                        setTre2Car();
                    }
                }

                if (CANBUS_INFO.mExistCarField == 1) {
                    if (mCarFad != mDstFad) {
                        setFad2Car();
                    }
                    if (mCarBal != mDstBal) {
                        setBal2Car();
                    }
                }
            }
        }
    };
    /**
     * Tick counter used only by CONTROL_CAR_AMP for its skip logic.
     */
    private int checkCnt = 0;

    // ------------------------------CAR-CONTROL---------------------------------------
    private final static int CAR_AMP_VOL   = 1;
    /**
     * Each id is both the key in REG_ARRAY and the command byte written after 0xAD in the MCU
     * frame.
     */
    private final static int CAR_AMP_BAL   = 2;
    private final static int CAR_AMP_FAD   = 3;
    private final static int CAR_AMP_BASS  = 4;
    private final static int CAR_AMP_MID   = 5;
    private final static int CAR_AMP_TRE   = 6;
    // car data
    private static int mCarVol;
    /**
     * The mCar fields hold the last values reported in a 0xA6 frame, already clamped to the table
     * ranges.
     */
    private static int mCarBal;
    private static int mCarFad;
    private static int mCarBass;
    private static int mCarSenor;
    private static int mCarTreble;

    // target data
    private static int mDstVol;
    /**
     * The mDst fields hold the targets computed from the head unit's sound state; CONTROL_CAR_AMP
     * sends them while they differ from the mCar values.
     */
    private static int mDstBal;
    private static int mDstFad;
    private static int mDstBass;
    private static int mDstSenor;
    private static int mDstTreble;
    /**
     * Static, so the registers are shared by every instance of this class.
     */
    private static final ConcurrentSparseArray<CarAmpReg> REG_ARRAY = new ConcurrentSparseArray<>();

    /**
     * Creates one register per amplifier command, each with a 100 ms send delay.
     */
    private void init(){
        REG_ARRAY.put(CAR_AMP_FAD, new CarAmpReg(CAR_AMP_FAD ,100));
        REG_ARRAY.put(CAR_AMP_BAL, new CarAmpReg(CAR_AMP_BAL,100));

        REG_ARRAY.put(CAR_AMP_BASS, new CarAmpReg(CAR_AMP_BASS,100));
        REG_ARRAY.put(CAR_AMP_TRE, new CarAmpReg(CAR_AMP_TRE,100));
        REG_ARRAY.put(CAR_AMP_MID, new CarAmpReg(CAR_AMP_MID,100));

        REG_ARRAY.put(CAR_AMP_VOL, new CarAmpReg(CAR_AMP_VOL,100));
    }

    /**
     * Seeds the targets from the current sound state; otherwise the EQ and field targets would
     * stay 0, which never equals a reported value clamped to 6..26, so the tick would keep
     * requesting 0.
     */
    private void initAmp(){
        vol2Ic(DataSound.sVolSrc);
        eq2Ic(null);
        field2Ic(null);
    }

    public static void controlCarAmp(int cmdId, int value) {
        // Ids without a register, or any id before init has run, give null, and the value is
        // dropped.
        CarAmpReg reg = REG_ARRAY.get(cmdId);
        if(reg != null){
            reg.setValue(value);
        }
    }

    /**
     * Coalesces rapid value changes for one command: the first setValue schedules a single delayed
     * send, later calls only replace the value, so setValue(20) then setValue(22) within the delay
     * send one frame carrying 22.
     */
    public static class CarAmpReg implements Runnable {
        private final int mCmdId;
        private final int mRunDelay;
        private boolean mWait4Run = false;
        private int mValue;

        public CarAmpReg(int cmdId, int runDelay) {
            mCmdId = cmdId;
            mRunDelay = runDelay;
        }

        public synchronized void setValue(int value) {
            mValue = value;
            if (!mWait4Run) {
                mWait4Run = true;
                // Posted only when no send is pending, so at most one run per register is queued
                // at a time.
                HandlerNotRemove.getInstance().postDelayed(this, mRunDelay);
            }
        }

        @Override
        public synchronized void run() {
            // Sends whatever value is latest at fire time, then clears the flag; both methods lock
            // the register, so a value set during the write waits and then schedules a fresh send.
            ToolkitDev.writeMcu(0xE3, 0x02, 0xAD, mCmdId, mValue);
            mWait4Run = false;
        }
    }
    // ------------------------------CAR-CONTROL---------------------------------------
}
