/*
 * Drives a multi-channel video decoder by writing batches of values through flushParamList and
 * polling it with readStatus, keeping one VirtualChannel per source type. Startup follows a fixed
 * order: preInit builds the channels and onInit maps input ids to them. resetState then runs
 * checkSignalReady and onAllChannelsClosed, which writes the HD and signal flags, loads each
 * channel's format table, runs postFlush and finally calls setReady(true). The channel-enable flag
 * (channelSignalFlag) is recomputed by computeFlags and pushed by fixTask, which
 * setReadyToReversing, setChannelVideo and syncVideoIds post on the handler. lock2 serializes
 * reversing and video requests, while lock guards the parameter writes.
 */
package imagedevice;

import android.os.Handler;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.util.Log;

import app.App;
import app.fileio.Marker;
import app.settings.DataState;
import app.settings.MainControl;
import app.util.I2cDevice;
import app.util.SystemUtil;

import base.Configure;

import com.valdetra.jni.ToolsJni;
import com.valdetra.ms.R;

import java.util.Arrays;

public class ServiceLocator extends ReversingImageDevice {
    public final boolean enabled = true;
    /**
     * Overwritten from configuration in the constructor, falling back to 7. It is forced as the
     * format of TYPE_A channels in resetState and isSignalPresent, so 7 selects the 1080p30 table
     * in isReady.
     */
    public int defaultChannel = 7;
    /**
     * Holds either 0xc0 or 0 after updateHdFlags. It is written in checkChannelFlags and picks
     * each VirtualChannel's formatOffset.
     */
    public int hdMark = 0xc0;
    /**
     * Changed only through setReady. It is read from handler tasks and from signal polling, hence
     * volatile.
     */
    public volatile boolean ready;
    /**
     * Holds one bit per channel number, set while that channel decodes format 6 or 7 and cleared
     * (masked to the low four bits) otherwise.
     */
    public int channelHdEnable = 2;
    /**
     * The last flag value pushed with 0x81. It starts at 10 (binary 1010), and computeFlags uses
     * it as the base for clearing bits.
     */
    public int channelSignalFlag = 10;
    /**
     * Holds one bit per channel number, set while that channel decodes format 0 or 1; it is
     * written in checkChannelFlags.
     */
    public int channelHdFlag = 0xf0;
    /**
     * Held by setReadyToReversing and setChannelVideo so that reversing transitions and video
     * requests do not interleave.
     */
    public Object lock2 = new Object();

    public ServiceLocator(int chip, I2cDevice device, int type, Handler handler) {
        // Passes 17 as the first superclass argument and leaves ready false until
        // onAllChannelsClosed finishes a full parameter pass.
        super(17, chip, device, type, handler);
        ready = false;
        defaultChannel = Configure.Property.CHIP6854_INIT_FORMAT.getInt(7);
        checkIntervalMs = 60;
        PRESET_SIZES.put(0, new ImageDevice.Size(720, 504));
        PRESET_SIZES.put(1, new ImageDevice.Size(720, 604));
        Log.e("Chip6854", "------------->> setupVChannels mVirtualChannels : " + channels + " " + this);
    }

    /**
     * Posted 150 ms after setReady(true) and cancelled by every setReady call; it re-sends the
     * format and signal flags of each non-null channel.
     */
    public final Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            int cnt = channels.size();
            for (int i = 0; i < cnt; ++i) {
                ChannelState state = channels.valueAt(i);
                if (state != null) {
                    state.updateFormatFlag();
                    state.updateSignalFlag();
                }
            }
        }
    };
    /**
     * True while a fixTask is pending or sleeping. isSignalPresent skips its reads while it is
     * set, so flag changes are not mistaken for signal loss.
     */
    public boolean waitingFix = false;
    /**
     * Reads readyToReversing when it runs, not when it is posted, so a later transition is
     * reflected in the flags it writes.
     */
    public final Runnable fixTask = new Runnable() {
        @Override
        public void run() {
            fixSignalFlag(readyToReversing);
        }
    };

    @Override
    public void reset2() {
        // In debug mode nothing is reset, neither the superclass state nor the chip.
        if (isDebugMode()) {
            return;
        }
        super.reset2();
        Log.e("Chip6854", "==============================>> RESET  Waiting onUEvent START 1 chipid : " + this.chipId);
        // Runs after the superclass reset so the native reset acts on this chipId once shared
        // state is cleared.
        ToolsJni.cmd_33_reset_videoIc(this.chipId);
        Log.e("Chip6854", "==============================>> RESET Waiting onUEvent END 1 chipid : " + this.chipId);
    }

    @Override
    public int getInputMode() {
        int vl = 1;
        // Only an inputMode of 1 defers to the superclass; every other value reports input 2.
        if (vl == DataState.inputMode) {
            return super.getInputMode();
        }
        return 2;
    }

    @Override
    public void setReadyToReversing(boolean isReady) {
        Log.e("chip", this + " setReadyToReversing:  " + supportsReversing);
        synchronized (lock2) {
            if (supportsReversing) {
                Log.e("Chip6854", "setReadyToReversing:  last readyToReversing  : " + readyToReversing + "    readyToReversing: " + isReady);
            } else {
                Log.e("Chip6854", this + " isSupportReversing:  " + supportsReversing);
            }
            // This check runs under lock2, so a repeated call with the same state does nothing and
            // leaves any pending fixTask alone.
            if (!supportsReversing || readyToReversing == isReady) {
                return;
            }

            readyToReversing = isReady;
            // Cancels a fix posted for the previous state before the channels are rearranged; a
            // new one is posted at the end.
            handler.removeCallbacks(fixTask);
            waitingFix = false;

            boolean skipTimeout = isReady
                    && SystemProperties.getBoolean("persist.lesc.video.ignore", false);
            // Within the first 50 s of uptime the timeout is always 3000 ms. After that it is 2000
            // ms, or 0 when entering with persist.lesc.video.ignore set; for example, entering at
            // 60 s uptime with the property true gives 0.
            if (SystemClock.elapsedRealtime() > 50000) {// after 50s
                reverseTimeoutMs = skipTimeout ? 0 : 2000;
            } else {
                reverseTimeoutMs = 3000;// at first start
            }
            if (!isReady) {// Exit Reversing
                Log.e("Chip6854", "   ==========>>> 003  reversing HandlerMain.backcar(0);  chipid : " + this.chipId + " reverseId: " + getInputMode());
                MainControl.setBackCar(0);
                closeVideo2();
                int cnt = channels.size();
                ChannelState rvChannel = this.getCurrentChannel();
                Log.e("Signal", "   ==========>>>  0101  rvChannel  " + rvChannel.savedChannel + " " + rvChannel.videoId);
                // If the reversing channel had been showing some other input before reversing, it
                // is blanked and disabled. Setting reversingStartMs to Integer.MAX_VALUE marks
                // that no reversing is in progress.
                if (rvChannel.savedChannel != getInputMode()) {
                    Log.e("Signal", "   ==========>>>    setVideoId  VIDEO_ID_NULL");
                    rvChannel.setVideoId(VIDEO_ID_NULL);
                    rvChannel.setEnabled(false);
                    SystemUtil.sleep(150);
                    reversingStartMs = Integer.MAX_VALUE;
                }
                // Restores what syncReversing saved. Channels with nothing saved are closed
                // (except TYPE_A), saved inputs listed in extraChannels are reopened, and every
                // savedChannel is cleared so the next entry starts clean.
                for (int i = 0; i < cnt; ++i) {
                    ChannelState state = channels.valueAt(i);
                    if (state.savedChannel == VIDEO_ID_NULL) {
                        if (state.propertyKey != TYPE_A) {
                            state.closeVideo();
                        }
                        continue;
                    }
                    if (extraChannels.contains(state.savedChannel)) {
                        openVideo2(state.savedChannel);
                    }
                    state.savedChannel = VIDEO_ID_NULL;
                }
            } else {// Enter Reversing
                // Records the start time and lets syncReversing save and close the other channels.
                reversingStartMs = SystemClock.elapsedRealtime();
                syncReversing();
            }
            boolean isWaitingFix0x81 = false;
            int channelFlags = this.computeFlags(isReady);
            // When the computed flag differs from the current one, the fix is delayed 500 ms so
            // channel switches settle first; otherwise it is still posted, with no delay.
            if (channelFlags != channelSignalFlag) {
                isWaitingFix0x81 = true;
            }
            waitingFix = isWaitingFix0x81;
            handler.postDelayed(fixTask, isWaitingFix0x81 ? 500 : 0);

            Log.e("Signal", " 0000   ==========>>>    isWaitingFix0x81 : " + isWaitingFix0x81 + " channelSignalFlag: "
                    + Integer.toBinaryString(channelSignalFlag & 0xff) + " flag: " + Integer.toBinaryString(channelFlags & 0xff));
        }
    }

    @Override
    public boolean isSetupComplete() {
        // Triggers a chip reset when not loaded and reports loaded as it stands after that call.
        if (!this.loaded) {
            this.reset2();
        }
        return this.loaded;
    }

    @Override
    public void preInit() {
        // Create separate VirtualChannels for each source type
        channels.put(TYPE_B, new VirtualChannel(TYPE_B, TYPE_A, true));
        // Each channel number equals its key, so computeFlags and the flag bits shift by these
        // constants. The TYPE_B channel carries propertyKey TYPE_A and starts enabled through the
        // third argument.
        channels.put(TYPE_C, new VirtualChannel(TYPE_C, TYPE_C, false));
        ChannelState vchannelD = new VirtualChannel(TYPE_D, TYPE_D, false);
        // TYPE_D starts with signal present and format 2 (the 720p25 table), so it is loaded on
        // the first parameter pass without waiting for detection.
        vchannelD.hasSignal = true;
        vchannelD.signalCounter.forceValue(1);
        vchannelD.formatFlag = 2;
        channels.put(TYPE_D, vchannelD);
        Log.e("Chip6854", "------------->> Chip6854  setupVirtualChannels :" + channels);
    }

    @Override
    public void syncReversing() {
        Log.e("Chip6854", "   ==========>>>syncReservingk()    loaded : " + loaded
                + " readyToReversing: " + readyToReversing + " chip id = " + this.chipId + " type : " + this.deviceType);
        if (!supportsReversing) {
            return;
        }
        // An unloaded chip is fully reinitialized before any channel is switched for reversing.
        if (!loaded) {
            resetState();
        }
        if (!readyToReversing) {
            return;
        }
        int cnt = channels.size();
        ChannelState rvChannel = getCurrentChannel();
        // Remembers what the reversing channel showed so setReadyToReversing can restore it on
        // exit.
        rvChannel.savedChannel = rvChannel.videoId;
        if (!isCurrentChannel()) {
            Log.e("Chip6854", "  closeVideo 000");
            Log.e("Signal", "   ==========>>> 01    setVideoId  VIDEO_ID_NULL");
            // The old video is dropped and the code waits 150 ms before the channel is retargeted
            // in the loop below.
            rvChannel.setVideoId(VIDEO_ID_NULL);
            SystemUtil.sleep(150);
        }
        for (int i = 0; i < cnt; ++i) {
            ChannelState state = channels.valueAt(i);
            // Channels keyed TYPE_A are left untouched by reversing.
            if (state.propertyKey == TYPE_A) {
                continue;
            }

            // The reversing channel is pointed at the reversing input and enabled. Every other
            // channel showing a video stores it in savedChannel and closes it.
            if (!isCurrentChannel() && state == rvChannel) {
                state.setVideoId(getInputMode());
                state.setEnabled(true);
            } else {
                if (state != rvChannel) {
                    if (state.videoId != VIDEO_ID_NULL) {
                        state.savedChannel = state.videoId;
                        state.closeVideo();
                    }
                }
            }
        }
    }

    @Override
    public void setChannelVideo(int what, int videoId) {
        // While reversing, requests for any input other than the reversing one are dropped.
        if (readyToReversing && what != getInputMode()) {//Reverse close
            return;
        }
        synchronized (lock2) {
            Log.e("Chip6854", "00 ==>> requestVideo  videoId : " + videoId + " what : " + what);
            int cnt = channels.size();
            int index = indexOfChannel(what);
            ChannelState inputChannel = channels.get(index);
            // Runs only for an open request (what equals videoId) whose channel exists. TYPE_A
            // channels are always enabled, channels whose videoIds contain the input are enabled,
            // and all others are disabled, blanked and removed from channelVideoIds.
            if (what == videoId && inputChannel != null) {//Open video
                for (int i = 0; i < cnt; ++i) {
                    ChannelState state = channels.valueAt(i);
                    boolean enabled;
                    if (state.propertyKey == TYPE_A) {
                        enabled = true;
                        state.setEnabled(enabled);
                    } else {
                        boolean contains = state.videoIds.contains(what);
                        // A channel already mapped to this input in channelVideoIds is skipped, so
                        // reopening the same input does not reset its signal counter through
                        // setEnabled.
                        if (contains && channelVideoIds.get(state.channel, VIDEO_ID_NULL) == what) {
                            continue;
                        }
                        enabled = contains;
                        state.setEnabled(enabled);
                        if (!enabled) {
                            Log.e("Signal", "   ==========>>> 02   setVideoId  VIDEO_ID_NULL");
                            state.setVideoId(VIDEO_ID_NULL);
                            channelVideoIds.delete(state.channel);
                        }
                    }
                    Log.e("Chip6854", "requestVideo ===  vChannel index : " + state.channel + " vChannel: " + state.propertyKey + " " + state.enabled);
                }
            }
            Log.e("Chip6854", "01 ==>> requestVideo() videoId : " + videoId);
            super.setChannelVideo(what, videoId);
            Log.e("Chip6854", "02 ==>> requestVideo() videoId : " + videoId);
            // Any non-null request pauses signal polling through waitingFix and recomputes the
            // flag 300 ms later, after the superclass has applied the change.
            if (videoId != VIDEO_ID_NULL) {
                handler.removeCallbacks(fixTask);
                waitingFix = true;
                handler.postDelayed(fixTask, 300);
            }
        }
    }

    @Override
    public void syncVideoIds() {
        // Uses the same 300 ms deferred flag fix as setChannelVideo, replacing any fix already
        // pending.
        super.syncVideoIds();
        handler.removeCallbacks(fixTask);
        waitingFix = true;
        handler.postDelayed(fixTask, 300);
    }

    @Override
    public void onAllChannelsClosed() {
        Log.e("Chip6854", "updateParameters  index : " + String.format(" channelHdFlag: %02X", channelHdFlag)
                + " channelSignalFlag: " + Integer.toBinaryString(channelSignalFlag & 0xff));
        // The order matters: updateHdFlags must run before checkChannelFlags writes hdMark, the
        // per-channel tables come before postFlush, and ready is raised last so updateTask sees
        // the final state.
        synchronized (lock) {
            updateHdFlags();
            checkChannelFlags();
            updateChannels();
            postFlush();
            setReady(true);
        }
        Log.e("Chip6854", "updateParameters  END!!");
    }

    /**
     * Runs on the handler through fixTask and writes 0x81 only when the computed flag differs from
     * the stored one.
     */
    public final void fixSignalFlag(boolean isReady) {
        Log.e("Chip6854", "START fix0x81  mChannelHdEnable: " + Integer.toBinaryString(channelHdEnable & 0xff)
                + " channelSignalFlag: " + Integer.toBinaryString(channelSignalFlag & 0xff));
        final int oldFlag = channelSignalFlag;
        channelSignalFlag = computeFlags(isReady);
        if (oldFlag != channelSignalFlag) {
            flushParamList(0x81, channelSignalFlag);
            Log.e("Signal", "End fix0x81 channelSignalFlag: " + Integer.toBinaryString(channelSignalFlag & 0xff)
                    + " mChannelHdEnable: " + Integer.toBinaryString(channelHdEnable & 0xff));
        }
        // Sleeps 100 ms before clearing waitingFix, which keeps isSignalPresent from reading the
        // chip right after the flag write.
        if (waitingFix) {
            SystemUtil.sleep(100);
            waitingFix = false;
        }
    }

    public final void updateHdFlags() {
        int cnt = channels.size();
        // reset flags bits for all channels using HD mode
        int flag = 0;
        // collect flags bits of all channels using HD mode
        for (int i = 0; i < cnt; ++i) {
            ChannelState state = channels.valueAt(i);
            // Any single 1080-line channel switches the whole chip to 0xc0; otherwise hdMark
            // becomes 0.
            if (state.getResolution().height == 1080) {
                flag = 0xc0;
            }
        }
        hdMark = flag;
        for (int i = 0; i < cnt; ++i) {
            ChannelState state = channels.valueAt(i);
            if (state instanceof VirtualChannel) {
                ((VirtualChannel) state).formatOffset = hdMark == 0xc0 ? 2 : 1;
            }
        }
    }

    @Override
    public void setImageAdjust(int what, int brightness, int contrast, int saturation) {
        int index = indexOfChannel(what);
        // An index of zero or below is ignored; the found index is then used as the lookup key
        // into channels.
        if (index > 0) {
            synchronized (lock) {
                ChannelState state = channels.get(index, null);
                if (state != null) {
                    state.updateParams(brightness, contrast, saturation);
                }
            }
        }
    }

    /**
     * Calls isReady on every channel even after one succeeds, because isReady writes that
     * channel's format table. It returns true if any channel loaded, and saves the resolution of
     * each loaded channel.
     */
    public boolean updateChannels() {
        boolean ret = false;
        int cnt = channels.size();
        for (int i = 0; i < cnt; ++i) {
            ChannelState state = channels.valueAt(i);
            boolean isReady = state == null ? false : state.isReady();
            if (isReady) {
                state.saveResolution();
            }
            if (ret || isReady) {
                ret = true;
            } else {
                ret = false;
            }
        }
        return ret;
    }

    public final boolean postFlush() {
        boolean ret = false;
        Log.e("Chip6854", "postFlush  index : " + String.format(" channelHdFlag: %02X", channelHdFlag) + String.format(" channelSignalFlag: %02X", channelSignalFlag));
        // The first batch embeds channelSignalFlag with 0x10 set, so the value from
        // checkChannelFlags is reused here.
        if (flushParamList(0xff, 9,
                0x00, 3,
                0xff, 0x08,
                0x04, 0x03,
                0x6c, 0x10 | channelSignalFlag,
                0x06, 0x7c,
                0x21, 1,
                0x34, 6,
                0x35, 0x0b
        )) {
            ret = true;
        }
        // For each type with signal and a valid resolution, half the width is split into two bytes
        // with getByteAt and written to a pair of slots specific to that type. For example, width
        // 1280 writes bytes 0 and 1 of 640. Once ret is false, later writes are skipped by the
        // short-circuit.
        if (channels.indexOfKey(TYPE_A) >= 0) {
            ChannelState state = channels.get(TYPE_A);
            if (state != null && state.hasSignal) {
                if (state.getResolution().isValid()) {
                    ImageDevice.Size res = state.getResolution();
                    if (ret && flushParamList(0x78, SystemUtil.getByteAt(res.width / 2, 0),
                            0x79, SystemUtil.getByteAt(res.width / 2, 1))) {
                        ret = true;
                    } else {
                        ret = false;
                    }
                }
            }
        }
        if (channels.indexOfKey(TYPE_B) >= 0) {
            ChannelState state = channels.get(TYPE_B);
            if (state != null && state.hasSignal) {
                if (state.getResolution().isValid()) {
                    ImageDevice.Size res = state.getResolution();
                    if (ret && flushParamList(0x7a, SystemUtil.getByteAt(res.width / 2, 0),
                            0x7b, SystemUtil.getByteAt(res.width / 2, 1))) {
                        ret = true;
                    } else {
                        ret = false;
                    }
                }
            }
        }
        if (channels.indexOfKey(TYPE_C) >= 0) {
            ChannelState state = channels.get(TYPE_C);
            if (state != null && state.hasSignal) {

                if (state.getResolution().isValid()) {
                    ImageDevice.Size res = state.getResolution();
                    if (ret && flushParamList(0x7c, SystemUtil.getByteAt(res.width / 2, 0),
                            0x7d, SystemUtil.getByteAt(res.width / 2, 1))) {
                        ret = true;
                    } else {
                        ret = false;
                    }
                }
            }
        }
        if (channels.indexOfKey(TYPE_D) >= 0) {
            ChannelState state = channels.get(TYPE_D);
            if (state != null && state.hasSignal) {
                if (state.getResolution().isValid()) {
                    ImageDevice.Size res = state.getResolution();
                    if (ret && flushParamList(0x7e, SystemUtil.getByteAt(res.width / 2, 0),
                            0x7f, SystemUtil.getByteAt(res.width / 2, 1))) {
                        ret = true;
                    } else {
                        ret = false;
                    }
                }
            }
        }
        // The closing batch runs only if every earlier write succeeded, so one failure leaves
        // postFlush returning false.
        if (ret && flushParamList(0x6c, channelSignalFlag,
                0x04, 0x0,
                0x20, 0xaa,
                0x07, 0x05,
                0xff, 0x0a,
                0x6c, 0x10,
                0xff, 0x00)) {
            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }

    public final boolean checkChannelFlags() {
        // Writes the signal flag, channelHdFlag and hdMark in one batch, so all three must be
        // current before this call.
        return flushParamList(0x81, channelSignalFlag,
                0xa3, 0x04,
                0xdf, channelHdFlag,
                0xf0, hdMark,
                0x88, 0x40,
                0xf6, 0x40,
                0xd3, 0x50);
    }

    public boolean checkSignalReady() {
        boolean status, ret = false;

        // Both writes must succeed for ret to start true, yet the reads below still run when they
        // fail.
        if (flushParamList(0xe1, 0x80) && flushParamList(0xfa, 0x81)) {
            ret = true;
        }

        // the first readings of the sensing register are discarded
        readStatus(0xfb);
        readStatus(0xfb);
        readStatus(0xfb);
        readStatus(0xfb);

        // The last two of six reads pick one of three setup batches: both zero; the pairs
        // 0xa9/0x34 or 0xa8/0x2c; or anything else.
        int value3 = readStatus(0xfb);
        int value4 = readStatus(0xfb);
        if (value4 == 0 && value3 == 0) {
            status = ret && flushParamList(0xef, 0xaa, 0xe7, 0xff, 0xff, 0x09, 0x03, 0x0c, 0xff, 0x0b, 0x03, 0x0c);
        } else if (value4 == 0x34 && value3 == 0xa9 || value4 == 0x2c && value3 == 0xa8) {
            status = ret && flushParamList(0xef, 0xaa, 0xe7, 0xff, 0xfc, 0x60, 0xff, 0x09, 0x03, 0x18, 0xff, 0x0b, 0x03, 0x18);
        } else {
            status = ret && flushParamList(0xef, 0xaa, 0xfc, 0x60,
                    0xff, 0x09, 0x03, 0x18,
                    0xff, 0x0b, 0x03, 0x18
            );
        }
        ret = status;
        int cnt = channels.size();
        // Each channel then receives its own batch that begins by selecting its channel number.
        // Any failure makes the result false and skips the remaining channels' writes.
        for (int i = 0; i < cnt; ++i) {
            ChannelState state = channels.valueAt(i);
            if (ret && flushParamList(0xff, state.channel, 0x49, 0x81, 0x19, 0x0a, 0xd3, 0x50)) {
                ret = true;
            } else {
                ret = false;
            }
        }
        return ret;
    }

    public void setReady(boolean newState) {
        // Cancelling first means a repeated setReady(true) drops a pending updateTask without
        // posting a new one.
        handler.removeCallbacks(updateTask);

        if (ready != newState) {
            Log.e("Chip6854", "setReady  old == " + ready + " to new : " + newState);
            Log.e("ImageDevice2", "setReady  old == " + ready + " to new : " + newState);
            ready = newState;
            // When going not ready, each channel's onClose runs. For VirtualChannel this sends a
            // signal flag of 0, because ready is already false.
            if (!ready) {
                int cnt = channels.size();
                for (int i = 0; i < cnt; ++i) {
                    ChannelState state = channels.valueAt(i);
                    if (state != null) state.onClose();
                }
            } else {
                // update the channel flags after a short delay
                handler.postDelayed(updateTask, 150);
            }
        }
    }

    /**
     * Chooses between enabled and active per channel by reversing state. A channel that is TYPE_A,
     * or enabled/active, replaces the whole flag with its bit plus 0x02. Any other channel clears
     * its bit within the low four bits. The result therefore depends on iteration order: starting
     * at 10 (1010), a disabled channel 1 gives 8 (1000), and a following enabled channel 3 gives
     * (1<<3)|2 = 10.
     */
    public final int computeFlags(boolean isReady) {
        int cnt = channels.size();
        int flag = channelSignalFlag;
        if (!isReady) {
            for (int i = 0; i < cnt; ++i) {
                ChannelState state = channels.valueAt(i);
                Log.e("Chip6854", "000 fix0x81 vChannel index : " + state.channel + " vChannel: " + state.propertyKey + " " + state.enabled);
                if (state.propertyKey == TYPE_A || state.enabled) {
                    flag = (1 << state.channel) | 0x02;
                } else {
                    flag = ~(1 << state.channel) & 0x0f & flag;
                }
            }
        } else {
            for (int i = 0; i < cnt; ++i) {
                ChannelState state = channels.valueAt(i);
                Log.e("Chip6854", "001 fix0x81 vChannel index : " + state.channel + " vChannel: " + state.propertyKey + " " + state.enabled);
                if (state.propertyKey == TYPE_A || state.active) {
                    flag = (1 << state.channel) | 0x02;
                } else {
                    flag = ~(1 << state.channel) & 0x0f & flag;
                }
            }
        }
        return flag;
    }

    @Override
    public void onInit() {
        super.onInit();

        // Maps inputs 1, 9 and 15 to TYPE_D, inputs 2 to 8 to TYPE_C, and input 16 to TYPE_B.
        setChannelValue(1, TYPE_D);
        setChannelValue(2, TYPE_C);
        setChannelValue(3, TYPE_C);
        setChannelValue(4, TYPE_C);
        setChannelValue(5, TYPE_C);
        setChannelValue(6, TYPE_C);
        setChannelValue(7, TYPE_C);
        setChannelValue(8, TYPE_C);
        setChannelValue(9, TYPE_D);
        setChannelValue(15, TYPE_D);
        setChannelValue(16, TYPE_B);
    }

    @Override
    public synchronized void resetState() {
        Log.e("Chip6854", "------------->> flushParams  mVirtualChannels :" + channels);

        // Its result alone becomes the loaded state, whatever the later writes return.
        boolean ok = checkSignalReady();
        int cnt = channels.size();
        for (int i = 0; i < cnt; ++i) {
            ChannelState state = channels.valueAt(i);

            // TYPE_A channels are forced to signal present with the configured default format so
            // that onAllChannelsClosed loads their tables.
            if (state.propertyKey == TYPE_A) {
                state.hasSignal = true;
                state.signalCounter.forceValue(1);
                state.formatFlag = defaultChannel;
            }
        }
        onAllChannelsClosed();
        // After the pass, all other channels lose signal state and format, so detection in
        // isSignalPresent starts from scratch.
        for (int i = 0; i < cnt; ++i) {
            ChannelState state = channels.valueAt(i);
            if (state.propertyKey != TYPE_A) {
                state.hasSignal = false;
                state.signalCounter.forceValue(0);
                state.formatFlag = -1;
            }
        }

        Log.e("Chip6854", "==>> flushParams() chipid : " + chipId + " cnt: " + cnt
                + " result:" + ok);
        setLoaded2(ok);
    }

    @Override
    public String getDeviceName() {
        // Prefix for the system property names built in saveFlag.
        return "sys.fyt.main2.vc_";
    }

    // Separate VirtualChannel for each source type
    public class VirtualChannel extends ChannelState {
        /**
         * Set to 1 or 2 by updateHdFlags and written in isReady after the format table.
         */
        public int formatOffset = 1;
        /**
         * Chooses between the AHD and TVI tables for formats 2 and 3, and is refreshed from the
         * low nibble read at 0x4b.
         */
        public boolean ahdMode = true;

        /**
         * The enabled flag comes from the third argument. Any extra arguments are added to
         * videoIds, which setChannelVideo checks when enabling this channel.
         */
        public VirtualChannel(int channel, int key, boolean hidden, int... inputs) {
            super();
            this.channel = channel;
            this.propertyKey = key;
            this.enabled = hidden;
            this.formatCounter = new Marker(-1, 3);
            this.signalCounter = new Marker(-1, 3);
            if (inputs != null && inputs.length > 0) {
                for (int val : inputs) {
                    videoIds.add(val);
                }
            }
        }

        @Override
        public void onClose() {
            // Runs while ready is false (see setReady), so it reports a signal flag of 0.
            updateSignalFlag();
        }

        @Override
        public boolean isReady() {
            if (propertyKey < 0) {
                return false;
            }

            // Without signal, a non-TYPE_A channel loses its format, so no table is loaded for it.
            if (!hasSignal && propertyKey != TYPE_A) {
                formatFlag = -1;
            }

            int resId = 0;
            String videoFormat = "";
            // Format codes map to tables: 0 NTSC, 1 PAL, 2 and 3 are the 720p 25/30 variants
            // chosen by ahdMode, 6 and 7 are 1080p 25/30. Any other value loads nothing and
            // returns false.
            if (formatFlag <= -1) {
                return false;
            } else if (formatFlag == 0) {
                resId = R.raw.chip6854_cvbs_ntsc;
                videoFormat = "VIDEO_NP_NTSC";
            } else if (formatFlag == 1) {
                resId = R.raw.chip6854_cvbs_pal;
                videoFormat = "VIDEO_NP_PAL";
            } else if (formatFlag == 2) {
                resId = ahdMode ? R.raw.chip6854_720p25 : R.raw.chip6854_720p25_tvi;
                videoFormat = "VIDEO_NP_R720P25_" + (ahdMode ? "AHD" : "TVI");
            } else if (formatFlag == 3) {
                resId = ahdMode ? R.raw.chip6854_720p30 : R.raw.chip6854_720p30_tvi;
                videoFormat = "VIDEO_NP_R720P30_" + (ahdMode ? "AHD" : "TVI");
            } else if (formatFlag == 6) {
                resId = R.raw.chip6854_1080p25;
                videoFormat = "VIDEO_NP_R1080P25";
            } else if (formatFlag == 7) {
                resId = R.raw.chip6854_1080p30;
                videoFormat = "VIDEO_NP_R1080P30";
            } else {
                videoFormat = "VIDEO_UNKNOW";
            }
            if (resId == 0) {
                return false;
            }
            Log.e("Chip6854", "handleSignal  index : " + channel + " videoFormat:" + videoFormat + " hasSignal:" + hasSignal);

            // Selects the channel, loads the table, then writes formatOffset and propertyKey with
            // 0x10 set, stopping at the first failure.
            boolean ret = flushParamList(0xff, channel) && handleChannels(SystemUtil.readIntArrayResource(App.getInstance(), resId, 16));
            if (ret) ret = flushParamList(0x56, formatOffset);
            if (ret) ret = flushParamList(0x3f, 0x10 | propertyKey);
            Log.e("Chip6854", "handleSignal  index : " + channel + " videoFormat:" + videoFormat + "  ret : " + ret);

            return ret;
        }

        /*Check and counter*/
        @Override
        public boolean isSignalPresent() {
            // When skipped (negative key, disabled, or a pending fix), no reads happen, regValue
            // stays 0xFF and signalActive stays true.
            int regValue = 0xFF;
            boolean signalActive = true;
            boolean skipCheck = propertyKey < 0 || !enabled || waitingFix;
            if (!skipCheck) {
                readVideoValue(0xd3, 0x50);
                readVideoValue(0xff, channel);
                regValue = readStatus(0x0);
                signalActive = ((regValue >> 4) & 0x01) == 1;
            }
            if (logThrottle.shouldLog(1000)) {
                Log.e("Chip6854", "handleSignal  index : " + this.channel
                        + " ret : " + (signalActive ? 1 : 0) + String.format(" value: %02X", regValue)
                        + " videoFormat: " + formatFlag
                        + " " + signalCounter + " isReady :" + ready);
            }
            // A set bit 4 feeds 0 into the counter and a clear bit 4 feeds 1, and a counter value
            // of 1 means signal present, so a skipped check counts as no signal.
            if (!signalActive)
                signalCounter.update(1);
            else
                signalCounter.update(0);

            // Bit 7 is ignored, and the bits kept by 0xf1 select the format. For example, 0xA1
            // reduces to 0x21 and gives format 3, while 0x00 gives 1 and 0x01 gives 0. TYPE_A
            // always uses defaultChannel, and unmatched values give -1.
            if (signalCounter.getValue() == 1) {
                regValue = skipCheck ? 0xFF : (readStatus(0) & 0xf1);

                if (propertyKey == TYPE_A) {
                    nextCount(defaultChannel);
                } else if (regValue == 0x00) {
                    nextCount(1);
                } else if (regValue == 0x01) {
                    nextCount(0);
                } else if (regValue == 0x20) {
                    nextCount(2);
                } else if (regValue == 0x21) {
                    nextCount(3);
                } else if (regValue == 0x40) {
                    nextCount(6);
                } else if (regValue == (0x40 | 1)) {
                    nextCount(7);
                } else if (regValue == 0x80) {
                    nextCount(1);
                } else if (regValue == (0x80 | 1)) {
                    nextCount(0);
                } else if (regValue == (0x80 | 0x20)) {
                    nextCount(2);
                } else if (regValue == (0x80 | 0x21)) {
                    nextCount(3);
                } else if (regValue == (0x80 | 0x40)) {
                    nextCount(6);
                } else if (regValue == (0x80 | 0x40 | 1)) {
                    nextCount(7);
                } else {
                    nextCount(-1);
                }
            } else {
                nextCount(-1);
            }
            // A change counts only when the detected format is valid and differs from the one
            // loaded.
            formatChanged = formatCounter.isChanged() && formatCounter.getValue() > -1
                    && !formatCounter.matches(formatFlag);

            // For the 720p formats, a switch between AHD and TVI also counts as a format change,
            // because a different table must be loaded.
            if (formatCounter.getValue() == 2 || formatCounter.getValue() == 3) {
                boolean mode = (readStatus(0x4b) & 0xf) != 1;
                if (!formatChanged && mode != ahdMode) {
                    formatChanged = true;
                }
                ahdMode = mode;
            }

            // Dropping ready on a format change closes every channel; a later full parameter pass
            // raises ready again.
            if (formatChanged && ready) {
                setReady(false);
            }
            if (signalCounter.isChanged()) {
                hasSignal = signalCounter.getValue() == 1;
                Log.e("Chip6854", "00 handleSignal  index : " + this.channel + " signalMark.getValue():" + signalCounter.getValue() + " hasSignal:" + hasSignal);
                if (ready) {
                    updateSignalFlag();
                }
            }

            // Stores the new format and updates the bits of both flag words for this channel.
            // Formats 0 and 1 set the channelHdFlag bit, and other formats clear it except on
            // TYPE_A channels.
            if (formatChanged) {
                ahdMode = (readStatus(0x4b) & 0xf) != 1;
                formatFlag = formatCounter.getValue();
                if (formatFlag == 0x00 || formatFlag == 0x01) {
                    channelHdFlag = channelHdFlag | (0x1 << channel);
                } else if (propertyKey != TYPE_A) {
                    channelHdFlag = ~(0x1 << channel) & 0xffff & channelHdFlag;
                }
                if (formatFlag == 6 || formatFlag == 7) {
                    channelHdEnable = channelHdEnable | (0x1 << channel);
                } else {
                    channelHdEnable = ~(0x1 << channel) & 0x0f & channelHdEnable;
                }
                if (ready) updateFormatFlag();
            }
            return signalCounter.getValue() == 1;
        }

        @Override
        public void updateParams(int brightness, int contrast, int saturation) {
            // Selects this channel before writing, and stops at the first failed write. Saturation
            // goes to slot 2 and contrast to slot 3, which is the reverse of the argument order.
            boolean ret = flushParamList( // set virtual channel id
                    0xff, channel
            );
            if (ret) {
                ret = flushParamList(1, brightness);
            }
            if (ret) {
                ret = flushParamList(2, saturation);
            }
            if (ret) {
                ret = flushParamList(3, contrast);
            }
        }


        @Override
        public void saveFlag() {
            // Only formats 0 and 1 publish active and blank values: 244 and 19 for format 0, 288
            // and 25 for format 1. Nothing is written without a label or a valid resolution.
            boolean codingFormat = formatFlag == 0 || formatFlag == 1;

            final String value = labels.get(propertyKey, null);
            Size resolution = getResolution();
            if (value != null && resolution.isValid()) {
                String tmpBase = getDeviceName();
                SystemUtil.setSystemProperty(tmpBase + value + ".di", "" + codingFormat);
                if (codingFormat) {
                    SystemUtil.setSystemProperty(tmpBase + value + ".v_act", "" + (formatFlag == 0 ? 244 : 288));
                    SystemUtil.setSystemProperty(tmpBase + value + ".v_blank", "" + (formatFlag == 0 ? 19 : 25));
                }
            }
        }

        @Override
        public void setEnabled(boolean enabled) {
            // The signal counter is reset only on a change from enabled to disabled, so a
            // re-enabled channel starts detection fresh.
            if (this.enabled != enabled) {
                if (this.enabled) {
                    signalCounter.reset();
                }
            }
            super.setEnabled(enabled);
        }

        @Override
        public void setVideoId(int closeVideo) {
            super.setVideoId(closeVideo);
            // Disabled channels do not re-send flags here; the next enable or update does that.
            if (enabled) {
                updateSignalFlag();
                updateFormatFlag();
            }
        }

        @Override
        public void updateSignalFlag() {
            // Reports 1 only when the format is valid, signal is present, the outer device is
            // ready and the channel is enabled; otherwise it reports 0.
            final int[] buf = buildParams(formatFlag > -1 && hasSignal && ready && enabled ? 1 : 0, videoId);
            MainControl.sendData(0x45, buf);
            Log.e("Signal", "===>>Multi updateSignalFlag  chipId : " + ServiceLocator.this.chipId
                    + " channel : " + channel + " data: " + Arrays.toString(buf));
        }
    }
}
