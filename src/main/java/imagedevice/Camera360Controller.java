/*
 * Drives a multi-channel video chip over I2C by loading per-format register tables and polling
 * each channel's status while reversing is possible. Power changes seen by the watchers either
 * post reset2, which issues a native reset command, or unload the device. resetState writes the
 * table for the stored format through flushNtscPal and handleChannels, then marks the device
 * loaded via setLoaded2. While checking, run repeats on the shared handler. It calls
 * getSignalState, which reads channels through hasSignalAt, isSignalActive and detectFormat and
 * may reload a new format; the result drives the back-car flag and the ChipManager reports. Chip
 * access is serialized by locking on the i2c object.
 */
package imagedevice;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.util.Log;
import android.util.SparseIntArray;

import app.App;

import app.util.ElapsedTimeout;
import app.util.I2cDevice;
import app.util.ModuleCallbackList;
import app.util.SystemUtil;
import app.control2.CameraModeHelper;
import app.settings.ChannelTable;
import core.DataMain;
import app.settings.MainControl;
import app.settings.MainController;
import app.ipc.Request;
import logging.SettingsStore;

import com.valdetra.jni.ToolsJni;
import com.valdetra.ms.R;

import java.io.File;

import util.log.LogType;

/**
 * Extends ImageDevice; loaded, video, lastFormat, checking, handler and the reversing fields are
 * inherited, and the overrides here change when base behaviour runs.
 */
public class Camera360Controller extends ImageDevice {
    /**
     * Tag used in every log line; the raw resource ids below are register tables read as int
     * arrays of (register, value) pairs and chosen by format code in flushNtscPal.
     */
    public static String chipName = "2815S";
    public static int mipi4ch720pTable = R.raw.tp2815_mipi_4ch_720p4lane;
    public static int ahd4ch720pTable = R.raw.tp2815_4ch_ahd_720p30;
    public static int tvi4ch720pTable = R.raw.tp2815_4ch_tvi_720p30;
    public static int tvi4ch1080pTable = R.raw.tp2815_4ch_1080p30_ahd;
    public static int mipi4ch1080pTable = R.raw.tp2815_mipi_4ch_1080p4lane;
    public static int cvbsNtscTable = R.raw.tp2815_cvbs_ntsc;
    public static int cvbsPalTable = R.raw.tp2815_cvbs_pal;

    /**
     * countOfReg3 is the value fixCount is parked at while MCU or ACC power is off, so once power
     * returns two failed checks instead of five trigger a reset (3 → 4 → 5).
     */
    public final int countOfReg3;
    public final int countOfReg2;
    public final int defaultIndex;
    public final int alternateIndex;

    public final SparseIntArray cropWidthMap;
    /**
     * Per channel index, two counters from 0 to 4 packed into one int with SystemUtil.pack2;
     * hasSignalAt updates them on every read.
     */
    public final SparseIntArray signalCountMap;
    public final SparseIntArray formatMap;
    /**
     * lastFormatMap holds the accepted format per channel (-1 when none). candidateFormatMap and
     * formatRepeatMap hold a differing reading and how often it repeated; resolveFormat uses them
     * to debounce format changes.
     */
    public final SparseIntArray lastFormatMap;
    public final SparseIntArray formatRepeatMap;
    public final SparseIntArray candidateFormatMap;
    public final Runnable startCheckTask;
    public final Runnable resetTask;
    public final Runnable accStateTask;
    public final Runnable loadedTask;
    public final boolean supportsSignal;
    public final String formatProp;
    public final String ahdProperty;
    public final String debugProperty;
    public final int i2cSignalReg;
    public final int i2cFormatReg;
    public final int i2cFlagReg;
    /**
     * Number of channels polled by getSignalState: 4 by default, 2 when the truck property is 2,
     * in which case only indices 2 and 3 are read.
     */
    public int channelCount;
    public final int pollIntervalMs;
    /**
     * True when at least half of channelCount channels are active per isSignalActive; only then is
     * the format detected.
     */
    public boolean signalOn2;
    /**
     * Limits retryReset to one step per 1000 ms.
     */
    public ElapsedTimeout signalTimer;
    /**
     * Shared 500 ms limit on status log lines in detectFormat and getSignalState; only
     * getSignalState restarts it.
     */
    public ElapsedTimeout logTimer;
    /**
     * One 500 ms log limit per channel index 0 to 3, used by hasSignalAt.
     */
    public ElapsedTimeout frontTimer;
    public ElapsedTimeout leftTimer;
    public ElapsedTimeout rightTimer;
    public ElapsedTimeout rearTimer;
    /**
     * Consecutive failed checks counted by retryReset; reaching 5 triggers reset2.
     */
    public int fixCount;
    /**
     * Automatic resets done so far, capped at 2. Once it reaches 2, getSignalState stops calling
     * retryReset unless debugEnabled; a newly detected format sets it back to 0.
     */
    public int retryCount2;
    /**
     * Mask of channels with a confirmed signal from getSignalState (1: index 2, 2: index 3, 4:
     * index 1, 8: index 0), reported by register and run when signalOverride is set.
     */
    public int signalFlag;
    public boolean debugEnabled;
    /**
     * When true, register answers code 69, and run reports signalFlag instead of a plain 0/1.
     */
    public boolean signalOverride;
    /**
     * When true, the power watchers are not registered, and setLoaded2 does not force the unloaded
     * state while accOn is false.
     */
    public boolean independentPower;
    /**
     * Power state written by both watchers, so whichever last saw a change decides it; setLoaded2
     * refuses to load while it is false unless independentPower is set.
     */
    public boolean accOn;
    public Runnable accWatcher;
    public Runnable ignitionWatcher;
    /**
     * Main-looper handler used only to repost readIicTask.
     */
    public Handler handler2 = null;
    public Runnable readIicTask;

    /**
     * Passes 12 as the device type.
     */
    public Camera360Controller(int chipIndex, I2cDevice devive, int channelCount,
                               Handler handler) {
        this(12, chipIndex, devive, channelCount, handler);
    }

    /**
     * Creates the tasks first, then reads system properties. The truck property can reduce
     * channelCount, updateFormat seeds lastFormat and imgFnc, readIicTask starts its polling, and
     * the watchers are registered on the ChannelTable buses only without independent power.
     */
    public Camera360Controller(int index35, int chip, I2cDevice i2c, int nodes, Handler handler) {
        super(index35, chip, i2c, nodes, handler);
        this.supportsSignal = true;
        this.formatProp = "persist.syu.camera360.format";
        this.ahdProperty = "persist.syu.ahd360";
        this.debugProperty = "sys.syu.debug.camera";
        this.i2cSignalReg = 0x10;
        this.i2cFormatReg = 0x12;
        this.i2cFlagReg = 0x11;
        this.signalOn2 = false;
        this.countOfReg3 = 3;
        this.countOfReg2 = 2;
        this.defaultIndex = 0;
        this.alternateIndex = 1;
        this.cropWidthMap = new SparseIntArray();
        this.signalCountMap = new SparseIntArray();
        this.formatMap = new SparseIntArray();
        this.lastFormatMap = new SparseIntArray();
        this.formatRepeatMap = new SparseIntArray();
        this.candidateFormatMap = new SparseIntArray();
        this.channelCount = 4;
        this.pollIntervalMs = 1000;

        this.signalTimer = new ElapsedTimeout();

        this.logTimer = new ElapsedTimeout();


        this.frontTimer = new ElapsedTimeout();


        this.leftTimer = new ElapsedTimeout();


        this.rightTimer = new ElapsedTimeout();


        this.rearTimer = new ElapsedTimeout();


        this.fixCount = 0;
        this.retryCount2 = 0;
        this.signalFlag = 0;
        this.debugEnabled = false;
        this.signalOverride = false;

        this.startCheckTask = new Runnable() {
            @Override
            public void run() {
                // Posted 5 s after resetState starts checking; if reversing still has not been
                // requested, it asks to stop checking, which stopCheck only honours when
                // sReverseMode is 0.
                if (!readyToReversing) {
                    stopCheck();
                }
            }
        };
        this.resetTask = new Runnable() {
            @Override
            public void run() {
                reset2();
            }
        };

        independentPower = false;
        accOn = false;

        accWatcher = new Runnable() {
            // Starts at -1 so the first run always records the current value. Later runs act only
            // when the value changes and differs from accOn.
            int lastAcc = -1;

            @Override
            public void run() {
                if (lastAcc != DataMain.sAccOn) {
                    lastAcc = DataMain.sAccOn;
                    boolean b = lastAcc == 1;
                    if (accOn != b) {
                        accOn = b;
                        // Any pending reset is dropped first, so rapid on/off toggles leave at
                        // most one reset posted, 600 ms after the last switch on.
                        Camera360Controller.this.handler.removeCallbacks(resetTask);
                        if (accOn) {
                            Handler handler = Camera360Controller.this.handler;
                            if (handler != null) {
                                handler.postDelayed(resetTask, 600);
                            }
                        } else {
                            // Switching off unloads the device at once rather than waiting for a
                            // reset.
                            setLoaded2(false);
                        }
                    }
                }
            }
        };

        // Same logic as accWatcher but driven by DataMain.sScreenOn.
        ignitionWatcher = new Runnable() {
            int lastValue = -1;

            @Override
            public void run() {
                if (lastValue != DataMain.sScreenOn) {
                    lastValue = DataMain.sScreenOn;
                    boolean b = lastValue == 1;
                    if (accOn != b) {
                        accOn = b;
                        Camera360Controller.this.handler.removeCallbacks(resetTask);
                        if (accOn) {
                            Handler handler = Camera360Controller.this.handler;
                            if (handler != null) {
                                handler.postDelayed(resetTask, 600);
                            }
                        } else {
                            setLoaded2(false);
                        }
                    }
                }
            }
        };
        // Treats power as on only when both the ACC and MCU values are 1, and posts the reset or
        // unloads on each change of that combined state. Unlike the watchers, it does not remove
        // an earlier pending reset.
        this.accStateTask = new Runnable() {
            public boolean lastOn = false;
            @Override
            public void run() {
                Log.e(chipName, "==============================>> 2815 DataMain.sAccOn : " + DataMain.sAccOn + " chipid : " + chipId);
                boolean on = (DataMain.sAccOn == 1) && (DataMain.sMcuOn == 1);

                if (lastOn != on) {
                    lastOn = on;

                    if (lastOn) {
                        Handler handler = Camera360Controller.this.handler;
                        if (handler != null) {
                            handler.postDelayed(resetTask, 600);
                        }
                    } else {
                        setLoaded2(false);
                    }
                }
            }
        };
        // Posted 800 ms after a load; it checks loaded again when it runs, so main flag 137 is set
        // to 1 only if the device is still loaded.
        this.loadedTask = new Runnable() {
            @Override
            public void run() {
                Log.e(chipName, " ========>>  flushParams  success!! ");
                if (loaded) {
                    MainControl.setMainFlag(137, 1);
                }
            }
        };

        // Reposts itself every 2 s before checking the img.read property, so polling continues
        // while nothing is read. Clearing the property makes each setting to true produce exactly
        // one pass.
        this.readIicTask = new Runnable() {
            @Override
            public void run() {
                handler2.removeCallbacks(this);
                handler2.postDelayed(this, 2000);
                boolean state = SystemUtil.getBooleanProperty("img.read", false);
                if (!state) {
                    return;
                }
                SystemUtil.setSystemProperty("img.read", "false");

                // Walks the 720p MIPI table as pairs. For register 0x40 the table value is passed
                // to readVideoValue, 0xFF is logged with its table value, and every other register
                // is logged with the value returned by readStatus.
                int length = 0;
                int[] data = SystemUtil.readIntArrayResource(App.getInstance(),
                        R.raw.tp2815_mipi_4ch_720p4lane, 0x10);
                Log.e(chipName, "==========>>> READ IIC DATA:");
                length = data.length / 2;
                for (int i = 0; i < length; i++) {
                    int index = i * 2;
                    int reg = data[index] & 0xff;
                    int value = data[index + 1];

                    if (reg == 0x40) {
                        readVideoValue(reg, value);
                    } else if (reg != 0xFF) {
                        value = readStatus(reg);
                    }
                    Log.e(chipName, String.format("[%02X - %02X]", reg, value));
                }
            }
        };


        int truckChannels = SystemUtil.getIntProperty("persist.syu.fourcamera2.truck", 4);

        independentPower = SystemUtil.getBooleanProperty("persist.syu.360_power.independent", false);

        if (truckChannels == 2) {
            channelCount = 2;
        }
        this.deviceType = index35;
        this.videoId = 10;
        this.imgFnc = updateFormat();

        handler2 = new Handler(Looper.getMainLooper());
        handler2.post(readIicTask);

        if (!independentPower) {
            ChannelTable.eventBus.register(accWatcher, 1);
            ChannelTable.volumeBus.register(ignitionWatcher, 1);
        }

        debugEnabled = new File("/sdcard/test_360").exists();
    }

    @Override
    public boolean register(int code, Request request) {
        ModuleCallbackList rs = MainController.getInstance().getRegistry();
        if (this.signalOverride && code == 69) {
            Log.e(
                    "Signal",
                    "   ==========>>>2815S register()  "
                            + request
                            + "  chipId : "
                            + this.chipId
                            + " videoId: "
                            + this.videoId
                            + " imageSignal: "
                            + this.hasSignal
                            + " mSignalOn: "
                            + this.signalFlag);
            if (rs != null) {
                rs.enqueueChannel(request, code, this.signalFlag, this.videoId);
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void reset2() {
        // signalFlag is cleared, and published as 0 when overriding, before the native reset
        // command, so no old channel mask is reported during the reset.
        super.reset2();
        this.signalFlag = 0;
        if (this.signalOverride) {
            ChipManager.getInstance().setChipParam(this.chipId, this.signalFlag);
        }
        this.setReset(false);
        Log.e(chipName, "==============================>> 2815 RESET Waiting onUEvent ");
        ToolsJni.cmd_33_reset_videoIc(this.chipId);
    }

    @Override
    public void setLoaded2(boolean b) {

        if (!independentPower) {
            if (!accOn) {
                b = false;
            }
        }
        Log.e(chipName, " ========>>  setLoaded()  loaded: " + b + "  DataMain.sScreenOn = " + DataMain.sScreenOn);
        handler.removeCallbacks(this.loadedTask);
        if (this.loaded != b) {
            this.loaded = b;
            SystemUtil.setSystemProperty("syu.imageic.inited", this.loaded ? "1" : "0");
            if (!this.loaded) {
                MainControl.setMainFlag(137, this.loaded ? 1 : 0);
            }
        }

        if (b) {
            this.handler.postDelayed(this.loadedTask, 800);
        }
    }

    @Override
    public void setReadyToReversing(boolean rr) {

        if (this.supportsReversing) {
            Log.e(chipName, "setReadyToReversing:  last readyToReversing  : " + readyToReversing + "    readyToReversing: " + rr);
        } else {
            Log.e(chipName, this + " isSupportReversing:  " + supportsReversing);
        }

        if (this.supportsReversing && this.readyToReversing != rr) {

            this.stopCheck();
            this.readyToReversing = rr;

            boolean b = rr && SystemProperties.getBoolean("persist.lesc.video.ignore", false);

            // Timeout before run forces reversing on: 3000 ms within the first 50 s of uptime,
            // otherwise 2000 ms, or 0 when entering with persist.lesc.video.ignore set.
            this.reverseTimeoutMs = SystemClock.elapsedRealtime() > 50000 ? (b ? 0 : 2000) : 3000;
            if (!rr) {
                Log.e(chipName, "   ==========>>> 003    reversing    :   HandlerMain.backcar(0);  chipid : " + this.chipId);
                MainControl.setBackCar(0);
                if (!this.isCurrentChannel()) {
                    this.closeVideo2();
                }
                Log.e(chipName, "EXIT setReadyToReversing:  last readyToReversing  : " + readyToReversing + "    readyToReversing: "
                        + rr + "   recersingBeforeChannel : " + channelBeforeReversing + " chipid : " + chipId);
                // Only a channel saved by syncReversing is restored, after a 150 ms pause and only
                // if it is in extraChannels. Checking restarts in either case, and the saved
                // channel is cleared.
                if (channelBeforeReversing != 0) {
                    SystemUtil.sleep(150);
                    if (extraChannels.contains((channelBeforeReversing))) {
                        this.openVideo2(channelBeforeReversing);
                    }
                    this.startCheck();
                    channelBeforeReversing = 0;
                    reversingStartMs = Integer.MAX_VALUE;
                }
            } else {
                // Starts the clock that run compares against reverseTimeoutMs.
                this.reversingStartMs = SystemClock.elapsedRealtime();
                this.syncReversing();
            }
        }
    }

    @Override
    public boolean check() {
        if (!this.loaded) {
            this.reset2();
        }
        if (this.isDebugMode()) {
            return true;
        }
        return this.loaded;
    }

    @Override
    public void stopCheck() {
        if (DataMain.sReverseMode == 0) {
            super.stopCheck();
        }
    }

    @Override
    public void syncReversing() {
        Log.e(chipName, "   ==========>>>syncReservingk()    loaded : " + this.loaded + " readyToReversing: " + this.readyToReversing + " chip id = " + this.chipId
                + " type : " + this.deviceType);
        if (!this.supportsReversing) {
            return;
        }
        if (!this.loaded) {
            this.resetState();
        }

        if (!this.readyToReversing) {
            return;
        }
        if (this.isCurrentChannel()) {
            return;
        }

        if (!isCurrentChannel()) {
            this.channelBeforeReversing = this.video;
            Log.e(chipName, "  closeVideo 000");
            this.stopCheck();
            closeVideo2();
        }
        int mode = getInputMode();
        openVideo2(mode);
        startCheck();
    }

    @Override
    public void switchChannel(int channel, int value) {
        super.switchChannel(channel == 0 ? 10 : channel, value);
    }

    @Override
    public int readI2cValue(int intragetBit, int intragetByte, int intragetData) {
        return super.readI2cValue(intragetBit, intragetByte, intragetData);
    }

    /**
     * Format codes select tables: 0 and 1 the CVBS tables; 2, 13 and unknown codes the 720p MIPI
     * table; 3 the AHD or TVI 720p table by the ahd property (default AHD); 6 the 1080p MIPI
     * table; 7 the 1080p table. The method is synchronized, so two loads never interleave.
     */
    public synchronized boolean flushNtscPal(int imgfmt) {

        if (this.i2cInvalid) {
            return false;
        }
        // -1 is not stored in the property, but it still loads the default table.
        if (imgfmt != -1) {
            SystemUtil.setSystemProperty(this.formatProp, "" + imgfmt);
        }
        boolean success = false;
        int ahdValue = SystemUtil.getIntProperty(this.ahdProperty, 1);
        boolean ahd = ahdValue == 1;
        Log.e(chipName, "flushNtscPal  ntcsPal: " + imgfmt + "   i2cInvalid: " + i2cInvalid + " ahd : " + ahd);
        switch (imgfmt) {
            case 0:
                Log.e(chipName, "flushNtscPal  NOR_CVBS_NTSC");
                success = this.handleChannels(SystemUtil.readIntArrayResource(App.getInstance(), cvbsNtscTable, 0x10));
                break;
            case 1:
                Log.e(chipName, "flushNtscPal  NOR_CVBS_PAL");
                success = this.handleChannels(SystemUtil.readIntArrayResource(App.getInstance(), cvbsPalTable, 0x10));
                break;
            case 2://25
                Log.e(chipName, "flushNtscPal " + (ahd ? "AHD_720P_25FPS" : "TVI_720P_25FPS"));
                success = this.handleChannels(SystemUtil.readIntArrayResource(App.getInstance(), mipi4ch720pTable, 0x10));
                break;
            case 3:
                Log.e(chipName, "flushNtscPal " + (ahd ? "AHD_720P_30FPS" : "TVI_720P_30FPS"));
                success = this.handleChannels(SystemUtil.readIntArrayResource(App.getInstance(), ahd ? ahd4ch720pTable : tvi4ch720pTable, 0x10));
                break;
            case 13:
                Log.e(chipName, "flushNtscPal  NOR_AHD_DVD_NTSC");
                success = this.handleChannels(SystemUtil.readIntArrayResource(App.getInstance(), mipi4ch720pTable, 0x10));
                break;
            case 6:
                Log.e(chipName, "flushNtscPal  TVI_1080P_25FPS");
                success = this.handleChannels(SystemUtil.readIntArrayResource(App.getInstance(), mipi4ch1080pTable, 0x10));
                break;
            case 7:
                Log.e(chipName, "flushNtscPal  TVI_1080P_30FPS");
                success = this.handleChannels(SystemUtil.readIntArrayResource(App.getInstance(), tvi4ch1080pTable, 0x10));
                break;
            default:
                Log.e(chipName, "flushNtscPal " + (ahd ? "AHD_720P_25FPS" : "TVI_720P_25FPS"));
                success = this.handleChannels(SystemUtil.readIntArrayResource(App.getInstance(), mipi4ch720pTable, 0x10));
        }

        if (success && this.listener != null) {
            this.listener.onChannelChanged(this, imgfmt);
        }

        // Crop sizes, the fixCount reset and the channel selector update happen only after a
        // complete write, so a failed write leaves the previous settings in place.
        if (success) {
            this.writeCropSizes(imgfmt);
            this.fixCount = 0;
            ChannelTable.channelSelector.select(imgfmt);
        }
        return success;
    }

    /**
     * 检查是否 n 号摄像头有信号
     *
     * @param index 摄像头号
     * @return <0:无信号，>0:有信号，==0:不知道
     */

    public int hasSignalAt(final int index) {
        int result;
        synchronized (this.i2c) {
            if (this.isDebugMode()) {
                return 1;
            }
            // The channel index is passed through register 0x40 before status register 1 is read.
            // Both steps run under the i2c lock, so another channel's access cannot come between
            // them.
            readVideoValue(0x40, 0xFF & index);
            int reg1 = readStatus(1) & 0xFF;
            int counts = this.signalCountMap.get(index, 0);
            int colorCount = SystemUtil.getByteAt(counts, 1);
            int blackWhiteCount = SystemUtil.getByteAt(counts, 0);
            // If all of bits 0x70 are set, colorCount rises; otherwise, if both 0x60 bits are set,
            // blackWhiteCount rises. Each is capped at 4, and the other counter drops by 1. With
            // neither pattern, a counter at 4 drops straight to 0 and a lower count drops by 1.
            // Example from 0/0: four reads with 0x70 give colorCount 4 and result 1; one read with
            // neither pattern then gives 0/0 and result 0.
            if ((reg1 & 0x70) == 0x70) {
                if (colorCount < 4) {
                    colorCount += 1;
                }

                if (blackWhiteCount > 0) {
                    blackWhiteCount -= 1;
                }
            } else if ((reg1 & 0x60) == 0x60) {
                if (blackWhiteCount < 4) {
                    blackWhiteCount += 1;
                }

                if (colorCount > 0) {
                    colorCount -= 1;
                }
            } else if (colorCount > 0 || blackWhiteCount > 0) {
                if (colorCount == 4) {
                    colorCount = 0;
                } else if (colorCount > 0) {
                    colorCount -= 1;
                }

                if (blackWhiteCount == 4) {
                    blackWhiteCount = 0;
                } else if (blackWhiteCount > 0) {
                    blackWhiteCount -= 1;
                }
            }

            this.signalCountMap.put(index, SystemUtil.pack2(colorCount, blackWhiteCount));
            // 1 or -1 is returned only when one counter is full and the other empty; every state
            // in between yields 0.
            if (colorCount >= 4 && blackWhiteCount <= 0) {
                result = 1;
            } else if (blackWhiteCount >= 4 && colorCount <= 0) {
                result = -1;
            } else {
                result = 0;
            }

            // Indices outside 0 to 3 get no timer and are never logged.
            ElapsedTimeout timer = null;
            if (index == 0) {
                timer = this.frontTimer;
            } else if (index == 1) {
                timer = this.leftTimer;
            } else if (index == 2) {
                timer = this.rightTimer;
            } else if (index == 3) {
                timer = this.rearTimer;
            }

            if (timer != null && timer.isExpired(500)) {
                timer.start();
                Log.e(chipName,
                        "  hasSignalOfCameraAt()   index :"
                                + index + " imagType :  " + video
                                + " last  imagFormat :  " + lastFormat
                                + " tmp signalOn : " + signalOn2
                                + " colorCnt :  " + colorCount
                                + " blackWhiteCnt : " + blackWhiteCount
                                + String.format("    0x01 REG : %03X   0x03 REG : %03X", reg1, readStatus(3))
                                + " loaded:" + loaded);
            }
        }

        return result;
    }

    public final int updateFormat() {
        // Only 2, 3, 6 and 7 are kept from the property. Anything else, including the CVBS codes 0
        // and 1 or a missing property, becomes 2; for example, a stored 13 gives lastFormat 2.
        this.lastFormat = SystemUtil.getIntProperty(this.formatProp, 2);
        if (this.lastFormat != 2 && this.lastFormat != 6 && this.lastFormat != 7
                && this.lastFormat != 3) {
            lastFormat = 2;
        }
        return this.lastFormat;
    }

    public void retryReset(final boolean sureedOn) {
        // Outside reverse mode both counters are cleared. Without MCU and ACC power, fixCount is
        // parked at 3. Otherwise the method takes one step per second: each failure increments
        // fixCount, and the fifth triggers reset2 (about five seconds without signal), while a
        // success clears it.
        if (DataMain.sReverseMode != 1) {
            this.fixCount = 0;
            this.retryCount2 = 0;
            return;
        }

        if (DataMain.sMcuOn != 1 || DataMain.sAccOn != 1) {
            this.fixCount = this.countOfReg3;
            this.retryCount2 = 0;
            return;
        }

        if (!this.signalTimer.isExpired(1000)) {
            return;
        }
        this.signalTimer.start();

        if (!sureedOn) {
            ++this.fixCount;
            if (this.fixCount >= 5) {
                this.reset2();
                if (this.retryCount2 < 2) {
                    ++this.retryCount2;
                }
                this.fixCount = 0;
            }
        } else {
            this.fixCount = 0;
        }
    }

    public int detectFormat(int num) {
        // Debug mode returns the controller-wide format without touching the chip.
        if (this.isDebugMode()) {
            return this.lastFormat;
        }

        synchronized (this.i2c) {
            readVideoValue(0x40, 0xFF & num);
            int reg3 = readStatus(3);
            int flag = reg3 & 0x7;
            int rs;
            // The low three bits of status register 3 map to format codes. Value 6 chooses 0 or 1
            // by bit 2 of status register 1, and 7 gives -1. resolveFormat then debounces the raw
            // code.
            switch (flag) {
                case 1:
                    rs = 4;
                    break;
                case 0:
                    rs = 5;
                    break;
                case 6:
                    rs = (readStatus(1) >> 2 & 1) == 0 ? 0 : 1;
                    break;
                case 2:
                    rs = 7;
                    break;
                case 3:
                    rs = 6;
                    break;
                case 5:
                    rs = 2;
                    break;
                case 4:
                    rs = 3;
                    break;
                default:
                    rs = -1;
                    break;
            }

            int nRs = resolveFormat(num, rs);
            // The debounce works only because the accepted value is written back here;
            // resolveFormat itself never updates lastFormatMap.
            int curFormat = lastFormatMap.get(num, -1);
            if (logTimer.isExpired(500)) {
                Log.e(chipName, String.format("index: %02X ntcsPal : %02X", num, (reg3)) + "  flag = " + (flag) + " format : " + (nRs));
            }
            if (nRs != curFormat) {
                lastFormatMap.put(num, (nRs));
            }
            return nRs;
        }
    }

    @Override
    public void closeVideo2() {
        // After the base closes, video is set to 10, the value switchChannel uses for channel 0.
        super.closeVideo2();
        this.video = 10;
    }

    public int resolveFormat(int num, int imgfmt) {
        // A reading equal to the channel's accepted format passes through and clears the repeat
        // count. A different reading becomes the candidate and the accepted format is returned.
        // Each repeat of the candidate returns the controller-wide lastFormat until three repeats
        // are counted, and the next one is returned. Example: accepted 2 and readings 7,7,7,7 give
        // 2, lastFormat, lastFormat, then 7, with repeat counts 1, 2, 3, 0.
        int curFormat = this.lastFormatMap.get(num, -1);
        int nowFormat = this.candidateFormatMap.get(num, -1);
        int lastRepeat = this.formatRepeatMap.get(num, 0);
        int repeat = 0;

        if (curFormat != imgfmt) {
            if (imgfmt == nowFormat) {
                if (lastRepeat < 3) {
                    repeat = lastRepeat + 1;
                    imgfmt = lastFormat;
                }
            } else {
                repeat = 1;
                candidateFormatMap.put(num, imgfmt);
                imgfmt = curFormat;
            }
        }
        this.formatRepeatMap.put(num, repeat);
        return imgfmt;
    }

    @Override
    public void start() {
        // Clears both retry counters, so every start begins with the full reset budget.
        super.start();
        this.fixCount = 0;
        this.retryCount2 = 0;
    }

    public void setSignalOverride(boolean b) {
        this.signalOverride = b;
    }

    @Override
    public synchronized void openVideo2(int video) {
        super.openVideo2(video);
        Log.e(chipName, "==============>>  openVideo  channel: " + video);
        if (this.video != video) {
            this.video = video;
        }

        if (!this.loaded) {
            this.resetState();
        }
    }

    public final void writeCropSizes(int format) {
        // Formats without a valid preset size write nothing. In camera mode 12 the prefix is fixed
        // by chipId (0 main, others sub) instead of the device name. The same width and height go
        // to all of the a to d keys.
        ImageDevice.Size size = ImageDevice.PRESET_SIZES.get(format);
        if (size != null && size.isValid()) {
            String prefix = getDeviceName();
            if (CameraModeHelper.isModeEquals(12)) {
                if (this.chipId == 0) {
                    prefix = "sys.fyt.main.vc_";
                } else {
                    prefix = "sys.fyt.sub.vc_";
                }
            }
            SystemUtil.setSystemProperty(prefix + "a.w", "" + size.width);
            SystemUtil.setSystemProperty(prefix + "a.h", "" + size.height);
            SystemUtil.setSystemProperty(prefix + "b.w", "" + size.width);
            SystemUtil.setSystemProperty(prefix + "b.h", "" + size.height);
            SystemUtil.setSystemProperty(prefix + "c.w", "" + size.width);
            SystemUtil.setSystemProperty(prefix + "c.h", "" + size.height);
            SystemUtil.setSystemProperty(prefix + "d.w", "" + size.width);
            SystemUtil.setSystemProperty(prefix + "d.h", "" + size.height);
        }
    }

    @Override
    public void stop() {
        // Pending resets are removed first, so a reset posted by a watcher cannot run after the
        // device stops.
        if (this.handler != null) {
            this.handler.removeCallbacks(this.resetTask);
        }
        super.stop();
    }

    public boolean isSignalActive(int drv) {
        synchronized (this.i2c) {
            readVideoValue(0x40, 0xFF & drv);
            // Active means bit 7 of status register 1 is clear after the channel index has been
            // passed through register 0x40.
            return ((readStatus(1) >> 7) & 0x1) == 0x0;
        }
    }

    @Override
    public void setImageAdjust(int num, int bright, int contrst, int satur) {
        // Skipped in debug mode, when I2C is invalid, or when no table is loaded. The channel
        // index goes to 0x40, then brightness, saturation and contrast go to 0x10, 0x11 and 0x12,
        // all under one lock.
        if (this.isDebugMode() || this.i2cInvalid || !this.loaded) {
            return;
        }

        synchronized (this.i2c) {
            readVideoValue(0x40, 0xFF & num);

            readVideoValue(0x10, bright & 0xFF);

            readVideoValue(0x11, satur & 0xFF);

            readVideoValue(0x12, contrst & 0xFF);
        }
    }

    /**
     * @return 1:有信号, 0:无信号或未加载
     */
    @Override
    public int getSignalState() {
        // Returns 0 when unloaded; outside reverse mode it also stops checking. Indices 2 and 3
        // are always polled as front and rear, and 1 and 0 as left and right only with more than
        // two channels.
        if (!this.loaded) {
            return 0;
        }
        if (DataMain.sReverseMode == 0) {
            this.stopCheck();
            return 0;
        }

        // 检查摄像头等信号
        boolean debugMode = SystemUtil.getBooleanProperty(this.debugProperty, false);
        boolean frontActive = this.isSignalActive(2);
        int frontSignal = this.hasSignalAt(2);
        int signalFlags = 0;
        if (frontSignal == 1) {
            signalFlags = 1;
        }

        int activeCount = frontActive ? 1 : 0;
        boolean rearActive = this.isSignalActive(3);
        int rearSignal = this.hasSignalAt(3);
        if (rearSignal == 1) {
            signalFlags |= 2;
        }
        if (rearActive) {
            ++activeCount;
        }

        int leftSignal = 0;
        int rightSignal = 0;
        if (this.channelCount > 2) {
            boolean leftActive = this.isSignalActive(1);
            leftSignal = this.hasSignalAt(1);
            if (leftSignal == 1) {
                signalFlags |= 4;
            }
            if (leftActive) {
                ++activeCount;
            }
            boolean rightActive = this.isSignalActive(0);
            rightSignal = this.hasSignalAt(0);
            if (rightSignal == 1) {
                signalFlags |= 8;
            }
            if (rightActive) {
                ++activeCount;
            }
        }

        // Needs half of channelCount active, for example 2 of 4 or 1 of 2. Then the front and rear
        // formats must agree, or the format becomes -1 and nothing is reloaded.
        this.signalOn2 = activeCount >= this.channelCount / 2;
        // With the debug property set, channel 2 alone decides signalOn2 and the result, and the
        // flags are forced to 1.
        if (debugMode) {
            this.signalOn2 = frontActive;
            signalFlags = 1;
        }

        if (this.signalOn2) {
            int format = detectFormat(2);
            int matchedFormat = this.detectFormat(3) == format ? format : -1;
            if (!debugMode) {
                format = matchedFormat;
            }
            if (this.logTimer.isExpired(500)) {
                Log.e(chipName, " checkSignal Signal signalOn :  " + this.signalOn2 + " imagFormat :  " + this.lastFormat + " format :  " + format);
            }
            // A newly agreed format clears retryCount2 and reloads the register table immediately.
            if (format != -1 && this.lastFormat != format) {
                this.lastFormat = format;
                this.retryCount2 = 0;
                Log.e(chipName, " record  channel :  " + this.video + " TO  imagFormat :  " + this.lastFormat);
                Log.e(chipName, "  CHECK SIGNAL  SURE : imagType :  " + this.video + " last     imagFormat :  " + this.lastFormat + "   imagFormat:" + format + " signalOn : " + this.signalOn2 + "     loaded  : " + this.loaded);
                flushNtscPal(format);
            }
        }

        // Signal is reported only when every polled channel has a full signal count.
        boolean result = frontSignal == 1 && rearSignal == 1 && (this.channelCount == 2 || (leftSignal == 1 && rightSignal == 1));

        this.signalFlag = signalFlags;
        if (debugMode) {
            result = frontSignal == 1;
        }

        // Automatic resets stop after two unless debugEnabled was set by the test file at
        // construction.
        if (this.debugEnabled || this.retryCount2 < 2) {
            // 如果信号状态多次自动重启后还是不正常，那么干脆放弃自动重启（相当于开关就好）
            this.retryReset(result);
        }

        if (this.logTimer.isExpired(500)) {
            this.logTimer.start();
            Log.e(chipName,
                    " checkSignal hasSignal front left right rear :  " + frontSignal + "  " + leftSignal
                            + "  " + rightSignal + "  " + rearSignal + "   hasSignal: " + result
                            + " fixCount : " + this.retryCount2
                            + " signalFlag: " + signalFlags
                            + " imagFormat: " + this.lastFormat);
        }
        return result ? 1 : 0;
    }

    @Override
    public boolean isCurrentChannel() {
        // Compares getInputMode with videoId (10) and logs on every call.
        Log.e(chipName, "   ==========>>> reverseId() : " + getInputMode() + " videoId : " + videoId + " chipid : " + chipId);
        return getInputMode() == videoId;
    }

    @Override
    public void resetState() {
        if (isDebugMode()) {
            return;
        }
        this.hasSignal = true;
        updateFormat();
        setLoaded2(flushNtscPal(this.lastFormat));
        if (!this.loaded) {
            Log.e(chipName, " ========>>  flushParams  error " + this.lastFormat + " loaded:" + this.loaded);
            this.lastFormat = -1;
            return;
        }
        if (!isCurrentChannel()) {
            int video = this.video;
            if (video != 0) {
                this.closeVideo2();
                this.openVideo2(video);
            }
        }
        syncReversing();
        if (this.loaded && !this.readyToReversing && DataMain.sReverseMode == 1) {
            startCheck();
            Log.e(chipName, " ========>>  flushParams  check Start");
            this.handler.postDelayed(this.startCheckTask, 5000);
        }
    }

    @Override
    public boolean handleChannels(int[] data) {
        if (data == null || data.length < 2) {
            throw new RuntimeException("flushParams  data is NULL  or  data  size < 2 !!!! ");
        }
        Log.e(chipName, "flushParams =============>> i2cInvalid : " + this.i2cInvalid);
        if (this.i2cInvalid) {
            return false;
        }

        synchronized (this.i2c) {
            boolean result = true;

            int length = data.length / 2;
            Log.e(chipName, "flushParams  START  data  length = " + data.length);
            for (int idx = 0; idx < length; ++idx) {
                int offset = idx * 2;

                int reg25 = data[offset];
                int value25 = data[offset + 1];
                int response = readVideoValue(reg25, value25);
                result = response >= 0;
                Log.e(chipName, String.format("[ %02X,  %02X]", reg25, value25) + "  result : " + result + " ret : " + response);
                if (!result) {
                    break;
                }
            }

            if (result) {
                result = readVideoValue(0x40, 3) >= 0;
            }

            Log.e(chipName, "flushParams  END  data  length = " + data.length + " result:" + result + " imagFormat: " + this.lastFormat);
            return result;
        }
    }

    @Override
    public void run() {
        // Runs on the shared handler only while checking; removing its own callback first keeps a
        // single pending instance.
        if (this.handler == null || !this.checking) {
            return;
        }
        this.handler.removeCallbacks(this);
        int signalState = this.getSignalState();
        int hasSignalNow = 0;
        if (signalState == 1) {
            hasSignalNow = 1;
        }
        boolean signalOn = this.isDebugMode() || hasSignalNow != 0;
        this.hasSignal = signalOn;
        // The first poll with a signal after entering reversing sets the back-car flag and stores
        // Long.MAX_VALUE in reversingStartMs, so this happens once and the timeout below cannot
        // fire.
        if (this.hasSignal && this.supportsReversing && this.readyToReversing && this.reversingStartMs != Long.MAX_VALUE && hasSignalNow != 0) {
            Log.e(chipName, "  001  ==========>>>    reversing    :   HandlerMain.backcar(1);  chipid : " + this.chipId);
            MainControl.setBackCar(1);
            SettingsStore.getInstance().log(LogType.REVERSING, "ENTER REVERSING  ===  HAS SIGNAL");
            Log.e(chipName, "ENTER REVERSING HAS SIGNAL setReadyToReversing:  last readyToReversing  : " + readyToReversing + "    readyToReversing: "
                    + readyToReversing + "   recersingBeforeChannel : " + channelBeforeReversing + " chipid : " + chipId);
            this.reversingStartMs = Long.MAX_VALUE;
        }
        // With no signal before reverseTimeoutMs, the table is reloaded through resetState and the
        // back-car flag is set anyway. Example: with a 2000 ms timeout and no signal, this runs at
        // the first poll at least 2000 ms after entering.
        if (this.supportsReversing && this.readyToReversing && SystemClock.elapsedRealtime() - this.reversingStartMs >= this.reverseTimeoutMs) {
            this.lastFormat = -1;
            Log.e(chipName, "  imagFormat 002");
            this.resetState();
            this.startCheck();
            Log.e(chipName, "   ==========>>>002    reversing    :   HandlerMain.backcar(1);  chipid : " + this.chipId);
            MainControl.setBackCar(1);
            SettingsStore.getInstance().log(LogType.REVERSING, "ENTER REVERSING  ===  CHECK TIMEOUT");
            Log.e(chipName, "ENTER REVERSING CHECK TIMEOUT setReadyToReversing:  last readyToReversing  : " + readyToReversing + "    readyToReversing: "
                    + readyToReversing + "   recersingBeforeChannel : " + channelBeforeReversing + " chipid : " + chipId);
            this.reversingStartMs = Long.MAX_VALUE;
        }

        // Reports -1 as the mode when not checking. The parameter is 0/1 for signal, or the
        // per-channel mask when signalOverride is set.
        ChipManager.getInstance().setChipMode(this.chipId, this.checking ? this.lastFormat : -1);
        if (!signalOverride) {
            ChipManager.getInstance().setChipParam(this.chipId, this.checking && signalState != 0 ? 1 : 0);
        } else {
            ChipManager.getInstance().setChipParam(this.chipId, this.checking ? this.signalFlag : 0);
        }

        if (this.checking) {
            // Reposts itself every checkIntervalMs for as long as checking stays on.
            this.handler.postDelayed(this, this.checkIntervalMs);
        }
    }

    @Override
    public int readStatus(int index) {
        return super.readStatus(index);
    }
}
