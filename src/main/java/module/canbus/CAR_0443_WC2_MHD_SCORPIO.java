/*
 * Turns frames from the car bus into key events, a steering angle, radar and outside-temperature
 * values and numbered params, and writes clock and source frames back to the MCU. parseFrame
 * chooses the work from the byte at start + 1. Key frames keep currentId and activeIndex between
 * calls, so a release reaches the key that was pressed. onInit queues timeSyncTask and ties
 * startTask to the accessory-on event. startTask then posts tickTask and sets countdown, which
 * tickTask runs down while it sends a source-dependent frame. onRelease undoes those
 * registrations, and register answers from CanBusState.slotValues.
 */
package module.canbus;

import app.canbus.*;

import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import module.bt.DataBt;
import util.ModuleCallbackList;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import dev.ToolkitDev;

/**
 * Decodes frames by the command byte at start + 1 into key events, the steering angle, HandlerMain
 * values and numbered params.
 */
public class CAR_0443_WC2_MHD_SCORPIO extends BaseModule {
    /**
     * Each row maps a frame key id to the key code passed to CanbusKeys.sendKey.
     */
    public int[][] idTable = {{0x01, 7}, {0x02, 8}, {0x03, 12}, {0x04, 13}, {0x08, 3}, {0x09, 4}, {0x0b, 2}};
    /**
     * Last key id read, unsigned, from a 0x11 frame, or 255 until the first one arrives. Every
     * 0x11 frame overwrites it, and it is only read inside parseFrame.
     */
    public int currentId = 255;
    /**
     * 255 means no key is held.
     */
    public int activeIndex = 255;

    /**
     * Sends the current local time to the MCU in one frame. onInit adds it to the CanbusFactory
     * queue and onRelease removes it again.
     */
    public Runnable timeSyncTask = new Runnable() {
        @Override
        public void run() {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            // The flag is 1 when the system clock uses 24-hour format. The hour byte is 0 to 23 in
            // both formats, and seconds are never sent.
            byte b24h = (byte) (DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0);
            // Time.year is the full year and Time.month counts from 0, so year 2024 with month
            // index 2 is sent as 24 and 3.
            byte year = (byte) (time.year - 2000);
            byte month = (byte) (time.month + 1);
            byte day = (byte) time.monthDay;
            ToolkitDev.writeMcu(0xe3, 0x0a, (byte) 0xcb, 0x00, (byte) time.hour, (byte) time.minute, 0x00, 0x00, b24h, year, month, day, (byte) 0x02);
        }
    };

    @Override
    public void onInit() {
        // settings is filled before anything is registered. startTask is tied to NE_ACC_ON with
        // argument 1 and timeSyncTask joins the queue, and onRelease takes both off again.
        settings.packageNames = new String[]{"com.valdetra.canbus"};
        settings.priority = 1;
        settings.mode = 1;
        settings.displayFlag = 1;
        settings.lockFlag = 0;
        settings.syncFlag = 0;
        EventMain.NE_ACC_ON.addNotify(startTask, 1);
        CanbusFactory.addToQueueJ(timeSyncTask);
    }

    @Override
    public void cmd(int i, int[] valuesInt, float[] valuesFloat, String[] valuesString) {
        // Only request 0 is handled and other values are ignored. valuesInt needs at least two
        // entries, and the last two bytes are always 0xff.
        if (i == 0) {
            ToolkitDev.writeMcu(0xe3, 0x04, 0x6f, valuesInt[0], valuesInt[1], 0xff, 0xff);
        }
    }

    @Override
    public void parseFrame(byte[] buffer, int start, int len) {
        // The command byte is compared as a signed Java byte, so a value of 0x80 or above needs a
        // (byte) cast in its case label. Unknown commands reach the empty default.
        switch (buffer[start + 1]) {
            case 0x11:
                // Byte 4 is the key id and byte 5 the pressed state, both read unsigned. An id
                // missing from idTable leaves i equal to idTable.length and leaves activeIndex
                // unchanged.
                currentId = buffer[start + 4] & 0xff;
                int i;
                for (i = 0; i < idTable.length; i++) {
                    if (currentId == idTable[i][0]) {
                        // No idTable row holds id 0, so every match updates activeIndex.
                        if (currentId != 0) {
                            activeIndex = i;
                        }
                        break;
                    }
                }
                // Ids 0x09 and 0x08 send press and release together when byte 5 is 1. They pick
                // the key code from DataBt.sPhoneState and never go through the tracked release in
                // the default branch.
                switch (currentId) {
                    case 0x09: {
                        // Only state 1 sends. A state-0 frame for this id sends nothing here.
                        if ((buffer[start + 5] & 0xff) == 1) {
                            // An sPhoneState of 4 selects key 26 instead of key 4.
                            if (DataBt.sPhoneState != 4) {
                                CanbusKeys.sendKey(4, 0);
                                CanbusKeys.sendKey(4, 1);
                            } else {
                                CanbusKeys.sendKey(26, 0);
                                CanbusKeys.sendKey(26, 1);
                            }
                        }
                    }
                    break;
                    case 0x08: {
                        if ((buffer[start + 5] & 0xff) == 1) {
                            // States 3, 4 and 5 send key 18, and any other state sends key 3.
                            switch (DataBt.sPhoneState) {
                                case 3:
                                case 4:
                                case 5:
                                    CanbusKeys.sendKey(18, 0);
                                    CanbusKeys.sendKey(18, 1);
                                    break;
                                default:
                                    CanbusKeys.sendKey(3, 0);
                                    CanbusKeys.sendKey(3, 1);
                                    break;
                            }
                        }
                    }
                    break;
                    default:
                        // A release frame whose id matches no entry keeps activeIndex from the
                        // press, so the release goes to the key that was pressed. activeIndex only
                        // ever holds a table index or 255, so indexing idTable with it on release
                        // stays in bounds.
                        if (currentId != 0 && (buffer[start + 5] & 0xff) != 0) {
                            // key pressed
                            if (i < idTable.length) {
                                CanbusKeys.sendKey(idTable[i][1], 0);
                            }
                        } else {
                            // key released
                            if (activeIndex != 255) {
                                CanbusKeys.sendKey(idTable[activeIndex][1], 1);

                            }
                            // Resetting to 255 means a second release frame sends nothing.
                            activeIndex = 255;
                        }
                        break;
                }

                // Byte 9 is passed before byte 8, both unsigned. Every 0x11 frame updates the
                // angle, whatever happened with the key.
                CanbusFactory.sendSteerAngleSigned16(buffer[start + 9] & 0xff, buffer[start + 8] & 0xff, true, 540);


                break;
            case 0x12:
                // p keeps the sign of the byte, but each shift is masked with 1, so the bit read
                // is not affected. For example, 0xC0 gives params 1 and 2 both 1 and params 3 to 5
                // all 0.
                int p = buffer[start + 4];
                // With reverseFlag set, bits 7 and 6 of byte 4 trade places between params 1 and
                // 2. Params 3 to 5 read the same bits either way.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (p >> 7) & 0b00000001);
                    CanbusFactory.sendParam(2, (p >> 6) & 0b00000001);
                } else {
                    CanbusFactory.sendParam(1, (p >> 6) & 0b00000001);
                    CanbusFactory.sendParam(2, (p >> 7) & 0b00000001);
                }
                CanbusFactory.sendParam(3, (p >> 5) & 0b00000001);
                CanbusFactory.sendParam(4, (p >> 4) & 0b00000001);
                CanbusFactory.sendParam(5, (p >> 3) & 0b00000001);
                break;
            case 0x41:
                // Bytes 2 to 5, unsigned, go in that order to radarRl, radarRml, radarRmr and
                // radarRr, each first passed through CommandPackets.encodeSpeedSetting.
                HandlerMain.radarRl(CommandPackets.encodeSpeedSetting((buffer[start + 2] & 0xff)));
                HandlerMain.radarRml(CommandPackets.encodeSpeedSetting((buffer[start + 3] & 0xff)));
                HandlerMain.radarRmr(CommandPackets.encodeSpeedSetting((buffer[start + 4] & 0xff)));
                HandlerMain.radarRr(CommandPackets.encodeSpeedSetting((buffer[start + 5] & 0xff)));
                break;
            case 0x61:
                // Bits 0 and 1 of byte 2 go to params 98 and 99, so a byte of 0x02 gives 0 and 1.
                CanbusFactory.sendParam(98, (buffer[start + 2] >> 0) & 0b00000001);
                CanbusFactory.sendParam(99, (buffer[start + 2] >> 1) & 0b00000001);
                break;
            case 0x48:
                // Bits 7 and 6 of byte 2 go to params 105 and 106, and bits 7 to 3 of byte 3 go to
                // params 117 to 121.
                CanbusFactory.sendParam(105, (buffer[start + 2] >> 7) & 0b00000001);
                CanbusFactory.sendParam(106, (buffer[start + 2] >> 6) & 0b00000001);
                CanbusFactory.sendParam(117, (buffer[start + 3] >> 7) & 0b00000001);
                CanbusFactory.sendParam(118, (buffer[start + 3] >> 6) & 0b00000001);
                CanbusFactory.sendParam(119, (buffer[start + 3] >> 5) & 0b00000001);
                CanbusFactory.sendParam(120, (buffer[start + 3] >> 4) & 0b00000001);
                CanbusFactory.sendParam(121, (buffer[start + 3] >> 3) & 0b00000001);
                // Byte 4 is the high byte and byte 5 the low byte. The masks strip the sign
                // extension of Java bytes, so 0x01, 0x2C gives 300. The following lines and case
                // 0x13 use the same layout.
                CanbusFactory.sendParam(107, ((buffer[start + 4] << 8) & 0x0000ff00) | (buffer[start + 5] & 0x000000ff));
                CanbusFactory.sendParam(108, ((buffer[start + 6] << 8) & 0x0000ff00) | (buffer[start + 7] & 0x000000ff));
                CanbusFactory.sendParam(109, ((buffer[start + 8] << 8) & 0x0000ff00) | (buffer[start + 9] & 0x000000ff));
                CanbusFactory.sendParam(110, ((buffer[start + 10] << 8) & 0x0000ff00) | (buffer[start + 11] & 0x000000ff));
                CanbusFactory.sendParam(111, ((buffer[start + 12] << 8) & 0x0000ff00) | (buffer[start + 13] & 0x000000ff));
                // Bytes 14 to 18 are single unsigned values for params 112 to 116, so each lies in
                // 0 to 255.
                CanbusFactory.sendParam(112, (buffer[start + 14] & 0x000000ff));
                CanbusFactory.sendParam(113, (buffer[start + 15] & 0x000000ff));
                CanbusFactory.sendParam(114, (buffer[start + 16] & 0x000000ff));
                CanbusFactory.sendParam(115, (buffer[start + 17] & 0x000000ff));
                CanbusFactory.sendParam(116, (buffer[start + 18] & 0x000000ff));
                break;
            case 0x13:
                // Byte pairs 2–3 through 8–9 give four 16-bit values for params 100 to 103, and
                // byte 10 alone goes to param 104. For example, 0x00 0xFA gives 250.
                CanbusFactory.sendParam(100, (((buffer[start + 2] << 8) & 0x0000ff00) | (buffer[start + 3] & 0x000000ff)));
                CanbusFactory.sendParam(101, (((buffer[start + 4] << 8) & 0x0000ff00) | (buffer[start + 5] & 0x000000ff)));
                CanbusFactory.sendParam(102, (((buffer[start + 6] << 8) & 0x0000ff00) | (buffer[start + 7] & 0x000000ff)));
                CanbusFactory.sendParam(103, (((buffer[start + 8] << 8) & 0x0000ff00) | (buffer[start + 9] & 0x000000ff)));
                CanbusFactory.sendParam(104, (buffer[start + 10] & 0x000000ff));
                break;
            case 0x31:
                // Each param reads a fixed bit, so byte 2 = 0x48 sets params 10 and 13 to 1.
                CanbusFactory.sendParam(10, (buffer[start + 2] >> 6) & 0b00000001);
                CanbusFactory.sendParam(13, (buffer[start + 2] >> 3) & 0b00000001);
                CanbusFactory.sendParam(11, (buffer[start + 3] >> 6) & 0b00000001);
                CanbusFactory.sendParam(12, (buffer[start + 3] >> 4) & 0b00000001);
                CanbusFactory.sendParam(16, (buffer[start + 4] >> 5) & 0b00000001);
                CanbusFactory.sendParam(65, (buffer[start + 4] >> 4) & 0b00000001);
                // Param 77 keeps the raw byte. The switch below splits it into three flags, and
                // values other than 3, 5, 6 and 12 leave all three at 0.
                CanbusFactory.sendParam(77, (buffer[start + 6] & 0xff));
                int wind = 0;
                int body = 0;
                int head = 0;
                switch ((buffer[start + 6] & 0xff)) {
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
                }
                CanbusFactory.sendParam(18, wind);
                CanbusFactory.sendParam(19, body);
                CanbusFactory.sendParam(20, head);
                // Bytes 7 and 8 go unsigned and unchanged to params 21 and 27.
                CanbusFactory.sendParam(21, buffer[start + 7] & 0xff);
                CanbusFactory.sendParam(27, buffer[start + 8] & 0xff);

                // Both 0 and 0xff give 0. Any other byte gives 600 plus 5 per step, so a byte of
                // 40 gives 800.
                int temper = buffer[start + 13] & 0xff;
                if (temper == 0xff || temper == 0) {
                    HandlerMain.tempOut(0);
                } else {
                    HandlerMain.tempOut(600 + (temper * 5));
                }
                break;
            // The (byte) cast makes the label -16, which is the value the signed command byte
            // holds for 0xf0. An int label of 0xf0 would never match.
            case (byte) 0xf0:
                // The name runs from byte 2 to the end of the frame, so len counts from start. The
                // platform default charset decodes it.
                CanbusFactory.setDisplayName(new String(buffer, start + 2, len - 2));
                break;
            default:
                break;
        }
    }

    /**
     * Shared by startTask and tickTask. startTask sets it to 5, and tickTask decrements it and
     * puts it back at 5 when it stops. It is 0 until the first accessory-on event.
     */
    public int countdown = 0;

    public Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            // The count is decremented before the test. Starting from 5, the runs that see 4, 3, 2
            // and 1 send. The run that reaches 0 cancels the task and puts the count back at 5 for
            // the next start.
            if (--countdown > 0) {
                if (DataMain.sAccOn == 1) {
                    // Nothing is sent while accessory power is off, but the count still drops.
                    ToolkitDev.writeMcu(0xe3, 0x01, 0x81, 0x01);
                    // A source not listed here gets only the message above.
                    switch (CanBusState.lastSource) {
                        // Each listed lastSource value picks the fourth byte of the frame, 1 to 8
                        // in the order listed. The other bytes are the same for every source.
                        case 0x5C01BB:
                            ToolkitDev.writeMcu(0xe3, 0x02, 0x24, 0x01, 0x31);
                            break;
                        case 0x9301BB:
                            ToolkitDev.writeMcu(0xe3, 0x02, 0x24, 0x02, 0x31);
                            break;
                        case 0x9401BB:
                            ToolkitDev.writeMcu(0xe3, 0x02, 0x24, 0x03, 0x31);
                            break;
                        case 0x9501BB:
                            ToolkitDev.writeMcu(0xe3, 0x02, 0x24, 0x04, 0x31);
                            break;
                        case 0x9601BB:
                            ToolkitDev.writeMcu(0xe3, 0x02, 0x24, 0x05, 0x31);
                            break;
                        case 0x9701BB:
                            ToolkitDev.writeMcu(0xe3, 0x02, 0x24, 0x06, 0x31);
                            break;
                        case 0x3A01BC:
                            ToolkitDev.writeMcu(0xe3, 0x02, 0x24, 0x07, 0x31);
                            break;
                        case 0x3B01BC:
                            ToolkitDev.writeMcu(0xe3, 0x02, 0x24, 0x08, 0x31);
                            break;
                    }
                }
            } else {
                CanbusKeys.cancel(tickTask);
                countdown = 5;
            }
        }
    };

    /**
     * Each event from EventMain.EventBus restarts the count at 5.
     */
    public Runnable startTask = new Runnable() {
        @Override
        public void run() {
            // A second accessory-on event while tickTask is still counting sets the count back to
            // 5.
            CanbusKeys.post(tickTask);
            countdown = 5;
        }
    };

    @Override
    public void onRelease() {
        // Each call here undoes one registration made in onInit, so keep the two lists in step.
        EventMain.NE_ACC_ON.removeNotify(startTask);
        // Cancelling tickTask here stops a countdown that is still running when the module is
        // released.
        CanbusKeys.cancel(tickTask);
        CanbusFactory.removeFromQueueJ(timeSyncTask);
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int mask) {
        // This bound must stay above 121, the highest param index this class sends. An updateCode outside
        // it gets no reply.
        if (updateCode >= 0 && updateCode < 122) {
            // The reply carries the value stored in CanBusState.slotValues for that code. mask is
            // not used.
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }

    @Override
    public ModuleObject get(int what, int[] argsInt, float[] argsFloat, String[] argsString) {
        // Every get request returns null.
        return null;
    }
}
