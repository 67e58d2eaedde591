/*
 * Builds a 17-entry display frame for this car's canbox screen from shared radio, media, sound and
 * clock state, and writes it to the MCU. When analysis is done by the server, in() hooks
 * mCarDisNormal to a once-a-second tick and to radio frequency or band events, hooks mCarDisVolume
 * to volume and mute events, and hooks refresh to ACC-on; out() removes the same hooks.
 * mCarDisVolume only loads a counter, so the next four runs of mCarDisNormal send the volume frame
 * before it falls back to the media frame. Every frame shares one layout: a 0xE3 lead byte, a type
 * byte, text bytes 2 to 9, BCD clock, flag bytes 12 to 15 and an XOR checksum in byte 16.
 */
package module.canbus;

import android.os.RemoteException;
import android.text.format.DateFormat;
import android.util.Log;

import app.App;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import module.canbus.analysis.CanbusTypeFYTA;
import module.canbus.analysis.HandlerAnalysis;
import module.dvd.DataDvd;
import module.main.DataMain;
import module.main.EventMain;
import module.radio.DataRadio;
import module.radio.EventRadio;
import module.sound.DataSound;
import module.sound.EventSound;

import util.GpsListener;

public class CAR_0111_FYTA_WeiWangM20 extends CanbusBase{
    int DataLength = 14;

    /**
     * Runs every 100 ms once in() registers it, and only forwards to onHandleAnalysis.
     */
    private Runnable mDaraPross = new Runnable(){
        @Override
        public  void run(){
            onHandleAnalysis();
        }
    };

    /**
     * Count of volume frames still to send: mCarDisVolume sets it to 4, and each mCarDisNormal run
     * that sends one counts it down, so the media display resumes on the fifth run.
     */
    static int Vol_dis_cnt=0;
    /**
     * Disc counter placed in the low nibble of byte 14 for device type 1; it advances on each
     * media frame and wraps from 15 back to 0, e.g. 14, 15, 0, 1.
     */
    static int DisDVDNum=0;
    //Head code
    static int HEADCODE_MEDIA = 0xD0;
    /**
     * Type byte at index 1 for the frames from Canbox_PowerOn and Canbox_PowerOff, in place of
     * HEADCODE_MEDIA.
     */
    static int HEADCODE_OFF = 0x50;
    //SpiCmdData--DISPLAY DATA code

    //CD mark
    static int DIS_CD = 0x80;//LCD Display CD
    /**
     * Source flags OR'ed into byte 12: DIS_CD for device type 1, and DIS_USB for device type 3 and
     * for app ids 8 and 9. DIS_FM and DIS_AM serve as bases that the band number is added to.
     */
    static int DIS_USB = 0x40;//LCD Display USB
    static int DIS_FM = 0x20;//LCD Display FM
    static int DIS_AM = 0x10;//LCD Display AM
    static int DIS_BAND_CHL = 0x03;//LCD Display Chl

    //EQ for MCU arg Def------------------------------
    static int DIS_FOLD = 0x80;//EQ Mark
    /**
     * Flags for byte 13: the sEqMode switches set only DIS_JAZZ, DIS_ROCA, DIS_POP, DIS_CLAS and
     * DIS_FLAT, each for one mode value, and leave the byte zero for any other mode.
     */
    static int DIS_TRACK = 0x40;//EQ Mark
    static int DIS_POP = 0x20;//EQ Mark
    static int DIS_JAZZ = 0x10;//EQ Mark
    static int DIS_CLAS = 0x08;//EQ Mark
    static int DIS_FLAT = 0x04;//EQ Mark
    static int DIS_VOCA = 0x02;//EQ Mark
    static int DIS_ROCA = 0x01;//EQ Mark

    //Disply Point for arg
    static int DIS_TIME_POINT = 0x80;
    /**
     * Point flags for byte 14: DIS_TIME_POINT blinks with the seconds, DIS_TIME1_POINT is set with
     * play-time text, and DIS_Radio_POINT is set with the four-of-five-digit frequency text. The
     * low nibble (DIS_IDIS_MARK) carries DisDVDNum.
     */
    static int DIS_TIME1_POINT = 0x40;
    static int DIS_Radio_POINT = 0x20;//radio Display point
    static int DIS_IDIS_MARK = 0x0f;//IDIS Display cmd


    //Disply Arg 1
    static int DIS_ST = 0x80;//Radio Display ST
    /**
     * Unit flags for byte 15: DIS_KHZ goes with the four-digit frequency branch and DIS_MHZ with
     * the other branch.
     */
    static int DIS_KHZ = 0x20;//Radio Display KHZ
    static int DIS_MHZ = 0x10;//Radio Display MHZ
    //Disply Arg
    static int DIS_INT = 0x04;//MUSIC Display  INT
    static int DIS_RPT = 0x02;//MUSIC Display  RPT
    static int DIS_RDM = 0x01;//MUSIC Display  RDM

    /**
     * Runs on each second tick and on each radio frequency or band change. A positive Vol_dis_cnt
     * sends a volume frame and counts down; at zero it sends the media frame. Example: after a
     * volume change sets the count to 4, runs one to four show the volume and run five shows media
     * again.
     */
    public  static Runnable mCarDisNormal = new Runnable(){
        @Override
        public  void run(){
            if (Vol_dis_cnt > 0){
                Canbox_Send_VOL();
                Vol_dis_cnt -- ;
            }
            else if (Vol_dis_cnt == 0){
               SendMedia();
            }
        }
    };
    /**
     * Sends nothing itself; it only arms four volume frames, so the volume appears on the next
     * mCarDisNormal run. A repeated volume or mute change resets the count to 4 rather than adding
     * to it.
     */
    public  static Runnable mCarDisVolume = new Runnable(){
        @Override
        public  void run(){
            Vol_dis_cnt = 4;
        }
    };
    /**
     * Picks the text by DataMain.sAppId. Text bytes 2 to 8 start as ASCII spaces and byte 9 as 0,
     * and each source overwrites some of them. Bytes 12, 14 and 15 get source, point and unit
     * flags, then the clock, EQ and checksum steps finish the frame.
     */
    static void SendMedia() {
        int[] sPackData = new int[17];
        sPackData[0] = 0xE3;   ////version code
        sPackData[1] = HEADCODE_MEDIA;   ////data type
        sPackData[2] = 0x20;   ////data 1
        sPackData[3] = 0x20;   ////data 2
        sPackData[4] = 0x20;   ////data 3
        sPackData[5] = 0x20;   ////data 4
        sPackData[6] = 0x20;   ////data 5
        sPackData[7] = 0x20;   ////data 6
        sPackData[8] = 0x20;   ////data 7


        switch (DataMain.sAppId) {
            case 0:
                sPackData[4] = 0x47;//G
                sPackData[5] = 0x50;//P
                sPackData[6] = 0x53;//S
                break;

            case 1: {
                sPackData[2] = 0x43;//C
                sPackData[3] = 0x48;//H
                // Channel digit: a nonzero multiple of 6 shows '6', and anything else shows the
                // low byte mod 6. Example: channel 6 gives '6', channel 7 gives '1', channel 0
                // gives '0'.
                if ((DataRadio.sChannel % 6 == 0) && (DataRadio.sChannel != 0)) {
                    sPackData[4] = 0x36;
                } else {
                    sPackData[4] = ((DataRadio.sChannel & 0xFF) % 6) + 0x30;
                }
                // Band values 0x10000 to 0x10002 take the else branch; any other band shows four
                // digits with the kHz flag. In both branches a leading zero digit becomes a space.
                if ((DataRadio.sBand - 0x10000 != 0) &&
                        (1 != DataRadio.sBand - 0x10000) && (2 != DataRadio.sBand - 0x10000)) {
                    // Example: sFreq 1530 gives '1','5','3','0', and sFreq 522 gives '
                    // ','5','2','2'. Only the lowest four decimal digits are shown.
                    sPackData[6] = (DataRadio.sFreq % 10000) / 1000 == 0 ? (DataRadio.sFreq % 10000) / 1000 + 0x20 : (DataRadio.sFreq % 10000) / 1000 + 0x30;
                    sPackData[7] = (DataRadio.sFreq % 1000) / 100 + 0x30;
                    sPackData[8] = (DataRadio.sFreq % 100) / 10 + 0x30;
                    sPackData[9] = (DataRadio.sFreq % 10) + 0x30;
                    // Addition binds tighter than &, so this is the low byte of DIS_AM + sBand +
                    // 1, cast to byte; e.g. sBand 0 gives 0x11.
                    sPackData[12] = (byte) (DIS_AM + ((DataRadio.sBand - 0) + 1) & 0xFF);
                    sPackData[15] |= DIS_KHZ;
                } else {
                    // Shows the top four of five decimal digits, with DIS_Radio_POINT set.
                    // Example: sFreq 10750 gives '1','0','7','5', and 8750 gives ' ','8','7','5'.
                    // Byte 12 becomes 0x21, 0x22 or 0x23 for bands 0x10000, 0x10001 and 0x10002.
                    sPackData[6] = DataRadio.sFreq / 10000 == 0 ? DataRadio.sFreq / 10000 + 0x20 : DataRadio.sFreq / 10000 + 0x30;
                    sPackData[7] = (DataRadio.sFreq % 10000) / 1000 + 0x30;
                    sPackData[8] = (DataRadio.sFreq % 1000) / 100 + 0x30;
                    sPackData[9] = (DataRadio.sFreq % 100) / 10 + 0x30;
                    sPackData[12] = (byte) (DIS_FM + ((DataRadio.sBand - 0x10000) + 1) & 0xFF);
                    sPackData[14] |= DIS_Radio_POINT;
                    sPackData[15] |= DIS_MHZ;
                }
                break;
            }

            case 2:
                sPackData[5] = 0x50;//P
                sPackData[6] = 0x48;//H
                sPackData[7] = 0x4F;//O
                sPackData[8] = 0x4E;//N
                sPackData[9] = 0x45;//E
                break;

            case 3:
                sPackData[3] = 0x42;//B
                sPackData[5] = 0x54;//T
                break;

            case 4:
                // Track as three digits, then '-', then play seconds as minutes and seconds, two
                // digits each. Example: track 12 at 125 seconds gives '012-0205'.
                sPackData[2] = DataDvd.sPlayTrack / 100 + 0x30;
                sPackData[3] = ((DataDvd.sPlayTrack % 100) / 10) + 0x30;
                sPackData[4] = DataDvd.sPlayTrack % 10 + 0x30;

                sPackData[5] = 0x2D;  //-

                sPackData[6] = DataDvd.sPlayTime / 60 / 10 + 0x30;
                sPackData[7] = DataDvd.sPlayTime / 60 % 10 + 0x30;
                sPackData[8] = DataDvd.sPlayTime % 60 / 10 + 0x30;
                sPackData[9] = DataDvd.sPlayTime % 60 % 10 + 0x30;
                sPackData[14] |= DIS_TIME1_POINT;
                // Device type 1 sets DIS_CD and ORs the advancing DisDVDNum into byte 14; device
                // type 3 sets DIS_USB; other types set no source flag.
                if (DataDvd.sDeviceType == 1){
                    if (DisDVDNum < 0x0f) {
                        DisDVDNum = DisDVDNum + 1;
                    }
                    else{
                        DisDVDNum = 0x00;
                    }
                    sPackData[12] |= DIS_CD;
                    sPackData[14] |= DisDVDNum;
                }
                else if (DataDvd.sDeviceType == 3){
                    sPackData[12] |= DIS_USB;
                }
                break;

            case 5:
                sPackData[3] = 0x20;
                sPackData[4] = 0x20;
                sPackData[5] = 0x20;
                sPackData[6] = 0x41;//A
                sPackData[7] = 0x55;//U
                sPackData[8] = 0x58;//X
                sPackData[9] = 0x20;
                break;

            case 6:
                sPackData[5] = 0x54;//T
                sPackData[6] = 0x56;//V
                break;

            case 7:
                sPackData[4] = 0x49;//I
                sPackData[5] = 0x50;//P
                sPackData[6] = 0x4F;//O
                sPackData[7] = 0x44;//D
                break;

            case 8:
            case 9:
                // Same track-and-time layout as case 4, but from DataMain.sTrack and
                // DataMain.sPlayTime, and always with the USB flag.
                sPackData[2] = DataMain.sTrack / 100 + 0x30;
                sPackData[3] = ((DataMain.sTrack % 100) / 10) + 0x30;
                sPackData[4] = DataMain.sTrack % 10 + 0x30;

                sPackData[5] = 0x2D;  //-

                sPackData[6] = DataMain.sPlayTime / 60 / 10 + 0x30;
                sPackData[7] = DataMain.sPlayTime / 60 % 10 + 0x30;
                sPackData[8] = DataMain.sPlayTime % 60 / 10 + 0x30;
                sPackData[9] = DataMain.sPlayTime % 60 % 10 + 0x30;
                sPackData[14] |= DIS_TIME1_POINT;
                sPackData[12] |= DIS_USB;
                break;

            default:
                // Any app id not listed above shows 'WELCOME' in bytes 3 to 9, leaving byte 2 a
                // space.
                sPackData[3] = 0x57;//W
                sPackData[4] = 0x45;//E
                sPackData[5] = 0x4C;//L
                sPackData[6] = 0x43;//C
                sPackData[7] = 0x4F;//O
                sPackData[8] = 0x4D;//M
                sPackData[9] = 0x45;//E
                break;
        }
        {
            //TIME DATA
            //minute
            sPackData[10] = (GpsListener.sMinute / 10) << 4 | (GpsListener.sMinute % 10);
            //hour
            boolean is24HourFormat = DateFormat.is24HourFormat(App.getInstance());
            // Minute and hour are packed BCD, with tens in the high nibble: minute 45 becomes
            // 0x45. In 12-hour mode the hour is taken mod 12, so 15 becomes 0x03 and 12 becomes
            // 0x00; in 24-hour mode 15 becomes 0x15.
            int hourType = is24HourFormat ? 0 : 1;
            if (hourType == 1)//12H
            {
                sPackData[11] = (GpsListener.sHour % 12 / 10) << 4 | (GpsListener.sHour % 12 % 10);
            } else {
                sPackData[11] = (GpsListener.sHour / 10) << 4 | (GpsListener.sHour % 10);
            }
            //point(s)
            if (GpsListener.sSecond % 2 == 0) {
                // Set on even seconds and cleared on odd ones, so the colon blinks as frames go
                // out each second.
                sPackData[14] |= DIS_TIME_POINT;
            } else {
                sPackData[14] &= ~DIS_TIME_POINT;
            }
        }

        switch (DataSound.sEqMode) {
            case 7: {
                sPackData[13] |= DIS_JAZZ;
            }
            break;

            case 2: {
                sPackData[13] |= DIS_ROCA;
            }
            break;

            case 5: {
                sPackData[13] |= DIS_POP;
            }
            break;

            case 4: {
                sPackData[13] |= DIS_CLAS;
            }
            break;

            case 1: {
                sPackData[13] |= DIS_FLAT;
            }
            break;

            default: {

            }
            break;
        }

        // XOR of bytes 1 to 15; the lead byte 0xE3 is left out. Masking each entry keeps a
        // byte-cast negative value from spreading sign bits into the sum.
        int sum = 0;
        for (int i = 0; i < 15; i++) {
            sum ^= (sPackData[i + 1] & 0xFF);
        }
        sPackData[16] = sum & 0xFF;
        // The array is built anew on each call, so only the static counters carry over between
        // frames.
        ToolkitDev.writeMcu(sPackData);
    }
    /**
     * Logs entries offset to offset+length-1 at debug level under TAG, formatted by hex.
     */
    public static void logHex(String TAG, int[] data, int offset, int length) {
        String s = hex(data, offset, length);
        Log.d(TAG, s);
    }
    /**
     * Formats each entry as at least two uppercase hex digits plus a space, e.g. {0xE3, 0x05}
     * gives "E3 05 ". The builder is sized for three characters per entry, and a range past the
     * array end throws.
     */
    public static String hex(int[] data, int offset, int length) {
        final StringBuilder sb = new StringBuilder(length * 3);
        int end = offset + length;
        for (int i = offset; i < end; i++) {
            final int value = data[i];
            sb.append(String.format("%02X ", value));
        }
        return sb.toString();
    }
    /**
     * Volume frame under the media type byte: it shows 'MUTE' when the source is muted or the
     * target volume is 0, and otherwise 'VOL:' with two digits. Clock, EQ and checksum follow as
     * in SendMedia, but no source or unit flags are set.
     */
    static void Canbox_Send_VOL() {

        int[] sPackData= new int[17] ;

        sPackData[0] = 0xE3;   ////version code
        sPackData[1] = HEADCODE_MEDIA;   ////data type
        sPackData[2] = 0x20;   ////data 1
        sPackData[3] = 0x20;   ////data 2
        sPackData[4] = 0x20;   ////data 3
        sPackData[5] = 0x20;   ////data 4
        sPackData[6] = 0x20;   ////data 5
        sPackData[7] = 0x20;   ////data 6
        sPackData[8] = 0x20;   ////data 7



        if ((DataSound.sMuteSrc==1)||(DataSound.sVolDst==0))
        {
            sPackData[3] = 0x4D;//M
            sPackData[4] = 0x55;//U
            sPackData[5] = 0x54;//T
            sPackData[6] = 0x45;//E
        }
        else
        {
            sPackData[2] = 0x20;
            sPackData[3] = 0x56;//V
            sPackData[4] = 0x4F;//O
            sPackData[5] = 0x4C;//L
            sPackData[6] = 0x3A;//:
            // A tens digit of 0 is shown as a space: volume 7 gives ' 7', and 25 gives '25'.
            sPackData[7] = DataSound.sVolDst / 10 == 0 ? DataSound.sVolDst / 10 + 0x20 : DataSound.sVolDst / 10 + 0x30;
            sPackData[8] = DataSound.sVolDst % 10 + 0x30 ;
        }
        //TIME DATA
        sPackData[10] = (GpsListener.sMinute / 10) << 4 | (GpsListener.sMinute % 10);
        //hour
        boolean is24HourFormat = DateFormat.is24HourFormat(App.getInstance());
        int hourType=is24HourFormat?0:1;
        if(hourType ==1)//12H
        {
            sPackData[11] = (GpsListener.sHour % 12 / 10)<<4 | (GpsListener.sHour % 12 % 10) ;
        }
        else {
            sPackData[11] = (GpsListener.sHour / 10)  <<4  | (GpsListener.sHour % 10);
        }
        //point(s)
        if (GpsListener.sSecond % 2 == 0) {
            sPackData[14] |= DIS_TIME_POINT;
        } else {
            sPackData[14] &= ~DIS_TIME_POINT;
        }

        switch (DataSound.sEqMode) {
            case 7: {
                sPackData[13] |= DIS_JAZZ;
            }
            break;

            case 2: {
                sPackData[13] |= DIS_ROCA;
            }
            break;

            case 5: {
                sPackData[13] |= DIS_POP;
            }
            break;

            case 4: {
                sPackData[13] |= DIS_CLAS;
            }
            break;

            case 1: {
                sPackData[13] |= DIS_FLAT;
            }
            break;

            default: {

            }
            break;
        }


        // Same XOR over bytes 1 to 15 as in SendMedia, masked only once at the end.
        int sum = 0;
        for (int i = 0; i < 15 ; i++) {
            sum ^=sPackData[i+1];
        }
        sPackData[16] = sum&0xFF;
        ToolkitDev.writeMcu(sPackData);
    }
    /**
     * Sent on ACC-on when DataMain.sMcuOn is 0: HEADCODE_OFF type, blank text, clock with blinking
     * colon, and the EQ flag.
     */
    static void Canbox_PowerOff() {

        int[] sPackData = new int[17];

        sPackData[0] = 0xE3;   ////version code
        sPackData[1] = HEADCODE_OFF;   ////data type
        sPackData[2] = 0x20;   ////data 1
        sPackData[3] = 0x20;   ////data 2
        sPackData[4] = 0x20;   ////data 3
        sPackData[5] = 0x20;   ////data 4
        sPackData[6] = 0x20;   ////data 5
        sPackData[7] = 0x20;   ////data 6
        sPackData[8] = 0x20;   ////data 7
        //TIME DATA
        sPackData[10] = (GpsListener.sMinute / 10) << 4 | (GpsListener.sMinute % 10);
        //hour
        boolean is24HourFormat = DateFormat.is24HourFormat(App.getInstance());
        int hourType = is24HourFormat ? 0 : 1;
        if (hourType == 1)//12H
        {
            sPackData[11] = (GpsListener.sHour % 12 / 10) << 4 | (GpsListener.sHour % 12 % 10);
        } else {
            sPackData[11] = (GpsListener.sHour / 10) << 4 | (GpsListener.sHour % 10);
        }
        //point(s)
        if (GpsListener.sSecond % 2 == 0) {
            sPackData[14] |= DIS_TIME_POINT;
        } else {
            sPackData[14] &= ~DIS_TIME_POINT;
        }

        switch (DataSound.sEqMode) {
            case 7: {
                sPackData[13] |= DIS_JAZZ;
            }
            break;

            case 2: {
                sPackData[13] |= DIS_ROCA;
            }
            break;

            case 5: {
                sPackData[13] |= DIS_POP;
            }
            break;

            case 4: {
                sPackData[13] |= DIS_CLAS;
            }
            break;

            case 1: {
                sPackData[13] |= DIS_FLAT;
            }
            break;

            default: {

            }
            break;
        }


        int sum = 0;
        for (int i = 0; i < 15 ; i++) {
            sum ^=sPackData[i+1];
        }
        sPackData[16] = sum&0xFF;
        ToolkitDev.writeMcu(sPackData);
    }
    /**
     * Sent on ACC-on when DataMain.sMcuOn is nonzero; it carries the HEADCODE_OFF type with the
     * same blank text, clock and EQ contents as Canbox_PowerOff.
     */
    static void Canbox_PowerOn() {

        int[] sPackData = new int[17];

        sPackData[0] = 0xE3;   ////version code
        sPackData[1] = HEADCODE_OFF;   ////data type
        sPackData[2] = 0x20;   ////data 1
        sPackData[3] = 0x20;   ////data 2
        sPackData[4] = 0x20;   ////data 3
        sPackData[5] = 0x20;   ////data 4
        sPackData[6] = 0x20;   ////data 5
        sPackData[7] = 0x20;   ////data 6
        sPackData[8] = 0x20;   ////data 7
        //TIME DATA
        sPackData[10] = (GpsListener.sMinute / 10) << 4 | (GpsListener.sMinute % 10);
        //hour
        boolean is24HourFormat = DateFormat.is24HourFormat(App.getInstance());
        int hourType = is24HourFormat ? 0 : 1;
        if (hourType == 1)//12H
        {
            sPackData[11] = (GpsListener.sHour % 12 / 10) << 4 | (GpsListener.sHour % 12 % 10);
        } else {
            sPackData[11] = (GpsListener.sHour / 10) << 4 | (GpsListener.sHour % 10);
        }
        //point(s)
        if (GpsListener.sSecond % 2 == 0) {
            sPackData[14] |= DIS_TIME_POINT;
        } else {
            sPackData[14] &= ~DIS_TIME_POINT;
        }

        switch (DataSound.sEqMode) {
            case 7: {
                sPackData[13] |= DIS_JAZZ;
            }
            break;

            case 2: {
                sPackData[13] |= DIS_ROCA;
            }
            break;

            case 5: {
                sPackData[13] |= DIS_POP;
            }
            break;

            case 4: {
                sPackData[13] |= DIS_CLAS;
            }
            break;

            case 1: {
                sPackData[13] |= DIS_FLAT;
            }
            break;

            default: {

            }
            break;
        }


        int sum = 0;
        for (int i = 0; i < 15 ; i++) {
            sum ^=sPackData[i+1];
        }
        sPackData[16] = sum&0xFF;
        ToolkitDev.writeMcu(sPackData);
    }
    /**
     * Registered for ACC-on in in(); it chooses the power frame from DataMain.sMcuOn.
     */
    public  static Runnable refresh = new Runnable(){
        @Override
        public  void run(){
            CarSysOnOffCheck1();
        }
    };
    static void CarSysOnOffCheck1() {
        if (DataMain.sMcuOn != 0) {
            Canbox_PowerOn();
        } else {
            Canbox_PowerOff();
        }

    }

    /**
     * Raw frames are ignored; all output comes from the ticks and events wired up in in().
     */
    @Override
    public void onHandle(byte[] data, int offset, int size) {

    }

    /**
     * Called every 100 ms through mDaraPross, and does no work here.
     */
    @Override
    public void onHandleAnalysis() {

    }
    /**
     * Registers nothing unless DataCanbus.isAnalysisByServer() is true; CanbusTypeFYTA.init() runs
     * before any tick or notify is added.
     */
    @Override
    public void in() {
        if (DataCanbus.isAnalysisByServer()) {
            CanbusTypeFYTA.init();
            HandlerAnalysis.add100msTick(mDaraPross);
            HandlerCanbus.addSecondTick(mCarDisNormal);
            EventSound.NE_VOL_SRC.addNotify(mCarDisVolume, 0);
            EventSound.NE_MUTE_SRC.addNotify(mCarDisVolume, 0);
            EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormal, 1);
            EventRadio.NE_RADIO_BAND.addNotify(mCarDisNormal, 1);
            EventMain.NE_ACC_ON.addNotify(refresh, 1);
        }

    }

    /**
     * Removes the same hooks in() added, under the same server-analysis check, so the two lists
     * must be changed together.
     */
    @Override
    public void out() {
        if (DataCanbus.isAnalysisByServer()){
            HandlerCanbus.removeSecondTick(mCarDisNormal);
            EventSound.NE_VOL_SRC.removeNotify(mCarDisVolume);
            EventSound.NE_MUTE_SRC.removeNotify(mCarDisVolume);
            EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormal);
            EventRadio.NE_RADIO_BAND.removeNotify(mCarDisNormal);
            EventMain.NE_ACC_ON.removeNotify(refresh);
            HandlerAnalysis.remove100msTick(mDaraPross);
        }
    }

    @Override
    public void cmd(int cmd, int[] ints, float[] floats, String[] strings) throws RemoteException {

    }

    /**
     * Always returns null; cmd and register do nothing for this car either.
     */
    @Override
    public ModuleObject get(int cmd, int[] ints, float[] floats, String[] strings) throws RemoteException {

        return null;
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) throws RemoteException {

    }
}
