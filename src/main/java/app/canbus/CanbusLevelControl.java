/*
 * Drives another bus module. When the bus is enabled, onInit hooks refreshTask to five events and
 * sends an MCU message ending in 1; onRelease unhooks them and always sends the same message
 * ending in 0. parseFrame branches on the byte at pointer itself. Type 1 looks up a level in
 * levelTable and issues setUnit calls, using selectedIndex to carry a row from one frame to a
 * later one. Types 2, 4 and 5 forward a value and a temperature, three BCD values, and a steering
 * value.
 */
package app.canbus;

public class CanbusLevelControl extends BaseModule {

    /**
     * Level byte from the most recent type-1 frame.
     */
    public int currentLevel = 0;
    /**
     * 255 means no remembered row; set by a type-1 lookup, then consumed and reset when a frame's
     * byte 3 is 0.
     */
    public int selectedIndex = 255;
    /**
     * Rows are {level, code}, with levels 1 to 10 in order; for example level 4 matches row 3 and
     * passes code 7 to setUnit.
     */
    public int[][] levelTable = new int[][]{new int[]{1, 2}, new int[]{2, 4}, new int[]{3, 3}, new int[]{4, 7}, new int[]{5, 8}, new int[]{6, 12}, new int[]{7, 18}, new int[]{8, 26}, new int[]{9, 5}, new int[]{10, 64}};
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            CanCommands.CanbusState.refresh();
        }
    };

    @Override
    public void onInit() {
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.mode = 0;
        this.settings.option = 0;
        this.settings.flags = 1;
        this.settings.priority = 0;
        if (CanBusState.isEnabled()) {
            CanSensors.SensorEvents.eventA.addCallback(refreshTask,1);
            CanSensors.SensorEvents.eventE.addCallback(refreshTask,1);
            AppContext.EventBus.eventA.addCallback(refreshTask,1);
            AppContext.EventBus.eventT.addCallback(refreshTask,1);
            AppContext.EventBus.eventS.addCallback(refreshTask,1);
            // The enable message is sent only when the bus is enabled.
            MessageSender.CommandSender.sendMcuData(227, 129, 1, 1);
        }
    }

    @Override
    public void onRelease() {
        CanSensors.SensorEvents.eventA.removeCallback(refreshTask);
        CanSensors.SensorEvents.eventE.removeCallback(refreshTask);
        AppContext.EventBus.eventA.removeCallback(refreshTask);
        AppContext.EventBus.eventT.removeCallback(refreshTask);
        AppContext.EventBus.eventS.removeCallback(refreshTask);
        MessageSender.CommandSender.sendMcuData(227, 129, 1, 0);
    }

    @Override
    public void sendValues(int pointer, int[] intArray, float[] floatArray, String[] strings) {
    }

    @Override
    public CanbusLib.CanResult queryState(int pointer, int[] intArray, float[] floatArray, String[] strings) {
        return null;
    }

    @Override
    public void registerCallbackWithMask(CanbusLib.BusBuffer buf, int pointer, int mask) {
        // Only slots 0 to 4 are answered.
        if (pointer < 0 || pointer >= 5) {
            return;
        }
        ServiceHub.CanProtocol.sendInts(buf, pointer, CanBusState.slotValues[pointer]);
    }

    @Override
    public void parseFrame(byte[] buffer, int pointer, int size) {
        switch (buffer[pointer]) {
            case 1:
                if (CanBusState.isEnabled()) {
                    int currentLocation = 0;
                    byte p1 = buffer[pointer + 2];
                    byte p2 = buffer[pointer + 3];
                    this.currentLevel = p1 & 255;
                    // Find the first table row for the reported level; stays at the table length if none matches
                    while (currentLocation < this.levelTable.length) {
                        if (this.currentLevel == this.levelTable[currentLocation][0]) {
                            if (this.currentLevel != 0) {
                                this.selectedIndex = currentLocation;
                            }
                            break;
                        }
                        currentLocation++;
                    }
                    // Byte 3 of 1 sends the current row's code with flag 0. Byte 3 of 0 sends the
                    // remembered row's code with flag 1 and clears it. Example: level 4 with byte
                    // 3 of 1 gives setUnit(7,0); a later frame with an unmatched level and byte 3
                    // of 0 gives setUnit(7,1).
                    switch (p2 & 255) {
                        case 0:
                            if (this.selectedIndex < this.levelTable.length && this.selectedIndex != 255) {
                                CanCommands.BusSender.setUnit(this.levelTable[this.selectedIndex][1], 1);
                            }
                            this.selectedIndex = 255;
                            break;
                        case 1:
                            if (currentLocation < this.levelTable.length) {
                                CanCommands.BusSender.setUnit(this.levelTable[currentLocation][1], 0);
                            }
                            break;
                    }
                }
                break;
            case 2:
                int p12 = buffer[pointer + 2];
                int p22 = buffer[pointer + 3];
                int p3 = buffer[pointer + 4];
                int p4 = buffer[pointer + 5];
                // Parameter 1 is bytes 2 and 3 read big-endian, masked to undo sign extension; for
                // example 0x01, 0x2C sends 300. It is sent even when the bus is disabled.
                CanbusFactory.sendParam(1, (p12 << 8) & 0xff00 | p22 & 255);
                if (CanBusState.isEnabled()) {
                    int temperature = (p3 << 8) & 0xff00 | p4 & 255;
                    // Bit 7 of the high byte marks a value below the 1000 offset
                    if ((p3 & 128) != 0) {
                        // For a non-negative value the divide-and-modulo sum equals the value
                        // itself. So high byte 0x80 with low byte 0x32 gives 1000-50=950, while
                        // 0x00, 0x32 gives 1050.
                        int temperature2 = temperature & 32767;
                        temperature = 1000 - ((temperature2 / 10) * 10 + (temperature2 % 10));
                    } else {
                        temperature = (temperature / 10) * 10 + (temperature % 10) + 1000;
                    }
                    AppContext.AirControl.setTemperature(temperature);
                    break;
                }
                break;
            case 4:
                byte param2 = buffer[pointer + 2];
                byte param3 = buffer[pointer + 3];
                byte param4 = buffer[pointer + 4];
                // Bytes 2 to 4 are each decoded from BCD, for example 0x59 gives 59.
                CanbusFactory.sendParam(2, fromBcd(param2));
                CanbusFactory.sendParam(3, fromBcd(param3));
                CanbusFactory.sendParam(4, fromBcd(param4));
                break;
            case 5:
                // Byte 2 values of 128 and above go to the delta call with 128 as its third
                // argument; lower values use the signed call.
                if ((buffer[pointer + 2] & 255) >= 128) {
                    CanbusFactory.sendSteerAngleDelta(buffer[pointer + 2], 0, 128, true, 50);
                    break;
                } else {
                    CanbusFactory.sendSteerAngleSigned16(buffer[pointer + 2], 0, false, 50);
                    break;
                }
        }
    }

    // Decodes a packed BCD byte (tens in the high nibble, units in the low nibble)
    public byte fromBcd(byte param) {
        // Example: 0x47 gives 7 + 4*10 = 47.
        return (byte) ((byte) (param & 15) + (byte) ((byte) ((byte) (param >> 4) & 15) * 10));
    }
}
