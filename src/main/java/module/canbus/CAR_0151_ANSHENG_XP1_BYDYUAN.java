/*
 * Turns one vehicle's CAN frames into head-unit events and settings, and sends the unit's requests
 * and clock back to the MCU. parseFrame switches on the command byte and forwards outside
 * temperature, eight radar levels, key presses, status bits, a right-camera toggle and a display
 * name to HandlerMain, CanbusFactory params and BusSender. onInit fills the settings block, queues
 * timeSyncTask for most sources and registers initTask on NE_ACC_ON. onRelease removes both tasks,
 * so the two methods must stay paired. cmd writes slot 0 values to the MCU, and register answers
 * with cached slot values.
 */
package module.canbus;

import app.canbus.*;

import app.DataApp;
import util.JumpPage;
import util.ModuleCallbackList;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import dev.ToolkitDev;
import android.os.SystemProperties;
import android.text.format.Time;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import app.canbus2.BusSender;

/**
 * Handles frames keyed by the command byte at frame[offset]. On init it queues a clock sync and
 * posts the initial MCU requests. onRelease undoes both.
 */
public class CAR_0151_ANSHENG_XP1_BYDYUAN extends BaseModule {

    // Button key mapping table (encoded → standard)
    public int[][] codeTable = {
        {0x01, 0x07}, {0x02, 0x08}, {0x03, 0x04}, {0x04, 0x03},
        {0x05, 0x12}, {0x06, 0x0C}, {0x07, 0x02}, {0x08, 0x0D},
        {0x09, 0x12}, {0x0A, 0x1A}
    };

    // Sends the initial requests to the MCU
    public Runnable initTask = new Runnable() {
        @Override public void run() {
            // 227 is 0xE3, the same lead byte as the requests below. The last argument carries the
            // current accState.
            ToolkitDev.writeMcu(227, 129, 1, DataMain.sAccOn);
            // The six requests differ only in their fourth byte. Of those bytes, 0x21, 0x24 and
            // 0x30 are also command bytes that parseFrame handles.
            ToolkitDev.writeMcu(0xE3, 0x90, 0x04, 0x21, 0, 0, 0);
            ToolkitDev.writeMcu(0xE3, 0x90, 0x04, 0x22, 0, 0, 0);
            ToolkitDev.writeMcu(0xE3, 0x90, 0x04, 0x23, 0, 0, 0);
            ToolkitDev.writeMcu(0xE3, 0x90, 0x04, 0x24, 0, 0, 0);
            ToolkitDev.writeMcu(0xE3, 0x90, 0x04, 0x26, 0, 0, 0);
            ToolkitDev.writeMcu(0xE3, 0x90, 0x04, 0x30, 0, 0, 0);
        }
    };

    // Sends the current date and time to the MCU
    public Runnable timeSyncTask = new Runnable() {
        // The clock is read on each run, so every run sends the time at that moment. Each field is
        // cast to a byte: the year 2024 sends 24, and a year offset above 127 turns negative in
        // the cast.
        @Override public void run() {
            // Time.month is 0-based, so +1 sends 1..12. The year goes as an offset from 2000 so it
            // fits one byte.
            Time now = new Time(Time.getCurrentTimezone());
            now.setToNow();
            // The -123 argument is the byte 0x85.
            ToolkitDev.writeMcu(227, -123, 6,
                (byte)(now.year-2000), (byte)(now.month+1), (byte)now.monthDay, (byte)now.hour, (byte)now.minute, (byte)now.second);
        }
    };

    /**
     * Fills the settings fields, then sets up the two tasks that onRelease later removes by
     * reference.
     */
    @Override
    public void onInit() {
        settings.callback = null; settings.type = 0;
        settings.interval = 1; settings.flag = 1; settings.priority = 0;
        // Time sync for every model except 393367
        boolean isCruiseModel = (CanBusState.lastSource != 393367);
        // The sync task is queued only when lastSource is not 393367. onRelease still removes it
        // either way.
        if (isCruiseModel) {
            // timeSyncTask is one fixed instance, so the removal in onRelease matches it whether
            // or not it was queued here.
            CanbusFactory.addToQueueJ(timeSyncTask);
        }
        // Post the initial requests
        EventMain.NE_ACC_ON.addNotify(initTask, 1);
    }

    /**
     * Other slots and arrays with fewer than two ints are ignored without error. floatArgs and
     * strArgs are never read.
     */
    @Override
    public void cmd(int slot, int[] intArgs, float[] floatArgs, String[] strArgs) {
        // Only slot 0 is acted on. It needs at least two ints, which become the two payload bytes
        // after 0xE3 0x91 0x02.
        if (slot == 0 && hasLength(intArgs, 2)){
            ToolkitDev.writeMcu(0xE3, 0x91, 0x02, intArgs[0], intArgs[1]);
        }
    }

    /**
     * Returns null for every queryId, so no values can be queried from this module.
     */
    @Override
    public ModuleObject get(int queryId, int[] intArgs, float[] floatArgs, String[] strArgs) { return null; }

    /**
     * Unknown command bytes match no case and do nothing. The caller must pass a frame long enough
     * for the case it hits: case 0x03 reads up to offset+9.
     */
    @Override
    public void parseFrame(byte[] frame, int offset, int len) {
        // The command byte sits at offset. The payload bytes used below start at offset+2.
        int cmd = frame[offset + 0] & 0xFF;
        switch (cmd) {
            case 0x02: // Temperature
                // Only cases 0x02 and 0x03 check isEnabled. Returning here has the same effect as
                // breaking, because nothing follows the switch.
                if (!CanBusState.isEnabled()) { return; }
                // Signed byte, scaled by 10 around 1000
                int t;
                byte tempRaw = frame[offset+7];
                int tempValue = tempRaw & 0xFF;
                // Worked values: 0x05 gives 1050, and 0xFB gives 1000 - 5*10 = 950. 0x80 gives
                // 1000, because -128 & 0x7F is 0.
                if ((tempRaw & 0x80) != 0) {
                    // (~v + 1) & 0x7F gives the two's-complement magnitude. For 0xFB, ~251 + 1 is
                    // -251, and -251 & 0x7F is 5.
                    t = 1000 - ((~tempValue + 1) & 0x7F) * 10;
                } else  {
                    t = tempValue * 10 + 1000;
                }
                // t runs from -270 for byte 0x81 up to 2270 for 0x7F, in steps of 10 per byte
                // value.
                HandlerMain.tempOut(t);
                break;
            case 0x03: // Levels
                if (!CanBusState.isEnabled()) { return; }

                // mapLevel receives the signed byte, so bytes 0x80 and above fall to the default
                // 10. Its results are 0..10, so & 0xFF leaves them unchanged.
                HandlerMain.radarRl(mapLevel(frame[offset+2]) & 0xFF);
                HandlerMain.radarRml(mapLevel(frame[offset+3]) & 0xFF);
                HandlerMain.radarRmr(mapLevel(frame[offset+4]) & 0xFF);
                HandlerMain.radarRr(mapLevel(frame[offset+5]) & 0xFF);
                HandlerMain.radarFl(mapLevel(frame[offset+6]) & 0xFF);
                HandlerMain.radarFml(mapLevel(frame[offset+7]) & 0xFF);
                HandlerMain.radarFmr(mapLevel(frame[offset+8]) & 0xFF);
                HandlerMain.radarFr(mapLevel(frame[offset+9]) & 0xFF);
                break;
            case 0x20: // Button press
                // The key code is read from offset+4 and is not gated by isEnabled. Example: key
                // 0x03 stops the scan at pos 2 and sends standard code 0x04 with state 0. Codes
                // 0x05 and 0x09 both end on 0x12, because the scan stops at the first match.
                int key = frame[offset+4]&0xFF;

                // Map hardware button code to standard key; pos is the table length when absent
                int pos = 0;
                while (pos < codeTable.length && key != codeTable[pos][0]) pos++;
                // No table entry has code 0, so a zero key always scans to the end and idx becomes
                // 0.
                int idx = (pos < codeTable.length && key != 0) ? pos : 0;

                // A non-zero listed code is sent as a press (state 0). An unlisted non-zero code
                // sends nothing. Zero sends state 1 with the first entry's standard code.
                if (key!=0) { if (pos<codeTable.length) CanCommands.BusSender.sendKeyState(codeTable[pos][1], 0); }
                    else { if (pos==codeTable.length) CanCommands.BusSender.sendKeyState(codeTable[idx][1], 1); }
                break;
            case 0x21: // Status bits and temperatures
                byte dataC1 = frame[offset+2];
                byte dataC2 = frame[offset+3];
                // For source 393367 only four params are sent, and param 27 takes the byte at
                // offset+6. For other sources eleven bits and the two bytes at offset+4 and
                // offset+5 are sent.
                if (CanBusState.lastSource == 393367){
                    // The shift on a signed byte sign-extends, but & 0x01 keeps only the chosen
                    // bit, so 0x80 gives 1 for param 10.
                    CanbusFactory.sendParam(10, (dataC1>>7) & 0x01);
                    CanbusFactory.sendParam(11, (dataC1>>6) & 0x01);
                    // The low nibble gives 0..15, and sign extension never reaches these bits.
                    CanbusFactory.sendParam(21, dataC2 & 0x0F);
                    // For this source the byte is forwarded signed, so 0x80..0xFF arrive as
                    // negative numbers.
                    CanbusFactory.sendParam(27, frame[offset + 6]);
                } else {
                    CanbusFactory.sendParam(10, (dataC1>>7) & 0x01);
                    CanbusFactory.sendParam(11, (dataC1>>6) & 0x01);
                    CanbusFactory.sendParam(12, (dataC1>>5) & 0x01);
                    // Bits 4 and 2 of dataC1 are never forwarded.
                    CanbusFactory.sendParam(13, (dataC1>>3) & 0x01);
                    CanbusFactory.sendParam(65, (dataC1>>1) & 0x01);
                    CanbusFactory.sendParam(16, (dataC1>>0) & 0x01);
                    CanbusFactory.sendParam(18, (dataC2>>7) & 0x01);
                    CanbusFactory.sendParam(19, (dataC2>>6) & 0x01);
                    CanbusFactory.sendParam(20, (dataC2>>5) & 0x01);
                    CanbusFactory.sendParam(21, dataC2 & 0x0F);
                    byte PitchB = frame[offset+4];
                    byte RollB = frame[offset+5];
                    // The two temperature bytes may be swapped by a system property
                    if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)){
                        PitchB = frame[offset+5];
                        RollB = frame[offset+4];
                    }
                    // 0 and 127 map to the special values -2 and -3
                    int tvalue = PitchB & 0xFF;
                    // Only 0 and 127 are remapped. Every other byte is sent as its unsigned value
                    // 1..255.
                    if (PitchB == 0) {tvalue = -2;}
                    else if (PitchB == 127) {tvalue = -3;}
                    CanbusFactory.sendParam(27, tvalue);
                    tvalue = RollB & 0xFF;
                    if (RollB == 0) {tvalue = -2;}
                    else if (RollB == 127) {tvalue = -3;}
                    CanbusFactory.sendParam(28, tvalue);
                }
                break;
            case 0x24: // Status bits and view toggle
                byte statusBits = frame[offset+2];
                // reverseFlag swaps which of bits 7 and 6 goes to params 1 and 2. The other bits
                // are fixed.
                if (CanBusState.reverseFlag == 0){
                    CanbusFactory.sendParam(2, (statusBits>>7) & 0x01);
                    CanbusFactory.sendParam(1, (statusBits>>6) & 0x01);
                } else {
                    CanbusFactory.sendParam(2, (statusBits>>6) & 0x01);
                    CanbusFactory.sendParam(1, (statusBits>>7) & 0x01);
                }
                // Bits 5, 4 and 3 go to params 4, 3 and 5 whatever reverseFlag holds. Bits 2..0
                // are not sent.
                CanbusFactory.sendParam(4, (statusBits>>5) & 0x01);
                CanbusFactory.sendParam(3, (statusBits>>4) & 0x01);
                CanbusFactory.sendParam(5, (statusBits>>3) & 0x01);
                // Only bit 4 survives the mask, so sign extension of the byte does not matter.
                int viewBit = (frame[offset+3]>>4) & 0x01;
                // The view follows bit 4 only while lockFlag is 0. It opens only when not showing
                // and closes only when showing, so repeated frames with the same bit do nothing.
                if (DataMain.sHostBackcar == 0) {
                    if (viewBit != 0) {
                        if (!JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                            HandlerCanbus.OpenRightCamera();
                            // This MCU message is sent only when the view is actually opened.
                            ToolkitDev.writeMcu(227, 2, -14, 6, 1);
                        }
                    } else if (JumpPage.isAppTopByPrefix(DataApp.sAppRightCameraPrefix)) {
                        HandlerCanbus.CloseRightCamera();
                    }
                }
                break;
            case 0x30: // Name string
                // Takes len-2 bytes after the command and the next byte, decoded with the platform
                // default charset. len below 2 makes the String constructor throw.
                CanbusFactory.setDisplayName(new String(frame, offset+2, len-2));
                break;
        }
    }

    /**
     * The settings fields that onInit filled are left unchanged.
     */
    @Override
    public void onRelease() {
        // Both the queued sync task and any still-pending init post are dropped.
        CanbusFactory.removeFromQueueJ(timeSyncTask);
        EventMain.NE_ACC_ON.removeNotify(initTask);
    }

    /**
     * mask is never read. The bound assumes CanBusState.slotValues has at least 98 entries, and
     * the reply carries that slot's current value.
     */
    @Override
    public void register(IModuleCallback request, int slot, int mask) {
        // Slots outside 0..97 are ignored and nothing is sent back.
        if (slot>=0 && slot<98)
            ModuleCallbackList.update(request, slot, CanBusState.slotValues[slot]);
    }

    // Maps levels 1-3 to 0/5/9, anything else to 10
    public final int mapLevel(int level) {
        // Byte 0x02 gives 5. Bytes 0x00 and 0x04 both give 10, just like any other value that is
        // not listed.
        switch (level){case 1:return 0;case 2:return 5;case 3:return 9;default:return 10;}
    }
}
