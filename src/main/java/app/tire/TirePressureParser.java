/*
 * Decodes tire frames delivered on AppState.dataPort; onInit replaces the previous listener and
 * reset puts it back. onData finds 8-byte frames that begin with 0x55 and end with the negated
 * byte sum of the first seven bytes. parseFrame turns the six payload bytes into values for each
 * tire, kept in four-element arrays, and dispatches a slot only when its value changes. pollTask
 * sends a query frame whenever DataState.accOn is nonzero and uses ackState to report through
 * setMode whether replies are still arriving. offTask is registered on EqChannels.timerU for the
 * same lifetime.
 */
package app.tire;

import app.util.ByteRangeListener;
import app.util.FileUtil;
import app.util.ModuleCallbackList;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.settings.DataState;
import app.sound.EqChannels;
import protocol.AppState;
import protocol.SerialDeviceSetup;

/**
 * 胎压帧解析器
 * 实现ByteRange监听器，解析收到的数据帧
 */
public class TirePressureParser extends FrameHandlerBase implements ByteRangeListener {
    // 接收缓冲区
    public final byte[] receiveBuffer = new byte[1024];
    public int bufferLength = 0;
    public int frameStart = 0;
    /**
     * Nonzero only between calls. It holds the checksum index of a frame whose tail has not
     * arrived, counted from index 0 after the buffer is moved up.
     */
    public int frameEnd = 0;
    
    // 胎压数据数组（4个轮胎）
    public final int[] pressureArray = new int[4];    // callback 1
    public final int[] statusArray = new int[4];      // callback 2
    public final int[] valueArray = new int[4];       // callback 3
    public final int[] levelArray = new int[4];       // callback 4
    public final int[] flagArray = new int[4];        // callback 5
    public final int[] codeArray = new int[4];        // callback 6
    public final int[] stateArray = new int[4];       // callback 7
    
    // 当前状态
    public int currentMode = 0;  // 0=无应答, 1=有应答
    
    // 之前的数据监听器，reset时恢复
    public ByteRangeListener savedListener = null;
    
    // Set on each poll, cleared when a frame arrives
    public int ackState = 0;

    @Override
    public void onInit() {
        // The previous listener must be saved before this object replaces it, because reset
        // restores exactly the saved value.
        savedListener = AppState.dataPort;
        AppState.dataPort = this;
        SceneManager.postTask(pollTask);
        EqChannels.timerU.add(offTask, 1);
    }

    @Override
    public void reset() {
        SceneManager.removeTask(pollTask);
        AppState.dataPort = savedListener;
        EqChannels.timerU.remove(offTask);
    }

    public final void setMode(int mode) {
        // Slot 0 is dispatched only on a change, so repeated frames do not flood listeners.
        if (currentMode != mode) {
            currentMode = mode;
            ModuleCallbackList.dispatchInt(GameState.slots, 0, currentMode);
        }
    }

    public final void parseFrame(byte[] data, int offset, int length) {
        // Every checksum-valid frame, including the version frame, clears ackState and marks
        // replies as present.
        ackState = 0;  // Reset connection check counter
        setMode(1);
        
        int idx = offset;
        // Check if this is a firmware version frame
        if (data[idx] == 0 && data[idx + 1] == 2 && data[idx + 2] == 7) {
            // Version nibbles are in data[idx + 5]
            String.format("Ver %d.%d", data[idx + 5] >> 4 & 15, data[idx + 5] & 15);
            return;
        }
        
        // Value from bytes 3-5; its low byte is the tire number
        int tireNum = FileUtil.bytesToInt3(data[idx + 3], data[idx + 4], data[idx + 5]);
        // Only the low byte selects the tire, and frames whose number is outside 1 to 4 are
        // dropped after the connection state is updated. The full 3-byte value is what slot 1
        // stores and dispatches.
        int tireIdx = tireNum & 255;
        
        if (tireIdx < 1 || tireIdx > 4) {
            return;
        }
        
        // Convert to 0-based index for arrays
        int arrIdx = tireIdx - 1;
        
        // Each field is stored and dispatched only when it differs from the stored value.
        // Listeners receive the array index 0 to 3, not the tire number.
        if (pressureArray[arrIdx] != tireNum) {
            pressureArray[arrIdx] = tireNum;
            ModuleCallbackList.dispatchTwoInts(GameState.slots, 1, arrIdx, tireNum);
        }
        
        int status = data[idx] & 255;
        if (statusArray[arrIdx] != status) {
            statusArray[arrIdx] = status;
            ModuleCallbackList.dispatchTwoInts(GameState.slots, 2, arrIdx, status);
        }
        
        int idValue = data[idx + 1] & 255;
        if (valueArray[arrIdx] != idValue) {
            valueArray[arrIdx] = idValue;
            ModuleCallbackList.dispatchTwoInts(GameState.slots, 3, arrIdx, idValue);
        }
        
        // Extract sensor flags from idx+2
        int flags = data[idx + 2] & 255;
        
        // Bits 6-7
        int tireLevel = (flags >> 6) & 3;
        if (levelArray[arrIdx] != tireLevel) {
            levelArray[arrIdx] = tireLevel;
            ModuleCallbackList.dispatchTwoInts(GameState.slots, 4, arrIdx, tireLevel);
        }
        
        // Bits 4-5
        int battery = (flags >> 4) & 3;
        if (flagArray[arrIdx] != battery) {
            flagArray[arrIdx] = battery;
            ModuleCallbackList.dispatchTwoInts(GameState.slots, 5, arrIdx, battery);
        }
        
        // Bits 2-3
        int pressureFlag = (flags >> 2) & 3;
        if (codeArray[arrIdx] != pressureFlag) {
            codeArray[arrIdx] = pressureFlag;
            ModuleCallbackList.dispatchTwoInts(GameState.slots, 6, arrIdx, pressureFlag);
        }
        
        // Bits 0-1
        int state = flags & 3;
        if (stateArray[arrIdx] != state) {
            stateArray[arrIdx] = state;
            ModuleCallbackList.dispatchTwoInts(GameState.slots, 7, arrIdx, state);
        }
    }

    /**
     * Builds an int frame of 0, 204, the args, and finally minus the sum of the args alone, then
     * passes it to SerialDeviceSetup.sendI2cFrame. For pollTask's args the sum is 859, so the
     * frame has 10 entries and ends with -859.
     */
    public final void sendFrame(int... args) {
        int frameSize = args.length + 3;
        int[] packet = new int[frameSize];
        packet[0] = 0;
        packet[1] = 204;
        int sum = 0;
        
        for (int i = 2; i < frameSize - 1; i++) {
            packet[i] = args[i - 2];
            sum += packet[i];
        }
        
        packet[frameSize - 1] = -sum;
        SerialDeviceSetup.sendI2cFrame(packet);
    }

    @Override
    public void onData(byte[] data, int offset, int length) {
        // Buffer validation
        if (bufferLength + length > 1024) {
            bufferLength = 0;
            frameStart = 0;
            frameEnd = 0;
        }
        
        // Append new data
        System.arraycopy(data, offset, receiveBuffer, bufferLength, length);
        bufferLength += length;
        
        // Check for frame completion
        if (frameEnd != 0) {
            if (frameEnd >= bufferLength) {
                return;
            }
            
            byte checksum = receiveBuffer[0];
            for (int i = 1; i < frameEnd; i++) {
                checksum += receiveBuffer[i];
            }
            checksum = (byte)(-checksum);
            
            if (checksum == receiveBuffer[frameEnd]) {
                parseFrame(receiveBuffer, 1, frameEnd - 1);
                frameStart = frameEnd + 1;
            } else {
                frameStart = 1;
            }
            
            frameEnd = 0;
        }
        
        // Scan for frame headers
        int sendIdx = frameStart;
        while (sendIdx < bufferLength) {
            // Header byte 0x55
            if (receiveBuffer[sendIdx] == 85) {
                // Checksum byte sits 7 bytes after the header
                frameEnd = sendIdx + 7;
                
                // Validate frame end is within buffer
                if (frameEnd >= bufferLength) {
                    // Incomplete frame: frameEnd is kept relative to the header, which the move
                    // below shifts to index 0.
                    frameEnd -= sendIdx;
                    break;
                }
                
                // Calculate and validate checksum
                byte checksum = receiveBuffer[sendIdx];
                // sendIdx walks through the frame while summing; it is set again from frameStart
                // at the end of the loop.
                sendIdx++;
                while (sendIdx < frameEnd) {
                    checksum += receiveBuffer[sendIdx];
                    sendIdx++;
                }
                // Example: header 85 plus payload bytes summing to 10 gives 95, so the checksum
                // byte must be -95.
                checksum = (byte)(-checksum);
                
                if (checksum == receiveBuffer[frameEnd]) {
                        // sendIdx started at frameStart, so the payload begins at frameStart + 1
                        // and is six bytes long.
                        parseFrame(receiveBuffer, frameStart + 1, (frameEnd - frameStart) - 1);
                    // With frameStart++ below, a good frame resumes scanning after its checksum,
                    // and a bad one two bytes on from its header.
                    frameStart = frameEnd;
                } else {
                    frameStart++;
                }
                
                frameEnd = 0;
            }
            frameStart++;
            sendIdx = frameStart;
        }
        
        // Move buffer
        if (sendIdx != 0) {
            bufferLength -= sendIdx;
            if (bufferLength != 0) {
                System.arraycopy(receiveBuffer, sendIdx, receiveBuffer, 0, bufferLength);
            }
            frameStart = 0;
        }
    }

    @Override
    public ModuleData queryState(int command, int[] args, float[] data, String[] reply) {
        return null;
    }

    @Override
    public void sendValues(int command, int[] args, float[] data, String[] reply) {
        // No outgoing data needed
    }

    @Override
    public void registerCallbackWithMask(Request callback, int partnerIndex, int flag) {
        // Replays current values: slot 0 sends currentMode, and slots 1 to 7 send one message for
        // each array index 0 to 3. Other slots send nothing.
        switch (partnerIndex) {
            case 0:
                ModuleCallbackList.sendInts(callback, partnerIndex, currentMode);
                break;
            case 1:
                for (int i = 0; i < 4; i++) {
                    ModuleCallbackList.sendInts(callback, partnerIndex, i, pressureArray[i]);
                }
                break;
            case 2:
                for (int i = 0; i < 4; i++) {
                    ModuleCallbackList.sendInts(callback, partnerIndex, i, statusArray[i]);
                }
                break;
            case 3:
                for (int i = 0; i < 4; i++) {
                    ModuleCallbackList.sendInts(callback, partnerIndex, i, valueArray[i]);
                }
                break;
            case 4:
                for (int i = 0; i < 4; i++) {
                    ModuleCallbackList.sendInts(callback, partnerIndex, i, levelArray[i]);
                }
                break;
            case 5:
                for (int i = 0; i < 4; i++) {
                    ModuleCallbackList.sendInts(callback, partnerIndex, i, flagArray[i]);
                }
                break;
            case 6:
                for (int i = 0; i < 4; i++) {
                    ModuleCallbackList.sendInts(callback, partnerIndex, i, codeArray[i]);
                }
                break;
            case 7:
                for (int i = 0; i < 4; i++) {
                    ModuleCallbackList.sendInts(callback, partnerIndex, i, stateArray[i]);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends the same three-value frame twice. It stays registered on EqChannels.timerU from onInit
     * until reset.
     */
    public Runnable offTask = new Runnable() {
        @Override
        public void run() {
            SerialDeviceSetup.sendI2cFrame(0, 205, 1);
            SerialDeviceSetup.sendI2cFrame(0, 205, 1);
        }
    };

    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // While DataState.accOn is zero, neither the query nor the disconnect check runs, so
            // currentMode keeps its last value.
            if (DataState.accOn != 0) {
                // Connection check - two-cycle detection
                if (ackState != 0) {
                    // Second check cycle - mark as disconnected
                    setMode(0);
                } else {
                    // First check cycle - mark as waiting for a reply
                    ackState = 1;
                }
                // Example: one poll sets ackState to 1 and no frame arrives, so the next poll
                // finds 1 and reports mode 0. Any valid frame in between clears ackState.
                sendFrame(85, 0, 2, 7, 255, 255, 255);
            }
        }
    };
}
