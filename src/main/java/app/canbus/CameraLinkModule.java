/*
 * Decodes incoming frames with command byte 125 and turns them into light-timer updates, a scaled
 * value broadcast, a steering-angle report, a raw parameter or key events driven by a
 * mode/condition pair. Mode codes are looked up in mappingTable to find a key, and activeIndex
 * remembers the last pressed row so a later release can send the matching key-up. Modes 22 and 24
 * launch an app or drive the camera/back-car path instead of a key. The two Runnables form a
 * countdown: delayedApplyTask posts countdownTask and sets countdown to 5, and countdownTask sends
 * a command on each run until the counter runs out.
 */
package app.canbus;

import android.os.SystemProperties;

import appcontext.SourceState;
import bus.BusBuffer;
import bus.CanResult;
import cancommands.BusSender;
import cancommands.CanbusState;
import app.input.KeyDispatcher2;
import messagesender.CommandSender;
import servicehub.AppUtils;
import servicehub.CanProtocol;

public class CameraLinkModule extends BaseModule {
    /**
     * Column 0 is the mode code from the frame and column 1 the key code passed to
     * BusSender.setKey; several modes share a key (13, 15 and 51 all give 18), and the -1 rows
     * belong to modes 22 and 24, which take their own branches instead of a key press.
     */
    public int[][] mappingTable = {{1, 0}, {2, 5}, {3, 21}, {4, 2}, {5, 1}, {6, 25}, {7, 3}, {8, 4}, {9, 7}, {10, 8}, {11, 29}, {12, 12}, {13, 18}, {14, 53}, {15, 18}, {16, 26}, {17, 13}, {18, 54}, {19, 6}, {20, 5}, {21, 62}, {22, -1}, {23, 63}, {24, -1}, {25, 55}, {26, 16}, {27, 54}, {28, 38}, {51, 18}};
    public int currentMode = 0;
    /**
     * Row of the last pressed mode, or 255 once released; it starts at 0, so a release arriving
     * before any press sends key-up for row 0 (key 0).
     */
    public int activeIndex;
    /**
     * Ticks left for countdownTask, set back to 5 both when the countdown starts and when it
     * expires.
     */
    public int countdown = 0;
    public Runnable delayedApplyTask = new Runnable() {
        @Override
        public void run() {
            BusSender.post(CameraLinkModule.this.countdownTask);
            CameraLinkModule.this.countdown = 5;
        }
    };
    /**
     * Decrements before testing, so from 5 it sends the command on four runs (counter 4, 3, 2, 1),
     * and on the fifth it removes its pending callback and resets the counter to 5.
     */
    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            CameraLinkModule cameraLinkModule = CameraLinkModule.this;
            cameraLinkModule.countdown--;
            if (CameraLinkModule.this.countdown <= 0) {
                BusSender.removeCallback(CameraLinkModule.this.countdownTask);
                CameraLinkModule.this.countdown = 5;
            } else {
                CommandSender.send(227, 129, 1, SourceState.sourceLevel);
            }
        }
    };

    @Override
    public void onInit() {
        // Clears the package list and all six enable flags, so this module claims no packages.
        this.settings.packages = null;
        this.settings.enabledA = 0;
        this.settings.enabledB = 0;
        this.settings.enabledC = 0;
        this.settings.enabledD = 0;
        this.settings.enabledE = 0;
        this.settings.enabledF = 0;
    }

    @Override
    public void parseFrame(byte[] data, int offset, int buffer_size) {
        int cmd = data[offset] & 255;
        switch (cmd) {
            case 125:
                // Byte offset+2 selects the sub-command; byte offset+1 is not read.
                switch (data[offset + 2] & 255) {
                    case 1:
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                            // Bits 3 and 4 of byte offset+3 are two light states; the system
                            // property only chooses whether they go to updateLightTimers or
                            // applyLightStates.
                            CanbusState.updateLightTimers((data[offset + 3] >> 3) & 1, (data[offset + 3] >> 4) & 1, 0);
                            return;
                        } else {
                            CanbusState.applyLightStates((data[offset + 3] >> 3) & 1, (data[offset + 3] >> 4) & 1, 0);
                            return;
                        }
                    case 3:
                        // Little-endian 16-bit value (low byte at offset+3) divided by 100 with
                        // truncation, e.g. bytes 0x10, 0x27 give 10000 and then 100, sent both as
                        // parameter 1031 and to the widget slots under 1049 with a leading 1.
                        int w_data3 = (data[offset + 3] & 255) | ((data[offset + 4] << 8) & 65280);
                        w_data3 = w_data3 / 100;
                        CanbusFactory.sendParam(1031, w_data3);
                        CanProtocol.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{1, w_data3}, null, null);
                        return;
                    case 8:
                        CanbusFactory.sendSteerAngleSigned16(data[offset + 3], data[offset + 4], true, 540);
                        return;
                    case 10:
                        // Same little-endian assembly as sub-command 3 but not scaled, and sent as
                        // a one-element array.
                        int w_data10 = (data[offset + 3] & 255) | ((data[offset + 4] << 8) & 65280);
                        CanbusFactory.sendParam(1032, new int[]{w_data10});
                        return;
                    case 128:
                        int curMode = data[offset + 3] & 255;
                        int condition = data[offset + 4] & 255;
                        this.currentMode = curMode & 255;
                        int[][] table = this.mappingTable;
                        int i = 0;
                        // Linear search; if no row matches, i ends at table.length, which the
                        // default branch checks before pressing, and activeIndex only moves on a
                        // match with a nonzero mode.
                        while (i < table.length) {
                            if (this.currentMode == table[i][0]) {
                                if (this.currentMode != 0) {
                                    this.activeIndex = i;
                                }
                                break;
                            }
                            i++;
                        }
                        switch (this.currentMode) {
                            case 22:
                                if ((condition & 255) == 1) {
                                    // With condition 1 the app named by the string is launched
                                    // only if it is not already in the foreground; other
                                    // conditions do nothing.
                                    if (!AppUtils.isTopPackage("com.valdetra.carlink")) {
                                        AppUtils.launchPackage("com.valdetra.carlink");
                                        return;
                                    }
                                    return;
                                }
                                return;
                            case 24:
                                if ((condition & 255) == 1) {
                                    // With the 360 camera enabled, key 591 is dispatched unless
                                    // that camera app is already on top or its show property is
                                    // set; otherwise the back-car flag is set to 1 only when
                                    // activeSource is 0.
                                    if (CanbusFactory.isCamera360Enabled()) {
                                        if (!AppUtils.isTopPackage("com.valdetra.fourcamera2") && !SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false)) {
                                            KeyDispatcher2.getInstance().dispatch(591);
                                            return;
                                        }
                                        return;
                                    } else if (SourceState.activeSource == 0) {
                                        CanbusFactory.setArmBackCar(1);
                                        return;
                                    } else {
                                        CanbusFactory.setArmBackCar(0);
                                        return;
                                    }
                                }
                                return;
                            default:
                                // A nonzero condition presses the matched key (second argument 0);
                                // zero releases the remembered row (argument 1) and then sets
                                // activeIndex to 255, so a repeated release sends nothing.
                                if ((condition & 255) != 0) {
                                    if (i < table.length) {
                                        BusSender.setKey(table[i][1], 0);
                                        return;
                                    }
                                    return;
                                }
                                if (this.activeIndex < table.length && this.activeIndex != 255) {
                                    BusSender.setKey(table[this.activeIndex][1], 1);
                                }
                                this.activeIndex = 255;
                                return;
                        }
                    default:
                        return;
                }
            default:
                return;
        }
    }

    @Override
    public CanResult queryState(int code, int[] ints, float[] floats, String[] strings) {
        // Returns no state for any code; the other overrides below do nothing.
        return null;
    }

    @Override
    public void sendValues(int code, int[] ints, float[] floats, String[] strings) {

    }

    @Override
    public void onRelease() {

    }

    @Override
    public void registerCallbackWithMask(BusBuffer request, int f, int mask) {

    }
}
