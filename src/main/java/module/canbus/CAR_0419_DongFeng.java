/*
 * Adapts one car's CAN protocol to the head unit. parseFrame dispatches incoming frames on their
 * type byte and turns them into key presses, knob steps, back-car switching, climate, radar and
 * settings params, while cmd, the runnables and sendDisplayInfo write frames back to the MCU
 * through ToolkitDev.writeMcu. onInit must run first: it wires the ID3, radio, ACC and key-event
 * notifications to the runnables built in the constructor and, under lock state 7, swaps in its
 * own key listeners, and onRelease undoes that wiring. Press and release handling carries
 * remembered table rows from one frame to the next, and audioActive is shared between cmd and
 * parseFrame.
 */
package module.canbus;
import module.dvd.DataDvd;
import module.radio.EventRadio;
import module.canbus.analysis.HandlerAnalysis;
import module.radio.DataRadio;
import module.bt.DataBt;
import app.canbus.BaseModule;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;

import dev.ToolkitDev;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import bsp.EventBsp;
import bsp.DataBspKey;
import app.bluetooth.BtState;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import util.JumpPage;
import util.ModuleCallbackList;
import util.HandlerRemove;
import util.IEventHandler;

/**
 * Per-instance fields carry press state between frames, while lastVolume, lastFader and
 * displayRefresher are static and so are shared by every instance.
 */
public class CAR_0419_DongFeng extends BaseModule {
    /**
     * Knob and volume positions are static, so they are shared by all instances and kept across
     * onRelease. Because they start at 255, a first frame at 0 counts as a step forward.
     */
    public static int lastVolume = 255;
    /**
     * Shared by knob selectors 2 to 5 of type-34 frames, so turning one knob after another
     * compares the new position against whichever knob moved last.
     */
    public static int lastFader = 255;
    /**
     * Row of codeTable for the key held from type-17 frames, or 255 when none is held. It is only
     * overwritten when byte 4 matches a row, so a press of an unknown code leaves the previous
     * value in place.
     */
    public int lastKeyIndex = 255;
    /**
     * Remembered codeTable row for type-116 presses, or 255 when none. The release in that frame
     * type reads the key straight from this row rather than from a saved key.
     */
    public int lastCodeIndex;
    /**
     * Remembered codeTable row for type-33 presses outside lock states 18 and 19, or 255. Its
     * release sends heldMappedKey, not the row's second column.
     */
    public int mappedIndex = 255;
    /**
     * Remembered commandTable row for type-33 frames under lock states 18 and 19, or 255. A
     * release sends the second column of this row.
     */
    public int lastCommandIndex;
    /**
     * Last byte 4 of a type-17 frame, the code that is looked up in codeTable.
     */
    public int lastKeyCode;
    /**
     * Last byte 2 of a type-116 frame with bit 7 forced on, so always 128 to 255.
     */
    public int lastCode;
    /**
     * Last byte 2 of a type-33 frame under lock states 18 and 19, compared directly with
     * commandTable's first column.
     */
    public int lastCommand;
    // Pairs of {CAN key code, internal key code}
    public int[][] codeTable;
    // Pairs of {CAN command, internal key code}
    public int[][] commandTable;
    /**
     * Cleared when the back-car switch goes on, either from a type-0xE8 frame or from cmd 1005
     * with value 4 in lock state 2. It is set again when a frame switches it off, and the
     * setArmBackCar(1) branches test it before switching.
     */
    public boolean audioActive;
    /**
     * Filled only under lock state 7 in onInit. onRelease assigns all four saved fields back to
     * DataBspKey whatever the lock state.
     */
    public IEventHandler savedLoudnessListener;
    public IEventHandler savedSubListener;
    public IEventHandler savedBalanceListener;
    public IEventHandler savedFadeListener;

    /**
     * Only builds tables and runnables. Nothing is registered or sent until onInit runs.
     */
    public CAR_0419_DongFeng() {
        savedDefaultIndex = 255;
        this.lastCodeIndex = 255;
        // Type-17 frames look up byte 4 unchanged, type-116 frames look up byte 2 with bit 7 set
        // (128–255) and type-33 frames look up byte 2 plus 192 (192–447). Rows from 193 to 255 can
        // therefore be reached by both type-116 and type-33 frames: row 197, key 73, is hit by
        // byte 69 in type 116 and by byte 5 in type 33.
        this.codeTable = new int[][]{
            {1, 7}, {2, 8}, {3, 12}, {5, 18}, {6, 26}, {8, 3}, {9, 4}, {10, 2}, {11, 2}, {12, 2}, {4, 13}, {23, 1},
            {11, 2}, {15, 29}, {16, 6}, {32, 4}, {33, 3}, {101, 2}, {13, 3}, {14, 4}, {23, 1}, {129, 7}, {130, 8},
            {131, 3}, {132, 4}, {137, 29}, {138, 6}, {139, 55}, {140, 21}, {141, 1}, {193, 25}, {194, 3}, {195, 4},
            {196, 29}, {197, 73}, {198, 6}, {199, 21}, {200, 54}, {201, 12}, {202, 40}, {203, 41}, {204, 42},
            {205, 43}, {206, 44}, {207, 45}, {208, 16}, {209, 1}, {210, 1}, {211, 56}, {212, 38}, {213, 6}, {214, 38},
            {215, 7}, {216, 8}, {217, 3}, {218, 4}, {219, 32}, {220, 33}, {221, 32}, {222, 33}, {223, 53}, {224, 1},
            {225, 29}, {226, 77}, {227, 21}, {228, 54}, {229, 1}, {230, 73}, {231, 55}, {232, 18}, {233, 78},
            {234, 29}, {235, 5}, {236, 2}, {237, 54}, {238, 1}, {239, 5}, {240, 76}, {241, 25}, {242, 78}, {243, 21},
            {244, 26}, {245, 18}, {246, 64}, {247, 55}, {248, 18}, {249, 2}, {250, 73}, {251, 1}, {252, 55},
            {253, 54}, {254, 1}, {255, 13}, {256, 33}, {257, 32}, {258, 38}, {259, 64}, {261, 7}, {262, 8}, {263, 74},
            {264, 75}, {267, 21}, {268, 18}, {269, 27}, {270, 28}, {286, 1}
        };
        // 255 is the no-command marker that parseFrame tests before sending a release.
        this.lastCommandIndex = 255;
        // Searched from the top like codeTable. When commands 2, 14, 20 or 21 arrive, parseFrame
        // sends fixed keys instead of their second column, but the search still stores their row
        // in lastCommandIndex.
        this.commandTable = new int[][]{
            {1, 54}, {2, 55}, {3, 34}, {4, 35}, {5, 32}, {6, 33}, {7, 6}, {8, 3}, {9, 4}, {10, 18}, {11, 26}, {12, 25},
            {13, 2}, {14, 38}, {15, 21}, {16, 5}, {17, 12}, {18, 38}, {19, -1}, {20, 7}, {21, 8}
        };
        this.audioActive = true;
        // Because the count starts at 0, a tickTask run before any startTask decrements it to -1,
        // cancels itself and resets the count to 5 without sending.
        this.tickCount = 0;
        // Registered on NE_ACC_ON in onInit, so each ACC-on event schedules tickTask again and
        // restarts the count for another short burst of status frames.
        this.startTask = new Runnable() {
            public void run() {
                CanbusKeys.scheduleTask(tickTask);
                tickCount = 5;
            }
        };
        // startTask resets the count to 5 on each mode change. Because the count is decremented
        // first, frames go out on four runs and the fifth run cancels the task and resets to 5.
        this.tickTask = new Runnable() {
            public void run() {
                tickCount--;
                if (tickCount > 0) {
                    // Frames are sent only with ACC on. Lock states without a case send nothing.
                    if (DataMain.sAccOn == 1) {
                        // Every frame begins 227, 2, 36 and only the last two bytes vary with the
                        // lock state; for example lock states 4, 5, 18 and 19 share 4, 12, while 2
                        // and 3 share 9, 15.
                        switch (CanBusState.lockState) {
                            case 0:
                                ToolkitDev.writeMcu(227, 2, 36, 3, 38);
                                break;
                            case 1:
                                ToolkitDev.writeMcu(227, 2, 36, 4, 38);
                                break;
                            case 2:
                            case 3:
                                ToolkitDev.writeMcu(227, 2, 36, 9, 15);
                                break;
                            case 4:
                            case 5:
                            case 18:
                            case 19:
                                ToolkitDev.writeMcu(227, 2, 36, 4, 12);
                                break;
                            case 6:
                                ToolkitDev.writeMcu(227, 2, 36, 4, 19);
                                break;
                            case 7:
                                ToolkitDev.writeMcu(227, 2, 36, 4, 30);
                                break;
                            case 9:
                                ToolkitDev.writeMcu(227, 2, 36, 6, 19);
                                break;
                            case 10:
                                ToolkitDev.writeMcu(227, 2, 36, 5, 19);
                                break;
                            case 11:
                                ToolkitDev.writeMcu(227, 2, 36, 10, 15);
                                break;
                            case 13:
                                ToolkitDev.writeMcu(227, 2, 36, 2, 33);
                                break;
                            case 16:
                                ToolkitDev.writeMcu(227, 2, 36, 10, 38);
                                break;
                            case 20:
                                ToolkitDev.writeMcu(227, 2, 36, 11, 38);
                                break;
                        }
                        // Lock states 18 and 19 send this second frame after their status frame.
                        if (CanBusState.lockState == 18 || CanBusState.lockState == 19) {
                            ToolkitDev.writeMcu(227, 2, 108, 0, 0);
                        }

                    }
                } else {
                    CanbusKeys.cancelTask(tickTask);
                    tickCount = 5;
                }
            }
        };
        // Registered on NE_AIR_HJ_EVENT only under lock state 7. It reads the sBspAirKey value
        // that the replaced key listeners store just before notifying and turns it into a sendPage
        // call. Each value from 243 to 252 has its own page, and any other value sends nothing.
        this.pageSwitchTask = new Runnable() {
            public void run() {
                switch (DataMain.sBspAirKey) {
                    case 251:
                        sendPageAction(CAR_0419_DongFeng.this, 1);
                        break;
                    case 250:
                        sendPageAction(CAR_0419_DongFeng.this, 2);
                        break;
                    case 249:
                        sendPageAction(CAR_0419_DongFeng.this, 21);
                        break;
                    case 248:
                        sendPageAction(CAR_0419_DongFeng.this, 7);
                        break;
                    case 247:
                        sendPageAction(CAR_0419_DongFeng.this, 13);
                        break;
                    case 246:
                        sendPageAction(CAR_0419_DongFeng.this, 14);
                        break;
                    case 245:
                        sendPageAction(CAR_0419_DongFeng.this, 11);
                        break;
                    case 244:
                        sendPageAction(CAR_0419_DongFeng.this, 12);
                        break;
                    case 243:
                        sendPageAction(CAR_0419_DongFeng.this, 5);
                        break;
                    case 252:
                        sendPageAction(CAR_0419_DongFeng.this, 6);
                        break;
                }
            }
        };
        // -1 cannot match a clock value computed from the current time, nor the 0 or 1 of the
        // 24-hour flag set on the next line, so the first clockTask run always writes the clock
        // frame.
        this.lastClockMinutes = -1L;
        this.last24HourFlag = -1;
        // Registered on NE_ID3_TITLE in onInit. The title goes out as text id -110 through
        // sendTextPacket, which keeps at most 15 characters.
        this.sendTitleTask = new Runnable() {
            @Override
            public void run() {
                // In app 9 the -108 text is also cleared.
                sendText(CAR_0419_DongFeng.this, (byte) -110, DataMain.sId3Title);
                if (DataMain.sAppId == 9) {
                    sendText(CAR_0419_DongFeng.this, (byte) -108, "");
                }
            }
        };
        // Registered on NE_ID3_ARTIST. Outside app 9 it sends the artist unchanged as text id
        // -108, the same id the title task clears in app 9.
        this.sendArtistTask = new Runnable() {
            @Override
            public void run() {
                // This empties the shared DataMain.sId3Artist, so every other reader sees it empty
                // as well.
                if (DataMain.sAppId == 9) {
                    DataMain.sId3Artist = "";
                }
                sendText(CAR_0419_DongFeng.this, (byte) -108, DataMain.sId3Artist);
            }
        };
    }

    /**
     * Builds the 15-byte display field: two fixed header bytes, the flags byte, then ASCII filled
     * with spaces. Characters are written only while mcuOn is 1.
     */
    public static void sendDisplayInfo() {
        // Every position starts as a space (32), so positions that a mode does not fill are sent
        // as spaces.
        int[] text = new int[15];
        int index;
        for (index = 0; index < text.length; ++index) {
            text[index] = 32;
        }

        // Positions 0 and 1 are the fixed header bytes 13 and 145 and position 2 is the flags
        // byte, so mode text starts at position 3.
        text[0] = 13;
        text[1] = 145;
        text[2] = computeDisplayFlags();
        if (DataMain.sMcuOn == 1) {
            // Only apps 1, 4 and 8 write characters. In any other app positions 3 to 14 stay
            // spaces while the flags byte still describes the app.
            switch (DataMain.sAppId) {
                case 1: {
                    // Position 3 is always '0' for the radio, so the preset reads as two digits
                    // such as "03".
                    text[3] = 48;
                    // The preset digit is '1' to '6': the low byte of presetIndex modulo 6, plus
                    // 1, so 7 gives '2'.
                    text[4] = (DataRadio.sChannel & 255) % 6 + 1 + 48;
                    // The band decides both this layout and the flags byte, using the same
                    // 65536–65538 test as computeDisplayFlags.
                    int band = DataRadio.sBand;
                    // Bands other than 65536–65538 show four digits without a point. Those three
                    // bands use the dotted form below.
                    if (band - 65536 != 0 && 1 != band - 65536 && 2 != band - 65536) {
                        int freq = DataRadio.sFreq;
                        // The thousands digit shows only when it is 1 and any other value shows as
                        // '0'. So 1494 gives "1494" and 531 gives "0531".
                        if (freq % 10000 / 1000 == 1) {
                            text[6] = freq % 10000 / 1000 + 48;
                            text[7] = freq % 1000 / 100 + 48;
                            text[8] = freq % 100 / 10 + 48;
                            text[9] = freq % 10 + 48;
                        } else {
                            text[6] = 48;
                            text[7] = freq % 1000 / 100 + 48;
                            text[8] = freq % 100 / 10 + 48;
                            text[9] = freq % 10 + 48;
                        }
                    } else {
                        // Position 5 is never written for the radio, so a space separates the
                        // preset from the frequency. Positions from 11 up stay spaces in both
                        // layouts.
                        int freq = DataRadio.sFreq;
                        // A leading zero becomes a space and the last digit of freq is dropped, so
                        // 10570 gives "105.7" and 8750 gives " 87.5".
                        text[6] = freq / 10000 == 0 ? freq / 10000 + 32 : freq / 10000 + 48;
                        text[7] = freq % 10000 / 1000 + 48;
                        text[8] = freq % 1000 / 100 + 48;
                        text[9] = 46;
                        text[10] = freq % 100 / 10 + 48;
                    }
                    break;
                }
                case 4: {
                    // Disc layout: a three-digit track at positions 4 to 6, a space, then minutes
                    // and seconds at 8 to 12. Track 12 at 61 s gives "012 01:01".
                    int track = DataDvd.sPlayTrack;
                    // Track numbers above 999 show as "999". Time is mm:ss, e.g. 125 s gives
                    // "02:05", and only values under 100 minutes fit the two minute digits.
                    if (track <= 999) {
                        // Position 3 stays a space in both the disc and the media layout.
                        text[4] = track / 100 + 48;
                        text[5] = track % 100 / 10 + 48;
                        text[6] = track % 10 + 48;
                    } else {
                        text[4] = 57;
                        text[5] = 57;
                        text[6] = 57;
                    }
                    text[7] = 32;
                    int seconds = DataDvd.sPlayTime;
                    text[8] = seconds / 60 / 10 + 48;
                    text[9] = seconds / 60 % 10 + 48;
                    text[10] = 58;
                    text[11] = seconds % 60 / 10 + 48;
                    text[12] = seconds % 60 % 10 + 48;
                    break;
                }
                case 8: {
                    // Uses the same layout as the disc case but reads the track and time from
                    // DataMain instead of DataDvd.
                    int number = DataMain.sTrack;
                    if (number <= 999) {
                        text[4] = number / 100 + 48;
                        text[5] = number % 100 / 10 + 48;
                        text[6] = number % 10 + 48;
                    } else {
                        text[4] = 57;
                        text[5] = 57;
                        text[6] = 57;
                    }
                    text[7] = 32;
                    int seconds = DataMain.sPlayTime;
                    text[8] = seconds / 60 / 10 + 48;
                    text[9] = seconds / 60 % 10 + 48;
                    text[10] = 58;
                    text[11] = seconds % 60 / 10 + 48;
                    text[12] = seconds % 60 % 10 + 48;
                    break;
                }
                default:
                    break;
            }
        }

        // The packet is the 227 header plus the 15 display bytes.
        int[] packet = new int[16];
        packet[0] = 227;

        for (index = 0; index < text.length; ++index) {
            // The (byte) cast turns values above 127 negative, e.g. 145 becomes -111.
            packet[index + 1] = (byte) text[index];
        }

        ToolkitDev.writeMcu(packet);
    }

    /**
     * A mutedFlag of 1 overrides everything with 16, and with mcuOn 0 the result is 0. Bands
     * 65536–65538 give 1–3, band 0 gives 4 and band 1 gives 5.
     */
    public static int computeDisplayFlags() {
        // The 3 is never returned, because every branch of the switch below assigns flags,
        // including default.
        int result = 0;
        int flags = 3;
        // Apps 0, 2, 5 and 6 give 12, app 3 gives 133, app 7 gives 22, and apps 8 and 10 give 13.
        // Any unlisted app gives 0.
        switch (DataMain.sAppId) {
            case 0:
            case 2:
            case 5:
            case 6:
                flags = 12;
                break;
            case 1:
                if (DataRadio.sBand - 65536 == 0) {
                    flags = 1;
                } else if (1 == DataRadio.sBand - 65536) {
                    flags = 2;
                } else if (2 == DataRadio.sBand - 65536) {
                    flags = 3;
                } else if (DataRadio.sBand == 0) {
                    flags = 4;
                } else if (1 == DataRadio.sBand) {
                    flags = 5;
                } else {
                    flags = 0;
                }
                break;
            case 3:
                // 133 is above 127, so sendDisplayInfo's (byte) cast sends it as -123.
                flags = 133;
                break;
            case 4:
                // Device types 1 and 3 both give 13 and type 2 gives 25. Other types give 0.
                if (DataDvd.sDeviceType == 1) {
                    flags = 13;
                } else if (DataDvd.sDeviceType == 2) {
                    flags = 25;
                } else if (DataDvd.sDeviceType == 3) {
                    flags = 13;
                } else {
                    flags = 0;
                }
                break;
            case 7:
                flags = 22;
                break;
            case 8:
            case 10:
                flags = 13;
                break;
            default:
                flags = 0;
                break;
        }

        // sHostBackcar is checked before sMcuOn, so 16 is returned even when sMcuOn is 0.
        if (DataMain.sHostBackcar == 1) {
            result = 16;
        } else if (DataMain.sMcuOn != 0) {
            result = flags;
        }

        return result;
    }

    /**
     * Static forwarder that pageSwitchTask calls to reach the instance's sendPage.
     */
    public static void sendPageAction(CAR_0419_DongFeng panel6, int param) {
        panel6.sendPage(param);
    }

    public static long getLastClock(CAR_0419_DongFeng panel6) {
        return panel6.lastClockMinutes;
    }

    /**
     * Returns the value it stored, like setLast24HourFlag. clockTask ignores both return values.
     */
    public static long setLastClock(CAR_0419_DongFeng panel6, long value) {
        panel6.lastClockMinutes = value;
        return value;
    }

    public static int getLast24HourFlag(CAR_0419_DongFeng panel6) {
        return panel6.last24HourFlag;
    }

    public static int setLast24HourFlag(CAR_0419_DongFeng panel6, int value) {
        panel6.last24HourFlag = value;
        return value;
    }

    /**
     * Static forwarder used by the two ID3 tasks to reach sendTextPacket.
     */
    public static void sendText(CAR_0419_DongFeng panel6, byte id, String msg) {
        panel6.sendTextPacket(id, msg);
    }

    @Override
    public void onInit() {
        // The settings are filled before the lock-state switch, so lock states 6, 12 and 14 can
        // clear the package list afterwards while keeping the four enable flags.
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.keyEnabled = 1;
        this.settings.airEnabled = 1;
        this.settings.doorEnabled = 1;
        this.settings.settingsEnabled = 1;
        // Only lock state 7 replaces key listeners and registers pageSwitchTask. Apart from the
        // package list, all other lock states get only the registrations below.
        switch (CanBusState.lockState) {
            case 6:
                this.settings.packageNames = null;
                break;
            case 7:
                // The previous listeners are kept so onRelease can put them back.
                savedLoudnessListener = DataBspKey.loudnessListener;
                savedSubListener = DataBspKey.subListener;
                savedBalanceListener = DataBspKey.balanceListener;
                savedFadeListener = DataBspKey.fadeListener;
                // Case 1 falls through to default, so every command returns true. The pendingKey
                // values are the ones pageSwitchTask handles: 252 gives page 6, 251 page 1 and 243
                // page 5.
                DataBspKey.loudnessListener = new IEventHandler() {
                    public boolean onHandle(int cmd, int[] ints, float[] floats, String[] strings, Object extra) {
                        switch (cmd) {
                            case 1:
                                DataMain.sBspAirKey = 252;
                                EventBsp.NE_AIR_HJ_EVENT.onNotify();
                            default:
                                return true;
                        }
                    }
                };
                DataBspKey.subListener = new IEventHandler() {
                    public boolean onHandle(int cmd, int[] ints, float[] floats, String[] strings, Object extra) {
                        switch (cmd) {
                            case 1:
                                DataMain.sBspAirKey = 251;
                                EventBsp.NE_AIR_HJ_EVENT.onNotify();
                            default:
                                return true;
                        }
                    }
                };
                DataBspKey.balanceListener = new IEventHandler() {
                    public boolean onHandle(int cmd, int[] ints, float[] floats, String[] strings, Object extra) {
                        switch (cmd) {
                            case 1:
                                DataMain.sBspAirKey = 243;
                                EventBsp.NE_AIR_HJ_EVENT.onNotify();
                            default:
                                return true;
                        }
                    }
                };
                // Unlike the other three, this listener does not go through sBspAirKey and
                // pageSwitchTask; it opens the audio player directly.
                DataBspKey.fadeListener = new IEventHandler() {
                    public boolean onHandle(int cmd, int[] ints, float[] floats, String[] strings, Object extra) {
                        switch (cmd) {
                            case 1:
                                JumpPage.audioPlayer();
                            default:
                                return true;
                        }
                    }
                };
                // pageSwitchTask is registered only here, so under other lock states the
                // listeners' page keys never reach it. onRelease removes it whatever the lock
                // state.
                EventBsp.NE_AIR_HJ_EVENT.addNotify(this.pageSwitchTask, 0);
                break;
            case 12:
            case 14:
                this.settings.packageNames = null;
                break;
        }

        // The two ID3 tasks run on each title or artist change and send the texts through
        // sendTextPacket.
        EventMain.NE_ID3_TITLE.addNotify(this.sendTitleTask, 1);
        EventMain.NE_ID3_ARTIST.addNotify(this.sendArtistTask, 1);
        // clockTask and displayRefresher both go on the queue that onRelease removes them from.
        // displayRefresher is also run on each radio frequency or band change, so the panel text
        // follows tuning.
        CanbusFactory.addToQueueJ(this.clockTask);
        CanbusFactory.addToQueueJ(displayRefresher);
        EventRadio.NE_RADIO_FREQ.addNotify(displayRefresher, 1);
        EventRadio.NE_RADIO_BAND.addNotify(displayRefresher, 1);
        // startTask runs on each ACC-on event to begin a burst of status frames from tickTask.
        EventMain.NE_ACC_ON.addNotify(this.startTask, 1);
    }

    @Override
    public void cmd(int cmd, int[] values, float[] floats, String[] strings) {
        // Commands 0, 1 and 2 use the 227, 2 frame with 107, 108 or 109 as the third byte, and
        // command 3 sends a longer 227, 4, 126, 33, 0 frame. In each case the two values follow
        // unchanged.
        switch (cmd) {
            case 0:
                // Commands 0 to 3 forward the first two values and ignore arrays shorter than 2.
                if (CanbusFactory.hasMinLength(values, 2)) {
                    ToolkitDev.writeMcu(227, 2, 107, values[0], values[1]);
                }
                break;
            case 1:
                if (CanbusFactory.hasMinLength(values, 2)) {
                    ToolkitDev.writeMcu(227, 2, 108, values[0], values[1]);
                }
                break;
            case 2:
                if (CanbusFactory.hasMinLength(values, 2)) {
                    ToolkitDev.writeMcu(227, 2, 109, values[0], values[1]);
                }
                break;
            case 3:
                if (CanbusFactory.hasMinLength(values, 2)) {
                    ToolkitDev.writeMcu(227, 4, 126, 33, 0, values[0], values[1]);
                }
                break;
            default:
                // The nested switch on the same cmd handles 1003 and 1005. Any cmd outside 0–3,
                // 1003 and 1005 sends nothing.
                switch (cmd) {
                    case 1003:
                        // Under lock states other than 14 and 16, 1003 sends nothing. Lock state
                        // 16 sends 1, 0 and does not read values at all.
                        switch (CanBusState.lockState) {
                            case 14:
                                // Lock state 14 maps 0 to 1, 1 to 2 and anything else to 0.
                                ToolkitDev.writeMcu(227, 2, 253, 4, values[0] == 0 ? 1 : (values[0] == 1 ? 2 : 0));
                                break;
                            case 16:
                                ToolkitDev.writeMcu(227, 2, 253, 1, 0);
                                break;
                        }
                        break;
                    case 1005:
                        // A null or empty values array sends nothing for 1005.
                        if (values != null && values.length > 0) {
                            switch (CanBusState.lockState) {
                                case 2:
                                    // Value 4 sends a separate three-byte frame and clears
                                    // audioActive. Other values are sent plus 1, so 0 becomes 1.
                                    if (values[0] == 4) {
                                        ToolkitDev.writeMcu(1, 0, 121);
                                        audioActive = false;
                                    } else {
                                        ToolkitDev.writeMcu(227, 2, 253, 2, values[0] + 1);
                                    }
                                    break;
                                case 5:
                                case 19:
                                    // Value 4 sends the separate frame and 5 is sent unchanged. 0
                                    // to 3 go out as 1 to 4.
                                    if (values[0] == 4) {
                                        ToolkitDev.writeMcu(1, 0, 121);
                                    } else if (values[0] == 5) {
                                        ToolkitDev.writeMcu(227, 2, 242, 2, values[0]);
                                    } else {
                                        ToolkitDev.writeMcu(227, 2, 242, 2, values[0] + 1);
                                    }
                                    break;
                                case 14:
                                    // Lock state 14 sends the value unchanged, with no offset and
                                    // no special case for 4.
                                    ToolkitDev.writeMcu(227, 2, 253, 4, values[0]);
                                    break;
                            }
                        }
                        break;
                }
        }

    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // index is shared by the table searches below. After a search it holds the matching row,
        // or the table length when no row matched.
        int index;
        // The frame type is byte 1, compared as a signed byte, so -24 and -16 stand for 0xE8 and
        // 0xF0.
        switch (data[offset + 1]) {
            // audioActive is true while the back-car state is off. It gates setArmBackCar so each
            // switch is sent once per transition.
            case -24:
                // The back-car switch from the frame bytes is only considered while isEnabled is
                // true.
                if (CanBusState.isEnabled()) {
                    int source = CanBusState.lastSource;
                    // A source that is neither one of these three nor 917923 leaves the back car
                    // untouched here.
                    if (source != 131491 && source != 1048995 && source != 1311139) {
                        // Source 917923 switches on byte 5 alone.
                        if (source == 917923) {
                            int state = data[offset + 5] & 255;
                            if (state == 1 && this.audioActive) {
                                CanbusFactory.setArmBackCar(1);
                                this.audioActive = false;
                            } else if (state == 0 && !this.audioActive) {
                                CanbusFactory.setArmBackCar(0);
                                this.audioActive = true;
                            }
                        }
                    } else {
                        int value4 = data[offset + 4] & 255;
                        int value5 = data[offset + 5] & 255;
                        int value6 = data[offset + 6] & 255;
                        int value7 = data[offset + 7] & 255;
                        int value8 = data[offset + 8] & 255;
                        // For these three sources, on needs byte 5 == 1 together with 1 in any of
                        // bytes 4, 6, 7 or 8. Off needs all five bytes to be 0, and any other mix
                        // keeps the current state.
                        if (value5 == 1 && (value4 == 1 || value6 == 1 || value7 == 1 || value8 == 1) && this.audioActive) {
                            CanbusFactory.setArmBackCar(1);
                            this.audioActive = false;
                        } else if (value4 == 0 && value5 == 0 && value6 == 0 && value7 == 0 && value8 == 0) {
                            CanbusFactory.setArmBackCar(0);
                            this.audioActive = true;
                        }
                    }
                }
                // This block runs whether or not CanBusState.isEnabled() holds.
                switch (CanBusState.lockState) {
                    case 2: {
                        byte value4 = data[offset + 4];
                        byte value6 = data[offset + 6];
                        byte value7 = data[offset + 7];
                        byte value8 = data[offset + 8];
                        // When several bytes are set, byte 7 wins, then 8, then 6, then 4. They
                        // give 0 to 3, and none gives -1.
                        if (value7 == 1) {
                            CanbusFactory.sendParam(1013, 0);
                        } else if (value8 == 1) {
                            CanbusFactory.sendParam(1013, 1);
                        } else if (value6 == 1) {
                            CanbusFactory.sendParam(1013, 2);
                        } else if (value4 == 1) {
                            CanbusFactory.sendParam(1013, 3);
                        } else {
                            CanbusFactory.sendParam(1013, -1);
                        }
                        break;
                    }
                    // Byte 3 goes out as param 1013, and the byte 7, 8, 6, 4 priority used in lock
                    // state 2 is reported as param 149 instead.
                    case 14: {
                        byte value3 = data[offset + 3];
                        byte value4 = data[offset + 4];
                        byte value6 = data[offset + 6];
                        byte value7 = data[offset + 7];
                        byte value8 = data[offset + 8];
                        // Byte 3 is passed signed, so 0xFF arrives as -1.
                        CanbusFactory.sendParam(1013, value3);
                        if (value7 == 1) {
                            CanbusFactory.sendParam(149, 0);
                        } else if (value8 == 1) {
                            CanbusFactory.sendParam(149, 1);
                        } else if (value6 == 1) {
                            CanbusFactory.sendParam(149, 2);
                        } else if (value4 == 1) {
                            CanbusFactory.sendParam(149, 3);
                        } else {
                            CanbusFactory.sendParam(149, -1);
                        }
                        break;
                    }
                    // Unlike the gated branch above, byte 5 == 0 always sends setArmBackCar(0),
                    // even when the back car is already off.
                    case 16: {
                        int state = data[offset + 5] & 255;
                        if (state == 1 && this.audioActive) {
                            CanbusFactory.setArmBackCar(1);
                            this.audioActive = false;
                        } else if (state == 0) {
                            CanbusFactory.setArmBackCar(0);
                            this.audioActive = true;
                        }
                        break;
                    }
                    // Every other lock state reports 1013 as -1 on each type-0xE8 frame.
                    default:
                        CanbusFactory.sendParam(1013, -1);
                }
                break;
            case -16:
                // The name runs from offset + 2 to the end of the frame and is decoded with the
                // platform default charset. length must be at least 2.
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                break;
            case 17:
                if (CanBusState.isEnabled()) {
                    // Byte 4 is the key code and byte 5 the press state, with non-zero meaning
                    // pressed. Bytes 8 and 9 carry the steering angle.
                    this.lastKeyCode = data[offset + 4] & 255;

                    // Linear search where the first matching row wins, so the second rows for 11
                    // and 23 are never used. When nothing matches, index ends at codeTable.length
                    // and the press below is skipped.
                    for (index = 0; index < this.codeTable.length; ++index) {
                        if (this.lastKeyCode == this.codeTable[index][0]) {
                            // The row is remembered at press time so the release, which only needs
                            // byte 5 == 0, sends the same internal key as the press.
                            if (this.lastKeyCode != 0) {
                                this.lastKeyIndex = index;
                            }
                            break;
                        }
                    }

                    // A press whose code has no row sends nothing and leaves lastKeyIndex at its
                    // previous value. A later release therefore still sends heldKey if a known key
                    // was pressed and not yet released.
                    if ((data[offset + 5] & 255) != 0) {
                        if (index < this.codeTable.length) {
                            // CAN key 6 sends its table key 26 only while DataBt.sPhoneState is 3
                            // to 5. Outside that range it sends key 13.
                            this.heldKey = this.codeTable[index][1];
                            if (this.codeTable[index][0] == 6) {
                                int phoneState = DataBt.sPhoneState;
                                if (phoneState < 3 || phoneState > 5) {
                                    this.heldKey = 13;
                                    CanbusKeys.sendKey(13, 0);
                                } else {
                                    CanbusKeys.sendKey(this.codeTable[index][1], 0);
                                }
                            } else {
                                CanbusKeys.sendKey(this.codeTable[index][1], 0);
                            }
                        }
                    } else {
                        // 255 means no key is held. It is reset after every release, so a repeated
                        // release frame sends nothing.
                        if (this.lastKeyIndex < this.codeTable.length && this.lastKeyIndex != 255) {
                            CanbusKeys.sendKey(this.heldKey, 1);
                        }

                        this.lastKeyIndex = 255;
                    }

                    // Bytes 9 and 8 form a signed 16-bit steering angle, with byte 9 passed first.
                    // The listed lock states use 540 as the last argument and all others use 9600.
                    switch (CanBusState.lockState) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 13:
                        case 14:
                        case 16:
                        case 18:
                        case 19:
                            CanbusFactory.sendSteerAngleSigned16(data[offset + 9], data[offset + 8], true, 540);
                            break;
                        default:
                            CanbusFactory.sendSteerAngleSigned16(data[offset + 9], data[offset + 8], true, 9600);
                    }
                }
                break;
            case 18:
                // This type is handled whether or not isEnabled holds.
                if (CanBusState.reverseFlag == 0) {
                    // reverseFlag swaps which of bits 7 and 6 feed params 1 and 2. Bits 5 to 2
                    // always feed params 3, 4, 5 and 0.
                    CanbusFactory.sendParam(1, data[offset + 4] >> 7 & 1);
                    CanbusFactory.sendParam(2, data[offset + 4] >> 6 & 1);
                } else {
                    CanbusFactory.sendParam(2, data[offset + 4] >> 7 & 1);
                    CanbusFactory.sendParam(1, data[offset + 4] >> 6 & 1);
                }

                CanbusFactory.sendParam(3, data[offset + 4] >> 5 & 1);
                CanbusFactory.sendParam(4, data[offset + 4] >> 4 & 1);
                CanbusFactory.sendParam(5, data[offset + 4] >> 3 & 1);
                CanbusFactory.sendParam(0, data[offset + 4] >> 2 & 1);
                break;
            case 33:
                if (CanBusState.isEnabled()) {
                    if (CanBusState.lockState != 18 && CanBusState.lockState != 19) {
                        // The key byte is offset by 192 so it lands in the rows from 193 up, e.g.
                        // byte 5 becomes 197 and maps to key 73, and byte 94 becomes 286 and maps
                        // to key 1.
                        this.mappedCode = (data[offset + 2] & 255) + 192;

                        for (index = 0; index < this.codeTable.length; ++index) {
                            if (this.mappedCode == this.codeTable[index][0]) {
                                if (this.mappedCode != 0) {
                                    this.mappedIndex = index;
                                }
                                break;
                            }
                        }

                        // Byte 57 skips the table. A press sends a full press and release of key
                        // 5, and its release frame is ignored.
                        if ((data[offset + 2] & 255) != 57) {
                            // A non-zero byte 3 is a press. Zero is a release of the row
                            // remembered in mappedIndex.
                            if ((data[offset + 3] & 255) != 0) {
                                if (index < this.codeTable.length) {
                                    // These branches override the table. Code 232 sends 2 instead
                                    // of 18 under lock state 3. Codes 203–206 send 1, 26, 18 and
                                    // 66 instead of 41–44 whenever the current app id is not 1.
                                    this.heldMappedKey = this.codeTable[index][1];
                                    if (this.codeTable[index][0] == 232 && CanBusState.lockState == 3) {
                                        this.heldMappedKey = 2;
                                        CanbusKeys.sendKey(2, 0);
                                    } else if (this.codeTable[index][0] == 203 && DataMain.sAppId != 1) {
                                        this.heldMappedKey = 1;
                                        CanbusKeys.sendKey(1, 0);
                                    } else if (this.codeTable[index][0] == 204 && DataMain.sAppId != 1) {
                                        this.heldMappedKey = 26;
                                        CanbusKeys.sendKey(26, 0);
                                    } else if (this.codeTable[index][0] == 205 && DataMain.sAppId != 1) {
                                        this.heldMappedKey = 18;
                                        CanbusKeys.sendKey(18, 0);
                                    } else if (this.codeTable[index][0] == 206 && DataMain.sAppId != 1) {
                                        this.heldMappedKey = 66;
                                        CanbusKeys.sendKey(66, 0);
                                    } else {
                                        CanbusKeys.sendKey(this.codeTable[index][1], 0);
                                    }
                                }
                            } else {
                                // The release sends heldMappedKey, so a substituted key such as 66
                                // for code 206 is released as 66 even if the app id changes in
                                // between.
                                if (this.mappedIndex < this.codeTable.length && this.mappedIndex != 255) {
                                    CanbusKeys.sendKey(this.heldMappedKey, 1);
                                }

                                this.mappedIndex = 255;
                            }
                        } else if ((data[offset + 3] & 255) == 1) {
                            CanbusKeys.sendKey(5, 0);
                            CanbusKeys.sendKey(5, 1);
                        }
                    } else {
                        // Lock states 18 and 19 look up the raw byte in commandTable with no
                        // offset. Byte 3 is the press state, or a repeat count for commands 20 and
                        // 21.
                        this.lastCommand = data[offset + 2] & 255;
                        int repeat = data[offset + 3] & 255;

                        for (index = 0; index < this.commandTable.length; ++index) {
                            if (this.lastCommand == this.commandTable[index][0]) {
                                if (this.lastCommand != 0) {
                                    this.lastCommandIndex = index;
                                }
                                break;
                            }
                        }

                        switch (this.lastCommand) {
                            // Commands 2 and 14 ignore the table and send a whole press and
                            // release only when byte 3 is 1. The key differs between lock states
                            // 18 and 19.
                            case 2:
                                if ((data[offset + 3] & 255) == 1) {
                                    if (CanBusState.lockState == 18) {
                                        // For command 2, lock state 18 sends key 55 and lock state
                                        // 19 sends key 1. Byte 3 values other than 1 send nothing
                                        // at all.
                                        CanbusKeys.sendKey(55, 0);
                                        CanbusKeys.sendKey(55, 1);
                                    } else if (CanBusState.lockState == 19) {
                                        CanbusKeys.sendKey(1, 0);
                                        CanbusKeys.sendKey(1, 1);
                                    }
                                }
                                break;
                            case 14:
                                if ((data[offset + 3] & 255) == 1) {
                                    if (CanBusState.lockState == 18) {
                                        CanbusKeys.sendKey(38, 0);
                                        CanbusKeys.sendKey(38, 1);
                                    } else if (CanBusState.lockState == 19) {
                                        CanbusKeys.sendKey(25, 0);
                                        CanbusKeys.sendKey(25, 1);
                                    }
                                }
                                break;
                            case 20:
                                // One press per count, then a single release. A count of 3 gives
                                // three presses of key 7 and one release, and a count of 0 sends
                                // only the release.
                                for (int i = 0; i < (repeat & 255); ++i) {
                                    CanbusKeys.sendKey(7, 0);
                                }

                                CanbusKeys.sendKey(7, 1);
                                break;
                            case 21:
                                // Command 21 repeats the pattern with key 8: a count of 2 gives
                                // two presses and one release.
                                for (int i = 0; i < (repeat & 255); ++i) {
                                    CanbusKeys.sendKey(8, 0);
                                }

                                CanbusKeys.sendKey(8, 1);
                                break;
                            default:
                                // For other commands, byte 3 == 1 presses the row found above and
                                // any other value releases the row remembered at press. Command 19
                                // maps to -1, which is passed to sendKey as it stands.
                                if ((data[offset + 3] & 255) == 1) {
                                    if (index < this.commandTable.length) {
                                        CanbusKeys.sendKey(this.commandTable[index][1], 0);
                                    }
                                } else {
                                    // 255 marks no remembered row. The release reads the key from
                                    // that row and then clears it.
                                    if (this.lastCommandIndex < this.commandTable.length && this.lastCommandIndex != 255) {
                                        CanbusKeys.sendKey(this.commandTable[this.lastCommandIndex][1], 1);
                                    }

                                    this.lastCommandIndex = 255;
                                }
                        }
                    }
                }
                break;
            case 34:
                if (CanBusState.isEnabled()) {
                    // Values 2–5 in byte 2 select the knob, and byte 3 is an 8-bit position
                    // counter. Only the direction of change is used, one step per frame whatever
                    // the distance. The wrap counts as one step, so 255 to 0 is next and 0 to 255
                    // is previous.
                    if ((data[offset + 2] & 255) == 2 || (data[offset + 2] & 255) == 3 || (data[offset + 2] & 255) == 4 || (data[offset + 2] & 255) == 5) {
                        if (lastFader != (data[offset + 3] & 255)) {
                            if ((data[offset + 3] & 255) == 255 && lastFader == 0) {
                                HandlerAnalysis.canbusKeyRollLeft(0);
                            } else if ((data[offset + 3] & 255) == 0 && lastFader == 255) {
                                HandlerAnalysis.canbusKeyRollRight(0);
                            } else if (lastFader < (data[offset + 3] & 255)) {
                                HandlerAnalysis.canbusKeyRollRight(0);
                            } else {
                                HandlerAnalysis.canbusKeyRollLeft(0);
                            }

                            lastFader = data[offset + 3] & 255;
                        }
                    }

                    if ((data[offset + 2] & 255) == 1) {
                        // The same wrap rule applies to volume when byte 2 is 1.
                        if (lastVolume != (data[offset + 3] & 255)) {
                            if ((data[offset + 3] & 255) == 255 && lastVolume == 0) {
                                HandlerMain.mcuKeyVolDown();
                            } else if ((data[offset + 3] & 255) == 0 && lastVolume == 255) {
                                HandlerMain.mcuKeyVolUp();
                            } else if (lastVolume < (data[offset + 3] & 255)) {
                                HandlerMain.mcuKeyVolUp();
                            } else {
                                HandlerMain.mcuKeyVolDown();
                            }

                            lastVolume = data[offset + 3] & 255;
                        }
                    }
                }
                break;
            case 49: {
                // Bytes 2 to 4 are flag bytes whose bits each become a param. The low nibble of
                // byte 6, byte 7 and bytes 8–9 feed params 77, 21 and 27–28. Byte 5 and bytes 10
                // to 12 are not read.
                byte flags1 = data[offset + 2];
                byte flags2 = data[offset + 3];
                byte flags3 = data[offset + 4];
                byte modeByte = data[offset + 6];
                byte fanLevel = data[offset + 7];
                byte leftTemp = data[offset + 8];
                byte rightTemp = data[offset + 9];
                CanbusFactory.sendParam(10, flags1 >> 6 & 1);
                CanbusFactory.sendParam(53, flags1 >> 5 & 1);
                CanbusFactory.sendParam(13, flags1 >> 3 & 1);
                CanbusFactory.sendParam(11, flags2 >> 6 & 1);
                CanbusFactory.sendParam(80, flags2 >> 5 & 1);
                CanbusFactory.sendParam(12, flags2 >> 4 & 1);
                CanbusFactory.sendParam(14, flags2 >> 2 & 1);
                // Byte 4 gives single bits to params 16 and 65 and two-bit fields to 30 and 29, so
                // 0x2D gives 1, 0, 3 and 1.
                CanbusFactory.sendParam(16, flags3 >> 5 & 1);
                CanbusFactory.sendParam(65, flags3 >> 4 & 1);
                CanbusFactory.sendParam(30, flags3 >> 2 & 3);
                CanbusFactory.sendParam(29, flags3 & 3);
                // The low nibble of byte 6 is the air direction. Only 3, 5, 6, 11 and 12 set a
                // flag, and every mode is still reported unchanged as param 77.
                int mode = modeByte & 0xf;
                int windowFlag;
                int bodyFlag;
                int footFlag;
                switch (mode) {
                    case 3:
                        windowFlag = 0;
                        bodyFlag = 0;
                        footFlag = 1;
                        break;
                    case 5:
                        windowFlag = 0;
                        bodyFlag = 1;
                        footFlag = 1;
                        break;
                    case 6:
                        windowFlag = 0;
                        bodyFlag = 1;
                        footFlag = 0;
                        break;
                    case 11:
                        windowFlag = 1;
                        bodyFlag = 0;
                        footFlag = 0;
                        break;
                    case 12:
                        windowFlag = 1;
                        bodyFlag = 0;
                        footFlag = 1;
                        break;
                    default:
                        windowFlag = 0;
                        bodyFlag = 0;
                        footFlag = 0;
                }

                // The window, body and foot flags go out as params 18, 19 and 20.
                CanbusFactory.sendParam(18, windowFlag);
                CanbusFactory.sendParam(19, bodyFlag);
                CanbusFactory.sendParam(20, footFlag);
                CanbusFactory.sendParam(77, mode);
                // Fan level is capped at 8. The byte is signed, so values from 0x80 up are
                // negative and are passed on uncapped.
                CanbusFactory.sendParam(21, fanLevel > 8 ? 8 : (int) fanLevel);
                // The property swaps the left and right temperature bytes. This must happen before
                // the special values below are tested.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    leftTemp = data[offset + 9];
                    rightTemp = data[offset + 8];
                }

                // 0xFE (signed -2) is sent as -2 and 0xFF (signed -1) as -3. Every other byte is
                // sent unsigned.
                if (leftTemp == -2) {
                    CanbusFactory.sendParam(27, -2);
                } else if (leftTemp == -1) {
                    CanbusFactory.sendParam(27, -3);
                } else {
                    CanbusFactory.sendParam(27, leftTemp & 255);
                }

                if (rightTemp == -2) {
                    CanbusFactory.sendParam(28, -2);
                } else if (rightTemp == -1) {
                    CanbusFactory.sendParam(28, -3);
                } else {
                    CanbusFactory.sendParam(28, rightTemp & 255);
                }

                if (CanBusState.isEnabled()) {
                    // The countdown is byte 13 × 5 + 600 ms, e.g. 20 gives 700 ms, with a range of
                    // 600–1875 ms.
                    HandlerMain.tempOut((data[offset + 13] & 255) * 5 + 600);
                }
                break;
            }
            case 50:
                // These are unsigned 16-bit big-endian values; & 0xff00 drops the sign extension
                // of the high byte, so bytes 0x01 and 0x2C give 300. The first value goes out as
                // both param 98 and 1032, the second only as 98.
                CanbusFactory.sendParam(98, new int[]{data[offset + 4] << 8 & 0xff00 | data[offset + 5] & 255});
                CanbusFactory.sendParam(1032, data[offset + 4] << 8 & 0xff00 | data[offset + 5] & 255);
                CanbusFactory.sendParam(98, new int[]{data[offset + 6] << 8 & 0xff00 | data[offset + 7] & 255});
                break;
            case 52: {
                int high = data[offset + 6] & 255;
                int mid = data[offset + 7] & 255;
                // mid is shifted by 4, so high 1, mid 2, low 3 gives 0x100 | 0x20 | 3 = 291. The
                // result is kept to 24 bits.
                CanbusFactory.sendParam(140, (data[offset + 8] & 255 | (high << 8 | mid << 4)) & 16777215);
                break;
            }
            case 65:
                // Radar values are only reported while isEnabled holds.
                if (CanBusState.isEnabled()) {
                    if (CanBusState.lockState == 8) {
                        // Lock state 8 reports fan and temperature through the three-level
                        // mapPosition and skips the setpoint and seat bytes.
                        HandlerMain.radarRl(mapPosition(data[offset + 2] & 255));
                        HandlerMain.radarRml(mapIntensity(data[offset + 3] & 255));
                        HandlerMain.radarRmr(mapIntensity(data[offset + 4] & 255));
                        HandlerMain.radarRr(mapPosition(data[offset + 5] & 255));
                    } else {
                        // Other lock states map all eight positions through mapIntensity, so byte
                        // 2 at 3 gives 7 for radarRl.
                        HandlerMain.radarRl(mapIntensity(data[offset + 2] & 255));
                        HandlerMain.radarRml(mapIntensity(data[offset + 3] & 255));
                        HandlerMain.radarRmr(mapIntensity(data[offset + 4] & 255));
                        HandlerMain.radarRr(mapIntensity(data[offset + 5] & 255));
                        int setpointLeft = data[offset + 6] & 255;
                        int setpointRight = data[offset + 7] & 255;
                        int seatHeatLeft = data[offset + 8] & 255;
                        int seatHeatRight = data[offset + 9] & 255;
                        // All four bytes at zero switch AC power off. Any change from the last
                        // stored values while not muted switches it on and restarts displayTask
                        // with 4 ticks. The stored copies are written after this comparison, zeros
                        // included, so the store must stay below it.
                        if (setpointLeft == 0 && setpointRight == 0 && seatHeatLeft == 0 && seatHeatRight == 0) {
                            HandlerMain.radar(0);
                        } else if ((CommandPackets.RadarFl != setpointLeft || CommandPackets.RadarFml != setpointRight || CommandPackets.RadarFmr != seatHeatLeft || CommandPackets.RadarFr != seatHeatRight) && DataMain.sHostBackcar == 0) {
                            HandlerMain.radar(1);
                            CommandPackets.radarnum = 4;
                            CanbusKeys.scheduleTask(CommandPackets.countdownTask);
                        }

                        CommandPackets.RadarFl = setpointLeft;
                        CommandPackets.RadarFml = setpointRight;
                        CommandPackets.RadarFmr = seatHeatLeft;
                        CommandPackets.RadarFr = seatHeatRight;
                        // The front values are mapped from the same bytes 6 to 9 that were just
                        // stored raw in CommandPackets.
                        HandlerMain.radarFl(mapIntensity(data[offset + 6] & 255));
                        HandlerMain.radarFml(mapIntensity(data[offset + 7] & 255));
                        HandlerMain.radarFmr(mapIntensity(data[offset + 8] & 255));
                        HandlerMain.radarFr(mapIntensity(data[offset + 9] & 255));
                    }
                }
                break;
            case 102: {
                // Each param pairs one bit of byte 2 with bits of byte 3. Bits 7 and 6 of byte 2
                // are never read.
                byte high = data[offset + 2];
                byte low = data[offset + 3];
                // Each param puts a bit of byte 2 at bit 8 and the matching bit of byte 3 below
                // it. Byte 2 bit 5 and byte 3 bit 7 both set give 0x101 = 257, and param 110 takes
                // bits 4–6 of byte 3.
                CanbusFactory.sendParam(109, (high >> 5 & 1) << 8 | low >> 7 & 1);
                CanbusFactory.sendParam(110, 7 & low >> 4 | (high >> 4 & 1) << 8);
                CanbusFactory.sendParam(111, (high >> 3 & 1) << 8 | low >> 3 & 1);
                CanbusFactory.sendParam(112, (high >> 2 & 1) << 8 | low >> 2 & 1);
                // The bit-1 and bit-0 pairs are kept in locals because params 136 and 137 repeat
                // them below.
                int highBit1 = high >> 1 & 1;
                int lowBit1 = low >> 1 & 1;
                CanbusFactory.sendParam(113, new int[]{highBit1 << 8 | lowBit1});
                int highBit0 = high >> 0 & 1;
                int lowBit0 = low >> 0 & 1;
                CanbusFactory.sendParam(114, new int[]{highBit0 << 8 | lowBit0});
                // Only these two sources get params 136 and 137. They repeat the last two pairs
                // with the byte 2 bit at bit 4, e.g. 0x11.
                if (CanBusState.lastSource != 524707 && CanBusState.lastSource != 1114531) {
                    break;
                }

                CanbusFactory.sendParam(136, highBit1 << 4 | lowBit1);
                CanbusFactory.sendParam(137, lowBit0 | highBit0 << 4);
                break;
            }
            case 103: {
                byte mask1 = data[offset + 2];
                byte mask2 = data[offset + 3];
                byte value1 = data[offset + 4];
                byte value2 = data[offset + 5];
                // Bytes 2 and 3 supply the bit-8 flags, and bytes 4, 5 and 6 supply the values
                // below them.
                byte value3 = data[offset + 6];
                // The same packing applies here: a bit of byte 2 or 3 at bit 8, with one to three
                // bits of bytes 4–6 below it, e.g. 117 takes bits 5–7 of byte 4.
                CanbusFactory.sendParam(115, (mask1 >> 6 & 1) << 8 | value2 >> 2 & 3);
                CanbusFactory.sendParam(116, (mask1 >> 5 & 1) << 8 | value2 >> 1 & 1);
                CanbusFactory.sendParam(117, (mask1 >> 4 & 1) << 8 | value1 >> 5 & 7);
                CanbusFactory.sendParam(118, value1 >> 2 & 7 | (mask1 >> 3 & 1) << 8);
                // Params 119, 120 and 121 take bit 0 of byte 5 and bits 1 and 0 of byte 4; the
                // last two are passed as one-element arrays.
                CanbusFactory.sendParam(119, (mask1 >> 2 & 1) << 8 | value2 >> 0 & 1);
                int mask1Bit1 = mask1 >> 1 & 1;
                CanbusFactory.sendParam(120, new int[]{mask1Bit1 << 8 | value1 >> 1 & 1});
                int mask1Bit0 = mask1 >> 0 & 1;
                CanbusFactory.sendParam(121, new int[]{value1 >> 0 & 1 | mask1Bit0 << 8});
                // Params 122 to 124 pair byte 3 bits 6 to 4 with byte 6 bits 2 to 0, and 125 to
                // 128 pair byte 3 bits 3 to 0 with byte 5 bits 7 to 4.
                CanbusFactory.sendParam(122, (mask2 >> 6 & 1) << 8 | value3 >> 2 & 1);
                CanbusFactory.sendParam(123, (mask2 >> 5 & 1) << 8 | value3 >> 1 & 1);
                CanbusFactory.sendParam(124, value3 >> 0 & 1 | (mask2 >> 4 & 1) << 8);
                CanbusFactory.sendParam(125, (mask2 >> 3 & 1) << 8 | value2 >> 7 & 1);
                int mask2Shift2 = mask2 >> 2;
                CanbusFactory.sendParam(126, new int[]{(mask2Shift2 & 1) << 8 | value2 >> 6 & 1});
                CanbusFactory.sendParam(127, (mask2 >> 1 & 1) << 8 | value2 >> 5 & 1);
                int mask2Shift0 = mask2 >> 0;
                CanbusFactory.sendParam(128, new int[]{(mask2Shift0 & 1) << 8 | value2 >> 4 & 1});
                if (CanBusState.lastSource != 524707 && CanBusState.lastSource != 1114531) {
                    break;
                }

                // Only for the same two sources, params 138 and 139 put a bit of byte 2 at bit 4.
                // Below it they put two bits of byte 3, bits 2–3 and 0–1 respectively.
                CanbusFactory.sendParam(138, mask2Shift2 & 3 | mask1Bit1 << 4);
                CanbusFactory.sendParam(139, mask1Bit0 << 4 | mask2Shift0 & 3);
                break;
            }
            case 104: {
                // Bits 7 to 5 of byte 2 and bits 7 and 6 of byte 3 are not read.
                byte high = data[offset + 2];
                byte low = data[offset + 3];
                // Bits 4 to 0 of byte 2 go to bit 8, with bits of byte 3 below. Param 133 takes
                // bits 0–1 of byte 3.
                CanbusFactory.sendParam(129, (high >> 4 & 1) << 8 | low >> 5 & 1);
                CanbusFactory.sendParam(130, (high >> 3 & 1) << 8 | low >> 4 & 1);
                CanbusFactory.sendParam(131, (high >> 2 & 1) << 8 | low >> 3 & 1);
                CanbusFactory.sendParam(132, (high >> 1 & 1) << 8 | low >> 2 & 1);
                // Bit 0 of byte 2 sits above a two-bit field, so byte 2 = 0x01 and byte 3 = 0x03
                // give 0x103 = 259.
                CanbusFactory.sendParam(133, low >> 0 & 3 | (high >> 0 & 1) << 8);
                break;
            }
            case 114: {
                byte first = data[offset + 2];
                byte second = data[offset + 3];
                // Byte 2 bits 7 to 0 go to params 99 to 106 and byte 3 bits 7 and 6 to params 107
                // and 108. The other bits of byte 3 are not read.
                CanbusFactory.sendParam(99, first >> 7 & 1);
                CanbusFactory.sendParam(100, first >> 6 & 1);
                CanbusFactory.sendParam(101, first >> 5 & 1);
                CanbusFactory.sendParam(102, first >> 4 & 1);
                CanbusFactory.sendParam(103, first >> 3 & 1);
                CanbusFactory.sendParam(104, first >> 2 & 1);
                CanbusFactory.sendParam(105, first >> 1 & 1);
                CanbusFactory.sendParam(106, first & 1);
                CanbusFactory.sendParam(107, second >> 7 & 1);
                CanbusFactory.sendParam(108, second >> 6 & 1);
                break;
            }
            case 116:
                if (CanBusState.isEnabled()) {
                    // Setting bit 7 maps the byte into the rows from 128 up, e.g. 9 becomes 137
                    // and maps to key 29. Byte 0 becomes 128, which has no row and is always
                    // handled as a release.
                    this.lastCode = data[offset + 2] & 255 | 128;

                    for (index = 0; index < this.codeTable.length; ++index) {
                        if (this.lastCode == this.codeTable[index][0]) {
                            if (this.lastCode != 0) {
                                this.lastCodeIndex = index;
                            }
                            break;
                        }
                    }

                    // A press needs both a code other than 128 and a non-zero byte 3, and it sends
                    // the row found by the search. The key is not saved, so the release looks it
                    // up again through lastCodeIndex.
                    if (this.lastCode != 128 && (data[offset + 3] & 255) != 0) {
                        if (index < this.codeTable.length) {
                            CanbusKeys.sendKey(this.codeTable[index][1], 0);
                        }
                    } else {
                        // A release is sent only when byte 3 is 0. A frame with code 0 and a
                        // non-zero byte 3 just clears the remembered row.
                        if (this.lastCodeIndex != 255 && (data[offset + 3] & 255) == 0) {
                            // The row is read from the table at release time, since type-116
                            // presses have no key substitutions to remember.
                            CanbusKeys.sendKey(this.codeTable[this.lastCodeIndex][1], 1);
                        }

                        this.lastCodeIndex = 255;
                    }

                    // Byte 3 also drives the roll knob, one step per change. Going from 0 to 255
                    // decreases, reaching 0 always increases, and otherwise the step follows the
                    // comparison. lastStatus starts at 0 and is updated on every frame.
                    if ((data[offset + 3] & 255) != lastStatus) {
                        if (lastStatus == 0 && (data[offset + 3] & 255) == 255) {
                            HandlerMain.mcuKeyRollLeft();
                        } else if ((data[offset + 3] & 255) == 0) {
                            HandlerMain.mcuKeyRollRight();
                        } else if ((data[offset + 3] & 255) > lastStatus) {
                            HandlerMain.mcuKeyRollRight();
                        } else {
                            HandlerMain.mcuKeyRollLeft();
                        }
                    }

                    lastStatus = data[offset + 3] & 255;
                }
                break;
            case 120: {
                byte high = data[offset + 4];
                byte low = data[offset + 9];
                // Bits 7 to 1 of byte 4 go to bit 8, each paired with the same bit of byte 9.
                CanbusFactory.sendParam(142, (high >> 7 & 1) << 8 | low >> 7 & 1);
                CanbusFactory.sendParam(143, (high >> 6 & 1) << 8 | low >> 6 & 1);
                CanbusFactory.sendParam(144, (high >> 5 & 1) << 8 | low >> 5 & 1);
                CanbusFactory.sendParam(145, (high >> 4 & 1) << 8 | low >> 4 & 1);
                CanbusFactory.sendParam(146, (high >> 3 & 1) << 8 | low >> 3 & 1);
                CanbusFactory.sendParam(147, (high >> 2 & 1) << 8 | low >> 2 & 1);
                CanbusFactory.sendParam(148, low >> 1 & 1 | (high >> 1 & 1) << 8);
                break;
            }
            default:
                break;
        }

    }

    /**
     * Static, so one runnable serves every instance. It only calls sendDisplayInfo, which reads
     * shared static data.
     */
    public static Runnable displayRefresher;
    static {
        displayRefresher = new Runnable() {
            public void run() {
                sendDisplayInfo();
            }
        };
    }

    @Override
    public void onRelease() {
        EventMain.NE_ID3_TITLE.removeNotify(this.sendTitleTask);
        EventMain.NE_ID3_ARTIST.removeNotify(this.sendArtistTask);
        CanbusFactory.removeFromQueueJ(this.clockTask);
        EventBsp.NE_AIR_HJ_EVENT.removeNotify(this.pageSwitchTask);
        DataBspKey.loudnessListener = savedLoudnessListener;
        DataBspKey.subListener = savedSubListener;
        DataBspKey.balanceListener = savedBalanceListener;
        DataBspKey.fadeListener = savedFadeListener;
        CanbusFactory.removeFromQueueJ(displayRefresher);
        EventRadio.NE_RADIO_FREQ.removeNotify(displayRefresher);
        EventRadio.NE_RADIO_BAND.removeNotify(displayRefresher);
        EventMain.NE_ACC_ON.removeNotify(this.startTask);
        // Cancelling here ends any burst of status frames that startTask began and tickTask has
        // not yet finished.
        CanbusKeys.cancelTask(this.tickTask);
    }

    /**
     * Written by both startTask and tickTask. tickTask decrements it first and sends only while
     * the result is above 0.
     */
    public int tickCount;
    // Sends the clock to the panel when the time (10 s resolution) or the 24-hour setting changed
    public Runnable clockTask = new Runnable() {
        public void run() {
            // A new Time in the current timezone is built on each run, so a timezone change is
            // picked up on the next run.
            this.time = new Time(Time.getCurrentTimezone());
            this.time.setToNow();
            // Dividing the millis by 10000 gives 10-second units. However often the task runs, the
            // frame is written at most once per unit, or again when the 24-hour setting flips.
            long clock = this.time.toMillis(false) / 10000L;
            int is24HourFormat = DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;
            if (getLastClock(CAR_0419_DongFeng.this) != clock || getLast24HourFlag(CAR_0419_DongFeng.this) != is24HourFormat) {
                setLastClock(CAR_0419_DongFeng.this, clock);
                setLast24HourFlag(CAR_0419_DongFeng.this, is24HourFormat);
                // The year is sent minus 2000 in one byte. Time.month is 0-based, hence the +1.
                byte year = (byte)(this.time.year - 2000);
                byte month = (byte)(this.time.month + 1);
                byte day = (byte)this.time.monthDay;
                // The hour is the 0–23 value of Time.hour whatever the format. The format travels
                // separately as the flag byte after the two zero bytes.
                ToolkitDev.writeMcu(227, 10, -53, 0, (byte)this.time.hour, (byte)this.time.minute, 0, 0, is24HourFormat, year, month, day, 0);
            }

        }

        // A field of the runnable that is replaced on every run.
        public Time time;
    };
    /**
     * Holds the 10-second clock value from clockTask, reached through the static getter and
     * setter.
     */
    public long lastClockMinutes;
    public int last24HourFlag;
    /**
     * 1 maps to 0, 2 to 7, and everything else, 0 included, to 15.
     */
    public static int mapPosition(int val) {
        // Used only for the two outer rear values under lock state 8.
        switch (val) {
            case 1:
                return 0;
            case 2:
                return 7;
            default:
                return 15;
        }
    }
    /**
     * 1 maps to 0, 2 to 4, 3 to 7, and everything else, 0 included, to 15.
     */
    public static int mapIntensity(int val) {
        // Used for every other radar value. Bytes above 3 give 15 as well.
        switch (val) {
            case 1:
                return 0;
            case 2:
                return 4;
            case 3:
                return 7;
            default:
                return 15;
        }
    }
    /**
     * Writes one text field to the MCU. Both ID3 tasks call it through sendText.
     */
    public final void sendTextPacket(byte id, String text) {
        if (text == null) {
            text = "";
        }

        // The packet is 3 header bytes plus 32 bytes of text. 15 characters fill bytes 3–32 and
        // the last two stay 0.
        int[] packet = new int[35];
        packet[0] = 227;
        packet[1] = 32;
        // id is widened with its sign, so -110 is stored as -110, not 146.
        packet[2] = id;
        // Text past 15 characters is dropped and null is sent as all zeros, e.g. 'A' becomes 0x00,
        // 0x41.
        int count = text.length() > 15 ? 15 : text.length();

        // Up to 15 characters, two bytes each (high byte first)
        for (int i = 0; i < count; ++i) {
            // Each character becomes two bytes, so only the low 16 bits of each code point are
            // written; 'é' (0xE9) gives 0x00, 0xE9.
            int codePoint = text.codePointAt(i);
            packet[3 + (i << 1)] = codePoint >> 8 & 255;
            packet[3 + (i << 1) + 1] = codePoint & 255;
        }

        ToolkitDev.writeMcu(packet);
    }


    @Override
    public void register(IModuleCallback callback, int index, int flags) {
        // Only slots 0–149 are answered, and any other index sends nothing.
        if (index >= 0 && index < 150) {
            // Replies at once with the current slot value. flags is not read.
            ModuleCallbackList.update(callback, index, CanBusState.slotValues[index]);
        }
    }

    // Presses the page key and releases it 100 ms later
    public final void sendPage(final int page) {
        // -29 is the signed byte form of 227.
        ToolkitDev.writeMcu(-29, 2, 61, page, 1);
        // The release frame is posted 100 ms later on HandlerRemove's handler. page is final so
        // the delayed runnable can capture it.
        HandlerRemove.getInstance().postDelayed(new Runnable() {
            public void run() {
                ToolkitDev.writeMcu(-29, 2, 61, page, 0);
            }
        }, 100L);
    }

    @Override
    public ModuleObject get(int cmd, int[] values, float[] floats, String[] strings) {
        // Returns null for every query.
        return null;
    }

    /**
     * Last byte 3 of a type-116 frame. It starts at 0 as a field default and the roll-knob
     * comparison uses it.
     */
    public int lastStatus;
    /**
     * Built in the constructor and registered on NE_ACC_ON in onInit.
     */
    public Runnable startTask;
    public Runnable tickTask;
    public Runnable pageSwitchTask;
    public int savedDefaultIndex;
    public Runnable sendTitleTask;
    public Runnable sendArtistTask;
    /**
     * Byte 2 of the last type-33 frame plus 192, outside lock states 18 and 19.
     */
    public int mappedCode;
    /**
     * Internal key sent for the current type-17 press, released on the next release frame.
     */
    private int heldKey;
    /**
     * Internal key sent for the current type-33 press, including the substituted keys, released on
     * the next release frame.
     */
    private int heldMappedKey;
}
