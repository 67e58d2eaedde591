/*
 * Decodes vehicle-bus frames into numbered state slots and head-unit events, and turns head-unit
 * requests back into MCU writes. parseFrame dispatches on the frame's first byte. It stores bit
 * fields through CanbusFactory and forwards keys and radar to ControlHub and HandlerMain.
 * onSwitchCommand reads those slots back from CanBusState.slotValues to decide whether a toggle
 * pulse is needed, and register reports them to callers. onInit sets the module settings and
 * queues the sync tasks. Only for source 11272647 does it also wire phone, GPS and
 * navigation-broadcast listeners that send text, label, road-name and direction packets to the
 * MCU; onRelease undoes all of it.
 */
package module.canbus;

import module.bt.EventBt;
import module.bt.DataBt;
import com.valdetra.ipc.ModuleObject;
import app.canbus.*;

import util.ModuleCallbackList;

import module.main.DataMain;
import module.main.HandlerMain;
import module.radio.DataRadio;
import module.canbus.analysis.Type1Xp1Data;

import dev.ToolkitDev;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemProperties;

import app.App;
import app.canbus2.ControlHub;
import com.valdetra.ipc.IModuleCallback;
import app.ToolkitApp;
import module.main.EventMain;
import util.EventUtil;

/**
 * 导航模块
 */
public class CAR_0452_OD_Fengye_80V extends BaseModule  {

    /**
     * Maps a navigation icon id to the last byte of the packet built by sendDirectionPacket, which
     * only indexes 1 to 20; for example icon 3 gives 3, icon 19 gives 7, and icons 10 to 18 give
     * 0.
     */
    public static int[] modeTable = new int[]{1, 1, 2, 3, 4, 5, 8, 9, 6, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 7, 1};
    /**
     * Row in keyTable of the key last pressed, kept from a press frame until its release frame;
     * 255 means no press is pending.
     */
    public int matchedIndex = 255;
    /**
     * Navigation broadcast listener; it is created and registered only for source 11272647, so it
     * stays null otherwise and onRelease checks for that.
     */
    public NaviReceiver receiver;
    /**
     * Raw key code from the latest key frame, masked to 0 to 255.
     */
    public int lastKey = 0;
    /**
     * Pairs of {key code in frame 32, code passed to ControlHub.CanbusKeys.sendKeyEvent}, searched
     * front to back; codes 8 and 9 both give 18, and 15 and 16 both give 13.
     */
    public int[][] keyTable = new int[][]{{1, 7}, {2, 8}, {3, 4}, {4, 3}, {6, 12}, {7, 2}, {8, 18}, {9, 18}, {10, 26}, {11, 34}, {12, 35}, {13, 5}, {14, 29}, {15, 13}, {16, 13}};

    // 初始化
    @Override
    public void onInit() {
        // 清除数据数组
        this.settings.packageFilter = null;
        // repeatStartTask is hooked to ACC-on here, and onRelease removes it together with
        // ControlHub's repeatTask.
        EventMain.NE_ACC_ON.addNotify(ControlHub.CommandPackets.repeatStartTask, 1);
        // These flags and broadcastEnabled are reset on every init, so a source outside the list
        // below ends with no package filter and broadcasting off.
        this.settings.primaryFlag = 1;
        settings.secondaryFlag = 1;
        settings.auxFlag = 0;
        settings.extendedFlag = 0;
        settings.optionalFlag = 0;
        settings.broadcastEnabled = 0;

        // Both sync tasks are queued on every init, whatever the source: resetTask sends
        // sendInitCommand's packet and iconTask sends the vehicle-type code.
        CanbusFactory.addToQueueJ(resetTask);
        CanbusFactory.addToQueueJ(iconTask);

        // Only source 11272647 gets the navigation text, phone and direction forwarding. The
        // immediate sendDirectionPacket call sends nothing on a fresh module, because iconId
        // starts at 0 and that method needs 1 to 20.
        if (CanBusState.lastSource == 11272647) {
            CanbusFactory.addToQueueJ(tickTask);
            EventBt.NE_PHONE_STATE.addNotify(stateTask, 1);
            EventBt.NE_PHONE_NUMBER.addNotify(stateTask, 1);
            EventUtil.NE_GPS_ANGLE.addNotify(directionTask, 1);
            receiver = new NaviReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("AUTONAVI_STANDARD_BROADCAST_SEND");
            App.getInstance().registerReceiver(receiver, filter);
            sendDirectionPacket();
        }
        int source = CanBusState.lastSource;
        // For these sources the module listens to the listed key ids; of them, 33 to 39, 41, 42,
        // 59, 60 and 68 are the ones onSwitchCommand acts on.
        if (source == 2425285 || source == 2490821 || source == 12059079 || source == 2228679 || source == 8454597
                || source == 14156230 || source == 8716743 || source == 14549446 || source == 6750663
                || source == 16056773 || source == 11272647 || source == 11338183 || source == 11403719) {
            // 注册 canbus 广播
            this.settings.packageFilter = new String[]{"com.valdetra.canbus"};
            settings.broadcastEnabled = 1;
            this.settings.listenedKeys = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42, 55, 56, 59, 60, 61, 68};
        }
    }

    // 释放
    @Override
    public void onRelease() {
        // Everything registered in onInit is removed here without checking the source, so the same
        // calls run whether or not the source-specific tasks were added.
        EventMain.NE_ACC_ON.removeNotify(ControlHub.CommandPackets.repeatStartTask);
        ControlHub.CanbusKeys.removeTask(ControlHub.CommandPackets.repeatTask);

        CanbusFactory.removeFromQueueJ(resetTask);
        CanbusFactory.removeFromQueueJ(iconTask);
        CanbusFactory.removeFromQueueJ(tickTask);

        EventBt.NE_PHONE_STATE.removeNotify(stateTask);
        EventBt.NE_PHONE_NUMBER.removeNotify(stateTask);

        EventUtil.NE_GPS_ANGLE.removeNotify(directionTask);

        // Clearing the field keeps a second release from unregistering the same receiver again,
        // which Android rejects with an exception.
        if (receiver != null) {
            App.getInstance().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    // 命令处理(开关切换)
    @Override
    public void onSwitchCommand(int[] ints) {
        // ints[0] is the switch id and ints[1] the requested value; null or shorter arrays and ids
        // without a case are ignored. For the on/off ids the same code is sent to turn on and to
        // turn off. It therefore goes out only when the request differs from the state last
        // reported in the matching slot. For id 33 with slot 10 at 0, value 1 sends code 128 in
        // byte 0, while value 1 with slot 10 already at 1 sends nothing.
        if (ints != null && ints.length >= 2) {
            switch (ints[0]) {
                // Slots 10, 11, 13, 65, 16 and 12, used by ids 33 to 38, are filled from bits 7,
                // 6, 3, 0, 1 and 5 of the first status byte of frame 35.
                case 33:
                    if (ints[1] != 0) {
                        if (CanBusState.slotValues[10] == 0) {
                            sendLightCommand(128, 0);
                        }
                    } else if (CanBusState.slotValues[10] == 1) {
                        sendLightCommand(128, 0);
                    }
                    return;
                case 34:
                    if (ints[1] != 0) {
                        if (CanBusState.slotValues[11] == 0) {
                            sendLightCommand(2, 0);
                        }
                    } else if (CanBusState.slotValues[11] == 1) {
                        sendLightCommand(2, 0);
                    }
                    return;
                case 35:
                    if (ints[1] != 0) {
                        if (CanBusState.slotValues[13] == 0) {
                            sendLightCommand(32, 0);
                        }
                    } else if (CanBusState.slotValues[13] == 1) {
                        sendLightCommand(32, 0);
                    }
                    return;
                case 36:
                    if (ints[1] != 0) {
                        if (CanBusState.slotValues[65] == 0) {
                            sendLightCommand(16, 0);
                        }
                    } else if (CanBusState.slotValues[65] == 1) {
                        sendLightCommand(16, 0);
                    }
                    return;
                case 37:
                    if (ints[1] != 0) {
                        if (CanBusState.slotValues[16] == 0) {
                            sendLightCommand(4, 1);
                        }
                    } else if (CanBusState.slotValues[16] == 1) {
                        sendLightCommand(4, 1);
                    }
                    return;
                case 38:
                    if (ints[1] != 0) {
                        if (CanBusState.slotValues[12] == 0) {
                            sendLightCommand(1, 2);
                        }
                    } else if (CanBusState.slotValues[12] == 1) {
                        sendLightCommand(1, 2);
                    }
                    return;
                case 39:
                    // Slot 21 holds the level byte of frame 35. An ints[1] of -2 steps down and -1
                    // steps up, clamped to 0 to 8, and any other value is taken as the level
                    // itself. The level goes into the high nibble of byte 1, so level 5 sends 80
                    // and 8 plus one stays 8 and sends 128. An absolute 20 keeps only its low
                    // nibble, giving 64.
                    int lightLevel = CanBusState.slotValues[21];
                    if (ints[1] != -2) {
                        if (ints[1] != -1) {
                            sendLightCommand((ints[1] << 4) & 240, 1);
                            return;
                        } else {
                            if (lightLevel < 8) {
                                ++lightLevel;
                            }
                            sendLightCommand((lightLevel << 4) & 240, 1);
                            return;
                        }
                    } else {
                        if (lightLevel > 0) {
                            --lightLevel;
                        }
                        sendLightCommand((lightLevel << 4) & 240, 1);
                        return;
                    }
                case 41:
                    // Ids 41 and 42 are sent on every request without a state check: nonzero sends
                    // 2 and zero sends 1, in byte 3 or byte 4.
                    if (ints[1] != 0) {
                        sendLightCommand(2, 3);
                    } else {
                        sendLightCommand(1, 3);
                    }
                    return;
                case 42:
                    if (ints[1] != 0) {
                        sendLightCommand(2, 4);
                    } else {
                        sendLightCommand(1, 4);
                    }
                    return;
                case 59:
                    // Only a nonzero value sends code 64; a zero request does nothing.
                    if (ints[1] != 0) {
                        sendLightCommand(64, 0);
                    }
                    return;
                case 60:
                    if (ints[1] != 0) {
                        // Slot 76 comes from bit 6 of byte 8 of frame 35.
                        if (CanBusState.slotValues[76] == 0) {
                            sendLightCommand(32, 5);
                        }
                    } else if (CanBusState.slotValues[76] == 1) {
                        sendLightCommand(32, 5);
                    }
                    return;
                case 68:
                    // Values 1 to 12 pick one of the codes 80 to 85 plus a 0 or 1. Values 9 and 10
                    // give 80 with 0 and 1. The pairs 1-2, 3-4, 5-6, 7-8 and 11-12 give 81 to 85,
                    // with 0 for the odd value and 1 for the even one. Other values send nothing.
                    // The -128 has the same low eight bits as the 128 that cmd type 0 writes.
                    if (ints[1] == 10) {
                        ToolkitDev.writeMcu(227, -128, 2, 80, 1);
                    } else if (ints[1] == 9) {
                        ToolkitDev.writeMcu(227, -128, 2, 80, 0);
                    } else if (ints[1] == 1) {
                        ToolkitDev.writeMcu(227, -128, 2, 81, 0);
                    } else if (ints[1] == 2) {
                        ToolkitDev.writeMcu(227, -128, 2, 81, 1);
                    } else if (ints[1] == 3) {
                        ToolkitDev.writeMcu(227, -128, 2, 82, 0);
                    } else if (ints[1] == 4) {
                        ToolkitDev.writeMcu(227, -128, 2, 82, 1);
                    } else if (ints[1] == 5) {
                        ToolkitDev.writeMcu(227, -128, 2, 83, 0);
                    } else if (ints[1] == 6) {
                        ToolkitDev.writeMcu(227, -128, 2, 83, 1);
                    } else if (ints[1] == 7) {
                        ToolkitDev.writeMcu(227, -128, 2, 84, 0);
                    } else if (ints[1] == 8) {
                        ToolkitDev.writeMcu(227, -128, 2, 84, 1);
                    } else if (ints[1] == 11) {
                        ToolkitDev.writeMcu(227, -128, 2, 85, 0);
                    } else if (ints[1] == 12) {
                        ToolkitDev.writeMcu(227, -128, 2, 85, 1);
                    }
                    return;
            }
        }
    }

    // 命令处理
    @Override
    public void parseFrame(byte[] bytes, int startIndex, int frameLength) {
        // bytes[startIndex] selects the frame type, and each case reads its data from startIndex +
        // 2 onward at fixed offsets; unknown types are ignored. Most cases only copy bit fields
        // into numbered slots through CanbusFactory, and onSwitchCommand and register later read
        // them back from CanBusState.slotValues.
        switch (bytes[startIndex]) {
            case 32: {
                // 按键
                byte keyCode = bytes[startIndex + 2];
                // On state 1 the row for the code is looked up and its key is sent with 0. On
                // state 0 the row saved at press time is sent with 1, so a release frame whose
                // code is zero or not in the table still releases the pressed key. A known code in
                // the release frame replaces the saved row first. For example, code 13 pressed and
                // then released with code 0 sends 5 with 0 and then 5 with 1. An unknown code
                // sends nothing, and any other state leaves matchedIndex as it was.
                byte keyState = bytes[startIndex + 3];
                lastKey = keyCode & 0xff;
                int index = 0;
                while (index < keyTable.length) {
                    if (lastKey == keyTable[index][0]) {
                        if (lastKey != 0) {
                            matchedIndex = index;
                        }
                        break;
                    }
                    index++;
                }
                int state = keyState & 0xff;
                if (state == 1) {
                    if (index < keyTable.length) {
                        ControlHub.CanbusKeys.sendKeyEvent(keyTable[index][1], 0);
                    }
                    return;
                }
                if (state == 0) {
                    if (matchedIndex < keyTable.length && matchedIndex != 255) {
                        ControlHub.CanbusKeys.sendKeyEvent(keyTable[matchedIndex][1], 1);
                    }
                    matchedIndex = 255;
                }
                return;
            }
            case 35: {
                // Frame 35 spreads the first status byte bit by bit over slots 10 to 16, 53 and
                // 65, most significant bit first.
                int status1 = bytes[startIndex + 2] & 0xff;
                int status2 = bytes[startIndex + 3] & 0xff;
                int status3 = bytes[startIndex + 4] & 0xff;
                CanbusFactory.updateValue(10, status1 >> 7 & 1);
                CanbusFactory.updateValue(11, status1 >> 6 & 1);
                CanbusFactory.updateValue(12, status1 >> 5 & 1);
                CanbusFactory.updateValue(53, status1 >> 4 & 1);
                CanbusFactory.updateValue(13, status1 >> 3 & 1);
                CanbusFactory.updateValue(14, status1 >> 2 & 1);
                CanbusFactory.updateValue(16, status1 >> 1 & 1);
                CanbusFactory.updateValue(65, status1 & 1);
                int modeFirst = 0;
                int modeSecond = 0;
                int modeThird = 0;
                // status2 is a value, not a bit field: 1 sets slot 19, 2 sets 19 and 20, 3 sets
                // 20, 4 sets 18 and 20, 5 sets 18, and anything else clears all three.
                switch (status2 & 0xff) {
                    case 1:
                        modeSecond = 1;
                        break;
                    case 2:
                        modeSecond = 1;
                        modeThird = 1;
                        break;
                    case 3:
                        modeThird = 1;
                        break;
                    case 4:
                        modeFirst = 1;
                        modeThird = 1;
                        break;
                    case 5:
                        modeFirst = 1;
                        break;
                    default:
                        break;
                }
                CanbusFactory.updateValue(18, modeFirst);
                CanbusFactory.updateValue(19, modeSecond);
                CanbusFactory.updateValue(20, modeThird);
                CanbusFactory.updateValue(21, status3 & 0xff);
                // Temperatures come from bytes 6 and 7, with byte 5 skipped, and are swapped when
                // persist.fyt.reversetemp is true.
                int leftIndex = startIndex + 6;
                int leftTemp = bytes[leftIndex] & 0xff;
                int rightIndex = startIndex + 7;
                int rightTemp = bytes[rightIndex] & 0xff;
                // 左右温度互换
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    leftTemp = bytes[rightIndex] & 0xff;
                    rightTemp = bytes[leftIndex] & 0xff;
                }
                // Raw 0 is stored as -2 and raw 127 as -3; any other raw value, such as 36, is
                // stored as it is.
                if (leftTemp == 0) {
                    CanbusFactory.updateValue(27, -2);
                } else if (leftTemp == 127) {
                    CanbusFactory.updateValue(27, -3);
                } else {
                    CanbusFactory.updateValue(27, leftTemp);
                }
                if (rightTemp == 0) {
                    CanbusFactory.updateValue(28, -2);
                } else if (rightTemp == 127) {
                    CanbusFactory.updateValue(28, -3);
                } else {
                    CanbusFactory.updateValue(28, rightTemp);
                }
                // Bytes 8, 9 and 11 are not masked before shifting, but each shift is followed by
                // a mask, so sign extension never reaches the stored value; byte 0xC0 gives slot
                // 54 = 1 and slot 76 = 1.
                int byte8 = startIndex + 8;
                CanbusFactory.updateValues(58, new int[]{bytes[byte8] >> 4 & 1});
                CanbusFactory.updateValue(52, bytes[byte8] >> 5 & 1);
                CanbusFactory.updateValue(76, bytes[byte8] >> 6 & 1);
                CanbusFactory.updateValue(54, bytes[byte8] >> 7 & 1);
                CanbusFactory.updateValue(29, bytes[byte8] >> 2 & 3);
                CanbusFactory.updateValue(30, bytes[byte8] >> 0 & 3);
                int byte9 = startIndex + 9;
                CanbusFactory.updateValues(80, new int[]{bytes[byte9] >> 7 & 1});
                CanbusFactory.updateValue(67, bytes[byte9] >> 6 & 1);
                CanbusFactory.updateValue(63, bytes[startIndex + 10] >> 7 & 1);
                int byte11 = startIndex + 11;
                // register accepts keys 0 to 259, so slots 258 and 259 are the top two it can
                // report.
                CanbusFactory.updateValues(258, new int[]{bytes[byte11] >> 6 & 3});
                CanbusFactory.updateValue(259, bytes[byte11] >> 4 & 3);
                CanbusFactory.updateValue(31, bytes[byte11] >> 2 & 3);
                CanbusFactory.updateValue(32, bytes[byte11] >> 0 & 3);
                break;
            }
            case 36: {
                byte doors = bytes[startIndex + 2];
                // Bits 7 and 6 are swapped between slots 1 and 2 when DataCanbus.sDriverOnRight is
                // nonzero; bits 5 to 2 go to slots 4, 3, 5 and 0 in that order.
                if (DataCanbus.sDriverOnRight == 0) {
                    CanbusFactory.updateValue(1, (doors >> 6) & 1);
                    CanbusFactory.updateValue(2, (doors >> 7) & 1);
                } else {
                    CanbusFactory.updateValue(1, (doors >> 7) & 1);
                    CanbusFactory.updateValue(2, (doors >> 6) & 1);
                }
                CanbusFactory.updateValue(4, (doors >> 5) & 1);
                CanbusFactory.updateValue(3, (doors >> 4) & 1);
                CanbusFactory.updateValue(5, (doors >> 3) & 1);
                CanbusFactory.updateValue(0, (doors >> 2) & 1);

                // Bits 1 and 0 of the same byte go either to updateLightTimers or to
                // applyLightStates, depending on whether persist.fyt.leftrightlighttype is 0.
                if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                    ControlHub.CommandPackets.updateLightTimers(bytes[startIndex + 2] >> 1 & 1, bytes[startIndex + 2] >> 0 & 1, 0);
                } else {
                    ControlHub.CommandPackets.applyLightStates(bytes[startIndex + 2] >> 1 & 1, bytes[startIndex + 2] >> 0 & 1, 0);
                }
                break;
            }
            case 37:
                // Frame 37 carries four rear readings, each passed through
                // ControlHub.CommandPackets.encodeProfile before reaching HandlerMain.
                HandlerMain.radarRl(ControlHub.CommandPackets.encodeProfile(bytes[startIndex + 2] & 255));
                HandlerMain.radarRml(ControlHub.CommandPackets.encodeProfile(bytes[startIndex + 3] & 255));
                HandlerMain.radarRmr(ControlHub.CommandPackets.encodeProfile(bytes[startIndex + 4] & 255));
                HandlerMain.radarRr(ControlHub.CommandPackets.encodeProfile(bytes[startIndex + 5] & 255));
                break;
            case 38: {
                int radarFl = bytes[startIndex + 2] & 255;
                int radarFml = bytes[startIndex + 3] & 255;
                int radarFmr = bytes[startIndex + 4] & 255;
                int radarFr = bytes[startIndex + 5] & 255;
                // All four front readings at 0 call HandlerMain.radar(0). A nonzero set that
                // differs from the last frame calls radar(1) and posts CONTROL_CAR_RADAR with
                // radarnum 4, but only while DataMain.sHostBackcar is 0. The stored values are
                // updated on every frame, so a repeat of the same nonzero readings only refreshes
                // the four displays.
                if (radarFl == 0 && radarFml == 0 && radarFmr == 0 && radarFr == 0) {
                    HandlerMain.radar(0);
                } else if (!(Type1Xp1Data.RadarFl == radarFl && Type1Xp1Data.RadarFml == radarFml && Type1Xp1Data.RadarFmr == radarFmr && Type1Xp1Data.RadarFr == radarFr)) {
                    if (DataMain.sHostBackcar == 0) {
                        HandlerMain.radar(1);
                        Type1Xp1Data.radarnum = 4;
                        ControlHub.CanbusKeys.postTask(Type1Xp1Data.CONTROL_CAR_RADAR);
                    }
                }
                Type1Xp1Data.RadarFl = radarFl;
                Type1Xp1Data.RadarFml = radarFml;
                Type1Xp1Data.RadarFmr = radarFmr;
                Type1Xp1Data.RadarFr = radarFr;
                HandlerMain.radarFl(ControlHub.CommandPackets.encodeProfile(bytes[startIndex + 2] & 255));
                HandlerMain.radarFml(ControlHub.CommandPackets.encodeProfile(bytes[startIndex + 3] & 255));
                HandlerMain.radarFmr(ControlHub.CommandPackets.encodeProfile(bytes[startIndex + 4] & 255));
                HandlerMain.radarFr(ControlHub.CommandPackets.encodeProfile(bytes[startIndex + 5] & 255));
                break;
            }
            case 48:
                // Frame 48 passes byte 3 ahead of byte 2 to CanbusFactory.sendAngle.
                CanbusFactory.sendAngle(bytes[startIndex + 3], bytes[startIndex + 2], false, 5460);
                break;
            case 78: {
                // Frames 78 and 79 map bit fields to slots 159 to 178 and 134 to 158. In each byte
                // group the first slot is written with updateValues and a one-element array, and
                // the rest with updateValue.
                CanbusFactory.updateValue(159, (bytes[startIndex + 2] >> 0) & 3);
                CanbusFactory.updateValues(160, new int[]{(bytes[startIndex + 3] >> 7) & 1});
                CanbusFactory.updateValue(161, (bytes[startIndex + 3] >> 4) & 1);
                CanbusFactory.updateValues(162, new int[]{(bytes[startIndex + 5] >> 5) & 1});
                CanbusFactory.updateValue(163, (bytes[startIndex + 5] >> 3) & 3);
                CanbusFactory.updateValue(164, (bytes[startIndex + 5] >> 2) & 1);
                CanbusFactory.updateValue(165, (bytes[startIndex + 5] >> 1) & 1);
                CanbusFactory.updateValue(166, (bytes[startIndex + 5] >> 0) & 1);
                CanbusFactory.updateValues(167, new int[]{(bytes[startIndex + 6] >> 7) & 1});
                CanbusFactory.updateValue(168, (bytes[startIndex + 6] >> 5) & 1);
                CanbusFactory.updateValue(169, (bytes[startIndex + 6] >> 2) & 3);
                CanbusFactory.updateValue(170, (bytes[startIndex + 6] >> 1) & 1);
                CanbusFactory.updateValues(171, new int[]{(bytes[startIndex + 7] >> 7) & 1});
                CanbusFactory.updateValue(172, (bytes[startIndex + 7] >> 4) & 1);
                CanbusFactory.updateValue(173, (bytes[startIndex + 7] >> 3) & 1);
                CanbusFactory.updateValue(174, (bytes[startIndex + 7] >> 2) & 1);
                CanbusFactory.updateValue(175, (bytes[startIndex + 8] >> 0) & 255);
                CanbusFactory.updateValues(176, new int[]{(bytes[startIndex + 9] >> 4) & 15});
                CanbusFactory.updateValue(177, (bytes[startIndex + 9] >> 0) & 15);
                CanbusFactory.updateValue(178, (bytes[startIndex + 10] >> 0) & 255);
                break;
            }
            case 79:
                CanbusFactory.updateValues(134, new int[]{(bytes[startIndex + 2] >> 2) & 1});
                CanbusFactory.updateValue(135, bytes[startIndex + 2] & 3);
                CanbusFactory.updateValues(136, new int[]{(bytes[startIndex + 3] >> 7) & 1});
                CanbusFactory.updateValue(137, (bytes[startIndex + 3] >> 6) & 1);
                CanbusFactory.updateValue(138, (bytes[startIndex + 3] >> 5) & 1);
                CanbusFactory.updateValues(139, new int[]{(bytes[startIndex + 4] >> 5) & 3});
                CanbusFactory.updateValue(140, (bytes[startIndex + 4] >> 3) & 1);
                CanbusFactory.updateValues(141, new int[]{(bytes[startIndex + 5] >> 3) & 3});
                CanbusFactory.updateValue(142, (bytes[startIndex + 5] >> 2) & 1);
                CanbusFactory.updateValue(143, (bytes[startIndex + 5] >> 1) & 1);
                CanbusFactory.updateValue(144, bytes[startIndex + 5] & 1);
                CanbusFactory.updateValues(145, new int[]{(bytes[startIndex + 6] >> 7) & 1});
                CanbusFactory.updateValue(146, (bytes[startIndex + 6] >> 6) & 1);
                CanbusFactory.updateValue(147, (bytes[startIndex + 6] >> 5) & 1);
                CanbusFactory.updateValue(148, (bytes[startIndex + 6] >> 4) & 1);
                CanbusFactory.updateValue(149, (bytes[startIndex + 6] >> 2) & 3);
                CanbusFactory.updateValue(150, (bytes[startIndex + 6] >> 1) & 1);
                CanbusFactory.updateValue(151, bytes[startIndex + 6] & 1);
                CanbusFactory.updateValues(152, new int[]{(bytes[startIndex + 7] >> 7) & 1});
                CanbusFactory.updateValue(153, (bytes[startIndex + 7] >> 6) & 1);
                CanbusFactory.updateValue(154, (bytes[startIndex + 7] >> 5) & 1);
                CanbusFactory.updateValue(155, bytes[startIndex + 8] & 255);
                CanbusFactory.updateValues(156, new int[]{(bytes[startIndex + 9] >> 7) & 1});
                CanbusFactory.updateValue(157, (bytes[startIndex + 9] >> 6) & 1);
                CanbusFactory.updateValue(158, bytes[startIndex + 10] & 255);
                break;
            case 80:
                // Frame 80 has three layouts chosen by the source. Source 11272647 fills slots 190
                // to 229, and 11338183 and 11403719 fill 230 to 257. Every other source fills 98
                // to 107, 120 to 133 and 186 to 189. The same byte offset therefore lands in a
                // different slot for each layout.
                int c = CanBusState.lastSource;
                if (c == 11272647) {
                    CanbusFactory.updateValues(190, new int[]{(bytes[startIndex + 2] >> 2) & 3});
                    CanbusFactory.updateValue(191, bytes[startIndex + 2] & 3);
                    CanbusFactory.updateValues(192, new int[]{(bytes[startIndex + 3] >> 4) & 15});
                    CanbusFactory.updateValue(193, (bytes[startIndex + 3] >> 2) & 3);
                    CanbusFactory.updateValue(194, bytes[startIndex + 3] & 3);
                    CanbusFactory.updateValues(195, new int[]{(bytes[startIndex + 4] >> 7) & 1});
                    CanbusFactory.updateValue(196, (bytes[startIndex + 4] >> 6) & 1);
                    CanbusFactory.updateValue(197, (bytes[startIndex + 4] >> 5) & 1);
                    CanbusFactory.updateValue(198, (bytes[startIndex + 4] >> 4) & 1);
                    CanbusFactory.updateValue(199, (bytes[startIndex + 4] >> 3) & 1);
                    CanbusFactory.updateValue(200, (bytes[startIndex + 4] >> 2) & 1);
                    CanbusFactory.updateValue(201, (bytes[startIndex + 4] >> 1) & 1);
                    CanbusFactory.updateValue(202, bytes[startIndex + 4] & 1);
                    CanbusFactory.updateValues(203, new int[]{(bytes[startIndex + 5] >> 3) & 3});
                    CanbusFactory.updateValue(204, (bytes[startIndex + 5] >> 2) & 1);
                    CanbusFactory.updateValue(205, (bytes[startIndex + 5] >> 1) & 1);
                    CanbusFactory.updateValue(206, bytes[startIndex + 5] & 1);
                    CanbusFactory.updateValues(207, new int[]{(bytes[startIndex + 6] >> 7) & 1});
                    CanbusFactory.updateValue(208, (bytes[startIndex + 6] >> 6) & 1);
                    CanbusFactory.updateValue(209, (bytes[startIndex + 6] >> 5) & 1);
                    CanbusFactory.updateValue(210, (bytes[startIndex + 6] >> 4) & 1);
                    CanbusFactory.updateValue(211, (bytes[startIndex + 6] >> 3) & 1);
                    CanbusFactory.updateValue(212, (bytes[startIndex + 6] >> 2) & 1);
                    CanbusFactory.updateValue(213, (bytes[startIndex + 6] >> 1) & 1);
                    CanbusFactory.updateValue(214, bytes[startIndex + 6] & 1);
                    CanbusFactory.updateValues(215, new int[]{(bytes[startIndex + 8] >> 6) & 3});
                    CanbusFactory.updateValue(216, (bytes[startIndex + 8] >> 5) & 1);
                    CanbusFactory.updateValue(217, (bytes[startIndex + 8] >> 4) & 1);
                    CanbusFactory.updateValue(218, bytes[startIndex + 8] & 15);
                    CanbusFactory.updateValue(219, 255 & (bytes[startIndex + 9] >> 0));
                    CanbusFactory.updateValues(220, new int[]{(bytes[startIndex + 10] >> 7) & 1});
                    CanbusFactory.updateValue(221, (bytes[startIndex + 10] >> 5) & 3);
                    CanbusFactory.updateValue(222, (bytes[startIndex + 10] >> 4) & 1);
                    CanbusFactory.updateValue(223, (bytes[startIndex + 10] >> 3) & 1);
                    CanbusFactory.updateValue(224, (bytes[startIndex + 10] >> 2) & 1);
                    CanbusFactory.updateValue(225, (bytes[startIndex + 10] >> 0) & 3);
                    CanbusFactory.updateValues(226, new int[]{(bytes[startIndex + 11] >> 3) & 1});
                    CanbusFactory.updateValue(227, (bytes[startIndex + 11] >> 2) & 1);
                    CanbusFactory.updateValue(228, (bytes[startIndex + 11] >> 1) & 1);
                    CanbusFactory.updateValue(229, (bytes[startIndex + 11] >> 0) & 1);
                } else if (c == 11338183 || c == 11403719) {
                    CanbusFactory.updateValues(230, new int[]{(bytes[startIndex + 2] >> 2) & 3});
                    CanbusFactory.updateValue(231, bytes[startIndex + 2] & 3);
                    CanbusFactory.updateValues(232, new int[]{(bytes[startIndex + 3] >> 4) & 15});
                    CanbusFactory.updateValue(233, (bytes[startIndex + 3] >> 2) & 3);
                    CanbusFactory.updateValue(234, bytes[startIndex + 3] & 3);
                    CanbusFactory.updateValues(235, new int[]{(bytes[startIndex + 4] >> 6) & 1});
                    CanbusFactory.updateValue(236, (bytes[startIndex + 4] >> 5) & 1);
                    CanbusFactory.updateValue(237, (bytes[startIndex + 4] >> 3) & 1);
                    CanbusFactory.updateValue(238, (bytes[startIndex + 4] >> 2) & 1);
                    CanbusFactory.updateValue(239, (bytes[startIndex + 4] >> 1) & 1);
                    CanbusFactory.updateValue(240, bytes[startIndex + 4] & 1);
                    CanbusFactory.updateValues(241, new int[]{(bytes[startIndex + 5] >> 3) & 3});
                    CanbusFactory.updateValue(242, (bytes[startIndex + 5] >> 1) & 1);
                    CanbusFactory.updateValue(243, bytes[startIndex + 5] & 1);
                    CanbusFactory.updateValues(244, new int[]{(bytes[startIndex + 6] >> 6) & 1});
                    CanbusFactory.updateValue(245, (bytes[startIndex + 6] >> 5) & 1);
                    CanbusFactory.updateValue(246, (bytes[startIndex + 6] >> 2) & 3);
                    CanbusFactory.updateValue(247, (bytes[startIndex + 6] >> 1) & 1);
                    CanbusFactory.updateValue(248, bytes[startIndex + 6] & 1);
                    CanbusFactory.updateValues(249, new int[]{(bytes[startIndex + 10] >> 7) & 1});
                    CanbusFactory.updateValue(250, (bytes[startIndex + 10] >> 5) & 3);
                    CanbusFactory.updateValue(251, (bytes[startIndex + 10] >> 3) & 1);
                    CanbusFactory.updateValue(252, (bytes[startIndex + 10] >> 2) & 1);
                    CanbusFactory.updateValue(253, (bytes[startIndex + 10] >> 0) & 3);
                    CanbusFactory.updateValues(254, new int[]{(bytes[startIndex + 11] >> 4) & 3});
                    CanbusFactory.updateValue(255, (bytes[startIndex + 11] >> 3) & 1);
                    CanbusFactory.updateValue(256, (bytes[startIndex + 11] >> 2) & 1);
                    CanbusFactory.updateValue(257, (bytes[startIndex + 11] >> 1) & 1);
                } else {
                    CanbusFactory.updateValue(98, (bytes[startIndex + 2] >> 0) & 3);
                    CanbusFactory.updateValues(99, new int[]{(bytes[startIndex + 3] >> 4) & 15});
                    CanbusFactory.updateValue(120, (bytes[startIndex + 3] >> 3) & 1);
                    CanbusFactory.updateValue(121, (bytes[startIndex + 3] >> 2) & 1);
                    CanbusFactory.updateValue(100, (bytes[startIndex + 3] >> 0) & 3);
                    CanbusFactory.updateValues(101, new int[]{(bytes[startIndex + 4] >> 5) & 3});
                    CanbusFactory.updateValue(102, (bytes[startIndex + 4] >> 4) & 1);
                    CanbusFactory.updateValue(103, (bytes[startIndex + 4] >> 3) & 1);
                    CanbusFactory.updateValue(104, (bytes[startIndex + 4] >> 2) & 1);
                    CanbusFactory.updateValue(105, (bytes[startIndex + 4] >> 0) & 3);
                    CanbusFactory.updateValues(106, new int[]{(bytes[startIndex + 5] >> 1) & 1});
                    CanbusFactory.updateValue(107, (bytes[startIndex + 5] >> 0) & 1);
                    CanbusFactory.updateValues(122, new int[]{(bytes[startIndex + 6] >> 7) & 1});
                    CanbusFactory.updateValue(123, (bytes[startIndex + 6] >> 6) & 1);
                    CanbusFactory.updateValue(124, (bytes[startIndex + 6] >> 5) & 1);
                    CanbusFactory.updateValue(186, (bytes[startIndex + 6] >> 4) & 1);
                    CanbusFactory.updateValue(187, (bytes[startIndex + 6] >> 3) & 1);
                    CanbusFactory.updateValue(188, (bytes[startIndex + 6] >> 2) & 1);
                    CanbusFactory.updateValue(189, (bytes[startIndex + 6] >> 0) & 3);
                    CanbusFactory.updateValue(125, (bytes[startIndex + 7] >> 0) & 255);
                    CanbusFactory.updateValues(126, new int[]{3 & (bytes[startIndex + 8] >> 4)});
                    CanbusFactory.updateValue(127, (bytes[startIndex + 8] >> 0) & 15);
                    CanbusFactory.updateValue(128, 255 & (bytes[startIndex + 9] >> 0));
                    CanbusFactory.updateValues(129, new int[]{(bytes[startIndex + 10] >> 7) & 1});
                    CanbusFactory.updateValue(130, (bytes[startIndex + 10] >> 6) & 1);
                    CanbusFactory.updateValue(131, (bytes[startIndex + 10] >> 5) & 1);
                    CanbusFactory.updateValue(132, (bytes[startIndex + 10] >> 4) & 1);
                    CanbusFactory.updateValue(133, (bytes[startIndex + 10] >> 0) & 7);
                }
                break;
            case 82://轮胎气压
                // Bytes 2 and 3 are split into high and low nibbles for slots 108 to 111; bytes 4
                // to 7 go raw to slots 112 to 115, and bytes 8 to 11 to slots 116 to 119.
                CanbusFactory.updateValues(108, new int[]{(bytes[startIndex + 2] >> 4) & 15});
                CanbusFactory.updateValue(109, (bytes[startIndex + 2] >> 0) & 15);
                CanbusFactory.updateValues(110, new int[]{(bytes[startIndex + 3] >> 4) & 15});
                CanbusFactory.updateValue(111, (bytes[startIndex + 3] >> 0) & 15);
                CanbusFactory.updateValues(112, new int[]{bytes[startIndex + 4] & 255});
                CanbusFactory.updateValues(113, new int[]{bytes[startIndex + 5] & 255});
                CanbusFactory.updateValues(114, new int[]{bytes[startIndex + 6] & 255});
                CanbusFactory.updateValues(115, new int[]{bytes[startIndex + 7] & 255});

                // Each of bytes 4 to 7 is also scaled by 544/1000 with integer division and tagged
                // in the high byte with 0x21 to 0x24 for its position; raw 200 gives 108 and so
                // 0x216C. The largest raw value, 255, scales to 138, so the scaled value never
                // reaches the tag bits.
                int i6_change = (bytes[startIndex + 4]&0xFF)*544/1000|0x2100;
                int i7_change = (bytes[startIndex + 5]&0xFF)*544/1000|0x2200;
                int i8_change = (bytes[startIndex + 6]&0xFF)*544/1000|0x2300;
                int i9_change = (bytes[startIndex + 7]&0xFF)*544/1000|0x2400;

                // Each tagged value goes to the widget callbacks under key 1049 with sub-code 8,
                // one update per position.
                ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{8, i6_change},null,null);
                ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{8, i7_change},null,null);
                ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{8, i8_change},null,null);
                ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{8, i9_change},null,null);

                CanbusFactory.updateValue(116, bytes[startIndex + 8] & 255);
                CanbusFactory.updateValue(117, bytes[startIndex + 9] & 255);
                CanbusFactory.updateValue(118, bytes[startIndex + 10] & 255);
                CanbusFactory.updateValue(119, bytes[startIndex + 11] & 255);

                break;
            case 125:
                // Only sub-type 1 is acted on: bits 3 and 4 of byte 3 go to applyLightStates, and
                // the whole byte goes to the widgets under key 1049 with sub-code 11.
                if ((bytes[startIndex + 2] & 255) == 1) {
                    ControlHub.CommandPackets.applyLightStates(bytes[startIndex + 3] >> 3 & 1, bytes[startIndex + 3] >> 4 & 1, 0);
                    ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{11, bytes[startIndex + 3] & 255}, null, null);
                }
                break;
            case 127:
                // The text starts two bytes after the type byte, so frameLength counts from
                // startIndex; it is decoded with the platform default charset.
                CanbusFactory.setDisplayName(new String(bytes, startIndex + 2, frameLength - 2));
                break;
            default:
                break;
        }
    }

    // 发送数据
    @Override
    public void cmd(int type, int[] data, float[] floatData, String[] strData) {
        // Forwards data unchanged to the MCU with a command byte chosen by type. Type 1 needs six
        // data values and the others need two, and unknown types send nothing. floatData and
        // strData are not read.
        switch (type) {
            case 0:
                ToolkitDev.writeMcu(227, 128, 2, data[0], data[1]);
                break;
            case 1:
                ToolkitDev.writeMcu(227, 138, 6, data[0], data[1], data[2], data[3], data[4], data[5]);
                break;
            case 2:
                ToolkitDev.writeMcu(227, 144, 2, data[0], data[1]);
                break;
            case 3:
                ToolkitDev.writeMcu(227, 131, 2, data[0], data[1]);
                break;
            case 4:
                ToolkitDev.writeMcu(227, 132, 2, data[0], data[1]);
                break;
            case 5:
                ToolkitDev.writeMcu(227, 133, 2, data[0], data[1]);
                break;
            default:
                break;
        }
    }

    /**
     * Returns null for every query.
     */
    @Override
    public ModuleObject get(int type, int[] intData, float[] floatData, String[] strData) {
        return null;
    }

    // 回报指定编号的状态值
    @Override
    public void register(IModuleCallback request, int key, int mask) {
        // Reports one slot's current value to the caller at once; keys outside 0 to 259 are
        // ignored, and mask is not read.
        if (key >= 0 && key < 260) {
            ModuleCallbackList.update(request, key, CanBusState.slotValues[key]);
        }
    }

    // 发送命令，50ms 后再发送全零复位
    public final void sendLightCommand(int lightCode, int busId) {
        // busId picks which of the six data bytes carries lightCode, so code 4 on bus 1 writes 0,
        // 4, 0, 0, 0, 0. A busId outside 0 to 5 writes only the zero frame. The calling thread is
        // then blocked for 50 ms before the all-zero frame, so every call sends the code and then
        // clears it. The -118 shares its low eight bits with the 138 that cmd type 1 writes in the
        // same six-byte layout.
        switch (busId) {
            case 0:
                ToolkitDev.writeMcu(227, -118, 6, lightCode, 0, 0, 0, 0, 0);
                break;
            case 1:
                ToolkitDev.writeMcu(227, -118, 6, 0, lightCode, 0, 0, 0, 0);
                break;
            case 2:
                ToolkitDev.writeMcu(227, -118, 6, 0, 0, lightCode, 0, 0, 0);
                break;
            case 3:
                ToolkitDev.writeMcu(227, -118, 6, 0, 0, 0, lightCode, 0, 0);
                break;
            case 4:
                ToolkitDev.writeMcu(227, -118, 6, 0, 0, 0, 0, lightCode, 0);
                break;
            case 5:
                ToolkitDev.writeMcu(227, -118, 6, 0, 0, 0, 0, 0, lightCode);
                break;
        }
        ToolkitApp.threadSleep(50L);
        ToolkitDev.writeMcu(227, -118, 6, 0, 0, 0, 0, 0, 0);
    }

    // 同步命令
    public Runnable resetTask = new Runnable() {
        // Queued in onInit; sends sendInitCommand's packet.
        @Override
        public void run() {
            sendInitCommand();
        }
    };
    // 同步车辆类型
    public Runnable iconTask = new Runnable() {
        @Override
        public void run() {
            // Sends one code from 0 to 7 chosen by the source. Sources that share a code, such as
            // 14156230 and 8716743, get the same one, and any unlisted source gets 0.
            int carId = CanBusState.lastSource;
            if (carId == 16056773) {
                ToolkitDev.writeMcu(227, 238, 1, 1);
            } else if (carId == 14156230 || carId == 8716743) {
                ToolkitDev.writeMcu(227, 238, 1, 2);
            } else if (carId == 14549446) {
                ToolkitDev.writeMcu(227, 238, 1, 3);
            } else if (carId == 6750663) {
                ToolkitDev.writeMcu(227, 238, 1, 4);
            } else if (carId == 11272647) {
                ToolkitDev.writeMcu(227, 238, 1, 5);
            } else if (carId == 11338183 || carId == 11403719) {
                ToolkitDev.writeMcu(227, 238, 1, 6);
            } else if (carId == 12059079) {
                ToolkitDev.writeMcu(227, 238, 1, 7);
            } else {
                ToolkitDev.writeMcu(227, 238, 1, 0);
            }
        }
    };

    /// 隔次发送变化的导航文字
    public int tickCount = 0;
    /**
     * Last title and artist sent, compared by tickTask so that each text goes out only when it
     * changes; the first non-empty value is always sent.
     */
    public String lastSentText = "";
    public String lastSentAux = "";
    public Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            // Works only on every other run (counts 1, 3, 5 …) and only while DataMain.sAppId is
            // 9, 8 or 3. The title goes as text type 0x70 and the artist as 0x71, each only when
            // non-null and changed.
            if (++tickCount % 2 == 1) {
                int appId = DataMain.sAppId;
                if (appId == 9 || appId == 8 || appId == 3) {
                    String naviText1 = DataMain.sId3Title;
                    if (naviText1 != null && !lastSentText.equals(naviText1)) {
                        // 发送文字1
                        sendTypedText((byte) 0x70, DataMain.sId3Title);
                        lastSentText = DataMain.sId3Title;
                    }
                    String naviText2 = DataMain.sId3Artist;
                    if (naviText2 != null && !lastSentAux.equals(naviText2)) {
                        // 发送文字2
                        sendTypedText((byte) 0x71, DataMain.sId3Artist);
                        lastSentAux = DataMain.sId3Artist;
                    }
                }
            }
        }
    };

    /// 电话状态或号码变化时发送
    public int lastState = -1;
    /**
     * stateFlag records whether the last sent phone state was 3, 4 or 5; roadText holds the last
     * phone number sent and is never null.
     */
    public boolean stateFlag = false;
    public String roadText = "";
    public Runnable stateTask = new Runnable() {
        @Override
        public void run() {
            // Phone states 1, 2 and 6 map to 2, states 3, 4 and 5 map to 1, and anything else maps
            // to 0. A packet goes out when this mapped value or the number changes. A number that
            // turns null is stored as empty but sends nothing on its own.
            int phoneState = DataBt.sPhoneState;
            boolean state = phoneState == 5 || phoneState == 3 || phoneState == 4;
            int i;
            switch (phoneState) {
                case 1:
                case 2:
                case 6:
                    i = 2;
                    break;
                case 3:
                case 4:
                case 5:
                    i = 1;
                    break;
                default:
                    i = 0;
                    break;
            }
            boolean isChanged = false;
            if (lastState != i) {
                lastState = i;
                isChanged = true;
            }
            if (!roadText.equals(DataBt.sPhoneNumber)) {
                roadText = DataBt.sPhoneNumber;
                if (roadText == null) {
                    roadText = "";
                } else {
                    isChanged = true;
                }
            }
            if (isChanged) {
                // 发送状态
                sendLabelPacket(lastState, roadText);
                // When the call flag flips, lastState is reset to 0 after sending, so the next
                // notification with the same state sends again. Entering state 4 sends (1, number)
                // on two notifications in a row. Leaving to state 0 sends once, because lastState
                // is already 0.
                if (stateFlag != state) {
                    stateFlag = state;
                    lastState = 0;
                }
            }
        }
    };


    /**
     * Navigation values filled by NaviReceiver and read by sendDirectionPacket and directionTask;
     * 255 in direction and lastDirection means no GPS angle has been converted yet.
     */
    public String roadName = "";
    public String unusedText = "";
    public int routeRemainDis = 0;
    public int segRemainDis = 0;
    public int carDirection = 0;
    public int routeAllTime = 0;
    public int routePercent = 0;
    public int iconId = 0;
    public int naviActive = 0;
    public int naviState = 0;
    public int lastDirection = 255;
    public int direction = 255;

    /**
     * Copies the navigation broadcast's extras into the fields above. It sends a road-name packet
     * as soon as the road changes and one direction packet at the end of any broadcast that
     * changed something.
     */
    public class NaviReceiver extends BroadcastReceiver {
        public NaviReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle extras = intent.getExtras();
            if ("AUTONAVI_STANDARD_BROADCAST_SEND".equals(action) && extras != null) {
                try {
                    boolean notifyChanged = false;
                    // KEY_TYPE 10019 carries a state: 8 and 10 mark navigation active, 2, 9, 11,
                    // 12 and 39 mark it inactive, and other states change nothing. Bundle.getInt
                    // returns 0 for a missing key, so a broadcast without KEY_TYPE matches neither
                    // branch.
                    if (extras.getInt("KEY_TYPE") == 10019) {
                        switch (extras.getInt("EXTRA_STATE")) {
                            case 10:
                            case 8:
                                naviState = 1;
                                naviActive = 1;
                                notifyChanged = true;
                                break;
                            case 2:
                            case 39:
                                naviState = 0;
                                naviActive = 0;
                                notifyChanged = true;
                                break;
                            case 9:
                            case 11:
                            case 12:
                                naviState = 0;
                                naviActive = 0;
                                notifyChanged = true;
                                break;
                        }
                    }
                    if (extras.getInt("KEY_TYPE") == 10001) {
                        // A missing or unchanged road name is skipped; a new one is sent at once
                        // with sendRoadNamePacket.
                        if (!roadName.equals(extras.getString("CUR_ROAD_NAME")) && extras.getString("CUR_ROAD_NAME") != null) {
                            roadName = extras.getString("CUR_ROAD_NAME");
                            sendRoadNamePacket(roadName);
                            // 道路
                        }
                        // A change in segment distance does not trigger a direction packet by
                        // itself, but the new value goes out with the next one.
                        if (segRemainDis != extras.getInt("SEG_REMAIN_DIS")) {
                            segRemainDis = extras.getInt("SEG_REMAIN_DIS");
                            // 路段剩余距离
                        }
                        if (routeRemainDis != extras.getInt("ROUTE_REMAIN_DIS")) {
                            routeRemainDis = extras.getInt("ROUTE_REMAIN_DIS");
                            // The percentage uses the same broadcast's total distance and is
                            // skipped when that total is 0; a total of 10000 with 2500 remaining
                            // gives 75.
                            if (extras.getInt("ROUTE_ALL_DIS") != 0) {
                                routePercent = ((extras.getInt("ROUTE_ALL_DIS") - extras.getInt("ROUTE_REMAIN_DIS")) * 100) / extras.getInt("ROUTE_ALL_DIS");
                            }
                            notifyChanged = true;
                            // 路线剩余距离，路线总距离
                        }
                        if (carDirection != extras.getInt("CAR_DIRECTION")) {
                            carDirection = extras.getInt("CAR_DIRECTION");
                            notifyChanged = true;
                            // 车方向
                        }
                        if (routeAllTime != extras.getInt("ROUTE_ALL_TIME")) {
                            routeAllTime = extras.getInt("ROUTE_ALL_TIME");
                            notifyChanged = true;
                            // 路线时间
                        }
                        if (iconId != extras.getInt("ICON") && extras.getInt("KEY_TYPE") == 10001) {
                            iconId = extras.getInt("ICON");
                            notifyChanged = true;
                            // 图标
                        }
                    }
                    // One direction packet covers all changes in this broadcast. Any exception
                    // while reading extras is printed, and the rest of the broadcast is skipped.
                    if (notifyChanged == true) {
                        sendDirectionPacket();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public Runnable directionTask = new Runnable() {
        @Override
        public void run() {
            // A new direction is sent directly only while naviState is 0; during navigation it
            // goes out only inside sendDirectionPacket. lastDirection is updated either way, so a
            // change made during navigation is not resent here when navigation ends.
            direction = angleToDirection(DataMain.sGpsAngle);
            // 方向
            if (direction != lastDirection) {
                if (naviState == 0) {
                    ToolkitDev.writeMcu(227, -55, 5, naviState, direction, 0, 0, 0);
                }
                lastDirection = direction;
            }
        }
    };

    /**
     * Encodes up to 29 chars as two bytes each, low byte first. They follow a four-byte header of
     * -29 (227 in the low eight bits), the text type, the byte count plus one, and 17. "AB" with
     * type 0x70 gives -29, 112, 5, 17, 65, 0, 66, 0. Each byte is stored sign-extended, so 0xE9
     * appears as -23.
     */
    public final void sendTypedText(byte headerCode, String content) {
        if (content != null) {
            int charCount = content.length();
            if (charCount > 29) {
                charCount = 29;
            }

            byte[] textBytes = new byte[charCount << 1];

            for (int j = 0; j < charCount; ++j) {
                int codePoint = content.codePointAt(j);
                textBytes[j << 1] = (byte) (codePoint & 255);
                textBytes[(j << 1) + 1] = (byte) (codePoint >> 8 & 255);
            }

            int[] payload = new int[(textBytes.length & 255) + 4];
            payload[0] = -29;
            payload[1] = headerCode;
            payload[2] = (byte) (textBytes.length + 1);
            payload[3] = 17;

            for (int k = 0; k < textBytes.length; ++k) {
                payload[4 + k] = textBytes[k];
            }

            ToolkitDev.writeMcu(payload);
        }
    }

    /**
     * Builds -29, -59, length plus two, flag, 1, then one byte per char, keeping only each char's
     * low eight bits. The chars are copied only when flag is 1, so for other flags the frame keeps
     * its full length but ends in zeros. Flag 2 with "123" gives -29, -59, 5, 2, 1, 0, 0, 0.
     */
    public final void sendLabelPacket(int flag, String label) {
        if (label != null) {
            char[] charArray = label.toCharArray();
            int[] frame = new int[5 + charArray.length];
            frame[0] = -29;
            frame[1] = -59;
            frame[2] = (byte) (charArray.length + 2);
            frame[3] = (byte) flag;
            frame[4] = 1;
            if (flag == 1) {
                for (int i = 0; i < label.length(); ++i) {
                    frame[5 + i] = (byte) charArray[i];
                }
            }
            ToolkitDev.writeMcu(frame);
        }
    }

    /**
     * Outside app 1 it sends the fixed pair 255, 0. For app 1 it sends 1, 1, a band flag (0 for
     * bands 65536 to 65538, 16 otherwise), then the frequency's low byte and high byte, so 10110
     * goes as 126, 39.
     */
    public static void sendInitCommand() {
        if (DataMain.sAppId != 1) {
            ToolkitDev.writeMcu(227, 192, 2, 255, 0);
        } else {
            int param1;
            if (DataRadio.sBand >= 65536 && DataRadio.sBand <= 65538) {
                param1 = 0;
            } else {
                param1 = 16;
            }
            ToolkitDev.writeMcu(227, 192, 5, 1, 1, param1, DataRadio.sFreq & 255, (DataRadio.sFreq >> 8) & 255);
        }
    }

    // 道路名按高字节在前的双字节编码发送
    public final void sendRoadNamePacket(String roadName) {
        // Unlike sendTypedText, each char goes high byte first, up to 127 chars, and a null name
        // is sent as two spaces. "A" gives -29, -54, 3, 17, 0, 65; at 127 chars the length byte,
        // 255, is stored as -1.
        if (roadName == null) {
            roadName = "  ";
        }
        int length = roadName.length();
        if (length > 127) {
            length = 127;
        }
        int byteCount = length << 1;
        byte[] roadBytes = new byte[byteCount];
        for (int j = 0; j < length; j++) {
            int codePoint = roadName.codePointAt(j);
            roadBytes[j << 1] = (byte) (codePoint >> 8 & 255);
            roadBytes[(j << 1) + 1] = (byte) (codePoint & 255);
        }
        int[] frame = new int[4 + (byteCount & 255)];
        frame[0] = -29;
        frame[1] = -54;
        frame[2] = (byte) (byteCount + 1);
        frame[3] = 17;
        for (int i = 0; i < byteCount; i++) {
            frame[i + 4] = roadBytes[i];
        }
        ToolkitDev.writeMcu(frame);
    }

    /**
     * Sends nothing unless iconId is 1 to 20. The segment distance goes as three bytes, lowest
     * first, so 70000 is sent as 112, 17, 1, followed by modeTable[iconId]. direction is whatever
     * directionTask last computed, which is 255 before its first run.
     */
    public final void sendDirectionPacket() {
        if (iconId > 0 && iconId < modeTable.length) {
            ToolkitDev.writeMcu(227, 201, 6, naviState, direction, segRemainDis & 255, (segRemainDis >> 8) & 255, (segRemainDis >> 16) & 255, modeTable[iconId]);
        }
    }

    // 角度转换为八方位编号，无法识别时为 15
    public final int angleToDirection(int angle) {
        // Angles above 360 are reduced modulo 360 and negatives are wrapped, so -90 becomes 270
        // and -360 becomes 360. For whole degrees the result is 1 for 0 to 22 and 338 to 360, 2
        // for 23 to 67, 3 for 68 to 112, 4 for 113 to 157, 5 for 158 to 202, 6 for 203 to 247, 7
        // for 248 to 292, and 8 for 293 to 337.
        if (angle > 360) {
            angle %= 360;
        }
        if (angle < 0) {
            angle = 360 - Math.abs(angle % 360);
        }
        return (double) angle <= 22.5D && angle >= 0 || (double) angle >= 337.5D && angle <= 360 ? 1 :
                (double) angle > 22.5D && (double) angle < 67.5D ? 2 :
                        (double) angle >= 67.5D && (double) angle <= 112.5D ? 3 :
                                (double) angle > 112.5D && (double) angle < 157.5D ? 4 :
                                        (double) angle >= 157.5D && (double) angle <= 202.5D ? 5 :
                                                (double) angle > 202.5D && (double) angle < 247.5D ? 6 :
                                                        (double) angle >= 247.5D && (double) angle <= 292.5D ? 7 :
                                                                (double) angle > 292.5D && (double) angle < 337.5D ? 8 : 15;
    }
}
