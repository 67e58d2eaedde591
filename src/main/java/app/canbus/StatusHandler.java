/*
 * Decodes status and key frames and forwards the results through CanbusFactory,
 * CanCommands.BusSender and AppContext.AirControl. onInit subscribes refreshTask to five event
 * sources only when the bus is enabled, and always sends one MCU write; onRelease unsubscribes
 * from all five regardless. Case 32 frames work in two steps: a non-zero second byte sends the
 * mapped key with 0, and when the code is in sourceMap the table position is recorded in index. A
 * zero second byte sends the key at that recorded position with 1, then sets index to 255 so a
 * repeated zero frame sends nothing.
 */
package app.canbus;

import android.os.SystemProperties;

public class StatusHandler extends BaseModule {
    public int code = 0;
    public int index;
    /**
     * Pairs of incoming code and the key passed to BusSender.sendKey; e.g. code 5 sends key 2.
     */
    public int[][] sourceMap = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 3}, new int[]{4, 4}, new int[]{5, 2}, new int[]{6, 35}, new int[]{7, 34}};
    public int[][] tempMap = {new int[]{3, 13}, new int[]{4, 7}, new int[]{5, 8}, new int[]{6, 12}, new int[]{8, 67}, new int[]{9, 68}, new int[]{10, 24}};
    public int[][] zoneMap = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 29}, new int[]{4, 12}, new int[]{5, 54}, new int[]{6, 24}};
    /**
     * Held in a field so that onRelease can unregister the same object.
     */
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            CanCommands.CanbusState.refresh();
        }
    };

    @Override
    public void onInit() {
        // The subscriptions depend on the enabled state at init time.
        if (CanBusState.isEnabled()) {
            CanSensors.SensorEvents.sensorEvent.register(this.refreshTask, 1);
            CanSensors.SensorEvents.sensorChangeEvent.register(this.refreshTask, 1);
            AppContext.EventBus.refreshEvent.register(this.refreshTask, 1);
            AppContext.EventBus.statusEvent.register(this.refreshTask, 1);
            AppContext.EventBus.updateEvent.register(this.refreshTask, 1);
        }
        MessageSender.CommandSender.sendMcuData(227, 129, 1, 1);
        this.settings.packages = new String[]{"com.valdetra.canbus"};
        this.settings.modeFlag = 1;
        this.settings.typeFlag = 0;
        this.settings.stateFlag = 1;
        this.settings.optionFlag = 0;
    }

    @Override
    public void getMsgUpdateOption(CanbusLib.BusBuffer motor, int code, int option) {
        // Only codes 0 to 104 are answered, and option is never read.
        if (code >= 0 && code < 105) {
            ServiceHub.CanProtocol.sendInts(motor, code, CanBusState.slotValues[code]);
        }
    }

    @Override
    public CanbusLib.CanResult queryState(int type, int[] a, float[] value, String[] args1) {
        return null;
    }

    @Override
    public void sendValues(int cmd, int[] args0, float[] value, String[] args2) {
    }

    @Override
    public void parseFrame(byte[] recv, int offset, int length) {
        // Byte 0 selects the frame type; other types are ignored.
        switch (recv[offset + 0] & 255) {
            case 1:
                int params0 = recv[offset + 2] & 255;
                int params1 = recv[offset + 3] & 255;
                int params2 = recv[offset + 4] & 255;
                int params3 = recv[offset + 5] & 255;
                int params4 = recv[offset + 6] & 255;
                int params5 = recv[offset + 7] & 255;
                int params6 = recv[offset + 8] & 255;
                int params7 = recv[offset + 9] & 255;
                int params8 = recv[offset + 10] & 255;
                int params9 = recv[offset + 11] & 255;
                int params10 = recv[offset + 12] & 255;
                byte stateBit = recv[offset + 13];
                int params12 = recv[offset + 14] & 255;
                CanbusFactory.sendParam(98, params0);
                // Each pair is big-endian, high byte first, e.g. 0x01 and 0x2C give 300.
                CanbusFactory.sendParam(100, (params1 * 256) + params2);
                CanbusFactory.sendParam(101, (params3 * 256) + params4);
                CanbusFactory.sendParam(102, (params5 * 256) + params6);
                CanbusFactory.sendParam(103, (params7 * 256) + params8);
                // reverseFlag swaps which of bits 6 and 7 drives params 1 and 2.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (params10 >> 6) & 1);
                    CanbusFactory.sendParam(2, (params10 >> 7) & 1);
                } else {
                    CanbusFactory.sendParam(1, (params10 >> 7) & 1);
                    CanbusFactory.sendParam(2, (params10 >> 6) & 1);
                }
                CanbusFactory.sendParam(4, (params10 >> 5) & 1);
                CanbusFactory.sendParam(3, (params10 >> 4) & 1);
                CanbusFactory.sendParam(5, (params10 >> 3) & 1);
                CanbusFactory.sendParam(0, (params10 >> 2) & 1);
                CanbusFactory.sendParam(104, params12);
                if (CanBusState.isEnabled()) {
                    int vLimit = params9 & 255;
                    int outsideTemp;
                    // Values of 128 and above are negative offsets
                    if (vLimit < 128) {
                        // Example: 25 gives 1250, and 250 gives 1000 - 6 * 10 = 940.
                        outsideTemp = 1000 + (vLimit * 10);
                    } else {
                        outsideTemp = 1000 - ((256 - vLimit) * 10);
                    }
                    if (SystemProperties.getInt("persist.fyt.temperature", 0) == 1) {
                        // Masking with -1 leaves the value unchanged, so this only ORs in bit 28
                        // when persist.fyt.temperature is 1.
                        outsideTemp = (-1) & (outsideTemp | 268435456);
                    }
                    AppContext.AirControl.setFlaggedTemperature(outsideTemp);
                    return;
                }
                return;
            case 32:
                // Byte 2 of 0x80 with byte 3 of 1 returns to the previous app if com.valdetra.canbus is
                // on top, and calls launchDApp otherwise. This check runs whether or not the bus
                // is enabled.
                if (recv[offset + 2] == Byte.MIN_VALUE && recv[offset + 3] == 1) {
                    if (ServiceHub.AppUtils.getTopPackage().equals("com.valdetra.canbus")) {
                        ServiceHub.AppUtils.returnToPreviousApp();
                        return;
                    } else {
                        ServiceHub.AppUtils.launchDApp();
                        return;
                    }
                }
                if (CanBusState.isEnabled()) {
                    int val = recv[offset + 2] & 255;
                    byte val2 = recv[offset + 3];
                    this.code = val;
                    // Linear search; i ends at sourceMap.length when the code is not in the table.
                    int i = 0;
                    while (true) {
                        int[][] map = this.sourceMap;
                        if (i >= map.length) {
                            break;
                        } else if (this.code == map[i][0]) {
                            if (this.code != 0) {
                                this.index = i;
                            }
                            break;
                        } else {
                            i++;
                        }
                    }
                    int valD = val2 & 255;
                    // With an unknown code nothing is sent, and index keeps its earlier value.
                    if (valD != 0) {
                        if (i < this.sourceMap.length) {
                            CanCommands.BusSender.sendKey(this.sourceMap[i][1], 0);
                            return;
                        }
                        return;
                    } else {
                        int last = this.index;
                        // index starts at 0, so a zero frame before any matched frame sends the
                        // first entry's key.
                        if (last < this.sourceMap.length && last != 255) {
                            CanCommands.BusSender.sendKey(this.sourceMap[last][1], 1);
                        }
                        this.index = 255;
                        return;
                    }
                }
                return;
            case 48:
                // Bytes from offset + 2 to the end of the frame become the name, decoded with the
                // platform default charset.
                CanbusFactory.setDisplayName(new String(recv, offset + 2, length - 2));
                return;
            default:
                return;
        }
    }

    @Override
    public void onRelease() {
        CanSensors.SensorEvents.sensorEvent.unregister(this.refreshTask);
        CanSensors.SensorEvents.sensorChangeEvent.unregister(this.refreshTask);
        AppContext.EventBus.refreshEvent.unregister(this.refreshTask);
        AppContext.EventBus.statusEvent.unregister(this.refreshTask);
        AppContext.EventBus.updateEvent.unregister(this.refreshTask);
    }
}
