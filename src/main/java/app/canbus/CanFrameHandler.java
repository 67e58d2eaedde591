/*
 * Reads framed serial data from a vehicle bus, checks each frame's checksum and turns its command
 * byte into parameter updates, key events, a temperature value or a display name. onReceive adds
 * incoming bytes to rxBuffer, finds frames that start with marker 0x2E, calls parseFrame for each
 * good one and answers it with a single 0xFF byte. A frame that has not fully arrived is moved to
 * the buffer head and finished on a later call through expectedLen. Outgoing frames pass through
 * sendFrame, which fills in the checksum byte. onInit ties startTask to the ACC-on event and adds
 * cameraTask; startTask starts pollTask, which counts retryCount down and removes itself;
 * onRelease undoes all three registrations.
 */
package app.canbus;

import com.valdetra.ipc.ModuleObject;

import com.valdetra.ipc.IModuleCallback;

import util.ModuleCallbackList;

import app.ObjApp;
import app.ToolkitApp;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;

import dev.DevSerialInfo;
import dev.ToolkitDev;
import dev.DataDev;
import android.os.SystemProperties;

import app.App;
import app.canbus2.ControlHub;
import util.log.LogType;
import util.IReceiver;
import util.JumpPage;
import util.Print;

public class CanFrameHandler extends BaseModule implements IReceiver {

    /**
     * Unsigned command byte of the most recent 0x20 key frame.
     */
    public int lastCmd = 0;
    /**
     * Row of cmdTable matched by the last press; 0xFF means no press is waiting for its release.
     */
    public int matchIndex = 0xFF;
    /**
     * Each row is read as [0] the incoming key code and [1] the code passed to sendKey.
     */
    public int[][] cmdTable = new int[][]{
    };

    /**
     * Last payload bytes of a 0x27 frame; sendTemperature reads flagBits from this field rather
     * than from a parameter.
     */
    public int rawValue = 0;
    public int flagBits = 0;

    /**
     * Holds bytes not yet consumed between onReceive calls; rxCount is the number of valid bytes,
     * scanPos is where scanning resumes, and a nonzero expectedLen is the checksum index of a
     * partial frame whose marker sits at index 0.
     */
    public final byte[] rxBuffer = new byte[1024];
    public int rxCount = 0;
    public int scanPos = 0;
    public int expectedLen = 0;
    /**
     * Number of pollTask runs left; it is set to 5 both when polling starts and when it stops.
     */
    public int retryCount = 0;

    /**
     * Runs on ACC-on: it schedules pollTask and arms its countdown.
     */
    public Runnable startTask = new Runnable() {
        @Override
        public void run() {
            ControlHub.CanbusKeys.startTask(pollTask);
            retryCount = 5;
        }
    };
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // The decrement comes before the test, so with retryCount 5 the body runs on four
            // calls (4, 3, 2, 1) and the fifth call, reaching 0, removes the task.
            retryCount--;
            if (retryCount > 0) {
                // Frames are sent only in lock state 7, and the frame chosen depends on whether
                // DataMain.sAccOn is 1.
                if (CanBusState.lockState == 7) {
                    int accVolume = DataMain.sAccOn;
                    if (accVolume == 1) {
                        sendFrame(new byte[]{});
                    } else {
                        sendFrame(new byte[]{});
                    }
                }
            } else {
                // Removing the task and resetting the count lets the next ACC-on start a fresh run
                // of five.
                ControlHub.CanbusKeys.removeTask(pollTask);
                retryCount = 5;
            }
        }
    };
    /**
     * Writes an MCU command when the host backcar flag is 1, when a given app package is in the
     * foreground, or when the system property is true (it defaults to false).
     */
    public Runnable cameraTask = new Runnable() {
        @Override
        public void run() {
            int fourCam = DataMain.sHostBackcar;
            if (fourCam == 1 || JumpPage.isAppTop("com.valdetra.fourcamera2")
                    || SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false)) {
                ToolkitDev.writeMcu(227, 144, 2, 41, 0);
            }
        }
    };
    public DevSerialInfo primaryLink = null;
    public DevSerialInfo secondaryLink = null;

    /**
     * The checksum is the byte sum of indices 1 through the last index, XORed with 0xFF, and it is
     * written in place over the last byte. Because the last byte is part of the sum, callers leave
     * it 0. Example: {0x2E,0xE0,0x02,0x01,0x00,0x00} sums to 0xE3, so the last byte becomes 0x1C,
     * the same rule onReceive checks. Arrays of 2 bytes or fewer are dropped without sending.
     */
    public static void sendFrame(byte[] buf) {
        if (buf == null || buf.length <= 2) return;
        final int lastIdx = buf.length - 1;
        byte sum = 0;
        for (int i = 1; i <= lastIdx; i++) sum += buf[i];
        buf[lastIdx] = (byte)(sum ^ 0xFF);
        ToolkitDev.writeCanbusDirect(buf);
        ObjApp.getMsgView().log(LogType.CANBUS, "" + Print.hex(buf, 0, buf.length));
    }

    /**
     * Resets every settings field to its default first, so a lock state outside 4 to 7 is left
     * with null labels and index 0.
     */
    @Override
    public void onInit() {
        settings.labels = null;
        settings.type = 1;
        settings.position = 0;
        settings.count = 1;
        settings.flags = 0;
        settings.index = 0;
        switch (CanBusState.lockState) {
            case 4:
            case 5:
            case 6:
                settings.labels = new String[] { "" };
                break;
            case 7:
                settings.labels = new String[] { "" };
                settings.index = 1;
                // A configuration orientation of 1 is portrait in Android, and portrait sets index
                // back to 0.
                if (App.getInstance().getResources().getConfiguration().orientation == 1) {
                    settings.index = 0;
                }
                break;
            default:
                break;
        }
        EventMain.NE_ACC_ON.addNotify(startTask, 1);
        ControlHub.CanbusKeys.addTask(cameraTask);
    }

    /**
     * pollTask is removed even if it was never started, so release works whether or not ACC-on
     * fired.
     */
    @Override
    public void onRelease() {
        EventMain.NE_ACC_ON.removeNotify(startTask);
        ControlHub.CanbusKeys.removeTask(pollTask);
        ControlHub.CanbusKeys.cancelTask(cameraTask);
    }

    /**
     * Returns null for every mode.
     */
    @Override
    public ModuleObject get(int mode, int[] params, float[] floats, String[] strings) {
        return null;
    }

    /**
     * Modes 0 and 1 send two values to the MCU under different sub-commands, while modes 2 and 3
     * wrap them in bus frames whose trailing 0 is the checksum slot. values must hold at least two
     * entries, and any other mode is ignored.
     */
    @Override
    public void cmd(int mode, int[] values, float[] floatVals, String[] strings) {
        switch (mode) {
            case 0:
                ToolkitDev.writeMcu(227, 198, 2, values[0], values[1]);
                return;
            case 1:
                ToolkitDev.writeMcu(227, 144, 2, values[0], values[1]);
                return;
            case 2:
                sendFrame(new byte[]{0x2E, (byte)0xE0, 0x02, (byte)values[0], (byte)values[1], 0x00});
                return;
            case 3:
                sendFrame(new byte[]{0x2E, (byte)0x86, 0x02, (byte)values[0], (byte)values[1], 0x00});
                return;
        }
    }

    /**
     * data[start] is the command byte, data[start+1] the payload length and the payload starts at
     * start+2; len counts the command byte, the length byte and the payload but not the checksum.
     */
    @Override
    public void parseFrame(byte[] data, int start, int len) {
        switch (data[start]) {
            case 0x16:
                // Value = second payload byte × 256 + upper nibble of the first byte; bytes 0x35,
                // 0x01 give 256 + 3 = 259, which is sent as parameter 98.
                int idx0 = start + 2;
                int tmp = (data[idx0] & 0xFF) / 16;
                int vel = ((data[start + 3] << 8) & 0xFF00) + tmp;
                CanbusFactory.sendParam(98, vel);
                break;
            case 0x20:
                if (CanBusState.isEnabled()) {
                    // The first payload byte is the key code and the second byte is a repeat count
                    // or a press state.
                    int key = data[start + 2];
                    byte num = data[start + 3];
                    lastCmd = key & 0xFF;
                    int col = 0;
                    // Linear search; col equals cmdTable.length when no row matches.
                    while (col < cmdTable.length && lastCmd != cmdTable[col][0]) {
                        col++;
                    }
                    // matchIndex changes only on a match with a nonzero key, so a later frame with
                    // key 0 still points at the row of the earlier press.
                    if (col < cmdTable.length && lastCmd != 0) {
                        matchIndex = col;
                    }
                    switch (lastCmd) {
                        // Codes 0x41 to 0x44 send num calls with argument 0 and then one call with
                        // argument 1; num 3 gives three 0 calls and one 1 call.
                        case 0x41:
                            for (int i2 = 0; i2 < (num & 0xFF); i2++) {
                                ControlHub.CanbusKeys.sendKey(0x08, 0);
                            }
                            ControlHub.CanbusKeys.sendKey(0x08, 1);
                            break;
                        case 0x42:
                            for (int i3 = 0; i3 < (num & 0xFF); i3++) {
                                ControlHub.CanbusKeys.sendKey(0x07, 0);
                            }
                            ControlHub.CanbusKeys.sendKey(0x07, 1);
                            break;
                        case 0x43:
                            for (int i4 = 0; i4 < (num & 0xFF); i4++) {
                                ControlHub.CanbusKeys.sendKey(0x1E, 0);
                            }
                            ControlHub.CanbusKeys.sendKey(0x1E, 1);
                            break;
                        case 0x44:
                            for (int i5 = 0; i5 < (num & 0xFF); i5++) {
                                ControlHub.CanbusKeys.sendKey(0x1F, 0);
                            }
                            ControlHub.CanbusKeys.sendKey(0x1F, 1);
                            break;
                        default:
                            // State 1 sends the matched row's code with 0, and state 0 sends the
                            // code saved in matchIndex with 1 and then clears it. The second call
                            // therefore uses the row found at the first, even if the later frame
                            // carries a different key.
                            int ev = num & 0xFF;
                            if (ev == 1) {
                                if (col < cmdTable.length) {
                                    ControlHub.CanbusKeys.sendKey(cmdTable[col][1], 0);
                                }
                            } else if (ev == 0) {
                                if (matchIndex < cmdTable.length && matchIndex != 0xFF) {
                                    ControlHub.CanbusKeys.sendKey(cmdTable[matchIndex][1], 1);
                                }
                                matchIndex = 0xFF;
                            }
                            break;
                    }
                }
                break;
            case 0x24:
                // Masking with & 1 after the shift keeps only one bit, so sign extension of the
                // byte has no effect. reverseFlag 1 swaps which of bits 7 and 6 goes to parameters
                // 1 and 2.
                byte b0 = data[start + 2];
                if (CanBusState.reverseFlag == 1) {
                    CanbusFactory.sendParam(1, b0 >> 7 & 1);
                    CanbusFactory.sendParam(2, b0 >> 6 & 1);
                } else {
                    CanbusFactory.sendParam(1, b0 >> 6 & 1);
                    CanbusFactory.sendParam(2, b0 >> 7 & 1);
                }
                CanbusFactory.sendParam(4, b0 >> 5 & 1);
                CanbusFactory.sendParam(3, b0 >> 4 & 1);
                CanbusFactory.sendParam(5, b0 >> 3 & 1);
                CanbusFactory.sendParam(0, b0 >> 2 & 1);
                // Bits 4 and 3 of the second payload byte go to applyLightStates.
                b0 = data[start + 3];
                ControlHub.CommandPackets.applyLightStates(b0 >> 4 & 1, b0 >> 3 & 1, 0);
                break;
            case 0x28:
                // Bits 7 to 4 and 2 to 0 of the first byte become parameters 0x0a to 0x10 (bit 3
                // is skipped); the second byte gives three flags and a low nibble.
                int acFlags = data[start + 2] & 0xFF;
                int s8 = data[start + 3] & 0xFF;
                int s9 = data[start + 4] & 0xFF;
                int s10 = data[start + 5] & 0xFF;
                int sky = data[start + 6] & 0xFF;
                CanbusFactory.sendParam(0x0a, (acFlags >> 7) & 1);
                CanbusFactory.sendParam(0x0b, (acFlags >> 6) & 1);
                CanbusFactory.sendParam(0x0c, (acFlags >> 5) & 1);
                CanbusFactory.sendParam(0x0d, (acFlags >> 4) & 1);
                CanbusFactory.sendParam(0x0e, (acFlags >> 2) & 1);
                CanbusFactory.sendParam(0x0f, (acFlags >> 1) & 1);
                CanbusFactory.sendParam(0x10, acFlags & 1);
                CanbusFactory.sendParam(0x12, (s8 >> 7) & 1);
                CanbusFactory.sendParam(0x13, (s8 >> 6) & 1);
                CanbusFactory.sendParam(0x14, (s8 >> 5) & 1);
                CanbusFactory.sendParam(0x15, s8 & 0x0f);
                // When the property is true, the two temperature bytes are swapped before
                // decoding.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    int swap = s9;
                    s9 = s10;
                    s10 = swap;
                }

                // With bit 0 clear: 0 gives -2, 0x1F gives -3, 1 to 29 give s×5+175 (10 gives
                // 225), 0x20 to 0x23 give (s-32)×5+160 (0x22 gives 170), 0x24 and 0x25 give
                // (s-36)×5+150, and every other value gives -1.
                if ((sky >> 0 & 1) == 0) {
                    if (s9 != 0) {
                        if (s9 != 0x1F) {
                            if (s9 >= 1 && s9 <= 29) {
                                CanbusFactory.sendParam(0x1b, s9 * 5 + 175);
                            } else if (s9 >= 0x20 && s9 <= 35) {
                                CanbusFactory.sendParam(0x1b, (s9 - 32) * 5 + 160);
                            } else if (s9 < 0x24 || s9 > 37) {
                                CanbusFactory.sendParam(0x1b, -1);
                            } else {
                                CanbusFactory.sendParam(0x1b, (s9 - 36) * 5 + 150);
                            }
                        } else {
                            CanbusFactory.sendParam(0x1b, -3);
                        }
                    } else {
                        CanbusFactory.sendParam(0x1b, -2);
                    }
                    if (s10 != 0) {
                        if (s10 != 0x1F) {
                            if (s10 >= 1 && s10 <= 29) {
                                CanbusFactory.sendParam(0x1c, s10 * 5 + 175);
                            } else if (s10 >= 0x20 && s10 <= 35) {
                                CanbusFactory.sendParam(0x1c, (s10 - 32) * 5 + 160);
                            } else if (s10 < 0x24 || s10 > 37) {
                                CanbusFactory.sendParam(0x1c, -1);
                            } else {
                                CanbusFactory.sendParam(0x1c, (s10 - 36) * 5 + 150);
                            }
                        } else {
                            CanbusFactory.sendParam(0x1c, -3);
                        }
                    } else {
                        CanbusFactory.sendParam(0x1c, -2);
                    }
                } else {
                    // With bit 0 set: 0 gives -2, 255 gives -3, and any other value gives s×10 (22
                    // gives 220).
                    if (s9 != 0) {
                        if (s9 != 255) {
                            CanbusFactory.sendParam(0x1b, s9 * 10);
                        } else {
                            CanbusFactory.sendParam(0x1b, -3);
                        }
                    } else {
                        CanbusFactory.sendParam(0x1b, -2);
                    }
                    if (s10 != 0) {
                        if (s10 != 255) {
                            CanbusFactory.sendParam(0x1c, s10 * 10);
                        } else {
                            CanbusFactory.sendParam(0x1c, -3);
                        }
                    } else {
                        CanbusFactory.sendParam(0x1c, -2);
                    }
                }
                CanbusFactory.sendParam(0x25, (sky >> 0) & 1);
                break;
            case 0x29:
                CanbusFactory.sendSteerAngleSigned16(data[start + 2], data[start + 3], true, 0x1194);
                break;
            case 0x30:
                CanbusFactory.setDisplayName(new String(data, start + 2, len - 2));
                break;
            case 0x38:
                // Three flag bytes are split into fields for parameters 0x63 to 0x74, including a
                // 2-bit field in bits 0 and 1 of the first byte and a 3-bit field in bits 5 to 7
                // of the second; the fourth payload byte is sent unsigned as 0x75.
                byte b3 = data[start + 2];
                byte b4 = data[start + 3];
                byte b5 = data[start + 4];

                CanbusFactory.sendParam(0x63, new int[]{b3 >> 0 & 3});
                CanbusFactory.sendParam(100, b3 >> 2 & 1);
                CanbusFactory.sendParam(101, b3 >> 3 & 1);
                CanbusFactory.sendParam(102, b3 >> 4 & 1);
                CanbusFactory.sendParam(103, b3 >> 5 & 1);
                CanbusFactory.sendParam(104, b3 >> 6 & 1);
                CanbusFactory.sendParam(105, b3 >> 7 & 1);
                CanbusFactory.sendParam(0x6a, new int[]{b4 >> 0 & 1});
                CanbusFactory.sendParam(0x6b, b4 >> 1 & 1);
                CanbusFactory.sendParam(108, b4 >> 2 & 1);
                CanbusFactory.sendParam(109, b4 >> 3 & 1);
                CanbusFactory.sendParam(110, b4 >> 4 & 1);
                CanbusFactory.sendParam(111, b4 >> 5 & 7);
                CanbusFactory.sendParam(0x70, new int[]{b5 >> 0 & 1});
                CanbusFactory.sendParam(0x71, b5 >> 1 & 1);
                CanbusFactory.sendParam(0x72, b5 >> 2 & 1);
                CanbusFactory.sendParam(0x73, b5 >> 3 & 1);
                CanbusFactory.sendParam(0x74, b5 >> 4 & 1);
                CanbusFactory.sendParam(0x75, data[start + 5] & 0xFF);
                break;
            case 0x39:
                int brightness = data[start + 2] & 0xFF;
                // Parameter 0x3f7 is 1 only when the payload byte is exactly 1, and any other
                // value sends 0.
                if (brightness == 1) {
                    CanbusFactory.sendParam(0x3f7, 1);
                } else {
                    CanbusFactory.sendParam(0x3f7, 0);
                }
                break;
            case 0x27:
                if (CanBusState.isEnabled()) {
                    rawValue = data[start + 2] & 0xFF;
                    flagBits = data[start + 3] & 0xFF;
                    sendTemperature(rawValue);
                }
                break;
        }
    }

    /**
     * The output is tenths offset by 1000. With flags 0, raw 25 gives 1250, and raw 0xF6 (-10 as a
     * signed byte) gives 1000 - 10×10 = 900. With flags 3 and raw 5, the result is 950 with bit
     * 0x8000 set.
     */
    public final void sendTemperature(int raw) {
        int flags = flagBits;
        // Flag bit 0: sign is carried in flag bit 1 and marked with 0x8000; otherwise raw is a signed byte
        HandlerMain.tempOut((flags & 1) != 0
                ? ((flags & 2) != 0 ? 1000 - raw * 10 : raw * 10 + 1000) | 0x8000
                : (raw & 0x80) != 0 ? 1000 - (~raw + 1 & 0xff) * 10 : raw * 10 + 1000);
    }

    /**
     * Non-null input is logged before the length test, and null or empty input sleeps 100 ms and
     * returns without touching the buffer state.
     */
    @Override
    public void onReceive(byte[] data) {
        if (data != null) {
            ObjApp.getMsgView().log(LogType.CANBUS, "" + Print.hex(data, 0, data.length));
        }
        if (data == null || data.length <= 0) {
            ToolkitApp.threadSleep(100L);
            return;
        }
        final byte MARKER = (byte)0x2E;
        final byte TERMINATOR = (byte)0xFF;
        final int BUF_SIZE = 1024;

        // If the new bytes would overflow rxBuffer, all buffered bytes are discarded, including
        // any partial frame, and scanning restarts from the new data.
        if (rxCount + data.length > BUF_SIZE) {
            rxCount = 0;
            scanPos = 0;
            expectedLen = 0;
        }
        System.arraycopy(data, 0, rxBuffer, rxCount, data.length);
        rxCount += data.length;
        // Finish a frame whose start was kept at the buffer head by the previous call
        if (expectedLen != 0) {
            // Waits until the checksum byte at index expectedLen has arrived, which needs rxCount
            // > expectedLen.
            if (expectedLen >= rxCount) {
                return;
            }
            // The marker is at index 0 here, so the sum starts at the command byte, index 1.
            byte sum = rxBuffer[1];
            for (int k = 2; k < expectedLen; k++) sum += rxBuffer[k];
            // A good frame is parsed and answered, and scanning resumes after its checksum. A bad
            // one resumes at index 1, past the marker, so a later 0x2E in the same bytes can still
            // be found.
            if ((byte)(sum ^ 0xFF) == rxBuffer[expectedLen]) {
                int cmdLen = expectedLen;
                parseFrame(rxBuffer, 1, cmdLen - 1);
                DataDev.SERIAL_CANBUS.write(new byte[]{TERMINATOR});
                scanPos = cmdLen + 1;
            } else {
                scanPos = 1;
            }
            expectedLen = 0;
        }
        // Frame layout: marker, command, payload length, payload, checksum
        int lastIndex = rxCount - 2;
        int markerPos = scanPos;
        while (markerPos < lastIndex) {
            if (rxBuffer[markerPos] == MARKER) {
                expectedLen = rxBuffer[markerPos + 2] & 0xFF;
                expectedLen += markerPos + 3;
                // The frame is incomplete, so expectedLen becomes an offset from the marker. The
                // compaction below moves the marker to index 0, which makes that offset the
                // checksum index the first branch expects.
                if (expectedLen >= rxCount) {
                    expectedLen -= markerPos;
                    break;
                }
                byte sum2 = rxBuffer[markerPos + 1];
                for (int j = markerPos + 2; j < expectedLen; j++) sum2 += rxBuffer[j];
                // On success scanPos is set to the checksum index, and the increment after this
                // block moves past it.
                if ((byte)(sum2 ^ 0xFF) == rxBuffer[expectedLen]) {
                    int len = expectedLen - scanPos - 1;
                    int pos = scanPos + 1;
                    parseFrame(rxBuffer, pos, len);
                    DataDev.SERIAL_CANBUS.write(new byte[]{TERMINATOR});
                    scanPos = expectedLen;
                } else {
                    scanPos++;
                }
                expectedLen = 0;
            }
            scanPos++;
            markerPos = scanPos;
        }
        // Drops the bytes before markerPos and moves the rest to the front. For example, with
        // rxCount 10 and the loop ending at 8, two bytes move to index 0 and rxCount becomes 2.
        if (markerPos != 0) {
            rxCount -= markerPos;
            if (rxCount != 0) {
                System.arraycopy(rxBuffer, markerPos, rxBuffer, 0, rxCount);
            }
            scanPos = 0;
        }
    }

    /**
     * Only slots 0 to 117 get a reply with their current slotValues entry, and other slots are
     * ignored.
     */
    @Override
    public void register(IModuleCallback request, int slot, int mask) {
        if (slot >= 0 && slot < 118) {
            ModuleCallbackList.update(request, slot, CanBusState.slotValues[slot]);
        }
    }
}
