/*
 * Drives a video input chip over I2C for one image channel: it brings the chip up through chains
 * of register writes, polls until a usable active-video size can be read, and reports that size
 * and the stored picture settings to the rest of the app. Bring-up runs through reset2 and
 * resetState, which sets loaded from initChipState; openVideo2 then reads the signal state and,
 * when no size is known, checkVideoSize starts a handler-driven poll whose end calls onPollDone to
 * program the remaining blocks. getSignalState is the periodic check that turns signal changes
 * into resets or size broadcasts. setImageAdjust stores user settings in shared preferences and
 * writes them to the chip, and the lock object keeps register sequences from different callers
 * from interleaving.
 */
package imagedevice;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import app.App;

import com.valdetra.jni.ToolsJni;

import app.fileio.Marker;
import app.ipc.Request;
import app.settings.DataState;
import app.settings.MainControl;
import app.util.ElapsedTimeout;
import app.util.I2cDevice;
import app.util.ModuleCallbackList;
import app.util.SystemUtil;

import java.util.HashMap;

public class Chip8918Driver2 extends ImageDevice
{
	/**
	 * Fallback for the 0x8002 setting when no preference is stored, used both when reading the
	 * value back and when deciding whether a new value differs.
	 */
	public static int defaultSignalValue;
	/**
	 * Key prefixes for the four per-channel settings; keySuffix is appended to each, while
	 * keyExtraMode is used without a suffix and so is shared.
	 */
	public static String keyPrefix8033 = "value_8033_";
	public static String keyPrefix0x33 = "value_0x33_";
	public static String keyPrefix0x31 = "value_0x31_";
	public static String keyPrefix8002 = "value_8002_";
	public static String keyExtraMode = "value_extra_mode";

	/**
	 * Default for the 0x33 setting per measured video size, looked up with a Size built from
	 * videoWidth and videoHeight; sizes not listed fall back to 0x0a in setImageAdjust and
	 * getSignalState and to 0x0b in checkColorReady.
	 */
	public static HashMap<Size, Integer> modeBySize = new HashMap<Size, Integer>();

	static {
		modeBySize.put(new Size(800, 480), 0x0a);
		modeBySize.put(new Size(400, 240), 0x10);
		modeBySize.put(new Size(576, 124), 0x02);
	}


	public final boolean enabled = true;
	/**
	 * Set true by readVideoTiming only when an in-range active size was read; getSignalState
	 * accepts a size only while it is true.
	 */
	public boolean hasSignal7 = false;

	/**
	 * Makes size reporting two-step: getSignalState first copies a new size into currentSize and
	 * sets this, and only a later call that sees the same size sends the broadcast.
	 */
	public boolean sizeChanged = false;
	/**
	 * Size last handed to listeners; -1 by -1 means no size.
	 */
	public Size currentSize = new Size(-1, -1);
	public Size pendingSize = new Size(-1, -1);
	/**
	 * Size measured by readVideoTiming, -1 when unknown; openVideo2 treats both being positive as
	 * already measured and skips polling.
	 */
	public int videoWidth = -1;
	public int videoHeight = -1;

	/**
	 * Holds the latest readSignalValue result for getSignalState, whose isChanged check triggers a
	 * reset or a size clear.
	 */
	public Marker signalMarker = new Marker(-1, 4);
	/**
	 * Limits chip reads in getSignalState to calls where isExpired(0x96) holds; between reads the
	 * marker's stored value is used.
	 */
	public ElapsedTimeout signalTimer = new ElapsedTimeout();

	public Marker lostSignalMarker = new Marker(Integer.MIN_VALUE, 5);
	/**
	 * Throttles only the diagnostic log line in getSignalState.
	 */
	public ElapsedTimeout checkTimer = new ElapsedTimeout();
	/**
	 * Guards register sequences started from openVideo2, setImageAdjust and resetState so they do
	 * not interleave on the chip.
	 */
	public final Object lock = new Object();
	/**
	 * Reported as item 0 by handleSetup.
	 */
	public int signalValue = -1;
	public SharedPreferences prefs = null;
	/**
	 * Starts empty, in which case the per-channel keys reduce to their bare prefixes.
	 */
	public String keySuffix = "";

	/**
	 * True while a poll task may still run; the task checks it before working and before
	 * reposting, and cancelPolling clears it.
	 */
	public boolean polling = false;
	public Runnable pollTask;
	/**
	 * Number of failed timing reads in the current poll, reset by startPolling.
	 */
	public int pollAttempts = 0;

	public final boolean enabledFlag2 = true;

	/**
	 * Debounced reset trigger: it acts only while loaded and while DataState.accOn is 1, and
	 * removing the pending reset before posting means repeated triggers within 800 push the reset
	 * back instead of queueing several.
	 */
	public Runnable checkSignalTask;
	public final Runnable resetTask;

	public Chip8918Driver2(final int imgtype, I2cDevice i2c, int virtualChannel, Handler handler)
	{
		super(15, imgtype, i2c, virtualChannel, handler);

		this.checkSignalTask = new Runnable()
		{
			@Override
			public void run()
			{
				if (!Chip8918Driver2.this.loaded)
					return;
				if (DataState.accOn != 1)
					return;
				Chip8918Driver2.this.handler.removeCallbacks(Chip8918Driver2.this.resetTask);
				Chip8918Driver2.this.handler.postDelayed(Chip8918Driver2.this.resetTask, 800);
			}
		};
		// Assigned after checkSignalTask, which reads this field only when it runs, after the
		// constructor has finished.
		this.resetTask = new Runnable()
		{
			@Override
			public void run()
			{
				Chip8918Driver2.this.reset2();
			}
		};

		this.prefs = App.getContext().getSharedPreferences("Chip8918", Context.MODE_PRIVATE);
	}

	public static boolean isPolling(Chip8918Driver2 aChip8918Driver2)
	{
		return aChip8918Driver2.polling;
	}

	/**
	 * Returns the value passed in, not the previous state.
	 */
	public static boolean setPolling(Chip8918Driver2 aChip8918Driver2, boolean aFalse)
	{
		aChip8918Driver2.polling = aFalse;
		return aFalse;
	}

	public static int getPollAttempts(Chip8918Driver2 aChip8918Driver2)
	{
		return aChip8918Driver2.pollAttempts;
	}

	/**
	 * Post-increment, so the returned count is the value before this call.
	 */
	public static int incPollAttempts(Chip8918Driver2 aChip8918Driver2)
	{
		return aChip8918Driver2.pollAttempts++;
	}

	public static void finishPolling(Chip8918Driver2 aChip8918Driver2, boolean b)
	{
		aChip8918Driver2.onPollDone(b);
	}

	/**
	 * Answers report 174 by sending stored settings 1 to 4, the live signalValue as item 0 and the
	 * shared extra mode as item -2; the 0x33 default here is 0x0a whatever the size. Any other
	 * report id returns false so the caller can try elsewhere.
	 */
	@Override
	public boolean handleSetup(int reportid, Request request)
	{
		switch (reportid)
		{
			case 174:
			{
				int value0x33 = this.prefs.getInt(Chip8918Driver2.keyPrefix0x33 + this.keySuffix, 0x0a);
				int value0x31 = this.prefs.getInt(Chip8918Driver2.keyPrefix0x31 + this.keySuffix, 0x2c);
				int value8033 = this.prefs.getInt(Chip8918Driver2.keyPrefix8033 + this.keySuffix, 0x00);
				int value8002 = this.prefs.getInt(Chip8918Driver2.keyPrefix8002 + this.keySuffix, defaultSignalValue);
				ModuleCallbackList.sendInts(request, reportid, this.currentChannel, 1, value0x31);
				ModuleCallbackList.sendInts(request, reportid, this.currentChannel, 2, value0x33);
				ModuleCallbackList.sendInts(request, reportid, this.currentChannel, 3, value8033);
				ModuleCallbackList.sendInts(request, reportid, this.currentChannel, 4, value8002);
				ModuleCallbackList.sendInts(request, reportid, this.currentChannel, 0, this.signalValue);

				int data = this.prefs.getInt(Chip8918Driver2.keyExtraMode, -1);
				ModuleCallbackList.sendInts(request, reportid, this.currentChannel, -2, data);
				return true;
			}
		}

		return false;
	}

	/**
	 * Does nothing in debug mode; otherwise clears the measured size so the next openVideo2 polls
	 * again, then asks the native layer to reset the chip selected by chipId.
	 */
	@Override
	public void reset2()
	{
		if (isDebugMode())
			return;

		super.reset2();
		Log.e("Chip8918L", "==============================>> RESET  Waiting onUEvent START 1 chipid : " + this.chipId);
		this.videoWidth = -1;
		this.videoHeight = -1;
		ToolsJni.cmd_33_reset_videoIc(this.chipId);
		Log.e("Chip8918L", "==============================>> RESET Waiting onUEvent END 1 chipid : " + this.chipId);
	}

	/**
	 * Returns true at once in debug mode; a chip that is not loaded is reset right here, with any
	 * delayed reset dropped first so it does not run a second time, and loaded is returned as it
	 * stands after that call.
	 */
	@Override
	public boolean isSetupComplete()
	{
		Log.e("Chip8918L", "==============================>> setup()  chipid : " + this.chipId + " loaded: " + this.loaded);
		if (isDebugMode())
			return true;

		if (!this.loaded)
		{
			if (this.handler != null)
			{
				this.handler.removeCallbacks(this.resetTask);
			}
			reset2();
		}
		return this.loaded;
	}

	@Override
	public void setInputListener(Request request)
	{
		// Sends report 173 with the current size, which is -1 by -1 after closeVideo2 or after the
		// signal is lost.
		if (this.currentSize == null)
		{
			ModuleCallbackList.sendInts(request, 173, buildSizeEvent(-1, -1));
		}
		else
		{
			ModuleCallbackList.sendInts(request, 173, buildSizeEvent(this.currentSize.width, this.currentSize.height));
			Log.e("Chip8918L", "==============================>> 02 update " + this.currentSize + " chipid : " + this.chipId);
		}
	}

	@Override
	public void closeVideo2()
	{
		// Polling is stopped first so a queued pollTask cannot measure a size after close;
		// clearing sizeChanged makes the next signal start the two-step report from the beginning.
		cancelPolling();
		this.currentSize.width = -1;
		this.currentSize.height = -1;

		sizeChanged = false;
		Log.e("Chip8918L", "==============================>> 03 update " + this.currentSize + " chipid : " + this.chipId);

		MainControl.sendMessage(173, buildSizeEvent(this.currentSize.width, this.currentSize.width));

		super.closeVideo2();
	}

	/**
	 * Removing the callback drops a queued repost, and clearing the flag stops a run that is
	 * already underway from posting itself again.
	 */
	public void cancelPolling()
	{
		if (this.polling)
		{
			this.polling = false;
			if (this.pollTask != null)
			{
				this.handler.removeCallbacks(this.pollTask);
				this.pollTask = null;
			}
			Log.e("Chip8918", "----- Polling task cancelled");
		}
	}

	@Override
	public void start()
	{
		super.start();
	}

	/**
	 * Selects 0x80, reads status 0x20 and keeps its top two bits: 0x40 gives 1, 0xC0 gives 3, 0x80
	 * gives 2. openVideo2 counts only 1 as a signal; getSignalState feeds the raw value to
	 * signalMarker. Debug mode always reports 1.
	 */
	public int readSignalValue()
	{
		if (isDebugMode())
			return 1;

		checkReg(0x80);
		int value = readStatus(0x20);
		Log.e("Chip8918L", "----- checkHasSignal 0x8020 value :" + String.format("%02X", value));

		value = (value >> 6);

		value &= 0xFF;
		return value;
	}

	/**
	 * Synchronized on the instance; a channel change drops any pending delayed reset. When loaded,
	 * the signal is read under lock, a missing signal clears the measured size, and a size already
	 * known returns early so reopening does not restart polling. When not loaded, the chip is
	 * reset instead.
	 */
	@Override
	public synchronized void openVideo2(int virtualChannel)
	{
		super.openVideo2(virtualChannel);

		Log.e("Chip8918L", "==============================>> 04 openVideo channel " + virtualChannel + " loaded : " + this.loaded + " chipid : " + this.chipId);

		if (this.currentChannel != virtualChannel)
		{
			this.currentChannel = virtualChannel;
			if (this.handler != null)
			{
				this.handler.removeCallbacks(this.resetTask);
			}
		}
		if (this.loaded)
		{
			boolean hasSignal = false;

			synchronized (this.lock)
			{
				int value = readSignalValue();

				hasSignal = (value == 1);
				if (!hasSignal)
				{
					this.videoWidth = -1;
					this.videoHeight = -1;
				}

				Log.e("Chip8918L", "======>> 05 openVideo value " + value + " videoWidth : " + this.videoWidth + " videoHeight : " + this.videoHeight);
				if ((this.videoWidth > 0) && (this.videoHeight > 0))
				{
					return;
				}
				// Reached whenever no positive size is known, including when value is not 1, so
				// polling starts even without a signal.
				checkVideoSize();
			}
		}
		else
		{
			reset2();
		}
	}

	/**
	 * In debug mode the size comes from system properties, defaulting to 800 by 480, but the
	 * register checks still run. The && chain stops at the first failing stage, and its result
	 * becomes the poll's hasSignal flag, so a failed setup still polls but ends by passing false
	 * to onPollDone.
	 */
	public final void checkVideoSize()
	{
		if (isDebugMode())
		{
			this.videoWidth = SystemUtil.getIntProperty("sys.c8918.w", 800);
			this.videoHeight = SystemUtil.getIntProperty("sys.c8918.h", 480);
		}
		boolean success = checkPowerOk() && checkPhyOk() && checkInputOk();
		startPolling(success);
	}

	@Override
	public void stop()
	{
		// Removes a pending reset before stopping so it cannot fire after stop.
		this.handler.removeCallbacks(this.resetTask);
		super.stop();
	}

	/**
	 * Reads the shared extra mode (-1 when unset) and, for modes 2 to 9 and 11, writes a
	 * mode-specific set of values in groups 0x83 and 0x80; mode 11 writes only in 0x83. Each &&
	 * chain stops at the first call whose result is not positive and returns false; -1, 0, 1, 10
	 * and any other value write nothing and return true.
	 */
	public final boolean checkModeMatch()
	{
		int mode = this.prefs.getInt(Chip8918Driver2.keyExtraMode, -1);
		boolean bRet = true;

		int checkFormat = mode;
		switch (checkFormat)
		{
			case 2:
				bRet = ((((((checkReg(0x83)) && (readVideoValue(0x13, 3) > 0)) &&
						(readVideoValue(0x15, 0x71) > 0)) && (checkReg(0x80))) &&
						(readVideoValue(0x16, 1) > 0)) && (readVideoValue(0x17, 196) > 0));
				break;
			case 3:
				bRet = ((((((checkReg(0x83)) && (readVideoValue(0x13, 30) > 0)) &&
						(readVideoValue(0x15, 1) > 0)) && (checkReg(0x80))) &&
						(readVideoValue(0x16, 1) > 0)) && (readVideoValue(0x17, 199) > 0));
				break;
			case 4:
				bRet = ((((((((checkReg(0x83)) && (readVideoValue(0x12, 1) > 0)) &&
						(readVideoValue(0x13, 0) > 0)) && (readVideoValue(0x15, 9) > 0))) &&
						(checkReg(0x80))) && (readVideoValue(0x16, 0) > 0)) &&
						(readVideoValue(0x17, 132) > 0));
				break;
			case 5:
				bRet = ((((((((checkReg(0x83)) && (readVideoValue(0x12, 1) > 0)) &&
						(readVideoValue(0x13, 96) > 0)) && (readVideoValue(0x15, 1) > 0))) &&
						(checkReg(0x80))) && (readVideoValue(0x16, 1) > 0)) &&
						(readVideoValue(0x17, 0) > 0));
				break;
			case 6:
				bRet = ((((((((checkReg(0x83)) && (readVideoValue(0x12, 2) > 0)) &&
						(readVideoValue(0x13, 0xa6) > 0)) && (readVideoValue(0x15, 32) > 0))) &&
						(checkReg(0x80))) && (readVideoValue(0x16, 0) > 0)) &&
						(readVideoValue(0x17, 88) > 0));
				break;
			case 7:
				bRet = ((((((((checkReg(0x83)) && (readVideoValue(0x12, 1) > 0)) &&
						(readVideoValue(0x13, 0) > 0)) && (readVideoValue(0x15, 9) > 0))) &&
						(checkReg(0x80))) && (readVideoValue(0x16, 0) > 0)) &&
						(readVideoValue(0x17, 32) > 0));
				break;
			case 8:
				bRet = ((((((((checkReg(0x83)) && (readVideoValue(0x12, 1) > 0)) &&
						(readVideoValue(0x13, 96) > 0)) && (readVideoValue(0x15, 11) > 0))) &&
						(checkReg(0x80))) && (readVideoValue(0x16, 0) > 0)) &&
						(readVideoValue(0x17, 88) > 0));
				break;
			case 9:
				bRet = (((((((((checkReg(0x83)) && (readVideoValue(0x12, 2) > 0)) &&
						(readVideoValue(0x13, 80) > 0)) && (readVideoValue(0x15, 5) > 0))) &&
						(checkReg(0x80))) && (readVideoValue(0x03, 144) > 0)) &&
						(readVideoValue(0x16, 0) > 0)) && (readVideoValue(0x17, 200) > 0));
				break;
			case 11:
				bRet = ((((((checkReg(0x83)) && (readVideoValue(0x12, 1) > 0)) &&
						(readVideoValue(0x13, 0xee) > 0)) && (readVideoValue(0x14, 72) > 0))) &&
						(readVideoValue(0x15, 7) > 0));
				break;
		}
		return bRet;
	}

	/**
	 * Runs power, PHY, input and TX stages in that order, returning false at the first failure;
	 * resetState turns the result into loaded. Debug mode skips all of them.
	 */
	public boolean initChipState()
	{
		Log.e("Chip8918L", "----- init_LT8918L_State");

		if (isDebugMode())
			return true;

		boolean powerOk = checkPowerOk();
		if ((!powerOk))
			return false;

		boolean phyOk = checkPhyOk();
		if ((!phyOk))
			return false;

		boolean inputOk = checkInputOk();
		if ((!inputOk))
			return false;

		boolean txReady = checkTxReady();
		if ((!txReady))
			return false;

		return true;

	}

	/**
	 * result is true only when the setup checks in checkVideoSize passed and readVideoTiming
	 * succeeded. PLL, color, AFE and timing stages then run in order, each skipped once one fails,
	 * and the mode match runs only after all four pass. checkColorReady needs the size measured by
	 * the poll for its default, and checkVideoTiming writes the registerValues that
	 * readVideoTiming filled.
	 */
	public final void onPollDone(boolean result)
	{
		if (result)
		{
			boolean rdyStatus = false;

			Log.e("Chip8918", "----- vdLT8918L_TX_DPHY_Logic_Reset");

			rdyStatus = checkPllReady();
			Log.e("Chip8918", "----- vdLT8918L_TxPll_Output_Config");

			rdyStatus = rdyStatus && checkColorReady();
			rdyStatus = rdyStatus && checkAfeReady();

			rdyStatus = rdyStatus && checkVideoTiming();
			if (rdyStatus)
			{
				checkModeMatch();
			}
		}
		else
		{
			Log.e("Chip8918", "----- Polling failed after max attempts");
		}
	}

	/**
	 * port picks the setting: -2 extra mode, -1 restore defaults, 1 to 4 individual registers.
	 * Each port acts only when val differs from what is stored; it commits synchronously,
	 * broadcasts report 174, then writes the chip under lock only if selecting the register group
	 * succeeds.
	 */
	@Override
	public void setImageAdjust(int port, int val, int min, int max)
	{
		switch (port)
		{
			case -2:
			{
				int prevValue = this.prefs.getInt(Chip8918Driver2.keyExtraMode, -1);
				// Any negative val is stored as -1, so -5 and -1 are the same setting. The reset
				// is scheduled after 500 so the chip is brought up again, and checkModeMatch reads
				// the stored mode once a later poll completes.
				int curValue = (val >= 0) ? val : -1;
				if (prevValue != curValue)
				{
					this.prefs.edit().putInt(Chip8918Driver2.keyExtraMode, curValue).commit();
					MainControl.sendMessage(174, this.currentChannel, port, curValue);

					synchronized (this.lock)
					{
						this.handler.removeCallbacks(this.resetTask);
						this.handler.postDelayed(this.resetTask, 500);
					}

				}
			}
			break;
			case -1:
			{
				// Acts only for val -1 with a measured size: removing the four per-channel keys
				// makes their defaults apply again, then the chip is reset; the shared extra mode
				// is kept.
				if ((val == -1) && (this.videoWidth > 0) && (this.videoHeight > 0))
				{
					this.prefs.edit()
							.remove(Chip8918Driver2.keyPrefix0x31 + this.keySuffix)
							.remove(Chip8918Driver2.keyPrefix0x33 + this.keySuffix)
							.remove(Chip8918Driver2.keyPrefix8033 + this.keySuffix)
							.remove(Chip8918Driver2.keyPrefix8002 + this.keySuffix)
							.commit();
					reset2();
				}
			}
			break;
			case 1: // 0x31
			{
				int prevValue = this.prefs.getInt(Chip8918Driver2.keyPrefix0x31 + this.keySuffix, 0x2c);
				if (prevValue != val)
				{
					this.prefs.edit().putInt(Chip8918Driver2.keyPrefix0x31 + this.keySuffix, val).commit();
					MainControl.sendMessage(174, this.currentChannel, 1, val);
					synchronized (this.lock)
					{
						if (checkReg(0x70))
						{
							readVideoValue(0x31, val);
						}
					}
				}
			}
			break;
			case 2: // 0x33
			{
				// The stored value is compared against a size-dependent default: with 400 by 240
				// measured, 0x10 counts as unchanged on an empty store, while an unknown size uses
				// 0x0a.
				Size size = new Size(this.videoWidth, this.videoHeight);
				Integer tmp;
				int val0a;
				if (modeBySize.containsKey(size))
				{
					tmp = Integer.valueOf(modeBySize.get(size));
					val0a = tmp.intValue();
				}
				else
				{
					val0a = 0x0a;
				}
				int prevValue = this.prefs.getInt(Chip8918Driver2.keyPrefix0x33 + this.keySuffix, val0a);
				if (prevValue != val)
				{
					this.prefs.edit().putInt(Chip8918Driver2.keyPrefix0x33 + this.keySuffix, val).commit();
					MainControl.sendMessage(174, this.currentChannel, 2, val);

					synchronized (this.lock)
					{
						if (checkReg(0x70))
						{
							readVideoValue(0x33, val);
						}
					}
				}
			}
			break;
			case 3: // 0x8033
			{
				int prevValue = this.prefs.getInt(Chip8918Driver2.keyPrefix8033 + this.keySuffix, 0x00);
				if (prevValue != val)
				{
					this.prefs.edit().putInt(Chip8918Driver2.keyPrefix8033 + this.keySuffix, val).commit();
					MainControl.sendMessage(174, this.currentChannel, 3, val);
					synchronized (this.lock)
					{
						if (checkReg(0x80))
						{
							// Same encoding checkColorReady uses: val 1 gives 0x0c | 0x20 = 0x2c,
							// written to 0x33 in group 0x80.
							readVideoValue(0x33, 0x0c | (val << 5));
						}
					}
				}
			}
			break;
			case 4: // 0x8002
			{
				int prevValue = this.prefs.getInt(Chip8918Driver2.keyPrefix8002 + this.keySuffix, Chip8918Driver2.defaultSignalValue);
				if (prevValue != val)
				{
					this.prefs.edit().putInt(Chip8918Driver2.keyPrefix8002 + this.keySuffix, val).commit();
					MainControl.sendMessage(174, this.currentChannel, 4, val);

					synchronized (this.lock)
					{
						if (checkReg(0x80))
						{
							// Written unchanged to register 0x02 in group 0x80.
							readVideoValue(0x02, val);
						}
					}
				}
			}
			break;
		}
	}

	/**
	 * Resets the attempt count, replaces pollTask and posts the first run at once. Each run calls
	 * checkTxReady, sleeps 0xc8 on the handler thread, then tries readVideoTiming. A failure while
	 * fewer than 0x1f (31) attempts have been counted reposts after 200, so one poll makes at most
	 * 32 timing reads.
	 */
	public final void startPolling(final boolean hasSignal)
	{
		this.polling = true;
		this.pollAttempts = 0;
		this.pollTask = new Runnable()
		{
			@Override
			public void run()
			{
				if (!Chip8918Driver2.isPolling(Chip8918Driver2.this) || !Chip8918Driver2.this.loaded)
				{
					Log.e("Chip8918", "----- Polling cancelled");
					return;
				}

				Chip8918Driver2.this.checkTxReady();
				// Starts true so the block always runs; it then holds the timing result.
				boolean pllReady = true;
				if (pllReady)
				{
					SystemUtil.sleep(0xc8);
					pllReady = Chip8918Driver2.this.readVideoTiming();
					if ((!pllReady) && (Chip8918Driver2.getPollAttempts(Chip8918Driver2.this) < 0x1f))
					{
						// every sixth failed attempt the PHY and input setup are checked again
						if ((Chip8918Driver2.getPollAttempts(Chip8918Driver2.this) % 6) == 0)
						{
							if (Chip8918Driver2.this.checkPhyOk())
							{
								Chip8918Driver2.this.checkInputOk();
							}
						}
						// Counting after the modulo test means the first failure, at count 0, also
						// repeats the PHY and input setup, as do counts 6, 12, 18, 24 and 30.
						Chip8918Driver2.incPollAttempts(Chip8918Driver2.this);
						// Checked again so that a cancel arriving during this run stops the
						// repost.
						if (Chip8918Driver2.isPolling(Chip8918Driver2.this))
						{
							Chip8918Driver2.this.handler.postDelayed(this, 200);
						}
						return;
					}
				}

				// Reached on success or once 31 failures are counted; the flag is cleared before
				// the callback so onPollDone sees polling as finished.
				Chip8918Driver2.setPolling(Chip8918Driver2.this, false);
				Chip8918Driver2.finishPolling(Chip8918Driver2.this, hasSignal && pllReady);
			}
		};
		this.handler.post(this.pollTask);
	}

	/**
	 * True only if selecting group 0x60 and writing 0xee both return a positive result.
	 */
	public boolean checkPowerOk()
	{
		boolean keyGood = true;
		boolean openStatus = true;

		keyGood = keyGood && checkReg(0x60);
		openStatus = keyGood && (readVideoValue(0xee, 1) > 0);

		return openStatus;
	}

	/**
	 * Group 0x81 with five writes in order; the chain stops at the first result that is not
	 * positive.
	 */
	public boolean checkInputOk()
	{
		boolean keyGood = true;
		boolean rdyStatus = true;

		keyGood = keyGood && checkReg(0x81);
		rdyStatus = keyGood && (readVideoValue(0x11, 0x20) > 0);

		rdyStatus = rdyStatus && (readVideoValue(0x12, 0x00) > 0);

		rdyStatus = rdyStatus && (readVideoValue(0x16, 0x30) > 0);

		rdyStatus = rdyStatus && (readVideoValue(0x17, 0x04) > 0);

		rdyStatus = rdyStatus && (readVideoValue(0x18, 0x01) > 0);

		return rdyStatus;
	}

	/**
	 * Re-reads the chip only when signalTimer has expired, otherwise it trusts the marker's stored
	 * value. A size may be read only with a signal, a successful timing read and a positive
	 * channel. The result is 1 only when all three hold.
	 */
	@Override
	public int getSignalState()
	{
		boolean dbgHasSignal = false;
		if (this.signalMarker.getValue() == 1)
			dbgHasSignal = true;

		if (this.signalTimer.isExpired(0x96))
		{
			this.signalTimer.start();
			int value = this.readSignalValue();
			int val = this.signalMarker.update(value);
			dbgHasSignal = (val == 1);
		}

		boolean canReadSize = false;

		canReadSize = dbgHasSignal && this.hasSignal7 && (this.currentChannel > 0);

		if (this.signalMarker.isChanged())
		{
			// A newly seen signal stops checking and resets the chip so it is set up again; a lost
			// signal clears every size, resets lastFormat and broadcasts -1 by -1.
			if (dbgHasSignal)
			{
				stopCheck();
				reset2();
			}
			else
			{
				this.videoWidth = -1;
				this.videoHeight = -1;

				this.currentSize.width = -1;
				this.currentSize.height = -1;

				this.lastFormat = -1;
				MainControl.sendMessage(173, buildSizeEvent(this.videoWidth, this.videoHeight));
			}
		}

		if (this.checkTimer.isExpired(200))
		{
			this.checkTimer.start();
			Log.e("Chip8918L", "  CHECK SIGNAL : imagType :  " + this.currentChannel + " last  imagFormat :  " + this.lastFormat + "  isHasSignal  : " + this.hasSignal7 + " mSignalMarker: " + this.signalMarker + " chipid : " + this.chipId);
		}

		if (canReadSize)
		{
			// Example: the poll measured 800 by 480 while currentSize is -1 by -1. The first call
			// copies the size and sets sizeChanged; the next call with the same size sends the
			// four settings and report 173 with 800 by 480, and the 0x33 default for that size is
			// 0x0a.
			if ((this.currentSize.width != this.videoWidth) || (this.currentSize.height != this.videoHeight))
			{
				this.currentSize.width = this.videoWidth;
				this.currentSize.height = this.videoHeight;

				sizeChanged = true;
				Log.e("Chip8918L", "==============================>> 00 SET " + this.currentSize + " videoWidth : " + this.videoWidth + " videoHeight : " + this.videoHeight + " chipid : " + this.chipId);
			}
			else if (sizeChanged)
			{
				sizeChanged = false;
				Size size = new Size(this.videoWidth, this.videoHeight);
				Integer tmp;
				int def0x0a;
				if (modeBySize.containsKey(size))
				{
					tmp = Integer.valueOf(modeBySize.get(size));
					def0x0a = tmp.intValue();
				}
				else
				{
					def0x0a = 0x0a;
				}
				// value0x2a holds the 0x33 setting and value0x2c the 0x31 setting; they go out as
				// items 2 and 1, matching the ports of setImageAdjust.
				int value0x2a = this.prefs.getInt(Chip8918Driver2.keyPrefix0x33 + this.keySuffix, def0x0a);
				int value0x2c = this.prefs.getInt(Chip8918Driver2.keyPrefix0x31 + this.keySuffix, 0x2c);
				int value8033 = this.prefs.getInt(Chip8918Driver2.keyPrefix8033 + this.keySuffix, 0x00);
				int value8002 = this.prefs.getInt(Chip8918Driver2.keyPrefix8002 + this.keySuffix, defaultSignalValue);

				MainControl.sendMessage(174, this.currentChannel, 1, value0x2c);
				MainControl.sendMessage(174, this.currentChannel, 2, value0x2a);
				MainControl.sendMessage(174, this.currentChannel, 3, value8033);
				MainControl.sendMessage(174, this.currentChannel, 4, value8002);

				MainControl.sendMessage(173, buildSizeEvent(this.currentSize.width, this.currentSize.height));
				Log.e("Chip8918L", "==============================>> 01 update " + this.currentSize + " chipid : " + this.chipId);
			}
		}
		return (dbgHasSignal && canReadSize) ? 1 : 0;
	}

	/**
	 * Group 0x70 with fifteen writes, from 0x04 to 0x38, then one write to 0x38 in group 0x80. The
	 * chain stops at the first result that is not positive.
	 */
	public boolean checkPhyOk()
	{
		boolean keyGood = true;
		boolean rdyStatus = true;

		keyGood = keyGood && checkReg(0x70);
		rdyStatus = keyGood && (readVideoValue(0x04, 0x04) > 0);

		rdyStatus = rdyStatus && (readVideoValue(0x05, 0xfe) > 0);

		rdyStatus = rdyStatus && (readVideoValue(0x07, 0xab) > 0);

		rdyStatus = rdyStatus && (readVideoValue(0x08, 0x00) > 0);

		rdyStatus = rdyStatus && (readVideoValue(0x09, 0x08) > 0);

		rdyStatus = rdyStatus && (readVideoValue(0x0f, 0x04) > 0);

		rdyStatus = rdyStatus && (readVideoValue(0x10, 0xff) > 0);

		rdyStatus = rdyStatus && (readVideoValue(0x11, 0xaa) > 0);

		rdyStatus = rdyStatus && (readVideoValue(0x12, 0xab) > 0);

		rdyStatus = rdyStatus && (readVideoValue(0x13, 0x08) > 0);

		rdyStatus = rdyStatus && (readVideoValue(0x14, 0x08) > 0);

		rdyStatus = rdyStatus && (readVideoValue(0x18, 0x7c) > 0);

		rdyStatus = rdyStatus && (readVideoValue(0x19, 0xb0) > 0);

		rdyStatus = rdyStatus && (readVideoValue(0x1c, 0x4c) > 0);

		rdyStatus = rdyStatus && (readVideoValue(0x38, 0xb0) > 0);

		// the page switch result is not part of the check
		checkReg(0x80);
		rdyStatus = rdyStatus && (readVideoValue(0x38, 0x05) > 0);

		return rdyStatus;

	}

	/**
	 * In group 0x60, writes 0x5f to register 0x10 and, after SystemUtil.sleep(5), 0xff to the same
	 * register; the poll task ignores the result.
	 */
	public boolean checkTxReady()
	{
		boolean keyGood = true;

		keyGood = keyGood && checkReg(0x60);      //check mode 0x60
		keyGood = keyGood && (readVideoValue(0x10, 0x5f) > 0);

		SystemUtil.sleep(5);

		keyGood = keyGood && (readVideoValue(0x10, 0xff) > 0);

		return keyGood;
	}

	/**
	 * Same two-write pattern as checkTxReady, on register 0x0d with 0x00 then 0xff.
	 */
	public boolean checkPllReady()
	{
		boolean keyGood = true;
		
		keyGood = keyGood && checkReg(0x60);  //check mode 0x60
		keyGood = keyGood && (readVideoValue(0x0d, 0x00) > 0);
		
		SystemUtil.sleep(5);
		
		keyGood = keyGood && (readVideoValue(0x0d, 0xff) > 0);
		
		return keyGood;
	}

	/**
	 * Writes the stored 0x8033 mode as (mode << 5) | 0x09 to 0x33 in group 0x80 and reads a 20-bit
	 * count from 0x30 (low nibble), 0x31 and 0x32. It derives several values from count/1000 and
	 * writes them in group 0x83. Example: count 148500 gives fm 148, n 14, fm/12 12, p 15, m 26,
	 * fm/4+2 39, so 0x41=22, 0x48=15 and 0x4a=55.
	 */
	public boolean checkAfeReady()
	{
		boolean keyGood = true;
		
		int mode8033 = prefs.getInt(keyPrefix8033 + keySuffix, 0x00);
		keyGood = keyGood && checkReg(0x80);
		keyGood = keyGood && (readVideoValue(0x33, (mode8033 << 5) | 0x09) > 0);
		
		SystemUtil.sleep(10);
		
		int n_value = 0;
		int m_value = 0;
		int p_value = 0;
		int fm_value = 0;
		// Integer division truncates, so any count below 1000 makes fm 0 and every derived value a
		// constant: n 0, p 3, m 2, fm_div4 2.
		n_value = (readStatus(0x30) & 0x0F);
		n_value = (n_value << 8) + readStatus(0x31);
		n_value = (n_value << 8) + readStatus(0x32);
		
		fm_value = n_value / 1000;
		n_value =  fm_value / (10);
		int fm_div12 = fm_value / (12);
		p_value =  fm_div12 + 3;
		m_value =  fm_value / (6) + 2;
		int fm_div4 = fm_value / 4 + 2;
		
		// Its result is not part of keyGood; only the writes that follow count.
		checkReg(0x83);
		
		keyGood = keyGood && (readVideoValue(0x40, 0x00) > 0);

		keyGood = keyGood && (readVideoValue(0x41, n_value + 8) > 0);

		keyGood = keyGood && (readVideoValue(0x42, n_value) > 0);

		keyGood = keyGood && (readVideoValue(0x43, fm_div12) > 0);

		keyGood = keyGood && (readVideoValue(0x44, fm_div4) > 0);

		keyGood = keyGood && (readVideoValue(0x46, n_value) > 0);

		keyGood = keyGood && (readVideoValue(0x47, p_value) > 0);

		keyGood = keyGood && (readVideoValue(0x48, n_value + 1) > 0);

		keyGood = keyGood && (readVideoValue(0x4a, p_value + n_value + m_value) > 0);

		return keyGood;
	}

	/**
	 * Indexes into registerValues, matching the layout readVideoTiming stores: 0 hfp, 1 hsa, 2
	 * hbp, 3 hactive, 4 htotal, 5 vfp, 6 vsa, 7 vbp, 8 vactive, 9 vtotal.
	 */
	public int idxZero = 0,
		idxOne = 1,
		idxTwo = 2,
		idxThree = 3,
		idxFour = 4,
		idxFive = 5,
		idxSix = 6,
		idxSeven = 7,
		idxEight = 8,
		idxNine = 9;

	/**
	 * Timing values that checkVideoTiming writes; these initial contents apply until a successful
	 * readVideoTiming overwrites them.
	 */
	public int[] registerValues = {38, 16, 16, 1920, 1990, 34, 2, 43, 1080, 1159};

	/**
	 * Group 0x83; 16-bit values are split into high byte (/0x100) and low byte (%0x100). Example:
	 * vactive 480 writes 0x16=1 and 0x17=224; hactive 800 writes 0x1c=3 and 0x1d=32. vsa, vbp and
	 * vfp are written as low byte only.
	 */
	public boolean checkVideoTiming()
	{
		boolean keyGood = true;

		keyGood = keyGood && checkReg(0x83);      //check mode 0x83

		keyGood = keyGood && (readVideoValue(0x12, 0x00) > 0);

		keyGood = keyGood && (readVideoValue(0x13, 0xdf) > 0);

		keyGood = keyGood && (readVideoValue(0x14, this.registerValues[idxSix] % 0x100) > 0);

		keyGood = keyGood && (readVideoValue(0x15, this.registerValues[idxSeven] % 0x100) > 0);

		keyGood = keyGood && (readVideoValue(0x16, this.registerValues[idxEight] / 0x100) > 0);

		keyGood = keyGood && (readVideoValue(0x17, this.registerValues[idxEight] % 0x100) > 0);

		keyGood = keyGood && (readVideoValue(0x18, this.registerValues[idxFive] % 0x100) > 0);

		keyGood = keyGood && (readVideoValue(0x19, 0x1e) > 0);

		keyGood = keyGood && (readVideoValue(0x1a, 0x1e) > 0);

		keyGood = keyGood && (readVideoValue(0x1b, 0x1e) > 0);

		keyGood = keyGood && (readVideoValue(0x1c, this.registerValues[idxThree] / 0x100) > 0);

		keyGood = keyGood && (readVideoValue(0x1d, this.registerValues[idxThree] % 0x100) > 0);

		keyGood = keyGood && (readVideoValue(0x1f, 0x04) > 0);

		keyGood = keyGood && (readVideoValue(0x10, 0x58) > 0);

		keyGood = keyGood && (readVideoValue(0x11, 0x0c) > 0);

		return keyGood;
	}

	/**
	 * Selects 0x80 and writes 0x0c to 0x33 before reading; the count is only logged. Horizontal
	 * and vertical totals, actives and horizontal sync, back and front porch are 12-bit values
	 * from a low nibble and a following byte: 0x52=0x03 and 0x53=0x20 give hactive 800.
	 */
	public boolean readVideoTiming()
	{
		boolean ret = false;
		int     value;

		checkReg(0x80);

		readVideoValue(0x33, 0x0c);
		SystemUtil.sleep(10);

		int n_value = 0;
		n_value = (readStatus(0x30) & 0x0F);
		n_value = (n_value << 8) + readStatus(0x31);
		n_value = (n_value << 8) + readStatus(0x32);

		Log.e("Chip8918L", "=====================>>>  vdLT8918L_Video_check() fm_value == " + n_value);

		int syncPolarity = readStatus(0x42);

		int htotal = readStatus(0x4E) & 0x0F;
		htotal = (htotal << 8) | readStatus(0x4F);
		int vtotal  = readStatus(0x4C) & 0x0F;
		vtotal = (vtotal << 8) | readStatus(0x4D);

		int hactive = readStatus(0x52) & 0x0f;
		hactive    = (hactive << 8) | readStatus(0x53);
		int vactive = readStatus(0x50) & 0x0f;
		vactive    = (vactive << 8) | readStatus(0x51);

		int hsa = readStatus(0x44) & 0x0f;
		hsa    = (hsa << 8) | readStatus(0x45);

		int hbp = readStatus(0x48) & 0x0f;
		hbp    = (hbp << 8) | readStatus(0x49);

		int hfp = readStatus(0x4A) & 0x0f;
		hfp    = (hfp << 8) | readStatus(0x4B);

		int vsa = readStatus(0x43);
		int vbp = readStatus(0x46);
		int vfp = readStatus(0x47);

		// Accepts 101 to 3000 wide and 101 to 2000 high. Outside that range the raw values are
		// still stored in videoWidth and videoHeight, hasSignal7 is cleared and the call returns
		// false, so the poll retries.
		if ((hactive > 100) && (hactive <= 3000) && (vactive > 100) && (vactive <= 2000))
		{

			// Rounds down to a multiple of 4: 1366 becomes 1364, 768 stays 768.
			hactive = hactive - (hactive % 4);
			vactive = vactive - (vactive % 4);

			this.videoWidth = hactive;
			this.videoHeight = vactive;
			if (this.lastFormat != 14)
			{
				this.lastFormat = 14;
			}

			Log.e("Chip8918L", String.format("hactive : %d,  vactive : %d sync_polarity : %d ", hactive, vactive, syncPolarity));
			Log.e("Chip8918L", String.format("htotal : %d,  vtotal : %d ", htotal, vtotal));
			Log.e("Chip8918L", String.format("hsa : %d,  vsa : %d ", hsa, vsa));
			Log.e("Chip8918L", String.format("hbp : %d,  vsa : %d ", hbp, hbp));
			Log.e("Chip8918L", String.format("hfp : %d,  vfp : %d ", hfp, vfp));

			// In group 0x81, each clear polarity bit sets a bit of register 0x11 by
			// read-modify-write: bit 0 clear sets 0x40, bit 1 clear sets 0x80.
			checkReg(0x81);
			if ((syncPolarity & 1) == 0)
			{
				value = readStatus(0x11);
				value |= 0x40;
				readVideoValue(0x11, value);
			}
			if ((syncPolarity & 2) == 0)
			{
				value = readStatus(0x11);
				value |= 0x80;
				readVideoValue(0x11, value);
			}

			// Saved so the checkVideoTiming call made from onPollDone programs the measured
			// timing.
			this.registerValues[idxFour] = htotal;
			this.registerValues[idxNine] = vtotal;
			this.registerValues[idxThree] = hactive;
			this.registerValues[idxEight] = vactive;
			this.registerValues[idxOne] = hsa;
			this.registerValues[idxSix] = vsa;
			this.registerValues[idxTwo] = hbp;
			this.registerValues[idxSeven] = vbp;
			this.registerValues[idxZero] = hfp;
			this.registerValues[idxFive] = vfp;

			this.hasSignal7 = true;
			ret = true;
		}
		else
		{
			this.hasSignal7 = false;
			this.videoWidth = hactive;
			this.videoHeight = vactive;
			this.lastFormat = -1;
		}
		return ret;
	}

	/**
	 * Ignores sourceId and always grants access.
	 */
	public boolean canAccess(int sourceId)
	{
		return true;
	}

	/**
	 * Writes value to register 0xff and reports whether the result was positive; each register
	 * group in this class is entered through this call.
	 */
	public boolean checkReg(int value)
	{
		value = readVideoValue(0xff, value);
		return value > 0;
	}

	@Override
	public void resetState()
	{
		// Under lock, loaded becomes the result of the full bring-up in initChipState.
		synchronized (this.lock)
		{
			setLoaded2(this.canAccess(0) && initChipState());
		}
	}

	/**
	 * Group 0x70 takes the stored 0x31 setting and the 0x33 setting, whose default depends on the
	 * measured size, and then three writes to 0x23 in this order. Group 0x80 writes 0x33 as 0x0c |
	 * (mode << 5), then 0x6a and 0xbe, then 0x09 | (mode << 5).
	 */
	public boolean checkColorReady()
	{
		boolean keyGood = true;
		int     value;

		keyGood = keyGood && checkReg(0x70);   //check mode 0x70
		keyGood = keyGood && (readVideoValue(0x30, 0x00) > 0);
		int mode0x31 = prefs.getInt(keyPrefix0x31 + keySuffix, 0x2c);
		keyGood = keyGood && (readVideoValue(0x31, mode0x31) > 0);

		Size size = new Size(this.videoWidth, this.videoHeight);
		Integer tmp;
		int def0x0b;
		if (modeBySize.containsKey(size))
		{
			tmp = Integer.valueOf(modeBySize.get(size));
			def0x0b = tmp.intValue();
		}
		else
		{
			def0x0b = 0x0b;
		}
		int mode0x33 = prefs.getInt(keyPrefix0x33 + keySuffix, def0x0b);
		keyGood = keyGood && (readVideoValue(0x33, mode0x33) > 0);
		keyGood = keyGood && (readVideoValue(0x34, 0x46) > 0);

		keyGood = keyGood && (readVideoValue(0x24, 0x44) > 0);

		keyGood = keyGood && (readVideoValue(0x23, 0x2f) > 0);
		keyGood = keyGood && (readVideoValue(0x23, 0xaf) > 0);
		keyGood = keyGood && (readVideoValue(0x23, 0x9f) > 0);

		keyGood = keyGood && checkReg(0x80);   //check mode 0x80

		int mode8033 = prefs.getInt(keyPrefix8033 + keySuffix, 0x00);
		keyGood = keyGood && (readVideoValue(0x33, 0x0c | (mode8033 << 5)) > 0);

		keyGood = keyGood && (readVideoValue(0x6a, 0x0a) > 0);
		keyGood = keyGood && (readVideoValue(0xbe, 0x40) > 0);
		keyGood = keyGood && (readVideoValue(0x33, 0x09 | (mode8033 << 5)) > 0);

		SystemUtil.sleep(10);

		value   = readStatus(0x30);
		value   = readStatus(0x31);
		value   = readStatus(0x32);

		return keyGood;
	}


	/**
	 * Throws for null or fewer than two elements and returns false while i2cInvalid is set.
	 * Otherwise, holding the i2c monitor, writes register/value pairs until one fails. Here a
	 * result of 0 counts as success, unlike the > 0 tests elsewhere. An odd last element is
	 * dropped: length 5 gives len 4, pairs (0,1) and (2,3).
	 */
	@Override
	public boolean handleChannels(int[] i2cData)
	{
		if ((i2cData == null) || (i2cData.length < 2))
		{
			throw new RuntimeException("flushParams  data is NULL  or  data  size < 2 !!!! ");
		}

		Log.e("Chip8918L", "flushParams =============>> i2cInvalid : " + this.i2cInvalid);
		if (this.i2cInvalid)
		{
			return false;
		}
		synchronized (this.i2c)
		{
			int size = i2cData.length / 2;
			Log.e("Chip8918L", "flushParams  START  data  length = " + i2cData.length);
			boolean result = true;
			int len = size * 2;
			// the data holds (register, value) pairs
			for (int i = 0, idx; i < len; i++)
			{
				// Takes the register index and moves i to its value; the loop's own i++ then steps
				// to the next pair.
				idx = i++;
				int value0 = i2cData[idx];
				int value1 = i2cData[i];

				int bRet = readVideoValue(value0, value1);

				boolean ok = (bRet >= 0);

				Log.e("Chip8918L",
					  String.format("[ %02X,  %02X]", value0, value1) +
					  "  result : " + ok +
					  " ret : " + bRet);
				if (!ok)
				{
					result = false;
					break;
				}
			}

			Log.e("Chip8918L", "flushParams  END  data  length = " + i2cData.length + " result:" + result);
			return result;
		}
	}


}
