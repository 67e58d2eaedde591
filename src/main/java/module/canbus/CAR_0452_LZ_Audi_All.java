/*
 * Reassembles frames from raw serial reads, checks each one's inverted-sum checksum, acknowledges
 * a good frame with a single 0xFF byte and decodes it in onHandle into radar distances, climate
 * state, steering keys, outside temperature and version text. Decoded values go to HandlerMain or
 * to numbered HandlerCanbus slots, and register replays the cached DataCanbus.DATA value for any
 * slot below 98. Climate commands go out both through the MCU and as framed packets built by
 * writeObd. in() subscribes the ACC and display-refresh runnables, and out() removes them and
 * stops the ACC tick.
 */
package module.canbus;

import android.os.RemoteException;
import android.os.SystemProperties;

import app.ObjApp;
import app.ToolkitApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.DataDev;
import dev.ToolkitDev;

import module.canbus.analysis.HandlerAnalysis;
import module.canbus.analysis.Type1Xp1Data;
import module.main.DataMain;
import module.main.EventMain;
import module.main.HandlerMain;
import module.radio.EventRadio;

import util.IReceiver;
import util.ModuleCallbackList;
import util.Print;
import util.log.LogType;

public class CAR_0452_LZ_Audi_All extends CanbusBase implements IReceiver {

    public final static int U_CNT_MAX = 98;

    @Override
    public void onReceive(byte[] data) {
        if (data != null) {
            ObjApp.getMsgView().msg(LogType.CANBUS, "OBD Rcv--> " + Print.hex(data, 0, data.length));
        }
        if (null != data && data.length > 0) {
            // When the new bytes would not fit, everything buffered is dropped, including a
            // half-received frame, and parsing restarts with this read alone.
            if (mSize + data.length > DATA_MISC.length) {
                mSize = 0;
                mFrameStartIndex = 0;
                mChecksumIndex = 0;
            }
            System.arraycopy(data, 0, DATA_MISC, mSize, data.length);
            mSize += data.length;

            int i;
            byte checksum;
            // finish a frame left incomplete by the previous read
            if (0 != mChecksumIndex) {
                // A pending frame is always at index 0, because the compaction at the end of the
                // previous call moved it there, so mChecksumIndex is an absolute index here.
                if (mChecksumIndex >= mSize) {
                    return;
                }
                checksum = DATA_MISC[1];
                for (i = 2; i < mChecksumIndex; ++i) {
                    checksum += DATA_MISC[i];
                }
                checksum = (byte) ~checksum;
                if (checksum == DATA_MISC[mChecksumIndex]) {
                    onHandle(DATA_MISC, 1, mChecksumIndex - 1);
                    DataDev.SERIAL_CANBUS.write(new byte[]{(byte) 0xFF});
                    mFrameStartIndex = mChecksumIndex + 1;
                } else {
                    // On a bad checksum only the 0x2E header at index 0 is skipped, and the scan
                    // below looks for a new header from index 1.
                    mFrameStartIndex = 1;
                }
                mChecksumIndex = 0;
            }
            int end = mSize - 2;
            // A frame is 0x2E, type, length n, n payload bytes and a checksum equal to the
            // inverted byte sum of type, length and payload. Stopping two bytes before mSize keeps
            // the length byte readable. For 2E 30 02 41 42 4A at index 0: checksum index 0 + 3 + 2
            // = 5, sum 0x30 + 0x02 + 0x41 + 0x42 = 0xB5, ~0xB5 = 0x4A, and onHandle gets off 1 and
            // size 4.
            while (mFrameStartIndex < end) {
                if (DATA_MISC[mFrameStartIndex] == 0x2E) {
                    mChecksumIndex = (DATA_MISC[mFrameStartIndex + 2] & 0xFF) + (mFrameStartIndex + 3);
                    if (mChecksumIndex >= mSize) {
                        // keep the index relative to the frame start for the next read
                        mChecksumIndex = mChecksumIndex - mFrameStartIndex;
                        break;
                    }
                    checksum = DATA_MISC[mFrameStartIndex + 1];
                    for (i = mFrameStartIndex + 2; i < mChecksumIndex; ++i) {
                        checksum += DATA_MISC[i];
                    }
                    checksum = (byte) ~checksum;
                    if (checksum == DATA_MISC[mChecksumIndex]) {
                        onHandle(DATA_MISC, mFrameStartIndex + 1, mChecksumIndex - mFrameStartIndex - 1);
                        DataDev.SERIAL_CANBUS.write(new byte[]{(byte) 0xFF});
                        // Jumping to the checksum byte lets the increment below resume right after
                        // the frame; on a mismatch only the header byte is passed over.
                        mFrameStartIndex = mChecksumIndex;
                    }
                    mChecksumIndex = 0;
                }
                mFrameStartIndex++;
            }
            // Shifts the unparsed tail, or the incomplete frame, to the front, so the next read
            // appends after it and the pending check can assume index 0.
            if (0 != mFrameStartIndex) {
                mSize -= mFrameStartIndex;
                if (0 != mSize) {
                    System.arraycopy(DATA_MISC, mFrameStartIndex, DATA_MISC, 0, mSize);
                }
                mFrameStartIndex = 0;
            }
            return;
        }
        ToolkitApp.threadSleep(100);
    }

    /**
     * Receive buffer: mSize counts valid bytes, mFrameStartIndex is the scan position, and a
     * nonzero mChecksumIndex marks a frame still waiting for bytes, holding its checksum offset
     * from the frame start.
     */
    private final byte[] DATA_MISC = new byte[1024];
    private int mSize = 0;
    private int mFrameStartIndex = 0;
    private int mChecksumIndex = 0;

    /**
     * Fills the last byte with the inverted sum of data[1] through the end and sends the array in
     * place. The sum includes that last byte, so it must be 0 on entry, as in ControlAir's arrays.
     * Arrays of two bytes or fewer are ignored.
     */
    public static void writeObd(byte[] data) {
        if (null != data && data.length > 2) {
            int len = data.length - 1;
            byte checksum = 0;
            for (int i = 1; i <= len; ++i) {
                checksum += data[i];
            }
            checksum = (byte) ~checksum;
            data[len] = checksum;
            ToolkitDev.writeCanbusDirect(data);
            ObjApp.getMsgView().msg(LogType.CANBUS, "WR OBD---->: " + (Print.hex(data, 0, data.length)));
        }
    }

    /**
     * Table index of the key last pressed, or 0xFF when none is held, so a release frame can
     * report it.
     */
    int TemCanKey = 0xFF;
    int CanKey = 0;

    /**
     * Each row maps a key code received in a 0x23 frame to the code passed to
     * HandlerAnalysis.keyEvent.
     */
    int[][] KeyCanKeyTable = {{2, 13},
            {3, 2}, {4, 7},
            {5, 8}, {6, 12},
            {8, 3}, {9, 4},
            {10, 29},};

    @Override
    public void onHandle(byte[] data, int off, int size) {
        int i;
        // Frames arrive from onReceive with data[off] as the type and data[off + 1] as the length,
        // so payload bytes start at off + 2, and each size check covers the highest payload byte
        // read.
        switch (data[off]) {
            case 0x1D:
                if (size < 6) {
                    break;
                }
                i = data[off + 2] & 0xFF;
                int x = data[off + 3] & 0xFF;
                int y = data[off + 4] & 0xFF;
                int l = data[off + 5] & 0xFF;
                if (i == 0 && x == 0 && y == 0 && l == 0) {
                    //前雷达数据全为0
                    HandlerMain.radar(0);
                } else if (Type1Xp1Data.RadarFl != i
                        || Type1Xp1Data.RadarFml != x
                        || Type1Xp1Data.RadarFmr !=y
                        || Type1Xp1Data.RadarFr != l) {
                    // A change in any front reading shows the radar, and restarts its tick with
                    // radarnum 4, only while sHostBackcar is 0. The last four readings are stored
                    // either way.
                    if (DataMain.sHostBackcar == 0){
                        HandlerMain.radar(1);
                        Type1Xp1Data.radarnum = 4;
                        HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
                    }
                }
                Type1Xp1Data.RadarFl = i;
                Type1Xp1Data.RadarFml = x;
                Type1Xp1Data.RadarFmr = y;
                Type1Xp1Data.RadarFr = l;
                HandlerMain.radarFl(Type1Xp1Data
                        .CarGetRadarDistance9(data[off + 2] & 0xFF));
                HandlerMain.radarFml(Type1Xp1Data
                        .CarGetRadarDistance9(data[off + 3] & 0xFF));
                HandlerMain.radarFmr(Type1Xp1Data
                        .CarGetRadarDistance9(data[off + 4] & 0xFF));
                HandlerMain.radarFr(Type1Xp1Data
                        .CarGetRadarDistance9(data[off + 5] & 0xFF));
                break;
            case 0x1E:
                if (size < 6) {
                    break;
                }
                HandlerMain.radarRl(Type1Xp1Data
                        .CarGetRadarDistance9(data[off + 2] & 0xFF));
                HandlerMain.radarRml(Type1Xp1Data
                        .CarGetRadarDistance9(data[off + 3] & 0xFF));
                HandlerMain.radarRmr(Type1Xp1Data
                        .CarGetRadarDistance9(data[off + 4] & 0xFF));
                HandlerMain.radarRr(Type1Xp1Data
                        .CarGetRadarDistance9(data[off + 5] & 0xFF));
                break;
            case 0x29:
                if (size < 4) {
                    break;
                }
                // Passes the two payload bytes as signed values.
                HandlerCanbus.HandguijNew(data[off + 2] , data[off + 3], false, 12300);
                break;

            case 0x30:
                // The payload after the type and length bytes is decoded with the platform default
                // charset.
                HandlerCanbus.canbusVer(new String(data, off + 2, size - 2));

                break;

            case 0x55: {
                if (size < 10) {
                    break;
                }
                int temp1 = data[off + 2] & 0xFF;
                int temp2 = data[off + 3] & 0xFF;
                // When the system property persist.fyt.reversetemp is true, the two temperature
                // bytes swap sides before mapping.
                if (SystemProperties.getBoolean("persist.fyt.reversetemp", false)) {
                    temp1 = data[off + 3] & 0xFF;
                    temp2 = data[off + 2] & 0xFF;
                }

                // Each side maps 0x10 to -2, 0x50 to -3, 0x11 to 0x4F unchanged and any other byte
                // to -1: 0x30 publishes 48, 0x00 publishes -1.
                if (temp1 == 0x10) {
                    HandlerCanbus.update(27, new int[]{-2});
                } else if (temp1 == 0x50) {
                    HandlerCanbus.update(27, new int[]{-3});
                } else if (((temp1 > 0x10)) && (temp1 < 0x50)) {
                    HandlerCanbus.update(27, new int[]{temp1});
                } else {
                    HandlerCanbus.update(27, new int[]{-1});
                }
                if (temp2 == 0x10) {
                    HandlerCanbus.update(28, new int[]{-2});
                } else if (temp2 == 0x50) {
                    HandlerCanbus.update(28, new int[]{-3});
                } else if (((temp2 > 0x10)) && (temp2 < 0x50)) {
                    HandlerCanbus.update(28, new int[]{temp2});
                } else {
                    HandlerCanbus.update(28, new int[]{-1});
                }

                //设置风量
                temp1 = (data[off + 4] >> 0) & 0x0F;
                HandlerCanbus.update(21, new int[]{temp1});

                //设置风向
                int win = 0;
                int body = 0;
                int foot = 0;
                temp1 = (data[off + 4] >> 4) & 0x0F;
                // The high nibble of the byte selects which of three air outlets are on; for
                // example, 4 sets win and foot, and 0 or 8 to 15 leave all three at 0.
                switch (temp1) {
                    case 1:
                        body = 1;
                        break;

                    case 2:
                        body = 1;
                        foot = 1;
                        break;

                    case 3:
                        foot = 1;
                        break;

                    case 4:
                        win = 1;
                        foot = 1;
                        break;

                    case 5:
                        win = 1;
                        body = 1;
                        break;

                    case 6:
                        win = 1;
                        break;

                    case 7:
                        win = 1;
                        body = 1;
                        foot = 1;
                        break;
                }
                HandlerCanbus.update(18, new int[]{win});
                HandlerCanbus.update(19, new int[]{body});
                HandlerCanbus.update(20, new int[]{foot});

                temp1 = (data[off + 5] >> 0) & 0x03;
                HandlerCanbus.update(29, new int[]{temp1});
                temp1 = (data[off + 5] >> 4) & 0x03;
                HandlerCanbus.update(30, new int[]{temp1});

                // Individual bits of this byte go to separate slots, in the bit order 0, 1, 2, 7,
                // 6, 4 to slots 13, 11, 14, 15, 16, 53.
                temp1 = (data[off + 6] >> 0) & 0x01;
                HandlerCanbus.update(13, new int[]{temp1});
                temp1 = (data[off + 6] >> 1) & 0x01;
                HandlerCanbus.update(11, new int[]{temp1});
                temp1 = (data[off + 6] >> 2) & 0x01;
                HandlerCanbus.update(14, new int[]{temp1});
                temp1 = (data[off + 6] >> 7) & 0x01;
                HandlerCanbus.update(15, new int[]{temp1});
                temp1 = (data[off + 6] >> 6) & 0x01;
                HandlerCanbus.update(16, new int[]{temp1});
                temp1 = (data[off + 6] >> 4) & 0x01;
                HandlerCanbus.update(53, new int[]{temp1});

                temp1 = (data[off + 7] >> 0) & 0x03;
                HandlerCanbus.update(12, new int[]{temp1});

                temp1 = (data[off + 9] & 0xFF);
                if (temp1 == 0xFF) {
                    HandlerMain.tempOut(0);
                } else {
                    // The reading is scaled by ten and offset by 600, so 0x28 (40) reports 1000;
                    // 0xFF reports 0.
                    int temp3 = 10 * temp1 + 600;
                    HandlerMain.tempOut(temp3);
                }
            }
            break;

            case 0x23:// canbus key
                if (size < 4) {
                    break;
                }

                int keyvalue = data[off + 2];
                int Value2 = data[off + 3];
                CanKey = keyvalue & 0xFF;
                // The loop breaks on a match, so afterwards i is the matching row, or the table
                // length when the code is absent.
                for (i = 0; i < KeyCanKeyTable.length; i++) {
                    if (CanKey == KeyCanKeyTable[i][0]) {
                        if (CanKey != 0) {
                            TemCanKey = i;
                        }
                        break;
                    }
                }

                // A press (1) sends keyEvent with 0 for the matched row. A release (0) sends
                // keyEvent with 1 for the remembered row, then clears it, so a release whose key
                // byte is not in the table still releases the pressed key. Key 5 pressed, then
                // released, gives keyEvent(8, 0) and then keyEvent(8, 1). Other values do nothing.
                if ((Value2 & 0xFF) == 1) {
                    if (i < KeyCanKeyTable.length) {
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[i][1], 0);
                    }
                } else if ((Value2 & 0xFF) == 0) {
                    if (TemCanKey < KeyCanKeyTable.length && TemCanKey != 0xFF) {
                        HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1);
                    }
                    TemCanKey = 0xFF;
                }

                break;

            case 0x24:
                if (size < 3) {
                    break;
                }
                int radarbuf = data[off + 2];
                // Bits 6 and 7 go to slots 1 and 2, or to slots 2 and 1 when sDriverOnRight is
                // nonzero; the other bits go to the same slots either way.
                if (0 == DataCanbus.sDriverOnRight) {
                    HandlerCanbus.update(1, new int[]{(radarbuf >> 6) & 0x1});
                    HandlerCanbus.update(2, new int[]{(radarbuf >> 7) & 0x1});
                } else {
                    HandlerCanbus.update(1, new int[]{(radarbuf >> 7) & 0x1});
                    HandlerCanbus.update(2, new int[]{(radarbuf >> 6) & 0x1});
                }
                HandlerCanbus.update(3, new int[]{(radarbuf >> 4) & 0x1});
                HandlerCanbus.update(4, new int[]{(radarbuf >> 5) & 0x1});
                HandlerCanbus.update(5, new int[]{(radarbuf >> 3) & 0x1});
                HandlerCanbus.update(0, new int[]{(radarbuf >> 2) & 0x1});

                break;

            default:

                break;
        }
    }

    @Override
    public void in() {
        CANBUS_INFO.mAppShow = new String[]{"com.valdetra.canbus"};
        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistAirControl = 0;
        CANBUS_INFO.mExistCarUI = 0;
        CANBUS_INFO.mExistTempOut = 1;
        CANBUS_INFO.mNewExistAir_SP = 1;
        CANBUS_INFO.mExistRotating = 0;

        EventMain.NE_ACC_ON.addNotify(mAccOnOff, 1);
        EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormal, 1);
        EventRadio.NE_RADIO_BAND.addNotify(mCarDisNormal, 1);
        EventMain.NE_PLAY_TIME.addNotify(mCarDisNormal, 1);
        EventMain.NE_PLAY_TRACK.addNotify(mCarDisNormal, 1);
        EventMain.NE_APP_ID.addNotify(mCarDisNormal, 1);
    }

    @Override
    public void out() {
        EventMain.NE_ACC_ON.removeNotify(mAccOnOff);
        // Also stops a countdown that mAccOnOff may have started, so no ACC frames go out after
        // the module leaves.
        HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
        EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormal);
        EventRadio.NE_RADIO_BAND.removeNotify(mCarDisNormal);
        EventMain.NE_PLAY_TIME.removeNotify(mCarDisNormal);
        EventMain.NE_PLAY_TRACK.removeNotify(mCarDisNormal);
        EventMain.NE_APP_ID.removeNotify(mCarDisNormal);
    }

    private void ControlAir(int IniRim) {
        // count starts at -1, so the first call gives 0 and the byte 0x22, and later calls
        // alternate between 0xCC and 0x22.
        count = (count + 1) % 2;
        // The same command goes out three times through the MCU and then three times as framed OBD
        // packets.
        ToolkitDev.writeMcu(0xE3, 0x33, 5, (byte) IniRim, count == 0 ? 0x22 : 0xCC, 0x25,
                0x0, 0xAA);
        ToolkitDev.writeMcu(0xE3, 0x33, 5, (byte) IniRim, count == 0 ? 0x22 : 0xCC, 0x25,
                0x0, 0xAA);
        ToolkitDev.writeMcu(0xE3, 0x33, 5, (byte) IniRim, count == 0 ? 0x22 : 0xCC, 0x25,
                0x0, 0xAA);
        // last byte is filled with the checksum by writeObd
        byte[] data = {0x2E, 0x33, 0x5, (byte) IniRim,
                count == 0 ? (byte) 0x22 : (byte) 0xCC,
                0x25, 0x0, (byte) 0xAA, 0x0};
        writeObd(data);
        data = new byte[]{0x2E, 0x33, 0x5, (byte) IniRim,
                (byte) (count == 0 ? 0x22 : 0xCC),
                0x25, 0x0, (byte) 0xAA, 0x0};
        writeObd(data);
        data = new byte[]{0x2E, 0x33, 0x5, (byte) IniRim,
                (byte) (count == 0 ? 0x22 : 0xCC),
                0x25, 0x0, (byte) 0xAA, 0x0};
        writeObd(data);
    }

    int count = -1;

    Runnable mAccOnOff = new Runnable() {

        @Override
        public void run() {
            HandlerAnalysis.add1STick(CONTROL_CAR_ACCON);
            Recvflag = 5;
        }
    };
    /**
     * With 5 set by mAccOnOff, CONTROL_CAR_ACCON sends the ACC state on four ticks (Recvflag 4, 3,
     * 2, 1), also writing 0x90 with 0x30 when ACC is on, and unschedules itself on the fifth,
     * resetting Recvflag to 5.
     */
    int Recvflag = 0;
    Runnable CONTROL_CAR_ACCON = new Runnable() {
        @Override
        public void run() {
            Recvflag = Recvflag - 1;
            if (Recvflag > 0) {
                ToolkitDev.writeMcu(0xE3, 0x81, 1, DataMain.sAccOn);
                if (DataMain.sAccOn == 1) {
                    ToolkitDev.writeMcu(0xE3, 0x90, 1, 0x30);
                }
            } else {
                HandlerAnalysis.remove1STick(CONTROL_CAR_ACCON);
                Recvflag = 5;
            }
        }
    };

    private Runnable mCarDisNormal = new Runnable() {

        @Override
        public void run() {
            // Runs on radio frequency and band changes, play time and track changes, and app
            // switches, as subscribed in in().
            Type1Xp1Data.CarDisNormal8();
        }
    };

    @Override
    public void cmd(int cmdCode, int[] ints, float[] floats, String[] strings)
            throws RemoteException {
        switch (cmdCode) {
            case 0:
                // ints[0] is the first data byte of the climate command, and ints must hold at
                // least one value for both codes.
                ControlAir(ints[0]);

                break;
            case 1:
                ToolkitDev.writeMcu(0xE3, 0x90, 1, ints[0]);
                break;

            default:
                break;
        }
    }

    @Override
    public ModuleObject get(int getCode, int[] ints, float[] floats,
                            String[] strings) throws RemoteException {
        switch (getCode) {
            default:
                return null;
        }
    }

    @Override
    public void register(IModuleCallback cb, int what, int param)
            throws RemoteException {
        // Only slots below U_CNT_MAX are answered; other values of what are ignored without a
        // callback.
        if (what >= 0 && what < U_CNT_MAX) {
            ModuleCallbackList.update(cb, what, new int[] { DataCanbus.DATA[what] });
        }
    }
}
