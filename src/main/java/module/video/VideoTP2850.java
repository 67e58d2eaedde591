/*
 * Drives a video decoder chip over I2C for a set of video inputs. It loads whole register tables,
 * selects the chip input for a channel and writes brightness, color and contrast. A 100 ms tick
 * polls status register 1 and format register 3, reloads the matching table when the detected
 * format changes, and reports signal state and format to HandlerMain. Static flags shared by every
 * path (isVideoIcInit, formatpre, is2850Reseting, error_cnt) tie init, detection and the chip
 * resets together. in() must run first: it opens the bus and registers the tick and wakeup hooks
 * that out() removes.
 */
package module.video;

import android.os.SystemProperties;
import android.os.UEventObserver;
import android.util.Log;

import app.ToolkitApp;

import chip.DataChip;

import com.valdetra.jni.ToolsJni;

import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.HandlerHelper;
import util.HandlerRemove;
import util.I2c;
import util.ToolkitPlatform;

public class VideoTP2850 extends VideoBase {
    public static final boolean DEBUG = true;

    public static final int VID_NULL      =0;
    public static final int VID_CAM_29    =1;
    public static final int VID_AUX_28    =2;
    public static final int VID_TV_27     =3;
    public static final int VID_CDC_26    =4;
    public static final int VID_DVD_262524=5;
    public static final int VID_PB_25     =6;
    public static final int VID_PR_24     =7;

    /**
     * I2C slave address used by every register read and write in this class.
     */
    public static int      sSlaveAddr        = 0x44;
    /**
     * Set after a table load succeeds or after refreshVideoParameters(); cleared by the
     * sleep/wakeup hook; openVideo and mInit2850 load the table only while it is false.
     */
    public static boolean  isVideoIcInit     = false;
    public static boolean  isCheckSignalRegInit     = false;
    /**
     * Set by every chip reset path and cleared only by refreshVideoParameters(); while it is true
     * iicerrorcheck stops counting chip-id mismatches.
     */
    public static boolean  is2850Reseting = false;
    /**
     * Cleared when a channel is opened and set by closeVideo; while it is true refreshpara never
     * reports signal on.
     */
    public static boolean  ischannelset = false;
    /**
     * Last channel passed to openIcVideo; refreshVideoParameters() reselects it, and refreshpara
     * stores the camera type only while it equals 1.
     */
    public static int      sVideoChannel=1;
	
    private        String  TAG          = "2850";
    /**
     * Last format code applied (signalcheckNP numbering) or -1 after a reset, so the next valid
     * detection always reloads a table.
     */
    private static int     formatpre = -1;
    public         int     FormatPre;
    private    I2c         mI2C = new I2c();
    /**
     * Writing this register selects the register page; value 0 is page 0, where the image and
     * input registers below live.
     */
    private    final int   regAddrPage = 0x40;
    private    final int   regAddrVideoId = 0x41;
    private    final int   regAddrBrightness = 0x10;
    private    final int   regAddrColor = 0x12;
    private    final int   regAddrContrast = 0x11;
    /**
     * Counts 100 ms ticks while video is on; it wraps at 10, so the slower checks run about once
     * per second. T500msCnt and T1SCnt are not advanced here.
     */
    public int T100msCnt = 0;
    public int T500msCnt = 0;	
    public int T1SCnt = 0;
    /**
     * Consecutive chip-id mismatches seen by iicerrorcheck; three in a row trigger a reset.
     */
    private static int error_cnt;
    /**
     * Returns 1 without touching the bus while the debug property is set. Otherwise it returns -1
     * when ToolkitPlatform refuses parameter refresh, and 1 after the write whatever the bus
     * result was.
     */
    private     int           writeReg(int slaveAddr, int regAddr, int value) {
        if (!SystemProperties.getBoolean("sys.fyt.video.debug", false)) {
            if(ToolkitPlatform.canRefreshVideoParam() == 0)
                return -1;
            mI2C.write(slaveAddr, regAddr, value);
        }

        return 1;
    }

    /**
     * Same gating as writeReg: debug gives 1, a refused refresh gives -1, otherwise the byte read.
     * A -1 has every bit set, so callers that test bit 7 of register 1 see it as set.
     */
    private     int           readReg(int slaveAddr, int regAddr) {
        return !SystemProperties.getBoolean("sys.fyt.video.debug", false) ? ToolkitPlatform
                .canRefreshVideoParam() == 0 ? -1 : this.mI2C
                        .read(slaveAddr, regAddr) : 1;
    }

    /**
     * Runs on each sleep/wakeup notification: a zero wakeup state marks the chip uninitialised,
     * any other value queues mInit2850 to reload the startup table.
     */
    private final Runnable mWakeUpRuannable = new Runnable() {
        @Override
        public void run() {
            if (DataMain.sSleepWakeup == 0) {
                isVideoIcInit = false;
            } else {
                HandlerRemove.getInstance().post(mInit2850);
            }
        }
    };

    @Override
    public void in() {
        // Picks the I2C bus from the chip id; ids other than 4 and 5 leave the bus unopened.
        switch (DataChip.getChipId()) {
            case 4:
                this.mI2C.open("/dev/i2c-4");
                break;
            case 5:
                this.mI2C.open("/dev/i2c-0");
                break;
        }

        // The wakeup hook and the 100 ms tick registered here are removed by out(), so the two
        // calls must stay paired.
        EventMain.NE_SLEEP_WAKEUP.addNotify(mWakeUpRuannable, 0);
		      HandlerVideo.add100msTick(this.mCheckSignalTick);
        Log.d(TAG, "void in()......");
    }

    @Override
    public void out() {
        EventMain.NE_SLEEP_WAKEUP.removeNotify(this.mWakeUpRuannable);
        HandlerVideo.remove100msTick(this.mCheckSignalTick);
        Log.d(TAG, "void out()......");
    }
	
    /**
     * Loads the 720p table and returns the summed writeReg results, which are negative only when
     * more writes were refused than accepted.
     */
    private int init() {
        int reslut = 0;

        reslut += this.refreshVideoParameters(TVI_720P_25FPS);
        Log.d(TAG, "int init()......");

        return reslut;
    }

    /**
     * Reloads the startup table once per second until the summed result is non-negative; once
     * isVideoIcInit is true a post does nothing.
     */
    private final Runnable mInit2850 = new Runnable() {
        public void run() {
            if(!isVideoIcInit) {
                int result = init();
                if(result >= 0) {
                    isVideoIcInit = true;
                } else {
                    // retry until the chip accepts the initial table
                    HandlerRemove.getInstance().postDelayed(this, 1000);
                }
            }
        }
    };

    @Override
    public void openVideo(int channelID) {

	// Initialises lazily on the first open; unlike mInit2850 a failed load is not retried here,
	// only on the next open.
	if(!isVideoIcInit) {
        int result = init();
        if(result >= 0) {
            isVideoIcInit = true;
        }
    	}
		
        // Channels 0 to 10 index DataMain.VIDEO_ID_MAP_PORT; other ids are ignored.
        if (channelID >= 0 && channelID <= 10) {

            Log.d(TAG, "void openVideo()......");
            openIcVideo(channelID);
        }
    }

    /**
     * Same reset as Reset2850, except that it does not restore the page-8 registers or rearm the
     * uevent observer.
     */
    public static void Rest2850(){
    	ToolsJni.cmd_33_reset_videoIc(1);
    	formatpre = -1;
    	is2850Reseting = true;
		
	error_cnt=0;
}
    /**
     * Maps the channel to a board port and the port to a chip input, then writes the input-select
     * register. Ports 1 to 4 become inputs 0 to 3; any other port skips the write but still
     * records the channel.
     */
    private void openIcVideo(int channelID) {
        if (channelID >= 0 && channelID <= 10) {
            int videoPort = DataMain.VIDEO_ID_MAP_PORT[channelID];
            int mVideoChannel = -1;
            Log.d(TAG, "2850channel = " + channelID + " videoPort = "
                    + videoPort);

		sVideoChannel = channelID;
		// A new open lets the tick report signal on again after closeVideo.
		ischannelset = false;
			
            switch (videoPort) {
                case 1:
                    mVideoChannel = 0;
                    break;

                case 2:
                    mVideoChannel = 1;
                    break;

                case 3:
                    mVideoChannel = 2;
                    break;

                case 4:
                    mVideoChannel = 3;
                    break;
            }

            if (mVideoChannel != -1) {
			// Waits one fixed 100 ms if the bus is flagged busy; the flag is not read again before
			// writing.
			if (SystemProperties.getInt("sys.fyt.cvbs.iic.busy",-1) == 1) {
                            ToolkitApp.threadSleep(100);
                        }
			int writeresult = writeReg(sSlaveAddr, regAddrVideoId, mVideoChannel);			
			int length_cnt = 0;
			// Post-increment makes length_cnt reach 61 only when all 60 retries fail: the test
			// runs with 0 to 59, then fails at 60 and leaves 61. A retry that succeeds stops the
			// loop with the count at 60 or less, because the write check short-circuits first.
			while((writeresult == -1)&&(length_cnt++) < 60) {
				Log.d("LG", "2850pageerror111111!!***** = ");
				writeresult = writeReg(sSlaveAddr, regAddrVideoId, mVideoChannel);
				ToolkitApp.threadSleep(50);
			}
			// every retry failed: reset the video chip
			if (length_cnt == 61){  
								Log.d("LG", "2850pageerror111111!!***** reset 2850");
                            ToolsJni.cmd_33_reset_videoIc(1);
                            formatpre = -1;
                            is2850Reseting = true;
                            // After a reset, restores the page-8 registers and leaves the chip on
                            // page 0.
                            reg10check();
                            error_cnt=0;
			} 
                Log.d(TAG, "2850 channel value = " + String.format("%02X ", new Object[]{Integer.valueOf(mVideoChannel)}) + " writeresult = " + writeresult);

            }
			
		// A camera type stored by refreshpara for channel 1 is applied at once on reopen, instead
		// of waiting for the tick to detect the format again.
		int remFormat=SystemProperties.getInt("sys.fyt.camera_type", -1);
		if (remFormat != -1){
			if (channelID == 1){
			Log.d(TAG, "直接使用记忆的摄像头类型来刷 2825参数 = " + remFormat);
			rewritebackcarpara(remFormat);
			}
		}
        }
    }

    @Override
    public void videoParameters(int channelID) {
        if (channelID >= 0 && channelID <= 10) {
           Log.d(TAG, "void videoParameters()......");
        }
    }

    @Override
    public void refreshVideoParameters() {

		// Table loads skip input select (0x41) on page 0, so the channel is rewritten by
		// openIcVideo just after. Only then is the reset flag cleared, which lets iicerrorcheck
		// count again.
		this.refreshVideoParameters(NOR_CVBS_NTSC);
		isVideoIcInit = true;

		this.openIcVideo(this.sVideoChannel);		
		is2850Reseting = false;
            
        Log.d(TAG, "void refreshVideoParameters()......");
    }

    @Override
    public void closeVideo() {
        Log.d(TAG, "void closeVideo()......");

        if (!SystemProperties.getBoolean("sys.fyt.video.debug", false)) {
            	HandlerMain.signalOn(0);
		ischannelset = true;
		Log.d(TAG, "closeVideo.signalOn(111111111)");
        }
    }

    @Override
    public void videoImageSet(int videoId, int brightness, int color, int contrast) {
        if (!SystemProperties.getBoolean("sys.fyt.video.debug", false)) {
            int i;
	     int iicbusyflag = 0;
            if (SystemProperties.getInt("sys.fyt.cvbs.iic.busy",-1) == 1) {
                for (i = 0;i<200;i++){
                 ToolkitApp.threadSleep(2);
                  iicbusyflag = SystemProperties.getInt("sys.fyt.cvbs.iic.busy",-1);
                  Log.d(TAG, "iicbusyflag11111***** = " + iicbusyflag +"i***=" + i);
                 if (iicbusyflag == 0) {
                     break;
                 } 
                } 
            }

	     // wait until the chip is back on page 0
	     int temp = readReg(sSlaveAddr,regAddrPage);
	     // i++ in the test limits this to 200 extra reads; a refused read returns -1, which is
	     // never 0, so it uses the full 1 s.
	     for(i = 0; temp != 0x00 && i++ < 200; ) {
			Log.d(TAG, "2850pageerror111111!!***** = ");
			ToolkitApp.threadSleep(5);
			temp = readReg(sSlaveAddr,regAddrPage);
		}

            // Only the low byte is sent, e.g. 300 & 255 = 44.
            writeReg(sSlaveAddr, regAddrBrightness, brightness & 255);

	     if (SystemProperties.getInt("sys.fyt.cvbs.iic.busy",-1) == 1) {
                for (i = 0;i<200;i++){
                 ToolkitApp.threadSleep(2);
                  iicbusyflag = SystemProperties.getInt("sys.fyt.cvbs.iic.busy",-1);
                  Log.d(TAG, "iicbusyflag22222***** = " + iicbusyflag +"i***=" + i);
                 if (iicbusyflag == 0) {
                     break;
                 } 
                } 
            }

	     temp = readReg(sSlaveAddr,regAddrPage);
	     for(i = 0; temp != 0x00 && i++ < 200; ) {
			Log.d(TAG, "2850pageerror22222!!***** = ");
			ToolkitApp.threadSleep(5);
			temp = readReg(sSlaveAddr,regAddrPage);
		}

            writeReg(sSlaveAddr, regAddrColor, color & 255);

	     if (SystemProperties.getInt("sys.fyt.cvbs.iic.busy",-1) == 1) {
                for (i = 0;i<200;i++){
                 ToolkitApp.threadSleep(2);
                  iicbusyflag = SystemProperties.getInt("sys.fyt.cvbs.iic.busy",-1);
                  Log.d(TAG, "iicbusyflag33333***** = " + iicbusyflag +"i***=" + i);
                 if (iicbusyflag == 0) {
                     break;
                 } 
                } 
            }

	     temp = readReg(sSlaveAddr,regAddrPage);
	     for(i = 0; temp != 0x00 && i++ < 200; ) {
			Log.d(TAG, "2850pageerror333333!!***** = ");
			ToolkitApp.threadSleep(5);
			temp = readReg(sSlaveAddr,regAddrPage);
		}

            writeReg(sSlaveAddr, regAddrContrast, contrast & 255);

            Log.d(TAG, "void videoImageSet()......");
        }
    }

    // Writes register/value pairs; image and channel registers on page 0 are skipped.
    private int refreshVideoParameters(int[] parameters) {
        int result = 0;
        int y;
        if (parameters != null && parameters.length > 0) {
            int regAddr = 0;
		int iicbusyflag = SystemProperties.getInt("sys.fyt.cvbs.iic.busy",-1);
		// A busy bus gets one fixed 200 ms wait before the table is written.
		if (iicbusyflag == 1) {
			ToolkitApp.threadSleep(200);			
		}

            for(y = 0; y < parameters.length - 1; y += 2) {
                if (parameters[y] == regAddrPage) {
                    regAddr = parameters[y + 1];
			
                }

		  if((regAddr ==0)&& ((parameters[y] == 0x10 )||(parameters[y] == 0x12)||(parameters[y] == 0x11)||(parameters[y] == 0x41) ))	{

			 Log.d(TAG, "regAddr***************** = " + String.format("%02X ", new Object[]{Integer.valueOf(parameters[y])}) + 
			 " value = " + String.format("%02X ", new Object[]{Integer.valueOf(parameters[y + 1])}) + ";result = " + result);
			}
			else {
                result += this.writeReg(sSlaveAddr, parameters[y], parameters[y + 1]);
            	}

            }
        }

        return result;
    }

	/**
	 * Last signal state from havesignalcheck (1 present, 0 absent); it is returned unchanged while
	 * the bus is busy. signalonofftemp only tracks changes for the log.
	 */
	private int signalonoffsave=0;
	private int signalonofftemp=0;
	/**
	 * Bit 7 of status register 1 clear means a signal is present, e.g. 0x70 gives 1 and 0x80 gives
	 * 0.
	 */
	private int havesignalcheck() {  
		
		int iicbusyflag = SystemProperties.getInt("sys.fyt.cvbs.iic.busy",-1);
        	if (iicbusyflag == 1) {
			 return signalonoffsave;
	 	} else {		 
			
			int temp = readReg(sSlaveAddr,1);
			int signalflag = (temp >> 7) & 1;
	  
		      if(signalflag != 0) {
		          signalonoffsave = 0;
		      } else {
		           signalonoffsave = 1;
		     }
		     
			if (signalonofftemp != signalonoffsave){
			Log.d(TAG, "signalonoffsave = "+ signalonoffsave + "signalonofftemp = "+signalonofftemp);
				signalonofftemp = signalonoffsave;				
			}
	      	return signalonoffsave;
		}
		
	}

	/**
	 * Last mapped format code, or -1 for none; a busy bus, unstable readings or no signal leave it
	 * unchanged. temp_pre only feeds the log.
	 */
	private int NPtemp = -1;
	private int temp_pre = 0;
	/**
	 * With a signal present it reads the low three bits of register 3 three times, 50 ms apart,
	 * and maps them only when all three agree. The map is 0 to 5, 1 to 4, 2 to 7, 3 to 6, 4 to 3,
	 * 5 to 2 and 7 to -1. For 6, bit 2 of register 1 chooses 0 or 1: readings 6, 6, 6 with
	 * register 1 at 0x04 give 1. This blocks the tick for up to 150 ms.
	 */
	private int signalcheckNP() {
		if(havesignalcheck()!= 0) {

			int iicbusyflag = SystemProperties.getInt("sys.fyt.cvbs.iic.busy",-1);
			if (iicbusyflag == 1) {
				return NPtemp;
		 	} else {	
				// the format register must read the same three times in a row
				int temp = readReg(sSlaveAddr,3)&7;
				ToolkitApp.threadSleep(50);
				int temp1 = readReg(sSlaveAddr,3)&7;
				if (temp == temp1) {
					ToolkitApp.threadSleep(50);
					int temp2 = readReg(sSlaveAddr,3)&7;
					if (temp == temp1 && temp ==temp2 ) {
						if (temp_pre != temp) {
							Log.d(TAG, "temp_pre = "+ temp_pre + "temp = "+temp);
							temp_pre = temp;
						}
						
						switch(temp){
						    case 0 :
								NPtemp = 5;
						    break;
						    case 1 :
								NPtemp = 4;
						    break;
						    case 2 :
						       NPtemp = 7;
						    break;
						    case 3 :
						       NPtemp = 6;
						    break;
						    case 4 :
						       NPtemp = 3;
						    break;
						    case 5 :
								NPtemp = 2;
						    break;	    
						    case 6 :
                                                         ToolkitApp.threadSleep(50);
								int cvbstemp = (readReg(sSlaveAddr,1) >> 2) & 1;						    	
								if(cvbstemp == 0){
									NPtemp = 0; 
								} else {
									NPtemp = 1; 
								}	 					    	
						    break;
						    case 7 :
								NPtemp = -1;
						    break;
						    default:
						    break;
						}				

			            } else {
					Log.d(TAG, "temp = "+ temp + "temp1 = "+temp1 + "temp2 = "+temp2);				
				}
			}
			}
	             
		}else {
			// No signal: reports signal off every tick and returns the previous code.
			if (!SystemProperties.getBoolean("sys.fyt.video.debug", false)) {
		            	HandlerMain.signalOn(0);
		        	}
		}

		return NPtemp;
	}

	/**
	 * Re-reads status register 1. When the saved state is no signal, a clear bit 7 alone gives 1.
	 * Otherwise it needs bit 7 clear and bits 6, 5 and 4 all set, e.g. 0x70 gives 1 and 0x60 gives
	 * 0. Each bit test is a separate bus read.
	 */
	private int getSignalOn() {
		int temp;
		
		if(signalonoffsave == 0){
			temp = (readReg(sSlaveAddr,1) >> 7) & 1;
			if(temp == 0)
				return 1;
			else
				return 0;
		} else {
			temp = (readReg(sSlaveAddr,1) >> 7) & 1;
			if(temp == 1)
				return 0;
			temp = (readReg(sSlaveAddr,1) >> 6) & 1;
			if(temp == 0)
				return 0;
			temp = (readReg(sSlaveAddr,1) >> 5) & 1;
			if(temp == 0)
				return 0;
			temp = (readReg(sSlaveAddr,1) >> 4) & 1;
			if(temp == 0)
				return 0;
			else
				return 1;
		}
	}
	
	/**
	 * Runs every tick. A new valid code is saved for channel 1 and becomes formatpre. Codes 0, 1
	 * and 2 load the NTSC, PAL or 720p table: the two CVBS tables set deinterlace to 1, 720p sets
	 * 0. Any other code is only reported through signalNtscPal. -1 changes nothing, so the last
	 * table stays loaded.
	 */
	private void refreshpara() {
		int temp = this.signalcheckNP();
		  
		if (formatpre != temp){
			if ((temp != -1 )){
				Log.d(TAG, "formatpre = "+ formatpre + "temp = "+temp);				    	
				if ( sVideoChannel == 1 && temp !=-1){			
				SystemProperties.set("sys.fyt.camera_type", ""+temp);												
				}		
				formatpre = temp;
						    
				switch(formatpre){
					    case 0 :
					    	ToolkitApp.setSystemProperty("sys.fyt.cvbs.needdeinterlace", "1");					         		
					    	Log.d(TAG, "refreshVideoParameters(NOR_CVBS_NTSC)!");		
					   	this.refreshVideoParameters(NOR_CVBS_NTSC);
					    	break;
					    case 1 :
					    	ToolkitApp.setSystemProperty("sys.fyt.cvbs.needdeinterlace", "1");
					    	Log.d(TAG, "refreshVideoParameters(NOR_CVBS_PAL)!");		
					    	this.refreshVideoParameters(NOR_CVBS_PAL);
					    	break;
					    case 2 :
					    	ToolkitApp.setSystemProperty("sys.fyt.cvbs.needdeinterlace", "0");
					    	Log.d(TAG, "refreshVideoParameters(TVI_720P_25FPS)!");
					    	this.refreshVideoParameters(TVI_720P_25FPS);	
					    	break;	    
					    default:
					    	break;
				}	
				HandlerMain.signalNtscPal(formatpre);
			} 
		} 
			
		// Signal on is reported on every tick that passes the check, unless closeVideo has run
		// since the last open.
		if (getSignalOn() != 0){		
                      if (!ischannelset){
			HandlerMain.signalOn(1);
                       }
	    	}  
	}

	/**
	 * Applies a stored camera type without detection, using the same table choice as refreshpara.
	 * Setting formatpre to the code keeps the next tick from reloading the same table unless
	 * detection reports another code.
	 */
	private void rewritebackcarpara(int temp) {
			    switch(temp){			    
						    case 0 :
						    	ToolkitApp.setSystemProperty("sys.fyt.cvbs.needdeinterlace", "1");					         		
						    	Log.d(TAG, "rewritebackcarpara*****(NOR_CVBS_NTSC)!");		
						   	this.refreshVideoParameters(NOR_CVBS_NTSC);
						   	 break;
						    case 1 :
						    	ToolkitApp.setSystemProperty("sys.fyt.cvbs.needdeinterlace", "1");
						    	Log.d(TAG, "rewritebackcarpara*****(NOR_CVBS_PAL)!");		
						    	this.refreshVideoParameters(NOR_CVBS_PAL);
						    	break;
						     case 2 :
						    	ToolkitApp.setSystemProperty("sys.fyt.cvbs.needdeinterlace", "0");
						    	Log.d(TAG, "rewritebackcarpara*****(TVI_720P_25FPS)!");
						    	this.refreshVideoParameters(TVI_720P_25FPS);	
						    	break;	    
						    default:
						    	break;
				}	
				 formatpre = temp;
				 HandlerMain.signalNtscPal(formatpre);			
	}

	/**
	 * Runs about once per second. The count grows only when both id bytes differ and no reset is
	 * pending; if either byte matches it restarts at 0. On the third mismatch the chip is reset,
	 * and counting pauses until refreshVideoParameters() clears is2850Reseting.
	 */
	private void iicerrorcheck(){
		int iicbusyflag = SystemProperties.getInt("sys.fyt.cvbs.iic.busy",-1);
	       if (iicbusyflag == 1) {
	 	} else {
			// 0xFE/0xFF hold the chip id
			int temp_FE = readReg(sSlaveAddr,0xFE);
			int temp_FF = readReg(sSlaveAddr,0xFF);
	
			if(temp_FE !=0x28 && temp_FF != 0x50 && is2850Reseting == false ){
		       	error_cnt++;
			    if(error_cnt >= 3){
			    	Log.d(TAG, "IIC error------,reseting 2850!!");
			    	Log.d("LG","2850pI2c errorreset 2850");
			    	ToolsJni.cmd_33_reset_videoIc(1);
			    	formatpre = -1;
                           is2850Reseting = true;
			    }
		    
			}else {
				error_cnt=0;   	
		    	}
		}
	}
	
	/**
	 * Skipped while the bus is busy. The final switch back to page 0 is what the page-0 waits in
	 * videoImageSet rely on.
	 */
	public void reg10check()
	{

	    int iicbusyflag = SystemProperties.getInt("sys.fyt.cvbs.iic.busy",-1);
	    if (iicbusyflag == 1) {
			return;
	 	} else {	
			// restore registers 0x10-0x12 on page 8 if they were changed
			writeReg(sSlaveAddr, regAddrPage, 0x08);
			int reg10 = readReg(sSlaveAddr,0x10);
			int reg11 = readReg(sSlaveAddr,0x11);
			int reg12 = readReg(sSlaveAddr,0x12);
			if (reg10 != 0x08 || reg11 != 0x54 ||reg12 !=0x47)
			{	
				writeReg(sSlaveAddr, 0x10, 0x08);
				writeReg(sSlaveAddr, 0x11, 0x54);
				writeReg(sSlaveAddr, 0x12, 0x47);
			}
			writeReg(sSlaveAddr, regAddrPage, 0x00);
		}
	}
	
	/**
	 * True only when bits 6, 5 and 4 of register 1 are all set, e.g. 0x70 gives 7.
	 */
	private boolean checkSignal() {
		int status = readReg(sSlaveAddr,1);
		int statusflag = (status >> 4) & 0x07;
		   return statusflag == 0x07;
	}

	/**
	 * True when bits 6 and 5 of register 1 are both set.
	 */
	private boolean checkVHLock() {
		int temp = readReg(sSlaveAddr,1);
		int statusflag = (temp >> 5) & 0x03;
		return statusflag == 0x03;
	}

	/**
	 * True when bit 4 of register 1 is set.
	 */
	private boolean checkSLock() {
		int statusflag =(readReg(sSlaveAddr,1) >> 4) & 0x01;
		return statusflag == 0x01;
	}
	
	/**
	 * Posted 100 ms after a "dcam=err" uevent. It resets the chip and clears formatpre so the next
	 * detection reloads a table, restores the page-8 registers, then rearms the observer that
	 * onUEvent stopped.
	 */
	private final Runnable Reset2850 = new Runnable() {
        	public void run() {
        			ToolsJni.cmd_33_reset_videoIc(1);
				formatpre = -1;
				is2850Reseting = true;
				reg10check();
				error_cnt=0;
				if(mUEventObserver != null){
					try { 
						startDcamObserving();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Log.d("LG", "Reset2850Reset2850Reset2850");
        		}
    	};
	
	/**
	 * Guarded by this instance's lock, in both startDcamObserving and onUEvent.
	 */
	private boolean mDcamObserving = false;

	/**
	 * Adds the "dcam=err" match only when it is not already registered, so the 100 ms tick does
	 * not stack registrations; onUEvent clears the flag when it stops observing.
	 */
	private synchronized void startDcamObserving() {
		if (!mDcamObserving) {
			mUEventObserver.startObserving("dcam=err");
			mDcamObserving = true;
		}
	}

	/**
	 * On a matching event it stops observing and clears the flag under the instance lock, then
	 * replaces any pending Reset2850 with one 100 ms later. A burst of events therefore gives one
	 * reset, and the tick or Reset2850 resumes observing.
	 */
	private final UEventObserver mUEventObserver = new UEventObserver(){
		public void onUEvent(UEvent event){
			String s = event.toString();
			if(s!= null&&s.contains("dcam=err")) {
				Log.d("LG", "dcam=errdcam=errdcam=err");
				synchronized (VideoTP2850.this) {
					stopObserving();
					mDcamObserving = false;
				}
				HandlerHelper.removeCallbacks(HandlerRemove.getInstance(), Reset2850);
				HandlerHelper.postDelayed(HandlerRemove.getInstance(), Reset2850, 100);				
			}
		}
	};
	
	/**
	 * Does nothing while video is off. The debug property blocks register work, but the tick
	 * counter and observer rearm still run.
	 */
	private Runnable mCheckSignalTick = new Runnable() {
        @Override
        public void run() {
            if (DataVideo.sIsVideoOn) {
                if (!SystemProperties.getBoolean("sys.fyt.video.debug", false)) {
		      refreshpara();
                }
                
                T100msCnt++;
                // Every tenth tick, about once a second, checks the chip id and restores the
                // page-8 registers.
                if (T100msCnt >= 10) {
                    T100msCnt = 0;
                    if (!SystemProperties.getBoolean("sys.fyt.video.debug", false)) {
                 	   iicerrorcheck();
                        reg10check();
                    }
                }
	       try{
			startDcamObserving();
		} catch (Exception e) {
			e.printStackTrace();
			}
            }
        }
    };


    // register/value pairs; writing 0x40 selects the register page
    private int[] TVI_720P_25FPS = new int[] {
        0x40, 0x00,
        0x00, 0x11,
        0x01, 0x7E,
        0x02, 0x42,
        0x03, 0x2D,
        0x04, 0x02,
        0x05, 0x00,
        0x06, 0x32,
        0x07, 0xC0,
        0x08, 0x00,
        0x09, 0x24,
        0x0A, 0x48,
        0x0B, 0xC0,
        0x0C, 0x43,
        0x0D, 0x50,
        0x0E, 0x00,
        0x0F, 0x00,
        0x10, 0x00,
        0x11, 0x50,
        0x12, 0x40,
        0x13, 0x00,
        0x14, 0x00,
        0x15, 0x13,
        0x16, 0x15,
        0x17, 0x00,
        0x18, 0x19,
        0x19, 0xD0,
        0x1A, 0x25,
        0x1B, 0x00,
        0x1C, 0x07,
        0x1D, 0xBC,
        0x1E, 0x80,
        0x1F, 0x80,
        0x20, 0x30,
        0x21, 0x86,
        0x22, 0x38,
        0x23, 0x3C,
        0x24, 0x04,
        0x25, 0xFF,
        0x26, 0x05,
        0x27, 0x2D,
        0x28, 0x00,
        0x29, 0x48,
        0x2A, 0x30,
        0x2B, 0x4A,
        0x2C, 0x0A,
        0x2D, 0x30,
        0x2E, 0x70,
        0x2F, 0x00,
        0x30, 0x48,
        0x31, 0xBB,
        0x32, 0x2E,
        0x33, 0x90,
        0x34, 0x00,
        0x35, 0x25,
        0x36, 0xDC,
        0x37, 0x00,
        0x38, 0x00,
        0x39, 0x08,
        0x3A, 0x32,
        0x3B, 0x26,
        0x3C, 0x00,
        0x3D, 0x60,
        0x3E, 0x00,
        0x3F, 0x00,
        0x41, 0x00,
        0x4C, 0x40,
        0x4E, 0x00,
        0x4F, 0x00,
        0xB5, 0x00,
        0xB6, 0x00,
        0xB7, 0x00,
        0xB9, 0x00,
        0xBA, 0x00,
        0xBC, 0x00,
        0xBE, 0x00,
        0xE6, 0x00,
        0xE7, 0x13,
        0xE8, 0x03,
        0xEF, 0x00,
        0xF0, 0x00,
        0xF3, 0x00,
        0xF4, 0x20,
        0xF5, 0x10,
        0xF6, 0x00,
        0xFA, 0x88,
        0xFB, 0x00,
        0xFC, 0x00,
        0xFD, 0x00,
        0x40, 0x08,
        0x00, 0x40,
        0x01, 0x38,
        0x02, 0x01,
        0x07, 0xFF,
        0x08, 0x0F,
        0x13, 0x24,
        0x14, 0x46,
        0x15, 0x08,
        0x20, 0x12,
        0x25, 0x08,
        0x26, 0x01,
        0x27, 0x0E,
        0x34, 0x1B,
        0x23, 0x00,
        0x40, 0x00,
        0xFF, 0xFF
    };


    /**
     * Loaded by refreshpara or rewritebackcarpara for format code 0. It ends back on page 0, and
     * its page-0 image and input entries are skipped by the table writer.
     */
    private int[] NOR_CVBS_NTSC = new int[] {

        0x40, 0x00,
        0x02, 0x47,
        0x05, 0x00,
        0x06, 0x32,
        0x07, 0xC0,
        0x08, 0x00,
        0x09, 0x24,
        0x0A, 0x48,
        0x0B, 0xC0,
        0x0C, 0x13,
        0x0D, 0x50,
        0x0E, 0x00,
        0x0F, 0x88,
        0x10, 0xF8,
        0x11, 0x40,
        0x12, 0x60,
        0x13, 0x00,
        0x14, 0x00,
        0x15, 0x13,
        0x16, 0x79,
        0x17, 0xBC,
        0x18, 0x12,
        0x19, 0xF0,
        0x1A, 0x07,
        0x1B, 0x00,
        0x1C, 0x09,
        0x1D, 0x38,
        0x1E, 0x80,
        0x1F, 0x80,
        0x20, 0x40,
        0x21, 0x84,
        0x22, 0x36,
        0x23, 0x3C,
        0x24, 0x04,
        0x25, 0xFF,
        0x26, 0x05,
        0x27, 0x2D,
        0x28, 0x00,
        0x29, 0x48,
        0x2A, 0x30,
        0x2B, 0x70,
        0x2C, 0x2A,
        0x2D, 0x68,
        0x2E, 0x57,
        0x2F, 0x00,
        0x30, 0x62,
        0x31, 0xBB,
        0x32, 0x96,
        0x33, 0xC0,
        0x34, 0x00,
        0x35, 0x65,
        0x36, 0xDC,
        0x37, 0x00,
        0x38, 0x00,
        0x39, 0x04,
        0x3A, 0x32,
        0x3B, 0x26,
        0x3C, 0x00,
        0x3D, 0x60,
        0x3E, 0x00,
        0x3F, 0x00,
        0x41, 0x00,
        0x4C, 0x40,
        0x4E, 0x00,
        0x4F, 0x00,
        0x50, 0x00,
        0x51, 0x00,
        0x52, 0x00,
        0x53, 0x00,
        0x54, 0x00,
        0xB5, 0x00,
        0xB6, 0x00,
        0xB7, 0x00,
        0xB9, 0x00,
        0xBA, 0x00,
        0xBC, 0x00,
        0xBE, 0x00,
        0xE6, 0x00,
        0xE7, 0x13,
        0xE8, 0x03,
        0xEF, 0x00,
        0xF0, 0x00,
        0xF3, 0x00,
        0xF4, 0x20,
        0xF5, 0x10,
        0xF6, 0x00,
        0xFA, 0x88,
        0xFB, 0x00,
        0xFC, 0x00,
        0x40, 0x08,
        0x00, 0x40,
        0x01, 0x38,
        0x02, 0x01,
        0x08, 0x0F,
        0x13, 0x24,
        0x14, 0x57,
        0x15, 0x0C,
        0x20, 0x12,
        0x25, 0x04,
        0x26, 0x00,
        0x27, 0x07,
        0x34, 0x1B,
        0x23, 0x40,
        0x40, 0x00

    };

    /**
     * Loaded for format code 1; it differs from the NTSC table only in a few page-0 timing values.
     */
    private int[] NOR_CVBS_PAL = new int[] {

        0x40, 0x00,
        0x02, 0x47,
        0x05, 0x00,
        0x06, 0x32,
        0x07, 0xC0,
        0x08, 0x00,
        0x09, 0x24,
        0x0A, 0x48,
        0x0B, 0xC0,
        0x0C, 0x13,
        0x0D, 0x51,
        0x0E, 0x00,
        0x0F, 0x88,
        0x10, 0xF8,
        0x11, 0x40,
        0x12, 0x60,
        0x13, 0x00,
        0x14, 0x00,
        0x15, 0x13,
        0x16, 0x76,
        0x17, 0xBC,
        0x18, 0x17,
        0x19, 0x20,
        0x1A, 0x17,
        0x1B, 0x00,
        0x1C, 0x09,
        0x1D, 0x48,
        0x1E, 0x80,
        0x1F, 0x80,
        0x20, 0x48,
        0x21, 0x84,
        0x22, 0x37,
        0x23, 0x3F,
        0x24, 0x04,
        0x25, 0xFF,
        0x26, 0x05,
        0x27, 0x2D,
        0x28, 0x00,
        0x29, 0x48,
        0x2A, 0x30,
        0x2B, 0x70,
        0x2C, 0x2A,
        0x2D, 0x64,
        0x2E, 0x56,
        0x2F, 0x00,
        0x30, 0x7A,
        0x31, 0x4A,
        0x32, 0x4D,
        0x33, 0xF0,
        0x34, 0x00,
        0x35, 0x65,
        0x36, 0xDC,
        0x37, 0x00,
        0x38, 0x00,
        0x39, 0x04,
        0x3A, 0x32,
        0x3B, 0x26,
        0x3C, 0x00,
        0x3D, 0x60,
        0x3E, 0x00,
        0x3F, 0x00,
        0x41, 0x00,
        0x4C, 0x40,
        0x4E, 0x00,
        0x4F, 0x00,
        0x50, 0x00,
        0x51, 0x00,
        0x52, 0x00,
        0x53, 0x00,
        0x54, 0x00,
        0xB5, 0x00,
        0xB6, 0x00,
        0xB7, 0x00,
        0xB9, 0x00,
        0xBA, 0x00,
        0xBC, 0x00,
        0xBE, 0x00,
        0xE6, 0x00,
        0xE7, 0x13,
        0xE8, 0x03,
        0xEF, 0x00,
        0xF0, 0x00,
        0xF3, 0x00,
        0xF4, 0x20,
        0xF5, 0x10,
        0xF6, 0x00,
        0xFA, 0x88,
        0xFB, 0x00,
        0xFC, 0x00,
        0x40, 0x08,
        0x00, 0x40,
        0x01, 0x38,
        0x02, 0x01,
        0x08, 0x0F,
        0x13, 0x24,
        0x14, 0x57,
        0x15, 0x0C,
        0x20, 0x12,
        0x25, 0x04,
        0x26, 0x00,
        0x27, 0x07,
        0x34, 0x1B,
        0x23, 0x40,
        0x40, 0x00
    };
}
