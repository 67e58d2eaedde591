/*
 * Takes raw serial bytes in onReceive and joins them across calls in rxBuffer. It cuts out
 * checksummed frames, passes each valid one to parseFrame and answers it with a single 0xFF byte.
 * parseFrame switches on the command byte and turns the payload into parameter updates, radar
 * distances, a steering angle, key events and a display name. onInit registers an ACC-on
 * notification and queues timeSyncTask, which writes the local time to the MCU; onRelease removes
 * both. cmd sends MCU packets on request and register replays cached slot values to a new
 * callback.
 */
package app.canbus;
import module.main.HandlerMain;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.DataCanbus;
import util.ModuleCallbackList;
import app.ObjApp;
import app.ToolkitApp;

import android.text.format.Time;

import util.IReceiver;
import util.Print;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import dev.DataDev;
import dev.ToolkitDev;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.EventMain;
import module.main.DataMain;
import util.log.LogType;

/**
 * Receive state lives in instance fields and persists across onReceive calls, which is how a frame
 * split over several reads is rejoined.
 */
public class CanbusFrameHandler2 extends BaseModule implements IReceiver {

    /**
     * Code byte of the last key frame (command 6), kept after the frame is handled.
     */
    public int currentCode = 0;
    /**
     * Maps a key code from command-6 frames (first column) to the key number given to
     * CanbusKeys.setKey (second column); the lookup takes the first match, and codes 8 and 19 both
     * yield key 18.
     */
    public int[][] commandTable = new int[][]{{1, 7}, {2, 8}, {3, 2}, {4, 2}, {5, 4}, {6, 3}, {7, 13}, {8, 18}, {9, 30}, {10, 31}, {11, 32}, {12, 33}, {13, 34}, {14, 35}, {15, 29}, {16, 54}, {17, 24}, {18, 5}, {19, 18}, {20, 1}, {21, 6}, {22, 55}};
    /**
     * The capacity 1024 is also written literally in the overflow check of onReceive, so both must
     * change together.
     */
    public final byte[] rxBuffer = new byte[1024];
    /**
     * Count of valid bytes in rxBuffer, always counted from index 0.
     */
    public int rxLength = 0;
    /**
     * Index where the next search for a header byte begins; it returns to 0 after leftover bytes
     * are shifted down.
     */
    public int frameStart = 0;
    /**
     * Nonzero only while a frame is incomplete; it then holds the index of that frame's checksum
     * byte, measured from the header.
     */
    public int frameEnd = 0;
    /**
     * Row of commandTable for the key currently held down; 255 means no press is pending and is
     * restored after each release.
     */
    public int tableIndex = 255;
    /**
     * Sends hour, minute, day of month, the month plus 1 (Time counts months from 0) and the year
     * minus 2000, so each value fits in one byte.
     */
    public Runnable timeSyncTask = new Runnable() {
        @Override
        public void run() {
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();
            ToolkitDev.writeMcu(227, 131, 5, (byte) t.hour, (byte) t.minute, (byte) t.monthDay, (byte) (t.month + 1), (byte) (t.year - 2000));
        }
    };

    /**
     * Pairs with onRelease: the ACC-on notify and the queued timeSyncTask added here are removed
     * there, so both sides must stay in step.
     */
    @Override
    public void onInit() {
        EventMain.NE_ACC_ON.addNotify(CommandPackets.repeatStartTask, 1);
        this.settings.packages = new String[]{"com.valdetra.canbus"};
        this.settings.enableFlag = 1;
        this.settings.modeFlag = 0;
        this.settings.activeFlag = 1;
        this.settings.displayFlag = 0;
        CanbusFactory.addToQueueJ(this.timeSyncTask);
    }

    /**
     * Module 0 and module 2 send two values from data, and module 1 sends five, each through
     * ToolkitDev.writeMcu; data must hold that many elements or the access throws, and other
     * modules are ignored.
     */
    @Override
    public void cmd(int module, int[] data, float[] ignored, String[] empty) {
        switch (module) {
            case 0:
                ToolkitDev.writeMcu(227, 133, 2, data[0], data[1]);
                return;
            case 1:
                ToolkitDev.writeMcu(227, 130, 5, data[0], data[1], data[2], data[3], data[4]);
                return;
            case 2:
                ToolkitDev.writeMcu(227, 49, 2, data[0], data[1]);
                return;
            default:
                return;
        }
    }

    /**
     * buffer[index] is the command, buffer[index+1] the payload length, and the payload starts at
     * index+2 (pos); length is not checked, so each case assumes the payload reaches the offsets
     * it reads.
     */
    @Override
    public void parseFrame(byte[] buffer, int index, int length) {
        boolean negative;
        int posA;
        int posB;
        int valueA;
        int valueB;
        int result;
        int i;
        int pos = index + 2;
        // Java bytes are signed, so the command bytes 0xA1 and 0xA2 appear as -95 and -94 below.
        int command = buffer[index];
        switch (command) {
            case -95:
                CanbusFactory.sendParam(20, buffer[pos] & 255);
                pos = index + 3;
                CanbusFactory.sendParam(21, buffer[pos] & 255);
                pos = index + 4;
                CanbusFactory.sendParam(22, buffer[pos] & 255);
                CanbusFactory.sendParam(24, buffer[index + 9] & 255);
                int[] iArr = new int[1];
                pos = index + 10;
                // Single flags are taken as (b >> n) & 1; sign extension never reaches bit 0, so
                // no mask with 255 is needed first.
                iArr[0] = (buffer[pos] >> 1) & 1;
                CanbusFactory.sendParam(25, iArr);
                CanbusFactory.sendParam(26, (buffer[pos] >> 2) & 1);
                CanbusFactory.sendParam(27, (buffer[pos] >> 0) & 1);
                break;
            case -94:
                iArr = new int[1];
                iArr[0] = (buffer[pos] >> 5) & 1;
                CanbusFactory.sendParam(33, iArr);
                CanbusFactory.sendParam(32, (buffer[pos] >> 4) & 1);
                CanbusFactory.sendParam(31, (buffer[pos] >> 3) & 1);
                CanbusFactory.sendParam(30, (buffer[pos] >> 2) & 1);
                CanbusFactory.sendParam(29, (buffer[pos] >> 1) & 1);
                CanbusFactory.sendParam(28, (buffer[pos] >> 0) & 1);
                break;
            case 3:
                // Joins two big-endian bytes into 16 bits, treats bit 15 as the sign and scales by
                // 5 around 1000: 0x00 0x0A gives 10 and then 1050, and 0xFF 0xF6 gives 65526,
                // negated to 10, then 1000 - 50 = 950.
                result = (((buffer[pos] << 8) & 65280) | (buffer[index + 3] & 255) & 65535);
                negative = (32768 & result) != 0;
                if (negative) {
                    result = 65536 - result;
                }
                if (negative) {
                    result = 1000 - (result * 5);
                } else {
                    result = (result * 5) + 1000;
                }
                HandlerMain.tempOut2(result);
                // Params 8, 9 and 10 are unsigned 16-bit big-endian values from payload bytes 2-3,
                // 4-5 and 6-7.
                CanbusFactory.sendParam(8, (((buffer[index + 4] << 8) & 65280) | (buffer[index + 5] & 255) & 65535));
                CanbusFactory.sendParam(9, (((buffer[index + 6] << 8) & 65280) | (buffer[index + 7] & 255) & 65535));
                iArr = new int[1];
                iArr[0] = (((buffer[index + 8] << 8) & 65280) | (buffer[index + 9] & 255) & 65535);
                CanbusFactory.sendParam(10, iArr);
                break;
            case 4:
                CanbusFactory.sendParam(11, buffer[pos] & 255);
                pos = index + 3;
                CanbusFactory.sendParam(12, buffer[pos] & 255);
                pos = index + 4;
                CanbusFactory.sendParam(13, buffer[pos] & 255);
                pos = index + 5;
                CanbusFactory.sendParam(14, buffer[pos] & 255);
                pos = index + 6;
                CanbusFactory.sendParam(15, buffer[pos] & 255);
                break;
            case 6:
                // Payload byte 0 is the key code and byte 1 the action, and command is reused to
                // hold the action.
                pos = index + 3;
                command = buffer[pos];
                this.currentCode = buffer[pos - 1] & 255;
                // On no match, i ends at commandTable.length and tableIndex keeps its previous
                // row.
                for (i = 0; i < this.commandTable.length; i++) {
                    if (this.currentCode == this.commandTable[i][0]) {
                        if (this.currentCode != 0) {
                            this.tableIndex = i;
                        }
                        break;
                    }
                }
                // Codes other than 9 and 10 are press and release: action 1 sends the mapped key
                // with 0, action 0 sends the stored row's key with 1, and any other action does
                // nothing.
                if (this.currentCode != 9) {
                    if (this.currentCode != 10) {
                        if ((command & 255) == 1) {
                            if (i < this.commandTable.length) {
                                CanbusKeys.setKey(this.commandTable[i][1], 0);
                            }
                            return;
                        } else if ((command & 255) == 0) {
                            // The release uses the row in tableIndex, which the lookup above also
                            // updates for any matched code, and then resets it to 255 so a second
                            // release sends nothing.
                            if (this.tableIndex < this.commandTable.length) {
                                pos = this.tableIndex;
                                if (pos != 255) {
                                    CanbusKeys.setKey(this.commandTable[pos][1], 1);
                                }
                            }
                            this.tableIndex = 255;
                            return;
                        } else {
                            return;
                        }
                    }
                    for (i = 0; i < (command & 255); i++) {
                        CanbusKeys.setKey(31, 0);
                    }
                    CanbusKeys.setKey(31, 1);
                    return;
                }
                // For code 9, and for code 10 just above with key 31, the action byte is a repeat
                // count: a count of 3 makes three setKey(30, 0) calls and then one setKey(30, 1).
                for (i = 0; i < (command & 255); i++) {
                    CanbusKeys.setKey(30, 0);
                }
                CanbusKeys.setKey(30, 1);
                break;
            case 7:
                iArr = new int[1];
                // Params 16 and 17 are the high and low nibble of payload byte 0, and param 18 is
                // bit 0 of byte 1.
                iArr[0] = (buffer[pos] >> 4) & 15;
                CanbusFactory.sendParam(16, iArr);
                CanbusFactory.sendParam(17, (buffer[pos] >> 0) & 15);
                CanbusFactory.sendParam(18, (buffer[index + 3] >> 0) & 1);
                break;
            case 8:
                command = buffer[pos];
                // reverseFlag swaps which of bits 7 and 6 feeds params 1 and 2, while params 3-5
                // always come from bits 5-3.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (command >> 7) & 1);
                    CanbusFactory.sendParam(2, (command >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(1, (command >> 6) & 1);
                    CanbusFactory.sendParam(2, (command >> 7) & 1);
                }
                CanbusFactory.sendParam(3, (command >> 5) & 1);
                CanbusFactory.sendParam(4, (command >> 4) & 1);
                CanbusFactory.sendParam(5, (command >> 3) & 1);
                break;
            case 28:
                // Distances are inverted as (10 - raw) & 255: raw 3 gives 7, raw 0 gives 10, and
                // raw 11 wraps to 255.
                HandlerMain.radarRl((10 - buffer[pos]) & 255);
                pos = index + 3;
                HandlerMain.radarRml((10 - buffer[pos]) & 255);
                pos = index + 4;
                HandlerMain.radarRmr((10 - buffer[pos]) & 255);
                pos = index + 5;
                HandlerMain.radarRr((10 - buffer[pos]) & 255);
                posA = index + 6;
                posB = index + 7;
                valueA = buffer[posA] & 255;
                valueB = buffer[posB] & 255;
                posA = index + 8;
                int levelC = buffer[posA] & 255;
                posB = index + 9;
                result = buffer[posB] & 255;
                // All four front bytes at zero switch the radar off. Otherwise, a change from the
                // stored front readings while sourceMode is 0 switches it on, sets radarnum to 4
                // and adds countdownTask to the one-second tick, so identical repeated frames do
                // not restart it.
                if (valueA == 0 && valueB == 0 && levelC == 0 && result == 0) {
                    HandlerMain.radar(0);
                } else {
                    if (CommandPackets.RadarFl != valueA || CommandPackets.RadarFml != valueB || CommandPackets.RadarFmr != levelC || CommandPackets.RadarFr != result) {
                        if (DataMain.sourceMode == 0) {
                            HandlerMain.radar(1);
                            CommandPackets.radarnum = 4;
                            HandlerAnalysis.add1STick(CommandPackets.countdownTask);
                        }
                    }
                }
                // Stored even when the radar was switched off, so the next nonzero frame is
                // compared against these values.
                CommandPackets.RadarFl = valueA;
                CommandPackets.RadarFml = valueB;
                CommandPackets.RadarFmr = levelC;
                CommandPackets.RadarFr = result;
                // Front distances use the same 10 - raw inversion as the rear ones.
                HandlerMain.radarFl((10 - buffer[index + 6]) & 255);
                pos = index + 7;
                HandlerMain.radarFml((10 - buffer[pos]) & 255);
                pos = index + 8;
                HandlerMain.radarFmr((10 - buffer[pos]) & 255);
                pos = index + 9;
                HandlerMain.radarFr((10 - buffer[pos]) & 255);
                break;
            case 36:
                // Payload byte 0 at 128 or above takes the delta path and below 128 the raw path;
                // both receive the same signed byte.
                i = buffer[pos] & 255;
                if (i >= 128) {
                    CanbusFactory.sendSteerAngleDelta(buffer[index + 2], 0, 128, true, 50);
                    return;
                } else {
                    CanbusFactory.sendSteerAngleRaw(buffer[index + 2], 0, 0, 50);
                    return;
                }
            case 125:
                // Subtype 1 only: bits 3 and 4 of the next byte go to applyLightStates, and the
                // whole byte is forwarded to DataCanbus.MCLS under code 1049 with 11 as the first
                // value.
                if ((buffer[pos] & 255) == 1) {
                    i = (buffer[index + 3] >> 3) & 1;
                    posA = (buffer[index + 3] >> 4) & 1;
                    CommandPackets.applyLightStates(i, posA, 0);
                    ModuleCallbackList.update(DataCanbus.MCLS, 1049, new int[]{11, buffer[index + 3] & 255}, null, null);
                    break;
                }
                break;
            case 113:
                byte firstByte = buffer[pos];
                byte secondByte = buffer[index + 3];
                // index moves past the two leading bytes, so the digits come from payload bytes
                // 2-4 and the three-character text from payload bytes 6-8.
                index += 4;
                // Each byte is split into tens and units, so after the literal "20" a byte of 12
                // adds "12" and a byte of 3 adds "03".
                valueA = buffer[index] / 10;
                valueB = buffer[index] % 10;
                posA = buffer[index + 1] / 10;
                posB = buffer[index + 1] % 10;
                levelC = buffer[index + 2] / 10;
                result = buffer[index + 2] % 10;
                // The trailing text is decoded with String's default charset.
                CanbusFactory.setDisplayName("" + firstByte + "_" + secondByte + "_20" + valueA + valueB + posA + posB + levelC + result + "V" + new String(buffer, index + 4, 3));
                break;
        }
    }

    @Override
    public void onRelease() {
        // Undoes the registrations from onInit and also drops CommandPackets.repeatTask from the
        // one-second tick.
        EventMain.NE_ACC_ON.removeNotify(CommandPackets.repeatStartTask);
        HandlerAnalysis.remove1STick(CommandPackets.repeatTask);
        CanbusFactory.removeFromQueueJ(this.timeSyncTask);
    }

    @Override
    public void onReceive(byte[] data) {
        // Every non-null read is logged as hex before its length is checked.
        if (data != null) {
            ObjApp.getMsgView().log(LogType.CANBUS, "OBD Rcv--> " + Print.hex(data, 0, data.length));
        }
        // Null or empty reads back off briefly and leave all buffer state untouched.
        if (data == null || data.length <= 0) {
            ToolkitApp.threadSleep(100L);
            return;
        }
        int offset = 0;
        int count = data.length;
        // A read longer than rxBuffer keeps only its last 1024 bytes: for 1500 bytes, offset is
        // 476 and count is 1024.
        if (count > this.rxBuffer.length) {
            offset = count - this.rxBuffer.length;
            count = this.rxBuffer.length;
        }
        // If the new bytes would not fit after the held ones, everything buffered, including a
        // pending partial frame, is dropped rather than compacted.
        if (this.rxLength + count > 1024) {
            this.rxLength = 0;
            this.frameStart = 0;
            this.frameEnd = 0;
        }
        System.arraycopy(data, offset, this.rxBuffer, this.rxLength, count);
        this.rxLength += count;
        // A frame left incomplete by the previous call starts at index 0
        if (this.frameEnd != 0) {
            // The checksum byte has not arrived yet, so wait for more data without scanning.
            if (this.frameEnd >= this.rxLength) {
                return;
            }
            // The checksum adds the command, length and payload bytes (indices 1 to frameEnd-1),
            // and its complement must equal the byte at frameEnd: command 0x03, length 0x01 and
            // payload 0x05 sum to 0x09, so 0xF6 is expected.
            byte checksum = this.rxBuffer[1];
            for (int i = 2; i < this.frameEnd; i++) {
                checksum = (byte) (checksum + this.rxBuffer[i]);
            }
            if (((byte) (checksum ^ 255)) == this.rxBuffer[this.frameEnd]) {
                // A valid frame resumes scanning after its checksum byte; a bad one resumes at 1,
                // skipping only its header.
                parseFrame(this.rxBuffer, 1, this.frameEnd - 1);
                DataDev.SERIAL_CANBUS.write(new byte[]{(byte) -1});
                this.frameStart = this.frameEnd + 1;
            } else {
                this.frameStart = 1;
            }
            this.frameEnd = 0;
        }
        // Frame layout: 0x2E, command, payload length, payload, inverted sum of command, length and payload
        int scanLimit = this.rxLength - 2;
        int start;
        // The loop stops while start+2, the length byte, is still inside the data, so a header too
        // near the end waits for the next call.
        while (true) {
            start = this.frameStart;
            if (start >= scanLimit) {
                break;
            }
            if (this.rxBuffer[start] == (byte) 46) {
                // The checksum position is header + 3 + length: a header at 10 with length 2 puts
                // the payload at 13-14 and the checksum at 15.
                this.frameEnd = (this.rxBuffer[start + 2] & 255) + (start + 3);
                if (this.frameEnd >= this.rxLength) {
                    // frameEnd is stored relative to the header and scanning stops; the shift
                    // below moves the header to index 0, so the stored offset stays valid.
                    this.frameEnd -= start;
                    break;
                }
                byte checksum = this.rxBuffer[start + 1];
                for (int pos = start + 2; pos < this.frameEnd; pos++) {
                    checksum = (byte) (checksum + this.rxBuffer[pos]);
                }
                if (((byte) (checksum ^ 255)) == this.rxBuffer[this.frameEnd]) {
                    parseFrame(this.rxBuffer, start + 1, this.frameEnd - start - 1);
                    DataDev.SERIAL_CANBUS.write(new byte[]{(byte) -1});
                    // frameStart lands on the checksum byte, and the increment below moves past
                    // it.
                    this.frameStart = this.frameEnd;
                } else {
                    this.frameStart++;
                }
                this.frameEnd = 0;
            }
            this.frameStart++;
        }
        // Bytes before start are consumed (parsed frames or skipped bytes), and the rest moves to
        // the front so rxBuffer always begins with unprocessed data.
        if (start != 0) {
            this.rxLength -= start;
            if (this.rxLength != 0) {
                System.arraycopy(this.rxBuffer, start, this.rxBuffer, 0, this.rxLength);
            }
            this.frameStart = 0;
        }
    }

    @Override
    public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) {
        // No values are served here, and every code returns null.
        return null;
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Only codes 0-33 are replayed, each sending its cached CanBusState.slotValues entry to
        // the new callback; other codes are ignored.
        if (updateCode >= 0 && updateCode < 34) {
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }
}
