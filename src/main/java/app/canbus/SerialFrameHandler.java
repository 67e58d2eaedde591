/*
 * Exchanges framed packets over a direct CAN write path: each frame is a 0xFF 0xAA header, a type,
 * a length, the payload and a checksum byte. sendFrame fills in the checksum before writing, and
 * onReceive reassembles incoming chunks into the same layout and hands valid frames to parseFrame.
 * parseFrame turns frame types 16, 17 and 23 into numbered parameters and keeps the decoded bytes
 * in fields. clockTask, queued by onInit, writes the local time to the MCU when the minute or the
 * clock format changes, and sends a time frame on every run. onInit also swaps in a settings
 * listener that sets DataMain.sBspAirKey for keyTask; onRelease restores the saved listener and
 * dequeues clockTask.
 */
package app.canbus;

import dev.ToolkitDev;
import android.content.ComponentName;
import android.content.Intent;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import bsp.EventBsp;
import bsp.DataBspKey;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.DataMain;
import util.JumpPage;
import util.IReceiver;
import util.Print;
import util.ModuleCallbackList;
import util.IEventHandler;

public class SerialFrameHandler extends BaseModule implements IReceiver {

    /**
     * Holds the listener that was installed before onInit, so onRelease can put it back.
     */
    public IEventHandler savedListener;
    /**
     * Bytes from the most recent parsed frame; they keep their values after parseFrame returns.
     */
    public byte flags1;
    public byte flags2;
    public byte flags3;
    public byte valueHigh;
    public byte valueLow;
    public byte value2High;
    public byte value2Low;
    /**
     * Level and three mode flags derived from type-23 frames.
     */
    public int level;
    public int modeA;
    public int modeB;
    public int modeC;
    public int[] order;
    public int lastIndex;
    public Runnable keyTask;
    public Runnable clockTask;
    /**
     * Last coordinates sent by cmd method 1.
     */
    public int touchX;
    public int touchY;
    /**
     * Minute count and 12/24-hour flag of the last MCU clock write; the constructor sets both to
     * -1, so the first run always writes.
     */
    public long lastMinute;
    public int lastFormat24h;

    public SerialFrameHandler() {
        order = new int[]{2, 3, 4, 5, 1, 6, 7, 0};
        lastIndex = 7;
        // Runs on NE_AIR_HJ_EVENT notifications and opens the activity only when sBspAirKey holds
        // 230, the value the listener installed in onInit stores.
        keyTask = new Runnable() {
            @Override
            public void run() {
                Print.screenMsg("sBspAirKey:" + DataMain.sBspAirKey);
                if (DataMain.sBspAirKey == 230) {
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName("com.valdetra.canbus", "com.valdetra.canbus.g10f.ActivityG10Light"));
                    JumpPage.activityByIntent(intent);
                }
            }
        };
        clockTask = new Runnable() {
            // One Time instance is reused across runs and refreshed at the start of each run.
            Time time = new Time();
            byte seq = 1;

            @Override
            public void run() {
                time.setToNow();
                
                // Whole minutes since the epoch, so the comparison below changes once per minute.
                long currentMinute = time.toMillis(false) / 60000;

                // Used only to detect a format switch; the flag is not part of either message.
                int is24Hour = DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;

                Time t = this.time;
                // Holds the year minus 2000 in a byte for the MCU write; the frame below carries
                // the full year instead.
                byte year_1900 = (byte) (t.year - 2000);
                byte month = (byte) (t.month + 1);
                byte date = (byte) t.monthDay;
                byte hour = (byte) t.hour;
                byte minute = (byte) t.minute;
                byte second = (byte) t.second;

                // Only resend the MCU clock when the minute or the 12/24h format changes
                if (lastMinute != currentMinute || lastFormat24h != is24Hour) {

                    lastMinute = currentMinute;
                    lastFormat24h = is24Hour;

                    ToolkitDev.writeMcu(227, 7, 33, year_1900, month, date, hour, minute, second);
                }

                // Frame layout: header, type 3, length 7, big-endian year, month, day, hour,
                // minute, second, then a checksum slot left 0 for sendFrame.
                byte[] packet = new byte[12];
                packet[0] = -1;
                packet[1] = -86;
                packet[2] = 3;
                packet[3] = 7;
                packet[4] = (byte) ((time.year >> 8) & 255);
                packet[5] = (byte) (time.year & 255);
                packet[6] = month;
                packet[7] = date;
                packet[8] = hour;
                packet[9] = minute;
                packet[10] = second;

                SerialFrameHandler.sendFrame(packet);
            }
        };
        lastMinute = -1;
        lastFormat24h = -1;
        ModuleConfig moduleConfig = this.settings;
        moduleConfig.packages = new String[]{"com.valdetra.canbus"};
        moduleConfig.hidden = 1;
        moduleConfig.priority = 1;
        // Key codes declared for this module in its settings.
        moduleConfig.keys = new int[]{33, 34, 36, 38, 39, 41};
    }

    /**
     * Writes the checksum into the last byte and sends the frame; arrays of 2 bytes or fewer are
     * dropped.
     */
    public static void sendFrame(byte[] data) {
        if (data == null || data.length <= 2) {
            return;
        }
        // The last byte receives the sum of all bytes from index 2 on
        int checksumIndex = data.length - 1;
        // The sum wraps at 8 bits; the loop also adds the checksum byte itself, so callers leave
        // it 0. Key frame {-1, -86, 2, 1, 5, 0} gets 2 + 1 + 5 = 8.
        byte checksum = data[2];
        for (int i = 3; i <= checksumIndex; i++) {
            checksum = (byte) (checksum + data[i]);
        }

        data[checksumIndex] = (byte) (checksum & 255);
        ToolkitDev.writeCanbusDirect(data);
    }

    @Override
    public void onInit() {
        CanbusFactory.addToQueueJ(this.clockTask);
        ToolkitDev.writeMcu(227, 24, 0);
        // The previous listener is saved before it is replaced, so onRelease can restore it.
        this.savedListener = DataBspKey.settingsListener;
        DataBspKey.settingsListener = new IEventHandler() {
            @Override
            public boolean onHandle(int method, int[] intArray, float[] floatArray, String[] strArray, Object obj) {

                // Every method reports itself handled, but only method 1 stores 230 and clears the
                // event.
                if (method != 1) {
                    return true;
                }

                DataMain.sBspAirKey = 230;
                EventBsp.NE_AIR_HJ_EVENT.clear();
                return true;
            }
        };
        // keyTask checks the value that method 1 stores.
        EventBsp.NE_AIR_HJ_EVENT.addNotify(this.keyTask, 0);
    }

    @Override
    public void cmd(int method, int[] intArray, float[] floatArray, String[] strArray) {

        switch (method) {
            case 0:
                // Method 0 writes two ints to the MCU after 227, 3, 32; shorter arrays are
                // ignored.
                if (hasValues(intArray, 2)) {
                    Print.screenMsg("设置命令：" + intArray[0] + " value:" + intArray[1]);
                    ToolkitDev.writeMcu(227, 3, 32, intArray[0], intArray[1]);
                }

                break;
            case 1:
                // intArray[0] is not read; X and Y come from intArray[1] and intArray[2].
                if (hasValues(intArray, 3)) {
                    this.touchX = intArray[1];
                    this.touchY = intArray[2];

                    Print.screenMsg("发送坐标 X：" + this.touchX + ", Y:" + this.touchY);

                    byte[] packet = new byte[9];
                    packet[0] = -1;
                    packet[1] = -86;
                    packet[2] = 1;
                    packet[3] = 4;
                    // Coordinates are big-endian: X 300 becomes 0x01, 0x2C.
                    packet[4] = (byte) ((this.touchX >> 8) & 255);
                    packet[5] = (byte) (this.touchX & 255);
                    packet[6] = (byte) ((this.touchY >> 8) & 255);
                    packet[7] = (byte) (this.touchY & 255);
                    packet[8] = 0;

                    sendFrame(packet);
                }
                break;
            case 2:
                if (hasValues(intArray, 1)) {
                    Print.screenMsg("发送按键" + intArray[0]);

                    // Type 2 frame with one payload byte, the key code truncated to a byte.
                    byte[] packet = new byte[]{-1, -86, 2, 1, (byte) intArray[0], 0};
                    sendFrame(packet);
                }
                break;
            case 4:
                if (hasValues(intArray, 1)) {
                    // Type 4 frame with the same layout.
                    byte[] packet = new byte[]{-1, -86, 4, 1, (byte) intArray[0], 0};
                    sendFrame(packet);
                }
                break;

        }

    }

    public final boolean hasValues(int[] intArray, int length) {

        if (intArray != null && intArray.length >= length) {
            return true;
        }
        return false;
    }

    private static boolean hasByte(byte[] data, int index) {
        return data != null && index >= 0 && index < data.length;
    }

    @Override
    public void parseFrame(byte[] data, int start, int length) {

        // start points at the frame's type byte, so start+1 is its length byte.
        if (!hasByte(data, start)) {
            return;
        }

        switch (data[start]) {
            case 16:
                if (!hasByte(data, start + 7)) {
                    break;
                }
                // Type 16: flag bits 0 to 2 and 4 to 6 go to parameters 30 to 35, and two
                // big-endian 16-bit values go to 36 and 37.
                this.flags3 = data[start + 3];
                this.valueHigh = data[start + 4];
                this.valueLow = data[start + 5];
                this.value2High = data[start + 6];
                this.value2Low = data[start + 7];

                CanbusFactory.sendParam(30, this.flags3 & 1);
                CanbusFactory.sendParam(31, (this.flags3 >> 1) & 1);
                CanbusFactory.sendParam(32, (this.flags3 >> 2) & 1);

                CanbusFactory.sendParam(33, (this.flags3 >> 4) & 1);
                CanbusFactory.sendParam(34, (this.flags3 >> 5) & 1);
                CanbusFactory.sendParam(35, (this.flags3 >> 6) & 1);
                CanbusFactory.sendParam(36, ((this.valueHigh << 8) & 65280) | (this.valueLow & 255));
                CanbusFactory.sendParam(37, ((this.value2High << 8) & 65280) | (this.value2Low & 255));
                break;
            case 17:
                if (!hasByte(data, start + 5)) {
                    break;
                }
                // Type 17: flags1 bits 2 to 5 feed 5, 1, 2 and 40; flags2 bits 0 to 5 feed 41 to
                // 45 and 47; bytes 4–5 form a big-endian value for 46.
                this.flags1 = data[start + 1];
                this.flags2 = data[start + 2];
                this.flags3 = data[start + 3];
                this.valueHigh = data[start + 4];
                this.valueLow = data[start + 5];

                CanbusFactory.sendParam(5, (this.flags1 >> 2) & 1);
                CanbusFactory.sendParam(1, (this.flags1 >> 3) & 1);
                CanbusFactory.sendParam(2, (this.flags1 >> 4) & 1);
                CanbusFactory.sendParam(40, (this.flags1 >> 5) & 1);
                CanbusFactory.sendParam(41, this.flags2 & 1);
                CanbusFactory.sendParam(42, (this.flags2 >> 1) & 1);
                CanbusFactory.sendParam(43, (this.flags2 >> 2) & 1);
                CanbusFactory.sendParam(44, (this.flags2 >> 3) & 1);
                CanbusFactory.sendParam(45, (this.flags2 >> 4) & 1);
                CanbusFactory.sendParam(47, (this.flags2 >> 5) & 1);
                CanbusFactory.sendParam(46, ((this.valueHigh << 8) & 65280) | (this.valueLow & 255));
                break;
            case 23:
                if (!hasByte(data, start + 3)) {
                    break;
                }
                this.flags1 = data[start + 1];
                this.flags2 = data[start + 2];
                this.flags3 = data[start + 3];
                CanbusFactory.sendParam(11, this.flags1 & 1);
                CanbusFactory.sendParam(20, (this.flags1 >> 3) & 1);
                // Bit 3 of flags1 feeds both parameter 20 and parameter 13.
                CanbusFactory.sendParam(13, (this.flags1 >> 3) & 1);
                CanbusFactory.sendParam(12, (this.flags1 >> 5) & 1);
                CanbusFactory.sendParam(22, (this.flags1 >> 6) & 1);
                // The low three bits of flags2 give a level from 0 to 7 for parameter 18.
                this.level = this.flags2 & 7;

                if (this.level < 0) {
                    this.level = 0;
                } else if (this.level > 7) {
                    this.level = 7;
                }

                CanbusFactory.sendParam(18, this.level);
                this.modeA = 0;
                this.modeB = 0;
                this.modeC = 0;

                // Bits 3 to 5 of flags2 set the three mode flags: 0 gives B; 1 gives B and C; 2
                // gives C; 3 gives A and C; 4 to 7 leave all three at 0. The raw field goes to
                // parameter 17.
                switch ((this.flags2 >> 3) & 7) {
                    case 0:
                        this.modeB = 1;
                        break;
                    case 1:
                        this.modeB = 1;
                        this.modeC = 1;
                        break;
                    case 2:
                        this.modeC = 1;
                        break;
                    case 3:

                        this.modeA = 1;
                        this.modeC = 1;
                        break;
                }

                CanbusFactory.sendParam(17, (this.flags2 >> 3) & 7);
                CanbusFactory.sendParam(14, this.modeA);
                CanbusFactory.sendParam(15, this.modeB);
                CanbusFactory.sendParam(16, this.modeC);
                // The low five bits of flags3.
                CanbusFactory.sendParam(19, this.flags3 & 31);

                break;
            default:
                break;
        }
    }

    @Override
    public void onRelease() {
        // Dequeues clockTask and reinstates the listener saved in onInit.
        CanbusFactory.removeFromQueueJ(clockTask);
        DataBspKey.settingsListener = this.savedListener;

    }
    /**
     * Index where the next header scan starts in buffer.
     */
    public int readOffset;
    /**
     * Number of bytes currently held in buffer.
     */
    public int bufferLength;
    /**
     * Checksum index of a frame that began in buffer but had not fully arrived; 0 when there is
     * none.
     */
    public int pendingLength;
    public final byte[] buffer = new byte[1024];

    @Override
    public void onReceive(byte[] bytes) {

        if (bytes == null || bytes.length <= 0) {
            return;
        }

        // A chunk that would overflow the 1024-byte buffer first discards all buffered bytes and
        // any pending frame.
        if (bufferLength + bytes.length > buffer.length) {
            bufferLength = 0;
            readOffset = 0;
            pendingLength = 0;
        }

        System.arraycopy(bytes, 0, buffer, bufferLength, bytes.length);
        bufferLength += bytes.length;

        // A frame cut off by the previous chunk is checked once enough bytes have arrived
        if (pendingLength != 0) {
            // Still incomplete: return without scanning; the partial frame begins at index 0 after
            // the earlier shift.
            if (pendingLength >= bufferLength) {
                return;
            }

            // The frame is valid when its checksum byte equals the 8-bit sum of type, length and
            // payload, minus one. A match resumes the scan after the checksum byte; a mismatch
            // resumes it just past the header.
            byte checksum = buffer[2];
            for (int i = 3; i < pendingLength; i++) {
                checksum = (byte) (checksum + buffer[i]);
            }
            byte inv = (byte) ((checksum - 1) & 255);

            if (inv == buffer[pendingLength]) {
                parseFrame(buffer, 2, buffer[2]);
                readOffset = pendingLength + 1;
            } else {
                readOffset = 2;
            }

            pendingLength = 0;
        }

        // Scan for the 0xFF 0xAA frame header
        int i = readOffset;
        // Stops three bytes short of the end so that indices i+1 to i+3 stay inside the buffered
        // data.
        while (i < bufferLength - 3) {
            if (buffer[i] == (byte) -1 && buffer[i + 1] == (byte) -86) {
                if (pendingLength > 512) {
                    pendingLength = 0;
                } else {
                    // Index of the checksum byte: header at i, type at i+2, length at i+3, then
                    // the payload; a length of 1 at i = 0 gives 5.
                    pendingLength = i + 4 + (buffer[i + 3] & 255);
                    if (pendingLength >= bufferLength) {
                        // Stored relative to the header, which the shift below moves to index 0,
                        // so the next call can test it directly.
                        pendingLength -= i;
                        break;
                    }

                    // A complete frame whose checksum matches is parsed from its type byte, and the
                    // scan resumes past its checksum byte.
                    byte sum = buffer[i + 2];
                    // Example: FF AA 02 01 05 07 sums to 2 + 1 + 5 = 8, and minus one gives 7,
                    // which matches the last byte, so type 2 is parsed and i jumps to 5. On a
                    // mismatch, i moves on by just one byte from the header.
                    for (int k = i + 3; k < pendingLength; k++) {
                        sum = (byte) (sum + buffer[k]);
                    }
                    if ((byte) ((sum - 1) & 255) == buffer[pendingLength]) {
                        parseFrame(buffer, i + 2, 3);
                        i = pendingLength;
                    }
                    pendingLength = 0;
                }
            }
            i++;
        }

        // Moves the unconsumed bytes, a partial frame or the last few bytes that may start a
        // header, to the front; with i at 0 nothing moves.
        if (i != 0) {
            int copyLen = bufferLength - i;
            bufferLength = copyLen;
            if (copyLen != 0) {
                System.arraycopy(buffer, i, buffer, 0, copyLen);
            }
            readOffset = 0;
        }
    }

    @Override
    public void register(IModuleCallback request, int mask1, int mask2) {

        // Only slots 0 to 99 are answered.
        if (mask1 >= 0 && mask1 < 100) {
            ModuleCallbackList.update(request, mask1, CanBusState.slotValues[mask1]);
        }
    }

    @Override
    public ModuleObject get(int id, int[] intArray, float[] floatArray, String[] strArray) {
        return null;
    }
}
