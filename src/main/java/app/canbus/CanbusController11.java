/*
 * Decodes vehicle-bus frames into numbered values published through CanbusFactory, radar distances
 * sent to HandlerMain and steering-wheel keys sent to ControlHub, and writes the clock and a level
 * setting back to the MCU. onInit restores the saved level, posts the time sync task and, only
 * when CanBusState.isEnabled(), registers TypeWC2_Data tasks on sound and radio events; onRelease
 * undoes all of these, so the two must stay paired. parseFrame dispatches on the byte at offset+1.
 * Key frames share pressedIndex and lastKey across calls, so a release frame can send the key
 * matched by the earlier press.
 */
package app.canbus;

import module.canbus.HandlerCanbus;

import com.valdetra.ipc.IModuleCallback;

import com.valdetra.ipc.ModuleObject;

import module.canbus.analysis.TypeWC2_Data;

import module.radio.EventRadio;

import module.sound.EventSound;

import util.ModuleCallbackList;

import module.main.HandlerMain;

import dev.ToolkitDev;
import android.os.SystemProperties;
import android.text.format.Time;
import app.canbus2.ControlHub;
import util.JumpPage;
import util.SharedPreferencesHelper;

public class CanbusController11 extends BaseModule {
    /**
     * Static, so every instance sees the level most recently passed to applyLevel.
     */
    public static int currentLevel;
    /**
     * Each row is {raw key code from a type-17 frame, code passed to sendKey}; for example raw 5
     * is sent as 18, and raw 10 and 11 both send 2.
     */
    public int[][] keyMap;
    /**
     * Slot 1 of these preferences holds the level, read with default 0 in onInit and applyLevel.
     */
    public SharedPreferencesHelper prefs = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    /**
     * Row index of the key matched by the last press frame; 255 means no key is held.
     */
    public int pressedIndex = 255;
    public int lastKey;

    /**
     * Indexed by byte offset+15 of a type-22 frame after clamping to 0..10, so byte 3 yields 200
     * and anything above 10 yields 1000.
     */
    public final int[] valueTable = {600, 100, 120, 200, 300, 400, 500, 600, 700, 800, 900, 1000};
    public final int channel;

    /**
     * Posted in onInit and removed in onRelease using this same instance, so it must not be
     * replaced between the two calls.
     */
    public Runnable timeSyncTask;

    public CanbusController11() {
        channel = 1;
        lastKey = 255;
        keyMap = new int[][]{new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 12}, new int[]{4, 13}, new int[]{5, 18}, new int[]{6, 26}, new int[]{7, -1}, new int[]{8, 32}, new int[]{9, 33}, new int[]{10, 2}, new int[]{11, 2}, new int[]{12, 5}, new int[]{13, 3}, new int[]{14, 4}, new int[]{57, 12}};
        // Sends the current local time to the MCU.
        this.timeSyncTask = new Runnable() {
            @Override
            public void run() {
                Time time = new Time(Time.getCurrentTimezone());
                time.setToNow();
                // Hour, minute and second from Time all fit in a signed byte, so the casts keep
                // their values.
                ToolkitDev.writeMcu(227, 3, -75, (byte) time.hour, (byte) time.minute, (byte) time.second);
            }
        };
    }


    @Override
    public void onInit() {
        // Balanced by removeTick in onRelease.
        this.prefs.addTick();

        this.settings.packages = new String[]{"com.valdetra.canbus"};
        this.settings.mode = 1;
        this.settings.option = 0;
        this.settings.enabled = 1;
        this.settings.extraFlag = 0;

        // Restoring the level here resends it to the MCU on every init, even when it is unchanged.
        int level = this.prefs.get(1, 0);
        applyLevel(level);
        CanbusFactory.postTask(this.timeSyncTask);
        // Listeners are added only when the bus is enabled, while onRelease removes them
        // unconditionally.
        if (CanBusState.isEnabled()) {
            CanbusFactory.postTask(TypeWC2_Data.mCarDisNormal);
            EventSound.NE_VOL_SRC.addNotify(TypeWC2_Data.mCarDisVolume, 0);
            EventSound.NE_MUTE_SRC.addNotify(TypeWC2_Data.mCarDisVolume, 0);
            EventRadio.NE_RADIO_FREQ.addNotify(TypeWC2_Data.mCarDisNormal, 1);
            EventRadio.NE_RADIO_BAND.addNotify(TypeWC2_Data.mCarDisNormal, 1);
        }
    }

    /**
     * Records the level in the static field, sends it to the MCU, then persists it only if it
     * differs from the stored value, so repeating a level causes no preference write.
     */
    public final void applyLevel(int level) {
        currentLevel = level;
        ToolkitDev.writeMcu(227, 2, -14, (byte) level, -1);
        int savedLevel = this.prefs.get(1, 0);
        int current = currentLevel;
        if (savedLevel != current) {
            this.prefs.putDelay(1, current);
        }
    }

   @Override
    public void cmd(int requestType, int[] ints, float[] floats, String[] strings) {
        // Request 101 with ints[0] == 3 sends the fixed value 6 on the same MCU command as
        // applyLevel, but leaves currentLevel and the stored preference unchanged.
        if (requestType == 101) {
            if (ints != null && ints.length > 0 && ints[0] == 3) {
                ToolkitDev.writeMcu(227, 2, -14, 6, -1);
            }
        } else if (requestType == 1005 && ints != null && ints.length > 0) {
            // Converts the caller's zero-based value to a level in 1..3, writing it back into the
            // caller's array; for example 0 becomes 1, 2 becomes 3, 5 becomes 6 and is clamped to
            // 3, and -3 becomes -2 and is clamped to 1.
            ++ints[0];
            if (ints[0] < 1) {
                ints[0] = 1;
            } else if (ints[0] > 3){
                ints[0] = 3;
            }
            this.applyLevel(ints[0]);
        }
    }

    @Override
    public void parseFrame(byte[] buffer, int offset, int length) {
        // The byte after the first selects the frame type, and unknown types are ignored; each
        // case reads fixed offsets, so the frame must be long enough for its type.
        switch (buffer[offset + 1]) {
            case -24:
                // The byte is treated as unsigned and reduced by one, so 1 becomes 0 and 0 becomes
                // -1.
                CanbusFactory.updateValue(1013, (buffer[offset + 3] & 255) - 1);
                return;
            case -16:
                // Everything after the two header bytes is decoded with the platform default
                // charset.
                CanbusFactory.updateText(new String(buffer, offset + 2, length - 2));
                return;
            case 17:
                byte keyByte = buffer[offset + 4];
                byte stateByte = buffer[offset + 5];
                // A press of raw key 12 toggles the canbus app: if it is already on top it is sent
                // to the back, otherwise it is opened; this happens even when the bus is disabled.
                if (keyByte == 12 && stateByte == 1) {
                    if (JumpPage.topApp().equals("com.valdetra.canbus")) {
                        JumpPage.bringFrontToBack();
                    } else {
                        JumpPage.canbus();
                    }
                }
                if (CanBusState.isEnabled()) {
                    byte key = buffer[offset + 4];
                    byte state = buffer[offset + 5];
                    this.lastKey = key & 255;

                    // Linear search over keyMap; when nothing matches, index ends equal to
                    // keyMap.length.
                    int index = 0;
                    while (index < this.keyMap.length) {
                        if (this.lastKey != this.keyMap[index][0]) {
                            index++;
                            continue;
                        }
                        if (this.lastKey != 0) {
                            this.pressedIndex = index;
                        }
                        break;
                    }
                    // State 0 is a release: it resends the key recorded at press time with flag 1,
                    // even if this frame's key matches nothing, then clears pressedIndex. For
                    // example, press key 5 sends (18, 0) and stores row 4; the following release
                    // sends (18, 1).
                    if ((state & 255) == 0) {
                        int pressed = this.pressedIndex;
                        // Guards against a release that arrives with no recorded press.
                        if (pressed < this.keyMap.length && pressed != 255) {
                            ControlHub.CanbusKeys.sendKey(this.keyMap[pressed][1], 1);
                        }
                        this.pressedIndex = 255;
                    } else if (index < this.keyMap.length) {
                        ControlHub.CanbusKeys.sendKey(this.keyMap[index][1], 0);
                    }
                    HandlerCanbus.HandguijNew(buffer[offset + 9], buffer[offset + 8], true, 5200);
                    return;
                }
                return;
            case 18:
                // reverseFlag swaps which of bits 7 and 6 feed values 1 and 2; for flags 0x80,
                // value 1 is 1 with the flag at 0 and value 2 is 1 otherwise.
                if (CanBusState.reverseFlag == 0) {
                    byte flags = buffer[offset + 4];
                    // Shifting a negative byte sign-extends it, but & 1 keeps only the target bit,
                    // so 0x80 still gives 1.
                    CanbusFactory.updateValue(1, (flags >> 7) & 1);
                    CanbusFactory.updateValue(2, (flags >> 6) & 1);
                } else {
                    byte flags = buffer[offset + 4];
                    CanbusFactory.updateValue(1, (flags >> 6) & 1);
                    CanbusFactory.updateValue(2, (flags >> 7) & 1);
                }
                byte bits = buffer[offset + 4];
                CanbusFactory.updateValue(3, (bits >> 5) & 1);
                CanbusFactory.updateValue(4, (bits >> 4) & 1);
                CanbusFactory.updateValue(5, (bits >> 3) & 1);
                CanbusFactory.updateValue(0, (bits >> 2) & 1);
                return;
            case 22:
                CanbusFactory.updateValue(98, buffer[offset + 2] & 255);
                // Fields are big-endian unsigned; bytes 0x01 and 0x2C give 300.
                CanbusFactory.updateValue(99, ((buffer[offset + 3] & 255) << 8) | (buffer[offset + 4] & 255));
                CanbusFactory.updateValue(100, ((buffer[offset + 5] & 255) << 8) | (buffer[offset + 6] & 255));
                CanbusFactory.updateValue(101, ((buffer[offset + 7] & 255) << 8) | (buffer[offset + 8] & 255));
                // A three-byte field; bytes 0x01, 0x00, 0x00 give 65536.
                CanbusFactory.updateValue(102, ((buffer[offset + 9] & 255) << 16) | ((buffer[offset + 10] & 255) << 8) | (buffer[offset + 11] & 255));
                CanbusFactory.updateValue(103, ((buffer[offset + 12] & 255) << 8) | (buffer[offset + 13] & 255));
                byte status = buffer[offset + 14];
                // The status byte holds three two-bit fields at bits 0-1, 2-3 and 4-5, and single
                // bits at 6 and 7.
                CanbusFactory.updateValue(104, (status & 3) & 255);
                CanbusFactory.updateValue(105, ((status >> 2) & 3) & 255);
                CanbusFactory.updateValue(106, ((status >> 4) & 3) & 255);
                CanbusFactory.updateValue(107, ((status >> 6) & 1) & 255);
                CanbusFactory.updateValue(108, ((status >> 7) & 1) & 255);
                // Masking makes the index 0..255 before the upper clamp to 10.
                int tableIndex = buffer[offset + 15] & 255;
                if (tableIndex < 0) {
                    tableIndex = 0;
                } else if (tableIndex > 10) {
                    tableIndex = 10;
                }
                CanbusFactory.updateValue(109, this.valueTable[tableIndex]);
                return;
            case 23:
                // Alternates 24-bit and 16-bit big-endian fields into values 110 to 115.
                CanbusFactory.updateValue(110, ((buffer[offset + 2] & 255) << 16) | ((buffer[offset + 3] & 255) << 8) | (buffer[offset + 4] & 255));
                CanbusFactory.updateValue(111, ((buffer[offset + 5] & 255) << 8) | (buffer[offset + 6] & 255));
                CanbusFactory.updateValue(112, ((buffer[offset + 7] & 255) << 16) | ((buffer[offset + 8] & 255) << 8) | (buffer[offset + 9] & 255));
                CanbusFactory.updateValue(113, ((buffer[offset + 10] & 255) << 8) | (buffer[offset + 11] & 255));
                CanbusFactory.updateValue(114, ((buffer[offset + 12] & 255) << 16) | ((buffer[offset + 13] & 255) << 8) | (buffer[offset + 14] & 255));
                CanbusFactory.updateValue(115, ((buffer[offset + 15] & 255) << 8) | (buffer[offset + 16] & 255));
                return;
            // The character label matches type byte 0x31.
            case '1':
                byte stateBits = buffer[offset + 2];
                byte autoBits = buffer[offset + 3];
                byte extraBits = buffer[offset + 4];
                CanbusFactory.updateValue(10, (stateBits >> 6) & 1);
                CanbusFactory.updateValue(13, (stateBits >> 3) & 1);
                CanbusFactory.updateValue(62, (stateBits >> 2) & 1);
                CanbusFactory.updateValue(11, (stateBits >> 0) & 1);
                // The ternary still yields only 0 or 1, like the other single-bit values.
                CanbusFactory.updateValue(12, ((autoBits >> 4) & 1) == 0 ? 0 : 1);
                CanbusFactory.updateValue(16, (extraBits >> 5) & 1);
                CanbusFactory.updateValue(65, (extraBits >> 4) & 1);
                int airUp;
                int airBody;
                int airFoot;
                // The mode byte sets three independent flags; for example 4 sets the first and
                // third, and any unlisted code clears all three.
                switch (buffer[offset + 6]) {
                    case 3:
                        airUp = 0;
                        airBody = 0;
                        airFoot = 1;
                        break;
                    case 4:
                        airUp = 1;
                        airBody = 0;
                        airFoot = 1;
                        break;
                    case 5:
                        airUp = 0;
                        airBody = 1;
                        airFoot = 1;
                        break;
                    case 6:
                        airUp = 0;
                        airBody = 1;
                        airFoot = 0;
                        break;
                    case 7:
                        airUp = 1;
                        airBody = 1;
                        airFoot = 0;
                        break;
                    case 10:
                        airUp = 1;
                        airBody = 1;
                        airFoot = 1;
                        break;
                    default:
                        airUp = 0;
                        airBody = 0;
                        airFoot = 0;
                        break;
                }
                CanbusFactory.updateValue(18, airUp);
                CanbusFactory.updateValue(19, airBody);
                CanbusFactory.updateValue(20, airFoot);
                // Masking keeps the byte non-negative, so only the upper bound of 7 needs
                // clamping.
                int fanLevel = buffer[offset + 7] & 255;
                if (fanLevel > 7) {
                    fanLevel = 7;
                }
                CanbusFactory.updateValue(21, fanLevel);
                // This system property swaps which of bytes 8 and 9 feeds values 27 and 28. Each
                // byte is published as -2 when it is 0xFE and as -3 when it is 0xFF; otherwise its
                // unsigned value is multiplied by 5, so 0x24 becomes 180.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    byte leftTemp = buffer[offset + 9];
                    if (leftTemp != -2) {
                        if (leftTemp != -1) {
                            CanbusFactory.updateValue(27, (buffer[offset + 9] & 255) * 5);
                        } else {
                            CanbusFactory.updateValue(27, -3);
                        }
                    } else {
                        CanbusFactory.updateValue(27, -2);
                    }
                    byte rightTemp = buffer[offset + 8];
                    if (rightTemp != -2) {
                        if (rightTemp != -1) {
                            CanbusFactory.updateValue(28, (buffer[offset + 8] & 255) * 5);
                        } else {
                            CanbusFactory.updateValue(28, -3);
                        }
                    } else {
                        CanbusFactory.updateValue(28, -2);
                    }
                } else {
                    byte leftTemp = buffer[offset + 8];
                    if (leftTemp != -2) {
                        if (leftTemp != -1) {
                            CanbusFactory.updateValue(27, (buffer[offset + 8] & 255) * 5);
                        } else {
                            CanbusFactory.updateValue(27, -3);
                        }
                    } else {
                        CanbusFactory.updateValue(27, -2);
                    }
                    byte rightTemp = buffer[offset + 9];
                    if (rightTemp != -2) {
                        if (rightTemp != -1) {
                            CanbusFactory.updateValue(28, (buffer[offset + 9] & 255) * 5);
                        } else {
                            CanbusFactory.updateValue(28, -3);
                        }
                    } else {
                        CanbusFactory.updateValue(28, -2);
                    }
                }
                return;
            case 'A':
                if (CanBusState.isEnabled()) {
                    // Bytes 2 to 5 feed the four rear sensors and bytes 6 to 9 the four front
                    // sensors, each passed through reloadReverse, so raw 2 becomes 3.
                    HandlerMain.radarRl(reloadReverse(buffer[offset + 2] & 255));
                    HandlerMain.radarRml(reloadReverse(buffer[offset + 3] & 255));
                    HandlerMain.radarRmr(reloadReverse(buffer[offset + 4] & 255));
                    HandlerMain.radarRr(reloadReverse(buffer[offset + 5] & 255));
                    HandlerMain.radarFl(reloadReverse(buffer[offset + 6] & 255));
                    HandlerMain.radarFml(reloadReverse(buffer[offset + 7] & 255));
                    HandlerMain.radarFmr(reloadReverse(buffer[offset + 8] & 255));
                    HandlerMain.radarFr(reloadReverse(buffer[offset + 9] & 255));
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void onRelease() {
        // Removal always runs, even when onInit skipped the event registrations because the bus
        // was disabled.
        this.prefs.removeTick();
        CanbusFactory.removeTask(this.timeSyncTask);
        CanbusFactory.removeTask(TypeWC2_Data.mCarDisNormal);
        EventSound.NE_VOL_SRC.removeNotify(TypeWC2_Data.mCarDisVolume);
        EventSound.NE_MUTE_SRC.removeNotify(TypeWC2_Data.mCarDisVolume);
        EventRadio.NE_RADIO_FREQ.removeNotify(TypeWC2_Data.mCarDisNormal);
        EventRadio.NE_RADIO_BAND.removeNotify(TypeWC2_Data.mCarDisNormal);
    }

    @Override
    public ModuleObject get(int requestType, int[] ints, float[] floats, String[] strings) {
        // No request types are answered; every call returns null.
        return null;
    }

    @Override
    public void register(IModuleCallback request, int slot, int mask) {
        // Only slots 0 to 116 are replayed to the new callback, and other slots are ignored
        // without error.
        if (slot >= 0 && slot < 117) {
            ModuleCallbackList.update(request, slot, CanBusState.slotValues[slot]);
        }
    }

    // Maps raw levels 1..4 to 0, 3, 6, 9; 0 and anything else map to 15.
    public static int reloadReverse(int value) {
        switch (value) {
            case 0:
                return 15;
            case 1:
                return 0;
            case 2:
                return 3;
            case 3:
                return 6;
            case 4:
                return 9;
            default:
                return 15;
        }
    }
}
