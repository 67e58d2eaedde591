/*
 * Decodes CAN bus frames by their second byte into local key events, parameter updates, a steering
 * angle, a display name and eight per-zone air levels, and keeps a level from 1 to 5 in a
 * preference cache. onInit registers the cache, sends a start command, fills the module settings,
 * restores the saved level and schedules resetTask. onRelease releases the cache and cancels that
 * task. Frames 17 and 33 share codeMap: each remembers the matched row on a nonzero state byte and
 * sends that row's local key on a zero state byte. Frame 34 turns knob changes into repeated key
 * steps against the lastValueA and lastValueB baselines.
 */
package app.canbus;

import app.util.AudioControl;

public class CanbusLevelController extends BaseModule {
    /**
     * Last knob position from frame 34 sub-type 1; the difference to a new value sets how many
     * key-7 or key-8 steps are sent.
     */
    public int lastValueA;
    public int lastValueB;
    /**
     * Row of codeMap remembered by frame 17; 255 means no row, and it is also rejected by the
     * length check because codeMap is far shorter than 255.
     */
    public int pendingIndex;
    /**
     * Row of codeMap remembered by frame 33, with the same 255 rule as pendingIndex.
     */
    public int selectedIndex;
    public int statusCode;
    public AudioControl.PrefIntStringCache store;
    /**
     * Frame-33 key code with bit 7 forced on, so a byte of 1 becomes 129 and matches the upper
     * rows of codeMap.
     */
    public int valueBits;
    /**
     * Static, so every instance shares the most recently applied level.
     */
    public static int currentLevel;

    /**
     * Zeroes both knob baselines so the next frame-34 value is measured from 0.
     */
    public Runnable resetTask;
    /** Pairs of {bus key code, local key code}; -1 means no local key. */
    public int[][] codeMap;
    public final int mode;

    public CanbusLevelController() {
        super();
        // Preference cache named after the class's simple name; slot 1 holds the saved level.
        this.store = new AudioControl.PrefIntStringCache(getClass().getSimpleName(), 32);
        this.mode = 1;
        this.pendingIndex = 255;
        this.selectedIndex = 255;
        this.codeMap = new int[][]{
                {1, 7}, {2, 8}, {3, 12}, {4, -1},
                {5, 18}, {6, 26}, {7, -1}, {8, 3},
                {9, 4}, {10, 2}, {129, 25}, {130, 28},
                {131, 27}, {132, 21}, {137, 12}, {138, 40},
                {139, 41}, {140, 42}, {141, 43}, {142, 44}, {143, 45},
                {149, 39}, {150, 38}, {182, 1}, {184, 2}, {185, 64},
                {145, 11},
                {165, 1}, {173, 5}
        };
        this.lastValueA = 0;
        this.lastValueB = 0;
        this.resetTask = new Runnable() {
            @Override
            public void run() {
                CanbusLevelController.this.lastValueA = 0;
                CanbusLevelController.this.lastValueB = 0;
            }
        };
    }

    /** Converts a raw bus value to a level; 255 maps to 10. */
    public static int scale(int v) {
        // Example: 75 gives (75-25)/10 = 5, and 20 gives -5/10 = 0 because Java division truncates
        // toward zero. 255 gives 10 instead of the 23 the formula would yield.
        return v != 255 ? (v - 25) / 10 : 10;
    }

    @Override
    public void onInit() {
        this.store.register();
        MessageSender.CommandSender.sendCommand(227, 2, 36, 3, 0);
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.mode = 1;
        this.settings.option = 0;
        this.settings.flag = 0;
        this.settings.extra = 0;
        // Restores slot 1 with a default of 0; setLevel does not clamp, so on first run 0 is sent
        // and stored unchanged.
        setLevel(this.store.loadInt(1, 0));
        AppContext.EventBus.scheduler.schedule(this.resetTask, 1);
    }

    @Override
    public void sendValues(int i, int[] iArr2, float[] fArr, String[] strArr) {
        // Only command 1005 with at least one value is handled; every other call does nothing.
        if (i == 1005 && iArr2 != null && iArr2.length > 0) {
            // Input is zero-based and is clamped to 1..5. Examples: 0 gives 1, 7 gives 8 and then
            // 5, and -3 gives -2 and then 1.
            int requested = iArr2[0] + 1;
            if (requested < 1) {
                requested = 1;
            }
            setLevel(requested > 5 ? 5 : requested);
        }
    }

    @Override
    public void parseFrame(byte[] data, int off, int len) {
        // The switch reads a signed byte, so -24 and -16 match the bytes 0xE8 and 0xF0.
        switch (data[off + 1]) {
            case -24: {
                // clamp to the range 0..4
                int param = (data[off + 3] & 0xFF) - 1;
                int clamped = 4;
                if (param < 0) {
                    clamped = 0;
                } else if (param <= 4) {
                    clamped = param;
                }
                CanbusFactory.sendParam(1013, clamped);
                if (CanBusState.isEnabled() && CanBusState.lastSource == 131376) {
                    // Byte 2 of 1 sets the flag to 1 and 0 sets it to 0; any other value leaves it
                    // untouched.
                    if ((data[off + 2] & 0xFF) == 1) {
                        CanbusFactory.setArmBackCar(1);
                        break;
                    } else if ((data[off + 2] & 0xFF) == 0) {
                        CanbusFactory.setArmBackCar(0);
                    }
                }
                break;
            }
            case -16:
                // Bytes from off+2 for len-2 bytes, decoded with the platform default charset.
                CanbusFactory.setDisplayName(new String(data, off + 2, len - 2));
                break;
            case 17:
                if (CanBusState.isEnabled()) {
                    this.statusCode = data[off + 4] & 0xFF;
                    int i = 0;
                    while (true) {
                        // Linear search over unique bus codes; when nothing matches, i ends at
                        // codeMap.length, and the check below then skips the send.
                        if (i >= this.codeMap.length) {
                            break;
                        } else if (this.statusCode != this.codeMap[i][0]) {
                            i++;
                        } else {
                            if (this.statusCode != 0) {
                                this.pendingIndex = i;
                            }
                            break;
                        }
                    }
                    // A nonzero state byte sends the matched row's key with 0. A zero state sends
                    // the key of the row remembered earlier with 1 and clears it, even if this
                    // frame's own code differs.
                    if ((data[off + 5] & 0xFF) != 0) {
                        if (i < this.codeMap.length) {
                            CanCommands.BusSender.sendKey(this.codeMap[i][1], 0);
                        }
                    } else {
                        if (this.pendingIndex < this.codeMap.length && this.pendingIndex != 255) {
                            CanCommands.BusSender.sendKey(this.codeMap[this.pendingIndex][1], 1);
                        }
                        this.pendingIndex = 255;
                    }
                    // Runs for every frame 17 while enabled, whatever the key state; bytes 9 and 8
                    // are passed as the two halves of a signed 16-bit value.
                    CanbusFactory.sendSteerAngleSigned16(data[off + 9], data[off + 8], true, 5500);
                    return;
                }
                return;
            case 18:
                // Handled even when the bus is not enabled. Bits 7 and 6 go to params 1 and 2 and
                // are swapped when reverseFlag is nonzero; bits 5 to 2 go to params 3, 4, 5 and 0.
                // Example: 0xC0 sets params 1 and 2 to 1 and the rest to 0.
                int flag = data[off + 4] & 0xFF;
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (flag >> 7) & 1);
                    CanbusFactory.sendParam(2, (flag >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(1, (flag >> 6) & 1);
                    CanbusFactory.sendParam(2, (flag >> 7) & 1);
                }
                CanbusFactory.sendParam(3, (flag >> 5) & 1);
                CanbusFactory.sendParam(4, (flag >> 4) & 1);
                CanbusFactory.sendParam(5, (flag >> 3) & 1);
                CanbusFactory.sendParam(0, (flag >> 2) & 1);
                return;
            case 33:
                if (CanBusState.isEnabled()) {
                    int flags = data[off + 3] & 0xFF;
                    this.valueBits = (data[off + 2] & 0xFF) | 0x80;
                    int i2 = 0;
                    while (true) {
                        if (i2 >= this.codeMap.length) {
                            break;
                        } else if (this.valueBits != this.codeMap[i2][0]) {
                            i2++;
                        } else {
                            if (this.valueBits != 0) {
                                this.selectedIndex = i2;
                            }
                            break;
                        }
                    }
                    // Same press and release scheme as frame 17, but with no steering update.
                    if (flags != 0) {
                        if (i2 < this.codeMap.length) {
                            CanCommands.BusSender.sendKey(this.codeMap[i2][1], 0);
                            return;
                        }
                        return;
                    }
                    if (this.selectedIndex < this.codeMap.length && this.selectedIndex != 255) {
                        CanCommands.BusSender.sendKey(this.codeMap[this.selectedIndex][1], 1);
                    }
                    this.selectedIndex = 255;
                    return;
                }
                return;
            case 34:
                if (CanBusState.isEnabled()) {
                    int which = data[off + 2] & 0xFF;
                    // Not masked, so a byte of 0xFF reads as -1 and compares as a signed value
                    // against the baseline.
                    int val = data[off + 3];
                    switch (which) {
                        case 1:
                            // Example: baseline 2 and value 5 send three key-7 steps with 0, then
                            // one key 7 with 1, and store 5 as the new baseline. A lower value
                            // does the same with key 8, and an equal value returns at once.
                            if (val != this.lastValueA) {
                                if (val > this.lastValueA) {
                                    for (int i4 = 0; i4 < val - this.lastValueA; i4++) {
                                        CanCommands.BusSender.sendKey(7, 0);
                                    }
                                    CanCommands.BusSender.sendKey(7, 1);
                                } else if (val < this.lastValueA) {
                                    for (int i5 = 0; i5 < this.lastValueA - val; i5++) {
                                        CanCommands.BusSender.sendKey(8, 0);
                                    }
                                    CanCommands.BusSender.sendKey(8, 1);
                                }
                                this.lastValueA = val;
                                break;
                            } else {
                                return;
                            }
                        case 2:
                            // Same stepping for sub-type 2, with key 31 for up and key 30 for
                            // down; other sub-types do nothing.
                            if (val != this.lastValueB) {
                                if (val > this.lastValueB) {
                                    for (int i6 = 0; i6 < val - this.lastValueB; i6++) {
                                        CanCommands.BusSender.sendKey(31, 0);
                                    }
                                    CanCommands.BusSender.sendKey(31, 1);
                                } else if (val < this.lastValueB) {
                                    for (int i7 = 0; i7 < this.lastValueB - val; i7++) {
                                        CanCommands.BusSender.sendKey(30, 0);
                                    }
                                    CanCommands.BusSender.sendKey(30, 1);
                                }
                                this.lastValueB = val;
                                break;
                            } else {
                                return;
                            }
                    }
                    return;
                }
                return;
            case 65:
                if (CanBusState.isEnabled()) {
                    // Bytes 2 to 9 set the four front zones from left to right, then the four rear
                    // zones.
                    AppContext.AirControl.setFrontLeftLevel(scale(data[off + 2] & 0xFF));
                    AppContext.AirControl.setFrontLeftMidLevel(scale(data[off + 3] & 0xFF));
                    AppContext.AirControl.setFrontRightMidLevel(scale(data[off + 4] & 0xFF));
                    AppContext.AirControl.setFrontRightLevel(scale(data[off + 5] & 0xFF));
                    AppContext.AirControl.setRearLeftLevel(scale(data[off + 6] & 0xFF));
                    AppContext.AirControl.setRearLeftMidLevel(scale(data[off + 7] & 0xFF));
                    AppContext.AirControl.setRearRightMidLevel(scale(data[off + 8] & 0xFF));
                    AppContext.AirControl.setRearRightLevel(scale(data[off + 9] & 0xFF));
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void onRelease() {
        // Undoes onInit: releases the cache and cancels resetTask in case it has not run yet.
        this.store.release();
        AppContext.EventBus.scheduler.cancel(this.resetTask);
    }

    public final void setLevel(int level) {
        currentLevel = level;
        // The byte cast sends only the low 8 bits of the level.
        MessageSender.CommandSender.sendCommand(227, 2, -14, 7, (byte) level);
        // Writes to the cache only when the stored value differs, so reapplying the same level
        // causes no write.
        if (this.store.loadInt(1, 0) != currentLevel) {
            this.store.setCachedInt(1, currentLevel);
        }
    }

    @Override
    public void registerCallbackWithMask(CanbusLib.BusBuffer bus, int idx, int defaultVal) {
        // Forwards the current slot value only for indices 0 to 98; any other index is ignored.
        if (idx >= 0 && idx < 99) {
            ServiceHub.CanProtocol.dispatch(bus, idx, CanBusState.slotValues[idx]);
        }
    }

    @Override
    public CanbusLib.QueryResult queryValues(int i, int[] iArr, float[] fArr, String[] strArr) {
        // Returns null for every query.
        return null;
    }
}
