/*
 * Decodes CAN frames for one car model into shared car-info slots, radar levels, key events,
 * alerts and an SOS screen, and sends MCU commands for heading and caller requests. parseFrame
 * branches on the command byte at frame[offset] and reads its payload from offset+2 onward. onInit
 * registers refreshTask, headingTask and the ACC-on task with event sources, and onRelease removes
 * the same set. Fields lastState, matchedIndex and sosActive carry state from one frame to the
 * next. cmd and headingTask both send through ToolkitDev.writeMcu.
 */
package app.canbus;

import android.content.Intent;
import android.os.SystemProperties;

import app.App;
import module.radio.EventRadio;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import util.ModuleCallbackList;
import util.EventUtil;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import dev.ToolkitDev;
import module.main.DataMain;
import module.main.HandlerMain;
import module.main.EventMain;
import module.canbus.analysis.Type1Xp1Data;
import module.sound.DataSound;

public class XiandaiCarInfo extends BaseModule {

    // Pairs of CAN key code and the key code sent to the system.
    public int[][] mappingTable = {
            {1, 7}, {2, 8}, {3, 4}, {4, 3}, {5, 58},
            {6, 12}, {7, 2}, {8, 13}, {9, 18}, {10, 26},
            {21, 6}, {22, 29}
    };

    /**
     * Posted once from onInit and run again on each radio frequency, app id, play time and play
     * track event; every run sends one CommandPackets info frame.
     */
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            CommandPackets.sendInfoFrame();
        }
    };
    /**
     * Last SOS state byte from a -107 frame; starting at 0 means a first frame reporting 0 causes
     * no action.
     */
    public int lastState = 0;
    private float heading = 0.0f;
    public int statusCode = 0;
    /**
     * Starts at 255, which matches no sector value, so the first headingTask run always sends.
     */
    private int lastSentValue = 255;
    private int currentValue = 255;
    /**
     * Row of mappingTable for the key pressed most recently, kept until its release frame; 255
     * means no pressed key.
     */
    public int matchedIndex = 255;
    // Maps the heading to one of eight 45-degree sectors and sends it when it changes.
    public Runnable headingTask = new Runnable() {
        @Override
        public void run() {
        // Each sector value is its index times 8. For example, heading 100 falls in 67.5 to 112.5
        // and gives 16. A heading of exactly 22.5 gives 0, and 67.5 gives 16.
        heading = DataMain.sGpsAngle;
        if ((heading <= 22.5 && heading >= 0.0f) ||
                (heading >= 337.5 && heading <= 360.0f)) {
            currentValue = 0;
        } else if (heading > 22.5 && heading < 67.5) {
            currentValue = 8;
        } else if (heading >= 67.5 && heading <= 112.5) {
            currentValue = 16;
        } else if (heading > 112.5 && heading < 157.5) {
            currentValue = 24;
        } else if (heading >= 157.5 && heading <= 202.5) {
            currentValue = 32;
        } else if (heading > 202.5 && heading < 247.5) {
            currentValue = 40;
        } else if (heading >= 247.5 && heading <= 292.5) {
            currentValue = 48;
        } else if (heading > 292.5 && heading < 337.5) {
            currentValue = 56;
        } else {
            currentValue = 0;
        }
        // Only a change of sector reaches the MCU, so repeated GPS events inside one sector send
        // nothing.
        if (currentValue != lastSentValue) {
            ToolkitDev.writeMcu(227, 201, 2, currentValue, 0);
            lastSentValue = currentValue;
        }
    }
};
/**
 * Set by a 125 frame with sub-code 8. While it is true, 41 frames show no alert. This class only
 * ever sets it to true.
 */
public boolean sosActive = false;

    @Override
    public void onInit() {
        ModuleConfig settings = this.settings;
        settings.packages = new String[]{"com.valdetra.canbus"};
        settings.enabled = 1;
        settings.active = 1;
        settings.visible = 1;
        settings.priority = 0;
        settings.delay = 0;
        // The ACC-on task, and CommandPackets.repeatTask, are removed again in onRelease.
        EventMain.NE_ACC_ON.addNotify(CommandPackets.repeatStartTask, 1);
        EventUtil.NE_GPS_ANGLE.addNotify(this.headingTask, 1);
        CanbusKeys.post(refreshTask);
        EventRadio.NE_RADIO_FREQ.addNotify(refreshTask, 1);
        EventMain.NE_APP_ID.addNotify(refreshTask, 1);
        EventMain.NE_PLAY_TIME.addNotify(refreshTask, 1);
        EventMain.NE_PLAY_TRACK.addNotify(refreshTask, 1);
    }

    @Override
    public void cmd(int what, int[] values, float[] floats, String[] strings) {
        // Cases 0 to 2 read values[0] and values[1], and case 3 reads values[0] to values[5]. Any
        // other code sends nothing.
        switch (what) {
            case 0:
                // In every case, the third argument equals the number of data values that follow
                // it. Here those values are values[0], values[1] and 0.
                ToolkitDev.writeMcu(227, -58, 3, values[0], values[1], 0);
                return;
            case 1:
                ToolkitDev.writeMcu(227, -112, 2, values[0], values[1]);
                return;
            case 2:
                ToolkitDev.writeMcu(227, -124, 2, values[0], values[1]);
                return;
            case 3:
                ToolkitDev.writeMcu(227, -118, 6, values[0], values[1], values[2], values[3], values[4], values[5]);
                return;
            default:
                return;
        }
    }

    @Override
    public ModuleObject get(int what, int[] values, float[] floats, String[] strings) {
        // No query is answered; every call returns null.
        return null;
    }

    @Override
    public void parseFrame(byte[] frame, int offset, int length) {
        // frame[offset] is a signed byte, so cases such as -107 match command bytes above 127.
        // frame[offset + 1] is not read by any case.
        switch (frame[offset]) {
            case -107: {
                int sosState = frame[offset + 2] & 255;
                // Only a change of state acts. A repeated state, or a state other than 0 or 1, is
                // stored at the end and does nothing else.
                if (lastState != sosState) {
                    if (sosState == 1) {
                        // When the SOS page is not already on top, the page is opened. Key 12 is
                        // then sent as a press and release, unless DataSound.sMuteSrc is 1.
                        if (!CarInfoHub.getTopActivity().equals("com.valdetra.carinfo.xp.xiandai.XiandaiSosPage")) {
                            launchSosPage();
                            if (DataSound.sMuteSrc != 1) {
                                CanbusKeys.sendKey(12, 0);
                                CanbusKeys.sendKey(12, 1);
                            }
                        }
                    } else if (sosState == 0 && CarInfoHub.getTopActivity().equals("com.valdetra.carinfo.xp.xiandai.XiandaiSosPage")) {
                        // The page is on top here. Key 6 is sent as a press and release, and key
                        // 12 follows when sMuteSrc is 1.
                        CanbusKeys.sendKey(6, 0);
                        CanbusKeys.sendKey(6, 1);
                        if (DataSound.sMuteSrc == 1) {
                            CanbusKeys.sendKey(12, 0);
                            CanbusKeys.sendKey(12, 1);
                        }
                    }
                    lastState = sosState;
                }
                return;
            }
            case 32: {
                byte key = frame[offset + 2];
                byte status = frame[offset + 3];
                statusCode = key & 255;
                // Linear search of the first column. If there is no match, i ends equal to the
                // table length. For example, key 21 stops at i = 10, and a press then sends code
                // 6.
                int i = 0;
                while (true) {
                    if (i < this.mappingTable.length) {
                        if (this.statusCode == this.mappingTable[i][0]) {
                            if (this.statusCode != 0) {
                                matchedIndex = i;
                            }
                            break;
                        } else {
                            i++;
                        }
                    } else {
                        break;
                    }
                }
                // Status 1 sends the mapped code with 0. Status 0 sends the code stored at
                // matchedIndex with 1, so a release frame carrying a different key byte still
                // releases the pressed key. Other status values do nothing.
                if ((status & 255) == 1) {
                    if (i < this.mappingTable.length) {
                        int[] iArr = this.mappingTable[i];
                        CanbusKeys.sendKey(iArr[1], 0);
                        return;
                    }
                    return;
                }
                if ((status & 255) == 0) {
                    if (matchedIndex < this.mappingTable.length && matchedIndex != 255) {
                        int[] iArr2 = this.mappingTable[matchedIndex];
                        CanbusKeys.sendKey(iArr2[1], 1);
                    }
                    this.matchedIndex = 255;
                }
                return;
            }
            case 33:
                // Each & 1 or & 15 mask removes the sign extension that comes from shifting a
                // signed byte.
                CarInfoHub.setValue(10, frame[offset + 2] >> 7 & 1);
                CarInfoHub.setValue(11, frame[offset + 2] >> 6 & 1);
                CarInfoHub.setValue(12, frame[offset + 2] >> 5 & 1);
                CarInfoHub.setValue(79, frame[offset + 2] >> 4 & 1);
                CarInfoHub.setValue(13, frame[offset + 2] >> 3 & 1);
                CarInfoHub.setValue(62, frame[offset + 2] >> 2 & 1);
                CarInfoHub.setValue(53, frame[offset + 2] >> 1 & 1);
                CarInfoHub.setValue(18, frame[offset + 3] >> 7 & 1);
                CarInfoHub.setValue(19, frame[offset + 3] >> 6 & 1);
                CarInfoHub.setValue(20, frame[offset + 3] >> 5 & 1);
                CarInfoHub.setValue(21, (frame[offset + 3] >> 0) & 15);
                CarInfoHub.setValue(65, frame[offset + 6] >> 7 & 1);
                CarInfoHub.setValue(16, frame[offset + 6] >> 6 & 1);
                CarInfoHub.setValue(37, frame[offset + 6] >> 0 & 1);
                CarInfoHub.setValue(29, (frame[offset + 7] >> 4) & 15);
                CarInfoHub.setValue(30, (frame[offset + 7] >> 0) & 15);
                int temp1 = frame[offset + 4] & 255;
                int temp2 = frame[offset + 5] & 255;
                // When this system property is true, bytes 4 and 5 swap places before they are
                // mapped to slots 27 and 28.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    temp1 = frame[offset + 5] & 255;
                    temp2 = frame[offset + 4] & 255;
                }
                // Byte 0 stores -2 and byte 255 stores -3. Bytes from 30 to 64 are stored as they
                // are, and any other byte stores -1. For example, 40 stores 40 and 20 stores -1.
                if (temp1 == 0) {
                    CarInfoHub.setValue(27, -2);
                } else if (temp1 == 255) {
                    CarInfoHub.setValue(27, -3);
                } else if (temp1 >= 30 && temp1 <= 64) {
                    CarInfoHub.setValue(27, temp1);
                } else {
                    CarInfoHub.setValue(27, -1);
                }
                if (temp2 == 0) {
                    CarInfoHub.setValue(28, -2);
                    return;
                } else if (temp2 == 255) {
                    CarInfoHub.setValue(28, -3);
                    return;
                } else if (temp2 >= 30 && temp2 <= 64) {
                    CarInfoHub.setValue(28, temp2);
                    return;
                } else {
                    CarInfoHub.setValue(28, -1);
                    return;
                }
            case 34:
                // Each of the four rear bytes passes through encodeTempSetting before it reaches
                // HandlerMain.
                HandlerMain.radarRl(CommandPackets.encodeTempSetting(frame[offset + 2] & 255));
                HandlerMain.radarRml(CommandPackets.encodeTempSetting(frame[offset + 3] & 255));
                HandlerMain.radarRmr(CommandPackets.encodeTempSetting(frame[offset + 4] & 255));
                HandlerMain.radarRr(CommandPackets.encodeTempSetting(frame[offset + 5] & 255));
                return;
            case 35:
                int leftLevel = frame[offset + 2] & 255;
                int rightLevel = frame[offset + 3] & 255;
                int frontLevel = frame[offset + 4] & 255;
                int rearLevel = frame[offset + 5] & 255;
                // All four bytes at zero switch the radar view off. Otherwise it is switched on
                // only when a level differs from the values stored on the previous frame.
                if ((leftLevel == 0) && (rightLevel == 0) && (frontLevel == 0) && (rearLevel == 0)) {
                    HandlerMain.radar(0);
                } else if (Type1Xp1Data.RadarFl != leftLevel || Type1Xp1Data.RadarFml != rightLevel || Type1Xp1Data.RadarFmr != frontLevel || Type1Xp1Data.RadarFr != rearLevel) {
                    // A change in any level restarts the countdown at 4, but only while
                    // DataMain.busy is 0.
                    if (DataMain.sHostBackcar == 0) {
                        HandlerMain.radar(1);
                        Type1Xp1Data.radarnum = 4;
                        CanbusKeys.post(Type1Xp1Data.CONTROL_CAR_RADAR);
                    }
                }
                // Stored after the comparison, so the next frame compares against this one.
                Type1Xp1Data.RadarFl = leftLevel;
                Type1Xp1Data.RadarFml = rightLevel;
                Type1Xp1Data.RadarFmr = frontLevel;
                Type1Xp1Data.RadarFr = rearLevel;
                HandlerMain.radarFl(CommandPackets.encodeTempSetting(frame[offset + 2] & 255));
                HandlerMain.radarFml(CommandPackets.encodeTempSetting(frame[offset + 3] & 255));
                HandlerMain.radarFmr(CommandPackets.encodeTempSetting(frame[offset + 4] & 255));
                HandlerMain.radarFr(CommandPackets.encodeTempSetting(frame[offset + 5] & 255));
                return;
            case 36:
                int val24 = frame[offset + 2] & 255;
                // reverseFlag decides whether bit 7 goes to slot 2 and bit 6 to slot 1, or the
                // other way round.
                if (CanBusState.reverseFlag == 0) {
                    CarInfoHub.setValue(2, (val24 >> 7) & 1);
                    CarInfoHub.setValue(1, (val24 >> 6) & 1);
                } else {
                    CarInfoHub.setValue(2, (val24 >> 6) & 1);
                    CarInfoHub.setValue(1, (val24 >> 7) & 1);
                }
                CarInfoHub.setValue(4, (val24 >> 5) & 1);
                CarInfoHub.setValue(3, (val24 >> 4) & 1);
                CarInfoHub.setValue(5, (val24 >> 3) & 1);
                CarInfoHub.setValue(0, (val24 >> 2) & 1);
                return;
            case 37:
                CarInfoHub.setValue(115, frame[offset + 2] >> 3 & 1);
                CarInfoHub.setValue(116, frame[offset + 2] >> 2 & 1);
                CarInfoHub.setValue(117, frame[offset + 2] >> 1 & 1);
                CarInfoHub.setValue(118, frame[offset + 2] >> 0 & 1);
                return;
            case 48:
                // Uses the bytes after the two header bytes, decoded with the platform default
                // charset. length must be at least 2.
                CarInfoHub.setDisplayName(new String(frame, offset + 2, length - 2));
                return;
            case 41: {
                int first = frame[offset + 2] & 255;
                int second = frame[offset + 3] & 255;
                if (!sosActive) {
                    // The alert receives the second byte first. No alert is shown once sosActive
                    // is set.
                    CarInfoHub.showAlert(second, first, true, 4864);
                }
                return;
            }
            case 49:
                CarInfoHub.setValue(107, frame[offset + 2] >> 1 & 1);
                CarInfoHub.setValue(108, frame[offset + 2] >> 0 & 1);
                CarInfoHub.setValue(109, frame[offset + 3] & 255);
                CarInfoHub.setValue(110, frame[offset + 4] & 255);
                CarInfoHub.setValue(111, frame[offset + 5] & 255);
                CarInfoHub.setValue(112, frame[offset + 6] & 255);
                CarInfoHub.setValue(113, frame[offset + 7] & 255);
                CarInfoHub.setValue(114, frame[offset + 8] & 255);
                return;
            case 64:
                // Bits 7 and 6 form a two-bit field for slot 99. Bit 5 goes to slot 100, and bits
                // 2 to 0 form a three-bit value for slot 103.
                int status = frame[offset + 2] >> 6 & 3;
                int state = frame[offset + 2] >> 5 & 1;
                CarInfoHub.setValue(99, status);
                CarInfoHub.setValue(100, state);
                CarInfoHub.setValue(101, frame[offset + 2] >> 4 & 1);
                CarInfoHub.setValue(102, frame[offset + 2] >> 3 & 1);
                CarInfoHub.setValue(103, (frame[offset + 2] >> 0) & 7);
                CarInfoHub.setValue(104, frame[offset + 3] >> 6 & 3);
                CarInfoHub.setValue(105, frame[offset + 3] >> 4 & 3);
                CarInfoHub.setValue(106, frame[offset + 3] >> 0 & 1);
                return;
            case 125:
                int micCode = frame[offset + 2] & 255;
                switch (micCode) {
                    case 1:
                        // This property chooses which Type1Xp1Data method receives bits 3 and 4 of
                        // byte 3; both calls pass 0 as the third value.
                        int direction = SystemProperties.getInt("persist.fyt.leftrightlighttype", 0);
                        if (direction == 0) {
                            int num3 = frame[offset + 3] >> 3;
                            int num4 = frame[offset + 3] >> 4;
                            Type1Xp1Data.CanbusRightAndLeft360View(num3 & 1, num4 & 1, 0);
                            return;
                        }
                        int numm3 = frame[offset + 3] >> 3;
                        int numm4 = frame[offset + 3] >> 4;
                        Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(numm3 & 1, numm4 & 1, 0);
                        return;

                    case 3:
                        int high3 = frame[offset + 4] << 8;
                        int low3 = frame[offset + 3] & 255;
                        // Byte 4 is the high byte and byte 3 the low byte. The 65280 mask keeps
                        // only the high byte's bits after sign extension. For example, bytes 16
                        // and 39 give 39 * 256 + 16 = 10000, and integer division by 100 gives
                        // 100.
                        int angle = (high3 & 65280 | low3) / 100;
                        CarInfoHub.setValue(1031, angle);
                        // The angle is also pushed to CanBusState.widgetSlots under code 1049 as
                        // the pair {1, angle}.
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{1, angle}, null, null);
                        return;
                    case 8:
                        // These bytes are passed without masking, so values above 127 arrive
                        // negative.
                        CarInfoHub.showAlert(frame[offset + 3], frame[offset + 4], true, 540);
                        sosActive = true;
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    @Override
    public void onRelease() {
        // Undoes each registration made in onInit, and also removes CommandPackets.repeatTask.
        EventMain.NE_ACC_ON.removeNotify(CommandPackets.repeatStartTask);
        CanbusKeys.removeTask(CommandPackets.repeatTask);
        EventUtil.NE_GPS_ANGLE.removeNotify(this.headingTask);
        CanbusKeys.cancel(refreshTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(refreshTask);
        EventMain.NE_APP_ID.removeNotify(refreshTask);
        EventMain.NE_PLAY_TIME.removeNotify(refreshTask);
        EventMain.NE_PLAY_TRACK.removeNotify(refreshTask);
    }

    @Override
    public void register(IModuleCallback request, int updateCode, int update) {
        // Only codes 0 to 118 are answered, with the value from CanBusState.slotValues; any other
        // code sends no update.
        if (updateCode >= 0 && updateCode < 119) {
            ModuleCallbackList.update(request, updateCode, CanBusState.slotValues[updateCode]);
        }
    }

    /**
     * Checks the top activity itself, so it opens the SOS page at most once while that page is
     * showing. The activity is started from the application context.
     */
    public final void launchSosPage() {
        try {
            if (!CarInfoHub.getTopActivity().equals("com.valdetra.carinfo.xp.xiandai.XiandaiSosPage")) {
                Intent intent = new Intent();
                intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.xp.xiandai.XiandaiSosPage");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.setFlags(268435456);
                App.getInstance().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
