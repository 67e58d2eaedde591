/*
 * Decodes frames from the vehicle bus into parameter updates, steering-key presses, radar levels,
 * outside temperature and a caller number, and turns numbered commands into MCU writes. parseFrame
 * switches on the first byte of a frame, reads fields from offset+2 onward, publishes them through
 * CanbusUtil.sendParam, HandlerMain and CanbusKeys, and then hands every frame to
 * super.parseFrame. Key handling keeps selectedCode and tableIndex across calls, so a release
 * frame reuses the row matched by the earlier press. handleOnStarState keeps onStarActive and
 * previousMode so that state 0 can bring back the app that was in front. onInit registers
 * keyRunnable for ACC-on and onRelease removes it under the same condition, so the two calls must
 * be paired.
 */
package app.canbus;
import module.canbus.HandlerCanbus;
import module.sound.DataSound;
import module.canbus.DataCanbus;

import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemProperties;

import app.App;
import app.sound.EqState;
import module.sound.HandlerSound;
import module.bt.DataBt;
import app.canbus2.CanbusKeys;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import dev.ToolkitDev;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.customer.DataCustomer;
import util.JumpPage;
import util.ModuleCallbackList;

public class CanbusMessageHandler4 extends BaseModule {

    /**
     * Reset to 0 by handleOnStarState when state 0 arrives; case 0x02 of parseFrame declares a
     * local of the same name that hides this field inside that case.
     */
    public int state = 0;
    /**
     * 1 from the moment handleOnStarState accepts a state 1..4 until a state 0 arrives; while it
     * is 1, further states 1..4 are ignored and previousMode is not overwritten.
     */
    public int onStarActive = 0;
    /**
     * Key code of the latest key frame. Frame 0x01 forces bit 7 on, so the value lies in 128..255;
     * frame 0x02 keeps the raw byte, 0..255.
     */
    public int selectedCode = 0;
    /**
     * Row of the last table match with a non-zero code. Release frames send the value of this row,
     * not of their own code, so a release whose code is missing from the table repeats the last
     * matched key. It starts at 0, so a release before any match uses row 0.
     */
    public int tableIndex;
    /**
     * DataMain.sAppId captured when handleOnStarState activates; state 0 switches back to it
     * unless it was app 12.
     */
    public int previousMode;

    // Buffers and caches
    public String phoneNumber;

    // Lookup tables
    public int[][] KeyCanKeyTable = {
            {129, 7}, {130, 8}, {131, 3},
            {132, 4}, {133, 2}, {134, 13},
            {135, 12}, {136, 13}, {137, 12},
            {1, 25}, {2, 3}, {3, 4},
            {5, 38}, {6, 6}, {7, 21},
            {8, 22}, {9, 12}, {10, 40},
            {11, 41}, {12, 42}, {13, 43},
            {14, 44}, {15, 45}, {16, 11},
            {17, 11}, {18, 1}, {19, 56},
            {20, 2}, {21, 39}, {22, 5},
            {23, 7}, {24, 8}, {25, 33},
            {26, 32}, {27, 16}, {28, 35},
            {29, 34}, {52, 33}, {53, 32},
            {64, 53}, {80, 5}, {81, 2},
            {82, 36}, {84, 2}, {85, 1}
    };

    /**
     * Each row pairs a key code from a frame with the value passed to CanbusKeys.sendKey, in the
     * same way as KeyCanKeyTable. This table is used when carId is 0x10019.
     */
    public int[][] KeyCanKeyTable2 = {
            {129, 7}, {130, 8}, {131, 27},
            {132, 28}, {133, 2}, {134, 13},
            {135, 12}, {1, 41}, {2, 12},
            {3, 6}, {5, 24}, {6, 4},
            {7, 0}, {9, 1}, {10, 42},
            {11, 43}, {12, 44}, {13, 45},
            {16, 39}, {17, 11}, {20, 38},
            {21, 40}, {22, 3}, {27, 36},
            {54, 22}
    };

    /**
     * This table is used for carId 0x30019 and 0x60019.
     */
    public int[][] KeyCanKeyTable3 = {
            {129, 33}, {130, 32}, {131, 4},
            {132, 3}, {133, 13}, {134, 18},
            {135, 26}, {1, 4}, {2, 44},
            {3, 43}, {4, 42}, {5, 0},
            {6, 1}, {7, 39}, {8, 40},
            {9, 41}, {10, 3}, {12, 6},
            {13, 38}, {14, 11}, {15, 11},
            {18, 13}, {19, 36}, {20, 24},
            {21, 12}, {22, 45}, {23, 33},
            {24, 32}, {25, 27}, {52, 27},
            {26, 28}, {53, 28}
    };


    /**
     * Runs on the ACC-on notification registered in onInit. It writes the same command bytes as
     * cmd case 8 (227, 144, length 1) with the fixed value 0x26, and only while DataMain.sAccOn is
     * 1, so a notification that arrives with ACC off sends nothing.
     */
    public Runnable keyRunnable = new Runnable() {
        @Override
        public void run() {
            if (DataMain.sAccOn == 1) {
                ToolkitDev.writeMcu(227, 144, 1, 0x26);
            }
        }
    };

    /**
     * Turns on the key, air, door and settings features and leaves radar off for this car.
     * keyRunnable is registered only when DataCanbus.isAnalysisByServer() is true, and onRelease
     * checks the same condition before removing it.
     */
    @Override
    public void onInit() {
        settings.packageNames = new String[]{"com.valdetra.canbus"};
        settings.keyEnabled = 1;
        settings.airEnabled = 1;
        settings.doorEnabled = 1;
        settings.radarEnabled = 0;
        settings.settingsEnabled = 1;
        if (DataCanbus.isAnalysisByServer()) {
            EventMain.NE_ACC_ON.addNotify(keyRunnable, 1);
        }
    }

    /**
     * Maps command numbers to MCU writes. Each write starts with 227 and a per-command byte, then
     * the count of values and the values themselves. hasLength guards every index, so an array
     * that is too short sends nothing, and values beyond the needed count are dropped. Case 6 goes
     * through sendPacket with a 10-byte payload instead, which zero-pads short input and throws
     * IllegalArgumentException for more than 10 values. Unknown command numbers do nothing.
     */
    @Override
    public void cmd(int what, int[] iValues, float[] fValues, String[] sValues) {
        switch (what) {
            case 1:
                if (hasLength(iValues, 2)) {
                    ToolkitDev.writeMcu(227, 130, 2, iValues[0], iValues[1]);
                }
                break;
            case 3:
                if (hasLength(iValues, 2)) {
                    ToolkitDev.writeMcu(227, 131, 2, iValues[0], iValues[1]);
                }
                break;
            case 4:
                if (hasLength(iValues, 1)) {
                    ToolkitDev.writeMcu(227, 132, 1, iValues[0]);
                }
                break;
            case 5:
                if (hasLength(iValues, 1)) {
                    ToolkitDev.writeMcu(227, 133, 1, iValues[0]);
                }
                break;
            case 6:
                // For example, iValues {1, 2} produces [-29, 10, -122, 1, 2] followed by nine
                // zeros; see sendPacket.
                sendPacket(134, (byte) 10, iValues);
                break;
            case 7:
                if (hasLength(iValues, 1)) {
                    ToolkitDev.writeMcu(227, 136, 1, iValues[0]);
                }
                break;
            case 8:
                if (hasLength(iValues, 1)) {
                    ToolkitDev.writeMcu(227, 144, 1, iValues[0]);
                }
                break;
            case 9:
                if (hasLength(iValues, 1)) {
                    ToolkitDev.writeMcu(227, 139, 1, iValues[0]);
                }
                break;
            case 96:
                if (hasLength(iValues, 1)) {
                    ToolkitDev.writeMcu(227, -121, 1, iValues[0]);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Publishes the raw state as parameter 116 before acting on it, so every value, including
     * unhandled ones, reaches listeners. State 0 ends an active session, states 1..4 start one,
     * and any other value only sets the parameter.
     */
    public final void handleOnStarState(int state) {
        CanbusUtil.sendParam(116, state);
        switch (state) {
            case 0:
                // The app is restored only if a session was active and the app saved at activation
                // was not 12; a state 0 while no session is active changes no app.
                if (onStarActive == 1 && previousMode != 12) {
                    DataMain.sCmd.appId(previousMode);
                }  {
                // These resets run whether or not an app was restored, so after any state 0 the
                // next state 1..4 can activate again.
                onStarActive = 0;
                this.state = 0;
                }
                break;

            case 1:
            case 2:
            case 3:
            case 4:
                // Only activate if conditions met: no call active, no active onStar
                if (DataBt.sPhoneWork == 0 && onStarActive == 0) {
                    onStarActive = 1;
                    // Saved before the switch to app 12 below, so that state 0 can return to it.
                    previousMode = DataMain.sAppId;
                    // A black screen is lifted first so the view opened below can be seen.
                    if (DataMain.sBlackScreen != 0) {
                        HandlerMain.blackScreen(0);
                    }
                    // onStarActive was set to 1 just above, so this test reduces to the current
                    // app being 12 with DataSound.sMuteSrc non-zero; only then is volSrcCmd(-4)
                    // issued.
                    if (DataMain.sAppId == 12 && onStarActive != 0 && DataSound.sMuteSrc != 0) {
                        HandlerSound.volSrcCmd(-4);
                    }
                    // Switching only when the app is not already 12 avoids issuing the same app
                    // change twice.
                    if (DataMain.sAppId != 12) {
                        DataMain.sCmd.appId(12);
                    }
                    // When the navigation package is on top, an ordered broadcast is sent instead
                    // of starting the activity; its second argument restricts delivery to
                    // receivers holding that permission.
                    if (JumpPage.isAppTop(DataMain.sNaviPackage)) {
                        App.getInstance().sendOrderedBroadcast(new Intent("com.valdetra.onstar.xp.yinglang.showpip"), "com.valdetra.canbus");
                    } else {
                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName("com.valdetra.canbus", "com.valdetra.carinfo.xp.yinglang.YLOnStarAct"));
                        intent.putExtra("onstar", "on");
                        // Clears FLAG_ACTIVITY_RESET_TASK_IF_NEEDED and adds
                        // FLAG_ACTIVITY_NEW_TASK; an activity started from a context that is not
                        // an Activity needs FLAG_ACTIVITY_NEW_TASK.
                        intent.setFlags(intent.getFlags() & ~(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED) | Intent.FLAG_ACTIVITY_NEW_TASK);
                        // A failed start is swallowed. onStarActive stays 1 anyway, so later
                        // states 1..4 are ignored until a state 0 arrives.
                        try {
                            App.getInstance().startActivity(intent);
                        } catch (Exception e) {
                            // Ignore activity start failure
                        }
                    }
                } else if (DataBt.sPhoneWork != 0 && onStarActive == 0) {
                    // While a phone call is active and no session is running, the request is not
                    // shown; the MCU is sent command 186 instead. If a session is already active,
                    // nothing happens.
                    ToolkitDev.writeMcu(227, 186, 3, 0);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Builds an array of 4 + size ints: the header byte, payloadSize, the command, the payload
     * values, then zeros to the end. Because the payload starts at index 3, the last slot at index
     * 3 + size is always zero. Example: command 134, size 10, values {1, 2} gives 14 entries,
     * [-29, 10, -122, 1, 2, 0 ... 0].
     */
    public final void sendPacket(int command, byte payloadSize, int... payload) {
        // Masking reads the byte as unsigned, so a size of (byte) 200 (stored as -56) counts as
        // 200, while data[1] keeps the signed byte.
        int size = payloadSize & 0xFF;
        // More values than size throws; fewer values are padded with zeros.
        if (size < payload.length) {
            throw new IllegalArgumentException("params data length > size!");
        }
        int totalLength = 4 + size;
        int[] data = new int[totalLength];
        data[0] = -29; // 0xE3 as a signed byte
        data[1] = payloadSize;
        // Stored as a signed byte: 134 becomes -122, and 227 would become -29, the same value as
        // the header.
        data[2] = (byte) command;

        int payloadLength = payload.length;
        for (int i = 0; i < payloadLength; i++) {
            // Only the low 8 bits of each value survive, stored signed: 255 becomes -1 and 256
            // becomes 0.
            data[3 + i] = (byte) (payload[i] & 0xFF);
        }
        for (int i = 3 + payloadLength; i < data.length; i++) {
            data[i] = 0;
        }
        ToolkitDev.writeMcu(data);
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int mask) {
        // Only codes 0..186 index DataCanbus.DATA. Other codes are ignored without an error, so
        // that callback gets no initial value. A valid code gets its current value at once through
        // ModuleCallbackList.update.
        if (updateCode >= 0 && updateCode < 187) {
            ModuleCallbackList.update(callback, updateCode, DataCanbus.DATA[updateCode]);
        }
    }

    /**
     * Returns null for every request, so callers never receive an object from this module.
     */
    @Override
    public ModuleObject get(int module, int[] iValues, float[] fValues, String[] sValues) {
        return null;
    }

    /**
     * Maps a 0..255 level for HandlerMain. In mode 21, 0 or 8 and up give 10, and 1..7 give 0.
     * Otherwise 0 gives 10 and n gives n*10/7 - 1 with integer division: 1 gives 0, 3 gives 3, 7
     * gives 9, 255 gives 363.
     */
    public final int scaleLevel(int inputValue) {
        // In the general branch, 8 also gives 10 (80/7 = 11, minus 1) and 4 gives 4 (40/7 = 5,
        // minus 1). Customer 21 collapses every level to either 10 or 0.
        int scale = DataCustomer.sCustomerId == 21 ? ((inputValue == 0 || inputValue >= 8) ? 10 : 0) : ((inputValue == 0) ? 10 : ((inputValue * 10 / 7) - 1));
        return scale;
    }

    // Each byte holds two BCD digits; 10 is '*', 11 is '#', 15 ends the number
    public final void decodePhoneNumber(byte[] data, int offset, int count) {
        StringBuffer buffer = new StringBuffer();

        // Each byte yields up to two symbols, high nibble first. Example: bytes 0x13, 0x8F give
        // "138": the low nibble 15 of the second byte stops the loop. A 15 in a high nibble stops
        // the loop as well, before its low nibble is read.
        for(int index = 0; index < count; ++index) {
            int position = offset + index;
            int digit = (data[position] & 240) >> 4 & 255;
            if (digit == 15) {
                break;
            }

            // Nibble values 12..14 fall through every branch and are dropped without a
            // placeholder. digit + 48 is the ASCII code of the digit character.
            if (digit > -1 && digit < 10) {
                buffer.append((char)(digit + 48));
            } else if (digit == 10) {
                buffer.append('*');
            } else if (digit == 11) {
                buffer.append('#');
            }

            digit = data[position] & 15 & 255;
            if (digit == 15) {
                break;
            }

            if (digit > -1 && digit < 10) {
                buffer.append((char)(digit + 48));
            } else if (digit == 10) {
                buffer.append('*');
            } else if (digit == 11) {
                buffer.append('#');
            }
        }

        String number = buffer.toString();
        // The cached number is replaced only when HandlerCanbus.update returns true, so
        // phoneNumber holds the last number it accepted; that number is compared with the next
        // one.
        if (HandlerCanbus.update(115, number, this.phoneNumber)) {
            this.phoneNumber = number;
        }
    }

    /**
     * The first byte selects the frame type and fields are read from offset+2; data[offset+1] is
     * not read by any case here. No case checks length before indexing, so a frame shorter than
     * its case expects throws ArrayIndexOutOfBoundsException. Unlisted types go straight to
     * super.parseFrame.
     */
    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        switch(data[offset]) {
            case (byte) 0x01://key
                if(DataCanbus.isAnalysisByServer()) {
                    // ORing in 0x80 moves frame-0x01 codes 1..7 to 129..135; for example, code 3
                    // becomes 131, which matches the row {131, 3} in KeyCanKeyTable.
                    this.selectedCode = (data[offset+2] | 0x80) & 0xff;
                    int carID = DataCanbus.sCanbusId;
                    // The car ID picks the lookup table: KeyCanKeyTable for this group,
                    // KeyCanKeyTable2 for 0x10019, KeyCanKeyTable3 for 0x30019 and 0x60019. Any
                    // other ID sends no key.
                    if (carID == 0x1A || carID == 0x00fd || carID == 0x4013E || carID==0x5013E || carID == 0x20019) {
                        int i ;
                        // Linear search that stops at the first match; when nothing matches, i
                        // ends equal to the table length.
                        for( i = 0; i < this.KeyCanKeyTable.length; ++i) {
                            if (this.selectedCode == this.KeyCanKeyTable[i][0]) {
                                if (this.selectedCode != 0) {
                                    this.tableIndex = i;
                                }
                                break;
                            }
                        }
                        // A non-zero byte at offset+3 is a press, sent with 0 and only when the
                        // code was found. Zero is a release, sent with 1 using the row saved in
                        // tableIndex. Trace: code 3 pressed gives 131, row 2, sendKey(3, 0); the
                        // next release gives sendKey(3, 1) from tableIndex 2.
                        if (((Byte.valueOf(data[offset+3]))&0xff) != 0) {
                            if (i < this.KeyCanKeyTable.length) {
                                CanbusKeys.sendKey(this.KeyCanKeyTable[i][1], 0);
                            }
                        } else if (i <= this.KeyCanKeyTable.length) {
                            CanbusKeys.sendKey(this.KeyCanKeyTable[this.tableIndex][1], 1);
                        }
                    } else if (carID==0x10019) {
                        // Same press and release handling as above, with KeyCanKeyTable2.
                        int i;
                        for( i = 0; i < this.KeyCanKeyTable2.length; ++i) {
                            if (this.selectedCode == this.KeyCanKeyTable2[i][0]) {
                                if (this.selectedCode != 0) {
                                    this.tableIndex = i;
                                }
                                break;
                            }
                        }

                        if (((Byte.valueOf(data[offset+3]))&0xff) != 0) {
                            if ( i < this.KeyCanKeyTable2.length) {
                                CanbusKeys.sendKey(this.KeyCanKeyTable2[i][1], 0);
                            }
                        } else if ( i <= this.KeyCanKeyTable2.length) {
                            CanbusKeys.sendKey(this.KeyCanKeyTable2[this.tableIndex][1], 1);
                        }

                    } else if (carID==0x30019 || carID==0x60019) {
                        // Same search written as a while loop; i again ends at the table length
                        // when there is no match.
                        int i = 0 ;
                        while(i < this.KeyCanKeyTable3.length) {
                            if (this.selectedCode == this.KeyCanKeyTable3[i][0]) {
                                if (this.selectedCode != 0) {
                                    this.tableIndex = i;
                                }
                                break;
                            }
                            i ++;
                        }
                        if (((Byte.valueOf(data[offset+3]))&0xff) != 0) {
                            if (i < this.KeyCanKeyTable3.length) {
                                CanbusKeys.sendKey(this.KeyCanKeyTable3[i][1], 0);
                            }
                        } else {
                            if (i <= this.KeyCanKeyTable3.length) {
                                CanbusKeys.sendKey(this.KeyCanKeyTable3[this.tableIndex][1], 1);
                            }
                        }
                    }
                }
                break;
            case (byte) 0x02://key
                // Code 4 with state 1 calls JumpPage.canbus() for every car ID, whether or not
                // analysis is done by the server.
                int code =data[offset+2]&0xff;
                int state = data[offset+3]&0xff;
                if (state == 1 && code == 4) {
                    JumpPage.canbus();
                }
                if(DataCanbus.isAnalysisByServer()) {
                    int key =data[offset+2]&0xff;
                    // Unlike frame 0x01, bit 7 is not forced, so low codes such as 1 match rows
                    // like {1, 25}. Code 0 never updates tableIndex.
                    this.selectedCode = Byte.valueOf((byte)key)&0xff;
                    int net = Byte.valueOf(data[offset+3])&0xff;
                    int carID = DataCanbus.sCanbusId;
                    // This group differs from the one used for frame 0x01: carID 0x1A is not in
                    // it, so frame 0x02 sends no key for that ID.
                    if (carID == 0xfd || carID == 0x4013E || carID==0x5013E || carID == 0x20019) {
                        int i ;
                        for( i = 0; i < this.KeyCanKeyTable.length; ++i) {
                            if (this.selectedCode == this.KeyCanKeyTable[i][0]) {
                                if (this.selectedCode != 0) {
                                    this.tableIndex = i;
                                }
                                break;
                            }
                        }
                        // net plays the role of the byte at offset+3 above: non-zero presses the
                        // found row with 0, and zero releases the tableIndex row with 1.
                        if (net != 0) {
                            if (i < this.KeyCanKeyTable.length) {
                                CanbusKeys.sendKey(this.KeyCanKeyTable[i][1], 0);
                            }
                        } else if (i <= this.KeyCanKeyTable.length) {
                            CanbusKeys.sendKey(this.KeyCanKeyTable[this.tableIndex][1], 1);
                        }
                    } else if (carID==0x10019) {
                        int i;
                        for( i = 0; i < this.KeyCanKeyTable2.length; ++i) {
                            if (this.selectedCode == this.KeyCanKeyTable2[i][0]) {
                                if (this.selectedCode != 0) {
                                    this.tableIndex = i;
                                }
                                break;
                            }
                        }
                        if (net != 0) {
                            if ( i < this.KeyCanKeyTable2.length) {
                                CanbusKeys.sendKey(this.KeyCanKeyTable2[i][1], 0);
                            }
                        } else if ( i <= this.KeyCanKeyTable2.length) {
                            CanbusKeys.sendKey(this.KeyCanKeyTable2[this.tableIndex][1], 1);
                        }

                    } else if (carID==0x30019 || carID==0x60019) {
                        int i = 0 ;
                        while(i < this.KeyCanKeyTable3.length) {
                            if (this.selectedCode == this.KeyCanKeyTable3[i][0]) {
                                if (this.selectedCode != 0) {
                                    this.tableIndex = i;
                                }
                                break;
                            }
                            i ++;
                        }
                        if (net != 0) {
                            if (i < this.KeyCanKeyTable3.length) {
                                CanbusKeys.sendKey(this.KeyCanKeyTable3[i][1], 0);
                            }
                        } else {
                            if (i <= this.KeyCanKeyTable3.length) {
                                CanbusKeys.sendKey(this.KeyCanKeyTable3[this.tableIndex][1], 1);
                            }
                        }
                    }
                }
                break;
            case (byte) 0x03://air
                // Bits 7, 6, 5, 4 and 3 of the byte at offset+2 become the one-bit parameters 10,
                // 11, 12, 16 and 54.
                CanbusUtil.sendParam(10, (data[offset+2]) >> 7 &0x01);
                CanbusUtil.sendParam(11, (data[offset+2]) >> 6 &0x01);
                CanbusUtil.sendParam(12, (data[offset+2]) >> 5 &0x01);
                CanbusUtil.sendParam(16, (data[offset+2]) >> 4 &0x01);
                CanbusUtil.sendParam(54, (data[offset+2]) >> 3 &0x01);

                // Bit 4 of the byte at offset+3 decides parameter 21: when it is clear, the low
                // three bits of offset+2 (0..7) are sent; when it is set, 8 is sent.
                int swingState=(data[offset+3]&0xff)>>4&1;
                if(swingState==0)
                    CanbusUtil.sendParam(21,data[offset+2]&0x07);
                else if (swingState == 1) {
                    CanbusUtil.sendParam(21, 8);
                }

                CanbusUtil.sendParam(52, (data[offset+3])>> 6 & 0x01);
                // The low nibble of offset+3 (0..15) is sent raw as parameter 77 and also split
                // into flags. For example, 9 sets down, body and up; 6 sets down and body; 8 sets
                // down and up; 10..15 set no flag.
                int workFlag = ((data[offset+3]) & 0x0F)&0xff;
                int acOn = workFlag == 1 ? 1 : 0;
                int front = workFlag == 2 ? 1 : 0;
                int down = (workFlag == 6 || workFlag == 7 || workFlag == 8 || workFlag == 9) ? 1 : 0;
                int body = (workFlag == 4 || workFlag == 5 || workFlag == 6 || workFlag == 9) ? 1 : 0;
                int up = (workFlag == 3 || workFlag == 4 || workFlag == 8 || workFlag == 9) ? 1 : 0;
                CanbusUtil.sendParam(49, acOn);
                CanbusUtil.sendParam(15, front);
                CanbusUtil.sendParam(18, down);
                CanbusUtil.sendParam(19, body);
                CanbusUtil.sendParam(20, up);
                CanbusUtil.sendParam(77, workFlag);
                // The property is read on every frame, so changing it takes effect with the next
                // frame; when it is true, the bytes at offset+4 and offset+5 trade roles.
                boolean reverseTemp = SystemProperties.getBoolean(new String("persist.fyt.reversetemp"), false);
                byte r4tempMain=data[offset+4];
                byte r4tempDeputy=data[offset+5];
                if(reverseTemp){
                    r4tempDeputy=data[offset+4];
                    r4tempMain=data[offset+5];
                }
                // 0 and 255 are sent raw. Values 1..28 map to n*5 + 165 (1 gives 170, 28 gives
                // 305), 29..34 map to fixed values, and 30 is sent as 30. Values 35..254 send
                // nothing, so parameter 27 keeps its previous value.
                int _main = r4tempMain&0xFF;
                if(_main != 0 && _main != 255){
                   if(_main==29){
                       CanbusUtil.sendParam(27, 160);
                   }else if(_main==30){
                       CanbusUtil.sendParam(27,  _main);
                   }else if(_main==31){
                       CanbusUtil.sendParam(27, 165);
                   }else if(_main==32){
                       CanbusUtil.sendParam(27, 150);
                   }else if(_main==33){
                       CanbusUtil.sendParam(27, 155);
                   }else if(_main==34){
                       CanbusUtil.sendParam(27, 310);
                   }else{
                       if(_main>=1&&_main<=28){
                           CanbusUtil.sendParam(27, _main*5+165);
                       }
                   }
                } else {
                    CanbusUtil.sendParam(27,  _main);
                }
                // Same mapping for the other byte, published as parameter 28.
                int deputy = r4tempDeputy&0xFF;
                if(deputy != 0 && deputy != 255){
                    if(deputy==29){
                        CanbusUtil.sendParam(28, 160);
                    }else if(deputy==30){
                        CanbusUtil.sendParam(28,  deputy);
                    }else if(deputy==31){
                        CanbusUtil.sendParam(28, 165);
                    }else if(deputy==32){
                        CanbusUtil.sendParam(28, 150);
                    }else if(deputy==33){
                        CanbusUtil.sendParam(28, 155);
                    }else if(deputy==34){
                        CanbusUtil.sendParam(28, 310);
                    }else{
                        if(deputy>=1&&deputy<=28){
                            CanbusUtil.sendParam(28, deputy*5+165);
                        }
                    }
                } else {
                    CanbusUtil.sendParam(28, deputy);
                }

                // The byte at offset+6 is split into nibbles: the high nibble goes to parameter 29
                // and the low nibble to parameter 30.
                int fan = (data[offset+6])&0x0F;
                CanbusUtil.sendParam(29, (data[offset+6])>>4&0x0F);
                CanbusUtil.sendParam(30, fan);
                if(DataCanbus.isAnalysisByServer()) {
                    byte current = data[offset+7];
                    int tem = 0;
                    // The byte at offset+7 is read as a signed value s, and tem = 1000 + 10*s. For
                    // example, 0x05 gives 1050, and 0xFB (s = -5) gives 1000 - 5*10 = 950.
                    if ((current & 0x80) > 0) {
                        int cur = current & 0xFF;
                        tem = 1000 - (256 - cur) * 10;
                    } else {
                        tem = 1000 + (current & 0xFF) * 10;
                    }
                    HandlerMain.tempOut(tem);
                }
                break;
            case (byte) 0x05: {
                byte byte1 = data[offset+2];
                byte byte2 = data[offset+3];
                // The byte at offset+2 holds three two-bit fields (bits 7-6, 5-4, 3-2) and two
                // single bits (1 and 0) for parameters 97..101.
                CanbusUtil.sendParam(97, byte1>>6&0x03);
                CanbusUtil.sendParam(98, byte1>>4&0x03);
                CanbusUtil.sendParam(99, byte1>>2&0x03);
                CanbusUtil.sendParam(100, byte1>>1&0x01);
                CanbusUtil.sendParam(101, byte1&0x01);
                // Bit 6 of the second byte selects the layout of parameter 102: when it is clear,
                // only bit 3 is sent (0..1); when it is set, bits 5-4 are sent (0..3).
                if ((byte2>>6&0x01) == 0) {
                    CanbusUtil.sendParam(102, byte2>>3&0x01);
                } else {
                    CanbusUtil.sendParam(102, byte2>>4&0x03);
                }
                CanbusUtil.sendParam(103, byte2&0x03);
                break;
            }
            case (byte) 0x06: {
                byte byte1 = data[offset+2];
                byte byte2 = data[offset+3];
                // Both bytes use the same layout: bit 7, a two-bit field at bits 6-5, bits 4 and
                // 3, then the low bits.
                CanbusUtil.sendParam(104, byte1>>7&0x01);
                CanbusUtil.sendParam(105, byte1>>5&0x03);
                CanbusUtil.sendParam(106, byte1>>4&0x01);
                CanbusUtil.sendParam(107, byte1>>3&0x01);
                CanbusUtil.sendParam(108, byte1>>1&0x03);
                CanbusUtil.sendParam(109, byte1&0x01);
                CanbusUtil.sendParam(110, byte2>>7&0x01);
                CanbusUtil.sendParam(111, byte2>>5&0x03);
                CanbusUtil.sendParam(112, byte2>>4&0x01);
                CanbusUtil.sendParam(113, byte2>>3&0x01);
                CanbusUtil.sendParam(114, byte2&0x01);
                break;
            }
            case (byte) 0x07:
                CanbusUtil.sendParam(184, data[offset+2]&0x01);
                break;
            case (byte) 0x08:
                // Every byte after the two header bytes is treated as phone digits, so length must
                // count from offset for the read to stay inside data.
                decodePhoneNumber(data, offset+2, length-2);
                break;
            case (byte) 0x09:
                // The byte is passed signed, so values 128..255 arrive negative, match no case in
                // handleOnStarState, and only set parameter 116.
                handleOnStarState(data[offset+2]);
                break;
            case (byte) 0x0B:
                    // A 16-bit big-endian value divided by 16 with integer division; for example,
                    // bytes 0x01, 0x40 give 320 / 16 = 20.
                    CanbusUtil.sendParam(130,( ((data[offset+2]&0xFF) << 8) | (data[offset+3]&0xFF) )/16);
                break;
            case (byte) 0x0D:
                // Sent as a signed byte, so 0xFF arrives as -1.
                CanbusUtil.sendParam(131, data[offset+2]);
                break;
            case (byte) 0x0A:
                // Bits 7..2 of each byte become one-bit parameters, and the low two bits become
                // the two-bit parameters 123 and 185.
                CanbusUtil.sendParam(117, (data[offset+2])>>7&0x01);
                CanbusUtil.sendParam(118, (data[offset+2])>>6&0x01);
                CanbusUtil.sendParam(119, (data[offset+2])>>5&0x01);
                CanbusUtil.sendParam(120, (data[offset+2])>>4&0x01);
                CanbusUtil.sendParam(121, (data[offset+2])>>3&0x01);
                CanbusUtil.sendParam(122, (data[offset+2])>>2&0x01);
                CanbusUtil.sendParam(123, (data[offset+2]&0x03));
                CanbusUtil.sendParam(124, (data[offset+3])>>7&0x01);
                CanbusUtil.sendParam(125, (data[offset+3])>>6&0x01);
                CanbusUtil.sendParam(126, (data[offset+3])>>5&0x01);
                CanbusUtil.sendParam(127, (data[offset+3])>>4&0x01);
                CanbusUtil.sendParam(128, (data[offset+3])>>3&0x01);
                CanbusUtil.sendParam(129, (data[offset+3])>>2&0x01);
                CanbusUtil.sendParam(185, (data[offset+3])&0x03);
                break;
            case (byte) 0x1A:
                // The byte at offset+2 selects which group of flags the byte at offset+3 carries;
                // selectors other than 0..5 publish nothing.
                switch(data[offset+2]){
                    case 0x00:
                        CanbusUtil.sendParam(154, data[offset+3]&0x01);
                        CanbusUtil.sendParam(155, data[offset+3]>>1&0x01);
                        CanbusUtil.sendParam(156, data[offset+3]>>2&0x01);
                        CanbusUtil.sendParam(157, data[offset+3]>>3&0x01);
                        CanbusUtil.sendParam(158, data[offset+3]>>4&0x01);
                        CanbusUtil.sendParam(159, data[offset+3]>>5&0x01);
                        CanbusUtil.sendParam(160, data[offset+3]>>6&0x01);
                        CanbusUtil.sendParam(161, data[offset+3]>>7&0x01);
                        break;
                    case 0x01:
                        CanbusUtil.sendParam(162, (data[offset+3]&0x01)==0 ? 0: 1);
                        CanbusUtil.sendParam(163, (data[offset+3]>>1&0x01)==0 ? 0: 1);
                        CanbusUtil.sendParam(186, (data[offset+3]>>2&0x01)==0 ? 0: 1);
                        break;
                    case 0x02:
                        CanbusUtil.sendParam(164, (data[offset+3]&0x01)==0 ? 0: 1);
                        CanbusUtil.sendParam(165, (data[offset+3]>>1&0x01)==0 ? 0: 1);
                        CanbusUtil.sendParam(166, (data[offset+3]>>2&0x01)==0 ? 0: 1);
                        CanbusUtil.sendParam(167, (data[offset+3]>>3&0x01)==0 ? 0: 1);
                        CanbusUtil.sendParam(168, (data[offset+3]>>4&0x01)==0 ? 0: 1);
                        CanbusUtil.sendParam(169, (data[offset+3]>>5&0x01)==0 ? 0: 1);
                        CanbusUtil.sendParam(170, (data[offset+3]>>6&0x01)==0 ? 0: 1);
                        break;
                    case 0x03:
                        CanbusUtil.sendParam(171, (data[offset+3]&0x01)==0 ? 0: 1);
                        CanbusUtil.sendParam(172, (data[offset+3]>>1&0x01)==0 ? 0: 1);
                        break;
                    case 0x04:
                        CanbusUtil.sendParam(173, (data[offset+3]&0x01)==0 ? 0: 1);
                        CanbusUtil.sendParam(174, (data[offset+3]>>1&0x01)==0 ? 0: 1);
                        CanbusUtil.sendParam(175, (data[offset+3]>>2&0x01)==0 ? 0: 1);
                        // Bit 3 writes parameter 172, the same parameter that selector 0x03 sets
                        // from bit 1, so the latest frame of either kind decides its value.
                        CanbusUtil.sendParam(172, (data[offset+3]>>3&0x01)==0 ? 0: 1);
                        break;
                    case 0x05:
                        CanbusUtil.sendParam(177, (data[offset+3]&0x01)==0 ? 0: 1);
                        CanbusUtil.sendParam(178, (data[offset+3]>>1&0x01)==0 ? 0: 1);
                        CanbusUtil.sendParam(179, (data[offset+3]>>2&0x01)==0 ? 0: 1);
                        CanbusUtil.sendParam(180, (data[offset+3]>>3&0x01)==0 ? 0: 1);
                        CanbusUtil.sendParam(181, (data[offset+3]>>4&0x01)==0 ? 0: 1);
                        CanbusUtil.sendParam(182, (data[offset+3]>>5&0x01)==0 ? 0: 1);
                        CanbusUtil.sendParam(183, (data[offset+3]>>6&0x01)==0 ? 0: 1);
                        break;
                }
                break;
            case (byte) 0x23:
                if(DataCanbus.isAnalysisByServer()) {
                    // Each of the four bytes goes through scaleLevel; frame 0x23 feeds the four
                    // front positions and frame 0x22 the four rear ones, and both are ignored
                    // unless analysis is done by the server.
                    HandlerMain.radarFl(scaleLevel(data[offset+2]&0xff));
                    HandlerMain.radarFml(scaleLevel(data[offset+3]&0xff));
                    HandlerMain.radarFmr(scaleLevel(data[offset+4]&0xff));
                    HandlerMain.radarFr(scaleLevel(data[offset+5]&0xff));
                }
                break;
            case (byte) 0x22:
                if(DataCanbus.isAnalysisByServer()) {
                    HandlerMain.radarRl(scaleLevel(data[offset+2]&0xff));
                    HandlerMain.radarRml(scaleLevel(data[offset+3]&0xff));
                    HandlerMain.radarRmr(scaleLevel(data[offset+4]&0xff));
                    HandlerMain.radarRr(scaleLevel(data[offset+5]&0xff));
                }
                break;

            case (byte) 0x24:
                int data10 = (data[offset + 2]);
                // The driver side swaps which of bits 7 and 6 feeds parameters 1 and 2; bits 5, 4
                // and 3 are mapped the same way on either side.
                if (DataCanbus.sDriverOnRight == 0) {
                    CanbusUtil.sendParam(2, (data10 >> 7) & 0x01);
                    CanbusUtil.sendParam(1, (data10 >> 6) & 0x01);
                } else {
                    CanbusUtil.sendParam(2, (data10 >> 6) & 0x01);
                    CanbusUtil.sendParam(1, (data10 >> 7) & 0x01);
                }
                CanbusUtil.sendParam(4, (data10 >> 5) & 0x01);
                CanbusUtil.sendParam(3, (data10 >> 4) & 0x01);
                CanbusUtil.sendParam(5, (data10 >> 3) & 0x01);
                break;

            case (byte) 0x26:
                // The two raw signed bytes go to HandlerCanbus.HandguijNew together with false and
                // 7800; how they are read is decided there.
                HandlerCanbus.HandguijNew(data[offset+2], data[offset+3], false, 7800);
                break;

            case (byte) 0x31: {
                // The bytes at offset+2 and offset+5 are skipped.
                byte byte1 = data[offset+3];
                byte byte2 = data[offset+4];
                byte byte3 = data[offset+6];
                byte byte4 = data[offset+7];
                byte byte5 = data[offset+8];
                byte byte6 = data[offset+9];
                CanbusUtil.sendParam(132, byte1&0xff);
                // Bit 7 marks a negative value, the rest is its magnitude
                int magnitude = byte2&0x7f;
                // A sign-and-magnitude byte is folded into 0..255: 0x85 (magnitude 5, bit 7 set)
                // gives 250, and 0x05 gives 5.
                CanbusUtil.sendParam(133, (byte2>>7&0x01) == 1 ? 255 - magnitude : magnitude);
                // Four bytes are combined big-endian into an int; a top byte of 0x80 or more makes
                // the result negative.
                CanbusUtil.sendParam(134, (byte3&0xff) << 24 | (byte4&0xff) << 16 | (byte5&0xff) << 8 | byte6&0xff);
                break;
            }

            case (byte) 0x32: {
                byte byte1 = data[offset+2];
                byte byte2 = data[offset+3];
                byte byte3 = data[offset+4];
                byte byte4 = data[offset+5];
                byte byte5 = data[offset+6];
                int[] values = new int[1];
                // A big-endian 16-bit value, for example 0x12, 0x34 gives 4660, published both as
                // a one-element array under 135 and as a scalar under 1032.
                int combined = values[0] = (byte1&0xff) << 8 | byte2&0xff;
                CanbusUtil.sendParamArray(135, values);
                CanbusUtil.sendParam(1032, combined);
                CanbusUtil.sendParam(136, (byte3&0xff) << 8 | byte4&0xff);
                CanbusUtil.sendParam(137, byte5&0xff);
                break;
            }

            case (byte) 0x33: {
                // Reads 14 bytes from offset+2 and skips start+8 and start+9; the first eight
                // bytes form four big-endian 16-bit values, the last four carry flags.
                int start = offset + 2;
                byte byte1 = data[start];
                byte byte2 = data[start+1];
                byte byte3 = data[start+2];
                byte byte4 = data[start+3];
                byte byte5 = data[start+4];
                byte byte6 = data[start+5];
                byte byte7 = data[start+6];
                byte byte8 = data[start+7];
                byte byte9 = data[start+10];
                byte byte10 = data[start+11];
                byte byte11 = data[start+12];
                byte byte12 = data[start+13];
                CanbusUtil.sendParam(138, (byte1&0xff) << 8 | byte2&0xff);
                CanbusUtil.sendParam(139, (byte3&0xff) << 8 | byte4&0xff);
                CanbusUtil.sendParam(140, (byte5&0xff) << 8 | byte6&0xff);
                CanbusUtil.sendParam(141, 0xff & byte8 | (byte7&0xff) << 8);
                // Only the low three bits of each of the four flag bytes are used, three
                // parameters per byte, 142 through 153.
                CanbusUtil.sendParam(142, byte9&0x01);
                CanbusUtil.sendParam(143, byte9>>1&0x01);
                CanbusUtil.sendParam(144, byte9>>2&0x01);
                CanbusUtil.sendParam(145, byte10&0x01);
                CanbusUtil.sendParam(146, byte10>>1&0x01);
                CanbusUtil.sendParam(147, byte10>>2&0x01);
                CanbusUtil.sendParam(148, byte11&0x01);
                CanbusUtil.sendParam(149, byte11>>1&0x01);
                CanbusUtil.sendParam(150, byte11>>2&0x01);
                CanbusUtil.sendParam(151, byte12&0x01);
                CanbusUtil.sendParam(152, byte12>>1&0x01);
                CanbusUtil.sendParam(153, byte12>>2&0x01);
                break;
            }
        }
        // Runs after every frame type, handled or not.
        super.parseFrame(data, offset, length);
    }

    @Override
    public void onRelease() {
        // The condition is evaluated again here, so it must give the same result as in onInit for
        // keyRunnable to be removed.
        if (DataCanbus.isAnalysisByServer()) {
            EventMain.NE_ACC_ON.removeNotify(this.keyRunnable);
        }
    }
}
