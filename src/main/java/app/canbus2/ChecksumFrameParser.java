/*
 * Buffers incoming bytes and extracts 5-byte frames: a 0x55 header, 3 payload bytes and a checksum
 * equal to the bit-reversed complement of the payload sum. Valid payloads go to
 * CanBusState.frameSink. The buffer contents and scan position persist across handleCanData calls.
 * send wraps outgoing values the same way BufferedFrameParser.send does.
 */
package app.canbus2;

import app.canbus.CanBusState;

public class ChecksumFrameParser extends CanBusHandler {
    public final byte[] buffer = new byte[1024];
    public int bufferLength = 0;
    public int frameStart = 0;
    public int frameEnd = 0;
    @Override
    public void handleCanData(byte[] data) {
        super.handleCanData(data);
        if(data == null || data.length <= 0){
            return;
        }
        int offset = 0;
        int length = data.length;
        // Only the last 1024 bytes of an oversized chunk are kept.
        if(length > buffer.length){
            offset = length - buffer.length;
            length = buffer.length;
        }
        // Overflow drops all buffered bytes, including any partial frame.
        if(bufferLength + length > 1024){
            bufferLength = 0;
            frameStart = 0;
            frameEnd = 0;
        }
        System.arraycopy(data, offset, buffer, bufferLength, length);
        bufferLength += length;
        int scanEnd = bufferLength;
        // Frame: 0x55, 3 payload bytes, then the bit-reversed complement of their sum.
        // Scanning resumes where the previous call stopped.
        for(; frameStart < scanEnd; frameStart++){
            int temp;
            if(buffer[frameStart] == (byte) 0x55){
                if(frameEnd > 512){
                    frameEnd = 0;
                    continue;
                }
                frameEnd = frameStart + 3 + 1;
                // When the checksum byte has not arrived yet, frameStart returns to 0 and the next
                // call rescans from the front.
                if(frameEnd >= bufferLength){
                    frameStart = 0;
                    break;
                }
                // Payload bytes are summed as signed values; only the low 8 bits matter, because
                // the masks below discard the rest.
                temp = buffer[frameStart + 1];
                for(int i = frameStart + 2; i < frameEnd; i++){
                    temp = temp + buffer[i];
                }
                temp = ~temp;
                // These three swaps reverse the bit order of the low byte. For payload 01 02 03,
                // the sum is 6, the complement's low byte is 0xF9, and the reversed value is 0x9F.
                temp = ((temp & 0xaa) >> 1) | ((temp & 0x55) << 1);
                temp = ((temp & 0xcc) >> 2) | ((temp & 0x33) << 2);
                temp = ((temp & 0xf0) >> 4) | ((temp & 0x0f) << 4);
                int next = frameEnd + 1;
                if(temp == (int)(buffer[frameEnd] & 0xff)){
                    CanBusState.frameSink.handleFrame(buffer, frameStart + 1, 3);
                    // The compaction below reassigns these fields, so valid and invalid frames
                    // leave the same final state.
                    frameStart = 0;
                    frameEnd = 0;
                    bufferLength = 0;
                }
                // After any complete frame, valid or not, the unread bytes move to the front of the buffer.
                System.arraycopy(buffer, next, buffer, 0, scanEnd - next);
                // -1 lets the loop increment restart at index 0; bytes before the header are
                // dropped with the frame.
                frameStart = -1;
                frameEnd = 0;
                bufferLength = scanEnd - next;
                scanEnd = bufferLength;
            }
        }
    }

    @Override
    public void send(int... in) {
        int[] out = new int[in.length + 3];
        out[0] = 0xe9;
        out[1] = 0x5a;
        out[2] = 0xa5;
        for(int i = 3; i < out.length - 1; i++){
            out[i] = in[i - 2];
        }
        out[out.length - 1] = 0;
        for(int i = 1; i < in.length; i++){
            out[out.length - 1] = out[out.length - 1] + in[i];
        }
        out[out.length - 1] = out[out.length - 1] - 1;
        out[out.length - 1] = out[out.length - 1] & 0xFF;
        CanBusHandler.sendFrame(out);
    }
}
