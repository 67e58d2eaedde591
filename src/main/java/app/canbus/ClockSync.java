/*
 * Keeps the MCU clock in step with the system time and decodes a second vehicle's frames. onInit
 * queues clockRunnable through CanbusFactory.addToQueueJ, and onRelease removes it. Each run sends
 * a date-time frame only when the second or the 12/24-hour setting has changed since the last
 * send, which is tracked in lastSecond and last24h. parseFrame picks a branch from the byte at the
 * offset itself: key events go through timeTable to KeyDispatcher, air levels and a temperature go
 * to AirControl, and climate and door bits, reverse state, steering angle and a display name go to
 * CanbusFactory. Several branches act only while CanBusState.isEnabled() returns true.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.keys.KeyDispatcher;
import app.keys.WindModeCodec;
import app.state.AirControl;
import app.util.ModuleCallbackList;
import protocol.CanSender;

public class ClockSync extends BaseModule {
    /**
     * The timeTable row stored by the last code frame that matched a row. The branch for a second
     * byte of 0 reads it.
     */
    public int index;
    public int timeMode = 0;
    /**
     * Each row pairs an incoming code in column 0 (1 to 7) with the key code passed to
     * KeyDispatcher in column 1.
     */
    public int[][] timeTable = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 2}, new int[]{4, 12}, new int[]{5, 18}, new int[]{6, 68}, new int[]{7, 67}};
    public Runnable clockRunnable = new Runnable() {
        @Override
        public void run() {
            Time options = new Time(Time.getCurrentTimezone());
            options.setToNow();
            // Whole seconds since the epoch in local wall time. It is used only to tell whether
            // the second has changed.
            long tick = options.toMillis(false) / 1000;
            boolean preferred24 = DateFormat.is24HourFormat(App.getInstance());
            int currentMode = preferred24 ? 0 : 1;
            // If the runnable fires more than once within the same second and mode, both checks
            // hold and no frame is sent. A change in either one forces a send.
            boolean withinSecond = ClockSync.this.lastSecond == tick;
            boolean sameMode = ClockSync.this.last24h == currentMode;
            if (!withinSecond || !sameMode) {
                ClockSync.this.lastSecond = tick;
                ClockSync.this.last24h = currentMode;
                // The year is sent as an offset from 2000 (2024 becomes 24). Time.month is
                // zero-based, so 1 is added.
                byte year = (byte) (options.year - 2000);
                byte month = (byte) (options.month + 1);
                byte day = (byte) options.monthDay;
                byte hour = (byte) options.hour;
                byte minute = (byte) options.minute;
                byte second = (byte) options.second;
                byte mode = (byte) currentMode;
                // In 12-hour mode, hours 12 to 23 become 0 to 11; for example, 15 becomes 3, and
                // both noon and midnight send 0.
                if (mode == 1 && hour >= 12) {
                    hour = (byte) (hour - 12);
                }
                // Bit 7 of the hour byte marks 12-hour mode
                byte flags = (byte) (((byte) (mode << 7)) & 128);
                // Seven payload bytes are sent: year, month, day, hour with the mode flag, minute,
                // second and a trailing 0. In 12-hour mode 15:30 sends the hour byte 0x83.
                CanSender.sendMcuData(227, -90, 7, year, month, day, (byte) (flags | hour), minute, second, 0);
            }
        }
    };
    public long lastSecond = -1;
    public int last24h = -1;

    @Override
    public void onInit() {
        this.settings.packageNames = null;
        this.settings.mode = 1;
        this.settings.show = 1;
        this.settings.hidden = 1;
        this.settings.reserved = 0;
        // The runnable stays queued until onRelease removes it.
        CanbusFactory.addToQueueJ(this.clockRunnable);
    }

    @Override
    public void sendValues(int what, int[] ints, float[] floats, String[] strings) {
    }

    @Override
    public void parseFrame(byte[] payload, int sendreadIndex, int readlengthi) {
        int value;
        int value2;
        switch (payload[sendreadIndex]) {
            case 2:
                if (CanBusState.isEnabled()) {
                    byte value0 = payload[sendreadIndex + 2];
                    byte value1 = payload[sendreadIndex + 3];
                    // The code byte is read as unsigned, 0-255.
                    this.timeMode = value0 & 255;
                    int i = 0;
                    // Linear search for the row whose column 0 equals timeMode. On a match, i
                    // stops at that row and index is updated. With no match, i ends at 7 and index
                    // keeps its earlier value.
                    while (true) {
                        if (i < this.timeTable.length) {
                            if (this.timeMode == this.timeTable[i][0]) {
                                if (this.timeMode == 0) {
                                    break;
                                } else {
                                    this.index = i;
                                    break;
                                }
                            } else {
                                i++;
                            }
                        } else {
                            break;
                        }
                    }
                    // A second byte of 0 sends state 1 for the row in index. Any other value sends
                    // state 0 for the matched row, and nothing if no row matched. For example,
                    // bytes 3,0 send key 2 with state 1, and bytes 3,1 send key 2 with state 0.
                    if ((value1 & 255) == 0) {
                        if (i <= this.timeTable.length) {
                            KeyDispatcher.setKeyState(this.timeTable[this.index][1], 1);
                            return;
                        }
                        return;
                    }
                    if (i < this.timeTable.length) {
                        KeyDispatcher.setKeyState(this.timeTable[i][1], 0);
                        return;
                    }
                    return;
                }
                return;
            case 8:
                if (CanBusState.isEnabled()) {
                    // Each signed byte is masked with 4095, so 5 stays 5 and byte -1 becomes 4095
                    // before encodeWindMode.
                    int leftvalue = payload[sendreadIndex + 2] & 4095;
                    int rightvalue = payload[sendreadIndex + 3] & 4095;
                    AirControl.setLevelA(WindModeCodec.encodeWindMode(leftvalue));
                    AirControl.setLevelB(WindModeCodec.encodeWindMode(rightvalue));
                    AirControl.setLevelB(WindModeCodec.encodeWindMode(rightvalue));
                    AirControl.setLevelC(WindModeCodec.encodeWindMode(payload[sendreadIndex + 4] & 4095));
                    return;
                }
                return;
            case 33:
                byte value02 = payload[sendreadIndex + 2];
                byte value12 = payload[sendreadIndex + 3];
                byte value3 = payload[sendreadIndex + 5];
                byte value4 = payload[sendreadIndex + 4];
                CanbusFactory.sendParam(10, (value02 >> 7) & 1);
                CanbusFactory.sendParam(11, (value02 >> 6) & 1);
                CanbusFactory.sendParam(12, (value02 >> 5) & 1);
                CanbusFactory.sendParam(65, (value02 >> 1) & 1);
                CanbusFactory.sendParam(16, (value02 >> 0) & 1);
                CanbusFactory.sendParam(18, (value12 >> 7) & 1);
                CanbusFactory.sendParam(19, (value12 >> 6) & 1);
                CanbusFactory.sendParam(20, (value12 >> 5) & 1);
                CanbusFactory.sendParam(21, (value12 >> 0) & 15);
                // When the property is true, the byte at offset+5 feeds slot 27 and offset+4 feeds
                // slot 28; by default it is the other way round.
                boolean highTemp = SystemProperties.getBoolean("persist.fyt.reversetemp", false);
                int temp1 = highTemp ? value3 : value4;
                int temp2 = highTemp ? value4 : value3;
                // The signed temperature is banded: 18 or less (negatives included) sends -2, 34
                // or more sends -3, and 19 to 33 is sent unchanged, so 22 sends 22.
                if (temp1 <= 18) {
                    CanbusFactory.sendParam(27, -2);
                } else if (temp1 >= 34) {
                    CanbusFactory.sendParam(27, -3);
                } else if (temp1 > 18 && temp1 < 34) {
                    CanbusFactory.sendParam(27, temp1);
                }
                if (temp2 <= 18) {
                    CanbusFactory.sendParam(28, -2);
                } else if (temp2 >= 34) {
                    CanbusFactory.sendParam(28, -3);
                } else if (temp2 > 18 && temp2 < 34) {
                    CanbusFactory.sendParam(28, temp2);
                }
                if (CanBusState.isEnabled()) {
                    // The byte at offset+7 is two's complement, scaled by 10 around a base of
                    // 1000: 0x05 gives 1050 and 0xFB (-5) gives 950.
                    int value5 = payload[sendreadIndex + 7] & 255;
                    if ((value5 & 128) != 0) {
                        value = 1000 - ((((value5 ^ (-1)) + 1) & 255) * 10);
                    } else {
                        value = 1000 + (value5 * 10);
                    }
                    AirControl.setTemperature(value);
                    return;
                }
                return;
            case 36:
                byte value6 = payload[sendreadIndex + 2];
                // reverseFlag swaps whether bit 1 or bit 0 goes to slot 2, with the other going to
                // slot 1. The bit sent through the int[] overload is also copied to slots 4 and 3.
                if (CanBusState.reverseFlag == 0) {
                    int[] iArr1 = new int[1];
                    value2 = (value6 >> 1) & 1;
                    iArr1[0] = value2;
                    CanbusFactory.sendParam(2, iArr1);
                    CanbusFactory.sendParam(1, (value6 >> 0) & 1);
                } else {
                    int[] iArr2 = new int[1];
                    value2 = (value6 >> 0) & 1;
                    iArr2[0] = value2;
                    CanbusFactory.sendParam(1, iArr2);
                    CanbusFactory.sendParam(2, (value6 >> 1) & 1);
                }
                CanbusFactory.sendParam(4, value2);
                CanbusFactory.sendParam(3, value2);
                CanbusFactory.sendParam(5, (value6 >> 3) & 1);
                return;
            case 40:
                if (!CanBusState.isEnabled()) {
                    return;
                }
                byte value03 = payload[sendreadIndex + 3];
                // Bit 6 of the byte at offset+3 sets the reverse state to 1; when it is clear the
                // state is set to 0.
                if ((value03 & 64) != 0) {
                    CanbusFactory.setArmBackCar(1);
                    return;
                } else {
                    CanbusFactory.setArmBackCar(0);
                    return;
                }
            case 41:
                // The byte at offset+3 is passed first and offset+2 second, together with the
                // fixed true and 8300 arguments.
                CanbusFactory.sendSteerAngleSigned16(payload[sendreadIndex + 3], payload[sendreadIndex + 2], true, 8300);
                return;
            // Selector 127 carries the display name, read from offset+2 for length-2 bytes.
            case Byte.MAX_VALUE:
                CanbusFactory.setDisplayName(new String(payload, sendreadIndex + 2, readlengthi - 2));
                return;
            default:
                return;
        }
    }

    @Override
    public ModuleData queryState(int what, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void registerCallbackWithMask(Request request, int param, int mask) {
        // Only params 0 to 96 get a reply.
        if (param >= 0 && param < 97) {
            ModuleCallbackList.sendInts(request, param, CanBusState.slotValues[param]);
        }
    }

    @Override
    public void onRelease() {
        // Removes the runnable queued in onInit so that no more clock frames are sent after
        // release.
        CanbusFactory.removeFromQueueJ(this.clockRunnable);
    }
}
