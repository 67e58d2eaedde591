/*
 * Links a vehicle CAN adapter to the head unit. parseFrame decodes each incoming frame by its
 * first byte into parameter updates, air-control levels, key events, steering angles and activity
 * launches. sendValues turns UI requests into outgoing MCU commands. onInit queues a startup
 * request, fills the module settings and subscribes two event listeners, and onRelease removes
 * each of these and stops the repeating countdown. State shared across frames includes the current
 * media mode, the remembered pressed-key rows hIndex and kIndex, and the suppressed flag that lets
 * one steering-angle source take over from another.
 */
package app.canbus;

import android.content.Intent;
import android.os.SystemProperties;

import app.App;
import appcontext.AirControl;
import appcontext.EventBus;
import appcontext.SourceState;
import canbuslib.BusBuffer;
import canbuslib.CanResult;
import cancommands.BusSender;
import cancommands.CanbusState;
import messaging.CommandSender;
import servicehub.CanProtocol;
import app.util.FileUtil;

/**
 * The listeners and the queued runnable added in onInit stay registered until onRelease removes
 * them.
 */
public class CarInfoHandler3 extends BaseModule {

    public int[] sectionsB = new int[7];
    public int[] sectionsC = new int[7];
    public int[] sectionsD = new int[7];
    public int[] sectionValues = new int[7];
    /**
     * Last raw code seen in frame 32; it is kept even when the code has no row in tempCodeTable.
     */
    public int tempCode = 0;
    /**
     * Maps a button code from frame 32 (first column) to the key code passed to BusSender.sendKey
     * (second column). The lookup is a linear scan of the first column, so code 131 matches row 15
     * and sends key 4.
     */
    public int[][] tempCodeTable = {
            {1, 7},
            {2, 8},
            {3, 35},
            {4, 34},
            {7, 2},
            {8, 13},
            {9, 18},
            {10, 26},
            {11, 1},
            {19, 3},
            {20, 4},
            {21, 6},
            {22, 29},
            {129, 7},
            {130, 8},
            {131, 4},
            {132, 3},
            {133, 34},
            {134, 35},
            {135, 25},
            {136, 2}
    };
    /**
     * Last mode taken from byte off+2 of frame 98. It is stored from a signed byte, so a raw 129
     * is kept as -127. sendValues reads it to choose between two command codes.
     */
    public int mode;

    /**
     * Row of tempCodeTable whose key was last pressed. It is set to 255 after a release, so a
     * second release sends nothing.
     */
    public int hIndex;
    public int lightCode = 0;
    /**
     * Same lookup scheme for frame 81. Codes 129, 130, 133 and 134 are handled directly by the
     * switch in parseFrame, so only 135 and 22 are looked up in this table.
     */
    public int[][] lightCodeTable = {
            {135, 0},
            {22, 29},
            {129, 7},
            {130, 8},
            {133, 31},
            {134, 30}
    };
    /**
     * Row of lightCodeTable last pressed; reset to 255 on release, like hIndex.
     */
    public int kIndex;
    /**
     * Posted through CanbusFactory.addToQueueJ in onInit. It sends two requests, with sub-codes 29
     * and 30, only when SourceState.runState is 1.
     */
    public Runnable startupRunnable = new Runnable() {
        @Override
        public void run() {
            if (SourceState.runState == 1) {
                CommandSender.sendMcuData(227, 144, 2, 29, 0);
                CommandSender.sendMcuData(227, 144, 2, 30, 0);
            }
        }
    };

    /**
     * Set once frame 125 sub-type 8 delivers a 16-bit steering angle; from then on the 12-bit
     * angle in frame 41 is ignored. Nothing in this class clears it.
     */
    public boolean suppressed = false;
    public int countdown = 0;
    /**
     * Runs on each ACC event; it starts the repeating tick and sets the count back to 7.
     */
    public Runnable countdownStarter = new Runnable() {
        @Override
        public void run() {
            BusSender.scheduleRepeating(countdownTick);
            countdown = 7;
        }
    };
    public Runnable countdownTick = new Runnable() {
        @Override
        public void run() {
            CarInfoHandler3 carInfoHandler3 = CarInfoHandler3.this;
            // The count drops before it is tested, so starting from 7 it sends on six ticks
            // (counts 6 down to 1). On the seventh tick, at 0, it cancels itself and restores 7
            // for the next ACC event. While accOn is 1, each sending tick also sends a second
            // command.
            carInfoHandler3.countdown--;
            if (CarInfoHandler3.this.countdown > 0) {
                CommandSender.sendMcuData(227, 129, 1, SourceState.accOn);
                if (SourceState.accOn == 1) {
                    CommandSender.sendMcuData(227, 132, 2, 8, 1);
                    return;
                }
                return;
            }
            BusSender.cancelRepeating(countdownTick);
            CarInfoHandler3.this.countdown = 7;
        }
    };
    /**
     * Starts at 0, so the first event with any non-zero app id counts as a change.
     */
    public int lastStatus = 0;

    public Runnable statusWatcher = new Runnable() {
        @Override
        public void run() {
            // Only a change of SourceState.currentAppId triggers a send. lastStatus records every
            // new id even when nothing is sent, so repeated events for the same app are ignored.
            // App id 1 sends value 6 and id 8 sends value 5.
            int appId = SourceState.currentAppId;
            if (appId != lastStatus) {
                if (appId != 13 && appId != 11) {
                    if (appId == 1) {
                        CommandSender.sendMcuData(227, 133, 2, 32, 6);
                    } else if (appId == 8) {
                        CommandSender.sendMcuData(227, 133, 2, 32, 5);
                    }
                }
                lastStatus = SourceState.currentAppId;
            }
        }
    };


    @Override
    public void onInit() {
        CanbusFactory.addToQueueJ(startupRunnable);
        ModuleConfig config = this.settings;
        config.packageNames=(new String[]{"com.valdetra.canbus"});
        config.airMode=(1);
        config.doorMode=(1);
        config.tireMode=(0);
        config.steerMode=(1);
        config.keyMode=(0);
        config.radarMode=(0);
        // Both listeners are removed in onRelease; without that removal a released module would
        // keep reacting to ACC and app-id events.
        EventBus.accOnEvents.addListener(countdownStarter, 1);
        EventBus.appIdEvents.addListener(statusWatcher, 1);
    }

    @Override
    public void registerCallbackWithMask(BusBuffer cmd, int msgType, int data) {
        // Keeps msgType within 0..113 before it indexes CanBusState.slotValues; any other msgType
        // is ignored.
        if (msgType >= 0 && msgType < 114) {
            CanProtocol.sendInts(cmd, msgType, CanBusState.slotValues[msgType]);
        }
    }

    @Override
    public CanResult queryState(int category, int[] registers, float[] outputs, String[] labels) {
        // Returns null for every category, so no result object is produced here.
        return null;
    }

    public final boolean hasLength3(int[] params, int requiredLength) {
        // True only when params is non-null and holds at least requiredLength entries, so the
        // callers can read params[0] to params[requiredLength-1] without an exception. A null or
        // short array turns the whole command into a no-op.
        return !(params == null || params.length < requiredLength);
    }

    @Override
    public void sendValues(int cmdType, int[] params, float[] outputs, String[] deviceId) {
        // cmdType selects the request. 0 carries a sub-command and a value, 1 forwards one value,
        // 2 is a button press that acts only when params[1] is 1, and 3 forwards five values
        // unchanged.
        switch (cmdType) {
            case 0:
                if (hasLength3(params, 2)) {
                    // Sub-commands 4 and 5 share one code. Sub-commands 11 and 12 ignore params[1]
                    // and always send 0, and any other sub-command sends nothing.
                    if (params[0] == 4 || params[0] == 5) {
                        CommandSender.sendMcuData(227, 133, 2, 16, params[1]);
                    } else if (params[0] == 3) {
                        CommandSender.sendMcuData(227, 133, 2, 17, params[1]);
                    } else if (params[0] == 6) {
                        CommandSender.sendMcuData(227, 133, 2, 8, params[1]);
                    } else if (params[0] == 11) {
                        CommandSender.sendMcuData(227, 133, 2, 2, 0);
                    } else if (params[0] == 12) {
                        CommandSender.sendMcuData(227, 133, 2, 1, 0);
                    }
                }
                break;
            case 1:
                if (hasLength3(params, 1)) {
                    CommandSender.sendMcuData(227, 144, 1, params[0]);
                }
                break;
            case 2:
                if (hasLength3(params, 2)) {
                    if (params[0] == 9 && params[1] == 1) {
                        // The same button maps to a different command code depending on the mode
                        // last reported by frame 98: mode 1 uses 19 (and 18 below), while any
                        // other mode uses 4 (and 5).
                        if (this.mode == 1) {
                            CommandSender.sendMcuData(227, 133, 2, 19, 0);
                        } else {
                            CommandSender.sendMcuData(227, 133, 2, 4, 0);
                        }
                    } else if (params[0] == 8 && params[1] == 1) {
                        if (this.mode == 1) {
                            CommandSender.sendMcuData(227, 133, 2, 18, 0);
                        } else {
                            CommandSender.sendMcuData(227, 133, 2, 5, 0);
                        }
                    } else if (params[0] == 5 && params[1] == 1) {
                        CommandSender.sendMcuData(227, 133, 2, 32, 134);
                    } else if (params[0] == 7 && params[1] == 1) {
                        CommandSender.sendMcuData(227, 133, 2, 32, 4);
                    }
                }
                break;
            case 3:
                if (hasLength3(params, 5)) {
                    CommandSender.sendMcuData(227, 199, 5, params[0], params[1], params[2], params[3], params[4]);
                    break;
                }
                break;
        }
    }

    public final void showCarCd() {
        try {
            // The activity is started only when it is not already in front. Any exception on the
            // way is printed and swallowed.
            if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.dj.huangguan.ActivityCarCD")) {
                Intent intent = new Intent();
                intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.dj.huangguan.ActivityCarCD");
                intent.addCategory("android.intent.category.DEFAULT");
                // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK, which is required because the start
                // goes through the application object rather than through an Activity.
                intent.setFlags(268435456);
                App.getInstance().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void showCarRadio() {
        try {
            // Same launch scheme as showCarCd, but for the radio screen.
            if (!CanbusFactory.getTopActivityClassName().equals("com.valdetra.carinfo.dj.huangguan.ActivityCarRadio")) {
                Intent intent = new Intent();
                intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.dj.huangguan.ActivityCarRadio");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.setFlags(268435456);
                App.getInstance().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void parseFrame(byte[] pkt, int off, int len) {
        // The first byte is the frame type, and payload fields are read from off+2 onward. len is
        // not consulted; each branch reads fixed offsets.
        byte typeId = pkt[off + 0];
        if (typeId == 29) {
            // The four heat levels pass through mapLevel; for example, a raw 2 becomes 3 and a raw
            // 4 becomes 9.
            AirControl.setHeatFrontLeft(mapLevel(pkt[off + 2] & 255));
            AirControl.setHeatFrontRight(mapLevel(pkt[off + 3] & 255));
            AirControl.setHeatRearLeft(mapLevel(pkt[off + 4] & 255));
            AirControl.setHeatRearRight(mapLevel(pkt[off + 5] & 255));
        } else if (typeId == 30) {
            AirControl.setVentFrontLeft(mapLevel(pkt[off + 2] & 255));
            AirControl.setVentFrontRight(mapLevel(pkt[off + 3] & 255));
            AirControl.setVentRearLeft(mapLevel(pkt[off + 4] & 255));
            AirControl.setVentRearRight(mapLevel(pkt[off + 5] & 255));
        } else if (typeId == 32) {
            byte byte1 = pkt[off + 2];
            byte byte2 = pkt[off + 3];
            this.tempCode = byte1 & 255;
            int k;
            // The linear search leaves k equal to the table length when the code is not found, and
            // the guards below use that as the no-row marker.
            for (k = 0; k < this.tempCodeTable.length && this.tempCode != this.tempCodeTable[k][0]; k++) {
                // find the table row for this code
            }
            // A code of 0 or an unknown code leaves hIndex on the previously pressed row, so the
            // release that follows still sends the key that was pressed.
            if (k < this.tempCodeTable.length && this.tempCode != 0) {
                this.hIndex = k;
            }
            // byte2 equal to 1 sends the looked-up key with state 0. byte2 equal to 0 sends the
            // remembered row's key with state 1 and clears hIndex to 255. For example, code 131
            // followed by a 0 sends key 4 with 0 and then key 4 with 1. Other byte2 values do
            // nothing.
            if ((byte2 & 255) == 1) {
                if (k < this.tempCodeTable.length) {
                    BusSender.sendKey(this.tempCodeTable[k][1], 0);
                }
            } else if ((byte2 & 255) == 0) {
                int index = this.hIndex;
                if (index < this.tempCodeTable.length && index != 255) {
                    BusSender.sendKey(this.tempCodeTable[index][1], 1);
                }
                this.hIndex = 255;
            }
        } else if (typeId == 81) {
            byte byte12 = pkt[off + 2];
            byte byte22 = pkt[off + 3];
            this.lightCode = byte12 & 255;
            int k;
            for (k = 0; k < this.lightCodeTable.length && this.lightCode != this.lightCodeTable[k][0]; k++) {
                // find the table row for this code
            }
            if (k < this.lightCodeTable.length && this.lightCode != 0) {
                this.kIndex = k;
            }
            // For these four codes byte22 is a repeat count. With byte22 = 3 and code 129, key 7
            // is sent three times with state 0 and then once with state 1; a count of 0 sends only
            // the final state-1 event.
            switch (this.lightCode) {
                case 129:
                    for (int temp2 = 0; temp2 < (byte22 & 255); temp2++) {
                        BusSender.sendKey(7, 0);
                    }
                    BusSender.sendKey(7, 1);
                    return;
                case 130:
                    for (int temp3 = 0; temp3 < (byte22 & 255); temp3++) {
                        BusSender.sendKey(8, 0);
                    }
                    BusSender.sendKey(8, 1);
                    return;
                case 134:
                    for (int temp4 = 0; temp4 < (byte22 & 255); temp4++) {
                        BusSender.sendKey(30, 0);
                    }
                    BusSender.sendKey(30, 1);
                    return;
                case 133:
                    for (int temp5 = 0; temp5 < (byte22 & 255); temp5++) {
                        BusSender.sendKey(31, 0);
                    }
                    BusSender.sendKey(31, 1);
                    return;
                default:
                    // All remaining codes use the same 1/0 scheme as frame 32, but with
                    // lightCodeTable and kIndex.
                    if ((byte22 & 255) == 1) {
                        if (k < this.lightCodeTable.length) {
                            BusSender.sendKey(this.lightCodeTable[k][1], 0);
                        }
                        return;
                    } else if ((byte22 & 255) == 0) {
                        int index2 = this.kIndex;
                        if (index2 < this.lightCodeTable.length && index2 != 255) {
                            BusSender.sendKey(this.lightCodeTable[index2][1], 1);
                        }
                        this.kIndex = 255;
                        return;
                    } else {
                        return;
                    }
            }
        } else if (typeId == 40) {
            byte byte3 = pkt[off + 2];
            // Each flag is one bit of the payload byte, taken from the most significant bit down;
            // bit 0 of off+2 is not read.
            CanbusFactory.sendParam(10, (byte3 >> 7) & 1);
            CanbusFactory.sendParam(11, (byte3 >> 6) & 1);
            CanbusFactory.sendParam(12, (byte3 >> 5) & 1);
            CanbusFactory.sendParam(13, (byte3 >> 4) & 1);
            CanbusFactory.sendParam(26, (byte3 >> 3) & 1);
            CanbusFactory.sendParam(14, (byte3 >> 2) & 1);
            CanbusFactory.sendParam(15, (byte3 >> 1) & 1);
            byte byte4 = pkt[off + 3];
            CanbusFactory.sendParam(18, (byte4 >> 7) & 1);
            CanbusFactory.sendParam(19, (byte4 >> 6) & 1);
            CanbusFactory.sendParams(20, new int[]{(byte4 >> 5) & 1});
            CanbusFactory.sendParam(80, (byte4 >> 4) & 1);
            CanbusFactory.sendParam(77, (byte4 >> 5) & 7);
            // The low nibble of off+3 is capped at 7 before it is sent as parameter 21, so 0x0C
            // becomes 7 while 0 to 7 pass unchanged.
            int gear = byte4 & 0xf;
            if (gear > 7) {
                gear = 7;
            }
            CanbusFactory.sendParam(21, gear);
            int temp1 = pkt[off + 4] & 255;
            int temp2 = pkt[off + 5] & 255;
            // When persist.fyt.reversetemp is true, the two temperature bytes are swapped before
            // decoding.
            if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                temp1 = pkt[off + 5] & 255;
                temp2 = pkt[off + 4] & 255;
            }
            // With persist.fyt.temperature non-zero, each raw byte is scaled as (raw + 33) * 10,
            // so raw 40 gives 730. Raw 0 sends -2 and raw 255 sends -3.
            if (SystemProperties.getInt("persist.fyt.temperature", 0) != 0) {
                if (temp1 != 0) {
                    if (temp1 != 255) {
                        CanbusFactory.sendParam(27, (temp1 + 33) * 10);
                    } else {
                        CanbusFactory.sendParam(27, -3);
                    }
                } else {
                    CanbusFactory.sendParam(27, -2);
                }
                if (temp2 != 0) {
                    if (temp2 != 255) {
                        CanbusFactory.sendParam(28, (temp2 + 33) * 10);
                    } else {
                        CanbusFactory.sendParam(28, -3);
                    }
                } else {
                    CanbusFactory.sendParam(28, -2);
                }
            } else {
                // Default scale for parameter 27: 1..29 give raw * 5 + 175 (raw 10 gives 225),
                // 32..35 give (raw - 32) * 5 + 160 (raw 33 gives 165), 0 sends -2, 31 sends -3 and
                // any other value sends -1.
                if (temp1 != 0) {
                    if (temp1 != 31) {
                        if (temp1 < 1 || temp1 > 29) {
                            if (temp1 < 32 || temp1 > 35) {
                                CanbusFactory.sendParam(27, -1);
                            } else {
                                CanbusFactory.sendParam(27, ((temp1 - 32) * 5) + 160);
                            }
                        } else {
                            CanbusFactory.sendParam(27, (temp1 * 5) + 175);
                        }
                    } else {
                        CanbusFactory.sendParam(27, -3);
                    }
                } else {
                    CanbusFactory.sendParam(27, -2);
                }
                if (temp2 != 0) {
                    if (temp2 != 31) {
                        if (temp2 < 1 || temp2 > 29) {
                            if (temp2 < 20 || temp2 > 35) {
                                CanbusFactory.sendParam(28, -1);
                            } else {
                                CanbusFactory.sendParam(28, ((temp2 - 32) * 5) + 160);
                            }
                        } else {
                            CanbusFactory.sendParam(28, (temp2 * 5) + 175);
                        }
                    } else {
                        CanbusFactory.sendParam(28, -3);
                    }
                } else {
                    CanbusFactory.sendParam(28, -2);
                }
            }
            byte byte9 = pkt[off + 6];
            CanbusFactory.sendParam(65, (byte9 >> 7) & 1);
            CanbusFactory.sendParam(16, (byte9 >> 6) & 1);
        } else if (typeId == 41) {
            if (!this.suppressed) {
                // Skipped once suppressed has been set by frame 125 sub-type 8.
                CanbusFactory.sendSteerAngleSigned12(pkt[off + 2], pkt[off + 3], false, 500);
            }
        } else if (typeId == 36) {
            byte byte5 = pkt[off + 2];
            // reverseFlag decides which of bits 6 and 7 goes to parameter 1 and which goes to
            // parameter 2; the other three flags are unaffected.
            if (CanBusState.reverseFlag == 0) {
                CanbusFactory.sendParam(1, (byte5 >> 6) & 1);
                CanbusFactory.sendParam(2, (byte5 >> 7) & 1);
            } else {
                CanbusFactory.sendParam(1, (byte5 >> 7) & 1);
                CanbusFactory.sendParam(2, (byte5 >> 6) & 1);
            }
            CanbusFactory.sendParam(3, (byte5 >> 4) & 1);
            CanbusFactory.sendParam(4, (byte5 >> 5) & 1);
            CanbusFactory.sendParam(5, (byte5 >> 3) & 1);
        } else if (typeId == 88) {
            byte byte6 = pkt[off + 5];
            CanbusFactory.sendParam(17, (byte6 >> 4) & 1);
            CanbusFactory.sendParam(76, (byte6 >> 5) & 1);
            CanbusFactory.sendParam(33, (byte6 >> 7) & 1);
            CanbusFactory.sendParam(35, (byte6 >> 6) & 1);
        } else if (typeId == 125) {
            // The byte at off+2 is a sub-type, and sub-types other than 1, 3 and 8 are ignored.
            switch (pkt[off + 2] & 255) {
                case 1:
                    // persist.fyt.leftrightlighttype chooses which CanbusState routine receives
                    // bits 3 and 4 of off+3.
                    if (SystemProperties.getInt("persist.fyt.leftrightlighttype", 0) == 0) {
                        CanbusState.updateLightTimers((pkt[off + 3] >> 3) & 1, (pkt[off + 3] >> 4) & 1, 0);
                        return;
                    } else {
                        CanbusState.applyLightStates((pkt[off + 3] >> 3) & 1, (pkt[off + 3] >> 4) & 1, 0);
                        return;
                    }
                case 3:
                    // Builds an unsigned 16-bit value with off+3 as the low byte and off+4 as the
                    // high byte, then divides it by 100 with truncation; bytes 0x10 and 0x27 give
                    // 10000 and then 100. The result goes both to parameter 1031 and to the widget
                    // slots under 1049.
                    int temp6 = ((pkt[off + 3] & 255) | ((pkt[off + 4] << 8) & 65280)) / 100;
                    CanbusFactory.sendParam(1031, temp6);
                    CanProtocol.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{1, temp6}, null, null);
                    return;
                case 8:
                    CanbusFactory.sendSteerAngleSigned16(pkt[off + 3], pkt[off + 4], true, 540);
                    // From here on, the 12-bit angle in frame 41 is no longer forwarded.
                    this.suppressed = true;
                    return;
                default:
                    return;
            }
        } else if (typeId == 98) {
            byte byte7 = pkt[off + 2];
            byte byte8 = pkt[off + 4];
            byte b = pkt[off + 5];
            byte byte10 = pkt[off + 6];
            byte byte11 = pkt[off + 7];
            byte byte12 = pkt[off + 8];
            byte byte13 = pkt[off + 9];
            // Screens are switched only when the reported mode differs from the stored one. byte7
            // is signed, so mode 129 is recognised through byte7 & 255, and a repeated 129 equals
            // the stored -127 and does not relaunch.
            if (byte7 != this.mode) {
                if (byte7 == 1) {
                    // In mode 1 the radio screen is shown only when lastSource equals 1245636;
                    // otherwise key 24 is sent with state 0 and then state 1. Mode 129 uses the
                    // opposite condition.
                    if (CanBusState.lastSource == 1245636) {
                        showCarRadio();
                    } else {
                        BusSender.sendKey(24, 0);
                        BusSender.sendKey(24, 1);
                    }
                } else if ((byte7 & 255) == 129) {
                    if (CanBusState.lastSource != 1245636) {
                        showCarRadio();
                    }
                } else if (byte7 == 2) {
                    showCarCd();
                } else if (byte7 == 3) {
                    BusSender.sendKey(54, 0);
                    BusSender.sendKey(54, 1);
                }
            }
            // mode is overwritten on every frame 98, after the comparison above has used the old
            // value.
            this.mode = pkt[off + 2];
            CanbusFactory.sendParam(98, this.mode);
            int i = this.mode;
            if (i == 1) {
                // In mode 1, byte off+3 picks the layout: 0 carries single values, and 1 carries
                // the seven section values.
                if (pkt[off + 3] == 0) {
                    CanbusFactory.sendParam(99, byte8);
                    CanbusFactory.sendParam(101, b & 15);
                    CanbusFactory.sendParam(100, FileUtil.bytesToShort(byte11, byte10));
                    CanbusFactory.sendParam(102, (b >> 5) & 1);
                } else if (pkt[off + 3] == 1) {
                    // sectionValues[0] takes the sign-extended byte at off+4. Entries 1 to 6
                    // combine the byte pairs (off+6, off+5), (off+8, off+7) and so on up to
                    // (off+16, off+15). The whole array is then dispatched under 103.
                    this.sectionValues[0] = byte8;
                    for (int i2 = 1; i2 < 7; i2++) {
                        int value = FileUtil.bytesToShort(pkt[off + 6 + ((i2 - 1) * 2)], pkt[off + 5 + ((i2 - 1) * 2)]);
                        int[] iArr = this.sectionValues;
                        if (iArr[i2] != value) {
                            iArr[i2] = value;
                        }
                    }
                    CanProtocol.dispatchInts(CanBusState.widgetSlots, 103, this.sectionValues);
                }
            } else if (i == 2) {
                // Mode 2 reads low and high nibbles plus byte pairs. The last pair is passed in
                // the order off+14, off+15, the reverse of the other pairs.
                CanbusFactory.sendParam(105, byte8 & 15);
                CanbusFactory.sendParam(108, (b >> 4) & 15);
                CanbusFactory.sendParam(109, (byte10 >> 0) & 15);
                CanbusFactory.sendParam(106, FileUtil.bytesToShort(byte13, byte12));
                CanbusFactory.sendParam(107, FileUtil.bytesToShort(byte11, byte10));
                CanbusFactory.sendParam(112, FileUtil.bytesToShort(pkt[off + 14], pkt[off + 15]));
            }
        }
    }

    @Override
    public void onRelease() {
        // Undoes each registration made in onInit, then cancels the tick so that a countdown
        // already running stops as well.
        CanbusFactory.removeFromQueueJ(startupRunnable);
        EventBus.appIdEvents.removeListener(statusWatcher);
        EventBus.accOnEvents.removeListener(countdownStarter);
        BusSender.cancelRepeating(countdownTick);
    }

    // Maps a raw level byte to the displayed level; unknown levels map to 15.
    public final int mapLevel(int level) {
        // Raw 1 to 4 map to 0, 3, 6 and 9, three steps per level, while raw 0 maps to 15, the same
        // as unknown values.
        if (level == 0) {
            return 15;
        }
        if (level == 1) {
            return 0;
        }
        if (level == 2) {
            return 3;
        }
        if (level != 3) {
            return level != 4 ? 15 : 9;
        }
        return 6;
    }
}
