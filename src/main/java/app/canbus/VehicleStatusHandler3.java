/*
 * Decodes CAN frames by their second byte rather than the first. Type -24 tracks bit 7 of byte
 * offset+2 to switch the reverse view and also sends params 1 to 3. Type -16 sets the display
 * name. Type 17 carries a key event, the steering angle and a widget bit, and type 65 carries
 * eight radar distances. refreshTask mirrors DataMain.sHostBackcar into param 4 on every
 * NE_BACKCAR notification between onInit and onRelease. cmd writes values to the MCU through
 * ToolkitDev, and radar changes arm CanbusState.countdownTask, whose state is shared through
 * CanbusState's static fields.
 */
package app.canbus;

import module.canbus.analysis.Type1Xp1Data;
import module.main.HandlerMain;
import module.main.EventMain;
import module.main.ModuleMain;
import module.main.DataMain;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import app.canbus2.BusSender;
import app.canbus2.CanbusState;
import dev.ToolkitDev;
import util.ModuleCallbackList;

public class VehicleStatusHandler3 extends BaseModule {
    /**
     * Static, so it is shared by all instances and outlives any single handler; only a change in
     * the tracked bit triggers the camera or back-car switch.
     */
    public static int lastFlag = 0;
    /**
     * Column 0 is the code read from byte offset+4 of a type-17 frame, and column 1 is the key
     * passed to setKeyState; code 7 maps to -1.
     */
    public int[][] KeyCanKeyTable = {{1, 7}, {2, 8}, {3, 12}, {4, 13}, {5, 18}, {6, 26}, {7, -1}, {8, 3}, {9, 4}, {12, 2}, {13, 3}, {14, 4}, {15, 29}, {16, 6}};
    public int activeIndex = 255;
    /**
     * Unsigned code from byte offset+4 of the last type-17 frame.
     */
    public int currentValue = 255;
    /**
     * Mirrors whether DataMain.sHostBackcar is 1 into param 4.
     */
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            if (DataMain.sHostBackcar == 1) {
                CanbusFactory.sendParam(4, 1);
            } else {
                CanbusFactory.sendParam(4, 0);
            }
        }
    };

    @Override
    public void onInit() {
        settings.packageNames = null;
        settings.mode = 0;
        settings.pauseMode = 0;
        settings.resumeMode = 0;
        settings.quietMode = 0;
        settings.optionFlag = 0;
        settings.orientation = 0;
        settings.priority = 2;
        EventMain.NE_BACKCAR.addNotify(refreshTask, 1);
    }

    @Override
    public void onRelease() {
        EventMain.NE_BACKCAR.removeNotify(refreshTask);
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Accepts only 0..4, a narrower range than slotValues' use elsewhere, and ignores
        // everything else.
        if (updateCode >= 0 && updateCode < 5) {
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }

    @Override
    public ModuleObject get(int type, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void cmd(int flags, int[] ints, float[] floats, String[] strings) {
        // Flag 1003 sends the opposite of whether DataMain.sHostBackcar is 1. Other nonzero flags do
        // nothing. Flag 0 expects at least two ints, and no length check is made.
        if (flags != 0) {
            if (flags == 1003) {
                if (DataMain.sHostBackcar == 1) {
                    ToolkitDev.writeMcu(227, 2, -3, 1, 0);
                } else {
                    ToolkitDev.writeMcu(227, 2, -3, 1, 1);
                }
            }
            return;
        }
        ToolkitDev.writeMcu(227, 2, 253, ints[0], ints[1]);
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // The switch compares the signed byte at offset+1, so -24 is 0xE8 and -16 is 0xF0.
        switch (data[offset + 1]) {
            case -24:
                // Shifting the signed byte keeps bit 7 readable. For example, 0x80 is -128, and
                // -128 >> 7 is -1, so the mask gives 1. The state is switched only when that bit
                // differs from lastFlag.
                if (lastFlag != ((data[offset + 2] >> 7) & 1)) {
                    lastFlag = (data[offset + 2] >> 7) & 1;
                    // When isCamera360Enabled is true, option 131072 is turned on or off;
                    // otherwise the flag goes to setArmBackCar.
                    if (CanbusFactory.isCamera360Enabled()) {
                        if (lastFlag == 1) {
                            ModuleMain.getInstance().turnOptions(131072, true);
                        } else {
                            ModuleMain.getInstance().turnOptions(131072, false);
                        }
                    } else {
                        if (lastFlag == 1) {
                            CanbusFactory.setArmBackCar(1);
                        } else {
                            CanbusFactory.setArmBackCar(0);
                        }
                    }
                }
                // These params are sent on every type -24 frame, whether or not the flag changed.
                CanbusFactory.sendParam(1, (data[offset + 2] >> 1) & 1);
                CanbusFactory.sendParam(2, (data[offset + 2] >> 0) & 1);
                CanbusFactory.sendParam(3, data[offset + 3] & 255);
                break;
            case -16:
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                break;
            case 17:
                // The layout differs from the other handlers: the code is at offset+4 and the
                // action at offset+5. Action 1 reports the matched row with state 0, action 0
                // reports the held row with state 1, and any other action only updates the lookup.
                this.currentValue = data[offset + 4] & 255;
                int val6 = data[offset + 5] & 255;
                int foundIndex = 0;
                // find the table entry for the reported key code
                for (int i = 0; i < this.KeyCanKeyTable.length; i++) {
                    int entry = this.KeyCanKeyTable[i][0];
                    int code = this.currentValue;
                    if (code != entry) {
                        foundIndex = i + 1;
                    } else {
                        if (code != 0) {
                            this.activeIndex = i;
                        }
                        foundIndex = i;
                        break;
                    }
                }
                int keyAction = val6 & 255;

                if (keyAction == 1) {
                    if (foundIndex < this.KeyCanKeyTable.length) {
                        BusSender.setKeyState(this.KeyCanKeyTable[foundIndex][1], 0);
                    }
                } else if (keyAction == 0) {
                    keyAction = this.activeIndex;
                    if (keyAction < this.KeyCanKeyTable.length && keyAction != 255) {
                        BusSender.setKeyState(this.KeyCanKeyTable[keyAction][1], 1);
                    }
                    this.activeIndex = 255;
                }
                // Sent on every type-17 frame, whatever the key action. Byte offset+9 is passed in
                // the low position and offset+8 in the high one, with 540.
                CanbusFactory.sendSteerAngleSigned16(data[offset + 9] & 255, data[offset + 8] & 255, true, 540);
                // Bit 3 of byte offset+2 is dispatched with 3 under code 1049 to the widget slots.
                ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{3, (data[offset + 2] >> 3) & 1}, null, null);
                break;
            case 65:
                HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance59(data[offset + 2] & 255));
                HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance59(data[offset + 3] & 255));
                HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance59(data[offset + 4] & 255));
                HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance59(data[offset + 5] & 255));
                int byte1 = data[offset + 6] & 255;
                int byte2 = data[offset + 7] & 255;
                int byte3 = data[offset + 8] & 255;
                int byte4 = data[offset + 9] & 255;

                // When all four front bytes are 255, the radar display is turned off. Otherwise, a
                // change in any front value while sHostBackcar is 0 turns it on, sets radarnum to
                // 4 and schedules the countdown. While sHostBackcar is 1, no radar call is made.
                if (byte1 == 255 && byte2 == 255 && byte3 == 255 && byte4 == 255) {
                    HandlerMain.radar(0);
                } else if ((CanbusState.RadarFl != byte1 || CanbusState.RadarFml != byte2 || CanbusState.RadarFmr != byte3 || CanbusState.RadarFr != byte4) && DataMain.sHostBackcar == 0) {
                    HandlerMain.radar(1);
                    CanbusState.radarnum = 4;
                    BusSender.schedule(CanbusState.countdownTask);
                }
                // Stored after the comparison, so the next frame compares against this one; this
                // includes the all-255 case.
                CanbusState.RadarFl = byte1;
                CanbusState.RadarFml = byte2;
                CanbusState.RadarFmr = byte3;
                CanbusState.RadarFr = byte4;
                // Front distances are sent on every type-65 frame, including when all four bytes
                // are 255.
                HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance59(data[offset + 6] & 255));
                HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance59(data[offset + 7] & 255));
                HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance59(data[offset + 8] & 255));
                HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance59(data[offset + 9] & 255));
                break;
        }
    }
}
