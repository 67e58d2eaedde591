/*
 * Runs a file upgrade of the MCU over the serial link. startUpgrade checks the file, asks the MCU
 * to enter upgrade mode, pauses the ring queue and starts a reader, then resends the request each
 * second until a reply comes or the retries run out. Replies reach handleUpgradeReply through
 * frameListener: the MCU asks for each 256-byte block by number, and codes above 0xF000 end the
 * session, releasing the buffers, stopping the reader and resuming the ring queue. All state is in
 * static fields shared by the caller, the reader and the delayed tasks, with a non-null
 * sUpgradeData marking a running session; results go to the HMI under code 48.
 */
package app.settings;

import android.graphics.Paint;

import app.core.SystemController;
import app.core.SystemServices;
import app.upgrade.CanState;
import app.util.ByteArrayListener;
import app.util.FileUtil;
import app.util.HexFormatter;
import app.util.KeepAliveHandler;
import app.util.SerialReadThread;
import protocol.CanSender;
import protocol.ChecksumFrameParser;
import protocol.SerialDeviceSetup;

public class McuUpgrade {

    /**
     * Retry countdown for the enter-upgrade request: set to 11 at start, lowered once per second
     * by the retry task, and forced to 0 by any MCU reply, which stops the retries; reaching 1
     * means the request timed out.
     */
    public static int sTryReqTick = 0;

    public static int getTryReqTick() { return sTryReqTick; }

    /**
     * Pre-decrement, so the returned value is the new count; the retry task calls it only while
     * holding the class lock.
     */
    public static int decrementTryReqTick() { return --sTryReqTick; }

    /**
     * Holds the whole upgrade file while a session runs; non-null makes startUpgrade return at
     * once, and each ending path sets it back to null.
     */
    public static byte[] sUpgradeData = null;

    public static byte[] setUpgradeData(byte[] f) {
        sUpgradeData = f;
        return f;
    }

    /**
     * One entry per 256-byte block, set to 1 the first time that block is sent, so repeated
     * requests for the same block do not advance the progress count.
     */
    public static int[] sBlockFlag = null;

    public static int[] setBlockFlags(int[] f) {
        sBlockFlag = f;
        return f;
    }

    /**
     * Number of distinct blocks sent so far, reported with the block total as progress.
     */
    public static int sBlockIndex = 0;
    /**
     * Set to 1 when the MCU answers 0xF003 and the need-upgrade message is shown; a later block
     * request or ending reply clears it and removes that message.
     */
    public static int McuNeedUpgrade = 0;
    /**
     * Reader started by startUpgrade; stopped and cleared on timeout and on each ending reply.
     */
    public static SerialReadThread transfer = null;
    public static boolean sDebug = false;

    public static boolean isDebugEnabled() { return sDebug; }

    public static void sendFrame(int[] data)
    {
        writeFrame(data);
    }

    public static void onReceive(byte[] data, final int off, final int len)
    {
        handleUpgradeReply(data, off, len);
    }

    /**
     * Wraps the values with buildXorFrame and queues the result on the timer queue; when no frame
     * is built nothing is sent. Requests and block data both go out here.
     */
    public static void writeFrame(int... data)
    {
        // 帧数据
        byte[] frame = SerialDeviceSetup.buildXorFrame(data);

        if( frame != null )
        {
            CanSender.timerQueue.write(frame);
            if( sDebug )
            {
                ((SystemServices)null).getSettingsStore().log("TO MCU" + HexFormatter.toHexString(frame,0,frame.length));
            }
        }
    }

    public final static ByteArrayListener frameListener = new ChecksumFrameParser() {

        // 从MCU串口返回的数据
        @Override
        public void onFrame(byte[] frame, int offset, int length) {
            if( sDebug )
            {
                ((SystemServices)null).getSettingsStore().log("TO ARM" + HexFormatter.toHexString(frame,offset,length));
            }
            // Only frames whose first byte is 0xEA are upgrade replies; the marker is stripped so
            // handleUpgradeReply sees the two-byte message first.
            if(frame[offset] == (byte) 0xea )
            {
                onReceive(frame, offset + 1, length - 1);
            }
        }
    };

    /**
     * Locks the class, the same lock the retry task and the reply handler use for the tick, so a
     * second call cannot start a session while sUpgradeData is set.
     */
    public static synchronized void startUpgrade(final String upgradeFile, int flag)
    {
        if( sUpgradeData!=null )
        {//正在升级
            return;
        }

        byte[] data = FileUtil.readFileBytes(upgradeFile);
        // A failed read reports 48/0 and changes no state.
        if( data == null )
        {//文件读取失败
            if( sDebug )
            {
                ((SystemServices)null).getSettingsStore().log("读取文件错误");
            }
            CanDriver.notifyHmi( 48, 0);
            return;
        }

        // 校验文件
        byte checkSum = 0;
        // The file is accepted only if the sum of all its bytes, wrapping at 8 bits, equals 0xFF;
        // otherwise 48/2 is reported before any state is touched.
        for(int i=0; i<data.length; i++)
        {
            checkSum += data[i];
        }

        if( checkSum != (byte)0xff )
        {
            if( sDebug )
            {
                ((SystemServices)null).getSettingsStore().log( "客户信息错误" );
            }
            CanDriver.notifyHmi( 48, 2);
            return;
        }

        // 升级文件
        sUpgradeData = data;
        // 划分块, 每块256字节
        sBlockFlag = new int[((sUpgradeData.length - 1 + 255 ) >> 8)];

        // The block count above leaves out the last file byte and rounds up to whole 256-byte
        // blocks: a 1025-byte file gives (1024 + 255) >> 8 = 4 blocks, a 1-byte file gives 0.
        sBlockIndex = 0;

        // With 11, the retry task resends on ten runs (counting 11 down to 1) and times out on the
        // eleventh, about eleven seconds after the first request if no reply arrives.
        sTryReqTick = 11;
        if( sDebug )
        {
            ((SystemServices)null).getSettingsStore().log("请求进入升级模式 sTryReqTick = " + sTryReqTick);
        }

        //开始请求升级
        CanDriver.notifyHmi( 48, 4);

        // flag 0 requests with 0x20 and flag 1 with 0x21; any other flag sends no request, yet the
        // session still starts and will time out.
        if( flag == 0 )
        {
            writeFrame(new int[]{0xEB, 0x00, 0x20});
        }
        else if( flag == 1 )
        {
            writeFrame(new int[]{0xEB, 0x00, 0x21});
        }

        // Suspend the ring queue and mark the port busy before the reader starts; the timeout and
        // ending paths undo both, busy first.
        CanSender.ringQueue.setSuspended(true);

		CanState.busy = 1;//串口被占用

        SystemController.sleepQuietly(100L);

        CanDriver.notifyHmi( 48, 4);

        //开启串口线程接收
        transfer = new SerialReadThread();
        // Reads from the same timer queue used for writing, feeding bytes to frameListener.
        transfer.setPortAndStart(CanSender.timerQueue, frameListener);
        // 每秒重发升级请求, 直到MCU应答或次数用尽
        KeepAliveHandler.getInstance().postDelayed( new Runnable() {
            @Override
            public void run() {
                // The lock keeps this check and the decrement from interleaving with the reset in
                // handleUpgradeReply; once a reply sets the tick to 0 neither branch runs and the
                // task is not posted again.
                synchronized (McuUpgrade.class) {
                    // Timeout: undo what startUpgrade set up, then report 48/7.
                    if( getTryReqTick() == 1 )
                    {
                        sUpgradeData = null;
                        sBlockFlag = null;

                        if( transfer != null )
                        {
                            transfer.stopReading();
                            transfer = null;
                        }
                        CanState.busy = 0;//串口空闲
                        SystemController.sleepQuietly(100L);
                        CanSender.ringQueue.setSuspended(false);

                        if( sDebug )
                        {
                            ((SystemServices)null).getSettingsStore().log("请求升级超时，升级失败，MCU未进入升级模式");
                        }

                        CanDriver.notifyHmi(48, 7);
                    }
                    else if( getTryReqTick() > 1 )
                    {
                        decrementTryReqTick();
                        if( sDebug )
                        {
                            ((SystemServices)null).getSettingsStore().log("请求进入升级模式 sTryReqTick = " + getTryReqTick());
                        }
                        CanDriver.notifyHmi(48, 4);

                        if( flag == 0 )
                        {
                            sendFrame(new int[]{0xEB, 0x00, 0x20});
                        }
                        else if( flag == 1 )
                        {
                            sendFrame(new int[]{0xEB, 0x00, 0x21});
                        }

                        // Reposts itself only in this branch, so the chain ends on timeout or
                        // reply.
                        KeepAliveHandler.getInstance().postDelayed(this, 1000);
                    }
                }

            }
        } , 1000);
    }

    /**
     * Any reply first zeroes the retry tick. The first two bytes form the message: values up to
     * 0xF000 are block numbers, larger values are status codes.
     */
    public static void handleUpgradeReply(byte[] data, int off, int len) {
        synchronized (McuUpgrade.class) {
            sTryReqTick = 0;
        }
        int msg = FileUtil.bytesToShort(data[off++], data[off++]);
        byte[] dat = sUpgradeData;

        if( msg <= 0xf000 )
        {//串行反馈序号
            // Block number to byte offset: block 3 starts at byte 768.
            int index = msg << 8;
            // Offsets at or past the last file byte are ignored, as are requests after the data
            // was released; for a 1025-byte file, block 3 sends bytes 768 to 1023 (256 bytes) and
            // block 4 sends nothing.
            if( dat != null && index < dat.length-1 )
            {
                len = dat.length-1 - index;
                if( len > 256 )
                    len = 256;

                // Block frame: 0xEC, the two request bytes echoed back, the block total as high
                // and low byte, then 256 payload bytes, with a short last block padded with 0xFF.
                int[] newData = new int[256 + 5];
                newData[0] = 0xEC;
                newData[1] = data[off - 2];
                newData[2] = data[off - 1];
                newData[3] = (sBlockFlag.length>>8) & 0xff;
                newData[4] = (sBlockFlag.length) & 0xff;
                for(int i=0; i<len; i++)
                    newData[5+i] = dat[index + i];

                for(int i=len; i<256; i++)
                    newData[5+i] = 0xff;

                //发送数据
                if( sBlockFlag[msg] == 0 )
                {
                    // Progress counts only first sends; the frame is written either way, so a
                    // re-requested block goes out again.
                    sBlockFlag[msg] = 1;
                    sBlockIndex++;
                }
                writeFrame(newData);

                if( sDebug )
                {
                    ((SystemServices)null).getSettingsStore().log("开始发送升级文件 sBlockIndex = "+sBlockIndex+" ;sBlockFlag.length = "+sBlockFlag.length);
                }
                //升级中
                CanDriver.notifyHmi( 48, 5, sBlockIndex, sBlockFlag.length);
            }

            // Runs for every block-number reply, whether or not a block was sent.
            if( 0 != McuNeedUpgrade )
            {
                McuNeedUpgrade = 0;
                ((SystemServices)null).getAppStateStore().removeMessage("mcu_need_upgrade");
            }
        }
        else
        {
            // Codes other than the five below are ignored and leave the session running.
            switch (msg)
            {
                // These four end the session: state is released and the port given back before the
                // outcome is reported as 48/2, 48/1, 48/7, or for 0xF005 a closing frame and 48/6
                // after 500 ms.
                case 0xf001://客户信息错误
                case 0xf002://文件大小错误
                case 0xf004://未知错误
                case 0xf005://升级完成
                {
                    // 释放内存
                    sBlockFlag = null;
                    sUpgradeData = null;
                    if( 0 != McuNeedUpgrade )
                    {
                        McuNeedUpgrade = 0;
                        ((SystemServices)null).getAppStateStore().removeMessage("mcu_need_upgrade");
                    }

                    if( transfer != null )
                    {
                        transfer.stopReading();
                        transfer = null;
                    }


					CanState.busy = 0;//串口空闲

                    SystemController.sleepQuietly(100L);

                    CanSender.ringQueue.setSuspended(false);
                    switch (msg)
                    {
                        case 0xf001://客户信息错误
                            if( sDebug )
                                ((SystemServices)null).getSettingsStore().log("升级失败，客户信息错误");
                            CanDriver.notifyHmi(48, 2);
                            break;
                        case 0xf002://文件大小错误
                            if( sDebug )
                                ((SystemServices)null).getSettingsStore().log("升级失败，文件大小错误");
                            CanDriver.notifyHmi(48, 1);
                            break;
                        case 0xf004://未知错误
                            if( sDebug )
                                ((SystemServices)null).getSettingsStore().log("升级失败，未知错误");
                            CanDriver.notifyHmi(48, 7);
                            break;
                        case 0xf005://升级完成
                            if( sDebug )
                                ((SystemServices)null).getSettingsStore().log("升级完成");

                            // Sent after the reader is stopped and the ring queue resumed, so
                            // frameListener does not see any answer to it.
                            writeFrame(new int[]{0xEB, 0x00, 0x00});
                            // 升级成功
                            KeepAliveHandler.getInstance().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    //升级成功
                                    CanDriver.notifyHmi(48, 6);
                                }
                            }, 500);

                            break;
                    }
                }
                break;

                // Handled once: while McuNeedUpgrade is 1, repeats do nothing. It ends the session
                // like the codes above but shows a centered message under the key mcu_need_upgrade
                // instead of an HMI code.
                case 0xf003:
                    if( 0 == McuNeedUpgrade )
                    {
                        McuNeedUpgrade = 1;
                        // 释放内存
                        sBlockFlag = null;
                        sUpgradeData = null;
                        if( transfer != null )
                        {
                            transfer.stopReading();
                            transfer = null;
                        }
                        CanState.busy = 0;//串口空闲
                        SystemController.sleepQuietly(100L);
                        CanSender.ringQueue.setSuspended(false);
                        ((SystemServices)null).getAppStateStore().showMessage(0, "mcu_need_upgrade",
                                "AMP程序不完整,用Stm32udAMP.bin升级文件重新升级AMP", Paint.Align.CENTER,
                                30, 0xffffffff, 40, 0x7fffff00);
                    }
                break;
            }
        }
    }

}
