/*
 * Bridges a serial link to vehicle state: onBytes collects incoming bytes in a 1024-byte buffer,
 * finds frames that start with 0x2E and checksum correctly, and passes each to parseFrame, which
 * routes climate, key, steering, door and name data to AirControl, BusSender and CanbusFactory.
 * Frames are laid out as start byte, command, payload length N, N payload bytes and a checksum.
 * sendFrame builds the same checksum for outgoing frames, and sendToggleFrame uses it. onInit
 * registers startTask, which schedules the repeating queryTask, and pollTask, which refreshes
 * CanCommands whenever any of five event buses fire. onRelease undoes all of these registrations.
 */
package app.canbus;

import android.os.SystemProperties;

import app.audio.AudioSettings;
import app.core.SystemController;
import app.core.SystemServices;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.service.BusSender;
import app.canbus.CanCommands;
import app.state.AirControl;
import app.state.AppEvents;
import app.state.SourceState;
import app.util.ByteArrayListener;
import app.util.HexFormatter;
import app.util.ModuleCallbackList;
import protocol.AppState;
import protocol.SerialDeviceSetup;
import util.log.LogType;

public class ObdCanbusHandler extends BaseModule implements ByteArrayListener {
    /**
     * Holds the key id from the most recent 0x23 frame, already widened to 0..255.
     */
    public int cmdId = 0;
    /**
     * Each row pairs a key id found in 0x23 frames with the code passed to BusSender.sendKey, so
     * 0x0a maps to 29.
     */
    public int[][] idMap = {
            {0x02, 13},
            {0x03, 2},
            {0x04, 7},
            {0x05, 8},
            {0x06, 12},
            {0x08, 3},
            {0x09, 4},
            {0x0a, 29},
    };

    /**
     * Buffers received bytes between onBytes calls so that a frame split across chunks can be
     * finished later.
     */
    public final byte[] rxBuffer = new byte[1024];
    /**
     * Number of valid bytes at the front of rxBuffer.
     */
    public int rxLength = 0;
    /**
     * Scan position in rxBuffer; it is zero again whenever onBytes returns after compacting.
     */
    public int frameStart = 0;
    /**
     * Zero when no frame is pending; otherwise the checksum index of a frame whose start was moved
     * to index 0. It is at least 3 for any real frame, so zero is never a valid pending value.
     */
    public int frameEnd = 0;
    /**
     * Row of idMap for the last pressed key, or 255 once a release has been handled.
     */
    public int lastIndex;
    /**
     * Counts the runs of queryTask left before it cancels itself.
     */
    public int queryRetries = 0;

    public Runnable startTask = new Runnable() {
        @Override
        public void run() {
            // Scheduling comes before the counter is reset, so each start begins from 5.
            BusSender.schedule(queryTask);
            queryRetries = 5;
        }
    };

    // Repeats the query until the retries run out, then stops itself
    public Runnable queryTask = new Runnable() {
        @Override
        public void run() {
            // Starting from 5, the first four runs send a query and the fifth cancels the task and
            // restores the counter for the next start.
            if (--queryRetries > 0) {
                SerialDeviceSetup.sendMcuData(0xE3, 0x81, 1, SourceState.SENSOR_FLAG_GROUP1);
                // The second request is sent only when group 1 is flagged as 1.
                if (SourceState.SENSOR_FLAG_GROUP1 == 1) {
                    SerialDeviceSetup.sendMcuData(0xE3, 0x90, 1, 0x30);
                }
            } else {
                BusSender.cancel(queryTask);
                queryRetries = 5;
            }
        }
    };

    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // Shared by all five event buses below, so an event on any of them refreshes
            // CanCommands.
            CanCommands.update();
        }
    };

    @Override
    public void onInit() {
        settings.packageNames = new String[]{"com.valdetra.canbus"};
        settings.mode = 1;
        settings.type = 1;
        settings.priority = 0;
        settings.flags = 0;
        settings.group = 1;
        settings.slot = 1;
        settings.level = 0;

        // startTask listens on the main bus only, while pollTask is attached to every other bus.
        AppEvents.mainBus.register(startTask, 1);
        AudioSettings.primaryBus.register(pollTask, 1);
        AudioSettings.secondaryBus.register(pollTask, 1);
        AppEvents.timerBus.register(pollTask, 1);
        AppEvents.sensorBus.register(pollTask, 1);
        AppEvents.audioBus.register(pollTask, 1);
    }

    @Override
    public void onRelease() {
        AppEvents.mainBus.unregister(startTask);
        // queryTask is cancelled as well, because a start that ran before release may have left it
        // scheduled.
        BusSender.cancel(queryTask);
        AudioSettings.primaryBus.unregister(pollTask);
        AudioSettings.secondaryBus.unregister(pollTask);
        AppEvents.timerBus.unregister(pollTask);
        AppEvents.sensorBus.unregister(pollTask);
        AppEvents.audioBus.unregister(pollTask);
    }

    @Override
    public ModuleData queryState(int mode, int[] params, float[] floats, String[] strings) {
        // This module provides no queryable state.
        return null;
    }

    @Override
    public void sendValues(int mode, int[] params, float[] floats, String[] strings) {
        // Mode 0 sends the repeated toggle frame. Mode 1 forwards params[0] as a single MCU value.
        // Any other mode is ignored.
        switch (mode) {
            case 0:
                sendToggleFrame(params[0]);
                break;
            case 1:
                SerialDeviceSetup.sendMcuData(0xe3, 0x90, 1, params[0]);
                break;
        }
    }

    @Override
    public void registerCallbackWithMask(Request request, int channel, int callbackMask) {
        // Only channels 0 through 0x61 are answered, each with its slot from
        // CanBusState.slotValues. Other channels get no reply.
        if (channel >= 0) {
            if (channel < 0x62) {
                ModuleCallbackList.sendInts(request, channel, CanBusState.slotValues[channel]);
                return;
            }
        }
    }

    /**
     * Fills in the checksum of an outgoing frame in place, so the caller's array is changed.
     */
    public static void sendFrame(byte[] data) {
        // A frame needs a start byte, at least one more byte and the checksum slot.
        if (data == null || data.length <= 2) {
            return;
        }
        int length = data.length - 1;
        byte checksum = 0;
        // Sums from index 1 through the last byte, which callers pass as 0 and so add nothing. The
        // inverted sum then overwrites that byte. This is the check onBytes applies to incoming
        // frames.
        for (int i = 1; i <= length; i++) {
            checksum += data[i];
        }
        data[length] = (byte) (checksum ^ 0xff);

        // Send frame
        SerialDeviceSetup.sendRawBytes(data);

        SystemServices.getLogger().log(LogType.CANBUS, "WR OBD---->: " + HexFormatter.toHexString(data, 0, data.length));
    }

    @Override
    public void parseFrame(byte[] frame, int offset, int length) {
        // offset points at the command byte, offset + 1 at the payload length and offset + 2 at
        // the payload; length counts all three parts.
        byte command = frame[offset];

        switch (command) {
            case 0x1D: {
                // Six bytes are needed so that payload bytes 0 to 3 are inside the frame.
                if (length < 6) {
                    return;
                }
                int status = 0xFF & frame[offset + 2];
                int status1 = 0xFF & frame[offset + 3];
                int status2 = 0xFF & frame[offset + 4];
                int status3 = 0xFF & frame[offset + 5];

                // All-zero status turns air mode off; the countdown is not started in that case.
                if (status == 0x00 && status1 == 0x00 && status2 == 0x00 && status3 == 0x00) {
                    AirControl.setAirMode(0);
                } else {
                    // Only a change from the last stored values, and only when nothing is pending,
                    // turns air mode on and starts a four-step countdown. Repeated identical
                    // frames do not restart it.
                    if (CanCommands.lastValue1 != status
                            || CanCommands.lastValue2 != status1
                            || CanCommands.lastValue3 != status2
                            || CanCommands.lastValue4 != status3) {
                        if (SourceState.pending == 0) {
                            AirControl.setAirMode(1);
                            CanCommands.countdown = 4;

                            BusSender.schedule(CanCommands.countdownTask);
                        }
                    }
                }

                // The values are stored on every path, so the next frame is compared with this one
                // even when nothing was triggered.
                CanCommands.lastValue1 = status;
                CanCommands.lastValue2 = status1;
                CanCommands.lastValue3 = status2;
                CanCommands.lastValue4 = status3;

                AirControl.setZone1(CanCommands.previousIndex(0xFF & frame[offset + 2]));
                AirControl.setZone2(CanCommands.previousIndex(0xFF & frame[offset + 3]));
                AirControl.setZone3(CanCommands.previousIndex(0xFF & frame[offset + 4]));
                AirControl.setZone4(CanCommands.previousIndex(0xFF & frame[offset + 5]));
                return;
            }

            case 0x1E:
                if (length < 6) {
                    return;
                }
                AirControl.setLevel1(CanCommands.previousIndex(0xFF & frame[offset + 2]));
                AirControl.setLevel2(CanCommands.previousIndex(0xFF & frame[offset + 3]));
                AirControl.setLevel3(CanCommands.previousIndex(0xFF & frame[offset + 4]));
                AirControl.setLevel4(CanCommands.previousIndex(0xFF & frame[offset + 5]));
                return;

            case 0x23: {
                if (length < 4) {
                    return;
                }
                byte keyId = frame[offset + 2];
                byte keyState = frame[offset + 3];
                cmdId = keyId & 0xFF;
                int index = 0;
                // The loop leaves index equal to idMap.length when the key id is unknown, and the
                // later checks rely on that as the not-found marker.
                while (index < idMap.length) {
                    if (cmdId != idMap[index][0]) {
                        index++;
                        continue;
                    }
                    if (cmdId != 0) {
                        lastIndex = index;
                    }
                    break;
                }
                int state = keyState & 0xFF;
                // State 1 is a press and sends the mapped code with 0 if the key is known.
                // lastIndex changes only when the key is found.
                if (state == 1) {
                    if (index < idMap.length) {
                        BusSender.sendKey(idMap[index][1], 0);
                    }
                    return;
                }
                // State 0 is a release and sends 1 for the last pressed key, not for this frame's
                // key id. Setting 255 afterwards stops a second release from sending it again.
                if (state == 0) {
                    int previous = lastIndex;
                    if (previous < idMap.length && previous != 255) {
                        BusSender.sendKey(idMap[previous][1], 1);
                    }
                    lastIndex = 255;
                }
                return;
            }

            case 0x24:
                if (length < 3) {
                    return;
                }
                // Bits 6 and 7 of payload byte 0 feed params 1 and 2, and their order swaps when
                // reverseFlag is set. Masking with 1 after the shift gives the correct bit even
                // when sign extension makes the byte negative.
                if (CanBusState.reverseFlag == 0) {
                    int n1 = frame[offset + 2] >> 6 & 1;
                    CanbusFactory.sendParam(1, n1);
                    int n2 = frame[offset + 2] >> 7 & 1;
                    CanbusFactory.sendParam(2, n2);
                } else {
                    int n1 = frame[offset + 2] >> 7 & 1;
                    CanbusFactory.sendParam(1, n1);
                    int n2 = frame[offset + 2] >> 6 & 1;
                    CanbusFactory.sendParam(2, n2);
                }
                int n3 = frame[offset + 2] >> 4 & 1;
                CanbusFactory.sendParam(3, n3);
                int n4 = frame[offset + 2] >> 5 & 1;
                CanbusFactory.sendParam(4, n4);
                int n5 = frame[offset + 2] >> 3 & 1;
                CanbusFactory.sendParam(5, n5);

                int n6 = frame[offset + 2] >> 2 & 1;
                CanbusFactory.sendParam(0, n6);

                return;

            case 0x29:
                if (length < 4) {
                    return;
                }
                // Both raw payload bytes are passed on unmasked, and CanbusFactory combines them.
                CanbusFactory.sendSteerAngleSigned16(frame[offset + 2], frame[offset + 3], false, 12300);
                return;

            case 0x30:
                if (length < 2) {
                    return;
                }
                // The name is every payload byte, so length minus the command and length bytes,
                // decoded with the platform default charset.
                CanbusFactory.setDisplayName(new String(frame, offset + 2, length - 2));
                return;

            case 0x55: {
                // Ten bytes are needed because the last field read is payload byte 7, at offset +
                // 9.
                if (length < 10) {
                    return;
                }
                // The two temperature bytes are swapped when persist.fyt.reversetemp is set
                int zone1 = 0xFF & frame[offset + 2];
                int zone2 = 0xFF & frame[offset + 3];
                boolean isReverse = SystemProperties.getBoolean("persist.fyt.reversetemp", false);
                if (isReverse) {
                    zone1 = 0xFF & frame[offset + 3];
                    zone2 = 0xFF & frame[offset + 2];
                }

                // 16 and 80 become the markers -2 and -3. Values strictly between them pass
                // through unchanged, so 44 is sent as 44, and anything else is sent as -1.
                if ( zone1 == 16 ) {
                    CanbusFactory.sendParam(0x1B, -2);
                }else if ( zone1 == 80 ) {
                    CanbusFactory.sendParam(0x1B, -3);
                }else if ( zone1 > 16 && zone1 < 80 ){
                    CanbusFactory.sendParam(0x1B, zone1);
                }else {
                    CanbusFactory.sendParam(0x1B, -1);
                }
                if ( zone2 ==16 ) {
                    CanbusFactory.sendParam(0x1C, -2);
                }else if ( zone2 == 80 ) {
                    CanbusFactory.sendParam(0x1C, -3);
                }else if ( zone2 > 16 && zone2 < 80 ){
                    CanbusFactory.sendParam(0x1C, zone2);
                }else {
                    CanbusFactory.sendParam(0x1C, -1);
                }

                // The low nibble of payload byte 2 goes out as a one-element array; its high
                // nibble is decoded by the table below.
                int mode = (frame[offset + 4] >> 0) & 15;
                CanbusFactory.sendParams(0x15, new int[]{mode});


                int mode1 = 0;
                int mode2 = 0;
                int mode3 = 0;
                int mode4 = (frame[offset + 4] >> 4) & 15;
                // The high nibble sets three flags by table. For example, 0x05 sets mode1 and
                // mode2 and 0x07 sets all three, while 0 and 8 to 15 leave all three at 0.
                switch ( mode4 ) {
                    case 0x01:
                        mode2 = 1;
                        break;

                    case 0x02:
                        mode2 = 1;
                        mode3 = 1;
                        break;

                    case 0x03:
                        mode3 = 1;
                        break;

                    case 0x04:
                        mode1 = 1;
                        mode3 = 1;
                        break;

                    case 0x05:
                        mode1 = 1;
                        mode2 = 1;
                        break;

                    case 0x06:
                        mode1 = 1;
                        break;

                    case 0x07:
                        mode1 = 1;
                        mode2 = 1;
                        mode3 = 1;
                        break;
                    default:
                        break;
                }
                CanbusFactory.sendParam(0x12, mode1);
                CanbusFactory.sendParam(0x13, mode2);
                CanbusFactory.sendParam(0x14, mode3);

                // Payload byte 3 carries two 2-bit fields, in bits 0-1 and bits 4-5.
                int level1 = (frame[offset + 5] >> 0) & 3;
                CanbusFactory.sendParams(0x1D, new int[]{level1});

                int level2 = (frame[offset + 5] >> 4) & 3;
                CanbusFactory.sendParam(0x1E, level2);

                // Individual bits 0, 1, 2, 7, 6 and 4 of payload byte 4 each go to a separate
                // param.
                int zt = (frame[offset + 6] >> 0) & 1;
                CanbusFactory.sendParams(0x0D, new int[]{zt});

                int zt1 = (frame[offset + 6] >> 1) & 1;
                CanbusFactory.sendParam(0x0B, zt1);

                int zt2 = (frame[offset + 6] >> 2) & 1;
                CanbusFactory.sendParam(0x0E, zt2);

                int zt3 = (frame[offset + 6] >> 7) & 1;
                CanbusFactory.sendParam(0x0F, zt3);

                int zt4 = (frame[offset + 6] >> 6) & 1;
                CanbusFactory.sendParam(0x10, zt4);

                int zt5 = (frame[offset + 6] >> 4) & 1;
                CanbusFactory.sendParam(0x35, zt5);

                int zt6 = (frame[offset + 7] >> 0) & 3;
                CanbusFactory.sendParam(0x0C, zt6);

                int distance = frame[offset + 9] & 0xFF;
                // 0xFF means no reading and sends 0. Otherwise the raw byte is scaled, so 5
                // becomes 5 * 10 + 600 = 650.
                if (distance == 0xFF) {
                    AirControl.setDistance(0);
                } else {
                    AirControl.setDistance((distance * 10) + 600);
                }
                return;
            }
        }
    }

    @Override
    public void onBytes(byte[] data) {
        if (data != null) {
            SystemServices.getLogger().log(LogType.CANBUS, "OBD Rcv--> " + HexFormatter.toHexString(data, 0, data.length));
        }

        if (data != null && data.length > 0) {
            // When a chunk would overflow the buffer, everything held, including any pending
            // frame, is dropped before the copy.
            if (rxLength + data.length > 1024) {
                rxLength = 0;
                frameStart = 0;
                frameEnd = 0;
            }

            System.arraycopy(data, 0, rxBuffer, rxLength, data.length);
            rxLength += data.length;

            // A frame left incomplete by the previous chunk starts at index 0
            if (frameEnd != 0) {
                // The checksum byte of the pending frame has not arrived yet, so the call waits
                // for more data.
                if (frameEnd >= rxLength) {
                    return;
                }
                // This is the same sum as in the main scan, with the start byte at index 0, so the
                // command is at index 1.
                byte checksum = rxBuffer[1];

                for (int index = 2; index < frameEnd; ++index) {
                    checksum += rxBuffer[index];
                }

                checksum = (byte)(checksum ^ 255);
                if (checksum == rxBuffer[frameEnd]) {
                    parseFrame(rxBuffer, 1, frameEnd - 1);
                    byte[] ack = new byte[]{-1};
                    // Each frame that passes the checksum queues a one-byte acknowledgement.
                    AppState.routeQueue.offer(ack);
                    // Scanning resumes after the checksum byte on success. On failure it resumes
                    // at index 1, just past the rejected start byte.
                    frameStart = frameEnd + 1;
                } else {
                    frameStart = 1;
                }

                frameEnd = 0;
            }

            // Stopping two bytes short of the end ensures that the length byte at frameStart + 2
            // is readable.
            for (; frameStart < rxLength - 2; frameStart++) {
                if (rxBuffer[frameStart] == 46) {
                    // The checksum index is the start plus 3 plus the payload length. For a start
                    // at 0 with length byte 5, the checksum is at index 8.
                    frameEnd = (0xFF & rxBuffer[frameStart + 2]) + frameStart + 3;
                    if (frameEnd >= rxLength) {
                        // Keep the frame length relative to its start for the next chunk
                        frameEnd -= frameStart;
                        break;
                    }

                    byte checksum = rxBuffer[frameStart + 1];

                    for (int index = frameStart + 2; index < frameEnd; ++index) {
                        checksum += rxBuffer[index];
                    }

                    checksum = (byte)(checksum ^ 255);
                    if (checksum == rxBuffer[frameEnd]) {
                        // The parsed length is the payload length plus 2. With length byte 4 it is
                        // 6, just enough for the 0x1D and 0x1E checks.
                        parseFrame(rxBuffer, frameStart + 1, frameEnd - frameStart - 1);

                        byte[] ack = new byte[]{-1};
                        AppState.routeQueue.offer(ack);

                        // The loop increment then moves past the checksum byte.
                        frameStart = frameEnd;
                    } else {
                        ++frameStart;
                    }

                    frameEnd = 0;
                }
            }

            // Consumed bytes are dropped and the rest moved to the front. An incomplete frame
            // therefore starts at index 0, which the pending branch above relies on.
            if (frameStart != 0) {
                rxLength -= frameStart;
                if (rxLength != 0) {
                    System.arraycopy(rxBuffer, frameStart, rxBuffer, 0, rxLength);
                }
                frameStart = 0;
            }
            return;
        }
        // Null or empty input only causes a 100 ms pause, and the buffer is left as it is.
        SystemController.sleepQuietly(100L);
    }

    /**
     * Starts at -1 so that the first call produces 0; after that it alternates between 1 and 0.
     */
    public int frameToggle = -1;

    public final void sendToggleFrame(int value) {
        // The toggle picks byte 34 when it is 0 and 204 when it is 1, so consecutive calls differ
        // in that byte.
        frameToggle = (frameToggle + 1) % 2;

        int[] frameA = new int[8];
        frameA[0] = 0xE3;
        frameA[1] = 0x33;
        frameA[2] = 0x05;
        // The cast keeps only the low byte, so a value of 200 is stored here as -56.
        frameA[3] = (byte) value;
        frameA[4] = frameToggle == 0 ? 34 : 204;
        frameA[5] = 0x25;
        frameA[6] = 0;
        frameA[7] = 0xAA;
        // The same eight values go out three times as MCU data, once as an array and twice as
        // separate arguments.
        SerialDeviceSetup.sendMcuData(frameA);

        SerialDeviceSetup.sendMcuData(227, 51, 5, (byte) value, frameToggle == 0 ? 34 : 204, 0x25, 0, 0xAA);
        SerialDeviceSetup.sendMcuData(227, 51, 5, (byte) value, frameToggle == 0 ? 34 : 204, 0x25, 0, 0xAA);

        // Send multiple times
        sendFrame(new byte[]{
                0x2E,
                0x33,
                0x05,
                (byte) value,
                (byte) (frameToggle == 0 ? 34 : 204),
                0x25,
                0,
                (byte) 0xAA,
                0,
        });
        // Each frame gets its own array because sendFrame writes the checksum into it. The length
        // byte 5 puts that checksum at index 8, the last slot.
        sendFrame(new byte[]{
                0x2E,
                0x33,
                0x05,
                (byte) value,
                (byte) (frameToggle == 0 ? 34 : 204),
                0x25,
                0,
                (byte) 0xAA,
                0,
        });
        sendFrame(new byte[]{
                0x2E,
                0x33,
                0x05,
                (byte) value,
                (byte) (frameToggle == 0 ? 34 : 204),
                0x25,
                0,
                (byte) 0xAA,
                0,
        });
    }
}
