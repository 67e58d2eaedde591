/*
 * Turns climate, key, seat and knob frames, picked by their second byte, into parameter updates,
 * key events and seat, heat and vent settings. levelTable maps a key code to a key id. Frame types
 * 17 and 33 both search it, but each keeps its own remembered row (mappedIndex or pendingIndex),
 * so a press is stored and a later zero-flag frame releases it. Knob frames compare against the
 * last fan, temp and seat levels and emit one key event per step of difference; resetTask zeroes
 * those levels on channel-table events. onInit registers the time-sync and reset tasks only when
 * the bus is enabled, and onRelease removes them under the same check.
 */
package app.canbus;

import android.os.SystemProperties;
import app.canbus2.CanbusKeys;
import app.canbus2.TimeSync;
import app.ipc.CanbusMessages;
import app.radio2.AudioSettings;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.settings.ChannelTable;
import app.settings.MainControl;
import protocol.CanSender;

public class ClimateModule extends BaseModule {
    /**
     * Each row is {code, key id}. The search is linear and stops at the first match; an absent
     * code leaves the loop index equal to the table length.
     */
    public int[][] levelTable = {new int[]{129, 7}, new int[]{130, 8}, new int[]{131, 12}, new int[]{132, 13}, new int[]{133, 18}, new int[]{134, 26}, new int[]{139, 12}, new int[]{136, 3}, new int[]{137, 4}, new int[]{138, 2}, new int[]{160, 27}, new int[]{161, 28}, new int[]{197, 76}, new int[]{198, 1}, new int[]{199, 18}, new int[]{1, 0}, new int[]{2, 3}, new int[]{3, 4}, new int[]{22, 13}, new int[]{36, 2}, new int[]{40, 18}, new int[]{43, 5}, new int[]{47, 55}, new int[]{53, 1}, new int[]{54, 5}, new int[]{55, 16}, new int[]{56, 39}, new int[]{57, 1}, new int[]{71, 74}, new int[]{72, 75}, new int[]{73, 15}, new int[]{74, 38}, new int[]{75, 21}};
    /**
     * Row index of the last pressed code from frame type 33. The value 255 marks that no press is
     * pending.
     */
    public int pendingIndex;
    /**
     * Same role as pendingIndex, but for frame type 17.
     */
    public int mappedIndex;
    public int mode = 0;
    /**
     * Last knob value seen for knob 1. The next knob frame sends as many step keys as it differs
     * from this value.
     */
    public int fanLevel = 0;
    public int tempLevel = 0;
    public int seatLevel = 0;
    /**
     * Last key code from frame type 17, with bit 7 forced on.
     */
    public int rawValue;
    /**
     * Zeroes all three knob levels, so the next knob frame counts its steps from 0. It is
     * registered on ChannelTable.eventBus in onInit.
     */
    public Runnable resetTask = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            ClimateModule.this.fanLevel = 0;
            ClimateModule.this.tempLevel = 0;
            ClimateModule.this.seatLevel = 0;
        }
    };

    @Override // app.canbus.BaseModule
    public void onInit() {
        this.settings.packages = null;
        this.settings.flagE = 0;
        this.settings.flagF = 1;
        this.settings.flagG = 1;
        this.settings.flagO = 0;
        // The tasks are added only when the bus is enabled; onRelease removes them under the same
        // check.
        if (CanBusState.isEnabled()) {
            CanbusFactory.addToQueueJ(TimeSync.timeTask);
            AudioSettings.volumeBus.register(TimeSync.timeTask, 1);
            AudioSettings.balanceBus.register(TimeSync.timeTask, 1);
            ChannelTable.eventBus.register(this.resetTask, 1);
        }
        // This MCU message is sent whether or not the bus is enabled.
        CanSender.sendMcuData(227, 2, 36, 39, 9);
    }

    @Override // app.canbus.BaseModule
    public void sendValues(int what, int[] ints, float[] floats, String[] strings) {
    }

    @Override // app.canbus.BaseModule
    public void parseFrame(byte[] frame, int address, int size) {
        // Dispatch is on the second byte of the frame.
        switch (frame[address + 1]) {
            // -16 is byte 0xF0 read as a signed Java byte.
            case -16:
                CanbusFactory.setDisplayName(new String(frame, address + 2, size - 2));
                return;
            case 17:
                if (CanBusState.isEnabled()) {
                    byte flag = frame[address + 5];
                    // Key codes of this frame are looked up in the table's 0x80 range
                    this.rawValue = (frame[address + 4] & 255) | 128;
                    // Example: byte 4 = 0x01 gives 1 | 128 = 129, which matches row 0 and selects
                    // key id 7.
                    int i = 0;
                    while (i < this.levelTable.length) {
                        if (this.rawValue == this.levelTable[i][0]) {
                            if (this.rawValue != 0) {
                                this.mappedIndex = i;
                            }
                            break;
                        }
                        i++;
                    }
                    // A nonzero flag sends the row's key with 0 and returns, keeping mappedIndex
                    // for the release. If the code is unmatched, nothing is sent and the previous
                    // mappedIndex stays. A zero flag sends the remembered key with 1 and then sets
                    // 255, so a repeated release sends nothing.
                    if ((flag & 255) != 0) {
                        if (i < this.levelTable.length) {
                            CanbusKeys.sendKey(this.levelTable[i][1], 0);
                        }
                        return;
                    }
                    if (this.mappedIndex < this.levelTable.length && this.mappedIndex != 255) {
                        CanbusKeys.sendKey(this.levelTable[this.mappedIndex][1], 1);
                    }
                    this.mappedIndex = 255;
                }
                return;
            case 49:
                byte flagD = frame[address + 2];
                byte flagE = frame[address + 3];
                byte flagF = frame[address + 4];
                byte flagJ = frame[address + 6];
                byte flagK = frame[address + 7];
                CanbusFactory.sendParam(10, (flagD >> 6) & 1);
                CanbusFactory.sendParam(13, (flagD >> 3) & 1);
                CanbusFactory.sendParam(62, (flagD >> 2) & 1);
                // This is the two-bit field in bits 0-1, so it ranges over 0..3.
                CanbusFactory.sendParam(11, (flagD >> 0) & 3);
                // Param 12 gets the inverse of bit 4.
                CanbusFactory.sendParam(12, ((flagE >> 4) & 1) == 1 ? 0 : 1);
                CanbusFactory.sendParam(65, (flagF >> 4) & 1);
                int param15 = 0;
                int param18 = 0;
                int param20 = 0;
                int param19 = 0;
                int param49 = 0;
                // Each listed value of byte 6 sets a fixed combination of the five flags; for
                // example, 14 sets params 18, 20 and 19. Any unlisted value, such as 4, sends all
                // five as 0.
                switch (flagJ) {
                    case 1:
                        param49 = 1;
                        break;
                    case 2:
                        param15 = 1;
                        break;
                    case 3:
                        param20 = 1;
                        break;
                    case 5:
                        param20 = 1;
                        param19 = 1;
                        break;
                    case 6:
                        param19 = 1;
                        break;
                    case 11:
                        param18 = 1;
                        break;
                    case 12:
                        param18 = 1;
                        param20 = 1;
                        break;
                    case 13:
                        param18 = 1;
                        param19 = 1;
                        break;
                    case 14:
                        param18 = 1;
                        param20 = 1;
                        param19 = 1;
                        break;
                    default:
                        break;
                }
                CanbusFactory.sendParam(15, param15);
                CanbusFactory.sendParam(18, param18);
                CanbusFactory.sendParam(20, param20);
                CanbusFactory.sendParam(19, param19);
                CanbusFactory.sendParam(49, param49);
                // The byte is sent signed, so values above 127 arrive negative.
                CanbusFactory.sendParam(21, flagK);
                byte bCoolingWaterTemp = frame[address + 9];
                byte bInletWaterTemp = frame[address + 8];
                // A boolean system property swaps which byte feeds param 27 and which feeds param
                // 28. For each byte, 254 maps to -2, 255 maps to -3, and any other value is
                // multiplied by 5; for example, 0x10 = 16 gives 80.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    if ((bCoolingWaterTemp & 255) == 254) {
                        CanbusFactory.sendParam(27, -2);
                    } else if ((bCoolingWaterTemp & 255) != 255) {
                        CanbusFactory.sendParam(27, (bCoolingWaterTemp & 255) * 5);
                    } else {
                        CanbusFactory.sendParam(27, -3);
                    }
                    if ((bInletWaterTemp & 255) == 254) {
                        CanbusFactory.sendParam(28, -2);
                    } else if ((bInletWaterTemp & 255) != 255) {
                        CanbusFactory.sendParam(28, (bInletWaterTemp & 255) * 5);
                    } else {
                        CanbusFactory.sendParam(28, -3);
                    }
                } else {
                    if ((bInletWaterTemp & 255) == 254) {
                        CanbusFactory.sendParam(27, -2);
                    } else if ((bInletWaterTemp & 255) != 255) {
                        CanbusFactory.sendParam(27, (bInletWaterTemp & 255) * 5);
                    } else {
                        CanbusFactory.sendParam(27, -3);
                    }
                    if ((bCoolingWaterTemp & 255) == 254) {
                        CanbusFactory.sendParam(28, -2);
                    } else if ((bCoolingWaterTemp & 255) != 255) {
                        CanbusFactory.sendParam(28, (bCoolingWaterTemp & 255) * 5);
                    } else {
                        CanbusFactory.sendParam(28, -3);
                    }
                }
                if (CanBusState.isEnabled()) {
                    // A byte 13 of 0 sets the limit to 0; any other value gives byte * 5 + 600, so
                    // 20 gives 700.
                    if ((frame[address + 13] & 255) == 0) {
                        MainControl.setTempLimit(0);
                        return;
                    } else {
                        MainControl.setTempLimit(((frame[address + 13] & 255) * 5) + 600);
                        return;
                    }
                }
                return;
            case 65:
                if (CanBusState.isEnabled()) {
                    // Each of the eight bytes passes through mapLevelCode before it reaches its
                    // MainControl setter.
                    MainControl.setLeftSeat(mapLevelCode(frame[address + 2] & 255));
                    MainControl.setRightSeat(mapLevelCode(frame[address + 3] & 255));
                    MainControl.setRearLeftSeat(mapLevelCode(frame[address + 4] & 255));
                    MainControl.setRearRightSeat(mapLevelCode(frame[address + 5] & 255));
                    MainControl.setLeftHeat(mapLevelCode(frame[address + 6] & 255));
                    MainControl.setRightHeat(mapLevelCode(frame[address + 7] & 255));
                    MainControl.setLeftVent(mapLevelCode(frame[address + 8] & 255));
                    MainControl.setRightVent(mapLevelCode(frame[address + 9] & 255));
                }
                return;
            case 33:
                if (CanBusState.isEnabled()) {
                    // Uses the same press and release scheme as type 17. Here the code comes from
                    // byte 2 without bit 7 forced, the flag comes from byte 3, and the row is
                    // tracked in pendingIndex.
                    this.mode = frame[address + 2] & 255;
                    byte flag2 = frame[address + 3];
                    int i2 = 0;
                    while (i2 < this.levelTable.length) {
                        if (this.mode == this.levelTable[i2][0]) {
                            if (this.mode != 0) {
                                this.pendingIndex = i2;
                            }
                            break;
                        }
                        i2++;
                    }
                    if ((flag2 & 255) != 0) {
                        if (i2 < this.levelTable.length) {
                            CanbusKeys.sendKey(this.levelTable[i2][1], 0);
                        }
                        return;
                    }
                    if (this.pendingIndex < this.levelTable.length && this.pendingIndex != 255) {
                        CanbusKeys.sendKey(this.levelTable[this.pendingIndex][1], 1);
                    }
                    this.pendingIndex = 255;
                }
                return;
            case 34:
                if (CanBusState.isEnabled()) {
                    byte knob = frame[address + 2];
                    byte value = frame[address + 3];
                    // Each knob sends the difference as that many key events with 0, then one with
                    // 1, and stores the new value. Example: fanLevel 2 and value 5 give three
                    // sendKey(7, 0) calls, then sendKey(7, 1). The value is a signed byte, so 128
                    // and above compare as negative.
                    switch (knob) {
                        case 1:
                            if (value != this.fanLevel) {
                                if (value > this.fanLevel) {
                                    for (int i3 = 0; i3 < value - this.fanLevel; i3++) {
                                        CanbusKeys.sendKey(7, 0);
                                    }
                                    CanbusKeys.sendKey(7, 1);
                                } else if (value < this.fanLevel) {
                                    for (int i4 = 0; i4 < this.fanLevel - value; i4++) {
                                        CanbusKeys.sendKey(8, 0);
                                    }
                                    CanbusKeys.sendKey(8, 1);
                                }
                                this.fanLevel = value;
                                return;
                            }
                            return;
                        case 2:
                            if (value != this.tempLevel) {
                                if (value > this.tempLevel) {
                                    for (int i5 = 0; i5 < value - this.tempLevel; i5++) {
                                        CanbusKeys.sendKey(31, 0);
                                    }
                                    CanbusKeys.sendKey(31, 1);
                                } else if (value < this.tempLevel) {
                                    for (int i6 = 0; i6 < this.tempLevel - value; i6++) {
                                        CanbusKeys.sendKey(30, 0);
                                    }
                                    CanbusKeys.sendKey(30, 1);
                                }
                                this.tempLevel = value;
                                return;
                            }
                            return;
                        case 3:
                            if (value != this.seatLevel) {
                                if (value > this.seatLevel) {
                                    for (int i7 = 0; i7 < value - this.seatLevel; i7++) {
                                        CanbusKeys.sendKey(4, 0);
                                    }
                                    CanbusKeys.sendKey(4, 1);
                                } else if (value < this.seatLevel) {
                                    for (int i8 = 0; i8 < this.seatLevel - value; i8++) {
                                        CanbusKeys.sendKey(3, 0);
                                    }
                                    CanbusKeys.sendKey(3, 1);
                                }
                                this.seatLevel = value;
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                }
                return;
            default:
                return;
        }
    }

    @Override // app.canbus.BaseModule
    public void onRelease() {
        // Removal uses the same enabled check as onInit, so it undoes only what onInit added.
        if (CanBusState.isEnabled()) {
            CanbusFactory.removeFromQueueJ(TimeSync.timeTask);
            AudioSettings.volumeBus.unregister(TimeSync.timeTask);
            AudioSettings.balanceBus.unregister(TimeSync.timeTask);
            ChannelTable.eventBus.unregister(this.resetTask);
        }
    }

    @Override // app.canbus.BaseModule
    public void registerCallbackWithMask(Request cb, int module, int mask) {
        // Modules outside 0..97 get no reply.
        if (module >= 0 && module < 98) {
            CanbusMessages.sendInts(cb, module, CanBusState.slotValues[module]);
        }
    }

    /**
     * Maps 1 to 0, 2 to 6 and 3 to 9. The code 0 and any other input map to 15.
     */
    public static int mapLevelCode(int i) {
        switch (i) {
            case 1:
                return 0;
            case 2:
                return 6;
            case 3:
                return 9;
            case 0:
            default:
                return 15;
        }
    }

    @Override // app.canbus.BaseModule
    public ModuleData queryState(int what, int[] ints, float[] floats, String[] strings) {
        return null;
    }
}
