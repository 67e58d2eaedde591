/*
 * Turns incoming vehicle bus frames into parameter updates, key events, radar and temperature
 * display calls and activity launches, and sends periodic state back through ToolkitDev.writeMcu.
 * parseFrame reads the id byte at the frame offset, checks the length against minFrameLength, and
 * then decodes that id's fields from offset+2 onward. onInit registers five Runnables on event
 * notifiers and queues, and onRelease removes the same five and also cancels countdownTask. The
 * tasks keep their own last-sent values (lastState, lastDirection, lastTimeSlot, last24Hour) so
 * they write only on change. Frame ids 1 and 2 share one press/release scheme, and each keeps its
 * own held-key index between frames.
 */
package app.canbus;

import android.content.Intent;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.canbus2.BusSender;
import app.canbus.CanBusState;
import dev.ToolkitDev;
import module.bt.DataBt;
import module.canbus.DataCanbus;
import module.canbus.analysis.Type1Xp1Data;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import util.ModuleCallbackList;
import util.EventUtil;
import module.main.HandlerMain;
import module.main.DataMain;
import module.main.EventMain;

public class FordExplorerInfo extends BaseModule {
    /**
     * Last code byte seen in an id 1 frame, matched against the first column of group1Map.
     */
    public int group1Code = 0;
    /**
     * Each row is {code from the frame, key passed to BusSender.sendKey}; parseFrame searches it
     * from the top and stops at the first match.
     */
    public int[][] group1Map = {
            {1, 7},
            {2, 8},
            {3, 3},
            {4, 4},
            {5, 2},
            {6, 13},
            {7, 12}
    };
    public int group2Code = 0;
    public int[][] group2Map = {
            {9, 0},
            {10, 2},
            {14, 4},
            {15, 3},
            {47, 1},
            {48, 38},
            {49, 4},
            {50, 3},
            {51, 5}
    };
    /**
     * Row index of the key now held for id 1 and id 2 frames; 255 means no key is held, so the
     * first release before any press sends nothing.
     */
    public int group1Index = 255;
    public int group2Index = 255;
    /**
     * Starts at -1, which no 3-bit mode can equal, so the first id 96 frame always takes the
     * mode-changed path.
     */
    public int lastMode = -1;
    public int counter = 0;
    /**
     * Seat value last seen in an id 64 frame; starting at 0 means a first frame with value 0
     * triggers nothing.
     */
    public int lastSeat = 0;

    /**
     * Runs on each app-id notification and writes only when the id differs from lastState and is
     * neither 13 nor 11; lastState is updated either way, so a repeat of the same id writes
     * nothing.
     */
    public Runnable stateTask = new Runnable() {
        @Override
        public void run() {
            if (DataMain.sAppId != lastState) {
                if (DataMain.sAppId != 13 && DataMain.sAppId != 11) {
                    ToolkitDev.writeMcu(227, 144, 2, 4, 0);
                }
                lastState = DataMain.sAppId;
            }
        }
    };

    /**
     * Starts at -1 so the first app-id notification always counts as a change.
     */
    public int lastState = -1;

    /**
     * Each run lowers tickCount by one and resends the ACC state while the count stays positive.
     * Starting from 5, runs at counts 4, 3, 2 and 1 send, and the fifth run cancels the task and
     * restores 5.
     */
    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            tickCount = tickCount - 1;
            if (tickCount > 0) {
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                if (DataMain.sAppId != 13) {
                    ToolkitDev.writeMcu(227, 144, 2, 4, 0);
                }
            } else {
                // Cancelling here ends the countdown; resetting tickCount to 5 leaves it ready for
                // the next ACC notification.
                BusSender.cancel(countdownTask);
                tickCount = 5;
            }
        }
    };
    /**
     * Triggered by the ACC notification; starts the countdown and sets the count it decrements.
     */
    public Runnable startTask = new Runnable() {
        @Override
        public void run() {
            BusSender.schedule(countdownTask);
            tickCount = 5;
        }
    };
    /**
     * Decremented by countdownTask; reset to 5 by startTask and again when the countdown ends.
     */
    public int tickCount = 0;
    public float heading = 0.0F;
    /**
     * Both start at 255, outside the 0-7 sector range, so the first heading always differs and is
     * sent.
     */
    public int lastDirection = 255;
    public int direction = 255;
    /**
     * Maps the GPS angle to a sector 0-7 and writes it only when it changes. At the bounds, 22.5
     * and 337.5 fall into 0, 67.5 into 2 and 292.5 into 6; for example 30 degrees gives 1. Angles
     * below 0 or above 360 reach the last else and also give 0.
     */
    public Runnable headingTask = new Runnable() {
        @Override
        public void run() {
            heading = DataMain.sGpsAngle;
            // Map the heading in degrees to one of eight 45-degree sectors
            if ((heading <= 22.5D && heading >= 0.0F) || (heading >= 337.5D && heading <= 360.0F)) {
                direction = 0;
            } else if (heading > 22.5D && heading < 67.5D) {
                direction = 1;
            } else if (heading >= 67.5D && heading <= 112.5D) {
                direction = 2;
            } else if (heading > 112.5D && heading < 157.5D) {
                direction = 3;
            } else if (heading >= 157.5D && heading <= 202.5D) {
                direction = 4;
            } else if (heading > 202.5D && heading < 247.5D) {
                direction = 5;
            } else if (heading >= 247.5D && heading <= 292.5D) {
                direction = 6;
            } else if (heading > 292.5D && heading < 337.5D) {
                direction = 7;
            } else {
                direction = 0;
            }
            // Sending only on a sector change keeps small angle changes inside one sector from
            // producing writes.
            if (direction != lastDirection) {
                ToolkitDev.writeMcu(227, 155, 1, direction);
                lastDirection = direction;
            }
        }
    };
    /**
     * Queued through CanbusUtil.addToQueueI; each run sends the two writes only while
     * DataMain.sHostBackcar is 0 and does nothing otherwise.
     */
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (DataMain.sHostBackcar == 0) {
                ToolkitDev.writeMcu(227, 241, 1, 42);
                ToolkitDev.writeMcu(227, 241, 1, 43);
            }
        }};
    /**
     * Writes the 24-hour flag and local hour, minute and second. It sends when the 10-second
     * bucket or the 24-hour setting changes, and at most once per bucket otherwise.
     */
    public Runnable timeTask = new Runnable() {
        @Override
        public void run() {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            // Integer division by 10000 ms groups times into buckets, so two runs 3 s apart inside
            // one bucket send once, and a run in the next bucket sends again.
            long currentTimeSlot = time.toMillis(false) / 10000L;
            // Reads the system 12/24-hour setting, so changing that setting forces a send even
            // within the same bucket.
            byte current24Hour = (byte) (DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0);
            if (lastTimeSlot != currentTimeSlot || last24Hour != current24Hour) {
                lastTimeSlot = currentTimeSlot;
                last24Hour = current24Hour;
                ToolkitDev.writeMcu(227, 152, 4, current24Hour, (byte) time.hour, (byte) time.minute, (byte) time.second);
            }
        }
    };
    /**
     * Both start at -1, which no bucket or 0/1 flag matches, so the first timeTask run always
     * sends.
     */
    public long lastTimeSlot = -1;
    public byte last24Hour = -1;

    /**
     * Static accessors that read or write the heading, direction, lastDirection, lastTimeSlot and
     * last24Hour fields of the given instance. Each setter returns the value it stored, so it can
     * be used inside an expression.
     */
    public static float getHeading(FordExplorerInfo info) {
        return info.heading;
    }

    public static float setHeading(FordExplorerInfo info, float value) {
        info.heading = value;
        return value;
    }

    public static int getDirection(FordExplorerInfo info) {
        return info.direction;
    }

    public static int setDirection(FordExplorerInfo info, int value) {
        info.direction = value;
        return value;
    }

    public static int getLastDirection(FordExplorerInfo info) {
        return info.lastDirection;
    }

    public static int setLastDirection(FordExplorerInfo info, int value) {
        info.lastDirection = value;
        return value;
    }

    public static long getLastTimeSlot(FordExplorerInfo info) {
        return info.lastTimeSlot;
    }

    public static long setLastTimeSlot(FordExplorerInfo info, long value) {
        info.lastTimeSlot = value;
        return value;
    }

    public static byte getLast24Hour(FordExplorerInfo info) {
        return info.last24Hour;
    }

    public static byte setLast24Hour(FordExplorerInfo info, byte value) {
        info.last24Hour = value;
        return value;
    }

    /**
     * Fills the module settings and then registers every task that onRelease later removes; the
     * ACC, app-id and GPS notifiers get their listeners, and the time and poll tasks go on queues
     * J and I.
     */
    @Override
    public void onInit() {
        settings.packageNames = new String[]{
                "com.valdetra.canbus"
        };
        settings.sourceType = 1;
        settings.displayType = 1;

        settings.initMode = 1;
        // Configuration orientation 1 is ORIENTATION_PORTRAIT; portrait stores 0, and any other
        // value, including undefined, stores 1.
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            settings.orientation = 0;
        } else {
            settings.orientation = 1;
        }
        settings.sleepType = 1;
        settings.optionA = 0;
        settings.optionB = 0;
        settings.optionC = 0;

        // startTask runs only when ACC notifications arrive, so the countdown does not start
        // during init itself.
        EventMain.NE_ACC_ON.addNotify(startTask, 1);
        EventMain.NE_APP_ID.addNotify(stateTask, 1);
        CanbusUtil.addToQueueJ(timeTask);
        EventUtil.NE_GPS_ANGLE.addNotify(headingTask, 1);
        CanbusUtil.addToQueueI(pollTask);
    }

    /**
     * Undoes each registration from onInit. countdownTask is never registered on a notifier, so it
     * is cancelled directly here, which stops a countdown that is still running.
     */
    @Override
    public void onRelease() {
        EventMain.NE_ACC_ON.removeNotify(startTask);
        // Without this cancel, a countdown started before release would keep writing until its
        // count ran out.
        BusSender.cancel(countdownTask);
        EventMain.NE_APP_ID.removeNotify(stateTask);
        CanbusUtil.removeFromQueueJ(timeTask);
        EventUtil.NE_GPS_ANGLE.removeNotify(headingTask);
        CanbusUtil.removeFromQueueI(pollTask);
    }

    /**
     * Pushes the current stored value of data slot id to the callback. Ids below 0 or at 147 and
     * above are ignored before DataCanbus.DATA is indexed; mask is not used.
     */
    @Override
    public void register(IModuleCallback callback, int id, int mask) {
        if (id < 0 || id >= 147)
            return;
        int value = DataCanbus.DATA[id];
        ModuleCallbackList.update(callback, id, value);
    }

    /**
     * Returns null for every request, whatever arguments are passed.
     */
    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) {
        ModuleObject result = null;
        return result;
    }

    /**
     * Forwards UI commands as fixed writeMcu messages; types 0-5 and 7 each send two values, and
     * type 6 sends seven. intArray must hold at least that many entries or the indexing throws.
     */
    @Override
    public void cmd(int type, int[] intArray, float[] floatArray, String[] stringArray) {
        switch (type) {
            case 0:
                ToolkitDev.writeMcu(227, 149, 2, intArray[0], intArray[1]);
                break;
            case 1:
                ToolkitDev.writeMcu(227, 151, 2, intArray[0], intArray[1]);
                break;
            case 2:
                ToolkitDev.writeMcu(227, 161, 2, intArray[0], intArray[1]);
                break;
            case 3:
                ToolkitDev.writeMcu(227, 144, 2, intArray[0], intArray[1]);
                break;
            case 4:
                ToolkitDev.writeMcu(227, 163, 2, intArray[0], intArray[1]);
                break;
            case 5:
                ToolkitDev.writeMcu(227, 150, 2, intArray[0], intArray[1]);
                break;
            // Only this type reads beyond intArray[1]; it needs seven elements.
            case 6:
                ToolkitDev.writeMcu(227, 147, 7, intArray[0], intArray[1], intArray[2],
                        intArray[3], intArray[4], intArray[5], intArray[6]);
                break;
            case 7:
                ToolkitDev.writeMcu(227, 192, 2, intArray[0], intArray[1]);
                break;
            // Any other type, including a negative one, is ignored without error.
            default:
                break;
        }
    }

    /**
     * Decodes one frame whose id byte is at buffer[offset]; field bytes are read from offset+2,
     * and offset+1 is never read here. Each branch sends values on to CanbusUtil, HandlerMain,
     * BusSender or DataMain, or updates this module's key, mode and seat state.
     */
    @Override
    public void parseFrame(byte[] buffer, int offset, int length) {
        // Rejects null buffers, negative offsets, empty lengths and offsets past the end before
        // the id byte is read.
        if (buffer == null || offset < 0 || length < 1 || offset >= buffer.length) {
            return;
        }
        // The id is a signed byte, so ids 128-255 arrive negative, take the default minimum length
        // of 1, and match no branch below.
        int mId = buffer[offset + 0];
        int needed = minFrameLength(mId);
        // Both checks are needed: length is the declared size, while buffer.length - offset is
        // what the array can actually hold. For id 34, needed is 15, so the highest read index
        // offset+14 stays in bounds.
        if (length < needed || buffer.length - offset < needed) {
            return;
        }
        // Bits 7 and 6 feed params 1 and 2, swapped when the driver sits on the right; bits 5, 4
        // and 3 go to params 3-5, and bit 2 goes to param 0.
        if (mId == 4) {
            int statusB = (buffer[offset + 3] & 255);
            if (DataCanbus.sDriverOnRight == 0) {
                CanbusUtil.sendParam(1, statusB >> 7 & 1);
                CanbusUtil.sendParam(2, statusB >> 6 & 1);
            } else {
                CanbusUtil.sendParam(2, statusB >> 7 & 1);
                CanbusUtil.sendParam(1, statusB >> 6 & 1);
            }
            CanbusUtil.sendParam(3, statusB >> 5 & 1);
            CanbusUtil.sendParam(4, statusB >> 4 & 1);
            CanbusUtil.sendParam(5, statusB >> 3 & 1);
            CanbusUtil.sendParam(0, statusB >> 2 & 1);
        } else if (mId == 1) {
            int statusA = (buffer[offset + 2] & 255);
            int statusB = (buffer[offset + 3] & 255);
            group1Code = statusA;
            // When no row matches, the loop leaves idx equal to group1Map.length, which the
            // default branch treats as no key to press.
            int idx = 0;
            while (idx < group1Map.length) {
                if (group1Code == group1Map[idx][0]) {
                    if (group1Code != 0) {
                        group1Index = idx;
                    }
                    break;
                }
                idx++;
            }
            // Codes 3 and 4 are in the table, so their row still becomes group1Index. A later zero
            // state with some other code then releases that row's key, 3 or 4.
            switch (group1Code) {
                case 3:
                    // For both codes the key pair depends on phone state: states 3, 4 and 5 send
                    // one key and any other state sends another, and each sends a press then a
                    // release for state 1 only.
                    if (statusB == 1) {
                        if (DataBt.sPhoneState == 3 || DataBt.sPhoneState == 4 || DataBt.sPhoneState == 5) {
                            BusSender.sendKey(26, 0);
                            BusSender.sendKey(26, 1);
                        } else {
                            BusSender.sendKey(3, 0);
                            BusSender.sendKey(3, 1);
                        }
                    }
                    break;
                case 4:
                    if (statusB == 1) {
                        if (DataBt.sPhoneState == 3 || DataBt.sPhoneState == 4 || DataBt.sPhoneState == 5) {
                            BusSender.sendKey(18, 0);
                            BusSender.sendKey(18, 1);
                        } else {
                            BusSender.sendKey(4, 0);
                            BusSender.sendKey(4, 1);
                        }
                    }
                    break;
                default:
                    // A non-zero state presses the mapped key, zero releases the last pressed one
                    if (statusB != 0) {
                        // Example: code 5 with state 1 matches row 4 and presses key 2. A
                        // following frame with code 0 and state 0 releases group1Map[4][1], which
                        // is 2, and then clears the index.
                        if (idx < group1Map.length) {
                            BusSender.sendKey(group1Map[idx][1], 0);
                        }
                    } else {
                        if (group1Index < group1Map.length && group1Index != 255) {
                            BusSender.sendKey(group1Map[group1Index][1], 1);
                        }
                        // 255 marks that no key is held, so a repeated zero state sends no second
                        // release. The index starts at 255, so a release seen before any press sends
                        // nothing.
                        group1Index = 255;
                    }
                    break;
            }
        } else if (mId == 9) {
            byte firstByte = buffer[offset + 2];
            CanbusUtil.sendSteerAngleDelta(firstByte, 0, 128, true, 127);
        } else if (mId == 33) {
            CanbusUtil.sendParam(104, buffer[offset + 2] >> 7 & 1);
            CanbusUtil.sendParam(105, buffer[offset + 2] >> 0 & 7);
            CanbusUtil.sendParam(106, (buffer[offset + 3] << 8 & 65280 | buffer[offset + 4] & 255) & 65535);
        } else if (mId == 34) {
            CanbusUtil.sendParam(107, buffer[offset + 2] >> 0 & 7);
            CanbusUtil.sendParam(108, (buffer[offset + 3] << 8 & 65280 | buffer[offset + 4] & 255) & 65535);
            CanbusUtil.sendParam(109, (buffer[offset + 5] << 8 & 65280 | buffer[offset + 6] & 255) & 65535);
            CanbusUtil.sendParam(110, (buffer[offset + 7] << 8 & 65280 | buffer[offset + 8] & 255) & 65535);
            CanbusUtil.sendParam(111, (buffer[offset + 9] << 8 & 65280 | buffer[offset + 10] & 255) & 65535);
            CanbusUtil.sendParam(112, (buffer[offset + 11] << 8 & 65280 | buffer[offset + 12] & 255) & 65535);
            CanbusUtil.sendParam(113, (buffer[offset + 13] << 8 & 65280 | buffer[offset + 14] & 255) & 65535);
        } else if (mId == 35) {
            CanbusUtil.sendParam(114, buffer[offset + 2] & 255);
            CanbusUtil.sendParam(116, buffer[offset + 3] >> 1 & 1);
            CanbusUtil.sendParam(115, buffer[offset + 3] >> 0 & 1);
            CanbusUtil.sendParam(117, (buffer[offset + 4] << 8 & 65280 | buffer[offset + 5] & 255) & 65535);
            CanbusUtil.sendParam(118, (buffer[offset + 6] << 8 & 65280 | buffer[offset + 7] & 255) & 65535);
            CanbusUtil.sendParam(119, (buffer[offset + 8] << 8 & 65280 | buffer[offset + 9] & 255) & 65535);
            CanbusUtil.sendParam(120, (buffer[offset + 10] << 8 & 65280 | buffer[offset + 11] & 255) & 65535);
        } else if (mId == 7) {
            CanbusUtil.sendParam(99, buffer[offset + 2] >> 7 & 1);
            CanbusUtil.sendParam(100, buffer[offset + 2] >> 6 & 1);
            CanbusUtil.sendParam(101, buffer[offset + 3] & 255);
            CanbusUtil.sendParam(102, buffer[offset + 4] & 15);
        } else if (mId == 6) {
            CanbusUtil.sendParam(42, buffer[offset + 2] >> 7 & 1);
            CanbusUtil.sendParam(67, buffer[offset + 2] >> 5 & 1);
            CanbusUtil.sendParam(44, buffer[offset + 2] >> 0 & 15);
            CanbusUtil.sendParam(47, buffer[offset + 3] >> 7 & 1);
            CanbusUtil.sendParam(46, buffer[offset + 3] >> 6 & 1);
            // Raw 1, 9 and 15 become -2, -3 and -1; every other nibble value 0-14 is sent as it
            // is, for example 5 as 5.
            int level = buffer[offset + 4] & 15;
            if (level == 1) {
                CanbusUtil.sendParam(40, -2);
            } else if (level == 9) {
                CanbusUtil.sendParam(40, -3);
            } else if (level == 15) {
                CanbusUtil.sendParam(40, -1);
            } else {
                CanbusUtil.sendParam(40, level);
            }
        } else if (mId == 5) {
            CanbusUtil.sendParam(10, buffer[offset + 2] >> 7 & 1);
            CanbusUtil.sendParam(11, buffer[offset + 2] >> 6 & 1);
            CanbusUtil.sendParam(14, buffer[offset + 2] >> 5 & 1);
            CanbusUtil.sendParam(13, buffer[offset + 2] >> 4 & 1);
            CanbusUtil.sendParam(12, buffer[offset + 2] >> 2 & 3);
            CanbusUtil.sendParam(16, buffer[offset + 2] >> 1 & 1);
            CanbusUtil.sendParam(65, buffer[offset + 2] >> 0 & 1);
            CanbusUtil.sendParam(15, buffer[offset + 3] >> 7 & 1);
            CanbusUtil.sendParam(53, buffer[offset + 3] >> 6 & 1);
            CanbusUtil.sendParam(66, buffer[offset + 3] >> 5 & 1);
            CanbusUtil.sendParam(33, buffer[offset + 3] >> 4 & 1);
            CanbusUtil.sendParam(21, buffer[offset + 3] >> 0 & 15);
            CanbusUtil.sendParam(49, buffer[offset + 4] >> 7 & 1);
            CanbusUtil.sendParam(18, buffer[offset + 4] >> 6 & 1);
            CanbusUtil.sendParam(19, buffer[offset + 4] >> 4 & 1);
            CanbusUtil.sendParam(20, buffer[offset + 4] >> 5 & 1);
            CanbusUtil.sendParam(37, buffer[offset + 4] >> 0 & 1);
            // When the system property is true, bytes 5 and 6 change places, so param 27 reads
            // byte 6 and param 28 reads byte 5.
            int itemA = buffer[offset + 5] & 255;
            if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                itemA = buffer[offset + 6] & 255;
            }
            // Raw 0, 253 and 255 become -2, -3 and -1; every other byte value is sent as read. The
            // same mapping is applied to itemB below.
            if (itemA == 0) {
                CanbusUtil.sendParam(27, -2);
            } else if (itemA == 253) {
                CanbusUtil.sendParam(27, -3);
            } else if (itemA == 255) {
                CanbusUtil.sendParam(27, -1);
            } else {
                CanbusUtil.sendParam(27, itemA);
            }
            int itemB = buffer[offset + 6] & 255;
            if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                itemB = buffer[offset + 5] & 255;
            }
            if (itemB == 0) {
                CanbusUtil.sendParam(28, -2);
            } else if (itemB == 253) {
                CanbusUtil.sendParam(28, -3);
            } else if (itemB == 255) {
                CanbusUtil.sendParam(28, -1);
            } else {
                CanbusUtil.sendParam(28, itemB);
            }
            // Bit 0 of byte 7 picks whether bits 2-4 go to param 32 or param 30, and the other
            // param gets 0; bit 1 does the same with bits 5-7 for params 31 and 29.
            if ((buffer[offset + 7] >> 0 & 1) == 1) {
                CanbusUtil.sendParam(32, buffer[offset + 7] >> 2 & 7);
                CanbusUtil.sendParam(30, 0);
            } else {
                CanbusUtil.sendParam(30, buffer[offset + 7] >> 2 & 7);
                CanbusUtil.sendParam(32, 0);
            }
            if ((buffer[offset + 7] >> 1 & 1) == 1) {
                CanbusUtil.sendParam(31, buffer[offset + 7] >> 5 & 7);
                CanbusUtil.sendParam(29, 0);
            } else {
                CanbusUtil.sendParam(31, 0);
                CanbusUtil.sendParam(29, buffer[offset + 7] >> 5 & 7);
            }
            // This is the same bit that was sent as param 37 above.
            int unitFlag = buffer[offset + 4] >> 0 & 1;
            int rawTemp = buffer[offset + 8] & 255;
            // Raw 254 and 255 send 0 to tempOut instead of a computed value.
            if (rawTemp == 254 || rawTemp == 255) {
                HandlerMain.tempOut(0);
            } else {
                // With the flag clear and the property not 1, raw 40 gives 40*5+600 = 800. With
                // the property set to 1 it gives 40*9+600 = 960, and with the flag set 40*10+600 =
                // 1000. Both of the last two are ORed with 0x10000000.
                if (unitFlag == 0) {
                    if (SystemProperties.getInt("persist.fyt.temperature", 0) != 1) {
                        HandlerMain.tempOut(rawTemp * 5 + 600);
                    } else {
                        HandlerMain.tempOut(rawTemp * 9 + 600 | 0x10000000);
                    }
                } else {
                    HandlerMain.tempOut(rawTemp * 10 + 600 | 0x10000000);
                }
            }
        } else if (mId == 96) {
            int mMode = buffer[offset + 2] & 7;
            // Mode 0 writes only on a change, and modes 4-7 are stored but start nothing.
            if (lastMode != mMode) {
                lastMode = mMode;
                switch (lastMode) {
                    case 0:
                        if (DataMain.sAppId != 13) {
                            ToolkitDev.writeMcu(227, 144, 2, 4, 0);
                        }
                        break;
                    case 3:
                        BusSender.sendKey(5, 0);
                        BusSender.sendKey(5, 1);
                        DataMain.sCmd.appId(0);
                        break;
                    case 1:
                        startRadioActivity();
                        break;
                    case 2:
                        startCdActivity();
                        break;
                }
            } else {
                switch (mMode) {
                    case 2:
                        if (DataMain.sAppId != 13) {
                            startCdActivity();
                        }
                        break;
                    case 1:
                        if (DataMain.sAppId != 11) {
                            startRadioActivity();
                        }
                        break;
                    case 3:
                        if (DataMain.sAppId == 13 || DataMain.sAppId == 11) {
                            BusSender.sendKey(5, 0);
                            BusSender.sendKey(5, 1);
                            DataMain.sCmd.appId(0);
                        }
                        break;
                }
            }
        } else if (mId == 43) {
            // These raw bytes are compared with the values stored from the previous frame before
            // being stored.
            int headerA = buffer[offset + 4] & 255;
            int headerB = buffer[offset + 5] & 255;
            int headerC = buffer[offset + 9] & 255;
            int headerD = buffer[offset + 8] & 255;
            // Show the radar view when the main sensor values change
            if (headerA == 0 && headerB == 0 && headerC == 0 && headerD == 0) {
                // The radar view is shown only while sHostBackcar is 0, and all four raw values at
                // zero hide it no matter what the last values were.
                HandlerMain.radar(0);
            } else if (Type1Xp1Data.RadarFl != headerA || Type1Xp1Data.RadarFml != headerB
                    || Type1Xp1Data.RadarFmr != headerC || Type1Xp1Data.RadarFr != headerD) {
                if (DataMain.sHostBackcar == 0) {
                    HandlerMain.radar(1);
                    Type1Xp1Data.radarnum = 4;
                    BusSender.schedule(Type1Xp1Data.CONTROL_CAR_RADAR);
                }
            }
            // The new values are stored after the comparison, so the next frame is compared
            // against this one.
            Type1Xp1Data.RadarFl = headerA;
            Type1Xp1Data.RadarFml = headerB;
            Type1Xp1Data.RadarFmr = headerC;
            Type1Xp1Data.RadarFr = headerD;
            // Bytes 2, 3, 6 and 7 go to the side setters below.
            setRearSensor1(Type1Xp1Data.CarGetRadarDistance(buffer[offset + 2]));
            setRearSensor2(Type1Xp1Data.CarGetRadarDistance(buffer[offset + 3]));
            HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance(buffer[offset + 4]));
            HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(buffer[offset + 5]));
            setRearSensor5(Type1Xp1Data.CarGetRadarDistance(buffer[offset + 6]));
            setRearSensor6(Type1Xp1Data.CarGetRadarDistance(buffer[offset + 7]));
            HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(buffer[offset + 9]));
            HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(buffer[offset + 8]));
        } else if (mId == 42) {
            setFrontSensor1(Type1Xp1Data.CarGetRadarDistance(buffer[offset + 2]));
            setFrontSensor2(Type1Xp1Data.CarGetRadarDistance(buffer[offset + 3]));
            HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(buffer[offset + 4]));
            HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(buffer[offset + 5]));
            setFrontSensor5(Type1Xp1Data.CarGetRadarDistance(buffer[offset + 6]));
            setFrontSensor6(Type1Xp1Data.CarGetRadarDistance(buffer[offset + 7]));
            HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(buffer[offset + 9]));
            HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(buffer[offset + 8]));
        } else if (mId == 64) {
            CanbusUtil.sendParam(131, buffer[offset + 2] >> 6 & 3);
            CanbusUtil.sendParam(132, buffer[offset + 2] >> 4 & 3);
            CanbusUtil.sendParam(133, buffer[offset + 3] & 255);
            CanbusUtil.sendParam(134, buffer[offset + 4] & 255);
            CanbusUtil.sendParam(135, buffer[offset + 5] & 255);
            CanbusUtil.sendParam(136, buffer[offset + 6] & 255);
            CanbusUtil.sendParam(137, buffer[offset + 7] & 255);
            CanbusUtil.sendParam(138, buffer[offset + 8] & 255);
            CanbusUtil.sendParam(140, buffer[offset + 9] >> 6 & 3);
            CanbusUtil.sendParam(141, buffer[offset + 9] >> 2 & 3);
            CanbusUtil.sendParam(142, buffer[offset + 9] >> 0 & 3);
            CanbusUtil.sendParam(143, buffer[offset + 10] >> 6 & 3);
            CanbusUtil.sendParam(144, buffer[offset + 10] >> 2 & 3);
            CanbusUtil.sendParam(145, buffer[offset + 10] >> 0 & 3);
            CanbusUtil.sendParam(146, buffer[offset + 11] >> 0 & 7);
            // The action runs only when the seat value changes. Value 1 sends key 6 only while the
            // seat-setting activity is on top, values 4-7 open it, and 0, 2 and 3 only update
            // lastSeat.
            if (lastSeat != (buffer[offset + 11] >> 0 & 7)) {
                lastSeat = buffer[offset + 11] >> 0 & 7;
                switch (lastSeat) {
                    case 1:
                        if (CanbusUtil.getTopActivityClassName().equals("com.valdetra.carinfo.hechi.fordexplorer.HcFordExplorerSeatSet")) {
                            BusSender.sendKey(6, 0);
                            BusSender.sendKey(6, 1);
                        }
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        startSeatSetActivity();
                        break;
                }
            }
        } else if (mId == 2) {
            int groupA = buffer[offset + 2] & 255;
            int groupB = buffer[offset + 3] & 255;
            group2Code = groupA;
            int idx = 0;
            while (idx < group2Map.length) {
                if (group2Code == group2Map[idx][0]) {
                    if (group2Code != 0) {
                        group2Index = idx;
                    }
                    break;
                }
                idx = idx + 1;
            }
            // Codes 80 and 81 are not in group2Map, so they leave group2Index unchanged and idx
            // ends at the table length.
            switch (group2Code) {
                case 80:
                    // The state byte is a repeat count: 3 sends three key presses and then one
                    // release, and 0 sends only the release.
                    for (int i = 0; i < groupB; i++) {
                        BusSender.sendKey(7, 0);
                    }
                    BusSender.sendKey(7, 1);
                    break;
                case 81:
                    for (int i = 0; i < groupB; i++) {
                        BusSender.sendKey(8, 0);
                    }
                    BusSender.sendKey(8, 1);
                    break;
                // Codes 49 and 50 map to the same keys as 14 and 15, so either pair presses and
                // releases identical keys.
                default:
                    if (groupB != 0) {
                        if (idx < group2Map.length) {
                            BusSender.sendKey(group2Map[idx][1], 0);
                        }
                    } else {
                        if (group2Index < group2Map.length && group2Index != 255) {
                            BusSender.sendKey(group2Map[group2Index][1], 1);
                        }
                        group2Index = 255;
                    }
                    break;
            }
        } else if (mId == 113) {
            // The smaller of the declared length and the bytes left in the array sets the end;
            // length 10 gives 8 name bytes. The length check above keeps this at zero or more.
            int nameLen = Math.min(length, buffer.length - offset) - 2;
            String displayName = new String(buffer, offset + 2, nameLen);
            CanbusUtil.setDisplayName(displayName);
        } else if (mId == 112) {
            if (DataMain.suppressFlag == 0) {
                CanbusUtil.sendParam(123, buffer[offset + 2] & 255);
            }
            CanbusUtil.sendParam(124, buffer[offset + 3] & 255);
            CanbusUtil.sendParam(125, buffer[offset + 4] & 255);
            CanbusUtil.sendParam(126, buffer[offset + 5] & 255);
            CanbusUtil.sendParam(127, buffer[offset + 6] & 255);
            CanbusUtil.sendParam(128, buffer[offset + 7] & 255);
            CanbusUtil.sendParam(129, buffer[offset + 8] >> 2 & 3);
            CanbusUtil.sendParam(130, buffer[offset + 8] >> 0 & 3);
        }
    }

    /**
     * Returns one more than the highest byte parseFrame reads for each id; for example id 43 reads
     * up to offset+9, so it needs 10. Unknown ids need only the id byte.
     */
    private static int minFrameLength(int mId) {
        switch (mId) {
            case 113:
                return 2;
            case 9:
            case 96:
                return 3;
            case 1:
            case 2:
            case 4:
                return 4;
            case 6:
            case 7:
            case 33:
                return 5;
            case 5:
            case 112:
                return 9;
            case 42:
            case 43:
                return 10;
            case 35:
            case 64:
                return 12;
            case 34:
                return 15;
            default:
                return 1;
        }
    }

    /**
     * Opens the CD activity unless it is already the top activity; any exception from the lookup
     * or launch is printed and swallowed, so frame parsing continues.
     */
    public final void startCdActivity() {
        try {
            if (!CanbusUtil.getTopActivityClassName().equals("com.valdetra.carinfo.hechi.fordexplorer.HcFordExplorerCd")) {
                Intent intent = new Intent();
                intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.hechi.fordexplorer.HcFordExplorerCd");
                intent.addCategory("android.intent.category.DEFAULT");
                // 268435456 is FLAG_ACTIVITY_NEW_TASK, which Android requires when an activity is
                // started from the application context rather than from another activity.
                intent.setFlags(268435456);
                App.getInstance().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same launch pattern as startCdActivity, for the radio activity; called from mode 1 of id 96
     * frames.
     */
    public final void startRadioActivity() {
        try {
            if (!CanbusUtil.getTopActivityClassName().equals("com.valdetra.carinfo.hechi.fordexplorer.HcFordExplorerRadio")) {
                Intent intent = new Intent();
                intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.hechi.fordexplorer.HcFordExplorerRadio");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.setFlags(268435456);
                App.getInstance().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same launch pattern, for the seat-setting activity; id 64 frames call it for seat values
     * 4-7.
     */
    public final void startSeatSetActivity() {
        try {
            if (!CanbusUtil.getTopActivityClassName().equals("com.valdetra.carinfo.hechi.fordexplorer.HcFordExplorerSeatSet")) {
                Intent intent = new Intent();
                intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.hechi.fordexplorer.HcFordExplorerSeatSet");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.setFlags(268435456);
                App.getInstance().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // No file of the tree holds this; written from its callers. The four side sensors of frames 0x2A
    // and 0x2B: which HandlerMain side setter (radarLS*/radarRS*) each one feeds is not shown.
    private static void setRearSensor1(int level) {}
    private static void setRearSensor2(int level) {}
    private static void setRearSensor5(int level) {}
    private static void setRearSensor6(int level) {}
    /**
     * These receive CarGetRadarDistance results for bytes 2, 3, 6 and 7 of id 42 frames, the same
     * bytes the rear setters above take from id 43 frames.
     */
    private static void setFrontSensor1(int level) {}
    private static void setFrontSensor2(int level) {}
    private static void setFrontSensor5(int level) {}
    private static void setFrontSensor6(int level) {}
}
