/*
 * Connects one CAN bus protocol to the head unit in both directions, with behaviour varied by
 * DataCanbus.sCanbusId. When EventMain.NE_ACC_ON fires, startTask schedules countdownTask, which
 * sends a short run of initial ToolkitDev.writeMcu frames and then cancels itself. Incoming frames
 * reach parseFrame, which switches on a type byte and unpacks bit fields into CanbusUtil.sendParam
 * slots, radar levels, key events, a display name and page jumps. Outgoing requests come through
 * onSwitchCommand and cmd, mostly via sendSetting and sendModeCommand. Key, page and retry state
 * lives in fields shared across calls, and onRelease undoes every registration onInit makes.
 */
package module.canbus;

import app.canbus.*;

import dev.ToolkitDev;
import android.content.Intent;
import android.os.SystemProperties;
import android.text.format.Time;

import app.App;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.ToolkitApp;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import util.JumpPage;
import util.ModuleCallbackList;
import module.radio.EventRadio;
import app.ObjApp;

/**
 * Every BaseModule hook here is called from outside: onInit and onRelease bracket the module's
 * life, parseFrame receives bus frames, and onSwitchCommand, cmd, register and get answer requests
 * from other parts of the program.
 */
public class CAR_0453_TD_LandRover_All extends BaseModule {
    public CAR_0453_TD_LandRover_All() {
        super();
    }

    /**
     * Unsigned value of the first payload byte of the latest type-2 frame; parseFrame overwrites
     * it on every such frame and uses it both to pick a key branch and to search commandTable.
     */
    public int command = 0;
    /**
     * Rows are read by parseFrame as {command byte, key code}: column 0 is matched against command
     * and column 1 is passed to CanbusKeys.sendKey. A command with no matching row leaves the
     * search index equal to the row count, which every later use checks before indexing.
     */
    public int[][] commandTable = new int[][]{

    };

    /**
     * Row index of the last command found in commandTable, kept so that a later type-2 frame whose
     * second byte is 0 can send state 1 for that same key even when its own command byte differs;
     * 0xff means nothing is pending and is restored after each such frame.
     */
    public int lastIndex = 0xff;
    /**
     * Last seen value of bit 2 in the byte at offset + 3 of a type-114 frame; it starts at 0, so a
     * first frame with the bit clear changes nothing and only transitions act.
     */
    public int lastState = 0;
    /**
     * Set only when a type-114 rising edge itself opened the car page, so the falling edge sends
     * key 6 only for a page this code opened; cleared on every falling edge.
     */
    public boolean activated = false;

    /**
     * Registers listeners and fills the settings descriptor; every listener added here has a
     * matching removal in onRelease, so a new registration needs a removal there too. startTask is
     * tied to NE_ACC_ON so the init frames go out each time that notification fires.
     */
    @Override
    public void onInit() {
        EventMain.NE_ACC_ON.addNotify(startTask, 0x01);
        settings.names = new String[]{""};
        settings.type = 0x01;
        settings.count = 0x01;
        settings.step = 0x01;
        settings.maxValue = 0x02;
        settings.defaultValue = 0x01;
        settings.minValue = 0x00;
        settings.flags = 0x00;
        // settings.enabled stays 0 unless sCanbusId is one of the listed ids; these are exactly
        // the first id of each countdownTask case pair that writes a 0xD1 frame with first data
        // byte 0x01 to 0x04.
        settings.enabled = 0x00;
        switch (DataCanbus.sCanbusId) {
            case 12124614:
            case 12190150:
            case 12255686:
            case 12321222:
            case 12386758:
            case 12452294:
            case 12517830:
            case 12583366:
            case 12648902:
            case 12714438:
            case 12779974:
            case 12845510:
            case 12911046:
            case 12976582:
                settings.enabled = 0x01;
                break;
            default:
                break;
        }
        // Any change of radio frequency or band, of EventMain.NE_APP_ID or of EventMain.stateBus
        // makes refreshTask resend the banner text through CommandPackets.sendBannerText.
        EventRadio.NE_RADIO_FREQ.addNotify(refreshTask, 0x01);
        EventRadio.NE_RADIO_BAND.addNotify(refreshTask, 0x01);
        EventMain.NE_APP_ID.addNotify(refreshTask, 0x01);
        EventMain.stateBus.addNotify(refreshTask, 0x01);
        // Lists switch codes for the settings page; onSwitchCommand dispatches on the same numbers
        // arriving in params[0].
        settings.supportedCodes = new int[]{33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 55, 56, 59};
    }

    /**
     * Runs on each NE_ACC_ON notification: it hands countdownTask to CanbusKeys.schedule and sets
     * retryCount to 5 so the countdown starts from a full count.
     */
    public Runnable startTask = new Runnable() {
        @Override
        public void run() {
            CanbusKeys.schedule(countdownTask);
            retryCount = 0x05;
        }
    };

    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            CommandPackets.sendBannerText();
        }
    };
    /**
     * Shared countdown counter: startTask and the final run of countdownTask both set it to 5, and
     * each run of countdownTask decrements it before testing.
     */
    public int retryCount = 0;
    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // Pre-decrement means a count of 5 gives writes on the runs that leave 4, 3, 2 and 1,
            // so four rounds go out; the fifth run reaches 0, takes the else branch, cancels and
            // resets. A count already at 0 or below goes straight to the else branch.
            if (--retryCount > 0) {
                // Every round first writes the same three frames with first argument 227:
                // DataMain.sAccOn under 0x81 and under 0x83, then 0x30 under 0x90, and only after
                // them the id-specific frame below.
                ToolkitDev.writeMcu(227, 0x81, 0x01, DataMain.sAccOn);
                ToolkitDev.writeMcu(227, 0x83, 0x01, DataMain.sAccOn);
                ToolkitDev.writeMcu(227, 0x90, 0x01, 0x30);
                // Each case pair maps two sCanbusId values to one 0xD1 frame of two data bytes,
                // e.g. 12190150 and 13435333 both write 0x01, 0x0E; an id with no case gets only
                // the three common frames.
                switch (DataCanbus.sCanbusId) {
                    case 12124614:
                    case 13369797:
                        ToolkitDev.writeMcu(227, 0xD1, 0x02, 0x01, 0x0D);
                        appendChecksum(new byte[] {});
                        break;
                    case 12190150:
                    case 13435333:
                        ToolkitDev.writeMcu(227, 0xD1, 0x02, 0x01, 0x0E);
                        appendChecksum(new byte[] {});
                        break;
                    case 12255686:
                    case 13500869:
                        ToolkitDev.writeMcu(227, 0xD1, 0x02, 0x01, 0x11);
                        appendChecksum(new byte[] {});
                        break;
                    case 12321222:
                    case 13566405:
                        ToolkitDev.writeMcu(227, 0xD1, 0x02, 0x01, 0xFF);
                        appendChecksum(new byte[] {});
                        break;
                    case 12386758:
                    case 13631941:
                        ToolkitDev.writeMcu(227, 0xD1, 0x02, 0x02, 0x0A);
                        appendChecksum(new byte[] {});
                        break;
                    case 12452294:
                    case 13697477:
                        ToolkitDev.writeMcu(227, 0xD1, 0x02, 0x02, 0x0E);
                        appendChecksum(new byte[] {});
                        break;
                    case 12517830:
                    case 13763013:
                        ToolkitDev.writeMcu(227, 0xD1, 0x02, 0x02, 0x11);
                        appendChecksum(new byte[] {});
                        break;
                    case 12583366:
                    case 13828549:
                        ToolkitDev.writeMcu(227, 0xD1, 0x02, 0x02, 0xFF);
                        appendChecksum(new byte[] {});
                        break;
                    case 12648902:
                    case 13894085:
                        ToolkitDev.writeMcu(227, 0xD1, 0x02, 0x03, 0x0C);
                        appendChecksum(new byte[] {});
                        break;
                    case 12714438:
                    case 13959621:
                        ToolkitDev.writeMcu(227, 0xD1, 0x02, 0x03, 0x0D);
                        appendChecksum(new byte[] {});
                        break;
                    case 12779974:
                    case 14025157:
                        ToolkitDev.writeMcu(227, 0xD1, 0x02, 0x03, 0x10);
                        appendChecksum(new byte[] {});
                        break;
                    case 12845510:
                    case 14090693:
                        ToolkitDev.writeMcu(227, 0xD1, 0x02, 0x03, 0x11);
                        appendChecksum(new byte[] {});
                        break;
                    case 12911046:
                    case 14156229:
                        ToolkitDev.writeMcu(227, 0xD1, 0x02, 0x03, 0xFF);
                        appendChecksum(new byte[] {});
                        break;
                    case 12976582:
                    case 14221765:
                        ToolkitDev.writeMcu(227, 0xD1, 0x02, 0x04, 0x00);
                        appendChecksum(new byte[] {});
                        break;
                    // From this id on, the branches write the 0xD1 frame alone, with no
                    // appendChecksum call after it.
                    case 14287301:
                        ToolkitDev.writeMcu(227, 0xD1, 0x02, 0x05, 0x0A);
                        break;
                    case 14352837:
                        ToolkitDev.writeMcu(227, 0xD1, 0x02, 0x05, 0xFF);
                        break;
                    case 14418373:
                        ToolkitDev.writeMcu(227, 0xD1, 0x02, 0x06, 0x00);
                        break;
                    case 14483909:
                        ToolkitDev.writeMcu(227, 0xD1, 0x02, 0x07, 0x0F);
                        break;
                    case 14549445:
                        ToolkitDev.writeMcu(227, 0xD1, 0x02, 0x07, 0x11);
                        break;
                    case 14614981:
                        ToolkitDev.writeMcu(227, 0xD1, 0x02, 0x07, 0xFF);
                        break;
                    case 14680517:
                        ToolkitDev.writeMcu(227, 0xD1, 0x02, 0x08, 0x00);
                        break;
                    case 14746053:
                        ToolkitDev.writeMcu(227, 0xD1, 0x02, 0x09, 0x00);
                        break;
                    case 14811589:
                        ToolkitDev.writeMcu(227, 0xD1, 0x02, 0x0A, 0x00);
                        break;
                    case 14877125:
                        ToolkitDev.writeMcu(227, 0xD1, 0x02, 0x60, 0x00);
                        break;
                    case 14942661:
                        ToolkitDev.writeMcu(227, 0xD1, 0x02, 0x61, 0x00);
                        break;
                    case 15008197:
                        ToolkitDev.writeMcu(227, 0xD1, 0x02, 0x62, 0x00);
                        break;
                    case 15073733:
                        ToolkitDev.writeMcu(227, 0xD1, 0x02, 0x63, 0x00);
                        break;
                    case 15139269:
                        ToolkitDev.writeMcu(227, 0xD1, 0x02, 0x64, 0x00);
                        break;
                    case 15204805:
                        ToolkitDev.writeMcu(227, 0xD1, 0x02, 0x65, 0x00);
                        break;
                    case 15270341:
                        ToolkitDev.writeMcu(227, 0xD1, 0x02, 0x66, 0x0C);
                        break;
                    case 15335877:
                        ToolkitDev.writeMcu(227, 0xD1, 0x02, 0x66, 0x0E);
                        break;
                    case 15401413:
                        ToolkitDev.writeMcu(227, 0xD1, 0x02, 0x66, 0x10);
                        break;
                    case 15466949:
                        ToolkitDev.writeMcu(227, 0xD1, 0x02, 0x66, 0xFF);
                        break;
                    default:
                        break;
                }

            } else {
                // Stops further scheduled runs and restores the count, so a later NE_ACC_ON or a
                // later run begins again from 5.
                CanbusKeys.cancel(countdownTask);
                retryCount = 0x05;
            }
        }
    };

    // Stores the inverted sum of bytes 1..end in the last byte and sends the frame raw.
    public static void appendChecksum(byte[] data){
        // Null arrays and arrays of three bytes or fewer are dropped without sending anything; a
        // frame needs byte 0, at least one summed byte and the final checksum slot.
        if (data == null) {
            return;
        }
        if (data.length <= 2) {
            return;
        }
        // Worked example: for cmd code 6 with all five values 0 the frame is 2E A7 05 00 00 00 00
        // 00 00; summing indices 1 to 8 gives 0xA7 + 0x05 = 0xAC, inverting gives 0x53, and 0x53
        // becomes the last byte.
        int checksum = 0;
        // The slot being overwritten is itself inside the summed range, so callers must leave it 0
        // for the result to cover only the payload; byte 0 is never summed.
        int sumLength = data.length - 1;
        for (int i = 1; i <= sumLength; i++) {
            // Java bytes are signed, so 0xA7 adds -89 here; the running total can go negative, but
            // its low eight bits are still the sum modulo 256.
            checksum = checksum + data[i];
        }
        // Masking keeps the sum's low byte; the cast makes it signed again, and XOR with 0xFF then
        // flips only the low eight bits, which are all the final byte cast keeps, so the sign
        // makes no difference.
        checksum = (byte) (checksum & 0xFF);
        checksum = (byte) (checksum ^ 0xFF);
        data[sumLength] = (byte) checksum;
        // The finished array is written raw through ToolkitDev.writeCanbusDirect rather than
        // through writeMcu.
        ToolkitDev.writeCanbusDirect(data);
    }

    /**
     * Turns a setting change into a sendSetting write: params[0] is the switch code and params[1]
     * the requested value, and a null array or one shorter than two entries is ignored. Unknown
     * codes send nothing.
     */
    @Override
    public void onSwitchCommand(int[] params) {
        if (params == null || params.length < 0x02) {
            return;
        }
        switch (params[0x00]) {
            case 33:
                // On/off switches write only when the cached DataCanbus.DATA slot holds the
                // opposite state, e.g. params {33, 1} sends setting 0x01 = 1 only when DATA[10] is
                // 0; a slot already at the target, or holding any value other than 0 or 1, sends
                // nothing.
                if (params[0x01] != 0) {
                    if (DataCanbus.DATA[10] == 0) {
                        sendSetting(0x01, 1);
                    }
                } else {
                    if (DataCanbus.DATA[10] == 1) {
                        sendSetting(0x01, 0);
                    }
                }
                break;
            case 34:
                if (params[0x01] != 0) {
                    if (DataCanbus.DATA[11] == 0) {
                        sendSetting(0x09, 1);
                    }
                } else {
                    if (DataCanbus.DATA[11] == 1) {
                        sendSetting(0x09, 0);
                    }
                }
                break;
            // Unlike the other toggles, code 38 uses two setting numbers, both with value 1: 0x0b
            // to switch on when DATA[12] is 0 and 0x0c to switch off when DATA[12] is 1.
            case 38:
                if (params[0x01] != 0) {
                    if (DataCanbus.DATA[12] == 0) {
                        sendSetting(0x0b, 1);
                    }
                } else {
                    if (DataCanbus.DATA[12] == 1) {
                        sendSetting(0x0c, 1);
                    }
                }
                break;

            case 35:
                if (params[0x01] != 0) {
                    if (DataCanbus.DATA[13] == 0) {
                        sendSetting(0x2c, 1);
                    }
                } else {
                    if (DataCanbus.DATA[13] == 1) {
                        sendSetting(0x2c, 0);
                    }
                }
                break;

            case 36:
                if (params[0x01] != 0) {
                    if (DataCanbus.DATA[15] == 0) {
                        sendSetting(0x04, 1);
                    }
                } else {
                    if (DataCanbus.DATA[15] == 1) {
                        sendSetting(0x04, 0);
                    }
                }
                break;
            case 37:
                if (params[0x01] != 0) {
                    if (DataCanbus.DATA[16] == 0) {
                        sendSetting(0x05, 1);
                    }
                } else {
                    if (DataCanbus.DATA[16] == 1) {
                        sendSetting(0x05, 0);
                    }
                }
                break;

            case 39:
                // -2 and -1 are sent as 0xfe and 0xff, their low bytes; every other value goes
                // through unchanged.
                switch (params[0x01]) {
                    case -2:
                        sendSetting(0x11, 0xfe);
                        break;
                    case -1:
                        sendSetting(0x11, 0xff);
                        break;
                    default:
                        sendSetting(0x11, params[0x01]);
                        break;
                }
                break;
            case 55:
                // The value is clamped and doubled: 15 or less sends 0, 32 or more sends 0x7f, and
                // anything between is doubled, so 16 sends 32 and 31 sends 62. Code 56 applies the
                // same rule to setting 0x0e.
                if (params[0x01] <= 15) {
                    sendSetting(0x0d, 0x00);
                } else if (params[0x01] >= 32) {
                    sendSetting(0x0d, 0x7f);
                } else {
                    sendSetting(0x0d, params[0x01] * 0x02);
                }
                break;
            case 56:
                if (params[0x01] <= 15) {
                    sendSetting(0x0e, 0x00);
                } else if (params[0x01] >= 32) {
                    sendSetting(0x0e, 0x7f);
                } else {
                    sendSetting(0x0e, params[0x01] * 0x02);
                }
                break;

            // Codes 41 and 42 write to the same settings 0x0d and 0x0e as codes 55 and 56, but
            // send 0xff for a non-zero value and 0xfe for zero.
            case 41:
                if (params[0x01] != 0) {
                    sendSetting(0x0d, 0xff);
                } else {
                    sendSetting(0x0d, 0xfe);
                }
                break;
            case 42:
                if (params[0x01] != 0) {
                    sendSetting(0x0e, 0xff);
                } else {
                    sendSetting(0x0e, 0xfe);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRelease() {
        // Removes exactly the listeners onInit added and cancels countdownTask, so no countdown
        // round runs after release.
        EventMain.NE_ACC_ON.removeNotify(startTask);
        CanbusKeys.cancel(countdownTask);
        EventRadio.NE_RADIO_BAND.removeNotify(refreshTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(refreshTask);
        EventMain.NE_APP_ID.removeNotify(refreshTask);
        EventMain.stateBus.removeNotify(refreshTask);
    }

    /**
     * Dispatches a command code to one MCU write; intValues must hold as many entries as the
     * chosen case reads (one to six), because only code 1029 checks the length first. floatValues
     * and stringValues are not read, and unknown codes send nothing.
     */
    @Override
    public void cmd(int commandCode, int[] intValues, float[] floatValues, String[] stringValues) {
        switch (commandCode) {
            case 0:
                // Codes 0, 1, 2, 5, 7, 8, 9 and 10 copy one to three intValues straight into a
                // writeMcu frame after a fixed command byte and length.
                ToolkitDev.writeMcu(227, 0x90, 1, intValues[0]);
                break;
            case 1:
                ToolkitDev.writeMcu(227, 0xe0, 2, intValues[0], intValues[1]);
                break;
            case 2:
                ToolkitDev.writeMcu(227, 0xd0, 2, intValues[0], intValues[1]);
                break;
            case 3:
                // 255 in intValues[0] means use the current local time instead of caller values: a
                // six-byte 0xc6 frame of 1, year minus 2000, month plus 1 (Time months start at
                // 0), day of month, hour and minute. Any other value sends a two-byte 0xc6 frame.
                if (intValues[0] != 255) {
                    ToolkitDev.writeMcu(227, 0xc6, 2, intValues[0], intValues[1]);
                } else {
                    Time time = new Time(Time.getCurrentTimezone());
                    time.setToNow();
                    ToolkitDev.writeMcu(227, 0xc6, 6, 1, time.year - 2000, time.month + 1, time.monthDay, time.hour, time.minute);
                }
                break;
            case 4:
                // Code 4 sends six caller values under the same 0xc6 command that code 3 uses for
                // its local-time frame.
                ToolkitDev.writeMcu(227, 0xc6, 6, intValues[0], intValues[1], intValues[2], intValues[3], intValues[4], intValues[5]);
                break;
            case 5:
                ToolkitDev.writeMcu(227, 0xe1, 2, intValues[0], intValues[1]);
                break;
            case 6:
                // Code 6 sends the same five values twice: once as a raw bus frame whose last byte
                // appendChecksum fills in, and once as an 0xa7 writeMcu frame; in the raw frame
                // each value is cut to its low byte.
                byte[] data2 = new byte[]{0x2e, (byte) 0xa7, 0x05, (byte) intValues[0x00], (byte) intValues[0x01],
                        (byte) intValues[0x02], (byte) intValues[0x03], (byte) intValues[0x04], 0x00};
                appendChecksum(data2);
                ToolkitDev.writeMcu(227, 0xa7, 0x05,
                        intValues[0x00], intValues[0x01], intValues[0x02], intValues[0x03], intValues[0x04]);
                break;
            case 7:
                ToolkitDev.writeMcu(227, 0x82, 3, intValues[0], intValues[1], intValues[2]);
                break;

            case 8:
                ToolkitDev.writeMcu(227, 0xd2, 2, intValues[0], intValues[1]);
                break;

            case 9:
                ToolkitDev.writeMcu(227, 0xa6, 2, intValues[0], intValues[1]);
                break;
            case 10:
                ToolkitDev.writeMcu(227, 0xa8, 2, intValues[0], intValues[1]);
                break;

            case 1029:
                // Scales a screen point to 0..255 using ObjApp's width and height, with y flipped
                // so the top edge maps to 255; e.g. width 1024 and x 512 give 127, height 600 and
                // y 150 give 255 - 63 = 192. intValues[0] of 0 sends first byte 0x01 and 1 sends
                // 0x00; any other value sends nothing.
                if (hasLength(intValues, 0x03)) {
                    int x = (intValues[0x01] * 0xff) / ObjApp.getWidth();
                    int y = 0xff - (intValues[0x02] * 0xff) / ObjApp.getHeight();
                    if (intValues[0x00] == 0x00) {
                        ToolkitDev.writeMcu(227, 0xa7, 0x05,
                                0x01, 0x00, x, 0x00, y);
                    } else if (intValues[0x00] == 0x01) {
                        ToolkitDev.writeMcu(227, 0xa7, 0x05,
                                0x00, 0x00, x, 0x00, y);
                    }
                }
                break;
            case 1005:
                // Values 0, 1 and 2 select modes 0x0f, 0x10 and 0x11, and other values send
                // nothing; code 1003 below always sends mode 0x12.
                switch (intValues[0x00]) {
                    case 0x00:
                        sendModeCommand(0x0f);
                        break;
                    case 0x01:
                        sendModeCommand(0x10);
                        break;
                    case 0x02:
                        sendModeCommand(0x11);
                        break;

                    default:
                        break;
                }
                break;

            case 1003:
                sendModeCommand(0x12);
                break;
            default:
                break;
        }
    }

    /**
     * Decodes one incoming frame: data[offset] is the type byte and payload fields start at offset
     * + 2, while length is read only by type 48. Each case reads fixed positions without checking
     * length, so the frame must be long enough for its type; type 103 reads up to offset + 17 and
     * types 104 to 109 up to offset + 19.
     */
    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        switch (data[offset]) {
            case 10: {
                // Builds a 17-bit value with bit 0 of offset + 2 as bit 16, offset + 4 as the high
                // byte and offset + 3 as the low byte; e.g. 01, 34, 12 at positions 2, 3, 4 gives
                // 0x11234 = 70196.
                int flagPos = offset + 2;
                int highPos = offset + 4;
                int lowPos = offset + 3;
                CanbusUtil.sendParam(307, new int[]{(1 & data[flagPos]) << 16 | (data[highPos] << 8) & 0xFF00 | data[lowPos] & 0xFF});
                // The same low and high bytes, the raw flag byte and the constant 480 also go to
                // HandlerCanbus.HandguijNew2; the flag byte is passed unmasked, so it keeps all
                // eight bits and its sign.
                HandlerCanbus.HandguijNew2(data[lowPos] & 0xFF, data[highPos] & 0xFF, data[flagPos], 480);
                break;
            }
            // Unpacks four payload bytes into slots 98 to 114 as single bits and two-bit fields,
            // each shifted down and masked to its width; e.g. a byte of 0x34 at offset + 2 gives
            // slot 100 = (0x34 >> 2) & 3 = 1.
            case 11: {
                int p = offset + 2;
                CanbusUtil.sendParam(98, new int[]{data[p] & 1});
                CanbusUtil.sendParam(99, (data[p] >> 1) & 1);
                CanbusUtil.sendParam(100, (data[p] >> 2) & 3);
                CanbusUtil.sendParam(101, (data[p] >> 4) & 3);
                CanbusUtil.sendParam(102, (data[p] >> 6) & 3);
                p = offset + 3;
                CanbusUtil.sendParam(103, new int[]{data[p] & 3});
                CanbusUtil.sendParam(104, (data[p] >> 2) & 3);
                CanbusUtil.sendParam(105, (data[p] >> 7) & 1);
                p = offset + 4;
                CanbusUtil.sendParam(106, new int[]{data[p] & 1});
                CanbusUtil.sendParam(107, (data[p] >> 1) & 1);
                CanbusUtil.sendParam(108, (data[p] >> 2) & 1);
                CanbusUtil.sendParam(109, (data[p] >> 3) & 1);
                CanbusUtil.sendParam(110, (data[p] >> 4) & 1);
                CanbusUtil.sendParam(111, (data[p] >> 5) & 1);
                CanbusUtil.sendParam(112, (data[p] >> 6) & 1);
                CanbusUtil.sendParam(113, (data[p] >> 7) & 1);
                CanbusUtil.sendParam(114, data[offset + 5] & 1);
                break;
            }
            case 48:
                // The name is every byte after the two header bytes, decoded by the String
                // constructor with the platform default charset; length must be at least 2.
                CanbusUtil.setDisplayName(new String(data, offset + 0x02, length - 0x02));
                break;
            case 112:
                // Payload value 1 sends key 62 as state 0 then state 1, value 2 opens the seat
                // settings page, and any other value does nothing.
                if (data[offset + 0x02] == 0x01) {
                    CanbusKeys.sendKey(62, 0x00);
                    CanbusKeys.sendKey(62, 0x01);
                } else if (data[offset + 0x02] == 0x02) {
                    openSeatSettings();
                }
                break;
            case 114:
                // Acts only when bit 2 of the byte at offset + 3 changes, so repeated frames
                // carrying the same bit are ignored.
                if (lastState != ((data[offset + 3] >> 2) & 1)) {
                    lastState = (data[offset + 3] >> 2) & 1;
                    if (lastState == 1){
                        // On a 0-to-1 change the car page is opened unless it is already on top,
                        // and activated records that this code opened it.
                        if(!JumpPage.isCarUiTop()){
                            activated = true;
                            JumpPage.carUI();
                        }
                    } else if (lastState == 0){
                        // On a 1-to-0 change key 6 is sent (state 0 then 1) only when this code
                        // opened the page and it is still on top; activated is cleared either way.
                        if(activated){
                            if(JumpPage.isCarUiTop()){
                                CanbusKeys.sendKey(6, 0x00);
                                CanbusKeys.sendKey(6, 0x01);
                            }
                        }
                        activated = false;
                    }
                }
                break;
            case 1: {
                // Only bits 7 and 6 of the byte at offset + 5 are read, into slots 312 and 313.
                int p = offset + 5;
                CanbusUtil.sendParam(312, new int[]{(data[p] >> 7) & 1});
                CanbusUtil.sendParam(313, (data[p] >> 6) & 1);
                break;
            }
            case 2: {
                byte dash1Info = data[offset + 2];
                byte dash2Info = data[offset + 3];
                // The first payload byte picks the command and the second is a count or state; the
                // loop leaves index at the matching commandTable row, or at the row count when
                // nothing matches.
                command = dash1Info & 0xFF;
                int index = 0;
                while (index < commandTable.length && command != commandTable[index][0]) {
                    index++;
                }
                // lastIndex changes only for a matched, non-zero command, so a later frame with
                // command 0 still refers to the key found earlier.
                if (index < commandTable.length && command != 0) {
                    lastIndex = index;
                }

                switch (command) {
                    case 17:
                        // Commands 17 to 20 send their fixed key (7, 8, 31 or 30) as state 0 once
                        // per unit of the second byte and then state 1 once; a second byte of 3
                        // gives three state-0 events and one state-1 event, and 0 gives only the
                        // state-1 event.
                        for (int i = 0; i < (dash2Info & 0xff); i++) {
                            CanbusKeys.sendKey(7, 0x00);
                        }
                        CanbusKeys.sendKey(7, 0x01);
                        break;

                    case 18:
                        for (int i = 0; i < (dash2Info & 0xff); i++) {
                            CanbusKeys.sendKey(8, 0x00);
                        }
                        CanbusKeys.sendKey(8, 0x01);
                        break;

                    case 19:
                        for (int i = 0; i < (dash2Info & 0xff); i++) {
                            CanbusKeys.sendKey(31, 0x00);
                        }
                        CanbusKeys.sendKey(31, 0x01);
                        break;

                    case 20:
                        for (int i = 0; i < (dash2Info & 0xff); i++) {
                            CanbusKeys.sendKey(30, 0x00);
                        }
                        CanbusKeys.sendKey(30, 0x01);
                        break;

                    default:
                        // For other commands a second byte of 1 sends the matched row's key as
                        // state 0, and 0 sends state 1 for the row at lastIndex and then resets
                        // lastIndex to 0xff; other second-byte values send nothing.
                        if ((dash2Info & 0xff) == 0x01) {
                            if (index < commandTable.length) {
                                CanbusKeys.sendKey(commandTable[index][1], 0x00);
                            }
                        } else if ((dash2Info & 0xff) == 0) {
                            if (lastIndex < commandTable.length && lastIndex != 0xff) {
                                CanbusKeys.sendKey(commandTable[lastIndex][1], 0x01);
                            }
                            lastIndex = 0xff;
                        }
                        break;
                }
                break;
            }
            case 3: {
                // Bits of offset + 2 go to slots 10, 11, 12 (two bits), 62, 15 and 53; the low
                // nibble of offset + 3 goes to slot 21, and bit 3 of offset + 6 goes to slot 37
                // and is read again below as fahUnit.
                int p = offset + 2;
                CanbusUtil.sendParam(10, new int[]{(data[p] >> 7) & 1});
                CanbusUtil.sendParam(11, (data[p] >> 6) & 1);
                CanbusUtil.sendParam(12, (data[p] >> 4) & 3);
                CanbusUtil.sendParam(62, (data[p] >> 2) & 1);
                CanbusUtil.sendParam(15, (data[p] >> 1) & 1);
                CanbusUtil.sendParam(53, (data[p] >> 0) & 1);
                CanbusUtil.sendParam(21, (data[offset + 3] >> 0) & 0x0f);
                CanbusUtil.sendParam(37, new int[]{(data[offset + 6] >> 3) & 1});

                int temp1 = data[offset + 4] & 0xFF;
                int temp2 = data[offset + 5] & 0xFF;
                // When the persisted system property read here is true, the bytes at offset + 4
                // and offset + 5 are swapped before decoding; the pair at offset + 9 and offset +
                // 10 further down is never swapped.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    temp1 = data[offset + 5] & 0xFF;
                    temp2 = data[offset + 4] & 0xFF;
                }

                int fahUnit = ((data[offset + 6] >> 3) & 1);

                // Each temperature byte maps as: 0 to -2, 127 to -3, an in-range value to itself
                // and anything else to -1, where the range is 1..90 when fahUnit is 1 and 30..64
                // otherwise; with fahUnit 0 a byte of 40 sends 40 and 20 sends -1.
                if (temp1 == 0) {
                    CanbusUtil.sendParam(27, -2);
                } else if (temp1 == 127) {
                    CanbusUtil.sendParam(27, -3);
                } else {
                    if (fahUnit == 1) {
                        if (temp1 >= 1 && temp1 <= 90) {
                            CanbusUtil.sendParam(27, temp1);
                        } else {
                            CanbusUtil.sendParam(27, -1);
                        }
                    } else {
                        if (temp1 >= 30 && temp1 <= 64) {
                            CanbusUtil.sendParam(27, temp1);
                        } else {
                            CanbusUtil.sendParam(27, -1);
                        }
                    }
                }

                // Same mapping as temp1, sent to slot 28.
                if (temp2 == 0) {
                    CanbusUtil.sendParam(28, -2);
                } else if (temp2 == 127) {
                    CanbusUtil.sendParam(28, -3);
                } else {
                    if (fahUnit == 1) {
                        if (temp2 >= 1 && temp2 <= 90) {
                            CanbusUtil.sendParam(28, temp2);
                        } else {
                            CanbusUtil.sendParam(28, -1);
                        }
                    } else {
                        if (temp2 >= 30 && temp2 <= 64) {
                            CanbusUtil.sendParam(28, temp2);
                        } else {
                            CanbusUtil.sendParam(28, -1);
                        }
                    }
                }

                CanbusUtil.sendParam(17, (data[offset + 6] >> 7) & 1);
                CanbusUtil.sendParam(16, (data[offset + 6] >> 6) & 1);
                CanbusUtil.sendParam(54, (data[offset + 6] >> 4) & 3);
                CanbusUtil.sendParam(36, (data[offset + 6] >> 2) & 1);

                // 0 and 255 send tempOut(0); otherwise fahUnit 1 sends 600 + pm25 * 10 with bit 28
                // set, and fahUnit 0 sends 600 + pm25 * 5; e.g. pm25 = 50 gives 0x1000044C (1100
                // plus that bit) or 850.
                int pm25 = data[offset + 7] & 0xFF;
                if (pm25 != 255 && pm25 != 0) {
                    HandlerMain.tempOut(fahUnit == 1 ? 0x10000000 | (600 + pm25 * 10) : 600 + pm25 * 5);
                } else {
                    HandlerMain.tempOut(0);
                }
                CanbusUtil.sendParam(42, new int[]{(data[offset + 8] >> 7) & 1});
                CanbusUtil.sendParam(44, (data[offset + 8] >> 0) & 15);
                int temp1_2 = data[offset + 9] & 0xFF;
                int temp2_2 = data[offset + 10] & 0xFF;

                // Same mapping as temp1 for the bytes at offset + 9 and offset + 10, sent to slots
                // 40 and 41.
                if (temp1_2 == 0) {
                    CanbusUtil.sendParam(40, -2);
                } else if (temp1_2 == 127) {
                    CanbusUtil.sendParam(40, -3);
                } else {
                    if (fahUnit == 1) {
                        if (temp1_2 >= 1 && temp1_2 <= 90) {
                            CanbusUtil.sendParam(40, temp1_2);
                        } else {
                            CanbusUtil.sendParam(40, -1);
                        }
                    } else {
                        if (temp1_2 >= 30 && temp1_2 <= 64) {
                            CanbusUtil.sendParam(40, temp1_2);
                        } else {
                            CanbusUtil.sendParam(40, -1);
                        }
                    }
                }

                if (temp2_2 == 0) {
                    CanbusUtil.sendParam(41, -2);
                } else if (temp2_2 == 127) {
                    CanbusUtil.sendParam(41, -3);
                } else {
                    if (fahUnit == 1) {
                        if (temp2_2 >= 1 && temp2_2 <= 90) {
                            CanbusUtil.sendParam(41, temp2_2);
                        } else {
                            CanbusUtil.sendParam(41, -1);
                        }
                    } else {
                        if (temp2_2 >= 30 && temp2_2 <= 64) {
                            CanbusUtil.sendParam(41, temp2_2);
                        } else {
                            CanbusUtil.sendParam(41, -1);
                        }
                    }
                }

                // Two-bit modes: 1 -> (1, 0), 2 -> (1, 1), 3 -> (0, 1), otherwise (0, 0)
                int seatRelatedValue = data[offset + 11] & 3;
                int first = 0;
                int second = 0;
                switch (seatRelatedValue) {
                    case 1:
                        first = 1;
                        second = 0;
                        break;
                    case 2:
                        first = 1;
                        second = 1;
                        break;
                    case 3:
                        first = 0;
                        second = 1;
                        break;
                }
                // Bit 4 of offset + 11 goes to slot 18 here and to slot 22 below; the low two bits
                // feed slots 19 and 20 through the two-bit mapping.
                CanbusUtil.sendParam(18, (data[offset + 11] >> 4) & 1);
                CanbusUtil.sendParam(19, first);
                CanbusUtil.sendParam(20, second);

                // The same two-bit mapping repeats for bits 2-3 of offset + 11 (slots 23, 24),
                // bits 0-1 of offset + 12 (slots 46, 47) and bits 2-3 of offset + 12 (slots 82,
                // 83); first and second are reset to 0 each time, so a field of 0 yields (0, 0).
                seatRelatedValue = (data[offset + 11] >> 2) & 3;
                first = 0;
                second = 0;
                switch (seatRelatedValue) {
                    case 1:
                        first = 1;
                        second = 0;
                        break;
                    case 2:
                        first = 1;
                        second = 1;
                        break;
                    case 3:
                        first = 0;
                        second = 1;
                        break;
                }
                CanbusUtil.sendParam(22, (data[offset + 11] >> 4) & 1);
                CanbusUtil.sendParam(23, first);
                CanbusUtil.sendParam(24, second);
                CanbusUtil.sendParam(45, (data[offset + 11] >> 5) & 1);
                CanbusUtil.sendParam(13, (data[offset + 11] >> 6) & 1);
                CanbusUtil.sendParam(26, (data[offset + 11] >> 7) & 1);

                seatRelatedValue = data[offset + 12] & 3;
                first = 0;
                second = 0;
                switch (seatRelatedValue) {
                    case 1:
                        first = 1;
                        second = 0;
                        break;
                    case 2:
                        first = 1;
                        second = 1;
                        break;
                    case 3:
                        first = 0;
                        second = 1;
                        break;
                }
                CanbusUtil.sendParam(46, first);
                CanbusUtil.sendParam(47, second);

                seatRelatedValue = (data[offset + 12] >> 2) & 3;
                first = 0;
                second = 0;
                switch (seatRelatedValue) {
                    case 1:
                        first = 1;
                        second = 0;
                        break;
                    case 2:
                        first = 1;
                        second = 1;
                        break;
                    case 3:
                        first = 0;
                        second = 1;
                        break;
                }
                CanbusUtil.sendParam(82, first);
                CanbusUtil.sendParam(83, second);
                CanbusUtil.sendParam(43, (data[offset + 12] >> 6) & 1);
                CanbusUtil.sendParam(81, (data[offset + 12] >> 7) & 1);
                CanbusUtil.sendParam(67, (data[offset + 12] >> 5) & 1);

                // Bits 1, 2 and 3 of offset + 13 go to slots 52, 55 and 34.
                CanbusUtil.sendParam(52, new int[]{(data[offset + 13] >> 1) & 1});
                CanbusUtil.sendParam(55, (data[offset + 13] >> 2) & 1);
                CanbusUtil.sendParam(34, (data[offset + 13] >> 3) & 1);
                break;
            }
            case 4:
                // The four rear levels at offset + 2 to offset + 5 pass through
                // CommandPackets.decrementLevel before reaching HandlerMain; unlike type 5, this
                // type never calls HandlerMain.radar.
                int radarRl = data[offset + 2] & 0xFF;
                HandlerMain.radarRl(CommandPackets.decrementLevel(radarRl));
                HandlerMain.radarRml(CommandPackets.decrementLevel(data[offset + 3] & 0xFF));
                HandlerMain.radarRmr(CommandPackets.decrementLevel(data[offset + 4] & 0xFF));
                HandlerMain.radarRr(CommandPackets.decrementLevel(data[offset + 5] & 0xFF));
                break;

            case 5: {
                int level1 = data[offset + 2] & 0xFF;
                int level2 = data[offset + 3] & 0xFF;
                int level3 = data[offset + 4] & 0xFF;
                int level4 = data[offset + 5] & 0xFF;
                // All four front levels at 0 send radar(0). Otherwise radar(1) is sent, radarnum
                // set to 4 and CommandPackets.countdownTask scheduled only when at least one level
                // differs from the stored previous value and DataMain.sHostBackcar is 0; an
                // unchanged frame sends neither.
                if (level1 == 0 && level2 == 0 && level3 == 0 && level4 == 0) {
                    HandlerMain.radar(0);
                } else if ((CommandPackets.RadarFl != level1 || CommandPackets.RadarFml != level2
                        || CommandPackets.RadarFmr != level3 || CommandPackets.RadarFr != level4)
                        && DataMain.sHostBackcar == 0) {
                    HandlerMain.radar(1);
                    CommandPackets.radarnum = 4;
                    CanbusKeys.schedule(CommandPackets.countdownTask);
                }
                // Raw levels are stored after the comparison, so the next frame is compared
                // against this one; the values handed to HandlerMain go through decrementLevel,
                // the stored ones do not.
                CommandPackets.RadarFl = level1;
                CommandPackets.RadarFml = level2;
                CommandPackets.RadarFmr = level3;
                CommandPackets.RadarFr = level4;
                HandlerMain.radarFl(CommandPackets.decrementLevel(data[offset + 2] & 0xFF));
                HandlerMain.radarFml(CommandPackets.decrementLevel(data[offset + 3] & 0xFF));
                HandlerMain.radarFmr(CommandPackets.decrementLevel(data[offset + 4] & 0xFF));
                HandlerMain.radarFr(CommandPackets.decrementLevel(data[offset + 5] & 0xFF));
                break;
            }

            case 6:
                byte info = data[offset + 2];
                // DataCanbus.sDriverOnRight swaps bits 6 and 7 between slots 1 and 2: info 0x40
                // sets slot 1 when it is 0 and slot 2 otherwise. Bits 4, 5, 3 and 2 go to slots 3,
                // 4, 5 and 0 in both cases.
                if (DataCanbus.sDriverOnRight == 0) {
                    CanbusUtil.sendParam(1, (info >> 6) & 1);
                    CanbusUtil.sendParam(2, (info >> 7) & 1);
                } else {
                    CanbusUtil.sendParam(1, (info >> 7) & 1);
                    CanbusUtil.sendParam(2, (info >> 6) & 1);
                }
                CanbusUtil.sendParam(3, (info >> 4) & 1);
                CanbusUtil.sendParam(4, (info >> 5) & 1);
                CanbusUtil.sendParam(5, (info >> 3) & 1);
                CanbusUtil.sendParam(0, (info >> 2) & 1);
                break;

            case 7: {
                // Eight two-bit fields from offset + 2 and offset + 3 fill slots 299 to 306, four
                // more from offset + 4 fill 115 to 118, then three-bit and one-bit fields from
                // offset + 5 to offset + 8 and a seven-bit value plus top bit from offset + 9 run
                // up to slot 132.
                int p = offset + 2;
                CanbusUtil.sendParam(299, new int[]{(data[p] >> 0) & 3});
                CanbusUtil.sendParam(300, (data[p] >> 2) & 3);
                CanbusUtil.sendParam(301, (data[p] >> 4) & 3);
                CanbusUtil.sendParam(302, (data[p] >> 6) & 3);
                p = offset + 3;
                CanbusUtil.sendParam(303, new int[]{(data[p] >> 0) & 3});
                CanbusUtil.sendParam(304, (data[p] >> 2) & 3);
                CanbusUtil.sendParam(305, (data[p] >> 4) & 3);
                CanbusUtil.sendParam(306, (data[p] >> 6) & 3);
                p = offset + 4;
                CanbusUtil.sendParam(115, new int[]{(data[p] >> 0) & 3});
                CanbusUtil.sendParam(116, (data[p] >> 2) & 3);
                CanbusUtil.sendParam(117, (data[p] >> 4) & 3);
                CanbusUtil.sendParam(118, (data[p] >> 6) & 3);
                p = offset + 5;
                CanbusUtil.sendParam(119, new int[]{(data[p] >> 0) & 7});
                CanbusUtil.sendParam(120, (data[p] >> 3) & 1);
                CanbusUtil.sendParam(121, (data[p] >> 4) & 7);
                CanbusUtil.sendParam(122, (data[p] >> 7) & 1);
                p = offset + 6;
                CanbusUtil.sendParam(123, new int[]{(data[p] >> 0) & 7});
                CanbusUtil.sendParam(124, (data[p] >> 4) & 7);
                p = offset + 7;
                CanbusUtil.sendParam(125, new int[]{(data[p] >> 0) & 7});
                CanbusUtil.sendParam(126, (data[p] >> 3) & 1);
                CanbusUtil.sendParam(127, (data[p] >> 4) & 7);
                CanbusUtil.sendParam(128, (data[p] >> 7) & 1);
                p = offset + 8;
                CanbusUtil.sendParam(129, new int[]{(data[p] >> 0) & 7});
                CanbusUtil.sendParam(130, (data[p] >> 4) & 7);
                p = offset + 9;
                CanbusUtil.sendParam(131, new int[]{(data[p] >> 0) & 0x7f});
                CanbusUtil.sendParam(132, (data[p] >> 7) & 1);
                break;
            }

            case 8:
                // Reads bit 7 of offset + 5 and the low seven bits of offset + 8; the other
                // payload bytes are skipped.
                CanbusUtil.sendParam(308, (data[offset + 5] >> 7) & 1);
                CanbusUtil.sendParam(309, data[offset + 8] & 0x7f);
                break;

            case 53: {
                int p = offset + 2;
                // Bits 5 and 4 of the first payload byte go to CommandPackets.updateLightTimers,
                // with 0 as the third argument.
                CommandPackets.updateLightTimers((data[p] >> 5) & 1, (data[p] >> 4) & 1, 0);
                // Big-endian 16-bit value from offset + 4 and offset + 5, e.g. 0x01, 0x2C gives
                // 300; each byte is masked so sign extension cannot leak into the result.
                int bitrate = (data[offset + 4] << 8) & 0xFF00 | data[offset + 5] & 0xFF;
                CanbusUtil.sendParam(133, bitrate);
                // Big-endian 32-bit value from offset + 9 to offset + 12, e.g. 00 01 00 00 gives
                // 65536; a first byte of 0x80 or more makes the int negative.
                int dVDBt = (data[offset + 9] << 24) & 0xFF000000 | (data[offset + 10] << 16) & 0xFF0000
                        | ((data[offset + 11] << 8) & 0xFF00)
                        | (data[offset + 12] & 0xFF);
                CanbusUtil.sendParam(134, new int[]{dVDBt});
                break;
            }
            case 54: {
                int p = offset + 2;
                // Splits one byte into its high nibble (slot 310) and low nibble (slot 311), e.g.
                // 0x5A gives 5 and 10.
                CanbusUtil.sendParam(310, new int[]{(data[p] >> 4) & 0xf});
                CanbusUtil.sendParam(311, (data[p] >> 0) & 0xf);
                break;
            }
            case 55:
                // Three big-endian 16-bit values from the byte pairs at offset + 2, + 4 and + 6,
                // e.g. 0x12, 0x34 gives 4660.
                CanbusUtil.sendParam(135, (data[offset + 2] << 8) & 0xFF00 | data[offset + 3] & 0xFF);
                CanbusUtil.sendParam(136, (data[offset + 4] << 8) & 0xFF00 | data[offset + 5] & 0xFF);
                CanbusUtil.sendParam(137, new int[]{(data[offset + 6] << 8) & 0xFF00 | data[offset + 7] & 0xFF});
                break;
            case 56: {
                // Mixes whole bytes, nibbles, two-bit fields and single bits from offset + 2 to
                // offset + 14 into slots 138 to 169; each field is shifted to bit 0 and masked to
                // its width, and the '>> 0 ... & 0xff' forms simply take the unsigned byte.
                CanbusUtil.sendParam(138, data[offset + 2] & 0xff);
                int p = offset + 3;
                CanbusUtil.sendParam(139, new int[]{(data[p] >> 7) & 1});
                CanbusUtil.sendParam(140, (data[p] >> 6) & 1);
                CanbusUtil.sendParam(141, (data[p] >> 4) & 3);
                CanbusUtil.sendParam(142, (data[p] >> 3) & 1);
                CanbusUtil.sendParam(143, (data[p] >> 2) & 1);
                CanbusUtil.sendParam(144, (data[p] >> 0) & 3);
                p = offset + 4;
                CanbusUtil.sendParam(145, new int[]{(data[p] >> 7) & 1});
                CanbusUtil.sendParam(146, (data[p] >> 6) & 1);
                CanbusUtil.sendParam(147, (data[p] >> 5) & 1);
                CanbusUtil.sendParam(148, (data[p] >> 4) & 1);
                CanbusUtil.sendParam(149, (data[p] >> 3) & 1);
                CanbusUtil.sendParam(150, (data[p] >> 2) & 1);
                CanbusUtil.sendParam(151, (data[p] >> 1) & 1);
                CanbusUtil.sendParam(152, (data[offset + 5] >> 0) & 0xff);
                p = offset + 6;
                CanbusUtil.sendParam(153, new int[]{(data[p] >> 4) & 0xf});
                CanbusUtil.sendParam(154, (data[p] >> 0) & 0xf);
                CanbusUtil.sendParam(155, (data[offset + 7] >> 0) & 0xff);
                CanbusUtil.sendParam(156, (data[offset + 8] >> 0) & 0xff);
                CanbusUtil.sendParam(157, (data[offset + 9] >> 0) & 0xff);
                CanbusUtil.sendParam(158, (data[offset + 10] >> 0) & 0xff);
                CanbusUtil.sendParam(159, (data[offset + 11] >> 0) & 0xff);
                p = offset + 12;
                CanbusUtil.sendParam(160, new int[]{(data[p] >> 4) & 0xf});
                CanbusUtil.sendParam(161, (data[p] >> 0) & 0xf);
                p = offset + 13;
                CanbusUtil.sendParam(162, new int[]{(data[p] >> 7) & 1});
                CanbusUtil.sendParam(163, (data[p] >> 6) & 1);
                CanbusUtil.sendParam(164, (data[p] >> 5) & 1);
                CanbusUtil.sendParam(165, (data[p] >> 4) & 1);
                CanbusUtil.sendParam(166, (data[p] >> 0) & 0xf);
                p = offset + 14;
                CanbusUtil.sendParam(167, new int[]{(data[p] >> 6) & 3});
                CanbusUtil.sendParam(168, (data[p] >> 4) & 3);
                CanbusUtil.sendParam(169, (data[p] >> 3) & 1);
                break;
            }

            case 101: {
                int p = offset + 2;
                // Six single bits of offset + 2 (bits 7 down to 2), four of offset + 3 (bits 7
                // down to 4) and the whole byte at offset + 4 go to slots 170 to 180.
                CanbusUtil.sendParam(170, new int[]{(data[p] >> 7) & 1});
                CanbusUtil.sendParam(171, (data[p] >> 6) & 1);
                CanbusUtil.sendParam(172, (data[p] >> 5) & 1);
                CanbusUtil.sendParam(173, (data[p] >> 4) & 1);
                CanbusUtil.sendParam(174, (data[p] >> 3) & 1);
                CanbusUtil.sendParam(175, (data[p] >> 2) & 1);
                p = offset + 3;
                CanbusUtil.sendParam(176, new int[]{(data[p] >> 7) & 1});
                CanbusUtil.sendParam(177, (data[p] >> 6) & 1);
                CanbusUtil.sendParam(178, (data[p] >> 5) & 1);
                CanbusUtil.sendParam(179, (data[p] >> 4) & 1);
                CanbusUtil.sendParam(180, data[offset + 4] & 0xff);
                break;
            }

            case 102: {
                // Six-bit values come from offset + 2, + 3, + 4, + 6, + 7 and + 8, while offset +
                // 5 is split into its top bit (slot 184) and low seven bits (slot 185).
                CanbusUtil.sendParam(181, (data[offset + 2] >> 0) & 0x3f);
                CanbusUtil.sendParam(182, (data[offset + 3] >> 0) & 0x3f);
                CanbusUtil.sendParam(183, (data[offset + 4] >> 0) & 0x3f);
                int p = offset + 5;
                CanbusUtil.sendParam(184, new int[]{(data[p] >> 7) & 1});
                CanbusUtil.sendParam(185, (data[p] >> 0) & 0x7f);
                CanbusUtil.sendParam(186, (data[offset + 6] >> 0) & 0x3f);
                CanbusUtil.sendParam(187, (data[offset + 7] >> 0) & 0x3f);
                CanbusUtil.sendParam(188, (data[offset + 8] >> 0) & 0x3f);
                break;
            }

            // Type 103 shares the first ten payload bytes of the layout used by types 104 to 109,
            // but takes its first flag from bit 6 instead of bit 5 and ends with a ten-bit value
            // built from the low two bits of offset + 16 and the byte at offset + 17.
            case 103: {
                int p = offset + 2;
                CanbusUtil.sendParam(189, new int[]{(data[p] >> 6) & 1});
                CanbusUtil.sendParam(190, (data[p] >> 5) & 1);
                CanbusUtil.sendParam(191, (data[p] >> 4) & 1);
                CanbusUtil.sendParam(192, (data[p] >> 2) & 3);
                // 18-bit value: the low two bits of offset + 2 become bits 16-17, then offset + 3
                // and offset + 4; e.g. 0x01, 0x00, 0x10 gives 65552.
                CanbusUtil.sendParam(193, (data[p] & 3) << 16 | (data[offset + 3] << 8) & 0xff00 | data[offset + 4] & 0xff);
                p = offset + 5;
                CanbusUtil.sendParam(194, new int[]{(data[p] >> 1) & 0x7f});
                // Nine-bit value from bit 0 of offset + 5 and the byte at offset + 6 (1, 0x2C
                // gives 300), followed by a ten-bit value from the low two bits of offset + 7 and
                // the byte at offset + 8.
                CanbusUtil.sendParam(195, (data[p] & 1) << 8 | data[offset + 6] & 0xff);
                CanbusUtil.sendParam(196, (data[offset + 7] & 3) << 8 | data[offset + 8] & 0xff);
                // 22-bit value: the low six bits of offset + 9 become bits 16-21, offset + 10 bits
                // 8-15 and offset + 11 bits 0-7; e.g. 01 02 03 gives 66051.
                CanbusUtil.sendParam(197, new int[]{(data[offset + 10] << 8) & 0xff00 | (data[offset + 9] & 0x3f) << 16 | data[offset + 11] & 0xff});
                CanbusUtil.sendParam(198, data[offset + 12] & 0x3f);
                CanbusUtil.sendParam(199, data[offset + 13] & 0x3f);
                CanbusUtil.sendParam(200, data[offset + 14] & 0x3f);
                CanbusUtil.sendParam(201, data[offset + 15] & 0x7f);
                CanbusUtil.sendParam(202, new int[]{data[offset + 17] & 0xff | (data[offset + 16] & 3) << 8});
                break;
            }

            // Types 104 to 109 decode one identical layout into consecutive blocks of sixteen
            // slots, 203-218 up to 283-298, so a layout change must be made in all six cases; past
            // type 103's fields they add a four-bit value at offset + 16 and six-bit values at
            // offset + 17 to + 19.
            case 104: {
                int p = offset + 2;
                CanbusUtil.sendParam(203, new int[]{(data[p] >> 5) & 1});
                CanbusUtil.sendParam(204, (data[p] >> 4) & 1);
                CanbusUtil.sendParam(205, (data[p] >> 2) & 3);
                CanbusUtil.sendParam(206, (data[p] & 3) << 16 | (data[offset + 3] << 8) & 0xff00 | data[offset + 4] & 0xff);
                p = offset + 5;
                CanbusUtil.sendParam(207, new int[]{(data[p] >> 1) & 0x7f});
                CanbusUtil.sendParam(208, (data[p] & 1) << 8 | data[offset + 6] & 0xff);
                CanbusUtil.sendParam(209, (3 & data[offset + 7]) << 8 | data[offset + 8] & 0xff);
                CanbusUtil.sendParam(210, new int[]{(data[offset + 10] << 8) & 0xff00 | (data[offset + 9] & 0x3f) << 16 | data[offset + 11] & 0xff});
                CanbusUtil.sendParam(211, data[offset + 12] & 0x3f);
                CanbusUtil.sendParam(212, data[offset + 13] & 0x3f);
                CanbusUtil.sendParam(213, data[offset + 14] & 0x3f);
                CanbusUtil.sendParam(214, data[offset + 15] & 0x7f);
                CanbusUtil.sendParam(215, data[offset + 16] & 0xf);
                CanbusUtil.sendParam(216, data[offset + 17] & 0x3f);
                CanbusUtil.sendParam(217, data[offset + 18] & 0x3f);
                CanbusUtil.sendParam(218, data[offset + 19] & 0x3f);
                break;
            }

            // Same layout as type 104, written to slots 219 to 234.
            case 105: {
                int p = offset + 2;
                CanbusUtil.sendParam(219, new int[]{(data[p] >> 5) & 1});
                CanbusUtil.sendParam(220, (data[p] >> 4) & 1);
                CanbusUtil.sendParam(221, (data[p] >> 2) & 3);
                CanbusUtil.sendParam(222, (data[p] & 3) << 16 | (data[offset + 3] << 8) & 0xff00 | data[offset + 4] & 0xff);
                p = offset + 5;
                CanbusUtil.sendParam(223, new int[]{(data[p] >> 1) & 0x7f});
                CanbusUtil.sendParam(224, (data[p] & 1) << 8 | data[offset + 6] & 0xff);
                CanbusUtil.sendParam(225, (3 & data[offset + 7]) << 8 | data[offset + 8] & 0xff);
                CanbusUtil.sendParam(226, new int[]{(data[offset + 10] << 8) & 0xff00 | (data[offset + 9] & 0x3f) << 16 | data[offset + 11] & 0xff});
                CanbusUtil.sendParam(227, data[offset + 12] & 0x3f);
                CanbusUtil.sendParam(228, data[offset + 13] & 0x3f);
                CanbusUtil.sendParam(229, data[offset + 14] & 0x3f);
                CanbusUtil.sendParam(230, data[offset + 15] & 0x7f);
                CanbusUtil.sendParam(231, data[offset + 16] & 0xf);
                CanbusUtil.sendParam(232, data[offset + 17] & 0x3f);
                CanbusUtil.sendParam(233, data[offset + 18] & 0x3f);
                CanbusUtil.sendParam(234, data[offset + 19] & 0x3f);
                break;
            }

            // Same layout as type 104, written to slots 235 to 250.
            case 106: {
                int p = offset + 2;
                CanbusUtil.sendParam(235, new int[]{(data[p] >> 5) & 1});
                CanbusUtil.sendParam(236, (data[p] >> 4) & 1);
                CanbusUtil.sendParam(237, (data[p] >> 2) & 3);
                CanbusUtil.sendParam(238, (data[p] & 3) << 16 | (data[offset + 3] << 8) & 0xff00 | data[offset + 4] & 0xff);
                p = offset + 5;
                CanbusUtil.sendParam(239, new int[]{(data[p] >> 1) & 0x7f});
                CanbusUtil.sendParam(240, (data[p] & 1) << 8 | data[offset + 6] & 0xff);
                CanbusUtil.sendParam(241, (3 & data[offset + 7]) << 8 | data[offset + 8] & 0xff);
                CanbusUtil.sendParam(242, new int[]{(data[offset + 10] << 8) & 0xff00 | (data[offset + 9] & 0x3f) << 16 | data[offset + 11] & 0xff});
                CanbusUtil.sendParam(243, data[offset + 12] & 0x3f);
                CanbusUtil.sendParam(244, data[offset + 13] & 0x3f);
                CanbusUtil.sendParam(245, data[offset + 14] & 0x3f);
                CanbusUtil.sendParam(246, data[offset + 15] & 0x7f);
                CanbusUtil.sendParam(247, data[offset + 16] & 0xf);
                CanbusUtil.sendParam(248, data[offset + 17] & 0x3f);
                CanbusUtil.sendParam(249, data[offset + 18] & 0x3f);
                CanbusUtil.sendParam(250, data[offset + 19] & 0x3f);
                break;
            }

            // Same layout as type 104, written to slots 251 to 266.
            case 107: {
                int p = offset + 2;
                CanbusUtil.sendParam(251, new int[]{(data[p] >> 5) & 1});
                CanbusUtil.sendParam(252, (data[p] >> 4) & 1);
                CanbusUtil.sendParam(253, (data[p] >> 2) & 3);
                CanbusUtil.sendParam(254, (data[p] & 3) << 16 | (data[offset + 3] << 8) & 0xff00 | data[offset + 4] & 0xff);
                p = offset + 5;
                CanbusUtil.sendParam(255, new int[]{(data[p] >> 1) & 0x7f});
                CanbusUtil.sendParam(256, (data[p] & 1) << 8 | data[offset + 6] & 0xff);
                CanbusUtil.sendParam(257, (3 & data[offset + 7]) << 8 | data[offset + 8] & 0xff);
                CanbusUtil.sendParam(258, new int[]{(data[offset + 10] << 8) & 0xff00 | (data[offset + 9] & 0x3f) << 16 | data[offset + 11] & 0xff});
                CanbusUtil.sendParam(259, data[offset + 12] & 0x3f);
                CanbusUtil.sendParam(260, data[offset + 13] & 0x3f);
                CanbusUtil.sendParam(261, data[offset + 14] & 0x3f);
                CanbusUtil.sendParam(262, data[offset + 15] & 0x7f);
                CanbusUtil.sendParam(263, data[offset + 16] & 0xf);
                CanbusUtil.sendParam(264, data[offset + 17] & 0x3f);
                CanbusUtil.sendParam(265, data[offset + 18] & 0x3f);
                CanbusUtil.sendParam(266, data[offset + 19] & 0x3f);
                break;
            }

            // Same layout as type 104, written to slots 267 to 282.
            case 108: {
                int p = offset + 2;
                CanbusUtil.sendParam(267, new int[]{(data[p] >> 5) & 1});
                CanbusUtil.sendParam(268, (data[p] >> 4) & 1);
                CanbusUtil.sendParam(269, (data[p] >> 2) & 3);
                CanbusUtil.sendParam(270, (data[p] & 3) << 16 | (data[offset + 3] << 8) & 0xff00 | data[offset + 4] & 0xff);
                p = offset + 5;
                CanbusUtil.sendParam(271, new int[]{(data[p] >> 1) & 0x7f});
                CanbusUtil.sendParam(272, (data[p] & 1) << 8 | data[offset + 6] & 0xff);
                CanbusUtil.sendParam(273, (3 & data[offset + 7]) << 8 | data[offset + 8] & 0xff);
                CanbusUtil.sendParam(274, new int[]{(data[offset + 10] << 8) & 0xff00 | (data[offset + 9] & 0x3f) << 16 | data[offset + 11] & 0xff});
                CanbusUtil.sendParam(275, data[offset + 12] & 0x3f);
                CanbusUtil.sendParam(276, data[offset + 13] & 0x3f);
                CanbusUtil.sendParam(277, data[offset + 14] & 0x3f);
                CanbusUtil.sendParam(278, data[offset + 15] & 0x7f);
                CanbusUtil.sendParam(279, data[offset + 16] & 0xf);
                CanbusUtil.sendParam(280, data[offset + 17] & 0x3f);
                CanbusUtil.sendParam(281, data[offset + 18] & 0x3f);
                CanbusUtil.sendParam(282, data[offset + 19] & 0x3f);
                break;
            }

            // Same layout as type 104, written to slots 283 to 298, the last block.
            case 109: {
                int p = offset + 2;
                CanbusUtil.sendParam(283, new int[]{(data[p] >> 5) & 1});
                CanbusUtil.sendParam(284, (data[p] >> 4) & 1);
                CanbusUtil.sendParam(285, (data[p] >> 2) & 3);
                CanbusUtil.sendParam(286, (data[p] & 3) << 16 | (data[offset + 3] << 8) & 0xff00 | data[offset + 4] & 0xff);
                p = offset + 5;
                CanbusUtil.sendParam(287, new int[]{(data[p] >> 1) & 0x7f});
                CanbusUtil.sendParam(288, (data[p] & 1) << 8 | data[offset + 6] & 0xff);
                CanbusUtil.sendParam(289, (3 & data[offset + 7]) << 8 | data[offset + 8] & 0xff);
                CanbusUtil.sendParam(290, new int[]{(data[offset + 10] << 8) & 0xff00 | (data[offset + 9] & 0x3f) << 16 | data[offset + 11] & 0xff});
                CanbusUtil.sendParam(291, data[offset + 12] & 0x3f);
                CanbusUtil.sendParam(292, data[offset + 13] & 0x3f);
                CanbusUtil.sendParam(293, data[offset + 14] & 0x3f);
                CanbusUtil.sendParam(294, data[offset + 15] & 0x7f);
                CanbusUtil.sendParam(295, data[offset + 16] & 0xf);
                CanbusUtil.sendParam(296, data[offset + 17] & 0x3f);
                CanbusUtil.sendParam(297, data[offset + 18] & 0x3f);
                CanbusUtil.sendParam(298, data[offset + 19] & 0x3f);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Every write from onSwitchCommand uses this frame: first argument 227, command byte -30 (0xE2
     * as an unsigned byte), length 2, then the setting number and its value.
     */
    public final void sendSetting(int arg1, int arg2) {
        ToolkitDev.writeMcu(227, -30, 2, arg1, arg2);
    }

    public final void openSeatSettings() {
        // Starts the seat settings activity only when it is not already the top activity, so
        // repeated type-112 frames do not relaunch it; FLAG_ACTIVITY_NEW_TASK lets startActivity
        // run from a non-Activity context.
        String activityTop = CanbusUtil.getTopActivityClassName();
        if (!activityTop.equals("com.valdetra.carinfo.lz.jaguar.TDLandRoverCarSeatSet")) {
            Intent intent = new Intent();
            intent.setClassName("", "com.valdetra.carinfo.lz.jaguar.TDLandRoverCarSeatSet");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            App.getInstance().startActivity(intent);
        }
    }

    public final void sendModeCommand(int arg) {
        // Sends the mode with value 1 and then with value 0, separated by
        // ToolkitApp.threadSleep(100L) on the calling thread; e.g. cmd code 1003 gives 0xa8 frames
        // 0x12, 0x01 and then 0x12, 0x00.
        byte mode = (byte) arg;
        ToolkitDev.writeMcu(new int[]{227, 0xa8, 0x02, mode, 0x01});
        ToolkitApp.threadSleep(100L);
        ToolkitDev.writeMcu(227, 0xa8, 0x02, mode, 0x00);
    }

    @Override
    public void register(IModuleCallback request, int i, int mask) {
        // Indexes outside 0 to 313 are ignored; 313 is the highest slot parseFrame sends (type 1),
        // so every decoded slot can be registered, and a valid index gets its current
        // DataCanbus.DATA value through ModuleCallbackList.update.
        if (i < 0 || i >= 314) {
            return;
        }
        ModuleCallbackList.update(request, i, DataCanbus.DATA[i]);
    }

    @Override
    public ModuleObject get(int i, int[] iArr, float[] fArr, String[] strArr) {
        // Always returns null, whatever index or arrays are passed.
        return null;
    }
}
