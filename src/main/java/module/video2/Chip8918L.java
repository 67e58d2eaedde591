/*
 * Drives a video chip through register reads and writes, where vdSet_Reg_Bank picks a bank by
 * writing register 0xFF before the registers of that bank are touched. checkTiming and
 * vdLT8918L_Video_check read the input timing the chip measures; Video_check stores it in timing[]
 * and videoWidth/videoHeight, and the output routines program the PLL, D-PHY and protocol banks
 * from those values. A static table keyed by htotal, vtotal and hsa supplies per-timing overrides
 * for four registers: checkTiming picks the candidate list, and vdLT8918L_MLRX_Init picks
 * targetFixTiming, which the PLL and protocol routines read. openVideo either resets the chip or
 * starts a polling task that resets the receiver and checks the video until it is valid or the
 * count runs out, then configures the output. checkSignal combines the sampled signal state with
 * the check results and reports size changes to HandlerMain with code 173.
 */
package module.video2;

import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import app.App;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.jni.ToolsJni;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;

import module.main.HandlerMain;

import util.I2c;
import util.ModuleCallbackList;
import util.TimeLock;
import util.Utils;
import util.log.Marker;

public class Chip8918L extends ImageDevice2{
	static final String TAG = "Chip8918L";
    private static final int POLLING_INTERVAL = 20; // 20ms轮询间隔
    /**
     * The polling task ends once pollingCount reaches this value: the count starts at 0 and goes
     * up after each failed check, so at most 32 video checks run (counts 0 to 31).
     */
    private static final int MAX_POLLING_COUNT = 31; 
	static final boolean LVDS_DUAL_PORT = true;						// 单通道: false,  双通道:  true
	static final int MIPI_LANE_NUM = 4;
	static final int MAX_CNT = 3;
	// indices into timing[]
	static final int hfp = 0;
	static final int hs = 1;
	static final int hbp = 2;
	static final int hact = 3;
	static final int htotal = 4;
	static final int vfp = 5;
	static final int vs = 6;
	static final int vbp = 7;
	static final int vact = 8;
	static final int vtotal = 9;
	final boolean DEBUG = true;				// 打印设置
	/**
	 * Set only by vdLT8918L_Video_check, and true only when the measured active size is in range;
	 * checkSignal requires it along with the sampled signal state.
	 */
	boolean isHasSignal = false;
    /**
     * Set when checkSignal first sees a new size and cleared on the next call that finds the size
     * unchanged, when the 173 update is sent, so a size change is reported one call late.
     */
    boolean delayUpdate = false;
    /**
     * The size last taken over for reporting; videoWidth/videoHeight below hold what the video
     * check measured, and checkSignal copies them across.
     */
    ImageDevice2.Size videoSize = new ImageDevice2.Size(-1, -1);
    ImageDevice2.Size outputVideoCfg = new ImageDevice2.Size(-1, -1);
	int videoWidth = -1;
	int videoHeight = -1;
	/**
	 * Holds the pushed results of checkHasSignal; checkSignal treats a value of 1 as an active
	 * signal.
	 */
	Marker mSignalMarker = new Marker(-1, 4);
	TimeLock markLock = new TimeLock();
	Marker licenceMarker = new Marker(Integer.MIN_VALUE, 5);
	TimeLock logLock = new TimeLock();
	
	final Object lock = new Object();
	public static String VALUE_CHECK_ = "value_check_cnt";
	/**
	 * Key under which check926 stores value926 in mSp.
	 */
	public static String VALUE_926 = "value_926";
	/**
	 * Written to register 0x02 of bank 0x80 at the end of vdInit_LT8918L_State, whatever the
	 * result of the earlier steps.
	 */
	public static int REG_8002_DEF = 0;
	private String resolution = "";
    /**
     * The polling task only does work while this is true; cancelPollingTask and the end of polling
     * clear it.
     */
    private boolean isPolling = false;
    private int pollingCount = 0;
	/**
	 * Laid out by the index constants above: hfp 230, hs 24, hbp 8, hact 1920, htotal 2182, vfp 4,
	 * vs 2, vbp 3, vact 720, vtotal 729; 230+24+8+1920 = 2182 and 4+2+3+720 = 729, and Video_check
	 * overwrites it with measured values.
	 */
	int[] timing = new int[]{230, 24, 8, 1920, 2182, 4, 2, 3, 720, 729};
	/**
	 * Entry whose four register values override the defaults in the PLL and protocol routines;
	 * null means the defaults are used, and checkTiming clears it when the measured timing no
	 * longer matches.
	 */
	FixTiming targetFixTiming = null;
	int[] targetTiming = null;
	/**
	 * checkTiming sets this to 0 on each call; MLRX_Init uses it to pick an entry of mTimings and
	 * leaves the target unchanged when it is out of range.
	 */
	int targetTimingIndex = -1;

	/**
	 * The preferences file is opened under TAG with mode 0 and holds value926.
	 */
	public Chip8918L(int chipId, I2c i2c, int slave,
			Handler handler) {
		super(15, chipId, i2c, slave, handler);
		mSp = App.getInstance().getSharedPreferences(TAG, 0);
	}
	
	/**
	 * Lookup key of timingMap built from htotal, vtotal and hsa; equals and hashCode use all three
	 * fields, so two keys with the same numbers find the same list.
	 */
	static class TimingIndex{
		private int hTotal, vTotal, hsa;
		public TimingIndex(int indexHTotal, int indexVTotal, int indexHsa) {
			this.hTotal = indexHTotal;
			this.vTotal = indexVTotal;
			this.hsa = indexHsa;
		}
		public void setHsa (int value) {
			this.hsa = value;
		}
		public void sethTotal (int value) {
			this.hTotal = value;
		}
		public void setvTotal (int value) {
			this.vTotal = value;
		}
		
		/**
		 * Same comparison as equals, but against raw numbers, so a measured timing can be tested
		 * without building a key.
		 */
		public boolean hit (int hTotal, int vTotal, int hsa) {
			return (hTotal == this.hTotal && 
					vTotal == this.vTotal && 
					hsa == this.hsa);
		} 
		
		/**
		 * Objects of other types fall back to Object.equals, which is an identity comparison.
		 */
		@Override
		public boolean equals(Object o) {
			Boolean rt = false;
			if (o instanceof TimingIndex) {
				TimingIndex timingIndex = (TimingIndex) o;
				rt = (this.hTotal == timingIndex.hTotal && 
						this.vTotal == timingIndex.vTotal && 
						this.hsa == timingIndex.hsa);
			}else {
				rt = super.equals(o);
			}
			
			return rt;
		}
		/**
		 * Packs the three values as decimal groups, e.g. 1578, 560, 60 gives 1578000000 + 560000 +
		 * 60 = 1578560060.
		 */
		@Override
		public int hashCode() {
			return hTotal * 1000*1000 + vTotal * 1000 +  hsa;
		}
		
		@Override
		public String toString() {
			return "TimingIndex: [" + hTotal + "," + vTotal +", " + hsa + "]";
		}
	}
	/**
	 * A timing key plus override values for registers 0x12/0x13 of bank 0x83 and 0x33/0x34 of bank
	 * 0x70; a field below 0 means the routine keeps its own default. equals compares only the key.
	 */
	static class FixTiming{
		TimingIndex index = null;
		int value8312 = -1;
		int value8313 = -1;
		int value7033 = -1;
		int value7034 = -1;
		public FixTiming(int indexHTotal, int indexVTotal, int indexHsa, int value8312, int value8313,  int value7033, int value7034) {
			this.index = new TimingIndex(indexHTotal, indexVTotal,indexHsa);
			this.value8312 = value8312;
			this.value8313 = value8313;
			this.value7033 = value7033;
			this.value7034 = value7034;
		}
		public TimingIndex getIndex() {
			return index;
		}
		public void setIndex(TimingIndex index) {
			this.index = index;
		}
		@Override
		public boolean equals(Object o) {
			Boolean rt = false;
			if (o instanceof FixTiming) {
				FixTiming newObj = (FixTiming) o;
				rt = this.index.equals(newObj.index);
			}else {
				rt = super.equals(o);
			}
			return rt;
		}
		@Override
		public int hashCode() {
			return index.hashCode() * 31
					+ this.value8312 * 29
					+ this.value8313 * 27
					+ this.value7033 * 25
					+ this.value7034 * 23;
		}
		
		/**
		 * True when a measured htotal, vtotal and hsa equal this entry's key, which checkTiming
		 * uses to keep the current target.
		 */
		public boolean fixed (int hTotal, int vTotal, int hsa) {
			return this.index.hit(hTotal, vTotal, hsa);
		}
		
	}
	/**
	 * Appends to the list for the key, so several candidates may share one timing, and creates the
	 * map on first use; synchronized because it is static shared state.
	 */
	static synchronized void putTiming (FixTiming o) {
		if (timingMap == null) {
			timingMap = new HashMap<>();
		}
		LinkedList<FixTiming> list = timingMap.get(o.index);
		if (list != null) {
			list.add(o);
		}else{
			list = new LinkedList<>();
			list.add(o);
			timingMap.put(o.index, list);
		}
		
		Log.e(TAG, "==== timingMap size: " + timingMap.size());
	}
	/**
	 * Candidates found by checkTiming for the measured timing; null when there are none or when
	 * the current target still matched.
	 */
	LinkedList<FixTiming> mTimings = null;
	TimingIndex timingIndex = null;
	/**
	 * Its null initializer sits before the static block, and static initializers run in textual
	 * order, so the block fills the map afterwards; placed below the block, this line would reset
	 * the filled map to null.
	 */
	static HashMap<TimingIndex, LinkedList<FixTiming>> timingMap = null;
	static  {
		// The first entry has the same key and values as defFixTiming and matches the defaults in
		// timing[] (htotal 2182, vtotal 729, hs 24).
		addTiming(2182, 729, 24, -1, -1, 0x20, 0x02);
		addTiming(1578, 560, 60, -1, -1, 0x14, 0x02);
		
	}
	
	static void addTiming (int indexHTotal, int indexVTotal, int indexHsa, int value8312, int value8313,  int value7033, int value7034) {
		FixTiming t = new FixTiming(indexHTotal, indexVTotal, indexHsa,value8312, value8313, value7033, value7034);
		putTiming(t);
	}
	/**
	 * Adds a key with all four overrides at -1, so a match changes no register values.
	 */
	static void addTiming (int indexHTotal, int indexVTotal, int indexHsa) {
		addTiming(indexHTotal, indexVTotal,indexHsa,-1,  -1,  -1,  -1);
	}
	
	/**
	 * The format id is returned unchanged as the channel.
	 */
	@Override
	public int getImageChannel(int formatId) {
		return formatId;
	}

	/**
	 * Always reports success, so flushParams() depends only on init_LT8918L_State.
	 */
	@Override
	boolean flushNtscPal(int ntpc_pal) {
		return true;
	}
	
	/**
	 * data holds [register, value] pairs, e.g. {0xFF, 0x80, 0x33, 0x09} writes two pairs; count =
	 * length / 2 drops an odd last element. Here a write return of 0 counts as success, unlike the
	 * > 0 checks elsewhere, and the loop stops at the first failure. When i2cInvalid is set,
	 * nothing is written and false is returned.
	 */
	@Override
	public boolean flushParams(int[] data) {
		if (data == null || data.length < 2) {
			throw new RuntimeException("flushParams  data is NULL  or  data  size < 2 !!!! ");
		}
		Log.e(TAG, "flushParams =============>> i2cInvalid : " + i2cInvalid);
		if (!i2cInvalid) {
			Boolean result = false;
			// Holding the i2c object keeps the pair sequence from being interleaved with other
			// code that locks the same object.
			synchronized (i2c) {
				result = true;
				final int count = data.length / 2;
				Log.e(TAG, "flushParams  START  data  length = " + data.length);
				for (int i = 0; i < count; i ++) {
					final int slave = data[i * 2];
					final int value = data[i * 2 + 1];
					final int ret = write(slave, value);
					result = ret >= 0 ? true : false;
					Log.e(TAG, String.format("[ %02X,  %02X]", slave, value)+"  result : " + result + " ret : " + ret);
					if (!result) {
						break;
					}
				}
				Log.e(TAG, "flushParams  END  data  length = " + data.length + " result:" + result);
			}
			return result;
		}
		return false;
	}

	@Override
	public void in() {
		super.in();
	}
	/**
	 * A pending delayReset is removed before super.out() so it cannot run afterwards.
	 */
	@Override
	public void out() {
		H.removeCallbacks(this.delayReset);
		super.out();
	}

	/**
	 * In debug mode reports success without touching the chip; otherwise resets when not loaded
	 * and returns loaded as it stands after reset() returns, since reset does not set it here.
	 */
	@Override
	boolean setup() {
		Log.e(TAG, "==============================>> setup()  chipid : " + chipId +" loaded: "+loaded);
		if (debug()) {
			return true;
		}
		if (!loaded) {
			if (H != null) {
				H.removeCallbacks(delayReset);
			}
			reset();
		}
		return loaded;
	}
	

	/**
	 * setup and check926 remove this from H before calling reset() themselves, so a queued copy
	 * does not repeat the reset.
	 */
	final Runnable delayReset = new Runnable() {
		
		@Override
		public void run() {
			reset();
		}
	};
	
	/**
	 * Clearing the measured size makes checkSignal and openVideo treat the size as unknown until
	 * the next video check; nothing happens in debug mode.
	 */
	@Override
	public void reset() {
		if (!debug()) {
			super.reset();
			Log.e(TAG, "==============================>> RESET  Waiting onUEvent START 1 chipid : " + chipId);
			videoWidth = -1;
			videoHeight = -1;
			ToolsJni.cmd_33_reset_videoIc(chipId);
			Log.e(TAG, "==============================>> RESET Waiting onUEvent END 1 chipid : " + chipId);
		}
	}
	

	/**
	 * Samples checkHasSignal under lock only when markLock.unlock(150) allows it and otherwise
	 * reuses the marker's last value; the result is 1 only when the marker is 1, the last video
	 * check succeeded and imagType > 0.
	 */
	@Override
	int checkSignal() {
		boolean isSignalActive = mSignalMarker.getValue() == 1;
		if (markLock.unlock(150)) {
			markLock.reset();
			synchronized (lock) {
				isSignalActive = mSignalMarker.push(checkHasSignal()) == 1;
			}
		}
		boolean hasSignal = isSignalActive && isHasSignal && imagType > 0;
		// When the marker reports a change to inactive, the size is cleared and (-1, -1) is sent
		// with code 173 at once.
		if (mSignalMarker.isChanged() && !isSignalActive) {
			videoWidth = videoHeight = -1;
			videoSize.width = videoWidth;
			videoSize.height = videoHeight;
			imagFormat = -1;
			HandlerMain.update(173, pack(videoSize.width, videoSize.height));
		}
		if (logLock.unlock(200)) {
			logLock.reset();
			Log.e(TAG, "  CHECK SIGNAL : imagType :  " + imagType +" last  imagFormat :  "+imagFormat+"  isHasSignal  : "+ isHasSignal+ " mSignalMarker: "+ mSignalMarker +" chipid : " + chipId);
		}
		if (hasSignal) {
			// E.g. after a check measures 1280x720 while videoSize is -1x-1, the first call copies
			// the size and sets delayUpdate, and the next call with the same size sends 1280x720.
			if (videoSize.width != videoWidth ||  videoSize.height != videoHeight) {
				videoSize.width = videoWidth;
				videoSize.height = videoHeight;
				delayUpdate = true;
				Log.e(TAG, "==============================>> 00 SET " + videoSize  + " videoWidth : " +  videoWidth +" videoHeight : " + videoHeight+" chipid : " + chipId);
			}else{
				if (delayUpdate) {
					delayUpdate = false;
					HandlerMain.update(173, pack(videoSize.width, videoSize.height));
					Log.e(TAG, "==============================>> 01 update " + videoSize  +" chipid : " + chipId);
				}
			}
			
			
		}
		return hasSignal ? 1 : 0;
	}
	
	/**
	 * Runs the short init chain under lock and passes its result to setLoaded.
	 */
	@Override
	void flushParams() {
		synchronized (lock) {
			boolean result = flushNtscPal(0);
			result = result && init_LT8918L_State();
			Boolean p_result = result;
			 setLoaded(p_result);
		}
	}
	
	/**
	 * Changing imagType also drops a pending delayReset. When loaded and no size was measured,
	 * basic init and polling start; when not loaded, the chip is reset instead.
	 */
	@Override
	public synchronized void openVideo(int formatId) {
		super.openVideo(formatId);
		Log.e(TAG, "==============================>> 04 openVideo channel " + formatId + " loaded : " + loaded+" chipid : " + chipId);
		if (imagType != formatId) {
			imagType = formatId;
			if (this.H != null) {
				H.removeCallbacks(delayReset);
			}
		}
		if (loaded) {
			synchronized (lock) {
				if (videoWidth <= 0 || videoHeight <= 0) {
					fixVd8918L_Normal_Mode();
				}
			}
		}else{
			reset();
		}
		
	}
	
	/**
	 * Answers one callback with the current size under code 173.
	 */
	@Override
	public void videoSize(IModuleCallback callback) {
		if (videoSize == null) {
			ModuleCallbackList.update(callback, 173, pack(-1, -1));
		}else{
			ModuleCallbackList.update(callback, 173, pack(videoSize.width, videoSize.height));
			Log.e(TAG, "==============================>> 02 update " + videoSize  +" chipid : " + chipId);
		}
	}
	
	/**
	 * Polling is cancelled first so a running task cannot write a measured size back after it has
	 * been cleared here.
	 */
	@Override
	public void closeVideo() {
		cancelPollingTask();
            videoWidth = videoHeight = -1;
            videoSize.width = -1;
            videoSize.height = -1;
            delayUpdate = false;
            Log.e(TAG, "==============================>> 03 update " + videoSize  +" chipid : " + chipId);
            HandlerMain.update(173, pack(videoSize.width, videoSize.width));
        super.closeVideo();
	}

	/**
	 * Later reads and writes go to the bank written here; the result is true only when write
	 * returns more than 0.
	 */
	boolean vdSet_Reg_Bank(int _mode)
	{
		return write(0xFF, _mode) > 0;
	}
	
	/**
	 * After bank 0x60 register 0xEE is set to 1, checkTiming reads the measured timing so that the
	 * next MLRX_Init can choose the override entry.
	 */
	boolean vdLT8918L_I2c_Enable()
	{
		boolean result;
		result = vdSet_Reg_Bank(0x60) && write(0xEE, 0x01) > 0;
		if (result) {
			checkTiming();
		}
		return result;
	}
	
	void vdLT8918L_DesscPll_Init()
	{
		vdSet_Reg_Bank(0x70);
		write(0x38, 0x00);
		vdSet_Reg_Bank(0x80);
		write(0xA1, 0x00);
		write(0xA5, 0xCA);
		write(0xA9, 0x97);
		write(0xAA, 0x0A);
		write(0xAB, 0x3D);
		write(0xAC, 0x70);
		write(0xAD, 0x00);
		write(0xAD, 0x02);
	}
	
	/**
	 * Each write runs only if the previous ones succeeded, so the chain stops at the first
	 * failure. Register 0x11 is set to 0x20 here, which clears the polarity bits Video_check ORs
	 * in.
	 */
	boolean vdLT8918L_Input_Config()
	{
		boolean result;
		result = vdSet_Reg_Bank(0x81);
		result = result && write(0x11, 0x20) > 0;
		result = result && write(0x12, 0x00) > 0;
		result = result && write(0x16, 0x30) > 0;
		result = result && write(0x17, 0x04) > 0;
		result = result && write(0x18, 0x01) > 0;
		return result;
	}
	/**
	 * Registers 0x33/0x34 of bank 0x70 default to 0x0A/0x46 and take targetFixTiming's values when
	 * those are 0 or more; with defFixTiming they become 0x20/0x02.
	 */
	boolean vdLT8918L_TxPll_Output_Config()
	{
		int pll_lock, timeout = 0;
		boolean result;
		result = vdSet_Reg_Bank(0x70);
		result = result && write(0x30, 0x00) > 0;
		result = result && write(0x31, 0x2C) > 0;
		int value_7033;
		int value_7034;
		value_7033 = 0x0A;
		value_7034 = 0x46;
		if (null != targetFixTiming) {
			value_7033 = targetFixTiming.value7033 < 0? value_7033: targetFixTiming.value7033 ;
			value_7034 = targetFixTiming.value7034 < 0? value_7034: targetFixTiming.value7034 ;
		}
		result = result && write(0x33, value_7033) > 0;
		result = result && write(0x34, value_7034) > 0;
		result = result && write(0x24, 0x44) > 0;
		result = result && write(0x23, 0x2F) > 0;
		result = result && write(0x23, 0xAF) > 0;
		result = result && write(0x23, 0x9F) > 0;
		// wait for the PLL lock bit, at most 5 tries
		do
		{
			// Polls bit 0 of register 0x35 up to 5 times with 20 ms between; running out of tries
			// is only logged and does not change result.
			Utils.sleep(20);
			pll_lock = read(0x35) & 0x01;
			timeout++;
		}
		while ((pll_lock == 0) && (timeout < 5));
		if (timeout >= 5)
		{

			Log.e(TAG, "\r\nLT8918L PLL lock timeout! (chip individual difference)");
		}
		result = result && vdSet_Reg_Bank(0x80);
		result = result && write(0x33, 0x0C) > 0; 
		result = result && write(0x6A, 0x0A) > 0; 
		result = result && write(0xBE, 0x40) > 0;  
		result = result && write(0x33, 0x09) > 0;
		Utils.sleep(10);
		int unsigned_CNT= (read(0x30)&0x0F)*256*256 + read(0x31)*256 + read(0x32);
		return result;
	}

	/**
	 * Writes timing[] into bank 0x80 registers 0xC2 to 0xCE, splitting 16-bit values into high
	 * (/256) and low (%256) bytes; e.g. hact 1920 gives 0x07 and 0x80.
	 */
	void vdLT8918L_PtnData_Config()
	{
		vdSet_Reg_Bank(0x80);
		write(0xBE, 0xC0);	
		write(0xBF, 0x02);
		write(0xC0, 0xFF);
		write(0xC1, 0x00);	

		write(0xC2, (timing[1] + timing[2])%256);             // 0XC2: Hs+Hbp
		write(0xC3, (timing[6] + timing[7])%256);             // 0XC3: Vs+Vbp
		
		write(0xC4, timing[3]/256);          // 0XC4 ~ 0XC5: Horizontal Active
		write(0xC5, timing[3]%256);
		write(0xC6, timing[8]/256);          // 0XC6 ~ 0XC7: Vertical Active
		write(0xC7, timing[8]%256);
		
		write(0xC8, timing[4]/256);          // 0XC8 ~ 0XC9: Horizontal total
		write(0xC9, timing[4]%256);
		write(0xCA, timing[9]/256);          // 0XCA ~ 0XCB: Vertical total
		write(0xCB, timing[9]%256);
				
		write(0xCC, 0x00);	

		write(0xCD, timing[1]%256);           // 0XCD : Hs
		write(0xCE, timing[6]%256);           // 0XCE : Vs
	}	


	/**
	 * Reads a 20-bit count from the low nibble of 0x30, then 0x31 and 0x32, and derives the D-PHY
	 * timing from byte_clk = count / 1000.
	 */
	boolean vdLT8918L_TxDPhy_Config()
	{
		boolean result;
		result = vdSet_Reg_Bank(0x80);
		result = result && write(0x33, 0x09) > 0;
		Utils.sleep(10);
		int unsigned_CNT= (read(0x30)&0x0F)*256*256 + read(0x31)*256 + read(0x32);
    
		// E.g. count 75000 gives byte_clk 75, hslpx 9, hsprep 11, hszero 16, clkpost 17, clktrail
		// 9, clkprpr 8, clkzero 22, and register 0x4A gets 9+11+16 = 36.
		final int byte_clk = unsigned_CNT / 1000;
		final int wrhslpx = (byte_clk)/10+2;                                          
		final int wrhsprep = (byte_clk)/12+5;                                         
		final int wrhszero = (byte_clk)/6+4;                                          
		final int wrhstrail = (byte_clk)/10+3;                                                    
		final int wrclkpost =(byte_clk)/10+10;                                  
		final int wrclktrail = (byte_clk)/10+2;                    
		final int wrclkprpr = (byte_clk)/12+2;                    
		final int wrclkzero = (byte_clk)/4+4;
		
		vdSet_Reg_Bank(0x83);
		result = result && write(0x40, 0x00) > 0;			
		result = result && write(0x41, wrclkpost) > 0;		
		result = result && write(0x42, wrclktrail) > 0;	 
		result = result && write(0x43, wrclkprpr) > 0;
		result = result && write(0x44, wrclkzero) > 0;
		result = result && write(0x46, wrhslpx) > 0;			
		result = result && write(0x47, wrhsprep) > 0;			
		result = result && write(0x48, wrhstrail) > 0;		
		result = result && write(0x4a, wrhslpx+wrhsprep+wrhszero) > 0;               
		return result;
	}
	
	/**
	 * Selects targetFixTiming before the receive registers are written: with no candidate list it
	 * keeps the current target or falls back to defFixTiming; with a list it takes the entry at
	 * targetTimingIndex, the first one after checkTiming.
	 */
	boolean vdLT8918L_MLRX_Init()
	{
		boolean result;
		if (mTimings == null) {
			if (targetFixTiming == null) {
				targetFixTiming = defFixTiming;
			}
		}else if (targetTimingIndex >= 0 && targetTimingIndex < mTimings.size()) {
			targetFixTiming = mTimings.get(targetTimingIndex);
		}
		
		Log.e(TAG, "------------------>> targetTimingIndex: " + targetTimingIndex);
		Log.e(TAG, "------------------>> target timing: "+ Arrays.toString(targetTiming));

        // From here each write runs only while the earlier ones succeeded.
        result = vdSet_Reg_Bank(0x70) && write(0x04, 0x04) > 0;
        result = result && write(0x05, 0xFE) > 0;
        result = result && write(0x07, 0xAB) > 0;
        result = result && write(0x08, 0x00) > 0;
        result = result && write(0x09, 0x08) > 0;
        result = result && write(0x0F, 0x04) > 0;
		result = result && write(0x10, 0xFF) > 0;
		result = result && write(0x11, 0xAA) > 0;
		result = result && write(0x12, 0xAB) > 0; 
		result = result && write(0x13, 0x08) > 0;
		result = result && write(0x14, 0x08) > 0;
		result = result && write(0x18, 0x7C) > 0;
		result = result && write(0x19, 0xB0) > 0;	 
		result = result && write(0x1C, 0x4C) > 0;
		result = result && write(0x38, 0xB0) > 0;                                       
		vdSet_Reg_Bank(0x80);
		result = result && write(0x38, 0x05) > 0;
		return result;
	}
	
	/**
	 * Writes register 0x11 of bank 0x83 to 0 twice with 2 ms pauses before the timing values; the
	 * results of those two writes are not chained into result.
	 */
	boolean vdLT8918L_TxPrtcl_Config()
	{
      	boolean result;
      	result = vdSet_Reg_Bank(0x83);
      	write(0x11, 0x00);
		Utils.sleep(2);
		write(0x11, 0x00);
		Utils.sleep(2);
		result = vdSet_Reg_Bank(0x83);
		int value_8312, value_8313;
		value_8312 = 0x0;
		value_8313 = 0xDF;
		// Registers 0x12/0x13 default to 0x00/0xDF and take targetFixTiming's values when those
		// are 0 or more.
		if (null != targetFixTiming) {
			value_8312 = targetFixTiming.value8312 < 0? value_8312: targetFixTiming.value8312 ;
			value_8313 = targetFixTiming.value8313 < 0? value_8313: targetFixTiming.value8313 ;
		}
        result = result && write(0x12, value_8312) > 0;
        result = result && write(0x13, value_8313) > 0;
        // Vertical values come from timing[], e.g. vact 720 gives 0x16 = 2 and 0x17 = 0xD0.
        result = result && write(0x14, timing[6]%256) > 0;      //0X14: vs
        result = result && write(0x15, timing[7]%256) > 0;      //0X15: vbp
        result = result && write(0x16, timing[8]/256) > 0;      //0x16 ~ 0x17: vactive
        result = result && write(0x17, timing[8]%256) > 0;
        result = result && write(0x18, timing[5]%256) > 0;      //0x18: vfp
        result = result && write(0x19, 30) > 0;
        result = result && write(0x1A, 30) > 0;
        result = result && write(0x1B, 30) > 0;
        result = result && write(0x1C, timing[3]/256) > 0;     //0x1C ~ 0x1D: hactive
        result = result && write(0x1D, timing[3]%256) > 0;
		result = result && write(0x1F, 0x04) > 0;
        result = result && write(0x10, 88) > 0;
        result = result && write(0x11, 12) > 0;
        return result;
	}

	/**
	 * Reads the measured timing and only updates the override selection; it does not touch
	 * timing[] or the reported size.
	 */
	void checkTiming() {
		vdSet_Reg_Bank(0x80);
		write(0x33, 0x0C);
		Utils.sleep(10);
		int unsigned_CNT= (read(0x30)&0x0F)*256*256 + read(0x31)*256 + read(0x32);
		Log.e(TAG, "=====================>>>  vdLT8918L_Video_check() fm_value == "+unsigned_CNT);
		int vsyc_neg = read(0x42);
		// 12-bit values join the low nibble of the first register with the second byte, e.g. 0x08
		// and 0x86 give 0x886 = 2182.
		int htotal = ((read(0x4E)&0x0F)<<8)|read(0x4F);
		int vtotal = ((read(0x4C)&0x0F)<<8)|read(0x4D);
		int hactive = ((read(0x52)&0x0F)<<8)|read(0x53);
		int vactive = ((read(0x50)&0x0F)<<8)|read(0x51);
		int hsw= ((read(0x44)&0x0F)<<8)|read(0x45);
		int hbp= ((read(0x48)&0x0F)<<8)|read(0x49);
		int hfp= ((read(0x4A)&0x0F)<<8)|read(0x4B);
		int vsw= (read(0x43));
		int vbp= (read(0x46));
		int vfp= (read(0x47));
		Log.e(TAG, String.format("00 hactive : %d,  vactive : %d sync_polarity : %d ", hactive, vactive, vsyc_neg));
		Log.e(TAG, String.format("00 htotal : %d,  vtotal : %d,  hsa : %d", htotal, vtotal, hsw));
		Log.e(TAG, String.format("00 hsa : %d,  vsa : %d ", hsw, vsw));
		Log.e(TAG, String.format("00 hbp : %d,  vbp : %d ", hbp, vbp));
		Log.e(TAG, String.format("00 hfp : %d,  vfp : %d ", hfp, vfp));
		
		{
			// If the current target still fits the measured timing it is kept and mTimings is
			// cleared; otherwise the target is dropped and the candidate list is looked up by
			// htotal, vtotal and hsa.
			boolean needsFind = true;
			targetTimingIndex = 0;
			if (targetFixTiming != null) {
				if (targetFixTiming.fixed(htotal, vtotal, hsw)) {
					needsFind = false;
					mTimings = null;
				}else{
					needsFind = true;
					targetFixTiming = null;
				}
			}
			if (needsFind) {
				// The probe key is only used for lookups and is never put into the map, so
				// updating it in place leaves the map's keys unchanged.
				if (timingIndex == null) {
					timingIndex = new TimingIndex(htotal, vtotal,hsw);
				}else{
					timingIndex.sethTotal(htotal);
					timingIndex.setvTotal(vtotal);
					timingIndex.setHsa(hsw);
				}
				Log.e(TAG, " Indexs:" + Arrays.toString(timingMap.keySet().toArray()));
				mTimings = timingMap.get(timingIndex);
				if (mTimings == null) {
					Log.e(TAG, timingIndex+"to mTimings is NULL");
				}else{
					Log.e(TAG, timingIndex + "to mTimings size : " + mTimings.size());
				}
			}
		}
	}

	/**
	 * Reads the same registers as checkTiming, reports the raw values with code 174, and takes
	 * over the timing only when the active size is in range.
	 */
	boolean vdLT8918L_Video_check()
	{
		vdSet_Reg_Bank(0x80);
		write(0x33, 0x0C);
		Utils.sleep(10);
		int unsigned_CNT= (read(0x30)&0x0F)*256*256 + read(0x31)*256 + read(0x32);
		Log.e(TAG, "=====================>>>  vdLT8918L_Video_check() fm_value == "+unsigned_CNT);
		int vsyc_neg = read(0x42);
		int htotal = ((read(0x4E)&0x0F)<<8)|read(0x4F);
		int vtotal = ((read(0x4C)&0x0F)<<8)|read(0x4D);
		int hactive = ((read(0x52)&0x0F)<<8)|read(0x53);
		int vactive = ((read(0x50)&0x0F)<<8)|read(0x51);
		int hsw= ((read(0x44)&0x0F)<<8)|read(0x45);
		int hbp= ((read(0x48)&0x0F)<<8)|read(0x49);
		int hfp= ((read(0x4A)&0x0F)<<8)|read(0x4B);
		int vsw= (read(0x43));
		int vbp= (read(0x46));
		int vfp= (read(0x47));
		Log.e(TAG, String.format("hactive : %d,  vactive : %d sync_polarity : %d ", hactive, vactive, vsyc_neg));
		Log.e(TAG, String.format("htotal : %d,  vtotal : %d ", htotal, vtotal));
		Log.e(TAG, String.format("hsa : %d,  vsa : %d ", hsw, vsw));
		Log.e(TAG, String.format("hbp : %d,  vbp : %d ", hbp, vbp));
		Log.e(TAG, String.format("hfp : %d,  vfp : %d ", hfp, vfp));
		HandlerMain.update(174, new int[]{imagType,0xff ,hactive, vactive, vsyc_neg, htotal, vtotal, hsw, vsw, hbp, vbp, hfp, vfp});
		// Accepts hactive in 101..3000 and vactive in 101..2000, then rounds both down to a
		// multiple of 4, e.g. 1366 becomes 1364.
		if((hactive > 100) && (hactive <= 3000) && (vactive > 100) && (vactive <= 2000))
		{
			hactive -= hactive % 4;
			vactive -= vactive % 4;
			videoWidth = hactive;
			videoHeight = vactive;
			final int format14 = 14;
			if (imagFormat != format14) {
				imagFormat = format14;
			}
			vdSet_Reg_Bank(0x81);
			// A clear bit 0 of the polarity value sets bit 6 of register 0x11 in bank 0x81, and a
			// clear bit 1 sets bit 7; the bits are only ORed in, never cleared here.
			if ((vsyc_neg & 0x01) == 0)
			{
				write(0x11, read(0x11) | 0x40);
			}
			if ((vsyc_neg & 0x02) == 0)
			{
				write(0x11, read(0x11) | 0x80);
			}
			// Stores the measured values by the index layout of timing[] for the later output
			// routines.
			timing[4] = htotal;
			timing[9] = vtotal;
			timing[3] = hactive;
			timing[8] = vactive;
			
			timing[1] = hsw;
			timing[6] = vsw;
			timing[2] = hbp;
			timing[7] = vbp;
			timing[0] = hfp;
			timing[5] = vfp;
			isHasSignal = true;
		}
		else
		{
			// On failure the raw size is still recorded, but the format is cleared and checkSignal
			// reports no signal.
			isHasSignal = false;
			videoWidth = hactive;
			videoHeight = vactive;
			imagFormat = -1;
		}
		
		return isHasSignal;
	}
	/**
	 * Synchronous variant of the init plus polling path, used by vdInit_LT8918L_State.
	 */
	boolean vdLT8918L_Normal_Mode()
	{
		boolean result;
		result = vdLT8918L_MLRX_Init();
		result = result && vdLT8918L_Input_Config();
		// cnt = 6 with --cnt > 0 allows six checks, each after a receiver reset and 200 ms; the
		// loop runs even when the init steps failed.
		int cnt = 6;
		Boolean have;
		do {
			vdLT8918L_RX_Reset();
			Utils.sleep(200);
			have = vdLT8918L_Video_check();
		} while (!have && (--cnt > 0));
		result = result && have;
		
		
		
		Log.e(TAG,"----- vdLT8918L_TX_DPHY_Logic_Reset");
		result = result && vdLT8918L_TX_DPHY_Logic_Reset();
		Log.e(TAG,"----- vdLT8918L_TxPll_Output_Config");
		result = result && vdLT8918L_TxPll_Output_Config();
		result = result && vdLT8918L_TxDPhy_Config();
		result = result &&   vdLT8918L_TxPrtcl_Config();
		return result;
	}
	/**
	 * Fallback entry that MLRX_Init uses when checkTiming found no candidate list.
	 */
	final FixTiming defFixTiming = new FixTiming(2182, 729, 24, -1, -1, 0x20, 0x02);

	/**
	 * In debug mode the size comes from system properties with defaults 800x480; otherwise the
	 * basic init runs and polling starts even when it failed, with the init result carried into
	 * the final result.
	 */
	private void fixVd8918L_Normal_Mode() {
		if (debug()) {
			videoWidth = Utils.getPropForInt("sys.c8918."+"w", 800);
			videoHeight = Utils.getPropForInt("sys.c8918."+"h", 480);
		}else{
			boolean result = vdLT8918L_I2c_Enable();
			
			result = result && vdLT8918L_MLRX_Init();
			result = result && vdLT8918L_Input_Config();
			
			// 异步轮询输入信号
			startAsyncPolling(result);
		}
	}
	/**
	 * Each run holds lock, resets the receiver, waits 50 ms and checks the video; on success or at
	 * the count limit it finishes, otherwise it posts itself again after POLLING_INTERVAL.
	 */
	private void startAsyncPolling(boolean isBasicInitOk) {
        if (pollingTask != null) H.removeCallbacks(pollingTask);
        isPolling = true;
        pollingCount = 0;
        boolean result = isBasicInitOk;

        pollingTask = new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                // The identity test stops a task that a newer call to startAsyncPolling has
                // replaced, and !loaded stops polling after the device is unloaded.
                if (!isPolling || !loaded || pollingTask != this) {
                    Log.e(TAG, "----- Polling cancelled");
                    return;
                }
                
                // 执行复位和轮询检测
                vdLT8918L_RX_Reset();
                Utils.sleep(50);
                boolean pollingOk = vdLT8918L_Video_check();
                
                if (pollingOk || pollingCount >= MAX_POLLING_COUNT) {
                    // 轮询完成：成功或达到最大次数
                    isPolling = false;
                    boolean finalResult = result && pollingOk;
                    onPollingFinished(finalResult);
                } else {
                    // Receive and input setup are redone when pollingCount is 0, 6, 12 and so on,
                    // so the first failed check already triggers one; the results are not kept.
                    if (pollingCount % 6 == 0) {
                    	boolean reinitResult = vdLT8918L_MLRX_Init();
                        reinitResult = reinitResult && vdLT8918L_Input_Config();
                    }
                    pollingCount++;
                    
                    // 继续轮询
                    if (isPolling && pollingTask == this) {
                        // Posts itself again only if it was not cancelled or replaced during this
                        // run.
                        H.postDelayed(this, POLLING_INTERVAL);
                    }
                }
                }
            }
        };
        H.post(pollingTask);
    }
	/**
	 * The current polling task, also used by the task to check whether it is still current.
	 */
	private Runnable pollingTask;
	
    /**
     * Does nothing once polling has finished by itself, since isPolling is already false then.
     */
    public void cancelPollingTask() {
        if (isPolling) {
            isPolling = false;
            if (pollingTask != null) {
                H.removeCallbacks(pollingTask);
                pollingTask = null;
            }
            Log.e(TAG, "----- Polling task cancelled");
        }
    }
    

    
    /**
     * The output path (D-PHY logic reset, PLL, D-PHY timing, protocol) runs only when both basic
     * init and the video check succeeded; its result is not stored.
     */
    private void onPollingFinished(boolean finalResult) {
        if (finalResult) {
			Log.e(TAG,"----- vdLT8918L_TX_DPHY_Logic_Reset");
			boolean result = vdLT8918L_TX_DPHY_Logic_Reset();
			Log.e(TAG,"----- vdLT8918L_TxPll_Output_Config");
			result = result && vdLT8918L_TxPll_Output_Config();
			result = result && vdLT8918L_TxDPhy_Config();
			result = result &&   vdLT8918L_TxPrtcl_Config();
			
            
        } else {
            Log.e(TAG, "----- Polling failed after max attempts");
        }
    }
	/**
	 * Writes 0x5F then 0xFF to register 0x10 of bank 0x60 with 5 ms between.
	 */
	boolean vdLT8918L_RX_Reset()
	{
		boolean result;
		result = vdSet_Reg_Bank(0x60);
		result = result && write(0x10, 0x5F) > 0;
		Utils.sleep(5);
		result = result && write(0x10, 0xFF) > 0;
		return result;
	}
	/**
	 * Same pattern as the receiver reset, on register 0x0D of bank 0x60.
	 */
	boolean vdLT8918L_TX_DPHY_Logic_Reset()
	{
		boolean result;
		result = vdSet_Reg_Bank(0x60);             // bank60
		result = result && write(0x0D, 0x00) > 0;
		Utils.sleep(5);                   /* wait a while after soft reset */
		result = result && write(0x0D, 0xFF) > 0;
		return result;
	}
	/**
	 * In debug mode only the size is set from system properties, with defaults 1920x1080.
	 */
	boolean vdInit_LT8918L_State()
	{
		boolean result = true;
		if (debug()) {
			videoWidth = Utils.getPropForInt("sys.c8918."+"w", 1920);
			videoHeight = Utils.getPropForInt("sys.c8918."+"h", 1080);
		}else{
			result = result && vdLT8918L_I2c_Enable();
			result = result && vdLT8918L_Normal_Mode();
			// Written after the normal mode steps, whatever their result.
			int value = REG_8002_DEF;
			vdSet_Reg_Bank(0x80);
			write(0x02, value);
			Log.e(TAG,String.format("----- vdInit_LT8918L_State write value8002: %02X", value));
		}
		return result;
	}
	
	
	/**
	 * Used by flushParams(): enable, receive init, input setup and receiver reset, stopping at the
	 * first failure; it does no video check.
	 */
	boolean init_LT8918L_State()
	{
		boolean result = true;
		Log.e(TAG,"----- init_LT8918L_State");
		if(!debug()) {
			result = result && vdLT8918L_I2c_Enable();
			result = result && vdLT8918L_MLRX_Init();
			result = result && vdLT8918L_Input_Config();
			result = result && vdLT8918L_RX_Reset();
		}
		return result;
	}
	/**
	 * Returns register 0x20 of bank 0x80 shifted right by 6, e.g. 0x40 gives 1 and 0xC0 gives 3;
	 * checkSignal treats only 1 as active. In debug mode it returns 1.
	 */
	int checkHasSignal()
	{
		int result = 1;
		if(!debug()) {
			vdSet_Reg_Bank(0x80);
			int value = read(0x20);
			int sstate = (value >> 6)& 0xff;
			result = sstate;
			Log.e(TAG,"----- checkHasSignal 0x8020 value :" + String.format("%02X", value));
			
		}
		return result;
	}
	/**
	 * -1 until check926 is first called; register answers code 174 with it.
	 */
	int value926 = -1;
	SharedPreferences mSp = null;
	/**
	 * Only acts on a changed value: it persists the value, reports it with code 174, and resets
	 * the chip when loaded.
	 */
	public void check926(int i) {
		if (value926 != i) {
			value926 = i;
			
			mSp.edit().putInt(VALUE_926, value926).apply();
			
			HandlerMain.update(174, new int[]{imagType , 0x00,value926});
			if (loaded) {
				if (H != null) {
					H.removeCallbacks(delayReset);
				}
				reset();
			}
		}
		
	}
	/**
	 * Writes 2 to register 1 of slave 0x2C, writes i to register 2 and, if the readback differs,
	 * waits 20 ms and writes it once more; success needs matching readback and all writes, and
	 * register 1 is set to 1 at the end.
	 */
	private boolean write926(int i) {
		int slave = 0x2C;
		boolean result;
		result = write(slave,1, 2) > 0;
		result = (write(slave, 2, i) > 0) && result;
		int count = 0;
		if ((readWithSlave(slave, 2) != i) && (count++ < 5)) {
			Utils.sleep(20);
			write(slave, 2, i);
		}
		result = result && readWithSlave(slave, 2) == i;
		result = (write(slave, 1, 1) > 0) && result;
		
		return result;
	}
	/**
	 * Code 174 is answered at once with imagType, 0 and value926; other codes return false.
	 */
	@Override
	public boolean register(int uri, IModuleCallback ca) {
		boolean result = true;
		switch (uri) {
		case 174:
			ModuleCallbackList.update(ca, uri, new int[]{imagType , 0x00, value926});
			break;

		default:
			result = false;
		}
		return result;
	}
}
