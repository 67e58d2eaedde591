package module.canbus;

import android.content.Intent;
import android.os.SystemProperties;

import app.App;

import app.bluetooth.BtState;

import module.canbus.CanbusBase;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;

import util.JumpPage;
import util.IReceiver;
import common.HandlerHelper;
import common.HandlerProvider;
import util.ToolkitMath;
import util.HandlerNotRemove;
import common.ModuleCallback;
import util.Utils;

import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;

import app.DataApp;
import app.ObjApp;

import base.event.KeyEventManager;

import module.main.DataMain;
import module.main.HandlerMain;

import app.sound.EqState;

import java.nio.charset.Charset;

import plugins.ZLink;

import dev.ToolkitDev;

import util.log.LogType;

/**
 * Decodes incoming CAN frames and forwards their fields as parameters, widget events, keys and
 * camera or app actions. data[dataStartIdx] holds the command byte and the payload starts at
 * dataStartIdx + 2. Most state lives in public fields, so other code can see and change it between
 * frames.
 */
public class CanbusController4 extends CanbusBase implements IReceiver {
    /**
     * Set by command 49 from its first payload byte and clamped to 0..40.
     */
    public static int lastDisplayState;
    // last twelve values sent for command 4, compared before dispatching
    public static final int[] sendBuffer = new int[12];
    // last values sent per index for command 7
    public static final int[] levelValues = new int[256];
    /**
     * Only the value 1 turns on the turn-signal camera handling in commands 112, -47 and 125/1.
     * Any other value skips that handling entirely.
     */
    public static int airModeEnabled = 0;
    /**
     * While this is 0, every command -47 frame is dropped before any of its fields are read.
     */
    public static int acEnabled = 1;
    public NaviBroadcastReceiver autoNaviReceiver;
    /**
     * Written by command 119. It stays null until the first ASCII or "unicode" name arrives, and
     * keeps its old value when the encoding byte is anything else.
     */
    public String carModel;
    /**
     * Row of idMapA for the key that is held down. The value 255 means no key is held, so a
     * release frame that arrives with nothing held sends nothing.
     */
    public int pageIndex;
    /**
     * Row of idMapB used by command -45. It is only updated for non-zero codes and is never reset
     * to 255.
     */
    public int pageIndexAlt;
    /**
     * Row of idMapC for the key held via command 42. The value 255 means none is held.
     */
    public int pageIndexRaw;
    /**
     * Indexed by a delay byte clamped to 0..11: raw 3 gives 200, raw 20 clamps to 11 and gives
     * 1000. Both index 0 and index 7 give 600.
     */
    public final int[] delayTimes = {600, 100, 120, 200, 300, 400, 500, 600, 700, 800, 900, 1000};
    public final int modeAuto;
    public final int modeOff;
    public final int busId;
    /**
     * Last air bit seen in command 33 (payload byte +6, bit 6). Both source lists in that command
     * compare against it, so it only reacts to changes.
     */
    public int airState;
    /**
     * Last key state (0, 1 or 2) from command 32 on models that send release, press and long
     * press. Commands 7, 9 and 10 share it, so a transition is counted across all three.
     */
    public int fanLevel;
    /**
     * Set when a long press (state 2) has already sent its key, so that the release that follows
     * sends no short-press key.
     */
    public boolean modeFlag;
    public int extraValue;
    public int commandValue;
    /**
     * Rows are {code, key}. Column 0 is matched against the incoming code and column 1 is the key
     * passed to CanbusKeys.sendKey.
     */
    public int[][] idMapA;
    public int lightState;
    public int[][] idMapB;
    public int panelCommand;
    public int[][] idMapC;
    public int lastModeValue;
    /**
     * Posted 4000 or 2000 ms after a turn signal goes off. It is always removed before being
     * posted again, so only the latest off event counts.
     */
    public Runnable delayedOff;
    /**
     * Set to 20 when a signal turns on. While it is above zero, a signal going off schedules
     * delayedOff instead of refreshing the camera at once.
     */
    public int countdown;
    public Runnable decrementTask;
    /**
     * Set by command 125/8. While it is true, command 41 steering frames are ignored. Nothing in
     * this method clears it.
     */
    public boolean paused;
    /**
     * Set once command 125/1 has handled turn signals. After that, command -47 skips its own
     * signal logic, so the two sources never both drive the camera.
     */
    public boolean lightFrameSeen;
    /**
     * Set by every accepted command -47 frame. After that, command 112 stops driving the camera
     * from turn signals.
     */
    public boolean statusFrameSeen;
    public int doorState;
    /**
     * Marks that value 17 in command 125/241 launched an app. A later value 1 then sends key 6
     * only while this is set. This method never clears it.
     */
    public boolean doorPending;
    public int extraLevel;
    public Runnable offTask;
    public int extraCounter;
    public int extraState;
    public int extraIndex;
    public int extraMode;
    public int extraFlags;
    public Runnable refreshTask;
    public Runnable displayTask;
    /**
     * Shared by commands 112, -47 and 125/1, so an edge is detected against whichever of them
     * wrote last.
     */
    public int signalState;
    /**
     * Second signal bit, tracked only when useArmBackCar is true.
     */
    public int secondarySignalState;
    public int mirrorFlag;
    public int lastByte;
    /**
     * When true, turn signals drive setArmBackCar instead of opening the right camera. Every
     * signal-off also goes through the 4000 ms delayedOff.
     */
    public boolean useArmBackCar;
    public Runnable fuelTask;

    /**
     * Coalesces rapid value changes into one MCU send delayMs later, carrying the latest value.
     */
    public static class DelayedCommand implements Runnable {
        public int value;
        public boolean pending = false;
        public final int commandId;
        public final int delayMs;

        public DelayedCommand(int commandId, int delayMs) {
            this.commandId = commandId;
            this.delayMs = delayMs;
        }

        // stores the latest value and schedules a single send if none is pending
        public synchronized void scheduleValue(int newValue) {
            this.value = newValue;
            if (!pending) {
                pending = true;
                // While a send is pending, further calls only overwrite value, so for example five
                // calls within delayMs produce a single send of the fifth value.
                HandlerNotRemove.getInstance().postDelayed(this, delayMs);
            }
        }

        @Override
        public synchronized void run() {
            ToolkitDev.writeMcu(227, 132, 2, commandId, value);
            pending = false;
        }
    }

    // limits a frame-supplied length to the bytes actually present after offset
    private static int boundedLength(byte[] data, int offset, int length) {
        // Example: a 20-byte array, offset 5 and length 30 give 15. An offset past the end or a
        // negative length gives 0, never a negative count, so the String constructors below get a
        // range that exists.
        return Math.max(0, Math.min(length, data.length - offset));
    }

    @Override
    public void onHandle(byte[] data, int dataStartIdx, int packetLenNoCsx) {
        byte cmd = data[dataStartIdx];
        switch (cmd) {
            case -14: {
                // The sub-command sits at +2 and its values start at +3.
                int subCmdIdx = dataStartIdx + 2;
                if (data[subCmdIdx] == 1) {
                    int valueIdx = dataStartIdx + 3;
                    if (data[valueIdx] == 1) {
                        // A key is sent as a 0 call followed by a 1 call, the same pair command 32
                        // splits between press and release.
                        CanbusKeys.sendKey(72, 0);
                        CanbusKeys.sendKey(72, 1);
                    } else if (data[valueIdx] == 2) {
                        CanbusKeys.sendKey(71, 0);
                        CanbusKeys.sendKey(71, 1);
                    }
                } else if (data[subCmdIdx] == 2) {
                    CanbusFactory.sendParam(232, data[dataStartIdx + 3] & 0xff);
                } else if (data[subCmdIdx] == 3) {
                    int valueIdx = dataStartIdx + 3;
                    CanbusFactory.sendParamArray(233, new int[]{data[valueIdx] & 0xff});
                    ModuleCallback.dispatch(CanBusState.widgetSlots, 1049, new int[]{9, data[valueIdx] & 0xff}, null, null);
                } else if (data[subCmdIdx] == 6) {
                    // Spoken prompts chosen by the code at +3. Codes 3 to 7 also read +4, where 1
                    // and 0 select the two prompts and any other value says nothing.
                    switch (data[dataStartIdx + 3]) {
                        case 1:
                            sendTts("请主驾驶乘客系好安全带");
                            break;
                        case 2:
                            sendTts("请副驾驶乘客系好安全带");
                            break;
                        case 3:
                            if (data[dataStartIdx + 4] == 1) {
                                sendTts("左前门已打开");
                                // Only front-door openings are also written to the log.
                                ObjApp.getSettingsStore().log(LogType.CANBUS, "exectue_tts voice 左前门已打开");
                            } else if (data[dataStartIdx + 4] == 0) {
                                sendTts("左前门已关闭");
                            }
                            break;
                        case 4:
                            if (data[dataStartIdx + 4] == 1) {
                                sendTts("右前门已打开");
                                ObjApp.getSettingsStore().log(LogType.CANBUS, "exectue_tts voice 右前门已打开");
                            } else if (data[dataStartIdx + 4] == 0) {
                                sendTts("右前门已关闭");
                            }
                            break;
                        case 5:
                            if (data[dataStartIdx + 4] == 1) {
                                sendTts("左后门已打开");
                            } else if (data[dataStartIdx + 4] == 0) {
                                sendTts("左后门已关闭");
                            }
                            break;
                        case 6:
                            if (data[dataStartIdx + 4] == 1) {
                                sendTts("右后门已打开");
                            } else if (data[dataStartIdx + 4] == 0) {
                                sendTts("右后门已关闭");
                            }
                            break;
                        case 7:
                            if (data[dataStartIdx + 4] == 1) {
                                sendTts("后备箱已打开");
                            } else if (data[dataStartIdx + 4] == 0) {
                                sendTts("后备箱已关闭");
                            }
                            break;
                        case 8:
                            sendTts("行驶里程剩余100公里请及时加油哦");
                            break;
                        case 9:
                            sendTts("行驶里程剩余50公里请及时加油哦");
                            break;
                        case 10:
                            sendTts("您已连续驾驶超过2小时，请勿疲劳驾驶哦");
                            break;
                        case 11:
                            sendTts("您已连续驾驶超过3小时，请勿疲劳驾驶哦");
                            break;
                        case 12:
                            sendTts("车速超过120");
                            break;
                        case 13:
                            sendTts("车速超过130");
                            break;
                        case 14:
                            sendTts("车速超过150，请勿激烈驾驶哦");
                            break;
                        case 15:
                            sendTts("车速超过170，请勿危险驾驶哦");
                            break;
                        default:
                            break;
                    }
                } else if (data[subCmdIdx] == 7) {
                    CanbusFactory.sendParam(264, data[dataStartIdx + 3] & 0xff);
                    CanbusFactory.sendParam(265, data[dataStartIdx + 4] & 0xff);
                    CanbusFactory.sendParam(266, data[dataStartIdx + 5] & 0xff);
                    CanbusFactory.sendParam(267, data[dataStartIdx + 6] & 0xff);
                    CanbusFactory.sendParam(268, data[dataStartIdx + 7] & 0xff);
                } else if (data[subCmdIdx] == 8) {
                    int valueIdx = dataStartIdx + 3;
                    CanbusFactory.sendParamArray(269, new int[]{data[valueIdx] & 0xff});
                    ModuleCallback.dispatch(CanBusState.widgetSlots, 1049, new int[]{7, data[valueIdx] & 0xff}, null, null);
                } else if (data[subCmdIdx] == 22) {
                    CanbusFactory.sendParam(295, data[dataStartIdx + 3] & 0xff);
                } else if (data[subCmdIdx] == 20) {
                    // Only the low two bits are kept, so the sign of the byte does not matter.
                    ModuleCallback.dispatch(CanBusState.widgetSlots, 1049, new int[]{10, data[dataStartIdx + 3] >> 0 & 3}, null, null);
                } else if (data[subCmdIdx] == 21) {
                    switch (data[dataStartIdx + 3]) {
                        case 0:
                            // View keys are dispatched only when the 360 camera is enabled;
                            // otherwise the frame is ignored.
                            if (CanbusFactory.isCamera360Enabled()) {
                                KeyEventManager.getInstance().disphandleEvent(614);
                            }
                            break;
                        case 1:
                            if (CanbusFactory.isCamera360Enabled()) {
                                KeyEventManager.getInstance().disphandleEvent(591);
                            }
                            break;
                        case 2:
                            if (CanbusFactory.isCamera360Enabled()) {
                                KeyEventManager.getInstance().disphandleEvent(592);
                            }
                            break;
                        case 3:
                            if (CanbusFactory.isCamera360Enabled()) {
                                KeyEventManager.getInstance().disphandleEvent(595);
                            }
                            break;
                        case 4:
                            if (CanbusFactory.isCamera360Enabled()) {
                                KeyEventManager.getInstance().disphandleEvent(596);
                            }
                            break;
                        default:
                            break;
                    }
                } else if (data[subCmdIdx] == 23) {
                    CanbusFactory.sendParam(296, data[dataStartIdx + 3] & 0xff);
                } else if (data[subCmdIdx] == 24) {
                    CanbusFactory.sendParam(297, data[dataStartIdx + 3] & 0xff);
                } else if (data[subCmdIdx] == 25) {
                    CanbusFactory.sendParam(298, data[dataStartIdx + 3] & 0xff);
                } else if (data[subCmdIdx] == 26) {
                    CanbusFactory.sendParam(299, data[dataStartIdx + 3] & 0xff);
                } else if (data[subCmdIdx] == 27) {
                    CanbusFactory.sendParam(306, data[dataStartIdx + 3] & 0xff);
                    CanbusFactory.sendParam(307, data[dataStartIdx + 4] & 0xff);
                }
                break;
            }
            case 7: {
                byte flags = data[dataStartIdx + 2];
                byte countByte = data[dataStartIdx + 3];
                byte indexByte = data[dataStartIdx + 4];
                byte highByte = data[dataStartIdx + 5];
                byte lowByte = data[dataStartIdx + 6];
                int count = countByte & 0xff;
                // The count is capped at 40, so later indexes stay below 40.
                if (count < 0) {
                    count = 0;
                } else if (count > 40) {
                    count = 40;
                }
                int[] slotValues = CanBusState.slotValues;
                if (slotValues[244] != count) {
                    slotValues[244] = count;
                    ModuleCallback.dispatch(CanBusState.widgetSlots, 244, new int[]{count}, null, null);
                }
                int index = indexByte & 0xff;
                // With a count of 0, maxIndex is -1 and the next check moves index back to 0. The
                // index therefore always stays within 0..39 of levelValues.
                int maxIndex = count - 1;
                if (index > maxIndex) {
                    index = maxIndex;
                }
                if (index < 0) {
                    index = 0;
                }
                // Collapses any non-zero low nibble to 1.
                int flagValue = flags & 0xf;
                if (flagValue != 0) {
                    flagValue = 1;
                }
                // The high byte at +5 and the low byte at +6 form the value. Example: 0x01, 0x2C
                // gives 300, which becomes 3000 when the unit bit is clear.
                int value = lowByte & 0xff | (highByte & 0xff) << 8;
                int unitBit = flags >> 7 & 1;
                if (unitBit == 0) {
                    value *= 10;
                }
                // levelValues is static, so this change check persists across frames and
                // instances, and an unchanged value is never re-sent.
                if (levelValues[index] != value) {
                    levelValues[index] = value;
                    ModuleCallback.dispatch(CanBusState.widgetSlots, 243, new int[]{index, value, flagValue, unitBit}, null, null);
                }
                break;
            }
            case 20: {
                // Scales 0..255 to 0..100 with integer division: 128 gives 50 and 255 gives 100.
                // Only models 23 and 24 use it.
                int percentRaw = data[dataStartIdx + 2] & 0xff;
                int model = CanBusState.lockState;
                if (model == 23 || model == 24) {
                    HandlerMain.setPercentValue(percentRaw * 100 / 255);
                }
                break;
            }
            case 22: {
                int highIdx = dataStartIdx + 3;
                int lowIdx = dataStartIdx + 2;
                // Little-endian, with the low byte at +2 and the high byte at +3. The & 0xff00
                // mask removes the sign extension of the high byte. Example: 0x34, 0x12 gives
                // 0x1234 = 4660 for both parameters.
                CanbusFactory.sendParamArray(149, new int[]{data[highIdx] << 8 & 0xff00 | data[lowIdx] & 0xff});
                CanbusFactory.sendParamArray(1031, new int[]{data[lowIdx] & 0xff | data[highIdx] << 8 & 0xff00});
                break;
            }
            case 80: {
                int valueIdx = dataStartIdx + 2;
                byte value = data[valueIdx];
                int model = CanBusState.lockState;
                // These are the same models that receive parameter 1013 from command -48 instead.
                if (model != 46 && model != 47 && model != 60 && model != 61 && model != 64 && model != 73 && model != 74
                        && model != 85) {
                    CanbusFactory.sendParam(1013, value & 0xff);
                }
                // Only a change of the byte toggles the rear camera state, and only when the 360
                // camera is off. Any non-zero value counts as on.
                if (lastByte != data[valueIdx]) {
                    lastByte = data[valueIdx];
                    if (!CanbusFactory.isCamera360Enabled()) {
                        if (lastByte != 0) {
                            CanbusFactory.setArmBackCar(1);
                        } else {
                            CanbusFactory.setArmBackCar(0);
                        }
                    }
                }
                // For model 22 only: the value 3 switches the handler to 5, and leaving 3 restores
                // the current app id. lastModeValue is updated only here.
                if (CanBusState.lockState == 22) {
                    int previous = lastModeValue;
                    if (previous != data[valueIdx]) {
                        if (data[valueIdx] == 3) {
                            EqState.defaultHandler.switchTo(5);
                        } else if (previous == 3) {
                            EqState.defaultHandler.switchTo(DataMain.currentAppId);
                        }
                        lastModeValue = data[valueIdx];
                    }
                }
                break;
            }
            case 82: {
                int highIdx = dataStartIdx + 2;
                int lowIdx = dataStartIdx + 3;
                // Parameter 308 takes the byte at +2 and 309 takes the low nibble at +3. Widget id
                // 15 gets them combined as a 16-bit value with +2 as the high byte.
                CanbusFactory.sendParamArray(308, new int[]{data[highIdx] & 0xff});
                CanbusFactory.sendParamArray(309, new int[]{data[lowIdx] & 0xf});
                ModuleCallback.dispatch(CanBusState.widgetSlots, 1049,
                        new int[]{15, data[lowIdx] & 0xff | data[highIdx] << 8 & 0xff00}, null, null);
                break;
            }
            case 3: {
                byte flags = data[dataStartIdx + 2];
                byte highByte = data[dataStartIdx + 3];
                byte lowByte = data[dataStartIdx + 4];
                // The scale is 10000 when bit 7 of the flags is set and 0 when it is clear.
                int unitBit = flags >> 7 & 1;
                int scale;
                if (unitBit == 0) {
                    scale = 0;
                } else if (unitBit == 1) {
                    scale = 10000;
                } else {
                    scale = unitBit;
                }
                int[] slotValues = CanBusState.slotValues;
                if (slotValues[238] != scale) {
                    slotValues[238] = scale;
                    ModuleCallback.dispatch(CanBusState.widgetSlots, 238, new int[]{scale}, null, null);
                }
                int bit6;
                if ((flags & 0x40) == 0) {
                    bit6 = 0;
                } else {
                    bit6 = 1;
                }
                // Each flag bit is dispatched only when it differs from the stored slot value.
                if (slotValues[247] != bit6) {
                    slotValues[247] = bit6;
                    ModuleCallback.dispatch(CanBusState.widgetSlots, 247, new int[]{bit6}, null, null);
                }
                int bit5;
                if ((flags & 0x20) == 0) {
                    bit5 = 0;
                } else {
                    bit5 = 1;
                }
                if (slotValues[245] != bit5) {
                    slotValues[245] = bit5;
                    ModuleCallback.dispatch(CanBusState.widgetSlots, 245, new int[]{bit5}, null, null);
                }
                int bit4;
                if ((flags & 0x10) == 0) {
                    bit4 = 0;
                } else {
                    bit4 = 1;
                }
                if (slotValues[246] != bit4) {
                    slotValues[246] = bit4;
                    ModuleCallback.dispatch(CanBusState.widgetSlots, 246, new int[]{bit4}, null, null);
                }
                // High byte at +3, low byte at +4, multiplied by ten when the unit bit is clear,
                // the same as command 7.
                int value = lowByte & 0xff | (highByte & 0xff) << 8;
                if (unitBit == 0) {
                    value *= 10;
                }
                if (slotValues[237] != value) {
                    slotValues[237] = value;
                    ModuleCallback.dispatch(CanBusState.widgetSlots, 237, new int[]{value}, null, null);
                }
                // The low nibble minus one, so a nibble of 0 gives -1.
                int level = (flags & 0xf) - 1;
                if (slotValues[239] != level) {
                    slotValues[239] = level;
                    ModuleCallback.dispatch(CanBusState.widgetSlots, 239, new int[]{level}, null, null);
                }
                break;
            }
            case 4: {
                // The interval is 6 when bit 7 is set and 12 otherwise.
                int interval = 12;
                int unitBit = data[dataStartIdx + 2] >> 7 & 1;
                if (unitBit != 0) {
                    interval = 6;
                }
                int[] slotValues = CanBusState.slotValues;
                if (slotValues[242] != interval) {
                    slotValues[242] = interval;
                    ModuleCallback.dispatch(CanBusState.widgetSlots, 242, new int[]{interval}, null, null);
                }
                // twelve 16-bit values follow, scaled by ten when the unit bit is clear
                for (int slot = 0; slot < 12; slot++) {
                    // Reads 24 bytes from +3 to +26, high byte first. Example: 0x00, 0x64 gives
                    // 100, or 1000 when the unit bit is clear.
                    int pos = dataStartIdx + 3 + slot * 2;
                    int value = (data[pos] & 0xff) << 8 | data[pos + 1] & 0xff;
                    if (unitBit == 0) {
                        value *= 10;
                    }
                    if (sendBuffer[slot] != value) {
                        sendBuffer[slot] = value;
                        ModuleCallback.dispatch(CanBusState.widgetSlots, 240, new int[]{slot, value}, null, null);
                    }
                }
                break;
            }
            case 41:
                if (!paused) {
                    // Dropped once command 125/8 has set paused.
                    CanbusFactory.sendSteerAngleSigned16(data[dataStartIdx + 2] & 0xff, data[dataStartIdx + 3] & 0xff, true, 4608);
                }
                break;
            case 42: {
                byte commandByte = data[dataStartIdx + 2];
                byte stateByte = data[dataStartIdx + 3];
                panelCommand = commandByte & 0xff;
                int idx;
                // When no row matches, the loop leaves idx equal to idMapC.length, which the press
                // branch checks. Code 0 never overwrites the remembered row.
                for (idx = 0; idx < idMapC.length; ++idx) {
                    if (panelCommand == idMapC[idx][0]) {
                        if (panelCommand != 0) {
                            pageIndexRaw = idx;
                        }
                        break;
                    }
                }
                int state = stateByte & 0xff;
                // A press uses the row just found. A release uses the remembered row, so a release
                // frame with code 0 still releases the right key.
                if (state == 1) {
                    if (idx < idMapC.length) {
                        CanbusKeys.sendKey(idMapC[idx][1], 0);
                    }
                    break;
                }
                if (state == 0) {
                    int last = pageIndexRaw;
                    // The 255 check makes a second release send nothing. The length check keeps
                    // the index inside the map.
                    if (last < idMapC.length && last != 255) {
                        CanbusKeys.sendKey(idMapC[last][1], 1);
                    }
                    pageIndexRaw = 255;
                }
                break;
            }
            case 112: {
                // Signal handling only runs when it is enabled and no command -47 frame has been
                // seen yet.
                if (airModeEnabled == 1 && !statusFrameSeen) {
                    // With reverseFlag 0 the signal is bit 7 of +3; otherwise it is bit 3.
                    if (CanBusState.reverseFlag == 0) {
                        int signalIdx = dataStartIdx + 3;
                        if (signalState != (data[signalIdx] >> 7 & 1)) {
                            // Assigns signalState and tests it in one step, so the stored value
                            // follows the frame.
                            if ((signalState = data[signalIdx] >> 7 & 1) == 1) {
                                if (!JumpPage.isPackageOnTop(DataApp.rightCameraPackage)) {
                                    CanbusFactory.enableRightCamera();
                                }
                            } else if (JumpPage.isPackageOnTop(DataApp.rightCameraPackage)) {
                                // When the signal drops while the camera app is on top, key 6 is
                                // sent.
                                CanbusKeys.sendKey(6, 0);
                                CanbusKeys.sendKey(6, 1);
                            }
                        }
                    } else {
                        int signal = data[dataStartIdx + 3] >> 3 & 1;
                        if (signalState != signal) {
                            signalState = signal;
                            if (signal == 1) {
                                if (!JumpPage.isPackageOnTop(DataApp.rightCameraPackage)) {
                                    CanbusFactory.enableRightCamera();
                                }
                            } else if (JumpPage.isPackageOnTop(DataApp.rightCameraPackage)) {
                                CanbusKeys.sendKey(6, 0);
                                CanbusKeys.sendKey(6, 1);
                            }
                        }
                    }
                }
                // Bit 6 of +3 opens the right camera, or refreshes it if it is already on top,
                // unless suppressState is non-zero. It is checked even when the signal logic above
                // was skipped.
                int cameraBit = data[dataStartIdx + 3] >> 6 & 1;
                if (DataMain.suppressState == 0 && cameraBit == 1) {
                    if (JumpPage.isPackageOnTop(DataApp.rightCameraPackage)) {
                        CanbusFactory.refreshRightCamera();
                    } else if (!JumpPage.isPackageOnTop(DataApp.rightCameraPackage)) {
                        CanbusFactory.enableRightCamera();
                    }
                }
                break;
            }
            case 113: {
                int highIdx = dataStartIdx + 3;
                int lowIdx = dataStartIdx + 2;
                // Same layout as command 22, but sent as parameters 151 and 1032.
                CanbusFactory.sendParamArray(151, new int[]{data[highIdx] << 8 & 0xff00 | data[lowIdx] & 0xff});
                CanbusFactory.sendParamArray(1032, new int[]{data[lowIdx] & 0xff | data[highIdx] << 8 & 0xff00});
                break;
            }
            case -48: {
                int model = CanBusState.lockState;
                // Only for the models excluded in command 80, and only with sub-code 64. The
                // values 0 and 1 are swapped; any other signed value is passed through unchanged.
                if ((model == 46 || model == 47 || model == 60 || model == 61
                        || model == 64 || model == 73 || model == 74 || model == 85)
                        && (data[dataStartIdx + 2] & 0xff) == 64) {
                    int valueIdx = dataStartIdx + 3;
                    if (data[valueIdx] == 0) {
                        CanbusFactory.sendParam(1013, 1);
                    } else if (data[valueIdx] == 1) {
                        CanbusFactory.sendParam(1013, 0);
                    } else {
                        CanbusFactory.sendParam(1013, data[valueIdx]);
                    }
                }
                break;
            }
            case -47: {
                // While the phone state is 3, 4 or 5, the whole frame is dropped, including the
                // camera bit.
                int phoneState = BtState.phoneState;
                if (phoneState == 4 || phoneState == 5 || phoneState == 3) {
                    return;
                }
                if (acEnabled == 0) {
                    return;
                }
                // Set only after the early returns, so dropped frames do not stop command 112 from
                // handling signals.
                statusFrameSeen = true;
                int signalIdx = dataStartIdx + 3;
                byte status = data[signalIdx];
                // turn signals open the side camera while active and close it after a delay
                if (airModeEnabled == 1 && !lightFrameSeen) {
                    if (CanBusState.reverseFlag == 0) {
                        if (signalState != (data[signalIdx] >> 7 & 1)) {
                            // Signal on: the rear camera or right camera is opened and a 20-step
                            // countdown starts. Signal off: delayedOff is posted after 4000 ms if
                            // useArmBackCar is set or the countdown is still running; otherwise
                            // the camera is refreshed at once and the countdown task is removed.
                            if ((signalState = data[signalIdx] >> 7 & 1) == 1) {
                                if (useArmBackCar) {
                                    CanbusFactory.setArmBackCar(1);
                                } else if (!JumpPage.isPackageOnTop(DataApp.rightCameraPackage)) {
                                    CanbusFactory.enableRightCamera();
                                }
                                countdown = 20;
                                CanbusKeys.addTask(decrementTask);
                            } else if (useArmBackCar) {
                                HandlerHelper.removeCallbacks(HandlerProvider.get(), delayedOff);
                                // Removing before posting restarts the 4000 ms delay on every off
                                // edge instead of stacking callbacks.
                                HandlerHelper.postDelayed(HandlerProvider.get(), delayedOff, 4000L);
                            } else if (countdown > 0) {
                                HandlerHelper.removeCallbacks(HandlerProvider.get(), delayedOff);
                                HandlerHelper.postDelayed(HandlerProvider.get(), delayedOff, 4000L);
                            } else {
                                if (JumpPage.isPackageOnTop(DataApp.rightCameraPackage)) {
                                    CanbusFactory.refreshRightCamera();
                                }
                                CanbusKeys.removeTask(decrementTask);
                            }
                        }
                        // The second signal bit (bit 3) also drives the rear camera, but only when
                        // useArmBackCar is set.
                        if (useArmBackCar && secondarySignalState != (data[signalIdx] >> 3 & 1)) {
                            if ((secondarySignalState = data[signalIdx] >> 3 & 1) == 1) {
                                CanbusFactory.setArmBackCar(1);
                                countdown = 20;
                                CanbusKeys.addTask(decrementTask);
                            } else {
                                HandlerHelper.removeCallbacks(HandlerProvider.get(), delayedOff);
                                HandlerHelper.postDelayed(HandlerProvider.get(), delayedOff, 4000L);
                            }
                        }
                    } else {
                        int signal = data[signalIdx] >> 3 & 1;
                        int model = CanBusState.lockState;
                        // In the reverse layout these models carry the signal in bit 2 instead of
                        // bit 3.
                        if (model == 3 || model == 4 || model == 35 || model == 13
                                || model == 1 || model == 2) {
                            signal = data[signalIdx] >> 2 & 1;
                        }
                        if (signalState != signal) {
                            signalState = signal;
                            if (signal == 1) {
                                if (!JumpPage.isPackageOnTop(DataApp.rightCameraPackage)) {
                                    CanbusFactory.enableRightCamera();
                                }
                                countdown = 20;
                                CanbusKeys.addTask(decrementTask);
                            } else if (countdown > 0) {
                                HandlerHelper.removeCallbacks(HandlerProvider.get(), delayedOff);
                                HandlerHelper.postDelayed(HandlerProvider.get(), delayedOff, 4000L);
                            } else {
                                if (JumpPage.isPackageOnTop(DataApp.rightCameraPackage)) {
                                    CanbusFactory.refreshRightCamera();
                                }
                                CanbusKeys.removeTask(decrementTask);
                            }
                        }
                    }
                }
                // Bit 6 opens the camera when it is not on top. When it is on top, camera mode 2
                // exits the camera and any other mode refreshes it. The break leaves the command
                // once the camera has been opened.
                if (DataMain.suppressState == 0 && (status >> 6 & 1) == 1) {
                    if (!JumpPage.isPackageOnTop(DataApp.rightCameraPackage)) {
                        CanbusFactory.enableRightCamera();
                        break;
                    }
                    if (JumpPage.isPackageOnTop(DataApp.rightCameraPackage)) {
                        if (DataMain.cameraMode == 2) {
                            JumpPage.exitCamera();
                            break;
                        }
                        CanbusFactory.refreshRightCamera();
                    }
                }
                break;
            }
            case -46:
                // Only the low nibble is sent.
                CanbusFactory.sendParam(116, data[dataStartIdx + 2] & 0xf & 0xff);
                break;
            case -45: {
                // A non-zero code that matches no row still sends the last remembered row. Code 0
                // sends nothing.
                lightState = data[dataStartIdx + 2] & 0xff;
                int idx;
                for (idx = 0; idx < idMapB.length; ++idx) {
                    if (lightState == idMapB[idx][0]) {
                        if (lightState != 0) {
                            pageIndexAlt = idx;
                        }
                        break;
                    }
                }
                if (lightState != 0) {
                    int last = pageIndexAlt;
                    if (last < idMapB.length) {
                        // Both calls of the pair are sent here, because this command has no
                        // separate release frame.
                        CanbusKeys.sendKey(idMapB[last][1], 0);
                        CanbusKeys.sendKey(idMapB[pageIndexAlt][1], 1);
                    }
                }
                break;
            }
            case 32: {
                byte commandByte = data[dataStartIdx + 2];
                byte stateByte = data[dataStartIdx + 3];
                // Same lookup as command 42: a missing code leaves idx equal to idMapA.length, and
                // code 0 keeps the remembered row.
                commandValue = commandByte & 0xff;
                int idx;
                for (idx = 0; idx < idMapA.length; ++idx) {
                    if (commandValue == idMapA[idx][0]) {
                        if (commandValue != 0) {
                            pageIndex = idx;
                        }
                        break;
                    }
                }
                int command = commandValue;
                // Code 41 is ignored after the lookup has run.
                if (command == 41) {
                    break;
                }
                int model = CanBusState.lockState;
                // these models report release, press and long press instead of a single press
                boolean keyStateModel = model >= 86 && model <= 89 || model >= 109 && model <= 136;
                int state = stateByte & 0xff;
                switch (command) {
                    case 7:
                        // Models that report only a press act on state 1 and ignore other states.
                        if (!keyStateModel) {
                            if (state == 1) {
                                // Model 5 opens the fixed activity named in the intent, or sends
                                // key 6 if that activity is already on top.
                                if (model == 5) {
                                    if (!CanbusFactory.getTopActivityClassName()
                                            .equals("com.valdetra.carinfo.honda.Act_CarCD_AoDeSai")) {
                                        Intent intent = new Intent();
                                        intent.setClassName("com.valdetra.canbus",
                                                "com.valdetra.carinfo.honda.Act_CarCD_AoDeSai");
                                        intent.addCategory("android.intent.category.DEFAULT");
                                        // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK, which is
                                        // required to start an activity from the application
                                        // context.
                                        intent.setFlags(268435456);
                                        App.getInstance().startActivity(intent);
                                    } else {
                                        CanbusKeys.sendKey(6, 0);
                                        CanbusKeys.sendKey(6, 1);
                                    }
                                } else {
                                    CanbusKeys.sendKey(2, 0);
                                    CanbusKeys.sendKey(2, 1);
                                }
                            }
                            break;
                        }
                        // Acts only on a change of state. Release after a short press sends key 2.
                        // A long press sends key 16 at once and sets modeFlag, so the release that
                        // follows sends nothing more.
                        if (fanLevel != state) {
                            fanLevel = state;
                            if (state == 0) {
                                if (!modeFlag) {
                                    CanbusKeys.sendKey(2, 0);
                                    CanbusKeys.sendKey(2, 1);
                                }
                                modeFlag = false;
                            } else if (state == 1) {
                                modeFlag = false;
                            } else if (state == 2) {
                                modeFlag = true;
                                CanbusKeys.sendKey(16, 0);
                                CanbusKeys.sendKey(16, 1);
                            }
                        }
                        break;
                    case 8:
                        // Acts on a press only. When ZLink is not visible and sys.carlink.type is
                        // 0 or less, it sends key 13, or key 18 while the phone state is 4.
                        // Otherwise it dispatches 576.
                        if (state == 1) {
                            if (!ZLink.getInstance().isUsing()
                                    && Utils.getPropForInt("sys.carlink.type", 0) <= 0) {
                                if (BtState.phoneState != 4) {
                                    CanbusKeys.sendKey(13, 0);
                                    CanbusKeys.sendKey(13, 1);
                                    break;
                                }
                                CanbusKeys.sendKey(18, 0);
                                CanbusKeys.sendKey(18, 1);
                                break;
                            }
                            KeyEventManager.getInstance().disphandleEvent(576);
                        }
                        break;
                    case 9:
                        if (!keyStateModel) {
                            if (state == 1) {
                                CanbusKeys.sendKey(18, 0);
                                CanbusKeys.sendKey(18, 1);
                            }
                            break;
                        }
                        if (fanLevel != state) {
                            fanLevel = state;
                            if (state == 0) {
                                if (!modeFlag) {
                                    int phoneState = BtState.phoneState;
                                    // Phone states 3 and 5 suppress key 18 on release.
                                    if (phoneState != 3 && phoneState != 5) {
                                        CanbusKeys.sendKey(18, 0);
                                        CanbusKeys.sendKey(18, 1);
                                    }
                                }
                                modeFlag = false;
                            } else if (state == 1) {
                                modeFlag = false;
                            } else if (state == 2) {
                                modeFlag = true;
                                CanbusKeys.sendKey(13, 0);
                                CanbusKeys.sendKey(13, 1);
                            }
                        }
                        break;
                    case 10:
                        if (!keyStateModel) {
                            if (state == 1) {
                                if (!ZLink.getInstance().isUsing()
                                        && Utils.getPropForInt("sys.carlink.type", 0) <= 0) {
                                    int phoneState = BtState.phoneState;
                                    // Phone states 3, 4 and 5 pick key 26 instead of key 6. When
                                    // ZLink is visible or the carlink property is positive, 6 is
                                    // dispatched instead of either key.
                                    if (phoneState != 3 && phoneState != 4 && phoneState != 5) {
                                        CanbusKeys.sendKey(6, 0);
                                        CanbusKeys.sendKey(6, 1);
                                    } else {
                                        CanbusKeys.sendKey(26, 0);
                                        CanbusKeys.sendKey(26, 1);
                                    }
                                } else {
                                    KeyEventManager.getInstance().disphandleEvent(6);
                                }
                            }
                            break;
                        }
                        if (fanLevel != state) {
                            fanLevel = state;
                            if (state == 0) {
                                if (!modeFlag) {
                                    if (!ZLink.getInstance().isUsing()
                                            && Utils.getPropForInt("sys.carlink.type", 0) <= 0) {
                                        int phoneState = BtState.phoneState;
                                        if (phoneState != 3 && phoneState != 4 && phoneState != 5) {
                                            CanbusKeys.sendKey(6, 0);
                                            CanbusKeys.sendKey(6, 1);
                                        } else {
                                            CanbusKeys.sendKey(26, 0);
                                            CanbusKeys.sendKey(26, 1);
                                        }
                                    } else {
                                        KeyEventManager.getInstance().disphandleEvent(6);
                                    }
                                }
                                modeFlag = false;
                            } else if (state == 1) {
                                modeFlag = false;
                            } else if (state == 2) {
                                // A long press sends key 12 and sets modeFlag, so the release does
                                // not also run the short-press branch.
                                modeFlag = true;
                                CanbusKeys.sendKey(12, 0);
                                CanbusKeys.sendKey(12, 1);
                            }
                        }
                        break;
                    default:
                        // A non-zero state sends the 0 call for the row found. State 0 sends the 1
                        // call for the remembered row and then marks that no key is held.
                        if (state != 0) {
                            if (idx < idMapA.length) {
                                CanbusKeys.sendKey(idMapA[idx][1], 0);
                            }
                            break;
                        }
                        int last = pageIndex;
                        if (last < idMapA.length && last != 255) {
                            CanbusKeys.sendKey(idMapA[last][1], 1);
                        }
                        pageIndex = 255;
                        break;
                }
                break;
            }
            case 33: {
                // These sources read the air bit from +6. A rising edge opens the air control
                // activity unless persist.fyt.showduduair is true. If that activity is already on
                // top, key 6 is sent.
                switch (CanBusState.lastSource) {
                    case 196906:
                    case 262442:
                    case 786730:
                    case 852266:
                    case 917802:
                    case 1311018:
                    case 1835306:
                    case 1900842:
                    case 2425130:
                    case 2490666:
                    case 2687274:
                    case 2752810:
                    case 2818346:
                    case 2883882:
                    case 3211562:
                    case 3277098:
                    case 4784426:
                    case 4849962:
                    case 4981034:
                    case 5046570:
                    case 5112106:
                    case 5177642:
                    case 5243178:
                    case 5308714:
                    case 5898538:
                    case 5964074:
                    case 6029610:
                    case 6095146:
                    case 6160682:
                    case 6226218:
                    case 6291754:
                    case 6357290:
                    case 6488362:
                    case 6553898:
                    case 6750506:
                    case 6816042:
                    case 6881578:
                    case 6947114:
                    case 8978730:
                    case 9044266:
                    case 9109802:
                    case 9175338:
                    case 9240874:
                    case 9306410:
                    case 9371946:
                    case 9437482:
                    case 9503018:
                    case 9568554:
                    case 9634090:
                    case 9699626: {
                        int airBit = data[dataStartIdx + 6] >> 6 & 1;
                        if (airState != airBit) {
                            airState = airBit;
                            if (!SystemProperties.getBoolean("persist.fyt.showduduair", false) && airState == 1) {
                                if (!CanbusFactory.getTopActivityClassName()
                                        .equals("com.valdetra.carinfo.honda.ActivityAirControl")) {
                                    openAirControlActivity();
                                    // This break leaves only the inner switch, so the rest of the
                                    // frame is still parsed.
                                    break;
                                }
                                CanbusKeys.sendKey(6, 0);
                                CanbusKeys.sendKey(6, 1);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                // A second set of sources with the same air bit. Here a rising edge sends key 62,
                // or key 6 when the named activity is on top. airState is updated even when the
                // property blocks the action.
                int source = CanBusState.lastSource;
                if (source == 5636394 || source == 5701930
                        || source == 5767466 || source == 5833002
                        || source == 7340330 || source == 7143722
                        || source == 8847658 || source == 7274794
                        || source == 7209258 || source == 8913194
                        || source == 7405866 || source == 7471402
                        || source == 7536938 || source == 7602474
                        || source == 7668010 || source == 7733546
                        || source == 7799082 || source == 7864618
                        || source == 7930154 || source == 7995690
                        || source == 8061226 || source == 8192298
                        || source == 8257834 || source == 8323370
                        || source == 8388906 || source == 8454442
                        || source == 8519978 || source == 8585514
                        || source == 8651050 || source == 8716586
                        || source == 8782122 || source == 8126762) {
                    int previous = airState;
                    int airIdx = dataStartIdx + 6;
                    // Assigns airState only when it differs from the frame, inside the condition.
                    if (previous != (data[airIdx] >> 6 & 1)
                            && (airState = data[airIdx] >> 6 & 1) == 1
                            && !SystemProperties.getBoolean("persist.fyt.showduduair", false)) {
                        if (!CanbusFactory.getTopActivityClassName()
                                .equals("com.valdetra.carinfo.air.Air_Activity_All_Toyota_prado_HP")) {
                            CanbusKeys.sendKey(62, 0);
                            CanbusKeys.sendKey(62, 1);
                        } else {
                            CanbusKeys.sendKey(6, 0);
                            CanbusKeys.sendKey(6, 1);
                        }
                    }
                }
                byte byte2 = data[dataStartIdx + 2];
                CanbusFactory.sendParam(10, byte2 >> 7 & 1);
                CanbusFactory.sendParam(11, byte2 >> 6 & 1);
                CanbusFactory.sendParam(12, byte2 >> 5 & 1);
                CanbusFactory.sendParam(62, byte2 >> 4 & 1);
                CanbusFactory.sendParam(13, byte2 >> 3 & 1);
                CanbusFactory.sendParam(14, byte2 >> 2 & 1);
                CanbusFactory.sendParam(16, byte2 >> 1 & 1);
                byte byte3 = data[dataStartIdx + 3];
                CanbusFactory.sendParam(18, byte3 >> 7 & 1);
                CanbusFactory.sendParam(19, byte3 >> 6 & 1);
                CanbusFactory.sendParam(20, byte3 >> 5 & 1);
                // The fan speed is the low nibble, capped at 7.
                int fanSpeed = byte3 & 0xf;
                CanbusFactory.sendParam(21, fanSpeed > 7 ? 7 : fanSpeed);
                // the two temperature bytes may be swapped by a system property
                if (!SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    byte leftTemp = data[dataStartIdx + 4];
                    // 0xFF (-1 as a byte) is sent as -3 and 0 as -2. Any other value is sent
                    // unsigned.
                    if (leftTemp != -1) {
                        if (leftTemp != 0) {
                            CanbusFactory.sendParam(27, leftTemp & 0xff);
                        } else {
                            CanbusFactory.sendParam(27, -2);
                        }
                    } else {
                        CanbusFactory.sendParam(27, -3);
                    }
                    byte rightTemp = data[dataStartIdx + 5];
                    if (rightTemp != -1) {
                        if (rightTemp != 0) {
                            CanbusFactory.sendParam(28, rightTemp & 0xff);
                        } else {
                            CanbusFactory.sendParam(28, -2);
                        }
                    } else {
                        CanbusFactory.sendParam(28, -3);
                    }
                } else {
                    byte leftTemp = data[dataStartIdx + 5];
                    if (leftTemp != -1) {
                        if (leftTemp != 0) {
                            CanbusFactory.sendParam(27, leftTemp & 0xff);
                        } else {
                            CanbusFactory.sendParam(27, -2);
                        }
                    } else {
                        CanbusFactory.sendParam(27, -3);
                    }
                    byte rightTemp = data[dataStartIdx + 4];
                    if (rightTemp != -1) {
                        if (rightTemp != 0) {
                            CanbusFactory.sendParam(28, rightTemp & 0xff);
                        } else {
                            CanbusFactory.sendParam(28, -2);
                        }
                    } else {
                        CanbusFactory.sendParam(28, -3);
                    }
                }
                byte byte6 = data[dataStartIdx + 6];
                CanbusFactory.sendParam(65, byte6 >> 7 & 1);
                CanbusFactory.sendParam(37, byte6 >> 0 & 1);
                CanbusFactory.sendParam(67, byte6 >> 2 & 1);
                CanbusFactory.sendParam(64, byte6 >> 6 & 1);
                byte byte8 = data[dataStartIdx + 8];
                // Same convention: -1 gives -3, 0 gives -2, anything else is the unsigned value.
                if (byte8 != -1) {
                    if (byte8 != 0) {
                        CanbusFactory.sendParam(40, byte8 & 0xff);
                    } else {
                        CanbusFactory.sendParam(40, -2);
                    }
                } else {
                    CanbusFactory.sendParam(40, -3);
                }
                byte byte9 = data[dataStartIdx + 9];
                CanbusFactory.sendParam(48, byte9 >> 7 & 1);
                CanbusFactory.sendParam(46, byte9 >> 6 & 1);
                CanbusFactory.sendParam(47, byte9 >> 5 & 1);
                CanbusFactory.sendParam(44, byte9 & 0xf);
                CanbusFactory.sendParam(43, data[dataStartIdx + 10] >> 7 & 1);
                byte byte7 = data[dataStartIdx + 7];
                CanbusFactory.sendParam(22, byte7 >> 2 & 1);
                CanbusFactory.sendParam(23, byte7 >> 1 & 1);
                CanbusFactory.sendParam(24, byte7 & 1);
                byte byte11 = data[dataStartIdx + 11];
                // Four 2-bit fields, highest pair first.
                CanbusFactory.sendParam(31, byte11 >> 6 & 3);
                CanbusFactory.sendParam(29, byte11 >> 4 & 3);
                CanbusFactory.sendParam(32, byte11 >> 2 & 3);
                CanbusFactory.sendParam(30, byte11 & 3);
                break;
            }
            case 34: {
                int firstIdx = dataStartIdx + 2;
                int secondIdx = dataStartIdx + 3;
                int thirdIdx = dataStartIdx + 4;
                int fourthIdx = dataStartIdx + 5;
                CanbusFactory.sendParamArray(312, new int[]{data[firstIdx] & 0xff});
                CanbusFactory.sendParamArray(313, new int[]{data[secondIdx] & 0xff});
                CanbusFactory.sendParamArray(314, new int[]{data[thirdIdx] & 0xff});
                CanbusFactory.sendParamArray(315, new int[]{data[fourthIdx] & 0xff});
                HandlerMain.setPrimaryFirst(CommandPackets.convertLevel(data[firstIdx] & 0xff));
                HandlerMain.setPrimarySecond(CommandPackets.convertLevel(data[secondIdx] & 0xff));
                HandlerMain.setPrimaryThird(CommandPackets.convertLevel(data[thirdIdx] & 0xff));
                HandlerMain.setPrimaryFourth(CommandPackets.convertLevel(data[fourthIdx] & 0xff));
                break;
            }
            case 35: {
                int firstIdx = dataStartIdx + 2;
                int first = data[firstIdx] & 0xff;
                int secondIdx = dataStartIdx + 3;
                int second = data[secondIdx] & 0xff;
                int thirdIdx = dataStartIdx + 4;
                int third = data[thirdIdx] & 0xff;
                int fourthIdx = dataStartIdx + 5;
                int fourth = data[fourthIdx] & 0xff;
                // All four bytes at 0 hide the secondary display. Otherwise it is shown, with a
                // 4-step countdown, only when some value changed and suppressState is 0.
                if (first == 0 && second == 0 && third == 0 && fourth == 0) {
                    HandlerMain.setSecondaryVisible(0);
                } else if ((CommandPackets.defaultLevelG != first || CommandPackets.defaultLevelH != second
                        || CommandPackets.defaultLevelI != third || CommandPackets.defaultLevelJ != fourth)
                        && DataMain.suppressState == 0) {
                    HandlerMain.setSecondaryVisible(1);
                    CommandPackets.countdownK = 4;
                    CanbusKeys.runTask(CommandPackets.countdownTask);
                }
                // Stored after the comparison, so the next frame is compared against this one.
                CommandPackets.defaultLevelG = first;
                CommandPackets.defaultLevelH = second;
                CommandPackets.defaultLevelI = third;
                CommandPackets.defaultLevelJ = fourth;
                HandlerMain.setSecondaryFirst(CommandPackets.convertLevel(data[firstIdx] & 0xff));
                HandlerMain.setSecondarySecond(CommandPackets.convertLevel(data[secondIdx] & 0xff));
                HandlerMain.setSecondaryThird(CommandPackets.convertLevel(data[thirdIdx] & 0xff));
                HandlerMain.setSecondaryFourth(CommandPackets.convertLevel(data[fourthIdx] & 0xff));
                break;
            }
            case 36: {
                byte doorBits = data[dataStartIdx + 2];
                // reverseFlag swaps bits 6/7 between parameters 1 and 2, and bits 4/5 between
                // parameters 3 and 4.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, doorBits >> 6 & 1);
                    CanbusFactory.sendParam(2, doorBits >> 7 & 1);
                    CanbusFactory.sendParam(3, doorBits >> 4 & 1);
                    CanbusFactory.sendParam(4, doorBits >> 5 & 1);
                } else {
                    CanbusFactory.sendParam(1, doorBits >> 7 & 1);
                    CanbusFactory.sendParam(2, doorBits >> 6 & 1);
                    CanbusFactory.sendParam(3, doorBits >> 5 & 1);
                    CanbusFactory.sendParam(4, doorBits >> 4 & 1);
                }
                CanbusFactory.sendParam(5, doorBits >> 3 & 1);
                CanbusFactory.sendParam(0, doorBits >> 2 & 1);
                int model = CanBusState.lockState;
                // The mirror flag is only tracked for models 21 and 22.
                if (model != 21 && model != 22) {
                    break;
                }
                int previous = mirrorFlag;
                int flagIdx = dataStartIdx + 3;
                if (previous != (data[flagIdx] & 1)) {
                    mirrorFlag = data[flagIdx] & 1;
                    // As in command 80, the rear camera follows the flag only when the 360 camera
                    // is off.
                    if (!CanbusFactory.isCamera360Enabled()) {
                        if (mirrorFlag == 1) {
                            CanbusFactory.setArmBackCar(1);
                        } else {
                            CanbusFactory.setArmBackCar(0);
                        }
                    }
                }
                break;
            }
            case 37:
                CanbusFactory.sendParam(310, data[dataStartIdx + 2] >> 1 & 1);
                CanbusFactory.sendParam(311, data[dataStartIdx + 3] >> 6 & 3);
                break;
            case 48:
                // The name starts at +2 and is packetLenNoCsx - 2 bytes long, cut to the bytes
                // actually present, and decoded with the platform default charset.
                CanbusFactory.setDisplayName(new String(data, dataStartIdx + 2,
                        boundedLength(data, dataStartIdx + 2, packetLenNoCsx - 2)));
                break;
            case 49:
                if (CanBusState.isEnabled()) {
                    int firstIdx = dataStartIdx + 2;
                    // The first byte is clamped to 0..40 for lastDisplayState, while parameter 183
                    // gets the raw byte.
                    lastDisplayState = ToolkitMath.clamp(data[firstIdx] & 0xff, 0, 40);
                    byte byte2 = data[firstIdx];
                    byte byte3 = data[dataStartIdx + 3];
                    byte byte4 = data[dataStartIdx + 4];
                    byte byte5 = data[dataStartIdx + 5];
                    byte byte6 = data[dataStartIdx + 6];
                    byte byte7 = data[dataStartIdx + 7];
                    byte byte8 = data[dataStartIdx + 8];
                    byte byte9 = data[dataStartIdx + 9];
                    byte byte10 = data[dataStartIdx + 10];
                    // The raw signed bytes are sent, so values 0x80 and above arrive as negative
                    // parameters.
                    CanbusFactory.sendParam(183, byte2);
                    CanbusFactory.sendParam(184, byte3);
                    CanbusFactory.sendParam(185, byte4);
                    CanbusFactory.sendParam(186, byte5);
                    CanbusFactory.sendParam(187, byte6);
                    CanbusFactory.sendParam(188, byte7);
                    CanbusFactory.sendParam(189, byte8);
                    CanbusFactory.sendParam(190, byte9);
                    CanbusFactory.sendParam(191, byte10);
                }
                break;
            case 50: {
                byte byte2 = data[dataStartIdx + 2];
                byte byte3 = data[dataStartIdx + 3];
                byte byte4 = data[dataStartIdx + 4];
                byte byte5 = data[dataStartIdx + 5];
                byte byte6 = data[dataStartIdx + 6];
                byte byte7 = data[dataStartIdx + 7];
                byte byte8 = data[dataStartIdx + 8];
                byte byte9 = data[dataStartIdx + 9];
                byte byte10 = data[dataStartIdx + 10];
                CanbusFactory.sendParam(120, byte2 >> 6 & 3);
                CanbusFactory.sendParam(119, byte2 >> 4 & 3);
                CanbusFactory.sendParam(121, byte2 & 0xf);
                CanbusFactory.sendParam(122, byte3 >> 4 & 7);
                CanbusFactory.sendParam(123, byte3 >> 2 & 3);
                CanbusFactory.sendParam(124, byte3 & 3);
                CanbusFactory.sendParam(125, byte4 >> 7 & 1);
                CanbusFactory.sendParam(126, byte4 >> 6 & 1);
                CanbusFactory.sendParam(127, byte4 >> 4 & 3);
                CanbusFactory.sendParam(128, byte4 >> 2 & 3);
                CanbusFactory.sendParam(129, byte4 & 3);
                CanbusFactory.sendParam(130, byte5 >> 6 & 1);
                CanbusFactory.sendParam(131, byte5 >> 5 & 1);
                CanbusFactory.sendParam(132, byte5 >> 4 & 1);
                CanbusFactory.sendParam(133, byte5 >> 3 & 1);
                CanbusFactory.sendParam(134, byte5 >> 0 & 7);
                CanbusFactory.sendParam(135, byte6 >> 6 & 3);
                CanbusFactory.sendParam(136, byte6 >> 5 & 1);
                CanbusFactory.sendParam(137, byte6 >> 4 & 1);
                CanbusFactory.sendParam(138, byte6 >> 3 & 1);
                CanbusFactory.sendParam(139, byte6 >> 2 & 1);
                CanbusFactory.sendParam(140, byte6 >> 1 & 1);
                CanbusFactory.sendParam(141, byte6 >> 0 & 1);
                CanbusFactory.sendParam(142, byte7 >> 7 & 1);
                CanbusFactory.sendParam(143, byte7 >> 6 & 1);
                CanbusFactory.sendParam(144, byte7 >> 5 & 1);
                CanbusFactory.sendParam(145, byte7 >> 4 & 1);
                CanbusFactory.sendParam(146, byte7 >> 2 & 3);
                CanbusFactory.sendParam(147, byte7 >> 0 & 3);
                CanbusFactory.sendParam(148, byte8 >> 7 & 1);
                int source = CanBusState.lastSource;
                // Source 852266 takes parameters 158, 154 and 155 from +11. Five sources use a
                // short layout. All other sources read the full layout from +8 to +16.
                if (source == 852266) {
                    byte byte11 = data[dataStartIdx + 11];
                    CanbusFactory.sendParam(158, byte11 >> 2 & 3);
                    CanbusFactory.sendParam(154, byte11 & 1);
                    CanbusFactory.sendParam(155, byte11 >> 1 & 1);
                } else if (source != 524586 && source != 590122
                        && source != 655658 && source != 721194
                        && source != 983338) {
                    CanbusFactory.sendParam(158, byte8 >> 5 & 3);
                    CanbusFactory.sendParam(154, byte8 >> 4 & 1);
                    CanbusFactory.sendParam(155, byte8 >> 3 & 1);
                    CanbusFactory.sendParam(195, byte8 >> 2 & 1);
                    CanbusFactory.sendParam(196, byte8 >> 1 & 1);
                    CanbusFactory.sendParam(197, byte8 >> 0 & 1);
                    CanbusFactory.sendParam(198, byte9 >> 7 & 1);
                    CanbusFactory.sendParam(199, byte9 >> 6 & 1);
                    CanbusFactory.sendParam(200, byte9 >> 5 & 1);
                    CanbusFactory.sendParam(201, byte9 >> 4 & 1);
                    CanbusFactory.sendParam(202, byte9 >> 3 & 1);
                    CanbusFactory.sendParam(203, byte9 >> 2 & 1);
                    CanbusFactory.sendParam(205, byte9 >> 1 & 1);
                    CanbusFactory.sendParam(153, byte9 >> 0 & 1);
                    CanbusFactory.sendParam(210, byte10 >> 7 & 1);
                    CanbusFactory.sendParam(217, byte10 >> 6 & 1);
                    CanbusFactory.sendParam(219, byte10 >> 5 & 1);
                    CanbusFactory.sendParam(234, byte10 >> 4 & 1);
                    int idx11 = dataStartIdx + 11;
                    CanbusFactory.sendParamArray(211, new int[]{data[idx11] >> 6 & 3});
                    CanbusFactory.sendParam(212, data[idx11] >> 4 & 3);
                    CanbusFactory.sendParam(213, data[idx11] >> 3 & 1);
                    CanbusFactory.sendParam(214, data[idx11] >> 2 & 1);
                    CanbusFactory.sendParam(215, data[idx11] >> 1 & 1);
                    CanbusFactory.sendParam(216, data[idx11] >> 0 & 1);
                    int idx12 = dataStartIdx + 12;
                    CanbusFactory.sendParamArray(220, new int[]{data[idx12] >> 7 & 1});
                    CanbusFactory.sendParam(221, data[idx12] >> 6 & 1);
                    CanbusFactory.sendParam(222, data[idx12] >> 5 & 1);
                    CanbusFactory.sendParam(223, data[idx12] >> 4 & 1);
                    CanbusFactory.sendParam(235, data[idx12] >> 3 & 1);
                    CanbusFactory.sendParam(236, data[idx12] >> 2 & 1);
                    int idx13 = dataStartIdx + 13;
                    CanbusFactory.sendParamArray(300, new int[]{data[idx13] >> 5 & 7});
                    CanbusFactory.sendParam(301, data[idx13] >> 4 & 1);
                    CanbusFactory.sendParam(302, data[idx13] >> 3 & 1);
                    CanbusFactory.sendParam(303, data[idx13] >> 2 & 1);
                    CanbusFactory.sendParam(305, data[idx13] >> 0 & 1);
                    int idx14 = dataStartIdx + 14;
                    CanbusFactory.sendParamArray(304, new int[]{data[idx14] >> 6 & 3});
                    CanbusFactory.sendParam(403, data[idx14] >> 4 & 3);
                    CanbusFactory.sendParam(404, data[idx14] >> 3 & 1);
                    CanbusFactory.sendParam(405, data[idx14] >> 2 & 1);
                    CanbusFactory.sendParam(406, data[idx14] >> 1 & 1);
                    CanbusFactory.sendParam(407, data[idx14] >> 0 & 1);
                    int idx15 = dataStartIdx + 15;
                    CanbusFactory.sendParamArray(408, new int[]{data[idx15] >> 5 & 7});
                    CanbusFactory.sendParam(409, data[idx15] >> 4 & 1);
                    CanbusFactory.sendParam(410, data[idx15] >> 1 & 7);
                    int idx16 = dataStartIdx + 16;
                    CanbusFactory.sendParamArray(411, new int[]{data[idx16] >> 4 & 0xf});
                    CanbusFactory.sendParam(412, data[idx16] >> 0 & 3);
                } else {
                    CanbusFactory.sendParam(152, byte5 >> 7 & 1);
                    CanbusFactory.sendParam(153, byte8 >> 6 & 1);
                    CanbusFactory.sendParam(154, byte8 >> 5 & 1);
                    CanbusFactory.sendParam(155, byte8 >> 4 & 1);
                    CanbusFactory.sendParam(156, byte8 >> 3 & 1);
                    CanbusFactory.sendParam(157, byte8 >> 2 & 1);
                }
                CanbusFactory.sendParam(179, byte8 >> 1 & 1);
                CanbusFactory.sendParam(180, byte8 & 1);
                CanbusFactory.sendParam(181, byte10 + byte9 * 256);
                // This source then also overrides parameter 158 from byte9.
                if (CanBusState.lastSource == 983338) {
                    CanbusFactory.sendParam(158, byte9 >> 6 & 3);
                    CanbusFactory.sendParam(193, byte9 >> 5 & 1);
                    CanbusFactory.sendParam(194, byte9 >> 4 & 1);
                }
                break;
            }
            case 51: {
                byte subCmd = data[dataStartIdx + 2];
                switch (subCmd) {
                    case 1: {
                        CanbusFactory.sendParam(98, data[dataStartIdx + 3] & 0xff);
                        int idx4 = dataStartIdx + 4;
                        int idx5 = dataStartIdx + 5;
                        // Big-endian here: +4 is the high byte and +5 the low byte, the reverse of
                        // command 22.
                        CanbusFactory.sendParamArray(99, new int[]{data[idx4] << 8 & 0xff00 | data[idx5] & 0xff});
                        int idx6 = dataStartIdx + 6;
                        int idx7 = dataStartIdx + 7;
                        CanbusFactory.sendParamArray(100, new int[]{data[idx7] & 0xff | data[idx6] << 8 & 0xff00});
                        int idx8 = dataStartIdx + 8;
                        int idx9 = dataStartIdx + 9;
                        CanbusFactory.sendParamArray(101, new int[]{data[idx8] << 8 & 0xff00 | data[idx9] & 0xff});
                        // A 24-bit value, high byte first. Example: 0x01, 0x02, 0x03 gives 66051.
                        CanbusFactory.sendParam(102,
                                data[dataStartIdx + 10] << 16 & 0xff0000
                                | data[dataStartIdx + 11] << 8 & 0xff00
                                | data[dataStartIdx + 12] & 0xff);
                        CanbusFactory.sendParam(103,
                                data[dataStartIdx + 13] << 8 & 0xff00
                                | data[dataStartIdx + 14] & 0xff);
                        byte unitByte = data[dataStartIdx + 15];
                        CanbusFactory.sendParam(104, unitByte & 3);
                        CanbusFactory.sendParam(105, unitByte >> 2 & 3);
                        int unitBits = unitByte >> 4 & 3;
                        CanbusFactory.sendParamArray(106, new int[]{unitBits});
                        CanbusFactory.sendParam(107, unitByte >> 6 & 1);
                        CanbusFactory.sendParam(108, unitByte >> 7 & 1);
                        // Puts the unit in bits 16..23 above the 16-bit value. Example: unit 2
                        // with 0x1234 gives 0x21234.
                        int unitShifted = unitBits << 16 & 0xff0000;
                        ModuleCallback.dispatch(CanBusState.widgetSlots, 1049,
                                new int[]{16, data[idx4] << 8 & 0xff00 | unitShifted | data[idx5] & 0xff}, null, null);
                        ModuleCallback.dispatch(CanBusState.widgetSlots, 1049,
                                new int[]{17, data[idx6] << 8 & 0xff00 | unitShifted | data[idx7] & 0xff}, null, null);
                        ModuleCallback.dispatch(CanBusState.widgetSlots, 1049,
                                new int[]{18, unitShifted | data[idx8] << 8 & 0xff00 | data[idx9] & 0xff}, null, null);
                        int rawDelay = data[dataStartIdx + 16] & 0xff;
                        // The raw byte is 0..255 and is clamped to 11 before indexing delayTimes.
                        // Example: 5 gives 500 ms.
                        int delayIndex = rawDelay < 0 ? 0 : rawDelay > 11 ? 11 : rawDelay;
                        CanbusFactory.sendParam(109, delayTimes[delayIndex]);
                        break;
                    }
                    case 2: {
                        CanbusFactory.sendParam(110,
                                data[dataStartIdx + 3] << 16 & 0xff0000
                                | data[dataStartIdx + 4] << 8 & 0xff00
                                | data[dataStartIdx + 5] & 0xff);
                        CanbusFactory.sendParam(111,
                                data[dataStartIdx + 6] << 8 & 0xff00
                                | data[dataStartIdx + 7] & 0xff);
                        CanbusFactory.sendParam(112,
                                data[dataStartIdx + 8] << 16 & 0xff0000
                                | data[dataStartIdx + 9] << 8 & 0xff00
                                | data[dataStartIdx + 10] & 0xff);
                        CanbusFactory.sendParam(113,
                                data[dataStartIdx + 11] << 8 & 0xff00
                                | data[dataStartIdx + 12] & 0xff);
                        CanbusFactory.sendParam(114,
                                data[dataStartIdx + 13] << 16 & 0xff0000
                                | data[dataStartIdx + 14] << 8 & 0xff00
                                | data[dataStartIdx + 15] & 0xff);
                        CanbusFactory.sendParam(115,
                                data[dataStartIdx + 16] << 8 & 0xff00
                                | data[dataStartIdx + 17] & 0xff);
                        byte unitByte = data[dataStartIdx + 18];
                        CanbusFactory.sendParam(104, unitByte & 3);
                        CanbusFactory.sendParam(105, unitByte >> 2 & 3);
                        CanbusFactory.sendParam(106, unitByte >> 4 & 3);
                        CanbusFactory.sendParam(107, unitByte >> 6 & 1);
                        CanbusFactory.sendParam(108, unitByte >> 7 & 1);
                        int rawDelay = data[dataStartIdx + 19] & 0xff;
                        int delayIndex = rawDelay < 0 ? 0 : rawDelay > 11 ? 11 : rawDelay;
                        CanbusFactory.sendParam(109, delayTimes[delayIndex]);
                        break;
                    }
                    case 3:
                        CanbusFactory.sendParam(218, data[dataStartIdx + 3] & 0xff);
                        break;
                    case 5: {
                        CanbusFactory.sendParam(250,
                                data[dataStartIdx + 3] << 16 & 0xff0000
                                | data[dataStartIdx + 4] << 8 & 0xff00
                                | data[dataStartIdx + 5] & 0xff);
                        int idx6 = dataStartIdx + 6;
                        int idx7 = dataStartIdx + 7;
                        CanbusFactory.sendParamArray(251, new int[]{data[idx6] << 8 & 0xff00 | data[idx7] & 0xff});
                        CanbusFactory.sendParam(252,
                                data[dataStartIdx + 8] << 16 & 0xff0000
                                | data[dataStartIdx + 9] << 8 & 0xff00
                                | data[dataStartIdx + 10] & 0xff);
                        CanbusFactory.sendParam(253,
                                data[dataStartIdx + 11] << 8 & 0xff00
                                | data[dataStartIdx + 12] & 0xff);
                        CanbusFactory.sendParam(254,
                                data[dataStartIdx + 13] << 16 & 0xff0000
                                | data[dataStartIdx + 14] << 8 & 0xff00
                                | data[dataStartIdx + 15] & 0xff);
                        CanbusFactory.sendParam(255,
                                data[dataStartIdx + 16] << 8 & 0xff00
                                | data[dataStartIdx + 17] & 0xff);
                        CanbusFactory.sendParam(256,
                                data[dataStartIdx + 18] << 16 & 0xff0000
                                | data[dataStartIdx + 19] << 8 & 0xff00
                                | data[dataStartIdx + 20] & 0xff);
                        CanbusFactory.sendParam(257,
                                data[dataStartIdx + 21] << 8 & 0xff00
                                | data[dataStartIdx + 22] & 0xff);
                        byte unitByte = data[dataStartIdx + 23];
                        CanbusFactory.sendParam(262, unitByte & 3);
                        CanbusFactory.sendParam(261, unitByte >> 2 & 3);
                        int unitBits = unitByte >> 4 & 3;
                        CanbusFactory.sendParamArray(260, new int[]{unitBits});
                        CanbusFactory.sendParam(259, unitByte >> 6 & 1);
                        CanbusFactory.sendParam(258, unitByte >> 7 & 1);
                        ModuleCallback.dispatch(CanBusState.widgetSlots, 1049,
                                new int[]{19,
                                unitBits << 16 & 0xff0000
                                | data[idx6] << 8 & 0xff00 | data[idx7] & 0xff},
                                null, null);
                        int rawDelay = data[dataStartIdx + 24] & 0xff;
                        int delayIndex = rawDelay < 0 ? 0 : rawDelay > 11 ? 11 : rawDelay;
                        CanbusFactory.sendParam(263, delayTimes[delayIndex]);
                        break;
                    }
                    case 6: {
                        // Shifting by 24 and masking keeps bits 24..31. A top byte of 0x80 or more
                        // makes the combined 32-bit value negative.
                        int topByte = data[dataStartIdx + 3] << 24 & ~0xffffff;
                        CanbusFactory.sendParamArray(328, new int[]{data[dataStartIdx + 4] << 16 & 0xff0000 | topByte
                                | data[dataStartIdx + 5] << 8 & 0xff00
                                | data[dataStartIdx + 6] & 0xff});
                        CanbusFactory.sendParam(329, data[dataStartIdx + 7] & 0xff);
                        CanbusFactory.sendParam(330, data[dataStartIdx + 8] & 0xff);
                        CanbusFactory.sendParam(331, data[dataStartIdx + 9] & 0xff);
                        int idx10 = dataStartIdx + 10;
                        CanbusFactory.sendParamArray(332, new int[]{data[idx10] >> 7 & 1});
                        CanbusFactory.sendParam(333, data[idx10] >> 6 & 1);
                        CanbusFactory.sendParam(334, data[idx10] >> 5 & 1);
                        CanbusFactory.sendParam(335, data[idx10] >> 4 & 1);
                        int idx11 = dataStartIdx + 11;
                        int idx12 = dataStartIdx + 12;
                        CanbusFactory.sendParamArray(336, new int[]{data[idx11] << 8 & 0xff00 | data[idx12] & 0xff});
                        int idx13 = dataStartIdx + 13;
                        int idx14 = dataStartIdx + 14;
                        CanbusFactory.sendParamArray(337, new int[]{data[idx13] << 8 & 0xff00 | data[idx14] & 0xff});
                        CanbusFactory.sendParam(339, data[dataStartIdx + 15] & 0xff);
                        // Fills the same parameters 1031 and 1032 that commands 22 and 113 use.
                        CanbusFactory.sendParam(1031,
                                data[idx11] << 8 & 0xff00 | data[idx12] & 0xff);
                        CanbusFactory.sendParamArray(1032, new int[]{data[idx14] & 0xff | data[idx13] << 8 & 0xff00});
                        break;
                    }
                    case 7:
                                // A fixed 17-byte field from +3, cut to the bytes present and
                                // decoded with the platform default charset.
                                CanbusFactory.sendStringParam(338, new String(data, dataStartIdx + 3,
                                boundedLength(data, dataStartIdx + 3, 17)));
                        break;
                    default:
                        break;
                }
                break;
            }
            case 52:
                // Sub-codes 1 to 12 map to consecutive parameter ranges from 340 to 402. Any other
                // sub-code is ignored.
                switch (data[dataStartIdx + 2]) {
                    case 1:
                        CanbusFactory.sendParam(340, data[dataStartIdx + 3] & 0xff);
                        CanbusFactory.sendParam(341, data[dataStartIdx + 4] & 0xff);
                        CanbusFactory.sendParam(342, data[dataStartIdx + 5] & 0xff);
                        CanbusFactory.sendParam(343, data[dataStartIdx + 6] & 0xff);
                        CanbusFactory.sendParam(344, data[dataStartIdx + 7] & 0xff);
                        CanbusFactory.sendParam(345, data[dataStartIdx + 8] & 0xff);
                        CanbusFactory.sendParam(346, data[dataStartIdx + 9] & 0xff);
                        break;
                    case 2:
                        CanbusFactory.sendParam(347, data[dataStartIdx + 3] & 0xff);
                        CanbusFactory.sendParam(348, data[dataStartIdx + 4] & 0xff);
                        CanbusFactory.sendParam(349, data[dataStartIdx + 5] & 0xff);
                        CanbusFactory.sendParam(350, data[dataStartIdx + 6] & 0xff);
                        CanbusFactory.sendParam(351, data[dataStartIdx + 7] & 0xff);
                        CanbusFactory.sendParam(352, data[dataStartIdx + 8] & 0xff);
                        CanbusFactory.sendParam(353, data[dataStartIdx + 9] & 0xff);
                        break;
                    case 3:
                        CanbusFactory.sendParam(354, data[dataStartIdx + 3] & 0xff);
                        CanbusFactory.sendParam(355, data[dataStartIdx + 4] & 0xff);
                        break;
                    case 4:
                        CanbusFactory.sendParam(356, data[dataStartIdx + 3] & 0xff);
                        CanbusFactory.sendParam(357, data[dataStartIdx + 4] & 0xff);
                        break;
                    case 5:
                        CanbusFactory.sendParam(358, data[dataStartIdx + 3] & 0xff);
                        CanbusFactory.sendParam(359, data[dataStartIdx + 4] & 0xff);
                        CanbusFactory.sendParam(360, data[dataStartIdx + 5] & 0xff);
                        CanbusFactory.sendParam(361, data[dataStartIdx + 6] & 0xff);
                        CanbusFactory.sendParam(362, data[dataStartIdx + 7] & 0xff);
                        CanbusFactory.sendParam(363, data[dataStartIdx + 8] & 0xff);
                        break;
                    case 6:
                        CanbusFactory.sendParam(364, data[dataStartIdx + 3] & 0xff);
                        CanbusFactory.sendParam(365, data[dataStartIdx + 4] & 0xff);
                        CanbusFactory.sendParam(366, data[dataStartIdx + 5] & 0xff);
                        CanbusFactory.sendParam(367, data[dataStartIdx + 6] & 0xff);
                        CanbusFactory.sendParam(368, data[dataStartIdx + 7] & 0xff);
                        CanbusFactory.sendParam(369, data[dataStartIdx + 8] & 0xff);
                        break;
                    case 7:
                        CanbusFactory.sendParam(370, data[dataStartIdx + 3] & 0xff);
                        CanbusFactory.sendParam(371, data[dataStartIdx + 4] & 0xff);
                        CanbusFactory.sendParam(372, data[dataStartIdx + 5] & 0xff);
                        CanbusFactory.sendParam(373, data[dataStartIdx + 6] & 0xff);
                        CanbusFactory.sendParam(374, data[dataStartIdx + 7] & 0xff);
                        CanbusFactory.sendParam(375, data[dataStartIdx + 8] & 0xff);
                        break;
                    case 8:
                        CanbusFactory.sendParam(376, data[dataStartIdx + 3] & 0xff);
                        CanbusFactory.sendParam(377, data[dataStartIdx + 4] & 0xff);
                        CanbusFactory.sendParam(378, data[dataStartIdx + 5] & 0xff);
                        CanbusFactory.sendParam(379, data[dataStartIdx + 6] & 0xff);
                        CanbusFactory.sendParam(380, data[dataStartIdx + 7] & 0xff);
                        CanbusFactory.sendParam(381, data[dataStartIdx + 8] & 0xff);
                        break;
                    case 9:
                        CanbusFactory.sendParam(382, data[dataStartIdx + 3] & 0xff);
                        CanbusFactory.sendParam(383, data[dataStartIdx + 4] & 0xff);
                        CanbusFactory.sendParam(384, data[dataStartIdx + 5] & 0xff);
                        CanbusFactory.sendParam(385, data[dataStartIdx + 6] & 0xff);
                        CanbusFactory.sendParam(386, data[dataStartIdx + 7] & 0xff);
                        CanbusFactory.sendParam(387, data[dataStartIdx + 8] & 0xff);
                        break;
                    case 10:
                        CanbusFactory.sendParam(388, data[dataStartIdx + 3] & 0xff);
                        CanbusFactory.sendParam(389, data[dataStartIdx + 4] & 0xff);
                        CanbusFactory.sendParam(390, data[dataStartIdx + 5] & 0xff);
                        CanbusFactory.sendParam(391, data[dataStartIdx + 6] & 0xff);
                        CanbusFactory.sendParam(392, data[dataStartIdx + 7] & 0xff);
                        CanbusFactory.sendParam(393, data[dataStartIdx + 8] & 0xff);
                        break;
                    case 11:
                        CanbusFactory.sendParam(394, data[dataStartIdx + 3] & 0xff);
                        CanbusFactory.sendParam(395, data[dataStartIdx + 4] & 0xff);
                        CanbusFactory.sendParam(396, data[dataStartIdx + 5] & 0xff);
                        CanbusFactory.sendParam(397, data[dataStartIdx + 6] & 0xff);
                        CanbusFactory.sendParam(398, data[dataStartIdx + 7] & 0xff);
                        CanbusFactory.sendParam(399, data[dataStartIdx + 8] & 0xff);
                        break;
                    case 12:
                        CanbusFactory.sendParam(400, data[dataStartIdx + 3] & 0xff);
                        CanbusFactory.sendParam(401, data[dataStartIdx + 4] & 0xff);
                        CanbusFactory.sendParam(402, data[dataStartIdx + 5] & 0xff);
                        break;
                    default:
                        break;
                }
                break;
            case 53: {
                // Only the low nibble of +2 is sent.
                CanbusFactory.sendParam(270, data[dataStartIdx + 2] >> 0 & 0xf);
                CanbusFactory.sendParam(271, data[dataStartIdx + 3] >> 0 & 0xff);
                CanbusFactory.sendParam(272, data[dataStartIdx + 4] >> 0 & 0xff);
                int idx5 = dataStartIdx + 5;
                CanbusFactory.sendParamArray(273, new int[]{data[idx5] >> 7 & 1});
                CanbusFactory.sendParam(274, data[idx5] >> 6 & 1);
                CanbusFactory.sendParam(275, data[idx5] >> 5 & 1);
                CanbusFactory.sendParam(276, data[idx5] >> 4 & 1);
                CanbusFactory.sendParam(277, data[idx5] >> 3 & 1);
                CanbusFactory.sendParam(278, data[idx5] >> 2 & 1);
                CanbusFactory.sendParam(279, data[idx5] >> 1 & 1);
                CanbusFactory.sendParam(280, data[dataStartIdx + 6] >> 0 & 0xff);
                break;
            }
            case 54: {
                int idx2 = dataStartIdx + 2;
                CanbusFactory.sendParamArray(281, new int[]{data[idx2] >> 7 & 1});
                CanbusFactory.sendParam(282, data[idx2] >> 6 & 1);
                CanbusFactory.sendParam(283, data[idx2] >> 5 & 1);
                CanbusFactory.sendParam(284, data[idx2] >> 4 & 1);
                CanbusFactory.sendParam(285, data[idx2] >> 3 & 1);
                CanbusFactory.sendParam(286, data[idx2] >> 2 & 1);
                CanbusFactory.sendParam(287, data[idx2] >> 1 & 1);
                CanbusFactory.sendParam(288, data[idx2] >> 0 & 1);
                int idx3 = dataStartIdx + 3;
                CanbusFactory.sendParamArray(289, new int[]{data[idx3] >> 7 & 1});
                CanbusFactory.sendParam(290, data[idx3] >> 6 & 1);
                CanbusFactory.sendParam(291, data[idx3] >> 5 & 1);
                CanbusFactory.sendParam(292, data[idx3] >> 4 & 1);
                CanbusFactory.sendParam(293, data[dataStartIdx + 4] & 0xff);
                CanbusFactory.sendParam(294, data[dataStartIdx + 5] >> 7 & 1);
                break;
            }
            case 119: {
                byte byte2 = data[dataStartIdx + 2];
                byte encoding = data[dataStartIdx + 3];
                byte byte4 = data[dataStartIdx + 4];
                // The byte at +1 is read as the frame length. The name takes frameLength - 3 bytes
                // from +5. A length under 3, or a negative byte, gives an empty name.
                byte frameLength = data[dataStartIdx + 1];
                CanbusFactory.sendParam(160, byte2);
                CanbusFactory.sendParam(161, byte4);
                int nameLength = boundedLength(data, dataStartIdx + 5, frameLength - 3);
                // 0 is decoded as ASCII and 1 with the "unicode" charset name, which Java resolves
                // to UTF-16. Any other value leaves carModel unchanged, but it is still sent.
                if (encoding == 0) {
                    carModel = new String(data, dataStartIdx + 5, nameLength, Charset.forName("ascii"));
                } else if (encoding == 1) {
                    carModel = new String(data, dataStartIdx + 5, nameLength, Charset.forName("unicode"));
                }
                CanbusFactory.sendStringParam(162, carModel);
                break;
            }
            case 120: {
                int keyIdx = dataStartIdx + 2;
                byte key = data[keyIdx];
                // Only model 5 uses this command. Keys 17 to 20 and 26 launch the app unless that
                // package is already on top. Other keys are looked up in idMapA.
                if (CanBusState.lockState == 5) {
                    if (key != 26 && (key < 17 || key > 20)) {
                        if (CanBusState.isEnabled()) {
                            byte code = data[keyIdx];
                            byte state = data[dataStartIdx + 3];
                            // Sets bits 0xa0 on the code before the lookup. Example: 0x05 becomes
                            // 0xA5 = 165.
                            commandValue = code & 0xff | 0xa0;
                            int idx;
                            for (idx = 0; idx < idMapA.length; ++idx) {
                                if (commandValue == idMapA[idx][0]) {
                                    if (commandValue != 0) {
                                        pageIndex = idx;
                                    }
                                    break;
                                }
                            }
                            if ((state & 0xff) != 0) {
                                if (idx < idMapA.length) {
                                    CanbusKeys.sendKey(idMapA[idx][1], 0);
                                }
                            } else if (idx <= idMapA.length && pageIndex < idMapA.length) {
                                CanbusKeys.sendKey(idMapA[pageIndex][1], 1);
                            }
                        }
                        break;
                    }
                    if (!JumpPage.getTopPackage().equals("com.valdetra.canbus")) {
                        JumpPage.launchDApp();
                    }
                }
                break;
            }
            case 121: {
                byte byte2 = data[dataStartIdx + 2];
                byte byte3 = data[dataStartIdx + 3];
                CanbusFactory.sendParam(163, byte2 & 1);
                CanbusFactory.sendParam(164, byte3);
                break;
            }
            case 122: {
                byte byte2 = data[dataStartIdx + 2];
                byte byte3 = data[dataStartIdx + 3];
                byte byte4 = data[dataStartIdx + 4];
                CanbusFactory.sendParam(174, byte2 & 1);
                CanbusFactory.sendParam(175, byte2 >> 1 & 1);
                CanbusFactory.sendParam(176, byte3);
                CanbusFactory.sendParam(177, byte4);
                break;
            }
            case 123:
                CanbusFactory.sendParam(178, data[dataStartIdx + 2] & 1);
                break;
            case 124: {
                byte byte2 = data[dataStartIdx + 2];
                byte byte3 = data[dataStartIdx + 3];
                byte byte4 = data[dataStartIdx + 4];
                byte byte5 = data[dataStartIdx + 5];
                CanbusFactory.sendParam(165, byte2 >> 7 & 1);
                CanbusFactory.sendParam(166, byte2 >> 6 & 1);
                CanbusFactory.sendParam(167, byte2 >> 5 & 1);
                CanbusFactory.sendParam(168, byte3 & 0xf);
                CanbusFactory.sendParam(169, byte4 >> 7 & 1);
                CanbusFactory.sendParam(170, byte4 & 0xf);
                CanbusFactory.sendParam(171, byte5 >> 7 & 1);
                CanbusFactory.sendParam(172, byte5 >> 3 & 3);
                CanbusFactory.sendParam(173, byte5 & 3);
                break;
            }
            case 125: {
                // Unsigned, so sub-codes 240 and 241 can match.
                int subCmd = data[dataStartIdx + 2] & 0xff;
                switch (subCmd) {
                    case 1: {
                        int lightIdx = dataStartIdx + 3;
                        ModuleCallback.dispatch(CanBusState.widgetSlots, 1049, new int[]{11, data[lightIdx] & 0xff}, null, null);
                        // persist.fyt.leftrightlighttype picks timer-based or direct light
                        // handling for bits 3 and 4.
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                            CommandPackets.updateLightTimers(data[lightIdx] >> 3 & 1, data[lightIdx] >> 4 & 1, 0);
                        } else {
                            CommandPackets.applyLightStates(data[lightIdx] >> 3 & 1, data[lightIdx] >> 4 & 1, 0);
                        }
                        // turn signals open the side camera while active and close it after a delay
                        if (airModeEnabled == 1) {
                            if (CanBusState.reverseFlag == 0) {
                                // In the normal layout bit 3 is the signal and is read only while
                                // bit 4 is clear. The reverse layout reads bit 4 while bit 3 is
                                // clear. A frame with both bits set leaves the signal unchanged.
                                if ((data[lightIdx] >> 4 & 1) == 0) {
                                    if (signalState != (data[lightIdx] >> 3 & 1)) {
                                        if ((signalState = data[lightIdx] >> 3 & 1) == 1) {
                                            if (useArmBackCar) {
                                                CanbusFactory.setArmBackCar(1);
                                            } else if (!JumpPage.isPackageOnTop(DataApp.rightCameraPackage)) {
                                                CanbusFactory.enableRightCamera();
                                            }
                                            countdown = 20;
                                            CanbusKeys.addTask(decrementTask);
                                        } else if (useArmBackCar) {
                                            HandlerHelper.removeCallbacks(HandlerProvider.get(), delayedOff);
                                            HandlerHelper.postDelayed(HandlerProvider.get(), delayedOff, 4000L);
                                        } else if (countdown > 0) {
                                            HandlerHelper.removeCallbacks(HandlerProvider.get(), delayedOff);
                                            // This source uses a 2000 ms delay, against 4000 ms
                                            // for command -47 and the rear-camera path.
                                            HandlerHelper.postDelayed(HandlerProvider.get(), delayedOff, 2000L);
                                        } else {
                                            if (JumpPage.isPackageOnTop(DataApp.rightCameraPackage)) {
                                                CanbusFactory.refreshRightCamera();
                                            }
                                            CanbusKeys.removeTask(decrementTask);
                                        }
                                    }
                                    if (useArmBackCar && secondarySignalState != (data[lightIdx] >> 3 & 1)) {
                                        if ((secondarySignalState = data[lightIdx] >> 3 & 1) == 1) {
                                            CanbusFactory.setArmBackCar(1);
                                            countdown = 20;
                                            CanbusKeys.addTask(decrementTask);
                                        } else {
                                            HandlerHelper.removeCallbacks(HandlerProvider.get(), delayedOff);
                                            HandlerHelper.postDelayed(HandlerProvider.get(), delayedOff, 4000L);
                                        }
                                    }
                                }
                            } else if ((data[lightIdx] >> 3 & 1) == 0
                                    && signalState != (data[lightIdx] >> 4 & 1)) {
                                if ((signalState = data[lightIdx] >> 4 & 1) == 1) {
                                    if (!JumpPage.isPackageOnTop(DataApp.rightCameraPackage)) {
                                        CanbusFactory.enableRightCamera();
                                    }
                                    countdown = 20;
                                    CanbusKeys.addTask(decrementTask);
                                } else if (countdown > 0) {
                                    HandlerHelper.removeCallbacks(HandlerProvider.get(), delayedOff);
                                    HandlerHelper.postDelayed(HandlerProvider.get(), delayedOff, 2000L);
                                } else {
                                    if (JumpPage.isPackageOnTop(DataApp.rightCameraPackage)) {
                                        CanbusFactory.refreshRightCamera();
                                    }
                                    CanbusKeys.removeTask(decrementTask);
                                }
                            }
                            // Set on every frame that reaches this point, which stops command -47
                            // from handling signals from then on.
                            lightFrameSeen = true;
                        }
                        break;
                    }
                    case 6: {
                        int valueIdx = dataStartIdx + 3;
                        CanbusFactory.sendParamArray(327, new int[]{data[valueIdx] >> 6 & 1});
                        ModuleCallback.dispatch(CanBusState.widgetSlots, 1049,
                                new int[]{12, data[valueIdx] >> 6 & 1}, null, null);
                        ModuleCallback.dispatch(CanBusState.widgetSlots, 1049,
                                new int[]{3, data[valueIdx] >> 0 & 1}, null, null);
                        int levelIdx = dataStartIdx + 4;
                        ModuleCallback.dispatch(CanBusState.widgetSlots, 1049, new int[]{4, data[levelIdx] >> 0 & 0xf}, null, null);
                        CanbusFactory.sendParam(231, data[levelIdx] >> 0 & 0xf);
                        break;
                    }
                    case 3: {
                        int highIdx = dataStartIdx + 4;
                        int lowIdx = dataStartIdx + 3;
                        // Little-endian from +3 and +4, divided by 100. Example: 0x10, 0x27
                        // (10000) gives 100. Parameter 1031 gets the scaled value and 149 the raw
                        // one.
                        int value = (data[highIdx] << 8 & 0xff00 | data[lowIdx] & 0xff) / 100;
                        ModuleCallback.dispatch(CanBusState.widgetSlots, 1049, new int[]{1, value}, null, null);
                        CanbusFactory.sendParam(1031, value);
                        CanbusFactory.sendParamArray(149, new int[]{data[lowIdx] & 0xff | data[highIdx] << 8 & 0xff00});
                        int model = CanBusState.lockState;
                        // The zero check only runs for models 71, 72, 82 and 84 with zeroCheckMode
                        // 1. Zero sets the flag and notifies HandlerMain; any other value clears
                        // the flag without notifying.
                        if (model != 71 && model != 72 && model != 82 && model != 84
                                || DataMain.zeroCheckMode != 1) {
                            break;
                        }
                        if (value == 0) {
                            DataMain.zeroFlag = 1;
                            HandlerMain.setZeroFlag(1);
                            break;
                        }
                        DataMain.zeroFlag = 0;
                        break;
                    }
                    case 4: {
                        int highIdx = dataStartIdx + 7;
                        int lowIdx = dataStartIdx + 6;
                        // Low byte at +6, high byte at +7. The widget gets the value divided by 10
                        // and parameter 326 gets the raw value.
                        int value = (data[highIdx] << 8 & 0xff00 | data[lowIdx] & 0xff) / 10;
                        CanbusFactory.sendParamArray(326, new int[]{data[lowIdx] & 0xff | data[highIdx] << 8 & 0xff00});
                        ModuleCallback.dispatch(CanBusState.widgetSlots, 1049, new int[]{5, value}, null, null);
                        break;
                    }
                    case 8: {
                        byte lowByte = data[dataStartIdx + 3];
                        byte highByte = data[dataStartIdx + 4];
                        CanbusFactory.sendParam(224, highByte << 8 & 0xff00 | lowByte & 0xff);
                        CanbusFactory.sendSteerAngleSigned16(lowByte, highByte, true, 540);
                        // From here on, command 41 steering frames are ignored, so only this
                        // sub-command updates the steering angle.
                        paused = true;
                        break;
                    }
                    case 9: {
                        int valueIdx = dataStartIdx + 4;
                        CanbusFactory.sendParamArray(230, new int[]{data[valueIdx] & 0xff});
                        // Subtracts 40: raw 40 gives 0 and raw 0 gives -40.
                        int offsetValue = (data[valueIdx] & 0xff) - 40;
                        ModuleCallback.dispatch(CanBusState.widgetSlots, 1049, new int[]{2, offsetValue}, null, null);
                        break;
                    }
                    case 240:
                        CanbusFactory.sendParam(319, data[dataStartIdx + 3] & 0xff);
                        CanbusFactory.sendParam(320, data[dataStartIdx + 4] & 0xff);
                        CanbusFactory.sendParam(321, data[dataStartIdx + 5] & 0xff);
                        CanbusFactory.sendParam(322, data[dataStartIdx + 6] & 0xff);
                        CanbusFactory.sendParam(323, data[dataStartIdx + 7] & 0xff);
                        CanbusFactory.sendParam(324, data[dataStartIdx + 8] & 0xff);
                        break;
                    case 241: {
                        int value = data[dataStartIdx + 3] & 0xff;
                        // Acts only on a change. 17 launches the app if the special app is not on
                        // top. A later 1 sends key 6 when that launch happened and the special app
                        // is on top.
                        if (doorState != value) {
                            doorState = value;
                            if (value == 17) {
                                if (!JumpPage.isSpecialTop()) {
                                    doorPending = true;
                                    JumpPage.launchVApp();
                                }
                            } else if (value == 1 && doorPending && JumpPage.isSpecialTop()) {
                                CanbusKeys.sendKey(6, 0);
                                CanbusKeys.sendKey(6, 1);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
    }
}
