/*
 * Exchanges framed packets with a serial control unit: received frames start with 0x2E and are
 * checked against an inverted additive checksum, and sendPacket builds outgoing ones the same way.
 * The constructor starts a private worker thread and registers runnables on ChannelTable queues
 * that copy DataState values into the status fields. When acc turns on, workTask starts touchTask,
 * which debounces GPIO inputs 5 and 6 and calls sendStatus every 60 ms. Touch events and status
 * codes arrive through listener callbacks and go out as packets, and received 0x92 frames keep
 * postponing the watchdog pulse.
 */
package device;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.SparseIntArray;

import app.App;
import app.audio.AudioChannels;
import app.lorbetec.KeyProgrammer;
import app.settings.ChannelTable;
import app.settings.DataState;
import app.settings.MainControl;
import app.settings.MainController;
import app.util.ObjectListener;
import app.util.RunnableQueue;
import app.util.SyncLocks;
import app.util.SystemUtil;

import com.valdetra.jni.ToolsJni;

import java.util.Arrays;
import java.util.Calendar;

public class ControlDevice extends SerialPlugin<ControlDevice.ControlCodec> implements StatusListener, ObjectListener {

    /**
     * Receive codec: the header is the single byte 0x2E, the length is taken from the byte passed
     * to readLength, and the header check is always required.
     */
    public class ControlCodec extends FrameParser {

        public final int[] header10 = new int[]{0x2E};

        public ControlCodec() {

        }

        @Override
        public boolean verifyChecksum(int checksum) {
            int v1 = trailer;
            int v2 = frameLength;
            // Adds trailer, length and every buffered byte, then inverts the low byte; e.g.
            // trailer 0x03, length 2 and data 0x01, 0x02 sum to 8, so the received byte must be
            // 0xF7.
            int v3 = (v1 & 0xFF) + (v2 & 0xFF);
            for (int i = 0; i < frameLength; ++i) {
                int data = buffer[i];
                v3 += data & 0xFF;
            }

            return ((v3 ^ 0xFF) & 0xFF) == (checksum & 0xFF);
        }

        @Override
        public boolean readLength(int length) {

            // Only the first length after frameLength is cleared is kept, masked to 0..255.
            if (frameLength == null) {
                frameLength = length & 0xFF;
            }

            return frameLength != null;
        }

        @Override
        public int[] getHeader() {
            return header10;
        }

        @Override
        public boolean needsHeaderCheck() {
            return true;
        }
    }

    public final boolean enabled = false;

    public AudioChannels.TouchEvent lastEvent;

    /**
     * First status byte: statusTask drives bit 0x02 from accOn, 0x04 from seatbeltOn and 0x08 from
     * handbrakeOn, and sets 0x20 while doorLocked is not 1; other bits keep their initial value
     * from 0x31.
     */
    public int modeFlags;
    /**
     * Second status byte, set by touchTask: 0x01 means the left side is active without the
     * combined state, 0x02 the same for the right, and 0x04 means the combined state more than
     * 1000 ms after lastTouchTime.
     */
    public int trackFlags;

    public int brightness;
    public int angle;

    public int stateA;
    public int stateB;

    public int[] params;
    public int stateC;
    public int stateD;

    /**
     * Gap between the two debounce counters below which touchTask holds the combined state on; its
     * value of 12 equals the counter ceiling.
     */
    public final int maxCount;
    public final int stepSize;
    public final int repeatLimit;

    public int leftCounter;
    public int rightCounter;

    public boolean leftActive;
    public boolean rightActive;
    public boolean active;

    public SparseIntArray keyMap;
    /**
     * Start of the 1000 ms wait before bit 0x04 of trackFlags can be set; statusTask restarts it
     * when modeFlags changes while the door is locked.
     */
    public long lastTouchTime;

    public Handler workHandler;

    /**
     * Unless the boolean system property checked below is set, drives GPIO 7 high for 800 ms and
     * then low; the sleep blocks the worker thread, pausing touchTask meanwhile. statusTask arms
     * it 240000 ms after acc turns on, and each 0x92 frame re-arms it for 6000 ms, so steady 0x92
     * frames keep postponing it.
     */
    public Runnable watchdogTask = new Runnable() {
        @Override
        public void run() {

            if (SystemUtil.getBooleanProperty("sys.fyt.platform.dog", false)) {
                return;
            }
            ToolsJni.cmd_251_Normal_Io_Set(7, 1);
            SystemUtil.sleep(800L);
            ToolsJni.cmd_251_Normal_Io_Set(7, 0);
        }
    };

    public final Runnable statusTask = new Runnable() {

        public int lastAcc = -1;

        @Override
        public void run() {

            int flags = modeFlags;

            if (DataState.accOn == 1) {
                flags |= 0x02;
            } else {
                flags &= ~0x02;
            }

            if (DataState.seatbeltOn == 1) {
                flags |= 0x04;
            } else {
                flags &= ~0x04;
            }

            if (DataState.handbrakeOn == 1) {
                flags |= 0x08;
            } else {
                flags &= ~0x08;
            }

            if (DataState.doorLocked == 1) {
                flags &= ~0x20;
            } else {
                flags |= 0x20;
            }

            if (modeFlags != flags) {
                modeFlags = flags;
                if (DataState.doorLocked == 1) {
                    lastTouchTime = SystemClock.elapsedRealtime();
                }
            }

            if (lastAcc != DataState.accOn) {
                lastAcc = DataState.accOn;
                // Every acc change cancels a pending pulse; only a switch to on re-arms it, after
                // 4 × 60000 = 240000 ms.
                workHandler.removeCallbacks(watchdogTask);
                if (lastAcc == 1) {
                    workHandler.postDelayed(watchdogTask, 4 * 60000);
                }
            }
        }
    };

    public final Runnable touchTask = new Runnable() {
        @Override
        public void run() {

            // With acc off the task returns without reposting, ending the 60 ms loop until
            // workTask posts it again.
            boolean enabledNow  = DataState.accOn == 1;
            if(!enabledNow){
                return;
            }
            boolean changed = false;
            int flags = trackFlags;
            // While doorLocked is 1 both inputs read as high without a GPIO read, so both counters
            // only count down.
            boolean left = DataState.doorLocked == 1 ? true : ToolsJni.cmd_252_Normal_Io_Get(5) != 0;
            boolean right = DataState.doorLocked == 1 ? true : ToolsJni.cmd_252_Normal_Io_Get(6) != 0;
            boolean active;

            // Debounce: each low read counts up, and at 4 the side turns active and the counter
            // jumps to 12, where further low reads keep it. Each high read counts down by one, so
            // a side at 12 turns inactive after 12 high ticks, about 720 ms at the 60 ms period.
            if (!left) {
                leftCounter++;
                if (leftCounter >= 4 && !leftActive) {
                    changed = true;
                    leftActive = true;
                }
                if (leftCounter >= 4) {
                    leftCounter = 12;
                }
            } else {
                if (leftCounter > 0) {
                    leftCounter--;

                    if (leftCounter <= 0 && leftActive) {
                        changed = true;
                        leftActive = false;
                    }

                    if (leftCounter < 0) {
                        leftCounter = 0;
                    }
                }
            }

            if (!right) {
                rightCounter++;
                if (rightCounter >= 4 && !rightActive) {
                    changed = true;
                    rightActive = true;
                }
                if (rightCounter >= 4) {
                    rightCounter = 12;
                }
            } else {
                if (rightCounter > 0) {
                    rightCounter--;

                    if (rightCounter <= 0 && rightActive) {
                        changed = true;
                        rightActive = false;
                    }

                    if (rightCounter < 0) {
                        rightCounter = 0;
                    }
                }
            }

            active = leftCounter >= 2 && rightCounter >= 2;

            if (active != ControlDevice.this.active){

                // Falling hysteresis: the combined state stays on while either counter is above 0
                // and their gap is below maxCount; e.g. counters 12 and 1 (gap 11) keep it, while
                // 12 and 0 (gap 12) drop it. While it is held, changed is set on every tick.
                if(!active&&ControlDevice.this.active){
                    if((leftCounter > 0||rightCounter > 0)&&Math.abs(leftCounter - rightCounter) < maxCount){
                        active = true;
                    }
                }

                ControlDevice.this.active = active;
                changed = true;
            }

            if (changed) {
                long thirty = SystemClock.elapsedRealtime();
                // For example, with lastTouchTime 5000 and now 5800, ok is false and bit 0x04 is
                // cleared.
                boolean ok = thirty - lastTouchTime > 1000 && active;

                if (ControlDevice.this.leftActive && !active) {
                    flags |= 0x01;
                } else {
                    flags &= ~0x01;
                }
                if (ControlDevice.this.rightActive && !active) {
                    flags |= 0x02;
                } else {
                    flags &= ~0x02;
                }
                if (ok) {
                    flags |= 0x04;
                } else {
                    flags &= ~0x04;
                }

                if (trackFlags != flags) {
                    trackFlags = flags;
                }

                MainController.getInstance().updateScreenOption(4096, leftActive);
                MainController.getInstance().updateScreenOption(8192, rightActive);

                // With a side active, after 600 ms setPanelMode(1) runs if mcuOn is not 1, or
                // setPanelState(0) runs if mcuOn is 1 and touchSensor is nonzero.
                if ((leftActive || rightActive)) {
                    if (DataState.mcuOn != 1) {
                        if (workHandler != null) {
                            workHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    MainControl.setPanelMode(1);
                                }
                            }, 600);
                        }
                    } else {
                        if (DataState.touchSensor != 0) {
                            if (workHandler != null) {
                                workHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        MainControl.setPanelState(0);
                                    }
                                }, 600);
                            }
                        }
                    }
                }
            }

            // Removing before reposting leaves one pending copy even if workTask also posted this
            // task; each tick sends one status packet.
            if (workHandler != null) {
                sendStatus();
                workHandler.removeCallbacks(this);
                workHandler.postDelayed(this, 60);
            }

        }
    };

    public final Runnable brightnessTask = new Runnable() {
        @Override
        public void run() {

            int value = DataState.brightnessLevel;
            if (value != brightness) {
                brightness = Math.max(0, Math.min(value, 255));
            }
        }
    };

    public int angleRange;
    public final Runnable angleTask = new Runnable() {
        @Override
        public void run() {
            int raw = DataState.steeringAngle;
            if(raw<0){
                raw = angleRange / 2;
            }
            int result = raw - angleRange / 2;
            float scaled = result;
            int i = angleRange / 2;
            // Maps raw 0..angleRange to about 28..228 around 128; with the default range 160 (half
            // 80), raw 160 gives 228.5 → 228, raw 80 gives 128 and raw 0 gives 28.5 → 28.
            int finalValue = (int) ((scaled * 100.0F) / i + 0.5F + 128.0F);
            if (angle != finalValue) {
                angle = finalValue;
            }
        }
    };

    public final ObjectListener paramListener = new ObjectListener() {
        @Override
        public void onEvent(Object message) {

            try {
                // The message is read as {id, value}; a wrong type or too short an array throws
                // and is swallowed, leaving params unchanged.
                int[] in = (int[]) message;
                int[] copy = Arrays.copyOf(params, params.length);

                // Ids 0x0E, 0x0F, 0x12 and 0x13 go to indices 0, 1, 4 and 5, while 0x10, 0x11,
                // 0x14 and 0x15 go to 3, 2, 7 and 6; e.g. {0x12, 7} sets index 4. Other ids change
                // nothing.
                switch (in[0]) {
                    case 0x0E:
                    case 0x0F:
                    case 0x12:
                    case 0x13:
                        copy[in[0] - 0x0E] = in[1];
                        break;
                    case 0x10:
                        copy[3] = in[1];
                        break;
                    case 0x11:
                        copy[2] = in[1];
                        break;
                    case 0x14:
                        copy[7] = in[1];
                        break;
                    case 0x15:
                        copy[6] = in[1];
                        break;
                }

                if (!Arrays.equals(params, copy)) {
                    params = Arrays.copyOf(copy, copy.length);
                }
            } catch (Exception e) {
            }
        }
    };

    public final Runnable idleTask = new Runnable() {
        @Override
        public void run() {
        }
    };

    public final Runnable workTask = new Runnable() {
        public int lastState = -1;

        @Override
        public void run() {

            if (lastState == DataState.accOn) {
                return;
            }

            lastState = DataState.accOn;

            // Acc on starts touchTask after 2000 ms; acc off drops any pending run, and a running
            // loop also stops on its next tick.
            if (lastState == 1) {
                workHandler.postDelayed(touchTask, 2000);
            } else {
                workHandler.removeCallbacks(touchTask);
            }
        }
    };

    public final Runnable initTask = new Runnable() {
        @Override
        public void run() {

            if (DataState.panelReady == 0) {
                sendPacket(9, 1, 0);
            }
        }
    };

    public long tickCount = 0;

    public ControlDevice(int can, int baudRate) {
        super(can, baudRate);

        lastEvent = new AudioChannels.TouchEvent(0, 0, 0);
        keyMap = new SparseIntArray();
        modeFlags = 0x31;
        trackFlags = 0x00;
        brightness = 0;
        angle = 128;
        params = new int[]{10, 10, 10, 10, 10, 10, 10, 10};

        stateA = 0;
        stateB = 0;
        stateC = 0;
        stateD = 0;

        angleRange = 0;
        maxCount = 12;
        stepSize = 4;
        repeatLimit = 2;

        leftCounter = 0;
        rightCounter = 0;

        leftActive = false;
        rightActive = false;
        active = false;

        lastTouchTime = 0;

        HandlerThread thread = new HandlerThread("817_360_Work");
        thread.start();
        workHandler = new Handler(thread.getLooper());
        keyMap.put(0, 0);
        keyMap.put(1, 1);
        keyMap.put(2, 2);
        keyMap.put(5, 3);
        keyMap.put(6, 4);
        keyMap.put(7, 17);
        keyMap.put(8, 18);
        keyMap.put(9, 19);
        keyMap.put(10, 20);
        keyMap.put(11, 22);
        keyMap.put(12, 23);
        keyMap.put(13, 24);
        keyMap.put(14, 33);
        keyMap.put(15, 34);
        keyMap.put(16, 35);
        keyMap.put(17, 36);
        keyMap.put(18, 37);
        keyMap.put(19, 38);
        keyMap.put(3, 39);
        keyMap.put(4, 40);
        keyMap.put(20, 41);
        keyMap.put(21, 42);
        keyMap.put(22, 48);
        keyMap.put(23, 49);

        protocol = new ControlCodec();
        protocol.loadHeader();

        ChannelTable.listenerBus.add(this);

        ToolsJni.setInputForGpio(5, 1);
        ToolsJni.setInputForGpio(6, 1);

        ChannelTable.statusQueue.addRunnable(statusTask, 0);
        ChannelTable.touchQueue.addRunnable(statusTask, 0);
        ChannelTable.brightnessQueue.addRunnable(statusTask, 0);

        RunnableQueue queue = ChannelTable.mainQueue;
        queue.addRunnable(statusTask, 1);

        ChannelTable.angleQueue.addRunnable(angleTask, 1);
        SyncLocks.writeLock.addRunnable(brightnessTask, 1);
        ChannelTable.paramBus.add(paramListener);
        ChannelTable.stateQueue.addRunnable(initTask, 0);
        queue.addRunnable(workTask, 1);

        // Four times the persisted maximum, so the default 40 gives 160; until this line
        // angleRange is 0.
        int pri = SystemProperties.getInt("persist.fyt.track_angle_max", 40);
        angleRange = pri*4;
    }

    @Override
    public void onEvent(Object data) {
        if (data == null) return;
        lastEvent = (AudioChannels.TouchEvent)data;
        // Scale screen coordinates (800x480) to the 0..4096 range
        int x = lastEvent.x*4096/800;
        // For example, x 400 and y 240 both give 2048, sent as bytes 0x08 and 0x00; multiplying
        // before dividing keeps integer precision.
        int y = lastEvent.y*4096/480;
        // Action 0 sends flag 1 and action 1 sends flag 0, each followed by x and y as big-endian
        // 16-bit values; other actions send nothing.
        if(lastEvent.action == 0){
            sendPacket(0x05,0x05,0x01,(x>>8)&255,x&255,(y>>8)&255,y&255);
        }else if(lastEvent.action == 1){
            sendPacket(0x05,0x05,0x00,(x>>8)&255,x&255,(y>>8)&255,y&255);
        }

    }

    @Override
    public void onStatus(int flags) {
        // Codes without a keyMap entry give -1 and send nothing; e.g. code 7 gives position 17 and
        // the packet 9, 1, 17.
        int pos = keyMap.get(flags, -1);
        if (pos != -1) {
            sendPacket(9, 1, pos);
        }
    }

    @Override
    public void handleFrame(int[] payload) {
        int ctrl = payload[0];
        switch (ctrl) {
            case 0x92:
                // Each 0x92 frame cancels the pending watchdog pulse and, while accOn and mcuOn
                // are both 1, re-arms it for 6000 ms.
                workHandler.removeCallbacks(watchdogTask);
                if (DataState.accOn == 1) {
                    if (DataState.mcuOn == 1) {
                        workHandler.postDelayed(watchdogTask, 6000);
                    }
                }

                if (!SystemUtil.hasIndex(payload, 2)) {
                    return;
                }

                // With a nonzero third byte, KeyProgrammer is enabled only when bit 2 of
                // payload[1] is clear and bits 0 and 1 are set: 0x03 enables, while 0x07 and 0x01
                // disable. A zero third byte enables it.
                if (payload[2] != 0) {
                    boolean left = (payload[1] & 0x01) == 1;
                    boolean right = ((payload[1] >> 1) & 0x01) == 1;
                    boolean recoder = ((payload[1] >> 2) & 0x01) == 0;
                    if (recoder) {
                        recoder = recoder && left && right;
                    }
                    KeyProgrammer.instance.setEnabled(recoder);
                } else {
                    KeyProgrammer.instance.setEnabled(true);
                }
                return;
            case 0x98:
                if (!SystemUtil.hasIndex(payload, 1)) {
                    return;
                }
                break;
            default:
                break;
        }
    }

    public void sendStatus() {
        // Command 0x03 with count 0x08, followed by the eight status values.
        sendPacket(
                0x03,
                0x08,
                modeFlags,
                trackFlags,
                brightness,
                angle,
                stateA,
                stateB,
                stateC,
                stateD
        );

        if (tickCount % 5 == 0) {
            int[] frame = new int[2 + params.length];
            frame[0] = 0x68;
            frame[1] = 0x08;
            for (int i = 0; i < params.length; ++i) {
                frame[2 + i] = params[i];
            }
            sendPacket(frame);
        }

        // Tick 0 and every 50th call after it send the date and restart the count; because these
        // are multiples of 5 they also send params. At 60 ms per call that is about every 3 s.
        if (tickCount % 50 == 0) {
            sendDateTime();
            if (tickCount != 0) {
                tickCount = 0;
            }
        }

        tickCount++;
    }

    public void sendDateTime() {
        Calendar c = Calendar.getInstance();
        int y = c.get(Calendar.YEAR) - 2000;
        int M = c.get(Calendar.MONTH) + 1;
        int d = c.get(Calendar.DAY_OF_MONTH);
        boolean is24 = DateFormat.is24HourFormat(App.getInstance());
        int H = is24 ? c.get(Calendar.HOUR_OF_DAY) : (c.get(Calendar.HOUR) == 0 ? 12 : c.get(Calendar.HOUR));

        int m = c.get(Calendar.MINUTE);
        int s = c.get(Calendar.SECOND);

        Log.e("Device",
                String.format("%d-%d-%d %d:%d:%d", y, M, d, H, m, s) + " is24: " + is24);

        // The first value is 0 for 24-hour format and 1 for 12-hour format, followed by year to
        // second.
        sendPacket(0x04, 0x07, (is24 ? 0 : 1), y, M, d, H, m, s);
    }

    public void sendPacket(int... input) {
        int len = input == null ? 0 : input.length;
        if (len == 0) {
            return;
        }

        int[] data = new int[len + 2];
        data[0] = 0x2E;
        int checksum = 0;
        for (int i = 0; i < len; ++i) {
            int value = input[i];
            checksum += value;
            data[i + 1] = value;
        }

        // The checksum is the sum of the inputs XORed with 0xFF, header excluded; e.g.
        // sendPacket(9, 1, 0) writes {0x2E, 9, 1, 0, 0xF5}.
        data[len + 1] = checksum ^ 0xFF;

        if (host != null) {
            host.write(data);
        }
    }
}
