/*
 * Decodes frames from the vehicle bus, picked by the second byte of each frame, into setting
 * parameters, a display name, climate levels, a temperature and steering-key presses, and sends
 * the clock and the display mode to the MCU. onInit queues timeSyncTask and registers modeTask,
 * and onRelease removes both, so the two calls must stay paired. Key frames map a bus code to a
 * key code through one of three parallel tables chosen by CanBusState.lastSource, and pressCounter
 * with pressTask stops repeated press frames from resending a key. The static level fields keep
 * the last raw byte of each climate value, so each changed value sends at most one raise or lower
 * step per frame.
 */
package app.canbus;

import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import appcontext.AirControl;
import appcontext.EventBus;
import appcontext.SourceState;
import canbuslib.BusBuffer;
import canbuslib.CanResult;
import cancommands.BusSender;
import cancommands.DisplayHelper;
import messagesender.CommandSender;
import servicehub.CanProtocol;

public class CanbusSettings2 extends BaseModule {
    /**
     * Row of the key table matched by the last 0x11 frame; 255 marks that no key is held, and a
     * release is sent only for a row below the table length.
     */
    public int selectedIndex;
    /**
     * Code from the last 0x21 frame with bit 7 forced on, so only table rows with codes of 128 or
     * more can match it.
     */
    public int lastCode;
    /**
     * Row matched by the last 0x21 code; 255 means none yet, and it is not reset after a release,
     * so later release frames release that row again.
     */
    public int lastIndex = 255;
    /**
     * Raw code byte of the last 0x11 frame.
     */
    public int currentValue;
    /**
     * At 0 a 0x11 press frame may send its key; the press sets it to 1 and pressTask counts it up,
     * so further press frames send nothing until a release or pressTask resets it.
     */
    public byte pressCounter = 0;

    public Runnable pressTask = new Runnable() {
        @Override
        public void run() {
            // Counting from the 1 set by a press, the fifth run lifts the counter to 6, removes
            // this task from BusSender and resets the counter, after which a new press frame can
            // send its key again.
            if (++pressCounter > 5) {
                BusSender.removeTask(CanbusSettings2.getPressTask(CanbusSettings2.this));
                pressCounter = 0;
            }
        }
    };
    public Runnable modeTask = new Runnable() {
        @Override
        public void run() {
            // Invoked through the listener registered in onInit and resends the display mode from
            // SourceState.
            CanbusSettings2.requestDisplayMode(CanbusSettings2.this, SourceState.displayMode);
        }
    };
    public Runnable timeSyncTask = new Runnable() {
        @Override
        public void run() {
            // The current local time is read afresh on each run.
            Time now = new Time(Time.getCurrentTimezone());
            now.setToNow();
            // Sent as 1 when the system is set to a 24-hour clock, otherwise 0.
            int hour24 = DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;
            // Time.month counts from 0, hence the +1, and the year goes as its offset from 2000 in
            // one byte; the 10 after 227 matches the ten values that follow -53, as the 2 in
            // sendDisplayMode matches its two values.
            CommandSender.sendMcuData(227, 10, -53, (byte) (now.year - 2000), (byte) (now.month + 1),
                    (byte) now.monthDay, (byte) now.hour, (byte) now.minute, hour24, 0, 0, 0, 0);
        }
    };
    // each row maps a code from the bus to the key code that is sent
    public int[][] tableB = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 12}, new int[]{11, 2}, new int[]{15, 29}, new int[]{17, 32}, new int[]{18, 33}, new int[]{19, 1}, new int[]{20, 63},
            new int[]{22, 5}, new int[]{135, 21}, new int[]{136, 2}, new int[]{137, 54}, new int[]{138, 40}, new int[]{139, 41}, new int[]{140, 42}, new int[]{141, 43}, new int[]{142, 44}, new int[]{143, 45}, new int[]{145, 12},
            new int[]{150, 5}, new int[]{151, 3}, new int[]{152, 4}, new int[]{153, 27}, new int[]{154, 28}, new int[]{164, 29}, new int[]{165, 6}, new int[]{167, 55}, new int[]{168, 39}, new int[]{169, 1},
            new int[]{170, -1}, new int[]{171, -1}, new int[]{172, -1}, new int[]{173, -1}, new int[]{174, -1}, new int[]{175, -1}, new int[]{177, -1}, new int[]{178, -1}, new int[]{179, -1}};
    /**
     * Used when lastSource is 65566, and always used for the 0x21 lookup. All three tables hold
     * the same 39 codes in the same order and differ only in key codes, so an index found in one
     * table can be read from another; rows must be added or moved in all three at once. Example:
     * code 137 is row 12 and gives key 54 here and in tableB but 71 in tableC; rows 170 to 179
     * give -1 in tableB and tableC.
     */
    public int[][] tableA = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 12}, new int[]{11, 2}, new int[]{15, 29}, new int[]{17, 32}, new int[]{18, 33}, new int[]{19, 1}, new int[]{20, 63},
            new int[]{22, 5}, new int[]{135, 25}, new int[]{136, 2}, new int[]{137, 54}, new int[]{138, 40}, new int[]{139, 41}, new int[]{140, 42}, new int[]{141, 43}, new int[]{142, 44}, new int[]{143, 45}, new int[]{145, 12},
            new int[]{150, 21}, new int[]{151, 3}, new int[]{152, 4}, new int[]{153, 27}, new int[]{154, 28}, new int[]{164, 29}, new int[]{165, 6}, new int[]{167, 55}, new int[]{168, 39}, new int[]{169, 1},
            new int[]{170, 24}, new int[]{171, 18}, new int[]{172, 26}, new int[]{173, 5}, new int[]{174, 5}, new int[]{175, 18}, new int[]{177, 54}, new int[]{178, 0}, new int[]{179, 1}};
    /**
     * Used when lastSource is 196638.
     */
    public int[][] tableC = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 12}, new int[]{11, 2}, new int[]{15, 29}, new int[]{17, 32}, new int[]{18, 33}, new int[]{19, 1}, new int[]{20, 63},
            new int[]{22, 5}, new int[]{135, 21}, new int[]{136, 12}, new int[]{137, 71}, new int[]{138, 40}, new int[]{139, 41}, new int[]{140, 42}, new int[]{141, 43}, new int[]{142, 44}, new int[]{143, 45}, new int[]{145, 12},
            new int[]{150, 5}, new int[]{151, 3}, new int[]{152, 4}, new int[]{153, 27}, new int[]{154, 28}, new int[]{164, 29}, new int[]{165, 6}, new int[]{167, 2}, new int[]{168, 1}, new int[]{169, 72},
            new int[]{170, -1}, new int[]{171, -1}, new int[]{172, -1}, new int[]{173, -1}, new int[]{174, -1}, new int[]{175, -1}, new int[]{177, -1}, new int[]{178, -1}, new int[]{179, -1}};

    /**
     * Last raw byte applied for each of the four values in frame 0x22, shared by all instances;
     * each starts at 0, so the first frame with a nonzero value sends a step.
     */
    public static int firstLevel = 0;
    public static int secondLevel = 0;
    public static int thirdLevel = 0;
    public static int fourthLevel = 0;

    // a change between 128..255 and 0..127 is taken as a wrap-around step
    public static void applyMainLevels(int targetFirst, int targetSecond) {
        // Nothing is sent when both bytes are unchanged. A wrap step on the first value returns at
        // once, leaving the second value for the next frame; the second value gets a wrap check
        // only when the first is unchanged. The Src1 calls are used when SourceState.sourceId is
        // 1.
        if (targetFirst == firstLevel && targetSecond == secondLevel) return;

        if (targetFirst != firstLevel) {
            // Example: firstLevel 0xFE and target 0x01 counts as a step up and calls raiseFirst,
            // while 0x7F to 0x80 crosses the other way and calls lowerFirst.
            if (firstLevel >= 0x80 && firstLevel <= 0xFF && targetFirst >= 0x00 && targetFirst < 0x80) {
                firstLevel = targetFirst;
                AirControl.raiseFirst();
                return;
            } else if (targetFirst >= 0x80 && targetFirst <= 0xFF && firstLevel >= 0x00 && firstLevel < 0x80) {
                firstLevel = targetFirst;
                AirControl.lowerFirst();
                return;
            }
        } else {
            if (targetSecond != secondLevel) {
                if (secondLevel >= 0x80 && secondLevel <= 0xFF && targetSecond >= 0x00 && targetSecond < 0x80) {
                    secondLevel = targetSecond;
                    if (SourceState.sourceId == 1) {
                        AirControl.raiseSecondSrc1();
                    } else {
                        AirControl.raiseSecond();
                    }
                    return;
                } else if (targetSecond >= 0x80 && targetSecond <= 0xFF && secondLevel >= 0x00 && secondLevel < 0x80) {
                    secondLevel = targetSecond;
                    if (SourceState.sourceId == 1) {
                        AirControl.lowerSecondSrc1();
                    } else {
                        AirControl.lowerSecond();
                    }
                    return;
                }
            }
        }

        // fallback single steps
        if (targetFirst > firstLevel) {
            firstLevel = targetFirst;
            AirControl.raiseFirst();
        }
        if (targetFirst < firstLevel) {
            firstLevel = targetFirst;
            AirControl.lowerFirst();
        }
        if (targetSecond > secondLevel) {
            secondLevel = targetSecond;
            if (SourceState.sourceId == 1) {
                AirControl.raiseSecondSrc1();
            } else {
                AirControl.raiseSecond();
            }
        }
        if (targetSecond < secondLevel) {
            secondLevel = targetSecond;
            if (SourceState.sourceId == 1) {
                AirControl.lowerSecondSrc1();
            } else {
                AirControl.lowerSecond();
            }
        }
    }

    /**
     * Same scheme as the first value with directions reversed: a rise or a high-to-low wrap calls
     * lowerSecond, a fall or a low-to-high wrap calls raiseSecond, and the Src1 variants are never
     * used, whatever sourceId is. Example: fourthLevel 10 and target 12 calls lowerSecond.
     */
    public static void applyFourthLevel(int targetFourth) {
        if (targetFourth == fourthLevel) return;

        if (fourthLevel >= 0x80 && fourthLevel <= 0xFF && targetFourth >= 0x00 && targetFourth < 0x80) {
            fourthLevel = targetFourth;
            AirControl.lowerSecond();
            return;
        } else if (targetFourth >= 0x80 && targetFourth <= 0xFF && fourthLevel >= 0x00 && fourthLevel < 0x80) {
            fourthLevel = targetFourth;
            AirControl.raiseSecond();
            return;
        }

        if (targetFourth > fourthLevel) {
            fourthLevel = targetFourth;
            AirControl.lowerSecond();
        }
        if (targetFourth < fourthLevel) {
            fourthLevel = targetFourth;
            AirControl.raiseSecond();
        }
    }

    /**
     * Handles the third byte with the same wrap and fallback rules as the second value in
     * applyMainLevels, calling the same raiseSecond or lowerSecond methods, or their Src1 variants
     * when sourceId is 1, but keeping its own state in thirdLevel.
     */
    public static void applyThirdLevel(int targetThird) {
        if (targetThird == thirdLevel) return;

        if (targetThird != thirdLevel) {
            if (thirdLevel >= 0x80 && thirdLevel <= 0xFF && targetThird >= 0x00 && targetThird < 0x80) {
                thirdLevel = targetThird;
                if (SourceState.sourceId == 1) {
                    AirControl.raiseSecondSrc1();
                } else {
                    AirControl.raiseSecond();
                }
                return;
            } else if (targetThird >= 0x80 && targetThird <= 0xFF && thirdLevel >= 0x00 && thirdLevel < 0x80) {
                thirdLevel = targetThird;
                if (SourceState.sourceId == 1) {
                    AirControl.lowerSecondSrc1();
                } else {
                    AirControl.lowerSecond();
                }
                return;
            }
        }

        if (targetThird > thirdLevel) {
            thirdLevel = targetThird;
            if (SourceState.sourceId == 1) {
                AirControl.raiseSecondSrc1();
            } else {
                AirControl.raiseSecond();
            }
        }
        if (targetThird < thirdLevel) {
            thirdLevel = targetThird;
            if (SourceState.sourceId == 1) {
                AirControl.lowerSecondSrc1();
            } else {
                AirControl.lowerSecond();
            }
        }
    }

    @Override
    public void onInit() {
        settings.packageNames = new String[]{"com.valdetra.canbus"};
        settings.priority = 1;
        settings.category = 0;
        settings.level = 1;
        settings.timeout = 0;
        // Queues the clock sync task and registers modeTask; onRelease must remove the same two.
        CanbusFactory.addToQueueJ(timeSyncTask);
        EventBus.listeners.register(modeTask, 1);
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // Frames shorter than 2 bytes or reaching past the array are dropped, and cases that read
        // further bytes check their own minimum length. The byte at offset is not read; the next
        // byte picks the case, and ids with no case are ignored.
        if (data == null || offset < 0 || length < 2 || offset + length > data.length) return;
        int frameId = data[offset + 1] & 0xFF;
        switch (frameId) {
            case 0x12: {
                if (length < 5) break;
                // Bits 7 and 6 go to parameters 1 and 2, swapped when CanBusState.reverseFlag is
                // nonzero, and bits 5 to 3 go to parameters 3 to 5. Example: flags 0xA8 sends 1,
                // 0, 1, 0, 1 for parameters 1 to 5 with reverseFlag 0, and 0, 1 for parameters 1
                // and 2 otherwise.
                int flags = data[offset + 4] & 0xFF;

                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (flags >> 7) & 1);
                    CanbusFactory.sendParam(2, (flags >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(1, (flags >> 6) & 1);
                    CanbusFactory.sendParam(2, (flags >> 7) & 1);
                }
                CanbusFactory.sendParam(3, (flags >> 5) & 1);
                CanbusFactory.sendParam(4, (flags >> 4) & 1);
                CanbusFactory.sendParam(5, (flags >> 3) & 1);
                break;
            }

            case 0xF0: {
                // Everything after the id byte becomes the name, decoded with the platform default
                // charset; a 2-byte frame gives an empty name. This case and 0x12 run without
                // checking CanBusState.isEnabled.
                String name = new String(data, offset + 2, length - 2);
                CanbusFactory.setDisplayName(name);
                break;
            }

            case 0x22: {
                if (!CanBusState.isEnabled() || length < 7) break;
                // Byte 4 is not read; bytes 2, 3, 5 and 6 hold the third, first, second and fourth
                // values in that order.
                int thirdRaw = data[offset + 2] & 0xFF;
                int firstRaw = data[offset + 3] & 0xFF;
                int secondRaw = data[offset + 5] & 0xFF;
                int fourthRaw = data[offset + 6] & 0xFF;

                // The third value is applied before the main pair and the fourth last; all three
                // may call raiseSecond or lowerSecond, so one frame can send several such steps.
                applyThirdLevel(thirdRaw);
                applyMainLevels(firstRaw, secondRaw);
                applyFourthLevel(fourthRaw);
                break;
            }

            case 0x41: {
                if (!CanBusState.isEnabled() || length < 10) break;
                // Bytes 2 to 9 each pass through DisplayHelper.scaleLevel before reaching their
                // own AirControl setter.
                AirControl.setFanLevel(DisplayHelper.scaleLevel(data[offset + 2] & 0xFF));
                AirControl.setAirFlow(DisplayHelper.scaleLevel(data[offset + 3] & 0xFF));
                AirControl.setRearLevel(DisplayHelper.scaleLevel(data[offset + 4] & 0xFF));
                AirControl.setFrontLevel(DisplayHelper.scaleLevel(data[offset + 5] & 0xFF));
                AirControl.setSeatLevelA(DisplayHelper.scaleLevel(data[offset + 6] & 0xFF));
                AirControl.setSeatLevelB(DisplayHelper.scaleLevel(data[offset + 7] & 0xFF));
                AirControl.setSeatLevelC(DisplayHelper.scaleLevel(data[offset + 8] & 0xFF));
                AirControl.setSeatLevelD(DisplayHelper.scaleLevel(data[offset + 9] & 0xFF));
                break;
            }

            case 0x11: {
                if (!CanBusState.isEnabled() || length < 6) break;
                // Byte 4 holds the key code, and byte 5 is nonzero for a press and 0 for a
                // release.
                int state = data[offset + 4] & 0xFF;
                int actionFlag = data[offset + 5] & 0xFF;
                currentValue = state;

                // After the loop idx is the matching row, or 39, the table length, when the code
                // is unknown, which the checks below treat as no key; code 137, for example, stops
                // at row 12. Since the three tables share length and codes, the bound
                // tableA.length fits whichever table lastSource picks.
                int idx = 0;
                if (CanBusState.lastSource == 65566) {
                    for (idx = 0; idx < tableA.length; idx++) {
                        if (currentValue == tableA[idx][0]) {
                            if (currentValue != 0) selectedIndex = idx;
                            break;
                        }
                    }
                } else if (CanBusState.lastSource == 196638) {
                    for (idx = 0; idx < tableC.length; idx++) {
                        if (currentValue == tableC[idx][0]) {
                            if (currentValue != 0) selectedIndex = idx;
                            break;
                        }
                    }
                } else {
                    for (idx = 0; idx < tableB.length; idx++) {
                        if (currentValue == tableB[idx][0]) {
                            if (currentValue != 0) selectedIndex = idx;
                            break;
                        }
                    }
                }

                if ((actionFlag & 0xFF) != 0) {
                    // key activate
                    if (idx < tableA.length) {
                        // Only the first press frame sends a key, with 0 marking a press;
                        // pressCounter stays nonzero until the release below or pressTask resets
                        // it, so press frames in between send nothing.
                        if (pressCounter == 0) {
                            pressCounter++;
                            if (CanBusState.lastSource == 65566) {
                                BusSender.sendKeyCode(tableA[idx][1], 0);
                            } else if (CanBusState.lastSource == 196638) {
                                BusSender.sendKeyCode(tableC[idx][1], 0);
                            } else {
                                BusSender.sendKeyCode(tableB[idx][1], 0);
                            }
                            BusSender.scheduleTask(pressTask);
                        }
                    }
                } else {
                    // key deactivate
                    if (selectedIndex < tableA.length && selectedIndex != 255) {
                        // release
                        if (CanBusState.lastSource == 65566) {
                            // selectedIndex is also set by a matching release code, so an unknown
                            // release code falls back to the row of the earlier press; 1 marks a
                            // release.
                            BusSender.sendKeyCode(tableA[selectedIndex][1], 1);
                        } else if (CanBusState.lastSource == 196638) {
                            BusSender.sendKeyCode(tableC[selectedIndex][1], 1);
                        } else {
                            BusSender.sendKeyCode(tableB[selectedIndex][1], 1);
                        }
                        // Stopping pressTask and clearing the counter lets the next press frame
                        // send its key at once.
                        BusSender.removeTask(pressTask);
                        pressCounter = 0;
                    }
                    // 255 marks that no key is held, so a second release frame sends nothing.
                    selectedIndex = 255;
                }
                break;
            }

            case 0x21: {
                if (!CanBusState.isEnabled() || length < 4) break;
                // Bit 7 is forced on, so raw 7 becomes 135, found at row 10, giving key 25 from
                // tableA and 21 from tableB or tableC; table codes below 128 can never match here.
                lastCode = data[offset + 2] & 0xFF | 0x80;
                int actionFlag = data[offset + 3] & 0xFF;

                // codes are always looked up in tableA
                int idx;
                // The row found in tableA indexes whichever table lastSource selects, which holds
                // only because the three tables share their code column.
                for (idx = 0; idx < tableA.length; idx++) {
                    if (lastCode == tableA[idx][0]) {
                        if (lastCode != 0) lastIndex = idx;
                        break;
                    }
                }

                // Presses here use neither pressCounter nor pressTask, so every press frame sends
                // its key.
                if (actionFlag != 0) {
                    // key activate
                    if (idx < tableA.length) {
                        if (CanBusState.lastSource == 65566) {
                            BusSender.sendKeyCode(tableA[idx][1], 0);
                        } else if (CanBusState.lastSource == 196638) {
                            BusSender.sendKeyCode(tableC[idx][1], 0);
                        } else {
                            BusSender.sendKeyCode(tableB[idx][1], 0);
                        }
                    }
                    break;
                }
                // key deactivate: release the last key that was found
                if (idx <= tableA.length && lastIndex < tableA.length) {
                    // idx is at most the table length, so only lastIndex decides: the release goes
                    // to the last row a 0x21 code matched, even when this frame's code matched
                    // nothing.
                    if (CanBusState.lastSource == 65566) {
                        BusSender.sendKeyCode(tableA[lastIndex][1], 1);
                    } else if (CanBusState.lastSource == 196638) {
                        BusSender.sendKeyCode(tableC[lastIndex][1], 1);
                    } else {
                        BusSender.sendKeyCode(tableB[lastIndex][1], 1);
                    }
                }
                break;
            }

            case 0x31: {
                if (!CanBusState.isEnabled() || length < 14) break;
                // Only byte 13 is read and passed unscaled to DisplayHelper.setTemperature.
                DisplayHelper.setTemperature(data[offset + 13] & 0xFF);
                break;
            }
        }
    }

    public final void sendDisplayMode(int mode) {
        // The final byte is 1 when SourceState.displayMode is 0 and 2 for any other mode.
        if (SourceState.displayMode == 0) {
            CommandSender.sendMcuData(227, 2, -102, 1, 1);
        } else {
            CommandSender.sendMcuData(227, 2, -102, 1, 2);
        }
    }

    /**
     * Static accessors let the anonymous tasks reach the instance's pressTask and sendDisplayMode.
     */
    public static Runnable getPressTask(CanbusSettings2 settings) {
        return settings.pressTask;
    }

    public static void requestDisplayMode(CanbusSettings2 settings, int mode) {
        settings.sendDisplayMode(mode);
    }

    @Override
    public void registerCallbackWithMask(BusBuffer buffer, int index, int mask) {
        // Only indices 0 to 97 reach CanBusState.slotValues; others return without sending.
        if (index < 0 || index >= 98) return;
        CanProtocol.sendInts(buffer, index, CanBusState.slotValues[index]);
    }

    @Override
    public CanResult queryState(int controlCode, int[] args, float[] values, String[] text) {
        // No state can be queried from this module; callers always get null.
        return null;
    }

    @Override
    public void sendValues(int controlCode, int[] args, float[] values, String[] text) {}

    @Override
    public void onRelease() {
        // Undoes both registrations made in onInit.
        CanbusFactory.removeFromQueueJ(timeSyncTask);
        EventBus.listeners.unregister(modeTask);
    }
}
