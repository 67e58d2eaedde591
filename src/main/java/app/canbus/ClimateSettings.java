/*
 * Decodes incoming CAN frames and republishes what they carry. parseFrame dispatches on the byte
 * after offset: temperature, fan and flag values go out through CanbusUtil.updateValue, mode
 * levels go to MainControl, and key codes become system key events through ControlHub.CanbusKeys.
 * Levels and offsets arrive through sendValues or are restored from prefs, and both paths go
 * through applyLevels or applyOffsets, which send them to the MCU, publish them and persist them.
 * onInit registers prefs and the periodic senders and onRelease removes them. Key repeat and the
 * ACC check run on timer runnables that share counters with parseFrame.
 */
package app.canbus;

import android.os.SystemProperties;

public class ClimateSettings extends BaseModule {
    /**
     * Shared by all instances. These match the pref defaults (10 for levels, 7 for offsets) until
     * applyLevels or applyOffsets overwrite them.
     */
    public static int firstLevel = 10;
    public static int secondLevel = 10;
    public static int thirdLevel = 10;
    public static int firstOffset = 7;
    public static int secondOffset = 7;
    // Pairs of {received key code, key sent to the system}
    public int[][] keyMap;
    /**
     * Last received key code, written by parseFrame before the lookup scans keyMap for it.
     */
    public int keyCode = 0;
    /**
     * Index into keyMap of the last matched key; 255 marks no pending key, and every use checks it
     * against keyMap.length before indexing.
     */
    public int lastKeyIndex;
    /**
     * Pref keys for the stored levels and offsets; applyLevels, applyOffsets and accCheck use the
     * same numbers as literals 3 to 7.
     */
    public final int firstLevelKey = 3;
    public final int secondLevelKey = 4;
    public final int thirdLevelKey = 5;
    public final int firstOffsetKey = 6;
    public final int secondOffsetKey = 7;
    /**
     * Stored under this class's simple name; registered in onInit and released in onRelease.
     */
    public PrefIntStringCache prefs = new PrefIntStringCache(getClass().getSimpleName(), 32);
    /**
     * Started on a CanbusKeys timer and added to several event channels while the feature is
     * enabled.
     */
    public Runnable clockAndRadioSender = new Runnable() {
        @Override
        public void run() {
            ControlHub.DisplayFrames.sendClockAndRadio();
        }
    };
    public Runnable volumeLevelSender = new Runnable() {
        @Override
        public void run() {
            ControlHub.DisplayFrames.sendVolumeLevel();
        }
    };
    /**
     * Counts runs in the current repeat burst; while it is nonzero, a new subtype-5 press sends no
     * keys.
     */
    public byte repeatCount = 0;
    /**
     * Each run only advances repeatCount. A press leaves it at 1, so the fifth run raises it to 6,
     * which cancels the repeat and resets it to 0 and lets the next press through.
     */
    public Runnable keyRepeat = new Runnable() {
        @Override
        public void run() {
            ClimateSettings owner = ClimateSettings.this;
            byte count = (byte) (owner.repeatCount + 1);
            owner.repeatCount = count;
            if (count > 5) {
                ControlHub.CanbusKeys.cancelRepeating(owner.keyRepeat);
                ClimateSettings.this.repeatCount = 0;
            }
        }
    };

    /**
     * Codes absent from the table, such as 0, leave the lookup index at keyMap.length, which every
     * sender checks before indexing.
     */
    public ClimateSettings() {
        this.keyMap = new int[][]{{16, 29}, {17, 2}, {18, 3}, {19, 4}, {20, 7}, {21, 8}, {22, 18}, {23, 26}, {24, 0}, {25, 7},
                {26, 8}, {27, 21}, {28, 54}, {29, 18}, {30, 38}, {31, 3}, {32, 4}, {33, 1}, {34, 16}, {35, 64}, {36, 5},
                {37, 29}, {38, 19}, {39, 20}, {40, 13}, {41, 5}, {42, 74}, {43, 75}, {44, 55}, {45, 9}, {46, 6}, {47, 34},
                {49, 1}, {50, 58}, {51, 18}, {52, 35}, {53, 18}, {54, 53}, {55, 22}, {56, 66}, {57, 65}, {58, 78}, {59, 64},
                {60, 16}, {48, 13}, {132, 7}, {133, 8}};
    }

    @Override // app.canbus.BaseModule
    public void onInit() {
        // Registered before anything else here, since accCheck and the apply methods load and
        // store through it.
        this.prefs.register();
        if (CarConfig.isFeatureEnabled()) {
            // Each timer and channel registration here has a matching removal in onRelease.
            ControlHub.CanbusKeys.startTimer(this.clockAndRadioSender);
            EqChannels.timerD.addRunnable(this.volumeLevelSender, 1);
            EqChannels.timerE.addRunnable(this.volumeLevelSender, 1);
            EventBus.mainEvents.addRunnable(this.clockAndRadioSender, 1);
            ChannelTable.channelA.addRunnable(this.clockAndRadioSender, 1);
            ChannelTable.secondChannel.addRunnable(this.clockAndRadioSender, 1);
            ChannelTable.thirdChannel.addRunnable(this.clockAndRadioSender, 1);
        }
        ModuleConfig config;
        // Variants 2 and 3 set a package name and differ only in panel and primary flags; every
        // other variant clears packageNames. Only these two variants also add channelCountSender
        // to timerD.
        switch (CarConfig.modelVariant) {
            case 2:
                config = this.settings;
                config.packageNames = new String[]{"com.valdetra.canbus"};
                config.styleFlag = 0;
                config.panelFlag = 1;
                config.popupFlag = 1;
                config.primaryFlag = 1;
                config.secondaryFlag = 0;
                config.tertiaryFlag = 0;
                if (CarConfig.isFeatureEnabled()) {
                    EqChannels.timerD.addRunnable(this.channelCountSender, 1);
                }
                break;
            case 3:
                config = this.settings;
                config.packageNames = new String[]{"com.valdetra.canbus"};
                config.styleFlag = 0;
                config.panelFlag = 0;
                config.popupFlag = 1;
                config.primaryFlag = 0;
                config.secondaryFlag = 0;
                config.tertiaryFlag = 0;
                if (CarConfig.isFeatureEnabled()) {
                    EqChannels.timerD.addRunnable(this.channelCountSender, 1);
                    break;
                }
                break;
            default:
                config = this.settings;
                config.packageNames = null;
                config.styleFlag = 0;
                config.panelFlag = 1;
                config.popupFlag = 1;
                config.primaryFlag = 0;
                config.secondaryFlag = 0;
                config.tertiaryFlag = 0;
                break;
        }
    }

    @Override // app.canbus.BaseModule
    public void initVolume() {
        // Only variants 2 and 3 set EqState.filteredValue; other variants leave it unchanged.
        int variant = CarConfig.modelVariant;
        if (variant == 2 || variant == 3) {
            EqState.filteredValue = 36;
        }
    }

    /**
     * Stores both offsets in the statics, sends them to the MCU and publishes them under ids 102
     * and 101. It then writes prefs 7 and 6 only when the stored value (default 7) differs, so
     * repeated calls with the same values skip the write. Called from sendValues and when accCheck
     * restores saved settings.
     */
    public final void applyOffsets(int first, int second) {
        firstOffset = first;
        secondOffset = second;
        CanSender.SerialDeviceSetup.sendMcuData(227, 6, 7, first, second);
        CanbusUtil.updateValue(102, secondOffset);
        if (this.prefs.loadInt(7, 7) != secondOffset) {
            this.prefs.setCachedInt(7, secondOffset);
        }
        CanbusUtil.updateValue(101, firstOffset);
        if (this.prefs.loadInt(6, 7) != firstOffset) {
            this.prefs.setCachedInt(6, firstOffset);
        }
    }

    /**
     * Follows the same order as applyOffsets for three levels: MCU frame, ids 98 to 100, then pref
     * keys 3 to 5 with default 10, each written only on change.
     */
    public final void applyLevels(int first, int second, int third) {
        firstLevel = first;
        secondLevel = second;
        thirdLevel = third;
        CanSender.SerialDeviceSetup.sendMcuData(227, 7, 8, first, second, third);
        CanbusUtil.updateValue(98, firstLevel);
        if (this.prefs.loadInt(3, 10) != firstLevel) {
            this.prefs.setCachedInt(3, firstLevel);
        }
        CanbusUtil.updateValue(99, secondLevel);
        if (this.prefs.loadInt(4, 10) != secondLevel) {
            this.prefs.setCachedInt(4, secondLevel);
        }
        CanbusUtil.updateValue(100, thirdLevel);
        if (this.prefs.loadInt(5, 10) != thirdLevel) {
            this.prefs.setCachedInt(5, thirdLevel);
        }
    }

    @Override // app.canbus.BaseModule
    public void sendValues(int what, int[] ints, float[] floats, String[] strings) {
        // what 2 carries three levels and what 3 carries two offsets, so ints must then hold at
        // least that many values. A null array or any other what is ignored.
        if (what != 2) {
            if (what == 3 && ints != null) {
                int first = ints[0];
                applyOffsets(first, ints[1]);
            }
        } else if (ints != null) {
            applyLevels(ints[0], ints[1], ints[2]);
        }
    }

    @Override // app.canbus.BaseModule
    public void registerCallbackWithMask(Request request, int what, int mask) {
        // Only ids 0 to 102 are answered, each with its current CarConfig.dataValues entry.
        if (what >= 0 && what < 103) {
            CallbackDispatcher.notifyValue(request, what, CarConfig.dataValues[what]);
        }
    }

    @Override // app.canbus.BaseModule
    public void parseFrame(byte[] data, int offset, int length) {
        // The byte after offset selects the frame type; within types 1 and 2, the byte at offset
        // picks the layout or subtype.
        switch (data[offset + 1]) {
            case 1:
                // In the longer layout, 0xFF in the first data byte means the value comes from the
                // second byte instead.
                if (data[offset] >= 6) {
                    int value = data[offset + 2];
                    if ((value & 0xff) != 255) {
                        // Sign-and-magnitude byte around a centre of 1000: 0x85 gives 1000 - 5*10
                        // = 950 and 0x05 gives 1050.
                        int sign = value & 0x80;
                        int magnitude = value & 0x7f;
                        app.settings.MainControl.setCenteredValue(sign != 0 ? 1000 - magnitude * 10 : magnitude * 10 + 1000);
                    } else {
                        int raw = data[offset + 3] & 0xff;
                        if (raw != 255) {
                            // Bit 28 marks a value taken from the second byte, so raw 3 gives 1030
                            // with that bit set. If both bytes are 0xFF, 0 is published.
                            app.settings.MainControl.setFlaggedValue(raw * 10 + 1000 | 0x10000000);
                        } else {
                            app.settings.MainControl.setCenteredValue(0);
                        }
                    }
                } else {
                    // The shorter layout has only the sign-and-magnitude byte, decoded the same
                    // way.
                    int value = data[offset + 2];
                    int sign = value & 0x80;
                    int magnitude = value & 0x7f;
                    app.settings.MainControl.setCenteredValue(sign != 0 ? 1000 - magnitude * 10 : magnitude * 10 + 1000);
                }
                return;
            case 2:
                if (CarConfig.isFeatureEnabled()) {
                    int code = data[offset + 2] & 0xff;
                    this.keyCode = code;
                    // Look up the received code in the key map
                    int index = 0;
                    int[][] map;
                    // Stops at the first match, and on a miss index ends at keyMap.length.
                    // lastKeyIndex is updated only for a nonzero hit, so a miss keeps the earlier
                    // index.
                    while (true) {
                        map = this.keyMap;
                        if (index >= map.length) {
                            break;
                        }
                        int current = this.keyCode;
                        if (current != map[index][0]) {
                            index++;
                            continue;
                        }
                        if (current != 0) {
                            this.lastKeyIndex = index;
                        }
                        break;
                    }
                    // Subtype 5: a nonzero code sends one press-release pair and starts keyRepeat;
                    // code 0 stops the repeat and clears the counter.
                    if (data[offset] == 5) {
                        if (code != 0) {
                            int last = this.lastKeyIndex;
                            // An index of 255 or one out of range sends nothing, and a running
                            // burst (repeatCount above 0) suppresses the new press.
                            if (last < map.length && last != 255 && this.repeatCount == 0) {
                                ControlHub.CanbusKeys.sendKey(map[last][1], 0);
                                ControlHub.CanbusKeys.sendKey(this.keyMap[this.lastKeyIndex][1], 1);
                                this.repeatCount++;
                                ControlHub.CanbusKeys.postRepeating(this.keyRepeat);
                            }
                            // Cleared after every press so that a later frame cannot reuse this
                            // index.
                            this.lastKeyIndex = 255;
                            return;
                        }
                        ControlHub.CanbusKeys.cancelRepeating(this.keyRepeat);
                        this.repeatCount = 0;
                        return;
                    }
                    // Subtype 6 carries a step count in the following byte.
                    if (data[offset] == 6) {
                        int repeat = data[offset + 3] & 0xff;
                        // Press the key once per step, then release it
                        switch (this.keyCode) {
                            case 25:
                            case 132:
                                for (int step = 0; step < repeat; step++) {
                                    ControlHub.CanbusKeys.sendKey(7, 0);
                                }
                                ControlHub.CanbusKeys.sendKey(7, 1);
                                return;
                            case 26:
                            case 133:
                                for (int step = 0; step < repeat; step++) {
                                    ControlHub.CanbusKeys.sendKey(8, 0);
                                }
                                ControlHub.CanbusKeys.sendKey(8, 1);
                                return;
                            case 38:
                                for (int step = 0; step < repeat; step++) {
                                    ControlHub.CanbusKeys.sendKey(31, 0);
                                }
                                ControlHub.CanbusKeys.sendKey(31, 1);
                                return;
                            case 39:
                                for (int step = 0; step < repeat; step++) {
                                    ControlHub.CanbusKeys.sendKey(30, 0);
                                }
                                ControlHub.CanbusKeys.sendKey(30, 1);
                                return;
                            default:
                                // Other codes treat the count as a state: 1 presses the looked-up
                                // key, 0 releases the last matched key and clears lastKeyIndex,
                                // and any other count does nothing.
                                if (repeat == 1) {
                                    if (index < map.length) {
                                        ControlHub.CanbusKeys.sendKey(map[index][1], 0);
                                    }
                                    return;
                                }
                                if (repeat == 0) {
                                    int last = this.lastKeyIndex;
                                    if (last < map.length && last != 255) {
                                        ControlHub.CanbusKeys.sendKey(map[last][1], 1);
                                    }
                                    this.lastKeyIndex = 255;
                                }
                                return;
                        }
                    }
                }
                return;
            case 3: {
                // Two temperature bytes, swapped when the persistent reverse-temperature system
                // property is true.
                int first = data[offset + 2] & 0xff;
                int second = data[offset + 3] & 0xff;
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    first = data[offset + 3] & 0xff;
                    second = data[offset + 2] & 0xff;
                }
                // Id 37 is 1 only when the first byte lies in 50..100.
                CanbusUtil.updateValue(37, first >= 50 && first <= 100 ? 1 : 0);
                // 0, 30 and 255 map to -2, -3 and -1; any other value scales as raw*5+170, so 20
                // gives 270.
                if (first == 0) {
                    CanbusUtil.updateValue(27, -2);
                } else if (first == 30) {
                    CanbusUtil.updateValue(27, -3);
                } else if (first == 255) {
                    CanbusUtil.updateValue(27, -1);
                } else {
                    CanbusUtil.updateValue(27, first * 5 + 170);
                }
                // Same mapping for the second byte, under id 28.
                if (second == 0) {
                    CanbusUtil.updateValue(28, -2);
                } else if (second == 30) {
                    CanbusUtil.updateValue(28, -3);
                } else if (second == 255) {
                    CanbusUtil.updateValue(28, -1);
                } else {
                    CanbusUtil.updateValue(28, second * 5 + 170);
                }
                int fanLevel = data[offset + 4] & 0xff;
                // Clamped to 8, so a byte of 12 publishes 8.
                CanbusUtil.updateValue(21, fanLevel <= 8 ? fanLevel : 8);
                byte flags = data[offset + 5];
                // Each bit of this byte, from bit 7 down to bit 0, is published as 0 or 1 under
                // its own id.
                CanbusUtil.updateValue(12, (flags & 0x80) == 0 ? 0 : 1);
                CanbusUtil.updateValue(65, flags >> 6 & 1);
                CanbusUtil.updateValue(16, flags >> 5 & 1);
                CanbusUtil.updateValue(20, flags >> 4 & 1);
                CanbusUtil.updateValue(19, flags >> 3 & 1);
                CanbusUtil.updateValue(13, flags >> 2 & 1);
                CanbusUtil.updateValue(14, flags >> 1 & 1);
                CanbusUtil.updateValue(11, flags >> 0 & 1);
                return;
            }
            case 4:
                if (CarConfig.isFeatureEnabled()) {
                    byte primary = data[offset + 2];
                    byte secondary = data[offset + 3];
                    // Each byte holds three 2-bit fields. Bits 7-6 feed the top level and bits 1-0
                    // the bottom, both with mode 1, while bits 3-2 feed both upper and lower with
                    // mode 2. Bits 5-4 are not read.
                    app.settings.MainControl.setSecondaryTopLevel(ControlHub.DisplayFrames.mapModeCode((secondary & 0xc0) >> 6 & 0xff, 1));
                    int secondaryMiddle = (secondary & 0xc) >> 2 & 0xff;
                    app.settings.MainControl.setSecondaryUpperLevel(ControlHub.DisplayFrames.mapModeCode(secondaryMiddle, 2));
                    app.settings.MainControl.setSecondaryLowerLevel(ControlHub.DisplayFrames.mapModeCode(secondaryMiddle, 2));
                    app.settings.MainControl.setSecondaryBottomLevel(ControlHub.DisplayFrames.mapModeCode(secondary & 3 & 0xff, 1));
                    app.settings.MainControl.setPrimaryTopLevel(ControlHub.DisplayFrames.mapModeCode((primary & 0xc0) >> 6 & 0xff, 1));
                    int primaryMiddle = (primary & 0xc) >> 2 & 0xff;
                    app.settings.MainControl.setPrimaryUpperLevel(ControlHub.DisplayFrames.mapModeCode(primaryMiddle, 2));
                    app.settings.MainControl.setPrimaryLowerLevel(ControlHub.DisplayFrames.mapModeCode(primaryMiddle, 2));
                    app.settings.MainControl.setPrimaryBottomLevel(ControlHub.DisplayFrames.mapModeCode(primary & 3 & 0xff, 1));
                }
                return;
            case 5: {
                byte flags = data[offset + 2];
                // sideOrder 0 maps bit 0 to id 1 and bit 1 to id 2, and any other value swaps
                // them; bits 2 to 5 go to fixed ids.
                if (CarConfig.sideOrder == 0) {
                    CanbusUtil.updateValue(1, flags >> 0 & 1);
                    CanbusUtil.updateValue(2, flags >> 1 & 1);
                } else {
                    CanbusUtil.updateValue(1, flags >> 1 & 1);
                    CanbusUtil.updateValue(2, flags >> 0 & 1);
                }
                CanbusUtil.updateValue(4, flags >> 3 & 1);
                CanbusUtil.updateValue(3, flags >> 2 & 1);
                CanbusUtil.updateValue(5, flags >> 4 & 1);
                CanbusUtil.updateValue(0, flags >> 5 & 1);
                return;
            }
            case 8:
                // Types 8 and 127 are handled only for car id 196745.
                if (CarConfig.carId == 196745) {
                    ControlHub.TemperatureDecoder.applyTemperatureSign(data[offset + 2]);
                    return;
                }
                return;
            case 127:
                if (CarConfig.carId == 196745) {
                    // Everything after the two header bytes, length - 2 of them, is decoded with
                    // the platform default charset.
                    CanbusUtil.setDisplayName(new String(data, offset + 2, length - 2));
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override // app.canbus.BaseModule
    public void onRelease() {
        // Removes every registration onInit can make, including channelCountSender, whether or not
        // the feature check or the variant added them.
        this.prefs.release();
        ControlHub.CanbusKeys.stopTimer(this.clockAndRadioSender);
        EqChannels.timerD.removeRunnable(this.volumeLevelSender);
        EqChannels.timerE.removeRunnable(this.volumeLevelSender);
        EventBus.mainEvents.removeRunnable(this.clockAndRadioSender);
        ChannelTable.channelA.removeRunnable(this.clockAndRadioSender);
        ChannelTable.secondChannel.removeRunnable(this.clockAndRadioSender);
        ChannelTable.thirdChannel.removeRunnable(this.clockAndRadioSender);
        EqChannels.timerD.removeRunnable(this.channelCountSender);
    }

    @Override // app.canbus.BaseModule
    public ModuleData queryState(int what, int[] ints, float[] floats, String[] strings) {
        // This module exposes no queryable state; callers always get null.
        return null;
    }

    public Runnable channelCountSender = new Runnable() {
        @Override
        public void run() {
            // Counts above 35 are capped, so 40 is sent as 35.
            int count = EqState.channelCount;
            if (count <= 35) {
                CanSender.SerialDeviceSetup.sendMcuData(227, 5, 5, count);
            } else {
                CanSender.SerialDeviceSetup.sendMcuData(227, 5, 5, 35);
            }
        }
    };
    public int accCheckCount = 0;
    /**
     * Sets the accCheck countdown to 7 each time it runs.
     */
    public Runnable startAccCheck = new Runnable() {
        @Override
        public void run() {
            ControlHub.CanbusKeys.startTimer(ClimateSettings.this.accCheck);
            ClimateSettings.this.accCheckCount = 7;
        }
    };
    /**
     * Counts down from 7, so six runs act and the seventh stops the timer and resets the counter
     * for the next start.
     */
    public Runnable accCheck = new Runnable() {
        @Override
        public void run() {
            ClimateSettings owner = ClimateSettings.this;
            int remaining = owner.accCheckCount - 1;
            owner.accCheckCount = remaining;
            if (remaining > 0) {
                // When accOn is 1, two frames are sent, and for variants 2 and 3 the saved levels
                // and offsets are replayed through applyLevels and applyOffsets, which also resend
                // them to the MCU. When accOn is 0, one frame is sent; any other value does
                // nothing.
                if (DataState.accOn == 1) {
                    CanSender.SerialDeviceSetup.sendMcuData(227, 5, 4, 0);
                    CanSender.SerialDeviceSetup.sendMcuData(227, 5, 255, 127);
                    int variant = CarConfig.modelVariant;
                    if (variant == 2 || variant == 3) {
                        ClimateSettings target = ClimateSettings.this;
                        target.applyLevels(target.prefs.loadInt(3, 10), ClimateSettings.this.prefs.loadInt(4, 10), ClimateSettings.this.prefs.loadInt(5, 10));
                        ClimateSettings offsetTarget = ClimateSettings.this;
                        offsetTarget.applyOffsets(offsetTarget.prefs.loadInt(6, 7), ClimateSettings.this.prefs.loadInt(7, 7));
                        return;
                    }
                    return;
                } else if (DataState.accOn == 0) {
                    CanSender.SerialDeviceSetup.sendMcuData(227, 5, 4, 1);
                    return;
                } else {
                    return;
                }
            } else {
                ControlHub.CanbusKeys.stopTimer(ClimateSettings.this.accCheck);
                ClimateSettings.this.accCheckCount = 7;
            }
        }
    };
}
