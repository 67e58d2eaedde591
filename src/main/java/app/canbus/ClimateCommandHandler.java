/*
 * Decodes frames from the MCU and forwards their fields to CanbusFactory parameters, HandlerMain
 * radar and temperature calls and CanbusKeys key events, and turns cmd requests into writeMcu
 * frames. onInit subscribes startTask to the ACC-on event and, only in portrait orientation (value
 * 1), queues initTask. onRelease undoes both registrations and stops tickTask. startTask starts
 * tickTask repeating, and tickTask sends status requests until its countdown runs out, then stops
 * itself. The fields code and matchIndex persist between frames, so a key release frame can report
 * the key matched by an earlier press.
 */
package app.canbus;

import android.os.SystemProperties;

import app.App;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import util.ModuleCallbackList;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import dev.ToolkitDev;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;

public class ClimateCommandHandler extends BaseModule
{
    /**
     * Last key code read from a key frame (type 6), stored unsigned.
     */
    public int code = 0;
    /**
     * Each pair maps an incoming key code (first) to the code passed to CanbusKeys.sendKey
     * (second); codes 14 and 16 both map to 26.
     */
    public int[][] codeMap = {{1, 34}, {2, 35}, {3, 32}, {4, 33}, {5, 29}, {6, 3}, {7, 4}, {8, 54}, {9, 12}, {10, 7}, {11, 8}, {12, 13}, {13, 18}, {14, 26}, {15, 5}, {16, 26}};
    /**
     * Index into codeMap of the last nonzero code that matched. Release frames use it, so it must
     * keep its value between calls; it starts at 0.
     */
    public int matchIndex = 0;
    /**
     * Rounds left for tickTask; set to 5 by startTask and again when tickTask stops.
     */
    public int countdown = 0;
    public Runnable startTask = new Runnable() {
        @Override
        public void run() {
            // Each ACC-on restarts the repeating tick and refills the counter, so the status
            // requests are sent again after every power-on.
            CanbusKeys.startRepeating(tickTask);
            countdown = 5;
        }
    };
    // Repeats the status requests until the countdown runs out
    public Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            // Pre-decrement: from 5 the counter becomes 4, 3, 2 and 1 on the first four ticks,
            // each sending requests, and the fifth tick reaches 0 and stops.
            if (--countdown > 0) {
                // Requests go out only while sAccOn is 1; ticks while it is off still use up the
                // countdown.
                if (DataMain.sAccOn == 1) {
                    // The last byte of this request is 1 when lockState is 0 and 2 for any other
                    // value.
                    if (CanBusState.lockState == 0) {
                        ToolkitDev.writeMcu(227, -124, 1, 1);
                    } else {
                        ToolkitDev.writeMcu(227, -124, 1, 2);
                    }
                    ToolkitDev.writeMcu(227, -122, 1, 1);
                    ToolkitDev.writeMcu(227, 129, 1, 0x30);
                }
                return;
            }
            // Stopping and refilling the counter to 5 lets the next startTask begin with a full
            // count.
            CanbusKeys.stopRepeating(tickTask);
            countdown = 5;
        }
    };
    public Runnable initTask = new Runnable() {
        @Override
        public void run() {
            // Two request frames sent once after init, only when onInit found portrait
            // orientation.
            ToolkitDev.writeMcu(227, 129, 1, 22);
            ToolkitDev.writeMcu(227, 129, 1, 101);
        }
    };

    @Override
    public void onInit() {
        EventMain.NE_ACC_ON.addNotify(this.startTask, 1);
        // Configuration orientation 1 is portrait. It sets the package name and queues initTask;
        // any other orientation clears packageNames and queues nothing.
        if (App.getInstance().getResources().getConfiguration().orientation == 1) {
            this.settings.packageNames = new String[]{"com.valdetra.canbus"};
            CanbusFactory.addToQueueI(this.initTask);
        } else {
            this.settings.packageNames = null;
        }
        this.settings.optionEnabled = 1;
        this.settings.configMode = 1;
    }

    @Override
    public void cmd(int which, int[] intValues, float[] floatValues, String[] stringValues) {
        // which selects the command byte of the MCU frame. Null or too short int arrays are
        // ignored, and case 1 needs two values and sends a length of 2.
        switch (which) {
            case 0:
                if (intValues != null && intValues.length >= 1) {
                    ToolkitDev.writeMcu(227, -124, 1, intValues[0]);
                    return;
                }
                return;
            case 1:
                if (intValues != null && intValues.length >= 2) {
                    ToolkitDev.writeMcu(227, -125, 2, intValues[0], intValues[1]);
                    return;
                }
                return;
            case 2:
                if (intValues != null && intValues.length >= 1) {
                    ToolkitDev.writeMcu(227, -123, 1, intValues[0]);
                    return;
                }
                return;
            case 3:
                if (intValues != null && intValues.length >= 1) {
                    ToolkitDev.writeMcu(227, -122, 1, intValues[0]);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void parseFrame(byte[] mcudata, int offset, int len) {
        // The byte at offset is the frame type and payload fields are read from offset+2; offset+1
        // is not read here.
        switch (mcudata[offset]) {
            case 2:
                if (CanBusState.isEnabled()) {
                    int off = offset + 2;
                    // The back-car flag is 1 only when the payload byte is exactly 2, otherwise 0.
                    if ((mcudata[off] & 255) == 2) {
                        CanbusFactory.setArmBackCar(1);
                        return;
                    } else {
                        CanbusFactory.setArmBackCar(0);
                        return;
                    }
                }
                return;
            case 3:
                if (CanBusState.isEnabled()) {
                    // Eight unsigned bytes at offset+2 to offset+9 are each passed through
                    // encodeSteps and go to the radar setters in the order of these calls.
                    HandlerMain.radarFl(CommandPackets.encodeSteps(mcudata[offset + 2] & 255));
                    HandlerMain.radarFml(CommandPackets.encodeSteps(mcudata[offset + 3] & 255));
                    HandlerMain.radarFmr(CommandPackets.encodeSteps(mcudata[offset + 4] & 255));
                    HandlerMain.radarFr(CommandPackets.encodeSteps(mcudata[offset + 5] & 255));
                    HandlerMain.radarRl(CommandPackets.encodeSteps(mcudata[offset + 6] & 255));
                    HandlerMain.radarRml(CommandPackets.encodeSteps(mcudata[offset + 7] & 255));
                    HandlerMain.radarRmr(CommandPackets.encodeSteps(mcudata[offset + 8] & 255));
                    HandlerMain.radarRr(CommandPackets.encodeSteps(mcudata[offset + 9] & 255));
                    return;
                }
                return;
            case 4:
                int data;
                // This frame type is handled without the isEnabled check.
                byte param = mcudata[offset + 2];
                byte scrValue = mcudata[offset + 5];
                byte fszwValue = mcudata[offset + 6];
                // Bit 3 of param is the auto flag. When it is set, parameter 21 gets -1; otherwise
                // it gets bits 0 to 3. For example 0x35 has bit 3 clear, so 21 gets 5, 65 gets 1,
                // 18 gets 1, 20 gets 0, 49 gets 0 and 77 gets 3.
                int autoFlag = (param >> 3) & 1;
                if (autoFlag == 1) {
                    CanbusFactory.sendParam(21, -1);
                } else if (autoFlag == 0) {
                    CanbusFactory.sendParam(21, param & 15);
                }
                CanbusFactory.sendParam(65, (param >> 4) & 1);
                CanbusFactory.sendParam(18, (param >> 5) & 1);
                CanbusFactory.sendParam(20, (param >> 6) & 1);
                CanbusFactory.sendParam(49, (param >> 7) & 1);
                CanbusFactory.sendParam(77, (param >> 4) & 15);
                int leftOffset = offset + 3;
                byte tempLeftValue = mcudata[leftOffset];
                byte tempRightValue = mcudata[offset + 4];
                // The persist.fyt.reversetemp system property swaps which payload byte feeds the
                // left and right temperature parameters.
                if ((SystemProperties.getBoolean("persist.fyt.reversetemp", false))) {
                    tempLeftValue = mcudata[offset + 4];
                    tempRightValue = mcudata[leftOffset];
                }
                // Raw values 0, 1 and 63 map to special codes
                int leftRaw = (tempLeftValue >> 1) & 63;
                // Bits 1 to 6 give raw, and raw*2 plus bit 0 rebuilds the low seven bits. For
                // example 0x2D gives raw 22, then 22*2+1 = 45. Raw 1 and 0 give -2 and -1 whatever
                // bit 0 is, and raw 63 gives -3.
                if (leftRaw == 1) {
                    CanbusFactory.sendParam(27, -2);
                } else if (leftRaw == 0) {
                    CanbusFactory.sendParam(27, -1);
                } else if (leftRaw == 63) {
                    CanbusFactory.sendParam(27, -3);
                } else {
                    CanbusFactory.sendParam(27, (leftRaw * 2) + (tempLeftValue & 1));
                }
                // Same decoding for the right side into parameter 28.
                int rightRaw = (tempRightValue >> 1) & 63;
                if (rightRaw == 1) {
                    CanbusFactory.sendParam(28, -2);
                } else if (rightRaw == 0) {
                    CanbusFactory.sendParam(28, -1);
                } else if (rightRaw == 63) {
                    CanbusFactory.sendParam(28, -3);
                } else {
                    CanbusFactory.sendParam(28, (rightRaw * 2) + (tempRightValue & 1));
                }
                // Bits 0 and 1: values 1, 2 and 3 give 0, 1 and 2, and 0 also gives 0 through the
                // default.
                switch (scrValue & 3) {
                    case 1:
                        CanbusFactory.sendParam(11, 0);
                        break;
                    case 2:
                        CanbusFactory.sendParam(11, 1);
                        break;
                    case 3:
                        CanbusFactory.sendParam(11, 2);
                        break;
                    default:
                        CanbusFactory.sendParam(11, 0);
                        break;
                }
                // Bits 2 and 3: 0 gives 0, 1 gives 1, 3 gives 2, and 2 falls to the default 0.
                switch ((scrValue >> 2) & 3) {
                    case 0:
                        CanbusFactory.sendParam(12, 0);
                        break;
                    case 1:
                        CanbusFactory.sendParam(12, 1);
                        break;
                    case 3:
                        CanbusFactory.sendParam(12, 2);
                        break;
                    default:
                        CanbusFactory.sendParam(12, 0);
                        break;
                }
                // Bits 4 to 7 of scrValue go, in that order, to parameters 15, 14, 13 and 16.
                CanbusFactory.sendParam(15, (scrValue >> 4) & 1);
                CanbusFactory.sendParam(14, (scrValue >> 5) & 1);
                CanbusFactory.sendParam(13, (scrValue >> 6) & 1);
                CanbusFactory.sendParam(16, (scrValue >> 7) & 1);
                // Only bits 0 and 2 of fszwValue are used; bit 1 is not read.
                CanbusFactory.sendParam(10, fszwValue & 1);
                int bit2Value = (fszwValue >> 2) & 1;
                CanbusFactory.sendParam(53, bit2Value);
                return;
            // Frame types not listed in this switch are ignored.
            default:
                return;
            case 6:
                if (CanBusState.isEnabled()) {
                    byte keyCode = mcudata[offset + 2];
                    byte keyState = mcudata[offset + 3];
                    this.code = keyCode & 255;
                    // Look up the key code; on release the last matched key is sent
                    int index = 0;
                    // Linear scan for the first pair whose key code matches. index ends at the
                    // match, or at codeMap.length when there is none. matchIndex changes only on a
                    // match with a nonzero code.
                    while (true) {
                        if (index >= this.codeMap.length) {
                            break;
                        } else if (this.code != this.codeMap[index][0]) {
                            index++;
                        } else {
                            if (this.code != 0) {
                                this.matchIndex = index;
                            }
                            break;
                        }
                    }
                    // A nonzero keyState is a press and sends the matched key with 0, or nothing
                    // if unmatched. A zero keyState is a release and sends the key at matchIndex
                    // with 1. For example, a press of code 3 finds index 2 and sends (32, 0), then
                    // the release sends (32, 1).
                    if ((keyState & 255) != 0) {
                        if (index < this.codeMap.length) {
                            CanbusKeys.sendKey(this.codeMap[index][1], 0);
                        }
                        return;
                    }
                    if (index <= this.codeMap.length) {
                        CanbusKeys.sendKey(this.codeMap[this.matchIndex][1], 1);
                    }
                    return;
                }
                return;
            case 8:
                if (CanBusState.isEnabled()) {
                    int speedOffset = offset + 3;
                    // Only the byte at offset+3 is used; offset+2 is skipped.
                    int speedCode = mcudata[speedOffset] & 255;
                    // Signed byte around a center value of 1000
                    if ((speedCode & 128) != 0) {
                        // (~x + 1) & 255 equals 256 - x, the magnitude of a negative byte. For
                        // example 246 gives 10, so 1000 - 100 = 900, while 5 gives 1050.
                        data = 1000 - (((speedCode ^ -1) + 1 & 255) * 10);
                    } else {
                        data = (speedCode * 10) + 1000;
                    }
                    HandlerMain.tempOut(data);
                    return;
                }
                return;
            case 10:
                // The byte is read signed. Only exactly 1 gives 0; every other value, including 0,
                // gives 1.
                int state = mcudata[offset + 2];
                if (state == 1) {
                    CanbusFactory.sendParam(55, 0);
                    return;
                } else {
                    CanbusFactory.sendParam(55, 1);
                    return;
                }
            case 22: {
                int highOffset = offset + 3;
                // Little-endian 16-bit value, low byte at offset+2 and high byte at offset+3. For
                // example bytes 0x10 and 0x27 give 10000, and integer division by 100 sends 100 to
                // both 98 and 1031.
                int rawValue = ((mcudata[highOffset] << 8) & 65280) | (mcudata[offset + 2] & 255);
                CanbusFactory.sendParam(98, rawValue / 100);
                CanbusFactory.sendParam(1031, (((mcudata[highOffset] << 8) & 65280) | (mcudata[offset + 2] & 255)) / 100);
                return;
            }
            case 36:
                // reverseFlag 1 swaps bits 7 and 6 between parameters 1 and 2; bits 5 to 2 always
                // go to 4, 3, 5 and 0.
                if (CanBusState.reverseFlag == 1) {
                    CanbusFactory.sendParam(1, (mcudata[offset + 2] >> 7) & 1);
                    CanbusFactory.sendParam(2, (mcudata[offset + 2] >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(1, (mcudata[offset + 2] >> 6) & 1);
                    CanbusFactory.sendParam(2, (mcudata[offset + 2] >> 7) & 1);
                }
                CanbusFactory.sendParam(4, (mcudata[offset + 2] >> 5) & 1);
                CanbusFactory.sendParam(3, (mcudata[offset + 2] >> 4) & 1);
                CanbusFactory.sendParam(5, (mcudata[offset + 2] >> 3) & 1);
                CanbusFactory.sendParam(0, (mcudata[offset + 2] >> 2) & 1);
                return;
            case 41:
                // Uses bit 7 of offset+6 and splits offset+9 into four 2-bit fields, low to high,
                // for 29 to 32.
                CanbusFactory.sendParam(17, (mcudata[offset + 6] >> 7) & 1);
                CanbusFactory.sendParam(29, mcudata[offset + 9] & 3);
                CanbusFactory.sendParam(30, (mcudata[offset + 9] >> 2) & 3);
                CanbusFactory.sendParam(31, (mcudata[offset + 9] >> 4) & 3);
                CanbusFactory.sendParam(32, (mcudata[offset + 9] >> 6) & 3);
                return;
            case 48:
                // The name takes the len-2 bytes after the two header bytes, decoded with the
                // platform default charset.
                CanbusFactory.setDisplayName(new String(mcudata, offset + 2, len - 2));
                return;
            case 101: {
                int highOffset = offset + 3;
                // Same 16-bit layout as type 22 but sent undivided, to 99 and 1032.
                int rawValue = ((mcudata[highOffset] << 8) & 65280) | (mcudata[offset + 2] & 255);
                CanbusFactory.sendParam(99, rawValue);
                int repeatedValue = (((mcudata[highOffset] << 8) & 65280) | (mcudata[offset + 2] & 255));
                CanbusFactory.sendParam(1032, repeatedValue);
                return;
            }
            case 102:
                // Two raw bytes and fixed constants are handed to sendSteerAngleDelta, which does
                // the conversion.
                CanbusFactory.sendSteerAngleDelta(mcudata[offset + 2], mcudata[offset + 3], 48767, false, 4800);
                return;
        }
    }

    @Override
    public void onRelease() {
        // Undoes both onInit registrations and stops tickTask even if a countdown is still
        // running.
        CanbusFactory.removeFromQueueI(this.initTask);
        EventMain.NE_ACC_ON.removeNotify(this.startTask);
        CanbusKeys.stopRepeating(this.tickTask);
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Only update codes 0 to 99 index slotValues; others are ignored.
        if (updateCode >= 0 && updateCode < 100) {
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }

    @Override
    public ModuleObject get(int moduleCode, int[] extraArgs, float[] floatArgs, String[] stringArgs) {
        // Returns null for every request.
        return null;
    }
}
