/*
 * Decodes status frames into parameter updates, key events and MainControl level values. While the
 * bus is enabled, onInit attaches the shared CommandPackets.resetTask and queryTask to EQ timers
 * and radio and channel observers, and it always queues this class's own queryTask. onRelease
 * undoes the same steps. parseFrame switches on the first byte of each frame, and
 * registerCallbackWithMask answers from CanBusState.slotValues.
 */
package app.canbus;

import android.os.SystemProperties;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.ipc.ModuleData;
import app.ipc.Request;
import protocol.SerialDeviceSetup;
import app.radio.EventBus;
import app.settings.ChannelTable;
import app.settings.DataState;
import app.settings.MainControl;
import app.sound.EqChannels;
import app.util.ModuleCallbackList;

public class StatusModule3 extends BaseModule {
    public int sourceId = 0;
    /**
     * Row of the last matched source. The value 255 means no release is pending.
     */
    public int lastIndex;

    public int[][] levelMap = {{1, 7}, {2, 8}, {3, 4}, {4, 3}, {5, 18}, {7, 2}, {10, 26}, {11, 9}};

    @Override
    public void onInit() {
        this.settings.packageNames = null;
        this.settings.optionE = 0;
        this.settings.optionF = 1;
        this.settings.optionG = 0;
        this.settings.optionO = 0;

        if (CanBusState.isEnabled()) {
            EqChannels.timerD.addObserver(CommandPackets.resetTask, 1);
            EqChannels.timerE.addObserver(CommandPackets.resetTask, 1);

            EventBus.channelA.addObserver(CommandPackets.queryTask, 1);
            EventBus.channelE.addObserver(CommandPackets.queryTask, 1);
            ChannelTable.channelA.addObserver(CommandPackets.queryTask, 1);
            ChannelTable.channelT.addObserver(CommandPackets.queryTask, 1);
            ChannelTable.channelS.addObserver(CommandPackets.queryTask, 1);
        }

        CanbusFactory.addToQueueI(this.queryTask);
    }

    /**
     * Only when overrideMode is 1 does this send two packets carrying 0x22 and 0x23. These are the
     * same ids as the level frames handled in parseFrame.
     */
    public Runnable queryTask = new Runnable() {
        @Override
        public void run() {
            if (DataState.overrideMode == 1) {
                SerialDeviceSetup.sendMcuData(0xE3, 0x90, 0x02, 0x22, 0);
                SerialDeviceSetup.sendMcuData(0xE3, 0x90, 0x02, 0x23, 0);
            }
        }
    };

    @Override
    public void onRelease() {
        if (CanBusState.isEnabled()) {
            EqChannels.timerD.removeObserver(CommandPackets.resetTask);
            EqChannels.timerE.removeObserver(CommandPackets.resetTask);

            EventBus.channelA.removeObserver(CommandPackets.queryTask);
            EventBus.channelE.removeObserver(CommandPackets.queryTask);
            ChannelTable.channelA.removeObserver(CommandPackets.queryTask);
            ChannelTable.channelT.removeObserver(CommandPackets.queryTask);
            ChannelTable.channelS.removeObserver(CommandPackets.queryTask);
        }

        CanbusFactory.removeFromQueueI(this.queryTask);
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {

        // Here the selector is the first byte, not the second as in the other modules, and the
        // payload starts at offset+2.
        switch (data[offset]) {
            case 0x20:
                if (CanBusState.isEnabled()) {
                    byte sourceByte = data[offset + 2];
                    byte lightByte = data[offset + 3];
                    this.sourceId = sourceByte & 0xff;

                    int i = 0;
                    while (true) {
                        int[][] iArr = this.levelMap;

                        if (i >= iArr.length) {
                            i = iArr.length;
                            break;
                        }

                        int id = this.sourceId;
                        if (id != iArr[i][0]) {
                            i++;
                            continue;
                        }

                        if (id != 0) {
                            this.lastIndex = i;
                        }

                        break;
                    }

                    // A nonzero third byte sends the matched key with 0. A zero third byte sends
                    // lastIndex's key with 1, then sets 255 so repeated zero frames for an unknown
                    // id send nothing.
                    if ((lightByte & 0xff) != 0) {

                        if (i < this.levelMap.length) {
                            CanbusKeys.sendKey(this.levelMap[i][1], 0);
                        }

                    } else {
                        int j = this.lastIndex;

                        if (j < this.levelMap.length && j != 255) {
                            CanbusKeys.sendKey(this.levelMap[j][1], 1);
                        }

                        this.lastIndex = 255;
                    }
                }

                break;

            case 0x21: {
                byte byte0 = data[offset + 2];
                byte byte1 = data[offset + 3];

                // Bits 7, 6, 5, 3, 2 and 1 go to parameters 10, 11, 12, 13, 62 and 15. Masking
                // with 1 discards the sign extension of the signed byte.
                CanbusFactory.sendParam(10, (int)(byte0 >> 7) & 1);
                CanbusFactory.sendParam(11, (int)(byte0 >> 6) & 1);
                CanbusFactory.sendParam(12, (int)(byte0 >> 5) & 1);
                CanbusFactory.sendParam(13, (int)(byte0 >> 3) & 1);
                CanbusFactory.sendParam(62, (int)(byte0 >> 2) & 1);
                CanbusFactory.sendParam(15, (int)(byte0 >> 1) & 1);

                CanbusFactory.sendParam(18, (int)(byte1 >> 7) & 1);
                CanbusFactory.sendParam(19, (int)(byte1 >> 6) & 1);
                CanbusFactory.sendParam(20, (int)(byte1 >> 5) & 1);
                // The low nibble is a 0..15 value.
                CanbusFactory.sendParam(21, (int)(byte1 & 0xf));

                int leftIndex = offset + 4;
                int leftTemp = data[leftIndex];
                int rightIndex = offset + 5;
                int rightTemp = data[rightIndex];
                // When the system property is true, the two temperature bytes swap sides before
                // conversion.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    leftTemp = data[rightIndex];
                    rightTemp = data[leftIndex];
                }

                // 31 and 57 are special codes; 16..56 map to the scaled temperature
                int leftValue;
                // For example, 36 gives (36 - 32) * 5 + 160 = 180, 16 gives 80 and 56 gives 280.
                // Negative signed bytes fall to -1.
                if (leftTemp == 31) {
                    leftValue = -2;
                } else if (leftTemp == 57) {
                    leftValue = -3;
                } else if (leftTemp > 15 && leftTemp < 57) {
                    leftValue = (leftTemp - 32) * 5 + 160;
                } else {
                    leftValue = -1;
                }
                CanbusFactory.sendParam(27, leftValue);

                int rightValue;
                if (rightTemp == 31) {
                    rightValue = -2;
                } else if (rightTemp == 57) {
                    rightValue = -3;
                } else if (rightTemp > 15 && rightTemp < 57) {
                    rightValue = (rightTemp - 32) * 5 + 160;
                } else {
                    rightValue = -1;
                }
                CanbusFactory.sendParam(28, rightValue);
                break;
            }

            case 0x25:
                if (CanBusState.isEnabled()) {
                    // Only bit 1 of the first payload byte is passed on.
                    MainControl.setLevelFlag((data[offset + 2] >> 1) & 1);
                }

                break;

            case 0x26:
                CanbusFactory.sendSteerAngleSigned16(data[offset + 2], data[offset + 3], false, 1260);
                break;

            case 0x30:
                // Decodes bytes offset+2 up to offset+length with the platform default charset, so
                // length is counted from offset.
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                break;

            case 0x22:
                if (CanBusState.isEnabled()) {
                    // Each payload byte is passed to toLevelValue as 0..255. Frame 0x23 fills the
                    // secondary set the same way.
                    MainControl.setPrimaryLevel1(CommandPackets.toLevelValue(data[offset + 2] & 255));
                    MainControl.setPrimaryLevel2(CommandPackets.toLevelValue(data[offset + 3] & 255));
                    MainControl.setPrimaryLevel3(CommandPackets.toLevelValue(data[offset + 4] & 255));
                    MainControl.setPrimaryLevel4(CommandPackets.toLevelValue(data[offset + 5] & 255));
                }

                break;

            case 0x23:
                if (CanBusState.isEnabled()) {
                    MainControl.setSecondaryLevel1(CommandPackets.toLevelValue(data[offset + 2] & 255));
                    MainControl.setSecondaryLevel2(CommandPackets.toLevelValue(data[offset + 3] & 255));
                    MainControl.setSecondaryLevel3(CommandPackets.toLevelValue(data[offset + 4] & 255));
                    MainControl.setSecondaryLevel4(CommandPackets.toLevelValue(data[offset + 5] & 255));
                }

                break;
        }
    }

    @Override
    public void sendValues(int commandId, int[] intValues, float[] floatValues, String[] strValues) {
        return;
    }

    @Override
    public void registerCallbackWithMask(Request request, int index, int flags) {
        // Only indices 0..97 get a reply, carrying the stored slot value.
        if (index >= 0 && index < 98) {
            int value = CanBusState.slotValues[index];
            ModuleCallbackList.sendInts(request, index, value);
        }
    }

    @Override
    public ModuleData queryState(int commandId, int[] intValues, float[] floatValues, String[] strValues) {
        return null;
    }
}
