/*
 * Runs a firmware transfer to the MCU over serial traffic framed with AA 55. startTransfer loads
 * the file, takes a 16-bit byte sum, marks the MCU occupied and posts stepTask, which sends short
 * 0x80 frames while state is 0. onReceive gathers incoming bytes in buffer, finds long frames
 * whose checksums match and passes each to handleFrame. handleFrame answers f1 to f4 requests with
 * e1 to e4 replies and serves the firmware in 256-byte chunks on f2. state goes from -1 (idle) to
 * 0 (started) to 1 (data requested), and back to -1 on f4, on f1 after data has flowed, or on out.
 */
package module.canbus.up;

import util.IReceiver;
import util.ToolkitMisc;
import dev.DataDev;

/**
 * AA 55 frames: command, two-byte length, payload, checksum. The length holds the checksum's index
 * from the frame start. Bytes from the command through the checksum sum to 0 mod 256.
 */
public class UP_AY extends CanUpBase implements IReceiver {

    /**
     * Holds bytes across onReceive calls. Unparsed bytes are moved to index 0 after each call, and
     * an overflow discards everything held.
     */
    public final byte[] buffer = new byte[1024];
    public byte[] firmware;
    public int writePos = 0;
    /**
     * Index where the next header search begins. It is set past a checked frame and reset to 0
     * after compaction.
     */
    public int frameStart = 0;
    public int frameLimit = 0;
    /**
     * Low 16 bits of the unsigned sum of all firmware bytes, returned in the e3 reply.
     */
    public int checksum;

    /**
     * -1 when idle, 0 after startTransfer, 1 once an f2 request arrives. startTransfer does
     * nothing unless this is -1.
     */
    public int state = -1;
    /**
     * Counts stepTask runs while state is 0, cycling from 1 to 4.
     */
    public int step = 0;

    /**
     * Acts only in state 0: runs one to three send short frame 0x80, and the fourth calls
     * completeTransfer. Other states repost to the front of the UI queue.
     */
    public Runnable stepTask = new Runnable() {
        public void run() {
            if(state == 0) {
                step++;
                if(step >= 4){
                    step = 0;
                    completeTransfer();
                }else{
                    sendShortFrame(new byte[] { (byte) 0x80 });
                }
            }else{
                HandlerCanUp.remove1STick(this);
            }
        }
    };


    @Override
    public void out() {
        // Removes stepTask only while state is 0. Clearing firmware makes any later f2 request
        // return without a reply, and the occupied flag set by startTransfer is released.
        if (state == 0) {
            HandlerCanUp.remove1STick(stepTask);
        }
        state = -1;
        firmware = null;

        DataCanUp.sOccupiedMcu = 0;
    }

    public final void completeTransfer(){
        HandlerCanUp.mcu2CanUpCmd();
    }

    public void handleFrame(byte[] data, int offset, int len) {
        // data[offset] is the command byte after AA 55 and the two length bytes follow it, so the
        // payload starts at offset + 3.
        switch (data[offset]) {
            // Once data has flowed (state 1) this ends the session with event (0, 6). Before that
            // it is answered with 0xe1.
            case (byte) 0xf1: {
                HandlerCanUp.update(0, 2);
                if (state == 1) {
                    state = -1;
                    HandlerCanUp.update(0, 6);
                }else{
                    sendLongFrame((byte) 0xe1);
                }
                break;
            }

            case (byte) 0xf2: {
                // Moving to state 1 stops stepTask from sending 0x80 frames. It is set before the
                // null check, so an f2 request after out still changes state.
                state = 1;
                byte[] firmware = this.firmware;
                if(firmware==null){
                    return;
                }
                int sequence;
                sequence = ToolkitMisc.makeInt(data[offset + 3],data[offset + 4]);
                // Sequence n starts at n*256, e.g. 600 bytes with sequence 2 gives offset 512 and
                // 88 bytes. That is the last chunk, so it is tagged ff ff.
                int off = sequence<<8;
                //超出范围时不发送数据
                if(off < firmware.length){
                    int writeLen = firmware.length - off;
                    //每包最多256字节
                    if (writeLen > 256) {
                        writeLen = 256;
                    }

                    byte[] buf = new byte[3 + writeLen];
                    buf[0] = (byte) 0xe2;

                    if(off + writeLen == firmware.length) {
                        buf[1] = (byte) 0xff;
                        buf[2] = (byte) 0xff;
                    }else {
                        buf[1] = data[offset + 3];
                        buf[2] = data[offset + 4];
                    }
                    System.arraycopy(firmware, off, buf, 3, writeLen);
                    sendLongFrame(buf);
                }

                // Progress reports the next sequence and the chunk count even when the requested
                // offset was past the file and nothing was sent.
                sequence++;
                // Rounds up, so 600 bytes gives 3.
                int count = (firmware.length + 255) >> 8;
                HandlerCanUp.update(0, new int[]{ 3, sequence, count }, null, null);
                break;
            }

            case (byte) 0xf3: {
                HandlerCanUp.update(0, 4);
                byte[] buf = new byte[3];
                buf[0] = (byte) 0xe3;
                // The 16-bit sum from startTransfer, high byte first.
                buf[1] = (byte) ((checksum >> 8) & 0xff);
                buf[2] = (byte) (checksum & 0xff);
                sendLongFrame(buf);
                break;
            }

            case (byte) 0xf4: {
                HandlerCanUp.update(0, 5);
                sendLongFrame((byte) 0xe4);
                // Returning to idle lets startTransfer accept a new file.
                state = -1;
                break;
            }
        }
    }


    @Override
    public void cmd(int cmdCode, int[] cmdValues, float[] cmdFloats, String[] cmdStrings) {
        if (cmdCode == 0) {
            if (ToolkitMisc.strsOk(cmdStrings, 1)) {
                this.startTransfer(cmdStrings[0]);
            }
        }
    }

    public final void startTransfer(String filePath){
        // A command that arrives while a transfer is running is dropped. A failed read reports (0,
        // 0) and leaves state at -1.
        if (state != -1) {
            return;
        }

        firmware = ToolkitMisc.readFile(filePath);
        if (firmware == null) {
            HandlerCanUp.update(0, 0);
            return;
        }
        int check=0;
        for (int i = 0; i < firmware.length; i++) {
            check+=(firmware[i]&0xff);
        }
       // E.g. bytes 0xff, 0x01 give 0x0100.
       checksum= check&0xffff;
        HandlerCanUp.update(0, 1);

        DataCanUp.sOccupiedMcu = 1;
        completeTransfer();

        // step and state are set after completeTransfer and before posting, so stepTask counts
        // from 0 in state 0.
        step = 0;
        state = 0;
        HandlerCanUp.add1STick(stepTask);
    }

    //短帧: AA 55 命令 长度(1字节) 数据 校验(取反)
    public final void sendShortFrame(byte... data) {
        byte[] buf = new byte[data.length + 4];
        buf[0] = (byte) 0xaa;
        buf[1] = (byte) 0x55;
        buf[2] = data[0];
        // Counts payload only, e.g. 0x80 alone gives AA 55 80 00 7F.
        buf[3] = (byte) (data.length - 1);

        for (int i = 1; i < data.length; i++) {
            buf[i + 3] = data[i];
        }

        // The sum covers the command, length and payload bytes, and the stored byte is its bitwise
        // inverse, so the command through the checksum sums to 0xff.
        byte sum = 0;
        int end = buf.length - 1;
        for (int i = 2; i < end; i++) {
            sum += buf[i];
        }
        buf[buf.length - 1] = (byte) (~sum);

        HandlerCanUp.writeCmd(buf);
    }

    //长帧: AA 55 命令 长度(2字节) 数据 校验(补码)
    public final void sendLongFrame(byte... data) {
        byte[] buf = new byte[data.length + 5];
        buf[0] = (byte) 0xaa;
        buf[1] = (byte) 0x55;
        buf[2] = data[0];

        // end is the checksum index, data.length + 4, and the same value goes into the two-byte
        // length field.
        int end = buf.length - 1;
        // E.g. 0xe4 alone gives AA 55 E4 00 05 17.
        buf[3] = (byte) (end >> 8);
        buf[4] = (byte) end;

        for (int i = 1; i < data.length; i++) {
            buf[i + 4] = data[i];
        }

        byte sum = 0;
        for (int i = 2; i < end; i++) {
            sum += buf[i];
        }
        // Two's complement of the sum, so the check in onReceive over bytes 2 through end comes
        // out to 0.
        buf[end] = (byte) (~sum + 1);

        HandlerCanUp.writeCmd(buf);
    }

    @Override
    public void onReceive(byte[] data) {
        // Raw bytes go to DataDev.inPort before any checks, null or empty included.
        DataDev.sReceiverMcu.onReceive(data);

        if (data == null || data.length <= 0) {
            return;
        }

        // Overflow drops all buffered bytes, including a partial frame, before the new bytes are
        // copied.
        if (writePos + data.length > buffer.length) {
            writePos = 0;
            frameStart = 0;
            frameLimit = 0;
        }
        System.arraycopy(data, 0, buffer, writePos, data.length);
        writePos += data.length;

        //parse
        if (frameLimit != 0) {
            // A non-zero frameLimit is the checksum index of a header already moved to index 0.
            if (frameLimit >= writePos) {
                return; //需要继续接收后面的数据
            }

            // After compaction the pending frame's command sits at index 2, so the sum runs from 2
            // up to the checksum.
            byte sum = buffer[2];

            for (int i = 3; i < frameLimit; i++) {
                sum += buffer[i];
            }

            if ((byte) (~sum + 1) == buffer[frameLimit]) { //校验成功
                handleFrame(buffer, 2, frameLimit - 2);
                frameStart = frameLimit + 1;
            } else {
                // Rescan from 2, past the false AA 55.
                frameStart = 2;
            }

            frameLimit = 0;
        }

        //搜索帧头AA 55
        int forEnd = writePos - 4;
        // Declared outside the loop so that, when the loop does not run, i stays at frameStart and
        // drives the compaction below.
        int i = frameStart;
        // Stops four bytes short so the length at i + 3 and i + 4 is in range.
        for ( i = frameStart; i < forEnd; i++) {
            if (buffer[i] != (byte) 0xaa || buffer[i + 1] != (byte) 0x55) {
                continue;
            }
            frameLimit = ((buffer[i + 3] << 8) & 0xff00) | (buffer[i + 4] & 0xff);
            if (frameLimit > 512) { //长度大于512为错误
                frameLimit = 0;
                continue;
            }

            frameLimit += i;
            // Kept relative to the header, which compaction moves to index 0.
            if (frameLimit >= writePos) {
                frameLimit -= i;
                break;
            }

            //进行校验
            byte sum = buffer[i + 2];

            for (int j = i + 3; j < frameLimit; j++) {
                sum += buffer[j];
            }

            //校验成功及处理结果
            if ((byte) (~sum + 1) == buffer[frameLimit]) {
                // handleFrame gets the command index and the length from the command up to the
                // checksum. Setting i to the checksum index lets the loop's i++ resume just after
                // the frame.
                handleFrame(buffer, i + 2, frameLimit - i - 2);
                i = frameLimit;
            } else { //校验错误
                // Together with the loop's i++, a failed check skips both the AA and the 55.
                i += 1;
            }
            frameLimit = 0;
        }

        //把未处理的数据移到缓冲区开头
        if (i != 0) {
            // After a full scan i is forEnd, so the last four bytes stay for a header split across
            // calls.
            writePos -= i;
            // When i equals writePos, nothing is left to move.
            if (writePos != 0) {
                System.arraycopy(buffer, i, buffer, 0, writePos);
            }
            frameStart = 0;
        }
    }

    @Override
    public void in() {
        return;
    }
}
