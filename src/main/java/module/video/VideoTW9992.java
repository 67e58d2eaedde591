/*
 * Drives a video decoder over I2C. in() opens a bus chosen by chip id and registers a 100 ms
 * signal tick and an NTSC/PAL event listener; out() removes them and closes the bus. openVideo()
 * maps a channel through DataMain.VIDEO_ID_MAP_PORT to a port and selects the input through
 * register 0x02. videoParameters() loads the NTSC or PAL table once three reads of register 0x03
 * agree, reposting itself through HandlerRemove until they do. The tick reads register 0x00 to
 * detect a lost chip and asks ToolsJni for a reset, after which refreshVideoParameters()
 * re-applies input and standard; isTw9992Init, mVideoId, videoPort and resetCnt are static and
 * shared by these paths.
 */
package module.video;

import android.os.SystemProperties;

import app.ToolkitApp;

import chip.DataChip;

import com.valdetra.jni.ToolsJni;

import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.HandlerRemove;
import util.I2c;
import util.ToolkitPlatform;

public class VideoTW9992  extends VideoBase{
    /**
     * I2C slave address used for every register access in this class.
     */
    public static int sSlaveAddrTW9992 = 0x44;
    /**
     * Set after a standard table is loaded, so the next signalOn call rewrites register 0x73 even
     * if the on state has not changed.
     */
    private static boolean needReSet73 = false;
    private final String TAG = "tw9992";
    private I2c mI2C = new I2c();
    /**
     * Port codes found in DataMain.VIDEO_ID_MAP_PORT; openIcVideo and videoParametersLast switch
     * on them.
     */
    public static final int VID_NULL = 0;
    public static final int VID_CAM_29 = 1;
    public static final int VID_AUX_28 = 2;
    public static final int VID_TV_27 = 3;
    public static final int VID_CDC_26 = 4;
    public static final int VID_DVD_262524 = 5;
    public static final int VID_PB_25 = 6;
    public static final int VID_PR_24 = 7;
    /**
     * Static; set when init's summed result is not negative, cleared when the tick's read of
     * register 0x00 fails or a table write drives the sum negative.
     */
    public static boolean isTw9992Init = false;
    public static boolean isTw9992Reseting = false;
    /**
     * Last on state passed to signalOn, used to act only on changes.
     */
    private int mSignalOn = 0;

    private int writeReg(int slaveAddr , int regAddr , int value){
        int result;
        if (SystemProperties.getBoolean("sys.fyt.video.debug", false)) {
            result = 1;
        } else {
            result = ToolkitPlatform.canRefreshVideoParam() == 0 ? -1 : this.mI2C.write(slaveAddr , regAddr , value);
        }
        return result;
    }

    /**
     * Unlike writeReg, a read blocked by the platform check returns 0 rather than -1; the tick
     * treats 0 from register 0x00 the same as a failed read.
     */
    private int readReg(int slaveAddr, int regAddr) {
        int result = 0;
        if (SystemProperties.getBoolean("sys.fyt.video.debug" , false)){
            result = 1;
        } else {
            if (ToolkitPlatform.canRefreshVideoParam() == 0){
                result = 0;
            } else {
                result = this.mI2C.read(slaveAddr,regAddr);
            }
        }
        return result;
    }

    @Override
    public void in() {
        // Chip id 4 uses bus 4, ids 5 and 7 share bus 0, and other ids open nothing.
        switch (DataChip.getChipId()){
            case 4:
                this.mI2C.open("/dev/i2c-4");
                break;
            case 5:
            case 7:
                this.mI2C.open("/dev/i2c-0");
                break;
        }
        EventMain.NE_SLEEP_WAKEUP.addNotify(this.mWakeUpRuannable, 0);
        HandlerVideo.add100msTick(this.mCheckSignalTick);
        EventMain.NE_SIGNAL_NTSC_PAL.addNotify(this.SIGNAL_NTSC_PAL, 0);
    }

    private int init(){
        int reslut = refreshVideoParameters(NOR_CVBS_INIT);
        return reslut;
    }

    private final Runnable mWakeUpRuannable = new Runnable() {
        
        @Override
        public void run() {
            int sSleepWakeup = DataMain.sSleepWakeup;
        }
    };

    @Override
    public void out() {
        EventMain.NE_SLEEP_WAKEUP.removeNotify(this.mWakeUpRuannable);
        HandlerVideo.remove100msTick(this.mCheckSignalTick);
        EventMain.NE_SIGNAL_NTSC_PAL.removeNotify(this.SIGNAL_NTSC_PAL);
        this.mI2C.close();
    }

    /**
     * Runs only while video is on and the chip is initialised. If register 0x00 reads 0 or less,
     * it clears isTw9992Init, requests a hardware reset and returns without updating the signal
     * state for that tick. The debug property forces the signal on either way.
     */
    private Runnable mCheckSignalTick = new Runnable() {
        
        @Override
        public void run() {
            boolean on = false;
            if (DataVideo.sIsVideoOn && isTw9992Init) {
                if (readReg(sSlaveAddrTW9992 , 0X00) <= 0){
                    isTw9992Init = false;
                    ToolsJni.cmd_33_reset_videoIc(1);
                    return;
                }
                if (getSignalOn() != 0){
                    on = true;
                    // chackNP also pushes the detected standard to HandlerMain while the signal is
                    // present.
                    chackNP();
                }
            }
            if (SystemProperties.getBoolean("sys.fyt.video.debug", false)){
                on = true;
            }
            signalOn(on ? 1 : 0);
            HandlerMain.signalOn(on ? 1 : 0);
        }
    };

    /**
     * Reloads the standard table for the last port stored by videoParameters; it runs on each
     * NTSC/PAL event and is also reposted by videoParametersLast while the standard reading is
     * unstable.
     */
    private Runnable SIGNAL_NTSC_PAL = new Runnable() {
        
        @Override
        public void run() {
            videoParametersLast(videoPort);
        }
    };

    private static int mVideoId;

    @Override
    public void openVideo(int channel) {
        // Channels outside 0..10 are ignored, which also keeps the VIDEO_ID_MAP_PORT lookup within
        // the range this class uses.
        if (channel < 0 || channel > 10){
            return;
        }
        mVideoId = channel;
        openIcVideo(channel);
        // Clearing resetCnt after each open allows up to five more automatic resets from
        // refreshVideoParameters.
        resetCnt = 0;
    }

    /**
     * The local videoPort shadows the static field, so selecting an input does not change which
     * port SIGNAL_NTSC_PAL reloads.
     */
    private synchronized void openIcVideo(int channel){
        int videoPort = DataMain.VIDEO_ID_MAP_PORT[channel];
        int channelId = -1;
        if (!isTw9992Init){
            if (init() >= 0){
                isTw9992Init = true;
            }
        }
        // AUX and TV swap the input values 0x43 and 0x44 depending on DataMain.sVideoAuxTv; e.g.
        // VID_AUX_28 with sVideoAuxTv 0 selects 0x44. VID_NULL, VID_DVD_262524 and unknown ports
        // leave channelId at -1, so register 0x02 is not written.
        switch (videoPort){
            case VID_PB_25:
                channelId = 0x41;
                break;
            case VID_CAM_29:
                channelId = 0x45;
                break;
            case VID_PR_24:
                channelId = 0x40;
                break;
            case VID_CDC_26:
                channelId = 0x42;
                break;
            case VID_AUX_28:
                if (DataMain.sVideoAuxTv != 0){
                    channelId = 0x43;
                } else {
                    channelId = 0x44;
                }
                break;
            case VID_TV_27:
                if (DataMain.sVideoAuxTv != 0){
                    channelId = 0x44;
                } else {
                    channelId = 0x43;
                }
                break;
        }
        if (channelId != -1){
            writeReg(sSlaveAddrTW9992 , 0x02 , channelId);
        }
    }

    /**
     * Counts resets scheduled by failed table writes; it is capped at 5 and cleared by openVideo.
     */
    private static int resetCnt;

    private static int videoPort;

    @Override
    public synchronized void videoParameters(int channel) {
        if (channel < 0 || channel > 10) return;
        // Returns silently before init has succeeded, so mVideoId and videoPort keep their
        // previous values.
        if (!isTw9992Init) return;
        mVideoId = channel;
        videoPort = DataMain.VIDEO_ID_MAP_PORT[channel];
        videoParametersLast(videoPort);
    }

    /**
     * A result of -1 from chackNP means the three readings disagreed. The runnable is removed
     * before it is posted, so at most one retry is pending, and each retry calls this method
     * again. Value 1 in DataMain.sSignalNtscPal selects the PAL table; any other value selects
     * NTSC.
     */
    private void videoParametersLast(int videoPort){
        if (chackNP() == -1){
            HandlerRemove.getInstance().removeCallbacks(SIGNAL_NTSC_PAL);
            HandlerRemove.getInstance().post(SIGNAL_NTSC_PAL);
        } else {
            switch (videoPort){
                case VID_PB_25:
                case VID_PR_24:
                case VID_CAM_29:
                case VID_CDC_26:
                case VID_TV_27:
                case VID_AUX_28:
                    if (DataMain.sSignalNtscPal != 1){
                        refreshVideoParameters(NOR_CVBS_NTSC);
                        needReSet73 = true;
                    } else {
                        refreshVideoParameters(NOR_CVBS_PAL);
                        needReSet73 = true;
                    }
                    break;
            }
        }
    }

    /**
     * After each write it checks the running sum. Once the sum goes negative, it clears
     * isTw9992Init, schedules a ToolsJni reset 500 ms later if fewer than five have been scheduled
     * since the last open, and stops without writing the rest of the table. An unpaired last
     * element is never read.
     */
    private int refreshVideoParameters(int[] videoParam) {
        int result = 0;
        for (int i=0;  i< videoParam.length - 1; i+=2) {
            // channel select and image registers are set elsewhere
            if (videoParam[i] == 0x02 ||
                    videoParam[i] == 0x10 ||
                    videoParam[i] == 0x11 ||
                    videoParam[i] == 0x13 ||
                    videoParam[i] == 0x14){
                continue;
            }
            result = result + this.writeReg(sSlaveAddrTW9992 , videoParam[i] , videoParam[i + 1]);
            if (result < 0){
                isTw9992Init = false;
                if (resetCnt < 5){
                    resetCnt++;
                    HandlerRemove.getInstance().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ToolsJni.cmd_33_reset_videoIc(1);
                        }
                    } , 500);
                }
                return result;
            }
        }
        return result;
    }

    @Override
    public void closeVideo() {

    }

    @Override
    public void videoImageSet(int videoId, int brightness, int color, int contrast) {
        // These are the registers that refreshVideoParameters skips, so loading a table keeps
        // these values. Each value is masked to its low byte, and color is written to both 0x13
        // and 0x14.
        writeReg(sSlaveAddrTW9992 , 0x10 , brightness & 0xFF);
        writeReg(sSlaveAddrTW9992 , 0x11 , contrast & 0xFF);
        writeReg(sSlaveAddrTW9992 , 0x13 , color & 0xFF);
        writeReg(sSlaveAddrTW9992 , 0x14 , color & 0xFF);
    }

    @Override
    public void refreshVideoParameters() {
        if (!isTw9992Init){
            if (init() >= 0){
                isTw9992Init = true;
            }
        }

        // When refresh is blocked or no channel above 0 has been opened, only the resetting flag
        // is cleared.
        if (ToolkitPlatform.canRefreshVideoParam() == 0 || mVideoId == 0){
            isTw9992Reseting = false;
            return;
        } else {
            openIcVideo(mVideoId);
            videoParameters(mVideoId);
        }
        isTw9992Reseting = false;
    }

    /**
     * Acts on a change of state or when a table load set needReSet73. Only a non-zero state waits
     * 100 ms, writes 0 to register 0x73 and clears the flag; an off state just records the value
     * and leaves the flag pending.
     */
    private void signalOn(int on){
        if (mSignalOn != on || needReSet73){
            mSignalOn = on;
            if (mSignalOn != 0){
                ToolkitApp.threadSleep(100);
                writeReg(sSlaveAddrTW9992 , 0x73 , 0x00);
                needReSet73 = false;
            }
        }
    }

    private int getSignalOn(){
        int reg3 = readReg(sSlaveAddrTW9992 , 0x03);
        // Requires bits 7..5 of register 0x03 to equal 3 and bit 3 to be set, e.g. 0x68 gives 0x68
        // >> 5 = 3 and bit 3 = 1, so the signal counts as present.
        if ((reg3 >> 5 & 0x07) == 0x03 && (reg3 >> 3 & 0x01) == 0x01){
            return 1;
        }
        return 0;
    }

    // reads the NTSC/PAL bit three times; returns -1 if the readings differ
    private int chackNP(){
        // Bit 0 of register 0x03 is sampled with two 10 ms sleeps, which blocks the calling thread
        // for about 20 ms; an agreed bit is reported to HandlerMain only if getSignalOn, a fourth
        // read, sees a signal.
        int reslut = -1;
        int result1 = readReg(sSlaveAddrTW9992,0X03) & 0x01;
        int result2;
        int result3;
        ToolkitApp.threadSleep(10);
        result2 = readReg(sSlaveAddrTW9992 , 0X03) & 0x01;
        ToolkitApp.threadSleep(10);
        result3 = readReg(sSlaveAddrTW9992 , 0X03) & 0X01;
        if (result1 == result2 && result1 == result3 && result2 == result3){
           reslut = result1;
            if (getSignalOn() != 0){
                HandlerMain.signalNtscPal(result1);
            }
        }
        return reslut;
    }

    // register/value pairs
    private int[] NOR_CVBS_INIT={
        0x70, 0x01,
        0x1C, 0x1F,
        0x00, 0x92,
        0x01, 0x00,
        0x02, 0x40,
        0x03, 0x69,
        0x04, 0x00,
        0x05, 0x09,
        0x0C, 0xCC,
        0x0D, 0x00,
        0x10, 0xE8,
        0x11, 0x75,
        0x12, 0x18,
        0x13, 0x80,
        0x14, 0x80,
        0x15, 0x00,
        0x17, 0x80,
        0x18, 0x44,
        0x19, 0x06,
        0x1A, 0x10,
        0x1B, 0x00,
        0x1D, 0x7F,
        0x1F, 0x00,
        0x20, 0x50,
        0x21, 0x22,
        0x22, 0xF0,
        0x23, 0xCF,
        0x24, 0xBC,
        0x25, 0xB8,
        0x26, 0x44,
        0x27, 0x38,
        0x28, 0x00,
        0x29, 0x00,
        0x2A, 0x78,
        0x2B, 0x44,
        0x2C, 0x30,
        0x2D, 0x14,
        0x2E, 0xA5,
        0x2F, 0xE4,
        0x30, 0x00,
        0x31, 0x10,
        0x32, 0xFF,
        0x33, 0xC5,
        0x34, 0x1A,
        0x35, 0x00,
        0x36, 0x5A,
        0x37, 0x18,
        0x38, 0xDD,
        0x39, 0x00,
        0x3A, 0x30,
        0x3B, 0x00,
        0x3C, 0x00,
        0x3D, 0x00,
        0x3F, 0x1A,
        0x40, 0x80,
        0x41, 0x00,
        0x42, 0x00,
        0x48, 0x02,
        0x49, 0x00,
        0x4A, 0xA1,
        0x4B, 0x0A,
        0x4C, 0x00,
        0x4D, 0x01,
        0x4E, 0x01,
        0x50, 0x00,
        0x51, 0x77,
        0x52, 0x00,
        0x53, 0x00,
        0x54, 0x16,
        0x55, 0x00,
        0x56, 0x00,
        0x57, 0x00,
        0x58, 0x00,
        0x60, 0x00,
        0x61, 0x00,
        0x62, 0x00,
        0x63, 0x00,
        0x71, 0xA5,
        0x72, 0xA0,
        0x74, 0xF0,
        0x75, 0x00,
        0x76, 0x17,
        0x77, 0x05,
        0x78, 0x88,
        0x79, 0x06,
        0x7A, 0x28,
        0x7B, 0x46,
        0x7C, 0xB3,
        0x7D, 0x06,
        0x7E, 0x13,
        0x7F, 0x10,
        0x80, 0x05,
        0x81, 0xA0,
        0x82, 0x11,
        0x83, 0x11,
        0x84, 0x02,
        0x85, 0x0E,
        0x86, 0x08,
        0x87, 0x37,
        0x88, 0x00,
        0x89, 0x00,
        0x8A, 0x02,
        0x8B, 0x33,
        0x8C, 0x22,
        0x8D, 0x03,
        0x8E, 0x22,
        0x8F, 0x01,
        0x90, 0x00,
        0x91, 0x0C,
        0x92, 0x00,
        0x93, 0x0E,
        0x94, 0x07,
        0x95, 0xFF,
        0x96, 0x1A,
        0x9B, 0x02,
        0xA0, 0x00,
        0xA1, 0x00,
        0xA2, 0x30,
        0xA3, 0xC0,
        0xA4, 0x00,
        0xC0, 0x47,
        0xC1, 0x20,
        0xFF, 0xFF,
    };

    /**
     * Applied by videoParametersLast; both this table and the PAL table differ only in registers
     * 0x07 to 0x0A and set register 0x73 to 0x20, which signalOn later overwrites with 0x00.
     */
    private int[] NOR_CVBS_NTSC={
            0x07,0x02,
            0x08,0x15,
            0x09,0xF0,
            0x0a,0x14,
            0x0b,0xD0,
            0x73,0x20,
    };

    private int[] NOR_CVBS_PAL={
            0x07,0x12,
            0x08,0x17,
            0x09,0x20,
            0x0a,0x1E,
            0x0b,0xD0,
            0x73,0x20,
    };
}
