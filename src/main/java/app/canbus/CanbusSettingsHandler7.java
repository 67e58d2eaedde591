/*
 * Decodes vehicle bus frames by the command byte at offset+1 into key events, parameter updates, a
 * display name, temperature decoding and front and rear radar values, and builds an outgoing flag
 * byte from settings writes. onInit fills the shared settings. Only when CarConfig.isEnabled()
 * holds for one of three car ids does it queue enableTask, register updateTask on two timers and
 * register enableTask on an audio listener list. onRelease removes all four without those checks.
 * parseFrame keeps state across frames: matchIndex pairs a zero mode frame with the key of the
 * previous nonzero one, and level with lastLevel suppresses repeated sends.
 */
package app.canbus;

import app.canbus2.ControlHub;
import app.ipc.CanbusMessages;
import app.radio2.AudioSettings;
import app.settings.AppContext2;
import app.sound.CarSettingsBus;
import app.util.AudioControl;
import protocol.SerialDeviceSetup;

public class CanbusSettingsHandler7 extends BaseModule {
    /**
     * Rows of {incoming mode code, key code}; parseFrame searches column 0 in order and sends
     * column 1, e.g. mode 4 sends key 64.
     */
    public int[][] modeTable;

    public int mode = 0;

    /**
     * Row of the last matched nonzero mode, or 255 once a zero frame has used it; it starts at 0,
     * so a zero frame before any match sends row 0's key 1.
     */
    public int matchIndex;

    public Runnable enableTask;

    public Runnable updateTask;

    /**
     * Both start at 255, so the first level frame always differs from lastLevel and triggers a
     * send.
     */
    public int level;

    public int lastLevel;

    /**
     * setFlag only sets bits 0x20, 0x40 and 0x80, and the value is sent cast to a byte.
     */
    public int flags;

    public CanbusSettingsHandler7() {
        this.modeTable = new int[][] { { 1, 1 }, { 2, 21 }, { 3, 9 }, { 4, 64 }, { 5, 38 }, { 6, 11 }, { 7, 0 }, { 8, 13 }, { 17, 2 }, { 18, 4 }, { 19, 3 }, { 20, 7 }, { 21, 8 }, { 22, 12 }, { 48, 18 }, { 49, 26 } };
        this.enableTask = new Runnable() {
            @Override
            public void run() {
                ControlHub.DisplayFrames.sendSourceStatus();
            }
        };
        this.updateTask = new Runnable() {
            @Override
            public void run() {
                ControlHub.DisplayFrames.sendVolumeDisplay();
            }
        };
        this.level = 255;
        this.lastLevel = 255;
        this.flags = 0;
    }

    @Override
    public void onInit() {
        // Defaults are written before the car-id switch, so ids other than the three listed keep
        // packages null and resetLevel 1.
        this.settings.packages = null;
        this.settings.initialMode = 0;
        this.settings.defaultLevel = 1;
        this.settings.resetLevel = 1;
        this.settings.flagsOption = 0;
        switch (CarConfig.carId) {
            case 65827:
            case 196899:
                this.settings.packages = new String[] { "com.valdetra.canbus" };
                break;
            case 131363:
                this.settings.packages = new String[] { "com.valdetra.canbus" };
                this.settings.resetLevel = 0;
                break;
        }
        if (CarConfig.isEnabled())
            switch (CarConfig.carId) {
                case 65827:
                case 131363:
                case 196899:
                    CanbusUtil.addToQueueJ(this.enableTask);
                    CarSettingsBus.EqChannels.timerD.register(this.updateTask, 1);
                    CarSettingsBus.EqChannels.timerE.register(this.updateTask, 1);
                    AudioSettings.EventBus.listeners.register(this.enableTask, 1);
                    break;
            }
    }

    @Override
    public void sendValues(int index, int[] values, float[] fvalues, String[] svalues) {
        // Setting indices 0 to 2 map one-to-one onto setFlag types; values[0] is read without a
        // length check, and other indices are ignored.
        switch (index) {
            case 0:
                setFlag(0, values[0]);
                break;
            case 1:
                setFlag(1, values[0]);
                break;
            case 2:
                setFlag(2, values[0]);
                break;
        }
    }

    @Override
    public CanbusMessages.ModuleData queryState(int index, int[] values, float[] fvalues, String[] svalues) {
        return null;
    }

    @Override
    public void registerCallbackWithMask(CanbusMessages.Request callback, int slotIndex, int mask) {
        // Answers slots 0 to 97 with the stored CarConfig.slotValues entry; mask is not used and
        // out-of-range slots get no reply.
        if (slotIndex >= 0 && slotIndex < 98)
            AudioControl.ModuleCallbackList.sendInts(callback, slotIndex, CarConfig.slotValues[slotIndex]);
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // The command byte is compared as a signed byte, which is why 0xF0 appears as -16. Payload
        // reads reach offset+7 with no length check, so a shorter array throws
        // ArrayIndexOutOfBoundsException.
        switch (data[offset + 1]) {
            case 17:
                if (CarConfig.isEnabled())
                    setLevel(data[offset + 2] & 0xFF);
                return;
            case 18:
                if (CarConfig.isEnabled()) {
                    this.mode = data[offset + 2] & 0xFF;
                    int index;
                    for (index = 0; index < this.modeTable.length; index++) {
                        if (this.mode == this.modeTable[index][0]) {
                            if (this.mode != 0)
                                this.matchIndex = index;
                            break;
                        }
                    }
                    // A nonzero mode sends its key with 0; a later zero frame sends the same key
                    // with 1 and parks matchIndex at 255, so further zero frames send nothing.
                    // Example: mode 17 finds row 8 and sends key 2 with 0, then mode 0 sends key 2
                    // with 1. Unknown modes leave index equal to the table length and send no key.
                    if (this.mode != 0) {
                        if (index < this.modeTable.length)
                            ControlHub.CanbusKeys.sendKey(this.modeTable[index][1], 0);
                    } else {
                        if (this.matchIndex < this.modeTable.length && this.matchIndex != 255)
                            ControlHub.CanbusKeys.sendKey(this.modeTable[this.matchIndex][1], 1);
                        this.matchIndex = 255;
                    }
                }
                return;
            case 19: {
                // Byte 2 is read signed: 0xFE, 0xFF and 0x00 give -1, -3 and -2 for parameter 27,
                // and any other value becomes byte*10 plus the low nibble of byte 5, e.g. 22 and
                // 0x35 give 225. Parameter 27 is skipped when bit 7 of byte 4 is set.
                byte tmp1 = data[offset + 2];
                byte tmp2 = data[offset + 4];
                int index = data[offset + 5] & 0xF;
                if ((tmp2 & 0x80) == 0)
                    if (tmp1 == -2) {
                        CanbusUtil.sendParam(27, -1);
                    } else if (tmp1 == -1) {
                        CanbusUtil.sendParam(27, -3);
                    } else if (tmp1 == 0) {
                        CanbusUtil.sendParam(27, -2);
                    } else {
                        CanbusUtil.sendParam(27, (tmp1 & 0xFF) * 10 + index);
                    }
                // Bits 7 down to 0 of byte 3 each go to their own parameter as 0 or 1; the shift
                // sign-extends the byte, but & 0x1 keeps only the wanted bit, so 0x80 yields 1 for
                // parameter 12.
                byte tmp12 = data[offset + 3];
                CanbusUtil.sendParam(12, tmp12 >> 7 & 0x1);
                CanbusUtil.sendParam(65, tmp12 >> 6 & 0x1);
                CanbusUtil.sendParam(16, tmp12 >> 5 & 0x1);
                CanbusUtil.sendParam(20, tmp12 >> 4 & 0x1);
                CanbusUtil.sendParam(19, tmp12 >> 3 & 0x1);
                CanbusUtil.sendParam(13, tmp12 >> 2 & 0x1);
                CanbusUtil.sendParam(52, tmp12 >> 1 & 0x1);
                CanbusUtil.sendParam(11, tmp12 >> 0 & 0x1);
                CanbusUtil.sendParam(21, tmp2 & 0xF);
                if (CarConfig.isEnabled()) {
                    byte val = data[offset + 7];
                    ControlHub.TemperatureDecoder.decodeExtra(val);
                }
                return;
            }
            case 41:
                CanbusUtil.sendSteerAngleDelta(data[offset + 2] & 0xFF, data[offset + 3] & 0xFF, 7744, false, 5680);
                return;
            case 16:
                // Bytes 2, 4 and 5 reach decodeStatus only when enabled; for car id 131363 the
                // parameter decoding of command 19 then also runs on this frame, whether enabled
                // or not.
                if (CarConfig.isEnabled()) {
                    ControlHub.TemperatureDecoder.decodeStatus(data[offset + 2], data[offset + 4], data[offset + 5]);
                }
                if (CarConfig.carId == 131363) {
                    byte tmp1 = data[offset + 2];
                    byte tmp2 = data[offset + 4];
                    int index = data[offset + 5] & 0xF;
                    if ((tmp2 & 0x80) == 0)
                        if (tmp1 == -2) {
                            CanbusUtil.sendParam(27, -1);
                        } else if (tmp1 == -1) {
                            CanbusUtil.sendParam(27, -3);
                        } else if (tmp1 == 0) {
                            CanbusUtil.sendParam(27, -2);
                        } else {
                            CanbusUtil.sendParam(27, (tmp1 & 0xFF) * 10 + index);
                        }
                    byte tmp12 = data[offset + 3];
                    CanbusUtil.sendParam(12, tmp12 >> 7 & 0x1);
                    CanbusUtil.sendParam(65, tmp12 >> 6 & 0x1);
                    CanbusUtil.sendParam(16, tmp12 >> 5 & 0x1);
                    CanbusUtil.sendParam(20, tmp12 >> 4 & 0x1);
                    CanbusUtil.sendParam(19, tmp12 >> 3 & 0x1);
                    CanbusUtil.sendParam(13, tmp12 >> 2 & 0x1);
                    CanbusUtil.sendParam(52, tmp12 >> 1 & 0x1);
                    CanbusUtil.sendParam(11, tmp12 >> 0 & 0x1);
                    CanbusUtil.sendParam(21, tmp2 & 0xF);
                }
                return;
            case 51:
                // The block runs only when at least one of bytes 4 to 7 differs from the values
                // saved by the previous 51 frame and radarSuppressed is 0.
                if ((ControlHub.CommandPackets.defaultLevelG != (data[offset + 4] & 0xFF) || ControlHub.CommandPackets.defaultLevelH != (data[offset + 5] & 0xFF) || ControlHub.CommandPackets.defaultLevelI != (data[offset + 6] & 0xFF) || ControlHub.CommandPackets.defaultLevelJ != (data[offset + 7] & 0xFF)) && AppContext2.DataState.radarSuppressed == 0) {
                    boolean isDark = false;
                    // With byte 2 = 0 the flag needs all four bytes at or above byte 3, e.g. limit
                    // 10 and bytes 12, 10, 15, 20 set it; with a nonzero byte 2 all four must be
                    // 255. A set flag arms the countdown only in dimMode 1, and a clear flag calls
                    // showRadar(1).
                    if ((data[offset + 2] & 0xFF) == 0) {
                        if ((data[offset + 4] & 0xFF) >= (data[offset + 3] & 0xFF) && (data[offset + 5] & 0xFF) >= (data[offset + 3] & 0xFF) && (data[offset + 6] & 0xFF) >= (data[offset + 3] & 0xFF) && (data[offset + 7] & 0xFF) >= (data[offset + 3] & 0xFF))
                            isDark = true;
                    } else if ((data[offset + 4] & 0xFF) >= 255 && (data[offset + 5] & 0xFF) >= 255 && (data[offset + 6] & 0xFF) >= 255 && (data[offset + 7] & 0xFF) >= 255) {
                        isDark = true;
                    }
                    if (isDark) {
                        if (AppContext2.DataState.dimMode == 1) {
                            ControlHub.CommandPackets.countdownK = 1;
                            ControlHub.CanbusKeys.schedule(ControlHub.CommandPackets.countdownTask);
                        }
                    } else {
                        AppContext2.MainControl.showRadar(1);
                    }
                }
                // Saved after the comparison, so the next frame is compared against this one.
                ControlHub.CommandPackets.defaultLevelG = data[offset + 4] & 0xFF;
                ControlHub.CommandPackets.defaultLevelH = data[offset + 5] & 0xFF;
                ControlHub.CommandPackets.defaultLevelI = data[offset + 6] & 0xFF;
                ControlHub.CommandPackets.defaultLevelJ = data[offset + 7] & 0xFF;
                // scaleValue gets the raw signed byte plus unsigned bytes 2 and 3; these setters
                // run on every 51 frame, changed or not.
                AppContext2.MainControl.setRadarFront1(ControlHub.DisplayFrames.scaleValue(data[offset + 4], data[offset + 2] & 0xFF, data[offset + 3] & 0xFF));
                AppContext2.MainControl.setRadarFront2(ControlHub.DisplayFrames.scaleValue(data[offset + 5], data[offset + 2] & 0xFF, data[offset + 3] & 0xFF));
                AppContext2.MainControl.setRadarFront3(ControlHub.DisplayFrames.scaleValue(data[offset + 6], data[offset + 2] & 0xFF, data[offset + 3] & 0xFF));
                AppContext2.MainControl.setRadarFront4(ControlHub.DisplayFrames.scaleValue(data[offset + 7], data[offset + 2] & 0xFF, data[offset + 3] & 0xFF));
                return;
            case 50:
                // Same scaling as the front values, but with no change check and no enabled check.
                AppContext2.MainControl.setRadarRear1(ControlHub.DisplayFrames.scaleValue(data[offset + 4], data[offset + 2] & 0xFF, data[offset + 3] & 0xFF));
                AppContext2.MainControl.setRadarRear2(ControlHub.DisplayFrames.scaleValue(data[offset + 5], data[offset + 2] & 0xFF, data[offset + 3] & 0xFF));
                AppContext2.MainControl.setRadarRear3(ControlHub.DisplayFrames.scaleValue(data[offset + 6], data[offset + 2] & 0xFF, data[offset + 3] & 0xFF));
                AppContext2.MainControl.setRadarRear4(ControlHub.DisplayFrames.scaleValue(data[offset + 7], data[offset + 2] & 0xFF, data[offset + 3] & 0xFF));
                return;
            case -16:
                // Payload after the command byte is a text string
                CanbusUtil.setDisplayName(new String(data, offset + 2, length - 2));
                return;
        }
    }

    @Override
    public void onRelease() {
        CanbusUtil.removeFromQueueJ(this.enableTask);
        CarSettingsBus.EqChannels.timerD.unregister(this.updateTask);
        CarSettingsBus.EqChannels.timerE.unregister(this.updateTask);
        AudioSettings.EventBus.listeners.unregister(this.enableTask);
    }

    /**
     * Sends parameter 1015 whenever the level changes, as 1 for level 1 and 0 for anything else,
     * so 0 can be sent repeatedly. Example from start: 1 sends 1, another 1 sends nothing, 3 sends
     * 0, 5 sends 0 again.
     */
    public void setLevel(int value) {
        this.level = value;
        boolean open = false;
        switch (this.level) {
            case 1:
                open = true;
                break;
        }
        if (this.lastLevel != this.level) {
            if (open) {
                CanbusUtil.sendParam(1015, 1);
            } else {
                CanbusUtil.sendParam(1015, 0);
            }
        }
        this.lastLevel = this.level;
    }

    /**
     * Types 0, 1 and 2 set bits 0x20, 0x40 and 0x80. A close clears only the type's own bit, e.g.
     * type 0 turns 0x60 into 0x40. Unknown types leave flags as they are. The byte is resent on every call.
     */
    public final void setFlag(int type, int open) {
        if (open == 0) {
            this.flags &= ~(0x20 << type);
        } else if (type == 0) {
            this.flags |= 0x20;
        } else if (type == 1) {
            this.flags |= 0x40;
        } else if (type == 2) {
            this.flags |= 0x80;
        }
        SerialDeviceSetup.sendMcuData(227, 5, 6, 0, (byte)this.flags);
    }
}
