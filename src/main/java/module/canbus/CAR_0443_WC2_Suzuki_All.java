/*
 * Decodes frames from the car bus into parameter, radar, key and steering updates, and turns
 * head-unit commands into byte sequences written to the MCU. parseFrame checks the bounds, asks
 * minFrameLength whether the frame is long enough for its type byte, and then dispatches on that
 * byte. onInit puts timeSyncTask on a queue and hooks startTask to the ACC-on event. startTask
 * schedules pollTask, which polls for a few runs and then unschedules itself, and onRelease undoes
 * all three. Key frames share lastIndex and CanKey between press and release, and radar frames
 * compare against readings kept in CanbusState.
 */
package module.canbus;
import module.main.HandlerMain;
import util.ModuleCallbackList;
import app.canbus.BaseModule;
import app.canbus.CanBusState;
import app.canbus.CanbusFactory;

import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import module.main.EventMain;
import module.main.DataMain;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import app.canbus2.BusSender;
import app.canbus2.CanbusState;
import module.canbus.analysis.Type1Xp1Data;
import app.ObjApp;
import dev.ToolkitDev;

public class CAR_0443_WC2_Suzuki_All extends BaseModule {
    /**
     * Table row of the last pressed key, which the next release frame reads. It starts at 0, so a
     * release before any press sends key 7. The value 255 marks that nothing is held.
     */
    public int lastIndex;
    /**
     * Last received key code, masked to 0..255. Its start value of 255 matches no table row.
     */
    public int CanKey = 255;
    /**
     * Each row maps a received key code (first column) to the key value passed to
     * BusSender.sendKey (second column). The search is linear and stops at the first match, so a
     * second row with the same code could never be reached.
     */
    public int[][] KeyCanKeyTable = {{1, 7}, {2, 8}, {3, 12}, {4, 13}, {5, 18}, {6, 26}, {8, 3}, {9, 4}, {12, 2}};
    /**
     * Writes the current local time to the MCU. It runs from the queue that onInit adds it to.
     */
    public Runnable timeSyncTask = new Runnable() {
        public void run() {
            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            long timeStamp = time.toMillis(false) / 10000;
            byte is24Hour = (byte) (DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0);
            // Time.month is 0-based, hence the +1. The year is sent as an offset from 2000. The
            // 12/24-hour setting is read fresh on each run.
            ToolkitDev.writeMcu(227, 10, -53, 0, (byte) time.hour, (byte) time.minute,
                0, 0, is24Hour, (byte) (time.year - 2000), (byte) (time.month + 1), (byte) time.monthDay, 0);
        }
    };
    /**
     * Shared by startTask and pollTask as the number of runs left before polling stops. It starts
     * at 0, so a pollTask run before any startTask drops it to -1, then unschedules at once and
     * sets 5.
     */
    public int retryCount = 0;
    /**
     * Runs on each ACC-on notification that onInit registers for, and so restarts polling with a
     * full budget.
     */
    public Runnable startTask = new Runnable() {
        public void run() {
            // Rescheduling pollTask restarts the retry budget at 5.
            BusSender.schedule(CAR_0443_WC2_Suzuki_All.this.pollTask);
            CAR_0443_WC2_Suzuki_All.this.retryCount = 5;
        }
    };
    /**
     * Asks the MCU for data about the current source while ACC is on, then stops itself once the
     * budget runs out.
     */
    public Runnable pollTask = new Runnable() {
        public void run() {
            // The count drops before the check, so after startTask sets 5, four runs send and the
            // fifth run unschedules and restores 5. Runs that send nothing still use up a retry.
            retryCount--;
            if (retryCount <= 0) {
                BusSender.unschedule(CAR_0443_WC2_Suzuki_All.this.pollTask);
                CAR_0443_WC2_Suzuki_All.this.retryCount = 5;
            } else if (DataMain.sAccOn == 1) {
                // Only the listed sources send a request. Each one maps to its own fourth byte.
                switch (CanBusState.lastSource) {
                    // The fourth value is 1 to 5 for sources 11600315 to 11862459 in that order,
                    // and 6 for 3932604.
                    case 3932604:
                        // In every writeMcu call in this class, the second value equals the count
                        // of values after the third, here 2 for the values 6 and 65. Keep that
                        // true when adding bytes.
                        ToolkitDev.writeMcu(227, 2, 36, 6, 65);
                        break;
                    case 11600315:
                        ToolkitDev.writeMcu(227, 2, 36, 1, 65);
                        break;
                    case 11665851:
                        ToolkitDev.writeMcu(227, 2, 36, 2, 65);
                        break;
                    case 11731387:
                        ToolkitDev.writeMcu(227, 2, 36, 3, 65);
                        break;
                    case 11796923:
                        ToolkitDev.writeMcu(227, 2, 36, 4, 65);
                        break;
                    case 11862459:
                        ToolkitDev.writeMcu(227, 2, 36, 5, 65);
                        break;
                }
            }
        }
    };

    @Override
    public void onInit() {
        this.settings.packageNames = new String[]{"com.valdetra.canbus"};
        this.settings.defaultMode = 1;
        this.settings.auxMode = 0;
        this.settings.extMode = 0;
        this.settings.optionMode = 1;
        this.settings.reserveMode = 0;
        this.settings.layoutMode = 0;
        // Only source 11731387 selects variant 2. Every other source gets 0.
        if (CanBusState.lastSource == 11731387) {
            // Read only once here, so a later change of CanBusState.lastSource leaves carVariant
            // as it was.
            this.settings.carVariant = 2;
        } else {
            this.settings.carVariant = 0;
        }
        // onRelease undoes these two registrations and also unschedules pollTask, so keep the two
        // methods paired.
        EventMain.NE_ACC_ON.addNotify(this.startTask, 1);
        CanbusFactory.addToQueueJ(this.timeSyncTask);
    }

    @Override
    public void cmd(int event, int[] ints, float[] floats, String[] strings) {
        // Events 0 and 1 put ints values straight into the written bytes, so ints must hold at
        // least one value and four values respectively. Any event not listed does nothing.
        switch (event) {
            case 0:
                ToolkitDev.writeMcu(227, 2, -102, 1, ints[0]);
                return;
            case 1:
                ToolkitDev.writeMcu(227, 4, 111, ints[0], ints[1], ints[2], ints[3]);
                return;
            case 1003:
                if (ints != null && ints.length > 0) {
                    // Only a non-empty ints is required, and its values are not read. The byte
                    // sent is the inverse of sHostBackcar being 1.
                    if (DataMain.sHostBackcar == 1) {
                        ToolkitDev.writeMcu(227, 2, -14, 15, 0);
                        return;
                    } else {
                        ToolkitDev.writeMcu(227, 2, -14, 15, 1);
                        return;
                    }
                }
                return;
            case 1029:
                // This scales the touch point to a 1920x1080 space with truncating division. On a
                // screen 1280 wide, x 640 becomes 960, which is sent as 3 and 192.
                if (hasLength(ints, 3)) {
                    // Integer division truncates, so results never round up. A touch at the right
                    // edge, with ints[1] equal to the width, gives exactly 1920.
                    int xInput = (ints[1] * 1920) / ObjApp.getWidth();
                    int yInput = (ints[2] * 1080) / ObjApp.getHeight();
                    // An input of 0 sends 1 and any other input sends 0.
                    if (ints[0] == 0) {
                        // The high byte comes first, so 1080 is sent as 4 and 56.
                        ToolkitDev.writeMcu(227, 6, 44, 1, xInput >> 8, xInput & 255, yInput >> 8, yInput & 255, 0);
                        return;
                    } else {
                        ToolkitDev.writeMcu(227, 6, 44, 0, xInput >> 8, xInput & 255, yInput >> 8, yInput & 255, 0);
                        return;
                    }
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int length) {
        // The frame must fit inside data starting at offset and carry at least the type byte at
        // offset+1.
        if (data == null || offset < 0 || length < 2 || length > data.length - offset) {
            return;
        }
        // Byte offset+0 is never read. Each case reads from offset+2 upward.
        byte dataType = data[offset + 1];
        // A frame shorter than its type needs is ignored whole, so no field is read past the end
        // of the frame.
        if (length < minFrameLength(dataType)) {
            return;
        }
        switch (dataType) {
            case (byte) 22:
                // This reads big-endian 16 bits. Masking with 65280 drops the sign extension of
                // the high byte, so bytes 0xFF 0xFF give 65535, not -1, and 0x01 0xF4 give 500.
                CanbusFactory.sendParam(105, data[offset + 2 + 0] << 8 & 65280 | data[offset + 3] & 255);
                CanbusFactory.sendParam(106, data[offset + 4 + 0] << 8 & 65280 | data[offset + 5] & 255);
                CanbusFactory.sendParam(107, data[offset + 6 + 0] << 8 & 65280 | data[offset + 7] & 255);
                CanbusFactory.sendParam(108, data[offset + 8 + 0] << 8 & 65280 | data[offset + 9] & 255);
                CanbusFactory.sendParam(109, data[offset + 10 + 0] << 8 & 65280 | data[offset + 11] & 255);
                CanbusFactory.sendParam(110, data[offset + 12 + 0] << 8 & 65280 | data[offset + 13] & 255);
                CanbusFactory.sendParam(111, data[offset + 14 + 0] << 8 & 65280 | data[offset + 15] & 255);
                CanbusFactory.sendParam(112, data[offset + 16 + 0] << 8 & 65280 | data[offset + 17] & 255);
                CanbusFactory.sendParam(113, data[offset + 18 + 0] << 8 & 65280 | data[offset + 19] & 255);
                // Param 114 uses the int[] form of sendParam, while params 105 to 113 use the
                // plain int form. The same split recurs in the cases below, so keep each id on the
                // form it already uses.
                int[] paramValue = new int[1];
                paramValue[0] = data[offset + 20 + 0] << 8 & 65280 | data[offset + 21] & 255;
                CanbusFactory.sendParam(114, paramValue);
                return;
            // Uses the same layout as type 22: ten big-endian 16-bit values from bytes 2 to 21,
            // sent as params 115 to 124.
            case (byte) 23:
                CanbusFactory.sendParam(115, data[offset + 2 + 0] << 8 & 65280 | data[offset + 3] & 255);
                CanbusFactory.sendParam(116, data[offset + 4 + 0] << 8 & 65280 | data[offset + 5] & 255);
                CanbusFactory.sendParam(117, data[offset + 6 + 0] << 8 & 65280 | data[offset + 7] & 255);
                CanbusFactory.sendParam(118, data[offset + 8 + 0] << 8 & 65280 | data[offset + 9] & 255);
                CanbusFactory.sendParam(119, data[offset + 10 + 0] << 8 & 65280 | data[offset + 11] & 255);
                CanbusFactory.sendParam(120, data[offset + 12 + 0] << 8 & 65280 | data[offset + 13] & 255);
                CanbusFactory.sendParam(121, data[offset + 14 + 0] << 8 & 65280 | data[offset + 15] & 255);
                CanbusFactory.sendParam(122, data[offset + 16 + 0] << 8 & 65280 | data[offset + 17] & 255);
                CanbusFactory.sendParam(123, data[offset + 18 + 0] << 8 & 65280 | data[offset + 19] & 255);
                int[] paramValue1 = new int[1];
                paramValue1[0] = data[offset + 20 + 0] << 8 & 65280 | data[offset + 21] & 255;
                CanbusFactory.sendParam(124, paramValue1);
                return;
            // A default in the middle does not change matching, so the labels after it are still
            // found. Unknown types that pass the length check end here with nothing sent.
            default:
                return;
            // Only byte 4 is read, so bytes 2 and 3 of this type are skipped.
            case (byte) 26:
                // Bits 0, 1 and 2 of byte 4 are passed in that order.
                Type1Xp1Data.WCCanbusRightAndLeft360View(data[offset + 4 + 0] >> 0 & 1, data[offset + 4 + 0] >> 1 & 1, data[offset + 4 + 0] >> 2 & 1);
                return;
            case (byte) 63:
                int[] paramValue2 = new int[1];
                // The byte shift sign-extends, but & 3 keeps only bits 6 and 7. For 0xC5, this
                // field is 3 and the low nibble on the next send is 5.
                paramValue2[0] = data[offset + 8 + 0] >> 6 & 3;
                CanbusFactory.sendParam(125, paramValue2);
                CanbusFactory.sendParam(126, data[offset + 8 + 0] >> 0 & 15);
                int[] paramValue3 = new int[1];
                paramValue3[0] = data[offset + 9 + 0] >> 6 & 3;
                CanbusFactory.sendParam(127, paramValue3);
                CanbusFactory.sendParam(128, data[offset + 9 + 0] >> 0 & 15);
                int[] paramValue4 = new int[1];
                paramValue4[0] = data[offset + 10 + 0] >> 6 & 3;
                CanbusFactory.sendParam(129, paramValue4);
                CanbusFactory.sendParam(130, data[offset + 10 + 0] >> 0 & 15);
                // Byte 11 gives only bit 4, byte 12 is skipped, and byte 13 is sent whole as
                // 0..255.
                CanbusFactory.sendParam(131, data[offset + 11 + 0] >> 4 & 1);
                CanbusFactory.sendParam(132, data[offset + 13 + 0] & 255);
                return;
            // Bytes 2 to 5 go straight to the four rear radar calls. Only bytes 6 to 9 drive the
            // show and hide logic below.
            case (byte) 65:
                HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance(255 & data[offset + 2 + 0]));
                HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(255 & data[offset + 3 + 0]));
                HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(255 & data[offset + 4 + 0]));
                HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance(255 & data[offset + 5 + 0]));
                // These are bytes 6 to 9, the same bytes that are passed to radarFl through
                // radarFr further down. They are masked to 0..255 so that the 255 test and the
                // comparisons work on unsigned values.
                int value0 = 255 & data[offset + 6 + 0];
                int value1 = 255 & data[offset + 7 + 0];
                int value2 = 255 & data[offset + 8 + 0];
                int value3 = 255 & data[offset + 9 + 0];
                // When all four rear readings are 255, the display is hidden. Otherwise it is
                // shown only when a reading changed and sHostBackcar is 0.
                if (value0 == 255 && value1 == 255 && value2 == 255 && value3 == 255) {
                    // The four 255 values are still stored below, so a later frame with any other
                    // reading counts as a change and can show the display again.
                    HandlerMain.radar(0);
                } else if ((CanbusState.RadarFl != value0 || CanbusState.RadarFml != value1 || CanbusState.RadarFmr != value2 || CanbusState.RadarFr != value3) && DataMain.sHostBackcar == 0) {
                    // values changed: show the display and schedule hiding it
                    HandlerMain.radar(1);
                    // The countdown is set before hideTask is scheduled.
                    CanbusState.radarnum = 4;
                    // A frame whose readings all match the stored ones neither shows the display
                    // nor schedules countdownTask again.
                    BusSender.schedule(CanbusState.countdownTask);
                }
                // The readings are stored after the comparison, so the next frame is compared with
                // this one.
                CanbusState.RadarFl = value0;
                CanbusState.RadarFml = value1;
                CanbusState.RadarFmr = value2;
                CanbusState.RadarFr = value3;
                HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance(255 & data[offset + 6 + 0]));
                HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(255 & data[offset + 7 + 0]));
                HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(255 & data[offset + 8 + 0]));
                HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance(255 & data[offset + 9 + 0]));
                return;
            // Bytes 2 and 3 are skipped. Four 16-bit values from bytes 4 to 11 become params 133
            // to 136.
            case (byte) 72:
                CanbusFactory.sendParam(133, data[offset + 4 + 0] << 8 & 65280 | data[offset + 5] & 255);
                CanbusFactory.sendParam(134, data[offset + 6 + 0] << 8 & 65280 | data[offset + 7] & 255);
                CanbusFactory.sendParam(135, data[offset + 8 + 0] << 8 & 65280 | data[offset + 9] & 255);
                int[] paramValue5 = new int[1];
                paramValue5[0] = data[offset + 10 + 0] << 8 & 65280 | data[offset + 11] & 255;
                CanbusFactory.sendParam(136, paramValue5);
                return;
            // Most fields are single bits, but param 137 takes two bits (0..3) and param 141 takes
            // three bits (0..7). Bit 0 of bytes 7 and 8 and bit 7 of byte 8 are not sent. For
            // example, byte 5 = 0x81 sends 1 for params 142 and 149 and 0 for params 143 to 148.
            case (byte) 97:
                int[] paramValue6 = new int[1];
                paramValue6[0] = data[offset + 2 + 0] >> 0 & 3;
                CanbusFactory.sendParam(137, paramValue6);
                CanbusFactory.sendParam(138, data[offset + 2 + 0] >> 2 & 1);
                int[] paramValue7 = new int[1];
                paramValue7[0] = data[offset + 3 + 0] >> 0 & 1;
                CanbusFactory.sendParam(139, paramValue7);
                CanbusFactory.sendParam(140, data[offset + 3 + 0] >> 1 & 1);
                CanbusFactory.sendParam(141, data[offset + 4 + 0] >> 0 & 7);
                int[] paramValue8 = new int[1];
                paramValue8[0] = data[offset + 5 + 0] >> 0 & 1;
                CanbusFactory.sendParam(142, paramValue8);
                CanbusFactory.sendParam(143, data[offset + 5 + 0] >> 1 & 1);
                CanbusFactory.sendParam(144, data[offset + 5 + 0] >> 2 & 1);
                CanbusFactory.sendParam(145, data[offset + 5 + 0] >> 3 & 1);
                CanbusFactory.sendParam(146, data[offset + 5 + 0] >> 4 & 1);
                CanbusFactory.sendParam(147, data[offset + 5 + 0] >> 5 & 1);
                CanbusFactory.sendParam(148, data[offset + 5 + 0] >> 6 & 1);
                CanbusFactory.sendParam(149, data[offset + 5 + 0] >> 7 & 1);
                CanbusFactory.sendParam(150, data[offset + 6 + 0] >> 0 & 1);
                int[] paramValue9 = new int[1];
                paramValue9[0] = data[offset + 7 + 0] >> 1 & 1;
                CanbusFactory.sendParam(151, paramValue9);
                CanbusFactory.sendParam(152, data[offset + 7 + 0] >> 2 & 1);
                CanbusFactory.sendParam(153, data[offset + 7 + 0] >> 3 & 1);
                CanbusFactory.sendParam(154, data[offset + 7 + 0] >> 4 & 1);
                CanbusFactory.sendParam(155, data[offset + 7 + 0] >> 5 & 1);
                CanbusFactory.sendParam(156, data[offset + 7 + 0] >> 6 & 1);
                CanbusFactory.sendParam(157, data[offset + 7 + 0] >> 7 & 1);
                int[] paramValue10 = new int[1];
                paramValue10[0] = data[offset + 8 + 0] >> 1 & 1;
                CanbusFactory.sendParam(158, paramValue10);
                CanbusFactory.sendParam(159, data[offset + 8 + 0] >> 2 & 1);
                CanbusFactory.sendParam(160, data[offset + 8 + 0] >> 3 & 1);
                CanbusFactory.sendParam(161, data[offset + 8 + 0] >> 4 & 1);
                CanbusFactory.sendParam(162, data[offset + 8 + 0] >> 5 & 1);
                CanbusFactory.sendParam(163, data[offset + 8 + 0] >> 6 & 1);
                CanbusFactory.sendParam(164, data[offset + 9 + 0] >> 0 & 1);
                return;
            // Byte 4 is the key code and byte 5 is the key state. Bytes 8 and 9 feed
            // sendSteerAngleSigned16 after the key handling, whatever the state.
            case (byte) 17:
                byte keyCode = data[offset + 4 + 0];
                byte keyState = data[offset + 5 + 0];
                this.CanKey = 255 & keyCode;
                // look up the key mapped to the received code
                int i = 0;
                // When no entry matches, i ends equal to KeyCanKeyTable.length, and both later uses
                // check for that.
                while (i < this.KeyCanKeyTable.length && this.CanKey != this.KeyCanKeyTable[i][0]) {
                    i++;
                }
                // Code 0 never overwrites the remembered index, even though the table has no 0
                // entry anyway.
                if (i < this.KeyCanKeyTable.length && this.CanKey != 0) {
                    this.lastIndex = i;
                }
                // Code 1 sends the matched key with 0, and code 0 sends the remembered key with 1.
                // The release uses lastIndex rather than i, so a release frame with a code not in
                // the table still releases the pressed key. For example, code 3 maps to key 12 at
                // press, and a later release with code 0 still sends 12.
                switch (255 & keyState) {
                    case 0:
                        // In this class lastIndex is only ever set to a found row or to 255, so
                        // this check guards the array read both before any press and after a
                        // release.
                        if (!(this.lastIndex >= this.KeyCanKeyTable.length || this.lastIndex == 255)) {
                            BusSender.sendKey(this.KeyCanKeyTable[this.lastIndex][1], 1);
                        }
                        // The value 255 is out of table range, so a second release in a row sends
                        // nothing.
                        this.lastIndex = 255;
                        break;
                    // A press with a code that is not in the table sends nothing and leaves
                    // lastIndex on the earlier press, so the next release sends that earlier key.
                    // A state other than 0 or 1 sends no key at all.
                    case 1:
                        if (i < this.KeyCanKeyTable.length) {
                            BusSender.sendKey(this.KeyCanKeyTable[i][1], 0);
                            break;
                        }
                        break;
                }
                // Byte 9 is passed before byte 8. This call runs for every type-17 frame that
                // passes the length check.
                CanbusFactory.sendSteerAngleSigned16(255 & data[offset + 9 + 0], 255 & data[offset + 8 + 0], true, 540);
                return;
            // Only bits 3 to 7 of byte 4 are used. The swap of bits 7 and 6 depends on
            // DataCanbus.sDriverOnRight. For example, flags 0x80 sends 1 as param 1 when that
            // value is 0, and as param 2 otherwise.
            case (byte) 18:
                byte flags = data[offset + 4 + 0];
                // When swapLeftRight is set, bits 7 and 6 trade places between params 1 and 2.
                if (DataCanbus.sDriverOnRight == 0) {
                    CanbusFactory.sendParam(1, flags >> 7 & 1);
                    CanbusFactory.sendParam(2, flags >> 6 & 1);
                } else {
                    CanbusFactory.sendParam(1, flags >> 6 & 1);
                    CanbusFactory.sendParam(2, flags >> 7 & 1);
                }
                CanbusFactory.sendParam(3, flags >> 5 & 1);
                CanbusFactory.sendParam(4, flags >> 4 & 1);
                CanbusFactory.sendParam(5, flags >> 3 & 1);
                return;
            // Four 16-bit values from bytes 2 to 9 become params 99 to 102. Two 24-bit values from
            // bytes 10 to 15 then become params 103 and 104.
            case (byte) 19:
                CanbusFactory.sendParam(99, data[offset + 2 + 0] << 8 & 65280 | data[offset + 3] & 255);
                CanbusFactory.sendParam(100, data[offset + 4 + 0] << 8 & 65280 | data[offset + 5] & 255);
                CanbusFactory.sendParam(101, data[offset + 6 + 0] << 8 & 65280 | data[offset + 7] & 255);
                CanbusFactory.sendParam(102, data[offset + 8 + 0] << 8 & 65280 | data[offset + 9] & 255);
                // This reads big-endian 24 bits. Bytes 0x01 0x00 0x00 give 65536.
                CanbusFactory.sendParam(103, data[offset + 10 + 0] << 16 & 16711680 | data[offset + 11] << 8 & 65280 | data[offset + 12] & 255);
                int[] paramValue11 = new int[1];
                paramValue11[0] = data[offset + 13 + 0] << 16 & 16711680 | data[offset + 14] << 8 & 65280 | data[offset + 15] & 255;
                CanbusFactory.sendParam(104, paramValue11);
                return;
            case (byte) -24:
                // Any non-zero byte 5 counts as 1.
                if ((data[offset + 5 + 0] & 255) != 0) {
                    CanbusFactory.setArmBackCar(1);
                    return;
                } else {
                    CanbusFactory.setArmBackCar(0);
                    return;
                }
            // A String built from bytes with no charset given decodes them with the platform
            // default charset. minFrameLength sets no minimum above 2 for this type, because the
            // read is sized by length itself.
            case (byte) -16:
                // The name is every byte after the type byte. A frame of length 2 gives an empty
                // string.
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                return;
        }
    }

    /**
     * Returns the highest byte index that each frame type reads, plus one, so that parseFrame can
     * drop short frames before indexing. Type 22 reads up to offset+21, so it needs 22. Unknown
     * types need only the type byte. Change the value here whenever a case reads further.
     */
    private static int minFrameLength(byte dataType) {
        switch (dataType) {
            case (byte) 22:
            case (byte) 23:
                return 22;
            case (byte) 19:
                return 16;
            case (byte) 63:
                return 14;
            case (byte) 72:
                return 12;
            case (byte) 65:
            case (byte) 97:
            case (byte) 17:
                return 10;
            case (byte) -24:
                return 6;
            case (byte) 26:
            case (byte) 18:
                return 5;
            default:
                return 2;
        }
    }

    @Override
    public ModuleObject get(int event, int[] ints, float[] floats, String[] strings) {
        // No state is answered from here, so callers always get null.
        return null;
    }

    /**
     * retryCount keeps its value after release, and startTask sets it back to 5 when polling
     * restarts.
     */
    @Override
    public void onRelease() {
        EventMain.NE_ACC_ON.removeNotify(this.startTask);
        BusSender.unschedule(this.pollTask);
        CanbusFactory.removeFromQueueJ(this.timeSyncTask);
    }

    @Override
    public void register(IModuleCallback callback, int slotId, int mask) {
        // Slots 0 to 164 cover every param id that parseFrame sends (1 to 164). Other ids are
        // ignored with no dispatch.
        if (slotId >= 0 && slotId < 165) {
            ModuleCallbackList.update(callback, slotId, CanBusState.slotValues[slotId]);
        }
    }
}
