/*
 * Handles automated test commands that arrive as byte frames and answers them over the MCU link.
 * onHandle switches on the command byte at start + 1, checks that the argument bytes it needs are
 * present, and reads them. It then launches screens, changes volume, brightness or WiFi, or
 * gathers GPS, radio, version and storage data. Answers go out through BackMsg, BackStrMsg or
 * frames built in place; every frame starts E3 55 AA and ends with an XOR checksum. Static fields
 * hand request values to Runnables posted 500 or 1000 ms later, which reply once the change has
 * had time to take effect. copyFolder and deleteDirectory are not called from onHandle.
 */
package module.canbus;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.os.SystemProperties;
import android.util.Log;

import app.App;
import app.ObjApp;

import com.valdetra.jni.ControlNative;
import com.valdetra.jni.LsecIfly;

import dev.ToolkitDev;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;

import module.bt.CmdRda;
import module.bt.DataBt;
import module.main.DataMain;
import module.main.HandlerMain;
import module.radio.DataRadio;
import module.sound.DataSound;
import module.sound.HandlerSound;

import util.HandlerHelper;
import util.HandlerRemove;
import util.HandlerUI;
import util.JumpPage;
import util.ToolkitPlatform;

public class HJ_AutoTest  {
    /**
     * Value sent back unchanged by command 0x60; nothing in this class writes it after its initial
     * 1.
     */
    public static int iLink = 1;

    /**
     * data[start] is not examined: data[start + 1] is the command and data[start + 2] onward are
     * its arguments. The length argument only reaches logging, because hasBytes measures against
     * the array itself. Bytes are signed, so argument values from 0x80 up arrive in B0..B3 as
     * negative ints.
     */
    public static void onHandle(byte[] data, int start, int length) {
        int Check_sum;
        // B0..B3: payload bytes following the command byte
        int B0;
        int B1;
        int B2 = 0;
        int B3 = 0;

        ObjApp.getMsgView().msgHex(" *** HJ_AutoTest ** ", data, start, length);

        // The leading byte and the command byte must both exist; each case below checks for its
        // own further bytes before reading them.
        if (!hasBytes(data, start, 2)) {
            return;
        }

        // 0x42 starts the BT test, unless the test was started by the previous command
        if (data[start + 1] == 0x42 && btstarttest == 0xFF) {
            CmdRda.btteststart();
            btstarttest = 0;
        } else {
            // Any other command rearms the flag, so a run of consecutive 0x42 frames starts the BT
            // test only once, on the first frame.
            btstarttest = 0xFF;
        }

        switch (data[start + 1]) {

            // Source selection. When B0 is 0 or 1, B1 picks a screen and a chosen screen is
            // echoed. B1 values that only need forwarding, and B0 values 2 to 6, go out as a media
            // URI carrying all four argument bytes.
            case 0x41: {
                if (!hasBytes(data, start, 4)) {
                    break;
                }
                B0 = data[start + 2];
                B1 = data[start + 3];
                // B2 and B3 are optional; a shorter frame leaves them at their initial 0, and the
                // URI then carries 0 for them.
                if (data.length > start + 4) {
                    B2 = data[start + 4];
                }
                if (data.length > start + 5) {
                    B3 = data[start + 5];
                }
                boolean bReturn;
                switch (B0) {
                    case 0:
                    case 1: {
                        bReturn = false;
                        boolean bJump = false;
                        switch (B1) {
                            case 0:
                                // The launch is skipped when that activity is already on top, so
                                // repeating the command does not stack another copy of it.
                                if (!getTopActivityName().equals("com.valdetra.radio.MainActivity")) {
                                    Intent intent2 = new Intent();
                                    intent2.setClassName("com.valdetra.radio",
                                    "com.valdetra.radio.MainActivity");
                                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    App.getInstance().startActivity(intent2);
                                }
                                bJump = true;
                                break;
                            case 1:
                            case 2:
                                if (!getTopActivityName().equals("com.valdetra.carinfo.wc.crown.Wc_420_crown_CarCD")) {
                                    Intent intent = new Intent();
                                    intent.setClassName("com.valdetra.canbus", "com.valdetra.carinfo.wc.crown.Wc_420_crown_CarCD");
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    App.getInstance().startActivity(intent);
                                }
                                bJump = true;
                                break;
                            case 3:
                            case 6:
                            case 8:
                            case 9:
                            case 15:
                                // These B1 values switch nothing locally; they are echoed and also
                                // passed on through the media URI below.
                                bReturn = true;
                                bJump = true;
                                break;
                            case 4:
                                JumpPage.aux();
                                bJump = true;
                                break;
                            case 5:
                                JumpPage.tv();
                                bJump = true;
                                break;
                            case 7:
                                JumpPage.btPageDialByWork();
                                bJump = true;
                                break;
                            case 11:
                                // The first of the two external packages is used when it is
                                // installed, and the second one otherwise. In both cases the
                                // launch is skipped if that package's activity is already on top.
                                if (checkAppInstalled(App.getInstance(), "com.baidu.carlifevehicle")) {
                                    if (!getTopActivityName().equals("com.baidu.carlifevehicle.CarlifeActivity")) {
                                        Intent intent = new Intent();
                                        intent.setClassName("com.baidu.carlifevehicle", "com.baidu.carlifevehicle.CarlifeActivity");
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        App.getInstance().startActivity(intent);
                                    }
                                } else if (!getTopActivityName().equals("net.easyconn.WelcomeActivity")) {
                                    Intent intent = new Intent();
                                    intent.setClassName("net.easyconn", "net.easyconn.WelcomeActivity");
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    App.getInstance().startActivity(intent);
                                }
                                bJump = true;
                                break;
                            case 13:
                                JumpPage.va();
                                bJump = true;
                                break;
                            case 16:
                                JumpPage.navi();
                                bJump = true;
                                break;
                            case 18:
                                ObjApp.getMsgView().msg4( "Main AutoTest 0x41 0x12 APP_ID_TV" );
                                // Asks the main module for app id 6, the id this case logs as the
                                // TV app.
                                DataMain.sCmd.appId(6);
                                bJump = true;
                                break;
                            default:
                                break;
                        }
                        // The echo is command 0x41, sub 1, value B1, so a request with B1 = 4 is
                        // answered E3 55 AA 04 41 01 04 plus the checksum. Unlisted B1 values get
                        // no echo and, with bReturn false, no URI.
                        if (bJump) {
                            BackMsg(0x41, 1, B1);
                        }
                        break;
                    }
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        bReturn = true;
                        break;
                    default:
                        bReturn = false;
                        break;
                }
                if (bReturn) {
                    SendIntent("media://media?data=" + B0 + "," + B1 + "," + B2 + "," + B3);
                }
                break;
            }

            case 0x42: {
                ObjApp.getMsgView().msgHex(" ** BT ** ", data, start, length);
                if (!hasBytes(data, start, 4)) {
                    break;
                }
                B0 = data[start + 2];
                B1 = data[start + 3];
                String text = null;
                // Sub-command 2/2 is handled on its own: it opens media with 1,6,0,0 and echoes 42
                // 02 02 back. 0xEC is the XOR of AA, 04, 42, 02 and 02.
                if (B0 == 2 && B1 == 2) {
                    SendIntent("media://media?data=" + 1 + "," + 6 + "," + 0 + "," + 0);
                    Check_sum = 0xEC;
                    ToolkitDev.writeMcu(0xE3, 0x55, 0xAA, 4, 0x42, 2, 2, Check_sum);
                    break;
                }
                // Sub-commands listed without a body are forwarded with no text. Sub-commands 4, 6
                // and 10 also carry text. Any unlisted sub-command, or a frame too short for its
                // text, sends nothing.
                boolean bReturn = true;
                switch (B0) {
                    case 1:
                    case 2:
                    case 3:
                    case 5:
                    case 7:
                    case 8:
                    case 9:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                        break;
                    case 4:
                        if (!hasBytes(data, start, 6)) {
                            bReturn = false;
                            break;
                        }
                        // Copying starts at offset 2, so the four characters are B0, B1 and the
                        // two bytes after them. Each byte is cast straight to char.
                        text = "";
                        for (int i = 2; i <= 5; i++) {
                            text = text + (char) data[start + i];
                        }
                        break;
                    case 6:
                        if (!hasBytes(data, start, 13)) {
                            bReturn = false;
                            break;
                        }
                        // Same scheme over offsets 2 to 12: eleven characters, again beginning
                        // with B0 and B1.
                        text = "";
                        for (int i = 2; i <= 12; i++) {
                            text = text + (char) data[start + i];
                        }
                        break;
                    case 10:
                        if (!hasBytes(data, start, 12)) {
                            bReturn = false;
                            break;
                        }
                        // Offsets 2 to 11 give ten characters, the first two being B0 and B1.
                        text = "";
                        for (int i = 2; i <= 11; i++) {
                            text = text + (char) data[start + i];
                        }
                        break;
                    default:
                        bReturn = false;
                        break;
                }
                // For sub-commands without text, text stays null and the URI ends in the text
                // "null".
                if (bReturn) {
                    SendIntent("bt://bt?data=" + B0 + "," + B1 + "," + text);
                }
                break;
            }

            // gps
            case 0x43: {
                // Ten bytes must be present before any GPS sub-command runs.
                if (!hasBytes(data, start, 10)) {
                    break;
                }
                B0 = data[start + 2];
                B1 = data[start + 3];
                byte unused4 = data[start + 4];
                byte unused5 = data[start + 5];
                byte unused6 = data[start + 6];
                byte unused7 = data[start + 7];
                byte unused8 = data[start + 8];
                byte unused9 = data[start + 9];
                // Sub 1 answers with a 57-byte position frame and sub 2 with a 31-byte satellite
                // frame. Sub 3 with B1 = 1 opens navigation.
                switch (B0) {
                    case 0x01: {
                        int i;
                        // Frame layout: header and length at indexes 0 to 3, command and sub at 4
                        // and 5, time at 6 to 17, latitude block at 18 to 27, longitude block at
                        // 28 to 38. Fixed fields fill 39 to 44, sGpsJD digits 45 to 49, altitude
                        // 50 to 54, and satellites 55. The checksum is at 56. The length 53 counts
                        // indexes 4 through 56.
                        int[] GpsData = new int[57];
                        GpsData[0] = 0xE3;
                        GpsData[1] = 0x55;
                        GpsData[2] = 0xAA;
                        GpsData[3] = 53;
                        GpsData[4] = 0x43;
                        GpsData[5] = 1;

                        // A positive altitude is the only test for a usable fix here; at zero or
                        // below, bytes 6 to 55 are all sent as zero.
                        if (DataMain.sGpsHB > 0) {
                            // The time string needs at least twelve characters, and its first six
                            // are copied as they stand. A shorter string is replaced by twelve
                            // spaces.
                            if (DataMain.sGpsTime.length() >= 12) {
                                GpsData[6] = DataMain.sGpsTime.charAt(0);
                                GpsData[7] = DataMain.sGpsTime.charAt(1);

                                GpsData[8] = DataMain.sGpsTime.charAt(2);
                                GpsData[9] = DataMain.sGpsTime.charAt(3);

                                GpsData[10] = DataMain.sGpsTime.charAt(4);
                                GpsData[11] = DataMain.sGpsTime.charAt(5);

                                // GPS时间（UTC）加8小时
                                int tmp = (DataMain.sGpsTime.charAt(6) - 48)
                                        * 10 + (DataMain.sGpsTime.charAt(7) - 48);
                                // The hour is read as two ASCII digits at indexes 6 and 7 and
                                // shifted by 8 with wrap-around. For "20": 20 + 8 = 28, 28 % 24 =
                                // 4, sent as '0' '4'. Only the hour wraps; the characters copied
                                // before it are not adjusted.
                                tmp += 8;
                                tmp = tmp % 24;
                                GpsData[12] = tmp / 10 + 48;
                                GpsData[13] = tmp % 10 + 48;

                                GpsData[14] = DataMain.sGpsTime.charAt(8);
                                GpsData[15] = DataMain.sGpsTime.charAt(9);

                                GpsData[16] = DataMain.sGpsTime.charAt(10);
                                GpsData[17] = DataMain.sGpsTime.charAt(11);

                            } else {
                                GpsData[6] = 0x20;
                                GpsData[7] = 0x20;
                                GpsData[8] = 0x20;
                                GpsData[9] = 0x20;
                                GpsData[10] = 0x20;
                                GpsData[11] = 0x20;
                                GpsData[12] = 0x20;
                                GpsData[13] = 0x20;
                                GpsData[14] = 0x20;
                                GpsData[15] = 0x20;
                                GpsData[16] = 0x20;
                                GpsData[17] = 0x20;
                            }

                            // latitude --------------------------------------
                            GpsData[18] = 0x01;

                            // Latitude needs eight characters. Indexes 0, 1, 3, 4, 6 and 7 are
                            // copied, skipping 2 and 5, behind two '0'. A '.' follows the second
                            // copied digit.
                            if (DataMain.sGpsWeidu.length() >= 8) {
                                GpsData[19] = 0x30;
                                GpsData[20] = 0x30;
                                GpsData[21] = DataMain.sGpsWeidu.charAt(0);
                                GpsData[22] = DataMain.sGpsWeidu.charAt(1);
                                GpsData[23] = '.';
                                GpsData[24] = DataMain.sGpsWeidu.charAt(3);
                                GpsData[25] = DataMain.sGpsWeidu.charAt(4);
                                GpsData[26] = DataMain.sGpsWeidu.charAt(6);
                                GpsData[27] = DataMain.sGpsWeidu.charAt(7);
                            } else {
                                GpsData[19] = 0x20;
                                GpsData[20] = 0x20;
                                GpsData[21] = 0x20;
                                GpsData[22] = 0x20;
                                GpsData[23] = 0x20;
                                GpsData[24] = 0x20;
                                GpsData[25] = 0x20;
                                GpsData[26] = 0x20;
                                GpsData[27] = 0x20;
                            }

                            // longitude ----------------------------------------
                            GpsData[28] = 'N';

                            // Longitude needs nine characters. Indexes 0 to 2 come before the '.',
                            // then 4, 5, 7 and 8 follow; 3 and 6 are skipped, and two '0' go in
                            // front.
                            if (DataMain.sGpsJingdu.length() >= 9) {
                                GpsData[29] = 0x30;
                                GpsData[30] = 0x30;
                                GpsData[31] = DataMain.sGpsJingdu.charAt(0);
                                GpsData[32] = DataMain.sGpsJingdu.charAt(1);
                                GpsData[33] = DataMain.sGpsJingdu.charAt(2);
                                GpsData[34] = '.';
                                GpsData[35] = DataMain.sGpsJingdu.charAt(4);
                                GpsData[36] = DataMain.sGpsJingdu.charAt(5);
                                GpsData[37] = DataMain.sGpsJingdu.charAt(7);
                                GpsData[38] = DataMain.sGpsJingdu.charAt(8);
                            } else {
                                GpsData[29] = 0x20;
                                GpsData[30] = 0x20;
                                GpsData[31] = 0x20;
                                GpsData[32] = 0x20;
                                GpsData[33] = 0x20;
                                GpsData[34] = 0x20;
                                GpsData[35] = 0x20;
                                GpsData[36] = 0x20;
                                GpsData[37] = 0x20;
                                GpsData[38] = 0x20;
                            }

                            GpsData[39] = 'E';

                            // Bytes 40 to 44 are always "00.00", whatever the fix.
                            GpsData[40] = 0x30;
                            GpsData[41] = 0x30;
                            GpsData[42] = '.';
                            GpsData[43] = 0x30;
                            GpsData[44] = 0x30;

                            if (DataMain.sGpsJD > 0) {
                                // Takes the last four decimal digits, so 1234 sends '1', '2', '.', '3',
                                // '4'. Larger values drop their leading digits.
                                GpsData[45] = DataMain.sGpsJD % 10000 / 1000 + 0x30; // 千位
                                GpsData[46] = DataMain.sGpsJD % 1000 / 100 + 0x30; // 百位
                                GpsData[47] = '.';
                                GpsData[48] = DataMain.sGpsJD % 100 / 10 + 0x30; // 十位
                                GpsData[49] = DataMain.sGpsJD % 10 + 0x30; // 个位
                            } else {
                                GpsData[45] = 0x30;
                                GpsData[46] = 0x30;
                                GpsData[47] = '.';
                                GpsData[48] = 0x30;
                                GpsData[49] = 0x30;
                            }

                            // 海拔高度（M） -----------------------------------------------
                            if (DataMain.sGpsHB > 0) {
                                // Sends five digits of the altitude, so 1234 sends '0', '1', '2', '3', '4'.
                                // Byte 50 holds everything from 10000 up.
                                GpsData[50] = DataMain.sGpsHB / 10000 + 0x30;
                                GpsData[51] = (DataMain.sGpsHB % 10000 / 1000) + 0x30; // 千位
                                GpsData[52] = DataMain.sGpsHB % 1000 / 100 + 0x30; // 百位
                                GpsData[53] = DataMain.sGpsHB % 100 / 10 + 0x30; // 十位
                                GpsData[54] = DataMain.sGpsHB % 10 + 0x30; // 个位
                            } else {
                                GpsData[50] = 0x30;
                                GpsData[51] = 0x30;
                                GpsData[52] = 0x30;
                                GpsData[53] = 0x30;
                                GpsData[54] = 0x30;
                            }

                            // 当前搜索到GPS星数---------------------------------------
                            GpsData[55] = DataMain.sGpsStarNo;
                        } else {
                            // Without a fix every payload byte from the time through the satellite
                            // count is zero, and only the header, command bytes and checksum
                            // remain set.
                            for (i = 6; i < 56; i++) {
                                GpsData[i] = 0x00;
                            }
                        }

                        // The XOR runs from index 2 (the AA byte) through 55, the same rule
                        // BackMsg applies to its frames.
                        Check_sum = 0;
                        for (i = 2; i < 56; i++) {
                            Check_sum ^= GpsData[i];
                        }
                        GpsData[56] = Check_sum;

                        if(GpsData != null)
                            ToolkitDev.writeMcu(GpsData);
                        break;
                    }

                    case 0x02: {
                        int i;
                        // Satellite frame: twelve slot pairs at bytes 6 to 29 and the checksum at
                        // 30. The length 27 counts bytes 4 to 30.
                        int[] gsv = new int[31];
                        gsv[0] = 0xE3;
                        gsv[1] = 0x55;
                        gsv[2] = 0xAA;
                        gsv[3] = 27;
                        gsv[4] = 0x43;
                        gsv[5] = 2;
                        int[] i_gsv = new int[24];
                        int gsv_step = 0;
                        // Scans the first 20 pairs of mGPS_GSV (indexes 0 to 39) and keeps, in
                        // order, up to twelve pairs whose two values are both positive. Qualifying
                        // pairs found after twelve are kept are dropped.
                        for (i = 0; i < 20; i++) {
                            if (gsv_step < 12)
                            {
                                if (DataMain.mGPS_GSV[i*2] >0 && DataMain.mGPS_GSV[i*2+1] >0) {
                                    i_gsv[gsv_step * 2] = DataMain.mGPS_GSV[i*2];
                                    i_gsv[gsv_step * 2 + 1] = DataMain.mGPS_GSV[i*2+1];
                                    gsv_step ++;
                                }
                            }
                        }

                        // Each slot sends its number i + 1 and the second value of its kept pair;
                        // the first value is not sent. Slots past the kept pairs still carry their
                        // number, with value 0. Example: if only (5,30) and (9,41) qualify, bytes
                        // 6 to 11 are 1,30,2,41,3,0.
                        for (i = 0; i < 12; i++) {
                            if (DataMain.sGpsHB>0) {
                                gsv[6 + i*2] = i+1;
                                gsv[7 + i*2] = i_gsv[1 + i*2];
                            } else {
                                gsv[6 + i*2] = 0;
                                gsv[7 + i*2] = 0;
                            }
                        }

                        Check_sum = 0;
                        for (i = 2; i < 30; i++) {
                            Check_sum ^= gsv[i];
                        }
                        gsv[30] = Check_sum;
                        ObjApp.getMsgView().msgHex(" Gps Star  sGpsStarNo = " + DataMain.sGpsStarNo + ":",gsv, 0,gsv.length);

                        if(gsv != null)
                        ToolkitDev.writeMcu(gsv);

                        break;
                    }

                    case 0x03:
                        // Only B1 = 1 acts: it opens navigation and replies 43 03 01. Any other
                        // value gets no reply.
                        if (B1 != 0) {
                            if (B1 == 1) {
                                JumpPage.navi();
                                BackMsg(0x43, 0x03, 1);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            }

            case 0x44: {
                if (!hasBytes(data, start, 8)) {
                    break;
                }
                B0 = data[start + 2];
                B1 = data[start + 3];
                B2 = data[start + 4];
                byte unused5 = data[start + 5];
                byte unused6 = data[start + 6];
                byte unused7 = data[start + 7];
                switch (B0) {
                    case 0x01:
                    case 0x02: {
                        int iBand = B0 + 2;

                        // B2 is rewritten before the echo. For B0 = 1, 14 becomes 10 and 29
                        // becomes 20; for B0 = 2, 20 becomes 8 and 40 becomes 16. Other values are
                        // echoed unchanged, and nothing else is done with the request.
                        if (B0 == 1) {
                            if (B2 == 14) {
                                B2 = 10;
                            } else if (B2 == 29) {
                                B2 = 20;
                            }
                        } else if (B0 == 2) {
                            if (B2 == 20) {
                                B2 = 8;
                            } else if (B2 == 40) {
                                B2 = 16;
                            }
                        }
                        // 0xEB is the XOR of AA, 05 and 44, so the full checksum covers every byte
                        // after 55.
                        Check_sum = 0xeb ^ B0 ^ B1 ^ B2;
                        ToolkitDev.writeMcu(0xE3, 0x55, 0xaa, 5, 0x44, B0, B1, B2,
                                Check_sum);
                        break;
                    }

                    case 0x03:
                        // B1 = 1 sends volume command -3 and B1 = 0 sends -4. The reply reports
                        // DataSound.sMuteSrc as read right away. Any other B1 is answered 255 and
                        // no command is sent.
                        if (B1 == 1) {
                            HandlerSound.volSrcCmd(-3);
                        } else if (B1 == 0) {
                            HandlerSound.volSrcCmd(-4);
                        }
                        if (B1 == 1 || B1 == 0) {
                            Log.d("auto", "  00 *** autotest Mute postDelayed 1000 B1  " + DataSound.sMuteSrc);
                            BackMsg(0x44, 3, DataSound.sMuteSrc);
                        } else
                            BackMsg(0x44, 3, 255);
                        break;

                    case 0x04:
                        // The upper bound is 36. B1 is a signed byte, so argument bytes 0x80 and
                        // above arrive negative and also pass this test.
                        if (B1 <= 36) {
                            // Kept in a static so the delayed check below can compare against it.
                            // A second volume request within the same second replaces the target
                            // that the pending check uses.
                            data_vol = B1;
                            // If the volume command throws, the reply is skipped as well, because
                            // BackMsg comes after it inside the try.
                            try {
                                HandlerSound.volSrcCmd(B1);
                                BackMsg(0x44, 4, B1);
                            } catch (Exception e) {

                            }
                            // re-apply the volume if it did not take effect
                            HandlerUI.getInstance().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Runs on the UI handler after 1000 ms and resends the volume
                                    // only if DataSound.sVolSrc still differs from the requested
                                    // value.
                                    if (data_vol != DataSound.sVolSrc) {
                                        HandlerSound.volSrcCmd(data_vol);
                                    }

                                }
                            }, 1000);
                        } else
                            BackMsg(0x44, 4, 255);

                        break;
                    case 0x06:
                        // Fixed answer. 0xEE is the XOR of AA, 08, 44, 06 and the five data bytes.
                        Check_sum = 0xee;
                        ToolkitDev.writeMcu(0xE3, 0x55, 0xaa, 0x08, 0x44, 0x06, 0x0E, 0x0E, 0x0E, 0x14, 0x14, Check_sum);
                        break;
                    default:
                        break;
                }

            break;
            }

            case 0x45: {

                if (!hasBytes(data, start, 4)) {
                    break;
                }
                B0 = data[start + 2];
                B1 = data[start + 3];

                switch (B0) {
                case 0x01:

                    // B1 = 1 sends mcuOnCmd(1) and B1 = 2 sends mcuOnCmd(0). Other values change
                    // nothing but are still answered.
                    switch (B1) {
                    case 0X01:
                        HandlerMain.mcuOnCmd(1);
                        break;
                    case 0X02:
                        HandlerMain.mcuOnCmd(0);
                        break;
                    default:
                            break;
                    }
                    // Replies after 500 ms with DataMain.sMcuOn, giving the command time to update
                    // it. 0xEA is the XOR of AA, 04, 45 and 01.
                    HandlerUI.getInstance().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            int Check_sum;
                                Check_sum = 0xea ^ DataMain.sMcuOn;
                                ToolkitDev.writeMcu(0xE3, 0x55, 0xaa, 04,
                                        0x45, 1, DataMain.sMcuOn, Check_sum);

                        }}, 500);

                    break;

                case 0x02:

                    // B1 values 1, 2 and 3 map to sound commands -5, -1 and -2. B1 is echoed
                    // whatever its value.
                    switch (B1) {
                    case 0X01:
                        HandlerSound.volSrcCmd(-5);
                        break;
                    case 0X02:
                        HandlerSound.volSrcCmd(-1);
                        break;
                    case 0X03:
                        HandlerSound.volSrcCmd(-2);
                        break;

                    default:
                            break;
                    }
                    BackMsg(0x45, 0X02, B1);
                    break;

                case 0x03:
                    // B1 = 0 turns WiFi on and any other value turns it off, each only when it is
                    // not already in that state. The reply is always 1 and does not wait for the
                    // change.
                    if(B1==0x00)
                    {
                        if(!ObjApp.getWifiManager().isWifiEnabled())
                        {
                            ObjApp.getWifiManager().setWifiEnabled(true);
                        }
                    }else{
                        if(ObjApp.getWifiManager().isWifiEnabled())
                        {
                            ObjApp.getWifiManager().setWifiEnabled(false);
                        }
                    }
                    BackMsg(0x45, 0X03, 1);
                    break;

                case 0x04:
                    // Other B1 values get no reply.
                    if(B1 == 0x00){
                        getWifiInfo();
                    }
                break;

                case 0x06: {
                    // Twenty-one bytes are needed because the password field ends at offset 20.
                    if (!hasBytes(data, start, 21)) {
                        break;
                    }
                    // Fields have fixed widths: the SSID is 9 bytes from byte 4 and the password 8
                    // bytes from byte 13. B1 is not used. Padding bytes are trimmed from both
                    // strings, so a password made only of padding reaches connectWifi empty.
                    byte[] dataSSID = new byte[9];
                    byte[] dataPassword = new byte[8];
                    System.arraycopy(data, start+4, dataSSID, 0,9);
                    System.arraycopy(data, start+13,dataPassword,0,8);
                    try {
                        // trim() drops leading and trailing characters at or below space, so zero
                        // bytes and spaces both count as padding.
                        String SSID = new String(dataSSID, "ascii").trim();
                        String Password = new String(dataPassword,"ascii").trim();
                        connectWifi(SSID,Password);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // Replies 1 once the connect request has been issued, even when decoding
                    // failed. It does not report whether the network was joined.
                    BackMsg(0x45, 0X06, 1);
                    break;
                }
                case 0x07:
                    // A network id of -1 means there is no current network. The reply is 1 when
                    // associated with some network and 0 otherwise.
                    if(ObjApp.getWifiManager().getConnectionInfo() != null
                            && ObjApp.getWifiManager().getConnectionInfo().getNetworkId() != -1)
                    {
                        BackMsg(0x45, 0X07, 1);
                    } else{
                        BackMsg(0x45, 0X07, 0);
                    }
                    break;
                default:
                    break;
                }

            break;
            }

            case 0x46: {
                if (!hasBytes(data, start, 8)) {
                    break;
                }
                B0 = data[start + 2];
                B1 = data[start + 3];
                byte unused4 = data[start + 4];
                byte unused5 = data[start + 5];
                byte unused6 = data[start + 6];
                byte unused7 = data[start + 7];

                switch(B0)
                {

                case 0x01:
                {
                    // Every version answer goes out with sub-command 1 whatever B1 was, so replies
                    // differ only in their text.
                    switch (B1)
                    {
                    case 0x01:
                        BackStrMsg(0x46, 01, DataMain.sMcuVer);
                        break;
                    case 0x02:
                        {
                            // Empty when the property is unset, in which case BackStrMsg sends a
                            // frame with no text.
                            String sHardWareZhong = SystemProperties.get("persist.fyt.hardwareversion");
                            BackStrMsg(0x46, 01, sHardWareZhong);
                        }
                        break;
                    case 0x03:
                        {
                            String sAndriodVer = "android8.1.0";
                            BackStrMsg(0x46, 01, sAndriodVer);
                        }
                        break;
                    case 0x05:
                        BackStrMsg(0x46, 01, DataBt.sBtVer);
                        break;
                    case 0x06:
                        {
                            // Combines a fixed label with the build time from getUTime, which is
                            // empty if the native call fails.
                            String sAppVer = "APP 1024x768 " + getUTime();
                            BackStrMsg(0x46, 01, sAppVer);
                        }
                        break;

                    case 0x08:
                        {
                            String sSoftWareVer = SystemProperties.get("persist.fyt.softwareversion");
                            BackStrMsg(0x46, 01, sSoftWareVer);
                        }
                        break;

                    default:
                        break;
                    }

                    break;
                }

                case 0x02:
                {
                    BackMsg(0x46, 02, DataSound.sVolSrc);
                    break;
                }

                case 0x03: {
                    // Maps DataMain.sMcuState to a reply code. States not listed answer -1, passed
                    // as is to BackMsg.
                    if (B1 == 0) {
                        int iStatus = -1;
                        switch (DataMain.sMcuState) {
                            case 16:
                                iStatus = 0x02;
                                break;
                            case 18:
                                iStatus = 0x00;
                                break;
                            case 21:
                                iStatus = 0x04;
                                break;
                            case 23:
                                iStatus = 0x07;
                                break;
                            case 25:
                                iStatus = 0x06;
                                break;
                            case 26:
                                iStatus = 0x09;
                                break;
                            case 40:
                                iStatus = 0x0f;
                                break;
                            default:
                                break;
                        }

                        BackMsg(0x46, 03, iStatus);
                    }

                    break;
                }

                case 0x04:
                {
                    if (0 == B1) {
                        // Bands above 0x10000 are renumbered from 3, so 0x10001 becomes 4. The
                        // frequency is sent low byte first, then shifted right by 8. 0xEE is the
                        // XOR of AA, 06, 46 and 04.
                        int iBand = DataRadio.sBand;
                        if (iBand > 0x10000) {
                            iBand = iBand - 0x10000 + 3;
                        }
                        int v1 = DataRadio.sFreq;
                        Check_sum = 0xee ^ iBand ^ (v1 & 0XFF) ^ (v1 >> 0X08);
                        ToolkitDev.writeMcu(0xE3, 0x55, 0xaa, 0x06, 0x46, 0x04, iBand, (v1 & 0XFF), (v1 >> 0X08), Check_sum);
                    }
                    break;
                }

                case 0x05:
                    // Forwards without reading B1.
                    SendIntent("media://media?data=70,5");
                    break;

                case 0x09:
                    if (B1 == 1) {
                        // The TV signal is read only while sHostBackcar is 1; otherwise 0 is sent
                        // in its place. 0xE0 is the XOR of AA, 05, 46 and 09.
                        int i_signal = 0;
                        if (DataMain.sHostBackcar == 1) {
                            i_signal = ToolkitPlatform.tvSignal();
                        }
                        Check_sum = 0xe0 ^ DataMain.sHostBackcar ^ i_signal;
                        ToolkitDev.writeMcu(0xE3, 0x55, 0xaa, 0x05, 0x46, 0x09, DataMain.sHostBackcar, i_signal, Check_sum);
                    }
                    break;

                default:
                    break;
                }

            break;
            }

            case 0x48: {
                if (!hasBytes(data, start, 5)) {
                    break;
                }
                B0 = data[start + 2];
                B1 = data[start + 3];
                B2 = data[start + 4];
                // Sub 1 writes B1 and B2 as two separate MCU frames. Sub 2 checks the reverse
                // state after 500 ms. Subs 3 to 5 forward B1 only when it is within their range.
                switch (B0) {
                    case 0x01:
                        ToolkitDev.writeMcu(0xE3, 0x50, B1);
                        ToolkitDev.writeMcu(0xE3, 0x51, B2);
                        break;
                    case 0x02:
                        // Kept in a static so the delayed check can read it; a newer request
                        // before the check runs replaces the expected value. The reply is 0 on a
                        // match and 0xFF otherwise.
                        iBackCar = B1;
                        HandlerHelper.postDelayed(HandlerRemove.getInstance(), new Runnable() {
                            @Override
                            public void run() {
                               int data = 0xff;
                               if(iBackCar == DataMain.sHostBackcar) data = 0;
                               BackMsg(0x48,0x02,data);
                            }
                        }, 500);
                        break;
                    case 0x03:
                        // The >= 0 test also rejects argument bytes 0x80 and up, which arrive
                        // negative.
                        if(B1 >= 0&& B1 <= 4)
                        {
                            ToolkitDev.writeMcu(0xE3, 0x40, 10, B1);
                        }
                        break;
                    case 0x04:
                    case 0x05:
                        if(B1 >= 0&& B1 <= 7)
                        {
                            ToolkitDev.writeMcu(0xE3, 0x40, 6, B1);
                        }
                        break;
                    default:
                        break;
                }
                break;
            }

            case 0x50:
                if (!hasBytes(data, start, 3)) {
                    break;
                }
                // Replies first, then sends the MCU frame. It restores the default brightness for
                // the current lamp state (the day level when sLamplet is 0) and issues BT proxy
                // command 13 with argument 0.
                if (0 == data[start + 2]) {

                    BackMsg(0x50, 0, 0);
                    ToolkitDev.writeMcu(1, 0xAA, 0x90);
                    if (DataMain.sLamplet == 0) {
                        HandlerMain.brightLevelCmd(DataMain.sBrightLevelDayDef);
                    } else {
                        HandlerMain.brightLevelCmd(DataMain.sBrightLevelNightDef);
                    }
                    DataBt.PROXY.cmd(13, new int[]{0}, null, null);
                }
                break;

            case 0x51:
                if (!hasBytes(data, start, 3)) {
                    break;
                }
                if (0 == data[start + 2]) {
                	JumpPage.va();
                	BackMsg(0x51, 0, 0);
                }
                break;

            case 0x52:

                if (!hasBytes(data, start, 4)) {
                    break;
                }
                iLamplet = data[start + 3];
                // reply with the lamp state after 500 ms
                HandlerHelper.postDelayed(HandlerRemove.getInstance(), new Runnable() {

                    @Override
                    public void run() {
                        // Reads DataMain.sLamplet when the runnable runs, so the reply reflects
                        // the state 500 ms after the request.
                        BackMsg(0x52, 0, DataMain.sLamplet);
                    }
                }, 500);
                break;

            case 0x53: {
                if (!hasBytes(data, start, 4)) {
                    break;
                }
                byte unused2 = data[start + 2];
                // Masking with 0xFF compares the unsigned byte. Only 0 triggers a launch, and
                // nothing is replied either way.
                if (0 == (data[start + 3] & 0xFF)) {
                    if (checkAppInstalled(App.getInstance(), "com.baidu.carlifevehicle")) {

                        if (!getTopActivityName().equals("com.baidu.carlifevehicle.CarlifeActivity")) {
                            Intent intent = new Intent();
                            intent.setClassName("com.baidu.carlifevehicle", "com.baidu.carlifevehicle.CarlifeActivity");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            App.getInstance().startActivity(intent);
                        }
                    } else {
                        if (!getTopActivityName().equals("net.easyconn.WelcomeActivity")) {
                            Intent intent = new Intent();
                            intent.setClassName("net.easyconn", "net.easyconn.WelcomeActivity");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            App.getInstance().startActivity(intent);
                        }
                    }
                }

                break;
            }

            case 0x54: {
                if (!hasBytes(data, start, 4)) {
                    break;
                }
                byte unused2 = data[start + 2];
                // Shared with the delayed runnable; a second 0x54 within the same second replaces
                // the id that all three checks use.
                iSoundId = data[start + 3];

                // reply after 1000 ms whether the requested app is on top
                HandlerHelper.postDelayed(HandlerRemove.getInstance(), new Runnable() {
                    @Override
                    public void run() {
                        // 1 means failure. Only id 0 with the navigation package on top, id 1 with
                        // the radio package, or id 2 with the video package gives 0. Any other id
                        // always answers 1.
                        int iSuccess = 1;
                        if (iSoundId == 0 && JumpPage.isAppTop(DataMain.sNaviPackage)) iSuccess = 0;
                        if (iSoundId == 1 && JumpPage.isAppTop( "com.valdetra.radio")) iSuccess = 0;
                        if (iSoundId == 2 && JumpPage.isAppTop("com.valdetra.video")) iSuccess = 0;

                        BackMsg(0x54, 0, iSuccess);
                    }
                }, 1000);
                break;
            }

            case 0x57:
                if (!hasBytes(data, start, 4)) {
                    break;
                }
                B0 = data[start+2];
                B1 = data[start + 3];
                // Only B0 = 0 acts. B1 = 0 restores the default brightness for the lamp state, and
                // 1, 2 and 3 set 30, 60 and 100. No reply is sent.
                if (B0 == 0)
                {
                    switch (B1)
                    {
                    case 0:
                            if (0 == DataMain.sLamplet)
                                HandlerMain.brightLevelCmd(DataMain.sBrightLevelDayDef);
                            else
                                HandlerMain.brightLevelCmd(DataMain.sBrightLevelNightDef);
                        break;
                    case 1:
                            HandlerMain.brightLevelCmd(30);
                        break;
                    case 2:
                            HandlerMain.brightLevelCmd(60);
                        break;
                    case 3:
                            HandlerMain.brightLevelCmd(100);
                        break;
                    default:
                        break;
                    }
                }
                break;

            // 麦克风
            case 0x59:
                   if (!hasBytes(data, start, 4)) {
                       break;
                   }
                   B0 = data[start+2];
                   B1 = data[start+3];

            // A B1 of 1 or 2 becomes mic test argument 3 or 4, and the test's result is sent back
            // as the value byte.
            if(B0 == 0 && ( 1 == B1 || 2 == B1))
                   BackMsg(0x59,0,LsecIfly.testMicFunc(B1+2));

            break;

            case 0x60:

                // Needs no argument bytes, so no length check comes before it.
                BackMsg(0x60, 00 ,  iLink);
             break;

            case 0x61: {
                if (!hasBytes(data, start, 4)) {
                    break;
                }
                B0 = data[start + 2];
                byte unused3 = data[start + 3];
                // Only B0 = 0 acts. It counts the files under a fixed directory and totals their
                // bytes.
                if(0==B0){
                    int iSize;
                    File files = new File("/mnt/sdcard/amapauto9");
                    if (files != null) {
                    int iLeng = (int)getFilelength(files);
                    // Size in tenths of a GiB: bytes times 10, shifted right by 30. For 2.5 GiB,
                    // 2684354560 times 10 is 26843545600, and shifting by 30 gives 25. The long
                    // product keeps the multiplication from overflowing before the shift.
                    iSize = (int) (getFileSizes(files) * 10L >> 30);
                    // The file count is split into high and low bytes. 0xCD is the XOR of AA, 06,
                    // 61 and 00.
                    Check_sum = (iLeng>>8)^0xCD^(iLeng&0XFF)^iSize;
                    ToolkitDev.writeMcu(0xE3,0x55, 0xAA,6,0x61, 00, iLeng>>8,iLeng&0XFF, iSize, Check_sum);
                    Log.d("xx5","xxxxx5555 " + (iLeng>>16) +"  "+ (iLeng&0xFF) + "  "                  );
                  }
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * True when data holds at least count bytes from start. The check uses the array's own length,
     * so the length passed to onHandle does not limit it.
     */
    private static boolean hasBytes(byte[] data, int start, int count) {
        return data != null && start >= 0 && data.length - start >= count;
    }

    /**
     * Builds the frame E3 55 AA 04 cmd sub value checksum. 0xAE is AA XOR 04 precomputed, so the
     * checksum is the XOR of every byte after 55. Example: cmd 0x41, sub 1, value 4 gives 0xAE ^
     * 0x41 ^ 0x01 ^ 0x04 = 0xEA.
     */
    public static void BackMsg(int cmd,int sub,int value) {
        int Check_sum = 0xae ^ cmd ^ sub ^ value;
        ToolkitDev.writeMcu(0xE3, 0x55, 0xaa, 04, cmd, sub, value, Check_sum);

    }

    /**
     * Sends a string as one frame: header, then length len + 3 (counting cmd, sub, the characters
     * and the checksum), then each char as one value. The checksum is the XOR of AA, the length,
     * cmd, sub and every char. Example: "AB" with cmd 0x46 and sub 1 has length 5 and a 9-entry
     * array.
     */
    public static void BackStrMsg(int cmd,int sub,String strVer) {
        Log.d("ver", " ** 00 **  BackStrMsg  " + cmd+" "+sub+ " " + strVer);
        char[] chars = strVer.toCharArray();
        int len = strVer.length();
        int[] arrs = new int[len +7];
        arrs[0] = (byte) 0xE3;
        arrs[1] = 0x55;
        arrs[2] = (byte) 0xAA;
        arrs[3] = len+3;
        arrs[4] = cmd;
        arrs[5] = sub;

        int Check_sum = 0xAA ^arrs[3] ^ cmd^sub;

        for (int j = 0; j < len; j++) {
            arrs[j + 6] = chars[j];
            Check_sum ^= arrs[j + 6];
        }
        arrs[len + 6] = Check_sum;

        ToolkitDev.writeMcu(arrs);

        Log.d("ver", " ** 11 **  BackStrMsg cmds " + arrs.length);
    }


    /**
     * Target volume of the last 0x44/4 request, read by its delayed recheck.
     */
    public static int data_vol = 00 ;
    /**
     * 0xFF means the next 0x42 command starts the BT test; 0 means the previous command was 0x42
     * and the test has already been started.
     */
    public static int btstarttest = 0xFF ;
    public static boolean car_speed = true ;
    /**
     * Reverse state expected by the last 0x48/2 request, compared by its delayed reply.
     */
    public static int iBackCar = 0;

    /**
     * App id from the last 0x54 request, read by its delayed reply.
     */
    public static int iSoundId = 00;
    /**
     * Last value received at offset 3 of command 0x52.
     */
    public static int iLamplet =00;

    /**
     * 获取前台Activity类名
     *
     * @return 类名
     */
    public static String getTopActivityName() {
        // Asks for the two most recent tasks but uses only the first. Returns null when the list
        // is empty or reading the top activity throws.
        List<ActivityManager.RunningTaskInfo> appTask = ObjApp.getActivityManager().getRunningTasks(2);
        if (appTask != null && appTask.size() > 0) {
            try {
                return appTask.get(0).topActivity.getClassName();
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
        return null;
    }


    /**
     * Copies srcDirName into destDirName, creating the destination first. A single readable file
     * is copied into it under its own name. A directory is walked entry by entry, with
     * subdirectories handled by recursion. Returns false when the destination cannot be created,
     * an entry fails a check, or any exception occurs.
     */
    public static boolean copyFolder(String srcDirName, String destDirName) {
        try {
            File fd = new File(destDirName);
            if (fd.exists() || fd.mkdirs()) {
                Log.d("file", " *000* copyFolder oldPath = " + srcDirName+" newPath = "+destDirName);
                File srcDir = new File(srcDirName);
                // A plain readable file short-circuits the walk and returns true right after its
                // copy.
                if(!srcDir.isDirectory() && srcDir.exists() && srcDir.isFile() && srcDir.canRead()){
                    File newFile = srcDir;
                    FileInputStream fis = new FileInputStream(newFile);
                    FileOutputStream fos = new FileOutputStream(destDirName+"/"+ newFile.getName());
                    Log.d("file", " *111* copyFolder  new File = " + destDirName+"/"+ newFile.getName());
                    byte[] buf = new byte[1024];
                    // Copies in 1 KB chunks until read returns -1.
                    while(true){
                        int read = fis.read(buf);
                        if(read == -1){
                            break;
                        }else{
                            fos.write(buf,0,read);
                        }
                    }
                    fis.close();
                    fos.flush();
                    fos.close();
                    return true;
                }

                // list() returns null for a source that is neither a readable file nor a
                // directory. The loop then throws, and the catch turns that into false.
                String[] fileList = srcDir.list();
                File temp = null;
                for (String fileName : fileList) {
                    // Avoids doubling the separator when the source path already ends with one.
                    if (srcDirName.endsWith(File.separator)) {
                        temp = new File(srcDirName + fileName);
                    } else {
                        temp = new File(srcDirName + File.separator + fileName);
                    }
                    if (temp.isDirectory()) {
                        copyFolder(srcDirName + "/" + fileName, destDirName +"/" + fileName);
                    } else if (!temp.exists()) {
                        Log.e("--Method--", "copyFolder:  oldFile not exist.");
                        return false;
                    } else if (!temp.isFile()) {
                        Log.e("--Method--", "copyFolder:  oldFile not file.");
                        return false;
                    } else if (!temp.canRead()) {
                        Log.e("--Method--", "copyFolder:  oldFile cannot read.");
                        return false;
                    } else {
                        // Sets the shared success flag before each file copy, so it becomes true
                        // as soon as any file is about to be copied.
                        CAR_F007_YUNDU.CopyFile_Success = true;
                        FileInputStream fis = new FileInputStream(temp);
                        FileOutputStream fos = new FileOutputStream(destDirName +"/" + temp.getName());
                        Log.d("file", " *222* copyFolder  new File = " + destDirName+"/"+ temp.getName());
                        byte[] buf = new byte[1024];
                        while (true) {
                            int red = fis.read(buf);
                            if (red == -1) {
                                break;
                            } else {
                                fos.write(buf, 0, red);
                            }
                        }
                        fis.close();
                        fos.flush();
                        fos.close();
                    }
                }
            } else {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Linear scan of every installed package. A null or empty name, or an empty package list,
     * answers false.
     */
    public static boolean checkAppInstalled(Context context,String pkgName){
        if (pkgName==null ||pkgName.isEmpty()) { return false; }
        PackageManager pm=context.getPackageManager();
        List<PackageInfo> info=pm.getInstalledPackages(0);
        if(info==null||info.isEmpty()) return false;
        for(int i=0;i<info.size();i++){
            if(pkgName.equals(info.get(i).packageName)){
                return true;
            }
        }
        return false;
    }

    /**
     * 删除目录或文件。如果是目录的话，递归删除其下子目录或文件
     *
     * @param dir 文件夹
     */
    public static void deleteDirectory(File dir) {
        // Files are deleted directly and directories depth first, so each directory has been
        // emptied before delete is called on it. A path that is neither a file nor a directory,
        // such as a missing one, is left alone.
        if (dir.isFile()) {
            dir.delete();
        } else if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files == null || files.length == 0) {
                dir.delete();
            } else {
                for (int i = 0; i < files.length; i++) {
                    deleteDirectory(files[i]);
                }
                dir.delete();
            }
        }
    }

    /**
     * 取得文件或文件夹下的文件个数
     *
     * @param f 文件/文件夹
     * @return 文件个数
     */
    static long getFilelength(File f) {
        // Counts regular files only. A single file gives 1, a directory gives the number of files
        // in its whole subtree with directories themselves adding nothing, and a missing path
        // gives 0.
        long size = 0;
        if ( !f.exists()) {
            return 0;
        } else if (!f.isDirectory() && f.exists() && f.isFile()) {
            return 1;
        } else {
            File flist[] = f.listFiles();
            for (int i = 0; i < flist.length; i++) {
                if (flist[i].isDirectory()) {
                    size = size + getFilelength(flist[i]);
                } else {
                    size++;
                }
            }
            return size;
        }
    }

    /**
     * 取得文件或文件夹的总大小
     *
     * @param f 文件/文件夹
     * @return 文件大小
     */
    static long getFileSizes(File f) {
        // Sums byte sizes over a file or a whole subtree. Null, or a directory that cannot be
        // listed, adds 0.
        long size = 0;
        if (f == null) {
            return 0;
        } else if (!f.isDirectory() && f.exists() && f.isFile()) {
            // 如果是文件
            size = getFileSize(f);
        } else {
            File flist[] = f.listFiles();
            if (flist == null) {
                return size;
            }
            for (int i = 0; i < flist.length; i++) {

                if (flist[i].isDirectory()) {
                    size = size + getFileSizes(flist[i]);
                } else {
                    size = size + getFileSize(flist[i]);
                }
            }
            return size;
        }
        return size;
    }

    /**
     * 取得当个文件的大小
     *
     * @param file 文件
     * @return 当个文件大小
     */
    private static long getFileSize(File file) {
        // The size comes from available() on a freshly opened stream, which for a regular file is
        // its byte count. A missing file or a failed open gives 0, and the stream is closed in the
        // finally block.
        long size = 0;
        if (file.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                size = fis.available();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            Log.e("xx5", "File not exists!");
        }
        return size;
    }





    //==================== WIFI ====================
    private static WifiConfiguration IsExsits(String SSID) {
        // Configured networks store their SSID in double quotes, so the plain SSID is wrapped
        // before comparing. Returns the first match, or null when there is none or the list is
        // unavailable.
        List<WifiConfiguration> existingConfigs = ObjApp.getWifiManager()
                .getConfiguredNetworks();
        if (existingConfigs == null) {
            return null;
        }
        Iterator<WifiConfiguration> it = existingConfigs.iterator();
        while (it.hasNext()) {
            WifiConfiguration existingConfig = it.next();
            if (existingConfig.SSID.equals("\"" + SSID + "\"")) {
                return existingConfig;
            }
        }
        return null;
    }

    public static void SendIntent(String url) {
        // Launches whichever activity handles the URI, in a new task.
        Uri uri = Uri.parse(url);

        Intent uriIntent = new Intent(Intent.ACTION_VIEW, uri);
        uriIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
        App.getInstance().startActivity(uriIntent);
    }

    public static void connectWifi(String SSID,String Password) {

        // Builds a fresh configuration and removes any saved one with the same SSID, so the new
        // credentials replace it. Adds the result and enables it with attemptConnect true, which
        // disables other configured networks so this one is tried.
        WifiConfiguration config = new WifiConfiguration();
        WifiConfiguration tempConfig = null;

        config.allowedAuthAlgorithms.clear();
        config.allowedGroupCiphers.clear();
        config.allowedKeyManagement.clear();
        config.allowedPairwiseCiphers.clear();
        config.allowedProtocols.clear();

        //设置网络SSID
        config.SSID = "\"" + SSID + "\"";
        int Type;
        tempConfig = IsExsits(SSID);
        if (tempConfig != null) {

            ObjApp.getWifiManager().removeNetwork(tempConfig.networkId);
        }
        // An empty password selects an open network (Type 1); anything else is set up as WPA-PSK
        // (Type 3).
        if (Password.equals("")) {
            Type = 1;
        }
        else {
            Type = 3;
        }

        if (Type == 1) // WIFICIPHER_NOPASS
        {
            // Open network: only key management NONE is allowed.
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

        } else if (Type == 2) // WIFICIPHER_WEP
        {
            config.hiddenSSID = true;
            config.wepKeys[0] = "\"" + Password + "\"";
            config.allowedAuthAlgorithms
                    .set(WifiConfiguration.AuthAlgorithm.SHARED);
            config.allowedGroupCiphers
                    .set(WifiConfiguration.GroupCipher.WEP104);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.wepTxKeyIndex = 0;

        } else if (Type == 3) // WIFICIPHER_WPA
        {
            // The pre-shared key is quoted, which marks it as an ASCII passphrase. Both TKIP and
            // CCMP are allowed, and hiddenSSID makes the supplicant probe for the SSID directly.
            config.preSharedKey = "\"" + Password + "\"";
            config.hiddenSSID = true;
            config.allowedAuthAlgorithms
                    .set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            config.allowedKeyManagement
                    .set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.allowedPairwiseCiphers
                    .set(WifiConfiguration.PairwiseCipher.TKIP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            config.allowedPairwiseCiphers
                    .set(WifiConfiguration.PairwiseCipher.CCMP);
            config.status = WifiConfiguration.Status.ENABLED;

        }
        int netId = ObjApp.getWifiManager().addNetwork(config);
        boolean bflag = ObjApp.getWifiManager().enableNetwork(netId, true);
        Log.i("QQL", "enable: " + bflag);
        return;
    }

    public static void getWifiInfo() {
        // Reports how many access points the last scan found and the strongest signal as level +
        // 100, capped at 100; -45 dBm gives 55. iL starts at 0, so levels at or below -100 leave
        // it at 0.
        int iWifiSize = 0;
        int iL = 0;

        try {
            List<ScanResult> wifiResults = ObjApp.getWifiManager().getScanResults();
            ObjApp.getWifiManager().getConnectionInfo();
            iWifiSize = wifiResults.size();
            for (ScanResult result:wifiResults) {
                int level = result.level + 100;
                if(iL < level)
                    iL = level;
                Log.d("wifi","levelMax = "+iL+"   scanResult.level = "+result.level +"  level= " + level);
            }
            if(iL > 100)iL = 100;
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        // 0xEE is the XOR of AA, 05, 45 and 04. If reading the scan results throws, the frame
        // still goes out with whatever was counted before the failure, zero when the list itself
        // is missing.
        int Check_sum = 0xee ^ iWifiSize ^ iL;
        ToolkitDev.writeMcu(0xE3, 0x55,0xAA,5, 0x45,4, iWifiSize,iL, Check_sum);
    }

    /**
     * Formats the six bytes from the native UI time call as yyyy-MM-dd HH:mm:ss. Index 0 is
     * seconds and index 5 is years since 1900. Any failure leaves the result empty.
     */
    public static String getUTime() {
        String s = "";
        try {
            byte[] time = ControlNative.getInstance().fyt_get_ui_time();

            s = (time[5] + 1900) + "-" +
                    String.format("%02d", time[4]) + "-" +
                    String.format("%02d", time[3]) + " " +
                    String.format("%02d", time[2]) + ":" +
                    String.format("%02d", time[1]) + ":" +
                    String.format("%02d", time[0]);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

}
