/*
 * Decodes CAN frames by the byte at offset. Key frames (1) become press and release events through
 * keyMap. Status frames (2) become flag, fan, temperature and mode values under CanbusUtil ids,
 * and level frames (3) become MainControl levels scaled by scaleLevel. While the feature is
 * enabled, onInit starts the mode-settings timer and hooks both senders onto event and equaliser
 * channels, and onRelease removes them under the same check. onInit also fills this.settings with
 * one package name and zeroed flags.
 */
package app.canbus;

import android.os.SystemProperties;

public class SeatSettings extends BaseModule {
    /**
     * Index of the last matched key; 255 means no key is pending.
     */
    public int lastKeyIndex;
    public int keyCode = 0;
    // Pairs of {received key code, key sent to the system}
    public int[][] keyMap = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 3}, new int[]{4, 4}, new int[]{5, 18}, new int[]{6, 12}, new int[]{7, 2}, new int[]{8, 18}, new int[]{9, 26}};
    /**
     * Only registered by onInit and unregistered by onRelease while the feature is enabled.
     */
    public Runnable modeSettingsSender = new Runnable() {
        @Override
        public void run() {
            ControlHub.CommandPackets.sendModeSettings();
        }
    };
    public Runnable cappedLevelSender = new Runnable() {
        @Override
        public void run() {
            ControlHub.CommandPackets.sendCappedLevel();
        }
    };

    @Override // app.canbus.BaseModule
    public void onInit() {
        ModuleConfig config = this.settings;
        config.packageNames = new String[]{"com.valdetra.canbus"};
        config.styleFlag = 0;
        config.panelFlag = 0;
        config.popupFlag = 0;
        config.overlayFlag = 0;
        if (CarConfig.isFeatureEnabled()) {
            ControlHub.CanbusKeys.startTimer(this.modeSettingsSender);
            EqChannels.timerD.addRunnable(this.cappedLevelSender, 1);
            EqChannels.timerE.addRunnable(this.cappedLevelSender, 1);
            EventBus.mainEvents.addRunnable(this.modeSettingsSender, 1);
            EventBus.extraEvents.addRunnable(this.modeSettingsSender, 1);
            ChannelTable.channelA.addRunnable(this.modeSettingsSender, 1);
        }
    }

    @Override // app.canbus.BaseModule
    public void sendValues(int what, int[] sendInts, float[] sendFloats, String[] sendStrs) {
    }

    @Override // app.canbus.BaseModule
    public void registerCallbackWithMask(Request request, int what, int mask) {
        // Ids 0 to 97 get their current CarConfig.dataValues entry; all other ids are ignored.
        if (what >= 0 && what < 98) {
            ByteRangeListener.sendValue(request, what, CarConfig.dataValues[what]);
        }
    }

    @Override // app.canbus.BaseModule
    public void parseFrame(byte[] data, int offset, int length) {
        // Here the frame type is the byte at offset itself.
        if (data[offset] != 1) {
            switch (data[offset]) {
                case 2:
                    byte flags = data[offset + 2];
                    // Bit 5 of this byte is not read; each other bit goes to its own id as 0 or 1.
                    CanbusUtil.updateValue(10, 1 & (flags >> 7));
                    CanbusUtil.updateValue(11, 1 & (flags >> 6));
                    CanbusUtil.updateValue(13, 1 & (flags >> 4));
                    CanbusUtil.updateValue(26, 1 & (flags >> 3));
                    CanbusUtil.updateValue(14, 1 & (flags >> 2));
                    CanbusUtil.updateValue(15, 1 & (flags >> 1));
                    CanbusUtil.updateValue(38, 1 & (flags >> 0));
                    byte fanFlags = data[offset + 3];
                    CanbusUtil.updateValue(18, 1 & (fanFlags >> 7));
                    CanbusUtil.updateValue(19, 1 & (fanFlags >> 6));
                    CanbusUtil.updateValue(20, 1 & (fanFlags >> 5));
                    // The low nibble is used, clamped to 7, so 0x0C publishes 7.
                    int fanLevel = fanFlags & 15 & 15;
                    if (fanLevel > 7) {
                        fanLevel = 7;
                    }
                    CanbusUtil.updateValue(21, fanLevel);
                    int left = data[offset + 4] & 255;
                    int right = data[offset + 5] & 255;
                    // The two temperature bytes are swapped when the persistent
                    // reverse-temperature property is true.
                    if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                        left = data[offset + 5] & 255;
                        right = data[offset + 4] & 255;
                    }
                    // 0 and 127 map to -2 and -3, and 31..63 give (v/2)*10 with integer division,
                    // so 45 and 44 both give 220. Any other value leaves id 27 unchanged.
                    if (left == 0) {
                        CanbusUtil.updateValue(27, -2);
                    } else if (left == 127) {
                        CanbusUtil.updateValue(27, -3);
                    } else if (left > 30 && left < 64) {
                        CanbusUtil.updateValue(27, (left / 2) * 10);
                    }
                    // Same rules for the right byte, under id 28.
                    if (right == 0) {
                        CanbusUtil.updateValue(28, -2);
                    } else if (right == 127) {
                        CanbusUtil.updateValue(28, -3);
                    } else if (right > 30 && right < 64) {
                        CanbusUtil.updateValue(28, (right / 2) * 10);
                    }
                    byte modeFlags = (byte) (255 & data[offset + 6]);
                    // Bits 7-6 values 1, 2 and 3 publish 0, 1 and 2 under id 12; 0 publishes
                    // nothing.
                    int mode = (modeFlags >> 6) & 3;
                    if (mode != 1) {
                        if (mode != 2) {
                            if (mode == 3) {
                                CanbusUtil.updateValue(12, 2);
                            }
                        } else {
                            CanbusUtil.updateValue(12, 1);
                        }
                    } else {
                        CanbusUtil.updateValue(12, 0);
                    }
                    // The remaining fields are bits 5-4, bit 3, bit 2 and bits 1-0.
                    CanbusUtil.updateValue(29, (modeFlags >> 4) & 3);
                    CanbusUtil.updateValue(67, (modeFlags >> 3) & 1);
                    CanbusUtil.updateValue(53, (modeFlags >> 2) & 1);
                    CanbusUtil.updateValue(30, modeFlags & 3);
                    return;
                case 3:
                    if (CarConfig.isFeatureEnabled()) {
                        // Eight consecutive bytes, secondary side first, each passed through
                        // scaleLevel.
                        int secondaryTop = data[offset + 2] & 255;
                        int secondaryUpper = data[offset + 3] & 255;
                        int secondaryLower = data[offset + 4] & 255;
                        int secondaryBottom = data[offset + 5] & 255;
                        int primaryTop = data[offset + 6] & 255;
                        int primaryUpper = data[offset + 7] & 255;
                        int primaryLower = data[offset + 8] & 255;
                        int primaryBottom = data[offset + 9] & 255;
                        app.settings.MainControl.setSecondaryTopLevel(scaleLevel(secondaryTop & 255));
                        app.settings.MainControl.setSecondaryUpperLevel(scaleLevel(secondaryUpper & 255));
                        app.settings.MainControl.setSecondaryLowerLevel(scaleLevel(secondaryLower & 255));
                        app.settings.MainControl.setSecondaryBottomLevel(scaleLevel(secondaryBottom & 255));
                        app.settings.MainControl.setPrimaryTopLevel(scaleLevel(primaryTop & 255));
                        app.settings.MainControl.setPrimaryUpperLevel(scaleLevel(primaryUpper & 255));
                        app.settings.MainControl.setPrimaryLowerLevel(scaleLevel(primaryLower & 255));
                        app.settings.MainControl.setPrimaryBottomLevel(scaleLevel(primaryBottom & 255));
                        return;
                    }
                    return;
                default:
                    return;
            }
        } else if (CarConfig.isFeatureEnabled()) {
            // The state byte decides the action: nonzero presses the looked-up key, and zero
            // releases the last matched key.
            int code = data[offset + 2] & 255;
            int state = data[offset + 3] & 255;
            this.keyCode = code;
            // Look up the received code in the key map
            int index = 0;
            int[][] map;
            // First match wins; a miss leaves index at keyMap.length and keeps the previous
            // lastKeyIndex.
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
            if (state != 0) {
                if (index < map.length) {
                    ControlHub.CanbusKeys.sendKey(map[index][1], 0);
                }
                return;
            }
            // Release uses the saved index rather than the current lookup, and clears it to 255 so
            // the release fires once.
            int last = this.lastKeyIndex;
            if (last < map.length && last != 255) {
                ControlHub.CanbusKeys.sendKey(map[last][1], 1);
            }
            this.lastKeyIndex = 255;
        }
    }

    @Override // app.canbus.BaseModule
    public void onRelease() {
        if (CarConfig.isFeatureEnabled()) {
            ControlHub.CanbusKeys.stopTimer(this.modeSettingsSender);
            EqChannels.timerD.removeRunnable(this.cappedLevelSender);
            EqChannels.timerE.removeRunnable(this.cappedLevelSender);
            EventBus.mainEvents.removeRunnable(this.modeSettingsSender);
            EventBus.extraEvents.removeRunnable(this.modeSettingsSender);
            ChannelTable.channelA.removeRunnable(this.modeSettingsSender);
        }
    }

    @Override // app.canbus.BaseModule
    public ModuleData queryState(int what, int[] queryInts, float[] queryFloats, String[] queryStrs) {
        return null;
    }

    // Scales a raw 0..255 value to 0..10; 255 means the maximum
    public final int scaleLevel(int raw) {
        // Integer division, so 80 gives 5 and 160 gives 10; 255 returns 10 directly.
        if (raw != 255) {
            return (raw * 10) / 160;
        }
        return 10;
    }
}
