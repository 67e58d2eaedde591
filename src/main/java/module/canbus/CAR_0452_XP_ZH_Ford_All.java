/*
 * Reassembles the byte stream from the CAN side into fixed 11-byte frames in onReceive and passes
 * each one on through DataCanbus.sCanbus.onHandle. onHandle decodes a frame by its first byte into
 * key events, radar distances, door bits, air-conditioning values and text, and publishes them
 * through HandlerCanbus, HandlerMain and the callback list. UI requests arrive through cmd and
 * become MCU writes or raw OBD frames. in() sets the capability flags and subscribes the Runnables
 * to volume, radio, playback, app, ACC and GPS events, plus a per-second clock push; out() removes
 * those subscriptions. Seat type and temperature unit are kept in preferences and replayed to the
 * MCU after ACC turns on.
 */
package module.canbus;

import android.app.ActivityManager;
import android.content.res.Configuration;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.ObjApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.ToolkitDev;

import java.util.List;

import module.bt.DataBt;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.canbus.analysis.TypeTemperture;
import module.dvd.DataDvd;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.DataRadio;
import module.radio.EventRadio;
import module.radio.HandlerRadio;
import module.sound.EventSound;

import util.EventUtil;
import util.IReceiver;
import util.JumpPage;
import util.ModuleCallbackList;
import util.Print;
import util.SharedPreferencesHelper;
import util.log.LogType;

/**
 * Implements IReceiver so raw bytes reach onReceive; the CanbusBase overrides (onHandle, cmd, get,
 * register, in, out) form the module interface used by the rest of the app.
 */
public class CAR_0452_XP_ZH_Ford_All extends CanbusBase implements IReceiver {
    /**
     * Last seat type passed to setSeatType. It is static, so every instance of this class shares
     * it.
     */
    private static int mSetSeatType = 0;
    private static int mSetTempUnit = 0;

    /**
     * Unsigned key code of the latest 0x20 frame that reached the table lookup in onHandle's
     * default branch.
     */
    int CanKey = 0;
    /**
     * Row index in KeyCanKeyTable of the last pressed table key. 255 means no press is pending, so
     * a release frame then emits nothing, and each release resets it to 255.
     */
    int TemCanKey = 255;
    // CAN key code -> key event
    int[][] KeyCanKeyTable = {
            {1, 7},
            {2, 8},
            {3, 4},
            {4, 3},
            {5, 18},
            {6, 12},
            {7, 2},
            {8, 13},
            {9, 18},
            {10, 26},
            {14, 34},
            {15, 35},
            {16, 3},
            {17, 4},
            {18, 29},
            {19, 13},
            {32, 49},
            {33, 40},
            {34, 41},
            {35, 42},
            {36, 43},
            {37, 44},
            {38, 45},
            {39, 46},
            {40, 47},
            {41, 48},
            {42, 50},
            {43, 51},
            {51, 1},
            {52, 24},
            {53, 22},
            {54, 53},
            {55, 5},
            {56, 38},
            {57, 18},
            {61, 56},
            {63, 0},
            {72, 29},
            {73, 32},
            {74, 33},
            {75, 34},
            {76, 35},
            {82, 18},
            {83, 26},
            {84, 11},
            {86, 78},
            {87, 55},
            {89, 38},
            {90, 12},
            {91, 25},
            {96, 4},
            {97, 3},
            {98, 16},
            {104, 6},
            {105, 1},
            {106, 55},
            {107, 54},
            {111, 54},
            {134, 16},
            {112, 5},
            {113, -1},
            {114, -1},
            {115, 1},
            {240, 7},
            {241, 8},
    };
    /**
     * Raw state byte (data[start+3]) of the latest 0x20 key frame, kept as a signed value and read
     * by every key case.
     */
    int state;
    /**
     * Last state seen by the 0x71 and 0x72 handlers. Both keys share it and longpress_num, so a
     * frame for one key changes the press tracking of the other.
     */
    int state_pre;
    /**
     * Counts repeated state-2 frames while the state stays unchanged. Reaching 5 fires the
     * long-press event once, and any state change sets it back to 0.
     */
    int longpress_num;
    public int sDisplayMode = -1;
    int group;
    int line;
    boolean isSameScreen;

    /**
     * Preference store holding the seat type under key 1 and the temperature unit under key 2
     * (SEAT_SET_YYPE, TEMPUNIT_SET_YYPE); CONTROL_CAR_ACCON reads both back after ACC turns on.
     */
    private SharedPreferencesHelper mSph = new SharedPreferencesHelper(
            getClass().getSimpleName(), 32);
    private final int SEAT_SET_YYPE = 1;
    private final int TEMPUNIT_SET_YYPE = 2;

    /**
     * Frames may arrive split across chunks or several to a chunk. Each chunk is appended to
     * DATA_MISC, complete frames (0x55 0x09 head, 0xAA ten bytes later) are dispatched, and
     * leftover bytes are shifted to the front for the next call. mSize, mFrameStartIndex and
     * mChecksumIndex carry the parser position between calls.
     */
    @Override
    public void onReceive(byte[] b) {
        // Every non-null chunk is logged as hex before parsing, an empty one included.
        if (b != null) {
            ObjApp.getMsgView()
                    .msg(LogType.CANBUS, "OBD Rcv--> " + Print.hex(b, 0, b.length));
        }
        if (b != null && b.length > 0) {
            // When a chunk would overflow the 1024-byte buffer, the buffered bytes and any
            // half-read frame are dropped instead of growing the buffer, and the new chunk is
            // copied to offset 0.
            if (mSize + b.length > DATA_MISC.length) {
                mSize = 0;
                mFrameStartIndex = mChecksumIndex = 0;
            }
            System.arraycopy(b, 0, DATA_MISC, mSize, b.length);
            mSize += b.length;
            // finish a frame that was cut off by the previous packet
            if (mChecksumIndex != 0) {
                // When the partial frame was shifted to index 0, mChecksumIndex was stored
                // relative to the head, so it now points at the expected 0xAA. Until that many
                // bytes are buffered, the call returns and keeps everything.
                if (mChecksumIndex >= mSize) {
                    return;
                }
                // If the end byte is present, the frame at index 0 is dispatched and scanning
                // resumes after it. Otherwise the head is treated as false and scanning starts at
                // index 1.
                if (DATA_MISC[mChecksumIndex] == ((byte) 0xAA)) {
                    DataCanbus.sCanbus.onHandle(DATA_MISC, 0, OBD_LEN);
                    mFrameStartIndex = mChecksumIndex + 1;
                } else {
                    mFrameStartIndex = 1;
                }
                mChecksumIndex = 0;
            }
            // The scan stops two bytes before the end because a head match also reads the byte
            // after mFrameStartIndex. Example: with mSize 11, end is 9 and the loop tests start
            // positions 0 to 8.
            int end = mSize - 1 - 1;
            // frames start with 0x55 0x09 and end with 0xAA
            while (mFrameStartIndex < end) {
                if (DATA_MISC[mFrameStartIndex] == FRAME_HEAD_LO
                        && DATA_MISC[mFrameStartIndex + 1] == FRAME_HEAD_HI) {
                    if (mChecksumIndex > BITTE_LEN) {
                        mChecksumIndex = 0;
                    } else {
                        // The end byte sits OBD_LEN - 1 = 10 bytes after the head. Example: a head
                        // at index 3 expects 0xAA at index 13.
                        mChecksumIndex = mFrameStartIndex + OBD_LEN - 1;
                        if (mChecksumIndex >= mSize) {
                            // If the frame runs past the buffered bytes, the index is stored
                            // relative to the head (13 - 3 = 10) and scanning stops. The
                            // compaction below then moves the head to 0, so the next call can test
                            // index 10 directly.
                            mChecksumIndex -= mFrameStartIndex;
                            break;
                        }
                        if (DATA_MISC[mChecksumIndex] == ((byte) 0xAA)) {
                            // A valid frame is handed over in place. Setting the start to its end
                            // byte, plus the loop increment, resumes scanning right after the
                            // frame.
                            DataCanbus.sCanbus.onHandle(DATA_MISC, mFrameStartIndex, OBD_LEN);
                            mFrameStartIndex = mChecksumIndex;
                        } else {
                            // Without 0xAA at offset 10 the head is rejected; together with the
                            // loop increment this moves past both header bytes.
                            mFrameStartIndex++;
                        }
                        mChecksumIndex = 0;
                    }
                }
                ++mFrameStartIndex;
            }
            // Bytes before mFrameStartIndex are consumed. The remainder, possibly a partial frame,
            // moves to index 0 so buffer offsets start at zero on the next call.
            if (mFrameStartIndex != 0) {
                mSize -= mFrameStartIndex;
                if (mSize > 0) {
                    System.arraycopy(DATA_MISC, mFrameStartIndex, DATA_MISC, 0, mSize);
                }
                mFrameStartIndex = 0;
            }
            return;
        }
    }

    /**
     * Writes a raw frame directly to the CAN side rather than through the MCU command wrapper.
     * Null arrays and arrays of two bytes or fewer are dropped without notice. It is static and
     * uses no instance state.
     */
    public static void writeObd(byte[] b) {
        if (b != null && b.length > 2) {
            ToolkitDev.writeCanbusDirect(b);
        }
    }

    /**
     * Decodes one frame. data[start] selects the message type and the payload begins at
     * data[start+2]; len is read only for the 0x30 version text and the 0x51 line text. Each
     * branch publishes through HandlerCanbus.update, keyed by U_ constants or plain ids, or raises
     * key events.
     */
    @Override
    public void onHandle(byte[] data, int start, int len) {
        switch (data[start]) {
            // Speed is a little-endian 16-bit value in bytes 2 and 3, divided by 100 with
            // truncation. Example: 0x10 0x27 gives 10000, published as 100 under both U_CAR_SPEED
            // and id 1031.
            case 0x16: {
                // 车速
                HandlerCanbus.update(U_CAR_SPEED, new int[]{(((data[start + 2] & 0xFF) + (data[start + 3] << 8 & 0xFF00)) / 100)});
                HandlerCanbus.update(1031, new int[]{(((data[start + 2] & 0xFF) + (data[start + 3] << 8 & 0xFF00)) / 100)});
            }
            break;
            case 0x20: {
                // The inner switch compares the key code in byte 2 as a signed byte, which is why
                // 0xF0 and 0xF1 carry (byte) casts.
                state = data[start + 3];
                switch (data[start + 2]) {
                    // For 0xF0 and 0xF1 the state byte is a step count: that many key-down events
                    // for key 7 (or 8), then a single key-up. Example: state 3 gives three downs
                    // and one up, and state 0 gives only the up.
                    case (byte) 0xF0: {
                        for (int i = 0; i < (state & 0xFF); i++) {
                            HandlerAnalysis.keyEvent(7,0);
                        }
                        HandlerAnalysis.keyEvent(7,1);
                    }
                    break;
                    case (byte) 0xF1: {
                        for (int i = 0; i < (state & 0xFF); i++) {
                            HandlerAnalysis.keyEvent(8,0);
                        }
                        HandlerAnalysis.keyEvent(8,1);
                    }
                    break;
                    // Codes 14/75, 16/73, 17/74 and 76 act only on state 1. With app id 12 or 13
                    // they become a 0xC6/0xA1 MCU command with a per-key code; otherwise they
                    // drive HandlerMain navigation.
                    case 14:
                    case 75:
                        if(state==0x01) {
                            if (DataMain.sAppId == 12 || DataMain.sAppId == 13) {
                                ToolkitDev.writeMcu(227, 0xC6, 2, 0xA1, 0x0A);
                            }else{
                                HandlerMain.mcuKeyUp();
                            }
                        }
                    break;
                    case 16:
                    case 73:
                        if (state == 0x01){
                            if (DataMain.sAppId == 12 || DataMain.sAppId == 13) {
                                ToolkitDev.writeMcu(227, 0xC6, 2, 0xA1, 0x19);
                            }else{
                                HandlerMain.mcuKeyLeft();
                            }
                        }
                        break;
                    case 17:
                    case 74:
                        if(state==0x01) {
                            if (DataMain.sAppId == 12 || DataMain.sAppId == 13) {
                                ToolkitDev.writeMcu(227, 0xC6, 2, 0xA1, 0x1A);
                            }else if (DataMain.sAppId == 1){
                                DataRadio.sCmd.nextChannel();
                            }else{
                                HandlerMain.mcuKeyRight();
                            }
                        }
                    break;
                    case 18: {
                        if (state == 0x01) {
                            // Unlike the direction keys, enter sends the MCU command only for app
                            // id 12; app id 13 goes to HandlerMain.mcuKeyEnter.
                            if (DataMain.sAppId == 12) {
                                ToolkitDev.writeMcu(227, 0xC6, 2, 0xA1, 0x0C);
                            }else{
                                HandlerMain.mcuKeyEnter();
                            }
                        }
                    }
                    break;
                    case 76:
                        if(state==0x01) {
                            if (DataMain.sAppId == 12 || DataMain.sAppId == 13) {
                                ToolkitDev.writeMcu(227, 0xC6, 2, 0xA1, 0x0B);
                            }else{
                                HandlerMain.mcuKeyDown();
                            }
                        }
                    break;
                    case 0x5C: {
                        // The key is forwarded only while com.valdetra.canbus is the top app; otherwise
                        // the frame is ignored.
                        if (state == 0x01 && JumpPage.topApp().equals("com.valdetra.canbus"))
                            sendCmd(0xC6, 0xA1, 0x1C);
                    }
                    break;
                    case 0x5D: {
                        if (state == 0x01 && JumpPage.topApp().equals("com.valdetra.canbus"))
                            sendCmd(0xC6, 0xA1, 0x1D);
                    }
                    break;
                    case 0x5E: {
                        if (state == 0x01 && JumpPage.topApp().equals("com.valdetra.canbus"))
                            sendCmd(0xC6, 0xA1, 0x1E);
                    }
                    break;
                    case 0x5F: {
                        if (state == 0x01 && JumpPage.topApp().equals("com.valdetra.canbus"))
                            sendCmd(0xC6, 0xA1, 0x1F);
                    }
                    break;
                    case 82: {
                        // Code 82 fires on state 0 while code 83 fires on state 1. Under app id 12
                        // both send the same code 0x09; otherwise each sends a full down/up pair
                        // of key 3 or key 4.
                        if (state == 0x00) {
                            if (DataMain.sAppId == 12) {
                                ToolkitDev.writeMcu(227, 0xC6, 2, 0xA1, 0x09);
                            }else {
                                HandlerAnalysis.keyEvent(3,0);
                                HandlerAnalysis.keyEvent(3,1);
                            }
                        }
                    }
                    break;
                    case 83: {
                        if (state == 0x01) {
                            if (DataMain.sAppId == 12) {
                                ToolkitDev.writeMcu(227, 0xC6, 2, 0xA1, 0x09);
                            } else {
                                HandlerAnalysis.keyEvent(4,0);
                                HandlerAnalysis.keyEvent(4,1);
                            }
                        }
                    }
                    break;
                    case 0x20:
                    case 0x21:
                    case 0x22:
                    case 0x23:
                    case 0x24:
                    case 0x25:
                    case 0x26:
                    case 0x27:
                    case 0x28:
                    case 0x29:
                        if(state==0x01) {
                            // The digit is the key code minus 0x20 (0x27 gives 7), and it is
                            // passed to handleNum only on state 1.
                            handleNum((data[start + 2] & 0xFF) - 0x20);
                        }
                    break;
                    case 0x2A:
                        if(state==0x01) {
                            // 0x2A and 0x2B map to Bluetooth keys 13 and 14 in app id 2, or to MCU
                            // codes 0x17 and 0x18 in app ids 12 and 13. Other apps ignore them.
                            if (DataMain.sAppId == 2) {
                                DataBt.sCmd.key(13);
                            } else if (DataMain.sAppId == 12 || DataMain.sAppId == 13) {
                                sendCmd(0xC6, 0xA1, 0x17);
                            }
                        }
                    break;
                    case 0x2B:
                        if(state==0x01) {
                            if (DataMain.sAppId == 2) {
                                DataBt.sCmd.key(14);
                            } else if (DataMain.sAppId == 12 || DataMain.sAppId == 13) {
                                sendCmd(0xC6, 0xA1, 0x18);
                            }
                        }
                    break;
                    case 0x71: {
                        // short press on release, long press after 5 repeats
                        if (state_pre != state) {
                            // A short press is sent on release from state 1, or on release from
                            // state 2 before five repeats. Trace for frames 2,2,2,2,2,2,0: the
                            // first 2 resets the counter, the next five raise it to 5 and fire key
                            // 67 once, and the release finds longpress_num at 5, so key 35 is not
                            // sent.
                            if ((state == 0x00 && state_pre == 0x01) || (state == 0x00 && state_pre == 0x02 && longpress_num < 5)) {
                                HandlerAnalysis.keyEvent(35,0);
                                HandlerAnalysis.keyEvent(35,1);
                            }

                            // Any state change restarts the repeat count, so each new hold counts
                            // from zero.
                            longpress_num = 0;
                            state_pre = state;
                        } else {
                            if (state == 0x02) {
                                longpress_num++;
                                if (longpress_num == 5) {
                                    HandlerAnalysis.keyEvent(67,0);
                                    HandlerAnalysis.keyEvent(67,1);
                                }
                            }
                        }
                    }
                    break;
                    // Same tracking as 0x71, with short key 34 and long key 68, sharing state_pre
                    // and longpress_num.
                    case 0x72: {
                        if (state_pre != state) {
                            if ((state == 0x00 && state_pre == 0x01) || (state == 0x00 && state_pre == 0x02 && longpress_num < 5)) {
                                HandlerAnalysis.keyEvent(34,0);
                                HandlerAnalysis.keyEvent(34,1);
                            }

                            longpress_num = 0;
                            state_pre = state;
                        } else {
                            if (state == 0x02) {
                                longpress_num++;
                                if (longpress_num == 5) {
                                    HandlerAnalysis.keyEvent(68,0);
                                    HandlerAnalysis.keyEvent(68,1);
                                }
                            }
                        }
                    }
                    break;
                    default: {
                        // Other codes go through KeyCanKeyTable. The loop leaves i at the matching
                        // row, or at KeyCanKeyTable.length when no row matches.
                        byte keyCode = data[start + 2];
                        byte keyState = data[start + 3];
                        CanKey = (keyCode & 0xFF);
                        int i;
                        for (i = 0; i < KeyCanKeyTable.length; i++) {
                            if(CanKey == KeyCanKeyTable[i][0]){
                                if (CanKey != 0){
                                    // The matched row is remembered so the later release frame can
                                    // send the key-up for the key that was pressed.
                                    TemCanKey = i;
                                }
                                break;
                            }
                        }
                        // Codes 4 and 3 skip the table and choose by DataBt.sPhoneState. Code 4
                        // gives key 18 in phone state 4 and key 3 otherwise; code 3 gives key 26
                        // in phone states 3 to 5 and key 4 otherwise. Both send a full down/up
                        // pair on every frame, whatever the state byte.
                        if (CanKey == 0x04) {
                            switch (DataBt.sPhoneState) {
                                case 4:
                                    HandlerAnalysis.keyEvent(18,0);
                                    HandlerAnalysis.keyEvent(18,1);
                                    break;

                                default:
                                    HandlerAnalysis.keyEvent(3,0);
                                    HandlerAnalysis.keyEvent(3,1);
                                    break;
                            }
                        } else if (CanKey == 0x03) {
                            switch (DataBt.sPhoneState) {
                                case 3:
                                case 4:
                                case 5:
                                    HandlerAnalysis.keyEvent(26,0);
                                    HandlerAnalysis.keyEvent(26,1);
                                    break;

                                default:
                                    HandlerAnalysis.keyEvent(4,0);
                                    HandlerAnalysis.keyEvent(4,1);
                                    break;
                            }
                        } else {
                            // Table keys send key-down on state 1 using the current row, and
                            // key-up on state 0 using the remembered row, so the code in the
                            // release frame is not consulted. Example: press code 55 then release
                            // gives down and up of key 5. An unmatched code on state 1 sends
                            // nothing, and other state values change nothing.
                            if ((keyState & 0xFF) == 1) {
                                if (i < KeyCanKeyTable.length){
                                    HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1],0);
                                }
                            } else if ((keyState & 0xFF) == 0) {
                                if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 255) {
                                    HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1],1);
                                }
                                TemCanKey = 255;
                            }
                        }
                    }
                    break;
                }
            }
            break;
            // Rear radar: bytes 2 to 5 are the four rear readings from left to right, each
            // converted by Type1Xp1Data.CarGetRadarDistance22 before reaching HandlerMain. Unlike
            // 0x23, this frame never switches the radar view on.
            case 0x22: {
                //倒车雷达
                int distance = data[start + 2] & 0xFF;
                HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance22(distance));
                distance = data[start + 3] & 0xFF;
                HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance22(distance));
                distance = data[start + 4] & 0xFF;
                HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance22(distance));
                distance = data[start + 5] & 0xFF;
                HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance22(distance));
            }
            break;
            case 0x23: {
                int radarFl = data[start + 2] & 0xFF;
                int radarFml = data[start + 3] & 0xFF;
                int radarFmr = data[start + 4] & 0xFF;
                int radarFr = data[start + 5] & 0xFF;
                // Front radar: if all four readings are zero, the radar view is hidden. If any
                // reading changes while DataMain.sHostBackcar is 0, the view is shown, radarnum is
                // set to 4 and the CONTROL_CAR_RADAR one-second tick starts.
                if (radarFl == 0 && radarFml == 0 && radarFmr == 0 && radarFr == 0) {
                    HandlerMain.radar(0);
                } else if (Type1Xp1Data.RadarFl != radarFl || Type1Xp1Data.RadarFml != radarFml
                        || Type1Xp1Data.RadarFmr != radarFmr || Type1Xp1Data.RadarFr != radarFr) {
                    if (DataMain.sHostBackcar == 0) {
                        HandlerMain.radar(1);
                        Type1Xp1Data.radarnum = 4;
                        HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
                    }
                }
                // The readings are stored after the comparison, so a repeated frame does not
                // reopen the view; only the next change does.
                Type1Xp1Data.RadarFl = radarFl;
                Type1Xp1Data.RadarFml = radarFml;
                Type1Xp1Data.RadarFmr = radarFmr;
                Type1Xp1Data.RadarFr = radarFr;
                HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance22(radarFl));
                HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance22(radarFml));
                HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance22(radarFmr));
                HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance22(radarFr));
            }
            break;
            case 0x24:
            {
                byte doors = data[start + 2];
                // Bits 7 and 6 of the door byte feed ids 1 and 2, swapped when
                // DataCanbus.sDriverOnRight is 1; bits 5, 4, 3 and 2 feed ids 4, 3, 5 and 0.
                // Example: 0x84 with the driver on the left sets id 2 and id 0 to 1 and the rest
                // to 0.
                if (DataCanbus.sDriverOnRight == 1) {
                    HandlerCanbus.update(1,new int[]{(doors >> 7) & 0x01});
                    HandlerCanbus.update(2,new int[]{(doors >> 6) & 0x01});
                } else {
                    HandlerCanbus.update(1,new int[]{(doors >> 6) & 0x01});
                    HandlerCanbus.update(2,new int[]{(doors >> 7) & 0x01});
                }
                HandlerCanbus.update(4,new int[]{(doors >> 5) & 0x01});
                HandlerCanbus.update(3,new int[]{(doors >> 4) & 0x01});
                HandlerCanbus.update(5,new int[]{(doors >> 3) & 0x01});
                HandlerCanbus.update(0,new int[]{(doors >> 2) & 0x01});
                // The mileage unit comes from bit 7 of byte 4, not from the door byte.
                HandlerCanbus.update(U_CARSET_MILE_UNIT,new int[]{(data[start+4]>>7)&0x01});
            }
            break;
            case 0x25: {
                HandlerCanbus.update(U_CARSET_D25_D0_B2, new int[]{(data[start + 2] >> 2) & 0x01});
                HandlerCanbus.update(U_CARSET_D25_D0_B3, new int[]{(data[start + 2] >> 3) & 0x01});
            }
            break;
            case 0x26: {
                byte temp1 = data[start + 2];
                byte temp2 = data[start + 3];
                HandlerCanbus.HandguijNew(temp1, temp2, false, 5300);
            }
            break;
            case 0x27: {
                HandlerCanbus.update(U_CARSET_D27_D0_B70, new int[]{(data[start + 2] & 0xFF)});
            }
            break;
            case 0x29: {
                // Air data from 0x29 is ignored for the ten listed canbus ids. Those same ids are
                // the only ones for which 0x55 is decoded, so each id takes its air values from
                // exactly one of the two frames.
                if(DataCanbus.sCanbusId!=3801543 && DataCanbus.sCanbusId!=3867079 && DataCanbus.sCanbusId!=3932615 && DataCanbus.sCanbusId!=3998151 && DataCanbus.sCanbusId!=7864775 && DataCanbus.sCanbusId!=7930311 && DataCanbus.sCanbusId!=7995847 && DataCanbus.sCanbusId!=8061383 && DataCanbus.sCanbusId!=12779975 && DataCanbus.sCanbusId!=12845511) {
                    HandlerCanbus.update(10, new int[]{(data[start + 2] >> 7) & 0x01});
                    HandlerCanbus.update(11, new int[]{(data[start + 2] >> 6) & 0x01});
                    HandlerCanbus.update(12, new int[]{(data[start + 2] >> 5) & 0x01});
                    HandlerCanbus.update(13, new int[]{(data[start + 2] >> 3) & 0x01});
                    HandlerCanbus.update(14, new int[]{(data[start + 2] >> 2) & 0x01});
                    HandlerCanbus.update(15, new int[]{(data[start + 2] >> 1) & 0x01});
                    HandlerCanbus.update(16, new int[]{(data[start + 2] >> 0) & 0x01});
                    HandlerCanbus.update(18, new int[]{(data[start + 3] >> 7) & 0x01});
                    HandlerCanbus.update(19, new int[]{(data[start + 3] >> 6) & 0x01});
                    HandlerCanbus.update(20, new int[]{(data[start + 3] >> 5) & 0x01});
                    HandlerCanbus.update(21, new int[]{(data[start + 3] >> 0) & 0x07});
                    HandlerCanbus.update(75, new int[]{(data[start + 6] >> 3) & 0x01});
                    int Tem_Left = data[start + 4] & 0xFF;
                    int Tem_Right=data[start+8] & 0xFF;
                    // When the reverse-temperature system property is true, the left and right raw
                    // readings come from bytes 8 and 4 instead of 4 and 8.
                    boolean mReverseTemp = SystemProperties.getBoolean("persist.fyt.reversetemp", false);
                    if (mReverseTemp){
                        Tem_Left = data[start+8] & 0xFF;
                        Tem_Right= data[start + 4] & 0xFF;
                    }
                    // Raw values 30 to 60 are published as they are with id 37 set to 0, and raw
                    // 119 to 171 with id 37 set to 1. The range ends become -2 (30 or 119) and -3
                    // (60 or 171), and any other value becomes -1 without touching id 37. Example:
                    // 45 gives id 27 = 45 and id 37 = 0.
                    if (Tem_Left >= 30 && Tem_Left <= 60) {
                        switch (Tem_Left) {
                            case 30: {
                                HandlerCanbus.update(27, new int[]{-2});
                            }
                            break;
                            case 60: {
                                HandlerCanbus.update(27, new int[]{-3});
                            }
                            break;
                            default: {
                                HandlerCanbus.update(27, new int[]{Tem_Left});
                            }
                            break;
                        }
                        HandlerCanbus.update(37, new int[]{0});
                    } else if (Tem_Left >= 119 && Tem_Left <= 171) {
                        switch (Tem_Left) {
                            case 119: {
                                HandlerCanbus.update(27, new int[]{-2});
                            }
                            break;
                            case 171: {
                                HandlerCanbus.update(27, new int[]{-3});
                            }
                            break;
                            default: {
                                HandlerCanbus.update(27, new int[]{Tem_Left});
                            }
                            break;
                        }
                        HandlerCanbus.update(37, new int[]{1});
                    } else {
                        HandlerCanbus.update(27, new int[]{-1});
                    }

                    // The right reading uses the same ranges for id 28 but leaves id 37 to the
                    // left reading.
                    if (Tem_Right >= 30 && Tem_Right <= 60) {
                        switch (Tem_Right) {
                            case 30: {
                                HandlerCanbus.update(28, new int[]{-2});
                            }
                            break;
                            case 60: {
                                HandlerCanbus.update(28, new int[]{-3});
                            }
                            break;
                            default: {
                                HandlerCanbus.update(28, new int[]{Tem_Right});
                            }
                            break;
                        }

                    } else if (Tem_Right >= 119 && Tem_Right <= 171) {
                        switch (Tem_Right) {
                            case 119: {
                                HandlerCanbus.update(28, new int[]{-2});
                            }
                            break;
                            case 171: {
                                HandlerCanbus.update(28, new int[]{-3});
                            }
                            break;
                            default: {
                                HandlerCanbus.update(28, new int[]{Tem_Right});
                            }
                            break;
                        }

                    } else {
                        HandlerCanbus.update(28, new int[]{-1});
                    }

                    // Byte 5 splits into a low nibble (id 40), bits 4 to 6 (id 44) and bit 7 (id
                    // 42).
                    HandlerCanbus.update(40, new int[]{data[start + 5] & 0x0F});
                    HandlerCanbus.update(44, new int[]{(data[start + 5] >> 4) & 0x07});
                    HandlerCanbus.update(42, new int[]{(data[start + 5] >> 7) & 0x01});
                    HandlerCanbus.update(67, new int[]{(data[start + 6] >> 0) & 0x01});
                    HandlerCanbus.update(17, new int[]{(data[start + 6] >> 1) & 0x01});
                    HandlerCanbus.update(53, new int[]{(data[start + 6] >> 2) & 0x01});
                    HandlerCanbus.update(73, new int[]{(data[start + 6] >> 4) & 0x01});
                    HandlerCanbus.update(74, new int[]{(data[start + 6] >> 5) & 0x01});
                    HandlerCanbus.update(66, new int[]{(data[start + 6] >> 7) & 0x01});
                    // Byte 9 holds four two-bit fields for ids 29 to 32, lowest bits first.
                    HandlerCanbus.update(29, new int[]{(data[start + 9] >> 0) & 0x03});
                    HandlerCanbus.update(30, new int[]{(data[start + 9] >> 2) & 0x03});
                    HandlerCanbus.update(31, new int[]{(data[start + 9] >> 4) & 0x03});
                    HandlerCanbus.update(32, new int[]{(data[start + 9] >> 6) & 0x03});

                    // Bytes 6 and 7 are also passed raw to TypeTemperture.temperture2, after the
                    // single bits of byte 6 have been published above.
                    TypeTemperture.temperture2(data[start + 6], data[start + 7]);
                }
            }
            break;
            case 0x30: {
                // The version text is the len - 2 bytes after the first two frame bytes, decoded
                // with the platform default charset.
                byte[] b = new byte[len - 2];
                System.arraycopy(data, start + 2, b, 0, b.length);
                HandlerCanbus.canbusVer(new String(b));
            }
            break;
            case 0x48: {
                // Each field is masked to its width after shifting, so sign extension of the byte
                // cannot leak in. Example: byte 3 = 0xB5 gives 2 for bits 7-6, 3 for bits 5-4 and
                // 5 for bits 3-0.
                HandlerCanbus.update(U_CARSET_D48_D0_B30, new int[]{(data[start + 2] >> 0) & 0x0F});
                HandlerCanbus.update(U_CARSET_D48_D1_B76, new int[]{(data[start + 3] >> 6) & 0x03});
                HandlerCanbus.update(U_CARSET_D48_D1_B54, new int[]{(data[start + 3] >> 4) & 0x03});
                HandlerCanbus.update(U_CARSET_D48_D1_B30, new int[]{(data[start + 3] >> 0) & 0x0F});
                HandlerCanbus.update(U_CARSET_D48_D2_B74, new int[]{(data[start + 4] >> 4) & 0x0F});
                HandlerCanbus.update(U_CARSET_D48_D2_B30, new int[]{(data[start + 4] >> 0) & 0x0F});
                HandlerCanbus.update(U_CARSET_D48_D3_B76, new int[]{(data[start + 5] >> 6) & 0x03});
                HandlerCanbus.update(U_CARSET_D48_D3_B54, new int[]{(data[start + 5] >> 4) & 0x03});
                HandlerCanbus.update(U_CARSET_D48_D3_B30, new int[]{(data[start + 5] >> 0) & 0x0F});
                HandlerCanbus.update(U_CARSET_D48_D4_B74, new int[]{(data[start + 6] >> 4) & 0x0F});
                HandlerCanbus.update(U_CARSET_D48_D4_B30, new int[]{(data[start + 6] >> 0) & 0x0F});
                HandlerCanbus.update(U_CARSET_D48_D5_B74, new int[]{(data[start + 7] >> 4) & 0x0F});
                HandlerCanbus.update(U_CARSET_D48_D5_B30, new int[]{(data[start + 7] >> 0) & 0x0F});
                HandlerCanbus.update(U_CARSET_D48_D6_B30, new int[]{(data[start + 8] >> 0) & 0x0F});
                HandlerCanbus.update(U_CARSET_D48_D7_B74, new int[]{(data[start + 9] >> 4) & 0x0F});
                HandlerCanbus.update(U_CARSET_D48_D7_B30, new int[]{(data[start + 9] >> 0) & 0x0F});
                HandlerCanbus.update(U_CARSET_D48_D8_B76, new int[]{(data[start + 10] >> 6) & 0x03});
                HandlerCanbus.update(U_CARSET_D48_D8_B0, new int[]{(data[start + 10] >> 0) & 0x01});
                HandlerCanbus.update(U_CARSET_D48_D9_B70, new int[]{(data[start + 11] >> 0) & 0xFF});
            }
            break;
            case 0x4A: {
                HandlerCanbus.update(U_CARSET_D4A_D0_B7, new int[]{(data[start + 2] >> 7) & 0x01});

                // Bit 7 of byte 2 is always published, but bit 4 drives HandlerCanbus.ArmBackCar
                // only while bit 7 is 1.
                int frontsys = (data[start + 2] >> 7) & 0x01;
                if (frontsys == 1) {
                    // jumpfrontv holds the last bit-4 value, so ArmBackCar runs only on a change.
                    // Identical repeated frames do nothing, and frames with bit 7 clear leave
                    // jumpfrontv as it is.
                    if (jumpfrontv != ((data[start + 2] >> 4) & 0x01)) {
                        jumpfrontv = (data[start + 2] >> 4) & 0x01;
                        if (jumpfrontv == 1) {
                            HandlerCanbus.ArmBackCar(1);
                        } else {
                            HandlerCanbus.ArmBackCar(0);
                        }
                    }
                }
            }
            break;
            case 0x50: {
                // Six payload bytes are copied without masking, so bytes of 0x80 and above arrive
                // as negative ints (0xFF becomes -1).
                int[] ints = new int[6];
                for (int i = 0; i < ints.length; i++) {
                    ints[i] = data[start + 2 + i];
                }
                ModuleCallbackList.update(DataCanbus.MCLS, U_LIST_INFO, ints);
            }
            break;
            case 0x51: {
                // The icon values are bytes 2, 4 and 5 (byte 3 is skipped), sent straight to the
                // callback list.
                ModuleCallbackList.update(DataCanbus.MCLS, U_SCREEN_ICON, new int[]{
                        data[start + 2] & 0xFF, data[start + 4] & 0xFF,
                        data[start + 5] & 0xFF,});

                try {
                    StringBuilder s = new StringBuilder();
                    int end = start + len - 1;
                    // Text runs from byte 6 up to, but not including, the last frame byte, read as
                    // big-endian 16-bit characters. Example: 0x00 0x41 0x00 0x42 gives "AB". The
                    // char cast keeps only the low 16 bits, so sign extension of the high byte is
                    // dropped.
                    for (int index = start + 6; index < end; index += 2) {
                        s.append((char) ((data[index + 1] & 0xFF) | (data[index] << 8)));
                    }
                    // The line/group update carries bytes 2, 3 and 4 together with the decoded
                    // text. Any exception while building it is printed, and the update is skipped.
                    HandlerCanbus.update(U_LINE_GROUP, new int[]{data[start + 2] & 0xFF,
                            data[start + 3] & 0xFF, data[start + 4] & 0xFF,}, s.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            case 0x52: {
                int time = data[start + 2] & 0xFF, t1 = data[start + 3], t2 = data[start + 4];
                // Play time is hours, minutes and seconds in bytes 2 to 4, converted to seconds.
                // Example: 1, 2, 3 gives (1*60+2)*60+3 = 3723. Minutes and seconds are read as
                // signed bytes.
                time = ((time) * 60 + t1) * 60 + t2;
                HandlerCanbus.update(U_PLAY_TIME, new int[]{time});
            }
            break;
            // Phone time is the minutes in byte 3 times 60 plus the seconds in byte 4; byte 2 is
            // not read. Example: 2 and 5 give 125.
            case 0x53: {
                // 电话时间
                HandlerCanbus.update(U_PHONE_TIME, new int[]{data[start + 3] * 60 + data[start + 4]});
            }
            break;
            case 0x55: {
                // Unlike 0x29, this frame is decoded only for the ten listed canbus ids and is
                // skipped for every other id.
                if(DataCanbus.sCanbusId!=3801543 && DataCanbus.sCanbusId!=3867079 && DataCanbus.sCanbusId!=3932615 && DataCanbus.sCanbusId!=3998151 && DataCanbus.sCanbusId!=7864775 && DataCanbus.sCanbusId!=7930311 && DataCanbus.sCanbusId!=7995847 && DataCanbus.sCanbusId!=8061383 && DataCanbus.sCanbusId!=12779975 && DataCanbus.sCanbusId!=12845511) {
                    break;
                }
                // The temperature-unit system property (default 0) picks the scale. With 1, a raw
                // temperature r becomes r*10+270; with any other value it becomes r*5. Raw 0x10
                // and 0x50 become -2 and -3 in either unit. Example: r = 44 gives 710 with unit 1
                // and 220 otherwise.
                int tempunit = SystemProperties.getInt("persist.fyt.temperature",0);
                int Tem_Left = (data[start + 2] & 0xFF);
                int Tem_Right = (data[start + 3] & 0xFF);

                boolean mReverseTemp = SystemProperties.getBoolean("persist.fyt.reversetemp",false);
                if (mReverseTemp){
                    Tem_Left = (data[start + 3] & 0xFF);
                    Tem_Right = (data[start + 2] & 0xFF);
                }

                if (Tem_Left == 0x10) {
                    HandlerCanbus.update(27, new int[]{-2});
                } else if (Tem_Left == 0x50) {
                    HandlerCanbus.update(27, new int[]{-3});
                }else if (tempunit == 1) {
                    HandlerCanbus.update(27, new int[]{(Tem_Left * 10) + 270});
                }else {
                    HandlerCanbus.update(27, new int[]{(Tem_Left * 5)});
                }

                if (Tem_Right == 0x10) {
                    HandlerCanbus.update(28, new int[]{-2});
                } else if (Tem_Right == 0x50) {
                    HandlerCanbus.update(28, new int[]{-3});
                }else if (tempunit == 1) {
                    HandlerCanbus.update(28, new int[]{(Tem_Right * 10) + 270});
                } else {
                    HandlerCanbus.update(28, new int[]{(Tem_Right * 5)});
                }
                int up = 0;
                int body = 0;
                int foot = 0;
                // The high nibble of byte 4 selects the airflow combination: 1 body, 2 body+foot,
                // 3 foot, 4 foot+up, 5 body+up, 6 up, 7 all three. The value 0 and values 8 to 15
                // clear all three.
                switch ((data[start + 4] >> 4) & 0x0F) {
                    case 1: {
                        body = 1;
                    }
                    break;
                    case 2: {
                        body = 1;
                        foot = 1;
                    }
                    break;
                    case 3: {
                        foot = 1;
                    }
                    break;
                    case 4: {
                        foot = 1;
                        up = 1;
                    }
                    break;
                    case 5: {
                        body = 1;
                        up = 1;
                    }
                    break;
                    case 6: {
                        up = 1;
                    }
                    break;
                    case 7: {
                        up = 1;
                        body = 1;
                        foot = 1;
                    }
                    break;
                    default:
                        break;
                }
                HandlerCanbus.update(18, new int[]{up});
                HandlerCanbus.update(19, new int[]{body});
                HandlerCanbus.update(20, new int[]{foot});
                // The low nibble of byte 4 is published separately under id 21.
                HandlerCanbus.update(21, new int[]{data[start + 4] & 0x0F});
                // Byte 5 holds four two-bit fields: bits 0-1 go to id 29, bits 2-3 to id 31, bits
                // 4-5 to id 30 and bits 6-7 to id 32. This order differs from the one used for
                // 0x29.
                HandlerCanbus.update(29, new int[]{data[start + 5] & 0x03});
                HandlerCanbus.update(31, new int[]{(data[start + 5] >> 2) & 0x03});
                HandlerCanbus.update(30, new int[]{(data[start + 5] >> 4) & 0x03});
                HandlerCanbus.update(32, new int[]{(data[start + 5] >> 6) & 0x03});

                // Shift binds tighter than &, so each of these expressions is (byte >> n) & mask.
                HandlerCanbus.update(13, new int[]{data[start + 6] >> 0 & 0x01});
                HandlerCanbus.update(11, new int[]{data[start + 6] >> 1 & 0x01});
                HandlerCanbus.update(62, new int[]{data[start + 6] >> 2 & 0x01});
                HandlerCanbus.update(53, new int[]{data[start + 6] >> 4 & 0x01});
                HandlerCanbus.update(65, new int[]{data[start + 6] >> 5 & 0x01});
                HandlerCanbus.update(16, new int[]{data[start + 6] >> 6 & 0x01});
                HandlerCanbus.update(15, new int[]{data[start + 6] >> 7 & 0x01});
                HandlerCanbus.update(12, new int[]{data[start + 7] >> 0 & 0x03});
                HandlerCanbus.update(67, new int[]{data[start + 7] >> 3 & 0x01});
                HandlerCanbus.update(66, new int[]{data[start + 7] >> 4 & 0x01});
                HandlerCanbus.update(17, new int[]{data[start + 7] >> 5 & 0x01});
                HandlerCanbus.update(U_CARINF_D55_D5_B7, new int[]{data[start + 7] >> 7 & 0x01});
                HandlerCanbus.update(U_CARINF_D55_D5_B6, new int[]{data[start + 7] >> 6 & 0x01});
                // Byte 9 is the outside temperature; 0x00 and 0xFF send tempOut(0). Otherwise unit
                // 0 sends t*10+600, and unit 1 sends t*18+600 with bit 28 set. Example: t = 40
                // gives 1000, or 1320 | 0x10000000 for unit 1.
                int tempBack = data[start + 9] & 0xFF;
                if (tempBack == 0x00 || tempBack == 0xFF) {
                    HandlerMain.tempOut(0);
                } else {
                    int tempBack2 = 0;
                    if (tempunit == 0){
                        tempBack2 = tempBack*10+600;
                    }else{
                        tempBack2 = tempBack*18+600;
                        tempBack2 = tempBack2 | 0x10000000;
                    }
                    HandlerMain.tempOut2(tempBack2);
                }
            }
            break;
            case 0x56: {
                // The raw value in byte 3 follows the same unit rule as 0x55 and is published
                // under id 40; byte 2 is not read.
                int tempunit = SystemProperties.getInt("persist.fyt.temperature",0);
                int TemSetLeft = (data[start + 3] & 0xFF);
                if (TemSetLeft == 0x10) {
                    HandlerCanbus.update(40, new int[]{-2});
                } else if (TemSetLeft == 0x50) {
                    HandlerCanbus.update(40, new int[]{-3});
                } else if (tempunit == 1) {
                    HandlerCanbus.update(40, new int[]{(TemSetLeft * 10) + 270});
                } else {
                    HandlerCanbus.update(40, new int[]{(TemSetLeft * 5)});
                }

                HandlerCanbus.update(44, new int[]{(data[start + 4]) & 0x0F});
                int body = 0;
                int foot = 0;
                // Here only nibbles 1 to 3 set body and foot; other values leave both at 0.
                switch ((data[start + 4] >> 4) & 0x0F) {
                    case 1: {
                        body = 1;
                    }
                    break;
                    case 2: {
                        body = 1;
                        foot = 1;
                    }
                    break;
                    case 3: {
                        foot = 1;
                    }
                    break;
                    default:
                        break;
                }
                HandlerCanbus.update(46, new int[]{body});
                HandlerCanbus.update(47, new int[]{foot});
                HandlerCanbus.update(43, new int[]{(data[start + 6] >> 0) & 0x01});
            }
            break;
            case 0x78: {
                // Bytes 2 to 4 are published as signed bytes without masking.
                HandlerCanbus.update(U_CUR_WORK_MODE, new int[]{data[start + 2]});
                HandlerCanbus.update(U_MODE_STATE, new int[]{data[start + 3]});
                HandlerCanbus.update(U_PHONE_STATE, new int[]{data[start + 4]});
            }
            break;
            case 0x79: {
                // Auto requests are published and acted on only when DataCanbus.sExistSync is
                // non-zero; otherwise the frame is ignored.
                if (DataCanbus.sExistSync != 0) {
                    byte data2 = data[start + 2];
                    HandlerCanbus.update(U_AUTO_REQUEST, new int[]{data2});
                    respondAutoRequest(data2);
                }
            }
            break;
            default: {
            }
            break;
        }
    }

    @Override
    public void cmd(int cmdCode, int[] ints, float[] flts, String[] strs)
            throws RemoteException {
        // cmdCode 0 writes MCU command 0x90 with ints[0] and ints[1]. Code 1 is a setting write,
        // where setting ids 0xBC and 0xA0 also persist the value. Code 24 sends raw OBD frames
        // chosen by canbus id. ints must hold every value its branch reads, and other codes are
        // ignored.
        switch (cmdCode) {
            case 0:
                ToolkitDev.writeMcu(227, 0x90, 2, ints[0], ints[1]);
                break;
            case 1: {
                switch (ints[0]) {
                    case 0xBC: {
                        // 座椅设定
                        setSeatType(ints[1]);
                    }
                    break;
                    case 0xA0: {
                        // 温度设定
                        setTempUnit(ints[1]);
                    }
                    break;
                    default: {
                        // Any other setting id is passed through as a 0xC6 command carrying the id
                        // and the value.
                        ToolkitDev.writeMcu(227, 0xC6, 2, ints[0], ints[1]);
                    }
                    break;
                }
            }
            break;
            case 24: {
                // For the listed ids the same seven-byte frame is written three times in a row:
                // 0x33, 0x05, ints[0], the alternating cmdid byte, a byte 4 that depends on the
                // id, a byte 5 from 17 to 20, then 0xAA. Ids without a case send nothing.
                switch (DataCanbus.sCanbusId) {
                    case 3801543:
                    case 7864775: {
                        byte[] ar = new byte[7];
                        ar[0] = 0x33;
                        ar[1] = 0x05;
                        ar[2] = (byte) ints[0];
                        ar[3] = (byte) cmdid[cmdindex % 2];
                        ar[4] = 37;
                        ar[5] = 17;
                        ar[6] = (byte) 0xAA;
                        writeObd(ar);

                        byte[] ar1 = new byte[7];
                        ar1[0] = 0x33;
                        ar1[1] = 0x05;
                        ar1[2] = (byte) ints[0];
                        ar1[3] = (byte) cmdid[cmdindex % 2];
                        ar1[4] = 37;
                        ar1[5] = 17;
                        ar1[6] = (byte) 0xAA;
                        writeObd(ar1);

                        byte[] ar2 = new byte[7];
                        ar2[0] = 0x33;
                        ar2[1] = 0x05;
                        ar2[2] = (byte) ints[0];
                        ar2[3] = (byte) cmdid[cmdindex % 2];
                        ar2[4] = 37;
                        ar2[5] = 17;
                        ar2[6] = (byte) 0xAA;
                        writeObd(ar2);
                    }
                    break;
                    case 3867079:
                    case 7930311: {
                        byte[] ar = new byte[7];
                        ar[0] = 0x33;
                        ar[1] = 0x05;
                        ar[2] = (byte) ints[0];
                        ar[3] = (byte) cmdid[cmdindex % 2];
                        ar[4] = 37;
                        ar[5] = 18;
                        ar[6] = (byte) 0xAA;
                        writeObd(ar);

                        byte[] ar1 = new byte[7];
                        ar1[0] = 0x33;
                        ar1[1] = 0x05;
                        ar1[2] = (byte) ints[0];
                        ar1[3] = (byte) cmdid[cmdindex % 2];
                        ar1[4] = 37;
                        ar1[5] = 18;
                        ar1[6] = (byte) 0xAA;
                        writeObd(ar1);

                        byte[] ar2 = new byte[7];
                        ar2[0] = 0x33;
                        ar2[1] = 0x05;
                        ar2[2] = (byte) ints[0];
                        ar2[3] = (byte) cmdid[cmdindex % 2];
                        ar2[4] = 37;
                        ar2[5] = 18;
                        ar2[6] = (byte) 0xAA;
                        writeObd(ar2);
                    }
                    break;
                    case 3932615:
                    case 7995847: {
                        byte[] ar = new byte[7];
                        ar[0] = 0x33;
                        ar[1] = 0x05;
                        ar[2] = (byte) ints[0];
                        ar[3] = (byte) cmdid[cmdindex % 2];
                        ar[4] = 37;
                        ar[5] = 19;
                        ar[6] = (byte) 0xAA;
                        writeObd(ar);

                        byte[] ar1 = new byte[7];
                        ar1[0] = 0x33;
                        ar1[1] = 0x05;
                        ar1[2] = (byte) ints[0];
                        ar1[3] = (byte) cmdid[cmdindex % 2];
                        ar1[4] = 37;
                        ar1[5] = 19;
                        ar1[6] = (byte) 0xAA;
                        writeObd(ar1);

                        byte[] ar2 = new byte[7];
                        ar2[0] = 0x33;
                        ar2[1] = 0x05;
                        ar2[2] = (byte) ints[0];
                        ar2[3] = (byte) cmdid[cmdindex % 2];
                        ar2[4] = 37;
                        ar2[5] = 19;
                        ar2[6] = (byte) 0xAA;
                        writeObd(ar2);
                    }
                    break;
                    case 3998151:
                    case 8061383: {
                        byte[] ar = new byte[7];
                        ar[0] = 0x33;
                        ar[1] = 0x05;
                        ar[2] = (byte) ints[0];
                        ar[3] = (byte) cmdid[cmdindex % 2];
                        ar[4] = 37;
                        ar[5] = 20;
                        ar[6] = (byte) 0xAA;
                        writeObd(ar);

                        byte[] ar1 = new byte[7];
                        ar1[0] = 0x33;
                        ar1[1] = 0x05;
                        ar1[2] = (byte) ints[0];
                        ar1[3] = (byte) cmdid[cmdindex % 2];
                        ar1[4] = 37;
                        ar1[5] = 20;
                        ar1[6] = (byte) 0xAA;
                        writeObd(ar1);

                        byte[] ar2 = new byte[7];
                        ar2[0] = 0x33;
                        ar2[1] = 0x05;
                        ar2[2] = (byte) ints[0];
                        ar2[3] = (byte) cmdid[cmdindex % 2];
                        ar2[4] = 37;
                        ar2[5] = 20;
                        ar2[6] = (byte) 0xAA;
                        writeObd(ar2);
                    }
                    break;
                    // These two ids leave byte 4 at its initial 0 instead of setting it to 37.
                    case 12779975: {
                        byte[] ar = new byte[7];
                        ar[0] = 0x33;
                        ar[1] = 0x05;
                        ar[2] = (byte) ints[0];
                        ar[3] = (byte) cmdid[cmdindex % 2];
                        ar[5] = 17;
                        ar[6] = (byte) 0xAA;
                        writeObd(ar);

                        byte[] ar1 = new byte[7];
                        ar1[0] = 0x33;
                        ar1[1] = 0x05;
                        ar1[2] = (byte) ints[0];
                        ar1[3] = (byte) cmdid[cmdindex % 2];
                        ar1[5] = 17;
                        ar1[6] = (byte) 0xAA;
                        writeObd(ar1);

                        byte[] ar2 = new byte[7];
                        ar2[0] = 0x33;
                        ar2[1] = 0x05;
                        ar2[2] = (byte) ints[0];
                        ar2[3] = (byte) cmdid[cmdindex % 2];
                        ar2[5] = 17;
                        ar2[6] = (byte) 0xAA;
                        writeObd(ar2);
                    }
                    break;
                    case 12845511: {
                        byte[] ar = new byte[7];
                        ar[0] = 0x33;
                        ar[1] = 0x05;
                        ar[2] = (byte) ints[0];
                        ar[3] = (byte) cmdid[cmdindex % 2];
                        ar[5] = 18;
                        ar[6] = (byte) 0xAA;
                        writeObd(ar);

                        byte[] ar1 = new byte[7];
                        ar1[0] = 0x33;
                        ar1[1] = 0x05;
                        ar1[2] = (byte) ints[0];
                        ar1[3] = (byte) cmdid[cmdindex % 2];
                        ar1[5] = 18;
                        ar1[6] = (byte) 0xAA;
                        writeObd(ar1);

                        byte[] ar2 = new byte[7];
                        ar2[0] = 0x33;
                        ar2[1] = 0x05;
                        ar2[2] = (byte) ints[0];
                        ar2[3] = (byte) cmdid[cmdindex % 2];
                        ar2[5] = 18;
                        ar2[6] = (byte) 0xAA;
                        writeObd(ar2);
                    }
                    break;
                    default:
                        break;
                }
                // cmdindex advances on every code-24 call, even for ids that sent nothing, so byte
                // 3 alternates 0x22, 0xCC, 0x22 across calls; the % 2 keeps it at 0 or 1.
                cmdindex++;
                cmdindex = cmdindex % 2;
            }
            break;
            default:
                break;
        }
    }

    /**
     * get serves no values and returns null for every code.
     */
    @Override
    public ModuleObject get(int cmdCode, int[] ints, float[] flts, String[] strs)
            throws RemoteException {
        return null;
    }

    @Override
    public void register(IModuleCallback cb, int key, int force) throws RemoteException {
        // Registering a key pushes its current value from DataCanbus.DATA to that callback at
        // once. Keys outside 0 to U_CNT_MAX - 1 are ignored, and force is not read.
        if (key >= 0 && key < U_CNT_MAX) {
            ModuleCallbackList.update(cb, key, new int[]{DataCanbus.DATA[key]});
        }
    }

    @Override
    public void in() {
        // Declares support for doors, air, outside temperature and rotation. Air control is
        // cleared if the screen is in portrait at the time of this call; the orientation is read
        // once and not tracked.
        mSph.addTick();
        CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistAirControl = 1;
        CANBUS_INFO.mExistTempOut = 1;
        CANBUS_INFO.mExistRotating = 1;
        int orient = App.getInstance().getResources().getConfiguration().orientation;
        if (orient == Configuration.ORIENTATION_PORTRAIT) {
            CANBUS_INFO.mExistAirControl = 0;
        }

        // Volume and mute changes refresh through mCarDisVolume, while radio, playback and app
        // changes refresh through mCarDisNormal. NE_APP_ID gets a second listener, mE6Runnable.
        EventSound.NE_VOL_SRC.addNotify(mCarDisVolume, 1);
        EventSound.NE_MUTE_SRC.addNotify(mCarDisVolume, 1);
        EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormal, 1);
        EventRadio.NE_RADIO_BAND.addNotify(mCarDisNormal, 1);
        EventMain.NE_PLAY_TIME.addNotify(mCarDisNormal, 1);
        EventMain.NE_PLAY_TRACK.addNotify(mCarDisNormal, 1);
        EventMain.NE_APP_ID.addNotify(mCarDisNormal, 1);
        EventMain.NE_ACC_ON.addNotify(mAccOnOff,1);
        EventMain.NE_APP_ID.addNotify(mE6Runnable, 1);
        EventUtil.NE_GPS_ANGLE.addNotify(mGpsAngle,1);

        // The per-second clock push mSendTime is not started for canbus id 14352839, although
        // out() removes it in every case.
        if (DataCanbus.sCanbusId != 14352839) {
            HandlerCanbus.addSecondTick(mSendTime);
        }

    }

    @Override
    public void out() {
        // Removes the listeners and the clock tick that in() added, so in and out are expected to
        // be called in pairs.
        EventMain.NE_APP_ID.removeNotify(mE6Runnable);
        EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
        HandlerCanbus.removeSecondTick(mSendTime);
        EventSound.NE_VOL_SRC.removeNotify(mCarDisVolume);
        EventSound.NE_MUTE_SRC.removeNotify(mCarDisVolume);
        EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormal);
        EventRadio.NE_RADIO_BAND.removeNotify(mCarDisNormal);
        EventMain.NE_PLAY_TIME.removeNotify(mCarDisNormal);
        EventMain.NE_PLAY_TRACK.removeNotify(mCarDisNormal);
        EventMain.NE_APP_ID.removeNotify(mCarDisNormal);
        EventUtil.NE_GPS_ANGLE.removeNotify(mGpsAngle);
    }

    /**
     * Parser state for onReceive: mSize counts buffered bytes and mFrameStartIndex is the scan
     * position. mChecksumIndex is non-zero only between calls, while a frame's 0xAA is still
     * awaited; it then holds the offset from index 0.
     */
    private int mSize = 0, mFrameStartIndex = 0, mChecksumIndex = 0;
    private static final int FRAME_HEAD_LO = 0x55 & 0xFF;
    private static final int FRAME_HEAD_HI = 0x09 & 0xFF;
    /**
     * Each frame is exactly 11 bytes, from the 0x55 head through the 0xAA end byte.
     */
    private static final int OBD_LEN = 11;
    private static final int BITTE_LEN = 512;
    /**
     * Receive buffer of 1024 bytes, emptied by resetting mSize when a chunk would overflow it.
     */
    private final byte[] DATA_MISC = new byte[1024];

    /**
     * Refreshes the normal display data through Type1Xp1Data.CarDisNormal10 on radio, playback and
     * app events.
     */
    private Runnable mCarDisNormal = new Runnable() {
        @Override
        public void run() {
            Type1Xp1Data.CarDisNormal10();
        }
    };

    /**
     * Refreshes the volume display through Type1Xp1Data.CarDisVolume6 on volume or mute changes.
     */
    private Runnable mCarDisVolume = new Runnable() {
        @Override
        public void run() {
            Type1Xp1Data.CarDisVolume6();
        }
    };

    /**
     * Last bit 4 seen in a 0x4A frame with bit 7 set. It starts at 0, so a first value of 1
     * triggers ArmBackCar(1).
     */
    int jumpfrontv = 0;
    private float bear = 0.0F;
    /**
     * Old_bear starts at 255, outside the sector values 0 to 56, so the first computed heading
     * always counts as a change.
     */
    private int Old_bear = 255;
    private int New_bear = 255;

    // sends the GPS heading as one of eight directions
    private Runnable mGpsAngle = new Runnable() {
        @Override
        public void run() {
            bear = DataMain.sGpsAngle;
            // Each 45-degree sector centred on a compass point maps to its sector number times 8.
            // Example: 100 degrees falls in 67.5 to 112.5 and gives 16, and 300 degrees gives 56.
            // Angles outside 0 to 360 give 0.
            if ((bear <= 22.5 && bear >= 0.0F) || (bear >= 337.5 && bear <= 360.0F)) {
                New_bear = 0;
            } else if (bear > 22.5 && bear < 67.5) {
                New_bear = 8;
            } else if (bear >= 67.5 && bear <= 112.5) {
                New_bear = 16;
            } else if (bear > 112.5 && bear < 157.5) {
                New_bear = 24;
            } else if (bear >= 157.5 && bear <= 202.5) {
                New_bear = 32;
            } else if (bear > 202.5 && bear < 247.5) {
                New_bear = 40;
            } else if (bear >= 247.5 && bear <= 292.5) {
                New_bear = 48;
            } else if (bear > 292.5 && bear < 337.5) {
                New_bear = 56;
            } else {
                New_bear = 0;
            }
            // The heading is sent only when the sector changes and the speed is above 2. Old_bear
            // is updated even when low speed blocks the send, so a sector entered while slow is
            // not sent later unless the sector changes again.
            if (New_bear != Old_bear) {
                if (DataMain.sGpsSpeed > 2) {
                    ToolkitDev.writeMcu(0xE3, 0xC9, 0x02, New_bear, 0x00);
                }
                Old_bear = New_bear;
            }
        }
    };

    /**
     * Update ids 98 to 140 sit above the plain ids used in onHandle. U_CNT_MAX (141) bounds the
     * keys accepted by register, so a new id must stay below it or U_CNT_MAX must grow.
     */
    public static final int U_CARSET_MILE_UNIT = 98;
    public static final int U_CARSET_D25_D0_B2 = 99;
    public static final int U_CARSET_D25_D0_B3 = 100;
    public static final int U_PARM_WARM = 101;

    public static final int U_LIST_INFO = 102;
    public static final int U_PHONE_TIME = 103;
    public static final int U_CUR_WORK_MODE = 104;
    public static final int U_MODE_STATE = 105;
    public static final int U_PHONE_STATE = 106;
    public static final int U_AUTO_REQUEST = 107;
    public static final int U_CAR_WARN = 108;

    public static final int U_SCREEN_ID = 109;
    public static final int U_SCREEN_ICON = 110;
    public static final int U_LINE_GROUP = 111;
    public static final int U_PLAY_TIME = 112;
    public static final int U_DISPLAY_MODE = 113;
    public static final int U_BT_STATE = 114;
    public static final int U_CAR_SPEED = 115;
    public static final int U_CAR_ENGINE_SPEED = 116;
    public static final int U_CARSET_D48_D0_B30 = 117;
    public static final int U_CARSET_D48_D1_B76 = 118;
    public static final int U_CARSET_D48_D1_B54 = 119;
    public static final int U_CARSET_D48_D1_B30 = 120;
    public static final int U_CARSET_D48_D2_B74 = 121;
    public static final int U_CARSET_D48_D2_B30 = 122;
    public static final int U_CARSET_D48_D3_B76 = 123;
    public static final int U_CARSET_D48_D3_B54 = 124;
    public static final int U_CARSET_D48_D3_B30 = 125;
    public static final int U_CARSET_D48_D4_B74 = 126;
    public static final int U_CARSET_D48_D4_B30 = 127;
    public static final int U_CARSET_D48_D5_B74 = 128;
    public static final int U_CARSET_D48_D5_B30 = 129;
    public static final int U_CARSET_D48_D6_B30 = 130;
    public static final int U_CARSET_D48_D7_B74 = 131;
    public static final int U_CARSET_D48_D7_B30 = 132;
    public static final int U_CARSET_D48_D8_B76 = 133;
    public static final int U_CARSET_D48_D8_B0 = 134;
    public static final int U_CARSET_D48_D9_B70 = 135;
    public static final int U_CARSET_D27_D0_B70 = 136;
    public static final int U_CARSET_SEAT_SET_TYPE = 137;
    public static final int U_CARSET_D4A_D0_B7 = 138;
    public static final int U_CARINF_D55_D5_B7 = 139;
    public static final int U_CARINF_D55_D5_B6 = 140;
    public static final int U_CNT_MAX = 141;

    String[][] sLine = new String[5][3];
    String[][] sFun = new String[4][3];

    /**
     * Sends the seat type to the MCU as setting 0xBC, publishes it, and stores it under key 1 only
     * when it differs from the stored value. Replaying the stored value after ACC on therefore
     * writes nothing back.
     */
    private void setSeatType(int value) {
        mSetSeatType = value;
        ToolkitDev.writeMcu(227, 0xC6, 2, 0xBC, value);
        HandlerCanbus.update(U_CARSET_SEAT_SET_TYPE, new int[]{mSetSeatType});
        if (mSph.get(SEAT_SET_YYPE, 0) != mSetSeatType) {
            mSph.putDelay(SEAT_SET_YYPE, mSetSeatType);
        }
    }

    /**
     * Same pattern for the temperature unit, as setting 0xA0 under key 2. It is published under id
     * 37, the id that 0x29 also writes with its temperature range flag.
     */
    private void setTempUnit(int value) {
        mSetTempUnit = value;
        ToolkitDev.writeMcu(227, 0xC6, 2, 0xA0, value);
        HandlerCanbus.update(37, new int[]{mSetTempUnit});
        if (mSph.get(TEMPUNIT_SET_YYPE, 0) != mSetTempUnit) {
            mSph.putDelay(TEMPUNIT_SET_YYPE, mSetTempUnit);
        }
    }

    /**
     * Requests 1, 3 and 4 switch to app id 12 if another app is current, then open the page by
     * intent name unless the named activity class is already on top. Other requests do nothing.
     */
    private void respondAutoRequest(byte byte2) {
        switch (byte2) {
            case 1:
            case 3:
            case 4:
                if (DataMain.sAppId != 12) {
                    DataMain.sCmd.appId(12);
                }
                if (!"com.valdetra.carinfo.focus.FocusSyncBtActi".equals(getTopActivityName())) {
                    JumpPage.activityByIntentName("com.valdetra.canbus.sync");
                }
                break;

            default:
                break;
        }
    }

    /**
     * Returns the class name of the top activity of the first task from getRunningTasks(2). It
     * returns null when no task comes back or reading it throws; the equals test in
     * respondAutoRequest treats null as not on top.
     */
    public String getTopActivityName() {
        List<ActivityManager.RunningTaskInfo> appTask = ObjApp.getActivityManager().getRunningTasks(2);
        if (appTask != null && appTask.size() > 0) {
            try {
                return appTask.get(0).topActivity.getClassName();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * On each ACC change, starts the one-second CONTROL_CAR_ACCON tick and sets its run budget to
     * 5.
     */
    Runnable mAccOnOff = new Runnable() {
        @Override
        public void run() {
            HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
            Recvflag = 5;
        }
    };
    int Recvflag =0;

    Runnable CONTROL_CAR_ACCON = new Runnable() {

        @Override
        public void run() {
            // Each tick decrements Recvflag and acts only while it stays above 0. Starting from 5,
            // that gives four active runs (4, 3, 2, 1) that send the ACC state; the fifth run
            // removes the tick and resets the budget to 5.
            Recvflag--;
            if (Recvflag > 0) {
                ToolkitDev.writeMcu(0xE3, 0x81, 0x01, DataMain.sAccOn);
                // While ACC is on, each active run also replays the stored seat type and
                // temperature unit and sends an id-specific 0x80 setting for four ids. For the
                // remaining listed ids it writes three identical OBD frames like cmd code 24, with
                // byte 2 left at 0 and the current cmdindex used without advancing it.
                if (DataMain.sAccOn == 1) {
                    // 回传座椅设定
                    setSeatType(mSph.get(SEAT_SET_YYPE, 0));
                    setTempUnit(mSph.get(TEMPUNIT_SET_YYPE, 0));
                    switch (DataCanbus.sCanbusId) {
                        case 13107653:
                            ToolkitDev.writeMcu(0xE3, 0xC6, 0x02, 0x80, 0x01);
                            break;
                        case 13173189:
                            ToolkitDev.writeMcu(0xE3, 0xC6, 0x02, 0x80, 0x03);
                            break;
                        case 13238725:
                            ToolkitDev.writeMcu(0xE3, 0xC6, 0x02, 0x80, 0x00);
                            break;
                        case 13304261:
                            ToolkitDev.writeMcu(0xE3, 0xC6, 0x02, 0x80, 0x02);
                            break;
                        default:
                            break;
                    }

                    switch (DataCanbus.sCanbusId){
                        case 12779975: {
                            byte[] ar = new byte[7];
                            ar[0] = 0x33;
                            ar[1] = 0x05;
                            ar[3] = (byte) cmdid[cmdindex % 2];
                            ar[5] = 0x11;
                            ar[6] = (byte) 0xAA;
                            writeObd(ar);

                            byte[] ar1 = new byte[7];
                            ar1[0] = 0x33;
                            ar1[1] = 0x05;
                            ar1[3] = (byte) cmdid[cmdindex % 2];
                            ar1[5] = 0x11;
                            ar1[6] = (byte) 0xAA;
                            writeObd(ar1);

                            byte[] ar2 = new byte[7];
                            ar2[0] = 0x33;
                            ar2[1] = 0x05;
                            ar2[3] = (byte) cmdid[cmdindex % 2];
                            ar2[5] = 0x11;
                            ar2[6] = (byte) 0xAA;
                            writeObd(ar2);


                        }
                        break;
                        case 12845511: {
                            byte[] ar = new byte[7];
                            ar[0] = 0x33;
                            ar[1] = 0x05;
                            ar[3] = (byte) cmdid[cmdindex % 2];
                            ar[5] = 0x12;
                            ar[6] = (byte) 0xAA;
                            writeObd(ar);

                            byte[] ar1 = new byte[7];
                            ar1[0] = 0x33;
                            ar1[1] = 0x05;
                            ar1[3] = (byte) cmdid[cmdindex % 2];
                            ar1[5] = 0x12;
                            ar1[6] = (byte) 0xAA;
                            writeObd(ar1);

                            byte[] ar2 = new byte[7];
                            ar2[0] = 0x33;
                            ar2[1] = 0x05;
                            ar2[3] = (byte) cmdid[cmdindex % 2];
                            ar2[5] = 0x12;
                            ar2[6] = (byte) 0xAA;
                            writeObd(ar2);


                        }
                        break;
                        case 3801543:
                        case 7864775:
                        case 14352839: {
                            byte[] ar = new byte[7];
                            ar[0] = 0x33;
                            ar[1] = 0x05;
                            ar[3] = (byte) cmdid[cmdindex % 2];
                            ar[4] = 0x25;
                            ar[5] = 0x11;
                            ar[6] = (byte) 0xAA;
                            writeObd(ar);

                            byte[] ar1 = new byte[7];
                            ar1[0] = 0x33;
                            ar1[1] = 0x05;
                            ar1[3] = (byte) cmdid[cmdindex % 2];
                            ar1[4] = 0x25;
                            ar1[5] = 0x11;
                            ar1[6] = (byte) 0xAA;
                            writeObd(ar1);

                            byte[] ar2 = new byte[7];
                            ar2[0] = 0x33;
                            ar2[1] = 0x05;
                            ar2[3] = (byte) cmdid[cmdindex % 2];
                            ar2[4] = 0x25;
                            ar2[5] = 0x11;
                            ar2[6] = (byte) 0xAA;
                            writeObd(ar2);

                        }
                        break;
                        case 3867079:
                        case 7930311: {
                            byte[] ar = new byte[7];
                            ar[0] = 0x33;
                            ar[1] = 0x05;
                            ar[3] = (byte) cmdid[cmdindex % 2];
                            ar[4] = 0x25;
                            ar[5] = 0x12;
                            ar[6] = (byte) 0xAA;
                            writeObd(ar);

                            byte[] ar1 = new byte[7];
                            ar1[0] = 0x33;
                            ar1[1] = 0x05;
                            ar1[3] = (byte) cmdid[cmdindex % 2];
                            ar1[4] = 0x25;
                            ar1[5] = 0x12;
                            ar1[6] = (byte) 0xAA;
                            writeObd(ar1);

                            byte[] ar2 = new byte[7];
                            ar2[0] = 0x33;
                            ar2[1] = 0x05;
                            ar2[3] = (byte) cmdid[cmdindex % 2];
                            ar2[4] = 0x25;
                            ar2[5] = 0x12;
                            ar2[6] = (byte) 0xAA;
                            writeObd(ar2);
                        }
                        break;
                        case 3932615:
                        case 7995847: {
                            byte[] ar = new byte[7];
                            ar[0] = 0x33;
                            ar[1] = 0x05;
                            ar[3] = (byte) cmdid[cmdindex % 2];
                            ar[4] = 0x25;
                            ar[5] = 0x13;
                            ar[6] = (byte) 0xAA;
                            writeObd(ar);

                            byte[] ar1 = new byte[7];
                            ar1[0] = 0x33;
                            ar1[1] = 0x05;
                            ar1[3] = (byte) cmdid[cmdindex % 2];
                            ar1[4] = 0x25;
                            ar1[5] = 0x13;
                            ar1[6] = (byte) 0xAA;
                            writeObd(ar1);

                            byte[] ar2 = new byte[7];
                            ar2[0] = 0x33;
                            ar2[1] = 0x05;
                            ar2[3] = (byte) cmdid[cmdindex % 2];
                            ar2[4] = 0x25;
                            ar2[5] = 0x13;
                            ar2[6] = (byte) 0xAA;
                            writeObd(ar2);
                            break;
                        }
                        case 3998151:
                        case 8061383: {
                            byte[] ar = new byte[7];
                            ar[0] = 0x33;
                            ar[1] = 0x05;
                            ar[3] = (byte) cmdid[cmdindex % 2];
                            ar[4] = 0x25;
                            ar[5] = 0x14;
                            ar[6] = (byte) 0xAA;
                            writeObd(ar);

                            byte[] ar1 = new byte[7];
                            ar1[0] = 0x33;
                            ar1[1] = 0x05;
                            ar1[3] = (byte) cmdid[cmdindex % 2];
                            ar1[4] = 0x25;
                            ar1[5] = 0x14;
                            ar1[6] = (byte) 0xAA;
                            writeObd(ar1);

                            byte[] ar2 = new byte[7];
                            ar2[0] = 0x33;
                            ar2[1] = 0x05;
                            ar2[3] = (byte) cmdid[cmdindex % 2];
                            ar2[4] = 0x25;
                            ar2[5] = 0x14;
                            ar2[6] = (byte) 0xAA;
                            writeObd(ar2);
                            break;
                        }
                        default:
                            break;
                    }
                }
            } else {
                HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
                Recvflag = 5;
            }
        }
    };

    int[][] mWarnStatus = new int[0x10][0x08];
    /**
     * Alternating byte-3 values for the raw OBD frames, selected by cmdindex.
     */
    int[] cmdid = {0x22, 0xCC};
    int cmdindex = 0;

    /**
     * 时间
     */
    private Runnable mSendTime = new Runnable() {
        @Override
        public void run() {
            // Pushes the current time each second as command 0xC8 with hour, minute and a flag
            // byte: bit 7 marks PM and bit 6 marks 12-hour mode. Example: 15:30 sends 3, 30, 0xC0
            // in 12-hour mode and 15, 30, 0x80 in 24-hour mode. Hour 12 never sets the PM bit, and
            // hour 0 is sent as 0.
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();
            int mSys = DateFormat.is24HourFormat(App.getInstance()) ? 0 : 1;
            int mAmPm = 0;
            if (mSys == 1) {
                if (t.hour > 12) {
                    t.hour -= 12;
                    mAmPm = 1;
                }
            } else {
                if (t.hour > 12) {
                    mAmPm = 1;
                }
            }
            ToolkitDev
                    .writeMcu(0xE3, (byte) 0xC8, 3, t.hour, t.minute, (byte) ((mAmPm << 7) | (mSys << 6)));
        }
    };

    /**
     * Wraps a two-byte MCU command under 0xE3, the same value as the 227 used in the direct
     * writeMcu calls, with each value narrowed to a byte.
     */
    private void sendCmd(int cmd1, int cmd2, int cmd3) {
        ToolkitDev
                .writeMcu(0xE3, (byte) cmd1, 2, (byte) cmd2, (byte) cmd3);
    }

    private Runnable mE6Runnable = new Runnable() {
        @Override
        public void run() {
            // On every switch to an app other than 12 or 13, sends 0xC6/0xA1/0x82 and resets the
            // published auto request to 0.
            int appId = DataMain.sAppId;
            if (appId != 12 && appId != 13) {
                sendCmd(0xC6, 0xA1, 0x82);

                HandlerCanbus.update(U_AUTO_REQUEST, new int[]{0});
            }
        }
    };

    /**
     * Routes a digit 0 to 9 by the current app. Apps 8 and 9 get HandlerMain id 37 with {app, 8,
     * num}; app 4 selects track num - 1 for num above 0; app 1 selects presets 1 to 6; app 2 sends
     * Bluetooth key num + 2; apps 12 and 13 send MCU code 0x0D + num. Example for 3: track index
     * 2, preset 3, Bluetooth key 5 or code 0x10. Other apps ignore the digit.
     */
    void handleNum(int num) {
        if (DataMain.sAppId == 8 || DataMain.sAppId == 9) {
            HandlerMain.update(37, new int[]{DataMain.sAppId, 8, num});
        } else if (DataMain.sAppId == 4 && num > 0) {
            DataDvd.sCmd.track(num - 1);
        } else if (DataMain.sAppId == 1 && num > 0
                && num < 6 + 1) {
            HandlerRadio.selectChannel(num);
        } else if (DataMain.sAppId == 2) {
            switch (num) {
                case 0: {
                    DataBt.sCmd.key(2);
                }
                break;
                case 1: {
                    DataBt.sCmd.key(3);
                }
                break;
                case 2: {
                    DataBt.sCmd.key(4);
                }
                break;
                case 3: {
                    DataBt.sCmd.key(5);
                }
                break;
                case 4: {
                    DataBt.sCmd.key(6);
                }
                break;
                case 5: {
                    DataBt.sCmd.key(7);
                }
                break;
                case 6: {
                    DataBt.sCmd.key(8);
                }
                break;
                case 7: {
                    DataBt.sCmd.key(9);
                }
                break;
                case 8: {
                    DataBt.sCmd.key(10);
                }
                break;
                case 9: {
                    DataBt.sCmd.key(11);
                }
                break;
                default:
                    break;
            }
        } else if (DataMain.sAppId == 12 || DataMain.sAppId == 13) {
            switch (num) {
                case 0: {
                    sendCmd(0xC6, 0xA1, 0x0D);
                }
                break;
                case 1: {
                    sendCmd(0xC6, 0xA1, 0x0E);
                }
                break;
                case 2: {
                    sendCmd(0xC6, 0xA1, 0x0F);
                }
                break;
                case 3: {
                    sendCmd(0xC6, 0xA1, 0x10);
                }
                break;
                case 4: {
                    sendCmd(0xC6, 0xA1, 0x11);
                }
                break;
                case 5: {
                    sendCmd(0xC6, 0xA1, 0x12);
                }
                break;
                case 6: {
                    sendCmd(0xC6, 0xA1, 0x13);
                }
                break;
                case 7: {
                    sendCmd(0xC6, 0xA1, 0x14);
                }
                break;
                case 8: {
                    sendCmd(0xC6, 0xA1, 0x15);
                }
                break;
                case 9: {
                    sendCmd(0xC6, 0xA1, 0x16);
                }
                break;
                default:
                    break;
            }
        }
    }
}
