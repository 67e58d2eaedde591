/*
 * Decodes a serial car-bus link for the head unit and sends air-conditioning, custom and clock
 * commands back to it. onReceive collects raw bytes in DATA_MISC and finds frames that start with
 * 0x2E and carry a length byte and an inverted-sum checksum. It acknowledges each good frame with
 * 0xFF and passes it to onHandle, which maps keys, radar, doors, air state, car info and version
 * text into HandlerCanbus, HandlerMain and HandlerAnalysis. in() registers the once-a-second tasks
 * and event listeners, and out() removes them. Outgoing frames built by writeObd use the same
 * checksum rule as incoming ones.
 */
package module.canbus;

import android.content.res.Configuration;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.format.DateFormat;
import android.text.format.Time;

import app.App;
import app.ObjApp;
import app.ToolkitApp;

import com.valdetra.ipc.IModuleCallback;
import com.valdetra.ipc.ModuleObject;

import dev.DataDev;
import dev.ToolkitDev;

import module.bt.DataBt;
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

/**
 * Holds the frame reassembly state, the last pressed key and the air version text across calls to
 * onReceive and onHandle.
 */
public class CAR_0452_OD_LandRover_FreeLander extends CanbusBase implements IReceiver
{

    /**
     * Update codes 98 to 109 carry values this car reports beyond the shared codes. register
     * answers any code below U_CNT_MAX with the matching DataCanbus.DATA entry.
     */
    public static final int	U_CARINF_BEGIN		= 98;
    public static final int U_CARINFO_D41_D0_D1     = 99;
    public static final int U_CARINFO_D41_D2_B70    = 100;
    public static final int U_CARINFO_D41_D3_D4     = 101;
    public static final int U_CARINFO_D41_D5_B70    = 102;
    public static final int U_CARINFO_D41_D6_D7     = 103;
    public static final int U_CARINFO_D41_D8_B70    = 104;
    public static final int U_AIR_WIND_LEVEL_REAR   = 105;
    public static final int U_CARINFO_D42_D0_B70	= 106;
    public static final int U_CARINFO_D42_D1_B70	= 107;
    public static final int U_CARINFO_D42_D2_B70	= 108;
    public static final int U_CARINFO_D42_D3_B70	= 109;
    /**
     * Exclusive upper bound on update codes, checked by register.
     */
    public static final int	U_CNT_MAX			    = 110;


    /**
     * Holds bytes that do not yet form a whole frame. At the end of each onReceive call, pending
     * data starts at index 0 and runs up to mSize.
     */
    private final byte[] DATA_MISC = new byte[1024];
    private		int mSize = 0;
    /**
     * Scan position inside DATA_MISC during one onReceive call. It is reset to 0 once consumed
     * bytes are shifted out.
     */
    private		int mFrameStartIndex = 0;
    /**
     * Zero means no frame is pending. During a scan it is an absolute index. When a frame is cut
     * off, it is kept relative to index 0, where that frame is moved. A real checksum offset is at
     * least 3 (marker, command, length), so 0 cannot clash with it.
     */
    private		int mChecksumIndex = 0;

    /**
     * Table row of the last pressed key, or 255 when none is held. A release uses this row, not
     * the key code in the release frame.
     */
    int							TemCanKey = 255;
    int							CanKey = 0;
    /**
     * Each row pairs a car key code with the code passed to HandlerAnalysis.keyEvent. Rows are
     * found by a linear search on the first column.
     */
    int[][]                     KeyCanKeyTable = new int[][]
            {
                    { 0x01, 7 },
                    { 0x02, 8 },
                    { 0x03, 4 },
                    { 0x04, 3 },

                    { 0x05, 18 },
                    { 0x06, 12 },
                    { 0x07, 2 },
                    { 0x08, 13 },

                    { 0x10, 1 },
                    { 0x11, 55 },
                    { 0x12, 9 },
                    { 0x13, 54 },
                    { 0x14, 62 }
            };

    /**
     * Air unit version text from command 0x57, appended to later 0x30 versions. It stays empty
     * until 0x57 arrives.
     */
    String Airverstr="";

    /**
     * Appends one read chunk to DATA_MISC and first completes a frame cut off by the previous
     * call. It then scans for new frames and finally shifts unconsumed bytes to the front.
     */
    @Override
    public void onReceive(byte[] btCmd)
    {
        if (btCmd != null) {
            ObjApp.getMsgView().msg(LogType.CANBUS, "OBD Rcv--> " + Print.hex(btCmd, 0, btCmd.length));
        }
        if(btCmd != null && btCmd.length > 0)
        {
            // When the chunk does not fit, every buffered byte is dropped, including a partly
            // received frame, and reassembly starts over.
            if(mSize + btCmd.length > DATA_MISC.length)
            {
                mSize = 0;
                mFrameStartIndex = 0;
                mChecksumIndex = 0;
            }
            System.arraycopy(btCmd, 0, DATA_MISC, mSize, btCmd.length);
            mSize += btCmd.length;

            // a frame left incomplete by the previous read starts at index 0
            if(mChecksumIndex != 0)
            {
                // The checksum byte has not arrived yet, so everything is kept until more data
                // comes.
                if(mChecksumIndex >= mSize)
                {
                    return;
                }

                // The checksum is the byte sum from the command byte up to just before the
                // checksum, inverted with XOR 0xFF. The 0x2E marker at index 0 is not part of the
                // sum.
                byte sum = DATA_MISC[1];
                for(int i=2; i<mChecksumIndex; i++)
                {
                    sum += DATA_MISC[i];
                }
                sum ^= 0xFF;
                if(sum == DATA_MISC[mChecksumIndex])
                {
                    // Passes the command byte at index 1 with a length that covers the command,
                    // length byte and payload, then acknowledges with a single 0xFF byte.
                    onHandle(DATA_MISC, 1, mChecksumIndex - 1);
                    DataDev.SERIAL_CANBUS.write(new byte[]{(byte) 0xFF});
                    mFrameStartIndex = mChecksumIndex + 1;
                }
                else {
                    // A bad checksum skips only the marker, so scanning resumes at the next byte.
                    mFrameStartIndex = 1;
                }
                mChecksumIndex = 0;
            }

            // A header needs the marker, command and length bytes, so a start within two bytes of
            // the end cannot be read yet.
            int lengnend = mSize - 2;
            while(mFrameStartIndex < lengnend)
            {	// msg start
                if(DATA_MISC[mFrameStartIndex] == (byte)0x2E)
                {
                    // The checksum position is start + 3 + length byte. Example: the frame 2E 22
                    // 04 a b c d at start 0 gives 4 + 3 = 7, the byte after the four payload
                    // bytes.
                    mChecksumIndex = DATA_MISC[mFrameStartIndex + 2] & 0xFF;
                    mChecksumIndex += mFrameStartIndex+3;
                    if(mChecksumIndex >= mSize)
                    {
                        // keep the checksum position relative to the frame start
                        mChecksumIndex -= mFrameStartIndex;
                        // Breaking leaves mFrameStartIndex on this frame, so the compaction below
                        // moves the frame to index 0, which matches the relative checksum index.
                        break;
                    }

                    byte sum = DATA_MISC[mFrameStartIndex + 1];
                    for(int j = mFrameStartIndex + 2; j < mChecksumIndex; j++)
                    {
                        sum += DATA_MISC[j];
                    }
                    sum ^= 0xFF;
                    if(sum == DATA_MISC[mChecksumIndex])
                    {
                        // The length handed on is the length byte plus 2 (command byte, length
                        // byte and payload). onHandle reads the payload from start + 2.
                        onHandle(DATA_MISC, mFrameStartIndex + 1, mChecksumIndex - mFrameStartIndex - 1);
                        DataDev.SERIAL_CANBUS.write(new byte[]{(byte) 0xFF});
                        // Pointing at the checksum lets the increment below step to the byte after
                        // it.
                        mFrameStartIndex = mChecksumIndex;
                    }
                    else {
                        // Together with the increment below, this moves two bytes past the marker
                        // before looking for the next one.
                        mFrameStartIndex++;
                    }
                    mChecksumIndex = 0;
                }
                mFrameStartIndex++;
            }

            // Drops consumed bytes so that pending data begins at index 0. When mFrameStartIndex
            // is 0, nothing was consumed and nothing moves.
            if(mFrameStartIndex != 0)
            {
                mSize -= mFrameStartIndex;
                if(mSize != 0)
                {
                    System.arraycopy(DATA_MISC, mFrameStartIndex, DATA_MISC, 0, mSize);
                }
                mFrameStartIndex = 0;
            }
        }
        else
        {
            // A null or empty read pauses 100 ms before returning.
            ToolkitApp.threadSleep(100);
        }
    }

    /**
     * Fills the last byte of cmd in place with the checksum and writes the array directly. The sum
     * runs from index 1 through the last index, so the checksum slot is included and callers leave
     * it at 0. Example: for 2E 33 05 01 22 25 00 AA 00 the sum 0x12A truncates to 0x2A, and 0x2A
     * XOR 0xFF gives 0xD5. A null array, or one of 2 bytes or fewer, is ignored.
     */
    public static void writeObd(byte[] cmd)
    {
        if (cmd == null || cmd.length <= 2) {
            return;
        }
        int index = cmd.length-1;
        byte sum = 0;
        for(int i=1; i<=index; i++)
        {
            sum += cmd[i];
        }
        sum ^= 0xFF;
        cmd[index] = sum;
        ToolkitDev.writeCanbusDirect(cmd); //发送数据
        ObjApp.getMsgView().msg(LogType.CANBUS, "WR OBD---->: "+Print.hex(cmd, 0, cmd.length));
    }


    /**
     * Alternating value that setAirCmd sends as the fifth frame byte. cmdindex picks the entry and
     * toggles between 0 and 1 on each call.
     */
    int[]                     cmdid = {0x22, 0xcc };
    int cmdindex=0;

    /**
     * data[start] is the command byte and data[start+1] the frame length byte; the payload begins
     * at start + 2. Each case checks lenght before reading its payload. The command is read as a
     * signed byte, so codes 0x80 and above fall to default.
     */
    @Override
    public void onHandle(byte[] data, int start, int lenght) {
        int cmd = data[start];
        switch (cmd) {
            case 0x20:
            {
                if (lenght < 4) {
                    break;
                }
                // The first payload byte is the key code and the second is the state: 1 for press,
                // 0 for release.
                byte byte1 = data[start+2];
                byte byte2 =  data[start+3];
                CanKey = byte1 & 0xFF;

                // Starts past the end of the table so that an unknown key sends no event.
                int cankeyIndex = KeyCanKeyTable.length;
                for (int ii = 0; ii < KeyCanKeyTable.length; ii++) {
                    int keyCanKeyTableItem = KeyCanKeyTable[ii][0];
                    if (CanKey == keyCanKeyTableItem) {
                        cankeyIndex = ii;
                        if(CanKey != 0)
                        {
                            TemCanKey = cankeyIndex;
                        }
                        break;
                    }
                }
                switch (CanKey) {
                    // Key 0x05 sends a full press and release on its press frame: key 26 while
                    // phone state is 3 or 5, otherwise key 18. Its release frame sends nothing.
                    case 0x05:
                        if((byte2 & 0xFF) == 0x01)
                        {
                            switch (DataBt.sPhoneState) {
                                case 3: // 通话
                                case 5: // 来电
                                    HandlerAnalysis.keyEvent(26, 0);
                                    HandlerAnalysis.keyEvent(26, 1);
                                    break;

                                default:
                                    HandlerAnalysis.keyEvent(18, 0);
                                    HandlerAnalysis.keyEvent(18, 1);
                                    break;
                            }
                        }
                        break;
                    default:
                        if((byte2 & 0xFF) == 0x01)
                        {
                            if(cankeyIndex < KeyCanKeyTable.length) //收到事件
                            {
                                HandlerAnalysis.keyEvent(KeyCanKeyTable[cankeyIndex][1], 0);
                            }
                        }
                        else if ((byte2 & 0xFF) == 0x00) //松手事件
                        {
                            // A release maps the remembered row, so the release frame may carry
                            // any key code. Example: a press of 0x03 finds row 2 and sends key 4
                            // down. The following release sends key 4 up and resets the row to
                            // 255.
                            if ((TemCanKey < KeyCanKeyTable.length) && (TemCanKey != 255)) {
                                HandlerAnalysis.keyEvent(KeyCanKeyTable[TemCanKey][1], 1); //之前存有按键事件
                            }
                            TemCanKey = 255;
                        }
                        break;
                }
            }
            break;
            case 0x22:
                // Needs four payload bytes. Each byte is converted by CarGetRadarDistance52 and
                // passed in payload order to radarRl, radarRml, radarRmr and radarRr.
                if (lenght < 6) {
                    break;
                }
                // 倒车
                // 后雷达
                HandlerMain.radarRl(Type1Xp1Data.CarGetRadarDistance52(data[start+2] & 0xFF));
                HandlerMain.radarRml(Type1Xp1Data.CarGetRadarDistance52(data[start+3] & 0xFF));
                HandlerMain.radarRmr(Type1Xp1Data.CarGetRadarDistance52(data[start+4] & 0xFF));
                HandlerMain.radarRr(Type1Xp1Data.CarGetRadarDistance52(data[start+5] & 0xFF));
                break;
            case 0x23:
                if (lenght < 6) {
                    break;
                }
                // 前雷达
                int byte3 = data[start+2] & 0xFF;
                int byte4 = data[start+3] & 0xFF;
                int byte5 = data[start+4] & 0xFF;
                int byte6 = data[start+5] & 0xFF;
                // When all four front readings are 0, the radar view is hidden.
                if (byte3 == 0 && byte4 == 0 && byte5 == 0 && byte6 == 0) {
                    HandlerMain.radar(0);
                } else {
                    // The view is shown only when some reading differs from the stored previous
                    // value and sHostBackcar is 0. Identical repeats do not show it again.
                    if ((Type1Xp1Data.RadarFl != byte3 || Type1Xp1Data.RadarFml != byte4 || Type1Xp1Data.RadarFmr != byte5 || Type1Xp1Data.RadarFr != byte6) && DataMain.sHostBackcar == 0) {
                        HandlerMain.radar(1); //显雷达
                        Type1Xp1Data.radarnum = 4;
                        HandlerAnalysis.add1STick(Type1Xp1Data.CONTROL_CAR_RADAR);
                    }
                }

                // The readings are stored after the check so that the next frame compares against
                // this one.
                Type1Xp1Data.RadarFl = byte3;
                Type1Xp1Data.RadarFml = byte4;
                Type1Xp1Data.RadarFmr = byte5;
                Type1Xp1Data.RadarFr = byte6;

                HandlerMain.radarFl(Type1Xp1Data.CarGetRadarDistance52(data[start+2] & 0xFF));
                HandlerMain.radarFml(Type1Xp1Data.CarGetRadarDistance52(data[start+3] & 0xFF));
                HandlerMain.radarFmr(Type1Xp1Data.CarGetRadarDistance52(data[start+4] & 0xFF));
                HandlerMain.radarFr(Type1Xp1Data.CarGetRadarDistance52(data[start+5] & 0xFF));
                break;
            case 0x24:
            {
                if (lenght < 3) {
                    break;
                }
                // 车门，主驾在右时左右互换
                byte doors = data[start+2];
                // Bit 0 feeds code 1 and bit 1 feeds code 2 when sDriverOnRight is 0. Bits 2 and 3
                // always feed codes 3 and 4.
                if (DataCanbus.sDriverOnRight == 0) {
                    HandlerCanbus.update(1, new int[]{(doors >> 0) & 0x01});
                    HandlerCanbus.update(2, new int[]{(doors >> 1) & 0x01});
                } else {
                    HandlerCanbus.update(1, new int[]{(doors >> 1) & 0x01});
                    HandlerCanbus.update(2, new int[]{(doors >> 0) & 0x01});
                }
                HandlerCanbus.update(3, new int[]{(doors >> 2) & 0x01});
                HandlerCanbus.update(4, new int[]{(doors >> 3) & 0x01});
            }
            break;
            case 0x26:
                if (lenght < 4) {
                    break;
                }
                // Forwards the two payload bytes to HandguijNew with the fixed arguments false and
                // 540.
                HandlerCanbus.HandguijNew(data[start+2], data[start+3], false, 540);
                break;
            case 0x30:
            {
                // The whole payload becomes the version text, decoded with the platform default
                // charset.
                String verstr = new String(data, start+2, lenght-2);

                // Airverstr is set only by command 0x57, so the suffix appears only if a 0x57
                // frame arrived earlier.
                if( Airverstr==null|| Airverstr.equals("") )
                    HandlerCanbus.canbusVer(verstr);
                else
                {
                    HandlerCanbus.canbusVer(verstr+"_"+Airverstr);
                }
            }
            break;
            case 0x41:
                if (lenght < 11) {
                    break;
                }
                // Words are little-endian, with the low byte first. Example: payload bytes 0x34
                // then 0x12 give 0x1234.
                HandlerCanbus.update(U_CARINFO_D41_D0_D1, new int[]{(data[start+3] & 0xFF) << 8 | (data[start+2] & 0xFF)});
                HandlerCanbus.update(U_CARINFO_D41_D2_B70, new int[]{(data[start+4] & 0xFF)});
                HandlerCanbus.update(U_CARINFO_D41_D3_D4, new int[]{(data[start+6] & 0xFF) << 8 | (data[start+5] & 0xFF)});
                HandlerCanbus.update(U_CARINFO_D41_D5_B70, new int[]{(data[start+7] & 0xFF)});
                HandlerCanbus.update(U_CARINFO_D41_D6_D7, new int[]{(data[start+9] & 0xFF) << 8 | (data[start+8] & 0xFF)});
                HandlerCanbus.update(U_CARINFO_D41_D8_B70, new int[]{(data[start+10] & 0xFF)});
                break;
            case 0x42:
                if (lenght < 6) {
                    break;
                }
                HandlerCanbus.update(U_CARINFO_D42_D0_B70, new int[]{(data[start+2] & 0xFF)});
                HandlerCanbus.update(U_CARINFO_D42_D1_B70, new int[]{(data[start+3] & 0xFF)});
                HandlerCanbus.update(U_CARINFO_D42_D2_B70, new int[]{(data[start+4] & 0xFF)});
                HandlerCanbus.update(U_CARINFO_D42_D3_B70, new int[]{(data[start+5] & 0xFF)});
                break;
            case 0x55:
                if (lenght < 10) {
                    break;
                }
                //左右温度
                if(SystemProperties.getBoolean("persist.fyt.reversetemp", false)){


                    // The persist.fyt.reversetemp property, false by default, swaps which of codes
                    // 27 and 28 receives the first and the second temperature byte. Raw values
                    // below 10 are sent as -1; other values pass through unchanged.
                    if((data[start+2] & 0xFF)<10)
                        HandlerCanbus.update(28,new int[]{-1});
                    else
                        HandlerCanbus.update(28,new int[]{(data[start+2] & 0xFF)});

                    if((data[start+3] & 0xFF)<10)
                        HandlerCanbus.update(27,new int[]{-1});
                    else
                        HandlerCanbus.update(27, new int[]{(data[start + 3] & 0xFF)});

                }
                else
                {


                    if((data[start+2] & 0xFF)<10)
                        HandlerCanbus.update(27,new int[]{-1});
                    else
                        HandlerCanbus.update(27, new int[]{(data[start + 2] & 0xFF)});

                    if((data[start+3] & 0xFF)<10)
                        HandlerCanbus.update(28,new int[]{-1});
                    else
                        HandlerCanbus.update(28,new int[]{(data[start+3] & 0xFF)});

                }


                // 出风模式与风量
                {
                    int left  = 0;
                    int right = 0;
                    int rear  = 0;
                    // The high nibble of data[start+4] sets the outlet flags for codes 18, 19 and
                    // 20. A nibble of 0 or 8 to 15 leaves all three at 0. Example: 0x5 sets codes
                    // 18 and 19.
                    switch ((data[start+4] >> 4) & 0x0F) {
                        case 0x01:
                            right = 1;
                            break;
                        case 0x02:
                            right = 1;
                            rear = 1;
                            break;
                        case 0x03:
                            rear = 1;
                            break;
                        case 0x04:
                            left = 1;
                            rear = 1;
                            break;
                        case 0x05:
                            left = 1;
                            right = 1;
                            break;
                        case 0x06:
                            left = 1;
                            break;
                        case 0x07:
                            left = 1;
                            right = 1;
                            rear = 1;
                            break;
                    }
                    HandlerCanbus.update(18, new int[]{left});
                    HandlerCanbus.update(19, new int[]{right});
                    HandlerCanbus.update(20, new int[]{rear});
                    // The low nibble of the same byte is the fan level for code 21.
                    HandlerCanbus.update(21, new int[]{(data[start+4] >> 0) & 0x0F});
                }

                // Bits 0 to 1 feed code 29, and bits 4 to 5 feed code 30.
                HandlerCanbus.update(29, new int[]{(data[start+5] >> 0) & 0x03});
                HandlerCanbus.update(30, new int[]{(data[start+5] >> 4) & 0x03});

                // Only bits 0, 1, 2, 5 and 6 of data[start+6] are read, each as a single flag.
                HandlerCanbus.update(13, new int[]{(data[start+6] >> 0) & 0x01});
                HandlerCanbus.update(11, new int[]{(data[start+6] >> 1) & 0x01});
                HandlerCanbus.update(14, new int[]{(data[start+6] >> 2) & 0x01});
                HandlerCanbus.update(15, new int[]{(data[start+6] >> 5) & 0x01});
                HandlerCanbus.update(16, new int[]{(data[start+6] >> 6) & 0x01});

                HandlerCanbus.update(12, new int[]{(data[start+7] >> 0) & 0x03});

                // 车外温度

                int b     = data[start+9] & 0xFF;
                // The outside temperature is b × 10 + 600. A raw value of 0 or 0xFF means no
                // reading and sends 0. Example: b = 16 gives 760.
                int temps = ((b * 10)) + 600;
                if (b == 0xFF || b == 0) {
                    HandlerMain.tempOut(0);
                } else {
                    HandlerMain.tempOut(temps);
                }
                break;
            case 0x56:
                if (lenght < 5) {
                    break;
                }
                // Only the low nibble of data[start+4] is used, as the rear fan level.
                HandlerCanbus.update(U_AIR_WIND_LEVEL_REAR, new int[]{(data[start+4] & 0x0F)});

                break;
            case 0x57:
                // The text is stored only; it appears the next time a 0x30 version frame arrives.
                Airverstr = new String(data, start+2, lenght-2);
                break;

            case 0x7D:
            {
                if (lenght < 4) {
                    break;
                }
                // Only subcommand 0x01 is handled. Bits 3 and 4 of the next byte go to the
                // 360-view call, and the raw byte goes to callbacks under code 0x0419, preceded by
                // the value 11.
                switch (data[start + 2]&0xFF) {
                    case 0x01:

                        // Shifts bind tighter than &, so D0>>3&1 extracts bit 3.
                        byte D0=data[start+3];

                        Type1Xp1Data.CanbusRZCONOFFRightAndLeft360View(D0>>3&1,D0>>4&1,0);
                        ModuleCallbackList.update(DataCanbus.MCLS, 0x0419, new int[]{11, data[start+3]&0xFF}, null, null);
                        break;
                }
            }
            break;

            default:
                break;
        }

    }

    /**
     * Declares which features this car offers, then registers the ACC-on listener, the radio
     * listeners and the two once-a-second tasks.
     */
    @Override
    public void in() {
        CANBUS_INFO.mAppShow = new String[]{
                "com.valdetra.canbus",
        };

        CANBUS_INFO.mExistDoor = 1;
        CANBUS_INFO.mExistAir = 1;
        CANBUS_INFO.mExistCarUI = 0;
        CANBUS_INFO.mExistTempOut = 1;
        CANBUS_INFO.mExistRotating = 0;
        CANBUS_INFO.mExistAirControl = 1;

        // Portrait orientation turns the air-control feature off.
        if( App.getInstance().getResources().getConfiguration().orientation== Configuration.ORIENTATION_PORTRAIT)
        {
            CANBUS_INFO.mExistAirControl = 0;
        }

        EventMain.NE_ACC_ON.addNotify(Type1Xp1Data.mAccOnOff, 1);

        // mCarDisNormal runs every second and also on each radio frequency or band change.
        HandlerCanbus.addSecondTick(mCarDisNormal);

        EventRadio.NE_RADIO_FREQ.addNotify(mCarDisNormal, 1);
        EventRadio.NE_RADIO_BAND.addNotify(mCarDisNormal, 1);


        HandlerCanbus.addSecondTick(mSendTime);

    }

    /**
     * Removes the listeners and second ticks that in() added, and also removes the ACC-on
     * one-second tick from HandlerAnalysis.
     */
    @Override
    public void out() {
        EventMain.NE_ACC_ON.removeNotify(Type1Xp1Data.mAccOnOff);
        HandlerAnalysis.remove1STick(Type1Xp1Data.CONTROL_CAR_ACCON);



        HandlerCanbus.removeSecondTick(mCarDisNormal);



        EventRadio.NE_RADIO_FREQ.removeNotify(mCarDisNormal);

        EventRadio.NE_RADIO_BAND.removeNotify(mCarDisNormal);


        HandlerCanbus.removeSecondTick(mSendTime);

    }

    /**
     * Type 0 sends an air command. Types 1 and 2 send a custom id and value to the MCU under 0x90
     * and 0xC8. Other types do nothing. ints needs at least one value for type 0 and two for types
     * 1 and 2.
     */
    @Override
    public void cmd(int type, int[] ints, float[] floats, String[] strings) throws RemoteException {
        // This local int hides the cmdid field array, which setAirCmd still uses.
        int cmdid = 0;
        switch(type)
        {
            case 0:
                //空调
                setAirCmd(ints[0]);
                break;
            case 1:	//自定义
            {
                cmdid =  ints[0];
                int cmd =  ints[1];
                ToolkitDev.writeMcu(0xE3, 0x90, 0x02,cmdid,cmd);
            }
            break;
            case 2:	//自定义
            {
                cmdid =  ints[0];
                int cmd =  ints[1];
                ToolkitDev.writeMcu(0xE3, 0xC8, 0x02,cmdid,cmd);
            }
            break;
            default:
                break;
        }
    }

    /**
     * Sends the air command through the MCU and also as a checksummed frame on the car link. All
     * sends in one call use the same alternating byte, because cmdindex advances only at the end:
     * 0x22 on the first call, 0xCC on the second, 0x22 again on the third.
     */
    private void setAirCmd(int cmd)
    {
        ToolkitDev.writeMcu(0xE3, 0x33, 0x05,cmd,cmdid[cmdindex%2],37,0, 0xAA);//发送空调修改指令
        byte[] cmd2 = { 0x2E, 0x33, 0x05, (byte) cmd, (byte)
                cmdid[cmdindex%2], 37,0,(byte) (0xAA), 0};
        writeObd(cmd2); 			//发送数据
        // In portrait orientation the command is sent three times over each path instead of once.
        if( App.getInstance().getResources().getConfiguration().orientation==
                Configuration.ORIENTATION_PORTRAIT){
            ToolkitDev.writeMcu(0xE3, 0x33, 0x05,cmd,cmdid[cmdindex%2],37,0, 0xAA);//发送空调修改指令
            ToolkitDev.writeMcu(0xE3, 0x33, 0x05,cmd,cmdid[cmdindex%2],37,0, 0xAA);//发送空调修改指令
            // A new array is built for each writeObd call, since writeObd stores the checksum in
            // the array it receives.
            byte[] cmd3 = { 0x2E, 0x33, 0x05, (byte) cmd, (byte)
                    cmdid[cmdindex%2], 37,0,(byte) (0xAA), 0};

            writeObd(cmd3); 			//发送数据
            byte[] cmd4 = { 0x2E, 0x33, 0x05, (byte) cmd, (byte)
                    cmdid[cmdindex%2], 37,0,(byte) (0xAA), 0};

            writeObd(cmd4); 			//发送数据

        }
        cmdindex++;
        cmdindex%=2;
    }

    /**
     * Calls Type1Xp1Data.CarDisNormal on each second tick and on radio frequency or band changes.
     */
    private		Runnable    mCarDisNormal = new Runnable() {
        @Override
        public void run() {
            Type1Xp1Data.CarDisNormal();
        }
    };



    /**
     * get serves no data and returns null for every type.
     */
    @Override
    public ModuleObject get(int type, int[] ints, float[] floats, String[] strings) throws RemoteException {
        return null;
    }

    /**
     * Codes outside 0 to U_CNT_MAX − 1 are ignored. A valid code receives its current stored value
     * at once.
     */
    @Override
    public void register(IModuleCallback callBack, int updatecode, int actflag) throws RemoteException {
        if( updatecode>=0 && updatecode<U_CNT_MAX)
        {
            ModuleCallbackList.update(callBack, updatecode, new int[]{DataCanbus.DATA[updatecode]});
        }

    }

    private		Runnable    mSendTime = new Runnable() {
        // Every second, sends the local date, time and 24-hour flag to the MCU.
        @Override
        public void run() {
            Time t = new Time(Time.getCurrentTimezone());
            t.setToNow();
            byte bit24 = (byte) (DateFormat.is24HourFormat(App.getInstance()) ? 1 : 0);
            // The year is sent as an offset from 2000. Because year is a byte, the high byte sent
            // is 0 for offsets up to 127, and the low byte is the offset. Time months start at 0,
            // hence the + 1.
            byte year = (byte) (t.year - 2000);
            byte mon  = (byte) (t.month + 1);
            byte day  = (byte) (t.monthDay);
            byte hour = (byte) (t.hour);
            byte min  = (byte) (t.minute);
            ToolkitDev.writeMcu(0xE3, (byte) 0xC6, 0x07, ((year >> 8) & 0xFF),(year & 0xFF), mon, day, hour, min, bit24);
        }
    };

}
