/*
 * Drives a tone control chip over I2C by turning the base AudioDevice's volume, balance and fade,
 * equalizer, loudness, subwoofer and mix requests into single register writes. Every write goes
 * through writeRegister and sendCommand to chipInterface at deviceAddress. Several registers pack
 * more than one setting, so the class keeps shadow copies of them and rewrites only the bits each
 * request touches. scheduleDelayedPoll loads the initRegisters table and then replays the current
 * subwoofer, mode, balance, loudness, source and volume state over it. Equalizer state sits in
 * eqTable as three values per section, which applyChannelSettings reads.
 */
package module.sound;

import module.bt.DataBt;

import java.util.Arrays;

import module.customer.DataCustomer;

import util.I2c;
import util.ToolkitMath;

import module.main.DataMain;

import module.sound.DataSound;
import module.sound.HandlerSound;

import com.valdetra.ipc.IModuleCallback;

/**
 * Audio device for the C7729 tone control chip.
 */

public class ToneControlDevice extends AudioDevice {
    /**
     * Static offsets that sb adds to the clamped level before encoding it; loud sets modeOffset to
     * 3 when loudness is on and 0 when it is off.
     */
    public static int modeOffset, levelOffset;
    /**
     * Thirty-seven entries, which the constructor passes to applyVolumeTable.
     */
    public static final int[] volumeTable = new int[]{0X60, 0X4B, 0X45, 0X40, 0X3C, 0X38, 0X35, 0X32, 0X2F, 0X2D, 0X2B, 0X29, 0X28, 0X27, 0X26, 0X25, 0X24, 0X23, 0X22, 0X21, 0X20, 0X1F, 0X1E, 0X1D, 0X1C, 0X1B, 0X1A, 0X19, 0X18, 0X17, 0X16, 0X15, 0X14, 0X13, 0X12, 0X11, 0X10};
    /**
     * Static I2C address used by every write in sendCommand.
     */
    public static int deviceAddress = 0x44;
    public final boolean legacyMode;
    public final String tag = "C7729";
    /**
     * Shadow copies of the TREBLE, SENOR, BASS and SUBW registers, starting at the same values
     * initRegisters writes to 0x09 to 0x0c, so partial bit updates can be written without reading
     * the chip.
     */
    public int trebleValue = 0x1b;
    public int senorValue = 0x6f;
    public int bassValue = 0x19;
    public int subwooferValue = 0x4d;
    public final int[] subwooferLevels = new int[]{0, 1, 2, 3};
    /**
     * Address and value pairs for registers 0x00 to 0x14, written in order by scheduleDelayedPoll.
     */
    public final int[] initRegisters = new int[]{
            0x00, 0x42,
            0x01, 0xe1,
            0x02, 0xff,
            0x03, 0x1f,
            0x04, 0xde,
            0x05, 0x00,
            0x06, 0xf8,
            0x07, 0x7a,
            0x08, 0x41,
            0x09, 0x1b,
            0x0a, 0x6f,
            0x0b, 0x19,
            0x0c, 0x4d,
            0x0d, 0x2a,
            0x0e, 0x2a,
            0x0f, 0x32,
            0x10, 0x32,
            0x11, 0x32,
            0x12, 0x32,
            0x13, 0x42,
            0x14, 0x42
    };
    /**
     * Thirty-seven values indexed directly by the gain level in setMixVolume.
     */
    public final int[] mixVolumeTable = new int[]{0xfb,
            0xfb, 0xfb, 0xfb,
            0xfb, 0xfb, 0xf3, 0xeb, 0xe3, 0xdb, 0xd3, 0xcb, 0xc3, 0xbb, 0xb3,
            0xab, 0xa3, 0x9b, 0x93, 0x8b, 0x83, 0x7b, 0x73, 0x6b, 0x63, 0x5b,
            0x53, 0x4b, 0x43, 0x3b, 0x33, 0x2b, 0x23, 0x1b, 0x13, 0x0b, 0x3
    };
    /**
     * Forty-seven entries, indexed by main volume plus subwoofer level (0 to 10) in subwoof and
     * setSubwooferOn; index 0 is the value written when the subwoofer is off or mixing is active.
     */
    public final int[] swVolumeTable = new int[]{
            0x60, 0x4b, 0x45, 0x40, 0x3c, 0x38, 0x35, 0x32, 0x2f, 0x2d, 0x2b,
            0x29, 0x28, 0x27, 0x26, 0x25, 0x24, 0x23, 0x22, 0x21, 0x20, 0x1f,
            0x1e, 0x1d, 0x1c, 0x1b, 0x1a, 0x19, 0x18, 0x17, 0x16, 0x15, 0x14,
            0x13, 0x12, 0x11, 0x10,
            0x1, 0x2, 0x3, 0x4, 0x5, 0x6, 0x7, 0x8, 0x9, 0xa,
    };
    public int[] bassSteps = new int[]{5, 7, 9, 11, 13, 15, 29, 27, 25, 23, 21};
    /**
     * Gain index to the value placed in the low bits of a tone register; its 21 entries set the
     * upper bound that setLeftEqGain and applyChannelSettings check.
     */
    public int bassTable[] = new int[]{
            0x5, 0x6, 0x7, 0x8, 0x9, 0xa, 0xb, 0xc, 0xd, 0xe, 0xf,     //11
            0x1e, 0x1d, 0x1c, 0x1b, 0x1a, 0x19, 0x18, 0x17, 0x16, 0x15  //10
    };
    /**
     * Indexed by a channel's 0 to 16 level from field2Ic and added to the volume value in
     * setChannelLevel; steps 0 to 8 add nothing, and 16 adds 0x60, which reaches the cap.
     */
    public int balanceTable[] = new int[]{
            0x00, 0x00, 0x00,
            0x00, 0x00, 0x00,
            0x00, 0x00, 0x00,
            0x02, 0x04, 0x06,
            0x08, 0x0a, 0x0c,
            0x0e, 0x60
    };
    public int[] subwooferModes = new int[]{0, 1, 2, 3};
    public int[] bassModes = new int[]{0, 1, 2, 3};
    /**
     * Nine values each, three per section as applySettings groups them. In {10, 0, 0, 10, 3, 3,
     * 10, 0, -1}, bass gets gain 10, the senor section gets gain 10 with both mode indexes 3, and
     * treble's -1 is never read because treble ignores its third value.
     */
    public int[] defaultSettings = {10, 0, 0, 10, 3, 3, 10, 0, -1};
    public final int[] preset1 = {10, 0, 0, 10, 3, 3, 10, 0, -1};
    public final int[] preset2 = {16, 0, 0, 10, 3, 3, 16, 0, -1};
    public final int[] preset3 = {16, 0, 0, 14, 3, 3, 16, 0, -1};
    public final int[] preset4 = {14, 0, 0, 14, 3, 3, 8, 0, -1};
    public final int[] preset5 = {14, 0, 0, 14, 3, 3, 12, 0, -1};
    public final int[] preset6 = {10, 0, 0, 14, 3, 3, 14, 0, -1};
    public final int[] preset7 = {10, 0, 0, 14, 3, 3, 12, 0, -1};
    public final int[] preset8 = {14, 0, 0, 12, 3, 3, 14, 0, -1};
    public I2c chipInterface = null;
    public int subwooferFrequency = 0;
    public int surroundLevel = -1;
    /**
     * Per-channel balance and fade levels from 0 to 16, recomputed by field2Ic; the value 8 maps
     * to a zero offset in balanceTable.
     */
    public int frontLevel = 8, frontRightLevel = 8, rearLeftLevel = 8, rearRightLevel = 8;


    /**
     * The constructor stores the default settings in slot 0 and the eight presets in slots 1 to 8,
     * then sets up the volume table. chipInterface is assigned last; while it is null, sendCommand
     * returns -1 and writes nothing.
     */
    public ToneControlDevice(I2c chipInterface) {
        super(3, 3);
        legacyMode = false;
        putCustomEq(0, defaultSettings);
        putCustomEq(1, preset1);
        putCustomEq(2, preset2);
        putCustomEq(3, preset3);
        putCustomEq(4, preset4);
        putCustomEq(5, preset5);
        putCustomEq(6, preset6);
        putCustomEq(7, preset7);
        putCustomEq(8, preset8);
        DataMain.dspActive = true;
        applyVolumeTable(volumeTable);
        this.chipInterface = chipInterface;
    }

    /**
     * Returns early for an index outside mainVolTable, or for an unchanged index unless
     * onVolumeChange forces a rewrite. It writes MUTE (0xde at index 0, 0xdf otherwise), then the
     * four channel levels, then refreshes the subwoofer, because its table position depends on
     * mainVolume.
     */
    @Override
    public void applyVolume(int index, boolean onVolumeChange) {
        if (index < 0 || index >= AudioDevice.mainVolTable.length) {
            return;
        }
        if (!onVolumeChange && index == mainVolume) {
            return;
        }
        if (index != this.mainVolume) {
            this.mainVolume = index;
        }
        writeRegister(REG.MUTE, index > 0 ? 0xdf : 0xde);
        setChannelLevel(REG.FL, index, frontLevel);
        setChannelLevel(REG.FR, index, frontRightLevel);
        setChannelLevel(REG.RL, index, rearLeftLevel);
        setChannelLevel(REG.RR, index, rearRightLevel);
        subwoof(this.surroundLevel);//update subwoofer
    }

    /*
    Compare the given values with the preset stored at flatIndex.
    @return true if the values differ from the preset or flatIndex is 0, else false.
     */
    public boolean isSettingChanged(int[] values, int flatIndex) {
        // Slot 0 always counts as changed, so selecting it always reloads eqTable.
        if (flatIndex == 0) {
            return true;
        }
        int[] flatPreset = buildPresetArray(flatIndex);
        if (flatPreset == null) {
            return true;
        } else {
            return !Arrays.equals(values, flatPreset);
        }
    }

    /**
     * Set the bass, senor or treble section and the matching subwoofer bits.
     *
     * @param channelArrayOffset section to set: 0 bass, 1 senor, 2 treble.
     * @param bassSubTreb        level index, subwoofer mode index and section mode index.
     */
    public void applyChannelSettings(int channelArrayOffset, int... bassSubTreb) {
        // Does nothing unless eqParamNum is 3, because applySettings and the setters always pass
        // three values.
        if (eqParamNum != bassSubTreb.length || bassSubTreb[0] >= bassTable.length) {
            return;
        }
        // Bit 7 of each tone register is kept, table bits go in the low five bits, and the mode
        // goes in bits 5 and 6. For example, with bass gain index 12 (0x1d), mode 2 (0x40) and bit
        // 7 clear, BASS becomes 0x5d.
        if (channelArrayOffset == 0) {
            //bass
            bassValue &= 0x80; //keep F7 bit
            bassValue |= bassTable[bassSubTreb[0]];
            bassValue |= bassModes[bassSubTreb[2]] << 5; //set mode
            writeRegister(REG.BASS, bassValue);
            // Clearing with 0x9f frees bits 5 and 6 of SUBW for the bass section's mode; the senor
            // branch uses 0xe7 for bits 3 and 4, so the two never overwrite each other or the
            // frequency bits 0 and 1.
            subwooferValue &= 0x9f;
            subwooferValue |= subwooferModes[bassSubTreb[1]] << 5; //set mode
            writeRegister(REG.SUBW, subwooferValue);
        } else if (channelArrayOffset == 1) {
            //senor
            senorValue &= 0x80; //keep F7 bit
            senorValue |= bassTable[bassSubTreb[0]];
            senorValue |= bassModes[bassSubTreb[2]] << 5; //set mode
            writeRegister(REG.SENOR, senorValue);
            subwooferValue &= 0xe7;
            subwooferValue |= subwooferModes[bassSubTreb[1]] << 3;
            writeRegister(REG.SUBW, subwooferValue);
        } else if (channelArrayOffset == 2) {
            //treble
            trebleValue &= 0x80; //keep F7 bit
            trebleValue |= bassTable[bassSubTreb[0]];
            trebleValue |= subwooferModes[bassSubTreb[1]] << 5; //set mode
            writeRegister(REG.TREBLE, trebleValue);
        }
    }

    /**
     * Assign the default input channel to each audio source.
     */
    @Override
    public void initDevice() {
        // Maps each of the audio sources 0 to 16 to a CHANNEL input code; appId later reads these
        // through intParams.
        setAudioChannel(0, CHANNEL.IN5.code);
        setAudioChannel(1, CHANNEL.IN1.code);
        setAudioChannel(2, CHANNEL.IN5.code);
        setAudioChannel(3, CHANNEL.IN5.code);
        setAudioChannel(4, CHANNEL.IN4.code);
        setAudioChannel(5, CHANNEL.IN0.code);
        setAudioChannel(6, CHANNEL.IN4.code);
        setAudioChannel(7, CHANNEL.IN5.code);
        setAudioChannel(8, CHANNEL.IN5.code);
        setAudioChannel(9, CHANNEL.IN5.code);
        setAudioChannel(10, CHANNEL.IN5.code);
        setAudioChannel(11, CHANNEL.IN4.code);
        setAudioChannel(12, CHANNEL.IN4.code);
        setAudioChannel(13, CHANNEL.IN4.code);
        setAudioChannel(14, CHANNEL.IN5.code);
        setAudioChannel(15, CHANNEL.IN5.code);
        setAudioChannel(16, CHANNEL.IN5.code);
    }

    /**
     * Set bass, subwoofer, treble settings.
     */
    public void applySettings(int[] rotators) {
        // Any trailing values that do not fill a whole section are ignored; the section index i
        // doubles as the channelArrayOffset, so 0 is bass, 1 is senor and 2 is treble.
        int channelCount = rotators.length / eqParamNum;
        int[] bassSubTreb = new int[3];
        for (int i = 0; i < channelCount; i++) {
            bassSubTreb[0] = rotators[i * eqParamNum];
            bassSubTreb[1] = rotators[i * eqParamNum + 1];
            bassSubTreb[2] = rotators[i * eqParamNum + 2];
            applyChannelSettings(i, bassSubTreb);
        }
    }

    /**
     * Build the full settings array for all bands from the stored custom eq at flatIndex.
     */
    public int[] buildPresetArray(int flatIndex) {

        // The result is always a full-size array, all zeros when nothing is stored or the stored
        // array is longer than expected.
        int[] flatPreset = null;
        int[] flatCustomEq = null;
        flatPreset = new int[eqBandCount * eqParamNum];
        flatCustomEq = getCustomEq(flatIndex);
        if (flatCustomEq != null) {
            if (flatCustomEq.length == eqBandCount * eqParamNum) {
                System.arraycopy(flatCustomEq, 0, flatPreset, 0, flatCustomEq.length);
            } else if (flatCustomEq.length < eqBandCount * eqParamNum) {
                // A shorter stored array is copied once, and the rest is filled from its start
                // again.
                System.arraycopy(flatCustomEq, 0, flatPreset, 0, flatCustomEq.length);
                //fill the rest by repeating the stored values
                System.arraycopy(flatCustomEq, 0, flatPreset, flatCustomEq.length, eqBandCount * eqParamNum - flatCustomEq.length);
            }
        }
        return flatPreset;
    }

    /**
     * Writes a channel level from the main volume and its balance offset.
     */
    public void setChannelLevel(REG reg, int mainVolume, int mainVolumeDiff) {
        // A balance level of 12 adds 0x08 to the table volume. Because larger register values are
        // capped at 0x60, level 16 always writes 0x60.
        int mainVolTabResult = getVolumeForIndex(mainVolume) + balanceTable[mainVolumeDiff];
        writeRegister(reg, mainVolTabResult > 0x60 ? 0x60 : mainVolTabResult);
    }

    /**
     * Returns the interface's result, or -1 without a chip interface; negative results are what
     * scheduleDelayedPoll retries on.
     */
    public int sendCommand(int register, int... values) {
        if (chipInterface != null) {
            return chipInterface.write(deviceAddress, new int[]{register}, values);
        } else {
            return -1;
        }
    }

    /**
     * Write a register.
     */
    public int writeRegister(REG reg, int value) {
        return sendCommand(reg.address, value);
    }

    @Override
    public void setEqBandValue(int band, int value) {
        // The value is the second per-section index, limited to 0 to 3, because it indexes
        // subwooferModes inside applyChannelSettings.
        if (value < 0 || value >= subwooferModes.length) {
            return;
        }
        int pos = band * eqParamNum + 1;//index to eq array (interleaved eq combined for all reg.sections)
        if (eqTable.length <= pos + 1) {
            return;
        }
        eqTable[pos] = value;
        // The whole section is resent, with its stored gain and mode, since the section's register
        // bits are rewritten together.
        applyChannelSettings(band, eqTable[(band) * eqParamNum], eqTable[pos], eqTable[pos + 1]);
        super.setEqBandValue(band, value);
    }

    /**
     * Set gain to each section
     */
    @Override
    public void setLeftEqGain(int band, int value) {
        // The gain must index bassTable (0 to 20); the section's other two stored values are
        // resent unchanged.
        if (value < 0 || value >= bassTable.length) {
            return;
        }
        int bandValueIdx = band * eqParamNum;
        if (eqTable.length <= bandValueIdx + 2) {
            return;
        }
        eqTable[bandValueIdx] = value;
        applyChannelSettings(band, eqTable[bandValueIdx], eqTable[bandValueIdx + 1], eqTable[bandValueIdx + 2]);
        super.setLeftEqGain(band, value);
    }

    @Override
    public void setRightEqGain(int band, int value) {
        // Treble is skipped because applyChannelSettings never reads treble's third value.
        if (band == 2) {
            return;
        }
        // The mode index is limited to 0 to 3 because it indexes bassModes and is shifted into
        // bits 5 and 6.
        if (value < 0 || value >= bassModes.length) {
            return;
        }
        int bandValueIdx = band * eqParamNum + 2;
        if (eqTable.length <= bandValueIdx) {
            return;
        }
        eqTable[bandValueIdx] = value;
        applyChannelSettings(band, eqTable[(band) * eqParamNum], eqTable[(band) * eqParamNum + 1], eqTable[bandValueIdx]);
        super.setRightEqGain(band, value);
    }

    @Override
    public boolean dispatchCommand(int command, IModuleCallback msg) {
        boolean success = true;
        int[] rotatorValues = null;
        // Handled commands report eqTable contents per section to the client; any other command
        // falls through to the base class.
        switch (command) {
            case 9:
                rotatorValues = eqTable;
                for (int steeringBand = 0; steeringBand < eqBandCount; steeringBand++) {
                    // The reported value is the stored gain index plus getEqBandGain, which is 0
                    // when eqData is missing or too short.
                    sendToClient(msg, command, steeringBand, rotatorValues[steeringBand * eqParamNum] + getEqBandGain(steeringBand));
                }
                break;
            case 10:
                sendToClient(msg, command, eqMode);
                break;
            case 18:
                rotatorValues = eqTable;
                for (int steeringBand = 0; steeringBand < eqBandCount; steeringBand++) {
                    sendToClient(msg, command, steeringBand, rotatorValues[steeringBand * eqParamNum + 1]);
                }
                break;
            case 38:
                sendToClient(msg, command, subwooferOn ? 1 : 0);
                break;
            case 20:
                rotatorValues = eqTable;
                for (int steeringBand = 0; steeringBand < eqBandCount; steeringBand++) {
                    sendToClient(msg, command, steeringBand, rotatorValues[steeringBand * eqParamNum + 2] + getRightEqGain(steeringBand));
                }
                break;
            case 27:
                sendToClient(msg, command, 0, subwooferFrequency);
                break;
            default:
                success = false;
        }
        if (!success) {
            success = super.dispatchCommand(command, msg);
        }
        return success;
    }

    @Override
    public void scheduleDelayedPoll() {
        super.scheduleDelayedPoll();
        // Each retry restarts from the first pair: a negative result breaks the loop, waits 600
        // ms, and rewrites the whole table.
        int registersWrite = initRegisters.length / 2;
        int result = 0;
        //retry writing the init registers until the chip accepts all of them
        do {
            if (result < 0) {
                try {
                    Thread.sleep(600);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            for (int i = 0; i < registersWrite; i++) {
                result = sendCommand(initRegisters[i * 2], initRegisters[i * 2 + 1]);
                if (result < 0) {
                    break;
                }
            }

        } while (result < 0);

        // After the table has reset the chip, every shadowed setting is reapplied in order:
        // subwoofer level, frequency, equalizer mode, balance and fade, loudness, source and
        // volume.
        modeOffset = loudnessOn ? 3 : 0;
        subwoof(subwooferOn ? ToolkitMath.clamp(DataSound.sSubWoof, 0, 10) : 0);
        setSubwooferFreq(0, subwooferFrequency);
        onModeChanged(eqMode);
        field2Ic(null);
        loud(loudnessOn ? 1 : 0);
        appId(DataMain.sAppId);
        setVolumeNoAnim(DataSound.sVolDst);
    }

    @Override
    public void appId(int channel) {
        // An active phone forces source 2, and a non-negative sAppIdForce overrides both.
        if (DataBt.sPhoneWork == 1) {
            channel = 2;
        }
        if (DataMain.sAppIdForce >= 0) {
            channel = DataMain.sAppIdForce;
        }
        lastSource = channel;
        // The CHANNEL register also carries loudness in bit 4, which is set here when loudness is
        // on and cleared when it is off.
        int channelId = intParams.get(channel) & 0xff; //signed to unsigned conversion
        if (channelId < 0) {
            channelId = CHANNEL.IN5.code;
        }

        int defaultId = CHANNEL.IN5.code;
        channelId |= loudnessOn ? 0x10 : 0;
        channelId &= loudnessOn ? 0xff : 0xef;
        writeRegister(REG.CHANNEL, channelId);
        // Only map entries from 0 to 47 are applied, matching the range sb accepts.
        int lastAppEqBase = DataSound.APP_ID_MAP_SB[channel];
        if (lastAppEqBase >= 0 && lastAppEqBase < 48) {
            sb(lastAppEqBase, DataSound.SB_SRC[lastAppEqBase]);
        }
    }

    @Override
    public void setSubwooferFreq(int subwooferType, int mode) {
        if (!subwooferOn) {
            return;
        }
        // The mode is clamped to 0 to 3. Only subwoofer type 0 writes SUBW bits 0 and 1: mode 7
        // becomes 3, and a SUBW value of 0x4d becomes 0x4f.
        mode = Math.max(0, Math.min(mode, subwooferLevels.length - 1));
        if (subwooferType == 0) {
            subwooferFrequency = mode;
            subwooferValue &= 0xfc;
            subwooferValue |= subwooferLevels[mode];
            writeRegister(REG.SUBW, subwooferValue);
            super.setSubwooferFreq(subwooferType, mode);
        }
    }

    @Override
    public void setSubwooferOn(boolean subwooferOn) {
        // Repeated calls with the same state write nothing.
        if (this.subwooferOn == subwooferOn) {
            return;
        }
        this.subwooferOn = subwooferOn;
        if (!subwooferOn) {
            writeRegister(REG.SWL, swVolumeTable[0]);
            writeRegister(REG.SWR, swVolumeTable[0]);
        } else {
            int pos = mainVolume + surroundLevel;
            writeRegister(REG.SWL, swVolumeTable[pos]);
            writeRegister(REG.SWR, swVolumeTable[pos]);
        }
        super.setSubwooferOn(subwooferOn);
    }

    @Override
    public void field2Ic(int[] values) {
        // Ignored until settings are loaded.
        if (!loaded) {
            return;
        }
        int gain1 = ToolkitMath.clamp(DataSound.sBalDst, 0, 16);
        int gain2 = ToolkitMath.clamp(DataSound.sFadeDst, 0, 16);
        // During a phone call, when useModeSoundField is set, the customer's call balance and fade
        // replace the stored ones.
        if (DataBt.sPhoneWork != 0 && DataMain.useModeSoundField) {
            int[] modes = DataCustomer.sCustomer.balfadeOfCalling();
            gain1 = modes[0];
            gain2 = modes[1];
        }
        // Each corner takes the larger of its balance and fade distances. Balance 0 with fade 8
        // gives FL 8, FR 16, RL 8 and RR 16, so both right channels reach the 0x60 cap.
        frontLevel = Math.max(gain1, gain2);
        frontRightLevel = Math.max(16 - gain1, gain2);
        rearLeftLevel = Math.max(gain1, 16 - gain2);
        rearRightLevel = Math.max(16 - gain1, 16 - gain2);
        applyVolume(mainVolume, true);
        super.field2Ic(null);
    }

    @Override
    public int getSourceState(int audioSource) {
        // An unset (negative) source counts as IN5, and the state is 1 only for IN5.
        int stateCode = intParams.get(audioSource);
        int defaultCode = CHANNEL.IN5.code;
        if (stateCode < 0) {
            stateCode = defaultCode;
        }
        return stateCode == defaultCode ? 1 : 0;
    }

    @Override
    public void loud(int argument) {
        loudnessOn = argument == 1;
        super.loud(argument);
        writeRegister(REG.LOUD, loudnessOn ? 0x66 : 0x40);
        // When the loudness state flips, modeOffset changes, so appId reruns to rewrite CHANNEL
        // bit 4 and resend the sb level with the new offset.
        int prev = modeOffset;
        modeOffset = loudnessOn ? 3 : 0;
        if (prev != modeOffset) {
            //refresh and switch loudness mode
            appId(DataMain.sAppId);
        }
    }

    @Override
    public void sb(int app, int mode) {
        // Only the entry mapped to the current source, or entry 7, is written, and only when the
        // current source id is from 0 to 19.
        if (app < 0 || app >= 48 || DataMain.sAppId < 0 || DataMain.sAppId >= 20 || !(DataSound.APP_ID_MAP_SB[DataMain.sAppId] == app || app == 7)) {
            return;
        }
        // The level is clamped, offset, inverted, and kept to its low five bits with 0x40 set.
        // Level 5 with modeOffset 3 gives 8, then 0xf7, then 0x17, then 0x57.
        mode = ToolkitMath.clamp(mode, 0, 10);
        mode += modeOffset + levelOffset;
        mode ^= 0xff;
        mode = mode & 0xff;
        mode = mode & 0x1f;
        mode = mode | 0x40;
        writeRegister(REG.SB, mode);
    }

    @Override
    public void loadSettings() {
        super.loadSettings();
        // Restores the subwoofer frequency after the base class loads, defaulting to 0.
        subwooferFrequency = settingStore.getInt(STORE.SBWLFREQ.ordinal(), 0);
    }

    /**
     * Set the subwoofer level (0-10) on top of the main volume.
     */
    @Override
    public void subwoof(int packetCount) {
        // With the subwoofer off, the level is 0 and index 0 is written. When lastMixState is set,
        // index 0 is also used. Main volume 20 with level 3 writes swVolumeTable[23], 0x1d.
        surroundLevel = !subwooferOn ? 0 : ToolkitMath.clamp(packetCount, 0, 10);
        int pos = !subwooferOn ? 0 : mainVolume + surroundLevel;
        pos = !lastMixState ? pos : 0;
        writeRegister(REG.SWL, swVolumeTable[pos]);
        writeRegister(REG.SWR, swVolumeTable[pos]);
        super.subwoof(surroundLevel);
    }

    @Override
    public void setMixVolume(int gainLevel) {
        int idx = mixVolumeTable[gainLevel];
        writeRegister(REG.MIX_VOL, idx);
        // MIX gets 0x1f at gain level 0 and 0x1c otherwise.
        writeRegister(REG.MIX, gainLevel == 0 ? 0x1f : 0x1c);
    }

    @Override
    public void onModeChanged(int flatIndex) {
        // Unlike the comment below, the copy and the eqSrc notification happen only when the
        // preset differs from eqTable; applySettings runs every time.
        int[] flatPreset = buildPresetArray(flatIndex);
        //always update tone control device, even if setting doesnt change
        if (isSettingChanged(eqTable, flatIndex)) {
            System.arraycopy(flatPreset, 0, eqTable, 0, flatPreset.length);
            int[] left = new int[eqBandCount];
            int[] right = new int[eqBandCount];
            int[] eqModes = new int[eqBandCount];
            for (int i = 0; i < eqBandCount; i++) {
                // The preset is split into per-section gains, second indexes and third indexes
                // before notifying HandlerSound.
                right[i] = flatPreset[i * eqParamNum + 1];
                left[i] = flatPreset[i * eqParamNum];
                eqModes[i] = flatPreset[i * eqParamNum + 2];
            }
            HandlerSound.eqSrc(left, right, eqModes, eqBandCount, this);
        }
        applySettings(flatPreset);
    }

    @Override
    public int getEqBandGain(int band) {
        int value;
        if (eqData == null || (band + 1) * eqParamNum > eqData.length) {
            value = 0;
        } else {
            value = eqData[band * eqParamNum];
        }
        return value;
    }

    @Override
    public void setEqData(int[] band) {

    }

    @Override
    public int[] buildSoundArray() {
        return null;
    }

    public enum REG {
        CHANNEL(0x00),
        MIX_VOL(0x02),
        MIX(0x03),
        MUTE(0x04),
        LOUD(0x07), //loudness
        SB(0x08),
        TREBLE(0x09),
        SENOR(0x0a),
        BASS(0x0b),
        SUBW(0x0c),
        FL(0x0d),
        FR(0x0e),
        RL(0x0f),
        RR(0x10),
        SWL(0x11),
        SWR(0x12);
        public final int address;

        REG(int address) {
            this.address = address;
        }

        /**
         * Builds a new array on every call with all sixteen registers in address order.
         */
        public static REG[] allRegisters() {
            return new REG[]{CHANNEL, MIX_VOL, MIX, MUTE, LOUD, SB, TREBLE, SENOR, BASS, SUBW, FL, FR, RL, RR, SWL, SWR};
        }
    }

    /**
     * Input codes written to the CHANNEL register.
     */
    public enum CHANNEL {
        IN0(0x40),
        IN1(0x41),
        IN2(0x42),
        IN3(0x43),
        IN4(0x44),
        IN5(0x45),
        IN6(0x46),
        IN7(0x47);
        public int code;

        CHANNEL(int code) {
            this.code = code;
        }

        /**
         * Builds a new array on every call with the eight input codes, 0x40 to 0x47.
         */
        public static CHANNEL[] allChannels() {
            return new CHANNEL[]{IN0, IN1, IN2, IN3, IN4, IN5, IN6, IN7};
        }
    }
}
