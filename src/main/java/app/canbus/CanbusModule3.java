/*
 * Translates frames from a vehicle bus into key events, radar displays and numbered values, and
 * turns commands from the app side into MCU writes. parseFrame dispatches on the byte at
 * packet[length] and reads its data from length + 2 onward. cmd and the two channel setters work
 * in the other direction: they write to ToolkitDev and store channel values in mSph. onInit
 * registers a time sync task, an ACC-on listener and the preference tick, and onRelease removes
 * each of these and also cancels tickTask. Steering-key handling keeps state between frames in
 * statusCode and matchIndex, so a release frame can send the key that the preceding press chose.
 */
package app.canbus;
import module.canbus.HandlerCanbus;
import module.canbus.analysis.Type1Xp1Data;
import module.bt.DataBt;

import android.os.SystemProperties;
import android.text.format.Time;

import module.main.HandlerMain;
import module.main.EventMain;
import module.main.DataMain;
import app.canbus2.BusSender;
import app.canbus2.CanbusState;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import dev.ToolkitDev;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;

public class CanbusModule3 extends BaseModule {
    public int statusCode = 0;
    // Pairs of {status code, key code}
    public int[][] codeTable = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 4}, new int[]{4, 3}, new int[]{6, 12}, new int[]{7, 13}, new int[]{16, 63}, new int[]{17, 5}, new int[]{18, 25}, new int[]{19, 15}};
    /**
     * Row of codeTable for the key whose release is still pending, or 255 when none is pending. It
     * is set only when a nonzero status code is found in the table, and a release frame clears it
     * back to 255.
     */
    public int matchIndex = 255;
    public final int slotOne = 1;
    public final int slotTwo = 2;
    /**
     * Keys 1 and 2 hold the saved channel values. The setters write them and tickTask reads them
     * back.
     */
    public SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    public Runnable timeSyncTask = new Runnable() {
        @Override
        public void run() {
            Time today = new Time(Time.getCurrentTimezone());
            today.setToNow();
            // Time.month is zero-based, so January goes out as 1. The year is sent as an offset
            // cast to a byte, and the other fields are sent as they are.
            ToolkitDev.writeMcu(227, 201, 6, (byte) (today.year - 2018), (byte) (today.month + 1), (byte) today.monthDay, (byte) today.hour, (byte) today.minute, today.second);
        }
    };
    /**
     * Runs of tickTask left in the current burst. It is 5 whenever no burst is active.
     */
    public int repeatCount = 0;
    public Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            // Each ACC-on event schedules tickTask and sets the count to 5.
            BusSender.schedule(CanbusModule3.this.tickTask);
            CanbusModule3.this.repeatCount = 5;
        }
    };
    public Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            CanbusModule3 canbusModule3 = CanbusModule3.this;
            // The count is decremented before the test. Starting from 5, the runs that leave 4, 3,
            // 2 and 1 each send a frame, and the fifth run reaches 0, cancels itself and sets the
            // count back to 5 for the next ACC-on.
            canbusModule3.repeatCount = canbusModule3.repeatCount - 1;
            if (CanbusModule3.this.repeatCount > 0) {
                // Sends the current DataMain.sAccOn value as the single data byte on every tick.
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                // For source 1, the saved channel values from mSph keys 1 and 2 are sent
                // again on each tick.
                if (DataMain.sAccOn == 1) {
                    CanbusModule3 canbusModule32 = CanbusModule3.this;
                    CanbusModule3.applyChannelOne(canbusModule32, CanbusModule3.getSettings8(canbusModule32).get(1, 0));
                    CanbusModule3 canbusModule33 = CanbusModule3.this;
                    CanbusModule3.applyChannelTwo(canbusModule33, CanbusModule3.getSettings8(canbusModule33).get(2, 0));
                }
            } else {
                BusSender.cancel(CanbusModule3.this.tickTask);
                CanbusModule3.this.repeatCount = 5;
            }
        }
    };
    /**
     * Static, so every instance shares them. Each holds the last value passed to its setter.
     */
    public static int channel1Value = 0;
    public static int channel2Value = 0;

    /**
     * Static accessors that tickTask calls through the outer instance to reach mSph and the
     * channel setters.
     */
    public static SharedPreferencesHelper getSettings8(CanbusModule3 module) {
        return module.mSph;
    }

    public static void applyChannelOne(CanbusModule3 module, int value) {
        module.setChannelOne(value);
    }

    public static void applyChannelTwo(CanbusModule3 module, int value) {
        module.setChannelTwo(value);
    }

    @Override
    public void onInit() {
        this.mSph.addTick();
        // resetTask runs on each ACC-on notification and starts a burst of tickTask runs.
        EventMain.NE_ACC_ON.addNotify(this.resetTask, 1);
        CanbusFactory.addToQueueJ(this.timeSyncTask);
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.inputMode = 1;
        this.settings.outputMode = 1;
        this.settings.displayMode = 0;
        this.settings.panelMode = 0;
        this.settings.keyMode = 0;
        this.settings.logMode = 0;
    }

    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings) {
        // Cases 0 and 2 read ints[0], and cases 1 and 2 also read ints[1]. An array that is too
        // short throws ArrayIndexOutOfBoundsException.
        switch (what) {
            case 0:
                ToolkitDev.writeMcu(227, 144, 1, ints[0]);
                return;
            case 1:
                switch (ints[0]) {
                    case 1:
                        // Sub-id 1 goes through setChannelOne, which writes the same 200 frame as
                        // the default branch but also updates value 111 and stores the value.
                        // Sub-id 255 goes through setChannelTwo, which only updates value 126 and
                        // storage and writes nothing to the MCU.
                        setChannelOne(ints[1]);
                        return;
                    case 255:
                        setChannelTwo(ints[1]);
                        return;
                    default:
                        ToolkitDev.writeMcu(227, 200, 2, ints[0], ints[1]);
                        return;
                }
            case 2:
                ToolkitDev.writeMcu(227, 168, 2, ints[0], ints[1]);
                return;
            default:
                return;
        }
    }

    @Override
    public void parseFrame(byte[] packet, int length, int extra) {
        // The command byte is masked to 0..255. The byte at length + 1 is not read by any case,
        // and data starts at length + 2.
        switch (packet[length] & 255) {
            case 32:
                this.statusCode = packet[length + 2] & 255;
                // Linear search for the status code. When no row matches, i ends at
                // codeTable.length, which the default branch treats as not a table key. For
                // example, status 19 stops at i = 9.
                int i = 0;
                while (true) {
                    if (i >= this.codeTable.length) {
                        break;
                    } else if (this.statusCode != this.codeTable[i][0]) {
                        i++;
                    } else {
                        if (this.statusCode != 0) {
                            this.matchIndex = i;
                        }
                        break;
                    }
                }
                switch (this.statusCode) {
                    // Codes 3 and 4 do not use the table. A press sends action 0 and then action 1
                    // at once, and the key chosen depends on DataBt.sPhoneState. Their release
                    // frames are ignored.
                    case 3:
                        if (packet[length + 3] == 1) {
                            // Phone states 3, 4 and 5 pick key 26, and any other state picks key
                            // 4.
                            if (!(DataBt.sPhoneState == 3 || DataBt.sPhoneState == 4 || DataBt.sPhoneState == 5)) {
                                BusSender.sendKey(4, 0);
                                BusSender.sendKey(4, 1);
                                break;
                            } else {
                                BusSender.sendKey(26, 0);
                                BusSender.sendKey(26, 1);
                                break;
                            }
                        }
                        break;
                    case 4:
                        if (packet[length + 3] == 1) {
                            // Only phone state 4 picks key 18, and any other state picks key 3.
                            if (DataBt.sPhoneState != 4) {
                                BusSender.sendKey(3, 0);
                                BusSender.sendKey(3, 1);
                                break;
                            } else {
                                BusSender.sendKey(18, 0);
                                BusSender.sendKey(18, 1);
                                break;
                            }
                        }
                        break;
                    default:
                        // A byte 3 of 1 is a press. Status 19 finds row 9, so key 15 is sent with
                        // action 0 and matchIndex stays 9. A later frame with byte 3 of 0 sends
                        // action 1 for the key in matchIndex, whatever that frame's own status
                        // code is, and then clears matchIndex. Other byte 3 values send nothing.
                        if ((packet[length + 3] & 255) != 1) {
                            if ((packet[length + 3] & 255) == 0) {
                                // Sends a release only when a press has left a valid row.
                                if (this.matchIndex < this.codeTable.length && this.matchIndex != 255) {
                                    BusSender.sendKey(this.codeTable[this.matchIndex][1], 1);
                                }
                                this.matchIndex = 255;
                                break;
                            }
                        } else if (i < this.codeTable.length) {
                            BusSender.sendKey(this.codeTable[i][1], 0);
                            break;
                        }
                        break;
                }
                return;
            case 34:
                // Bytes 2 to 5 feed the rear left, middle-left, middle-right and right positions,
                // each passed through encodeDirection.
                HandlerMain.radarRl(CanbusState.encodeDirection(packet[length + 2] & 255));
                HandlerMain.radarRml(CanbusState.encodeDirection(packet[length + 3] & 255));
                HandlerMain.radarRmr(CanbusState.encodeDirection(packet[length + 4] & 255));
                HandlerMain.radarRr(CanbusState.encodeDirection(packet[length + 5] & 255));
                return;
            case 35:
                // The whole frame is ignored while the state is not enabled.
                if (CanBusState.isEnabled()) {
                    int Left_TPress_value = packet[length + 2] & 255;
                    int Right_TPress_value = packet[length + 3] & 255;
                    int Left_TPressLow_value = packet[length + 4] & 255;
                    int Right_TPressLow_value = packet[length + 5] & 255;
                    // Four zero bytes clear the radar display. Otherwise the display is switched
                    // on and a countdown is scheduled with radarnum 4, but only when some value
                    // differs from the last frame and sHostBackcar is 0. Unchanged values leave
                    // the display state alone.
                    if (Left_TPress_value == 0 && Right_TPress_value == 0 && Left_TPressLow_value == 0 && Right_TPressLow_value == 0) {
                        HandlerMain.radar(0);
                    } else if ((CanbusState.RadarFl != Left_TPress_value || CanbusState.RadarFml != Right_TPress_value || CanbusState.RadarFmr != Left_TPressLow_value || CanbusState.RadarFr != Right_TPressLow_value) && DataMain.sHostBackcar == 0) {
                        HandlerMain.radar(1);
                        CanbusState.radarnum = 4;
                        BusSender.schedule(CanbusState.countdownTask);
                    }
                    // Stored on every enabled frame, so the check above always compares with the
                    // previous frame.
                    CanbusState.RadarFl = Left_TPress_value;
                    CanbusState.RadarFml = Right_TPress_value;
                    CanbusState.RadarFmr = Left_TPressLow_value;
                    CanbusState.RadarFr = Right_TPressLow_value;
                    HandlerMain.radarFl(CanbusState.encodeDirection(packet[length + 2] & 255));
                    HandlerMain.radarFml(CanbusState.encodeDirection(packet[length + 3] & 255));
                    HandlerMain.radarFmr(CanbusState.encodeDirection(packet[length + 4] & 255));
                    HandlerMain.radarFr(CanbusState.encodeDirection(packet[length + 5] & 255));
                    return;
                }
                return;
            case 36:
                // Bits 7, 5, 3, 2, 1 and 0 of byte 2 go to ids 10, 12, 13, 62, 16 and 65. Bits 6
                // and 4 are not read.
                CanbusFactory.updateValues(10, new int[]{(packet[length + 2] >> 7) & 1});
                CanbusFactory.updateValue(12, (packet[length + 2] >> 5) & 1);
                CanbusFactory.updateValue(13, (packet[length + 2] >> 3) & 1);
                CanbusFactory.updateValue(62, (packet[length + 2] >> 2) & 1);
                CanbusFactory.updateValue(16, (packet[length + 2] >> 1) & 1);
                CanbusFactory.updateValue(65, (packet[length + 2] >> 0) & 1);
                int m = 0;
                int h = 0;
                int b = 0;
                // Byte 3 maps 1 to h, 2 to h and b, 3 to b, and 4 to m and b. Any other value
                // leaves all three at 0.
                switch (packet[length + 3] & 255) {
                    case 1:
                        h = 1;
                        break;
                    case 2:
                        h = 1;
                        b = 1;
                        break;
                    case 3:
                        b = 1;
                        break;
                    case 4:
                        m = 1;
                        b = 1;
                        break;
                }
                CanbusFactory.updateValue(18, m);
                CanbusFactory.updateValue(19, h);
                CanbusFactory.updateValue(20, b);
                CanbusFactory.updateValue(21, packet[length + 4] & 255);
                int val6 = packet[length + 5] & 255;
                int val7 = packet[length + 6] & 255;
                // When this boolean system property is true, bytes 5 and 6 swap places before
                // being mapped to ids 27 and 28.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    val6 = packet[length + 6] & 255;
                    val7 = packet[length + 5] & 255;
                }
                // Raw 31 becomes -2 and raw 32 becomes -3. Every other value passes through
                // unchanged.
                if (val6 == 31) {
                    CanbusFactory.updateValue(27, -2);
                } else if (val6 == 32) {
                    CanbusFactory.updateValue(27, -3);
                } else {
                    CanbusFactory.updateValue(27, val6);
                }
                if (val7 == 31) {
                    CanbusFactory.updateValue(28, -2);
                } else if (val7 == 32) {
                    CanbusFactory.updateValue(28, -3);
                } else {
                    CanbusFactory.updateValue(28, val7);
                }
                // Byte 7 is skipped, and byte 8 goes to id 68.
                CanbusFactory.updateValue(68, packet[length + 8] & 255);
                return;
            case 40:
                byte val1 = packet[length + 2];
                // With reverseFlag 0, ids 1 and 2 take bits 6 and 7. Any other flag swaps them, so
                // a byte of 0x40 gives id 1 = 1 with flag 0 but id 2 = 1 otherwise.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.updateValue(1, (val1 >> 6) & 1);
                    CanbusFactory.updateValue(2, (val1 >> 7) & 1);
                } else {
                    CanbusFactory.updateValue(1, (val1 >> 7) & 1);
                    CanbusFactory.updateValue(2, (val1 >> 6) & 1);
                }
                CanbusFactory.updateValue(4, (val1 >> 5) & 1);
                CanbusFactory.updateValue(3, (val1 >> 4) & 1);
                CanbusFactory.updateValue(5, (val1 >> 3) & 1);
                return;
            case 41:
                // Byte 3 is passed before byte 2.
                HandlerCanbus.HandguijNew(packet[length + 3], packet[length + 2], false, 5560);
                return;
            case 56:
                // Bytes 2 to 5 go to ids 102 to 105, and bytes 6 to 9 go to ids 98 to 101.
                CanbusFactory.updateValue(102, packet[length + 2] & 255);
                CanbusFactory.updateValue(103, packet[length + 3] & 255);
                CanbusFactory.updateValue(104, packet[length + 4] & 255);
                CanbusFactory.updateValue(105, packet[length + 5] & 255);
                CanbusFactory.updateValue(98, packet[length + 6] & 255);
                CanbusFactory.updateValue(99, packet[length + 7] & 255);
                CanbusFactory.updateValue(100, packet[length + 8] & 255);
                CanbusFactory.updateValue(101, packet[length + 9] & 255);
                return;
            case 57:
                // Low and high nibbles of bytes 2 and 3. The mask undoes sign extension, so 0xA5
                // shifts to -6 and masks to 10, giving 5 and 10.
                CanbusFactory.updateValues(106, new int[]{(packet[length + 2] >> 0) & 15});
                CanbusFactory.updateValue(107, (packet[length + 2] >> 4) & 15);
                CanbusFactory.updateValues(108, new int[]{(packet[length + 3] >> 0) & 15});
                CanbusFactory.updateValue(109, (packet[length + 3] >> 4) & 15);
                return;
            case 65:
                // Byte 2 gives bits 6, 5 and 4 plus a two-bit value from 0 to 3. Byte 5 gives all
                // eight bits to ids 118 to 125, byte 6 is skipped, and byte 7 goes to id 127.
                CanbusFactory.updateValues(112, new int[]{(packet[length + 2] >> 6) & 1});
                CanbusFactory.updateValue(113, (packet[length + 2] >> 5) & 1);
                CanbusFactory.updateValue(114, (packet[length + 2] >> 4) & 1);
                CanbusFactory.updateValue(115, (packet[length + 2] >> 0) & 3);
                CanbusFactory.updateValue(116, packet[length + 3] & 255);
                CanbusFactory.updateValue(117, packet[length + 4] & 255);
                CanbusFactory.updateValues(118, new int[]{(packet[length + 5] >> 7) & 1});
                CanbusFactory.updateValue(119, (packet[length + 5] >> 6) & 1);
                CanbusFactory.updateValue(120, (packet[length + 5] >> 5) & 1);
                CanbusFactory.updateValue(121, (packet[length + 5] >> 4) & 1);
                CanbusFactory.updateValue(122, (packet[length + 5] >> 3) & 1);
                CanbusFactory.updateValue(123, (packet[length + 5] >> 2) & 1);
                CanbusFactory.updateValue(124, (packet[length + 5] >> 1) & 1);
                CanbusFactory.updateValue(125, (packet[length + 5] >> 0) & 1);
                CanbusFactory.updateValue(127, (packet[length + 7] >> 0) & 255);
                return;
            case 125:
                // Only a byte 2 of 1 is handled. Bits 3 and 4 of byte 3 are passed separately, and
                // the whole of byte 3 is also sent with 11 to the widget slots under code 1049.
                if ((packet[length + 2] & 255) == 1) {
                    Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View((packet[length + 3] >> 3) & 1, (packet[length + 3] >> 4) & 1, 0);
                    ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{11, packet[length + 3] & 255}, null, null);
                    return;
                }
                return;
            case 127:
                // The text runs from length + 2 for extra - 2 bytes, decoded with the platform
                // default charset. An extra below 2 gives a negative count and the constructor
                // throws.
                CanbusFactory.setDisplayName(new String(packet, length + 2, extra - 2));
                return;
            default:
                return;
        }
    }

    @Override
    public void onRelease() {
        // Undoes each registration made in onInit and stops any tickTask burst still running.
        this.mSph.removeTick();
        EventMain.NE_ACC_ON.removeNotify(this.resetTask);
        BusSender.cancel(this.tickTask);
        CanbusFactory.removeFromQueue(this.timeSyncTask);
    }

    /**
     * Updates value 111, writes the 200 frame with sub-id 1, keeps the value in the static field
     * and persists it.
     */
    public final void setChannelOne(int val1) {
        CanbusFactory.updateValue(111, val1);
        ToolkitDev.writeMcu(227, 200, 2, 1, val1);
        channel1Value = val1;
        // Only writes to storage when the value differs from the stored one (default 0), so
        // repeated sends of the same value do not queue writes.
        if (this.mSph.get(1, 0) != channel1Value) {
            this.mSph.putDelay(1, channel1Value);
        }
    }

    public final void setChannelTwo(int val1) {
        CanbusFactory.updateValue(126, val1);
        channel2Value = val1;
        if (this.mSph.get(2, 0) != channel2Value) {
            this.mSph.putDelay(2, channel2Value);
        }
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Only updateCode values from 0 to 127 index slotValues. Others are ignored.
        if (updateCode >= 0 && updateCode < 128) {
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }

    @Override
    public ModuleObject get(int what, int[] args, float[] floats, String[] strings) {
        // No queries are answered, and every call returns null.
        return null;
    }
}
