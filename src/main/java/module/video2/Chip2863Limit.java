/*
 * Drives a video decoder chip over I2C. It maps each logical video id to one of three input ports,
 * detects signal presence and format from status registers, and loads a matching register table
 * from raw resources when the format changes. openVideo selects the port through registers 0x40
 * and 0x50 and restores the format last recorded for that channel. The polled checkSignal chains
 * signalOn, checkFormat and ntcsPal, and debounces each reading before flushNtscPal writes a table
 * under the shared lock. mChannelFormats keeps per-channel format and AHD/TVI choice, so switching
 * back to a channel reuses them.
 */
package module.video2;

import android.os.Handler;
import android.util.Log;

import app.App;
import app.ToolkitApp;

import com.valdetra.jni.ToolsJni;
import com.valdetra.ms.R;

import module.main.HandlerMain;

import util.I2c;
import util.Utils;

public class Chip2863Limit extends LimitDevice {
	public final static String TAG = "Chip2863Limit";
	/**
	 * Port codes stored per video id by setImageChannel; VIN_NULL is what getImageChannel returns
	 * for an unmapped id, and it makes openVideo return before touching the chip.
	 */
	public final static int VIN_NULL = 0;
	public final static int VIN_BACK = 1;
	public final static int VIN_AUX = 2;
	public final static int VIN_FRONT = 3;

	protected Chip2863Limit(int index, int chipId, I2c bus, int slaveAddr,
			Handler handler) {
		super(index, chipId, bus, slaveAddr, handler);
	}
	public Chip2863Limit(int chipId, I2c bus, int slaveAddr, Handler handler) {
		this(18, chipId, bus, slaveAddr, handler);
	}
	
	public int getImageChannel(int videoId){
		return mVideoChannels.get(videoId, VIN_NULL);
	}
	
	/**
	 * Loads the register table for a format code. Codes 0 and 1 pick the CVBS tables, and 2, 3, 6
	 * and 7 pick 720p or 1080p tables, with mTypeOrAhd 0 choosing the AHD table and any other
	 * value the TVI one. Any other code leaves val at 0, so nothing is written and false is
	 * returned. While value0x40 is still negative it returns false without touching the chip.
	 */
	boolean flushNtscPal(int ntcsPal){
		boolean result = false;
		if (value0x40 < 0) {
			return result;
		}
		result = true;
		boolean ahd = mTypeOrAhd == 0;
		int val = 0;
		String imageFormat = "VIDEO_UNKNOW";
		switch (ntcsPal) {
		case 0:
			val = ahd ? R.raw.chip2863_limit_cvbs_ntsc
					: R.raw.chip2863_limit_cvbs_ntsc;
			imageFormat = "VIDEO_NP_NTSC";
			break;
		case 1:
			val = ahd ? R.raw.chip2863_limit_cvbs_pal
					: R.raw.chip2863_limit_cvbs_pal;
			imageFormat = "VIDEO_NP_PAL";
			break;
		case 2:
			val = ahd ? R.raw.chip2863_limit_ahd_720p25
					: R.raw.chip2863_limit_tvi_720p25;
			imageFormat = "VIDEO_NP_R720P25_" + (ahd ? "AHD" : "TVI");
			break;
		case 3:
			val = ahd ? R.raw.chip2863_limit_ahd_720p30
					: R.raw.chip2863_limit_tvi_720p30;
			imageFormat = "VIDEO_NP_R720P30_" + (ahd ? "AHD" : "TVI");
			break;
		case 6:
			val = ahd ? R.raw.chip2863_limit_ahd_1080p25
					: R.raw.chip2863_limit_tvi_1080p25;
			imageFormat = "VIDEO_NP_R1080P25";
			break;
		case 7:
			val = ahd ? R.raw.chip2863_limit_ahd_1080p30
					: R.raw.chip2863_limit_tvi_1080p30;
			imageFormat = "VIDEO_NP_R1080P30";
			break;
		default:
			break;
		}
		
		if (val != 0) {
			
			String i2cName = i2c.getPath();
			int i2cIndex = -1;
			int lockRet = -1;
			try {
				// Takes the last character of the bus path as the bus index, so a path ending in 2
				// gives 2; a non-digit throws, is swallowed, and leaves -1 so no lock is
				// requested.
				i2cIndex = Integer.valueOf("" +i2cName.charAt(i2cName.length() -1));
			} catch (Exception e) {
			}
			if (i2cIndex >= 0) {
				// A non-negative returned handle is passed back after the table write to release
				// the lock.
				lockRet = ToolsJni.callSystemCtrl(249, "i2cindex", i2cIndex, "lockhandle");
			}
			
			Log.e("lseccamm", "i2cName : " + i2cName + " i2cIndex:" + i2cIndex + " lockRet:" + lockRet);
			Log.e("lseccamm", "flush START: value0x40 : " + value0x40
					+ " videoFormat:" + imageFormat + " imageSignal:"
					+ imageSignal);

			if (result) {
				// Parses the raw resource as base-16 integers and writes them; a failed write
				// makes the method return false but the rest still runs.
				int[] params = Utils.parseIntArray(App.getInstance(), val, 16);
				if (!flushParams(params)) {
					result = false;
				}
			}
			
			// Runs whether or not the write succeeded, so the lock taken above is released on both
			// paths.
			if (lockRet >= 0) {
				ToolsJni.callSystemCtrl(248, "lockhandle", lockRet);
			}
			
			// Records the format for the current video id so openVideo can restore it when that
			// channel is reopened; id 0 is never recorded.
			if (videoId != 0) {
				Signal channel = mChannelFormats.get(videoId, new Signal());
				channel.ntcsPal = ntcsPal;
				mChannelFormats.put(videoId, channel);
			}
			// Only HD formats need the AHD/TVI check, and then checkFormat needs 8 consecutive
			// hits instead of 4 before reporting a signal.
			needCheckAhd = ntcsPal == 0 || ntcsPal == 1 ? false : true;
			Log.e(TAG, " CHECK SIGNAL  SURE ahd format : " + ntcsPal
					+ "  needCheckAhd : " + needCheckAhd);
			signalCntMax = needCheckAhd ? 8 : 4;
			setProperty(ntcsPal);

			Log.e("lseccamm", "flush END:  value0x40 : " + value0x40
					+ " videoFormat:" + imageFormat + "  ret : " + result);
		}
		
		return val != 0 && result;
	}

	/**
	 * Resets only when not yet loaded and returns the loaded flag as it stands right after reset.
	 */
	boolean setup() {
		if (debug()) {
			return true;
		}
		if (!loaded) {
			reset();
		}
		return loaded;
	}

	public void reset() {
		if (debug()) {
			return;
		}
		super.reset();
		Log.e(TAG, "=========>> 2863 Limit RESET  Waiting onUEvent START 1 chipid : " + chipId);
		ToolsJni.cmd_33_reset_videoIc(chipId);
		Log.e(TAG, "========>> 2863 Limit RESET Waiting onUEvent END 1 chipid : " + chipId);
	}

	/**
	 * Returns 1 for signal, 0 otherwise. While isWritting is set it skips all register access and
	 * reports the last signalOn. Otherwise it refreshes signalOn, runs the debounced checkFormat,
	 * and reads the format only while a signal is present. A confirmed new format is stored for
	 * imagType and loaded via flushNtscPal under the lock. mTypeOrAhd of -1 forces 0.
	 */
	int checkSignal() {
		if (!loaded) {
			return 0;
		}

		boolean hasSignal = signalOn;
		if (!isWritting) {
			int imagFormat = -1;
			signalOn();
			hasSignal = checkFormat();
			if (signalOn) {
				imagFormat = ntcsPal();
			}
			if (signalOn) {
				needdeinterlace(imagFormat);
				if (imagFormat != -1 && this.imagFormat != imagFormat) {
					this.imagFormat = imagFormat;
					if (imagType != 0) {
						Log.e(TAG, " record  channel :  " + imagType 
								+ " TO  imagFormat :  " + this.imagFormat 
								+ " chipid : " + this.chipId);
						Signal channel = mChannelFormats.get(imagType, new Signal());
						channel.ntcsPal = this.imagFormat;
						mChannelFormats.put(imagType, channel);
					}
					Log.e(TAG, "  CHECK SIGNAL  SURE : imagType :  " + imagType
							+ " last     imagFormat :  " + this.imagFormat
							+ "   imagFormat:" + imagFormat + " signalOn : "
							+ signalOn + "     hasSignal  : " + hasSignal
							+ " chipid : " + this.chipId);
					synchronized (this.lock) {
						flushNtscPal(imagFormat);
					}
				}
			}
		}
		
		boolean result = mTypeOrAhd == -1 ? false : hasSignal;

		if (syncLog.unlock(300)) {
			syncLog.reset();
		}

		return result ? 1 : 0;
	}
	
	/**
	 * Switches the decoder input to the port mapped for channel. Reopening the open channel or the
	 * reverse id only re-sends the stored format and signal state to the main handler. After the
	 * port write, a stored format for the channel that differs from the current one is reloaded
	 * together with its AHD/TVI choice.
	 */
	public synchronized void openVideo(int channel){
		if (i2cInvalid) {
			return;
		}
		if (debug() && !currentIsReverseId()) {
			videoChannel(channel, 1);
			return;
		}if (imagType == channel || currentIsReverseId()) {
			HandlerMain.update(70, new int[]{ntscPal,videoId});
			HandlerMain.update(69, new int[]{sSignalOn,videoId});
			Log.e("Signal","   ==========>> signalNtscPal   chipId : " + chipId + " videoId: " + videoId + " ntscPal: " + ntscPal);
			Log.e("Signal","   ==========>> signalOn   chipId : " + chipId + " videoId: " + videoId + " sSignalOn: " + sSignalOn);
			return;
		}
		super.openVideo(channel);
		int videoPort = getImageChannel(channel);
		
		// value0x40 is written to register 0x40 before every later status read and table load;
		// value0x50 selects the input here: front 0x01/0x00, back 0x00/0x00, aux 0x00/0x01.
		switch(videoPort){
		case VIN_FRONT:
			value0x40 = 0x01;
			value0x50 = 0x00;
			break;
		case VIN_BACK:
			value0x40 = 0x00;
			value0x50 = 0x00;
			break;
		case VIN_AUX:
			value0x40 = 0x00;
			value0x50 = 0x01;
			break;
		default:
			// A channel with no port returns before any register write, leaving value0x40,
			// value0x50 and imagType on the open channel.
			return;
		}
		Log.e("Signal","======>> openVideo   chipId : " + chipId + " to Channel: " + channel + " videoPort: " + videoPort + " value0x40:"  + value0x40);
		boolean result = false;
		int cnt = 0;
		// Writes 0x40 and 0x50, waits 5 ms and reads 0x50 back; cnt++ < 5 allows 6 attempts with a
		// 20 ms pause after each mismatch, and the channel is adopted even if all fail.
		do{
			write(0x40, 0x04);
			write(0x50, value0x50);
			Utils.sleep(5);
			result = (read(0x50)) == value0x50;
			Log.e(TAG,"   channel :  " + channel + "  value0x50 :  " + value0x50 
					+ "  result:" + result + " chipid : " + chipId + " cnt = " + cnt);
			if (! result){
				Utils.sleep(20);
			}
		}while (!result && cnt++ < 5);
		
		imagType = channel;

        Signal schannel = mChannelFormats.get(imagType, new Signal());
        int format = schannel.ntcsPal;
        if (format != -1 && format != imagFormat) {
            // The stored AHD/TVI flag is applied only for HD formats; for 0, 1 and 13 the current
            // mTypeOrAhd is kept.
            if (format != 13 && format != 0 && format != 1 && mTypeOrAhd != schannel.mAhd){
            	mTypeOrAhd = schannel.mAhd;
            }
            Log.e(TAG,"   channel :  " + channel + " Last imagFormat :  " + format 
            		+ " chipid : " + this.chipId);
            synchronized (this.lock) {
            	flushNtscPal(format);
            }
            this.imagFormat = format;
            // Set after the flush, so it overrides the 8 that flushNtscPal sets for HD formats.
            this.signalCntMax = 4;
        }
	}
	
	/**
	 * Initial load: uses the VIN_BACK register values, stops checking, writes 0x00 to 0x50 and
	 * loads the table for format 2, whose result becomes the loaded flag.
	 */
	void flushParams(){
		if (debug()) {
			return;
		}
		imagFormat = 2;
		value0x40 = 0x00;
		value0x50 = 0x00;
		stopCheck();
		synchronized (lock) {
			flushParamsS(0x50, 0x00);
			setLoaded(flushNtscPal(imagFormat));
		}
	}

	/**
	 * Maps ids 1 and 9 to back, 6 to front, and 2, 4, 5, 7 and 8 to aux, after the parent mapping.
	 */
	void defChannel() {
		super.defChannel();
		setImageChannel(2, VIN_AUX);
        setImageChannel(5, VIN_AUX);
        setImageChannel(4, VIN_AUX);
        setImageChannel(6, VIN_FRONT);
        setImageChannel(7, VIN_AUX);
        setImageChannel(8, VIN_AUX);
        setImageChannel(9, VIN_BACK);
        setImageChannel(1, VIN_BACK);
	}
	
	public void closeVideo(){
		if (debug()) {
			DeviceManager.getManager().signalOn(chipId, 0);
			return;
		}
        // needCheckAhd is cleared only if a channel was open before the parent close.
        int last = imagType;
        super.closeVideo();
        if (last != 0) {
        	needCheckAhd = false;
        }
    }

	/**
	 * Polls the busy property every 10 ms while it reads 1; --count with 20 allows at most 19
	 * polls, then continues regardless.
	 */
	public void checkI2cBusy() {
		final int BUSY_VALUE = 1;
		int count = 20;
		while (--count > 0 && Utils.getPropForInt("sys.fyt.cvbs.iic.busy", -1) == BUSY_VALUE) {
			ToolkitApp.threadSleep(10);
		}
	}
	
	/**
	 * Writes brightness, contrast and color to 0x10, 0x11 and 0x12, each preceded by a busy wait
	 * and a rewrite of register 0x40; the chain stops at the first failed write. Values are masked
	 * to one byte, so 256 becomes 0.
	 */
	public void videoImageSet(int videoId, int brightness,int color, int contrast) {
		synchronized (lock) {
			boolean result = false;
			checkI2cBusy();
			if (result = flushParamsS(0x40, value0x40)) {
				result = flushParamsS(0x10, brightness & 0xFF);
			}
			checkI2cBusy();
			if (result) {
				result = flushParamsS(0x40, value0x40);
			}
			if (result) {
				result = flushParamsS(0x11, contrast & 0xFF);
			}
			checkI2cBusy();
			if (result) {
				result = flushParamsS(0x40, value0x40);
			}
			if (result) {
				result = flushParamsS(0x12, color & 0xFF);
			}
		}
	}
	
	/**
	 * -1 until openVideo or flushParams sets them, which keeps flushNtscPal from loading a table.
	 */
	int value0x50 = -1;
	int value0x40 = -1;
	/**
	 * Updates signalOn from bit 7 of register 0x01, a clear bit meaning a signal: 0x80 gives none,
	 * 0x70 gives one. While the busy property is 1 nothing is read and the previous state stays.
	 */
	private void signalOn(){
		if (Utils.getPropForInt("sys.fyt.cvbs.iic.busy", -1) == 1) {
			return;
		}
		if (debug()) {
			signalOn = true;
			return;
		}
		synchronized (this.lock) {
			flushParamsS(0x40, value0x40);

			int reg_0x01 = read(0x01);
			boolean hasDetSth = ((reg_0x01 >> 0x07) & 0x01) == 0;
			
			if (syncLog.unlock(300)) {
				Log.e(TAG, "===============>> checkFormat value0x40: "
						+ value0x40 + " value0x50: " + value0x50
						+ String.format(" Reg 0x01 : %02X", reg_0x01)
						+ " imagFormat: " + imagFormat + " hasSingnal: "
						+ hasDetSth);
			}
			if (signalOn != hasDetSth) {
				signalOn = hasDetSth;
				Log.e(TAG, "value0x40 :" + value0x40 + " signalOn= " + signalOn
						+ String.format("    0x01 REG : %02X", reg_0x01)
						+ "  this.videoId  = " + this.videoId
						+ "  imagFormat :  " + imagFormat + "    hasSingnal:  "
						+ hasDetSth + " chipid : " + this.chipId);
			}
		}
	}

	/**
	 * 0 selects AHD tables and any other value TVI ones; -1 makes checkSignal report no signal.
	 */
	int mTypeOrAhd = 0;
	boolean needCheckAhd = false;

	/**
	 * A reading that differs from imagFormat must repeat three polls in a row before it is
	 * returned; until then mTypeOrAhd comes back. With imagFormat 2 and mTypeOrAhd 0, readings 1,
	 * 1, 1 return 0, 0, 1.
	 */
	int typeOrAhdCheck(int value) {
		int newValue = value;
		if (imagFormat != newValue) {
			if (newValue == typeOrAhdTmp) {
				typeCheckCnt++;
				if (typeCheckCnt < 3) {
					newValue = mTypeOrAhd;
				} else {
					typeCheckCnt = 0;
				}
			} else {
				typeOrAhdTmp = newValue;
				typeCheckCnt = 1;
				newValue = mTypeOrAhd;
			}
		} else {
			typeOrAhdTmp = 0;
		}
		return newValue;
	}
	
	/**
	 * Maps the low 3 bits of register 3 to a format code: 0→5, 1→4, 2→7, 3→6, 4→3, 5→2, 7→-1. For
	 * 6 it writes 0x09 to 0x2f, waits 50 ms and reads register 4, where 0x93 gives 0, 0x94 gives 1
	 * and anything else -1. ntscPalCheck then debounces the code.
	 */
	int ntcsPal() {
		if (debug()) {
			return imagFormat;
		}
		synchronized (this.lock) {
			int value = read(3) & 0x07;
			int imagFormat = -1;
			switch (value) {
			case 0x00: {
				imagFormat = 5;
			}
				break;
			case 0x02: {
				imagFormat = 7;
			}
				break;
			case 0x04: {
				imagFormat = 3;
			}
				break;
			case 0x03: {
				imagFormat = 6;
			}
				break;
			case 0x01: {
				imagFormat = 4;
			}
				break;
			case 0x05: {
				imagFormat = 2;
			}
				break;
			case 0x07:
				imagFormat = -1;
				break;
			case 0x06: {
				write(0x2f, 0x09);
				Utils.sleep(50);
				value = read(0x04);
				if (value == 0x93) {
					imagFormat = 0;
				} else if (value == 0x94) {
					imagFormat = 1;
				}
			}
				break;
			default:
				break;
			}
			
			return ntscPalCheck(imagFormat);
		}
	}
	
	private int ntscPalCnt = 0;
	int imgFmtTmp = -1;
	int typeOrAhdTmp = -1;
	int typeCheckCnt = 0;
	/**
	 * Same three-in-a-row rule as typeOrAhdCheck, returning imagFormat until a new code is
	 * confirmed; a reading equal to imagFormat resets the count.
	 */
	public int ntscPalCheck(int imgFmt) {
		int newFmt = imgFmt;
		if (imagFormat != newFmt) {
			if (newFmt == imgFmtTmp) {
				ntscPalCnt++;
				if (ntscPalCnt < 3) {
					newFmt = imagFormat;
				} else {
					ntscPalCnt = 0;
				}
			} else {
				imgFmtTmp = newFmt;
				ntscPalCnt = 1;
				newFmt = imagFormat;
			}
		} else {
			ntscPalCnt = 0;
		}
		return newFmt;
	}

	private boolean signalOn = false;
	int signalCnt = 0;
	int signalCntMax = 4;
	int updateSignalCnt = 0;
	/**
	 * Reports a signal only after signalCntMax consecutive polls with bits 0x60 set in register
	 * 0x01. A miss steps the count down by one, except from the max, which drops straight to 0.
	 * With max 4, hits give 1, 2, 3, 4 and true; one miss then gives 0 and false.
	 */
	boolean checkFormat() {
		synchronized (this.lock) {
			flushParamsS(0x40, value0x40);
			int value = (read(0x01) & 0xFF);
			
			boolean hd720P = (value & 0x70) == 0x70;
			boolean ahd = (value & 0x60) == 0x60;
			
			if (hd720P || ahd) {
				if (signalCnt < signalCntMax) {
					signalCnt++;
					
					if (needCheckAhd) {
						int oldAhd = mTypeOrAhd;
						// Bit 2 of register 0x01 is the AHD/TVI reading; a confirmed change
						// reloads the table and restarts counting at 1 with max 4.
						int newAhd = typeOrAhdCheck((value >> 0x02) & 0x01);
						Signal channel = mChannelFormats.get(videoId, new Signal());
						if (oldAhd != newAhd) {
							Log.e(TAG," CHECK SIGNAL  SURE old Ahd : " + oldAhd
									+ "  to New AHD: " + newAhd 
									+ "  this.videoId : " + this.videoId 
									+ " chipid : " + this.chipId);
							mTypeOrAhd = newAhd;
							channel.mAhd = mTypeOrAhd;
							mChannelFormats.put(videoId, channel);
							flushNtscPal(imagFormat);
							signalCnt = 1;
							signalCntMax = 4;
							
						} else if (hd720P) {
							signalCntMax = 4;
							Log.e(TAG," 111111  CHECK SIGNAL  SURE old Ahd : " + oldAhd
								+ "  to New AHD: " + newAhd + " chipid : "
								+ this.chipId);
						} else if (ahd) {
							Log.e(TAG," 222222  CHECK SIGNAL  SURE old Ahd : " + oldAhd
									+ "  to New AHD: " + newAhd + " chipid : "
									+ this.chipId);
						}
						
					} else {
						signalCntMax = 4;
						// Clamps the count when the max drops from 8 to 4, so 7 becomes 4.
						signalCnt = Math.min(signalCnt, signalCntMax);
					}
				} else if (ahd && !hd720P){
					needCheckAhd = !(imagFormat == 13 
							|| imagFormat == 0 
							|| imagFormat == 1);
					signalCntMax = needCheckAhd ? 8 : 4;
					Log.e(TAG," CHECK SIGNAL  SURE  is0x60:" + ahd
							+ " ahd imagFormat : " + imagFormat
							+ "  needCheckAhd : " + needCheckAhd);
				}
			} else if (signalCnt > 0) {
				if (signalCnt == signalCntMax) {
					signalCnt = 0;
				} else {
					signalCnt --;
				}
			}
			
			if (syncLog.unlock(300)) {
				syncLog.reset();
				Log.e(TAG,
						"hasSignal() "
								+ this
								+ String.format(" 0x01: %02X 0x03: %02X",
										value, read(0x03)) + " chipid : "
								+ this.chipId);
			}
			return signalCnt < signalCntMax ? false : true;
		}
	}
	
	/**
	 * Sets the deinterlace property to 1 for formats 0 and 1 and to 0 otherwise. Chip id 1 uses
	 * its own key and every other id shares the second key; the property is written only when it
	 * differs.
	 */
	void needdeinterlace(int ntcsPal) {
		String key = "";
		String value = "0";
		switch (ntcsPal) {
		case 0:
		case 1:
			value = "1";//反交错
			break;
		default:
			break;
		}
		
		if (chipId == 1) {
			key = "sys.fyt.cvbs.needdeinterlace";
		} else {
			key = "sys.fyt.cvbs_2.needdeinterlace";
		}
		
		String v = Utils.getPropForString(key, "");
		if (!v.equals(value)) {
			Utils.writeSystemProperties(key, value);
			Log.e(TAG, "************ ===============needdeinterlace  ntcsPal : " + ntcsPal 
					+ " key : " + key + "  value: " + value
					+ " chipid : " + chipId);
		}
	}
}
