/*
 * Drives a video decoder chip over I2C, programming it with register tables chosen by the active
 * video input and by the NTSC/PAL decision. in() opens the bus for chip id 4, loads the tables
 * from a BSP byte blob, registers the tick and event callbacks and shuts the decoder's output;
 * out() undoes the registrations and closes the bus. videoParameters() maps a video id to a port,
 * detects NTSC/PAL from the measured vertical total, streams the matching table, then writes the
 * port's input selection and enable registers. Brightness, colour and contrast set through
 * videoImageSet() are kept in static fields and replace the table values on later refreshes.
 */
package module.video;

import android.os.SystemClock;
import android.os.SystemProperties;
import android.util.Log;

import app.ObjApp;
import app.ToolkitApp;

import chip.DataChip;

import com.valdetra.jni.ToolsJni;

import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.tv.DataTv;
import module.tv.EventTv;

import util.I2c;
import util.ModuleCallbackList;
import util.ToolkitPlatform;

public class VideoT132 extends VideoBase {
	/**
	 * Last id given to videoParameters(); chackNP, refreshTvParameters and
	 * refreshSpecialParameters branch on it, with 4 treated as the TV source.
	 */
	private static int mVideoId = 0;

	private static int videoPort = 0;
	/**
	 * Signal class from getVideoType: 1 composite-style, 2 VGA-style, 3 YPbPr-style, 0 unknown or
	 * closed; chackNP uses it to decide how to classify the line count.
	 */
	private static int sVideoSignalType = 0;
	private static boolean DEBUG = true;
	public static int sYpbprMode = 1;
	public static int sSlaveAddrT132 = 0x20;

	/**
	 * 0xFFFF marks "not set by the user", in which case refreshVideoParameters keeps the table's
	 * own value for the matching register; any real setting is written as its low byte only.
	 */
	private static int mBrightness = 0xFFFF;
	private static int mColor = 0xFFFF;
	private static int mContrast = 0xFFFF;

	private I2c mI2C;
	private Runnable mAccOnOff;
	private Runnable SIGNAL_NTSC_PAL;
	private Runnable mCheckSignalTick;
	private Runnable mTvFormat;

	@Override
	public void in() {
		SystemProperties.set("sys.fyt.videoic_version", "T132-TY-V00.00.06 2016-10-13 14:00:17");
		// Only chip id 4 opens the bus and loads tables; on other chips every table field stays
		// unassigned.
		switch (DataChip.getChipId()) {
		case 4:
			mI2C.open("/dev/i2c-4");
			loadT132ParametersFromBsp(ToolsJni.cmd_101_getT132Parama());
			break;
		default:
			break;
		}
		HandlerVideo.add100msTick(mCheckSignalTick);
		EventMain.NE_SIGNAL_NTSC_PAL.addNotify(SIGNAL_NTSC_PAL, 0);
		EventMain.NE_ACC_ON.addNotify(mAccOnOff, 0);
		EventTv.NE_FORMAT.addNotify(mTvFormat, 1);
		// The decoder output starts closed until videoParameters selects a non-zero id.
		closeT132();
	}

	@Override
	public void out() {

		EventMain.NE_SIGNAL_NTSC_PAL.removeNotify(SIGNAL_NTSC_PAL);
		EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
		EventTv.NE_FORMAT.removeNotify(mTvFormat);
		HandlerVideo.remove100msTick(mCheckSignalTick);
		mI2C.close();
	}

	@Override
	public void openVideo(int videoPort) {
	}

	@Override
	public void videoParameters(int videoId) {
		// Stored before any branch so that chackNP, called inside videoParametersLast, already
		// sees the new id.
		mVideoId = videoId;
		if (videoId == 0) {
			closeT132();
		} else if (videoId >= 0 && videoId <= 10) {
			int tempPort = DataMain.VIDEO_ID_MAP_PORT[videoId];
			sVideoSignalType = getVideoType(tempPort);
			// DEBUG is true, so the chip is reprogrammed on every call even when the port is
			// unchanged.
			if (videoPort != tempPort || DEBUG) {
				videoPort = tempPort;
				videoParametersLast(videoPort);
				// Tables are streamed first and the input selection and enable writes follow in
				// reSetT132.
				reSetT132(videoPort);
			}
		}
	}

	private void videoParametersLast(int port) {
		ObjApp.getMsgView().msg("videoParametersLast " + port);
		ObjApp.getMsgView().msg(
				"videoParametersLast NP(N0P1) = " + DataMain.sSignalNtscPal);

		// Must run before the switch, because it updates DataMain.sSignalNtscPal, which every
		// branch below reads to pick its NTSC or PAL table; a value of 1 selects PAL.
		chackNP();
		switch (port) {
		case 1:
			setVideoMode(0);
			if(DataMain.sSignalNtscPal != 1) {
				refreshVideoParameters(T132_Rear_ntsc_Cvbs);
			}else{
				refreshVideoParameters(T132_Rear_Pal_Cvbs);
			}
			
			
			break;
		case 2:
			setVideoMode(0);
			
			if(DataMain.sSignalNtscPal != 1) {
				refreshVideoParameters(T132_AUX_ntsc_Cvbs);
			}else{
				refreshVideoParameters(T132_AUX_Pal_Cvbs);
			}
			
			break;					
		case 3:
			setVideoMode(sYpbprMode);
			
			if(DataMain.sSignalNtscPal != 1) {
				refreshVideoParameters(T132_DVD_ntsc_Ypbpr);
			}else{
				refreshVideoParameters(T132_DVD_pal_Ypbpr);
			}
			
			break;
		case 6:// DVR1 DVR2 FRONT
		case 7:// DVR1 DVR2 FRONT
			setVideoMode(0);
			if(DataMain.sSignalNtscPal != 1) {
				refreshVideoParameters(T132_DVR_ntsc_Cvbs);
			}else{
				refreshVideoParameters(T132_DVR_Pal_Cvbs);
			}
			
			break;
		case 20:// 模拟电视
			setVideoMode(0);
			
			if(DataMain.sSignalNtscPal != 1) {
				refreshVideoParameters(T132_Analog_Tv_ntsc_Cvbs);
				// For analog TV the standard-specific TV registers are layered over the generic
				// composite table.
				refreshTvParameters();
			}else{
				refreshVideoParameters(T132_Analog_Tv_Pal_Cvbs);
				refreshTvParameters();
			}
			
			break;
		case 21:// 高清数字电视
			setVideoMode(0);
			
			refreshVideoParameters(T132_Digital_TV_Ypbpr);
			break;
		case 22:// 标清数字电视
			setVideoMode(0);
			if(DataMain.sSignalNtscPal != 1) {
				refreshVideoParameters(T132_Digtal_TV_ntsc_Cvbs);
			}else{
				refreshVideoParameters(T132_Digtal_TV_Pal_Cvbs);
			}
			
			break;
		case 23:

			setVideoMode(1);
			refreshVideoParameters(T132_Vga_ntsc);
			break;
		case 24:// 右前方向盘

			setVideoMode(0);
			
			if(DataMain.sSignalNtscPal != 1) {
				refreshVideoParameters(T132_RIGHT_CAMERA_ntsc_Cvbs);
			}else{
				refreshVideoParameters(T132_RIGHT_CAMERA_Pal_Cvbs);
			}
			
			break;
		case 25:// XTS
			setVideoMode(1);
			refreshVideoParameters(T132_Vga_XTS_ntsc);
			break;
		case 26:// MTU
			setVideoMode(1);
			refreshVideoParameters(T132_Vga_ntsc_MTU_360);
			break;
		case 27:// OHA
			setVideoMode(1);
			refreshVideoParameters(T132_Vga_ntsc_OHA_360);
			break;
		case 28: //备份摄像头
			setVideoMode(0);
			
			if(DataMain.sSignalNtscPal != 1) {
				refreshVideoParameters(DataT132.T132_MCL_ntsc_Cvbs);
			}else{
				refreshVideoParameters(DataT132.T132_MCL_pal_Cvbs);
			}
			break;
		}
	}

	@Override
	public void refreshSpecialParameters() {

		// Only id 3 has extra registers, written after the main table.
		switch (mVideoId) {
		case 3:
			if(DataMain.sSignalNtscPal != 1) {
				refreshVideoSpicalParameters(T132_DVD_ntsc_Ypbpr_Special);
			}else{
				refreshVideoSpicalParameters(T132_DVD_pal_Ypbpr_Special);
			}
		 
			break;
		}
	}

	private void setVideoMode(int mode) {
		ToolsJni.cmd_22_set_video_mode(mode);
	}

	@Override
	public void refreshVideoParameters() {
		// Without permission to touch the bus, or with no port chosen yet, nothing is written and
		// a status line is posted to the callback list.
		if(ToolkitPlatform.canRefreshVideoParam() != 0 && videoPort != 0) {
			videoParametersLast(videoPort);
			ToolkitPlatform.setVideoFormat(DataMain.sSignalNtscPal);
		} else {
			ModuleCallbackList.update(DataMain.MCLS, 45, new int[]{4}, null, new String[]{"要求重刷T132参数，但是条件不满足 channel = " + videoPort});
		}
	}

	private int writeReg(int slaveAddr, int page, int value) {
		// Returns -1 when bus access is not allowed, so the summed result in
		// refreshVideoParameters drops by one for each skipped write.
		return (ToolkitPlatform.canRefreshVideoParam() != 0 ? mI2C.write(slaveAddr, page, value) : -1);
	}

	private int readReg(int slaveAddr, int page) {
		return (ToolkitPlatform.canRefreshVideoParam() != 0 ? mI2C.read(slaveAddr, page) : -1);
	}
	/**
	 * Running total of the write return values for the last table refresh, reported when the
	 * refresh finishes.
	 */
	int result = 0;
	/**
	 * Tables are flat (register, value) pairs. A pair 0xFF,p switches the page, which is added to
	 * the base slave address; 0xFF,0xFF ends the table. Example: {0xFF,0x01, 0x10,0x22, 0xFF,0xFF}
	 * writes 0x22 to register 0x10 at slave sSlaveAddrT132+1.
	 */
	private void refreshVideoParameters(int[] paramslistList) {
		result = 0;
		ModuleCallbackList.update(DataMain.MCLS, 45, new int[]{4}, null, new String[]{"开始刷新T132参数 对应的channel = " + videoPort});
		int Slave_addrT132 = sSlaveAddrT132;
		// The table writes are framed by these opening writes and the matching closing writes
		// after the loop.
		result += writeReg(Slave_addrT132 + 2, 0x3f, 0x01);
		result += writeReg(Slave_addrT132 + 0, 0xc2, 0x12);
		int nRegPage = 0;
		// Stops one short of the end so that i+1 is always a valid index, even for an odd-length
		// table.
		for (int i = 0; i < paramslistList.length - 1; i += 2) {
			if (paramslistList[i] == 0xFF && (paramslistList[i + 1] != 0xFF)) {
				nRegPage = paramslistList[i + 1];
			}
			if (paramslistList[i] == 0xFF && paramslistList[i + 1] == 0xFF)
				break;

			// The table value is written unless the entry is a page marker, or it is register
			// 0x69, 0x68 or 0x6c on page 0 and a user value has been stored for it.
			if (paramslistList[i] != 0xFF
					&& ((nRegPage != 0x00 || paramslistList[i] != 0x69 || mBrightness == 0xFFFF)&&
						(nRegPage != 0x00 || paramslistList[i] != 0x68 || mColor == 0xFFFF)&&
						(nRegPage != 0x00 || paramslistList[i] != 0x6c || mContrast == 0xFFFF))) {
				result += writeReg(Slave_addrT132 + nRegPage, paramslistList[i], paramslistList[i + 1]);
			} else {
				// Page markers also fall into this branch; they match none of these registers, so
				// nothing is written for them.
				if (paramslistList[i] == 0x69) {
					result += writeReg(Slave_addrT132 + nRegPage, paramslistList[i], mBrightness & 0xFF);
				} else if (paramslistList[i] == 0x68) {
					result += writeReg(Slave_addrT132 + nRegPage, paramslistList[i], mContrast& 0xFF);
				} else if (paramslistList[i] == 0x6c) {
					result += writeReg(Slave_addrT132 + nRegPage, paramslistList[i], mColor& 0xFF);
				}
			}
		}

		result += writeReg(Slave_addrT132 + 2, 0x3f, 0x00);
		result += writeReg(Slave_addrT132 + 0, 0xe2, 0x11);
		ModuleCallbackList.update(DataMain.MCLS, 45, new int[]{4}, null, new String[]{"刷新T132参数完成 刷新结果 " + result});
		ObjApp.getMsgView().msg("刷新T132参数完成 刷新结果 " + result);
		Log.d("video", "刷新T132参数完成 刷新结果 " + result + " time = " + SystemClock.uptimeMillis());
	}

	private void refreshVideoSpicalParameters(int[] paramslistList) {
		int Slave_addrT132 = sSlaveAddrT132;
		int nRegPage = 0;
		// No page markers or terminator are interpreted here; every pair goes to page 0 of the
		// base address.
		for (int i = 0; i < paramslistList.length; i += 2) {
			writeReg(Slave_addrT132 + nRegPage, paramslistList[i], paramslistList[i + 1]);
		}
	}

	@Override
	public void closeVideo() {
		sVideoSignalType = 0;
	}
	
	private void closeT132() {
		// Each write below re-checks the same permission, so the outer check mainly keeps the
		// status message from being posted when nothing was written.
		if(ToolkitPlatform.canRefreshVideoParam() != 0) {
			writeReg(sSlaveAddrT132, 0x0f, 0x05);
			writeReg(sSlaveAddrT132, 0xe0, 0x00);
			writeReg(sSlaveAddrT132, 0xe3, 0x00);
			writeReg(sSlaveAddrT132, 0xfc, 0x00);
			writeReg(sSlaveAddrT132, 0xfd, 0x00);
			writeReg(sSlaveAddrT132, 0xca, 0x13);
			ModuleCallbackList.update(DataMain.MCLS, 45, new int[]{4}, null, new String[]{"T132_关闭视频"});
		}
	}

	private void reSetT132(int port) {
		// The value written to register 0x0f depends on the port; an unlisted port skips this
		// write but still gets the shared writes below.
		switch (port) {
		case 1:
			writeReg(sSlaveAddrT132, 0x0f, 0x25);
			break;
		case 2:
			writeReg(sSlaveAddrT132, 0x0f, 0x15);
			break;
		case 3:
			writeReg(sSlaveAddrT132, 0x0f, 0xF5);
			break;
		case 6:
		case 7:
			writeReg(sSlaveAddrT132, 0x0f, 0x15);
			break;
		case 20:
			writeReg(sSlaveAddrT132, 0x0f, 0x45);
			break;
		case 21:
			writeReg(sSlaveAddrT132, 0x0f, 0x45);
			break;
		case 22:
			writeReg(sSlaveAddrT132, 0x0f, 0x15);
			break;
		case 23:
			writeReg(sSlaveAddrT132, 0x0f, 0xf5);
			break;
		case 24:
			writeReg(sSlaveAddrT132, 0x0f, 0x25);
			break;
		case 25:
			writeReg(sSlaveAddrT132, 0x0f, 0xF5);
			break;
		case 26:
			writeReg(sSlaveAddrT132, 0x0f, 0xF5);
			break;
		case 27:
			writeReg(sSlaveAddrT132, 0x0f, 0xF5);
			break;
		case 28:
			writeReg(sSlaveAddrT132, 0x0f, 0x25);
			break;
		}

		// These values mirror the ones closeT132 clears, switching the output back on after the
		// tables are loaded.
		writeReg(sSlaveAddrT132, 0xe0, 0xb0);
		writeReg(sSlaveAddrT132, 0xe3, 0x80);
		writeReg(sSlaveAddrT132, 0xfc, 0x0f);
		writeReg(sSlaveAddrT132, 0xfd, 0x07);
		writeReg(sSlaveAddrT132, 0xca, 0x33);

	}

	@Override
	public void videoImageSet(int videoId, int brightness, int color, int contrast) {
		// Id 0 applies the values whatever source is active; otherwise they are applied only to
		// the current source.
		if (mVideoId == videoId || videoId == 0) {
			mBrightness = brightness;
			mColor = color;
			mContrast = contrast;
			writeReg(sSlaveAddrT132, 0x69, brightness & 0xFF);
			writeReg(sSlaveAddrT132, 0x68, contrast & 0xFF);
			writeReg(sSlaveAddrT132, 0x6c, color & 0xFF);
		}

	}

	private int getVideoType(int port) {
		int value = 0;
		switch (port) {
		case 28:// 备份摄像头
		case 24:// 右前方向盘
		case 20:// 模拟电视
		case 22:// 标清数字电视
		case 2:// AUX-IN 音视频输入
		case 1:// REAR CAMERA 后视输入
		case 6:// DVR1 DVR2 FRONT
		case 7:// DVR1 DVR2 FRONT
			value = 1;
			break;

		case 23:// VGA
		case 25:// XTS
		case 26:// MTU
		case 27:// OHA
			value = 2;
			break;
		case 21:// 高清
		case 3:// DVD YPbPr
			value = 3;
			break;
		}
		return value;
	}

	private void resetT132() {
		writeReg(0x22, 0x3f, 0x01);
		// The 0x3f register is set, held for a short sleep, then cleared.
		ToolkitApp.threadSleep(3L);
		writeReg(0x22, 0x3f, 0x00);
	}

	// Reads the vertical total until five consecutive samples agree within +/-1
	private int getVtotal() {
		int VSyncCount, ucpreTemp, ucTemp;

		VSyncCount = 0;
		ucpreTemp = 0;
		for (int i = 0; i < 30; i++) {
			// When the bus is unavailable readReg gives -1, and the masks turn that into 0xFF00 |
			// 0xFF = 65535.
			ucTemp = (readReg(0x20, 0x5b) << 8) & 0xff00;
			ucTemp |= (readReg(0x20, 0x5a) & 0xff);

			// A sample more than one away from the reference becomes the new reference and
			// restarts the count. Example: samples 0, 525, 525, 526, 525, 524, 525 leave the
			// reference at 525 once five agree; if no five agree within 30 reads, the last
			// reference is returned.
			if ((ucTemp > (ucpreTemp + 1)) || (ucTemp < (ucpreTemp - 1))) {
				ucpreTemp = ucTemp;
				VSyncCount = 0;
			} else {
				VSyncCount++;
				if (VSyncCount >= 5) {
					break;
				}
			}
		}
		return ucpreTemp;
	}

	private boolean dataInRage(int data, int par1, int par2) {
		return (data < par1 + par2) && (data > par1 - par2);
	}

	private void chackNP() {
		if (mVideoId == 4) {// 电视
			HandlerMain.signalNtscPal(getTvNP());
		} else {
			int tempValue2;
			tempValue2 = getVtotal();
			// Values above 512 are halved, so a 525-line total becomes 262 and a 625-line total
			// becomes 312.
			if (tempValue2 > 512) {
				tempValue2 >>= 1;
			}

			if (sVideoSignalType == 1 || sVideoSignalType == 3) {
				// The windows 240..286 and 290..336 do not overlap. Example: 262 reports NTSC (0),
				// 312 reports PAL (1); anything else leaves the previous decision unchanged.
				if (dataInRage(tempValue2, 263, 24)) {
					HandlerMain.signalNtscPal(0);
				} else if (dataInRage(tempValue2, 313, 24)) {
					HandlerMain.signalNtscPal(1);
				}
			} else if (sVideoSignalType == 2) {
				HandlerMain.signalNtscPal(0);
			}

		}
	};
	
	

	private int[] ucPal_i_dk_bg;
	private int[] ucPal_m;
	private int[] ucPal_n;
	private int[] ucNtsc;
	private int[] ucSecam_bg_dk;

	private void refreshTvParameters() {
		
		// Only the TV source takes these writes; a format outside 0..7 writes no table but still
		// reports the standard.
		if (mVideoId == 4) {
			int type = DataTv.sFormat;
			switch (type) {
			case 0: 
			case 1:
			case 2:
				refreshAnalogTvParameters(ucPal_i_dk_bg);
				break;
			case 3:
				refreshAnalogTvParameters(ucPal_m);
				break;
			case 4:
				refreshAnalogTvParameters(ucPal_n);
				break;
			case 5:
				refreshAnalogTvParameters(ucNtsc);
				break;
			case 6: 
			case 7:
				refreshAnalogTvParameters(ucSecam_bg_dk);
				break;
			}
			HandlerMain.signalNtscPal(getTvNP());
		}

	}

	private int getTvNP() {
		int type = DataTv.sFormat;
		int np = 0;
		// Formats 3 and 5 count as NTSC (0) and 0, 1, 2, 4, 6, 7 as PAL (1); any other format
		// falls back to 0.
		switch (type) {
		case 0:
		case 1:
		case 2:
		case 4:
		case 6:
		case 7:
			np = 1;
			break; 
		case 3:
		case 5:
			np = 0;
			break;
		}
		return np;
	};

	private void refreshAnalogTvParameters(int[] paramslistList) {
		for (int i = 0; i < paramslistList.length; i += 2) {
			// Writes go to slave 0x22 directly, not relative to sSlaveAddrT132, and the pairs
			// carry no page markers or terminator.
			writeReg(0x22, paramslistList[i], paramslistList[i + 1]);
		}
	}

	private int[] T132_Rear_ntsc_Cvbs;
	private int[] T132_Rear_Pal_Cvbs;
	private int[] T132_AUX_ntsc_Cvbs;
	private int[] T132_AUX_Pal_Cvbs;
	private int[] T132_DVR_ntsc_Cvbs;
	private int[] T132_DVR_Pal_Cvbs;
	private int[] T132_Digtal_TV_ntsc_Cvbs;
	private int[] T132_Digtal_TV_Pal_Cvbs;
	private int[] T132_Analog_Tv_ntsc_Cvbs;
	private int[] T132_Analog_Tv_Pal_Cvbs;
	private int[] T132_Digital_TV_Ypbpr;
	private int[] T132_DVD_ntsc_Ypbpr;
	private int[] T132_DVD_pal_Ypbpr;
	private int[] T132_Vga_ntsc;
	private int[] T132_Vga_ntsc_MTU_360;
	private int[] T132_Vga_ntsc_OHA_360;
	private int[] T132_Vga_XTS_ntsc;
	private int[] T132_RIGHT_CAMERA_ntsc_Cvbs;
	private int[] T132_RIGHT_CAMERA_Pal_Cvbs;

	private void loadT132ParametersFromBsp(byte[] data) {
		if (data != null) {
			// Labels are searched from offset 0x44 in the order of the title list; each must start
			// exactly where the previous block ended, and a label that does not match is skipped
			// without moving the position.
			int pos = 0x44;
			int begin = -1;
			int scan = -1;
			int start = 0;
			int leng = 0;
			int[] table = null;
			int type = 0;
			String[] videoParamsTitles = { "REAR-NTSC", "REAR-PAL",
					"AUX-NTSC", "AUX-PAL", "TV-NTSC", "TV-PAL", "DVD-NTSC",
					"DVD-PAL", "VGA" };
			boolean isVersionSet = false;
			while (type < videoParamsTitles.length) {
				start = checkLabel(data, pos, videoParamsTitles[type]);
				if (start == videoParamsTitles[type].length()) {
					begin = pos + videoParamsTitles[type].length();
					scan = begin;
					// The block body is scanned for at most 1024 bytes, capped at the end of the
					// data.
					pos = scan + 1024;
					if(pos > data.length) {
						pos = data.length;
					}
					while (scan < pos && (data[scan] != (byte)0xff || data[scan+1] != (byte)0xff)) {
						scan++;
					}
					// With no 0xFF 0xFF pair in the window, the whole window is copied and the
					// next label is looked for at the window end; otherwise the next label starts
					// just after the pair.
					if (scan == pos) {
						leng = pos - begin + 2;
						pos = scan;
					} else {
						leng = scan - begin + 2;
						pos = scan + 2;
					}
					// The copy holds the block bytes plus two extra slots that are set to
					// 0xFF,0xFF, the terminator refreshVideoParameters looks for. Example: a body
					// of 10 bytes gives leng 12.
					table = new int[leng];
					for (int i = 0; i < table.length - 2; i++) {
						table[i] = data[begin + i] & 0xFF;
					}
					table[table.length - 1] = 0xFF;
					table[table.length - 2] = 0xFF;
					if(isVersionSet == false) {
						isVersionSet = true;
						// The version text is read once, from offset 4 up to the first zero byte
						// or offset 60.
						scan = 4;
						while(scan < 60 && data[scan] != 0) {
							scan++;
						}
						try {
							String version = (new String(data, 4, scan - 4)).toLowerCase();
							// Without the expected marker substring, loading stops before this
							// table or any later one is stored, and the version property keeps the
							// value set in in().
							if(version.contains("sofia") == false) {
								return;
							}
							SystemProperties.set("sys.fyt.videoic_version", version);
						}
						catch(Exception e) {
							e.printStackTrace();
						}
					}
					setTable(type, table);
				}
				type++;
			}
		}
	}

	// Returns how many leading characters of the label match at index
	static private int checkLabel(byte[] param, int index, String string) {
		int size = string.length();
		int tempIndex = 0;
		if (index + size <= param.length) {
			tempIndex = size;
			for (int i = 0; i < size; i++) {
				// A mismatch returns how many characters matched; too little room in the array
				// returns 0, so only a full-length result means the label is present.
				if (param[index + i] != string.charAt(i)) {
					tempIndex = i;
					break;
				}
			}
		}
		return tempIndex;
	}

	private void setTable(int type, int[] table) {
		switch (type) {
		case 0:
			T132_Rear_ntsc_Cvbs = table;
			break;
		case 1:
			T132_Rear_Pal_Cvbs = table;
			break;
		case 2:
			T132_AUX_ntsc_Cvbs = table;
			break;
		case 3:
			T132_AUX_Pal_Cvbs = table;
			break;
		case 4:
			T132_Analog_Tv_ntsc_Cvbs = table;
			break;
		case 5:
			T132_Analog_Tv_Pal_Cvbs = table;
			break;
		case 6:
			T132_DVD_ntsc_Ypbpr = table;
			break;
		case 7:
			T132_DVD_pal_Ypbpr = table;
			break;
		case 8:
			// One VGA block from the blob serves all four VGA-style ports.
			T132_Vga_XTS_ntsc = T132_Vga_ntsc = T132_Vga_ntsc_MTU_360 = T132_Vga_ntsc_OHA_360 = table;
			break;
		default:
			break;
		}
	}
	private int[] T132_DVD_ntsc_Ypbpr_Special;
	private int[] T132_DVD_pal_Ypbpr_Special;

}
