/*
 * Turns a serial byte stream into tire readings and sends command packets back to the device.
 * onBytes collects incoming bytes in receiveBuffer, finds frames that begin with 0xAA 0xA1 0x41
 * and end with a byte-sum checksum, and passes each good frame to parseFrame. parseFrame picks a
 * decoder by command byte; each decoder reads receiveBuffer directly, caches values in the
 * per-tire arrays or GameState.slotFlags, and dispatches them by slot number. Outgoing requests
 * from sendValues and pollTask go through sendPacket to AppState.toneQueue. pollTask must be
 * posted by onInit and removed by reset, and registerCallbackWithMask replays cached values to a
 * new listener.
 */
package app.tire;

import android.os.RemoteException;

import app.core.SystemController;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.util.AppLauncher;
import app.util.ByteArrayListener;
import app.util.ElapsedTimeout;
import app.util.KeepAliveHandler;
import app.util.ModuleCallbackList;
import protocol.AppState;

public class TireFrameParser extends FrameHandlerBase implements ByteArrayListener {
    public static int retryCount = 5;  // Polls left until the next status request
    
    // ==================== Member Variables ====================
    
    // Receive buffer
    public final byte[] receiveBuffer = new byte[1024];
    /**
     * Count of valid bytes at the front of receiveBuffer; onBytes shifts consumed bytes out, so
     * unparsed data always starts at index 0 between calls.
     */
    public int bufferLength = 0;
    /**
     * Scan position within receiveBuffer during onBytes; reset to 0 after leftover bytes are
     * shifted to the front.
     */
    public int frameStart = 0;
    /**
     * 0 when no frame is pending, else the checksum index of a frame whose tail has not arrived
     * yet; after the shift it counts from index 0.
     */
    public int frameEnd = 0;
    
    // Tire data arrays, indexed by tire number
    public final int[] pressures = new int[5];      // callback 5
    /**
     * Each array is indexed by tire number; frames can write index 0 through 4, but
     * registerCallbackWithMask replays only 1 to 4.
     */
    public final int[] rawValues = new int[5];      // callback 6
    public final int[] temperatures = new int[5];   // callback 7
    public final int[] highAlarms = new int[5];     // callback 8
    public final int[] lowAlarms = new int[5];      // callback 9
    public final int[] leakFlags = new int[5];      // callback 10
    public final int[] batteryFlags = new int[5];   // callback 11
    public final int[] sensorFlags = new int[5];    // callback 12
    public final int[] signalFlags = new int[5];    // callback 13

    
    // 1 while frames keep arriving, 0 after the watchdog expires
    public int alarmState = 1;
    
    public ElapsedTimeout watchdog = new ElapsedTimeout();  // Data timeout detector
    
    // Polling task
    public final Runnable pollTask = new Runnable() {
        // retryCount is static, so every instance shares one countdown: it starts at 5 and a
        // status request (command 0) goes out when it reaches 0, which is every fifth run.
        @Override
        public void run() {
            // Re-request status every fifth poll
            retryCount--;
            if (retryCount == 0) {
                try {
                    sendValues(0, null, null, null);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                retryCount = 5;
            }
            
            // Watchdog check
            int state = watchdog.isExpired(8000) ? 0 : 1;
            // parseFrame restarts the watchdog on every frame, so the state drops to 0 only after
            // isExpired(8000) reports no frame in that window; slot 18 is dispatched only when the
            // state changes, not on every poll.
            if (alarmState != state) {
                alarmState = state;
                ModuleCallbackList.dispatchInt(GameState.slots, 18, alarmState);
            }
        }
    };

    /**
     * Posts pollTask; reset removes the same Runnable instance, so both must use the pollTask
     * field.
     */
    @Override
    public void onInit() {
        SceneManager.postTask(pollTask);
    }

    @Override
    public void reset() {
        AppState.ackQueue.setCallback(null);
        SceneManager.removeTask(pollTask);
    }

    /**
     * Maps command numbers to packets: 0 sends 0x63 0 (the status request pollTask uses), 1 sends
     * 0x62 0, 2 to 4 forward values from args, 5 forwards all of args, 6 sends 0x66 with no
     * payload, and 7 only stores a local setting. Any other command does nothing.
     */
    @Override
    public void sendValues(int command, int[] args, float[] data, String[] reply) throws RemoteException {
        switch (command) {
            case 0:
                sendPacket(0x63, 0);
                break;
                
            case 1:
                sendPacket(0x62, 0);
                break;
                
            case 2:
                // Needs at least four args, and case 3 and case 4 need at least one; shorter or
                // null args throw here. sendPacket keeps only the low byte of each value.
                sendPacket(0x62, 1, args[0], args[1], args[2], args[3]);
                break;
                
            case 3:
                sendPacket(0x62, 6, args[0]);
                break;
                
            case 4:
                sendPacket(0x64, args[0]);
                break;
                
            case 5:
                // Null or empty args send nothing; otherwise the copied array becomes the varargs
                // payload of the 0x65 packet.
                if (args != null && args.length > 0) {
                    int[] data2 = new int[args.length];
                    for (int sendInts = 0; sendInts < args.length; sendInts++) {
                        data2[sendInts] = args[sendInts];
                    }
                    sendPacket(0x65, data2);
                    return;
                }
                return;
            case 6:
                sendPacket(0x66);
                return;
            case 7:
                // GameState.counter must equal 1 for checkTireAlarm to launch the app.
                if (hasEnough(args, 1)) {
                    GameState.counter = args[0];
                }
                break;
        }
    }

    /**
     * Returns two uppercase hex digits; for byte -1 the int promotion gives 0xF0 for the high
     * mask, so the result is "FF".
     */
    public String toHexString(byte data) {
        String[] strArr = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F" };
        return strArr[(data & 240) >> 4 & 255] + strArr[data & 15 & '\uffff'];
    }

    /**
     * frameOffset points at the command byte and frameLength counts the command plus payload,
     * without the checksum. The decoders get index + 1 and read receiveBuffer itself, so frameData
     * must be receiveBuffer.
     */
    public final void parseFrame(byte[] frameData, int frameOffset, int frameLength) {
        // Feed watchdog
        watchdog.start();
        
        int index = frameOffset;
        switch (frameData[index]) {
            case 0x62:
                parseIdFrame(index + 1, frameLength - 1);
                break;
            case 0x63:
                parseStatusFrame(index + 1, frameLength - 1);
                break;
            case 0x64:
                parsePressureFrame(index + 1, frameLength - 1);
                break;
            case 0x65:
                // A payload longer than one byte is a sensor pressure frame; a single byte is a
                // status flag for slot 16.
                if (frameLength > 2) {
                    parseSensorFrame(index + 1, frameLength - 1);
                    // After the sensor frame is handled, a 0x64 request with payload 0 follows 500
                    // ms later.
                    KeepAliveHandler.getInstance().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendPacket(0x64, new int[]{0});
                        }
                    }, 500);
                    return;
                }
                // 0xAA sets slot 16 to 1 and 0xFF sets it to 0; any other byte leaves it
                // unchanged.
                if ((receiveBuffer[index + 1] & 0xFF) == 0xAA) {
                    GameState.slotFlags[16] = 1;
                    ModuleCallbackList.dispatchInt(GameState.slots, 16, 1);
                    return;
                } else {
                    if ((receiveBuffer[index + 1] & 0xFF) == 0xFF) {
                        GameState.slotFlags[16] = 0;
                        ModuleCallbackList.dispatchInt(GameState.slots, 16, 0);
                        return;
                    }
                    return;
                }
            case 0x66:
                // Only 0xAA sets slot 1; any other value leaves slotFlags[1] as it was.
                if ((frameData[index + 1] & 0xFF) == 0xAA) {
                    GameState.slotFlags[1] = 1;
                    ModuleCallbackList.dispatchInt(GameState.slots, 1, 1);
                    break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Packet layout: sync bytes 0xAA 0x41 0xA1, total length, command, payload, then checksum.
     */
    public final void sendPacket(int cmd, int... args) {
        // Five header bytes plus the payload plus one checksum byte; for sendPacket(0x63, 0) that
        // is 7 bytes.
        int packetLength = args.length + 5 + 1;
        byte[] packet = new byte[packetLength];
        int idx = 0;
        packet[0] = (byte)0xAA;
        packet[1] = (byte)0x41;
        packet[2] = (byte)0xA1;
        // The length byte counts the whole packet, checksum included, which is the same meaning
        // onBytes uses on receive.
        packet[3] = (byte)(packetLength & 0xFF);
        packet[4] = (byte)(cmd & 0xFF);
        
        for (int i = 0; i < args.length; i++) {
            packet[5 + i] = (byte)args[i];
        }
        
        // The checksum is the low byte of the sum of all earlier bytes: for AA 41 A1 07 63 00 the
        // sum is 502, stored as 0xF6.
        int checksumIdx = packetLength - 1;
        packet[checksumIdx] = 0;
        for (int i = 0; i < checksumIdx; i++) {
            packet[checksumIdx] += packet[i];
        }
        
        StringBuffer sb = new StringBuffer();
        while (idx < packetLength) {
            sb.append(toHexString((byte)(packet[idx] & 0xFF)) + "  ");
            idx++;
        }
        sb.append("\n");
        
        // The packet goes straight to AppState.toneQueue.
        AppState.toneQueue.write(packet);
    }

    /**
     * index points at the selector byte after the command. Bytes at index + 1 to index + 5 hold
     * the tire number, a 10-bit raw value, the temperature and a flag byte.
     */
    public void parseStatusFrame(int index, int len) {
        // Frame selector byte: 0 or 1-4
        int sensorId = receiveBuffer[index] & 0xFF;
        switch (sensorId) {
            case 0:
                // Selector 0 with only the selector and one more byte carries no reading and is
                // ignored.
                if (len == 2) {
                    return;
                }
                if (len > 2) {
                    int sensorIdx = receiveBuffer[index + 1] & 0xFF;
                    // Tire numbers 5 and above are dropped so the arrays are never indexed out of
                    // range.
                    if (sensorIdx >= rawValues.length) {
                        return;
                    }
                    // Only the low 2 bits of the first byte are kept: bytes 0x02 0x1C give (2 <<
                    // 8) | 28 = 540.
                    rawValues[sensorIdx] = ((receiveBuffer[index + 2] & 3) << 8) | (receiveBuffer[index + 3] & 0xFF);
                    ModuleCallbackList.dispatchTwoInts(GameState.slots, 6, sensorIdx, rawValues[sensorIdx]);
                    // The temperature byte is offset by 50, so 0x4B (75) becomes 25.
                    temperatures[sensorIdx] = (receiveBuffer[index + 4] & 0xFF) - 50;
                    ModuleCallbackList.dispatchTwoInts(GameState.slots, 7, sensorIdx, temperatures[sensorIdx]);
                    // Flag byte bits: 7 high, 6 signal, 4 low, 3 leak, 2 battery, 1 sensor; bits 5
                    // and 0 are not read. The sign extension from >> leaves bit 7 correct after &
                    // 1.
                    highAlarms[sensorIdx] = (receiveBuffer[index + 5] >> 7) & 1;
                    ModuleCallbackList.dispatchTwoInts(GameState.slots, 8, sensorIdx, highAlarms[sensorIdx]);
                    signalFlags[sensorIdx] = (receiveBuffer[index + 5] >> 6) & 1;
                    ModuleCallbackList.dispatchTwoInts(GameState.slots, 13, sensorIdx, signalFlags[sensorIdx]);
                    lowAlarms[sensorIdx] = (receiveBuffer[index + 5] >> 4) & 1;
                    ModuleCallbackList.dispatchTwoInts(GameState.slots, 9, sensorIdx, lowAlarms[sensorIdx]);
                    leakFlags[sensorIdx] = (receiveBuffer[index + 5] >> 3) & 1;
                    ModuleCallbackList.dispatchTwoInts(GameState.slots, 10, sensorIdx, leakFlags[sensorIdx]);
                    batteryFlags[sensorIdx] = (receiveBuffer[index + 5] >> 2) & 1;
                    ModuleCallbackList.dispatchTwoInts(GameState.slots, 11, sensorIdx, batteryFlags[sensorIdx]);
                    sensorFlags[sensorIdx] = (receiveBuffer[index + 5] >> 1) & 1;
                    ModuleCallbackList.dispatchTwoInts(GameState.slots, 12, sensorIdx, sensorFlags[sensorIdx]);
                    // Bit 6 (signal) is dispatched but not passed to checkTireAlarm, so it never
                    // launches the app.
                    checkTireAlarm((receiveBuffer[index + 5] >> 7) & 1, (receiveBuffer[index + 5] >> 4) & 1, (receiveBuffer[index + 5] >> 3) & 1, (receiveBuffer[index + 5] >> 2) & 1, (receiveBuffer[index + 5] >> 1) & 1);
                    return;
                }
                return;
            // Selectors 1 to 4 decode the same layout as selector 0 but skip the length check, and
            // the tire number still comes from the next byte.
            case 1:
            case 2:
            case 3:
            case 4:
                int sensorIdx = receiveBuffer[index + 1] & 0xFF;
                if (sensorIdx >= rawValues.length) {
                    return;
                }
                rawValues[sensorIdx] = ((receiveBuffer[index + 2] & 3) << 8) | (receiveBuffer[index + 3] & 0xFF);
                ModuleCallbackList.dispatchTwoInts(GameState.slots, 6, sensorIdx, rawValues[sensorIdx]);
                temperatures[sensorIdx] = (receiveBuffer[index + 4] & 0xFF) - 50;
                ModuleCallbackList.dispatchTwoInts(GameState.slots, 7, sensorIdx, temperatures[sensorIdx]);
                highAlarms[sensorIdx] = (receiveBuffer[index + 5] >> 7) & 1;
                ModuleCallbackList.dispatchTwoInts(GameState.slots, 8, sensorIdx, highAlarms[sensorIdx]);
                signalFlags[sensorIdx] = (receiveBuffer[index + 5] >> 6) & 1;
                ModuleCallbackList.dispatchTwoInts(GameState.slots, 13, sensorIdx, signalFlags[sensorIdx]);
                lowAlarms[sensorIdx] = (receiveBuffer[index + 5] >> 4) & 1;
                ModuleCallbackList.dispatchTwoInts(GameState.slots, 9, sensorIdx, lowAlarms[sensorIdx]);
                leakFlags[sensorIdx] = (receiveBuffer[index + 5] >> 3) & 1;
                ModuleCallbackList.dispatchTwoInts(GameState.slots, 10, sensorIdx, leakFlags[sensorIdx]);
                batteryFlags[sensorIdx] = (receiveBuffer[index + 5] >> 2) & 1;
                ModuleCallbackList.dispatchTwoInts(GameState.slots, 11, sensorIdx, batteryFlags[sensorIdx]);
                sensorFlags[sensorIdx] = (receiveBuffer[index + 5] >> 1) & 1;
                ModuleCallbackList.dispatchTwoInts(GameState.slots, 12, sensorIdx, sensorFlags[sensorIdx]);
                checkTireAlarm((receiveBuffer[index + 5] >> 7) & 1, (receiveBuffer[index + 5] >> 4) & 1, (receiveBuffer[index + 5] >> 3) & 1, (receiveBuffer[index + 5] >> 2) & 1, (receiveBuffer[index + 5] >> 1) & 1);
                return;
            default:
                return;
        }
    }

    /**
     * The pressure is a 32-bit big-endian value at index + 2 to index + 5, sent on slot 5 with the
     * tire number.
     */
    public void parsePressureFrame(int index, int len) {
        int sid = receiveBuffer[index] & 0xFF;
        switch (sid) {
            case 0:
                if (len == 2) {
                    return;
                }
                if (len > 2) {
                    int sensorIdx2 = receiveBuffer[index + 1] & 0xFF;
                    if (sensorIdx2 >= pressures.length) {
                        return;
                    }
                    // With selector 0 the tire number is the next byte and must be below 5.
                    pressures[sensorIdx2] = ((receiveBuffer[index + 2] & 0xFF) << 24) | ((receiveBuffer[index + 3] & 0xFF) << 16) | ((receiveBuffer[index + 4] & 0xFF) << 8) | (receiveBuffer[index + 5] & 0xFF);
                    ModuleCallbackList.dispatchTwoInts(GameState.slots, 5, sensorIdx2, pressures[sensorIdx2]);
                    return;
                }
                return;
            case 1:
            case 2:
            case 3:
            case 4:
                // With selectors 1 to 4 the selector itself is the tire number, and the byte at
                // index + 1 is skipped.
                pressures[sid] = ((receiveBuffer[index + 2] & 0xFF) << 24) | ((receiveBuffer[index + 3] & 0xFF) << 16) | ((receiveBuffer[index + 4] & 0xFF) << 8) | (receiveBuffer[index + 5] & 0xFF);
                ModuleCallbackList.dispatchTwoInts(GameState.slots, 5, sid, pressures[sid]);
                return;
            default:
                return;
        }
    }

    /**
     * Only a first payload byte of 0 is decoded: one byte into slot 4, then two 16-bit big-endian
     * values into slots 2 and 3.
     */
    public void parseIdFrame(int index, int len) {
        if (receiveBuffer[index] == 0) {
            GameState.slotFlags[4] = receiveBuffer[index + 1] & 0xFF;
            // Masking with 65280 drops the sign extension of the shifted byte, so 0x01 0x2C gives
            // 300.
            GameState.slotFlags[2] = ((receiveBuffer[index + 2] << 8) & 65280) | (receiveBuffer[index + 3] & 0xFF);
            GameState.slotFlags[3] = ((receiveBuffer[index + 4] << 8) & 65280) | (receiveBuffer[index + 5] & 0xFF);
            ModuleCallbackList.dispatchInt(GameState.slots, 4, receiveBuffer[index + 1] & 0xFF);
            ModuleCallbackList.dispatchInt(GameState.slots, 2, GameState.slotFlags[2]);
            ModuleCallbackList.dispatchInt(GameState.slots, 3, GameState.slotFlags[3]);
        }
    }

    @Override
    public void onBytes(byte[] data) {
        // An empty or null read pauses for 100 ms instead of returning at once.
        if (data == null || data.length <= 0) {
            SystemController.sleepQuietly(100L);
            return;
        }
        
        // 数据过长重置
        if (bufferLength + data.length > 1024) {
            // If the new bytes would not fit, everything buffered, including a partial frame, is
            // thrown away.
            bufferLength = 0;
            frameStart = 0;
            frameEnd = 0;
        }
        
        // 复制新数据
        System.arraycopy(data, 0, receiveBuffer, bufferLength, data.length);
        bufferLength += data.length;
        
        // 校验等待数据帧
        if (frameEnd != 0) {
            // A partial frame left by the last call sits at index 0; wait until its checksum byte
            // has arrived.
            if (frameEnd >= bufferLength) {
                return;
            }
            byte checksum = receiveBuffer[0];
            for (int i = 1; i < frameEnd; i++) {
                checksum = (byte)(checksum + receiveBuffer[i]);
            }
            // Good frame: the command starts at offset 4, after the three sync bytes and the
            // length byte, and the scan resumes after the checksum. Bad frame: the scan resumes at
            // index 3, past the sync bytes.
            if (checksum == receiveBuffer[frameEnd]) {
                parseFrame(receiveBuffer, 4, frameEnd - 4);
                frameStart = frameEnd + 1;
            } else {
                frameStart = 3;
            }
            frameEnd = 0;
        }
        
        // 解析数据帧
        int i = frameStart;
        // Stops 3 bytes short of the end so that the length byte at i + 3 can always be read.
        while (i < bufferLength - 3) {
            // Sync bytes 0xAA 0xA1 0x41 as signed bytes.
            if (receiveBuffer[i] == -86 && receiveBuffer[i + 1] == -95 && receiveBuffer[i + 2] == 65) {
                // frameEnd is the checksum index: for a 7-byte frame at i = 10 it is 16, and bytes
                // 10 to 15 are summed.
                frameEnd = i + (receiveBuffer[i + 3] & 0xFF) - 1;
                // For an incomplete frame, frameEnd becomes relative to the frame start, which the
                // shift below moves to index 0.
                if (frameEnd >= bufferLength) {
                    frameEnd -= i;
                    break;
                }
                byte checksum = receiveBuffer[i];
                for (int i2 = i + 1; i2 < frameEnd; i2++) {
                    checksum = (byte)(checksum + receiveBuffer[i2]);
                }
                if (checksum == receiveBuffer[frameEnd]) {
                    // frameStart equals i here, so the length passed is the command plus the
                    // payload.
                    parseFrame(receiveBuffer, frameStart + 4, (frameEnd - frameStart) - 4);
                    // frameStart becomes the checksum index, and the increment below moves past
                    // it.
                    frameStart = frameEnd;
                } else {
                    // With the increment below, this skips the three sync bytes of the bad header.
                    frameStart += 2;
                }
                frameEnd = 0;
            }
            // Bytes that do not start a frame are skipped one at a time.
            frameStart++;
            i = frameStart;
        }
        
        // 移动剩余数据
        if (i != 0) {
            // Bytes before i are consumed; the rest, a short tail or a partial frame, move to the
            // front.
            bufferLength -= i;
            if (bufferLength != 0) {
                System.arraycopy(receiveBuffer, i, receiveBuffer, 0, bufferLength);
            }
            frameStart = 0;
        }
    }

    /**
     * The selector is at index, and the 32-bit big-endian pressure follows at index + 1 to index +
     * 4.
     */
    public void parseSensorFrame(int index, int len) {
        int value = ((receiveBuffer[index + 1] & 0xFF) << 24) | ((receiveBuffer[index + 2] & 0xFF) << 16) | ((receiveBuffer[index + 3] & 0xFF) << 8) | (receiveBuffer[index + 4] & 0xFF);
        // Selectors 17 to 20 map to tires 1 to 4; any other selector is ignored.
        switch (receiveBuffer[index]) {
            case 17:
                pressures[1] = value;
                ModuleCallbackList.dispatchTwoInts(GameState.slots, 5, 1, value);
                return;
            case 18:
                pressures[2] = value;
                ModuleCallbackList.dispatchTwoInts(GameState.slots, 5, 2, value);
                return;
            case 19:
                pressures[3] = value;
                ModuleCallbackList.dispatchTwoInts(GameState.slots, 5, 3, value);
                return;
            case 20:
                pressures[4] = value;
                ModuleCallbackList.dispatchTwoInts(GameState.slots, 5, 4, value);
                return;
            default:
                return;
        }
    }

    // Brings the tire app to the front when any alarm bit is set
    public void checkTireAlarm(int highAlarm, int lowAlarm, int leak, int battery, int sensor) {
        // It launches only while frames keep arriving (alarmState 1), when GameState.counter was
        // set to 1 through command 7, and when the app is not already on top.
        if (alarmState == 1 && GameState.counter == 1 && ((highAlarm == 1 || lowAlarm == 1 || leak == 1 || battery == 1 || sensor == 1) && !AppLauncher.isTopPackage("com.valdetra.tire"))) {
            AppLauncher.startActivityByIntent("com.valdetra.tire");
        }
    }

    @Override
    public ModuleData queryState(int command, int[] args, float[] data, String[] reply) {
        return null;
    }

    @Override
    public void registerCallback(Request request, int script) {
    }

    /**
     * setFloat is the slot number to replay: 18 sends alarmState, 2 to 4 send slotFlags, and 5 to
     * 13 send one message per tire for tires 1 to 4. Other slots send nothing.
     */
    @Override
    public void registerCallbackWithMask(Request request, int setFloat, int setInt) {
        if (setFloat == 18) {
            ModuleCallbackList.sendInts(request, setFloat, alarmState);
            return;
        }
        switch (setFloat) {
            case 2:
                ModuleCallbackList.sendInts(request, setFloat, GameState.slotFlags[2]);
                break;
            case 3:
                ModuleCallbackList.sendInts(request, setFloat, GameState.slotFlags[3]);
                break;
            case 4:
                ModuleCallbackList.sendInts(request, setFloat, GameState.slotFlags[setFloat]);
                break;
            case 5:
                // Tire 0 is never replayed, even if a selector-0 frame wrote it.
                for (int id = 1; id < 5; id++) {
                    ModuleCallbackList.sendInts(request, setFloat, id, pressures[id]);
                }
                break;
            case 6:
                for (int id = 1; id < 5; id++) {
                    ModuleCallbackList.sendInts(request, setFloat, id, rawValues[id]);
                }
                break;
            case 7:
                for (int id = 1; id < 5; id++) {
                    ModuleCallbackList.sendInts(request, setFloat, id, temperatures[id]);
                }
                break;
            case 8:
                for (int id = 1; id < 5; id++) {
                    ModuleCallbackList.sendInts(request, setFloat, id, highAlarms[id]);
                }
                break;
            case 9:
                for (int id = 1; id < 5; id++) {
                    ModuleCallbackList.sendInts(request, setFloat, id, lowAlarms[id]);
                }
                break;
            case 10:
                for (int id = 1; id < 5; id++) {
                    ModuleCallbackList.sendInts(request, setFloat, id, leakFlags[id]);
                }
                break;
            case 11:
                for (int id = 1; id < 5; id++) {
                    ModuleCallbackList.sendInts(request, setFloat, id, batteryFlags[id]);
                }
                break;
            case 12:
                for (int id = 1; id < 5; id++) {
                    ModuleCallbackList.sendInts(request, setFloat, id, sensorFlags[id]);
                }
                break;
            case 13:
                for (int id = 1; id < 5; id++) {
                    ModuleCallbackList.sendInts(request, setFloat, id, signalFlags[id]);
                }
                break;
        }
    }
}
