/*
 * Parses canbus frames in parseFrame and passes their fields on as CanbusFactory params, radar
 * calls, steering calls and key events. In the other direction, it sends level and slider values
 * to the MCU. Volume, fade and balance from DataSound are turned into codes through levelTable and
 * sliderTable and stored in static fields. The codes then go to dispatchToSender, which finds the
 * DelayedSender for MCU channel 1, 2 or 8 that init created; each sender merges the updates made
 * within its delay into one writeMcu. onInit sets level and slider support from lockState, and
 * when lockState is 2 it creates the senders and, if the bus is enabled, hooks resetTask and
 * refreshTask to ACC and volume-source events; onRelease removes these hooks. Key frames are
 * looked up in commandMap, and a press must come before its release because the release sends the
 * row saved at press time.
 */
package module.canbus;

import module.sound.EventSound;

import module.sound.DataSound;

import android.os.SystemProperties;

import app.canbus.BaseModule;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;
import app.canbus2.CanbusKeys;
import app.canbus2.CommandPackets;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import util.JumpPage;
import util.ToolkitMath;
import util.HandlerNotRemove;
import util.ModuleCallbackList;
import util.ConcurrentSparseArray;
import dev.ToolkitDev;

/**
 * Canbus module that parses incoming frames and forwards level and
 * slider values to the MCU.
 */

public class CanbusDataHandler extends BaseModule {
    /** Level code table indexed by the clamped channel count. */
    public static final int[] levelTable = {
        0, 1, 3, 7, 10, 13, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26,
        27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45
    };

    /** Maps left/right slider values to the 17-step quantized range. */
    public static final int[] sliderTable = {
        0, 1, 3, 4, 5, 7, 8, 9, 11, 13, 14, 15, 16, 17, 18, 20, 22
    };
    /**
     * Static map from MCU channel code to its DelayedSender. init fills it, and dispatchToSender
     * drops values for codes with no entry, so nothing is sent while the map is empty.
     */
    public static final ConcurrentSparseArray<DelayedSender> pendingSenders = new ConcurrentSparseArray<>();
    /**
     * Slider codes from sliderTable, set by setRearLevel from fade and balance. periodicTask
     * compares them with seatLevelLeft and seatLevelRight and resends the ones that differ.
     */
    public static int channelOneValue;
    public static int channelTwoValue;
    /**
     * Level code from levelTable. setTempValue and periodicTask set it, and periodicTask resets it
     * to levelTable[0] when ACC or MCU is off or sMuteSrc is 1.
     */
    public static int selectedValue;
    /**
     * Set from frame 0x17: the left and right values come from bytes type+2 and type+3, clamped to
     * 0..22, and modeIndex comes from type+9, clamped to 0..45.
     */
    public static int seatLevelLeft;
    public static int seatLevelRight;
    public static int modeIndex;

    /** Pairs of received key command and the key code sent on for it. */
    public int[][] commandMap = {
        {1, 7}, {2, 8}, {3, 4}, {4, 3}, {7, 2}, {8, 13}, {9, 18}, {10, 26}, {33, 0}, {34, 5}, {35, 6}, {36, 1},
        {37, 7}, {38, 8}, {39, 24}, {40, 54}, {41, 30}, {42, 31}, {43, 7}, {44, 7}, {45, 30}, {46, 31}, {47, 5}, {48, 18}, {49, 54}, {50, 2}, {51, 16}
    };
    /**
     * Queued through addToQueueH in onInit. It writes MCU command 144 channel 41 when sHostBackcar
     * is 1, the fourcamera2 package is on top, or the persist property is true.
     */
    public Runnable cameraCheckTask = new Runnable() {
        @Override
        public void run() {
            if (DataMain.sHostBackcar == 1 || JumpPage.isAppTop("com.valdetra.fourcamera2") || SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false)) {
                ToolkitDev.writeMcu(227, 144, 2, 41, 0);
            }
        }
    };
    /**
     * A value of -1 means idle. resetTask sets it to 0, each tickTask run adds one, runs that
     * reach 1..5 write channel 23, and the run that reaches 6 sets it back to -1.
     */
    public int countdown = -1;
    /**
     * In periodicTask, when cycleLimit is above 100, one run in every cycleLimit/100 is skipped.
     * For example, with 300 the count reaches 3 on every third run, goes back to 0, and that run
     * returns early. With the default of 100, no run is skipped.
     */
    public int cycleCount = 0;
    public int cycleLimit = 100;

    /** Last key command received from the canbus. */
    public int lastCommand = 0;
    /** Row of commandMap matched by the last pressed key, 255 once released. */
    public int matchedRow = 255;
    /**
     * Registered on NE_ACC_ON in onInit. It restarts the countdown and posts tickTask.
     */
    public Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            CanbusDataHandler.this.countdown = 0;
            CanbusKeys.postTask(CanbusDataHandler.this.tickTask);
        }
    };
    public Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            // The count only moves while it is active (0 or above), so an idle -1 stays as it is.
            if (CanbusDataHandler.this.countdown >= 0) {
                CanbusDataHandler.this.countdown++;
            }
            // Channel 9 is written on every run, 1 with ACC on and 0 with it off, whatever the
            // countdown is.
            if (DataMain.sAccOn == 1) {
                ToolkitDev.writeMcu(227, 132, 2, 9, 1);
                if (CanbusDataHandler.this.countdown >= 0) {
                    if (CanbusDataHandler.this.countdown <= 5) {
                        ToolkitDev.writeMcu(227, 144, 2, 23, 0);
                    }
                    if (CanbusDataHandler.this.countdown > 5) {
                        CanbusDataHandler.this.countdown = -1;
                    }
                }
            } else {
                ToolkitDev.writeMcu(227, 132, 2, 9, 0);
            }
        }
    };

    /**
     * Registered on NE_VOL_SRC, so each change of the volume source sends the level code again.
     */
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            CanbusDataHandler.this.sendCycleValue();
        }
    };
    /**
     * Recomputes selectedValue from the volume and resends any slider channel that differs from
     * what the vehicle last reported.
     */
    public Runnable periodicTask = new Runnable() {
        @Override
        public void run() {
            if (!CanBusState.isEnabled()) {
                return;
            }

            if (CanbusDataHandler.this.cycleLimit > 100) {
                CanbusDataHandler.this.cycleCount++;
                if (CanbusDataHandler.this.cycleCount == CanbusDataHandler.this.cycleLimit / 100) {
                    CanbusDataHandler.this.cycleCount = 0;
                    return;
                }
            }

            int accOn = DataMain.sAccOn;
            int mcuOn = DataMain.sMcuOn;
            int loopIndex = DataSound.sMuteSrc;
            // sVolSrc is clamped to 0..36, the last index of the 37-entry levelTable. For example,
            // a volume of 40 gives index 36 and code 45.
            if (accOn != 0 && mcuOn != 0 && loopIndex != 1) {
                CanbusDataHandler.selectedValue = CanbusDataHandler.levelTable[ToolkitMath.clamp(DataSound.sVolSrc, 0, 36)];
            } else {
                CanbusDataHandler.selectedValue = CanbusDataHandler.levelTable[0];
            }

            // A channel is sent only on a mismatch, so sending stops once frame 0x17 reports the
            // same value back.
            if (CanbusDataHandler.this.settings.sliderSupport == 1) {
                if (CanbusDataHandler.seatLevelLeft != CanbusDataHandler.channelOneValue) {
                    CanbusDataHandler.this.sendChannelOne();
                }
                if (CanbusDataHandler.seatLevelRight != CanbusDataHandler.channelTwoValue) {
                    CanbusDataHandler.this.sendChannelTwo();
                }
            }
        }
    };

    @Override
    public void initVolume() {
        if (CanBusState.lockState == 2) {
            DataSound.sVolDst = 7;
        }
        DataSound.sVolDst = 18;
    }

    /**
     * The argument is not used. Fade and balance are clamped to 0..16, matching the 17 entries of
     * sliderTable; for example, a fade of 20 clamps to 16 and gives code 22. Nothing is sent here:
     * sendChannelOne, sendChannelTwo or periodicTask do the sending.
     */
    @Override
    public void setRearLevel(int[] leftField) {
        if (CanBusState.isEnabled()) {
            if (this.settings.sliderSupport == 1) {
                channelOneValue = sliderTable[ToolkitMath.clamp(DataSound.sFadeSrc, 0, 16)];
                channelTwoValue = sliderTable[ToolkitMath.clamp(DataSound.sBalSrc, 0, 16)];
            }
        }
    }

    /**
     * The flags must be set before init and refreshState run, because setTempValue checks
     * levelSupport. init must run before any dispatch, or dispatchToSender finds no sender.
     */
    @Override
    public void onInit() {
        this.settings.packageNames = new String[] { "com.valdetra.canbus" };
        this.settings.startFlag = 1;
        this.settings.activeFlag = 1;
        this.settings.syncFlag = 0;
        this.settings.extraFlag = 0;
        this.settings.modeFlag = 0;

        CanbusFactory.addToQueueH(cameraCheckTask);

        // Any lockState other than 2 turns level and slider support off and creates no senders, so
        // the send methods do nothing.
        if (CanBusState.lockState != 2) {
            this.settings.levelSupport = 0;
            this.settings.sliderSupport = 0;
        } else {
            this.settings.levelSupport = 1;
            this.settings.sliderSupport = 0;

            init();
            refreshState();
            if (CanBusState.isEnabled()) {
                EventMain.NE_ACC_ON.addNotify(resetTask, 1);
                EventSound.NE_VOL_SRC.addNotify(refreshTask, 1);
            }
        }
    }

    /**
     * index picks MCU command 202, 198 or 132, and slots gives the channel and value. slots needs
     * one entry for index 0 and two for indexes 1 and 2; any other index does nothing.
     */
    @Override
    public void cmd(int index, int[] slots, float[] params, String[] strParams) {
        switch (index) {
            case 0:
                ToolkitDev.writeMcu(227, 202, 2, slots[0], 0);
                return;
            case 1:
                ToolkitDev.writeMcu(227, 198, 2, slots[0], slots[1]);
                return;
            case 2:
                ToolkitDev.writeMcu(227, 132, 2, slots[0], slots[1]);
                return;
            default:
                return;
        }
    }

    /**
     * data[type] is the command byte, and the payload starts at type+2. Each known command returns
     * after it is handled, and unknown ones are ignored. Bytes are masked with 0xff so they read
     * as 0..255 instead of negative numbers.
     */
    @Override
    public void parseFrame(byte[] data, int type, int param) {
        byte cmd = data[type];

        if (cmd == (byte)0xcb) {
            CanbusFactory.sendParam(98, data[type + 2] & 0xff);
            return;
        }
        if (cmd == (byte)0x17) {
            // The static fields change only when the bus is enabled, but params 125..137 are
            // always sent from bytes type+2 to type+14. The frame therefore needs at least type+15
            // bytes.
            if (CanBusState.isEnabled()) {
                byte d0 = data[type + 2];
                byte d1 = data[type + 3];
                byte d3 = data[type + 5];
                byte d4 = data[type + 6];
                byte d5 = data[type + 7];
                byte d7 = data[type + 9];

                seatLevelLeft = ToolkitMath.clamp(d0 & 0xff, 0, 22);
                seatLevelRight = ToolkitMath.clamp(d1 & 0xff, 0, 22);
                modeIndex = ToolkitMath.clamp(d7 & 0xff, 0, 45);
            }

            CanbusFactory.sendParam(125, data[type + 2] & 0xff);
            CanbusFactory.sendParam(126, data[type + 3] & 0xff);
            CanbusFactory.sendParam(127, data[type + 4] & 0xff);
            CanbusFactory.sendParam(128, data[type + 5] & 0xff);
            CanbusFactory.sendParam(129, data[type + 6] & 0xff);
            CanbusFactory.sendParam(130, data[type + 7] & 0xff);
            CanbusFactory.sendParam(131, data[type + 8] & 0xff);
            CanbusFactory.sendParam(132, data[type + 9] & 0xff);
            CanbusFactory.sendParam(133, data[type + 10] & 0xff);
            CanbusFactory.sendParam(134, data[type + 11] & 0xff);
            CanbusFactory.sendParam(135, data[type + 12] & 0xff);
            CanbusFactory.sendParam(136, data[type + 13] & 0xff);
            CanbusFactory.sendParam(137, data[type + 14] & 0xff);
            return;
        }
        if (cmd == (byte)0x29) {
            // With lockState 3, one signed byte is used with a factor of 100. Otherwise two bytes
            // are combined with a factor of 1340.
            if (CanBusState.lockState == 3) {
                CanbusFactory.sendSteerAngleSigned8(data[type + 2], false, 100);
            } else {
                CanbusFactory.sendSteerAngleSigned16(data[type + 2], data[type + 3], true, 1340);
            }
            return;
        }
        if (cmd == (byte)0x20) {
            if (CanBusState.isEnabled()) {
                byte d2 = data[type + 2];
                // d3 holds the key state, or the step count for the rotary keys
                byte d3 = data[type + 3];
                lastCommand = d2 & 0xff;
                // row stays at commandMap.length when no entry matches
                int row = 0;
                // Linear search by received command. On a hit, row is the index and matchedRow
                // records it; on a miss, row ends at commandMap.length.
                for (; row < commandMap.length; row++) {
                    if (lastCommand == commandMap[row][0]) {
                        if (lastCommand != 0) {
                            matchedRow = row;
                        }
                        break;
                    }
                }

                // For the rotary codes 0x29 to 0x2E, d3 is a step count: that many state-0 keys
                // are sent, then one state-1 key. For example, 0x2A with d3 of 3 sends
                // sendKey(31,0) three times and then sendKey(31,1). A d3 of 0 still sends the
                // final state-1 key.
                switch (lastCommand) {
                    case 0x29:
                    case 0x2D: {
                        for (int i = 0; i < (d3 & 0xff); i++) {
                            CanbusKeys.sendKey(30, 0);
                        }
                        CanbusKeys.sendKey(30, 1);
                        break;
                    }
                    case 0x2A:
                    case 0x2E: {
                        for (int i = 0; i < (d3 & 0xff); i++) {
                            CanbusKeys.sendKey(31, 0);
                        }
                        CanbusKeys.sendKey(31, 1);
                        break;
                    }
                    case 0x2B: {
                        for (int i = 0; i < (d3 & 0xff); i++) {
                            CanbusKeys.sendKey(8, 0);
                        }
                        CanbusKeys.sendKey(8, 1);
                        break;
                    }
                    case 0x2C: {
                        for (int i = 0; i < (d3 & 0xff); i++) {
                            CanbusKeys.sendKey(7, 0);
                        }
                        CanbusKeys.sendKey(7, 1);
                        break;
                    }
                    default: {
                        // d3 of 1 is a press and sends the mapped key with state 0 for the row
                        // just found. d3 of 0 is a release and sends state 1 for the row saved in
                        // matchedRow, not the row of the current frame, then clears it. For
                        // example, command 8 pressed gives row 5 and sendKey(13,0), and the
                        // following release sends sendKey(13,1). Any other d3 is ignored.
                        if ((d3 & 0xff) == 1) {
                            if (row < commandMap.length) {
                                CanbusKeys.sendKey(commandMap[row][1], 0);
                            }
                        } else if ((d3 & 0xff) == 0) {
                            if (matchedRow < commandMap.length
                                    && matchedRow != 255) {
                                CanbusKeys.sendKey(commandMap[matchedRow][1], 1);
                            }
                            matchedRow = 255;
                        }
                        break;
                    }
                }
            }
            return;
        }
        if (cmd == (byte)0x22) {
            // Rear radar: four sensors from bytes type+2 to type+5, each passed through
            // encodeAngle.
            HandlerMain.radarRl(CommandPackets.encodeAngle(data[type + 2] & 0xff));
            HandlerMain.radarRml(CommandPackets.encodeAngle(data[type + 3] & 0xff));
            HandlerMain.radarRmr(CommandPackets.encodeAngle(data[type + 4] & 0xff));
            HandlerMain.radarRr(CommandPackets.encodeAngle(data[type + 5] & 0xff));
            return;
        }
        if (cmd == (byte)0x23) {
            // Front radar, using the same byte layout as frame 0x22.
            HandlerMain.radarFl(CommandPackets.encodeAngle(data[type + 2] & 0xff));
            HandlerMain.radarFml(CommandPackets.encodeAngle(data[type + 3] & 0xff));
            HandlerMain.radarFmr(CommandPackets.encodeAngle(data[type + 4] & 0xff));
            HandlerMain.radarFr(CommandPackets.encodeAngle(data[type + 5] & 0xff));
            return;
        }
        if (cmd == (byte)0x24) {
            byte d0 = data[type + 2];
            // Nothing is sent unless bit 0 is set. reverseFlag swaps which of bits 6 and 7 goes to
            // params 1 and 2. For example, with d0 of 0x41 and reverseFlag 0, param 1 is 1 and
            // param 2 is 0; with the flag set, they swap.
            if (((d0 >> 0) & 1) == 1) {
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(1, (d0 >> 6) & 1);
                    CanbusFactory.sendParam(2, (d0 >> 7) & 1);
                } else {
                    CanbusFactory.sendParam(1, (d0 >> 7) & 1);
                    CanbusFactory.sendParam(2, (d0 >> 6) & 1);
                }
                CanbusFactory.sendParam(3, (d0 >> 4) & 1);
                CanbusFactory.sendParam(4, (d0 >> 5) & 1);
                CanbusFactory.sendParam(5, (d0 >> 3) & 1);
                CanbusFactory.sendParam(0, (d0 >> 2) & 1);
            }
            return;
        }
        if (cmd == (byte)0x30) {
            // Decodes param - 2 bytes from type+2 with the platform default charset, so param must
            // be at least 2.
            CanbusFactory.setDisplayName(new String(data, type + 2, param - 2));
            return;
        }
        if (cmd == (byte)0x21) {
            byte d0 = data[type + 2];
            byte d1 = data[type + 3];
            // The names d3, d4 and d5 refer to bytes type+4, type+5 and type+6.
            byte d3 = data[type + 4];
            byte d4 = data[type + 5];
            byte d5 = data[type + 6];
            CanbusFactory.sendParam(10, (d0 >> 7) & 1);
            CanbusFactory.sendParam(11, (d0 >> 6) & 1);
            CanbusFactory.sendParam(12, (d0 >> 5) & 1);
            CanbusFactory.sendParam(13, (d0 >> 3) & 1);
            CanbusFactory.sendParam(14, (d0 >> 2) & 1);
            CanbusFactory.sendParam(18, (d1 >> 7) & 1);
            CanbusFactory.sendParam(19, (d1 >> 6) & 1);
            CanbusFactory.sendParam(20, (d1 >> 5) & 1);
            CanbusFactory.sendParam(16, (d5 >> 6) & 1);
            CanbusFactory.sendParam(21, (d1 >> 0) & 15);
            // The persist property swaps which byte feeds param 27 and which feeds param 28.
            boolean reverseTemp = SystemProperties.getBoolean("persist.fyt.reversetemp", false);
            int onTemp = d3 & 0xff;
            int offTemp = d4 & 0xff;
            if (reverseTemp) {
                int temp = d4 & 0xff;
                offTemp = d3 & 0xff;
                onTemp = temp;
            }
            // If bit 1 of byte type+6 is set, both params are -1. Otherwise each raw value of 0
            // maps to -2, 255 maps to -3, and any other value is sent as it is.
            if (((d5 >> 1) & 1) == 0) {
                if (onTemp != 0) {
                    if (onTemp != 255) {
                        CanbusFactory.sendParam(27, onTemp);
                    } else {
                        CanbusFactory.sendParam(27, -3);
                    }
                } else {
                    CanbusFactory.sendParam(27, -2);
                }
                if (offTemp != 0) {
                    if (offTemp != 255) {
                        CanbusFactory.sendParam(28, offTemp);
                    } else {
                        CanbusFactory.sendParam(28, -3);
                    }
                } else {
                    CanbusFactory.sendParam(28, -2);
                }
            } else {
                CanbusFactory.sendParam(27, -1);
                CanbusFactory.sendParam(28, -1);
            }
            return;
        }
        if (cmd == (byte)0x40) {
            // Params 99, 101, 106, 109, 112, 118 and 123 use the int-array form of sendParam; the
            // rest are sent as plain ints.
            CanbusFactory.sendParam(99, new int[]{(data[type + 2] >> 5) & 7});
            CanbusFactory.sendParam(100, (data[type + 2] >> 2) & 3);
            CanbusFactory.sendParam(101, new int[]{(data[type + 3] >> 6) & 3});
            CanbusFactory.sendParam(102, (data[type + 3] >> 5) & 1);
            CanbusFactory.sendParam(103, (data[type + 3] >> 4) & 1);
            CanbusFactory.sendParam(104, (data[type + 3] >> 2) & 3);
            CanbusFactory.sendParam(105, (data[type + 3] >> 1) & 1);
            CanbusFactory.sendParam(106, new int[]{(data[type + 4] >> 7) & 1});
            CanbusFactory.sendParam(107, (data[type + 4] >> 4) & 7);
            CanbusFactory.sendParam(108, (data[type + 4] >> 1) & 7);
            CanbusFactory.sendParam(109, new int[]{(data[type + 5] >> 6) & 3});
            CanbusFactory.sendParam(110, (data[type + 5] >> 4) & 3);
            CanbusFactory.sendParam(111, (data[type + 5] >> 0) & 7);
            CanbusFactory.sendParam(112, new int[]{(data[type + 6] >> 7) & 1});
            CanbusFactory.sendParam(113, (data[type + 6] >> 6) & 1);
            CanbusFactory.sendParam(114, (data[type + 6] >> 5) & 1);
            CanbusFactory.sendParam(115, (data[type + 6] >> 3) & 3);
            CanbusFactory.sendParam(116, (data[type + 6] >> 2) & 1);
            CanbusFactory.sendParam(117, (data[type + 6] >> 0) & 3);
            CanbusFactory.sendParam(118, new int[]{(data[type + 7] >> 7) & 1});
            CanbusFactory.sendParam(119, (data[type + 7] >> 6) & 1);
            CanbusFactory.sendParam(120, (data[type + 7] >> 4) & 3);
            CanbusFactory.sendParam(121, (data[type + 7] >> 2) & 3);
            CanbusFactory.sendParam(122, (data[type + 7] >> 1) & 1);
            CanbusFactory.sendParam(123, new int[]{(data[type + 8] >> 6) & 3});
            CanbusFactory.sendParam(124, (data[type + 8] >> 4) & 3);
        }
    }

    @Override
    public void onRelease() {
        CanbusKeys.removeTask(this.tickTask);
        EventMain.NE_ACC_ON.removeNotify(this.resetTask);
        EventSound.NE_VOL_SRC.removeNotify(this.refreshTask);
        CanbusKeys.removeRepeatingTask(this.periodicTask);
        CanbusFactory.removeFromQueueH(this.cameraCheckTask);
    }

    @Override
    public void setTempValue(int levelIndex) {
        if (CanBusState.isEnabled()) {
            if (this.settings.levelSupport == 1) {
                // The value is only stored, not sent; periodicTask or sendCycleValue sends the
                // level.
                selectedValue = levelTable[ToolkitMath.clamp(levelIndex, 0, 36)];
            }
        }
    }

    @Override
    public ModuleObject get(int index, int[] slots, float[] params, String[] strParams) {
        return null;
    }

    /** Creates the delayed senders for the MCU channels 1, 2 and 8. */
    public final void init() {
        // Each sender has a 100 ms delay. put replaces any earlier sender for the same code, so
        // calling init again installs fresh senders.
        pendingSenders.put(1, new DelayedSender(1, 100));
        pendingSenders.put(2, new DelayedSender(2, 100));
        pendingSenders.put(8, new DelayedSender(8, 100));
    }

    @Override
    public void register(IModuleCallback request, int requestCode, int permissions) {
        // Codes outside 0..137 get no callback; 137 is the highest param ID that parseFrame
        // publishes. For a valid code, the callback receives the current slot value.
        if (requestCode >= 0 && requestCode < 138) {
            int[] slotVal = CanBusState.slotValues;
            ModuleCallbackList.update(request, requestCode, slotVal[requestCode]);
        }
    }

    /** Recomputes the level and slider values from the current state. */
    public final void refreshState() {
        // setTempValue runs first, then setRearLevel, which reads the current fade and balance.
        setTempValue(DataSound.sVolSrc);
        setRearLevel(null);
    }

    /** Sends the channel two value to the MCU if sliders are supported. */
    public final synchronized void sendChannelTwo() {
        if (this.settings.sliderSupport == 0) {
            return;
        }
        // Sends the value setRearLevel last stored, written about 100 ms later by the channel 2
        // sender.
        dispatchToSender(2, channelTwoValue);
    }

    /** Sends the channel one value to the MCU if sliders are supported. */
    public final synchronized void sendChannelOne() {
        if (this.settings.sliderSupport == 0) {
            return;
        }
        dispatchToSender(1, channelOneValue);
    }

    /**
     * Sends the level on channel 8 when level support is on. The code is recomputed from the
     * current sVolSrc, not read from selectedValue, so an up-to-date value goes out even if
     * setTempValue has not run.
     */
    public final synchronized void sendCycleValue() {
        if (this.settings.levelSupport == 0) {
            return;
        }
        dispatchToSender(8, levelTable[ToolkitMath.clamp(DataSound.sVolSrc, 0, 36)]);
    }

    /** Sends the latest value to the MCU after a fixed delay, coalescing repeated updates. */
    public static class DelayedSender implements Runnable {
        /**
         * Overwritten by each schedule call, so the write uses the latest value.
         */
        public int value;
        /**
         * True while a post is pending, so at most one run is queued per sender.
         */
        public boolean scheduled = false;
        public final int code;
        public final int delayMs;

        public DelayedSender(int code, int delayMs) {
            this.code = code;
            this.delayMs = delayMs;
        }

        /**
         * For example, schedule(5) followed by schedule(9) within the delay posts only once, and
         * the run writes 9.
         */
        public synchronized void schedule(int value) {
            this.value = value;
            if (!this.scheduled) {
                this.scheduled = true;
                HandlerNotRemove.getInstance().postDelayed(this, this.delayMs);
            }
        }

        @Override
        public synchronized void run() {
            ToolkitDev.writeMcu(227, 132, 2, this.code, this.value);
            this.scheduled = false;
        }
    }

    public static void dispatchToSender(int code, int value) {
        // Values for codes with no registered sender are dropped without any error.
        DelayedSender sender = pendingSenders.get(code);
        if (sender != null) {
            sender.schedule(value);
        }
    }
}
