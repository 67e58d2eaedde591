/*
 * Links the head unit to a serial device through frames of the form 0x2E, command, payload length,
 * payload and a complemented-sum checksum, all built by sendFrame. In one direction, listeners
 * registered in the constructor feed car state from DataState and ChannelTable channels into
 * shared fields (light flags, brightness, steering value, packed LED levels, aux bytes), and any
 * change resends the whole 0x03 status frame. Touch, clock, coordinate and mode-command frames go
 * out the same way. In the other direction, onData feeds incoming bytes to SteerFrameParser, and
 * applyFrame turns a 0x03 frame back into LED levels. The static sendEnabled flag picks the
 * direction: when false the constructor stops after registering touch, and only then does
 * applyFrame act.
 */
package device;

import android.os.SystemClock;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;

import app.App;
import app.audio.AudioChannels;
import app.canbus.CanbusFactory;
import app.input.ClickDetector;
import app.input.InputRouter;
import app.input.KeyDispatcher2;
import app.settings.ChannelTable;
import app.settings.DataState;
import app.settings.MainControl;
import app.util.ObjectListener;
import app.util.SyncLocks;
import app.util.SystemUtil;

import java.util.Arrays;

public class CarDataPlugin extends PluginHost.PluginAdapter {

	/**
	 * When false, the constructor skips all sending registrations and applyFrame handles incoming
	 * status frames instead; every status-frame send also checks this flag.
	 */
	public static boolean sendEnabled = true;

    public Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            sendAngle();
        }
    };

    public Runnable resendTask = new Runnable() {
        @Override
        public void run() {
            sendAngle();
        }
    };

    public Runnable timeSyncTask = new Runnable() {
        // Last clock second and 12/24-hour flag sent; -1 forces a send on the first run.
        public long t = -1;
        public int is24 = -1;

        @Override
        public void run() {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            long now = time.toMillis(false) / 1000;
            int is24hr = DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;
            // Sends only when the clock second or the 12/24-hour setting has changed since the
            // last run.
            if (t != now || is24 != is24hr) {
                t = now;
                is24 = is24hr;
                // Time.month is 0-based, hence +1; the year goes out as an offset from 2000, so
                // 2024 becomes 24. The second byte of every frame here counts the payload bytes
                // that follow, 7 in this case.
                sendFrame(0x04, 0x07,is24hr,
                        (byte)(time.year-2000), (byte)(time.month+1), (byte)time.monthDay,
                        (byte)time.hour, (byte)time.minute, (byte)time.second);
                if (sendEnabled) {
                    // The status frame is repeated along with each clock update.
                    sendFrame(0x03, 0x08, lightFlagsA, lightFlagsB, brightness, steerAngleValue, ledBytes1, ledBytes2, auxA, auxB);
                }
            }
        }
    };


    public SteerFrameParser parser = new SteerFrameParser();
    /**
     * Full steering range in raw units; stays 0 unless the constructor reads the system property.
     */
    public int trackAngleMax = 0;

    /**
     * Minimum gap between two touch-move frames.
     */
    public static long minSendIntervalMs = 80;

    //--------------Light---------------
    public int lightFlagsA = 0x31;
    public int lightFlagsB = 0x0;
    public int brightness = 0x0;
    /**
     * Computed while trackAngleMax is still 0; the constructor overwrites it with the real centre.
     */
    public int steerAngleValue = trackAngleMax / 2;
    public int ledBytes1 = 0;
    public int ledBytes2 = 0;
    /**
     * Not read in the code shown; ledDataListener only copies it.
     */
    public int[] levelBuffer = new int[]{10, 10, 10, 10, 10, 10, 10, 10};
    public int auxA = 0x0;
    public int auxB = 0x0;
    public long lastSendTime = 0;


    public final Runnable lightStateTask = new Runnable() {
        @Override
        public void run() {
            // Bits 0x02, 0x04 and 0x08 are rebuilt from DataState; all other bits, such as the
            // initial 0x31, are kept.
            int flags = lightFlagsA;
            if (DataState.accOn == 1) {
                flags |= 0x02;
            } else {
                flags &= ~0x02;
            }

            if (DataState.flagV == 1) {
                flags |= 0x04;
            } else {
                flags &= ~0x04;
            }

            if (DataState.frontLight == 1) {
                flags |= 0x08;
            } else {
                flags &= ~0x08;
            }

            if (flags != lightFlagsA) {
                lightFlagsA = flags;

                // Records the send time only while DataState.sendActive is 1.
                if (DataState.sendActive == 1) {
                    lastSendTime = SystemClock.elapsedRealtime();
                }
                if(sendEnabled) {
                    sendFrame(0x03, 0x08, lightFlagsA, lightFlagsB, brightness, steerAngleValue, ledBytes1, ledBytes2, auxA, auxB);
                }
            }
        }
    };

    public final Runnable lightFlagsTask = new Runnable() {
        @Override
        public void run() {
            int flagsA = lightFlagsA;
            // Starts from a copy of lightFlagsA, so every bit except 0x01, 0x02 and 0x04 mirrors
            // lightFlagsA. With lightFlagsA at 0x31 and all three lamps off, the result is 0x30.
            int flagsB = flagsA;
            if (DataState.lampOne == 1) {
                flagsB |= 0x01;
            } else {
                flagsB &= ~0x01;
            }

            if (DataState.lampTwo == 1) {
                flagsB |= 0x02;
            } else {
                flagsB &= ~0x02;
            }

            if (DataState.lampThree == 1) {
                flagsB |= 0x04;
            } else {
                flagsB &= ~0x04;
            }

            if (flagsB != lightFlagsB) {
                lightFlagsB = flagsB;
                if(sendEnabled) {
                    // Sends the local flagsA copy, which matches lightFlagsA as read at the start
                    // of this run.
                    sendFrame(0x03, 0x08, flagsA, lightFlagsB, brightness, steerAngleValue, ledBytes1, ledBytes2, auxA, auxB);
                }
            }
        }
    };

    public final Runnable brightnessTask = new Runnable() {
        @Override
        public void run() {
            int brightness = DataState.brightnessLevel;
            if (brightness != CarDataPlugin.this.brightness) {
                // Clamps to 0..255 but sends nothing; the new value goes out with the next status
                // frame.
                CarDataPlugin.this.brightness = Math.max(0, Math.min(brightness, 255));
            }
        }
    };


    public final Runnable steerAngleTask = new Runnable() {
        @Override
        public void run() {
            int angle = DataState.steerAngleRaw;
            int max = trackAngleMax;
            // A negative raw angle counts as centred.
            if (angle < 0) {
                angle = max/2;
            }
            // Maps the raw range 0..max onto 1..255 around 128. With the default max of 160: raw
            // 80 gives 128, raw 160 gives 127 + 128.5 and is cut to 255, and raw 0 gives -127 +
            // 128.5 = 1.5, which truncates to 1.
            angle -= max / 2;
            float directionValue = 127;
            int value = (int) ((angle * directionValue) / (max / 2) + 0f + 0.5f + 128);
            // Clamps raw angles above max into the byte range.
            if (value > 255) {
                value = 255;
            }
            if (value < 0) {
                value = 0;
            }
            Log.e("Device1", "============== DataMain.sSteerAngle:"+DataState.steerAngleRaw+" value:"+value);
            if (CarDataPlugin.this.steerAngleValue != value) {
                CarDataPlugin.this.steerAngleValue = value;
                if(sendEnabled) {
                    sendFrame(0x03, 0x08, lightFlagsA, lightFlagsB, brightness, value, ledBytes1, ledBytes2, auxA, auxB);
                }
            }
        }
    };



        //---------leds----------
    public int ledLevel1 = 0;
    public int ledLevel2 = 0;
    public int ledLevel3 = 0;
    public int ledLevel4 = 0;
    public int ledLevel5 = 0;
    public int ledLevel6 = 0;
    public int ledLevel7 = 0;
    public int ledLevel8 = 0;

    /**
     * Handles LED level messages of the form {channel, level} for channels 14 to 21. Each level,
     * capped at 10, is inverted into a 2-bit value: level 0 gives 3, level 5 gives 15/10 = 1, and
     * level 10 gives 0.
     */
    public final ObjectListener ledDataListener = new ObjectListener() {
        @Override
        public void onEvent(Object msg) {
            try {
                // A bad message, such as a wrong type or a short array, throws and is ignored by
                // the empty catch.
                int[] buf = (int[]) msg;
                int[] oldBuffer = Arrays.copyOf(levelBuffer, levelBuffer.length);
                if (buf[1] >= 10) {
                    buf[1] = 10;
                }
                switch (buf[0]) {
                    case 14:
                        ledLevel1 = (10 - buf[1]) * 3 / 10;
                        break;
                    case 15:
                        ledLevel2 = (10 - buf[1]) * 3 / 10;
                        break;
                    case 16:
                        ledLevel3 = (10 - buf[1]) * 3 / 10;
                        break;
                    case 17:
                        ledLevel4 = (10 - buf[1]) * 3 / 10;
                        break;
                    case 18:
                        ledLevel5 = (10 - buf[1]) * 3 / 10;
                        break;
                    case 19:
                        ledLevel6 = (10 - buf[1]) * 3 / 10;
                        break;
                    case 20:
                        ledLevel7 = (10 - buf[1]) * 3 / 10;
                        break;
                    case 21:
                        ledLevel8 = (10 - buf[1]) * 3 / 10;
                        break;

                }
                // Packs four 2-bit levels into one byte, with channel 14 in bits 0-1 and channel
                // 17 in bits 6-7; b2 does the same for channels 18 to 21. applyFrame undoes this
                // packing.
                int b1 = 0x3 & ledLevel1 | (0x3 & ledLevel2) << 2 | (0x3 & ledLevel3) << 4 | (0x3 & ledLevel4) << 6;
                int b2 = 0x3 & ledLevel5 | (0x3 & ledLevel6) << 2 | (0x3 & ledLevel7) << 4 | (0x3 & ledLevel8) << 6;
                CarDataPlugin.this.ledBytes1 = b1;
                CarDataPlugin.this.ledBytes2 = b2;
                if(sendEnabled) {
                    sendFrame(0x03, 0x08, lightFlagsA, lightFlagsB, brightness, steerAngleValue, b1, b2, auxA, auxB);
                }
            } catch (Exception e) {
            }
        }
    };

    public ObjectListener touchListener = new ObjectListener() {
        // Time of the last touch frame, used to throttle moves.
        public long lastTouchSendTime = 0;
        public AudioChannels.TouchEvent lastTouch = new AudioChannels.TouchEvent(0,0,0);

        @Override
        public void onEvent(Object msg) {
            if (msg == null) {
                return;
            }
            AudioChannels.TouchEvent event =(AudioChannels.TouchEvent) msg;
            // Stored even when touch sending is disabled.
            lastTouch = event;
            if (DataState.touchEnabled != 1 || DataState.sendActive != 1) {
                return;
            }
            // Scales an 800x480 screen to 0..4095 on each axis; x = 400 gives 2048, sent as the
            // bytes 0x08, 0x00.
            int xNew = event.x * 4096 / 800;
            int yNew = event.y * 4096 / 480;
            int action = event.action;
            // Action 2 (move) is throttled to one frame per minSendIntervalMs. Action 0 sends
            // payload code 0x01 and action 1 sends 0x00, and both reset the throttle clock.
            if (action == 2) {
                long now = SystemClock.elapsedRealtime();
                if (now - lastTouchSendTime > minSendIntervalMs) {
                    lastTouchSendTime = now;
                    sendFrame(0x05,0x05,0x10, xNew >> 8 & 0xff, xNew & 0xff, yNew >> 8 & 0xff, yNew & 0xff);
                }
            } else if (action == 0) {
                lastTouchSendTime = SystemClock.elapsedRealtime();

                sendFrame(0x05,0x05,0x01, xNew >> 8 & 0xff, xNew & 0xff, yNew >> 8 & 0xff, yNew & 0xff);
            } else if (action == 1) {
                lastTouchSendTime = SystemClock.elapsedRealtime();
                sendFrame(0x05, 0x05, 0x00, xNew >> 8 & 0xff, xNew & 0xff, yNew >> 8 & 0xff, yNew & 0xff);
            }
        }
    };

    /**
     * Mode 0 sends 0xF2 and then 0xF1 after 20 ms, sleeping on the calling thread; mode 1 sends
     * 0xF0. Any other value sends nothing.
     */
    public void sendModeCommand(int mode) {
        if (mode == 0) {
            sendFrame(0x02, 0x02, 0xF2, 0x00);
            SystemUtil.sleep(20);
            sendFrame(0x02, 0x02, 0xF1, 0x00);
        } else if (mode == 1) {
            sendFrame(0x02, 0x02, 0xF0, 0x00);
        }
    }

    /**
     * Parser for frames that start with 0x2E. It works with the FrameParser base class, whose
     * frameLength, trailer and buffer fields hold the parsed frame.
     */
    public class SteerFrameParser extends FrameParser {

        @Override
        public boolean readLength(int val) {
            frameLength = val;
            return frameLength != null;
        }

        @Override
        public boolean verifyChecksum(int val) {
            // Adds the trailer value (the byte applyFrame checks against 0x03), the length and
            // each payload byte, then requires the low byte of its complement to equal val. This
            // is the same checksum that sendFrame writes.
            int checksum = trailer & 0xff;
            checksum += frameLength & 0xff;
            for (int i=0; i < frameLength; i++) { checksum += (byte) buffer[i]& 0xff;}
            return ((byte) val & 0xff)  ==  ((~checksum &0xff) & 0xff);
        }

        @Override
        public boolean needsHeaderCheck() {
            return true;
        }

        @Override
        public int[] getHeader() {
            return new int[] { (byte) 0x2E };
        }
    }

    /**
     * Raw bytes of the frame being parsed, kept so that a rejected frame can be fed again; the
     * index wraps to 0 after 280 bytes.
     */
    public final int[] rxBuffer = new int[280];
    public int rxCount = 0;

    @Override
    public void onData(byte[] data){
        if (data == null || data.length == 0) {
            return;
        }
        int[] intData = SystemUtil.bytesToUnsignedInts(data);
        for (int i : intData) {
            if (rxCount >= rxBuffer.length) {
                rxCount = 0;
            }
            rxBuffer[rxCount++] = i;
            boolean foundMessage = false;
            // From the cases handled here, feed returns 1 for a complete valid frame, -1 for a
            // rejected frame and -2 for a stream reset; 0 means the frame is still incomplete.
            switch (parser.feed(i)) {
                case 0:
                    break;
                case 1:
                    rxCount = 0;
                    // got a message, run handler and empty stream buffer
                    if (parser.needsHeaderCheck()) {
                        // The payload is rebuilt as the trailer byte followed by frameLength
                        // buffered bytes, so a status frame arrives at applyFrame as 9 ints
                        // starting with 0x03.
                        int[] payload = new int[parser.frameLength + 1];
                        payload[0] = parser.trailer;
                        System.arraycopy(parser.buffer, 0, payload, 1, parser.frameLength);
                        applyFrame(payload);
                    } else {
                        applyFrame(Arrays.copyOfRange(parser.buffer, 0, parser.frameLength));
                    }
                    // The parser must be reset before the next byte is fed.
                    parser.reset();
                    break;
                case -1:
                    foundMessage = true;
                    break;
                case -2:
                    rxCount = 0;
                    break;
            }
            if (foundMessage) {
                // rejected frame: feed the buffered bytes after the first one through again
                int oldLength = rxCount;
                rxCount = 0;
                if (oldLength > 1) {
                    // Recurses through onData with a shorter byte run each time.
                    onData(SystemUtil.toBytes(Arrays.copyOfRange(rxBuffer, 1, oldLength-1)));
                }
            }
        }
    }

    public CarDataPlugin() {
        parser = new SteerFrameParser();
        // Reloads the header for the parser just created, replacing the one made by the field
        // initializer.
        parser.loadHeader();
        // Touch is registered before the sendEnabled check, so touch frames go out in both modes.
        ChannelTable.touchChannel.register(touchListener);
		if (!sendEnabled) {
			return;
		}
        // The property stores the limit in quarter units: the default 40 gives a range of 160 with
        // its centre at 80, and the steering state is seeded with that centre.
        int angle = SystemProperties.getInt("persist.fyt.track_angle_max", 40) * 4;
        trackAngleMax = angle;
        steerAngleValue = (angle / 2);
        DataState.steerAngleRaw = (angle / 2);
        // The second argument to register is 0 for three channels and 1 for the rest; what it
        // selects is defined by the channel classes.
        ChannelTable.sourceChannel.register(lightStateTask,0);
        ChannelTable.modeChannel.register(lightStateTask,0);
        ChannelTable.powerChannel.register(lightStateTask,0);
        ChannelTable.flagChannel.register(lightStateTask,1);
        ChannelTable.lightChannel.register(lightFlagsTask,1);
        ChannelTable.steerChannel.register(steerAngleTask,1);
        SyncLocks.writeLock.register(brightnessTask, 1);
        ChannelTable.cameraChannel.register(ledDataListener);
        SyncLocks.ioLock.register(updateTask, 1);
        SyncLocks.eventLock.register(updateTask, 1);
        CanbusFactory.addToQueueJ(timeSyncTask);
        // Handlers 13 and 14 pass the integer on to handleCommand and sendModeCommand. Both return
        // false after acting.
        InputRouter.getInstance().setHandler(13, new InputRouter.InputHandler<Integer>() {
            @Override
            public boolean handle(Integer msg) {
                if (msg == null) {
                    return false;
                }
                handleCommand(msg);
                return false;
            }
        });

        InputRouter.getInstance().setHandler(14, new InputRouter.InputHandler<Integer>() {
            @Override
            public boolean handle(Integer msg) {
                if (msg == null) {
                    return false;
                }
                sendModeCommand(msg);
                return false;
            }
        });

        // Conditions 11 and 12 send mode commands as a side effect of being tested and always
        // report false.
        InputRouter.getInstance().setCondition(11, new InputRouter.Condition() {
            @Override
            public boolean test() {
                sendModeCommand(0);
                return false;
            }
        });

        InputRouter.getInstance().setCondition(12, new InputRouter.Condition() {
            @Override
            public boolean test() {
                sendModeCommand(1);
                return false;
            }
        });

        // A single press of key 0x22f sends the 0xF1 mode frame and consumes the key; combos are
        // not handled.
        KeyDispatcher2.getInstance().registerMultiHandler(0x22f, new ClickDetector() {
            @Override
            public boolean handleSingle(int keyCount) {
                sendFrame(0x02, 0x02, 0xF1, 0);
                return true;
            }

            @Override
            public boolean handleCombo(int keyCount, int type) {
                return false;
            }
        });

    }

    /**
     * Returns the decimal digit at position index of |value|; for 1234567 with index 2, (1234567 %
     * 1000) / 100 = 5.
     */
    public int digitGet(long value, int index) {
        double mod = Math.pow(10, index + 1);
        double div = Math.pow(10, index);
        return (int) ((Math.abs(value) % mod) / div);
    }

    public void sendAngle() {
        double fLong = DataState.firstCoord ;
        double sLong = DataState.secondCoord ;

        // Scales by 10000 and truncates, keeping four decimal places; 12.3456 becomes 123456.
        long firstLong = (long) (fLong * 10000);
        long secondLong = (long) (sLong * 10000);

        // Payload of 19 bytes: for each coordinate, a sign byte (1 if negative) followed by its
        // digits, most significant first. The second coordinate has 9 digits and the first has 8;
        // higher digits are dropped.
        sendFrame(0x14,0x13,secondLong >= 0 ? 0 : 1, digitGet(secondLong, 8),
            digitGet(secondLong, 7), digitGet(secondLong, 6),
            digitGet(secondLong, 5), digitGet(secondLong, 4),
            digitGet(secondLong, 3), digitGet(secondLong, 2),
            digitGet(secondLong, 1), digitGet(secondLong, 0),
            firstLong >= 0 ? 0 : 1, digitGet(firstLong, 7),
            digitGet(firstLong, 6), digitGet(firstLong, 5),
            digitGet(firstLong, 4), digitGet(firstLong, 3),
            digitGet(firstLong, 2), digitGet(firstLong, 1),
            digitGet(firstLong, 0));
    }

    public void applyFrame(int[] bytesA) {
		// Incoming status frames are applied only in receive mode, when sendEnabled is false.
		if (sendEnabled) {
			return;
		}
		if (bytesA.length != 9 || bytesA[0] != 0x03) {
		    return;
        }
        // Bytes 5 and 6 hold the packed LED levels made by ledDataListener; each 2-bit field v
        // becomes (3 - v) * 10 / 3, so 3 gives 0, 2 gives 3, 1 gives 6 and 0 gives 10.
        int leds1 = bytesA[5];

        int leds2 = bytesA[6];
        MainControl.setLedLevel1((3-(leds1 & 0x03))*10/3);
        MainControl.setLedLevel2((3-((leds1 >> 2) & 0x03))*10/3);
        MainControl.setLedLevel3((3-((leds1 >> 4) & 0x03))*10/3);
        MainControl.setLedLevel4((3-((leds1 >> 6) & 0x03))*10/3);
        MainControl.setLedLevel5((3-(leds2 & 0x03))*10/3);
        MainControl.setLedLevel6((3-((leds2 >> 2) & 0x03))*10/3);
        MainControl.setLedLevel7((3-((leds2 >> 4) & 0x03))*10/3);
        MainControl.setLedLevel8((3-((leds2 >> 6) & 0x03))*10/3);
    }

    /**
     * Writes 0x2E, the given ints and a checksum made by XORing the sum of their low bytes with
     * 0xFF. For 0x02, 0x02, 0xF1, 0x00 the sum is 0xF5 and the frame is 2E 02 02 F1 00 0A. Callers
     * pass the command and payload length as the first two ints.
     */
    public void sendFrame(int... bytes) {
        int size = bytes == null ? 0 : bytes.length;
        if (size <= 0) {
            return;
        }
        int val = 0;
        int i = 0;
        int[] buff = new int[size+2];
        buff[i++] = 0x2E;
        for (int b : bytes) {
            val += b & 0xff;
            buff[i++] = b;
        }
        buff[i++] = (val ^ 0xff);
        if (host != null) {
            host.write(buff);
        }
    }

    /**
     * Types 0 and 1 match sendModeCommand. Types 2 to 5 first send mode 0 (including its 20 ms
     * sleep) and then a one-byte 0x09 command; types 6 and 7 send the 0x09 command alone.
     */
    public void handleCommand(int type) {
        if (type == 0) {
            sendFrame(0x02, 0x02, 0xF2, 0x00);
            SystemUtil.sleep(20);
            sendFrame(0x02, 0x02, 0xF1, 0x00);
        } else if (type == 1) {
            sendFrame(0x02, 0x02, 0xF0, 0x00);
        } else if (type == 2) {
            sendModeCommand(0);
            sendFrame(0x09, 0x01, 0x01);
        } else if (type == 3) {
            sendModeCommand(0);
            sendFrame(0x09, 0x01, 0x02);
        } else if (type == 4) {
            sendModeCommand(0);
            sendFrame(0x09, 0x01, 0x03);
        } else if (type == 5) {
            sendModeCommand(0);
            sendFrame(0x09, 0x01, 0x04);
        } else if (type == 6) {
            sendFrame(0x09, 0x01, 37); //0x25
        } else if (type == 7) {
            sendFrame(0x09, 0x01, 41); //0x29
        }
    }
}
