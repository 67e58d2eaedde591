/*
 * Drives a video decoder chip over I2C. in() opens a bus chosen by chip id and registers a 100 ms
 * tick that reports signal state while video is on. openVideo() loads the init table once, and
 * videoImageSet() writes picture values. Every register access goes through writeReg/readReg,
 * which a debug system property or the platform refresh check can short-circuit.
 */
package module.video;

import android.os.SystemProperties;
import android.util.Log;

import chip.DataChip;

import module.main.HandlerMain;

import util.I2c;
import util.ToolkitPlatform;

public class VideoPR2000 extends  VideoBase{
    public static final boolean DEBUG = true;
    /**
     * I2C slave address used for every register access in this class.
     */
    public static int sSlaveAddr = 0xB8;
    private final int regAddrVideoId = 0x00;
    public static boolean isVideoIcInit = false;
    private String TAG = "pr2000";
    private I2c mI2C = new I2c();
    private final int regAddrBrightness = 0x00;
    private final int regAddrColor = 0x00;
    private final int regAddrContrast = 0x00;

    /**
     * Returns 1 without touching the bus when the debug property is set, -1 when ToolkitPlatform
     * reports that video parameters cannot be refreshed, and otherwise the I2c write result;
     * callers add these results together.
     */
    private int writeReg(int slaveAddr , int regAddr , int value){
        int result;
        if (SystemProperties.getBoolean("sys.fyt.video.debug" , false)){
            result = 1;
        } else {
            result = ToolkitPlatform.canRefreshVideoParam() == 0 ? -1 : this.mI2C.write(slaveAddr,regAddr,value);
        }
        return result;
    }

    private int readReg(int slaveAddr, int regAddr) {
        int result;
        if (SystemProperties.getBoolean("sys.fyt.video.debug" , false)){
            result = 1;
        } else {
            result = ToolkitPlatform.canRefreshVideoParam() == 0 ? -1 : this.mI2C.read(slaveAddr,regAddr);
        }
        return result;
    }

    @Override
    public void in() {
        // Only chip ids 5 and 7 open a bus; any other id opens nothing, but the tick is still
        // registered.
        switch (DataChip.getChipId()){
            case 5:
                this.mI2C.open("/dev/i2c-4");
                break;
            case 7:
                this.mI2C.open("/dev/i2c-6");
                break;
        }
        HandlerVideo.add100msTick(this.mCheckSignalTick);
    }

    @Override
    public void out() {
        HandlerVideo.remove100msTick(this.mCheckSignalTick);
    }

    /**
     * Never reads the chip: every 100 ms while DataVideo.sIsVideoOn is set it reports standard
     * value 0 and signal present to HandlerMain.
     */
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
     * Returns the summed write results of the init table and logs that total to both the text log
     * and logcat.
     */
    private int init(){
        int reslut = 0;
        reslut += refreshVideoParameters(NOR_VIDEO_INIT);
        HandlerMain.write2Txt("初始化IC结果 = " + reslut);
        Log.d(TAG , "初始化IC结果 = "+ reslut);
        return reslut;
    }

    @Override
    public void openVideo(int channel) { 
        // isVideoIcInit is static, so the table is loaded once for all instances; a negative total
        // leaves it false and the load is tried again on the next openVideo.
        if (!isVideoIcInit){
            if (init() >= 0) isVideoIcInit = true;
        }
    }

    @Override
    public void videoParameters(int channel) {

    }

    @Override
    public void refreshVideoParameters() {

    }

    @Override
    public void closeVideo() {

    }

    @Override
    public void videoImageSet(int videoId, int brightness, int color, int contrast) {
        // Only the low byte of each value is sent, e.g. 300 & 0xFF = 44.
        writeReg(sSlaveAddr , regAddrBrightness , brightness & 0xFF);
        writeReg(sSlaveAddr , regAddrColor , color & 0xFF);
        writeReg(sSlaveAddr , regAddrContrast , contrast & 0xFF);
    }

    private int[] NOR_VIDEO_INIT={
    };

    /**
     * Walks the table as register/value pairs. The bound length - 1 drops an unpaired last
     * element, so a 5-element table writes pairs 0-1 and 2-3 only. Pairs whose register is 0x00
     * are skipped, a null or empty table returns 0, and the result is the sum of all write
     * results.
     */
    private int refreshVideoParameters(int[] parameters){
        int result = 0;
        if (parameters != null && parameters.length > 0){
            for (int i = 0 ; i < parameters.length -1 ; i += 2){
                if (parameters[i] == 0x00 ||
                        parameters[i] == 0x00 ||
                        parameters[i] == 0x00 ||
                        parameters[i] == 0x00){
                    continue;
                }
                result = result + writeReg(sSlaveAddr , parameters[i] , parameters[i + 1]);
                HandlerMain.write2Txt("regAddr = " + String.format("%02X " , parameters[i]) + " value = " + String.format("%02X ", parameters[i + 1]) + ";result = " + result);
                Log.d(TAG , "regAddr = " + String.format("%02X " , parameters[i]) + " value = " + String.format("%02X ", parameters[i + 1]) + ";result = " + result);
            }
        }
        return result;
    }
}
