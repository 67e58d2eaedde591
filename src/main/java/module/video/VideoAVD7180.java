/*
 * Video decoder reached over I2C at slave address 32. The bus is opened only on chip id 4, and a
 * 100 ms tick reads register 0x10 and reports signal and format to HandlerMain once two
 * consecutive reads agree. openVideo selects the input by rewriting the low nibble of register 0,
 * with a different mapping on platform 9.
 */
package module.video;

import chip.DataChip;

import module.main.HandlerMain;

import util.I2c;

public class VideoAVD7180 extends VideoBase {
    
    private I2c mI2c = new I2c();
    
    /**
     * Static, so every instance uses the same address.
     */
    public static int sSlaveAddrAVD7180 = 32;
    // 上一次和当前读到的状态寄存器值
    private int mSignalCurr;
    private int mSignalLast;
    
    private void writeReg(int regAddr, int value) {
        mI2c.write(sSlaveAddrAVD7180, regAddr, value);
    }
    
    private int readReg(int regAddr) {
        return mI2c.read(sSlaveAddrAVD7180, regAddr);
    }
    
    @Override
    public void in() {
        String i2cPath = null;
        // Only chip id 4 opens a bus; on other chips the tick is still registered but reads go to
        // an unopened bus.
        switch (DataChip.getChipId()) {
            case 4:
                i2cPath = "/dev/i2c-4";
                
                break;
            
            default:
                break;
        }
        if (i2cPath != null) {
            mI2c.open(i2cPath);
        }
        HandlerVideo.add100msTick(mCheckSignalTick);
    }
    
    @Override
    public void out() {
        HandlerVideo.remove100msTick(mCheckSignalTick);
        mI2c.close();
    }
    
    private Runnable mCheckSignalTick = new Runnable() {
        
        @Override
        public void run() {
            if (DataVideo.sIsVideoOn) {
                // A new value is acted on only when it matches the previous read, so a change
                // takes two ticks, about 200 ms, to be reported.
                mSignalLast = mSignalCurr;
                mSignalCurr = readReg(0x10);
                if (mSignalCurr == mSignalLast) {
                
                    int signalOn = 0;
                    // Bit 0 clear means no signal. With it set, upper nibble 0x00 or 0x20 reports
                    // format 0, and 0x40 or 0x50 reports format 1; any other nibble counts as no
                    // signal. Example: 0x41 gives signal on with format 1, 0x31 gives signal off.
                    if ((mSignalCurr & 0x01) == 0) {
                        signalOn = 0;
                    } else if (((mSignalCurr & 0xf0) == 0)
                            || ((mSignalCurr & 0xf0) == 0x20)) {
                        signalOn = 1;
                        HandlerMain.signalNtscPal(0);
                    } else if (((mSignalCurr & 0xf0) == 0x40)
                            || ((mSignalCurr & 0xf0) == 0x50)) {
                        signalOn = 2;
                        HandlerMain.signalNtscPal(1);
                    } else {
                        signalOn = 0;
                    }
                    // Values 1 and 2 both collapse to signal on.
                    HandlerMain.signalOn(signalOn != 0 ? 1 : 0);
                }
            }
        }
    };
    
    @Override
    public void openVideo(int type) {
        // Read-modify-write that keeps the upper nibble. Example: register 0x57 with type 1 off
        // platform 9 becomes 0x53. Types without a case leave the register unchanged.
        int value = readReg(0);
        if (DataChip.getPlatformId() == 9) {
            switch (type) {
                case 1:
                    writeReg(0, value & 0xf0 | 0);
                    break;
            
                default:
                    break;
            }
        } else {
            switch (type) {
                case 1:
                    writeReg(0, value & 0xf0 | 3);
                    break;
                case 2:
                    writeReg(0, value & 0xf0 | 4);
                    break;
           
                default:
                    break;
            }
        }
    }
    
    @Override
    public void videoParameters(int videoIn) {
    }
    
    @Override
    public void closeVideo() {
        
    }
    
    @Override
    public void videoImageSet(int videoType, int eBrightness, int eSaturation, int eContrast) {
        // Values are written without clamping or masking.
        writeReg(0x0A, eBrightness);
        writeReg(0x08, eContrast);
        writeReg(0x0B, eSaturation);
    }
    
    /**
     * Writes a fixed sequence; register 0x0E is written before and after 0x55, so the writes
     * cannot be reordered or merged without changing what is written between them.
     */
    public void videoParametersAVD7180() {
        writeReg(0x04, 0x57);
        writeReg(0x17, 0x41);
        writeReg(0x31, 0x02);
        writeReg(0x3D, 0xA2);
        writeReg(0x3E, 0x6A);
        writeReg(0x3F, 0xA0);
        writeReg(0x0E, 0x80);
        writeReg(0x55, 0x81);
        writeReg(0x0E, 0x00);
        writeReg(0xF3, 0x0F);
    }
    
}
