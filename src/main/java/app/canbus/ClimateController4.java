/*
 * Turns incoming bus frames, dispatched on their first byte, into parameter updates, key press and
 * release events, and air-control level values. It also sends outgoing commands, either from
 * sendValues or when a level is set. Frame 50 stores unitType and rawValue before calling
 * convertTemp, which depends on both. Frame 18 remembers the last matched table row in tableIndex,
 * so that a later frame with a zero code can release that same key. The level stays in prefs slot
 * 1, is restored in onInit and is rewritten only when it changes.
 */
package app.canbus;

import android.os.SystemProperties;

public class ClimateController4 extends BaseModule {
    /**
     * Static, so every instance shares it; only setTemp assigns it.
     */
    public static int currentTemp;
    public ServiceHub.TraceLog prefs;
    /**
     * Row of the last nonzero code matched in frame 18; the release path reads it to pick which
     * key to let go.
     */
    public int tableIndex;
    public final int unitMode;
    public int lastValue;
    /**
     * Each row maps an incoming code (column 0) to the key code sent (column 1); the search takes
     * the first row that matches.
     */
    public int[][] levelTable;
    /**
     * Set together with rawValue from frame 50 and read by convertTemp to choose how a level is
     * scaled.
     */
    public int unitType;
    public int rawValue;

    public ClimateController4() {
        this.prefs = new ServiceHub.TraceLog(getClass().getSimpleName(), 32);
        this.unitMode = 1;
        this.lastValue = 0;
        this.levelTable = new int[][]{new int[]{17, 2}, new int[]{18, 4}, new int[]{19, 3}, new int[]{20, 7}, new int[]{21, 8}, new int[]{22, 12}, new int[]{23, 29}, new int[]{24, 6}, new int[]{48, 18}, new int[]{49, 26}, new int[]{50, 13}, new int[]{129, 25}, new int[]{130, 11}, new int[]{131, 5}, new int[]{132, 2}, new int[]{133, 21}, new int[]{134, 3}, new int[]{135, 4}, new int[]{136, 55}, new int[]{137, 12}, new int[]{138, 1}, new int[]{139, 38}, new int[]{140, 6}, new int[]{141, 76}, new int[]{142, 13}, new int[]{161, 40}, new int[]{162, 41}, new int[]{163, 42}, new int[]{164, 43}, new int[]{165, 44}, new int[]{166, 45}, new int[]{167, 39}, new int[]{168, 64}, new int[]{169, 18}, new int[]{170, 13}};
        this.unitType = 0;
        this.rawValue = 0;
    }

    @Override
    public void onInit() {
        this.prefs.load();
        // Restores the stored level, defaulting to 0. Because setTemp also sends the command, init
        // resends that value on the bus.
        setTemp(this.prefs.getInt(1, 0));
        ModuleConfig config = this.settings;
        config.data = null;
        config.offset = 0;
        config.step = 1;
        config.base = 0;
        config.mode = 0;
    }

    @Override
    public void sendValues(int code, int[] param, float[] floatArgs, String[] strArgs) {
        switch (code) {
            case 1003:
                MessageSender.CommandSender.sendCommand(227, -126, 1, 1);
                return;
            case 1005:
                if (param != null && param.length > 0) {
                    // The incoming value is zero-based, so it is shifted up and clamped to 1..5.
                    // For example, 0 gives 1, 3 gives 4 and 9 gives 5.
                    int level = param[0] + 1;
                    if (level < 1) {
                        level = 1;
                    } else if (level > 5) {
                        level = 5;
                    }
                    setTemp(level);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void parseFrame(byte[] param, int offset, int length) {
        final byte cmd = param[offset];
        switch (cmd) {
            case 16:
                CanbusFactory.sendParam(56, param[offset + 2] & 255);
                byte flagByte = param[offset + 3];
                // The bit is inverted: a set bit 7 sends 0 and a clear bit sends 1.
                CanbusFactory.sendParam(12, (flagByte & 128) != 0 ? 0 : 1);
                CanbusFactory.sendParam(65, (flagByte >> 6) & 1);
                CanbusFactory.sendParam(16, (flagByte >> 5) & 1);
                CanbusFactory.sendParam(20, (flagByte >> 4) & 1);
                CanbusFactory.sendParam(18, (flagByte >> 3) & 1);
                CanbusFactory.sendParam(11, (flagByte >> 0) & 1);
                // Only the low nibble is used, and values 8 through 15 are reported as 7.
                int level = param[offset + 4] & 15;
                boolean inRange = level <= 7;
                CanbusFactory.sendParam(21, inRange ? level : 7);
                // The property swaps which byte feeds parameter 27 and which feeds 28
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    int value27 = param[offset + 6] & 255;
                    // Raw bytes 1 and 57 are replaced by the markers -2 and -3; any other byte is
                    // passed through unchanged.
                    if (value27 == 1) {
                        CanbusFactory.sendParam(27, -2);
                    } else if (value27 != 57) {
                        CanbusFactory.sendParam(27, param[offset + 6] & 255);
                    } else {
                        CanbusFactory.sendParam(27, -3);
                    }
                    int value28 = param[offset + 5] & 255;
                    if (value28 == 1) {
                        CanbusFactory.sendParam(28, -2);
                        return;
                    } else if (value28 != 57) {
                        CanbusFactory.sendParam(28, param[offset + 5] & 255);
                        return;
                    } else {
                        CanbusFactory.sendParam(28, -3);
                        return;
                    }
                }
                // In the default order, byte 5 feeds parameter 27 and byte 6 feeds parameter 28.
                int normal27 = param[offset + 5] & 255;
                if (normal27 == 1) {
                    CanbusFactory.sendParam(27, -2);
                } else if (normal27 != 57) {
                    CanbusFactory.sendParam(27, param[offset + 5] & 255);
                } else {
                    CanbusFactory.sendParam(27, -3);
                }
                int normal28 = param[offset + 6] & 255;
                if (normal28 == 1) {
                    CanbusFactory.sendParam(28, -2);
                    return;
                } else if (normal28 != 57) {
                    CanbusFactory.sendParam(28, param[offset + 6] & 255);
                    return;
                } else {
                    CanbusFactory.sendParam(28, -3);
                    return;
                }
            case 18:
                if (CanBusState.isEnabled()) {
                    this.lastValue = param[offset + 2] & 255;
                    int j = 0;
                    while (true) {
                        if (j >= this.levelTable.length) {
                            break;
                        }
                        if (this.lastValue != this.levelTable[j][0]) {
                            j++;
                        } else {
                            if (this.lastValue != 0) {
                                this.tableIndex = j;
                            }
                            break;
                        }
                    }
                    // A zero code releases the key from the remembered row, and a matched nonzero
                    // code presses its own row's key. An unmatched nonzero code sends nothing and
                    // leaves tableIndex unchanged.
                    if (param[offset + 2] == 0) {
                        if (j <= this.levelTable.length) {
                            BusSender.sendKeyEvent(this.levelTable[this.tableIndex][1], 1);
                            return;
                        }
                        return;
                    } else if (j < this.levelTable.length) {
                        BusSender.sendKeyEvent(this.levelTable[j][1], 0);
                        return;
                    } else {
                        return;
                    }
                }
                return;
            case 40:
                // Shifts to zero-based and clamps to 0..4. For example, byte 1 gives 0, byte 0
                // gives 0 and byte 9 gives 4.
                int level2 = (param[offset + 2] & 255) - 1;
                if (level2 < 0) {
                    level2 = 0;
                } else if (level2 > 4) {
                    level2 = 4;
                }
                CanbusFactory.sendParam(1013, level2);
                return;
            case 50:
                if (CanBusState.isEnabled()) {
                    this.unitType = param[offset + 2] & 255;
                    this.rawValue = param[offset + 3] & 255;
                    // unitType and rawValue are assigned just above so that these four conversions
                    // use the values from this same frame.
                    AppContext.AirControl.setFirstLevel(convertTemp(param[offset + 4] & 255));
                    AppContext.AirControl.setSecondLevel(convertTemp(param[offset + 5] & 255));
                    AppContext.AirControl.setThirdLevel(convertTemp(param[offset + 6] & 255));
                    AppContext.AirControl.setFourthLevel(convertTemp(param[offset + 7] & 255));
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void onRelease() {
        this.prefs.close();
    }

    /**
     * When unitType is 1, codes 0 and 10 give 10 and anything else gives temp - 1, so 5 gives 4.
     * Unit types other than 0 and 1 give 0.
     */
    public final int convertTemp(int temp) {
        if (this.unitType == 1) {
            if (temp == 0 || temp == 10) {
                return 10;
            }
            return temp - 1;
        }
        if (this.unitType != 0) {
            return 0;
        }
        // Scale the raw value against the reported range
        int i = this.rawValue;
        // Integer division applies here. With rawValue 5 the factor is 10 / 5 = 2, so temp 3 gives
        // 6. With rawValue 3 the factor is 3, so temp 3 gives 9.
        if (i <= 10 && i > 0) {
            return (10 / i) * temp;
        }
        // With rawValue 50 the divisor is 5, so temp 20 gives 4. Values 11 to 19 give a divisor of
        // 1, and rawValue 0 falls through to return 0.
        int divisor = i / 10;
        if (divisor != 0) {
            return temp / divisor;
        }
        return 0;
    }

    public final void setTemp(int level) {
        currentTemp = level;
        MessageSender.CommandSender.sendCommand(227, -57, 1, (byte) level);
        // Writes to prefs only when the stored value differs, so repeated calls with the same
        // level skip the write. The command is still sent each time.
        if (this.prefs.getInt(1, 0) != currentTemp) {
            this.prefs.putInt(1, currentTemp);
        }
    }

    @Override
    public void registerCallbackWithMask(CanbusLib.BusBuffer buf, int command, int maskCode) {
        // Limits the index to 0..97 before reading slotValues; other commands write nothing.
        if (command >= 0 && command < 98) {
            ServiceHub.CanProtocol.writeValue(buf, command, CanBusState.slotValues[command]);
        }
    }

    @Override
    public CanbusLib.CanResult queryState(int key, int[] intCommand, float[] floatCommand, String[] strCommand) {
        return null;
    }
}
