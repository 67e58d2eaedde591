/*
 * Decodes CAN frames by their command byte into key events, sensor and panel values, indicator
 * state, light and mode flags, and a version string. It also sends three fixed MCU commands on
 * request. parseFrame reads the payload from pos+2 and publishes through CanbusUtil ids, which
 * registerCallbackWithMask replays for any id from 0 to 99. The 0x23 indicator path shares
 * last-seen values and the display countdown with other handlers through
 * ControlHub.CommandPackets. onInit subscribes stateCollectTask, and onRelease removes it along
 * with any pending repeatTask.
 */
package app.canbus;

import app.canbus2.ControlHub;
import app.ipc.CanbusMessages;
import app.protocol.CanSender;
import app.settings.AppContext2;
import app.settings.DispatchServer;
import app.util.AudioControl;

public class LightProtocolHandler extends BaseModule {
    /**
     * Last reported level from a 0x20 frame, stored unsigned.
     */
    public int state = 0;

    // Rows of {reported level, key code}
    public int[][] levelTable = {{1, 7}, {2, 8}, {3, 4}, {4, 3}, {5, 12}, {6, 2}, {7, 18}, {8, 26},
            {9, 21}, {10, 0}, {20, 13}};
    /**
     * Row of the last matched level, set to 0xff after a release. It starts at 0, so a release
     * arriving before any matched press sends row 0's key 7.
     */
    public int levelIndex;

    @Override
    public void onInit() {
        // stateCollectTask lives in ControlHub.CommandPackets, so onRelease removes the same
        // shared instance.
        DispatchServer.EventBus.addObserver(ControlHub.CommandPackets.stateCollectTask, 1);
        settings.packageNames = new String[]{"com.valdetra.canbus",};
        settings.modeA = 1;
        settings.modeB = 1;
        settings.modeC = 0;
        settings.modeD = 1;
    }

    @Override
    public void sendValues(int what, int[] iArgs, float[] fArgs, String[] sArgs) {
        // The third argument equals the count of values that follow. iArgs needs at least six
        // entries for what 0, and two for what 1 or 2, or an ArrayIndexOutOfBoundsException is
        // thrown. Other what values send nothing.
        switch (what) {
            case 0:
                CanSender.SerialDeviceSetup.sendMcuData(227, 0x86, 6, iArgs[0], iArgs[1], iArgs[2], iArgs[3], iArgs[4], iArgs[5]);
                break;
            case 1:
                CanSender.SerialDeviceSetup.sendMcuData(227, 0x90, 2, iArgs[0], iArgs[1]);
                break;
            case 2:
                CanSender.SerialDeviceSetup.sendMcuData(227, 0xc6, 2, iArgs[0], iArgs[1]);
                break;
        }
    }

    @Override
    public void parseFrame(byte[] data, int pos, int len) {
        switch (data[pos]) {
            case 0x20:
            {
                // Same lookup as the other level tables, but with this table. Level 10 maps to key
                // 0 and level 20 to key 13, and level 20 is the only row above 10.
                int levelValue = data[pos + 2];
                int state = data[pos + 3];
                this.state = levelValue & 0xFF;
                // Find the table row for the reported level
                int index = 0;
                for (; index < levelTable.length; index++) {
                    if (this.state == levelTable[index][0]) {
                        if (this.state != 0) {
                            levelIndex = index;
                        }
                        break;
                    }
                }
                if ((state & 0xFF) == 1) {
                    if (index < levelTable.length) {
                        ControlHub.CanbusKeys.sendKey(levelTable[index][1], 0);
                    }
                } else if ((state & 0xFF) == 0) {
                    if (levelIndex < levelTable.length && levelIndex != 0xff) {
                        ControlHub.CanbusKeys.sendKey(levelTable[levelIndex][1], 1);
                    }
                    levelIndex = 0xff;
                }
            }
            break;
            case 0x29:
                // The bytes are passed high offset first, pos+3 then pos+2, with false and 5500 as
                // fixed arguments.
                CanbusUtil.updateSensorPair(data[pos + 3], data[pos + 2], false, 5500);
                break;
            case 0x22:
            {
                AppContext2.MainControl.setPanelValue1(ControlHub.CommandPackets.mapValue(data[pos + 2] & 0xFF));
                AppContext2.MainControl.setPanelValue2(ControlHub.CommandPackets.mapValue(data[pos + 3] & 0xFF));
                AppContext2.MainControl.setPanelValue3(ControlHub.CommandPackets.mapValue(data[pos + 4] & 0xFF));
                AppContext2.MainControl.setPanelValue4(ControlHub.CommandPackets.mapValue(data[pos + 5] & 0xFF));
                break;
            }
            case 0x23:
            {
                int light = data[pos + 2] & 0xFF;
                int antiLock = data[pos + 3] & 0xFF;
                int dsc = data[pos + 4] & 0xFF;
                int epb = data[pos + 5] & 0xFF;
                // All four zero hides the indicator. Any change from the previous frame shows it,
                // with a countdown of 4, but only when indicatorLock is 0.
                if (light == 0 && antiLock == 0 && dsc == 0 && epb == 0) {
                    AppContext2.MainControl.setIndicatorVisible(0);
                } else if (ControlHub.CommandPackets.lastIndicator1 != light
                        || ControlHub.CommandPackets.lastIndicator2 != antiLock
                        || ControlHub.CommandPackets.lastIndicator3 != dsc
                        || ControlHub.CommandPackets.lastIndicator4 != epb) {
                    if (AppContext2.DataState.indicatorLock == 0) {
                        AppContext2.MainControl.setIndicatorVisible(1);
                        ControlHub.CommandPackets.indicatorCountdown = 4;
                        ControlHub.CanbusKeys.post(ControlHub.CommandPackets.indicatorTask);
                    }
                }
                // Stored whichever branch ran, so only a change between consecutive frames can
                // trigger a show.
                ControlHub.CommandPackets.lastIndicator1 = light;
                ControlHub.CommandPackets.lastIndicator2 = antiLock;
                ControlHub.CommandPackets.lastIndicator3 = dsc;
                ControlHub.CommandPackets.lastIndicator4 = epb;
                AppContext2.MainControl.setIndicator1(ControlHub.CommandPackets.mapValue(data[pos + 2] & 0xFF));
                AppContext2.MainControl.setIndicator2(ControlHub.CommandPackets.mapValue(data[pos + 3] & 0xFF));
                AppContext2.MainControl.setIndicator3(ControlHub.CommandPackets.mapValue(data[pos + 4] & 0xFF));
                AppContext2.MainControl.setIndicator4(ControlHub.CommandPackets.mapValue(data[pos + 5] & 0xFF));
                break;
            }
            case 0x21: {
                int light = data[pos + 2];
                light &= 0xFF;
                // Bits 7, 5, 3, 2, 1 and 0 of pos+2 go to ids 10, 53, 11, 12, 15 and 63. Bits 6
                // and 4 are not published.
                CanbusUtil.updateInt(10, (light >> 7) & 1);
                CanbusUtil.updateInt(53, (light >> 5) & 1);

                CanbusUtil.updateInt(11, (light >> 3) & 1);
                CanbusUtil.updateInt(12, (light >> 2) & 1);
                CanbusUtil.updateInt(15, ((light >> 1) & 1));
                CanbusUtil.updateInt(63, ((light >> 0) & 1));

                CanbusUtil.updateInt(21, (data[pos + 3] & 0xFF));
                light = data[pos + 4];

                // Mode byte sets values 18, 19 and 20
                int left = 0, right = 0, both = 0;
                // Mode 0 gives right, 1 gives right and both, 2 gives both, 3 gives left, and 4
                // gives left and both. Any other byte leaves all three at 0. For example, 4
                // publishes 18=1, 19=0, 20=1.
                switch (light & 0xFF) {
                    case 0:
                        right = 1;
                        break;
                    case 1:
                        right = 1;
                        both = 1;
                        break;
                    case 2:
                        both = 1;
                        break;
                    case 3:
                        left = 1;
                        break;
                    case 4:
                        left = 1;
                        both = 1;
                        break;
                }

                CanbusUtil.updateInt(18, left);
                CanbusUtil.updateInt(19, right);
                CanbusUtil.updateInt(20, both);

                light = data[pos + 5];
                light &= 0xFF;
                // Raw 0 publishes -2 and raw 30 publishes -3. Any other byte, such as 15, is
                // published as it is.
                switch (light & 0xFF) {
                    case 0:
                        CanbusUtil.updateInt(27, -2);
                        break;
                    case 30:
                        CanbusUtil.updateInt(27, -3);
                        break;
                    default:
                        CanbusUtil.updateInt(27, light);
                        break;
                }
            }
            break;
            case 0x3a: {
                int flags = data[pos + 2];
                // reverseFlag swaps bits 5 and 4 between ids 1 and 2. Bits 3, 2, 1 and 0 go to ids
                // 3, 4, 5 and 0 in both cases.
                if (CarConfig.reverseFlag == 0) {
                    CanbusUtil.updateInt(1, (flags >> 5) & 1);
                    CanbusUtil.updateInt(2, (flags >> 4) & 1);
                } else {
                    CanbusUtil.updateInt(1, (flags >> 4) & 1);
                    CanbusUtil.updateInt(2, (flags >> 5) & 1);
                }
                CanbusUtil.updateInt(4, (flags >> 2) & 1);
                CanbusUtil.updateInt(3, (flags >> 3) & 1);
                CanbusUtil.updateInt(5, (flags >> 1) & 1);
                CanbusUtil.updateInt(0, (flags >> 0) & 1);
            }
            break;
            case 0x40: {
                // Ids 98 and 99 are the highest written, and they fall inside the 0 to 99 range
                // accepted by registerCallbackWithMask.
                CanbusUtil.updateInt(98, data[pos + 2] & 0xFF);
                CanbusUtil.updateInt(99, data[pos + 3] & 0xFF);
            }
            break;

            case 0x3c: {
                int light = data[pos + 2];
                // Passes bits 6 and 5 of pos+2, with 0 as the third argument. Unlike
                // CanbusLightHandler, there is no property check, and only the Ext routine is
                // used.
                ControlHub.CommandPackets.updateSideLightsExt((light >> 6) & 1, (light >> 5) & 1, 0);
            }
            break;
            case (byte) 0xFF:
                // The text is len-2 bytes from pos+2 in the default charset. A len below 2 makes
                // the constructor throw.
                CanbusUtil.updateVersion(new String(data, pos + 2, len - 2));
                break;
        }
    }

    @Override
    public void registerCallbackWithMask(CanbusMessages.Request request, int dataId, int mask) {
        // Ids outside 0 to 99 get no reply.
        if (dataId >= 0 && dataId < 100)
            AudioControl.ModuleCallbackList.sendInts(request, dataId, CarConfig.values[dataId]);
    }

    @Override
    public void onRelease() {
        DispatchServer.EventBus.removeObserver(ControlHub.CommandPackets.stateCollectTask);
        // Cancels any pending repeatTask on the shared key handler.
        ControlHub.CanbusKeys.remove(ControlHub.CommandPackets.repeatTask);
    }

    @Override
    public CanbusMessages.ModuleData queryState(int what, int[] iArgs, float[] fArgs, String[] sArgs) {
        return null;
    }

}
