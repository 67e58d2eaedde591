/*
 * Decodes frames from a vehicle CAN interface into numbered parameters, air levels, steering-wheel
 * and knob key events and a steering angle, and builds outgoing MCU frames for clock sync, source
 * and volume text, navigation guidance and short labels. onInit registers the periodic tasks,
 * event listeners and a navigation broadcast receiver, and onRelease removes each of them again,
 * so the two methods must stay paired. The receiver copies route data into shared fields that
 * sendGuideInfo and directionTask turn into guidance frames, and resetGuideTask clears the guide
 * flags 20 seconds after a refresh. countdownTask and sendMuteScreen share pendingTicks, so a
 * volume screen stays up for a few runs before the source text is sent again.
 */
package app.canbus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.bluetooth.BtState;
import bus.BusSender;
import canlib.BusBuffer;
import app.ipc.ModuleData;
import mcu.CommandSender;
import media.MediaState;
import app.tuner.TempState;
import sensors.SensorEvents;
import sensors.TimeState;
import service.CanProtocol;
import app.util.HandlerTask;
import app.util.RemovableHandler;
import app.util.SyncLocks;
import state.AirControl;
import state.EventBus;
import state.SourceState;
import app.core.SystemServices;
import volume.VolumeState;

import java.util.Calendar;
import java.util.TimeZone;

public class NaviPanel extends BaseModule {
    /**
     * Indexed by the ICON value from the navigation broadcast; the selected entry becomes byte 19
     * of the guidance frame. sendGuideInfo and directionTask both check that iconIndex lies from 0
     * to 20 before reading it.
     */
    public static int[] iconTable = {0, 0, 7, 3, 8, 2, 6, 4, 6, 1, 9, 10, 12, 9, 9, 14, 9, 11, 13, 5, 1};
    /**
     * Last key code read from frame 114, masked to 0 to 255; 0 means the key was released.
     */
    public int statusCode = 0;
    /**
     * Last code read from frame 116; parseFrame sets bit 7 on every non-zero value before looking
     * it up.
     */
    public int modeCode = 0;
    /**
     * Each row is {incoming code, key passed to BusSender.sendKey}. Both key frames search it from
     * the top and stop at the first row whose first column matches; codes 129 to 140 are only
     * reached through the bit 7 that frame 116 sets.
     */
    public int[][] commandTable = new int[][]{
            new int[]{1, 7},
            new int[]{2, 8},
            new int[]{3, -1},
            new int[]{4, 13},
            new int[]{5, 18},
            new int[]{6, 26},
            new int[]{7, -1},
            new int[]{8, 3},
            new int[]{9, 4},
            new int[]{10, 2},
            new int[]{13, 3},
            new int[]{14, 4},
            new int[]{15, 16},
            new int[]{16, 6},
            new int[]{129, 34},
            new int[]{130, 35},
            new int[]{131, 32},
            new int[]{132, 33},
            new int[]{133, 3},
            new int[]{134, 4},
            new int[]{135, 32},
            new int[]{136, 33},
            new int[]{137, 29},
            new int[]{138, 6},
            new int[]{139, 9},
            new int[]{140, 1}
    };
    /**
     * Last knob positions seen in frame 116; the difference to a new position decides how many
     * step keys are sent. startTask sets both back to 0.
     */
    public int leftLevel = 0;
    public int rightLevel = 0;
    /**
     * Row of the last non-zero code from frame 114 (A) or frame 116 (B); a following code 0 sends
     * that row's key with action 1 and then stores 255 to mean no row is held.
     */
    public int savedIndexA;
    public int savedIndexB;

    /**
     * Counts pendingTicks down on each run and sends the source text once it is 0. With
     * pendingTicks 0 every run resends the text; after sendMuteScreen sets 4, runs one to three
     * only count down and the fourth sends.
     */
    public Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            if (NaviPanel.this.pendingTicks > 0) {
                NaviPanel naviPanel = NaviPanel.this;
                naviPanel.pendingTicks--;
            }
            if (NaviPanel.this.pendingTicks == 0) {
                NaviPanel.sendDisplayText();
            }
        }
    };

    /**
     * Shows the volume screen; sendMuteScreen also arms pendingTicks so countdownTask holds back
     * the source text.
     */
    public Runnable idleTask = new Runnable() {
        @Override
        public void run() {
            NaviPanel.this.sendMuteScreen();
        }
    };

    /**
     * Sends the current local date, time and clock format to the MCU as one 13-value frame.
     */
    public Runnable timeSyncTask = new Runnable() {
        @Override
        public void run() {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            boolean is24Hour = DateFormat.is24HourFormat(App.getInstance());
            // The year is sent as its offset from 2000, and the month gets 1 added because
            // Time.month counts from 0.
            byte year = (byte) (time.year - 2000);
            byte month = (byte) (time.month + 1);
            byte day = (byte) time.monthDay;
            byte hour = (byte) time.hour;
            byte minute = (byte) time.minute;
            // Field 9 is Calendar.AM_PM, which is 0 before noon; byte 9 then carries 0 for AM and
            // 1 for PM.
            boolean isAm = Calendar.getInstance(TimeZone.getDefault()).get(9) == 0;
            int[] payload = new int[13];
            payload[0] = 227;
            payload[1] = 10;
            payload[2] = -53;
            payload[3] = year;
            payload[4] = month;
            payload[5] = day;
            payload[6] = hour;
            payload[7] = minute;
            payload[8] = is24Hour ? 1 : 0;
            payload[9] = isAm ? 0 : 1;
            payload[10] = 0;
            payload[11] = 0;
            payload[12] = 0;
            int[] intPayload = payload;
            CommandSender.sendMcuData(intPayload);
        }
    };

    /**
     * Runs of countdownTask still to skip before the source text is shown again.
     */
    public int pendingTicks = 0;
    /**
     * Sends one of two fixed frames, chosen by CanBusState.lockState, on each run while the
     * pre-decremented count is above 0. Starting from 5, runs one to four send (count 4, 3, 2, 1)
     * and the fifth run stops the repetition; a lockState other than 0 or 1 sends nothing but
     * still counts down.
     */
    public Runnable repeatTask = new Runnable() {
        @Override
        public void run() {
            NaviPanel naviPanel = NaviPanel.this;
            if (--naviPanel.repeatCount > 0) {
                int lockState = CanBusState.lockState;
                if (lockState == 0) {
                    int[] bArr = {227, 2, 36, 1, 4};
                    CommandSender.sendMcuData(bArr);
                } else if (lockState == 1) {
                    int[] bArr2 = {227, 2, 36, 18, 4};
                    CommandSender.sendMcuData(bArr2);
                }
            } else {
                // Re-arms the count so the next start again gives four sends.
                BusSender.stopRepeating(naviPanel.repeatTask);
                NaviPanel.this.repeatCount = 5;
            }
        }
    };
    public int repeatCount = 0;
    public String tipText = "";
    /**
     * Starts repeatTask through BusSender with a fresh count of 5 and clears both knob positions,
     * so the next knob frame is measured from 0.
     */
    public Runnable startTask = new Runnable() {
        @Override
        public void run() {
            BusSender.startRepeating(NaviPanel.this.repeatTask);
            NaviPanel.this.repeatCount = 5;
            NaviPanel.this.leftLevel = 0;
            NaviPanel.this.rightLevel = 0;
        }
    };
    /**
     * Forwards SourceState.statusText as a small text with type 211 each time statusTextEvent
     * fires.
     */
    public Runnable gpsStatusTask = new Runnable() {
        @Override
        public void run() {
            NaviPanel.this.sendSmallText(211, SourceState.statusText);
        }
    };

    /**
     * Navigation values copied from the broadcast receiver; sendGuideInfo and directionTask read
     * them to build the guidance frame.
     */
    public float carHeading = 0.0f;
    public String nextRoadName = "";
    public int routeRemainDis = 0;
    public int segRemainDis = 0;
    public int carAngle = 0;
    public int routeRemainTime = 0;
    public int routeProgress = 0;
    public int iconIndex = 0;
    public int guideActive = 0;
    /**
     * Flags sent in bit 7 of guidance bytes 3 and 4; the receiver sets them from navigation state
     * and resetGuideTask clears both.
     */
    public int guideOn = 1;
    /**
     * Heading bucket computed by directionTask; starts at 255 until the first run.
     */
    public int turnIconCode = 255;
    public int dimLevel = 255;
    public NaviReceiver receiver;
    /**
     * Heading bucket last sent by directionTask; writing 255 makes the next run send even if the
     * bucket is unchanged.
     */
    public int lastDisplayCode = 255;
    /**
     * Clears both guide flags and resends guidance. The receiver schedules it 20000 ms after each
     * refresh; with guideActive now 0, sendGuideInfo only sends if carAngle is non-zero.
     */
    public final Runnable resetGuideTask = new Runnable() {
        @Override
        public void run() {
            NaviPanel.this.guideOn = 0;
            NaviPanel.this.guideActive = 0;
            NaviPanel.refreshGuide(NaviPanel.this);
        }
    };
    /**
     * Sends a guidance frame whose turn byte is the compass bucket of SourceState.heading instead
     * of a route icon. It runs as a readLock listener and is posted 1000 ms after the receiver
     * sees certain states in compass mode.
     */
    public Runnable directionTask = new Runnable() {
        @Override
        public void run() {
            // Skipped while route guidance is active, so the route turn icon is not replaced by
            // the heading.
            if (NaviPanel.this.guideActive != 0) {
                return;
            }
            NaviPanel.setCarHeading(NaviPanel.this, SourceState.heading);
            // 45-degree buckets centred on the compass points: 0 to 22.5 or 337.5 to 360 gives 7,
            // 45 gives 8, 90 gives 1, and so on up to 6 near 315.
            if ((NaviPanel.getCarHeading(NaviPanel.this) <= 22.5f && NaviPanel.getCarHeading(NaviPanel.this) >= 0.0f) || (NaviPanel.getCarHeading(NaviPanel.this) >= 337.5f && NaviPanel.getCarHeading(NaviPanel.this) <= 360.0f)) {
                NaviPanel.setTurnIconCode(NaviPanel.this, 7);
            } else if (NaviPanel.getCarHeading(NaviPanel.this) > 22.5f && NaviPanel.getCarHeading(NaviPanel.this) < 67.5f) {
                NaviPanel.setTurnIconCode(NaviPanel.this, 8);
            } else if (NaviPanel.getCarHeading(NaviPanel.this) >= 67.5f && NaviPanel.getCarHeading(NaviPanel.this) <= 112.5f) {
                NaviPanel.setTurnIconCode(NaviPanel.this, 1);
            } else if (NaviPanel.getCarHeading(NaviPanel.this) > 112.5f && NaviPanel.getCarHeading(NaviPanel.this) < 157.5f) {
                NaviPanel.setTurnIconCode(NaviPanel.this, 2);
            } else if (NaviPanel.getCarHeading(NaviPanel.this) >= 157.5f && NaviPanel.getCarHeading(NaviPanel.this) <= 202.5f) {
                NaviPanel.setTurnIconCode(NaviPanel.this, 3);
            } else if (NaviPanel.getCarHeading(NaviPanel.this) > 202.5f && NaviPanel.getCarHeading(NaviPanel.this) < 247.5f) {
                NaviPanel.setTurnIconCode(NaviPanel.this, 4);
            } else if (NaviPanel.getCarHeading(NaviPanel.this) >= 247.5f && NaviPanel.getCarHeading(NaviPanel.this) <= 292.5f) {
                NaviPanel.setTurnIconCode(NaviPanel.this, 5);
            } else if (NaviPanel.getCarHeading(NaviPanel.this) > 292.5f && NaviPanel.getCarHeading(NaviPanel.this) < 337.5f) {
                NaviPanel.setTurnIconCode(NaviPanel.this, 6);
            } else {
                NaviPanel.setTurnIconCode(NaviPanel.this, 3);
            }
            // Sends only when the bucket differs from the one last sent, so a steady heading
            // causes no traffic.
            if (NaviPanel.getTurnIconCode(NaviPanel.this) != NaviPanel.getDisplayCode(NaviPanel.this)
                    && NaviPanel.this.iconIndex >= 0 && NaviPanel.this.iconIndex < NaviPanel.getIconTable().length) {
                NaviPanel naviPanel = NaviPanel.this;
                // Same layout and scaling as sendGuideInfo; only byte 14 differs.
                int segRemainDist = naviPanel.segRemainDis * 10;
                int routeRemainDist = naviPanel.routeRemainDis * 10;
                int[] payload = new int[22];
                payload[0] = 227;
                payload[1] = 19;
                payload[2] = 228;
                payload[3] = (byte) (naviPanel.guideOn << 7);
                payload[4] = (byte) (naviPanel.guideActive << 7);
                payload[5] = (segRemainDist >> 24) & 255;
                payload[6] = (segRemainDist >> 16) & 255;
                payload[7] = (segRemainDist >> 8) & 255;
                payload[8] = segRemainDist & 255;
                payload[9] = 0;
                payload[10] = (routeRemainDist >> 24) & 255;
                payload[11] = (routeRemainDist >> 16) & 255;
                payload[12] = (routeRemainDist >> 8) & 255;
                payload[13] = routeRemainDist & 255;
                payload[14] = NaviPanel.getTurnIconCode(naviPanel);
                int remainTime = NaviPanel.this.routeRemainTime;
                payload[15] = remainTime / 3600;
                payload[16] = (remainTime % 3600) / 60;
                payload[17] = remainTime / 3600;
                payload[18] = (remainTime % 3600) / 60;
                payload[19] = NaviPanel.getIconTable()[NaviPanel.this.iconIndex];
                payload[20] = 0;
                payload[21] = 0;
                CommandSender.sendMcuData(payload);
                NaviPanel naviPanel2 = NaviPanel.this;
                // Records the sent bucket so the next run can skip an unchanged heading.
                NaviPanel.setDisplayCode(naviPanel2, NaviPanel.getTurnIconCode(naviPanel2));
            }
        }
    };

    /**
     * Static accessors used by the anonymous tasks and the receiver; each setter returns the value
     * it stored.
     */
    public static float getCarHeading(NaviPanel naviPanel) {
        return naviPanel.carHeading;
    }

    public static float setCarHeading(NaviPanel naviPanel, float f) {
        naviPanel.carHeading = f;
        return f;
    }

    public static int getTurnIconCode(NaviPanel naviPanel) {
        return naviPanel.turnIconCode;
    }

    public static int setTurnIconCode(NaviPanel naviPanel, int i) {
        naviPanel.turnIconCode = i;
        return i;
    }

    public static int getDisplayCode(NaviPanel naviPanel) {
        return naviPanel.lastDisplayCode;
    }

    public static int setDisplayCode(NaviPanel naviPanel, int i) {
        naviPanel.lastDisplayCode = i;
        return i;
    }

    public static int[] getIconTable() {
        return iconTable;
    }

    public static Runnable getDirectionTask(NaviPanel naviPanel) {
        return naviPanel.directionTask;
    }

    public static void forwardTextPacket(NaviPanel naviPanel, int iconType, String road) {
        naviPanel.sendTextPacket(iconType, road);
    }

    public static Runnable getResetGuideTask(NaviPanel naviPanel) {
        return naviPanel.resetGuideTask;
    }

    public static void forwardSmallText(NaviPanel naviPanel, int iconType, String road) {
        naviPanel.sendSmallText(iconType, road);
    }

    /**
     * Picks the source icon code for the display frames from SourceState.sourceType and, for some
     * sources, the band or media type; sceneMode 1 overrides the result.
     */
    public static byte computeIconCode() {
        byte iconCode = 3;
        int sourceType = SourceState.sourceType;
        switch (sourceType) {
            case 0:
                iconCode = 9;
                break;
            case 1:
                int i = TimeState.band;
                // Band 65536 gives 1, 65537 gives 2, 65538 gives 3, 0 gives 4, 1 gives 5, and any
                // other band gives 0.
                if (i - 65536 != 0) {
                    if (1 != i - 65536) {
                        if (2 != i - 65536) {
                            if (i + 0 != 0) {
                                if (1 != i - 0) {
                                    iconCode = 0;
                                    break;
                                } else {
                                    iconCode = 5;
                                    break;
                                }
                            } else {
                                iconCode = 4;
                                break;
                            }
                        } else {
                            iconCode = 3;
                            break;
                        }
                    } else {
                        iconCode = 2;
                        break;
                    }
                } else {
                    iconCode = 1;
                    break;
                }
            case 2:
            case 3:
                iconCode = 10;
                break;
            case 4:
                // For source 4 the media type selects the icon: 1 gives 7, 2 gives 14, 3 gives 13,
                // others 0.
                int i4 = MediaState.mediaType;
                if (i4 == 1) {
                    iconCode = 7;
                    break;
                } else if (i4 == 2) {
                    iconCode = 14;
                    break;
                } else if (i4 == 3) {
                    iconCode = 13;
                    break;
                } else {
                    iconCode = 0;
                    break;
                }
            case 5:
                iconCode = 12;
                break;
            case 6:
                iconCode = 8;
                break;
            case 7:
                iconCode = 11;
                break;
            case 8:
            case 10:
                iconCode = 13;
                break;
            default:
                iconCode = 0;
                break;
        }
        // SourceState.sceneMode 1 replaces whatever the switch chose with 16.
        return SourceState.sceneMode == 1 ? (byte) 16 : iconCode;
    }

    @Override // app.canbus.BaseModule
    public void onInit() {
        // Orientation 1 is Configuration.ORIENTATION_PORTRAIT; only portrait sets a package name
        // and a layout variant.
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        } else {
            this.settings.packageNames = null;
        }
        this.settings.enableFlag = 1;
        this.settings.styleFlag = 0;
        this.settings.modeFlag = 1;
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            this.settings.layoutVariant = 0;
            // A 1080-pixel-wide screen in portrait selects layout variant 1 instead of 0.
            if (SystemServices.getWidth() == 1080) {
                this.settings.layoutVariant = 1;
            }
        }
        // These codes are the same ones onSwitchCommand handles as params[0].
        this.settings.switchCodes = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42};
        CanbusFactory.addTask(this.timeSyncTask);
        EventBus.statusTextEvent.addListener(this.gpsStatusTask, 1);
        // The display countdown and the repeat start are only wired when the CAN state reports
        // enabled; the clock, status text, heading and receiver are wired regardless.
        if (CanBusState.isEnabled()) {
            CanbusFactory.addTask(this.countdownTask);
            SensorEvents.bandEvent.addListener(this.countdownTask, 1);
            SensorEvents.frequencyEvent.addListener(this.countdownTask, 1);
            EventBus.startEvent.addListener(this.startTask, 1);
        }
        SyncLocks.readLock.addListener(this.directionTask, 1);
        this.receiver = new NaviReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("AUTONAVI_STANDARD_BROADCAST_SEND");
        App.getInstance().registerReceiver(this.receiver, filter);
        // With the initial fields (guideActive 0, carAngle 0) sendGuideInfo returns without
        // sending anything.
        refreshGuide(this);
    }

    @Override // app.canbus.BaseModule
    public ModuleData queryState(int code, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override // app.canbus.BaseModule
    public void onRelease() {
        CanbusFactory.removeTask(this.timeSyncTask);
        EventBus.statusTextEvent.removeListener(this.gpsStatusTask);
        CanbusFactory.removeTask(this.countdownTask);
        SensorEvents.bandEvent.removeListener(this.countdownTask);
        SensorEvents.frequencyEvent.removeListener(this.countdownTask);
        EventBus.startEvent.removeListener(this.startTask);
        BusSender.stopRepeating(this.repeatTask);
        SyncLocks.readLock.removeListener(this.directionTask);
        if (this.receiver != null) {
            App.getInstance().unregisterReceiver(this.receiver);
            this.receiver = null;
        }
    }

    @Override // app.canbus.BaseModule
    public void registerCallbackWithMask(BusBuffer payload, int offset, int mask) {
        if (offset < 0 || offset >= 98) {
            return;
        }
        int value = CanBusState.slotValues[offset];
        CanProtocol.sendInts(payload, offset, value);
    }

    @Override // app.canbus.BaseModule
    public void parseFrame(byte[] payload, int index, int length) {
        // The channel byte is read signed, so a raw byte of 0xF0 arrives as the -16 case.
        int channel = payload[index + 1];
        switch (channel) {
            case -16:
                // Frame -16 carries a name: every byte after the channel, length minus 2 bytes,
                // decoded with the platform default charset.
                CanbusFactory.setDisplayName(new String(payload, index + 2, length - 2));
                break;
            case 18:
                // Frame 18 maps bits 7 down to 3 of byte 4 to parameters 1 to 5; a non-zero
                // reverseFlag swaps which of bits 7 and 6 feed parameters 1 and 2.
                int status = payload[index + 4] & 0xFF;
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (status >> 7) & 1);
                    CanbusFactory.sendParam(2, (status >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(1, (status >> 6) & 1);
                    CanbusFactory.sendParam(2, (status >> 7) & 1);
                }
                CanbusFactory.sendParam(3, (status >> 5) & 1);
                CanbusFactory.sendParam(4, (status >> 4) & 1);
                CanbusFactory.sendParam(5, (status >> 3) & 1);
                break;
            case 49:
                // Frame 49 reads single bits and a low nibble from several bytes and reports each
                // through sendParam.
                int seq = payload[index + 2];
                int temp = payload[index + 4];
                int battery = payload[index + 6];
                int flag = payload[index + 7];
                int[] values = new int[1];
                // Bit 6 of byte 2 is sent as parameter 10 and also decides whether bytes 8 and 9
                // are read below.
                int temp1 = values[0] = (seq >> 6) & 1;
                CanbusFactory.sendParams(10, values);
                CanbusFactory.sendParam(13, (seq >> 3) & 1);
                CanbusFactory.sendParam(62, (seq >> 2) & 1);
                CanbusFactory.sendParam(11, (payload[index + 3] >> 6) & 1);
                CanbusFactory.sendParam(12, (payload[index + 3] >> 4) & 1);
                CanbusFactory.sendParam(62, (payload[index + 3] >> 2) & 1);
                CanbusFactory.sendParam(16, (temp >> 5) & 1);
                CanbusFactory.sendParam(65, (temp >> 4) & 1);
                // The low nibble of byte 6 drives several flags at once; for example level 14 sets
                // parameters 18, 19 and 20 to 1, while level 12 sets 18 and 20.
                int level = battery & 15;
                CanbusFactory.sendParam(15, level == 2 ? 1 : 0);
                CanbusFactory.sendParam(18, (level == 11 || level == 12 || level == 13 || level == 14) ? 1 : 0);
                CanbusFactory.sendParam(19, (level == 5 || level == 6 || level == 13 || level == 14) ? 1 : 0);
                CanbusFactory.sendParam(20, (level == 3 || level == 5 || level == 12 || level == 14) ? 1 : 0);
                CanbusFactory.sendParam(49, level == 1 ? 1 : 0);
                CanbusFactory.sendParam(77, level);
                CanbusFactory.sendParam(21, flag & 255);

                // The two bytes are only read when the gating bit was 1; otherwise both parameters
                // get -1.
                if (temp1 == 1) {
                    byte seatHeat = payload[index + 8];
                    byte seatVentilate = payload[index + 9];
                    // A system property swaps which byte feeds parameter 27 and which feeds 28.
                    if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                        seatHeat = payload[index + 9];
                        seatVentilate = payload[index + 8];
                    }

                    // Raw 254 is reported as -2 and 255 as -3; any other value is passed unchanged
                    // as 0 to 253.
                    if ((seatHeat & 255) == 254) {
                        CanbusFactory.sendParam(27, -2);
                    } else if ((seatHeat & 255) == 255) {
                        CanbusFactory.sendParam(27, -3);
                    } else {
                        CanbusFactory.sendParam(27, seatHeat & 255);
                    }

                    if ((seatVentilate & 255) == 254) {
                        CanbusFactory.sendParam(28, -2);
                    } else if ((seatVentilate & 255) == 255) {
                        CanbusFactory.sendParam(28, -3);
                    } else {
                        CanbusFactory.sendParam(28, seatVentilate & 255);
                    }
                } else {
                    CanbusFactory.sendParam(27, -1);
                    CanbusFactory.sendParam(28, -1);
                }
                break;
            case 65:
                // Frame 65 carries eight unsigned levels, four front and four rear, each converted
                // by mapLevelToCode before it is stored in AirControl.
                int front1 = payload[index + 2] & 0xFF;
                int front2 = payload[index + 3] & 0xFF;
                int front3 = payload[index + 4] & 0xFF;
                int front4 = payload[index + 5] & 0xFF;
                int rear1 = payload[index + 6] & 0xFF;
                int rear2 = payload[index + 7] & 0xFF;
                int rear3 = payload[index + 8] & 0xFF;
                int rear4 = payload[index + 9] & 0xFF;

                AirControl.setFrontLevel1(mapLevelToCode(front1));
                AirControl.setFrontLevel2(mapLevelToCode(front2));
                AirControl.setFrontLevel3(mapLevelToCode(front3));
                AirControl.setFrontLevel4(mapLevelToCode(front4));
                AirControl.setRearLevel1(mapLevelToCode(rear1));
                AirControl.setRearLevel2(mapLevelToCode(rear2));
                AirControl.setRearLevel3(mapLevelToCode(rear3));
                AirControl.setRearLevel4(mapLevelToCode(rear4));
                break;
            case 114:
                // Frame 114 handles steering-wheel keys only when the CAN state reports enabled;
                // the steering angle further down is sent either way.
                if (CanBusState.isEnabled()) {
                    statusCode = payload[index + 4] & 0xFF;
                    int i = 0;
                    // Finds the first table row for the code; when none matches, i ends equal to
                    // the table length and no table key is sent for that code.
                    while (true) {
                        if (i < commandTable.length) {
                            if (statusCode == commandTable[i][0]) {
                                if (statusCode != 0) {
                                    savedIndexA = i;
                                }
                                break;
                            } else {
                                i++;
                            }
                        } else {
                            break;
                        }
                    }
                    // With lockState 1 some codes send a press and a release together instead of
                    // waiting for a release frame.
                    if (CanBusState.lockState == 1) {
                        switch (statusCode) {
                            case 0:
                                // Code 0 releases the key held by savedIndexA (action 1) and then
                                // marks that no row is held.
                                if (savedIndexA < commandTable.length && savedIndexA != 255) {
                                    BusSender.sendKey(commandTable[savedIndexA][1], 1);
                                }
                                savedIndexA = 255;
                                break;
                            // Codes 5, 6, 13 and 14 send action 0 and then action 1 at once, so
                            // their own release frame finds savedIndexA still set to their row.
                            case 5:
                                BusSender.sendKey(13, 0);
                                BusSender.sendKey(13, 1);
                                break;
                            case 6:
                                // Code 6 sends key 18 while BtState.phoneState is 4 and key 26
                                // otherwise.
                                if (BtState.phoneState == 4) {
                                    BusSender.sendKey(18, 0);
                                    BusSender.sendKey(18, 1);
                                } else {
                                    BusSender.sendKey(26, 0);
                                    BusSender.sendKey(26, 1);
                                }
                                break;
                            case 13:
                                BusSender.sendKey(4, 0);
                                BusSender.sendKey(4, 1);
                                break;
                            case 14:
                                BusSender.sendKey(3, 0);
                                BusSender.sendKey(3, 1);
                                break;
                            // Other codes send only the press (action 0); the release arrives as a
                            // later code 0. For example code 4 presses key 13 and the next 0
                            // releases key 13.
                            default:
                                if (i < commandTable.length) {
                                    BusSender.sendKey(commandTable[i][1], 0);
                                    break;
                                }
                                break;
                        }
                    } else if (statusCode != 0) {
                        if (i < commandTable.length) {
                            BusSender.sendKey(commandTable[i][1], 0);
                        }
                    } else {
                        if (savedIndexA < commandTable.length && savedIndexA != 255) {
                            BusSender.sendKey(commandTable[savedIndexA][1], 1);
                        }
                        savedIndexA = 255;
                    }
                }
                // Bytes 7 and 6 are passed to the factory as a signed 16-bit steering angle
                // together with the limit 540.
                int steering = payload[index + 7] & 0xFF;
                int angle = payload[index + 6] & 0xFF;
                CanbusFactory.sendSteerAngleSigned16(steering, angle, true, 540);
                break;
            case 116:
                // Frame 116 handles knob and extra keys; the result is stored in modeCode for the
                // table search.
                modeCode = payload[index + 2] & 0xFF;
                // Setting bit 7 moves non-zero codes into the 129 to 140 rows of the table. For
                // example, raw 3 becomes 131, which sends key 32; raw 1 and 2 (129, 130) are the
                // knob steps below.
                if (modeCode != 0) {
                    modeCode |= 128;
                }
                int i = 0;
                while (true) {
                    if (i < commandTable.length) {
                        if (modeCode == commandTable[i][0]) {
                            if (modeCode != 0) {
                                savedIndexB = i;
                            }
                            break;
                        } else {
                            i++;
                        }
                    } else {
                        break;
                    }
                }
                // The knob position is read as a signed byte and compared with the last stored
                // position.
                int step = payload[index + 3];
                switch (modeCode) {
                    case 0:
                        if (savedIndexB < commandTable.length && savedIndexB != 255) {
                            BusSender.sendKey(commandTable[savedIndexB][1], 1);
                        }
                        savedIndexB = 255;
                        break;
                    case 129:
                        // The key is pressed once per step of difference and released once; for
                        // example leftLevel 2 and step 5 send three presses of key 7 and one
                        // release, then store 5. Lower positions use key 8 instead.
                        if (step != leftLevel) {
                            if (step > leftLevel) {
                                for (int j = 0; j < step - leftLevel; j++) {
                                    BusSender.sendKey(7, 0);
                                }
                                BusSender.sendKey(7, 1);
                            } else if (step < leftLevel) {
                                for (int j = 0; j < leftLevel - step; j++) {
                                    BusSender.sendKey(8, 0);
                                }
                                BusSender.sendKey(8, 1);
                            }
                            leftLevel = step;
                        }
                        break;
                    case 130:
                        // The right knob uses key 31 for higher positions and key 30 for lower
                        // ones, with the same counting as the left knob.
                        if (step != rightLevel) {
                            if (step > rightLevel) {
                                for (int j = 0; j < step - rightLevel; j++) {
                                    BusSender.sendKey(31, 0);
                                }
                                BusSender.sendKey(31, 1);
                            } else if (step < rightLevel) {
                                for (int j = 0; j < rightLevel - step; j++) {
                                    BusSender.sendKey(30, 0);
                                }
                                BusSender.sendKey(30, 1);
                            }
                            rightLevel = step;
                        }
                        break;
                    // Other matched codes send a press only; code 0 later releases the row saved
                    // in savedIndexB, which for codes 129 and 130 means key 34 or 35.
                    default:
                        if (i < commandTable.length) {
                            BusSender.sendKey(commandTable[i][1], 0);
                            break;
                        }
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override // app.canbus.BaseModule
    public void onSwitchCommand(int[] params) {
        if (params == null || params.length < 2) {
            return;
        }
        switch (params[0]) {
            // For codes 33 to 37 the command is sent only when the request disagrees with the
            // stored slot. For example {33, 1} with slot 10 at 0 sends command 1, while {33, 1}
            // with slot 10 already 1 sends nothing; the slot numbers match the parameters frame 49
            // reports.
            case 33:
                if (params[1] != 0) {
                    if (CanBusState.slotValues[10] == 0) {
                        sendSourceCommand(1);
                        break;
                    }
                } else if (CanBusState.slotValues[10] == 1) {
                    sendSourceCommand(1);
                    break;
                }
                break;
            case 34:
                if (params[1] != 0) {
                    if (CanBusState.slotValues[11] == 0) {
                        sendSourceCommand(2);
                        break;
                    }
                } else if (CanBusState.slotValues[11] == 1) {
                    sendSourceCommand(2);
                    break;
                }
                break;
            case 35:
                if (params[1] != 0) {
                    if (CanBusState.slotValues[13] == 0) {
                        sendSourceCommand(4);
                        break;
                    }
                } else if (CanBusState.slotValues[13] == 1) {
                    sendSourceCommand(4);
                    break;
                }
                break;
            case 36:
                if (params[1] != 0) {
                    if (CanBusState.slotValues[65] == 0) {
                        sendSourceCommand(5);
                        break;
                    }
                } else if (CanBusState.slotValues[65] == 1) {
                    sendSourceCommand(5);
                    break;
                }
                break;
            case 37:
                if (params[1] != 0) {
                    if (CanBusState.slotValues[16] == 0) {
                        sendSourceCommand(6);
                        break;
                    }
                } else if (CanBusState.slotValues[16] == 1) {
                    sendSourceCommand(6);
                    break;
                }
                break;
            case 38:
                // Code 38 reacts only to an exact 1 or 0; any other value sends nothing.
                if (params[1] == 1) {
                    if (CanBusState.slotValues[12] == 0) {
                        sendSourceCommand(7);
                        break;
                    }
                } else if (params[1] == 0 && CanBusState.slotValues[12] == 1) {
                    sendSourceCommand(7);
                    break;
                }
                break;
            case 39:
                // Code 39 sends command 11 for -1 and command 12 for any other value.
                if (params[1] == -1) {
                    sendSourceCommand(11);
                    break;
                } else {
                    sendSourceCommand(12);
                    break;
                }
            case 41:
                // Codes 41 and 42 send one of two commands by whether the value is non-zero, with
                // no slot check.
                if (params[1] != 0) {
                    sendSourceCommand(13);
                    break;
                } else {
                    sendSourceCommand(14);
                    break;
                }
            case 42:
                if (params[1] != 0) {
                    sendSourceCommand(15);
                    break;
                } else {
                    sendSourceCommand(16);
                    break;
                }
        }
    }

    @Override // app.canbus.BaseModule
    public void sendValues(int type, int[] params, float[] values, String[] text) {
        int code = type;
        if (code != 0) {
            if (code == 1005) {
                int[] bArr = {227, 2, -3, 1, 0};
                CommandSender.sendMcuData(bArr);
                return;
            }
            return;
        }
        if (params == null || params.length <= 1) {
            return;
        }
        // A value of 1 or 0 is sent twice, once as a checked raw frame and once as an MCU frame,
        // both with params[0] as the command number; other values send nothing.
        if (params[1] == 1) {
            byte[] bArr2 = {90, -91, 2, 61, (byte) params[0], 1, 0};
            sendChecked(bArr2);
        } else if (params[1] == 0) {
            byte[] bArr3 = {90, -91, 2, 61, (byte) params[0], 0, 0};
            sendChecked(bArr3);
        }
        if (params[1] == 1) {
            int[] bArr4 = {227, 2, 61, params[0], 1};
            CommandSender.sendMcuData(bArr4);
        } else if (params[1] == 0) {
            int[] bArr5 = {227, 2, 61, params[0], 0};
            CommandSender.sendMcuData(bArr5);
        }
    }

    /**
     * Converts a level of 0 to 4 to its code: 0 gives 15, 1 gives 9, 2 gives 6, 3 gives 3, 4 gives
     * 0; any other level gives 15.
     */
    public static int mapLevelToCode(int level) {
        switch (level) {
            case 0:
                return 15;
            case 1:
                return 9;
            case 2:
                return 6;
            case 3:
                return 3;
            case 4:
                return 0;
            default:
                return 15;
        }
    }

    // The last byte is replaced by the additive checksum of the frame.
    public static void sendChecked(byte[] bytes) {
        // Nothing is sent while the 360 camera is enabled or when the array is null or shorter
        // than 3 bytes. The array passed in is modified in place.
        if (!CanbusFactory.isCamera360Enabled() && bytes != null && bytes.length > 2) {
            int checksumIndex = bytes.length - 1;
            byte sum = bytes[0];
            // The sum runs up to and including the last byte, so that byte must be 0 on entry, as
            // every caller here leaves it. Example {90, -91, 2, 61, 1, 1, 0}: 90 - 91 + 2 + 61 + 1
            // + 1 = 64, so 64 is written last; byte addition wraps past 127.
            for (int i = 1; i <= checksumIndex; i++) {
                sum = (byte) (sum + bytes[i]);
            }
            bytes[checksumIndex] = (byte) (sum & 255);
            CommandSender.sendRawBytes(bytes);
        }
    }

    /**
     * Sends the command as a press (1) followed by a release (0), first as checked raw frames and
     * then as MCU frames.
     */
    public final void sendSourceCommand(int type) {
        byte[] payload = {90, -91, 2, 61, (byte) type, 1, 0};
        sendChecked(payload);
        byte[] payload2 = {90, -91, 2, 61, (byte) type, 0, 0};
        sendChecked(payload2);
        CommandSender.sendMcuData(227, 2, 61, type, 1);
        CommandSender.sendMcuData(227, 2, 61, type, 0);
    }

    /**
     * Folds the angle into 0 to 360 and returns its 45-degree compass bucket, using the same codes
     * as directionTask. For example -90 becomes 360 - 90 = 270 and gives 5, 405 becomes 45 and
     * gives 8, and 360 stays 360 and gives 7.
     */
    public final int directionToIcon(int angle) {
        if (angle > 360) {
            angle %= 360;
        }
        if (angle < 0) {
            angle = 360 - Math.abs(angle % 360);
        }
        double dir = angle;
        // After folding the angle lies from 0 to 360, so this reduces to 22.5 < angle < 337.5;
        // angles outside that range return 7.
        if ((dir > 22.5d || angle < 0) && (dir < 337.5d || angle > 360)) {
            if (dir > 22.5d && dir < 67.5d) {
                return 8;
            }
            if (dir >= 67.5d && dir <= 112.5d) {
                return 1;
            }
            if (dir > 112.5d && dir < 157.5d) {
                return 2;
            }
            if (dir >= 157.5d && dir <= 202.5d) {
                return 3;
            }
            if (dir > 202.5d && dir < 247.5d) {
                return 4;
            }
            if (dir >= 247.5d && dir <= 292.5d) {
                return 5;
            }
            if (dir > 292.5d && dir < 337.5d) {
                return 6;
            }
            return 15;
        }
        return 7;
    }

    public final void sendTextPacket(int type, String text) {
        // A null text is sent as empty; the text is turned into bytes with the platform default
        // charset.
        String content = text != null ? text : "";
        byte[] data = content.getBytes();

        int[] payload = new int[34];
        payload[0] = 227;
        payload[1] = 31;
        payload[2] = type;
        // At most 30 bytes are copied into slots 3 to 32, so longer text is cut; slot 33 always
        // stays 0. Bytes are copied signed, so values above 127 appear negative.
        int length = data.length > 30 ? 30 : data.length;
        for (int i = 0; i < length; i++) {
            payload[i + 3] = data[i];
        }
        CommandSender.sendMcuData(payload);
    }

    /**
     * Builds the 22-value guidance frame from the route fields, using carAngle's compass bucket as
     * the turn byte.
     */
    public final void sendGuideInfo() {
        if (this.iconIndex < 0 || this.iconIndex >= iconTable.length) {
            return;
        }
        // Nothing is sent while the index is out of range, or while guidance is inactive and
        // carAngle is 0.
        if (this.guideActive == 0 && this.carAngle == 0) {
            return;
        }
        // Distances are multiplied by 10 and sent as 4 big-endian bytes; for example segRemainDis
        // 125 becomes 1250, sent as 0, 0, 4, 226.
        int segRemainDist = this.segRemainDis * 10;
        int routeRemainDist = this.routeRemainDis * 10;
        int[] payload = new int[22];
        payload[0] = 227;
        payload[1] = 19;
        payload[2] = 228;
        // The byte cast turns 1 << 7 into -128, so bytes 3 and 4 hold -128 for a set flag and 0
        // otherwise.
        payload[3] = (byte) (this.guideOn << 7);
        payload[4] = (byte) (this.guideActive << 7);
        payload[5] = (segRemainDist >> 24) & 255;
        payload[6] = (segRemainDist >> 16) & 255;
        payload[7] = (segRemainDist >> 8) & 255;
        payload[8] = segRemainDist & 255;
        payload[9] = 0;
        payload[10] = (routeRemainDist >> 24) & 255;
        payload[11] = (routeRemainDist >> 16) & 255;
        payload[12] = (routeRemainDist >> 8) & 255;
        payload[13] = routeRemainDist & 255;
        payload[14] = directionToIcon(this.carAngle);
        // The remaining time is split as seconds into hours and minutes, and the same pair is
        // written twice; for example 3725 gives 1 and 2.
        int remainTimeMins = this.routeRemainTime;
        payload[15] = remainTimeMins / 3600;
        payload[16] = (remainTimeMins % 3600) / 60;
        payload[17] = remainTimeMins / 3600;
        payload[18] = (remainTimeMins % 3600) / 60;
        payload[19] = iconTable[this.iconIndex];
        payload[20] = 0;
        payload[21] = 0;
        CommandSender.sendMcuData(payload);
    }

    /**
     * A null text is sent as empty, in a 19-value frame.
     */
    public final void sendSmallText(int type, String text) {
        if (text == null) {
            text = "";
        }
        int[] payload = new int[19];
        payload[0] = 227;
        payload[1] = 16;
        payload[2] = type;
        // Up to 7 characters are sent as two bytes each, high byte first, in slots 3 to 16; slots
        // 17 and 18 stay 0. codePointAt walks char positions, and only the low 16 bits of each
        // value are kept.
        int length = text.length() < 7 ? text.length() : 7;
        for (int i = 0; i < length; i++) {
            int code = text.codePointAt(i);
            payload[(i * 2) + 3] = (code >> 8) & 255;
            payload[(i * 2) + 4] = code & 255;
        }
        CommandSender.sendMcuData(payload);
    }

    /**
     * Fills a 15-character line with blanks and writes digits for the current source's frequency,
     * track and time or reading; sources without a case send only the icon and blanks.
     */
    public static void sendDisplayText() {
        int[] buffer = new int[15];
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = 32;
        }
        // Slots 0 to 2 are a fixed header pair and the source icon code from computeIconCode.
        buffer[0] = 13;
        buffer[1] = 210;
        buffer[2] = computeIconCode();
        int source = SourceState.sourceType;
        switch (source) {
            case 1:
                int sub = TimeState.band;
                // Bands other than 65536 to 65538 show the preset and a five-digit frequency;
                // those three bands show the frequency with a decimal point.
                if (sub - 65536 != 0 && 1 != sub - 65536 && 2 != sub - 65536) {
                    buffer[3] = 48;
                    // The preset digit is the preset modulo 6, except that non-zero multiples of 6
                    // show 6; for example 6 shows 6, 7 shows 1 and 0 shows 0.
                    if (((TimeState.preset) & 255) % 6 == 0 && ((TimeState.preset) & 255) != 0) {
                        buffer[4] = 54;
                    } else {
                        int part = ((TimeState.preset) & 255) % 6;
                        buffer[4] = part + 48;
                    }
                    // The ten-thousands and thousands digits are blanked when they are 0; for
                    // example frequency 1440 fills slots 6 to 10 as blank, 1, 4, 4, 0.
                    if (TimeState.frequency / 10000 == 0) {
                        buffer[6] = (TimeState.frequency / 10000) + 32;
                    } else {
                        buffer[6] = (TimeState.frequency / 10000) + 48;
                    }
                    if ((TimeState.frequency % 10000) / 1000 == 0) {
                        buffer[7] = ((TimeState.frequency % 10000) / 1000) + 32;
                    } else {
                        buffer[7] = ((TimeState.frequency % 10000) / 1000) + 48;
                    }
                    buffer[8] = ((TimeState.frequency % 1000) / 100) + 48;
                    buffer[9] = (TimeState.frequency % 100 / 10) + 48;
                    buffer[10] = (TimeState.frequency % 10) + 48;
                } else {
                    // Here only the ten-thousands digit is blanked and a point sits before the
                    // last digit shown; for example 9850 fills slots 6 to 10 as blank, 9, 8,
                    // point, 5.
                    buffer[3] = 48;
                    if (((TimeState.preset) & 255) % 6 == 0 && ((TimeState.preset) & 255) != 0) {
                        buffer[4] = 54;
                    } else {
                        int part = ((TimeState.preset) & 255) % 6;
                        buffer[4] = part + 48;
                    }
                    if (TimeState.frequency / 10000 == 0) {
                        buffer[6] = (TimeState.frequency / 10000) + 32;
                    } else {
                        buffer[6] = (TimeState.frequency / 10000) + 48;
                    }
                    buffer[7] = ((TimeState.frequency % 10000) / 1000) + 48;
                    buffer[8] = ((TimeState.frequency % 1000) / 100) + 48;
                    buffer[9] = 46;
                    buffer[10] = (TimeState.frequency % 100 / 10) + 48;
                }
                break;
            case 4:
                // Media shows a three-digit track number and minutes and seconds of play time; for
                // example track 7 at 125 seconds gives 007, a blank, then 0205.
                if (MediaState.trackActive != 0) {
                    buffer[3] = ((MediaState.trackNumber) / 100) % 10 + 48;
                    buffer[4] = ((MediaState.trackNumber) / 10) % 10 + 48;
                    buffer[5] = ((MediaState.trackNumber) % 10) + 48;
                    buffer[6] = 32;
                    int remain = MediaState.playSeconds;
                    int mins = remain / 60;
                    int secs = remain % 60;
                    buffer[7] = mins / 10 + 48;
                    buffer[8] = (mins % 10) + 48;
                    buffer[9] = secs / 10 + 48;
                    buffer[10] = (secs % 10) + 48;
                    break;
                }
                break;
            case 6:
                // With TempState.state 1 the channel and the reading divided by 100 are shown; for
                // example channel 12 and reading 1234500 give 12-123.45. Leading tens digits stay
                // blank when they are 0.
                if (TempState.state == 1) {
                    if ((TempState.channel / 10) > 0) {
                        buffer[3] = (TempState.channel / 10) + 48;
                    }
                    buffer[4] = ((TempState.channel % 10)) + 48;
                    buffer[5] = '-';
                    if ((TempState.reading / 100 / 10000) > 0) {
                        buffer[6] = ((TempState.reading / 100 / 10000)) + 48;
                    }
                    buffer[7] = (TempState.reading / 100 % 10000 / 1000) + 48;
                    buffer[8] = (TempState.reading / 100 % 1000 / 100) + 48;
                    buffer[9] = '.';
                    buffer[10] = ((TempState.reading / 100) % 100 / 10) + 48;
                    buffer[11] = ((TempState.reading / 100) % 10 / 1) + 48;
                    break;
                }
                break;
            case 8:
            case 9:
                // Sources 8 and 9 use the same track and time layout as media, taken from
                // SourceState.
                if (SourceState.trackActive != 0) {
                    buffer[3] = (SourceState.trackNumber / 100) % 10 + 48;
                    buffer[4] = (SourceState.trackNumber / 10) % 10 + 48;
                    buffer[5] = (SourceState.trackNumber % 10) + 48;
                    buffer[6] = 32;
                    int mins2 = SourceState.trackSeconds / 60;
                    int secs2 = SourceState.trackSeconds % 60;
                    buffer[7] = mins2 / 10 + 48;
                    buffer[8] = (mins2 % 10) + 48;
                    buffer[9] = secs2 / 10 + 48;
                    buffer[10] = (secs2 % 10) + 48;
                    break;
                }
                break;
        }
        // The frame is 227 followed by the 15 slots cast to byte, so values above 127 (such as
        // 210) are sent negative.
        int[] payload = new int[16];
        payload[0] = 227;
        for (int i2 = 0; i2 < buffer.length; i2++) {
            payload[i2 + 1] = (byte) buffer[i2];
        }
        CommandSender.sendMcuData(payload);
    }

    /**
     * Shows a volume screen in the same line layout as sendDisplayText and sets pendingTicks to 4,
     * so countdownTask brings back the source text on its fourth later run.
     */
    public void sendMuteScreen() {
        int[] buffer = new int[15];
        this.pendingTicks = 4;
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = 32;
        }
        buffer[0] = 13;
        buffer[1] = 210;
        buffer[2] = computeIconCode();
        // A fixed four-character label is shown when VolumeState.loopIndex is 1 or the volume is
        // 0; otherwise a three-character label is followed by the volume digits.
        if (VolumeState.loopIndex == 1 || VolumeState.filteredValue == 0) {
            buffer[3] = 77;
            buffer[4] = 85;
            buffer[5] = 84;
            buffer[6] = 69;
        } else {
            buffer[3] = 86;
            buffer[4] = 79;
            buffer[5] = 76;
            // The tens digit is written only from 10 up; for example volume 5 leaves slot 7 blank
            // and puts 5 in slot 8.
            if (VolumeState.filteredValue >= 10) {
                buffer[7] = (VolumeState.filteredValue / 10) + 48;
            }
            buffer[8] = (VolumeState.filteredValue % 10) + 48;
        }
        int[] payload = new int[16];
        payload[0] = 227;
        for (int i2 = 0; i2 < buffer.length; i2++) {
            payload[i2 + 1] = (byte) buffer[i2];
        }
        CommandSender.sendMcuData(payload);
    }

    /**
     * Static entry to sendGuideInfo for the tasks and the receiver.
     */
    public static void refreshGuide(NaviPanel naviPanel) {
        naviPanel.sendGuideInfo();
    }

    /**
     * Receives the navigation broadcasts registered in onInit and copies their values into the
     * panel's fields.
     */
    public class NaviReceiver extends BroadcastReceiver {
        public NaviReceiver() {
        }

        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle bundle = intent.getExtras();
            boolean needRefresh = false;
            // Broadcasts with another action or without extras are ignored.
            if ("AUTONAVI_STANDARD_BROADCAST_SEND".equals(action) && bundle != null) {
                try {
                    // A KEY_TYPE of 10019 carries a navigation state in EXTRA_STATE; states
                    // without a case change nothing.
                    if (bundle.getInt("KEY_TYPE") == 10019) {
                        int state = bundle.getInt("EXTRA_STATE");
                        switch (state) {
                            case 2:
                            case 39:
                                NaviPanel.this.guideOn = 1;
                                NaviPanel.this.guideActive = 0;
                                // In compass mode 1 the sent bucket is reset to 255 and
                                // directionTask is posted 1000 ms later, so it sends a heading
                                // frame even if the bucket has not changed.
                                if (SourceState.compassMode == 1) {
                                    NaviPanel.setDisplayCode(NaviPanel.this, 255);
                                    HandlerTask.post(RemovableHandler.getInstance(), NaviPanel.getDirectionTask(NaviPanel.this), 1000L);
                                }
                                needRefresh = true;
                                break;
                            // States 8 and 10 mark guidance as active, which makes directionTask
                            // return early.
                            case 8:
                            case 10:
                                NaviPanel.this.guideOn = 1;
                                NaviPanel.this.guideActive = 1;
                                needRefresh = true;
                                break;
                            // States 9, 11 and 12 act like 2 and 39 but set needRefresh before the
                            // compass check.
                            case 9:
                            case 11:
                            case 12:
                                NaviPanel.this.guideOn = 1;
                                NaviPanel.this.guideActive = 0;
                                needRefresh = true;
                                if (SourceState.compassMode == 1) {
                                    NaviPanel.setDisplayCode(NaviPanel.this, 255);
                                    HandlerTask.post(RemovableHandler.getInstance(), NaviPanel.getDirectionTask(NaviPanel.this), 1000L);
                                    break;
                                }
                                break;
                        }
                    }
                    // A KEY_TYPE of 10001 carries route data; each field marks a refresh only when
                    // its value changed.
                    if (bundle.getInt("KEY_TYPE") == 10001) {
                        // equals(null) is false, so the null check after it keeps a missing road
                        // name from being stored. A new name is sent at once as text type 229,
                        // separate from the guidance refresh.
                        if (!NaviPanel.this.nextRoadName.equals(bundle.getString("NEXT_ROAD_NAME")) && bundle.getString("NEXT_ROAD_NAME") != null) {
                            NaviPanel.this.nextRoadName = bundle.getString("NEXT_ROAD_NAME");
                            NaviPanel.forwardTextPacket(NaviPanel.this, 229, NaviPanel.this.nextRoadName);
                        }
                        if (NaviPanel.this.segRemainDis != bundle.getInt("SEG_REMAIN_DIS")) {
                            NaviPanel.this.segRemainDis = bundle.getInt("SEG_REMAIN_DIS");
                            needRefresh = true;
                        }
                        if (NaviPanel.this.routeRemainDis != bundle.getInt("ROUTE_REMAIN_DIS")) {
                            NaviPanel.this.routeRemainDis = bundle.getInt("ROUTE_REMAIN_DIS");
                            // A remaining distance above 100 turns guidance on while the flags are
                            // clear and compass mode is 1.
                            if (NaviPanel.this.guideOn == 0 && NaviPanel.this.routeRemainDis > 100 && SourceState.compassMode == 1) {
                                NaviPanel.this.guideOn = 1;
                                NaviPanel.this.guideActive = 1;
                            }
                            // Progress is the share of the route already covered, in percent; for
                            // example 5000 total and 1250 remaining give 3750 * 100 / 5000 = 75. A
                            // total of 0 throws here, so the catch skips the remaining fields and
                            // the refresh for this broadcast.
                            NaviPanel.this.routeProgress = ((bundle.getInt("ROUTE_ALL_DIS") - bundle.getInt("ROUTE_REMAIN_DIS")) * 100) / bundle.getInt("ROUTE_ALL_DIS");
                            needRefresh = true;
                        }
                        if (NaviPanel.this.carAngle != bundle.getInt("CAR_DIRECTION")) {
                            NaviPanel.this.carAngle = bundle.getInt("CAR_DIRECTION");
                            needRefresh = true;
                        }
                        if (NaviPanel.this.routeRemainTime != bundle.getInt("ROUTE_REMAIN_TIME")) {
                            NaviPanel.this.routeRemainTime = bundle.getInt("ROUTE_REMAIN_TIME");
                            needRefresh = true;
                        }
                        if (NaviPanel.this.iconIndex != bundle.getInt("ICON")) {
                            NaviPanel.this.iconIndex = bundle.getInt("ICON");
                            // Icon values of 2 and above set guidance on and active.
                            if (NaviPanel.this.iconIndex >= 2) {
                                NaviPanel.this.guideOn = 1;
                                NaviPanel.this.guideActive = 1;
                            }
                            needRefresh = true;
                        }
                    }
                    // After a refresh, resetGuideTask is passed to postCancelable and then posted
                    // with a 20000 ms delay, so it clears the flags 20 seconds later.
                    if (needRefresh) {
                        NaviPanel.refreshGuide(NaviPanel.this);

                        HandlerTask.postCancelable(RemovableHandler.getInstance(), NaviPanel.getResetGuideTask(NaviPanel.this));
                        HandlerTask.post(RemovableHandler.getInstance(), NaviPanel.getResetGuideTask(NaviPanel.this), 20000L);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
