/*
 * Drives a multi-input video decoder over I2C: it polls each camera input, decides whether the
 * views can be shown, and picks which register tables to load for the detected video format. A
 * periodic run() on handler H calls checkSignal(). That method selects each input by writing its
 * index to register 0x40, reads the status registers, and debounces presence and format per input
 * in sparse arrays. When front and rear agree on a new format, it reloads the tables through
 * flushNtscPal(). Power events (ACC or screen) post a delayed reset(), and setLoaded() publishes
 * the loaded state to a system property and a main-handler update. A reverse request switches to
 * the reverse channel and enters reverse view either when a full signal appears or after a
 * timeout.
 */
package module.video2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.util.Log;
import android.util.SparseIntArray;

import app.App;
import app.ObjApp;

import chip.HandlerChip;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.jni.ToolsJni;
import com.valdetra.ms.R;

import java.io.File;

import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.main.ModuleMain;

import util.I2c;
import util.ModuleCallbackList;
import util.TimeLock;
import util.Utils;
import util.log.LogType;
import util.log.Marker;

public class Chip2815 extends ImageDevice2{
	/**
	 * Number of consecutive paced no-signal checks in nosignalCheck before the chip is reset.
	 */
	static final int CHECK_CNT_MAX=5;
	/**
	 * Once fixCount reaches this, checkSignal stops calling nosignalCheck (unless the test file
	 * exists), so automatic resets stop after two rounds.
	 */
	static final int FIX_COUNT_MAX=2;
	/**
	 * Raw resources holding address/value pairs, parsed in radix 16 by flushNtscPal and chosen by
	 * format code.
	 */
	public static int initData720p4lane = R.raw.tp2815_mipi_4ch_720p4lane;
	public static int initData720p30Ahd = R.raw.tp2815_4ch_ahd_720p30;
    public static int initData720p30Tvi = R.raw.tp2815_4ch_tvi_720p30;
	public static int initData1080p30Ahd = R.raw.tp2815_4ch_1080p30_ahd;
	public static int initData1080p4lane = R.raw.tp2815_mipi_4ch_1080p4lane;
	public static int initDataNtsc = R.raw.tp2815_cvbs_ntsc;
	public static int initDataPal = R.raw.tp2815_cvbs_pal;
	public static String TAG="2815S";
	private static final int LOG_DELAY = 500;
	final boolean DEBUG = true;
	/**
	 * Read back by lastFormat in the constructor and in flushParams(), and written by flushNtscPal
	 * for any format other than -1.
	 */
	protected final String FORMAT_PROP_NAME = "persist.syu.camera360.format";
	/**
	 * A value of 1 (the default) selects the AHD table for format 3; otherwise the TVI one is
	 * used. For other formats it only changes the log text.
	 */
	protected final String AHD_PROP_NAME_360 = "persist.syu.ahd360";
	/**
	 * When this property is true, checkSignal judges signal and format from the front input alone.
	 */
	protected final String DEBUG_CAMERA = "sys.syu.debug.camera";

	/**
	 * Picture registers written by videoImageSet after the input has been selected through 0x40.
	 */
	private final int regBrightness = 0x10;
	private final int regColor = 0x12;
	private final int regContrast = 0x11;
	private boolean signalOn = false;

	/**
	 * Input indices written to register 0x40 so that the following reads and writes address that
	 * camera.
	 */
	protected final int rearCameraReg = 0x03;
	protected final int frontCameraReg = 0x02;
	protected final int rightCameraReg = 0x00;
	protected final int leftCameraReg = 0x01;

	private final SparseIntArray mSignals = new SparseIntArray();
	/**
	 * Two debounce counters per input, each kept in 0..4, packed into one int with Utils.make16Int
	 * and read back with Utils.byteIndex at positions 1 (color) and 0 (black and white).
	 */
	private final SparseIntArray signalCnts = new SparseIntArray();
	private final SparseIntArray tmpSignalCnts = new SparseIntArray();

	/**
	 * mFormats holds the last reported format per input, tmpFormats the candidate awaiting
	 * confirmation, and formatCnts how many consecutive reads matched that candidate.
	 */
	private final SparseIntArray mFormats = new SparseIntArray();
	private final SparseIntArray formatCnts = new SparseIntArray();
	private final SparseIntArray tmpFormats = new SparseIntArray();

	/**
	 * Becomes 2 when persist.syu.fourcamera2.truck is 2; then only the front and rear inputs are
	 * polled.
	 */
	private int cameraNum = 4;
	final int SIGNAL_TIMES_DELAY = 1000;
	/**
	 * signalLock paces nosignalCheck to once per SIGNAL_TIMES_DELAY. logLock1..4 throttle logging
	 * for input indices 0..3, and logLock is shared by the other logs.
	 */
	TimeLock signalLock = new TimeLock();
	TimeLock logLock = new TimeLock();
	TimeLock logLock1 = new TimeLock();
	TimeLock logLock2 = new TimeLock();
	TimeLock logLock3 = new TimeLock();
	TimeLock logLock4 = new TimeLock();

	/**
	 * signalLockCnt counts consecutive paced misses, and fixCount counts resets issued by
	 * nosignalCheck. mSignalOn is the last bitmask from checkSignal: front 1, rear 2, left 4,
	 * right 8.
	 */
	int signalLockCnt = 0;
	int fixCount = 0;
	int mSignalOn = 0;
	boolean isTest360 = false;
	Marker fixSignal = null;

	/**
	 * When true, run() reports mSignalOn instead of 0/1, reset() pushes the cleared mask, and
	 * register() answers cmd 69.
	 */
	private boolean enableMultiplexedSignal = false;

	Handler mH = null;
    /**
     * Reads configuration first, restores imagFormat from the persisted property, and starts the
     * readData poll on the main looper. Without independent power, ACC and screen-on notifications
     * drive power and resets; with independent power, neither notification is registered.
     */
    public Chip2815(int type,int chipId, I2c i2cDev, int slave, Handler handler) {
        super(type, chipId, i2cDev, slave, handler);
		int value = Utils.getPropForInt("persist.syu.fourcamera2.truck", 4);
		independentPower = Utils.getPropForBoolean("persist.syu.360_power.independent", false);
		if (value == 2) {
			cameraNum = 2;
		}

        this.type = type;
        this.videoId = 10;
        ntscPal = lastFormat();
		// mH is separate from H and runs only readData.
		mH = new Handler(Looper.getMainLooper());
		mH.post(readData);

		if(!independentPower){
			EventMain.NE_ACC_ON.addNotify(handleAcc, 1);
			EventMain.NE_SCREEN_ON.addNotify(handleScreenOn, 1);
		}
		// If this file exists, nosignalCheck keeps running even after fixCount has reached its
		// limit.
		isTest360 = new File("/sdcard/test_360").exists();
    }
    public Chip2815(int chipId, I2c i2cDev, int slave, Handler handler) {
		this(12, chipId, i2cDev, slave, handler);
    }




	@Override
	boolean setup() {
		if(!loaded){
			reset();
		}
		boolean b =  debug() || loaded;
		return b;
	}

	@Override
	public void in() {
		super.in();
		// Clearing the counters gives nosignalCheck a fresh set of reset rounds each time the
		// device is entered.
		signalLockCnt = 0;
		fixCount = 0;
	}

	@Override
	public void out() {
		// Cancels a pending power-on reset so that leaving does not reset the chip afterwards.
		if(H!=null){
			H.removeCallbacks(reset);
		}		
		super.out();
	}

	@Override	
	public void setLoaded(boolean loaded){
		// Without independent power, a load reported while power is off is forced to false.
		if(!independentPower){
			if(power == false){
				loaded = false;
			}
		}
		Log.e(TAG, " ========>>  setLoaded()  loaded: "+loaded + "  DataMain.sScreenOn = "+DataMain.sScreenOn);
		// Cancels a pending success announcement so a stale icInited cannot fire after a state
		// change.
		H.removeCallbacks(icInited);
		if(this.loaded!=loaded){
			this.loaded = loaded;
			// The property and update 137 are sent only on a real change. The loaded=true update
			// is delayed 800 ms through icInited and is sent only if the device is still loaded
			// then.
			Utils.writeSystemProperties("syu.imageic.inited", loaded?"1":"0");
			if(!loaded){
				HandlerMain.update(137, new int[]{loaded?1:0});
			}
		}
		if(loaded){
			H.postDelayed(icInited, 800);
		}
	}
	@Override
	public void stopCheck() {
		if (DataMain.sSleepWakeup == 0) {
			super.stopCheck();
		}
	}

	@Override
	int read(int addr) {
		return super.read(addr);
	}
	/**
	 * Posted 5 s after flushParams() starts a check. It stops polling unless a reverse request has
	 * arrived in the meantime.
	 */
	final Runnable stopCheckRun = new Runnable() {
		@Override
		public void run() {
			if (!readyToReversing) {
				stopCheck();
			}
		}
	};

	@Override
	public void run() {
		if(H!=null && detecting){
			H.removeCallbacks(this);
			int signal = checkSignal();
			boolean hasSignal = signal == 1;
			imageSignal=debug() ||  hasSignal;
			// check reversing
			if (imageSignal && isSupportReversing && readyToReversing
					&& requestReversingTime != Long.MAX_VALUE) {

				boolean hasSignal2;
				hasSignal2 = hasSignal;

				if (hasSignal2) {
					Log.e(TAG, "  001  ==========>>>    reversing    :   HandlerMain.backcar(1);  chipid : " + chipId);
					HandlerMain.backcar(1);
					ObjApp.getMsgView().msg(LogType.REVERSING,"ENTER REVERSING  ===  HAS SIGNAL");
					Log.e(TAG, "ENTER REVERSING HAS SIGNAL setReadyToReversing:  last readyToReversing  : " + readyToReversing
							+ "    readyToReversing: " + readyToReversing+"   recersingBeforeChannel : "+recersingBeforeChannel+" chipid : "+chipId);
					requestReversingTime = Long.MAX_VALUE;
				}
			}

			// check time out
			if (isSupportReversing && readyToReversing
					&& (SystemClock.elapsedRealtime() - requestReversingTime >= timeoutReversingDelay)) {
				imagFormat = -1;
				Log.e(TAG, "  imagFormat 002");
				flushParams();
				startCheck();
				Log.e(TAG, "   ==========>>>002    reversing    :   HandlerMain.backcar(1);  chipid : " + chipId);
				HandlerMain.backcar(1);
				ObjApp.getMsgView().msg(LogType.REVERSING,"ENTER REVERSING  ===  CHECK TIMEOUT");
				Log.e(TAG, "ENTER REVERSING CHECK TIMEOUT setReadyToReversing:  last readyToReversing  : " + readyToReversing
						+ "    readyToReversing: " + readyToReversing+"   recersingBeforeChannel : "+recersingBeforeChannel+" chipid : "+chipId);
				requestReversingTime = Long.MAX_VALUE;
			}

			DeviceManager.getManager().signalNtscPal(chipId, detecting?imagFormat:-1);
			// checkSignal returns only 0 or 1, so a nonzero value here means every polled input
			// has a debounced color signal.
			if (!enableMultiplexedSignal) {
				DeviceManager.getManager().signalOn(chipId, detecting && signal != 0 ? 1 : 0);
			} else {
				DeviceManager.getManager().signalOn(chipId, detecting ? mSignalOn : 0);
			}

			if (detecting) {
				H.postDelayed(this, DELAY);
			}
		}
	}

	@Override
	public void setReadyToReversing(boolean readyToReversing) {
		if (isSupportReversing) {
			Log.e(TAG, "setReadyToReversing:  last readyToReversing  : " + this.readyToReversing + "    readyToReversing: "
					+ readyToReversing);
		} else {
			Log.e(TAG, this + " isSupportReversing:  " + isSupportReversing);
		}

		if (!isSupportReversing || this.readyToReversing == readyToReversing) {
			return;
		}

		stopCheck();

		this.readyToReversing = readyToReversing;
		boolean ignoreReveringDelay = false;
		if (readyToReversing) {
			ignoreReveringDelay = SystemProperties.getBoolean("persist.lesc.video.ignore", false);
		}


		// Timeout is 3000 ms within 50 s of boot, otherwise 2000 ms, or 0 when the ignore property
		// is set while entering. Example: at elapsedRealtime 40000 it is 3000 whatever the
		// property says.
		timeoutReversingDelay = SystemClock.elapsedRealtime() > 50000 ? ignoreReveringDelay?0:2000 : 3000;
		// On leaving, main is told first and the video is closed unless the reverse channel is
		// current. After 150 ms, the channel shown before reversing is reopened if supported, and
		// polling resumes.
		if (!readyToReversing) {
			Log.e(TAG, "   ==========>>> 003    reversing    :   HandlerMain.backcar(0);  chipid : " + chipId);
			HandlerMain.backcar(0);
			if (!currentIsReverseId()) {
				closeVideo();
			}
			Log.e(TAG, "EXIT setReadyToReversing:  last readyToReversing  : " + this.readyToReversing + "    readyToReversing: "
					+ readyToReversing+"   recersingBeforeChannel : "+recersingBeforeChannel+" chipid : "+chipId);
			if (recersingBeforeChannel != 0) {
				Utils.sleep(150);
				if(mSupportVideoIds.contains(recersingBeforeChannel)){
					openVideo(recersingBeforeChannel);
				}	
				startCheck();
				recersingBeforeChannel = 0;
				requestReversingTime = Integer.MAX_VALUE;
			}
		} else {
			// On entering, the request time is stored for run()'s timeout check, and the display
			// then switches to the reverse channel.
			requestReversingTime = SystemClock.elapsedRealtime();
			syncReserving();
		}
	}



	@Override
	protected  void syncReserving() {

		Log.e(TAG,
				"   ==========>>>syncReservingk()    loaded : " + loaded +
						" readyToReversing: " + readyToReversing+" chip id = "+chipId + " type : "+type);
		if (isSupportReversing) {
			if (!loaded) {
				flushParams();
			}

			if (readyToReversing ) {
				if (!currentIsReverseId()) {
					recersingBeforeChannel = imagType;
					Log.e(TAG, "  closeVideo 000");
					stopCheck();
					closeVideo();
					openVideo(reverseId());
				}

				startCheck();
			}
		}
	}

	@Override
	protected boolean currentIsReverseId() {
		Log.e(TAG, "   ==========>>> reverseId() : "+reverseId() +" videoId : "+videoId+" chipid : "+chipId);
		return reverseId() == videoId;
	}

	@Override
	int checkSignal(){
		if(!loaded)return 0;
		if (DataMain.sSleepWakeup == 0) {
			stopCheck();
			return 0;
		}
		boolean debugCamera = Utils.getPropForBoolean(DEBUG_CAMERA, false);
		int signalOnCnt = 0;
		int flag = 0;

		boolean frontSo = false;
		int fsignal = 0;
		int lsignal = 0;
		int rsignal = 0;
		boolean leftSo = false;
		boolean rightSo = false;
		boolean rearSo = false;
		int rrsignal = 0;
		//检测HasSignal &  检测   imagFormat
		frontSo = signalOnCameraAt(frontCameraReg);
		fsignal = hasSignalOfCameraAt(frontCameraReg);
		if(fsignal == 1){
			flag |= 1;
		}
		if(frontSo){
			signalOnCnt++;
		}
		rearSo = signalOnCameraAt(rearCameraReg);
		rrsignal = hasSignalOfCameraAt(rearCameraReg);
		if(rrsignal == 1){
			flag |= 2;
		}
		if(rearSo){
			signalOnCnt++;
		}
		if(cameraNum > 2){
			leftSo = signalOnCameraAt(leftCameraReg);
			lsignal = hasSignalOfCameraAt(leftCameraReg);
			if(lsignal == 1){
				flag |= 4;
			}
			if(leftSo){
				signalOnCnt++;
			}

			rightSo = signalOnCameraAt(rightCameraReg);
			rsignal = hasSignalOfCameraAt(rightCameraReg);
			if(rsignal == 1){
				flag |= 8;
			}
			if(rightSo){
				signalOnCnt++;
			}
		}

		//  if at least half of the cameras have a signal, also check the signal format
		signalOn = signalOnCnt >= (cameraNum / 2);
		if (debugCamera) {
			signalOn = frontSo;
			flag = 1;
		}
		// A format is accepted only when the front and rear debounced formats agree; otherwise it
		// is -1 and nothing reloads.
		if(signalOn){
			int fformat = ntcsPalCameraAt(frontCameraReg);
			int rformat = ntcsPalCameraAt(rearCameraReg);
			int format = (rformat == fformat ? fformat : -1);
			if(debugCamera){
				format = fformat;
			}

			if(logLock.unlock(LOG_DELAY)){
				String msg = " checkSignal Signal signalOn :  " + signalOn;
				msg += " imagFormat :  " + imagFormat;
				msg += " format :  " + format;
				Log.e(TAG, msg);
			}
			// Tables are reloaded only for a known format that differs from the current one.
			// fixCount is cleared so that no-signal resets are allowed again.
			if (format != -1 && imagFormat != format) {
				// changed, sure and send
				imagFormat = format;
				fixCount = 0;
				Log.e(TAG, " record  channel :  " + imagType + " TO  imagFormat :  " + imagFormat);
				String msg = "  CHECK SIGNAL  SURE : imagType :  " + imagType + " last     imagFormat :  " + imagFormat
						+ "   imagFormat:" + format + " signalOn : " + signalOn + "     loaded  : " + loaded;
				Log.e(TAG, msg);
				flushNtscPal(format);
			}
		}
		boolean hasSignal = false;
		if (fsignal == 1 && rrsignal == 1) {
			if ((cameraNum == 2) || (lsignal == 1 && rsignal == 1)) {
				hasSignal = true;
			}
		}


		mSignalOn = flag;
		if (debugCamera) {
			hasSignal = fsignal == 1;
		}
		// On a full signal the Marker is created or cleared with 1. On loss a 0 is pushed, and
		// once resets are exhausted, isChanged() returning true sets fixCount to 1, which allows
		// one more reset round.
		if (hasSignal) {
			if(fixSignal == null){
				fixSignal = new Marker(1,120);
			}else{
				fixSignal.clear(1);
			}
		} else if (fixSignal != null) {
			fixSignal.push(0);
			if(fixCount>=FIX_COUNT_MAX){
				if(fixSignal.isChanged()){
					fixCount = 1;
					Log.e(TAG, "===============>> Fix Signal Error !! " + fixSignal);
				}
			}
		}
		// After FIX_COUNT_MAX resets, the no-signal path is skipped unless the test file exists.
		if (isTest360 || fixCount < FIX_COUNT_MAX) {
			nosignalCheck(hasSignal);
		}


		// Only this log resets logLock, so the format logs above and in ntcsPalCameraAt print
		// whenever LOG_DELAY has passed since this reset.
		if(logLock.unlock(LOG_DELAY)){
			logLock.reset();
			String msg = " checkSignal hasSignal front left right rear :  " + fsignal + "  "+lsignal +"  "+rsignal+"  "+rrsignal;
			msg += "   hasSignal: " + hasSignal;
			msg += " fixCount : " + fixCount;
			msg += " signalFlag: " + flag;
			msg += " imagFormat: " + imagFormat;
			Log.e(TAG, msg);
		}
		return hasSignal?1:0;
	}

	/**
	 * Publishes the format's frame size under four suffixes a..d, all with the same value. Nothing
	 * is written when no valid size is registered for the format. On chip type 12 the prefix
	 * depends on chipId.
	 */
	private void setProperty(int format) {
		Size size = mVideoSizes.get(format);
		if(size==null || !size.isValid()){
			return;
		}
		String mPropertyName = propertyPrefix();

		if(HandlerChip.isChip(12)){
			if (chipId == 0) {
				mPropertyName = "sys.fyt.main.vc_";
			} else {
				mPropertyName = "sys.fyt.sub.vc_";
			}
		}

		Utils.writeSystemProperties(mPropertyName + "a.w", "" + size.width);
		Utils.writeSystemProperties(mPropertyName + "a.h", "" + size.height);

		Utils.writeSystemProperties(mPropertyName + "b.w", "" + size.width);
		Utils.writeSystemProperties(mPropertyName + "b.h", "" + size.height);

		Utils.writeSystemProperties(mPropertyName + "c.w", "" + size.width);
		Utils.writeSystemProperties(mPropertyName + "c.h", "" + size.height);

		Utils.writeSystemProperties(mPropertyName + "d.w", "" + size.width);
		Utils.writeSystemProperties(mPropertyName + "d.h", "" + size.height);
	}
	/**
	 * Reads the format of whichever input is currently selected, without selecting one. For raw
	 * code 6, bit 2 of register 0x01 picks 0 or 1 (logged as NTSC and PAL in flushNtscPal); raw 7
	 * leaves -1. In debug mode it returns the current imagFormat.
	 */
	int ntcsPal(){
		if(!debug()){
			int signal = read(0x03), flag=(signal&7), ntcs = -1;
			// the low three bits of register 0x03 give the detected format
			switch (flag) {
			case 0:
				ntcs = 5;
				break;
			case 1:
				ntcs = 4;
				break;
			case 2:
				ntcs = 7;
				break;
			case 3:
				ntcs = 6;
				break;
			case 4:
				ntcs = 3;
				break;
			case 5:
				ntcs = 2;
				break;
			case 6:
				int value = read(0x01);
				int cvbstemp = ((value >> 2) & 1);
				if (cvbstemp == 0) {
					ntcs = 0;
				} else {
					ntcs = 1;
				}
				break;
			default: //7
				//uncertain video input
				break;
			}

			return ntscPalCheck(ntcs);
		}

		return imagFormat;
	}

	/**
	 * While the busy property is 1, the cached value is returned without touching I2C. Otherwise,
	 * bit 7 of 0x01 being clear means on, and a log is written only on a change.
	 */
	boolean signalOn(){
		int flag = Utils.getPropForInt("sys.fyt.cvbs.iic.busy", -1);
		if(flag == 1){
			return signalOn;
		}
		boolean signalOn;
		if(debug()){
			this.signalOn = true;
			signalOn = this.signalOn;
		}else{
			int signal  = read(0x01);
			signalOn = ((signal >> 7) & 1) == 0;
			if(this.signalOn!=signalOn){
				this.signalOn = signalOn;
				String msg = "";
				msg += "signalOn    =   "+this.signalOn;
				msg += String.format("    0x01 REG : %03X", signal);
				msg += "  imagType  = "+imagType;
				msg += "  imagFormat :  "+imagFormat;
				msg += "    hasSingnal:  "+signalOn;
				Log.e(TAG, msg);
			}
			signalOn = this.signalOn;
		}
		return signalOn;
	}
	/**
	 * Single-counter debounce: with bits 0x70 all set the counter jumps to max, and with 0x60 set
	 * it counts up. Otherwise a counter at max drops to 0 and a lower one steps down. It returns
	 * true at signalCntMax and logs on every call.
	 */
	boolean hasSignal(){
		if(!debug()){
			int signal  = read(0x01) &0xFF;
			if((signal&0x70)==0x70){
				signalCnt = signalCntMax;
			}else if((signal&0x60)==0x60){
				if(signalCnt<signalCntMax){
					signalCnt++;
				}
			}else if(signalCnt>0){
				if(signalCnt==signalCntMax){
					signalCnt = 0;
				}else if(signalCnt>0){
					signalCnt--;
				}
			}
				String msg = "  hasSignal()  SURE : imagType :  "+imagType+" last  imagFormat :  "+imagFormat +" tmp signalOn : "+signalOn
						+" checkCnt : "+signalCnt;
				msg += String.format("    0x01 REG : %03X   0x03 REG : %03X", signal, read(0x03));
				msg += " loaded:" + loaded;
				Log.e(TAG, msg);
			return signalCnt>=signalCntMax;
		}
		return true;
	}
	/**
	 * Selects the input, then decodes the format as ntcsPal does but debounced per input. Holding
	 * the i2c lock keeps the select and reads from interleaving with other code that locks it.
	 */
	int ntcsPalCameraAt(int index){
		if(!debug()){
			synchronized (i2c) {
				write(0x40, index&0xFF);
				int signal = read(0x03), flag = (signal & 7), ntcs = -1;
				// the low three bits of register 0x03 give the detected format
				switch (flag) {
				case 0:
					ntcs = 5;
					break;
				case 1:
					ntcs = 4;
					break;
				case 2:
					ntcs = 7;
					break;
				case 3:
					ntcs = 6;
					break;
				case 4:
					ntcs = 3;
					break;
				case 5:
					ntcs = 2;
					break;
				case 6:
					int value = read(0x01);
					int cvbstemp = ((value >> 2) & 1);
					if (cvbstemp == 0) {
						ntcs = 0;
					} else {
						ntcs = 1;
					}
					break;
				default: // 7
					// uncertain video input
					break;
				}

				int format = ntscPalCheckCameraAt(index, ntcs);
				int old = mFormats.get(index, -1);
				if (logLock.unlock(LOG_DELAY)) {
					String msg = String.format("index: %02X ntcsPal : %02X", index, signal);
					msg += "  flag = " + flag + " format : " + format;
					Log.e(TAG, msg);
				}
				if (format != old) {
					mFormats.put(index, format);
				}
				return format;
			}
		}

		return imagFormat;
	}

	/**
	 * A new value must be read four times in a row. Example: old 2, reads of 3 return 2, then
	 * imagFormat, then imagFormat, then 3 (counter 1, 2, 3, reset to 0). A read equal to old
	 * clears the count, and a different candidate restarts it at 1.
	 */
	public int ntscPalCheckCameraAt(int index, int ntsc) {
		int format = ntsc;
		int old = mFormats.get(index, -1);
		int tmp = tmpFormats.get(index, -1);
		int cnt = formatCnts.get(index, 0);
		if(old!=format){
			if(format == tmp){
				if(cnt<3){
					cnt++;
					format = imagFormat;
				}else{
					cnt = 0;
				}
			}else{
				cnt = 1;
				tmpFormats.put(index, format);
				format = old;
			}
		}else{
			cnt = 0;
		}
		formatCnts.put(index, cnt);
		return format;
	}
	/**
	 * Raw and undebounced: reports whether bit 7 of 0x01 is clear for the selected input.
	 */
	boolean signalOnCameraAt(int index){
		synchronized (i2c) {
			write(0x40, index&0xFF);
			int signal  = read(0x01);
			return  ((signal >> 7) & 1) == 0;
		}
	}
	/**
	 * With bits 0x70 all set, color rises and black and white falls; with 0x60 but not 0x10, the
	 * reverse happens. Otherwise any counter at 4 drops to 0 and the others step down. Example:
	 * four 0x70 reads from (0,0) give (4,0) and return 1, and a single dropout read then gives
	 * (0,0) and returns 0.
	 */
	int hasSignalOfCameraAt(int index){
		synchronized (i2c) {
			if(debug()){
				return 1;
			}
			write(0x40, index & 0xFF);
			int signal = read(0x01) & 0xFF;
			int cnt = signalCnts.get(index, 0), flag = 0;
			int colorCnt = Utils.byteIndex(cnt, 1);
			int blackWhiteCnt = Utils.byteIndex(cnt, 0);
			if ((signal & 0x70) == 0x70) {
				if (colorCnt < 4) {
					colorCnt++;
				}
				if (blackWhiteCnt > 0) {
					blackWhiteCnt--;
				}
			} else if ((signal & 0x60) == 0x60) {
				if (blackWhiteCnt < 4) {
					blackWhiteCnt++;
				}
				if (colorCnt > 0) {
					colorCnt--;
				}
			} else if (colorCnt > 0 || blackWhiteCnt > 0) {
				if (colorCnt == 4) {
					colorCnt = 0;
				} else if (colorCnt > 0) {
					colorCnt--;
				}
				if (blackWhiteCnt == 4) {
					blackWhiteCnt = 0;
				} else if (blackWhiteCnt > 0) {
					blackWhiteCnt--;
				}
			}
			signalCnts.put(index, Utils.make16Int(colorCnt, blackWhiteCnt));
			if (colorCnt >= 4 && blackWhiteCnt <= 0) {
				flag = 1;
			} else if (blackWhiteCnt >= 4 && colorCnt <= 0) {
				flag = -1;
			}


			// Each input index 0..3 has its own log throttle; other indices are not logged.
			TimeLock lock = null;
			switch (index) {
				case 0:
					lock = logLock1;
					break;
				case 1:
					lock = logLock2;
					break;
				case 2:
					lock = logLock3;
					break;
				case 3:
					lock = logLock4;
					break;
			}
			if (lock != null && lock.unlock(LOG_DELAY)) {
				lock.reset();
				String msg = "  hasSignalOfCameraAt()   index :" + index + " imagType :  " + imagType + " last  imagFormat :  " + imagFormat + " tmp signalOn : " + signalOn
						+ " colorCnt :  " + colorCnt + " blackWhiteCnt : " + blackWhiteCnt;
				msg += String.format("    0x01 REG : %03X   0x03 REG : %03X", signal, read(0x03));
				msg += " loaded:" + loaded;
				Log.e(TAG, msg);
			}
			return flag;
		}
	}
	/**
	 * Runs only while awake with MCU and ACC on. Once per second, a miss increments signalLockCnt,
	 * and the fifth miss resets the chip and raises fixCount to at most 2; any signal clears the
	 * count. With MCU or ACC off, the count is preset to 3, so two misses after power returns
	 * trigger a reset. Asleep, both counts clear.
	 */
	void nosignalCheck(boolean hasSignal){
		if (DataMain.sSleepWakeup == 1) { // wakeup
			if (DataMain.sMcuOn == 1 && DataMain.sAccOn == 1) {
				if (signalLock.unlock(SIGNAL_TIMES_DELAY)) {
					signalLock.reset();
					if (!hasSignal) {
						signalLockCnt++;
						if (signalLockCnt >= CHECK_CNT_MAX) {
							reset();
							if (fixCount < FIX_COUNT_MAX) {
								fixCount++;
							}
							signalLockCnt = 0;
						}
					} else {
						signalLockCnt = 0;
					}
				}
				
			} else {
				signalLockCnt = CHECK_CNT_MAX - 2;
				fixCount = 0;
			}
		}else{
			signalLockCnt = 0;
			fixCount = 0;
		}
	}
	/**
	 * Reacts only to changes of sAccOn. Power on posts a reset 600 ms later, replacing any pending
	 * one, and power off clears loaded at once.
	 */
	Runnable handleAcc = new Runnable() {
		int accOn = -1;
		@Override
		public void run() {
			if (accOn != DataMain.sAccOn) {
				accOn = DataMain.sAccOn;
				boolean power = accOn == 1;
				if (Chip2815.this.power != power) {
					Chip2815.this.power = power;
					H.removeCallbacks(reset);
					if (Chip2815.this.power) {
						if(H!=null){
							H.postDelayed(reset, 600);
						}	
					} else {
						setLoaded(false);
					}
				}
			}
		}
	};

	/**
	 * Same as handleAcc but driven by sScreenOn; both write the shared power field.
	 */
	Runnable handleScreenOn = new Runnable() {
		int screenOn = -1;
		@Override
		public void run() {
			if (screenOn != DataMain.sScreenOn) {
				screenOn = DataMain.sScreenOn;

				boolean power = screenOn == 1;
				if (Chip2815.this.power != power) {
					Chip2815.this.power = power;
					H.removeCallbacks(reset);
					if (Chip2815.this.power) {
						if(H!=null){
							H.postDelayed(reset, 600);
						}
					} else {
						setLoaded(false);
					}
				}
			}
		}
	};
	/**
	 * power holds the last ACC or screen state, and setLoaded uses it as a gate unless power is
	 * independent.
	 */
	boolean independentPower = false;
	boolean power = false;

	final Runnable reset = new Runnable() {
		
		@Override
		public void run() {
			reset();
		}
	};	

	/**
	 * Like handleAcc, but it needs both ACC and MCU on and keeps its own remembered state.
	 */
	final Runnable handleChipReset = new Runnable() {
		boolean on = false;
		@Override
		public void run() {
			Log.e(TAG, "==============================>> 2815 DataMain.sAccOn : "+DataMain.sAccOn  + " chipid : "+chipId);
			boolean on = DataMain.sAccOn == 1 && DataMain.sMcuOn == 1;
			if(this.on!=on){
				this.on = on;
				if(this.on){
					if(H!=null){
						H.postDelayed(reset, 600);
					}	
				}else{
					setLoaded(false);
				}
				
			}
		}
	};

	@Override	
	public void reset(){
		super.reset();
		mSignalOn = 0;
		if (enableMultiplexedSignal) {
			DeviceManager.getManager().signalOn(chipId, mSignalOn);
		}
		setReseted(false);
		Log.e(TAG, "==============================>> 2815 RESET Waiting onUEvent ");
		ToolsJni.cmd_33_reset_videoIc(chipId);
	}

	final Runnable icInited = new Runnable() {
		@Override
		public void run() {
			Log.e(TAG, " ========>>  flushParams  success!! ");
			if(loaded){
				HandlerMain.update(137, new int[]{1});
			}
		}
	};
	@Override
	public synchronized boolean flushNtscPal(int ntcsPal) {
		boolean result = false;
		if(i2cInvalid){
			return result;
		}
		if (ntcsPal != -1) {
			Utils.writeSystemProperties(FORMAT_PROP_NAME, "" + ntcsPal);
		}
		boolean ahd = Utils.getPropForInt(AHD_PROP_NAME_360, 1) == 1;
		Log.e(TAG, "flushNtscPal  ntcsPal: " + ntcsPal + "   i2cInvalid: " + i2cInvalid  + " ahd : "+ahd);
		switch (ntcsPal) {
		case 0:
			Log.e(TAG, "flushNtscPal  NOR_CVBS_NTSC");
			result = flushParams(Utils.parseIntArray(App.getInstance(), initDataNtsc, 16));
			break;
		case 1:
			Log.e(TAG, "flushNtscPal  NOR_CVBS_PAL");
			result = flushParams(Utils.parseIntArray(App.getInstance(), initDataPal, 16));
			break;
		case 13:
			Log.e(TAG, "flushNtscPal  NOR_AHD_DVD_NTSC");
			result = flushParams(Utils.parseIntArray(App.getInstance(), initData720p4lane, 16));
			break;
		case 2:
			Log.e(TAG, "flushNtscPal " + (ahd?"AHD_720P_25FPS":"TVI_720P_25FPS"));
			result = flushParams(Utils.parseIntArray(App.getInstance(),  initData720p4lane , 16));
			break;

		case 3:
			Log.e(TAG, "flushNtscPal " + (ahd?"AHD_720P_30FPS":"TVI_720P_30FPS"));
			result = flushParams(Utils.parseIntArray(App.getInstance(),  ahd?initData720p30Ahd:initData720p30Tvi , 16));
			break;
		case 6:
			Log.e(TAG, "flushNtscPal  TVI_1080P_25FPS");
			result = flushParams(Utils.parseIntArray(App.getInstance(),  initData1080p4lane , 16));
			break;
		case 7:
			Log.e(TAG, "flushNtscPal  TVI_1080P_30FPS");
			result = flushParams(Utils.parseIntArray(App.getInstance(),  initData1080p30Ahd , 16));
			break;

		default:
			Log.e(TAG, "flushNtscPal " + (ahd?"AHD_720P_25FPS":"TVI_720P_25FPS"));
			result = flushParams(Utils.parseIntArray(App.getInstance(),  initData720p4lane , 16));
			break;
		}
		if (result && lisenter != null) {
			lisenter.onFlush(this, ntcsPal);
		}
		if (result) {
			setProperty(ntcsPal);
			signalLockCnt = 0;
			EventMain.NE_VIDEO_FORMAT.onNotify(ntcsPal);
		}
		return result;
	}	
	@Override
	public boolean flushParams( int[] data) {
		if(data == null || data.length < 2){
			throw new RuntimeException("flushParams  data is NULL  or  data  size < 2 !!!! ");
		}
		Log.e(TAG, "flushParams =============>> i2cInvalid : "+i2cInvalid);
		if(!i2cInvalid){
			synchronized (i2c) {
				boolean result = true;
				int addr, param;

				int length = data.length / 2;
				Log.e(TAG, "flushParams  START  data  length = " + data.length);
				for (int i = 0; i < length; i++) {
					addr = data[i * 2];
					param = data[i * 2 + 1];
					int ret = write(addr, param);
					result = ret >= 0;
					Log.e(TAG, String.format("[ %02X,  %02X]", addr, param) + "  result : " + result + " ret : " + ret);
					if (!result) {
						break;
					}
				}
				if (result) {
					int ret = write(0x40, 3);
					result = ret >= 0;
				}
				Log.e(TAG, "flushParams  END  data  length = " + data.length + " result:" + result +" imagFormat: "+imagFormat);
				return result;
			}
		}else{
			return false;
		}
	}
	@Override
	public synchronized void openVideo(int channel) {
		super.openVideo(channel);
		Log.e(TAG, "==============>>  openVideo  channel: " + channel);
		if (imagType != channel) {
			imagType = channel;
		}

		if(!loaded){
			flushParams();
		}

	}

	@Override
	public void videoImageSet(int videoId, int brightness, int color,
			int contrast) {
		if(!debug()
				&& !i2cInvalid
				&& loaded){
			synchronized (i2c) {
				write(0x40, videoId&0xFF);
				write(regBrightness, brightness&0xFF);
				write(regContrast, contrast&0xFF);
				write(regColor, color&0xFF);
			}	
		}
	}	


	


	@Override
	public int write(int slave, int addr,int param){
		return super.write(slave, addr, param);
	}


	/**
	 * Loads the tables of the remembered format (imagedevice.Camera360Controller.resetState in the
	 * other generation): on failure the format is cleared so the next check loads again; on success
	 * the current channel is reopened if it is not the reverse one, and checking starts while the
	 * reverse request is pending, stopping after 5 s unless reversing started.
	 */
	@Override
	void flushParams() {
		if (debug()) {
			return;
		}
		imageSignal = true;
		// lastFormat overwrites imagFormat from the property, so a -1 set by a caller does not
		// reach flushNtscPal.
		lastFormat();
		setLoaded(flushNtscPal(imagFormat));
		if (!loaded) {
			Log.e(TAG, " ========>>  flushParams  error " + imagFormat + " loaded:" + loaded);
			imagFormat = -1;
			return;
		}
		if (!currentIsReverseId()) {
			int video = imagType;
			// A channel of 0 means nothing is open; otherwise the channel is reopened after the
			// tables changed.
			if (video != 0) {
				closeVideo();
				openVideo(video);
			}
		}
		syncReserving();
		if (loaded && !readyToReversing && DataMain.sSleepWakeup == 1) {
			startCheck();
			Log.e(TAG, " ========>>  flushParams  check Start");
			H.postDelayed(stopCheckRun, 5000);
		}
	}

	/**
	 * Accepts only 2, 3, 6 or 7; any other value yields 2. Example: a stored 0 becomes 2.
	 */
	private int lastFormat(){
		imagFormat = Utils.getPropForInt(FORMAT_PROP_NAME, 2);
		if(imagFormat!= 2
				&& imagFormat!= 6
				&& imagFormat!= 7
				&& imagFormat!= 3){
			imagFormat = 2;
		}
		return imagFormat;
	}

	@Override
	public void closeVideo() {
		super.closeVideo();
		// 10 is also the id videoChannel substitutes for 0.
		imagType = 10;
	}

	@Override
	public int getImageChannel(int videoId) {
		return 0;
	}

	@Override
	void videoChannel(int videoId, int what) {
		super.videoChannel((videoId==0?10:videoId), what);
	}

	public void setEnableMultiplexedSignal(boolean enable) {
		this.enableMultiplexedSignal = enable;
	}

	public boolean isEnableMultiplexedSignal() {
		return this.enableMultiplexedSignal;
	}

	@Override
	public boolean register(int cmd, IModuleCallback callback) {
		ModuleCallbackList callbackList = ModuleMain.getInstance().getCallbackList();
		if (enableMultiplexedSignal && cmd == 69) {
			Log.e("Signal",
					"   ==========>>>2815S register()  " + callback + "  chipId : " + chipId + " videoId: " + videoId +
							" imageSignal: "+imageSignal +" mSignalOn: "+mSignalOn);
			if (callbackList != null) {
				callbackList.updateForCallBack(callback, cmd, new int[]{mSignalOn, videoId});
			}
			return true;
		}
		return false;
	}


	@Override
	public void startCheck() {
		if (!detecting) {
			super.startCheck();
		}
	}

	/**
	 * Reschedules itself every 2 s on the main looper. When img.read is true, it clears the
	 * property and logs, for each address in the 720p 4-lane table, the chip's value. Entries for
	 * 0x40 are written so input selection follows the table, and 0xFF entries are logged without a
	 * read.
	 */
	Runnable readData = new Runnable() {
		@Override
		public void run() {
			mH.removeCallbacks(this);
			mH.postDelayed(this, 2000);
			boolean read = Utils.getPropForBoolean("img.read", false);
			if (read) {
				Utils.writeSystemProperties("img.read", "false");
				int[] data = Utils.parseIntArray(App.getInstance(), initData720p4lane, 16);
				Log.e(TAG, "==========>>> READ IIC DATA:");
				for (int i = 0, length = data.length / 2; i < length; i++) {
					int addr = data[i * 2] & 0xFF;
					int param = data[i * 2 + 1];
					int value;
					if (addr == 0x40) {
						write(addr, param);
						value = param;
					} else if (addr == 0xFF) {
						value = param;
					} else {
						value = read(addr);
					}
					Log.e(TAG, String.format("[%02X - %02X]", addr , value));
				}
			}
		}
	};
}
