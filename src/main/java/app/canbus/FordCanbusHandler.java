/*
 * Turns frames from a vehicle bus adapter into key events, parameter updates and display values,
 * and sends clock and state commands back through SerialDeviceSetup.sendMcuData. parseFrame
 * switches on the frame type byte. Button frames look up their code in primaryMap or secondaryMap,
 * send a press on value 1, and send a release on value 0 for the row remembered in primaryIndex or
 * secondaryIndex. onInit registers startAction on the event bus and queues timeSyncTask; onRelease
 * removes both and also stops stopAction. startAction arms stopAction, which repeats the ACC and
 * lock-state commands while countdown stays above zero.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.sound.EqState;
import app.ipc.ModuleData;
import app.ipc.Request;
import protocol.SerialDeviceSetup;
import remote.Callbacks;
import app.settings.DataState;
import state.EventCenter;
import app.settings.MainControl;

public class FordCanbusHandler extends BaseModule {

    /**
     * Last button code from a type-1 frame, masked to 0..255.
     */
    public int mode = 0;
    /**
     * Row of primaryMap pressed most recently; 255 marks that no press is pending and is set after
     * every default-path release. It starts at 0, so a release seen before any press targets row
     * 0.
     */
    public int primaryIndex;
    /**
     * Each row is {incoming button code, key code for CanbusKeys.sendKey}. The search in
     * parseFrame stops at the first matching row, so only the first of any duplicate incoming
     * codes would be reached.
     */
    public int[][] primaryMap = new int[][]{{1, 7}, {2, 8}, {3, 4}, {4, 3}, {5, 2}, {7, 12}, {8, 34}, {9, 35}, {13, 29}, {16, 68}, {17, 67}, {18, 13}, {19, 18}, {21, 18}, {22, 26}};
    /**
     * Last status code from a type-2 frame, masked to 0..255.
     */
    public int statusValue = 0;
    public int secondaryIndex;
    /**
     * Same {incoming code, key code} layout as primaryMap, used by type-2 frames.
     */
    public int[][] secondaryMap = new int[][]{{1, 7}, {2, 8}, {3, 0}, {4, 1}};
    /**
     * Builds a clock packet from the current local time. It sends the year as an offset from 2000
     * and adds 1 to Time's 0-based month, so month field 2 is sent as 3. The last byte is 0 for
     * 24-hour display and 1 for 12-hour display.
     */
    public Runnable timeSyncTask = new Runnable() {
        @Override
        public void run() {
            Time now = new Time(Time.getCurrentTimezone());
            now.setToNow();
            int timeFormat = 0;
            if (!DateFormat.is24HourFormat(App.getInstance())) {
                timeFormat = 1;
            }
            // The count argument 6 equals the number of data bytes that follow; the other
            // sendMcuData calls here keep the same pattern.
            SerialDeviceSetup.sendMcuData(0xE3, 0x98, 6, (now.year - 2000), (now.month + 1), now.monthDay, now.hour, now.minute, timeFormat);
        }
    };
    /**
     * Rounds left for stopAction; startAction sets it to 5 and stopAction resets it to 5 when it
     * finishes.
     */
    public int countdown = 0;
    public Runnable startAction = new Runnable() {
        @Override
        public void run() {
            // Runs on event 1 from EventCenter, registered in onInit, and hands stopAction to the
            // scheduler with five rounds.
            CanbusKeys.scheduleTask(stopAction);
            countdown = 5;
        }
    };
    public Runnable stopAction = new Runnable() {
        @Override
        public void run() {
            // The value is decremented before the test, so starting from 5 the commands go out on
            // four calls (4, 3, 2, 1), and the fifth call unschedules the task instead.
            countdown--;
            if (countdown > 0) {
                // The ACC state is sent every round, but the following commands go out only while
                // ACC is 1.
                SerialDeviceSetup.sendMcuData(0xE3, 0x81, 1, DataState.accOn);
                if (DataState.accOn == 1) {
                    SerialDeviceSetup.sendMcuData(0xE3, 0x90, 2, 0x71, 0);
                    // A lock state of 246 sends 0 and 247 sends 1; any other value sends no 0x82
                    // command.
                    int savedState = ChannelTable.lockState;
                    if (savedState != 246) {
                        if (savedState == 247) {
                            SerialDeviceSetup.sendMcuData(0xE3, 0x82, 1, 1);
                        }
                    } else {
                        SerialDeviceSetup.sendMcuData(0xE3, 0x82, 1, 0);
                    }
                }
            } else {
                CanbusKeys.removeTask(stopAction);
                countdown = 5;
            }
        }
    };

    @Override
    public void onInit() {
        // onRelease must unregister this same Runnable instance.
        EventCenter.eventBus.register(startAction, 1);
        settings.packageNames = new String[]{"com.valdetra.canbus"};
        settings.firstFlag = 1;
        settings.secondFlag = 1;
        settings.thirdFlag = 1;
        settings.fourthFlag = 1;
        settings.fifthFlag = 0;
        settings.seventhFlag = 0;
        settings.sixthFlag = 0;
        // Queued once here and taken off the queue in onRelease.
        CanbusFactory.addToQueueJ(timeSyncTask);
    }

    @Override
    public void sendValues(int i, int[] values, float[] fvalues, String[] svalues) {
        switch (i) {
            case 0:
                SerialDeviceSetup.sendMcuData(0xE3, 0x90, 2, values[0], values[1]);
                break;
            case 1:
                SerialDeviceSetup.sendMcuData(0xE3, 0x86, 2, values[0], values[1]);
                break;
            case 2:
                SerialDeviceSetup.sendMcuData(0xE3, 0xA0, 2, values[0], values[1]);
                break;
            case 3:
                SerialDeviceSetup.sendMcuData(0xE3, 0x85, 2, values[0], values[1]);
                break;
        }
    }

    @Override
    public void parseFrame(byte[] data, int start, int len) {
        // data[start] is the frame type and the payload begins at start+2. No case here reads the
        // byte at start+1.
        switch (data[start]) {
            case 1:
                int v1 = data[start + 2];
                int v2 = data[start + 3];
                // v1 is a signed byte, so it is masked to get the unsigned code.
                this.mode = v1 & 0xFF;
                // After the loop, i4 is the matching row, or primaryMap.length when the code has
                // no row.
                int i4 = 0;
                while (true) {
                    if (i4 >= this.primaryMap.length) {
                        break;
                    } else if (this.mode != this.primaryMap[i4][0]) {
                        i4++;
                    } else {
                        if (this.mode != 0) {
                            this.primaryIndex = i4;
                        }
                        break;
                    }
                }
                switch (this.mode) {
                    case 16:
                        // Codes 16 and 17 send a full press-and-release pair on value 1 only. They
                        // use keys 68/67 when currentAppId is 1 and keys 3/4 otherwise.
                        if ((v2 & 0xFF) == 1) {
                            if (DataState.currentAppId == 1) {
                                CanbusKeys.sendKey(68, 0);
                                CanbusKeys.sendKey(68, 1);
                            } else {
                                CanbusKeys.sendKey(3, 0);
                                CanbusKeys.sendKey(3, 1);
                            }
                        }
                        return;
                    case 17:
                        if ((v2 & 0xFF) == 1) {
                            if (DataState.currentAppId == 1) {
                                CanbusKeys.sendKey(67, 0);
                                CanbusKeys.sendKey(67, 1);
                            } else {
                                CanbusKeys.sendKey(4, 0);
                                CanbusKeys.sendKey(4, 1);
                            }
                        }
                        return;
                    default:
                        // Value 1 presses the matched row's key, and an unknown code presses
                        // nothing. Value 0 releases the key from primaryIndex, not necessarily the
                        // current code. Example: code 5 pressed sets primaryIndex to 4 and sends
                        // key 2 down; a later release frame carrying code 0 finds no row, leaves
                        // primaryIndex at 4, and still sends key 2 up.
                        if ((v2 & 0xFF) == 1) {
                            if (i4 < this.primaryMap.length) {
                                CanbusKeys.sendKey(this.primaryMap[i4][1], 0);
                            }
                        } else if ((v2 & 0xFF) == 0) {
                            if (this.primaryIndex < this.primaryMap.length && this.primaryIndex != 255) {
                                CanbusKeys.sendKey(this.primaryMap[this.primaryIndex][1], 1);
                            }
                            this.primaryIndex = 255;
                        }
                        return;
                }
            case 2:
                // Type-2 frames follow the same search and press/release scheme using secondaryMap
                // and secondaryIndex.
                int v3 = data[start + 2];
                int v4 = data[start + 3];
                this.statusValue = v3 & 0xFF;
                int i5 = 0;
                while (true) {
                    if (i5 >= this.secondaryMap.length) {
                        break;
                    } else if (this.statusValue != this.secondaryMap[i5][0]) {
                        i5++;
                    } else {
                        if (this.statusValue != 0) {
                            this.secondaryIndex = i5;
                        }
                        break;
                    }
                }
                // With lock state 246, every code uses the press/release scheme. Otherwise, codes
                // 1 and 2 ignore the value byte and send a key 12 pair only when EqState.loopIndex
                // is 1, and other codes use the press/release scheme.
                if (ChannelTable.lockState == 246) {
                    if ((v4 & 0xFF) == 1) {
                        if (i5 < this.secondaryMap.length) {
                            CanbusKeys.sendKey(this.secondaryMap[i5][1], 0);
                        }
                    } else if ((v4 & 0xFF) == 0) {
                        if (this.secondaryIndex < this.secondaryMap.length && this.secondaryIndex != 255) {
                            CanbusKeys.sendKey(this.secondaryMap[this.secondaryIndex][1], 1);
                        }
                        this.secondaryIndex = 255;
                    }
                } else if (this.statusValue == 1 || this.statusValue == 2) {
                    if (EqState.loopIndex == 1) {
                        CanbusKeys.sendKey(12, 0);
                        CanbusKeys.sendKey(12, 1);
                    }
                } else if ((v4 & 0xFF) == 1) {
                    if (i5 < this.secondaryMap.length) {
                        CanbusKeys.sendKey(this.secondaryMap[i5][1], 0);
                    }
                } else if ((v4 & 0xFF) == 0) {
                    if (this.secondaryIndex < this.secondaryMap.length && this.secondaryIndex != 255) {
                        CanbusKeys.sendKey(this.secondaryMap[this.secondaryIndex][1], 1);
                    }
                    this.secondaryIndex = 255;
                }
                return;
            case 30:
                // Type 30 sends three unsigned payload bytes to params 37, 98 and 99.
                CanbusFactory.sendParam(37, data[start + 2] & 0xFF);
                CanbusFactory.sendParam(98, data[start + 3] & 0xFF);
                CanbusFactory.sendParam(99, data[start + 4] & 0xFF);
                return;
            case 0x26:
                // The steering byte is passed as a signed value, without the 0xFF mask used
                // elsewhere.
                CanbusFactory.sendSteerAngleDelta(data[start + 2], 0, 128, true, 0x80);
                return;
            case 0x27:
                // Type 0x27 reads seven unsigned bytes from start+3 onward into params 100 to 106;
                // byte start+2 is skipped.
                CanbusFactory.sendParam(100, data[start + 3] & 0xFF);
                CanbusFactory.sendParam(101, data[start + 4] & 0xFF);
                CanbusFactory.sendParam(102, data[start + 5] & 0xFF);
                CanbusFactory.sendParam(103, data[start + 6] & 0xFF);
                CanbusFactory.sendParam(104, data[start + 7] & 0xFF);
                CanbusFactory.sendParam(105, data[start + 8] & 0xFF);
                CanbusFactory.sendParam(106, data[start + 9] & 0xFF);
                return;
            case 0x71:
                // Version string: optional model prefixes, BCD date, then three version characters
                String s = "";
                // Each prefix is added only when its byte equals the exact value tested.
                if (data[start + 2] == 4) {
                    s = s + "Ford-";
                }
                if (data[start + 3] == 6) {
                    s = s + "EDGE-";
                }
                // Each date byte is split into its high and low nibbles as two decimal digits, so
                // 0x12 becomes "12". Byte start+7 is skipped, and each of the three version
                // characters is decoded from one byte with the platform default charset.
                CanbusFactory.setDisplayName(s + "20" + (data[start + 4] / 0x10) + (data[start + 4] % 0x10) + "-" + (data[start + 5] / 0x10) + (data[start + 5] % 0x10) + "-" + (data[start + 6] / 0x10) + (data[start + 6] % 0x10) + "-V" + new String(data, start + 8, 1) + new String(data, start + 9, 1) + new String(data, start + 10, 1));
                return;
            case 4:
                // Type 4 maps single bits of byte start+2 to params 0 to 5. A nonzero reverseFlag
                // swaps which of bits 6 and 7 feeds params 1 and 2.
                int i6 = data[start + 2];
                if (ChannelTable.reverseFlag == 0) {
                    CanbusFactory.sendParam(2, (i6 >> 6) & 1);
                    CanbusFactory.sendParam(1, (i6 >> 7) & 1);
                } else {
                    CanbusFactory.sendParam(2, (i6 >> 7) & 1);
                    CanbusFactory.sendParam(1, (i6 >> 6) & 1);
                }
                CanbusFactory.sendParam(4, (i6 >> 4) & 1);
                CanbusFactory.sendParam(3, (i6 >> 5) & 1);
                CanbusFactory.sendParam(5, (i6 >> 3) & 1);
                CanbusFactory.sendParam(0, (i6 >> 2) & 1);
                // The system property chooses between updateLightTimers and applyLightStates; both
                // receive bit 1 and bit 0 of byte start+3.
                if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                    CommandPackets.updateLightTimers((data[start + 3] >> 1) & 1, (data[start + 3] >> 0) & 1, 0);
                    return;
                }
                CommandPackets.applyLightStates((data[start + 3] >> 1) & 1, (data[start + 3] >> 0) & 1, 0);
                return;
            case 3:
                // Type 3 unpacks bit fields into params. Param 12 gets the two-bit field at bits
                // 2-3 (0..3) and param 21 gets the low five bits of the next byte (0..31).
                int i7 = data[start + 2];
                int[] iArr = new int[1];
                iArr[0] = (i7 >> 7) & 1;
                CanbusFactory.sendParam(10, iArr);
                CanbusFactory.sendParam(11, (i7 >> 6) & 1);
                CanbusFactory.sendParam(66, (i7 >> 5) & 1);
                CanbusFactory.sendParam(13, (i7 >> 4) & 1);
                CanbusFactory.sendParam(12, 3 & (i7 >> 2));
                CanbusFactory.sendParam(16, (i7 >> 1) & 1);
                CanbusFactory.sendParam(53, (i7 >> 0) & 1);
                int i8 = data[start + 3];
                int[] iArr2 = new int[1];
                iArr2[0] = (i8 >> 7) & 1;
                CanbusFactory.sendParam(15, iArr2);
                CanbusFactory.sendParam(14, (i8 >> 6) & 1);
                CanbusFactory.sendParam(17, (i8 >> 5) & 1);
                CanbusFactory.sendParam(21, i8 & 0x1F);
                int i9 = data[start + 4];
                int[] iArr3 = new int[1];
                iArr3[0] = (i9 >> 7) & 1;
                CanbusFactory.sendParam(49, iArr3);
                CanbusFactory.sendParam(18, (i9 >> 6) & 1);
                CanbusFactory.sendParam(19, (i9 >> 4) & 1);
                CanbusFactory.sendParam(20, (i9 >> 5) & 1);
                int i10 = data[start + 5] & 0xFF;
                int i11 = data[start + 6] & 0xFF;
                // When the property is true, the two temperature bytes are swapped, so params 27
                // and 28 trade sources.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    int tmpA = data[start + 6] & 0xFF;
                    i11 = data[start + 5] & 0xFF;
                    i10 = tmpA;
                }
                // 0 = low, 63 = high; otherwise Fahrenheit or Celsius depending on the unit setting
                switch (i10) {
                    case 0:
                        CanbusFactory.sendParam(27, -2);
                        break;
                    case 63:
                        CanbusFactory.sendParam(27, -3);
                        break;
                    default:
                        // When slotValues[37] is not 1, codes 12..40 map to (code-12)*5+155, so 12
                        // gives 155 and 40 gives 295. When it is 1, codes 12..37 map to
                        // code*10+480, so 12 gives 600 and 37 gives 850. Codes outside the range
                        // send -1.
                        if (ChannelTable.slotValues[37] != 1) {
                            if (i10 >= 12 && i10 <= 40) {
                                CanbusFactory.sendParam(27, ((i10 - 12) * 5) + 155);
                                break;
                            } else {
                                CanbusFactory.sendParam(27, -1);
                                break;
                            }
                        } else if (i10 >= 12 && i10 <= 37) {
                            CanbusFactory.sendParam(27, (i10 * 10) + 480);
                            break;
                        } else {
                            CanbusFactory.sendParam(27, -1);
                            break;
                        }
                }
                // Same mapping as param 27, applied to the second temperature byte and sent as
                // param 28.
                switch (i11) {
                    case 0:
                        CanbusFactory.sendParam(28, -2);
                        break;
                    case 63:
                        CanbusFactory.sendParam(28, -3);
                        break;
                    default:
                        if (ChannelTable.slotValues[37] != 1) {
                            if (i11 >= 12 && i11 <= 40) {
                                CanbusFactory.sendParam(28, ((i11 - 12) * 5) + 155);
                                break;
                            } else {
                                CanbusFactory.sendParam(28, -1);
                                break;
                            }
                        } else if (i11 >= 12 && i11 <= 37) {
                            CanbusFactory.sendParam(28, (i11 * 10) + 480);
                            break;
                        } else {
                            CanbusFactory.sendParam(28, -1);
                            break;
                        }
                }
                // Bytes start+7 and start+9 are split into high and low nibbles for params 29-32.
                // Byte start+8 is handled afterwards.
                int i12 = data[start + 7];
                int[] iArr4 = new int[1];
                iArr4[0] = (i12 >> 4) & 0xF;
                CanbusFactory.sendParam(29, iArr4);
                CanbusFactory.sendParam(30, (i12 >> 0) & 0xF);
                int i13 = data[start + 9];
                int[] iArr5 = new int[1];
                iArr5[0] = (i13 >> 4) & 0xF;
                CanbusFactory.sendParam(31, iArr5);
                CanbusFactory.sendParam(32, 0xF & (i13 >> 0));
                // A zero byte calls setStatus(0) instead of sending a value. Otherwise, if
                // slotValues[37] is 1, 5 becomes 650 with bit 28 (0x10000000) set; if not, 5
                // becomes 625.
                int i14 = data[start + 8] & 0xFF;
                if (i14 == 0) {
                    MainControl.setStatus(0);
                } else {
                    MainControl.setDisplayValue(ChannelTable.slotValues[37] == 1 ? ((i14 * 10) + 600) | 0x10000000 : (i14 * 5) + 600);
                }
                return;
            case 34:
                // Type 34 passes four unsigned bytes through encodeTurbo into slots one to four.
                MainControl.setSlotOne(CommandPackets.encodeTurbo(data[start + 2] & 0xFF));
                MainControl.setSlotTwo(CommandPackets.encodeTurbo(data[start + 3] & 0xFF));
                MainControl.setSlotThree(CommandPackets.encodeTurbo(data[start + 4] & 0xFF));
                MainControl.setSlotFour(CommandPackets.encodeTurbo(data[start + 5] & 0xFF));
                return;
            case 35:
                // Type 35: if all four levels are zero, the display is deactivated. If any level
                // differs from the stored one and lockFlag is 0, the display is activated and
                // CommandPackets.countdownTask is scheduled with countdownK at 4. The levels are
                // stored afterwards in every case, so repeating an identical frame does not
                // trigger this again.
                int i15 = data[start + 2] & 0xFF;
                int i16 = data[start + 3] & 0xFF;
                int i17 = data[start + 4] & 0xFF;
                int i18 = data[start + 5] & 0xFF;
                if (i15 == 0 && i16 == 0 && i17 == 0 && i18 == 0) {
                    MainControl.setActive(0);
                } else if ((CommandPackets.defaultLevelG != i15 || CommandPackets.defaultLevelH != i16 || CommandPackets.defaultLevelI != i17 || CommandPackets.defaultLevelJ != i18) && DataState.lockFlag == 0) {
                    MainControl.setActive(1);
                    CommandPackets.countdownK = 4;
                    CanbusKeys.scheduleTask(CommandPackets.countdownTask);
                }
                CommandPackets.defaultLevelG = i15;
                CommandPackets.defaultLevelH = i16;
                CommandPackets.defaultLevelI = i17;
                CommandPackets.defaultLevelJ = i18;
                MainControl.setValueOne(CommandPackets.encodeTurbo(data[start + 2] & 0xFF));
                MainControl.setValueTwo(CommandPackets.encodeTurbo(data[start + 3] & 0xFF));
                MainControl.setValueThree(CommandPackets.encodeTurbo(data[start + 4] & 0xFF));
                MainControl.setValueFour(CommandPackets.encodeTurbo(data[start + 5] & 0xFF));
                return;
            // Frame types with no case are ignored.
            default:
                return;
        }
    }

    @Override
    public void onRelease() {
        // Reverses onInit and also unschedules stopAction in case its rounds have not finished.
        EventCenter.eventBus.unregister(startAction);
        CanbusKeys.removeTask(stopAction);
        CanbusFactory.removeFromQueueJ(timeSyncTask);
    }

    @Override
    public void applyValue(Request request, int index, int value) {
        // Indexes 0..106 reply with the stored slot value; any other index sends no reply.
        if (index >= 0 && index < 107) {
            Callbacks.sendInts(request, index, ChannelTable.slotValues[index]);
        }
    }

    @Override
    public ModuleData queryState(int i, int[] values, float[] fvalues, String[] svalues) {
        // Always returns null.
        return null;
    }
}
