/*
 * Drives a video chip over I2C: it enables the chip, measures the incoming video timing from its
 * registers, programs a matching timing and then a fixed transmit setup. Registers are reached by
 * first writing a bank number to 0xFF (vdSet_Reg_Bank) and then offsets within that bank, so each
 * sequence depends on the bank write before it. A static table maps a measured (hTotal, vTotal,
 * hsync width) to a list of candidate timings: checkTiming loads the list, vdLT8918L_MLRX_Init
 * programs the entry at targetTimingIndex, and vdLT8918L_Video_check either accepts the signal or
 * advances the index so the next attempt tries another entry. openVideo drives this as a Handler
 * poll, checkSignal samples the signal bits and publishes the size via HandlerMain code 173, and
 * multi-register sequences share the lock object.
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

import module.main.DataMain;
import module.main.HandlerMain;

import util.I2c;
import util.ModuleCallbackList;
import util.TimeLock;
import util.Utils;
import util.log.Marker;

/**
 * H, i2c, loaded, imagType, imagFormat, chipId and i2cInvalid used below are inherited from
 * ImageDevice2.
 */
public class Chip8918P extends ImageDevice2 {
	
	final static String TAG = "Chip8918P";
	
	static {
		// Each entry is filed under (timing[4], timing[9], timing[1]); the three trailing
		// arguments override registers 0x8312, 0x8313 and 0x7033, and -1 keeps the defaults
		// written later (0x02, 0x58, 0x0A).
		addTiming(new int[]{125, 2, 130, 800, 1057, 43, 1, 2, 480, 526});
		addTiming(new int[]{2, 70, 185, 800, 1057, 44, 1, 1, 480, 526}, -1, 0xB2, 0x08);
		// This entry and the next share the key (1056, 525, 20), so both land in one candidate
		// list that is stepped through in registration order.
		addTiming(new int[]{168, 20, 68, 800, 1056, 32, 2, 11, 480, 525});
		addTiming(new int[]{234, 20, 2, 800, 1056, 25, 2, 18, 480, 525});
		addTiming(new int[]{123, 5, 128, 800, 1056, 19, 5, 21, 480, 525}, -1, -1, 0x0C);
		// Here 0x8313 becomes 0x72 and 0x7033 becomes 0x13, while 0x8312 keeps its default 0x02.
		addTiming(new int[]{32, 5, 8, 1280, 1326, 20, 2, 1, 540, 563}, -1, 0x72, 0x13);
		// looked up by hTotal 1056, vTotal 525, hsa 128 instead of its own values
		addTiming(1056, 525, 128, new int[]{170, 80, 6, 800, 1056, 11, 2, 32, 480, 525}, -1, 0x28, -1);
		addTiming(new int[]{26, 3, 31, 800, 860, 26, 3, 2, 480, 513});
		addTiming(new int[]{141, 3, 42, 800, 986, 66, 3, 76, 480, 626}, -1, -1, 0x0F);
		addTiming(new int[]{324, 10, 38, 800, 1178, 32, 4, 4, 480, 524}, -1, -1, 0x0B);
		addTiming(new int[]{10, 5, 171, 800, 986, 124, 4, 14, 480, 622}, -1, -1, 0x0B);
		addTiming(new int[]{10, 5, 169, 800, 984, 124, 4, 14, 480, 622}, -1, -1, 0x0B);
		// 1280 x 768
		addTiming(new int[]{178, 8, 2, 1280, 1468, 11, 2, 3, 768, 784}, -1, -1, 0x1a);
	}
	
	// ================================ fix timing
	
	static class TimingIndex {
		private int hTotal;
		private int vTotal;
		private int hsa;
		
		public TimingIndex(int hTotal, int vTotal, int hsa){
			this.hTotal = hTotal;
			this.vTotal = vTotal;
			this.hsa = hsa;
		}
		
		/**
		 * The setters change the hash inputs, so they must only be used on an instance that is not
		 * stored as a key in timingMap.
		 */
		public void setHsa(int hsa) {
			this.hsa = hsa;
		}

		public void sethTotal(int hTotal) {
			this.hTotal = hTotal;
		}

		public void setvTotal(int vTotal) {
			this.vTotal = vTotal;
		}

		@Override
		public boolean equals(Object obj) {
			boolean eq = false;
			// Equal when all three fields match; for other types it falls back to Object identity.
			if(obj instanceof TimingIndex) {
				TimingIndex ex = (TimingIndex)obj;
				eq = this.hTotal == ex.hTotal 
						&& this.vTotal == ex.vTotal 
							&& this.hsa == ex.hsa;
			}else {
				eq = super.equals(obj);
			}
			return eq;
		}

		@Override
		public int hashCode() {
			// (1056, 525, 20) hashes to 1056525020; with a 12-bit hTotal above 2147 the product
			// overflows int and can collide, and equals then decides.
			return hTotal * 1000000 + vTotal * 1000 + hsa;
		}
		
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("TimingIndex: [");
			builder.append(hTotal);
			builder.append(",");
			builder.append(vTotal);
			builder.append(", ");
			builder.append(hsa);
			builder.append("]");
			return builder.toString();
		}
	}
	
	static class FixTiming {
		
		// 0->hFp ; 1->hs; 2->hbp; 3->h; 4->hTotal;
		// 5->vFp; 6->vs; 7->vbp; 8->v; 9->vTotal
		int[] timing = null;
		// fix 8312 value
		int value8312 = -1;
		// fix 8313 value
		int value8313 = -1;
		// fix 7033 value
		int value7033 = -1;
		
		TimingIndex index = null;
		
		public FixTiming(int[] timing, int value8312, int value8313, int value7033){
			// The key defaults to hTotal, vTotal and hsync width taken from the array, which is
			// kept by reference.
			this.index = new TimingIndex(timing[4], timing[9], timing[1]);
			this.timing = timing;
			this.value8312 = value8312;
			this.value8313 = value8313;
			this.value7033 = value7033;
		}
		
		public TimingIndex getIndex() {
			return index;
		}
		
		public void setIndex(TimingIndex timingIndex) {
			this.index = timingIndex;
		}
		
		@Override
		public boolean equals(Object obj) {
			boolean eq = false;
			if(obj instanceof FixTiming) {
				FixTiming ft = (FixTiming)obj;
				// Equality compares only the timing arrays by content.
				eq = Arrays.equals(ft.timing, this.timing);
			}else {
				eq = super.equals(obj);
			}
			
			return eq;
		}

		@Override
		public int hashCode() {
			return Arrays.hashCode(timing) + index.hashCode() * 31;
		}
		
		/**
		 * Compares against this entry's own array, not its key: the entry filed under (1056, 525,
		 * 128) has hs 80, so a measured hsa of 128 does not count as fixed.
		 */
		public boolean fixed(int hTotal, int vTotal, int hsa) {
			return timing[4] == hTotal && timing[9] == vTotal && timing[1] == hsa;
		}
		
		
	}
	
	/**
	 * Filled by putTiming, which the static block calls for each entry; each list keeps
	 * registration order.
	 */
	static HashMap<TimingIndex, LinkedList<FixTiming>> timingMap;
	
	/**
	 * Creates the map on first use and appends to an existing list for a duplicate key instead of
	 * replacing it.
	 */
	static synchronized void putTiming(FixTiming fTiming){
		if(timingMap == null) {
			timingMap = new HashMap<TimingIndex, LinkedList<FixTiming>>();
		}
		
		LinkedList<FixTiming> timingList = timingMap.get(fTiming.index);
		if(timingList != null) {
			timingList.add(fTiming);
		}else {
			timingList = new LinkedList<FixTiming>();
			timingList.add(fTiming);
			timingMap.put(fTiming.index, timingList);
		}
		
		Log.e(TAG, "==== timingMap size: " + timingMap.size());
		
	};
	
	static void addTiming(int[] timing, int value8312, int value8313, int value7033) {
		FixTiming fixTiming = new FixTiming(timing, value8312, value8313, value7033);
		putTiming(fixTiming);
	}
	
	static void addTiming(int[] timing) {
		addTiming(timing, -1, -1, -1);
	}
	
	/**
	 * Files the entry under an explicit key instead of the one derived from its own array.
	 */
	static void addTiming(int indexHTotal, int indexVTotal, int indexHsa, int[] timing, int value8312, int value8313, int value7033) {
		FixTiming fixTiming = new FixTiming(timing, value8312, value8313, value7033);
		fixTiming.setIndex(new TimingIndex(indexHTotal, indexVTotal, indexHsa));
		putTiming(fixTiming);
	}
	
	static void addTiming(int indexHTotal, int indexVTotal, int indexHsa, int[] timing) {
		addTiming(indexHTotal, indexVTotal, indexHsa, timing, -1, -1, -1);
	}
	
	// 0->hFp ; 1->hs; 2->hbp; 3->h; 4->hTotal;
	// 5->vFp; 6->vs; 7->vbp; 8->v; 9->vTotal
	final static int hfp = 0, hs = 1, hbp = 2, hact = 3, htotal = 4;
	/**
	 * Offsets into the ten-element timing arrays; hs is the sync width that also forms part of the
	 * lookup key.
	 */
	final static int vfp = 5, vs = 6, vbp = 7, vact = 8, vtotal = 9;
	
	public static String VALUE_CHECK_ = "value_check_cnt"; 
	/**
	 * Key for the value written to register 0x02 of slave 0x2c by write926.
	 */
	public static String VALUE_926 = "value_926";
	/**
	 * Used as the complete SharedPreferences key for the saved value of register 0x02 in bank
	 * 0x80; REG_8002_DEF is returned when nothing is saved.
	 */
	public static String VALUE_8002_PREFIX = "value_8002_";
	public static int REG_8002_DEF = 0x00;
	
	final boolean DEBUG = true;

	static final int MAX_CNT = 3;

	SharedPreferences mSp = null;

	public Chip8918P(int chipId, I2c i2c, int slave, Handler h) {
		super(15, chipId, i2c, slave, h);

		// Mode 0 is Context.MODE_PRIVATE.
		mSp = App.getInstance().getSharedPreferences(TAG, 0);
		// A saved value wins; otherwise the property sys.c926.mode is used, and -1 there means
		// write926 is skipped during init because only positive values are written.
		value926 = mSp.getInt(VALUE_926, Utils.getPropForInt("sys.c926.mode", -1));
	}

	@Override
	public int getImageChannel(int channel) {
		return channel;
	}

	@Override
	boolean flushNtscPal(int channel) {
		// Always true, so flushParams() depends only on init_LT8918L_State.
		return true;
	}
	
	@Override
	public boolean flushParams(int[] data) {
		
		// Data is a flat list of address/value pairs; an odd trailing element is ignored, e.g.
		// length 5 writes pairs (0,1) and (2,3) only.
		if(data == null || data.length < 2) throw new RuntimeException("flushParams  data is NULL  or  data  size < 2 !!!! ");
		Log.e(TAG, "flushParams =============>> i2cInvalid : " + i2cInvalid);
		// With i2cInvalid set it returns false without touching the bus.
		if(!i2cInvalid){
			synchronized (i2c) {
				boolean ret = true;
				int count = data.length / 2; 
				Log.e(TAG, "flushParams  START  data  length = " + data.length);
				for(int i = 0; i < count ; ++i){
					int addr = data[i * 2];
					int val = data[i * 2 + 1];
					int writeRet = write(addr, val);
					// Success here is a non-negative result, while the other sequences in this
					// class require a result above zero.
					ret = writeRet >= 0;
					Log.e(TAG, String.format("[ %02X,  %02X]", addr, val) + "  result : " + ret + " ret : " + writeRet);
					// Stops at the first failure, leaving later pairs unwritten.
					if(!ret) break;
				}
				Log.e(TAG, "flushParams  END  data  length = " + data.length + " result:" + ret);
				return ret;
			}
		}else {
			return false;
		}
		
	}
	
	@Override
	public void in() {
		super.in();

	}

	@Override
	public void out() {
		// Cancels a pending delayed reset so it cannot fire after the device is switched out.
		H.removeCallbacks(delayReset);
		super.out();
	}

	@Override
	boolean setup() {
		Log.e(TAG, "==============================>> setup()  chipid : " + chipId + " loaded: " + loaded);
		// In debug mode all chip access is skipped and success is reported.
		if (debug()) {
			return true;
		}

		if (!loaded) {
			if(H != null) {
				// Removes a queued delayReset so the reset below is not repeated by it.
				H.removeCallbacks(delayReset);
			}
			reset();
		}
		// Returns the loaded flag; this method does not set it itself.
		return loaded;
	}

	@Override
	public void reset() {
		if (debug())
			return;

		super.reset();
		
		Log.e(TAG, "==============================>> RESET  Waiting onUEvent START 1 " + "chipid : " + chipId);
		
		// Size is cleared before the reset command so openVideo treats it as unknown and
		// re-detects until vdLT8918L_Video_check measures it again.
		videoWidth = -1;
		videoHeight = -1;
		ToolsJni.cmd_33_reset_videoIc(chipId);
		
		Log.e(TAG, "==============================>> RESET Waiting onUEvent END 1 "+ "chipid : " + chipId);

	}

	/**
	 * Starts at -1, so there is no signal until a sample pushes 1.
	 */
	Marker mSignalMarker = new Marker(-1, 4);
	/**
	 * Chip sampling happens only when markLock.unlock(150) reports true; the reset right after
	 * re-arms it.
	 */
	TimeLock markLock = new TimeLock();
	Marker licenceMarker = new Marker(Integer.MIN_VALUE, 5);
	/**
	 * Throttles the status log the same way with 200.
	 */
	TimeLock logLock = new TimeLock();
	
	/**
	 * Last value for register 0x02 of slave 0x2c; -1 means none.
	 */
	int value926 = -1;
	
	@Override
	int checkSignal() {
		// Calls between samples reuse the cached marker value without touching the bus.
		boolean signal = mSignalMarker.getValue() == 1;
		if(markLock.unlock(150)){
			markLock.reset();
			// Sampling runs under lock so the bank switch in checkHasSignal cannot interleave with
			// a configuration sequence.
			synchronized (lock) {
				signal = mSignalMarker.push(checkHasSignal()) == 1;
			}
		}
		// Enabled only when the sampled bits read 1, vdLT8918L_Video_check last accepted a signal,
		// and a positive image type was opened.
		boolean videoEnable = signal && isHasSignal && imagType > 0;
		
		// On a reported change to no signal the size is cleared and -1 x -1 is published via 173.
		if(mSignalMarker.isChanged() && !signal){
            videoWidth = -1;
            videoHeight = -1;
			videoSize.width = videoWidth;
			videoSize.height = videoHeight;
			imagFormat = -1;
			HandlerMain.update(173, pack(videoSize.width, videoSize.height));
		}
		
		if(logLock.unlock(200)){
			logLock.reset();
			Log.e(TAG, "  CHECK SIGNAL : imagType :  " + imagType + " last  imagFormat :  "
					+ imagFormat  + "  isHasSignal  : "   + isHasSignal + " mSignalMarker: " + mSignalMarker  + " chipid : " + chipId);
		}
		
		if (!videoEnable) {
			return 0;
		}
		// Two-stage publication: a new size is first copied into videoSize with delayUpdate set,
		// and only a later enabled call that sees the same videoWidth and videoHeight sends 174
		// and 173. E.g. Video_check sets 800x480, call one copies it, call two publishes it.
		if(videoSize.width == videoWidth && videoSize.height ==videoHeight) {
			if(delayUpdate) {
				delayUpdate = false;
				new Size(videoWidth, videoHeight);
				int value = mSp.getInt(VALUE_8002_PREFIX, REG_8002_DEF);
				// Re-sends the saved bank-0x80 register-0x02 value with selector 0x04 alongside
				// the size.
				HandlerMain.update(174, new int[]{imagType, 0x04, value});
				HandlerMain.update(173, pack(videoSize.width, videoSize.height));
				Log.e(TAG, "==============================>> 01 update " + videoSize  + " chipid : " + chipId);
			}
		}else {
			videoSize.width = videoWidth;
			videoSize.height = videoHeight;
			delayUpdate = true;
			Log.e(TAG, "==============================>> 00 SET " + videoSize + " videoWidth : " + videoWidth + " videoHeight : " + videoHeight + " " + "chipid : " + chipId );
		}
		
		// 1 when video is enabled, 0 otherwise.
		return (1);
	}
	
	/**
	 * Guards multi-register sequences on the chip, which depend on the bank selected just before
	 * them.
	 */
	final Object lock = new Object();

	@Override
	void flushParams() {
		// Loaded becomes true only if the whole init sequence succeeded.
		synchronized (lock) {
			boolean result = flushNtscPal(0);
			result = result && init_LT8918L_State();
			setLoaded(result);
		}
	}

	/**
	 * When loaded and sAccOn is 1, schedules one reset 800 ms later; removing first keeps at most
	 * one pending.
	 */
	Runnable HandleAccOn = new Runnable() {
		@Override
		public void run() {
			if(loaded && DataMain.sAccOn == 1) {
				H.removeCallbacks(delayReset);
				H.postDelayed(delayReset, 800);
			}
			
		};
	};
	
	/**
	 * A single final instance so the same object can be removed from the Handler queue.
	 */
	final Runnable delayReset = new Runnable() {
		@Override
		public void run() {
			Chip8918P.this.reset();
		}
	};
	
	@Override
	public synchronized void openVideo(int type) {
		super.openVideo(type);
		Log.e(TAG, "==============================>> 04 openVideo channel " + type + " loaded : " + loaded  + " " + "chipid : " + chipId );
		// A type change also cancels a pending delayed reset.
		if (imagType != type) {
			imagType = type;
			if(H != null) {
				H.removeCallbacks(delayReset);
			}
		}

		// An unloaded chip is reset instead of configured.
		if (!loaded) {
			reset();
		} else {
			
			synchronized (lock) {
				// Detection runs only when no size is known, so reopening with a measured size
				// skips the chip sequence.
				if (videoWidth <= 0 || videoHeight <= 0) {
					fixVd8918L_Normal_Mode();
				}
			}
		}
		
	}

	@Override
	public void videoSize(IModuleCallback cb) {
		// Answers a single callback with the current size instead of broadcasting.
		if(videoSize == null) {
			ModuleCallbackList.update(cb, 173, pack(-1, -1));
		}else{
			ModuleCallbackList.update(cb, 173, pack(videoSize.width, videoSize.height));
			Log.e(TAG, "==============================>> 02 update " + videoSize  + " chipid : " + chipId );
		}
	}
	
	@Override
	public void closeVideo() {
		// Polling is cancelled first so a queued poll cannot re-measure and fill in the size after
		// it is cleared.
		cancelPollingTask();
		videoHeight = -1;
		videoWidth = -1;
		videoSize.width = videoWidth;
		videoSize.height = videoHeight;
		delayUpdate = false;
		Log.e(TAG, "==============================>> 03 update " + videoSize  + " chipid : " + chipId );
		// Both arguments are -1 here, so the cleared size is published.
		HandlerMain.update(173, pack(videoSize.width, videoSize.width));
		super.closeVideo();
	}

	@Override
	public void videoImageSet(int type, int value, int color, int contrast) {
		// Only type 4 is handled; all others are ignored.
		switch (type) {
		case 4: {
			int saved = mSp.getInt(VALUE_8002_PREFIX, REG_8002_DEF);
			
			// The chip is written only when the value differs from the saved one;
			// vdLT8918L_Input_Config re-applies the saved value on each init.
			if (saved != value) {
				// apply() persists in the background.
				mSp.edit().putInt(VALUE_8002_PREFIX, value).apply();
				HandlerMain.update(174, new int[]{imagType, 0x04, value});
				// Under lock so the bank switch and the write stay together relative to other
				// sequences.
				synchronized (lock) {
					boolean bankOk = vdSet_Reg_Bank(0x80);
					Log.e(TAG, String.format("001 write 0x80 0x02 %02x", value));
					if(bankOk && write(0x02, value) > 0);
				}
			}
			break;
		} // end case
		default:
			break;

		}

		
	}
	

	/**
	 * Selects a bank by writing it to 0xFF; following offsets refer to that bank until the next
	 * call. Success means write returned a value above zero.
	 */
	boolean vdSet_Reg_Bank(int bank) {

		return write(0xFF, bank) > 0;
	}

	/**
	 * Enables via bank 0x60 register 0xEE, then measures timing only if both writes succeeded;
	 * checkTiming returns nothing, so the result covers the writes.
	 */
	boolean vdLT8918L_I2c_Enable() {
		
		boolean r2 = vdSet_Reg_Bank(0x60);
		boolean r3 = r2 && write(0xEE, 0x01) > 0;
		
		boolean r = r3;
		if(r3){
			checkTiming();
		}
		
		return r ;
	}
	
	/**
	 * Matches the 860 x 513 table entry and is used by vdLT8918L_PtnData_Config.
	 */
	int[] timing = {26, 3, 31, 800, 860, 26, 3, 2, 480, 513};
	
	/**
	 * Writes a fixed sequence without checking results; 0xAD is written 0x00 then 0x02 in that
	 * order.
	 */
	void vdLT8918L_DesscPll_Init() {
		
		vdSet_Reg_Bank(0x70);
		write(0x38, 0x00);
		
		vdSet_Reg_Bank(0x80);
		write(0xA1, 0x00);
		write(0xA5, 0xCA);
		write(0xA9, 0x96);
		write(0xAA, 0x66);
		write(0xAB, 0x66);
		write(0xAC, 0x66);
		write(0xAD, 0x00);
		write(0xAD, 0x02);
	}
	
	boolean vdLT8918L_Input_Config() {
		boolean result = true;
		int RegValue = mSp.getInt(VALUE_8002_PREFIX, REG_8002_DEF);
		result = vdSet_Reg_Bank(0x80);
		Log.e(TAG, String.format("002 write 0x80 0x02 %02x", RegValue));
		result = result && write(0x02, RegValue) > 0;
		return result;
	};
	
	/* ================================ Tx PLL 配置========================== */
	boolean vdLT8918L_TxPll_Output_Config() {

		// Programs bank 0x70 PLL registers, with 0x33 taken from the target's value7033 when set
		// (e.g. 0x13 for the 1280 x 540 entry), else 0x0A, then writes 0x23 as 0x2F, 0xAF, 0x9F in
		// that order.
		boolean result = false;
		
		result = vdSet_Reg_Bank(0x70);
		result = result && write(0x30, 0x00) > 0;
		result = result && write(0x31, 0x2C) > 0;
		
		new Size(videoWidth, videoHeight);
		
		int tx_out_pll_data = 0x0A;
		
		if(targetFixTiming != null && targetFixTiming.value7033 >= 0) {
			tx_out_pll_data = targetFixTiming.value7033;
		}
		
		result = result && write(0x33, tx_out_pll_data) > 0;
		result = result && write(0x34, 0x02 ) > 0;
		result = result && write(0x24, 0x64 ) > 0;
		result = result && write(0x23, 0x2F) > 0;
		result = result && write(0x23, 0xAF) > 0;
		result = result && write(0x23, 0x9F) > 0;
		
		result = result && vdSet_Reg_Bank(0x80);
		result = result && write(0x33, 0x0c) > 0;
		
		Utils.sleep(10);
		
		// The measurement is 20 bits: low nibble of 0x30, then 0x31, then 0x32; e.g. 0x01, 0x23,
		// 0x45 give 0x012345 = 74565. The return value reflects only the writes.
		int tmp = ((read(0x30) & 0x0f) << 8) 
				+ read(0x31);
		int txpll_output_data = (tmp << 8)
				+ read(0x32);
		
		result = result && vdSet_Reg_Bank(0x80);
		result = result && write(0x33, 0x09) > 0;
		result = result && write(0x6A, 0x0A) > 0;
		result = result && write(0xBE, 0x40) > 0;

		Utils.sleep(10);

		tmp = ((read(0x30) & 0x0f) << 8) 
				+ read(0x31);
		txpll_output_data = (tmp << 8) + read(0x32);
		
		return result;
	}
	
	/**
	 * Uses the instance timing array, not the target, splitting 16-bit values into high (/256) and
	 * low (%256) bytes: width 800 gives 0xC4 = 3 and 0xC5 = 32; 0xC3 keeps only the low byte.
	 * Results are unchecked.
	 */
	void vdLT8918L_PtnData_Config() {
			vdSet_Reg_Bank(0x80);
			write(0xBE,0xC0);
			write(0xBF,0x02);
			
			write(0xC0,0xFF);
			write(0xC1,(timing[hs] + timing[hbp])/256);
			write(0xC2,(timing[hs] + timing[hbp])%256);
			write(0xC3,(timing[vs] + timing[vbp])%256);
			write(0xC4,timing[hact]/256);
			write(0xC5,timing[hact]%256);
			write(0xC6,timing[vact]/256);
			write(0xC7,timing[vact]%256);
			write(0xC8,timing[htotal]/256);
			write(0xC9,timing[htotal]%256);
			write(0xCA,timing[vtotal]/256);
			write(0xCB,timing[vtotal]%256);
			write(0xCC,0x00);		
			write(0xCD,timing[hs]%256);
			write(0xCE,timing[vs]%256);
	}
	
	//===========================================================================================
	boolean vdLT8918L_TxDPhy_Config() {
		
		// Reads the 0x30..0x32 measurement the same way as checkTiming, then writes fixed values
		// to bank 0x83; the return covers the bank switches and writes, not the reads.
		boolean result = false;
		result = vdSet_Reg_Bank(0x80);
		result = result && write(0x33, 0x09) > 0;
		Utils.sleep(10);
		int tmp = ((read(0x30) & 0x0f) << 8) 
				+ read(0x31);
		int txpll_output_data = (tmp << 8) 
				+ read(0x32);
		int PIXCLK = txpll_output_data/1000;
		int FREQ_BITRATE = PIXCLK/10;    
		int PLL_M = PIXCLK/12;
		int PLL_PR = PIXCLK/6 +2;
		int PLL_PS2 = PIXCLK/10+1;
		int PLL_PS = PIXCLK/10+8 ;
		int CK_F = PIXCLK/10;
		int TLPX_F = PIXCLK/12;
		int HS_PRPR = PIXCLK/4+2;

		result = result && vdSet_Reg_Bank(0x83);
		
		result = result && write(0x40,0x00) > 0;	    
		result = result && write(0x46,0X08) > 0;
		result = result && write(0x47,0X08) > 0;
		result = result && write(0x48,0X0A) > 0;
		result = result && write(0x4A,0X30) > 0;  
		return result;
	}
	
	boolean vdLT8918L_MLRX_Init() {
		boolean result = false;
		
		// With no candidate list the current target is kept, or the default 860 x 513 entry used;
		// with a list the entry at targetTimingIndex replaces the target, and an out-of-range
		// index keeps the previous one.
		if(mTimings == null) {
			if(targetFixTiming == null) {
				targetFixTiming = defFixTiming;
			}
		}else if(targetTimingIndex >= 0 && targetTimingIndex < mTimings.size()) {
			targetFixTiming = mTimings.get(targetTimingIndex);
		}
		// Without a target, only index -1 writes the generic setup below; any other index returns
		// false without touching the chip.
		boolean needConfigTarget = targetFixTiming != null;
		
		Log.e(TAG, "------------------>> targetTimingIndex: " + targetTimingIndex );
		// Logs the previous target, since targetTiming is reassigned only below.
		Log.e(TAG, "------------------>> target timing: " + Arrays.toString(targetTiming));
		
		if(needConfigTarget) {
			targetTiming = targetFixTiming.timing;
			{
				result = vdSet_Reg_Bank(0x70);
				
				result = result && write(0x01, 0x80) > 0;
				result = result && write(0x03, 0x48) > 0;
				result = result && write(0x04, 0xA2) > 0;
				result = result && write(0x0C, 0x80) > 0;
				result = result && write(0x13, 0x80) > 0;
				result = result && write(0x18, 0x50) > 0;
				result = result && write(0x38, 0xB0) > 0;
				// Writing 0x80 to 0xFF switches to bank 0x80, so 0x02 and the timing registers
				// below are in that bank.
				result = result && write(0xFF, 0x80) > 0;
				result = result && write(0x02, 0x00) > 0;	
			}
			
			{
				// program the target timing
				result = result && write(0x03, 0x10 ) > 0;
				// For the default entry, hs + hbp = 34 gives 0x16 = 0, 0x17 = 34; vs + vbp = 5
				// gives 0x18 = 0, 0x19 = 5; 800 x 480 gives 3/32 and 1/224.
				result = result && write(0x16, ((targetTiming[hs] + targetTiming[hbp]) / 256)) > 0;
				result = result && write(0x17, ((targetTiming[hs] + targetTiming[hbp]) % 256)) > 0;
				result = result && write(0x18, ((targetTiming[vs] + targetTiming[vbp]) / 256)) > 0;
				result = result && write(0x19, ((targetTiming[vs] + targetTiming[vbp]) % 256)) > 0;
				result = result && write(0x1A, targetTiming[hact] / 256) > 0;
				result = result && write(0x1B, targetTiming[hact] % 256) > 0;
				result = result && write(0x1C, targetTiming[vact] / 256) > 0;
				result = result && write(0x1D, targetTiming[vact] % 256) > 0;
			}
			
			{
				// Returns to bank 0x70 to write 0x38 again after the timing writes.
				result = result && vdSet_Reg_Bank(0x70);
				result = result && write(0x38,0xB0) > 0;	
			}
		}else if(targetTimingIndex == -1){
			{
				result = vdSet_Reg_Bank(0x70);
				result = result && write(0x01, 0x80) > 0;
				result = result && write(0x03, 0x48) > 0;
				result = result && write(0x04, 0xA2) > 0;
				result = result && write(0x0C, 0x80) > 0;
				result = result && write(0x13, 0x80) > 0;
				result = result && write(0x18, 0x50) > 0;
				result = result && write(0x38, 0xB0) > 0;
			}
			{
				// Ends in bank 0x80 with the same 0x33 and 0x38 values checkTiming writes before
				// measuring.
				result = result && vdSet_Reg_Bank(0x80);
				result = result && write(0x33, 0x0C ) > 0;  
				result = result && write(0x38, 0x16 ) > 0;
			}
			
		}
		
		
		return result;
	}
	
	boolean vdLT8918L_TxPrtcl_Config() {
		// Falls back to the default entry when nothing was selected.
		if(targetFixTiming == null) {
			targetFixTiming = defFixTiming;
		}
		targetTiming = targetFixTiming.timing;
		
		Log.e(TAG,"xx------------------>> target timing: " + Arrays.toString(targetTiming)); 
		
		boolean result = false;
		result = vdSet_Reg_Bank(0x83);
		// -1 overrides fall back to 0x02 and 0x58; e.g. the {2, 70, 185, ...} entry writes 0x12 =
		// 0x02 and 0x13 = 0xB2.
		result = result && write(0x12,targetFixTiming.value8312 >= 0 ? targetFixTiming.value8312 : 0x02 ) > 0;
		result = result && write(0x13,targetFixTiming.value8313 >= 0 ? targetFixTiming.value8313 : 0x58) > 0;
		// Vertical sync, back porch and front porch keep only their low byte, while active sizes
		// are split in two, e.g. 480 gives 0x16 = 1, 0x17 = 224.
		result = result && write(0x14,targetTiming[vs]%256) > 0;
		result = result && write(0x15,targetTiming[vbp]%256) > 0;
		result = result && write(0x16,targetTiming[vact]/256 ) > 0;
		result = result && write(0x17,targetTiming[vact]%256 ) > 0;
		result = result && write(0x18,targetTiming[vfp]%256 ) > 0;
		result = result && write(0x19,0x01 ) > 0;
		result = result && write(0x1A,0x01 ) > 0;
		result = result && write(0x1B,0x01 ) > 0;
		result = result && write(0x1C,targetTiming[hact]/256 ) > 0;
		result = result && write(0x1D,targetTiming[hact]%256 ) > 0;
		
		// The closing writes to 0x10, 0x1F and 0x11 come after all timing fields.
		result = result && write(0x10,0x58 ) > 0;	
		result = result &&	write(0x1F,0x04 ) > 0;
		result = result &&	write(0x11,0x2C ) > 0;  	
		return result;
	}
	
	// Reads the incoming timing and selects the candidate timings for it
	void checkTiming() {
		// Same bank 0x80 setup and 10 ms wait as vdLT8918L_Video_check before the measured
		// registers are read.
		vdSet_Reg_Bank(0x80);
		write(0x38,0x16);
		write(0x33,0x09);
		Utils.sleep(10);
		int tmp = ((read(0x30) & 0x0f) << 8) 
				+ read(0x31);
		int fm_value = (tmp << 8) + read(0x32);
		Log.e(TAG, String.format("Reset READ fm_value : %d ", fm_value));

		// Each 12-bit field is the low nibble of the first register shifted up 8 plus the next
		// register; e.g. 0x04 and 0x20 give 0x420 = 1056.
		int htotal = read(0x4E) & 0x0f;
		htotal <<= 8;
		htotal |= read(0x4F);
		
		int vtotal = read(0x4C) & 0x0f;
		vtotal <<= 8;
		vtotal |= read(0x4D);

		int hactive = (read(0x52) & 0x0F);
		hactive = ((hactive << 8) & 0xFFF);
		hactive = hactive | read(0x53);

		int vactive = (read(0x50) & 0x0F);
		vactive = ((vactive << 8) & 0xFFF);
		vactive = vactive | read(0x51);

		int hsa = read(0x44) & 0x0F;
		hsa = hsa << 8;
		hsa = hsa | read(0x45);

		int hbp = (read(0x48) & 0x0F);
		hbp = hbp << 8;
		hbp = hbp | read(0x49);

		int hfp = (read(0x4A) & 0x0F);
		hfp = hfp << 8;
		hfp = hfp | read(0x4B);

		// Vertical sync and porches are single bytes.
		int vsa = read(0x43);
		int vbp = read(0x46);
		int vfp = read(0x47);

		int sync_polarity = read(0x42);

		Log.e(TAG, String.format("00 hactive : %d,  vactive : %d sync_polarity : %d ", 
				hactive, vactive, sync_polarity));
		Log.e(TAG, String.format("00 htotal : %d,  vtotal : %d,  hsa : %d", 
				htotal, vtotal, hsa));
		Log.e(TAG, String.format("00 hfp : %d,  vfp : %d ", hfp, vfp));
		Log.e(TAG, String.format("00 hsa : %d,  vsa : %d ", hsa, vsa));
		Log.e(TAG, String.format("00 hbp : %d,  vbp : %d ", hbp, vbp));
		
		boolean fixTiming = false;
		// Every measurement restarts candidate iteration at index 0.
		targetTimingIndex = 0;
		if(targetFixTiming != null) {
			// A target whose own array matches the measured triple is kept and the list dropped,
			// so MLRX_Init reprograms it; otherwise the target is cleared and the list reloaded.
			if(!targetFixTiming.fixed(htotal, vtotal, hsa)) {
				targetFixTiming = null;
				fixTiming = true;
			}else {
				mTimings = null;
			}
		}else {
			fixTiming = true;
		}
		
		if(fixTiming) {
			if(timingIndex == null) {
				// The lookup key is one reused instance mutated in place; it is never put into the
				// map, so stored keys are not disturbed.
				timingIndex = new TimingIndex(htotal, vtotal, hsa);
			}else {
				timingIndex.sethTotal(htotal);
				timingIndex.setvTotal(vtotal);
				timingIndex.setHsa(hsa);
			}
			Log.e(TAG, " Indexs:" + Arrays.toString(timingMap.keySet().toArray()));
			// Measuring (1056, 525, 20) yields the two-entry list; an unregistered triple gives
			// null, and MLRX_Init then falls back to the default entry.
			mTimings = timingMap.get(timingIndex);
			if(mTimings == null) {
				Log.e(TAG, timingIndex + "to mTimings is NULL");
			}else {
				Log.e(TAG, timingIndex + "to mTimings size : " + mTimings.size());
			}
		}
	}
	
	/**
	 * Candidates for the last measured triple, or null when none are registered or the target
	 * already fits.
	 */
	LinkedList<FixTiming> mTimings = null;
	TimingIndex timingIndex = null;
	
	final FixTiming defFixTiming = new FixTiming(new int[]{26, 3, 31, 800, 860, 26, 3, 2, 480, 513}, -1, -1, -1);
	FixTiming targetFixTiming = null;
	/**
	 * Array of the entry last programmed.
	 */
	int[] targetTiming = null;
	ImageDevice2.Size videoSize = new ImageDevice2.Size(-1,-1);
	ImageDevice2.Size outputVideoCfg = new ImageDevice2.Size(-1,-1);
	
	/**
	 * Last measured size; -1 means unknown.
	 */
	int videoWidth = -1;
	int videoHeight = -1;

	/**
	 * Set only by vdLT8918L_Video_check when it accepts the signal.
	 */
	boolean isHasSignal = false;
	
	

	/**
	 * Set when a new size has been copied into videoSize and awaits confirmation by the next
	 * checkSignal call.
	 */
	boolean delayUpdate = false;
	/**
	 * Measures like checkTiming, publishes all raw values via 174 with selector 255, then decides
	 * whether to accept the signal.
	 */
	boolean vdLT8918L_Video_check() {
		vdSet_Reg_Bank(0x80);
		write(0x38,0x16);
		write(0x33,0x09);
		Utils.sleep(10);
		int tmp = ((read(0x30) & 0x0f) << 8) 
				+ read(0x31);
		int txpll_output_data = (tmp << 8) + read(0x32);
		Log.e(TAG,"=====================>>>  vdLT8918L_Video_check() fm_value == " + txpll_output_data);

		int htotal = read(0x4E) & 0x0f;
		htotal <<= 8;
		htotal |= read(0x4F);
		
		int vtotal = read(0x4C) & 0x0f;
		vtotal <<= 8;
		vtotal |= read(0x4D);

		int hactive = (read(0x52) & 0x0F);
		hactive = ((hactive << 8) & 0xFFF);
		hactive = hactive | read(0x53);

		int vactive = (read(0x50) & 0x0F);
		vactive = ((vactive << 8) & 0xFFF);
		vactive = vactive | read(0x51);
		
		int hsa = read(0x44) & 0x0F;
		hsa = hsa << 8;
		hsa = hsa | read(0x45);

		int hbp = (read(0x48) & 0x0F);
		hbp = hbp << 8;
		hbp = hbp | read(0x49);

		int hfp = (read(0x4A) & 0x0F);
		hfp = hfp << 8;
		hfp = hfp | read(0x4B);

		int vsa = read(0x43);
		int vbp = read(0x46);
		int vfp = read(0x47);

		int sync_polarity = read(0x42);

		Log.e(TAG, String.format("hactive : %d,  vactive : %d sync_polarity : %d ", 
				hactive, vactive, sync_polarity));
		Log.e(TAG, String.format("htotal : %d,  vtotal : %d ", 
				htotal, vtotal));
		Log.e(TAG, String.format("hsa : %d,  vsa : %d ", hsa, vsa));
		Log.e(TAG, String.format("hbp : %d,  vbp : %d ", hbp, vbp));
		Log.e(TAG, String.format("hfp : %d,  vfp : %d ", hfp, vfp));
		
		HandlerMain.update(
				174,
				new int[] { 
						imagType,
						255, 
						hactive, vactive, 
						sync_polarity, 
						htotal, vtotal, 
						hsa, vsa, 
						hbp, vbp, 
						hfp, vfp });
		
		// Only active sizes in (100, 3000] by (100, 2000] count as valid video.
		if (hactive > 100 && hactive <= 3000 && vactive > 100
				&& vactive <= 2000) {
			
			if(targetFixTiming != null) targetTiming = targetFixTiming.timing;
			
			if (DEBUG && targetTiming != null) {
				Log.e(TAG, "current targetTiming hsa: " + targetTiming[hs]
						 + " hbp: " + targetTiming[Chip8918P.hbp]
						 + " hfp: " + targetTiming[Chip8918P.hfp]);
			}

			Log.e(TAG, "mTimings: " + (mTimings == null ? " is Null !!" : (" size is: " + mTimings.size())));
			// Matching totals with a different hsync width means the programmed candidate is
			// wrong: the index advances up to the list size, and while it still points into the
			// list the check fails so the next MLRX_Init tries it. A list of 2 at index 0 moves to
			// 1 and fails; at 1 it moves to 2 and the measured size is accepted.
			if(targetTiming != null 
					&& htotal == targetTiming[Chip8918P.htotal] && vtotal == targetTiming[Chip8918P.vtotal]
					&& hsa != targetTiming[hs]) {
					if(mTimings != null && !mTimings.isEmpty()) {
						int lastTiming = targetTimingIndex;
						if(targetTimingIndex < mTimings.size())
							targetTimingIndex += 1;
						Log.e(TAG,"01 targetTimingIndex: " + lastTiming + " ==> " + targetTimingIndex);
					}
					
					
					if( mTimings == null || targetTimingIndex >= mTimings.size()) {
						
					}else {
						isHasSignal = false;
						videoWidth = hactive;
						videoHeight = vactive;
						imagFormat = -1;
						
						return false;
					}
			}
			
			
			
		    int cfg_size = 14;
		    
			// Rounds down to a multiple of 4, e.g. 1366 becomes 1364.
			hactive = hactive - (hactive % 4);
			vactive = vactive - (vactive % 4);
			videoWidth = hactive;
			videoHeight = vactive;
			// 14 marks an accepted format; rejection sets -1.
			if(imagFormat != cfg_size) {
				imagFormat = cfg_size;
			}
			vdSet_Reg_Bank(0x80);
			// Polarity bit 0 clear sets bit 0x40 of register 0x03, bit 1 clear sets bit 0x80, by
			// read-modify-write in bank 0x80.
			if ( (sync_polarity & 0x01) == 0){
				write(0x03, read(0x03) | 0x40);
			}
			if ( (sync_polarity & 0x02) == 0){
				write(0x03, read(0x03) | 0x80);
			}
			isHasSignal = true;
			return true;
		}
		
		{
			// Here the index stops at size - 1, so repeated failures keep retrying the last
			// candidate instead of passing the end.
			if(mTimings != null && !mTimings.isEmpty()) {
				int lastTiming = targetTimingIndex;
				if(targetTimingIndex < mTimings.size() - 1)
					targetTimingIndex += 1;
				Log.e(TAG,"00 targetTimingIndex: " + lastTiming + " ==> " + targetTimingIndex);
			}
		}
		// The raw, unrounded size is kept, but isHasSignal false stops checkSignal from publishing
		// it.
		isHasSignal = false;
		videoWidth = hactive;
		videoHeight = vactive;
		imagFormat = -1;
		return false;
	}
	
	/**
	 * -1 selects the generic MLRX path until checkTiming resets it to 0.
	 */
	int targetTimingIndex = -1;
	
	/**
	 * Dividers are fixed locals (pre 1, post 1, serial 2, mode 0), so the switches pick 0x2C, 0x00
	 * and 0x00 and 0x34 gets 0x02; only PclClk varies, with ReadByteClk = PclClk * 2 / 2 + 4.
	 */
	boolean Lt8918_Adj_Txpll(char PclClk)
	{
		boolean result = false;
		char pre_div = 1;
		char loop_div;
		char post_div = 1;
		char seri_div = 2;
		char post_seri_div;
		char txpll_mode = 0;
		char PackDataType = 2;
		char LanNum = 2;
		char ReadByteClk = (char) ((PclClk*PackDataType)/LanNum+4); 
		char pre_div_temp;
		char post_div_temp;
		char seri_div_temp;
		
		result = vdSet_Reg_Bank(0x70);
		result = result && write(0x30,0x02) > 0;
		
		switch(pre_div)
		{
			case 8: pre_div_temp = 0x2F;break;
			case 4: pre_div_temp = 0x2E;break;
			case 2: pre_div_temp = 0x2D;break;
			case 1: pre_div_temp = 0x2C;break;
			default:pre_div_temp = 0x2C;break;
		}
		
		result = result && write(0x31,pre_div_temp) > 0;
		
		switch(post_div)
		{
			case 8: post_div_temp = 0x0C;break;
			case 4: post_div_temp = 0x08;break;
			case 2: post_div_temp = 0x04;break;
			case 1: post_div_temp = 0x00;break;
			default:post_div_temp = 0x00;break;
		}
		switch(seri_div)
		{
			case 16: seri_div_temp = 0x30;break;
			case 8: 	 seri_div_temp = 0x20;break;
			case 4:  seri_div_temp = 0x10;break;
			case 2:  seri_div_temp = 0x00;break;
			case 1:  seri_div_temp = 0x40;break;
			default: seri_div_temp = 0x40;break;
		}
		post_seri_div =(char)( post_div_temp + seri_div_temp+0x02);
		result = result && write(0x34,post_seri_div) > 0;
		
		if(txpll_mode > 0)
		{
			loop_div = (char)(((ReadByteClk * pre_div * seri_div * 8 / post_div) - 50 )/ 25);
			result = result && write(0x33,loop_div) > 0;
			result = result && write(0x24, 0x44 ) > 0;
			result = result && write(0x23, 0x2F) > 0;
			result = result && write(0x23, 0xAF) > 0;
			result = result && write(0x23, 0x9F) > 0;
		}
		else
		{
			// loop_div = (8 * (PclClk + 4) - 50) / 25 in integer division; PclClk 33 gives (296 -
			// 50) / 25 = 9. A measured width of 400 replaces it with 0x10.
			loop_div = (char)(((ReadByteClk * pre_div * seri_div * 4 / post_div) - 50 )/25);
			loop_div = (videoWidth == 400) ? 0x10 : loop_div;
			result = result && write(0x33, loop_div) > 0;
			result = result && write(0x24, 0x64 ) > 0;
			result = result && write(0x23, 0x9F) > 0;
		}
		
		return result;
	}

	
	/**
	 * Synchronous bring-up: program the candidate and input register, retry detection, then run
	 * the transmit chain in order, each step skipped once one has failed.
	 */
	boolean vdLT8918L_Normal_Mode() {

		boolean result = true;
		{
			result = vdLT8918L_MLRX_Init();
			result = result && vdLT8918L_Input_Config();
		}
		int r = 6;
		boolean rr ; 
		// Up to six reset-and-check attempts 200 ms apart, run even if setup failed; MLRX_Init is
		// not re-run between attempts, so an index advanced by Video_check is not programmed here.
		do {
			vdLT8918L_RX_Reset();
			Utils.sleep(200);
			rr = vdLT8918L_Video_check();
		} while (!rr && --r > 0);

		result = result && rr;
		
		Log.e(TAG, "----- vdLT8918L_TX_DPHY_Logic_Reset");
		result = result && vdLT8918L_TX_DPHY_Logic_Reset();
		
		Log.e(TAG, "----- vdLT8918L_TxPll_Output_Config");
		result = result && vdLT8918L_TxPll_Output_Config();
		result = result && vdLT8918L_TxDPhy_Config();
		result = result && vdLT8918L_TxPrtcl_Config();
		
		return result;
	}
	

	/**
	 * Debug mode only fakes the size from sys.c8918.w and sys.c8918.h (800 x 480 by default);
	 * otherwise setup runs on the caller's thread, and its result is handed to the poll so a setup
	 * failure still ends as a failed poll.
	 */
	private void fixVd8918L_Normal_Mode() {
		if(debug()) {
			videoWidth = Utils.getPropForInt("sys.c8918.w", 800);
			videoHeight = Utils.getPropForInt("sys.c8918.h", 480);
		}else {
			boolean result = vdLT8918L_I2c_Enable();
			result = result && vdLT8918L_MLRX_Init();
			result = result && vdLT8918L_Input_Config();
			startAsyncPolling(result);
		}
		
	}
	
	/**
	 * Shared with cancelPollingTask; false means any queued run exits.
	 */
	private boolean isPolling = false;
	private int pollingCount = 0;
	private static final int POLLING_INTERVAL = 20; // 轮训间隔时长为 20ms
	private static final int MAX_POLLING_COUNT = 31;
	
	/**
	 * Replaces any earlier poll: the old runnable is removed, and a stale run that still executes
	 * sees pollingTask != this and exits.
	 */
	private void startAsyncPolling(boolean result) {
		if (pollingTask != null) H.removeCallbacks(pollingTask);
		isPolling = true;
		pollingCount = 0;
		pollingTask = new Runnable() {
			@Override
			public void run() {
				// Runs on the Handler thread under lock, so it cannot interleave with checkSignal
				// sampling or openVideo setup.
				synchronized (lock) {
				// Exits when cancelled, when the chip is no longer loaded, or when superseded.
				if (!isPolling || !loaded || pollingTask != this) {
					Log.e(TAG, "----- Polling cancelled");
					return;
				}

				vdLT8918L_RX_Reset();
				Utils.sleep(50);
				boolean videoDetected = vdLT8918L_Video_check();
				// try the next candidate timing until one is detected
				if (!videoDetected && (mTimings != null && pollingCount < mTimings.size() + 1)) {
					// MLRX_Init picks up the index Video_check just advanced. With n candidates up
					// to n + 1 retries follow the first check, e.g. 2 candidates allow counts 0,
					// 1, 2 and four checks in all; with no list the poll ends after one check.
					boolean mlrxResult = vdLT8918L_MLRX_Init();
					mlrxResult = mlrxResult && vdLT8918L_Input_Config();

					pollingCount++;
					if (isPolling && pollingTask == this) {
						H.postDelayed(this, POLLING_INTERVAL);
					}
					return;
				}

				// Polling is marked done before the transmit setup, so cancelPollingTask
				// afterwards does nothing.
				isPolling = false;
				onPollingFinished(result && videoDetected);
				}
			}
		};
		H.post(pollingTask);
	}

	private Runnable pollingTask;
	/**
	 * Acts only while a poll is active; clearing pollingTask also makes a run already dequeued
	 * exit at its identity check.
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
	
	private void onPollingFinished(boolean success) {
		// Runs the transmit chain in the same order as vdLT8918L_Normal_Mode.
		if (success) {
			Log.e(TAG, "----- vdLT8918L_TX_DPHY_Logic_Reset");
			boolean result = vdLT8918L_TX_DPHY_Logic_Reset();
			Log.e(TAG, "----- vdLT8918L_TxPll_Output_Config");
			result = result && vdLT8918L_TxPll_Output_Config();
			result = result && vdLT8918L_TxDPhy_Config();
			result = result && vdLT8918L_TxPrtcl_Config();
		} else {
			Log.e(TAG, "----- Polling failed after max attempts");
		}
	}

	/**
	 * Pulses register 0x10 of bank 0x60 to 0x00 for 5 ms, then back to 0xFF; each write is skipped
	 * once an earlier step failed.
	 */
	boolean vdLT8918L_RX_Reset() {
		boolean result = vdSet_Reg_Bank(0x60);
		result = result && write(0x10, 0x00) > 0;
		Utils.sleep(5);
		result = result && write(0x10, 0xFF) > 0;
		return result;
	}
	
	/**
	 * Same pulse on register 0x0D.
	 */
	boolean vdLT8918L_TX_DPHY_Logic_Reset() {
		boolean result = vdSet_Reg_Bank(0x60);
		result = result && write(0x0D, 0x00) > 0;
		Utils.sleep(5); 
		result = result && write(0x0D, 0xFF) > 0;
		return result;
	}

	boolean init_LT8918L_State() {
		Log.e(TAG, "----- init_LT8918L_State");
		boolean result = true;
		if(debug()) {
			videoWidth = Utils.getPropForInt("sys.c8918.w", 800);
			videoHeight = Utils.getPropForInt("sys.c8918.h", 480);
		}else {
			result = true;
			// Writes value926 up to five times 50 ms apart when positive; that outcome does not
			// change the returned result.
			int r = 5;
			boolean rr;
			do {
				if(value926 > 0) rr = write926(value926);
				else rr = true;
				Utils.sleep(50);
			}while(!rr && --r > 0);
			
			// The rest short-circuits: enable (which runs checkTiming), candidate programming,
			// input register, then an RX reset.
			result = result && vdLT8918L_I2c_Enable();
			
			{
				result = result && vdLT8918L_MLRX_Init();
				result = result && vdLT8918L_Input_Config();
			}
			
	    	result = result && vdLT8918L_RX_Reset();
		}
		
		return result;
	}
	
	int checkHasSignal() {
		if(debug()) {
			return 1;
		}
		
		vdSet_Reg_Bank(0x80);
		// Keeps the top two bits of a byte read, so 0..3; e.g. 0x40 gives 1 and 0xC0 gives 3, and
		// checkSignal counts only 1 as signal.
		int packet_rx_wc_valid = (read(0x20) >> 6) & 0xFF;
		return packet_rx_wc_valid;
	}
	
	public void check926(int def) {
		if(value926 != def){
			value926 = def;
			// commit() writes synchronously before the broadcast with selector 0x0; an unchanged
			// value does nothing.
			mSp.edit().putInt(VALUE_926, value926).commit();
			HandlerMain.update(174, new int[]{imagType, 0x0, value926});
			if(loaded){
				// A loaded chip is reset at once, cancelling any delayed reset first.
				if(H != null) H.removeCallbacks(delayReset);
				reset();
			}
		}
	}
	
	private boolean write926(int value) {
		boolean result = true;
		// Talks to slave 0x2c: register 0x01 is set to 0x02 before and 0x01 after writing register
		// 0x02.
		int aa = 0x2c;
		result = (write(aa,0x01,0x02) > 0);
		result = (write(aa,0x02,value) > 0) && result;
		int read = readWithSlave(aa, 0x02);
		// A mismatched read-back gets one rewrite after 20 ms, and the final read decides the
		// result.
		if(read != value){
			Utils.sleep(20);
			write(aa,0x02,value);
		}
		result = result && readWithSlave(aa, 0x02) == value;
		// The write comes before && so the closing 0x01 write happens even after an earlier
		// failure.
		result = (write(aa,0x01,0x01) > 0) && result;
		
		return result;
	}
	
	
	@Override
	public boolean register(int cmd, IModuleCallback cb) {
		boolean ret = true;
		// For 174 the new callback gets both stored values, selector 0x04 with the saved register
		// value and 0x0 with value926; other commands return false.
		if(cmd == 174) {
			int value = mSp.getInt(VALUE_8002_PREFIX, REG_8002_DEF);
			ModuleCallbackList.update(cb, cmd, new int[]{imagType, 0x04, value});
			ModuleCallbackList.update(cb, cmd, new int[]{imagType, 0x0, value926});
			
		}else {
			ret = false;
		}
		return ret;
	}
	
}
