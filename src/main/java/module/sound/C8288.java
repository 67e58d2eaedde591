/*
 * Drives an audio processor over a byte link by turning volume, source routing, EQ, balance/fade
 * and mix settings into framed payloads written to the ByteSink passed to the constructor. The
 * constructor registers nine EQ presets, builds the source lookup maps and sends the default
 * volume curve, so the sink has to be set before that last step. cmdIn pushes the current EQ mode,
 * balance, source and EQ, then subscribes runnables to sound and power events; cmdOut removes the
 * same subscriptions. Source changes go through appId, which applies routing at once and usually
 * again 500 ms later. Power events re-send the volume table up to four times, 600 ms apart.
 */
package module.sound;

import android.media.AudioManager;
import android.util.Log;
import android.util.SparseIntArray;

import module.main.EventMain;
import module.bt.DataBt;
import app.ObjApp;

import app.ToolkitApp;

import module.customer.CustomerBase;
import module.customer.DataCustomer;

import chip.Chip;

import com.valdetra.jni.ToolsJni;

import chip.DataChip;
import app.control2.ModeHandler;

import com.valdetra.ipc.IModuleCallback;
import util.HandlerUI;

import util.ToolkitMath;

import java.util.Arrays;

import util.ToolkitPlatform;

import util.ByteSink;
import dev.DataDev;
import module.main.DataMain;





import util.Reflection;

/**
 * Every device command starts with a 0 byte followed by a command code such as 1 (volume), 16
 * (route), 161 (balance/fade), 162 (EQ), 165 (mix level) or 170 (volume table).
 */
public class C8288 extends AudioDevice {
    public final boolean debug;
    public final String tag;
    /**
     * Per-band offsets that sendEq adds to each of the seven EQ levels unless eqBypass is set; the
     * result is then clamped to 0..20.
     */
    public final int[] bandOffsets;
    /**
     * The presets are written on a 0..32 scale, where 16 is the midpoint, and converted with
     * toDeviceLevel; eqPreset1 also serves as the fallback in getEqPreset.
     */
    public int[] eqPreset0;
    public final int[] eqPreset1;
    public final int[] eqPreset2;
    public final int[] eqPreset3;
    public final int[] eqPreset4;
    public final int[] eqPreset5;
    public final int[] eqPreset6;
    public final int[] eqPreset7;
    public final int[] eqPreset8;
    /**
     * Holds 37 entries, matching the 37 values that applyVolumeTable copies into the command 170
     * payload.
     */
    public int[] defaultVolumeCurve;
    public AudioManager audioManager;
    /**
     * Maps a source id to the STATE value sent as the first routing field of command 16.
     */
    public SparseIntArray sourceStates;
    /**
     * Maps a mix index, as used by sb, to the SBID register value sent with command 165.
     */
    public SparseIntArray mixRegisters;
    /**
     * Maps a source id to the video input sent as the last routing field of command 16.
     */
    public SparseIntArray videoChannels;
    public Runnable levelRunnable;
    /**
     * Counts how often resendVolumeCurve has run since scheduleVolumeCurveResend last reset it.
     */
    public int retryCount;
    /**
     * Set to true for the duration of appId.
     */
    public boolean switching;
    public final Runnable resendVolumeCurve;
    public Runnable scheduleVolumeCurveResend;
    public Runnable gainRunnable;
    public Runnable switchFlagsRunnable;
    public ByteSink sender;

    public C8288(ByteSink sender) {
        super(7, 1);
        debug = false;
        tag = "C8288";
        bandOffsets = new int[]{6, 6, 0, 0, 3, 5, 2};
        eqPreset0 = new int[]{toDeviceLevel(16), toDeviceLevel(16), toDeviceLevel(16), toDeviceLevel(16),
                toDeviceLevel(16), toDeviceLevel(16), toDeviceLevel(16)};
        eqPreset1 = new int[]{toDeviceLevel(16), toDeviceLevel(16), toDeviceLevel(16), toDeviceLevel(16),
                toDeviceLevel(16), toDeviceLevel(16), toDeviceLevel(16)};
        eqPreset2 = new int[]{toDeviceLevel(21), toDeviceLevel(18), toDeviceLevel(12), toDeviceLevel(16),
                toDeviceLevel(20), toDeviceLevel(24), toDeviceLevel(26)};
        eqPreset3 = new int[]{toDeviceLevel(14), toDeviceLevel(16), toDeviceLevel(14), toDeviceLevel(15),
                toDeviceLevel(16), toDeviceLevel(15), toDeviceLevel(13)};
        eqPreset4 = new int[]{toDeviceLevel(18), toDeviceLevel(17), toDeviceLevel(16), toDeviceLevel(16),
                toDeviceLevel(17), toDeviceLevel(18), toDeviceLevel(19)};
        eqPreset5 = new int[]{toDeviceLevel(22), toDeviceLevel(20), toDeviceLevel(18), toDeviceLevel(16),
                toDeviceLevel(18), toDeviceLevel(20), toDeviceLevel(22)};
        eqPreset6 = new int[]{toDeviceLevel(26), toDeviceLevel(25), toDeviceLevel(22), toDeviceLevel(25),
                toDeviceLevel(22), toDeviceLevel(19), toDeviceLevel(16)};
        eqPreset7 = new int[]{toDeviceLevel(24), toDeviceLevel(22), toDeviceLevel(19), toDeviceLevel(12),
                toDeviceLevel(21), toDeviceLevel(12), toDeviceLevel(26)};
        eqPreset8 = new int[]{toDeviceLevel(16), toDeviceLevel(19), toDeviceLevel(22), toDeviceLevel(25),
                toDeviceLevel(28), toDeviceLevel(25), toDeviceLevel(26)};
        defaultVolumeCurve = new int[]{0, 15, 25, 55, 75, 90, 100, 107, 114, 120, 125, 130, 134, 135, 139, 143, 147,
                151, 155, 160, 165, 169, 173, 177, 181, 183, 184, 185, 186, 187, 188, 189, 190, 191, 192, 193, 194};
        audioManager = null;
        sourceStates = null;
        mixRegisters = null;
        videoChannels = null;
        // Sends command 168 with the non-navigation mix percent rescaled to 0..20 using
        // round-half-up; for example, 7 of 10 gives (140 + 5) / 10 = 14.
        levelRunnable = new Runnable() {
            @Override
            public void run() {
                // Scale the level to 0..20 with rounding
                int scaled = DataSound.sNonNaviMixPercent * 20;
                int max = DataSound.sNonNaviMixPercentMax;
                int rounded = (scaled + (max >> 1)) / max;
                C8288.this.sendCommand(0, 168, rounded);
            }
        };
        retryCount = 0;
        resendVolumeCurve = new Runnable() {
            @Override
            public void run() {
                // Clearing lastSource makes the next appId call treat its source as changed.
                C8288.this.lastSource = -1;
                int[] curve = AudioDevice.mainVolTable;
                if (curve != null && curve.length > 0) {
                    C8288.this.applyVolumeTable(curve);
                    // Removing pending copies first keeps at most one resend queued. The retry
                    // counter allows four sends in total: runs 1 to 3 re-post, and run 4 stops.
                    C8288.this.handler.removeCallbacks(C8288.this.resendVolumeCurve);
                    if (++C8288.this.retryCount <= 3) {
                        C8288.this.handler.postDelayed(C8288.this.resendVolumeCurve, 600L);
                    }
                }
            }
        };
        scheduleVolumeCurveResend = new Runnable() {
            @Override
            public void run() {
                // Because && binds tighter than ||, this fires on wakeup, on MCU on, or when ACC
                // is off and the standby type is not 1.
                if (DataMain.sSleepWakeup == 1 || DataMain.sMcuOn == 1
                        || DataMain.sAccOn == 0 && DataMain.sStandbyType != 1) {
                    C8288.this.retryCount = 0;
                    C8288.this.handler.removeCallbacks(C8288.this.resendVolumeCurve);
                    C8288.this.handler.postDelayed(C8288.this.resendVolumeCurve, 300L);
                }
            }
        };
        gainRunnable = new Runnable() {
            @Override
            public void run() {
                // Command 171 carries the reverse-gear percent scaled to 0..100; for example, 3 of
                // 5 gives 60.
                C8288.this.sendCommand(0, 171, DataSound.sBackcarPercent * 100 / DataSound.sBackcarPercentMax);
            }
        };
        switchFlagsRunnable = new Runnable() {
            @Override
            public void run() {
                // Command 167 packs three flags: bit 1 when sBackcarMute is nonzero, bit 2 when
                // sNaviMix is nonzero, and bit 4, which is always set.
                int loudnessBit = DataSound.sBackcarMute == 0 ? 0 : 1;
                int subwooferBit = DataSound.sNaviMix == 0 ? 0 : 2;
                C8288.this.sendCommand(0, 167, loudnessBit | subwooferBit | 4);
            }
        };
        // The presets are stored as custom EQ slots 0..8, so getEqPreset and differsFromPreset can
        // find them by number.
        putCustomEq(0, eqPreset0);
        putCustomEq(1, eqPreset1);
        putCustomEq(2, eqPreset2);
        putCustomEq(3, eqPreset3);
        putCustomEq(4, eqPreset4);
        putCustomEq(5, eqPreset5);
        putCustomEq(6, eqPreset6);
        putCustomEq(7, eqPreset7);
        putCustomEq(8, eqPreset8);
        audioManager = ObjApp.getAudioManager();
        initMaps();
        this.sender = sender;
        // This must come after sender is assigned, because applyVolumeTable ends in sendCommand,
        // which writes through sender.
        applyVolumeTable(defaultVolumeCurve);
    }

    /**
     * Converts a 0..32 level to the 0..EQ_GAIN_SRC_MAX scale with rounding, so 16 maps to roughly
     * half of the maximum.
     */
    public static int toDeviceLevel(int level) {
        return (int) (level * DataSound.EQ_GAIN_SRC_MAX / 32.0F + 0.5F);
    }

    /**
     * Does the reverse of toDeviceLevel: it caps the input at EQ_GAIN_SRC_MAX and rescales it to
     * 0..32 with rounding.
     */
    public static int toLevel32(int level) {
        return (int) (Math.min(DataSound.EQ_GAIN_SRC_MAX, level) * 32.0F / DataSound.EQ_GAIN_SRC_MAX + 0.5F);
    }

    @Override
    public void applyVolume(int newVolume, boolean notify) {
        // An out-of-range index is ignored. Command 1 carries the table index itself, not the
        // table value.
        if (newVolume >= 0 && newVolume < AudioDevice.mainVolTable.length) {
            if (newVolume != mainVolume) {
                mainVolume = newVolume;
            }
            sendCommand(0, 1, newVolume);
        }
    }

    public void applySource(int source) {
        // Masking keeps only the low four bits, so channel values 32 and 33 are sent as 0 and 1.
        int channel = intParams.get(source) & 0xf;
        if (channel < 0) {
            channel = STATE.MP3.value;
        }
        // While no phone call is active, the device first receives route state 27 with the NULL
        // channel and no video, before the real route is sent.
        if (DataBt.sPhoneWork == 0) {
            sendCommand(0, 16, 27, CHANNLE.NULL.value, CmdSound8288.VIDEO_CVNULL);
        }
        // Video id 6 redirects the state and video lookups to source 5, but the channel read above
        // still comes from the original source.
        if (DataMain.sVideoId == 6) {
            source = 5;
        }
        int state = sourceStates.indexOfKey(source) < 0 ? STATE.NULL.value : sourceStates.get(source);
        int video = videoChannels.indexOfKey(source) < 0 ? CmdSound8288.VIDEO_CVNULL : videoChannels.get(source);
        boolean switchOn;
        // The switch is wanted only for the GUSB channel, unless a later rule overrides it.
        if (channel == CHANNLE.GUSB.value) {
            switchOn = true;
        } else {
            switchOn = false;
        }
        CustomerBase info = DataCustomer.sCustomer;
        boolean external;
        if (info != null && info.isForceArmAnalog()) {
            external = true;
            switchOn = false;
        } else {
            external = false;
        }
        // Source 1 also routes externally when the current chip reports extended mode, which turns
        // the switch off.
        if (!external && source == 1) {
            ModeHandler device = DataChip.sChip;
            if (device != null && ((Chip) device).isExtended()) {
                external = true;
                switchOn = false;
            }
        }
        // The setAudioSwitch2iis call is made only while sound is lowered. Source 2 always
        // switches off; any other non-external source switches on.
        if (soundLowered) {
            if (source == 2) {
                switchOn = false;
            } else if (!switchOn) {
                switchOn = !external;
            }
            Reflection.invokeObj(AudioManager.class.getName(), audioManager, "setAudioSwitch2iis",
                    new Class[]{boolean.class}, switchOn);
        }
        sendCommand(0, 16, state, channel, video);
        // Re-sends the stored mix level for this source's mix slot. sb sends it only if the
        // current app id maps to the same slot.
        int mixIndex = DataSound.APP_ID_MAP_SB[source];
        if (mixIndex >= 0 && mixIndex < 48) {
            sb(mixIndex, DataSound.SB_SRC[mixIndex]);
        }
    }

    @Override
    public void initDevice() {
        // Assigns a channel to each source id from 1 to 16, where several ids share the RADIO, AUX
        // or GUSB channel.
        CHANNLE radio = CHANNLE.RADIO;
        setAudioChannel(1, radio.value);
        setAudioChannel(2, CHANNLE.PHONE_785.value);
        setAudioChannel(3, CHANNLE.BTAV_785.value);
        setAudioChannel(4, CHANNLE.DVD.value);
        CHANNLE aux = CHANNLE.AUX;
        setAudioChannel(5, aux.value);
        setAudioChannel(6, CHANNLE.TV.value);
        setAudioChannel(7, CHANNLE.IPOD.value);
        CHANNLE gusb = CHANNLE.GUSB;
        setAudioChannel(8, gusb.value);
        setAudioChannel(9, gusb.value);
        setAudioChannel(10, gusb.value);
        setAudioChannel(11, radio.value);
        setAudioChannel(12, aux.value);
        setAudioChannel(13, aux.value);
        setAudioChannel(14, aux.value);
        setAudioChannel(15, gusb.value);
        setAudioChannel(16, gusb.value);
    }

    /**
     * Returns false only when a stored preset exists and exactly equals the levels. Preset 0
     * always counts as different.
     */
    public boolean differsFromPreset(int[] levels, int preset) {
        boolean changed = true;
        if (preset == 0) {
            return true;
        }
        int[] presetLevels = getEqPreset(preset);
        return presetLevels != null && Arrays.equals(levels, presetLevels) ? false : changed;
    }

    /**
     * Source 13 gets no state entry here, so applySource falls back to STATE.NULL for it. Sources
     * 13 and 14 also get video entries.
     */
    public void initMaps() {
        if (sourceStates == null) {
            sourceStates = new SparseIntArray();
        }
        SparseIntArray states = sourceStates;
        STATE radio = STATE.RADIO;
        states.put(1, radio.value);
        sourceStates.put(2, STATE.PHONE_785.value);
        sourceStates.put(3, STATE.BTAV.value);
        sourceStates.put(4, STATE.DVD.value);
        sourceStates.put(5, radio.value);
        sourceStates.put(6, STATE.TV.value);
        sourceStates.put(7, STATE.IPOD.value);
        SparseIntArray states1 = sourceStates;
        STATE mp3 = STATE.MP3;
        states1.put(8, mp3.value);
        sourceStates.put(9, mp3.value);
        sourceStates.put(10, mp3.value);
        sourceStates.put(11, radio.value);
        sourceStates.put(12, radio.value);
        sourceStates.put(14, radio.value);
        sourceStates.put(15, mp3.value);
        sourceStates.put(16, mp3.value);
        if (videoChannels == null) {
            videoChannels = new SparseIntArray();
        }
        SparseIntArray videos = videoChannels;
        int none = CmdSound8288.VIDEO_CVNULL;
        videos.put(1, none);
        videoChannels.put(2, none);
        videoChannels.put(3, none);
        videoChannels.put(4, none);
        videoChannels.put(5, none);
        videoChannels.put(6, CmdSound8288.VIDEO_CVBS2);
        videoChannels.put(7, none);
        videoChannels.put(8, none);
        videoChannels.put(9, none);
        videoChannels.put(10, none);
        videoChannels.put(11, none);
        videoChannels.put(12, none);
        videoChannels.put(13, none);
        videoChannels.put(14, CmdSound8288.VIDEO_CVBS1);
        videoChannels.put(15, none);
        videoChannels.put(16, none);
        if (mixRegisters == null) {
            mixRegisters = new SparseIntArray();
        }
        // The keys here are mix indices, not source ids, which is why they are added out of
        // numeric order.
        mixRegisters.put(0, SBID.RADIO.value);
        SparseIntArray registers = mixRegisters;
        SBID gps = SBID.GPS;
        registers.put(2, gps.value);
        mixRegisters.put(3, SBID.BTAV.value);
        mixRegisters.put(1, SBID.DVD.value);
        SparseIntArray registers1 = mixRegisters;
        SBID aux = SBID.AUX;
        registers1.put(5, aux.value);
        mixRegisters.put(8, SBID.TV.value);
        mixRegisters.put(4, SBID.IPOD.value);
        mixRegisters.put(6, SBID.GUSB.value);
        mixRegisters.put(7, gps.value);
        mixRegisters.put(11, aux.value);
        mixRegisters.put(9, aux.value);
        mixRegisters.put(10, aux.value);
    }

    /**
     * Nothing is sent unless exactly seven levels are given. For example, level 18 with offset 6
     * gives 24, which is clamped to 20 and then rescaled by toLevel32.
     */
    public void sendEq(int[] levels) {
        int length = bandOffsets.length;
        if (levels != null && levels.length == length) {
            int[] scaled = new int[length];
            for (int i = 0; i < length; i++) {
                scaled[i] = toLevel32(clampEqLevel(levels[i], eqBypass ? 0 : bandOffsets[i]));
            }
            sendCommand(0, 162, 0, scaled[0], scaled[1], scaled[2], scaled[3], scaled[4], scaled[5], scaled[6]);
        }
    }

    /**
     * Always returns a fresh copy, so callers may change the result without touching the stored
     * preset.
     */
    public int[] getEqPreset(int preset) {
        int[] flat = eqPreset1;
        int[] fallback = Arrays.copyOf(flat, flat.length);
        int[] stored = getCustomEq(preset);
        return stored != null ? Arrays.copyOf(stored, stored.length) : fallback;
    }

    // Frame: 0xFF 0x55, payload length (2 bytes), payload, inverted byte sum of the payload
    public void sendCommand(int... payload) {
        // Example: a payload of 0, 1, 5 produces FF 55 00 03 00 01 05 F9, where the payload sums
        // to 6 and the inverted low byte of that sum is F9.
        if (payload == null) {
            return;
        }
        int length = payload.length;
        byte[] frame = new byte[length + 5];
        int i = 0;
        frame[0] = -1;
        frame[1] = 85;
        // The payload length is written big-endian over two bytes.
        frame[2] = (byte) (length >> 8);
        frame[3] = (byte) (length & 0xff);
        int sum = 0;
        for (; i < length; i++) {
            frame[i + 4] = (byte) payload[i];
            sum += payload[i];
        }
        length += 4;
        // The sum is built from the full int values, but only its inverted low byte is kept.
        frame[length] = (byte) ~sum;
        sender.write(frame);
    }

    @Override
    public void setLeftEqGain(int band, int level) {
        // Each band's entry sits eqParamNum slots apart. An index beyond the table is ignored, and
        // otherwise the whole table is re-sent.
        int index = eqParamNum * band;
        int[] levels = this.eqTable;
        if (index >= levels.length) {
            return;
        }
        levels[index] = level;
        sendEq(levels);
        super.setLeftEqGain(band, level);
    }

    @Override
    public boolean dispatchCommand(int what, IModuleCallback out) {
        boolean handled = false;
        if (what != 9) {
            if (what == 10) {
                sendToClient(out, what, eqMode);
                handled = true;
            }
        } else {
            int[] levels = this.eqTable;
            for (int band = 0; band < eqBandCount; band++) {
                sendToClient(out, what, band, levels[band] + getEqBandGain(band));
            }
            handled = true;
        }
        return !handled ? super.dispatchCommand(what, out) : handled;
    }

    @Override
    public void cmdIn() {
        // The current state is pushed before subscribing, so each handler only needs to react to
        // later changes.
        super.cmdIn();
        onModeChanged(eqMode);
        field2Ic(null);
        appId(DataMain.sAppId);
        eqMode(DataSound.sEqMode);
        EventSound.NE_NON_NAVI_MIX_PERCENT.addNotify(levelRunnable, 1);
        EventSound.NE_BACKCAR_MUTE.addNotify(switchFlagsRunnable, 1);
        EventSound.NE_NAVI_MIX.addNotify(switchFlagsRunnable, 1);
        EventSound.NE_BACKCAR_PERCENT.addNotify(gainRunnable, 1);
        EventMain.NE_SLEEP_WAKEUP.addNotify(scheduleVolumeCurveResend, 1);
        EventMain.NE_MCU_ON.addNotify(scheduleVolumeCurveResend, 1);
        EventMain.NE_ACC_ON.addNotify(scheduleVolumeCurveResend, 1);
    }

    @Override
    public synchronized void appId(int source) {
        int btActive = 1;
        switching = true;
        if (DataBt.sPhoneWork == 1) {
            source = 2;
        }
        int forced = DataMain.sAppIdForce;
        if (forced >= 0) {
            source = forced;
        }
        int changed = this.lastSource != source ? 1 : 0;
        this.lastSource = source;
        applySource(source);
        // SparseIntArray.get returns 0 for a missing key, which equals STATE.DVD, so unmapped
        // sources also skip the delayed re-application.
        if (sourceStates.get(source) != STATE.DVD.value) {
            final int delayedSource = source;
            HandlerUI.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    C8288.this.applySource(delayedSource);
                }
            }, 500L);
        }
        if (changed != 0) {
            int current = DataMain.sAppId;
            int channel = intParams.get(source);
            // The value is 1 only when the current app id is within 0..19 and the source's channel
            // is a Bluetooth, phone or GUSB channel; otherwise it is 0.
            int active = current < 0 || current >= 20 || channel != CHANNLE.BTAV_785.value
                    && channel != CHANNLE.PHONE_785.value && channel != CHANNLE.PHONE.value
                    && channel != CHANNLE.BTAV.value && channel != CHANNLE.GUSB.value ? 0 : btActive;
            // Waits 200 ms on the calling thread, while holding this object's lock, before armBand
            // is called.
            ToolkitApp.threadSleep(200L);
            ToolkitPlatform.armBand(active);
        }
        switching = false;
    }

    @Override
    public void cmdOut() {
        super.cmdOut();
        EventSound.NE_NON_NAVI_MIX_PERCENT.removeNotify(levelRunnable);
        EventSound.NE_BACKCAR_MUTE.removeNotify(switchFlagsRunnable);
        EventSound.NE_NAVI_MIX.removeNotify(switchFlagsRunnable);
        EventSound.NE_BACKCAR_PERCENT.removeNotify(gainRunnable);
        EventMain.NE_SLEEP_WAKEUP.removeNotify(scheduleVolumeCurveResend);
        EventMain.NE_MCU_ON.removeNotify(scheduleVolumeCurveResend);
        EventMain.NE_ACC_ON.removeNotify(scheduleVolumeCurveResend);
    }

    @Override
    public void field2Ic(int[] values) {
        // Example: fade 4 and balance 6 give front 12 and left 10, so the outputs are 10, 4, 6 and
        // 4, each being the minimum of its front or rear share and its left or right share.
        int front = ToolkitMath.clamp(16 - DataSound.sFadeDst, 0, 16);
        int left = ToolkitMath.clamp(16 - DataSound.sBalDst, 0, 16);
        // During a call with sPhoneFront set, the customer's calling balance and fade replace the
        // user's settings.
        if (DataBt.sPhoneWork != 0 && DataMain.sPhoneFront) {
            int[] carLevels = DataCustomer.sCustomer.balfadeOfCalling();
            front = 16 - carLevels[0];
            left = 16 - carLevels[1];
        }
        int frontLeft = Math.min(front, left);
        int rear = 16 - front;
        int rearLeft = Math.min(rear, left);
        int right = 16 - left;
        sendCommand(0, 161, frontLeft, rearLeft, Math.min(front, right), Math.min(rear, right));
        super.field2Ic(values);
    }

    @Override
    public int getSourceState(int source) {
        // Returns 1 when the source's channel, or source 10's channel if negative, equals source
        // 10's channel.
        int channel = intParams.get(source);
        int defaultChannel = intParams.get(10);
        return (channel < 0 ? defaultChannel : channel) == defaultChannel ? 1 : 0;
    }

    @Override
    public void sb(int index, int level) {
        // Nothing is sent unless the active app id maps to this mix index. For example, level 10
        // with a maximum of 5 gives parameter 20.
        if (index >= 0 && index < 48) {
            int current = DataMain.sAppId;
            int max = DataSound.SB_SRC_MAX[index];
            if (current >= 0 && current < 20 && DataSound.APP_ID_MAP_SB[current] == index) {
                int clamped = ToolkitMath.clamp(level, 0, 10);
                int register = mixRegisters.get(index);
                int param = clamped * 10 / max;
                Log.e("C8288", String.format("reg : %2X, param: %d", Integer.valueOf(register), Integer.valueOf(param)));
                sendCommand(0, 165, register, param);
            }
        }
    }

    @Override
    public void srsStandard() {
        super.srsStandard();
    }

    @Override
    public void setMixVolume(int mix) {
        // Any positive mix value is reduced to 1.
        ToolsJni.cmd_2_soundMix(mix > 0 ? 1 : 0);
    }

    @Override
    public void onModeChanged(int preset) {
        int[] levels = getEqPreset(preset);
        if (differsFromPreset(eqTable, preset)) {
            System.arraycopy(levels, 0, eqTable, 0, levels.length);
            HandlerSound.eqSrc(levels, null, null, eqBandCount, this);
        }
        sendEq(levels);
    }

    @Override
    public void applyVolumeTable(int[] curve) {
        super.applyVolumeTable(curve);
        int[] packet = new int[39];
        packet[0] = 0;
        packet[1] = 170;
        System.arraycopy(AudioDevice.mainVolTable, 0, packet, 2, 37);
        Log.e("DVD", "Array: " + Arrays.toString(packet));
        sendCommand(packet);
    }

    public final int clampEqLevel(int level, int offset) {
        int result = level + offset;
        if (result < 0) {
            result = 0;
        } else if (result > 20) {
            result = 20;
        }
        return result;
    }

    @Override
    public int[] buildSoundArray() {
        return null;
    }

    @Override
    public int getLastTableValue() {
        return 210;
    }

    @Override
    public int getFirstTableValue() {
        return 5;
    }

    /**
     * Route state values sent as the first field of command 16.
     */
    public enum STATE {
        DVD(0),
        RADIO(1),
        TV(2),
        CDC(3),
        GPS(4),
        AV1(5),
        RADAR(6),
        PHONE(7),
        IPOD(8),
        BTAV(9),
        DVR(10),
        NULL(14),
        MP3(21),
        USB(22),
        SD(23),
        PHONE_785(24),
        RADAR_IN_785(25),
        RADAR_OUT_785(26),
        PHONEOUT(27),
        DVR_IN(28),
        DVR_OUT(29),
        NAVI_SOUND(30),
        IPOD_PUSH_OUT(31),
        RIGHT_CAMERA(32),
        OUT_RIGHT_CAMERA(33);

        public int value;

        STATE(int value) {
            this.value = value;
        }
    }

    /**
     * Channel values sent as the second field of command 16, after masking to their low four bits.
     */
    public enum CHANNLE {
        BTAV(0),
        AUX(1),
        TV(2),
        IPOD(3),
        RADIO(4),
        DVD(5),
        GPS(6),
        GUSB(7),
        PHONE(8),
        NULL(9),
        BTAV_785(32),
        PHONE_785(33);

        public int value;

        CHANNLE(int value) {
            this.value = value;
        }
    }

    /**
     * Register values sent with command 165, sharing the same numbering as CHANNLE.
     */
    public enum SBID {
        BTAV(0),
        AUX(1),
        TV(2),
        IPOD(3),
        RADIO(4),
        DVD(5),
        GPS(6),
        GUSB(7),
        PHONE(8),
        NULL(9),
        BTAV785(32),
        BTPHONE785(33);

        public int value;

        SBID(int value) {
            this.value = value;
        }
    }
}
