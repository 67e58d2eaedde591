/*
 * Decodes incoming CAN frames by their type byte and turns them into numbered params, radar
 * levels, key presses and an outside temperature, and sends commands back to the MCU. Unless
 * lockState is 1, onInit hooks sourceTask to the state event and canbusCheckTask to the MCU
 * car-USB event, and onRelease removes both. 0xAF frames store flagA and modeValue, which
 * sourceTask compares with DataMain.expectedFlag to decide whether to resend state requests. 0x11
 * frames track bit 2 in lastFlag and post pollTask, which brings the app matching
 * DataApp.sAppCarVideoPrefix forward or sends it back. The cmd codes turn caller arrays into MCU
 * writes or framed packets.
 */
package app.canbus;

import module.main.DataMain;
import util.ModuleCallbackList;
import module.main.EventMain;
import module.main.HandlerMain;
import module.canbus.DataCanbus;

import dev.ToolkitDev;
import dev.EventReceiver;
import android.os.SystemProperties;
import app.DataApp;
import util.HandlerRemove;
import util.IReceiver;
import util.JumpPage;
import app.canbus2.BusSender;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import app.canbus2.CanbusState;
import module.sound.DataSound;

public class CanbusStateController extends BaseModule implements IReceiver {
    /**
     * Static, so every instance shares it. It holds 255 until the first 0xAF frame and is then 0
     * or 1; while it is still 255, neither branch of sourceTask fires.
     */
    public static int flagA;
    /**
     * Byte offset+3 of the last 0xAF frame, or 255 until one arrives; sourceTask does nothing
     * while this equals 3.
     */
    public static int modeValue;
    /**
     * Bit 2 of byte offset+2 from the last 0x11 frame, kept as 0 or 4 rather than 0 or 1. A change
     * posts pollTask, and a nonzero value keeps pollTask reposting itself.
     */
    public static int lastFlag;
    public int lastCode;
    /**
     * Pairs of {received code, key code}: lookups match column 0 and sendKey gets column 1.
     */
    public int[][] codeTable;
    /**
     * Row of the last matched nonzero code. A release frame sets it to 255, so later releases send
     * nothing until another code matches.
     */
    public int codeIndex;
    public int level;
    /**
     * Set true on each lastFlag change and cleared when pollTask launches the video activity;
     * pollTask reads it to decide sourceActive.
     */
    public boolean pendingUpdate;
    /**
     * True only when the video app was already in front while pendingUpdate was set; pollTask then
     * leaves that app in front when lastFlag clears.
     */
    public boolean sourceActive;
    public Runnable canbusCheckTask;
    public Runnable sourceTask;
    public Runnable initTask;
    public Runnable pollTask;

    static {
        flagA = 255;
        lastFlag = 0;
        modeValue = 255;
    }

    public CanbusStateController() {
        level = 255;
        lastCode = 0;
        codeTable = new int[][]{{1, 7}, {2, 8}, {3, 12}, {4, 13}, {5, 18}, {6, 26}, {7, -1}, {8, 3}, {9, 4}, {10, 2}};
        codeIndex = 0;
        // Clears sMcuCarUsb after opening the car UI, so a repeated notify sees 0 and does nothing
        // until the value is set to 1 again.
        canbusCheckTask = new Runnable() {
            @Override
            public void run() {
                if (DataMain.sMcuCarUsb == 1) {
                    JumpPage.carUI();
                    DataMain.sMcuCarUsb = 0;
                }
            }
        };
        // Resends state requests when flagA disagrees with DataMain.expectedFlag: expected 1 with
        // flagA 0, or any other expected value with flagA 1. For example, expectedFlag 1 and an
        // 0xAF frame giving flagA 0 call sendStateRequests.
        sourceTask = new Runnable() {
            @Override
            public void run() {
                if (modeValue != 3) {
                    if (DataMain.expectedFlag == 1) {
                        if (flagA == 0) {
                            resetState(CanbusStateController.this);
                        }
                    } else if (flagA == 1) {
                        resetState(CanbusStateController.this);
                    }
                }
            }
        };
        // Queued with addToQueueI only when isAnalysisByServer is true, and onRelease removes it
        // under the same test.
        initTask = new Runnable() {
            @Override
            public void run() {
                ToolkitDev.writeMcu(227, 2, 10, 1, 50);
            }
        };
        pollTask = new Runnable() {
            @Override
            public void run() {
                // A nonzero pauseState returns without reposting, so polling stops until the next
                // lastFlag change posts the task again.
                if (DataMain.pauseState != 0) {
                    return;
                }
                if (lastFlag != 0) {
                    if (!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                        // Trace: the bit rises with the video app not in front, so both flags are
                        // cleared and the app is launched; when the bit falls, sourceActive is
                        // still false and the app is sent back.
                        setPendingUpdate(CanbusStateController.this, false);
                        setSourceActive(CanbusStateController.this, false);
                        JumpPage.activityByIntentName(DataApp.sActionCarVideo);
                    } else if (isPendingUpdate(CanbusStateController.this)) {
                        // If the app was already in front when the bit rose, pendingUpdate makes
                        // sourceActive true and the app stays in front after the bit clears.
                        setSourceActive(CanbusStateController.this, true);
                    }
                    // Reposts every 1000 ms while lastFlag is nonzero. The lastFlag == 0 branch
                    // does not repost, so the loop ends one run after the bit clears.
                    HandlerRemove.getInstance().postDelayed(this, 1000);
                } else if (DataMain.sAppId != 13 && JumpPage.isAppTop(DataApp.sAppCarVideoPrefix) && !isSourceActive(CanbusStateController.this)) {
                    JumpPage.bringFrontToBack();
                }
            }
        };
    }

    /**
     * Static helpers that give the anonymous Runnables access to this instance; each setter
     * returns the value it just stored.
     */
    public static void resetState(CanbusStateController canbusStateController) {
        canbusStateController.sendStateRequests();
    }

    public static boolean isPendingUpdate(CanbusStateController canbusStateController) {
        return canbusStateController.pendingUpdate;
    }

    public static boolean setPendingUpdate(CanbusStateController canbusStateController, boolean z) {
        canbusStateController.pendingUpdate = z;
        return canbusStateController.pendingUpdate;
    }

    public static boolean isSourceActive(CanbusStateController canbusStateController) {
        return canbusStateController.sourceActive;
    }

    public static boolean setSourceActive(CanbusStateController canbusStateController, boolean z) {
        canbusStateController.sourceActive = z;
        return canbusStateController.sourceActive;
    }

    // Frame: 0x88 0x55, 16-bit length, payload, XOR checksum over length and payload
    public static byte[] buildPacket(int... iArr) {
        if (iArr == null) {
            return null;
        }
        // The total size is the payload length plus 5: two header bytes, two length bytes and a
        // trailing checksum. For example, buildPacket(1, 2) gives 88 55 00 02 01 02 01, where the
        // checksum is 00^02^01^02 = 01; an empty array gives 88 55 00 00 00.
        byte[] bArr = new byte[(iArr.length + 5)];
        int i = 0;
        bArr[0] = (byte) -120;
        bArr[1] = (byte) 85;
        bArr[2] = (byte) (iArr.length >> 8);
        bArr[3] = (byte) (iArr.length & 255);
        // The checksum is built from full ints, but only its low 8 bits survive the final byte
        // cast, so sign extension of bArr[2] and bArr[3] does not change the result.
        int checksum = bArr[2] ^ bArr[3];
        while (i < iArr.length) {
            bArr[i + 4] = (byte) iArr[i];
            checksum ^= iArr[i];
            i++;
        }
        bArr[iArr.length + 4] = (byte) checksum;
        return bArr;
    }

    public static void sendPacket(int... iArr) {
        byte[] buildPacket = buildPacket(iArr);
        // Null input builds no packet and writes nothing.
        if (buildPacket != null) {
            ToolkitDev.writeCanbusDirect(buildPacket);
        }
    }

    @Override
    public ModuleObject get(int getCode, int[] ints, float[] flts, String[] strs) {
        return null;
    }

    @Override
    public void initVolume() {
        DataSound.sVolDst = (byte)36;
    }

    @Override
    public void onInit() {
        // With lockState 1, only the settings are filled in. The method returns before any task or
        // notification is registered, and moduleActive keeps its previous value.
        boolean bl = CanBusState.lockState == 1;
        if (bl) {
            settings.packages = null;
            settings.enabled = 1;
            settings.bindPackages = 0;
            settings.forwardKeys = 1;
            settings.showInfo = 0;
            settings.keepAlive = 1;
            settings.autoLaunch = 0;
            return;
        }
        settings.packages = new String[]{"com.valdetra.canbus"};
        settings.enabled = 1;
        settings.bindPackages = 1;
        settings.forwardKeys = 1;
        settings.showInfo = 0;
        settings.keepAlive = 1;
        settings.autoLaunch = 0;
        if (DataCanbus.isAnalysisByServer()) {
            CanbusFactory.addToQueueI(initTask);
        }
        EventMain.stateEvent.addNotify(sourceTask, 1);
        DataMain.moduleActive = true;
        EventReceiver.NE_MCUCARUSB.addNotify(canbusCheckTask, 1);
    }

    @Override
    public void onRelease() {
        // Mirrors onInit: the queue removal uses the same isAnalysisByServer test, and the notify
        // removals and the moduleActive reset follow.
        if (DataCanbus.isAnalysisByServer()) {
            CanbusFactory.removeFromQueueI(initTask);
        }
        EventMain.stateEvent.removeNotify(sourceTask);
        DataMain.moduleActive = false;
        settings.autoLaunch = 0;
        EventReceiver.NE_MCUCARUSB.removeNotify(canbusCheckTask);
    }

    @Override
    public void onReceive(byte[] arrby) {
    }

    @Override
    public void parseFrame(byte[] data, int offset, int n2) {
        // The frame type is the byte at offset+1, compared as a signed byte: -81 is 0xAF, -16 is
        // 0xF0, 65 is 0x41, 97 is 0x61, 17 is 0x11, 18 is 0x12, 49 is 0x31 and 50 is 0x32. Every
        // other type is ignored.
        byte by = data[offset + 1];
        if (by != -81) {
            if (by != -16) {
                if (by != 65) {
                    if (by != 97) {
                        if (by != 17) {
                            if (by != 18) {
                                if (by != 49) {
                                    if (by == 50) {
                                        by = data[offset + 4];
                                        byte by2 = data[offset + 5];
                                        // Bytes offset+4 and offset+5 form a big-endian 16-bit value that is
                                        // sent twice: as an array to param 98 and as an int to
                                        // param 1032. For example, 0x01 0x2C gives 300.
                                        CanbusFactory.sendParam(98, new int[]{by << 8 & '\uff00' | by2 & 255});
                                        CanbusFactory.sendParam(1032, data[offset + 4] << 8 & '\uff00' | data[offset + 5] & 255);
                                        // Param 99 uses the same big-endian rule on bytes offset+6
                                        // and offset+7.
                                        CanbusFactory.sendParam(99, new int[]{data[offset + 6] << 8 & '\uff00' | data[offset + 7] & 255});
                                    }
                                } else {
                                    // This branch does not read byte offset+5; offset+6 is the
                                    // mode byte and offset+7 goes to param 21.
                                    byte by2 = data[offset + 2];
                                    byte by3 = data[offset + 3];
                                    byte by4 = data[offset + 4];
                                    byte by5 = data[offset + 6];
                                    byte by6 = data[offset + 7];
                                    byte by7;
                                    byte by8;
                                    // This system property swaps which of bytes offset+8 and offset+9 feeds
                                    // param 27 and which feeds param 28.
                                    if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                                        by7 = data[offset + 9];
                                        by8 = data[offset + 8];
                                    } else {
                                        by7 = data[offset + 8];
                                        by8 = data[offset + 9];
                                    }
                                    // Bits 6, 5 and 2 of offset+2 go to params 10, 53 and 14, and
                                    // its low two bits give param 11 as 0 to 3. Bits 4–5 of
                                    // offset+3 give param 12 (0 to 3) and bit 3 gives param 13.
                                    CanbusFactory.sendParam(10, by2 >> 6 & 1);
                                    CanbusFactory.sendParam(53, by2 >> 5 & 1);
                                    CanbusFactory.sendParam(14, by2 >> 2 & 1);
                                    CanbusFactory.sendParam(11, by2 >> 0 & 3);
                                    CanbusFactory.sendParam(12, by3 >> 4 & 3);
                                    CanbusFactory.sendParam(13, by3 >> 3 & 1);
                                    // Every frame with bit 7 of offset+4 set opens the activity
                                    // again, not just the first such frame.
                                    if ((by4 >> 7 & 1) == 1) {
                                        JumpPage.activityByIntentName("com.valdetra.canbus.landrover");
                                    }
                                    CanbusFactory.sendParam(16, by4 >> 5 & 1);
                                    CanbusFactory.sendParam(65, by4 >> 4 & 1);
                                    // The mode byte sets the flags sent as params 49, 18, 19 and 20
                                    int n3 = 0;
                                    int n4 = 0;
                                    int n5 = 0;
                                    int n6 = 0;
                                    // Example: mode 13 sends 49=0, 18=1, 19=1, 20=0, while an
                                    // unlisted mode such as 2 sends all four as 0.
                                    switch (by5 & 255) {
                                        case 1: {
                                            n3 = 1;
                                            break;
                                        }
                                        case 3: {
                                            n6 = 1;
                                            break;
                                        }
                                        case 5: {
                                            n5 = 1;
                                            n6 = 1;
                                            break;
                                        }
                                        case 6: {
                                            n5 = 1;
                                            break;
                                        }
                                        case 11: {
                                            n4 = 1;
                                            break;
                                        }
                                        case 12: {
                                            n4 = 1;
                                            n6 = 1;
                                            break;
                                        }
                                        case 13: {
                                            n4 = 1;
                                            n5 = 1;
                                            break;
                                        }
                                        case 14: {
                                            n4 = 1;
                                            n5 = 1;
                                            n6 = 1;
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                    CanbusFactory.sendParam(49, n3);
                                    CanbusFactory.sendParam(18, n4);
                                    CanbusFactory.sendParam(19, n5);
                                    CanbusFactory.sendParam(20, n6);
                                    // Params 77 and 21 get the signed bytes, so 0x80 arrives as
                                    // -128.
                                    CanbusFactory.sendParam(77, by5);
                                    CanbusFactory.sendParam(21, by6);
                                    // 0xFE (signed -2) is sent as -2 and 0xFF (signed -1) as -3;
                                    // every other value goes out unsigned, 0 to 253. Param 28
                                    // below follows the same rule.
                                    int n7 = by7 & 255;
                                    if (by7 == -2) {
                                        CanbusFactory.sendParam(27, -2);
                                    } else if (by7 == -1) {
                                        CanbusFactory.sendParam(27, -3);
                                    } else {
                                        CanbusFactory.sendParam(27, n7);
                                    }
                                    n7 = by8 & 255;
                                    if (by8 == -2) {
                                        CanbusFactory.sendParam(28, -2);
                                    } else if (by8 == -1) {
                                        CanbusFactory.sendParam(28, -3);
                                    } else {
                                        CanbusFactory.sendParam(28, n7);
                                    }
                                    if (CanBusState.isEnabled()) {
                                        // n8 is five times the unsigned byte, and either branch
                                        // below yields 600 + n8. For example, a byte of 100 gives
                                        // n8 500 and n9 1100. Only a zero byte gives 600, which is
                                        // not passed to tempOut.
                                        int n8 = (data[offset + 13] & 255 & 255) * 10 / 2;
                                        int n9 = n8 >= 400 && n8 <= 1250 ? 1000 + n8 - 400 : 1000 - (400 - n8);
                                        if (n9 > 600) {
                                            HandlerMain.tempOut(n9);
                                        }
                                    }
                                }
                            } else {
                                by = data[offset + 4];
                                // reverseFlag 0 maps bit 7 to param 1 and bit 6 to param 2; any
                                // other value swaps them. The length argument n2 is reused as
                                // scratch, since this branch does not read the length.
                                if (CanBusState.reverseFlag == 0) {
                                    n2 = by >> 7 & 1;
                                    CanbusFactory.sendParam(1, n2);
                                    n2 = by >> 6 & 1;
                                    CanbusFactory.sendParam(2, n2);
                                } else {
                                    n2 = by >> 6 & 1;
                                    CanbusFactory.sendParam(1, n2);
                                    n2 = by >> 7 & 1;
                                    CanbusFactory.sendParam(2, n2);
                                }
                                n2 = by >> 5 & 1;
                                CanbusFactory.sendParam(3, n2);
                                n2 = by >> 4 & 1;
                                CanbusFactory.sendParam(4, n2);
                                n2 = by >> 3 & 1;
                                CanbusFactory.sendParam(5, n2);
                                n2 = by >> 2 & 1;
                                CanbusFactory.sendParam(0, n2);
                            }
                        } else {
                            // n2 becomes 0 or 4. Only a change from the stored lastFlag sets
                            // pendingUpdate and posts pollTask, so repeated frames with the same
                            // bit post nothing.
                            n2 = data[offset + 2];
                            n2 = n2 & 4;
                            if (lastFlag != n2) {
                                pendingUpdate = true;
                                lastFlag = n2;
                                HandlerRemove.getInstance().post(pollTask);
                            }
                            if (CanBusState.isEnabled()) {
                                byte by2 = data[offset + 4];
                                byte by3 = data[offset + 5];
                                int n3 = 0;
                                // Example: code 3 with offset+5 nonzero matches row 2 and sends
                                // key 12 with 0. A later frame with offset+5 zero sends key 12
                                // with 1 from codeIndex and resets codeIndex to 255. Code 0
                                // matches no row.
                                this.lastCode = by2 & 255;
                                // Look up the key code for the received code
                                while (true) {
                                    int n4 = this.lastCode;
                                    int[][] arrn = this.codeTable;
                                    if (n3 >= arrn.length) break;
                                    if (n4 != arrn[n3][0]) {
                                        ++n3;
                                        continue;
                                    }
                                    if (n4 != 0) {
                                        this.codeIndex = n3;
                                    }
                                    break;
                                }
                                if ((by3 & 255) != 0) {
                                    if (n3 < this.codeTable.length) {
                                        // A code not in codeTable leaves n3 at the table n2,
                                        // so no key is sent.
                                        CanCommands.BusSender.sendKey(this.codeTable[n3][1], 0);
                                    }
                                } else {
                                    int n4 = this.codeIndex;
                                    // 255 marks that no key is pending, so the release is skipped.
                                    if (n4 < this.codeTable.length && n4 != 255) {
                                        CanCommands.BusSender.sendKey(this.codeTable[n4][1], 1);
                                    }
                                    this.codeIndex = 255;
                                }
                                // Runs for every 0x11 frame while CanBusState is enabled, passing
                                // byte offset+9 before offset+8, both unsigned.
                                CanbusFactory.sendSteerAngleSigned16(data[offset + 9] & 255, data[offset + 8] & 255, true, 4800);
                            }
                        }
                    } else {
                        // Only the low five bits are kept, giving 0 to 31.
                        CanbusFactory.sendParam(100, data[offset + 2] & 31);
                    }
                } else if (CanBusState.isEnabled()) {
                    // The eight consecutive bytes offset+2 to offset+9 each pass unsigned through
                    // encodeProfile; nothing is sent while CanBusState is disabled.
                    HandlerMain.radarRl(CanCommands.CanbusState.encodeProfile(data[offset + 2] & 255));
                    HandlerMain.radarRml(CanCommands.CanbusState.encodeProfile(data[offset + 3] & 255));
                    HandlerMain.radarRmr(CanCommands.CanbusState.encodeProfile(data[offset + 4] & 255));
                    HandlerMain.radarRr(CanCommands.CanbusState.encodeProfile(data[offset + 5] & 255));
                    HandlerMain.radarFl(CanCommands.CanbusState.encodeProfile(data[offset + 6] & 255));
                    HandlerMain.radarFml(CanCommands.CanbusState.encodeProfile(data[offset + 7] & 255));
                    HandlerMain.radarFmr(CanCommands.CanbusState.encodeProfile(data[offset + 8] & 255));
                    HandlerMain.radarFr(CanCommands.CanbusState.encodeProfile(data[offset + 9] & 255));
                }
            } else {
                // Decodes n2 - 2 bytes starting at offset+2 with the platform default charset.
                CanbusFactory.setDisplayName(new String(data, offset + 2, n2 - 2));
            }
        } else {
            // Bit 6 of byte offset+2 becomes flagA, 0 or 1, and byte offset+3 becomes modeValue, 0 to 255.
            // sourceTask reads both.
            flagA = data[offset + 2] >> 6 & 1;
            modeValue = data[offset + 3] & 255;
        }
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update) {
        // Only codes 0 to 100 push the current slot value to the callback; other codes are
        // ignored.
        if (updateCode >= 0 && updateCode < 101) {
            ModuleCallbackList.update(callback, updateCode, CanBusState.slotValues[updateCode]);
        }
    }

    @Override
    public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs) {
        // cmd 0 needs two ints, cmd 1 at least three and cmd 2 two; other codes or shorter arrays
        // do nothing.
        if (cmdCode != 0) {
            if (cmdCode != 1) {
                if (cmdCode == 2 && hasMinLength(ints, 2)) {
                    // Each value is cast to a byte first, so 300 goes out as 44.
                    ToolkitDev.writeMcu(227, 2, 59, (int)((byte)ints[0]), (int)((byte)ints[1]));
                }
            } else if (ints != null && ints.length > 2) {
                int n2 = ints[0];
                int n3 = ints[1];
                // Example: ints {300, 5, 7} sends 181, 1, 44, 0, 5, 7, framed by buildPacket. Only
                // the low 16 bits of each of the first two values are used.
                sendPacket(181, (n2 & 0xff00) >> 8, n2 & 0xff, (n3 & 0xff00) >> 8, n3 & 0xff, ints[2]);
            }
        } else if (hasMinLength(ints, 2)) {
            this.sendPair(ints[0], ints[1]);
        }
    }

    public final boolean hasMinLength(int[] values, int length) {
        // Null counts as too short.
        return values != null && values.length >= length;
    }

    public final void sendPair(int n, int n2) {
        // The arguments go out in reverse order, second then first, each truncated to a byte.
        ToolkitDev.writeMcu(227, 2, 42, (int) ((byte) n2), (int) ((byte) n));
    }

    public final void sendStateRequests() {
        // Two writes with the same command bytes as sendPair, equal to sendPair(1, 1) followed by
        // sendPair(0, 1).
        ToolkitDev.writeMcu(227, 2, 42, 1, 1);
        ToolkitDev.writeMcu(227, 2, 42, 1, 0);
    }
}
