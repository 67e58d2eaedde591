/*
 * Bridges a CAN adapter and the host. parseFrame decodes each incoming frame by its first byte
 * into numbered parameters, key events, outside temperature and rear radar distances, while cmd
 * turns host commands into four-byte MCU writes. Button frames look up their code in
 * KeyCanKeyTable and remember the matched row in activeIndex, so the later release frame can
 * repeat that key. A level value is written to the MCU and kept in per-class preferences under key
 * mode. onInit replays the stored level, and onRelease drops the preferences tick that onInit
 * took.
 */
package app.canbus;

import module.main.HandlerMain;

import module.canbus.analysis.HandlerAnalysis;

import app.canbus2.CanbusState;

import android.os.SystemProperties;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import util.ModuleCallbackList;
import util.SharedPreferencesHelper;
import module.canbus.analysis.Type1Xp1Data;
import dev.ToolkitDev;

public class CanbusController12 extends BaseModule {
    /**
     * Static, so the latest level from any instance is shared; only applyLevel sets it.
     */
    public static int lastLevel;
    public SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    /**
     * Each row is {code reported in byte 2 of a 0x21 frame, key code passed to
     * HandlerAnalysis.keyEvent}; for example a reported 0x0B becomes key 0x03.
     */
    public int[][] KeyCanKeyTable = {
            {0x01, 0x07},
            {0x02, 0x08},
            {0x07, 0x02},
            {0x09, 0x12},
            {0x0A, 0x1A},
            {0x0B, 0x03},
            {0x0C, 0x04}
    };
    /**
     * Serves both as the preferences key for the saved level and as the minimum array length cmd
     * requires, so changing it changes both.
     */
    public final int mode = 1;
    public int CanKey = 0;
    /**
     * Row of KeyCanKeyTable whose key is held; 255 means none, and the release path checks for it
     * before sending.
     */
    public int activeIndex = 255;

    @Override
    public void onInit() {
        this.mSph.addTick();
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.optionA = mode;
        this.settings.optionB = mode;
        this.settings.optionC = mode;
        this.settings.optionD = 0;
        // Falls back to 0 when nothing is saved; applyLevel then finds the same value stored and
        // skips writing it back, so startup only resends the level to the MCU.
        int val = this.mSph.get(mode, 0);
        applyLevel(val);
    }

    @Override
    public void onRelease() {
        // Pairs with the addTick call in onInit.
        this.mSph.removeTick();
    }

    @Override
    public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) {
        // Unknown codes are ignored. 1005 stores and sends a level, while 1 and 0 forward ints[0]
        // under MCU codes 0x84 and 0x88 without saving it.
        switch (cmdCode) {
            case 1005:
                // mode is 1, so this guarantees ints[0] exists. A null or empty array is ignored.
                if (hasAtLeast(ints, mode)) {
                    applyLevel(ints[0]);
                }
                break;
            case 1:
                if (hasAtLeast(ints, mode)) {
                    sendCommand(0x84, ints[0]);
                }
                break;
            case 0:
                if (hasAtLeast(ints, mode)) {
                    sendCommand(0x88, ints[0]);
                }
                break;
        }
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Only ids 0 to 100 are answered. Others send nothing.
        if (updateCode >= 0 && updateCode < 101) {
            // Reads the shared CanbusState.slotValues, so the answer is whatever was last stored
            // there, not a value held by this class.
            ModuleCallbackList.update(callback, updateCode, CanbusState.slotValues[updateCode]);
        }
    }

    @Override
    public void parseFrame(byte[] p, int offset, int len) {
        // p[offset] selects the frame kind and the payload starts at offset + 2; unlisted kinds
        // are dropped.
        switch (p[offset]) {
            case 0x07:
                CanbusParams.sendParam(99, p[offset + 2] & 0xFF);
                break;
            case 0x21:
                if (CanbusState.isEnabled()) {
                    this.CanKey = p[offset + 2] & 0xFF;
                    // find the table entry for the reported code and remember it for the later release
                    int i = 0;
                    // The loop leaves i equal to KeyCanKeyTable.length when the code has no entry, and the
                    // press branch below relies on that to skip unknown codes.
                    while (i < this.KeyCanKeyTable.length) {
                        if (this.CanKey == this.KeyCanKeyTable[i][0]) {
                            if (this.CanKey != 0) {
                                this.activeIndex = i;
                            }
                            break;
                        }
                        i++;
                    }
                    // A nonzero byte 3 is a press: a known code sends keyEvent with 0, and an
                    // unknown code sends nothing. In both cases activeIndex keeps the row found
                    // above.
                    if ((p[offset + 3] & 0xFF) != 0) {
                        if (i < this.KeyCanKeyTable.length) {
                            HandlerAnalysis.keyEvent(this.KeyCanKeyTable[i][1], 0);
                            return;
                        } else {
                            return;
                        }
                    }
                    // Zero byte 3 is a release. If the release frame's code is in the table, the
                    // loop has already moved activeIndex to that row; otherwise the pressed row is
                    // used, e.g. press 0x09 then a release reporting 0 sends key 0x12 with 1. The
                    // reset below makes a second release send nothing.
                    if (this.activeIndex < this.KeyCanKeyTable.length && this.activeIndex != 255) {
                        HandlerAnalysis.keyEvent(this.KeyCanKeyTable[this.activeIndex][1], 1);
                    }
                    this.activeIndex = 255;
                    return;
                }
                return;
            case 0x03:
                // Bits 7 to 3 of byte 2 each go out as a 0/1 parameter, and bits 2 to 0 go out as
                // one value from 0 to 7 under id 21.
                CanbusParams.sendParam(10, (p[offset + 2] >> 7) & 0x01);
                CanbusParams.sendParam(11, (p[offset + 2] >> 6) & 0x01);
                CanbusParams.sendParam(12, (p[offset + 2] >> 5) & 0x01);
                CanbusParams.sendParam(16, (p[offset + 2] >> 4) & 0x01);
                CanbusParams.sendParam(13, (p[offset + 2] >> 3) & 0x01);
                CanbusParams.sendParam(21, p[offset + 2] & 0x07);
                int LANE= 0;
                int SIGNAL_FRONT= 0;
                int SIGNAL_L=0;
                int SIGNAL_R=0;

                // The high bit of byte 3 is masked off. Each value from 1 to 9 sets its own mix of
                // flags, and 0 or anything above 9 leaves all four at 0.
                switch (p[offset + 3] & 0x7F) {
                    case 0x01:
                        LANE=1;
                        break;
                    case 0x02:
                        SIGNAL_R= 1;
                        break;
                    case 0x03:
                        SIGNAL_FRONT= 1;
                         break;
                    case 0x04:
                        SIGNAL_L= 1;
                        SIGNAL_FRONT= 1;
                        break;
                    case 0x05:
                        SIGNAL_L= 1;
                        break;
                    case 0x06:
                        SIGNAL_L= 1;
                        SIGNAL_R= 1;
                        break;
                    case 0x07:
                        SIGNAL_R= 1;
                        break;
                    case 0x08:
                        SIGNAL_FRONT= 1;
                        SIGNAL_R= 1;
                        break;
                    case 0x09:
                        SIGNAL_L = 1;
                        SIGNAL_FRONT= 1;
                        SIGNAL_R= 1;
                        break;

                }
                CanbusParams.sendParam(49, LANE);
                CanbusParams.sendParam(18, SIGNAL_L);
                CanbusParams.sendParam(20, SIGNAL_FRONT);
                CanbusParams.sendParam(19, SIGNAL_R);

                byte b4Left = p[offset + 4];
                byte b4Right = p[offset + 5];

                // the two temperature bytes can be swapped by a system property
                boolean reverseTemp = SystemProperties.getBoolean("persist.fyt.reversetemp", false);
                if(reverseTemp){
                    b4Left = p[offset + 5];
                    b4Right = p[offset + 4];
                }

                // Byte -128 (0x80) and -99 are passed on as the markers -2 and -3, and 1 to 9 go
                // out unchanged. Every other value sends its low seven bits plus 36: 0x10 gives
                // 52, 0x90 also gives 52, and 0 gives 36.
                if (-128 == b4Left) {
                    CanbusParams.sendParam(27, -2);
                } else if(b4Left==-99){
                    CanbusParams.sendParam(27, -3);
                } else if ((b4Left >> 7 & 0x01) == 0 && b4Left >0 &&b4Left<10) {
                    CanbusParams.sendParam(27, b4Left);
                } else {
                    int converted = (b4Left & 127) + 36;
                    CanbusParams.sendParam(27, converted);
                }

                // Same mapping as the left byte, sent under id 28.
                if (b4Right == -128) {
                    CanbusParams.sendParam(28, -2);
                } else  if(b4Right ==-99){
                    CanbusParams.sendParam(28, -3);
                } else if ((b4Right >> 7 & 0x01) == 0 && b4Right >0 &&b4Right<10) {
                    CanbusParams.sendParam(28, b4Right);
                } else {
                    int converted = (b4Right & 127) + 36;
                    CanbusParams.sendParam(28, converted);
                }

                byte b = p[offset + 6];
                // Split into nibbles: 0x3A sends 3 under id 29 and 10 under id 30.
                CanbusParams.sendParam(29, b >> 4 & 0x0F);
                CanbusParams.sendParam(30, b & 0x0F);


                if (CanbusState.isEnabled()) {
                    int canTemper = p[offset + 7]&0x0FF;// 0xFF 无效
                    int temperHi = 0;
                    // 0xFF leaves temperHi at 0. Otherwise the low seven bits count tens that are
                    // added to 1000, or subtracted when bit 7 is set, so 0x05 gives 1050 and 0x85
                    // gives 950.
                    if(canTemper!=0x0FF){
                        if((canTemper&0x080)==0x080){
                            temperHi = 1000 - (canTemper&0x07F)*10;
                        }else {
                            temperHi = 1000 + (canTemper&0x07F)*10;
                        }
                    }
                    HandlerMain.tempOut(temperHi);
                }
                break;
            case 0x0D:
                CanbusParams.sendParam(98, p[offset + 2] & 0x0FF);
                break;
            case 0x28:
                byte singleByte = p[offset + 2];
                // With reverseFlag 0, bit 6 feeds id 1 and bit 7 feeds id 2; any other value swaps
                // them. The remaining bits always go to fixed ids.
                if (CanBusState.reverseFlag == 0) {
                    CanbusParams.sendParam(1, (singleByte >> 6) & 0x01);
                    CanbusParams.sendParam(2, (singleByte >> 7) & 0x01);
                } else {
                    CanbusParams.sendParam(1, (singleByte >> 7) & 0x01);
                    CanbusParams.sendParam(2, (singleByte >> 6) & 0x01);
                }

                CanbusParams.sendParam(3, (singleByte >> 4) & 0x01);
                CanbusParams.sendParam(4, (singleByte >> 5) & 0x01);
                CanbusParams.sendParam(5, (singleByte >> 3) & 0x01);
                CanbusParams.sendParam(0, (singleByte >> 2) & 0x01);
                break;
            case 0x30:
                // Passes byte 3 ahead of byte 2, together with true and 5500, to CanbusParams.
                CanbusParams.sendSteerAngleSigned16(p[offset + 3], p[offset + 2], true, 5500);
                break;

            case 0x09:
                // Only a byte of exactly 1 sends 1 under id 1013; any other value sends 0.
                if(p[offset + 2]==1){
                    CanbusParams.sendParam(1013, 1);
                }else{
                    CanbusParams.sendParam(1013, 0);
                }
                break;
            case 0x22:
                if (CanbusState.isEnabled()) {
                    // Each raw byte goes through Type1Xp1Data.CarGetRadarDistance before reaching
                    // HandlerMain; nothing is sent while disabled.
                    HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(p[offset + 2] & 0x0FF));
                    // Byte 2 drives both left sensors and byte 3 both right sensors (a two-byte rear
                    // radar, read as CAR_0035_RZCexc_Lifan720 reads it).
                    HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(p[offset + 2] & 0x0FF));

                    HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(p[offset + 3] & 0x0FF));
                    HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(p[offset + 3] & 0x0FF));
                }
                break;

        }
    }

    public final void sendCommand(int code, int value) {
        // The casts keep only the low eight bits, so a value of 300 goes out as 44. The third byte
        // is always 1.
        ToolkitDev.writeMcu(0xE3,(byte)code, (byte) 0x01, (byte) value);
    }

    public final boolean hasAtLeast(int[] values, int min) {
        // Null counts as too short, so after a true result callers can index values[0] to
        // values[min - 1].
        return values != null && values.length >= min;
    }

    public final void applyLevel(int level) {
        // The level is written to the MCU on every call, even when it is unchanged; only the
        // preference store is skipped when the saved value already matches.
        lastLevel = level;
        ToolkitDev.writeMcu(0xE3, (byte) 0x89, (byte) 0x01, (byte) lastLevel);
        int saved = this.mSph.get(mode, 0);
        if (saved != lastLevel) {
            this.mSph.putDelay(mode, lastLevel);
        }
    }

    @Override
    public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) {
        // No get codes are handled; every request returns null.
        return null;
    }
}
