/*
 * Android service that turns test intents into MCU frames. onStartCommand reads the "from" extra
 * and, for radio, set, bt or media, packs intent extras into a frame written with
 * ToolkitDev.writeMcu. Every frame has a three-value header, a length byte, a command byte,
 * payload and an XOR checksum. sendBtMessage and bt case 3 compute that checksum in a loop, while
 * the other branches fold the constant header and length bytes into one precomputed constant.
 * Clients cannot bind to the service.
 */
package module.canbus;

import dev.ToolkitDev;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import app.ObjApp;

public class HJ_AutoTestService extends Service {
    /**
     * Frame is header, length, type, record, payload, checksum, so "123" gives 10 values with
     * length byte 6; null text sends nothing.
     */
    public final void sendBtMessage(String text, int type, int record) {
        if (text == null) {
            return;
        }
        // getBytes uses the platform default charset, so non-ASCII text takes several payload
        // bytes per character.
        byte[] bytes = text.getBytes();
        int length = bytes.length;
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = bytes[i];
        }
        int[] values = new int[length + 7];
        // The low bytes of -29 and -86 are 227 and 170, the header values that the other writes
        // pass as positive ints.
        values[0] = -29;
        values[1] = 85;
        values[2] = -86;
        values[3] = length + 3;
        values[4] = (byte) type;
        values[5] = (byte) record;
        for (int i = 0; i < length; i++) {
            values[i + 6] = data[i];
        }
        // XOR checksum from index 2 up to the end of the payload
        int checksum = 0;
        for (int i = 2; i < length + 6; i++) {
            checksum ^= values[i];
        }
        values[length + 6] = checksum;
        ToolkitDev.writeMcu(values);
        ObjApp.getMsgView().msgHex("BT ** num = " + text + "  ** ", values, 6, values.length);
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents without a "from" extra send nothing and fall straight to the superclass result.
        if (intent != null && intent.hasExtra("from")) {
            String from = intent.getStringExtra("from");
            if (from == null) {
                ObjApp.getMsgView().log("AutoTest from = null Action = " + intent.getAction());
            } else {
                ObjApp.getMsgView().log("AutoTest from = " + from + " Action = " + intent.getAction());
            }
            if ("radio".equals(from)) {
                Log.d("test", "  0000  str_from == radio");
                int band;
                // radio_band values above 65535 send band 3 and all others band 1; frequency 8750
                // splits into high byte 34 and low byte 46.
                if (intent.getIntExtra("radio_band", 0) > 65535) {
                    band = 3;
                } else {
                    band = 1;
                }
                int freq = intent.getIntExtra("radio_freq", 0);
                int radioType = intent.getIntExtra("radio_type", 0);
                Log.d("test", "  1111 iRadioBand =" + band + "  iRadioFreq = " + freq + " iRadioType = " + radioType);
                int freqHigh = freq >> 8 & 0xff;
                int freqLow = freq & 0xff;
                // 0xec equals 170 ^ 6 ^ 64, so this is the same XOR from the 170 header value
                // through freqLow.
                ToolkitDev.writeMcu(227, 85, 170, 6, 64, radioType, band, freqHigh, freqLow,
                        radioType ^ 0xec ^ band ^ freqHigh ^ freqLow);
            } else if ("set".equals(from)) {
                Log.d("test", "  0000  str_from == set");
                int[] setInfo = intent.getIntArrayExtra("SetInfo");
                if (setInfo != null) {
                    ObjApp.getMsgView().msgHex(" 000 111 set SetInfo:", setInfo, 0, setInfo.length);
                    // The SetInfo array is written unchanged, header and checksum included.
                    ToolkitDev.writeMcu(setInfo);
                }
            } else if ("bt".equals(from)) {
                int data0 = intent.getIntExtra("data0", 0);
                int data1 = intent.getIntExtra("data1", 0);
                String str0 = intent.getStringExtra("str0");
                ObjApp.getMsgView().log("***  bt_recv  b0 = " + data0 + " , b1 = " + data1);
                switch (data0) {
                    case 1:
                    case 2:
                    case 5:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                        {
                            // 0xec equals 170 ^ 4 ^ 66, covering the header value, the length and
                            // the command.
                            int checksum = data0 ^ 0xec ^ data1;
                            ToolkitDev.writeMcu(227, 85, 170, 4, 66, data0, data1, checksum);
                            break;
                        }
                    case 3:
                        {
                            if (str0 == null) {
                                break;
                            }
                            // Length 9 is six payload bytes plus 3; str0 needs at least twelve
                            // characters, or charAt throws, and "A1" yields 161.
                            int[] values = new int[13];
                            values[0] = -29;
                            values[1] = 85;
                            values[2] = -86;
                            values[3] = 9;
                            values[4] = 66;
                            values[5] = 3;
                            // six bytes parsed from twelve hex digits
                            for (int index = 0; index < 6; index++) {
                                int pos = index * 2;
                                values[6 + index] = hexDigitValue(str0.charAt(pos)) * 16 + hexDigitValue(str0.charAt(pos + 1));
                            }
                            int checksum = 0;
                            for (int index = 2; index < 12; index++) {
                                checksum ^= values[index];
                            }
                            values[12] = checksum;
                            ToolkitDev.writeMcu(values);
                            break;
                        }
                    case 4:
                    case 6:
                        // Sends str0 as text with command 66 and data0 as the record byte.
                        sendBtMessage(str0, 66, data0);
                        break;
                    default:
                        break;
                }
            } else if ("media".equals(from)) {
                int data0 = intent.getIntExtra("data0", 0);
                int data1 = intent.getIntExtra("data1", 0);
                int data2 = intent.getIntExtra("data2", 0);
                int data3 = intent.getIntExtra("data3", 0);
                if (data0 == 70 && data1 == 5) {
                    // 0xaf equals 170 ^ 5; data0 is XORed separately because it is a payload value
                    // here.
                    ToolkitDev.writeMcu(227, 85, 170, 5, data0, data1, data2, data3,
                            data0 ^ 0xaf ^ data1 ^ data2 ^ data3);
                }
                if (data0 == 65) {
                    if (data1 == 2) {
                        // 0xac equals 170 ^ 6 for this longer frame with an inserted zero byte,
                        // and 0xae below equals 170 ^ 4.
                        ToolkitDev.writeMcu(227, 85, 170, 6, data0, data1, 0, data2, data3,
                                data0 ^ 0xac ^ data1 ^ 0 ^ data2 ^ data3);
                    } else {
                        ToolkitDev.writeMcu(227, 85, 170, 4, data0, data1, data2,
                                data0 ^ 0xae ^ data1 ^ data2);
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Accepts either letter case; any other non-digit character returns 0, so bad text yields zero
     * nibbles instead of an error.
     */
    public int hexDigitValue(char c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        if (c >= 'A' && c <= 'F') {
            return (c - 'A') + 10;
        }
        if (c < 'a' || c > 'f') {
            return 0;
        }
        return (c - 'a') + 10;
    }

    @Override // android.app.Service
    public IBinder onBind(Intent intent) {
        return null;
    }
}
