/*
 * Drives the channels of a video-input chip into and out of reversing mode, and publishes each
 * channel's video id, signal flag and format flag as register writes. setReadyToReversing and
 * syncReversing switch the current channel (the one mapped from getInputMode()) to the input-mode
 * video, save its previous video id, and restore that id on exit. A handler-posted run() loop
 * polls signals and calls MainControl.backCar(1) once a signal appears or reverseTimeoutMs passes;
 * endDetection or stop ends the loop. Channel and signal access is serialized on lock, and
 * register reads on the i2c object.
 */
package imagedevice;

import android.os.Handler;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.util.Log;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.Arrays;

import app.settings.MainControl;
import app.fileio.Marker;
import app.ipc.Request;
import app.util.ElapsedTimeout;
import app.util.I2cDevice;
import app.util.SystemUtil;

public abstract class ReversingImageDevice extends ImageDevice {

    /**
     * Period in milliseconds handed to timeout.isExpired at the end of each run() pass.
     */
    public final int maxWaitMs;
    /**
     * Monitor held while channels are read for signal state and while image adjustments are
     * applied.
     */
    public final Object lock;
    /**
     * Maps a channel's channel number to the video id set by setChannelVideo; syncVideoIds replays
     * these entries.
     */
    public SparseIntArray channelVideoIds;
    public ElapsedTimeout timeout;

    public ReversingImageDevice(int type, int chip, I2cDevice i2c, int flags, Handler handler) {
        super(type, chip, i2c, flags, handler);
        this.maxWaitMs = 1000;
        channelVideoIds = new SparseIntArray();
        timeout = new ElapsedTimeout();
        lock = new Object();
    }

    @Override
    public boolean handleSetup(int type, Request request) {
        for (int i = 0, size = channels.size(); i < size; i++) {
            channels.valueAt(i).sendParams(type, request);
        }

        return true;
    }

    @Override
    public void setChannelValue(int index, int value) {
        super.setChannelValue(index, value);

        // The value is used as the key into channels, and index is recorded in that channel's
        // videoIds, which buildParams appends to every register write.
        ChannelState channel = channels.get(value);
        if (channel != null)
            channel.videoIds.add(index);
    }

    @Override
    public void setLoaded2(boolean value) {
        super.setLoaded2(value);
        // Detection starts when loading reports true, or always in debug mode; a false value never
        // stops detection here.
        if (isDebugMode() || value)
            startDetection();
    }

    @Override
    public void setReadyToReversing(boolean ready) {
        if (supportsReversing) {
            Log.e("ImageDevice2", "setReadyToReversing:  last readyToReversing  : " + readyToReversing + "    readyToReversing: " + ready);
        } else
            Log.e("ImageDevice2", this + " isSupportReversing:  " + supportsReversing);

        // Repeating the current state is ignored, so the backCar calls and the channel switching
        // run once per transition.
        if (!supportsReversing || (readyToReversing == ready)) {
            return;
        }
        if (ready) {
            readyToReversing = true;
        }
        boolean enable = ready && SystemProperties.getBoolean("persist.lesc.video.ignore", false);
        // Worked cases: 60 s after boot with the property false gives 2000 ms, with it true gives
        // 0 ms, and any time in the first 50 s gives 3000 ms.
        reverseTimeoutMs = (SystemClock.elapsedRealtime() > 50000) ? (enable)? 0 : 2000 : 3000;
        if (!ready) {
            Log.e("ImageDevice2", "   ==========>>> 003    reversing    :   HandlerMain.backcar(0);  chipid : " + chipId);
            MainControl.backCar(0);

            closeVideo2();

            ChannelState channel = getCurrentChannel();

            Log.e("ImageDevice2", "EXIT last readyToReversing  : " + readyToReversing + "    readyToReversing: " + ready + "   recersingBeforeChannel : " + (channel != null ? channel.savedChannel : 0) + " chipid : " + chipId);

            // A nonzero savedChannel is the video id that syncReversing replaced; it is reopened
            // only if it is still listed in extraChannels, and the 150 ms sleep follows the
            // backCar(0) and closeVideo2 calls.
            if (channel != null && channel.savedChannel != 0) {
                SystemUtil.sleep(150L);
                if (extraChannels.contains(channel.savedChannel))
                    openVideo2(channel.savedChannel);
                channel.savedChannel = 0;
                reversingStartMs = Integer.MAX_VALUE;
            } else if (channel != null) {
                channel.closeVideo();
            }
            readyToReversing = false;

        } else {
            // Recording the start time before syncReversing lets run() measure reverseTimeoutMs
            // from this moment.
            reversingStartMs = SystemClock.elapsedRealtime();
            syncReversing();
        }
    }

    @Override
    public boolean isSetupComplete() {
        if (!loaded) {
            reset2();
        }
        return loaded;
    }

    @Override
    public void syncReversing() {
        Log.e("ImageDevice2", "   ==========>>>syncReservingk()    loaded : " + loaded + " readyToReversing: " + readyToReversing + " chip id = " + chipId + " type : " + deviceType);

        if (!supportsReversing) {
            return;
        }

        // Loading state is reset first, and the channel is switched only while readyToReversing is
        // true.
        if (!loaded) {
            resetState();
        }
        if (!readyToReversing) {
            return;
        }
        ChannelState channel = getCurrentChannel();
        if (channel == null)
            return;

        // Both branches save the current video id so setReadyToReversing can restore it; the
        // channel is closed, with a 150 ms pause, only when it is not already showing the
        // input-mode video.
        if (!isCurrentChannel()) {
            channel.savedChannel = channel.videoId;
            Log.e("ImageDevice2", "  closeVideo 000");
            channel.closeVideo();
            SystemUtil.sleep(150L);
        } else {
            channel.savedChannel = channel.videoId;
        }
        channel.setVideoId(getInputMode());
        channel.setEnabled(true);
    }

    @Override
    public void startCheck() {

    }

    @Override
    public void stopCheck() {

    }

    /**
     * Clears checking before removing the callback, so a run() already in progress will not post
     * itself again.
     */
    public void endDetection() {
        if (handler == null)
            return;
        checking = false;
        Log.e("ImageDevice2", "   ==========>>> endDetection  chip id : " + chipId);
        handler.removeCallbacks(this);
    }

    /**
     * Guards handleChannels, which throws on fewer than two values, by returning false instead.
     */
    public boolean flushParamList(int... args) {
        return (args.length >= 2)? handleChannels(args) : false;
    }

    /**
     * Returns -1 when the channel has no entry in channelValues.
     */
    public int indexOfChannel(int channel) {
        return channelValues.get(channel, -1);
    }

    public void prepareChannel() {
    }

    @Override
    public void closeVideo2() {
    }

    /**
     * Looks up a channel by its value in channelValues and opens or closes its video, keeping
     * channelVideoIds in step.
     */
    public void setChannelVideo(int index, int value) {
        if (!loaded) {
            Log.e(getClass().getSimpleName(),"==============>>  openVideo  init chipid : " + chipId);
            resetState();
        }
        int idx = indexOfChannel(index);
        ChannelState channel = channels.get(idx, null);
        if (channel == null)
            return;

        // While reversing, the active channel cannot be closed, and any other nonzero id is
        // replaced with the input mode.
        if (channel.active && readyToReversing) {
            if (value == 0) {
                return;
            } else if (value != getInputMode())
                value = getInputMode();
        }
        if (value == 0) {
            channel.closeVideo();
            if (channelVideoIds.indexOfKey(channel.channel) >= 0) {
                channelVideoIds.delete(channel.channel);
            }
        } else {
            channel.setVideoId(value);

            // An existing entry is kept, so the map holds the first nonzero id set since that
            // channel was last closed.
            if (channelVideoIds.indexOfKey(channel.channel) < 0) {
                channelVideoIds.put(channel.channel, value);
            }
        }
    }

    /**
     * Resolves the channel for getInputMode() and, as a side effect, marks it active, which makes
     * setChannelVideo and syncVideoIds pin it to the input mode during reversing.
     */
    public ChannelState getCurrentChannel() {
        int index = indexOfChannel(getInputMode());
        ChannelState channel = channels.get(index);
        if (channel != null && !channel.active) {
            channel.active = true;
        }

        return channel;
    }

    @Override
    public void start() {
        super.start();
    }

    public void startDetection() {
        if (handler == null)
            return;
        checking = true;
        Log.e("ImageDevice2", "   ==========>>> startDetection  chip id : " + chipId);
        // Removing pending callbacks first keeps at most one copy of this runnable queued on the
        // handler.
        handler.removeCallbacks(this);
        handler.postDelayed(this, checkIntervalMs);
    }

    @Override
    synchronized public void openVideo2(int color) {
        // A zero id is ignored; any other id is sent as the channel's video id and enables it.
        if (color == 0)
            return;

        if (!loaded) {
            Log.e(getClass().getSimpleName(),"==============>>  openVideo  init chipid : " + chipId);
            resetState();
        }
        int index = indexOfChannel(color);
        ChannelState channel = channels.get(index, null);
        if (channel != null) {
            channel.setVideoId(color);
            channel.setEnabled(color != 0);
        }
    }

    /**
     * Replays each stored video id to its channel, substituting the input mode for the active
     * channel while reversing; entries are looked up directly by channel number.
     */
    public void syncVideoIds() {
        for (int i = 0, count = channelVideoIds.size(); i < count; i++) {
            int channel = channelVideoIds.keyAt(i);
            int videoId = channelVideoIds.get(channel);
            ChannelState state = channels.get(channel, null);
            if (state.active && readyToReversing) {
                videoId = getInputMode();
            }
            Log.e("Signal", state + " sync VideoId: " + videoId + " readyToReversing :" + readyToReversing);
            state.setVideoId(videoId);
        }
    }

    @Override
    public void stop() {
        // Stops the polling loop before the base class shuts down.
        endDetection();
        super.stop();
    }

    @Override
    public void setImageAdjust(int color, int param, int value, int flags) {
        // Unknown colors are dropped before taking the lock.
        int index = indexOfChannel(color);
        if (index < 0)
            return;

        synchronized (lock) {
            ChannelState channel = channels.get(index, null);
            if (channel != null) {
                channel.updateParams(param, value, flags);
            }
        }
    }

    @Override
    public void addExtraChannel(int value) {
        super.addExtraChannel(value);
        // Marks the input-mode channel active as soon as its value is registered.
        if (isInputMode(value))
            getCurrentChannel();
    }

    /**
     * Returns 1 if the signal mask is positive and 0 otherwise; debug mode always reports 1, and
     * an empty channel set reports 0.
     */
    @Override
    public int getSignalState() {
        if (isDebugMode())
            return 1;
        if (channels == null || channels.size() == 0)
            return 0;

        boolean reversing;
        // one bit per channel that currently reports a signal
        int states = 0;
        int size = channels.size();
        synchronized (lock) {
            for (int i = 0; i < size; i++) {
                ChannelState channel = channels.valueAt(i);
                if (channel != null) {
                    // prepareChannel is a hook, empty here, that runs before each channel's signal
                    // check.
                    prepareChannel();
                    if (channel.isSignalPresent()) {
                        // Example: signals on channels 0 and 2 give states 0b101, which is 5.
                        states |= 1 << channel.channel;
                    }
                }
            }
        }

        // The loop ends at the first channel with signalReady; when one is found,
        // onAllChannelsClosed is called.
        if (states > 0) {
            boolean ready = false;
            for (int i = 0; i < size; i++) {
                ChannelState channel = channels.valueAt(i);
                if (ready || channel.signalReady)
                    ready = true;

                if (ready)
                    break;
            }

            reversing = ready;
        } else
            reversing = false;
        if (reversing) {
            onAllChannelsClosed();
        }

        return (states > 0)? 1 : 0;
    }

    public abstract void onAllChannelsClosed();

    @Override
    public boolean isCurrentChannel() {
        // True only when a current channel exists and its video id equals the input mode.
        ChannelState channel = getCurrentChannel();
        return channel != null && channel.videoId == getInputMode();
    }

    @Override
    public boolean isInputMode(int value) {
        return super.isInputMode(value);
    }

    @Override
    public boolean handleChannels(int[] data) {
        // Input is read as key/value pairs, so at least one full pair is required.
        if ((data == null) || (data.length < 2))
                throw new RuntimeException("flushParams  data is NULL  or  data  size < 2 !!!! ");

        if (i2cInvalid)
            return false;

        boolean result = false;
        synchronized (i2c) {

            // An odd trailing element is ignored; a length of 5 gives two pairs and skips data[4].
            int count = data.length / 2;
            for (int i = 0; i < count; i++) {
                int offset = i * 2;
                int key = data[offset];
                int value = data[offset + 1];

                int ret = readVideoValue(key, value);

                // The result reflects the last pair read, and the loop stops at the first negative
                // return value.
                result = (ret >= 0);

                Log.e("ImageDevice2", String.format("[ %02X,  %02X]", key, value)  + " ret : " + ret);

                if (!result)
                    break;
            }

            Log.e("ImageDevice2", "flushParams  END  data  length = " + data.length + " result:" + result);
        }
        return result;
    }

    @Override
    public void run() {
        if (handler == null || !checking)
            return;
        // Removed here and posted again below, so exactly one pending run stays queued while
        // checking is true.
        handler.removeCallbacks(this);

        getSignalState();
        final ChannelState channel = getCurrentChannel();

        // The first poll that sees a signal while ready calls backCar(1) and sets reversingStartMs
        // to Long.MAX_VALUE, which marks the entry as done.
        if ((isDebugMode() || (channel != null && channel.hasSignal)) && supportsReversing && readyToReversing) {
            if (reversingStartMs != Long.MAX_VALUE) {
                Log.e("ImageDevice2","  001  ==========>>>    reversing    :   HandlerMain.backcar(1);  chipid : " + chipId);
                MainControl.backCar(1);
                Log.e("ImageDevice2", "ENTER REVERSING HAS SIGNAL setReadyToReversing:  last readyToReversing  : " + readyToReversing + "    readyToReversing: " + readyToReversing + "   recersingBeforeChannel : " + channelBeforeReversing + " chipid : " + chipId);
                reversingStartMs = Long.MAX_VALUE;
            }
        }

        if (supportsReversing && readyToReversing) {
            // Fallback when no signal arrives: with reversingStartMs at 10 000 and a timeout of
            // 2000, the call fires at 12 000 ms. After reversingStartMs is set to Long.MAX_VALUE,
            // the difference is negative, so this check cannot fire again.
            if (SystemClock.elapsedRealtime() - reversingStartMs >= reverseTimeoutMs) {
                Log.e("ImageDevice2", "   ==========>>>002    reversing    :   HandlerMain.backcar(1);  chipid : " + chipId);
                MainControl.backCar(1);
                Log.e("ImageDevice2", "ENTER REVERSING CHECK TIMEOUT setReadyToReversing:  last readyToReversing  : " + readyToReversing + "    readyToReversing: " + readyToReversing + "   recersingBeforeChannel : " + channelBeforeReversing + " chipid : " + chipId);
                reversingStartMs = Long.MAX_VALUE;
            }
        }

        // Checked again because getSignalState or onAllChannelsClosed may have ended detection
        // during this pass.
        if (checking)
            handler.postDelayed(this, checkIntervalMs);

        // Restarts timeout whenever isExpired reports true for maxWaitMs.
        if (timeout.isExpired(maxWaitMs)) {
            timeout.start();
        }

    }

    /**
     * Holds one channel's video id, enable flag, saved pre-reversing id, format and signal flags,
     * and the list of ids appended to its register writes.
     */
    public abstract class ChannelState {
        public int channel;
        public int videoId;
        public int propertyKey;
        public boolean enabled = true;

        public ArrayList<Integer> videoIds;
        public boolean active = false;
        public int savedChannel = 0;
        public int formatFlag;
        public Marker formatCounter, signalCounter;

        public boolean signalReady, hasSignal;

        public ChannelState() {
            propertyKey = -1;
            videoIds = new ArrayList<>();
            active = false;
            savedChannel = 0;
            formatFlag = -1;
            formatCounter = new Marker(-1, 3);
            signalCounter = new Marker(-1, 4);

            signalReady = false;
            hasSignal = false;
        }

        public void onClose() {
        }

        /**
         * Sends register 0x44 with the current id and a zero state, then clears the id; a channel
         * with id 0 is already closed, so nothing is sent.
         */
        public void closeVideo() {
            if (videoId == 0) {
                return;
            }
            MainControl.sendRegisters(68, buildParams(videoId, 0));
            Log.e("Signal", "===>> clearVideoId  chipId : " + chipId + " channel : " + channel + " videoId: " + videoId + " open: " + 0);
            videoId = 0;

            setEnabled(false);
        }

        /**
         * Feeds the value into formatCounter and returns its resulting value.
         */
        public int nextCount(int value) {
            formatCounter.update(value);
            return formatCounter.getValue();
        }

        abstract public boolean isReady();

        public abstract boolean isSignalPresent();

        public void updateParams(int param, int value, int flags) {

        }

        /**
         * Unknown format flags, including the initial -1, give a Size of -1 by -1.
         */
        public Size getResolution() {
            return PRESET_SIZES.get(formatFlag, new Size(-1, -1));
        }

        /**
         * Layout is [param, value, videoIds...]; with videoIds [3, 5], buildParams(7, 1) gives [7,
         * 1, 3, 5].
         */
        public int[] buildParams(int param, int value) {
            int count = videoIds.size();
            int[] params = new int[2 + count];

            params[0] = param;
            params[1] = value;
            if (count > 0) {
                int i = 2;
                for (int id : videoIds) {
                    params[i++] = id;
                }
            }

            return params;
        }

        /**
         * Keys other than 0x44, 0x45 and 0x46 send nothing; exceptions from send are caught, so
         * handleSetup goes on with the remaining channels.
         */
        public void sendParams(int key, Request request) {
            try {
                switch (key) {
                    // The open flag is 1 only when loaded and the video id is positive.
                    case 0x44:
                        int video;
                        int[] params = buildParams(video = videoId, (loaded && (video > 0)) ? 1 : 0);
                        request.send(key, params, null, null);
                        Log.e("ImageDevice2", "===>>>Multi register  chip id : " + chipId + " channel : " + channel + " " + key + " data: " + Arrays.toString(params));
                        break;
                    // The signal flag is sent first here, ahead of the video id, matching
                    // updateSignalFlag.
                    case 0x45:
                        request.send(key, (params = buildParams((loaded && hasSignal) ? 1 : 0, this.videoId)), null, null);
                        Log.e("ImageDevice2", "===>>>Multi register  chip id : " + chipId + " channel : " + channel + " " + key + " data: " + Arrays.toString(params));
                        break;
                    // Before loading completes, -1 is sent in place of the format flag.
                    case 0x46:
                        request.send(key, (params = buildParams((loaded) ? formatFlag : -1, videoId)), null, null);
                        Log.e("ImageDevice2", "===>>>Multi register  chip id : " + chipId + " channel : " + channel + " " + key + " data: " + Arrays.toString(params));
                        break;
                }
            } catch (Exception e) {
            }
        }

        public void saveFlag() {
            // Only format flags 0 and 1 are stored as true.
            boolean value = (formatFlag == 0) || (formatFlag == 1);
            String prop = labels.get(this.propertyKey, null);
            Size size = getResolution();

            // Nothing is written without a label for propertyKey and a valid resolution.
            if (prop != null && size.isValid()) {
                SystemUtil.setSystemProperty(getDeviceName() + prop + ".di", "" + value);
            }
        }

        public void setEnabled(boolean value) {
            enabled = value;
        }

        /**
         * Writes the width and height to properties named device name plus label plus ".w" and
         * ".h", then writes the flag property through saveFlag.
         */
        public void saveResolution() {
            String prop = labels.get(propertyKey, null);
            Size size  = getResolution();

            if (prop != null && getResolution().isValid()) {
                String namePropW, namePropH;
                final String deviceName = getDeviceName();

                namePropW = deviceName + prop + ".w";
                namePropH = deviceName + prop + ".h";

                Log.e("Signal", " setProperty  index : " + channel + " Properties: " + namePropW + " And " + namePropH);

                SystemUtil.setSystemProperty(namePropW, "" + size.width);
                SystemUtil.setSystemProperty(namePropH, "" + size.height);

                Log.e("Signal", " setProperty  index : " + channel + " set :" + size + " Get " + namePropW + ": " + SystemUtil.getIntProperty(namePropW, 0) + " " + namePropH + " : " + SystemUtil.getIntProperty(namePropH, 0));

                saveFlag();
            }
        }

        /**
         * Unlike sendParams, this writes the open flag from the id alone, without checking loaded;
         * it sends 1 for a positive id and 0 otherwise.
         */
        public void setVideoId(int value) {
            videoId = value;
            int []params = buildParams(videoId, (videoId > 0)? 1 : 0);
            MainControl.sendRegisters(0x44, params);

            Log.e("Signal", "===>>Multi setVideoId  chipId : " + chipId + " channel : " + channel + " data: " + Arrays.toString(params));
        }

        /**
         * Sends register 0x46 as [formatFlag, videoId, videoIds...], with no loaded check.
         */
        public void updateFormatFlag() {
            int[] params = buildParams(this.formatFlag, this.videoId);
            MainControl.sendRegisters(0x46, params);
            Log.e("Signal", "===>>Multi updateFormatFlag  chipId : " + chipId + " channel : " + channel + " data: " + Arrays.toString(params));
        }

        /**
         * Sends register 0x45 as [1 or 0 for hasSignal, videoId, videoIds...].
         */
        public void updateSignalFlag() {
            int[] params = buildParams(this.hasSignal ? 1 : 0, this.videoId);
            MainControl.sendRegisters(0x45, params);
            Log.e("Signal", "===>>Multi updateSignalFlag  chipId : " + chipId + " channel : " + channel + " data: " + Arrays.toString(params));
        }

    }
}
