/*
 * Base for video decoder chips on an I2C bus that polls the input signal on a Handler and manages
 * switching into and out of the reversing camera channel. in() opens the bus with retries and
 * posts init, which calls the subclass setup() and reposts itself every 1200 ms until it succeeds;
 * out() cancels that and, once loaded, closes the bus. startCheck() makes run() repeat every DELAY
 * ms, calling checkSignal() and reporting format and signal to HandlerMain.
 * setReadyToReversing(true) stamps a request time and opens the reverse channel, and run() then
 * calls backcar(1) when a signal appears or the timeout passes; setReadyToReversing(false) reopens
 * the channel saved beforehand.
 */
package module.video;

import android.graphics.Paint;
import android.os.Handler;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.util.Log;

import app.ObjApp;
import app.ToolkitApp;

import module.main.DataMain;
import module.main.HandlerMain;

import util.I2c;
import util.Utils;
import util.log.LogType;

public abstract class ImageDevice extends VideoBase implements Runnable {
    /**
     * Number of consecutive equal readings ntscPalCheck needs before it accepts a new format.
     */
    static final int CHECK_COUNT_MAX = 3;
    static final int DEFAULT_TIMEOUT = 2000;
    static final int SIGNAL_CHECK_COUNT_MAX = 4;
    final boolean DEBUG = true;
    /**
     * Polling period in ms between run() ticks.
     */
    protected int DELAY = 40;
    /**
     * init retries after LOAD_DELAY + 1000, so 1200 ms.
     */
    private final int LOAD_DELAY = 200;

    /**
     * System property set to "1" or "0" by setLoaded.
     */
    public static final String INITED_RESULT = "syu.imageic.inited";
    /**
     * Channel currently open; 0 means closed.
     */
    public int imagType;
    int id;
    /**
     * Accepted video format; -1 means unknown.
     */
    public int imagFormat;
    Handler H;
    String i2cDev;
    I2c i2c;
    int slave;
    boolean ignoreI2c;
    boolean i2cInvalid;
    /**
     * Candidate format that ntscPalCheck is counting toward acceptance.
     */
    int imagFmtTmp;
    /**
     * While true, run() keeps reposting itself; stopCheck clears it to end the loop.
     */
    volatile boolean detecting;
    boolean readyToReversing;
    /**
     * Channel to reopen when reversing ends; 0 means none saved.
     */
    int recersingBeforeChannel;
    int ntscPalCheckCnt;
    boolean imageSignal;
    /**
     * elapsedRealtime of the pending reversing request; Long.MAX_VALUE means none, which keeps the
     * timeout difference in run() negative.
     */
    long requestReversingTime;
    boolean loaded;
    int timeoutReversingDelay;
    protected int reverseId;
    int signalCnt;

    public static ImageDevice getDevice() {
        return (DataVideo.sVideo != null && DataVideo.sVideo instanceof ImageDevice) ? (ImageDevice) DataVideo.sVideo : null;
    }

    /**
     * Variant without I2C: ignoreI2c ends up true. defChannel() runs before H is assigned, so an
     * override sees H as null.
     */
    public ImageDevice(Handler h) {
        reverseId = 1;
        imagType = 0;
        imagFormat = -1;
        imagFmtTmp = -1;
        detecting = false;
        loaded=false;
        timeoutReversingDelay = DEFAULT_TIMEOUT;
        ignoreI2c = false;
        i2cInvalid = true;
        readyToReversing = false;
        imageSignal = false;
        recersingBeforeChannel = 0;
        requestReversingTime = Long.MAX_VALUE;
        ntscPalCheckCnt = 0;
        signalCnt = 0;
        defChannel();

        H = h;
        ignoreI2c = true;
    }

    @Override
    public void in() {
        super.in();
        Log.e("chip", "========================>>  in()   loaded : "+loaded+" ignoreI2c: "+ignoreI2c) ;
        if (!ignoreI2c) {
            int i = 0;
            // open() is evaluated before the counter test, so this makes up to 11 open attempts
            // with ten 80 ms sleeps between them.
            for (;i2c.open(i2cDev) < 0 && i < 10; i++) {
                ToolkitApp.threadSleep(80);
            }
            if (i2c.getFd() < 0) {
                Log.e("chip", "========================>>  in()   i2c.open(i2cDev) : "+ i2c +" open failed！！！");
                ObjApp.getInfoView().pushInfo(
                        0,
                        "i2c error",
                        new StringBuilder(String.valueOf(getClass()
                                .getSimpleName())).append("I2C OPEN ERROR!!!")
                                .toString(), Paint.Align.CENTER, 50,
                        -1, 60, 2147483392
                );
            }

            // Later reads and writes return -1 while this is true.
            i2cInvalid = i2c.getFd() < 0 ? true : false ;

            Log.e("chip", "========================>>  in()  END i2cInvalid : "+ i2cInvalid) ;
        }
        if (!loaded) {
            
            // Removing first keeps a single pending init; without a handler setup runs once on the
            // calling thread with no retry.
            if (H != null) {
                H.removeCallbacks(init);
                H.post(init);
            } else {
                init.run();
            }
        }
    }
    @Override
    public void out() {
        // Cancels pending init and polling even when not loaded; the teardown and super.out()
        // below run only if setup had succeeded.
        if (H != null) {
            H.removeCallbacks(init);
        }
        stopCheck();
        if (loaded) {
            setLoaded(false);
            imagType = 0;
            if (!ignoreI2c) {
                i2c.close();
            }
            i2cInvalid = true;
            Log.e("chip", "========================>>  out()  loaded: "+loaded);
            super.out();
        }
    }

    /**
     * this(h) sets ignoreI2c to true, so it is switched back here to make in() open the bus.
     */
    public ImageDevice(String dev, int addrIn, Handler h) {
        this(h);

        ignoreI2c = false;
        i2c = new I2c();
        i2cDev = dev;
        slave = addrIn;
    }

    public void startCheck() {
        if (H != null) {
            detecting = true;
            Log.e("chip", "   ==========>>>    startCheck    device.startCheck() ");
            // Removing before posting guarantees at most one pending tick per handler.
            H.removeCallbacks(this);
            H.postDelayed(this, DELAY);
        }
    }

    public void stopCheck() {
        if (H != null) {
            detecting = false;
            Log.e("chip", "   ==========>>>    stopCheck    device.stopCheck() ");
            H.removeCallbacks(this);
        }
    }

    @Override
    public void run() {
        if ((H != null) && (detecting)) {
            H.removeCallbacks(this);
            int sig = checkSignal();
            boolean signalOn = sig == 1;
            if ((debug()) || (imageSignal != signalOn)) {
                imageSignal = signalOn;
                // Fires backcar(1) once per request: resetting requestReversingTime makes both
                // this test and the timeout test fail on later ticks.
                if ((readyToReversing) &&
                        (this.requestReversingTime != Long.MAX_VALUE) &&
                        (imageSignal)) {
                    Log.e("chip", "  001  ==========>>>    reversing    :   HandlerMain.backcar(1); ");
                    HandlerMain.backcar(1);
                    ObjApp.getMsgView().msg(LogType.REVERSING, "ENTER REVERSING  ===  HAS SIGNAL");


                    Log.e("chip","ENTER REVERSING HAS SIGNAL setReadyToReversing:  last readyToReversing  : "+readyToReversing
                            +"    readyToReversing: "+readyToReversing+"   recersingBeforeChannel : "+recersingBeforeChannel);

                    this.requestReversingTime = Long.MAX_VALUE;
                }
            }

            // 超时后无论是否有信号都进入倒车
            if ((readyToReversing) && (SystemClock.elapsedRealtime() - this.requestReversingTime >= this.timeoutReversingDelay)) {
                // Example: request at 10000 ms with the 2000 ms default forces reversing on the
                // first tick at or after 12000 ms; with the ignore property set the delay is 0, so
                // the next tick forces it. The format is reset because no signal was confirmed.
                imagFormat = -1;
                Log.e("V2850", "  imagFormat 002");

                flushParams();
                Log.e("chip", "   ==========>>>002    reversing    :   HandlerMain.backcar(1); ");
                HandlerMain.backcar(1);
                ObjApp.getMsgView().msg(LogType.REVERSING, "ENTER REVERSING  ===  CHECK TIMEOUT");


                Log.e("chip","ENTER REVERSING CHECK TIMEOUT setReadyToReversing:  last readyToReversing  : "+readyToReversing
                        +"    readyToReversing: "+readyToReversing+"   recersingBeforeChannel : "+recersingBeforeChannel);
                this.requestReversingTime = Long.MAX_VALUE;
            }
            // When detecting is false the format is reported as -1 and the signal as 0.
            HandlerMain.signalNtscPal(detecting ? imagFormat : -1);
            HandlerMain.signalOn((detecting) && (sig != 0) ? 1 : 0);

            //循环
            if (detecting) {
                H.postDelayed(this, DELAY);
            }
        }
    }

    /**
     * Subclass reads the chip; 1 means a signal is present and 0 means none.
     */
    abstract int checkSignal();

    int write(int addr, int val) {
        return write(slave, addr, val);
    }

    /**
     * In debug mode returns 1 without touching the bus; returns -1 when there is no bus object or
     * it is marked invalid.
     */
    public int write(int slave, int addr, int val) {
        if (debug()) {
            return 1;
        }
        if ((i2c == null) || (i2cInvalid)) {
            return -1;
        }
        return i2c.write(slave, new int[]{addr}, new int[]{val});
    }

    /**
     * Returns one register byte masked to 0..255, or -1 when debug-free access fails; locking on
     * the I2c object serialises reads that share it.
     */
    int read(int addr) {
        if (debug()) {
            return 1;
        }
        if (i2c == null) {
            return -1;
        }
        synchronized (i2c) {
            if ((i2c == null) || (this.i2cInvalid)) {
                return -1;
            }
            int[] vals = i2c.read(1, this.slave, false, addr);
            if ((vals == null) || (vals.length == 0)) {
                return -1;
            }
            return vals[0] & 0xFF;
        }

    }

    @Override
    public void closeVideo() {
        // Debug mode only forgets the channel and leaves the mirror properties and HandlerMain
        // state as they are.
        if (debug()) {
            imagType = 0;
        } else {
            imageSignal = false;
            // Mirror properties are cleared only when the reverse channel was the one open.
            if (imagType == reverseId()) {
                Utils.writeSystemProperties("sys.fyt.cvbs.mirror", "0");
                Utils.writeSystemProperties("persist.lsec.cvbs.mirror", "0");
            }
            imagType = 0;
            HandlerMain.signalNtscPal(-1);
            HandlerMain.signalOn(0);
            HandlerMain.videoChannel(0, 0);
        }
    }

    abstract boolean flushNtscPal(int format);

    public abstract void flushParams();

    abstract boolean setup();

    public boolean isReadyToReversing() {
        return readyToReversing;
    }

    /**
     * Repeated calls with the same value do nothing; otherwise polling is stopped first so run()
     * cannot act on a half-changed state.
     */
    public void setReadyToReversing(boolean ready) {
        Log.e("chip","setReadyToReversing:  last readyToReversing  : "+readyToReversing+"    readyToReversing: "+ready);
        if (readyToReversing == ready) {
            return;
        }
        stopCheck();
        readyToReversing = ready;

        // The ignore property only applies on entry and drops the timeout to 0, making run() enter
        // reversing without waiting for a signal.
        boolean ignore = (readyToReversing) && (SystemProperties.getBoolean("persist.lesc.video.ignore", false));

        timeoutReversingDelay = (ignore ? 0 : DEFAULT_TIMEOUT);

        if (!readyToReversing) {
            Log.e("chip", "   ==========>>> 003    reversing    :   HandlerMain.backcar(0); ");
            HandlerMain.backcar(0);
            closeVideo();
            // If syncReserving saved no channel, the channel DataMain last selected is used
            // instead.
            if (recersingBeforeChannel == 0 && DataMain.sVideoId != 0) {
                recersingBeforeChannel = DataMain.sVideoId;
            }

            Log.e("chip","EXIT setReadyToReversing:  last readyToReversing  : "+readyToReversing
                    +"    readyToReversing: "+ready+"   recersingBeforeChannel : "+recersingBeforeChannel);

            if (recersingBeforeChannel != 0) {
                // After a 150 ms pause the saved channel is reopened and polling resumes; the
                // saved channel is then cleared.
                Utils.sleep(150L);
                openVideo(recersingBeforeChannel);
                startCheck();

                recersingBeforeChannel = 0;
                requestReversingTime = 2147483647L;
            }
        } else {
            // Starts the timeout clock that run() compares against timeoutReversingDelay.
            requestReversingTime = SystemClock.elapsedRealtime();
            syncReserving();
        }
    }

    public void setImageChannel(int channelId,int channel){
        // Writes into the shared DataMain table; a channelId outside it throws
        // ArrayIndexOutOfBoundsException.
        DataMain.VIDEO_ID_MAP_PORT[channelId]=channel;
    }

    /**
     * Debounces format changes without updating imagFormat itself. Example with imagFormat 0 and
     * readings 1, 1, 1: the first sets the candidate and count 1 and returns 0, the second counts
     * 2 and returns 0, the third reaches 3, resets the count and returns 1. A reading equal to
     * imagFormat resets the count.
     */
    public int ntscPalCheck(int format) {
        if (imagFormat != format) {
            if (format == imagFmtTmp) {
                ntscPalCheckCnt += 1;
                if (ntscPalCheckCnt >= CHECK_COUNT_MAX) {
                    ntscPalCheckCnt = 0;
                } else {
                    format = imagFormat;
                }
            } else {
                ntscPalCheckCnt = 1;
                imagFmtTmp = format;
                format = imagFormat;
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
     * The property is written only when the value actually changes.
     */
    public void setLoaded(boolean _loaded) {
        if (loaded == _loaded) return;
        loaded = _loaded ;

        Utils.writeSystemProperties(INITED_RESULT, _loaded?"1":"0");
    }

    public void reset() {
        setReseted(false);
    }



    public void setReseted(boolean reseted) {
        // true forgets channel and format and reapplies chip parameters.
        if (reseted) {
            imagType = 0;
            imagFormat = -1;
            flushParams();
        }
    }

    public void onDcamTimeout() { reset(); }

    public void onDcamErr() {}

    /**
     * When not yet loaded, parameters are flushed first so the chip is configured before a channel
     * is opened.
     */
    protected void syncReserving() {
        Log.e("chip", "   ==========>>>syncReservingk()    loaded : "+loaded+" readyToReversing: "+readyToReversing) ;
        if (!loaded) {
            flushParams();
        }
        if (readyToReversing) {
            // The channel open before reversing is saved so setReadyToReversing(false) can restore
            // it.
            if (imagType != reverseId()) {
                recersingBeforeChannel = imagType;
                Log.e("V2850", "  closeVideo 000");
                stopCheck();
                closeVideo();
            }
            // Waits 100 ms between closing and opening, then restarts polling so run() can detect
            // the reverse signal.
            Utils.sleep(100L);
            openVideo(reverseId());
            startCheck();
        }
    }

    @Override
    public synchronized void openVideo(int type) {
        // Channel 0 means no video and is ignored.
        if (type == 0) {
            return;
        }
        super.openVideo(type);
        if (!loaded) {
            Log.e(getClass().getSimpleName(), "==============>>  openVideo  init");
            flushParams();
        }
        String value = "0";
        // Mirroring is enabled only for the reverse channel and only when DataMain.sBackcarMirror
        // is nonzero; every other channel writes "0".
        if ((DataMain.sBackcarMirror != 0) && (type == reverseId())) {
            value = "1";
        }
        Utils.writeSystemProperties("sys.fyt.cvbs.mirror", value);
        Utils.writeSystemProperties("persist.lsec.cvbs.mirror", value);

        // Short pause after the property writes before the channel is switched.
        ToolkitApp.threadSleep(20L);
        Log.e("chip", "   ==========>>>   open videoChannel: " + type);
        HandlerMain.videoChannel(type, 1);
    }

    public boolean debug() {
        // Read on every call, so debug mode can be toggled at runtime.
        return SystemProperties.getBoolean("sys.fyt.video.debug", false);
    }

    public boolean isI2cInvalid() {
        // A device without I2C always reports the bus as invalid.
        return ignoreI2c ? ignoreI2c : i2cInvalid;
    }

    public void setI2cInvalid(boolean i2cInvalid) {
        this.i2cInvalid = i2cInvalid;
    }

    /**
     * Hook for subclasses, called from the constructor before H is assigned.
     */
    void defChannel() {
    }

    public int reverseId() {
        return reverseId;
    }

    public void setReverseId(int id) {
        reverseId = id;
    }

    protected boolean isReverseId(int videoId) {
        return videoId == reverseId();
    }

    protected boolean currentIsReverseId() {
        return reverseId() == imagType;
    }


    /**
     * Retries setup() every 1200 ms until it returns true or out() cancels it; the loaded state is
     * published through setLoaded.
     */
    final Runnable init = new Runnable() {
        @Override
        public void run() {
            Log.e("chip",
                    "========================>>  ImageDevice init setup ");
            setLoaded(setup());
            if (H != null) {
                H.removeCallbacks(this);
                if (!loaded) {
                    H.postDelayed(this, LOAD_DELAY + 1000);
                }
            }
        }
    };
}
