/*
 * Reassembles framed replies that arrive in chunks from the OBD serial link, decodes seat heating
 * and ventilation install states, levels and on/off status, and sends matching command frames.
 * onReceive appends each chunk to DATA, scans for the two-byte header, checks the length byte and
 * additive checksum, and hands each valid payload to onHandleIn. onHandleIn splits payload bytes
 * into 4-bit fields and publishes them through HandlerObd.update under the U_ codes. cmd builds
 * outgoing frames with writeCmd, and writeGpsSeatHeat checksums and writes them. register pushes
 * the current DataObd value for a U_ code to a callback.
 */
package module.obd;

import android.os.RemoteException;

import com.valdetra.ipc.IModuleCallback;

import dev.DataDev;

import util.IReceiver;
import util.ModuleCallbackList;
import util.Print;

public class OBD_0002_GPSHeat extends ObdBase implements IReceiver {

    // 命令处理
    public static final int C_CMD_INSTALL_STATE = 0; // 命令 - 获取设备安装状态
    public static final int C_SET_HEAT_WIND_LEVEL = 1; // 命令 - 设置加热,通风档位
    public static final int C_CLOSE_HEAT_WIND = 2; // 命令 - 关闭加热, 通风

    // 返回数据
    public static final int U_FL_HEAT_INSTALL_STATE = 0; // 数据改变 - 主驾加热安装情况
    public static final int U_FL_WIND_INSTALL_STATE = 1; // 数据改变 - 主驾通风安装情况
    public static final int U_FR_HEAT_INSTALL_STATE = 2; // 数据改变 - 副驾加热安装情况
    public static final int U_FR_WIND_INSTALL_STATE = 3; // 数据改变 - 副驾通风安装情况
    public static final int U_RL_HEAT_INSTALL_STATE = 4; // 数据改变 - 后排左加热安装情况
    public static final int U_RL_WIND_INSTALL_STATE = 5; // 数据改变 - 后排左通风安装情况
    public static final int U_RR_HEAT_INSTALL_STATE = 6; // 数据改变 - 后排右加热安装情况
    public static final int U_RR_WIND_INSTALL_STATE = 7; // 数据改变 - 后排右通风安装情况
    public static final int U_FL_HEAT_LEVEL = 8; // 数据改变 - 主驾加热等级
    public static final int U_FL_WIND_LEVEL = 9; // 数据改变 - 主驾通风等级
    public static final int U_FR_HEAT_LEVEL = 10; // 数据改变 - 副驾加热等级
    public static final int U_FR_WIND_LEVEL = 11; // 数据改变 - 副驾通风等级
    public static final int U_RL_HEAT_LEVEL = 12; // 数据改变 - 后排左加热等级
    public static final int U_RL_WIND_LEVEL = 13; // 数据改变 - 后排左通风等级
    public static final int U_RR_HEAT_LEVEL = 14; // 数据改变 - 后排右加热等级
    public static final int U_RR_WIND_LEVEL = 15; // 数据改变 - 后排右通风等级
    public static final int U_ON_OFF_STATE = 16; // 数据改变 - 加热,通风状态

    /**
     * Accumulates received bytes; bytes [0, mSize) are valid, and a partial frame is kept at the
     * front between calls.
     */
    protected final byte[] DATA = new byte[1024];
    private int mSize = 0;
    /**
     * Scan position of the next possible header within DATA.
     */
    private int mFrameStartIndex = 0;
    /**
     * When nonzero, a header was seen but its frame was incomplete. It then holds the checksum's
     * index counted from the frame start, which equals its absolute index once the frame has been
     * moved to index 0.
     */
    private int mChecksumIndex = 0;

    @Override
    public String toString() {
        return "OBD_0002_GPSHeat";
    }

    @Override
    public void onReceive(byte[] data) {
        if (data != null && data.length > 0) {
            // If the chunk would not fit, all buffered bytes are discarded, including any partial
            // frame, and parsing restarts at index 0.
            if (mSize + data.length > 1024) {
                mSize = 0;
                mFrameStartIndex = 0;
                mChecksumIndex = 0;
            }
            System.arraycopy(data, 0, DATA, mSize,
                    data.length);
            mSize += data.length;
            // Finishes a frame left incomplete by an earlier call; its header is at index 0, so
            // its length byte is DATA[2] and its payload starts at 3.
            if (mChecksumIndex != 0) {
                if (mChecksumIndex < mSize) {
                    byte sum = DATA[2];
                    for (int i = 3; i < mChecksumIndex; i++) {
                        sum = (byte) (sum + DATA[i]);
                    }
                    if (sum == DATA[mChecksumIndex]) {
                        onHandleIn(DATA, 3, mChecksumIndex - 3);
                        // Resumes scanning just past the checksum; a bad checksum resumes at 2,
                        // skipping only the two header bytes.
                        mFrameStartIndex = (1 + mChecksumIndex);
                    } else {
                        mFrameStartIndex = 2;
                    }
                    mChecksumIndex = 0;
                } else {
                    // Still incomplete, so the bytes are kept until more arrive.
                    return;
                }
            }

            // Stops once fewer than three bytes remain from the scan position, because the header
            // and the length byte are needed to test for a frame.
            while (mFrameStartIndex < mSize - 2) {
                int tmpByte0 = DATA[mFrameStartIndex];
                int tmpByte1 = DATA[(mFrameStartIndex + 1)];
                // Bytes are signed, so -91 is the signed form of 0xA5; writeCmd writes the same
                // pair.
                if (tmpByte0 == 90 && tmpByte1 == -91) {
                    // Frame layout is header, length byte n (masked to 0..255), n payload bytes,
                    // then checksum. Example: a header at 10 with n = 5 gives checksum index 5 +
                    // 10 + 3 = 18 and payload at 13..17.
                    mChecksumIndex = (0xFF & DATA[(2 + mFrameStartIndex)]);
                    mChecksumIndex += mFrameStartIndex + 3;
                    if (mChecksumIndex >= mSize) {
                        // Stored relative to the frame start, so the index stays correct after the
                        // compaction below moves the frame to index 0.
                        mChecksumIndex -= mFrameStartIndex;
                        break;
                    }
                    // The checksum is the byte-wrapped sum of the length byte and the payload,
                    // excluding the header.
                    byte sum = DATA[(mFrameStartIndex + 2)];
                    for (int j = 3 + mFrameStartIndex; j < mChecksumIndex; j++) {
                        sum = (byte) (sum + DATA[j]);
                    }
                    if (sum == DATA[mChecksumIndex]) {
                        onHandleIn(DATA, mFrameStartIndex + 3, mChecksumIndex - mFrameStartIndex - 3);
                        // With the increment at the loop end, scanning continues just after the
                        // checksum; on a mismatch the two increments skip the two header bytes.
                        mFrameStartIndex = mChecksumIndex;
                    } else {
                        mFrameStartIndex++;
                    }
                    mChecksumIndex = 0;
                }
                mFrameStartIndex++;
            }

            // Drops consumed bytes and slides any remainder, such as a partial frame, to index 0
            // so the buffer never has to wrap.
            if (mFrameStartIndex != 0) {
                mSize -= mFrameStartIndex;
                if (mSize != 0) {
                    System.arraycopy(DATA, mFrameStartIndex, DATA, 0, mSize);
                }
                mFrameStartIndex = 0;
            }
        } else {
            // Null or empty input changes no state; the calling thread just pauses for 100 ms.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The payload's first byte selects the reply type, matching the command bytes 0xA0, 0xA1 and
     * 0xA2 that cmd sends; other types reach only the Print.screenHex call.
     */
    private void onHandleIn(byte[] DATA, int offset, int size) {

        Print.screenHex(DATA, offset, size);
        byte cmd = DATA[offset];
        switch (cmd) {
        case -96:

            byte data0_arr96 = DATA[(offset + 1)];
            byte data2_arr96 = DATA[(offset + 2)];
            byte data4_arr96 = DATA[(offset + 3)];
            byte data6_arr96 = DATA[(offset + 4)];

            // >> binds tighter than &, so this is (byte >> 4) & 0x0F, the high nibble with sign
            // extension masked off. Example: 0xA5 (-91) >> 4 gives -6, and -6 & 0x0F gives 10; the
            // low nibble below gives 5.
            int heat_install = 0x0F & data0_arr96 >> 4;
            int wind_install = 0x0F & data0_arr96;
            int heatRl_install = 0x0F & data2_arr96 >> 4;
            int windRl_install = 0x0F & data2_arr96;
            int heatFr_install = 0x0F & data4_arr96 >> 4;
            int windFr_install = 0x0F & data4_arr96;
            int heatRr_install = 0x0F & data6_arr96 >> 4;
            int windRr_install = 0x0F & data6_arr96;

            // The four bytes after the type feed U_ codes 0-1, 2-3, 4-5 and 6-7 in turn, with the
            // high nibble going to the heat code and the low nibble to the wind code.
            HandlerObd.update(OBD_0002_GPSHeat.U_FL_HEAT_INSTALL_STATE,
                    heat_install);
            HandlerObd.update(OBD_0002_GPSHeat.U_FL_WIND_INSTALL_STATE,
                    wind_install);
            HandlerObd.update(OBD_0002_GPSHeat.U_FR_HEAT_INSTALL_STATE,
                    heatRl_install);
            HandlerObd.update(OBD_0002_GPSHeat.U_FR_WIND_INSTALL_STATE,
                    windRl_install);
            HandlerObd.update(OBD_0002_GPSHeat.U_RL_HEAT_INSTALL_STATE,
                    heatFr_install);
            HandlerObd.update(OBD_0002_GPSHeat.U_RL_WIND_INSTALL_STATE,
                    windFr_install);
            HandlerObd.update(OBD_0002_GPSHeat.U_RR_HEAT_INSTALL_STATE,
                    heatRr_install);
            HandlerObd.update(OBD_0002_GPSHeat.U_RR_WIND_INSTALL_STATE,
                    windRr_install);
            break;

        case -95:

            byte data0_arr95 = DATA[(offset + 1)];
            byte data2_arr95 = DATA[(offset + 2)];
            byte data4_arr95 = DATA[(offset + 3)];
            byte data6_arr95 = DATA[(offset + 4)];

            // Uses the same nibble layout as the install reply, published to level codes 8 through
            // 15.
            int heat_level = 0x0F & data0_arr95 >> 4;
            int wind_level = 0x0F & data0_arr95;
            int heatRl_level = 0x0F & data2_arr95 >> 4;
            int windRl_level = 0x0F & data2_arr95;
            int heatFr_level = 0x0F & data4_arr95 >> 4;
            int windFr_level = 0x0F & data4_arr95;
            int heatRr_level = 0x0F & data6_arr95 >> 4;
            int windRr_level = 0x0F & data6_arr95;

            HandlerObd.update(OBD_0002_GPSHeat.U_FL_HEAT_LEVEL, heat_level);
            HandlerObd.update(OBD_0002_GPSHeat.U_FL_WIND_LEVEL, wind_level);
            HandlerObd.update(OBD_0002_GPSHeat.U_FR_HEAT_LEVEL, heatRl_level);
            HandlerObd.update(OBD_0002_GPSHeat.U_FR_WIND_LEVEL, windRl_level);
            HandlerObd.update(OBD_0002_GPSHeat.U_RL_HEAT_LEVEL, heatFr_level);
            HandlerObd.update(OBD_0002_GPSHeat.U_RL_WIND_LEVEL, windFr_level);
            HandlerObd.update(OBD_0002_GPSHeat.U_RR_HEAT_LEVEL, heatRr_level);
            HandlerObd.update(OBD_0002_GPSHeat.U_RR_WIND_LEVEL, windRr_level);
            break;

        case -94:
            // Masked to 0..255 so that a byte with its high bit set is not published as negative.
            int on_off = 0xFF & DATA[(offset + 1)];
            HandlerObd.update(OBD_0002_GPSHeat.U_ON_OFF_STATE, on_off);
            break;

        default:
            break;
        }
    }

    @Override
    public void cmd(int what, int[] ints, float[] floats, String[] strings)
            throws RemoteException {
        switch (what) {
        case C_CMD_INSTALL_STATE:
            // The install query sends payload {0xA0, 0}, which gives the frame {90, -91, 2, -96,
            // 0, checksum}.
            writeGpsSeatHeat(writeCmd(new byte[] { (byte) 0xA0, 0 }));
            break;

        case C_SET_HEAT_WIND_LEVEL:
            // Expects at least four ints; each is cast to a byte, keeping only its low 8 bits.
            writeGpsSeatHeat(writeCmd((byte) 0xA1, (byte) ints[0],
                    (byte) ints[1], (byte) ints[2], (byte) ints[3]));
            break;

        case C_CLOSE_HEAT_WIND:
            // Sends type 0xA2 followed by four zero bytes.
            writeGpsSeatHeat(writeCmd(new byte[] { (byte) 0xA2, 0, 0, 0, 0 }));
            break;

        default:
            break;
        }
    }

    @Override
    public void register(IModuleCallback callback,
            int register_code, int state) throws RemoteException {

        // Only codes 0 through U_ON_OFF_STATE (16) are served; any other code returns without
        // notifying the callback.
        if (register_code < 0 || register_code > U_ON_OFF_STATE) {
            return;
        }
        // Delivers the current stored value for that code to this callback immediately.
        ModuleCallbackList.update(callback, register_code,
                new int[] { DataObd.DATA[register_code] });
    }

    /**
     * Fills in the header, the length and the payload, and leaves the final byte zero for
     * writeGpsSeatHeat to replace with the checksum; buf[2] holds only the low 8 bits of the
     * payload count.
     */
    public byte[] writeCmd(byte... data) {
        byte[] buf = new byte[4 + data.length];
        buf[0] = 90;
        buf[1] = -91;
        buf[2] = (byte) data.length;
        for (int i = 0; i < data.length; i++) {
            buf[(3 + i)] = data[i];
        }

        return buf;
    }

    /**
     * synchronized serializes concurrent writers on this instance; frames of two bytes or fewer
     * are dropped.
     */
    public synchronized void writeGpsSeatHeat(byte[] buf) {
        if (buf == null)
            return;
        if (buf.length > 2) {
            // Sums every byte, header included, with byte wraparound. When buf comes from
            // writeCmd, the last slot is still zero, so it adds nothing before it is overwritten.
            // Example: {90, -91, 2, -96, 0, 0} sums to -95, which is stored as the checksum.
            byte sum = buf[0];

            int index = buf.length - 1;

            for (int i = 1; i <= index; i++) {
                sum = (byte) (sum + buf[i]);
            }
            buf[index] = (byte) (sum & 0xFF);
            DataDev.SERIAL_OBD.write(buf);
        }
    }

}
