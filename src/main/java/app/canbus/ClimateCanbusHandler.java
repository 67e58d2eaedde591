/*
 * Decodes bus frames by their first byte into key events, stored parameters, a steering angle,
 * view updates, a display name and an outside-temperature reading. Bytes are read from start + 2
 * onward, so the byte at start + 1 is never used. onInit registers an ACC-on listener and queues a
 * clock-sync task and a refresh task, and onRelease removes them. cmd forwards two-value commands
 * to the MCU, and register replays a stored slot value to a callback.
 */
package app.canbus;

import dev.ToolkitDev;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.EventMain;
import module.main.HandlerMain;
import util.ModuleCallbackList;
import android.os.SystemProperties;
import android.text.format.Time;

public class ClimateCanbusHandler extends BaseModule {

    /**
     * Last key code taken from a 0x20 frame.
     */
    public int code = 0;
    // Pairs of incoming key code and key event id
    public int[][] codeMap = {
            {1, 7},{2, 8},{3, 4},{4, 3},{6, 12},{7, 2},{8, 13},{9, 18},{10, 26},{11, 29}
    };

    /**
     * codeMap row of the key last pressed; 0xFF means no press is pending. A press sets it, and a
     * release uses it and then resets it.
     */
    public int tableIndex = 0xFF;

    public Runnable timeTask = new Runnable() {
        @Override
        public void run() {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            int year = time.year;
            // Time.month is zero-based, so one is added to get 1–12.
            int month = time.month + 1;
            int day = time.monthDay;
            int hour = time.hour;
            int minute = time.minute;
            // Year is sent as low byte plus high nibble packed with the month
            ToolkitDev.writeMcu(0xE3, 0xC8, 6,
                    year & 0xFF,
                    (byte) month << 4 & 0xF0 | (year >> 8 & 0xF),
                    (byte) day,
                    (byte) hour,
                    (byte) minute,
                    0
            );
        }
    };

    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            Type1Xp1Data.CarDisNormal5();
        }
    };

    @Override
    public void onInit() {
        // The ACC-on listener added here is removed again in onRelease.
        EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);
        CanbusFactory.addToQueueJ(timeTask);

        // Each info flag is set to 1 or 0 in the module settings.
        ModuleConfig cfg = this.settings;
        cfg.packageNames = new String[]{"com.valdetra.canbus"};
        cfg.airInfo = 1;
        cfg.carInfo = 1;
        cfg.steerInfo = 1;
        cfg.lightInfo = 1;
        cfg.soundInfo = 0;
        cfg.timeInfo = 0;
        CanbusFactory.addToQueueJ(refreshTask);
    }

    @Override
    public void parseFrame(byte[] frame, int start, int length) {
        int cmdByte = frame[start];
        // In a key frame, d2 is the key code and d3 the state: 1 is press, 0 is release. For
        // example, code 3 matches row 2, so a press sends sendKey(4, 0) and the later release
        // sends sendKey(4, 1). The release uses the stored row, so it works even when its code
        // byte is 0. An unknown code leaves i equal to the table length: nothing is sent and
        // tableIndex keeps its value.
        if (cmdByte == 0x20) {
            int d2 = frame[start + 2] & 0xFF;
            int d3 = frame[start + 3] & 0xFF;
            this.code = d2;
            int i = 0;
            while (i < this.codeMap.length && this.code != this.codeMap[i][0]) {
                i++;
            }
            if (i < this.codeMap.length && this.code != 0) tableIndex = i;
            if (d3 == 1) {
                if (i < this.codeMap.length) {
                    CanCommands.BusSender.sendKey(this.codeMap[i][1], 0);
                }
            } else if (d3 == 0) {
                if (tableIndex < this.codeMap.length && tableIndex != 0xFF) {
                    CanCommands.BusSender.sendKey(this.codeMap[tableIndex][1], 1);
                }
                tableIndex = 0xFF;
            }
        } else if (cmdByte != 0x24) {
            if (cmdByte != 0x28) {
                if (cmdByte != 0x27) {
                    if (cmdByte == 0x29) {
                        // The two data bytes go on unchanged, with fixed arguments false and 7799.
                        CanbusFactory.sendSteerAngleSigned16(frame[start + 2] & 0xFF, frame[start + 3] & 0xFF, false, 7799);
                    } else if (cmdByte == 0x7D) {
                        // d2 chooses the sub-message: 1 carries view bits, 3 carries a 16-bit
                        // angle.
                        int d2 = frame[start + 2] & 0xFF;
                        if (d2 == 1) {
                            int d3 = frame[start + 3] & 0xFF;
                            ModuleCallbackList[] slots = CanBusState.widgetSlots;
                            ModuleCallbackList.update(slots, 1049, new int[]{11, d3}, null, null);
                            // The system property picks which of the two view calls gets bits 3
                            // and 4 of d3.
                            if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                                Type1Xp1Data.CanbusRightAndLeft360View(d3 >> 3 & 1, d3 >> 4 & 1, 0);
                            } else {
                                Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(d3 >> 3 & 1, d3 >> 4 & 1, 0);
                            }
                        } else if (d2 == 3) {
                            int d3 = frame[start + 3] & 0xFF;
                            int d4 = frame[start + 4] & 0xFF;
                            // d3 is the low byte and d4 the high byte. For example, 0x10 and 0x27
                            // give 10000, which becomes 100 after integer division.
                            int angle = (d3 | ((d4 << 8) & 0xFF00)) / 100;
                            CanbusFactory.setParam(1031, angle);
                            ModuleCallbackList.update(CanBusState.widgetSlots, 1049, new int[]{1, angle}, null, null);
                        }
                    } else if (cmdByte == 0x7F) {
                        // Takes length - 2 bytes from start + 2 as text in the platform default
                        // charset.
                        CanbusFactory.setDisplayName(new String(frame, start + 2, length - 2));
                    }
                } else {
                    int d2 = frame[start + 2] & 0xFF;
                    // Bit 1 is passed as a one-element array, and bit 0 as a plain int.
                    CanbusFactory.setParam(98, new int[]{d2 >> 1 & 1});
                    CanbusFactory.setParam(99, d2 >> 0 & 1);
                }
            } else {
                int d2 = frame[start + 2] & 0xFF;
                int d3 = frame[start + 3] & 0xFF;
                int d4 = frame[start + 4] & 0xFF;
                int d5 = frame[start + 5] & 0xFF;
                int flags = d2;
                // Only bits 7–4, 2 and 1 of d2 are stored; bits 3 and 0 are ignored.
                CanbusFactory.setParam(10, flags >> 7 & 1);
                CanbusFactory.setParam(11, flags >> 6 & 1);
                CanbusFactory.setParam(12, flags >> 5 & 1);
                CanbusFactory.setParam(13, flags >> 4 & 1);
                CanbusFactory.setParam(53, flags >> 2 & 1);
                CanbusFactory.setParam(65, flags >> 1 & 1);
                // The high nibble of d3 sets the three button values. Nibbles 0 and 5–15 leave all
                // three at 0.
                int dIndex = (d3 >> 4) & 0x0F;
                int btnDown = 0, btnUp = 0, decBtn = 0;
                switch (dIndex) {
                    case 1: btnUp = 1; break;
                    case 2: btnUp = 1; decBtn = 1; break;
                    case 3: decBtn = 1; break;
                    case 4: btnDown = 1; decBtn = 1; break;
                }
                CanbusFactory.setParam(18, btnDown);
                CanbusFactory.setParam(19, btnUp);
                CanbusFactory.setParam(20, decBtn);
                CanbusFactory.setParam(21, d3 & 0x0F);
                int scaled;
                // 0 maps to -2 and 30 to -3. Values 1–29 map to d4 * 5 + 170, so 10 gives 220.
                // Anything else gives -1.
                if (d4 == 0) {
                    scaled = -2;
                } else if (d4 == 30) {
                    scaled = -3;
                } else if (d4 >= 1 && d4 <= 29) {
                    scaled = (d4 * 5) + 170;
                } else {
                    scaled = -1;
                }
                CanbusFactory.setParam(27, scaled);
                // 0, 0xFE and 0xFF report 0. Any other value is scaled to d5 * 5 + 600, so 80
                // gives 1000.
                if (d5 != 0xFE && d5 != 0xFF && d5 != 0) {
                    HandlerMain.tempOut((d5 * 5) + 600);
                } else {
                    HandlerMain.tempOut(0);
                }
            }
        } else {
            int flags = frame[start + 2] & 0xFF;
            // When reverseFlag is nonzero, bits 6 and 7 swap between parameters 1 and 2.
            if (CanBusState.reverseFlag == 0) {
                CanbusFactory.setParam(1, flags >> 6 & 1);
                CanbusFactory.setParam(2, flags >> 7 & 1);
            } else {
                CanbusFactory.setParam(1, flags >> 7 & 1);
                CanbusFactory.setParam(2, flags >> 6 & 1);
            }
            CanbusFactory.setParam(3, flags >> 4 & 1);
            CanbusFactory.setParam(4, flags >> 5 & 1);
            CanbusFactory.setParam(5, flags >> 3 & 1);
        }
    }

    @Override
    public void cmd(int type, int[] iParam, float[] fParam, String[] sParam) {
        // Types 0 and 1 each send iParam[0] and iParam[1] under a different second code, so iParam
        // needs at least two entries. Other types are ignored.
        if (type == 0) {
            ToolkitDev.writeMcu(227, 224, 2, iParam[0], iParam[1]);
        } else if (type == 1) {
            ToolkitDev.writeMcu(227, 117, 2, iParam[0], iParam[1]);
        }
    }

    @Override
    public ModuleObject get(int type, int[] iParam, float[] fParam, String[] sParam) {
        // No data is returned for any request.
        return null;
    }

    @Override
    public void register(IModuleCallback buf, int index, int mask) {
        // Only indexes 0–99 are looked up in slotValues; others are silently skipped.
        if (index >= 0 && index < 100) {
            ModuleCallbackList.update(buf, index, CanBusState.slotValues[index]);
        }
    }

    @Override
    public void onRelease() {
        // Undoes onInit and also removes a one-tick entry from HandlerAnalysis.
        EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
        HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);
        CanbusFactory.removeFromQueueJ(timeTask);
        CanbusFactory.removeFromQueueJ(refreshTask);
    }
}
