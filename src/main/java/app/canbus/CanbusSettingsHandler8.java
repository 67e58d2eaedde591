/*
 * Decodes vehicle frames from the MCU for one CAN bus profile and turns them into key events,
 * parameter updates and an outside-temperature value, while also sending clock and display-mode
 * data back to the MCU. parseFrame picks a branch from the second frame byte. Button frames are
 * looked up in indexTable, and knob frames become repeated key events, with leftLevel and
 * rightLevel holding the last level seen. onInit sets the module settings, subscribes
 * stateRunnable and resetLevelsRunnable to their channels and queues clockRunnable. The inner
 * runnables share the outer fields: one zeroes the knob levels, and one keeps lastTimeBucket and
 * last24HourFormat so that it sends the clock only when one of them changes.
 */
package app.canbus;

import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.canbus2.CanbusKeys;
import app.ipc.CallbackDispatcher;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.settings.ChannelTable;
import app.settings.DataState;
import app.settings.MainControl;
import app.util.FileUtil;
import protocol.SerialDeviceSetup;

public class CanbusSettingsHandler8 extends BaseModule {
    /**
     * Last 10-second bucket (epoch milliseconds / 10000) for which the clock was sent. The
     * constructor sets -1, which no real bucket equals, so the first clock run always sends.
     */
    public long lastTimeBucket;
    /**
     * indexTable row of the button most recently matched in a button frame. A release frame reads
     * this row, then sets it to 255 to mean no row.
     */
    public int matchedRow;
    /**
     * Rows of {button code from the frame, key code passed to CanbusKeys.sendKey}. A code that
     * matches no row sends nothing on press.
     */
    public int[][] indexTable;
    /**
     * Last level reported by knob selector 1. The next knob frame emits one step key for each unit
     * of difference from this value.
     */
    public int leftLevel;
    /**
     * Last level reported by knob selectors 2 to 5, which all share this one value.
     */
    public int rightLevel;
    public Runnable resetLevelsRunnable;
    public Runnable stateRunnable;
    /**
     * Unsigned button code from the most recent button frame.
     */
    public int receivedValue;
    public Runnable clockRunnable;
    /**
     * The 24-hour flag (1 or 0) in the last clock frame sent. It starts at -1 so the first run
     * always sends.
     */
    public int last24HourFormat;
    public int activeIndex;
    /**
     * Flips between 0 and 1 on each button frame whose two data bytes are 8 then 1. The new value
     * goes out as parameter 105.
     */
    public int toggleState;

    /**
     * Runs when resetChannel notifies. Because both levels go back to 0, a knob frame reporting
     * level 3 right after a reset emits three step keys and then a final key.
     */
    class ResetLevelsRunnable implements Runnable {
        @Override  // java.lang.Runnable
        public void run() {
            CanbusSettingsHandler8.this.leftLevel = 0;
            CanbusSettingsHandler8.this.rightLevel = 0;
        }
    }

    /**
     * Runs when displayModeChannel notifies, and forwards the current DataState.displayMode to the
     * MCU.
     */
    class StateRunnable implements Runnable {
        @Override
        public void run() {
            CanbusSettingsHandler8.this.sendDisplayMode(DataState.displayMode);
        }
    }

    /**
     * Reads the local time each time the queue runs it. A new Time object is built on every run,
     * so timezone changes take effect.
     */
    class ClockRunnable implements Runnable {
        public Time time;

        ClockRunnable() {
        }

        @Override  // java.lang.Runnable
        public void run() {
            this.time = new Time(Time.getCurrentTimezone());
            this.time.setToNow();
            // Any two instants inside the same 10-second slot of epoch milliseconds give the same
            // bucket, so a repeat run inside that slot compares equal and sends nothing.
            long timeBucket = this.time.toMillis(false) / 10000;
            int is24Hour = DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;
            // Resend the clock only when the 10-second bucket or the 24-hour setting changes
            if (CanbusSettingsHandler8.this.lastTimeBucket != timeBucket || CanbusSettingsHandler8.this.last24HourFormat != is24Hour) {
                CanbusSettingsHandler8.this.lastTimeBucket = timeBucket;
                CanbusSettingsHandler8.this.last24HourFormat = is24Hour;
                // The hour (0–23) and minute (0–59) go out as single bytes, together with the
                // 24-hour flag. The other payload values are fixed.
                SerialDeviceSetup.sendMcuData(227, 10, -53,
                        0, (byte) this.time.hour, (byte) this.time.minute,
                        0, 0, is24Hour, 0, 0, 0, 0);
            }
        }
    }

    public CanbusSettingsHandler8() {
        super();
        this.lastTimeBucket = -1;
        this.last24HourFormat = -1;
        this.activeIndex = 255;
        // Rows whose second value is -1 still match a button code, and that -1 is what gets passed
        // to sendKey.
        this.indexTable = new int[][]{{0x1, 0x19}, {0x2, 0x22}, {0x3, 0x23}, {0x8, -1}, {0x17, 0x3}, {24, 4}, {0x4d, 0x21}, {0x25, 0x41}, {0x26, 0x49}, {0x3c, 0x42}, {0x4e, 0x20}, {0x47, 0x4a}, {0x48, 0x4b}, {0x4f, -1}, {0x50, -1}, {0x51, -1}, {0x52, -1}, {0x53, 12}};
        this.leftLevel = 0;
        this.rightLevel = 0;
        this.resetLevelsRunnable = new ResetLevelsRunnable();
        this.stateRunnable = new StateRunnable();
        this.clockRunnable = new ClockRunnable();
    }

    @Override
    public void sendValues(int id, int[] dataInt, float[] dataFloat, String[] dataStr) {
    }

    @Override
    public void onInit() {
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.initialState = 0;
        this.settings.enabled = 1;
        this.settings.visible = 1;
        this.settings.timeSync = 1;
        this.settings.autoLaunch = 0;
        // Changes to the display mode and reset events reach this module through these
        // subscriptions, which onRelease removes.
        ChannelTable.displayModeChannel.addNotify(this.stateRunnable, 1);
        CanbusUtil.addToQueueJ(this.clockRunnable);
        // A fixed setup command sent once to the MCU during initialization.
        SerialDeviceSetup.sendMcuData(227, 2, 36, 9, 4);
        ChannelTable.resetChannel.addNotify(this.resetLevelsRunnable, 1);
    }

    @Override
    public void onRelease() {
        ChannelTable.displayModeChannel.removeNotify(this.stateRunnable);
        ChannelTable.resetChannel.removeNotify(this.resetLevelsRunnable);
    }

    @Override
    public void registerCallbackWithMask(Request request, int mask, int extra) {
        // Masks 0 to 111 are answered at once with the current CarConfig value. Any other mask is
        // ignored. CarConfig.values must therefore hold at least 112 entries.
        if (mask >= 0 && mask < 112) {
            CallbackDispatcher.notifyValue(request, mask, CarConfig.values[mask]);
            return;
        }
    }

    @Override
    public ModuleData queryState(int id, int[] dataInt, float[] dataFloat, String[] dataStr) {
        return null;
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        int startPos = 0;
        // The frame type is the byte after offset. The byte at offset itself is not examined here.
        switch (data[offset + 1]) {
            case 33: {
                int engineMode1 = data[offset + 2];
                int engineMode2 = data[offset + 3];
                // This check runs before the CarConfig.isActive test, so the toggle still happens
                // when the config is inactive.
                if (engineMode1 == 8 && engineMode2 == 1) {
                    int toggled = this.toggleState == 0 ? 1 : 0;
                    this.toggleState = toggled;
                    CanbusUtil.sendParam(105, toggled);
                }
                if (!CarConfig.isActive()) {
                    return;
                }
                int enginePlayback1 = data[offset + 2];
                int data5 = data[offset + 3];
                this.receivedValue = enginePlayback1 & 0xFF;
                // Linear search. When it finishes, startPos is the matching row, or
                // indexTable.length when no row matches. matchedRow changes only on a match.
                while (startPos < this.indexTable.length) {
                    if (this.receivedValue != this.indexTable[startPos][0]) {
                        startPos++;
                        continue;
                    }
                    if (this.receivedValue == 0) {
                        break;
                    }
                    this.matchedRow = startPos;
                    break;
                }
                // A state byte of 0 is a release. For example, press 0x17,1 finds row 4 and sends
                // sendKey(3,0). A release 0x17,0 then sends sendKey(3,1) and clears matchedRow. A
                // release carrying an unknown code still releases row 4, because matchedRow still
                // holds it.
                if ((data5 & 0xFF) == 0) {
                    if (this.matchedRow < this.indexTable.length && this.matchedRow != 0xFF) {
                        CanbusKeys.sendKey(this.indexTable[this.matchedRow][1], 1);
                    }
                    this.matchedRow = 255;
                    return;
                } else {
                    if (startPos < this.indexTable.length) {
                        CanbusKeys.sendKey(this.indexTable[startPos][1], 0);
                        return;
                    }
                    return;
                }
            }
            case 34: {
                if (!CarConfig.isActive()) {
                    return;
                }
                // The first byte selects the knob and the second gives its new level. For example,
                // with leftLevel 2, the frame 1,5 sends sendKey(7,0) three times, then
                // sendKey(7,1), and stores 5.
                int leftValue = data[offset + 2];
                int rightValue = data[offset + 3];
                // One key event per level step, then a final event with state 1
                switch (leftValue) {
                    case 1: {
                        if (rightValue == this.leftLevel) {
                            return;
                        }
                        if (rightValue > this.leftLevel) {
                            int i = 0;
                            while (i < rightValue - this.leftLevel) {
                                CanbusKeys.sendKey(0x7, 0);
                                ++i;
                            }
                            CanbusKeys.sendKey(0x7, 1);
                        } else if (rightValue < this.leftLevel) {
                            int j = 0;
                            while (j < this.leftLevel - rightValue) {
                                CanbusKeys.sendKey(0x8, 0);
                                ++j;
                            }
                            CanbusKeys.sendKey(0x8, 1);
                        }
                        this.leftLevel = rightValue;
                        return;
                    }
                    case 2:case 3:case 4:case 5: {
                        if (rightValue != this.rightLevel) {
                            if (rightValue > this.rightLevel) {
                                for (int k = 0; k < rightValue - this.rightLevel; ++k) {
                                    CanbusKeys.sendKey(0x1f, 0);
                                }
                                CanbusKeys.sendKey(0x1f, 1);
                            } else if (rightValue < this.rightLevel) {
                                for (int l = 0; l < this.rightLevel - rightValue; ++l) {
                                    CanbusKeys.sendKey(0x1e, 0);
                                }
                                CanbusKeys.sendKey(0x1e, 1);
                            }
                            this.rightLevel = rightValue;
                            return;
                        }
                        return;
                    }
                }
                // Selector values other than 1 to 5 are ignored and leave both levels unchanged.
                return;
            }
            case 49: {
                int flags1 = data[offset + 2];
                int flags2 = data[offset + 3];
                int flags3 = data[offset + 4];
                int data1 = data[offset + 5];
                int modeByte = data[offset + 6];
                int data2 = data[offset + 7];
                int dataBool = data[offset + 8];
                int data3 = data[offset + 9];
                // Each parameter here receives one bit of a flags byte, as 0 or 1.
                CanbusUtil.sendParam(10, flags1 >> 6 & 1);
                CanbusUtil.sendParam(13, flags1 >> 3 & 1);
                CanbusUtil.sendParam(11, flags2 >> 6 & 1);
                CanbusUtil.sendParam(12, flags2 >> 4 & 1);
                CanbusUtil.sendParam(14, flags2 >> 2 & 1);
                CanbusUtil.sendParam(0x10, flags3 >> 5 & 1);
                CanbusUtil.sendParam(0x41, flags3 >> 4 & 1);
                // The low nibble of the mode byte sets three flags. Mode 3 sets 0x14; mode 12 sets
                // 0x14 and 0x12; mode 5 sets 0x13 and 0x14; mode 6 sets 0x13. Any other mode sets
                // none. The raw nibble is also sent as 0x4D.
                int acMode = modeByte & 0xf;
                int flag19 = 0;
                int flag20 = 0;
                int flag18 = 0;
                if (acMode == 3) {
                    flag20 = 1;
                } else if (acMode == 12) {
                    flag20 = 1;
                    flag18 = 1;
                } else if (acMode == 5) {
                    flag19 = 1;
                    flag20 = 1;
                } else if (acMode == 6) {
                    flag19 = 1;
                }
                CanbusUtil.sendParam(0x13, flag19);
                CanbusUtil.sendParam(0x14, flag20);
                CanbusUtil.sendParam(0x12, flag18);
                CanbusUtil.sendParam(0x4d, acMode);
                CanbusUtil.sendParam(0x15, data2 & 15);
                // Temperatures are read unsigned. A raw 0xFE (signed -2) becomes -2 and 0xFF
                // becomes -3, while every other byte passes through as 0 to 253.
                int airCondDriverTemp = dataBool & 0xFF;
                if (dataBool == -2) {
                    airCondDriverTemp = -2;
                } else if (dataBool == -1) {
                    airCondDriverTemp = -3;
                }
                CanbusUtil.sendParam(0x1b, airCondDriverTemp);
                airCondDriverTemp = data3 & 0xFF;
                if (data3 == -2) {
                    airCondDriverTemp = -2;
                } else if (data3 == -1) {
                    airCondDriverTemp = -3;
                }
                CanbusUtil.sendParam(0x1c, airCondDriverTemp);
                if (CarConfig.isActive()) {
                    // The unsigned byte at offset 13 is multiplied by 5. Both branches below yield
                    // raw*5 + 600. For example, raw 100 gives 500 and then 1100, and raw 20 gives
                    // 700. Raw 0 gives exactly 600, which fails the > 600 test and is not sent.
                    int speed = ((data[offset + 13] & 255) & 255) * 10 / 2;
                    if (speed >= 400 && speed <= 1250) {
                        speed += 1000;
                        speed -= 400;
                        if (speed > 600) {
                            MainControl.setOutsideTemp(speed);
                        }
                        return;
                    }
                    speed = (1000 - (400 - speed));
                    if (speed > 600) {
                        MainControl.setOutsideTemp(speed);
                    }
                }
            }
            return;
            case 50: {
                int sampleRate = data[offset + 4];
                int channels = data[offset + 5];
                int data3 = data[offset + 6];
                int bitRate = data[offset + 7];
                // Two bytes form a 16-bit value, high byte first: 0x01,0x2C gives 300. That value
                // is sent both as an array to 0x6F and as an int to 0x408. Bytes 6 and 7 are
                // packed the same way for 0x6E.
                CanbusUtil.sendParam(0x6f, new int[]{(sampleRate << 8) & 65280 | 255 & channels});
                CanbusUtil.sendParam(0x408, sampleRate << 8 & 65280 | channels & 255);
                CanbusUtil.sendParam(0x6e, new int[]{(data3 << 8) & 65280 | 255 & bitRate});
                return;
            }
            case (byte) 0x86: {
                int duration = data[offset + 2];
                byte data2 = data[offset + 3];
                byte data3 = data[offset + 4];

                byte data5 = data[offset + 5];

                byte data6 = data[offset + 6];

                byte data7 = data[offset + 7];
                byte data8 = data[offset + 8];
                byte data9 = data[offset + 9];
                CanbusUtil.sendParam(0x63, data2 & 255);
                CanbusUtil.sendParam(0x64, data3 & 255);
                // Byte 2 is shifted right arithmetically by 4 and masked to 8 bits to form the
                // high byte, and byte 5 is the low byte. For example, 0x30,0x05 gives 3<<8|5 =
                // 773.
                CanbusUtil.sendParam(0x65, (duration >> 4 & 255) << 8 | data5 & 255);
                CanbusUtil.sendParam(0x66, FileUtil.bytesToShort(data6, data7));
                CanbusUtil.sendParam(0x68, data8 & 255);
                CanbusUtil.sendParam(0x67, data9 & 255);
            }
                return;
            case 52: {
                CanbusUtil.sendParam(0x6D, FileUtil.bytesToShort(data[offset + 4],
                        data[offset + 5]));
                return;
            }
            case -16: {
                // Every byte after the first two is decoded with the platform default charset into
                // the display name.
                CanbusUtil.setDisplayName(new String(data, offset + 2, length - 2));
                return;
            }
        }
    }

    /**
     * Mode 0 maps to payload value 1, and any other mode maps to 2.
     */
    public final void sendDisplayMode(int mode) {
        SerialDeviceSetup.sendMcuData(227, 2, -102, 1, mode == 0 ? 1 : 2);
    }
}
