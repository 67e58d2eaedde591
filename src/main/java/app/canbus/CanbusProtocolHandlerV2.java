/*
 * Decodes frames for a second canbus protocol and keeps an MCU text display updated with the
 * current audio source. parseFrame branches on the frame type byte: climate, key, door, steering,
 * light, text and numeric frames become parameter slots, key presses through
 * ControlHub.canbusKeys, or light and widget updates. Key frames keep lastMatchIndex so that a
 * release frame releases the last matched key. onInit registers the repeat start task and posts
 * sendInfoTask, which runs sendVersionInfo; onRelease removes both, along with the repeat task.
 */
package app.canbus;

import android.os.SystemProperties;

import java.io.UnsupportedEncodingException;

import app.canbus2.ControlHub;
import app.ipc.ModuleData;
import app.ipc.Request;
import app.radio2.AudioSettings;
import app.util.AudioControl;
import protocol.CanSender;

public class CanbusProtocolHandlerV2 extends BaseModule {
    /**
     * Index into codeMap of the last matched nonzero code, or 255 after a release; it starts at 0.
     */
    public int lastMatchIndex;
    public int currentCode = 0;

    @Override
    public void onInit() {
        this.settings.packages = new String[]{"com.valdetra.canbus"};
        this.settings.flag1 = 1;
        this.settings.flag2 = 1;
        this.settings.flag3 = 1;
        this.settings.flag4 = 0;
        AppContext.eventBus.events.register(ControlHub.commandPackets.repeatStartTask, 1);
        // sendInfoTask is handed to canbusKeys here and removed by the same reference in
        // onRelease, which is why it is kept in a field.
        ControlHub.canbusKeys.postTask(this.sendInfoTask);
    }

    /**
     * The payload starts at i + 2, and i2 counts the frame including the two leading bytes, since
     * the type 127 branch takes i2 - 2 bytes.
     */
    @Override
    public void parseFrame(byte[] bArr, int i, int i2) {
        byte b = bArr[i];
        // -64 is the signed byte for 0xC0. Types not tested below fall through every branch and
        // are ignored.
        if (b != -64) {
            if (b != 17) {
                if (b != 33) {
                    if (b != 40) {
                        if (b != 48) {
                            if (b != 57) {
                                if (b != 125) {
                                    if (b == 127) {
                                        CanbusUtil.setDisplayName(new String(bArr, i + 2, i2 - 2));
                                    } else if (b == 56) {
                                        // Type 56: bytes 2 to 5 go to slots 102 to 105 and bytes 6
                                        // to 9 to slots 98 to 101, each as 0..255.
                                        CanbusUtil.sendParam(102, bArr[i + 2] & 255);
                                        CanbusUtil.sendParam(103, bArr[i + 3] & 255);
                                        CanbusUtil.sendParam(104, bArr[i + 4] & 255);
                                        CanbusUtil.sendParam(105, bArr[i + 5] & 255);
                                        CanbusUtil.sendParam(98, bArr[i + 6] & 255);
                                        CanbusUtil.sendParam(99, bArr[i + 7] & 255);
                                        CanbusUtil.sendParam(100, bArr[i + 8] & 255);
                                        CanbusUtil.sendParam(101, bArr[i + 9] & 255);
                                    }
                                } else if ((bArr[i + 2] & 255) == 1) {
                                    // Type 125 acts only when byte 2 is 1: bits 3 and 4 of byte 3
                                    // drive applyLightStates, and the whole byte is dispatched to
                                    // the widget slots under 1049 as {11, value}.
                                    ControlHub.commandPackets.applyLightStates((bArr[i + 3] >> 3) & 1, (bArr[i + 3] >> 4) & 1, 0);
                                    AudioControl.moduleCallbacks.dispatchAll(CanBusState.widgetSlots, 1049, new int[]{11, bArr[i + 3] & 255}, null, null);
                                }
                            } else {
                                CanbusUtil.sendParam(106, bArr[i + 2] & 255);
                                CanbusUtil.sendParam(107, bArr[i + 3] & 255);
                                CanbusUtil.sendParam(108, bArr[i + 4] & 255);
                                CanbusUtil.sendParam(109, bArr[i + 5] & 255);
                            }
                        } else {
                            byte b2 = bArr[i + 2];
                            // Byte 3 is passed first and byte 2 second, with false and 12000 as
                            // the fixed arguments.
                            CanbusUtil.sendSteerAngleMagnitude15(bArr[i + 3], b2, false, 12000);
                        }
                    } else {
                        byte b3 = bArr[i + 2];
                        if (CanBusState.reverseFlag == 0) {
                            CanbusUtil.sendParam(1, (b3 >> 6) & 1);
                            CanbusUtil.sendParam(2, (b3 >> 7) & 1);
                        } else {
                            CanbusUtil.sendParam(1, (b3 >> 7) & 1);
                            CanbusUtil.sendParam(2, (b3 >> 6) & 1);
                        }
                        CanbusUtil.sendParam(3, (b3 >> 4) & 1);
                        CanbusUtil.sendParam(4, (b3 >> 5) & 1);
                        CanbusUtil.sendParam(5, (b3 >> 3) & 1);
                        CanbusUtil.sendParam(0, (b3 >> 2) & 1);
                    }
                } else {
                    // Type 33: byte 2 is the code and byte 3 the state. Any nonzero state presses
                    // the matched row, and 0 releases lastMatchIndex. Example: code 9 with state 1
                    // presses key 18 and stores index 4; a later state-0 frame releases key 18
                    // whatever its code.
                    this.currentCode = bArr[i + 2] & 255;
                    int i3 = 0;
                    while (i3 < this.codeMap.length) {
                        if (this.currentCode == this.codeMap[i3][0]) {
                            if (this.currentCode != 0) {
                                this.lastMatchIndex = i3;
                            }
                            break;
                        }
                        i3++;
                    }
                    if ((bArr[i + 3] & 255) != 0) {
                        if (i3 < this.codeMap.length) {
                            ControlHub.canbusKeys.sendKey(this.codeMap[i3][1], 0);
                        }
                    } else {
                        if (this.lastMatchIndex < this.codeMap.length && this.lastMatchIndex != 255) {
                            ControlHub.canbusKeys.sendKey(this.codeMap[this.lastMatchIndex][1], 1);
                        }
                        this.lastMatchIndex = 255;
                    }
                }
            } else {
                int b4 = bArr[i + 2] & 255;
                int b5 = bArr[i + 3] & 255;
                int b6 = bArr[i + 4] & 255;
                int b7 = bArr[i + 5] & 255;
                int b8 = bArr[i + 6] & 255;
                CanbusUtil.sendParam(11, (b4 >> 6) & 1);
                CanbusUtil.sendParam(12, (b4 >> 4) & 3);
                CanbusUtil.sendParam(13, (b4 >> 3) & 1);
                CanbusUtil.sendParam(16, (b4 >> 1) & 1);
                // Split the air-flow mode into separate flags
                int i4 = 0;
                int i6 = 0;
                int i7 = 0;
                // The whole of byte 3 is the mode: 1 sets slot 19, 2 sets slots 20 and 19, 3 sets
                // slot 20, 4 sets slots 20 and 18, and 5 sets slot 18. Any other value leaves all
                // three at 0.
                switch (b5) {
                    case 1:
                        i6 = 1;
                        break;
                    case 2:
                        i4 = 1;
                        i6 = 1;
                        break;
                    case 3:
                        i4 = 1;
                        break;
                    case 4:
                        i4 = 1;
                        i7 = 1;
                        break;
                    case 5:
                        i7 = 1;
                        break;
                    default:
                        break;
                }
                CanbusUtil.sendParam(20, i4);
                CanbusUtil.sendParam(19, i6);
                CanbusUtil.sendParam(18, i7);
                CanbusUtil.sendParam(21, b6);
                // Swap left and right temperature when configured
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    b7 = bArr[i + 6] & 255;
                    b8 = bArr[i + 5] & 255;
                }
                int i8 = b7 & 255;
                // 0 sends -2 and 30 sends -3. Every other value, including those above 127, is
                // sent as is; for example, 0x90 sends 144.
                if (i8 != 0) {
                    if (i8 != 30) {
                        CanbusUtil.sendParam(27, i8);
                    } else {
                        CanbusUtil.sendParam(27, -3);
                    }
                } else {
                    CanbusUtil.sendParam(27, -2);
                }
                int i9 = b8 & 255;
                if (i9 != 0) {
                    if (i9 != 30) {
                        CanbusUtil.sendParam(28, i9);
                    } else {
                        CanbusUtil.sendParam(28, -3);
                    }
                } else {
                    CanbusUtil.sendParam(28, -2);
                }
            }
        } else {
            String str;
            try {
                // Always reads 12 bytes after the header, whatever i2 is, and decodes them as
                // GB2312. If that charset is unavailable, the text becomes empty; either way it
                // goes to slot 110 with int value 1.
                str = new String(bArr, i + 2, 12, "GB2312");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                str = "";
            }
            CanbusUtil.sendIntArrayString(110, new int[]{1}, str);
        }
    }

    @Override
    public void registerCallbackWithMask(Request request, int i, int slotFlags) {
        // Accepts slots 0 to 110, the range parseFrame writes.
        if (i >= 0 && i < 111) {
            AudioControl.moduleCallbacks.sendInts(request, i, CanBusState.slotValues[i]);
        }
    }

    @Override
    public void onRelease() {
        AppContext.eventBus.events.unregister(ControlHub.commandPackets.repeatStartTask);
        ControlHub.canbusKeys.removeTask(this.sendInfoTask);
        ControlHub.canbusKeys.removeTask(ControlHub.commandPackets.repeatTask);
    }

    @Override
    public void sendValues(int i, int[] iArr, float[] fArr, String[] strArr) {
    }

    public int[][] codeMap = {new int[]{1, 7}, new int[]{2, 8}, new int[]{6, 12}, new int[]{7, 2}, new int[]{9, 18}, new int[]{10, 26}, new int[]{11, 3}, new int[]{12, 4}, new int[]{18, 13}};

    @Override
    public ModuleData queryState(int i, int[] iArr, float[] fArr, String[] strArr) {
        return null;
    }

    // Builds the current source as ASCII text and sends it to the MCU
    public static void sendVersionInfo() {
        // Builds 14 values: [0] = 192, [1] = 12, then text from index 2 padded with 32. A source
        // id not handled below therefore sends a blank field.
        int[] iArr = new int[14];
        for (int i = 0; i < 14; i++) {
            iArr[i] = 32;
        }
        iArr[0] = 192;
        iArr[1] = '\f';
        int i2 = AppContext.sourceState.currentAppId;
        // Source 1 writes a three-character band label for bands 65536 to 65538, 0 and 1; any
        // other band leaves indexes 2 to 4 as 32.
        if (i2 == 1) {
            int i3 = AudioSettings.timeState.band;
            if (i3 == 65536) {
                iArr[2] = 70;
                iArr[3] = 77;
                iArr[4] = 49;
            } else if (i3 == 65537) {
                iArr[2] = 70;
                iArr[3] = 77;
                iArr[4] = 50;
            } else if (i3 == 65538) {
                iArr[2] = 70;
                iArr[3] = 77;
                iArr[4] = 51;
            } else if (i3 == 0) {
                iArr[2] = 65;
                iArr[3] = 77;
                iArr[4] = 49;
            } else if (i3 == 1) {
                iArr[2] = 65;
                iArr[3] = 77;
                iArr[4] = 50;
            }
            iArr[5] = 32;
            // Bands outside 65536..65538 print the frequency as four digits, each made by adding
            // 48. For example, 1530 becomes the digits 1, 5, 3, 0 at indexes 6 to 9.
            if (i3 < 65536 || i3 > 65538) {
                int i4 = AudioSettings.timeState.frequency;
                iArr[6] = (i4 / 1000) % 10;
                iArr[6] = iArr[6] + 48;
                iArr[7] = (i4 / 100) % 10;
                iArr[7] = iArr[7] + 48;
                iArr[8] = (i4 / 10) % 10;
                iArr[8] = iArr[8] + 48;
                iArr[9] = i4 % 10;
                iArr[9] = iArr[9] + 48;
            } else {
                int i5 = AudioSettings.timeState.frequency;
                // In bands 65536..65538, a frequency below 10000 prints as two digits, separator
                // 46, two digits (8750 gives 8, 7, 46, 5, 0). From 10000 up, a third leading digit
                // is added (10110 gives 1, 0, 1, 46, 1, 0).
                if (i5 / 10000 == 0) {
                    iArr[6] = (i5 / 1000) % 10;
                    iArr[6] = iArr[6] + 48;
                    iArr[7] = (i5 / 100) % 10;
                    iArr[7] = iArr[7] + 48;
                    iArr[8] = 46;
                    iArr[9] = (i5 / 10) % 10;
                    iArr[9] = iArr[9] + 48;
                    iArr[10] = i5 % 10;
                    iArr[10] = iArr[10] + 48;
                } else {
                    iArr[6] = i5 / 10000;
                    iArr[6] = iArr[6] + 48;
                    iArr[7] = (i5 / 1000) % 10;
                    iArr[7] = iArr[7] + 48;
                    iArr[8] = (i5 / 100) % 10;
                    iArr[8] = iArr[8] + 48;
                    iArr[9] = 46;
                    iArr[10] = (i5 / 10) % 10;
                    iArr[10] = iArr[10] + 48;
                    iArr[11] = i5 % 10;
                    iArr[11] = iArr[11] + 48;
                }
            }
        } else if (i2 != 2) {
            if (i2 != 3) {
                if (i2 != 5) {
                    if (i2 == 8 || i2 == 10) {
                        iArr[2] = 77;
                        iArr[3] = 80;
                        iArr[4] = 51;
                        iArr[5] = 32;
                        // Sources 8 and 10: index 6 is 84 plus the thousands digit, and indexes 7
                        // to 10 hold the thousands, hundreds, tens and ones digits of
                        // displayValue, so 1234 gives 1, 2, 3, 4. Values of 10000 or more take
                        // index 7 past the digit range.
                        int i6 = AppContext.sourceState.displayValue;
                        iArr[6] = 84;
                        iArr[6] = iArr[6] + (i6 / 1000);
                        iArr[7] = 48;
                        iArr[7] = iArr[7] + (i6 / 1000);
                        iArr[8] = 48;
                        iArr[8] = iArr[8] + ((i6 % 1000) / 100);
                        iArr[9] = 48;
                        iArr[9] = iArr[9] + ((i6 % 100) / 10);
                        iArr[10] = 48;
                        iArr[10] = iArr[10] + (i6 % 10);
                    } else if (i2 == 13) {
                        iArr[2] = 67;
                        iArr[3] = 68;
                    }
                } else {
                    iArr[2] = 65;
                    iArr[3] = 85;
                    iArr[4] = 88;
                }
            } else {
                iArr[2] = 66;
                iArr[3] = 84;
                iArr[4] = 32;
                iArr[5] = 77;
                iArr[6] = 117;
                iArr[7] = 115;
                iArr[8] = 105;
                iArr[9] = 99;
            }
        } else {
            iArr[2] = 66;
            iArr[3] = 84;
            iArr[4] = 32;
            iArr[5] = 80;
            iArr[6] = 104;
            iArr[7] = 111;
            iArr[8] = 110;
            iArr[9] = 101;
        }
        int[] iArr2 = new int[15];
        // 227 is put first, so the MCU receives 15 values with the 192 marker second.
        iArr2[0] = 227;
        for (int i7 = 0; i7 < 14; i7++) {
            iArr2[i7 + 1] = iArr[i7];
        }
        CanSender.serialDeviceSetup.sendMcuData(iArr2);
    }

    /**
     * Wraps the static sender in one Runnable so that it can be posted and later removed by the
     * same reference.
     */
    public Runnable sendInfoTask = new Runnable() {
        @Override
        public void run() {
            CanbusProtocolHandlerV2.sendVersionInfo();
        }
    };
}
