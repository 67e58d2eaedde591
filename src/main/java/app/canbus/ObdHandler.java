/*
 * Reassembles checksummed frames from the serial byte stream passed to onBytes, which keeps
 * partial frames in a 1024-byte buffer across calls, and hands each valid frame to parseFrame.
 * parseFrame switches on the frame's type byte and turns the payload into key events, climate zone
 * and position updates, numbered parameters, a display name or light states. sendValues goes the
 * other way, building temperature frames for two zones with the same checksum rule the receiver
 * checks. onInit registers a repeating task that onRelease unregisters.
 */
package app.canbus;

import android.os.SystemProperties;

import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.config.DeviceConfig;
import app.core.LogManager;
import app.core.SystemController;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.state.AirControl;
import app.state.EventBus;
import app.state.SourceState;
import app.util.ByteArrayListener;
import app.util.HexFormatter;
import app.util.ModuleCallbackList;
import protocol.AppState;
import protocol.SerialDeviceSetup;
import util.log.LogType;

public class ObdHandler extends BaseModule implements ByteArrayListener {
    /**
     * Receive buffer. After each onBytes call, unconsumed bytes are moved to the front, so a
     * pending frame header always sits at index 0.
     */
    public final byte[] buffer = new byte[1024];
    public int bufferLength = 0;

    /**
     * frameStart is the scan position inside buffer. A nonzero frameEnd means a header was found
     * whose checksum byte, at index frameEnd, has not arrived yet.
     */
    public int frameStart = 0;
    public int frameEnd = 0;

    public int lastCode = 0x00;

    /**
     * Each row maps a key code reported in a 0x20 frame (column 0) to the key value passed to
     * CanbusKeys.sendKey (column 1).
     */
    public int[][] codeTable = {
            {1, 7},
            {2, 8},
            {3, 4},
            {4, 3},
            {5, 18},   // special handled separately
            {6, 12},
            {7, 2},
            {8, 13}
    };

    /**
     * Row of codeTable for the key currently held, or 255 once its release has been sent.
     */
    public int activeIndex;

    /**
     * The value at seqIndex goes into byte 4 of every zone-1 frame, and seqIndex flips after each
     * call, so successive calls alternate between the two values.
     */
    public int[] seqValues = {0x22, 0xCC};
    public int seqIndex = 0;

    public int[] seqValues2 = {0x22, 0xCC};
    public int seqIndex2 = 0;

    @Override
    public void onInit() {
        settings.packages = new String[]{"com.valdetra.canbus"};
        settings.priority = 1;

        settings.layout = 1;
        settings.variant = 0;
        settings.region = 0;

        settings.active = 1;
        settings.silent = 0;

        // Registered here and unregistered in onRelease, so the two calls must stay paired.
        EventBus.events.register(CommandPackets.repeatStartTask, 0x01);
    }

    @Override
    public void sendValues(int type, int[] ints, float[] floats, String[] strings) {
        // Only ints[0] is read, and any type other than 0 or 1 is ignored.
        if (type == 0) {
            sendZone1Temp(ints[0]);
        } else if (type == 1) {
            sendZone2Temp(ints[0]);
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // data[offset] is the frame type byte and data[offset+1] its length byte, so the payload
        // fields start at offset+2.
        final int prefix = data[offset] & 0xFF;
        int val;
        int val1;
        int val2;
        int val3;
        int val4;
        int flags;


        switch (prefix) {
            case 0x20:
                // The reported code and its state (1 pressed, 0 released) drive the lookup below;
                // the loop leaves index equal to codeTable.length when the code has no row.
                int keyCode = data[offset + 2] & 0xFF;
                int keyState = data[offset + 3] & 0xFF;
                lastCode = keyCode;
                int index = 0;
                // find the table row for the reported code and remember it for the release
                while (index < codeTable.length) {
                    if (lastCode == codeTable[index][0]) {
                        if (lastCode != 0) {
                            activeIndex = index;
                        }
                        break;
                    }
                    index++;
                }
                // Example: a press with code 3 matches row 2 and sends key 4 with 0. A release
                // that reports code 0 finds no row, so activeIndex keeps 2 and key 4 is sent with
                // 1.
                if (lastCode != 5) {
                    if (keyState == 1) {
                        if (index < codeTable.length) {
                            CanbusKeys.sendKey(codeTable[index][1], 0);
                        }
                    } else if (keyState == 0) {
                        if (activeIndex < codeTable.length && activeIndex != 255) {
                            CanbusKeys.sendKey(codeTable[activeIndex][1], 1);
                        }
                        activeIndex = 255;
                    }
                } else if (keyState == 1) {
                    // Code 5 bypasses the table and sends a full press and release on the press
                    // event alone, using key 26 on platform types 3 and 5 and key 18 on all
                    // others.
                    int platform = DeviceConfig.platformType;
                    if (platform != 3 && platform != 5) {
                        CanbusKeys.sendKey(18, 0);
                        CanbusKeys.sendKey(18, 1);
                    } else {
                        CanbusKeys.sendKey(26, 0);
                        CanbusKeys.sendKey(26, 1);
                    }
                }
                break;

            case 0x22:
                // Each of the four payload bytes goes through CommandPackets.decrementLevel before
                // it reaches its zone.
                AirControl.setZone1(CommandPackets.decrementLevel(data[offset + 2] & 0xFF));
                AirControl.setZone2(CommandPackets.decrementLevel(data[offset + 3] & 0xFF));
                AirControl.setZone3(CommandPackets.decrementLevel(data[offset + 4] & 0xFF));
                AirControl.setZone4(CommandPackets.decrementLevel(data[offset + 5] & 0xFF));
                break;

            case 0x23:
                val1 = data[offset + 2] & 0xFF;
                val2 = data[offset + 3] & 0xFF;
                val3 = data[offset + 4] & 0xFF;
                val4 = data[offset + 5] & 0xFF;

                // All four bytes zero turns the switch off. Otherwise the switch is turned on and
                // the countdown is armed only when the values differ from the last frame and
                // SourceState.pending is 0.
                if (val1 == 0 && val2 == 0 && val3 == 0 && val4 == 0) {
                    AirControl.setSwitch(0);
                }
                else if (!(CommandPackets.defaultLevelG == val1 && CommandPackets.defaultLevelH == val2 &&
                        CommandPackets.defaultLevelI == val3 && CommandPackets.defaultLevelJ == val4)) {

                    boolean gate = (0 == SourceState.pending);
                    if (gate) {
                        AirControl.setSwitch(1);

                        // Countdown starts at 4 before the task flag is sent.
                        CommandPackets.countdownK = 4;
                        CanbusKeys.sendFlag(CommandPackets.countdownTask);
                    }
                }

                // The values are stored only after the comparison above, so the next 0x23 frame is
                // compared with this one.
                CommandPackets.defaultLevelG = val1;
                CommandPackets.defaultLevelH = val2;
                CommandPackets.defaultLevelI = val3;
                CommandPackets.defaultLevelJ = val4;

                AirControl.setPos1(CommandPackets.decrementLevel(data[offset + 2] & 0xFF));
                AirControl.setPos2(CommandPackets.decrementLevel(data[offset + 3] & 0xFF));
                AirControl.setPos3(CommandPackets.decrementLevel(data[offset + 4] & 0xFF));
                AirControl.setPos4(CommandPackets.decrementLevel(data[offset + 5] & 0xFF));
                break;

            case 0x24:
                byte val0 = data[offset + 2];

                // Bit 0 of the payload byte goes to parameter 1 and bit 1 to parameter 2, swapped
                // while reverseFlag is nonzero.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (val0 >> 0) & 0x01);
                    CanbusFactory.sendParam(2, (val0 >> 1) & 0x01);
                } else {
                    CanbusFactory.sendParam(1, (val0 >> 1) & 0x01);
                    CanbusFactory.sendParam(2, (val0 >> 0) & 0x01);
                }
                break;

            case 0x26:
                // The byte at offset+3 is passed before the byte at offset+2.
                CanbusFactory.sendSteerAngleSigned16(data[offset + 3], data[offset + 2], false, 5560);
                break;

            case 0x55:
                // When the system property is true, the bytes for parameters 27 and 28 swap. Any
                // byte below 0x0A is sent as -1 instead of its value.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    if ((data[offset + 2] & 0xFF) < 0x0A) {
                        CanbusFactory.sendParam(28, -1);
                    } else {
                        CanbusFactory.sendParam(28, (data[offset + 2] & 0xFF));
                    }
                    if ((data[offset + 3] & 0xFF) < 0x0A) {
                        CanbusFactory.sendParam(27,-1);
                    } else {
                        CanbusFactory.sendParam(27, (data[offset + 3] & 0xFF));
                    }
                } else {
                    if ((data[offset + 2] & 0xFF) < 0x0A) {
                        CanbusFactory.sendParam(27, -1);
                    } else {
                        CanbusFactory.sendParam(27, (data[offset + 2] & 0xFF));
                    }
                    if ((data[offset + 3] & 0xFF) < 0x0A) {
                        CanbusFactory.sendParam(28, -1);
                    } else {
                        CanbusFactory.sendParam(28, (data[offset + 3] & 0xFF));
                    }
                }
                // The high nibble of offset+4 picks parameters 18, 19 and 20. For example, nibble
                // 4 gives 18=1, 19=0, 20=1, nibble 2 gives 0, 1, 1, and nibble 5 or any unlisted
                // value gives all zeros.
                val = (data[offset + 4] >> 4) & 0x0F;
                switch (val) {
                    case 1:
                        val = 0;
                        flags = 0;
                        val1 = 1;
                        break;
                    case 2:
                        val = 0;
                        flags = 1;
                        val1 = 1;
                        break;
                    case 3:
                        val = 0;
                        flags = 1;
                        val1 = 0;
                        break;
                    case 4:
                        val = 1;
                        flags = 1;
                        val1 = 0;
                        break;

                    case 6:
                        val = 1;
                        flags = 0;
                        val1 = 0;
                        break;
                    default:
                        val = 0;
                        flags = 0;
                        val1 = 0;
                }
                CanbusFactory.sendParam(18, val);
                CanbusFactory.sendParam(19, val1);
                CanbusFactory.sendParam(20, flags);
                // The low nibble of the same byte goes to parameter 21 unchanged. The bytes at
                // offset+5 to offset+7 are split into single bits or 2-bit fields, and parameters
                // 29 and 13 are sent as one-element arrays.
                CanbusFactory.sendParam(21,(data[offset + 4] >> 0) & 0x0F);
                CanbusFactory.sendParam(29,new int[]{(data[offset + 5] >> 0) & 0x03});
                CanbusFactory.sendParam(30,(data[offset + 5] >> 4) & 0x03);
                CanbusFactory.sendParam(13,new int[]{(data[offset + 6] >> 0) & 0x01});
                CanbusFactory.sendParam(11,(data[offset + 6] >> 1) & 0x01);
                CanbusFactory.sendParam(14,(data[offset + 6] >> 2) & 0x01);
                CanbusFactory.sendParam(15,(data[offset + 6] >> 5) & 0x01);
                CanbusFactory.sendParam(16,(data[offset + 6] >> 6) & 0x01);
                CanbusFactory.sendParam(12,(data[offset + 7] >> 0) & 0x03);

                // The byte is read unsigned, so 0x0F gives 15 * 10 + 600 = 750.
                val = (data[offset + 9] & 0xFF) * 10 + 600;
                AirControl.setTemp(val);
                break;

            case 0x57:
                String str = "OD-23-05-20";

                // The four bytes at offset+4 to offset+7 are appended as signed decimals with "_"
                // after the first two and "_V" after the third. Bytes 1, 2, 3, 4 add "1_2_3_V4" to
                // the prefix.
                for (int i = 0; i < 4; ++i) {
                    str = str + data[offset + 4 + i];
                    if (i < 2) {
                        str = str + "_";
                    } else if (i == 2) {
                        str = str + "_V";
                    }
                }

                CanbusFactory.setDisplayName(str);
                break;

            case 0x58:
                // Bits 4, 5 and 6 of the payload byte go to parameters 99, 100 and 101, and the
                // first is sent as an array.
                CanbusFactory.sendParam(99,new int[]{(data[offset + 2] >> 4) & 0x01});
                CanbusFactory.sendParam(100, (data[offset + 2] >> 5) & 0x01);
                CanbusFactory.sendParam(101, (data[offset + 2] >> 6) & 0x01);
                break;

            case 0x7D:
                val = (data[offset + 2] & 0xFF);
                // Only sub-type 1 is handled. Bits 3 and 4 of the next byte set the light states,
                // and the whole byte is dispatched to the widget slots with 0xB.
                if (val == 1) {
                    int scheamFlags2 = (data[offset + 3] & 0xFF) >> 3;
                    int featureFlags3 =  (data[offset + 3] & 0xFF) >> 4;

                    int subData = (data[offset + 3] & 0xFF);

                    val1 = (featureFlags3 & 0x1) != 0 ? 1 : 0;
                    CommandPackets.applyLightStates((scheamFlags2 & 0x1) != 0 ? 1 : 0, val1, 0);
                    ModuleCallbackList.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{0xB, subData}, null, null);

                }
                break;

        }
    }

    @Override
    public void onRelease() {
        // Undoes the registration made in onInit.
        EventBus.events.unregister(CommandPackets.repeatStartTask);
        CanbusKeys.sendState(CommandPackets.repeatTask);
    }

    @Override
    public void onBytes(byte[] data) {
        // Every non-null chunk is logged as hex before any framing.
        String str = "OBD Rcv--> ";
        if (data != null) {
            str = "OBD Rcv--> " + HexFormatter.toHexString(data, 0, data.length);
            LogManager.getInstance().log(LogType.CANBUS, str);
        }

        // Null or empty input waits 100 ms and leaves the buffer untouched.
        if (data == null || data.length <= 0) {
            SystemController.sleepQuietly(100L);
            return;
        }

        // When the chunk would not fit, all buffered bytes, including a pending frame, are dropped
        // and the chunk starts a fresh buffer.
        if (this.bufferLength + data.length > 1024) {
            this.bufferLength = 0;
            this.frameStart = 0;
            this.frameEnd = 0;
        }

        System.arraycopy(data, 0, this.buffer, this.bufferLength, data.length);
        this.bufferLength += data.length;
        int index;
        int length = 0;
        int b0;
        int i;
        int val;
        int b;

        // Resumes the frame left pending by an earlier call, whose header is at index 0 after
        // compaction. If the checksum byte is still missing, the method waits for more input.
        if (this.frameEnd != 0) {

            if (this.frameEnd >= this.bufferLength) {
                return ;
            }
            // The checksum is the sum of bytes 1 to frameEnd-1, XORed with 0xFF and compared as a
            // byte. For 2E 20 02 01 01, the sum is 0x24, so the expected checksum is 0xDB.
            index = this.buffer[1];
            for (i = 2; i < this.frameEnd; i++) {
                b = this.buffer[i];
                index += b;
            }
            index = (byte) (index ^ 0xFF);
            if( index == this.buffer[this.frameEnd]) {
                // Parsing starts at the type byte (index 1), and the next scan starts just past
                // the checksum byte.
                length = this.frameEnd - 1;
                parseFrame(this.buffer, 1, length);
                AppState.routeQueue.enqueue(new byte[]{-1});
                this.frameStart = this.frameEnd + 1;
            } else {
                this.frameStart =1;
                // 此时data[1]不是帧头，回退一个字节匹配
            }
            this.frameEnd = 0;
        }

        // Scans for the 0x2E header and stops two bytes before the end, so the type and length
        // bytes after a header are always readable.
        while(this.frameStart < this.bufferLength - 2) {
            index = this.frameStart;
            b0 = this.buffer[index];
            if( b0 == 0x2E) {
                // The checksum index is header + length + 3, which covers the header, type and
                // length bytes and then the payload. A length of 2 at index 0 gives index 5.
                this.frameEnd = this.buffer[index + 2] & 0xFF;
                this.frameEnd = this.frameEnd + index + 3;

                if (this.frameEnd < this.bufferLength) {
                    val = this.buffer[index + 1];
                    for (i = index + 2; i < this.frameEnd; i++) {
                        b = this.buffer[i];
                        val += b;
                    }
                    val = (byte) (val ^ 0xFF);
                    // 判断校验值是否正确
                    if (val == this.buffer[this.frameEnd]) {
                        // On a match, the scan jumps to the checksum byte, and the increment at
                        // the bottom of the loop moves past it.
                        parseFrame(this.buffer, this.frameStart + 1, this.frameEnd - this.frameStart - 1);
                        AppState.routeQueue.enqueue(new byte[]{-1});
                        this.frameStart = this.frameEnd;

                    } else {
                        this.frameStart++;
                    }
                    this.frameEnd = 0;
                } else {
                    // The frame is incomplete, so frameEnd is kept relative to the header, which
                    // the compaction below moves to index 0.
                    this.frameEnd = this.frameEnd - index;
                    break;
                }
            }
            this.frameStart++;
        }
        // Consumed bytes are dropped by shifting the rest to the front. If frameStart reached
        // bufferLength, the buffer becomes empty.
        if (this.frameStart != 0) {
            this.bufferLength -= this.frameStart;
            if (this.bufferLength != 0) {
                System.arraycopy(this.buffer, this.frameStart, this.buffer, 0, this.bufferLength);
            }
            this.frameStart = 0;
        }
    }

    /**
     * Sends the zone-1 temperature three times through SerialDeviceSetup.sendMcuData and three
     * times as raw checksummed frames, all with the same sequence value.
     */
    public final void sendZone1Temp(int temp) {
        byte type = 51;
        byte area = 5;
        byte tempVal = (byte)temp ;
        byte mstByte2 = 37;
        byte lstByte2 = 0;
        byte lstByte1 =(byte)0xAA;

        SerialDeviceSetup.sendMcuData(227, type, area, temp, seqValues[seqIndex % 2], mstByte2, lstByte2, 0xAA);
        SerialDeviceSetup.sendMcuData(227, type, area, temp, seqValues[seqIndex % 2], mstByte2, lstByte2, 0xAA);
        SerialDeviceSetup.sendMcuData(227, type, area, temp, seqValues[seqIndex % 2], mstByte2, lstByte2, 0xAA);

        // In frame position, area (5) fills the length byte: five payload bytes follow before the
        // checksum at index 8, which matches the receiver's rule of header + length + 3.
        byte[] bytes = new byte[9];
        bytes[0] = (byte) 0x2E;
        bytes[1] = type;
        bytes[2] = area;
        bytes[3] = tempVal;
        bytes[4] = (byte) seqValues[seqIndex % 2];
        bytes[5] = mstByte2;
        bytes[6] = lstByte2;
        bytes[7] = lstByte1;
        bytes[8] = 0x00;
        sendChecksummed(bytes);
        bytes = new byte[]{(byte) 0x2E, type, area, tempVal, (byte)seqValues[seqIndex % 2], mstByte2, lstByte2, lstByte1, 0x00};
        sendChecksummed(bytes);
        bytes = new byte[]{(byte) 0x2E, type, area, tempVal, (byte)seqValues[seqIndex % 2], mstByte2, lstByte2, lstByte1, 0x00};
        sendChecksummed(bytes);
        // Flips seqIndex between 0 and 1 so the next call uses the other sequence value.
        seqIndex = ++seqIndex % 2;
    }

    /**
     * Same as sendZone1Temp with type 52, and it keeps its own sequence value and index.
     */
    public final void sendZone2Temp(int temp) {
        byte type = 52;
        byte area = 5;
        byte tempVal = (byte)temp ;
        byte mstByte2 = 37;
        byte lstByte2 = 0;
        byte lstByte1 =(byte)0xAA;

        SerialDeviceSetup.sendMcuData(227, type, area, temp, this.seqValues2[this.seqIndex2 % 2], mstByte2, lstByte2, 0xAA);
        SerialDeviceSetup.sendMcuData(227, type, area, temp, this.seqValues2[this.seqIndex2 % 2], mstByte2, lstByte2, 0xAA);
        SerialDeviceSetup.sendMcuData(227, type, area, temp, this.seqValues2[this.seqIndex2 % 2], mstByte2, lstByte2, 0xAA);
        byte[] bytes = new byte[9];
        bytes[0] = (byte) 0x2E;
        bytes[1] = type;
        bytes[2] = area;
        bytes[3] = tempVal;
        bytes[4] = (byte) seqValues2[seqIndex2 % 2];
        bytes[5] = mstByte2;
        bytes[6] = lstByte2;
        bytes[7] = lstByte1;
        bytes[8] = 0x00;
        sendChecksummed(bytes);

        bytes = new byte[]{(byte) 0x2E, type, area, tempVal, (byte)seqValues2[seqIndex2 % 2], mstByte2, lstByte2, lstByte1, 0x00};
        sendChecksummed(bytes);

        bytes = new byte[]{(byte) 0x2E, type, area, tempVal, (byte)seqValues2[seqIndex2 % 2], mstByte2, lstByte2, lstByte1, 0x00};
        sendChecksummed(bytes);

        this.seqIndex2 = ++seqIndex2 % 2;
    }
    @Override
    public void registerCallbackWithMask(Request request, int index, int flags) {
        // Indexes outside 0 to 101 are ignored and nothing is sent back.
        if( 0 <= index && index < 102) {
            ModuleCallbackList.sendInts(request, index, CanBusState.slotValues[index]);
        }
    }

    @Override
    public ModuleData queryState(int type, int[] ints, float[] floats, String[] strings) {
        // Always returns null, whatever the arguments are.
        return  null;
    }

    public static void sendChecksummed(byte[] bytes) {
        int sum;
        // Arrays of length 2 or less are neither sent nor logged.
        if (bytes != null && bytes.length > 2) {
            sum = 0;
            // The last byte is included in the sum, so callers leave it at 0x00. For type 51 with
            // temp 0 and sequence value 0x22, the sum is 41, which gives a checksum of 0xD6.
            for (int k = 1; k <= bytes.length - 1; k++) {

                sum = sum + (byte) bytes[k];
            }
            sum = (sum ^ 0xff);
            bytes[bytes.length - 1] = (byte) sum;

            SerialDeviceSetup.sendRawBytes(bytes);
            String str = "WR OBD---->: ";

            str += HexFormatter.toHexString(bytes, 0, bytes.length);
            LogManager.getInstance().log(LogType.CANBUS, str);
        }
    }

}
