/*
 * Decodes incoming CAN frames and sends requests to the MCU. parseFrame switches on the type byte
 * and turns payload fields into numbered params through CanbusUtil.sendParam, key events through
 * ControlHub.sendKey, and temperature, radar and state values through HandlerMain; cmd turns app
 * commands into MCU frames. onInit picks package names and flags by DataCanbus.sCanbusId and posts
 * refreshRunnable. When isAnalysisByServer() holds it also hooks pollRunnable to ACC-on, which
 * starts the timeoutRunnable countdown, and queues two request runnables; onRelease removes all of
 * these. Fields such as lastValue and the TemCanKey markers carry state from one frame to the
 * next.
 */
package app.canbus;
import module.main.EventMain;
import module.sound.DataSound;
import module.bt.DataBt;
import module.canbus.DataCanbus;

import android.os.SystemProperties;
import app.bluetooth.BtState;
import util.ModuleCallbackList;
import app.canbus2.CommandPackets;
import app.canbus2.ControlHub;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.main.DataMain;
import module.main.HandlerMain;
import app.sound.EqState;
import dev.ToolkitDev;

/**
 * Decodes incoming frames by their type byte into params, key events and HandlerMain values, and
 * sends MCU frames whose first argument is always 227 here.
 */
public class CanbusPacketController extends BaseModule {
    /**
     * Last button code taken from a type-32 frame for car ids that use KeyCanKeyTable; it is
     * overwritten by every such frame and read only while that frame is handled.
     */
    public int CanKey = 0;
    /**
     * Rows are {button code, key}. The lookup in parseFrame scans rows in order and stops at the
     * first match, and TemCanKey holds that row index. Several codes share a key: 9 and 10 both
     * give 18, 21 and 65 give 6, 70 and 73 give 5. Car ids 12, 16, 17 and every id without its own
     * table use it.
     */
    public int[][] KeyCanKeyTable = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 4}, new int[]{4, 3}, new int[]{6, 12}, new int[]{7, 2}, new int[]{8, 13}, new int[]{9, 18}, new int[]{10, 18}, new int[]{11, 13}, new int[]{19, 67}, new int[]{20, 68}, new int[]{21, 6}, new int[]{22, 21}, new int[]{64, 29}, new int[]{65, 6}, new int[]{66, 15}, new int[]{67, 63}, new int[]{68, 1}, new int[]{69, 58}, new int[]{70, 5}, new int[]{71, 12}, new int[]{72, 25}, new int[]{73, 5}, new int[]{74, 34}, new int[]{75, 35}, new int[]{76, 32}, new int[]{77, 33}, new int[]{78, 31}, new int[]{79, 30}};
    /**
     * Button code for car id 14, paired with KeyCanKeyTable2 and TemCanKey2.
     */
    public int CanKey2 = 0;
    /**
     * Same row layout as KeyCanKeyTable, used only when carId is 14; codes 19 and 22 both map to key 3,
     * and 20 and 6 both map to key 4.
     */
    public int[][] KeyCanKeyTable2 = {new int[]{1, 7}, new int[]{2, 8}, new int[]{7, 2}, new int[]{9, 12}, new int[]{19, 3}, new int[]{20, 4}, new int[]{6, 4}, new int[]{22, 3}};
    /**
     * Button code for car id 15, paired with KeyCanKeyTable3 and TemCanKey3.
     */
    public int CanKey3 = 0;
    /**
     * Rows for car id 15. Its branch has no special codes, so every code, 22 included (key 6),
     * goes through this table.
     */
    public int[][] KeyCanKeyTable3 = {new int[]{1, 7}, new int[]{2, 8}, new int[]{7, 2}, new int[]{9, 18}, new int[]{6, 12}, new int[]{22, 6}};
    /**
     * Button code for car id 18, paired with KeyCanKeyTable4 and TemCanKey4.
     */
    public int CanKey4 = 0;
    /**
     * Rows for car id 18; every code goes through the table, and codes 9 and 22 give keys 12 and
     * 3.
     */
    public int[][] KeyCanKeyTable4 = {new int[]{1, 7}, new int[]{2, 8}, new int[]{6, 4}, new int[]{7, 2}, new int[]{9, 12}, new int[]{22, 3}};
    /**
     * Button code for car id 19, paired with KeyCanKeyTable5 and TemCanKey5.
     */
    public int CanKey5 = 0;
    /**
     * Rows for car id 19; here code 1 gives key 5 and code 8 gives key 1, and the rows are not in
     * code order, which the full scan does not depend on.
     */
    public int[][] KeyCanKeyTable5 = {new int[]{1, 5}, new int[]{2, 2}, new int[]{7, 7}, new int[]{4, 8}, new int[]{6, 12}, new int[]{9, 3}, new int[]{22, 4}, new int[]{8, 1}};
    /**
     * Previous payload byte of a type-149 frame. Because it starts at 0, a first frame carrying 0
     * is ignored; only changes trigger the param and key logic.
     */
    public int lastValue = 0;
    /**
     * Posted once from whichever onInit branch runs, and removed in onRelease.
     */
    public Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            CommandPackets.sendInfoFrame();
        }
    };
    /**
     * Remaining runs of timeoutRunnable in the current cycle. pollRunnable resets it to 5 on each
     * ACC-on notification, and the run that reaches 0 resets it too, so a new cycle starts from 5.
     */
    public byte countdown = 5;
    /**
     * Registered for EventMain.NE_ACC_ON in onInit. Setting countdown to 5 here makes each
     * notification begin a full count.
     */
    public Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            ControlHub.post(getTimeoutRunnable(CanbusPacketController.this));
            CanbusPacketController.this.countdown = 5;
        }
    };
    /**
     * Row of the button currently held for each table, kept so a release frame sends the release
     * for the row of the earlier press. 255 means no button is held; the fields start at 255.
     */
    public int TemCanKey = 255;
    public int TemCanKey2 = 255;
    public int TemCanKey3 = 255;
    /**
     * Each run sends ACC state and three request frames until the countdown runs out, then takes
     * itself off ControlHub.
     */
    public Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            CanbusPacketController canbusPacketController = CanbusPacketController.this;
            // The decrement comes before the test: from 5, the runs that leave 4, 3, 2 and 1 send
            // frames, and the fifth run, reaching 0, takes the removal path.
            canbusPacketController.countdown--;
            if (canbusPacketController.countdown > 0) {
                // Reports DataMain.sAccOn as the single data byte of a type 129 frame.
                ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
                if (DataMain.sAccOn == 1) {
                    // Only car ids 22, 23 and 24 get a type 131 frame, with data byte 0, 1 and 2
                    // respectively, and only while sAccOn is 1.
                    switch (DataCanbus.sCanbusId) {
                        case 22 /*22*/:
                            ToolkitDev.writeMcu(227, 131, 1, 0);
                            break;
                        case 23 /*23*/:
                            ToolkitDev.writeMcu(227, 131, 1, 1);
                            break;
                        case 24 /*24*/:
                            ToolkitDev.writeMcu(227, 131, 1, 2);
                            break;
                        default:
                            break;
                    }
                }
                // Three type 144 request frames in the same layout cmd(2) uses; 48, 39 and 23 are
                // frame types that parseFrame decodes.
                ToolkitDev.writeMcu(227, 144, 2, 48, 0);
                ToolkitDev.writeMcu(227, 144, 2, 39, 0);
                ToolkitDev.writeMcu(227, 144, 2, 23, 0);
                // Returning here skips the removal below; only the run that brings the countdown
                // to zero removes the runnable from ControlHub.
                return;
            }
            // getTimeoutRunnable returns this same timeoutRunnable instance, so the removal
            // matches what pollRunnable posted.
            ControlHub.remove(getTimeoutRunnable(canbusPacketController));
            CanbusPacketController.this.countdown = 5;
        }
    };
    /**
     * Queued through CanbusUtil in onInit; requests type 41, which parseFrame hands to
     * sendSteerAngleSigned16, but only while DataMain.sHostBackcar is 1.
     */
    public Runnable rearSeatRunnable = new Runnable() {
        @Override
        public void run() {
            if (DataMain.sHostBackcar == 1) {
                ToolkitDev.writeMcu(227, 144, 2, 41, 0);
            }
        }
    };
    /**
     * Queued with rearSeatRunnable; requests type 56 only while enabled is true, which cmd with
     * what 1 controls.
     */
    public Runnable sendFlagRunnable = new Runnable() {
        @Override
        public void run() {
            if (CanbusPacketController.this.enabled) {
                ToolkitDev.writeMcu(227, 144, 2, 56, 0);
            }
        }
    };
    /**
     * Held-row markers for tables 5 and 4, with the same 255 convention as TemCanKey.
     */
    public int TemCanKey5 = 255;
    public int TemCanKey4 = 255;
    /**
     * Set by cmd with what 1 and read only by sendFlagRunnable.
     */
    public boolean enabled = false;

    /**
     * Returns the controller's timeoutRunnable field, so pollRunnable and the countdown's own
     * removal refer to the one instance that ControlHub.post and ControlHub.remove must agree on.
     */
    public static Runnable getTimeoutRunnable(CanbusPacketController controller) {
        return controller.timeoutRunnable;
    }

    @Override
    public void onInit() {
        // The ACC-on hook and both queued request runnables exist only when
        // DataCanbus.isAnalysisByServer() is true; onRelease removes them unconditionally.
        if (DataCanbus.isAnalysisByServer()) {
            EventMain.NE_ACC_ON.addNotify(this.pollRunnable, 1);
            CanbusUtil.addToQueueI(this.rearSeatRunnable);
            CanbusUtil.addToQueueI(this.sendFlagRunnable);
        }
        // Each branch fills the same five settings fields and posts refreshRunnable, so the car id
        // changes only package names and flags; extraFlag is 0 in every branch.
        switch (DataCanbus.sCanbusId) {
            case 1/*1*/:
            case 16 /*16*/:
            case 17 /*17*/:
            case 18 /*18*/:
            case 19 /*19*/:
            case 21 /*21*/:
            case 22 /*22*/:
            case 23 /*23*/:
            case 24 /*24*/:
                // Ids 1, 16 to 19 and 21 to 24 share this setup: one package name and the first
                // three flags set.
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.primaryFlag = 1;
                this.settings.secondaryFlag = 1;
                this.settings.tertiaryFlag = 1;
                this.settings.extraFlag = 0;
                ControlHub.post(this.refreshRunnable);
                break;
            // Id 12 keeps the three flags at 1 but sets no package names.
            case 12 /*12*/:
                this.settings.packageNames = null;
                this.settings.primaryFlag = 1;
                this.settings.secondaryFlag = 1;
                this.settings.tertiaryFlag = 1;
                this.settings.extraFlag = 0;
                ControlHub.post(this.refreshRunnable);
                break;
            case 13 /*13*/:
            case 14 /*14*/:
            case 15 /*15*/:
                // Ids 13 to 15 set only primaryFlag and no package names.
                this.settings.packageNames = null;
                this.settings.primaryFlag = 1;
                this.settings.secondaryFlag = 0;
                this.settings.tertiaryFlag = 0;
                this.settings.extraFlag = 0;
                ControlHub.post(this.refreshRunnable);
                break;
            case 9 /*9*/:
            case 10 /*10*/:
                // Ids 9 and 10 clear every flag and set no package names.
                this.settings.packageNames = null;
                this.settings.primaryFlag = 0;
                this.settings.secondaryFlag = 0;
                this.settings.tertiaryFlag = 0;
                this.settings.extraFlag = 0;
                ControlHub.post(this.refreshRunnable);
                break;
            default:
                // Any id not listed, including 20, gets one package name with primaryFlag and
                // secondaryFlag set.
                this.settings.packageNames = new String[]{"com.valdetra.canbus"};
                this.settings.primaryFlag = 1;
                this.settings.secondaryFlag = 1;
                this.settings.tertiaryFlag = 0;
                this.settings.extraFlag = 0;
                ControlHub.post(this.refreshRunnable);
                break;
        }
    }

    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strs) {
        // Commands 0 and 2 to 4 forward two caller values into an MCU frame and do nothing when
        // ints holds fewer than two; 1 sets enabled; 1005 maps a selection onto param 1013 and an
        // MCU frame; any other what is ignored.
        switch (what) {
            case 0:
                if (CanbusUtil.hasMinLength(ints, 2)) {
                    // Type 198 carries three data bytes: the two caller values and a trailing 0.
                    ToolkitDev.writeMcu(227, 198, 3, ints[0], ints[1], 0);
                }
                break;
            case 1:
                // Reads ints[0] directly, so this command needs at least one value; any value
                // other than 1 clears enabled.
                if (ints[0] == 1) {
                    this.enabled = true;
                } else {
                    this.enabled = false;
                }
                break;
            case 2:
                if (CanbusUtil.hasMinLength(ints, 2)) {
                    // Type 144 is the same request frame that timeoutRunnable, rearSeatRunnable
                    // and sendFlagRunnable send with a frame type and 0.
                    ToolkitDev.writeMcu(227, 144, 2, ints[0], ints[1]);
                }
                break;
            case 3:
                if (CanbusUtil.hasMinLength(ints, 2)) {
                    ToolkitDev.writeMcu(227, 132, 2, ints[0], ints[1]);
                }
                break;
            case 4 /*4*/:
                if (CanbusUtil.hasMinLength(ints, 2)) {
                    ToolkitDev.writeMcu(227, 130, 2, ints[0], ints[1]);
                }
                break;
            case 1005:
                // Maps selection 0..3 to the code in the second data byte: 0 sends 2, 1 sends 1, 2
                // sends 4, 3 sends 3. This is the inverse of the type-148 decoding, so selecting 2
                // sends code 4, and a frame reporting 4 sets param 1013 back to 2. Values outside
                // 0..3 and an empty or null array send nothing.
                if (ints != null && ints.length > 0) {
                    switch (ints[0]) {
                        case 0 /*0*/:
                            // Param 1013 is set locally before the MCU write, so it shows the new
                            // selection without waiting for a type-148 frame.
                            CanbusUtil.sendParam(1013, 0);
                            ToolkitDev.writeMcu(227, 198, 3, 4, 2, 0);
                            return;
                        case 1:
                            CanbusUtil.sendParam(1013, 1);
                            ToolkitDev.writeMcu(227, 198, 3, 4, 1, 0);
                            return;
                        case 2:
                            CanbusUtil.sendParam(1013, 2);
                            ToolkitDev.writeMcu(227, 198, 3, 4, 4, 0);
                            return;
                        case 3:
                            CanbusUtil.sendParam(1013, 3);
                            ToolkitDev.writeMcu(227, 198, 3, 4, 3, 0);
                            return;
                        default:
                            return;
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void parseFrame(byte[] data, int off, int length) {
        // data[off] is the frame type and i the first payload byte; the byte at off+1 is not read,
        // and length is used only by type 48. Each case reads fixed offsets from off, so the
        // caller supplies a frame long enough for its type; unknown types are ignored.
        int i = off + 2;
        switch (data[off]) {
            case (byte) -108 /*148*/:
                if (DataCanbus.isAnalysisByServer()) {
                    // Bit 0 of the first payload byte sets the arm back-car state only under
                    // server analysis; the code byte at off+3 below is decoded either way.
                    if ((data[i] & 1) == 1) {
                        CanbusUtil.setArmBackCar(1);
                    } else {
                        CanbusUtil.setArmBackCar(0);
                    }
                }
                // Codes 1 to 4 give param 1013 values 1, 0, 3 and 2, and only code 1 sets
                // HandlerMain value 23 to 1; other codes change nothing.
                switch (data[off + 3]) {
                    case 1:
                        HandlerMain.update(23, 1);
                        CanbusUtil.sendParam(1013, 1);
                        break;
                    case 2:
                        HandlerMain.update(23, 0);
                        CanbusUtil.sendParam(1013, 0);
                        break;
                    case 3:
                        HandlerMain.update(23, 0);
                        CanbusUtil.sendParam(1013, 3);
                        break;
                    case (byte) 4 /*4*/:
                        HandlerMain.update(23, 0);
                        CanbusUtil.sendParam(1013, 2);
                        break;
                    default:
                        break;
                }
                break;
            case (byte) -107 /*149*/:
                // Acts only when the byte differs from lastValue. Tracing 0, 1, 1, 0 from the
                // start: the first 0 is skipped, 1 sends key 12 unless DataSound.sMuteSrc is
                // already 1 and sets param 108 to 1, the second 1 is skipped, and the final 0
                // sends key 12 only if sMuteSrc is then 1. A change to any other value only
                // updates param 108.
                if (this.lastValue != (data[i] & 255)) {
                    if ((data[i] & 255) == 1) {
                        if (DataSound.sMuteSrc != 1) {
                            ControlHub.sendKey(12, 0);
                            ControlHub.sendKey(12, 1);
                        }
                    } else if (this.lastValue == 1 && (data[i] & 255) == 0 && DataSound.sMuteSrc == 1) {
                        ControlHub.sendKey(12, 0);
                        ControlHub.sendKey(12, 1);
                    }
                    CanbusUtil.sendParam(108, data[i] & 255);
                    this.lastValue = data[i] & 255;
                }
                break;
            case (byte) 23 /*23*/: {
                // Bytes off+3..off+7 go to params 155..159 unchanged; the bytes at off+2 and off+8
                // are not read.
                CanbusUtil.sendParam(155, data[off + 3] & 255);
                CanbusUtil.sendParam(156, data[off + 4] & 255);
                CanbusUtil.sendParam(157, data[off + 5] & 255);
                CanbusUtil.sendParam(158, data[off + 6] & 255);
                CanbusUtil.sendParam(159, data[off + 7] & 255);
                int[] status = new int[1];
                // A byte with bit 7 set is negative, so the shift gives -1 and the & 1 turns it
                // into 1; param 160 goes through the int[] overload and param 161 takes bits 4 and
                // 5.
                status[0] = data[off + 9] >> 7 & 1;
                CanbusUtil.sendParam(160, status);
                CanbusUtil.sendParam(161, data[off + 9] >> 4 & 3);
                break;
            }
            case (byte) 39: {
                if (DataCanbus.isAnalysisByServer()) {
                    int carId = DataCanbus.sCanbusId;
                    int raw = data[i] & 255;
                    // Car ids 12, 16, 17, 20, 22, 23 and 24 use an unsigned scale, the others a
                    // sign-and-magnitude byte. Example: raw 0x8A has magnitude 10 with bit 7 set,
                    // giving 1000 - 50 = 950, while 0x0A gives 1050.
                    if (carId != 12 && carId != 16 && carId != 17 && carId != 20 && carId != 22 && carId != 23 && carId != 24) {
                        // Bit 7 is the direction, the low seven bits the magnitude around 1000
                        int magnitude = raw & 0x7f;
                        if ((raw >> 7 & 1) == 0) {
                            HandlerMain.tempOut(magnitude * 5 + 1000);
                        } else {
                            HandlerMain.tempOut(1000 - magnitude * 5);
                        }
                    } else if (raw == 0) {
                        HandlerMain.tempOut(0);
                    } else {
                        HandlerMain.tempOut(raw * 5 + 605);
                    }
                }
                break;
            }
            case (byte) 41:
                // Car id 13 ignores type 41; the others pass the first two payload bytes to
                // sendSteerAngleSigned16 with the fixed arguments true and 5376.
                if (DataCanbus.sCanbusId != 13) {
                    CanbusUtil.sendSteerAngleSigned16(data[i] & 255, data[off + 3] & 255, true, 5376);
                }
                break;
            case (byte) 48 /*48*/:
                // The text spans length - 2 bytes from the first payload byte, ending at off +
                // length - 1, so length counts the type byte and the byte after it. The String
                // constructor decodes with the platform default charset.
                CanbusUtil.setDisplayName(new String(data, i, length - 2));
                break;
            case (byte) 51 /*51*/:
                // For car ids 12, 16, 17, 22, 23 and 24 the payload holds two 16-bit big-endian
                // values and one 24-bit value; other ids read only the first byte into param 105.
                // Params 101, 102 and 104 are also written by type 56.
                switch (DataCanbus.sCanbusId) {
                    case 12 /*12*/:
                    case 16 /*16*/:
                    case 17 /*17*/:
                    case 22 /*22*/:
                    case 23 /*23*/:
                    case 24 /*24*/: {
                        // Masking the shifted byte with 0xff00 drops sign extension: bytes 0x9C
                        // 0x40 give 0x9C40 = 40000, not a negative number.
                        CanbusUtil.sendParam(101, data[i] << 8 & 0xff00 | data[off + 3] & 255);
                        CanbusUtil.sendParam(104, data[off + 4] << 8 & 0xff00 | data[off + 5] & 255);
                        int[] total = new int[1];
                        // Bytes off+6, off+7 and off+8 form a 24-bit big-endian value; 0x01 0x00
                        // 0x10 gives 65536 + 16 = 65552, sent through the int[] overload.
                        total[0] = data[off + 8] & 255 | (data[off + 6] << 16 & 0xff0000 | data[off + 7] << 8 & 0xff00);
                        CanbusUtil.sendParam(102, total);
                        break;
                    }
                    default:
                        CanbusUtil.sendParam(105, data[i] & 255);
                        break;
                }
                break;
            case (byte) 56 /*56*/: {
                int[] first = new int[1];
                // Bit 3 of the first payload byte becomes param 99 and bits 0 and 1 param 100; bit
                // 2 and the upper nibble are not read.
                first[0] = data[i] >> 3 & 1;
                CanbusUtil.sendParam(99, first);
                CanbusUtil.sendParam(100, data[i] >> 0 & 3);
                // Params 101 to 104 are big-endian values of 16, 24, 16 and 16 bits from
                // consecutive bytes off+3..off+11, masked as in type 51 to stay non-negative.
                CanbusUtil.sendParam(101, data[off + 3] << 8 & 0xff00 | data[off + 4] & 255);
                CanbusUtil.sendParam(102, data[off + 5] << 16 & 0xff0000 | data[off + 6] << 8 & 0xff00 | data[off + 7] & 255);
                CanbusUtil.sendParam(103, data[off + 8] << 8 & 0xff00 | data[off + 9] & 255);
                int[] last = new int[1];
                last[0] = data[off + 11] & 255 | data[off + 10] << 8 & 0xff00;
                CanbusUtil.sendParam(104, last);
                break;
            }
            case (byte) 64 /*64*/: {
                // One plain byte is followed by five bit-packed bytes. In each packed byte the
                // first field goes through the int[] overload and the rest as single ints. Param
                // ids are interleaved, so bit 0 of off+3 is param 135, not 116, and bit 3 of off+7
                // is the only bit left unread.
                CanbusUtil.sendParam(109, data[i] & 255);
                byte b3 = data[off + 3];
                CanbusUtil.sendParam(110, new int[]{b3 >> 6 & 3});
                CanbusUtil.sendParam(111, b3 >> 5 & 1);
                CanbusUtil.sendParam(112, b3 >> 4 & 1);
                CanbusUtil.sendParam(113, b3 >> 3 & 1);
                CanbusUtil.sendParam(114, b3 >> 2 & 1);
                CanbusUtil.sendParam(115, b3 >> 1 & 1);
                CanbusUtil.sendParam(135, b3 >> 0 & 1);
                byte b4 = data[off + 4];
                CanbusUtil.sendParam(116, new int[]{b4 >> 6 & 3});
                CanbusUtil.sendParam(117, b4 >> 4 & 3);
                CanbusUtil.sendParam(118, b4 >> 3 & 1);
                CanbusUtil.sendParam(119, b4 >> 2 & 1);
                CanbusUtil.sendParam(120, b4 >> 1 & 1);
                CanbusUtil.sendParam(121, b4 >> 0 & 1);
                byte b5 = data[off + 5];
                CanbusUtil.sendParam(122, new int[]{b5 >> 7 & 1});
                CanbusUtil.sendParam(123, b5 >> 6 & 1);
                CanbusUtil.sendParam(136, b5 >> 5 & 1);
                CanbusUtil.sendParam(137, b5 >> 4 & 1);
                CanbusUtil.sendParam(138, b5 >> 3 & 1);
                CanbusUtil.sendParam(124, b5 >> 2 & 1);
                CanbusUtil.sendParam(125, b5 >> 1 & 1);
                CanbusUtil.sendParam(126, b5 >> 0 & 1);
                byte b6 = data[off + 6];
                CanbusUtil.sendParam(127, new int[]{b6 >> 7 & 1});
                CanbusUtil.sendParam(128, b6 >> 6 & 1);
                CanbusUtil.sendParam(129, b6 >> 5 & 1);
                CanbusUtil.sendParam(130, b6 >> 4 & 1);
                // Bits 2 and 3 form one two-bit field with values 0..3.
                CanbusUtil.sendParam(139, b6 >> 2 & 3);
                CanbusUtil.sendParam(140, b6 >> 1 & 1);
                CanbusUtil.sendParam(141, b6 >> 0 & 1);
                byte b7 = data[off + 7];
                CanbusUtil.sendParam(131, new int[]{b7 >> 7 & 1});
                CanbusUtil.sendParam(132, b7 >> 6 & 1);
                CanbusUtil.sendParam(133, b7 >> 5 & 1);
                CanbusUtil.sendParam(142, b7 >> 4 & 1);
                // Two-bit field from bits 1 and 2; bit 3 of this byte is skipped.
                CanbusUtil.sendParam(143, b7 >> 1 & 3);
                CanbusUtil.sendParam(134, b7 >> 0 & 1);
                break;
            }
            case (byte) 96 /*96*/: {
                // Type 96 holds one whole byte, four two-bit fields, a nibble and three flags, a
                // second whole byte and the top two bits of off+6; bit 0 of off+4 is not read.
                CanbusUtil.sendParam(144, data[i] & 255);
                byte b3 = data[off + 3];
                CanbusUtil.sendParam(145, new int[]{b3 >> 6 & 3});
                CanbusUtil.sendParam(146, b3 >> 4 & 3);
                CanbusUtil.sendParam(147, b3 >> 2 & 3);
                CanbusUtil.sendParam(148, b3 >> 0 & 3);
                byte b4 = data[off + 4];
                CanbusUtil.sendParam(149, new int[]{b4 >> 4 & 0xf});
                CanbusUtil.sendParam(150, b4 >> 3 & 1);
                CanbusUtil.sendParam(151, b4 >> 2 & 1);
                CanbusUtil.sendParam(152, b4 >> 1 & 1);
                CanbusUtil.sendParam(153, data[off + 5] & 255);
                CanbusUtil.sendParam(154, data[off + 6] >> 6 & 3);
                break;
            }
            case (byte) 97 /*97*/:
                // High and low nibble of the first payload byte; >> 0 & 0xff on the next byte is
                // just its unsigned value, and param 165 takes bit 7 of off+4.
                CanbusUtil.sendParam(162, new int[]{data[i] >> 4 & 0xf});
                CanbusUtil.sendParam(163, data[i] >> 0 & 0xf);
                CanbusUtil.sendParam(164, data[off + 3] >> 0 & 0xff);
                CanbusUtil.sendParam(165, data[off + 4] >> 7 & 1);
                break;
            case (byte) 32 /*32*/:
                // Button code and press state: translate the code through the car's table
                // and send press (0) / release (1) key events
                if (DataCanbus.isAnalysisByServer()) {
                    // The code is the first payload byte and the second is the state: 1 press, 0
                    // release, and a count for codes handled by a repeat loop. For a default car,
                    // code 1 with state 1 finds row 0 and sends key 7 down; a later frame with
                    // state 0 and a code absent from the table, such as 0, leaves TemCanKey at 0,
                    // sends key 7 up and resets TemCanKey to 255.
                    byte value = data[i];
                    byte type = data[off + 3];
                    switch (DataCanbus.sCanbusId) {
                        case 12 /*12*/:
                        case 16 /*16*/:
                        case 17 /*17*/:
                            // Car ids 12, 16 and 17 share KeyCanKeyTable and TemCanKey with the default
                            // branch. Only the keys for codes 3 and 4 differ.
                            this.CanKey = value & 255;
                            int i2 = 0;
                            // If no row matches, i2 ends at KeyCanKeyTable.length, and TemCanKey keeps the
                            // row of the last matched code.
                            while (i2 < this.KeyCanKeyTable.length) {
                                if (this.CanKey == this.KeyCanKeyTable[i2][0]) {
                                    if (this.CanKey != 0) {
                                        this.TemCanKey = i2;
                                    }
                                    break;
                                }
                                i2++;
                            }
                            switch (this.CanKey) {
                                case 3 /*3*/:
                                    // The state byte is a repeat count here: 3 sends three
                                    // press-and-release pairs, 0 sends none. DataMain.sAppId 1
                                    // selects keys 67 and 68, any other value 35 and 34.
                                    for (int count = 0; count < (type & 255); count++) {
                                        if (DataMain.sAppId == 1) {
                                            ControlHub.sendKey(67, 0);
                                            ControlHub.sendKey(67, 1);
                                        } else {
                                            ControlHub.sendKey(35, 0);
                                            ControlHub.sendKey(35, 1);
                                        }
                                    }
                                    break;
                                case 4 /*4*/:
                                    for (int count = 0; count < (type & 255); count++) {
                                        if (DataMain.sAppId == 1) {
                                            ControlHub.sendKey(68, 0);
                                            ControlHub.sendKey(68, 1);
                                        } else {
                                            ControlHub.sendKey(34, 0);
                                            ControlHub.sendKey(34, 1);
                                        }
                                    }
                                    break;
                                case 6 /*6*/:
                                    // Code 6 acts only on state 1 and picks the key from
                                    // DataBt.sPhoneState: 3 or 5 give key 26, 4 gives key 18,
                                    // anything else key 12.
                                    if ((type & 255) == 1) {
                                        switch (DataBt.sPhoneState) {
                                            case 3:
                                            case 5:
                                                ControlHub.sendKey(26, 0);
                                                ControlHub.sendKey(26, 1);
                                                break;
                                            case 4:
                                                ControlHub.sendKey(18, 0);
                                                ControlHub.sendKey(18, 1);
                                                break;
                                            default:
                                                ControlHub.sendKey(12, 0);
                                                ControlHub.sendKey(12, 1);
                                                break;
                                        }
                                    }
                                    break;
                                case 9 /*9*/:
                                case 10 /*10*/:
                                    // Codes 9 and 10 behave alike and only on state 1: phone state
                                    // 3 or 5 gives key 26, otherwise key 18.
                                    if ((type & 255) == 1) {
                                        switch (DataBt.sPhoneState) {
                                            case 3 /*3*/:
                                            case 5 /*5*/:
                                                ControlHub.sendKey(26, 0);
                                                ControlHub.sendKey(26, 1);
                                                break;
                                            default:
                                                ControlHub.sendKey(18, 0);
                                                ControlHub.sendKey(18, 1);
                                                break;
                                        }
                                    }
                                    break;
                                default:
                                    // A press sends only the key-down (0) of the matched row; a
                                    // release sends the key-up (1) of the row stored at press time
                                    // and then clears the marker. States other than 0 and 1 send
                                    // nothing and leave the marker as it is.
                                    if ((type & 255) == 1) {
                                        // i2 equal to the table length means no row matched, so an
                                        // unknown code sends no press.
                                        if (i2 < this.KeyCanKeyTable.length) {
                                            ControlHub.sendKey(this.KeyCanKeyTable[i2][1], 0);
                                        }
                                    } else if ((type & 255) == 0) {
                                        if (this.TemCanKey < this.KeyCanKeyTable.length && this.TemCanKey != 255) {
                                            ControlHub.sendKey(this.KeyCanKeyTable[this.TemCanKey][1], 1);
                                        }
                                        this.TemCanKey = 255;
                                    }
                                    break;
                            }
                            break;
                        case 14 /*14*/:
                            this.CanKey2 = value & 255;
                            int i3 = 0;
                            // Same scan as for KeyCanKeyTable: the first matching row ends in i3
                            // and, for a non-zero code, in TemCanKey2.
                            while (i3 < this.KeyCanKeyTable2.length) {
                                if (this.CanKey2 == this.KeyCanKeyTable2[i3][0]) {
                                    if (this.CanKey2 != 0) {
                                        this.TemCanKey2 = i3;
                                    }
                                    break;
                                }
                                i3++;
                            }
                            switch (this.CanKey2) {
                                case 6 /*6*/:
                                    // For car id 14, code 6 gives key 18 in phone state 4 and key
                                    // 4 in every other state.
                                    if ((type & 255) == 1) {
                                        if (DataBt.sPhoneState != 4) {
                                            ControlHub.sendKey(4, 0);
                                            ControlHub.sendKey(4, 1);
                                        } else {
                                            ControlHub.sendKey(18, 0);
                                            ControlHub.sendKey(18, 1);
                                        }
                                    }
                                    break;
                                case 22 /*22*/:
                                    if ((type & 255) == 1) {
                                        // Code 22 gives key 26 in phone states 3, 4 and 5 and key
                                        // 3 otherwise.
                                        switch (DataBt.sPhoneState) {
                                            case 3 /*3*/:
                                            case 4 /*4*/:
                                            case 5 /*5*/:
                                                ControlHub.sendKey(26, 0);
                                                ControlHub.sendKey(26, 1);
                                                break;
                                            default:
                                                ControlHub.sendKey(3, 0);
                                                ControlHub.sendKey(3, 1);
                                                break;
                                        }
                                    }
                                    break;
                                default:
                                    if ((type & 255) == 1) {
                                        if (i3 < this.KeyCanKeyTable2.length) {
                                            ControlHub.sendKey(this.KeyCanKeyTable2[i3][1], 0);
                                        }
                                    } else if ((type & 255) == 0) {
                                        if (this.TemCanKey2 < this.KeyCanKeyTable2.length && this.TemCanKey2 != 255) {
                                            ControlHub.sendKey(this.KeyCanKeyTable2[this.TemCanKey2][1], 1);
                                        }
                                        this.TemCanKey2 = 255;
                                    }
                                    break;
                            }
                            break;
                        case 15 /*15*/:
                            this.CanKey3 = value & 255;
                            int i4 = 0;
                            while (i4 < this.KeyCanKeyTable3.length) {
                                if (this.CanKey3 == this.KeyCanKeyTable3[i4][0]) {
                                    if (this.CanKey3 != 0) {
                                        this.TemCanKey3 = i4;
                                    }
                                    break;
                                }
                                i4++;
                            }
                            // The switch has only a default branch, so every code for car id 15 is
                            // translated through KeyCanKeyTable3.
                            switch (this.CanKey3) {
                                default:
                                    if ((type & 255) == 1) {
                                        if (i4 < this.KeyCanKeyTable3.length) {
                                            ControlHub.sendKey(this.KeyCanKeyTable3[i4][1], 0);
                                        }
                                    } else if ((type & 255) == 0) {
                                        if (this.TemCanKey3 < this.KeyCanKeyTable3.length && this.TemCanKey3 != 255) {
                                            ControlHub.sendKey(this.KeyCanKeyTable3[this.TemCanKey3][1], 1);
                                        }
                                        this.TemCanKey3 = 255;
                                    }
                                    break;
                            }
                            break;
                        case 18 /*18*/:
                            this.CanKey4 = value & 255;
                            int i5 = 0;
                            while (i5 < this.KeyCanKeyTable4.length) {
                                if (this.CanKey4 == this.KeyCanKeyTable4[i5][0]) {
                                    if (this.CanKey4 != 0) {
                                        this.TemCanKey4 = i5;
                                    }
                                    break;
                                }
                                i5++;
                            }
                            // Car id 18 likewise has no special codes and translates everything
                            // through KeyCanKeyTable4.
                            switch (this.CanKey4) {
                                default:
                                    if ((type & 255) == 1) {
                                        if (i5 < this.KeyCanKeyTable4.length) {
                                            ControlHub.sendKey(this.KeyCanKeyTable4[i5][1], 0);
                                        }
                                    } else if ((type & 255) == 0) {
                                        if (this.TemCanKey4 < this.KeyCanKeyTable4.length && this.TemCanKey4 != 255) {
                                            ControlHub.sendKey(this.KeyCanKeyTable4[this.TemCanKey4][1], 1);
                                        }
                                        this.TemCanKey4 = 255;
                                    }
                                    break;
                            }
                            break;
                        case 19 /*19*/:
                            this.CanKey5 = value & 255;
                            int i6 = 0;
                            while (i6 < this.KeyCanKeyTable5.length) {
                                if (this.CanKey5 == this.KeyCanKeyTable5[i6][0]) {
                                    if (this.CanKey5 != 0) {
                                        this.TemCanKey5 = i6;
                                    }
                                    break;
                                }
                                i6++;
                            }
                            // Car id 19 also has no special codes; presses come from
                            // KeyCanKeyTable5 through i6.
                            switch (this.CanKey5) {
                                default:
                                    if ((type & 255) == 1) {
                                        if (i6 < this.KeyCanKeyTable5.length) {
                                            ControlHub.sendKey(this.KeyCanKeyTable5[i6][1], 0);
                                        }
                                    } else if ((type & 255) == 0) {
                                        if (this.TemCanKey4 < this.KeyCanKeyTable5.length && this.TemCanKey5 != 255) {
                                            ControlHub.sendKey(this.KeyCanKeyTable5[this.TemCanKey5][1], 1);
                                        }
                                        this.TemCanKey5 = 255;
                                    }
                                    break;
                            }
                            break;
                        default:
                            // Every car id without its own branch, 13 and 20 included, uses
                            // KeyCanKeyTable and TemCanKey like ids 12, 16 and 17.
                            this.CanKey = value & 255;
                            int i7 = 0;
                            while (i7 < this.KeyCanKeyTable.length) {
                                if (this.CanKey == this.KeyCanKeyTable[i7][0]) {
                                    if (this.CanKey != 0) {
                                        this.TemCanKey = i7;
                                    }
                                    break;
                                }
                                i7++;
                            }
                            switch (this.CanKey) {
                                case 3 /*3*/:
                                    // Here codes 3 and 4 repeat keys 4 and 3 as many times as the
                                    // state byte says, regardless of sAppId.
                                    for (int count = 0; count < (type & 255); count++) {
                                        ControlHub.sendKey(4, 0);
                                        ControlHub.sendKey(4, 1);
                                    }
                                    break;
                                case 4 /*4*/:
                                    for (int count = 0; count < (type & 255); count++) {
                                        ControlHub.sendKey(3, 0);
                                        ControlHub.sendKey(3, 1);
                                    }
                                    break;
                                case 6 /*6*/:
                                    if ((type & 255) == 1) {
                                        switch (DataBt.sPhoneState) {
                                            case 3:
                                            case 5:
                                                ControlHub.sendKey(26, 0);
                                                ControlHub.sendKey(26, 1);
                                                break;
                                            case 4:
                                                ControlHub.sendKey(18, 0);
                                                ControlHub.sendKey(18, 1);
                                                break;
                                            default:
                                                ControlHub.sendKey(12, 0);
                                                ControlHub.sendKey(12, 1);
                                                break;
                                        }
                                    }
                                    break;
                                case 9 /*9*/:
                                case 10 /*10*/:
                                    if ((type & 255) == 1) {
                                        switch (DataBt.sPhoneState) {
                                            case 3 /*3*/:
                                            case 5 /*5*/:
                                                ControlHub.sendKey(26, 0);
                                                ControlHub.sendKey(26, 1);
                                                break;
                                            default:
                                                ControlHub.sendKey(18, 0);
                                                ControlHub.sendKey(18, 1);
                                                break;
                                        }
                                    }
                                    break;
                                case 78 /*78*/:
                                    // Code 78 repeats key 31 and code 79 repeats key 30 type
                                    // times. Both codes are also in KeyCanKeyTable, so TemCanKey is still
                                    // updated for them.
                                    for (int count = 0; count < (type & 255); count++) {
                                        ControlHub.sendKey(31, 0);
                                        ControlHub.sendKey(31, 1);
                                    }
                                    break;
                                case 79 /*79*/:
                                    for (int count = 0; count < (type & 255); count++) {
                                        ControlHub.sendKey(30, 0);
                                        ControlHub.sendKey(30, 1);
                                    }
                                    break;
                                default:
                                    if ((type & 255) == 1) {
                                        if (i7 < this.KeyCanKeyTable.length) {
                                            ControlHub.sendKey(this.KeyCanKeyTable[i7][1], 0);
                                        }
                                    } else if ((type & 255) == 0) {
                                        if (this.TemCanKey < this.KeyCanKeyTable.length && this.TemCanKey != 255) {
                                            ControlHub.sendKey(this.KeyCanKeyTable[this.TemCanKey][1], 1);
                                        }
                                        this.TemCanKey = 255;
                                    }
                                    break;
                            }
                            break;
                    }
                }
                break;
            case 33 /*33*/: {
                // Type 33 unpacks two flag bytes, two temperature bytes and a mode byte. Bits 4
                // and 0 of the first byte and bit 4 of the second are not read; the low nibble of
                // the second byte goes to param 21 as a number 0..15.
                int status = data[i] & 255;
                int status2 = data[off + 3] & 255;
                int leftTemp = data[off + 4] & 255;
                int rightTemp = data[off + 5] & 255;
                int modeBits = data[off + 6] & 255;
                CanbusUtil.sendParam(10, status >> 7 & 1);
                CanbusUtil.sendParam(11, status >> 6 & 1);
                CanbusUtil.sendParam(12, status >> 5 & 1);
                CanbusUtil.sendParam(13, status >> 3 & 1);
                CanbusUtil.sendParam(14, status >> 2 & 1);
                CanbusUtil.sendParam(65, status >> 1 & 1);
                CanbusUtil.sendParam(18, status2 >> 7 & 1);
                CanbusUtil.sendParam(19, status2 >> 6 & 1);
                CanbusUtil.sendParam(20, status2 >> 5 & 1);
                CanbusUtil.sendParam(21, status2 & 0xf);
                // Some installations report the two temperature bytes in swapped order
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    leftTemp = data[off + 5] & 255;
                    rightTemp = data[off + 4] & 255;
                }
                // Raw 0 and 255 become -2 and -3; any other raw value passes unchanged, so 44
                // stays 44.
                switch (leftTemp & 255) {
                    case 0:
                        CanbusUtil.sendParam(27, -2);
                        break;
                    case 255:
                        CanbusUtil.sendParam(27, -3);
                        break;
                    default:
                        CanbusUtil.sendParam(27, leftTemp & 255);
                        break;
                }
                switch (rightTemp & 255) {
                    case 0:
                        CanbusUtil.sendParam(28, -2);
                        break;
                    case 255:
                        CanbusUtil.sendParam(28, -3);
                        break;
                    default:
                        CanbusUtil.sendParam(28, rightTemp & 255);
                        break;
                }
                int modeIsTwo;
                int modeIsZero;
                int modeIsOne;
                // Bits 2 and 3 of the mode byte select one of params 71, 34 and 70 for values 0, 1
                // and 2; value 3 clears all three. Example: 0x48 gives (0x48 >> 2) & 3 = 2, so
                // param 70 is 1, bit 6 sets param 16 and bit 1 leaves param 54 at 0.
                switch (modeBits >> 2 & 3) {
                    case 0:
                        modeIsTwo = 0;
                        modeIsOne = 0;
                        modeIsZero = 1;
                        break;
                    case 1:
                        modeIsTwo = 0;
                        modeIsZero = 0;
                        modeIsOne = 1;
                        break;
                    case 2:
                        modeIsZero = 0;
                        modeIsOne = 0;
                        modeIsTwo = 1;
                        break;
                    default:
                        modeIsTwo = 0;
                        modeIsZero = 0;
                        modeIsOne = 0;
                        break;
                }
                CanbusUtil.sendParam(70, modeIsTwo);
                CanbusUtil.sendParam(71, modeIsZero);
                CanbusUtil.sendParam(34, modeIsOne);
                CanbusUtil.sendParam(16, modeBits >> 6 & 1);
                CanbusUtil.sendParam(54, modeBits >> 1 & 1);
                break;
            }
            // Type 34 passes four bytes to the radarR setters with no change check, unlike type
            // 35.
            case 34 /*34*/:
                // Each byte is converted with encodeTempSetting before it reaches HandlerMain.
                HandlerMain.radarRl(CommandPackets.encodeTempSetting(data[i] & 255));
                HandlerMain.radarRml(CommandPackets.encodeTempSetting(data[off + 3] & 255));
                HandlerMain.radarRmr(CommandPackets.encodeTempSetting(data[off + 4] & 255));
                HandlerMain.radarRr(CommandPackets.encodeTempSetting(data[off + 5] & 255));
                break;
            case 35 /*35*/:
                // Type 35 keeps the raw bytes in CommandPackets for comparison. All four zero
                // calls radar(0); a frame that differs from the stored bytes while sHostBackcar is
                // 0 calls radar(1), sets radarnum to 4 and posts countdownTask; a repeated
                // non-zero frame does neither.
                int temp_1 = data[i] & 255;
                int temp_2 = data[off + 3] & 255;
                int temp_3 = data[off + 4] & 255;
                int temp_4 = data[off + 5] & 255;
                if (temp_1 == 0 && temp_2 == 0 && temp_3 == 0 && temp_4 == 0) {
                    HandlerMain.radar(0);
                } else if ((CommandPackets.RadarFl != temp_1 || CommandPackets.RadarFml != temp_2 || CommandPackets.RadarFmr != temp_3 || CommandPackets.RadarFr != temp_4) && DataMain.sHostBackcar == 0) {
                    HandlerMain.radar(1);
                    CommandPackets.radarnum = 4;
                    ControlHub.post(CommandPackets.countdownTask);
                }
                // Stored only after the comparison above, so each frame is compared with the one
                // before it; an all-zero frame is stored too.
                CommandPackets.RadarFl = temp_1;
                CommandPackets.RadarFml = temp_2;
                CommandPackets.RadarFmr = temp_3;
                CommandPackets.RadarFr = temp_4;
                HandlerMain.radarFl(CommandPackets.encodeTempSetting(data[i] & 255));
                HandlerMain.radarFml(CommandPackets.encodeTempSetting(data[off + 3] & 255));
                HandlerMain.radarFmr(CommandPackets.encodeTempSetting(data[off + 4] & 255));
                HandlerMain.radarFr(CommandPackets.encodeTempSetting(data[off + 5] & 255));
                break;
            case 36: {
                int doors = data[i] & 255;
                // Bit 0 must be set or the frame is ignored. Bits 6 and 7 go to params 1 and 2 and
                // swap when DataCanbus.sDriverOnRight is non-zero: 0x41 gives param 1 = 1 and
                // param 2 = 0 when it is 0, and the reverse otherwise. Bits 5 to 2 go to params 4,
                // 3, 5 and 0; bit 1 is unread.
                if ((doors & 1) == 1) {
                    if (DataCanbus.sDriverOnRight == 0) {
                        CanbusUtil.sendParam(1, doors >> 6 & 1);
                        CanbusUtil.sendParam(2, doors >> 7 & 1);
                    } else {
                        CanbusUtil.sendParam(1, doors >> 7 & 1);
                        CanbusUtil.sendParam(2, doors >> 6 & 1);
                    }
                    CanbusUtil.sendParam(4, doors >> 5 & 1);
                    CanbusUtil.sendParam(3, doors >> 4 & 1);
                    CanbusUtil.sendParam(5, doors >> 3 & 1);
                    CanbusUtil.sendParam(0, doors >> 2 & 1);
                }
                break;
            }
            case (byte) 37 /*37*/:
                // Param 106 is bit 1 of the first payload byte, 0 or 1.
                CanbusUtil.sendParam(106, ((data[i] & 255) >> 1) & 1);
                break;
            default:
                break;
        }
    }

    @Override
    public ModuleObject get(int what, int[] ints, float[] floats, String[] strs) {
        return null;
    }

    @Override
    public void onRelease() {
        ControlHub.remove(this.refreshRunnable);
        CanbusUtil.removeFromQueueI(this.rearSeatRunnable);
        CanbusUtil.removeFromQueueI(this.sendFlagRunnable);
        EventMain.NE_ACC_ON.removeNotify(this.pollRunnable);
        ControlHub.remove(this.timeoutRunnable);
    }

    /**
     * The update argument is not read; the reply depends only on updateCode.
     */
    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Only ids 0..165 are answered from DataCanbus.DATA. Other ids, including 1013, get no
        // reply.
        if (updateCode >= 0 && updateCode < 166) {
            ModuleCallbackList.update(callback, updateCode, DataCanbus.DATA[updateCode]);
        }
    }
}
