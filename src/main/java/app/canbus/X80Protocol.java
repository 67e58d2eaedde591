/*
 * Decodes a family of bus frames, dispatched on their second byte, into numbered CarData
 * parameters and HandlerMain calls. These cover zone temperatures, radio status and text, two
 * seven-byte blocks, steering with eight radar levels, and a climate block with an outside
 * temperature. Parameter 100 gets a tag of 1 to 4 ahead of four of these blocks. Each type-114
 * frame sets parameter 99 to 0 and reschedules statusTask on a shared background Handler, which
 * sets 99 back to 1 once those frames stop for 5 seconds. Text fields share one layout: a header
 * byte whose top bit selects the type and whose low 7 bits give a length capped by the frame.
 */
package app.canbus;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemProperties;

import module.main.HandlerMain;
import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import util.ModuleCallbackList;

import java.io.UnsupportedEncodingException;

public class X80Protocol extends BaseModule {

    /**
     * Sets parameter 99 back to 1. It runs only after 5000 ms pass with no type-114 frame
     * cancelling and reposting it.
     */
    public Runnable statusTask = new Runnable() {
        @Override
        public void run() {
            CarData.sendParam(99, 1);
        }
    };

    /**
     * Static, so one background thread and its Handler serve every instance. handler runs
     * statusTask on this thread's looper.
     */
    public static HandlerThread handlerThread;

    public static Handler handler;

    @Override
    public void onInit() {
        ModuleConfig config = settings;
        config.packageNames = new String[]{"com.valdetra.canbus"};
        config.mode = 0;
        config.enabled = 1;
        config.flagG = 1;
        config.flagI = 0;
        config.flagJ = 1;
        config.flagO = 0;

        // Created only once; later onInit calls find handler set and reuse the running thread, and
        // nothing here stops it. The type-114 case in parseFrame uses handler directly, so onInit
        // must run before such a frame arrives.
        if (handler == null) {
            handlerThread = new HandlerThread("X80");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void cmd(int event, int[] intArgs, float[] floatArgs, String[] stringArgs) {
    }

    @Override
    public void register(IModuleCallback callback, int index, int mask) {
        // Indices 0 to 147 are replayed from CanBusState.slotValues, and all others are ignored.
        if (index >= 0 && index < 148) {
            ModuleCallbackList.update(callback, index, CanBusState.slotValues[index]);
        }
    }

    @Override
    public ModuleObject get(int event, int[] intArgs, float[] floatArgs, String[] stringArgs) {
        return null;
    }

    @Override
    public void parseFrame(byte[] data, int offset, int len) {
        // Dispatch uses the frame's second byte, and payloads start at offset + 2.
        switch (data[offset + 1]) {
            case 32: {
                byte status = data[offset + 2];
                byte singleLow = data[offset + 3];
                byte singleHigh = data[offset + 4];
                byte leftFrontLow = data[offset + 5];
                byte leftFrontHigh = data[offset + 6];
                byte rightFrontLow = data[offset + 7];
                byte rightFrontHigh = data[offset + 8];
                byte leftNextLow = data[offset + 9];
                byte leftNextHigh = data[offset + 10];
                byte rightNextLow = data[offset + 11];
                byte rightNextHigh = data[offset + 12];
                byte leftRearLow = data[offset + 13];
                byte leftRearHigh = data[offset + 14];
                byte rightRearLow = data[offset + 15];
                byte rightRearHigh = data[offset + 16];
                CarData.sendParam(100, 1);
                // Tag 1 on parameter 100 goes out first. Then bits 7-4 of the status byte go to
                // 101, bits 3-1 form style for 102, and bit 0 goes to 103.
                CarData.sendParam(101, (status >> 4) & 15);
                int style = (status >> 1) & 7;
                CarData.sendParam(102, style);
                CarData.sendParam(103, status & 1);
                // Each temperature is 16 bits, low byte first, so low 0x2C and high 0x01 give 300.
                // The extra 65535 masks leave the value unchanged.
                int temperature_single = ((((singleHigh << 8) & 65280) | (singleLow & 255)) & 65535) & 65535;
                int temperature_left_front = ((((leftFrontHigh << 8) & 65280) | (leftFrontLow & 255)) & 65535) & 65535;
                int temperature_right_front = ((((rightFrontHigh << 8) & 65280) | (rightFrontLow & 255)) & 65535) & 65535;
                int temperature_left_next = ((((leftNextHigh << 8) & 65280) | (leftNextLow & 255)) & 65535) & 65535;
                int temperature_right_next = ((((rightNextHigh << 8) & 65280) | (rightNextLow & 255)) & 65535) & 65535;
                int temperature_left_rear = ((((leftRearHigh << 8) & 65280) | (leftRearLow & 255)) & 65535) & 65535;
                int temperature_right_rear = ((((rightRearHigh << 8) & 65280) | (rightRearLow & 255)) & 65535) & 65535;
                // Styles 3 and 4 send the words unchanged, and styles 0 to 2 send them times ten,
                // so 300 becomes 3000. Styles 5 to 7 send none of 104 to 110, though 100 to 103
                // have already been sent.
                if (style == 3 || style == 4) {
                    CarData.sendParam(104, temperature_single);
                    CarData.sendParam(105, temperature_left_front);
                    CarData.sendParam(106, temperature_right_front);
                    CarData.sendParam(107, temperature_left_next);
                    CarData.sendParam(108, temperature_right_next);
                    CarData.sendParam(109, temperature_left_rear);
                    CarData.sendParam(110, temperature_right_rear);
                    return;
                } else if (style == 2 || style == 1 || style == 0) {
                    CarData.sendParam(104, temperature_single * 10);
                    CarData.sendParam(105, temperature_left_front * 10);
                    CarData.sendParam(106, temperature_right_front * 10);
                    CarData.sendParam(107, temperature_left_next * 10);
                    CarData.sendParam(108, temperature_right_next * 10);
                    CarData.sendParam(109, temperature_left_rear * 10);
                    CarData.sendParam(110, temperature_right_rear * 10);
                    return;
                } else {
                    return;
                }
            }
            case 33: {
                byte first = data[offset + 2];
                byte second = data[offset + 3];
                byte firstWordLow = data[offset + 4];
                byte firstWordHigh = data[offset + 5];
                byte secondWordLow = data[offset + 6];
                byte secondWordHigh = data[offset + 7];
                byte textHeader = data[offset + 8];
                CarData.sendParam(100, 2);
                // Bits 7-5 of the first byte go to 112 and bits 4-0 to 113. The second byte goes
                // to 114 unsigned.
                CarData.sendParam(112, (first >> 5) & 7);
                CarData.sendParam(113, first & 31);
                CarData.sendParam(114, second & 255);
                // Both words are little-endian: bytes 4 and 5 form parameter 115, and bytes 6 and
                // 7 form parameter 111.
                CarData.sendParam(115, ((firstWordHigh << 8) & 65280) | (firstWordLow & 255));
                CarData.sendParam(111, ((secondWordHigh << 8) & 65280) | (secondWordLow & 255));
                // Bit 7 of the header picks the text type, and bits 6-0 give the length. The
                // length is capped at the bytes left after byte 9 and never goes below 0, so
                // header 0x05 with len 12 gives min(5, 3) = 3.
                int radioTextType = (textHeader >> 7) & 1;
                int textLen = Math.min(textHeader & 127, Math.max(0, len - 9));
                int[] arr = new int[]{0};
                String info = "";
                if (radioTextType == 1) {
                    for (int i = 9; i < textLen; i += 2) {
                        byte lead = data[i];
                        byte trail = data[i + 1];
                    }
                } else {
                    // info starts empty and only type 0 replaces it, decoding textLen bytes from
                    // offset + 9 with the Windows-936 charset. If that charset is unavailable, the
                    // exception is printed and info stays empty.
                    if (radioTextType == 0) {
                        try {
                            info = new String(data, offset + 9, textLen, "Windows-936");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Parameter 116 gets a one-element array holding 0, together with info.
                CarData.sendIntArrayString(116, arr, info);
                return;
            }
            case 34: {
                byte first = data[offset + 2];
                byte second = data[offset + 3];
                CarData.sendParam(117, first & 255);
                CarData.sendParam(118, second & 255);
                return;
            }
            case 35: {
                byte header = data[offset + 2];
                int radioTextType = (header >> 7) & 1;
                // The header is at byte 2 and the text starts at byte 3, so the cap is len - 3.
                // Header 0x8A with len 8 gives type 1 and min(10, 5) = 5.
                int textLen = Math.min(header & 127, Math.max(0, len - 3));
                int[] arr = new int[]{0};
                int pos = 3;
                String info = "";
                if (radioTextType == 1) {
                    while (pos < textLen) {
                        byte lead = data[pos];
                        byte trail = data[pos + 1];
                        pos += 2;
                    }
                } else if (radioTextType == 0) {
                    try {
                        // Type 0 decodes from offset + 3. An unavailable charset leaves info as
                        // the empty string.
                        info = new String(data, offset + 3, textLen, "Windows-936");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                CarData.sendIntArrayString(119, arr, info);
                return;
            }
            // Frames 36, 37 and 38 share this layout and differ only in the target parameter: 120,
            // 121 and 122.
            case 36: {
                byte header = data[offset + 2];
                int textLen = Math.min(header & 127, Math.max(0, len - 3));
                int[] arr = new int[]{0};
                int radioTextType = (header >> 7) & 1;
                int pos = 3;
                String info = "";
                if (radioTextType == 1) {
                    while (pos < textLen) {
                        byte lead = data[pos];
                        byte trail = data[pos + 1];
                        pos += 2;
                    }
                } else {
                    // The type bit has only two values, so this branch handles type 0. Unlike
                    // frame 35, an unavailable charset sends null as info.
                    try {
                        info = new String(data, offset + 3, textLen, "Windows-936");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        info = null;
                    }
                }
                CarData.sendIntArrayString(120, arr, info);
                return;
            }
            case 37: {
                byte header = data[offset + 2];
                int textLen = Math.min(header & 127, Math.max(0, len - 3));
                int[] arr = new int[]{0};
                int radioTextType = (header >> 7) & 1;
                int pos = 3;
                String info = "";
                if (radioTextType == 1) {
                    while (pos < textLen) {
                        byte lead = data[pos];
                        byte trail = data[pos + 1];
                        pos += 2;
                    }
                } else {
                    try {
                        info = new String(data, offset + 3, textLen, "Windows-936");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        info = null;
                    }
                }
                CarData.sendIntArrayString(121, arr, info);
                return;
            }
            case 38: {
                byte header = data[offset + 2];
                int textLen = Math.min(header & 127, Math.max(0, len - 3));
                int[] arr = new int[]{0};
                int radioTextType = (header >> 7) & 1;
                int pos = 3;
                String info = "";
                if (radioTextType == 1) {
                    while (pos < textLen) {
                        byte lead = data[pos];
                        byte trail = data[pos + 1];
                        pos += 2;
                    }
                } else {
                    try {
                        info = new String(data, offset + 3, textLen, "Windows-936");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        info = null;
                    }
                }
                CarData.sendIntArrayString(122, arr, info);
                return;
            }
            case 39: {
                byte first = data[offset + 2];
                byte second = data[offset + 3];
                byte third = data[offset + 4];
                // The first byte's high and low nibbles go to 123 and 124, and the second byte
                // goes to 125 unsigned. Bits 5 to 0 of the third byte go to 126 through 131, one
                // each, and bits 7 and 6 are not sent.
                CarData.sendParam(123, (first >> 4) & 15);
                CarData.sendParam(124, first & 15);
                CarData.sendParam(125, second & 255);
                CarData.sendParam(126, (third >> 5) & 1);
                CarData.sendParam(127, (third >> 4) & 1);
                CarData.sendParam(128, (third >> 3) & 1);
                CarData.sendParam(129, (third >> 2) & 1);
                CarData.sendParam(130, (third >> 1) & 1);
                CarData.sendParam(131, third & 1);
                return;
            }
            case 41:
                // Byte 3 feeds 132 and byte 2 feeds 133, in that order.
                CarData.sendParam(132, data[offset + 3] & 255);
                CarData.sendParam(133, data[offset + 2] & 255);
                return;
            case 42: {
                byte first = data[offset + 2];
                byte second = data[offset + 3];
                byte third = data[offset + 4];
                byte fourth = data[offset + 5];
                byte fifth = data[offset + 6];
                byte sixth = data[offset + 7];
                byte seventh = data[offset + 8];
                // Tag 3 goes to parameter 100, then bytes 2 to 8 go unsigned to 134 through 140.
                // Frame 43 does the same with tag 4 and parameters 141 through 147.
                CarData.sendParam(100, 3);
                CarData.sendParam(134, first & 255);
                CarData.sendParam(135, second & 255);
                CarData.sendParam(136, third & 255);
                CarData.sendParam(137, fourth & 255);
                CarData.sendParam(138, fifth & 255);
                CarData.sendParam(139, sixth & 255);
                CarData.sendParam(140, seventh & 255);
                return;
            }
            case 43: {
                byte first = data[offset + 2];
                byte second = data[offset + 3];
                byte third = data[offset + 4];
                byte fourth = data[offset + 5];
                byte fifth = data[offset + 6];
                byte sixth = data[offset + 7];
                byte seventh = data[offset + 8];
                CarData.sendParam(100, 4);
                CarData.sendParam(141, first & 255);
                CarData.sendParam(142, second & 255);
                CarData.sendParam(143, third & 255);
                CarData.sendParam(144, fourth & 255);
                CarData.sendParam(145, fifth & 255);
                CarData.sendParam(146, sixth & 255);
                CarData.sendParam(147, seventh & 255);
                return;
            }
            case 114:
                // Steering and the eight radar calls run only while enabled, but the timeout below
                // resets on every type-114 frame.
                if (CanBusState.isEnabled()) {
                    // The steering call takes byte 7 before byte 6. Bytes 8 to 15 each become a
                    // radar distance through toLevel.
                    CarData.sendSteerAngleMagnitude15(data[offset + 7], data[offset + 6], false, 7800);
                    HandlerMain.radarRl(toLevel(data[offset + 8] & 255));
                    HandlerMain.radarRml(toLevel(data[offset + 9] & 255));
                    HandlerMain.radarRmr(toLevel(data[offset + 10] & 255));
                    HandlerMain.radarRr(toLevel(data[offset + 11] & 255));
                    HandlerMain.radarFl(toLevel(data[offset + 12] & 255));
                    HandlerMain.radarFml(toLevel(data[offset + 13] & 255));
                    HandlerMain.radarFmr(toLevel(data[offset + 14] & 255));
                    HandlerMain.radarFr(toLevel(data[offset + 15] & 255));

                }
                // Parameter 99 drops to 0 and any pending statusTask is replaced by a new one due
                // in 5000 ms.
                CarData.sendParam(99, 0);
                handler.removeCallbacks(statusTask);
                handler.postDelayed(statusTask, 5000);
                return;
            case 115: {
                byte first = data[offset + 2];
                byte second = data[offset + 3];
                byte leftTemp = data[offset + 4];
                byte rightTemp = data[offset + 5];
                byte status = data[offset + 6];
                // In the first byte, bits 5-4 go to 12, bit 3 to 13 and bit 2 to 14. In the second
                // byte, bits 7-6 go to 11, bit 5 to 65 and bit 4 to 16.
                CarData.sendParam(12, (first >> 4) & 3);
                CarData.sendParam(13, (first >> 3) & 1);
                CarData.sendParam(14, (first >> 2) & 1);
                CarData.sendParam(11, (second >> 6) & 3);
                CarData.sendParam(65, (second >> 5) & 1);
                CarData.sendParam(16, (second >> 4) & 1);
                // When this boolean system property is true, the two temperature bytes trade
                // places before decoding.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    byte swap = rightTemp;
                    rightTemp = leftTemp;
                    leftTemp = swap;
                }
                // Raw 1 sends -2 and raw 255 sends -3. Any other byte sends its low 7 bits times
                // ten, plus 5 when bit 7 is set, so 0x16 sends 220 and 0x96 sends 225.
                int negative = (leftTemp >> 7) & 1;
                int temp_left = leftTemp & 255;
                if (temp_left != 1) {
                    if (temp_left == 255) {
                        CarData.sendParam(27, -3);
                    } else if (negative == 1) {
                        CarData.sendParam(27, ((leftTemp & Byte.MAX_VALUE) * 10) + 5);
                    } else {
                        CarData.sendParam(27, (leftTemp & Byte.MAX_VALUE) * 10);
                    }
                } else {
                    CarData.sendParam(27, -2);
                }
                // The right side decodes the same way. Here temp_right holds bit 7 of the byte,
                // not the temperature.
                int temp_right = (rightTemp >> 7) & 1;
                if ((rightTemp & 255) != 1) {
                    if ((rightTemp & 255) == 255) {
                        CarData.sendParam(28, -3);
                    } else {
                        if (temp_right == 1) {
                            CarData.sendParam(28, ((rightTemp & Byte.MAX_VALUE) * 10) + 5);
                        } else {
                            CarData.sendParam(28, (rightTemp & Byte.MAX_VALUE) * 10);
                        }
                    }
                } else {
                    CarData.sendParam(28, -2);
                }
                // Bits 6, 5 and 4 of the status byte go to 20, 19 and 18, and bits 2-0 go to 21.
                CarData.sendParam(20, (status >> 6) & 1);
                CarData.sendParam(19, (status >> 5) & 1);
                CarData.sendParam(18, (status >> 4) & 1);
                CarData.sendParam(21, status & 7);
                if(CanBusState.isEnabled()) {
                    // Byte 8 carries an outside temperature only when its bit 7 is set. Both
                    // branches reduce to 600 + 10 × the low 7 bits, so low bits 60 give 1200 and 2
                    // give 620. Only low bits 0 give 600, which is not above 600, so 0 is sent
                    // instead.
                    if (((data[offset + 8] & 255) & 128) == 128) {
                        int tp = data[offset + 8];
                        int temperature;
                        if ((tp & 127) >= 40) {
                            int tmp = (tp & 127) - 40;
                            temperature = (tmp * 10) + 1000;
                        } else {
                            int tmp = 40 - (tp & 127);
                            temperature = 1000 - (tmp * 10);
                        }
                        if (temperature > 600) {
                            HandlerMain.tempOut(temperature);
                        } else {
                            HandlerMain.tempOut(0);
                        }
                    }
                }
                return;
            }
            default:
                return;
        }
    }

    /**
     * Turns an unsigned byte into a level. Division by 25 gives 0 to 10, and 10, reached only by
     * 250 to 255, becomes 15. For example, 130 gives 5 and 255 gives 15.
     */
    public static int toLevel(int var){
        var = var / 25;
        if (var >= 10) {
            var = 15;
        }
        return var;
    }

}
