/*
 * Java side of the "fmjni" native FM radio library. getInstance lazily creates one shared
 * instance, whose constructor loads the library. The public wrappers combine private native calls:
 * openDev(freq) opens the device, powers up at freq and closes the device again on any failure,
 * while closeDev(type) powers down before closing. The integer constants are command numbers for
 * systemCtrl.
 */
package com.android.fmradio;

public class FmNative {
    /**
     * Command numbers meant for the cmd argument of systemCtrl.
     */
    public static final int FMJNI_CMD_1_AUTOSCAN = 1;
    public static final int FMJNI_CMD_2_OPENDEV = 2;
    public static final int FMJNI_CMD_3_CLOSEDEV = 3;
    public static final int FMJNI_CMD_4_POWERUP = 4;
    public static final int FMJNI_CMD_5_POWERDOWN = 5;
    public static final int FMJNI_CMD_6_SEEK = 6;
    public static final int FMJNI_CMD_7_TUNE = 7;
    public static final int FMJNI_CMD_8_SETMUTE = 8;
    public static final int FMJNI_CMD_9_GETMONOSTERO = 9;
    public static final int FMJNI_CMD_10_SETMONOSTERO = 10;
    public static final int FMJNI_CMD_11_GETRSSI = 11;
    public static final int FMJNI_CMD_12_PRESEARCH = 12;
    public static final int FMJNI_CMD_13_RESTORESEARCH = 13;
    public static final int FMJNI_CMD_14_DENSENSEDETECT = 14;
    public static final int FMJNI_CMD_15_ANASWITCH = 15;
    public static final int FMJNI_CMD_16_SMTUNE = 16;
    public static final int FMJNI_CMD_17_GETFMTTYPE = 17;
    public static final int FMJNI_CMD_18_CURRENTFREQ = 18;
    public static final int FMJNI_CMD_19_GET_STMN_STATUS = 19;
    public static final int FMJNI_CMD_20_SETGET_AREA = 20;
    public static final int FMJNI_CMD_21_RDSONOFF = 21;
    public static final int FMJNI_CMD_22_GETRDSONOFF = 22;
    public static final int FMJNI_CMD_23_RDSTACONFIG = 23;
    public static final int FMJNI_CMD_24_RDSAFCONFIG = 24;
    public static final int FMJNI_CMD_25_RDSPTYCONFIG = 25;
    public static final int FMJNI_CMD_26_GETRDSCONFIG = 26;
    public static final int FMJNI_CMD_27_GETRDSSTATE = 27;
    public static final int FMJNI_CMD_28_RDSTASEEK = 28;
    public static final int FMJNI_CMD_29_RDSPTYSEEK = 29;
    public static final int FMJNI_CMD_30_RDSGETPS = 30;
    public static final int FMJNI_CMD_31_RDSGETTEXT = 31;
    public static final int FMJNI_CMD_32_RDSGETFREQPS = 32;
    /**
     * Shared instance; it stays null if loading the library failed.
     */
    public static FmNative INSTANCE;

    private FmNative() {
        System.loadLibrary("fmjni");
    }

    public static FmNative getInstance() {
        // Catching Throwable turns a library load error into a null return, and because INSTANCE
        // stays null, the next call tries loading again.
        try {
            if (INSTANCE == null) {
                INSTANCE = new FmNative();
            }
        } catch (Throwable e) {
            INSTANCE = null;
        }

        return INSTANCE;
    }

    public boolean closeDev(int type) {
        // With &&, the device is closed only if powerDown succeeds.
        return this.powerDown(type) && this.closeDev();
    }

    public boolean opStopScan() {
        return this.stopScan();
    }

    public boolean openDev(float freq) {
        // result becomes true only when both the open and the power-up succeed.
        boolean opened = this.openDev();
        boolean result = false;
        if (opened) {
            opened = this.powerUp(freq);
        } else {
            opened = false;
        }

        if (opened) {
            result = true;
        } else {
            // closeDev is called on any failure, including when the open itself failed.
            this.closeDev();
        }

        return result;
    }

    public boolean radioPowerUp(float freq) {
        return this.powerUp(freq);
    }

    public float[] seekFreq(float freq, boolean up) {
        return this.seek(freq, up);
    }

    public boolean setFreq(float freq) {
        return this.tune(freq);
    }

    /**
     * Passes cmd and both parameter objects to the native dispatcher and returns its int result.
     */
    public int systemCtrl(int cmd, Object inParam, Object outParam) {
        return this.fmsyu_jni(cmd, inParam, outParam);
    }

    /**
     * Native methods bound from the loaded library; the private ones can be called only from this
     * class.
     */
    public native short activeAf();

    private native short[] autoScan(int start);

    private native boolean closeDev();

    public native byte[] getLrText();

    public native byte[] getPs();

    private native int getmonostero(int mode);

    public native int isRdsSupport();

    private native boolean openDev();

    private native boolean powerDown(int type);

    private native boolean powerUp(float freq);

    public native short readRds();

    private native float[] seek(float freq, boolean up);

    private native int setMute(boolean mute);

    public native int setRds(boolean on);

    private native int setconfig(String config);

    private native int setmonostero(int mode);

    private native int sqlautoScan(int start, short[] freqs, short[] levels);

    private native boolean stopScan();

    private native int switchAntenna(int antenna);

    private native boolean tune(float freq);

    private native int fmsyu_jni(int cmd, Object inParam, Object outParam);
}
