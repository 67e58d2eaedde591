/*
 * Connects a vehicle bus module to the MCU in both directions: it sends outgoing 227-prefixed
 * messages carrying the clock, a source/playback state code and a volume value, and it decodes
 * incoming frames into numbered parameters. onInit sets the module settings from the upper half of
 * CanBusState.lastSource and always queues the clock task. When the bus is enabled, it also queues
 * the settings task and hooks tempTask and settingsTask to timers and sensor events; onRelease
 * removes every one of those registrations. parseFrame branches first on the byte after offset and
 * then on lastSource, so frame types 115, 116 and 122 produce output only for particular
 * lastSource values. All shared state is read from static holders rather than kept in this class.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.Time;

public class CanbusClimate extends BaseModule {

    /**
     * Wraps sendSettings so it can be queued at init and re-run each time sensor event A or E
     * fires.
     */
    public Runnable settingsTask = new Runnable() {
        @Override
        public void run() {
            sendSettings();
        }
    };
    /**
     * Registered on timerD and timerE so the volume value from sendTempLimits is resent on each
     * tick.
     */
    public Runnable tempTask = new Runnable() {
        @Override
        public void run() {
            sendTempLimits();
        }
    };
    public Runnable clockTask = new Runnable() {
        @Override
        public void run() {
            // Time.month is 0-based and year is a full year, so the message adjusts both; for
            // example January (month 0) is sent as 1.
            Time timeNow = new Time(Time.getCurrentTimezone());
            timeNow.setToNow();
            // Payload order after the three header values is hour, minute, year minus 2000, month,
            // day; only the last three are narrowed to byte.
            MessageSender.CommandSender.sendMcuData(new int[]{227, 5, -47, timeNow.hour, timeNow.minute, (byte) (timeNow.year - 2000), (byte) (timeNow.month + 1), (byte) timeNow.monthDay});
        }
    };

    /**
     * Builds a payload whose first byte is the payload length minus two (4 for six bytes, 5 for
     * seven), followed by 208 and the modeCode result, then prefixes 227 and sends it.
     */
    public static void sendSettings() {
        int i = 7;
        // lastSource 268 selects the shorter six-byte layout; every other value uses seven bytes.
        int[] dataBuffer = CanBusState.lastSource == 268 ? new int[6] : new int[7];
        int i2 = 0;
        // Filler 32 stays in slots 3 and up unless currentSource is 1.
        for (int i3 = 0; i3 < dataBuffer.length; i3++) {
            dataBuffer[i3] = 32;
        }
        if (CanBusState.lastSource == 268) {
            dataBuffer[0] = 4;
        } else {
            dataBuffer[0] = 5;
        }
        dataBuffer[1] = 208;
        dataBuffer[2] = modeCode();
        if (AppContext.SourceState.currentSource == 1) {
            // Worked example with encodedTime 9000: layout 268 gives 900-875=25, then 35 and 40
            // (9000 as big-endian bytes); the other layout sends 18000 as 70, 80 and then 35, 40.
            int encodedTime = CanSensors.TimeState.encodedTime;
            if (CanBusState.lastSource == 268) {
                dataBuffer[3] = (encodedTime / 10) - 875;
                dataBuffer[4] = (encodedTime >> 8) & 255;
                dataBuffer[5] = encodedTime & 255;
            } else {
                dataBuffer[3] = (encodedTime * 2) >> 8;
                dataBuffer[4] = (encodedTime * 2) & 255;
                dataBuffer[5] = (encodedTime >> 8) & 255;
                dataBuffer[6] = encodedTime & 255;
            }
        }
        // The message is always one byte longer than the payload so the 227 header fits in front;
        // i is set to that same length for the copy loop.
        int[] msgBytes = CanBusState.lastSource == 268 ? new int[7] : new int[8];
        msgBytes[0] = 227;
        if (CanBusState.lastSource == 268) {
            i = 7;
        } else {
            i = 8;
        }
        // Copy the payload behind the 227 header byte
        while (i2 < i - 1) {
            // The byte cast stores values above 127 as negatives, so 208 goes out as -48, and
            // out-of-range slot 3 values wrap.
            msgBytes[i2 + 1] = (byte) dataBuffer[i2];
            i2++;
        }
        MessageSender.CommandSender.sendMcuData(msgBytes);

    }
    /**
     * Maps the current source to a small code. Source 1 gives 1 for modeFlags 65536 to 65538, 2
     * for flags 0 or 1, and 0 otherwise. Source 4 gives 0, 4 or 3 for playState 1, 2 or 3, and 0
     * otherwise. Source 5 gives 5, sources 8 and 10 give 4, and every other source falls through
     * to 0.
     */
    public static byte modeCode() {
        switch (AppContext.SourceState.currentSource) {
            case 0:
            case 2:
                break;
            case 1:
                int flags = CanSensors.TimeState.modeFlags;
                // The condition is true only when flags is outside 65536..65538; only those three
                // values reach the return of 1.
                if (flags - 65536 != 0 && 1 != flags - 65536 && 2 != flags - 65536) {
                    if (flags + 0 == 0 || 1 == flags - 0) {
                        return 2;
                    }
                    break;
                } else {
                    return 1;
                }
            case 4:
                if (Media.MediaState.playState != 1) {
                    if (Media.MediaState.playState != 2) {
                        if (Media.MediaState.playState == 3) {
                            return 3;
                        }
                        break;
                    } else {
                        return 4;
                    }
                } else {
                    return 0;
                }
            case 3:
            case 6:
            case 7:
            case 9:
            default:
                break;
            case 5:
                return 5;
            case 8:
            case 10:
                return 4;
        }
        return 0;
    }


    @Override
    public void onInit() {
        // Upper 16 bits of lastSource: 268 gives id 0, 65804 (65536+268) gives 1, and 131340
        // (131072+268) gives 2. Case 2 leaves packageNames as it was, and so does any other id.
        int id = (CanBusState.lastSource >> 16) & 65535;
        this.settings.mode = 0;
        this.settings.option = 1;
        this.settings.flags = 0;
        this.settings.priority = 0;
        switch (id) {
            case 0:
                this.settings.packageNames = null;
                break;
            case 1:
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                break;
            case 2:
                this.settings.option = 1;
                break;
        }
        // The clock is queued even when the bus is disabled; the rest is wired only when isEnabled
        // returns true.
        CanbusFactory.addToQueueJ(clockTask);
        if (CanBusState.isEnabled()) {
            CanbusFactory.addToQueueJ(settingsTask);
            Audio.SpeedListeners.timerD.addCallback(tempTask, 0);
            Audio.SpeedListeners.timerE.addCallback(tempTask, 0);
            CanSensors.SensorEvents.eventA.addCallback(settingsTask, 1);
            CanSensors.SensorEvents.eventE.addCallback(settingsTask, 1);
        }

    }

    @Override
    public void parseFrame(byte[] frame, int offset, int length) {

        // Dispatch uses the second byte after offset. Frame bytes are signed, so every field below
        // is masked after shifting to drop sign-extended bits.
        switch (frame[offset + 1]) {
            case 64: {
                // Parameter 98 takes bit 0 of byte 2; parameter 99 takes the low two bits of byte
                // 3.
                CanbusFactory.sendParam(98, frame[offset + 2] & 1);
                CanbusFactory.sendParam(99, frame[offset + 3] & 3);
                break;
            }
            case 115: {
                if (CanBusState.isEnabled()) {
                    // Only lastSource 268 and 65804 emit a steering delta. They pass the same
                    // bytes (byte 3 first, then byte 2) and differ only in the last argument.
                    switch (CanBusState.lastSource) {
                        case 268: {
                            CanbusFactory.sendSteerAngleDelta(frame[offset + 3], frame[offset + 2], 32768, false, 8960);
                            break;
                        }
                        case 65804: {
                            CanbusFactory.sendSteerAngleDelta(frame[offset + 3], frame[offset + 2], 32768, false, 8180);
                            break;
                        }
                    }
                }
                break;
            }
            case 116: {
                // Frame 116 is decoded only for lastSource 268.
                switch (CanBusState.lastSource) {
                    case 268: {
                        CanbusFactory.sendParam(13, (frame[offset + 4] >> 4) & 1);
                        CanbusFactory.sendParam(11, (frame[offset + 4] >> 3) & 1);
                        CanbusFactory.sendParam(21, frame[offset + 4] & 7);
                        // Bits 4 to 6 of byte 5 pick which of parameters 18, 19 and 20 are set.
                        // Value 0 sets only 18, 1 sets 18 and 20, 2 sets 20, 3 sets 19 and 20, 4
                        // sets 19, and values 5 to 7 clear all three.
                        switch ((frame[offset + 5] >> 4) & 7) {
                            case 0:
                                CanbusFactory.sendParam(19, 0);
                                CanbusFactory.sendParam(18, 1);
                                CanbusFactory.sendParam(20, 0);
                                break;
                            case 1:
                                CanbusFactory.sendParam(19, 0);
                                CanbusFactory.sendParam(18, 1);
                                CanbusFactory.sendParam(20, 1);
                                break;
                            case 2:
                                CanbusFactory.sendParam(19, 0);
                                CanbusFactory.sendParam(18, 0);
                                CanbusFactory.sendParam(20, 1);
                                break;
                            case 3:
                                CanbusFactory.sendParam(19, 1);
                                CanbusFactory.sendParam(18, 0);
                                CanbusFactory.sendParam(20, 1);
                                break;
                            case 4:
                                CanbusFactory.sendParam(19, 1);
                                CanbusFactory.sendParam(18, 0);
                                CanbusFactory.sendParam(20, 0);
                                break;
                            default:
                                CanbusFactory.sendParam(19, 0);
                                CanbusFactory.sendParam(18, 0);
                                CanbusFactory.sendParam(20, 0);
                                break;
                        }
                        CanbusFactory.sendParam(10, (frame[offset + 5] >> 1) & 1);
                        // Each side is a 5-bit field in the top bits of byte 6 (left) or byte 7
                        // (right); the persist.fyt.reversetemp system property swaps the two
                        // sources.
                        int leftTempRaw = (frame[offset + 6] >> 3) & 31;
                        int rightTempRaw = (frame[offset + 7] >> 3) & 31;
                        if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                            leftTempRaw = (frame[offset + 7] >> 3) & 31;
                            rightTempRaw = (frame[offset + 6] >> 3) & 31;
                        }
                        // Raw 0 and 30 are reported as the markers -2 and -3
                        switch (leftTempRaw) {
                            case 0:
                                CanbusFactory.sendParam(27, -2);
                                break;
                            case 30:
                                CanbusFactory.sendParam(27, -3);
                                break;
                            default:
                                // Other raw values scale by 5 from 175: raw 1 sends 180 and raw 29
                                // sends 320.
                                CanbusFactory.sendParam(27, (leftTempRaw * 5) + 175);
                                break;
                        }
                        switch (rightTempRaw) {
                            case 0:
                                CanbusFactory.sendParam(28, -2);
                                break;
                            case 30:
                                CanbusFactory.sendParam(28, -3);
                                break;
                            default:
                                CanbusFactory.sendParam(28, (rightTempRaw * 5) + 175);
                                break;
                        }
                        // Parameter 12 is the inverse of bit 2 of byte 7, so a set bit sends 0.
                        int zone=(((frame[offset + 7] >> 2) & 1) == 0)?1:0;
                        CanbusFactory.sendParam(12, zone);
                        CanbusFactory.sendParam(14, (frame[offset + 7] >> 1) & 1);
                        break;
                    }
                }
                break;
            }
            case 122: {
                switch (CanBusState.lastSource) {
                    case 131340:
                        // Frame 122 is decoded only for lastSource 131340. Fan values 1 to 14 are
                        // sent to parameter 27 as fan+17 (1 becomes 18, 14 becomes 31); 0 and 15
                        // to 255 send nothing.
                        int fan = frame[offset + 2] & 255;
                        if (fan >= 1 && fan <= 14) {
                            CanbusFactory.sendParamArray(27, new int[]{fan + 17});
                        }
                        CanbusFactory.sendParam(10, (frame[offset + 4] >> 5) & 1);
                        CanbusFactory.sendParam(12, (frame[offset + 4] >> 3) & 1);
                        CanbusFactory.sendParam(21, frame[offset + 4] & 7);
                        CanbusFactory.sendParam(16, (frame[offset + 5] >> 6) & 1);
                        // Parameter 11 is 1 only when byte 6 equals exactly 20.
                        if ((frame[offset + 6] & 255) == 20) {
                            CanbusFactory.sendParam(11, 1);
                        } else {
                            CanbusFactory.sendParam(11, 0);
                        }
                        CanbusFactory.sendParam(65, (frame[offset + 7] >> 2) & 1);
                        // The low three bits of byte 7 use the same mapping as frame 116 for
                        // values 0 to 3. Bit 2 also feeds parameter 65, so whenever it is set the
                        // default branch clears 18, 19 and 20.
                        switch (frame[offset + 7] & 7) {
                            case 0:
                                CanbusFactory.sendParam(19, 0);
                                CanbusFactory.sendParam(18, 1);
                                CanbusFactory.sendParam(20, 0);
                                break;
                            case 1:
                                CanbusFactory.sendParam(19, 0);
                                CanbusFactory.sendParam(18, 1);
                                CanbusFactory.sendParam(20, 1);
                                break;
                            case 2:
                                CanbusFactory.sendParam(19, 0);
                                CanbusFactory.sendParam(18, 0);
                                CanbusFactory.sendParam(20, 1);
                                break;
                            case 3:
                                CanbusFactory.sendParam(19, 1);
                                CanbusFactory.sendParam(18, 0);
                                CanbusFactory.sendParam(20, 1);
                                break;
                            default:
                                CanbusFactory.sendParam(19, 0);
                                CanbusFactory.sendParam(18, 0);
                                CanbusFactory.sendParam(20, 0);
                                break;
                        }
                        break;
                }
                break;
            }
        }
    }

    @Override
    public void onRelease() {
        // Undoes every registration from onInit, including those added only when the bus is
        // enabled.
        CanbusFactory.removeFromQueueJ(clockTask);
        CanbusFactory.removeFromQueueJ(settingsTask);
        Audio.SpeedListeners.timerD.removeCallback(tempTask);
        Audio.SpeedListeners.timerE.removeCallback(tempTask);
        CanSensors.SensorEvents.eventA.removeCallback(settingsTask);
        CanSensors.SensorEvents.eventE.removeCallback(settingsTask);
    }

    @Override
    public void sendValues(int pointer, int[] intArray, float[] floatArray, String[] strings) {
        // Only pointer 0 with at least two ints forwards anything; the first two ints follow the
        // header values 227, 2, -32.
        if (pointer == 0 && intArray != null && intArray.length >= 2) {
            MessageSender.CommandSender.sendMcuData(227, 2, -32, intArray[0], intArray[1]);
        }
    }

    @Override
    public CanbusLib.CanResult queryState(int pointer, int[] intArray, float[] floatArray, String[] strings) {
        return null;
    }

    /**
     * mask1 must index slotValues within 0..99; any other value sends nothing.
     */
    @Override
    public void registerCallbackWithMask(CanbusLib.BusBuffer busBuffer, int mask1, int mask2) {
        if (mask1 >= 0 && mask1 < 100) {
            ServiceHub.CanProtocol.sendInts(busBuffer, mask1, CanBusState.slotValues[mask1]);
        }
    }

    /**
     * Sends the volume level as slot 2 of a four-byte payload headed by 2 and 210. The cap is 28
     * for lastSource 65804 and 31 for 268, so volume 30 sends 28 or 30. For 131340 nothing is
     * sent.
     */
    public void sendTempLimits() {
        int[] dataBuffer = new int[4];
        for (int i = 0; i < dataBuffer.length; i++) {
            dataBuffer[i] = 32;
        }
        dataBuffer[0] = 2;
        dataBuffer[1] = 210;
        // Sources other than the three listed leave slot 2 at filler 32 unless the mute check
        // below overrides it.
        switch (CanBusState.lastSource) {
            case 131340:
                return;
            case 65804:
                if (Audio.VolumeState.volumeLevel >= 28) {
                    dataBuffer[2] = 28;
                } else {
                    dataBuffer[2] = Audio.VolumeState.volumeLevel;
                }
                break;
            case 268:
                if (Audio.VolumeState.volumeLevel >= 31) {
                    dataBuffer[2] = 31;
                } else {
                    dataBuffer[2] = Audio.VolumeState.volumeLevel;
                }
                break;
            default:
                break;
        }
        // Mute or a zero volume forces 0 whatever the cap.
        if (Audio.VolumeState.muteFlag == 1 || Audio.VolumeState.volumeLevel == 0) {
            dataBuffer[2] = 0;
        }
        int[] msgBytes = new int[5];
        msgBytes[0] = 227;
        for (int i = 0; i < 4; i++) {
            // As in sendSettings, the byte cast turns 210 into -46 in the outgoing array.
            msgBytes[i + 1] = (byte) dataBuffer[i];
        }
        MessageSender.CommandSender.sendMcuData(msgBytes);
    }

}
