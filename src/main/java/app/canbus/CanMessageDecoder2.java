/*
 * Turns raw frames from the car bus into parameter updates, key events, light-timer and callback
 * updates, and sends one kind of command back to the MCU. parseFrame picks a decoder by the first
 * byte at offset, and each decoder reads its payload from offset + 2. The key decoder keeps
 * currentValue and selectedIndex between calls, so a press frame and its later release frame
 * resolve to the same output id. onInit subscribes to the ACC-on event and fills in the module
 * settings; onRelease removes that subscription and the related tick.
 */
package app.canbus;

import app.canbus2.CommandPackets;

import module.main.HandlerMain;

import module.canbus.analysis.HandlerAnalysis;

import module.canbus.DataCanbus;

import dev.ToolkitDev;
import android.os.SystemProperties;
import app.canbus.CanCommands;
import module.canbus.analysis.Type1Xp1Data;
import util.ModuleCallbackList;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import module.main.EventMain;

public class CanMessageDecoder2 extends BaseModule {
    /**
     * Last key code read from a type 1 frame; the table lookup compares against this field, not a
     * local.
     */
    public int currentValue = 0;
    // pairs of {key code from the car, output id}
    public int[][] KeyCanKeyTable = {new int[]{1, 7}, new int[]{2, 8}, new int[]{6, 12}, new int[]{7, 2}, new int[]{9, 18}, new int[]{10, 26}, new int[]{11, 3}, new int[]{12, 4}, new int[]{18, 13}};
    /**
     * Table row of the last pressed key, or 255 when no press is pending; 255 is beyond the table,
     * so it can never be a valid row.
     */
    public int selectedIndex = 255;

    @Override // app.canbus.BaseModule
    public void onInit() {
        // Registers Type1Xp1Data.mAccOnOff on the ACC-on event; onRelease removes the same object,
        // so the two calls must stay paired.
        EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
        ModuleConfig moduleConfig = this.settings;
        moduleConfig.packageNames = new String[]{"com.valdetra.canbus"};
        moduleConfig.autoStart = 1;
        moduleConfig.keepAlive = 1;
        moduleConfig.showUi = 1;
        moduleConfig.debugMode = 0;
        moduleConfig.silentMode = 0;
    }

    @Override // app.canbus.BaseModule
    public void cmd(int type, int[] ints, float[] floats, String[] strings) {
        // Only type 0 is handled and other types are ignored; ints must hold at least two values,
        // which follow the fixed 227, 130, 2 prefix in the MCU write.
        if (type == 0) {
            ToolkitDev.writeMcu(227, 130, 2, ints[0], ints[1]);
        }
    }

    @Override // app.canbus.BaseModule
    public ModuleObject get(int type, int[] ints, float[] floats, String[] strings) {
        // Always returns null, whatever the type.
        return null;
    }

    @Override // app.canbus.BaseModule
    public void register(IModuleCallback bus, int index, int value) {
        // Indexes outside 0 to 114 are ignored; a valid index pushes the stored DATA value to the
        // caller right away.
        if (index >= 0 && index < 115) {
            ModuleCallbackList.update(bus, index, DataCanbus.DATA[index]);
        }
    }

    @Override // app.canbus.BaseModule
    public void parseFrame(byte[] data, int offset, int length) {
        byte frameType = data[offset];
        switch (frameType) {
            case 1:
                // Byte offset + 2 is the key code and byte offset + 3 is the press state: 1 is a
                // press, 0 is a release, and any other value sends nothing.
                int stateValue = data[offset + 2] & 255;
                int angle = data[offset + 3] & 255;
                this.currentValue = stateValue;
                // If the key is not found, i ends equal to KeyCanKeyTable.length. The bound checks
                // below depend on that.
                int i = 0;
                while (true) {
                    if (i < this.KeyCanKeyTable.length) {
                        if (this.currentValue != this.KeyCanKeyTable[i][0]) {
                            i++;
                        } else {
                            if (this.currentValue != 0) {
                                this.selectedIndex = i;
                            }
                            break;
                        }
                    } else {
                        break;
                    }
                }
                // Example: key code 9 matches row 4, so selectedIndex becomes 4 and a press sends
                // keyEvent(18, 0); a later release frame sends keyEvent(18, 1) and resets
                // selectedIndex.
                if (angle == 1) {
                    if (i < this.KeyCanKeyTable.length) {
                        HandlerAnalysis.keyEvent(this.KeyCanKeyTable[i][1], 0);
                    }
                    break;
                } else if (angle == 0) {
                    // The release uses selectedIndex, not i, because a release frame may carry key
                    // 0, which matches no table entry. selectedIndex starts at 255, so a release
                    // before any press sends nothing.
                    if (this.selectedIndex < this.KeyCanKeyTable.length && this.selectedIndex != 255) {
                        HandlerAnalysis.keyEvent(this.KeyCanKeyTable[this.selectedIndex][1], 1);
                    }
                    this.selectedIndex = 255;
                    break;
                }
                break;
            case 3:
                CanbusFactory.sendParams(10, new int[]{(data[offset + 2] >> 7) & 1});
                CanbusFactory.sendParam(11, (data[offset + 2] >> 6) & 1);
                CanbusFactory.sendParam(12, (data[offset + 2] >> 5) & 1);
                CanbusFactory.sendParam(16, (data[offset + 2] >> 4) & 1);
                CanbusFactory.sendParam(54, (data[offset + 2] >> 3) & 1);
                // Bit 4 of byte offset + 3 becomes bit 3 of the result, and the low three bits of
                // byte offset + 2 fill bits 0 to 2; for example bytes 0x05 and 0x10 give 8 | 5 =
                // 13.
                CanbusFactory.sendParams(21, new int[]{((data[offset + 3] >> 1) & 8) | ((data[offset + 2] >> 0) & 7)});
                CanbusFactory.sendParam(14, (data[offset + 3] >> 5) & 1);
                int APA = 0;
                int ForwarderFront = 0;
                int ForwarderRear = 0;
                int extractAirMode = 0;
                int recir = 0;
                // The low nibble of byte offset + 3 sets at most three of the five flags; values 0
                // and 10 to 15 leave all of them 0, so each one is still sent, as 0.
                switch (data[offset + 3] & 15) {
                    case 1:
                        extractAirMode = 1;
                        break;
                    case 2:
                        APA = 1;
                        break;
                    case 3:
                        recir = 1;
                        break;
                    case 4:
                        ForwarderFront = 1;
                        recir = 1;
                        break;
                    case 5:
                        ForwarderFront = 1;
                        break;
                    case 6:
                        ForwarderRear = 1;
                        ForwarderFront = 1;
                        break;
                    case 7:
                        ForwarderRear = 1;
                        break;
                    case 8:
                        ForwarderRear = 1;
                        recir = 1;
                        break;
                    case 9:
                        ForwarderRear = 1;
                        ForwarderFront = 1;
                        recir = 1;
                        break;
                }
                CanbusFactory.sendParam(65, APA);
                CanbusFactory.sendParam(18, ForwarderRear);
                CanbusFactory.sendParam(19, ForwarderFront);
                CanbusFactory.sendParam(20, recir);
                CanbusFactory.sendParam(49, extractAirMode);
                // When this system property is true, the bytes at offset + 4 and offset + 5 go to
                // the opposite parameter ids 28 and 27; the 0 to -2 and 30 to -3 mapping is the
                // same in both branches.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    if ((data[offset + 4] & 255) == 0) {
                        CanbusFactory.sendParam(28, -2);
                    } else if ((data[offset + 4] & 255) == 30) {
                        CanbusFactory.sendParam(28, -3);
                    } else {
                        CanbusFactory.sendParam(28, data[offset + 4] & 255);
                    }
                    if ((data[offset + 5] & 255) == 0) {
                        CanbusFactory.sendParam(27, -2);
                    } else if ((data[offset + 5] & 255) == 30) {
                        CanbusFactory.sendParam(27, -3);
                    } else {
                        CanbusFactory.sendParam(27, data[offset + 5] & 255);
                    }
                } else {
                    if ((data[offset + 4] & 255) == 0) {
                        CanbusFactory.sendParam(27, -2);
                    } else if ((data[offset + 4] & 255) == 30) {
                        CanbusFactory.sendParam(27, -3);
                    } else {
                        CanbusFactory.sendParam(27, data[offset + 4] & 255);
                    }
                    if ((data[offset + 5] & 255) == 0) {
                        CanbusFactory.sendParam(28, -2);
                    } else if ((data[offset + 5] & 255) == 30) {
                        CanbusFactory.sendParam(28, -3);
                    } else {
                        CanbusFactory.sendParam(28, data[offset + 5] & 255);
                    }
                }
                CanbusFactory.sendParams(29, new int[]{(data[offset + 6] >> 4) & 15});
                CanbusFactory.sendParam(30, (data[offset + 6] >> 0) & 15);
                // The byte stays signed, so negative readings work: -5 gives 950, and 25 gives
                // 1250.
                HandlerMain.tempOut((data[offset + 7] * 10) + 1000);
                CanbusFactory.sendParams(13, new int[]{(data[offset + 8] >> 1) & 1});
                CanbusFactory.sendParam(33, (data[offset + 8] >> 0) & 1);
                break;
            case 36:
                // When sDriverOnRight is nonzero, bits 6 and 7 swap places, so parameters 1 and 2
                // trade sources.
                CanbusFactory.sendParam(1, DataCanbus.sDriverOnRight == 0 ? (data[offset + 2] >> 6) & 1 : (data[offset + 2] >> 7) & 1);
                CanbusFactory.sendParam(2, DataCanbus.sDriverOnRight == 0 ? (data[offset + 2] >> 7) & 1 : (data[offset + 2] >> 6) & 1);
                CanbusFactory.sendParam(3, (data[offset + 2] >> 4) & 1);
                CanbusFactory.sendParam(4, (data[offset + 2] >> 5) & 1);
                CanbusFactory.sendParam(5, (data[offset + 2] >> 3) & 1);
                break;
            case 48:
                // The text runs from offset + 2 to the end of the frame, so length counts from
                // offset and must be at least 2; the bytes are decoded with the platform default
                // charset.
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                break;
            case 51:
                // Two bytes are joined big-endian into an unsigned 16-bit value; the mask drops
                // sign bits from the high byte, so 0x01 and 0x2C give 300.
                CanbusFactory.sendParam(98, ((data[offset + 3] << 8) & 65280) | (data[offset + 4] & 255));
                CanbusFactory.sendParam(99, ((data[offset + 5] << 8) & 65280) | (data[offset + 6] & 255));
                // Takes bits 4 and 5 of byte offset + 7 as a value from 0 to 3, and parameter 101
                // then takes bit 7 of the same byte.
                CanbusFactory.sendParams(100, new int[]{3 & (data[offset + 7] >> 4)});
                CanbusFactory.sendParam(101, (data[offset + 7] >> 7) & 1);
                CanbusFactory.sendParam(102, data[offset + 8] & 255);
                break;
            case 56:
                // Bytes offset + 2 to offset + 5 go to ids 107 to 110, and offset + 6 to offset +
                // 9 go to ids 103 to 106, so the id order differs from the byte order.
                CanbusFactory.sendParam(107, data[offset + 2] & 255);
                CanbusFactory.sendParam(108, data[offset + 3] & 255);
                CanbusFactory.sendParam(109, data[offset + 4] & 255);
                CanbusFactory.sendParam(110, data[offset + 5] & 255);
                CanbusFactory.sendParam(103, data[offset + 6] & 255);
                CanbusFactory.sendParam(104, data[offset + 7] & 255);
                CanbusFactory.sendParam(105, data[offset + 8] & 255);
                CanbusFactory.sendParam(106, data[offset + 9] & 255);
                break;
            case 57:
                CanbusFactory.sendParam(111, data[offset + 2] & 255);
                CanbusFactory.sendParam(112, data[offset + 3] & 255);
                CanbusFactory.sendParam(113, data[offset + 4] & 255);
                CanbusFactory.sendParam(114, data[offset + 5] & 255);
                break;
            case 125:
                // Only subtype 1 is decoded; other subtypes return, which ends the call just as a
                // break would, since nothing follows the switch.
                if ((data[offset + 2] & 255) == 1) {
                    // Passes bits 3 and 4 of byte offset + 3 on, then sends the whole byte under
                    // code 11 to the shared callback list as event 1049.
                    CommandPackets.updateLightTimers((data[offset + 3] >> 3) & 1, (data[offset + 3] >> 4) & 1, 0);
                    ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{11, data[offset + 3] & 255}, null, null);
                    break;
                } else {
                    return;
                }
        }
    }

    @Override // app.canbus.BaseModule
    public void onRelease() {
        // Undoes onInit's subscription and also removes the ACC-on tick entry held in
        // HandlerAnalysis.
        EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
        HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
    }
}
