/*
 * Drives one board input's video chip over I2C. It writes register tables and per-channel picture
 * settings, polls the chip for the measured input size, and reports signal, size and settings
 * through MainControl. Each write sequence starts with checkReg picking a register page and stops
 * at the first failed write. resetState loads the chip through initState. openVideo2 measures
 * through checkVideoSize and startPolling on the handler thread, and the last poll run hands off
 * to configureTx to program the output side. getSignalState samples the status, resets the chip
 * when the signal appears, and publishes size and settings, while videoWidth, videoHeight,
 * lastSize and timingParams are shared between all these paths.
 */
package imagedevice;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import app.App;

import app.control2.CameraModeHelper;

import com.valdetra.jni.ToolsJni;
import com.valdetra.ms.R;

import app.fileio.Marker;
import app.ipc.Request;
import app.settings.DataState;
import app.settings.MainControl;
import app.util.ElapsedTimeout;
import app.util.I2cDevice;
import util.Packets;
import app.util.SystemUtil;

import java.util.HashMap;

public class Chip8918Driver extends ImageDevice {

    // 视频时序参数的索引
    public int H_FP = 0;      // Horizontal Front Porch
    /**
     * These, with H_FP, are indexes into timingParams. checkDphy reads V_SYNC, V_BP, V_ACTIVE,
     * V_FP and H_ACTIVE from it, and checkVideo fills all ten in its default branch.
     */
    public int H_SYNC = 1;    // Horizontal Sync Width
    public int H_BP = 2;      // Horizontal Back Porch
    public int H_ACTIVE = 3;  // Horizontal Active Width
    public int H_TOTAL = 4;   // Horizontal Total = H_Active + H_FP + H_Sync + H_BP
    public int V_FP = 5;      // Vertical Front Porch
    public int V_SYNC = 6;    // Vertical Sync Width
    public int V_BP = 7;      // Vertical Back Porch
    public int V_ACTIVE = 8;  // Vertical Active Height
    public int V_TOTAL = 9;   // Vertical Total = V_Active + V_FP + V_Sync + V_BP

    // SharedPreferences中保存的键名
    public static String key_inputMode = "value_926",
        key_inputPhase = "value_8033_",
        key_inputOutput = "value_0x33_",
        key_inputLevel = "value_0x31_",
        key_inputSync = "value_8002_",
        key_extraMode = "value_extra_mode";

    /**
     * Fallback for the per-channel sync value in handleSetup, setImageAdjust, getSignalState and
     * checkSync; it starts at Java's default of 0.
     */
    public static int defaultValue;               // 默认的同步参数值
    /**
     * Looked up with a Size built from the current videoWidth and videoHeight to pick the default
     * output value; any size not listed falls back to 10.
     */
    public static HashMap<Size, Integer> mOutputCfgMaps = new HashMap<>(); // 存储分辨率和输出时序配置的映射
    static {
        // 分辨率与默认输出配置的映射
        mOutputCfgMaps.put(new Size(800, 480), 10);  // 800x480 -> 0x0A
        mOutputCfgMaps.put(new Size(400, 240), 16);  // 400x240 -> 0x10
        mOutputCfgMaps.put(new Size(576, 124), 2);   // 576x124 -> 0x02
    }

    public final boolean enabled = true;  // 是否启用该设备
    /**
     * One shared instance, so calling removeCallbacks(resetTask) before postDelayed merges
     * repeated requests into a single later reset2.
     */
    public final Runnable resetTask = new Runnable() {
        public void run() {
            reset2();  // 执行重置任务
        }
    };

    /**
     * Set only by checkVideo: true after a measurement inside the size limits, false otherwise.
     * getSignalState needs it as well as the status bits.
     */
    public boolean hasSignal6;  // 是否有信号
    /**
     * Raised by getSignalState when it copies a new size into lastSize. Cleared once the size and
     * settings are published on the next call, or by closeVideo2.
     */
    public boolean sizeChanged;  // 分辨率是否发生变化
    /**
     * Each poll run checks this too, so clearing it also stops a run that is already queued.
     */
    public boolean polling; // 是否正在轮询检查视频状态
    /**
     * Counts the unready runs in the current startPolling cycle; the cycle ends when it reaches
     * 31.
     */
    public int pollCount;
    /**
     * lastSize is the size last published; getSignalState compares it with videoWidth and
     * videoHeight to notice a change.
     */
    public Size lastSize = new Size(-1, -1), pendingSize = new Size(-1, -1);  // 视频尺寸
    /**
     * Defaults fit 800x480: horizontal total 1018 = 800 + 128 + 8 + 82 and vertical total 523 =
     * 480 + 20 + 3 + 20. enableI2c replaces the array for several extra modes, and checkVideo
     * overwrites it with measured values in its default branch.
     */
    public int[] timingParams = new int[] { 128, 8, 82, 800, 1018, 20, 3, 20, 480, 523 };  // 视频时序参数
    /**
     * -1 means unknown; openVideo2 measures again whenever either value is 0 or less.
     */
    public int videoWidth = -1, videoHeight = -1;  // 视频宽度和高度
    /**
     * Caches the last readStatus result; getSignalState refreshes it at most once per 150 interval
     * and acts on isChanged.
     */
    public Marker signalMarker = new Marker(-1, 4);  // 上一次的信号状态
    public ElapsedTimeout signalTimeout = new ElapsedTimeout();  // 信号状态的超时管理
    public Marker resetMarker = new Marker(Integer.MIN_VALUE, 5);  // 重置标记
    /**
     * Throttles the periodic status log in getSignalState to one line per 200 interval.
     */
    public ElapsedTimeout logTimeout = new ElapsedTimeout();  // 日志记录的超时管理

    /**
     * Keeps size measurement in openVideo2, chip loading in resetState and the register writes of
     * setImageAdjust from running at the same time.
     */
    public Object lock = new Object();  // 线程同步锁

    /**
     * Passed to initPll only when above 0; saved under key_inputMode and reported as index 0 of
     * update 0xAE.
     */
    public int videoMode = -1;  // 视频模式，-1表示没有设置
    public SharedPreferences prefs = null;  // 用于存储设备配置的SharedPreferences
    /**
     * Appended only to the level, output, phase and sync keys; the inputMode and extraMode keys
     * are shared by all channels.
     */
    public String keySuffix = "";  // 键的后缀，用于区分不同通道
    /**
     * Debounces resets: each run cancels a queued resetTask and queues it again 800 ms later, only
     * while loaded and DataState.accOn is 1, so a burst of runs gives one reset.
     */
    public Runnable videoCheckTask = new Runnable() {
        public void run() {
            // 删除并重新启动 resetTask 任务
            if (Chip8918Driver.this.loaded && DataState.accOn == 1) {
                Chip8918Driver.this.handler.removeCallbacks(Chip8918Driver.this.resetTask);
                Chip8918Driver.this.handler.postDelayed(Chip8918Driver.this.resetTask, 800);
            }
        }
    };
    /**
     * The poll runnable currently in use. startPolling replaces it and cancelPolling nulls it; a
     * run that finds itself no longer stored here exits.
     */
    public Runnable pollTask;

    /**
     * The system property gives the starting mode and a saved key_inputMode value overrides it.
     * With neither, the mode stays -1, so initState skips initPll.
     */
    public Chip8918Driver(int boardInputId, I2cDevice i2c, int chipID, Handler handler) {
        // 初始化父类 ImageDevice
        super(15, boardInputId, i2c, chipID, handler);
        this.prefs = App.getInstance().getSharedPreferences("Chip8918", Context.MODE_PRIVATE);

        // 从配置文件中读取视频模式
        this.videoMode = SystemUtil.getIntProperty("sys.c926.mode", -1);
        this.videoMode = this.prefs.getInt(key_inputMode, this.videoMode);
    }

    /**
     * Always true, so in resetState the loaded state depends only on initState.
     */
    public boolean canRun(int channel) {
        // 总是返回 true，表示设备可以运行
        return true;
    }

    /**
     * Answers only request channel 0xAE and fills the same sub-indexes that setImageAdjust accepts
     * (1 level, 2 output, 3 phase, 4 sync, -2 extra mode), plus 0 for videoMode. Any other channel
     * returns false.
     */
    @Override
    public boolean handleSetup(int channel, Request request) {
        // Here the output value falls back to a plain 10, without the per-size lookup in
        // mOutputCfgMaps that checkOutput and getSignalState use.
        if (channel == 0xAE) {
            // 获取当前通道的配置参数
            int inputOutput = this.prefs.getInt(key_inputOutput + this.keySuffix, 10);
            int inputLevel = this.prefs.getInt(key_inputLevel + this.keySuffix, 44);
            int inputPhase = this.prefs.getInt(key_inputPhase + this.keySuffix, 0);
            int inputSync = this.prefs.getInt(key_inputSync + this.keySuffix, defaultValue);

            // 填充 Request 对象以设置输入配置
            Packets.fill(request, channel, this.currentChannel, 1, inputLevel);
            Packets.fill(request, channel, this.currentChannel, 2, inputOutput);
            Packets.fill(request, channel, this.currentChannel, 3, inputPhase);
            Packets.fill(request, channel, this.currentChannel, 4, inputSync);
            Packets.fill(request, channel, this.currentChannel, 0, this.videoMode);

            // 读取额外的模式设置
            int extraMode = this.prefs.getInt(key_extraMode, -1);
            // The extra mode is read without keySuffix, so every channel reports the same value.
            Packets.fill(request, channel, this.currentChannel, -2, extraMode);
            return true;
        }
        return false;
    }

    /**
     * Skipped in debug mode. Otherwise it clears videoWidth and videoHeight so the next openVideo2
     * measures again, then asks ToolsJni to reset the chip with this chipId.
     */
    @Override
    public void reset2() {
        if (isDebugMode()) {
            // 调试模式下不执行重置操作
            return;
        }

        super.reset2();

        Log.e("Chip8918","==============================>> RESET  Waiting onUEvent START 1 chipid : " + this.chipId);

        // 重置视频宽高
        videoWidth = -1;
        videoHeight = -1;
        // 调用底层库重置视频 IC
        ToolsJni.cmd_33_reset_videoIc(this.chipId);
        Log.e("Chip8918","==============================>> RESET Waiting onUEvent END 1 chipid : " + this.chipId);
    }

    /**
     * Outside debug mode, a device that is not loaded drops any queued resetTask and resets at
     * once. The loaded flag is read after that reset.
     */
    @Override
    public boolean isSetupComplete() {
        Log.e("Chip8918","==============================>> setup()  chipid : " + this.chipId + " loaded: " + this.loaded);
        if (isDebugMode()) {
            return true;
        }
        // 检查加载状态，未加载则执行重置操作
        if (!this.loaded) {
            Handler localHandler = this.handler;
            if (localHandler != null) {
                localHandler.removeCallbacks(this.resetTask);
            }
            this.reset2();
        }
        return this.loaded;
    }

    /**
     * Reports the last published size under update 0xAD, or -1 x -1 when lastSize is null.
     */
    @Override
    public void setInputListener(Request request) {
        if (this.lastSize == null) {
            // 如果 lastSize 为空，设置为无效的输入大小
            Packets.fill(request, 0xAD, this.buildChannelArray(-1, -1));
        } else {
            // lastSize 有效时，设置相应的输入大小
            Packets.fill(request, 0xAD, this.buildChannelArray(this.lastSize.width, this.lastSize.height));
            Log.e("Chip8918","==============================>> 02 update " + this.lastSize + " chipid : " + this.chipId);
        }
    }

    /**
     * Polling is cancelled first, so a queued run cannot measure and fill the size back in after
     * it has been cleared. The cleared size is then sent under 0xAD before the base class closes.
     */
    @Override
    public void closeVideo2() {
        this.cancelPolling();

        // 重置视频宽高等状态
        this.videoWidth = -1;
        this.videoHeight = -1;
        this.lastSize.width = -1;
        this.lastSize.height = -1;
        this.sizeChanged = false;
        Log.e("Chip8918","==============================>> 03 update " + this.lastSize + " chipid : " + this.chipId);

        MainControl.notifyUpdate(0xAD, buildChannelArray(this.lastSize.width, this.lastSize.width));
        super.closeVideo2();
    }

    /**
     * Does nothing once polling is false, which includes a cycle that has already ended by itself.
     */
    public void cancelPolling() {
        if (polling) {
            polling = false;
            if (pollTask != null) {
                handler.removeCallbacks(pollTask);
                pollTask = null;
            }
            Log.e("Chip8918","----- Polling task cancelled");
        }
    }

    @Override
    public void start() {
        // 调用父类的 start 方法
        super.start();
    }

    /**
     * A new mode is saved with a synchronous commit and announced as index 0. If the chip is
     * loaded, any queued reset is dropped and reset2 runs at once.
     */
    public void setVideoMode(int videoMode) {
        // 如果视频模式有变化，更新配置并触发重置
        if (this.videoMode != videoMode) {
            this.videoMode = videoMode;
            this.prefs.edit().putInt(key_inputMode, this.videoMode).commit();
            MainControl.notifyUpdate(0xAE, currentChannel, 0, this.videoMode);
            if (this.loaded) {
                Handler localHandler = this.handler;
                if (localHandler != null) {
                    localHandler.removeCallbacks(this.resetTask);
                }
                this.reset2();
            }
        }
    }

    /**
     * The base open runs first. A channel change cancels a reset queued for the old channel. When
     * loaded, the size is measured under lock only if no valid size is known; when not loaded,
     * reset2 runs instead and measurement waits.
     */
    @Override
    public synchronized void openVideo2(int channel) {
        super.openVideo2(channel);
        Log.e("Chip8918","==============================>> 04 openVideo channel " + channel + " loaded : " + this.loaded + " chipid : " + this.chipId);
        // 通道变化时取消待执行的重置任务
        if (currentChannel != channel) {
            currentChannel = channel;
            if (handler != null) {
                handler.removeCallbacks(resetTask);
            }
        }

        // 确保在加载状态下才进行尺寸检查
        if (loaded) {
            synchronized (lock) {
                // 如果当前视频宽高无效，则需要重新检查并设置视频尺寸
                if (this.videoWidth <= 0 || this.videoHeight <= 0) {
                    this.checkVideoSize();
                }
            }
        } else {
            // 如果设备未加载，则执行复位
            reset2();
        }
    }

    // 读取状态
    public int readStatus() {
        // Picks page 0x80 and returns register 0x20 shifted right by 6: 0x40 gives 1 and 0xC0
        // gives 3. getSignalState counts only 1 as signal, and debug mode always returns 1.
        if (isDebugMode()) {
            return 1;
        }
        this.checkReg(0x80);
        return (this.readStatus(0x20) >> 6 & 255);
    }

    /**
     * Drops any queued reset before the base stop, so reset2 cannot run after stopping.
     */
    @Override
    public void stop() {
        // 移除 resetTask 的所有延迟任务
        this.handler.removeCallbacks(this.resetTask);
        super.stop();
    }

    /**
     * Debug mode takes the size from system properties, 800x480 by default. The three setup
     * sequences stop at the first failure, and their combined result goes to startPolling. Polling
     * runs either way; the result only decides whether configureTx programs the output side.
     */
    public final void checkVideoSize() {
        if (isDebugMode()) {
            // 在调试模式下，从属性中读取视频宽高
            this.videoWidth = SystemUtil.getIntProperty("sys.c8918.w", 800);
            this.videoHeight = SystemUtil.getIntProperty("sys.c8918.h", 480);
        }
        // 初始化设备并检查时序
        this.startPolling(this.enableI2c() && this.checkTiming() && this.checkSync());
    }

    /**
     * Per-extra-mode writes that finish output setup after checkDphy. Modes -1, 0, 1, 10 and any
     * value not listed write nothing and return true. The others write on pages 0x83 and 0x80 and
     * return false at the first failed write.
     */
    public final boolean checkModeTiming() {
        boolean ret = true;

        switch (this.prefs.getInt(key_extraMode, -1)) {

            case -1:
            case 0:
            case 10:
                break;

            case 1:
                break;

            case 2:
                ret = this.checkReg(0x83)
                    && this.readVideoValue(0x13, 0x03) > 0
                    && this.readVideoValue(0x15, 0x71) > 0
                    && this.checkReg(0x80)
                    && this.readVideoValue(0x16, 0x01) > 0
                    && this.readVideoValue(0x17, 0xC4) > 0;
                break;

            case 3:
                ret = this.checkReg(0x83)
                    && this.readVideoValue(0x13, 0x1E) > 0
                    && this.readVideoValue(0x15, 0x01) > 0
                    && this.checkReg(0x80)
                    && this.readVideoValue(0x16, 0x01) > 0
                    && this.readVideoValue(0x17, 0xC7) > 0;
                break;

            case 4:
                ret = this.checkReg(0x83)
                    && this.readVideoValue(0x12, 0x01) > 0
                    && this.readVideoValue(0x13, 0x00) > 0
                    && this.readVideoValue(0x15, 0x09) > 0
                    && this.checkReg(0x80)
                    && this.readVideoValue(0x16, 0x00) > 0
                    && this.readVideoValue(0x17, 0x84) > 0;
                break;

            case 5:
                ret = this.checkReg(0x83)
                    && this.readVideoValue(0x12, 0x01) > 0
                    && this.readVideoValue(0x13, 0x60) > 0
                    && this.readVideoValue(0x15, 0x01) > 0
                    && this.checkReg(0x80)
                    && this.readVideoValue(0x16, 0x01) > 0
                    && this.readVideoValue(0x17, 0x00) > 0;
                break;

            case 6:
                ret = this.checkReg(0x83)
                    && this.readVideoValue(0x12, 0x02) > 0
                    && this.readVideoValue(0x13, 0xA6) > 0
                    && this.readVideoValue(0x15, 0x20) > 0
                    && this.checkReg(0x80)
                    && this.readVideoValue(0x16, 0x00) > 0
                    && this.readVideoValue(0x17, 0x58) > 0;
                break;

            case 7:
                ret = this.checkReg(0x83)
                    && this.readVideoValue(0x12, 0x01) > 0
                    && this.readVideoValue(0x13, 0x00) > 0
                    && this.readVideoValue(0x15, 0x09) > 0
                    && this.checkReg(0x80)
                    && this.readVideoValue(0x16, 0x00) > 0
                    && this.readVideoValue(0x17, 0x20) > 0;
                break;

            case 8:
                ret = this.checkReg(0x83)
                    && this.readVideoValue(0x12, 0x01) > 0
                    && this.readVideoValue(0x13, 0x60) > 0
                    && this.readVideoValue(0x15, 0x0B) > 0
                    && this.checkReg(0x80)
                    && this.readVideoValue(0x16, 0x00) > 0
                    && this.readVideoValue(0x17, 0x58) > 0;
                break;

            case 9:
                // Only mode 9 also writes 0x03 on page 0x80, before 0x16 and 0x17.
                ret = this.checkReg(0x83)
                    && this.readVideoValue(0x12, 0x02) > 0
                    && this.readVideoValue(0x13, 0x50) > 0
                    && this.readVideoValue(0x15, 0x05) > 0
                    && this.checkReg(0x80)
                    && this.readVideoValue(0x03, 0x90) > 0
                    && this.readVideoValue(0x16, 0x00) > 0
                    && this.readVideoValue(0x17, 0xC8) > 0;
                break;

            // Modes 11 and 12 write 0x12 to 0x15 on page 0x83 only, with nothing on page 0x80.
            case 11:
                ret = this.checkReg(0x83)
                    && this.readVideoValue(0x12, 0x01) > 0
                    && this.readVideoValue(0x13, 0xEE) > 0 // 238
                    && this.readVideoValue(0x14, 0x48) > 0 // 72
                    && this.readVideoValue(0x15, 0x07) > 0;
                break;

            case 12:
                ret = this.checkReg(0x83)
                    && this.readVideoValue(0x12, 0x04) > 0
                    && this.readVideoValue(0x13, 0x33) > 0
                    && this.readVideoValue(0x14, 0x0F) > 0
                    && this.readVideoValue(0x15, 0x07) > 0;
                break;

            default:
                break;
        }

        return ret;
    }

    /**
     * When videoMode is above 0, initPll is tried with a 50 ms pause after each try, stopping at
     * the first success. Then the I2C, timing, sync and phase sequences run in that order, and the
     * first failure makes the whole result false.
     */
    public boolean initState() {
        Log.e("Chip8918","----- init_LT8918L_State");
        boolean ret = true;
        if (isDebugMode()) {
            // 调试模式下直接返回 true
            return true;
        }

        // 最多尝试 5 次初始化 PLL
        int flag = 5;
        // --flag is reached only after a failed try, and the loop goes on while flag stays above
        // 0: flag values 5, 4, 3, 2, 1 give five tries in all.
        do {
            // 初始化视频PLL
            ret = this.videoMode > 0 ? initPll(this.videoMode) : true;
            SystemUtil.sleep(50);
        } while(!ret && --flag > 0);

        return this.enableI2c() && this.checkTiming() && this.checkSync()
            && this.checkPhase();
    }

    /**
     * Each index saves a setting and, when it changed, announces it under 0xAE with the same index
     * handleSetup uses. Only indexes 1 to 4 write registers, and only when checkReg for the page
     * succeeds.
     */
    @Override
    public void setImageAdjust(int param, int value, int minVal, int maxVal) {
        // 根据传入的参数 param 来调整图像参数
        switch (param) {
            // Any negative value becomes -1, so -5 is stored as -1. It is saved without suffix,
            // and reset2 is queued 500 ms later in place of any queued reset, so rapid changes
            // reset once.
            case -2: // 调整额外模式
                int extraMode = this.prefs.getInt(key_extraMode, -1);
                if (value < 0) {
                    value = -1;
                }
                // 如果额外模式有变化，保存配置并触发重置
                if (extraMode != value) {
                    this.prefs.edit().putInt(key_extraMode, value).commit();
                    MainControl.notifyUpdate(0xAE, this.currentChannel, param, value);
                    synchronized(this.lock) {
                        this.handler.removeCallbacks(this.resetTask);
                        this.handler.postDelayed(this.resetTask, 500);
                    }
                }
                break;
            case -1: // 重置模式
                // Clears the per-channel values only when value is -1 and a valid size is known.
                // From the reset on, the defaults apply: level 44, size-based output, phase 0 and
                // defaultValue.
                if (value == -1 && this.videoWidth > 0 && this.videoHeight > 0) {
                    // 删除相关的配置并重置输入状态
                    this.prefs.edit().remove(key_inputLevel + this.keySuffix)
                        .remove(key_inputOutput + this.keySuffix)
                        .remove(key_inputPhase + this.keySuffix)
                        .remove(key_inputSync + this.keySuffix).commit();
                    this.reset2();
                }
                break;
            case 1: // 调整输入电平
                // The level goes to 0x31 on page 0x70, the same register checkOutput writes.
                if (this.prefs.getInt(key_inputLevel + this.keySuffix, 44) != value) {
                    this.prefs.edit().putInt(key_inputLevel + this.keySuffix, value).commit();
                    MainControl.notifyUpdate(0xAE, this.currentChannel, 1, value);
                    synchronized(this.lock) {
                        if (this.checkReg(0x70)) {
                            this.readVideoValue(0x31, value);
                        }
                    }
                }
                break;
            case 2: // 调整输入输出时序
                Size size = new Size(this.videoWidth, this.videoHeight);
                // The default depends on the current size: 800x480 gives 10, 400x240 gives 16,
                // 576x124 gives 2, anything else 10. While nothing is stored, a value equal to
                // that default is not saved or sent.
                int temp = mOutputCfgMaps.containsKey(size) ? mOutputCfgMaps.get(size) : 10;
                if (this.prefs.getInt(key_inputOutput + this.keySuffix, temp) != value) {
                    this.prefs.edit().putInt(key_inputOutput + this.keySuffix, value).commit();
                    MainControl.notifyUpdate(0xAE, this.currentChannel, 2, value);
                    synchronized(this.lock) {
                        if (this.checkReg(0x70)) {
                            this.readVideoValue(0x33, value);
                        }
                    }
                }
                break;
            case 3: // 调整输入相位
                if (this.prefs.getInt(key_inputPhase + this.keySuffix, 0) != value) {
                    this.prefs.edit().putInt(key_inputPhase + this.keySuffix, value).commit();
                    MainControl.notifyUpdate(0xAE, this.currentChannel, 3, value);
                    synchronized(this.lock) {
                        if (this.checkReg(0x80)) {
                            // Phase sits in bit 5 and up of 0x33 on page 0x80, with low bits 12:
                            // phase 2 gives 2 << 5 | 12 = 76. checkOutput writes the same form.
                            this.readVideoValue(0x33, (value << 5) | 12);
                        }
                    }
                }
                break;
            case 4: // 调整输入同步
                int inputSync = this.prefs.getInt(key_inputSync + this.keySuffix, defaultValue);
                if (inputSync != value) {
                    this.prefs.edit().putInt(key_inputSync + this.keySuffix, value).commit();
                    MainControl.notifyUpdate(0xAE, this.currentChannel, 4, value);
                    synchronized(this.lock) {
                        if (this.checkReg(0x80)) {
                            // Sync goes to 0x02 on page 0x80, the same register checkSync writes.
                            this.readVideoValue(0x02, value);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Called by the last poll run. On success it runs the TX PLL pulse, then the output, TX-ready,
     * D-PHY and mode-timing steps; each step runs only if the ones before it succeeded.
     */
    public final void configureTx(boolean success) {
        // 配置TX，如果成功，则继续配置，否则记录轮询失败
        if (success) {
            Log.e("Chip8918","----- vdLT8918L_TX_DPHY_Logic_Reset");
            boolean flag = this.checkTxPll();
            Log.e("Chip8918","----- vdLT8918L_TxPll_Output_Config");
            if (flag && this.checkOutput() && this.checkTxReady() && this.checkDphy()) {
                this.checkModeTiming();
            }
        } else {
            Log.e("Chip8918","----- Polling failed after max attempts");
        }
    }

    /**
     * Removes and replaces any earlier poll runnable; the new one runs on handler and posts itself
     * again every 200 ms. A run exits when polling was cleared, the device is not loaded, or a
     * newer startPolling replaced it.
     */
    public final void startPolling(final boolean success) {
        // 启动轮询，检查视频是否准备就绪
        if (pollTask != null) {
            handler.removeCallbacks(pollTask);
        }
        polling = true;
        pollCount = 0;
        pollTask = new Runnable() {
            @Override
            public void run() {
                if (!polling || !loaded || pollTask != this) {
                    Log.e("Chip8918","----- Polling cancelled");
                    return;
                }

                // Each run pulses the phase register, waits 200 ms inside the run, then measures.
                checkPhase();
                SystemUtil.sleep(200);
                boolean videoReady = checkVideo();

                // The cycle ends on the first valid measurement or when pollCount reaches 31, so
                // after at most 32 runs. configureTx gets true only if both the setup writes and
                // this measurement passed.
                if (videoReady || pollCount >= 31) {
                    polling = false;
                    configureTx(success && videoReady);
                } else {
                    // 每 6 次重新写入时序和同步配置
                    if (pollCount % 6 == 0 && checkTiming()) {
                        // Timing is rewritten on runs with pollCount 0, 6, 12, 18, 24 and 30, and
                        // sync only when those timing writes succeed.
                        checkSync();
                    }
                    pollCount++;
                    // A run that was cancelled or replaced while it was measuring does not post
                    // itself again.
                    if (polling && pollTask == this) {
                        handler.postDelayed(this, 200); // 200ms interval
                    }
                }
            }
        };
        handler.post(pollTask);
    }

    // 启用 I2C 设备
    public boolean enableI2c() {
        // Page 0x60 register 0xEE gets 0x01 first. Because of the && below, the mode table is
        // written only when this write succeeded.
        boolean ret = this.checkReg(0x60) && this.readVideoValue(0xEE, 0x01) > 0;

        int extraMode = this.prefs.getInt(key_extraMode, -1);
        Log.e("Chip8918","----- vdLT8918L_I2c_Enable extraMode: " + extraMode + " ret : " + ret);

        // extraMode picks a raw register table. Modes 4 to 8 and 10 to 12 also replace
        // timingParams for checkDphy, while 0 to 3 and 9 keep them. Values outside 0 to 12 pick no
        // table, so only the first write counts.
        int resId = -1;
        switch (extraMode) {

            case 0:
                resId = R.raw.chip8918_640x240;
                break;

            case 1:
                resId = R.raw.chip8918_400x250;
                break;

            case 2:
                resId = R.raw.chip8918_640x240;
                break;

            case 3:
                resId = R.raw.chip8918_640x240_1;
                break;

            case 4:
                timingParams = new int[] { 41, 128, 88, 800, 1057, 9, 2, 35, 480, 526 };
                resId = R.raw.chip8918_800x480_1;
                break;

            case 5:
                timingParams = new int[] { 41, 128, 88, 800, 1057, 9, 2, 15, 500, 526 };
                resId = R.raw.chip8918_800x500_2;
                break;

            case 6:
                timingParams = new int[] { 41, 128, 88, 800, 1057, 9, 2, 35, 480, 526 };
                resId = R.raw.chip8918_800x480_3;
                break;

            case 7:
                timingParams = new int[] { 4, 20, 20, 480, 524, 20, 2, 20, 272, 314 };
                resId = R.raw.chip8918_480x272;
                break;

            case 8:
                timingParams = new int[] { 41, 128, 88, 800, 1057, 9, 2, 15, 500, 526 };
                resId = R.raw.chip8918_800x500_3;
                break;

            case 9:
                resId = R.raw.chip8918_800x240_1rr;
                break;

            case 10:
                resId = R.raw.chip8918_800x480_4;
                timingParams = new int[] { 28, 3, 29, 800, 860, 22, 3, 7, 480, 513 };
                break;

            case 11:
                resId = R.raw.chip8918_800x480_5;
                timingParams = new int[] { 28, 3, 29, 800, 860, 22, 3, 7, 480, 513 };
                break;

            case 12:
                resId = R.raw.chip8918_800x480_4;
                timingParams = new int[] { 28, 3, 29, 800, 860, 22, 3, 7, 480, 513 };
                break;

            default:
                break;
        }

        // 根据 extraMode 写入对应的寄存器参数表
        if (resId > 0) {
            // The resource is read into an int array of register/value pairs and written by
            // handleChannels.
            return ret && handleChannels(SystemUtil.readIntArrayResource(App.getInstance(), resId, 16));
        }

        return ret;
    }

    // 复位状态
    @Override
    public void resetState() {
        // Runs under lock so loading cannot overlap with size measurement or setting writes.
        // Because canRun always returns true, loaded becomes the initState result.
        synchronized (this.lock) {
            setLoaded2(this.canRun(0) && this.initState());
        }
    }

    // 获取信号状态
    @Override
    public int getSignalState() {
        // 检查信号状态
        boolean signal = this.signalMarker.getValue() == 1;
        // The chip is read only when signalTimeout.isExpired(150) is true, and the timer then
        // restarts. Between reads, the cached signalMarker value is used.
        if (this.signalTimeout.isExpired(150)) {
            this.signalTimeout.start();
            signal = this.signalMarker.update(this.readStatus()) == 1;
        }

        // Signal counts only when the status equals 1, checkVideo found a valid size, and the
        // current channel is above 0.
        boolean isHasSignal = signal && this.hasSignal6 && this.currentChannel > 0;

        // 更新信号状态
        if (this.signalMarker.isChanged()) {
            if (signal) {
                // 信号准备就绪
                this.stopCheck();
                this.reset2();
            } else {
                // 没有信号
                this.videoWidth = -1;
                this.videoHeight = -1;
                this.lastSize.width = -1;
                this.lastSize.height = -1;
                this.lastFormat = -1;
                MainControl.notifyUpdate(0xAD, buildChannelArray(-1, -1));
            }
        }

        // 定期记录状态
        if (this.logTimeout.isExpired(200)) {
            this.logTimeout.start();
            Log.e("Chip8918","  CHECK SIGNAL : imagType :  " + this.currentChannel + " last  imagFormat :  " + this.lastFormat + "  isHasSignal  : " + this.hasSignal6 + " mSignalMarker: " + this.signalMarker + " chipid : " + this.chipId);
        }

        // Publishing takes two calls. The first call with a new size copies it into lastSize and
        // raises sizeChanged. The next call finds them equal, sends the four settings and the
        // size, and lowers the flag. Both calls return 1.
        if (isHasSignal) {
            if (this.lastSize.width == this.videoWidth
                && this.lastSize.height == this.videoHeight) {
                // 尺寸已记录，变化后上报一次配置
                if (this.sizeChanged) {
                    this.sizeChanged = false;
                    Size size = new Size(this.videoWidth, this.videoHeight);
                    // Same per-size output default as setImageAdjust index 2; for example, 400x240
                    // falls back to 16.
                    int output = mOutputCfgMaps.containsKey(size) ? mOutputCfgMaps.get(size) : 10;
                    int outputValue = this.prefs.getInt(key_inputOutput + this.keySuffix, output);
                    int levelValue = this.prefs.getInt(key_inputLevel + this.keySuffix, 44);
                    int phaseValue = this.prefs.getInt(key_inputPhase + this.keySuffix, 0);
                    int syncValue = this.prefs.getInt(key_inputSync + this.keySuffix, defaultValue);
                    MainControl.notifyUpdate(0xAE, currentChannel, 1, levelValue);
                    MainControl.notifyUpdate(0xAE, currentChannel, 2, outputValue);
                    MainControl.notifyUpdate(0xAE, currentChannel, 3, phaseValue);
                    MainControl.notifyUpdate(0xAE, currentChannel, 4, syncValue);
                    MainControl.notifyUpdate(0xAD, buildChannelArray(this.lastSize.width, this.lastSize.height));
                    Log.e("Chip8918","==============================>> 01 update " + this.lastSize + " chipid : " + this.chipId);
                }
                return 1;
            }
            this.lastSize.width = this.videoWidth;
            this.lastSize.height = this.videoHeight;
            this.sizeChanged = true;
            Log.e("Chip8918","==============================>> 00 SET " + this.lastSize + " videoWidth : " + videoWidth + " videoHeight : " + videoHeight + " chipid : " + this.chipId);
        }
        return (isHasSignal ? 1 : 0);
    }

    /**
     * Writes the stored sync value to 0x02 on page 0x80, then rewrites 0x03 with bits 6 and 7
     * cleared, so 0xC5 becomes 0x05. checkVideo later sets those bits again from the measured
     * polarity.
     */
    public boolean checkSync() {
        int inputSync = this.prefs.getInt(key_inputSync + this.keySuffix, defaultValue);
        return this.checkReg(0x80)
            && this.readVideoValue(0x02, inputSync) > 0
            && this.readVideoValue(0x03, this.readStatus(0x03) & 0x3F) > 0;
    }

    /**
     * Fixed writes on pages 0x70 and 0x80 that stop at the first failure; startPolling repeats
     * them every sixth run.
     */
    public boolean checkTiming() {
        return this.checkReg(0x70)
            && this.readVideoValue(0x01, 0x80) > 0
            && this.readVideoValue(0x03, 0x48) > 0
            && this.readVideoValue(0x04, 0xA2) > 0
            && this.readVideoValue(0x0C, 0x80) > 0
            && this.readVideoValue(0x13, 0x80) > 0
            && this.readVideoValue(0x18, 0x50) > 0
            && this.readVideoValue(0x38, 0xB0) > 0
            && this.checkReg(0x80)
            && this.readVideoValue(0x33, 0x0C) > 0
            && this.readVideoValue(0x38, 0x16) > 0;
    }

    /**
     * Writes 0x00, then after 5 ms 0xFF, to 0x10 on page 0x60. The second write runs only if the
     * page select and the first write succeeded.
     */
    public boolean checkPhase() {
        boolean ret = this.checkReg(0x60) && this.readVideoValue(0x10, 0x00) > 0;
        SystemUtil.sleep(5);
        return ret && this.readVideoValue(0x10, 0xFF) > 0;
    }

    /**
     * Same low-then-high pulse with a 5 ms gap, on register 0x0D of page 0x60.
     */
    public boolean checkTxPll() {
        boolean ret = this.checkReg(0x60) && this.readVideoValue(0x0D, 0x00) > 0;
        SystemUtil.sleep(5);
        return ret && this.readVideoValue(0x0D, 0xFF) > 0;
    }

    /**
     * Writes the phase word with low bits 9 (phase 0 gives 9) and waits 10 ms. It then joins the
     * low nibble of 0x30 with 0x31 and 0x32 into a 20-bit count divided by 1000: 0x01, 0x86, 0xA0
     * gives 100000 / 1000 = 100. Last come the fixed writes on page 0x83.
     */
    public boolean checkTxReady() {
        int inputPhase = this.prefs.getInt(key_inputPhase + this.keySuffix, 0);
        boolean ret = this.checkReg(0x80)
            && this.readVideoValue(0x33, (inputPhase << 5) | 9) > 0;

        SystemUtil.sleep(10);
        int fmValue = ((this.readStatus(0x30) & 0x0F) << 8) + this.readStatus(0x31);
        fmValue = ((fmValue << 8) + this.readStatus(0x32)) / 1000;

        return ret
            && this.checkReg(0x83)
            && this.readVideoValue(0x40, 0x00) > 0
            && this.readVideoValue(0x46, 0x08) > 0
            && this.readVideoValue(0x47, 0x08) > 0
            && this.readVideoValue(0x48, 0x0A) > 0
            && this.readVideoValue(0x4A, 0x30) > 0;
    }

    /**
     * Programs the page 0x70 output registers with the stored level and output values. It then
     * switches the phase word on page 0x80 from low bits 12 to low bits 9, with a 10 ms pause
     * after each; the status reads after each pause are discarded.
     */
    public boolean checkOutput() {
        boolean ret = this.checkReg(0x70)
            && this.readVideoValue(0x30, 0x00) > 0;
        int inputLevel = this.prefs.getInt(key_inputLevel + this.keySuffix, 44);
        ret = ret && this.readVideoValue(0x31, inputLevel) > 0;

        Size size = new Size(this.videoWidth, this.videoHeight);
        int value = mOutputCfgMaps.containsKey(size) ? mOutputCfgMaps.get(size) : 10;
        int inputOutput = this.prefs.getInt(key_inputOutput + this.keySuffix, value);
        Log.e("Chip8918","======>> GET value -- size " + size + " mOutputCfgMaps.containsKey(size) : " + mOutputCfgMaps.containsKey(size) + " value : " + value + " chipid : " + this.chipId);

        // Register 0x23 gets 0x2F, 0xAF and 0x9F in that order. A failed write skips the rest of
        // the chain.
        ret = ret
            && this.readVideoValue(0x33, inputOutput) > 0
            && this.readVideoValue(0x34, 0x02) > 0
            && this.readVideoValue(0x24, 0x64) > 0
            && this.readVideoValue(0x23, 0x2F) > 0
            && this.readVideoValue(0x23, 0xAF) > 0
            && this.readVideoValue(0x23, 0x9F) > 0
            && this.checkReg(0x80);

        int inputPhase = this.prefs.getInt(key_inputPhase + this.keySuffix, 0);
        ret = ret && this.readVideoValue(0x33, (inputPhase << 5) | 12) > 0;

        // The pause and status reads run even when an earlier write failed.
        SystemUtil.sleep(10);
        this.readStatus(0x30);
        this.readStatus(0x31);
        this.readStatus(0x32);

        boolean result = ret
            && this.checkReg(0x80)
            && this.readVideoValue(0x33, (inputPhase << 5) | 9) > 0
            && this.readVideoValue(0x6A, 0x0A) > 0
            && this.readVideoValue(0xBE, 0x40) > 0;

        SystemUtil.sleep(10);
        this.readStatus(0x30);
        this.readStatus(0x31);
        this.readStatus(0x32);
        return result;
    }

    /**
     * Writes page 0x83 from timingParams, so it must come after enableI2c or checkVideo has set
     * them. High bytes use / 256 and low bytes % 256: V_ACTIVE 480 gives 1 and 224, H_ACTIVE 800
     * gives 3 and 32. Sync, back porch and front porch send only their low byte.
     */
    public boolean checkDphy() {
        boolean result = this.checkReg(0x83)
            && this.readVideoValue(0x12, 0x01) > 0;
        Size size = new Size(this.videoWidth, this.videoHeight);
        // Camera mode 10 writes 0x56 to 0x13; any other mode writes 0x00.
        if (CameraModeHelper.isModeEquals(10)) {
            result = result && this.checkReg(0x83)
                && this.readVideoValue(0x13, 0x56) > 0;
        } else {
            result = result && this.readVideoValue(0x13, 0x00) > 0;
        }
        return result
            && this.readVideoValue(0x14, this.timingParams[V_SYNC] % 256) > 0
            && this.readVideoValue(0x15, this.timingParams[V_BP] % 256) > 0
            && this.readVideoValue(0x16, this.timingParams[V_ACTIVE] / 256) > 0
            && this.readVideoValue(0x17, this.timingParams[V_ACTIVE] % 256) > 0
            && this.readVideoValue(0x18, this.timingParams[V_FP] % 256) > 0
            && this.readVideoValue(0x19, 0x1E) > 0
            && this.readVideoValue(0x1A, 0x1E) > 0
            && this.readVideoValue(0x1B, 0x1E) > 0
            && this.readVideoValue(0x1C, this.timingParams[H_ACTIVE] / 256) > 0
            && this.readVideoValue(0x1D, this.timingParams[H_ACTIVE] % 256) > 0
            && this.readVideoValue(0x10, 0x58) > 0
            && this.readVideoValue(0x1F, 0x04) > 0
            && this.readVideoValue(0x11, 0x2C) > 0;
    }

    /**
     * Measures the input from page 0x80 status registers, and the active size alone decides
     * whether it is valid. On success it sets videoWidth, videoHeight, lastFormat 14 and
     * hasSignal6 and fixes the sync polarity. It then either applies the extra mode's fixed size
     * or stores the measured timings.
     */
    public boolean checkVideo() {
        this.checkReg(0x80);
        int fmValue = this.readVideoValue(0x38, 0x16);
        fmValue = this.readVideoValue(0x33, 0x0C);
        SystemUtil.sleep(10);

        {
            // Built the same way as in checkTxReady but not divided; it is only logged.
            fmValue = this.readStatus(0x30);
            fmValue = ((fmValue & 15) << 8) + this.readStatus(0x31);
            fmValue = (fmValue << 8) + this.readStatus(0x32);
            Log.e("Chip8918", "=====================>>>  vdLT8918L_Video_check() fm_value == " + fmValue);
        }

        // Each 12-bit field takes the low nibble of its first register as bits 8 to 11 and the
        // next register as the low byte: 0x03 and 0x20 give 0x320 = 800. Vertical sync, the
        // vertical porches and the polarity are single bytes.
        int totalWidth = (this.readStatus(0x4E) & 0x0F) << 8;
            totalWidth |= this.readStatus(0x4F);
        int totalHeight = (this.readStatus(0x4C) & 0x0F) << 8;
            totalHeight |= this.readStatus(0x4D);
        int activeWidth = (this.readStatus(0x52) & 0x0F) << 8 & 0xFFF;
            activeWidth |= this.readStatus(0x53);
        int activeHeight = (this.readStatus(0x50) & 0x0F) << 8 & 0xfff;
            activeHeight |= this.readStatus(0x51);
        int hSync = (this.readStatus(0x44) & 0x0F) << 8;
            hSync |= this.readStatus(0x45);
        int hBP = (this.readStatus(0x48) & 0x0F) << 8;
            hBP |= this.readStatus(0x49);
        int hFP = (this.readStatus(0x4A) & 0x0F) << 8;
            hFP |= this.readStatus(0x4B);
        int vSync = this.readStatus(0x43);
        int vBP = this.readStatus(0x46);
        int vFP = this.readStatus(0x47);
        int syncPol = this.readStatus(0x42);

        // The size is valid only when 100 < width ≤ 3000 and 100 < height ≤ 2000.
        if(activeWidth > 100 && activeWidth <= 3000
            && activeHeight > 100 && activeHeight <= 2000) {
            // 宽高按 4 对齐
            activeWidth -= activeWidth % 4;
            // Rounding is downward: 1366 becomes 1364 and 770 becomes 768.
            activeHeight -= activeHeight % 4;

            this.videoWidth = activeWidth;
            this.videoHeight = activeHeight;

            if (this.lastFormat != 14) {
                this.lastFormat = 14;
            }

            {
                Log.e("Chip8918", String.format("hactive : %d,  vactive : %d sync_polarity : %d "
                    , activeWidth, activeHeight, syncPol));

                Log.e("Chip8918", String.format("htotal : %d,  vtotal : %d "
                    , totalWidth, totalHeight));

                Log.e("Chip8918", String.format("hsa : %d,  vsa : %d ", hSync, vSync));

                Log.e("Chip8918", String.format("hbp : %d,  vsa : %d ", hBP, hBP));

                Log.e("Chip8918", String.format("hfp : %d,  vfp : %d ", hFP, vFP));
            }

            // If bit 0 of the polarity byte is 0, bit 6 of 0x03 is set; if bit 1 is 0, bit 7 is
            // set. Each step reads 0x03 again, so polarity 0 with 0x03 at 0x05 gives 0x45 and then
            // 0xC5.
            this.checkReg(0x80);

            // Fix sync polarity
            if ((syncPol & 1) == 0) {
                // 0x03
                int hsPol = this.readStatus(0x03);
                hsPol |= (1 << 6);
                this.readVideoValue(0x03, hsPol);
            }

            if ((syncPol & 2) == 0) {
                // 0x03
                int vsPol = this.readStatus(0x03);
                vsPol |= (1 << 7);
                this.readVideoValue(0x03, vsPol);
            }

            // Fixed-size modes report their set size whatever was measured and keep their
            // timingParams. Mode 12 also writes 0 to 0x03, which clears the polarity bits just
            // set. Other modes keep the measured size and copy all measured timings for checkDphy.
            switch (this.prefs.getInt(key_extraMode, -1)) {

                case 4:
                case 6:
                case 10:
                case 11:

                    this.videoWidth = 800;
                    this.videoHeight = 480;

                    break;

                case 5:
                case 8:

                    this.videoWidth = 800;
                    this.videoHeight = 500;

                    break;

                case 7:

                    this.videoWidth = 480;
                    this.videoHeight = 272;

                    break;

                case 9:

                    this.videoWidth = 800;
                    this.videoHeight = 240;

                    break;

                case 12:

                    this.videoWidth = 800;
                    this.videoHeight = 480;
                    this.readVideoValue(0x03, 0x00);

                    break;

                default:

                    this.timingParams[H_TOTAL] = totalWidth;
                    this.timingParams[V_TOTAL] = totalHeight;

                    this.timingParams[H_ACTIVE] = activeWidth;
                    this.timingParams[V_ACTIVE] = activeHeight;

                    this.timingParams[H_SYNC] = hSync;
                    this.timingParams[V_SYNC] = vSync;

                    this.timingParams[H_BP] = hBP;
                    this.timingParams[V_BP] = vBP;

                    this.timingParams[H_FP] = hFP;
                    this.timingParams[V_FP] = vFP;
            }

            return this.hasSignal6 = true;
        }

        // No valid video
        this.hasSignal6 = false;
        // The out-of-range values stay in videoWidth and videoHeight. openVideo2 measures again
        // only when one is 0 or less, and getSignalState ignores them because hasSignal6 is false.
        this.videoWidth = activeWidth;
        this.videoHeight = activeHeight;
        this.lastFormat = -1;

        return false;
    }

    /**
     * Every page-specific write sequence starts here, and it succeeds only when the write returns
     * more than 0.
     */
    public boolean checkReg(int reg) {
        // 向 0xFF 写入寄存器页
        return this.readVideoValue(0xFF, reg) > 0;
    }

    /**
     * Talks to device 0x2C: register 0x01 gets 0x02, register 0x02 gets mode, and register 0x01
     * gets 0x01 last. If 0x02 reads back different from mode, it waits 20 ms and writes once more.
     * The result is true only when all writes succeeded and the final readback equals mode.
     */
    public final boolean initPll(final int mode) {
        // 初始化 PLL，检测 I2C 写入是否成功
        boolean result = this.readI2cValue(0x2C, 0x01, 0x02) > 0;
        result = this.readI2cValue(0x2C, 0x02, mode) > 0 && result;

        // 检查读取的状态是否与预期一致
        if (this.readI2cStatus(0x2C, 0x02) != mode){
            SystemUtil.sleep(20);
            this.readI2cValue(0x2C, 0x02, mode);
        }

        result = result && this.readI2cStatus(0x2C, 0x02) == mode;
        // The write comes before && result, so it runs even after an earlier failure.
        result = this.readI2cValue(0x2C, 0x01, 0x01) > 0 && result;
        return result;
    }

    /**
     * Null data or fewer than two entries throws, and an i2cInvalid device returns false with no
     * writes. Entries are taken in pairs under i2cLock and an odd last entry is ignored, so length
     * 5 gives 2 pairs.
     */
    @Override
    public boolean handleChannels(int[] data) {
        if (data == null || data.length < 2) {
            throw new RuntimeException("flushParams  data is NULL  or  data  size < 2 !!!! ");
        }
        Log.e("Chip8918", "flushParams =============>> i2cInvalid : " + this.i2cInvalid);
        if (this.i2cInvalid) {
            return false;
        }
        synchronized (this.i2cLock) {
            // 数据按 [寄存器, 值] 成对写入
            int count = data.length / 2;
            Log.e("Chip8918", "flushParams  START  data  length = " + data.length);
            boolean result = true;
            for (int index = 0; index < count; index++) {
                int offset = index * 2;
                int reg = data[offset];
                int value = data[offset + 1];
                int ret = this.readVideoValue(reg, value);
                // Here a return of 0 counts as success, unlike the > 0 checks elsewhere. The first
                // negative return ends the loop and becomes the result.
                result = ret >= 0;
                Log.e("Chip8918", String.format("[ %02X,  %02X]", Integer.valueOf(reg), Integer.valueOf(value)) + "  result : " + result + " ret : " + ret);
                if (!result) {
                    break;
                }
            }
            Log.e("Chip8918", "flushParams  END  data  length = " + data.length + " result:" + result);
            return result;
        }
    }

}
