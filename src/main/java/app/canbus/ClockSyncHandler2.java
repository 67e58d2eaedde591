/*
 * Keeps the MCU clock in step with the device and turns bus frames into keys, radar distances,
 * parameters and steering angles. timeTicker is queued in onInit and dequeued in onRelease. It
 * sends the date only when the minute count or the 12/24-hour setting changes, tracked in
 * lastMinute and twelveHourFormat. onInit and onRelease also send flag 1 and flag 0 through
 * sendFlag, while the bus is enabled. parseFrame dispatches on msg[from]. suppressUpdates, set by
 * a 0x7D sub-frame 0x08, makes later 0x29 steering frames be ignored.
 */
package app.canbus;

import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import module.main.HandlerMain;
import module.bt.DataBt;
import app.canbus2.BusSender;
import app.canbus2.CanbusState;
import module.canbus.analysis.Type1Xp1Data;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import dev.ToolkitDev;
import util.ModuleCallbackList;
import module.canbus.analysis.TypeTemperture;

public class ClockSyncHandler2 extends BaseModule {
    public int selectedIndex;
    public int commandType = 0;
    /**
     * Column 0 is the bus command code and column 1 the key code. Codes 0x06, 0x20, 0x21, 0x81 and
     * 0x82 are handled by their own cases, so only the other rows reach the default branch.
     */
    public int [][] codeTable = {
            {0x01, 7},
            {0x02, 8},
            {0x03, 4},
            {0x04, 3},
            {0x06, 12},
            {0x07, 2},
            {0x08, 54},
            {0x09, 18},
            {0x10, 13},
            {0x11, 9},
            {0x12, 6},
            {0x13, 5},
            {0x16, 12},
            {0x1F, 2},
            {0x20, 32},
            {0x21, 33},
            {0x32, 1},
            {0x80, 25},
            {0x81, 7},
            {0x82, 8},
            {0x0A, 27},
            {0x0B, 28},
            {0x0E, 34},
            {0x0F, 35},
    };
    public int lastValue = 0;
    /**
     * Set only by the 0x7D sub-frame 0x08; nothing in this class clears it again.
     */
    public boolean suppressUpdates = false;

    // Sends the current date and time to the MCU whenever the minute or the 12/24h format changes.
    public Runnable timeTicker = new Runnable() {
        @Override
        public void run() {
            // lm is whole minutes since the epoch, so the comparison below changes once per
            // minute. thf is 1 for 12-hour display and 0 for 24-hour.
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            long lm = time.toMillis(false)/(1000 * 60);
            int thf = !DateFormat.is24HourFormat(App.getInstance())?1:0;
            if(getLastMinute(ClockSyncHandler2.this) != lm || getTwelveHourFormat(ClockSyncHandler2.this) != thf) {
                setLastMinute(ClockSyncHandler2.this, lm);
                setTwelveHourFormat(ClockSyncHandler2.this, thf);
                // Bit 7 of b4 carries the 12-hour flag next to the hour. For example, hour 14 with
                // thf = 1 gives 0x80 | 14 = 0x8E. The year is sent as an offset from 2000.
                int b1 = (byte) (time.year - 2000), b2 = (byte) (time.month + 1), b3 = (byte) time.monthDay, b4 = (byte) (thf << 7 & 0x80 | (byte) time.hour), b5 = (byte) time.minute, b6 = 0, b7 = 0;
                ToolkitDev.writeMcu(0xe3, (byte) 0xa6, 7, b1, b2, b3, b4, b5, b6, b7);
            }
            // This write runs on every tick, whether or not the date was sent.
            ToolkitDev.writeMcu(0xe3, (byte) 0xee, 2, 0x51, 0x00);
        }
    };
    
    /**
     * Starting at -1, which no real value equals, makes the first tick always send the date.
     */
    public long lastMinute = -1;
    public int twelveHourFormat = -1;

    public static long getLastMinute(ClockSyncHandler2 handler) {
        return handler.lastMinute;
    }

    public static long setLastMinute(ClockSyncHandler2 handler, long value) {
        handler.lastMinute = value;
        return value;
    }

    public static int getTwelveHourFormat(ClockSyncHandler2 handler) {
        return handler.twelveHourFormat;
    }

    public static int setTwelveHourFormat(ClockSyncHandler2 handler, int value) {
        handler.twelveHourFormat = value;
        return value;
    }
    
    @Override
    public void onInit() {
        ModuleConfig settings = this.settings;
        settings.packages = null;
        settings.autoStart = 1;
        settings.keepAlive = 1;
        settings.requiresCanbus = 1;
        settings.priority = 0;
        // The ticker is queued before the enable flag is sent, and onRelease undoes both.
        CanbusFactory.addToQueueJ(timeTicker);
        if(CanBusState.isEnabled()) {
            sendFlag(1);
        }
    }

    @Override
    public void parseFrame(byte[] msg, int from, int len) {


        int id = msg[from];
        switch(id) {
            case 0x20: {
                if (CanBusState.isEnabled()) {
                    byte b2 = msg[from + 2];
                    byte b3 = msg[from + 3];
                    commandType = b2 & 0xFF;
                    int i = 0;
                    // No row has code 0, so after a match selectedIndex equals i.
                    for (i = 0; i < codeTable.length; i++) {
                        if (commandType != codeTable[i][0]) {
                            continue;
                        }
                        if (commandType != 0) {
                            selectedIndex = i;
                        }
                        break;
                    }
                    switch (commandType) {
                        case 0x06: {
                            if ((b3 & 0xFF) == 1) {
                                // Phone states 3 and 5 give key 0x1a; every other state gives key
                                // 0x12.
                                if (DataBt.sPhoneState == 3
                                        || DataBt.sPhoneState == 5) {
                                    BusSender.sendKey(0x1a, 0);
                                    BusSender.sendKey(0x1a, 1);
                                } else {
                                    BusSender.sendKey(0x12, 0);
                                    BusSender.sendKey(0x12, 1);
                                }
                            }
                            break;
                        }
                        case 0x21: {
                            // b3 is a repeat count: b3 = 3 sends three presses and then one
                            // release, and b3 = 0 sends only the release. The next three cases
                            // follow the same pattern with other keys.
                            for (int j = 0; j < (b3 & 0xFF); j++) {
                                BusSender.sendKey(0x1f, 0);
                            }
                            BusSender.sendKey(0x1f, 1);
                            break;
                        }
                        case 0x20: {
                            for (int j = 0; j < (b3 & 0xFF); j++) {
                                BusSender.sendKey(0x1e, 0);
                            }
                            BusSender.sendKey(0x1e, 1);
                            break;
                        }
                        case 0x81: {
                            for (int j = 0; j < (b3 & 0xFF); j++) {
                                BusSender.sendKey(0x07, 0);
                            }
                            BusSender.sendKey(0x07, 1);
                            break;
                        }
                        case 0x82: {
                            for (int j = 0; j < (b3 & 0xFF); j++) {
                                BusSender.sendKey(0x08, 0);
                            }
                            BusSender.sendKey(0x08, 1);
                            break;
                        }
                        default: {
                            // Only a press with b3 == 1 and a matching row sends a key, and it
                            // sends press and release together.
                            if ((b3 & 0xFF) == 1 && i < codeTable.length) {
                                BusSender.sendKey(this.codeTable[selectedIndex][1], 0);
                                BusSender.sendKey(this.codeTable[selectedIndex][1], 1);
                            }
                        }
                    }
                }
                break;
            }
            case 0x21: {
                int b1 = msg[from + 2];
                int b2 = msg[from + 3];
                int b3 = msg[from + 4];
                int b7 = msg[from + 6];
                CanbusFactory.sendParam(10, b1 >> 7 & 0x1);
                CanbusFactory.sendParam(11, b1 >> 6 & 0x1);
                CanbusFactory.sendParam(12, b1 >> 5 & 0x1);

                boolean b2_7 = ((b2 >> 7 & 1) == 1);
                boolean b2_6 = ((b2 >> 6 & 1) == 1);
                boolean b2_5 = ((b2 >> 5 & 1) == 1);
                boolean b2_4 = ((b2 >> 4 & 1) == 1);
                // Bit 7 also sets bits 6 and 5, and bit 4 also sets bit 5. For example, b2 = 0x80
                // gives parameters 18 = 0, 19 = 1 and 20 = 1.
                if(b2_7) {
                    b2_6 = true;
                    b2_5 = true;
                }
                if(b2_4) b2_5 = true;

                CanbusFactory.sendParam(18, b2_4 ? 1 : 0);
                CanbusFactory.sendParam(19, b2_6 ? 1 : 0);
                CanbusFactory.sendParam(20, b2_5 ? 1 : 0);
                CanbusFactory.sendParam(21, b2 & 0xF);
                CanbusFactory.sendParam(0x41, b7 >> 7 & 0x1);
                CanbusFactory.sendParam(16, b7 >> 6 & 0x1);

                int b33 = b3 & 0xff;
                int l = b3 >> 7 & 0x1;
                // With bit 7 clear, the byte is sent as is, from 0 to 127. With bit 7 set, low
                // bits 0 and 31 become -2 and -3, and 1 to 28 gain 18, so 0x85 gives 23. Any other
                // low value sends nothing for parameter 27.
                if((l & 0x01) == 0)
                    CanbusFactory.sendParam(27, b33);
                else{
                    switch (b3 & 0x7f) {
                        case 0:
                            CanbusFactory.sendParam(27, -2);
                            break;
                        case 31:
                            CanbusFactory.sendParam(27, -3);
                            break;
                        default:
                            if((b3 & 0x7f) >= 1 && (b3 & 0x7f) <= 28)
                                CanbusFactory.sendParam(27, (b3 & 0x7f) + 18);
                    }
                }
                // Parameter 0x25 gets the bit 7 flag on every 0x21 frame, whatever the temperature
                // branch did.
                CanbusFactory.sendParam(0x25, l);

                if (CanBusState.isEnabled()) {
                    TypeTemperture.temperture9(msg[from + 7]);
                }
                break;
            }
            case 0x22: {
                if (CanBusState.isEnabled()) {
                    // One distance byte is converted once for each of the four rear positions, so
                    // all four show the same value.
                    HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(msg[from + 2] & 0xFF));
                    HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(msg[from + 2] & 0xFF));
                    HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(msg[from + 2] & 0xFF));
                    HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(msg[from + 2] & 0xFF));
                }
                break;
            }
            case 0x23: {
                if (CanBusState.isEnabled()) {
                    // stepOrDefault turns a raw 0 into 15 for each front position.
                    HandlerMain.radarFl(stepOrDefault(msg[from + 2] & 0xFF));
                    HandlerMain.radarFml(stepOrDefault(msg[from + 2] & 0xFF));
                    HandlerMain.radarFmr(stepOrDefault(msg[from + 2] & 0xFF));
                    HandlerMain.radarFr(stepOrDefault(msg[from + 2] & 0xFF));
                }
                break;
            }
            case 0x24: {
                byte b1 = msg[from + 2];
                // Bits 7 and 6 go to parameters 2 and 1 when reverseFlag is 0; otherwise the two
                // swap.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(2, b1 >> 7 & 0x1);
                    CanbusFactory.sendParam(1, b1 >> 6 & 0x1);
                } else {
                    CanbusFactory.sendParam(1, b1 >> 7 & 0x1);
                    CanbusFactory.sendParam(2, b1 >> 6 & 0x1);
                }
                CanbusFactory.sendParam(4, b1 >> 5 & 0x1);
                CanbusFactory.sendParam(3, b1 >> 4 & 0x1);
                CanbusFactory.sendParam(5, b1 >> 3 & 0x1);
                break;
            }
            case 0x29: {
                if(!suppressUpdates) {
                    // lockState 1 passes the two angle bytes in frame order; any other state swaps
                    // them.
                    if (CanBusState.lockState == 1)
                        CanbusFactory.sendSteerAngleDelta(msg[from + 2], msg[from + 3], 0x8000, true, 8180);
                    else
                        CanbusFactory.sendSteerAngleDelta(msg[from + 3], msg[from + 2], 0x8000, true, 8180);
                }
                break;
            }
            case 0x30: {
                CanbusFactory.sendText(new String(msg, from + 2, len - 2));
                break;
            }

            case 0x7D:{

                int s1 = msg[from + 2] & 0xFF;
                switch(s1){
                    case 0x01:{
                        // The persisted property picks which CanbusState method gets bits 3 and 4
                        // of byte 3.
                        if(SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0)
                            CanbusState.updateLightTimers((msg[from + 3] >> 3) & 1, (msg[from + 3] >> 4) & 1, 0);
                        else
                            CanbusState.applyLightStates((msg[from + 3] >> 3) & 1, (msg[from + 3] >> 4) & 1, 0);
                        break;
                    }
                    case 0x03:{
                        // Little-endian 16-bit value divided by 100. For example, bytes 0x10 and
                        // 0x27 give 0x2710 = 10000, then 100. The result goes to parameter 1031
                        // and to the 1049 widget update as {1, speed}.
                        int motor_speed = ((msg[from + 4] << 8) & 0xFF00) | (msg[from + 3] & 0xFF);
                        motor_speed /= 100;
                        CanbusFactory.sendParam(1031, motor_speed);
                        ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{1, motor_speed}, null, null);
                        break;
                    }
                    case 0x08:{
                        CanbusFactory.sendSteerAngleSigned16(msg[from + 3], msg[from + 4], true, 540);
                        // After a signed angle arrives here, the 0x29 steering frames are ignored.
                        suppressUpdates = true;
                        break;
                    }
                }

                break;
            }


            default: {
                break;
            }
        }

    }

    @Override
    public void cmd(int id, int[] ivs, float[] fvs, String[] svs) {
    }

    @Override
    public ModuleObject get(int id, int[] ivs, float[] fvs, String[] svs) {
        return null;
    }
    
    @Override
    public void onRelease() {
        CanbusFactory.removeFromQueueJ(timeTicker);
        if(CanBusState.isEnabled())
            sendFlag(0);
    }
    
    public final void sendFlag(int flag) {
        ToolkitDev.writeMcu(0xe3, 0x81, 1, flag);
    }

    @Override
    public void register(IModuleCallback buffer, int id, int flags) {
        // Only ids 0 to 96 read slotValues; other ids are ignored.
        if(id >= 0 && id < 97) {
            ModuleCallbackList.update(buffer, id, CanBusState.slotValues[id]);
        }
    }

    // A raw value of 0 stands for step 15.
    public final int stepOrDefault(int value) {
        return value == 0 ? 15 : value;
    }
}
