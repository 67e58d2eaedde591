/*
 * Connects one car bus to the head unit in both directions. parseFrame decodes frames by their
 * type byte into params, key events, HandlerMain radar and key calls, and a display name. cmd and
 * onSwitchCommand turn UI requests into writeMcu frames. onInit sends a mode frame chosen by
 * CanBusState.lastSource and, depending on customer, chip id and orientation, attaches Runnables
 * to queues and notifiers. onRelease detaches them. Type 0xAF frames update sideFlag and
 * statusCode, which syncTask and screenTask read when their events fire. Type 17 frames update
 * flagBit, which refreshTask reads. The static fields are shared by every instance.
 */
package module.canbus;

import app.canbus.*;

import android.os.SystemProperties;

import app.App;
import chip.DataChip;
import app.DataApp;
import app.ObjApp;
import dev.EventReceiver;
import dev.ToolkitDev;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import app.canbus2.CanbusKeys;
import module.customer.DataCustomer;
import module.customer.DataCustomer;
import app.sound.EqState;
import module.sound.HandlerSound;
import module.main.EventMain;
import module.main.DataMain;
import module.main.HandlerMain;
import util.JumpPage;
import util.ModuleCallbackList;
import util.ToolkitPlatform;

public class CAR_0317_WC2_ATS extends BaseModule {
    /**
     * Level stepped by buttons 0x33 and 0x34 in handleButton. It wraps within 0..255 and is cast
     * to a byte when sent, so 200 goes out as -56.
     */
    public static int fanLevel = 0;
    /**
     * Counterpart of fanLevel for buttons 0x35 and 0x36, with the same wrap and byte cast.
     */
    public static int tempLevel = 0;
    /**
     * 0xff until the first 0xAF frame arrives; after that it is only 0 or 1.
     */
    public static int sideFlag = 0xff;
    /**
     * Unsigned second data byte of the last 0xAF frame, and 0xff before the first one. A frame
     * carrying 0xff before any other value therefore counts as no change.
     */
    public static int statusCode = 0xff;
    /**
     * Value that statusCode held before its most recent change. screenTask writes it back to the
     * MCU.
     */
    public static int prevStatusCode = 0xff;
    /**
     * Bit 2 of the first data byte of the last type 17 frame. refreshTask moves the car video app
     * back only while this is 0.
     */
    public static int flagBit = 0;
    /**
     * Set when bit 2 rises while the car video app is already on top. The later falling edge then
     * leaves that app in place.
     */
    public boolean pendingRestore;
    /**
     * Last DataMain.sAppId acted on by stateCheckTask. It is shared across instances because it is
     * static.
     */
    public static int lastState = 0xff;
    public int defaultLevel = 0xff;
    /**
     * KeyCanKeyTable row whose press is waiting for its release, or 255 when there is none.
     */
    public int tableIndex = 255;
    /**
     * Unsigned key code from the last type 17 frame handled while the bus is enabled. It is kept
     * even when no table row matches it.
     */
    public int rawCode;

    // Each row: {key code from the frame, key code passed to CanbusKeys.sendKey}
    public int[][] KeyCanKeyTable = new int[][]{{3, 12}, {4, -1}, {5, 18}, {6, 26}, {7, -1}, {8, 3}, {9, 4}, {24, -1}};


    /**
     * Integer division truncates: 128 gives 1280 / 255 = 5, and 254 gives 9. Anything at or above
     * 255 yields 10. Callers mask with & 255, so the input stays in 0..255.
     */
    public static int scaleToTen(int data) {
        return data < 255 ? data * 10 / 255 : 10;
    }

    /**
     * Called from stateCheckTask when the app id becomes 13 and statusCode is not 10, 11 or 6.
     */
    public static void sendStatusPulse() {
        // These frames differ only in the last byte, 1 then 0. Keep this order so the last value
        // sent is 0.
        ToolkitDev.writeMcu(227, 2, 42, 50, 1);
        ToolkitDev.writeMcu(227, 2, 42, 50, 0);
    }


    /**
     * Queued in onInit only while the bus is enabled. Each run compares DataMain.sAppId with
     * lastState.
     */
    public Runnable stateCheckTask = new Runnable() {
        @Override
        public void run() {
            // Sends only when currentAppId changes, at most once per change. Because lastState
            // starts at 0xff, the first run sends unless the id is itself 0xff.
            if (lastState != DataMain.sAppId) {
                if (DataMain.sAppId == 13) {
                    // 0xa and 0xb are 10 and 11. Both are compared with the latest 0xAF status
                    // value.
                    if (statusCode != 0xa && statusCode != 0xb && statusCode != 6) {
                        sendStatusPulse();
                    }
                } else {
                    // Any app id other than 13 gets this fixed six-byte frame instead of the
                    // pulse.
                    ToolkitDev.writeMcu(227, 3, 161, 128, 3, 0);
                }
                // Updated even when the pulse was skipped. A later status change alone therefore
                // never causes a retry while the id stays the same.
                lastState = DataMain.sAppId;
            }
        }
    };

    /**
     * Added to the NE_MCUCARUSB notifier only for customer 0x1f on source 0x1013d.
     */
    public Runnable releaseTask = new Runnable() {
        @Override
        public void run() {
            // JumpPage.carUI runs only when DataMain.sMcuCarUsb is exactly 1.
            if (DataMain.sMcuCarUsb == 1) {
                JumpPage.carUI();
            }
            // The request is cleared whether or not a launch happened, so each request is acted on
            // once.
            DataMain.sMcuCarUsb = 0;
        }
    };
    /**
     * Added to EventMain.dispatcher only when the chip id is not 7. A statusCode of 3 blocks both
     * pulses.
     */
    public Runnable syncTask = new Runnable() {
        @Override
        public void run() {
            // Because sideFlag is 0xff until the first 0xAF frame, neither branch pulses before
            // that frame arrives.
            if (statusCode != 3) {
                // A pulse is sent for modeFlag 1 with sideFlag 0, or for any other modeFlag with
                // sideFlag 1. Example: modeFlag 2 with sideFlag 1 pulses, and modeFlag 1 with
                // sideFlag 1 does not.
                if (DataMain.modeFlag == 1) {
                    if (sideFlag == 0) {
                        triggerPulse(CAR_0317_WC2_ATS.this);
                    }
                } else if (sideFlag == 1) {
                    triggerPulse(CAR_0317_WC2_ATS.this);
                }
            }
        }
    };

    /**
     * Static route from the anonymous Runnable to the given instance's sendPulse.
     */
    public static void triggerPulse(CAR_0317_WC2_ATS climatePanel3) {
        climatePanel3.sendPulse();
    }

    /**
     * Set by screenTask after its first send. The resend of prevStatusCode needs that first send
     * to have happened.
     */
    public boolean sentOnce = false;

    /**
     * Added to EventMain.dispatcher only on chip id 7, which takes the place of syncTask.
     */
    public Runnable screenTask = new Runnable() {
        @Override
        public void run() {
            // The first branch sends at most once per instance, since nothing shown resets
            // sentOnce. The second branch resends on every run while its condition holds. Until a
            // status change has been seen, it sends prevStatusCode as 0xff.
            if (statusCode != 3 && DataMain.modeFlag == 1 && !sentOnce) {
                ToolkitDev.writeMcu(227, 3, 161, 128, 3, 0);
                sentOnce = true;
            } else if (sentOnce && DataMain.modeFlag == 0 && statusCode == 3) {
                // Example: after statusCode goes from 5 to 3, this sends 5 as the fifth byte.
                ToolkitDev.writeMcu(227, 3, 161, 128, prevStatusCode, 0);
            }
        }
    };

    /**
     * Always sets EqState.filteredValue to 36, whatever the source or chip.
     */
    @Override
    public void initVolume() {
        EqState.filteredValue = 36;
    }

    /**
     * values[0] selects the control and values[1] the requested state. An unlisted control code,
     * such as 40, sends nothing. Each accepted request is sent as two frames, flag 1 and then flag
     * 0.
     */
    @Override
    public void onSwitchCommand(int[] values) {
        // A null array or one with a single entry returns without sending anything.
        if (!hasLength4(values, 2)) {
            return;
        }
        switch (values[0]) {
            case 33:
                // Acts only when the request differs from the stored slot state: a nonzero request
                // while the slot is not 1, or a zero request while it is 1. Example: {33, 1} with
                // slotValues[10] == 0 sends (1,1) then (1,0); {33, 1} with slotValues[10] == 1
                // returns. Case 38 compares slot 12 against 2 instead of 1.
                if ((values[1] == 0 || CanBusState.slotValues[10] == 1) && (values[1] != 0 || CanBusState.slotValues[10] != 1)) {
                    return;
                }
                sendPairCommand(1, 1);
                sendPairCommand(1, 0);
                break;
            case 34:
                // Same rule as case 33, applied to slot 11 and sending command 2.
                if ((values[1] == 0 || CanBusState.slotValues[11] == 1) && (values[1] != 0 || CanBusState.slotValues[11] != 1)) {
                    return;
                }
                sendPairCommand(2, 1);
                sendPairCommand(2, 0);
                break;
            case 35:
                // Same rule, applied to slot 13 and sending command 4.
                if ((values[1] == 0 || CanBusState.slotValues[13] == 1) && (values[1] != 0 || CanBusState.slotValues[13] != 1)) {
                    return;
                }
                sendPairCommand(4, 1);
                sendPairCommand(4, 0);
                break;
            case 36:
                // Same rule, applied to slot 65 and sending command 5.
                if ((values[1] == 0 || CanBusState.slotValues[65] == 1) && (values[1] != 0 || CanBusState.slotValues[65] != 1)) {
                    return;
                }
                sendPairCommand(5, 1);
                sendPairCommand(5, 0);
                break;
            case 37:
                // Same rule, applied to slot 16 and sending command 6.
                if ((values[1] == 0 || CanBusState.slotValues[16] == 1) && (values[1] != 0 || CanBusState.slotValues[16] != 1)) {
                    return;
                }
                sendPairCommand(6, 1);
                sendPairCommand(6, 0);
                break;
            case 38:
                if ((values[1] == 0 || CanBusState.slotValues[12] == 2) && (values[1] != 0 || CanBusState.slotValues[12] != 2)) {
                    return;
                }
                sendPairCommand(7, 1);
                sendPairCommand(7, 0);
                break;
            case 39:
                // Only -2 and -1 are mapped (to 12 and 11); any other value is ignored.
                if (values[1] == -2) {
                    sendPairCommand(12, 1);
                    sendPairCommand(12, 0);
                } else {
                    if (values[1] != -1) {
                        return;
                    }
                    sendPairCommand(11, 1);
                    sendPairCommand(11, 0);
                }
                break;
            case 41:
                // Zero selects the higher-numbered command (14 or 16), and any nonzero value
                // selects the lower one.
                if (values[1] == 0) {
                    sendPairCommand(14, 1);
                    sendPairCommand(14, 0);
                    break;
                } else {
                    sendPairCommand(13, 1);
                    sendPairCommand(13, 0);
                    break;
                }
            case 42:
                // Same pattern as case 41, with commands 16 and 15.
                if (values[1] == 0) {
                    sendPairCommand(16, 1);
                    sendPairCommand(16, 0);
                    break;
                } else {
                    sendPairCommand(15, 1);
                    sendPairCommand(15, 0);
                    break;
                }
        }
    }

    /**
     * Added to EventMain.NE_ACC_ON only on chip 7. Its only action is to schedule resumeTask
     * through CanbusKeys.
     */
    public Runnable startTask = new Runnable() {
        @Override
        public void run() {
            CanbusKeys.schedule(resumeTask);
        }
    };

    public Runnable resumeTask = new Runnable() {
        @Override
        public void run() {
            // Unschedules itself only once resumeEnabled is 1, and stays scheduled until then.
            if (DataApp.sBootAnimOver == 1) {
                // Nothing happens until DataApp.sBootAnimOver reads 1. Every run before that does
                // nothing, and the task stays scheduled.
                HandlerCanbus.HandcanbusIdKaidilake(1);
                CanbusKeys.unschedule(resumeTask);
            }
        }
    };
    /**
     * Channel bytes sent ahead of tempLevel and fanLevel in the selector 43 frames of
     * handleButton.
     */
    public int tempChannel = 1;
    public int fanChannel = 2;

    /**
     * The registrations made here must be matched in onRelease. refreshTask and stateCheckTask are
     * queued only under conditions, and chip id 7 decides between screenTask with startTask and
     * syncTask.
     */
    @Override
    public void onInit() {
        // Reset first, so only the 0x8013d source below sets a package list, and only in portrait.
        settings.packages = null;
        settings.showOnStart = 1;
        settings.hasPanel = 1;
        settings.lockFlag = 0;
        settings.keepAlive = 1;
        if (ToolkitPlatform.isScreenPort()) {
            // refreshTask is queued only in portrait, and onRelease checks portrait again when
            // removing it.
            CanbusFactory.addToQueueI(refreshTask);
        }


        if (DataCustomer.sCustomerId == 0x1f && CanBusState.lastSource == 0x1013d) {
            // releaseTask is added only for customer 0x1f on source 0x1013d, but onRelease removes
            // it without that check.
            EventReceiver.NE_MCUCARUSB.addNotify(releaseTask, 1);
        }

        if (CanBusState.isEnabled()) {
            CanbusFactory.addToQueueI(stateCheckTask);
        }
        // Set back to false in onRelease.
        DataMain.ready = true;
        settings.hasSettings = 1;
        // These are the same codes that onSwitchCommand handles: 33 to 42 without 40.
        settings.keyCodes = new int[]{33, 34, 35, 36, 37, 38, 39, 41, 42};
        // Chip id 7 gets screenTask, startTask and the landscape setting. Every other chip gets
        // syncTask.
        if (DataChip.getChipId() == 7) {
            if(ObjApp.getUiVol() != null){
                ObjApp.getUiVol().setSuppressed(true);
            }
            DataCustomer.sCustomer.forceArmAnalogOutput(true);
            HandlerSound.moduleId(4);
            EventMain.dispatcher.addNotify(screenTask, 1);
            EventMain.NE_ACC_ON.addNotify(startTask, 1);
            // 1 is Configuration.ORIENTATION_PORTRAIT, so any other orientation, including
            // undefined, counts as landscape.
            if (App.getInstance().getResources().getConfiguration().orientation != 1) {
                settings.landscape = 1;
            } else {
                settings.landscape = 0;
            }
        } else {
            EventMain.dispatcher.addNotify(syncTask, 1);
        }

        // Each known source sends one mode frame through sendMode. 0x1013d sends the same 0x2c as
        // the first group, and any other source sends nothing.
        switch (CanBusState.lastSource) {
            case 0x2013d:
            case 0x3013d:
            case 0x6013d:
            case 0x7013d:
                sendMode(0x2c);
                break;
            case 0x4013d:
            case 0x5013d:
                sendMode(0x15);
                break;
            case 0x13d:
                sendMode(0x2b);
                break;
            case 0x1013d:
                sendMode(0x2c);
                break;
            case 0x8013d:
                if (App.getInstance().getResources().getConfiguration().orientation == 1) {
                    settings.packages = new String[]{"com.valdetra.canbus"};
                } else {
                    settings.packages = null;
                }
                // kind is set for 0x8013d in both orientations. Only packages depends on the
                // orientation.
                settings.kind = 1;

                sendMode(0x24);
                break;
            default:
                break;
        }
    }


    /**
     * A null or too-short array for a known code is dropped without sending anything.
     */
    @Override
    public void cmd(int code, int[] values, float[] floats, String[] strings) {
        switch (code) {
            case 0:
                if (hasLength4(values, 2)) {
                    // Code 0 goes through handleButton, which may step its local fan and temp
                    // levels instead of sending the pair as it came.
                    handleButton(values[0], values[1]);
                    return;
                }
                return;
            case 1:
                if (hasLength4(values, 3)) {
                    // Code 1 needs three values: a channel and two values that sendLongValue
                    // splits into 16-bit halves.
                    sendLongValue(values[0], values[1], values[2]);
                    return;
                }
                return;
            case 2:
                if (hasLength4(values, 2)) {
                    // Code 2 sends the pair once, the same frame that onSwitchCommand sends twice.
                    sendPairCommand(values[0], values[1]);
                    return;
                }
                return;
            case 3:
                if (hasLength4(values, 2)) {
                    // Codes 3 and 4 write the two values raw with selectors 42 and 43, the same
                    // selectors that handleButton uses.
                    ToolkitDev.writeMcu(227, 2, 42, values[0], values[1]);
                    return;
                }
                return;
            case 4:
                if (hasLength4(values, 2)) {
                    ToolkitDev.writeMcu(227, 2, 43, values[0], values[1]);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Switches on the signed type byte, which is why 0xAF and 0xF0 appear as -81 and -16. Types
     * 17, 43 and 65 read through offset + 9, type 50 through offset + 7, and type 18 through
     * offset + 4. Only type 0xF0 reads length.
     */
    @Override
    public void parseFrame(byte[] data, int offset, int length) {

        int typeIndex = offset + 1;
        switch (data[typeIndex]) {
            case 17:
                // Always 0 or 1, even when the byte is negative.
                int bit = data[offset + 2] >> 2 & 1;
                // Acts only on an edge of bit 2. While sleepFlag is nonzero the bit is still
                // stored, so an edge that happens during sleep never triggers a launch or return.
                // If the car UI was already on top when the bit was set, pendingRestore stays true
                // and the UI is not dismissed when the bit clears. pendingRestore only goes back
                // to false on a later set edge.
                if (flagBit != bit) {
                    flagBit = bit;
                    // The launch and the return happen only while DataMain.sHostBackcar is 0.
                    // Otherwise the edge is used up with no action.
                    if (DataMain.sHostBackcar == 0) {
                        if (flagBit != 0) {
                            if (!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                                pendingRestore = false;
                                JumpPage.activityByIntentName(DataApp.sActionCarVideo);
                            } else {
                                pendingRestore = true;
                            }
                        } else if (!pendingRestore && DataMain.sAppIdPre != 13) {
                            if (JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                                JumpPage.bringFrontToBack();
                            }
                        }
                    }
                }
                if (!CanBusState.isEnabled()) {
                    return;
                }
                // Both bytes are sign-extended here, which is why they are masked with 255 before
                // use.
                int fanValue = data[offset + 4];

                int tempValue = data[offset + 5];

                rawCode = fanValue & 255;
                int index = 0;
                // If no row matches, the loop ends with index equal to KeyCanKeyTable.length (8), and
                // the bounds check below then skips the send.
                while (index < KeyCanKeyTable.length) {
                    if (rawCode == KeyCanKeyTable[index][0]) {
                        if (rawCode != 0) {
                            // The table holds no code 0, so every match is nonzero and is
                            // remembered.
                            tableIndex = index;
                            break;
                        }
                        break;
                    }
                    index++;
                }
                // Codes 1, 2 and 3 never reach sendKey, so the table's first row (frame code 3) is
                // matched but never sent. For other codes, a nonzero second byte sends the matched
                // row's key with 0 on every frame, not only when it changes. A zero second byte
                // sends the remembered row's key with 1 once, then resets tableIndex to 255.
                // Example: fan byte 5 with a nonzero second byte sends (18, 0); a later frame with
                // a zero second byte sends (18, 1).
                if (rawCode != 1 && rawCode != 2 && rawCode != 3) {
                    if ((tempValue & 255) != 0) {
                        if (index < KeyCanKeyTable.length) {
                            // Example: fan byte 6 sends (26, 0), and fan byte 4 sends (-1, 0).
                            CanbusKeys.sendKey(KeyCanKeyTable[index][1], 0);
                        }
                    } else {
                        // tableIndex starts at 255, so a zero second byte before any match
                        // sends nothing. Rows whose second value is -1 are still passed
                        // to sendKey as -1.
                        if (tableIndex < KeyCanKeyTable.length && tableIndex != 255) {
                            CanbusKeys.sendKey(KeyCanKeyTable[tableIndex][1], 1);

                        }
                        // 255 marks that no remembered row is pending.
                        tableIndex = 255;
                    }
                }
                // Reached only while CanBusState is enabled, because of the early return above.
                // Byte 9 is passed before byte 8.
                CanbusFactory.sendSteerAngleSigned16(data[offset + 9], data[offset + 8], true, 0x21c);
                break;
            case 18:
                // Only the byte at offset + 4 is read. Offsets 2 and 3 are skipped.
                int modeFlags = data[offset + 4];
                if (CanBusState.reverseFlag == 0) {
                    // The & 1 masks matter because the byte is sign-extended: 0x80 becomes -128,
                    // and -128 >> 7 is -1. Bits 7 and 6 go to params 1 and 2, swapped when
                    // reverseFlag is nonzero. Example: 0x80 gives param 1 = 1 with reverseFlag 0,
                    // and param 2 = 1 otherwise.
                    CanbusFactory.sendParam(1, modeFlags >> 7 & 1);
                    CanbusFactory.sendParam(2, modeFlags >> 6 & 1);
                } else {
                    CanbusFactory.sendParam(1, modeFlags >> 6 & 1);
                    CanbusFactory.sendParam(2, modeFlags >> 7 & 1);
                }
                CanbusFactory.sendParam(3, modeFlags >> 5 & 1);
                CanbusFactory.sendParam(4, modeFlags >> 4 & 1);
                CanbusFactory.sendParam(5, modeFlags >> 3 & 1);
                // Bit 2 goes to param 0, and bits 1 and 0 go to params 54 and 80.
                CanbusFactory.sendParam(0, modeFlags >> 2 & 1);
                CanbusFactory.sendParam(54, modeFlags >> 1 & 1);
                CanbusFactory.sendParam(80, modeFlags >> 0 & 1);
                break;
            case 43:
                // Eight data bytes from offset + 2, so the frame must reach offset + 9.
                byte byte0 = data[offset + 2];
                byte byte1 = data[offset + 3];
                byte byte2 = data[offset + 4];
                byte byte3 = data[offset + 5];
                byte byte4 = data[offset + 6];
                byte byte5 = data[offset + 7];
                byte byte6 = data[offset + 8];
                byte byte7 = data[offset + 9];
                CanbusFactory.sendParam(10, byte0 >> 6 & 1);
                CanbusFactory.sendParam(13, byte0 >> 3 & 1);
                CanbusFactory.sendParam(62, byte0 >> 2 & 1);
                // Bits 0 and 1 of byte0 are taken together as a value from 0 to 3, while the other
                // byte0 fields are single bits.
                CanbusFactory.sendParam(11, byte0 >> 0 & 3);
                CanbusFactory.sendParam(12, byte1 >> 4 & 1);
                CanbusFactory.sendParam(65, byte2 >> 6 & 1);
                CanbusFactory.sendParam(16, byte2 >> 5 & 1);
                // Bit 7 (and below, bit 6) of byte1 chooses which of two params receives the 2-bit
                // value from byte2, and the other is forced to 0. Example: bit 7 set and byte2 =
                // 0x08 sends 0 to param 30 and 2 to param 32.
                if ((byte1 >> 7 & 1) == 1) {
                    CanbusFactory.sendParam(30, 0);
                    CanbusFactory.sendParam(32, byte2 >> 2 & 3);
                } else {
                    CanbusFactory.sendParam(32, 0);
                    CanbusFactory.sendParam(30, byte2 >> 2 & 3);
                }
                // Bit 6 of byte1 does the same for params 29 and 31, using the low two bits of
                // byte2. Example: bit 6 clear and byte2 = 0x03 send 0 to param 31 and 3 to param
                // 29.
                if ((byte1 >> 6 & 1) == 1) {
                    CanbusFactory.sendParam(29, 0);
                    CanbusFactory.sendParam(31, byte2 >> 0 & 3);
                } else {
                    CanbusFactory.sendParam(31, 0);
                    CanbusFactory.sendParam(29, byte2 >> 0 & 3);
                }
                // Value 1 additionally sets param 49. Value 4 and any unlisted value leave params
                // 18, 19 and 20 as they were.
                switch (byte4 & 255) {
                    case 0:
                        CanbusFactory.sendParam(18, 0);
                        CanbusFactory.sendParam(20, 0);
                        CanbusFactory.sendParam(19, 0);
                        break;
                    case 1:
                        // Param 49 is sent only as 1, and only here. No branch in this file sends
                        // it back to 0.
                        CanbusFactory.sendParam(49, 1);
                        CanbusFactory.sendParam(18, 0);
                        CanbusFactory.sendParam(20, 0);
                        CanbusFactory.sendParam(19, 0);
                        break;
                    case 2:
                        // Same result as case 0.
                        CanbusFactory.sendParam(18, 0);
                        CanbusFactory.sendParam(20, 0);
                        CanbusFactory.sendParam(19, 0);
                        break;
                    case 3:
                        CanbusFactory.sendParam(20, 1);
                        CanbusFactory.sendParam(18, 0);
                        CanbusFactory.sendParam(19, 0);
                        break;
                    case 4:
                    default:
                        break;
                    case 5:
                        CanbusFactory.sendParam(19, 1);
                        CanbusFactory.sendParam(20, 1);
                        CanbusFactory.sendParam(18, 0);
                        break;
                    case 6:
                        CanbusFactory.sendParam(19, 1);
                        CanbusFactory.sendParam(18, 0);
                        CanbusFactory.sendParam(20, 0);
                        break;
                    case 11:
                        CanbusFactory.sendParam(18, 1);
                        CanbusFactory.sendParam(20, 0);
                        CanbusFactory.sendParam(19, 0);
                        break;
                    case 12:
                        CanbusFactory.sendParam(18, 1);
                        CanbusFactory.sendParam(20, 1);
                        CanbusFactory.sendParam(19, 0);
                        break;
                    case 13:
                        CanbusFactory.sendParam(18, 1);
                        CanbusFactory.sendParam(19, 1);
                        CanbusFactory.sendParam(20, 0);
                        break;
                    case 14:
                        CanbusFactory.sendParam(18, 1);
                        CanbusFactory.sendParam(19, 1);
                        CanbusFactory.sendParam(20, 1);
                        break;
                }
                // Both bytes are sent signed, so raw values of 128 and above arrive negative.
                CanbusFactory.sendParam(77, byte4);
                CanbusFactory.sendParam(21, byte5);
                // Kept signed so that the -2 and -1 checks below see 0xFE and 0xFF.
                int tempA = byte6;
                int tempB = byte7;
                // When this boolean system property is true, the two temperature bytes are swapped
                // before mapping.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    tempA = byte7;
                    tempB = byte6;
                }
                int tempAVal = tempA & 255;
                // The comparison uses the signed byte: 0xFE maps to -2, 0xFF maps to -3, and every
                // other value is sent unsigned (0x80 becomes 128).
                if (tempA == -2) {
                    CanbusFactory.sendParam(27, -2);
                } else if (tempA == -1) {
                    CanbusFactory.sendParam(27, -3);
                } else {
                    CanbusFactory.sendParam(27, tempAVal);
                }
                int tempBVal = tempB & 255;
                if (tempB == -2) {
                    CanbusFactory.sendParam(28, -2);
                    break;
                } else if (tempB == -1) {
                    CanbusFactory.sendParam(28, -3);
                    break;
                } else {
                    CanbusFactory.sendParam(28, tempBVal);
                    break;
                }
            case 49:
                if (CanBusState.isEnabled()) {
                    // byte2 == 1 selects the first handler pair and 2 or 3 selects the second. A
                    // zero byte3 is ignored. Below 128 calls the low handler, 128 and above the
                    // high one: 0x7F is low, 0x81 is high.
                    if (data[offset + 2] == 1 && data[offset + 3] != 0) {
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
                // With the bus disabled, the frame is dropped entirely.
                return;
            case 50:
                // Bytes are signed, so each low byte must be masked. Example: 0x01, 0xF4 gives 256
                // + 244 = 500. Without & 255, 0xF4 would be -12 and the OR would produce a
                // negative value. The same big-endian value is sent to both 99 and 1032.
                CanbusFactory.sendParamArray(99, new int[]{(data[offset + 4] << 8 & 65280) | (data[offset + 5] & 255)});
                CanbusFactory.sendParam(1032, (data[offset + 4] << 8 & 65280) | (data[offset + 5] & 255));
                // Param 98 takes the bytes at offsets 6 and 7 the same way. Offsets 2 and 3 are
                // not read.
                CanbusFactory.sendParamArray(98, new int[]{(data[offset + 6] << 8 & 65280) | (data[offset + 7] & 255)});
                break;
            case 65:
                if (CanBusState.isEnabled()) {
                    // scaleToTen turns each raw byte into a level from 0 to 10, so 0x80 gives 5.
                    // Offsets 2 to 5 feed the four radarR calls, and offsets 6 to 9 feed the four
                    // radarF calls.
                    HandlerMain.radarRl(scaleToTen(data[offset + 2] & 255));
                    HandlerMain.radarRml(scaleToTen(data[offset + 3] & 255));
                    HandlerMain.radarRmr(scaleToTen(data[offset + 4] & 255));
                    HandlerMain.radarRr(scaleToTen(data[offset + 5] & 255));
                    HandlerMain.radarFl(scaleToTen(data[offset + 6] & 255));
                    HandlerMain.radarFml(scaleToTen(data[offset + 7] & 255));
                    HandlerMain.radarFmr(scaleToTen(data[offset + 8] & 255));
                    HandlerMain.radarFr(scaleToTen(data[offset + 9] & 255));
                    return;
                }
                return;
            case -81: // 0xAF
                // Only bit 6 of the first byte and the whole second byte are used.
                byte bytea = data[offset + 2];
                byte byteb = data[offset + 3];
                // sideFlag is refreshed on every frame. statusCode changes only when the value
                // differs, so prevStatusCode always holds the value before the most recent change,
                // which screenTask sends back.
                sideFlag = bytea >> 6 & 1;
                // Example: frames carrying 4, 4 and then 3 leave statusCode at 3 and
                // prevStatusCode at 4. The repeated 4 changes nothing.
                if (statusCode != (byteb & 255)) {
                    prevStatusCode = statusCode;
                    statusCode = byteb & 255;
                    return;
                }
                return;
            case -16: // 0xF0
                // length counts from offset, so the text is everything after the two header bytes,
                // decoded with the platform default charset.
                CanbusFactory.setDisplayName(new String(data, offset + 2, length - 2));
                return;
        }
    }

    @Override
    public void onRelease() {
        // Mirrors the registrations made in onInit. The same portrait and enabled checks must hold
        // here for removal to match.
        if (ToolkitPlatform.isScreenPort()) {
            CanbusFactory.removeFromQueueI(refreshTask);
        }
        // These notifier removals run without the customer, source and chip checks that were used
        // when the tasks were added.
        EventReceiver.NE_MCUCARUSB.removeNotify(releaseTask);
        EventMain.dispatcher.removeNotify(syncTask);
        EventMain.dispatcher.removeNotify(screenTask);
        EventMain.NE_ACC_ON.removeNotify(startTask);
        if (CanBusState.isEnabled()) {
            CanbusFactory.removeFromQueueI(stateCheckTask);
        }
        // Undoes the two flags that onInit set.
        DataMain.ready = false;
        settings.hasSettings = 0;
    }


    /**
     * Same two-frame pattern as sendStatusPulse, with 1 in place of 50, so the last value sent is
     * again 0.
     */
    public final void sendPulse() {
        ToolkitDev.writeMcu(227, 2, 42, 1, 1);
        ToolkitDev.writeMcu(227, 2, 42, 1, 0);
    }

    /**
     * Callers send each command twice, flag 1 and then flag 0. The exception is cmd code 2, which
     * sends one frame.
     */
    public final void sendPairCommand(int side, int flag) {
        // Casting to byte wraps values above 127 into negative bytes.
        ToolkitDev.writeMcu(227, 2, 61, (byte) side, (byte) flag);
    }

    /**
     * Queued only in portrait. Every run writes a fixed frame. It then moves the car video app to
     * the back if that app is on top and all of these hold: customer 0x1f, source 0x1013d,
     * sHostBackcar 0, flagBit 0 and a previous app id other than 13.
     */
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            ToolkitDev.writeMcu(227, 2, 10, 1, 50);
            if (DataCustomer.sCustomerId == 0x1f && CanBusState.lastSource == 0x1013d && DataMain.sHostBackcar == 0 && flagBit == 0 && DataMain.sAppIdPre != 13 && JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                JumpPage.bringFrontToBack();
            }
        }
    };

    public int idleCount = 0;

    /**
     * Returns false for null or for an array with fewer than length entries. Longer arrays pass,
     * and callers ignore the extra entries.
     */
    public final boolean hasLength4(int[] values, int length) {
        return values != null && values.length >= length;
    }

    /**
     * The mode is cast to a byte. Every value onInit passes (0x15, 0x24, 0x2b, 0x2c) is below 128,
     * so it is sent unchanged.
     */
    public final void sendMode(int mode) {
        ToolkitDev.writeMcu(227, 2, 36, (byte) mode, 7);
    }

    /**
     * Always returns null, and none of the arguments are read.
     */
    @Override
    public ModuleObject get(int code, int[] values, float[] floats, String[] strings) {
        return null;
    }

    /**
     * mask is not read.
     */
    @Override
    public void register(IModuleCallback request, int slot, int mask) {
        // Only slots 0..99 are answered; other slots get no reply.
        if (slot >= 0 && slot < 100) {
            ModuleCallbackList.update(request, slot, CanBusState.slotValues[slot]);
        }
    }

    /**
     * The path depends on customer and source. Customer 6 on source 0x13d, and customers other
     * than 6 on sources other than 0x1013d, step the shared fanLevel or tempLevel for side 0 and
     * send it with selector 43. Customer 6 on other sources, and other customers on 0x1013d, map
     * 0x35 and 0x36 (and 0x33 and 0x34 for customer 6) to 0x41 and 0x40 with selector 42. Anything
     * else reaches the raw send at the end.
     */
    public final void handleButton(int side, int code) {
        if (DataCustomer.sCustomerId == 6) {
            if (CanBusState.lastSource == 0x13d) {
                if (code == 0x33 || code == 0x34) {
                    if (side == 0) {
                        if (code == 0x33) {
                            // Levels wrap in both directions: 0xff + 1 becomes 0, and 0 - 1
                            // becomes 0xff, which is sent as the byte -1. These counters are
                            // static, so all instances share them. A nonzero side skips this block
                            // and falls through to the generic send at the end.
                            if (fanLevel == 0xff) {
                                fanLevel = 0;
                            } else {
                                fanLevel++;
                            }
                        } else if (code == 0x34) {
                            if (fanLevel == 0x0) {
                                fanLevel = 0xff;
                            } else {
                                fanLevel--;
                            }
                        }
                        // Example: one press of 0x33 with fanLevel at 255 wraps it to 0 and sends
                        // (2, 0).
                        ToolkitDev.writeMcu(227, 2, 43, fanChannel, (byte) fanLevel);
                        return;
                    }
                }
                if ((code == 0x35 || code == 0x36) && side == 0) {
                    if (code == 0x35) {
                        if (tempLevel == 0xff) {
                            tempLevel = 0;
                        } else {
                            tempLevel++;
                        }
                    } else if (code == 0x36) {
                        if (tempLevel == 0x0) {
                            tempLevel = 0xff;
                        } else {
                            tempLevel--;
                        }
                    }
                    // tempChannel is 1, so temperature steps go out as (1, level).
                    ToolkitDev.writeMcu(227, 2, 43, tempChannel, (byte) tempLevel);
                    return;
                }
            } else {
                if (code == 0x35 || code == 0x33) {
                    // side is passed through as the last byte, so any side is accepted here.
                    ToolkitDev.writeMcu(227, 2, 42, (byte) 0x41, (byte) side);
                    return;
                }
                if (code == 0x36 || code == 0x34) {
                    ToolkitDev.writeMcu(227, 2, 42, (byte) 0x40, (byte) side);
                    return;
                }
            }
        } else if (CanBusState.lastSource == 0x1013d) {
            if (code == 0x35) {
                ToolkitDev.writeMcu(227, 2, 42, (byte) 0x41, (byte) side);
                return;
            } else if (code == 0x36) {
                ToolkitDev.writeMcu(227, 2, 42, (byte) 0x40, (byte) side);
                return;
            }
        } else {
            // This stepping is a copy of the customer 6 path above. A change to one must be copied
            // to the other.
            if (code == 0x33 || code == 0x34) {
                if (side == 0) {
                    if (code == 0x33) {
                        if (fanLevel == 0xff) {
                            fanLevel = 0;
                        } else {
                            fanLevel++;
                        }
                    } else if (code == 0x34) {
                        if (fanLevel == 0x0) {
                            fanLevel = 0xff;
                        } else {
                            fanLevel--;
                        }
                    }
                    ToolkitDev.writeMcu(227, 2, 43, fanChannel, (byte) fanLevel);
                    return;
                }
            }
            if ((code == 0x35 || code == 0x36) && side == 0) {
                if (code == 0x35) {
                    if (tempLevel == 0xff) {
                        tempLevel = 0;
                    } else {
                        tempLevel++;
                    }
                } else if (code == 0x36) {
                    if (tempLevel == 0x0) {
                        tempLevel = 0xff;
                    } else {
                        tempLevel--;
                    }
                }
                ToolkitDev.writeMcu(227, 2, 43, tempChannel, (byte) tempLevel);
                return;
            }
        }

        // Any code or side not handled above is forwarded as-is, truncated to bytes.
        ToolkitDev.writeMcu(227, 2, 42, (byte) code, (byte) side);
    }


    public final void sendLongValue(int channel, int value1, int value2) {
        int source = CanBusState.lastSource;
        // The listed sources use a 6-byte payload with a trailing 0, and the send is logged. Other
        // sources use 5 bytes. Each value is split big-endian into 16 bits, and higher bits are
        // dropped: 300 becomes 0x01, 0x2C.
        if (source != 0x1013d && source != 0x2013d && source != 0x3013d && source != 0x5013d && source != 0x4013d && source != 0x6013d && source != 0x8013d && source != 0x7013d) {
            // Example: channel 3 with values 300 and 20 sends 3, 0x01, 0x2C, 0x00 and 0x14.
            ToolkitDev.writeMcu(227, 5, 44, (byte) channel, (byte) (value1 >> 8 & 255), (byte) (value1 & 255), (byte) (value2 >> 8 & 255), (byte) (value2 & 255));
        } else {
            // The log text joins the channel and both values, for example 3:300/ 20.
            ObjApp.getMsgView().log(channel + ":" + value1 + "/ " + value2);
            ToolkitDev.writeMcu(227, 6, 44, (byte) channel, (byte) (value1 >> 8 & 255), (byte) (value1 & 255), (byte) (value2 >> 8 & 255), (byte) (value2 & 255), 0);
        }
    }
}
