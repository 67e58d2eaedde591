/*
 * Decodes status frames, chosen by the type byte at offset + 1, into key presses, steering angle,
 * parking radar distances and outside temperature. Key codes are translated through mapping, and
 * savedIndex carries the pressed row between frames so a later zero code releases it. One code is
 * routed by the Bluetooth phone state instead. Radar frames convert each distance byte with
 * TypeRzcData.CarGetRadarDistance and fan it out to the HandlerMain radar setters. The query,
 * command and registration entry points return null or do nothing.
 */
package app.canbus;

import module.bt.DataBt;
import module.canbus.analysis.TypeTemperture;

import module.canbus.analysis.TypeRzcData;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.HandlerMain;

public class StatusCanHandler extends BaseModule {

    public int inputValue = 0;
    /**
     * Starts at 255, the no-key marker, so a zero code before any press sends no release.
     */
    public int savedIndex = 255;
    /**
     * Rows pair an incoming code with the key code sent through sendKey; several codes share a
     * key, for example 16, 17, 33, 74 and 97 all map to 2.
     */
    public int[][] mapping = {
            {2, 5},
            {3, 34},
            {4, 35},
            {7, 29},
            {8, 6},
            {16, 2},
            {17, 2},
            {18, 4},
            {19, 3},
            {20, 7},
            {21, 8},
            {22, 12},
            {23, 34},
            {24, 35},
            {33, 2},
            {34, 11},
            {35, 13},
            {41, 13},
            {42, 55},
            {43, 1},
            {44, 54},
            {45, 18},
            {46, 5},
            {48, 18},
            {49, 26},
            {50, 1},
            {51, 24},
            {52, 55},
            {53, 1},
            {54, 54},
            {55, 1},
            {56, 34},
            {57, 35},
            {64, 32},
            {65, 33},
            {66, 20},
            {67, 19},
            {68, 40},
            {69, 41},
            {70, 42},
            {71, 43},
            {72, 44},
            {73, 45},
            {74, 2},
            {80, 21},
            {81, 18},
            {82, 38},
            {83, 58},
            {84, 25},
            {85, 11},
            {86, 3},
            {87, 4},
            {88, 34},
            {89, 35},
            {97, 2},
            {98, 18},
            {128, 25}
    };

    @Override
    public void onInit() {
        settings.flags = 1;
    }

    @Override
    public void parseFrame(byte[] frame, int offset, int length) {
        switch (frame[offset + 1]) {
            case 0x02: {
                if (CanBusState.isEnabled()) {
                    int newInput = frame[offset + 2] & 0xFF;
                    inputValue = newInput;

                    int matchIndex;
                    for (matchIndex = 0; matchIndex < mapping.length; ++matchIndex) {
                        if (inputValue == mapping[matchIndex][0]) {
                            if (inputValue != 0) {
                                savedIndex = matchIndex;
                            }
                            break;
                        }
                    }

                    // Code 17 bypasses the press/release pairing: it sends a full press and
                    // release at once, of key 2 unless DataBt.sPhoneState is 4, and of key 18
                    // otherwise. The loop above still stores its row in savedIndex, so a following
                    // zero code sends another release of key 2.
                    if (inputValue == 17) {
                        if (DataBt.sPhoneState != 4) {
                            CanCommands.BusSender.sendKey(2, 0);
                            CanCommands.BusSender.sendKey(2, 1);
                        } else {
                            CanCommands.BusSender.sendKey(18, 0);
                            CanCommands.BusSender.sendKey(18, 1);
                        }
                    } else {
                        // Other codes press their key when nonzero; a zero code releases the
                        // remembered key and clears savedIndex to 255.
                        if (newInput != 0) {
                            if (matchIndex < mapping.length) {
                                CanCommands.BusSender.sendKey(mapping[matchIndex][1], 0);
                            }
                        } else if (newInput == 0) {
                            if (savedIndex < mapping.length && savedIndex != 255) {
                                CanCommands.BusSender.sendKey(mapping[savedIndex][1], 1);
                            }
                            savedIndex = 255;
                        }
                    }
                }
                break;
            }
            case 0x29:
                byte byte2 = frame[offset + 2];
                byte byte3 = frame[offset + 3];
                // The two bytes are passed unsigned as a 16-bit angle, whether or not the bus
                // state is enabled.
                CanbusFactory.sendSteerAngleSigned16(byte2 & 0xFF, byte3 & 0xFF, false, 5450);
                break;
            case 0x30:
                if (!CanBusState.isEnabled()) {
                    break;
                }

                // Rear sensors read bytes 5-7 and front sensors bytes 2-4; each middle byte feeds
                // both the middle-left and middle-right setter.
                HandlerMain.radarRl(TypeRzcData.CarGetRadarDistance(frame[offset + 5]));
                HandlerMain.radarRml(TypeRzcData.CarGetRadarDistance(frame[offset + 6]));
                HandlerMain.radarRmr(TypeRzcData.CarGetRadarDistance(frame[offset + 6]));
                HandlerMain.radarRr(TypeRzcData.CarGetRadarDistance(frame[offset + 7]));

                HandlerMain.radarFl(TypeRzcData.CarGetRadarDistance(frame[offset + 2]));
                HandlerMain.radarFml(TypeRzcData.CarGetRadarDistance(frame[offset + 3]));
                HandlerMain.radarFmr(TypeRzcData.CarGetRadarDistance(frame[offset + 3]));
                HandlerMain.radarFr(TypeRzcData.CarGetRadarDistance(frame[offset + 4]));

                break;
            case 0x32:
                if (!CanBusState.isEnabled()) {
                    break;
                }

                // This frame type puts rear distances in bytes 3-5 and front distances in bytes
                // 6-8; the front set is applied only when length exceeds 8.
                HandlerMain.radarRl(TypeRzcData.CarGetRadarDistance(frame[offset + 3]));
                HandlerMain.radarRml(TypeRzcData.CarGetRadarDistance(frame[offset + 4]));
                HandlerMain.radarRmr(TypeRzcData.CarGetRadarDistance(frame[offset + 4]));
                HandlerMain.radarRr(TypeRzcData.CarGetRadarDistance(frame[offset + 5]));
                if (length > 8) {
                    HandlerMain.radarFl(TypeRzcData.CarGetRadarDistance(frame[offset + 6]));
                    HandlerMain.radarFml(TypeRzcData.CarGetRadarDistance(frame[offset + 7]));
                    HandlerMain.radarFmr(TypeRzcData.CarGetRadarDistance(frame[offset + 7]));
                    HandlerMain.radarFr(TypeRzcData.CarGetRadarDistance(frame[offset + 8]));
                }
                break;
            case 0x36:
                if (CanBusState.isEnabled()) {
                    byte value = frame[offset + 2];
                    // The raw signed byte is passed on unchanged for conversion.
                    TypeTemperture.temperture(value);
                }
                break;
        }
    }

    @Override
    public ModuleObject get(int type, int[] params, float[] values, String[] strings) {
        return null;
    }

    @Override
    public void cmd(int type, int[] params, float[] values, String[] strings) { }

    @Override
    public void register(IModuleCallback request, int updateCode, int update) {
    }

    @Override
    public void onRelease() { }

}
