/*
 * Base for I2C video decoder devices that switch to the reverse camera and poll a reverse signal
 * on an Android Handler. start opens the I2C bus, unless ignoreI2c is set, and retries the
 * subclass's isConnected probe until loaded; stop cancels that and closes the bus.
 * setReadyToReversing(true) records a start time and opens the reverse channel through
 * syncReversing. The polling run loop reads readReverseSignal and reports back-car state, image
 * format and signal presence to MainControl. Leaving reverse closes the channel and reopens the
 * one shown before. These paths share the fields without a common lock; only openVideo2 and
 * readSignal synchronize.
 */
package app.lorbetec;

import android.graphics.Paint;
import android.os.Handler;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.util.Log;

import app.core.SystemServices;
import app.core.ThreadUtil;

import app.settings.DataState;
import app.settings.MainControl;

import app.util.I2cDevice;

import app.util.SystemUtil;

import util.log.LogType;

public abstract class ImageDevice extends VideoChipBase implements Runnable {
	
	public final boolean supported = true;
	public Handler handler;
	
	/**
	 * Last accepted image format, where -1 means none; run publishes it to MainControl.
	 */
	public int prevFormat = -1;
	public int candidate = -1;
	/**
	 * Delay in ms between polls of the run loop.
	 */
	public int pollInterval = 40;
	public final int warmupDelay = 200;
	/**
	 * Channel returned by getChannel, used as the reverse camera channel by syncReversing and the
	 * mirror settings.
	 */
	public int channel = 1;
	/**
	 * Channel shown before reversing, reopened when reversing ends; 0 means none.
	 */
	public int savedChannel = 0;
	public String i2cDev;
	public int i2cAddress;
	/**
	 * Channel currently open, or 0 when closed.
	 */
	public int lastChannel = 0;
	public boolean loaded = false;
	/**
	 * True while the run loop should keep rescheduling itself; it is volatile because it is read
	 * in posted tasks.
	 */
	public volatile boolean checked = false;
	public boolean readyToReverse = false;
	public boolean ignoreI2c = false;
	public boolean reversingFlag = false;
	public int spare = 0;
	/**
	 * Time reverse was requested, in elapsedRealtime ms. Long.MAX_VALUE means no pending request,
	 * which keeps now minus reverseStart negative in run.
	 */
	public long reverseStart = Long.MAX_VALUE;
	public int stableCount = 0;
	/**
	 * How long run waits for a reverse signal before forcing reverse mode; setReadyToReversing
	 * sets it to 0 or 2000.
	 */
	public int timeoutMs = 2000;
	/**
	 * True while the bus is unusable; register access then returns -1.
	 */
	public boolean i2cInvalid = true;
	public I2cDevice i2c;
	
	/**
	 * Returns the held device only if it is an ImageDevice, otherwise null.
	 */
	public static ImageDevice current() {
		VideoChipBase base = DeviceHolder.current;
		return base != null && base instanceof ImageDevice ? (ImageDevice) base : null;
	}
	
	/**
	 * Probes the device, then retries every 1200 ms on the handler until loaded becomes true.
	 */
	public final Runnable initRunnable = new Runnable() {
	    @Override
	    public void run() {
	        Log.e("chip", "========================>>  ImageDevice init setup ");
	        setInited(isConnected());
	        if (handler != null) {
	            handler.removeCallbacks(this);
	            if (!loaded) {
	                handler.postDelayed(this, 1200);
	            }
	        }
	    }
	};
	
	/**
	 * Removing pending callbacks first keeps a single scheduled run, which fires after
	 * pollInterval ms.
	 */
	public void startCheck() {
		if(handler == null)
			return;
			checked = true;
			Log.e("chip", "   ==========>>>    startCheck    device.startCheck() ");
			handler.removeCallbacks(this);
			handler.postDelayed(this, pollInterval);
	}
	public void stopCheck() {
		if(handler == null)
			return;
		checked = false;
		Log.e("chip", "   ==========>>>    stopCheck    device.stopCheck() ");
		handler.removeCallbacks(this);
	}
	public void syncReversing() {
		Log.e("chip","   ==========>>>syncReservingk()    loaded : " + loaded + " readyToReversing: " + readyToReverse );
		if(!loaded)
			initDevice();
		if(!readyToReverse)
			return;
		// When coming from another channel, it is saved so leaving reverse can restore it, and it
		// is closed first.
		if(lastChannel != getChannel()) {
			savedChannel = lastChannel;
			Log.e("V2850","  closeVideo 000");
		    stopCheck();
		    closeVideo2();
		}
		// Short pause before the reverse channel is opened.
		SystemUtil.sleep(100);
		openVideo2(getChannel());
		startCheck();
    }
    /**
     * Called from the constructor before handler is assigned and before subclass field
     * initializers run.
     */
    public void onInit() { }
    @Override
    public void start() {
        super.start();
        Log.e("chip", "========================>>  in()" + "   loaded : " + loaded +" ignoreI2c: " + ignoreI2c);
        if((!ignoreI2c) ) {
            // Blocks the caller and retries every 80 ms until the bus opens, with no limit on
            // attempts.
            while (i2c.openDevice(i2cDev) < 0) {
    			ThreadUtil.sleep(80);
    		}
    		if(i2c.getFd() < 0) {
    			Log.e("chip", "========================>>  in()" + "   i2c.open(i2cDev) : " + i2c + " open failed！！！");
    			SystemServices.getAppStateStore().showMessage(0, "i2c error", 
    					getClass().getSimpleName() + "I2C OPEN ERROR!!!", Paint.Align.CENTER, 50, -1, 60, 2147483392);
    		}
            i2cInvalid = i2c.getFd() < 0;
            Log.e("chip", "========================>>  in() "  + " END" + " i2cInvalid : " + i2cInvalid);
        }
    	// A device that is already loaded skips the probe.
    	if (loaded) {
			return;
		}
    	if (handler != null) {
    		handler.removeCallbacks(initRunnable);
    		handler.post(initRunnable);
    	}
    	else {
			// Without a handler the probe runs once on the calling thread, with no retry.
			initRunnable.run();
		}		
    }

    public void onExit() {
    }

    @Override
    public void stop() {
        if (handler != null)
            handler.removeCallbacks(initRunnable);
        stopCheck();
        // Pending init retries and the poll loop are cancelled. The teardown below runs only after a successful
        // init.
        if (!loaded) {
            return;
        }
        setInited(false);
        lastChannel = 0;
        if(!ignoreI2c)
        	i2c.close();
        i2cInvalid = true;
        Log.e("chip", "========================>>  out()  loaded: " + loaded);
        super.stop();
    }
    
    public boolean isVideoDebug () {
    	return SystemProperties.getBoolean("sys.fyt.video.debug", false);
    }
    
	public boolean isReadyToReverse() {
		return readyToReverse ;
	}
	public ImageDevice(String i2c, int addr, Handler handler) {
		this(handler);
		ignoreI2c = false;
		this.i2c = new I2cDevice();
		i2cDev = i2c;
		i2cAddress = addr;			
	}
	
	public ImageDevice(Handler handler) {
		onInit();
		this.handler = handler;
		ignoreI2c = true;		
	}
	
	// A changed value is only accepted after it has been read three times in a row.
	public int filterChannel(int c) {
		// Starting from prevFormat -1 and candidate -1, three reads of 5 return -1, -1, then 5:
		// stableCount reaches 3 and resets. Any other value in between restarts the count at 1.
		// prevFormat itself is not updated here.
		if (prevFormat != c) {
			if (c == candidate) {
				if (++stableCount < 3) {
					c = prevFormat;
				} else {
					stableCount = 0;
				}
			} else {
				candidate = c;
				stableCount = 1;
				c = prevFormat;
			}
		} else {
			stableCount = 0;
		}
		return c;
	}
	
	public void restart() {
		reset();
	}
	/**
	 * Only doClose true clears the open channel and format and runs device init again; with false,
	 * as reset and restart pass, nothing happens.
	 */
	public void resetState(boolean doClose) {
		if(doClose) {
		    lastChannel = 0;
		    prevFormat = -1;
		    initDevice();
		}
	}
	
	@Override
	public void closeVideo2() {
		// In debug mode only the channel bookkeeping is cleared; properties and MainControl are
		// left alone.
		if(isVideoDebug()) {
			lastChannel = 0;
			return;
		}
		reversingFlag = false;
		// Mirroring is switched off only when the channel being closed is the reverse channel.
		if(lastChannel == getChannel()) {
		    SystemUtil.setSystemProperty("sys.fyt.cvbs.mirror", "0");			
		    SystemUtil.setSystemProperty("persist.lsec.cvbs.mirror", "0");
		}
		lastChannel = 0;
		MainControl.setImageFormat(-1);
		MainControl.setSignalDetected(0);
	    MainControl.setVideoChannel(0, 0);
	}
	
	@Override
	public synchronized void openVideo2(int videoChannel) {
		// Channel 0 means closed and is ignored.
		if (videoChannel == 0) {
			return;
		}
		super.openVideo2(videoChannel);
		if (!loaded) {
			Log.e(this.getClass().getSimpleName(), "==============>>  openVideo  init");
			initDevice();
		}
		String v = "0";
		// Mirroring is turned on only for the reverse channel, and only when DataState.mirrorMode
		// is nonzero.
		if(DataState.mirrorMode != 0)
		    v = videoChannel == getChannel() ? "1" : "0";
		SystemUtil.setSystemProperty("sys.fyt.cvbs.mirror", v);			
		SystemUtil.setSystemProperty("persist.lsec.cvbs.mirror", v);
		lastChannel = videoChannel;
		ThreadUtil.sleep(20);
		Log.e("chip", "   ==========>>>   open videoChannel: " + videoChannel);
		MainControl.setVideoChannel(videoChannel, 1);
	}

	@Override
	public void run() {
		// A stopped loop returns without rescheduling.
		if (handler == null || !checked) {
			return;
		}
		handler.removeCallbacks(this);
		int sig = readReverseSignal();
		boolean v = sig == 1;
		// Acts on changes of the signal, or on every poll in debug mode. A rise to 1 while a
		// reverse request is pending enters reverse once and clears the request.
		if(isVideoDebug() || (reversingFlag != v)) {
			reversingFlag = v;
			if(readyToReverse && reverseStart != Long.MAX_VALUE && v) {
				Log.e("chip","  001  ==========>>>    reversing    :   HandlerMain.backcar(1); ");
				MainControl.setBackCar(1);
				SystemServices.getSettingsStore().log(LogType.REVERSING, "ENTER REVERSING  ===  HAS SIGNAL");
				Log.e("chip","ENTER REVERSING" + " HAS SIGNAL" + " setReadyToReversing: " +  " last readyToReversing  : "+ readyToReverse + "    readyToReversing: " + readyToReverse + "   recersingBeforeChannel : " + savedChannel );
				reverseStart = Long.MAX_VALUE;
			}
		}
		long now = SystemClock.elapsedRealtime();
		// Fallback when no signal comes in time. For example, with a request at 10000 ms and
		// timeoutMs 2000, the first poll at or after 12000 ms runs init again and enters reverse
		// anyway.
		if(readyToReverse && now - reverseStart >= timeoutMs) {
			prevFormat = -1;
			Log.e("V2850","  imagFormat 002");
			initDevice();
			Log.e("chip","   ==========>>>002    reversing    :   HandlerMain.backcar(1); ");
			MainControl.setBackCar(1);
			SystemServices.getSettingsStore().log(LogType.REVERSING, "ENTER REVERSING  ===  CHECK TIMEOUT");
			Log.e("chip","ENTER REVERSING" + " CHECK TIMEOUT" + " setReadyToReversing: " +  " last readyToReversing  : "+ readyToReverse + "    readyToReversing: " + readyToReverse + "   recersingBeforeChannel : " + savedChannel );
			reverseStart = Long.MAX_VALUE;
		}
		// When checked is false, format -1 and signal 0 are reported.
		MainControl.setImageFormat(checked ? prevFormat : -1);
		MainControl.setSignalDetected(!checked || sig == 0 ? 0 : 1);
		if (checked) {
			handler.postDelayed(this, pollInterval);
		}
	}
	
	public int readValue(int index, int value) {
		return readValueAt(i2cAddress, index, value);
	}
	
	/**
	 * Sends value to register index at address through writeRegs and returns that call's result.
	 * It returns 1 in debug mode and -1 when the bus is unavailable.
	 */
	public int readValueAt(int address, int index, int value) {
		if(isVideoDebug())
		    return 1;
		if(i2c != null && !i2cInvalid) {
			return i2c.writeRegs(address, 
					new int[] {index}, 
					value);
		}
		return -1;
	}
	
	public abstract void initDevice();
	public abstract boolean isConnected();
	public abstract int readReverseSignal();
	
	/**
	 * Returns the register byte as 0 to 255. It returns 1 in debug mode, and -1 when the bus is
	 * unavailable or nothing was read. Locking on i2c keeps these reads from overlapping.
	 */
	public int readSignal(int index) {
		if(isVideoDebug())
		    return 1;
		if (i2c == null)
			return -1;
		synchronized (i2c) {
			if(i2c == null || i2cInvalid)
				return -1;
			int[] recv = i2c.readRegs(1, i2cAddress, false, index);
			return recv == null || recv.length == 0 ? -1 : 0xff & recv[0];			
		}
			
	}
	public void reset() {
        resetState(false);
    }
	public int getChannel() {
		return channel;
	}
	
	/**
	 * Writes into the shared DataState.signalValues array; index must lie within its bounds.
	 */
	public void setSignal(int index, int value) {
		DataState.signalValues[index] = value;
	}
	/**
	 * Publishes each change of loaded to the syu.imageic.inited property as 1 or 0.
	 */
	public void setInited(boolean yes) {
		if(loaded != yes) {
			loaded = yes;
		    SystemUtil.setSystemProperty("syu.imageic.inited", yes ? "1" : "0");
		}
	}
	/**
	 * Polling stops for the switch. Entering reverse starts the timeout clock and opens the
	 * reverse channel; leaving clears back-car and restores the earlier channel.
	 */
	public void setReadyToReversing(boolean ready) {
		Log.e("chip","setReadyToReversing: " +  " last readyToReversing  : "+ readyToReverse + "    readyToReversing: " + ready );
		if(readyToReverse != ready) {
			stopCheck();
			readyToReverse = ready;
			// When persist.lesc.video.ignore is set, the timeout is 0, so the first poll enters
			// reverse without waiting for a signal.
			timeoutMs = ready && SystemProperties.getBoolean("persist.lesc.video.ignore", false) ? 
					0 : 2000;
			if(!ready) {
				Log.e("chip","   ==========>>> 003    reversing    :   HandlerMain.backcar(0); ");
				MainControl.setBackCar(0);
				closeVideo2();
				// With no saved channel, DataState.lastMode is used when it is nonzero.
				if(savedChannel == 0) {
					int lastMode = DataState.lastMode;
					if(lastMode != 0) 
						savedChannel = lastMode;
				}
				Log.e("chip","EXIT setReadyToReversing: " +  " last readyToReversing  : "+ readyToReverse + "    readyToReversing: " + ready + "   recersingBeforeChannel : " + savedChannel );
				if(savedChannel != 0) {
					SystemUtil.sleep(150);
					openVideo2(savedChannel);
					startCheck();
					savedChannel = 0;
					reverseStart = Integer.MAX_VALUE;
				}
			} else {			    
			    reverseStart = SystemClock.elapsedRealtime();
			    syncReversing();
			}			
		}
	} 
	
}
