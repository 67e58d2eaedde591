/*
 * Decodes car frames, selected by their first byte, into parameter updates, radar readings, key
 * events and reverse or camera state, and writes settings, the clock and a source flag to the MCU
 * under header 0xe3. onInit must run before frames arrive: it sets the settings flags, queues
 * timeSyncTask and hooks sourceStateTask and CommandPackets.repeatStartTask to the reverse and ACC
 * events, and onRelease removes each again. parseFrame keeps state between calls: lastKeyIndex
 * pairs a press with its release, lastFlag turns frame 0x32 into edge events, and the
 * CommandPackets radar fields let frame 0x23 alarm only on change.
 */
package module.canbus;
import app.canbus2.CommandPackets;
import module.canbus.analysis.Type1Xp1Data;
import app.canbus.CanCommands;
import module.bt.DataBt;
import dev.ToolkitDev;
import app.canbus2.BusSender;
import app.canbus.BaseModule;
import app.canbus.CanbusFactory;

import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;

import util.ModuleCallbackList;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import android.os.SystemProperties;
import android.text.format.Time;
import util.JumpPage;
import app.DataApp;

/**
 * Decodes frames from the car's CAN bus into parameters for the system and sends settings, clock
 * and source state back to the car.
 */
public class CAR_0454_OD_Raeton_All extends BaseModule {
    /**
     * Queued by onInit through CanbusFactory.addToQueueJ and taken off that queue by onRelease, so
     * it only runs between the two.
     */
    public Runnable timeSyncTask = new Runnable() {
        @Override
        public void run() {
            // Sends the local hour, minute and second to the car.
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();
            // Command 200 with count 3. Throughout this class the third argument equals the number
            // of values that follow it.
            ToolkitDev.writeMcu(0xe3, 200, 3, t.hour, t.minute, t.second);
        }
    };
    /**
     * Bit 7 of the last 0x32 frame, used to act only on changes.
     */
    public int lastFlag = 0;
    /**
     * Hooked to NE_BACKCAR in onInit. It reads DataMain.sHostBackcar when it runs, so it reports
     * the state current at notify time.
     */
    public Runnable sourceStateTask = new Runnable() {
        @Override
        public void run() {
            // Source state 1 sends 1; every other state sends 0.
            if (DataMain.sHostBackcar == 1) {
                // 134 is also the highest id that register accepts.
                CanbusFactory.sendParam(134, 1);
            } else {
                CanbusFactory.sendParam(134, 0);
            }
        }
    };

    /**
     * Index of the currently pressed row in mappingTable; 255 means no key is held.
     */
    public int lastKeyIndex = 255;
    /**
     * Unsigned key code of the latest 0x20 frame. Every key frame overwrites it, press or release.
     */
    public int keyCode = 0;
    // Pairs of {car key code, key code sent to the system}
    public int[][] mappingTable = new int[][]{
            {1, 7},
            {2, 8},
            {3, 3},
            {4, 4},
            {5, 12},
            {6, 2},
            {7, 18},
            {8, 26},
            {10, 0},
            {20, 13},
            {21, 21},
            {22, 54},
            {23, 5},
            {24, 1},
            {25, 25},
            {26, 55},
    };

    @Override
    public void onInit() {
        // Registers the callbacks and queued task that onRelease removes again.
        settings.packageNames = new String[]{"com.valdetra.canbus"};
        settings.keyEnabled = 1;
        settings.airEnabled = 1;
        settings.doorEnabled = 0;
        settings.radarEnabled = 0;
        settings.infoEnabled = 1;
        // Both event hooks pass 1 as the second argument, and each has a matching removeNotify in
        // onRelease.
        EventMain.NE_ACC_ON.addNotify(CommandPackets.repeatStartTask, 1);
        CanbusFactory.addToQueueJ(timeSyncTask);
        EventMain.NE_BACKCAR.addNotify(sourceStateTask, 1);
    }

    @Override
    public void cmd(int paramId, int[] intVals, float[] floatVals, String[] strVals) {
        // The paramId selects the command byte. Ids 0 to 2 read two ints and id 3 reads one, so
        // intVals must be at least that long. Other ids send nothing.
        switch (paramId) {
            // For example cmd(0, {5, 1}, ...) writes header 0xe3, command 224, count 2, then 5 and
            // 1.
            case 0:
                ToolkitDev.writeMcu(0xe3, 224, 2, intVals[0], intVals[1]);
                break;
            case 1:
                ToolkitDev.writeMcu(0xe3, 136, 2, intVals[0], intVals[1]);
                break;
            case 2:
                ToolkitDev.writeMcu(0xe3, 133, 2, intVals[0], intVals[1]);
                break;
            case 3:
                // Only intVals[0] is read here, so a one-element array is enough for id 3.
                ToolkitDev.writeMcu(0xe3, 167, 1, intVals[0]);
                break;
        }
    }

    /**
     * No frame length is checked except in type 0xFF. The caller must pass a buffer that reaches
     * the highest byte each type reads, up to baseOffset + 9 for type 0x66.
     */
    @Override
    public void parseFrame(byte[] buffer, int baseOffset, int frameLen) {
        // Declared before the switch because all cases share one scope.
        float volume;
        // Byte 0 is the frame type and data starts at byte 2. The switch compares signed bytes, so
        // a type of 0x80 or above must be written as a negative case; 0xFF is written as -1.
        switch (buffer[baseOffset]) {
            case 0x16:
                // Little-endian 16-bit value in sixteenths, truncated to an int. For example,
                // bytes 0x40, 0x01 give 0x0140 = 320, and 320 / 16 = 20.
                volume = ((buffer[baseOffset + 2] & 0xFF) | ((buffer[baseOffset + 3] << 8) & 0xff00)) / 16.0f;
                // The cast truncates toward zero. For example 0x014F = 335 gives 20.9375, so 20 is
                // sent.
                CanbusFactory.sendParam(1031, (int) volume);
                break;
            case -1:
                // Takes the text from byte 2 to the end of the frame, decoded with the platform
                // default charset. frameLen must be at least 2.
                String str = new String(buffer, 0x02 + baseOffset, frameLen - 2);
                CanbusFactory.setDisplayName(str);
                break;
            // Front sensors. Each byte is read unsigned, so values run 0 to 255.
            case 0x23:
                int radarFl = (buffer[baseOffset + 2] & 255);
                int radarFml = buffer[baseOffset + 3] & 255;
                int radarFmr = (buffer[baseOffset + 4] & 255);
                int radarFr = buffer[baseOffset + 5] & 255;
                // All four bytes zero hides the alarm. The values are still stored below, so the
                // next non-zero frame counts as a change.
                if (radarFl == 0 && radarFml == 0 && radarFmr == 0 && radarFr == 0) {
                    HandlerMain.radar(0);
                } else if (CommandPackets.RadarFl != radarFl || CommandPackets.RadarFml != radarFml
                        || CommandPackets.RadarFmr != radarFmr || CommandPackets.RadarFr != radarFr) {
                    // The alarm is raised only while sHostBackcar is 0. When it is 1, a changed
                    // reading still updates the stored values and distances but shows no alarm.
                    if (DataMain.sHostBackcar == 0) {
                        HandlerMain.radar(1);
                        // Sets radarnum to 4 before posting countdownTask through BusSender. The
                        // Benz handler uses 5 on its own alarm path.
                        CommandPackets.radarnum = 4;
                        CanCommands.BusSender.post(CommandPackets.countdownTask);
                    }
                }
                // Stored on every 0x23 frame, whichever branch ran, so the next comparison is
                // always against the latest frame.
                CommandPackets.RadarFl = radarFl;
                CommandPackets.RadarFml = radarFml;
                CommandPackets.RadarFmr = radarFmr;
                CommandPackets.RadarFr = radarFr;

                // Each distance passes through encodeDirection. The raw byte is read again from
                // the buffer rather than taken from the locals.
                HandlerMain.radarFl(CommandPackets.encodeDirection(buffer[baseOffset + 2] & 255));
                HandlerMain.radarFml(CommandPackets.encodeDirection(buffer[baseOffset + 3] & 255));
                HandlerMain.radarFmr(CommandPackets.encodeDirection(buffer[baseOffset + 4] & 255));
                HandlerMain.radarFr(CommandPackets.encodeDirection(buffer[baseOffset + 5] & 255));
                break;
            case 0x29:
                // Passes the two raw angle bytes in this order, with the flag and limit the helper
                // expects.
                CanbusFactory.sendSteerAngleSigned16(buffer[baseOffset + 2] & 0xFF, buffer[baseOffset + 3] & 0xFF, false, 0x19c0);
                break;
            // Rear sensors get no alarm and no change tracking. They only update the four rear
            // distances.
            case 0x22:
                HandlerMain.radarRl(CommandPackets.encodeDirection(buffer[baseOffset + 2] & 255));
                HandlerMain.radarRml(CommandPackets.encodeDirection(buffer[baseOffset + 3] & 255));
                HandlerMain.radarRmr(CommandPackets.encodeDirection(buffer[baseOffset + 4] & 255));
                HandlerMain.radarRr(CommandPackets.encodeDirection(buffer[baseOffset + 5] & 255));
                break;
            // Byte 2 is a bit field: bit 7 goes to 14, bit 4 to 13, bit 3 to 11, bit 2 to 12, bit
            // 1 to 65 and bit 0 to 16. Bits 5 and 6 are not read.
            case 0x21:
                int s2 = (buffer[baseOffset + 2] >> 4) & 0x01;
                int s1 = (buffer[baseOffset + 2] >> 7) & 0x01;
                // Param 14 uses the array form sendParams with one element, while the rest use
                // sendParam.
                CanbusFactory.sendParams(14, new int[]{s1});
                CanbusFactory.sendParam(13, s2);
                CanbusFactory.sendParam(11, (buffer[baseOffset + 2] >> 3) & 0x01);
                CanbusFactory.sendParam(12, (buffer[baseOffset + 2] >> 2) & 0x01);
                CanbusFactory.sendParam(65, (buffer[baseOffset + 2] >> 1) & 0x01);
                CanbusFactory.sendParam(16, (buffer[baseOffset + 2] >> 0) & 0x01);
                // Byte 3 goes out unchanged as 0 to 255.
                CanbusFactory.sendParam(21, buffer[baseOffset + 3] & 0xFF);

                int c1 = 0;
                int c2 = 0;
                int c3 = 0;
                // Values 0 to 4 set one or two of the three flags. Any other value sends all three
                // as 0.
                switch (buffer[baseOffset + 4] & 255) {
                    case 0:
                        c2 = 1;
                        break;
                    // For example value 1 sets c2 and c3, so params 18, 19 and 20 receive 0, 1 and
                    // 1.
                    case 1:
                        c2 = 1;
                        c3 = 1;
                        break;
                    case 2:
                        c3 = 1;
                        break;
                    case 3:
                        c1 = 1;
                        break;
                    case 4:
                        c1 = 1;
                        c3 = 1;
                        break;
                }
                // All three are sent on every frame, including the all-zero case.
                CanbusFactory.sendParam(18, c1);
                CanbusFactory.sendParam(19, c2);
                CanbusFactory.sendParam(20, c3);

                // The property swaps which byte feeds 27 and which feeds 28. In both branches a
                // raw 0 is sent as -2, a raw 255 as -3, and anything else unchanged.
                if (!SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    // With the property unset, bytes 5 = 0 and 6 = 40 send 27 = -2 and 28 = 40.
                    if ((buffer[baseOffset + 5] & 255) == 0) {
                        CanbusFactory.sendParam(27, -2);
                    } else if ((buffer[baseOffset + 5] & 255) == 255) {
                        CanbusFactory.sendParam(27, -3);
                    } else {
                        CanbusFactory.sendParam(27, (buffer[baseOffset + 5] & 255));
                    }
                    if ((buffer[baseOffset + 6] & 255) == 0) {
                        CanbusFactory.sendParam(28, -2);
                    } else if ((buffer[baseOffset + 6] & 255) == 255) {
                        CanbusFactory.sendParam(28, -3);
                    } else {
                        CanbusFactory.sendParam(28, (buffer[baseOffset + 6] & 255));
                    }
                } else {
                    // With the property set, the same bytes 5 = 0 and 6 = 40 send 27 = 40 and 28 =
                    // -2.
                    if ((buffer[baseOffset + 6] & 255) == 0) {
                        CanbusFactory.sendParam(27, -2);
                    } else if ((buffer[baseOffset + 6] & 255) == 255) {
                        CanbusFactory.sendParam(27, -3);
                    } else {
                        CanbusFactory.sendParam(27, (buffer[baseOffset + 6] & 255));
                    }
                    if ((buffer[baseOffset + 5] & 255) == 0) {
                        CanbusFactory.sendParam(28, -2);
                    } else if ((buffer[baseOffset + 5] & 255) == 255) {
                        CanbusFactory.sendParam(28, -3);
                    } else {
                        CanbusFactory.sendParam(28, (buffer[baseOffset + 5] & 255));
                    }
                }

                break;
            // Byte 2 unsigned goes to param 131 without scaling.
            case 0x30:
                int humRelease = (buffer[baseOffset + 2] & 255);
                CanbusFactory.sendParam(131, humRelease);
                break;
            case 0x32:
                // Shifting the signed byte sign-extends it, but the & 1 still isolates bit 7
                // correctly for negative bytes.
                byte ss = buffer[baseOffset + 2];
                // Only this exact id drives setArmBackCar. Every other id takes the right-camera
                // path below. Both paths share lastFlag.
                if (DataCanbus.sCanbusId == 14418374) {
                    boolean flag = (ss >> 7 & 1) == 1;
                    // d is the same bit as flag, kept as an int to compare with lastFlag.
                    int d = ss >> 7 & 1;
                    // Acts only when bit 7 changes. lastFlag starts at 0, so a first frame with
                    // the bit clear does nothing.
                    if (lastFlag != d) {
                        lastFlag = ss >> 7 & 1;
                        if (flag) {
                            CanbusFactory.setArmBackCar(1);
                        } else {
                            CanbusFactory.setArmBackCar(0);
                        }
                    }
                } else {
                    boolean flag = (ss >> 7 & 1) == 1;
                    int d = ss >> 7 & 1;
                    if (lastFlag != d) {
                        lastFlag = ss >> 7 & 1;
                        if (flag) {
                            // On a set bit, the camera is enabled only if an app matching
                            // sAppRightCameraPrefix is not already on top, so repeated frames do
                            // not enable it again.
                            if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                CanbusFactory.enableRightCamera();
                            }
                        } else {
                            //退出倒车
                            if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                                CanbusFactory.refreshRightCamera();
                            }
                        }
                    }
                }
                break;
            case 0x20: {
                // Key event: byte 2 is the car key code, byte 3 is 1 on press and 0 on release
                byte keyByte = buffer[baseOffset + 2];
                byte stateByte = buffer[baseOffset + 3];
                // The & 0xff keeps codes 0x80 to 0xFF positive so they can match the table.
                keyCode = keyByte & 0xff;
                int index;
                // If no entry matches, index ends at mappingTable.length, which the press branch
                // below checks for.
                for (index = 0; index < mappingTable.length; index++) {
                    if (keyCode == mappingTable[index][0]) {
                        if (keyCode != 0) {
                            // The scan also runs for release frames. A release carrying a listed
                            // code points lastKeyIndex at that code, while an unlisted code such
                            // as 0 leaves the pressed index in place. Keys 3 and 4 set it here
                            // too, but their branches never reset it to 255.
                            lastKeyIndex = index;
                        }
                        break;
                    }
                }
                // Keys 3 and 4 send a full press and release on the frame's press and ignore its
                // release. The code they send depends on uiMode.
                if (keyCode == 3) {
                    if ((stateByte & 0xff) == 1) {
                        // sPhoneState values 3, 4 and 5 send key 26 instead of 3.
                        int uiMode = DataBt.sPhoneState;
                        if (uiMode != 3 && uiMode != 4 && uiMode != 5) {
                            // Down (0) and up (1) go out back to back, so no release frame is
                            // needed for this key.
                            CanCommands.BusSender.sendKey(3, 0);
                            CanCommands.BusSender.sendKey(3, 1);
                        } else {
                            CanCommands.BusSender.sendKey(26, 0);
                            CanCommands.BusSender.sendKey(26, 1);
                        }
                    }
                } else if (keyCode == 4) {
                    if ((stateByte & 0xff) == 1) {
                        // Key 4 only switches on state 4, where it sends 18 instead of 4.
                        if (DataBt.sPhoneState != 4) {
                            CanCommands.BusSender.sendKey(4, 0);
                            CanCommands.BusSender.sendKey(4, 1);
                        } else {
                            CanCommands.BusSender.sendKey(18, 0);
                            CanCommands.BusSender.sendKey(18, 1);
                        }
                    }
                } else {
                    int keyState = stateByte & 0xff;
                    if (keyState == 1) {
                        // A frame press (1) is sent as state 0 and a frame release (0) as state 1,
                        // the same pairing keys 3 and 4 use. Codes not in the table send nothing
                        // on press.
                        if (index < mappingTable.length) {
                            // For example car code 5 is row 4, so a press sends system key 12 with
                            // state 0.
                            CanCommands.BusSender.sendKey(mappingTable[index][1], 0);
                        }
                    } else if (keyState == 0) {
                        // The release goes to the last pressed key, not to the code in this frame.
                        // Setting lastKeyIndex to 255 afterwards stops a second release frame from
                        // sending again.
                        if (lastKeyIndex < mappingTable.length && lastKeyIndex != 255) {
                            CanCommands.BusSender.sendKey(mappingTable[lastKeyIndex][1], 1);
                        }
                        lastKeyIndex = 255;
                    }
                }
                break;
            }
            case 0x67:
                // Passes bit 1 then bit 0 of byte 2.
                Type1Xp1Data.CanbusRightAndLeft360View(buffer[baseOffset + 2] >> 1 & 1, buffer[baseOffset + 2] >> 0 & 1, 0);
                break;
            case 0x66:
                // d is a signed byte, so shifts sign-extend. Each mask below drops those extra
                // bits.
                byte d = buffer[baseOffset + 2];
                // Each byte packs several fields. The masks keep only the field width, for example
                // d5 is bits 7 to 5 of byte 3, giving a value from 0 to 7.
                int d1 = (d >> 7 & 1);
                int d2 = (d >> 6 & 1);
                int d3 = (d >> 5 & 1);
                int d4 = (d >> 4 & 1);
                d = buffer[baseOffset + 3];

                // For example byte 3 = 0xB4 (-76 signed) gives d5 = 5, d6 = 2, d7 = 1 and d8 = 0.
                // Bit 0 is not read.
                int d5 = d >> 5 & 7;
                int d6 = d >> 3 & 3;
                int d7 = d >> 2 & 1;
                int d8 = d >> 1 & 1;
                d = buffer[baseOffset + 4];
                // Only bit 6 of byte 4 is read.
                int d9 = d >> 6 & 1;
                d = buffer[baseOffset + 5];
                int d10 = d >> 7 & 1;
                int d11 = d >> 5 & 3;
                int d12 = d >> 4 & 1;
                int d13 = d >> 3 & 1;
                d = buffer[baseOffset + 6];
                int d14 = d >> 7 & 1;
                int d15 = d >> 6 & 1;
                int d16 = d >> 4 & 3;
                // d17, d20 and d24 take the low 4, 4 and 5 bits of their bytes, so they range 0 to
                // 15, 0 to 15 and 0 to 31.
                int d17 = d >> 0 & 0xf;
                d = buffer[baseOffset + 7];
                int d18 = d >> 7 & 1;
                int d19 = d >> 6 & 1;
                int d20 = d >> 0 & 0xf;
                d = buffer[baseOffset + 8];
                int d21 = d >> 7 & 1;
                int d22 = d >> 6 & 1;
                int d23 = d >> 5 & 1;
                int d24 = d >> 0 & 0x1f;
                d = buffer[baseOffset + 9];
                int d25 = d >> 6 & 3;
                int d26 = d >> 4 & 3;
                int d27 = d >> 3 & 1;
                int d28 = d >> 2 & 1;
                int d29 = d >> 1 & 1;
                int d30 = (d >> 0 & 1);

                // Fields go to params 101 to 130 in the order they were decoded. The first of each
                // byte uses the one-element sendParams form.
                CanbusFactory.sendParams(101, new int[]{d1});
                CanbusFactory.sendParam(102, d2);
                CanbusFactory.sendParam(103, d3);
                CanbusFactory.sendParam(104, d4);

                CanbusFactory.sendParams(105, new int[]{d5});
                CanbusFactory.sendParam(106, d6);
                CanbusFactory.sendParam(107, d7);
                CanbusFactory.sendParam(108, d8);

                CanbusFactory.sendParam(109, d9);

                CanbusFactory.sendParams(110, new int[]{d10});
                CanbusFactory.sendParam(111, d11);
                CanbusFactory.sendParam(112, d12);
                CanbusFactory.sendParam(113, d13);

                CanbusFactory.sendParams(114, new int[]{d14});
                CanbusFactory.sendParam(115, d15);
                CanbusFactory.sendParam(116, d16);
                CanbusFactory.sendParam(117, d17);

                CanbusFactory.sendParams(118, new int[]{d18});
                CanbusFactory.sendParam(119, d19);
                CanbusFactory.sendParam(120, d20);

                CanbusFactory.sendParams(121, new int[]{d21});
                CanbusFactory.sendParam(122, d22);
                CanbusFactory.sendParam(123, d23);
                CanbusFactory.sendParam(124, d24);

                CanbusFactory.sendParams(125, new int[]{d25});
                CanbusFactory.sendParam(126, d26);
                CanbusFactory.sendParam(127, d27);
                CanbusFactory.sendParam(128, d28);
                CanbusFactory.sendParam(129, d29);
                CanbusFactory.sendParam(130, d30);
                break;
            case 0x3a:
                // When reverseFlag is non-zero, bits 5 and 4 swap between parameters 1 and 2.
                if (DataCanbus.sDriverOnRight == 0) {
                    // With DataCanbus.sDriverOnRight 0, bit 5 feeds param 1 and bit 4 feeds param
                    // 2. Any other value swaps them.
                    CanbusFactory.sendParam(1, (buffer[baseOffset + 2] >> 5) & 0x01);
                    CanbusFactory.sendParam(2, (buffer[baseOffset + 2] >> 4) & 0x01);
                } else {
                    CanbusFactory.sendParam(1, (buffer[baseOffset + 2] >> 4) & 0x01);
                    CanbusFactory.sendParam(2, (buffer[baseOffset + 2] >> 5) & 0x01);
                }
                // Bits 3 to 0 feed params 3, 4, 5 and 0. Bits 6 and 7 of byte 2 are not read.
                CanbusFactory.sendParam(3, (buffer[baseOffset + 2] >> 3) & 0x01);
                CanbusFactory.sendParam(4, (buffer[baseOffset + 2] >> 2) & 0x01);
                CanbusFactory.sendParam(5, (buffer[baseOffset + 2] >> 1) & 0x01);
                CanbusFactory.sendParam(0, (buffer[baseOffset + 2] >> 0) & 0x01);

                // Big-endian 16-bit value. For example, bytes 0x01, 0x2C give 300. This is the
                // opposite byte order from frame 0x16.
                int d31 = (buffer[baseOffset + 3] << 8) & 0xFF00 |
                        (buffer[baseOffset + 4] & 0xFF);
                // Sent whole, from 0 to 65535.
                CanbusFactory.sendParam(98, d31);
                // Only bits 7 and 6 of byte 5 are read.
                CanbusFactory.sendParams(99, new int[]{(buffer[baseOffset + 5] >> 7) & 0x01});
                CanbusFactory.sendParam(100, (buffer[baseOffset + 5] >> 6) & 0x01);
                break;
        }
    }

    @Override
    public void onRelease() {
        // Undoes each registration made in onInit and also cancels the pending refresh task.
        EventMain.NE_ACC_ON.removeNotify(CommandPackets.repeatStartTask);
        CanCommands.BusSender.cancel(CommandPackets.repeatTask);
        CanbusFactory.removeFromQueueJ(timeSyncTask);
        EventMain.NE_BACKCAR.removeNotify(sourceStateTask);
    }

    @Override
    public void register(IModuleCallback busFrame, int operation, int mask) {
        // Operations outside 0 to 134 are ignored.
        if (operation >= 0 && operation < 135) {
            // DataCanbus.DATA must hold at least 135 entries for this bound to stay in range. The
            // subscriber gets the stored value at once, not only on the next change.
            ModuleCallbackList.update(busFrame, operation, DataCanbus.DATA[operation]);
        }
    }

    @Override
    public ModuleObject get(int queryType, int[] intParams, float[] floatParams, String[] strParams) {
        // No query types are answered here.
        return null;
    }
}
