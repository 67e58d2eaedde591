/*
 * Turns incoming CAN frames into key events, numbered parameters, radar levels, a reverse state
 * and a display name, and turns UI commands into outgoing MCU frames. onInit always registers
 * refreshTask and startTask, and, depending on CanBusState.lastSource, also the GPS-angle task and
 * the time-sync task; onRelease removes all of them. On each ACC-on, startTask resets the knob
 * bases and schedules retryTask, which sends one model-specific command up to four times.
 * parseFrame picks a branch from the command byte. Most outbound commands pass through sendCommand
 * and sendPacket, which add the three-byte header. The static sourceMode and level hold the values
 * last sent, and slot 1 of mSph keeps the level between runs.
 */
package module.canbus;

import dev.ToolkitDev;

import app.canbus.BaseModule;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.canbus2.CanbusKeys;
import app.ObjApp;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import util.EventUtil;

public class CAR_0289_WC2_ChuanQiGS4 extends BaseModule {
    /**
     * Static and written only by setSourceMode, so it holds the last mode sent and is shared by
     * every instance.
     */
    public static int sourceMode;
    /**
     * Static and written only by setLevel, so it is shared by every instance and always matches
     * the byte last written to the MCU before narrowing.
     */
    public static int level;
    /**
     * keyTable row of the last key pressed in a frame 17, or 255 once a release has been handled;
     * it starts at 0.
     */
    public int lastIndex;
    /**
     * Raw key code from byte 4 of the latest enabled frame 17, masked to 0..255.
     */
    public int lastCode;
    /**
     * Button code from the latest enabled frame 33 with bit 7 forced on, so it is always in
     * 128..255.
     */
    public int currentCode;
    /**
     * Slot 1 of this cache holds the persisted level.
     */
    public SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    public final int mode = 1;
    /**
     * keyTable row of the frame-33 button now held down; 255 means none, and it goes back to 255
     * after every release.
     */
    public int activeIndex = 255;
    // CAN key code -> system key code
    public int[][] keyTable = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 12}, new int[]{4, -1}, new int[]{5, 18}, new int[]{6, 26}, new int[]{7, -1}, new int[]{8, 3}, new int[]{9, 4}, new int[]{10, 2}, new int[]{129, 25}, new int[]{130, 28}, new int[]{131, 27}, new int[]{132, 21}, new int[]{137, 12}, new int[]{138, 40}, new int[]{139, 41}, new int[]{140, 42}, new int[]{141, 43}, new int[]{142, 44}, new int[]{143, 45}, new int[]{145, 11}, new int[]{149, 39}, new int[]{150, 38}, new int[]{165, 1}, new int[]{168, 18}, new int[]{173, 9}, new int[]{182, 1}, new int[]{184, 2}, new int[]{185, 64}, new int[]{191, 13}};
    /**
     * Last absolute position reported for knob 1 in frame 34. The difference from it becomes
     * presses of key 7 or key 8, and startTask resets it to 0.
     */
    public int levelA = 0;
    /**
     * Same as levelA for knob 2, which drives keys 31 and 30.
     */
    public int levelB = 0;

    /**
     * Sends the current local time and date to the MCU in one frame. onInit queues it through
     * addToQueueJ only for sources 459041, 590113, 721185, 655649 and 786721.
     */
    public Runnable timeSyncTask = new Runnable() {

        public void run() {
            // A new Time is set to now on every run, in the current time zone, so the frame shows
            // the moment the task actually runs.
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            // Time.month counts from 0, hence +1. The year goes out as an offset from 2000 and the
            // 24-hour flag as 1 or 0.
            ToolkitDev.writeMcu(227, 10, -53, (byte) (-128), (byte) time.hour, (byte) time.minute, (byte) 0, (byte) 0, (byte) (DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0), (byte) (time.year - 2000), (byte) (time.month + 1), (byte) time.monthDay, (byte) 0);
        }
    };

    /**
     * Latest GPS heading reduced modulo 360, so it lies in -359..359.
     */
    public int angle = 0;

    /**
     * Angle last sent to the MCU. Because it starts at 0, a heading of exactly 0 is not sent until
     * the angle has first moved away from 0.
     */
    public int lastAngle = 0;

    /**
     * onInit registers it on NE_GPS_ANGLE only when the source is 459041.
     */
    public Runnable angleTask = new Runnable() {

        public void run() {
            // Java's % keeps the sign, so a left turn stays negative and goes out as a 16-bit
            // two's complement value. For example, -10 is sent as bytes 0xFF, 0xF6.
            CAR_0289_WC2_ChuanQiGS4.this.angle = DataMain.sGpsAngle % 360;
            // A frame goes out only when the angle has changed since the last send.
            if (CAR_0289_WC2_ChuanQiGS4.this.lastAngle != CAR_0289_WC2_ChuanQiGS4.this.angle) {
                CAR_0289_WC2_ChuanQiGS4.this.lastAngle = CAR_0289_WC2_ChuanQiGS4.this.angle;
                // Bytes 5 and 6 of the data carry the high and low halves of the angle, and all
                // other data bytes are zero.
                ToolkitDev.writeMcu(227, 5, 228, 0, 0, (CAR_0289_WC2_ChuanQiGS4.this.angle >> 8) & 255, CAR_0289_WC2_ChuanQiGS4.this.angle & 255, 0);
            }
        }
    };

    /**
     * Ticks left for retryTask. Both startTask and the final run of retryTask set it back to 5.
     */
    public int countdown = 0;

    /**
     * Runs on each NE_ACC_ON notification and is registered by onInit for every source.
     */
    public Runnable startTask = new Runnable() {

        public void run() {
            // Knob positions go back to 0 on each start so the first frame is measured from a
            // known base; the retry countdown begins at 5.
            CAR_0289_WC2_ChuanQiGS4.this.levelA = 0;
            CAR_0289_WC2_ChuanQiGS4.this.levelB = 0;
            CanbusKeys.schedule(CAR_0289_WC2_ChuanQiGS4.this.retryTask);
            CAR_0289_WC2_ChuanQiGS4.this.countdown = 5;
        }
    };

    /**
     * startTask schedules it through CanbusKeys. Its own final run cancels it, and onRelease
     * cancels it too.
     */
    public Runnable retryTask = new Runnable() {

        public void run() {
            CAR_0289_WC2_ChuanQiGS4 controller = CAR_0289_WC2_ChuanQiGS4.this;
            // Each run uses up one tick, so the command goes out on ticks 4 to 1, up to four
            // times, and the fifth run cancels the task and resets the count for the next start. A
            // tick with ACC off sends nothing but still counts.
            controller.countdown = controller.countdown - 1;
            // ACC must be on at each tick, because startTask schedules the task without checking
            // it.
            if (CAR_0289_WC2_ChuanQiGS4.this.countdown > 0) {
                if (DataMain.sAccOn == 1) {
                    // The source is read again on every tick, so a source change between ticks
                    // changes which command goes out.
                    int source = CanBusState.lastSource;
                    // These three sources always get data byte 1, whatever the car model.
                    if (source != 260 && source != 65796 && source != 131332) {
                        // Model ids 3, 4, 5 or 6, 7, 9, 10, 11 and 12 choose data byte 2, 4, 6, 7,
                        // 8, 9, 10 and 11, always followed by 14. Any other id, 8 for example,
                        // falls back to 2.
                        switch (DataCanbus.sCanbusId) {
                            case 3:
                                CAR_0289_WC2_ChuanQiGS4.this.sendCommand(36, new int[]{2, 14});
                                return;
                            case 4:
                                CAR_0289_WC2_ChuanQiGS4.this.sendCommand(36, new int[]{4, 14});
                                return;
                            case 5:
                            case 6:
                                CAR_0289_WC2_ChuanQiGS4.this.sendCommand(36, new int[]{6, 14});
                                return;
                            case 7:
                                CAR_0289_WC2_ChuanQiGS4.this.sendCommand(36, new int[]{7, 14});
                                // Restores the level stored in slot 1, 0 if none. Models 10 and 12
                                // send it before the command, model 7 after.
                                CAR_0289_WC2_ChuanQiGS4.this.setLevel(CAR_0289_WC2_ChuanQiGS4.this.mSph.get(1, 0));
                                return;
                            case 9:
                                CAR_0289_WC2_ChuanQiGS4.this.sendCommand(36, new int[]{8, 14});
                                return;
                            case 10:
                                CAR_0289_WC2_ChuanQiGS4.this.setLevel(CAR_0289_WC2_ChuanQiGS4.this.mSph.get(1, 0));
                                CAR_0289_WC2_ChuanQiGS4.this.sendCommand(36, new int[]{9, 14});
                                return;
                            case 11:
                                CAR_0289_WC2_ChuanQiGS4.this.sendCommand(36, new int[]{10, 14});
                                return;
                            case 12:
                                CAR_0289_WC2_ChuanQiGS4.this.setLevel(CAR_0289_WC2_ChuanQiGS4.this.mSph.get(1, 0));
                                CAR_0289_WC2_ChuanQiGS4.this.sendCommand(36, new int[]{11, 14});
                                return;
                            default:
                                CAR_0289_WC2_ChuanQiGS4.this.sendCommand(36, new int[]{2, 14});
                                return;
                        }
                    } else {
                        CAR_0289_WC2_ChuanQiGS4.this.sendCommand(36, new int[]{1, 14});
                    }
                }
            } else {
                CanbusKeys.cancel(CAR_0289_WC2_ChuanQiGS4.this.retryTask);
                CAR_0289_WC2_ChuanQiGS4.this.countdown = 5;
            }
        }
    };

    /**
     * Sends the current DataMain.modeValue through setMode each time callbackHub notifies it.
     */
    public Runnable refreshTask = new Runnable() {

        public void run() {
            CAR_0289_WC2_ChuanQiGS4.this.setMode(DataMain.modeValue);
        }
    };

    public CAR_0289_WC2_ChuanQiGS4() {
    }

    /**
     * Converts a raw distance byte into a radar level. parseFrame passes values from 0 to 255, so
     * the results range from -2 for 0 up to 22 for 254, and 255 gives 10.
     */
    public static int toRadarLevel(int distance) {
        if (distance != 255) {
            // Integer division truncates toward zero. For example, 45 gives 2, 25 gives 0, 20
            // gives 0 and 10 gives -1. The value 255 maps to level 10.
            return (distance - 25) / 10;
        }
        return 10;
    }

    /**
     * Sends command 155 with data bytes 1 and the flag. cmd code 2 reaches the same command with
     * both bytes chosen by the caller.
     */
    public final void setMode(int modeValue) {
        // The value is inverted: mode 1 sends 0, and every other mode sends 1.
        sendCommand(155, 1, modeValue != 1 ? 1 : 0);
    }

    /**
     * Stores the mode first, then writes it to the MCU as a single byte. cmd 1005 is the only
     * caller shown.
     */
    public final void setSourceMode(int newMode) {
        sourceMode = newMode;
        ToolkitDev.writeMcu(227, 2, -14, 7, (byte) newMode);
    }

    /**
     * Sends the level to the MCU, publishes it as parameter 143, then stores it in slot 1.
     * retryTask calls this with the stored value, and cmd 6 calls it with a value from the caller.
     */
    public final void setLevel(int newLevel) {
        level = newLevel;
        // The MCU frame keeps only the low byte, while parameter 143 gets the full int: a level of
        // 300 goes to the MCU as 44 but to the parameter as 300.
        ToolkitDev.writeMcu(227, 2, 109, 1, (byte) level);
        CanbusFactory.sendParam(143, level);
        // Slot 1 is written only when the level actually changes.
        if (this.mSph.get(1, 0) != level) {
            this.mSph.putDelay(1, level);
        }
    }

    /**
     * Every branch of the source switch returns, so nothing can run after it. All registrations
     * here must be undone in onRelease.
     */
    @Override
    public void onInit() {
        // The settings are filled before the source switch, so every case, including the default,
        // keeps them and only featureLevel differs.
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.priority = 1;
        this.settings.channel = 1;
        this.settings.kind = 0;
        this.settings.category = 0;
        mSph.addTick();
        // refreshTask and startTask are registered for every source, whereas angleTask and
        // timeSyncTask depend on the source.
        EventMain.callbackHub.addNotify(this.refreshTask, 1);
        EventMain.NE_ACC_ON.addNotify(this.startTask, 1);
        // The last source decides the feature level and which periodic tasks start. Source 459041
        // leaves the feature level as it was.
        switch (CanBusState.lastSource) {
            case 65825:
            case 131361:
            case 196897:
            case 262433:
            case 289:
                // These five sources get feature level 1 and no periodic tasks.
                this.settings.featureLevel = 1;
                return;
            case 459041:
                EventUtil.NE_GPS_ANGLE.addNotify(this.angleTask, 1);
                CanbusFactory.addToQueueJ(this.timeSyncTask);
                return;
            case 590113:
            case 721185:
                // These sources and the two in the next case behave the same: feature level 1 plus
                // time sync, but no angle updates.
                this.settings.featureLevel = 1;
                CanbusFactory.addToQueueJ(this.timeSyncTask);
                return;
            case 655649:
            case 786721:
                this.settings.featureLevel = 1;
                CanbusFactory.addToQueueJ(this.timeSyncTask);
                return;
            // Every other source gets feature level 0 and no periodic tasks. That includes 260,
            // 65796 and 131332, which parseFrame and retryTask treat specially.
            default:
                this.settings.featureLevel = 0;
                return;
        }
    }

    /**
     * Returns null for every code, so a query never gets data back from this module.
     */
    @Override
    public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) {
        return null;
    }

    /**
     * Handles UI commands by code. Each case checks that the array is non-null and long enough; if
     * it is not, or the code is unknown, the call does nothing.
     */
    @Override
    public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) {
        switch (cmdCode) {
            case 1:
                // Needs at least two values. Command 59 goes out with the first two, and any extra
                // values are dropped.
                if (ints != null && ints.length > 1) {
                    sendCommand(59, ints[0], ints[1]);
                    return;
                }
                return;
            case 2:
                if (ints != null && ints.length > 1) {
                    // This is the same command 155 that setMode sends, but both data bytes come
                    // from the caller.
                    sendCommand(155, ints[0], ints[1]);
                    return;
                }
                return;
            case 4:
                if (ints != null && ints.length > 1) {
                    // Command 61 with the first two values; any extra values are dropped.
                    sendCommand(61, ints[0], ints[1]);
                    return;
                }
                return;
            case 5:
                // Needs six values; the frame is padded with four zero bytes.
                if (ints != null && ints.length > 5) {
                    ToolkitDev.writeMcu(227, 10, 110, ints[0], ints[1], ints[2], ints[3], ints[4], ints[5], 0, 0, 0, 0);
                    return;
                }
                return;
            case 6:
                if (ints != null && ints.length > 1) {
                    // The level comes from the second value; the first is ignored.
                    setLevel(ints[1]);
                    return;
                }
                return;
            case 1005:
                if (ints != null && ints.length > 0) {
                    // Selections 1, 2 and 3 map to modes 3, 7 and 8; anything else maps to mode 1.
                    switch (ints[0]) {
                        case 1:
                            setSourceMode(3);
                            return;
                        case 2:
                            setSourceMode(7);
                            return;
                        case 3:
                            setSourceMode(8);
                            return;
                        default:
                            setSourceMode(1);
                            return;
                    }
                } else {
                    return;
                }
            case 1029: {
                if (ints != null && ints.length > 2 && hasLength(ints, 2) && ints[0] == 0) {
                    // scale touch coordinates to 1024 x 1000
                    int touchX = ints[1] * 1024 / ObjApp.getWidth();
                    int touchY = ints[2] * 1000 / ObjApp.getHeight();
                    // Each coordinate goes out big-endian in two bytes. For example, x 540 on a
                    // 1080-pixel width gives 512, sent as 0x02, 0x00, and y 300 on a 600-pixel
                    // height gives 500, sent as 0x01, 0xF4.
                    ToolkitDev.writeMcu(227, 6, 44, 1, (touchX >> 8) & 255, touchX & 255, (touchY >> 8) & 255, touchY & 255, 0);
                    return;
                }
                return;
            }
            default:
                return;
        }
    }

    /**
     * Decodes one frame that starts at offset: byte offset+1 is the command id, and the bytes
     * after it are its data. The frame must be long enough for every field its case reads, up to
     * offset+12 for ids 49 and -106.
     */
    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // The command id is a signed byte, so the negative cases are ids 0x80 and above, for
        // example -24 is 0xE8 and -16 is 0xF0.
        switch (data[offset + 1]) {
            case 17:
                // Key frames are dropped entirely while isEnabled() is false, so neither keys nor
                // the steering angle are forwarded then.
                if (CanBusState.isEnabled()) {
                    // Byte 4 carries the key code and byte 5 the press state.
                    this.lastCode = data[offset + 4] & 255;
                    int state = data[offset + 5];
                    int index = 0;
                    // Linear scan that stops at the first row whose CAN code matches.
                    while (index < this.keyTable.length) {
                        if (this.lastCode == this.keyTable[index][0]) {
                            if (this.lastCode != 0) {
                                this.lastIndex = index;
                            }
                            break;
                        }
                        index++;
                    }
                    // A non-zero state byte is a press, sent as action 0; zero is a release, sent
                    // as action 1. An unknown code leaves the loop index equal to the table
                    // length, so nothing is pressed.
                    if ((state & 255) != 0) {
                        if (index < this.keyTable.length) {
                            CanbusKeys.sendKey(this.keyTable[index][1], 0);
                        }
                    } else {
                        // A release carries no usable code, so the key sent up is the one
                        // remembered at press time; the 255 reset keeps a second release from
                        // sending anything, because the table has only 31 rows.
                        if (this.lastIndex < this.keyTable.length) {
                            CanbusKeys.sendKey(this.keyTable[this.lastIndex][1], 1);
                        }
                        this.lastIndex = 255;
                    }
                    // Runs after the key handling on every enabled frame 17, whether or not the
                    // code was found in the table. Byte 9 is passed before byte 8.
                    CanbusFactory.sendSteerAngleSigned16(data[offset + 9], data[offset + 8], true, 5500);
                    return;
                }
                return;
            case 18:
                // Bits 7 to 2 of byte 4 become six flags, published as parameters 1, 2, 3, 4, 5
                // and 0. Bits 1 and 0 are not read, and unlike the key frames this case runs
                // whether or not isEnabled() is true.
                int b = data[offset + 4] & 255;
                // When the reverse flag is set, bits 7 and 6 trade places between parameters 1 and
                // 2.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (b >> 7) & 1);
                    CanbusFactory.sendParam(2, (b >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(1, (b >> 6) & 1);
                    CanbusFactory.sendParam(2, (b >> 7) & 1);
                }
                CanbusFactory.sendParam(3, (b >> 5) & 1);
                CanbusFactory.sendParam(4, (b >> 4) & 1);
                CanbusFactory.sendParam(5, (b >> 3) & 1);
                CanbusFactory.sendParam(0, (b >> 2) & 1);
                return;
            case 33:
                if (CanBusState.isEnabled()) {
                    // Button frames carry codes that gain bit 7 here, so raw code 1 becomes 129
                    // and looks up system key 25; raw codes in this frame can only match table
                    // rows 129 and up.
                    this.currentCode = 128 | (data[offset + 2] & 255);
                    // Byte 3 is the press state and is read the same way as in frame 17. A release
                    // sends only when a matching press was recorded since the last release.
                    int state = data[offset + 3];
                    int index = 0;
                    while (index < this.keyTable.length) {
                        if (this.currentCode == this.keyTable[index][0]) {
                            if (this.currentCode != 0) {
                                this.activeIndex = index;
                            }
                            break;
                        }
                        index++;
                    }
                    if ((state & 255) != 0) {
                        if (index < this.keyTable.length) {
                            CanbusKeys.sendKey(this.keyTable[index][1], 0);
                        }
                    } else {
                        if (this.activeIndex < this.keyTable.length && this.activeIndex != 255) {
                            CanbusKeys.sendKey(this.keyTable[this.activeIndex][1], 1);
                        }
                        this.activeIndex = 255;
                    }
                    return;
                }
                return;
            case 34:
                if (CanBusState.isEnabled()) {
                    // Byte 2 selects the knob and byte 3 gives its position. Knob numbers other
                    // than 1 and 2 are ignored.
                    int knob = data[offset + 2];
                    int position = data[offset + 3];
                    switch (knob) {
                        case 1:
                            int previousA = this.levelA;
                            // The knob reports an absolute position, so the difference from the
                            // last position becomes that many key-down events followed by one
                            // key-up. For example, moving from 3 to 5 sends key 7 down twice, then
                            // up once. The position byte is not masked, so values above 127 arrive
                            // negative.
                            if (position != previousA) {
                                if (position > previousA) {
                                    for (int i10 = 0; i10 < position - this.levelA; i10++) {
                                        CanbusKeys.sendKey(7, 0);
                                    }
                                    CanbusKeys.sendKey(7, 1);
                                } else if (position < previousA) {
                                    for (int i11 = 0; i11 < this.levelA - position; i11++) {
                                        CanbusKeys.sendKey(8, 0);
                                    }
                                    CanbusKeys.sendKey(8, 1);
                                }
                                // The new position is stored only after the keys have gone out, so
                                // it becomes the base for the next frame.
                                this.levelA = position;
                                return;
                            }
                            return;
                        case 2:
                            int previousB = this.levelB;
                            // Knob 2 follows the same delta rule, with key 31 for increases and
                            // key 30 for decreases.
                            if (position != previousB) {
                                if (position > previousB) {
                                    for (int i13 = 0; i13 < position - this.levelB; i13++) {
                                        CanbusKeys.sendKey(31, 0);
                                    }
                                    CanbusKeys.sendKey(31, 1);
                                } else if (position < previousB) {
                                    for (int i14 = 0; i14 < this.levelB - position; i14++) {
                                        CanbusKeys.sendKey(30, 0);
                                    }
                                    CanbusKeys.sendKey(30, 1);
                                }
                                this.levelB = position;
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                } else {
                    return;
                }
            case 49:
                // Byte 5 is skipped, so b5 to b8 come from bytes 6 to 9.
                byte b2 = data[offset + 2];
                byte b3 = data[offset + 3];
                byte b4 = data[offset + 4];
                byte b5 = data[offset + 6];
                byte b6 = data[offset + 7];
                byte b7 = data[offset + 8];
                byte b8 = data[offset + 9];
                // Byte 2 gives single-bit parameters 10, 53 and 14, and its low two bits give
                // parameter 11 in the range 0..3.
                CanbusFactory.sendParam(10, (b2 >> 6) & 1);
                CanbusFactory.sendParam(53, (b2 >> 5) & 1);
                CanbusFactory.sendParam(14, (b2 >> 2) & 1);
                CanbusFactory.sendParam(11, b2 & 3);
                CanbusFactory.sendParam(58, (b3 >> 7) & 1);
                // Parameter 12 is inverted: bit 4 set gives 0.
                CanbusFactory.sendParam(12, ((b3 >> 4) & 1) == 0 ? 1 : 0);
                CanbusFactory.sendParam(13, (b3 >> 3) & 1);
                CanbusFactory.sendParam(16, (b4 >> 5) & 1);
                CanbusFactory.sendParam(65, (b4 >> 4) & 1);
                // Parameters 30 and 29 are two-bit fields in the range 0..3, taken from bits 3-2
                // and 1-0 of byte 4.
                CanbusFactory.sendParam(30, (b4 >> 2) & 3);
                CanbusFactory.sendParam(29, b4 & 3);
                // The mode byte is split into four flags: i19 goes to parameter 49, and i16, i17
                // and i18 go to 18, 19 and 20. Mode 1 sets only 49, mode 5 sets 19 and 20, and
                // mode 14 sets 18, 19 and 20.
                int modeValue = b5 & 255;
                int i16 = 0;
                int i17 = 0;
                int i18 = 0;
                int i19 = 0;
                // Unlisted mode values leave all four flags at 0.
                switch (modeValue) {
                    case 1:
                        i19 = 1;
                        break;
                    case 3:
                        i18 = 1;
                        break;
                    case 5:
                        i17 = 1;
                        i18 = 1;
                        break;
                    case 6:
                        i17 = 1;
                        break;
                    case 11:
                        i16 = 1;
                        break;
                    case 12:
                        i16 = 1;
                        i18 = 1;
                        break;
                    case 13:
                        i16 = 1;
                        i17 = 1;
                        break;
                    case 14:
                        i16 = 1;
                        i17 = 1;
                        i18 = 1;
                        break;
                }
                CanbusFactory.sendParam(49, i19);
                CanbusFactory.sendParam(18, i16);
                CanbusFactory.sendParam(19, i17);
                CanbusFactory.sendParam(20, i18);
                // Byte 7 is passed on unchanged, in the range 0..255.
                CanbusFactory.sendParam(21, b6 & 255);
                // Only these sources report the two sides separately; the others get one value
                // copied to both sides.
                if (CanBusState.lastSource == 260 || CanBusState.lastSource == 65796 || CanBusState.lastSource == 131332 || CanBusState.lastSource == 590113 || CanBusState.lastSource == 655649 || CanBusState.lastSource == 721185 || CanBusState.lastSource == 786721) {
                    // separate left/right temperatures, optionally swapped
                    if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                        // With the property set, byte 9 becomes the left side and byte 8 the
                        // right.
                        b7 = data[offset + 9];
                        b8 = data[offset + 8];
                    }
                    int leftTemp = b7 & 255;
                    // 254 and 255 are passed on as -2 and -3; any other byte is scaled by 5, so 36
                    // becomes 180.
                    if (leftTemp == 254) {
                        CanbusFactory.sendParam(27, -2);
                    } else if (leftTemp == 255) {
                        CanbusFactory.sendParam(27, -3);
                    } else {
                        CanbusFactory.sendParam(27, leftTemp * 5);
                    }
                    int rightTemp = b8 & 255;
                    if (rightTemp == 254) {
                        CanbusFactory.sendParam(28, -2);
                    } else if (rightTemp == 255) {
                        CanbusFactory.sendParam(28, -3);
                    } else {
                        CanbusFactory.sendParam(28, rightTemp * 5);
                    }
                } else {
                    // The shared value comes from byte 8, and byte 9 is not read for these
                    // sources.
                    int temp = b7 & 255;
                    if (temp == 254) {
                        CanbusFactory.sendParam(27, -2);
                        CanbusFactory.sendParam(28, -2);
                    } else if (temp == 255) {
                        CanbusFactory.sendParam(27, -3);
                        CanbusFactory.sendParam(28, -3);
                    } else {
                        int scaledTemp = temp * 5;
                        CanbusFactory.sendParam(27, scaledTemp);
                        CanbusFactory.sendParam(28, scaledTemp);
                    }
                }
                // Only this source has the extra rear bytes 10 to 12; others never read past byte
                // 9.
                if (CanBusState.lastSource == 721185) {
                    CanbusFactory.sendParam(42, (data[offset + 10] >> 6) & 1);
                    CanbusFactory.sendParam(43, (data[offset + 10] >> 4) & 1);
                    int rearFlag1;
                    int rearFlag2;
                    // The low nibble turns into two flags: 1 sets only the second, 2 only the
                    // first, 3 both, and anything else clears both.
                    switch (data[offset + 10] & 15) {
                        case 1:
                            rearFlag1 = 0;
                            rearFlag2 = 1;
                            break;
                        case 2:
                            rearFlag1 = 1;
                            rearFlag2 = 0;
                            break;
                        case 3:
                            rearFlag1 = 1;
                            rearFlag2 = 1;
                            break;
                        default:
                            rearFlag1 = 0;
                            rearFlag2 = 0;
                            break;
                    }
                    CanbusFactory.sendParam(46, rearFlag1);
                    CanbusFactory.sendParam(47, rearFlag2);
                    CanbusFactory.sendParam(44, data[offset + 11] & 255);
                    // Byte 11 passes through as parameter 44. Byte 12 follows the same rules as
                    // the front temperatures: 254 gives -2, 255 gives -3, and other values are
                    // multiplied by 5.
                    int rearTemp = data[offset + 12] & 255;
                    if (rearTemp == 254) {
                        CanbusFactory.sendParam(40, -2);
                    } else if (rearTemp == 255) {
                        CanbusFactory.sendParam(40, -3);
                    } else {
                        CanbusFactory.sendParam(40, rearTemp * 5);
                    }
                }
                return;
            case 37:
                CanbusFactory.sendParam(126, data[offset + 2] & 255);
                return;
            case 50:
                // Bytes 2 and 3 are not read; bytes 4-5 and 6-7 hold the two values.
                int i24 = data[offset + 4] & 255;
                int i25 = data[offset + 5] & 255;
                int i26 = data[offset + 6] & 255;
                int i27 = data[offset + 7] & 255;
                // Both values are 16-bit big-endian. For example, bytes 0x01, 0x2C give 300.
                CanbusFactory.sendParam(123, (i24 << 8) | i25);
                CanbusFactory.sendParam(124, i27 | (i26 << 8));
                return;
            case 62:
                // Byte 8 is the only data byte this frame uses.
                CanbusFactory.sendParam(129, data[offset + 8] & 255);
                return;
            case 65:
                // Bytes 2 to 6 pass through as parameters 130 to 134. The eight bits of byte 7,
                // most significant first, become parameters 135 to 142.
                CanbusFactory.sendParam(130, data[offset + 2] & 255);
                CanbusFactory.sendParam(131, data[offset + 3] & 255);
                CanbusFactory.sendParam(132, data[offset + 4] & 255);
                CanbusFactory.sendParam(133, data[offset + 5] & 255);
                CanbusFactory.sendParam(134, data[offset + 6] & 255);
                CanbusFactory.sendParam(135, (data[offset + 7] >> 7) & 1);
                CanbusFactory.sendParam(136, (data[offset + 7] >> 6) & 1);
                CanbusFactory.sendParam(137, (data[offset + 7] >> 5) & 1);
                CanbusFactory.sendParam(138, (data[offset + 7] >> 4) & 1);
                CanbusFactory.sendParam(139, (data[offset + 7] >> 3) & 1);
                CanbusFactory.sendParam(140, (data[offset + 7] >> 2) & 1);
                CanbusFactory.sendParam(141, (data[offset + 7] >> 1) & 1);
                CanbusFactory.sendParam(142, (data[offset + 7] >> 0) & 1);
                return;
            case 103:
                if (CanBusState.isEnabled()) {
                    // Bytes 2 to 5 feed the four radarR calls and bytes 6 to 9 the four radarF
                    // calls, each converted by toRadarLevel. The whole frame is dropped while
                    // isEnabled() is false.
                    HandlerMain.radarRl(toRadarLevel(data[offset + 2] & 255));
                    HandlerMain.radarRml(toRadarLevel(data[offset + 3] & 255));
                    HandlerMain.radarRmr(toRadarLevel(data[offset + 4] & 255));
                    HandlerMain.radarRr(toRadarLevel(data[offset + 5] & 255));
                    HandlerMain.radarFl(toRadarLevel(data[offset + 6] & 255));
                    HandlerMain.radarFml(toRadarLevel(data[offset + 7] & 255));
                    HandlerMain.radarFmr(toRadarLevel(data[offset + 8] & 255));
                    HandlerMain.radarFr(toRadarLevel(data[offset + 9] & 255));
                    return;
                }
                return;
            case -24:
                // An unlisted byte leaves parameter 1013 unchanged.
                switch (data[offset + 3]) {
                    case 1:
                        CanbusFactory.sendParam(1013, 0);
                        break;
                    case 3:
                        CanbusFactory.sendParam(1013, 1);
                        break;
                    case 7:
                        CanbusFactory.sendParam(1013, 2);
                        break;
                    case 8:
                        CanbusFactory.sendParam(1013, 3);
                        break;
                }
                if (CanBusState.isEnabled()) {
                    // The reverse state comes from this frame only for source 196897, and only
                    // while enabled.
                    if (CanBusState.lastSource != 196897) {
                        return;
                    }
                    // A byte 2 equal to 1 turns the reverse state on, and any other value,
                    // including 0, turns it off.
                    if ((data[offset + 2] & 255) == 1) {
                        CanbusFactory.setArmBackCar(1);
                        return;
                    } else {
                        CanbusFactory.setArmBackCar(0);
                        return;
                    }
                } else {
                    return;
                }
            case -106:
                // Byte 3 gives single flags 98, 99 and 101, plus parameter 100, a two-bit field
                // from bits 5 and 4. The high nibble of byte 4 gives flags 102 to 105.
                CanbusFactory.sendParam(98, (data[offset + 3] >> 7) & 1);
                CanbusFactory.sendParam(99, (data[offset + 3] >> 6) & 1);
                CanbusFactory.sendParam(100, (data[offset + 3] >> 4) & 3);
                CanbusFactory.sendParam(101, (data[offset + 3] >> 3) & 1);
                CanbusFactory.sendParam(102, (data[offset + 4] >> 7) & 1);
                CanbusFactory.sendParam(103, (data[offset + 4] >> 6) & 1);
                CanbusFactory.sendParam(104, (data[offset + 4] >> 5) & 1);
                CanbusFactory.sendParam(105, (data[offset + 4] >> 4) & 1);
                // The raw byte is scaled by 10, so 12 becomes 120.
                CanbusFactory.sendParam(106, (data[offset + 5] & 255) * 10);
                // Bytes 6 to 9 pass through unchanged as parameters 107 to 110, and bits 7 to 1 of
                // byte 10 become flags 111 to 117.
                CanbusFactory.sendParam(107, data[offset + 6] & 255);
                CanbusFactory.sendParam(108, data[offset + 7] & 255);
                CanbusFactory.sendParam(109, data[offset + 8] & 255);
                CanbusFactory.sendParam(110, data[offset + 9] & 255);
                CanbusFactory.sendParam(111, (data[offset + 10] >> 7) & 1);
                CanbusFactory.sendParam(112, (data[offset + 10] >> 6) & 1);
                CanbusFactory.sendParam(113, (data[offset + 10] >> 5) & 1);
                CanbusFactory.sendParam(114, (data[offset + 10] >> 4) & 1);
                CanbusFactory.sendParam(115, (data[offset + 10] >> 3) & 1);
                CanbusFactory.sendParam(116, (data[offset + 10] >> 2) & 1);
                CanbusFactory.sendParam(117, (data[offset + 10] >> 1) & 1);
                // Byte 11 mixes two-bit fields 118 and 121 with the single bits 119, 120 and 127.
                // Parameter 122 is bit 0 of byte 12.
                CanbusFactory.sendParam(118, (data[offset + 11] >> 6) & 3);
                CanbusFactory.sendParam(119, (data[offset + 11] >> 5) & 1);
                CanbusFactory.sendParam(120, (data[offset + 11] >> 4) & 1);
                CanbusFactory.sendParam(121, (data[offset + 11] >> 2) & 3);
                CanbusFactory.sendParam(127, (data[offset + 11] >> 1) & 1);
                CanbusFactory.sendParam(122, (data[offset + 12] >> 0) & 1);
                return;
            case -16:
                // length counts the whole frame; the text starts after the two header bytes and
                // is decoded with the platform default charset.
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                return;
            default:
                return;
        }
    }

    /**
     * Also cancels retryTask, so a release during the ACC-on retries stops any further commands.
     */
    @Override
    public void onRelease() {
        // Everything is unregistered whatever the source, including tasks that onInit never
        // registered for it.
        this.mSph.removeTick();
        EventMain.callbackHub.removeNotify(this.refreshTask);
        EventMain.NE_ACC_ON.removeNotify(this.startTask);
        CanbusKeys.cancel(this.retryTask);
        EventUtil.NE_GPS_ANGLE.removeNotify(this.angleTask);
        CanbusFactory.removeFromQueueJ(this.timeSyncTask);
    }

    /**
     * The number of values becomes the declared length, so the frame carries exactly that many
     * data bytes, and a call with no values sends nothing. For example, sendCommand(36, 2, 14)
     * builds 0xE3, 0x02, 0x24, 0x02, 0x0E.
     */
    public final void sendCommand(int command, int... values) {
        if (values != null & values.length > 0) {
            sendPacket(command, (byte) values.length, values);
        }
    }

    // Frame layout: 0xE3, length, command, data...
    public final void sendPacket(int command, byte length, int... values) {
        // Masking lets a declared length up to 255 through. Call sites passing more than 255
        // values wrap the byte, so the size falls below the count and the call throws rather than
        // truncating.
        int size = length & 255;
        if (size < values.length) {
            throw new IllegalArgumentException("params data length > size!");
        }
        // Three header bytes precede the data. Slots past the given values stay 0 when the
        // declared size is larger.
        int[] frame = new int[(size + 3)];
        // The int array holds byte values, so -29 is 0xE3, and a command of 155 is stored as -101.
        // Data values above 127 also end up negative: 200 is stored as -56.
        frame[0] = -29;
        frame[1] = length;
        frame[2] = (byte) command;
        for (int i = 0; i < values.length; i++) {
            // Only the low byte of each value is sent, so 300 goes out as 44.
            frame[i + 3] = (byte) (values[i] & 255);
        }
        ToolkitDev.writeMcu(frame);
    }

    /**
     * Replies at once with the current CanBusState.slotValues entry for the code, so a caller has
     * a value as soon as it registers.
     */
    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Only slots 0 to 143 are answered; other indexes are ignored without a reply.
        if (updateCode >= 0 && updateCode < 144) {
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }
}
