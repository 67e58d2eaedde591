/*
 * Decodes incoming CAN frames by their first byte and forwards bit fields and values to
 * CanbusFactory parameter ids, widget callbacks and light handlers. It also sends two-value MCU
 * commands and replays cached slot values to new callbacks. onInit registers a repeating start
 * task on the event bus and onRelease removes it, so the two must be called as a pair.
 */
package app.canbus;

import android.os.SystemProperties;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.settings.ChannelTable;
import app.util.ModuleCallbackList;
import protocol.SerialDeviceSetup;

public class CarCanbusProtocol extends BaseModule {

    @Override
    public void onInit() {
        ChannelTable.eventBus.add(CommandPackets.repeatStartTask, 1);
        settings.packageNames = new String[]{"com.valdetra.canbus"};
        settings.mode = 1;
        settings.priority = 1;
        settings.timeout = 0;
        settings.enabled = 1;
        settings.restricted = 0;
        settings.debugMode = 0;
        int i = CanBusState.lastSource;
        // Disables the module when the last recorded source equals either of these two values; any
        // other source keeps enabled at 1.
        if (i == 11665862 || i == 11731398)   settings.enabled = 0;
    }

    @Override
    public void sendValues(int i, int[] iArr, float[] fArr, String[] strArr) {
        if (i != 0) {
            // Only i values 0 and 1 send anything, and they differ only in the second argument.
            // iArr must hold at least two entries.
            if (i == 1)  SerialDeviceSetup.sendMcuData(227, 117, 2, iArr[0], iArr[1]);
        } else  SerialDeviceSetup.sendMcuData(227, -32, 2, iArr[0], iArr[1]);
    }

    @Override
    public void parseFrame(byte[] bArr, int i, int i2) {
        // The first byte selects the frame type, and payload fields are read from offset i+2
        // onward.
        byte b = bArr[i];
        if (b != 36) {
            // Type 48 frames pass i2-2 bytes starting at i+2 to setDisplayName as text, so i2 must
            // be at least 2.
            if (b != 48) {
                if (b != 125) {
                    switch (b) { case 39:
                            CanbusFactory.sendParam(98, bArr[i + 2] & 255);
                            CanbusFactory.sendParam(99, bArr[i + 3] & 255);
                            CanbusFactory.sendParam(100, bArr[i + 4] & 255);
                            CanbusFactory.sendParam(101, bArr[i + 5] & 255);
                            // Masking after the shift cancels the sign extension of the byte. For
                            // example 0xC5 gives bit7=1, bit6=1, bits5-4=0 and low nibble 5, and
                            // param 106 gets 197.
                            CanbusFactory.sendParam(102, new int[]{bArr[i + 6] >> 7 & 1});
                            CanbusFactory.sendParam(103, bArr[i + 6] >> 6 & 1);
                            CanbusFactory.sendParam(104,  bArr[i + 6] >> 4 & 3);
                            CanbusFactory.sendParam(105,  bArr[i + 6] >> 0 & 15);
                            CanbusFactory.sendParam(106, bArr[i + 6] & 255);
                            break;
                        case 40:
                            CanbusFactory.sendParam(10, new int[]{bArr[i + 2] >> 7 & 1});
                            CanbusFactory.sendParam(11,  bArr[i + 2] >> 6 & 1);
                            CanbusFactory.sendParam(12,  bArr[i + 2] >> 5 & 1);
                            CanbusFactory.sendParam(53,  bArr[i + 2] >> 4 & 1);
                            CanbusFactory.sendParam(15,  bArr[i + 2] >> 1 & 1);
                            // The high nibble of byte 3 picks one of five fixed triples for params
                            // 18, 19 and 20. Values 0 and 6 to 15 give all zeros. For example 0x4A
                            // gives nibble 4, so the triple is 1,0,1, and param 21 gets 10.
                            int i3 = bArr[i + 3] >> 4 & 15;
                            if (i3 == 1) {
                                CanbusFactory.sendParam(18, 0);  CanbusFactory.sendParam(19, 1);  CanbusFactory.sendParam(20, 0);
                            } else if (i3 == 2) {
                                CanbusFactory.sendParam(18, 0);  CanbusFactory.sendParam(19, 1);  CanbusFactory.sendParam(20, 1);
                            } else if (i3 == 3) {
                                CanbusFactory.sendParam(18, 0);  CanbusFactory.sendParam(19, 0);  CanbusFactory.sendParam(20, 1);
                            } else if (i3 == 4) {
                                CanbusFactory.sendParam(18, 1);  CanbusFactory.sendParam(19, 0);  CanbusFactory.sendParam(20, 1);
                            } else if (i3 == 5) {
                                CanbusFactory.sendParam(18, 1);  CanbusFactory.sendParam(19, 0);  CanbusFactory.sendParam(20, 0);
                            } else {
                                CanbusFactory.sendParam(18, 0);  CanbusFactory.sendParam(19, 0);  CanbusFactory.sendParam(20, 0);
                            }
                            CanbusFactory.sendParam(21, bArr[i + 3] >> 0 & 15);
                            int i4 = bArr[i + 4] & 255;
                            // Raw 0 is sent as -2 and 15 as -3. Every other byte value is passed
                            // through unchanged.
                            if (i4 == 0)  CanbusFactory.sendParam(27, -2);  else if (i4 != 15)  CanbusFactory.sendParam(27, bArr[i + 4] & 255);  else  CanbusFactory.sendParam(27, -3);
                            break;
                        case 41:
                            CanbusFactory.sendSteerAngleSigned16(bArr[i + 2] & 255, bArr[i + 3] & 255, false, 7168);
                            break; }
                } else {
                    int i5 = bArr[i + 2] & 255;
                    if (i5 != 1) {
                        if (i5 == 3) {
                            // Builds an unsigned 16-bit value with byte 4 high and byte 3 low,
                            // where the 65280 mask drops sign bits, then divides it by 100 as an
                            // integer. For example 0x10 and 0x27 give 10000, which becomes 100.
                            int i6 = (((bArr[i + 4] << 8) & 65280) | (bArr[i + 3] & 255)) / 100;
                            CanbusFactory.sendParam(1031, i6);
                            ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{1, i6}, null, null);
                        }
                    } else {
                        // A system property chooses which light handler receives bits 3 and 4 of
                        // byte 3.
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0)  CommandPackets.updateLightTimers(bArr[i + 3] >> 3 & 1, bArr[i + 3] >> 4 & 1, 0);  else  CommandPackets.applyLightStates(bArr[i + 3] >> 3 & 1, bArr[i + 3] >> 4 & 1, 0);
                        ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{11, bArr[i + 3] & 255}, null, null); }
                }
            } else  CanbusFactory.setDisplayName(new String(bArr, i + 2, i2 - 2));
        } else {
            byte b2 = bArr[i + 2];
            // reverseFlag swaps which of bits 6 and 7 feeds params 1 and 2.
            if (CanBusState.reverseFlag == 0) {
                CanbusFactory.sendParam(1, b2 >> 6 & 1);
                CanbusFactory.sendParam(2, b2 >> 7 & 1);
            } else {
                CanbusFactory.sendParam(1, b2 >> 7 & 1);
                CanbusFactory.sendParam(2, b2 >> 6 & 1);
            }
            CanbusFactory.sendParam(3, b2 >> 4 & 1);
            CanbusFactory.sendParam(4, b2 >> 5 & 1);
            CanbusFactory.sendParam(5, b2 >> 3 & 1);
        }
    }

    @Override
    public void onRelease() {
        // Undoes the event bus registration made in onInit and releases the repeat task.
        ChannelTable.eventBus.remove(CommandPackets.repeatStartTask);
        CanbusKeys.releaseTask(CommandPackets.repeatTask); }

    @Override
    public ModuleData queryState(int i, int[] iArr, float[] fArr, String[] strArr) {
        // Returns null for every query.
        return null;
    }

    @Override
    public void registerCallbackWithMask(Request request, int i, int i2) {
        // Requests outside 0..106 are ignored.
        if (i >= 0 && i < 107)  ModuleCallbackList.sendInts(request, i, CanBusState.slotValues[i]);
    }
}
