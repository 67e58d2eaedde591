/*
 * Decodes CAN frames by their second byte into steering-wheel key events, a steering angle,
 * single-bit and multi-value parameters, button events and four per-channel values stored in
 * AirControl. timeRunnable sends the current hour, minute and 12/24-hour setting and is queued at
 * init. resetRunnable is added to the event scheduler; each time it runs it starts a short
 * countdown whose ticks resend a source command while ACC is on. onRelease removes both tasks and
 * cancels any running countdown.
 */
package app.canbus;

import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import appcontext.AirControl;
import appcontext.EventBus;
import appcontext.SourceState;
import bus.BusBuffer;
import bus.CanResult;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import messagesender.CommandSender;
import servicehub.CanProtocol;

public class ClockPanel extends BaseModule {
    /**
     * Last key code read from byte 4 of a type-17 frame, kept as an unsigned value.
     */
    public int dKey = 0;
    /**
     * Not initialised, so it starts at 0: a release seen before any match sends key-up for row 0,
     * which is key 7.
     */
    public int dIndex;
    /**
     * Rows map an incoming key code to the code passed to CanbusKeys.sendKey.
     */
    public int[][] dTable = {new int[]{1, 7}, new int[]{2, 8}, new int[]{6, 26}, new int[]{8, 3}, new int[]{9, 4}, new int[]{11, 2}, new int[]{16, 16}, new int[]{48, 18}};
    public int countdown = 0;
    public Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            // Arms a countdown of 5; tickRunnable decrements before checking, so at most four
            // ticks can send before it cancels itself.
            CanbusKeys.post(ClockPanel.this.tickRunnable);
            ClockPanel.this.countdown = 5;
        }
    };
    public Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            ClockPanel.this.countdown--;
            if (ClockPanel.this.countdown <= 0) {
                CanbusKeys.cancel(ClockPanel.this.tickRunnable);
                ClockPanel.this.countdown = 5;
            } else if (SourceState.accState == 1) {
                int source = CanBusState.lastSource;
                if (source == 721342) {
                    CommandSender.sendCommand(227, 2, 36, 1, 16);
                } else if (source == 786878) {
                    CommandSender.sendCommand(227, 2, 36, 2, 16);
                }
            }
        }
    };
    public Runnable timeRunnable = new Runnable() {
        @Override
        public void run() {
            // Reads local wall-clock time. Hour and minute are cast to byte, and the 12/24 flag
            // follows the system setting for the app context.
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            time.toMillis(false);
            int is24HourFormat = DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;
            CommandSender.sendCommand(227, 10, -53, 0, (byte) time.hour, (byte) time.minute, 0, 0, is24HourFormat, 0, 0, 0, 0);
        }
    };

    @Override
    public void parseFrame(byte[] b, int off, int len) {
        int key = b[off + 1];
        // 0xF0, read as signed -16, carries display-name text from byte 2 to the end of the frame.
        if (key == -16) {
            CanbusFactory.setDisplayName(new String(b, off + 2, len - 2));
            return;
        }
        switch(key) {
            case 17:
                // Key code comes from byte 4 and state from byte 5. State 1 is a press and 0 a
                // release; other states send no key but still update dKey, dIndex and the angle.
                int key2 = b[off + 4];
                int state = b[off + 5];
                this.dKey = key2 & 255;
                int i1 = 0;
                int[][] iArr;
                // On no match, i1 ends equal to the table length, which blocks key-down; dIndex
                // changes only on a match.
                while (true) {
                    iArr = this.dTable;
                    if (i1 >= iArr.length) {
                        break;
                    }
                    if (this.dKey != iArr[i1][0]) {
                        i1++;
                    } else {
                        if (this.dKey != 0) {
                            this.dIndex = i1;
                        }
                        break;
                    }
                }
                int i2 = state & 255;
                // Example: code 6 pressed matches row 2, sends 26 down and remembers dIndex 2. The
                // next release sends 26 up and parks dIndex at 255, so a repeated release sends
                // nothing.
                if (i2 == 1) {
                    if (i1 < iArr.length) {
                        CanbusKeys.sendKey(iArr[i1][1], 0);
                    }
                } else if (i2 == 0) {
                    int i3 = this.dIndex;
                    if (i3 < iArr.length && i3 != 255) {
                        CanbusKeys.sendKey(iArr[i3][1], 1);
                    }
                    this.dIndex = 255;
                }
                // Bytes 9 and 8 are passed without masking, so values above 127 arrive negative.
                CanbusFactory.sendSteerAngleSigned16(b[off + 9], b[off + 8], true, 540);
                return;
            case 18:
                byte b2 = b[off + 4];
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (b2 >> 7) & 1);
                    CanbusFactory.sendParam(2, (b2 >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(1, (b2 >> 6) & 1);
                    CanbusFactory.sendParam(2, (b2 >> 7) & 1);
                }
                CanbusFactory.sendParam(3, (b2 >> 5) & 1);
                CanbusFactory.sendParam(4, (b2 >> 4) & 1);
                CanbusFactory.sendParam(5, (b2 >> 3) & 1);
                return;
            case 26:
                // Only when bit 1 of byte 2 is set: bits 0 and 1 of byte 4 become mask bits 3 and
                // 4, and bit 0 of SourceState.sourceFlag becomes bit 6. For example, byte 4 = 3
                // with sourceFlag 1 gives 8 | 16 | 64 = 88.
                int sourceFlag = (b[off + 2] >> 1) & 1;
                if (sourceFlag == 1) {
                    int keyEvent = ((b[off + 4] >> 0) & 1) << 3;
                    int altKey = ((b[off + 4] >> 1) & 1) << 4;
                    int flag = SourceState.sourceFlag << 6;
                    int mask = (keyEvent & 8) | (altKey & 16) | (flag & 64);
                    // The combined mask goes to every widget slot under code 1049, then the two
                    // raw bits go to handleButtons.
                    CanProtocol.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{11, mask}, null, null);
                    CommandPackets.handleButtons((b[off + 4] >> 0) & 1, (b[off + 4] >> 1) & 1, 0);
                    return;
                }
                return;
            case 49:
                // Byte 5 is not read for this frame type.
                int flags1 = b[off + 2];
                int flags2 = b[off + 3];
                int flags3 = b[off + 4];
                int flags4 = b[off + 6];
                int flags5 = b[off + 7];
                int flags6 = b[off + 8];
                int flags7 = b[off + 9];
                CanbusFactory.sendParam(10, (flags1 >> 6) & 1);
                CanbusFactory.sendParam(13, (flags2 >> 7) & 1);
                CanbusFactory.sendParam(11, (flags2 >> 6) & 1);
                CanbusFactory.sendParam(68, (flags2 >> 5) & 1);
                CanbusFactory.sendParam(12, (flags2 >> 4) & 1);
                CanbusFactory.sendParam(65, (flags3 >> 4) & 1);
                int flag1 = 0, flag2 = 0, flag3 = 0;
                // Byte 6 selects a combination of three flags, for example 5 sets flag1 and flag2.
                // Values other than 3, 5, 6, 11 and 12 leave all three at 0, and parameters 19, 20
                // and 18 are sent in every case.
                switch(flags4) {
                    case 3:
                        flag2 = 1;
                        break;
                    case 5:
                        flag1 = 1;
                        flag2 = 1;
                        break;
                    case 6:
                        flag1 = 1;
                        break;
                    case 11:
                        flag3 = 1;
                        break;
                    case 12:
                        flag3 = 1;
                        flag2 = 1;
                        break;
                }
                CanbusFactory.sendParam(19, flag1);
                CanbusFactory.sendParam(20, flag2);
                CanbusFactory.sendParam(18, flag3);
                CanbusFactory.sendParam(21, flags5 & 255);
                int fuel = flags6 & 255;
                // 254 is sent as -2 and 255 as -3 on parameter 27; every other byte value is
                // passed on as it is.
                if (fuel == 254) {
                    CanbusFactory.sendParam(27, -2);
                    return;
                } else if (fuel == 255) {
                    CanbusFactory.sendParam(27, -3);
                    return;
                } else {
                    CanbusFactory.sendParam(27, fuel);
                    return;
                }
            case 65:
                // Each of bytes 2 to 5 is encoded by CommandPackets.encodeVolume and stored
                // through its own AirControl setter.
                AirControl.setFrontLeft(CommandPackets.encodeVolume(b[off + 2] & 255));
                AirControl.setFrontRight(CommandPackets.encodeVolume(b[off + 3] & 255));
                AirControl.setRearLeft(CommandPackets.encodeVolume(b[off + 4] & 255));
                AirControl.setRearRight(CommandPackets.encodeVolume(b[off + 5] & 255));
            default:
        }
    }

    @Override
    public void onInit() {
        this.settings.packages = new String[]{"com.valdetra.canbus"};
        this.settings.type = 1;
        this.settings.autoStart = 1;
        this.settings.keepAlive = 1;
        this.settings.priority = 0;
        this.settings.channel = 0;
        this.settings.zone = 0;
        this.settings.resetOnExit = 0;
        this.settings.pollEnabled = 0;
        // timeRunnable goes on the J queue and resetRunnable on the scheduler; onRelease removes
        // both in the same order and then cancels the tick.
        CanbusFactory.addToQueueJ(this.timeRunnable);
        EventBus.scheduler.add(this.resetRunnable, 1);
    }

    @Override
    public void onRelease() {
        CanbusFactory.removeFromQueueJ(this.timeRunnable);
        EventBus.scheduler.remove(this.resetRunnable);
        CanbusKeys.cancel(this.tickRunnable);
    }

    @Override
    public void sendValues(int i, int[] iArr, float[] fArr, String[] strArr) {
    }

    @Override
    public void registerCallbackWithMask(BusBuffer out, int key, int size) {
        // Slots 0 to 97 only; a key outside that range writes nothing to out.
        if (key >= 0 && key < 98) {
            CanProtocol.sendInts(out, key, CanBusState.slotValues[key]);
        }
    }

    @Override
    public CanResult queryState(int i, int[] iArr, float[] fArr, String[] strArr) {
        return null;
    }
}
