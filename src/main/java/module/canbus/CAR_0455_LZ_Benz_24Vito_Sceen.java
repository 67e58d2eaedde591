/*
 * Adapts one vehicle's CAN gateway to the head unit: framed bytes arrive through onReceive, which
 * reassembles them, checks them and passes each good frame to onHandle. onHandle turns the frames
 * into key events, radar distances, door, light and climate values for HandlerCanbus, and
 * reverse-camera page jumps. In the other direction, SendOBDData packs the cached climate,
 * turn-signal and volume values into a 0x84 frame written through writeObd. in() registers the
 * tick runnables and listeners, and out() removes them. Recvflag counts down the start-up sequence
 * after ACC and gates the periodic sends until it reaches 11. Persisted settings live in mSph and
 * are replayed during that sequence.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import app.DataApp;
import app.ObjApp;
import app.ToolkitApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;
import com.valdetra.jni.ToolsJni;

import dev.DataDev;
import dev.ToolkitDev;

import java.util.Locale;

import module.bt.DataBt;
import module.bt.EventBt;
import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.sound.DataSound;
import module.sound.EventSound;
import module.sound.HandlerSound;

import util.INotify;
import util.IReceiver;
import util.JumpPage;
import util.ModuleCallbackList;
import util.Print;
import util.SharedPreferencesHelper;
import util.log.LogType;

public class CAR_0455_LZ_Benz_24Vito_Sceen extends CanbusBase implements IReceiver {
    /**
     * Ids passed to HandlerCanbus.update for values this adapter adds beyond the lower shared ids
     * used in onHandle; they follow on from 98 up to U_CNT_MAX.
     */
    public static final int U_CAR_LIGHT_NEAR = 98;
    public static final int U_CAR_LIGHT_FAR = 99;
    public static final int U_CAR_LIGHT_LEFT = 100;
    public static final int U_CAR_LIGHT_RIGHT = 101;
    public static final int U_CAR_BELT_STATE = 102;
    public static final int U_CAR_FOOTBRAKE_STATE = 103;
    public static final int U_CAR_HANDBRAKE_STATE = 104;
    public static final int U_CAR_CUR_SPEED = 105;
    public static final int U_CAR_OIL_REMAINED = 106;
    public static final int U_CAR_EN_SPEED = 107;
    public static final int U_CAR_TOTAL_MILE = 108;
    public static final int U_CAR_UI_VOL = 109;
    public static final int U_CAR_ANDROID_UI_VOL = 110;
    public static final int U_CAR_VOICE_ANDROID = 111;
    public static final int U_CAR_D38_D1_B70 = 112;
    public static final int U_CAR_ALLSCREEN_ON = 113;
    public static final int U_CAR_PTO_CARUI_ON = 114;
    public static final int U_CAR_BACKCAR_DELAY_ON = 115;
    /**
     * Upper bound, exclusive, that register() checks before reading DataCanbus.DATA, so a callback
     * id of 116 or more gets no initial value.
     */
    public static final int U_CNT_MAX = 116;
    /**
     * App id seen on the previous NE_APP_ID notification; 255 acts as "none yet", so the first
     * real id always counts as a change in mCarDisNormal.
     */
    static int appId_prev = 255;
    /**
     * Keys into mSph for the persisted settings; each setter below writes its key and
     * CONTROL_CAR_ACCON reads it back with a default.
     */
    private final int CAR_UI_VOL_SET = 10;
    private final int ANDROID_UI_VOL_SET = 11;
    private final int CAR_VOICE_ANDROID_SET = 15;
    private final int CAR_ALLSCREEN_ON_SET = 23;
    private final int CAR_BACKDELAY_ON_SET = 24;
    private final int CAR_PTOCARUI_ON_SET = 25;
    /**
     * Row index into KeyCanKeyTable of the last non-zero key found in a 0x20 frame, or 255 when
     * none; the default branch uses it to send the release for the same key that was pressed.
     */
    int TemCanKey = 255;
    /**
     * Bits from the 0x24 frame: bit 2 of the second payload byte sets mbackCar, bit 6 sets
     * m360viewCar and bit 7 sets mRadarCar; they are compared with each new frame so actions fire
     * only on a change.
     */
    int mbackCar = 0;
    int m360viewCar = 0;
    int mRadarCar = 0;
    /**
     * iJumppage records that the reverse or 360-view logic opened the car UI itself, and
     * iPJumppage records the same for the radar bit; each is used later to decide whether to send
     * the key 6 pair and restore the source volume.
     */
    private boolean iJumppage = false;
    private boolean iPJumppage = false;
    /**
     * Source volume saved just before it is lowered for reversing, so that the exit path can put
     * it back.
     */
    int SrcVolPre = 0;
    int CanKey = 0;
    /**
     * Rows of {key code from a 0x20 frame, key code for HandlerAnalysis.keyEvent}; it is searched
     * linearly, so for a duplicate code only the first row counts. Codes with their own case in
     * onHandle never reach the table values.
     */
    int[][] KeyCanKeyTable = {
            {1, 34},
            {2, 35},
            {3, 32},
            {4, 33},
            {5, 82},
            {6, 81},
            {7, 80},
            {8, 5},
            {9, 54},
            {10, -1},
            {11, 18},
            {12, 6},
            {13, 55},
            {14, 1},
            {15, 38},
            {16, 2},
            {17, 18},
            {18, 26},
            {19, 50},
            {20, 13},
            {23, 3},
            {24, 4},
            {25, 16},
            {26, 0}
    };
    /**
     * Reassembly buffer for onReceive; bytes from several calls collect here until a whole frame
     * is present, and consumed bytes are shifted out at the end of each call.
     */
    private final byte[] DATA_MISC = new byte[1024];
    private int mSize = 0;
    /**
     * Scan position in DATA_MISC; it is reset to 0 after each compaction, so between calls a
     * pending frame always starts at index 0.
     */
    private int mFrameStartIndex = 0;
    /**
     * Non-zero only while a frame header has been seen but its checksum byte has not yet arrived;
     * it then holds that checksum's index relative to the frame start.
     */
    private int mChecksumIndex = 0;
    /**
     * Persisted settings store named after this class; addTick/removeTick in in() and out()
     * bracket its use, and putDelay is used for writes.
     */
    private SharedPreferencesHelper mSph = new SharedPreferencesHelper(getClass().getSimpleName(), 32);
    /**
     * Last press state (0, 1 or 2) from a 0x20 frame, shared by keys 0x08, 0x0c and 0x10, so a
     * transition is judged against whichever of them came last.
     */
    int pressstate = 0;
    String Canbusver = "";
    String Pannelver = "";
    int ColorLightvalue = 0;
    /**
     * Climate values cached from the 0x27 frame so that SendOBDData can copy them into the
     * outgoing frame.
     */
    int RearAirWinlev = 0;
    int RearAirTemp = 0;
    int FrontAirWinlev = 0;
    int FrontAirTemp = 0;
    int FrontAirTempRight = 0;
    int VolumeValue = 0;
    /**
     * Turn-signal bits from the 0x35 frame, cached to choose the blink code in SendOBDData.
     */
    int Leftlight = 0;
    int Rightlight = 0;
    /**
     * Tick counter driving the blink code in SendOBDData; its parity decides whether the
     * turn-signal byte is on or 0.
     */
    int ligtcnt = 0;
    /**
     * One-second tick: it advances the blink counter and, once the start-up sequence has finished
     * (Recvflag 11), resends the OBD frame.
     */
    Runnable CONTROL_OBD_DATA = new Runnable() {
        @Override
        public void run() {
            ligtcnt++;
            if (Recvflag == 11) {
                SendOBDData();
                // The wrap happens after the send, so the sent counter values run 1,2,3,1,2,3…,
                // which gives the blink byte the pattern off, on, off, off, on, off.
                if (ligtcnt > 2) {
                    ligtcnt = 0;
                }
            }
        }
    };
    /**
     * Volume or mute listener that copies the current source volume into the OBD frame and sends
     * it at once.
     */
    Runnable setVol2Ic = new Runnable() {
        @Override
        public void run() {
            if (DataSound.sMuteSrc == 1 || DataSound.sVolDst == 0) {
                // A muted source or a zero volume is sent as 255 instead of 0.
                VolumeValue = 255;
                SendOBDData();
            } else {
                VolumeValue = DataSound.sVolDst;
                SendOBDData();
            }
        }
    };
    /**
     * One-second countdown for the delayed exit from the reverse view, active only when
     * mCarBackDelayOn is 1 and host reverse handling is off; the 0x24 handler arms it by setting
     * mCarBackDelayTime to 10.
     */
    Runnable CONTROL_BACKDELAY_CNT = new Runnable() {
        @Override
        public void run() {
            if (DataMain.sHostbackcarEnable == 0) {
                ObjApp.getMsgView().msg(LogType.CANBUS, "mCarBackDelayTime  = " + mCarBackDelayTime + "----DataMain.sAppId = " + DataMain.sAppId);
                if (mCarBackDelayOn == 1) {
                    if (mCarBackDelayTime > 0) {
                        mCarBackDelayTime--;
                    }
                    // Once the count reaches 0 with neither camera bit set, the same restore as
                    // the immediate path in the 0x24 handler runs; later ticks find iJumppage
                    // false and only rewrite the property.
                    if (mCarBackDelayTime <= 0 && mbackCar == 0 && m360viewCar == 0) {
                        // Short pause before the top-page check.
                        ToolkitApp.threadSleep(100L);
                        if (iJumppage && JumpPage.isCarUiTop()) {
                            HandlerAnalysis.keyEvent(6, 0);
                            HandlerAnalysis.keyEvent(6, 1);
                        }
                        if (iJumppage) {
                            HandlerSound.volSrc(SrcVolPre);
                        }

                        // Clears the flag that the 0x24 handler sets on entering reverse and that
                        // cmd case 2 reads before changing the volume.
                        SystemProperties.set("persist.lesc.video.ignore", "false");
                        iJumppage = false;
                    }
                }
            }
        }
    };

    /**
     * Fills in the checksum and writes one frame to the CAN bus; arrays of length 2 or less are
     * ignored.
     */
    public static void writeObd(byte[] data) {
        if (data != null && data.length > 2) {
            // checksum: inverted sum of the bytes from index 1, stored in the last byte
            byte checksum = 0;
            // The loop also adds the last byte, so callers must leave it 0. Example for
            // {2E,81,01,01,00}: 0x81+0x01+0x01+0x00 = 0x83, and 0x83 ^ 0xFF = 0x7C is stored in
            // the last byte.
            final int iLen = data.length - 1;
            for (int i = 1; i <= iLen; i++) {
                checksum = (byte) (checksum + data[i]);
            }
            checksum = (byte) (checksum ^ 0xff);
            data[iLen] = checksum;
            ToolkitDev.writeCanbusDirect(data);
            ObjApp.getMsgView().msg(LogType.CANBUS, "WR OBD---->: " + Print.hex(data, 0, data.length));
        }
    }

    /**
     * Start-up state: 10 after ACC, counted down 9…1 by CONTROL_CAR_ACCON while it sends the
     * initial commands, and 11 once the sequence is over or a 0x7f frame arrives; the OBD tick and
     * the radar page jump wait for 11.
     */
    int Recvflag = 0x0a;

    /**
     * Reassembles frames of the form 0x2E, type, length, payload (length bytes), checksum from
     * chunks of any size, and passes each frame whose checksum matches to onHandle and
     * acknowledges it with a single 0xFF byte.
     */
    @Override
    public void onReceive(byte[] datas) {
        if (datas != null) {
            ObjApp.getMsgView().msg(LogType.CANBUS, "OBD Rcv--> " + Print.hex(datas, 0, datas.length));
        }

        if (datas != null && datas.length > 0) {
            // If the new chunk would not fit, everything buffered, including a pending partial
            // frame, is dropped and parsing starts over at this chunk.
            if (mSize + datas.length > DATA_MISC.length) {
                mSize = 0;
                mFrameStartIndex = 0;
                mChecksumIndex = 0;
            }

            System.arraycopy(datas, 0, DATA_MISC, mSize, datas.length);
            mSize += datas.length;

            // finish a frame that was incomplete in the previous chunk
            if (mChecksumIndex != 0) {
                // The pending frame's checksum has still not arrived, so the bytes are kept and
                // parsing waits for the next chunk.
                if (mChecksumIndex >= mSize) {
                    return;
                }

                // The pending frame was moved to index 0 by the compaction below, so its type is
                // at index 1 and the sum runs from there up to the checksum.
                byte checksum = DATA_MISC[1];
                for (int i = 2; i < mChecksumIndex; i++) {
                    checksum = (byte) (checksum + DATA_MISC[i]);
                }
                checksum = (byte) (checksum ^ 0xff);
                if (checksum == DATA_MISC[mChecksumIndex]) {
                    onHandle(DATA_MISC, 1, mChecksumIndex - 1);
                    // Each accepted frame is acknowledged on the canbus serial port before
                    // scanning goes on.
                    DataDev.SERIAL_CANBUS.write(new byte[]{(byte) 0xFF});
                    mFrameStartIndex = mChecksumIndex + 1;
                } else {
                    // On a bad checksum the header byte at 0 is skipped and the scan restarts at
                    // 1, looking for the next 0x2E.
                    mFrameStartIndex = 1;
                }

                mChecksumIndex = 0;
            }

            // frame: 0x2E, type, length, payload, checksum
            final int iMax = mSize - 2;
            while (mFrameStartIndex < iMax) {
                if (DATA_MISC[mFrameStartIndex] == 0x2E) {
                    // The checksum index is start + 3 + length. Example: a frame at 5 with length
                    // 2 has type at 6, length at 7, payload at 8–9 and checksum at 10.
                    mChecksumIndex = DATA_MISC[mFrameStartIndex + 2] & 0xff;
                    mChecksumIndex += mFrameStartIndex + 3;

                    // The frame is not complete yet, so its checksum index is stored relative to
                    // its start and the loop stops; the compaction moves the frame to 0, so that
                    // index is then absolute.
                    if (mChecksumIndex >= mSize) {
                        mChecksumIndex -= mFrameStartIndex;
                        break;
                    }

                    // Inverted 8-bit sum of the type, length and payload bytes, matching the
                    // scheme used by writeObd for outgoing frames.
                    byte checksum = DATA_MISC[mFrameStartIndex + 1];
                    for (int i = mFrameStartIndex + 2; i < mChecksumIndex; i++) {
                        checksum = (byte) (checksum + DATA_MISC[i]);
                    }
                    checksum = (byte) (checksum ^ 0xff);
                    if (checksum == DATA_MISC[mChecksumIndex]) {
                        // offset points at the type byte and size counts type, length and payload;
                        // for 2E 20 02 0A 01 cs at 0 this is onHandle(buf, 1, 4), and the payload
                        // starts at offset + 2.
                        onHandle(DATA_MISC, mFrameStartIndex + 1, mChecksumIndex - mFrameStartIndex - 1);
                        DataDev.SERIAL_CANBUS.write(new byte[]{(byte) 0xFF});
                        // Moves to the checksum byte; the increment below then steps past it to
                        // the next frame.
                        mFrameStartIndex = mChecksumIndex;
                    }

                    // Cleared after both a match and a mismatch; after a mismatch the scan just
                    // moves on by one byte.
                    mChecksumIndex = 0;
                }

                mFrameStartIndex++;
            }

            // Drops the consumed bytes by shifting the rest to the front, so that a partial frame
            // or leftover bytes start at index 0 for the next call.
            if (mFrameStartIndex != 0) {
                mSize -= mFrameStartIndex;
                if (mSize != 0) {
                    System.arraycopy(DATA_MISC, mFrameStartIndex, DATA_MISC, 0, mSize);
                }

                mFrameStartIndex = 0;
            }
        } else {
            // Empty or null reads only pause the calling thread for 100 ms.
            ToolkitApp.threadSleep(100L);
        }
    }

    /**
     * Dispatches one verified frame on its type byte at datas[offset]; payload byte n is at
     * datas[offset + 2 + n], and types not listed are ignored.
     */
    @Override
    public void onHandle(byte[] datas, int offset, int size) {
        switch (datas[offset]) {
            case 0x06:
                // Type 0x06: the first payload byte picks a group, the second is a repeat count
                // and the third the action.
                switch (datas[offset + 2] & 255) {
                    case 2:
                        // The action is repeated count times, and a ControlAir action blocks for
                        // at least 200 ms on each pass, so a count of 3 holds this thread for
                        // about 600 ms.
                        final int iMax = (datas[offset + 3] & 255);
                        for (int j = 0; j < iMax; j++) {
                            switch (datas[offset + 4] & 255) {
                                case 2:
                                    ControlAir(0x30);
                                    break;
                                case 3:
                                    ControlAir(0x33);
                                    break;
                                case 4:
                                    ControlAir(0x1c);
                                    break;
                                case 5:
                                    ControlAir(0x12);
                                    break;
                                case 6:
                                    ControlAir(0x14);
                                    break;
                                case 0x07:
                                    HandlerAnalysis.keyEvent(8, 0);
                                    HandlerAnalysis.keyEvent(8, 1);
                                    break;
                            }
                        }
                        break;
                    case 3:
                        final int iMax11 = (datas[offset + 3] & 255);
                        for (int j = 0; j < iMax11; j++) {
                            switch (datas[offset + 4] & 255) {
                                case 2:
                                    ControlAir(0x31);
                                    break;
                                case 3:
                                    ControlAir(0x34);
                                    break;
                                case 4:
                                    ControlAir(0x1d);
                                    break;
                                case 5:
                                    ControlAir(0x13);
                                    break;
                                case 6:
                                    ControlAir(0x15);
                                    break;
                                case 7:
                                    HandlerAnalysis.keyEvent(7, 0);
                                    HandlerAnalysis.keyEvent(7, 1);
                                    break;
                            }
                        }
                        break;
                    case 0x11:
                        switch (datas[offset + 3] & 255) {
                            case 0x01:
                                if ((datas[offset + 4] & 255) == 0x07) {
                                    HandlerAnalysis.keyEvent(12, 0);
                                    HandlerAnalysis.keyEvent(12, 1);
                                }
                                break;
                        }
                        break;
                }
                break;
            case 0x29:
                // Type 0x29 passes the second payload byte through, with bit 0 of the first
                // payload byte inverted into the third argument.
                HandlerCanbus.HandguijNew2(datas[offset + 3], 0, (datas[offset + 2] & 1) == 1 ? 0 : 1, 50);
                break;
            case 0x20:
                // Type 0x20 is a key frame: B0 is the key code and B1 the press state.
                int B0 = (datas[offset + 2]);
                int B1 = (datas[offset + 3]);

                CanKey = B0 & 255;
                int i;
                // If the code is missing from the table, i ends at KeyCanKeyTable.length, which
                // the default branch checks before indexing. A code of 0 never updates TemCanKey,
                // so a release frame can carry code 0.
                for (i = 0; i < KeyCanKeyTable.length; i++) {
                    if (CanKey == KeyCanKeyTable[i][0]) {
                        if (CanKey != 0) {
                            TemCanKey = i;
                        }
                        break;
                    }
                }
                // The cases below are chosen before the table mapping, so their table rows (for
                // example 10 → -1) are never sent.
                switch (CanKey) {
                    // Key 0x0a on press opens the car UI unless the car video app is already on
                    // top.
                    case 0x0a:
                        if ((B1 & 255) == 1) {
                            if (!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                                JumpPage.carUI();
                            }
                        }
                        break;
                    case 0x0c:
                        // Only a change of press state is acted on. From 1 to 2, the page jump or
                        // the key pair is sent, or nothing while a camera bit is set; from 1 to 0
                        // outside the video app, the key pair is sent.
                        if (pressstate != B1) {
                            if (JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                                if (B1 == 2 && pressstate == 1) {
                                    if (mbackCar == 0 && m360viewCar == 0) {
                                        HandlerAnalysis.keyEvent(6, 0);
                                        HandlerAnalysis.keyEvent(6, 1);
                                    }
                                }
                            } else {
                                if (B1 == 2 && pressstate == 1) {
                                    JumpPage.carUI();
                                } else if (B1 == 0 && pressstate == 1) {
                                    HandlerAnalysis.keyEvent(6, 0);
                                    HandlerAnalysis.keyEvent(6, 1);
                                }

                            }
                            pressstate = B1;
                        }
                        break;
                    case 0x08:
                        if (pressstate != B1) {
                            if (JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                                if (B1 == 2 && pressstate == 1) {
                                    if (mbackCar == 0 && m360viewCar == 0) {
                                        HandlerAnalysis.keyEvent(5, 0);
                                        HandlerAnalysis.keyEvent(5, 1);
                                    }
                                }
                            } else {
                                if (B1 == 2 && pressstate == 1) {
                                    JumpPage.carUI();
                                } else if (B1 == 0 && pressstate == 1) {
                                    HandlerAnalysis.keyEvent(5, 0);
                                    HandlerAnalysis.keyEvent(5, 1);
                                }
                            }
                            pressstate = B1;
                        }
                        break;
                    case 0x0d:
                        // These three keys send their mapped pair only on press and only when the
                        // car video app is not on top.
                        if ((B1 & 255) == 1 && !JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                            HandlerAnalysis.keyEvent(55, 0);
                            HandlerAnalysis.keyEvent(55, 1);
                        }
                        break;
                    case 0x0e:
                        if ((B1 & 255) == 1 && !JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                            HandlerAnalysis.keyEvent(1, 0);
                            HandlerAnalysis.keyEvent(1, 1);
                        }
                        break;
                    case 0x0f:
                        if ((B1 & 255) == 1 && !JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                            HandlerAnalysis.keyEvent(38, 0);
                            HandlerAnalysis.keyEvent(38, 1);
                        }
                        break;
                    case 0x10:
                        if (pressstate != B1) {
                            if (JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                                if (B1 == 2 && pressstate == 1) {
                                    if (mbackCar == 0 && m360viewCar == 0) {
                                        HandlerAnalysis.keyEvent(5, 0);
                                        HandlerAnalysis.keyEvent(5, 1);
                                    }
                                }
                            } else if (B1 == 2 && pressstate == 1) {
                                JumpPage.carUI();
                            }
                            pressstate = B1;
                        }
                        break;
                    case 0x15:
                        // These keys are forwarded only when the voice-to-Android setting
                        // (mCarVoiceAndroid) is 1.
                        if (mCarVoiceAndroid == 1 && (B1 & 255) == 1) {
                            HandlerAnalysis.keyEvent(7, 0);
                            HandlerAnalysis.keyEvent(7, 1);
                        }
                        break;
                    case 0x16:
                        if (mCarVoiceAndroid == 1 && (B1 & 255) == 1) {
                            HandlerAnalysis.keyEvent(8, 0);
                            HandlerAnalysis.keyEvent(8, 1);
                        }
                        break;
                    case 0x1a:
                        if (mCarVoiceAndroid == 1 && (B1 & 255) == 1) {
                            HandlerAnalysis.keyEvent(12, 0);
                            HandlerAnalysis.keyEvent(12, 1);
                        }
                        break;
                    // Table-driven keys: press state 1 sends the mapped code with 0, and state 0
                    // sends the remembered code with 1. Example: key 3 maps to row 2, so a press
                    // sends keyEvent(32, 0) and the next release sends keyEvent(32, 1).
                    default:
                        if ((B1 & 255) == 1) {
                            if (i < KeyCanKeyTable.length) {
                                HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                            }
                        } else if ((B1 & 255) == 0) {
                            // The release uses the row saved at press time, so it still goes to
                            // the right key when the release frame carries a different code.
                            if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 255) {
                                HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                            }
                            TemCanKey = 255;
                        }
                        break;
                }
                break;

            case 0x23:

                // Type 0x23 carries four front radar distances as raw bytes.
                int radarFl = datas[offset + 2] & 255;
                int radarFml = datas[offset + 3] & 255;
                int radarFmr = datas[offset + 4] & 255;
                int radarFr = datas[offset + 5] & 255;
                // With all four readings at 0 the radar display is switched off.
                if (radarFl == 0 && radarFml == 0 && radarFmr == 0 && radarFr == 0) {
                    HandlerMain.radar(0);
                } else {
                    // Any change in a reading, while the radar bit is set and the reverse bit is
                    // not, brings up the radar display and arms the one-second CONTROL_CAR_RADAR
                    // tick with radarnum 8.
                    if (Type1Xp1Data.RadarFl != radarFl || Type1Xp1Data.RadarFml != radarFml || Type1Xp1Data.RadarFmr != radarFmr || Type1Xp1Data.RadarFr != radarFr) {
                        if (mRadarCar == 1 && mbackCar == 0) {
                            HandlerMain.radar(1);
                            Type1Xp1Data.radarnum = 8;
                            HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
                        }
                    }
                }

                // Stored after the comparison so that the next frame is compared with this one.
                Type1Xp1Data.RadarFl = radarFl;
                Type1Xp1Data.RadarFml = radarFml;
                Type1Xp1Data.RadarFmr = radarFmr;
                Type1Xp1Data.RadarFr = radarFr;

                // The corner sensors go through CarGetRadarDistance34 and the middle ones through
                // CarGetRadarDistance.
                HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance34(datas[offset + 2] & 255));
                HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance(datas[offset + 3] & 255));
                HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance(datas[offset + 4] & 255));
                HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance34(datas[offset + 5] & 255));

                break;
            case 0x22:
                // Type 0x22 carries the rear radar distances, using the same corner/middle
                // conversion without the display logic.
                HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance34(datas[offset + 2] & 255));
                HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance(datas[offset + 3] & 255));
                HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance(datas[offset + 4] & 255));
                HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance34(datas[offset + 5] & 255));
                break;
            case 0x30:
                // The payload is the whole frame minus the type and length bytes; the text is
                // shown together with the panel version.
                Canbusver = new String(datas, offset + 2, size - 2);
                HandlerCanbus.canbusVer(Canbusver + "--" + Pannelver);
                break;
            case 0x7f:
                Pannelver = new String(datas, offset + 2, size - 2);
                HandlerCanbus.canbusVer(Canbusver + "--" + Pannelver);
                // A panel version frame also ends the start-up countdown: CONTROL_CAR_ACCON sees
                // Recvflag 11, its decrement gives 10, and it removes itself.
                Recvflag = 11;
                SendOBDData();
                break;
            case 0x38:
                HandlerCanbus.update(U_CAR_D38_D1_B70, new int[]{datas[offset + 3] & 0xff});
                break;
            case 0x35:
                // Big-endian 16-bit value from two payload bytes; 0x0B, 0xB8 gives 0x0BB8 = 3000.
                HandlerCanbus.update(U_CAR_EN_SPEED, new int[]{((datas[offset + 6] << 8) & 0xff00) | (datas[offset + 7] & 0xff)});

                HandlerCanbus.update(U_CAR_OIL_REMAINED, new int[]{((datas[offset + 13] << 8) & 0xff00) | (datas[offset + 14] & 0xff)});
                HandlerCanbus.update(U_CAR_CUR_SPEED, new int[]{datas[offset + 3] & 0xff});
                HandlerCanbus.update(U_CAR_LIGHT_NEAR, new int[]{(datas[offset + 2] >> 2) & 1});
                HandlerCanbus.update(U_CAR_LIGHT_FAR, new int[]{(datas[offset + 2] >> 3) & 1});
                //左转向
                HandlerCanbus.update(U_CAR_LIGHT_LEFT, new int[]{(datas[offset + 2] >> 4) & 1});
                // The turn bits are cached here for the OBD frame and also passed to the 360-view
                // handler below.
                Leftlight = (datas[offset + 2] >> 4) & 1;
                //右转向
                HandlerCanbus.update(U_CAR_LIGHT_RIGHT, new int[]{(datas[offset + 2] >> 5) & 1});
                Rightlight = (datas[offset + 2] >> 5) & 1;

                // The right-turn bit is passed first and the left-turn bit second.
                Type1Xp1Data.WCCanbusRightAndLeft360View((datas[offset + 2] >> 5) & 1, (datas[offset + 2] >> 4) & 1, 0);
                break;
            case 0x24:
                int b0 = datas[offset + 2];
                // The first two door bits swap ids when the driver sits on the right.
                if (DataCanbus.sDriverOnRight == 0) {
                    HandlerCanbus.update(2, new int[]{(b0 >> 7) & 1});
                    HandlerCanbus.update(1, new int[]{(b0 >> 6) & 1});
                } else {
                    HandlerCanbus.update(2, new int[]{(b0 >> 6) & 1});
                    HandlerCanbus.update(1, new int[]{(b0 >> 7) & 1});
                }
                HandlerCanbus.update(4, new int[]{(b0 >> 5) & 1});
                HandlerCanbus.update(3, new int[]{(b0 >> 4) & 1});
                HandlerCanbus.update(5, new int[]{(b0 >> 3) & 1});
                HandlerCanbus.update(0, new int[]{(b0 >> 2) & 1});
                // The belt and handbrake bits come from the second payload byte, as do the camera
                // bits below.
                HandlerCanbus.update(U_CAR_BELT_STATE, new int[]{(datas[offset + 3] >> 5) & 1});
                HandlerCanbus.update(U_CAR_HANDBRAKE_STATE, new int[]{(datas[offset + 3] >> 3) & 1});
                // The reverse and 360 bits are copied only when either one changes; the page and
                // volume logic then runs once for that change, and only when host reverse handling
                // is off.
                if (mbackCar != ((datas[offset + 3] >> 2) & 1) || m360viewCar != ((datas[offset + 3] >> 6) & 1)) {
                    mbackCar = ((datas[offset + 3] >> 2) & 1);
                    m360viewCar = ((datas[offset + 3] >> 6) & 1);
                    if (DataMain.sHostbackcarEnable == 0) {
                        if (mbackCar == 1 || m360viewCar == 1) {

                            if (mbackCar == 1) {
                                // The ignore flag is set before the page jump, with a 50 ms pause;
                                // cmd case 2 checks it before setting the car UI volume.
                                SystemProperties.set("persist.lesc.video.ignore", "true");
                                ToolkitApp.threadSleep(50L);
                            }

                            if (!JumpPage.isCarUiTop()) {
                                iJumppage = true;
                                JumpPage.carUI();
                                // Lowered volume = source × percent / max, rounded, or 0 when
                                // reverse mute is on. Example: source 20 at 50 of 100 gives 10.
                                int CUR = (int) (DataSound.sBackcarMute == 0 ? (DataSound.sVolSrc * DataSound.sBackcarPercent / DataSound.sBackcarPercentMax + 0.5f) : 0);
                                SrcVolPre = DataSound.sVolSrc;
                                HandlerSound.volSrc(CUR);
                            }
                            HandlerMain.radar(0);
                        } else if (mbackCar == 0 && m360viewCar == 0) {
                            // With the delay setting off, the exit restore runs at once: the key 6
                            // pair if this code opened the car UI and it is still on top, then the
                            // saved volume and the ignore flag.
                            if (mCarBackDelayOn == 0) {
                                ToolkitApp.threadSleep(100L);
                                if (iJumppage && JumpPage.isCarUiTop()) {
                                    HandlerAnalysis.keyEvent(6, 0);
                                    HandlerAnalysis.keyEvent(6, 1);
                                }
                                if (iJumppage) {
                                    HandlerSound.volSrc(SrcVolPre);
                                }
                                ToolkitApp.threadSleep(50L);
                                SystemProperties.set("persist.lesc.video.ignore", "false");
                                iJumppage = false;
                            } else {
                                // With the delay setting on, the restore is left to
                                // CONTROL_BACKDELAY_CNT, which counts these 10 seconds down.
                                mCarBackDelayTime = 10;
                            }
                        }
                    }
                }

                // The radar bit is acted on only when it changes.
                if (mRadarCar != ((datas[offset + 3] >> 7) & 1)) {
                    mRadarCar = ((datas[offset + 3] >> 7) & 1);
                    // Only with the bit set, no reverse and start-up finished does the radar open
                    // the car UI or the radar display, depending on the setting; any other change
                    // undoes this.
                    if (mRadarCar == 1 && mbackCar == 0 && Recvflag == 11) {

                        if (mCarPToCarUIOn == 1) {
                            if (!JumpPage.isCarUiTop()) {
                                iPJumppage = true;
                                JumpPage.carUI();
                            }
                        } else {
                            HandlerMain.radar(1);
                        }
                    } else {
                        // The key 6 pair is sent only if the radar logic opened the car UI itself
                        // and the car UI is still on top.
                        if (mCarPToCarUIOn == 1) {
                            if (iPJumppage && JumpPage.isCarUiTop()) {
                                HandlerAnalysis.keyEvent(6, 0);
                                HandlerAnalysis.keyEvent(6, 1);
                            }
                            iPJumppage = false;
                        } else {
                            HandlerMain.radar(0);
                        }
                    }
                }
                break;

            case 0x27:
                // Type 0x27 is the climate frame: each of the first two payload bytes is split
                // into single-bit values.
                HandlerCanbus.update(10, new int[]{(datas[offset + 2] >> 7) & 1});
                HandlerCanbus.update(11, new int[]{(datas[offset + 2] >> 6) & 1});
                HandlerCanbus.update(12, new int[]{(datas[offset + 2] >> 5) & 1});
                HandlerCanbus.update(13, new int[]{(datas[offset + 2] >> 4) & 1});
                HandlerCanbus.update(65, new int[]{(datas[offset + 2] >> 3) & 1});
                HandlerCanbus.update(15, new int[]{(datas[offset + 2] >> 2) & 1});
                HandlerCanbus.update(16, new int[]{(datas[offset + 2] >> 1) & 1});
                HandlerCanbus.update(62, new int[]{(datas[offset + 2] >> 0) & 1});
                HandlerCanbus.update(18, new int[]{(datas[offset + 3] >> 7) & 1});
                HandlerCanbus.update(19, new int[]{(datas[offset + 3] >> 6) & 1});
                HandlerCanbus.update(20, new int[]{(datas[offset + 3] >> 5) & 1});
                HandlerCanbus.update(49, new int[]{(datas[offset + 3] >> 4) & 1});
                HandlerCanbus.update(22, new int[]{(datas[offset + 3] >> 3) & 1});
                HandlerCanbus.update(23, new int[]{(datas[offset + 3] >> 2) & 1});
                HandlerCanbus.update(24, new int[]{(datas[offset + 3] >> 1) & 1});
                HandlerCanbus.update(50, new int[]{(datas[offset + 3] >> 0) & 1});
                int B4 = datas[offset + 4] & 0xff;
                int B5 = datas[offset + 5] & 0xff;
                // When this property is true the left and right temperature bytes are swapped.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    B4 = datas[offset + 5] & 0xff;
                    B5 = datas[offset + 4] & 0xff;
                }
                // Temperature bytes: 255 gives -3, 0 gives -2, values outside 30–64 give -1, and
                // the rest are multiplied by 5, so 44 gives 220.
                switch (B4) {
                    case 255:
                        HandlerCanbus.update(27, new int[]{-3});
                        break;
                    default:
                        if (B4 < 30 || B4 > 64) {
                            HandlerCanbus.update(27, new int[]{-1});
                        } else {
                            HandlerCanbus.update(27, new int[]{B4 * 5});
                        }
                        break;
                    case 0:
                        HandlerCanbus.update(27, new int[]{-2});
                        break;
                }

                switch (B5) {
                    case 255:
                        HandlerCanbus.update(28, new int[]{-3});
                        break;
                    default:
                        if (B5 < 30 || B5 > 64) {
                            HandlerCanbus.update(28, new int[]{-1});
                        } else {
                            HandlerCanbus.update(28, new int[]{B5 * 5});
                        }
                        break;
                    case 0:
                        HandlerCanbus.update(28, new int[]{-2});
                        break;
                }

                // The raw bytes, not the converted values, are cached for the OBD frame.
                FrontAirTemp = B4;
                FrontAirTempRight = B5;
                HandlerCanbus.update(21, new int[]{(datas[offset + 6] >> 0) & 0xf});
                HandlerCanbus.update(33, new int[]{(datas[offset + 6] >> 4) & 1});
                HandlerCanbus.update(56, new int[]{(datas[offset + 6] >> 5) & 1});
                // The front wind level is cached as the whole byte, including bits 4 and 5, while
                // the rear level below keeps only the low nibble.
                FrontAirWinlev = (datas[offset + 6]) & 255;
                HandlerCanbus.update(29, new int[]{(datas[offset + 7] >> 5) & 7});
                HandlerCanbus.update(30, new int[]{(datas[offset + 7] >> 2) & 7});
                HandlerCanbus.update(37, new int[]{(datas[offset + 7] >> 0) & 1});
                int B8 = datas[offset + 8] & 0xff;
                int B9 = datas[offset + 9] & 0xff;

                switch (B8) {
                    case 255:
                        HandlerCanbus.update(40, new int[]{-3});
                        break;
                    default:
                        if (B8 < 30 || B8 > 64) {
                            HandlerCanbus.update(40, new int[]{-1});
                        } else {
                            HandlerCanbus.update(40, new int[]{B8 * 5});
                        }
                        break;
                    case 0:
                        HandlerCanbus.update(40, new int[]{-2});
                        break;
                }

                switch (B9) {
                    case 255:
                        HandlerCanbus.update(41, new int[]{-3});
                        break;
                    default:
                        if (B9 < 30 || B9 > 64) {
                            HandlerCanbus.update(41, new int[]{-1});
                        } else {
                            HandlerCanbus.update(41, new int[]{B9 * 5});
                        }
                        break;

                    case 0:
                        HandlerCanbus.update(41, new int[]{-2});
                        break;
                }

                // Only the left rear temperature is cached for the OBD frame.
                RearAirTemp = B8;
                HandlerCanbus.update(43, new int[]{(datas[offset + 10] >> 4) & 1});
                HandlerCanbus.update(44, new int[]{(datas[offset + 10]) & 0xf});
                RearAirWinlev = (datas[offset + 10]) & 0xf;
                HandlerCanbus.update(46, new int[]{(datas[offset + 11] >> 4) & 1});
                HandlerCanbus.update(47, new int[]{(datas[offset + 11] >> 5) & 1});
                HandlerCanbus.update(82, new int[]{(datas[offset + 11] >> 2) & 1});
                HandlerCanbus.update(83, new int[]{(datas[offset + 11] >> 1) & 1});
                // Every climate frame is echoed to the OBD side with the updated values.
                SendOBDData();
                break;

        }
    }

    /**
     * Sends command c with state 1, then with state 0 after 200 ms, blocking the calling thread
     * for that time.
     */
    private void ControlAir(int c) {
        ToolkitDev.writeMcu(227, (byte) 0xcb, 2, c, 1);
        ToolkitApp.threadSleep(200L);
        ToolkitDev.writeMcu(227, (byte) 0xcb, 2, c, 0);
    }

    /**
     * Builds the 12-byte 0x84 frame (header, type, length 8, eight values, checksum). Nothing is
     * sent when the canbus id is 7406023.
     */
    private void SendOBDData() {
        if (DataCanbus.sCanbusId != 7406023) {
            // byte 3 carries the turn-signal blink state, the last byte is the checksum
            if (Leftlight == 1 && Rightlight == 0) {
                // Byte 3 is 1 for left, 2 for right and 3 for both, but only on even counter
                // values; otherwise it is 0.
                byte[] bytes = new byte[]{
                        0x2E, (byte) 0x84, 8, (byte) ((ligtcnt % 2) == 0 ? 1 : 0), (byte) ColorLightvalue, (byte) RearAirWinlev, (byte) RearAirTemp,
                        (byte) FrontAirWinlev, (byte) FrontAirTemp,
                        (byte) FrontAirTempRight, (byte) VolumeValue, 0
                };
                writeObd(bytes);
            } else if (Leftlight == 0 && Rightlight == 1) {
                byte[] bytes = new byte[]{
                        0x2E, (byte) 0x84, 8, (byte) ((ligtcnt % 2) == 0 ? 2 : 0), (byte) ColorLightvalue, (byte) RearAirWinlev, (byte) RearAirTemp,
                        (byte) FrontAirWinlev, (byte) FrontAirTemp,
                        (byte) FrontAirTempRight, (byte) VolumeValue, 0
                };
                writeObd(bytes);
            } else if (Leftlight == 1 && Rightlight == 1) {
                byte[] bytes = new byte[]{
                        0x2E, (byte) 0x84, 8, (byte) ((ligtcnt % 2) == 0 ? 3 : 0), (byte) ColorLightvalue, (byte) RearAirWinlev, (byte) RearAirTemp,
                        (byte) FrontAirWinlev, (byte) FrontAirTemp,
                        (byte) FrontAirTempRight, (byte) VolumeValue, 0
                };
                writeObd(bytes);
            } else {
                // With no turn signal the byte is 0 whatever the counter.
                byte[] bytes = new byte[]{
                        0x2E, (byte) 0x84, 8, 0, (byte) ColorLightvalue, (byte) RearAirWinlev, (byte) RearAirTemp,
                        (byte) FrontAirWinlev, (byte) FrontAirTemp,
                        (byte) FrontAirTempRight, (byte) VolumeValue, 0
                };
                writeObd(bytes);
            }
        }
    }

    /**
     * Declares the features this car exposes and, unless the id is 7406023, registers the
     * listeners and ticks that out() removes.
     */
    @Override
    public void in() {
        mSph.addTick();
        // The capability flags are set on every call, including for id 7406023.
        CANBUS_INFO.mAppShow = new String[]{
                "com.valdetra.canbus"
        };
        CANBUS_INFO.mExistDoor = 1;

        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistAirControl = 1;
        CANBUS_INFO.mExistCarUI = 1;

        CANBUS_INFO.mExistCarVol = 0;
        CANBUS_INFO.mExistCarField = 0;
        CANBUS_INFO.mExistCarEq = 0;
        CANBUS_INFO.mExistRotating = 0;

        CANBUS_INFO.mExistParonama = 0;


        CANBUS_INFO.mHideRadio = 0;

        if (DataCanbus.sCanbusId != 7406023) {
            EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
            EventSound.NE_NAVI_SOUND_ON.addNotify(mCarSendNaviSound, 1);
            // The voice listener is kept in a field so that out() can remove the same instance.
            EventSound.NE_VOICE_AUDIO.addNotify(mVoiceAudio = new INotify() {

                @Override
                public void onNotify(Object e) {
                    // Acts only when the voice state changes. During phone states 3–5 it leaves
                    // the sound output alone. In app 13 it follows the voice state (turning off
                    // only if navigation sound is also off); in other apps it only releases the
                    // output.
                    if (VaSoundstate != DataSound.sVoiceOn) {
                        VaSoundstate = DataSound.sVoiceOn;
                        switch (DataBt.sPhoneState) {
                            case 3:
                            case 4:
                            case 5:
                                break;
                            default:
                                if (DataMain.sAppId == 13) {
                                    switch (DataSound.sVoiceOn) {
                                        case 0:
                                            if (DataSound.sNaviSoundOn == 0) {
                                                SoundChangeTo(false);
                                            }
                                            break;
                                        case 1:
                                            SoundChangeTo(true);
                                            break;
                                        case -1:
                                            break;
                                    }
                                } else {
                                    if (SoundChangeFlag) {
                                        SoundChangeTo(false);
                                    }
                                }
                                break;
                        }
                    }
                }
            });

            EventBt.NE_PHONE_STATE.addNotify(BtPhoneState, 1);
            EventMain.NE_APP_ID.addNotify(mCarDisNormal, 1);
            // mCarBack runs every 100 ms and the two runnables below every second.
            HandlerAnalysis.add100msTick(mCarBack);
            EventMain.NE_LAMPLET_ON.addNotify(D1Changed, 1);
            HandlerAnalysis.add1STick(CONTROL_BACKDELAY_CNT);
            HandlerAnalysis.add1STick(CONTROL_OBD_DATA);

            EventSound.NE_VOL_SRC.addNotify(setVol2Ic, 1);
            EventSound.NE_MUTE_SRC.addNotify(setVol2Ic, 1);
        }
    }

    int VaSoundstate = 0;
    INotify mVoiceAudio;
    boolean Audiojumpcarui = false;

    /**
     * Removes everything in() added plus CONTROL_CAR_ACCON, which mAccOnOff may have left running.
     */
    @Override
    public void out() {
        mSph.removeTick();
        HandlerAnalysis.remove1STick(CONTROL_BACKDELAY_CNT);
        HandlerAnalysis.remove1STick(CONTROL_OBD_DATA);
        EventMain.NE_ACC_ON.removeNotify(mAccOnOff);

        HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);

        EventSound.NE_NAVI_SOUND_ON.removeNotify(mCarSendNaviSound);
        EventBt.NE_PHONE_STATE.removeNotify(BtPhoneState);
        EventMain.NE_APP_ID.removeNotify(mCarDisNormal);
        HandlerAnalysis.remove100msTick(mCarBack);
        EventMain.NE_LAMPLET_ON.removeNotify(D1Changed);

        EventSound.NE_VOL_SRC.removeNotify(setVol2Ic);
        EventSound.NE_MUTE_SRC.removeNotify(setVol2Ic);

        EventSound.NE_VOICE_AUDIO.removeNotify(mVoiceAudio);

    }

    /**
     * Switches a platform-specific output on or off and records the state in SoundChangeFlag;
     * nothing happens while ACC is off or when the state is unchanged.
     */
    private void SoundChangeTo(boolean flag) {
        if (DataMain.sAccOn == 0) return;
        ObjApp.getMsgView().msg(LogType.CANBUS, "SoundChangeTo 1111111=== " + SoundChangeFlag);
        // The comparison with the flag avoids repeating the native call for the same state.
        if (SoundChangeFlag != flag) {
            SoundChangeFlag = flag;
            ObjApp.getMsgView().msg(LogType.CANBUS, "SoundChangeTo 222222=== " + SoundChangeFlag);
            // The ro.fyt.platform property picks the native call and pin number; unmatched
            // platforms use pin 5.
            final String sPlatform = SystemProperties.get("ro.fyt.platform", "");
            if ("6521".equals(sPlatform)) {
                if (flag) {
                    ToolsJni.cmd_31_fan_en(1);
                } else {
                    ToolsJni.cmd_31_fan_en(0);
                }
            } else if ("6316".equals(sPlatform) || "6312".equals(sPlatform)) {
                if (flag) {
                    ToolsJni.cmd_251_Normal_Io_Set(13, 1);
                } else {
                    ToolsJni.cmd_251_Normal_Io_Set(13, 0);
                }
            } else if ("6315".equals(sPlatform) || "6318".equals(sPlatform)) {
                if (flag) {
                    ToolsJni.cmd_251_Normal_Io_Set(14, 1);
                } else {
                    ToolsJni.cmd_251_Normal_Io_Set(14, 0);
                }
            } else {
                if (flag) {
                    ToolsJni.cmd_251_Normal_Io_Set(5, 1);
                } else {
                    ToolsJni.cmd_251_Normal_Io_Set(5, 0);
                }
            }
        }
    }

    /**
     * Last state applied by SoundChangeTo; mAccOnOff resets it to false together with the output.
     */
    boolean SoundChangeFlag = false;
    boolean SoundFlag = false;
    /**
     * ACC listener: turns the output off, clears the flag and restarts the start-up countdown by
     * setting Recvflag to 10 and adding CONTROL_CAR_ACCON.
     */
    Runnable mAccOnOff = new Runnable() {
        @Override
        public void run() {
            final String sPlatform = SystemProperties.get("ro.fyt.platform", "");
            if ("6521".equals(sPlatform)) {
                ToolsJni.cmd_31_fan_en(0);
            } else if ("6316".equals(sPlatform) || "6312".equals(sPlatform)) {
                ToolsJni.cmd_251_Normal_Io_Set(13, 0);
            } else if ("6315".equals(sPlatform) || "6318".equals(sPlatform)) {
                ToolsJni.cmd_251_Normal_Io_Set(14, 0);
            } else {
                ToolsJni.cmd_251_Normal_Io_Set(5, 0);
            }
            SoundChangeFlag = false;
            HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
            Recvflag = 10;
        }
    };
    /**
     * Start-up sequence run each second after ACC: the first nine ticks (Recvflag 9 down to 1)
     * write the ACC state and, when ACC is on, replay the setup; the tick with Recvflag 0 or 10
     * removes itself and sets 11.
     */
    Runnable CONTROL_CAR_ACCON = new Runnable() {
        @Override
        public void run() {
            Recvflag--;
            if (Recvflag > 0 && Recvflag < 10) {
                // The current ACC state is sent on every tick of the sequence, whether on or off.
                ToolkitDev.writeMcu(227, 0x81, 1, DataMain.sAccOn);
                if (DataMain.sAccOn == 1) {
                    byte[] bytes = new byte[]{
                            0x2E, (byte) 0x81, 0x01, 0x01, 0
                    };
                    writeObd(bytes);
                    ToolkitDev.writeMcu(227, 0x90, 2, 0x30, 0);
                    ToolkitDev.writeMcu(227, 0x90, 2, 0x38, 0);
                    // The saved settings (defaults 20, 36 and 0) are re-applied, which refreshes
                    // the UI values and the cached fields used elsewhere.
                    setCarUIVol(mSph.get(CAR_UI_VOL_SET, 20));
                    setAndroidUIVol(mSph.get(ANDROID_UI_VOL_SET, 36));
                    setCarVoiceAndroid(mSph.get(CAR_VOICE_ANDROID_SET, 0));
                    setCarAllScreenOn(mSph.get(CAR_ALLSCREEN_ON_SET, 0));
                    setCarBackCarDelayOn(mSph.get(CAR_BACKDELAY_ON_SET, 0));
                    setCarPToCaruiOn(mSph.get(CAR_PTOCARUI_ON_SET, 0));
                    // Outside the video app and app 13, the Android volume and a 0xC0 command are
                    // sent; in the video app, the key 5 pair is sent instead.
                    if (!JumpPage.isAppTop(DataApp.sAppCarVideoPrefix) && DataMain.sAppId != 13) {
                        HandlerSound.volSrcCmd(mAndroidVol);
                        ToolkitDev.writeMcu(227, 0xc0, 2, 1, 0);
                    } else {
                        if (JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                            HandlerAnalysis.keyEvent(5, 0);
                            HandlerAnalysis.keyEvent(5, 1);
                        }
                    }
                }
            } else {
                HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
                Recvflag = 11;
            }
        }
    };
    /**
     * Countdown in 100 ms ticks, set to 15 by cmd case 2 when args[0] is not 0, so the restore
     * below runs about 1.5 s later.
     */
    int delayflag = 0;
    Runnable mCarBack = new Runnable() {
        @Override
        public void run() {
            // When it reaches 0 outside app 13, the Android volume is restored and the sound
            // output released.
            if (delayflag > 0) {
                delayflag--;
                if (delayflag == 0) {
                    if (DataMain.sAppId != 13) {
                        HandlerSound.volSrcCmd(mAndroidVol);
                        if (SoundChangeFlag) {
                            SoundChangeTo(false);
                        }
                    }
                }
            }
            // While the four-camera app is on top or its property is set, a radar request goes out
            // every second tick, so about every 200 ms.
            if (JumpPage.isAppTop("com.valdetra.fourcamera2") || SystemProperties.getBoolean("persist.lsec.fourcamera2.show", false)) {
                CarRadarRequestTime++;
                if (CarRadarRequestTime >= 2) {
                    ToolkitDev.writeMcu(227, 0x90, 2, 0x29, 0);
                    CarRadarRequestTime = 0;
                }
            }
        }
    };
    int CarRadarRequestTime = 0;
    /**
     * Phone state listener: in app 13 or the video app, states 3–5 turn the sound output on and
     * any other state turns it off.
     */
    private Runnable BtPhoneState = new Runnable() {
        @Override
        public void run() {
            if (DataMain.sAppId == 13 || JumpPage.isAppTop(DataApp.sAppCarVideoPrefix)) {
                switch (DataBt.sPhoneState) {
                    case 3:
                    case 4:
                    case 5:
                        SoundChangeTo(true);
                        break;
                    default:
                        SoundChangeTo(false);
                        break;
                }
            }
        }
    };
    /**
     * Mirrors lamplet states 0 and 1 to id 99, the same number as U_CAR_LIGHT_FAR; other values
     * are ignored.
     */
    private Runnable D1Changed = new Runnable() {
        @Override
        public void run() {
            switch (DataMain.sLamplet) {
                case 0x00:
                    HandlerCanbus.update(99, new int[]{0});
                    break;
                case 0x01:
                    HandlerCanbus.update(99, new int[]{1});
                    break;
            }
        }
    };
    /**
     * App id listener: on leaving app 13 the Android volume is restored; on switching to any app
     * other than 13 the output is released.
     */
    private Runnable mCarDisNormal = new Runnable() {
        @Override
        public void run() {
            if (appId_prev != DataMain.sAppId) {
                if (DataMain.sAppId != 13) {
                    ObjApp.getMsgView().msg(LogType.CANBUS, "DataMain.sAppId 22222222222222 = " + DataMain.sAppId);
                    ObjApp.getMsgView().msg(LogType.CANBUS, "appId_prev 3333333333333 = " + appId_prev);
                    if (appId_prev == 13) {
                        HandlerSound.volSrcCmd(mAndroidVol);
                    }
                    if (SoundChangeFlag) {
                        SoundChangeTo(false);
                    }
                }
                appId_prev = DataMain.sAppId;
            }
        }
    };
    int Soundstate = 0;
    /**
     * Navigation sound listener: in app 13, state 1 turns the output on and 0 turns it off unless
     * voice audio holds it; other apps only release it.
     */
    private Runnable mCarSendNaviSound = new Runnable() {
        @Override
        public void run() {
            Soundstate = DataSound.sNaviSoundOn;
            ObjApp.getMsgView().msg(LogType.CANBUS, "mCarSendNaviSound DataSound.sNaviSoundOn= " + DataSound.sNaviSoundOn);
            if (DataMain.sAppId == 13) {
                switch (DataSound.sNaviSoundOn) {
                    case 1:
                        SoundChangeTo(true);
                        break;
                    case 0:
                        if (DataMain.sVaAudioOccupeid == 0) {
                            SoundChangeTo(false);
                        }
                        break;
                    case -1:
                        break;
                }
            } else {
                if (SoundChangeFlag) {
                    SoundChangeTo(false);
                }
            }
        }
    };

    /**
     * Each setter shows the value, caches it in its static field and persists it only when it
     * differs from the stored value (with the same default as the reader).
     */
    private void setCarVoiceAndroid(int enable) {
        HandlerCanbus.update(U_CAR_VOICE_ANDROID, new int[]{enable});
        mCarVoiceAndroid = enable;
        if (mSph.get(CAR_VOICE_ANDROID_SET, 0) != mCarVoiceAndroid) {
            mSph.putDelay(CAR_VOICE_ANDROID_SET, mCarVoiceAndroid);
        }
    }

    private void setAndroidUIVol(int vol) {
        HandlerCanbus.update(U_CAR_ANDROID_UI_VOL, new int[]{vol});
        mAndroidVol = vol;
        if (mSph.get(ANDROID_UI_VOL_SET, 36) != mAndroidVol) {
            mSph.putDelay(ANDROID_UI_VOL_SET, mAndroidVol);
        }
    }

    private void setCarUIVol(int vol) {
        HandlerCanbus.update(U_CAR_UI_VOL, new int[]{vol});
        mCarUIVol = vol;
        if (mSph.get(CAR_UI_VOL_SET, 20) != mCarUIVol) {
            mSph.putDelay(CAR_UI_VOL_SET, mCarUIVol);
        }
    }

    private void setCarBackCarDelayOn(int enable) {
        HandlerCanbus.update(U_CAR_BACKCAR_DELAY_ON, new int[]{enable});
        mCarBackDelayOn = enable;
        if (mSph.get(CAR_BACKDELAY_ON_SET, 0) != mCarBackDelayOn) {
            mSph.putDelay(CAR_BACKDELAY_ON_SET, mCarBackDelayOn);
        }
    }

    /**
     * The system property is written only in the branch where the stored value differs, so
     * re-applying the stored value leaves it untouched.
     */
    private void setCarAllScreenOn(int enable) {
        HandlerCanbus.update(U_CAR_ALLSCREEN_ON, new int[]{enable});
        mCarAllScreenOn = enable;
        if (mSph.get(CAR_ALLSCREEN_ON_SET, 0) != mCarAllScreenOn) {
            String data = String.format(Locale.US, "%d", mCarAllScreenOn);
            SystemProperties.set("persist.sys.allscreenon", data);
            mSph.putDelay(CAR_ALLSCREEN_ON_SET, mCarAllScreenOn);
        }
    }

    private void setCarPToCaruiOn(int enable) {
        HandlerCanbus.update(U_CAR_PTO_CARUI_ON, new int[]{enable});
        mCarPToCarUIOn = enable;
        if (mSph.get(CAR_PTOCARUI_ON_SET, 0) != mCarPToCarUIOn) {
            mSph.putDelay(CAR_PTOCARUI_ON_SET, mCarPToCarUIOn);
        }
    }

    /**
     * Static, so the current settings are shared by every instance and keep their defaults until
     * CONTROL_CAR_ACCON or cmd sets them.
     */
    private static int mCarUIVol = 20;
    private static int mAndroidVol = 36;
    private static int mCarVoiceAndroid = 0;
    private static int mCarAllScreenOn = 0;
    private static int mCarBackDelayOn = 0;
    /**
     * Seconds left before the delayed reverse exit; set by the 0x24 handler and counted down by
     * CONTROL_BACKDELAY_CNT.
     */
    private static int mCarBackDelayTime = 0;
    private static int mCarPToCarUIOn = 0;

    /**
     * Commands from the UI. Each case reads a fixed number of entries from args (two, or five for
     * case 3), so args must be at least that long; other what values are ignored.
     */
    @Override
    public void cmd(int what, int[] args, float[] argsf, String[] argsStr)
            throws RemoteException {
        switch (what) {
            case 0:
                // Selectors 0xFD, 0xFC, 0xF7, 0xF4, 0xF3 and 0xF2 change local settings; any other
                // selector is passed on to the MCU as a 0xC6 command.
                if ((args[0] & 0xFF) == 0xFD) {
                    setCarUIVol(args[1]);
                } else if ((args[0] & 0xFF) == 0xFC) {
                    setAndroidUIVol(args[1]);
                } else if ((args[0] & 0xFF) == 0xF7) {
                    setCarVoiceAndroid(args[1]);
                } else if ((args[0] & 0xFF) == 0xF4) {
                    setCarAllScreenOn(args[1]);
                } else if ((args[0] & 0xFF) == 0xF3) {
                    setCarBackCarDelayOn(args[1]);
                } else if ((args[0] & 0xFF) == 0xF2) {
                    setCarPToCaruiOn(args[1]);
                } else {
                    ToolkitDev.writeMcu(227,
                            0xC6, 2,
                            args[0], args[1]);
                }
                break;
            case 1:
                ToolkitDev.writeMcu(227,
                        0x90, 2, args[0],
                        args[1]);
                break;
            case 2:
                // Case 2 switches between the car UI and Android. A switch to 1 is held back while
                // any turn-signal timer or the MCU turn flag in Type1Xp1Data is active.
                boolean sendflag = true;
                if (args[0] == 1) {
                    if (Type1Xp1Data.Lefttime != 0 || Type1Xp1Data.Righttime != 0 ||
                            Type1Xp1Data.LeftRighttime != 0 || Type1Xp1Data.rec_rightAndLeft_MCU_flag) {
                        sendflag = false;
                    }
                }
                if (args[0] == 0) {
                    // Switching to 0 sets the car UI volume unless reverse has set the ignore
                    // flag, and during phone states 3–5 it makes sure the sound output is on.
                    if (!SystemProperties.getBoolean("persist.lesc.video.ignore", false)) {
                        HandlerSound.volSrcCmd(mCarUIVol);
                    }
                    switch (DataBt.sPhoneState) {
                        case 3:
                        case 4:
                        case 5:
                            if (!SoundChangeFlag) {
                                SoundChangeTo(true);
                            }
                            break;
                    }
                } else {
                    // Any other value arms the 1.5 s countdown in mCarBack that restores the
                    // Android volume.
                    delayflag = 15;
                }
                if (sendflag) {
                    ToolkitDev.writeMcu(227,
                            0xC0, 2, args[0],
                            args[1]);
                }
                break;
            case 3:
                ToolkitDev.writeMcu(227,
                        0xC8, 5, args[0], args[1],
                        args[2], args[3], args[4]);
                break;
            case 4:
                ToolkitDev.writeMcu(227,
                        0xCB, 2, args[0],
                        args[1]);
                break;
            case 6:
                // Case 6 is forwarded to the callback list only when air window display is
                // enabled.
                if (DataCanbus.sAirWindowEnable == 1) {
                    ModuleCallbackList.update(DataCanbus.MCLS, 1001, args[0]);
                }
                break;
        }
    }


    /**
     * Nothing is offered through get; every request returns null.
     */
    @Override
    public ModuleObject get(int what, int[] args, float[] argsf, String[] argsStr)
            throws RemoteException {
        return null;
    }

    /**
     * Sends a new callback the current stored value for its id straight away. Example: what 105
     * returns the last speed written by the 0x35 handler; out-of-range ids get nothing.
     */
    @Override
    public void register(IModuleCallback cb, int what, int version)
            throws RemoteException {
        if (what >= 0 && what < U_CNT_MAX) {
            int rst = DataCanbus.DATA[what];
            ModuleCallbackList
                    .update(cb, what, new int[]{rst});
        }
    }
}
