/*
 * Decodes incoming CAN frames by their command byte into panel, indicator, light, gauge and key
 * events, and drives a timed ACC report back to the MCU. parseFrame reads fixed offsets from pos,
 * with pos+2 as the first payload byte, and publishes results through CanbusUtil ids within 0 to
 * 21, which registerCallbackWithMask later replays to a requester. The indicator path shares its
 * last-seen values and display countdown with other handlers through ControlHub.CommandPackets.
 * onInit subscribes startTask and resetTask to five channels, and onRelease must undo the same
 * subscriptions and drop any pending tickTask.
 */
package app.canbus;

import android.os.SystemProperties;
import app.canbus2.ControlHub;
import app.event.EventHub;
import app.ipc.CanbusMessages;
import app.protocol.CanSender;
import app.settings.AppContext2;
import app.settings.DispatchServer;
import app.util.AudioControl;

public class CanbusLightHandler extends BaseModule {
    /**
     * Last reported level from a type 2 frame, stored unsigned, so a byte of 0x81 becomes 129
     * rather than -127.
     */
    public int state = 0;
    // Rows of {reported level, key code}
    public int[][] levelTable = {{1, 7}, {2, 8}, {3, 4}, {4, 3}, {5, 2}, {6, 12}, {7, 18}, {8, 18}, {9, 26}, {10, 34},
            {11, 35}, {13, 29}, {25, 13}, {27, 5}};
    /**
     * Row of the last matched level, set to 0xff after a release. It starts at 0, so a release
     * arriving before any matched press sends row 0's key 7.
     */
    public int levelIndex;

    /**
     * Sends the mode frame whenever any of the four channels subscribed in onInit fires. The same
     * instance is added and removed, so onRelease can find it.
     */
    public Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            ControlHub.CommandPackets.sendModeFrame();
        }
    };

    @Override
    public void onInit() {
        settings.packageNames = new String[]{"com.valdetra.canbus"};
        settings.modeA = 1;
        settings.modeB = 0;
        settings.modeC = 0;
        settings.modeD = 0;
        settings.valueB = 0;
        settings.valueC = 0;
        settings.valueD = 0;
        settings.valueO = 0;
        settings.valueH = 0;
        settings.valueQ = 0;

        // Each observer is added with argument 1. onRelease removes these same Runnable instances,
        // so replacing one of these fields after init would leave the old one subscribed.
        DispatchServer.EventBus.addObserver(startTask, 1);
        EventHub.channelA.addObserver(resetTask, 1);
        EventHub.channelE.addObserver(resetTask, 1);
        DispatchServer.channelS.addObserver(resetTask, 1);
        DispatchServer.channelA.addObserver(resetTask, 1);
    }

    @Override
    public void sendValues(int what, int[] iArgs, float[] fArgs, String[] sArgs) {

    }

    @Override
    public void parseFrame(byte[] data, int pos, int len) {
        // Switches on the command byte. The byte at pos+1 is not read here, and the payload starts
        // at pos+2. Unknown commands have no effect.
        switch (data[pos]) {
            case 0x04:
            {
                // mapValue converts each unsigned byte before it reaches the panel. Bytes pos+2 to
                // pos+5 feed panel values 1 to 4 in order.
                AppContext2.MainControl.setPanelValue1(ControlHub.CommandPackets.mapValue(data[pos + 2] & 0xFF));
                AppContext2.MainControl.setPanelValue2(ControlHub.CommandPackets.mapValue(data[pos + 3] & 0xFF));
                AppContext2.MainControl.setPanelValue3(ControlHub.CommandPackets.mapValue(data[pos + 4] & 0xFF));
                AppContext2.MainControl.setPanelValue4(ControlHub.CommandPackets.mapValue(data[pos + 5] & 0xFF));
                break;
            }

            case 0x05:
            {
                int light = data[pos + 2] & 0xFF;
                int antiLock = data[pos + 3] & 0xFF;
                int dsc = data[pos + 4] & 0xFF;
                int epb = data[pos + 5] & 0xFF;
                // All four zero hides the indicator. Otherwise it is shown, with a countdown of 4
                // for indicatorTask, only when some value differs from the previous frame and
                // indicatorLock is 0. Repeating the same nonzero frame therefore does not show it
                // again.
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
                // Stored even when the display is locked or hidden, so a change that arrives
                // during the lock is not shown once the lock clears. LightProtocolHandler's 0x23
                // case writes the same fields.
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

            case 0x35: {
                // The system property picks one of two side-light routines. Both receive bit 5,
                // then bit 4, of pos+2, with 0 as the third argument. A missing property reads as
                // 0.
                if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                    ControlHub.CommandPackets.updateSideLightsAlt((data[pos + 2] >> 5) & 1, (data[pos + 2] >> 4) & 1, 0);
                } else {
                    ControlHub.CommandPackets.updateSideLights((data[pos + 2] >> 5) & 1, (data[pos + 2] >> 4) & 1, 0);
                }
                // Big-endian 16-bit value from pos+4 and pos+5, so 0x01, 0x2C gives 300. rpm is
                // 24-bit big-endian from pos+9 to pos+11, so 0x00, 0x0B, 0xB8 gives 3000.
                int value = ((data[pos + 4] & 0xFF) << 8) | (data[pos + 5] & 0xFF);
                int rpm = ((data[pos + 9] & 0xFF) << 16) | ((data[pos + 10] & 0xFF) << 8) | (data[pos + 11] & 0xFF);
                // The shift sign-extends a negative byte, but the & 1 still yields exactly bit 7.
                int km = ((data[pos + 12] >> 7) & 1);
                CanbusUtil.updateInt(7, value);
                CanbusUtil.updateInt(8, rpm);
                CanbusUtil.updateInt(9, km);
            }
            break;

            case 0x37:
            {
                CanbusUtil.updateInt(10, data[pos + 2] & 0xFF);
                CanbusUtil.updateInt(11, data[pos + 3] & 0xFF);
                CanbusUtil.updateInt(12, data[pos + 4] & 0xFF);
                // Masking with 0xFF00 after the shift drops the sign extension of a negative high
                // byte. For example, 0xFF, 0x10 gives 0xFF10 (65296), not a negative number.
                CanbusUtil.updateInt(13, ((data[pos + 5] << 8) & 0xFF00) | (data[pos + 6] & 0xFF));
                CanbusUtil.updateInt(14, ((data[pos + 7] << 8) & 0xFF00) | (data[pos + 8] & 0xFF));
                CanbusUtil.updateInt(15, data[pos + 9] & 0xFF);
                CanbusUtil.updateInt(16, data[pos + 10] & 0xFF);
                CanbusUtil.updateInt(17, data[pos + 11] & 0xFF);
                CanbusUtil.updateInt(18, ((data[pos + 12] << 8) & 0xFF00) | (data[pos + 13] & 0xFF));
                CanbusUtil.updateInts(19, new int[]{((data[pos + 14] << 8) & 0xFF00) | (data[pos + 15] & 0xFF)});
                CanbusUtil.updateInts(20, new int[]{(data[pos + 16] >> 7) & 1});
                // Bits 6 and 5 of pos+16 as a value from 0 to 3. Bit 7 of the same byte went to id
                // 20 above.
                CanbusUtil.updateInt(21, ((data[pos + 16] >> 5) & 3));
            }
            break;
            case 0x6:
            {
                int flags = data[pos + 2];
                // reverseFlag swaps which of bits 7 and 6 reaches ids 1 and 2. Bits 5 to 2 map the
                // same way in both cases.
                if (CarConfig.reverseFlag == 0) {
                    CanbusUtil.updateInt(2, (flags >> 7) & 1);
                    CanbusUtil.updateInt(1, (flags >> 6) & 1);
                } else {
                    CanbusUtil.updateInt(2, (flags >> 6) & 1);
                    CanbusUtil.updateInt(1, (flags >> 7) & 1);
                }
                CanbusUtil.updateInt(4, (flags >> 5) & 1);
                CanbusUtil.updateInt(3, (flags >> 4) & 1);
                CanbusUtil.updateInt(5, (flags >> 3) & 1);
                CanbusUtil.updateInt(0, (flags >> 2) & 1);
            }
            break;
            case (byte) 0x0a:
            {
                // The third argument is 1 when bit 0 of pos+2 is clear and 0 when it is set. The
                // bytes at pos+3 and pos+4 are passed signed, with 0x1e0 (480) as the last
                // argument.
                CanbusUtil.updateSensorPairFlagged(data[pos + 3], data[pos + 4], (data[pos + 2] & 1) != 1 ? 1 : 0, 0x1e0);
                break;
            }
            case (byte) 0x7F:
            {
                // The text is the len-2 bytes after the two header bytes, decoded with the
                // platform default charset. A len below 2 makes the String constructor throw.
                CanbusUtil.updateVersion(new String(data, pos + 2, len - 2));
            }
            break;
            case 2:
            {
                // Example: level 9 matches row 8, so event 1 sends key 26 with 0. A later event 0
                // sends key 26 with 1 and sets levelIndex to 0xff. Levels 7 and 8 both map to key
                // 18.
                int levelValue = data[pos + 2];
                int state = data[pos + 3];
                this.state = levelValue & 0xFF;
                // Find the table row for the reported level
                int index = 0;
                // A level missing from the table, such as 12, leaves index equal to the table
                // length. That skips the press and keeps the previous levelIndex.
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
                    if (levelIndex < levelTable.length && levelIndex != 0xff){
                        ControlHub.CanbusKeys.sendKey(levelTable[levelIndex][1], 1);
                    }
                    // Set even when nothing was sent, so a second release in a row sends no key.
                    levelIndex = 0xff;
                }
            }
            break;
        }
    }

    @Override
    public void onRelease() {

        DispatchServer.EventBus.removeObserver(startTask);
        // Removes tickTask in case startTask posted it and its countdown has not run out.
        ControlHub.CanbusKeys.remove(tickTask);
        EventHub.channelA.removeObserver(resetTask);
        EventHub.channelE.removeObserver(resetTask);
        DispatchServer.channelS.removeObserver(resetTask);
        DispatchServer.channelA.removeObserver(resetTask);
    }

    @Override
    public void registerCallbackWithMask(CanbusMessages.Request request, int dataId, int mask) {
        // Ids outside 0 to 21 get no reply. The range covers every id this parser writes.
        if (dataId >= 0 && dataId < 22)
            AudioControl.ModuleCallbackList.sendInts(request, dataId, CarConfig.values[dataId]);
    }

    @Override
    public CanbusMessages.ModuleData queryState(int what, int[] iArgs, float[] fArgs, String[] sArgs) {
        return null;
    }


    /**
     * Posts tickTask and then sets countdown back to 5, so each EventBus notification restarts the
     * sequence.
     */
    public Runnable startTask = new Runnable() {
        @Override
        public void run() {
            ControlHub.CanbusKeys.post(tickTask);
            countdown = 5;
        }
    };

    public int countdown = 0;
    // Repeats the ACC state frame until the countdown runs out
    public Runnable tickTask = new Runnable() {

        @Override
        public void run() {
            // Starting from 5, the pre-decrement lets four runs send (countdown 4, 3, 2 and 1).
            // The fifth run removes the task and restores 5 for the next start.
            if (--countdown > 0) {
                // Reports accOn with command 129. Only when accOn is 1 do two more frames follow,
                // with command 255 and payloads 53 and 55.
                CanSender.SerialDeviceSetup.sendMcuData(227, 129, 1, AppContext2.DataState.accOn);
                if (AppContext2.DataState.accOn == 1) {
                    CanSender.SerialDeviceSetup.sendMcuData(227, 255, 1, 53);
                    CanSender.SerialDeviceSetup.sendMcuData(227, 255, 1, 55);
                }
            } else {
                ControlHub.CanbusKeys.remove(tickTask);
                countdown = 5;
            }
        }
    };

}
