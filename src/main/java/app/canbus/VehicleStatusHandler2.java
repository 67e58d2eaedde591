/*
 * Decodes several status frames and republishes their bit fields and bytes as numbered parameters
 * through CanbusFactory, while cmd sends two-value commands to the MCU. parseFrame switches on the
 * first byte of each frame and reads payload from offset+2 onward. onInit hooks
 * CommandPackets.repeatStartTask to the ACC-on event and onRelease removes it along with
 * repeatTask. register answers callbacks from CanBusState.slotValues, and get returns nothing.
 */
package app.canbus;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.DataCanbus;
import android.os.SystemProperties;

import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.EventMain;
import module.main.HandlerMain;
import util.ModuleCallbackList;
import dev.ToolkitDev;

public class VehicleStatusHandler2 extends BaseModule {

    @Override
    public void onInit() {
        // Each ACC-on event runs CommandPackets.repeatStartTask until onRelease removes it.
        EventMain.NE_ACC_ON.addNotify(CommandPackets.repeatStartTask, 1);
        this.settings.packages = new String[] { "com.valdetra.canbus" };
        this.settings.showOnStart = 1;
        this.settings.allowBackground = 1;
        this.settings.keepAlive = 1;
        this.settings.enabled = 1;
        this.settings.delayed = 0;
        this.settings.hidden = 0;
    }

    @Override
    public void cmd(int cmd, int[] iValues, float[] fValues, String[] sValues) {
        // Commands 0 and 1 send iValues[0] and iValues[1] to the MCU under different opcodes;
        // other commands do nothing.
        if (cmd != 0) {
            if (cmd == 1) {
                ToolkitDev.writeMcu(0xe3, 0x75, 2, iValues[0], iValues[1]);
            }
        } else {
            ToolkitDev.writeMcu(0xe3, -32, 2, iValues[0], iValues[1]);
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        int offset2 = offset;
        switch (data[offset]) {
            case 36:
                byte doorBits = data[offset2 + 2];
                // The order of the first two bits depends on the configured side layout
                if (DataCanbus.sDriverOnRight == 0) {
                    CanbusFactory.sendParam(1, (doorBits >> 6) & 1);
                    CanbusFactory.sendParam(2, (doorBits >> 7) & 1);
                } else {
                    CanbusFactory.sendParam(1, (doorBits >> 7) & 1);
                    CanbusFactory.sendParam(2, (doorBits >> 6) & 1);
                }
                // Bits 4, 5 and 3 map to parameters 3, 4 and 5 regardless of layout.
                CanbusFactory.sendParam(3, (doorBits >> 4) & 1);
                CanbusFactory.sendParam(4, (doorBits >> 5) & 1);
                CanbusFactory.sendParam(5, (doorBits >> 3) & 1);
                return;
            case 39:
                // Masked to 0 to 255, so bytes above 127 are not negative.
                CanbusFactory.sendParam(98, data[offset2 + 2] & 0xFF);
                return;
            case 40:
                int[] iArr2 = new int[1];
                iArr2[0] = (data[offset2 + 2] >> 7) & 1;
                CanbusFactory.sendParam(10, iArr2);
                // Bits 7, 6, 5, 4, 2 and 1 go to parameters 10, 11, 12, 13, 53 and 15; bits 3 and
                // 0 are not published.
                CanbusFactory.sendParam(11, (data[offset2 + 2] >> 6) & 1);
                CanbusFactory.sendParam(12, (data[offset2 + 2] >> 5) & 1);
                CanbusFactory.sendParam(13, (data[offset2 + 2] >> 4) & 1);
                CanbusFactory.sendParam(53, (data[offset2 + 2] >> 2) & 1);
                CanbusFactory.sendParam(15, (data[offset2 + 2] >> 1) & 1);
                int modeA = 0;
                int modeB = 0;
                int modeC = 0;
                // The high nibble of byte 3 selects mode flags: 1 sets B, 2 sets B and C, 3 sets
                // C, 4 sets A and C, any other value none.
                switch ((data[offset2 + 3] >> 4) & 15) {
                    case 1:
                        modeB = 1;
                        break;
                    case 2:
                        modeB = 1;
                        modeC = 1;
                        break;
                    case 3:
                        modeC = 1;
                        break;
                    case 4:
                        modeA = 1;
                        modeC = 1;
                        break;
                }
                CanbusFactory.sendParam(18, modeA);
                CanbusFactory.sendParam(19, modeB);
                CanbusFactory.sendParam(20, modeC);
                CanbusFactory.sendParam(21, (data[offset2 + 3] >> 0) & 15);
                // 0 and 30 are replaced by the markers -2 and -3; other values pass unchanged.
                if ((data[offset2 + 4] & 255) == 0) {
                    CanbusFactory.sendParam(27, -2);
                } else if ((data[offset2 + 4] & 255) == 30) {
                    CanbusFactory.sendParam(27, -3);
                } else {
                    CanbusFactory.sendParam(27, data[offset2 + 4] & 255);
                }
                int pos = data[offset2 + 5] & 255;
                // 0, 254 and 255 publish 0; others map linearly, e.g. 100 gives 100*5+600 = 1100.
                if (pos == 0 || pos == 255 || pos == 254) {
                    HandlerMain.tempOut(0);
                    return;
                } else {
                    HandlerMain.tempOut((pos * 5) + 600);
                    return;
                }
            case 41:
                // Bytes 2 and 3 are passed unsigned to the signed 16-bit steering converter.
                CanbusFactory.sendSteerAngleSigned16(data[offset2 + 2] & 255, data[offset2 + 3] & 255, false, 7799);
                return;
            case 125:
                int i = data[offset2 + 2] & 255;
                // Sub-type 1 carries bits 3 and 4 of byte 3; sub-type 3 carries a 16-bit value;
                // other sub-types are ignored.
                if (i != 1) {
                    if (i == 3) {
                        // Little-endian: byte 4 is the high byte and byte 3 the low, e.g. 0x10,
                        // 0x27 gives 10000, divided by 100 to 100.
                        int value = (data[offset2 + 4] << 8) & 65280;
                        int real = ((data[offset2 + 3] & 255) | value) / 100;
                        CanbusFactory.sendParam(1031, real);
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{1, real}, (float[]) null, (String[]) null);
                        return;
                    }
                    return;
                } else if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                    CommandPackets.updateLightTimers((data[offset2 + 3] >> 3) & 1, (data[offset2 + 3] >> 4) & 1, 0);
                    return;
                } else {
                    CommandPackets.applyLightStates((data[offset2 + 3] >> 3) & 1, (data[offset2 + 3] >> 4) & 1, 0);
                    return;
                }
            default:
                return;
        }
    }

    @Override
    public void onRelease() {
        // Mirrors onInit so repeatStartTask stays registered no longer than the module; repeatTask
        // is also removed from HandlerAnalysis.
        EventMain.NE_ACC_ON.removeNotify(CommandPackets.repeatStartTask);
        HandlerAnalysis.remove1STick(CommandPackets.repeatTask);
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Only codes 0..98 are answered. Other codes are ignored.
        if (updateCode >= 0 && updateCode < 99) {
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }

    @Override
    public ModuleObject get(int cmd, int[] iValues, float[] fValues, String[] sValues) {
        // Returns null for every query.
        return null;
    }
}
