/*
 * Turns incoming CAN frames into parameter updates, climate values and steering-wheel key states,
 * and turns setting requests into MCU commands. parseFrame dispatches on the first byte of the
 * frame and sendValues on a request type, and both finish in CanbusFactory, AirControl, BusSender
 * or CommandSender calls. Button frames share mode and savedIndex, so a step-0 frame reports the
 * key stored by an earlier matching frame. onInit registers resetTask with EventBus.handlers;
 * onRelease removes it and starts tickTask, which counts countdown down and resends MCU data while
 * it stays positive.
 */
package app.canbus;

import android.content.res.Configuration;
import android.content.res.Resources;

import app.App;
import appcontext.AirControl;
import appcontext.EventBus;
import appcontext.SourceState;
import canbuslib.BusBuffer;
import canbuslib.CanResult;
import cancommands.BusSender;
import messagesender.CommandSender;
import servicehub.CanProtocol;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class CanbusSettingsModule2 extends BaseModule {

    // Each row pairs a received button code with the key id passed to setKeyState
    public int[][] levelTable = {{7, 29}, {17, 2}, {18, 4}, {19, 3}, {20, 7}, {21, 8}, {22, 12}, {10, 26}, {23, 3},
            {24, 4}, {129, 7}, {130, 8}, {80, 18}, {33, 5}, {34, 11}, {35, 18}, {8, 6}, {48, 18}, {2, 9}, {145, 40},
            {146, 41}, {147, 42}, {148, 43}, {149, 44}, {150, 45}, {151, 3}, {152, 4}, {153, 21}, {154, 14}, {155, 5},
            {156, 3}, {157, 4}, {158, 55}, {159, 1}, {160, 2}, {161, 54}, {162, 29}, {163, 6}, {164, 12}};
    /**
     * Last button code read from byte 2 of a frame with first byte 32, including codes that have
     * no table row.
     */
    public int mode = 0;
    public String lastText;
    /**
     * Row of levelTable found by the last matching button frame; set to 255 after a step-0 frame
     * so the same key is not reported twice. It starts at 0, so a step-0 frame before any match
     * reports row 0's key (29).
     */
    public int savedIndex;
    /**
     * Runs left for tickTask; both tasks reset it to 5 when they finish a cycle.
     */
    public int countdown = 0;
    /**
     * Shared by all instances; -1 means no item count is pending, and both the 253 command and the
     * end of every 252 frame set it back to -1.
     */
    public static int pendingCount = -1;

    /**
     * Registered with EventBus.handlers in onInit; stops tickTask and restores the countdown to 5.
     */
    public Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            BusSender.stopTask(CanbusSettingsModule2.this.tickTask);
            CanbusSettingsModule2.this.countdown = 5;
        }
    };

    /**
     * Each run decrements countdown and sends the 129 message with accOn while the result is
     * positive, plus a second message when accOn is 1. Starting from 5 this gives four sending
     * runs (4, 3, 2, 1); at 0 the task starts itself through BusSender and resets countdown to 5.
     */
    public Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            CanbusSettingsModule2.this.countdown--;
            if (CanbusSettingsModule2.this.countdown > 0) {
                CommandSender.sendMcuData(227, 129, 1, SourceState.accOn);
                if (SourceState.accOn == 1) {
                    CommandSender.sendMcuData(227, -112, 4, -1, 0, 0, 0);
                    return;
                }
                return;
            }
            BusSender.startTask(CanbusSettingsModule2.this.tickTask);
            CanbusSettingsModule2.this.countdown = 5;
        }
    };

    /**
     * Fills this module's settings entries and registers resetTask; onRelease undoes the
     * registration.
     */
    @Override
    public void onInit() {
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.priority = 1;
        this.settings.autoStart = 0;
        this.settings.visible = 1;
        this.settings.muted = 0;
        this.settings.loadOnBoot = 0;
        EventBus.handlers.add(this.resetTask, 1);
    }

    @Override
    public void onRelease() {
        EventBus.handlers.remove(this.resetTask);
        BusSender.startTask(this.tickTask);
    }

    /**
     * The frame id is data[offset]; payload bytes are read from offset + 2 onward, and ids other
     * than 32, 41, 50–54, 56 and 58 are ignored.
     */
    @Override
    public void parseFrame(byte[] data, int offset, int len) {
        byte b = data[offset];
        if (b != 32) {
            if (b != 41) {
                if (b != 56) {
                    if (b != 58) {
                        switch (b) {
                            case 50:
                                if (CanBusState.isEnabled()) {
                                    AirControl.setZoneOne(toDoubleIndex(data[offset + 3] & 255));
                                    AirControl.setZoneTwo(toDoubleIndex(data[offset + 4] & 255));
                                    AirControl.setZoneThree(toDoubleIndex(data[offset + 4] & 255));
                                    AirControl.setZoneFour(toDoubleIndex(data[offset + 5] & 255));
                                    AirControl.setZoneFive(toDoubleIndex(data[offset + 6] & 255));
                                    AirControl.setZoneSix(toDoubleIndex(data[offset + 7] & 255));
                                    AirControl.setZoneSeven(toDoubleIndex(data[offset + 7] & 255));
                                    AirControl.setZoneEight(toDoubleIndex(data[offset + 8] & 255));
                                    return;
                                }
                                return;
                            case 51:
                                // Values are big-endian 16-bit pairs: bytes 0x01 and 0x2C give (1
                                // << 8) | 44 = 300. The last value of frames 51–53 goes through
                                // the int[] overload of sendParam.
                                CanbusFactory.sendParam(102, ((data[offset + 2] & 255) << 8) | (data[offset + 3] & 255));
                                CanbusFactory.sendParam(103, new int[]{((data[offset + 4] & 255) << 8) | (data[offset + 5] & 255)});
                                return;
                            case 52:
                                CanbusFactory.sendParam(104, ((data[offset + 2] & 255) << 8) | (data[offset + 3] & 255));
                                CanbusFactory.sendParam(99, ((data[offset + 4] & 255) << 8) | (data[offset + 5] & 255));
                                CanbusFactory.sendParam(100, new int[]{((data[offset + 6] & 255) << 8) | (data[offset + 7] & 255)});
                                return;
                            case 53:
                                CanbusFactory.sendParam(101, ((data[offset + 2] & 255) << 8) | (data[offset + 3] & 255));
                                CanbusFactory.sendParam(105, ((data[offset + 4] & 255) << 8) | (data[offset + 5] & 255));
                                CanbusFactory.sendParam(106, new int[]{((data[offset + 6] & 255) << 8) | (data[offset + 7] & 255)});
                                return;
                            case 54:
                                if (CanBusState.isEnabled()) {
                                    // Bit 7 selects below or above 1000 and the low 7 bits give
                                    // steps of 10: 0x85 gives 1000 − 50 = 950, 0x05 gives 1050.
                                    int temp = data[offset + 2];
                                    if ((temp & 128) != 0) {
                                        AirControl.setTemperature(1000 - ((temp & 127) * 10));
                                        return;
                                    } else {
                                        AirControl.setTemperature(((temp & 127) * 10) + 1000);
                                        return;
                                    }
                                }
                                return;
                            default:
                                return;
                        }
                    } else {
                        // Byte 3 is the command and byte 2 the item count; both are reported as
                        // parameters 114 and 140 before any command handling.
                        CanbusFactory.sendParam(114, new int[]{data[offset + 3] & 255});
                        int cmd = data[offset + 3] & 255;
                        if (cmd == 253) {
                            pendingCount = -1;
                        }
                        int count = data[offset + 2] & 255;
                        CanbusFactory.sendParam(140, data[offset + 2] & 255);
                        // For command 252 with a count different from pendingCount, each item
                        // index from 0 to count − 1 is requested with language flag 0 for CN or TW
                        // locales and 1 otherwise. The 100 ms sleep per item blocks the thread
                        // calling parseFrame for count × 100 ms, and an interrupt only skips the
                        // rest of that one sleep.
                        if (cmd == 252) {
                            if (pendingCount != count) {
                                pendingCount = count;
                                if (pendingCount > 0) {
                                    for (int i = 0; i < pendingCount; i++) {
                                        boolean Language = isChinese();
                                        try {
                                            if (Language) {
                                                CommandSender.sendMcuData(227, -121, 2, (byte) i, 0);
                                                Thread.sleep(100L);
                                            } else {
                                                CommandSender.sendMcuData(227, -121, 2, (byte) i, 1);
                                                Thread.sleep(100L);
                                            }
                                        } catch (InterruptedException e) {
                                        }
                                    }
                                }
                            }
                            pendingCount = -1;
                        }
                        // The rest of the frame is text in the Windows-936 (GBK) encoding
                        String str = "";
                        try {
                            // Text spans len − 4 bytes from offset + 4; if the charset is
                            // unavailable the stack trace is printed and an empty string is sent.
                            str = new String(data, offset + 4, len - 4, "Windows-936");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        // The previous text is passed with the new one, then replaced so the next
                        // frame compares against this one.
                        CanbusFactory.sendStringParamTrue(165, str, this.lastText);
                        this.lastText = str;
                        return;
                    }
                } else {
                    // Bits 7 to 2 of byte 2 go to parameters 1, 2, 3, 4, 5 and 0; a nonzero
                    // reverseFlag swaps which of bits 7 and 6 feeds parameters 1 and 2. With
                    // status 0x80 and reverseFlag 0, parameter 1 is 1 and parameter 2 is 0.
                    byte status = data[offset + 2];
                    if (CanBusState.reverseFlag == 0) {
                        CanbusFactory.sendParam(1, (status >> 7) & 1);
                        CanbusFactory.sendParam(2, (status >> 6) & 1);
                    } else {
                        CanbusFactory.sendParam(1, (status >> 6) & 1);
                        CanbusFactory.sendParam(2, (status >> 7) & 1);
                    }
                    CanbusFactory.sendParam(3, (status >> 5) & 1);
                    CanbusFactory.sendParam(4, (status >> 4) & 1);
                    CanbusFactory.sendParam(5, (status >> 3) & 1);
                    CanbusFactory.sendParam(0, (status >> 2) & 1);
                    // The & 1 mask keeps only the shifted bit, so sign extension of the byte does
                    // not leak into the value.
                    CanbusFactory.sendParam(107, (data[offset + 3] >> 7) & 1);
                    CanbusFactory.sendParam(108, (data[offset + 4] >> 4) & 1);
                    return;
                }
            } else {
                // Bytes 2 and 3 are handed over together with false and 5450; no state of this
                // module changes.
                CanbusFactory.sendSteerAngleSigned16(data[offset + 2], data[offset + 3], false, 5450);
                return;
            }
        } else {
            // Code 32 with step 1 is also reported as parameter 154 whether or not CanBusState is
            // enabled.
            int st1 = data[offset + 2] & 255;
            int st2 = data[offset + 3] & 255;
            if (st1 == 32 && st2 == 1) {
                CanbusFactory.sendParam(154, st2);
            }
            if (CanBusState.isEnabled()) {
                int code = data[offset + 2] & 255;
                int step = data[offset + 3] & 255;
                this.mode = code;
                int index = 0;
                // Linear search over levelTable; with no match index ends at levelTable.length and
                // savedIndex keeps its old row. Example: code 17 matches row 1, so key 2 is used.
                while (index < this.levelTable.length) {
                    if (this.mode == this.levelTable[index][0]) {
                        if (this.mode != 0) {
                            this.savedIndex = index;
                        }
                        break;
                    }
                    index++;
                }
                // Step 1 sends state 0 for the matched key only; unknown codes send nothing.
                if (step == 1) {
                    if (index < this.levelTable.length) {
                        BusSender.setKeyState(this.levelTable[index][1], 0);
                    }
                    return;
                }
                if (step == 0) {
                    // Step 0 sends state 1 for the key saved by the last match, then clears
                    // savedIndex to 255; other step values change nothing.
                    if (this.savedIndex < this.levelTable.length && this.savedIndex != 255) {
                        BusSender.setKeyState(this.levelTable[this.savedIndex][1], 1);
                    }
                    this.savedIndex = 255;
                }
                return;
            }
        }
    }

    @Override
    public void sendValues(int type, int[] ints, float[] flts, String[] strs) {
        // Types 1 and 13 turn any nonzero ints[0] into 1 and send settings 1 and 16, type 24 maps
        // 1/2/3 to 0/65/34 with anything else giving 0, type 48 requests one item with the
        // language flag, and types 49 and 53 forward ints[0] as a byte. Null or empty ints and
        // other types send nothing.
        if (type != 1) {
            if (type != 13) {
                if (type != 24) {
                    if (type != 53) {
                        if (type != 48) {
                            if (type == 49 && ints != null && ints.length > 0) {
                                CommandSender.sendMcuData(227, -126, 6, 0, 0, 0, (byte) ints[0], 0, 0);
                                return;
                            }
                            return;
                        } else if (ints != null && ints.length > 0) {
                            if (ints[0] == 253) {
                                pendingCount = -1;
                            }
                            if (isChinese()) {
                                CommandSender.sendMcuData(227, -121, 2, (byte) ints[0], 0);
                                return;
                            } else {
                                CommandSender.sendMcuData(227, -121, 2, (byte) ints[0], 1);
                                return;
                            }
                        } else {
                            return;
                        }
                    } else if (ints != null && ints.length > 0) {
                        CommandSender.sendMcuData(227, -112, 4, (byte) ints[0], 0, 0, 0);
                        return;
                    } else {
                        return;
                    }
                } else if (ints != null && ints.length > 0) {
                    int value = ints[0];
                    int data = 0;
                    if (value == 1) {
                        data = 0;
                    } else if (ints[0] == 2) {
                        data = 65;
                    } else if (ints[0] == 3) {
                        data = 34;
                    }
                    CommandSender.sendMcuData(227, -126, 6, 0, 0, 0, (byte) data, 0, 0);
                    return;
                } else {
                    return;
                }
            } else if (ints != null && ints.length > 0) {
                if (ints[0] != 0) {
                    // Normalising writes back into the caller's array, so the caller sees 1 in
                    // place of any nonzero value.
                    ints[0] = 1;
                }
                sendSetting(16, ints[0]);
                return;
            } else {
                return;
            }
        }
        if (ints != null && ints.length > 0) {
            if (ints[0] != 0) {
                ints[0] = 1;
            }
            sendSetting(1, ints[0]);
        }
    }

    @Override
    public CanResult queryState(int type, int[] ints, float[] flts, String[] strs) {
        // No state is answered here; callers receive null for every type.
        return null;
    }

    @Override
    public void registerCallbackWithMask(BusBuffer handler, int index, int mask) {
        // Only slots 0 to 165 are answered; other indices return without sending anything.
        if (index >= 0 && index < 166) {
            CanProtocol.sendInts(handler, index, CanBusState.slotValues[index]);
        }
    }

    /**
     * Both key and value are cast to byte, so values above 127 go out as negative bytes.
     */
    public final void sendSetting(int key, int value) {
        CommandSender.sendMcuData(227, -128, 2, (byte) key, (byte) value);
    }

    public final int toDoubleIndex(int mask) {
        return mask * 2;
    }

    /**
     * True when the configuration locale's country is CN or TW; this picks language flag 0 instead
     * of 1 in item requests.
     */
    public final boolean isChinese() {
        Resources resources = App.getInstance().getResources();
        Configuration config = resources.getConfiguration();
        Locale locale = config.locale;
        if (locale.getCountry().equals("CN")) {
            return true;
        }
        Locale l = config.locale;
        return l.getCountry().equals("TW");
    }
}
