/*
 * Drives one multi-channel video decoder chip over I2C by writing register tables and watching
 * per-channel signal and format state. flushParams runs preInitial and then updateParameters,
 * which always runs fix0xF0, preFlush, flushChannels and postFlush in that order before marking
 * the device ready. Each VirtualChannel polls its own status in handleSignal, records format and
 * signal changes in the shared bit masks, and reports them to HandlerMain. Video requests and
 * reverse-camera switching reprogram register 0x81 through the delayed fix0x81 runnable. While
 * that runnable is pending, isWaitingFix0x81 makes every channel treat itself as disabled.
 */
package module.video2;

import android.os.Handler;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.util.Log;

import app.App;

import base.Configure;

import com.valdetra.jni.ToolsJni;
import com.valdetra.ms.R;

import java.util.Arrays;

import module.main.DataMain;
import module.main.HandlerMain;

import util.I2c;
import util.Utils;
import util.log.Marker;

public class Chip6854 extends MultiChannelDevice {

    static final String TAG = "Chip6854";

    final boolean DEBUG = true;

    /**
     * Passes the fixed type 17 to the parent. mRefFormat comes from a configuration property and
     * defaults to 7, which flush maps to the 1080p30 table. Video sizes of 720x504 and 720x604 are
     * registered for keys 0 and 1.
     */
    public Chip6854(int chipId, I2c i2c, int slave, Handler handler) {
        super(17, chipId, i2c, slave, handler);
        mRefFormat = Configure.Property.CHIP6854_INIT_FORMAT.intValue(7);
        DELAY = 60;
        configVideoSize(0, 720, 504);
        configVideoSize(1, 720, 604);
        if (DEBUG) {
            Log.e(TAG, "------------->> setupVChannels mVirtualChannels : " + mVirtualChannels + " " + this);
        }
    }

    /**
     * Builds three channels. The one keyed CHANNEL_2 maps onto physical CHANNEL_1 and starts
     * enabled, so it is the channel that flushParams and handleSignal treat as the fixed reference
     * input. CHANNEL_3 and CHANNEL_4 map to themselves and start disabled. CHANNEL_4 is preset
     * with a signal and format 2, so the first flush can load a 720p25 table for it before any
     * polling has run.
     */
    @Override
    void setupVirtualChannels() {
        {
            VirtualChannel vChannel = new VirtualChannel(CHANNEL_2, CHANNEL_1, true);
            mVirtualChannels.put(CHANNEL_2, vChannel);
        }
        {
            VirtualChannel vChannel = new VirtualChannel(CHANNEL_3, CHANNEL_3, false);
            mVirtualChannels.put(CHANNEL_3, vChannel);
        }
        {
            VirtualChannel vChannel = new VirtualChannel(CHANNEL_4, CHANNEL_4, false);
            vChannel.hasSignal = true;
            vChannel.signalMark.reset(1);
            vChannel.videoFormat = 2;
            mVirtualChannels.put(CHANNEL_4, vChannel);
        }
        if (DEBUG) {
            Log.e(TAG, "------------->> Chip6854  setupVirtualChannels :" + mVirtualChannels);
        }
    }

    @Override
    boolean setup() {
        if (!loaded) {
            reset();
        }
        return loaded;
    }

    /**
     * Bit mask with one bit per channel index. handleSignal sets a channel's bit for formats 6 and
     * 7 and clears it for other formats, keeping only the low four bits.
     */
    int mChannelHdEnable = 2;
    /**
     * Current value of register 0x81. The starting value 10 is binary 1010, so bits 1 and 3 are
     * set. It is replaced only by fix0x81, from the result of toValue0x81.
     */
    int channelSignalFlag = 10;
    /**
     * Bit mask with one bit per channel index. handleSignal sets a channel's bit for formats 0 and
     * 1 and clears it for other formats, except on the CHANNEL_1-mapped channel. preFlush writes
     * it to register 0xDF.
     */
    int channelHdFlag = 0xF0;
    /**
     * Value written to register 0xF0 by preFlush. fix0xF0 recomputes it before every flush, so the
     * starting 0xC0 only matters until the first updateParameters.
     */
    int flag0xF0 = 0xC0;
    /**
     * Holds lock for the whole sequence so that polling cannot interleave register writes. fix0xF0
     * must run first because preFlush writes flag0xF0, and each channel's flush writes the
     * flag0x56 that fix0xF0 derives. setReady(true) comes last, so flags are reported only after
     * the tables are loaded.
     */
    protected void updateParameters() {
        if (DEBUG) {
            Log.e(TAG, "updateParameters  index : " + String.format(" channelHdFlag: %02X", channelHdFlag)
                    + " channelSignalFlag: " + Integer.toBinaryString(channelSignalFlag & 0xFF));
        }
        synchronized (lock) {
            fix0xF0();
            preFlush();
            flushChannels();
            postFlush();
            setReady(true);
        }
        if (DEBUG) {
            Log.e(TAG, "updateParameters  END!!");
        }
    }

    /**
     * Does nothing when debug() is true. Otherwise it resets the parent state first and then asks
     * the native layer to reset the chip identified by chipId.
     */
    public void reset() {
        if (!debug()) {
            super.reset();
            if (DEBUG) {
                Log.e(TAG, "==============================>> RESET  Waiting onUEvent START 1 chipid : " + chipId);
            }
            ToolsJni.cmd_33_reset_videoIc(chipId);
            if (DEBUG) {
                Log.e(TAG, "==============================>> RESET Waiting onUEvent END 1 chipid : " + chipId);
            }
        }
    }

    boolean flushNtscPal(int videoId) {
        boolean result = super.flushNtscPal(videoId);
        return result;
    }

    /**
     * Format assumed for the CHANNEL_1-mapped channel. handleSignal passes it straight to
     * formatCheck instead of decoding a status register.
     */
    int mRefFormat = 7;

    /**
     * Full initialisation. Only the outcome of preInitial is passed to setLoaded, so a failed
     * table write inside updateParameters does not clear loaded.
     */
    synchronized void flushParams() {
        if (DEBUG) {
            Log.e(TAG, "------------->> flushParams  mVirtualChannels :" + mVirtualChannels);
        }
        boolean result = preInitial();
        VChannel vChannel;
        int cnt = mVirtualChannels.size();
        for (int i = 0; i < cnt; i++) {
            vChannel = mVirtualChannels.valueAt(i);
            // Forces the reference channel to look present with mRefFormat, so that its flush in
            // updateParameters has a table to load.
            if (vChannel.vChannel == CHANNEL_1) {
                vChannel.hasSignal = true;
                vChannel.signalMark.reset(1);
                vChannel.videoFormat = mRefFormat;
            }
        }
        updateParameters();
        // After the flush, every other channel goes back to no signal and format -1. Their formats
        // are learned again from handleSignal polling.
        for (int i = 0; i < cnt; i++) {
            vChannel = mVirtualChannels.valueAt(i);
            if (vChannel.vChannel != CHANNEL_1) {
                vChannel.hasSignal = false;
                vChannel.signalMark.reset(0);
                vChannel.videoFormat = -1;
            }
        }
        if (DEBUG) {
            Log.e(TAG, "==>> flushParams() chipid : " + chipId + " cnt: " + cnt + " result:" + result);
        }
        setLoaded(result);
    }

    /**
     * Writes common start-up registers and then picks one of three register sequences from values
     * read back from register 0xFB. After that, each channel gets the same short per-channel
     * sequence, addressed by writing its index to 0xFF. The && chain stops further writes once one
     * has failed and returns false.
     */
    boolean preInitial() {
        boolean result = flushParamsS(0xE1, 0x80);
        result = result && flushParamsS(0xFA, 0x81) ? true : false;
        // Register 0xFB is read six times. Only the fifth read, kept in val1, and the sixth, kept
        // in val2, decide the branch below.
        int val3 = read(0xFB);
        int val2 = read(0xFB);
        int val1 = read(0xFB);
        val3 = read(0xFB);
        val1 = read(0xFB);
        val2 = read(0xFB);
        // All three branches write 0xEF and 0xAA first. They differ in whether 0xE7 and 0xFC are
        // written and in the final byte of each 0xFF group: 0x0C in the first branch, 0x18 in the
        // other two.
        if (val1 == 0x00 && val2 == 0x00) {
            result = result && flushParamsS(0xEF, 0xAA, 0xE7, 0xFF, 0xFF, 0x09, 0x03, 0x0C, 0xFF, 0x0B, 0x03, 0x0C) ? true : false;
        } else if ((val1 == 0xA9 && val2 == 0x34) || (val1 == 0xA8 && val2 == 0x2C)) {
            result = result && flushParamsS(0xEF, 0xAA, 0xE7, 0xFF, 0xFC, 0x60, 0xFF, 0x09, 0x03, 0x18, 0xFF, 0x0B, 0x03, 0x18) ? true : false;
        } else {
            result = result && flushParamsS(0xEF, 0xAA, 0xFC, 0x60, 0xFF, 0x09, 0x03, 0x18, 0xFF, 0x0B, 0x03, 0x18) ? true : false;
        }
        int cnt = mVirtualChannels.size();
        for (int i = 0; i < cnt; i++) {
            VChannel vChannel = mVirtualChannels.valueAt(i);
            result = result && flushParamsS(0xFF, vChannel.index, 0x49, 0x81, 0x19, 0x0A, 0xD3, 0x50) ?
                    true : false;
        }
        return result;
    }

    /**
     * Writes channelSignalFlag to 0x81, channelHdFlag to 0xDF and flag0xF0 to 0xF0, together with
     * fixed values for 0xA3, 0x88, 0xF6 and 0xD3.
     */
    private boolean preFlush() {
        boolean result = flushParamsS(0x81, channelSignalFlag, 0xA3, 0x04, 0xDF, channelHdFlag, 0xF0, flag0xF0,
                0x88, 0x40, 0xF6, 0x40, 0xD3, 0x50);
        return result;
    }
    /**
     * Returns true if at least one channel loaded a table. setProperty runs only for channels
     * whose flush succeeded, so a channel without a signal or format keeps its previous
     * properties.
     */
    boolean flushChannels() {
        VChannel vChannel;
        int cnt = mVirtualChannels.size();
        boolean result = false, ret = false;
        for (int i = 0; i < cnt; i++) {
            vChannel = mVirtualChannels.valueAt(i);
            // A null entry counts as a failed flush and is not dereferenced.
            ret = vChannel == null ? false : vChannel.flush();
            if (ret) {
                vChannel.setProperty();
            }
            result = result || ret;
        }
        return result;
    }

    /**
     * Writes fixed registers and then, for each of the four possible channel keys, writes half the
     * video width into a dedicated register pair: 0x78/0x79, 0x7A/0x7B, 0x7C/0x7D and 0x7E/0x7F. A
     * channel is skipped when it is absent, has no signal or has an invalid size. For example, a
     * width of 720 writes 360, split by Utils.byteIndex into parts 0 and 1.
     */
    private boolean postFlush() {
        boolean result = true;
        if (DEBUG) {
            Log.e(TAG, "postFlush  index : " + String.format(" channelHdFlag: %02X", channelHdFlag)
                    + String.format(" channelSignalFlag: %02X", channelSignalFlag));
        }
        // Register 0x6C is first written with bit 4 added to channelSignalFlag; with the starting
        // value 10 that gives 0x1A. The last sequence below writes the plain flag back to 0x6C.
        result = result && flushParamsS(0xFF, 0x09, 0x00, 0x03,
                0xFF, 0x08, 0x04, 0x03, 0x6C, 0x10 | channelSignalFlag, 0x06, 0x7C, 0x21, 0x01, 0x34, 0x06, 0x35, 0x0B) ?
                true : false;
        VChannel vChannel;
        // indexOfKey is checked before get, so a chip variant without a given key simply skips
        // that register pair.
        if (mVirtualChannels.indexOfKey(CHANNEL_1) >= 0) {
            vChannel = mVirtualChannels.get(CHANNEL_1);
            if (vChannel != null && vChannel.hasSignal && vChannel.getVideoSize().isValid()) {
                Size size = vChannel.getVideoSize();
                result = result && flushParamsS(0x78, Utils.byteIndex(size.width / 2, 0),
                        0x79, Utils.byteIndex(size.width / 2, 1)) ?
                        true : false;
            }
        }
        if (mVirtualChannels.indexOfKey(CHANNEL_2) >= 0) {
            vChannel = mVirtualChannels.get(CHANNEL_2);
            if (vChannel != null && vChannel.hasSignal && vChannel.getVideoSize().isValid()) {
                Size size = vChannel.getVideoSize();
                result = result && flushParamsS(0x7A, Utils.byteIndex(size.width / 2, 0),
                        0x7B, Utils.byteIndex(size.width / 2, 1)) ?
                        true : false;

            }
        }
        if (mVirtualChannels.indexOfKey(CHANNEL_3) >= 0) {
            vChannel = mVirtualChannels.get(CHANNEL_3);
            if (vChannel != null && vChannel.hasSignal && vChannel.getVideoSize().isValid()) {
                Size size = vChannel.getVideoSize();
                result = result && flushParamsS(0x7C, Utils.byteIndex(size.width / 2, 0),
                        0x7D, Utils.byteIndex(size.width / 2, 1)) ?
                        true : false;

            }
        }
        if (mVirtualChannels.indexOfKey(CHANNEL_4) >= 0) {
            vChannel = mVirtualChannels.get(CHANNEL_4);
            if (vChannel != null && vChannel.hasSignal && vChannel.getVideoSize().isValid()) {
                Size size = vChannel.getVideoSize();
                result = result && flushParamsS(0x7E, Utils.byteIndex(size.width / 2, 0),
                        0x7F, Utils.byteIndex(size.width / 2, 1)) ?
                        true : false;
            }
        }

        // Ends by writing 0xFF back to 0x00, after an earlier write in this sequence set 0xFF to
        // 0x0A.
        result = result && flushParamsS(0x6C, channelSignalFlag, 0x04, 0x00, 0x20, 0xAA, 0x07, 0x05, 0xFF, 0x0A, 0x6C, 0x10, 0xFF, 0x00) ?
                true : false;
        return result;
    }

    /**
     * Sets flag0xF0 to 0xC0 if any channel's video size has height 1080, and to 0x00 otherwise.
     * Every VirtualChannel then gets flag0x56 set to 2 in the first case and 1 in the second;
     * flush writes that value to register 0x56 after its table. The loop checks every channel, so
     * a single 1080-line channel switches all of them.
     */
    private void fix0xF0() {
        VChannel vChannel;
        int cnt = mVirtualChannels.size();
        flag0xF0 = 0x00;
        for (int i = 0; i < cnt; i++) {
            vChannel = mVirtualChannels.valueAt(i);
            if (vChannel.getVideoSize().height == 1080) {
                flag0xF0 = 0xC0;
            }
        }
        for (int i = 0; i < cnt; i++) {
            vChannel = mVirtualChannels.valueAt(i);
            if (vChannel instanceof VirtualChannel) {
                ((VirtualChannel) vChannel).flag0x56 = flag0xF0 == 0xC0 ? 2 : 1;
            }
        }
    }

    /**
     * Computes the next register 0x81 value, starting from channelSignalFlag. When reversing, a
     * channel qualifies if it maps to CHANNEL_1 or is marked isReverse; otherwise it qualifies if
     * it maps to CHANNEL_1 or is enabled. Channels are visited in map order.
     */
    private int toValue0x81(boolean isReversing) {
        VChannel vChannel;
        int cnt = mVirtualChannels.size();
        //0x81
        int value0x81 = channelSignalFlag;
        if (isReversing) {
            for (int i = 0; i < cnt; i++) {
                vChannel = mVirtualChannels.valueAt(i);
                if (DEBUG) {
                    Log.e(TAG, "001 fix0x81 vChannel index : " + vChannel.index + " vChannel: " + vChannel.vChannel + " " + vChannel.isEnable);
                }
                // A qualifying channel replaces the running value with only its own bit plus bit
                // 1, so bits kept from channels visited earlier are dropped. For example, with
                // index 2 this gives 0x04 | 0x02 = 0x06.
                if (vChannel.vChannel == CHANNEL_1 || vChannel.isReverse) {
                    value0x81 = (1 << vChannel.index) | 0x02;
                } else {
                    // A non-qualifying channel clears its own bit and masks to four bits. For
                    // example, 1010 with index 3 becomes 0010.
                    value0x81 = value0x81 & (~(1 << vChannel.index)) & 0x0F;
                }
            }
        } else {
            for (int i = 0; i < cnt; i++) {
                vChannel = mVirtualChannels.valueAt(i);
                if (DEBUG) {
                    Log.e(TAG, "000 fix0x81 vChannel index : " + vChannel.index + " vChannel: " + vChannel.vChannel + " " + vChannel.isEnable);
                }
                if (vChannel.vChannel == CHANNEL_1 || vChannel.isEnable) {
                    value0x81 = (1 << vChannel.index) | 0x02;
                } else {
                    value0x81 = value0x81 & (~(1 << vChannel.index)) & 0x0F;
                }
            }
        }
        return value0x81;
    }

    /**
     * Runs from the fix0x81 runnable. Register 0x81 is written only when the computed value
     * differs from channelSignalFlag.
     */
    private void fix0x81(boolean isReversing) {
        if (DEBUG) {
            Log.e(TAG, "START fix0x81  mChannelHdEnable: "
                    + Integer.toBinaryString(mChannelHdEnable & 0xFF) + " channelSignalFlag: "
                    + Integer.toBinaryString(channelSignalFlag & 0xFF));
        }
        int before = channelSignalFlag;
        channelSignalFlag = toValue0x81(isReversing);
        if (before != channelSignalFlag) {
            flushParamsS(0x81, channelSignalFlag);
            if (DEBUG) {
                Log.e("Signal", "End fix0x81 channelSignalFlag: " + Integer.toBinaryString(channelSignalFlag & 0xFF)
                        + " mChannelHdEnable: " + Integer.toBinaryString(mChannelHdEnable & 0xFF));
            }
        }
        // The 100 ms pause keeps handleSignal treating channels as disabled until the new 0x81
        // value has had time to take effect. Only then is the waiting flag released.
        if (isWaitingFix0x81) {
            Utils.sleep(100);
            isWaitingFix0x81 = false;
        }
    }

    /**
     * Ignored while a reverse switch is armed, unless the request comes from the reverse video id
     * itself. The whole method runs under mLock, the same lock setReadyToReversing uses, so a
     * request cannot interleave with a reverse switch.
     */
    @Override
    void requestVideo(int previous, int videoId) {
        if (!readyToReversing || previous == reverseId()) {
            VChannel vChannel;
            synchronized (mLock) {
                if (DEBUG) {
                    Log.e(TAG, "00 ==>> requestVideo  videoId : " + videoId + " what : " + previous);
                }
                int cnt = mVirtualChannels.size();
                int imageChannel = getImageChannel(previous);
                VChannel imageChannelV = mVirtualChannels.get(imageChannel);
                // Enabling and disabling by video id happens only when previous equals videoId and
                // that id has an image channel. In every other case the call goes straight to the
                // parent.
                if (previous == videoId && imageChannelV != null) {
                    boolean enable;
                    for (int i = 0; i < cnt; i++) {
                        vChannel = mVirtualChannels.valueAt(i);
                        if (vChannel.vChannel != CHANNEL_1) {
                            enable = vChannel.supportVideoIds.contains(previous);
                            // A channel that already holds this video id in usedVideoIds is left
                            // untouched, which avoids clearing its signal mark through setEnable.
                            if (enable && usedVideoIds.get(vChannel.index, 0) == previous) {
                                continue;
                            }
                            vChannel.setEnable(enable);
                            if (!enable) {
                                Log.e("Signal", "   ==========>>> 02   setVideoId  VIDEO_ID_NULL");
                                vChannel.setVideoId(0);
                                usedVideoIds.delete(vChannel.index);
                            }
                        } else {
                            vChannel.setEnable(true);
                        }
                        if (DEBUG) {
                            Log.e(TAG, "requestVideo ===  vChannel index : " + vChannel.index + " vChannel: " + vChannel.vChannel + " " + vChannel.isEnable);
                        }
                    }
                }
                if (DEBUG) {
                    Log.e(TAG, "01 ==>> requestVideo() videoId : " + videoId);
                }
                // The parent request runs after the enable flags are set, so it sees the updated
                // isEnable values.
                super.requestVideo(previous, videoId);
                if (DEBUG) {
                    Log.e(TAG, "02 ==>> requestVideo() videoId : " + videoId);
                }
                // Any non-zero request schedules fix0x81 300 ms later and replaces a pending one.
                // Until it runs, handleSignal reads no registers and pushes "no signal".
                if (videoId != 0) {
                    H.removeCallbacks(fix0x81);
                    isWaitingFix0x81 = true;
                    H.postDelayed(fix0x81, 300);
                }
            }
        }
    }

    /**
     * Maps the video id to its image channel, using the table set in defChannel. It does nothing
     * when that channel is 0 or less, or is not in the map.
     */
    @Override
    public void videoImageSet(int videoId, int brightness, int color, int contrast) {
        int channeli = getImageChannel(videoId);
        if (channeli > 0) {
            synchronized (lock) {
                VChannel vChannel = mVirtualChannels.get(channeli, null);
                if (vChannel != null) {
                    vChannel.imageSetup(brightness, color, contrast);
                }
            }
        }
    }

    /**
     * One input channel. index selects the channel through register 0xFF and positions its bits in
     * the shared masks. vChannel is the physical input it maps to; it is negative when the channel
     * is unused. Both marks start at -1.
     */
    class VirtualChannel extends VChannel {
        /**
         * Value flush writes to register 0x56. fix0xF0 sets it to 2 or 1.
         */
        int flag0x56 = 1;
        /**
         * Set from register 0x4B for formats 2 and 3; it selects between the AHD and TVI 720p
         * tables in flush.
         */
        boolean isAhd = true;

        /**
         * Any video ids passed in become this channel's supported ids, which requestVideo uses to
         * decide whether to enable it.
         */
        public VirtualChannel(int index, int vChannel, boolean isEnable, int... videoIds) {
            this.index = index;
            this.vChannel = vChannel;
            this.isEnable = isEnable;
            formatMark = new Marker(-1, 3);
            signalMark = new Marker(-1, 3);
            if (videoIds != null && videoIds.length > 0) {
                for (int id : videoIds) {
                    this.supportVideoIds.add(id);
                }
            }
        }

        /**
         * Polls one channel and returns true when the signal mark reads 1. Bit 4 of register 0x00
         * at 0 counts as a signal. On a change the method updates videoFormat and the shared HD
         * masks, marks the device not ready, and reports the new flags. Pushes to signalMark and
         * formatMark happen on every call, including disabled ones.
         */
        @Override
        boolean handleSignal() {
            // A disabled channel reads no registers. ret stays 1, so it always pushes "no signal"
            // and its mark moves toward 0.
            boolean isDisable = vChannel < 0 || !isEnable || isWaitingFix0x81;
            int val4 = 0xFF;
            int ret = 1;
            if (!isDisable) {
                write(0xD3, 0x50);
                write(0xFF, index);
                val4 = read(0x00);
                // Selects the channel by writing its index to 0xFF, then isolates bit 4 of
                // register 0x00. For example, 0x2F gives 0 (signal) and 0x3F gives 1.
                ret = (val4 >> 4) & 0x01;
            }
            if (logLock.unlock(1000)) {
                Log.e(TAG, "handleSignal  index : " + index + " ret : " + ret + String.format(" value: %02X", val4) + " videoFormat: " + videoFormat + " " + signalMark + " isReady :" + isReady);
            }
            if (ret == 0) {
                signalMark.push(1);
            } else {
                signalMark.push(0);
            }
            if (signalMark.getValue() == 1) {
                int value = 0x00;
                if (isDisable) {
                    value = 0xFF;
                } else {
                    // Register 0x00 is read a second time and masked with 0xF1, keeping bit 0 and
                    // bits 4 to 7 for the lookup below.
                    value = read(0x00) & 0xF1;
                }
                // The reference channel ignores the register and always reports mRefFormat.
                if (vChannel == CHANNEL_1) {
                    formatCheck(mRefFormat);
                } else {
                    // Bit 7 does not affect the result. Bit 0 selects between the two formats in
                    // each pair, and bits 5 and 6 select the pair. For example, 0x2F masked with
                    // 0xF1 is 0x21, which gives format 3. Any value with bit 4 set, or with both
                    // bits 5 and 6 set, gives -1.
                    switch (value) {
                        case 0x00:
                        case 0x80:
                            formatCheck(1);
                            break;
                        case 0x01:
                        case 0x81:
                            formatCheck(0);
                            break;
                        case 0x20:
                        case 0xA0:
                            formatCheck(2);
                            break;
                        case 0x21:
                        case 0xA1:
                            formatCheck(3);
                            break;
                        case 0x40:
                        case 0xC0:
                            formatCheck(6);
                            break;
                        case 0x41:
                        case 0xC1:
                            formatCheck(7);
                            break;
                        default:
                            formatCheck(-1);
                            break;
                    }
                }
            } else {
                formatCheck(-1);
            }
            // A change counts only when the format mark changed to a real format different from
            // the one in use. A drop to -1 is not a format change.
            formatChanged = formatMark.isChanged()
                    && formatMark.getValue() > -1 && !formatMark.isValue(videoFormat);
            // For formats 2 and 3, the low nibble of register 0x4B tells the two table variants
            // apart. A nibble of 1 means TVI, and any other value means AHD. A switch between them
            // counts as a format change even when the format number is the same.
            if (formatMark.getValue() == 2 || formatMark.getValue() == 3) {
                int data = read(0x4B);
                boolean ahd = (data & 0x0F) != 0x01 ? true : false;
                if (!formatChanged && ahd != isAhd) {
                    formatChanged = true;
                }
                isAhd = ahd;
            }
            // Losing readiness clears every channel through setReady. updateSignalFlag and
            // updateFormatFlag below then run only when isReady is true.
            if (formatChanged && isReady) {
                setReady(false);
            }
            if (signalMark.isChanged()) {
                hasSignal = signalMark.getValue() == 1;
                if (DEBUG) {
                    Log.e(TAG, "00 handleSignal  index : " + index + " signalMark.getValue():" + signalMark.getValue() + " hasSignal:" + hasSignal);
                }
                if (isReady) {
                    updateSignalFlag();
                }
            }
            if (formatChanged) {
                int data = read(0x4B);
                    isAhd = (data & 0x0F) != 0x01 ? true : false;
                videoFormat = formatMark.getValue();
                // Formats 0 and 1 set this channel's bit in channelHdFlag. Other formats clear it,
                // except on the reference channel, whose bit is never cleared here.
                if (videoFormat == 0 || videoFormat == 1) {
                    channelHdFlag = channelHdFlag | (1 << index);
                } else {
                    if (vChannel != CHANNEL_1) {
                        channelHdFlag = channelHdFlag & (~(1 << index)) & 0xFFFF;
                    }
                }
                // The mask keeps only bits 0 to 3. For example, index 2 with format 7 turns a mask
                // of 0010 into 0110.
                if (videoFormat == 6 || videoFormat == 7) {
                    mChannelHdEnable = mChannelHdEnable | (1 << index);
                } else {
                    mChannelHdEnable = mChannelHdEnable & (~(1 << index)) & 0x0F;
                }
                if (isReady) {
                    updateFormatFlag();
                }
            }
            return signalMark.getValue() == 1;
        }

        /**
         * Sends HandlerMain message 69 with a state of 1 only when the format is known, the signal
         * is present, the device is ready and the channel is enabled; otherwise it sends 0. The
         * state is packed together with videoId.
         */
        @Override
        public void updateSignalFlag() {
            int[] data = pack(videoFormat > -1 && hasSignal && isReady && isEnable ? 1 : 0, videoId);
            HandlerMain.update(69, data);
            if (DEBUG) {
                Log.e("Signal", "===>>Multi updateSignalFlag  chipId : " + chipId + " channel : " + index + " data: " + Arrays.toString(data));
            }
        }

        /**
         * Loads the register table for the current format. It returns false without writing when
         * the channel is unused, when it has no signal (unless it is the reference channel), or
         * when the format has no table; formats 4 and 5 fall into the last case.
         */
        @Override
        boolean flush() {
            if (vChannel < 0) {
                return false;
            }
            // A channel without a signal loses its format here, so updateParameters never loads a
            // table for a stale format.
            if (!hasSignal && vChannel != CHANNEL_1) {
                videoFormat = -1;
            }
            if (videoFormat <= -1) {
                return false;
            }
            int raw = 0;
            String format = "VIDEO_UNKNOW";
            boolean result = true;
            switch (videoFormat) {
                case 0:
                    raw = R.raw.chip6854_cvbs_ntsc;
                    format = "VIDEO_NP_NTSC";
                    break;
                case 1:
                    raw = R.raw.chip6854_cvbs_pal;
                    format = "VIDEO_NP_PAL";
                    break;
                case 2:
                    if (isAhd) {
                        raw = R.raw.chip6854_720p25;
                    } else {
                        raw = R.raw.chip6854_720p25_tvi;
                    }
                    format = "VIDEO_NP_R720P25_" + (isAhd ? "AHD" : "TVI");
                    break;
                case 3:
                    if (isAhd) {
                        raw = R.raw.chip6854_720p30;
                    } else {
                        raw = R.raw.chip6854_720p30_tvi;
                    }
                    format = "VIDEO_NP_R720P30_" + (isAhd ? "AHD" : "TVI");
                    break;
                case 7:
                    raw = R.raw.chip6854_1080p30;
                    format = "VIDEO_NP_R1080P30";
                    break;
                case 6:
                    raw = R.raw.chip6854_1080p25;
                    format = "VIDEO_NP_R1080P25";
                    break;
            }
            if (raw != 0) {
                if (DEBUG) {
                    Log.e(TAG, "handleSignal  index : " + index + " videoFormat:" + format + " hasSignal:" + hasSignal);
                }

                // The 0xFF write selects this channel, so the table that follows lands on it. Each
                // later write is skipped once one has failed.
                result = result && flushParamsS(0xFF, index) ? true : false;
                result = result && flushParams(Utils.parseIntArray(App.getInstance(), raw, 16)) ? true : false;
                result = result && flushParamsS(0x56, flag0x56) ? true : false;
                // Register 0x3F gets bit 4 combined with the physical channel number. For example,
                // a vChannel of 3 writes 0x13.
                result = result && flushParamsS(0x3F, 0x10 | vChannel) ? true : false;
                if (DEBUG) {
                    Log.e(TAG, "handleSignal  index : " + index + " videoFormat:" + format + "  ret : " + result);
                }
                return result;
            } else {
                return false;
            }
        }

        /**
         * Writes properties only when the physical input has a name in mChannelNames and the size
         * is valid. Formats 0 and 1 write a di value of true, plus active lines and blanking: 244
         * and 19 for format 0, 288 and 25 for format 1. Other formats write only di=false.
         */
        @Override
        public void setCvbsProperty() {
            boolean di = videoFormat == 0 || videoFormat == 1;
            String name = mChannelNames.get(vChannel, null);
            Size size = getVideoSize();
            if (name != null && size.isValid()) {
                String prefix = propertyPrefix();
                Utils.writeSystemProperties(prefix + name + ".di", "" + di);
                if (di) {
                    Utils.writeSystemProperties(prefix + name + ".v_act", "" + (videoFormat == 0 ? 244 : 288));
                    Utils.writeSystemProperties(prefix + name + ".v_blank", "" + (videoFormat == 0 ? 19 : 25));
                }
            }
        }

        /**
         * When enabled, the new id is reported at once through both flag updates.
         */
        public void setVideoId(int videoId) {
            super.setVideoId(videoId);
            if (isEnable) {
                updateSignalFlag();
                updateFormatFlag();
            }
        }

        /**
         * Turning a channel off clears its signal mark, so it starts from scratch when re-enabled.
         * Turning it on leaves the mark unchanged.
         */
        public void setEnable(boolean enable) {
            boolean before = isEnable;
            if (before != enable) {
                if (before) {
                    signalMark.clear();
                }
            }
            super.setEnable(enable);

        }

        /**
         * Clearing only re-sends the signal flag. Because setReady has already set isReady to
         * false before calling clear, the state sent is 0.
         */
        @Override
        public void clear() {
            updateSignalFlag();
        }

        /**
         * Selects the channel through 0xFF, then writes brightness to 0x01, contrast to 0x02 and
         * color to 0x03. The result is computed but not returned.
         */
        @Override
        public void imageSetup(int brightness, int color, int contrast) {
            boolean result = true;
            result = result && flushParamsS(0xFF, index) ? true : false;
            result = result && flushParamsS(0x01, brightness) ? true : false;
            result = result && flushParamsS(0x02, contrast) ? true : false;
            result = result && flushParamsS(0x03, color) ? true : false;
        }

    }

    /**
     * Serialises requestVideo with the reverse switch. Register table loading uses the inherited
     * lock instead.
     */
    Object mLock = new Object();
    /**
     * Acts only when the chip supports reversing and the requested state differs from the current
     * one. A pending fix0x81 is cancelled first, and register 0x81 is recomputed at the end for
     * the new state.
     */
    @Override
    public void setReadyToReversing(boolean readyToReversing) {
        if (DEBUG) {
            Log.e("chip", this + " setReadyToReversing:  " + isSupportReversing);
        }
        synchronized (mLock) {

            if (isSupportReversing) {
                Log.e(TAG, "setReadyToReversing:  last readyToReversing  : " + this.readyToReversing + "    readyToReversing: " + readyToReversing);
            } else {
                if (DEBUG) {
                    Log.e(TAG, this + " isSupportReversing:  " + isSupportReversing);
                }
            }
            if (isSupportReversing && this.readyToReversing != readyToReversing) {
                this.readyToReversing = readyToReversing;
                H.removeCallbacks(fix0x81);
                isWaitingFix0x81 = false;
                boolean ignore = readyToReversing && SystemProperties.getBoolean("persist.lesc.video.ignore", false);
                // Within the first 50 s of uptime the reverse timeout is always 3000 ms. After
                // that it is 2000 ms, or 0 when entering reverse with the
                // persist.lesc.video.ignore property set.
                if (SystemClock.elapsedRealtime() > 50000) {
                    timeoutReversingDelay = ignore ? 0 : 2000;
                } else {
                    timeoutReversingDelay = 3000;
                }
                int others = 0x02;
                // Entering reverse records the request time and hands the channel switch to
                // syncReserving.
                if (readyToReversing) {
                    requestReversingTime = SystemClock.elapsedRealtime();
                    syncReserving();
                } else {
                    if (DEBUG) {
                        Log.e(TAG, "   ==========>>> 003  reversing HandlerMain.backcar(0);  chipid : " + chipId + " reverseId: " + reverseId());
                    }
                    // Leaving reverse reports 0 to HandlerMain through backcar and closes the
                    // current video before channels are restored.
                    HandlerMain.backcar(0);
                    closeVideo();
                    VChannel vChannel;
                    int cnt = mVirtualChannels.size();
                    VChannel rvChannel = reverseVChannel();
                    Log.e("Signal", "   ==========>>>  0101  rvChannel  " + rvChannel.reverseBeforeVideoId + " " + rvChannel.videoId);
                    // If the reverse channel was not already showing the reverse id before reverse
                    // started, it is cleared and disabled. requestReversingTime is then pushed to
                    // Integer.MAX_VALUE.
                    if (rvChannel != null && rvChannel.reverseBeforeVideoId != reverseId()) {
                        Log.e("Signal", "   ==========>>>    setVideoId  VIDEO_ID_NULL");
                        rvChannel.setVideoId(0);
                        rvChannel.setEnable(false);
                        Utils.sleep(150);
                        requestReversingTime = Integer.MAX_VALUE;
                    }
                    // Each channel that saved a video id during reverse reopens it, if the chip
                    // still supports that id, and then forgets it. Other channels not mapped to
                    // CHANNEL_1 lose their video id.
                    for (int i = 0; i < cnt; i++) {
                        vChannel = mVirtualChannels.valueAt(i);
                        if (vChannel.reverseBeforeVideoId != 0) {
                            if (mSupportVideoIds.contains(vChannel.reverseBeforeVideoId)) {
                                openVideo(vChannel.reverseBeforeVideoId);
                                others = others | (1 << vChannel.index);
                            }
                            vChannel.reverseBeforeVideoId = 0;
                        } else if (vChannel.vChannel != CHANNEL_1) {
                            vChannel.clearVideoId();
                        }
                    }
                }
                // If the new 0x81 value differs from the current one, the update waits 500 ms with
                // polling suspended. Otherwise fix0x81 is posted with no delay.
                others = toValue0x81(readyToReversing);
                isWaitingFix0x81 = others != channelSignalFlag;
                H.postDelayed(fix0x81, isWaitingFix0x81 ? 500 : 0);
                if (DEBUG) {
                    Log.e("Signal", " 0000   ==========>>>    isWaitingFix0x81 : " + isWaitingFix0x81
                            + " channelSignalFlag: " + Integer.toBinaryString(channelSignalFlag & 0xFF)
                            + " flag: " + Integer.toBinaryString(others & 0xFF));
                }
            }
        }
    }

    /**
     * Called when reverse starts. It runs flushParams first if the chip is not loaded yet. It
     * saves the reverse channel's current id, switches that channel to the reverse id, and parks
     * the video ids of the other non-reference channels in reverseBeforeVideoId.
     */
    @Override
    protected void syncReserving() {
        if (DEBUG) {
            Log.e(TAG, "   ==========>>>syncReservingk()    loaded : " + loaded + " readyToReversing: " + readyToReversing
                    + " chip id = " + chipId + " type : " + type);
        }
        if (isSupportReversing) {
            if (!loaded) {
                flushParams();
            }
            if (readyToReversing) {
                final int cnt = mVirtualChannels.size();
                VChannel vChannel, rvChannel = reverseVChannel();
                // The saved id is what setReadyToReversing compares with reverseId when reverse
                // ends.
                rvChannel.reverseBeforeVideoId = rvChannel.videoId;
                if (!currentIsReverseId()) {
                    Log.e(TAG, "  closeVideo 000");
                    Log.e("Signal", "   ==========>>> 01    setVideoId  VIDEO_ID_NULL");
                    rvChannel.setVideoId(0);
                    Utils.sleep(150);
                }
                for (int i = 0; i < cnt; i++) {
                    vChannel = mVirtualChannels.valueAt(i);
                    if (vChannel.vChannel != CHANNEL_1) {
                        // The reverse channel is reassigned only when the current video is not
                        // already the reverse id. In that case it was cleared above, followed by a
                        // 150 ms pause.
                        if (vChannel == rvChannel && !currentIsReverseId()) {
                            vChannel.setVideoId(reverseId());
                            vChannel.setEnable(true);
                        } else if (vChannel != rvChannel && vChannel.videoId != 0) {
                            vChannel.reverseBeforeVideoId = vChannel.videoId;
                            vChannel.clearVideoId();
                        }
                    }
                }
            }
        }
    }

    /**
     * Image channel map used by videoImageSet and requestVideo. Ids 1, 9 and 15 go to CHANNEL_4,
     * ids 2 to 8 go to CHANNEL_3, and id 16 goes to CHANNEL_2.
     */
    void defChannel() {
        super.defChannel();
        setImageChannel(1, CHANNEL_4);
        setImageChannel(2, CHANNEL_3);
        setImageChannel(3, CHANNEL_3);
        setImageChannel(4, CHANNEL_3);
        setImageChannel(5, CHANNEL_3);
        setImageChannel(6, CHANNEL_3);
        setImageChannel(7, CHANNEL_3);
        setImageChannel(8, CHANNEL_3);

        setImageChannel(9, CHANNEL_4);
        setImageChannel(15, CHANNEL_4);
        setImageChannel(16, CHANNEL_2);
    }

    /**
     * Returns 2 unless DataMain.sHostbackcarEnable equals 1, in which case the parent's value is
     * used.
     */
    protected int reverseId() {
        int reverseId = 2;
        if (DataMain.sHostbackcarEnable == 1) {
            reverseId = super.reverseId();
        } else {
            reverseId = 2;
        }
        return reverseId;
    }

    public String propertyPrefix() {
        return "sys.fyt.main2.vc_";
    }

    /**
     * While true, handleSignal skips all register reads, and fix0x81 pauses 100 ms before clearing
     * it. requestVideo, sync and setReadyToReversing set it when they schedule the runnable.
     */
    boolean isWaitingFix0x81 = false;
    /**
     * Reads readyToReversing when it runs, not when it is posted, so a later change to that flag
     * is respected.
     */
    final Runnable fix0x81 = new Runnable() {
        @Override
        public void run() {
            Chip6854.this.fix0x81(readyToReversing);
        }
    };

    /**
     * After the parent sync, register 0x81 is re-applied 300 ms later, with polling suspended
     * until then.
     */
    @Override
    public void sync() {
        super.sync();
        H.removeCallbacks(fix0x81);
        isWaitingFix0x81 = true;
        H.postDelayed(fix0x81, 300);
    }

    /**
     * Posted 150 ms after the device becomes ready. It re-sends the format and signal flags of
     * every non-null channel.
     */
    final Runnable already = new Runnable() {

        @Override
        public void run() {
            VChannel vChannel;
            int cnt = mVirtualChannels.size();
            for (int i = 0; i < cnt; i++) {
                vChannel = mVirtualChannels.valueAt(i);
                if (vChannel == null) {
                    continue;
                }
                vChannel.updateFormatFlag();
                vChannel.updateSignalFlag();
            }
        }
    };

    /**
     * Any call cancels a pending flag broadcast. A change to not ready clears every channel at
     * once. A change to ready sends the flags after the 150 ms delay, so repeated toggles within
     * that time send nothing.
     */
    public void setReady(boolean isReady) {
        H.removeCallbacks(already);
        if (this.isReady != isReady) {
            Log.e(TAG, "setReady  old == " + this.isReady + " to new : " + isReady);
            Log.e("ImageDevice2", "setReady  old == " + this.isReady + " to new : " + isReady);
            this.isReady = isReady;
            if (!this.isReady) {
                VChannel vChannel;
                int cnt = mVirtualChannels.size();
                for (int i = 0; i < cnt; i++) {
                    vChannel = mVirtualChannels.valueAt(i);
                    if (vChannel != null) {
                        vChannel.clear();
                    }
                }
            } else {
                H.postDelayed(already, 150);
            }
        }
    }

    /**
     * Volatile because polling reads it and setReady writes it without sharing a lock.
     */
    volatile boolean isReady = false;
}
