/*
 * Decodes one vehicle protocol's frames into numbered CanbusFactory parameters, key events, level
 * settings and steering angle, and reacts to light and mode bits by starting a timed task or
 * opening and closing the car UI. A persisted switch state, loaded in onInit from cache key 1,
 * decides whether mode changes may open the car UI. onInit registers the cache and three
 * listeners, and onRelease undoes each of them. modeTask and sourceTask compare channel values
 * with the last value they saw, so each one sends an MCU frame only on a change. The static fields
 * rawMode, switchState and lightState hold the last decoded values shared across instances.
 */
package app.canbus;

import android.os.SystemProperties;
import app.core.AppConfig;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import app.core.DataChannels;
import app.settings.DataState;
import app.settings.MainControl;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.sound.EqChannels;
import app.sound.EqState;
import app.util.AppLauncher;
import app.util.ModuleCallbackList;
import app.util.PrefIntStringCache;
import protocol.CanSender;

public class ClimateControl
        extends BaseModule {

    public static int rawMode = 0;
    public final int protocolVersion = 1;
    public static int switchState = 0;
    public int rawCode = 0;
    /**
     * Unlike the other key modules this starts at 0, not 255, and it is set only for nonzero
     * matched codes.
     */
    public int matchIndex;
    // Vehicle key code -> system key code
    public int[][] codeTable = new int[][]{
            {0, -1},
            {1, 7},
            {2, 8},
            {3, 3},
            {4, 4},
            {5, 25},
            {6, 29},
            {7, 2},
            {8, 13},
            {9, 18},
            {16, 26},
            {17, 12},
            {18, 9},
            {19, 38},
    };
    /**
     * Persists switchState under key 1, keyed by this class's simple name. register must run
     * before loadInt.
     */
    public PrefIntStringCache cache = new PrefIntStringCache( getClass().getSimpleName(), 32);
    public boolean forceOff = false;
    public static int lightState = 0;
    public byte tickCount = 0;
    // Repeats until it has run 12 times, then stops itself
    public Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            ClimateControl climateControl = ClimateControl.this;
            climateControl.tickCount = (byte) (climateControl.tickCount + 1);
            if (climateControl.tickCount > 11) {
                // On the run that pushes tickCount past 11, the car UI is toggled only if the
                // light bit is still 1, the ACC state is 0 and the car UI is not already on top.
                // Example: parseFrame sets the count to 1, runs raise it to 2, 3 and so on, and
                // the run that makes it 12 checks, stops and resets.
                if (lightState == 1 && DataState.accState == 0 && !AppLauncher.isTopPackage(AppConfig.carUiPackage)) {
                    AppLauncher.toggleCarUi();
                }
                CanbusKeys.stopRepeating(ClimateControl.this.tickTask);
                climateControl.tickCount = (byte) 0;
            }
        }
    };
    @Override
    public void onInit() {
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.requestType = 1;
        this.settings.startMode = 1;
        this.settings.needsReset = 0;
        this.settings.priority = 1;
        this.settings.supportsAux = 1;
        this.cache.register();
        // With nothing stored, the default of 1 enables mode-driven opening of the car UI.
        setSwitchState(this.cache.loadInt(1, 1));

        DataChannels.eventChannel.addListener(CommandPackets.repeatStartTask, 1);
        DataChannels.appIdChannel.addListener(this.modeTask, 1);
        EqChannels.timerT.addListener(this.sourceTask, 1);
    }

    @Override
    public void onRelease() {
        this.cache.release();

        DataChannels.eventChannel.removeListener(CommandPackets.repeatStartTask);
        DataChannels.appIdChannel.removeListener(this.modeTask);
        EqChannels.timerT.removeListener(this.sourceTask);
        CanbusKeys.cancelTask(CommandPackets.repeatTask);
    }

    public byte presetByte = 5;
    public int lastMode = 0;
    public Runnable modeTask = new Runnable() {
        @Override
        public void run() {
            // Acts only when the app id changes. Leaving app 13 sends the frame with 0 in the
            // fourth value, and entering it sends 1. lastMode is updated either way, so repeated
            // notifications with the same id send nothing.
            if (DataState.currentAppId != ClimateControl.this.lastMode) {
                if (ClimateControl.this.lastMode == 13) {
                    CanSender.sendMcuData(227, 202, 8, 0, 0, 0, 0, 0, 0, 0, 0);
                }
                if (DataState.currentAppId == 13) {
                    CanSender.sendMcuData(227, 202, 8, 1, 0, 0, 0, 0, 0, 0, 0);
                }
                ClimateControl.this.lastMode = DataState.currentAppId;
            }
        }
    };
    public int lastSource = 0;
    public Runnable sourceTask = new Runnable() {
        @Override
        public void run() {
            if (ClimateControl.this.lastSource != EqState.queueLength) {
                // lastSource is updated even when app 13 is not current, so a change made
                // elsewhere is not sent later on entering that app.
                ClimateControl.this.lastSource = EqState.queueLength;
                if (DataState.currentAppId == 13) {
                    CanSender.sendMcuData(227, 202, 8, 1, EqState.queueLength, 0, 0, 0, 0, 0, 0);
                }
            }
        }
    };

    @Override
    public void sendValues(int code, int[] intValues, float[] floatValues, String[] strValues) {
        switch (code) {
            case 0:
                CanSender.sendMcuData(227, 202, 8, 1, 0, 0, 0, 0, 0, 0, 0);
                break;
            case 1:
                // intValues must hold at least one element; setSwitchState clamps the value to 0
                // or 1.
                setSwitchState(intValues[0]);
                break;
        }
    }

    @Override
    public void parseFrame(byte[] data, int i, int len) {
        byte param1Byte;
        switch (data[i]) {
            case 22:
                int[] values = new int[1];
                // Little-endian unsigned 16-bit from bytes 4 (low) and 5 (high). The 65280 mask
                // drops sign extension of the shifted byte. Example: 0x34 and 0x12 give 0x1234,
                // which is 4660.
                values[0] = (data[i + 4] & 255 | (data[i + 5] << 8 & 65280)) & 65535;
                CanbusFactory.sendParam(1032, values);
                return;
            case 32:
                byte param1Byte0 = data[i + 2];
                byte param1Byte1 = data[i + 3];
                this.rawCode = param1Byte0 & 255;
                int index = 0;
                while (true) {
                    if (index < this.codeTable.length) {
                        int base = this.rawCode;
                        // Row 0 maps code 0 to -1, so a type 1 frame with code 0 sends -1. It
                        // leaves matchIndex unchanged, because the match is on a zero code.
                        if (base != this.codeTable[index][0]) {
                            index++;
                        } else {
                            if (base != 0) {
                                this.matchIndex = index;
                            }
                            break;
                        }
                    } else {
                        break;
                    }
                }
                int type = param1Byte1 & 255;

                if (type == 1) {
                    if (index < this.codeTable.length) {
                        CanbusKeys.sendKey(this.codeTable[index][1], 0);
                    }
                    return;
                }
                if (type == 0) {
                    if (this.matchIndex < this.codeTable.length && this.matchIndex != 255) {
                        CanbusKeys.sendKey(this.codeTable[this.matchIndex][1], 1);
                    }
                    this.matchIndex = 255;
                }
                return;
            case 33: {
                param1Byte = data[i + 2];
                CanbusFactory.sendParam(10, (param1Byte >> 7) & 1);
                CanbusFactory.sendParam(11, (param1Byte >> 6) & 1);
                CanbusFactory.sendParam(12, (param1Byte >> 5) & 1);
                // Bit 4 of byte 2 is not published, so parameters 10 to 16 take bits 7, 6, 5, 3,
                // 2, 1 and 0.
                CanbusFactory.sendParam(13, (param1Byte >> 3) & 1);
                CanbusFactory.sendParam(14, (param1Byte >> 2) & 1);
                CanbusFactory.sendParam(15, (param1Byte >> 1) & 1);
                CanbusFactory.sendParam(16, param1Byte & 1);
                param1Byte = data[i + 3];
                CanbusFactory.sendParam(18, (param1Byte >> 7) & 1);
                CanbusFactory.sendParam(19, (param1Byte >> 6) & 1);
                CanbusFactory.sendParam(20, (param1Byte >> 5) & 1);
                param1Byte = (byte) (param1Byte & 15);
                // The low nibble ranges 0..15 and is capped at 7, so 12 is published as 7.
                if (param1Byte > 7) {
                    param1Byte = 7;
                }
                CanbusFactory.sendParam(21, param1Byte);
                byte left = data[i + 4], right = data[i + 5];
                // When the persist property is true, bytes 4 and 5 trade places before the left
                // and right values are decoded.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    left = data[i + 5];
                    right = data[i + 4];
                }
                // 0 maps to -2, 31 maps to -3, and 1..29 map to 5x+175 (1 gives 180, 29 gives
                // 320). Any other value gives -1, including 30 and raw bytes of 128 or more,
                // because the byte is signed.
                switch (left) {
                    case 0:
                        CanbusFactory.sendParam(27, -2);
                        break;
                    case 31:
                        CanbusFactory.sendParam(27, -3);
                        break;
                    default:
                        if (left >= 1 && left <= 29) {
                            CanbusFactory.sendParam(27, left * 5 + 175);
                            break;
                        } else {
                            CanbusFactory.sendParam(27, -1);
                            break;
                        }
                }

                switch (right) {
                    case 0:
                        CanbusFactory.sendParam(28, -2);
                        break;
                    case 31:
                        CanbusFactory.sendParam(28, -3);
                        break;
                    default:
                        if (right >= 1 && right <= 29) {
                            CanbusFactory.sendParam(28, right * 5 + 175);
                        } else {
                            CanbusFactory.sendParam(28, -1);
                        }
                        break;
                }
                CanbusFactory.sendParam(33, (data[i + 6] >> 0) & 1);
                break;
            }
            case 34: {
                MainControl.setFirstLevel(mapTempLevel(data[i + 2] & 0xFF));
                MainControl.setSecondLevel(mapTempLevel(data[i + 3] & 0xFF));
                // Each of the four bytes goes through mapTempLevel, so an unknown raw value yields
                // 15, the same as raw 0.
                MainControl.setThirdLevel(mapTempLevel(data[i + 4] & 0xFF));
                MainControl.setFourthLevel(mapTempLevel(data[i + 5] & 0xFF));
                break;
            }
            case 36:
                param1Byte = data[i + 2];
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (param1Byte >> 6) & 1);
                    CanbusFactory.sendParam(2, (param1Byte >> 7) & 1);
                } else {
                    CanbusFactory.sendParam(1, (param1Byte >> 7) & 1);
                    CanbusFactory.sendParam(2, (param1Byte >> 6) & 1);
                }
                CanbusFactory.sendParam(3, (param1Byte >> 4) & 1);
                CanbusFactory.sendParam(4, (param1Byte >> 5) & 1);
                CanbusFactory.sendParam(5, (param1Byte >> 3) & 1);
                CanbusFactory.sendParam(0, (param1Byte >> 2) & 1);
                param1Byte = (byte) ((data[i + 3] >> 0) & 1);
                // The light bit is acted on only when it changes. lightState is updated even when
                // accState is nonzero, so a change made then triggers nothing later.
                if (lightState != param1Byte) {
                    lightState = param1Byte;
                    if (DataState.accState == 0) {
                        // Starts tickTask only if no run is in progress (count 0). It sets the
                        // count to 1 so that a repeated 1 cannot start it twice.
                        if (this.tickCount == 0 && lightState == 1) {
                            CanbusKeys.startRepeating(this.tickTask);

                            this.tickCount = (byte) (this.tickCount + 1);
                        } else if (lightState == 0) {
                            this.tickCount =
                                    (byte) 0;
                            CanbusKeys.stopRepeating(this.tickTask);
                            if (
                                    AppLauncher.isTopPackage(AppConfig.carUiPackage)) {
                                AppLauncher.toggleCarUi();
                            }
                        }
                    }

                }
                // Bits 7 and 6 of byte 4 give a mode 0..3. Sign extension of the byte does not
                // affect the masked result.
                param1Byte = (byte) (((data[i + 4]) >> 6) & 3);
                if (rawMode != param1Byte) {
                    rawMode = param1Byte;
                    if (switchState == 1) {
                        // Mode 2 opens the car UI only if it is not already in front. forceOff
                        // records that this code opened it, so that only such a UI is closed when
                        // the mode later leaves 2.
                        if (rawMode == 2) {
                            if (!AppLauncher.isTopPackage(AppConfig.carUiPackage)) {
                                this.forceOff = true;
                                CanbusFactory.openCarUi();
                                CanSender.sendMcuData(227, 202, 8, 1, 0, 0, 0, 0, 0, 0, 0);
                            } else {
                                this.forceOff = false;
                            }
                        } else if (this.forceOff && AppLauncher.isTopPackage(AppConfig.carUiPackage)) {
                            CanbusFactory.closeCarUi();
                        }
                    }
                }
                return;
            case 38:
                byte param1Byte3 = data[i + 2];
                byte param1Byte2 = data[i + 3];
                CanbusFactory.sendSteerAngleSigned16(param1Byte3, param1Byte2, true, 4800);
                break;
        }
    }

    public final void setSwitchState(int state) {
        // Clamps to 0 or 1: 5 becomes 1 and -3 becomes 0. The value is published as parameter 98
        // on every call, but it is written to the cache only when it differs from the stored
        // value, read with a default of 0.
        if (state < 0) {
            state = 0;
        } else if (state > 1) {
            state = 1;
        }
        switchState = state;
        CanbusFactory.sendParam(98, switchState);
        if (this.cache.loadInt(1, 0) != switchState) {
            this.cache.setCachedInt(1, switchState);
        }
    }

    /**
     * Raw 1 to 4 map to 0, 3, 6 and 9, and raw 0 or any other value maps to 15.
     */
    public final int mapTempLevel(int raw) {
        switch (raw) {
            case 0:
                return 15;
            case 1:
                return 0;
            case 2:
                return 3;
            case 3:
                return 6;
            case 4:
                return 9;
        }
        return 15;
    }

    @Override
    public void registerCallbackWithMask(Request request, int mask1, int mask2) {
        // mask1 indexes slotValues directly, so values 0..98 require slotValues to have at least
        // 99 entries. Other values get no reply.
        if (mask1 >= 0 && mask1 < 99) {
            ModuleCallbackList.sendInts(request, mask1, CanBusState.slotValues[mask1]);
        }
    }

    @Override
    public ModuleData queryState(int param, int[] sessionId, float[] objectId, String[] extras) {
        return null;
    }

}
