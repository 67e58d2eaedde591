/*
 * Runs a block-by-block firmware upgrade over CAN. cmd(0, ..., paths) sends an MCU request, reads
 * whole 128-byte blocks of the file into firmware, and sends command E1 with the block count. It
 * then registers pollTask, which repeats that E1 until the step leaves START. onReceive collects
 * bytes in mBuffer and finds frames that start 0x2E, with a length byte and an inverted-sum
 * checksum, then passes them through dispatchFrame to handleFrame. An E2 status reply moves the
 * step to START_ACK and, on status 1, sends block 0. Each E4 ack then sends the next block until
 * the count is reached. Progress and results are reported through HandlerCanUp.update.
 */
package module.canbus.up;

import android.util.Log;

import java.io.FileInputStream;
import java.io.InputStream;

import app.ObjApp;
import util.IReceiver;
import util.ByteSink;
import util.Print;
import dev.DataDev;
import dev.ToolkitDev;

import util.log.LogType;

public class UP_LCD extends CanUpBase implements IReceiver
{
    public static final int UPGRADE_STATE_START = 0;
    public static final int UPGRADE_STATE_START_ACK = 1;

    public final boolean enabled = true;
    /**
     * -1 means idle, UPGRADE_STATE_START means the request has been sent, and
     * UPGRADE_STATE_START_ACK means an E2 reply has arrived.
     */
    public int upgradeStep = -1;
    /**
     * Holds only whole blocks, so its length is mBlockConut * 128. cmd sets it, and out() clears
     * it to null.
     */
    public byte[] firmware;
    public int firmwareLength;

    public int blockSize = 0x80;
    /**
     * Two index bytes, high byte first, followed by 128 firmware bytes.
     */
    public byte[] blockBuffer = new byte[128 + 2];

    /**
     * This is the number of whole 128-byte blocks in the loaded file. It is also the divisor of
     * every progress percentage.
     */
    public int mBlockConut = 0;
    /**
     * This is the receive accumulator. mBufOffset counts its valid bytes, and mEndPos, when
     * nonzero, holds the checksum offset of a frame still waiting for bytes.
     */
    public final byte[] mBuffer = new byte[1024];
    public int mBufOffset = 0;
    /**
     * This is always 0 between calls. Within a call, it marks where scanning resumes after a
     * pending frame has been handled.
     */
    public int mStartPos = 0;
    public int mEndPos = 0;

    public int fileSize = 0;
    public int mUpgradeProcess = 0;
    /**
     * This is the index of the block most recently sent, and it is used for progress.
     */
    public int mBlockNum = 0;

    @Override
    public void out()
    {
        // Block counters and the receive buffer are left as they are.
        this.upgradeStep = -1;
        // With firmware null, E4 acks no longer send blocks, and an E2 status of 1 sends nothing
        // either.
        this.firmware = null;
        DataCanUp.sOccupiedMcu = 0;
    }

    @Override
    public void in()
    {

    }

    /**
     * start points at the command byte, and end is the count passed by onReceive, covering the
     * command, length and payload bytes. E2 frames are passed on with one byte fewer. Commands
     * other than E2 and E4 are ignored.
     */
    public void dispatchFrame(byte[] data, int start, int end)
    {


        Log.d("SOUL", "SOUL :" + Print.hex(data, start, end));

        ObjApp.getMsgView().log(LogType.CANBUS,"OBD Update Rcv1111--> " + Print.hex(data, start, end));


        switch (data[start] & 0xFF)
        {
            case 0xE2:
                handleFrame(data, start, end - 1);
                break;
            case 0xE4:
                handleFrame(data, start, end);
                break;
        }

    }


    /**
     * 处理升级应答帧
     */
    public final void handleFrame(byte[] data, int start, int end)
    {
        Log.d("SOUL","data[start] ="+(data[start]&0xFF) + "  updateCanUpInfo :"+ Print.hex(data, start, end));
        Log.d("SOUL","mUpgradeStep 1111==  :"+ upgradeStep);
        switch (data[start] & 0xFF)
        {
            case 0xE2:
                // This bound checks only the array length, not the frame length.
                if (start + 2 >= data.length)
                {
                    break;
                }
                // 启动升级应答
                upgradeStep = UPGRADE_STATE_START_ACK;
                // start is the command byte and start + 1 is the length, so start + 2 is the
                // reply's status byte.
                if (data[start + 2] == 0x00)
                {
                    // Status 0 raises event (2,4). The step is already START_ACK, so pollTask
                    // removes itself on its next run and no block is sent.
                    HandlerCanUp.update(2, 4);
                }
                else if (data[start + 2] == 0x01)
                {
                    HandlerCanUp.update(2, 1);
                    // This guards the division, because mBlockConut stays 0 until a file has been
                    // loaded.
                    if (mBlockConut > 0)
                    {
                        HandlerCanUp.update(0,
                                mBlockNum * 100 / mBlockConut);
                    }
                    // The first block is sent with index 0000 in its header.
                    this.blockBuffer[0] = 0x00;
                    this.blockBuffer[1] = 0x00;
                    // The block cursor restarts at 0 before block 0 is sent.
                    mBlockNum = 0;
                    // A non-null firmware holds at least one block, so mBlockConut is at least 1
                    // and the unguarded division below cannot be by zero.
                    if(firmware !=null && mBlockNum >= 0 && (mBlockNum + 1) * 128 <= firmware.length) {
                        System.arraycopy(firmware, mBlockNum * 128, this.blockBuffer, 2, 128);
                        HandlerCanUp.update(0,
                                mBlockNum * 100 / mBlockConut);
                        // This sends block 0. The MCU's E4 ack for it then triggers block 1.
                        sendBlock(this.blockBuffer);
                    }
                }
                else if (data[start + 2] == 0x02)
                {
                    // 所有块数据发送完毕
                    HandlerCanUp.update(2, 3);
                    if (mBlockConut > 0)
                    {
                        // mBlockConut * 100 / mBlockConut is 100 for any positive count, so this
                        // reports completion.
                        HandlerCanUp.update(0,
                                new int[] { mBlockConut * 100 / mBlockConut });
                    }
                }
                break;
            case 0xE4:

                Log.d("SOUL","mUpgradeStep 222222==  :"+ upgradeStep);
                // Block acks are ignored until an E2 reply has moved the step to START_ACK.
                if (upgradeStep == UPGRADE_STATE_START_ACK && start + 3 < data.length)
                {

                    // The E4 reply carries the acknowledged block index, high byte first; the next
                    // block to send is that index plus one.
                    int blockNum = ((data[start+2] & 0xFF) << 8 & 0xFF00) | (data[start + 3] & 0xFF) ;
                    blockNum = blockNum + 1;
                    mBlockNum = blockNum;

                    if (this.firmware != null)
                    {
                        Log.d("SOUL","block ===  "+ blockNum +"-------mBlockConut == " + (mBlockConut & 0xFFFF));
                        // The transfer is finished once the next index passes the last block.
                        // Example: with 16 blocks, an ack of 15 ends it, while an ack of 14 sends
                        // block 15 from offset 1920.
                        if (((blockNum + 1) & 0xFFFF) > (mBlockConut & 0xFFFF))
                        {
                            Log.d("SOUL","11111111 block ===  "+ blockNum +"-------mBlockConut == " + (mBlockConut & 0xFFFF));
                            // 发送完成
                            HandlerCanUp.update(2, 3);
                            Log.d("SOUL","222222222 block ===  "+ blockNum +"-------mBlockConut == " + (mBlockConut & 0xFFFF));
                            HandlerCanUp.update(0,
                                    new int[] { mBlockConut * 100 / mBlockConut });
                            Log.d("SOUL","33333333 block ===  "+ blockNum +"-------mBlockConut == " + (mBlockConut & 0xFFFF));
                        }
                        else if ((blockNum + 1) * 128 <= this.firmware.length)
                        {
                            blockBuffer[0] = ((byte) ((blockNum >> 8) & 0xFF));
                            blockBuffer[1] = ((byte) (blockNum & 0xFF));
                            // Firmware holds exactly mBlockConut blocks, so the guard above holds
                            // whenever the index is below mBlockConut, and the copy stays inside
                            // the array.
                            System.arraycopy(this.firmware,
                                    (blockNum) * 128, blockBuffer, 2, 128);
                            // mBlockNum was set to this same index above, so the percentage refers
                            // to the block being sent.
                            HandlerCanUp.update(0,
                                    mBlockNum * 100 / mBlockConut);

                            sendBlock(blockBuffer);
                        }

                    }
                }
                break;


        }
    }

    /***
     * CAN升级协议封装
     *
     * @param cmds
     */
    public void sendCommand(int... cmds)
    {
        ObjApp.getMsgView().log(LogType.CANBUS,"WR OBD Update111 ---->: " + Print.hex(cmds, 0, cmds.length));
        Log.d("SOUL", "WR OBD Update111 :" + Print.hex(cmds, 0, cmds.length));
        // The frame is 0x2E, then the cmds, then the low byte of their sum XOR 0xFF. Example: E1
        // 02 00 10 sums to F3, giving 2E E1 02 00 10 0C. The second value plays the role of the
        // length byte.
        int total = cmds.length + 2;
        int[] buf = new int[total];
        buf[0] = 0x2E;
        for (int i = 1; i < total - 1; i++)
        {
            buf[i] = cmds[i - 1];
        }
        buf[total - 1] = 0;
        for (int i = 0; i < cmds.length; i++)
        {
            // The sum is kept in an int, and only its low byte survives the byte cast below, so
            // carries past 0xFF do not matter.
            buf[total - 1] += cmds[i];
        }
        buf[total - 1] = buf[total - 1] ^ 0xFF;
        byte[] writeData = new byte[total];
        for (int i = 0; i < total; i++)
        {
            writeData[i] = (byte) buf[i];
        }
        // This frame goes straight to the CAN bus, while sendUpgradeRequest writes to the MCU
        // serial sink.
        ToolkitDev.writeCanbusDirect(writeData);
        ObjApp.getMsgView().log(LogType.CANBUS,"WR OBD Update222222 ---->: " + Print.hex(writeData, 0, total));
        Log.d("SOUL", "WR OBD Update222222 ---->1 :" + Print.hex(writeData, 0, total));
    }

    public final void sendUpgradeRequest()
    {
        ByteSink queue = DataDev.SERIAL_MCU;
        // The two fixed frames go to the MCU serial sink in this order.
        queue.write(ToolkitDev.packFrameMcu(0x01, 0x56, 0xAA));
        queue.write(ToolkitDev.packFrameMcu(0x01, 0x56, 0x55));
    }

    public final void sendBlock(byte[] data)
    {
        Log.d("SOUL","data.length  ==   "+data.length);

        // data must be the 130-byte block buffer, because header byte 0x82 is 130: two index bytes
        // plus 128 firmware bytes, which makes 134 bytes on the wire.
        byte[] writeData = new byte[data.length + 4];
        Log.d("SOUL","cmds.length  ==   "+writeData.length);

        writeData[0] = 0x2E;
        writeData[1] = (byte) 0xE3;
        writeData[2] = (byte) 0x82;
        Log.d("SOUL","writeData  ==  1111111111 ");
        for (int i = 0; i < data.length; i++)
        {
            writeData[3 + i] = data[i];
        }
        Log.d("SOUL","writeData  ==  2222222222 ");
        byte sum = 0;
        // The checksum is the same as in sendCommand: every byte after 0x2E up to the last data
        // byte, XOR 0xFF.
        for (int i = 1; i < writeData.length - 1; i++)
        {
            // The sum wraps as a byte, so adding signed bytes keeps the same low eight bits as
            // unsigned addition, which matches sendCommand's result.
            sum += (byte) (writeData[i] & 0xFF);
        }
        Log.d("SOUL","writeData  ==  333333333 ");
        // Example: if the bytes after 0x2E add up to 0x5A, the last byte is 0xA5.
        writeData[writeData.length - 1] = (byte) (sum ^ 0xFF);
        Log.d("SOUL","writeData  ==  4444444444 ");
        ToolkitDev.writeCanbusDirect(writeData);
        Log.d("SOUL","writeData  ==  5555555 ");
        ObjApp.getMsgView().log(LogType.CANBUS,"WR OBD Update ---->: " + Print.hex(writeData, 0, writeData.length));
    }

    @Override
    public void cmd(int mode, int[] currentDevices, float[] xxxx,
                             String[] paths)
    {
        // Only mode 0 is handled, and of its parameters only paths is read.
        switch (mode)
        {
            case 0:
                Log.d("SOUL","C_UP_FILE_PATH");
                // This is queued before the path and file checks, so it goes out even when they
                // fail.
                sendUpgradeRequest();
                if (paths != null && paths.length > 0)
                {
                    InputStream inputStream = null;

                    try
                    {

                        inputStream = new FileInputStream(paths[0]);
                        fileSize = inputStream.available();// 获取输入流文件的大小
                        Log.d("SOUL","size = " + fileSize);
                        // Anything under one block, including an empty file, raises event (2,5).
                        if (fileSize < 128)
                        {
                            Log.d("SOUL","size == 0 or not 136*n");
                            ObjApp.getMsgView().msg("size == 0 or not 136*n");
                            HandlerCanUp.update(2, 5);
                            return;
                        }
                        // 2097152 bytes is 16384 blocks, which fits in the two count bytes sent
                        // with E1.
                        if (fileSize > 2097152)
                        {
                            Log.d("SOUL","to large");
                            ObjApp.getMsgView().msg("to large");
                            HandlerCanUp.update(2, 6);
                            return;
                        }
                        ObjApp.getMsgView().msg("size = " + fileSize);
                        // Bytes past the last full 128-byte block are dropped. Example: a
                        // 1000-byte file gives 7 blocks, or 896 bytes.
                        mBlockConut = (fileSize / 128);
                        firmwareLength = fileSize / 128 * 128;
                        Log.d("SOUL","size = " + fileSize+" mBlockConut="+mBlockConut);
                        firmware = new byte[firmwareLength];
                        // One read fills the trimmed buffer. When the size is not a multiple of
                        // 128, the file's trailing bytes are never read.
                        inputStream.read(firmware);
                        Log.d("SOUL","read mBuffer = 11111111"+" === " + fileSize +" mBlockConut="+mBlockConut);
                        // E1 with length 2 carries the block count, high byte first.
                        sendCommand(0xE1, 0x02, ((mBlockConut >> 8) & 0xFF),
                                (mBlockConut & 0xFF));
                        Log.d("SOUL","read mBuffer = 222222222"+" === " + fileSize +" mBlockConut="+mBlockConut);
                        Log.d("SOUL","mUpgradeStep = 11111111"+" === " + upgradeStep);
                        HandlerCanUp.update(1, 100);
                        // mBlockConut is at least 1 here. Integer division gives 0 once there are
                        // more than 100 blocks.
                        HandlerCanUp.update(0,
                                100 / mBlockConut);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        Log.d("CAN",e.getMessage());
                        ObjApp.getMsgView().msg("读取文件失败");
                        // Any open or read failure raises event (2,4). finally closes the stream
                        // before the return, and the step stays as it was.
                        HandlerCanUp.update(2, 4);
                        return;
                    }
                    finally
                    {
                        try
                        {
                            if (inputStream != null)
                            {
                                inputStream.close();
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                    // This is reached only after a successful read, because every failure returns
                    // earlier, once finally has closed the stream.
                    ObjApp.getMsgView().msg("requestUpdate");
                    DataCanUp.sOccupiedMcu = 0;
                    // START lets pollTask resend E1. An E2 reply changes the step, and pollTask
                    // then removes itself.
                    upgradeStep = UPGRADE_STATE_START;
                    // pollTask is registered through add1STick, and it is removed only from inside
                    // its own run once the step is no longer START.
                    HandlerCanUp.add1STick(this.pollTask);
                }
                break;
        }
    }

    // 在升级开始前重复发送升级请求
    public Runnable pollTask = new Runnable() {
        @Override
        public void run() {
                // When the step is START, the start command is sent again and the task is not
                // reposted.
                if (upgradeStep == UPGRADE_STATE_START)
                {
                    sendCommand(0xE1, 0x02, (mBlockConut >> 8) & 0xFF,
                            mBlockConut & 0xFF);
                }
                else
                {
                    // The task removes itself here, so it stops repeating once any E2 reply has
                    // arrived or out() has reset the step.
                    HandlerCanUp.remove1STick(this);
                }
        }
    };

    @Override
    public void onReceive(byte[] data)
    {
        if (data != null) {
            Log.d("SOUL", "OBD Update Rcv--> " + Print.hex(data,0,data.length));
            ObjApp.getMsgView().log(LogType.CANBUS,"OBD Update Rcv--> " + Print.hex(data, 0, data.length));
        } else {
            Log.d("SOUL", "data--> null1111111111111 ");
        }
        if (data == null || data.length <= 0)
        {
            return;
        }
        // When the new bytes do not fit, everything already buffered is dropped, including a
        // pending partial frame.
        if (mBufOffset + data.length > mBuffer.length)
        {
            mBufOffset = 0;
            mStartPos = 0;
            mEndPos = 0;
        }
        // data.length must be at most 1024, or this copy throws even after the reset above.
        System.arraycopy(data, 0, mBuffer, mBufOffset, data.length);
        mBufOffset += data.length;
        int sum = 0;

        // **************************************************
        // 处理不完整的协议
        // **************************************************

        // 判断上一次数据是否包含不完整的协议帧
        if (mEndPos != 0)
        {
            // A nonzero mEndPos marks a pending frame whose 0x2E sits at index 0. A checksum
            // offset is always at least 3, so 0 can mean no frame is pending.
            if (mEndPos >= mBufOffset)
            {
                return;
            }
            else
            {
                // This is the same checksum as in the main loop, computed for the pending frame
                // that now starts at index 0.
                sum = mBuffer[1];
                for (int i = 2; i < mEndPos; i++)
                {
                    sum += mBuffer[i];
                }

                if ((byte) (~sum) == mBuffer[mEndPos])
                {
                    // The pending frame's 0x2E sits at index 0, so the command byte is at 1 and
                    // the count is mEndPos - 1.
                    dispatchFrame(mBuffer, 1, mEndPos - 1);
                    // Scanning resumes just past the pending frame's checksum byte.
                    mStartPos = mEndPos + 1;
                }
                else
                {
                    // On a bad checksum, only the 0x2E at index 0 is skipped and the remaining
                    // bytes are rescanned.
                    mStartPos = 1;
                }
                mEndPos = 0;
            }
        }

        // **************************************************
        // 解析数据
        // **************************************************
        int i = 0;
        // Stopping two bytes short of mBufOffset guarantees that the length byte at i + 2 has
        // already arrived.
        for (i = mStartPos; i < mBufOffset - 2;)
        {
            // ---------------------------------
            // 判断协议总长度
            // ---------------------------------
            if (mBuffer[i] == 0x2E)
            {
                // The frame layout is 0x2E, command, length, that many payload bytes, then a
                // checksum, so the checksum sits at i + length + 3. Example: 2E E4 02 00 05 chk at
                // i = 0 gives mEndPos 5.
                mEndPos = mBuffer[i + 2] & 0xFF;

                // CAN Message: Param not correct
                if (mEndPos > 512)
                {
                    mEndPos = 0;
                    i++;
                    continue;
                }

                // Example: a length byte of 2 at i = 4 gives a checksum offset of 9.
                mEndPos = mEndPos + i + 3;

                // ---------------------------------
                // 如果该协议不完整，则退出
                // ---------------------------------
                if (mEndPos >= mBufOffset)
                {
                    // The frame is not complete yet, so mEndPos becomes the checksum offset
                    // measured from its 0x2E. The compaction below moves that 0x2E to index 0, and
                    // the next call resumes in the pending-frame block with this offset.
                    mEndPos = mEndPos - i;
                    break;
                }

                // ---------------------------------
                // 分发协议
                // ---------------------------------
                sum = mBuffer[i + 1];
                // The sum runs from the command byte through the last payload byte, stopping
                // before the checksum.
                for (int j = i + 2; j < mEndPos; j++)
                {
                    sum += mBuffer[j];
                }

                // Only the low byte of the inverted sum is compared, so summing signed bytes gives
                // the same result as unsigned. Example: E4 02 00 05 sums to EB, and the expected
                // checksum is 14.
                if ((byte) (~sum) == mBuffer[mEndPos])
                {
                    // For the example above this passes 1 and 4, which covers the command byte,
                    // the length byte and the two payload bytes.
                    dispatchFrame(mBuffer, i + 1, mEndPos - i - 1);

                    // Scanning resumes just past the checksum byte.
                    i = mEndPos + 1;
                    mEndPos = 0;
                    continue;
                }
                else
                {
                    mEndPos = 0;
                    // A bad checksum skips both the 0x2E and the command byte.
                    i += 2;
                    continue;
                }

            }

            // Bytes other than 0x2E are skipped one at a time.
            i++;
        }

        if (i != 0)
        {
            // Consumed bytes are shifted out so the next call scans from index 0. When nothing was
            // consumed, the buffer is left as it is.
            int len = mBufOffset - i;

            mBufOffset = len;
            if (len > 0)
            {
                System.arraycopy(mBuffer, i, mBuffer, 0, len);
            }
            // mStartPos returns to 0, so the next call scans the compacted buffer from its start.
            mStartPos = 0;
        }
    }

}
