/*
 * Drives a two-channel video decoder chip over I2C for the reversing-camera path, keeping one
 * Channel state object per channel key (TYPE_A, TYPE_B) in the inherited channels array. Periodic
 * polling goes through isSignalPresent, which reads status registers, debounces signal presence,
 * signal format and AHD/TVI type, and marks signalReady when a confirmed format change needs its
 * register table rewritten by applyFormat. Video ID switches are deferred to a SetupVideoIdTask on
 * the shared handler, which waits while camera-state system properties report busy and then
 * rewrites register 0x50. Register access for one channel first writes propertyKey to register
 * 0x40, and multi-step register sequences run under the inherited lock. The isReady flag gates the
 * reported hasSignal and is changed only through setReadyDelayed.
 */
package imagedevice;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import app.App;

import base.Configure;

import app.control2.CameraModeHelper;

import com.valdetra.jni.ToolsJni;
import com.valdetra.ms.R;

import app.core.SystemController;

import java.util.Arrays;
import java.util.Locale;

import settings.CarSetMainConst;
import app.settings.DataState;

import app.util.I2cDevice;
import app.util.IntervalTimer;
import app.util.SystemUtil;

/**
 * 车外视频的tp2863驱动
 */
public class Tp2863Driver extends ReversingImageDevice {
    /**
     * Fallback VIN mapping value for TYPE_B: used for its videoId 0 in preInitCameraState, for
     * videoId 0x10 in onInit, and as the lookup default in setVideoId and SetupVideoIdTask when a
     * videoId has no mapping.
     */
    public static int defaultWidth = 64;
    /**
     * Volatile because it is read from the polling path and written from handler tasks; every
     * write goes through setReadyDelayed.
     */
    public volatile boolean isReady = false;
    /**
     * Posted 250 ms after isReady turns true, it pushes the current format and signal flags of
     * every channel; null entries are skipped.
     */
    public final Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            final int size = channels.size();
            for (int i = 0; i < size; i++) {
                ChannelState channel = channels.valueAt(i);
                if (channel != null) {
                    channel.updateFormatFlag();
                    channel.updateSignalFlag();
                }
            }
        }
    };

    /**
     * Format forced onto TYPE_B by resetState; preInitCameraState replaces it with the configured
     * value, whose own default is 7, so 6 only holds before that call.
     */
    public int initFormat = 6;

    /**
     * Passes 0x12 and the chip id to the superclass and shortens checkIntervalMs to 60.
     */
    public Tp2863Driver(int chipId, I2cDevice i2c, int id, Handler handler) {
        super(0x12, chipId, i2c, id, handler);
        checkIntervalMs = 60;
    }

    @Override
    public void resetImpl() {
        // In debug mode the chip is never reset, so the superclass reset and the native reset are
        // both skipped.
        if (isDebugMode()) return;

        super.resetImpl();
        Log.e("Chip2863", "============>> RESET START  chipid : " + chipId);
        ToolsJni.cmd_33_reset_videoIc(chipId);
        Log.e("Chip2863", "+===========>> RESET END  chipid : " + chipId);
    }

    @Override
    public int getInputMode() {
        // Any camera mode other than 1 pins the input mode to 2; only mode 1 uses the superclass
        // choice.
        if (DataState.cameraMode != 1) {
            return 2;
        }

        return super.getInputMode();
    }

    @Override
    public boolean isSetupComplete() {
        // Each call while not loaded triggers a full reset, so the result is whatever loaded holds
        // after that reset.
        if (!loaded) resetImpl();
        return loaded;
    }

    @Override
    public void preInitCameraState() {
        // TYPE_A starts with videoId 0 mapped to 0x10 and keeps its default format.
        Channel channel = new Channel(ImageDevice.TYPE_A);
        channel.addVideoIdMapping(0, 0x10);
        channels.put(ImageDevice.TYPE_A, channel);

        // Read before TYPE_B is created so that channel starts on the configured format rather
        // than the field default.
        initFormat = Configure.Property.CHIP9963_INIT_FORMAT.getInt(7);

        channel = new Channel(ImageDevice.TYPE_B);
        channel.addVideoIdMapping(0, defaultWidth);
        channel.formatFlag = initFormat;
        channels.put(ImageDevice.TYPE_B, channel);
    }

    @Override
    public void prepareChannel() {
        // Pre-decrement runs the body at most 19 times, 10 ms apart, so the wait is capped near
        // 190 ms; after that the caller proceeds even if the busy property is still 1.
        for (int count = 20; --count > 0;) {
            if (SystemUtil.getIntProperty("sys.fyt.cvbs.iic.busy", -1) == 1) {
                SystemController.sleepQuietly(10L);
            } else {
                return;
            }
        }
    }

    @Override
    public void setChannelVideo(int channel, int videoId) {
        // With filtering on, a request for a channel other than the current input mode is dropped
        // before any state changes.
        if (filterByInputMode && channel != getInputMode()) {
            return;
        }

        final int size = indexOfChannel(channel);
        final ChannelState state = channels.get(size);
        state.setVideoId(videoId);

        // CVBS ID传递到上级处理
        super.setChannelVideo(channel, videoId);
    }

    @Override
    public ChannelState getCurrentChannel() {
        // 尝试找到第一个存在的逆向摄像头
        int size = channels.size();
        // Each channel's active flag is recomputed as it is visited, so channels after the first
        // match keep their previous active value.
        for (int i = 0; i < size; i++) {
            ChannelState w = channels.get(i, null);
            w.active = w.videoIds.contains(getInputMode());
            if (w.active) return w;
        }

        return super.getCurrentChannel();
    }

    @Override
    public void onAllChannelsClosed() {
        Log.e("Chip2863", "===============>> updateParameters");

        // 当有摄像头准备就绪或者就绪状态变化时才存储参数
        synchronized (lock) {
            // First pass clears hasSignal on every channel and pushes the flag, so no channel
            // reports a signal while formats are rewritten.
            int size = channels.size();
            for (int i = 0; i < size; i++) {
                ChannelState channel = channels.valueAt(i);
                channel.hasSignal = false;
                channel.updateSignalFlag();
            }

            // Second pass rewrites only channels with a confirmed pending format; signalReady is
            // cleared whether or not the write worked, and the resolution is saved only on
            // success.
            for (int i = 0; i < size; i++) {
                ChannelState channel = channels.valueAt(i);
                if (channel.signalReady) {
                    boolean ready = channel.applyFormat();
                    channel.signalReady = false;
                    if (ready) channel.saveResolution();
                }
            }

            // Readiness is restored last, so updateTask republishes flags 250 ms after the tables
            // have been written.
            setReadyDelayed(true);
        }
    }

    /**
     * 如果任意视频通道设置成功，则返回true
     */
    public boolean updateChannels() {
        synchronized (lock) {
            int size = channels.size();
            boolean hasSignal = false;
            for (int i = 0; i < size; i++) {
                ChannelState channel = channels.valueAt(i);

                // Every channel is rewritten regardless of signalReady; channels whose formatFlag
                // has no register table return false from applyFormat and count as not set.
                boolean ready = channel.applyFormat();
                if (ready) channel.saveResolution();
                hasSignal = hasSignal || ready;
            }

            setReadyDelayed(true);
            return hasSignal;
        }
    }

    /**
     * Registers regId to VIN on the channel keyed by channel, creating that Channel on first use,
     * then hands regId and channel to setChannelValue. Example: (0x02, TYPE_A, 0x11) adds mapping
     * 2 to 0x11 on TYPE_A.
     */
    public void setChannelParam(int regId, int channel, int VIN) {
        ChannelState state;
        if (channels.indexOfKey(channel) < 0) {
            state = new Channel(channel);
            channels.put(channel, state);
        } else {
            state = channels.get(channel);
        }

        if (state instanceof Channel) ((Channel) state).addVideoIdMapping(regId, VIN);

        setChannelValue(regId, channel);
    }

    /**
     * 设置就绪状态
     */
    public void setReadyDelayed(boolean ready) {
        // The pending updateTask is always cancelled first, so at most one is queued; calling with
        // the value already held cancels it without posting a new one.
        handler.removeCallbacks(updateTask);
        if (isReady != ready) {
            isReady = ready;

            if (isReady) {
                handler.postDelayed(updateTask, 250L);
            } else {
                // Going not-ready clears hasSignal and pushes the flag at once, with no delay.
                int size = channels.size();
                for (int i = 0; i < size; i++) {
                    ChannelState channel = channels.valueAt(i);
                    if (channel != null) {
                        channel.hasSignal = false;
                        channel.updateSignalFlag();
                    }
                }

            }
        }
    }

    @Override
    public void onInit() {
        // Superclass setup runs first; each call then adds a videoId-to-VIN mapping. TYPE_A gets
        // videoIds 2, 4 to 8 mapped to 0x11 and 9 and 0x0F mapped to 0x10; TYPE_B gets 0x10 mapped
        // to defaultWidth.
        super.onInit();
        // ==== video path 1 ====
        setChannelParam(0x02, ImageDevice.TYPE_A, 0x11);
        setChannelParam(0x05, ImageDevice.TYPE_A, 0x11);
        setChannelParam(0x04, ImageDevice.TYPE_A, 0x11);
        setChannelParam(0x06, ImageDevice.TYPE_A, 0x11);
        setChannelParam(0x07, ImageDevice.TYPE_A, 0x11);
        setChannelParam(0x08, ImageDevice.TYPE_A, 0x11);
        setChannelParam(0x09, ImageDevice.TYPE_A, 0x10);
        setChannelParam(0x0F, ImageDevice.TYPE_A, 0x10);

        // ==== video path 2 ====
        setChannelParam(0x10, ImageDevice.TYPE_B, defaultWidth);
    }

    /**
     * 恢复到初始状态
     */
    @Override
    public void resetState() {
        // Held across both loops and updateChannels so no poll sees the temporary formats.
        synchronized (lock) {
            int size = channels.size();
            for (int i = 0; i < size; i++) {
                final ChannelState c = channels.valueAt(i);
                // TYPE_B is forced to initFormat and every other channel to format 2 so
                // applyFormat has a table to write.
                c.formatFlag = c.propertyKey == ImageDevice.TYPE_B ? initFormat : 2;
            }

            boolean hasSignal = updateChannels();
            for (int i = 0; i < size; i++) {
                ChannelState d = channels.valueAt(i);
                // Setting formatFlag to -1 after writing makes the next confirmed detection differ
                // from the current value and mark signalReady.
                d.formatFlag = -1;
            }

            // loaded follows the result: true if at least one channel table was written.
            setLoadImpl(hasSignal);
        }
    }

    /**
     * 摄像头状态机
     */
    public class Channel extends ReversingImageDevice.ChannelState {
        /**
         * 上一个检测到的信号类型
         */
        public int pendingFormat = -1;
        /**
         * 是否需要检测AHD类型
         */
        public boolean needCheckAhd = false;
        /**
         * Count of consecutive equal AHD candidates in debounceAhd.
         */
        public int ahdCandidateCount = 0;
        /**
         * AHD value being confirmed by debounceAhd.
         */
        public int lastAhdCandidate = -1;
        /**
         * 信号制式计数
         */
        public int formatCounter2 = 0;
        /**
         * 信号出现计数
         */
        public int signalCount = 0;
        /**
         * 当前摄像头的对应的驱动所检测到的类型
         */
        public int ahdType = 0;
        /**
         * 当前摄像头信号
         */
        public boolean signalOn = false;
        /**
         * 信号阀值
         */
        public int signalThreshold = 4;

        /**
         * Per-videoId memory of the last written format and the confirmed AHD mode, restored by
         * SetupVideoIdTask when that videoId is selected again.
         */
        public SparseArray<SignalInfo> signalInfos = new SparseArray<>();
        /**
         * videoId to VIN value; a stored -1 makes setVideoId and SetupVideoIdTask ignore that
         * videoId.
         */
        public SparseIntArray videoIdMap = new SparseIntArray();
        /**
         * At most one switch is pending; setVideoId cancels and replaces it, and the task clears
         * it when it finishes.
         */
        public SetupVideoIdTask setupTask = null;

        /**
         * Throttles the status log in hasSignal4 to about once per second.
         */
        public IntervalTimer signalTimer = new IntervalTimer();

        public Channel(int propertyKey) {
            super();

            // The channel key is used both as the register 0x40 selector and as the channel
            // number.
            this.propertyKey = propertyKey;
            // TYPE_A or TYPE_B可作为通道号
            this.channel = propertyKey;
        }

        @Override
        public void closeVideo() {
            super.closeVideo();

            // formatFlag goes back to -1 so the next detected format counts as a change after the
            // video is reopened.
            formatFlag = -1;
            hasSignal = false;
            updateSignalFlag();
            updateFormatFlag();
        }

        @Override
        public boolean applyFormat() {
            // Returns false without touching the chip for a negative key or for any formatFlag
            // other than 0, 1, 2, 3, 6 or 7, which have no table. A nonzero ahdType picks the TVI
            // tables for formats 2, 3, 6 and 7. The write order is: select channel via 0x40, 0x2A
            // to 0x38, format table, 0x2A to 0x30, mode bits in 0x42, 0x43, page 8 via 0x40, bits
            // in 0x22, then the output table.
            if (propertyKey < 0) {
                return false;
            }

            boolean isTvi = ahdType != 0;

            int mPalSet;
            int is1080;
            int isCvbs;
            String mTypeText;
            switch (formatFlag) {
                case 1:
                    mPalSet = R.raw.tp2863_cvbs_p;
                    mTypeText = "VIDEO_NP_PAL";
                    is1080 = 0;
                    isCvbs = 1;
                    break;
                case 0:
                    mPalSet = R.raw.tp2863_cvbs_n;
                    mTypeText = "VIDEO_NP_NTSC";
                    is1080 = 0;
                    isCvbs = 1;
                    break;

                case 2:
                    mPalSet = isTvi ? R.raw.tp2863_tvi_720_25 : R.raw.tp2863_ahd_720_25;
                    mTypeText = "VIDEO_NP_R720P25_" + (isTvi ? "TVI" : "AHD");
                    is1080 = 0;
                    isCvbs = 0;
                    break;
                case 3:
                    mPalSet = isTvi ? R.raw.tp2863_tvi_720_30 : R.raw.tp2863_ahd_720_30;
                    mTypeText = "VIDEO_NP_R720P30_" + (isTvi ? "TVI" : "AHD");
                    is1080 = 0;
                    isCvbs = 0;
                    break;

                case 6:
                    mPalSet = isTvi ? R.raw.tp2863_tvi_1080_25 : R.raw.tp2863_ahd_1080_25;
                    mTypeText = "VIDEO_NP_R1080P25";
                    is1080 = 1;
                    isCvbs = 0;
                    break;

                case 7:
                    mPalSet = isTvi ? R.raw.tp2863_tvi_1080_30 : R.raw.tp2863_ahd_1080_30;
                    mTypeText = "VIDEO_NP_R1080P30";
                    is1080 = 1;
                    isCvbs = 0;
                    break;

                default:
                    mPalSet = 0;
                    mTypeText = "VIDEO_UNKNOW";
                    is1080 = 0;
                    isCvbs = 0;
                    break;
            }

            if (mPalSet == 0) {
                return false;
            } else {
                String i2cDev = i2c.getDevicePath();
                int i2cIndex = -1;
                try{
                    // The bus index is the last character of the device path; a path ending in "3"
                    // gives 3, and a non-digit throws and leaves -1 so no native lock is taken.
                    i2cIndex = Integer.valueOf(i2cDev.charAt(i2cDev.length()-1) + "");
                }catch (Exception e){
                    // 解析失败时不加锁
                }
                int lockHandle = -1;
                if(i2cIndex >= 0) {
                    lockHandle = ToolsJni.callSystemCtrl(249, "i2cindex", i2cIndex, "lockhandle");
                }
                Log.e("lseccamm", "i2cName : " + i2cDev + " i2cIndex:" + i2cIndex + " lockRet:" + lockHandle);
                Log.e("lseccamm", "flush START: vChannel : " + propertyKey + " videoFormat:" + mTypeText + " hasSignal:" + hasSignal);
                // The && chain stops at the first failed write, but the register reads and the
                // later steps still run and only fold their results into isSuccess.
                boolean isSuccess = (writeRegister(0x40, propertyKey) && writeRegister(0x2A, 0x38))
                        && writeRegisterTable(SystemUtil.readIntArrayResource(App.getInstance(), mPalSet, 0x10))
                        && writeRegister(0x2A, 0x30);
                // Register 0x42 holds one bit per channel: TYPE_A owns bit 0 and TYPE_B bit 1,
                // each set to 1 when not 1080. Example: TYPE_B at 1080 with 0x42 reading 0x03
                // keeps bit 0 as 1, clears bit 1 and writes 0xF1.
                int oldUartControl = readStatus(0x42);
                int uartBit0 = oldUartControl & 0x01;
                int uartBit1 = (oldUartControl >> 1) & 0x01;

                if (propertyKey == ImageDevice.TYPE_A) {
                    uartBit0 = is1080 ^ 1;
                } else if (propertyKey == ImageDevice.TYPE_B) {
                    uartBit1 = is1080 ^ 1;
                }

                isSuccess = isSuccess && writeRegister(0x42, uartBit1 << 1 | 0xf0 | uartBit0);

                isSuccess = isSuccess && writeRegister(0x43, 0);
                isSuccess = isSuccess && writeRegister(0x40, 8);

                // The read and write of 0x22 happen after 0x40 has been set to 8. Bit 0 belongs to
                // TYPE_A and bit 1 to TYPE_B, each set to isCvbs, and 0x20 is always set. Example:
                // TYPE_A CVBS with 0x22 reading 0x22 writes 0x23.
                int reg22 = readStatus(0x22);
                int bit4 = reg22 & 0x01;
                int bit6 = (reg22 >> 1) & 0x01;

                if (propertyKey == ImageDevice.TYPE_A) {
                    bit4 = isCvbs;
                } else if (propertyKey == ImageDevice.TYPE_B) {
                    bit6 = isCvbs;
                }

                isSuccess = isSuccess && writeRegister(0x22, bit4 | (bit6 << 1 | 0x20));

                // Camera mode 11 selects a different output register table.
                int redId = CameraModeHelper.isModeEquals(11) ?
                        R.raw.tp2863_mipiout_7870 : R.raw.tp2863_mipiout;
                isSuccess = isSuccess
                        && writeRegisterTable(SystemUtil.readIntArrayResource(App.getInstance(), redId, 0x10));

                // Released only when a lock was taken, and released even if some writes failed,
                // since there is no early return between lock and unlock.
                if (lockHandle >= 0) {
                    ToolsJni.callSystemCtrl(0xf8, "lockhandle", lockHandle);
                }
                // The written format is remembered for this videoId so SetupVideoIdTask can reuse
                // it; videoId 0 is not stored.
                if(videoId != 0) {
                    SignalInfo info = signalInfos.get(videoId, new SignalInfo());
                    info.videoFormat = formatFlag;
                    signalInfos.put(videoId, info);
                }

                Log.e("lseccamm", "flush END:  vChannel : " + propertyKey + " videoFormat:" + mTypeText + "  ret : " + isSuccess);
                // Cleared even on failure, so a failed write is not retried until detection marks
                // the format again.
                signalReady = false;
                return isSuccess;
            }
        }

        @Override
        public boolean isSignalPresent() {
            // 未加载时直接返回
            if (!loaded) return false;
            // debug模式直接返回
            if (isDebugMode()) return true;
            // 当没有videoId时，直接返回false
            if (videoId == 0) return false;

            // Selects this channel's register page before every status read that follows.
            writeVideoValue(0x40, propertyKey);

            // 更新信号状态
            updateSignalState();

            // Format detection runs only while the raw signal bit is on; a confirmed new format
            // sets signalReady so a later applyFormat writes the matching table.
            boolean signal = hasSignal4();
            if (signalOn) {
                int detectedFormat = detectFormat();
                if (detectedFormat != -1 && formatFlag != detectedFormat) {
                    formatFlag = detectedFormat;
                    signalReady = true;
                    Log.e("Chip2863", "channel : " + videoId + " hasSignal : "
                            + signal + " TO  videoFormat :  " + formatFlag + " vTypeOrAhd: " + ahdType
                            + " chipid : " + chipId + " vChannel: " + propertyKey);
                }
            }

            // The debounced signal counts only when ahdType is not -1 and the raw bit is on; the
            // published hasSignal also needs isReady, while the return value uses the raw bit and
            // ahdType alone.
            signal = signal & ahdType != -1 & signalOn;

            final boolean hasSignal = signal && isReady;
            if (this.hasSignal != hasSignal) {
                this.hasSignal = hasSignal;
                updateSignalFlag();
            }

            // Pushes the format flag while a change is still waiting for its table write.
            if (signalReady) updateFormatFlag();
            return ahdType != -1 && signalOn;
        }

        @Override
        public void updateParams(int bright, int contrast, int saturation) {
            // Each write first waits for the CVBS busy property and reselects the channel.
            // Saturation is skipped if brightness failed, and contrast is written only if both
            // succeeded. Values are masked to 8 bits, so 300 becomes 0x2C.
            synchronized (lock) {
                prepareChannel();
                writeVideoValue(0x40, propertyKey);
                boolean b1 = writeRegister(0x10, bright & 0xFF);

                prepareChannel();
                writeVideoValue(0x40, propertyKey);
                boolean b2 = b1 && writeRegister(0x11, saturation & 0xFF);

                prepareChannel();
                writeVideoValue(0x40, propertyKey);
                if (b2) {
                    writeRegister(0x12, contrast & 0xFF);
                }
            }
        }

        @Override
        public void setVideoId(final int videoId) {
            Log.e("Chip2863", " setVideoId ==>> videoId : " + videoId + " this.videoId: " + this.videoId);
            boolean changeChannel;
            // Unmapped videoIds fall back to 16 for TYPE_A and defaultWidth for TYPE_B; a stored
            // -1 aborts the call.
            int value = videoIdMap.get(videoId, propertyKey == ImageDevice.TYPE_B ? defaultWidth : 16);
            if (value == -1) return;

            final int iv;
            final int ret;
            synchronized (lock) {
                writeVideoValue(0x40, propertyKey);
                iv = readStatus(0x50);

                // Low bits 0x05 give the wanted 0x50 bits and bits shifted down from the high
                // nibble give the mask. Example: VIN 0x11 gives wanted 1 and mask 1, so a 0x50
                // reading of 0x00 means a change; VIN 0x10 gives wanted 0, so a reading of 0x01
                // means a change and 0x00 does not.
                ret = value & 0x05;
                int bit2 = value >> 4 & 0x05;
                changeChannel = (iv & 0x0f & bit2) != ret;
            }

            int delayTime = 0;
            // A pending switch is always dropped; if it was a channel change and the new request
            // is not, readiness is restored at once because no switch will happen.
            if (setupTask != null) {
                if (setupTask.channelChanged && !changeChannel) {
                    // 即将恢复
                    setReadyDelayed(true);
                }

                Tp2863Driver.this.handler.removeCallbacks(setupTask);
                setupTask = null;
            }

            Log.e("Chip2863", "====>>> setVideoId videoId: " + videoId + " last : "
                    + this.videoId + " changeChannel : " + changeChannel);
            // Same videoId and no register change: nothing is scheduled, and positive ids only
            // republish their flags.
            if (this.videoId == videoId && !changeChannel) {
                if (videoId > 0) {
                    updateSignalFlag();
                    updateFormatFlag();
                }
            } else {
                Log.e("Chip2863", String.format("setVideoId 0x50 Reg value : %02X to %02X ", iv & 0xff, ret));
                // A real register change drops readiness first and waits 300 ms before the task
                // runs; other switches run on the next handler turn.
                if (changeChannel) {
                    // channels变化中
                    setReadyDelayed(false);
                    delayTime = 300;
                }

                setupTask = new SetupVideoIdTask(this.videoId, videoId);
                setupTask.channelChanged = changeChannel;
                Tp2863Driver.this.handler.postDelayed(setupTask, delayTime);
            }
        }

        /**
         * 去抖处理
         */
        public boolean hasSignal4() {
            // 0x01
            boolean is0x60 = false;
            // Both 0x70 and 0x60 must be fully set to count, so a full 0x70 reading also satisfies
            // the 0x60 test.
            final int reg01 = readStatus(0x01) & 0xFF;
            final boolean hasSignal = (reg01 & 0x70) == 0x70;

            is0x60 = (reg01 & 0x60) == 0x60;

            if (hasSignal || is0x60) {
                // Below the threshold each hit raises the count; with needCheckAhd set, bit 2 of
                // 0x01 is debounced and a confirmed change stores the AHD mode, marks signalReady
                // and restarts the count at 1 with threshold 4.
                if (signalCount < signalThreshold) {
                    signalCount++;
                    if (needCheckAhd) {
                        int debounceAhd = (reg01 >> 2) & 0x01;
                        debounceAhd = debounceAhd(debounceAhd);

                        final SignalInfo signalInfo = signalInfos.get(videoId, new SignalInfo());
                        if (ahdType != debounceAhd) {
                            Log.e("Chip2863", " CHECK SIGNAL  SURE old Ahd : " + ahdType
                                    + "  to New AHD: "
                                    + debounceAhd + "  this.videoId : " + videoId + " chipid : " + chipId);
                            ahdType = debounceAhd;
                            signalInfo.ahdMode = debounceAhd;
                            signalInfos.put(videoId, signalInfo);
                            signalReady = true;
                            signalCount = 1;
                            signalThreshold = 4;

                        } else {
                            if (hasSignal) {
                                signalThreshold = 4;
                                Log.e("Chip2863", " 111111  CHECK SIGNAL  SURE old Ahd : " + ahdType
                                        + "  to New AHD: "
                                        + debounceAhd + " chipid : " + chipId);
                            } else {
                                if (is0x60)
                                    Log.e("Chip2863", " 222222  CHECK SIGNAL  SURE old Ahd : " + ahdType
                                            + "  to New AHD: "
                                            + debounceAhd + " chipid : " + chipId);
                            }
                        }
                    } else {
                        signalThreshold = 4;
                        // Caps the count at 4 when the threshold had been 8, so the next hit can
                        // reach the threshold of 4 again.
                        signalCount = Math.min(signalCount, 4);
                    }
                }
                else if (is0x60 && !hasSignal) {
                    needCheckAhd = formatFlag != 13
                            && formatFlag != 0
                            && formatFlag != 1;
                    signalThreshold = needCheckAhd ? 8 : 4;

                    Log.e("Chip2863", " CHECK SIGNAL  SURE  is0x60:" + is0x60
                            + " ahd videoFormat : "
                            + formatFlag + "  needCheckAhd : " + needCheckAhd);

                }
            } else {
                // A miss decrements the count, but from exactly the threshold it drops to 0.
                // Example: threshold 4, four hits give true and one miss gives false at once.
                if (signalCount > 0) {
                    if (signalCount == signalThreshold) {
                        signalCount = 0;
                    } else {
                        signalCount--;
                    }
                }
            }

            // The extra 0x03 read happens only when the throttled log is printed.
            if (signalTimer.checkAndReset(1000)) {
                signalTimer.restart();
                Log.e("Chip2863", "hasSignal() " + this + String.format(" 0x01: %02X 0x03: %02X", reg01, readStatus(0x03))
                        + " isReady: " + isReady + " chipid : " + chipId);
            }

            // Returns true only once the consecutive-hit count has reached the current threshold.
            return signalCount >= signalThreshold;
        }

        /**
         * 调用之前必须确保reg40被设置成inputNum对应的值
         */
        public int detectFormat() {
            // Debug mode reports the current format, so no change is ever detected.
            if (isDebugMode()) return formatFlag;

            int videoFormat = -1;

            // 原始信号类型
            final int reg3 = readStatus(0x03) & 0x7;

            // The value is not used; only the read itself is made.
            readStatus(0x01);

            switch (reg3) {
                case 0:
                    videoFormat = 5;
                    break;
                case 1:
                    videoFormat = 4;
                    break;
                case 2:
                    videoFormat = 7;
                    break;
                case 3:
                    videoFormat = 6;
                    break;
                case 4:
                    videoFormat = 3;
                    break;
                case 6:
                    // Code 6 needs a further probe: after writing 0x2f and waiting 50 ms, 0x04
                    // reading 0x93 gives format 0 (NTSC in applyFormat) and 0x94 gives 1 (PAL);
                    // any other value leaves -1.
                    writeVideoValue(0x2f, 0x09);
                    SystemUtil.sleep(50L);
                    final int reg4 = readStatus(0x04);
                    if (reg4 == 0x93) {
                        videoFormat = 0;
                    } else if (reg4 == 0x94) {
                        videoFormat = 1;
                    }

                    break;
                case 5:
                    videoFormat = 2;
                    break;
                default:
                    break;
            }

            return debounceFormat(videoFormat);
        }

        /**
         * 信号格式去抖，连续检测到3次才切换
         */
        public final int debounceFormat(int input) {
            // A new value must be read three times in a row before it is returned; until then the
            // current format is returned. Example: formatFlag 2 and readings 3, 3, 3 return 2, 2,
            // then 3. A different value in between restarts the count, and -1 is debounced like
            // any other value.
            if (input != formatFlag) {
                if (input == pendingFormat) {
                    if (++formatCounter2 >= 3) {
                        formatCounter2 = 0;
                        return input;
                    }
                } else {
                    formatCounter2 = 1;
                    pendingFormat = input;
                }

                return formatFlag;
            }

            // Reading the current format again clears the counter but keeps the candidate.
            formatCounter2 = 0;
            return input;
        }

        public void addVideoIdMapping(int videoId, int vin) {
            // append behaves like put when the key is not above the last one, so a repeated
            // videoId overwrites its VIN.
            videoIdMap.append(videoId, vin);
        }

        /**
         * 更新信号状态
         */
        public boolean updateSignalState() {
            // While the CVBS side holds the bus the chip is not read and the cached state is
            // returned.
            boolean cvbsLoading = SystemUtil.getIntProperty("sys.fyt.cvbs.iic.busy", -1) == 1;
            // CVBS忙时跳过检查直接返回上次的结果
            if (cvbsLoading) {
                return signalOn;
            }

            if (isDebugMode()) {
                signalOn = true;
                return signalOn;
            }

            // 0x01 (7)
            // - 1'b0: detect video
            // - 1'b1: no video
            int i = readStatus(0x01);
            // Logs only when the state flips, so a steady signal produces no output.
            boolean signalOn = ((i >> 7) & 1) == 0;
            if (this.signalOn != signalOn) {
                this.signalOn = signalOn;
                Log.e("Chip2863", "vChannel :" + propertyKey + " signalOn= " + this.signalOn
                        + String.format("    0x01 REG : %02X", i)
                        + "  this.videoId  = " + videoId
                        + "  videoFormat :  " + formatFlag
                        + "    hasSingnal:  " + signalOn + " chipid : " + chipId);
            }

            return this.signalOn;
        }

        @Override
        public String toString() {
            return "Channel: [ index:" + channel + " vChannel:" + propertyKey + " videoId:" + videoId
                    + " isReverse:" + active + " videoFormat:" + formatFlag
                    + " vSignalOn:" + signalOn + " vSignalCnt:" + signalCount + "]";
        }

        /**
         * AHD类型去抖，连续检测到3次才切换
         */
        public int debounceAhd(int input) {

            // Input is compared with formatFlag, not ahdType: an input differing from formatFlag
            // must repeat three times before it is returned, and until then ahdType is returned
            // unchanged. An input equal to formatFlag is returned at once and resets the candidate
            // to 0.
            if (formatFlag != input) {
                if (input == lastAhdCandidate) {
                    if (++ahdCandidateCount >= 3) {
                        ahdCandidateCount = 0;
                        return input;
                    }
                } else {
                    ahdCandidateCount = 1;
                    lastAhdCandidate = input;
                }

                return ahdType;
            }

            lastAhdCandidate = 0;
            return input;
        }

        /**
         * Deferred videoId switch run on the driver handler; it reschedules itself while a camera
         * reports busy and clears setupTask when done.
         */
        public class SetupVideoIdTask implements Runnable {
            public int lastVideoId = 0;
            public int videoId = 0;
            public boolean channelChanged = false;

            /**
             * When enabled, a busy camera property blocks the switch only until delayMs has passed
             * since creation.
             */
            public boolean camWaitEnabled = false;
            public long startTime = 0L;
            public final long delayMs;

            public SetupVideoIdTask(int lastVideoId, int videoId) {
                this.delayMs = 500L;
                this.lastVideoId = lastVideoId;
                this.videoId = videoId;
                this.startTime = SystemClock.elapsedRealtime();
            }

            @Override
            public void run() {
                Log.e("Chip2863", "SetupVideoIdTask ====>>> setVideoId videoId: " + videoId + " lastVideoId : "
                        + lastVideoId + " isReady: " + isReady + " mTask: " + setupTask);

                // The VIN is looked up again at run time, so a mapping changed after scheduling is
                // used.
                int value = videoIdMap.get(videoId, propertyKey == ImageDevice.TYPE_B ? defaultWidth : 16);
                if (value == -1) return;

                boolean isLock = false;
                // Only when not ready are the camera state properties for indices 8 to 11 checked;
                // the first that reads 1 and is still inside the wait window blocks the switch.
                if (!isReady) {
                    Log.e("lseccamm", "Cam State Check START!!");
                    for (int i = 8; i < 12; i++) {
                        String property = String.format(Locale.US, "sys.fyt.cam%d_sta", i);
                        isLock = SystemUtil.getIntProperty(property, 0) == 1;
                        if (isLock) {
                            Log.e("lseccamm", property + " = 1");
                            if (camWaitEnabled) {
                                long now = SystemClock.elapsedRealtime();
                                isLock = now - startTime < delayMs;
                            }
                            if (isLock) {
                                break;
                            }
                        }
                    }
                    Log.e("lseccamm", "Cam State Check END!!");
                }

                // Removes any queued copy of itself so the repost below cannot create duplicates.
                handler.removeCallbacks(this);
                if (!isLock) {
                    synchronized (lock) {
                        Log.e("Chip2863", "SetupVideoIdTask ====>>> setVideoId videoId: " + videoId + " lastVideoId : "
                                + lastVideoId);
                        outerDriver().writeVideoValue(0x40, propertyKey);

                        int iv = readStatus(0x50);
                        int bit2 = (value >> 4) & 0x05;
                        int bit1 = value & 0x05;
                        Log.e("Chip2863", String.format(
                                "SetupVideoIdTask setVideoId 0x50 Reg value : %02X to %02X  VIN: %02X", iv & 0xff, bit1, value));

                        // Same test as setVideoId. Example: VIN 0x11 with 0x50 reading 0x04 writes
                        // 0x05; VIN 0x10 with 0x50 reading 0x05 writes 0x04, clearing only the
                        // masked bit.
                        final int ret = iv & 0x0f & bit2;
                        Log.e("Chip2863", String.format("SetupVideoIdTask setVideoId value : %02X, iv: %02X, bit: %02X, ret: %02X",
                                iv & 0xff, bit1, bit2, ret));
                        boolean changeChannel = false;
                        // New CVBS
                        if (ret != bit1) {
                            changeChannel = videoId > 0;

                            if (bit1 > 0) {
                                int newIv = (iv | bit1) & 0x05;
                                Log.e("Chip2863", String.format(
                                        "SetupVideoIdTask setVideoId ==== 0x50 Reg value : %02X to %02X ", iv & 0xff, newIv));
                                writeRegister(0x50, newIv);
                            } else {
                                int i = (iv ^ bit2) & (bit1 | iv) & 0x5;
                                Log.e("Chip2863",String.format("SetupVideoIdTask setVideoId ==== 0x50 Reg value : %02X to %02X ", iv & 0xff, i));
                                writeRegister(0x50, i);
                            }
                        }

                        // Read before the switch so 0x2A is rewritten only when it differs from
                        // 0x30, the value applyFormat leaves.
                        int videoMue = readStatus(0x2a);

                        Channel.this.videoId = videoId;
                        // The new videoId is sent up as command 68; a zero id sends 0 in the
                        // second argument.
                        final int[] params = buildParams(videoId, videoId > 0 ? 1 : 0);

                        // 发送到上级的东西
                        CarSetMainConst.sendCommand(68, params);

                        Log.e("Signal", "===>>Multi setVideoId  chipId : " + chipId + " channel : " + channel
                                + " data: " + Arrays.toString(params));

                        final int videoFormat;
                        final SignalInfo signalInfo = signalInfos.get(videoId, new SignalInfo());
                        videoFormat = signalInfo.videoFormat;

                        Log.e("Chip2863", "setVideoId channelChanged : " + changeChannel + " toVideoId: " + videoId
                                + " sChannel : "
                                + signalInfo + " videoFormat : " + formatFlag);
                        // If a format is remembered for this videoId and differs, it is adopted
                        // with its AHD mode, except for CVBS formats 0 and 1. The signal counter,
                        // hasSignal and threshold are reset and signalReady is set so the table
                        // gets rewritten.
                        if (videoFormat > -1) {
                            if (videoFormat != formatFlag) {
                                if (videoFormat != 0 && videoFormat != 1) {
                                    if (ahdType != signalInfo.ahdMode) {
                                        ahdType = signalInfo.ahdMode;
                                    }
                                }

                                formatFlag = videoFormat;
                                signalCounter.setValue(0);
                                hasSignal = false;
                                signalThreshold = 4;
                                signalReady = true;
                            }
                        }
                        Log.e("Signal", "setVideoId channelChanged : " + changeChannel + " toVideoId: " + videoId
                                + " sChannel : "
                                + signalInfo + " videoFormat : " + formatFlag);
                        // Readiness comes back here only when no table write is pending; otherwise
                        // it returns after the write.
                        if (videoId > 0 && !signalReady) {
                            if (videoMue != 0x30) {
                                outerDriver().writeRegister(0x2a, 0x30);
                            }

                            if (!isReady) setReadyDelayed(true);
                        }
                    }
                } else {
                    // Returns without clearing setupTask, so setVideoId still sees this task as
                    // pending and can cancel it.
                    handler.postDelayed(this, 150L);
                    return;
                }

                // A newer task may already have replaced setupTask; only this task's own reference
                // is cleared.
                if (this.equals(setupTask)) setupTask = null;
            }
        }

        /**
         * 信号参数
         */
        public class SignalInfo {
            /**
             * -1 means no format stored, which makes SetupVideoIdTask skip the restore.
             */
            public int videoFormat = -1;
            public int ahdMode = 0;

            @Override
            public String toString() {
                return "Signal[ntcsPal : " + videoFormat + " mAhd:" + ahdMode + "]";
            }
        }

        /**
         * Gives nested classes the enclosing driver for register writes.
         */
        final Tp2863Driver outerDriver() {
            return Tp2863Driver.this;
        }
    }

}
