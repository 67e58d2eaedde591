/*
 * Turns the vehicle's bus frames into key presses and releases, radar levels, a steering angle,
 * knob turns, parameter values and a display name, and turns numbered UI commands into MCU writes.
 * parseFrame dispatches on the byte after offset. Its key frames look a received code up in
 * codeMapA or codeMapB and send the key from the matching row, while matchedIndex and
 * lastMatchIndex remember the held row so that a later frame can release it. onInit registers a
 * clock task on a queue and two observers, and onRelease must run afterwards to remove all three.
 * cmd validates and normalises values[0], and the small send helpers then build each MCU write.
 */
package module.canbus;

import com.valdetra.ipc.ModuleObject;

import com.valdetra.ipc.IModuleCallback;

import app.canbus.BaseModule;
import app.canbus.CanCommands;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;
import app.canbus.ModuleConfig;

import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import util.ModuleCallbackList;
import dev.ToolkitDev;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;

/**
 * Handles one vehicle's bus frames. codeMapA and codeMapB must keep the same length and the same
 * first column in the same order, because an index found in one table is used to read the other.
 */
public class CAR_0092_WC2_DS5LS extends BaseModule {
    /**
     * Both tables hold 54 rows and no row has code 0, so a received 0 never matches and always
     * takes the not-found path.
     */
    public int[][] codeMapA;
    public int[][] codeMapB;

    /**
     * Holds the last key code from a type 17 frame, masked to 0..255. It is overwritten on every
     * such frame while DataCanbus.isAnalysisByServer() is true, and it is read only while that
     * frame is handled.
     */
    public int code;
    /**
     * 255 means no key is held. It is checked before a release is sent, and it is restored after
     * one.
     */
    public int lastMatchIndex = 255;
    /**
     * Holds the row index of the key held by type 17 frames, with 255 for none. It is kept apart
     * from lastMatchIndex, which only type 33 frames use, so neither frame type releases the
     * other's key.
     */
    public int matchedIndex = 255;
    /**
     * Holds the type 33 key byte with bit 7 forced on, so it can only match first-column values of
     * 128 or more, that is, the rows from 129 to 192.
     */
    public int sourceKey;

    /**
     * Runs on each NE_BACKCAR notification, but only when onInit registered it. It writes the same
     * frame that sendOption(11, ...) would, so it sets the option that cmd code 2 also sets, with
     * -128 or 0 where cmd sends 1 or 0.
     */
    public Runnable backlightTask = new Runnable() {
        @Override
        public void run() {
            // Mode 1 sends -128, which is the byte with only the top bit set. Any other mode sends
            // 0.
            if (DataMain.sHostBackcar == 1) {
                // In every writeMcu call here, the second argument equals the number of bytes
                // after the command byte. Here that is 2, the option 11 and the value.
                ToolkitDev.writeMcu(227, 2, 123, 11, -128);
            } else {
                ToolkitDev.writeMcu(227, 2, 123, 11, 0);
            }
        }
    };

    /**
     * Queued in onInit and dequeued in onRelease. Each run reads the current local time and the
     * 24-hour setting from the platform and sends them in one 10-byte write.
     */
    public Runnable clockSyncTask = new Runnable() {
        @Override
        public void run() {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            boolean is24Hour = DateFormat.is24HourFormat(App.getInstance());
            // Time.month is 0-based, so 1 is added to give 1 to 12. The year is sent as an offset
            // from 2000, for example 2024 becomes 24. The 24-hour flag is sent as 1 or 0.
            ToolkitDev.writeMcu(227, 10, -53, (byte) (time.year - 2000), (byte) (time.month + 1), (byte) time.monthDay, (byte) time.hour, (byte) time.minute, is24Hour ? 1 : 0, 0, 0, 0, 0);
        }
    };

    /**
     * Runs on each NE_LANGUAGE notification and forwards DataMain.sLanguage through applyToggle to
     * sendToggle, so language 0 is written as 1 and any other value as 2.
     */
    public Runnable settingSyncTask = new Runnable() {
        @Override
        public void run() {
            applyToggle(CAR_0092_WC2_DS5LS.this, DataMain.sLanguage);
        }
    };

    /**
     * Each row is {received code, key to send}. A value of -1 means the code is recognised but has
     * no key. The two tables differ only in the second column of some rows, for example 134, 135
     * and 151 to 175.
     */
    public CAR_0092_WC2_DS5LS() {
        int[] row2 = {2, 8};
        int[] row3 = {3, 12};
        int[] row4 = {4, -1};
        int[] row5 = {5, -1};
        int[] row6 = {6, -1};
        int[] row7 = {7, -1};
        int[] row8 = {8, -1};
        int[] row9 = {9, -1};
        int[] row10 = {10, -1};
        int[] row11 = {11, 2};
        int[] row12 = {12, -1};
        int[] row13 = {13, -1};
        int[] row14 = {14, -1};
        int[] row15 = {15, 29};
        int[] row16 = {16, -1};
        int[] row17 = {17, 3};
        int[] row18 = {18, 4};
        int[] row19 = {19, 1};
        int[] row20 = {20, -1};
        int[] row21 = {21, -1};
        int[] row22 = {64, 18};
        int[] row23 = {129, 25};
        int[] row24 = {130, -1};
        int[] row25 = {131, -1};
        int[] row26 = {132, -1};
        int[] row27 = {133, -1};
        int[] row28 = {134, 72};
        int[] row29 = {135, 25};
        int[] row30 = {136, -1};
        int[] row31 = {137, 12};
        int[] row32 = {138, 40};
        int[] row33 = {139, 41};
        int[] row34 = {140, 42};
        int[] row35 = {141, 43};
        int[] row36 = {142, 44};
        int[] row37 = {143, 45};
        int[] row38 = {144, -1};
        int[] row39 = {145, 11};
        int[] row40 = {146, -1};
        int[] row41 = {147, -1};
        int[] row42 = {148, -1};
        int[] row43 = {149, -1};
        int[] row44 = {150, -1};
        int[] row45 = {151, 67};
        int[] row46 = {152, 68};
        int[] row47 = {153, 3};
        int[] row48 = {154, 4};
        int[] row49 = {170, 2};
        int[] row50 = {172, 12};
        int[] row51 = {173, 58};
        int[] row52 = {174, 21};
        int[] row53 = {175, 71};
        int[] row54 = {192, 18};
        // The first row {1, 7} is written inline, which gives 54 rows at indexes 0 to 53. Row N of
        // the list sits at index N - 1, so code 17 is at index 16.
        this.codeMapA = new int[][]{{1, 7}, row2, row3, row4, row5, row6, row7, row8, row9, row10, row11, row12, row13, row14, row15, row16, row17, row18, row19, row20, row21, row22, row23, row24, row25, row26, row27, row28, row29, row30, row31, row32, row33, row34, row35, row36, row37, row38, row39, row40, row41, row42, row43, row44, row45, row46, row47, row48, row49, row50, row51, row52, row53, row54};
        int[] rowB2 = {2, 8};
        int[] rowB3 = {3, 12};
        int[] rowB4 = {4, -1};
        int[] rowB5 = {5, -1};
        int[] rowB6 = {6, -1};
        int[] rowB7 = {7, -1};
        int[] rowB8 = {8, -1};
        int[] rowB9 = {9, -1};
        int[] rowB10 = {10, -1};
        int[] rowB11 = {11, 2};
        int[] rowB12 = {12, -1};
        int[] rowB13 = {13, -1};
        int[] rowB14 = {14, -1};
        int[] rowB15 = {15, 29};
        int[] rowB16 = {16, -1};
        int[] rowB17 = {17, 3};
        int[] rowB18 = {18, 4};
        int[] rowB19 = {19, 1};
        int[] rowB20 = {20, -1};
        int[] rowB21 = {21, -1};
        int[] rowB22 = {64, 18};
        int[] rowB23 = {129, 25};
        int[] rowB24 = {130, -1};
        int[] rowB25 = {131, -1};
        int[] rowB26 = {132, -1};
        int[] rowB27 = {133, -1};
        int[] rowB28 = {134, 6};
        int[] rowB29 = {135, 5};
        int[] rowB30 = {136, -1};
        int[] rowB31 = {137, 12};
        int[] rowB32 = {138, 40};
        int[] rowB33 = {139, 41};
        int[] rowB34 = {140, 42};
        int[] rowB35 = {141, 43};
        int[] rowB36 = {142, 44};
        int[] rowB37 = {143, 45};
        int[] rowB38 = {144, -1};
        int[] rowB39 = {145, 11};
        int[] rowB40 = {146, -1};
        int[] rowB41 = {147, -1};
        int[] rowB42 = {148, -1};
        int[] rowB43 = {149, -1};
        int[] rowB44 = {150, -1};
        int[] rowB45 = {151, 3};
        int[] rowB46 = {152, 4};
        int[] rowB47 = {153, 68};
        int[] rowB48 = {154, 67};
        int[] rowB49 = {170, 29};
        int[] rowB50 = {172, 2};
        int[] rowB51 = {173, 22};
        int[] rowB52 = {174, 1};
        int[] rowB53 = {175, 21};
        int[] rowB54 = {192, 18};
        // codeMapB is built with the same 54 first-column codes in the same order, which keeps an
        // index found in one table valid in the other. The searches are linear and stop at the
        // first match, so a duplicated code would leave its later rows unreachable.
        this.codeMapB = new int[][]{{1, 7}, rowB2, rowB3, rowB4, rowB5, rowB6, rowB7, rowB8, rowB9, rowB10, rowB11, rowB12, rowB13, rowB14, rowB15, rowB16, rowB17, rowB18, rowB19, rowB20, rowB21, rowB22, rowB23, rowB24, rowB25, rowB26, rowB27, rowB28, rowB29, rowB30, rowB31, rowB32, rowB33, rowB34, rowB35, rowB36, rowB37, rowB38, rowB39, rowB40, rowB41, rowB42, rowB43, rowB44, rowB45, rowB46, rowB47, rowB48, rowB49, rowB50, rowB51, rowB52, rowB53, rowB54};
    }

    /**
     * Static bridge that settingSyncTask uses to call the instance method sendToggle on the given
     * module.
     */
    public static void applyToggle(CAR_0092_WC2_DS5LS module, int state) {
        module.sendToggle(state);
    }

    // Maps a 0-7 level onto 0-10; anything above 7 becomes 15.
    public static int scaleToNibble(int value) {
        if (value > 7) {
            return 15;
        }
        // Integer division rounds down, so 7 gives 10, 3 gives 30 / 7 = 4 and 0 gives 0, while 8
        // gives 15. Callers here pass bytes masked to 0..255, so negative input does not occur.
        return (value * 10) / 7;
    }

    @Override
    public void onInit() {
        // The flag values are written before the queue and observer registrations below.
        ModuleConfig moduleConfig = this.settings;
        moduleConfig.packageNames = new String[]{"com.valdetra.canbus"};
        moduleConfig.initFlag = 1;
        moduleConfig.clearFlag = 0;
        moduleConfig.activeFlag = 1;
        moduleConfig.optionFlag = 0;
        CanbusFactory.addToQueueJ(this.clockSyncTask);
        EventMain.NE_LANGUAGE.addNotify(this.settingSyncTask, 1);
        // The backlight observer is added only if the bus is ready at init. onRelease removes it
        // either way.
        if (DataCanbus.isAnalysisByServer()) {
            EventMain.NE_BACKCAR.addNotify(this.backlightTask, 1);
        }
    }

    @Override
    public void cmd(int code, int[] values, float[] floatValues, String[] strValues) {
        // Each handled code except 20 returns at once when values is null or empty. The normalised
        // value is written back into values[0] before it is sent, so the caller's array is
        // changed. Codes 0 to 10 map to option ids 1, 2, 11, 4, 5, 6, 8, 9, 10, 12 and 13. Any
        // code not listed, such as 16 or 21, falls to default and sends nothing.
        switch (code) {
            case 0 :
                if (values == null || values.length <= 0) {
                    return;
                }
                // Any non-zero value becomes 1 before it is sent.
                values[0] = values[0] != 0 ? 1 : 0;
                sendOption(1, values[0]);
                return;
            case 1:
                if (values == null || values.length <= 0) {
                    return;
                }
                values[0] = values[0] != 0 ? 1 : 0;
                sendOption(2, values[0]);
                return;
            case 2:
                if (values == null || values.length <= 0) {
                    return;
                }
                values[0] = values[0] != 0 ? 1 : 0;
                sendOption(11, values[0]);
                return;
            case 3:
                if (values == null || values.length <= 0) {
                    return;
                }
                values[0] = values[0] != 0 ? 1 : 0;
                sendOption(4, values[0]);
                return;
            case 4:
                if (values == null || values.length <= 0) {
                    return;
                }
                values[0] = values[0] != 0 ? 1 : 0;
                sendOption(5, values[0]);
                return;
            case 5 :
                if (values == null || values.length <= 0) {
                    return;
                }
                // This is clamped to 0..3. For example, -2 sends 0 and 9 sends 3.
                values[0] = values[0] < 0 ? 0 : values[0] > 3 ? 3 : values[0];
                sendOption(6, values[0]);
                return;
            case 6 :
                if (values == null || values.length <= 0) {
                    return;
                }
                values[0] = values[0] != 0 ? 1 : 0;
                sendOption(8, values[0]);
                return;
            case 7 :
                if (values == null || values.length <= 0) {
                    return;
                }
                // This uses the same 0..3 clamp as code 5 and writes the result to option 9.
                values[0] = values[0] < 0 ? 0 : values[0] > 3 ? 3 : values[0];
                sendOption(9, values[0]);
                return;
            case 8 :
                if (values == null || values.length <= 0) {
                    return;
                }
                // This is not clamped. sendOption keeps only the low 8 bits, so 260 is sent as 4.
                sendOption(10, values[0]);
                return;
            case 9 :
                if (values == null || values.length <= 0) {
                    return;
                }
                values[0] = values[0] != 0 ? 1 : 0;
                sendOption(12, values[0]);
                return;
            case 10:
                if (values == null || values.length <= 0) {
                    return;
                }
                values[0] = values[0] != 0 ? 1 : 0;
                sendOption(13, values[0]);
                return;
            case 11:
                if (values == null || values.length <= 0) {
                    return;
                }
                values[0] = values[0] != 0 ? 1 : 0;
                // Codes 11 to 15 use the alternate command with sub-ids 1 to 5.
                sendOptionAlt(1, values[0]);
                return;
            case 12:
                if (values == null || values.length <= 0) {
                    return;
                }
                values[0] = values[0] != 0 ? 1 : 0;
                sendOptionAlt(2, values[0]);
                return;
            case 13:
                if (values == null || values.length <= 0) {
                    return;
                }
                values[0] = values[0] != 0 ? 1 : 0;
                sendOptionAlt(3, values[0]);
                return;
            case 14:
                if (values == null || values.length <= 0) {
                    return;
                }
                values[0] = values[0] != 0 ? 1 : 0;
                sendOptionAlt(4, values[0]);
                return;
            case 15:
                if (values == null || values.length <= 0) {
                    return;
                }
                values[0] = values[0] != 0 ? 1 : 0;
                sendOptionAlt(5, values[0]);
                return;
            // This code needs no values and sends a fixed command.
            case 20:
                ToolkitDev.writeMcu(227, 2, -116, 1, -1);
                return;
            case 24:
                if (values == null || values.length <= 0) {
                    return;
                }
                // The value is truncated to a byte in sendBrightness.
                sendBrightness(values[0]);
                return;
            case 51:
                if (values == null || values.length <= 0) {
                    return;
                }
                // The incoming 0-based value is shifted to 1-based and then clamped to 1..3. For
                // example, 0 sends 1 and 5 sends 3.
                values[0]++;
                values[0] = values[0] < 1 ? 1 : values[0] > 3 ? 3 : values[0];
                ToolkitDev.writeMcu(227, 2, -54, 5, (byte) values[0]);
                return;
            case 53:
                if (values == null || values.length <= 0) {
                    return;
                }
                values[0] = values[0] != 0 ? 1 : 0;
                // After the step above the value is 0 or 1, so this sends 1 for a zero input and 2
                // for any non-zero input.
                values[0]++;
                ToolkitDev.writeMcu(227, 2, -54, 3, (byte) values[0]);
                return;
            default :
                return;
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // The frame type is the signed byte after offset, so types of 128 and above arrive as
        // negative cases such as -63 and -16. Each case reads fixed positions from offset, up to
        // offset + 9 for types 17 and 65, so the buffer must hold that many bytes.
        switch (data[offset + 1]) {
            case 17: {
                int command = data[offset + 4] & 255;
                int state = data[offset + 5] & 255;
                // This update happens whether or not isAnalysisByServer is true, and only for
                // command 20 with state 1.
                if (command == 20 && state == 1) {
                    DataCanbus.MCLS[115].update(115, new int[]{1}, null, null);
                }
                if (DataCanbus.isAnalysisByServer()) {
                    // Bit 5 of byte 2 decides the radar call. A byte of 32 or 48 gives radar(1),
                    // and a byte of 16 gives radar(0).
                    if ((((data[offset + 2] & 255) & 32) >> 5) == 1) {
                        HandlerMain.radar(1);
                    } else {
                        HandlerMain.radar(0);
                    }
                    byte cmdByte = data[offset + 4];
                    byte valueByte = data[offset + 5];
                    this.code = cmdByte & 255;
                    // Find the table row of the received key code
                    int index = 0;
                    // If no row matches, index ends equal to the table length, which the steps
                    // below treat as an unknown code. matchedIndex is overwritten only on a match,
                    // so an unknown code keeps the row that is to be released.
                    if (DataCanbus.sCanbusId == 65626) {
                        while (index < this.codeMapA.length) {
                            if (this.code == this.codeMapA[index][0]) {
                                if (this.code != 0) {
                                    this.matchedIndex = index;
                                }
                                break;
                            }
                            index++;
                        }
                    } else {
                        while (index < this.codeMapB.length) {
                            if (this.code == this.codeMapB[index][0]) {
                                if (this.code != 0) {
                                    this.matchedIndex = index;
                                }
                                break;
                            }
                            index++;
                        }
                    }
                    // A zero state byte sends nothing from this frame, including the steering
                    // angle.
                    if ((valueByte & 255) != 0) {
                        // For example, code 17 with a non-zero state finds index 16 and presses
                        // key 3, and both tables agree on that row. A later frame with code 0 and
                        // a non-zero state finds no row and releases key 3.
                        if (index < this.codeMapA.length) {
                            if (DataCanbus.sCanbusId == 65628) {
                                CanCommands.BusSender.sendKey(this.codeMapA[index][1], 0);
                            } else {
                                CanCommands.BusSender.sendKey(this.codeMapB[index][1], 0);
                            }
                        } else {
                            // An unknown code releases (1) the row that was last pressed, and then
                            // clears it to 255.
                            int previous = this.matchedIndex;
                            if (previous < this.codeMapA.length && previous != 255) {
                                if (DataCanbus.sCanbusId == 65628) {
                                    CanCommands.BusSender.sendKey(this.codeMapA[previous][1], 1);
                                } else {
                                    CanCommands.BusSender.sendKey(this.codeMapB[previous][1], 1);
                                }
                            }
                            // The reset runs even when no row was held, so a run of unknown codes
                            // sends at most one release.
                            this.matchedIndex = 255;
                        }
                        // Byte 9 is passed before byte 8.
                        CanbusFactory.sendSteerAngleSigned16(data[offset + 9], data[offset + 8], true, 540);
                    }
                }
                return;
            }
            case 18: {
                // When sDriverOnRight is 0, bit 7 feeds param 1 and bit 6 feeds param 2, and
                // otherwise the two swap. Bits 5, 4 and 3 always feed params 3, 4 and 5. flags is
                // a signed byte, but each shift is masked with 1, so for -128 the step (flags >>
                // 7) & 1 still gives 1.
                byte flags = data[offset + 4];
                // sideSwap exchanges which of bits 7 and 6 feed params 1 and 2.
                if (DataCanbus.sDriverOnRight == 0) {
                    CanbusFactory.sendParam(1, (flags >> 7) & 1);
                    CanbusFactory.sendParam(2, (flags >> 6) & 1);
                } else {
                    CanbusFactory.sendParam(1, (flags >> 6) & 1);
                    CanbusFactory.sendParam(2, (flags >> 7) & 1);
                }
                CanbusFactory.sendParam(3, (flags >> 5) & 1);
                CanbusFactory.sendParam(4, (flags >> 4) & 1);
                CanbusFactory.sendParam(5, (flags >> 3) & 1);
                return;
            }
            case 19:
                // Each value is a 16-bit word, high byte first. For example, 0x01 then 0x2C gives
                // 300.
                CanbusFactory.sendParam(102, (data[offset + 3] & 255) | ((data[offset + 2] & 255) << 8));
                // The last value of each type 19, 20 and 21 frame goes through the int[] form of
                // sendParam, and the others go through the int form.
                CanbusFactory.sendParam(103, new int[]{(data[offset + 5] & 255) | ((data[offset + 4] & 255) << 8)});
                return;
            case 20:
                // Type 20 reads three words from the byte pairs 2-3, 4-5 and 6-7 for params 104,
                // 99 and 100. Type 21 does the same for params 101, 105 and 106.
                CanbusFactory.sendParam(104, (data[offset + 3] & 255) | ((data[offset + 2] & 255) << 8));
                CanbusFactory.sendParam(99, (data[offset + 5] & 255) | ((data[offset + 4] & 255) << 8));
                CanbusFactory.sendParam(100, new int[]{(data[offset + 7] & 255) | ((data[offset + 6] & 255) << 8)});
                return;
            case 21:
                CanbusFactory.sendParam(101, (data[offset + 3] & 255) | ((data[offset + 2] & 255) << 8));
                CanbusFactory.sendParam(105, (data[offset + 5] & 255) | ((data[offset + 4] & 255) << 8));
                CanbusFactory.sendParam(106, new int[]{(data[offset + 7] & 255) | ((data[offset + 6] & 255) << 8)});
                return;
            case 33: {
                if (DataCanbus.isAnalysisByServer()) {
                    // Setting the top bit maps the raw byte onto the 128 to 255 rows. For example,
                    // 0x05 becomes 133.
                    this.sourceKey = (data[offset + 2] & 255) | 0x80;
                    byte sourceByte = data[offset + 3];
                    // The search always uses codeMapA, and the shared first column lets the found
                    // index read codeMapB as well. lastMatchIndex is replaced on any match, so a
                    // zero-state frame that carries a different known code releases that code's
                    // row rather than the row pressed earlier.
                    int index = 0;
                    while (index < this.codeMapA.length) {
                        if (this.sourceKey == this.codeMapA[index][0]) {
                            if (this.sourceKey != 0) {
                                this.lastMatchIndex = index;
                            }
                            break;
                        }
                        index++;
                    }
                    // A non-zero state presses the matched key with 0. A zero state releases the
                    // last pressed row with 1.
                    if ((sourceByte & 255) != 0) {
                        if (index < this.codeMapA.length) {
                            // Both press branches return before the reset below, so lastMatchIndex
                            // stays set until a zero-state frame arrives. For example, byte 6
                            // becomes 134 at index 27, which presses key 72 from codeMapA or key 6
                            // from codeMapB.
                            if (DataCanbus.sCanbusId == 65628) {
                                CanCommands.BusSender.sendKey(this.codeMapA[index][1], 0);
                                return;
                            }
                            CanCommands.BusSender.sendKey(this.codeMapB[index][1], 0);
                        }
                        return;
                    }
                    int previous = this.lastMatchIndex;
                    // The bound check and the 255 test send a release only when a row is held. The
                    // reset below then stops a second zero-state frame from releasing again.
                    if (previous < this.codeMapA.length && previous != 255) {
                        if (DataCanbus.sCanbusId == 65628) {
                            CanCommands.BusSender.sendKey(this.codeMapA[previous][1], 1);
                        } else {
                            CanCommands.BusSender.sendKey(this.codeMapB[previous][1], 1);
                        }
                    }
                    this.lastMatchIndex = 255;
                }
                return;
            }
            case 34:
                if (DataCanbus.isAnalysisByServer()) {
                    // Byte 2 selects the knob: 1 is the first knob, and 2 or 3 is the second. A
                    // zero step is ignored. A step byte below 128 turns up, and 128 or more turns
                    // down.
                    if (data[offset + 2] == 1 && data[offset + 3] != 0) {
                        // The step is masked before it is compared, so a raw -1 counts as 255 and
                        // turns the first knob down.
                        if ((data[offset + 3] & 255) < 128) {
                            HandlerMain.mcuKeyVolUp();
                            return;
                        } else {
                            HandlerMain.mcuKeyVolDown();
                            return;
                        }
                    } else if ((data[offset + 2] == 2 || data[offset + 2] == 3) && data[offset + 3] != 0) {
                        if ((data[offset + 3] & 255) < 128) {
                            HandlerMain.mcuKeyRight();
                            return;
                        } else {
                            HandlerMain.mcuKeyLeft();
                            return;
                        }
                    } else {
                        return;
                    }
                }
                return;
            case 65:
                // Bytes 2 to 5 go to the four radarR calls and bytes 6 to 9 to the four radarF
                // calls. A raw 7 is passed on as 10, and any value above 7 is passed on as 15.
                if (DataCanbus.isAnalysisByServer()) {
                    // Eight levels are read from bytes 2 to 9. Each is rescaled by scaleToNibble.
                    HandlerMain.radarRl(scaleToNibble(data[offset + 2] & 255));
                    HandlerMain.radarRml(scaleToNibble(data[offset + 3] & 255));
                    HandlerMain.radarRmr(scaleToNibble(data[offset + 4] & 255));
                    HandlerMain.radarRr(scaleToNibble(data[offset + 5] & 255));
                    HandlerMain.radarFl(scaleToNibble(data[offset + 6] & 255));
                    HandlerMain.radarFml(scaleToNibble(data[offset + 7] & 255));
                    HandlerMain.radarFmr(scaleToNibble(data[offset + 8] & 255));
                    HandlerMain.radarFr(scaleToNibble(data[offset + 9] & 255));
                    return;
                }
                return;
            case -63:
                // Bit 5 of byte 2 moves to bit 7, and bit 5 of byte 3 moves to bit 0. For example,
                // both bits set gives 128 | 1 = 129.
                CanbusFactory.sendParam(117, ((data[offset + 2] & 32) << 2) | ((data[offset + 3] & 32) >> 5));
                // Bit 3 of byte 2 moves to bit 7, and bits 1 and 2 of byte 3 move to bits 0 and 1.
                // For example, 0x08 and 0x06 give 128 | 3 = 131.
                CanbusFactory.sendParam(118, ((data[offset + 2] & 8) << 4) | ((data[offset + 3] & 6) >> 1));
                return;
            case 118: {
                // Only bit 7 of byte 2 and bits 6 and 2 of byte 3 are read. Each shift is masked
                // with 1, so the sign of the bytes has no effect.
                byte flagsA = data[offset + 2];
                byte flagsB = data[offset + 3];
                CanbusFactory.sendParam(109, (flagsA >> 7) & 1);
                CanbusFactory.sendParam(108, (flagsB >> 6) & 1);
                CanbusFactory.sendParam(112, (flagsB >> 2) & 1);
                return;
            }
            case -16:
                // The text starts at byte 2 and runs for length - 2 bytes, so length must be at
                // least 2. It is decoded with the platform default charset.
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                return;
            default :
        }
    }

    @Override
    public void onRelease() {
        // This undoes all three registrations made in onInit.
        CanbusFactory.removeFromQueueJ(this.clockSyncTask);
        EventMain.NE_LANGUAGE.removeNotify(this.settingSyncTask);
        EventMain.NE_BACKCAR.removeNotify(this.backlightTask);
    }

    public final void sendToggle(int state) {
        // State 0 is sent as 1, and any other state is sent as 2.
        ToolkitDev.writeMcu(227, 2, -102, 1, state == 0 ? 1 : 2);
    }

    public final void sendOption(int option, int value) {
        // The (byte) casts keep only the low 8 bits, so option 11 with value 1 is written as 227,
        // 2, 123, 11, 1, which is the same frame layout that backlightTask uses.
        ToolkitDev.writeMcu(227, 2, 123, (byte) option, (byte) value);
    }

    public final void sendOptionAlt(int option, int value) {
        // This has the same layout as sendOption but uses command byte 125 instead of 123. cmd
        // codes 11 to 15 are its only callers here.
        ToolkitDev.writeMcu(227, 2, 125, (byte) option, (byte) value);
    }

    /**
     * A value of 300 keeps only its low 8 bits and is written as 44 in both places.
     */
    public final void sendBrightness(int value) {
        // The same byte is sent twice.
        ToolkitDev.writeMcu(227, 4, 27, (byte) value, (byte) value, 1, -1);
    }

    @Override
    public void register(IModuleCallback buffer, int seed, int options) {
        // This keeps seed inside 0..118 before it is used to index cachedValues.
        if (seed < 0 || seed >= 119) {
            return;
        }
        // A seed inside the range pushes the current DataCanbus.DATA entry for that seed to
        // buffer. A seed outside it returns without any callback.
        ModuleCallbackList.update(buffer, seed, DataCanbus.DATA[seed]);
    }

    @Override
    public ModuleObject get(final int cmd, final int[] args,
                                          final float[] fargs, final String[] sargs) {
        // This always returns null, whatever the arguments.
        return null;
    }

}
