/*
 * Turns incoming CAN frames for a second vehicle protocol into parameter slots, air-control state,
 * tire data, radar flags, steering angle and simulated key presses. parseFrame picks the frame
 * type from the byte at offset itself and reads every other field at a fixed distance from offset.
 * Button frames use a {code, key} table, with idx remembering the pressed row so a release frame
 * can send its release. Codes 41 and 42 send bursts of step keys instead. onInit registers
 * CanbusState.updateListener on EventBus and queues the clock task; onRelease removes both and
 * cancels CanbusState.updateRunnable.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.Time;

import bus.BusSender;
import bus.CanbusState;
import ipc.BusBuffer;
import ipc.CanResult;
import mcu.Mcu;
import mpu.CanProtocol;
import state.AirControl;
import state.EventBus;
import state.SourceState;

public class XpCanHandler extends BaseModule {
    /**
     * Raw button code from the latest type 32 frame.
     */
    public int code = 0;
    /**
     * Pairs of {incoming button code, key code for BusSender.sendKey}, searched linearly on column
     * 0. Codes 41 and 42 have rows here, but their keys are sent by the step branch instead.
     */
    public int[][] m_OnoffTable = {
            new int[]{1, 7},
            new int[]{2, 8},
            new int[]{3, 4},
            new int[]{4, 3},
            new int[]{5, 18},
            new int[]{6, 12},
            new int[]{7, 2},
            new int[]{8, 13},
            new int[]{9, 1},
            new int[]{10, 40},
            new int[]{11, 41},
            new int[]{12, 42},
            new int[]{13, 43},
            new int[]{14, 44},
            new int[]{15, 45},
            new int[]{16, 46},
            new int[]{17, 47},
            new int[]{41, 30},
            new int[]{42, 31},
            new int[]{43, 32},
            new int[]{44, 33},
            new int[]{45, 34},
            new int[]{46, 35},
            new int[]{47, 29},
            new int[]{48, 54},
            new int[]{49, 24},
            new int[]{50, 5},
            new int[]{51, 18},
            new int[]{52, 1},
            new int[]{53, 6},
            new int[]{70, 55}};
    /**
     * Row of the button last matched, or 255 after a release. It starts at 0.
     */
    public int idx;
    public Runnable timeSyncTaskLh;

    {
        this.timeSyncTaskLh = new Runnable() {
            @Override
            public void run() {
                Time t = new Time(Time.getCurrentTimezone());
                t.setToNow();
                // Sends hour, minute, day of the month, month (Time.month plus one) and year minus
                // 2000, each cast to a byte.
                Mcu.sendMcuData(227, 131, 5, (byte) t.hour, (byte) t.minute, (byte) t.monthDay, (byte) (t.month + 1), (byte) (t.year - 2000));
            }
        };
    }

    @Override
    public void onInit() {
        EventBus.listeners.add(CanbusState.updateListener, 1);
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.airMode = 1;
        this.settings.doorMode = 1;
        this.settings.radarMode = 1;
        this.settings.tireMode = 0;
        CanbusFactory.addToQueueJ(this.timeSyncTaskLh);
    }

    /**
     * Type 0 needs at least two entries in value and type 1 needs at least five; other types are
     * ignored.
     */
    @Override
    public void sendValues(int type, int[] value, float[] valueNan, String[] valueString) {
        switch (type) {
            case 0:
                Mcu.sendMcuData(227, 192, 2, value[0], value[1]);
                return;
            case 1:
                Mcu.sendMcuData(227, 130, 5, value[0], value[1], value[2], value[3], value[4]);
                return;
            default:
                return;
        }
    }

    @Override
    public void parseFrame(byte[] canData_notheadtail, int offset, int l) {
        switch (canData_notheadtail[offset]) {
            case 3:
                // signed 16-bit value in 0.5 degree steps
                int raw = (canData_notheadtail[offset + 2] << 8 & 65280) | (canData_notheadtail[offset + 3] & 255);
                // Undoes two's complement by hand: when bit 15 is set, raw becomes the magnitude
                // 65536 - raw. For example, bytes 0xFF 0xFE give 65534, a magnitude of 2, and so
                // 1000 - 10 = 990; bytes 0x00 0x14 give 20 and so 1100.
                boolean negative = false;
                if ((32768 & raw) != 0) {
                    negative = true;
                    raw = 65536 - raw;
                }
                if (negative) {
                    AirControl.setOutsideTemp(1000 - (raw * 5));
                } else {
                    AirControl.setOutsideTemp((raw * 5) + 1000);
                }
                // Three unsigned big-endian 16-bit values, 0 to 65535. The & 65280 removes the
                // sign bits that shifting a negative byte carries in.
                CanbusFactory.sendParam(99, ((canData_notheadtail[offset + 4] << 8) & 65280) | (canData_notheadtail[offset + 5] & 255));
                CanbusFactory.sendParam(100, ((canData_notheadtail[offset + 6] << 8) & 65280) | (canData_notheadtail[offset + 7] & 255));
                CanbusFactory.sendParam(101, (65280 & (canData_notheadtail[offset + 8] << 8)) | (255 & canData_notheadtail[offset + 9]));
                return;
            case 4:
                // Six single unsigned bytes, 0 to 255 each, go to params 102 to 106 and 115.
                CanbusFactory.sendParam(102, canData_notheadtail[offset + 2] & 255);
                CanbusFactory.sendParam(103, canData_notheadtail[offset + 3] & 255);
                CanbusFactory.sendParam(104, canData_notheadtail[offset + 4] & 255);
                CanbusFactory.sendParam(105, canData_notheadtail[offset + 5] & 255);
                CanbusFactory.sendParam(106, canData_notheadtail[offset + 6] & 255);
                CanbusFactory.sendParam(115, canData_notheadtail[offset + 7] & 255);
                return;
            case 32:
                byte b0 = canData_notheadtail[offset + 2];
                byte b1 = canData_notheadtail[offset + 3];
                this.code = b0 & 255;
                int index = 0;
                // The search leaves index equal to the table length for an unknown code. A match
                // sets idx to that row, so a release frame for a known code releases that code's
                // own key.
                while (index < this.m_OnoffTable.length) {
                    if (this.code != this.m_OnoffTable[index][0]) {
                        index++;
                    } else {
                        if (this.code != 0) {
                            this.idx = index;
                        }
                        break;
                    }
                }
                int i = this.code;
                // Code 41 sends b1 key 30 presses, then one release; code 42 does the same with
                // key 31. A b1 of 0 sends only the release.
                if (i != 41) {
                    if (i != 42) {
                        // Other codes press when b1 is 1 and release when b1 is 0. Any other b1
                        // value sends nothing and leaves idx as it is.
                        if ((b1 & 255) == 1) {
                            if (index < this.m_OnoffTable.length) {
                                BusSender.sendKey(this.m_OnoffTable[index][1], 0);
                            }
                        } else if ((b1 & 255) == 0) {
                            // The release is skipped when idx is 255, meaning already released,
                            // and idx is then cleared.
                            if (this.idx < this.m_OnoffTable.length && this.idx != 255) {
                                BusSender.sendKey(this.m_OnoffTable[this.idx][1], 1);
                            }
                            this.idx = 255;
                        }
                    } else {
                        for (int index2 = 0; index2 < (b1 & 255); index2++) {
                            BusSender.sendKey(31, 0);
                        }
                        BusSender.sendKey(31, 1);
                    }
                } else {
                    for (int index3 = 0; index3 < (b1 & 255); index3++) {
                        BusSender.sendKey(30, 0);
                    }
                    BusSender.sendKey(30, 1);
                }
                return;
            case 33:
                // Bits 7 to 1 of offset+2 each go to a separate param. Param 21 gets the low
                // nibble of offset+3, 0 to 15.
                CanbusFactory.sendParamArray(10, new int[]{(canData_notheadtail[offset + 2] >> 7) & 1});
                CanbusFactory.sendParam(11, (canData_notheadtail[offset + 2] >> 6) & 1);
                CanbusFactory.sendParam(12, (canData_notheadtail[offset + 2] >> 5) & 1);
                CanbusFactory.sendParam(53, (canData_notheadtail[offset + 2] >> 4) & 1);
                CanbusFactory.sendParam(13, (canData_notheadtail[offset + 2] >> 3) & 1);
                CanbusFactory.sendParam(14, (canData_notheadtail[offset + 2] >> 2) & 1);
                CanbusFactory.sendParam(65, (canData_notheadtail[offset + 2] >> 1) & 1);
                CanbusFactory.sendParamArray(18, new int[]{(canData_notheadtail[offset + 3] >> 7) & 1});
                CanbusFactory.sendParam(19, (canData_notheadtail[offset + 3] >> 6) & 1);
                CanbusFactory.sendParam(20, (canData_notheadtail[offset + 3] >> 5) & 1);
                CanbusFactory.sendParam(21, canData_notheadtail[offset + 3] & 15);
                // A persistent boolean system property swaps which temperature byte goes to param
                // 27 and which to param 28. In both branches a raw 0 is sent as -2, a raw 31 as
                // -3, and any other value unchanged.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    if ((canData_notheadtail[offset + 5] & 255) == 0) {
                        CanbusFactory.sendParam(28, -2);
                    } else if ((canData_notheadtail[offset + 5] & 255) == 31) {
                        CanbusFactory.sendParam(28, -3);
                    } else {
                        CanbusFactory.sendParam(28, canData_notheadtail[offset + 5] & 255);
                    }
                    if ((canData_notheadtail[offset + 6] & 255) == 0) {
                        CanbusFactory.sendParam(27, -2);
                    } else if ((canData_notheadtail[offset + 6] & 255) == 31) {
                        CanbusFactory.sendParam(27, -3);
                    } else {
                        CanbusFactory.sendParam(27, canData_notheadtail[offset + 6] & 255);
                    }
                } else {
                    if ((canData_notheadtail[offset + 5] & 255) == 0) {
                        CanbusFactory.sendParam(27, -2);
                    } else if ((canData_notheadtail[offset + 5] & 255) == 31) {
                        CanbusFactory.sendParam(27, -3);
                    } else {
                        CanbusFactory.sendParam(27, canData_notheadtail[offset + 5] & 255);
                    }
                    if ((canData_notheadtail[offset + 6] & 255) == 0) {
                        CanbusFactory.sendParam(28, -2);
                    } else if ((canData_notheadtail[offset + 6] & 255) == 31) {
                        CanbusFactory.sendParam(28, -3);
                    } else {
                        CanbusFactory.sendParam(28, canData_notheadtail[offset + 6] & 255);
                    }
                }
                // Two 3-bit fields from offset+7: bits 4 to 6 go to param 29 and bits 0 to 2 to
                // param 30.
                CanbusFactory.sendParamArray(29, new int[]{(canData_notheadtail[offset + 7] >> 4) & 7});
                CanbusFactory.sendParam(30, (canData_notheadtail[offset + 7] >> 0) & 7);
                return;
            case 34:
                // Each wheel's unsigned pressure byte goes through CanbusState.decrementLevel.
                AirControl.setTirePressureFl(CanbusState.decrementLevel(canData_notheadtail[offset + 2] & 255));
                AirControl.setTirePressureFr(CanbusState.decrementLevel(canData_notheadtail[offset + 3] & 255));
                AirControl.setTirePressureRl(CanbusState.decrementLevel(canData_notheadtail[offset + 4] & 255));
                AirControl.setTirePressureRr(CanbusState.decrementLevel(canData_notheadtail[offset + 5] & 255));
                return;
            case 35:
                int highSpeed1 = canData_notheadtail[offset + 2] & 255;
                int homing = canData_notheadtail[offset + 3] & 255;
                int ral = canData_notheadtail[offset + 4] & 255;
                int strval = canData_notheadtail[offset + 5] & 255;
                // All four bytes at zero clear the alarm. Otherwise the alarm is raised only when
                // at least one byte differs from the stored values and SourceState.state is 0.
                // These stored values live in CanbusState, not in this handler.
                if (highSpeed1 == 0 && homing == 0 && ral == 0 && strval == 0) {
                    AirControl.setTireAlarm(0);
                } else if (!((CanbusState.lastWarnFl == highSpeed1 && CanbusState.lastWarnFr == homing && CanbusState.lastWarnRl == ral && CanbusState.lastWarnRr == strval) || SourceState.state != 0)) {
                    AirControl.setTireAlarm(1);
                    CanbusState.alarmCount = 4;
                    BusSender.schedule(CanbusState.alarmRunnable);
                }
                // Stored on every frame, so each frame is compared with the previous one.
                CanbusState.lastWarnFl = highSpeed1;
                CanbusState.lastWarnFr = homing;
                CanbusState.lastWarnRl = ral;
                CanbusState.lastWarnRr = strval;
                AirControl.setTireWarnFl(CanbusState.decrementLevel(canData_notheadtail[offset + 2] & 255));
                AirControl.setTireWarnFr(CanbusState.decrementLevel(canData_notheadtail[offset + 3] & 255));
                AirControl.setTireWarnRl(CanbusState.decrementLevel(canData_notheadtail[offset + 4] & 255));
                AirControl.setTireWarnRr(CanbusState.decrementLevel(canData_notheadtail[offset + 5] & 255));
                return;
            case 36:
                // Radar data is used only when bit 0 is set. Bits 6 and 7 swap between params 1
                // and 2 depending on reverseFlag. Params 3, 4 and 5 take bits 4, 5 and 3.
                if ((canData_notheadtail[offset + 2] & 1) == 1) {
                    if (CanBusState.reverseFlag == 0) {
                        CanbusFactory.sendParam(1, (canData_notheadtail[offset + 2] >> 6) & 1);
                        CanbusFactory.sendParam(2, (canData_notheadtail[offset + 2] >> 7) & 1);
                    } else {
                        CanbusFactory.sendParam(1, (canData_notheadtail[offset + 2] >> 7) & 1);
                        CanbusFactory.sendParam(2, (canData_notheadtail[offset + 2] >> 6) & 1);
                    }
                    CanbusFactory.sendParam(3, (canData_notheadtail[offset + 2] >> 4) & 1);
                    CanbusFactory.sendParam(4, (canData_notheadtail[offset + 2] >> 5) & 1);
                    CanbusFactory.sendParam(5, (canData_notheadtail[offset + 2] >> 3) & 1);
                    return;
                }
                return;
            case 41:
                // Both angle bytes are passed as raw signed bytes, with a limit of 5400.
                CanbusFactory.sendSteerAngleSigned16(canData_notheadtail[offset + 2], canData_notheadtail[offset + 3], true, 5400);
                return;
            case 64:
                // Eight unsigned bytes go to params 107 to 114 in order.
                CanbusFactory.sendParam(107, canData_notheadtail[offset + 2] & 255);
                CanbusFactory.sendParam(108, canData_notheadtail[offset + 3] & 255);
                CanbusFactory.sendParam(109, canData_notheadtail[offset + 4] & 255);
                CanbusFactory.sendParam(110, canData_notheadtail[offset + 5] & 255);
                CanbusFactory.sendParam(111, canData_notheadtail[offset + 6] & 255);
                CanbusFactory.sendParam(112, canData_notheadtail[offset + 7] & 255);
                CanbusFactory.sendParam(113, canData_notheadtail[offset + 8] & 255);
                CanbusFactory.sendParam(114, canData_notheadtail[offset + 9] & 255);
                return;
            case 125:
                // Only sub-type 1 is handled. Bits 3 and 4 of offset+3 go to
                // CanbusState.updateStates, and the whole byte, tagged 11, is dispatched to the
                // widget slots under id 1049.
                if ((canData_notheadtail[offset + 2] & 255) == 1) {
                    CanbusState.updateStates((canData_notheadtail[offset + 3] >> 3) & 1, (canData_notheadtail[offset + 3] >> 4) & 1, 0);
                    int[] info = {11, canData_notheadtail[offset + 3] & 255};
                    CanProtocol.dispatchAll(CanBusState.widgetSlots, 1049, info, null, null);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void onRelease() {
        // Undoes both registrations made by onInit and also cancels updateRunnable, so nothing
        // from this module stays scheduled.
        EventBus.listeners.remove(CanbusState.updateListener);
        BusSender.cancel(CanbusState.updateRunnable);
        CanbusFactory.removeFromQueueJ(this.timeSyncTaskLh);
    }

    @Override
    public void registerCallbackWithMask(BusBuffer callback, int key, int mask) {
        // Keys 0 to 115 cover every param this handler sends, the highest being 115; other keys
        // are ignored.
        if (key >= 0 && key < 116) {
            CanProtocol.sendInts(callback, key, CanBusState.slotValues[key]);
        }
    }

    @Override
    public CanResult queryState(int viewstate, int[] key, float[] value, String[] valueString) {
        return null;
    }
}
