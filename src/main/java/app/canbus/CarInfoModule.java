/*
 * Bridges the car's CAN bus controller and the head unit. parseFrame decodes each incoming frame
 * by its first byte and turns it into parameter updates, radar and temperature handler calls,
 * camera and back-car switching, key events and spoken prompts. In the other direction, the
 * runnables and cmd build outgoing frames through sendFrame, which wraps a payload with a 227
 * header, command, length and checksum and passes it to ToolkitDev.writeMcu. onInit attaches the
 * heading, back-car, ACC, key and time-sync runnables, and onRelease detaches those same
 * instances, so both rely on the runnables created once in the constructor. Fields such as
 * heading, lastDirection, lastTimeSlot, matchIndex and toggle carry state from one callback to the
 * next.
 */
package app.canbus;

import android.content.Intent;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import dev.ToolkitDev;
import app.DataApp;
import module.canbus.analysis.Type1Xp1Data;
import module.main.EventMain;
import module.main.DataMain;
import util.JumpPage;
import util.ModuleCallbackList;
import module.main.HandlerMain;
import util.EventUtil;
import module.canbus.analysis.HandlerAnalysis;

public class CarInfoModule extends BaseModule {
    public Runnable alertRunnable;
    public int direction;
    public float heading;
    public Runnable headingRunnable;
    public Runnable keyRunnable;
    public Runnable lockRunnable;
    /**
     * Ten-second slot of the last time frame sent; the constructor sets it to -1 so the first run
     * sends.
     */
    public long lastTimeSlot;
    public int lastTimeFormat;
    public Runnable timeSyncRunnable;
    /**
     * Unsigned key code of the latest key frame, used as the lookup key into codeTable.
     */
    public int mode;
    /**
     * Each row maps an incoming key code (column 0) to the value passed to
     * HandlerAnalysis.keyEvent (column 1). Lookup takes the first row whose column 0 matches, and
     * several codes share a value, e.g. 12 and 13 both give 18.
     */
    public int[][] codeTable = {
        {1, 7},
        {4, 8},
        {7, 20},
        {8, 68},
        {10, 19},
        {11, 67},
        {12, 18},
        {13, 18},
        {14, 38},
        {15, 38},
        {16, 2},
        {17, 2},
        {19, 13},
        {20, 13},
        {21, 5},
        {22, 5},
        {23, 6},
        {24, 6},
        {25, 0},
        {26, 0},
        {27, 25},
        {29, 26},
        {30, 26},
        {31, 62},
        {32, 12},
        {33, 12}
    };
    /**
     * Sector last sent by headingRunnable; 255 is never a computed sector, so the first heading
     * event always sends.
     */
    public int lastDirection;
    /**
     * Row of the last matched key press, kept until a release frame uses it; 255 means none.
     */
    public int matchIndex = 255;
    /**
     * Flipped between 0 and 1 on every key frame with code 31, then sent as param 146.
     */
    public int toggle = 0;

    public CarInfoModule() {
        this.mode = 0;
        // Reads DataMain.keyStatus at run time, on each keyEvent notification, rather than taking
        // it from the event.
        this.keyRunnable = new Runnable() {
            @Override
            public void run() {
                if (DataMain.keyStatus == 1 || DataMain.keyStatus == 2) {
                    // This builds the frame through sendFrame, so a checksum
                    // byte is appended. Key status 1 or 2 sends 0, and any other status sends 1.
                    CarInfoModule.sendRequest(CarInfoModule.this, 117, 2, new int[]{20, 0});
                } else {
                    CarInfoModule.sendRequest(CarInfoModule.this, 117, 2, new int[]{20, 1});
                }
            }
        };
        // Sends command 9 with 64 while sHostBackcar is 1, else 0; cmd id 1016 uses the same
        // command with 128 instead of 64.
        this.lockRunnable = new Runnable() {
            @Override
            public void run() {
                CarInfoModule.sendRequest(CarInfoModule.this, 9, 1, new int[]{DataMain.sHostBackcar == 1 ? 64 : 0});
            }
        };
        this.timeSyncRunnable = new Runnable() {
            @Override
            public void run() {
                Time time = new Time(Time.getCurrentTimezone());
                time.setToNow();
                // Epoch millis divided by 10000 changes every ten seconds, so a repeat run within
                // one slot sends nothing unless the 24-hour setting has flipped.
                long timeSlot = time.toMillis(false) / 10000;
                byte is24HourFormat = (byte) (DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0);
                if (CarInfoModule.getLastTimeSlot(CarInfoModule.this) != timeSlot || CarInfoModule.getLastTimeFormat(CarInfoModule.this) != is24HourFormat) {
                    CarInfoModule.setLastTimeSlot(CarInfoModule.this, timeSlot);
                    CarInfoModule.setLastTimeFormat(CarInfoModule.this, is24HourFormat);
                    // Year goes out as an offset from 2000, and month is shifted to 1..12 because
                    // Time.month counts from 0.
                    byte year = (byte) (time.year - 2000);
                    byte month = (byte) (time.month + 1);
                    byte monthDay = (byte) time.monthDay;
                    byte hour = (byte) time.hour;
                    byte minute = (byte) time.minute;
                    byte second = (byte) time.second;
                    byte weekDay = (byte) time.weekDay;
                    // & binds tighter than |, so the last byte is (weekDay & 15) | 224: weekDay 3
                    // gives 227. The 24-hour flag only triggers a send and is not part of the
                    // payload.
                    CarInfoModule.sendRequest(CarInfoModule.this, 118, 7, new int[]{year, month, monthDay, hour, minute, second, weekDay & 15 | 224});
                }
            }
        };
        this.lastTimeSlot = -1;
        this.lastTimeFormat = -1;
        this.heading = 0.0f;
        // Starting both at 255 makes the first computed sector differ from lastDirection.
        this.lastDirection = 255;
        this.direction = 255;
        this.headingRunnable = new Runnable() {
            @Override
            public void run() {
                // wrapHeading applies %= 360, which keeps the sign: 400 becomes 40, while -30
                // stays -30 and the next branch turns it into 330. Exactly 360 is not wrapped and
                // falls into sector 0.
                CarInfoModule.setHeading(CarInfoModule.this, DataMain.sGpsAngle);
                if (CarInfoModule.getHeading(CarInfoModule.this) > 360.0f) {
                    CarInfoModule.wrapHeading(CarInfoModule.this, 360.0f);
                }
                if (CarInfoModule.getHeading(CarInfoModule.this) < 0.0f) {
                    CarInfoModule.wrapHeading(CarInfoModule.this, 360.0f);
                    CarInfoModule.setHeading(CarInfoModule.this, 360.0f - Math.abs(CarInfoModule.getHeading(CarInfoModule.this)));
                }
                // map the heading to one of eight 45 degree sectors, 15 if none matches
                if ((CarInfoModule.getHeading(CarInfoModule.this) <= 22.5d && CarInfoModule.getHeading(CarInfoModule.this) >= 0.0f) || (CarInfoModule.getHeading(CarInfoModule.this) >= 337.5d && CarInfoModule.getHeading(CarInfoModule.this) <= 360.0f)) {
                    CarInfoModule.setDirection(CarInfoModule.this, 0);
                } else if (CarInfoModule.getHeading(CarInfoModule.this) > 22.5d && CarInfoModule.getHeading(CarInfoModule.this) < 67.5d) {
                    CarInfoModule.setDirection(CarInfoModule.this, 1);
                } else if (CarInfoModule.getHeading(CarInfoModule.this) >= 67.5d && CarInfoModule.getHeading(CarInfoModule.this) <= 112.5d) {
                    CarInfoModule.setDirection(CarInfoModule.this, 2);
                } else if (CarInfoModule.getHeading(CarInfoModule.this) > 112.5d && CarInfoModule.getHeading(CarInfoModule.this) < 157.5d) {
                    CarInfoModule.setDirection(CarInfoModule.this, 3);
                } else if (CarInfoModule.getHeading(CarInfoModule.this) >= 157.5d && CarInfoModule.getHeading(CarInfoModule.this) <= 202.5d) {
                    CarInfoModule.setDirection(CarInfoModule.this, 4);
                } else if (CarInfoModule.getHeading(CarInfoModule.this) > 202.5d && CarInfoModule.getHeading(CarInfoModule.this) < 247.5d) {
                    CarInfoModule.setDirection(CarInfoModule.this, 5);
                } else if (CarInfoModule.getHeading(CarInfoModule.this) >= 247.5d && CarInfoModule.getHeading(CarInfoModule.this) <= 292.5d) {
                    CarInfoModule.setDirection(CarInfoModule.this, 6);
                } else if (CarInfoModule.getHeading(CarInfoModule.this) > 292.5d && CarInfoModule.getHeading(CarInfoModule.this) < 337.5d) {
                    CarInfoModule.setDirection(CarInfoModule.this, 7);
                } else {
                    // Every finite value from 0 to 360 matches a branch above, so a NaN heading is
                    // what reaches 15.
                    CarInfoModule.setDirection(CarInfoModule.this, 15);
                }
                // Only a change of sector sends, so turning within one 45 degree sector sends
                // nothing even though the heading changed.
                if (CarInfoModule.getDirection(CarInfoModule.this) != CarInfoModule.getLastDirection(CarInfoModule.this)) {
                    // Payload is the whole degrees and the tenths digit: 123.46 gives 123 and 4,
                    // because 1234.6 % 10 = 4.6 is truncated.
                    CarInfoModule.sendRequest(CarInfoModule.this, 202, 4, new int[]{(int) CarInfoModule.getHeading(CarInfoModule.this), (int) ((CarInfoModule.getHeading(CarInfoModule.this) * 10) % 10), 0, 128});
                    CarInfoModule.setLastDirection(CarInfoModule.this, CarInfoModule.getDirection(CarInfoModule.this));
                }
            }
        };
        this.alertRunnable = new Runnable() {
            @Override
            public void run() {
                // Forwards the raw DataMain.sAccOn value as the single payload byte of command
                // 129.
                CarInfoModule.sendRequest(CarInfoModule.this, 129, 1, new int[]{DataMain.sAccOn});
            }
        };
    }

    /**
     * Static getter and setter pairs used by the anonymous runnables; each setter returns the
     * value it stored.
     */
    public static long getLastTimeSlot(CarInfoModule module) {
        return module.lastTimeSlot;
    }

    public static long setLastTimeSlot(CarInfoModule module, long value) {
        module.lastTimeSlot = value;
        return value;
    }

    public static int getLastTimeFormat(CarInfoModule module) {
        return module.lastTimeFormat;
    }

    public static int setLastTimeFormat(CarInfoModule module, int value) {
        module.lastTimeFormat = value;
        return value;
    }

    public static float getHeading(CarInfoModule module) {
        return module.heading;
    }

    public static float setHeading(CarInfoModule module, float value) {
        module.heading = value;
        return value;
    }

    /**
     * Applies heading %= value in place and returns the result; Java's float remainder keeps the
     * sign of the heading.
     */
    public static float wrapHeading(CarInfoModule module, float value) {
        module.heading %= value;
        return module.heading;
    }

    public static int getDirection(CarInfoModule module) {
        return module.direction;
    }

    public static int setDirection(CarInfoModule module, int value) {
        module.direction = value;
        return value;
    }

    public static int getLastDirection(CarInfoModule module) {
        return module.lastDirection;
    }

    public static int setLastDirection(CarInfoModule module, int value) {
        module.lastDirection = value;
        return value;
    }

    /**
     * Passes everything to sendFrame unchanged; the length is written into the frame as given, not
     * derived from the payload.
     */
    public static void sendRequest(CarInfoModule module, int command, int length, int[] payload) {
        module.sendFrame(command, length, payload);
    }

    @Override
    public void onInit() {
        // Sends param 1029 = 1 and fills in settings before any listener is attached.
        CanbusFactory.sendParam(1029, 1);
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.enabled = 1;
        this.settings.autoStart = 1;
        this.settings.showPanel = 1;
        this.settings.keepAlive = 1;
        // Every runnable registered here is removed in onRelease by the same reference.
        EventUtil.NE_GPS_ANGLE.addNotify(this.headingRunnable, 1);
        EventMain.NE_BACKCAR.addNotify(this.lockRunnable, 1);
        // Time sync is queued with CanbusFactory instead of tied to an event, and onRelease takes
        // it off that queue.
        CanbusFactory.addToQueueJ(this.timeSyncRunnable);
        EventMain.NE_ACC_ON.addNotify(this.alertRunnable, 1);
        EventMain.keyEvent.addNotify(this.keyRunnable, 1);
    }

    @Override
    public void onRelease() {
        EventMain.NE_ACC_ON.removeNotify(this.alertRunnable);
        EventMain.NE_BACKCAR.removeNotify(this.lockRunnable);
        EventUtil.NE_GPS_ANGLE.removeNotify(this.headingRunnable);
        CanbusFactory.removeFromQueueJ(this.timeSyncRunnable);
        EventMain.keyEvent.removeNotify(this.keyRunnable);
    }

    @Override
    public void cmd(int id, int[] values, float[] floats, String[] strings) {
        // Each id has a fixed command and payload length, and a frame is sent only when hasLength
        // accepts values; ids not listed, such as 2, send nothing.
        switch (id) {
            case 0:
                if (hasLength(values, 2)) {
                    sendFrame(224, 2, values);
                    break;
                }
                break;
            case 1:
                if (hasLength(values, 1)) {
                    sendFrame(121, 1, values);
                    break;
                }
                break;
            case 3:
                if (hasLength(values, 1)) {
                    sendFrame(120, 1, values);
                    break;
                }
                break;
            case 4:
                if (hasLength(values, 2)) {
                    sendFrame(130, 2, values);
                    break;
                }
                break;
            case 5:
                if (hasLength(values, 2)) {
                    sendFrame(117, 2, values);
                    break;
                }
                break;
            case 1016:
                if (hasLength(values, 1)) {
                    // Here only values[0] is used, and it is rewritten: 1 sends 128, anything else
                    // sends 0.
                    sendFrame(9, 1, values[0] == 1 ? 128 : 0);
                    break;
                }
                break;
        }
    }

    @Override
    public void register(IModuleCallback buffer, int id, int mask) {
        // Ids outside 0..146 are dropped, so slotValues is only read at indexes 0 to 146.
        if (id >= 0 && id < 147) {
            ModuleCallbackList.update(buffer, id, CanBusState.slotValues[id]);
        }
    }

    @Override
    public ModuleObject get(int id, int[] values, float[] floats, String[] strings) {
        // No id is answered; every query returns null.
        return null;
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // The first byte selects the frame type, and fields are read at fixed offsets from offset
        // + 2. data must reach as far as each case reads (offset + 14 for type 39), or an
        // ArrayIndexOutOfBoundsException follows.
        byte b = data[offset];
        switch (b) {
            case 6: {
                int code = data[offset + 2] & 255;
                // The code is sent as param 106 before any prompt, so listeners receive it even
                // for codes that have no prompt.
                CanbusFactory.sendParam(106, new int[]{code});
                switch (code) {
                    case 0:
                        // 0 stops speech, 1 to 22 each speak one fixed prompt, and any other code
                        // speaks nothing.
                        cancelSpeech();
                        break;
                    case 1:
                        speak("蓄电池电压低，三分钟后将关闭多媒体系统");
                        break;
                    case 2:
                        speak("请长按启动按钮启动");
                        break;
                    case 3:
                        speak("请将档位切换至 P 档域");
                        break;
                    case 4:
                        speak("请常按启动按钮退电");
                        break;
                    case 5:
                        speak("请停止车辆再按启动按钮");
                        break;
                    case 6:
                        speak("请将钥匙紧贴启动按钮");
                        break;
                    case 7:
                        speak("请确认钥匙是否在车内");
                        break;
                    case 8:
                        speak("为了您的爱车，请解除驻车制动");
                        break;
                    case 9:
                        speak("请关好车门");
                        break;
                    case 10:
                        speak("钥匙电池电量低，请及时更换");
                        break;
                    case 11:
                        speak("请轻轻转动方向盘，再尝试启动");
                        break;
                    case 12:
                        speak("请专心驾驶");
                        break;
                    case 13:
                        speak("自动灯光已开启");
                        break;
                    case 14:
                        speak("自动灯光已关闭");
                        break;
                    case 15:
                        speak("疲劳预警系统已开启");
                        break;
                    case 16:
                        speak("疲劳预警系统已关闭");
                        break;
                    case 17:
                        speak("疲劳预警系统已进入演示模式");
                        break;
                    case 18:
                        speak("疲劳预警系统已进入工作模式");
                        break;
                    case 19:
                        speak("学习完毕");
                        break;
                    case 20:
                        speak("为了您的安全，请系好安全带");
                        break;
                    case 21:
                        speak("燃油不足，是否导航至加油站");
                        break;
                    case 22:
                        speak("无法启动，请联系服务店维修");
                        break;
                    default:
                        break;
                }
                break;
            }
            case 23: {
                int i4 = data[offset + 2] & 255;
                int i5 = (i4 >> 7) & 1;
                // The right camera follows bit 7 only while sHostBackcar is 0. Bit 7 set opens the
                // camera if it is not running. Bit 7 clear refreshes the camera only when it is
                // already running.
                if (DataMain.sHostBackcar == 0) {
                    if (i5 != 0) {
                        boolean opened = JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix);
                        if (!opened) {
                            CanbusFactory.enableRightCamera();
                        }
                    } else if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                        CanbusFactory.refreshRightCamera();
                    }
                }
                // Bit 6 drives the back-car arm regardless of sHostBackcar, independently of the
                // camera handling above.
                if (((i4 >> 6) & 1) != 0) {
                    CanbusFactory.setArmBackCar(1);
                } else {
                    CanbusFactory.setArmBackCar(0);
                }
                break;
            }
            case 25:
                // Bits 0-1 form a 0..3 value and bits 2 and 3 are single flags; the next byte goes
                // whole to param 122.
                CanbusFactory.sendParam(118, new int[]{(data[offset + 2] >> 0) & 3});
                CanbusFactory.sendParam(119, (data[offset + 2] >> 2) & 1);
                CanbusFactory.sendParam(120, (data[offset + 2] >> 3) & 1);
                CanbusFactory.sendParam(122, data[offset + 3] & 255);
                break;
            case 32: {
                byte keyCode = data[offset + 2];
                byte keyState = data[offset + 3];
                this.mode = keyCode & 255;
                // After the loop, index is the first matching row, or codeTable.length when no row
                // matches.
                int index = 0;
                // find the table row of the reported key
                while (index < this.codeTable.length) {
                    if (this.mode == this.codeTable[index][0]) {
                        // Code 0 is never recorded, and no row of codeTable has 0 in column 0.
                        if (this.mode != 0) {
                            this.matchIndex = index;
                        }
                        break;
                    }
                    index++;
                }
                // Code 31 only toggles param 146 and sends no key event, although the loop has
                // already stored its row in matchIndex.
                if (this.mode == 31) {
                    if (this.toggle == 0) {
                        this.toggle = 1;
                    } else {
                        this.toggle = 0;
                    }
                    CanbusFactory.sendParam(146, this.toggle);
                    return;
                } else if ((keyState & 255) != 0) {
                    if (index < this.codeTable.length) {
                        HandlerAnalysis.keyEvent(this.codeTable[index][1], 0);
                    }
                    return;
                } else {
                    // A zero state is a release, and it replays the row saved at press time, so
                    // the release frame's own code need not match. Example: a press with code 12
                    // finds row 6 and calls keyEvent(18, 0); a later release with code 0 still
                    // calls keyEvent(18, 1) and clears matchIndex.
                    int pressedIndex = this.matchIndex;
                    if (pressedIndex < this.codeTable.length && pressedIndex != 255) {
                        HandlerAnalysis.keyEvent(this.codeTable[pressedIndex][1], 1);
                    }
                    this.matchIndex = 255;
                    return;
                }
            }
            case 36: {
                byte doors = data[offset + 2];
                // reverseFlag swaps which of bits 6 and 7 goes to param 1 and which to param 2;
                // bits 3 to 5 are not affected.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (doors >> 6) & 1);
                    CanbusFactory.sendParam(2, (doors >> 7) & 1);
                } else {
                    CanbusFactory.sendParam(1, (doors >> 7) & 1);
                    CanbusFactory.sendParam(2, (doors >> 6) & 1);
                }
                CanbusFactory.sendParam(3, (doors >> 4) & 1);
                CanbusFactory.sendParam(4, (doors >> 5) & 1);
                CanbusFactory.sendParam(5, (doors >> 3) & 1);
                break;
            }
            case 20: {
                byte b2 = data[offset + 2];
                byte b3 = data[offset + 3];
                byte b4 = data[offset + 4];
                byte b5 = data[offset + 5];
                byte b6 = data[offset + 6];
                byte b7 = data[offset + 7];
                // b2 is passed as a signed byte, so raw values above 127 arrive negative, unlike
                // the masked fields below.
                CanbusFactory.sendParam(105, b2);
                // Params 101 and 102 are 12-bit values packed across three bytes: b3 = 0x34, b4 =
                // 0x12, b5 = 0xAB give 0x234 (564) and 0xAB1 (2737).
                CanbusFactory.sendParam(101, (b3 & 255) | ((b4 & 15) << 8));
                CanbusFactory.sendParam(102, ((b4 >> 4) & 15) | ((b5 & 255) << 4));
                CanbusFactory.sendParam(103, b6 & 7);
                CanbusFactory.sendParam(104, (b6 >> 3) & 7);
                CanbusFactory.sendParam(113, (b6 >> 6) & 1);
                CanbusFactory.sendParam(114, (b6 >> 7) & 1);
                CanbusFactory.sendParam(115, b7 & 7);
                break;
            }
            case 21: {
                // Only the low nibble goes to param 1013, but any nonzero byte arms the back car,
                // even one with only high bits set.
                int i3 = data[offset + 2] & 255;
                CanbusFactory.sendParam(1013, i3 & 15);
                if (i3 != 0) {
                    CanbusFactory.setArmBackCar(1);
                } else {
                    CanbusFactory.setArmBackCar(0);
                }
                break;
            }
            case 29: {
                byte b2 = data[offset + 2];
                byte b3 = data[offset + 3];
                byte b4 = data[offset + 4];
                byte b5 = data[offset + 5];
                // Bytes 2 to 5 each go, unsigned, through convertValue to one radar handler.
                HandlerMain.radarRl(convertValue(b2 & 255));
                HandlerMain.radarRml(convertValue(b3 & 255));
                HandlerMain.radarRmr(convertValue(b4 & 255));
                HandlerMain.radarRr(convertValue(b5 & 255));
                break;
            }
            case 30: {
                byte b2 = data[offset + 2];
                byte b3 = data[offset + 3];
                byte b4 = data[offset + 4];
                byte b5 = data[offset + 5];
                // Same layout as type 29, feeding the other group of four radar handlers.
                HandlerMain.radarFl(convertValue(b2 & 255));
                HandlerMain.radarFml(convertValue(b3 & 255));
                HandlerMain.radarFmr(convertValue(b4 & 255));
                HandlerMain.radarFr(convertValue(b5 & 255));
                break;
            }
            case 39:
                CanbusFactory.sendParam(123, data[offset + 2] & 255);
                CanbusFactory.sendParam(124, new int[]{(data[offset + 3] >> 7) & 1});
                CanbusFactory.sendParam(125, (data[offset + 3] >> 6) & 1);
                CanbusFactory.sendParam(126, new int[]{(data[offset + 4] >> 7) & 1});
                CanbusFactory.sendParam(127, (data[offset + 4] >> 6) & 1);
                CanbusFactory.sendParam(128, (data[offset + 4] >> 5) & 1);
                CanbusFactory.sendParam(129, (data[offset + 4] >> 4) & 1);
                CanbusFactory.sendParam(130, (data[offset + 4] >> 3) & 1);
                CanbusFactory.sendParam(131, (data[offset + 4] >> 2) & 1);
                CanbusFactory.sendParam(132, new int[]{(data[offset + 5] >> 6) & 3});
                CanbusFactory.sendParam(133, (data[offset + 5] >> 5) & 1);
                CanbusFactory.sendParam(134, (data[offset + 5] >> 3) & 3);
                CanbusFactory.sendParam(135, (data[offset + 5] >> 2) & 1);
                CanbusFactory.sendParam(136, data[offset + 6] & 255);
                // Param 137 is a big-endian 16-bit value built from bytes 7 and 8: 0x01, 0x2C
                // gives 300.
                CanbusFactory.sendParam(137, (((data[offset + 7] << 8) & 65280) | (data[offset + 8] & 255)) & 65535);
                CanbusFactory.sendParam(138, data[offset + 9] & 255);
                CanbusFactory.sendParam(139, data[offset + 10] & 255);
                CanbusFactory.sendParam(140, data[offset + 11] & 255);
                CanbusFactory.sendParam(141, data[offset + 12] & 255);
                CanbusFactory.sendParam(142, data[offset + 13] & 255);
                CanbusFactory.sendParam(143, new int[]{(data[offset + 14] >> 7) & 1});
                CanbusFactory.sendParam(144, (data[offset + 14] >> 5) & 3);
                CanbusFactory.sendParam(145, (data[offset + 14] >> 3) & 3);
                break;
            case 40: {
                int status = data[offset + 2] & 255;
                int fan = data[offset + 3] & 255;
                int leftTemp = data[offset + 4] & 255;
                int rightTemp = data[offset + 5] & 255;
                int flags = data[offset + 6] & 255;
                int outside = data[offset + 7] & 255;
                int rearTemp = data[offset + 8] & 255;
                int rearFlags = data[offset + 9] & 255;
                CanbusFactory.sendParam(10, (status >> 7) & 1);
                CanbusFactory.sendParam(11, (status >> 6) & 1);
                CanbusFactory.sendParam(12, (status >> 5) & 1);
                CanbusFactory.sendParam(13, (status >> 3) & 1);
                CanbusFactory.sendParam(14, (status >> 2) & 1);
                CanbusFactory.sendParam(65, (status >> 1) & 1);
                CanbusFactory.sendParam(16, status & 1);
                CanbusFactory.sendParam(18, (fan >> 7) & 1);
                CanbusFactory.sendParam(19, (fan >> 6) & 1);
                CanbusFactory.sendParam(20, (fan >> 5) & 1);
                CanbusFactory.sendParam(21, fan & 15);
                // When the system property is true, the left and right temperature bytes swap
                // places before mapping.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    leftTemp = data[offset + 5] & 255;
                    rightTemp = data[offset + 4] & 255;
                }
                // raw 0 and 31 map to -2 and -3, 1..29 to 180..320 in steps of 5, anything else to -1
                CanbusFactory.sendParam(27, leftTemp != 0 ? leftTemp != 31 ? leftTemp >= 1 && leftTemp <= 29 ? (leftTemp - 1) * 5 + 180 : -1 : -3 : -2);
                CanbusFactory.sendParam(28, rightTemp != 0 ? rightTemp != 31 ? rightTemp >= 1 && rightTemp <= 29 ? (rightTemp - 1) * 5 + 180 : -1 : -3 : -2);
                CanbusFactory.sendParam(49, (flags >> 7) & 1);
                CanbusFactory.sendParam(67, (flags >> 2) & 1);
                CanbusFactory.sendParam(38, (flags >> 1) & 1);
                CanbusFactory.sendParam(37, (flags >> 0) & 1);
                // Outside temperature is raw * 5 - 400 + 1000, i.e. raw * 5 + 600: raw 88 gives
                // 1040.
                HandlerMain.tempOut((255 & outside) * 5 - 400 + 1000);
                // The rear zone uses the same mapping as the front: raw 5 gives (5 - 1) * 5 + 180
                // = 200, and raw 29 gives 320.
                CanbusFactory.sendParam(40, rearTemp != 0 ? rearTemp != 31 ? rearTemp >= 1 && rearTemp <= 29 ? (rearTemp - 1) * 5 + 180 : -1 : -3 : -2);
                CanbusFactory.sendParam(42, (rearFlags >> 7) & 1);
                CanbusFactory.sendParam(46, (rearFlags >> 6) & 1);
                CanbusFactory.sendParam(47, (rearFlags >> 5) & 1);
                CanbusFactory.sendParam(43, (rearFlags >> 4) & 1);
                CanbusFactory.sendParam(44, rearFlags & 15);
                break;
            }
            case 41:
                // Bytes 2 and 3 are passed on unchanged together with true and 7800, and
                // sendSteerAngleSigned16 decides how they combine.
                CanbusFactory.sendSteerAngleSigned16(data[offset + 2], data[offset + 3], true, 7800);
                break;
            default:
                break;
        }
    }

    public void cancelSpeech() {
        // Asks the voice service, addressed by explicit package, to stop the current speech.
        Intent intent = new Intent("com.valdetra.cancle_tts");
        intent.setPackage("com.valdetra.voice");
        App.getInstance().startService(intent);
    }

    public final void speak(String str) {
        // Passes the prompt text in the raw_text extra to the same service package as
        // cancelSpeech.
        Intent intent = new Intent("com.valdetra.execute_tts");
        intent.putExtra("raw_text", str);
        intent.setPackage("com.valdetra.voice");
        App.getInstance().startService(intent);
    }

    public final int convertValue(int value) {
        // Radar distance conversion is left entirely to Type1Xp1Data.CarGetRadarDistance.
        return Type1Xp1Data.CarGetRadarDistance(value);
    }

    // frame layout: 0xE3, command, length, payload, inverted byte sum of command, length and payload
    public final void sendFrame(int command, int length, int... payload) {
        // Frame size follows payload.length, plus four slots for header, command, length and
        // checksum, while the length byte is written as given.
        int[] frame = new int[payload.length + 4];
        frame[0] = 227;
        frame[1] = command;
        frame[2] = length;
        // The running sum is kept in a byte, so it wraps. Example: command 9, length 1 and payload
        // 64 sum to 74, giving the frame 227, 9, 1, 64, 181, where 181 is 74 ^ 255.
        byte b = (byte) (command + length);
        for (int index = 0; index < payload.length; index++) {
            b = (byte) (b + payload[index]);
            frame[index + 3] = payload[index];
        }
        frame[payload.length + 3] = b ^ 255;
        ToolkitDev.writeMcu(frame);
    }
}
