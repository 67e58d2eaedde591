/*
 * Base for a video input chip driven over I2C. It loads the chip, polls its signal on a Handler
 * and switches into and out of the reversing camera. in() opens the bus and posts the init task,
 * which retries setup() until it succeeds; out() undoes this. startCheck() schedules run() every
 * DELAY ms: run() asks the subclass's checkSignal(), enters reversing once a signal appears or a
 * timeout passes, and reports format and signal state to DeviceManager. setReadyToReversing()
 * moves between the saved channel and the reverse source, sharing the loaded, detecting and
 * reversing fields with those paths.
 */
package module.video2;

import android.graphics.Paint;
import android.os.Handler;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import app.ObjApp;
import app.ToolkitApp;

import com.valdetra.ipc.IModuleCallback;

import java.util.ArrayList;
import java.util.Arrays;

import module.main.DataMain;
import module.main.HandlerMain;
import module.video.VideoBase;

import util.I2c;
import util.Utils;
import util.log.LogType;

public abstract class ImageDevice2 extends VideoBase implements Runnable {
	public static final String TAG = "ImageDevice2";
	/**
	 * Channel indices used as keys of mChannelNames; the five-argument constructor labels them a
	 * to d.
	 */
	public static int CHANNEL_1 = 0;
	public static int CHANNEL_2 = 1;
	public static int CHANNEL_3 = 2;
	public static int CHANNEL_4 = 3;

	final boolean DEBUG = true;

	public static final String INITED_RESULT = "syu.imageic.inited";

	protected SparseArray<Size> mVideoSizes;
	/**
	 * Poll interval in milliseconds between run() ticks while detecting.
	 */
	protected int DELAY = 40;
	private final int LOAD_DELAY = 200;

	static final int CHECK_COUNT_MAX = 3;				//检测3次一致才算同步完成
	static final int SIGNAL_CHECK_COUNT_MAX = 4;
	static final int SIGNAL_CHECK_COUNT_MAX_AHD = 8;
	/**
	 * Milliseconds run() waits for a signal after a reversing request before entering reversing
	 * anyway, once uptime is past 50 seconds.
	 */
	static final int DEFAULT_TIMEOUT = 2000;

	protected SparseArray<MultiChannelDevice.VChannel> mVirtualChannels = new SparseArray<MultiChannelDevice.VChannel>();
	protected SparseIntArray mVideoChannels = new SparseIntArray();

	protected ArrayList<Integer> mSupportVideoIds = new ArrayList<Integer>();

	public int chipId;// 芯片id
	public int imagType = 0;
	public int videoId = 0;//视频状态回调pack[0]
	public int imagFormat = -1;
	public int ntscPal = -1;//ntsc pal制式

	int slave;
	int sSignalOn = 0;
	boolean imageSignal = false;		//是否有信号
	int timeoutReversingDelay = DEFAULT_TIMEOUT;

	int imagFmtTmp = -1;
	/**
	 * Gates run(): startCheck sets it, stopCheck clears it, and run reposts itself only while it
	 * is true.
	 */
	volatile boolean detecting = false;
	boolean loaded = false;
	boolean ignoreI2c = false;
	I2c i2c = null;
	boolean i2cInvalid = true;
	public int type;
	boolean readyToReversing = false;		//是否准备好倒车
	int recersingBeforeChannel = 0;
	protected volatile boolean isWritting = false;			//是否在写
	/**
	 * Long.MAX_VALUE means no request is pending; the elapsed difference in run() is then
	 * negative, so the timeout cannot fire.
	 */
	long requestReversingTime = Long.MAX_VALUE;			//开始倒车请求时间

	int ntscPalCheckCnt = 0;
	int signalCnt = 0;
	int signalCntMax = SIGNAL_CHECK_COUNT_MAX;
	boolean isSupportReversing = false;
	Handler H;

	protected int reverseId = 1;						//倒车视频源id

	/**
	 * Without an I2C handle, isI2cInvalid always returns true, and mVideoSizes and mChannelNames
	 * stay null.
	 */
	public ImageDevice2(int type, int chipId, Handler H) {
		setupVirtualChannels();
		defChannel();
		this.type = type;
		this.H = H;
		this.chipId = chipId;
		ignoreI2c = true;				//默认不使用i2c
	}

	public ImageDevice2(int type, int chipId, I2c i2c, int slave, Handler H) {
		this(type, chipId, H);
		mVideoSizes = new SparseArray<ImageDevice2.Size>();
		// Format -1 maps to an invalid size, so a cleared format gives a size whose isValid() is
		// false. Formats 2 and 3 share 1280x720; 6 and 7 share 1920x1080.
		configVideoSize(-1, -1, -1);
		configVideoSize(0, 720, 480);
		configVideoSize(1, 720, 576);
		configVideoSize(2, 1280, 720);
		configVideoSize(3, 1280, 720);
		configVideoSize(6, 1920, 1080);
		configVideoSize(7, 1920, 1080);
		mChannelNames = new SparseArray<String>();
		mChannelNames.put(CHANNEL_1, "a");
		mChannelNames.put(CHANNEL_2, "b");
		mChannelNames.put(CHANNEL_3, "c");
		mChannelNames.put(CHANNEL_4, "d");
		ignoreI2c = false;
		this.i2c = i2c;
		this.slave = slave;
	}

	/**
	 * Removing before posting keeps a single pending tick however often this is called.
	 */
	public void startCheck() {
		if(H != null) {
			detecting = true;
			Log.e(TAG, "   ==========>>>    startCheck    device.startCheck()  chip id : " + chipId  );
			H.removeCallbacks(ImageDevice2.this);
			H.postDelayed(ImageDevice2.this, DELAY);
		}
	}

	public void stopCheck() {
		if(H != null) {
			detecting = false;
			Log.e(TAG, "   ==========>>>    stopCheck    device.stopCheck()  chip id : " + chipId  );
			H.removeCallbacks(ImageDevice2.this);
		}
	}

	@Override
	public void run() {
		if(H != null && detecting) {
			// Clearing queued copies at the start of each tick stops extra posts from piling up
			// beyond the next tick, such as one from startCheck below plus the repost at the end.
			H.removeCallbacks(ImageDevice2.this);
			int check = checkSignal();
			// Only exactly 1 counts as a signal for reversing; any nonzero result still reports
			// signalOn as 1 below.
			boolean isSignal = check == 1;
			// In debug mode this branch runs every tick, not just when the signal state flips.
			if(debug() || imageSignal != isSignal) {
				imageSignal = isSignal;

				if(isSupportReversing) {
					// A request is pending while readyToReversing is set and requestReversingTime
					// holds the request time; clearing the time afterwards makes backcar(1) fire
					// once per request.
					if(readyToReversing && requestReversingTime != Long.MAX_VALUE) {
						if(isSignal) {
							Log.e(TAG, "  001  ==========>>>    reversing    :   HandlerMain.backcar(1);  chipid : " + chipId);
							HandlerMain.backcar(1);
							ObjApp.getMsgView().msg(LogType.REVERSING, "ENTER REVERSING" + "  ===  " +"HAS SIGNAL");
							Log.e(TAG, "ENTER REVERSING " + "HAS SIGNAL " + "setReadyToReversing:  last readyToReversing  : " + readyToReversing + "    readyToReversing: "
									+ readyToReversing + "   recersingBeforeChannel : " + recersingBeforeChannel + " chipid : " + chipId);
							requestReversingTime = Long.MAX_VALUE;
						}
					}
				}
			}
			if(isSupportReversing) {
				if(readyToReversing) {
					// If no signal arrived within timeoutReversingDelay, the format is cleared,
					// the chip reprogrammed and reversing entered without a signal. Example:
					// request at 100000 ms with a 2000 ms delay fires on the first tick at or
					// after 102000 ms.
					if (SystemClock.elapsedRealtime() - requestReversingTime >= timeoutReversingDelay) {
						imagFormat = -1;
						Log.e(TAG, "  imagFormat 002");
						flushParams();
						startCheck();
						Log.e(TAG, "   ==========>>>002    reversing    :   HandlerMain.backcar(1);  chipid : " + chipId);
						HandlerMain.backcar(1);

						ObjApp.getMsgView().msg(LogType.REVERSING, "ENTER REVERSING" + "  ===  " +"CHECK TIMEOUT");
						Log.e(TAG, "ENTER REVERSING " + "CHECK TIMEOUT " + "setReadyToReversing:  last readyToReversing  : " + readyToReversing + "    readyToReversing: "
								+ readyToReversing + "   recersingBeforeChannel : " + recersingBeforeChannel + " chipid : " + chipId);
						requestReversingTime = Long.MAX_VALUE;
					}
				}
			}

			DeviceManager.getManager().signalNtscPal(chipId, detecting ? imagFormat : -1);
			DeviceManager.getManager().signalOn(chipId, detecting && check != 0 ? 1 : 0);
			if(detecting)
				H.postDelayed(this, DELAY);
		}
	}

	int write(int addr, int param) {
		return write(slave, addr, param);
	}

	/**
	 * In debug mode returns 1 without touching the bus; otherwise -1 without a usable handle, else
	 * the I2c write result.
	 */
	public int write(int slave, int addr, int param) {
		if(!debug())
			return i2c != null && !i2cInvalid ? i2c.write(slave, new int[]{addr}, new int[]{param}) : -1;
		return 1;
	}

	int read(int addr) {
		return readWithSlave(slave, addr);
	}

	/**
	 * Returns the low 8 bits of the first value read, -1 when the handle is missing or invalid or
	 * the read returns nothing, and 1 in debug mode. Reads lock the i2c object, the same monitor
	 * LimitDevice.flushParams holds.
	 */
	int readWithSlave(int slave, int addr) {
		if(!debug() && i2c == null)
			return -1;
		if(!debug())
		synchronized (i2c) {
			if(i2c != null && !i2cInvalid) {
				int[] values = i2c.read(1, slave, false, addr);
				return values != null && values.length != 0 ? values[0] & 0xff : -1;
			}
			return -1;
		}
		return 1;
	}

	@Override
	public void in() {
		super.in();
		Log.e(TAG,"========================>>  in() 01 loaded : "
				+ loaded + " ignoreI2c: " + ignoreI2c + " chipid : " + chipId);
		if(!ignoreI2c) {
			int n = 0;
			// Up to 10 retries 80 ms apart, so a missing device delays in() by roughly 800 ms
			// before it is marked invalid.
			while(i2c.open() < 0 &&  n <10){
				ToolkitApp.threadSleep(80);
				n++;
			}
			if(i2c.getFd() < 0) {
				Log.e(TAG,"========================>>  in()   i2c.open(i2cDev) : " + i2c + " open failed！！！ chipid : " + chipId);
				ObjApp.getInfoView().pushInfo(0, "i2c error",  getClass().getSimpleName() + "I2C OPEN ERROR!!!", Paint.Align.CENTER, 50, -1, 60, 2147483392);
			}
			// Bus state comes from the descriptor, not from open()'s last return value.
			i2cInvalid = i2c.getFd() < 0;
			Log.e(TAG,"========================>>  in()  END i2cInvalid : " + i2cInvalid + " chipid : " + chipId);
		}

		Log.e(TAG,"========================>>  in() 02 loaded : "
				+ loaded + " ignoreI2c: " + ignoreI2c + " chipid : " + chipId);
		// Setup goes to the handler when there is one, so in() returns quickly; without a handler
		// it runs once inline with no retry.
		if(!loaded) {
			if(H != null) {
				H.removeCallbacks(init);
				H.post(init);
			} else {
				init.run();
			}
		}
	}

	@Override
	public void out() {
		// Cancel pending init retries first, so a queued setup cannot reload the chip after it is
		// unloaded.
		if(H != null) H.removeCallbacks(init);
		Log.e(TAG,"========================>>  out() 01 loaded: "+ loaded +" chipid : " + chipId);
		// Only a loaded device closes the bus and calls super.out().
		if(loaded) {
			setLoaded(false);
			imagType = 0;
			if(!ignoreI2c) {
				i2c.close();
			}
			i2cInvalid = true;
			Log.e(TAG,"========================>>  out() 02 loaded: "+ loaded +" chipid : " + chipId);
			super.out();
		}
	}

	@Override
	public void closeVideo() {
		if(debug()) {
			DeviceManager.getManager().signalOn(chipId, 0);
			imagType = 0;
			return;
		}
		imageSignal = false;
		// Checked before imagType is cleared, since currentIsReverseId compares against imagType.
		if(currentIsReverseId()) {
			Utils.writeSystemProperties("sys.fyt.cvbs.mirror", "0");
		}
		Log.e(TAG, "========================>>002 closeVideo videoId: " + imagType
				+ " chipid : " + chipId);
		imagType = 0;
		DeviceManager.getManager().signalNtscPal(chipId, -1);
		DeviceManager.getManager().signalOn(chipId, 0);
		DeviceManager.getManager().videoChannel(chipId, imagType, 0);
	}

	public boolean isReadyToReversing() {
		return readyToReversing;
	}

	public void setReadyToReversing(boolean readyToReversing) {
		if(isSupportReversing) {
			Log.e(TAG, "setReadyToReversing:  last readyToReversing  : " + this.readyToReversing + "    readyToReversing: "
					+ readyToReversing);
		} else {
			Log.e(TAG, this + " isSupportReversing:  " + isSupportReversing);
		}
		if(isSupportReversing) {
			// Only an actual change acts; polling stops first so run() cannot interleave with the
			// channel switch.
			if(this.readyToReversing != readyToReversing) {
				stopCheck();
				this.readyToReversing = readyToReversing;
				boolean ignoreReverseDelay = readyToReversing && SystemProperties.getBoolean("persist.lesc.video.ignore", false);

				// Within the first 50 s of uptime the timeout is 3000 ms. After that it is 2000
				// ms, or 0 when entering with persist.lesc.video.ignore set, which lets run()
				// enter reversing on its next tick. Example: uptime 120000 ms with the property
				// false gives 2000.
				timeoutReversingDelay = SystemClock.elapsedRealtime() > 50000 ? (ignoreReverseDelay ? 0 : DEFAULT_TIMEOUT) : 3000;
				if(!readyToReversing) {
					Log.e(TAG, "   ==========>>> 003    reversing    :   HandlerMain.backcar(0);  chipid : " + chipId);
					HandlerMain.backcar(0);
					closeVideo();
					// If syncReserving recorded no channel, fall back to the last opened videoId.
					if(recersingBeforeChannel == 0 && videoId != 0)
						recersingBeforeChannel = videoId;
					Log.e(TAG, "EXIT " + "setReadyToReversing:  last readyToReversing  : " + this.readyToReversing + "    readyToReversing: "
							+ readyToReversing + "   recersingBeforeChannel : " + recersingBeforeChannel + " chipid : " + chipId);
					if (recersingBeforeChannel != 0 ) {
						// Waits 150 ms, then reopens only ids registered through addVideoId;
						// polling restarts either way.
						Utils.sleep(150);
						if(mSupportVideoIds.contains(recersingBeforeChannel)) {
							openVideo(recersingBeforeChannel);
						}
						startCheck();
						recersingBeforeChannel = 0;
						requestReversingTime = Integer.MAX_VALUE;
					}
				} else {
					requestReversingTime = SystemClock.elapsedRealtime();
					syncReserving();

				}
			}
		}
	}

	/**
	 * Debounces format readings: a new value must be read CHECK_COUNT_MAX times in a row before it
	 * is returned; until then the current imagFormat comes back. Example: with imagFormat 0,
	 * readings 1, 1, 1 return 0, 0, then 1. A reading equal to imagFormat resets the count.
	 * Callers assign imagFormat themselves.
	 */
	public int ntscPalCheck(int ntscPal) {
		int format = ntscPal;
		if(imagFormat != format) {
			if(format == imagFmtTmp) {
				ntscPalCheckCnt++;
				if(ntscPalCheckCnt >= CHECK_COUNT_MAX) {
					ntscPalCheckCnt = 0;
				} else {
					format = imagFormat;		//检测到跳变，还原到原来的值
				}
			} else {
				ntscPalCheckCnt = 1;
				imagFmtTmp = format;
				format = imagFormat;			//检测到跳变，还原到原来的值
			}
		} else {
			ntscPalCheckCnt = 0;
		}
		return format;
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Mirrors the flag into the property syu.imageic.inited_<chipId> as 1 or 0, written only on
	 * change.
	 */
	public void setLoaded(boolean loaded) {
		if(this.loaded != loaded) {
			this.loaded = loaded;
			Utils.writeSystemProperties(INITED_RESULT + "_" + chipId, loaded ? "1" : "0");
		}
	}

	public void reset() {
		setReseted(false);
	}

	/**
	 * Only true clears type and format and reprograms; detecting is saved before flushParams so
	 * polling resumes only if it was running.
	 */
	public void setReseted(boolean reseted) {
		Log.e(TAG," ========>>  setReseted()  isI2cInvalid() " + isI2cInvalid()
				+ "  isReseted: " + reseted + " chipid : " + chipId);
		if(reseted) {
			imagType = 0;
			imagFormat= -1;
			boolean oldDetecting = detecting;
			flushParams();
			if(oldDetecting){
				startCheck();
			}
		}
	}

	/**
	 * Retries setup every LOAD_DELAY + 1000 = 1200 ms until it succeeds; while isWritting is set
	 * the attempt is skipped but still rescheduled.
	 */
	final Runnable init = new Runnable() {
		@Override
		public void run() {
			Log.e(TAG, "0 ========================>>  ImageDevice init setup loaded = " + loaded
					+ " " + ImageDevice2.this + " chipid : " + chipId);
			if(!isWritting) setLoaded(setup());
			Log.e(TAG, "1 ========================>>  ImageDevice init setup loaded = " + loaded
					+ " " + ImageDevice2.this + " chipid : " + chipId);
			if(H != null) {
				H.removeCallbacks(this);
				if(!loaded) {
					H.postDelayed(this, LOAD_DELAY + 1000);
					Log.e(TAG, "3 ========================>>  ImageDevice init setup loaded = " + loaded
							+ " " + ImageDevice2.this + " chipid : " + chipId);
				}
			}
		}
	};

	/**
	 * run() treats 1 as signal and 0 as none; other nonzero values count as signal for signalOn
	 * only.
	 */
	abstract int checkSignal();
	abstract boolean setup();
	abstract boolean flushNtscPal(int ntscPal);
	abstract void flushParams();
	public abstract int getImageChannel(int videoId);

	@Override
	public synchronized void openVideo(int videoId) {
		if(videoId != 0) {
			super.openVideo(videoId);

			if(!loaded) {
				Log.e(getClass().getSimpleName(), "==============>>  openVideo  init chipid : " + chipId);
				flushParams();
			}
			Utils.writeSystemProperties("sys.fyt.cvbs.mirror", DataMain.sBackcarMirror != 0 && isReverseId(videoId) ? "1" : "0");

			ToolkitApp.threadSleep(20);
			Log.e(TAG,"   ==========>>>   open videoChannel: " + videoId + " chipid : " + chipId);
			videoChannel(videoId, 1);
		}
	}

	/**
	 * Read on every call, so toggling sys.fyt.video.debug takes effect at once; when true, bus
	 * access and signal-change filtering are bypassed.
	 */
	public boolean debug() {
		return SystemProperties.getBoolean("sys.fyt.video.debug", false);
	}

	/**
	 * Saves imagType as the channel to return to and closes it, unless the reverse source is
	 * already showing. It then opens the reverse source and restarts polling.
	 */
	protected void syncReserving() {
		Log.e(TAG, "   ==========>>>syncReservingk()    loaded : " + loaded
				+ " readyToReversing: " + readyToReversing + " chip id = " + chipId + " type : " + type);
		if(isSupportReversing) {
			if(!loaded) {
				flushParams();
			}
			if(readyToReversing) {
				if(!currentIsReverseId()) {
					recersingBeforeChannel = imagType;
					Log.e(TAG, "  closeVideo 000");
					stopCheck();
					closeVideo();
				}

				openVideo(reverseId());
				startCheck();
			}
		}
	}

	/**
	 * Sends update 69 only while a video is open and only when the value differs from the last one
	 * sent.
	 */
	void signalOn(int signalOn) {
		if(videoId != 0) {
			if(sSignalOn != signalOn) {
				sSignalOn = signalOn;
				final int data[] = pack(signalOn, videoId);
				Log.e("Signal", "   ==========>> signalOn   chipId : " + chipId + " " + Arrays.toString(data));
				HandlerMain.update(69, data);
			}
		}
	}

	void signalNtscPal(int ntscPal) {
		if(videoId != 0) {
			if (this.ntscPal != ntscPal) {
				this.ntscPal = ntscPal;
				final int data[] = pack(ntscPal, videoId);
				Log.e("Signal", "   ==========>> signalNtscPal   chipId : " + chipId + " " + Arrays.toString(data));
				HandlerMain.update(70, data);
			}
		}
	}

	/**
	 * Unlike signalOn, this always sends update 68, and it records videoId, which later gates
	 * those updates.
	 */
	void videoChannel(int videoId, int backcarOpen) {
		this.videoId = videoId;
		final int data[] = pack(videoId, backcarOpen);
		Log.e("Signal", "   ==========>> videoChannel   chipId : " + chipId + " " + Arrays.toString(data));
		HandlerMain.update(68, data);
	}

	public void addVideoId(int videoid) {
		mSupportVideoIds.add(videoid);
	}

	/**
	 * Layout is the two codes, then every registered id. Example: ids [1, 3] and pack(1, 5) give
	 * [1, 5, 1, 3].
	 */
	int[] pack(int code, int code2) {
		int ids_size = mSupportVideoIds.size();
		int[] data = new int[ids_size + 2];
		data[0] = code;
		data[1] = code2;
		if(ids_size > 0) {
			int idx = 2;
			for (int id : mSupportVideoIds) {
				data[idx++] = id;
			}
		}
		return data;
	}

	public boolean isI2cInvalid() {
		// A device built without I2C always reports the bus as invalid.
		return ignoreI2c ? ignoreI2c : i2cInvalid;
	}

	public void setI2cInvalid(boolean invalid) {
		i2cInvalid = invalid;
	}

	public boolean needIcReset() {
		return false;
	}


	void setupVirtualChannels()
	{
		//install virtual channels
	}

	void defChannel()
	{
		//install default channels
	}

	public void setImageChannel(int videoId, int value) {
		mVideoChannels.put(videoId, value);
	}

	/**
	 * A DCAM timeout runs reset(), which passes false to setReseted.
	 */
	public void onDcamTimeout() {
		reset();
	}

	public void onDcamErr() {
	}

	public boolean flushParams(int[] params) {
		return false;
	}

	public interface IVideoParamLisenter {
		public void onFlush(ImageDevice2 device, int videoId);
	}

	IVideoParamLisenter lisenter = null;

	public void setVideoParamLisenter(IVideoParamLisenter lisenter) {
		this.lisenter = lisenter;
	}

	public boolean onUEvent(String event) {
		return false;

	}

	protected int reverseId() {
		return reverseId;
	}

	public void setReverseId(int value) {
		this.reverseId = value;
	}

	protected boolean isReverseId(int videoId) {
		return videoId == reverseId();
	}

	protected  boolean currentIsReverseId() {
		return reverseId() == imagType;
	}

	boolean isSupportResolutionAnalysis = false;
	public boolean isSupportResolutionAnalysis() {
		return isSupportResolutionAnalysis;
	}

	public boolean register(int updateCode, IModuleCallback cb) {
		return false;
	}

	public void videoSize(IModuleCallback cb) {

	}

	//视频源通道名称，用来自定义视频通道属性值，默认为CHANNEL_1,等
	public SparseArray<String> mChannelNames = null;

	public void setChannelPropertyNumber(int videoCHANNEL, String num) {
		mChannelNames.put(videoCHANNEL, num);
	}

	protected String propertyPrefix() {
		return DeviceManager.getManager().getPropertyPrefixOfIndex(chipId);
	}

	static class Size {
		int width;
		int height;
		public Size(int width, int height) {
			this.width = width;
			this.height = height;
		}

		@Override
		public String toString() {
			return "Size : width : " + width + " height : " + height;
		}

		@Override
		public boolean equals(Object o) {
			// Non-Size arguments, null included, fall back to identity comparison, which is false
			// for them.
			if(o == null || !(o instanceof Size)) return super.equals(o);
			else {
				Size c = (Size)o;
				return c.width == width && c.height == height;
			}
		}

		@Override
		public int hashCode() {
			// Swaps width's 16-bit halves, then XORs height. Example: 1280x720 gives 0x05000000 ^
			// 0x2D0 = 0x050002D0.
			return (width << 16 | width >>> 16) ^  height;
		}

		public boolean equals(int width, int height) {
			return this.width == width && this.height == height;
		}

		/**
		 * The -1 entry and the default from getVideoSize fail this check.
		 */
		public boolean isValid() {
			return width > 0 && height > 0;
		}
	}

	/**
	 * Replaces any earlier size for the format; mVideoSizes is created only by the five-argument
	 * constructor.
	 */
	public void configVideoSize(int format, int w, int h) {
		mVideoSizes.put(format, new Size(w, h));
	}
}
