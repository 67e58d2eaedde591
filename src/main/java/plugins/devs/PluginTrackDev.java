/*
 * Links vehicle state on the host to a serial device. Event callbacks fold ignition, lamp,
 * handbrake, turn-signal, speed, steering and radar changes into the status bytes D1 to D8 and
 * resend them together as one type-0x03 frame; GPS position, the clock and touches made while
 * reversing go out as frames of their own. Every outgoing frame passes through write, which puts
 * 0x2e in front and appends an inverted byte sum, and incoming bytes are reassembled by Pack
 * before onHandle(int[]) examines them. The constructor does all the wiring: with isSyncData false
 * it registers only the touch handler and leaves AngleMax at 0.
 */
package plugins.devs;

import android.os.SystemClock;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;

import app.App;

import base.event.KeyEvent;
import base.event.KeyEventManager;
import base.event.KeyEventNotify;

import bsp.EventBsp;

import java.util.Arrays;

import module.canbus.HandlerCanbus;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import util.EventUtil;
import util.INotify;
import util.Utils;

public class PluginTrackDev extends SerialPlugin.Plugin {
    /**
     * While true, the constructor registers every sync callback, and onHandle(int[]) ignores
     * incoming radar frames.
     */
    public static boolean isSyncData = true;
    /**
     * Minimum gap in milliseconds between forwarded touch-move frames; down and up events are
     * never throttled.
     */
    public static long touchSpace = 80; // 触摸时间间隔
    Pack pack = new Pack();
    /**
     * Full steering range in the units of DataMain.sSteerAngle: the system property (default 40)
     * times 4, so 160 by default.
     */
    int AngleMax = 0;

    public PluginTrackDev() {
        pack = new Pack();
        pack.ready();
        EventMain.NE_VIEW_TOUCH.addNotify(touchevet);
        if (isSyncData) {
            AngleMax = SystemProperties.getInt("persist.fyt.track_angle_max", 40) * 4;
            // D4 holds the raw half angle until D4Changed first runs and replaces it with the
            // encoded byte; sSteerAngle starts at that same midpoint.
            D4 = AngleMax / 2;
            DataMain.sSteerAngle = AngleMax / 2;
            // All four events rerun D1Changed, which reads every flag afresh from DataMain, so it
            // does not matter which event fired.
            EventMain.NE_LAMPLET_ON.addNotify(D1Changed, 0);
            EventMain.NE_HANDBRAKE_ON.addNotify(D1Changed, 0);
            EventMain.NE_BACKCAR.addNotify(D1Changed, 0);
            EventMain.NE_ACC_ON.addNotify(D1Changed, 1);

            EventMain.NE_LEFTRIGHT_LIGHT.addNotify(D2Changed, 1);

            EventMain.NE_STEER_ANGLE.addNotify(D4Changed, 1);
            EventUtil.NE_GPS_SPEED.addNotify(D3Changed, 1);

            EventMain.NE_RADAR.addNotify(radarChanged);
            // Latitude and longitude events run the same callback, because a change to either
            // resends the whole position frame.
            EventUtil.NE_GPS_LONGITUDE.addNotify(longitudeChanged, 1);
            EventUtil.NE_GPS_LATITUDE.addNotify(longitudeChanged, 1);
            // Runs on every second tick; mSendTime360 itself sends only when the second or the
            // clock format has changed.
            HandlerCanbus.addSecondTick(mSendTime360);
            // Handler 13 passes its number to control360Mode and handler 14 passes its number to
            // apkopen360; null data is ignored.
            KeyEventNotify.getInstance().setHandler(13, new KeyEventNotify.IHandler<Integer>() {
                public boolean onHandle(Integer data) {
                    if (data != null)
                        control360Mode(data);
                    return false;
                }
            });
            KeyEventNotify.getInstance().setHandler(14, new KeyEventNotify.IHandler<Integer>() {
                public boolean onHandle(Integer data) {
                    if (data != null)
                        apkopen360(data);
                    return false;
                }
            });
            KeyEventNotify.getInstance().setKeyEvent(11, new KeyEventNotify.IEvent() {
                @Override
                public boolean handle() {
                    apkopen360(0);
                    return false;
                }
            });
            KeyEventNotify.getInstance().setKeyEvent(12, new KeyEventNotify.IEvent() {
                @Override
                public boolean handle() {
                    apkopen360(1);
                    return false;
                }
            });
            KeyEventManager.getInstance().setKeyEvent(559, new KeyEvent() {

                @Override
                public boolean onClick(int key) {
                    // Sends only the 0xf1 command, without the 0xf2 that apkopen360(0) sends
                    // first.
                    write(0x02, 0x02, 0xf1, 0x00);
                    return true;
                }

                @Override
                public boolean onLongClick(int keyCode, int repeatCount) {
                    return false;
                }
            });
        }
    }

    /**
     * Modes 0 and 1 repeat apkopen360. Modes 2 to 5 first run the mode-0 pair and then send a
     * one-byte type-0x09 frame carrying 1 to 4. Modes 6 and 7 send 0x25 or 0x29 without that pair,
     * and any other mode sends nothing.
     */
    void control360Mode(int mode) {
        if (mode == 0) {
            write(0x02, 0x02, 0xf2, 0x00);
            Utils.sleep(20);
            write(0x02, 0x02, 0xf1, 0x00);
        } else if (mode == 1) {
            write(0x02, 0x02, 0xf0, 0x00);
        } else if (mode == 2) {
            apkopen360(0);

            write(0x09, 0x01, 0x01);
        } else if (mode == 3) {
            apkopen360(0);
            write(0x09, 0x01, 0x02);
        } else if (mode == 4) {
            apkopen360(0);
            write(0x09, 0x01, 0x03);
        } else if (mode == 5) {
            apkopen360(0);
            write(0x09, 0x01, 0x04);
        } else if (mode == 6) {
            write(0x09, 0x01, 0x25);
        } else if (mode == 7) {
            write(0x09, 0x01, 0x29);
        }
    }

    /**
     * Value 0 sends command 0xf2, blocks the calling thread for 20 ms, then sends 0xf1; value 1
     * sends 0xf0 alone; other values send nothing.
     */
    void apkopen360(int gears) {
        if (gears == 0) {
            write(0x02, 0x02, 0xf2, 0x00);
            Utils.sleep(20);
            write(0x02, 0x02, 0xf1, 0x00);
        } else if (gears == 1) {
            write(0x02, 0x02, 0xf0, 0x00);
        }
    }

    //===================================
    //---------- 协议&发送/接收逻辑 -------

    private Runnable longitudeChanged = new Runnable() {
        @Override
        public void run() {
            latitudeAndLongitudeNotifiy();
        }
    };

    private Runnable latitudeChanged = new Runnable() {
        @Override
        public void run() {
            latitudeAndLongitudeNotifiy();
        }
    };

    // 纬度、经度按十进制逐位发送，负数时方向标志为 1
    void latitudeAndLongitudeNotifiy() {
        // Scaling by 10000 keeps four decimals, and the cast drops the rest toward zero, so
        // 31.23045 becomes 312304.
        long longitude = (long) (DataMain.sGpsLongitude * 10000); // 获得小数点后4位经度
        long latitude = (long) (DataMain.sGpsLatitude * 10000);   // 获得小数点后4位纬度
        // These become the frame type and the length byte: 19 matches the values that follow,
        // which are a flag plus nine latitude digits and a flag plus eight longitude digits.
        int header = 20;
        int commandId = 19;   // 命令id
        int[] buffer = new int[]{
                header,
                commandId,
                latitude < 0 ? 1 : 0,   // 南纬 北纬
                valueAt(latitude, 8),   // 纬度 高位值
                valueAt(latitude, 7),
                valueAt(latitude, 6),
                valueAt(latitude, 5),
                valueAt(latitude, 4),
                valueAt(latitude, 3),
                valueAt(latitude, 2),
                valueAt(latitude, 1),
                valueAt(latitude, 0),
                longitude < 0 ? 1 : 0,  // 东经 西经
                valueAt(longitude, 7),  // 经度 高位值
                valueAt(longitude, 6),
                valueAt(longitude, 5),
                valueAt(longitude, 4),
                valueAt(longitude, 3),
                valueAt(longitude, 2),
                valueAt(longitude, 1),
                valueAt(longitude, 0),
        };
        write(buffer);
    }

    // 取十进制第 index 位的数字
    int valueAt(long value, int index) {
        // Uses double arithmetic, e.g. valueAt(312304, 2) = 312304 % 1000 / 100 = 3.04, which
        // becomes 3. A negative value gives the digits of its magnitude; the sign goes in the flag.
        return (int) (Math.abs(value) % Math.pow(10, index + 1) / (Math.pow(10, index)));
    }

    // Handler --------------------------------------------------------------

    @Override
    public void onHandle(byte[] data) { // 提取包
        // Null or empty input returns before the shared buffer is touched.
        if (data == null || data.length == 0)
            return;
        int[] frame = Utils.bytes2Ints(data);
        // Each byte is recorded in buffer and also fed to Pack. Result 1 dispatches the finished
        // frame, -1 reparses the recorded bytes from the second one on, and -2 simply discards
        // them.
        for (int bite : frame) {
            buffer[bufferOffset++] = bite;
            int result = pack.loading(bite);
            if (result == 1) {
                bufferOffset = 0;
                // typeBefore returns true here, so the frame passed on is the type followed by len
                // data values; a status frame therefore arrives as 9 values.
                if (pack.typeBefore()) {
                    int[] frame3 = new int[pack.len + 1];
                    frame3[0] = pack.type;
                    System.arraycopy(pack.data, 0, frame3, 1, pack.len);
                    onHandle(frame3);
                } else {
                    onHandle(Arrays.copyOfRange(pack.data, 0, pack.len));
                }
                pack.clear();
            } else if (result == -1) {
                // The count is read before the reset because the recursive call below refills
                // buffer from position 0.
                int count = bufferOffset;
                bufferOffset = 0;
                if (count > 1) {
                    // Drops the first byte, then feeds the bytes after it, the current one
                    // included, back through the parser.
                    int[] recycles = Arrays.copyOfRange(buffer, 1, count);
                    onHandle(Utils.ints2Bytes(recycles));
                }
            } else if (result == -2) {
                bufferOffset = 0;
            }
        }
    }

    /**
     * Holds the bytes of the frame being assembled. bufferOffset restarts on every Pack outcome,
     * so the bytes fed in before an outcome must fit in 280 entries.
     */
    final int[] buffer = new int[280];
    int bufferOffset = 0;

    void onHandle(int[] frame) { // 分析包并处置
        // Matches the layout of the status frame this class sends, so frame[5] and frame[6] are
        // the front and rear radar bytes D5 and D6.
        if (!isSyncData && frame.length == 9 && frame[0] == 0x03) {// 回传雷达
            int frontLevels = frame[5];
            int rearLevels = frame[6];

            int max = 3;

            // Turns each two-bit level back into 0..10: level 1 gives (3 - 1) * 10 / 3 = 6, and
            // level 3 gives 0.
            HandlerMain.radarFl((max - (frontLevels & 0x03)) * 10 / max);
            HandlerMain.radarFml((max - (frontLevels >> 2 & 0x03)) * 10 / max);
            HandlerMain.radarFmr((max - (frontLevels >> 4 & 0x03)) * 10 / max);
            HandlerMain.radarFr((max - (frontLevels >> 6 & 0x03)) * 10 / max);
            HandlerMain.radarRl((max - (rearLevels & 0x03)) * 10 / max);
            HandlerMain.radarRml((max - (rearLevels >> 2 & 0x03)) * 10 / max);
            HandlerMain.radarRmr((max - (rearLevels >> 4 & 0x03)) * 10 / max);
            HandlerMain.radarRr((max - (rearLevels >> 6 & 0x03)) * 10 / max);
        }
    }

    // 帧格式：0x2e + 数据 + (数据和 ^ 0xff)
    void write(int... frame) {
        // A null or empty argument sends nothing. For example, write(0x02, 0x02, 0xf0, 0x00) sums
        // to 244, and 244 ^ 0xff = 0x0b, so the bytes 2e 02 02 f0 00 0b go out, but only while
        // serial is set.
        int count = frame == null ? 0 : frame.length;
        if (count > 0) {
            int[] sendData = new int[count + 2];
            sendData[0] = 0x2e;
            int c = 0;
            for (int i = 0; i < count; i++) {
                sendData[i + 1] = frame[i];
                c += (frame[i] & 0xff);
            }
            sendData[count + 1] = (c ^ 0xFF);
            if (serial != null) {
                serial.write(sendData);
            }
        }
    }

    // Pack --------------------------------------------------------------
    class Pack extends DataPack {
        @Override
        public int[] header() {
            // A frame starts at the single byte 0x2e, the same header that write emits.
            return new int[]{0x2e};
        }

        @Override
        public boolean dataCount(int data) {
            // The length value decides how many data entries checksum adds up.
            len = data;
            return len != null;
        }

        @Override
        public boolean checksum(int checksum) { // 校验包，这里的校验包是，2e xx xx xx xx xx xx xx
            // Mirrors write by summing type, length and data byte by byte, then inverting and
            // masking to 8 bits: type 0x03, length 0x01, data 0x05 gives 9 ^ 0xff = 0xf6.
            int x = type & 0xff;
            x += len & 0xff;
            for (int i = 0; i < len; i++) {
                x += data[i] & 0xff;
            }
            x = x ^ 0xFF;  //与0xFF异或运算
            x = x & 0xFF;
            return (checksum & 0xFF) == x;
        }

        /**
         * Returning true makes onHandle(byte[]) put the type in front of the data it passes on.
         */
        @Override
        public boolean typeBefore() {
            return true;
        }
    }

    /**
     * Set from the elapsed-realtime clock when the D1 flags change during reversing.
     */
    long reversingTime = 0;

    /**
     * Bits 0x01, 0x10 and 0x20 of 0x31 are never touched by D1Changed; bits 0x02, 0x04 and 0x08
     * follow ACC, lamp and handbrake.
     */
    int D1 = 0x31;
    int D2 = 0x00;
    int D3 = 0x00;
    /**
     * Field initialisers run before the constructor body, while AngleMax is still 0, so this
     * starts at 0 until the constructor sets it.
     */
    int D4 = AngleMax / 2;
    /**
     * D5 and D6 carry the packed front and rear radar levels.
     */
    int D5 = 0x00, D6 = 0x00;

    // 雷达数据
    int[] radar = new int[]{10, 10, 10, 10, 10, 10, 10, 10};
    /**
     * D7 and D8 go out in every status frame and keep the value 0 in this class.
     */
    int D7 = 0x00;
    int D8 = 0x00;

    final Runnable D1Changed = new Runnable() {
        @Override
        public void run() {
            // Builds the new value from the current one so that the untouched bits survive, and
            // sends only when a flag actually changed.
            int D = D1;

            if (DataMain.sAccOn == 1) { // acc rec
                D |= 0x02;
            } else {
                D &= ~0x02;
            }

            if (DataMain.sLamplet == 1) { // light
                D |= 0x04;
            } else {
                D &= ~0x04;
            }

            if (DataMain.sHandbrake == 1) { // braked
                D |= 0x08;
            } else {
                D &= ~0x08;
            }

            if (D1 != D) {

                D1 = D;
                if (DataMain.sHostBackcar == 1) {
                    reversingTime = SystemClock.elapsedRealtime(); // 只有 sHostBackcar 的时间来改变时间。
                }

                if (isSyncData) {
                    write(0x03, 0x08, D1, D2, D3, D4, D5, D6, D7, D8);
                }
            }
        }
    };

    final Runnable D2Changed = new Runnable() {
        @Override
        public void run() {
            // Bit 0x01 follows the left light, 0x02 the right light and 0x04 sLeftRightlight; the
            // frame goes out only on a change.
            int D = D2;

            if (DataMain.sLeftlight == 1) { // lleft light
                D |= 0x01;
            } else {
                D &= ~0x01;
            }

            if (DataMain.sRightlight == 1) { // right light
                D |= 0x02;
            } else {
                D &= ~0x02;
            }

            if (DataMain.sLeftRightlight == 1) { // lleft-right light
                D |= 0x04;
            } else {
                D &= ~0x04;
            }

            if (D2 != D) {
                D2 = D;

                if (isSyncData) {
                    write(0x03, 0x08, D1, D2, D3, D4, D5, D6, D7, D8);
                }
            }
        }
    };

    final Runnable D3Changed = new Runnable() {
        @Override
        public void run() {
            // Speed is clamped to one byte, so 300 becomes 255. No frame is sent here; the value
            // goes out with the next status frame from another callback or from the second tick.
            int D = DataMain.sGpsSpeed;
            if (D != D3) {
                D3 = Math.max(0, Math.min(D, 255));
            }
        }
    };

    final Runnable D4Changed = new Runnable() {
        @Override
        public void run() {
            // A negative angle counts as centred. With half 80, the formula maps 0 to 1, 80 to 128
            // and 160 to 255, with +0.5 rounding before the cast; angles above AngleMax are
            // clamped to 0xff.
            int A = DataMain.sSteerAngle;
            int half = (AngleMax / 2);
            int value = A >= 0 ? A : half;

            value = (int) ((value - half) * 127f / half + 0.5f + 128f);

            if (value > 255) {
                value = 0xff;
            }
            if (value < 0) {
                value = 0x00;
            }
            Log.e("Device1", "============== DataMain.sSteerAngle:" + DataMain.sSteerAngle + " value:" + value);
            if (D4 != value) {
                D4 = value;

                if (isSyncData) {// 方向盘转角
                    write(0x03, 0x08, D1, D2, D3, D4, D5, D6, D7, D8);
                }
            }
        }
    };

    /**
     * Last 0..3 level of each sensor, kept so that a single sensor's update can rebuild both
     * packed bytes.
     */
    int fl = 0, fml = 0, fmr = 0, fr = 0, rl = 0, rml = 0, rmr = 0, rr = 0;
    final INotify radarChanged = new INotify() {

        @Override
        public void onNotify(Object userdata) {
            try {
                // Expects an int array of sensor id (14 to 21) and distance; a wrong type or a
                // short array throws, and the catch below drops the update.
                int[] data = (int[]) userdata;

                Arrays.copyOf(radar, radar.length);

                // Distances above 10 are capped, and the cap is written back into the caller's
                // array.
                if (data[1] >= 10) {
                    data[1] = 10;
                }

                switch (data[0]) {

                    // Maps distance 0..10 to level 3..0: 10 gives 0, 5 gives (5 * 3) / 10 = 1, and
                    // 0 gives 3. An unknown id changes no level but still triggers a send.
                    case 14: { // fl
                        fl = (10 - data[1]) * 3 / 10;
                        break;
                    }
                    case 15: { // fml
                        fml = (10 - data[1]) * 3 / 10;
                        break;
                    }
                    case 16: { // fmr
                        fmr = (10 - data[1]) * 3 / 10;
                        break;
                    }
                    case 17: { // fr
                        fr = (10 - data[1]) * 3 / 10;
                        break;
                    }
                    case 18: { // rl
                        rl = (10 - data[1]) * 3 / 10;
                        break;
                    }
                    case 19: { // rml
                        rml = (10 - data[1]) * 3 / 10;
                        break;
                    }
                    case 20: { // rmr
                        rmr = (10 - data[1]) * 3 / 10;
                        break;
                    }
                    case 21: { // rr
                        rr = (10 - data[1]) * 3 / 10;
                        break;
                    }
                }

                // Packs four two-bit levels per byte with the left sensor in the lowest bits: fl=3
                // and fml=1 give 0x03 | 0x04 = 0x07.
                D5 = ((fl & 0x03) | ((fml << 2) & 0x0c) | ((fmr << 4) & 0x30) | ((fr << 6) & 0xc0));

                D6 = ((rl & 0x03) | ((rml << 2) & 0x0c) | ((rmr << 4) & 0x30) | ((rr << 6) & 0xc0));

                if (isSyncData) {
                    write(0x03, 0x08, D1, D2, D3, D4, D5, D6, D7, D8);
                }
            } catch (Exception e) {

            }
        }
    };

    INotify touchevet = new INotify() {
        // Time of the last forwarded touch event, used to thin out move events.
        long touchTime = 0;
        EventBsp.TouchEvent touchEvent = new EventBsp.TouchEvent(0, 0, 0);

        @Override
        public void onNotify(Object userdata) {
            if (userdata != null) {
                touchEvent = (EventBsp.TouchEvent) userdata;
                // Touches are forwarded only while reversing with host reverse enabled.
                if (DataMain.sHostbackcarEnable == 1 && DataMain.sHostBackcar == 1) {
                    // Scales an 800 x 480 screen to 0..4096, so x = 400 gives 2048 and is sent as
                    // the high byte 0x08 and the low byte 0x00.
                    int x = touchEvent.x * 4096 / 800;
                    int y = touchEvent.y * 4096 / 480;

                    // The payload is an action code (0x10 move, 1 down, 0 up) followed by x and y
                    // as big-endian 16-bit values. A move within touchSpace of the last sent
                    // event, including a down, is dropped.
                    if (touchEvent.action == 2) { // move
                        long time = SystemClock.elapsedRealtime();
                        if ((time - touchTime) > touchSpace) {
                            touchTime = time;
                            write(5, 5, 0x10, (x >> 8) & 0xff, x & 0xff, (y >> 8) & 0xff, y & 0xff);
                        }

                    } else if (touchEvent.action == 0) { // down
                        touchTime = SystemClock.elapsedRealtime();
                        write(5, 5, 1, (x >> 8) & 0xff, x & 0xff, (y >> 8) & 0xff, y & 0xff);
                    } else if (touchEvent.action == 1) {// up
                        touchTime = SystemClock.elapsedRealtime();
                        write(5, 5, 0, (x >> 8) & 0xff, x & 0xff, (y >> 8) & 0xff, y & 0xff);
                    }
                }
            }
        }
    };

    private Runnable mSendTime360 = new Runnable() {

        // Last sent second and 24-hour flag; the initial -1 forces a send on the first tick.
        private long mLastMillis = -1;
        private int mLastFormat = -1;

        @Override
        public void run() {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            // Compares whole seconds since the epoch, so at most one time frame goes out per
            // second.
            long millis = time.toMillis(false) / 1000;
            int format = DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;
            if (mLastMillis != millis || mLastFormat != format) {

                mLastMillis = millis;
                mLastFormat = format;
                // The payload is the 24-hour flag, the year minus 2000, the month made 1-based
                // from Time's 0-based field, then day, hour, minute and second.
                byte year = (byte) (time.year - 2000);
                byte month = (byte) (time.month + 1);
                byte day = (byte) (time.monthDay);
                byte hour = (byte) (time.hour);
                byte minute = (byte) (time.minute);
                byte second = (byte) (time.second);
                write(0x04, 0x07, format, year, month, day, hour, minute, second);
                // Resending the status frame with each time frame is how D3 speed changes reach
                // the device.
                if (isSyncData) {
                    write(0x03, 0x08, D1, D2, D3, D4, D5, D6, D7, D8);
                }
            }
        }
    };
}
