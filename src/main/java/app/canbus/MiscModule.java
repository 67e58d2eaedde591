/*
 * Translates vehicle bus frames into key presses, parking sensor readings and numbered setting
 * parameters, and sends clock and lock status back to the MCU. parseFrame dispatches on the
 * sub-command byte at data[p + 1]. It passes decoded values to CanbusFactory.sendParam,
 * HandlerMain and the shared widget slots in CanBusState. onInit wires three Runnables to event
 * sources only when CanBusState.isEnabled() is true, and onRelease removes them again. Key
 * handling keeps CanKey and lastIndex between frames so that a release frame can release the key
 * that was pressed.
 */
package app.canbus;

import module.canbus.analysis.TypeTemperture;

import module.canbus.analysis.TypeRzcData;
import android.os.SystemProperties;
import android.text.format.Time;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.canbus2.ControlHub.DisplayFrames;
import module.main.HandlerMain;
import module.main.EventMain;
import module.main.DataMain;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import dev.ToolkitDev;
import module.radio.EventRadio;
import module.sound.EventSound;
import util.ModuleCallbackList;

public class MiscModule extends BaseModule {
    /**
     * Raw key code from the most recent sub-command 2 frame; 0 means the key was released.
     */
    public int CanKey = 0;
    /**
     * Row of KeyCanKeyTable for the last matched non-zero code, read when a release frame arrives;
     * nothing resets it after a release.
     */
    public int lastIndex = 0;
    /**
     * Each row is {bus key code, key code for CanbusKeys.sendKey}; lookup is a linear scan of
     * column 0, so a press with a code missing from column 0 sends nothing.
     */
    public int[][] KeyCanKeyTable = {new int[]{17, 2}, new int[]{18, 67}, new int[]{19, 68}, new int[]{20, 7}, new int[]{21, 8}, new int[]{22, 18}, new int[]{23, 26}, new int[]{24, 3}, new int[]{25, 4}};
    /**
     * Set once a sub-command 125/8 steering angle frame has been forwarded; nothing in this class
     * clears it.
     */
    public boolean angleReceived = false;

    /**
     * Subscribes tickTask to radio frequency, main state and CanbusKeys events, subscribes
     * resetTask to volume and mute source events, and queues clockTask, all only when the bus is
     * enabled; the settings values are assigned either way.
     */
    @Override
    public void onInit() {
        this.settings.packages = new String[]{"com.valdetra.canbus"};
        this.settings.mode = 1;
        this.settings.option = 0;
        this.settings.flag = 1;
        this.settings.extra = 0;
        this.settings.priority = 0;
        if (CanBusState.isEnabled()) {
            EventRadio.NE_RADIO_FREQ.addNotify(this.tickTask, 1);
            EventMain.state.addNotify(this.tickTask, 1);
            CanbusKeys.registerTask(this.tickTask);
            EventSound.NE_VOL_SRC.addNotify(this.resetTask, 1);
            EventSound.NE_MUTE_SRC.addNotify(this.resetTask, 1);
            CanbusFactory.addToQueueJ(clockTask);
        }
    }

    /**
     * Removes every subscription made in onInit without checking isEnabled(), so it runs even when
     * onInit registered nothing.
     */
    @Override
    public void onRelease() {
        EventSound.NE_VOL_SRC.removeNotify(this.resetTask);
        EventSound.NE_MUTE_SRC.removeNotify(this.resetTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(this.tickTask);
        EventMain.state.removeNotify(this.tickTask);
        CanbusKeys.unregisterTask(this.tickTask);
        CanbusFactory.removeFromQueueJ(clockTask);
    }

    /**
     * Pages 0 to 110 are accepted, which keeps the slotValues lookup in range, and the caller gets
     * that page's current value at once; other pages are ignored.
     */
    @Override
    public void register(IModuleCallback request, int page, int updateTypeCB) {
        if (page >= 0 && page < 111) {
            ModuleCallbackList.update(request, page, CanBusState.slotValues[page]);
        }
    }

    /**
     * No queryable state; callers always get null.
     */
    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    /**
     * Commands 70 to 72 only need ints to be non-empty and ignore its value; each writes one fixed
     * four-argument MCU message whose last byte is 51, 52 or 53.
     */
    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings) {
        switch (what) {
            case 70:
                if (ints != null && ints.length > 0) {
                    ToolkitDev.writeMcu(227, 4, -113, 51);
                    return;
                }
                return;
            case 71:
                if (ints != null && ints.length > 0) {
                    ToolkitDev.writeMcu(227, 4, -113, 52);
                    return;
                }
                return;
            case 72:
                if (ints != null && ints.length > 0) {
                    ToolkitDev.writeMcu(227, 4, -113, 53);
                    return;
                }
                return;
            // When hasLength(ints, 2) holds, ints[0] and ints[1] are written first; the 0, 0 write
            // follows in both cases.
            case 73:
                if (hasLength(ints, 2)) {
                    ToolkitDev.writeMcu(227, 5, 8, ints[0], ints[1]);
                }
                ToolkitDev.writeMcu(227, 5, 8, 0, 0);
                return;
            default:
                return;
        }
    }

    /**
     * The byte at data[p + 1] selects the handler and payload bytes start at p + 2. The length
     * argument is not read, so each case relies on the frame holding every byte it indexes.
     */
    @Override
    public void parseFrame(byte[] data, int p, int length) {
        byte mode2 = data[p + 1];
        switch (mode2) {
            case 2:
                // Code 32 is handled before the enabled check: it only sets widget slot 108 to 1
                // and never becomes a key event.
                if (data[p + 2] == 32) {
                    CanBusState.widgetSlots[108].update(108, new int[]{1}, null, null);
                    return;
                } else if (!CanBusState.isEnabled()) {
                    return;
                } else {
                    // Masking with 255 turns the signed byte into 0 to 255 so it can match the
                    // table codes.
                    this.CanKey = data[p + 2] & 255;
                    int index = 0;
                    // The scan stops at the matching row, or leaves index at KeyCanKeyTable.length
                    // when no row matches.
                    while (true) {
                        if (index >= this.KeyCanKeyTable.length) {
                            break;
                        }
                        if (this.CanKey != this.KeyCanKeyTable[index][0]) {
                            index++;
                        } else {
                            if (this.CanKey != 0) {
                                this.lastIndex = index;
                            }
                            break;
                        }
                    }
                    // A press sends the mapped key with state 0; for example, code 18 matches row
                    // 1 and sends 67.
                    if (this.CanKey != 0) {
                        if (index < this.KeyCanKeyTable.length) {
                            CanbusKeys.sendKey(this.KeyCanKeyTable[index][1], 0);
                        }
                        return;
                    }
                    // Key released: release the last pressed key
                    if (index <= this.KeyCanKeyTable.length) {
                        // The release uses lastIndex rather than the scan result, because code 0
                        // has no row of its own.
                        CanbusKeys.sendKey(this.KeyCanKeyTable[this.lastIndex][1], 1);
                    }
                    return;
                }
            case 8:
                if (!CanBusState.isEnabled()) {
                    return;
                }
                // These four readings are compared against the stored CommandPackets values;
                // mUlRPULeftWindowState and previousTemp both read byte 3.
                int driverTemp = data[p + 2] & 255;
                int mUlRPULeftWindowState = data[p + 3] & 255;
                int previousTemp = data[p + 3] & 255;
                int passTemp = data[p + 4] & 255;
                // Four zero bytes switch climate off. Any change while DataMain.sHostBackcar is 0
                // switches it on and starts a 4-step countdown. The last values are stored either
                // way for the next comparison.
                if (driverTemp == 0 && mUlRPULeftWindowState == 0 && previousTemp == 0 && passTemp == 0) {
                    HandlerMain.radar(0);
                } else if ((CommandPackets.RadarFl != driverTemp || CommandPackets.RadarFml != mUlRPULeftWindowState || CommandPackets.RadarFmr != previousTemp || CommandPackets.RadarFr != passTemp) && DataMain.sHostBackcar == 0) {
                    HandlerMain.radar(1);
                    CommandPackets.countdown = 4;
                    CanbusKeys.registerTask(CommandPackets.countdownTask);
                }
                CommandPackets.RadarFl = driverTemp;
                CommandPackets.RadarFml = mUlRPULeftWindowState;
                CommandPackets.RadarFmr = previousTemp;
                CommandPackets.RadarFr = passTemp;
                // Each reading passes through DisplayFrames.mapSpeedCode before display. Byte 3
                // feeds both front middle sensors and byte 6 feeds both rear middle sensors, so
                // each middle pair always shows the same value.
                HandlerMain.radarFl(DisplayFrames.mapSpeedCode(data[p + 2] & 255));
                HandlerMain.radarFml(DisplayFrames.mapSpeedCode(data[p + 3] & 255));
                HandlerMain.radarFmr(DisplayFrames.mapSpeedCode(data[p + 3] & 255));
                HandlerMain.radarFr(DisplayFrames.mapSpeedCode(data[p + 4] & 255));
                HandlerMain.radarRl(DisplayFrames.mapSpeedCode(data[p + 5] & 255));
                HandlerMain.radarRml(DisplayFrames.mapSpeedCode(data[p + 6] & 255));
                HandlerMain.radarRmr(DisplayFrames.mapSpeedCode(data[p + 6] & 255));
                HandlerMain.radarRr(DisplayFrames.mapSpeedCode(data[p + 7] & 255));
                return;
            // Unpacks status bits from bytes 2, 3, 6, 7, 8 and 9 into numbered parameters, each
            // shift-and-mask taking one bit; for example, byte 2 = 0xA0 gives param 10 = 1, param
            // 11 = 0 and param 12 = 1.
            case 33:
                CanbusFactory.sendParam(10, (data[p + 2] >> 7) & 1);
                CanbusFactory.sendParam(11, (data[p + 2] >> 6) & 1);
                // The same bit-5 test as the neighbouring lines, written as a branch: param 12
                // gets 1 when bit 5 of byte 2 is set.
                byte bit5 = data[p + 2];
                int bit5Set = 1;
                if (((bit5 >> 5) & 1) == 0) {
                    bit5Set = 0;
                }
                CanbusFactory.sendParam(12, bit5Set);
                CanbusFactory.sendParam(54, (data[p + 2] >> 4) & 1);
                CanbusFactory.sendParam(13, (data[p + 2] >> 3) & 1);
                // Bit 2 of byte 2 goes to param 14 as a one-element array and to param 55 as a
                // plain int; bit 1 is not sent.
                int[] ints = new int[1];
                ints[0] = (data[p + 2] >> 2) & 1;
                CanbusFactory.sendParam(14, ints);
                CanbusFactory.sendParam(55, (data[p + 2] >> 2) & 1);
                CanbusFactory.sendParam(16, (data[p + 2] >> 0) & 1);
                byte bit4 = data[p + 3];
                CanbusFactory.sendParam(18, (bit4 >> 7) & 1);
                CanbusFactory.sendParam(19, (bit4 >> 6) & 1);
                CanbusFactory.sendParam(20, (bit4 >> 5) & 1);
                // Param 49 is 1 when any of the top three bits of byte 3 is set; for example, 0x20
                // gives 1 and 0x1F gives 0.
                CanbusFactory.sendParam(49, ((byte) (((byte) ((bit4 & 255) & 224)) & 255)) == 0 ? 0 : 1);
                // The low nibble of byte 3 is clamped to 9, so 0x0C (12) is reported as 9.
                int gear = bit4 & 15;
                if (gear > 9) {
                    gear = 9;
                }
                CanbusFactory.sendParam(21, gear);
                byte i_temp = data[p + 4];
                byte c_temp = data[p + 5];
                // When the system property is true the two temperature bytes trade places, so
                // param 27 reads byte 5 and param 28 reads byte 4.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    byte i_temp2 = data[p + 5];
                    byte c_temp2 = data[p + 4];
                    i_temp = i_temp2;
                    c_temp = c_temp2;
                }
                // Temperatures update only while bit 1 of byte 6 is clear; otherwise params 27 and
                // 28 keep their last value. A byte of 0xFF (-1 signed) maps to -3, zero maps to
                // -2, and anything else maps to its unsigned value, so 0x96 gives 150.
                if ((data[p + 6] & 2) == 0) {
                    if (i_temp == -1) {
                        CanbusFactory.sendParam(27, -3);
                    } else if (i_temp != 0) {
                        CanbusFactory.sendParam(27, i_temp & 255);
                    } else {
                        CanbusFactory.sendParam(27, -2);
                    }
                }
                if ((data[p + 6] & 2) == 0) {
                    if (c_temp == -1) {
                        CanbusFactory.sendParam(28, -3);
                    } else if (c_temp != 0) {
                        CanbusFactory.sendParam(28, c_temp & 255);
                    } else {
                        CanbusFactory.sendParam(28, -2);
                    }
                }
                CanbusFactory.sendParam(15, (data[p + 6] >> 7) & 1);
                CanbusFactory.sendParam(53, (data[p + 6] >> 3) & 1);
                CanbusFactory.sendParam(37, (data[p + 6] >> 0) & 1);
                CanbusFactory.sendParam(38, ((byte) ((data[p + 7] & 255) & 128)) == 0 ? 0 : 1);
                // The top two bits of byte 8 go to param 52 clamped to 2, so 3 becomes 2, and to
                // param 51 unclamped.
                CanbusFactory.sendParam(52, ((data[p + 8] >> 6) & 3) <= 2 ? (data[p + 8] >> 6) & 3 : 2);
                CanbusFactory.sendParam(51, (data[p + 8] >> 6) & 3);
                int[] ints2 = new int[1];
                ints2[0] = (data[p + 9] >> 7) & 1;
                CanbusFactory.sendParam(22, ints2);
                CanbusFactory.sendParam(23, (data[p + 9] >> 6) & 1);
                CanbusFactory.sendParam(24, (data[p + 9] >> 5) & 1);
                // Like param 49, param 50 is 1 when any of the top three bits of byte 9 is set.
                CanbusFactory.sendParam(50, ((byte) ((data[p + 9] & 255) & 224)) == 0 ? 0 : 1);
                return;
            case 41:
                // Bytes 2 and 3 are passed unsigned here, with false and 5450, while the 125/8
                // path passes signed bytes with true and 540.
                CanbusFactory.sendSteerAngleSigned12(data[p + 2] & 255, data[p + 3] & 255, false, 5450);
                return;
            case 51:
                // Cases 51 to 53 each read three big-endian 16-bit values from bytes 2 to 7, so
                // 0x12 0x34 gives 4660; the third value is sent as a one-element array.
                CanbusFactory.sendParam(101, (data[p + 2] & 255) << 8 | (data[p + 3] & 255));
                CanbusFactory.sendParam(102, (data[p + 4] & 255) << 8 | (data[p + 5] & 255));
                int[] ints4 = new int[1];
                ints4[0] = ((data[p + 6] & 255) << 8) | (data[p + 7] & 255);
                CanbusFactory.sendParam(103, ints4);
                return;
            case 52:
                CanbusFactory.sendParam(99, (data[p + 2] & 255) << 8 | (data[p + 3] & 255));
                CanbusFactory.sendParam(100, (data[p + 4] & 255) << 8 | (data[p + 5] & 255));
                int[] ints5 = new int[1];
                ints5[0] = ((data[p + 6] & 255) << 8) | (data[p + 7] & 255);
                CanbusFactory.sendParam(104, ints5);
                return;
            case 53:
                // In this case the second value goes to param 107 and the third to param 106.
                CanbusFactory.sendParam(105, (data[p + 2] & 255) << 8 | (data[p + 3] & 255));
                CanbusFactory.sendParam(107, (data[p + 4] & 255) << 8 | (data[p + 5] & 255));
                int[] ints3 = new int[1];
                ints3[0] = ((data[p + 6] & 255) << 8) | (data[p + 7] & 255);
                CanbusFactory.sendParam(106, ints3);
                return;
            case 54:
                if (!CanBusState.isEnabled()) {
                    return;
                }
                // The byte is passed signed, unlike most readings in this method.
                TypeTemperture.temperture(data[p + 2]);
                return;
            case 56:
                // reverseFlag swaps which of bits 7 and 6 of byte 2 reaches params 1 and 2; bits 5
                // and 4 always go to params 3 and 4.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (data[p + 2] >> 7) & 1);
                    CanbusFactory.sendParam(2, (data[p + 2] >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(1, (data[p + 2] >> 6) & 1);
                    CanbusFactory.sendParam(2, (data[p + 2] >> 7) & 1);
                }
                CanbusFactory.sendParam(3, (data[p + 2] >> 5) & 1);
                CanbusFactory.sendParam(4, (data[p + 2] >> 4) & 1);
                // Param 109 takes the low two bits of byte 3, a value from 0 to 3.
                CanbusFactory.sendParam(109, (data[p + 3] & 255) & 3);
                return;
            case 125:
                // Sub-command 125 nests a second selector in byte 2, with its payload starting at
                // byte 3.
                switch (data[p + 2] & 255) {
                    case 1:
                        // The property chooses which CommandPackets routine receives bits 3 and 4
                        // of byte 3; the whole byte also goes to widget slot 1049 tagged 11.
                        int lightType = SystemProperties.getInt("persist.fyt.leftrightlighttype", 0);
                        if (lightType == 0) {
                            CommandPackets.updateLightTimers((data[p + 3] >> 3) & 1, (data[p + 3] >> 4) & 1, 0);
                        } else {
                            CommandPackets.applyLightStates((data[p + 3] >> 3) & 1, (data[p + 3] >> 4) & 1, 0);
                        }
                        int lightIndicator = data[p + 3] & 255;
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{11, lightIndicator}, null, null);
                        return;
                    case 3:
                        // Speed is little-endian and integer division by 100 truncates: bytes 0x10
                        // 0x27 give 10000 and speed 100, while 0x63 0x00 give 99 and speed 0.
                        // Masking the shifted high byte with 65280 removes the sign bits that a
                        // byte of 0x80 or more would otherwise extend.
                        int rawSpeed = (data[p + 3] & 255) | ((data[p + 4] << 8) & 65280);
                        int speed = rawSpeed / 100;
                        CanbusFactory.sendParam(1031, speed);
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{1, speed}, null, null);
                        return;
                    case 8:
                        // Raw signed bytes are passed here, and angleReceived records that such a
                        // frame has arrived.
                        CanbusFactory.sendSteerAngleSigned12(data[p + 3], data[p + 4], true, 540);
                        this.angleReceived = true;
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * Each run writes the local date and time while ACC is on, then always writes the lock status.
     * Time counts months from 0, hence month + 1, and the year is sent in one byte as its offset
     * from 2000.
     */
    public Runnable clockTask = new Runnable() {
        @Override
        public void run() {
            if (DataMain.sAccOn == 1) {
                Time time = new Time(Time.getCurrentTimezone());
                time.setToNow();
                ToolkitDev.writeMcu(227, 8, -90, (byte) (time.year - 2000), (byte) (time.month + 1), (byte) time.monthDay, (byte) time.hour, (byte) time.minute);
            }
            // lockState values 7, 8 and 9 map to status 1, 2 and 3; any other value sends 0.
            switch (CanBusState.lockState) {
                case 7:
                    ToolkitDev.writeMcu(227, 6, 167, 5, 1, 0);
                    return;
                case 8:
                    ToolkitDev.writeMcu(227, 6, 167, 5, 2, 0);
                    return;
                case 9:
                    ToolkitDev.writeMcu(227, 6, 167, 5, 3, 0);
                    return;
                default:
                    ToolkitDev.writeMcu(227, 6, 167, 5, 0, 0);
                    return;
            }
        }
    };
    /**
     * Runs on the radio frequency, main state and key events subscribed in onInit, and acts only
     * while DataMain.sAccOn is 1.
     */
    public Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            if (DataMain.sAccOn == 1) {
                TypeRzcData.CarDisNormal4();
            }
        }
    };
    /**
     * Runs on volume and mute source changes, with no ACC check.
     */
    public Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            TypeRzcData.CarDisVolume4();
        }
    };
}
