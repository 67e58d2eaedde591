/*
 * Handles frames from a vehicle bus adapter and commands from clients. It forwards steering-wheel
 * buttons as key events and climate, door, level and light data as parameters or MainControl
 * values. onInit registers CommandPackets.repeatStartTask on the event bus and, depending on
 * CanBusState.lastSource, enables the module and queues timeSyncTask; onRelease undoes both and
 * sends CommandPackets.repeatTask. parseFrame selects by the byte at start, keeping held buttons
 * in lastIndexA and lastIndexB and the last frame-35 values in the CommandPackets defaultLevel
 * fields.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.bluetooth.BtState;
import app.util.ModuleCallbackList;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.ipc.ModuleData;
import app.ipc.Request;
import protocol.SerialDeviceSetup;
import app.settings.ChannelTable;
import app.settings.DataState;
import app.settings.MainControl;

public class ClimateStatusHandler2 extends BaseModule {
    /**
     * Row of tableA or tableB whose button is held, set to 255 after a release; each starts at 0,
     * so a release before any press sends the key-up of row 0.
     */
    public int lastIndexA;
    public int lastIndexB;

    public int valueA = 0;
    /**
     * Rows pair a reported button code with the key code sent; code 6 is matched here too but
     * acted on separately in frame 32.
     */
    public int[][] tableA = {{1, 7}, {2, 8}, {3, 4}, {4, 3}, {6, 12}, {7, 2}, {9, 18}, {10, 26}, {11, 5}, {12, 13}, {13, 1}};
    public int valueB = 0;
    public int[][] tableB = {{1, 3}, {2, 4}, {6, 8}, {7, 7}, {8, 25}, {16, 16}};

    @Override 
    public void onInit() {
        ChannelTable.EventBus.register(CommandPackets.repeatStartTask, 1);
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.type = 1;
        this.settings.level = 1;
        this.settings.flag = 0;
        this.settings.enabled = 0;
        // Only five source values enable the module, and three of them also queue timeSyncTask;
        // any other source leaves enabled at 0.
        switch (CanBusState.lastSource) {
            case 4522439:
            case 10551750:
            case 16449975:
                this.settings.enabled = 1;
                CanbusFactory.addToQueueJ(this.timeSyncTask);
                return;
            case 13173191:
            case 13238727:
                this.settings.enabled = 1;
                return;
            default:
                return;
        }
    }

    @Override 
    public void sendValues(int id, int[] industries, float[] subIndustries, String[] data) {
        // Each id becomes one MCU write with prefix 227, a sub-command and a value count: ids 0, 1
        // and 3 read two entries of industries and id 2 reads one; other ids are ignored.
        switch (id) {
            case 0:
                SerialDeviceSetup.sendMcuData(227, 200, 2, industries[0], industries[1]);
                return;
            case 1:
                SerialDeviceSetup.sendMcuData(227, 138, 2, industries[0], industries[1]);
                return;
            case 2:
                SerialDeviceSetup.sendMcuData(227, 144, 1, industries[0]);
                return;
            case 3:
                SerialDeviceSetup.sendMcuData(227, 202, 2, industries[0], industries[1]);
                return;
            default:
                return;
        }
    }

    @Override 
    public void parseFrame(byte[] p, int start, int length) {
        // The frame type is the first byte, and data starts at start + 2.
        switch (p[start]) {
            case 32:
                int flag = p[start + 2] & 255;
                boolean focus = (p[start + 3] & 255) == 1;
                this.valueA = flag & 255;
                int i = 0;
                // find the table entry for the reported button code
                while (i < this.tableA.length) {
                    if (this.valueA != this.tableA[i][0]) {
                        i++;
                    } else {
                        if (this.valueA != 0) {
                            this.lastIndexA = i;
                        }
                        break;
                    }
                }
                // Code 6 acts only on a press: it sends a full down and up of key 26 when
                // BtState.phoneState is 3 or 5, key 18 when it is 4, and key 12 otherwise; the
                // search above has still set lastIndexA to row 4.
                if (this.valueA != 6) {
                    if (focus) {
                        // Example: code 3 with state 1 finds row 2 and sends key 4 down; a later
                        // state-0 frame with code 0 sends key 4 up and sets lastIndexA to 255, so
                        // a further release sends nothing.
                        if (i < this.tableA.length) {
                            CanbusKeys.sendKey(this.tableA[i][1], 0);
                            return;
                        }
                        return;
                    } else if ((p[start + 3] & 255) == 0) {
                        if (this.lastIndexA < this.tableA.length && this.lastIndexA != 255) {
                            CanbusKeys.sendKey(this.tableA[this.lastIndexA][1], 1);
                        }
                        this.lastIndexA = 255;
                        return;
                    }
                } else if ((p[start + 3] & 255) == 1) {
                    switch (BtState.phoneState) {
                        case 3:
                        case 5:
                            CanbusKeys.sendKey(26, 0);
                            CanbusKeys.sendKey(26, 1);
                            return;
                        case 4:
                            CanbusKeys.sendKey(18, 0);
                            CanbusKeys.sendKey(18, 1);
                            return;
                        default:
                            CanbusKeys.sendKey(12, 0);
                            CanbusKeys.sendKey(12, 1);
                            return;
                    }
                }
                return;
            case 33:
                int p3 = p[start + 2] & 255;
                boolean focus2 = (p[start + 3] & 255) == 1;
                this.valueB = p3 & 255;
                int j = 0;
                // find the table entry for the reported button code
                while (j < this.tableB.length) {
                    if (this.valueB != this.tableB[j][0]) {
                        j++;
                    } else {
                        if (this.valueB != 0) {
                            this.lastIndexB = j;
                        }
                        break;
                    }
                }
                if (focus2) {
                    if (j < this.tableB.length) {
                        CanbusKeys.sendKey(this.tableB[j][1], 0);
                        return;
                    }
                    return;
                } else if ((p[start + 3] & 255) == 0) {
                    if (this.lastIndexB < this.tableB.length && this.lastIndexB != 255) {
                        CanbusKeys.sendKey(this.tableB[this.lastIndexB][1], 1);
                    }
                    this.lastIndexB = 255;
                    return;
                }
                return;
            case 34:
                // Each of bytes 2 to 5 is converted by encodeSleepMode before being set as
                // MainControl levels A to D.
                MainControl.setLevelA(CommandPackets.encodeSleepMode(p[start + 2] & 255));
                MainControl.setLevelB(CommandPackets.encodeSleepMode(p[start + 3] & 255));
                MainControl.setLevelC(CommandPackets.encodeSleepMode(p[start + 4] & 255));
                MainControl.setLevelD(CommandPackets.encodeSleepMode(p[start + 5] & 255));
                return;
            case 35:
                int j2 = p[start + 2] & 255;
                int k = p[start + 3] & 255;
                int l = p[start + 4] & 255;
                int m = p[start + 5] & 255;
                // All four bytes zero make MainControl inactive; otherwise, if any byte differs
                // from the stored values and DataState.mcuLock is 0, MainControl becomes active,
                // countdownK is set to 4 and countdownTask is started.
                if (j2 == 0 && k == 0 && l == 0 && m == 0) {
                    MainControl.setActive(0);
                } else if ((CommandPackets.defaultLevelG != j2 || CommandPackets.defaultLevelH != k || CommandPackets.defaultLevelI != l || CommandPackets.defaultLevelJ != m) && DataState.mcuLock == 0) {
                    MainControl.setActive(1);
                    CommandPackets.countdownK = 4;
                    CanbusKeys.sendCode(CommandPackets.countdownTask);
                }
                // Stored on every frame, so only the first frame carrying new values restarts the
                // countdown.
                CommandPackets.defaultLevelG = j2;
                CommandPackets.defaultLevelH = k;
                CommandPackets.defaultLevelI = l;
                CommandPackets.defaultLevelJ = m;
                MainControl.setValueA(CommandPackets.encodeSleepMode(p[start + 2] & 255));
                MainControl.setValueB(CommandPackets.encodeSleepMode(p[start + 3] & 255));
                MainControl.setValueC(CommandPackets.encodeSleepMode(p[start + 4] & 255));
                MainControl.setValueD(CommandPackets.encodeSleepMode(p[start + 5] & 255));
                return;
            case 36:
                int airTemp = p[start + 2];
                // Bits 7, 6, 5, 4, 3 and 0 of byte 2 go to parameters 10, 11, 12, 63, 13 and 15;
                // masking with 1 hides the sign of the byte.
                CanbusFactory.sendParam(10, (airTemp >> 7) & 1);
                CanbusFactory.sendParam(11, (airTemp >> 6) & 1);
                CanbusFactory.sendParam(12, (airTemp >> 5) & 1);
                CanbusFactory.sendParam(63, (airTemp >> 4) & 1);
                CanbusFactory.sendParam(13, (airTemp >> 3) & 1);
                CanbusFactory.sendParam(15, (airTemp >> 0) & 1);
                int windPos = p[start + 3];
                int autoFlag = 0;
                int manualFlag = 0;
                int defoggerFlag = 0;
                // Byte 3 sets the flags: 1 sets manualFlag, 2 manualFlag and autoFlag, 3 autoFlag,
                // 4 defoggerFlag and autoFlag, 5 defoggerFlag; any other value leaves all three 0.
                // The raw value also goes out as parameter 77.
                if (windPos != 5) {
                    if (windPos != 4) {
                        if (windPos != 3) {
                            if (windPos == 2) {
                                manualFlag = 1;
                                autoFlag = 1;
                            } else if (windPos == 1) {
                                manualFlag = 1;
                            }
                        } else {
                            autoFlag = 1;
                        }
                    } else {
                        defoggerFlag = 1;
                        autoFlag = 1;
                    }
                } else {
                    defoggerFlag = 1;
                }
                CanbusFactory.sendParam(18, defoggerFlag);
                CanbusFactory.sendParam(19, manualFlag);
                CanbusFactory.sendParam(20, autoFlag);
                CanbusFactory.sendParam(77, windPos & 255);
                CanbusFactory.sendParam(21, p[start + 4] & 255);
                int tempLeft = p[start + 5] & 255;
                int tempRight = p[start + 6] & 255;
                // swap left and right temperature when the property is set
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    tempLeft = p[start + 6] & 255;
                    tempRight = p[start + 5] & 255;
                }
                // For this source the scale is 1 to 17: 1 sends -2, 17 sends -3, 2 to 16 pass
                // through and anything else sends -1.
                if (CanBusState.lastSource == 7471559) {
                    if (tempLeft == 1) {
                        CanbusFactory.sendParam(27, -2);
                    } else if (tempLeft == 17) {
                        CanbusFactory.sendParam(27, -3);
                    } else if (tempLeft >= 2 && tempLeft <= 16) {
                        CanbusFactory.sendParam(27, tempLeft);
                    } else {
                        CanbusFactory.sendParam(27, -1);
                    }
                    if (tempRight == 1) {
                        CanbusFactory.sendParam(28, -2);
                        return;
                    } else if (tempRight == 17) {
                        CanbusFactory.sendParam(28, -3);
                        return;
                    } else if (tempRight >= 2 && tempRight <= 16) {
                        CanbusFactory.sendParam(28, tempRight);
                        return;
                    } else {
                        CanbusFactory.sendParam(28, -1);
                        return;
                    }
                } else if (tempLeft == 0) {
                    CanbusFactory.sendParam(27, -2);
                } else if (tempLeft == 30) {
                    CanbusFactory.sendParam(27, -3);
                } else if (tempLeft >= 1 && tempLeft <= 29) {
                    CanbusFactory.sendParam(27, tempLeft);
                } else {
                    CanbusFactory.sendParam(27, -1);
                }
                if (tempRight == 0) {
                    CanbusFactory.sendParam(28, -2);
                    return;
                } else if (tempRight == 30) {
                    CanbusFactory.sendParam(28, -3);
                    return;
                } else if (tempRight >= 1 && tempRight <= 29) {
                    CanbusFactory.sendParam(28, tempRight);
                    return;
                } else {
                    CanbusFactory.sendParam(28, -1);
                    return;
                }
            case 40:
                int hl = p[start + 2];
                // With reverseFlag 0, bit 6 goes to parameter 1, the reverse of
                // ClimateEventHandler's frame 18. Bits 5, 4 and 3 go to parameters 4, 3 and 5.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (hl >> 6) & 1);
                    CanbusFactory.sendParam(2, (hl >> 7) & 1);
                } else {
                    CanbusFactory.sendParam(1, (hl >> 7) & 1);
                    CanbusFactory.sendParam(2, (hl >> 6) & 1);
                }
                CanbusFactory.sendParam(4, (hl >> 5) & 1);
                CanbusFactory.sendParam(3, (hl >> 4) & 1);
                CanbusFactory.sendParam(5, (hl >> 3) & 1);
                return;
            case 41:
                byte signRight = p[start + 2];
                byte signLeft = p[start + 3];
                // Byte 3 is passed before byte 2, with false and 5570 as fixed arguments.
                CanbusFactory.sendSteerAngleSigned16(signLeft, signRight, false, 5570);
                return;
            case 64:
                int f1 = p[start + 2];
                int f2 = p[start + 3];
                int f3 = p[start + 4];
                int f4 = p[start + 5];
                CanbusFactory.sendParam(98, f1 & 255);
                CanbusFactory.sendParam(99, f2 & 255);
                CanbusFactory.sendParam(100, f3 & 255);
                CanbusFactory.sendParam(101, f4 & 255);
                // Byte 6 splits into bit 7 for array parameter 104, bits 6 and 5 as a value from 0
                // to 3 for 105, and bits 4, 3 and 2 for 106 to 108; byte 0xC0 gives 1 for 104 and
                // 2 for 105.
                CanbusFactory.sendParamArray(104, new int[]{(p[start + 6] >> 7) & 1});
                CanbusFactory.sendParam(105, (p[start + 6] >> 5) & 3);
                CanbusFactory.sendParam(106, (p[start + 6] >> 4) & 1);
                CanbusFactory.sendParam(107, (p[start + 6] >> 3) & 1);
                CanbusFactory.sendParam(108, (p[start + 6] >> 2) & 1);
                // Byte 7 splits into nibbles, so 0x5A sends 5 as array parameter 109 and 10 as
                // parameter 110.
                CanbusFactory.sendParamArray(109, new int[]{(p[start + 7] >> 4) & 15});
                CanbusFactory.sendParam(110, (p[start + 7] >> 0) & 15);
                return;
            case 65:
                CanbusFactory.sendParam(102, p[start + 2] & 255);
                CanbusFactory.sendParam(103, p[start + 3] & 255);
                return;
            case 125:
                // Byte 2 is a sub-type. Each branch returns, so control never falls into case 127,
                // and sub-types other than 1 and 3 are ignored.
                switch (p[start + 2] & 255) {
                    case 1:
                        int head = p[start + 3];
                        // Bits 3 and 4 of byte 3 go to updateLightTimers when this property is 0
                        // and to applyLightStates otherwise; the raw byte then goes to the widget
                        // slots as event 1049 with tag 11.
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                            CommandPackets.updateLightTimers((head >> 3) & 1, (head >> 4) & 1, 0);
                        } else {
                            CommandPackets.applyLightStates((head >> 3) & 1, (head >> 4) & 1, 0);
                        }
                        ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{11, p[start + 3] & 255}, null, null);
                        return;
                    default:
                        return;
                    case 3:
                        // Byte 3 is the low half and byte 4 the high half of an unsigned 16-bit
                        // value, divided by 100 with truncation: 0x10 and 0x27 give 10000, so 100
                        // is sent.
                        int angle2 = (p[start + 3] & 255) | ((p[start + 4] << 8) & 65280);
                        int angle22 = angle2 / 100;
                        CanbusFactory.sendParam(1031, angle22);
                        ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{1, angle22}, null, null);
                        return;
                }
            case 127:
                // The text spans length - 2 bytes from start + 2, so length must be at least 2.
                CanbusFactory.setDisplayName(new String(p, start + 2, length - 2));
                return;
            default:
                return;
        }
    }

    @Override 
    public void onRelease() {
        ChannelTable.EventBus.unregister(CommandPackets.repeatStartTask);
        // Removed for every source, including those that never queued it.
        CanbusFactory.removeFromQueueJ(this.timeSyncTask);
        CanbusKeys.sendBytes(CommandPackets.repeatTask);
    }

    @Override 
    public void registerCallbackWithMask(Request callback, int cmd, int mask) {
        // Only cmd 0 to 110 are answered, so slotValues must hold at least 111 entries; mask is
        // not read.
        if (cmd < 0 || cmd >= 111) {
            return;
        }
        ModuleCallbackList.sendInts(callback, cmd, CanBusState.slotValues[cmd]);
    }

    @Override 
    public ModuleData queryState(int cmd, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    public Runnable timeSyncTask = new Runnable() {
        @Override 
        public void run() {
            // The MCU write carries minute before hour, then 1 when the system uses 24-hour format
            // and 0 otherwise.
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();
            byte is_24 = (byte) (DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0);
            SerialDeviceSetup.sendMcuData(227, 201, 3, (byte) t.minute, (byte) t.hour, is_24);
        }
    };
}
