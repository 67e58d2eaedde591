/*
 * Drives an audio chip through an I2c writer by building one-byte register words. Each word is a
 * REG prefix in the high bits ORed with data from the volumeSteps, gainSteps, toneSteps or
 * mixGains tables. setSwitchMode, setInputSelect and setSwitchGain share switchRegister, and each
 * rebuilds the word while keeping the bits the others own. The AudioDevice callbacks turn app
 * state into these writes: appId picks the input channel and mix gain, field2Ic turns balance and
 * fade into four speaker attenuations, and onModeChanged turns a stored custom EQ into bass and
 * treble. scheduleDelayedPoll retries until a write succeeds, then replays the full state.
 */
package module.sound;

import android.util.Log;

import module.sound.DataSound;
import module.sound.HandlerSound;
import module.bt.DataBt;
import com.valdetra.ipc.IModuleCallback;
import module.customer.DataCustomer;
import module.main.DataMain;
import util.I2c;
import util.ToolkitMath;

import java.util.Arrays;

public class C2313 extends AudioDevice {
    /**
     * Passed as the first argument of every registerWriter.write call.
     */
    public static int deviceRegister = 68;
    /**
     * Switch-gain values for indexes 0..3, ORed into bits 3 and 4 of switchRegister; index 0 holds
     * the largest value.
     */
    public final int[] mixGains = {24, 16, 8, 0};
    /**
     * Each *Register field caches the last word written for its register, prefix included.
     */
    public int volumeRegister;
    public int switchRegister;
    public int bassRegister;
    public int trebleRegister;
    public int frontLeftRegister;
    public int frontRightRegister;
    public int rearLeftRegister;
    public int rearRightRegister;
    public I2c registerWriter;
    public final boolean enabledFlag;
    public final String logTag;

    public boolean naviMixActive = false;
    /**
     * Indexed by the loudness flag in setInputSelect: entry 0 sets bit 2 (value 4), entry 1 leaves
     * it clear.
     */
    public final int[] inputSelectValues = {4, 0};
    /**
     * These two-value arrays are stored as the custom EQ for modes 0 to 8 in the constructor, and
     * buildParams reads them back by mode.
     */
    public int[] leftInputMap = {10,10};
    public final int[] rightInputMap = {10,10};
    public final int[] inputGainA = {16,16};
    public final int[] inputGainB = {15,13};
    public final int[] inputGainC = {14,8};
    public final int[] inputGainD = {14,12};
    public final int[] inputGainE = {10,14};
    public final int[] inputGainF = {10,12};
    public final int[] inputGainG = {14,10};

    /**
     * 37 volume words running from 63 down to 0, handed to applyVolumeTable.
     */
    public int[] volumeSteps = new int[]{63, 50, 40, 35, 32, 31, 30, 29, 28, 27, 26, 25, 24, 23, 22, 21, 20, 19, 18, 17, 16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0};
    /**
     * Speaker attenuation words for the 0..16 indexes produced by field2Ic; indexes 0 to 8 all
     * give 0.
     */
    public int[] gainSteps = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 6, 9, 12, 16, 20, 24, 31};
    /**
     * Tone words for indexes 0..14, reached by scaling a 0..20 level in setBass and setTreble.
     */
    public int[] toneSteps = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 14, 13, 12, 11, 10, 9, 8};


    /**
     * Register prefixes that are ORed with data bits to form each word written to the chip.
     */
    public enum REG {
        VOL(0x00),
        RL(0xC0),
        RR(0xE0),
        FL(0x80),
        FR(0xA0),
        SW(0x40),
        BASS(0x60),
        TREBLE(0x70);
        public final int value;

        REG(int value) {
            this.value = value;
        }

        public static REG[] all() {
            return new REG[]{VOL, RL, RR, FL, FR, SW, BASS, TREBLE};
        }
    }

    /**
     * Input channel numbers that setSwitchMode writes into bits 0 and 1 of switchRegister.
     */
    public enum CHANNEL {
        IN1(0), IN2(1), IN3(2), IN4(3);
        public int value;

        CHANNEL(int value) {
            this.value = value;
        }

        public static CHANNEL[] all() {
            return new CHANNEL[]{IN1, IN2, IN3, IN4};
        }
    }

    public C2313(I2c writer) {
        super(2, 1);
        enabledFlag = false;
        logTag = "C2313";
        volumeSteps = new int[]{63, 50, 40, 35, 32, 31, 30, 29, 28, 27, 26, 25, 24, 23, 22, 21, 20, 19, 18, 17, 16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0};
        gainSteps = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 6, 9, 12, 16, 20, 24, 31};
        toneSteps = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 14, 13, 12, 11, 10, 9, 8};
        // Modes 0 to 8 each receive a custom EQ array before any mode is applied.
        putCustomEq(0,leftInputMap);
        putCustomEq(1,rightInputMap);

        putCustomEq(2,inputGainA);
        putCustomEq(3,inputGainB);
        putCustomEq(4,inputGainC);
        putCustomEq(5,inputGainD);
        putCustomEq(6,inputGainE);
        putCustomEq(7,inputGainF);
        putCustomEq(8,inputGainG);

        // With fullFeatured false, setMixVolume takes its simple path, which only switches
        // sources.
        DataMain.dspActive = true;
        this.fullFeatured = false;

        this.applyVolumeTable(volumeSteps);
        this.registerWriter = writer;
    }

    @Override
    public void initDevice() {
        // Maps source indexes 0..16 to inputs: 1 uses IN2, 4 to 6 and 11 to 13 use IN3, and every
        // other index uses IN1.
        setAudioChannel(0, CHANNEL.IN1.value);
        setAudioChannel(1, CHANNEL.IN2.value);
        setAudioChannel(2, CHANNEL.IN1.value);
        setAudioChannel(3, CHANNEL.IN1.value);
        setAudioChannel(4, CHANNEL.IN3.value);
        setAudioChannel(5, CHANNEL.IN3.value);
        setAudioChannel(6, CHANNEL.IN3.value);
        setAudioChannel(7, CHANNEL.IN1.value);
        setAudioChannel(8, CHANNEL.IN1.value);
        setAudioChannel(9, CHANNEL.IN1.value);
        setAudioChannel(10, CHANNEL.IN1.value);
        setAudioChannel(11, CHANNEL.IN3.value);
        setAudioChannel(12, CHANNEL.IN3.value);
        setAudioChannel(13, CHANNEL.IN3.value);
        setAudioChannel(14, CHANNEL.IN1.value);
        setAudioChannel(15, CHANNEL.IN1.value);
        setAudioChannel(16, CHANNEL.IN1.value);
    }


    public void setSwitchMode(int value) {
        // Keeps bits 0..4, forces the SW prefix, then clears bits 0 and 1 and puts the channel
        // there, leaving the input-select and gain bits as they were.
        this.switchRegister &= 31;
        this.switchRegister |= REG.SW.value;
        this.switchRegister &= -4;
        this.switchRegister |= value;
        writeRegister(this.switchRegister);
    }

    public void setInputSelect(int value) {
        // Same rebuild as setSwitchMode, but only bit 2 is cleared (-5 is ~4) and then replaced
        // from inputSelectValues.
        this.switchRegister &= 31;
        this.switchRegister |= REG.SW.value;
        this.switchRegister &= -5;
        this.switchRegister |= this.inputSelectValues[value];
        writeRegister(this.switchRegister);
    }

    public void setSwitchGain(int value) {
        this.switchRegister &= 31;
        this.switchRegister |= REG.SW.value;
        // -25 is ~24, so only bits 3 and 4 are cleared, and every mixGains entry fits in those two
        // bits.
        this.switchRegister &= -25;
        this.switchRegister |= value;
        writeRegister(this.switchRegister);
    }

    public void setBass(int value) {
        // factor is 14 / 20 = 0.7, which maps levels 0..20 onto tone indexes with rounding: level
        // 10 gives 7.5, rounds to index 8, and toneSteps[8] = 14. The index is clamped to the
        // table, so negative or large levels stay in range.
        float factor = (toneSteps.length - 1) / 20.0f;
        this.bassRegister = REG.BASS.value
                | toneSteps[Math.max(0, Math.min(
                (int) (value * factor + 0.5f),
                toneSteps.length-1))];
        writeRegister(this.bassRegister);
    }

    public void setTreble(int value) {
        // Same scaling and clamping as setBass, with the TREBLE prefix.
        float factor = (toneSteps.length - 1) / 20.0f;
        this.trebleRegister = REG.TREBLE.value
                | toneSteps[Math.max(0, Math.min(
                (int) (value * factor + 0.5f),
                toneSteps.length-1))];
        writeRegister(this.trebleRegister);
    }

    public void setVolumeRegister(int value) {
        this.volumeRegister = REG.VOL.value | getVolumeForIndex(value);
        writeRegister(this.volumeRegister);
    }

    public void setFrontLeft(int value) {
        // value indexes gainSteps directly with no clamp; field2Ic only passes 0..16.
        this.frontLeftRegister = REG.FL.value | this.gainSteps[value];
        writeRegister(this.frontLeftRegister);
    }

    public void setFrontRight(int value) {
        this.frontRightRegister = REG.FR.value | this.gainSteps[value];
        writeRegister(this.frontRightRegister);
    }

    public void setRearLeft(int value) {
        this.rearLeftRegister = REG.RL.value | this.gainSteps[value];
        writeRegister(this.rearLeftRegister);
    }

    public void setRearRight(int value) {
        this.rearRightRegister = REG.RR.value | this.gainSteps[value];
        writeRegister(this.rearRightRegister);
    }

    public int writeRegister(int value) {
        // The writer's result is returned unchanged; scheduleDelayedPoll treats a negative result
        // as a failed write.
        return this.registerWriter.write(deviceRegister, new int[]{value}, value);
    }

    @Override
    public void scheduleDelayedPoll() {
        super.scheduleDelayedPoll();

        // Retry the first register write until the chip accepts it.
        int result = 0;
        do{
            if (result < 0){
                try {
                    // Each failed attempt waits 520 ms; an interrupt is only printed and the loop
                    // goes on.
                    Thread.sleep(520);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // 128 equals REG.FL.value with zero data bits.
            result = writeRegister(128);
        }while (result < 0);

        // Once a write succeeds, EQ, loudness, speaker field, source and volume are written again
        // in this order, so the chip matches the stored state.
        onModeChanged(eqMode);
        loud(loudnessOn?1:0);
        field2Ic(null);
        appId(DataMain.sAppId);
        applyVolume(DataSound.sVolDst,true);
    }

    public boolean isParamChanged(int[] newParams, int mode) {
        // Mode 0 always counts as changed, so onModeChanged reloads it on every call.
        if (mode == 0) {
            return true;
        }

        int[] tmpParams = buildParams(mode);
        return tmpParams == null || !Arrays.equals(newParams,tmpParams);
    }

    public void applyParam(int index, int... value) {
        // Acts only when exactly eqParamNum values arrive and the first is at most 20; index 0
        // sets bass, 1 sets treble, and any other index is ignored.
        if (this.eqParamNum == value.length && value[0] <= 20) {
            int level = Math.min(DataSound.EQ_GAIN_SRC_MAX, value[0]);
            switch (index) {
                case 0:
                    setBass(level);
                    break;
                case 1:
                    setTreble(level);
                    break;
            }
        }
    }

    public void applyAllParams(int[] params) {
        // Applies the first value of each band, using the band number as the applyParam index.
        int bandCount = params.length / this.eqParamNum;
        for (int i = 0; i < bandCount; i++) {
            applyParam(i, params[this.eqParamNum * i]);
        }
    }

    public int[] buildParams(int mode) {
        // The result always has eqBandCount * eqParamNum entries; a null or longer custom array
        // leaves it all zeros.
        int[] params = new int[(this.eqBandCount * this.eqParamNum)];
        int[] arr = getCustomEq(mode);
        int pLen = this.eqBandCount * this.eqParamNum;
        if (arr != null) {
            if (arr.length == pLen) {
                System.arraycopy(arr, 0, params, 0, pLen);
            } else if (arr.length < pLen) {
                System.arraycopy(arr, 0, params, 0, arr.length);
                System.arraycopy(arr,
                        0,
                        params,
                        arr.length,
                        (this.eqBandCount * this.eqParamNum) - arr.length);
            }
        }
        return params;
    }

    @Override
    public boolean dispatchCommand(int command, IModuleCallback request) {
        boolean matched;
        switch (command) {
            // Command 9 reports each band's stored value plus getEqBandGain, command 10 reports
            // the EQ mode, and any other command goes to the superclass.
            case 9:
                matched = true;
                int[] tmp = this.eqTable;

                for (int i = 0; i < this.eqBandCount; i++) {
                    sendToClient(request, command, i, tmp[i] + getEqBandGain(i));
                }
                break;
            case 10:
                matched = true;
                sendToClient(request, command, this.eqMode);
                break;
            default:
                matched = false;
                break;
        }
        return !matched ? super.dispatchCommand(command, request) : matched;
    }

    @Override
    public int getLastTableValue() {
        return 0;
    }

    @Override
    public int getFirstTableValue() {
        return 62;
    }

    @Override
    public void applyVolume(int idx, boolean initialize) {
        // Indexes outside mainVolTable are ignored; a valid index is written to the chip even when
        // it equals mainVolume.
        if (idx >= 0 && idx < mainVolTable.length) {
            if (initialize || idx != this.mainVolume) {
                this.mainVolume = idx;
            }
            setVolumeRegister(idx);
        }
    }

    @Override
    public void appId(int id) {
        // An active phone call forces source 2, and a forced app id of 0 or more overrides both.
        if (DataBt.sPhoneWork == 1) {
            id = 2;
        }

        if (DataMain.sAppIdForce >= 0) {
            id = DataMain.sAppIdForce;
        }

        lastSource = id;

        // The low four bits of the source's stored entry pick the input channel.
        int chIndex = intParams.get(id) & 15;
        if (chIndex < 0) {
            chIndex = CHANNEL.IN1.value;
        }

        setSwitchMode(chIndex);

        // Sources mapped to an sb slot 0..47 also get their mix gain applied through sb.
        int i = DataSound.APP_ID_MAP_SB[id];
        if (i >= 0 && i < 48) {
            sb(i, DataSound.SB_SRC[i]);
        }

    }

    @Override
    public int[] buildSoundArray() {
        return null;
    }

    @Override
    public boolean isFullFeatured() {
        return this.fullFeatured;
    }

    @Override
    public void field2Ic(int[] curve) {
        // Nothing is written until loaded is set.
        if (!loaded) {
            return;
        }
        int xOverFL = ToolkitMath.clamp(DataSound.sBalDst, 0, 16);
        int xOverFR = ToolkitMath.clamp(DataSound.sFadeDst, 0, 16);

        if (DataBt.sPhoneWork != 0 && DataMain.useModeSoundField) {
            int[] getpm = DataCustomer.sCustomer.balfadeOfCalling();
            xOverFL = getpm[0];
            xOverFR = getpm[1];
        }

        // Each speaker takes the larger of its two indexes. Balance 4 and fade 10 give front left
        // 10, front right 12, rear left 6 and rear right 12, which gainSteps maps to 6, 12, 0 and
        // 12.
        int xOverRL = 16 - xOverFL;
        int xOverRR = 16 - xOverFR;
        setFrontLeft((Math.max(xOverFL, xOverFR)));
        setFrontRight((Math.max(xOverRL, xOverFR)));

        setRearLeft((Math.max(xOverFL, xOverRR)));
        setRearRight((Math.max(xOverRL, xOverRR)));

        super.field2Ic(null);
    }

    @Override
    public int getSourceState(int source) {
        // Returns 1 when the source's entry is IN1 or negative, and 0 for any other channel.
        int m = intParams.get(source);
        if (m < 0) {
            m = CHANNEL.IN1.value;
        }
        return m == CHANNEL.IN1.value ? 1 : 0;
    }

    @Override
    public void loud(int value) {
        // Loudness on selects inputSelectValues entry 1, which clears bit 2 of switchRegister;
        // loudness off sets it.
        loudnessOn = value == 1;
        super.loud(value);
        setInputSelect(loudnessOn ? 1 : 0);
    }

    @Override
    public void setLeftEqGain(int pos, int value) {
        // The position is scaled by eqParamNum before the bounds check, and the same scaled index
        // is passed to applyParam.
        int pIndex = this.eqParamNum * pos;
        if (pIndex >= this.eqTable.length) {
            return;
        }
        this.eqTable[pIndex] = value;
        applyParam(pIndex, value);
        super.setLeftEqGain(pos, value);
    }

    @Override
    public void loadSettings() {
        super.loadSettings();
    }

    @Override
    public void setMixVolume(int value) {
        int sourcePreset = DataMain.sAppId;
        Log.e("C2313","======================   mix   mix   vol : " + value + " ");
        // Without fullFeatured, a positive value switches to source 0 when the last source is not
        // on IN1. A value of 0 or less switches back to the current app when that app is not on
        // IN1.
        if (this.fullFeatured) {
            if (DataSound.sNaviMix != 0 && DataSound.sNonNaviMixPercent != 0) {
                if (value > 0) {
                    Log.e("C2313","======================   isSupportNaviMix " + this.fullFeatured + "   mix   vol : 1 vol : " + value);
                    // With voice on and the last source off IN1, source 0 takes over, and
                    // naviMixActive records that the app must be restored later.
                    if (DataSound.sVoiceOn != 0 && getSourceState(lastSource) != 1) {
                        appId(0);
                        this.naviMixActive = true;
                    } else {

                        if (DataSound.sVoiceOn == 0 && this.naviMixActive) {
                            this.naviMixActive = false;
                            appId(sourcePreset);
                        }
                        // Below 20 percent, the switch gain becomes mixGains[0] for app 5 and
                        // mixGains[1] for any other app.
                        if (DataSound.sNonNaviMixPercent < 20) {
                            setSwitchGain(this.mixGains[
                                    sourcePreset == 5 ? 0 : 1]);
                        }
                    }
                } else if (this.naviMixActive) {
                    this.naviMixActive = false;
                    appId(sourcePreset);
                } else {
                    // With nothing to restore, the current app's sb value is rescaled to a gain
                    // index: 7 * 0.3 = 2.1 rounds to 2, which gives mixGains[2] = 8.
                    int i = DataMain.sAppId;
                    int lectCountTab = DataSound.APP_ID_MAP_SB[i];
                    float f = ((float) DataSound.SB_SRC[lectCountTab]) * (((float) (this.mixGains.length - 1)) / 10.0f);
                    int index = ToolkitMath.clamp((int) (f + 0.5f), 0, this.mixGains.length - 1);

                    Log.e("C2313","======================   isSupportNaviMix " + this.fullFeatured + "   mix   vol : " + index);
                    setSwitchGain(this.mixGains[index]);
                }
            } else if (value > 0 && getSourceState(lastSource) != 1) {
                appId(0);
                this.naviMixActive = true;
            } else if (value <= 0 && getSourceState(sourcePreset) != 1) {
                this.naviMixActive = false;
                appId(sourcePreset);
            }
        } else if (value > 0 && getSourceState(lastSource) != 1) {
            appId(0);
        } else if (value <= 0 && getSourceState(sourcePreset) != 1) {
            appId(sourcePreset);
        }
    }

    @Override
    public void onModeChanged(int mode) {
        // eqTable and HandlerSound are updated only when the stored table differs, but the chip is
        // written on every call.
        int[] params = buildParams(mode);

        if (isParamChanged(this.eqTable, mode)) {
            System.arraycopy(params, 0, this.eqTable, 0, params.length);
            HandlerSound.eqSrc(params,null,null,this.eqBandCount,this);
        }
        applyAllParams(params);
    }

    @Override
    public void sb(int idx, int value) {
        if (idx >= 0 && idx < 48) {
            int d = DataMain.sAppId;
            // Only the slot mapped to the current app, for app ids 0..19, changes the chip. value
            // is clamped to 0..10, scaled by 0.3 and rounded: 5 gives index 2 (gain 8), and 10
            // gives index 3 (gain 0).
            if (d >= 0 && d < 20 && DataSound.APP_ID_MAP_SB[d] == idx) {
                float f = ((float) ToolkitMath.clamp(value, 0, 10)) * (((float) (this.mixGains.length - 1)) / 10.0f);
                int pos = ToolkitMath.clamp((int) (f + 0.5f), 0, this.mixGains.length - 1);
                setSwitchGain(this.mixGains[pos]);
            }
        }
    }
}
