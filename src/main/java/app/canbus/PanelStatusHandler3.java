/*
 * Decodes panel frames by the opcode byte at offset+1: a steering angle, steering-wheel keys
 * mapped through KeyCanKeyTable, eight radar distances in two frame layouts, and a temperature
 * byte. Key press and release arrive in separate frames, so selectedIndex carries the pressed
 * entry from one frame to the next. The command, callback and query entry points do nothing.
 */
package app.canbus;

import module.canbus.analysis.TypeTemperture;

import module.canbus.analysis.TypeRzcData;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.HandlerMain;

public class PanelStatusHandler3 extends BaseModule {

    /**
     * Raw code of the most recent key frame, 0 after a release.
     */
    public int lastValue = 0;
    /**
     * Index of the last pressed table entry. Code 0 is not in KeyCanKeyTable, so it never overwrites
     * this, and the release goes to that entry.
     */
    public int selectedIndex;

    //按键码->SRC
    public int[][] KeyCanKeyTable = {
            {2, 5},
            {3, 34}, {4, 35}, {7, 29}, {8, 6}, {16, 2}, {17, 2}, {18, 4},
            {19, 3}, {20, 7}, {21, 8}, {22, 12}, {23, 34}, {24, 35}, {33, 2},
            {34, 11}, {35, 18}, {41, 12}, {48, 18}, {49, 26}, {50, 1}, {51, 24},
            {52, 55}, {54, 54}, {56, 34}, {57, 35}, {64, 32}, {65, 33}, {66, 20},
            {67, 19}, {68, 40}, {69, 41}, {70, 42}, {71, 43}, {72, 44}, {73, 45}, {80, 21},
            {81, 1}, {82, 38}, {83, 58}, {84, 25}, {85, 11}, {86, 3}, {87, 4}, {88, 34},
            {89, 35}, {128, 25}, {42, 55}, {43, 0}, {44, 54}, {45, 18}, {46, 10}, {47, 62}
    };

    /**
     * Sets no package names and sets only optionFlag to 1; every other flag assigned here is 0.
     */
    @Override
    public void onInit() {
        ModuleConfig moduleConfig =settings;
        moduleConfig.packageNames =null;
        moduleConfig.packageFlag =0;
        moduleConfig.featureFlag =0;
        moduleConfig.optionFlag =1;
        moduleConfig.modeFlag =0;
        moduleConfig.extraFlag =0;
    }

    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings) {

    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {

    }



    @Override
    public void parseFrame(byte[] buffer, int offset, int frameLength) {
        // All case labels are below 128, so the signed opcode byte matches them without a cast.
        switch (buffer[offset + 1]) {
            //方向盘角度 CMD 41
            case 41: {
                // buffer[2]方向盘角度低位 buffer[3]方向盘角度高位
                CanUtils.sendSteerAngleSigned16(buffer[offset + 2] & 0xFF, buffer[offset + 3] & 0xFF, false, 5450);
                break;
            }
            //按键 CMD 2
            case 2: {
                // Key frames are handled only while enabled. The search stops at the first match,
                // so a code missing from the table leaves i equal to KeyCanKeyTable.length and the
                // press sends nothing; the table is unsorted, which the linear search does not
                // mind.
                if (CanBusState.isEnabled()) {
                    int byteval = buffer[offset + 2] & 0xFF;//buffer[2]按键码，0 表示松开
                    lastValue = byteval;
                    // On release, the entry in selectedIndex is sent with state 1 and is not
                    // cleared, so repeated release frames repeat the same key: after pressing code
                    // 22, each release sends setKeyState(12, 1). Before any press, this is entry
                    // 0, value 5.
                    int i;
                    for (i = 0; i < KeyCanKeyTable.length; i++) {
                        if (lastValue != KeyCanKeyTable[i][0]) {
                            continue;
                        } else {
                            if (lastValue != 0) selectedIndex = i;
                            break;
                        }
                    }
                    //方向盘按键方式
                    if (byteval != 0) {
                        //备注：按键按下
                        if (i < KeyCanKeyTable.length)
                            CanCommands.BusSender.setKeyState(KeyCanKeyTable[i][1], 0);
                    } else {
                        //备注：按键松开
                        if (i <= KeyCanKeyTable.length)
                            CanCommands.BusSender.setKeyState(KeyCanKeyTable[selectedIndex][1], 1);
                    }

                }
                break;
            }
            // Opcode 48: rear sensors are read from bytes 5 to 7 and front sensors from bytes 2 to
            // 4, with the two middle sensors on each side sharing one byte (6 for rear, 3 for
            // front). Bytes are passed signed to CarGetRadarDistance.
            case 48: {
                if (CanBusState.isEnabled()) {
                    HandlerMain.radarRl(TypeRzcData.CarGetRadarDistance(buffer[offset + 5]));
                    HandlerMain.radarRml(TypeRzcData.CarGetRadarDistance(buffer[offset + 6]));
                    HandlerMain.radarRmr(TypeRzcData.CarGetRadarDistance(buffer[offset + 6]));
                    HandlerMain.radarRr(TypeRzcData.CarGetRadarDistance(buffer[offset + 7]));
                    HandlerMain.radarFl(TypeRzcData.CarGetRadarDistance(buffer[offset + 2]));
                    HandlerMain.radarFml(TypeRzcData.CarGetRadarDistance(buffer[offset + 3]));
                    HandlerMain.radarFmr(TypeRzcData.CarGetRadarDistance(buffer[offset + 3]));
                    HandlerMain.radarFr(TypeRzcData.CarGetRadarDistance(buffer[offset + 4]));
                }
                break;
            }
            // Opcode 50 uses the same sharing of one byte between the two middle sensors, with
            // rear readings from bytes 3 to 5.
            case 50: {
                if (CanBusState.isEnabled()) {
                    HandlerMain.radarRl(TypeRzcData.CarGetRadarDistance(buffer[offset + 3]));
                    HandlerMain.radarRml(TypeRzcData.CarGetRadarDistance(buffer[offset + 4]));
                    HandlerMain.radarRmr(TypeRzcData.CarGetRadarDistance(buffer[offset + 4]));
                    HandlerMain.radarRr(TypeRzcData.CarGetRadarDistance(buffer[offset + 5]));
                    // The last four levels are read only when frameLength is above 8, since they
                    // need bytes up to 8.
                    if (frameLength > 8) {
                        HandlerMain.radarFl(TypeRzcData.CarGetRadarDistance(buffer[offset + 6]));
                        HandlerMain.radarFml(TypeRzcData.CarGetRadarDistance(buffer[offset + 7]));
                        HandlerMain.radarFmr(TypeRzcData.CarGetRadarDistance(buffer[offset + 7]));
                        HandlerMain.radarFr(TypeRzcData.CarGetRadarDistance(buffer[offset + 8]));
                    }
                }
                break;
            }
            //CMD 54
            case 54: {
                // Opcode 54 passes byte 2, still signed, to TypeTemperture while enabled.
                if (CanBusState.isEnabled()) {
                    TypeTemperture.temperture(buffer[offset + 2]);

                }
                break;
            }
        }
    }


    /**
     * Answers no queries and returns null for every code.
     */
    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strings) {
        return null;
    }

    @Override
    public void onRelease() {

    }
}
