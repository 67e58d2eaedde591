/*
 * Turns incoming CAN frames for one vehicle protocol into parameter slots, air-control state, tire
 * data, steering angle and simulated key presses, and sends clock and setting frames out through
 * the MCU. parseFrame picks the frame type from the byte at offset+1 and reads every other field
 * at a fixed distance from offset. Some key handling keeps state between frames. m_OnoffIndex and
 * m_WheelKeyIndex remember the table row that was pressed, so a later frame with a zero state byte
 * can send the matching release. m_TempLeftValue and m_TempLeftKey remember the last knob
 * positions, so a change in position becomes a burst of step keys. onInit queues the clock task
 * and onRelease removes that same Runnable.
 */
package app.canbus;

import android.content.Intent;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import bus.BusSender;
import bus.CanbusState;
import ipc.BusBuffer;
import ipc.CanResult;
import mcu.Mcu;
import mode.ModeState;
import mpu.CanProtocol;
import state.AirControl;
import state.SourceState;
import volume.VolumeState;

public class XiandaiCanHandler extends BaseModule {
    /**
     * Last SOS bit seen in a type 17 frame. The page is opened or left only when this bit changes,
     * so repeated frames carrying the same bit do nothing.
     */
    public int m_SosState = 0;
    /**
     * Table row of the button last matched in a type 17 frame, read by release frames; 255 means
     * no press is pending. It starts at 0, not 255.
     */
    public int m_OnoffIndex;
    /**
     * Raw button code from byte offset+4 of the latest type 17 frame.
     */
    public int m_OnoffValue = 255;
    /**
     * Pairs of {incoming button code, key code for BusSender.sendKey}. Lookup is a linear search
     * on column 0 and the first match wins, so code 12, for example, maps to key 2.
     */
    public int[][] m_OnoffTable = {
            new int[]{1, 7},
            new int[]{2, 8},
            new int[]{3, 12},
            new int[]{4, 13},
            new int[]{5, 18},
            new int[]{6, 26},
            new int[]{8, 3},
            new int[]{9, 4},
            new int[]{12, 2}};
    /**
     * Raw steering-wheel code from byte offset+2 of the latest type 33 frame.
     */
    public int m_WheelKeyValue;
    /**
     * Table row of the wheel key being held, or 255 when none is held. Because it starts at 255, a
     * release frame that arrives before any press sends nothing.
     */
    public int m_WheelKeyIndex = 255;
    /**
     * Same {code, key} layout as m_OnoffTable, used for type 33 frames; for example, code 40 maps
     * to key 18.
     */
    public int[][] m_WheelKeyTable = {
            new int[]{2, 3},
            new int[]{3, 4},
            new int[]{6, 6},
            new int[]{9, 12},
            new int[]{40, 18},
            new int[]{43, 5},
            new int[]{55, 55},
            new int[]{84, 2}};
    /**
     * Last knob position from sub-type 1 of a type 34 frame. The difference to the next position
     * decides how many step keys are sent.
     */
    public int m_TempLeftValue = 0;
    /**
     * Last knob position for sub-types 2 to 5 of a type 34 frame; all four share this one
     * baseline.
     */
    public int m_TempLeftKey = 0;
    /**
     * Resets both knob baselines to zero, so the next type 34 frame is measured from 0, and starts
     * r2 with a countdown of 5.
     */
    public Runnable r = new Runnable() {
        @Override
        public void run() {
            XiandaiCanHandler.this.m_TempLeftValue = 0;
            XiandaiCanHandler.this.m_TempLeftKey = 0;
            BusSender.schedule(XiandaiCanHandler.this.r2);
            XiandaiCanHandler.this.m_XiandaiCount2 = 5;
        }
    };
    /**
     * Each run lowers m_XiandaiCount2 by one. While the count stays above zero it reads
     * SourceState.fanSpeed and returns. When the count reaches zero it cancels itself and reloads
     * 5. Starting from 5, the counts go 4, 3, 2, 1, 0, so the fifth run is the one that cancels.
     */
    public Runnable r2 = new Runnable() {
        @Override
        public void run() {
            XiandaiCanHandler.this.m_XiandaiCount2 = XiandaiCanHandler.this.m_XiandaiCount2 - 1;
            if (XiandaiCanHandler.this.m_XiandaiCount2 > 0) {
                int cmdFanSpeed = SourceState.fanSpeed;
                return;
            }
            BusSender.cancel(XiandaiCanHandler.this.r2);
            XiandaiCanHandler.this.m_XiandaiCount2 = 5;
        }

    };
    /**
     * Runs of r2 left before it cancels itself.
     */
    public int m_XiandaiCount2 = 0;
    public Runnable timeSyncTaskLh;

    {
        this.timeSyncTaskLh = new Runnable() {
            @Override
            public void run() {
                // 1 when the system clock is set to 24-hour display, otherwise 0.
                byte format24;
                byte sysType = 0;
                // Reads the current local time in the device's time zone each time the task runs.
                Time t = new Time(Time.getCurrentTimezone());
                t.setToNow();
                if (DateFormat.is24HourFormat(App.getInstance())) {
                    format24 = 1;
                } else {
                    format24 = 0;
                }
                // Time.month counts from 0, hence the +1. The year goes out as its offset from
                // 2000, cast to a byte. The order is hour, minute, two zero bytes, the 24-hour
                // flag, year, month, day of the month, then sysType, which is always 0 here.
                Mcu.sendMcuData(227, 10, -53, 0, (byte) t.hour, (byte) t.minute, 0, 0, format24, (byte) (t.year - 2000), (byte) (t.month + 1), (byte) t.monthDay, sysType);
            }
        };
    }

    /**
     * Sets how this module presents air, door, radar, reverse-camera and time data, then hands the
     * clock task to the CanbusFactory queue.
     */
    @Override
    public void onInit() {
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.airMode = 1;
        this.settings.doorMode = 1;
        this.settings.radarMode = 1;
        this.settings.backCarMode = 0;
        this.settings.timeMode = 0;
        CanbusFactory.addToQueueJ(this.timeSyncTaskLh);
    }

    /**
     * Only type 0 is forwarded; it needs at least four entries in value, otherwise indexing throws
     * ArrayIndexOutOfBoundsException. All other types are ignored.
     */
    @Override
    public void sendValues(int type, int[] value, float[] valueNan, String[] valueString) {
        switch (type) {
            case 0:
                Mcu.sendMcuData(227, 4, 111, value[0], value[1], value[2], value[3]);
                return;
            default:
                return;
        }
    }

    /**
     * offset points at the start of the frame inside the buffer, and l is its length; only the
     * name frame reads l.
     */
    @Override
    public void parseFrame(byte[] canData_notheadtail, int offset, int l) {
        switch (canData_notheadtail[offset + 1]) {
            case 49:
                // Type 49: each >> keeps the byte's sign bits, but the & 1 or & 3 mask leaves only
                // the wanted bits. Param 12 gets a two-bit field, bits 3 and 4 of offset+3, giving
                // 0 to 3.
                CanbusFactory.sendParamArray(10, new int[]{(canData_notheadtail[offset + 2] >> 6) & 1});
                CanbusFactory.sendParam(13, (canData_notheadtail[offset + 2] >> 3) & 1);
                CanbusFactory.sendParamArray(52, new int[]{(canData_notheadtail[offset + 3] >> 7) & 1});
                CanbusFactory.sendParam(11, (canData_notheadtail[offset + 3] >> 6) & 1);
                CanbusFactory.sendParam(12, (canData_notheadtail[offset + 3] >> 3) & 3);
                CanbusFactory.sendParamArray(16, new int[]{(canData_notheadtail[offset + 4] >> 5) & 1});
                CanbusFactory.sendParam(65, (canData_notheadtail[offset + 4] >> 4) & 1);
                // Maps the code in byte offset+6 to three flags for params 18, 19 and 20: 3 gives
                // 0,0,1; 5 gives 0,1,1; 12 gives 1,0,1; 11 gives 1,0,0; 6 gives 0,1,0; any other
                // code gives all zeros.
                if (canData_notheadtail[offset + 6] == 3) {
                    CanbusFactory.sendParam(18, 0);
                    CanbusFactory.sendParam(19, 0);
                    CanbusFactory.sendParam(20, 1);
                } else if (canData_notheadtail[offset + 6] == 5) {
                    CanbusFactory.sendParam(18, 0);
                    CanbusFactory.sendParam(19, 1);
                    CanbusFactory.sendParam(20, 1);
                } else if (canData_notheadtail[offset + 6] == 12) {
                    CanbusFactory.sendParam(18, 1);
                    CanbusFactory.sendParam(19, 0);
                    CanbusFactory.sendParam(20, 1);
                } else if (canData_notheadtail[offset + 6] == 11) {
                    CanbusFactory.sendParam(18, 1);
                    CanbusFactory.sendParam(19, 0);
                    CanbusFactory.sendParam(20, 0);
                } else if (canData_notheadtail[offset + 6] == 6) {
                    CanbusFactory.sendParam(18, 0);
                    CanbusFactory.sendParam(19, 1);
                    CanbusFactory.sendParam(20, 0);
                } else {
                    CanbusFactory.sendParam(18, 0);
                    CanbusFactory.sendParam(19, 0);
                    CanbusFactory.sendParam(20, 0);
                }
                CanbusFactory.sendParam(21, canData_notheadtail[offset + 7] & 255);
                CanbusFactory.sendParam(27, canData_notheadtail[offset + 8] & 255);
                // The unsigned byte times 5 plus 600; for example, a raw value of 80 gives 1000.
                AirControl.setOutsideTemp(((canData_notheadtail[offset + 13] & 255) * 5) + 600);
                return;
            case 65:
                // Type 65: each wheel's unsigned pressure byte is passed through
                // CanbusState.convertPressure.
                AirControl.setTirePressureFl(CanbusState.convertPressure(canData_notheadtail[offset + 2] & 255));
                AirControl.setTirePressureFr(CanbusState.convertPressure(canData_notheadtail[offset + 3] & 255));
                AirControl.setTirePressureRl(CanbusState.convertPressure(canData_notheadtail[offset + 4] & 255));
                AirControl.setTirePressureRr(CanbusState.convertPressure(canData_notheadtail[offset + 5] & 255));
                int warnFl = canData_notheadtail[offset + 6] & 255;
                int warnFr = canData_notheadtail[offset + 7] & 255;
                int warnRl = canData_notheadtail[offset + 8] & 255;
                int warnRr = canData_notheadtail[offset + 9] & 255;
                // 255 on all four wheels means no warning data
                if (warnFl == 255 && warnFr == 255 && warnRl == 255 && warnRr == 255) {
                    AirControl.setTireAlarm(0);
                } else if ((CanbusState.lastWarnFl != warnFl || CanbusState.lastWarnFr != warnFr
                        || CanbusState.lastWarnRl != warnRl || CanbusState.lastWarnRr != warnRr)
                        && SourceState.state == 0) {
                    AirControl.setTireAlarm(1);
                    CanbusState.alarmCount = 4;
                    BusSender.schedule(CanbusState.alarmRunnable);
                }
                // The stored values are updated on every frame, including an all-255 frame, so the
                // next frame is always compared with the one just before it.
                CanbusState.lastWarnFl = warnFl;
                CanbusState.lastWarnFr = warnFr;
                CanbusState.lastWarnRl = warnRl;
                CanbusState.lastWarnRr = warnRr;
                // Front-left and rear-right go through convertWarning, while front-right and
                // rear-left go through convertWarningSide.
                AirControl.setTireWarnFl(CanbusState.convertWarning(canData_notheadtail[offset + 6] & 255));
                AirControl.setTireWarnFr(CanbusState.convertWarningSide(canData_notheadtail[offset + 7] & 255));
                AirControl.setTireWarnRl(CanbusState.convertWarningSide(canData_notheadtail[offset + 8] & 255));
                AirControl.setTireWarnRr(CanbusState.convertWarning(canData_notheadtail[offset + 9] & 255));
                return;
            case 17:
                // SOS state changed: open or leave the SOS page
                int sosState = (canData_notheadtail[offset + 2] >> 7) & 1;
                // Acts only on a change of the SOS bit. Each top-activity check stops the page
                // from being opened twice, or being left when it is not in front.
                if (this.m_SosState != sosState) {
                    if (sosState == 1) {
                        if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.xp.xiandai.XiandaiSosPage")) {
                            openSosPage();
                            // Key 12 is sent as a press (0) followed by a release (1), and only
                            // when VolumeState.loopIndex is not 1.
                            if (VolumeState.loopIndex != 1) {
                                BusSender.sendKey(12, 0);
                                BusSender.sendKey(12, 1);
                            }
                        }
                    } else if (sosState == 0 && CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.xp.xiandai.XiandaiSosPage")) {
                        BusSender.sendKey(6, 0);
                        BusSender.sendKey(6, 1);
                        if (VolumeState.loopIndex == 1) {
                            BusSender.sendKey(12, 0);
                            BusSender.sendKey(12, 1);
                        }
                    }
                    this.m_SosState = sosState;
                }

                // b0 is the button code and b1 is its state byte.
                byte b0 = canData_notheadtail[offset + 4];
                byte b1 = canData_notheadtail[offset + 5];
                this.m_OnoffValue = b0 & 255;
                int index1 = 0;
                // When no row matches, index1 ends equal to the table length and m_OnoffIndex
                // keeps its earlier row. No row has code 0, so every match updates the index.
                while (index1 < this.m_OnoffTable.length) {
                    if (this.m_OnoffValue != this.m_OnoffTable[index1][0]) {
                        index1++;
                    } else {
                        if (this.m_OnoffValue != 0) {
                            this.m_OnoffIndex = index1;
                        }
                        break;
                    }
                }
                // Codes 3, 4 and 5 skip the press/release table logic. They act only when b1 is
                // exactly 1, sending a press and release pair chosen by ModeState.currentMode.
                // Every other code goes through the table: any non-zero b1 presses and a zero b1
                // releases.
                int btnValue1 = this.m_OnoffValue;
                if (btnValue1 != 3) {
                    if (btnValue1 != 4) {
                        if (btnValue1 != 5) {
                            if ((b1 & 255) != 0) {
                                // The press is sent only when the code was found in the table.
                                if (index1 < this.m_OnoffTable.length) {
                                    BusSender.sendKey(this.m_OnoffTable[index1][1], 0);
                                }
                            } else {
                                // Releases the remembered row and then clears it to 255, so a
                                // second zero frame sends nothing.
                                if (this.m_OnoffIndex < this.m_OnoffTable.length && this.m_OnoffIndex != 255) {
                                    BusSender.sendKey(this.m_OnoffTable[this.m_OnoffIndex][1], 1);
                                }
                                this.m_OnoffIndex = 255;
                            }
                        } else if ((b1 & 255) == 1) {
                            // Code 5 sends key 26 in modes 3 and 5, and key 18 in any other mode.
                            if (ModeState.currentMode == 3 || ModeState.currentMode == 5) {
                                BusSender.sendKey(26, 0);
                                BusSender.sendKey(26, 1);
                            } else {
                                BusSender.sendKey(18, 0);
                                BusSender.sendKey(18, 1);
                            }
                        }
                    } else if ((b1 & 255) == 1) {
                        // Code 4 sends key 13 in any mode except 4, where it sends key 18.
                        if (ModeState.currentMode != 4) {
                            BusSender.sendKey(13, 0);
                            BusSender.sendKey(13, 1);
                        } else {
                            BusSender.sendKey(18, 0);
                            BusSender.sendKey(18, 1);
                        }
                    }
                } else if ((b1 & 255) == 1) {
                    // Code 3 sends key 26 in modes 3, 4 and 5, and key 12 otherwise.
                    if (ModeState.currentMode == 3 || ModeState.currentMode == 4 || ModeState.currentMode == 5) {
                        BusSender.sendKey(26, 0);
                        BusSender.sendKey(26, 1);
                    } else {
                        BusSender.sendKey(12, 0);
                        BusSender.sendKey(12, 1);
                    }
                }
                // Every type 17 frame also forwards the steering angle, with byte offset+9 passed
                // before offset+8, whether or not the SOS or button parts did anything.
                CanbusFactory.sendSteerAngleSigned16(canData_notheadtail[offset + 9] & 255, canData_notheadtail[offset + 8] & 255, true, 540);
                return;
            case 18:
                byte radar = canData_notheadtail[offset + 4];
                // Bits 7 and 6 of the radar byte swap between params 1 and 2 depending on
                // CanBusState.reverseFlag; params 3 to 5 take bits 5, 4 and 3 either way.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (radar >> 7) & 1);
                    CanbusFactory.sendParam(2, (radar >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(1, (radar >> 6) & 1);
                    CanbusFactory.sendParam(2, (radar >> 7) & 1);
                }
                CanbusFactory.sendParam(3, (radar >> 5) & 1);
                CanbusFactory.sendParam(4, (radar >> 4) & 1);
                CanbusFactory.sendParam(5, (radar >> 3) & 1);
                return;
            case 33:
                this.m_WheelKeyValue = (canData_notheadtail[offset + 2] & 255);
                byte b2 = canData_notheadtail[offset + 3];
                int index2 = 0;
                // Same linear search as in the type 17 frame. index2 equals the table length when
                // the code is unknown.
                while (index2 < this.m_WheelKeyTable.length) {
                    if (this.m_WheelKeyValue != this.m_WheelKeyTable[index2][0]) {
                        index2++;
                    } else {
                        if (this.m_WheelKeyValue != 0) {
                            this.m_WheelKeyIndex = index2;
                        }
                        break;
                    }
                }
                // A non-zero state with a known code presses that code's key. A zero state
                // releases the remembered key.
                if ((b2 & 255) != 0) {
                    if (index2 < this.m_WheelKeyTable.length) {
                        BusSender.sendKey(this.m_WheelKeyTable[index2][1], 0);
                    }
                } else {
                    if (this.m_WheelKeyIndex < this.m_WheelKeyTable.length && this.m_WheelKeyIndex != 255) {
                        BusSender.sendKey(this.m_WheelKeyTable[this.m_WheelKeyIndex][1], 1);
                    }
                    this.m_WheelKeyIndex = 255;
                }
                return;
            case 34:
                // Type 34 is ignored unless CanBusState.canbusEnabled() is true. b3 selects the
                // knob and b5 is its new position, read as a signed byte, so raw values above 127
                // arrive negative.
                if (CanBusState.canbusEnabled()) {
                    byte b3 = canData_notheadtail[offset + 2];
                    byte b5 = canData_notheadtail[offset + 3];
                    switch (b3) {
                        case 1:
                            // Sends one step key for each unit of change, then one release. For
                            // example, a last value of 2 and a new value of 5 give three key 7
                            // presses and a key 7 release, and the baseline becomes 5. A drop
                            // sends key 8 instead.
                            if (b5 != this.m_TempLeftValue) {
                                if (b5 > this.m_TempLeftValue) {
                                    for (int index3 = 0; index3 < b5 - this.m_TempLeftValue; index3++) {
                                        BusSender.sendKey(7, 0);
                                    }
                                    BusSender.sendKey(7, 1);
                                } else if (b5 < this.m_TempLeftValue) {
                                    for (int index4 = 0; index4 < this.m_TempLeftValue - b5; index4++) {
                                        BusSender.sendKey(8, 0);
                                    }
                                    BusSender.sendKey(8, 1);
                                }
                                this.m_TempLeftValue = b5;
                                return;
                            }
                            return;
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            // Sub-types 2 to 5 share one baseline. A rise sends key 31 presses and
                            // a fall sends key 30 presses, each followed by one release.
                            if (b5 != this.m_TempLeftKey) {
                                if (b5 > this.m_TempLeftKey) {
                                    for (int index5 = 0; index5 < b5 - this.m_TempLeftKey; index5++) {
                                        BusSender.sendKey(31, 0);
                                    }
                                    BusSender.sendKey(31, 1);
                                } else if (b5 < this.m_TempLeftKey) {
                                    for (int index6 = 0; index6 < this.m_TempLeftKey - b5; index6++) {
                                        BusSender.sendKey(30, 0);
                                    }
                                    BusSender.sendKey(30, 1);
                                }
                                this.m_TempLeftKey = b5;
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                } else {
                    return;
                }
            // -16 is byte 0xF0 read as signed. The display name is decoded from the l-2 bytes
            // after the two header bytes, using the platform default charset.
            case -16:
                CanbusFactory.setDisplayName(new String(canData_notheadtail, offset + 2, l - 2));
                return;
            case 97:
                // Param 101 gets bit 4 plus one, so 1 or 2. Param 98 gets bits 5 to 7, so 0 to 7.
                // Params 99 and 100 get bits 0 and 1 of offset+9.
                CanbusFactory.sendParam(101, ((canData_notheadtail[offset + 8] >> 4) & 1) + 1);
                CanbusFactory.sendParam(98, (canData_notheadtail[offset + 8] >> 5) & 7);
                CanbusFactory.sendParamArray(99, new int[]{(canData_notheadtail[offset + 9] >> 0) & 1});
                CanbusFactory.sendParam(100, (canData_notheadtail[offset + 9] >> 1) & 1);
                return;
            default:
                return;
        }
    }

    /**
     * Starts the SOS page activity unless it is already the top activity. Flag 268435456 is
     * Intent.FLAG_ACTIVITY_NEW_TASK, which is needed when starting from the application context.
     * Any exception is printed and swallowed, so parsing carries on.
     */
    public final void openSosPage() {
        try {
            if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.xp.xiandai.XiandaiSosPage")) {
                Intent intent = new Intent();
                intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.xp.xiandai.XiandaiSosPage");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.setFlags(268435456);
                App.getInstance().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the same Runnable instance that onInit queued.
     */
    @Override
    public void onRelease() {
        CanbusFactory.removeFromQueueJ(this.timeSyncTaskLh);
    }

    /**
     * Replays the stored value of slot key to the new callback. Keys outside 0 to 101 are ignored.
     */
    @Override
    public void registerCallbackWithMask(BusBuffer callback, int key, int mask) {
        if (key >= 0 && key < 102) {
            CanProtocol.sendInts(callback, key, CanBusState.slotValues[key]);
        }
    }

    /**
     * Always returns null.
     */
    @Override
    public CanResult queryState(int viewstate, int[] key, float[] value, String[] valueString) {
        return null;
    }
}
