/*
 * Decodes frames by their first byte into key events, indicator bits, steering angle, light timers
 * or states, and a 16-bit value scaled by 1/100. A level value is kept in slot 1 of settings3.
 * When lockState is 3, onInit loads it and sends it to the MCU; command 1005 changes it. Sub-type
 * 8 of frame 125 sets ignoreFrames, after which frame-41 angle updates are skipped.
 */
package app.canbus;

import android.os.SystemProperties;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.ipc.CanbusMessages;
import app.util.PrefIntStringCache;
import app.ipc.ModuleData;
import app.ipc.Request;
import protocol.CanSender;

public class LightModule extends BaseModule {
    /**
     * Each row is {code, key id}, with codes 1 to 7.
     */
    public int[][] levelTable = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 4}, new int[]{4, 3}, new int[]{5, 18}, new int[]{6, 26}, new int[]{7, 2}};
    /**
     * Row of the last pressed code. The value 255 means no press is pending.
     */
    public int currentIndex;
    public int level = 0;
    /**
     * Set by sub-type 8 of frame 125. Nothing in this class clears it.
     */
    public boolean ignoreFrames = false;
    public final int maxLevel = 1;
    public PrefIntStringCache settings3 = new PrefIntStringCache(getClass().getSimpleName(), 32);
    public static int lastLevel;

    @Override // app.canbus.BaseModule
    public void onInit() {
        // lockState 2 limits packages to one name. lockState 3 also registers settings3 and
        // reapplies the stored level, which defaults to 0. Any other value clears packages.
        switch (CanBusState.lockState) {
            default:
                this.settings.packages = null;
                this.settings.flagE = 1;
                this.settings.flagF = 0;
                this.settings.flagG = 0;
                return;
            case 2:
                this.settings.packages = new String[]{"com.valdetra.canbus"};
                this.settings.flagE = 1;
                this.settings.flagF = 0;
                this.settings.flagG = 0;
                return;
            case 3:
                this.settings.packages = null;
                this.settings.flagE = 1;
                this.settings.flagF = 0;
                this.settings.flagG = 0;
                this.settings3.register();
                applyLevel(this.settings3.loadInt(1, 0));
                return;
        }
    }

    @Override // app.canbus.BaseModule
    public void sendValues(int cmd, int[] ints, float[] floats, String[] strings) {
        switch (cmd) {
            case 0:
                // A null or empty ints array sends nothing.
                if (ints != null && ints.length > 0) {
                    CanSender.sendMcuData(227, 130, 1, ints[0]);
                    return;
                }
                return;
            case 1005:
                // Requires a non-empty ints array, which is read without a check.
                applyLevel(ints[0]);
                return;
            default:
                return;
        }
    }

    @Override // app.canbus.BaseModule
    public void parseFrame(byte[] frame, int address, int size) {
        int data;
        switch (frame[address]) {
            case 32:
                // A keyState of 1 presses the matched row's key and keeps currentIndex. A keyState
                // of 0 releases the remembered row and sets 255. Any other keyState does nothing.
                if (CanBusState.isEnabled()) {
                    int flag = frame[address + 2] & 255;
                    byte keyState = frame[address + 3];
                    this.level = flag;
                    int i = 0;
                    while (i < this.levelTable.length) {
                        if (this.level == this.levelTable[i][0]) {
                            if (this.level != 0) {
                                this.currentIndex = i;
                            }
                            break;
                        }
                        i++;
                    }
                    int flagF = keyState & 255;
                    if (flagF == 1) {
                        if (i < this.levelTable.length) {
                            CanbusKeys.sendKey(this.levelTable[i][1], 0);
                        }
                        return;
                    }
                    if (flagF == 0) {
                        if (this.currentIndex < this.levelTable.length && this.currentIndex != 255) {
                            CanbusKeys.sendKey(this.levelTable[this.currentIndex][1], 1);
                        }
                        this.currentIndex = 255;
                    }
                }
                return;
            case 36:
                int flag2 = frame[address + 2] & 255;
                // With reverseFlag 0, bit 6 goes to param 1 and bit 7 to param 2; otherwise they
                // swap. Bit 2 additionally feeds param 0.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (flag2 >> 6) & 1);
                    CanbusFactory.sendParam(2, (flag2 >> 7) & 1);
                } else {
                    CanbusFactory.sendParam(1, (flag2 >> 7) & 1);
                    CanbusFactory.sendParam(2, (flag2 >> 6) & 1);
                }
                CanbusFactory.sendParam(4, (flag2 >> 5) & 1);
                CanbusFactory.sendParam(3, (flag2 >> 4) & 1);
                CanbusFactory.sendParam(5, (flag2 >> 3) & 1);
                CanbusFactory.sendParam(0, (flag2 >> 2) & 1);
                return;
            case 37:
                // Only bit 0 of byte 2 is used.
                CanbusFactory.sendParam(98, frame[address + 2] & 1);
                return;
            case 41:
                // Skipped once sub-type 8 of frame 125 has reported the angle.
                if (!this.ignoreFrames) {
                    byte anglea = frame[address + 2];
                    byte angleb = frame[address + 3];
                    CanbusFactory.sendSteerAngleDelta(anglea, angleb, 7936, false, 5120);
                    return;
                }
                return;
            case 51:
                // The signed byte plus 1 is sent, so 0 gives 1 and 0xFF gives 0.
                CanbusFactory.sendParam(1013, frame[address + 2] + 1);
                return;
            case 125:
                // The sub-type is in byte 2. Unlisted sub-types are ignored.
                switch (frame[address + 2] & 255) {
                    case 1:
                        // An integer system property selects updateLightTimers (value 0) or
                        // applyLightStates (any other value). Both receive bits 3 and 4 of byte 3.
                        if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                            CommandPackets.updateLightTimers((frame[address + 3] >> 3) & 1, (frame[address + 3] >> 4) & 1, 0);
                            return;
                        } else {
                            CommandPackets.applyLightStates((frame[address + 3] >> 3) & 1, (frame[address + 3] >> 4) & 1, 0);
                            return;
                        }
                    case 2:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    default:
                        return;
                    case 3:
                        // Byte 3 is the low byte and byte 4 the high byte, and the result is
                        // divided by 100 with truncation. Example: 0x10 and 0x27 give 10000, which
                        // becomes 100; it is sent as param 1031 and dispatched as {1, 100}.
                        data = (((frame[address + 4] << 8) & 65280) | (frame[address + 3] & 255)) / 100;
                        CanbusFactory.sendParam(1031, data);
                        CanbusMessages.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{1, data}, null, null);
                        return;
                    case 8:
                        // Sets ignoreFrames so that frame-41 angles no longer reach
                        // sendSteerAngleDelta.
                        CanbusFactory.sendSteerAngleSigned16(frame[address + 3], frame[address + 4], true, 540);
                        this.ignoreFrames = true;
                        return;
                }
            default:
                return;
        }
    }

    @Override // app.canbus.BaseModule
    public void onRelease() {
        this.settings3.release();
    }

    /**
     * newValue always reaches the MCU. Slot 1 of settings3 is written, with newValue,
     * only when the stored value differs from newValue.
     */
    public void applyLevel(int newValue) {
        if (this.settings3.loadInt(1, 0) != newValue) {
            this.settings3.setCachedInt(1, newValue);
        }
        CanSender.sendMcuData(227, 193, 2, 1, newValue);
    }

    @Override // app.canbus.BaseModule
    public void registerCallbackWithMask(Request cb, int module, int mask) {
        // Modules outside 0..98 get no reply.
        if (module >= 0 && module < 99) {
            CanbusMessages.sendInts(cb, module, CanBusState.slotValues[module]);
        }
    }

    @Override // app.canbus.BaseModule
    public ModuleData queryState(int what, int[] ints, float[] floats, String[] strings) {
        return null;
    }
}
