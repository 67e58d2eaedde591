/*
 * Builds 15-slot text messages for the MCU and parses two frame types. sendDisplayText writes text
 * from the current app's data: radio frequency, DVD or media track and play time, or TV channel.
 * sendDefaultText writes a volume or mute text instead. Both start with a mode byte from
 * computeModeCode and prefix 227 before writeMcu. countdown links them: sendDefaultText sets it to
 * 4, and countdownTask, run from the queue and on radio frequency and band events, counts it down
 * and sends the source text only when it reaches 0. parseFrame reads keys, radar levels, climate
 * bits and temperatures from frames 0x72 and 0x73.
 */
package app.canbus;

import module.tv.DataTv;
import module.dvd.DataDvd;
import module.sound.DataSound;
import module.canbus.DataCanbus;
import dev.ToolkitDev;
import android.os.SystemProperties;

import app.canbus2.CanbusKeys;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.ipc.IModuleCallback;
import module.radio.EventRadio;
import module.main.DataMain;
import module.main.HandlerMain;
import app.sound.EqChannels;
import module.radio.DataRadio;
import util.ModuleCallbackList;

/**
 * Sends source, volume and mute text to the car display and parses
 * key, climate and level frames.
 */
public class DisplayTextPanel extends BaseModule
{
    /** Countdown used for updating the text status. */
    public int countdown = 0;
    /** Most recently received key code. */
    public int lastValue = 255;
    /** Index (within the table) of the currently pressed key. */
    public int savedIndex = 255;

    /** Mapping table for the button matrix. */
    public int[][] keyTable = {
            {1, 7}, {2, 8}, {3, 12}, {5, 18}, {6, 26}, {8, 4}, {9, 3}, {10, 2}, {13, 32}, {14, 33}, {15, 29}
    };

    /** Decrement counter and refresh display. */
    public Runnable countdownTask = new Runnable() {
        @Override
        public void run()
        {
            // countdown never goes below 0, and while it is 0 every run sends the source text
            // again. Starting from 4, the text returns on the fourth run.
            if (countdown > 0) {
                --countdown;
            }
            if (countdown == 0) {
                sendDisplayText();
            }
        }
    };

    /** Sends the volume or mute text. */
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run()
        {
            // Runs on EqChannels.timerD and timerE notifications, and each run restarts the
            // countdown at 4.
            sendDefaultText();
        }
    };

    public static void sendDisplayText()
    {
        int i, digits;
        int[] text = new int[15];
        // Every slot starts as a space (0x20), so slots that no case writes stay blank. Slots 0
        // and 1 are fixed and slot 2 holds the mode code.
        for (i = 0; i < 15; ++i) {
            text[i] = 0x20;
        }
        text[0] = 0x0D;
        text[1] = 0xD2;
        text[2] = computeModeCode();
        // Slots from 3 onward depend on DataMain.sAppId, and ids without a case send only the
        // header and spaces.
        switch (DataMain.sAppId) {
            case 1:
                digits = DataRadio.sBand;
                int frequency;
                int first;
                // Bands 0x10000-0x10002 print the frequency with two decimals followed by 'Mhz'.
                // For example, sFreq 9850 gives ' 98.50Mhz', where the leading space appears
                // because 9850 / 10000 is 0.
                if (digits - 0x10000 == 0 || 1 == digits - 0x10000 || 2 == digits - 0x10000) {
                    frequency = DataRadio.sFreq;
                    text[3] = frequency / 10000 == 0 ? (frequency / 10000 + 0x20) : (frequency / 10000 + 0x30);
                    text[4] = frequency % 10000 / 1000 + 0x30;
                    text[5] = frequency % 1000 / 100 + 0x30;
                    text[6] = 46;
                    first = frequency % 100 / 10;
                    text[7] = first + 48;
                    text[8] = frequency % 10 + 48;
                    text[9] = 77;
                    text[10] = 104;
                    text[11] = 122;
                } else {
                    // Other bands print whole digits followed by 'Khz', blanking leading zeros
                    // only in the first two slots, so sFreq 531 gives '  531Khz'.
                    frequency = DataRadio.sFreq;
                    text[3] = frequency / 10000 == 0 ? (frequency / 10000 + 0x20) : (frequency / 10000 + 0x30);
                    text[4] = frequency % 10000 / 1000 == 0 ? (frequency % 10000 / 1000 + 0x20) : (frequency % 10000 / 1000 + 0x30);
                    text[5] = frequency % 1000 / 100 + 0x30;
                    text[6] = frequency % 100 / 10 + 0x30;
                    text[7] = frequency % 10 + 0x30;
                    text[8] = 75;
                    text[9] = 104;
                    text[10] = 122;
                }
                break;
            case 4:
                // Shown only when sTotalTrack is nonzero: 'T', four track digits from sPlayTrack %
                // 10000, then minutes and seconds. Track 12 at 125 seconds gives 'T0012 02 05',
                // and minutes wrap at 60, so 3700 seconds shows '01 40'.
                if (DataDvd.sTotalTrack != 0) {
                    // track number and play time
                    text[3] = 84;
                    first = DataDvd.sPlayTrack % 10000;
                    text[4] = (first / 1000) + 0x30;
                    digits = first % 100 / 10;
                    int middle = first % 1000 / 100;
                    text[5] = middle + 0x30;
                    text[6] = digits + 0x30;
                    text[7] = first % 10 + 0x30;
                    first = DataDvd.sPlayTime;
                    digits = first / 60 % 60;
                    text[8] = 32;
                    text[9] = digits / 10 + 0x30;
                    text[10] = digits % 10 + 0x30;
                    text[11] = 32;
                    digits = first % 60;
                    text[12] = digits / 10 + 0x30;
                    text[13] = digits % 10 + 0x30;
                }
                break;
            case 6:
                // Only TV type 1 is shown. The tens digit is left blank below 10, so channel 7
                // gives ' 7-'. sFreq is divided by 100 and printed with two decimals, so 5512500
                // becomes 55125 and shows '551.25Mhz'.
                if (DataTv.sTvType == 1) {
                    digits = DataTv.sChannel;
                    if (digits / 10 > 0) {
                        text[3] = digits / 10 + 0x30;
                    }
                    text[4] = digits % 10 + 0x30;
                    text[5] = 45;
                    digits = DataTv.sFreq / 100;
                    first = digits / 10000;
                    if (first > 0) {
                        text[6] = first + 48;
                    }
                    text[7] = digits % 10000 / 1000 + 0x30;
                    text[8] = digits % 1000 / 100 + 0x30;
                    text[9] = 46;
                    first = digits % 100 / 10;
                    text[10] = first + 48;
                    text[11] = digits % 10 / 1 + 0x30;
                    text[12] = 77;
                    text[13] = 104;
                    text[14] = 122;
                }
                break;
            case 8:
            case 9:
                // Apps 8 and 9 share the same 'T' track-and-time layout, taken from
                // DataMain.sTrack and sPlayTime, and it is shown only when sTrackCnt is nonzero.
                if (DataMain.sTrackCnt != 0) {
                    // track number and play time
                    text[3] = 84;
                    digits = DataMain.sTrack % 10000;
                    text[4] = (digits / 1000) + 0x30;
                    first = digits % 100 / 10;
                    int middle = digits % 1000 / 100;
                    text[5] = middle + 0x30;
                    text[6] = first + 0x30;
                    text[7] = digits % 10 + 0x30;
                    digits = DataMain.sPlayTime;
                    first = digits / 60 % 60;
                    text[8] = 32;
                    text[9] = first / 10 + 0x30;
                    text[10] = first % 10 + 0x30;
                    text[11] = 32;
                    first = digits % 60;
                    text[12] = first / 10 + 0x30;
                    text[13] = first % 10 + 0x30;
                }
                break;
            default:
                break;
        }
        int[] textMsg = new int[16];
        textMsg[0] = 227;
        for (i = 0; i < 15; ++i) {
            // Each slot is cast to byte, so 0xD2 is passed as -46.
            textMsg[i + 1] = (byte) text[i];
        }
        ToolkitDev.writeMcu(textMsg);
    }

    public static byte computeModeCode()
    {
        int mode;
        // Maps the active app id to one mode code. For example, app 4 with sDeviceType 2 yields
        // 14, and any id without a case yields 0.
        switch (DataMain.sAppId) {
            case 0:
                mode = 9;
                break;
            case 1:
                // Radio bands 0x10000, 0x10001 and 0x10002 give 1-3, bands 0 and 1 give 4 and 5,
                // and any other band gives 0.
                mode = DataRadio.sBand;
                if ((mode - 0x10000) == 0) {
                    mode = 1;
                } else if (1 == (mode - 0x10000)) {
                    mode = 2;
                } else if (2 == (mode - 0x10000)) {
                    mode = 3;
                } else if (mode == 0) {
                    mode = 4;
                } else if (1 == (mode - 0)) {
                    mode = 5;
                } else {
                    mode = 0;
                }
                break;
            case 2:
            case 3:
                mode = 10;
                break;
            case 4:
                mode = DataDvd.sDeviceType;
                if (mode == 1) {
                    mode = 7;
                } else if (mode == 2) {
                    mode = 14;
                } else if (mode == 3) {
                    mode = 13;
                } else {
                    mode = 0;
                }
                break;
            case 5:
                mode = 12;
                break;
            case 6:
                mode = 8;
                break;
            case 7:
                mode = 11;
                break;
            case 8:
            case 10:
                mode = 13;
                break;
            default:
                mode = 0;
                break;
        }
        // When sHostBackcar is 1, the result is 16 whatever the app mapping gave.
        if (DataMain.sHostBackcar == 1) {
            mode = 16;
        }
        return (byte) mode;
    }

    @Override
    public void register(IModuleCallback callback, int updateCode, int update)
    {
        // Only codes 0-97 are answered, so DataCanbus.DATA must hold at least 98 entries.
        if (updateCode >= 0 && updateCode < 98) {
            ModuleCallbackList.update(callback, updateCode, DataCanbus.DATA[updateCode]);
        }
    }

    @Override
    public ModuleObject get(int id, int[] intValues, float[] floatValues, String[] strVarName)
    {
        // No queries are answered, and every id yields null.
        return null;
    }

    @Override
    public void cmd(int id, int[] intValues, float[] floatValues, String[] strVarName)
    {
    }

    @Override
    public void onInit()
    {
        // Setup settings for this panel
        settings.packageNames = new String[]{"com.valdetra.canbus"};
        settings.doorFlag = 0;
        settings.airFlag = 1;
        settings.outTempFlag = 1;
        settings.extraFlag = 0;
        // The tasks are queued and registered only under server analysis, while onRelease removes
        // them unconditionally.
        if (DataCanbus.isAnalysisByServer()) {
            CanbusUtil.addToQueueJ(countdownTask);
            EqChannels.timerD.addNotify(refreshTask, 1);
            EqChannels.timerE.addNotify(refreshTask, 1);
            EventRadio.NE_RADIO_FREQ.addNotify(countdownTask, 1);
            EventRadio.NE_RADIO_BAND.addNotify(countdownTask, 1);
        }
    }

    @Override
    public void parseFrame(byte[] data, int offset, int len)
    {
        // This module reads the frame type at offset + 1.
        switch(data[offset+1]) {
            case 0x72:
                if (DataCanbus.isAnalysisByServer()) {
                    // Bytes offset + 7 and offset + 6 are passed in that order.
                    CanbusUtil.sendSteerAngleMagnitude15(data[offset + 7], data[offset + 6], false, 0x1E78);
                    // The key index comes from byte offset + 4, and 0 means released.
                    lastValue = data[offset + 4] & 0xFF;

                    // j stops at the first matching row or at keyTable.length, and no row has raw
                    // index 0.
                    int j = 0;
                    while (j < keyTable.length && lastValue != keyTable[j][0]) {
                        ++j;
                    }
                    if (j < keyTable.length && lastValue != 0) {
                        savedIndex = j;
                    }
                    // A nonzero raw value sends its mapped code with 0 on every frame, and
                    // unmapped values send nothing. A 0 sends the remembered code with 1 once and
                    // resets savedIndex to 255, so raw 3 followed by 0 sends 12 with 0 and then 12
                    // with 1.
                    if (lastValue != 0) {
                        if (j < keyTable.length) {
                            CanbusKeys.sendKey(keyTable[j][1], 0);
                        }
                    } else {
                        if (savedIndex < keyTable.length && savedIndex != 255) {
                            CanbusKeys.sendKey(keyTable[savedIndex][1], 1);
                        }
                        savedIndex = 255;
                    }

                    // Eight zone levels come from bytes offset + 8 to offset + 15, each scaled by mapLevel.
                    HandlerMain.radarRl(mapLevel(data[offset + 8] & 0xFF));
                    HandlerMain.radarRml(mapLevel(data[offset + 9] & 0xFF));
                    HandlerMain.radarRmr(mapLevel(data[offset + 10] & 0xFF));
                    HandlerMain.radarRr(mapLevel(data[offset + 11] & 0xFF));
                    HandlerMain.radarFl(mapLevel(data[offset + 12] & 0xFF));
                    HandlerMain.radarFml(mapLevel(data[offset + 13] & 0xFF));
                    HandlerMain.radarFmr(mapLevel(data[offset + 14] & 0xFF));
                    HandlerMain.radarFr(mapLevel(data[offset + 15] & 0xFF));
                    break;
                }
                break;
            case 0x73:
                int b0  = data[offset+2];
                CanbusUtil.sendParam(10, b0 >> 6 & 1);
                CanbusUtil.sendParam(12, b0 >> 4 & 1);
                CanbusUtil.sendParam(13, b0 >> 3 & 1);
                CanbusUtil.sendParam(14, b0 >> 2 & 1);
                b0  = data[offset+3] & 0xFF;
                // The top two bits of offset + 3 decide: 0 or 1 go to param 11 with param 52 set
                // to 0, 2 sets param 11 to 0 and param 52 to 1, and 3 sends neither.
                switch (b0 >> 6 & 3) {
                    case 0:
                    case 1:
                        CanbusUtil.sendParam(11,b0 >> 6 & 3);
                        CanbusUtil.sendParam(52, 0);
                        break;
                    case 2:
                        CanbusUtil.sendParam(11, 0);
                        CanbusUtil.sendParam(52, 1);
                        break;
                }
                CanbusUtil.sendParam(16, b0 >> 5 & 1);
                CanbusUtil.sendParam(65, b0 >> 4 & 1);
                int leftTemp = data[offset+4];
                int rightTemp = data[offset+5];
                // A boolean system property, false when unset, swaps the left and right bytes
                // before they are decoded.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    int tmp;
                    tmp = leftTemp;
                    leftTemp = rightTemp;
                    rightTemp = tmp;
                }
                b0 = leftTemp & 0xFF;
                // Both sides decode the same way: 0 sends -1, 1 sends -2, 0xFF sends -3, and any
                // other value sends its low seven bits times 10 plus 5 when bit 7 is set. So 0x96
                // gives 22 * 10 + 5 = 225. The left result goes to param 27 and the right to param
                // 28.
                if ((leftTemp & 0xFF) != 0) {
                    switch (leftTemp & 0xFF) {
                        case 1:
                            leftTemp = -2;
                            CanbusUtil.sendParam(27, leftTemp);
                            break;
                        case 0xFF:
                            leftTemp = -3;
                            CanbusUtil.sendParam(27, leftTemp);
                            break;
                        default:
                            leftTemp = (leftTemp & 0x7F)*10 + (b0 >> 7 & 1)*5;
                            CanbusUtil.sendParam(27, leftTemp);
                            break;
                    }
                } else {
                    leftTemp = -1;
                    CanbusUtil.sendParam(27, leftTemp);
                }
                b0 = rightTemp & 0xFF;
                if ((rightTemp & 0xFF) != 0) {
                    switch (rightTemp & 0xFF) {
                        case 1:
                            rightTemp = -2;
                            CanbusUtil.sendParam(28, rightTemp);
                            break;
                        case 0xFF:
                            rightTemp = -3;
                            CanbusUtil.sendParam(28, rightTemp);
                            break;
                        default:
                            rightTemp = (rightTemp & 0x7F)*10 + (b0 >> 7 & 1)*5;
                            CanbusUtil.sendParam(28, rightTemp);
                            break;
                    }
                } else {
                    rightTemp = -1;
                    CanbusUtil.sendParam(28, rightTemp);
                }
                b0 = data[offset+6];
                CanbusUtil.sendParam(20, b0 >> 6 & 1);
                CanbusUtil.sendParam(19, b0 >> 5 & 1);
                CanbusUtil.sendParam(18, b0 >> 4 & 1);
                // Only the low three bits, 0-7, reach param 21, so bit 3 of offset + 6 is not
                // read.
                CanbusUtil.sendParam(21, b0 >> 0 & 7);
                // Bit 7 of byte offset + 8 marks the outside temperature as present.
                settings.outTempFlag = (data[offset+8] & 0xFF) < 0x80 ? 0 : 1;
                if (DataCanbus.isAnalysisByServer()) {
                    int outTemp = data[offset+8] & 0x7F;
                    b0 = data[offset+8];
                    if ((b0 & 0xFF) >= 0x80) {
                        // Both branches equal 1000 + (outTemp - 40) * 10, so 65 gives 1250 and 10 gives
                        // 700. Only results above 600 are sent, so outTemp = 0 is dropped.
                        if (outTemp >= 40) {
                            b0 = 1000 + (outTemp-40)*10;
                        } else {
                            b0 = 1000 - (40-outTemp)*10;
                        }
                        if (b0 > 600) {
                            HandlerMain.tempOut(b0);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onRelease()
    {
        // Removes each task and notification that onInit may have registered.
        CanbusUtil.removeFromQueueJ(countdownTask);
        EqChannels.timerD.removeNotify(refreshTask);
        EqChannels.timerE.removeNotify(refreshTask);
        EventRadio.NE_RADIO_FREQ.removeNotify(countdownTask);
        EventRadio.NE_RADIO_BAND.removeNotify(countdownTask);
    }

    public void sendDefaultText()
    {
        int i;
        int[] text = new int[15];
        // Restarting countdown at 4 keeps this text on the display until countdownTask has run
        // four more times, after which the source text returns.
        countdown = 4;
        for (i = 0; i < 15; ++i) {
            text[i] = 0x20;
        }
        text[0] = 13;
        text[1] = 0xD2;
        text[2] = computeModeCode();
        i = DataSound.sMuteSrc;
        int levelId;
        // "VOL nn" unless the flag is 1 or the level is 0, else "MUTE"
        if (i != 1 && (levelId = DataSound.sVolDst) != 0) {
            text[3] = 86;
            text[4] = 79;
            text[5] = 76;
            // Slot 6 stays a space and slot 7 gets a tens digit only from 10 up, so level 5 gives
            // 'VOL  5' and 23 gives 'VOL 23'.
            if (levelId >= 10) {
                text[7] = (levelId / 10) + 0x30;
            }
            text[8] = levelId % 10 + 0x30;
        } else {
            text[3] = 77;
            text[4] = 85;
            text[5] = 84;
            text[6] = 69;
        }
        int[] textMsg = new int[16];
        textMsg[0] = 227;
        for (i = 0; i < 15; ++i) {
            textMsg[i + 1] = (byte) text[i];
        }
        ToolkitDev.writeMcu(textMsg);
    }

    public final int mapLevel(int v)
    {
        // Divides the raw byte by 25 and replaces results of 10 and above with 15. So 0-24 give 0,
        // 120 gives 4 and 250-255 give 15.
        int lvl = v / 25;
        if (lvl >= 10) {
            lvl = 15;
        }
        return lvl;
    }
}
