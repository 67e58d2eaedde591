/*
 * Reassembles checksummed frames from a byte stream that arrives in arbitrary chunks and passes
 * each valid frame to CanBusState.frameSink, and wraps outgoing commands in a matching frame.
 * handleCanData adds each chunk to a 1 KB buffer. It first finishes any frame the previous chunk
 * left incomplete, then scans for 0xFD frames of fixed size and 0xFC/0xFE frames that carry a
 * length byte, and finally shifts unconsumed bytes to the front. Because of that shift, a stored
 * incomplete frame starts at index 0 on the next call, so frameEnd can be kept as an offset from
 * the buffer start.
 */
package app.canbus2;

import app.canbus.CanBusState;

import app.core.AppContext;

import app.control2.CameraModeHelper;

import app.util.HexFormatter;

import util.log.LogType;

public class CanbusFrameDecoder extends  CanBusHandler {

    /**
     * Working area: bytes between readPos and writePos are still unparsed, and everything left is
     * shifted back to index 0 at the end of each handleCanData call.
     */
    public final byte[] buffer = new byte[1024];
    public int writePos = 0;    // 缓冲区当前写入位置
    public int readPos = 0;     // 缓冲区当前解析实时位置
    /**
     * Nonzero between calls only when a length-prefixed frame is incomplete; it then holds the
     * checksum index relative to that frame's header at index 0.
     */
    public int frameEnd = 0;    // 缓冲区当前实时帧结束位置

    /**
     * Written whenever the scan finds a 0xFD header; the length-prefixed path does not set it.
     */
    public byte frameHeader;

    @Override
    public void handleCanData(byte[] values) {
        // The base handler sees every chunk, null and empty ones included, before they are
        // filtered out here.
        super.handleCanData(values);

        if ((values == null) || (values.length == 0)) {
            return;
        }

        // A chunk that would overflow the buffer discards every buffered byte and any pending
        // frame, so a frame that spans this point is lost.
        if (writePos + values.length > buffer.length) {
            writePos = 0;
            readPos = 0;
            frameEnd = 0;
        }
        System.arraycopy(values,0,buffer,writePos,values.length);
        writePos += values.length;

        // A header held at index 0 by the previous call is finished only once its checksum byte at
        // frameEnd has arrived; otherwise the method waits for more data.
        if(frameEnd != 0){
            if(frameEnd < writePos) {
                // The checksum is the 8-bit wrapping sum of the length byte and the payload, that
                // is, indexes 1 through frameEnd-1.
                byte checksum = buffer[1];

                for (int i = 2; i < frameEnd; i++) {
                    checksum += buffer[i];
                }

                checksum &= (byte)0xFF;

                if (checksum == buffer[frameEnd]) {

                    if (frameHeader == 0xFD) {
                        byte[] combinedFrame = new byte[6];
                        combinedFrame[0] = 5;
                        System.arraycopy(buffer, 0, combinedFrame, 1, 5);
                        if (CameraModeHelper.isModeAtLeast(12)) {
                            AppContext.getSettingsStore().log(LogType.CANBUS, app.util.HexFormatter.toHexString(combinedFrame, 0, combinedFrame.length));
                        }
                        CanBusState.frameSink.dispatchFrame(combinedFrame, 0, combinedFrame.length);
                    } else {
                        // Rebuilds the frame as length, header, then the bytes between the length
                        // byte and the checksum, leaving the checksum out; readPos is 0 here
                        // because the last call compacted the buffer.
                        byte[] combinedFrame = new byte[(buffer[readPos + 1] & 0xFF) + 1];
                        combinedFrame[0] = (byte) (buffer[readPos + 1] & 0xFF);
                        combinedFrame[1] = buffer[readPos];
                        System.arraycopy(buffer, readPos + 2, combinedFrame, 2, combinedFrame.length - 3);
                        if (CameraModeHelper.isModeAtLeast(12)) {
                            AppContext.getSettingsStore().log(LogType.CANBUS, app.util.HexFormatter.toHexString(combinedFrame, 0, combinedFrame.length));
                        }
                        CanBusState.frameSink.dispatchFrame(combinedFrame, 0, combinedFrame.length);
                    }
                    readPos = frameEnd + 1;
                }else{
                    // On a bad checksum only the header byte is skipped, so a real header inside
                    // the rejected bytes is still found.
                    readPos = 1;
                }
                frameEnd = 0;
            }else{
                return;
            }
        }

        // Stops two bytes short of writePos so a header always has the byte after it available;
        // those last bytes stay in the buffer for the next call.
        for(; readPos < (writePos-2); readPos++){
            if (buffer[readPos] == (byte)0xFD) {
                frameHeader = buffer[readPos];
                // 0xFD frames have a fixed size: the header, four data bytes, and a checksum at
                // header+5.
                frameEnd = 5 + readPos;
                // Fewer than six bytes are present, so nothing is stored; after compaction the
                // header is rescanned from index 0 on the next call.
                if (frameEnd >= writePos) {
                    frameEnd = 0;
                    break;
                }
                byte checksum = buffer[readPos + 1];

                for (int i = readPos + 2; i < frameEnd; i++) {
                    checksum += buffer[i];
                }

                checksum &= (byte)0xFF;

                if (checksum == buffer[frameEnd]) {
                    // Sent on as [5, header, four data bytes]; for example FD 01 02 03 04 0A
                    // (01+02+03+04 = 0x0A) becomes 05 FD 01 02 03 04.
                    byte[] combinedFrame = new byte[6];
                    combinedFrame[0] = 5;
                    System.arraycopy(buffer, readPos, combinedFrame, 1, 5);
                    CanBusState.frameSink.dispatchFrame(combinedFrame, 0, combinedFrame.length);
                    // The loop increment then moves past the checksum.
                    readPos = frameEnd;
                    frameEnd = 0;
                } else {
                    frameEnd = 0;
                }

            } else if (buffer[readPos] == (byte)0xFC || buffer[readPos] == (byte)0xFE) {
                // For 0xFC/0xFE the second byte L is the offset of the checksum from the header;
                // values below 2 are rejected because the checksum would then fall on the header
                // or the length byte.
                frameEnd = (buffer[readPos + 1] & 0xFF);
                if((frameEnd >= 2) && (frameEnd <= 512)) {
                    frameEnd += readPos;
                    if (frameEnd < writePos) {

                        byte checksum = buffer[readPos + 1];
                        for (int i = readPos + 2; i < frameEnd; i++) {
                            checksum += buffer[i];
                        }

                        checksum &= (byte)0xFF;

                        // Example: FC 04 11 22 37 has L=4 and checksum 04+11+22 = 0x37 at
                        // header+4, and it goes out as a five-byte array that starts 04 FC 11 22.
                        if (checksum == buffer[frameEnd]) {
                            byte[] combinedFrame = new byte[(buffer[readPos + 1] & 0xFF) + 1];
                            combinedFrame[0] = (byte) (buffer[readPos + 1] & 0xFF);
                            combinedFrame[1] = buffer[readPos];
                            System.arraycopy(buffer, readPos + 2, combinedFrame, 2, combinedFrame.length - 3);
                            CanBusState.frameSink.dispatchFrame(combinedFrame, 0, combinedFrame.length);
                            readPos = frameEnd;
                            frameEnd = 0;

                        } else {
                            frameEnd = 0;
                        }
                    } else {
                        // 帧未接收完整，保存相对帧头的结束位置
                        frameEnd -= readPos;
                        // The break leaves readPos on the header, so the compaction below moves
                        // the header to index 0 and the relative frameEnd becomes its absolute
                        // index on the next call.
                        break;
                    }
                }else{
                    frameEnd = 0;
                }
            }
        }

        // Drops consumed bytes by moving the unparsed tail to the front; the copy is skipped when
        // nothing remains.
        if(readPos!=0){
            writePos -= readPos;
            if (writePos > 0) {
                System.arraycopy(buffer,readPos,buffer,0,writePos);
            }
            readPos = 0;
        }
    }

    @Override
    public void send(int... values) {

        // The outgoing frame is [0xE9, 0xFD, values[1]..values[n-1], checksum]: values[0] is not
        // copied, and the checksum is the sum of values[1] onward. For example send(0x00, 0x10,
        // 0x20) produces E9 FD 10 20 30.
        int[] combinedFrame = new int[values.length + 2];

        combinedFrame[0] = 0xE9;
        combinedFrame[1] = 0xFD;
        for (int i = 2; i < combinedFrame.length - 1; i++) {
            combinedFrame[i] = values[i - 1];
        }
        combinedFrame[combinedFrame.length - 1] = 0;
        for (int i = 1; i < values.length; i++) {
            combinedFrame[combinedFrame.length - 1] += values[i];
        }
        combinedFrame[combinedFrame.length - 1] &= (byte)0xFF;
        CanBusHandler.sendFrame(combinedFrame);
        AppContext.getSettingsStore().log(LogType.CANBUS, "WR---->: " + app.util.HexFormatter.formatRange(combinedFrame, 1, combinedFrame.length - 1));

    }
}
