/*
 * Drives a video bridge chip over I2C for one input: it selects register banks, loads register
 * tables and timing for the stored extra mode, measures the incoming video timing and programs the
 * output side from it. flushParams() brings the chip up through enable, receiver init, input
 * config and receiver reset. When no size is known yet, openVideo() starts a handler-posted
 * polling loop that repeats a receiver reset and a video check until a valid size appears, then
 * sets up the output PLL, DPHY and protocol. checkSignal() samples a signal bit under a time lock,
 * resets on a new signal and clears the size when the signal is lost. Tuning values for four
 * registers, the extra mode and a companion value live in SharedPreferences and are reported under
 * code 174, sizes under code 173.
 */
package module.video2;

import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import app.App;

import chip.HandlerChip;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.jni.ToolsJni;
import com.valdetra.ms.R;

import java.util.HashMap;

import module.main.DataMain;
import module.main.HandlerMain;

import util.I2c;
import util.ModuleCallbackList;
import util.TimeLock;
import util.Utils;
import util.log.Marker;

public class Chip8918 extends ImageDevice2 {
	final boolean DEBUG = true;
	final static int MAX_CNT = 3;
	/**
	 * Polling stops once pollingCount reaches this value; since the count starts at 0, the loop
	 * performs at most 32 video checks.
	 */
	private static final int MAX_POLLING_COUNT = 31;
	/**
	 * Delay in milliseconds between polling runs. Each run also sleeps about 205 ms in the
	 * receiver reset and settle wait, so a full failed cycle takes roughly 13 seconds plus I2C
	 * time.
	 */
	private static final int POLLING_INTERVAL = 200;
	static final String TAG = "Chip8918";
	
	/**
	 * Set by vdLT8918L_Video_check(). checkSignal() reports a signal only when this flag and the
	 * sampled signal bit agree.
	 */
	boolean isHasSignal = false;
	/**
	 * Two-step publish flag. checkSignal() sets it when the measured size first differs from
	 * videoSize, and clears it on the next call that sees the same size, which is when the stored
	 * tuning values and the size are sent once.
	 */
	boolean delayUpdate = false;
	/**
	 * Fallback for the bank 0x80 register 0x02 value when nothing is stored.
	 */
	public static int REG_8002_DEF = 0x00;
	public static String VALUE_CHECK_ = "value_check_cnt";
	/**
	 * SharedPreferences keys. The four register keys get the resolution string appended, so each
	 * resolution string keeps its own tuning set.
	 */
	public static String VALUE_926 = "value_926", VALUE_8033_PREFIX = "value_8033_", VALUE_0X33_PREFIX = "value_0x33_", VALUE_0X31_PREFIX = "value_0x31_", VALUE_8002_PREFIX = "value_8002_", VALUE_EXTRA = "value_extra_mode";
	/**
	 * videoSize is the size last published. videoWidth and videoHeight hold the latest measured or
	 * mode-fixed size, and -1 means unknown.
	 */
	ImageDevice2.Size videoSize = new ImageDevice2.Size(-1, -1), outputVideoCfg = new ImageDevice2.Size(-1, -1);
	int videoWidth = -1, videoHeight = -1;

	/**
	 * Holds the sampled signal bit. checkSignal() treats a value of 1 as signal present and acts
	 * on isChanged().
	 */
	Marker mSignalMarker = new Marker(-1, 4);
	/**
	 * Limits hardware signal sampling in checkSignal() to once per 150 ms; between samples the
	 * marker's last value is reused.
	 */
	TimeLock markLock = new TimeLock();
	Marker licenceMarker = new Marker(Integer.MIN_VALUE, 5);
	/**
	 * Limits the signal status log to once per 200 ms.
	 */
	TimeLock logLock = new TimeLock();
	
	/**
	 * Serializes register sequences shared by the polling runnable, flushParams(), openVideo(),
	 * checkSignal() sampling and the tuning writes in videoImageSet().
	 */
	Object lock = new Object();
	/**
	 * Default bank 0x70 register 0x33 value per output size, used when nothing is stored. Sizes
	 * not listed fall back to 0x0a, so 800x480 and unknown sizes share the same default.
	 */
	static HashMap<ImageDevice2.Size, Integer> mOutputCfgMaps = null;
	
	static {
		mOutputCfgMaps = new HashMap<ImageDevice2.Size, Integer>();
		mOutputCfgMaps.put(new ImageDevice2.Size(800, 480), 10); // 0a
		mOutputCfgMaps.put(new ImageDevice2.Size(400, 240), 0x10);
		mOutputCfgMaps.put(new ImageDevice2.Size(576, 124), 0x02);
	}
	
  	/**
  	 * Companion value written by write926(). It comes from preferences, else from the system
  	 * property sys.c926.mode, and values of 0 or below skip the write.
  	 */
  	int value926 = -1;
	SharedPreferences mSp = null;

	private String resolution = "";
	/**
	 * isPolling and pollingTask together decide whether a posted polling run may continue;
	 * cancelPollingTask() clears both.
	 */
	private boolean isPolling = false;
	private int pollingCount = 0;
	private Runnable pollingTask;
	
	public Chip8918(int channel, I2c i2c, int addr, Handler handler) {
		super(15, channel, i2c, addr, handler);
		// value926 prefers the stored value over the system property; preferences are opened once
		// here and reused everywhere.
		mSp = App.getInstance().getSharedPreferences("Chip8918", 0);
		value926 = mSp.getInt(VALUE_926, Utils.getPropForInt("sys.c926.mode", -1));
	}
	
	@Override
	public int getImageChannel(int channel) {
		return channel; // 原值 
	}
	
	@Override
	boolean flushNtscPal(int ntcsPal) {
		return true;
	}

	@Override
	public boolean flushParams(int[] params) {
		// params is a flat list of register/value pairs. An odd trailing element is ignored
		// because the pair count is length / 2; for example, 5 entries give 2 writes.
		if (params == null || params.length < 2)
			throw new RuntimeException("flushParams  data is NULL  or  data  size < 2 !!!! ");

	    Log.e(TAG, "flushParams =============>> i2cInvalid : " + this.i2cInvalid);

		// When the I2C link is marked invalid, nothing is written and false is returned.
		if (!this.i2cInvalid) {
			synchronized (this.i2c) {

				boolean sucess = true;
				int length = params.length / 2;
	            Log.e(TAG, "flushParams" + "  START" + "  data  length = " + params.length );
				for (int i = 0; i < length; i++) {

					int key = params[i * 2], value = params[i * 2 + 1];
					// A write counts as successful when it returns 0 or more. The first failure
					// stops the table, and the remaining pairs are not written.
					int ret = write(key, value);
					sucess = ((ret >= 0) ? true : false);
					Log.e(TAG, String.format("[ %02X,  %02X]", key, value) + "  result : " + sucess + " ret : " + ret);
					if (!sucess)
						break;
				}
	            Log.e(TAG, "flushParams" + "  END" + "  data  length = " + params.length + " result:" + sucess);
				return sucess;
			}
		}
		return false;
	}
	
	@Override
	public void in() {
		super.in();
	}

	@Override
	public void out() {
		// Drops any pending delayed reset so it cannot run after the input is left.
		H.removeCallbacks(delayReset);
		super.out();
	}
	
	@Override
	boolean setup() {
		Log.e(TAG, "==============================>> setup()  chipid : " + chipId + " loaded: " + loaded);
		
		// In debug mode no hardware is touched and setup reports success.
		if(debug()) return true;
		
		if(!loaded) {
			// A pending delayed reset is cancelled first so the chip is not reset twice in a row.
			if(H != null) H.removeCallbacks(delayReset);
			reset();
		}
		return loaded;
	}
	
	@Override
	public void reset() {
		if(debug()) return;
		
		super.reset();
		
		Log.e(TAG, "==============================>> RESET" + "  Waiting onUEvent START 1" + " chipid : " + chipId);
		// Clearing the measured size makes the next openVideo() run detection again, because it
		// starts polling only while the width or height is not above 0.
		videoWidth = -1;
		videoHeight = -1;
			
		ToolsJni.cmd_33_reset_videoIc(chipId);
		Log.e(TAG, "==============================>> RESET" + " Waiting onUEvent END 1" + " chipid : " + chipId);
	}
	
	@Override
	int checkSignal() {
		// Starts from the marker's last value; the register is read only when the 150 ms time lock
		// has expired.
		boolean hasSignal = mSignalMarker.getValue() == 1;
		if (markLock.unlock(150)) {
			markLock.reset();
			synchronized (lock) {
				// Sampling runs under lock so the bank switch in checkHasSignal() cannot fall
				// between another sequence's bank select and its writes.
				hasSignal = (mSignalMarker.push(checkHasSignal()) == 1 ? true : false);
			}
		}
		// A signal is reported only when the bit says present, the last video check accepted a
		// size, and an input channel above 0 is set.
		boolean has = hasSignal && isHasSignal && imagType > 0;
		// On a change to present, checking stops and the chip is fully reset. On a change to
		// absent, the size and format are cleared and -1 x -1 is published under code 173.
		if (mSignalMarker.isChanged()) {
			if (hasSignal) {
				stopCheck();
				reset();
			} else {
				videoWidth = -1;
				videoHeight = -1;
				videoSize.width = videoWidth;
				videoSize.height = videoHeight;
				imagFormat = -1; // 更新最后一次 视频 格式
				HandlerMain.update(173, pack(videoSize.width, videoSize.height));
			}
		}

		if (logLock.unlock(200)) {
			logLock.reset();
			Log.e(TAG, "  CHECK SIGNAL : imagType :  " + imagType + " last  imagFormat :  "
					+ imagFormat + "  isHasSignal  : " + isHasSignal + " mSignalMarker: "
					+ mSignalMarker + " chipid : " + chipId);
		}
		if (has) {
			// Publishing takes two calls. A changed measurement is first copied into videoSize
			// with delayUpdate set; only a later call that sees the same size sends cmds 1 to 4
			// under 174 and the size under 173. Example: measuring 800x480 after -1x-1 sets
			// videoSize on the first call and publishes on the second.
			if (videoSize.width == videoWidth && videoSize.height == videoHeight) {
				if (delayUpdate) {
					delayUpdate = false;
					ImageDevice2.Size res = new ImageDevice2.Size(videoWidth, videoHeight);
					// The register 0x33 default comes from mOutputCfgMaps; for example, 400x240
					// gives 0x10, and unlisted sizes give 0x0a.
					Integer def = mOutputCfgMaps.containsKey(res) ? mOutputCfgMaps.get(res) : 0x0a;
					int value0x33 = mSp.getInt(VALUE_0X33_PREFIX + resolution, def);
					int value0x31 = mSp.getInt(VALUE_0X31_PREFIX + resolution, 0x2c);
					int value8033 = mSp.getInt(VALUE_8033_PREFIX + resolution, 0x00);
					int value8002 = mSp.getInt(VALUE_8002_PREFIX + resolution, REG_8002_DEF);
					HandlerMain.update(174, new int[] { imagType, 1, value0x31 });
					HandlerMain.update(174, new int[] { imagType, 2, value0x33 });
					HandlerMain.update(174, new int[] { imagType, 3, value8033 });
					HandlerMain.update(174, new int[] { imagType, 4, value8002 });
					HandlerMain.update(173, pack(videoSize.width, videoSize.height));
					Log.e(TAG, "==============================>> 01 update " + videoSize + " chipid : " + chipId);
				}
			} else {
				videoSize.width = videoWidth;
				videoSize.height = videoHeight;
				delayUpdate = true;
				Log.e(TAG, "==============================>> 00 SET " + videoSize
						+ " videoWidth : " + videoWidth + " videoHeight : " + videoHeight+ " chipid : " + chipId);
			}
		}
		return has ? 1 : 0;
	}

	@Override
	void flushParams() {
		// Bring-up runs under lock; loaded ends true only if every step of init_LT8918L_State()
		// succeeded.
		synchronized (lock) {
			boolean ret = flushNtscPal(0);
			ret = ret && init_LT8918L_State();
			setLoaded(ret);
		}
	}
	
	@Override
	public synchronized void openVideo(int channel) {
		super.openVideo(channel);
		Log.e(TAG, "==============================>> 04 openVideo channel " + channel + " loaded : " + loaded+ " chipid : " + chipId);
		// A new channel cancels any pending delayed reset queued for the previous state.
		if (imagType != channel) {
			imagType = channel;
			if(H != null) H.removeCallbacks(delayReset);
		}
		// When loaded and no size is known yet, asynchronous detection starts; when not loaded,
		// the chip is reset instead.
		if(loaded) {
			synchronized (lock) {
				if (videoWidth <= 0 || videoHeight <= 0) {
					fixVd8918L_Normal_Mode();
				}
			}
		} else {
			reset();
		}
	}
	
	@Override
	public void videoSize(IModuleCallback callback) {
		if (videoSize == null) {
			ModuleCallbackList.update(callback, 173, pack(-1, -1));
		} else {
			// Sends the last published size to this one callback under code 173.
			ModuleCallbackList.update(callback, 173, pack(videoSize.width, videoSize.height));
			Log.e(TAG, "==============================>> 02 update " + videoSize + " chipid : " + chipId);
		}
	}
	
	@Override
	public void closeVideo() {
		// 取消正在进行的长循环检测
		cancelPollingTask();
		
		// Cancelling polling first makes any already-posted run exit at its isPolling check
		// instead of going on with detection.
		videoHeight = -1;
		videoWidth = -1;
		videoSize.width = -1;
		videoSize.height = -1;

		// Clearing delayUpdate abandons a half-finished two-step publish in checkSignal().
		delayUpdate = false;
		Log.e(TAG, "==============================>> 03 update " + videoSize+ " chipid : " + chipId);
		HandlerMain.update(173, pack(videoSize.width, videoSize.width));
		super.closeVideo();
	}
	
	@Override
	public void videoImageSet(int cmd, int value, int color, int contrast) {
		// Commands: -1 clears stored tuning, -2 sets the extra mode, and 1 to 4 each set one
		// register. Every setter stores and notifies only when the value differs from the stored
		// value or its default, so repeating a value writes no hardware.
		switch (cmd) {
		case -1:
			// Acts only with value -1 and a known size. It removes the four per-resolution keys
			// and resets, so defaults apply on the next bring-up.
			if (value == -1 && videoWidth > 0 && videoHeight > 0) {
				// 清理缓存，重启模块
				mSp.edit().remove(VALUE_0X31_PREFIX + resolution).remove(VALUE_0X33_PREFIX + resolution).remove(VALUE_8033_PREFIX + resolution)
						.remove(VALUE_8002_PREFIX + resolution).commit();
				reset();
			}
			break;
            
		case -2:
			int extraMode = mSp.getInt(VALUE_EXTRA, -1);
			// Any negative mode is normalized to -1, which selects no register table in
			// vdLT8918L_I2c_Enable().
			if (value < 0)
				value = -1;
			if (extraMode != value) {
				mSp.edit().putInt(VALUE_EXTRA, value).commit();
				HandlerMain.update(174, new int[] { imagType, cmd, value });
				synchronized (lock) {
					// Debounced reset: removing before reposting means several mode changes within
					// 500 ms end in a single reset().
					H.removeCallbacks(delayReset);
					H.postDelayed(delayReset, 500);
				}
			}
			break;

		case 1: {
			// Bank 0x70 register 0x31, default 0x2c; the value is written to the chip right after
			// it is stored.
			int value0x31 = mSp.getInt(VALUE_0X31_PREFIX + resolution, 0x2c);
			if (value0x31 != value) {
				mSp.edit().putInt(VALUE_0X31_PREFIX + resolution, value).commit();
				HandlerMain.update(174, new int[] { imagType, cmd, value });
				synchronized (lock) {
					boolean ret = vdSet_Reg_Bank(0x70);
					if (ret && (write(0x31, value) > 0)) {
					}
				}
			}
		}
			break;

		case 2: {
			ImageDevice2.Size res = new ImageDevice2.Size(videoWidth, videoHeight);
			// Bank 0x70 register 0x33, whose default is taken per measured size from
			// mOutputCfgMaps.
			Integer def = mOutputCfgMaps.containsKey(res) ? mOutputCfgMaps.get(res) : 0x0a;
			int value0x33 = mSp.getInt(VALUE_0X33_PREFIX + resolution, def);
			if (value0x33 != value) {
				mSp.edit().putInt(VALUE_0X33_PREFIX + resolution, value).commit();
				HandlerMain.update(174, new int[] { imagType, cmd, value });
				synchronized (lock) {
					boolean ret = vdSet_Reg_Bank(0x70);
					if (ret && (write(0x33, value) > 0)) {
					}
				}
			}
		}
			break;

		case 3: {
			int value8033 = mSp.getInt(VALUE_8033_PREFIX + resolution, 0x00);
			if (value8033 != value) {
				mSp.edit().putInt(VALUE_8033_PREFIX + resolution, value).commit();
				HandlerMain.update(174, new int[] { imagType, cmd, value });
				synchronized (lock) {
					boolean ret = vdSet_Reg_Bank(0x80);
					// The value goes into bits 5 and up of bank 0x80 register 0x33, with 0x0c in
					// the low bits; for example, value 2 gives 0x0c | 0x40 = 0x4c.
					if (ret && (write(0x33, 0x0c | (value << 5)) > 0)) {
					}
				}
			}
		}
			break;

		case 4: {
			int value8002 = mSp.getInt(VALUE_8002_PREFIX + resolution, REG_8002_DEF);
			if (value8002 != value) {
				mSp.edit().putInt(VALUE_8002_PREFIX + resolution, value).commit();
				HandlerMain.update(174, new int[] { imagType, cmd, value });
				synchronized (lock) {
					// Bank 0x80 register 0x02; vdLT8918L_Input_Config() reapplies the same stored
					// value during bring-up.
					boolean ret = vdSet_Reg_Bank(0x80);
					Log.e(TAG, String.format("001 write 0x80 0x02 %02x", value));
					if (ret && (write(0x02, value) > 0)) {
					}
				}
			}
		}
			break;
			
		}
	}
	
	/**
	 * Schedules a reset 800 ms later when the chip is loaded and DataMain.sAccOn is 1; removing
	 * first keeps only one reset pending.
	 */
	Runnable HandleAccOn = new Runnable() {
		@Override
		public void run() {
			if(loaded && DataMain.sAccOn == 1) {
				H.removeCallbacks(delayReset);
				H.postDelayed(delayReset, 800);
			}
		}
	};
	
	/**
	 * Because this is a single shared instance, removeCallbacks(delayReset) anywhere cancels every
	 * pending delayed reset.
	 */
	final Runnable delayReset = new Runnable() {
		@Override
		public void run() {
			reset();
		}
	};
	
	/**
	* 切换LT8918L寄存器bank
	* 
	* @param bankaddr
	*            寄存器bank地址
	*/
	// 192 0xc0
	// 128 0x80
	// 112 0x70
	// 96 0x60
	boolean vdSet_Reg_Bank(int bankaddr) {
		// Writing the bank to register 0xff sets which bank later register addresses refer to, so
		// each sequence must select its bank before its writes. Success here means write returned
		// more than 0.
		int config = bankaddr;
		int ret = write(0xff, config);
		return ((ret > 0) ? true : false);
	}

	/**
	* 使能LT8918L I2C控制
	*/
	boolean vdLT8918L_I2c_Enable() {
		// Bank 0x60 register 0xee = 0x01 is the first write of bring-up.
		boolean ret = vdSet_Reg_Bank(0x60);
		ret = ret && (write(0xee, 0x01) > 0);
	
		// print_reg() switches to bank 0x80 and only logs the measured timing; the table below
		// then sets its own registers.
		print_reg();
	
		int value = -1;
		int extraMode = mSp.getInt(VALUE_EXTRA, -1);
		Log.e(TAG, "----- vdLT8918L_I2c_Enable" + " extraMode: " + extraMode + " ret : " + ret);
	
		// The stored extra mode selects a raw register table. Modes 4 to 8 and 10 to 13 also get a
		// fixed timing array, modes 0 to 3 and 9 load only a table, and any other mode, such as
		// -1, loads nothing.
		switch (extraMode) {
		case 0:
		case 2:
			value = R.raw.chip8918_640x240;
			break;
	
		case 1:
			value = R.raw.chip8918_400x250;
			break;
	
		case 3:
			value = R.raw.chip8918_640x240_1;
			break;
	
		case 4:
			// Timing order follows the index fields (hfp, hs, hbp, hact, htotal, vfp, vs, vbp,
			// vact, vtotal); here that is 800 active of 1057 total pixels and 480 active of 526
			// total lines.
			timing = new int[] { 41, 128, 88, 800, 1057, 9, 2, 35, 480, 526 };
			value = R.raw.chip8918_800x480_1;
			break;
	
		case 5:
			timing = new int[] { 41, 128, 88, 800, 1057, 9, 2, 15, 500, 526 };
			value = R.raw.chip8918_800x500_2;
			break;
	
		case 6:
			timing = new int[] { 41, 128, 88, 800, 1057, 9, 2, 35, 480, 526 };
			value = R.raw.chip8918_800x480_3;
			break;
	
		case 7:
			timing = new int[] { 4, 20, 20, 480, 524, 20, 2, 20, 272, 314 };
			value = R.raw.chip8918_480x272;
			break;
	
		case 8:
			timing = new int[] { 41, 128, 88, 800, 1057, 9, 2, 15, 500, 526 };
			value = R.raw.chip8918_800x500_3;
			break;
	
		case 9:
			value = R.raw.chip8918_800x240_1rr;
			break;
	
		case 10:
		case 12:
			value = R.raw.chip8918_800x480_4;
			timing = new int[] { 28, 3, 29, 800, 860, 22, 3, 7, 480, 513 };
			break;
	
		case 11:
		case 13:
			value = R.raw.chip8918_800x480_5;
			timing = new int[] { 28, 3, 29, 800, 860, 22, 3, 7, 480, 513 };
			break;
	
		}
	
		// value stays -1 when no mode matched, which skips the table. Otherwise the resource is
		// parsed as hex register/value pairs and written by flushParams(int[]).
		if (value > 0) {
			ret = (ret && flushParams(Utils.parseIntArray(App.getInstance(), value, 16)));
		}
		return ret;
	}

	/**
	* LT8918L TXPLL 初始化
	*/
	void vdLT8918L_DesscPll_Init() {
		// Each write here ignores its result; this setup is used only by vdLT8918L_Pattern_Mode().
		vdSet_Reg_Bank(0x70);
		write(0x38, 0x00);
	
		vdSet_Reg_Bank(0x80);
		write(0xa1, 0x00);
		write(0xa5, 0xca);
	
		write(0xa9, 0x96);
		write(0xaa, 0x66);
		write(0xab, 0x66);
		write(0xac, 0x66);
	
		write(0xad, 0x00);
		write(0xad, 0x02);
	}

	/**
	* LT8918L 输入配置
	*/
	boolean vdLT8918L_Input_Config() {
		// Reapplies the stored bank 0x80 register 0x02 value, then clears the top two bits of
		// register 0x03 (0xc5 becomes 0x05). vdLT8918L_Video_check() sets those bits again from
		// the sync polarity.
		int value8002 = mSp.getInt(VALUE_8002_PREFIX + resolution, REG_8002_DEF);
	
		boolean ret = vdSet_Reg_Bank(0x80);
	
		Log.e(TAG, String.format("002 write 0x80 0x02 %02x",value8002));
		ret = ret && (write(0x02, value8002) > 0);
	
		ret = ret && (write(0x03, read(0x03) & 0x3f) > 0);
	
		return ret;
	}

	/***
	* LT8918L 输出锁相环配置
	*/
	
	boolean vdLT8918L_TxPll_Output_Config() {
		// TXPLL 配置
		boolean ret = vdSet_Reg_Bank(0x70);
		// Output PLL setup in bank 0x70. Registers 0x31 and 0x33 use stored values (defaults 0x2c
		// and the per-size table), then 0x24 is set and 0x23 is stepped through 0x2f, 0xaf and
		// 0x9f in that order.
		ret = ret && (write(0x30, 0x00) > 0);
	
		int value0x31 = mSp.getInt(VALUE_0X31_PREFIX + resolution, 0x2c);
		ret = ret && (write(0x31, value0x31) > 0);
	
		ImageDevice2.Size res = new ImageDevice2.Size(videoWidth, videoHeight);
		Integer def = mOutputCfgMaps.containsKey(res) ? mOutputCfgMaps.get(res) : 0x0a;
		int value0x33 = mSp.getInt(VALUE_0X33_PREFIX + resolution, def);
	
		Log.e(TAG, "======>> GET value -- size " + res + " mOutputCfgMaps.containsKey(size) : " + mOutputCfgMaps.containsKey(res) + " value : " + def+ " chipid : " + chipId);
		ret = ret && (write(0x33, value0x33) > 0);
		ret = ret && (write(0x34, 0x02) > 0);
	
		ret = ret && (write(0x24, 100) > 0);
		ret = ret && (write(0x23, 0x2f) > 0);
		ret = ret && (write(0x23, 0xaf) > 0);
		ret = ret && (write(0x23, 0x9f) > 0);
	
		// read TXPLL status
		ret = ret && vdSet_Reg_Bank(0x80);
	
		int value8033 = mSp.getInt(VALUE_8033_PREFIX + resolution, 0x00);
	
		// Bank 0x80 register 0x33 first gets low bits 0x0c and later 0x09, each time keeping the
		// stored value in bits 5 and up, with a 10 ms PLL wait after each.
		ret = ret && (write(0x33, 0x0c | (value8033 << 5)) > 0);
	
		// wait TX PLL Lock
		Utils.sleep(10);
	
		int fm_value = 0;
		fm_value = (read(0x30) & 0x0f) << 8;
		fm_value = fm_value + read(0x31) << 8;
		fm_value = fm_value + read(0x32);
	
		ret = ret && vdSet_Reg_Bank(0x80);
	
		ret = ret && (write(0x33, 0x09 | (value8033 << 5)) > 0);
		ret = ret && (write(0x6a, 0x0a) > 0);
		ret = ret && (write(0xbe, 0x40) > 0);
	
		// wait TX PLL Lock
		Utils.sleep(10);
	
		fm_value = 0;
		fm_value = (read(0x30) & 0x0f) << 8;
		fm_value = fm_value + read(0x31) << 8;
		fm_value = fm_value + read(0x32);
	
		return ret;
	}

	/**
	 * Programs the pattern generator from the timing array, splitting values into a high byte
	 * (/256) and a low byte (%256). With the default array, hs 8 + hbp 82 = 90 gives 0x00 and
	 * 0x5a, and hact 800 gives 0x03 and 0x20.
	 */
	void vdLT8918L_PtnData_Config() {
		vdSet_Reg_Bank(0x80);
		write(0xbe, 0xc0);
		write(0xbf, 0x02);
		write(0xc0, 0xff);
	
		write(0xc1, (timing[hs] + timing[hbp]) / 256);
		write(0xc2, (timing[hs] + timing[hbp]) % 256);
		write(0xc3, (timing[vs] + timing[vbp]) % 256);
	
		write(0xc4, timing[hact] / 256);
		write(0xc5, timing[hact] % 256);
	
		write(0xc6, timing[vact] / 256);
		write(0xc7, timing[vact] % 256);
	
		write(0xc8, timing[htotal] / 256);
		write(0xc9, timing[htotal] % 256);
	
		write(0xca, timing[vtotal] / 256);
		write(0xcb, timing[vtotal] % 256);
	
		write(0xcc, 0x00);
	
		write(0xcd, timing[hs] % 256);
		write(0xce, timing[vs] % 256);
	}

	/**
	* MIPI DPHY配置
	*
	*/
	boolean vdLT8918L_TxDPhy_Config() {
		boolean ret = vdSet_Reg_Bank(0x80);
	
		int value8033 = mSp.getInt(VALUE_8033_PREFIX + resolution, 0x00);
		// Sets bank 0x80 register 0x33 to low bits 0x09 with the stored value in bits 5 and up,
		// waits 10 ms, then writes fixed DPHY settings to bank 0x83 registers 0x40 and 0x46 to
		// 0x4a.
		ret = ret && (write(0x33, 0x09 | (value8033 << 5)) > 0);
	
		// wait TX PLL Lock
		Utils.sleep(10);
	
		// read FM
		int fm_value = 0;
		fm_value = (read(0x30) & 0x0f) << 8;
		fm_value = fm_value + read(0x31) << 8;
		fm_value = fm_value + read(0x32);
	
		int rdbyteclk = (fm_value / 1000);
		int pixClk = (rdbyteclk / 10);
	
		int TX_N = rdbyteclk / 12;
		int TX_PREPARE = rdbyteclk / 6 + 2;
		int TX_ZERO = rdbyteclk / 10 + 1;
		int TX_TRAIL = rdbyteclk / 10 + 8;
	
		int RX_N = rdbyteclk / 10;
		int RX_PREPARE = rdbyteclk / 12;
		int RX_ZERO = rdbyteclk / 4 + 2;
	
		// MIPI DPHY配置
		ret = ret && vdSet_Reg_Bank(0x83);
		ret = ret && (write(0x40, 0x00) > 0);
	
		ret = ret && (write(0x46, 0x08) > 0);
		ret = ret && (write(0x47, 0x08) > 0);
		ret = ret && (write(0x48, 0x0a) > 0);
		ret = ret && (write(0x4a, 0x30) > 0);
	
		return ret;
	}

	/**
	* MLRX初始化配置
	*/
	boolean vdLT8918L_MLRX_Init() {
	
		// Receiver init: fixed values in bank 0x70, then bank 0x80 register 0x33 = 0x0c and 0x38 =
		// 0x16. Each step runs only if every earlier write succeeded.
		boolean ret = vdSet_Reg_Bank(0x70);
		ret = ret && (write(0x01, 0x80) > 0);
		ret = ret && (write(0x03, 0x48) > 0);
		ret = ret && (write(0x04, 0xa2) > 0);
		ret = ret && (write(0x0c, 0x80) > 0);
		ret = ret && (write(0x13, 0x80) > 0);
	
		ret = ret && (write(0x18, 0x50) > 0);
		ret = ret && (write(0x38, 0xb0) > 0);
		ret = ret && vdSet_Reg_Bank(0x80);
		ret = ret && (write(0x33, 0x0c) > 0);
		ret = ret && (write(0x38, 0x16) > 0);
	
		return ret;
	}

	/**
	* LT8918L TX，RX配置
	*/
	boolean vdLT8918L_TxPrtcl_Config() {
		// Output protocol in bank 0x83. Vertical timing (0x14 to 0x18) and active width (0x1c,
		// 0x1d) come from the timing array, so measured or mode-fixed timing must be in place
		// before this runs.
		boolean ret = vdSet_Reg_Bank(0x83);
		ret = ret && (write(0x12, 0x01) > 0);
	
		ImageDevice2.Size res = new ImageDevice2.Size(videoWidth, videoHeight);
	
		// Register 0x13 is 0x56 only when HandlerChip.isChip(10) is true; otherwise it is 0.
		if(HandlerChip.isChip(10)) {
			ret = ret && vdSet_Reg_Bank(0x83);
			ret = ret && (write(0x13, 0x56) > 0);
		} else  {
			ret = ret && (write(0x13, 0) > 0);
		}
	
		ret = ret && (write(0x14, timing[vs] % 256) > 0);
		ret = ret && (write(0x15, timing[vbp] % 256) > 0);
	
		// For example, vact 480 is written as 0x01 and then 0xe0.
		ret = ret && (write(0x16, timing[vact] / 256) > 0);
		ret = ret && (write(0x17, timing[vact] % 256) > 0);
	
		ret = ret && (write(0x18, timing[vfp] % 256) > 0);
	
		ret = ret && (write(0x19, 0x1e) > 0); //30
		ret = ret && (write(0x1a, 0x1e) > 0); //30
		ret = ret && (write(0x1b, 0x1e) > 0); //30
	
		ret = ret && (write(0x1c, timing[hact] / 256) > 0);
		ret = ret && (write(0x1d, timing[hact] % 256) > 0);
	
		ret = ret && (write(0x10, 0x58) > 0);
	
		ret = ret && (write(0x1f, 0x04) > 0);
		ret = ret && (write(0x11, 0x2c) > 0);
	
		return ret;
	}

	/**
	* LT8918L循环处理
	*/
	void vdLT8918L_Loop() {
		// Reapplies the protocol setup and waits 100 ms; the result is not checked.
		vdLT8918L_TxPrtcl_Config();
		Utils.sleep(100);
	}

	/**
	 * Logs the measured input timing without changing fields. It sets 0x38 and 0x33 in bank 0x80,
	 * waits 10 ms, then builds 12-bit values from a low nibble as the high part and a full byte
	 * below it.
	 */
	void print_reg() {
		vdSet_Reg_Bank(0x80);
		write(0x38, 0x16);
		write(0x33, 0x0c);
	
		Utils.sleep(10);
		int fm_value = 0;
		fm_value = (read(0x30) & 0x0f) << 8;
		fm_value = fm_value + read(0x31) << 8;
		fm_value = fm_value + read(0x32);
	
		int	htotal = (read(0x4e) & 0x0f);
		htotal = (htotal << 8);
		htotal = (htotal | read(0x4f));
	
		int vtotal = (read(0x4c) & 0x0f);
		vtotal = (vtotal << 8);
		vtotal = (vtotal | read(0x4d));
	
		int hactive = (read(0x52) & 0x0f);
		hactive = (hactive << 8);
		hactive = (hactive & 0xfff | read(0x53));
	
		int vactive = (read(0x50) & 0x0f);
		vactive = (vactive << 8);
		vactive = (vactive & 0xfff | read(0x51));
	
		int hsa = (read(0x44) & 0x0f);
		hsa = (hsa << 8);
		hsa = hsa | read(0x45);
	
		int hbp = (read(0x48) & 0x0f);
		hbp = hbp << 8;
		hbp = hbp | read(0x49);
	
		int hfp = (read(0x4a) & 0x0f);
		hfp = hfp << 8;
		hfp = hfp | read(0x4b);
	
		int vsa = read(0x43);
		int vbp = read(0x46);
		int vfp = read(0x47);
		int sync_polarity = read(0x42);
	
		Log.e(TAG, String.format("00 hactive : %d,  vactive : %d sync_polarity : %d ", hactive, vactive, sync_polarity));
		Log.e(TAG, String.format("00 htotal : %d,  vtotal : %d ", htotal, vtotal));
		Log.e(TAG, String.format("00 hsa : %d,  vsa : %d ", hsa, vsa));
		Log.e(TAG, String.format("00 hbp : %d,  vbp : %d ", hbp, vbp));
		Log.e(TAG, String.format("00 hfp : %d,  vfp : %d ", hfp, vfp));
	}

	/**
	* 视频状态检测
	* <p>
	* 通过读取寄存器，来获取视频的状态是否合格
	*/
	boolean vdLT8918L_Video_check() {
		// Accepts the measured timing only when 100 < hactive <= 3000 and 100 < vactive <= 2000.
		// On success it stores the size, publishes every measured value under 174 with cmd 0xff,
		// sets the polarity bits, and either pins the size for fixed-output modes or copies the
		// measurement into timing.
		boolean ret = false;
	
		vdSet_Reg_Bank(0x80);
		write(0x38, 0x16);
		write(0x33, 0x0c);
	
		Utils.sleep(10);
		int fm_value = 0;
		fm_value = (read(0x30) & 0x0f) << 8;
		fm_value = fm_value + read(0x31) << 8;
		fm_value = fm_value + read(0x32);
		Log.e(TAG, "=====================>>>  vdLT8918L_Video_check() fm_value == " + fm_value);
	
		int htotal = read(0x4e) & 0x0f;
		htotal = (htotal << 8);
		htotal = htotal | read(0x4f);
	
		int vtotal = read(0x4c) & 0x0f;
		vtotal = (vtotal << 8);
		vtotal = vtotal | read(0x4d);

		// Active width is 12 bits: the low nibble of 0x52 sits above the byte in 0x53, so 0x03 and
		// 0x20 give 0x320 = 800.
		int hactive = read(0x52) & 0x0f;
		hactive = (hactive << 8) & 0xfff | read(0x53);

		int vactive = read(0x50) & 0x0f;
		vactive = (vactive << 8) & 0xfff | read(0x51);

		int hsa = read(0x44) & 0x0f;
		hsa = (hsa << 8);
		hsa = hsa | read(0x45);

		int hbp = read(0x48) & 0x0f;
		hbp = hbp << 8;
		hbp = hbp | read(0x49);

		int hfp = read(0x4a) & 0x0f;
		hfp = hfp << 8;
		hfp = hfp | read(0x4b);

		int vsa = read(0x43);
		int vbp = read(0x46);
		int vfp = read(0x47);
		int sync_polarity = read(0x42);
		if((hactive > 100)&&(hactive <= 3000) &&(vactive > 100)&&(vactive <= 2000)){
			ret = true;
			// 宽高对齐到4的倍数
			hactive  = hactive - (hactive % 4);
			vactive = vactive - (vactive % 4);
			videoWidth = hactive;
			videoHeight = vactive;
			int format = 14;			
			if(imagFormat != format) imagFormat = format; // 更新最后一次 视频 格式
			
			Log.e(TAG, String.format("hactive : %d,  vactive : %d sync_polarity : %d ", hactive, vactive, sync_polarity));
			Log.e(TAG, String.format("htotal : %d,  vtotal : %d ", htotal, vtotal));
			Log.e(TAG, String.format("hsa : %d,  vsa : %d ", hsa, vsa));
			Log.e(TAG, String.format("hbp : %d,  vbp : %d ", hbp, vbp));
			Log.e(TAG, String.format("hfp : %d,  vfp : %d ", hfp, vfp));
			
			// Payload order: channel, 0xff, then hactive, vactive, polarity, htotal, vtotal, hsa,
			// vsa, hbp, vbp, hfp, vfp.
			HandlerMain.update(174, new int[] { imagType, 0xff, hactive, vactive, sync_polarity, htotal, vtotal, hsa, vsa, hbp, vbp, hfp, vfp });
	
			vdSet_Reg_Bank(0x80);
			// A clear polarity bit 0 sets bit 6, and a clear bit 1 sets bit 7, of bank 0x80
			// register 0x03; polarity 0 sets both, giving 0xc0 in the top bits.
			if ((sync_polarity & 0x01) == 0) {
				write(0x03, read(0x03) | 0x40);
			}
			if ((sync_polarity & 0x02) == 0) {
				write(0x03, read(0x03) | 0x80);
			}
			
			int extraMode = mSp.getInt(VALUE_EXTRA, -1);
			// Fixed-output modes replace the reported size with the mode's output size (800x480,
			// 800x500, 480x272 or 800x240) and leave the timing array untouched. Mode 12 also
			// zeroes register 0x03, dropping the polarity bits just set.
			switch (extraMode) {
			case 4:
			case 6:
			case 10:
			case 11:
			case 13:
			{
				videoWidth = 800;
				videoHeight = 480;
			}
				break;

			case 5:
			case 8:
			{
				videoWidth = 800;
				videoHeight = 500;
			}
				break;

			case 7:
			{
				videoWidth = 480;
				videoHeight = 272;
			}
				break;

			case 9:
			{
				videoWidth = 800;
				videoHeight = 240;
			}
				break;
			case 12:
				videoWidth = 800;
				videoHeight = 480;
				write(0x03, 0x00);
				break;
			default:
				// The index fields share names with the local measurements, so this. picks the
				// index and the bare name picks the measured value. Modes without a fixed output
				// feed the measured timing to the protocol setup.
				timing[this.htotal] = htotal;
				timing[this.vtotal] = vtotal;
				timing[hact] = hactive;
				timing[vact] = vactive;
				timing[hs] = hsa;
				timing[vs] = vsa;
				timing[this.hbp] = hbp;
				timing[this.vbp] = vbp;
				timing[this.hfp] = hfp;
				timing[this.vfp] = vfp;
				break;
			}
			isHasSignal = ret;
		} else {
			// A rejected measurement still copies the raw width and height and clears isHasSignal,
			// so checkSignal() reports no signal.
			isHasSignal = ret;
			videoWidth = hactive;
			videoHeight = vactive;
			imagFormat = -1; // 更新最后一次 视频 格式
		}
		return ret;
	}

	/**
	 * Index constants into timing; they select positions in the array and do not hold timing
	 * values.
	 */
	int hfp = 0, hs = 1, hbp = 2, hact = 3, htotal = 4, vfp = 5, vs = 6, vbp = 7, vact = 8, vtotal = 9;
	/**
	 * Default timing: hfp 128, hs 8, hbp 82, 800 of 1018 pixels, vfp 20, vs 3, vbp 20, and 480 of
	 * 523 lines.
	 */
	int[] timing = new int[] { 128, 8, 82, 800, 1018, 20, 3, 20, 480, 523 };
	
	/**
	 * Derives output PLL dividers from a pixel clock with fixed divider choices. Register 0x31
	 * defaults to 0x2c for pre-divider 1, register 0x34 = 0x00 + 0x00 + 2 = 0x02, and the
	 * default-mode loop divider is (byteclk * 8 - 50) / 25. Example: pixel clock 33 gives byteclk
	 * 33 * 2 / 2 + 4 = 37, and (296 - 50) / 25 = 9; a 400-wide size writes 0x10 instead.
	 */
	boolean Lt8918_Adj_Txpll(char ReadPixclk) {
		// Set Freq Divder.  post_div2_seri_div == (Post_div + Seri_div + 2)
		char Pre_div2 = 1;
		char Post_div2 = 1;
		char Seri_div = 2;
		char txpll_mode = 0;
		char PackDataType = 2;
		char LanNum = 2;
		char PpLus2seri = 2;
		char ReadByteclk = (char) ((ReadPixclk * PackDataType / LanNum) + 4);
	
		// set page 0x70
		boolean ret = vdSet_Reg_Bank(0x70);
	
		// set pre_div
		ret = ret && (write(0x30, 2) > 0);
		char temp = 1;
		switch (Pre_div2) {
		case 1:
			temp = 0x2c;
			break;
		case 2:
			temp = 0x2d;
			break;
		case 4:
			temp = 0x2e;
			break;
		case 8:
			temp = 0x2f;
			break;
		default:
			temp = 0x2c;
			break;
		}
		
		int value0x31 = mSp.getInt(VALUE_0X31_PREFIX + resolution, temp);
		ret = ret && (write(0x31, value0x31) > 0);
	
		// set post_div
		temp = 0;
		switch (Post_div2) {
		case 1:
			temp = 0x00;
			break;
		case 2:
			temp = 0x04;
			break;
		case 4:
			temp = 0x08;
			break;
		case 8:
			temp = 0x0c;
			break;
		default:
			temp = 0x00;
			break;
		}
	
		// set seri_div
		switch (Seri_div) {
		case 1:
			temp += 0x40;
			break;
		case 2:
			temp += 0x00;
			break;
		case 4:
			temp += 0x10;
			break;
		case 8:
			temp += 0x20;
			break;
		case 16:
			temp += 0x30;
			break;
		default:
			temp += 0x40;
			break;
		}
	
		temp = (char) (temp + PpLus2seri);
		ret = ret && (write(0x34, temp) > 0);
	
		// set Txpllmode
		if (txpll_mode > 0) {
			// set 0x70 loopdiv
			temp = (char) ((ReadByteclk * Pre_div2 * Seri_div * 8 / Post_div2 - 50) / 25);
			ret = ret && (write(0x33, temp) > 0);
			ret = ret && (write(0x24, 0x44) > 0);
			ret = ret && (write(0x23, 0x2f) > 0);
			ret = ret && (write(0x23, 0xaf) > 0);
			ret = ret && (write(0x23, 0x9f) > 0);
		} else {
			// set 0x70 loopdiv
			temp = (char) ((ReadByteclk * Pre_div2 * Seri_div * 4 / Post_div2 - 50) / 25);
			ImageDevice2.Size res = new ImageDevice2.Size(videoWidth, videoHeight);
			Integer def = mOutputCfgMaps.containsKey(res) ? mOutputCfgMaps.get(res) : 0x0a;
			int value0x33 = mSp.getInt(VALUE_0X33_PREFIX + resolution, temp);
	
			int values = (videoWidth == 400) ? 0x10 : temp;
			ret = ret && (write(0x33, values) > 0);
	
			ret = ret && (write(0x24, 0x64) > 0);
			ret = ret && (write(0x23, 0x9f) > 0);
		}
		return ret;
	}

	/**
	 * Synchronous bring-up: receiver init and input config, up to 6 attempts of receiver reset,
	 * 200 ms wait and video check, then DPHY reset and output PLL, DPHY and protocol setup. Every
	 * step after a failure is skipped.
	 */
	boolean vdLT8918L_Normal_Mode() {
		// 注册RX输入寄存器
		boolean ret = vdLT8918L_MLRX_Init();
		ret = ret && vdLT8918L_Input_Config();
	
		// Six attempts of about 205 ms each limit the wait to roughly 1.2 seconds plus I2C time.
		int time = 6;
		boolean check;
		do {
			vdLT8918L_RX_Reset();
			Utils.sleep(200);
			check = vdLT8918L_Video_check();
			time--;
		} while (!check && time > 0);
	
		ret = ret && check;
		
		Log.e(TAG, "----- vdLT8918L_TX_DPHY_Logic_Reset");
		// DPHY复位
		ret = ret && vdLT8918L_TX_DPHY_Logic_Reset();
		Log.e(TAG, "----- vdLT8918L_TxPll_Output_Config");
		// 配置输出锁相环
		ret = ret && vdLT8918L_TxPll_Output_Config();
	
		// 配置MIPI TX
		ret = ret && vdLT8918L_TxDPhy_Config();
	
		// 配置输出协议流
		ret = ret && vdLT8918L_TxPrtcl_Config();
	
		return ret;
	}
	
	private void fixVd8918L_Normal_Mode() {
		// Used by openVideo(). It runs enable, receiver init and input config now and hands
		// detection to the handler, so it returns before a size is known. In debug mode the size
		// comes from system properties, and the register steps still run.
		if (debug()) {
			videoWidth = Utils.getPropForInt("sys.c8918.w",800);
			videoHeight = Utils.getPropForInt("sys.c8918.h",480);
		}
		
		// 使能LT8918L I2C控制
		boolean ret = vdLT8918L_I2c_Enable();
		// 注册RX输入寄存器
		ret = ret && vdLT8918L_MLRX_Init();
		
		ret = ret && vdLT8918L_Input_Config();
		
		// 支持异步轮询，避免阻塞 Handler
		startAsyncPolling(ret);
	}

	/**
	* 异步轮询任务
	* @param initialResult 初始化的结果
	*/
	private void startAsyncPolling(boolean initialResult) {
	    // Replaces any earlier task. Each runnable compares itself with pollingTask, so a stale
	    // run stops instead of reposting.
	    if (pollingTask != null) H.removeCallbacks(pollingTask);
	    isPolling = true;
	    pollingCount = 0;

	    // 保存初始化结果，轮询任务完成后使用
	    final boolean result = initialResult;

	    // 定义轮询任务（Runnable）
	    pollingTask = new Runnable() {
	        @Override
	        public void run() {
	            synchronized (lock) {
	            // Exits when polling was cancelled, the chip is no longer loaded, or a newer task
	            // has replaced this one.
	            if (!isPolling || !loaded || pollingTask != this) {
	            	Log.e(TAG, "----- Polling cancelled");
	                return; // 任务已停止或外部释放
	            }

	            vdLT8918L_RX_Reset();
                Utils.sleep(200);
                
                boolean ret = vdLT8918L_Video_check();
                // Finishes on the first accepted measurement or when pollingCount reaches
                // MAX_POLLING_COUNT; the last check runs at count 31.
                if (ret || pollingCount >= MAX_POLLING_COUNT) {
                    // 检测成功或达到最大轮询次数，结束轮询
                    isPolling = false;
                    onPollingFinished(result && ret);
                    return;
                }

                // Every sixth attempt (counts 0, 6, 12, up to 30) reruns receiver init and input
                // config before the next try.
                if (pollingCount % 6 == 0) {
                    boolean retm = vdLT8918L_MLRX_Init();
                    retm = retm && vdLT8918L_Input_Config();
                }

                pollingCount++;

                // 未达到最大轮询次数，继续轮询（延迟后再次执行）
                if (isPolling && pollingTask == this) {
                    H.postDelayed(this, POLLING_INTERVAL);
                }
	            }
	        }
	    };

	    // 启动轮询任务
	    H.post(pollingTask);
	}

    /**
     * 取消异步轮询任务
     */
    public void cancelPollingTask() {
        // Acts only while polling. Clearing pollingTask also makes a run that is already executing
        // skip its repost.
        if (isPolling) {
            isPolling = false;
            if (pollingTask != null) {
                H.removeCallbacks(pollingTask); // 从Handler中移除任务
                pollingTask = null;
            }
            Log.e(TAG, "----- Polling task cancelled");
        }
    }

	/**
	* 轮询完成后的回调
	* @param success 是否成功
	*/
	private void onPollingFinished(boolean success) {
		// On success, the output side is set up in order: DPHY logic reset, output PLL, DPHY,
		// protocol, then the extra-mode writes. Each step runs only if all earlier ones succeeded.
		if (success) {
			Log.e(TAG, "----- vdLT8918L_TX_DPHY_Logic_Reset");
		    // DPHY复位
		    boolean ret = vdLT8918L_TX_DPHY_Logic_Reset();
			
			Log.e(TAG, "----- vdLT8918L_TxPll_Output_Config");
	        // 配置输出锁相环
	        ret = ret && vdLT8918L_TxPll_Output_Config();

		    // 配置MIPI TX
		    ret = ret && vdLT8918L_TxDPhy_Config();

		    // 配置输出协议流
		    ret = ret && vdLT8918L_TxPrtcl_Config();
		    
		    ret = ret && handleExtra();
		    
	    } else {
	    	Log.e(TAG, "----- Polling failed after max attempts");
	    }	

	}

	void vdLT8918L_Pattern_Mode() {
		// Pattern path: runs its setup steps in order and ignores their results; the pattern
		// generator takes the current timing array.
		vdLT8918L_DesscPll_Init();
	
		vdLT8918L_TxPll_Output_Config();
	
		vdLT8918L_TX_DPHY_Logic_Reset();
	
		vdLT8918L_PtnData_Config();
	
		vdLT8918L_TxDPhy_Config();
	
		vdLT8918L_TxPrtcl_Config();
	}

	/**
	* 软件复位 RX 逻辑
	*/
	boolean vdLT8918L_RX_Reset() {
		// Pulses bank 0x60 register 0x10 to 0x00 for 5 ms, then back to 0xff.
		boolean ret = vdSet_Reg_Bank(0x60);
		ret = ret && (write(0x10, 0x00) > 0);
		Utils.sleep(5);
		ret = ret && (write(0x10, 0xff) > 0);	
		return ret;
	}

	/**
	* TX MIPI DPHY Logic复位
	*/
	boolean vdLT8918L_TX_DPHY_Logic_Reset() {
		// Same pulse pattern as the receiver reset, on bank 0x60 register 0x0d.
		boolean ret = vdSet_Reg_Bank(0x60);
		ret = ret && (write(0x0d, 0x00) > 0);
		Utils.sleep(5);
		ret = ret && (write(0x0d, 0xff) > 0);
	
		return ret;
	}

	boolean vdInit_LT8918L_State() {
		boolean ret = true;
		// In debug mode the size comes from system properties (800x480 if unset) and no register
		// is written. Otherwise this is the synchronous full bring-up followed by the extra-mode
		// writes.
		if(debug()) {
			videoWidth = Utils.getPropForInt("sys.c8918.w",800);
			videoHeight = Utils.getPropForInt("sys.c8918.h",480);
		} else {
			// 使能LT8918L I2C控制
			ret = vdLT8918L_I2c_Enable();	
			//预配置LT8918L
			ret = ret && vdLT8918L_Normal_Mode();
			
			ret = ret && handleExtra();
		}
		
		return ret;
	}

	boolean init_LT8918L_State() {
		// Runs from flushParams() under lock: the companion write, then enable, receiver init,
		// input config and receiver reset. Output setup is left to the detection path started by
		// openVideo().
		boolean ret = true, result;
		// 开关926
		Log.e(TAG, "----- init_LT8918L_State");
		
		if(debug()) return ret;
		
		int cnt = 5;
		// Up to 5 attempts, 50 ms apart: cnt starts at 5, is decremented after each failure, and
		// the loop stops at 0. With value926 of 0 or below, one pass ends the loop.
		do {
			if (value926 > 0)
				result = write926(value926);
			else result =true;
			Utils.sleep(50);
		} while (!result && (--cnt > 0));
		// 使能LT8918L I2C控制
		ret = vdLT8918L_I2c_Enable();
	
		// 注册RX输入寄存器
		ret = ret && vdLT8918L_MLRX_Init();
		ret = ret && vdLT8918L_Input_Config();
		// RX逻辑复位
		ret = ret && vdLT8918L_RX_Reset();
	
		return ret;
	}
	
	int checkHasSignal() {
		if(debug()) return 1;
		
		vdSet_Reg_Bank(0x80);
		// Takes the top two bits of bank 0x80 register 0x20, so 0x40 gives 1 and 0xc0 gives 3.
		return ((read(0x20) >> 6)& 0xff);
	}
	
	/**
         * 开关926
         */
        public void check926(int value) {
                // Only a changed value is stored and reported under 174 with cmd 0. If the chip is
                // loaded, the value is applied by an immediate reset after any delayed reset is
                // cancelled.
                if (value926 != value) {
                        value926 = value;
                        mSp.edit().putInt(VALUE_926, value926).commit();
                        HandlerMain.update(174, new int[] { imagType, 0, value926
                        });
                        if(loaded) {
                        	if(H != null) H.removeCallbacks(delayReset);
                        	reset();
                        }
                }
        }

        /**
         * 开关926
         */
        private boolean write926 (int value926) {
                // Writes to the device at slave 0x2c: register 0x01 = 0x02, the value into
                // register 0x02, then 0x01 = 0x01. A mismatched read-back is rewritten once after
                // 20 ms, and the result is true only when every checked write returned more than 0
                // and the final read-back matches.
                int slave = 0x2c;
                boolean ret = ((write(slave, 0x01, 0x02) > 0)? true : false);
                ret = (write(slave, 0x02, value926) > 0 && ret);
                if (readWithSlave(slave, 0x02) != value926) {
                  Utils.sleep(20);
                        write(slave, 0x02, value926);
                }
                ret = readWithSlave(slave, 0x02) == value926 && ret;
                ret = (write(slave, 0x01, 0x01) > 0 && ret);
                return ret;
        }
	
	@Override
	public boolean register(int id, IModuleCallback callback) {
		// Replays the stored state to a newly registered callback for code 174 in the order cmd 1,
		// 2, 3, 4, 0, -2. Here register 0x33 defaults to 0x0a, without the per-size table.
		if (id == 174) {
			int value0x33 = mSp.getInt(VALUE_0X33_PREFIX + resolution, 0x0a);
			int value0x31 = mSp.getInt(VALUE_0X31_PREFIX + resolution, 0x2c);
			int value8033 = mSp.getInt(VALUE_8033_PREFIX + resolution, 0x00);
			int value8002 = mSp.getInt(VALUE_8002_PREFIX + resolution, REG_8002_DEF);
			ModuleCallbackList.update(callback, id, new int[] { imagType, 1, value0x31 });
			ModuleCallbackList.update(callback, id, new int[] { imagType, 2, value0x33 });
			ModuleCallbackList.update(callback, id, new int[] { imagType, 3, value8033 });
			ModuleCallbackList.update(callback, id, new int[] { imagType, 4, value8002 });
			ModuleCallbackList.update(callback, id, new int[] { imagType, 0, value926 });
			int extraMode = mSp.getInt(VALUE_EXTRA, -1);
			ModuleCallbackList.update(callback, id, new int[] { imagType, -2, extraMode });
			return true;
		}
		return false;
	}
	/**
	 * Applies mode-specific overrides to bank 0x83 registers 0x12 to 0x15 and bank 0x80 registers
	 * 0x16 and 0x17 after the protocol setup. Modes 1 and 10, and any mode not listed, write
	 * nothing and return true.
	 */
	private boolean handleExtra() {
		boolean ret = true;
		int extraMode = mSp.getInt(VALUE_EXTRA, -1);
		switch (extraMode) {
			case 1:
				break;
			case 2:
			{
				ret = ret && vdSet_Reg_Bank(0x83) && (write(0x13, 0x03) > 0);
				ret = ret && (write(0x15, 0x71) > 0);
				ret = ret && vdSet_Reg_Bank(0x80);
				ret = ret && (write(0x16, 0x01) > 0);
				ret = ret && (write(0x17, 0xc4) > 0);
			}
				break;
			case 3:
				ret = ret && vdSet_Reg_Bank(0x83) && (write(0x13, 0x1e) > 0);
				ret = ret && (write(0x15, 0x01) > 0);
				ret = ret && vdSet_Reg_Bank(0x80);
				ret = ret && (write(0x16, 0x01) > 0);
				ret = ret && (write(0x17, 0xc7) > 0);
				break;
			case 4:
				ret = ret && vdSet_Reg_Bank(0x83) && (write(0x12, 0x01) > 0);
				ret = ret && (write(0x13, 0x00) > 0);
				ret = ret && (write(0x15, 0x09) > 0);
				ret = ret && vdSet_Reg_Bank(0x80);
				ret = ret && (write(0x16, 0x00) > 0);
				ret = ret && (write(0x17, 0x84) > 0);
				break;
			case 5:
				ret = ret && vdSet_Reg_Bank(0x83) && (write(0x12, 0x01) > 0);
				ret = ret && (write(0x13, 0x60) > 0);
				ret = ret && (write(0x15, 0x01) > 0);
				ret = ret && vdSet_Reg_Bank(0x80);
				ret = ret && (write(0x16, 0x01) > 0);
				ret = ret && (write(0x17, 0x00) > 0);
				break;
			case 6:
			{
				ret = ret && vdSet_Reg_Bank(0x83) && (write(0x12, 0x02) > 0);
				ret = ret && (write(0x13, 0xa6) > 0);
				ret = ret && (write(0x15, 0x20) > 0);
				ret = ret && vdSet_Reg_Bank(0x80);
				ret = ret && (write(0x16, 0x00) > 0);
				ret = ret && (write(0x17, 0x58) > 0);
			}
				break;
	
			case 7:
				ret = ret && vdSet_Reg_Bank(0x83) && (write(0x12, 0x01) > 0);
				ret = ret && (write(0x13, 0x00) > 0);
				ret = ret && (write(0x15, 0x09) > 0);
				ret = ret && vdSet_Reg_Bank(0x80);
				ret = ret && (write(0x16, 0x00) > 0);
				ret = ret && (write(0x17, 0x20) > 0);
				break;
	
			case 8:
				ret = ret && vdSet_Reg_Bank(0x83) && (write(0x12, 0x01) > 0);
				ret = ret && (write(0x13, 0x60) > 0);
				ret = ret && (write(0x15, 0x0b) > 0);
				ret = ret && vdSet_Reg_Bank(0x80);
				ret = ret && (write(0x16, 0x00) > 0);
				ret = ret && (write(0x17, 0x58) > 0);
				break;
			case 9:
				ret = ret && vdSet_Reg_Bank(0x83) && (write(0x12, 0x02) > 0);
				ret = ret && (write(0x13, 0x50) > 0);
				ret = ret && (write(0x15, 0x05) > 0);
				ret = ret && vdSet_Reg_Bank(0x80);
				// Mode 9 also overwrites bank 0x80 register 0x03, replacing the polarity bits set
				// during the video check.
				ret = ret && (write(0x03, 0x90) > 0);
				ret = ret && (write(0x16, 0x00) > 0);
				ret = ret && (write(0x17, 0xc8) > 0);
				break;
			case 12:
			{
				ret = ret && vdSet_Reg_Bank(0x83) && (write(0x12, 0x04) > 0);
				ret = ret && (write(0x13, 0x33) > 0);
				ret = ret && (write(0x14, 0x0f) > 0);
				ret = ret && (write(0x15, 0x07) > 0);
			}
				break;
			case 11:
				ret = ret && vdSet_Reg_Bank(0x83) && (write(0x12, 0x01) > 0);
				ret = ret && (write(0x13, 0xee) > 0);
				ret = ret && (write(0x14, 0x48) > 0);
				ret = ret && (write(0x15, 0x07) > 0);
				break;
			case 13:
				ret = ret && vdSet_Reg_Bank(0x83) && (write(0x12, 0x01) > 0);
				ret = ret && (write(0x13, 0xf3) > 0);
				ret = ret && (write(0x14, 0x48) > 0);
				ret = ret && (write(0x15, 0x02) > 0);
				break;
		}
		return ret;
	}
}
