/*
 * Decodes frames whose first byte is the command and routes their fields onward. Key frames go to
 * CanbusKeys or KeyEventManager. Status bytes go to CanbusUtil slots. Distance bytes go to the
 * HandlerMain radar setters, and a text payload goes to HandlerCanbus.canbusVer. Key handling
 * keeps state across frames: currentIndex remembers the table row of the last matched key, so a
 * later state 0 frame can send the matching code for that key. Command 35 frames are compared with
 * the values stored in CommandPackets by the previous frame to decide whether to call
 * HandlerMain.radar(1) and schedule CommandPackets.countdownTask. cmd is the outbound path and
 * writes two caller values through ToolkitDev.writeMcu.
 */
package app.canbus;

import module.canbus.analysis.Type1Xp1Data;
import module.canbus.HandlerCanbus;
import module.canbus.DataCanbus;
import android.os.SystemProperties;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import base.event.KeyEventManager;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.DataMain;
import module.main.HandlerMain;
import util.JumpPage;
import util.ModuleCallbackList;
import dev.ToolkitDev;

public class ControlPacketHandler extends BaseModule {
    /**
     * Key code from the latest command 1 frame.
     */
    public int currentCommand = 0;
    /**
     * Each row pairs an incoming key code with the code handed to CanbusKeys.sendKey. The rows
     * holding -1 belong to keys 39, 40, 41, 48 and 49, which are caught by their own branches
     * before the default path uses the table.
     */
    public int[][] commandTable = {{1, 7}, {2, 8}, {3, 3}, {4, 4}, {5, 2}, {36, 18}, {38, 5}, {39, -1}, {40, -1}, {41, -1}, {48, -1}, {49, -1}};
    /**
     * Row of the last key found in commandTable. It stays unchanged when a frame carries an
     * unknown key, and it is read whenever a state 0 frame arrives.
     */
    public int currentIndex;
    @Override
    public void onInit() {
        ModuleConfig settings = this.settings;
        settings.packageNames = new String[]{"com.valdetra.canbus"};
        settings.showAirPopup = 1;
        settings.showDoorPopup = 1;
        settings.showRadarPopup = 0;
        settings.showTirePopup = 0;
    }

    @Override
    public void cmd(int controlCode, int[] intValues, float[] floatValues, String[] stringValues) {
        // Only control code 0 acts, and only with at least two ints, which become the last two
        // arguments of ToolkitDev.writeMcu. Other codes and null or shorter arrays are ignored.
        switch (controlCode) {
            case 0:
                if (intValues != null && intValues.length >= 2) {
                    ToolkitDev.writeMcu(227, 131, 2, intValues[0], intValues[1]);
                    break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void parseFrame(byte[] packet, int offset, int len) {
        // Here the command is the first byte, read unsigned, so one byte is enough to dispatch;
        // each case then checks its own length.
        if (!hasBytes(packet, offset, len, 1)) {
            return;
        }
        int command = packet[offset] & 0xFF;
        switch (command) {
            case 1:
                // Key frames carry the key code at offset+2 and its state at offset+3.
                if (!hasBytes(packet, offset, len, 4)) {
                    return;
                }
                int keyCode1 = packet[offset + 2] & 0xFF;
                int keyCode2 = packet[offset + 3] & 0xFF;

                this.currentCommand = keyCode1;
                // Find the key in the command table; i ends at the table length when not found
                int i = 0;
                while (true) {
                    if (i >= commandTable.length) {
                        break;
                    }
                    if (this.currentCommand == commandTable[i][0]) {
                        if (this.currentCommand != 0) {
                            this.currentIndex = i;
                        }
                        break;
                    } else {
                        i = i + 1;
                    }
                }
                switch (this.currentCommand) {
                    // Keys 48 and 49 act only on state 1. When HandlerCanbus.has360() is true they
                    // dispatch event 591 or 592. Otherwise they call ArmBackCar(1) only when
                    // DataMain.sHostBackcar is 0, and do nothing when it is not.
                    case 48:
                        if ((keyCode2 & 0xFF) == 1) {
                            if (HandlerCanbus.has360()) {
                                KeyEventManager.getInstance().disphandleEvent(591);
                                return;
                            } else if (DataMain.sHostBackcar == 0) {
                                HandlerCanbus.ArmBackCar(1);
                                return;
                            } else {
                                return;
                            }
                        }
                        return;
                    case 49:
                        if ((keyCode2 & 0xFF) == 1) {
                            if (HandlerCanbus.has360()) {
                                KeyEventManager.getInstance().disphandleEvent(592);
                                return;
                            } else if (DataMain.sHostBackcar == 0) {
                                HandlerCanbus.ArmBackCar(1);
                                return;
                            } else {
                                return;
                            }
                        }
                        return;
                    default:
                        switch (this.currentCommand) {
                            // Code 39 acts only when the state is 1. While reversing it closes
                            // the camera.
                            case 39:
                                if ((keyCode2 & 0xFF) != 1) {
                                    return;
                                }
                                // With has360 the event depends on whether the checked package is
                                // on top: 614 when it is, 601 when it is not.
                                if (HandlerCanbus.has360()) {
                                    if (!JumpPage.isAppTop("com.valdetra.fourcamera2")) {
                                        KeyEventManager.getInstance().disphandleEvent(601);
                                        return;
                                    } else {
                                        KeyEventManager.getInstance().disphandleEvent(614);
                                        return;
                                    }
                                } else if (DataMain.sHostBackcar == 0) {
                                    HandlerCanbus.ArmBackCar(1);
                                    return;
                                } else {
                                    HandlerCanbus.ArmBackCar(0);
                                    return;
                                }
                            // Keys 40 and 41 follow the same pattern as 48 and 49, with events 595
                            // and 596.
                            case 40:
                                if ((keyCode2 & 0xFF) == 1) {
                                    if (HandlerCanbus.has360()) {
                                        KeyEventManager.getInstance().disphandleEvent(595);
                                        return;
                                    } else if (DataMain.sHostBackcar == 0) {
                                        HandlerCanbus.ArmBackCar(1);
                                        return;
                                    } else {
                                        return;
                                    }
                                }
                                return;
                            case 41:
                                if ((keyCode2 & 0xFF) == 1) {
                                    if (HandlerCanbus.has360()) {
                                        KeyEventManager.getInstance().disphandleEvent(596);
                                        return;
                                    } else if (DataMain.sHostBackcar == 0) {
                                        HandlerCanbus.ArmBackCar(1);
                                        return;
                                    } else {
                                        return;
                                    }
                                }
                                return;
                            default:
                                // On state 1, the table code for row i is sent with 0 when the key
                                // was found, and nothing is sent when it was not. On state 0, the
                                // code of row currentIndex is sent with 1. For example, key 5 with
                                // state 1 sends code 2 with 0. A following frame of key 0 with
                                // state 0 still sends code 2 with 1, because currentIndex stayed
                                // at row 4. Any other state does nothing.
                                if ((keyCode2 & 0xFF) == 1) {
                                    if (i < commandTable.length) {
                                        CanbusKeys.sendKey(commandTable[i][1], 0);
                                        return;
                                    }
                                    return;
                                } else if ((keyCode2 & 0xFF) == 0 && i <= commandTable.length) {
                                    CanbusKeys.sendKey(commandTable[this.currentIndex][1], 1);
                                    return;
                                } else {
                                    return;
                                }
                        }
                }
            // Every path of command 1 returns, so execution never falls into this case.
            case 3:
                // Command 3 reads up to offset+8, hence nine bytes.
                if (!hasBytes(packet, offset, len, 9)) {
                    return;
                }
                int acState = packet[offset + 2] & 0xFF;
                int fanLevel = packet[offset + 3] & 0xFF;
                int flowControl = packet[offset + 4] & 0xFF;
                int insideOutsideSwitch = packet[offset + 5] & 0xFF;
                int defMaxOnOff = packet[offset + 8] & 0xFF;
                boolean defrost = false;
                boolean auto = false;
                boolean acOn = false;
                boolean wind = false;
                boolean face = false;

                // Slot 21 joins the low three bits of byte 2 with bit 4 of byte 3 moved to bit 3,
                // so 0x05 and 0x10 give 5 | 8 = 13. Bits 4 to 7 of byte 2 go to slots 16, 12, 11
                // and 10.
                CanbusUtil.updateValue(21, (acState & 7) | ((fanLevel >> 1) & 8));
                CanbusUtil.updateValue(16, (acState >> 4) & 1);
                CanbusUtil.updateValue(12, (acState >> 5) & 1);
                CanbusUtil.updateValue(11, (acState >> 6) & 1);
                CanbusUtil.updateValue(10, (acState >> 7) & 1);

                // The low nibble of byte 3 selects the flag combination, and 0 or 10 to 15 leave
                // all five flags false. All five are written below, so flags from an earlier frame
                // are cleared.
                int tempDisplayFlag = fanLevel & 0xF;
                switch (tempDisplayFlag) {
                    case 1:
                        wind = true;
                        break;
                    case 2:
                        face = true;
                        break;
                    case 3:
                        acOn = true;
                        break;
                    case 4:
                        auto = true;
                        acOn = true;
                        break;
                    case 5:
                        auto = true;
                        break;
                    case 6:
                        defrost = true;
                        auto = true;
                        break;
                    case 7:
                        defrost = true;
                        break;
                    case 8:
                        defrost = true;
                        acOn = true;
                        break;
                    case 9:
                        defrost = true;
                        auto = true;
                        acOn = true;
                        break;
                    default:
                        break;
                }
                CanbusUtil.updateValue(18, defrost ? 1 : 0);
                CanbusUtil.updateValue(19, auto ? 1 : 0);
                CanbusUtil.updateValue(20, acOn ? 1 : 0);
                CanbusUtil.updateValue(49, wind ? 1 : 0);
                CanbusUtil.updateValue(65, face ? 1 : 0);

                // Bit 5 of byte 3 feeds slot 14, and bit 2 of byte 8 feeds slot 13.
                CanbusUtil.updateValue(14, (fanLevel >> 5) & 1);
                CanbusUtil.updateValue(13, (defMaxOnOff >> 2) & 1);

                // Swap the two temperature bytes when the property asks for it
                if (android.os.SystemProperties.getBoolean("persist.fyt.reversetemp",false)){
                    // Byte 4 is read again from the packet, the same value flowControl still holds
                    // at this point, so bytes 4 and 5 trade places. The property defaults to false
                    // when it is unset.
                    int temp = insideOutsideSwitch & 0xFF;
                    insideOutsideSwitch = packet[offset + 4] & 0xFF;
                    flowControl = temp & 0xFF;
                }

                // 0 and 30 are stored as -2 and -3; every other byte is stored unchanged. Byte 5
                // below uses the same mapping for slot 28.
                switch (flowControl & 0xFF) {
                    case 0:
                        CanbusUtil.updateValue(27, -2);
                        break;
                    case 30:
                        CanbusUtil.updateValue(27, -3);
                        break;
                    default:
                        CanbusUtil.updateValue(27, flowControl);
                        break;
                }

                switch (insideOutsideSwitch & 0xFF) {
                    case 0:
                        CanbusUtil.updateValue(28, -2);
                        break;
                    case 30:
                        CanbusUtil.updateValue(28, -3);
                        break;
                    default:
                        CanbusUtil.updateValue(28, insideOutsideSwitch);
                        break;
                }
                return;

            case 6:

                if (!hasBytes(packet, offset, len, 3)) {
                    return;
                }
                // The signed shift still yields bit 1 correctly, because sign extension changes
                // only the high bits and & 0x01 discards them.
                int status2 = packet[offset + 2] & 0x01;
                int status3 = (packet[offset + 2] >> 0x01) & 0x01;
                // Slot 98 is written through updateValues with a one-element array, and slot 99
                // through updateValue.
                CanbusUtil.updateValues(98, new int[]{status2});
                CanbusUtil.updateValue(99, status3);
                return;
            case 27:
                if (!hasBytes(packet, offset, len, 5)) {
                    return;
                }
                int handbrakeStatus = packet[offset + 2] & 0xFF;
                int shiftStatus = packet[offset + 3] & 0xFF;
                int shiftLevelStatus = packet[offset + 4] & 0xFF;

                // Bits 0, 2 and 3 of byte 2 fill slots 42, 47 and 46.
                int isHandbrake = (handbrakeStatus >> 0) & 1;
                int isLightOff = (handbrakeStatus >> 2) & 1;
                int isDoorOpen = (handbrakeStatus >> 3) & 1;
                CanbusUtil.updateValue(42, isHandbrake);
                CanbusUtil.updateValue(47, isLightOff);
                CanbusUtil.updateValue(46, isDoorOpen);
                // Byte 3 maps 0 to -2 and 31 to -3 for slot 40, and any other value is stored as
                // is.
                switch (shiftStatus & 0xFF) {
                    case 0:
                        CanbusUtil.updateValue(40, -2);
                        break;
                    case 31:
                        CanbusUtil.updateValue(40, -3);
                        break;
                    default:
                        CanbusUtil.updateValue(40, shiftStatus);
                        break;
                }

                CanbusUtil.updateValue(44, (shiftLevelStatus >> 0) & 0xF);
                return;
            case 34:
                if (!hasBytes(packet, offset, len, 6)) {
                    return;
                }
                // Each of bytes 2 to 5 is converted by Type1Xp1Data.CarGetRadarDistance and sent
                // to the four setters in order.
                HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(packet[offset + 2] & 0xFF));
                HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(packet[offset + 3] & 0xFF));
                HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(packet[offset + 4] & 0xFF));
                HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(packet[offset + 5] & 0xFF));
                return;
            case 35:
                if (!hasBytes(packet, offset, len, 6)) {
                    return;
                }
                int front_right_dbk = packet[offset + 2] & 0xFF;
                int front_right_door = packet[offset + 3] & 0xFF;
                int front_left_dbk = packet[offset + 4] & 0xFF;
                int front_left_door = packet[offset + 5] & 0xFF;
                // If all four bytes are zero, HandlerMain.radar(0) is called. Otherwise radar(1)
                // is called, radarnum is set to 4 and countdownTask is scheduled, but only when
                // some byte differs from the previous frame's stored values and
                // DataMain.sHostBackcar is 0. So repeating the same nonzero frame does not
                // reschedule it.
                if (front_right_dbk == 0 && front_right_door == 0 && front_left_dbk == 0 && front_left_door == 0) {
                    HandlerMain.radar(0);
                } else if ((CommandPackets.RadarFl != front_right_dbk || CommandPackets.RadarFml != front_right_door || CommandPackets.RadarFmr != front_left_dbk || CommandPackets.RadarFr != front_left_door) && DataMain.sHostBackcar == 0) {
                    HandlerMain.radar(1);
                    CommandPackets.radarnum = 4;
                    CanbusKeys.schedule(CommandPackets.countdownTask);
                }
                // These stores must follow the comparison above, because they become the baseline
                // for the next frame. They are written even when all four bytes are zero.
                CommandPackets.RadarFl = front_right_dbk;
                CommandPackets.RadarFml = front_right_door;
                CommandPackets.RadarFmr = front_left_dbk;
                CommandPackets.RadarFr = front_left_door;
                // Distances are forwarded on every frame, whether or not they changed.
                HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance(packet[offset + 2] & 0xFF));
                HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(packet[offset + 3] & 0xFF));
                HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(packet[offset + 4] & 0xFF));
                HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(packet[offset + 5] & 0xFF));
                return;
            case 36:
                if (!hasBytes(packet, offset, len, 3)) {
                    return;
                }
                int dpcStatus = packet[offset + 2] & 0xFF;
                // The two side bits depend on DataCanbus.sDriverOnRight. When it is 0, bit 7 goes
                // to slot 2 and bit 6 to slot 1; any other value reverses them. Bits 5, 4 and 3 go
                // to slots 4, 3 and 5 either way.
                if (DataCanbus.sDriverOnRight == 0) {
                    CanbusUtil.updateValue(2, (dpcStatus >> 7) & 1);
                    CanbusUtil.updateValue(1, (dpcStatus >> 6) & 1);
                } else {
                    CanbusUtil.updateValue(2, (dpcStatus >> 6) & 1);
                    CanbusUtil.updateValue(1, (dpcStatus >> 7) & 1);
                }

                CanbusUtil.updateValue(4, (dpcStatus >> 5) & 1);
                CanbusUtil.updateValue(3, (dpcStatus >> 4) & 1);
                CanbusUtil.updateValue(5, (dpcStatus >> 3) & 1);
                return;
            case 38:
                if (!hasBytes(packet, offset, len, 4)) {
                    return;
                }
                // Bytes 2 and 3 are passed without & 0xFF, so values of 128 and above arrive
                // negative; the other three arguments are fixed.
                HandlerCanbus.HandguijNew5(packet[offset+2],packet[offset+3],7575,false,6440);
                return;
            case 48:
                // Using Math.max(len, 2) as the count rejects frames shorter than two bytes, so
                // len - 2 below is never negative; for len 1 the check fails because 2 > 1. It
                // also requires the whole declared frame to fit in the array.
                if (!hasBytes(packet, offset, len, Math.max(len, 2))) {
                    return;
                }
                // The text after the two header bytes is decoded with the platform default
                // charset.
                String cmd = new String(packet, offset+2, len-2);
                HandlerCanbus.canbusVer(cmd);
                return;
        }
    }

    @Override
          public ModuleObject get(int controlCode, int[] intValues, float[] floatValues, String[] stringValues) {
                // Returns null for every control code.
                return null;
          }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Only slot codes 0 to 99 are answered with the current DataCanbus.DATA entry; other codes
        // are ignored.
        if (updateCode >= 0 && updateCode < 100) {
            ModuleCallbackList.update(callback, updateCode, DataCanbus.DATA[updateCode]);
        }
    }

    @Override
    public void onRelease() {
    }

    private static boolean hasBytes(byte[] data, int offset, int length, int count) {
        // True when packet is non-null, the declared length is at least count, offset is not
        // negative, and count bytes from offset lie inside the array.
        return data != null && count <= length && offset >= 0 && offset + count <= data.length;
    }
}
