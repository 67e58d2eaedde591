/*
 * Bridges a car bus adapter and the head unit in both directions. Incoming serial bytes arrive
 * through onReceive, which buffers them, cuts out checksummed frames and passes each one to
 * parseFrame. There the command byte decides how payload bytes become key presses, radar levels,
 * temperature values or numbered parameters for CanbusUtil. Outgoing traffic comes from cmd
 * requests and from runnables, which onInit puts on the CanbusUtil queues or which run after the
 * ACC-on event, and all of it is written as small command arrays through ToolkitDev. The receive
 * fields carry state from one onReceive call to the next, and slot 1 of mSph links setMode with
 * the poll that runs after ACC on.
 */
package app.canbus;
import app.canbus2.CommandPackets;
import module.radio.DataRadio;
import module.canbus.DataCanbus;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import util.JumpPage;
import util.IReceiver;
import util.Print;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import app.ToolkitApp;
import app.ObjApp;
import app.canbus2.CanbusKeys;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import dev.DataDev;
import dev.ToolkitDev;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import module.main.ModuleMain;
import util.log.LogType;

public class CanbusHandler4 extends BaseModule implements IReceiver {

    /**
     * Collects serial bytes across onReceive calls. Only the bytes before rxCount are valid, and
     * any partial frame left over is kept starting at index 0.
     */
    public final byte[] rxBuffer = new byte[1024];
    /**
     * Number of valid bytes in rxBuffer.
     */
    public int rxCount = 0;
    /**
     * Scan position inside rxBuffer; it returns to 0 after every compaction.
     */
    public int parseStart = 0;
    /**
     * 0 means no frame is pending. Otherwise it is the index of the checksum byte of a frame whose
     * 0x2E header sits at index 0 but whose tail has not arrived yet. A pending value is always at
     * least 3, so it never clashes with the 0 marker.
     */
    public int expectedEnd = 0;
    /**
     * Key number from the most recent 0x20 frame.
     */
    public int currentCommand = 0x00;

    // Pairs of {steering wheel key from the car, key code sent to the system}
    public int[][] commandTable =
            {
                    {1, 7}, {2, 8}, {3, 4}, {4, 3}, {5, 2}, {6, 18}, {7, 13}, {8, 26}, {9, 7}, {10, 8}, {11, 31},
                    {12, 30}, {13, 1}, {14, 54}, {15, 0}, {16, 5}, {17, 58}, {18, 38}, {19, 11}, {20, 5}, {21, 53},
                    {22, 18}, {23, -1}, {24, 55},
            };
    /**
     * Row of commandTable for the key currently held, or 0xFF when none is held. A release sends
     * the code of this row, not of the key named in the release frame.
     */
    public int activeIndex = 0xFF;

    /**
     * Set to 1 in the constructor; the parameter of the same name in setMode hides it.
     */
    public final int mode;

    /**
     * Last nonzero level passed to setMode. It is static, so every instance shares it.
     */
    public static int currentLevel = 1;
    public CanbusHandler4() {
        mode = 1;
    }

    /**
     * Sends the local time as year minus 2000, month plus one (Time.month counts from 0, so
     * January becomes 1), day, hour and minute, followed by a flag that is 1 when the device uses
     * the 12-hour format. As a byte, -58 is 0xC6, the same value as the 198 used in other writes.
     */
    public Runnable timeSyncTask = new Runnable() {
        @Override
        public void run() {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            boolean twelve = !DateFormat.is24HourFormat(App.getInstance());
            byte twelveFlag = (byte) (twelve ? 1: 0);
            ToolkitDev.writeMcu(227, -58, 6,
                    (byte) (time.year-2000),(byte) (time.month+1), (byte) (time.monthDay),
                    (byte) time.hour, (byte) time.minute, twelveFlag);
        }
    };

    /**
     * Registers startTask for the ACC-on event, fills in the fixed settings, records the screen
     * orientation and queues the time, status and camera tasks. onRelease removes each of these
     * registrations again.
     */
    @Override
    public void onInit() {

        mSph.addTick();
        EventMain.NE_ACC_ON.addNotify(startTask, 1);
        settings.packageNames = new String[]{"com.valdetra.canbus"};
        settings.enabled = 1;
        settings.autoStart = 1;
        settings.keepAlive = 1;
        settings.debug = 0;


        // Orientation is read only once here; pollTask reads it again on each run and sends it to
        // the adapter.
        if (App.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            settings.landscape = 0;//Portrait
        }else{
            settings.landscape = 1;//Landscape
        }
        // The J queue gets the time and status tasks and the H queue gets the camera check.
        // onRelease removes each task from the same queue it was added to, so the two lists must
        // stay matched.
        CanbusUtil.addToQueueJ(timeSyncTask);
        CanbusUtil.addToQueueJ(sendStatusTask);
        CanbusUtil.addToQueueH(cameraCheckTask);
    }

    public Runnable sendStatusTask = new Runnable() {
        @Override
        public void run() {
            sendCanbusStatus();
        }
    };

    /**
     * Builds a status message of eight values: 0xE3, then 0xC0 and 0x05, a source code and up to
     * three detail values. The source comes from DataMain.sAppId. App 1 gives code 1 plus band and
     * frequency, 5 gives 3, 8 and 10 give 2 plus DataMain.sourceDetail, and any other app gives 4.
     */
    public static void sendCanbusStatus(){
        int acc = 0;

        int source = 0;
        int radioBand = 0;

        // Two header values plus at most four source values fill six of the seven slots, so the
        // last slot is never written and stays 0.
        int total = 7;
        int[] array = new int[total];
        for (int i = 0; i < array.length; i++) {
            array[i] = 0x00;
        }
        array[acc++] = 0xC0;
        array[acc++] = 0x05;

        source = DataMain.sAppId;
        switch (source){
            case 1: //Radio

                array[acc++] = 1;
                // Bands 0x10000, 0x10001 and 0x10002 become 0, 1 and 2, and bands 0 and 1 become
                // 16. Any other value leaves radioBand at 0.
                int band = DataRadio.sBand;
                if (band == 0x10000) {
                    radioBand = 0;
                } else if (band == 0x10001) {
                    radioBand = 1;
                } else if (band == 0x10002) {
                    radioBand = 2;
                } else if (band == 0 || band == 1) {
                    radioBand = 16;
                }
                array[acc++] = radioBand;

                // The frequency is split big-endian into two bytes, for example 0x2A30 gives 0x2A
                // and then 0x30. Bits above 16 are dropped.
                int freq = DataRadio.sFreq;
                array[acc++] = (freq >> 8) & 0xFF;
                array[acc++] = (freq) & 0xFF;
                break;
            case 5:
                array[acc++] = 3;
                break;
            case 8:
            case 10:
                array[acc++] = 2;

                array[acc++] = DataMain.sourceDetail;
                break;
            default:
                array[acc++] = 4;
                break;
        };

        // With ACC off only the source code is cleared to 0. Band, frequency or detail values
        // already written stay in the message.
        if(DataMain.sAccOn == 0){
            array[2] = 0;
        }

        // Puts 0xE3 in front by copying into an array one slot longer, so a radio status becomes
        // E3 C0 05 01 band high low 00.
        int totalLong = total + 1;
        int[] arrayLong = new int[totalLong];

        arrayLong[0] = 0xE3;
        for (int i = 0; i < total; i++) {
            arrayLong[i+1] = array[i];
        }
        ToolkitDev.writeMcu(arrayLong);

    }

    /**
     * Always returns null, so no query gets an answer here.
     */
    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    /**
     * Turns a raw radar byte into a display level. 0 gives 10, 1–3 give 0, 4–6 give 1, and so on,
     * with the result capped at 9. For example 7 gives (7−1)/3 = 2, and 200 gives 66, which is
     * capped to 9. Callers mask their input to 0–255.
     */
    public static int toLevel(int progress) {
        int level = 10;
        if (progress != 0) {
            int l = (progress - 1) / 3;
            level = l >= 10 ? 9 : l;
        }
        return level;
    }

    /**
     * Handles UI requests by code, each branch reading fixed positions in ints, so callers must
     * supply enough values. Code 1029 is the only branch that checks the length first, and unknown
     * codes do nothing.
     */
    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings) {

        switch (what) {
            case 3:
                sendToggledCommand(ints[0]);
                break;
            // ints[0] of 8 and 9 sends 27 with 1 and with 0, and 10 and 11 send 31 with 1 and with
            // 0. Any other value sends nothing.
            case 1005: // C_CAMERA_MODE
                ObjApp.getMsgView().log(LogType.CANBUS, "FinalCanbus.C_CAMERA_MODE:ints[0] = " + ints[0]);
                if (ints[0] == 8) {
                    ToolkitDev.writeMcu(227, 198, 2, 27,  1);
                }else if (ints[0] == 9) {
                    ToolkitDev.writeMcu(227, 198, 2,  27, 0);
                }else if (ints[0] == 10) {
                    ToolkitDev.writeMcu(227, 198, 2, 31, 1);
                }else if (ints[0] == 11) {
                    ToolkitDev.writeMcu(227, 198, 2, 31, 0);
                }
                break;
            case 2:
                // Passes exactly seven values on, so ints needs at least seven entries.
                ToolkitDev.writeMcu(227,199,7, ints[0], ints[1],ints[2], ints[3], ints[4], ints[5], ints[6]);
                break;
            case 1029:
                // Scales a touch point from the screen size to an 800 by 480 grid, for example x =
                // 512 on a 1024-wide screen gives 400. Both coordinates are then sent as
                // big-endian 16-bit values. The leading byte is 1 when ints[0] is 0 and 0 when it
                // is 1; any other ints[0] sends nothing.
                if (hasLength(ints, 3)) {
                    int x = (ints[1] * 800) / (ObjApp.getWidth());
                    int y = (ints[2] * 480) / (ObjApp.getHeight());
                    if (ints[0] == 0) {
                        ToolkitDev.writeMcu(227,167,5,
                                1,
                                (x >> 8) & 0XFF,
                                (x & 0XFF),
                                (y >> 8) & 0XFF,
                                (y & 0XFF));
                    } else if (ints[0] == 1) {
                        ToolkitDev.writeMcu(227,167,5,
                                0,
                                (x >> 8) & 0XFF,
                                (x & 0XFF),
                                (y >> 8) & 0XFF,
                                (y & 0XFF));
                    }
                    break;
                }
                break;
            case 1038:

                ObjApp.getMsgView().log(LogType.CANBUS, "C_CMD_JAHUAR_LZ  ints[0] = " + ints[0] + "-----------  ints[1] = " + ints[1]);

                // ints[0] of 1 or 2 sends for side 0 or 1 and records that side for blinkTask.
                // ints[1] of 1 then resets tickCount and attaches blinkTask, and 0 resets it and
                // detaches blinkTask. Each inner break leaves only this inner switch. Values 3 and
                // 4 pass ints[1] on with 27 or 31.
                switch (ints[0]) {
                    case 1:
                        ToolkitDev.writeMcu(227, 248, 2, 0, ints[1]);
                        this.side = 0;
                        if (ints[1] == 1) {
                            this.tickCount = 0;
                            CanbusKeys.attach(this.blinkTask);
                            break;
                        } else if (ints[1] == 0) {
                            this.tickCount = 0;
                            CanbusKeys.detach(this.blinkTask);
                            break;
                        } else {
                            break;
                        }
                    case 2:
                        ToolkitDev.writeMcu(227, 248, 2, 1, ints[1]);
                        this.side = 1;
                        if (ints[1] == 1) {
                            this.tickCount = 0;
                            CanbusKeys.attach(this.blinkTask);
                            break;
                        } else if (ints[1] == 0) {
                            this.tickCount = 0;
                            CanbusKeys.detach(this.blinkTask);
                            break;
                        } else {
                            break;
                        }
                    case 3:
                        ToolkitDev.writeMcu(227, 198, 2, 27, ints[1]);
                        break;
                    case 4:
                        ToolkitDev.writeMcu(227, 198, 2, 31, ints[1]);
                        break;
                }
                break;
            case 1:
                // Passes two values on under 144.
                ToolkitDev.writeMcu(227,144,2,ints[0],ints[1]);
                break;
            case 0:

                // For group 8, the paired values 19/20, 30/31, 34/35, 45/46 and 47/48 are swapped
                // when DataCanbus.sDriverOnRight is 1. A request for 19 therefore goes out as 20
                // on a right-hand-drive car. Any other value is passed through unchanged.
                if (ints[0] == 8 && ints[1] == 19) {
                    if (DataCanbus.sDriverOnRight == 1)
                        ToolkitDev.writeMcu(227, 198, 2, 8, 20);
                    else
                        ToolkitDev.writeMcu(227, 198, 2, 8, 19);
                } else
                if (ints[0] == 8 && ints[1] == 20) {
                    if (DataCanbus.sDriverOnRight == 1)
                        ToolkitDev.writeMcu(227, 198, 2, 8, 19);
                    else
                        ToolkitDev.writeMcu(227, 198, 2, 8, 20);
                } else
                if (ints[0] == 8 && ints[1] == 30) {
                    if (DataCanbus.sDriverOnRight == 1)
                        ToolkitDev.writeMcu(227, 198, 2, 8, 31);
                    else
                        ToolkitDev.writeMcu(227, 198, 2, 8, 30);
                } else
                if (ints[0] == 8 && ints[1] == 31) {
                    if (DataCanbus.sDriverOnRight == 1)
                        ToolkitDev.writeMcu(227, 198, 2, 8, 30);
                    else
                        ToolkitDev.writeMcu(227, 198, 2, 8, 31);
                } else
                if (ints[0] == 8 && ints[1] == 45) {
                    if (DataCanbus.sDriverOnRight == 1)
                        ToolkitDev.writeMcu(227, 198, 2, 8, 46);
                    else
                        ToolkitDev.writeMcu(227, 198, 2, 8, 45);
                } else if (ints[0] == 8 && ints[1] == 46) {
                    if (DataCanbus.sDriverOnRight == 1)
                        ToolkitDev.writeMcu(227, 198, 2, 8, 45);
                    else
                        ToolkitDev.writeMcu(227, 198, 2, 8, 46);
                } else if (ints[0] == 8 && ints[1] == 47) {
                    if (DataCanbus.sDriverOnRight == 1)
                        ToolkitDev.writeMcu(227, 198, 2, 8, 48);
                    else
                        ToolkitDev.writeMcu(227, 198, 2, 8, 47);
                } else if (ints[0] == 8 && ints[1] == 48) {
                    if (DataCanbus.sDriverOnRight == 1)
                        ToolkitDev.writeMcu(227, 198, 2, 8, 47);
                    else
                        ToolkitDev.writeMcu(227, 198, 2, 8, 48);
                } else if (ints[0] == 8 && ints[1] == 34) {
                    if (DataCanbus.sDriverOnRight == 1)
                        ToolkitDev.writeMcu(227, 198, 2, 8, 35);
                    else
                        ToolkitDev.writeMcu(227, 198, 2, 8, 34);
                } else if (ints[0] == 8 && ints[1] == 35) {
                    if (DataCanbus.sDriverOnRight == 1)
                        ToolkitDev.writeMcu(227, 198, 2, 8, 34);
                    else
                        ToolkitDev.writeMcu(227, 198, 2, 8, 35);
                } else if (ints[0] == 14) {
                    // Group 14 goes through setMode, so the level is also stored and published.
                    // Every other group is passed on unchanged.
                    setMode(ints[1]);
                } else {
                    ToolkitDev.writeMcu(227, 198, 2, ints[0], ints[1]);
                }

                break;

        }


    }

    /**
     * Undoes onInit: removes the ACC-on listener, stops pollTask and takes the three queued tasks
     * off their queues.
     */
    @Override
    public void onRelease() {

        EventMain.NE_ACC_ON.removeNotify(startTask);
        CanbusKeys.unschedule(pollTask);
        CanbusUtil.removeFromQueueJ(timeSyncTask);
        CanbusUtil.removeFromQueueJ(sendStatusTask);
        CanbusUtil.removeFromQueueH(cameraCheckTask);

    }

    /**
     * Pushes the current value for codes 0 through 189 to the new callback straight away. Other
     * codes, and the mask, are ignored here.
     */
    @Override
    public void register(IModuleCallback callback, int updateCode, int mask) {
        if (updateCode >= 0 && updateCode < 190) {
            ModuleCallbackList.update(callback, updateCode, DataCanbus.DATA[updateCode]);
        }

    }

    // Frames start with 0x2E, the third byte is the payload length and the last byte is the inverted sum
    @Override
    public void onReceive(byte[] bytes) {
        // Every non-null chunk is logged before it is buffered, empty ones included.
        if (bytes != null) {
            ObjApp.getMsgView().log(LogType.CANBUS,"OBD Rcv--> "+ Print.hex(bytes, 0, bytes.length));
        }


        // A null or empty chunk only pauses the calling thread for 100 ms and changes nothing
        // else.
        if (bytes != null && bytes.length > 0) {
            // A chunk that would overflow the 1024-byte buffer throws away everything already
            // buffered, including any partial frame, and starts over with the new chunk.
            if (rxCount + bytes.length > rxBuffer.length) {
                rxCount = 0;
                parseStart = 0;
                expectedEnd = 0;
            }
            System.arraycopy(bytes, 0, rxBuffer, rxCount, bytes.length);
            rxCount = rxCount + bytes.length;

            // Finishes a frame left pending by an earlier call. Compaction has already moved its
            // 0x2E to index 0, so the checksum covers indexes 1 to expectedEnd−1 and the frame is
            // handed over from index 1. If the checksum byte still has not arrived, the method
            // returns and waits for more data.
            if (expectedEnd != 0) {
                if (expectedEnd >= rxCount) {
                    return;
                }
                byte checksum = rxBuffer[1];
                for (int i = 2; i < expectedEnd; i++) {
                    checksum += rxBuffer[i];
                }
                // On a match the frame is parsed, answered with a single 0xFF byte, and scanning
                // resumes after its checksum. On a mismatch scanning restarts at index 1, so the
                // 0x2E at index 0 is skipped as noise.
                if ((byte)(checksum ^ 0xFF) == rxBuffer[expectedEnd]) {
                    parseFrame(rxBuffer, 1, expectedEnd - 1);
                    DataDev.SERIAL_CANBUS.write(new byte[]{(byte) 0xff});
                    parseStart = expectedEnd +1;
                } else {
                    parseStart = 1;
                }
                expectedEnd = 0;
            }

            // Stops two bytes before the end so the length byte at parseStart+2 can always be
            // read.
            while (parseStart < rxCount - 2) {

                if (rxBuffer[parseStart] == 0x2E) {
                    // The checksum index is the header index plus the payload length plus 3. For
                    // 2E 24 01 A5 CS at index 0 that gives 0+1+3 = 4. The inverted sum covers the
                    // command, length and payload bytes, and parseFrame gets start 1 and length 3,
                    // beginning at the command byte.
                    expectedEnd = parseStart + (rxBuffer[parseStart + 2] & 0xFF) + 3;
                    // For an incomplete frame, the end is stored relative to the header and the
                    // loop breaks before parseStart moves. The compaction below then shifts the
                    // header to index 0, which makes the relative end correct.
                    if (expectedEnd >= rxCount) {
                        expectedEnd -= parseStart;
                        break;
                    }
                    byte checksum = rxBuffer[parseStart + 1];
                    for (int i = parseStart + 2; i < expectedEnd; i++) {
                        checksum += rxBuffer[i];
                    }
                    if ((byte)(checksum ^ 0xFF) == rxBuffer[expectedEnd]) {

                        parseFrame(rxBuffer, parseStart + 1, expectedEnd - parseStart - 1);

                        DataDev.SERIAL_CANBUS.write(new byte[]{(byte) 0xff});
                        // After a good frame parseStart lands on its checksum, and the increment
                        // below moves past it. After a bad frame only the 0x2E is skipped, so a
                        // header inside the bad frame can still be found.
                        parseStart = expectedEnd;
                    }
                    expectedEnd = 0;
                }
                parseStart++;
            }
            // Drops the bytes already consumed by moving the rest to the front. For example, 10
            // buffered bytes with parseStart 7 leave 3 bytes at indexes 0–2.
            if (parseStart != 0) {
                rxCount = rxCount - parseStart;
                if (rxCount != 0) {
                    System.arraycopy(rxBuffer, parseStart, rxBuffer, 0, rxCount);
                }
                parseStart = 0;
            }
        }else{
            ToolkitApp.threadSleep(100L);
        }
    }
    /**
     * Static accessors that pollTask uses to reach the stored level and setMode.
     */
    public static SharedPreferencesHelper getTicker(CanbusHandler4 handler) {
        return handler.mSph;
    }
    /**
     * Slot 1 holds the last level passed to setMode and is read with a default of 1.
     */
    public SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);

    public static void applyLevel(CanbusHandler4 handler, int level) {
        handler.setMode(level);
    }

    /**
     * Always sends the level under group 14. Only a nonzero level is kept in currentLevel,
     * published as parameter 178 and written to slot 1, and that write is skipped when the stored
     * value already matches. A level of 0 is sent but not remembered.
     */
    public final void setMode(int mode) {

        ToolkitDev.writeMcu(227, 198, 2, 14, mode);
        if (mode != 0) {
            currentLevel = mode;
            CanbusUtil.sendParam(178, mode);
            if (this.mSph.get(1, 1) != currentLevel) {
                this.mSph.putDelay(1, currentLevel);
            }
        }
    }

    /**
     * Fills the last byte with the inverted 8-bit sum of every byte after the first, the same rule
     * onReceive checks, then writes the buffer straight to the bus. The last byte is part of the
     * sum, so callers leave it at 0: for 2E 01 02 00 the sum is 3, which gives 0xFC. Buffers
     * shorter than 3 bytes are neither sent nor logged.
     */
    public static void sendWithChecksum(byte[] buffer) {
        if (buffer != null && buffer.length > 2) {
            int lastIndex = buffer.length - 1;
            byte checksum = 0;
            for (int i = 1; i <= lastIndex; i++) {
                checksum += buffer[i];
            }
            buffer[lastIndex] = (byte) (checksum ^ 0xFF);
            ToolkitDev.writeCanbusDirect(buffer);
            ObjApp.getMsgView().log(LogType.CANBUS, "WR OBD---->: " + Print.hex(buffer, 0, buffer.length));
        }
    }

    /**
     * Sends 144 with 0x29 and 0 when the car reports reverse, when a specific camera app package
     * is in front, or when the system property is true. Otherwise it does nothing.
     */
    public Runnable cameraCheckTask = new Runnable() {
        @Override
        public void run() {
            if (DataMain.sHostBackcar == 1
                    || JumpPage.isAppTop("com.valdetra.fourcamera2")
                    || SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false)) {
                ToolkitDev.writeMcu(227, 144, 2, 0x29, 0x00);
            }
        }
    };

    /**
     * Runs on every ACC-on event: it starts pollTask and gives it a fresh count of 5.
     */
    public Runnable startTask = new Runnable() {
        @Override
        public void run() {
            CanbusKeys.schedule(pollTask);
            retryCount = 5;
        }
    };

    /**
     * Runs left for pollTask. Both startTask and the last run of pollTask reset it to 5.
     */
    public int retryCount = 0;

    /**
     * Repeats the start-up writes a few times after ACC on. Starting from 5, the decrement gives
     * 4, 3, 2 and 1, which makes four sending runs; the fifth run reaches 0, unschedules itself
     * and sets the count back to 5. Each sending run writes the ACC state, an orientation flag (1
     * for portrait, 0 for landscape) and a value that depends on DataCanbus.sCanbusId.
     */
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (--retryCount > 0) {
                ToolkitDev.writeMcu(227,129,1,DataMain.sAccOn);
                if (App.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    ToolkitDev.writeMcu(227, 198, 2, 18, 1);//Portrait
                }else{
                    ToolkitDev.writeMcu(227, 198, 2, 18, 0);//Landscape
                }
                // Id 240 applies the level saved in slot 1 again (default 1), but only while ACC
                // is on. Ids 195 and 202 send 26 with 0 and with 1, and other ids send nothing
                // more.
                switch(DataCanbus.sCanbusId){
                    case 240:
                        if(DataMain.sAccOn == 1){
                            applyLevel(CanbusHandler4.this, getTicker(CanbusHandler4.this).get(1, 1));
                        }
                        break;
                    case 195:
                        ToolkitDev.writeMcu(227, 198,2, 26, 0);
                        break;
                    case 202:
                        ToolkitDev.writeMcu(227, 198,2, 26, 1);
                        break;
                }
            } else {
                CanbusKeys.unschedule(pollTask);
                retryCount = 5;
            }
        }
    };

    /**
     * Runs of blinkTask since the last attach or detach. It stays at -1 until the first cmd 1038
     * request resets it.
     */
    public int tickCount = -1;
    /**
     * Set to 0 or 1 by the last cmd 1038 with ints[0] of 1 or 2. Until that happens it is -1, and
     * blinkTask sends nothing.
     */
    public int side = -1;

    // Repeats the held light key every second tick once it has been held for 15 ticks
    public Runnable blinkTask = new Runnable() {
        @Override
        public void run() {
            // Because attach resets tickCount to 0, the first repeat goes out when the count
            // reaches 16, and then again at 18, 20 and so on.
            tickCount++;
            if (tickCount >= 15 && tickCount % 2 == 0) {
                if (side == 0) {
                    ToolkitDev.writeMcu(227, 248, 2, 0, 2);
                } else if (side == 1) {
                    ToolkitDev.writeMcu(227, 248, 2, 1, 2);
                }
            }
        }
    };

    /**
     * Alternates between 0 and 1 on each sendToggledCommand call; starting at -1 makes the first
     * call use 0.
     */
    public int toggle = -1;
    /**
     * Sends one command, keeping only its low 8 bits (0x133 becomes 0x33), together with a marker
     * that alternates between 34 and 204 on successive calls. The same content goes to the MCU
     * three times under 51, and three times straight to the bus as a 0x2E frame whose last byte
     * sendWithChecksum fills in.
     */
    public final void sendToggledCommand(int command) {
        int[] array = null;
        toggle = (toggle + 1) % 2;
        byte commandByte = (byte) command;

        array = new int[8];
        array[0] = 227;
        array[1] = 51;
        array[2] = 5;
        array[3] = commandByte;
        array[4] = toggle == 0 ? 34 : 204;
        array[5] = 37;
        array[6] = 0;
        array[7] = 170;
        ToolkitDev.writeMcu(array);

        ToolkitDev.writeMcu(227, 51, 5, commandByte, toggle == 0 ? 34 : 204, 37, 0, 170);
        ToolkitDev.writeMcu(227, 51, 5, commandByte, toggle == 0 ? 34 : 204, 37, 0, 170);

        sendWithChecksum(new byte[]{0x2E, 0x33, 5, commandByte, (byte) (toggle == 0 ? 34 : 204), 37, 0, (byte) 0xAA, 0});
        sendWithChecksum(new byte[]{0x2E, 0x33, 5, commandByte, (byte) (toggle == 0 ? 34 : 204), 37, 0, (byte) 0xAA, 0});
        sendWithChecksum(new byte[]{0x2E, 0x33, 5, commandByte, (byte) (toggle == 0 ? 34 : 204), 37, 0, (byte) 0xAA, 0});
    }

    /**
     * Starts a named activity in another package. FLAG_ACTIVITY_NEW_TASK is required because the
     * application context starts it, not an Activity. Any failure, such as the activity not
     * existing, is only printed. Every 0x27 frame with the matching bit set calls this again.
     */
    public final void openFrontAirControl() {
        try {
            Intent intent = new Intent();
            intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.wc.ruijie15.LZJaguarXJLFrontAirControlAct_SP");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            App.getInstance().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same launch pattern as openFrontAirControl, triggered by bit 6 of byte 8 in a 0x27 frame.
     */
    public final void openSeatSettings() {
        try {
            Intent intent = new Intent();
            intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.lz.jaguar.JaguarCarSeatSet");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            App.getInstance().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Minimum frame length, counted from the command byte, that each parseFrame branch needs so
     * its highest index stays inside the frame. For example, 0x27 reads up to start+16, so it
     * needs 17. Unknown commands need only 1 and then match no branch.
     */
    private static int minFrameLength(int command) {
        switch (command) {
            case 0x20:
            case 0x29:
            case 0x3D:
                return 4;
            case 0x30:
                return 2;
            case 0x3B:
                return 11;
            case 0x55:
                return 8;
            case 0x27:
                return 17;
            case 0x35:
            case 0x38:
                return 14;
            case 0x22:
            case 0x23:
                return 6;
            case 0x24:
                return 3;
            case 0x3C:
                return 9;
            default:
                return 1;
        }
    }

    /**
     * Decodes one frame in which data[start] is the command, data[start+1] the payload length, and
     * the payload starts at start+2. onReceive passes the payload length plus two as length.
     * Frames with bad bounds, frames too short for their command, and unknown commands are
     * dropped.
     */
    @Override
    public void parseFrame(byte[] data, int start, int length) {
        if (data == null || start < 0 || length < 1 || start + length > data.length) {
            return;
        }
        int command = data[start + 0] & 0xFF;
        if (length < minFrameLength(command)) {
            return;
        }

        switch (command) {
            case 0x20: {

                // In a key frame, byte 2 is the car's key number and byte 3 is its state.
                int key = data[start + 2] & 0xFF;
                int data3 = data[start + 3];
                currentCommand = key;

                int i;
                // Leaves i at the matching row, or at commandTable.length when the key is unknown;
                // the default branch uses that to skip the press. activeIndex is updated for every
                // known key, including the ones handled by the special cases below.
                for (i = 0; i < commandTable.length; i++) {
                    if (currentCommand == commandTable[i][0]) {

                        if (currentCommand != 0) {
                            activeIndex = i;
                        }

                        break;
                    }
                }
                switch (currentCommand) {
                    // Key 0x17 pressed switches the reverse camera arm. It is turned on when the
                    // car is not reversing and the camera package is not in front, and turned off
                    // when either is true. Any other state does nothing.
                    case 0x17:
                        if ((data3 & 0xFF) == 1) {
                            if (DataMain.sHostBackcar == 0 && !JumpPage.isAppTop("com.valdetra.fourcamera2")) {
                                CanbusUtil.setArmBackCar(1);
                            } else if (DataMain.sHostBackcar == 1 || JumpPage.isAppTop("com.valdetra.fourcamera2")) {
                                CanbusUtil.setArmBackCar(0);
                            }
                        }
                        return;
                    // Keys 9–12 carry a count in byte 3. The mapped code is sent with 0 that many
                    // times and then once with 1, so a count of 3 gives three sends with 0 and one
                    // with 1. A count of 0 still sends the single 1.
                    case 0x09:
                        for (int repeat = 0; repeat < (data3 & 0xFF); repeat++) {
                            CanbusKeys.sendKey(7, 0);
                        }
                        CanbusKeys.sendKey(7, 1);
                        return;
                    case 0x0A:
                        for (int repeat = 0; repeat < (data3 & 0xFF); repeat++) {
                            CanbusKeys.sendKey(8, 0);
                        }
                        CanbusKeys.sendKey(8, 1);
                        return;
                    case 0x0B:
                        for (int repeat = 0; repeat < (data3 & 0xFF); repeat++) {
                            CanbusKeys.sendKey(31, 0);
                        }
                        CanbusKeys.sendKey(31, 1);
                        return;
                    case 0x0C:
                        for (int repeat = 0; repeat < (data3 & 0xFF); repeat++) {
                            CanbusKeys.sendKey(30, 0);
                        }
                        CanbusKeys.sendKey(30, 1);
                        return;
                    default:
                        // State 1 sends the mapped code for this frame's key with 0. State 0 sends
                        // the code of the remembered row with 1 and clears the row, so a release
                        // frame does not need a valid key. Other states are ignored.
                        int state = data3 & 0xFF;

                        if (state == 1) {
                            if (i < commandTable.length) {
                                CanbusKeys.sendKey(commandTable[i][1], 0);
                            }
                            return;
                        }
                        if (state == 0) {
                            if (activeIndex < commandTable.length
                                    && activeIndex != 0xFF) {
                                CanbusKeys.sendKey(commandTable[activeIndex][1], 1);
                            }
                            activeIndex = 0xFF;
                        }

                        return;
                }
            }

            case 0x30:
                // Text runs from byte 2 to the end of the payload and is decoded with the platform
                // default charset.
                CanbusUtil.setDisplayName(new String(data, start + 2, length - 2));
                break;
            case 0x3B:
                // Subfunction 0, 1 or 2 selects parameters 111–113, 114–116 or 117–119. Each one
                // gets a big-endian 16-bit value from bytes 5–6, 7–8 and 9–10, for example 01 2C
                // gives 300. Bytes 3 and 4 are not read, and other subfunctions send nothing.
                int subfun = (data[start + 2]) & 0xFF;
                switch (subfun) {
                    case 1:
                        CanbusUtil.sendParam(114, (data[start + 5] << 8) & 0xFF00 | (data[start + 6]) & 0xFF);
                        CanbusUtil.sendParam(115, (data[start + 7] << 8) & 0xFF00 | (data[start + 8]) & 0xFF);
                        CanbusUtil.sendParam(116, new int[]{(data[start + 9] << 8) & 0xFF00 | (data[start + 10]) & 0xFF});

                        break;
                    case 2:
                        CanbusUtil.sendParam(117, (data[start + 5] << 8) & 0xFF00 | (data[start + 6]) & 0xFF);
                        CanbusUtil.sendParam(118, (data[start + 7] << 8) & 0xFF00 | (data[start + 8]) & 0xFF);
                        CanbusUtil.sendParam(119, new int[]{(data[start + 9] << 8) & 0xFF00 | (data[start + 10]) & 0xFF});

                        break;
                    case 0:
                        CanbusUtil.sendParam(111, (data[start + 5] << 8) & 0xFF00 | (data[start + 6]) & 0xFF);
                        CanbusUtil.sendParam(112, (data[start + 7] << 8) & 0xFF00 | (data[start + 8]) & 0xFF);
                        CanbusUtil.sendParam(113, new int[]{(data[start + 9] << 8) & 0xFF00 | (data[start + 10]) & 0xFF});
                        break;
                }
                break;
            case 0x29:
                // Parameter 189 gets bytes 2 and 3 as an unsigned little-endian value, for example
                // 10 FF gives 0xFF10. The same two bytes also go to the signed steering helper.
                CanbusUtil.sendParam(189, (data[start + 3] << 8) & 0xFF00 | (data[start + 2]) & 0xFF);
                CanbusUtil.sendSteerAngleSigned16(data[start + 2], data[start + 3], false, 0x2A00);
                break;
            case 0x55: {
                // Bytes 2 and 3 feed parameters 27 and 28, swapped when the reverse property is
                // set. A byte of 0x10 becomes -2. Otherwise a 0x50 in byte 4 (for the byte 2
                // value) or in byte 5 (for the byte 3 value) becomes -3, and anything else is sent
                // raw.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {  //反向
                    if ((data[start + 2] & 0xFF) == 0x10) {
                        CanbusUtil.sendParam(28, -2);
                    } else if ((data[start + 4] & 0xFF) == 0x50) {
                        CanbusUtil.sendParam(28, -3);
                    } else {
                        CanbusUtil.sendParam(28, (data[start + 2]) & 0xFF);
                    }

                    if ((data[start + 3] & 0xFF) == 0x10) {
                        CanbusUtil.sendParam(27, -2);
                    } else if ((data[start + 5] & 0xFF) == 0x50) {
                        CanbusUtil.sendParam(27, -3);
                    } else {
                        CanbusUtil.sendParam(27, (data[start + 3]) & 0xFF);
                    }
                } else {                                                                                 //正向
                    if ((data[start + 2] & 0xFF) == 0x10) {
                        CanbusUtil.sendParam(27, -2);
                    } else if ((data[start + 4] & 0xFF) == 0x50) {
                        CanbusUtil.sendParam(27, -3);
                    } else {
                        CanbusUtil.sendParam(27, (data[start + 2]) & 0xFF);
                    }
                    if ((data[start + 3] & 0xFF) == 0x10) {
                        CanbusUtil.sendParam(28, -2);
                    } else if ((data[start + 5] & 0xFF) == 0x50) {
                        CanbusUtil.sendParam(28, -3);
                    } else {
                        CanbusUtil.sendParam(28, (data[start + 3]) & 0xFF);
                    }
                }
                int upper, middle, lower;
                // The high nibble of byte 4 sets three flags sent as 18, 19 and 20; for example 2
                // gives 0, 1, 1. Values outside 1–7 clear all three. A byte 4 of 0x50 therefore
                // also produces the -3 above and the flags 1, 1, 0.
                switch ((data[start + 4] >> 4) & 0x0F) {
                    case 0x01:
                        upper = 0;
                        middle = 1;
                        lower = 0;
                        break;
                    case 0x02:
                        upper = 0;
                        middle = 1;
                        lower = 1;
                        break;
                    case 0x03:
                        upper = 0;
                        middle = 0;
                        lower = 1;
                        break;
                    case 0x04:
                        upper = 1;
                        middle = 0;
                        lower = 1;
                        break;
                    case 0x05:
                        upper = 1;
                        middle = 1;
                        lower = 0;
                        break;
                    case 0x06:
                        upper = 1;
                        middle = 0;
                        lower = 0;
                        break;
                    case 0x07:
                        upper = 1;
                        middle = 1;
                        lower = 1;
                        break;
                    default:
                        upper = 0;
                        middle = 0;
                        lower = 0;
                        break;
                }
                CanbusUtil.sendParam(18, upper);
                CanbusUtil.sendParam(19, middle);
                CanbusUtil.sendParam(20, lower);
                CanbusUtil.sendParam(21, (data[start + 4] >> 0) & 0x0F);

                CanbusUtil.sendParam(29, new int[]{(data[start + 5] >> 0) & 0x0F});
                CanbusUtil.sendParam(30, (data[start + 5] >> 4) & 0x0F);

                // Bits 0, 1, 2, 4, 5, 6 and 7 of byte 6 go to separate parameters, and bit 3 is
                // not read.
                CanbusUtil.sendParam(13, new int[]{(data[start + 6] >> 0) & 0x01});
                CanbusUtil.sendParam(11, (data[start + 6] >> 1) & 0x01);
                CanbusUtil.sendParam(62, (data[start + 6] >> 2) & 0x01);
                CanbusUtil.sendParam(53, (data[start + 6] >> 4) & 0x01);
                CanbusUtil.sendParam(65, (data[start + 6] >> 5) & 0x01);
                CanbusUtil.sendParam(16, (data[start + 6] >> 6) & 0x01);
                CanbusUtil.sendParam(17, (data[start + 6] >> 7) & 0x01);

                CanbusUtil.sendParam(12, (data[start + 7] >> 0) & 0x03);

                break;
            }
            case 0x27:
                // Byte 2 is split into eight single-bit parameters, from bit 7 down to bit 0.
                CanbusUtil.sendParam(10, new int[]{(data[start + 2] >> 7) & 0x01});
                CanbusUtil.sendParam(11, (data[start + 2] >> 6) & 0x01);
                CanbusUtil.sendParam(12, (data[start + 2] >> 5) & 0x01);
                CanbusUtil.sendParam(13, (data[start + 2] >> 4) & 0x01);
                CanbusUtil.sendParam(52, (data[start + 2] >> 3) & 0x01);
                CanbusUtil.sendParam(62, (data[start + 2] >> 2) & 0x01);
                CanbusUtil.sendParam(65, (data[start + 2] >> 1) & 0x01);
                CanbusUtil.sendParam(16, (data[start + 2] >> 0) & 0x01);

                CanbusUtil.sendParam(18, new int[]{(data[start + 3] >> 7) & 0x01});
                CanbusUtil.sendParam(19, (data[start + 3] >> 6) & 0x01);
                CanbusUtil.sendParam(20, (data[start + 3] >> 5) & 0x01);
                CanbusUtil.sendParam(49, (data[start + 3] >> 4) & 0x01);
                CanbusUtil.sendParam(21, (data[start + 3] >> 0) & 0x0F);

                // Bytes 4 and 5, like bytes 13 and 14 below, turn 0 into -2 and 0xFF into -3; any
                // other value is passed on as it is.
                if ((data[start + 4] & 0xFF) == 0) {
                    CanbusUtil.sendParam(27, -2);
                } else if ((data[start + 4] & 0xFF) == 0xFF) {
                    CanbusUtil.sendParam(27, -3);
                } else {
                    CanbusUtil.sendParam(27, (data[start + 4]) & 0xFF);
                }

                if ((data[start + 5] & 0xFF) == 0) {
                    CanbusUtil.sendParam(28, -2);
                } else if ((data[start + 5] & 0xFF) == 0xFF) {
                    CanbusUtil.sendParam(28, -3);
                } else {
                    CanbusUtil.sendParam(28, (data[start + 5]) & 0xFF);
                }

                CanbusUtil.sendParam(73, new int[]{(data[start + 6] >> 4) & 0x0F});
                CanbusUtil.sendParam(74, (data[start + 6] >> 3) & 0x01);
                CanbusUtil.sendParam(66, (data[start + 6] >> 1) & 0x01);

                // With the driver on the right, the two nibbles of byte 7 swap parameters 29 and
                // 30. Bits 2 and 3 of byte 10 and the nibbles of byte 11 follow the same swap.
                if (DataCanbus.sDriverOnRight == 0) {
                    CanbusUtil.sendParam(29, new int[]{(data[start + 7] >> 4) & 0x0F});
                    CanbusUtil.sendParam(30, (data[start + 7] >> 0) & 0x0F);
                } else {
                    CanbusUtil.sendParam(30, new int[]{(data[start + 7] >> 4) & 0x0F});
                    CanbusUtil.sendParam(29, (data[start + 7] >> 0) & 0x0F);
                }

                // These launch an activity on every frame where the bit is set, not only when the
                // bit changes.
                if (((data[start + 8] >> 7) & 0x01) == 1) {
                    openFrontAirControl();
                }
                if (((data[start + 8] >> 6) & 0x01) == 1) {
                    openSeatSettings();
                }
                CanbusUtil.sendParam(53, (data[start + 8] >> 5) & 0x01);
                CanbusUtil.sendParam(17, (data[start + 8] >> 4) & 0x01);
                CanbusUtil.sendParam(34, (data[start + 8] >> 3) & 0x01);
                CanbusUtil.sendParam(185, (data[start + 8] >> 0) & 0x07);

                CanbusUtil.sendParam(186, new int[]{(data[start + 9] >> 0) & 0x07});

                // Byte 16 is read out of order here; its bits 3–5 and 0–2 become 187 and 188.
                CanbusUtil.sendParam(187, new int[]{(data[start + 16] >> 3) & 0x07});
                CanbusUtil.sendParam(188, (data[start + 16] >> 0) & 0x07);

                CanbusUtil.sendParam(22, (data[start + 9] >> 7) & 0x01);
                CanbusUtil.sendParam(23, (data[start + 9] >> 6) & 0x01);
                CanbusUtil.sendParam(24, (data[start + 9] >> 5) & 0x01);
                CanbusUtil.sendParam(50, (data[start + 9] >> 4) & 0x01);

                CanbusUtil.sendParam(122, new int[]{(data[start + 10] >> 7) & 0x01});
                CanbusUtil.sendParam(123, (data[start + 10] >> 6) & 0x01);
                CanbusUtil.sendParam(124, (data[start + 10] >> 5) & 0x01);
                CanbusUtil.sendParam(125, (data[start + 10] >> 4) & 0x01);
                if (DataCanbus.sDriverOnRight == 1) {
                    CanbusUtil.sendParam(126, (data[start + 10] >> 2) & 0x01);
                    CanbusUtil.sendParam(127, (data[start + 10] >> 3) & 0x01);
                } else {
                    CanbusUtil.sendParam(126, (data[start + 10] >> 3) & 0x01);
                    CanbusUtil.sendParam(127, (data[start + 10] >> 2) & 0x01);
                }

                if (DataCanbus.sDriverOnRight == 0) {
                    CanbusUtil.sendParam(128, new int[]{(data[start + 11] >> 4) & 0x0F});
                    CanbusUtil.sendParam(129, (data[start + 11] >> 0) & 0x0F);
                } else {
                    CanbusUtil.sendParam(129, new int[]{(data[start + 11] >> 4) & 0x0F});
                    CanbusUtil.sendParam(128, (data[start + 11] >> 0) & 0x0F);
                }

                CanbusUtil.sendParam(67, new int[]{(data[start + 12] >> 7) & 0x01});
                CanbusUtil.sendParam(131, (data[start + 12] >> 6) & 0x01);
                CanbusUtil.sendParam(132, (data[start + 12] >> 5) & 0x01);
                CanbusUtil.sendParam(133, (data[start + 12] >> 4) & 0x01);
                CanbusUtil.sendParam(134, (data[start + 12] >> 3) & 0x01);
                CanbusUtil.sendParam(135, (data[start + 12] >> 2) & 0x01);
                CanbusUtil.sendParam(136, (data[start + 12] >> 1) & 0x01);
                CanbusUtil.sendParam(142, (data[start + 12] >> 0) & 0x01);

                if ((data[start + 13] & 0xFF) == 0) {
                    CanbusUtil.sendParam(40, -2);
                } else if ((data[start + 13] & 0xFF) == 0xFF) {
                    CanbusUtil.sendParam(40, -3);
                } else {
                    CanbusUtil.sendParam(40, (data[start + 13]) & 0xFF);
                }

                if ((data[start + 14] & 0xFF) == 0) {
                    CanbusUtil.sendParam(41, -2);
                } else if ((data[start + 14] & 0xFF) == 0xFF) {
                    CanbusUtil.sendParam(41, -3);
                } else {
                    CanbusUtil.sendParam(41, (data[start + 14]) & 0xFF);
                }

                CanbusUtil.sendParam(139, new int[]{(data[start + 15] >> 7) & 0x01});
                CanbusUtil.sendParam(140, (data[start + 15] >> 6) & 0x01);
                CanbusUtil.sendParam(141, (data[start + 15] >> 5) & 0x01);
                CanbusUtil.sendParam(143, (data[start + 15] >> 4) & 0x01);
                CanbusUtil.sendParam(42, (data[start + 15] >> 3) & 0x01);
                CanbusUtil.sendParam(44, (data[start + 15] >> 0) & 0x07);
                break;
            case 0x35: {
                CanbusUtil.sendParam(108, data[start + 3] & 0xFF);
                CanbusUtil.sendParam(109, (data[start + 4] << 8) & 0xFF00 | (data[start + 5]) & 0xFF);
                CanbusUtil.sendParam(110, (data[start + 6] << 8) & 0xFF00 | (data[start + 7]) & 0xFF);
                CanbusUtil.sendParam(120, new int[]{(data[start + 13] >> 7) & 0x01});
                CanbusUtil.sendParam(121, (data[start + 13] >> 6) & 0x01);
                // Turn-signal state for the surround camera comes from bits 5 and 4 of byte 2. It
                // is only used when that feature is on and CommandPackets.rec_rightAndLeft_MCU is
                // false. Lefttime, Righttime and LeftRighttime are cleared first; then bit 4 alone
                // puts 20 into Lefttime, bit 5 alone puts it into Righttime, and both bits put it
                // into LeftRighttime.
                if (CanbusUtil.isCamera360Enabled() && !CommandPackets.rec_rightAndLeft_MCU) {
                    int high = (data[start + 2] >> 5) & 0x01;
                    int low = (data[start + 2] >> 4) & 0x01;
                    boolean lowOnly = high == 0 && low == 1;
                    boolean highOnly = high == 1 && low == 0;
                    int both = (high == 1 && low == 1) ? 1 : 0;
                    CommandPackets.Lefttime = 0;
                    CommandPackets.Righttime = 0;
                    CommandPackets.LeftRighttime = 0;
                    if (lowOnly) {
                        CommandPackets.Lefttime = 20;
                    }
                    if (highOnly) {
                        CommandPackets.Righttime = 20;
                    }
                    if (both != 0) {
                        CommandPackets.LeftRighttime = 20;
                    }
                    ModuleMain.getInstance().turnOptions(4096, lowOnly);
                    ModuleMain.getInstance().turnOptions(8192, highOnly);
                    HandlerMain.update(139, both);
                }
                // Outside temperature comes from byte 8. With the temperature property at 1 the
                // value is t*9+600 with bit 28 set, otherwise t*5+600. So t = 100 gives 1100
                // normally, or 1500 with bit 28 set.
                int temperature = data[start + 8] & 0xFF;
                HandlerMain.tempOut(SystemProperties.getInt("persist.fyt.temperature", 0) == 1
                        ? (temperature * 9 + 600) | 0x10000000 : temperature * 5 + 600);
                break;
            }
            case 0x38:
                // Bits of byte 2 map to 99–106 from bit 7 down, and byte 3 is sent whole as 107.
                CanbusUtil.sendParam(99, new int[]{(data[start + 2] >> 7) & 0x01});
                CanbusUtil.sendParam(100, (data[start + 2] >> 6) & 0x01);
                CanbusUtil.sendParam(101, (data[start + 2] >> 5) & 0x01);
                CanbusUtil.sendParam(102, (data[start + 2] >> 4) & 0x01);
                CanbusUtil.sendParam(103, (data[start + 2] >> 3) & 0x01);
                CanbusUtil.sendParam(104, (data[start + 2] >> 2) & 0x01);
                CanbusUtil.sendParam(105, (data[start + 2] >> 1) & 0x01);
                CanbusUtil.sendParam(106, (data[start + 2] >> 0) & 0x01);
                CanbusUtil.sendParam(107, data[start + 3] & 0xFF);

                CanbusUtil.sendParam(144, new int[]{(data[start + 4] >> 7) & 0x01});
                // Bits 6–5 of byte 4 form one two-bit value, and the masks in the following bytes
                // group their bits the same way.
                CanbusUtil.sendParam(145, (data[start + 4] >> 5) & 0x03);
                CanbusUtil.sendParam(146, (data[start + 4] >> 4) & 0x01);
                CanbusUtil.sendParam(147, (data[start + 4] >> 0) & 0x0F);

                CanbusUtil.sendParam(148, new int[]{(data[start + 5] >> 4) & 0x0F});
                CanbusUtil.sendParam(149, (data[start + 5] >> 0) & 0x0F);

                CanbusUtil.sendParam(150, data[start + 6] & 0xFF);
                CanbusUtil.sendParam(151, data[start + 7] & 0xFF);
                CanbusUtil.sendParam(152, data[start + 8] & 0xFF);
                CanbusUtil.sendParam(153, data[start + 9] & 0xFF);

                CanbusUtil.sendParam(154, new int[]{(data[start + 10] >> 6) & 0x03});
                CanbusUtil.sendParam(155, (data[start + 10] >> 5) & 0x01);
                CanbusUtil.sendParam(156, (data[start + 10] >> 4) & 0x01);
                CanbusUtil.sendParam(157, (data[start + 10] >> 0) & 0x0F);

                CanbusUtil.sendParam(158, new int[]{(data[start + 11] >> 6) & 0x03});
                CanbusUtil.sendParam(159, (data[start + 11] >> 4) & 0x03);
                CanbusUtil.sendParam(160, (data[start + 11] >> 3) & 0x01);
                // Bit 3 of byte 11 is sent twice, under 160 and under 1047.
                CanbusUtil.sendParam(1047, (data[start + 11] >> 3) & 0x01);
                CanbusUtil.sendParam(161, (data[start + 11] >> 2) & 0x01);
                CanbusUtil.sendParam(162, (data[start + 11] >> 1) & 0x01);
                CanbusUtil.sendParam(163, (data[start + 11] >> 0) & 0x01);

                CanbusUtil.sendParam(179, new int[]{(data[start + 12] >> 7) & 0x01});
                CanbusUtil.sendParam(180, (data[start + 12] >> 5) & 0x03);
                CanbusUtil.sendParam(181, (data[start + 12] >> 1) & 0x0F);
                CanbusUtil.sendParam(182, (data[start + 12] >> 0) & 0x01);

                CanbusUtil.sendParam(183, new int[]{(data[start + 13] >> 6) & 0x03});
                CanbusUtil.sendParam(184, (data[start + 13] >> 5) & 0x01);
                break;
            case 0x22:
                // Rear radar: bytes 2–5 go through toLevel to the four rear sensors.
                HandlerMain.radarRl(toLevel(data[start + 2] & 0xFF));
                HandlerMain.radarRml(toLevel(data[start + 3] & 0xFF));
                HandlerMain.radarRmr(toLevel(data[start + 4] & 0xFF));
                HandlerMain.radarRr(toLevel(data[start + 5] & 0xFF));
                break;
            case 0x23: {
                // Front radar values are compared with the previous frame's snapshot in
                // CommandPackets before that snapshot is overwritten. If all four are zero,
                // radar(0) is called. If any value changed while the car is not reversing,
                // radar(1) is called, radarnum is set to 4 and the countdown task is scheduled.
                int rearLeft = data[start + 2] & 0xFF;
                int rearMidLeft = data[start + 3] & 0xFF;
                int rearMidRight = data[start + 4] & 0xFF;
                int rearRight = data[start + 5] & 0xFF;
                if (rearLeft == 0 && rearMidLeft == 0 && rearMidRight == 0 && rearRight == 0) {
                    HandlerMain.radar(0);
                } else if ((CommandPackets.RadarFl != rearLeft || CommandPackets.RadarFml != rearMidLeft
                        || CommandPackets.RadarFmr != rearMidRight || CommandPackets.RadarFr != rearRight)
                        && DataMain.sHostBackcar == 0) {
                    HandlerMain.radar(1);
                    CommandPackets.radarnum = 4;
                    CanbusKeys.schedule(CommandPackets.countdownTask);
                }
                // The snapshot has to be updated after the comparison; updated before it, no
                // change would ever be detected.
                CommandPackets.RadarFl = rearLeft;
                CommandPackets.RadarFml = rearMidLeft;
                CommandPackets.RadarFmr = rearMidRight;
                CommandPackets.RadarFr = rearRight;
                HandlerMain.radarFl(toLevel(data[start + 2] & 0xFF));
                HandlerMain.radarFml(toLevel(data[start + 3] & 0xFF));
                HandlerMain.radarFmr(toLevel(data[start + 4] & 0xFF));
                HandlerMain.radarFr(toLevel(data[start + 5] & 0xFF));
                break;
            }
            case 0x24:
                // The driver side decides which of bits 6 and 7 of byte 2 feed parameters 1 and 2.
                // Bits 5, 4, 3 and 2 go to 4, 3, 5 and 0, and bits 0–1 are not read.
                if (DataCanbus.sDriverOnRight == 0) {
                    CanbusUtil.sendParam(1, (data[start + 2] >> 6) & 0x01);
                    CanbusUtil.sendParam(2, (data[start + 2] >> 7) & 0x01);
                } else {
                    CanbusUtil.sendParam(1, (data[start + 2] >> 7) & 0x01);
                    CanbusUtil.sendParam(2, (data[start + 2] >> 6) & 0x01);
                }
                CanbusUtil.sendParam(3, (data[start + 2] >> 4) & 0x01);
                CanbusUtil.sendParam(4, (data[start + 2] >> 5) & 0x01);
                CanbusUtil.sendParam(5, (data[start + 2] >> 3) & 0x01);
                CanbusUtil.sendParam(0, (data[start + 2] >> 2) & 0x01);
                break;
            case 0x3C:
                // Bytes 2–7 are sent whole as 164–169, and the low nibble of byte 8 is sent as
                // 170.
                CanbusUtil.sendParam(164, (data[start + 2]) & 0xFF);
                CanbusUtil.sendParam(165, (data[start + 3]) & 0xFF);
                CanbusUtil.sendParam(166, (data[start + 4]) & 0xFF);
                CanbusUtil.sendParam(167, (data[start + 5]) & 0xFF);
                CanbusUtil.sendParam(168, (data[start + 6]) & 0xFF);
                CanbusUtil.sendParam(169, (data[start + 7]) & 0xFF);
                CanbusUtil.sendParam(170, (data[start + 8]) & 0x0F);
                break;
            case 0x3D:
                // Byte 2 goes whole to 171, and bits 7 down to 2 of byte 3 go to 172–177, the
                // first one as an int array.
                CanbusUtil.sendParam(171, (data[start + 2]) & 0xFF);
                CanbusUtil.sendParam(172, new int[]{(data[start + 3] >> 7) & 0x01});
                CanbusUtil.sendParam(173, (data[start + 3] >> 6) & 0x01);
                CanbusUtil.sendParam(174, (data[start + 3] >> 5) & 0x01);
                CanbusUtil.sendParam(175, (data[start + 3] >> 4) & 0x01);
                CanbusUtil.sendParam(176, (data[start + 3] >> 3) & 0x01);
                CanbusUtil.sendParam(177, (data[start + 3] >> 2) & 0x01);
                break;
        }
    }


}
