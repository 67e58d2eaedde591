/*
 * Abstract driver base for a video decoder chip reached over I2C. start opens the bus, then
 * reposts initTask until the subclass's isSetupComplete reports the chip ready and loaded turns
 * true. startCheck then runs this object as a Runnable on the handler every checkInterval ms: it
 * reads getSignalState, updates ChipManager's mode and param, and raises the back-car state once a
 * signal appears or a timeout passes while reversing. openVideo2 and closeVideo2 switch channels,
 * sending command 68 with the channel plus extraChannels. The state in loaded, checking,
 * readyToReversing, reversingStartMs, currentChannel and videoId is shared by these paths.
 */
package imagedevice;

import android.graphics.Paint;
import android.os.Handler;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.ArrayList;

import app.core.SystemController;
import app.core.SystemServices;
import app.lorbetec.VideoChipBase;
import app.ipc.Request;
import app.util.I2cDevice;
import app.util.SystemUtil;
import app.settings.DataState;
import app.settings.MainControl;

import util.log.LogType;

public abstract class ImageDevice extends VideoChipBase implements Runnable {
	public static int TYPE_A = 0;
	public static int TYPE_B = 1;
	public static int TYPE_C = 2;
	public static int TYPE_D = 3;
	public static class Size {
		public int width;
		public int height;
		
		public Size(int width, int height) {
			this.width = width;
			this.height = height;
		}
		
		public boolean isValid() {
			return width>0 && height>0;
		}
		
		@Override
		public boolean equals(Object object) {
			if (object != null && object instanceof Size) {
				final Size target = (Size) object;
				return target.width==this.width && target.height==this.height; 
			}
			else
				return super.equals(object);
		}

		@Override
		public int hashCode() {
			// Rotates width by 16 bits and XORs in height. For Size(720,480), 720<<16 is 47185920,
			// and XOR 480 gives 47186400.
			return this.height ^ (this.width>>>16 | this.width<<16);
		}
		
		@Override
		public String toString() {
			return "Size : width : "+width+" height : "+height;
		}
	}
	
	// Frame sizes keyed by video format id
	public static SparseArray<Size> PRESET_SIZES = new SparseArray<Size>();
	static {
		// Key -1 maps to a size that fails isValid. Ids with no entry, such as 4 or 5, make get
		// return null.
		PRESET_SIZES.put(-1, new Size(-1,-1));
		PRESET_SIZES.put(0, new Size(720,480));
		PRESET_SIZES.put(1, new Size(720,576));
		PRESET_SIZES.put(2, new Size(1280,720));
		PRESET_SIZES.put(3, new Size(1280,720));
		PRESET_SIZES.put(6, new Size(1920,1080));
		PRESET_SIZES.put(7, new Size(1920,1080));
	}
	
	public static interface DeviceListener {
		public void onChannelChanged(ImageDevice device, int channel);
	}
	
	public Handler handler;
	
	public SparseArray<String> labels;
	
	public final boolean autoStart = true;
	/**
	 * checkInterval is the signal poll period in milliseconds, used by startCheck and by run when
	 * it reposts itself.
	 */
	public int checkInterval = 40, deviceType, chipId, defaultVideo;
	public final int retryInterval = 200;
	public volatile boolean setupDone;
	public SparseArray<VideoChannels.ChannelState> channels = new SparseArray<VideoChannels.ChannelState>();
	public SparseIntArray channelValues = new SparseIntArray();
	public ArrayList<Integer> extraChannels = new ArrayList<Integer>();
	public int currentChannel = 0, inputMode = 1, videoId = 0;
	public DeviceListener listener = null;
	/**
	 * lastFormat of -1 means no format accepted yet. run passes it to ChipManager as the chip
	 * mode.
	 */
	public int lastFormat = -1, ntscPal = -1, signalOn = 0;
	public boolean hasSignal = false;
	/**
	 * pendingValue and debounceCount hold the candidate format for debounce. reverseTimeout is
	 * recomputed by setReadyToReversing.
	 */
	public int reverseTimeout = 2000, pendingValue = -1;
	public volatile boolean checking;
	public boolean loaded = false, ignoreI2c = false;
	public I2cDevice i2c = null;
	/**
	 * Stays true until start succeeds in opening the bus. It is set true again by stop.
	 */
	public boolean i2cInvalid = true;
	public boolean readyToReversing = false;
	/**
	 * Channel to restore after reversing ends. 0 means none.
	 */
	public int recersingBeforeChannel = 0;
	/**
	 * Long.MAX_VALUE means no reversing entry is pending. Then elapsedRealtime minus it is
	 * negative, so the timeout in run cannot fire.
	 */
	public long reversingStartMs = Long.MAX_VALUE;
	public int debounceCount = 0, pendingCount = 0, retryCount = 4;
	public boolean supportsReversing = false;
	public boolean enabledFlag = false;
	
	public ImageDevice(int type, int id, Handler handler) {
		// preInit and onInit run before deviceType, handler and chipId are assigned, so these
		// hooks see 0 and null for them.
		preInit();
		onInit();
		deviceType = type;
		this.handler = handler;
		chipId = id;
		// This constructor creates no labels and no I2C device. The bus is skipped in start, and
		// isI2cInvalid2 returns true.
		ignoreI2c = true;
	}
	
	public ImageDevice(int type, int id, I2cDevice i2c, int defaultVideo, Handler handler) {
		this(type, id, handler);

		labels = new SparseArray<String>();
		labels.put(TYPE_A, "a");
		labels.put(TYPE_B, "b");
		labels.put(TYPE_C, "c");
		labels.put(TYPE_D, "d");
		ignoreI2c = false;
		this.i2c  = i2c;
		this.defaultVideo = defaultVideo;
	}
	
	public boolean handleSetup(int type, Request args) 
	{
		return false;
	}
	
	public void handleRequest(Request args) 
	{
	}
	
	public boolean handleKey(String key) 
	{
		return false;
	}

	public boolean handleChannels(int[] channels) 
	{
		return false;
	}

	public int getInputMode() {
		return inputMode;
	}

	public void setLabel(int type, String label) {
		labels.put(type, label);
	}
	
	public void setChannelValue(int channel, int value) {
		channelValues.put(channel, value);
	}
	
	// Polls until the chip reports that its setup has completed
	public final Runnable initTask = new Runnable() {
		@Override
		public void run() {
			Log.e("ImageDevice2","0 ========================>>  ImageDevice init setup loaded = "+loaded+" "+ImageDevice.this+" chipid : "+chipId);
			if (!setupDone) 
				setLoaded2(isSetupComplete());

			Log.e("ImageDevice2","1 ========================>>  ImageDevice init setup loaded = "+loaded+" "+ImageDevice.this+" chipid : "+chipId);
			if (handler != null) 
			{
				// Removing first keeps only one pending copy. The task reposts every 1200 ms until
				// loaded becomes true.
				handler.removeCallbacks(this);
				if (!loaded) 
				{
					handler.postDelayed(this, 1200);
					Log.e("ImageDevice2","3 ========================>>  ImageDevice init setup loaded = "+loaded+" "+ImageDevice.this+" chipid : "+chipId);
				}
			}
		}
	};
	
	public void preInit() 
	{
	}
	
	public void onInit() 
	{
	}

	public void setLoaded2(boolean set) 
	{
		if (loaded != set) 
		{
			loaded = set;
			// The property is written only when loaded actually changes, with one key per chipId,
			// so repeated calls with the same value cost nothing.
			SystemUtil.setSystemProperty("syu.imageic.inited_"+chipId, loaded?"1":"0");
		}
	}

	public void setReadyToReversing(boolean set) 
	{
		if(supportsReversing)
		{
			Log.e("ImageDevice2","setReadyToReversing:  last readyToReversing  : "+readyToReversing+"    readyToReversing: "+set);
		}
		else
		{
			Log.e("ImageDevice2",this+" isSupportReversing:  "+supportsReversing);
		}

		// Polling is stopped before the flag flips so run cannot act on a half-updated state.
		if (supportsReversing && this.readyToReversing != set) 
		{
			stopCheck();
			this.readyToReversing = set;
			boolean ignoreVideo = set && SystemProperties.getBoolean("persist.lesc.video.ignore",false);
			// In the first 50 s after boot the timeout is 3000 ms. After that it is 2000 ms, or 0
			// when entering reversing with persist.lesc.video.ignore set.
			reverseTimeout = (SystemClock.elapsedRealtime() > 50000) ? (ignoreVideo ? 0 :2000) : 3000;
			if (!readyToReversing) 
			{
				Log.e("ImageDevice2","   ==========>>> 003    reversing    :   HandlerMain.backcar(0);  chipid : "+chipId);
				MainControl.setBackCar( 0);
				closeVideo2();
				
				// If syncReversing recorded no earlier channel, the channel that was open is
				// remembered instead.
				if (recersingBeforeChannel == 0 && videoId != 0) 
				{
					recersingBeforeChannel = videoId;
				}
				Log.e("ImageDevice2","EXIT setReadyToReversing:  last readyToReversing  : "+this.readyToReversing+"    readyToReversing: "+set+"   recersingBeforeChannel : "+recersingBeforeChannel+" chipid : "+chipId);
				if (recersingBeforeChannel != 0) 
				{
					// The previous channel is reopened only if it is in extraChannels, but polling
					// restarts whenever there was one.
					SystemUtil.sleep(150);
					if (extraChannels.contains(recersingBeforeChannel)) 
					{
						openVideo2(recersingBeforeChannel);
					}
					startCheck();
					recersingBeforeChannel = 0;
					reversingStartMs = Integer.MAX_VALUE;
				}
			} 
			else 
			{
				// This timestamp starts the reverseTimeout window that run checks.
				reversingStartMs = SystemClock.elapsedRealtime();
				syncReversing();
			}
		}
	}
	
	public void setReset(boolean isReseted) {
		Log.e("ImageDevice2"," ========>>  setReseted()  isI2cInvalid() "+isI2cInvalid2()+"  isReseted: "+isReseted+" chipid : "+chipId);
		if (isReseted) 
		{
			currentChannel = 0;
			lastFormat = -1;
			// The checking flag is captured before resetState so polling can be restarted if it
			// was running.
			boolean checking = this.checking;
			resetState();
			if (checking) 
			{
				startCheck();
			}
		}
	}
	
	public void reset2() 
	{
		setReset(false);
	}
	
	public void setInputMode(int mode) {
		inputMode = mode;
	}
	
	public void setListener(DeviceListener listener) {
		this.listener = listener;
	}
	
	public void setNtscPal(int imagFormat) {
		if (videoId != 0 && ntscPal != imagFormat) {
			ntscPal = imagFormat;
			Log.e("Signal","   ==========>> signalNtscPal   chipId : "+chipId+" videoId: "+videoId+" ntscPal: "+imagFormat);
			MainControl.sendCommand(70, imagFormat, videoId);
		}
	}

	public void setSignalOn(int isSignalOn) {
		if (videoId != 0 && signalOn != isSignalOn) {
			signalOn = isSignalOn;
			Log.e("Signal","   ==========>> signalOn   chipId : "+chipId+" videoId: "+videoId+" sSignalOn: "+signalOn);
			MainControl.sendCommand(69,  signalOn, videoId);
		}
	}
	
	public void startCheck() 
	{
		if (handler==null) return;
		checking = true;
		Log.e("ImageDevice2","   ==========>>>    startCheck    device.startCheck()  chip id : "+chipId);
		handler.removeCallbacks(this);
		handler.postDelayed(this, checkInterval);
	}
	
	public void stopCheck() 
	{
		if (handler==null) return;
		checking = false;
		Log.e("ImageDevice2","   ==========>>>    stopCheck    device.stopCheck()  chip id : "+chipId);
		handler.removeCallbacks(this);
	}
	
	public void syncReversing() 
	{
		Log.e("ImageDevice2","   ==========>>>syncReservingk()    loaded : "+loaded+" readyToReversing: "+readyToReversing+" chip id = "+chipId+" type : "+deviceType);
		if(!supportsReversing) 
		{
			return;
		}
		
		// A chip that is not yet loaded gets resetState before its video is opened.
		if (!loaded) 
		{
			resetState();
		}
		
		if(!readyToReversing) 
		{
			return;
		}
	
		// When another channel is open, it is recorded for restoring, polling stops and that
		// channel is closed. The input-mode channel is then opened and polling restarted.
		if(!isCurrentChannel()) 
		{
			recersingBeforeChannel = currentChannel;
			Log.e("ImageDevice2","  closeVideo 000");
			stopCheck();
			closeVideo2();
		}
		
		openVideo2(getInputMode());
		startCheck();
	}
	
	@Override
	public void start() 
	{
		super.start();
		Log.e("ImageDevice2","========================>>  in() 01 loaded : "+loaded+" ignoreI2c: "+ignoreI2c+" chipid : "+chipId);
		if (!ignoreI2c) 
		{
			// Blocks this thread, retrying every 80 ms, until open returns a non-negative result.
			// A negative descriptor after that still produces the on-screen message.
			while(i2c.open()<0) 
			{
				SystemController.sleepQuietly(80);
			}
			
			if(i2c.getFd()<0) 
			{
				Log.e("ImageDevice2","========================>>  in()   i2c.open(i2cDev) : "+i2c+" open failed！！！ chipid : "+chipId);
				SystemServices.getAppStateStore().showMessage(0,
						"i2c error",
						getClass().getSimpleName() + "I2C OPEN ERROR!!!",
						Paint.Align.CENTER,
						50,
						-1,
						60,
						0x7fffff00);
			}
			
			i2cInvalid = i2c.getFd()<0;
			Log.e("ImageDevice2","========================>>  in()  END i2cInvalid : "+i2cInvalid+" chipid : "+chipId);
		}
		
		Log.e("ImageDevice2","========================>>  in() 02 loaded : "+loaded+" ignoreI2c: "+ignoreI2c+" chipid : "+chipId);
		// If the chip is not loaded, setup polling starts. Without a handler initTask runs once
		// inline and has nothing to repost it.
		if (!loaded) 
		{
			if (handler != null) 
			{
				handler.removeCallbacks(initTask);
				handler.post(initTask);
			} 
			else
				initTask.run();
		}
	}

	@Override
	public synchronized void openVideo2(int videoId) 
	{
		// Channel 0 means no channel, so the call is ignored.
		if(videoId==0) return;
		super.openVideo2(videoId);
		
		if (!loaded) 
		{
			Log.e(getClass().getSimpleName(), "==============>>  openVideo  init chipid : "+chipId);
			resetState();
		}

		// The mirror property is "1" only when DataState.mirrorMode is nonzero and the opened
		// channel is the input mode.
		SystemUtil.setSystemProperty("sys.fyt.cvbs.mirror", 
				(DataState.mirrorMode != 0 && isInputMode(videoId)) ? "1" : "0"
				);
		SystemController.sleepQuietly(20);
		
		Log.e("ImageDevice2","   ==========>>>   open videoChannel: "+videoId+" chipid : "+chipId);
		// Records videoId and sends command 68, which setNtscPal and setSignalOn then need to send
		// anything.
		applyVideoChannel(videoId, 1);
	}
	
	public void applyVideoChannel(int videoId, int open) {
		this.videoId = videoId;
		Log.e("Signal","   ==========>> videoChannel   chipId : "+chipId+" videoId: "+videoId+" open: "+open);
		MainControl.sendCommand(68, buildChannelArray(videoId, open));
	}
	
	@Override
	public void closeVideo2() 
	{
		// In debug mode only the chip param and currentChannel are cleared. The mirror property,
		// hasSignal and the ChipManager mode are left as they are.
		if(isDebugMode()) {
			ChipManager.getInstance().setChipParam(chipId, 0);
			currentChannel = 0;
			return;
		}
		
		hasSignal = false;
		if (isCurrentChannel()) {
			SystemUtil.setSystemProperty("sys.fyt.cvbs.mirror", "0");
		}
		Log.e("ImageDevice2","========================>>002 closeVideo videoId: "+currentChannel+" chipid : "+chipId);
		currentChannel = 0;

		// Mode -1, param 0 and channel 0 show ChipManager that no video is active on this chip.
		ChipManager.getInstance().setChipMode(chipId, -1);
		ChipManager.getInstance().setChipParam(chipId, 0);
		ChipManager.getInstance().setVideoChannel(chipId, currentChannel, 0);
	}
	
	@Override
	public void stop() 
	{
		if (handler != null) handler.removeCallbacks(initTask);
		Log.e("ImageDevice2","========================>>  out() 01 loaded: "+loaded+" chipid : "+chipId);
		// While not loaded only initTask is removed. Closing I2C and super.stop happen only after
		// a successful load.
		if (!loaded) 
		{
			return;
		}
		setLoaded2(false);
		currentChannel = 0;
		if (!ignoreI2c) {
			i2c.close();
		}
		i2cInvalid = true;
		Log.e("ImageDevice2","========================>>  out() 02 loaded: "+loaded+" chipid : "+chipId);
		super.stop();
	}
	
	public int readStatus(int reg) 
	{
		return readI2cStatus(defaultVideo, reg);
	}
	
	public int readVideoValue(int reg, int value) {
		return readI2cValue(defaultVideo, reg, value);
	}
	
	public int readI2cValue(int device, int reg, int value) {
		if (isDebugMode()) {
			return 1;
		}
		// Debug mode returns 1. Otherwise the result comes from writeRegs with reg and value, or
		// -1 when there is no usable bus.
		return i2c != null && !i2cInvalid ? i2c.writeRegs(device, new int[]{reg}, value) : -1; 
	}
	
	public int readI2cStatus(int device, int reg) {
		if (isDebugMode()) {
			return 1;
		}
		// Checked before synchronized because locking on a null i2c would throw
		// NullPointerException.
		if (i2c == null) {
			return -1;
		}
		synchronized (i2c) {
			if (i2c == null || i2cInvalid) {
				return -1;
			}
			int[] values = i2c.readRegs(1, device, false, reg);
			// The first byte is masked to 0–255. A null or empty read gives -1.
			return (values == null || values.length == 0) ? -1 : values[0]&0xff;
		}
	}
	
	public void addExtraChannel(int channel) {
		extraChannels.add(channel);
	}
	
	public boolean isCurrentChannel() {
		// inputMode defaults to 1 and closeVideo2 sets currentChannel to 0, so after a close this
		// is false until something sets currentChannel again.
		return getInputMode() == currentChannel;
	}
	
	public boolean isDebugMode() {
		return SystemProperties.getBoolean("sys.fyt.video.debug",false);
	}

	public boolean isI2cInvalid2() {
		// Returns i2cInvalid when the bus is used, and true when I2C is ignored.
		return !ignoreI2c?i2cInvalid:ignoreI2c;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public abstract boolean isSetupComplete();

	@Override
	public void run() 
	{
		if(handler != null && checking) 
		{
			handler.removeCallbacks(this);
			int status = getSignalState();
			// Only status 1 counts as a signal. Any other nonzero status still sets the chip param
			// to 1 further down.
			boolean signal = status==1; 
			if ((isDebugMode() || hasSignal != signal) )
			{
				// A rising signal while a reversing entry is pending turns the back car on and
				// clears the timestamp, so the timeout branch below does not also fire.
				if((hasSignal = signal) && supportsReversing && readyToReversing && reversingStartMs != Long.MAX_VALUE) 
				{
					Log.e("ImageDevice2","  001  ==========>>>    reversing    :   HandlerMain.backcar(1);  chipid : "+chipId);
					MainControl.setBackCar( 1);
					SystemServices.getSettingsStore().log(
							LogType.REVERSING,
							"ENTER REVERSING  ===  HAS SIGNAL");
					Log.e("ImageDevice2","ENTER REVERSING HAS SIGNAL setReadyToReversing:  last readyToReversing  : "+readyToReversing+"    readyToReversing: "+readyToReversing+"   recersingBeforeChannel : "+recersingBeforeChannel+" chipid : "+chipId);
					reversingStartMs = Long.MAX_VALUE;
				}
			};
			
			// Example: with reversingStartMs at 10000 and reverseTimeout at 2000, this fires at
			// 12000 ms even with no signal, resetting the chip and turning the back car on.
			if (supportsReversing && readyToReversing && (SystemClock.elapsedRealtime() - reversingStartMs >= reverseTimeout)) {
				lastFormat = -1;
				Log.e("ImageDevice2","  imagFormat 002");
				resetState();
				startCheck();
				Log.e("ImageDevice2","   ==========>>>002    reversing    :   HandlerMain.backcar(1);  chipid : "+chipId);
				MainControl.setBackCar( 1);
				SystemServices.getSettingsStore().log(
						LogType.REVERSING,
						"ENTER REVERSING  ===  CHECK TIMEOUT");
				Log.e("ImageDevice2","ENTER REVERSING CHECK TIMEOUT setReadyToReversing:  last readyToReversing  : "+readyToReversing+"    readyToReversing: "+readyToReversing+"   recersingBeforeChannel : "+recersingBeforeChannel+" chipid : "+chipId);
				reversingStartMs = Long.MAX_VALUE;
			}
			
			// The mode gets the accepted format and the param reflects whether any nonzero status
			// was read.
			ChipManager.getInstance().setChipMode(chipId, checking ? lastFormat : -1);
			ChipManager.getInstance().setChipParam(chipId, (checking && status!=0) ? 1 : 0);
			
			if (checking) {
				handler.postDelayed(this, checkInterval);
			}
		}
	}
	
	public abstract int getSignalState();
	public abstract void resetState();

	public boolean isReadyToReversing() {
		return readyToReversing;
	}
	
	public boolean isInputMode(int videoId) {
		return videoId == getInputMode();
	}
	
	// A new format is accepted only after it has been reported three times in a row
	public int debounce(int newValue) {
		// lastFormat is never assigned here, so the caller must store the returned value. Example:
		// with lastFormat 0, three calls with 2 return 0, 0, then 2.
		if (lastFormat != newValue) {
			if (newValue == pendingValue) {
				if (++debounceCount >= 3) {
					debounceCount = 0;
					return newValue;
				}
			} else {
				pendingValue = newValue;
				debounceCount = 1;
			}
			return lastFormat;
		} else {
			// Seeing the accepted format again resets the count, but pendingValue is kept.
			debounceCount = 0;
		}
		return newValue;
	}
	
	/**
	 * Produces [channel, open, extra...]. For channel 3, open 1 and extraChannels [5,7] the result
	 * is [3,1,5,7].
	 */
	public int[] buildChannelArray(int channel, int open) {
		final int filterNum = extraChannels.size();
		int[] result = new int[filterNum + 2];
		
		result[0] = channel;
		result[1] = open;
		if (filterNum > 0) {
			int index = 2;
			for (int id : extraChannels) {
				result[index++] = id;
			}
		}
		return result;
	}
	
	public String getDeviceName() {
		// The name is looked up by chipId in ChipManager rather than taken from labels.
		return ChipManager.getInstance().getChannelName(chipId);
	}
}
