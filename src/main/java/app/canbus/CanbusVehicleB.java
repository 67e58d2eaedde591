/*
 * Turns incoming vehicle bus frames into key events, steering angle, numbered parameter slots and
 * climate state, and sends outgoing MCU command packets. parseFrame picks a handler from the
 * frame's second byte; the key handler keeps the pressed row in activeIndex between frames so the
 * later release reports the same key. onInit registers startTask on the event bus and queues
 * timeSyncTask, and onRelease removes both and cancels tickTask. startTask sets countdown to 5 and
 * posts tickTask, which sends packets while it counts down. registerCallbackWithMask answers with
 * stored slot values.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.settings.ChannelTable;
import app.settings.DataState;
import app.settings.MainControl;
import app.util.ModuleCallbackList;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.ipc.ModuleData;
import app.ipc.Request;
import protocol.SerialDeviceSetup;

public class CanbusVehicleB extends BaseModule {
    public int currentId = 255;
    /**
     * Row of idTable whose press was last reported; set to 255 after a release so further release
     * frames send nothing.
     */
    public int activeIndex;
    /**
     * Each row maps a bus key id (column 0) to the code given to CanbusKeys.sendKey (column 1),
     * e.g. id 0x05 gives 18; ids not listed produce no press event.
     */
    public int[][] idTable = {{0x01, 7}, {0x02, 8}, {0x03, 12}, {0x04, 13}, {0x05, 18}, {0x06, 26}, {0x08, 3},
            {0x09, 4}, {0x0c, 2}};

    /**
     * Reads the current local time and the 24-hour setting and sends hour, minute and that flag in
     * one packet; onInit queues it and onRelease removes the same instance.
     */
    public Runnable timeSyncTask = new Runnable() {
        @Override
        public void run() {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            // 1 when the system clock uses 24-hour format, else 0.
            byte b24h = (byte) (DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0);
            SerialDeviceSetup.sendMcuData(0xe3, 0x0a, (byte) 0xcb, 0x00, (byte) time.hour, (byte) time.minute, 0x00, 0x00,
                    b24h, 0x00, 0x00, 0x00, 0x00);
        }
    };

    @Override
    public void onInit() {
        settings.packageNames = new String[]{"com.valdetra.canbus"};
        settings.priority = 1;
        settings.mode = 1;
        settings.displayFlag = 0;
        settings.syncFlag = 1;
        settings.resetFlag = 0;
        settings.lockFlag = 1;
        // onRelease removes this same startTask instance, so the field must stay the registered
        // object.
        ChannelTable.EventBus.addCallback(startTask, 1);
        CanbusFactory.addToQueueJ(timeSyncTask);
    }

    @Override
    public void sendValues(int i, int[] valuesInt, float[] valuesFloat, String[] valuesString) {
        switch (i) {
            case 0:
                SerialDeviceSetup.sendMcuData(0xe3, 0x04, 0x6f, valuesInt[0], valuesInt[1], valuesInt[2], valuesInt[3]);
                break;
            case 1:
                SerialDeviceSetup.sendMcuData(0xe3, 0x03, 0x6a, 0x05, 0x01, valuesInt[0]);
                break;
            case 2:
                SerialDeviceSetup.sendMcuData(0xe3, 0x02, 0x3d, valuesInt[0], valuesInt[1]);
                break;
            case 3:
                SerialDeviceSetup.sendMcuData(0xe3, 0x02, 0x9a, valuesInt[0], valuesInt[1]);
                break;
        }
    }

    @Override
    public void parseFrame(byte[] buffer, int start, int len) {
        // buffer holds signed bytes, so codes above 0x7f must be cast to byte to match, as the
        // 0xf0 case is.
        switch (buffer[start + 1]) {
            // Byte 4 is the key id and byte 5 its state; every such frame also passes bytes 9 and
            // 8 to sendSteerAngleSigned16 with 540, whatever the key state.
            case 0x11:
                int id = buffer[start + 4] & 0xff;
                int active = buffer[start + 5] & 0xff;
                currentId = id & 0xff;
                int i;
                // On no match the loop ends with i equal to idTable.length, which the press branch
                // treats as unknown; e.g. id 0x0c stops at i = 8, sets activeIndex to 8, and a
                // press then sends code 2.
                for (i = 0; i < idTable.length; i++) {
                    if (currentId == idTable[i][0]) {
                        if (currentId != 0) {
                            activeIndex = i;
                        }
                        break;
                    }
                }

                // State 1 sends the matched code with 0, state 0 sends the remembered row's code
                // with 1 and clears activeIndex; any other state sends no key event.
                if (active == 1) {
                    // key pressed
                    if (i < idTable.length) {
                        CanbusKeys.sendKey(idTable[i][1], 0);
                    }
                } else if (active == 0) {
                    // key released
                    if (activeIndex < idTable.length && activeIndex != 255) {
                        CanbusKeys.sendKey(idTable[activeIndex][1], 1);
                    }
                    activeIndex = 255;
                }

                //direction
                CanbusFactory.sendSteerAngleSigned16(buffer[start + 9] & 0xff, buffer[start + 8] & 0xff, true, 540);
                break;
            case 0x31:
                // Bytes 2 to 7 are split into bit fields, each sent to a slot id; a one-bit mask
                // gives 0 or 1 and a two-bit mask gives 0 to 3.
                int p0 = buffer[start + 2] & 0xff;
                int p1 = buffer[start + 3] & 0xff;
                int p2 = buffer[start + 4] & 0xff;
                int p3 = buffer[start + 5] & 0xff;
                int p4 = buffer[start + 6] & 0xff;
                int p5 = buffer[start + 7] & 0xff;

                CanbusFactory.sendParam(10, (p0 >> 6) & 0b00000001);
                CanbusFactory.sendParam(13, (p0 >> 3) & 0b00000001);
                CanbusFactory.sendParam(62, (p0 >> 2) & 0b00000001);

                CanbusFactory.sendParam(80, (p1 >> 7) & 0b00000001);
                CanbusFactory.sendParam(11, (p1 >> 6) & 0b00000001);
                CanbusFactory.sendParam(35, (p1 >> 5) & 0b00000001);
                CanbusFactory.sendParam(12, (p1 >> 4) & 0b00000001);

                CanbusFactory.sendParam(15, (p2 >> 4) & 0b00000001);
                CanbusFactory.sendParam(16, (p2 >> 5) & 0b00000001);
                // E.g. p2 = 0b00001110 sends 2 to slot 29, 3 to slot 30 and 0 to slots 15 and 16.
                CanbusFactory.sendParam(29, (p2 >> 0) & 0b00000011);
                CanbusFactory.sendParam(30, (p2 >> 2) & 0b00000011);

                CanbusFactory.sendParam(31, (p3 >> 4) & 0b00000011);
                CanbusFactory.sendParam(32, (p3 >> 6) & 0b00000011);

                int wind = 0;
                int body = 0;
                int head = 0;
                // Only codes 3, 5, 6, 11 and 12 set any of the three flags for slots 18 to 20;
                // e.g. 5 gives body 1 and head 1, and any other value sends all three as 0.
                switch (p4) {
                    case 3:
                        wind = 0;
                        body = 0;
                        head = 1;
                        break;
                    case 5:
                        wind = 0;
                        body = 1;
                        head = 1;
                        break;
                    case 6:
                        wind = 0;
                        body = 1;
                        head = 0;
                        break;
                    case 12:
                        wind = 1;
                        body = 0;
                        head = 1;
                        break;
                    case 11:
                        wind = 1;
                        body = 0;
                        head = 0;
                        break;
                }
                CanbusFactory.sendParam(18, wind);
                CanbusFactory.sendParam(19, body);
                CanbusFactory.sendParam(20, head);

                CanbusFactory.sendParam(21, p5 & 0xff);

                int temper1 = buffer[start + 8] & 0xff;
                int temper2 = buffer[start + 9] & 0xff;
                // With the property set, byte 9 feeds slot 27 and byte 8 feeds slot 28; the
                // default false keeps byte 8 for slot 27.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    temper1 = buffer[start + 9] & 0xff;
                    temper2 = buffer[start + 8] & 0xff;
                }

                // Raw 0xfe and 0xff become -2 and -3; any other value is multiplied by 5, e.g. raw
                // 44 sends 220.
                if (temper1 == 0xfe) {
                    CanbusFactory.sendParam(27, -2);
                } else if (temper1 == 0xff) {
                    CanbusFactory.sendParam(27, -3);
                } else {
                    CanbusFactory.sendParam(27, temper1 * 5);
                }

                if (temper2 == 0xfe) {
                    CanbusFactory.sendParam(28, -2);
                } else if (temper2 == 0xff) {
                    CanbusFactory.sendParam(28, -3);
                } else {
                    CanbusFactory.sendParam(28, temper2 * 5);
                }
                break;
            case 0x41:
                MainControl.setFanLevel(CommandPackets.encodeAngle((buffer[start + 2] & 0xff)));
                MainControl.setAirFlow(CommandPackets.encodeDirection((buffer[start + 3] & 0xff)));
                MainControl.setRearLevel(CommandPackets.encodeDirection((buffer[start + 4] & 0xff)));
                MainControl.setFrontLevel(CommandPackets.encodeAngle((buffer[start + 5] & 0xff)));

                int f1 = buffer[start + 6] & 0xff;

                int f2 = buffer[start + 7] & 0xff;
                int f3 = buffer[start + 8] & 0xff;

                int f4 = buffer[start + 9] & 0xff;

                // All four bytes 0xff set the AC state to 0.
                if (f1 == 0xff && f2 == 0xff && f3 == 0xff && f4 == 0xff) {
                    MainControl.setAcState(0);
                } else {
                    // Otherwise, if any byte differs from the previous frame's and lockState is 0,
                    // the AC state is set to 1 and countdownK is set to 4 before countdownTask is
                    // posted.
                    if (((CommandPackets.defaultLevelG != f1)
                            || (CommandPackets.defaultLevelH != f2)
                            || (CommandPackets.defaultLevelI != f3)
                            || (CommandPackets.defaultLevelJ != f4)) && (DataState.lockState == 0)) {
                        MainControl.setAcState(1);

                        CommandPackets.countdownK = 4;
                        CanbusKeys.post(CommandPackets.countdownTask);
                    }
                }
                // Stored after the check, even for an all-0xff frame, so identical repeated frames
                // do not trigger again while the next changed frame does.
                CommandPackets.defaultLevelG = f1;
                CommandPackets.defaultLevelH = f2;
                CommandPackets.defaultLevelI = f3;
                CommandPackets.defaultLevelJ = f4;

                // The same bytes 6 to 9 used for the change check are converted and pushed as
                // temperatures.
                MainControl.setLeftTemp(CommandPackets.encodeAngle((buffer[start + 6] & 0xff)));
                MainControl.setRightTemp(CommandPackets.encodeDirection((buffer[start + 7] & 0xff)));
                MainControl.setRearTemp(CommandPackets.encodeDirection((buffer[start + 8] & 0xff)));
                MainControl.setExtraTemp(CommandPackets.encodeAngle((buffer[start + 9] & 0xff)));

                break;
            case 0x62:
                // Sign extension of negative bytes is harmless because each mask keeps only bits
                // inside the byte; e.g. byte 0x9A sends 10 to slot 128, 1 to slot 129, 1 to slot
                // 130 and 0 to slot 131.
                CanbusFactory.sendParam(129, (buffer[start + 2] >> 4) & 0b00000001);
                CanbusFactory.sendParam(128, (buffer[start + 2] >> 0) & 0b00001111);

                CanbusFactory.sendParam(130, (buffer[start + 2] >> 7) & 0b00000001);
                CanbusFactory.sendParam(131, (buffer[start + 2] >> 5) & 0b00000011);

                CanbusFactory.sendParam(132, (buffer[start + 3] >> 5) & 0b00000001);
                CanbusFactory.sendParam(133, (buffer[start + 3] >> 4) & 0b00000001);
                CanbusFactory.sendParam(134, (buffer[start + 3] >> 3) & 0b00000001);
                CanbusFactory.sendParam(135, (buffer[start + 3] >> 2) & 0b00000001);
                CanbusFactory.sendParam(136, (buffer[start + 3] >> 0) & 0b00000011);
                break;
            case 0x61:
                // Fields in bytes 2 and 3 do not overlap: slots 117 and 118 take bits 7 and 4 to 6
                // of byte 2, and slots 119 and 120 take bits 7 and 5 to 6 of byte 3.
                CanbusFactory.sendParam(98, (buffer[start + 2] >> 2) & 0b00000011);
                CanbusFactory.sendParam(99, (buffer[start + 2] >> 1) & 0b00000001);
                CanbusFactory.sendParam(100, (buffer[start + 2] >> 0) & 0b00000001);

                CanbusFactory.sendParam(116, (buffer[start + 3] >> 4) & 0b00000001);
                CanbusFactory.sendParam(101, (buffer[start + 3] >> 3) & 0b00000001);
                CanbusFactory.sendParam(102, (buffer[start + 3] >> 2) & 0b00000001);
                CanbusFactory.sendParam(103, (buffer[start + 3] >> 1) & 0b00000001);
                CanbusFactory.sendParam(104, (buffer[start + 3] >> 0) & 0b00000001);

                // The 0xff mask only turns the signed byte into 0 to 255.
                CanbusFactory.sendParam(105, (buffer[start + 4] >> 0) & 0b11111111);
                // Two bytes are joined high byte first into 0 to 65535, and the masks stop sign
                // extension; e.g. 0x01 and 0x2C give 300.
                CanbusFactory.sendParam(106, ((buffer[start + 5] << 8) & 0x0000ff00) | (buffer[start + 6] & 0x000000ff));

                CanbusFactory.sendParam(107, ((buffer[start + 7] << 8) & 0x0000ff00) | (buffer[start + 8] & 0x000000ff));

                CanbusFactory.sendParam(117, (buffer[start + 2] >> 7) & 0b00000001);
                CanbusFactory.sendParam(118, (buffer[start + 2] >> 4) & 0b00000111);

                CanbusFactory.sendParam(119, (buffer[start + 3] >> 7) & 0b00000001);
                CanbusFactory.sendParam(120, (buffer[start + 3] >> 5) & 0b00000011);

                CanbusFactory.sendParam(121, (buffer[start + 9] >> 7) & 0b00000001);
                CanbusFactory.sendParam(122, (buffer[start + 9] >> 6) & 0b00000001);
                CanbusFactory.sendParam(123, (buffer[start + 9] >> 4) & 0b00000011);
                CanbusFactory.sendParam(124, (buffer[start + 9] >> 3) & 0b00000001);
                CanbusFactory.sendParam(125, (buffer[start + 9] >> 2) & 0b00000001);
                CanbusFactory.sendParam(126, (buffer[start + 9] >> 1) & 0b00000001);
                CanbusFactory.sendParam(127, (buffer[start + 9] >> 0) & 0b00000001);
                break;
            case 0x48:
                // Eight bytes at offsets 4 to 11 each go unsigned to slots 108 to 115, so this
                // frame must reach start + 12.
                CanbusFactory.sendParam(108, (buffer[start + 4] & 0x000000ff));
                CanbusFactory.sendParam(109, (buffer[start + 5] & 0x000000ff));
                CanbusFactory.sendParam(110, (buffer[start + 6] & 0x000000ff));
                CanbusFactory.sendParam(111, (buffer[start + 7] & 0x000000ff));
                CanbusFactory.sendParam(112, (buffer[start + 8] & 0x000000ff));
                CanbusFactory.sendParam(113, (buffer[start + 9] & 0x000000ff));
                CanbusFactory.sendParam(114, (buffer[start + 10] & 0x000000ff));
                CanbusFactory.sendParam(115, (buffer[start + 11] & 0x000000ff));
                break;
            case (byte) 0xf0:
                // Reads len - 2 bytes from start + 2, so the text ends at start + len, decoded
                // with the platform default charset.
                CanbusFactory.setDisplayName(new String(buffer, start + 2, len - 2));
                break;
            default:
                break;
        }
    }

    /**
     * Shared by startTask and tickTask.
     */
    public int countdown = 0;

    public Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            // Decrements before testing, so from 5 it sends on the runs that leave 4, 3, 2 and 1,
            // then cancels itself and resets to 5 on the run that reaches 0.
            if (--countdown > 0) {
                // With accOn not 1 the run still uses up one count but sends nothing.
                if (DataState.accOn == 1) {
                    SerialDeviceSetup.sendMcuData(0xe3, 0x03, 0x6a, 0x05, 0x01, 0x62);
                    // Only these two lastSource values add a second packet; any other value sends
                    // just the first.
                    switch (CanBusState.lastSource) {
                        case 0x3701BC:
                            SerialDeviceSetup.sendMcuData(0xe3, 0x02, 0x24, 0x01, 0x32);
                            break;
                        case 0x5701BC:
                            SerialDeviceSetup.sendMcuData(0xe3, 0x02, 0x24, 0x02, 0x32);
                            break;
                    }
                }
            } else {
                CanbusKeys.cancel(tickTask);
                countdown = 5;
            }
        }
    };

    public Runnable startTask = new Runnable() {
        @Override
        public void run() {
            // Each event restarts the count at 5, so an event during a running sequence extends
            // it.
            CanbusKeys.post(tickTask);
            countdown = 5;
        }
    };

    @Override
    public void onRelease() {
        // Undoes each step of onInit and also cancels tickTask in case a sequence is still
        // running.
        ChannelTable.EventBus.removeCallback(startTask);
        CanbusKeys.cancel(tickTask);
        CanbusFactory.removeFromQueueJ(timeSyncTask);
    }

    @Override
    public void registerCallbackWithMask(Request request, int cmd, int mask) {
        // Ids 0 to 136 cover every slot this file writes, up to 136; any other cmd gets no reply.
        if (cmd >= 0 && cmd < 137) {
            ModuleCallbackList.sendInts(request, cmd, CanBusState.slotValues[cmd]);
        }
    }

    @Override
    public ModuleData queryState(int what, int[] argsInt, float[] argsFloat, String[] argsString) {
        return null;
    }
}
