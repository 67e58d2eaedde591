/*
 * Links the vehicle bus and the head unit: parseFrame turns frames into parameters, key events,
 * radar readings, a display name and a steering angle, and cmd turns command 0 into an MCU write.
 * Frames 32 and 33 look up key codes in slotTable and modeTable, and keep the matched row in
 * currentSlot or currentMode until the release frame arrives. onInit registers repeatStartTask on
 * NE_ACC_ON and queues minuteTicker, which writes hour, minute and a language-derived byte to the
 * MCU when its time step or 12/24-hour flag changes. onRelease removes the notify, the ticker and
 * the repeat tick.
 */
package app.canbus;

import module.canbus.analysis.HandlerAnalysis;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import dev.ToolkitDev;
import util.ModuleCallbackList;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;

public class VehicleSettingsModule extends BaseModule {
    /**
     * Last code read from byte 2 of frame 32, taken unsigned.
     */
    public int slotValue = 0;
    /**
     * Each row is {code from frame 32, key for CanbusKeys.setKey}. Codes 8 and 38 both give key
     * 13, and code 37 gives key 0.
     */
    public int[][] slotTable = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 3}, new int[]{4, 4}, new int[]{7, 2}, new int[]{8, 13}, new int[]{9, 18}, new int[]{33, 24}, new int[]{34, 54}, new int[]{35, 1}, new int[]{36, 76}, new int[]{37, 0}, new int[]{38, 13}};
    /**
     * Row index of the held frame-32 key, or 255 when none is held.
     */
    public int currentSlot = 255;
    /**
     * Last code read from byte 2 of frame 33; codes 8, 9, 22 and 23 take the repeat branches and
     * never use their table keys.
     */
    public int modeValue = 0;
    public int[][] modeTable = {new int[]{1, 5}, new int[]{2, 1}, new int[]{3, 54}, new int[]{4, 1}, new int[]{5, 6}, new int[]{6, 55}, new int[]{7, 29}, new int[]{8, 67}, new int[]{9, 68}, new int[]{14, 9}, new int[]{15, 54}, new int[]{16, 6}, new int[]{17, 58}, new int[]{18, 1}, new int[]{19, 1}, new int[]{20, 29}, new int[]{22, 7}, new int[]{23, 8}};
    /**
     * Row into modeTable for a held frame-33 key, or 255 when none is held.
     */
    public int currentMode = 255;
    public Runnable minuteTicker = new Runnable() {
        @Override
        public void run() {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            // The quotient goes up by one every 10000 ms of wall-clock time, so each run compares
            // ten-second steps.
            long minutes = time.toMillis(false) / 10000;
            // 0 means the system uses 24-hour format and 1 means 12-hour; the flag is only
            // compared, never sent.
            int timeFormatFlag = DateFormat.is24HourFormat(App.getInstance()) ? 0 : 1;
            // The system 24-hour flag only triggers a resend; the last byte sent comes from
            // DataMain.sLanguage.
            if (minutes != VehicleSettingsModule.this.lastMinute || timeFormatFlag != VehicleSettingsModule.this.lastTimeFormat) {
                // Both values are stored before the write, so later runs send nothing until one of
                // them changes again.
                VehicleSettingsModule.this.lastMinute = minutes;
                VehicleSettingsModule.this.lastTimeFormat = timeFormatFlag;
                // DataMain.sLanguage 0, 1 and 2 become last bytes 2, 0 and 1; any other value
                // falls back to 0.
                switch (DataMain.sLanguage) {
                    case 0:
                        ToolkitDev.writeMcu(227, 130, 3, (byte) time.hour, (byte) time.minute, 2);
                        return;
                    case 1:
                        ToolkitDev.writeMcu(227, 130, 3, (byte) time.hour, (byte) time.minute, 0);
                        return;
                    case 2:
                        ToolkitDev.writeMcu(227, 130, 3, (byte) time.hour, (byte) time.minute, 1);
                        return;
                    default:
                        ToolkitDev.writeMcu(227, 130, 3, (byte) time.hour, (byte) time.minute, 0);
                        return;
                }
            }
        }
    };
    /**
     * Starting at -1 means the first run always sends, because the current step is never negative.
     */
    public long lastMinute = -1;
    public int lastTimeFormat = -1;

    @Override
    public void onInit() {
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.mode = 1;
        this.settings.subMode = 0;
        this.settings.defaultValue = 0;
        this.settings.enabled = 0;
        this.settings.lockState = 0;
        EventMain.NE_ACC_ON.addNotify(CommandPackets.repeatStartTask, 1);
        // Queued with CanbusFactory; onRelease removes it, so it stops with the module.
        CanbusFactory.addToQueueJ(this.minuteTicker);
    }

    @Override
    public void cmd(int command, int[] parameters, float[] fParameters, String[] sParameters) {
        if (command == 0) {
            // Command 0 reads two parameters without checking the length and writes them with code
            // 131; any other command is ignored.
            ToolkitDev.writeMcu(227, 131, 2, parameters[0], parameters[1]);
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // Unlike the lighting module, the command byte here is taken unsigned, from 0 to 255.
        int command = data[offset] & 255;
        // The nested checks dispatch frames 41, 48, 64, 125, 51 and 52 first; any other command
        // falls through to the switch.
        if (command != 41) {
            if (command != 48) {
                if (command != 64) {
                    if (command != 125) {
                        if (command != 51) {
                            if (command != 52) {
                                switch (command) {
                                    case 32: {
                                        // Example: code 35 matches row 9, so a press sends key 1;
                                        // code 37 matches row 11 and sends key 0.
                                        this.slotValue = data[offset + 2] & 255;
                                        // find the table row whose first column matches the received code
                                        int row = 0;
                                        while (row < this.slotTable.length) {
                                            if (this.slotValue == this.slotTable[row][0]) {
                                                if (this.slotValue != 0) {
                                                    this.currentSlot = row;
                                                }
                                                break;
                                            }
                                            row++;
                                        }
                                        int keyState = data[offset + 3] & 255;
                                        if (keyState == 1) {
                                            if (row < this.slotTable.length) {
                                                CanbusKeys.setKey(this.slotTable[row][1], 0);
                                            }
                                            return;
                                        } else if (keyState == 0) {
                                            // Release sends the remembered row's key, not the one
                                            // from this frame's code. 255 then marks nothing held,
                                            // so a second release sends nothing. Before any press
                                            // currentSlot is 255, so a first release sends nothing.
                                            int slot = this.currentSlot;
                                            if (slot < this.slotTable.length && slot != 255) {
                                                CanbusKeys.setKey(this.slotTable[slot][1], 1);
                                            }
                                            this.currentSlot = 255;
                                            return;
                                        }
                                        return;
                                    }
                                    case 33: {
                                        // The lookup runs before the repeat check, so codes 8, 9,
                                        // 22 and 23 also set currentMode to their row. Their
                                        // branches return without resetting it to 255.
                                        this.modeValue = data[offset + 2] & 255;
                                        // find the table row whose first column matches the received code
                                        int row = 0;
                                        while (row < this.modeTable.length) {
                                            if (this.modeValue == this.modeTable[row][0]) {
                                                if (this.modeValue != 0) {
                                                    this.currentMode = row;
                                                }
                                                break;
                                            }
                                            row++;
                                        }
                                        int mode = this.modeValue;
                                        // Byte 3 is a repeat count: a count of 3 sends three
                                        // presses of key 8 and then one release, and a count of 0
                                        // sends only the release.
                                        if (mode == 8) {
                                            for (int n = 0; n < (data[offset + 3] & 255); n++) {
                                                CanbusKeys.setKey(8, 0);
                                            }
                                            CanbusKeys.setKey(8, 1);
                                            return;
                                        } else if (mode == 9) {
                                            for (int n = 0; n < (data[offset + 3] & 255); n++) {
                                                CanbusKeys.setKey(7, 0);
                                            }
                                            CanbusKeys.setKey(7, 1);
                                            return;
                                        } else if (mode == 22) {
                                            for (int n = 0; n < (data[offset + 3] & 255); n++) {
                                                CanbusKeys.setKey(30, 0);
                                            }
                                            CanbusKeys.setKey(30, 1);
                                            return;
                                        } else if (mode == 23) {
                                            for (int n = 0; n < (data[offset + 3] & 255); n++) {
                                                CanbusKeys.setKey(31, 0);
                                            }
                                            CanbusKeys.setKey(31, 1);
                                            return;
                                        } else {
                                            // Codes other than the four repeat codes are pressed
                                            // and released through modeTable and currentMode, in
                                            // the same way case 32 uses slotTable.
                                            int keyState = data[offset + 3] & 255;
                                            if (keyState == 1) {
                                                if (row < this.modeTable.length) {
                                                    CanbusKeys.setKey(this.modeTable[row][1], 0);
                                                }
                                                return;
                                            } else if (keyState == 0) {
                                                int slot = this.currentMode;
                                                if (slot < this.modeTable.length && slot != 255) {
                                                    CanbusKeys.setKey(this.modeTable[slot][1], 1);
                                                }
                                                this.currentMode = 255;
                                                return;
                                            }
                                            return;
                                        }
                                    }
                                    case 34:
                                        // Bytes 2 to 5 each pass through
                                        // CommandPackets.encodeDirection before going to the four
                                        // HandlerMain calls named below.
                                        HandlerMain.radarRl(CommandPackets.encodeDirection(data[offset + 2] & 255));
                                        HandlerMain.radarRml(CommandPackets.encodeDirection(data[offset + 3] & 255));
                                        HandlerMain.radarRmr(CommandPackets.encodeDirection(data[offset + 4] & 255));
                                        HandlerMain.radarRr(CommandPackets.encodeDirection(data[offset + 5] & 255));
                                        return;
                                    case 35:
                                        HandlerMain.radarFl(CommandPackets.encodeDirection(data[offset + 2] & 255));
                                        HandlerMain.radarFml(CommandPackets.encodeDirection(data[offset + 3] & 255));
                                        HandlerMain.radarFmr(CommandPackets.encodeDirection(data[offset + 4] & 255));
                                        HandlerMain.radarFr(CommandPackets.encodeDirection(data[offset + 5] & 255));
                                        return;
                                    case 36: {
                                        // Bits 7 and 6 go to parameters 2 and 1, the reverse of
                                        // the lighting module, and are swapped when reverseFlag is
                                        // nonzero. Bits 5, 4, 2 and 3 go to 4, 3, 0 and 5.
                                        int flags = data[offset + 2];
                                        if (CanBusState.reverseFlag == 0) {
                                            CanbusFactory.sendParam(2, (flags >> 7) & 1);
                                            CanbusFactory.sendParam(1, (flags >> 6) & 1);
                                        } else {
                                            CanbusFactory.sendParam(2, (flags >> 6) & 1);
                                            CanbusFactory.sendParam(1, (flags >> 7) & 1);
                                        }
                                        CanbusFactory.sendParam(4, (flags >> 5) & 1);
                                        CanbusFactory.sendParam(3, (flags >> 4) & 1);
                                        CanbusFactory.sendParam(0, (flags >> 2) & 1);
                                        CanbusFactory.sendParam(5, (flags >> 3) & 1);
                                        return;
                                    }
                                    case 37:
                                        // Each pair is read big-endian, with the lower offset as
                                        // the high byte. Example: 0x01 then 0x2C gives 300; the
                                        // masks remove sign extension, so the result stays between
                                        // 0 and 65535.
                                        CanbusFactory.sendParam(9, ((data[offset + 2] << 8) & 65280 | data[offset + 3] & 255) & 65535);
                                        CanbusFactory.sendParam(10, ((data[offset + 4] << 8) & 65280 | data[offset + 5] & 255) & 65535);
                                        CanbusFactory.sendParam(11, ((data[offset + 6] << 8) & 65280 | data[offset + 7] & 255) & 65535);
                                        CanbusFactory.sendParam(12, new int[]{((data[offset + 8] << 8) & 65280 | data[offset + 9] & 255) & 65535});
                                        return;
                                    default:
                                        return;
                                }
                            } else {
                                // These pairs are little-endian, with offset + 3 as the high byte.
                                // Example: 0xF4 at +2 and 0x01 at +3 gives 500.
                                int x = ((data[offset + 3] << 8) & 65280 | data[offset + 2] & 255) & 65535;
                                int y = ((data[offset + 5] << 8) & 65280 | data[offset + 4] & 255) & 65535;
                                int pressed = data[offset + 6] & 255;
                                // map the reported position to a direction key
                                int steeringCmd;
                                // Regions checked in order: x < 200 with 300 < y < 700 gives 3; y
                                // < 200 with 300 < x < 700 gives 7; x > 800 with 300 < y < 700
                                // gives 4; y > 800 with 300 < x < 700 gives 8; 400 < x < 600 with
                                // 400 < y < 600 gives 5; anything else gives -1. Example: (500,
                                // 900) gives 8 and (100, 100) gives -1.
                                if (x < 200 && y > 300 & (y < 700)) {
                                    steeringCmd = 3;
                                } else if (y < 200 && x > 300 & (x < 700)) {
                                    steeringCmd = 7;
                                } else if (x > 800 && y > 300 & (y < 700)) {
                                    steeringCmd = 4;
                                } else if (y <= 800 || x <= 300 || x >= 700) {
                                    steeringCmd = x < 600 & (x > 400) & (y > 400 & (y < 600)) ? 5 : -1;
                                } else {
                                    steeringCmd = 8;
                                }
                                // A matched touch sends a press and a release together, so only
                                // frames whose byte 6 is 1 send anything.
                                if (steeringCmd != -1 && pressed == 1) {
                                    CanbusKeys.setKey(steeringCmd, 0);
                                    CanbusKeys.setKey(steeringCmd, 1);
                                    return;
                                }
                                return;
                            }
                        } else {
                            // Frame 51 sends four big-endian 16-bit values to parameters 13 to 16,
                            // then byte 10 unsigned to parameter 17.
                            CanbusFactory.sendParam(13, ((data[offset + 2] << 8) & 65280 | data[offset + 3] & 255) & 65535);
                            CanbusFactory.sendParam(14, ((data[offset + 4] << 8) & 65280 | data[offset + 5] & 255) & 65535);
                            CanbusFactory.sendParam(15, ((data[offset + 6] << 8) & 65280 | data[offset + 7] & 255) & 65535);
                            CanbusFactory.sendParam(16, ((data[offset + 8] << 8) & 65280 | data[offset + 9] & 255) & 65535);
                            CanbusFactory.sendParam(17, data[offset + 10] & 255);
                            return;
                        }
                    } else if ((data[offset + 2] & 255) == 1) {
                        int lightByte = data[offset + 3];
                        // Bits 3 and 4 of byte 3 become the first two arguments, with 0 always
                        // passed as the third.
                        CommandPackets.applyLightStates((lightByte >> 3) & 1, (lightByte >> 4) & 1, 0);
                        // The widget update sends id 1049 with the pair {11, byte 3 unsigned}.
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{11, lightByte & 255}, null, null);
                        return;
                    } else {
                        return;
                    }
                } else {
                    // Frame 64 maps bits 7 to 4 to parameters 18 to 21.
                    byte flags = data[offset + 2];
                    CanbusFactory.sendParam(18, new int[]{(flags >> 7) & 1});
                    CanbusFactory.sendParam(19, (flags >> 6) & 1);
                    CanbusFactory.sendParam(20, (flags >> 5) & 1);
                    CanbusFactory.sendParam(21, (flags >> 4) & 1);
                    return;
                }
            } else {
                // Frame 48 decodes the bytes after the header with the platform default charset;
                // length includes the two header bytes.
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                return;
            }
        } else {
            // Frame 41 passes bytes 2 and 3 as received, together with false and 540, to
            // CanbusFactory.updateSteeringAngle.
            CanbusFactory.updateSteeringAngle(data[offset + 2], data[offset + 3], false, 540);
        }
    }

    @Override
    public void onRelease() {
        EventMain.NE_ACC_ON.removeNotify(CommandPackets.repeatStartTask);
        // Removes everything onInit added, plus the repeat tick.
        CanbusFactory.removeFromQueueJ(this.minuteTicker);
        HandlerAnalysis.remove1STick(CommandPackets.repeatTask);
    }

    @Override
    public ModuleObject get(int command, int[] parameters, float[] fParameters, String[] sParameters) {
        // No command has a value to return, so every call returns null.
        return null;
    }

    @Override
    public void register(IModuleCallback request, int startCommand, int endCommand) {
        // Only indices 0 to 21 are replayed to the caller; endCommand is not read.
        if (startCommand >= 0 && startCommand < 22) {
            ModuleCallbackList.update(request, startCommand, CanBusState.slotValues[startCommand]);
        }
    }
}
