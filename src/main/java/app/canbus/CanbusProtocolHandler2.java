/*
 * Decodes frames for one canbus protocol. parseFrame branches on the frame type byte and turns
 * payload bits into numbered parameter slots through CanbusUtil, into AppContext.airControl
 * values, or into key presses and releases through ControlHub.canbusKeys. Key frames share state:
 * a type 1 frame sets currentCode and lastMatchIndex from codeMap, and a later type 2 frame reads
 * currentCode to choose between repeated key bursts and a subCodeMap lookup tracked by
 * activeGroupIndex. onInit registers the repeat start task, and onRelease undoes that registration
 * and removes the repeat task.
 */
package app.canbus;

import android.os.SystemProperties;

import app.canbus2.ControlHub;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.util.AudioControl;
import protocol.CanSender;

public class CanbusProtocolHandler2 extends BaseModule {
    /**
     * Index into codeMap of the last matched nonzero code, or 255 after a release. It starts at 0,
     * so a release seen before any press releases the key in codeMap[0].
     */
    public int lastMatchIndex;
    /**
     * Plays the same role as lastMatchIndex, but for subCodeMap in type 2 frames; 255 means
     * nothing is held.
     */
    public int activeGroupIndex;
    public int currentSubCode = 0;
    /**
     * Set by type 1 frames and read by type 2 frames, so a sub-code frame is decoded according to
     * the code frame that came before it.
     */
    public int currentCode = 0;

    @Override
    public void onInit() {
        this.settings.packages = new String[]{"com.valdetra.canbus"};
        this.settings.flag1 = 1;
        this.settings.flag2 = 1;
        this.settings.flag3 = 1;
        this.settings.flag4 = 1;
        this.settings.flag5 = 0;
        this.settings.flag6 = 0;
        this.settings.flag7 = 0;
        AppContext.eventBus.events.register(ControlHub.commandPackets.repeatStartTask, 1);
    }

    @Override
    public void parseFrame(byte[] bArr, int i, int i2) {
        byte b = bArr[i];
        if (b == 34) {
            AirControl airControl = AppContext.airControl;
            ControlHub controlHub = ControlHub.commandPackets;
            airControl.setFanLevel(controlHub.encodeSensor(bArr[i + 2] & 255));
            AppContext.airControl.setAirFlow(controlHub.encodeSensor(bArr[i + 3] & 255));
            AppContext.airControl.setRearLevel(controlHub.encodeSensor(bArr[i + 4] & 255));
            AppContext.airControl.setTempLevel(controlHub.encodeSensor(bArr[i + 5] & 255));
        } else if (b != 36) {
            if (b == 38) {
                CanbusUtil.sendSteerAngleMagnitude15(bArr[i + 2], bArr[i + 3], true, 500);
            } else if (b == 48) {
                CanbusUtil.setDisplayName(new String(bArr, i + 2, i2 - 2));
            } else if (b != 1) {
                if (b != 2) {
                    if (b != 3) {
                        if (b != 5) {
                            if (b == 6) {
                                // Type 6 unpacks byte 2 into slots 104 to 109 and byte 3 into
                                // slots 110 to 116; the & masks also drop the sign extension of
                                // the signed byte. Example: byte 2 = 0xB5 gives 104=1, 105=1,
                                // 106=1, 107=0, 108=2, 109=1.
                                CanbusUtil.sendIntArray(104, new int[]{(bArr[i + 2] >> 7) & 1});
                                CanbusUtil.sendParam(105, (bArr[i + 2] >> 5) & 3);
                                CanbusUtil.sendParam(106, (bArr[i + 2] >> 4) & 1);
                                CanbusUtil.sendParam(107, (bArr[i + 2] >> 3) & 1);
                                CanbusUtil.sendParam(108, (bArr[i + 2] >> 1) & 3);
                                CanbusUtil.sendParam(109, (bArr[i + 2] >> 0) & 1);
                                CanbusUtil.sendIntArray(110, new int[]{(bArr[i + 3] >> 7) & 1});
                                CanbusUtil.sendParam(111, (bArr[i + 3] >> 5) & 3);
                                CanbusUtil.sendParam(112, (bArr[i + 3] >> 4) & 1);
                                CanbusUtil.sendParam(113, (bArr[i + 3] >> 3) & 1);
                                CanbusUtil.sendParam(114, (bArr[i + 3] >> 2) & 1);
                                CanbusUtil.sendParam(115, (bArr[i + 3] >> 1) & 1);
                                CanbusUtil.sendParam(116, (bArr[i + 3] >> 0) & 1);
                            }
                        } else {
                            // Type 5 fills slots 99 to 103 from byte 2 with three 2-bit fields and
                            // two single bits. Example: 0x9B gives 99=2, 100=1, 101=2, 102=1,
                            // 103=1.
                            CanbusUtil.sendIntArray(99, new int[]{(bArr[i + 2] >> 6) & 3});
                            CanbusUtil.sendParam(100, (bArr[i + 2] >> 4) & 3);
                            CanbusUtil.sendParam(101, (bArr[i + 2] >> 2) & 3);
                            CanbusUtil.sendParam(102, (bArr[i + 2] >> 1) & 1);
                            CanbusUtil.sendParam(103, (bArr[i + 2] >> 0) & 1);
                        }
                    } else {
                        // Type 3 is the climate frame: bytes 2 and 3 hold switch bits and the
                        // mode, bytes 4 and 5 the two zone temperatures, byte 6 two nibbles for
                        // slots 29 and 30, and byte 7 the outside temperature.
                        byte b2 = bArr[i + 2];
                        byte b3 = bArr[i + 3];
                        byte b4 = bArr[i + 4];
                        byte b5 = bArr[i + 5];
                        byte b6 = bArr[i + 6];
                        CanbusUtil.sendParam(10, (b2 >> 7) & 1);
                        CanbusUtil.sendParam(11, (b2 >> 6) & 1);
                        CanbusUtil.sendParam(12, (b2 >> 4) & 1);
                        CanbusUtil.sendParam(36, (b2 >> 5) & 1);
                        CanbusUtil.sendParam(21, (b2 >> 0) & 15);
                        CanbusUtil.sendParam(16, (b3 >> 7) & 1);
                        CanbusUtil.sendParam(13, (b3 >> 6) & 1);
                        CanbusUtil.sendParam(14, (b3 >> 5) & 1);
                        // Split the air-flow mode into separate flags
                        int i3 = 0;
                        int i4 = 0;
                        int i5 = 0;
                        int i6 = 0;
                        int i10 = 0;
                        // Only the low nibble of byte 3 selects the mode, and values 0 and 8 to 15
                        // leave every flag 0. Example: mode 7 sets slots 18, 19 and 20 to 1, mode
                        // 1 sets only slot 49, and mode 2 sets only slot 15.
                        switch (b3 & 15) {
                            case 1:
                                i4 = 1;
                                break;
                            case 2:
                                i5 = 1;
                                break;
                            case 3:
                                i10 = 1;
                                break;
                            case 4:
                                i6 = 1;
                                i10 = 1;
                                break;
                            case 5:
                                i3 = 1;
                                i10 = 1;
                                break;
                            case 6:
                                i3 = 1;
                                break;
                            case 7:
                                i6 = 1;
                                i3 = 1;
                                i10 = 1;
                                break;
                            default:
                                break;
                        }
                        CanbusUtil.sendParam(18, i6);
                        CanbusUtil.sendParam(19, i3);
                        CanbusUtil.sendParam(20, i10);
                        CanbusUtil.sendParam(49, i4);
                        CanbusUtil.sendParam(15, i5);
                        // Swap left and right temperature when configured
                        if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                            b4 = bArr[i + 5];
                            b5 = bArr[i + 4];
                        }
                        // Temperature coding: high bit set sends -1, 0 sends -2, 30 sends -3, and
                        // any other value is sent unchanged. For example, 0x24 sends 36 and 0x90
                        // sends -1.
                        int i7 = b4 & 255;
                        if ((i7 & 128) == 128) {
                            CanbusUtil.sendParam(27, -1);
                        } else if (b4 == 0) {
                            CanbusUtil.sendParam(27, -2);
                        } else if (b4 == 30) {
                            CanbusUtil.sendParam(27, -3);
                        } else {
                            CanbusUtil.sendParam(27, i7);
                        }
                        int i8 = b5 & 255;
                        if ((i8 & 128) == 128) {
                            CanbusUtil.sendParam(28, -1);
                        } else if (b5 == 0) {
                            CanbusUtil.sendParam(28, -2);
                        } else if (b5 == 30) {
                            CanbusUtil.sendParam(28, -3);
                        } else {
                            CanbusUtil.sendParam(28, i8);
                        }
                        CanbusUtil.sendParam(29, (b6 >> 4) & 15);
                        CanbusUtil.sendParam(30, (b6 >> 0) & 15);
                        int i9 = bArr[i + 7] & 255;
                        // Outside temperature is a signed byte stored as 1000 plus ten per unit.
                        // 0x19 gives 1250. 0xF6 (-10) gives magnitude ((~246)+1)&127 = 10, so 900.
                        // 0x80 gives magnitude 0, so 1000.
                        AppContext.airControl.setOutsideTemp((bArr[i + 7] & 128) != 0 ? 1000 - (((~i9) + 1) & 127) * 10 : (i9 * 10) + 1000);
                    }
                } else {
                    // Type 2: the search leaves i10 at the matching row, or at subCodeMap.length
                    // if no row matches. Only a nonzero match updates activeGroupIndex.
                    this.currentSubCode = bArr[i + 2] & 255;
                    int i10 = 0;
                    while (i10 < this.subCodeMap.length) {
                        if (this.currentSubCode == this.subCodeMap[i10][0]) {
                            if (this.currentSubCode != 0) {
                                this.activeGroupIndex = i10;
                            }
                            break;
                        }
                        i10++;
                    }
                    // When currentCode is 48 to 51, byte 3 is a repeat count: that many presses,
                    // then one release. For example, count 3 on code 48 presses key 7 three times
                    // and then releases it; count 0 sends only the release.
                    switch (this.currentCode) {
                        case 48:
                            for (int i11 = 0; i11 < (bArr[i + 3] & 255); i11++) {
                                ControlHub.canbusKeys.sendKey(7, 0);
                            }
                            ControlHub.canbusKeys.sendKey(7, 1);
                            return;
                        case 49:
                            for (int i12 = 0; i12 < (bArr[i + 3] & 255); i12++) {
                                ControlHub.canbusKeys.sendKey(8, 0);
                            }
                            ControlHub.canbusKeys.sendKey(8, 1);
                            return;
                        case 50:
                            for (int i13 = 0; i13 < (bArr[i + 3] & 255); i13++) {
                                ControlHub.canbusKeys.sendKey(31, 0);
                            }
                            ControlHub.canbusKeys.sendKey(31, 1);
                            return;
                        case 51:
                            for (int i14 = 0; i14 < (bArr[i + 3] & 255); i14++) {
                                ControlHub.canbusKeys.sendKey(30, 0);
                            }
                            ControlHub.canbusKeys.sendKey(30, 1);
                            return;
                        default:
                            // For any other currentCode, byte 3 = 1 presses the matched row's key
                            // (an unmatched press is dropped), 0 releases the held row and resets
                            // it to 255, and any other value does nothing.
                            if ((bArr[i + 3] & 255) == 1) {
                                if (i10 < this.subCodeMap.length) {
                                    ControlHub.canbusKeys.sendKey(this.subCodeMap[i10][1], 0);
                                    return;
                                }
                                return;
                            } else if ((bArr[i + 3] & 255) != 0) {
                                return;
                            } else {
                                if (this.activeGroupIndex < this.subCodeMap.length && this.activeGroupIndex != 255) {
                                    ControlHub.canbusKeys.sendKey(this.subCodeMap[this.activeGroupIndex][1], 1);
                                }
                                this.activeGroupIndex = 255;
                                return;
                            }
                    }
                }
            } else {
                this.currentCode = bArr[i + 2] & 255;
                int i15 = 0;
                while (i15 < this.codeMap.length) {
                    if (this.currentCode == this.codeMap[i15][0]) {
                        if (this.currentCode != 0) {
                            this.lastMatchIndex = i15;
                        }
                        break;
                    }
                    i15++;
                }
                // Byte 3 = 1 is a press and 0 a release. An unmatched press sends nothing and
                // leaves lastMatchIndex unchanged, so the next release still releases the earlier
                // key; resetting to 255 makes a repeated release a no-op.
                if ((bArr[i + 3] & 255) == 1) {
                    if (i15 < this.codeMap.length) {
                        ControlHub.canbusKeys.sendKey(this.codeMap[i15][1], 0);
                    }
                } else if ((bArr[i + 3] & 255) == 0) {
                    if (this.lastMatchIndex < this.codeMap.length && this.lastMatchIndex != 255) {
                        ControlHub.canbusKeys.sendKey(this.codeMap[this.lastMatchIndex][1], 1);
                    }
                    this.lastMatchIndex = 255;
                }
            }
        } else {
            // Door bits come from byte 3. With reverseFlag 0, bit 7 goes to slot 2 and bit 6 to
            // slot 1; any other value swaps them. Bits 5, 4, 3 and 2 go to slots 4, 3, 5 and 0.
            int i16 = bArr[i + 3] & 255;
            if (CanBusState.reverseFlag == 0) {
                CanbusUtil.sendParam(2, (i16 >> 7) & 1);
                CanbusUtil.sendParam(1, (i16 >> 6) & 1);
            } else {
                CanbusUtil.sendParam(2, (i16 >> 6) & 1);
                CanbusUtil.sendParam(1, (i16 >> 7) & 1);
            }
            CanbusUtil.sendParam(4, (i16 >> 5) & 1);
            CanbusUtil.sendParam(3, (i16 >> 4) & 1);
            CanbusUtil.sendParam(5, (i16 >> 3) & 1);
            CanbusUtil.sendParam(0, (i16 >> 2) & 1);
        }
    }

    @Override
    public void registerCallbackWithMask(Request request, int i, int slotFlags) {
        // Accepts slots 0 to 116, the range parseFrame writes, and replies with the stored values
        // for that slot.
        if (i >= 0 && i < 117) {
            AudioControl.moduleCallbacks.sendInts(request, i, CanBusState.slotValues[i]);
        }
    }

    @Override
    public void onRelease() {
        AppContext.eventBus.events.unregister(ControlHub.commandPackets.repeatStartTask);
        ControlHub.canbusKeys.removeTask(ControlHub.commandPackets.repeatTask);
    }

    @Override
    public void sendValues(int i, int[] iArr, float[] fArr, String[] strArr) {
        // Commands 0 and 1 pick MCU sub-command 130 or 131, which is sent with the fixed 2
        // followed by iArr[0] and iArr[1]; other commands are ignored.
        if (i == 0) {
            if (iArr != null && iArr.length > 0) {
                CanSender.serialDeviceSetup.sendMcuData(227, 130, 2, iArr[0], iArr[1]);
            }
        } else if (i == 1 && iArr != null && iArr.length > 0) {
            CanSender.serialDeviceSetup.sendMcuData(227, 131, 2, iArr[0], iArr[1]);
        }
    }

    @Override
    public ModuleData queryState(int i, int[] iArr, float[] fArr, String[] strArr) {
        return null;
    }

    /**
     * Each row is {frame code, key code}. The lookup is a linear scan from the front, so a
     * duplicated frame code would resolve to its first row.
     */
    public int[][] codeMap = {new int[]{1, 7}, new int[]{2, 8}, new int[]{3, 3}, new int[]{4, 4}, new int[]{5, 2}, new int[]{6, 13}, new int[]{7, 12}};

    /**
     * Each row is {sub-code, key code} for type 2 frames; rows mapped to -1 are sent as key -1
     * when pressed. Rows 48 to 51 are reached only when currentCode is not 48 to 51.
     */
    public int[][] subCodeMap = {new int[]{1, 54}, new int[]{2, 40}, new int[]{3, 41}, new int[]{4, 42}, new int[]{5, 43}, new int[]{6, 44}, new int[]{7, 45}, new int[]{8, 58}, new int[]{9, 0}, new int[]{10, 2}, new int[]{11, -1}, new int[]{12, 29}, new int[]{13, 12}, new int[]{14, 3}, new int[]{15, 4}, new int[]{16, -1}, new int[]{17, 6}, new int[]{18, 56}, new int[]{19, 6}, new int[]{20, -1}, new int[]{21, -1}, new int[]{22, -1}, new int[]{23, -1}, new int[]{24, 9}, new int[]{48, 7}, new int[]{49, 8}, new int[]{50, 31}, new int[]{51, 30}};
}
