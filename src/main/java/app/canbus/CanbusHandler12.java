/*
 * Turns bus adapter traffic into head unit actions and answers with MCU commands. onBytes gathers
 * raw bytes into 11-byte frames (0x55 0x09 … 0xAA) and passes each to the module in
 * CanBusState.baseModule. parseFrame switches on the frame's first byte and turns radar, door,
 * climate, key, text and time records into CanbusFactory parameters, key events or app actions. In
 * the other direction, sendValues and the Runnables attached in onInit (display, limit, compass,
 * clock, startup polling, acknowledgement) send data through CommandSender whenever their event
 * sources fire. onInit and onRelease must be paired. Volume and treble are kept in stateStore so
 * that pollTask can send them again.
 */
package app.canbus;

import android.app.ActivityManager;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;

import appcontext.AirControl;
import appcontext.EventBus;
import appcontext.SourceState;
import canbuslib.BusBuffer;
import canbuslib.CanResult;
import cancommands.BusSender;
import cancommands.CanbusState;
import app.canbus2.TemperatureDecoder;
import media.MediaState;
import messagesender.CommandSender;
import phone.ModeState;
import app.radio2.RadioCommands;
import radio.SensorEvents;
import radio.TimeState;
import app.util.AppLauncher;
import app.util.ByteArrayListener;
import app.util.HexFormatter;
import app.util.ModuleCallbackList;
import app.util.PrefIntStringCache;
import app.util.SyncLocks;
import app.core.SystemServices;
import speed.SpeedListeners;

import java.lang.reflect.Array;
import java.util.List;

import util.log.LogType;

/**
 * Implements ByteArrayListener, so raw adapter bytes arrive in onBytes. Through the BaseModule
 * overrides, the module takes part in the init, release, frame parsing, value sending and callback
 * registration flow.
 */
public class CanbusHandler12 extends BaseModule implements ByteArrayListener {
    /**
     * Attached in onInit to both sensors and to the speed, rpm and runnable queues. Each time any
     * of them fires, the current display state is sent again through CanbusState. onRelease
     * detaches it from each of these.
     */
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            CanbusState.sendDisplayState();
        }
    };

    /**
     * Attached to both speed listeners, so a report from either one sends the limit frame again.
     */
    public Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            CanbusState.sendLimitFrame();
        }
    };

    /**
     * Last seen value of bit 4 in the first data byte of a type-74 frame. It lets setArmBackCar
     * run only when that bit changes.
     */
    public int lastBit = 0;
    public float heading = 0.0f;
    /**
     * Starts at 255, which is not one of the sector codes 0 to 56, so the first compass run always
     * counts as a change.
     */
    public int lastDirection = 255;
    public int direction = 255;

    /**
     * Fires from SyncLocks.readLock. It reads the raw heading, reduces it to a sector code that is
     * a multiple of 8, and reports it only when the code changes.
     */
    public Runnable compassTask = new Runnable() {
        @Override
        public void run() {
            heading = SourceState.rawHeading;
            // map the heading to one of eight 45-degree sectors
            if ((heading <= 22.5d && heading >= 0.0f) || (heading >= 337.5f && heading <= 360.0f)) {
                // North covers both ends of the circle: 10 degrees and 350 degrees both give 0.
                // The even sectors include both of their boundaries and the odd sectors exclude
                // them, so 22.5 gives 0 and 67.5 gives 16, not 8.
                direction = 0;
            } else if (heading > 22.5d && heading < 67.5d) {
                direction = 8;
            } else if (heading >= 67.5f && heading <= 112.5f) {
                direction = 16;
            } else if (heading > 112.5d && heading < 157.5d) {
                direction = 24;
            } else if (heading >= 157.5f && heading <= 202.5f) {
                direction = 32;
            } else if (heading > 202.5d && heading < 247.5d) {
                direction = 40;
            } else if (heading >= 247.5f && heading <= 292.5f) {
                direction = 48;
            } else if (heading > 292.5d && heading < 337.5d) {
                direction = 56;
            } else {
                // Headings below 0 or above 360 also land here and count as north.
                direction = 0;
            }
            // lastDirection is updated even when the log level blocks the send. After the level
            // rises, the next send therefore waits for the next change of sector.
            if (direction != lastDirection) {
                if (SourceState.logLevel > 2) {
                    // The sector code, for example 16 for a heading of 90 degrees, goes out as the
                    // only data value of the 201 command.
                    CommandSender.sendMcuData(227, 201, 2, direction, 0);
                }
                lastDirection = direction;
            }
        }
    };

    /**
     * Static, so every instance shares it. setVolume writes it and then publishes it as parameter
     * 137.
     */
    public static int volume;
    /**
     * Static and shared like volume. setTreble writes it and publishes it as parameter 37.
     */
    public static int treble;
    public final int flagOn = 1;
    public final int flagOff = 2;

    /**
     * Per-class preference cache. Slot 1 holds the volume and slot 2 the treble, both written by
     * the setters and read back by pollTask.
     */
    public PrefIntStringCache stateStore = new PrefIntStringCache(getClass().getSimpleName(), 32);

    /**
     * Configures the module settings and then attaches each task to its event source. Every
     * addListener and queue add here has a matching removal in onRelease.
     */
    @Override
    public void onInit() {
        // Registered before any task that reads the cache is attached.
        stateStore.register();
        ModuleConfig config = this.settings;
        String[] strArr = new String[1];
        strArr[0] = "com.valdetra.canbus";
        // This single package name is also the one cases 92 to 95 of parseFrame compare against
        // the package in front.
        config.packageNames = strArr;
        this.settings.modeA = 1;
        this.settings.modeB = 1;
        this.settings.orientationFlag = 1;
        this.settings.modeC = 1;
        this.settings.modeD = 1;
        // Orientation 1 is Configuration.ORIENTATION_PORTRAIT. In portrait the orientation flag
        // set just above is cleared again.
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            this.settings.orientationFlag = 0;
        }
        SpeedListeners.speedListenerA.addListener(this.updateTask, 1);
        SpeedListeners.speedListenerB.addListener(this.updateTask, 1);
        SensorEvents.sensorA.addListener(this.refreshTask, 1);
        SensorEvents.sensorB.addListener(this.refreshTask, 1);
        EventBus.speedQueue.addListener(this.refreshTask, 1);
        EventBus.rpmQueue.addListener(this.refreshTask, 1);
        EventBus.runnableQueue.addListener(this.refreshTask, 1);
        // The timer queue starts the startup polling cycle through startTask.
        EventBus.timerQueue.addListener(this.startTask, 1);
        // runnableQueue carries both refreshTask and ackTask, so one event on it both refreshes
        // the display and sends the acknowledgement.
        EventBus.runnableQueue.addListener(this.ackTask, 1);
        SyncLocks.readLock.addListener(compassTask, 1);
        // clockTask goes into queue J instead of a listener list, and onRelease removes it from
        // there.
        CanbusFactory.addToQueueJ(this.clockTask);
    }

    /**
     * keyState, lastState and repeatCount carry the press state of keys 113 and 114 from one frame
     * to the next. Both keys share them.
     */
    public int keyState = 0;
    public int lastState = 0;
    public int repeatCount = 0;

    @Override
    public CanResult queryState(int command, int[] intInValues, float[] floatInValues, String[] stringInValues) {
        return null;
    }

    @Override
    public void sendValues(int command, int[] intInValues, float[] floatInValues, String[] stringInValues) {
        switch (command) {
            case 0:
                CommandSender.sendMcuData(227, 144, 2, intInValues[0], intInValues[1]);
                return;
            case 1:
                switch (intInValues[0]) {
                    case 160:
                        setTreble(intInValues[1]);
                        return;
                    case 188:
                        setVolume(intInValues[1]);
                        return;
                    default:
                        CommandSender.sendMcuData(227, 198, 2, intInValues[0], intInValues[1]);
                        return;
                }
            case 24:
                // The source id chooses bytes 4 and 5 of the frame. Ids are paired and each pair
                // shares one frame. For the last two ids byte 4 is 0. An id not listed sends
                // nothing, but keyIndex still flips.
                switch (CanBusState.lastSource) {
                    case 3801543:
                    case 7864775:
                        // Byte 2 carries the caller's value and byte 3 alternates between 34 and
                        // 204 through keyPair. Every frame ends in 0xAA and is written three times
                        // in a row.
                        sendFrame(new byte[]{51, 5, (byte) intInValues[0], (byte) keyPair[keyIndex % 2], 37, 17, -86});
                        sendFrame(new byte[]{51, 5, (byte) intInValues[0], (byte) keyPair[keyIndex % 2], 37, 17, -86});
                        sendFrame(new byte[]{51, 5, (byte) intInValues[0], (byte) keyPair[keyIndex % 2], 37, 17, -86});
                        break;
                    case 3867079:
                    case 7930311:
                        sendFrame(new byte[]{51, 5, (byte) intInValues[0], (byte) keyPair[keyIndex % 2], 37, 18, -86});
                        sendFrame(new byte[]{51, 5, (byte) intInValues[0], (byte) keyPair[keyIndex % 2], 37, 18, -86});
                        sendFrame(new byte[]{51, 5, (byte) intInValues[0], (byte) keyPair[keyIndex % 2], 37, 18, -86});
                        break;
                    case 3932615:
                    case 7995847:
                        sendFrame(new byte[]{51, 5, (byte) intInValues[0], (byte) keyPair[keyIndex % 2], 37, 19, -86});
                        sendFrame(new byte[]{51, 5, (byte) intInValues[0], (byte) keyPair[keyIndex % 2], 37, 19, -86});
                        sendFrame(new byte[]{51, 5, (byte) intInValues[0], (byte) keyPair[keyIndex % 2], 37, 19, -86});
                        break;
                    case 3998151:
                    case 8061383:
                        sendFrame(new byte[]{51, 5, (byte) intInValues[0], (byte) keyPair[keyIndex % 2], 37, 20, -86});
                        sendFrame(new byte[]{51, 5, (byte) intInValues[0], (byte) keyPair[keyIndex % 2], 37, 20, -86});
                        sendFrame(new byte[]{51, 5, (byte) intInValues[0], (byte) keyPair[keyIndex % 2], 37, 20, -86});
                        break;
                    case 12779975:
                        sendFrame(new byte[]{51, 5, (byte) intInValues[0], (byte) keyPair[keyIndex % 2], 0, 17, -86});
                        sendFrame(new byte[]{51, 5, (byte) intInValues[0], (byte) keyPair[keyIndex % 2], 0, 17, -86});
                        sendFrame(new byte[]{51, 5, (byte) intInValues[0], (byte) keyPair[keyIndex % 2], 0, 17, -86});
                        break;
                    case 12845511:
                        sendFrame(new byte[]{51, 5, (byte) intInValues[0], (byte) keyPair[keyIndex % 2], 0, 18, -86});
                        sendFrame(new byte[]{51, 5, (byte) intInValues[0], (byte) keyPair[keyIndex % 2], 0, 18, -86});
                        sendFrame(new byte[]{51, 5, (byte) intInValues[0], (byte) keyPair[keyIndex % 2], 0, 18, -86});
                        break;
                }
                // Flips keyIndex between 0 and 1, so the next command-24 frame uses the other
                // keyPair entry. For example, 0 becomes 1 and then 0 again.
                int i = keyIndex + 1;
                keyIndex = i;
                keyIndex = i % 2;
                return;
            default:
                return;
        }
    }

    public int lastValue = -1;
    /**
     * Two String tables, 5 by 3 and 4 by 3. Every cell starts as null.
     */
    public String[][] labelTableA = ((String[][]) Array.newInstance(String.class, 5, 3));
    public String[][] labelTableB = ((String[][]) Array.newInstance(String.class, 4, 3));

    @Override
    public void parseFrame(byte[] source, int start, int length) {
        switch (source[start]) {
            case 22:
                // Bytes 2 and 3 form an unsigned little-endian 16-bit value, and the mask on byte
                // 3 removes sign extension. It is divided by 100 with truncation. For example,
                // 0x10, 0x27 gives 10000, then 100, published as parameters 115 and 1031.
                CanbusFactory.sendParam(115, new int[]{((source[start + 2] & 255) + ((source[start + 3] << 8) & 65280)) / 100});
                CanbusFactory.sendParam(1031, ((source[start + 2] & 255) + ((source[start + 3] << 8) & 65280)) / 100);
                break;
            case 32: {
                // Key frame: byte 2 is the key code and byte 3 the state, where 1 is press, 0 is
                // release and 2 is held. keyState keeps the signed state, which the loops below
                // mask back to 0 to 255.
                byte state = source[start + 3];
                keyState = state;
                byte code = source[start + 2];
                switch (code) {
                    case -16:
                        // Byte 3 is used as a count: key 7 is sent with 0 that many times, then
                        // once with 1. For example, state 3 gives three sends with 0 and one with
                        // 1; state 0 gives only the send with 1.
                        for (int i = 0; i < (keyState & 0xFF); i++) {
                            BusSender.sendKey(7, 0);
                        }
                        BusSender.sendKey(7, 1);
                        break;
                    case -15:
                        for (int i = 0; i < (keyState & 0xFF); i++) {
                            BusSender.sendKey(8, 0);
                        }
                        BusSender.sendKey(8, 1);
                        break;
                    case 14:
                    case 75:
                        // Acts only on press. Outside apps 12 and 13 it shows the air alert;
                        // inside them it forwards 161/10 to the MCU. The codes that follow use the
                        // same split with their own values.
                        if (state == 1) {
                            int mode = SourceState.currentAppId;
                            if (mode != 12 && mode != 13) {
                                AirControl.showAlert();
                            } else {
                                CommandSender.sendMcuData(227, 198, 2, 161, 10);
                            }
                        }
                        break;
                    case 16:
                    case 73:
                        if (state == 1) {
                            int mode = SourceState.currentAppId;
                            if (mode != 12 && mode != 13) {
                                AirControl.showAlert();
                            } else {
                                CommandSender.sendMcuData(227, 198, 2, 161, 25);
                            }
                        }
                        break;
                    case 17:
                    case 74:
                        if (state == 1) {
                            int mode = SourceState.currentAppId;
                            if (mode != 12 && mode != 13) {
                                // Outside apps 12 and 13, app 1 refreshes the time panel and every
                                // other app resets the air counters.
                                if (mode == 1) {
                                    TimeState.timePanel.refresh();
                                } else {
                                    AirControl.resetCounters();
                                }
                            } else {
                                CommandSender.sendMcuData(227, 198, 2, 161, 26);
                            }
                        }
                        break;
                    case 18:
                        if (state == 1) {
                            // Only app 12 forwards here; app 13 falls to refreshDisplay, unlike
                            // the codes above.
                            if (SourceState.currentAppId == 12) {
                                CommandSender.sendMcuData(227, 198, 2, 161, 12);
                            } else {
                                AirControl.refreshDisplay();
                            }
                        }
                        break;
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                    case 36:
                    case 37:
                    case 38:
                    case 39:
                    case 40:
                    case 41:
                        if (state == 1) {
                            // Codes 32 to 41 become actions 0 to 9. For example, code 35 calls
                            // onKeyPress(3).
                            onKeyPress((source[start + 2] & 0xFF) - 32);
                        }
                        break;
                    case 42:
                        if (state == 1) {
                            int mode = SourceState.currentAppId;
                            // App 2 selects list item 13. Apps 12 and 13 send 161/23. Any other
                            // app does nothing.
                            if (mode == 2) {
                                ModeState.modeHandler.selectItem(13);
                            } else if (mode == 12 || mode == 13) {
                                sendCanMessage(198, 161, 23);
                            }
                        }
                        break;
                    case 43:
                        if (state == 1) {
                            int mode = SourceState.currentAppId;
                            if (mode == 2) {
                                ModeState.modeHandler.selectItem(14);
                            } else if (mode == 12 || mode == 13) {
                                sendCanMessage(198, 161, 24);
                            }
                        }
                        break;
                    case 76:
                        if (state == 1) {
                            int mode = SourceState.currentAppId;
                            if (mode != 12 && mode != 13) {
                                AirControl.showTimer();
                            } else {
                                CommandSender.sendMcuData(227, 198, 2, 161, 11);
                            }
                        }
                        break;
                    case 82:
                        // Unlike code 83, this acts on release (state 0). Both send 161/9 while
                        // app 12 is active.
                        if (state == 0) {
                            if (SourceState.currentAppId == 12) {
                                CommandSender.sendMcuData(227, 198, 2, 161, 9);
                            } else {
                                BusSender.sendKey(3, 0);
                                BusSender.sendKey(3, 1);
                            }
                        }
                        break;
                    case 83:
                        if (state == 1) {
                            if (SourceState.currentAppId == 12) {
                                CommandSender.sendMcuData(227, 198, 2, 161, 9);
                            } else {
                                BusSender.sendKey(4, 0);
                                BusSender.sendKey(4, 1);
                            }
                        }
                        break;
                    case 92:
                        // Codes 92 to 95 send 161/28 to 161/31, but only while the package set in
                        // onInit is the one in front.
                        if (state == 1 && AppLauncher.getTopPackage().equals("com.valdetra.canbus")) {
                            sendCanMessage(198, 161, 28);
                        }
                        break;
                    case 93:
                        if (state == 1 && AppLauncher.getTopPackage().equals("com.valdetra.canbus")) {
                            sendCanMessage(198, 161, 29);
                        }
                        break;
                    case 94:
                        if (state == 1 && AppLauncher.getTopPackage().equals("com.valdetra.canbus")) {
                            sendCanMessage(198, 161, 30);
                        }
                        break;
                    case 95:
                        if (state == 1 && AppLauncher.getTopPackage().equals("com.valdetra.canbus")) {
                            sendCanMessage(198, 161, 31);
                        }
                        break;
                    case 113:
                        // short press fires on release, a long press after five repeats
                        if (lastState != state) {
                            // A short press is 1 followed by 0, or 2 followed by 0 before five
                            // repeats, and sends key 35. A change from 1 to 2 resets repeatCount.
                            // The fifth repeated 2 frame after that sends key 67 once; the
                            // pre-increment ensures it fires only at exactly 5. A release after
                            // that sends no short key.
                            if (state == 0 && lastState == 1 || state == 0 && lastState == 2 && repeatCount < 5) {
                                BusSender.sendKey(35, 0);
                                BusSender.sendKey(35, 1);
                            }
                            repeatCount = 0;
                            // keyState equals state here, so lastState records the state just seen
                            // for the next comparison.
                            lastState = keyState;
                        } else if (state == 2 && ++repeatCount == 5) {
                            BusSender.sendKey(67, 0);
                            BusSender.sendKey(67, 1);
                        }
                        break;
                    case 114:
                        // Same press logic as code 113, with key 34 for a short press and key 68
                        // for a long press. The two codes share lastState and repeatCount.
                        if (lastState != state) {
                            if (state == 0 && lastState == 1 || state == 0 && lastState == 2 && repeatCount < 5) {
                                BusSender.sendKey(34, 0);
                                BusSender.sendKey(34, 1);
                            }
                            repeatCount = 0;
                            lastState = keyState;
                        } else if (state == 2 && ++repeatCount == 5) {
                            BusSender.sendKey(68, 0);
                            BusSender.sendKey(68, 1);
                        }
                        break;
                    default: {
                        // Only codes without a case of their own reach this default branch. The
                        // search stops at the first row whose column 0 matches. When nothing
                        // matches, index equals keyMap.length.
                        lastKey = source[start + 2] & 0xFF;
                        int index = 0;
                        while (index < keyMap.length) {
                            if (lastKey != keyMap[index][0]) {
                                index++;
                                continue;
                            }
                            // A matching row is remembered for the release only when the code is
                            // not 0.
                            if (lastKey != 0) {
                                matchIndex = index;
                            }
                            break;
                        }
                        // Codes 3 and 4 act on every frame that carries them, whatever byte 3
                        // holds. They bypass keyMap and pick a key from the call state.
                        if (lastKey == 3) {
                            int callState = ModeState.callState;
                            // During call states 3, 4 or 5, code 3 sends key 26 instead of key 4.
                            if (callState != 3 && callState != 4 && callState != 5) {
                                BusSender.sendKey(4, 0);
                                BusSender.sendKey(4, 1);
                            } else {
                                BusSender.sendKey(26, 0);
                                BusSender.sendKey(26, 1);
                            }
                        } else if (lastKey == 4) {
                            if (ModeState.callState != 4) {
                                BusSender.sendKey(3, 0);
                                BusSender.sendKey(3, 1);
                            } else {
                                BusSender.sendKey(18, 0);
                                BusSender.sendKey(18, 1);
                            }
                        } else {
                            // Press sends the mapped key with 0 using this frame's row. Release
                            // sends it with 1 using matchIndex and then sets matchIndex to 255, so
                            // a second release sends nothing. For example, code 7 is row 6, key 2:
                            // press sends (2,0) and release sends (2,1).
                            int pressed = source[start + 3] & 0xFF;
                            if (pressed == 1) {
                                if (index < keyMap.length) {
                                    BusSender.sendKey(keyMap[index][1], 0);
                                }
                            } else if (pressed == 0) {
                                if (matchIndex < keyMap.length && matchIndex != 255) {
                                    BusSender.sendKey(keyMap[matchIndex][1], 1);
                                }
                                matchIndex = 255;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 34:
                // Side radar: each of bytes 2 to 5 is read as unsigned and scaled by CanbusState
                // before it is set.
                AirControl.setSideRadarFrontLeft(CanbusState.scaleValue(source[start + 2] & 0xFF));
                AirControl.setSideRadarFrontRight(CanbusState.scaleValue(source[start + 3] & 0xFF));
                AirControl.setSideRadarRearLeft(CanbusState.scaleValue(source[start + 4] & 0xFF));
                AirControl.setSideRadarRearRight(CanbusState.scaleValue(source[start + 5] & 0xFF));
                break;
            case 35: {
                int frontLeft = source[start + 2] & 255;
                int frontRight = source[start + 3] & 255;
                int rearLeft = source[start + 4] & 255;
                int rearRight = source[start + 5] & 255;
                // If all four distances are 0, the radar is hidden. If any distance differs from
                // the last frame and the gate flag is 0, the radar is shown and a four-step
                // countdown task is posted. Unchanged non-zero values leave the shown state as it
                // is.
                if (frontLeft == 0 && frontRight == 0 && rearLeft == 0 && rearRight == 0) {
                    AirControl.setRadarShown(0);
                } else if ((CanbusState.defaultLevelG != frontLeft || CanbusState.defaultLevelH != frontRight
                        || CanbusState.defaultLevelI != rearLeft || CanbusState.defaultLevelJ != rearRight)
                        && SourceState.gateFlag == 0) {
                    AirControl.setRadarShown(1);
                    CanbusState.countdownK = 4;
                    BusSender.postTask(CanbusState.countdownTask);
                }
                // The stored values are updated after the comparison, so the next frame is
                // compared against this one.
                CanbusState.defaultLevelG = frontLeft;
                CanbusState.defaultLevelH = frontRight;
                CanbusState.defaultLevelI = rearLeft;
                CanbusState.defaultLevelJ = rearRight;
                AirControl.setRadarFrontLeft(CanbusState.scaleValue(source[start + 2] & 255));
                AirControl.setRadarFrontRight(CanbusState.scaleValue(source[start + 3] & 255));
                AirControl.setRadarRearLeft(CanbusState.scaleValue(source[start + 4] & 255));
                AirControl.setRadarRearRight(CanbusState.scaleValue(source[start + 5] & 255));
                break;
            }
            case 36: {
                // Door bits, MSB first: bits 7 and 6 go to parameters 1 and 2, swapped when
                // reverseFlag is 1. Bits 5 to 2 go to 4, 3, 5 and 0. The & 1 mask makes sign
                // extension harmless, so 0xC0 sets both 1 and 2.
                int flags = source[start + 2];
                if (CanBusState.reverseFlag == 1) {
                    CanbusFactory.sendParam(1, (flags >> 7) & 1);
                    CanbusFactory.sendParam(2, (flags >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(1, (flags >> 6) & 1);
                    CanbusFactory.sendParam(2, (flags >> 7) & 1);
                }
                CanbusFactory.sendParam(4, (flags >> 5) & 1);
                CanbusFactory.sendParam(3, (flags >> 4) & 1);
                CanbusFactory.sendParam(5, (flags >> 3) & 1);
                CanbusFactory.sendParam(0, (flags >> 2) & 1);
                CanbusFactory.sendParam(98, (source[start + 4] >> 7) & 1);
                break;
            }
            case 37:
                // Bits 2 and 3 of byte 2 go to parameters 99 and 100.
                CanbusFactory.sendParam(99, new int[]{(source[start + 2] >> 2) & 1});
                CanbusFactory.sendParam(100, (source[start + 2] >> 3) & 1);
                break;
            case 38:
                // Bytes 2 and 3 form a signed 16-bit steering value, passed together with the
                // false flag and 5300 exactly as given.
                CanbusFactory.sendSteerAngleSigned16(source[start + 2], source[start + 3], false, 5300);
                break;
            case 39:
                CanbusFactory.sendParam(136, source[start + 2] & 255);
                break;
            case 41: {
                // Climate for every vehicle id except the ten ids handled in case 85. Each
                // vehicle's climate data therefore comes from only one of the two frame types.
                int carId = CanBusState.lastSource;
                if (carId != 3801543 && carId != 3867079 && carId != 3932615 && carId != 3998151
                        && carId != 7864775 && carId != 7930311 && carId != 7995847 && carId != 8061383
                        && carId != 12779975 && carId != 12845511) {
                    CanbusFactory.sendParam(10, new int[]{(source[start + 2] >> 7) & 1});
                    CanbusFactory.sendParam(11, (source[start + 2] >> 6) & 1);
                    CanbusFactory.sendParam(12, (source[start + 2] >> 5) & 1);
                    CanbusFactory.sendParam(13, (source[start + 2] >> 3) & 1);
                    CanbusFactory.sendParam(14, (source[start + 2] >> 2) & 1);
                    CanbusFactory.sendParam(15, (source[start + 2] >> 1) & 1);
                    CanbusFactory.sendParam(16, (source[start + 2] >> 0) & 1);

                    CanbusFactory.sendParam(18, new int[]{(source[start + 3] >> 7) & 1});
                    CanbusFactory.sendParam(19, (source[start + 3] >> 6) & 1);
                    CanbusFactory.sendParam(20, (source[start + 3] >> 5) & 1);
                    // The low three bits of byte 3 give parameter 21, a value from 0 to 7.
                    CanbusFactory.sendParam(21, (source[start + 3] >> 0) & 7);

                    CanbusFactory.sendParam(75, new int[]{(source[start + 6] >> 3) & 1});

                    // Temperatures come from bytes 4 and 8. The boolean system property swaps
                    // which one feeds parameter 27 and which feeds 28.
                    int temperatureA = source[start + 4] & 255;
                    int temperatureB = source[start + 8] & 255;

                    if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                        temperatureA = source[start + 8] & 255;
                        temperatureB = source[start + 4] & 255;
                    }

                    // Two valid ranges, 30 to 60 and 119 to 171. In each, the low end maps to -2
                    // and the high end to -3, and any value outside both maps to -1. Only side A
                    // sets parameter 37: 0 for the first range, 1 for the second. For example, 45
                    // gives 45 with 37=0, 119 gives -2 with 37=1, and 200 gives -1 with 37
                    // unchanged.
                    if (temperatureA >= 30 && temperatureA <= 60) {
                        if (temperatureA == 30) {
                            CanbusFactory.sendParam(27, -2);
                        } else if (temperatureA == 60) {
                            CanbusFactory.sendParam(27, -3);
                        } else {
                            CanbusFactory.sendParam(27, temperatureA);
                        }
                        CanbusFactory.sendParam(37, 0);
                    } else if (temperatureA >= 119 && temperatureA <= 171) {
                        if (temperatureA == 119) {
                            CanbusFactory.sendParam(27, -2);
                        } else if (temperatureA == 171) {
                            CanbusFactory.sendParam(27, -3);
                        } else {
                            CanbusFactory.sendParam(27, temperatureA);
                        }
                        CanbusFactory.sendParam(37, 1);
                    } else {
                        CanbusFactory.sendParam(27, -1);
                    }

                    // Side B uses the same ranges and end markers but leaves parameter 37 alone.
                    if (temperatureB >= 30 && temperatureB <= 60) {
                        if (temperatureB == 30) {
                            CanbusFactory.sendParam(28, -2);
                        } else if (temperatureB == 60) {
                            CanbusFactory.sendParam(28, -3);
                        } else {
                            CanbusFactory.sendParam(28, temperatureB);
                        }
                    } else if (temperatureB >= 119 && temperatureB <= 171) {
                        if (temperatureB == 119) {
                            CanbusFactory.sendParam(28, -2);
                        } else if (temperatureB == 171) {
                            CanbusFactory.sendParam(28, -3);
                        } else {
                            CanbusFactory.sendParam(28, temperatureB);
                        }
                    } else {
                        CanbusFactory.sendParam(28, -1);
                    }

                    // Byte 5 is split into three fields: the low nibble goes to 40, bits 4 to 6 to
                    // 44 and bit 7 to 42.
                    CanbusFactory.sendParam(40, new int[]{source[start + 5] & 15});
                    CanbusFactory.sendParam(44, (source[start + 5] >> 4) & 7);
                    CanbusFactory.sendParam(42, (source[start + 5] >> 7) & 1);
                    CanbusFactory.sendParam(67, (source[start + 6] >> 0) & 1);
                    CanbusFactory.sendParam(17, (source[start + 6] >> 1) & 1);
                    CanbusFactory.sendParam(53, (source[start + 6] >> 2) & 1);
                    CanbusFactory.sendParam(73, (source[start + 6] >> 4) & 1);
                    CanbusFactory.sendParam(74, (source[start + 6] >> 5) & 1);
                    CanbusFactory.sendParam(66, (source[start + 6] >> 7) & 1);
                    // Byte 9 holds four 2-bit fields, lowest first, which go to parameters 29 to
                    // 32.
                    CanbusFactory.sendParam(29, new int[]{(source[start + 9] >> 0) & 3});
                    CanbusFactory.sendParam(30, (source[start + 9] >> 2) & 3);
                    CanbusFactory.sendParam(31, (source[start + 9] >> 4) & 3);
                    CanbusFactory.sendParam(32, (source[start + 9] >> 6) & 3);
                    // Bytes 6 and 7 go unmasked to TemperatureDecoder, after single bits of byte 6
                    // have already been published above.
                    TemperatureDecoder.decode(source[start + 6], source[start + 7]);
                }
                break;
            }
            case 48:
                // Text begins at byte 2 and runs for length minus 2 bytes. It is decoded with the
                // platform default charset, and any trailing bytes of the frame are included.
                CanbusFactory.sendString(new String(source, start + 2, length - 2));
                break;
            case 72:
                // Packed settings: nibbles and 2-bit fields of bytes 2 to 10 go to parameters 117
                // to 134, and byte 11 goes to 135 as a whole unsigned byte.
                CanbusFactory.sendParam(117, (source[start + 2] >> 0) & 15);
                CanbusFactory.sendParam(118, new int[]{(source[start + 3] >> 6) & 3});
                CanbusFactory.sendParam(119, (source[start + 3] >> 4) & 3);
                CanbusFactory.sendParam(120, (source[start + 3] >> 0) & 15);
                CanbusFactory.sendParam(121, new int[]{(source[start + 4] >> 4) & 15});
                CanbusFactory.sendParam(122, (source[start + 4] >> 0) & 15);
                CanbusFactory.sendParam(123, new int[]{(source[start + 5] >> 6) & 3});
                CanbusFactory.sendParam(124, (source[start + 5] >> 4) & 3);
                CanbusFactory.sendParam(125, (source[start + 5] >> 0) & 15);
                CanbusFactory.sendParam(126, new int[]{(source[start + 6] >> 4) & 15});
                CanbusFactory.sendParam(127, (source[start + 6] >> 0) & 15);
                CanbusFactory.sendParam(128, new int[]{(source[start + 7] >> 4) & 15});
                CanbusFactory.sendParam(129, (source[start + 7] >> 0) & 15);
                CanbusFactory.sendParam(130, (source[start + 8] >> 0) & 15);
                CanbusFactory.sendParam(131, new int[]{(source[start + 9] >> 4) & 15});
                CanbusFactory.sendParam(132, (source[start + 9] >> 0) & 15);
                CanbusFactory.sendParam(133, new int[]{3 & (source[start + 10] >> 6)});
                CanbusFactory.sendParam(134, (source[start + 10] >> 0) & 1);
                CanbusFactory.sendParam(135, (source[start + 11] >> 0) & 255);
                break;
            case 74:
                // The byte is sign-extended before the shift, so with bit 7 set, & 255 gives 255
                // rather than 1. Parameter 138 is therefore 0 or 255.
                CanbusFactory.sendParam(138, new int[]{(source[start + 2] >> 7) & 255});
                // setArmBackCar follows bit 4 only while bit 7 is set, and only when bit 4
                // changes. While bit 7 is clear, lastBit keeps its old value.
                if (((source[start + 2] >> 7) & 1) == 1 && lastBit != ((source[start + 2] >> 4) & 1)) {
                    lastBit = (source[start + 2] >> 4) & 1;
                    if (lastBit == 1) {
                        CanbusFactory.setArmBackCar(1);
                    } else {
                        CanbusFactory.setArmBackCar(0);
                    }
                }
                break;
            case 80: {
                int[] values = new int[6];
                for (int i = 0; i < 6; i++) {
                    // Bytes 2 to 7 are copied without masking, so each value lies between -128 and
                    // 127 when dispatched under 102.
                    values[i] = source[start + 2 + i];
                }
                ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 102, values);
                break;
            }
            case 81:
                // Bytes 2, 4 and 5 are dispatched under 110. Further down, the text parameter 111
                // is sent with bytes 2, 3 and 4 instead.
                ModuleCallbackList.dispatchInts(CanBusState.widgetSlots, 110, new int[]{source[start + 2] & 255, source[start + 4] & 255, source[start + 5] & 255});
                try {
                    StringBuilder builder = new StringBuilder();
                    // end excludes the final byte, but the loop reads i+1. For length 11, pairs
                    // start at start+6 and start+8 and reach start+9. For length 12, the last pair
                    // reads start+11.
                    int end = start + length - 1;
                    // two bytes per character, high byte first
                    for (int i = start + 6; i < end; i += 2) {
                        builder.append((char) ((source[i + 1] & 255) | (source[i] << 8)));
                    }
                    CanbusFactory.sendParamText(111, new int[]{source[start + 2] & 255, source[start + 3] & 255, source[start + 4] & 255}, builder.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 82:
                // Hours, minutes and seconds become total seconds; only the hour byte is masked.
                // For example, 1, 2, 3 gives (60+2)×60+3 = 3723.
                CanbusFactory.sendParam(112, ((((source[start + 2] & 255) * 60) + source[start + 3]) * 60) + source[start + 4]);
                break;
            case 83:
                // Minutes and seconds from bytes 3 and 4, with byte 2 ignored. For example, 2 and
                // 30 gives 150.
                CanbusFactory.sendParam(103, (source[start + 3] * 60) + source[start + 4]);
                break;
            case 85: {
                int carId = CanBusState.lastSource;
                // Climate for the ten listed ids only, the same set that case 41 skips.
                if (carId == 3801543 || carId == 3867079 || carId == 3932615 || carId == 3998151
                        || carId == 7864775 || carId == 7930311 || carId == 7995847 || carId == 8061383
                        || carId == 12779975 || carId == 12845511) {
                    if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                        // On this frame 16 is the low-end marker (-2) and 80 the high-end marker
                        // (-3). Any other value is passed through. The swap property decides which
                        // byte feeds which side.
                        if ((source[start + 2] & 0xff) == 16) {
                            CanbusFactory.sendParam(28, -2);
                        } else if ((source[start + 2] & 0xff) == 80) {
                            CanbusFactory.sendParam(28, -3);
                        } else {
                            CanbusFactory.sendParam(28, source[start + 2] & 0xff);
                        }
                        if ((source[start + 3] & 0xff) == 16) {
                            CanbusFactory.sendParam(27, -2);
                        } else if ((source[start + 3] & 0xff) == 80) {
                            CanbusFactory.sendParam(27, -3);
                        } else {
                            CanbusFactory.sendParam(27, source[start + 3] & 0xff);
                        }
                    } else {
                        if ((source[start + 2] & 0xff) == 16) {
                            CanbusFactory.sendParam(27, -2);
                        } else if ((source[start + 2] & 0xff) == 80) {
                            CanbusFactory.sendParam(27, -3);
                        } else {
                            CanbusFactory.sendParam(27, source[start + 2] & 0xff);
                        }
                        if ((source[start + 3] & 0xff) == 16) {
                            CanbusFactory.sendParam(28, -2);
                        } else if ((source[start + 3] & 0xff) == 80) {
                            CanbusFactory.sendParam(28, -3);
                        } else {
                            CanbusFactory.sendParam(28, source[start + 3] & 0xff);
                        }
                    }
                    // The high nibble of byte 4 becomes three flags for parameters 18, 19 and 20
                    // according to the table below. For example, 4 gives 1,0,1, 7 gives 1,1,1, and
                    // 0 or any value from 8 to 15 clears all three.
                    int fan = (source[start + 4] >> 4) & 15;
                    if (fan == 1) {
                        CanbusFactory.sendParam(18, 0);
                        CanbusFactory.sendParam(19, 1);
                        CanbusFactory.sendParam(20, 0);
                    } else if (fan == 2) {
                        CanbusFactory.sendParam(18, 0);
                        CanbusFactory.sendParam(19, 1);
                        CanbusFactory.sendParam(20, 1);
                    } else if (fan == 3) {
                        CanbusFactory.sendParam(18, 0);
                        CanbusFactory.sendParam(19, 0);
                        CanbusFactory.sendParam(20, 1);
                    } else if (fan == 4) {
                        CanbusFactory.sendParam(18, 1);
                        CanbusFactory.sendParam(19, 0);
                        CanbusFactory.sendParam(20, 1);
                    } else if (fan == 5) {
                        CanbusFactory.sendParam(18, 1);
                        CanbusFactory.sendParam(19, 1);
                        CanbusFactory.sendParam(20, 0);
                    } else if (fan == 6) {
                        CanbusFactory.sendParam(18, 1);
                        CanbusFactory.sendParam(19, 0);
                        CanbusFactory.sendParam(20, 0);
                    } else if (fan == 7) {
                        CanbusFactory.sendParam(18, 1);
                        CanbusFactory.sendParam(19, 1);
                        CanbusFactory.sendParam(20, 1);
                    } else {
                        CanbusFactory.sendParam(18, 0);
                        CanbusFactory.sendParam(19, 0);
                        CanbusFactory.sendParam(20, 0);
                    }
                    // The low nibble of byte 4 is sent as parameter 21 without change.
                    CanbusFactory.sendParam(21, (source[start + 4] >> 0) & 15);
                    CanbusFactory.sendParam(29, new int[]{(source[start + 5] >> 0) & 3});
                    // Here bits 2 to 3 of byte 5 go to 31 and bits 4 to 5 to 30. Case 41 uses the
                    // reverse order for these two parameters.
                    CanbusFactory.sendParam(31, (source[start + 5] >> 2) & 3);
                    CanbusFactory.sendParam(30, (source[start + 5] >> 4) & 3);
                    CanbusFactory.sendParam(32, (source[start + 5] >> 6) & 3);
                    CanbusFactory.sendParam(13, new int[]{(source[start + 6] >> 0) & 1});
                    CanbusFactory.sendParam(11, (source[start + 6] >> 1) & 1);
                    CanbusFactory.sendParam(62, (source[start + 6] >> 2) & 1);
                    CanbusFactory.sendParam(53, (source[start + 6] >> 4) & 1);
                    CanbusFactory.sendParam(65, (source[start + 6] >> 5) & 1);
                    CanbusFactory.sendParam(16, (source[start + 6] >> 6) & 1);
                    CanbusFactory.sendParam(15, (source[start + 6] >> 7) & 1);
                    CanbusFactory.sendParam(12, new int[]{(source[start + 7] >> 0) & 3});
                    CanbusFactory.sendParam(67, (source[start + 7] >> 3) & 1);
                    CanbusFactory.sendParam(66, (source[start + 7] >> 4) & 1);
                    CanbusFactory.sendParam(17, (source[start + 7] >> 5) & 1);
                    CanbusFactory.sendParam(139, (source[start + 7] >> 7) & 1);
                    CanbusFactory.sendParam(140, (source[start + 7] >> 6) & 1);
                    // Byte 9 is an outside temperature, and 0 or 255 clears it. When the integer
                    // system property is 0, the value is temp×10+600, so 50 gives 1100. Otherwise
                    // it is temp×18+600 with bit 28 set, so 50 gives 1500 with that bit set. The &
                    // -1 leaves the value unchanged.
                    int temp1 = source[start + 9] & 255;
                    if (temp1 != 0 && temp1 != 255) {
                        AirControl.updateTemp(SystemProperties.getInt("persist.fyt.temperature", 0) == 0
                                ? temp1 * 10 + 600 : (temp1 * 18 + 600 | 0x10000000) & -1);
                    } else {
                        AirControl.clearTemp(0);
                    }
                }
                break;
            }
            case 86: {
                int value = source[start + 3] & 255;
                // Byte 3 uses the same 16 and 80 end markers as case 85, mapped to -2 and -3 on
                // parameter 40.
                if (value == 16) {
                    CanbusFactory.sendParam(40, -2);
                } else if (value == 80) {
                    CanbusFactory.sendParam(40, -3);
                } else {
                    CanbusFactory.sendParam(40, value);
                }
                CanbusFactory.sendParam(44, new int[]{(source[start + 4] >> 0) & 15});
                // The high nibble of byte 4 selects two flags. 1 gives 46=1 and 47=0, 2 gives both
                // set, 3 gives only 47, and any other value clears both.
                int mode = (source[start + 4] >> 4) & 15;
                int lowFlag;
                int highFlag;
                if (mode == 1) {
                    lowFlag = 1;
                    highFlag = 0;
                } else if (mode == 2) {
                    lowFlag = 1;
                    highFlag = 1;
                } else if (mode == 3) {
                    lowFlag = 0;
                    highFlag = 1;
                } else {
                    lowFlag = 0;
                    highFlag = 0;
                }
                CanbusFactory.sendParam(46, lowFlag);
                CanbusFactory.sendParam(47, highFlag);
                CanbusFactory.sendParam(43, (source[start + 6] >> 0) & 1);
                break;
            }
            case 120:
                // The three bytes are not masked, so 200 arrives as -56.
                CanbusFactory.sendParam(104, source[start + 2]);
                CanbusFactory.sendParam(105, source[start + 3]);
                CanbusFactory.sendParam(106, source[start + 4]);
                break;
            case 121:
                // Parameter 107 and the sync handling act only when stepA is non-zero. ackTask
                // sets 107 back to 0.
                if (CanBusState.stepA != 0) {
                    CanbusFactory.sendParam(107, new int[]{source[start + 2]});
                    handleSyncSource(source[start + 2]);
                }
                break;
        }
    }

    @Override
    public void onRelease() {
        EventBus.runnableQueue.removeListener(this.ackTask);
        EventBus.timerQueue.removeListener(this.startTask);
        CanbusFactory.removeFromQueueJ(this.clockTask);
        SpeedListeners.speedListenerA.removeListener(this.updateTask);
        SpeedListeners.speedListenerB.removeListener(this.updateTask);
        SensorEvents.sensorA.removeListener(this.refreshTask);
        SensorEvents.sensorB.removeListener(this.refreshTask);
        EventBus.speedQueue.removeListener(this.refreshTask);
        EventBus.rpmQueue.removeListener(this.refreshTask);
        EventBus.runnableQueue.removeListener(this.refreshTask);
        SyncLocks.readLock.removeListener(this.compassTask);
    }

    @Override
    public void registerCallbackWithMask(BusBuffer buffer, int command, int callbackMask) {
        // Commands 0 to 140 get the cached slotValues entry sent back at once; any other command
        // gets no reply.
        if (command >= 0 && command < 141) {
            ModuleCallbackList.sendInts(buffer, command, CanBusState.slotValues[command]);
        }
    }

    /**
     * Number of pollTask runs left in the current cycle; startTask and pollTask set it back to 5.
     */
    public int countdown = 0;

    /**
     * Fired by the timer queue. It posts pollTask and sets the countdown to 5.
     */
    public Runnable startTask = new Runnable() {
        @Override
        public void run() {
            BusSender.postTask(CanbusHandler12.this.pollTask);
            CanbusHandler12.this.countdown = 5;
        }
    };

    public Runnable pollTask = new Runnable() {
        // Each run lowers the countdown by one. While the result is positive it sends the ACC
        // state, and when ACC is on it also sends the saved audio levels and the startup frames
        // for the vehicle, then returns without posting again. Once the countdown reaches zero or
        // below, it posts itself with a delay and resets the countdown to 5.
        @Override
        public void run() {
            CanbusHandler12 canbusHandler12 = CanbusHandler12.this;
            canbusHandler12.countdown--;
            if (CanbusHandler12.this.countdown > 0) {
                CommandSender.sendMcuData(227, 129, 1, SourceState.accOn);
                if (SourceState.accOn == 1) {
                    // Saved volume from slot 1 and treble from slot 2, with 0 when absent. They go
                    // through the setters, which send them again and save only when a value
                    // changed.
                    CanbusHandler12.applyVolume(CanbusHandler12.this, CanbusHandler12.getStateStore(CanbusHandler12.this).loadInt(1, 0));
                    CanbusHandler12.applyTreble(CanbusHandler12.this, CanbusHandler12.getStateStore(CanbusHandler12.this).loadInt(2, 0));
                    int currentSource = CanBusState.lastSource;
                    // Four source ids each choose one 128 selector value. Any other id sends
                    // nothing here.
                    switch (currentSource) {
                        case 13107653:
                            CommandSender.sendMcuData(227, 198, 2, 128, 1);
                            break;
                        case 13173189:
                            CommandSender.sendMcuData(227, 198, 2, 128, 3);
                            break;
                        case 13238725:
                            CommandSender.sendMcuData(227, 198, 2, 128, 0);
                            break;
                        case 13304261:
                            CommandSender.sendMcuData(227, 198, 2, 128, 2);
                            break;
                    }
                    currentSource = CanBusState.lastSource;
                    switch (currentSource) {
                        case 3801543:
                        case 7864775:
                            // Same frames as command 24 of sendValues but with byte 2 fixed at 0.
                            // keyIndex is read but not flipped here.
                            CanbusHandler12.sendFrame(new byte[]{51, 5, 0, (byte) CanbusHandler12.this.keyPair[CanbusHandler12.this.keyIndex % 2], 37, 17, -86});
                            CanbusHandler12.sendFrame(new byte[]{51, 5, 0, (byte) CanbusHandler12.this.keyPair[CanbusHandler12.this.keyIndex % 2], 37, 17, -86});
                            CanbusHandler12.sendFrame(new byte[]{51, 5, 0, (byte) CanbusHandler12.this.keyPair[CanbusHandler12.this.keyIndex % 2], 37, 17, -86});
                            break;
                        case 3867079:
                        case 7930311:
                            CanbusHandler12.sendFrame(new byte[]{51, 5, 0, (byte) CanbusHandler12.this.keyPair[CanbusHandler12.this.keyIndex % 2], 37, 18, -86});
                            CanbusHandler12.sendFrame(new byte[]{51, 5, 0, (byte) CanbusHandler12.this.keyPair[CanbusHandler12.this.keyIndex % 2], 37, 18, -86});
                            CanbusHandler12.sendFrame(new byte[]{51, 5, 0, (byte) CanbusHandler12.this.keyPair[CanbusHandler12.this.keyIndex % 2], 37, 18, -86});
                            break;
                        case 3932615:
                        case 7995847:
                            CanbusHandler12.sendFrame(new byte[]{51, 5, 0, (byte) CanbusHandler12.this.keyPair[CanbusHandler12.this.keyIndex % 2], 37, 19, -86});
                            CanbusHandler12.sendFrame(new byte[]{51, 5, 0, (byte) CanbusHandler12.this.keyPair[CanbusHandler12.this.keyIndex % 2], 37, 19, -86});
                            CanbusHandler12.sendFrame(new byte[]{51, 5, 0, (byte) CanbusHandler12.this.keyPair[CanbusHandler12.this.keyIndex % 2], 37, 19, -86});
                            break;
                        case 3998151:
                        case 8061383:
                            CanbusHandler12.sendFrame(new byte[]{51, 5, 0, (byte) CanbusHandler12.this.keyPair[CanbusHandler12.this.keyIndex % 2], 37, 20, -86});
                            CanbusHandler12.sendFrame(new byte[]{51, 5, 0, (byte) CanbusHandler12.this.keyPair[CanbusHandler12.this.keyIndex % 2], 37, 20, -86});
                            CanbusHandler12.sendFrame(new byte[]{51, 5, 0, (byte) CanbusHandler12.this.keyPair[CanbusHandler12.this.keyIndex % 2], 37, 20, -86});
                            break;
                        case 12779975:
                            CanbusHandler12.sendFrame(new byte[]{51, 5, 0, (byte) CanbusHandler12.this.keyPair[CanbusHandler12.this.keyIndex % 2], 0, 17, -86});
                            CanbusHandler12.sendFrame(new byte[]{51, 5, 0, (byte) CanbusHandler12.this.keyPair[CanbusHandler12.this.keyIndex % 2], 0, 17, -86});
                            CanbusHandler12.sendFrame(new byte[]{51, 5, 0, (byte) CanbusHandler12.this.keyPair[CanbusHandler12.this.keyIndex % 2], 0, 17, -86});
                            break;
                        case 12845511:
                            CanbusHandler12.sendFrame(new byte[]{51, 5, 0, (byte) CanbusHandler12.this.keyPair[CanbusHandler12.this.keyIndex % 2], 0, 18, -86});
                            CanbusHandler12.sendFrame(new byte[]{51, 5, 0, (byte) CanbusHandler12.this.keyPair[CanbusHandler12.this.keyIndex % 2], 0, 18, -86});
                            CanbusHandler12.sendFrame(new byte[]{51, 5, 0, (byte) CanbusHandler12.this.keyPair[CanbusHandler12.this.keyIndex % 2], 0, 18, -86});
                            break;
                    }
                }
                return;
            }
            BusSender.postDelayedTask(CanbusHandler12.this.pollTask);
            CanbusHandler12.this.countdown = 5;
        }
    };

    public static void sendFrame(byte[] bytes) {
        // A null array, or one of two bytes or fewer, is dropped without a write or a log entry.
        // Otherwise the bytes are written and then logged as hex.
        if (bytes != null && bytes.length > 2) {
            CommandSender.sendRawBytes(bytes);
            SystemServices.getSettingsStore().log(LogType.CANBUS, "OBD Wr   " + HexFormatter.toHexString(bytes, 0, bytes.length));
        }
    }

    public final void handleSyncSource(byte code) {
        // Codes 1, 3 and 4 bring app 12 to the front and open the sync activity. Code 2 and any
        // other code do nothing.
        switch (code) {
            case 1:
            case 3:
            case 4:
                if (SourceState.currentAppId != 12) {
                    SourceState.appHandler.switchTo(12);
                }
                // getTopActivity can return null. The literal's equals then returns false, so the
                // sync activity is started.
                if (!"com.valdetra.carinfo.focus.FocusSyncBtActi".equals(getTopActivity())) {
                    AppLauncher.startActivityByIntent("com.valdetra.canbus.sync");
                    return;
                }
                return;
            case 2:
            default:
                return;
        }
    }

    public String getTopActivity() {
        // Asks for up to two running tasks and returns the class name of the top activity in the
        // first one. An empty or null list gives null, and so does any exception, such as a null
        // topActivity.
        List<ActivityManager.RunningTaskInfo> runningTaskInfo = SystemServices.getActivityManager().getRunningTasks(2);
        if (runningTaskInfo == null || runningTaskInfo.size() <= 0) {
            return null;
        }
        try {
            return runningTaskInfo.get(0).topActivity.getClassName();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Static wrapper so the Runnables can call setVolume on a given handler.
     */
    public static void applyVolume(CanbusHandler12 handler, int value) {
        handler.setVolume(value);
    }

    /**
     * Static wrapper for setTreble, used by pollTask.
     */
    public static void applyTreble(CanbusHandler12 handler, int value) {
        handler.setTreble(value);
    }

    public static float getHeading(CanbusHandler12 handler) {
        return handler.heading;
    }

    /**
     * Assigns the heading and returns the value assigned; setDirection and setLastDirection below
     * do the same.
     */
    public static float setHeading(CanbusHandler12 handler, float value) {
        handler.heading = value;
        return value;
    }

    public static int getDirection(CanbusHandler12 handler) {
        return handler.direction;
    }

    public static int setDirection(CanbusHandler12 handler, int value) {
        handler.direction = value;
        return value;
    }

    public static int getLastDirection(CanbusHandler12 handler) {
        return handler.lastDirection;
    }

    public static int setLastDirection(CanbusHandler12 handler, int value) {
        handler.lastDirection = value;
        return value;
    }

    /**
     * Gives pollTask access to the handler's preference cache.
     */
    public static PrefIntStringCache getStateStore(CanbusHandler12 handler) {
        return handler.stateStore;
    }

    /**
     * Updates the shared volume, sends selector 188 to the MCU and publishes parameter 137. It
     * writes slot 1 only when the stored value differs, which avoids repeated writes.
     */
    public final void setVolume(int value) {
        volume = value;
        CommandSender.sendMcuData(227, 198, 2, 188, value);
        CanbusFactory.sendParam(137, volume);
        if (stateStore.loadInt(1, 0) != volume) {
            stateStore.setCachedInt(1, volume);
        }
    }

    /**
     * Same sequence for treble: selector 160, parameter 37 and slot 2.
     */
    public final void setTreble(int value) {
        treble = value;
        CommandSender.sendMcuData(227, 198, 2, 160, value);
        CanbusFactory.sendParam(37, treble);
        if (stateStore.loadInt(2, 0) != treble) {
            stateStore.setCachedInt(2, treble);
        }
    }

    public final void sendCanMessage(int src, int type, int value) {
        // Each value is cast to byte, so values above 127 wrap to negative numbers with the same
        // low 8 bits. For example, 198 becomes -58 and 161 becomes -95.
        CommandSender.sendMcuData(227, (byte) src, 2, (byte) type, (byte) value);
    }

    /**
     * The two byte-3 values that command-24 and startup frames alternate between, chosen by
     * keyIndex, which is always 0 or 1.
     */
    public int[] keyPair = new int[]{34, 204};
    public int keyIndex = 0;
    /**
     * A 16 by 8 int table, zero-filled at creation.
     */
    public int[][] valueTable = ((int[][]) Array.newInstance(int.class, 16, 8));

    /**
     * Unsigned key code last seen in the default branch of the key frame.
     */
    public int lastKey = 0;
    /**
     * Rows of {bus key code, local key}, searched in order; the first match wins. Several codes
     * share a local key, for example 5, 9, 57 and 82 all map to 18.
     */
    public int[][] keyMap = new int[][]{new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 4}, new int[]{4, 3}, new int[]{5, 18}, new int[]{6, 12}, new int[]{7, 2}, new int[]{8, 13}, new int[]{9, 18}, new int[]{10, 26}, new int[]{14, 34}, new int[]{15, 35}, new int[]{16, 3}, new int[]{17, 4}, new int[]{18, 29}, new int[]{19, 13}, new int[]{32, 49}, new int[]{33, 40}, new int[]{34, 41}, new int[]{35, 42}, new int[]{36, 43}, new int[]{37, 44}, new int[]{38, 45}, new int[]{39, 46}, new int[]{40, 47}, new int[]{41, 48}, new int[]{42, 50}, new int[]{43, 51}, new int[]{51, 1}, new int[]{52, 24}, new int[]{53, 22}, new int[]{54, 53}, new int[]{55, 5}, new int[]{56, 38}, new int[]{57, 18}, new int[]{61, 56}, new int[]{63, 0}, new int[]{72, 29}, new int[]{73, 32}, new int[]{74, 33}, new int[]{75, 34}, new int[]{76, 35}, new int[]{82, 18}, new int[]{83, 26}, new int[]{84, 11}, new int[]{86, 78}, new int[]{87, 55}, new int[]{89, 38}, new int[]{90, 12}, new int[]{91, 25}, new int[]{96, 4}, new int[]{97, 3}, new int[]{98, 16}, new int[]{104, 6}, new int[]{105, 1}, new int[]{106, 55}, new int[]{107, 54}, new int[]{111, 54}, new int[]{134, 16}, new int[]{112, 5}, new int[]{113, -1}, new int[]{114, -1}, new int[]{115, 1}, new int[]{240, 7}, new int[]{241, 8}};
    /**
     * Row of the last matched non-zero code, waiting for its release. 255 means none is pending;
     * the field starts at 0.
     */
    public int matchIndex;

    /**
     * Actions 0 to 9 come from key codes 32 to 41. Apps 8 and 9 pass the action on as a display
     * code. App 4 seeks to action-1 and ignores 0. App 1 takes actions 1 to 6 as a frequency
     * index. App 2 selects item action+2. Apps 12 and 13 send value 13+action. Other apps do
     * nothing.
     */
    public void onKeyPress(int action) {
        int mode = SourceState.currentAppId;
        if ((mode != 8) && (mode != 9)) {
            if ((mode == 4) && (action > 0)) {
                MediaState.playerControl.seekTo(action - 1);
            } else if ((mode == 1) && (action > 0) && (action < 7)) {
                RadioCommands.setFrequencyIndex(action);
            } else if (mode == 2) {
                switch (action) {
                    case 0:
                        ModeState.modeHandler.selectItem(2);
                        break;
                    case 1:
                        ModeState.modeHandler.selectItem(3);
                        break;
                    case 2:
                        ModeState.modeHandler.selectItem(4);
                        break;
                    case 3:
                        ModeState.modeHandler.selectItem(5);
                        break;
                    case 4:
                        ModeState.modeHandler.selectItem(6);
                        break;
                    case 5:
                        ModeState.modeHandler.selectItem(7);
                        break;
                    case 6:
                        ModeState.modeHandler.selectItem(8);
                        break;
                    case 7:
                        ModeState.modeHandler.selectItem(9);
                        break;
                    case 8:
                        ModeState.modeHandler.selectItem(10);
                        break;
                    case 9:
                        ModeState.modeHandler.selectItem(11);
                        break;
                }
            } else if ((mode == 12) || (mode == 13)) {
                switch (action) {
                    case 0:
                        sendCanMessage(198, 161, 13);
                        break;
                    case 1:
                        sendCanMessage(198, 161, 14);
                        break;
                    case 2:
                        sendCanMessage(198, 161, 15);
                        break;
                    case 3:
                        sendCanMessage(198, 161, 16);
                        break;
                    case 4:
                        sendCanMessage(198, 161, 17);
                        break;
                    case 5:
                        sendCanMessage(198, 161, 18);
                        break;
                    case 6:
                        sendCanMessage(198, 161, 19);
                        break;
                    case 7:
                        sendCanMessage(198, 161, 20);
                        break;
                    case 8:
                        sendCanMessage(198, 161, 21);
                        break;
                    case 9:
                        sendCanMessage(198, 161, 22);
                        break;
                }
            }
        } else {
            AirControl.sendDisplayCode(37, mode, 8, action);
        }
    }

    /**
     * Runs from runnableQueue. Outside apps 12 and 13 it sends 161/130 and sets parameter 107,
     * which case 121 had set, back to 0.
     */
    public Runnable ackTask = new Runnable() {
        @Override
        public void run() {
            int packageId = SourceState.currentAppId;
            if ((packageId != 12) && (packageId != 13)) {
                sendCanMessage(198, 161, 130);
                CanbusFactory.sendParam(107, 0);
            }
        }
    };

    /**
     * Sends the current local time. In 12-hour mode, hours 13 to 23 become 1 to 11 with the PM
     * flag set. Flag byte: bit 6 is 12-hour mode and bit 7 is PM. For example, 15:07 in 12-hour
     * mode sends 3, 7 and 0xC0; in 24-hour mode it sends 15, 7 and 0x80.
     */
    public Runnable clockTask = new Runnable() {
        @Override
        public void run() {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            int is12Hour = !DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0;
            int isPm;
            if (is12Hour == 1) {
                int hour = time.hour;
                // Hour 12 and hours 0 to 11 leave the hour unchanged and the PM flag clear in
                // either mode.
                if (hour <= 12) {
                    isPm = 0;
                } else {
                    time.hour = hour - 12;
                    isPm = 1;
                }
            } else if (time.hour <= 12) {
                isPm = 0;
            } else {
                isPm = 1;
            }
            CommandSender.sendMcuData(227, -56, 3, time.hour, time.minute, (byte) (is12Hour << 6 | isPm << 7));
        }
    };

    /**
     * Receive buffer kept across calls. rxLength counts its valid bytes, scanPos is where the
     * header search resumes, and frameStart is the expected end index of a frame whose tail has
     * not yet arrived, or 0.
     */
    public final byte[] rxBuffer = new byte[1024];
    public int rxLength = 0;
    public int scanPos = 0;
    public int frameStart = 0;

    @Override
    public void onBytes(byte[] rawData) {
        if (rawData != null) {
            SystemServices.getSettingsStore().log(LogType.CANBUS, "OBD Rcv--> " + HexFormatter.toHexString(rawData, 0, rawData.length));
        }
        if ((rawData == null) || (rawData.length <= 0)) {
            return;
        }
        // If the new chunk will not fit after the buffered bytes, everything buffered is dropped.
        // For example, 1000 buffered plus 30 new leaves only the 30 new bytes, stored from index
        // 0.
        if (this.rxLength + rawData.length > 1024) {
            this.rxLength = 0;
            this.scanPos = 0;
            this.frameStart = 0;
        }
        System.arraycopy(rawData, 0, this.rxBuffer, this.rxLength, rawData.length);
        this.rxLength += rawData.length;

        // a frame kept from the last call waits for its end byte at frameStart
        int pending = this.frameStart;
        if (pending != 0) {
            // The missing end byte has still not arrived, so the method waits for more data
            // without scanning.
            if (pending >= this.rxLength) {
                return;
            }
            // The header was moved to index 0 by the earlier compaction, so the frame is parsed at
            // 0 and scanning resumes after it. Without 0xAA, scanning restarts at 1, which drops
            // this header.
            if (this.rxBuffer[pending] == -86) {
                CanBusState.baseModule.parseFrame(this.rxBuffer, 0, 11);
                this.scanPos = this.frameStart + 1;
            } else {
                this.scanPos = 1;
            }
            this.frameStart = 0;
        }
        // A header needs two bytes, so the last two bytes are never tested here; the compaction
        // keeps them for the next call.
        int limit = this.rxLength - 2;
        int pos;
        while (true) {
            pos = this.scanPos;
            if (pos >= limit) {
                break;
            }
            // frames are 11 bytes: 0x55 0x09 ... 0xAA
            if ((this.rxBuffer[pos] == 85) && (this.rxBuffer[pos + 1] == 9)) {
                if (this.frameStart > 512) {
                    this.frameStart = 0;
                } else {
                    // The end byte sits 10 bytes after the header. If it is beyond the data,
                    // frameStart becomes the relative offset 10 and pos stays on the header, so
                    // compaction moves the header to index 0.
                    int end = pos + 10;
                    this.frameStart = end;
                    if (end >= this.rxLength) {
                        this.frameStart = end - pos;
                        break;
                    }
                    // For example, 55 09 followed by eight bytes and then AA at index 10 is parsed
                    // from pos. scanPos becomes 10 and then 11 after the increment. Without AA,
                    // scanning resumes two bytes past the header.
                    if (this.rxBuffer[end] == -86) {
                        CanBusState.baseModule.parseFrame(this.rxBuffer, pos, 11);
                        this.scanPos = this.frameStart;
                    } else {
                        pos++;
                        this.scanPos = pos;
                    }
                    this.frameStart = 0;
                }
            }
            this.scanPos++;
        }
        // pos is where scanning stopped. The bytes from there on move to the front and rxLength
        // shrinks to match. For example, one frame parsed out of 13 bytes leaves 2 bytes. When pos
        // is 0, nothing moves.
        if (pos != 0) {
            int dataLength = this.rxLength - pos;
            this.rxLength = dataLength;
            if (dataLength > 0) {
                System.arraycopy(this.rxBuffer, pos, this.rxBuffer, 0, dataLength);
            }
            this.scanPos = 0;
        }
    }

    /**
     * Static wrapper around sendCanMessage, taking the handler explicitly.
     */
    public static void sendRawCommand(CanbusHandler12 handler, int src, int type, int value) {
        handler.sendCanMessage(src, type, value);
    }

}
