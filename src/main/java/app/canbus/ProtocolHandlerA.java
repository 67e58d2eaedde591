/*
 * Decodes three inbound frame types, chosen by their first byte. Temperature and radar readings go
 * to HandlerMain, and climate flags and the left temperature go to CanbusFactory as numbered
 * parameters. The temperature and radar frames are dropped while CanBusState reports the bus
 * disabled, but the climate frame is always decoded. onInit and onRelease write 1 and then 0 to
 * the same MCU register, and register replays a stored slot value to a new callback.
 */
package app.canbus;

import module.main.HandlerMain;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import util.ModuleCallbackList;
import dev.ToolkitDev;

/**
 * Handles frames 2, 3 and 0xB1 and passes their values to HandlerMain or CanbusFactory. Outgoing
 * commands and queries are not handled here.
 */
public class ProtocolHandlerA extends BaseModule {

    // ---------- 解帧 ----------
    @Override
    public void parseFrame(byte[] frame, int base, int len) {
        switch (frame[base + 0]) {
            case 2: {
                if (CanBusState.isEnabled()) {
                    // Byte 7 is two's complement and is reported times ten with an offset of 1000.
                    // 0x19 (25) gives 1250. For 0xFE, ~254 + 1 = -254, which masked to 7 bits is
                    // 2, so the result is 1000 - 20 = 980.
                    final byte raw = frame[base + 7];
                    final int rawInt = raw & 0xFF;
                    // 最高位置位时为负值
                    HandlerMain.tempOut((raw & 0x80) != 0 ? 1000 - ((~rawInt + 1) & 0x7F) * 10 : rawInt * 10 + 1000);
                }
                return;
            }
            case 3: {
                if (CanBusState.isEnabled()) {
                    // Bytes 2 to 9 run front left to front right, then rear left to rear right.
                    // mapRadarLevel receives the signed byte, so a reading above 0x7F is negative
                    // and maps to 10.
                    HandlerMain.radarFl(mapRadarLevel(frame[base + 2]) & 0xFF);
                    HandlerMain.radarFml(mapRadarLevel(frame[base + 3]) & 0xFF);
                    HandlerMain.radarFmr(mapRadarLevel(frame[base + 4]) & 0xFF);
                    HandlerMain.radarFr(mapRadarLevel(frame[base + 5]) & 0xFF);
                    HandlerMain.radarRl(mapRadarLevel(frame[base + 6]) & 0xFF);
                    HandlerMain.radarRml(mapRadarLevel(frame[base + 7]) & 0xFF);
                    HandlerMain.radarRmr(mapRadarLevel(frame[base + 8]) & 0xFF);
                    HandlerMain.radarRr(mapRadarLevel(frame[base + 9]) & 0xFF);
                }
                return;
            }
            case (byte) 177: {   // 0xB1
                byte b1 = frame[base + 2];
                byte b2 = frame[base + 3];
                byte b3 = frame[base + 4];
                byte leftTemp = frame[base + 5];
                CanbusFactory.sendParam(10, (b1 >> 7) & 1);
                CanbusFactory.sendParam(11, (b1 >> 6) & 1);
                CanbusFactory.sendParam(13, (b1 >> 4) & 1);
                CanbusFactory.sendParam(12, (b1 >> 2) & 1);
                CanbusFactory.sendParam(16, (b1 >> 1) & 1);
                CanbusFactory.sendParam(65, (b2 >> 5) & 1);
                // The low five bits of byte 3 travel together as parameter 21. Every other
                // parameter here is a single bit.
                CanbusFactory.sendParam(21, (b2) & 0x1F);
                CanbusFactory.sendParam(49, (b3 >> 7) & 1);
                CanbusFactory.sendParam(18, (b3 >> 6) & 1);
                CanbusFactory.sendParam(20, (b3 >> 5) & 1);
                CanbusFactory.sendParam(19, (b3 >> 4) & 1);
                // The same bit of byte 4 that goes out as parameter 37 decides below whether the
                // left temperature is range-checked.
                CanbusFactory.sendParam(37, new int[]{(b3 >> 3) & 1});
                // leftTemp：0 -> -2，0xFF -> -3，其余按 (b3 >> 3) & 1 决定是否限定 0x12~0x20
                int leftValue = leftTemp & 0xFF;
                switch (leftValue) {
                    case 0x00:
                        CanbusFactory.sendParam(27, -2);
                        break;
                    case 0xFF:
                        CanbusFactory.sendParam(27, -3);
                        break;
                    default:
                        // With the bit clear, 0x15 passes as 21, while 0x30 is outside 0x12..0x20
                        // and becomes -1. With the bit set, any value other than 0x00 and 0xFF is
                        // forwarded unchanged.
                        if (((b3 >> 3) & 1) == 0) {
                            if (leftValue >= 0x12 && leftValue <= 0x20) {
                                CanbusFactory.sendParam(27, leftValue);
                            } else {
                                CanbusFactory.sendParam(27, -1);
                            }
                        } else {
                            CanbusFactory.sendParam(27, leftValue);
                        }
                        break;
                }
                return;
            }
        }
    }

    // 1 -> 0，2 -> 5，3 -> 9，其余 -> 10
    public final int mapRadarLevel(int level) {
        switch (level) {
            case 0x01:
                level = 0x00;
                break;
            case 0x02:
                level = 0x05;
                break;
            case 0x03:
                level = 0x09;
                break;
            default:
                // Zero, negatives and anything above 3 all end here.
                level = 0x0A;
                break;
        }
        return level;
    }

    // ---------- 启停 ----------
    @Override
    public void onInit() {
        // Enables the module before switching the MCU register on; onRelease writes 0 to the same
        // register.
        this.settings.enabled = 1;
        this.settings.state = 0;
        ToolkitDev.writeMcu(0xE3, 0x81, 1, 1);
    }


    @Override
    public void onRelease() {
        ToolkitDev.writeMcu(0xE3, 0x81, 1, 0);
    }

    // ---------- 上行发射：无 MCU 指令 ----------
    @Override
    public void cmd(int commandId, int[] intValues, float[] floatValues, String[] stringValues) {
    }

    // ---------- 取值 ----------
    @Override
    public ModuleObject get(int code, int[] outParams, float[] floatParams, String[] stringParams) {
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int commandId, int settingIndex) {
        // Only ids 0 to 97 index slotValues; any other id is ignored.
        if (commandId < 0 || commandId >= 98) { return; }
        ModuleCallbackList.update(callback, commandId, CanBusState.slotValues[commandId]);
    }
}
