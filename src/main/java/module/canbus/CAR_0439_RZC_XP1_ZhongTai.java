/*
 * Connects one car's CAN bus to the head unit. onInit picks settings by CanBusState.lastSource and
 * hooks runnables onto events and periodic tasks; those runnables push app mode, radio, clock, ID3
 * text and phone state out through ToolkitDev.writeMcu, as do cmd and onSwitchCommand for incoming
 * commands. Incoming frames reach parseFrame, which dispatches on the first byte and fans fields
 * out to CanbusFactory parameters, HandlerMain radar and temperature calls, steering angle and key
 * events. Key handling shares counter and matchIndex with delayedRelease, and 0x7D frames set
 * tvLocked for the 0x28 and 0x29 handlers. onRelease must undo what onInit registered.
 */
package module.canbus;

import module.bt.DataBt;

import module.canbus.analysis.Type1Xp1Data;

import app.canbus2.CommandPackets;

import app.canbus.BaseModule;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;

import app.canbus2.BusSender;
import app.canbus.CanCommands;
import module.radio.EventRadio;
import module.radio.DataRadio;
import dev.ToolkitDev;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import module.customer.DataCustomer;
import module.bt.EventBt;
import util.ModuleCallbackList;
import util.NotifyEvent;
import module.main.HandlerMain;
import module.main.EventMain;
import module.main.DataMain;
import app.ToolkitApp;

import java.io.UnsupportedEncodingException;

/**
 * The settings object written in onInit is inherited, not declared here; this class supplies only
 * the source-specific listeners, frame decoding and outgoing frames.
 */
public class CAR_0439_RZC_XP1_ZhongTai extends BaseModule {
    /**
     * This field is static, so it is shared across instances, and onDestroy does not reset it.
     */
    public static int lastAppId = 255;
    /**
     * This is the key-table row matched by the last press; 255 means no press is pending.
     */
    public int matchIndex = 255;
    /**
     * Holds the unsigned key code of the latest 0x20 frame; nothing outside that handler reads it.
     */
    public int currentCode = 0;

    // CAN key code -> key code sent to the system
    public int[][] modeTable = {
            {1, 7},
            {2, 8},
            {3, 4},
            {4, 3},
            {5, 18},
            {6, 12},
            {7, 2},
            {8, 13},
            {9, 25},
            {16, 1},
            {17, 5},
            {18, 38},
            {19, 55},
            {20, 54},
            {21, 13},
            {22, 18},
            {23, 6},
            {24, 24}
    };

    /**
     * Source 8520119 uses this table instead of modeTable. In it, code 9 maps to 0 and code 24 has
     * no row.
     */
    public int[][] modeTableB = {
            {1, 7}, {2, 8}, {3, 4}, {4, 3}, {5, 18}, {6, 12}, {7, 2}, {8, 13}, {9, 0}, {16, 1}, {17, 5}, {18, 38}, {19, 55}, {20, 54}, {21, 13}, {22, 18}, {23, 6}
    };

    /**
     * Registered only for sources 786884 and 2163140, on ACC, app-id, radio-frequency and
     * radio-band events. It keeps no record of what it last sent, so each notification writes a
     * frame from the current static values even when nothing changed.
     */
    public Runnable sendMode = new Runnable() {
        @Override
        public void run() {
            // While accOn is 1, only app ids 1, 3, 5, 6, 8 and 10 send; other ids send nothing.
            // When accOn is not 1, a frame with 0 as the fourth value is always sent.
            if (DataMain.sAccOn == 1) {
                switch (DataMain.sAppId) {
                    case 1:
                        int timeFormat;
                        // Only these five format values are recognised; any other is sent as 0.
                        switch (DataRadio.sBand) {
                            case 0:
                                timeFormat = 17;
                                break;
                            case 1:
                                timeFormat = 18;
                                break;
                            case 65536:
                                timeFormat = 1;
                                break;
                            case 65537:
                                timeFormat = 2;
                                break;
                            case 65538:
                                timeFormat = 3;
                                break;
                            default:
                                timeFormat = 0;
                                break;
                        }
                        // The frame has 11 values: 227, -64, then 8, which counts the 8 values
                        // after it.
                        int[] timeData = new int[11];
                        // i indexes the next free slot; the eleven writes below leave it at 11, so
                        // every element is set explicitly.
                        int i = 0;
                        timeData[i++] = 227;
                        timeData[i++] = -64;
                        timeData[i++] = 8;
                        timeData[i++] = 1;
                        timeData[i++] = 1;
                        timeData[i++] = timeFormat;
                        // Only the low 16 bits of sFreq go out. Example: 0x12345 sends 0x45 and
                        // then 0x23, and the top bits are lost.
                        int timeValue = DataRadio.sFreq;
                        // timeValue is split low byte first: 0x1234 sends 0x34, then 0x12.
                        timeData[i++] = timeValue & 0xff;
                        timeData[i++] = (timeValue >> 8) & 0xff;
                        // The channel is written unmasked, unlike the two frequency bytes before
                        // it.
                        timeData[i++] = DataRadio.sChannel;
                        timeData[i++] = 0;
                        timeData[i++] = 0;
                        // Only app 1 carries radio data; the other cases write the same 11-value
                        // layout with only the fourth value set and zeros after it.
                        ToolkitDev.writeMcu(timeData);
                        break;
                    case 3:
                        ToolkitDev.writeMcu(227, -64, 8, 11, 0, 0, 0, 0, 0, 0, 0);
                        break;
                    case 5:
                        ToolkitDev.writeMcu(227, -64, 8, 7, 0, 0, 0, 0, 0, 0, 0);
                        break;
                    case 6:
                        ToolkitDev.writeMcu(227, -64, 8, 3, 0, 0, 0, 0, 0, 0, 0);
                        break;
                    case 8:
                    // Apps 8 and 10 fall through to one shared frame with 8 as the fourth value.
                    case 10:
                        ToolkitDev.writeMcu(227, -64, 8, 8, 0, 0, 0, 0, 0, 0, 0);
                        break;
                    default:
                        break;
                }
            } else {
                // The app id is not read on this path, so with accOn not 1 every registered event
                // writes this same frame.
                ToolkitDev.writeMcu(227, -64, 8, 0, 0, 0, 0, 0, 0, 0, 0);
            }
        }
    };

    /**
     * Registered only on NE_APP_ID for sources 786884 and 2163140; it acts only when the app id
     * differs from the static lastAppId.
     */
    public Runnable modeChangeWatcher = new Runnable() {
        @Override
        public void run() {
            int currentAppId = DataMain.sAppId;
            // lastAppId starts at 255, so the first run only records the id. The 227, 208 frame is
            // sent only when leaving app 13, never when entering it.
            if (CAR_0439_RZC_XP1_ZhongTai.lastAppId != currentAppId) {
                // Example: ids 13 then 5 send the frame and store 5, while ids 5 then 13 store 13
                // without sending.
                if (currentAppId != 13 && CAR_0439_RZC_XP1_ZhongTai.lastAppId == 13) {
                    ToolkitDev.writeMcu(227, 208, 2, 0, 0);
                }
                // This rereads sAppId instead of using currentAppId, so if the id changed between
                // the two reads the newer one is stored.
                CAR_0439_RZC_XP1_ZhongTai.lastAppId = DataMain.sAppId;
            }
        }
    };

    /**
     * This gates key presses on modeTable: 0 lets a press through, and any other value blocks it.
     */
    public byte counter = 0;

    /**
     * Scheduled by the 0x20 handler on the first accepted press and posted on release; it counts
     * its runs in counter, the same byte that gates modeTable presses.
     */
    public Runnable delayedRelease = new Runnable() {
        @Override
        public void run() {
            // Right after a press, counter is 1 (set in the 0x20 handler). On the fifth run it
            // passes 5, this same runnable is posted once more, and counter is cleared, which lets
            // presses through again.
            counter = (byte) (counter + 1);
            if (counter > 5) {
                // getDelayedRelease returns delayedRelease itself, so this posts the same runnable
                // again before counter is cleared.
                BusSender.postRunnable(getDelayedRelease(CAR_0439_RZC_XP1_ZhongTai.this));
                counter = 0;
            }
        }
    };

    /**
     * Added as a periodic task for every source and removed in onRelease. It keeps no state, so
     * matching sources resend the same frame on each period.
     */
    public Runnable sourceWatcher = new Runnable() {
        @Override
        public void run() {
            // Only sources 2163127 and 2228663 send here, and they differ in the last value.
            // onInit schedules this for every source.
            switch (CanBusState.lastSource) {
                case 2163127:
                    ToolkitDev.writeMcu(227, -18, 2, 144, 0);
                    break;
                case 2228663:
                    ToolkitDev.writeMcu(227, -18, 2, 144, 1);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * This is set once a 0x7D/8 frame arrives, and it suppresses the 0x28 and 0x29 handlers.
     */
    public boolean tvLocked = false;

    /**
     * Registered on app-id, ID3 title and ID3 artist events, only for sources 786884 and 2163140.
     * Each run sends both lines, even if only one of them changed.
     */
    public Runnable textSender = new Runnable() {
        @Override
        public void run() {
            try {
                // The two lines go out as commands 0x70 and 0x71, 300 ms apart, and the sleep
                // blocks the thread running this. Other apps blank both lines with a single space.
                // If the charset is unsupported, the first call throws and nothing is sent.
                if (DataMain.sAppId == 8) {
                    // A null title or artist is allowed, because sendGbkText turns null into empty
                    // text before encoding.
                    sendText(CAR_0439_RZC_XP1_ZhongTai.this, (byte) 0x70, DataMain.sId3Title);
                    ToolkitApp.threadSleep(300L);
                    sendText(CAR_0439_RZC_XP1_ZhongTai.this, (byte) 0x71, DataMain.sId3Artist);
                } else {
                    sendText(CAR_0439_RZC_XP1_ZhongTai.this, (byte) 0x70, " ");
                    ToolkitApp.threadSleep(300L);
                    sendText(CAR_0439_RZC_XP1_ZhongTai.this, (byte) 0x71, " ");
                }
            } catch (UnsupportedEncodingException e) {
                // Only the charset failure is caught; when it is thrown the rest of that run is
                // skipped, and the next notification runs the whole sequence again.
                e.printStackTrace();
            }
        }
    };

    /**
     * -1 matches no signal that stateUpdater computes, so its first run always sends. lastText
     * starts empty, so an empty phone number on its own never triggers a send.
     */
    public int lastSignal = -1;
    public boolean lastFlag = false;
    public String lastText = "";

    /**
     * Registered on phone-number and phone-state events for sources 786884 and 2163140. The three
     * fields above record what was last sent, so repeats of the same state and number send
     * nothing.
     */
    public Runnable stateUpdater = new Runnable() {
        @Override
        public void run() {
            boolean z;
            int signal;
            // Only signal 1 makes writeDisplayText copy the number, so digits go out only for
            // states 3, 4 and 5; the other states send a frame whose text slots stay zero.
            switch (DataBt.sPhoneState) {
                case 1:
                case 2:
                case 6:
                    z = false;
                    signal = 2;
                    break;
                case 3:
                case 4:
                case 5:
                    z = true;
                    signal = 1;
                    break;
                default:
                    z = false;
                    signal = 0;
                    break;
            }
            // update gathers both change checks, so one frame carries the new signal and the new
            // text together.
            boolean update = false;
            if (getLastSignal(CAR_0439_RZC_XP1_ZhongTai.this) != signal) {
                setLastSignal(CAR_0439_RZC_XP1_ZhongTai.this, signal);
                update = true;
            }
            // A null modeText is stored as "" without setting update, so null counts as empty
            // text. Since "".equals(null) is false, this branch runs on every null but never
            // forces a send.
            if (!getLastText(CAR_0439_RZC_XP1_ZhongTai.this).equals(DataBt.sPhoneNumber)) {
                setLastText(CAR_0439_RZC_XP1_ZhongTai.this, DataBt.sPhoneNumber);
                if (getLastText(CAR_0439_RZC_XP1_ZhongTai.this) == null) {
                    setLastText(CAR_0439_RZC_XP1_ZhongTai.this, "");
                } else {
                    update = true;
                }
            }
            // Signal and text changes go out together in one send. When z differs from lastFlag,
            // lastSignal is forced to 0, so the next notification with signal 1 or 2 sends again.
            // Example: on the first run, modeCode 3 gives signal 1 and z true. It sends, sets
            // lastFlag, zeroes lastSignal, and the following run resends with signal 1.
            if (update) {
                // The stored fields are sent rather than the locals, so after a null number the
                // text sent is the empty string.
                sendDisplayText(CAR_0439_RZC_XP1_ZhongTai.this, getLastSignal(CAR_0439_RZC_XP1_ZhongTai.this), getLastText(CAR_0439_RZC_XP1_ZhongTai.this));
                if (isLastFlag(CAR_0439_RZC_XP1_ZhongTai.this) != z) {
                    setLastFlag(CAR_0439_RZC_XP1_ZhongTai.this, z);
                    setLastSignal(CAR_0439_RZC_XP1_ZhongTai.this, 0);
                }
            }
        }
    };

    /**
     * -1 equals no real minute count and neither format value, so timeSender sends on its first
     * run.
     */
    public long lastMinute = -1;
    public int lastFormat = -1;

    public Runnable timeSender = new Runnable() {
        @Override
        public void run() {
            // The Time is set up for the device's current zone, so the fields sent below are local
            // wall-clock values.
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            // This is minutes since the epoch, used only to detect a change.
            long minutes = time.toMillis(false) / 60000;
            // 0 stands for the 24-hour setting and 1 for the 12-hour one.
            int format = DateFormat.is24HourFormat(App.getInstance()) ? 0 : 1;
            // This sends at most once per wall-clock minute, plus once each time the 12/24-hour
            // setting flips. The -1 starting values force a send on the first run. The format
            // itself is not part of the frame.
            if (getLastMinute(CAR_0439_RZC_XP1_ZhongTai.this) != minutes || getLastFormat(CAR_0439_RZC_XP1_ZhongTai.this) != format) {
                // Both caches are updated before the frame is built. The frame's third value 6
                // counts the six date and time values after it, and the seconds are those of this
                // run, not zero.
                setLastMinute(CAR_0439_RZC_XP1_ZhongTai.this, minutes);
                setLastFormat(CAR_0439_RZC_XP1_ZhongTai.this, format);
                // The year goes out as an offset from 2000, and Time's 0-based month becomes
                // 1..12. The byte cast turns offsets above 127 negative.
                ToolkitDev.writeMcu(227, -90, 6,
                    (byte) (time.year - 2000),
                    (byte) (time.month + 1),
                    (byte) time.monthDay,
                    (byte) time.hour,
                    (byte) time.minute,
                    (byte) time.second);
            }
        }
    };

    /**
     * These static accessors let the anonymous runnables reach instance fields. Each setter
     * returns the value it stores.
     */
    public static Runnable getDelayedRelease(CAR_0439_RZC_XP1_ZhongTai controller) {
        return controller.delayedRelease;
    }

    /**
     * Forwards to sendGbkText; the checked exception passes up to textSender, which catches it.
     */
    public static void sendText(CAR_0439_RZC_XP1_ZhongTai controller, byte cmd, String text) throws UnsupportedEncodingException {
        controller.sendGbkText(cmd, text);
    }

    public static int getLastSignal(CAR_0439_RZC_XP1_ZhongTai controller) {
        return controller.lastSignal;
    }

    public static int setLastSignal(CAR_0439_RZC_XP1_ZhongTai controller, int lastSignal) {
        controller.lastSignal = lastSignal;
        return lastSignal;
    }

    public static String getLastText(CAR_0439_RZC_XP1_ZhongTai controller) {
        return controller.lastText;
    }

    public static String setLastText(CAR_0439_RZC_XP1_ZhongTai controller, String lastText) {
        controller.lastText = lastText;
        return lastText;
    }

    /**
     * Forwards to writeDisplayText, which sends nothing for null text.
     */
    public static void sendDisplayText(CAR_0439_RZC_XP1_ZhongTai controller, int signal, String text) {
        controller.writeDisplayText(signal, text);
    }

    public static boolean isLastFlag(CAR_0439_RZC_XP1_ZhongTai controller) {
        return controller.lastFlag;
    }

    public static boolean setLastFlag(CAR_0439_RZC_XP1_ZhongTai controller, boolean lastFlag) {
        controller.lastFlag = lastFlag;
        return lastFlag;
    }

    public static long getLastMinute(CAR_0439_RZC_XP1_ZhongTai controller) {
        return controller.lastMinute;
    }

    public static long setLastMinute(CAR_0439_RZC_XP1_ZhongTai controller, long lastMinute) {
        controller.lastMinute = lastMinute;
        return lastMinute;
    }

    public static int getLastFormat(CAR_0439_RZC_XP1_ZhongTai controller) {
        return controller.lastFormat;
    }

    public static int setLastFormat(CAR_0439_RZC_XP1_ZhongTai controller, int lastFormat) {
        controller.lastFormat = lastFormat;
        return lastFormat;
    }

    /**
     * Example: {0x44, 10} sends the frame ending in 1, while {0x45, 10} and a one-element array
     * are both ignored.
     */
    @Override
    public void onSwitchCommand(int[] data) {
        // Only 0x44 frames pass, matching the keyCodes set in onInit. data[1] 9 sends 0, 10 sends
        // 1, and any other value sends nothing.
        if (data == null || data.length < 2 || data[0] != 0x44) {
            return;
        }
        if (data[1] == 9) {
            ToolkitDev.writeMcu(227, -88, 2, 0, 0);
        } else if (data[1] == 10) {
            ToolkitDev.writeMcu(227, -88, 2, 0, 1);
        }
    }

    /**
     * Every source branch writes the same settings fields: all set flagE and flagF to 1 and flagG,
     * flagB, flagC, flagD, flagO and flagH to 0. Only packages, flagI and the registered listeners
     * differ between sources.
     */
    @Override
    public void onInit() {
        // repeatStartTask is added for every source, so onRelease removes it unconditionally and
        // also cancels CommandPackets.repeatTask.
        NotifyEvent mainQueue = EventMain.NE_ACC_ON;
        mainQueue.addNotify(CommandPackets.repeatStartTask, 1);
        // sourceWatcher is scheduled before the switch, so even a source with no case gets it.
        CanbusFactory.addPeriodicTask(sourceWatcher);
        // flagI is 1 for 852420, 2163127, 2228663, 2294199, 7537079, 2359735, 8520119, 13697476
        // and 14614967, and 0 for the rest; packages is null only for 1049028 and 8520119. A
        // source with no case changes no settings fields here.
        switch (CanBusState.lastSource) {
            // 786884 and 2163140 are the only sources that hook sendMode, modeChangeWatcher,
            // textSender and stateUpdater; the two blocks register the same listeners in a
            // slightly different order.
            case 786884: {
                settings.packages = new String[]{"com.valdetra.canbus"};
                settings.flagE = 1;
                settings.flagF = 1;
                settings.flagG = 0;
                settings.flagI = 0;
                settings.flagB = 0;
                settings.flagC = 0;
                settings.flagD = 0;
                settings.flagO = 0;
                settings.flagH = 0;
                // timeSender runs for 786884, 2163127, 2163140, 2294199, 7537079, 2359735,
                // 5571012, 8520119 and 14614967; the other sources never send the clock frame.
                CanbusFactory.addPeriodicTask(timeSender);
                mainQueue.addNotify(sendMode, 1);
                // The same NE_APP_ID event feeds three runnables, so one app change can write the
                // mode frame, the leave-app-13 frame and both text lines.
                NotifyEvent sourceChannel = EventMain.NE_APP_ID;
                sourceChannel.addNotify(sendMode, 1);
                EventRadio.NE_RADIO_FREQ.addNotify(sendMode, 1);
                EventRadio.NE_RADIO_BAND.addNotify(sendMode, 1);
                sourceChannel.addNotify(modeChangeWatcher, 1);
                sourceChannel.addNotify(textSender, 1);
                EventMain.NE_ID3_TITLE.addNotify(textSender, 1);
                EventMain.NE_ID3_ARTIST.addNotify(textSender, 1);
                EventBt.NE_PHONE_NUMBER.addNotify(stateUpdater, 1);
                EventBt.NE_PHONE_STATE.addNotify(stateUpdater, 1);
                break;
            }
            case 852420:
                settings.packages = new String[]{"com.valdetra.canbus"};
                settings.flagE = 1;
                settings.flagF = 1;
                settings.flagG = 0;
                settings.flagI = 1;
                settings.flagB = 0;
                settings.flagC = 0;
                settings.flagD = 0;
                settings.flagO = 0;
                settings.flagH = 0;
                break;
            case 1049028:
                settings.packages = null;
                settings.flagE = 1;
                settings.flagF = 1;
                settings.flagG = 0;
                settings.flagI = 0;
                settings.flagB = 0;
                settings.flagC = 0;
                settings.flagD = 0;
                settings.flagO = 0;
                settings.flagH = 0;
                break;
            case 2163127:
                settings.packages = new String[]{"com.valdetra.canbus"};
                settings.flagE = 1;
                settings.flagF = 1;
                settings.flagG = 0;
                settings.flagI = 1;
                settings.flagB = 0;
                settings.flagC = 0;
                settings.flagD = 0;
                settings.flagO = 0;
                settings.flagH = 0;
                CanbusFactory.addPeriodicTask(timeSender);
                break;
            case 2163140: {
                settings.packages = new String[]{"com.valdetra.canbus"};
                settings.flagE = 1;
                settings.flagF = 1;
                settings.flagG = 0;
                settings.flagI = 0;
                settings.flagB = 0;
                settings.flagC = 0;
                settings.flagD = 0;
                settings.flagO = 0;
                settings.flagH = 0;
                CanbusFactory.addPeriodicTask(timeSender);
                mainQueue.addNotify(sendMode, 1);
                NotifyEvent sourceChannel = EventMain.NE_APP_ID;
                sourceChannel.addNotify(sendMode, 1);
                EventRadio.NE_RADIO_FREQ.addNotify(sendMode, 1);
                EventRadio.NE_RADIO_BAND.addNotify(sendMode, 1);
                sourceChannel.addNotify(modeChangeWatcher, 1);
                EventMain.NE_ID3_TITLE.addNotify(textSender, 1);
                EventMain.NE_ID3_ARTIST.addNotify(textSender, 1);
                sourceChannel.addNotify(textSender, 1);
                EventBt.NE_PHONE_NUMBER.addNotify(stateUpdater, 1);
                EventBt.NE_PHONE_STATE.addNotify(stateUpdater, 1);
                break;
            }
            case 2228663:
                settings.packages = new String[]{"com.valdetra.canbus"};
                settings.flagE = 1;
                settings.flagF = 1;
                settings.flagG = 0;
                settings.flagI = 1;
                settings.flagB = 0;
                settings.flagC = 0;
                settings.flagD = 0;
                settings.flagO = 0;
                settings.flagH = 0;
                break;
            // Sources 2294199 and 7537079 share one branch by fall-through.
            case 2294199:
            case 7537079:
                settings.packages = new String[]{"com.valdetra.canbus"};
                settings.flagE = 1;
                settings.flagF = 1;
                settings.flagG = 0;
                settings.flagI = 1;
                settings.flagB = 0;
                settings.flagC = 0;
                settings.flagD = 0;
                settings.flagO = 0;
                settings.flagH = 0;
                CanbusFactory.addPeriodicTask(timeSender);
                break;
            case 2359735:
                settings.packages = new String[]{"com.valdetra.canbus"};
                settings.flagE = 1;
                settings.flagF = 1;
                settings.flagG = 0;
                settings.flagI = 1;
                settings.flagB = 0;
                settings.flagC = 0;
                settings.flagD = 0;
                settings.flagO = 0;
                settings.flagH = 0;
                CanbusFactory.addPeriodicTask(timeSender);
                break;
            case 3539396:
                settings.packages = new String[]{"com.valdetra.canbus"};
                settings.flagE = 1;
                settings.flagF = 1;
                settings.flagG = 0;
                settings.flagI = 0;
                settings.flagB = 0;
                settings.flagC = 0;
                settings.flagD = 0;
                settings.flagO = 0;
                settings.flagH = 0;
                break;
            case 5571012:
                CanbusFactory.addPeriodicTask(timeSender);
                settings.packages = new String[]{"com.valdetra.canbus"};
                settings.flagE = 1;
                settings.flagF = 1;
                settings.flagG = 0;
                settings.flagI = 0;
                settings.flagB = 0;
                settings.flagC = 0;
                settings.flagD = 0;
                settings.flagO = 0;
                settings.flagH = 0;
                break;
            case 8520119:
                settings.packages = null;
                settings.flagE = 1;
                settings.flagF = 1;
                settings.flagG = 0;
                settings.flagI = 1;
                settings.flagB = 0;
                settings.flagC = 0;
                settings.flagD = 0;
                settings.flagO = 0;
                settings.flagH = 0;
                CanbusFactory.addPeriodicTask(timeSender);
                break;
            case 13697476:
                settings.packages = new String[]{"com.valdetra.canbus"};
                settings.flagE = 1;
                settings.flagF = 1;
                settings.flagG = 0;
                settings.flagI = 1;
                settings.flagB = 0;
                settings.flagC = 0;
                settings.flagD = 0;
                settings.flagO = 0;
                settings.flagH = 0;
                break;
            case 14614967:
                settings.packages = new String[]{"com.valdetra.canbus"};
                settings.flagE = 1;
                settings.flagF = 1;
                settings.flagG = 0;
                settings.flagI = 1;
                settings.flagB = 0;
                settings.flagC = 0;
                settings.flagD = 0;
                settings.flagO = 0;
                settings.flagH = 0;
                CanbusFactory.addPeriodicTask(timeSender);
                break;
            default:
                break;
        }
        // 0x44 is the only switch-command prefix; onSwitchCommand ignores everything else.
        settings.keyCodes = new int[]{0x44};
        // Orientation 1 is Configuration.ORIENTATION_PORTRAIT. This must stay after the switch,
        // because it overrides the flagI set there.
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            // A portrait screen therefore always ends with flagI 0, whatever the source branch
            // chose.
            settings.flagI = 0;
        }
    }

    /**
     * index selects the outgoing command; unknown indexes send nothing, and floatParams and
     * strParams are never read.
     */
    @Override
    public void cmd(int index, int[] intParams, float[] floatParams, String[] strParams) {
        // Each case needs enough ints for every value it sends; null or shorter arrays are
        // silently ignored. The third value sent counts the values after it.
        switch (index) {
            // Example: intParams {1, 2, 3, 4, 5, 6} sends 227, -57, 6, 1, 2, 3, 4, 5, 6, while a
            // five-element array sends nothing.
            case 0:
                if (intParams != null && intParams.length > 5) {
                    ToolkitDev.writeMcu(227, -57, 6, intParams[0], intParams[1], intParams[2], intParams[3], intParams[4], intParams[5]);
                }
                break;
            // Indexes 1, 2 and 3 each pass two values, after -58, -48 and -112 respectively.
            case 1:
                if (intParams != null && intParams.length > 1) {
                    ToolkitDev.writeMcu(227, -58, 2, intParams[0], intParams[1]);
                }
                break;
            case 2:
                if (intParams != null && intParams.length > 1) {
                    ToolkitDev.writeMcu(227, -48, 2, intParams[0], intParams[1]);
                }
                break;
            case 3:
                if (intParams != null && intParams.length > 1) {
                    ToolkitDev.writeMcu(227, -112, 2, intParams[0], intParams[1]);
                }
                break;
            // This is the same command as index 0, but with 7 values.
            case 4:
                if (intParams != null && intParams.length > 6) {
                    ToolkitDev.writeMcu(227, -57, 7, intParams[0], intParams[1], intParams[2], intParams[3], intParams[4], intParams[5], intParams[6]);
                }
                break;
            // default sits before the 1003 and 1005 cases, which Java still matches by value, so
            // its position changes nothing.
            default:
                break;
            // The value is inverted: 1 sends 0, anything else sends 1.
            case 1003:
                if (intParams != null && intParams.length > 0) {
                    if (intParams[0] == 1) {
                        ToolkitDev.writeMcu(227, -89, 1, 0);
                    } else {
                        ToolkitDev.writeMcu(227, -89, 1, 1);
                    }
                }
                break;
            case 1005:
                if (intParams != null && intParams.length > 0) {
                    // The value is offset by 5, so 2 is sent as 7.
                    ToolkitDev.writeMcu(227, -89, 1, intParams[0] + 5);
                }
                break;
        }
    }

    /**
     * Each case checks its own minimum span from offset and silently ignores frames that are too
     * short; nothing is thrown or reported for them.
     */
    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // a to h are scratch variables reused with a different meaning in each case.
        int a, b, c, d, e, f, g, h;
        // A null array, a negative offset, or an offset at or past the end returns before anything
        // is read.
        if (data == null || !hasBytes(data, offset, 1)) {
            return;
        }
        // data[offset] selects the frame type. Bounds are checked against the array, not against
        // length; only 0x30 uses length. The byte at offset+1 is never read.
        switch (data[offset]) {
            case 0x30:
                if (length >= 2 && hasBytes(data, offset, length)) {
                    // The text starts at offset+2 and is decoded with the platform default
                    // charset. length >= 2 keeps the count non-negative.
                    CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                }
                break;

            // Needs 23 bytes from offset and fills ids 171 to 185 in order.
            case 0x47:
                if (!hasBytes(data, offset, 23)) {
                    break;
                }
                // This is a big-endian 16-bit value, high byte first. The & 0xFF00 removes sign
                // extension: byte 0x80 promotes to -128, << 8 gives 0xFFFF8000, and the mask
                // leaves 0x8000. Example: 0x01, 0x2C gives 300.
                a = data[offset + 2] << 8 & 0xFF00 | data[offset + 3] & 0xFF;
                b = data[offset + 4] << 8 & 0xFF00 | data[offset + 5] & 0xFF;
                CanbusFactory.sendParam(171, a);
                CanbusFactory.sendParam(172, b);
                CanbusFactory.sendParam(173, data[offset + 6] & 0xFF);
                CanbusFactory.sendParam(174, data[offset + 7] & 0xFF);
                CanbusFactory.sendParam(175, data[offset + 8] & 0xFF);
                CanbusFactory.sendParam(176, data[offset + 9] & 0xFF);
                CanbusFactory.sendParam(177, data[offset + 10] & 0xFF);
                // Ids 171, 172, 178, 179, 181 and 183 take 16-bit values built like a; the others
                // take one unsigned byte each.
                CanbusFactory.sendParam(178, data[offset + 11] << 8 & 0xFF00 | data[offset + 12] & 0xFF);
                CanbusFactory.sendParam(179, data[offset + 13] << 8 & 0xFF00 | data[offset + 14] & 0xFF);
                CanbusFactory.sendParam(180, data[offset + 15] & 0xFF);
                CanbusFactory.sendParam(181, data[offset + 16] << 8 & 0xFF00 | data[offset + 17] & 0xFF);
                CanbusFactory.sendParam(182, data[offset + 18] & 0xFF);
                CanbusFactory.sendParam(183, data[offset + 19] << 8 & 0xFF00 | data[offset + 20] & 0xFF);
                CanbusFactory.sendParam(184, data[offset + 21] & 0xFF);
                CanbusFactory.sendParam(185, data[offset + 22] & 0xFF);
                break;

            // Three bytes are needed to read the subtype at offset+2; each subtype then checks its
            // own length, and unknown subtypes are dropped.
            case 0x7D:
                if (!hasBytes(data, offset, 3)) {
                    break;
                }
                a = data[offset + 2] & 0xFF;
                switch (a) {
                    case 1:
                        if (!hasBytes(data, offset, 4)) {
                            break;
                        }
                        // Bits 3 and 4 of offset+3 are both taken before either light handler is
                        // chosen.
                        b = data[offset + 3] >> 3 & 0x1;
                        c = data[offset + 3] >> 4 & 0x1;
                        // When the property is missing it reads as 0 and updateLightTimers is
                        // used; any other value switches to applyLightStates. The third argument
                        // is always 0.
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                            CommandPackets.updateLightTimers(b, c, 0);
                        } else {
                            CommandPackets.applyLightStates(b, c, 0);
                        }
                        break;

                    case 3:
                        if (!hasBytes(data, offset, 5)) {
                            break;
                        }
                        b = data[offset + 4] << 8 & 0xFF00;
                        // Here the order is little-endian: low byte at offset+3, high byte at
                        // offset+4. Since & binds tighter than |, the low byte is masked before
                        // the OR. The result is divided by 100 with truncation: 0x10, 0x27 is
                        // 10000 and gives 100, while 199 gives 1.
                        c = (data[offset + 3] & 0xFF | b) / 100;
                        // The same value goes to parameter 1031 and, as the pair {1, c}, to the
                        // widget slots under 1049.
                        CanbusFactory.sendParam(1031, c);
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{1, c}, null, null);
                        break;

                    case 8:
                        if (!hasBytes(data, offset, 5)) {
                            break;
                        }
                        // Nothing in this class clears tvLocked. After the first such frame, the
                        // 0x28 and 0x29 handlers stop sending for the life of this object.
                        tvLocked = true;
                        // The two raw signed bytes go to sendSteerAngleSigned16 unmasked, together
                        // with true and 540.
                        CanbusFactory.sendSteerAngleSigned16(data[offset + 3], data[offset + 4], true, 540);
                        break;

                    default:
                        break;
                }
                break;

            case 0x38:
                if (!hasBytes(data, offset, 10)) {
                    break;
                }
                // These ids overlap those of 0x40 subcommands 0..3 (98, 99, 111, 112, 124, 125,
                // 137, 138), so whichever frame arrives last wins.
                if (CanBusState.lastSource == 2163127 || CanBusState.lastSource == 2228663
                        || CanBusState.lastSource == 14614967 || CanBusState.lastSource == 2294199
                        || CanBusState.lastSource == 2359735) {
                    // The bytes stay signed here and are masked only when sent, so 0xC8 still
                    // sends 200.
                    a = data[offset + 2];
                    b = data[offset + 3];
                    c = data[offset + 4];
                    d = data[offset + 5];
                    e = data[offset + 6];
                    f = data[offset + 7];
                    g = data[offset + 8];
                    h = data[offset + 9];

                    // In 0x40 frames the first byte after the subcommand feeds 98, 111, 124 or
                    // 137; here the first four bytes feed the other id of each pair (99, 112, 125,
                    // 138) and the next four feed 98, 111, 124 and 137.
                    CanbusFactory.sendParam(99, a & 0xFF);
                    CanbusFactory.sendParam(112, b & 0xFF);
                    CanbusFactory.sendParam(125, c & 0xFF);
                    CanbusFactory.sendParam(138, d & 0xFF);

                    CanbusFactory.sendParam(98, e & 0xFF);
                    CanbusFactory.sendParam(111, f & 0xFF);
                    CanbusFactory.sendParam(124, g & 0xFF);
                    CanbusFactory.sendParam(137, h & 0xFF);
                }
                break;

            case 0x39:
                if (!hasBytes(data, offset, 4)) {
                    break;
                }
                // The same five sources as in 0x38, listed in another order; other sources drop
                // the frame.
                if (CanBusState.lastSource == 2163127 || CanBusState.lastSource == 2228663
                        || CanBusState.lastSource == 2294199 || CanBusState.lastSource == 14614967
                        || CanBusState.lastSource == 2359735) {
                    a = data[offset + 2];
                    b = data[offset + 3];

                    // a and b stay signed; shifting and masking to one bit gives the same bit as
                    // the unsigned value. Bits 1 and 0 are not used.
                    CanbusFactory.sendParam(150, a >> 7 & 0x1);
                    CanbusFactory.sendParam(151, a >> 6 & 0x1);
                    CanbusFactory.sendParam(152, a >> 5 & 0x1);
                    CanbusFactory.sendParam(153, a >> 4 & 0x1);
                    CanbusFactory.sendParam(154, a >> 3 & 0x1);
                    CanbusFactory.sendParam(155, a >> 2 & 0x1);

                    // The upper three bits of b go to 159..161, and the next three to 156..158.
                    CanbusFactory.sendParam(159, b >> 7 & 0x1);
                    CanbusFactory.sendParam(160, b >> 6 & 0x1);
                    CanbusFactory.sendParam(161, b >> 5 & 0x1);
                    CanbusFactory.sendParam(156, b >> 4 & 0x1);
                    CanbusFactory.sendParam(157, b >> 3 & 0x1);
                    CanbusFactory.sendParam(158, b >> 2 & 0x1);
                }
                break;

            // offset+2 is the key code and offset+3 the key state, where 0 means release and any
            // other value means a press.
            case 0x20: {
                if (!hasBytes(data, offset, 4)) {
                    break;
                }
                byte keyState = data[offset + 3];
                currentCode = data[offset + 2] & 0xFF;
                // altTable picks both the table and the repeat rule used below.
                boolean altTable = CanBusState.lastSource == 8520119;
                // Source 8520119 reads modeTableB and every other source reads modeTable. Example:
                // code 4 is row 3 in both tables and gives system key 3.
                int[][] modeList = altTable ? modeTableB : modeTable;
                int index = 0;
                // This is a linear search. With no match, index ends equal to modeList.length,
                // which the press branch tests. matchIndex changes only on a match, so an unknown
                // code leaves the earlier row remembered.
                while (index < modeList.length) {
                    // A code missing from the table leaves index at modeList.length. Example: code
                    // 24 matches row 17 of modeTable but is absent from modeTableB, so for source
                    // 8520119 its presses send nothing.
                    if (currentCode == modeList[index][0]) {
                        if (currentCode != 0) {
                            matchIndex = index;
                        }
                        break;
                    }
                    index++;
                }
                // With modeTableB, every press frame sends the press again. With modeTable, only
                // the first press goes out while counter is 0. Counter then stays non-zero and
                // blocks further presses until a release or delayedRelease resets it.
                if ((keyState & 0xFF) != 0) {
                    // key pressed
                    if (index < modeList.length) {
                        // Press frames pass 0 as the second sendKey argument, and the release
                        // branch passes 1.
                        if (altTable) {
                            BusSender.sendKey(modeList[index][1], 0);
                        } else if (counter == 0) {
                            counter = (byte) (counter + 1);
                            BusSender.sendKey(modeList[index][1], 0);
                            // delayedRelease is scheduled only here, on a press that got through,
                            // right after counter became 1.
                            BusSender.schedule(delayedRelease);
                        }
                    }
                    break;
                }
                // key released
                if (matchIndex < modeList.length && matchIndex != 255) {
                    // The bound check on matchIndex guards against a row number from the other
                    // table: modeTable has 18 rows and modeTableB has 17, so row 17 is valid only
                    // in modeTable.
                    BusSender.sendKey(modeList[matchIndex][1], 1);
                    if (!altTable) {
                        // counter is zeroed right after the post, so the next press gets through
                        // at once.
                        BusSender.postRunnable(delayedRelease);
                        counter = 0;
                    }
                }
                // This reset happens on every release, whether or not a key was sent.
                matchIndex = 255;
                break;
            }

            // Nine bytes are needed because offset+8 is read last, for parameter 58.
            case 0x21: {
                if (!hasBytes(data, offset, 9)) {
                    break;
                }
                a = data[offset + 2] & 0xFF;
                b = data[offset + 3] & 0xFF;
                c = data[offset + 4] & 0xFF;
                d = data[offset + 5] & 0xFF;
                e = data[offset + 6] & 0xFF;
                f = data[offset + 7] & 0xFF;

                // a's bits go to ids 10, 11, 12, 26, 13, 14, 15 and 38 from bit 7 down, so the id
                // order is not the bit order.
                CanbusFactory.sendParam(10, a >> 7 & 0x1);
                CanbusFactory.sendParam(11, a >> 6 & 0x1);
                CanbusFactory.sendParam(12, a >> 5 & 0x1);
                CanbusFactory.sendParam(26, a >> 4 & 0x1);
                CanbusFactory.sendParam(13, a >> 3 & 0x1);
                CanbusFactory.sendParam(14, a >> 2 & 0x1);
                CanbusFactory.sendParam(15, a >> 1 & 0x1);
                CanbusFactory.sendParam(38, a >> 0 & 0x1);

                CanbusFactory.sendParam(18, b >> 7 & 0x1);
                CanbusFactory.sendParam(19, b >> 6 & 0x1);
                CanbusFactory.sendParam(20, b >> 5 & 0x1);
                CanbusFactory.sendParam(63, b >> 4 & 0x1);
                // The low nibble of b is sent whole, as a value from 0 to 15.
                CanbusFactory.sendParam(21, b & 0xF);

                // This reads the top bits of both bytes before the optional swap below. Being an
                // OR, it does not depend on their order.
                CanbusFactory.sendParam(37, c >> 7 & 0x1 | d >> 7 & 0x1);

                // The property swaps the left and right temperature bytes. Only the 7-bit values
                // below are affected.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    c = data[offset + 5] & 0xFF;
                    d = data[offset + 4] & 0xFF;
                }

                // Only the low 7 bits are used; bit 7 went into parameter 37. 0 is sent as -2,
                // 0x1F as -3, and other values unchanged. Example: byte 0x9A has bit 7 set and
                // gives 26.
                int left = c & 0x7F;
                if (left == 0) {
                    CanbusFactory.sendParam(27, -2);
                } else if (left == 0x1F) {
                    CanbusFactory.sendParam(27, -3);
                } else {
                    CanbusFactory.sendParam(27, left);
                }

                // When persist.fyt.reversetemp is true, d holds the byte from offset+4, so id 28
                // gets that byte's value under the same mapping.
                int right = d & 0x7F;
                if (right == 0) {
                    CanbusFactory.sendParam(28, -2);
                } else if (right == 0x1F) {
                    CanbusFactory.sendParam(28, -3);
                } else {
                    CanbusFactory.sendParam(28, right);
                }

                // e's bits 7 to 3 go out one by one, and bits 2 to 0 go as one value from 0 to 7
                // to id 86.
                CanbusFactory.sendParam(65, e >> 7 & 0x1);
                CanbusFactory.sendParam(16, e >> 6 & 0x1);
                CanbusFactory.sendParam(54, e >> 5 & 0x1);
                CanbusFactory.sendParam(52, e >> 4 & 0x1);
                CanbusFactory.sendParam(53, e >> 3 & 0x1);
                CanbusFactory.sendParam(86, e >> 0 & 0x7);

                // f is split into nibbles. Example: 0x3A sends 3 to id 29 and 10 to id 30.
                CanbusFactory.sendParam(29, f >> 4 & 0xF);
                CanbusFactory.sendParam(30, f & 0xF);
                // offset+8 is read signed, but >> 7 then & 0x1 still yields bit 7: 0x80 promotes
                // to -128, shifts to -1 and masks to 1.
                CanbusFactory.sendParam(58, data[offset + 8] >> 7 & 0x1);
                break;
            }

            // These feed radarRl to radarRr, the same handlers 0x25 uses for source 8520119, so
            // for that source whichever of the two frames arrives last sets those levels.
            case 0x22:
                if (!hasBytes(data, offset, 6)) {
                    break;
                }
                // Only sources 14614967, 786884 and 2163140 take the scaleTo15 branch.
                if (CanBusState.lastSource != 14614967 && CanBusState.lastSource != 786884
                        && CanBusState.lastSource != 2163140) {
                    HandlerMain.radarRl(CommandPackets.encodeDryMode(data[offset + 2] & 0xFF));
                    HandlerMain.radarRml(CommandPackets.encodeDryMode(data[offset + 3] & 0xFF));
                    HandlerMain.radarRmr(CommandPackets.encodeDryMode(data[offset + 4] & 0xFF));
                    HandlerMain.radarRr(CommandPackets.encodeDryMode(data[offset + 5] & 0xFF));
                } else {
                    HandlerMain.radarRl(CommandPackets.scaleTo15(data[offset + 2] & 0xFF));
                    HandlerMain.radarRml(CommandPackets.scaleTo15(data[offset + 3] & 0xFF));
                    HandlerMain.radarRmr(CommandPackets.scaleTo15(data[offset + 4] & 0xFF));
                    HandlerMain.radarRr(CommandPackets.scaleTo15(data[offset + 5] & 0xFF));
                }
                break;

            // Needs the four bytes offset+2 to offset+5; offset+1 is not read.
            case 0x23:
                if (!hasBytes(data, offset, 6)) {
                    break;
                }
                a = data[offset + 2] & 0xFF;
                b = data[offset + 3] & 0xFF;
                c = data[offset + 4] & 0xFF;
                d = data[offset + 5] & 0xFF;
                // All four at zero calls radar(0) every time. Otherwise radar(1) and the countdown
                // start only on a change from the stored levels while sHostBackcar is 0, so
                // repeats of the same frame leave the radar mode alone.
                if (a == 0 && b == 0 && c == 0 && d == 0) {
                    HandlerMain.radar(0);
                } else if ((Type1Xp1Data.RadarFl != a || Type1Xp1Data.RadarFml != b
                        || Type1Xp1Data.RadarFmr != c || Type1Xp1Data.RadarFr != d)
                        && DataMain.sHostBackcar == 0) {
                    HandlerMain.radar(1);
                    // countdown is reset to 4 before the task is scheduled, on every qualifying
                    // change.
                    CommandPackets.countdown = 4;
                    BusSender.scheduleTask(CommandPackets.countdownTask);
                }
                // The levels are stored after the comparison, and also while muted. A change seen
                // during mute therefore never triggers mode 1 later.
                Type1Xp1Data.RadarFl = a;
                Type1Xp1Data.RadarFml = b;
                Type1Xp1Data.RadarFmr = c;
                Type1Xp1Data.RadarFr = d;

                // Sources 14614967, 786884 and 2163140 use scaleTo15; all others use
                // encodeDryMode. This is the same split as in 0x22.
                if (CanBusState.lastSource != 14614967 && CanBusState.lastSource != 786884
                        && CanBusState.lastSource != 2163140) {
                    HandlerMain.radarFl(CommandPackets.encodeDryMode(a));
                    HandlerMain.radarFml(CommandPackets.encodeDryMode(b));
                    HandlerMain.radarFmr(CommandPackets.encodeDryMode(c));
                    HandlerMain.radarFr(CommandPackets.encodeDryMode(d));
                } else {
                    HandlerMain.radarFl(CommandPackets.scaleTo15(a));
                    HandlerMain.radarFml(CommandPackets.scaleTo15(b));
                    HandlerMain.radarFmr(CommandPackets.scaleTo15(c));
                    HandlerMain.radarFr(CommandPackets.scaleTo15(d));
                }
                break;

            case 0x24:
                if (!hasBytes(data, offset, 6)) {
                    break;
                }
                // a stays signed; each shift is followed by a one-bit mask, so sign extension
                // never reaches the result.
                a = data[offset + 2];
                // doorLayout 0 maps bit 7 to parameter 2 and bit 6 to parameter 1; any other value
                // swaps them.
                if (DataCanbus.sDriverOnRight == 0) {
                    CanbusFactory.sendParam(2, a >> 7 & 0x1);
                    CanbusFactory.sendParam(1, a >> 6 & 0x1);
                } else {
                    CanbusFactory.sendParam(2, a >> 6 & 0x1);
                    CanbusFactory.sendParam(1, a >> 7 & 0x1);
                }
                // Bits 1 and 0 of a and the whole byte at offset+3 are not read.
                CanbusFactory.sendParam(4, a >> 5 & 0x1);
                CanbusFactory.sendParam(3, a >> 4 & 0x1);
                CanbusFactory.sendParam(5, a >> 3 & 0x1);
                CanbusFactory.sendParam(0, a >> 2 & 0x1);
                // The upper nibble of offset+4 goes through sendParamValues as a one-element
                // array, and the lower nibble through sendParam.
                CanbusFactory.sendParamValues(186, new int[]{data[offset + 4] >> 4 & 0xF});
                CanbusFactory.sendParam(187, data[offset + 4] >> 0 & 0xF);
                // Only bit 7 of offset+5 is used; the byte is read signed, and the one-bit mask
                // still yields that bit.
                CanbusFactory.sendParam(188, data[offset + 5] >> 7 & 0x1);
                break;

            case 0x25:
                if (!hasBytes(data, offset, 6)) {
                    break;
                }
                // Only source 8520119 uses 0x25 and 0x26; other sources need the six bytes but
                // send nothing.
                if (CanBusState.lastSource == 8520119) {
                    // Integer division by 15: 45 gives 3, and 255 gives 17.
                    HandlerMain.radarRl((data[offset + 2] & 0xFF) / 15);
                    HandlerMain.radarRml((data[offset + 3] & 0xFF) / 15);
                    HandlerMain.radarRmr((data[offset + 4] & 0xFF) / 15);
                    HandlerMain.radarRr((data[offset + 5] & 0xFF) / 15);
                }
                break;

            case 0x26:
                if (!hasBytes(data, offset, 6)) {
                    break;
                }
                if (CanBusState.lastSource == 8520119) {
                    // The same division by 15 as in 0x25, applied to the radarFl to radarFr
                    // handlers that 0x23 also feeds.
                    HandlerMain.radarFl((data[offset + 2] & 0xFF) / 15);
                    HandlerMain.radarFml((data[offset + 3] & 0xFF) / 15);
                    HandlerMain.radarFmr((data[offset + 4] & 0xFF) / 15);
                    HandlerMain.radarFr((data[offset + 5] & 0xFF) / 15);
                }
                break;

            case 0x27:
                if (!hasBytes(data, offset, 5)) {
                    break;
                }
                // Only offset+4 is read: 0 gives 650, 10 gives 700, and 255 gives 1925.
                HandlerMain.tempOut((data[offset + 4] & 0xFF) * 5 + 650);
                break;

            case 0x28:
                if (!hasBytes(data, offset, 4)) {
                    break;
                }
                // 0x28 is handled only for source 8520119, and 0x29 only for the others.
                if (CanBusState.lastSource == 8520119) {
                    // For source 8520119 this is the steering path only until a 0x7D subtype 8
                    // frame arrives; from then on angles come only through that frame's
                    // sendSteerAngleSigned16 call.
                    if (!tvLocked) {
                        CanbusFactory.sendSteerAngleDelta(data[offset + 2], data[offset + 3], 7840, true, 5340);
                    }
                }
                break;

            case 0x29:
                if (!hasBytes(data, offset, 4)) {
                    break;
                }
                if (CanBusState.lastSource != 8520119) {
                    if (!tvLocked) {
                        // For the other sources the same switch-over applies, with other numeric
                        // arguments and false in place of true.
                        CanbusFactory.sendSteerAngleDelta(data[offset + 2], data[offset + 3], 32768, false, 9728);
                    }
                }
                break;

            // Needs seven bytes: the subcommand at offset+2, then four data bytes up to offset+6.
            case 0x40:
                if (!hasBytes(data, offset, 7)) {
                    break;
                }
                a = data[offset + 2] & 0xFF;
                b = data[offset + 3] & 0xFF;
                c = data[offset + 4] & 0xFF;
                d = data[offset + 5] & 0xFF;
                e = data[offset + 6] & 0xFF;
                // Subcommands 0..3 fill blocks of 13 ids starting at 98, 111, 124 and 137; other
                // values are dropped. Bit 0 of e and the low nibble of d are not used.
                switch (a) {
                    // 00 is an octal literal, equal to 0.
                    case 00:
                        // b and c are whole unsigned bytes sent as they are; the & 0xFF leaves
                        // them unchanged.
                        CanbusFactory.sendParam(98, b & 0xFF);
                        CanbusFactory.sendParam(99, c & 0xFF);
                        CanbusFactory.sendParam(100, d >> 7 & 0x1);
                        CanbusFactory.sendParam(101, d >> 6 & 0x1);
                        CanbusFactory.sendParam(102, d >> 5 & 0x1);
                        CanbusFactory.sendParam(103, d >> 4 & 0x1);
                        CanbusFactory.sendParam(104, e >> 7 & 0x1);
                        CanbusFactory.sendParam(105, e >> 6 & 0x1);
                        CanbusFactory.sendParam(106, e >> 5 & 0x1);
                        CanbusFactory.sendParam(107, e >> 4 & 0x1);
                        CanbusFactory.sendParam(108, e >> 3 & 0x1);
                        CanbusFactory.sendParam(109, e >> 2 & 0x1);
                        CanbusFactory.sendParam(110, e >> 1 & 0x1);
                        break;

                    case 0x01:
                        CanbusFactory.sendParam(111, b & 0xFF);
                        CanbusFactory.sendParam(112, c & 0xFF);
                        CanbusFactory.sendParam(113, d >> 7 & 0x1);
                        CanbusFactory.sendParam(114, d >> 6 & 0x1);
                        CanbusFactory.sendParam(115, d >> 5 & 0x1);
                        CanbusFactory.sendParam(116, d >> 4 & 0x1);
                        CanbusFactory.sendParam(117, e >> 7 & 0x1);
                        CanbusFactory.sendParam(118, e >> 6 & 0x1);
                        CanbusFactory.sendParam(119, e >> 5 & 0x1);
                        CanbusFactory.sendParam(120, e >> 4 & 0x1);
                        CanbusFactory.sendParam(121, e >> 3 & 0x1);
                        CanbusFactory.sendParam(122, e >> 2 & 0x1);
                        CanbusFactory.sendParam(123, e >> 1 & 0x1);
                        break;

                    case 0x02:
                        CanbusFactory.sendParam(124, b & 0xFF);
                        CanbusFactory.sendParam(125, c & 0xFF);
                        CanbusFactory.sendParam(126, d >> 7 & 0x1);
                        CanbusFactory.sendParam(127, d >> 6 & 0x1);
                        CanbusFactory.sendParam(128, d >> 5 & 0x1);
                        CanbusFactory.sendParam(129, d >> 4 & 0x1);
                        CanbusFactory.sendParam(130, e >> 7 & 0x1);
                        CanbusFactory.sendParam(131, e >> 6 & 0x1);
                        CanbusFactory.sendParam(132, e >> 5 & 0x1);
                        CanbusFactory.sendParam(133, e >> 4 & 0x1);
                        CanbusFactory.sendParam(134, e >> 3 & 0x1);
                        CanbusFactory.sendParam(135, e >> 2 & 0x1);
                        CanbusFactory.sendParam(136, e >> 1 & 0x1);
                        break;

                    case 0x03:
                        CanbusFactory.sendParam(137, b & 0xFF);
                        CanbusFactory.sendParam(138, c & 0xFF);
                        CanbusFactory.sendParam(139, d >> 7 & 0x1);
                        CanbusFactory.sendParam(140, d >> 6 & 0x1);
                        CanbusFactory.sendParam(141, d >> 5 & 0x1);
                        CanbusFactory.sendParam(142, d >> 4 & 0x1);
                        CanbusFactory.sendParam(143, e >> 7 & 0x1);
                        CanbusFactory.sendParam(144, e >> 6 & 0x1);
                        CanbusFactory.sendParam(145, e >> 5 & 0x1);
                        CanbusFactory.sendParam(146, e >> 4 & 0x1);
                        CanbusFactory.sendParam(147, e >> 3 & 0x1);
                        CanbusFactory.sendParam(148, e >> 2 & 0x1);
                        CanbusFactory.sendParam(149, e >> 1 & 0x1);
                        break;
                }
                break;

            // Needs three data bytes; ids 163, 166 and 189 get one-element arrays through
            // sendParamValues, and the others get plain values.
            case 0x41:
                if (!hasBytes(data, offset, 5)) {
                    break;
                }
                a = data[offset + 2] & 0xFF;
                b = data[offset + 3] & 0xFF;
                c = data[offset + 4] & 0xFF;
                CanbusFactory.sendParamValues(163, new int[]{a >> 4 & 0xF});
                CanbusFactory.sendParam(164, a >> 3 & 0x1);
                CanbusFactory.sendParam(165, a >> 2 & 0x1);

                CanbusFactory.sendParamValues(166, new int[]{b >> 4 & 0xF});
                CanbusFactory.sendParam(167, b >> 3 & 0x1);
                CanbusFactory.sendParam(168, b >> 2 & 0x1);
                // Bits 1 and 0 of b form one value from 0 to 3; bits 1 and 0 of a are not read.
                CanbusFactory.sendParam(169, b >> 0 & 0x3);

                CanbusFactory.sendParamValues(189, new int[]{c >> 7 & 0x1});
                // Example: c = 0xB5 sends 1 to 189, 3 to 190 and 5 to 191.
                CanbusFactory.sendParam(190, c >> 4 & 0x7);
                CanbusFactory.sendParam(191, c >> 0 & 0xF);
                break;

            // Only source 2359735 reads this frame's data.
            case 0x42:
                if (!hasBytes(data, offset, 3)) {
                    break;
                }
                if (CanBusState.lastSource == 2359735) {
                    a = data[offset + 2] & 0xFF;
                    // The raw byte goes to 1013 and, collapsed to 0 or 1, to setArmBackCar.
                    // Example: 4 sends 4 and then 1.
                    CanbusFactory.sendParamValues(1013, new int[]{a});
                    // Any non-zero value turns setArmBackCar on.
                    if (a != 0) {
                        CanbusFactory.setArmBackCar(1);
                    } else {
                        CanbusFactory.setArmBackCar(0);
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Example: with a six-byte array, offset 2 and count 4 pass since 4 <= 6 - 2, while count 5
     * fails.
     */
    private static boolean hasBytes(byte[] data, int offset, int count) {
        // This checks that bytes offset..offset+count-1 exist. Comparing count with data.length -
        // offset, rather than adding offset + count, cannot overflow int. Offset is tested first,
        // so the subtraction cannot overflow either. Data must not be null; parseFrame tests that
        // before the first call.
        return offset >= 0 && count >= 0 && count <= data.length - offset;
    }

    @Override
    public void onRelease() {
        // This removes every listener that any branch of onInit may add, without checking
        // lastSource.
        NotifyEvent mainQueue = EventMain.NE_ACC_ON;
        // Fields such as tvLocked, counter, matchIndex and the last-sent caches are left
        // unchanged.
        mainQueue.removeNotify(CommandPackets.repeatStartTask);
        BusSender.cancelTask(CommandPackets.repeatTask);
        mainQueue.removeNotify(sendMode);
        NotifyEvent sourceChannel = EventMain.NE_APP_ID;
        sourceChannel.removeNotify(sendMode);
        EventRadio.NE_RADIO_FREQ.removeNotify(sendMode);
        EventRadio.NE_RADIO_BAND.removeNotify(sendMode);
        sourceChannel.removeNotify(modeChangeWatcher);
        sourceChannel.removeNotify(textSender);
        CanbusFactory.removePeriodicTask(timeSender);
        CanbusFactory.removePeriodicTask(sourceWatcher);
        EventMain.NE_ID3_TITLE.removeNotify(textSender);
        EventMain.NE_ID3_ARTIST.removeNotify(textSender);
        EventBt.NE_PHONE_NUMBER.removeNotify(stateUpdater);
        EventBt.NE_PHONE_STATE.removeNotify(stateUpdater);
    }

    /**
     * Builds one fixed 36-value frame and writes it through ToolkitDev.writeMcu; the exception
     * comes only from the charset lookup, before anything is written.
     */
    public final void sendGbkText(byte cmd, String text) throws UnsupportedEncodingException {
        // A null text is sent as empty text.
        if (text == null) {
            text = "";
        }
        // If the runtime does not know the Windows-936 charset name, getBytes throws and nothing
        // is sent.
        byte[] gbkBytes = text.getBytes("Windows-936");
        // The cut is by byte count, so it can fall inside a two-byte character.
        int length = gbkBytes.length > 30 ? 30 : gbkBytes.length;
        // 4 header values, up to 30 text bytes and a 0 terminator use at most 35 slots. All 36 are
        // always sent, with unused slots left 0. Example: "AB" sends 227, cmd, 33, 2, 65, 66, 0
        // and 29 zeros.
        int[] packet = new int[36];
        int idx = 0;

        packet[idx++] = 227;
        packet[idx++] = cmd;
        // 33 counts the values after it: the 2, the 30 text slots, the terminator and one spare,
        // which with the three values before it makes 36.
        packet[idx++] = 33;
        packet[idx++] = 2;
        // Copies exactly length bytes, so idx ends at 4 + length.
        while (idx < 4 + length) {
            // Text bytes stay signed, so bytes of 0x80 and above arrive as negative ints, like -64
            // elsewhere in this class.
            packet[idx] = gbkBytes[idx - 4];
            idx++;
        }
        // The terminator lands at 4 + length; with a full 30 bytes that is index 34, and index 35
        // stays 0.
        packet[idx++] = 0;
        ToolkitDev.writeMcu(packet);
    }

    /**
     * Sends the signal and text as one frame whose size follows the text; in this class only
     * stateUpdater reaches it, through sendDisplayText.
     */
    public final void writeDisplayText(int signal, String text) {
        // A null text sends nothing. stateUpdater never passes null, because it turns null text
        // into "".
        if (text == null) {
            return;
        }
        char[] chars = text.toCharArray();
        // The packet length is chars + 5 whatever the signal, and the third value counts the
        // values after it (signal, 1, the chars). Text is copied only for signal 1; otherwise the
        // text slots stay 0. Each char keeps only its low 8 bits. Example: "HI" with signal 1
        // gives -29, -59, 4, 1, 1, 72, 73.
        int[] packet = new int[chars.length + 5];
        // -29 has the same low eight bits as 227, the first value of the other frames.
        packet[0] = -29;
        packet[1] = -59;
        // The count wraps through the byte cast once the text passes 125 characters: 126
        // characters give 128, which is sent as -128.
        packet[2] = (byte) (chars.length + 2);
        packet[3] = (byte) signal;
        packet[4] = 1;
        if (signal == 1) {
            // text.length() equals chars.length, so the loop fills exactly the slots after index
            // 4.
            for (int i = 0; i < text.length(); i++) {
                // The byte cast keeps the low 8 bits. Example: 'é' (0xE9) becomes -23.
                packet[5 + i] = (byte) chars[i];
            }
        }
        ToolkitDev.writeMcu(packet);
    }

    /**
     * Answers a registration once, with the current CanBusState.slotValues entry for that slot.
     */
    @Override
    public void register(IModuleCallback callback, int slot, int mask) {
        // Only slots 0..191 answer, and mask is not used.
        if (slot >= 0 && slot < 192) {
            ModuleCallbackList.update(callback, slot, CanBusState.slotValues[slot]);
        }
    }

    @Override
    public ModuleObject get(int query, int[] i, float[] f, String[] s) {
        // This always returns null.
        return null;
    }
}
