/*
 * Decodes command frames for a second protocol variant into app state, parameter updates, a
 * steering angle and key events. parseFrame gets a buffer whose byte at index is the command, with
 * the payload two bytes later. Several decoders change behaviour based on CanBusState.lastSource,
 * CanBusState.reverseFlag or a system property, so the same frame can produce different output
 * depending on that shared state. onInit subscribes CommandPackets.repeatStartTask and queues
 * timeSyncTask, and onRelease removes both. Key frames share tableIndex between a press and its
 * later release.
 */
package app.canbus;

import android.os.SystemProperties;

import common.SubscriberList;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import protocol.SerialDeviceSetup;
import app.ipc.ModuleData;
import app.ipc.Request;
import model.AppStateModel;
import app.settings.ChannelTable;
import app.settings.DataState;

public class LegacyCanbusFrameHandler extends BaseModule {

    public int currentCode = 0;
    /**
     * Key map for every source except 15663556: the first column is the frame's key code and the
     * second the key given to CanbusKeys.setKey, and rows are not in code order.
     */
    public int[][] tableA = new int[][]{{1, 7}, {4, 8}, {7, 3}, {10, 4}, {12, 18}, {13, 26}, {16, 2}, {25, 12}, {29, 0}, {28, 5}};
    /**
     * Key map used only when lastSource equals 15663556.
     */
    public int[][] tableB = new int[][]{{1, 7}, {2, 8}, {3, 3}, {4, 4}, {5, 13}, {6, 12}, {7, 2}};
    /**
     * Row of the pressed key in whichever table is in use; after each release it is set to 255,
     * which stops a further release from sending a key.
     */
    public int tableIndex;
    /**
     * Sends value 0 or 1 to the MCU for two specific lastSource values, and nothing for any other
     * source.
     */
    public Runnable timeSyncTask = new Runnable() {
        @Override
        public void run() {
            switch (CanBusState.lastSource) {
                case 2949573:
                    SerialDeviceSetup.sendMcuData(227, -18, 1, 0);
                    return;
                case 3146181:
                    SerialDeviceSetup.sendMcuData(227, -18, 1, 1);
                    return;
                default:
                    return;
            }
        }
    };

    @Override
    public void onInit() {
        // The subscription and the queued task are undone in onRelease, so keep both sides in
        // step.
        ChannelTable.eventBus.subscribe(CommandPackets.repeatStartTask, 1);
        CanbusFactory.addToQueueJ(this.timeSyncTask);
        this.settings.packages = null;
        this.settings.enableFlag = 1;
        this.settings.modeFlag = 1;
        this.settings.activeFlag = 1;
        this.settings.optionFlag = 0;
        this.settings.extraFlag = 0;
        this.settings.reserveFlag = 0;
    }

    @Override
    public void sendValues(int module, int[] data, float[] ignored, String[] empty) {
        // Only module 0 is handled, sending data[0] and data[1], so data needs at least two
        // elements.
        if (module == 0) {
            SerialDeviceSetup.sendMcuData(227, 224, 2, data[0], data[1]);
        }
    }

    @Override
    public void parseFrame(byte[] buffer, int index, int length) {
        int index2 = index + 2;
        // Commands 30, 32 and 36 are handled by the inner switch under default, which reads the
        // same command byte.
        switch (buffer[index]) {
            case 29:
                int valueA = buffer[index2] & 255;
                int valueB = buffer[index + 3] & 255;
                int levelC = buffer[index + 4] & 255;
                int levelD = buffer[index + 5] & 255;
                // All four levels at zero call setActive(0). Otherwise, a change from the stored
                // levels while DataState.sourceMode is 0 calls setActive(1), sets countdownK to 4
                // and passes countdownTask to CanbusKeys.sendCode, so identical repeated levels do
                // nothing.
                if (valueA == 0 && valueB == 0 && levelC == 0 && levelD == 0) {
                    AppStateModel.setActive(0);
                } else {
                    if (CommandPackets.defaultLevelG != valueA || CommandPackets.defaultLevelH != valueB || CommandPackets.defaultLevelI != levelC || CommandPackets.defaultLevelJ != levelD) {
                        if (DataState.sourceMode == 0) {
                            AppStateModel.setActive(1);
                            CommandPackets.countdownK = 4;
                            CanbusKeys.sendCode(CommandPackets.countdownTask);
                        }
                    }
                }
                // Stored in every case, including all-zero, so the next frame is compared with the
                // latest levels.
                CommandPackets.defaultLevelG = valueA;
                CommandPackets.defaultLevelH = valueB;
                CommandPackets.defaultLevelI = levelC;
                CommandPackets.defaultLevelJ = levelD;
                // Each of the four bytes is mapped through encodeDirection before reaching its
                // trim setter.
                AppStateModel.setTrimA(CommandPackets.encodeDirection(buffer[index2] & 255));
                index2 = index + 3;
                AppStateModel.setTrimB(CommandPackets.encodeDirection(buffer[index2] & 255));
                index2 = index + 4;
                AppStateModel.setTrimC(CommandPackets.encodeDirection(buffer[index2] & 255));
                index2 = index + 5;
                AppStateModel.setTrimD(CommandPackets.encodeDirection(buffer[index2] & 255));
                return;
            case 41:
                // Both payload bytes and the fixed arguments pass straight through, and any
                // conversion happens inside sendSteerAngleSigned16.
                CanbusFactory.sendSteerAngleSigned16(buffer[index + 2], buffer[index + 3], false, 7800);
                return;
            case 40:
                int[] firstBits = new int[1];
                // Payload byte 0 supplies eight flags from bit 7 down to bit 0; bit 4 goes to
                // param 53, outside the 10-16 run.
                firstBits[0] = (buffer[index2] >> 7) & 1;
                CanbusFactory.sendParam(10, firstBits);
                CanbusFactory.sendParam(11, (buffer[index2] >> 6) & 1);
                CanbusFactory.sendParam(12, (buffer[index2] >> 5) & 1);
                CanbusFactory.sendParam(53, (buffer[index2] >> 4) & 1);
                CanbusFactory.sendParam(13, (buffer[index2] >> 3) & 1);
                CanbusFactory.sendParam(14, (buffer[index2] >> 2) & 1);
                CanbusFactory.sendParam(15, (buffer[index2] >> 1) & 1);
                CanbusFactory.sendParam(16, (buffer[index2] >> 0) & 1);
                int[] secondBits = new int[1];
                secondBits[0] = (buffer[index + 3] >> 7) & 1;
                CanbusFactory.sendParam(18, secondBits);
                CanbusFactory.sendParam(19, (buffer[index + 3] >> 6) & 1);
                CanbusFactory.sendParam(20, (buffer[index + 3] >> 5) & 1);
                // Param 21 is the low nibble of payload byte 1, and bit 4 of that byte is not
                // read.
                CanbusFactory.sendParam(21, (buffer[index + 3] >> 0) & 15);
                valueA = buffer[index + 4] & 255;
                valueB = buffer[index + 5] & 255;
                // A persisted boolean system property, false by default, swaps which of payload
                // bytes 2 and 3 feeds param 27 and which feeds param 28.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    valueA = buffer[index + 5] & 255;
                    valueB = buffer[index + 4] & 255;
                }
                int EVBSource = CanBusState.lastSource;
                // Zero is always sent as -2. The value sent as -3 is 31 for these four sources and
                // 32 for all others, so 31 from another source passes through unchanged, as does
                // 32 from one of these four.
                if (EVBSource == 16581060 || EVBSource == 16646596 || EVBSource == 2949573 || EVBSource == 3146181) {
                    if (valueA == 0) {
                        CanbusFactory.sendParam(27, -2);
                    } else if (valueA == 31) {
                        CanbusFactory.sendParam(27, -3);
                    } else {
                        CanbusFactory.sendParam(27, valueA);
                    }
                    if (valueB == 0) {
                        CanbusFactory.sendParam(28, -2);
                    } else if (valueB == 31) {
                        CanbusFactory.sendParam(28, -3);
                    } else {
                        CanbusFactory.sendParam(28, valueB);
                    }
                } else {
                    if (valueA == 0) {
                        CanbusFactory.sendParam(27, -2);
                    } else if (valueA == 32) {
                        CanbusFactory.sendParam(27, -3);
                    } else {
                        CanbusFactory.sendParam(27, valueA);
                    }
                    if (valueB == 0) {
                        CanbusFactory.sendParam(28, -2);
                    } else if (valueB == 32) {
                        CanbusFactory.sendParam(28, -3);
                    } else {
                        CanbusFactory.sendParam(28, valueB);
                    }
                }
                return;
            case 125:
                // Subtype 1 only: bits 3 and 4 of the next byte go to applyLightStates, and the
                // whole byte is dispatched to CanBusState.testId subscribers under code 1049 with
                // 11 as the first value.
                if ((buffer[index2] & 255) == 1) {
                    int ledMask = (buffer[index + 3] >> 3) & 1;
                    int buttonMask = (buffer[index + 3] >> 4) & 1;
                    CommandPackets.applyLightStates(ledMask, buttonMask, 0);
                    SubscriberList.dispatchAll(CanBusState.testId, 1049, new int[]{11, buffer[index + 3] & 255}, null, null);
                    return;
                }
                return;
            default:
                int tableIfCode;
                switch (buffer[index]) {
                    case 30:
                        // Four level bytes, each passed through encodeDirection as with the trim
                        // bytes of command 29.
                        AppStateModel.setLevelA(CommandPackets.encodeDirection(buffer[index2] & 255));
                        index2 = index + 3;
                        AppStateModel.setLevelB(CommandPackets.encodeDirection(buffer[index2] & 255));
                        index2 = index + 4;
                        AppStateModel.setLevelC(CommandPackets.encodeDirection(buffer[index2] & 255));
                        index2 = index + 5;
                        AppStateModel.setLevelD(CommandPackets.encodeDirection(buffer[index2] & 255));
                        return;
                    case 32:
                        // Payload byte 0 is the key code and byte 1 the action: 1 presses, 0
                        // releases, and any other value is ignored.
                        byte code = buffer[index2];
                        byte bv = buffer[index + 3];
                        // Source 15663556 uses tableB, and every other source falls through to the
                        // same logic on tableA.
                        if (CanBusState.lastSource == 15663556) {
                            this.currentCode = code & 255;
                            int i = 0;
                            while (i < this.tableB.length) {
                                if (this.currentCode == this.tableB[i][0]) {
                                    if (this.currentCode != 0) {
                                        this.tableIndex = i;
                                    }
                                    break;
                                }
                                i++;
                            }
                            // A press sends the mapped key with 0; an unmatched code leaves i at
                            // the table length and sends nothing.
                            if ((bv & 255) == 1) {
                                if (i < this.tableB.length) {
                                    CanbusKeys.setKey(this.tableB[i][1], 0);
                                    return;
                                }
                                return;
                            } else if ((bv & 255) == 0) {
                                // A release sends the stored row's key with 1 and then resets
                                // tableIndex to 255.
                                if (this.tableIndex < this.tableB.length && this.tableIndex != 255) {
                                    CanbusKeys.setKey(this.tableB[this.tableIndex][1], 1);
                                }
                                this.tableIndex = 255;
                                return;
                            } else {
                                return;
                            }
                        }
                        this.currentCode = code & 255;
                        tableIfCode = 0;
                        while (tableIfCode < this.tableA.length) {
                            if (this.currentCode == this.tableA[tableIfCode][0]) {
                                if (this.currentCode != 0) {
                                    this.tableIndex = tableIfCode;
                                }
                                break;
                            }
                            tableIfCode++;
                        }
                        // Same press and release handling as the tableB branch, applied to tableA.
                        if ((bv & 255) == 1) {
                            if (tableIfCode < this.tableA.length) {
                                CanbusKeys.setKey(this.tableA[tableIfCode][1], 0);
                                return;
                            }
                            return;
                        } else if ((bv & 255) == 0) {
                            if (this.tableIndex < this.tableA.length && this.tableIndex != 255) {
                                CanbusKeys.setKey(this.tableA[this.tableIndex][1], 1);
                            }
                            this.tableIndex = 255;
                            return;
                        } else {
                            return;
                        }
                    case 36:
                        byte value = buffer[index2];
                        // With reverseFlag 0, bit 6 feeds param 1 and bit 7 feeds param 2, and a
                        // nonzero flag swaps them; param 4 takes bit 5 and param 3 takes bit 4.
                        if (CanBusState.reverseFlag == 0) {
                            CanbusFactory.sendParam(1, (value >> 6) & 1);
                            CanbusFactory.sendParam(2, (value >> 7) & 1);
                        } else {
                            CanbusFactory.sendParam(1, (value >> 7) & 1);
                            CanbusFactory.sendParam(2, (value >> 6) & 1);
                        }
                        CanbusFactory.sendParam(4, (value >> 5) & 1);
                        CanbusFactory.sendParam(3, (value >> 4) & 1);
                        CanbusFactory.sendParam(5, (value >> 3) & 1);
                        return;
                    default:
                        return;
                }
        }
    }

    @Override
    public void onRelease() {
        // Besides undoing onInit, this also releases CommandPackets.repeatTask through CanbusKeys.
        ChannelTable.eventBus.unsubscribe(CommandPackets.repeatStartTask);
        CanbusKeys.release(CommandPackets.repeatTask);
        CanbusFactory.removeFromQueueJ(this.timeSyncTask);
    }

    @Override
    public ModuleData queryState(int slot, int[] args, float[] params, String[] values) {
        // Every slot returns null.
        return null;
    }

    @Override
    public void registerCallbackWithMask(Request request, int mode, int slot) {
        // Modes 0-97 send their cached CanBusState.slotValues entry to the request; other modes
        // are ignored.
        if (mode >= 0 && mode < 98) {
            SubscriberList.sendInts(request, mode, CanBusState.slotValues[mode]);
        }
    }
}
