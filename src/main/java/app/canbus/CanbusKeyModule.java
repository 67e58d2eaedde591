/*
 * Decodes frames that another part of the program has already split, and switches on the command
 * byte at offset + 1. Key codes become sendKey press and release calls through a lookup table. Two
 * wheel bytes go to the steering helper. Radar bytes are converted into one distance per sensor
 * and passed to HandlerMain, and a temperature byte is passed through. Key, radar and temperature
 * handling only run while the bus is enabled. The lifecycle, register, get and cmd overrides do
 * nothing here.
 */
package app.canbus;
import app.canbus2.BusSender;

import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;

import module.main.HandlerMain;
import module.canbus.analysis.Type1Xp1Data;
import module.canbus.analysis.TypeTemperture;

public class CanbusKeyModule extends BaseModule {
    public int CanKey = 0;
    /**
     * Row index of the last recognised key; Java starts it at 0, the first row, and a release does
     * not reset it.
     */
    public int TemCanKey;
    /**
     * Column 0 is the incoming code and column 1 is the code sent. Several incoming codes share an
     * output code, and only the first row matching a code is ever used.
     */
    public int[][] KeyCanKeyTable = {new int[]{2, 5}, new int[]{3, 34}, new int[]{4, 35}, new int[]{7, 29}, new int[]{8, 6}, new int[]{16, 2}, new int[]{17, 2}, new int[]{18, 4}, new int[]{19, 3}, new int[]{20, 7}, new int[]{21, 8}, new int[]{22, 12}, new int[]{23, 34}, new int[]{24, 35}, new int[]{33, 2}, new int[]{34, 11}, new int[]{35, 18}, new int[]{41, 12}, new int[]{48, 18}, new int[]{49, 26}, new int[]{50, 1}, new int[]{51, 24}, new int[]{52, 55}, new int[]{54, 54}, new int[]{56, 34}, new int[]{57, 35}, new int[]{64, 32}, new int[]{65, 33}, new int[]{66, 20}, new int[]{67, 19}, new int[]{68, 40}, new int[]{69, 41}, new int[]{70, 42}, new int[]{71, 43}, new int[]{72, 44}, new int[]{73, 45}, new int[]{80, 21}, new int[]{81, 1}, new int[]{82, 38}, new int[]{83, 58}, new int[]{84, 25}, new int[]{85, 11}, new int[]{86, 3}, new int[]{87, 4}, new int[]{88, 34}, new int[]{89, 35}, new int[]{128, 25}, new int[]{42, 55}, new int[]{43, 0}, new int[]{44, 54}, new int[]{45, 18}, new int[]{46, 10}, new int[]{47, 62}};

    @Override
    public void onInit() {
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void register(final IModuleCallback request, final int index, int updateMask) {
    }

    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void cmd(int which, int[] iArray, float[] fArray, String[] sArray) {
    }

    @Override
    public void parseFrame(byte[] data, int offset, int dataLength) {
        switch (data[offset + 1]) {
            case 2:
                if (CanBusState.isEnabled()) {
                    // The key code is the first data byte, read unsigned.
                    CanKey = data[offset + 2] & 0xFF;

                    int vk = KeyCanKeyTable.length;
                    for (int k = 0; k < KeyCanKeyTable.length; k++) {
                        if (CanKey == KeyCanKeyTable[k][0]) {
                            vk = k;
                            if (CanKey != 0) {
                                TemCanKey = k;
                            }
                            break;
                        }
                    }
                    if (CanKey != 0) {
                        if (vk < KeyCanKeyTable.length) {
                            CanCommands.BusSender.sendKey(KeyCanKeyTable[vk][1], 0);
                        }
                    } else {
                        // vk never exceeds the table length, so every code 0 sends a release for
                        // the row held in TemCanKey. For example, code 16 followed by 0 sends 2
                        // with 0, then 2 with 1.
                        if (vk <= KeyCanKeyTable.length) {
                            CanCommands.BusSender.sendKey(KeyCanKeyTable[TemCanKey][1], 1);
                        }
                    }
                }
                break;

            case 41: // steer
                // Both wheel bytes are read unsigned and passed on with the fixed arguments false
                // and 5450.
                int lw = data[offset + 2] & 0xFF;
                int rw = data[offset + 3] & 0xFF;
                CanbusFactory.sendSteerAngleSigned16(lw, rw, false, 5450);
                break;

            case 48:
                if (CanBusState.isEnabled()) {
                    // Front sensors read data bytes 2–4 and rear sensors read 5–7; in each group
                    // both middle sensors get the same middle byte.
                    HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance14(data[offset + 5]));
                    HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance14(data[offset + 6]));
                    HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance14(data[offset + 6]));
                    HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance14(data[offset + 7]));
                    HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance14(data[offset + 2]));
                    HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance14(data[offset + 3]));
                    HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance14(data[offset + 3]));
                    HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance14(data[offset + 4]));
                }
                break;

            case 50:
                if (CanBusState.isEnabled()) {
                    HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance14(data[offset + 3]));
                    HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance14(data[offset + 4]));
                    HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance14(data[offset + 4]));
                    HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance14(data[offset + 5]));
                    // Front data is read only when dataLength > 8, because the last front byte is
                    // at offset + 8.
                    if (dataLength > 8) {
                        HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance14(data[offset + 6]));
                        HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance14(data[offset + 7]));
                        HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance14(data[offset + 7]));
                        HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance14(data[offset + 8]));
                    }
                }
                break;

            case 54:
                if (CanBusState.isEnabled()) {
                    // The raw signed byte is passed on unchanged.
                    TypeTemperture.temperture(data[offset + 2]);
                }
                break;
        }
    }
}
