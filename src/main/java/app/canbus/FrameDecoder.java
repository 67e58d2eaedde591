/*
 * Reads frames from the shared RingBuffer, checks them, and decodes two commands into parameters,
 * a target temperature and key events. When CanBusState is enabled, onInit resets the ring and
 * queues parseTask with CanbusKeys, and that task calls onPoll. onPoll resynchronises on the 0x2E
 * header, checks the checksum, and copies the frame into RingBuffer.copy as count, command and
 * data before it calls parseFrame. onRelease takes the task off the queue again.
 */
package app.canbus;

import air.AirControl;
import bus.BusBuffer;
import bus.CanResult;
import common.CanProtocol;
import app.canbus2.CanbusKeys;
import app.canbus2.RingBuffer;

public class FrameDecoder extends BaseModule {

    /**
     * Rows of {raw key code from a 0x20 frame, key value passed to CanbusKeys.sendKey}.
     */
    public int[][] keymaps = {{0x01, 7},
            {0x02, 8},
            {0x03, 3},
            {0x04, 4},
            {0x05, 2},
            {0x06, 12}};
    public int mCurrentKey = 0xff;
    /**
     * Row index of the last pressed key, or 0xff after a release.
     */
    public int mLastKey;

    @Override
    public void parseFrame(byte[] frame, int offset, int len) {
        // In RingBuffer.copy the command sits at offset+1 and data starts at dex+1.
        int dex = offset + 1;

        switch (frame[dex]) {
            case 0x21:
                int flag0 = frame[dex + 1];
                int flag1 = frame[dex + 2];
                int flag2 = frame[dex + 3];

                // Bits 7 to 0 of the first data byte each give one parameter as 0 or 1.
                CanbusFactory.sendParam(19, (flag0 >> 7) & 1);
                CanbusFactory.sendParam(20, (flag0 >> 6) & 1);
                CanbusFactory.sendParam(65, (flag0 >> 5) & 1);
                CanbusFactory.sendParam(11, (flag0 >> 4) & 1);
                CanbusFactory.sendParam(52, (flag0 >> 3) & 1);
                CanbusFactory.sendParam(13, (flag0 >> 2) & 1);
                CanbusFactory.sendParam(16, (flag0 >> 1) & 1);
                CanbusFactory.sendParam(12, (flag0) & 1);

                CanbusFactory.sendParam(21, flag1 & 0x07);

                // Low seven bits times ten, plus 5 when bit 7 is set, e.g. 0x83 gives 35.
                int brake = (flag2 & 0x7F) * 10;
                if (((flag2 >> 7) & 0x01) == 1) {
                    brake += 5;
                }
                CanbusFactory.sendParam(27, brake);

                if (CanBusState.isEnabled()) {
                    int tmplow = frame[dex + 4] & 0xFF;
                    int tmplevel = 0;
                    // For example, 0x90 gives 1000-16*10 = 840, which is applied, and 0x5A gives
                    // 1000-90*10 = 100, which is dropped by the check below.
                    if (tmplow >= 0x50) {
                        tmplevel = (1000 - (tmplow & 0x7F) * 10);
                    } else {
                        tmplevel = (1000 + (tmplow & 0x7F) * 10);
                    }
                    if (tmplevel > 600) {
                        AirControl.setTargetTemp(tmplevel);
                    }
                }

                break;
            case 0x20:
                if (!CanBusState.isEnabled()) {
                    return;
                }

                mCurrentKey = frame[dex + 1] & 0xFF;

                int j = 0;
                for (j = 0; j < keymaps.length; j++) {
                    if (mCurrentKey != keymaps[j][0]) {
                        continue;
                    } else {
                        if (mCurrentKey != 0) {
                            mLastKey = j;
                        }

                        break;
                    }
                }

                int KeyStatus = frame[dex + 2] & 0xFF;
                // A press needs both a nonzero key and a nonzero status. A release needs both to
                // be zero, and any other mix sends nothing.
                if ( mCurrentKey != 0  && KeyStatus != 0) {
                    if(j < keymaps.length) {
                        CanbusKeys.sendKey(keymaps[j][1], 0);
                    }

                } else if ( mCurrentKey == 0 && KeyStatus == 0 ) {
                    if(mLastKey < keymaps.length && mLastKey != 0xff){
                        CanbusKeys.sendKey(keymaps[mLastKey][1], 1);
                    }
                    mLastKey = 0xff; // Reset key
                }

                break;
            default: //not match
                break;
        }
    }


    /**
     * The poll task is only queued when CanBusState is enabled, and onRelease checks the same
     * state before removing it.
     */
    @Override
    public void onInit() {
        if (CanBusState.isEnabled()) {
            RingBuffer.reset();
            CanbusKeys.addToQueue(parseTask);
        }
        settings.packageNames = null;
        settings.typeE = 0;
        settings.typeF = 1;
        settings.typeG = 1;
        settings.typeO = 0;
    }

    public Runnable parseTask = new Runnable() {
        @Override
        public void run() {
            onPoll();
        }
    };

    /**
     * Handles at most one frame per call and consumes bytes only by moving RingBuffer.readIndex,
     * which wraps at capacity.
     */
    @Override
    public void onPoll() {
        // Waits until at least 8 bytes are buffered before it looks at anything.
        if((RingBuffer.available ()&0xFF ) < 8){
            return;
        }
        // frame layout: 0x2E, cmd, count, data[count], checksum
        if( (RingBuffer.peek(0)&0xff) != 0x2e){
            // Without a header, drops a single byte, so resynchronising takes one poll per stray
            // byte.
            RingBuffer.readIndex ++;
            RingBuffer.readIndex = RingBuffer.readIndex%RingBuffer.capacity;
            return;
        }

        // count is the number of data bytes. A full frame is count+4 bytes: header, command,
        // count, data and checksum.
        byte count = RingBuffer.peek(2);
        if((RingBuffer.available ()&0xFF ) < count + 4){
            return;
        }
        byte cmd = RingBuffer.peek(1);
        byte tmp;
        int sum=0;
        int i = 0;

        // The first data byte is sent negated: (~b)+1 equals -b. The sum therefore uses the
        // restored value.
        for ( ; i < count; i ++ ) {
            if(i == 0){
                tmp = (byte)~(RingBuffer.peek(i+3));
                sum += (tmp + 1);
            } else {
                sum += RingBuffer.peek(i+3);
            }
        }
        i += 3; // position of the checksum byte
        // For example, with count 1, command 0x20 and data 0xFE, the restored data is 2 and the
        // sum is 2. The checksum is then ~(2+0x20+1) = 0xDC.
        int checksum = (byte)~(sum + cmd + count)&0xff;
        if(checksum!=(RingBuffer.peek(i)&0xff)){
            // On a mismatch only the header byte is dropped, so a frame that starts inside the
            // rejected bytes can still be found.
            RingBuffer.readIndex ++;
            RingBuffer.readIndex = RingBuffer.readIndex%RingBuffer.capacity;
            return;
        }

        // Restores the first data byte the same way as in the checksum loop, so parseFrame sees
        // plain values.
        for ( i = 0; i < count; i ++ ) {
            if(i == 0){
                tmp = (byte)~(RingBuffer.peek(i+3));
                RingBuffer.copy[i+2] = (byte)(tmp + 1);
            } else {
                RingBuffer.copy[i+2] = RingBuffer.peek(i+3);
            }
        }
        // After the loop i equals count, so this skips the whole frame of count+4 bytes.
        RingBuffer.readIndex += (i + 4);
        RingBuffer.readIndex %= RingBuffer.capacity;
        RingBuffer.copy[0] = count;
        RingBuffer.copy[1] = cmd;

        // The length passed is count+2: the count and command bytes plus the data.
        parseFrame(RingBuffer.copy,0,i+2);
    }

    @Override
    public void onRelease() {
        if (CanBusState.isEnabled()) {
            CanbusKeys.removeFromQueue(parseTask);
        }
    }

    /**
     * Parameters outside 0..97 are ignored; the rest are replayed from CanBusState.slotValues.
     */
    @Override
    public void registerCallbackWithMask(BusBuffer q, int val, int mask) {
        if (val < 0 || val >= 98) {
            return;
        }
        CanProtocol.sendInts(q, val, CanBusState.slotValues[val]);
    }

    @Override
    public void sendValues(int eventType, int[] i, float[] f, String[] s) {
    }

    @Override
    public CanResult queryState(int inCmd, int[] single1, float[] f, String[] s) {
        return null;
    }

}
