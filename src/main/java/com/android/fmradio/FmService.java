/*
 * Bound service whose binder hands back the service itself. Two private static methods forward
 * radio events to NativeRadio.me and HandlerRadio: callback retunes to a frequency, and
 * Rdscallback dispatches RDS notification codes. Rdscallback also records the code-table name that
 * later PS-name decoding uses.
 */
package com.android.fmradio;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import module.radio.HandlerRadio;
import module.radio.DataRadio;

public class FmService extends Service {
    /**
     * Notification codes received as cmd by Rdscallback.
     */
    public static final int RDS_CMD_NONE = -1;
    public static final int RDS_CMD_NOTIFY_AF_CONFIG = 8;
    public static final int RDS_CMD_NOTIFY_AF_SWITCH = 9;
    public static final int RDS_CMD_NOTIFY_CODETABLE = 13;
    public static final int RDS_CMD_NOTIFY_PI_Seeking = 5;
    public static final int RDS_CMD_NOTIFY_PSNAME = 10;
    public static final int RDS_CMD_NOTIFY_PTY_CONFIG = 7;
    public static final int RDS_CMD_NOTIFY_PTY_Seeking = 4;
    public static final int RDS_CMD_NOTIFY_PTY_TYPE = 2;
    public static final int RDS_CMD_NOTIFY_TA_CONFIG = 6;
    public static final int RDS_CMD_NOTIFY_TA_STATE = 1;
    public static final int RDS_CMD_NOTIFY_TA_Seeking = 3;
    public static final int RDS_CMD_NOTIFY_TEXT = 11;
    public static final int RDS_CMD_NOTIFY_TP_STATE = 0;
    /**
     * Name of the code table from the last cmd 13 notification, passed to fixRdsText when
     * decoding PS names. Unknown codes keep the previous name.
     */
    public static String rdsTable = "";

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind creates a new LocalBinder around this service.
        return new LocalBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * cmd values match the RDS_CMD_NOTIFY_* constants. 7, 12 and codes above 13 are ignored, and
     * the result is always 0. Cases that use mradio need NativeRadio.me to be set.
     */
    private static int Rdscallback(int cmd, int value, int arg2, int arg3) {
        NativeRadio mradio = NativeRadio.me;
        switch (cmd) {
            case 0:
                // The TP state is queried again through system control command 27 instead of using
                // value.
                mradio.setTpState(mradio.getSystemCtrlState(27, NativeRadio.FUN_GET_STATE_TP));
                break;
            case 1:
                mradio.setTaState(value);
                break;
            case 2:
                mradio.setPtyId(value, false);
                break;
            case 3:
                HandlerRadio.setAfSwitch(value);
                break;
            case 4:
                HandlerRadio.setScanMode(value);
                break;
            case 5:
                HandlerRadio.setLocalFlag2(value);
                break;
            case 6:
                // Only 0 and 1 are accepted as the TA enable state.
                if (value != 1 && value != 0) {
                    break;
                }
                mradio.setTaEnable(value);
                break;
            case 8:
                HandlerRadio.rdsAfEnable(value);
                break;
            case 9:
                // Retunes to the alternative frequency; unlike callback, it passes true as the
                // last flag.
                mradio.toFreq(value, true, false, true);
                break;
            case 10:
                // PS name and text updates are dropped while a PI or PTY seek runs, or
                // during auto scan.
                if (DataRadio.sRdsPiSeek == 1 || DataRadio.sRdsPtySeek == 1 || mradio.mState == NativeRadio.RADIO_STATE_SEARCH) {
                    break;
                }
                // The PS bytes are fetched with command 30 and decoded with the current rdsTable.
                mradio.setPsName(mradio.fixRdsText(mradio.getRdsCodes(30, "PSname"), rdsTable, "ascii"));
                break;
            case 11:
                if (DataRadio.sRdsPiSeek == 1 || DataRadio.sRdsPtySeek == 1 || mradio.mState == NativeRadio.RADIO_STATE_SEARCH) {
                    break;
                }
                mradio.notifyPtyText();
                break;
            case 13:
                // Only the low 16 bits are compared against the known table codes.
                int code = value & 0XFFFF;
                switch (code) {
                    case 0X0E0E:
                        rdsTable = "SO";
                        break;
                    case 0X1B6E:
                        rdsTable = "LS2";
                        break;
                    case 0X0F0F:
                        rdsTable = "SI";
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        return 0;
    }

    /**
     * Forwards freq to NativeRadio.toFreq and always returns 0.
     */
    private static int callback(int freq, int state) {
        NativeRadio mradio = NativeRadio.me;
        // The state argument is not forwarded.
        mradio.toFreq(freq, true, false, false);
        return 0;
    }

    public class LocalBinder extends Binder {
        /**
         * Lets a bound client reach the running service directly.
         */
        public FmService service;

        public LocalBinder(FmService service) {
            this.service = service;
        }
    }
}
