/*
 * Template video backend. in() opens an I2C bus chosen by chip id, and while video is on a 100 ms
 * tick reports format 0 with signal on regardless of the chip. The first successful openVideo
 * writes the register pairs in NOR_VIDEO_INIT once per process, and all bus access goes through
 * guards that can skip it.
 */
package module.video;

import android.os.SystemProperties;
import android.util.Log;

import chip.DataChip;

import module.main.HandlerMain;

import util.I2c;
import util.ToolkitPlatform;

public class VideoDemo extends VideoBase {
    public static final boolean DEBUG = true;
    private String TAG = "pr2000";

    private final int regAddrVideoId = 0x0;
    private final int regAddrBrightness = 0x0;
    private final int regAddrColor = 0x0;
    private final int regAddrContrast = 0x0;

    private I2c mI2C = new I2c();

    /**
     * Static, so shared by every instance.
     */
    public static int sSlaveAddr =0xb8;

    /** 视频IC是否已初始化 */
    public static boolean isVideoIcInit =false;

    private Runnable mCheckSignalTick = new Runnable() {
        @Override
        public void run() {
            if (DataVideo.sIsVideoOn) {
                HandlerMain.signalNtscPal(0);
                HandlerMain.signalOn(1);
            }
        }
    };

    /**
     * With the debug property set, returns 1 without touching the bus; returns -1 when the
     * platform reports that parameters cannot be refreshed.
     */
    private int writeReg(int slaveAddr, int regAddr, int value) {
        if (DEBUG && SystemProperties.getBoolean("sys.fyt.video.debug",false))
            return 1;
        if (DEBUG && ToolkitPlatform.canRefreshVideoParam() == 0) {
            return -1;
        }
        return mI2C.write(slaveAddr, regAddr, value);
    }

    private int readReg(int slaveAddr, int regAddr) {
        if (DEBUG && SystemProperties.getBoolean("sys.fyt.video.debug",false))
            return 1;
        if (DEBUG && ToolkitPlatform.canRefreshVideoParam() == 0) {
            return -1;
        }
        return mI2C.read(slaveAddr, regAddr);
    }

    @Override
    public void in() {
        String i2cPath = null;
        // Chip ids 5 and 7 select a bus; any other id leaves it unopened.
        switch (DataChip.getChipId()) {
            case 5:
                i2cPath = "/dev/i2c-4";
                break;
            case 7:
                i2cPath = "/dev/i2c-6";
                break;
            default:
                break;
        }
        if (i2cPath != null) {
            mI2C.open(i2cPath);
        }
        HandlerVideo.add100msTick(mCheckSignalTick);
    }

    @Override
    public void out() {
        HandlerVideo.remove100msTick(mCheckSignalTick);
    }

    /**
     * Flattened register/value pairs, consumed two at a time by refreshVideoParameters.
     */
    private int[] NOR_VIDEO_INIT = new int[]{
    };

    /** 首次打开视频时初始化视频IC */
    private int init() {
        int reslut = 0;
        // The result is the sum of the write results, so any -1 can make it negative.
        reslut += refreshVideoParameters(NOR_VIDEO_INIT);
        HandlerMain.write2Txt("初始化IC结果 = "+reslut);
        Log.d(TAG,"初始化IC结果 = "+reslut);
        return reslut;
    }

    @Override
    public void openVideo(int type) {
        // Once the flag is set, init is not called again; a negative result leaves it unset so the
        // next open retries.
        if (!isVideoIcInit && init() >= 0){
            isVideoIcInit = true;
        }
    }

    @Override
    public void videoParameters(int videoIn) {

    }

    @Override
    public void refreshVideoParameters() {

    }

    @Override
    public void closeVideo() {
    }

    /**
     * 设置亮度、色彩和对比度
     */
    @Override
    public void videoImageSet(int videoId, int brightness, int color, int contrast) {
        // Each value is masked to its low byte; for example 300 is written as 44.
        writeReg(sSlaveAddr, 0, brightness&0xff);
        writeReg(sSlaveAddr, 0, color&0xff);
        writeReg(sSlaveAddr, 0, contrast&0xff);
    }

    private int refreshVideoParameters(int []parameters){
        int ret = 0;
        if (parameters == null || parameters.length <= 0) return ret;
        // Steps over even indices and stops before the last element, so an odd trailing value is
        // ignored. Example: length 5 writes pairs (0,1) and (2,3) and skips index 4.
        for (int i = 0;i < parameters.length -1;i = i +2){
            if (parameters[i] != 0x00 && parameters[i] != 0x00 && parameters[i] != 0x00 && parameters[i] != 0x00){
                // Pairs whose address is 0 are skipped; the logs show the running sum, not each
                // write's own result.
                ret += writeReg(sSlaveAddr, parameters[i], parameters[i+1]);
                HandlerMain.write2Txt("regAddr = " +String.format("%02X ", parameters[i])+" value = "+String.format("%02X ", parameters[i+1])+";result = "+ret);
                Log.d(TAG,"regAddr = " +String.format("%02X ", parameters[i])+" value = "+String.format("%02X ", parameters[i+1])+";result = "+ret);
            }
        }
        return ret;
    }
}
