/*
 * Decodes vehicle bus frames whose function byte is the first byte into key events, numbered
 * parameters, door and climate states and a display name, and sends clock, status and setting
 * commands back. onInit hooks startRunnable to state events and queues the clock task. Each state
 * event restarts a short burst of status frames driven by tickRunnable through the shared
 * countdown field. Key frames use codeMap and matchedIndex so that a release repeats the key of
 * the preceding press. onRelease removes both hooks and unschedules any running burst.
 */
package app.canbus;

import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;

public class CanbusStatusHandler4 extends BaseModule {

    /**
     * Last unsigned key code read from a key frame.
     */
    public int currentValue = 0;
    /**
     * Row of codeMap for the held key; 255 after a release, so a repeated release sends nothing.
     */
    public int matchedIndex;

    /**
     * Incoming key code paired with the key code sent through sendKey; rows are searched from the
     * top.
     */
    public int[][] codeMap = {{1, 7}, {2, 8}, {3, 4}, {4, 3}, {6, 12}, {7, 2}, {9, 18}, {10, 26}, {11, 13}, {12, 5}, {13, 6}};
    /**
     * Remaining ticks of the status burst, shared by startRunnable and tickRunnable.
     */
    public int countdown = 0;
    public Runnable startRunnable = new Runnable() {
        @Override
        public void run() {
            // Each state event schedules the tick and arms the countdown at 5.
            CanCommands.BusSender.schedule(tickRunnable);
            countdown = 5;
        }
    };
    public Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // With countdown at 5, the ticks that leave 4, 3, 2 and 1 send the status frame, plus
            // the extra frame while accOn is 1; the tick that reaches 0 unschedules itself and
            // rearms the countdown to 5.
            int ttl = countdown - 1;
            countdown = ttl;
            if (ttl > 0) {
                MessageSender.CommandSender.send(227, 129, 1, AppContext.SourceState.accOn);
                if (AppContext.SourceState.accOn == 1) {
                    MessageSender.CommandSender.send(227, 144, 1, 36);
                    return;
                }
                return;
            }
            CanCommands.BusSender.unschedule(tickRunnable);
            countdown = 5;
        }
    };

    @Override
    public void onInit() {
        // Each state event restarts the burst through startRunnable.
        AppContext.EventBus.stateEvents.add(this.startRunnable, 1);
        CanbusFactory.addToQueueJ(this.clockRunnable);
        ModuleConfig moduleConfig = this.settings;
        moduleConfig.packageNames = new String[]{"com.valdetra.canbus"};
        moduleConfig.enabled = 1;
        moduleConfig.visible = 1;
        moduleConfig.ready = 1;
        moduleConfig.mode = 0;
        moduleConfig.level = 0;
        moduleConfig.style = 0;
        moduleConfig.option = 0;
        moduleConfig.active = 0;
        moduleConfig.profile = 0;
    }

    @Override
    public CanbusLib.CanResult queryState(int cmd, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void sendValues(int cmd, int[] ints, float[] floats, String[] strings) {
        switch (cmd) {
            default:
                return;
            // Command 1 forwards ints[0]; command 0 breaks out of the switch to send two values.
            case 1:
                if (ints != null && ints.length > 0)
                    MessageSender.CommandSender.send(227, -112, 1, ints[0]);
                return;
            case 0:
                break;
        }
        if (ints != null && ints.length > 0) {
            MessageSender.CommandSender.send(227, -57, 2, ints[0], ints[1]);
        }
    }

    @Override
    public void parseFrame(byte[] data, int start, int len) {
        // The function byte is the first byte, so each payload starts at start + 2.
        byte func = data[start];
        if (func == 32) {
            currentValue = data[start + 2] & 0xff;
            byte state = data[start + 3];
            int idx = 0;
            while (true) {
                // If no row matches, idx ends at codeMap.length and a press sends nothing.
                if (idx >= codeMap.length) break;
                if (currentValue != codeMap[idx][0]) {
                    idx++;
                    continue;
                }
                if (currentValue != 0) {
                    matchedIndex = idx;
                }
                break;
            }
            // State 1 is a press and 0 a release; any other value sends nothing and leaves
            // matchedIndex unchanged. E.g. code 9 matches row 6 and sends key 18 with 0, and the
            // following release sends 18 with 1.
            int bval = state & 0xff;
            if (bval == 1) {
                if (idx < codeMap.length) {
                    CanCommands.BusSender.sendKey(codeMap[idx][1], 0);
                }
                return;
            }
            if (bval == 0) {
                if (matchedIndex < codeMap.length && matchedIndex != 255) {
                    CanCommands.BusSender.sendKey(codeMap[matchedIndex][1], 1);
                }
                matchedIndex = 255;
            }
            return;
        }
        switch (func) {
            case 65: {
                // Shifting the signed byte and masking with 0xff00 keeps just its 8 bits as the
                // high byte, e.g. 0x01 0xF4 sends 500.
                CanbusFactory.sendParam(99, data[start + 2] << 8 & 0xff00 | data[start + 3] & 0xff);
                CanbusFactory.sendParam(100, data[start + 4] & 0xff);
                CanbusFactory.sendParam(101, data[start + 5] & 0xff);
                CanbusFactory.sendParam(102, data[start + 6] & 0xff);
                CanbusFactory.sendParam(103, data[start + 7] << 8 & 0xff00 | data[start + 8] & 0xff);
                CanbusFactory.sendParam(104, data[start + 9] << 8 & 0xff00 | data[start + 10] & 0xff);
                CanbusFactory.sendParam(105, data[start + 11] & 0xff);
                CanbusFactory.sendParam(106, data[start + 12] & 0xff);
                break;
            }
            case 127: {
                // Bytes after the function byte form the display name, decoded with the platform
                // default charset.
                CanbusFactory.setDisplayName(new String(data, start + 2, len - 2));
                break;
            }
            case 34: {
                // Each level byte passes through toAirLevel before reaching the air control.
                AppContext.AirControl.setLevelFrontLeft(CanCommands.CanbusState.toAirLevel(data[start + 2] & 0xff));
                AppContext.AirControl.setLevelFrontRight(CanCommands.CanbusState.toAirLevel(data[start + 3] & 0xff));
                AppContext.AirControl.setLevelRearLeft(CanCommands.CanbusState.toAirLevel(data[start + 4] & 0xff));
                AppContext.AirControl.setLevelRearRight(CanCommands.CanbusState.toAirLevel(data[start + 5] & 0xff));
                break;
            }
            case 35: {
                int v4 = data[start + 2] & 0xff;
                int fst = data[start + 3] & 0xff;
                int v6 = data[start + 4] & 0xff;
                int snd = data[start + 5] & 0xff;
                // All four bytes zero hides the panel. Otherwise the panel is shown only when some
                // value differs from the previous frame and sourceLocked is 0, and holdCount 4 and
                // resetTask are set up with it.
                if (v4 == 0 && fst == 0 && v6 == 0 && snd == 0) {
                    AppContext.AirControl.setPanelVisible(0);
                } else if (CanCommands.CanbusState.stateA != v4 || CanCommands.CanbusState.stateB != fst || CanCommands.CanbusState.stateC != v6 || CanCommands.CanbusState.stateD != snd) {
                    if (AppContext.SourceState.sourceLocked == 0) {
                        AppContext.AirControl.setPanelVisible(1);
                        CanCommands.CanbusState.holdCount = 4;
                        CanCommands.BusSender.schedule(CanCommands.CanbusState.resetTask);
                    }
                }
                // Stored after the comparison, so the next frame is checked against this one and
                // identical repeats do not reopen the panel.
                CanCommands.CanbusState.stateA = v4;
                CanCommands.CanbusState.stateB = fst;
                CanCommands.CanbusState.stateC = v6;
                CanCommands.CanbusState.stateD = snd;
                AppContext.AirControl.setValueFrontLeft(CanCommands.CanbusState.toAirLevel(data[start + 2] & 0xff));
                AppContext.AirControl.setValueFrontRight(CanCommands.CanbusState.toAirLevel(data[start + 3] & 0xff));
                AppContext.AirControl.setValueRearLeft(CanCommands.CanbusState.toAirLevel(data[start + 4] & 0xff));
                AppContext.AirControl.setValueRearRight(CanCommands.CanbusState.toAirLevel(data[start + 5] & 0xff));
                break;
            }
            case 36: {
                int flag = data[start + 2] & 0xff;
                int temp = data[start + 3] & 0xff;
                int speed = data[start + 4] & 0xff;
                int scale = data[start + 5] & 0xff;
                CanbusFactory.sendParam(10, flag >> 7 & 0x1);
                CanbusFactory.sendParam(11, flag >> 6 & 0x1);
                CanbusFactory.sendParam(12, flag >> 5 & 0x1);
                CanbusFactory.sendParam(13, flag >> 3 & 0x1);
                CanbusFactory.sendParam(63, flag >> 2 & 0x1);
                CanbusFactory.sendParam(65, flag >> 0 & 0x1);
                CanbusFactory.sendParam(16, flag >> 1 & 0x1);
                // The mode byte selects a combination of parameters 18, 19 and 20, e.g. 2 sets 19
                // and 20 and 4 sets 18 and 20; any other value clears all three.
                int steer0 = 0;
                int steer1 = 0;
                int steer2 = 0;
                if (temp == 1) {
                    steer1 = 1;
                } else if (temp == 2) {
                    steer1 = 1;
                    steer2 = 1;
                } else if (temp == 3) {
                    steer2 = 1;
                } else if (temp == 4) {
                    steer0 = 1;
                    steer2 = 1;
                }
                CanbusFactory.sendParam(18, steer0);
                CanbusFactory.sendParam(19, steer1);
                CanbusFactory.sendParam(20, steer2);
                CanbusFactory.sendParam(21, speed);
                // 0 sends -1, 1 to 37 send -2, and 38 or above send -3; the raw value itself is
                // not sent.
                int s = scale & 0xff;
                if (s == 0) {
                    CanbusFactory.sendParam(27, -1);
                } else if (s < 38) {
                    CanbusFactory.sendParam(27, -2);
                } else if (s >= 38) {
                    CanbusFactory.sendParam(27, -3);
                }
                break;
            }
            case 40: {
                // With doorSwap 0, bit 7 feeds parameter 2 and bit 6 parameter 1; a non-zero
                // doorSwap exchanges them.
                int flags = data[start + 2];
                if (CanBusState.doorSwap == 0) {
                    CanbusFactory.sendParam(2, flags >> 7 & 0x1);
                    CanbusFactory.sendParam(1, flags >> 6 & 0x1);
                } else {
                    CanbusFactory.sendParam(2, flags >> 6 & 0x1);
                    CanbusFactory.sendParam(1, flags >> 7 & 0x1);
                }
                CanbusFactory.sendParam(4, flags >> 5 & 0x1);
                CanbusFactory.sendParam(3, flags >> 4 & 0x1);
                CanbusFactory.sendParam(5, flags >> 3 & 0x1);
                break;
            }
            case 125: {
                // Only sub-type 1 is handled: bits 3 and 4 of the next byte go to setFlags, and
                // the whole unsigned byte is dispatched to all callbacks under 1049 together with
                // 11.
                if ((data[start + 2] & 0xff) == 1) {
                    int v3 = data[start + 3];
                    CanCommands.CanbusState.setFlags(v3 >> 3 & 0x1, v3 >> 4 & 0x1, 0);
                    ServiceHub.CanProtocol.dispatchAll(CanBusState.callbacks, 1049, new int[]{11, data[start + 3] & 0xff}, null, null);
                    break;
                }
                break;
            }
            case 41: {
                byte first = data[start + 2];
                // The byte at start + 3 is passed first and the byte at start + 2 second.
                CanbusFactory.setWordValue(data[start + 3], first, false, 5570);
                break;
            }
        }

    }

    public Runnable clockRunnable = new Runnable() {
        @Override
        public void run() {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            // The last field is 1 when the system uses 24-hour time and 0 otherwise.
            MessageSender.CommandSender.send(227, 201, 3, (byte) time.hour, (byte) time.minute, (byte) (DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0));
        }
    };

    @Override
    public void onRelease() {
        AppContext.EventBus.stateEvents.remove(this.startRunnable);
        CanbusFactory.removeFromQueueJ(this.clockRunnable);
        // Unscheduling here also stops a burst that is still in progress.
        CanCommands.BusSender.unschedule(tickRunnable);
    }

    @Override
    public void registerCallbackWithMask(CanbusLib.BusBuffer buffer, int index, int mask) {
        // Only indexes 0 to 106 are answered from CanBusState.values; any other index sends
        // nothing.
        if (index >= 0 && index < 107)
            ServiceHub.CanProtocol.sendInts(buffer, index, CanBusState.values[index]);
    }


}
