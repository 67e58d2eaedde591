/*
 * Translates between the host and a CAN bus link: cmd turns numbered host commands into MCU
 * writes, and parseFrame dispatches each incoming frame on its first byte, decoding radar, door,
 * steering, key, climate, settings, trip and call data into parameter updates, key events and
 * HandlerMain calls. Key frames share lastCode, lastIndex and pressCount so that a release frame
 * can send the release of the key that was pressed before it. handleCallState keeps callActive and
 * savedSource between calls, so it can switch to app 12 when a call starts and switch back when it
 * ends. onInit registers reportTask and startTask on EventMain notifications, and startTask
 * schedules tickTask, which counts down from 5. onRelease removes both registrations and cancels
 * tickTask, so the two methods must stay matched.
 */
package app.canbus;
import module.bt.DataBt;
import module.sound.DataSound;
import module.canbus.DataCanbus;

import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemProperties;

import app.App;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import app.canbus2.BusSender;
import dev.ToolkitDev;
import module.customer.DataCustomer;
import util.JumpPage;
import util.ModuleCallbackList;
import module.sound.HandlerSound;
import module.main.HandlerMain;
import module.main.EventMain;
import module.main.DataMain;

public class CanbusHandler5 extends BaseModule {

    /**
     * Each row is {incoming key code, key passed to BusSender.sendKey}, and lookup is a linear
     * scan where the first match wins. Frame 1 forces bit 7 on the code, so only rows 129 and up
     * can match from it. Frame 2 uses the raw code, so the low rows match from there. Rows 134 and
     * 135 are handled by special code in frame 1 instead of by this table.
     */
    public int[][] KeyBoard1 = {{129,7},{130,8},{131,3},{132,4},{133,2},{134,13},{135,12},{136,13},{137,12},{1,25},{2,3},{3,4},{5,38},{6,6},{7,21},{8,22},{9,12},{10,40},{11,41},{12,42},{13,43},{14,44},{15,45},{16,11},{17,11},{18,1},{19,56},{20,2},{21,39},{22,5},{23,7},{24,8},{25,33},{26,32},{27,16},{28,35},{29,34},{52,33},{53,32},{64,53},{80,5},{81,2},{82,36},{84,2},{85,1}};

    /**
     * Used by frames 1 and 2 only when CanBusState.lastSource is 65561. For example, frame 1 with
     * raw code 2 becomes 130 and sends key 8.
     */
    public int[][] KeyBoard2 = {{129,7},{130,8},{131,27},{132,28},{133,2},{134,13},{135,12},{1,41},{2,12},{3,6},{5,24},{6,4},{7,0},{9,1},{10,42},{11,43},{12,44},{13,45},{16,39},{17,11},{20,38},{21,40},{22,3},{27,36},{54,22}};

    /**
     * Used by frames 1 and 2 when CanBusState.lastSource is 196633 or 393241. For example, frame 2
     * with code 25 sends key 27, and so does code 52.
     */
    public int[][] KeyBoard3 = {{129,33},{130,32},{131,4},{132,3},{133,13},{134,18},{135,26},{1,4},{2,44},{3,43},{4,42},{5,0},{6,1},{7,39},{8,40},{9,41},{10,3},{12,6},{13,38},{14,11},{15,11},{18,13},{19,36},{20,24},{21,12},{22,45},{23,33},{24,32},{25,27},{52,27},{26,28},{53,28}};

    /**
     * Code of the latest key frame: the raw unsigned byte for frame 2, or that byte with bit 7 set
     * for frame 1.
     */
    public int lastCode = 0;
    /**
     * Row of the last matched key in whichever table was searched. Release frames send the key
     * from this row, not from the row of their own code. After a KeyBoard1 release in frame 1 it
     * is set to 255, so a repeated release fails the bounds check and sends nothing.
     */
    public int lastIndex;
    /**
     * 1 from the first active call state that starts a call until the next state 0; while it is 1,
     * later active states are ignored.
     */
    public int callActive = 0;
    /**
     * Last number accepted for parameter 115; the next decoded number is compared against it.
     */
    public String phoneNumber;
    /**
     * DataMain.sAppId captured when a call starts; it is restored at call end unless it was 12.
     */
    public int savedSource;
    /**
     * Nonzero while a KeyBoard1 key from frame 1 is held, which blocks further press events. The
     * press sets it to 1 and repeatTask counts it up.
     */
    public byte pressCount = 0;

    @Override
    public void onInit() {
        // The enable flags below are all set to 1 on init.
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.doorEnabled = 1;
        this.settings.airEnabled = 1;
        this.settings.radarEnabled = 1;
        this.settings.steerEnabled = 1;
        this.settings.carInfoEnabled = 1;
        // The same runnables are removed in onRelease; registering a different instance here would
        // leave them attached.
        EventMain.NE_BACKCAR.addNotify(this.reportTask, 1);
        EventMain.NE_ACC_ON.addNotify(this.startTask, 1);
    }

    /**
     * Each run adds 1 to pressCount. Once it passes 5, the task removes itself and resets
     * pressCount to 0, which lets a new press through. Example: the press sets it to 1, so runs
     * give 2, 3, 4, 5, 6, and the fifth run stops the task.
     */
    public Runnable repeatTask = new Runnable() {
        @Override
        public void run() {
            int pc = CanbusHandler5.this.pressCount + 1;
            CanbusHandler5.this.pressCount = (byte) pc;
            if (pc > 5) {
                BusSender.removeTask(CanbusHandler5.this.repeatTask);
                CanbusHandler5.this.pressCount = 0;
            }
        }
    };

    /**
     * Runs through the NE_BACKCAR notification registered in onInit.
     */
    public Runnable reportTask = new Runnable() {
        @Override
        public void run() {
            // The report is sent only while sHostBackcar is 1.
            if (DataMain.sHostBackcar == 1) {
                ToolkitDev.writeMcu(227, 144, 1, 38);
            }
        }
    };

    /**
     * Each run lowers countdown. While it stays above zero, the run writes DataMain.sAccOn to the
     * MCU, plus two more fixed messages when that value is 1. At zero or below it cancels itself
     * and resets countdown to 5. Example: from 5, runs leave 4, 3, 2 and 1 and write each time,
     * and the fifth run reaches 0 and cancels.
     */
    public Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            CanbusHandler5.this.countdown--;
            if (CanbusHandler5.this.countdown <= 0) {
                BusSender.cancel(CanbusHandler5.this.tickTask);
                CanbusHandler5.this.countdown = 5;
            } else {
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                if (DataMain.sAccOn == 1) {
                    ToolkitDev.writeMcu(227, 144, 1, 48);
                    ToolkitDev.writeMcu(227, 144, 1, 51);
                }
            }
        }
    };

    /**
     * Schedules tickTask and resets countdown to 5, so each new ACC notification restarts a full
     * countdown.
     */
    public Runnable startTask = new Runnable() {
        @Override
        public void run() {
            BusSender.schedule(CanbusHandler5.this.tickTask);
            CanbusHandler5.this.countdown = 5;
        }
    };

    /**
     * Runs left for tickTask. It stays 0 until startTask sets it.
     */
    int countdown = 0;


    // ======== Outgoing commands ========
    @Override
    public void cmd(int cmd, int[] values, float[] fvalues, String[] svalues) {
        switch (cmd) {
            case 1:
                if (hasLength(values, 2)) {
                    ToolkitDev.writeMcu(227, 130, 2, values[0], values[1]);
                }
                break;
            case 3:
                if (hasLength(values, 2)) {
                    ToolkitDev.writeMcu(227, 131, 2, values[0], values[1]);
                }
                break;
            case 4:
                if (hasLength(values, 1)) {
                    ToolkitDev.writeMcu(227, 132, 1, values[0]);
                }
                break;
            case 5:
                if (hasLength(values, 1)) {
                    ToolkitDev.writeMcu(227, 133, 1, values[0]);
                }
                break;
            case 6:
                // Builds a 14-slot packet via sendPacket; more than 10 values throws
                // IllegalArgumentException.
                this.sendPacket(134, (byte) 10, values);
                break;
            case 7:
                if (hasLength(values, 1)) {
                    ToolkitDev.writeMcu(227, 136, 1, values[0]);
                }
                break;
            case 8:
                if (hasLength(values, 1)) {
                    ToolkitDev.writeMcu(227, 144, 1, values[0]);
                }
                break;
            case 9:
                if (hasLength(values, 1)) {
                    ToolkitDev.writeMcu(227, 139, 1, values[0]);
                }
                break;
            case 96:
                if (hasLength(values, 1)) {
                    // As a byte, -121 has the same bits as 135.
                    ToolkitDev.writeMcu(227, -121, 1, values[0]);
                }
            default:
        }
    }

    // ======== Incoming frame dispatch ========
    @Override
    public void parseFrame(byte[] data, int offset, int len) {
        // The switch is on a signed byte, so type bytes of 128 and up appear as negative cases
        // such as -46. Fields start at offset + 2. Every case falls through to super.parseFrame at
        // the end.
        switch (data[offset]) {
            case 34: {
                if (CanBusState.isEnabled()) {
                    // Each distance is read unsigned and scaled by scaleLevel before it reaches
                    // HandlerMain. These rear-sensor calls run only while CanBusState is enabled.
                    HandlerMain.radarRl(this.scaleLevel(data[offset + 2] & 255));
                    HandlerMain.radarRml(this.scaleLevel(data[offset + 3] & 255));
                    HandlerMain.radarRmr(this.scaleLevel(data[offset + 4] & 255));
                    HandlerMain.radarRr(this.scaleLevel(data[offset + 5] & 255));
                }
                break;
            }
            case 35: {
                if (CanBusState.isEnabled()) {
                    HandlerMain.radarFl(this.scaleLevel(data[offset + 2] & 255));
                    HandlerMain.radarFml(this.scaleLevel(data[offset + 3] & 255));
                    HandlerMain.radarFmr(this.scaleLevel(data[offset + 4] & 255));
                    HandlerMain.radarFr(this.scaleLevel(data[offset + 5] & 255));
                }
                break;
            }
            case 36: {
                byte d0 = data[offset + 2];
                byte d1 = data[offset + 3];
                // reverseFlag swaps which of d0 bits 7 and 6 feeds parameters 1 and 2. The other
                // door bits are fixed.
                if (CanBusState.reverseFlag == 0) {
                    CanbusFactory.sendParam(2, d0 >> 7 & 1);
                    CanbusFactory.sendParam(1, d0 >> 6 & 1);
                } else {
                    CanbusFactory.sendParam(2, d0 >> 6 & 1);
                    CanbusFactory.sendParam(1, d0 >> 7 & 1);
                }
                CanbusFactory.sendParam(4, d0 >> 5 & 1);
                CanbusFactory.sendParam(3, d0 >> 4 & 1);
                CanbusFactory.sendParam(5, d0 >> 3 & 1);
                // Parameter 0 comes from the second byte, not from d0.
                CanbusFactory.sendParam(0, d1 >> 7 & 1);
                break;
            }
            case 38: {
                // Passes the two raw bytes as one signed 16-bit value together with the limit
                // 7700.
                CanbusFactory.sendSteerAngleSigned16(data[offset + 2], data[offset + 3], false, 7700);
                break;
            }
            case 1: {
                if (!CanBusState.isEnabled()) break;
                byte keyCode = data[offset + 2];
                byte keyState = data[offset + 3];
                // Setting bit 7 maps raw codes 0 to 127 onto 128 to 255. For example, raw 6
                // becomes 134, which takes the special case below.
                this.lastCode = (keyCode | 128) & 255;
                int carType = CanBusState.lastSource;
                int n;
                if (carType == 65561) {
                    // find the row of the key in the table
                    for (n = 0; n < this.KeyBoard2.length && this.lastCode != this.KeyBoard2[n][0]; ++n) {
                    }
                    if (n < this.KeyBoard2.length && this.lastCode != 0) {
                        this.lastIndex = n;
                    }
                    // A nonzero state is a press and sends the matched key with 0. A zero state is
                    // a release and sends the key at lastIndex with 1, so the release follows the
                    // last press even when its own code does not match.
                    if ((keyState & 255) != 0) {
                        if (n < this.KeyBoard2.length) {
                            BusSender.sendKey(this.KeyBoard2[n][1], 0);
                        }
                    } else if (n <= this.KeyBoard2.length) {
                        BusSender.sendKey(this.KeyBoard2[this.lastIndex][1], 1);
                    }
                    break;
                }
                if (carType == 196633 || carType == 393241) {
                    for (n = 0; n < this.KeyBoard3.length && this.lastCode != this.KeyBoard3[n][0]; ++n) {
                    }
                    if (n < this.KeyBoard3.length && this.lastCode != 0) {
                        this.lastIndex = n;
                    }
                    if ((keyState & 255) != 0) {
                        if (n < this.KeyBoard3.length) {
                            BusSender.sendKey(this.KeyBoard3[n][1], 0);
                        }
                    } else if (n <= this.KeyBoard3.length) {
                        BusSender.sendKey(this.KeyBoard3[this.lastIndex][1], 1);
                    }
                    break;
                }
                for (n = 0; n < this.KeyBoard1.length && this.lastCode != this.KeyBoard1[n][0]; ++n) {
                }
                if (n < this.KeyBoard1.length && this.lastCode != 0) {
                    this.lastIndex = n;
                }
                // Only KeyBoard1 sources reach this switch; the KeyBoard2 and KeyBoard3 sources
                // broke out above.
                switch (this.lastCode) {
                    case 134: {
                        // Only state 1 acts. These two codes send a full press and release at
                        // once, skip the repeat logic, and pick the key from DataBt.sPhoneState.
                        if ((keyState & 255) == 1) {
                            // The key depends on DataBt.sPhoneState: state 4 sends 18, and any
                            // other state sends 13.
                            if (DataBt.sPhoneState != 4) {
                                BusSender.sendKey(13, 0);
                                BusSender.sendKey(13, 1);
                            } else {
                                BusSender.sendKey(18, 0);
                                BusSender.sendKey(18, 1);
                            }
                            break;
                        }
                        break;
                    }
                    case 135: {
                        if ((keyState & 255) == 1) {
                            int mode = DataBt.sPhoneState;
                            // Phone states 3, 4 and 5 send key 26; any other state sends key 12.
                            if (mode == 3 || mode == 4 || mode == 5) {
                                BusSender.sendKey(26, 0);
                                BusSender.sendKey(26, 1);
                            } else {
                                BusSender.sendKey(12, 0);
                                BusSender.sendKey(12, 1);
                            }
                            break;
                        }
                        break;
                    }
                    default: {
                        if ((keyState & 255) != 0) {
                            if (n >= this.KeyBoard1.length) break;
                            // Only the first press frame sends a key and starts repeatTask. Later
                            // press frames are dropped until a release, or until repeatTask passes
                            // its limit and clears pressCount.
                            if (this.pressCount == 0) {
                                this.pressCount = (byte)(this.pressCount + 1);
                                BusSender.sendKey(this.KeyBoard1[n][1], 0);
                                BusSender.addTask(this.repeatTask);
                            }
                            break;
                        }
                        // The release sends the key from lastIndex, stops repeatTask and clears
                        // pressCount. lastIndex then becomes 255, so a duplicate release fails the
                        // index check.
                        int index = this.lastIndex;
                        if (index < this.KeyBoard1.length && index != 255) {
                            BusSender.sendKey(this.KeyBoard1[this.lastIndex][1], 1);
                            BusSender.removeTask(this.repeatTask);
                            this.pressCount = 0;
                        }
                        this.lastIndex = 255;
                    }
                }
                break;
            }
            case 2: {
                int code = data[offset + 2] & 255;
                // This runs before the enabled check, so the canbus app opens even while the bus
                // is disabled.
                if ((data[offset + 3] & 255) == 1 && code == 4) {
                    JumpPage.canbus();
                }
                if (!CanBusState.isEnabled()) break;
                byte keyCode = data[offset + 2];
                byte keyState = data[offset + 3];
                // Unlike frame 1, bit 7 is not forced here, so codes below 128 match the low table
                // rows.
                this.lastCode = keyCode & 255;
                int carType = CanBusState.lastSource;
                int n;
                // These source values select KeyBoard1. Sources outside the three branches send no
                // key at all.
                if (carType == 253 || carType == 262462 || carType == 327998 || carType == 131097 || carType == 359
                        || carType == 65895 || carType == 131431 || carType == 196967 || carType == 262503 || carType == 379) {
                    for (n = 0; n < this.KeyBoard1.length && this.lastCode != this.KeyBoard1[n][0]; ++n) {
                    }
                    if (n < this.KeyBoard1.length && this.lastCode != 0) {
                        this.lastIndex = n;
                    }
                    if ((keyState & 255) != 0) {
                        if (n < this.KeyBoard1.length) {
                            BusSender.sendKey(this.KeyBoard1[n][1], 0);
                        }
                    } else if (n <= this.KeyBoard1.length && this.lastIndex < this.KeyBoard1.length) {
                        BusSender.sendKey(this.KeyBoard1[this.lastIndex][1], 1);
                    }
                } else if (carType == 65561) {
                    for (n = 0; n < this.KeyBoard2.length && this.lastCode != this.KeyBoard2[n][0]; ++n) {
                    }
                    if (n < this.KeyBoard2.length && this.lastCode != 0) {
                        this.lastIndex = n;
                    }
                    if ((keyState & 255) != 0) {
                        if (n < this.KeyBoard2.length) {
                            BusSender.sendKey(this.KeyBoard2[n][1], 0);
                        }
                    } else if (n <= this.KeyBoard2.length) {
                        BusSender.sendKey(this.KeyBoard2[this.lastIndex][1], 1);
                    }
                } else if (carType == 196633 || carType == 393241) {
                    for (n = 0; n < this.KeyBoard3.length && this.lastCode != this.KeyBoard3[n][0]; ++n) {
                    }
                    if (n < this.KeyBoard3.length && this.lastCode != 0) {
                        this.lastIndex = n;
                    }
                    if ((keyState & 255) != 0) {
                        if (n < this.KeyBoard3.length) {
                            BusSender.sendKey(this.KeyBoard3[n][1], 0);
                        }
                    } else if (n <= this.KeyBoard3.length) {
                        BusSender.sendKey(this.KeyBoard3[this.lastIndex][1], 1);
                    }
                }
                break;
            }
            case 11: {
                // Big-endian 16-bit value divided by 16. Example: bytes 0x01 0x40 give 320 / 16 =
                // 20.
                CanbusFactory.sendParam(130, (((data[offset + 2] & 255) << 8 | data[offset + 3] & 255) / 16));
                break;
            }
            case 13: {
                // The byte is sign-extended, so raw values of 128 and up arrive as negative
                // numbers.
                CanbusFactory.sendParam(131, data[offset + 2]);
                break;
            }
            case -46: {
                CanbusFactory.sendParam(191, data[offset + 3] & 255);
                break;
            }
            case 26: {
                byte d0 = data[offset + 2];
                byte d1 = data[offset + 3];
                // The first byte picks a page of switch bits, and each bit goes to its own
                // parameter key. Pages above 5 send nothing.
                int page = d0 & 255;
                if (page == 0) {
                    CanbusFactory.sendParam(154, d1 & 1);
                    CanbusFactory.sendParam(155, d1 >> 1 & 1);
                    CanbusFactory.sendParam(156, d1 >> 2 & 1);
                    CanbusFactory.sendParam(157, d1 >> 3 & 1);
                    CanbusFactory.sendParam(158, d1 >> 4 & 1);
                    CanbusFactory.sendParam(159, d1 >> 5 & 1);
                    CanbusFactory.sendParam(160, d1 >> 6 & 1);
                    CanbusFactory.sendParam(161, d1 >> 7 & 1);
                    break;
                }
                if (page == 1) {
                    CanbusFactory.sendParam(162, (d1 & 1) == 0 ? 0 : 1);
                    CanbusFactory.sendParam(163, (d1 >> 1 & 1) == 0 ? 0 : 1);
                    CanbusFactory.sendParam(186, (d1 >> 2 & 1) == 0 ? 0 : 1);
                    break;
                }
                if (page == 2) {
                    CanbusFactory.sendParam(164, (d1 & 1) == 0 ? 0 : 1);
                    CanbusFactory.sendParam(165, (d1 >> 1 & 1) == 0 ? 0 : 1);
                    CanbusFactory.sendParam(166, (d1 >> 2 & 1) == 0 ? 0 : 1);
                    CanbusFactory.sendParam(167, (d1 >> 3 & 1) == 0 ? 0 : 1);
                    CanbusFactory.sendParam(168, (d1 >> 4 & 1) == 0 ? 0 : 1);
                    CanbusFactory.sendParam(169, (d1 >> 5 & 1) == 0 ? 0 : 1);
                    CanbusFactory.sendParam(170, (d1 >> 6 & 1) == 0 ? 0 : 1);
                    break;
                }
                if (page == 3) {
                    CanbusFactory.sendParam(171, (d1 & 1) == 0 ? 0 : 1);
                    CanbusFactory.sendParam(172, (d1 >> 1 & 1) == 0 ? 0 : 1);
                    break;
                }
                if (page == 4) {
                    CanbusFactory.sendParam(173, (d1 & 1) == 0 ? 0 : 1);
                    CanbusFactory.sendParam(174, (d1 >> 1 & 1) == 0 ? 0 : 1);
                    CanbusFactory.sendParam(175, (d1 >> 2 & 1) == 0 ? 0 : 1);
                    // Key 172 is also written by page 3 bit 1, so whichever page arrived last
                    // decides it.
                    CanbusFactory.sendParam(172, (d1 >> 3 & 1) == 0 ? 0 : 1);
                    break;
                }
                if (page != 5) break;
                CanbusFactory.sendParam(177, (d1 & 1) == 0 ? 0 : 1);
                CanbusFactory.sendParam(178, (d1 >> 1 & 1) == 0 ? 0 : 1);
                CanbusFactory.sendParam(179, (d1 >> 2 & 1) == 0 ? 0 : 1);
                CanbusFactory.sendParam(180, (d1 >> 3 & 1) == 0 ? 0 : 1);
                CanbusFactory.sendParam(181, (d1 >> 4 & 1) == 0 ? 0 : 1);
                CanbusFactory.sendParam(182, (d1 >> 5 & 1) == 0 ? 0 : 1);
                CanbusFactory.sendParam(183, (d1 >> 6 & 1) == 0 ? 0 : 1);
                break;
            }
            case 3: {
                byte d0 = data[offset + 2];
                byte d1 = data[offset + 3];
                byte leftTemp = data[offset + 4];
                byte rightTemp = data[offset + 5];
                byte d4 = data[offset + 6];
                CanbusFactory.sendParam(10, d0 >> 7 & 1);
                CanbusFactory.sendParam(11, d0 >> 6 & 1);
                // Parameter 12 is the inverse of d0 bit 5.
                CanbusFactory.sendParam(12, (d0 >> 5 & 1) == 0 ? 1 : 0);
                CanbusFactory.sendParam(16, d0 >> 4 & 1);
                CanbusFactory.sendParam(54, d0 >> 3 & 1);
                int fanFlag = d1 >> 4 & 1;
                // When d1 bit 4 is set, parameter 21 is 8; otherwise it is the low three bits of
                // d0 (0 to 7).
                if (fanFlag == 0) {
                    CanbusFactory.sendParam(21, d0 & 7);
                } else if (fanFlag == 1) {
                    CanbusFactory.sendParam(21, 8);
                }
                CanbusFactory.sendParam(52, d1 >> 6 & 1);
                CanbusFactory.sendParam(62, d1 >> 5 & 1);
                // air distribution: one flag per parameter key
                int flag49 = 0;
                int flag15 = 0;
                int flag18 = 0;
                int flag19 = 0;
                int flag20 = 0;
                // The low nibble of d1 selects the airflow mode. All five flags are sent on every
                // frame, so the previous mode is cleared. Example: 9 sets parameters 18, 19 and 20
                // to 1; values 0 and 10 to 15 send all zeros.
                switch (d1 & 15) {
                    case 1:
                        flag49 = 1;
                        break;
                    case 2:
                        flag15 = 1;
                        break;
                    case 3:
                        flag20 = 1;
                        break;
                    case 4:
                        flag19 = 1;
                        flag20 = 1;
                        break;
                    case 5:
                        flag19 = 1;
                        break;
                    case 6:
                        flag18 = 1;
                        flag19 = 1;
                        break;
                    case 7:
                        flag18 = 1;
                        break;
                    case 8:
                        flag18 = 1;
                        flag20 = 1;
                        break;
                    case 9:
                        flag18 = 1;
                        flag19 = 1;
                        flag20 = 1;
                        break;
                    default:
                        break;
                }
                CanbusFactory.sendParam(49, flag49);
                CanbusFactory.sendParam(15, flag15);
                CanbusFactory.sendParam(18, flag18);
                CanbusFactory.sendParam(19, flag19);
                CanbusFactory.sendParam(20, flag20);
                // The system property swaps the left and right temperature bytes before decoding.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    leftTemp = data[offset + 5];
                    rightTemp = data[offset + 4];
                }
                int left = leftTemp & 255;
                // Raw 0 and 255 pass through unchanged. Raw 1 to 28 become raw * 5 + 165, so 1
                // gives 170 and 28 gives 305. Raw 29 to 34 map to fixed values, with 30 passed as
                // 30. Raw 35 to 254 send nothing, so parameter 27 keeps its old value.
                if (left != 0 && left != 255) {
                    switch (left) {
                        case 29:
                            CanbusFactory.sendParam(27, 160);
                            break;
                        case 30:
                            CanbusFactory.sendParam(27, left);
                            break;
                        case 31:
                            CanbusFactory.sendParam(27, 165);
                            break;
                        case 32:
                            CanbusFactory.sendParam(27, 150);
                            break;
                        case 33:
                            CanbusFactory.sendParam(27, 155);
                            break;
                        case 34:
                            CanbusFactory.sendParam(27, 310);
                            break;
                        default:
                            if (left >= 1 && left <= 28) {
                                CanbusFactory.sendParam(27, left * 5 + 165);
                            }
                            break;
                    }
                } else {
                    CanbusFactory.sendParam(27, left);
                }
                int right = rightTemp & 255;
                // Same mapping as the left side, applied to parameter 28.
                if (right != 0 && right != 255) {
                    switch (right) {
                        case 29:
                            CanbusFactory.sendParam(28, 160);
                            break;
                        case 30:
                            CanbusFactory.sendParam(28, right);
                            break;
                        case 31:
                            CanbusFactory.sendParam(28, 165);
                            break;
                        case 32:
                            CanbusFactory.sendParam(28, 150);
                            break;
                        case 33:
                            CanbusFactory.sendParam(28, 155);
                            break;
                        case 34:
                            CanbusFactory.sendParam(28, 310);
                            break;
                        default:
                            if (right >= 1 && right <= 28) {
                                CanbusFactory.sendParam(28, right * 5 + 165);
                            }
                            break;
                    }
                } else {
                    CanbusFactory.sendParam(28, right);
                }
                // Two 4-bit fields: the high nibble goes to parameter 29 and the low nibble to
                // parameter 30.
                CanbusFactory.sendParam(29, d4 >> 4 & 15);
                CanbusFactory.sendParam(30, d4 & 15);
                // The climate parameters above are sent even while disabled; only the outside
                // temperature waits for the enabled check.
                if (!CanBusState.isEnabled()) break;
                byte outside = data[offset + 7];
                // Signed byte to 1000 plus ten times the value. Example: 25 gives 1250. Example:
                // 0xF6 (-10) takes the negative branch, the two's complement gives 10, and the
                // result is 1000 - 100 = 900.
                int temp = (outside & 128) > 0 ? 1000 - ((~(outside & 255) + 1 & 255) * 10) : ((outside & 255) * 10 + 1000);
                HandlerMain.tempOut(temp);
                break;
            }
            case 5: {
                byte d0 = data[offset + 2];
                byte d1 = data[offset + 3];
                // Parameters 97 to 99 are 2-bit fields from d0; the others are single bits.
                CanbusFactory.sendParam(97, d0 >> 6 & 3);
                CanbusFactory.sendParam(98, d0 >> 4 & 3);
                CanbusFactory.sendParam(99, d0 >> 2 & 3);
                CanbusFactory.sendParam(100, d0 >> 1 & 1);
                CanbusFactory.sendParam(101, d0 & 1);
                CanbusFactory.sendParam(102, d1 >> 3 & 1);
                CanbusFactory.sendParam(103, d1 & 1);
                break;
            }
            case 6: {
                byte d0 = data[offset + 2];
                byte d1 = data[offset + 3];
                CanbusFactory.sendParam(104, d0 >> 7 & 1);
                // Parameters 105, 108 and 111 are 2-bit fields; the rest are single bits.
                CanbusFactory.sendParam(105, d0 >> 5 & 3);
                CanbusFactory.sendParam(106, d0 >> 4 & 1);
                CanbusFactory.sendParam(107, d0 >> 3 & 1);
                CanbusFactory.sendParam(108, d0 >> 1 & 3);
                CanbusFactory.sendParam(109, d0 & 1);
                CanbusFactory.sendParam(110, d1 >> 7 & 1);
                CanbusFactory.sendParam(111, d1 >> 5 & 3);
                CanbusFactory.sendParam(112, d1 >> 4 & 1);
                CanbusFactory.sendParam(113, d1 >> 3 & 1);
                CanbusFactory.sendParam(114, d1 & 1);
                break;
            }
            case 10: {
                byte d0 = data[offset + 2];
                byte d1 = data[offset + 3];
                CanbusFactory.sendParam(117, d0 >> 7 & 1);
                CanbusFactory.sendParam(118, d0 >> 6 & 1);
                CanbusFactory.sendParam(119, d0 >> 5 & 1);
                CanbusFactory.sendParam(120, d0 >> 4 & 1);
                CanbusFactory.sendParam(121, d0 >> 3 & 1);
                CanbusFactory.sendParam(122, d0 >> 2 & 1);
                // Parameters 123 and 185 take the two low bits of their byte; the rest are single
                // bits.
                CanbusFactory.sendParam(123, d0 & 3);
                CanbusFactory.sendParam(124, d1 >> 7 & 1);
                CanbusFactory.sendParam(125, d1 >> 6 & 1);
                CanbusFactory.sendParam(126, d1 >> 5 & 1);
                CanbusFactory.sendParam(127, d1 >> 4 & 1);
                CanbusFactory.sendParam(128, d1 >> 3 & 1);
                CanbusFactory.sendParam(129, d1 >> 2 & 1);
                CanbusFactory.sendParam(185, d1 & 3);
                break;
            }
            case 7: {
                CanbusFactory.sendParam(184, data[offset + 2] & 1);
                break;
            }
            case 8: {
                // The number starts after the two header bytes, so two are taken off the length.
                this.decodePhoneNumber(data, offset + 2, len - 2);
                break;
            }
            case 9: {
                // Call states are handled only while DataCanbus.sExistSync is nonzero.
                if (DataCanbus.sExistSync == 0) break;
                this.handleCallState(data[offset + 2]);
                break;
            }
            case 49: {
                byte d0 = data[offset + 2];
                byte d1 = data[offset + 3];
                byte d2 = data[offset + 4];
                byte d4 = data[offset + 6];
                byte d5 = data[offset + 7];
                byte d6 = data[offset + 8];
                byte d7 = data[offset + 9];
                CanbusFactory.sendParam(187, d0 >> 7 & 1);
                CanbusFactory.sendParam(188, d0 >> 6 & 1);
                CanbusFactory.sendParam(189, d0 >> 5 & 1);
                CanbusFactory.sendParam(190, d0 >> 4 & 1);
                CanbusFactory.sendParam(132, d1 & 255);
                // Sign-magnitude style: bit 7 set turns the low 7 bits v into 255 - v. Example:
                // 0x85 gives 5, then 250.
                int value = d2 & 127;
                if ((d2 >> 7 & 1) == 1) {
                    value = 255 - value;
                }
                CanbusFactory.sendParam(133, value);
                // Big-endian 32-bit value from bytes offset + 6 to offset + 9; the byte at offset
                // + 5 is not read.
                CanbusFactory.sendParam(134, (d4 & 255) << 24 | (d5 & 255) << 16 | (d6 & 255) << 8 | d7 & 255);
                break;
            }
            case 50: {
                byte d0 = data[offset + 2];
                byte d1 = data[offset + 3];
                byte d2 = data[offset + 4];
                byte d3 = data[offset + 5];
                byte d4 = data[offset + 6];
                int first = (d0 & 255) << 8 | d1 & 255;
                // The same value goes out as an array under key 135 and as a plain int under key
                // 1032.
                CanbusFactory.sendParam(135, new int[]{first});
                CanbusFactory.sendParam(1032, first);
                CanbusFactory.sendParam(136, (d2 & 255) << 8 | d3 & 255);
                CanbusFactory.sendParam(137, d4 & 255);
                break;
            }
            case 51: {
                byte d0 = data[offset + 2];
                byte d1 = data[offset + 3];
                byte d2 = data[offset + 4];
                byte d3 = data[offset + 5];
                byte d4 = data[offset + 6];
                byte d5 = data[offset + 7];
                byte d6 = data[offset + 8];
                byte d7 = data[offset + 9];
                byte d10 = data[offset + 12];
                byte d11 = data[offset + 13];
                byte d12 = data[offset + 14];
                byte d13 = data[offset + 15];
                int first = (d0 & 255) << 8 | d1 & 255;
                CanbusFactory.sendParam(138, new int[]{first});
                int second = (d2 & 255) << 8 | d3 & 255;
                CanbusFactory.sendParam(139, new int[]{second});
                int third = (d4 & 255) << 8 | d5 & 255;
                CanbusFactory.sendParam(140, new int[]{third});
                int fourth = 255 & d7 | (d6 & 255) << 8;
                CanbusFactory.sendParam(141, new int[]{fourth});
                ModuleCallbackList[] callbacks = DataCanbus.MCLS;
                // Each of the four values is scaled by 4/10 and OR-ed with a tag: 0x2100, 0x2200,
                // 0x2300 or 0x2400. Example: first = 500 gives 200 | 0x2100 = 0x21C8. The scaled
                // value stays in the low byte only while the raw value is below 640.
                ModuleCallbackList.update(callbacks, 1049, new int[]{8, first * 4 / 10 | 8448}, null, null);
                ModuleCallbackList.update(callbacks, 1049, new int[]{8, second * 4 / 10 | 8704}, null, null);
                ModuleCallbackList.update(callbacks, 1049, new int[]{8, 8960 | third * 4 / 10}, null, null);
                ModuleCallbackList.update(callbacks, 1049, new int[]{8, fourth * 4 / 10 | 9216}, null, null);
                // Each of the four bytes gives three single-bit parameters.
                CanbusFactory.sendParam(142, d10 & 1);
                CanbusFactory.sendParam(143, d10 >> 1 & 1);
                CanbusFactory.sendParam(144, d10 >> 2 & 1);
                CanbusFactory.sendParam(145, d11 & 1);
                CanbusFactory.sendParam(146, d11 >> 1 & 1);
                CanbusFactory.sendParam(147, d11 >> 2 & 1);
                CanbusFactory.sendParam(148, d12 & 1);
                CanbusFactory.sendParam(149, d12 >> 1 & 1);
                CanbusFactory.sendParam(150, d12 >> 2 & 1);
                CanbusFactory.sendParam(151, d13 & 1);
                CanbusFactory.sendParam(152, d13 >> 1 & 1);
                CanbusFactory.sendParam(153, d13 >> 2 & 1);
                break;
            }
        }
        super.parseFrame(data, offset, len);
    }

    @Override
    public void onRelease() {
        EventMain.NE_BACKCAR.removeNotify(this.reportTask);
        EventMain.NE_ACC_ON.removeNotify(this.startTask);
        // The task is cancelled in case a countdown is still running at release.
        BusSender.cancel(this.tickTask);
    }

    public final void handleCallState(int callState) {
        // Parameter 116 gets every call state. The branches below handle 0 and 1 to 4; any other
        // state only sets the parameter.
        CanbusFactory.sendParam(0x74, callState);

        if (callState == 0) {
            // if we were on a call then go back to the source that was active right before the call happened
            if (callActive == 1 && savedSource != 12) {
                DataMain.sCmd.appId(savedSource);
            }
            callActive = 0;

        } else if (callState == 3 || callState == 2 || callState == 1 || callState == 4) {
            int modeActive = DataBt.sPhoneWork;
            // A call starts only when DataBt.sPhoneWork is 0 and no call is active, so repeated
            // active states do not overwrite savedSource.
            if (modeActive == 0 && callActive == 0) {
                callActive = 1;
                savedSource = DataMain.sAppId;

                if (DataMain.sBlackScreen != 0) {
                    HandlerMain.blackScreen(0);
                }
                // callActive is already 1 at this point, so this test reduces to being on app 12
                // with a muted source.
                if (DataMain.sAppId == 12 && callActive != 0 && DataSound.sMuteSrc != 0) {
                    HandlerSound.volSrcCmd(-4);
                }
                if (DataMain.sAppId != 12) {
                    DataMain.sCmd.appId(12);
                }
                // If the navigation package is on top, an ordered broadcast is sent with the
                // canbus package string as the required permission. Otherwise the activity is
                // started directly.
                if (JumpPage.isAppTop(DataMain.sNaviPackage)) {
                    Intent it = new Intent();
                    it.setAction("com.valdetra.onstar.xp.yinglang.showpip");
                    App.getInstance().sendOrderedBroadcast(it, "com.valdetra.canbus");
                } else {
                    Intent intent = new Intent();
                    ComponentName name = new ComponentName("com.valdetra.canbus",
                            "com.valdetra.carinfo.xp.yinglang.YLOnStarAct");
                    intent.setComponent(name);
                    intent.putExtra("onstar", "on");

                    int flags = intent.getFlags();
                    // -2097153 clears Intent flag 0x00200000, and 0x10000000
                    // (FLAG_ACTIVITY_NEW_TASK) is needed to start an activity from the Application
                    // context. Any failure to start is swallowed.
                    intent.setFlags(flags & -2097153 | 0x10000000);
                    try {
                        App.getInstance().startActivity(intent);
                    } catch (Exception ignored) {
                    }
                }
            } else if (modeActive != 0 && callActive == 0) {
                // This MCU message is written instead of starting a call. callActive stays 0, so
                // every later active state writes it again.
                ToolkitDev.writeMcu(0xE3, 0xBA, 2, 3, 0);
            }
        }
    }

    /**
     * Maps a raw air level for HandlerMain. A raw 0 always gives 10.
     */
    public final int scaleLevel(int val) {
        // Customer 21 maps raw 1 to 7 to 0 and every other value to 10. Other customers compute
        // val * 10 / 7 - 1 in integer math: 7 gives 9, 3 gives 3, 1 gives 0.
        int modeId = DataCustomer.sCustomerId;
        int level = 10;
        if (modeId == 21) {
            if (val != 0 && val < 8) {
                level = 0;
            }
        } else if (val != 0) {
            level = val * 10 / 7 - 1;
        }
        return level;
    }

    /**
     * Two digits are packed per byte, high nibble first. Nibbles 0 to 9 become digits, 10 becomes
     * '*' and 11 becomes '#'. Nibbles 12 to 14 are skipped, and 15 ends the number. Example: bytes
     * 0x12 0x3F give "123".
     */
    public final void decodePhoneNumber(byte[] data, int start, int len) {
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < len; i++) {
            int idx = start + i;
            int nibble = data[idx];
            // Masking before the shift keeps the result in 0 to 15, even for negative bytes.
            int highNibble = (nibble & 240) >> 4 & 255;
            if (highNibble == 15) {
                break;
            } else if (highNibble > -1 && highNibble < 10) {
                stringBuffer.append((char)(highNibble + 48));
            } else if (highNibble == 10) {
                stringBuffer.append('*');
            } else if (highNibble == 11) {
                stringBuffer.append('#');
            }

            int lowNibble = data[idx];
            int masked = lowNibble & 15 & 255;
            if (masked == 15) {
                break;
            } else if (masked > -1 && masked < 10) {
                stringBuffer.append((char)(masked + 48));
            } else if (masked == 10) {
                stringBuffer.append('*');
            } else if (masked == 11) {
                stringBuffer.append('#');
            }
        }

        String phoneNumber = stringBuffer.toString();
        // The stored number changes only when sendStringParamTrue returns true, and that call
        // compares against the stored number.
        boolean phoneNumberUpdated = CanbusFactory.sendStringParamTrue(115, phoneNumber, this.phoneNumber);
        if (phoneNumberUpdated) {
            this.phoneNumber = phoneNumber;
        }
    }


    /**
     * Builds a size + 4 slot packet: header, size, cmd, values, then zeros. Example: size 10 with
     * 3 values fills slots 3 to 5, and slots 6 to 13 are 0. The last slot is always 0.
     */
    public final void sendPacket(int cmd, byte size, int... values) {
        int length = size & 255;
        if (length < values.length) {
            throw new IllegalArgumentException("params data length > size!");
        }
        length += 4;
        int[] packet = new int[length];
        // -29 has the same byte bits as 227, the header used by the direct writeMcu calls.
        packet[0] = -29;
        packet[1] = size;
        // The cast keeps only the low byte, so cmd 134 is stored as -122.
        packet[2] = (byte) cmd;
        int count = values.length;
        for (int i = 0; i < count; i++) {
            // Values above 127 become negative after the byte cast. For example, 200 is stored as
            // -56.
            packet[3 + i] = (byte) (values[i] & 255);
        }
        // pad the rest of the packet with zeros
        for (int i = 3 + count; i < length; i++) {
            packet[i] = 0;
        }
        ToolkitDev.writeMcu(packet);
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Codes outside 0 to 191 are ignored. update is not used.
        if (updateCode >= 0 && updateCode < 192) {
            // Pushes the current value of the slot to this one callback only.
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }

    @Override
    public ModuleObject get(int query, int[] data, float[] fData, String[] strData) {
        // Returns null for every query.
        return null;
    }
}
