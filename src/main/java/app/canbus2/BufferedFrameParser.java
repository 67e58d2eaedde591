/*
 * Collects incoming bytes in a 1024-byte buffer, finds frames that start with 0x88 0xA0 and carry
 * 13 payload bytes checked by XOR, and passes valid payloads to CanBusState.frameSink. The buffer,
 * its fill length and the scan position persist across handleCanData calls, so a frame split over
 * several reads is handled once its last byte arrives. send wraps outgoing values in an E9 5A A5
 * header with an additive checksum before passing them to CanBusHandler.sendFrame.
 */
package app.canbus2;

import app.canbus.CanBusState;

public class BufferedFrameParser extends CanBusHandler {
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
        // An oversized chunk keeps only its last 1024 bytes; for 1500 bytes, offset becomes 476.
        if(length > buffer.length){
            offset = length - buffer.length;
            length = buffer.length;
        }
        // If the new bytes would not fit, everything buffered so far is dropped, including any
        // partial frame.
        if(bufferLength + length > 1024){
            bufferLength = 0;
            frameStart = 0;
            frameEnd = 0;
        }
        System.arraycopy(data, offset, buffer, bufferLength, length);
        bufferLength += length;
        int scanEnd = bufferLength;

        // Frame: 0x88 0xA0, 13 payload bytes, then the XOR of those bytes.
        // Scanning resumes where the previous call stopped.
        for(; frameStart < scanEnd; frameStart++){
            int temp;
            if(frameStart + 1 < buffer.length && buffer[frameStart] == (byte)0x88 && buffer[frameStart + 1] == (byte)0xa0){
                if(frameEnd > 512){
                    frameEnd = 0;
                    continue;
                }
                // The checksum byte sits 15 bytes after the header start, so a header at index 0
                // needs at least 16 buffered bytes.
                frameEnd = frameStart + 13 + 2;
                // When the checksum byte has not arrived, frameStart goes back to 0 and the next
                // call rescans from the front of the buffer.
                if(frameEnd >= bufferLength){
                    frameStart = 0;
                    break;
                }
                temp = buffer[frameStart + 2];
                for(int i = frameStart + 3; i < frameEnd; i++){
                    temp = temp ^ buffer[i];
                }
                // Both sides are sign-extended bytes, so comparing the ints matches comparing the
                // XORed bytes.
                if(temp == buffer[frameEnd]){
                    CanBusState.frameSink.handleFrame(buffer, frameStart + 2, 13);
                }
                // After any complete frame, valid or not, its bytes are removed and the rest moves to the front.
                int remaining = bufferLength - (frameEnd + 1);
                System.arraycopy(buffer, frameEnd + 1, buffer, 0, remaining);
                bufferLength = remaining;
                scanEnd = bufferLength;
                // -1 lets the loop increment restart at index 0 of the compacted buffer; bytes
                // before the header are discarded along with the frame.
                frameStart = -1;
                frameEnd = 0;
            }
        }
    }

    @Override
    public void send(int... in) {
        int[] out = new int[in.length + 3];
        out[0] = 0xe9;
        out[1] = 0x5a;
        out[2] = 0xa5;
        // in[0] is neither copied nor summed: for in = {x, 0x10, 0x20} the frame is E9 5A A5 10 20
        // 2F, since (0x30 - 1) & 0xFF = 0x2F.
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
