/*
 * Upgrades the CAN box by first announcing the file size and then serving 128-byte packets on
 * request. cmd(0) pads the file to whole packets, sends the e3 f1 size frame, calls stopTransfer
 * and posts mRequestUpgradeMode, which repeats the size frame while mUpgradeStep is 0. onReceive
 * finds 0x2d frames with a valid checksum and passes them to parseFrame. There, an f2 reply with
 * status 0xff or 0x01 starts the transfer with packet 0, each f4 request gets the packet after the
 * one it names, and f2 status 0x02 reports completion. out() stops the request task and releases
 * the file.
 */
package module.canbus.up;

import android.util.Log;

import java.io.FileInputStream;
import java.io.InputStream;

import module.canbus.analysis.AnalysisBase;
import module.canbus.analysis.DataAnalysis;
import app.ObjApp;
import ui.DebugView;
import util.Utils;
import util.IReceiver;
import util.Print;

/**
 * Upgrades the CAN box from a file. Incoming frames are 0x2d, command, length, payload, then the
 * inverted byte sum of command through payload. The file goes out in 128-byte packets.
 */
public class UP_ZHTD extends CanUpBase implements IReceiver {

    public final boolean enabled = true;
    /**
     * Receive buffer; unread bytes are moved back to index 0 at the end of each call.
     */
    public final byte[] buffer = new byte[1024];
    public byte[] fileData;
    /**
     * Number of valid bytes in buffer.
     */
    public int bufferLength = 0;
    /**
     * Where the next scan begins: 0 after compaction, or just past a kept frame once it completes.
     */
    public int scanPos = 0;
    /**
     * Non-zero between calls only for an incomplete frame, and then it is its checksum index
     * counted from the 0x2d header at index 0.
     */
    public int frameEnd = 0;
    /**
     * Unpadded byte count, used in the size frame and as the divisor for progress.
     */
    public int fileSize = 0;

    /**
     * -1 is idle, 0 while the size frame repeats, and 1 once an f2 reply accepts the upload.
     */
    public int mUpgradeStep = -1;
    public int mUpgradeCount = 0;

    /**
     * Acts only while mUpgradeStep is 0: every fourth run resets the counter and calls
     * stopTransfer instead of sending. Any other step reposts this task to the front of the UI
     * queue.
     */
    public Runnable mRequestUpgradeMode = new Runnable() {
        public void run() {
            final DebugView state = ObjApp.getMsgView();
            state.log(" mRequestUpgradeMode  mUpgradeStep == " + mUpgradeStep);
            if(mUpgradeStep == 0) {
                mUpgradeCount++;
                if(mUpgradeCount == 4){
                    mUpgradeCount = 0;
                    stopTransfer();
                }else{

                    AnalysisBase can = DataAnalysis.sCanbus;

                    // Size goes out big-endian, e.g. 300 becomes 0x00, 0x00, 0x01, 0x2c.
                    can.write(0xe3, 0xf1, 0x09, 0x00,
                        (fileSize >> 24) & 0xff,
                        (fileSize >> 16) & 0xff,
                        (fileSize >> 8) & 0xff,
                        fileSize & 0xff,
                        0x00,0x00,0x00,0x00);
                    try {
                        // The 20 ms pause after the write blocks the thread that runs the tick.
                        Thread.sleep(20);
                    } catch (Exception e) {
                        Log.d("CAN","sleep exception");
                    }
                    state.log("请求进入CAN盒自身的升级模式");
                }
            }else{
                // When the step is anything but 0, the task removes itself from the one-second
                // tick.
                HandlerCanUp.remove1STick(this);
            }
        }
    };

    @Override
    public void out() {
        // In any other step the task removes itself on its next run.
        if (mUpgradeStep == 0) {
            HandlerCanUp.remove1STick(mRequestUpgradeMode);
        }
        // -1 means no transfer is running and no file is held.
        mUpgradeStep = -1;
        fileData = null;

        DataCanUp.sOccupiedMcu = 0;
    }

    public final void stopTransfer(){
        // Calls HandlerCanUp.mcu2CanUpCmd; it runs when an upload starts and on every fourth
        // request run.
        HandlerCanUp.mcu2CanUpCmd();
    }

    /**
     * data[offset] is the command, data[offset + 1] the length, and the payload starts at
     * data[offset + 2].
     */
    public void parseFrame(byte[] data, int offset, int len) {
        Log.d("CAN","SOUL :" + Print.hex(data ,offset,len));

            // Frames with any command other than f2 or f4 are ignored.
            switch (data[offset]) {

            case (byte) 0xf2: {
                // Payload 0xff or 0x01 moves to step 1, and packet 0 is sent without a request.
                if (data[offset + 2] == (byte) 0xff || data[offset + 2] == (byte) 0x01) {
                    mUpgradeStep = 1;
                    HandlerCanUp.update(2, 1);
                    HandlerCanUp.update(1, 100);

                    mUpgradeStep = 1;
                    HandlerCanUp.update(2, 1);
                    HandlerCanUp.update(1, 100);
                    final int packetSize = 128;
                    byte[] send = new byte[packetSize+5];
                    // fileData is padded to whole packets, so any non-empty file passes. Header is
                    // e3 f3 82 plus a big-endian packet number.
                    if (fileData != null && fileData.length >= packetSize) {
                        System.arraycopy(fileData, 0 * packetSize, send, 5, packetSize);
                        send[0] = (byte) 0xe3;
                        send[1] = (byte) 0xf3;
                        // 0x82 is 130: the two packet-number bytes plus 128 data bytes.
                        send[2] = (byte) 0x82;
                        send[3] = (byte)0x00;
                        send[4] = (byte)0x00;
                        DataAnalysis.sCanbus.write(Utils.bytes2Ints(send));

                    }
                } else if (data[offset + 2] == (byte) 0x02) {
                    // Status 0x02 reports 100 percent and completion (2, 3); any other status is
                    // ignored.
                    HandlerCanUp.update(0, 100);
                    HandlerCanUp.update(2, 3);
                }
                break;
            }
            //应答请求数据包， can盒请求更新程序包的序号 sequence number
            case (byte) 0xf4: {
                final int packetSize = 128;
                byte[] send = new byte[packetSize+5];
                // The box names the last packet it holds and the reply is the next one, e.g. 0x00
                // 0x05 sends packet 6 from offset 768.
                int packetNumber = (((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff)) + 1;
                // Byte offset of the requested packet within the padded fileData.
                int offsetSize = packetNumber * packetSize;
                Log.d("CAN", "data[start+2] =" + (data[offset + 2] & 0xff) + "data[start+3] =" + (data[offset + 3] & 0xff) + " size =" + fileSize);
                // E.g. offset 768 of 3000 bytes gives 25. fileSize must be non-zero here.
                HandlerCanUp.update(0, 100 * offsetSize / fileSize);
                // A request that reaches past the end of fileData gets no packet.
                if (fileData != null && offsetSize + packetSize <= fileData.length) {
                    System.arraycopy(fileData, offsetSize, send, 5, packetSize);
                    send[0] = (byte) 0xe3;
                    send[1] = (byte) 0xf3;
                    send[2] = (byte) 0x82;
                    // The packet number is sent back big-endian, in the same form the request
                    // used.
                    send[3] = (byte) (packetNumber >> 8) ;
                    send[4] = (byte) (packetNumber & 0xff);
                    DataAnalysis.sCanbus.write(Utils.bytes2Ints(send));
                }
            }
        }
    }

    @Override
    public void cmd(int cmdCode, int[] cmdValues, float[] cmdFloats, String[] cmdStrings) {
        Log.d("CAN","cmdCode =" +cmdCode);
        if (cmdCode == 0) {//更新文件
            // Only command 0 with a file path does anything.
            if (cmdStrings != null && cmdStrings.length > 0) {
                InputStream is = null;
                try {

                    is = new FileInputStream(cmdStrings[0]);
                    // available() is taken as the length before anything is read.
                    fileSize = is.available();
                    Log.d("CAN","size = " + fileSize);
                    final DebugView state = ObjApp.getMsgView();
                    state.log("size = " + fileSize);
                    //按128字节的包长补齐缓冲区
                    final int packetSize = 128;
                    // Rounds up to whole packets, e.g. 300 bytes gives 384 with a zero tail.
                    if (fileSize % packetSize == 0) {
                        fileData = new byte[fileSize];
                    } else {
                        fileData = new byte[(fileSize / packetSize + 1) * packetSize];
                    }
                    fileSize = is.available();
                    // The size frame goes out once here, before the file is read; the request task
                    // then repeats it.
                    DataAnalysis.sCanbus.write(0xe3, 0xf1, 0x09, 0x00,
                            (fileSize >> 24) & 0xff,
                            (fileSize >> 16) & 0xff,
                            (fileSize >> 8) & 0xff,
                            fileSize & 0xff,
                            0x00,0x00,0x00,0x00);
                    // The padded tail stays zero because the array is newly allocated.
                    is.read(this.fileData);
                } catch (Exception e) {
                    // Only event (2, 4) is sent; busy flag and step stay as they were.
                    e.printStackTrace();
                    Log.d("CAN",e.getMessage());

                    final DebugView state = ObjApp.getMsgView();
                    state.log("读取文件失败");
                    HandlerCanUp.update(2, 4);
                    return;
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                Log.d("CAN","requestUpdate");
                final DebugView state = ObjApp.getMsgView();
                state.log("requestUpdate");
                // The step is set to 0 before posting, so the first run sends a request instead of
                // reposting.
                DataCanUp.sOccupiedMcu = 1;
                stopTransfer();
                mUpgradeStep = 0;
                // The counter restarts so that the first three runs send the size frame.
                mUpgradeCount = 0;
                HandlerCanUp.add1STick(mRequestUpgradeMode);
            }
        }
    }


    @Override
    public void onReceive(byte[] data) {
        // Null or empty chunks are ignored.
        if (data == null || data.length <= 0) {
            return;
        }

        // Input that would overflow 1024 bytes discards everything buffered.
        if (bufferLength + data.length > buffer.length) {
            bufferLength = 0;
            scanPos = 0;
            frameEnd = 0;
        }
        System.arraycopy(data, 0, buffer, bufferLength, data.length);
        bufferLength += data.length;
        //解析当前包
        if (frameEnd != 0) {
            // A kept header sits at index 0 with its checksum index in frameEnd. Wait until that
            // byte arrives.
            if (frameEnd >= bufferLength) {
                return; //需要继续接收后面的数据
            }

            // The checksum starts at the command byte at index 1 and skips the 0x2d at index 0.
            byte sum = buffer[1];
            for (int i = 2; i < frameEnd; i++) {
                sum += buffer[i];
            }

            if ((byte) (~sum) == buffer[frameEnd]) { //校验成功
                // Only the command, length and payload are passed on, starting at index 1.
                parseFrame(buffer, 1, frameEnd - 1);
                scanPos = frameEnd + 1;
            } else {
                // Rescan from 1, skipping the false header.
                scanPos = 1;
            }
            frameEnd = 0;
        }

        //搜索后面的数据，帧头为0x2d
        int forEnd = bufferLength - 2;
        int i;
        for (i = scanPos; i < forEnd; i++) {
            if (buffer[i] != 0x2d) {
                continue;
            }
            frameEnd = (buffer[i + 2] & 0xff);
            if (frameEnd > 512) { //长度大于512为错误
                frameEnd = 0;
                continue;
            }
            // Absolute checksum index, e.g. a header at 10 with length 4 gives 17.
            frameEnd += (i + 3);
            if (frameEnd >= bufferLength) {
                // Stored relative to the header, which compaction moves to index 0.
                frameEnd -= i;
                break;
            }
            //进行校验
            byte sum = buffer[i + 1];
            for (int j = i + 2; j < frameEnd; j++) {
                sum += buffer[j];
            }
            //校验成功及处理结果
            if ((byte) (~sum) == buffer[frameEnd]) {
                parseFrame(buffer, i + 1, frameEnd - i - 1);
                // i lands on the checksum byte, and the loop's i++ moves past it.
                i = frameEnd;
            } else { //校验错误
                // Together with the loop's own i++, a mismatch skips the 0x2d and the byte after
                // it.
                i += 1;
            }
            frameEnd = 0;
        }

        //把未处理的数据移到缓冲区开头
        if (i != 0) {
            // After a full scan i is forEnd, so the last two bytes stay for a header split across
            // calls.
            bufferLength -= i;
            if (bufferLength != 0) {
                System.arraycopy(buffer, i, buffer, 0, bufferLength);
            }
            // A pending frameEnd is kept, now relative to index 0, for the next call.
            scanPos = 0;
        }
    }


    @Override
    public void in() {
        // Nothing happens on entry; cmd(0) does all the setup.
        return;
    }

}
